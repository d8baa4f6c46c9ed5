// A checksum algorithm like CRC32.
public final class Adler32Checksum {
	private int state;
	
	public Adler32Checksum() {
		reset();
	}
	
	public final void reset() {
		// Adler-32 starts with low sum 1 and high sum 0.
		state = 1;
	}
	
	public final void update(byte[] buf, int off, int len) {
		int low = state & 65535;
		int up = state >>> 16;
		while (len > 0) {
			// Reduce modulo 65521 every 3800 bytes so the sums cannot overflow.
			int blen = 3800;
			if (blen > len) {
				blen = len;
			}
			len -= blen;
			while (--blen >= 0) {
				low = low + (buf[off++] & 0xff);
				up += low;
			}
			// 65521 is the largest prime below 65536.
			low %= 65521;
			up %= 65521;
		}
		// High sum in the upper 16 bits, low sum in the lower.
		state = (up << 16) | low;
	}
	
	public final long getValue() {
		return state & 0xffffffffL;
	}
}
