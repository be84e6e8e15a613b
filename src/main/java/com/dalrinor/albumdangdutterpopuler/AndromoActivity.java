/*
 * Gives every album screen one lifecycle. onCreate lets the subclass set its layout, then makes
 * the view with id toolbar the action bar when isToolbarEnabled allows, and shows Up when
 * isParentReachable says so. onPostCreate reads a plain colour from the toolbar's background, may
 * paint the status bar with it, and reports it through onToolbarSwatchReady. It then posts
 * onDelayedAdLoad to the main looper, so the ad load runs after the current callbacks return. Up
 * presses find their target through getParentClassName, which walks getParentClassNamesArray and
 * keeps the first class the package manager resolves.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the album screens. It sets the screen's layout and, when the screen wants one, its
 * toolbar as the action bar; offers Up when one of the screen's parent screens is in the app;
 * hands the toolbar's colour to onToolbarSwatchReady; and loads the ads once the screen shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when the layout has no view with id toolbar; onCreate and onPostCreate both check for
     * that.
     */
    protected Toolbar toolbar;

    /**
     * Tells whether a screen can go Up: one of the classes its getParentClassNamesArray() names is
     * a screen of this app. The theme names the look the screens are built in; all of them share
     * the one, "material".
     */
    public static class ParentHelper {

        /**
         * True exactly when getParentClassName resolves one of the screen's parent classes, so the
         * package manager is asked on every call.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return activity.getParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because the toolbar is looked up in the layout this
        // call sets.
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar, or with it disabled, getSupportActionBar below returns whatever bar
        // the theme provides, which may be null.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up shows, and the home button works, only when the subclass reports a reachable
            // parent; onOptionsItemSelected checks the same flag again.
            boolean up = isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only a plain colour background can be read; any other background skips both the status
        // bar tint and the swatch callback.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) toolbar.getBackground()).getColor();
            // Subclasses opt in through getHandleCustomWindowColor; otherwise the status bar keeps
            // the theme's colour.
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(color);
            }
            // No text colour is picked here: -1 leaves it to the toolbar's theme.
            onToolbarSwatchReady(color, -1);
        }

        // Posting defers the ad load until the main looper reaches this message, after the current
        // lifecycle callbacks have returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A screen closed in the meantime loads no ads.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Subclasses set their layout here; onCreate calls this before it looks for the toolbar.
     */
    protected abstract void setContentView();

    /**
     * Sets both the activity title and, when an action bar exists, the bar's title from the same
     * string resource.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(titleId));
        }
    }

    /**
     * Ends the screen's onCreateOptionsMenu, once it has inflated its own items; the base adds no
     * item of its own, whatever addItems says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when a parent is reachable; otherwise the press falls through
        // to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen goes back to the list that opened it, any other to its parent.
            if (isDetailActivity()) {
                finish();
            } else {
                // The Up target is the first resolvable class from getParentClassNamesArray.
                navigateUpTo(new Intent().setClassName(this, getParentClassName()));
            }
            // Returning true consumes the press, so the framework does not handle home as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen shows, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routes the framework's retain hook to the custom one, so subclasses override only
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        // By default nothing is kept.
        return null;
    }

    /** The first parent screen that is in the app, or null. */
    String getParentClassName() {
        // The array is searched in order and the first resolvable name wins; for example, with {A,
        // B} where only B resolves, B is returned.
        for (String name : getParentClassNamesArray()) {
            // resolveActivityInfo gives null for a class name that matches no activity.
            if (new Intent().setClassName(this, name).resolveActivityInfo(getPackageManager(), 0) != null) {
                return name;
            }
        }
        // Also the result for an empty array.
        return null;
    }

    /** The toolbar's colour is known: backgroundColor, and textColor or -1 for the theme's. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** The class names of the screens this one goes Up to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides both whether Up is shown in onCreate and whether it is handled in
     * onOptionsItemSelected.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * A detail screen's Up finishes it rather than navigating to a parent class.
     */
    protected abstract boolean isDetailActivity();

    /** True when the base colours the window's status bar with the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
