/*
 * Runs the text editor inside the file manager that FileManagerTest opens, driving it with menu
 * actions, viewer keys, editor commands and dialog answers. Small helpers reach private fields of
 * ConnectionController and TextPager by reflection to read the loaded text, line counts and
 * screens. Because open, save and editor jobs finish on FileOperationThread threads, most steps
 * wait for the screen, the file bytes, or for no such thread to be alive, before going on. The
 * cases cover encodings, paging, editing with backups, save-as, minimizing, templates and the
 * clipboard, editor settings, and entry lists written and read back; an After hook closes any
 * editor a test leaves open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text editor's jobs on the phone's files, in the file manager FileManagerTest opens: menu
 * items as handleAction(item, menu) (the viewer's own items with menu 0), keys on the viewer
 * canvas, dialogs answered with their OK.
 */
public class EditorTest {
    /**
     * Both Cyrillic alphabets plus ASCII and CRLF, all encodable in each of the five charsets used
     * below.
     */
    static final String TEXT = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ абвгдеёжзийклмнопрстуфхцчшщъыьэюя\r\nText 0-9, .!?\r\n";
    /**
     * Shared controller, set once from FileManagerTest.
     */
    static ConnectionController cc;

    @BeforeClass
    public static void open() throws Exception {
        FileManagerTest.open();
        cc = FileManagerTest.cc;
    }

    @AfterClass
    public static void stop() {
        FileManagerTest.stop();
    }

