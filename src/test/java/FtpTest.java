import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The FTP functions through ConnectionController and the engine against Debian's pyftpdlib on
 * 127.0.0.1:21 (user u, password p), the file manager opened as in FileManagerTest; a site on
 * loopback stands for the profile's server name.
 */
public class FtpTest {
    /**
     * The server subprocess; stop() destroys it.
     */
    static Process ftp;
    /**
     * Root directory the FTP server serves; tests write fixtures into it and read uploads and
     * permission changes back from it.
     */
    static File server;
    static String site;
    static ConnectionController cc;
    /**
     * Texts of every Message shown, in arrival order; Vector's synchronized methods let the
     * listener add to it while a test thread calls toString().
     */
    static final Vector<String> requests = new Vector<>();

    @BeforeClass
    public static void start() throws Exception {
        server = Files.createTempDirectory("ftp").toFile();
        // -w grants write permission, which the upload, rename, make-folder, delete and chmod
        // steps need; -d, -u and -P set the root, user and password that connect() types in.
        ftp = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "21", "-w", "-d",
                server.getPath(), "-u", "u", "-P", "p").inheritIO().start();
        // Polls for up to 10 s: a refused connect counts as not ready, and a connect only counts
        // if the process is still alive.
        BrowserHarness.waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", 21)) {
                return ftp.isAlive();
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        // Every path of this site answers 200 with the same small HTML page, so any file address
        // under it loads in the browser.
        site = BrowserHarness.serve(exchange -> {
            byte[] body = "<title>T3</title>from the server name".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site = site.substring(0, site.length() - 1);
        Message.addListener((level, title, text, error) -> requests.add(text));
        FileManagerTest.open();
        cc = FileManagerTest.cc;
        // With permissions shown as a number, the properties text holds "644" and the chmod box
        // expects octal input.
        cc.engine.settings.chmodAsNumber = true;
    }

    @AfterClass
    public static void stop() {
        ftp.destroy();
        BrowserHarness.stopServers();
    }

    /**
     * Each file holds its own name as content, so its size equals the name's length: "a.txt" is 5
     * bytes, which the properties check expects.
     */
    static void files(String dir, String... names) throws Exception {
        new File(server, dir).mkdirs();
        for (String name : names)
            Files.write(new File(server, dir + "/" + name).toPath(), name.getBytes());
    }

    static Form form() throws Exception {
        BrowserHarness.waitFor(() -> FileManagerTest.screen.display.getCurrent() instanceof Form, 5000);
        return (Form) FileManagerTest.screen.display.getCurrent();
    }

    /**
     * Read from cc through FileManagerTest.get and passed as the second argument of action() to
     * reach the profile entries.
     */
    static int profiles() throws Exception {
        return (Integer) FileManagerTest.get(cc, "profileListId");
    }

    /**
     * "Соединить → Сервер → Новый профиль" (stored profiles of earlier runs dropped first), the form
     * filled in, OK; then into the folder dir, whose names are waited for.
     */
    static void connect(int pane, String name, String dir, String names) throws Exception {
        AppSettings settings = cc.engine.settings;
        // count is read again on each round, and item 0 is removed until none are left, so the new
        // profile becomes the only stored one.
        while (settings.count > 0)
            settings.removeItem(settings.getItem(0));
        // The pane is selected first, so the profile opens in it.
        cc.tabs.selectedIndex = pane;
        FileManagerTest.action(0, profiles());
        Form form = form();
        // Values for form items 0 to 5 in order; null at index 2 leaves that field as the form
        // fills it, and the last field gets the HTTP site as the server name.
        String[] fields = {name, "127.0.0.1", null, "u", "p", site};
        for (int i = 0; i < fields.length; i++)
            if (fields[i] != null)
                ((TextField) form.get(i)).setString(fields[i]);
        FileManagerTest.answer(Form.class, null);
        // Connected means the pane title equals the profile name and pathMode is set; only then is
        // the folder opened.
        BrowserHarness.waitFor(() -> name.equals(cc.panels[pane].title) && cc.panels[pane].pathMode, 5000);
        cc.engine.openPath(pane, dir, false);
        FileManagerTest.waitNames(pane, names);
    }

    static void select(String url) throws Exception {
        FileBrowser2 pane = cc.panels[cc.tabs.selectedIndex];
        // Presses DOWN at most 10 times; the assert catches an entry that was never reached.
        for (int i = 0; i < 10 && !pane.getSelectedEntry().url.equals(url); i++)
            FileManagerTest.press(FileManagerTest.game(Canvas.DOWN));
        assertEquals(url, pane.getSelectedEntry().url);
    }

    @Test
    public void t1NewEditConnectDisconnectAndDeleteAProfile() throws Exception {
        files("t1", "x.txt");
        connect(0, "t1", "t1", "x.txt");
        // The checks read a newly built FileBrowser's settings rather than cc.engine.settings, so
        // they see what the profile store holds.
        AppSettings stored = new FileBrowser(cc).settings;
        assertEquals(1, stored.count);
        assertEquals("t1 127.0.0.1 u p", stored.getItem(0).name + " " + stored.getItem(0).address + " "
                + stored.getItem(0).user + " " + stored.getItem(0).password);
        FileManagerTest.action(1, profiles());
        ((TextField) form().get(0)).setString("t1e");
        FileManagerTest.answer(Form.class, null);
        BrowserHarness.waitFor(() -> "t1e".equals(cc.panels[0].title), 5000);
        FileManagerTest.waitNames(0, "x.txt");
        stored = new FileBrowser(cc).settings;
        assertEquals(1, stored.count);
        // The edited profile keeps its new name and the folder the pane was in, "/t1".
        assertEquals("t1e /t1", stored.getItem(0).name + " " + stored.getItem(0).remotePath);
        FileManagerTest.action(2, 6);
        // After disconnecting, the pane shows "Нет соед." and leaves pathMode.
        BrowserHarness.waitFor(() -> "Нет соед.".equals(cc.panels[0].title) && !cc.panels[0].pathMode, 5000);
        FileManagerTest.action(1, profiles());
        Form form = form();
        // The delete command on the profile's form removes the only profile, leaving the count at
        // 0.
        BrowserHarness.onUiThread(() -> cc.commandAction(PageWindow.cmdDelete, form));
        assertEquals(0, new FileBrowser(cc).settings.count);
    }

    @Test
    public void t2OnTheServerInPassiveMode() throws Exception {
        onTheServer("t2p", true);
    }

    /** Active mode chosen in the settings after connecting (their OK relists the pane). */
    @Test
    public void t2OnTheServerInActiveMode() throws Exception {
        onTheServer("t2a", false);
    }

    /**
     * With "Открывать в Опера" a double FIRE opens the file in this browser at the profile's server
     * name; "Вст. Браузер" hands the same address to the phone (the profile was new).
     */
    @Test
    public void t3OpenAFileOfTheServerInTheBrowser() throws Exception {
        files("t3", "p.html");
        // Set before connecting, so the double FIRE below opens the file in the browser.
        cc.engine.settings.openInOpera = true;
        connect(0, "t3", "t3", "p.html");
        FileManagerTest.press(FileManagerTest.game(Canvas.FIRE), FileManagerTest.game(Canvas.FIRE));
        // The address is the profile's server name plus the file's server path: site +
        // "/t3/p.html".
        PageTest.shown(site + "/t3/p.html");
        BrowserHarness.key('#');
        BrowserHarness.key('9');
        // The keys '#' and '9' must return the display to the file manager canvas before its menu
        // is used.
        BrowserHarness.waitFor(() -> FileManagerTest.screen.display.getCurrent() == FileManagerTest.canvas, 5000);
        FileManagerTest.action(1, 3);
        FileManagerTest.answer(Alert.class, null);
        // The address handed to the phone shows up among the message texts.
        BrowserHarness.waitFor(() -> requests.toString().contains(site + "/t3/p.html"), 5000);
    }

    /**
     * List, enter, go up, download, upload, rename, make a folder, delete, properties and chmod
     * in the server's folder dir, with the phone's folder dir in the other pane.
     */
    static void onTheServer(String dir, boolean passive) throws Exception {
        files(dir + "/d", "in.txt");
        files(dir, "a.txt");
        File a = new File(server, dir + "/a.txt");
        // A fixed mode makes the properties check ("644") and the chmod result independent of the
        // process umask.
        Files.setPosixFilePermissions(a.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        // Passive is set first; the active-mode run switches it off through the settings form
        // after connecting.
        cc.engine.settings.passiveMode = true;
        cc.tabs.selectedIndex = 1;
        FileManagerTest.action(0, 6);
        // Pane 1 lists the phone roots before the phone-side folder is created in it.
        FileManagerTest.waitNames(1, "0:/ 4:/");
        File phone = FileManagerTest.folder(1, dir, "up.txt");
        connect(0, dir, dir, "d a.txt");
        if (!passive) {
            // Kept to detect the relisting by reference, since the names stay "d a.txt".
            FileEntry[] listed = cc.panels[0].getEntries();
            FileManagerTest.action(5, 0);
            ((ChoiceGroup) form().get(0)).setSelectedIndex(0, false);
            FileManagerTest.answer(Form.class, null);
            relisted(listed, "d a.txt");
        }
        select("d");
        FileManagerTest.press(FileManagerTest.game(Canvas.FIRE));
        FileManagerTest.waitNames(0, "in.txt");
        FileManagerTest.press('1');
        // '1' goes back up from d to the parent listing.
        FileManagerTest.waitNames(0, "d a.txt");
        select("a.txt");
        FileManagerTest.press('5');
        FileManagerTest.action(0, 2);
        // Key '5' and action(0, 2) copy the file to the other pane; the phone folder then lists it
        // beside up.txt, and its bytes must equal its name.
        FileManagerTest.waitNames(1, "a.txt up.txt");
        assertEquals("a.txt", new String(Files.readAllBytes(new File(phone, "a.txt").toPath())));
        cc.tabs.selectedIndex = 1;
        select("up.txt");
        FileManagerTest.press('5');
        FileManagerTest.action(0, 2);
        FileManagerTest.waitNames(0, "d a.txt up.txt");
        // The same steps in the other direction upload up.txt to the server folder.
        assertEquals("up.txt", new String(Files.readAllBytes(new File(server, dir + "/up.txt").toPath())));
        cc.tabs.selectedIndex = 0;
        select("up.txt");
        FileEntry[] uploaded = cc.panels[0].getEntries();
        FileManagerTest.press('7');
        // Key '7' asks for the new name in a TextBox.
        FileManagerTest.answer(TextBox.class, "up2.txt");
        relisted(uploaded, "d a.txt up2.txt");
        FileManagerTest.action(2, 1);
        FileManagerTest.answer(TextBox.class, "n");
        // action(2, 1) with the name "n" makes a folder; the expected order lists folders before
        // files.
        FileManagerTest.waitNames(0, "d n a.txt up2.txt");
        select("n");
        FileManagerTest.press('5');
        select("up2.txt");
        // '5' on n and on up2.txt, then '#' and the confirming Alert, delete both, which the disk
        // listing checks.
        FileManagerTest.press('5', '#');
        FileManagerTest.answer(Alert.class, null);
        FileManagerTest.waitNames(0, "d a.txt");
        String[] left = new File(server, dir).list();
        // File.list() gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(left);
        assertEquals("[a.txt, d]", Arrays.toString(left));
        select("a.txt");
        FileManagerTest.action(3, 1);
        Form form = form();
        String info = ((StringItem) form.get(0)).getText();
        // Size 5 comes from the 5-byte content of "a.txt", and 644 from the mode set at the start.
        assertTrue(info, info.contains("Размер: 5 Bytes") && info.contains("Разрешения: 644"));
        FileEntry[] listed = cc.panels[0].getEntries();
        Command edit = (Command) FileManagerTest.get(cc, "editCommand");
        // editCommand on the properties form opens a TextBox preset with the current mode.
        BrowserHarness.onUiThread(() -> cc.commandAction(edit, form));
        BrowserHarness.waitFor(() -> FileManagerTest.screen.display.getCurrent() instanceof TextBox, 5000);
        assertEquals("644", ((TextBox) FileManagerTest.screen.display.getCurrent()).getString());
        FileManagerTest.answer(TextBox.class, "600");
        relisted(listed, "d a.txt");
        // The octal 600 typed above becomes rw------- on disk.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(a.toPath())));
    }

    /** Waits for a new listing of pane 0 (an operation off the task queue relists). */
    static void relisted(FileEntry[] listed, String names) throws Exception {
        // A different array reference counts as a new listing, because after chmod or a mode
        // switch the names alone do not change.
        BrowserHarness.waitFor(() -> cc.panels[0].getEntries() != listed, 5000);
        FileManagerTest.waitNames(0, names);
    }
}
