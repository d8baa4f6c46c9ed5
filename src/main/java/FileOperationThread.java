/**
 * Runs one editor file operation on its own thread, chosen by mode. Mode 1 prompts to edit the
 * text between index and argument and shows the text with that range replaced. Mode 7 prompts with
 * the number argument and reopens the text at the offset entered. Modes 2, 3, 6 and 10 save the
 * editor's file into the file system at index; mode 3 first asks for a new name, and mode 10 also
 * saves images.
 */
public final class FileOperationThread extends Thread {
   private final FileBrowser owner;
   private final byte mode;

   private final int index;

   private final int argument;

   public FileOperationThread(FileBrowser owner, byte mode, int index, int argument) {
      this.owner = owner;
      this.mode = mode;

      this.index = index;
      this.argument = argument;
   }

   public final void run() {
      try {
         if (this.mode == 1 || this.mode == 7) {
            int position = this.index;
            int value = this.argument;
            String original;
            String edited;
            if (this.mode == 1) {
               original = FileBrowser.getEditorSession(this.owner).textBetween(position, value);
               edited = original;
            } else {
               edited = String.valueOf(value);
               original = edited;
            }

            // promptText's third argument is false only for mode 7. A null result ends the run,
            // and unchanged text changes nothing.
            edited = FileBrowser.getApp(this.owner).promptText(FileBrowser.getEditorSession(this.owner).file.url, edited, this.mode != 7);
            if (edited == null) {
               return;
            }

            if (!edited.equals(original)) {
               char[] chars;
               int offset;
               if (this.mode == 1) {
                  chars = FileBrowser.getEditorSession(this.owner).replaceRange(edited, position, value);
                  offset = -1;
               } else {
                  // Non-numeric input makes parseInt throw. The outer catch then shows the
                  // exception as an alert.
                  offset = Integer.parseInt(edited);
                  chars = FileBrowser.getEditorSession(this.owner).text;
               }

               FileBrowser.getApp(this.owner).showText(chars, offset, FileBrowser.getEditorSession(this.owner).file.url, false);
            }
         } else if (this.mode == 2 || this.mode == 3 || this.mode == 6 || this.mode == 10) {
            int fsIndex = this.index;
            FileEntry target;
            if (this.mode == 3) {
               String newName;
               if ((newName = FileBrowser.getApp(this.owner).promptText(BrowserScreen.lookupString(136), FileBrowser.getEditorSession(this.owner).file.url, false)) == null) {
                  return;
               }

               if (newName.length() == 0) {
                  return;
               }

               target = new FileEntry(newName, (byte)2);
               target.size = FileBrowser.getEditorSession(this.owner).file.size;
               // Overwriting an existing file of that name goes ahead only when the confirm dialog
               // returns 1.
               if (FileBrowser.getFileSystems(this.owner)[fsIndex].isReadable(target) && FileBrowser.getApp(this.owner).showConfirm("Файл " + newName + " уже существует. Заменить?") != 1) {
                  return;
               }
            } else {
               target = FileBrowser.getEditorSession(this.owner).file;
            }

            FileEntry saved;
            (saved = new FileEntry(target.url, (byte)2)).size = target.size;
            FileBrowser.getApp(this.owner).prepareProgress(false).show();
            if (FileBrowser.getFileSystems(this.owner)[fsIndex].isReadable(target)) {
               // With autoBackup, an older .BAK is deleted before the target is renamed to it.
               // Without autoBackup the target is deleted, and a failed delete is ignored.
               if (this.owner.settings.autoBackup) {
                  FileEntry backup = new FileEntry(target.url + ".BAK", (byte)2);
                  if (FileBrowser.getFileSystems(this.owner)[fsIndex].isReadable(backup)) {
                     FileBrowser.getFileSystems(this.owner)[fsIndex].delete(backup);
                  }

                  FileBrowser.getFileSystems(this.owner)[fsIndex].rename(target, backup.url);
               } else {
                  try {
                     FileBrowser.getFileSystems(this.owner)[fsIndex].delete(target);
                  } catch (Exception ignored) {
                  }
               }
            }

            FileBrowser.getApp(this.owner).prepareProgress(false).show();
            FileEntry[] entries = new FileEntry[]{saved};
            FileBrowser.getEditorSession(this.owner).bindFile(saved, FileBrowser.getFileSystems(this.owner)[fsIndex]);
            FileBrowser.submitCopy(this.owner, FileBrowser.getEditorSession(this.owner), FileBrowser.getFileSystems(this.owner)[fsIndex], entries, true);
            if (this.mode == 10) {
               FileBrowser.saveImages(FileBrowser.getFileSystems(this.owner)[fsIndex]);
            }
         }

      } catch (SecurityException e) {
         // Both handlers clear the app's browsing flag. Only the general handler also clears the
         // progress display and shows the exception text.
         FileBrowser.getApp(this.owner).browsing = false;
         FileBrowser.showAccessDeniedOf(this.owner, -1);
      } catch (Exception e) {
         FileBrowser.getApp(this.owner).browsing = false;
         FileBrowser.getApp(this.owner).prepareProgress(false).clear();
         FileBrowser.getApp(this.owner).showAlertText(e.toString());
         System.gc();
      }
   }
}
