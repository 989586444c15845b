/*
 * Each timer schedules a fixed-rate job on one shared clock thread, and that job only hands the
 * tick to TaskRunner.runTask, so callbacks never run on the clock thread. start and cancel
 * synchronize on the timer, and cancelled is volatile because the queued task reads it from
 * another thread. A cancelled timer cannot be started again; create a new one instead.
 */
package util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A repeating timer: after start, the callback runs every interval ms on the TaskRunner worker
 * thread until cancel or stop. Callers that want one shot cancel it in their callback.
 */
public class CountdownTimer {

    public interface TaskCallback {
        void run();
    }

    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Daemon, so the shared clock thread never keeps the process alive.
            Thread t = new Thread(r, "CountdownTimer");
            t.setDaemon(true);
            return t;
        }
    });

    private final long interval;
    private final TaskCallback callback;
    private ScheduledFuture<?> future;
    private volatile boolean cancelled;

    private CountdownTimer(long interval, TaskCallback callback) {
        this.interval = interval;
        this.callback = callback;
    }

    public static CountdownTimer create(long interval, TaskCallback callback) {
        return new CountdownTimer(interval, callback);
    }

    /** create, then start. */
    public static CountdownTimer schedule(long interval, TaskCallback callback) {
        CountdownTimer timer = new CountdownTimer(interval, callback);
        timer.start();
        return timer;
    }

    public synchronized void start() {
        // A second start is ignored, and so is a start after cancel.
        if (future != null || cancelled) {
            return;
        }
        // The first tick comes one interval after start, not at once; interval must be positive or
        // scheduleAtFixedRate throws IllegalArgumentException.
        future = clock.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        // A tick queued before cancel must not reach the callback.
                        if (!cancelled) {
                            callback.run();
                        }
                    }
                });
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancel() {
        cancelled = true;
        if (future != null) {
            // false lets a tick that is already being handed over finish; the cancelled flag stops
            // any callback still queued.
            future.cancel(false);
            future = null;
        }
    }
}
