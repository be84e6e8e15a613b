/*
 * Static helpers that read the running package's version name and label resource through a
 * Context; the private constructor stops instances.
 */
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
            // The lookup uses the app's own package name; a NameNotFoundException yields an empty
            // string instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The string id of the app's label. */
    public static int getDefaultNameId(Context context) {
        // 0 when the label is not given as a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getDefaultName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
