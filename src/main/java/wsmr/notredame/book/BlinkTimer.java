package wsmr.notredame.book;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval ms on the main thread. Callers post runnable on handler and set
 * running; each tick runs the task and posts itself again while running stays set.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;
    public boolean running;
    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
