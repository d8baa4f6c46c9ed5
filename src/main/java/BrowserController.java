/*
 * Connects a browser screen to a ConnectionController. It resolves the URL and target path for a
 * download, builds FileEntry lists and hands them to the controller, and switches the Display
 * between screens. resolveUrl fills url and fullPath from PageWindow settings and the browser's
 * page state, and download then builds entries from url, fullPath, fileName and the static prefix.
 * download sets the static loading flag, and showResult clears it together with
 * PageWindow.transferActive.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class BrowserController {
   private Display display;
   public Displayable currentScreen = null;
   private ConnectionController fileManager;
   public BrowserScreen browser;
   public boolean busy;
   public String url = "http://";
   public static String prefix = null;
   public String fileName;
   public String fullPath;
   public boolean multiple;
   public static boolean loading = false;
   public boolean ready = true;
   public boolean customName;
   public boolean cancelled = false;
   public static String subPath = "";
   public boolean navigating = false;
   public boolean bookmarkMode;

   public boolean uploadMode;

   public BrowserController(BrowserScreen browser) {
      this.browser = browser;
      this.display = browser.display;
   }

   /**
    * Picks url by downloadMode. Mode 2 prefers the item under the current cell, accepted only if
    * longer than 3 chars, and otherwise falls back to pendingAction. Other modes keep url.
    * Exceptions leave whatever was set so far.
    */
   public final void resolveUrl() {
      try {
         String candidate;
         switch(PageWindow.downloadMode) {
         case 2:
            if ((candidate = PageWindow.stripPrefixDigits(this.browser.pagePanel.currentPage.resolveItem(this.browser.pagePanel.cellWidth))) != null && candidate.length() > 3) {
               this.url = candidate;
            } else if (this.browser.pendingAction != null) {
               this.url = this.browser.pendingAction;
            }
            break;
         case 0:
         case 1:
            if (this.browser.pendingAction != null) {
               this.url = this.browser.pendingAction;
            }
         }

         // fullPath defaults to prefix plus subPath. With useUrlName the name comes from the url
         // instead, and the static subPath is cleared, so a later call without useUrlName gets
         // prefix alone.
         this.fullPath = prefix + subPath;
         if (PageWindow.useUrlName) {
            this.fullPath = prefix + this.extractFileName(this.url);
            subPath = "";
         }
      } catch (Exception e) {
      }
   }

   public final String extractFileName(String path) {
      try {
         int query = path.indexOf('?');
         int slash = path.lastIndexOf('/', query == -1 ? path.length() : query);
         if (slash == -1 || slash == path.length() - 1) {
            return "temp";
         } else {
            return path.substring(slash + 1, query == -1 ? path.length() : query);
         }
      } catch (Exception e) {
         return this.fileName == null ? "temp" : this.fileName;
      }
   }

   /**
    * The first call creates the file manager and marks busy. Later calls reuse it and clear busy. The
    * other calls to it here fail with NullPointerException until this has run once.
    */
   public final void openFileManager() {
      if (this.fileManager == null) {
         this.busy = true;
         this.fileManager = new ConnectionController(this);
      } else {
         this.busy = false;
         this.fileManager.initSession();
      }
   }

   public final void loadItems() {
      this.fileManager.openPanelPath(prefix, null);
   }

   public final void showTemplates(Displayable screen, int caret) {
      this.fileManager.showScreen(caret);
      this.currentScreen = screen;
   }

   /**
    * A null screen returns to currentScreen and clears navigating. Any other screen is shown and
    * sets navigating.
    */
   public final void setScreen(Displayable screen) {
      if (screen == null) {
         this.display.setCurrent(this.currentScreen);
         this.navigating = false;
      } else {
         this.navigating = true;
         this.display.setCurrent(screen);
      }

   }

   public final void saveText(String name, char[] text) {
      this.fileManager.uploadData(false, name, text);
   }

   /**
    * The message joins url, a newline, prefix and detail. On failure, unless
    * PageWindow.silentErrors is set, the browser also opens the URL given by commandKey(333).
    */
   public final void showResult(boolean failed, String detail) {
      loading = false;
      PageWindow.transferActive = false;
      this.browser.showMessage(this.url + '\n' + prefix + detail, failed);
      if (failed && !PageWindow.silentErrors) {
         this.browser.openUrl(BrowserScreen.commandKey(333));
      }

   }

   /**
    * In single mode one marked entry is built, named from url when useUrlName is set and from
    * fullPath otherwise; with customName, its url field holds the user's fileName. In batch mode
    * one marked entry is built per bookmark, with bookmark[0] as name and bookmark[1] as path, and
    * the method returns without downloading when there are no bookmarks.
    */
   public final void download() {
      Vector items = new Vector();
      FileEntry entry;
      if (!PageWindow.batchMode) {
         (entry = new FileEntry(this.extractFileName(PageWindow.useUrlName ? this.url : this.fullPath), (byte)0)).marked = true;
         if (PageWindow.useUrlName && this.customName) {
            entry.url = this.fileName;
         }

         entry.path = this.url;
         entry.label = prefix;
         items.addElement(entry);
      } else {
         this.fileManager.engine.loadBookmarks();
         if (this.fileManager.engine.bookmarks == null || this.fileManager.engine.bookmarks.size() <= 0) {
            return;
         }

         for(int i = 0; i < this.fileManager.engine.bookmarks.size(); ++i) {
            Object[] bookmark = (Object[])this.fileManager.engine.bookmarks.elementAt(i);
            (entry = new FileEntry((String)bookmark[0], (byte)0)).marked = true;
            entry.path = (String)bookmark[1];
            entry.label = prefix;
            items.addElement(entry);
         }
      }

      loading = true;
      // resolveUrl falls back to pendingAction only when it is non-null, so clearing it keeps the
      // current url for the next resolve.
      this.browser.pendingAction = null;
      FileEntry[] entries = new FileEntry[items.size()];
      items.copyInto(entries);
      this.fileManager.downloadEntries(entries);
   }

   public final DataInputStream openStream() {
      return this.fileManager.openStream();
   }
}
