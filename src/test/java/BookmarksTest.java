/*
 * Drives the bookmark list, the search-engine page and the record stores of a running browser, all
 * on the site PageTest serves. Helpers wait by polling for the screen whose title matches a string
 * id, then select a row and send a command on the UI thread, so each step acts on the screen the
 * previous step led to. Bookmarks go through store "b1", which the first test empties and the
 * second restores after use. Together the checks cover edits made on screen, a restart that reads
 * them back, a record's five fields, the chosen search engine, and three store edge cases.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * Bookmarks and search engines, with the proxy stand-in and the site of PageTest.
 */
public class BookmarksTest {
    @BeforeClass
    public static void start() throws Exception {
        // Reuses PageTest's startup, so PageTest.base and its pages are available here.
        PageTest.start();
    }

    @AfterClass
    public static void stop() {
        // Leaves the shared servers to PageTest's own stop.
        PageTest.stop();
    }

    static Displayable current() {
        // Reads the current Displayable directly, off the UI thread; callers only compare it or
        // wait on it.
        return PageWindow.appHost.display.getCurrent();
    }

    /** Waits for the screen with this title (a string id). */
    static Displayable screen(int title) throws Exception {
        // Compares titles rather than instances, so a screen rebuilt by the last command still
        // matches; gives up after 5 s.
        BrowserHarness.waitFor(() -> BrowserScreen.lookupString(title).equals(current().getTitle()), 5000);
        return current();
    }

    /** On the screen with this title: selects entry index of a list (unless -1) and runs the command. */
    static void command(int title, int index, Command c) throws Exception {
        // The screen is fetched before the UI job, so the command goes to the screen that carried
        // the expected title.
        Displayable screen = screen(title);
        BrowserHarness.onUiThread(() -> {
            // Only lists take a selection; forms pass -1, since the cast to List would fail on
            // them.
            if (index >= 0)
                ((List) screen).setSelectedIndex(index, true);
            // Calls commandAction directly, as a soft key would.
            PageWindow.appHost.commandAction(c, screen);
        });
    }

    static Command bookmarkCommand(int i) {
        // Position in bookmarkCommands picks the action; the tests use positions 0 to 4.
        return PageWindow.appHost.bookmarkCommands[i];
    }

    /** Sets field i (0 title, 1 address) of the bookmark form with this title and confirms it. */
    static void fill(int title, int i, String text) throws Exception {
        ((TextField) ((Form) screen(title)).get(i)).setString(text);
        // Index -1 because the form has no selectable rows.
        command(title, -1, PageWindow.cmdOk);
    }

    static String address(int i) {
        // Element 0 of a bookmark record is the address; element 1 is compared to titles.
        return (String) PageWindow.getBookmark(i)[0];
    }

    /** Defaults, then add, move, edit and delete on the screen; "b1" is read at the next start. */
    @Test
    public void bookmarksAreEditedOnTheScreenAndKeptAcrossARestart() throws Exception {
        BrowserHarness.onUiThread(() -> {
            // Emptying "b1" and the in-memory list makes loadBookmarks build its default list,
            // checked next as one entry titled by string 111.
            PageWindow.deleteStore("b1");
            PageWindow.bookmarks = null;
            PageWindow.loadBookmarks();
        });
        assertEquals(1, PageWindow.bookmarks.size());
        assertEquals(BrowserScreen.lookupString(111), PageWindow.getBookmark(0)[1]);
        // The current page becomes b.html, so a bookmark added now can lead back to it.
        PageTest.open(PageTest.base + "b.html");
        PageTest.key(Canvas.KEY_STAR);
        // The star key, then row 6 of screen 29, lead to screen 340, where all later edits happen.
        command(29, 6, List.SELECT_COMMAND);
        command(340, -1, bookmarkCommand(0));
        fill(343, 0, "Bee");
        // After two adds, the commands at positions 3, 1, 2 and 4 act on chosen rows; the asserts
        // below pin the net result: two rows, row 0 holding a.html and row 1 titled "Bee".
        command(340, 1, bookmarkCommand(3));
        command(340, 1, bookmarkCommand(1));
        fill(344, 1, PageTest.base + "a.html");
        command(340, -1, bookmarkCommand(0));
        fill(343, 0, "gone");
        command(340, 2, bookmarkCommand(2));
        command(340, 0, bookmarkCommand(4));
        assertEquals(2, ((List) current()).size());
        assertEquals(PageTest.base + "a.html", address(0));
        assertEquals("Bee", PageWindow.getBookmark(1)[1]);

        // The host is kept before appHost is cleared, so the same MIDlet can be restarted.
        Browser host = PageWindow.appHost.host;
        BrowserHarness.onUiThread(() -> {
            host.destroyApp(true);
            // Clearing both statics forces startApp to rebuild the list from "b1"; otherwise the
            // old Vector would pass the checks unread.
            PageWindow.bookmarks = null;
            PageWindow.appHost = null;
            host.startApp();
        });
        BrowserHarness.waitFor(() -> PageWindow.appHost != null && PageWindow.appHost.pagePanel != null, 20000);
        // The restarted browser first loads the home address.
        PageTest.shown(PageWindow.homeUrl);
        assertEquals(2, PageWindow.bookmarks.size());
        assertEquals(PageTest.base + "a.html", address(0));
        BrowserHarness.onUiThread(() -> PageWindow.appHost.showBookmarks());
        // Row 1 is "Bee", added on b.html, so opening it proves its address survived the restart.
        command(340, 1, List.SELECT_COMMAND);
        PageTest.shown(PageTest.base + "b.html");
    }

