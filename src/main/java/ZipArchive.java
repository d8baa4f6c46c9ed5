import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

/**
 * A rar archive held in memory, read as a BaseStream: available() is the entry count. The
 * decoding is junrar's.
 */
public final class ZipArchive extends BaseStream {
    private final Archive archive;
    private final List headers;

    public ZipArchive(byte[] data) throws Exception {
        archive = new Archive(new ByteArrayInputStream(data));
        headers = archive.getFileHeaders();
    }

    public int read() throws IOException {
        return -1;
    }

    public final int available() {
        return headers.size();
    }

    /**
     * The path with '/' between folders; a folder ends with '/'.
     */
    public final String getLabel(int index) {
        FileHeader header = (FileHeader) headers.get(index);
        String name = header.getFileName().replace('\\', '/');
        return header.isDirectory() ? name + "/" : name;
    }

    public final int getEntrySize(int index) {
        return (int) ((FileHeader) headers.get(index)).getFullUnpackSize();
    }

    /**
     * The whole entry, unpacked at once, so a single read returns it.
     */
    public final InputStream openEntry(int index, TaskContext2 ctx) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            archive.extractFile((FileHeader) headers.get(index), out);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
