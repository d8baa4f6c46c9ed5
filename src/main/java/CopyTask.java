public final class CopyTask implements Task {
   private final FileBrowser owner;
   private final String path;
   private final FileEntry[] files;
   private final int targetIndex;
   private final int sourceIndex;
   private boolean moveMode;

   public CopyTask(FileBrowser owner, String path, FileEntry[] files, int targetIndex, int sourceIndex, boolean moveMode) {
      this.owner = owner;
      this.path = path;
      this.files = files;
      this.targetIndex = targetIndex;
      this.sourceIndex = sourceIndex;
      this.moveMode = moveMode;
   }

   public final void execute(TaskContext2 context) {
      try {
         FileEntry[] selected;
         // A null path means use only the selected entries among files. Otherwise files is used as
         // given. A null result stops with an alert.
         if ((selected = this.path == null ? FileBrowser.filterSelectedOf(this.owner, this.files) : this.files) == null) {
            FileBrowser.getApp(this.owner).showAlertText("Не выбранно ни одного файла");
            return;
         }

         // targetIndex is the pane the entries come from and sourceIndex the one they go to (see
         // FileBrowser.transfer and paste). A pressed pane shows an archive, read from the session.
         FileSystem target = ((ScrollBar)FileBrowser.getApp(this.owner).panels[this.targetIndex]).pressed ? FileBrowser.getSessionFs(this.owner) : FileBrowser.getFileSystems(this.owner)[this.targetIndex];
         this.owner.copyEntriesInto(FileBrowser.getFileSystems(this.owner)[this.sourceIndex], target, selected, context, this.path, this.targetIndex, this.moveMode);
         // The pane copied into is always refreshed, the one copied from only in move mode.
         FileBrowser.refreshStatic(this.owner, this.sourceIndex, true);
         if (this.moveMode) {
            FileBrowser.refreshStatic(this.owner, this.targetIndex, true);
         }
      } catch (InterruptedException e) {
         FileBrowser.getApp(this.owner).showAlertText("Файл не скопированн. " + e.getMessage());
         if (this.targetIndex != this.sourceIndex) {
            this.owner.reconnect(this.targetIndex);
         }
      } catch (SecurityException e) {
         FileBrowser.showAccessDeniedOf(this.owner, this.sourceIndex);
      } catch (Exception e) {
         if (this.targetIndex != this.sourceIndex) {
            this.owner.reconnect(this.targetIndex);
         }

      }

   }
}
