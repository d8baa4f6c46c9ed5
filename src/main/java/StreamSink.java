/**
 * Contract for a byte destination: write ranges, report whether it is open, then close.
 */
public interface StreamSink {

	void close() throws Exception;

	void write(byte[] buf, int offset, int len) throws Exception;
	
	boolean isOpen();
}
