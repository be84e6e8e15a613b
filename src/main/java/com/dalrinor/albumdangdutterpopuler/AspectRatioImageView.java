/*
 * Image view that can size itself from its drawable's aspect ratio. Styled attributes give fit
 * flags, an optional ancestor id and width and height ratios. onMeasure first caps the available
 * size by that ancestor's size times the ratios, then, per the flags, builds exact specs that
 * scale the drawable's intrinsic size into that space. With no drawable, an unknown intrinsic size
 * or no flag set, it falls back to the default measure.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, ViewStyleables.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set: value 3 sets both fitWidth and fitHeight, 1 only width, 2 only
        // height.
        this.fitWidth = (a.getInt(0, 0) & 1) == 1;
        this.fitHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is named; both ratios default to 1.0.
        this.parentId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1.0f);
        this.heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        // The ancestor cap is skipped when no id is set or both ratios are 1.0, so ratios of 1.0
        // on both axes never limit the size even when an ancestor is named.
        if (!(this.parentId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            View view = getParent() instanceof View ? (View) getParent() : null;
            // Walks up until the first ancestor with the id; if none matches, the walk stops at the
            // window's root and the limits stay unchanged.
            while (view != null) {
                if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        // A positive layout width or height is used directly; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the measured size. Example: width 400,
                        // widthRatio 0.5 and 20 px horizontal padding give parentMaxWidth 180.
                        double w = (params.width > 0 ? params.width : view.getMeasuredWidth()) * this.widthRatio;
                        double h = (params.height > 0 ? params.height : view.getMeasuredHeight()) * this.heightRatio;
                        double parentMaxWidth = w - hPadding;
                        double parentMaxHeight = h - vPadding;
                        // A cap only tightens the limit and is ignored when it is zero or
                        // negative.
                        if (parentMaxWidth > 0.0d && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0.0d && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    break;
                } else {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.fitWidth && this.fitHeight) {
            int origW = drawable.getIntrinsicWidth();
            int origH = drawable.getIntrinsicHeight();
            if (origW <= 0 || origH <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale makes both axes fit: a 100x50 drawable in 300x300 gives min(3, 6)
            // = 3, so it measures 300x150 plus padding.
            double scale = Math.min(Math.abs(maxWidth / origW), Math.abs(maxHeight / origH));
            // Adding 0.5 before the int cast rounds to the nearest pixel.
            super.onMeasure(MeasureSpec.makeMeasureSpec(hPadding + ((int) ((origW * scale) + 0.5d)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(vPadding + ((int) ((origH * scale) + 0.5d)), MeasureSpec.EXACTLY));
        } else if (this.fitWidth) {
            int origW = drawable.getIntrinsicWidth();
            int origH = drawable.getIntrinsicHeight();
            if (origW <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Height follows the available width: a 200x100 drawable with maxWidth 400 gets height
            // 100*400/200 = 200 plus vertical padding; width keeps the incoming spec.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vPadding + ((int) (((origH * maxWidth) / origW) + 0.5d)), MeasureSpec.EXACTLY));
        } else if (this.fitHeight) {
            int origW = drawable.getIntrinsicWidth();
            int origH = drawable.getIntrinsicHeight();
            if (origH <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Mirror of the fitWidth case: width is scaled from maxHeight and height keeps the
            // incoming spec.
            super.onMeasure(MeasureSpec.makeMeasureSpec(hPadding + ((int) (((origW * maxHeight) / origH) + 0.5d)), MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
