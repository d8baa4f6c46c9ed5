/**
 * Progress reporter over one canvas's ProgressBar; TaskContext2 wraps it for a running task. The
 * bar shows on the first progress report, as the expanded box when prepared active and as the
 * hourglass otherwise.
 */
public final class TaskContext {
   public ProgressBar bar;

   public TaskContext(ProgressBar bar) {
      this.bar = bar;
   }

   public final void prepare(boolean active) {
      this.bar.total = 0L;
      this.bar.message = "";
      this.bar.subtitle = "";
      this.bar.shown = active;
      this.bar.setProgress(0L);
   }

   public final void showProgress(long amount) {
      if (!this.bar.visible) {
         this.bar.show();
      }

      this.bar.setProgress(amount);
   }

   public final void showProgress(long amount, String message) {
      this.bar.message = message;
      this.showProgress(amount);
   }

   public final void reportProgress(long done, long total) {
      this.bar.total = total;
      this.bar.setProgress(done);
   }

   public final void enterStep() {
      this.bar.setProgress(0L);
   }

   public final void leaveStep() {
      this.bar.hide();
   }

   public final void show() {
      this.bar.show();
   }

   public final void clear() {
      this.bar.hide();
   }
}
