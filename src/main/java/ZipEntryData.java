import java.util.Calendar;
import java.util.Date;

/**
 * Each setter ORs in one of the bits below into flags. The getters return -1, or 0 for the time,
 * while their bit is clear.
 */
public final class ZipEntryData {
    private static int crcSet = 1, sizeSet = 2, compressedSizeSet = 4,
		timeSet = 8;
    public String name;
    private int crc;
    private int size;
    private int compressedSize;
    private int dosTime;
    private short flags = 0;
    public short method = -1;
    /**
     * the extra
     */
    public byte[] extra = null;
    /**
     * the entry comment.  Assumed to be null if not set.
     */
    public String comment = null;
    public int internalAttributes;
    public int externalAttributes;

    /**
     * Creates a zip entry with the given name.
     * @param name the name.
     * @throws NullPointerException if name is null.
     * @throws IllegalArgumentException if name is too long (> 65535
     * characters).
     */
    public ZipEntryData(String name) {
	int len;
	// The zip name-length field is 16 bits wide, so longer names cannot be written. A null name
	// throws here on length().
	if ((len = name.length()) > 65535)
            throw new IllegalArgumentException
		("name length is " + len);
	this.name = name;
    }
    
    private ZipEntryData() {
    }

    /**
     * Gets the time of last modification of the entry.
     * @return the time in DOS format or 0 if not specified.
     */
    public final int getDosTime() {
        if ((flags & timeSet) == 0)
    	    return 0;
	return dosTime;
    }

    /**
     * Sets the time of last modification of the entry.
     * @time the time of last modification. 
     */
    public final void setTime(long time) {
	final Calendar c = Calendar.getInstance();
	synchronized (c) {
	    c.setTime(new Date(time));
	    // Packs DOS time: year-1980 in 7 bits at 25, month 1-12 at 21, day at 16, hour at 11,
	    // minute at 5, seconds halved in the low 5 bits. For 14:30:45 the low half is 14<<11 |
	    // 30<<5 | 22. Odd seconds are lost, so 45 reads back as 44.
	    dosTime = ((((c.get(Calendar.YEAR)-1980) & 0x7f) << 25)
		       | ((c.get(Calendar.MONTH) + 1) << 21)
		       | (c.get(Calendar.DAY_OF_MONTH) << 16)
		       | (c.get(Calendar.HOUR_OF_DAY) << 11)
		       | (c.get(Calendar.MINUTE) << 5)
		       | (c.get(Calendar.SECOND) >> 1));
	}	
	flags |= timeSet;
    }
    /**
     * Inverse of setTime, read in the default time zone. Returns epoch milliseconds, or -1 if no
     * time was set.
     */
    public final long getTime() {
            if ((flags & timeSet) == 0)
    	    return -1;
	int hours = (dosTime >> 11) & 0x1f;
	int day = (dosTime >> 16) & 0x1f;
	int month = ((dosTime >> 21) & 0xf) - 1;
	int year = ((dosTime >> 25) & 0x7f) + 1980;
	int minutes = (dosTime >> 5) & 0x3f;
        // The low 5 bits hold seconds/2, so shifting left by one and masking with 0x3e doubles
        // them: 22 becomes 44.
        int seconds = ((dosTime << 1) & 0x3e);
	Calendar c = Calendar.getInstance();
	c.set(Calendar.YEAR,year);
	c.set(Calendar.MONTH,month);
	c.set(Calendar.DAY_OF_MONTH,day);
	c.set(Calendar.HOUR_OF_DAY,hours);
	c.set(Calendar.MINUTE,minutes);
	c.set(Calendar.SECOND,seconds);
	c.set(Calendar.MILLISECOND,0);
	return c.getTime().getTime();
    }
    /**
     * Sets the crc of the uncompressed data.
     * @exception IllegalArgumentException if crc is not
     * in the range 0 to 0xffffffff inclusive.
     */
    public final void setCrc(long crc2) {
        // Any bit above 32 rejects the value, negatives included, because their sign bits are set.
        if ((crc2 & 0xffffffff00000000L) != 0)
            throw new IllegalArgumentException();
	this.crc = (int) crc2;
	flags |= crcSet;
    }

    /**
     * Gets the crc of the uncompressed data.
     * @return the crc, or -1 if crc is not specified.
     */
    public final long getCrc() {
        if ((flags & crcSet) == 0)
	    return -1;
	// Masking back to unsigned keeps CRCs above 0x7fffffff positive, so -1 stays distinct as
	// "unset".
	return crc & 0xffffffffL;
    }

    /**
     * Sets the size of the uncompressed data.
     * @exception IllegalArgumentException if size is not
     * in the range 0 to 0xffffffff inclusive.
     */
    public final void setSize(long size2) {
        if ((size2 & 0xffffffff00000000L) != 0)
            throw new IllegalArgumentException();
        this.size = (int)size2;
	flags |= sizeSet;
    }

    /**
     * Gets the size of the uncompressed data.
     * @return the size or -1 if unknown.
     */
    public final long getSize() {
        if ((flags & sizeSet) == 0)
	    return -1;
	return size & 0xffffffffL;
    }

    /**
     * Sets the size of the compressed data.
     * @exception IllegalArgumentException if size is not
     * in the range 0 to 0xffffffff inclusive.
     */
    public final void setCompressedSize(long csize) {
        if ((csize & 0xffffffff00000000L) != 0)
            throw new IllegalArgumentException();
	this.compressedSize = (int)csize;
	flags |= compressedSizeSet;
    }

    /**
     * Gets the size of the compressed data.
     * @return the size or -1 if unknown.
     */
    public final long getCompressedSize() {
        if ((flags & compressedSizeSet) == 0)
	    return -1;
	return compressedSize & 0xffffffffL;
    }

    /**
     * Sets the compression method.  Only deflated (8) and stored (0)
     * are supported.
     * @exception IllegalArgumentException if method is not supported.
     */
    public final void setMethod(int method2) {
        if (method2 != 8 /* DEFLATED */
            && method2 != 0 /* STORED */)
            throw new IllegalArgumentException();
	// -1 is the initial value and means no method was chosen.
	this.method = (short)method2;
    }

    /**
     * Gets the name of the entry.
     * @return the name as given in the constructor.
     */
    public final String toString() {
        return name;
    }

    /**
     * Gets the hashCode of the entry.  This is the hashCode of the
     * name.
     * @see #toString
     */
    public final int hashCode() {
        return name.hashCode();
    }
}
