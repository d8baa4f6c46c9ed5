/*
 * Adapts an FtpClient upload to StreamSink. The constructor opens the server output stream for
 * path, write passes bytes through FtpClient.writeBytes, and close hands the stream to
 * finishStore. Failures are rethrown as plain Exceptions carrying the server message.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class ServerWriter implements StreamSink{

	private FtpClient connection = null ;
	private OutputStream output = null ;
	public ServerWriter(FtpClient connection, String path, boolean overwrite) throws Exception {
		
		try {
			this.connection = connection ;
			this.output = this.connection.openOutputStream(path, !overwrite);
		} catch (IOException e) {
			throw new Exception("Сообщение сервера:" + e.getMessage()) ; 
		} catch (CancelException e) {
			throw new Exception("Сообщение сервера:" + e.getMessage()) ;
		}
	}
	 
	public final void close() throws Exception {
		try {
			this.connection.finishStore(output) ;
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		} catch (CancelException e) {
			throw new Exception(e.getMessage()) ;
		}	
	}

	/**
	 * Returning false makes FileManager.copyTo use its 5 KB buffer.
	 */
	public final boolean isOpen() {
		return false;
	}

	public final void write(byte[] buf, int offset, int len) throws Exception {
		FtpClient.writeBytes(buf, offset, len, output);
	}

}
