/**
 * Mode chooses the work: 1 and 7 edit a value through a text prompt, while 2, 3, 6 and 10 write
 * the editor session to file system index.
 */
public final class FileOperationThread extends Thread {
   private final FileManager owner;
   private final byte mode;

   private final int index;

   private final int argument;

   public FileOperationThread(FileManager owner, byte mode, int index, int argument) {
      this.owner = owner;
      this.mode = mode;

      this.index = index;
      this.argument = argument;
   }

   public final void run() {
      int reserved = 0;

      try {
         if (this.mode == 1 || this.mode == 7) {
            int position = this.index;
            int value = this.argument;
            String original;
            String edited;
            // Mode 1 takes its starting text from the session. Mode 7 edits the integer argument
            // as text.
            if (this.mode == 1) {
               original = FileManager.getEditorSession(this.owner).requestTask(position, value);
               edited = original;
            } else {
               edited = String.valueOf(value);
               original = edited;
            }

            edited = FileManager.getApp(this.owner).promptText(FileManager.getEditorSession(this.owner).editorSession.url, edited, this.mode != 7);
            // A null prompt result means the user backed out, so nothing changes.
            if (edited == null) {
               return;
            }

            // Unchanged text skips sending data.
            if (!edited.equals(original)) {
               char[] chars;
               int offset;
               if (this.mode == 1) {
                  chars = FileManager.getEditorSession(this.owner).formatChars(edited, position, value);
                  offset = -1;
               } else {
                  // Text that is not a number throws NumberFormatException, which the generic
                  // handler below shows as an alert.
                  offset = Integer.parseInt(edited);
                  chars = FileManager.getEditorSession(this.owner).buffer;
               }

               FileManager.getApp(this.owner).onDataReceived(chars, offset, FileManager.getEditorSession(this.owner).editorSession.url, false);
            }
         } else if (this.mode == 2 || this.mode == 3 || this.mode == 6 || this.mode == 10) {
            int fsIndex = this.index;
            FileEntry target;
            if (this.mode == 3) {
               String newName;
               if ((newName = FileManager.getApp(this.owner).promptText(BrowserScreen.lookupString(136), FileManager.getEditorSession(this.owner).editorSession.url, false)) == null) {
                  return;
               }

               // Both a cancelled prompt and an empty name abort the save.
               if (newName.length() == 0) {
                  return;
               }

               target = new FileEntry(newName, (byte)2);
               target.size = FileManager.getEditorSession(this.owner).editorSession.size;
               // An existing file is replaced only when the confirm dialog returns 1.
               if (FileManager.getFileSystems(this.owner)[fsIndex].isReadable(target) && FileManager.getApp(this.owner).showConfirm("Файл " + newName + " уже существует. Заменить?") != 1) {
                  return;
               }
            } else {
               target = FileManager.getEditorSession(this.owner).editorSession;
            }

            FileEntry saved;
            (saved = new FileEntry(target.url, (byte)2)).size = target.size;
            FileManager.getApp(this.owner).getPageSource(false).flush();
            if (FileManager.getFileSystems(this.owner)[fsIndex].isReadable(target)) {
               // Any old .BAK is removed first so the rename can use that name. Without backups, a
               // failed delete is ignored and the copy still runs.
               if (this.owner.settings.backupEnabled) {
                  FileEntry backup = new FileEntry(target.url + ".BAK", (byte)2);
                  if (FileManager.getFileSystems(this.owner)[fsIndex].isReadable(backup)) {
                     FileManager.getFileSystems(this.owner)[fsIndex].delete2(backup);
                  }

                  FileManager.getFileSystems(this.owner)[fsIndex].rename2(target, backup.url);
               } else {
                  try {
                     FileManager.getFileSystems(this.owner)[fsIndex].delete2(target);
                  } catch (Exception ignored) {
                  }
               }
            }

            FileManager.getApp(this.owner).getPageSource(false).flush();
            FileEntry[] entries = new FileEntry[]{saved};
            FileManager.getEditorSession(this.owner).makeCopyName(saved, FileManager.getFileSystems(this.owner)[fsIndex]);
            FileManager.copyStatic(this.owner, FileManager.getEditorSession(this.owner), FileManager.getFileSystems(this.owner)[fsIndex], entries, true);
            if (this.mode == 10) {
               FileManager.saveImages(FileManager.getFileSystems(this.owner)[fsIndex]);
            }
         }

      } catch (SecurityException e) {
         FileManager.getApp(this.owner).browsing = false;
         FileManager.showAccessDeniedOf(this.owner, -1);
      } catch (Exception e) {
         FileManager.getApp(this.owner).browsing = false;
         FileManager.getApp(this.owner).getPageSource(false).clear();
         FileManager.getApp(this.owner).showAlertText(e.toString());
         System.gc();
      }
   }
}
