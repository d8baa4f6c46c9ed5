/*
 * Splits a byte stream into text lines ended by '\n', '\r' or "\r\n". fillBuffer decodes each
 * batch from RemoteFileSystem.readAvailable into chunk. readLine walks chunk from pos, joining
 * pieces across batches in a StringBuffer until it reaches a line end or the end of the stream.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.SocketConnection;

public final class LineReader
{
    private InputStream input;

    private byte[] buffer;

    /**
     * Decoded text of the last batch; null before the first read, after the end of the stream and
     * after close.
     */
    private String chunk = null;

    public int pos = 0;

    /**
     * Set when a line ended in '\r', so that the next call skips a leading '\n' even when that
     * '\n' starts the next batch.
     */
    private boolean afterCR = false;

    private static int BUFFER_SIZE = 4096;

    public LineReader(InputStream in)
    {
        input = in;
        buffer = new byte[BUFFER_SIZE];
    }

    /**
     * isSecured and socketConnection are not used, so this acts as the one-argument constructor.
     */
    public LineReader(InputStream socketInputStream, boolean isSecured, SocketConnection socketConnection)
    {
        input = socketInputStream;
        buffer = new byte[BUFFER_SIZE];
    }

    private void ensureOpen() throws IOException
    {
        if (input == null) throw new IOException("Stream closed");
    }

    /**
     * A zero count is retried, and a negative count marks the end, leaving chunk null.
     */
    private void fillBuffer() throws IOException
    {
        int len = 0;
        // wait until the stream delivers data or reports its end
        while ((len = RemoteFileSystem.readAvailable(input, buffer)) == 0)
            ;
        if (len > 0)
        {
            pos = 0;
            chunk = new String(buffer, 0, len);
        }
        else
        {
            chunk = null;
        }
    }

    /**
     * For "ab\r\ncd" followed by the end of the stream, the first call returns "ab" and sets
     * afterCR. The second call skips '\n', buffers "cd", refills, meets the end and returns "cd".
     * Only a further call returns null.
     */
    private String readLine(boolean isStream) throws IOException
    {
        char ch = 0;
        int eol = 0;
        int start = 0;
        boolean again = (isStream || afterCR);
        StringBuffer sb = null;

        ensureOpen();

        while (true)
        {
            if (chunk == null)
            {
                fillBuffer();
            }
            if (chunk != null && pos >= chunk.length())
            {
                fillBuffer();
            }
            if (chunk == null) {
                return (sb != null && sb.length() > 0)
                    ? sb.toString()
                    : null;
            }

            eol = 0;
            ch = 0;

            // skip the '\n' of a "\r\n" pair
            if (again && chunk.charAt(pos) == '\n') pos++;

            afterCR = false;
            again = false;

            start = pos;
            for (pos = start; pos < chunk.length(); pos++)
            {
                ch = chunk.charAt(pos); // Read one char at a time
                if (ch == '\n' || ch == '\r')
                {
                    eol = 1;
                    break;
                }
            }

            int endpos = pos;

            if (eol != 0)
            {
                String ret = (sb == null)
                    ? chunk.substring(start, endpos)
                    : sb.append(chunk.substring(start, endpos)).toString();
                if (ch == '\r') afterCR = true;
                pos++;
                return ret;
            }

            try
            {
                (sb = (sb != null) ? sb : new StringBuffer()).append(chunk.substring(start, endpos));
                pos = endpos;
            }
            catch (StringIndexOutOfBoundsException eofe)
            {
                return null;
            }
        }
    }

    public final String readLine() throws IOException
    {
        return readLine(false);
    }

    /**
     * A second call does nothing, and after close readLine throws IOException through ensureOpen.
     */
    public final void close() throws IOException
    {
        if (input == null) return;
        input.close();
        input = null;
        chunk = null;
    }

}
