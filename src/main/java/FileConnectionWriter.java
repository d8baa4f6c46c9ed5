/*
 * Writes bytes to a JSR-75 FileConnection. The constructor creates the file if it is missing and
 * opens an output stream at the given offset, write passes data straight to that stream, and close
 * flushes before closing both the stream and the connection.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileConnectionWriter implements StreamSink {

    private FileConnection connection;
    private OutputStream out;

    public FileConnectionWriter(final FileConnection file, final long offset) throws IOException {
        connection = file;
        if (!connection.exists()) {
            try {
                connection.create();
            } catch (IOException e) {
                // Any creation failure becomes an IOException with a fixed user-facing message.
                throw new IOException("Невозможно создать\nНеправильное имя");
            }
        }
        long globalOffset;
        // Negative offsets start writing at 0.
        if (offset < 0) {
            globalOffset = 0;
        } else {
            globalOffset = offset;
        }
        out = connection.openOutputStream(globalOffset);
    }

    public final void close() throws IOException {
        try {
            out.flush();
        } finally {
            out.close();
            connection.close();
        }
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public final boolean isOpen() {
        return true;
    }
}
