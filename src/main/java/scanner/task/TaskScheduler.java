/*
 * Queues WorkerTasks, flushes and stops; post wraps a runnable, with an owner key only for a
 * non-null owner, before enqueueing.
 */
package scanner.task;

public interface TaskScheduler {
    void enqueue(WorkerTask task);

    void flush();

    void stop();

    default void post(TaskOwner lifecycleDispatcher, Runnable task) {
        a7.k key = null;
        if (lifecycleDispatcher != null) key = new a7.k(lifecycleDispatcher, 10);
        enqueue(new WorkerTask(key, task));
    }

}
