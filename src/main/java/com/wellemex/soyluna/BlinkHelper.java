/*
 * Repeats a given Runnable on the main looper every 500 ms until stopped. start posts a loop that
 * runs the tick and then reposts itself, and stop removes the pending post. The running flag keeps
 * a second start from launching a second loop.
 */
package com.wellemex.soyluna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped.
 */
public class BlinkHelper {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500L);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