    /** Icon, flags and extra of a record come back from "b1". */
    @Test
    public void bookmarkRecordRoundTrip() throws Exception {
        // The live list is set aside and written back to "b1" at the end, so other tests keep
        // their bookmarks.
        Vector kept = PageWindow.bookmarks;
        PageWindow.bookmarks = new Vector();
        // A five-element record: address, title, icon bytes, a Byte of flags and an extra string.
        PageWindow.addBookmark(new Object[] {"http://x/", "X", new byte[] {1, 2}, new Byte((byte) 4), "e"}, true);
        // Reads "b1" back before the record is inspected.
        PageWindow.openStore("b1");
        Object[] record = PageWindow.getBookmark(0);
        // The icon slot is nulled on both sides and checked by content on the next line.
        assertArrayEquals(new Object[] {"http://x/", "X", null, new Byte((byte) 4), "e"},
                new Object[] {record[0], record[1], null, record[3], record[4]});
        assertArrayEquals(new byte[] {1, 2}, (byte[]) record[2]);
        PageWindow.bookmarks = kept;
        PageWindow.saveStore("b1", true);
    }

    /** The "se:" page lists the engines; the chosen one is kept and its search field searches with it. */
    @Test
    public void searchWithAChosenEngine() throws Exception {
        PageTest.open(PageTest.base + "a.html");
        // Starting at index 0 makes choosing engine 1 an observable change.
        PageWindow.searchIndex = 0;
        enginesPage();
        PageTest.focus("setsrh:///1");
        PageTest.fire();
        PageTest.shown(PageTest.base + "a.html");
        assertEquals(1, PageWindow.searchIndex);
        Page engines = enginesPage();
        // Control 0 is the engines page's search field.
        engines.controls[0].value = "word";
        // KEY_NUM8 moves the focus down until the focused link's type is 'u'; firing that submits
        // the search.
        while (engines.linkType(PageTest.window().cellWidth) != 'u')
            PageTest.key(Canvas.KEY_NUM8);
        PageTest.fire();
        // The chosen engine's search lands on b.html of the served site with q=word.
        PageTest.shown(PageTest.base + "b.html?q=word");
    }

    static Page enginesPage() throws Exception {
        BrowserHarness.onUiThread(() -> PageWindow.appHost.openUrl("se:"));
        // Returns once the browser shows the engines page under this exact address.
        return PageTest.shown("se:?local=s&yandex=s&google=s&");
    }

    /** writeRecord added a copy after overwriting; saveStore threw when the store would not open;
     * "serv" was saved from one list and read into another. */
    @Test
    public void storeSlips() throws Exception {
        int id = PageWindow.writeRecord(-1, new byte[] {1}, 1);
        // Overwriting record id must return the same id, and the next add must get id + 1; a copy
        // added on overwrite would push it to id + 2.
        assertEquals(id, PageWindow.writeRecord(id, new byte[] {2}, 1));
        assertEquals(id + 1, PageWindow.writeRecord(-1, new byte[] {3}, 1));
        PageWindow.deleteStore("b");

        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        // Every call on this replacement manager throws RecordStoreException, so saveStore meets a
        // store that cannot open; the test fails if saveStore lets that out.
        emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RecordStoreManager.class}, (proxy, method, arguments) -> {
                    throw new RecordStoreException();
                }));
        try {
            PageWindow.saveStore("s", false);
        } finally {
            // The real manager comes back even if saveStore throws, so later steps reach real
            // stores.
            emulator.setRecordStoreManager(stores);
        }

        Vector urls = new Vector();
        urls.addElement("http://s/");
        PageWindow.saveUrlList(urls, "serv");
        // Clearing both cached lists makes loadUrlList read "serv" from storage.
        PageWindow.serverUrlEntries = PageWindow.serverUrlList = null;
        assertEquals(urls, PageWindow.loadUrlList("serv"));
        PageWindow.deleteStore("serv");
    }
}
