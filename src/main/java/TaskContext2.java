/**
 * Links a Task, its worker thread and an optional TaskContext that shows progress. cancel sets a
 * volatile flag, and the next pause or pauseWithMessage then throws InterruptedException, so
 * cancellation takes effect only at those calls; beginStep and endStep ignore it. When a progress
 * object exists, pause, pauseWithMessage, beginStep and endStep sleep 5 ms after reporting.
 */
public final class TaskContext2 {
   public Task task = null;
   public Thread worker = null;
   private volatile boolean cancelled = false;
   public TaskContext progress = null;

   public TaskContext2(Task task, TaskContext progress, Thread worker) {
      this.task = task;
      this.worker = worker;
      this.progress = progress;
   }

   public final void cancel() {
      this.cancelled = true;
   }



   public final void pause(long amount) throws InterruptedException {
      if (this.cancelled) {
         throw new InterruptedException();
      } else {
         if (this.progress != null) {
            this.progress.showProgress(amount);
            Thread.sleep(5L);
         }

      }
   }

   public final void pauseWithMessage(long amount, String message) throws InterruptedException {
      if (this.cancelled) {
         throw new InterruptedException();
      } else {
         if (this.progress != null) {
            this.progress.showProgress(amount, message);
            Thread.sleep(5L);
         }

      }
   }

   /**
    * Progress is dropped once cancelled.
    */
   public final void updateProgress(long done, long total, String message) {
      if (!this.cancelled && this.progress != null) {
         this.progress.reportProgress(done, total);
      }

   }

   public final void beginStep() throws InterruptedException {
      if (this.progress != null) {
         this.progress.enterStep();
         Thread.sleep(5L);
      }

   }

   public final void endStep() throws InterruptedException {
      if (this.progress != null) {
         this.progress.leaveStep();
         Thread.sleep(5L);
      }

   }
}
