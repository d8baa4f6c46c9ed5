/**
 * Deletes the entries selected from entries in pane index, between beginStep and endStep on the
 * context. endStep also runs on a non-interrupt failure before that exception is rethrown. An
 * InterruptedException from beginStep or the delete shows access denied for the pane instead.
 */
public final class FileTask implements Task {
   private final FileBrowser owner;
   private final FileEntry[] entries;

   private final int index;

   public FileTask(FileBrowser owner, FileEntry[] entries, int index) {
      this.owner = owner;
      this.entries = entries;

      this.index = index;
   }

   public final void execute(TaskContext2 context) throws Exception {
      try {
         context.beginStep();
         this.owner.deleteEntries(FileBrowser.filterSelectedOf(this.owner, this.entries), this.index);

         try {
            context.endStep();
         } catch (InterruptedException ignored) {
         }
      } catch (InterruptedException e) {
         FileBrowser.showAccessDeniedOf(this.owner, this.index);
      } catch (Exception e) {
         try {
            context.endStep();
         } catch (InterruptedException ignored) {
         }

         throw e;
      }

   }
}
