import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Writes into the request body of an HttpConnection; the stream is opened on the first write.
 */
public final class HttpConnectionSink implements StreamSink {

    private final HttpConnection connection;
    private OutputStream out;

    public HttpConnectionSink(final HttpConnection connection) {
        this.connection = connection;
    }

    public final void close() throws Exception {
        if (out != null) {
            out.close();
        }
        connection.close();
    }

    public final void write(byte[] b, int off, int len) throws Exception {
        if (out == null) {
            out = connection.openOutputStream();
        }
        out.write(b, off, len);
    }

    public final boolean isOpen() {
        return false;
    }
}
