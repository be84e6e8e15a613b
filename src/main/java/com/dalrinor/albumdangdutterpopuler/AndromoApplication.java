/*
 * Application subclass that installs MultiDex when the base context is attached, then in onCreate
 * caches the resources and application context in static fields, reads the sound and audio holder
 * instances and runs AppSetup.initialize. updateTracking turns analytics on or off, passing the
 * cached context when disabling.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;
    private a sdk;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return appContext;
    }

    static void updateTracking(boolean enabled) {
        if (enabled) {
            Analytics.enable();
        } else {
            Analytics.disable(appContext);
        }
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();
        this.sdk = a.a;
        resources = getResources();
        appContext = this.getApplicationContext();
        SoundManager sounder = SoundManager.Holder.INSTANCE;
        AppSetup.initialize(this);
        AudioController audioheart = AudioController.Holder.INSTANCE;
    }
}
