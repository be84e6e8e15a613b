// Stand-in for the ads SDK's loader: loads nothing and shows nothing.
package com.dalrinor.albumdangdutterpopuler;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would fill the screen's content ad layout; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads shown. */
    public static void refresh() {
    }
}
