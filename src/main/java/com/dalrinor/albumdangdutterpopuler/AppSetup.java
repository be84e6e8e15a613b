/*
 * Run once at application start, it passes the current Analytics setting to
 * AndromoApplication.updateTracking.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.Application;

/**
 * One-time setup when the application starts: applies the analytics choice.
 */
public final class AppSetup {

    private AppSetup() {
    }

    public static void initialize(Application application) {
        AndromoApplication.updateTracking(Analytics.isEnabled());
    }
}
