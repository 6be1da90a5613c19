/*
 * A Handler bound to the main looper drives the repetition: start() posts the tick Runnable, and
 * each tick runs the task and then re-posts itself after INTERVAL_MS. stop() removes the pending
 * post, which ends the chain.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), e.g. to blink the
 * elapsed time while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Re-posting after the task has run makes the period 500 ms plus the task's own
            // running time, not a fixed 500 ms grid.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts (or restarts) the ticks; a second start does not double them. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
