/**
 * Progress reporter over one canvas's ProgressBar; TaskContext2 wraps it for a running task. The
 * bar shows on the first progress report, as the expanded box when prepared active and as the
 * hourglass otherwise.
 */
public final class TaskContext {
   public ProgressBar data;

   public TaskContext(ProgressBar data) {
      this.data = data;
   }

   public final void prepare(boolean active) {
      this.data.total = 0L;
      this.data.message = "";
      this.data.subtitle = "";
      this.data.shown = active;
      this.data.setProgress(0L);
   }

   public final void showProgress(long amount) {
      if (!this.data.visible) {
         this.data.show();
      }

      this.data.setProgress(amount);
   }

   public final void showProgress(long amount, String message) {
      this.data.message = message;
      this.showProgress(amount);
   }

   public final void reportProgress(long done, long total) {
      this.data.total = total;
      this.data.setProgress(done);
   }

   public final void enterStep() {
      this.data.setProgress(0L);
   }

   public final void leaveStep() {
      this.data.hide();
   }

   public final void flush() {
      this.data.show();
   }

   public final void clear() {
      this.data.hide();
   }
}
