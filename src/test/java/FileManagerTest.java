/*
 * Drives the file manager end to end. Setup starts the proxy, waits for the start page, opens the
 * file manager with '#' then '9', and reads its ConnectionController out of the menu manager by
 * reflection. Each case writes real files under the harness root's "0:" folder and opens them in a
 * pane through the engine. It then acts with canvas keys, menu actions or dialog answers and polls
 * the pane's entry names. The queue takes one task at a time, so every wait also needs its running
 * flag to be false. Screen, controller, canvas and tab index are static and shared by all cases,
 * so each case sets the tab it uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file manager on the phone's files, through ConnectionController and the engine: menu
 * items as handleAction(item, menu) (menus: 0 root, 1 actions, 2 edit, 6 connect), keys on the
 * file-manager canvas, dialogs answered with their OK.
 */
public class FileManagerTest {
    static BrowserScreen screen;
    static ConnectionController cc;
    static ScreenCanvas canvas;
    /**
     * Folder standing for the phone's root "0:"; folder() creates each case's directory inside it.
     */
    static File phone;

    /** Opens the file manager as a user does: shortcut mode ('#'), then 9, on the start page. */
    @BeforeClass
    public static void open() throws Exception {
        BrowserHarness.startProxy();
        screen = PageWindow.appHost;
        phone = new File(BrowserHarness.root, "0:");
        // Waits up to 20 s for the current page to reach state 8 with loading over, the same
        // condition FormTest uses for a finished page.
        BrowserHarness.waitFor(() -> screen.pagePanel.currentPage != null && screen.pagePanel.currentPage.state == 8
                && !screen.pagePanel.isLoading(), 20000);
        BrowserHarness.key('#');
        BrowserHarness.key('9');
        BrowserHarness.waitFor(() -> screen.display.getCurrent() instanceof ScreenCanvas, 5000);
        canvas = (ScreenCanvas) screen.display.getCurrent();
        // The controller is the private field "fileManager" of the menu manager.
        cc = (ConnectionController) get(screen.pagePanel.getMenuManager(), "fileManager");
    }

    @AfterClass
    public static void stop() {
        BrowserHarness.proxy.destroy();
    }

    /** The task queue refuses a task while another runs: a case starts once the last case's task has ended. */
    @Before
    public void waitForTheQueue() throws Exception {
        BrowserHarness.waitFor(() -> idle(), 5000);
    }

    /**
     * getDeclaredField only looks at the object's own class, so a field inherited from a
     * superclass is not found and the call throws.
     */
    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A new folder of root 0: with the files (a '/' at the end makes a folder), listed in the pane. */
    static File folder(int pane, String name, String... files) throws Exception {
        File dir = new File(phone, name);
        dir.mkdirs();
        for (String f : files) {
            // A name ending in '/' becomes a folder; any other name becomes a file holding its own
            // name as bytes, so "p.txt" is 5 bytes, which f7 checks.
            if (f.endsWith("/"))
                new File(dir, f).mkdirs();
            else
                Files.write(new File(dir, f).toPath(), f.getBytes());
        }
        cc.tabs.selectedIndex = pane;
        // The tab is selected before openPath. The wait for the title name + "/" together with an
        // idle queue means the listing is loaded.
        cc.engine.openPath(pane, "0:/" + name + "/", true);
        BrowserHarness.waitFor(() -> (name + "/").equals(cc.panels[pane].title) && idle(), 5000);
        return dir;
    }

    static String names(int pane) {
        FileEntry[] entries = cc.panels[pane].getEntries();
        StringBuilder names = new StringBuilder();
        // Starts at index 1, so entry 0 never appears. Urls are joined by single spaces, and a
        // null entry array gives "".
        for (int i = 1; entries != null && i < entries.length; i++)
            names.append(i > 1 ? " " : "").append(entries[i].url);
        return names.toString();
    }

