/*
 * Runs one screen of the app as a device would and prints its visible text as an indented tree.
 * start() builds a launch intent from the manifest and gives every track a fixed one-second
 * length. It sets up Services before the activity so that bound services answer, then alternates
 * between delivering started service intents and advancing the main looper. Services keeps one
 * instance per service class, shared by binds and starts, and deliver() drains the started-service
 * queue on each round.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (see README): starts the screen named by -Dscreen (default the launcher's first
 * album screen) through the manifest, lets it load, and prints what it shows. The app's services run
 * as on a device (see Services); every track plays for a second, as the bundled tones do.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarter {

    @Test
    public void start() throws Exception {
        // The property holds a simple class name, which is joined to this package to name the
        // activity.
        String screen = System.getProperty("screen", "Audio345389");
        String name = AppStarter.class.getPackage().getName() + "." + screen;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        boolean launcher = launchers.stream().anyMatch(info -> info.activityInfo.name.equals(name));
        // Only a screen the manifest lists under MAIN/LAUNCHER keeps that action and category; any
        // other screen starts from an empty intent, and the class name is set in both cases.
        if (!launcher) {
            intent = new Intent();
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // With MediaInfo(1000, 0), every data source reports a duration of 1000 ms and prepares
        // with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created before the activity so that the binders for its bindService calls are already
        // registered when it starts.
        Services services = new Services();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Fifty rounds of 100 ms move the main looper's clock 5 s, and the 20 ms sleeps give
        // background threads about 1 s of real time.
        for (int i = 0; i < 50; i++) {
            services.deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("== " + screen + (launcher ? " (launcher entry)" : ""));
        System.out.println("Title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a list view get an extra "  - " prefix, which carries on to their
                // own descendants.
                print(group.getChildAt(i), indent + (view instanceof android.widget.AbsListView ? "  - " : ""));
            }
        }
    }

    /**
     * The app's services as the system runs them: one instance of each, made on first use; the
     * intents the app starts are handed to it, and a bind gets its binder (the playback and cache
     * services, which the screens bind, are made at once so their binders are known). An
     * IntentService does its work on the calling thread, so each step is done when deliver()
     * returns. Robolectric
     * lists a bind among the started intents too: an intent bound here that names no track to play
     * is such a bind, and is not handed on.
     */
    static final class Services {
        private final Application app = RuntimeEnvironment.getApplication();
        /**
         * Maps each service class to its single controller; get() adds entries and nothing removes
         * them.
         */
        private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
        /**
         * Every intent registered for binding, which deliver() uses to tell a recorded bind from a
         * real start.
         */
        private final List<Intent> binds = new java.util.ArrayList<>();
        private int startId;

        Services() {
            bindable(new Intent(app, AudioCacheService.class));
            bindable(new Intent(app, AudioService.class));
            // This needs its own entry because filterEquals compares the action, so an
            // AudioService intent with this action would not match the plain one.
            bindable(new Intent("com.dalrinor.albumdangdutterpopuler.audio.action.START", null, app, AudioService.class));
        }

        private void bindable(Intent intent) {
            // Any class name that does not end in AudioService is mapped to AudioCacheService.
            Class<? extends Service> type = intent.getComponent().getClassName().endsWith("AudioService")
                    ? AudioService.class : AudioCacheService.class;
            binds.add(intent);
            // get() creates the service at once, so its onBind can supply the binder that
            // bindService returns for this intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    get(type).onBind(intent));
        }

        <T extends Service> T get(Class<T> type) {
            // computeIfAbsent builds and creates a service only on the first request; later calls
            // return the same instance.
            return type.cast(running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get());
        }

        /** Hands each intent started so far to its service. */
        @SuppressWarnings("unchecked")
        void deliver() throws ReflectiveOperationException {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Intent started = intent;
                // A start that carries a track index is always delivered, even when it otherwise
                // equals a registered bind.
                if (!started.hasExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX")
                        && binds.stream().anyMatch(started::filterEquals)) {
                    continue;
                }
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // onHandleIntent is protected, so it is looked up on the service's own class
                    // and made accessible before it is invoked.
                    java.lang.reflect.Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(get(type), intent);
                } else {
                    get(type);
                    // The flags are 0, and the id increases with each delivery across all
                    // services, starting at 1.
                    running.get(type).withIntent(intent).startCommand(0, ++startId);
                }
            }
        }

        /** Runs the app (services, main looper, background work) until done, for at most 10 s. */
        void runUntil(BooleanSupplier done) throws Exception {
            // The deadline is wall-clock time and is checked only after a round, so the predicate
            // always gets one more look before the timeout.
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
                deliver();
                shadowOf(Looper.getMainLooper()).idle();
                if (done.getAsBoolean()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            }
        }
    }
}
