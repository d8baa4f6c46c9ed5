/**
 * Progress reporter over one canvas's ProgressBar; TaskContext2 wraps it for a running task.
 */
public final class TaskContext {
   public ProgressBar data;

   public TaskContext(ProgressBar data) {
      this.data = data;
   }

   public final void prepare(boolean active) {
   }

   public final void pauseFor(long amount) {
   }

   public final void pauseFor(long amount, String message) {
   }

   public final void reportProgress(long done) {
   }

   public final void enterStep() {
   }

   public final void leaveStep() {
   }

   public final void flush() {
   }

   public final void clear() {
   }
}
