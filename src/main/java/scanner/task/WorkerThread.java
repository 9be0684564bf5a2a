/*
 * Holds one named worker that, once start runs, owns a HandlerThread with the given priority and a
 * Handler on its looper. DispatchRunnable kind 0 sets lastTask after each task and then runs the
 * pendingTask stored by start.
 */
package scanner.task;

import android.os.Handler;
import android.os.HandlerThread;

public final class WorkerThread {
    public final String name;
    public final int priority;
    public HandlerThread thread;
    public Handler handler;
    public WorkerTask lastTask;
    public DispatchRunnable pendingTask;

    public WorkerThread(final String name, final int priority) {
        this.name = name;
        this.priority = priority;
    }

    public final synchronized void start(final DispatchRunnable pendingTask) {
        this.thread = new HandlerThread(this.name, this.priority);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.pendingTask = pendingTask;
    }

}
