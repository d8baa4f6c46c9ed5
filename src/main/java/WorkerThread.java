/**
 * Runs the queue's current task after each notify on this thread object, until interrupted.
 */
public final class WorkerThread extends Thread {

    private final TaskQueue owner;

    public WorkerThread(TaskQueue queue) {
        owner = queue;
    }

    public final void run() {
        while (true) {
            try {
                // Waits until a task is set, so a notify sent before the wait is not lost.
                synchronized (this) {
                    while (owner.current == null) {
                        wait();
                    }
                }
                // Task failures, errors included, are swallowed so one failing task cannot end the
                // worker.
                try {
                    owner.current.task.execute(owner.current);
                } catch (RuntimeException e) {
                } catch (Throwable e) {
                }
                // Marks the queue idle and clears current only after the task returns.
                synchronized (this) {
                    owner.setRunning(owner, false);
                    owner.current = null;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
