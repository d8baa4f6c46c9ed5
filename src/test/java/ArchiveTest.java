import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The archive and Java application jobs through ConnectionController and the engine, with
 * FileManagerTest's helpers ("Утилиты" is menu 3: 0 run java, 1 built-in browser, 2 pack, 3 unpack,
 * 4 jad, 5 System/java). The last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArchiveTest {
    static final String TEXT = String.join("", java.util.Collections.nCopies(2500, "строка text 123\n"));

    @BeforeClass
    public static void open() throws Exception {
        FileManagerTest.open();
        FileManagerTest.cc.tabs.selectedIndex = 1;
        FileManagerTest.action(0, 6);
        FileManagerTest.waitNames(1, "0:/ 4:/");
    }

    @AfterClass
    public static void stop() {
        FileManagerTest.stop();
    }

    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /** Opens the folder's archive in pane 0 with '8', marks the entry, copies it to pane 1's folder. */
    static void extract(File dir, String names, String entry) throws Exception {
        FileManagerTest.folder(1, dir.getName() + "x");
        FileManagerTest.folder(0, dir.getName());
        FileManagerTest.press('8');
        FileManagerTest.waitNames(0, names);
        for (FileEntry e : FileManagerTest.cc.panels[0].getEntries())
            e.selected = e.url.equals(entry);
        FileManagerTest.action(0, 2);
        FileManagerTest.waitNames(1, entry);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            out.write(b);
        return out.toString("UTF-8");
    }

    @Test
    public void a1PackTheMarkedFilesIntoAZipThatJavaAndTheFileManagerRead() throws Exception {
        File dir = FileManagerTest.folder(0, "a1", "Файл.txt", "x.txt");
        Files.write(new File(dir, "x.txt").toPath(), TEXT.getBytes("UTF-8"));
        FileManagerTest.action(5, 2);
        FileManagerTest.press('2');
        FileManagerTest.answer(TextBox.class, "a1.zip");
        FileManagerTest.waitNames(0, "a1.zip x.txt Файл.txt");
        byte[] data = Files.readAllBytes(new File(dir, "a1.zip").toPath());
        try (ZipFile zip = new ZipFile(new File(dir, "a1.zip"), Charset.forName("IBM866"))) {
            assertEquals(2, zip.size());
            assertEquals(TEXT, read(zip.getInputStream(zip.getEntry("x.txt"))));
            assertEquals("Файл.txt", read(zip.getInputStream(zip.getEntry("Файл.txt"))));
        }
        InflatingZipReader reader = new InflatingZipReader(data);
        assertEquals(2, reader.available());
        assertEquals("Файл.txt", reader.getLabel(1));
        byte[] x = new byte[reader.getEntrySize(0)];
        reader.openEntry(0, null).read(x);
        assertEquals(TEXT, new String(x, "UTF-8"));
    }

    @Test
    public void a2BrowseAZipAndExtractAnEntryToTheOtherPane() throws Exception {
        File dir = new File(FileManagerTest.phone, "a2");
        dir.mkdirs();
        Files.write(new File(dir, "z.zip").toPath(), zip("d/", "", "d/e.txt", TEXT, "f.txt", "f"));
        extract(dir, "e.txt f.txt", "e.txt");
        assertEquals(TEXT, read(new File(FileManagerTest.phone, "a2x/e.txt")));

        // A write that fails part way fails the copy of the entry.
        TextLoader session = FileBrowser.getEditorSession(FileManagerTest.cc.engine);
        FileEntry entry = session.listEntries(true)[1];
        try {
            session.copyTo(entry, new StreamSink() {
                public void close() {
                }

                public void write(byte[] buf, int offset, int len) throws Exception {
                    throw new Exception("full");
                }

                public boolean isOpen() {
                    return true;
                }
            }, new TaskContext2(null, null, null), null, entry.index);
            fail();
        } catch (Exception e) {
            assertEquals("full", e.getMessage());
        }

        // Going to a memory card that is not there fails the task.
        try {
            new EntryExtractTask(FileManagerTest.cc.engine, 0, "9:/", true).execute(new TaskContext2(null, null, null));
            fail();
        } catch (Exception e) {
        }

        // Random bytes go into a stored block, and their repeat into a compressed one whose
        // matches reach back into it.
        byte[] half = new byte[20000];
        new Random(1).nextBytes(half);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("r.bin"));
            zip.write(half);
            zip.write(half);
        }
        InflatingZipReader reader = new InflatingZipReader(bytes.toByteArray());
        byte[] read = new byte[reader.getEntrySize(0)];
        new DataInputStream(reader.openEntry(0, null)).readFully(read);
        assertArrayEquals(half, Arrays.copyOfRange(read, 20000, 40000));
    }

    /** A rar in stored mode: marker, archive header, a file header and the data per file. */
    static byte[] rar(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("Rar!\u001a\u0007\u0000".getBytes("ISO-8859-1"));
        block(out, 0x73, 0, new byte[6]);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            byte[] name = namesAndTexts[i].getBytes("ISO-8859-1"), data = namesAndTexts[i + 1].getBytes("UTF-8");
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteBuffer file = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            file.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0x5a210000)
                    .put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
            block(out, 0x74, 0x8000, file.array());
            out.write(data);
        }
        return out.toByteArray();
    }

    /** A block: its CRC (the low 16 bits of the CRC32 of the rest), type, flags, size, body. */
    static void block(ByteArrayOutputStream out, int type, int flags, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 2, b.capacity() - 2);
        b.putShort(0, (short) crc.getValue());
        out.write(b.array(), 0, b.capacity());
    }

    @Test
    public void a3BrowseARarAndExtractAnEntry() throws Exception {
        File dir = new File(FileManagerTest.phone, "a3");
        dir.mkdirs();
        Files.write(new File(dir, "r.rar").toPath(), rar("r.txt", "r", "sub\\s.txt", TEXT));
        extract(dir, "r.txt s.txt", "s.txt");
        assertEquals(TEXT, read(new File(FileManagerTest.phone, "a3x/s.txt")));
    }

    static final String MANIFEST = "Manifest-Version: 1.0\nMIDlet-Name: Game\nMIDlet-Vendor: Me\nMIDlet-1: Game,,G\n";

    /** Also: "System/java" on a text file leaves no request behind for the jar. */
    @Test
    public void a4CreateAJadForAJarAndSaveIt() throws Exception {
        File dir = new File(FileManagerTest.phone, "a4");
        dir.mkdirs();
        byte[] jar = zip("META-INF/MANIFEST.MF", MANIFEST, "G.class", "x");
        Files.write(new File(dir, "g.jar").toPath(), jar);
        FileManagerTest.folder(0, "a4", "t.txt");
        FileManagerTest.press(FileManagerTest.game(Canvas.DOWN));
        FileManagerTest.action(5, 3);
        FileManagerTest.press(FileManagerTest.game(Canvas.UP));
        FileManagerTest.action(4, 3);
        BrowserHarness.waitFor(() -> FileManagerTest.cc.browsing && FileManagerTest.idle(), 5000);
        TextLoader session = FileBrowser.getEditorSession(FileManagerTest.cc.engine);
        assertEquals("g.jad", session.file.url);
        String jad = MANIFEST + "MIDlet-Jar-Size: " + jar.length + "\nMIDlet-Jar-URL: g.jar\n";
        assertEquals(jad, new String(session.text));
        // Saved the way the viewer's "Сохранить" saves: FileOperationThread mode 2.
        new FileOperationThread(FileManagerTest.cc.engine, (byte) 2, 0, 0).start();
        FileManagerTest.waitNames(0, "g.jad g.jar t.txt");
        assertEquals(jad, read(new File(dir, "g.jad")));
        FileManagerTest.action(5, 0);
    }

    @Test
    public void a5SystemJavaOpensTheJarsFolderInTheOtherPaneToCopyItThere() throws Exception {
        long hash = 0;
        for (char c : "MeGame".toCharArray())
            hash = hash * 37 + c;
        File installed = new File(FileManagerTest.phone, "System/java/" + Math.floorMod(hash, 65536L));
        installed.mkdirs();
        Files.write(new File(installed, "g.jar").toPath(), "old".getBytes());
        File dir = new File(FileManagerTest.phone, "a5");
        dir.mkdirs();
        byte[] jar = zip("META-INF/MANIFEST.MF", MANIFEST);
        Files.write(new File(dir, "g.jar").toPath(), jar);
        FileManagerTest.folder(1, "a4");
        FileManagerTest.folder(0, "a5");
        FileManagerTest.press('9');
        BrowserHarness.waitFor(() -> (installed.getName() + "/").equals(FileManagerTest.cc.panels[1].title), 5000);
        FileManagerTest.waitNames(1, "g.jar");
        FileManagerTest.press('5');
        FileManagerTest.action(0, 2);
        FileManagerTest.answer(Alert.class, null);
        BrowserHarness.waitFor(() -> new File(installed, "g.jar").length() == jar.length && FileManagerTest.idle(), 5000);
    }

    @Test
    public void a6OpenAFileInTheBuiltInBrowserAndRunAJavaApplication() throws Exception {
        StringBuilder requests = new StringBuilder();
        Message.addListener((level, title, text, error) -> requests.append(title).append(' ').append(text).append('\n'));
        FileManagerTest.folder(0, "a6", "g.jar");
        FileManagerTest.press('3');
        FileManagerTest.answer(Alert.class, null);
        BrowserHarness.waitFor(() -> requests.toString().contains("URL: file:///0:/a6/g.jar\n"), 5000);
        FileManagerTest.action(0, 3);
        FileManagerTest.answer(Alert.class, null);
        BrowserHarness.waitFor(() -> requests.toString().contains("URL: javaexec:/0:/a6/g.jar\n") && PageWindow.destroyed, 5000);
    }
}
