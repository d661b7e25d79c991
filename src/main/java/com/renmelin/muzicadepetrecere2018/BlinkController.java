package com.renmelin.muzicadepetrecere2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper, e.g. to blink the elapsed time while paused. Only
 * one chain of ticks runs however often {@link #start()} is called.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable chain = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // the tick may have stopped or restarted the chain: keep exactly one
                handler.removeCallbacks(this);
                if (running) {
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks (the first one after 500 ms); does nothing while they run.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(chain, INTERVAL_MILLIS);
        }
    }

    /**
     * Ends the ticks.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(chain);
    }
}
