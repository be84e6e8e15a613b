// Stand-in for the analytics SDK: keeps the on/off choice and sends nothing.
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;

public final class Analytics {
    private static boolean enabled = true;

    private Analytics() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
