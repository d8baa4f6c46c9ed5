/*
 * Opens one HTTP connection per instance and asks for the body from the entry's known size onward,
 * so a partial file can be resumed. It then streams that body into a StreamSink through copyTo.
 * The constructor also records whether the server reports range support, which isReadable returns.
 * The same connection serves resolveChild, openStream, copyTo and disconnect. bytesDownloaded is
 * static, so all instances share one progress counter. Folder, delete, rename and path operations
 * do nothing or return empty or null results.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader extends FileSystem {
     private HttpConnection conn;
    private boolean rangeSupported = true;
    public static long bytesDownloaded = 0;
  
    public HttpDownloader(String location, FileEntry entry) throws Exception{
        conn = null;
        try {
            conn = (HttpConnection)Connector.open(location, Connector.READ_WRITE, true);
            // An unknown size of -1 asks for the whole body, "bytes=0-"; a size of 1200 sends
            // "bytes=1200-".
            conn.setRequestProperty("Range", "bytes=" +
                  ((entry.size == -1) ? 0 : entry.size) + "-");
            // Each header read is wrapped on its own, so a failed read counts as an absent header.
            // If Accept-Ranges is missing, a Content-Range header is taken as the sign of support
            // instead.
            String supported = null;
	   try {
                supported = conn.getHeaderField("Accept-Ranges");
            } catch (Exception e) {}
	   if (supported == null) {
	       try {
                supported = conn.getHeaderField("Content-Range");
            } catch (Exception e) {}
	   }

            // A missing header, or the value "none" in any letter case, turns off range support.
            if ((supported == null) || (supported.toUpperCase().equals("NONE")))
                rangeSupported = false;

            int responseCode = conn.getResponseCode();

            // Only 200 and 206 are accepted. Any other code closes the connection and throws a
            // message with the code and the server's reason.
            if (responseCode != HttpConnection.HTTP_OK && responseCode != 
            	HttpConnection.HTTP_PARTIAL) {
                String message = conn.getResponseMessage();
                conn.close();
                throw new Exception("HTTP " + responseCode + ": " + message);
            }
        } catch (ConnectionNotFoundException e) {
    	   // Rethrown with a message that names the location the connection was tried for.
    	   throw (new Exception("Нет соединения с: " + location));
    	} catch (Exception e) {
    	   if (conn != null)
    	      conn.close();
    	   throw e;
    	}
    }
    /**
     * Closes on a new thread, so the caller does not wait on a slow close, and close errors are
     * dropped.
     */
    public final void disconnect() {
        new Thread(){
            public void run() {
                try {
                    conn.close();
                } catch (Exception e) {}
            }
        }.start();
    }

    public final void openFolder(String name, boolean directory) throws Exception {

    }

    public final void delete(FileEntry entry) throws Exception {

    }

    public final void rename(FileEntry entry, String newName) throws Exception {

    }

    public final FileEntry[] listEntries(boolean reload, boolean sort) throws Exception {
        return new FileEntry[0];
    }

    public final DataInputStream openInput(FileEntry entry, boolean mode) {
        return null;
    }

    public final String getRootPath() {
        return null;
    }

    public final String getCurrentPath() {
        return null;
    }

    public final void makeFolder(String path) throws Exception {

    }

    public final void setMode(byte mode) {

    }

    /**
     * The child name is not used. The size comes from the response length and is cut to int; if
     * the call fails, the entry keeps its old size.
     */
    public final FileEntry resolveChild(FileEntry file, String child) {
        try {
            file.size = (int)conn.getLength();
        } catch (Exception e) {}
        
        return file;
    }

    public final boolean isReadable(FileEntry entry) {
        return rangeSupported;
    }

    public final StreamSink openStream(FileEntry entry, boolean mode) throws Exception {
        return new HttpConnectionSink(conn);
    }

    public final void copyTo(FileEntry entry, StreamSink output, 
            TaskContext2 context, String location, int offset) throws Exception {
        InputStream in = null;
        try {
            in = conn.openInputStream();
            // The counter starts at the resume offset, so progress counts bytes already held. With
            // offset 1000 and one 5120-byte read, pause receives 6120.
            bytesDownloaded = offset;
            
            byte[] buf = new byte[5 * 1024];
            int count = -1;
            while ((count = RemoteFileSystem.readAvailable(in, buf)) != -1)
            {
               
                output.write(buf, 0, count);
                
                bytesDownloaded += count;
                context.pause(bytesDownloaded);
            }
        
            in.close();
        } catch (InterruptedException e) {
            if (in != null)
                in.close();
            throw new InterruptedException();
        } catch (Exception e) {
            if (in != null)
                in.close();
            throw new Exception("Сообщение сервера: " + e.getMessage());

        }
    }
}
