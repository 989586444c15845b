/*
 * Holds one lazily created instance with two Handlers: one on a started HandlerThread for work,
 * one on the main looper for callbacks. Tasks posted to the same handler run one at a time in the
 * order they were posted. A task's exception is thrown on that handler's thread, not back to
 * whoever posted it.
 */
package util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's two queues: runTask runs work in order on one worker thread, runCallback runs listener
 * and result callbacks in order on the main looper. Neither runs a task on the caller's stack.
 */
public class TaskRunner {

    /** A unit of queued work. */
    public interface Task {
        void run();
    }

    private static TaskRunner instance;

    private final Handler workHandler;
    private final Handler callbackHandler;

    private TaskRunner() {
        HandlerThread thread = new HandlerThread("TaskRunner");
        // Started before getLooper is called, since a HandlerThread only has a looper once it is
        // running.
        thread.start();
        workHandler = new Handler(thread.getLooper());
        callbackHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }

    public void runTask(final Task task) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public void runCallback(final Task task) {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }
}