    /** Closes the editor a test leaves open, once its last prompt or save has ended. */
    @After
    public void close() throws Exception {
        // Closing waits for any running job; action 5 of the viewer menu closes it only while it
        // is still browsing.
        BrowserHarness.waitFor(EditorTest::settled, 5000);
        if (cc.browsing)
            FileManagerTest.action(5, 0);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            return (T) FileManagerTest.get(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int menu(String name) {
        return (Integer) field(cc, name);
    }

    static char[] chars() {
        TextPager pager = field(cc, "pageLoader");
        // Returns the pager's own array, so open can tell a new load by identity.
        return pager == null ? null : (char[]) field(pager, "text");
    }

    static String text() {
        return chars() == null ? null : new String(chars());
    }

    /**
     * No FileOperationThread runs: after the prompt's answer and the pager's new text the thread
     * still sets waitThread, the screen and browsing, so a wait for the text alone can end too soon.
     */
    static boolean settled() {
        // Looks at every live thread by class, whatever its name.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof FileOperationThread);
    }

    static void keys(int... codes) throws Exception {
        // The viewer is fetched once; each key is its own UI job, so they run in order.
        ScreenCanvas viewer = field(cc, "browseMenu");
        for (int code : codes)
            BrowserHarness.onUiThread(() -> viewer.keyPressed(code));
    }

    /**
     * Writes a.txt and the other files into a new folder of pane 0 and opens a.txt: "Открыть" →
     * the encoding, or FIRE twice (the automatic encoding) for -1.
     */
    static File open(String folder, byte[] data, int encoding, String... others) throws Exception {
        File file = new File(FileManagerTest.phone, folder + "/a.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        FileManagerTest.folder(0, folder, others);
        // The previous array is kept, because the wait below needs a different instance, even when
        // the same text reloads.
        char[] before = chars();
        if (encoding == -1)
            FileManagerTest.press(FileManagerTest.game(Canvas.FIRE), FileManagerTest.game(Canvas.FIRE));
        else
            FileManagerTest.action(encoding, menu("encodingMenuId"));
        // The open's task ends after the viewer shows; until then the queue would refuse a save's copy.
        BrowserHarness.waitFor(() -> cc.browsing && chars() != null && chars() != before && FileManagerTest.screen.display.getCurrent() == field(cc, "browseMenu")
                && FileManagerTest.idle(), 5000);
        return file;
    }

    static void waitBytes(File file, byte[] bytes) throws Exception {
        BrowserHarness.waitFor(() -> {
            try {
                // Also requires idle, so a save still running does not pass early.
                return file.exists() && Arrays.equals(bytes, Files.readAllBytes(file.toPath())) && FileManagerTest.idle();
            } catch (Exception e) {
                return false; // the save has just renamed it to .BAK
            }
        }, 5000);
    }

    static TextBox editorBox() throws Exception {
        BrowserHarness.waitFor(EditorTest::settled, 5000);
        // Viewer action 0 opens the editor box; the wait also needs the file manager's waiting
        // state.
        FileManagerTest.action(0, 0);
        BrowserHarness.waitFor(() -> FileManagerTest.screen.display.getCurrent() instanceof TextBox && FileManagerTest.waiting(), 5000);
        return (TextBox) FileManagerTest.screen.display.getCurrent();
    }

    static void shows(Object screen) throws Exception {
        BrowserHarness.waitFor(() -> FileManagerTest.screen.display.getCurrent() == screen, 5000);
    }

    static void command(Command c, Displayable d) throws Exception {
        BrowserHarness.onUiThread(() -> cc.commandAction(c, d));
    }

    static boolean offers(Displayable d, Command c) throws Exception {
        // Reads the command list Displayable keeps through its non-public getCommands, as no
        // public getter exists.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector<?>) commands.invoke(d)).contains(c);
    }

    @Test
    public void e1OpenInAChosenEncodingScrollWrapAndGoToAPage() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 100; i++)
            lines.append("Строка ").append(i).append(": съешь же ещё этих мягких французских булок, да выпей чаю\r\n");
        open("e1", lines.toString().getBytes("KOI8-R"), 2);
        assertEquals(lines.toString(), text());
        TextPager pager = field(cc, "pageLoader");
        BrowserHarness.waitFor(() -> (Integer) field(pager, "lineCount") > 150, 5000);
        keys('8', '8');
        assertEquals(2, (int) field(pager, "currentLine"));
        // '9' jumps to the last line, where currentLine equals lineCount.
        keys('9');
        assertEquals((int) field(pager, "lineCount"), (int) field(pager, "currentLine"));
        // After '3' and '#', the count drops to 99 with wrapping off; the second '#' brings it
        // back above 150.
        keys('3', '#');
        BrowserHarness.waitFor(() -> (Integer) field(pager, "lineCount") == 99, 5000);
        keys('#');
        BrowserHarness.waitFor(() -> (Integer) field(pager, "lineCount") > 150, 5000);
        keys('1');
        FileManagerTest.answer(TextBox.class, "3");
        int line = 3 * (Integer) field(pager, "screenLines");
        BrowserHarness.waitFor(() -> (Integer) field(pager, "currentLine") == line && (Integer) field(pager, "lineCount") > 150, 5000);

        // A text of one line keeps it, however often a page is asked for.
        close();
        open("e1one", "abc".getBytes(), 0);
        TextPager one = field(cc, "pageLoader");
        // Reopening the one-line text 100 times must keep lineCount at 0 every time.
        for (int i = 0; i < 100; i++) {
            one.open(chars(), 2);
            Thread.sleep(10);
            assertEquals(0, (int) field(one, "lineCount"));
        }
    }

    @Test
    public void e2EditTheVisiblePartSaveWithABakAndSaveAsOverAFile() throws Exception {
        // With autoBackup on, each save leaves a .BAK of the old file; turned off again at the
        // end.
        cc.engine.settings.autoBackup = true;
        File file = open("e2", TEXT.getBytes("windows-1251"), 0, "b.txt");
        editorBox();
        FileManagerTest.answer(TextBox.class, "Новый текст\r\n");
        BrowserHarness.waitFor(() -> "Новый текст\r\n".equals(text()), 5000);
        FileManagerTest.action(1, 0);
        waitBytes(file, "Новый текст\r\n".getBytes("windows-1251"));
        // The .BAK holds the text as it was before the edit, in the same encoding.
        assertEquals(TEXT, new String(Files.readAllBytes(new File(file.getPath() + ".BAK").toPath()), "windows-1251"));
        // Save-as onto the existing b.txt asks for confirmation; answering its alert lets the save
        // overwrite, leaving b.txt.BAK too.
        FileManagerTest.action(2, 0);
        FileManagerTest.answer(TextBox.class, "b.txt");
        FileManagerTest.answer(Alert.class, null);
        waitBytes(new File(file.getParentFile(), "b.txt"), "Новый текст\r\n".getBytes("windows-1251"));
        FileManagerTest.waitNames(0, "a.txt a.txt.BAK b.txt b.txt.BAK");
        cc.engine.settings.autoBackup = false;
    }

    @Test
    public void e3NewTextMinimizeContinueAndClose() throws Exception {
        File dir = FileManagerTest.folder(0, "e3");
        // Index 0 saves in windows-1251, as the bytes of new.txt show.
        cc.engine.settings.encodingIndex = 0;
        FileManagerTest.action(1, menu("startMenuId"));
        BrowserHarness.waitFor(() -> cc.browsing && "".equals(text()), 5000);
        editorBox();
        FileManagerTest.answer(TextBox.class, "Привет");
        BrowserHarness.waitFor(() -> "Привет".equals(text()) && settled(), 5000);
        // Minimizing leaves browsing off and the file manager canvas shown, while the text stays
        // in memory.
        FileManagerTest.action(4, 0);
        assertFalse(cc.browsing);
        shows(FileManagerTest.canvas);
        // The start menu's action 2 returns to the same viewer with the text kept.
        FileManagerTest.action(2, menu("startMenuId"));
        shows(field(cc, "browseMenu"));
        assertEquals("Привет", text());
        FileManagerTest.action(1, 0);
        waitBytes(new File(dir, "new.txt"), "Привет".getBytes("windows-1251"));
        // Closing drops the viewer, so the same action 2 then leaves browsing off.
        FileManagerTest.action(5, 0);
        assertNull(field(cc, "browseMenu"));
        FileManagerTest.action(2, menu("startMenuId"));
        assertFalse(cc.browsing);
    }

    @Test
    public void e4TemplatesNewEditDeleteInsertAndTheClipboardInTheEditorBox() throws Exception {
        // clipboardEnabled comes on as the browser's saved settings bring it back
        RecordStore store = RecordStore.openRecordStore("e4", true);
        // The flag is saved as true, cleared, then loaded back, so the rest of the test relies on
        // loadSettings setting it.
        PageWindow.clipboardEnabled = true;
        Page.saveSettings(store);
        PageWindow.clipboardEnabled = false;
        Page.loadSettings(store);
        store.closeRecordStore();
        RecordStore.deleteRecordStore("e4");
        open("e4", "Текст".getBytes("windows-1251"), 0);
        TextBox box = editorBox();
        // Starts from no templates, so list positions are known.
        cc.engine.bookmarks.removeAllElements();
        // The caret is read before the templates list, since the chosen template is expected at
        // this position.
        int caret = box.getCaretPosition();
        command(PageWindow.cmdTemplates, box);
        List list = field(cc, "templateList");
        shows(list);
        for (String name : new String[] {"a", "b"}) {
            command(field(cc, "newCommand"), list);
            Form form = field(cc, "templateForm");
            ((TextField) form.get(0)).setString(name);
            ((TextField) form.get(1)).setString(name + name);
            command(field(cc, "okCommand"), form);
        }
        list.setSelectedIndex(0, true);
        // Editing row 0 shows its old text "aa" before it is replaced with "<a>".
        command(field(cc, "changeCommand"), list);
        Form form = field(cc, "templateForm");
        assertEquals("aa", ((TextField) form.get(1)).getString());
        ((TextField) form.get(1)).setString("<a>");
        command(field(cc, "okCommand"), form);
        list.setSelectedIndex(1, true);
        // Deleting row 1 leaves one template.
        command(field(cc, "deleteCommand"), list);
        assertEquals(1, list.size());
        list.setSelectedIndex(0, true);
        command(List.SELECT_COMMAND, list);
        shows(box);
        String edited = new StringBuilder("Текст").insert(caret, "<a>").toString();
        assertEquals(edited, box.getString());
        // A new FileBrowser reads the templates from storage, proving the edit and the delete were
        // saved.
        FileBrowser stored = new FileBrowser(cc);
        stored.loadBookmarks();
        assertEquals("a <a>", ((Object[]) stored.bookmarks.elementAt(0))[0] + " " + ((Object[]) stored.bookmarks.elementAt(0))[1]);
        assertEquals(1, stored.bookmarks.size());
        command(PageWindow.cmdCopy, box);
        assertTrue(offers(box, PageWindow.cmdPaste));
        // The copy goes in at the caret as it is now, so the expected text is computed before
        // pasting.
        String pasted = new StringBuilder(edited).insert(box.getCaretPosition(), edited).toString();
        command(PageWindow.cmdPaste, box);
        FileManagerTest.answer(TextBox.class, null);
        BrowserHarness.waitFor(() -> pasted.equals(text()), 5000);
        PageWindow.clipboardEnabled = false;
    }

    @Test
    public void e5EditorSettingsAreAppliedAndKept() throws Exception {
        FileManagerTest.action(3, menu("startMenuId"));
        BrowserHarness.waitFor(() -> FileManagerTest.screen.display.getCurrent() instanceof Form, 5000);
        Form form = (Form) FileManagerTest.screen.display.getCurrent();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {true, false, true});
        FileManagerTest.answer(Form.class, null);
        AppSettings stored = new FileBrowser(cc).settings;
        assertEquals("UTF-8 1 16 true false true", stored.encoding + " " + stored.encodingIndex + " " + stored.size + " "
                + stored.autoBackup + " " + stored.largeInput + " " + stored.openInOpera);
        // Encoding -1 detects UTF-8, and the large font setting reaches the pager.
        open("e5", TEXT.getBytes("UTF-8"), -1);
        assertEquals(TEXT, text());
        assertEquals(Font.SIZE_LARGE, ((Font) field(field(cc, "pageLoader"), "font")).getSize());
        // Puts the editor settings back for the other tests.
        cc.engine.applyEditorSettings("Win1251", (byte) 0, false, true, false, "Средний", 0);
    }

