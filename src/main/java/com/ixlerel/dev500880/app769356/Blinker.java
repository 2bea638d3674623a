/*
 * Repeats a caller-given Runnable on the main thread at a fixed pace. start and stop only post to
 * or remove from a main-looper handler, so ticks always run on the main thread.
 */
package com.ixlerel.dev500880.app769356;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            Blinker.this.tick.run();
            // The next tick is posted only after tick returns, so the interval counts from the end
            // of each tick.
            Blinker.this.handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start does not add a second loop.
        this.handler.removeCallbacks(this.loop);
        // The first tick comes one interval after start, not at once.
        this.handler.postDelayed(this.loop, INTERVAL);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
