/*
 * Calls a Runnable on the main thread every 500 ms, starting at once, from a self-reposting
 * Handler loop that a running flag keeps alive.
 */
package com.dralerio.lagureggaeindonesia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread twice a second until stopped. start() while running does not
 * start a second loop.
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The flag is checked on each run because tick may itself call stop. That
            // removeCallbacks comes before the repost below, so the flag is what ends the loop on
            // the next run.
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
