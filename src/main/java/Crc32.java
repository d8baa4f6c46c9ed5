/**
 * Table-driven CRC-32 whose 256-entry table is built once at class load. Because update inverts
 * the running value on entry and exit, chained calls give the same result as one call over the
 * joined bytes; reset returns to zero.
 */
public final class Crc32 {
	private int crc = 0;

	private static int[] crcTable = makeCrcTable();

	private static int[] makeCrcTable() {
		int[] table = new int[0x100];	
		for (int n = 0; n < 0x100; n++) {
			int c = n;
			for (int k = 8; --k >= 0; ) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}			
			table[n] = c;
		}
		
		return table;
	}
	
	public Crc32() {
	}

	public final long getValue() {
		return crc & 0xffffffffL;
	}

	public final void reset() {
		crc = 0;
	}
	
	public final void update(byte[] buf, int off, int len) {
		int c = ~crc;
		for (len--; len >= 0; len--) {
			c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
		}
		crc = ~c;
	}
}
