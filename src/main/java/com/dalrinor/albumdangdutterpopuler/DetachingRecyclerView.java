/*
 * Plain RecyclerView subclass: all three constructors forward unchanged, and the only added
 * behavior runs on window detachment.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach logic; passing true recycles current child views while
        // the adapter reference is dropped.
        swapAdapter(null, true);
    }
}
