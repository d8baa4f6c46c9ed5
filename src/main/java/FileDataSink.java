import java.io.IOException;
import java.io.OutputStream;

import com.siemens.mp.io.file.FileConnection;

/**
 * Writes into a phone FileConnection starting at a byte offset. Closing the sink also closes the
 * connection.
 */
public final class FileDataSink implements StreamSink {

    private FileConnection connection;
    private OutputStream out;

    public FileDataSink(final FileConnection file, final long offset) throws IOException {
        connection = file;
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

    public final void close() throws IOException {
        out.flush();
        out.close();
        connection.close();
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public final boolean isOpen() {
        return true;
    }
}
