package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at a fixed interval, from start() until stop().
 */
public class BlinkController {
    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts blinking; a second start while running does not add a second timer. */
    public void start() {
        if (running)
            return;
        running = true;
        handler.post(repeater);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