    /** Each file is read in its encoding and saved ("Сохр. в кодир.") in the next one. */
    @Test
    public void eachEncodingIsReadAndWrittenBackByteForByte() throws Exception {
        // Position i matches encoding menu item i, as opening with i must read TEXT.
        String[] charsets = {"windows-1251", "UTF-8", "KOI8-R", "ISO-8859-5", "UTF-16"};
        cc.engine.settings.autoBackup = false;
        for (int i : new int[] {4, 0, 1, 2, 3}) {
            File file = open("enc" + i, TEXT.getBytes(charsets[i]), i);
            assertEquals(charsets[i], TEXT, text());
            // Saves in charset (i + 1) % 5; for example, the UTF-16 file (i = 4) is written back
            // in windows-1251.
            FileManagerTest.action((i + 1) % 5, menu("browseMenuId"));
            waitBytes(file, TEXT.getBytes(charsets[(i + 1) % 5]));
            close();
        }
    }

    @Test
    public void templatesAfterAPromptWithoutThemAndWhenDroppedAnEmptyListAndTheBookmarksMenu() throws Exception {
        open("s7", "abc".getBytes(), 0);
        keys('1');
        // '1' opens a prompt, answered with its OK, before the editor box is asked for.
        FileManagerTest.answer(TextBox.class, null);
        TextBox box = editorBox();
        assertTrue(offers(box, PageWindow.cmdTemplates));
        // With the template list dropped, the templates command must still show a list.
        cc.engine.bookmarks = null;
        command(PageWindow.cmdTemplates, box);
        shows(field(cc, "templateList"));
        command(field(cc, "backCommand"), field(cc, "templateList"));
        FileManagerTest.answer(TextBox.class, null);
        close();

        // Counts 0 and 200 must both come back after saveEntries and loadEntries.
        for (int size : new int[] {0, 200}) {
            Vector<Object> entries = new Vector<>();
            for (int i = 0; i < size; i++)
                entries.add(new Object[] {"n" + i, "d"});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            AppSettings.saveEntries(new DataOutputStream(bytes), entries);
            entries.clear();
            AppSettings.loadEntries(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), entries);
            assertEquals(size, entries.size());
        }

        // Action 2 of menu 10 leaves lastMenuAction at -1.
        FileManagerTest.action(2, 10);
        assertEquals(-1, ConnectionController.lastMenuAction);
    }
}
