package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app: its version and its default name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The string id of the app's label, or of app_name when the label is no resource.
     */
    public static int getDefaultNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getDefaultName(Context context, int nameId) {
        return context.getString(nameId > 0 ? nameId : getDefaultNameId(context));
    }
}
