/*
 * Maps each address to a java.io.File under the phone root and answers every call from that file
 * at once, keeping only the target's folder, name and trailing-slash flag. It takes no access mode
 * and checks no closed state, so no call here throws IllegalModeException or
 * ConnectionClosedException, as JSR-75 connections do.
 */
package phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Stand-in for the phone's file connection: one "file:///root/dir/name" connection over
 * java.io.File that is both the JSR-75 and the Siemens FileConnection. A root is a sub-folder of
 * the phone root folder (see {@link PhoneImplementation}). Unlike MicroEmulator's own handler,
 * setFileConnection moves up ("..") and into a child, and openOutputStream(offset) starts at most
 * at the end of the file.
 */
public class PhoneFileConnection implements javax.microedition.io.file.FileConnection,
        com.siemens.mp.io.file.FileConnection {

    private final File top;
    /** The folder the target is in, "/0:/dir/"; for a root, the root itself "/0:/". */
    private String dirPath;
    /** The target's name without '/'; "" for a root. */
    private String name;
    /** The address named a folder (ended with '/'). */
    private boolean folder;
    private boolean open = true;

    public PhoneFileConnection(File top, String url) throws IOException {
        this.top = top;
        if (!url.startsWith("file:///")) {
            throw new IllegalArgumentException("Not a file:/// address: " + url);
        }
        String path = url.substring("file://".length());
        if (path.indexOf('/', 1) < 0) {
            path = path + "/";
        }
        int rootEnd = path.indexOf('/', 1);
        String root = path.substring(0, rootEnd + 1);
        if (rootEnd == 1 || !new File(top, root).isDirectory()) {
            throw new ConnectionNotFoundException("No root " + root + " in " + url);
        }
        folder = path.endsWith("/");
        String rest = path.substring(rootEnd + 1);
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        int slash = rest.lastIndexOf('/');
        dirPath = root + rest.substring(0, slash + 1);
        name = rest.substring(slash + 1);
    }

    private File file() {
        return new File(top, dirPath.substring(1) + name);
    }

    public String getName() {
        if (name.length() == 0) {
            return "";
        }
        return folder || file().isDirectory() ? name + "/" : name;
    }

    public String getPath() {
        return dirPath;
    }

    public String getURL() {
        // No escaping is applied here, unlike JSR-75's getURL, which returns the address in
        // escaped form.
        return "file://" + dirPath + getName();
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public boolean exists() {
        return file().exists();
    }

    public boolean isDirectory() {
        return file().isDirectory();
    }

    /** ".." moves to the folder this target is in; a name moves into that child of this folder. */
    public void setFileConnection(String fileName) throws IOException {
        if (fileName.equals("..")) {
            if (name.length() == 0) {
                throw new IOException("Already at the root " + dirPath);
            }
            int slash = dirPath.lastIndexOf('/', dirPath.length() - 2);
            if (slash == 0) {
                name = "";
            } else {
                name = dirPath.substring(slash + 1, dirPath.length() - 1);
                dirPath = dirPath.substring(0, slash + 1);
            }
            folder = true;
            return;
        }
        if (!isDirectory()) {
            throw new IOException("Not a folder: " + getURL());
        }
        folder = fileName.endsWith("/");
        String child = folder ? fileName.substring(0, fileName.length() - 1) : fileName;
        if (child.length() == 0 || child.indexOf('/') >= 0 || !new File(file(), child).exists()) {
            throw new IllegalArgumentException("No " + fileName + " in " + getURL());
        }
        if (name.length() > 0) {
            dirPath = dirPath + name + "/";
        }
        name = child;
    }

    public Enumeration list() throws IOException {
        return list("*", false);
    }

    /** The names in this folder that match filter ('*' is any text); folders end with '/'. */
    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        File dir = file();
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("Not a folder: " + getURL());
        }
        Arrays.sort(names);
        Vector found = new Vector();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            if ((includeHidden || !f.isHidden()) && matches(filter, names[i])) {
                found.addElement(f.isDirectory() ? names[i] + "/" : names[i]);
            }
        }
        return found.elements();
    }

    private static boolean matches(String pattern, String text) {
        int star = pattern.indexOf('*');
        if (star < 0) {
            return pattern.equals(text);
        }
        if (!text.startsWith(pattern.substring(0, star))) {
            return false;
        }
        String rest = pattern.substring(star + 1);
        for (int i = star; i <= text.length(); i++) {
            if (matches(rest, text.substring(i))) {
                return true;
            }
        }
        return false;
    }

    public void create() throws IOException {
        if (folder || !file().createNewFile()) {
            throw new IOException("Cannot create " + getURL() + ": it exists or names a folder");
        }
    }

    public void mkdir() throws IOException {
        if (!file().mkdir()) {
            throw new IOException("Cannot make folder " + getURL());
        }
    }

    public void delete() throws IOException {
        // Streams opened on this connection stay open here, whereas JSR-75 delete closes them.
        if (name.length() == 0 || !file().delete()) {
            throw new IOException("Cannot delete " + getURL() + " (a folder must be empty)");
        }
    }

    public void rename(String newName) throws IOException {
        String target = newName.endsWith("/") ? newName.substring(0, newName.length() - 1) : newName;
        if (target.length() == 0 || target.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Not a plain name: " + newName);
        }
        File from = file();
        File to = new File(from.getParentFile(), target);
        if (name.length() == 0 || !from.exists() || to.exists() || !from.renameTo(to)) {
            throw new IOException("Cannot rename " + getURL() + " to " + newName);
        }
        name = target;
    }

    public void truncate(long byteOffset) throws IOException {
        if (byteOffset < 0) {
            throw new IllegalArgumentException("Negative size " + byteOffset);
        }
        if (!file().isFile()) {
            throw new IOException("Not a file: " + getURL());
        }
        RandomAccessFile data = new RandomAccessFile(file(), "rw");
        try {
            if (data.length() > byteOffset) {
                data.setLength(byteOffset);
            }
        } finally {
            data.close();
        }
    }

    public long fileSize() throws IOException {
        if (isDirectory()) {
            throw new IOException("Not a file: " + getURL());
        }
        return exists() ? file().length() : -1;
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        // A folder that does not exist throws IOException here, where JSR-75 directorySize returns
        // -1.
        if (!isDirectory()) {
            throw new IOException("Not a folder: " + getURL());
        }
        return sizeOf(file(), includeSubDirs);
    }

    private static long sizeOf(File dir, boolean includeSubDirs) {
        long size = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                size += files[i].length();
            } else if (includeSubDirs) {
                size += sizeOf(files[i], true);
            }
        }
        return size;
    }

    public long totalSize() {
        return top.getTotalSpace();
    }

    public long availableSize() {
        return top.getUsableSpace();
    }

    public long usedSize() {
        return top.getTotalSpace() - top.getFreeSpace();
    }

    public long lastModified() {
        return file().lastModified();
    }

    /** A name starting with '.' is hidden. */
    public boolean isHidden() {
        return file().isHidden();
    }

    /** java.io.File cannot hide a file, so this changes nothing, as JSR-75 allows. */
    public void setHidden(boolean hidden) throws IOException {
    }

    public boolean canRead() {
        return ownerMay(PosixFilePermission.OWNER_READ, file().canRead());
    }

    public boolean canWrite() {
        return ownerMay(PosixFilePermission.OWNER_WRITE, file().canWrite());
    }

    /**
     * The owner's permission bit, so that read-only shows even for root (who may write anyway);
     * where there are no such bits, the given answer of java.io.File.
     */
    private boolean ownerMay(PosixFilePermission permission, boolean fallback) {
        try {
            return Files.getPosixFilePermissions(file().toPath()).contains(permission);
        } catch (UnsupportedOperationException e) {
            return fallback;
        } catch (IOException e) {
            return false;
        }
    }

    public void setReadable(boolean readable) throws IOException {
        if (!file().setReadable(readable)) {
            throw new IOException("Cannot change " + getURL());
        }
    }

    public void setWritable(boolean writable) throws IOException {
        if (!file().setWritable(writable)) {
            throw new IOException("Cannot change " + getURL());
        }
    }

    public InputStream openInputStream() throws IOException {
        if (!file().isFile()) {
            throw new IOException("Not a file: " + getURL());
        }
        return new FileInputStream(file());
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /** Writes over the file from its start, without cutting it. */
    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /** Writes over the file from byteOffset, or from its end when the file is shorter. */
    public OutputStream openOutputStream(long byteOffset) throws IOException {
        if (byteOffset < 0) {
            throw new IllegalArgumentException("Negative offset " + byteOffset);
        }
        if (!file().isFile()) {
            throw new IOException("Not an existing file: " + getURL());
        }
        final RandomAccessFile data = new RandomAccessFile(file(), "rw");
        data.seek(Math.min(byteOffset, data.length()));
        return new OutputStream() {
            public void write(int b) throws IOException {
                data.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                data.write(b, off, len);
            }

            public void close() throws IOException {
                data.close();
            }
        };
    }
}
