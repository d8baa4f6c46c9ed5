import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser and the file manager together, with the browser's keys and the file
 * manager's menus (FileManagerTest's helpers): a site on loopback with a file served with Range
 * support (big.bin), one without (plain.txt), a form with a file field and a text field. Key 1
 * opens the downloads page "o:ō" of the proxy stand-in.
 */
public class TransferTest {
    static final byte[] BIG = new byte[70000];
    static final String DOWNLOADS = "o:" + (char) 333;
    static String base, range;
    static byte[] posted;

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < BIG.length; i++)
            BIG[i] = (byte) (i * 7 % 251);
        base = BrowserHarness.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("<title>t</title><a href='big.bin'>big</a> <a href='plain.txt'>plain</a>"
                    + "<form method='post' action='up'><input type='file' name='doc'><input type='submit' name='send'>"
                    + "</form><form action='echo'><textarea name='text'>x</textarea></form>").getBytes("UTF-8");
            int status = 200;
            if (path.equals("/big.bin")) {
                range = exchange.getRequestHeaders().getFirst("Range");
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                body = Arrays.copyOfRange(BIG, from, BIG.length);
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (BIG.length - 1) + "/" + BIG.length);
                status = 206;
            } else if (path.equals("/plain.txt"))
                body = "plain text".getBytes();
            else if (path.equals("/up"))
                posted = readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        FileManagerTest.open();
        BrowserHarness.onUiThread(() -> FileManagerTest.cc.showMainScreen());
    }

    @AfterClass
    public static void stop() {
        BrowserHarness.stopServers();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A folder of 0:/ chosen in the file manager, which then goes back to the browser. */
    static File chosen(String name, String... files) throws Exception {
        File dir = FileManagerTest.folder(0, name, files);
        BrowserHarness.onUiThread(() -> FileManagerTest.cc.showMainScreen());
        assertEquals("0:/" + name + "/", BrowserController.prefix);
        return dir;
    }

    /** Key 1 on the site's page with the cursor on the link (or on none) opens the downloads page. */
    static void downloads(String link) throws Exception {
        PageTest.open(base);
        if (link != null)
            link(base + link);
        PageTest.key(Canvas.KEY_NUM1);
        PageTest.shown(DOWNLOADS);
    }

    /** Moves the cursor from the page's first link to the link with this target. */
    static void link(String target) throws Exception {
        BrowserHarness.onUiThread(() -> PageTest.window().setCursor(PageTest.window().currentPage.linkStart[0]));
        PageTest.focus(target);
    }

    /** Fires on the control of this name (the downloads page's submit has none). */
    static void fire(String control) throws Exception {
        FormTest.focus(control);
        PageTest.fire();
    }

    /** Waits for the file manager canvas and moves its cursor to the file. */
    static void select(String file) throws Exception {
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() == FileManagerTest.canvas, 5000);
        for (int i = 0; i < 10 && !file.equals(FileManagerTest.cc.panels[0].getSelectedEntry().url); i++)
            FileManagerTest.press(FileManagerTest.game(Canvas.DOWN));
        assertEquals(file, FileManagerTest.cc.panels[0].getSelectedEntry().url);
    }

    static void save() throws Exception {
        fire("");
        BrowserHarness.waitFor(() -> !BrowserController.loading && FileManagerTest.idle(), 10000);
    }

    /** The link under the cursor continues a partial file from its size. */
    @Test
    public void downloadOfTheLinkContinuesAPartialFile() throws Exception {
        File dir = chosen("b17");
        Files.write(new File(dir, "big.bin").toPath(), Arrays.copyOf(BIG, 1000));
        downloads("big.bin");
        save();
        assertEquals("bytes=1000-", range);
        assertArrayEquals(BIG, Files.readAllBytes(new File(dir, "big.bin").toPath()));
        assertTrue(PageWindow.appHost.display.getCurrent() instanceof Alert);
    }

    /** The page's file name is taken from before its query, which may hold a '/'. */
    @Test
    public void pageIsSavedUnderTheNameBeforeItsQuery() throws Exception {
        File dir = chosen("b17q");
        PageTest.open(base + "plain.txt?from=a/b");
        PageTest.key(Canvas.KEY_NUM1);
        PageTest.shown(DOWNLOADS);
        save();
        assertEquals("plain text", new String(Files.readAllBytes(new File(dir, "plain.txt").toPath())));
    }

    /**
     * Batch download: templates made from links ("template:"), downloaded together; plain.txt, whose
     * server allows no ranges, replaces an older file.
     */
    @Test
    public void batchOfTemplatesMadeFromLinks() throws Exception {
        File dir = chosen("d1", "plain.txt");
        Files.write(new File(dir, "plain.txt").toPath(), "an older and longer file".getBytes());
        ConnectionController cc = FileManagerTest.cc;
        cc.engine.loadBookmarks();
        cc.engine.bookmarks.removeAllElements();
        for (String link : new String[] {"plain.txt", "big.bin"}) {
            downloads(link);
            link("template:");
            PageTest.fire();
            BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() instanceof Form, 5000);
            assertEquals(base + link, ((TextField) FileManagerTest.get(cc, "templateDataField")).getString());
            FileManagerTest.answer(Form.class, null);
            BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() instanceof List, 5000);
            Command back = (Command) FileManagerTest.get(cc, "backCommand");
            BrowserHarness.onUiThread(() -> cc.commandAction(back, PageWindow.appHost.display.getCurrent()));
        }
        fire("batch");
        save();
        assertEquals("plain text", new String(Files.readAllBytes(new File(dir, "plain.txt").toPath())));
        assertArrayEquals(BIG, Files.readAllBytes(new File(dir, "big.bin").toPath()));
    }

    /** A text field's text is saved as a file, after its name and whether to replace it. */
    @Test
    public void textOfAFieldIsSavedAsAFile() throws Exception {
        File dir = chosen("b18", "text.txt");
        PageTest.open(base);
        FormTest.focus("text");
        InputBox box = (InputBox) FormTest.fireFor(InputBox.class);
        box.setString("hello");
        FormTest.command(PageWindow.cmdSaveText, box);
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() != box, 5000);
        assertEquals("text.txt", ((TextBox) FileManagerTest.answer(TextBox.class, null)).getString());
        FileManagerTest.answer(Alert.class, null);
        BrowserHarness.waitFor(() -> new File(dir, "text.txt").length() == 5 && FileManagerTest.idle(), 5000);
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "text.txt").toPath())));
    }

    /** A template in a browser field: the chosen one goes in at the caret. */
    @Test
    public void templateGoesIntoABrowserField() throws Exception {
        ConnectionController cc = FileManagerTest.cc;
        cc.engine.loadBookmarks();
        cc.engine.bookmarks.removeAllElements();
        cc.engine.bookmarks.addElement(new Object[] {"t", "TEMPLATE"});
        PageTest.open(base);
        FormTest.focus("text");
        InputBox box = (InputBox) FormTest.fireFor(InputBox.class);
        box.setString("");
        FormTest.command(PageWindow.cmdTemplates, box);
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() instanceof List, 5000);
        List list = (List) PageWindow.appHost.display.getCurrent();
        BrowserHarness.onUiThread(() -> {
            list.setSelectedIndex(0, true);
            cc.commandAction(List.SELECT_COMMAND, list);
        });
        assertEquals("TEMPLATE", box.getString());
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() == box, 5000);
    }

    /** A file chosen in the file manager ("Загрузить этот") goes up with the form. */
    @Test
    public void fileChosenInTheFileManagerIsUploaded() throws Exception {
        chosen("b10", "up.txt");
        Page page = PageTest.open(base);
        link("0/op:fileselect");
        PageTest.fire();
        select("up.txt");
        FileManagerTest.action(0, 11);
        assertEquals("up.txt", page.controls[0].value);
        fire("send");
        FormTest.answer(page);
        String body = new String(posted, "UTF-8");
        assertTrue(body, body.contains("name=\"doc\"; filename=\"up.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nup.txt\r\n"));
    }

    /** The op-200 link's menu writes the bookmarks to bookmarks.htm, and reads them back. */
    @Test
    public void bookmarksAreExportedToAFileAndImported() throws Exception {
        Vector bookmarks = PageWindow.bookmarks;
        int count = bookmarks.size();
        downloads(null);
        link("o:" + (char) 200);
        PageTest.fire();
        File dir = FileManagerTest.folder(0, "d2");
        FileManagerTest.action(0, 10);
        File file = new File(dir, "bookmarks.htm");
        BrowserHarness.waitFor(() -> file.length() > 0, 5000);
        Object[] first = PageWindow.getBookmark(0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(
                "<A HREF=\"" + PageWindow.normalizeUrl((String) first[0]) + "\" a>" + first[1] + "</A>"));
        BrowserHarness.onUiThread(() -> FileManagerTest.cc.showMainScreen());
        PageTest.fire();
        select("bookmarks.htm");
        FileManagerTest.action(1, 10);
        BrowserHarness.waitFor(() -> bookmarks.size() == 2 * count && FileManagerTest.idle(), 5000);
        Object[] imported = PageWindow.getBookmark(count);
        assertEquals(Arrays.asList(first[0], first[1], first[3], first[4]), Arrays.asList(imported[0], imported[1], imported[3], imported[4]));
        while (bookmarks.size() > count)
            PageWindow.removeBookmark(count);
    }
}