    /** Waits for the names in the pane and for the task queue to be free. */
    static void waitNames(int pane, String names) throws Exception {
        BrowserHarness.waitFor(() -> names.equals(names(pane)) && idle(), 5000);
    }

    /**
     * True while the controller's waitThread exists and is in WAITING state, which is where it
     * sits until a text box or the confirm alert is answered. Reflection errors become assertion
     * errors so the case fails.
     */
    static boolean waiting() {
        try {
            Thread waiter = (Thread) get(cc, "waitThread");
            return waiter != null && waiter.getState() == Thread.State.WAITING;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean idle() {
        try {
            // The engine's private queue object holds a running flag; the queue counts as idle
            // once it is false.
            return !(Boolean) get(get(cc.engine, "queue"), "running");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void press(int... keys) throws Exception {
        // Each key reaches the canvas through its own keyPressed call on the UI thread.
        for (int key : keys)
            BrowserHarness.onUiThread(() -> canvas.keyPressed(key));
    }

    static int game(int action) {
        // Turns a game action such as Canvas.DOWN into this canvas's key code so it can be pressed
        // like a key.
        return canvas.getKeyCode(action);
    }

    /**
     * item is the position in the menu, menu is the number from the class comment.
     */
    static void action(int item, int menu) throws Exception {
        BrowserHarness.onUiThread(() -> cc.handleAction(item, menu));
    }

    /**
     * Waits for a screen of the type (and for the thread a text box or the confirm alert blocks),
     * sets a text box's text, and gives it OK.
     */
    static Displayable answer(Class<?> type, String text) throws Exception {
        BrowserHarness.waitFor(() -> type.isInstance(screen.display.getCurrent()), 5000);
        Displayable d = screen.display.getCurrent();
        // Only a text box or the confirm alert blocks the worker thread. For those two, OK is
        // given only after that thread is seen waiting.
        if (d instanceof TextBox || d == get(cc, "confirmAlert"))
            BrowserHarness.waitFor(() -> waiting(), 5000);
        Command ok = (Command) get(cc, "okCommand");
        BrowserHarness.onUiThread(() -> {
            // With null text the screen is left as it is, which is how alerts and forms are
            // answered.
            if (text != null)
                ((TextBox) d).setString(text);
            cc.commandAction(ok, d);
        });
        return d;
    }

    @Test
    public void f1ConnectingThePhoneListsItsRootsOnTheFileManagerCanvas() throws Exception {
        cc.tabs.selectedIndex = 0;
        BrowserHarness.onUiThread(() -> {
            screen.display.setCurrent(screen);
            // Pane 0 is emptied before connecting, so the root names can only come from the
            // connect action.
            cc.panels[0].setEntries(null, null);
            cc.handleAction(0, 6);
        });
        waitNames(0, "0:/ 4:/");
        BrowserHarness.waitFor(() -> screen.display.getCurrent() == canvas, 5000);
    }

    @Test
    public void f2EnterAFolderAndBackKeepsTheCursor() throws Exception {
        // "b.txt" sorts before "b.txt.bak", and folders come before files.
        folder(0, "f2", "a/", "b/", "b.txt.bak", "b.txt");
        assertEquals("a/ b/ b.txt b.txt.bak", names(0));
        // DOWN then FIRE enters "b/", as the title check shows; '1' goes back up, and the cursor
        // must again rest on "b/".
        press(game(Canvas.DOWN), game(Canvas.FIRE));
        BrowserHarness.waitFor(() -> "b/".equals(cc.panels[0].title) && idle(), 5000);
        press('1');
        waitNames(0, "a/ b/ b.txt b.txt.bak");
        // A repaint is requested first, and the wait allows time for it before the selection is
        // read.
        BrowserHarness.onUiThread(() -> canvas.repaint());
        BrowserHarness.waitFor(() -> cc.panels[0].getSelectedEntry().url.equals("b/"), 5000);
    }

    @Test
    public void f3MarkUnmarkAndMarkAll() throws Exception {
        folder(0, "f3", "x.txt", "y.txt");
        // FIRE marks the file under the cursor, '5' toggles that mark off, and edit-menu item 5
        // marks both files.
        press(game(Canvas.FIRE));
        assertTrue(cc.panels[0].getEntries()[1].selected);
        press('5');
        assertFalse(cc.panels[0].getEntries()[1].selected);
        action(5, 2);
        assertTrue(cc.panels[0].getEntries()[1].selected && cc.panels[0].getEntries()[2].selected);
    }

    @Test
    public void f4DeleteTheMarkedFilesAndFolders() throws Exception {
        File dir = folder(0, "f4", "d/", "e/", "k.txt", "z.txt");
        Files.write(new File(dir, "e/in.txt").toPath(), new byte[1]);
        // Marks d/, e/ and k.txt, then '#' asks to delete them. e/ holds a file, so it stays and
        // raises the error alert, while d/ and k.txt go. The second answer closes that alert.
        press('5', game(Canvas.DOWN), '5', game(Canvas.DOWN), '5', '#');
        answer(Alert.class, null);
        waitNames(0, "e/ z.txt");
        assertEquals("Ошибка удаления", ((Alert) get(cc, "errorAlert")).getString().trim());
        assertTrue(new File(dir, "e/in.txt").exists() && !new File(dir, "k.txt").exists());
        answer(Alert.class, null);
    }

    @Test
    public void f5RenameAndF6MakeAFolder() throws Exception {
        File dir = folder(0, "f5", "o.txt");
        // '7' renames the file under the cursor through a text box. Menu 1 item 2 then makes a
        // folder, listed before the file.
        press('7');
        answer(TextBox.class, "n.txt");
        waitNames(0, "n.txt");
        action(2, 1);
        answer(TextBox.class, "New");
        waitNames(0, "New/ n.txt");
        assertTrue(new File(dir, "New").isDirectory() && new File(dir, "n.txt").isFile());
    }

    @Test
    public void f7PropertiesShowSizeAndFreeSpaceAndSetReadOnly() throws Exception {
        File dir = folder(0, "f7", "p.txt");
        // The properties form shows name, the 5-byte size and free space. Choosing option 1 of its
        // second item and giving OK must clear the owner's write permission.
        action(3, 1);
        BrowserHarness.waitFor(() -> screen.display.getCurrent() instanceof Form, 5000);
        Form form = (Form) screen.display.getCurrent();
        String info = ((StringItem) form.get(0)).getText();
        assertTrue(info, info.contains("Имя: p.txt") && info.contains("Размер: 5 Bytes") && info.contains("Доступно: "));
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        answer(Form.class, null);
        BrowserHarness.waitFor(() -> !ownerMayWrite(new File(dir, "p.txt")), 5000);
    }

    /**
     * Needs a file system with POSIX attributes; anywhere else the call throws and the check fails
     * with an assertion error.
     */
    static boolean ownerMayWrite(File file) {
        try {
            return Files.getPosixFilePermissions(file.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void f8RefreshShowsFilesMadeMeanwhile() throws Exception {
        File dir = folder(0, "f8", "r.txt");
        // s.txt is created after the listing was read, so it only appears after refresh (menu 1
        // item 4).
        new File(dir, "s.txt").createNewFile();
        action(4, 1);
        waitNames(0, "r.txt s.txt");
    }

    @Test
    public void f9CopyAndMoveTheMarkedEntriesToTheOtherPane() throws Exception {
        // Pane 1 is connected and opened on the empty target first, then pane 0 on the source.
        cc.tabs.selectedIndex = 1;
        action(0, 6);
        waitNames(1, "0:/ 4:/");
        File to = folder(1, "f9b");
        File from = folder(0, "f9a", "s/", "c.txt", "m.txt");
        // Marks s/ and c.txt. Copy (menu 2 item 0) copies c.txt but refuses the folder with the
        // error alert and leaves no s in the target.
        press('5', game(Canvas.DOWN), '5');
        action(0, 2);
        waitNames(1, "c.txt");
        assertEquals("Не могу скопировать папку s/", ((Alert) get(cc, "errorAlert")).getString());
        assertFalse(new File(to, "s").exists());
        answer(Alert.class, null);
        // This sequence ends with only m.txt marked, as the results show. Move (menu 2 item 3)
        // adds it to pane 1, removes it from the source and keeps its content.
        press('5', game(Canvas.DOWN), '5', game(Canvas.UP), game(Canvas.UP), '5');
        action(3, 2);
        waitNames(1, "c.txt m.txt");
        waitNames(0, "s/ c.txt");
        assertEquals("m.txt", new String(Files.readAllBytes(new File(to, "m.txt").toPath())));
        assertFalse(new File(from, "m.txt").exists());
    }

    @Test
    public void f10ClipboardCopyAndPasteIntoAnotherFolder() throws Exception {
        folder(0, "f10a", "q.txt");
        // '5' marks q.txt and menu 2 item 1 puts it on the clipboard. '0' pastes into the folder
        // pane 0 shows by then, keeping the content.
        press('5');
        action(1, 2);
        File to = folder(0, "f10b");
        press('0');
        waitNames(0, "q.txt");
        assertEquals("q.txt", new String(Files.readAllBytes(new File(to, "q.txt").toPath())));
    }

    @Test
    public void f11KeysSixAndFourSwitchTabs() throws Exception {
        cc.tabs.selectedIndex = 0;
        // '6' selects the next tab and '4' the previous one.
        press('6');
        assertEquals(1, cc.tabs.selectedIndex);
        press('4');
        assertEquals(0, cc.tabs.selectedIndex);
    }

    @Test
    public void f12ImagePreviewZoomsStepsToTheNextImageAndCloses() throws Exception {
        File dir = folder(0, "f12", "a.png", "b.png", "c.txt");
        for (String name : new String[] {"a.png", "b.png"})
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
        FileBrowser2 pane = cc.panels[0];
        // After two FIRE presses the pane must be full screen with a preview image.
        press(game(Canvas.FIRE), game(Canvas.FIRE));
        // Keys go to the progress box until the open's task has ended and hidden it.
        BrowserHarness.waitFor(() -> pane.fullScreen && pane.previewImage != null && idle() && !canvas.progress.visible, 5000);
        // Polls 250 times at 20 ms, about 5 s, because the scaled preview is set after the image
        // itself. It must fit inside the canvas.
        for (int i = 0; i < 250 && get(pane, "scaledPreview") == null; i++)
            Thread.sleep(20);
        Image fit = (Image) get(pane, "scaledPreview");
        assertTrue(fit.getWidth() + "x" + fit.getHeight(), fit.getWidth() <= canvas.getWidth() && fit.getHeight() <= canvas.getHeight());
        // '5' switches to the zoomed view.
        press('5');
        assertTrue((Boolean) get(pane, "zoomed"));
        // '5' followed by DOWN must bring the preview to b.png.
        press('5', game(Canvas.DOWN));
        BrowserHarness.waitFor(() -> pane.getSelectedEntry().url.equals("b.png") && pane.previewImage != null && idle()
                && !canvas.progress.visible, 5000);
        // '0' leaves full screen.
        press('0');
        assertFalse(pane.fullScreen);
    }

    @Test
    public void f13SettingsAreAppliedAndKept() throws Exception {
        folder(0, "f13", ".h", "v.txt");
        // ".h" is hidden under the current settings, so only v.txt is listed.
        assertEquals("v.txt", names(0));
        // Root menu item 5 opens settings. Option 1 of the first item shows hidden files, and the
        // third item sets the cache size to 5.
        action(5, 0);
        BrowserHarness.waitFor(() -> screen.display.getCurrent() instanceof Form, 5000);
        Form form = (Form) screen.display.getCurrent();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((TextField) form.get(2)).setString("5");
        answer(Form.class, null);
        waitNames(0, ".h v.txt");
        // A new FileBrowser on the same controller reads the stored settings back, showing they
        // were kept.
        AppSettings stored = new FileBrowser(cc).settings;
        assertTrue(stored.showHidden);
        assertEquals(5, stored.cacheSize);
        boolean bars = AppSettings.showBars;
        // '*' toggles the bars flag; the second press restores it for later cases.
        press('*');
        assertEquals(!bars, AppSettings.showBars);
        press('*');
    }

    @Test
    public void f14ProgressBoxCancelsTheCopyAndCloseReturnsToTheBrowser() throws Exception {
        cc.tabs.selectedIndex = 1;
        action(0, 6);
        waitNames(1, "0:/ 4:/");
        File to = folder(1, "f14b");
        File from = folder(0, "f14a", "big");
        // The 8 << 20 = 8,388,608-byte file keeps the copy running long enough to be cancelled
        // partway.
        Files.write(new File(from, "big").toPath(), new byte[8 << 20]);
        press('5');
        action(0, 2);
        BrowserHarness.waitFor(() -> canvas.progress.visible && canvas.progress.shown, 5000);
        // A paint under the box leaves the UI thread free (it slept a second in each).
        long painted = System.currentTimeMillis();
        // The paint must return in under a second while the progress box is up.
        BrowserHarness.onUiThread(() -> canvas.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()));
        assertTrue(System.currentTimeMillis() - painted < 1000);
        // The right soft key on the progress box cancels. The alert then reports the file as not
        // copied, and the target is shorter than the source.
        press(PlatformDetector.keyRight);
        BrowserHarness.waitFor(() -> screen.display.getCurrent() instanceof Alert, 5000);
        assertTrue(((Alert) screen.display.getCurrent()).getString().startsWith("Файл не скопированн."));
        assertTrue(new File(to, "big").length() < 8 << 20);
        answer(Alert.class, null);
        BrowserHarness.waitFor(() -> screen.display.getCurrent() == canvas, 5000);
        // Root menu item 6 closes the file manager and returns to the browser screen.
        action(6, 0);
        BrowserHarness.waitFor(() -> screen.display.getCurrent() == screen, 5000);
    }

    @Test
    public void cursorHistoryFullPageDownOnAShortListAndACursorPastTheEnd() throws Exception {
        File dir = folder(0, "s1", "a/", "b/", "b/c/");
        FileBrowser2 pane = cc.panels[0];
        // RIGHT on this short list leaves topIndex 0 and selects the last entry, "b/".
        press(game(Canvas.RIGHT));
        assertEquals(0, get(pane, "topIndex"));
        assertEquals("b/", pane.getSelectedEntry().url);
        Field top = FileBrowser2.class.getDeclaredField("historyTop");
        top.setAccessible(true);
        // historyTop is set to 127 before b/ and c/ are entered. Going back with '1' must still
        // reach b/ and then the parent.
        top.set(pane, 127);
        press(game(Canvas.FIRE));
        BrowserHarness.waitFor(() -> "b/".equals(pane.title) && idle(), 5000);
        press(game(Canvas.FIRE));
        BrowserHarness.waitFor(() -> "c/".equals(pane.title) && idle(), 5000);
        press('1');
        BrowserHarness.waitFor(() -> "b/".equals(pane.title) && idle(), 5000);
        // a/ is deleted before the second '1', so the parent's list has changed, yet the cursor
        // must still land on "b/".
        new File(dir, "a").delete();
        press('1');
        waitNames(0, "b/");
        BrowserHarness.onUiThread(() -> canvas.repaint());
        BrowserHarness.waitFor(() -> pane.getSelectedEntry().url.equals("b/"), 5000);
        // visibleRows + 1 files plus entry 0 make visibleRows + 2 entries. From p100, RIGHT must
        // scroll to topIndex 2, which shows the last visibleRows of them.
        String[] names = new String[(Integer) get(pane, "visibleRows") + 1];
        for (int i = 0; i < names.length; i++)
            names[i] = "p" + (100 + i);
        folder(0, "s2", names);
        while (!pane.getSelectedEntry().url.equals("p100"))
            press(game(Canvas.UP));
        press(game(Canvas.RIGHT));
        assertEquals(2, get(pane, "topIndex"));
    }

    @Test
    public void theWorkerRunsItsFirstTaskAndOutlivesAnError() throws Exception {
        boolean[] ran = new boolean[2];
        TaskQueue queue = new TaskQueue(cc);
        // The first task throws OutOfMemoryError. A second submit, retried until it is accepted,
        // must still run, so an Error does not stop the worker.
        queue.submit(context -> {
            ran[0] = true;
            throw new OutOfMemoryError();
        });
        BrowserHarness.waitFor(() -> ran[0] && queue.submit(context -> ran[1] = true), 5000);
        BrowserHarness.waitFor(() -> ran[1], 5000);
        // A flag set on an entry must read back as set.
        FileEntry entry = new FileEntry("x", (byte) 2);
        entry.setFlag((byte) 7, true);
        assertTrue(entry.hasFlag((byte) 7));
    }

    @Test
    public void aJsr75PaneMakesAFolderAndCopiesToTheOtherPane() throws Exception {
        // Slot 1 of the engine's file-system table is replaced by a FileManager before the panes
        // are opened.
        FileBrowser.getFileSystems(cc.engine)[1] = new FileManager();
        folder(0, "jsr2");
        File dir = folder(1, "jsr", "t.txt");
        action(2, 1);
        answer(TextBox.class, "New");
        waitNames(1, "New/ t.txt");
        assertTrue(new File(dir, "New").isDirectory());
        press(game(Canvas.DOWN), '5');
        action(0, 2);
        waitNames(0, "t.txt");
    }

    @Test
    public void f10PasteFromARemovedCardOfAJsr75PaneShowsTheFileSystemsError() throws Exception {
        // Card "5:" is made with c/q.txt. The file is marked and put on the clipboard from pane 1.
        File card = new File(BrowserHarness.root, "5:");
        new File(card, "c").mkdirs();
        Files.write(new File(card, "c/q.txt").toPath(), new byte[1]);
        FileBrowser.getFileSystems(cc.engine)[1] = new FileManager();
        cc.tabs.selectedIndex = 1;
        cc.engine.openPath(1, "5:/c/", true);
        BrowserHarness.waitFor(() -> "c/".equals(cc.panels[1].title) && idle(), 5000);
        press('5');
        action(1, 2);
        // Files go before their folders because File.delete only removes empty directories.
        // Pasting in pane 0 must then show an error naming the missing source path.
        new File(card, "c/q.txt").delete();
        new File(card, "c").delete();
        card.delete();
        folder(0, "f10e");
        press('0');
        String error = ((Alert) answer(Alert.class, null)).getString();
        assertTrue(error, error.contains("/5:/c/q.txt"));
    }

    @Test
    public void f10PasteAfterTheCopysPaneWentBackToTheRoots() throws Exception {
        cc.tabs.selectedIndex = 1;
        action(0, 6);
        waitNames(1, "0:/ 4:/");
        folder(1, "f10d");
        folder(0, "f10c", "q.txt");
        press('5');
        action(1, 2);
        // Pane 0 goes up twice to the roots list. Pasting in pane 1 must still copy q.txt, so the
        // clipboard does not depend on the source pane's current folder.
        press('1');
        BrowserHarness.waitFor(() -> "0:/".equals(cc.panels[0].title) && idle(), 5000);
        press('1');
        waitNames(0, "0:/ 4:/");
        cc.tabs.selectedIndex = 1;
        press('0');
        waitNames(1, "q.txt");
    }
}
