/*
 * Views read AspectRatioImageView values by index into this array, so the indexes noted on it must
 * stay in step with the generated order.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * The attribute sets that the app's own views read.
 */
public final class ViewStyleables {

    private ViewStyleables() {
    }

    public static final class Styleable {
        /** 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
