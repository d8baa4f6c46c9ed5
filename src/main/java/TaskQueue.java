/**
 * Hands tasks one at a time to its WorkerThread.
 */
public final class TaskQueue {
    public TaskContext2 current;
    private boolean running;

    public static void setRunning(TaskQueue queue, boolean running) {
        queue.running = running;
    }
}
