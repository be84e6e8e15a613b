/*
 * Reads theme attributes through TypedArray and TypedValue. The colour lookups share getColor,
 * whose fallback is used when the attribute is missing. getThemeStyle builds a new theme and
 * leaves the context's own theme unchanged.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screens' themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, or 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /** The style (or other resource) a theme attribute names, or 0 when it names none. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference stays unresolved, so data holds the style's resource
        // id. A literal value or a missing attribute gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context's theme with the given style laid over it. */
    public static Resources.Theme getThemeStyle(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Starts from a copy of the context's theme, so the style is layered on the screen's
        // current look.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace ones the copied theme already set.
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // recycle in finally returns the array to its pool even if getColor throws.
            a.recycle();
        }
    }
}
