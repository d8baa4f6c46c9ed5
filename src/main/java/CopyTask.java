/**
 * A Task that copies or moves entries from one FileBrowser pane to another. With a null path it
 * uses the entries selected from files; otherwise it uses files as given. An InterruptedException
 * shows an alert, and other exceptions are dropped, but in both cases the source pane is relisted
 * when it differs from the target. A SecurityException instead reports access denied for the
 * target pane.
 */
public final class CopyTask implements Task {
   private final FileBrowser owner;
   private final String path;
   private final FileEntry[] files;
   private final int fromIndex;
   private final int toIndex;
   private boolean moveMode;

   public CopyTask(FileBrowser owner, String path, FileEntry[] files, int fromIndex, int toIndex, boolean moveMode) {
      this.owner = owner;
      this.path = path;
      this.files = files;
      this.fromIndex = fromIndex;
      this.toIndex = toIndex;
      this.moveMode = moveMode;
   }

   public final void execute(TaskContext2 context) {
      try {
         FileEntry[] selected;
         // When filterSelectedOf returns null, an alert is shown and nothing is copied.
         if ((selected = this.path == null ? FileBrowser.filterSelectedOf(this.owner, this.files) : this.files) == null) {
            FileBrowser.getApp(this.owner).showAlertText("Не выбранно ни одного файла");
            return;
         }

         // A pane that shows an archive is read from the session (see FileBrowser.transfer and paste).
         FileSystem from = FileBrowser.getApp(this.owner).panels[this.fromIndex].archiveShown ? FileBrowser.getSessionFs(this.owner) : FileBrowser.getFileSystems(this.owner)[this.fromIndex];
         this.owner.copyEntriesInto(FileBrowser.getFileSystems(this.owner)[this.toIndex], from, selected, context, this.path, this.fromIndex, this.moveMode);
         // The pane copied into is always refreshed, the one copied from only in move mode.
         FileBrowser.refresh(this.owner, this.toIndex, true);
         if (this.moveMode) {
            FileBrowser.refresh(this.owner, this.fromIndex, true);
         }
      } catch (InterruptedException e) {
         FileBrowser.getApp(this.owner).showAlertText("Файл не скопированн. " + e.getMessage());
         if (this.fromIndex != this.toIndex) {
            this.owner.relist(this.fromIndex);
         }
      } catch (SecurityException e) {
         FileBrowser.showAccessDeniedOf(this.owner, this.toIndex);
      } catch (Exception e) {
         if (this.fromIndex != this.toIndex) {
            this.owner.relist(this.fromIndex);
         }

      }

   }
}
