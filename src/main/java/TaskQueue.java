/**
 * Hands tasks one at a time to its WorkerThread. A task offered while another runs is refused.
 */
public final class TaskQueue {
    public TaskContext2 current;
    private boolean running;
    private final WorkerThread worker;
    private final ConnectionController app;

    public TaskQueue(ConnectionController app) {
        this.app = app;
        worker = new WorkerThread(this);
        worker.start();
    }

    /**
     * Clearing the flag ends the task: the progress it may have left on screen is hidden.
     */
    public static void setRunning(TaskQueue queue, boolean running) {
        queue.running = running;
        if (!running) {
            queue.current.progress.clear();
        }
    }

    public final boolean submit(Task task) {
        synchronized (worker) {
            if (running) {
                return false;
            }
            running = true;
            current = new TaskContext2(task, app.prepareProgress(true), worker);
            worker.notify();
            return true;
        }
    }

    public final void cancel() {
        TaskContext2 task = current;
        if (task != null) {
            task.cancel();
        }
    }
}
