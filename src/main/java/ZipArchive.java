import java.io.IOException;

/**
 * A rar archive held in memory, read as a BaseStream: available() is the entry count.
 */
public final class ZipArchive extends BaseStream {

    public ZipArchive(byte[] data) throws IOException {
    }

    public int read() throws IOException {
        return -1;
    }
}
