/*
 * Repeats a Runnable on the main looper every 500 ms. start posts the loop once, and each run of
 * the loop calls the tick and posts itself again until stop removes it. The running flag keeps
 * start from posting a second loop, which would double the rate.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the screens blink
 * the current time with it while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Rescheduling after the tick puts 500 ms between the end of one tick and the start of
            // the next.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a timer already running goes on as it was. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending loop means no further tick runs, and start can begin the loop again
        // afterwards.
        handler.removeCallbacks(loop);
    }
}
