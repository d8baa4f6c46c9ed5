import java.io.IOException;
import java.io.OutputStream;

import com.siemens.mp.io.file.FileConnection;

/**
 * Writes into a phone FileConnection starting at a byte offset. The file is opened at the first
 * write, so a source that fails before it leaves nothing behind. Closing the sink also closes the
 * connection.
 */
public final class FileDataSink implements StreamSink {

    private FileConnection connection;
    private OutputStream out;
    private long offset;

    public FileDataSink(final FileConnection file, final long offset) {
        connection = file;
        this.offset = offset;
    }

    public final void close() throws IOException {
        try {
            if (out != null) {
                out.flush();
            }
        } finally {
            if (out != null) {
                out.close();
            }
            connection.close();
        }
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        if (out == null) {
            // A missing file is created first, and a creation failure is reported as an invalid name.
            if (!connection.exists()) {
                try {
                    connection.create();
                } catch (IOException e) {
                    throw new IOException("Невозможно создать\nНеправильное имя");
                }
            }
            out = connection.openOutputStream(offset < 0 ? 0 : offset);
        }
        out.write(b, off, len);
    }

    public final boolean isOpen() {
        return true;
    }
}
