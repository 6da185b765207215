package com.solnorel.kenari.f1.id;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start() until stop(), e.g. to blink
 * the current time while playback is paused.
 */
public class BlinkHandler extends Handler {
    static final long INTERVAL_MILLIS = 500L;

    private final Runnable blink;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(final Runnable blink) {
        super(Looper.getMainLooper());
        this.blink = blink;
    }

    /**
     * Starts blinking; a second start while blinking restarts the timing instead of doubling it.
     */
    public void start() {
        removeCallbacks(tick);
        post(tick);
    }

    public void stop() {
        removeCallbacks(tick);
    }
}
