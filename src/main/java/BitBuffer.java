/**
 * Fixed-size byte array with read and write positions, filled by byte writes and a bit packer, and
 * drained by readBytes. writeBits gathers bits low end first in bitBuffer and stores them two
 * bytes at a time; flushBits stores the one or two bytes still held. The array never grows.
 */
public class BitBuffer {

    public byte[] data;
    public int readPos;
    public int writePos;
    public int bitBuffer;
    public int bitCount;

    public BitBuffer() {
        this(4096);
    }

    public BitBuffer(final int initialSize) {
        data = new byte[initialSize];
    }

    public final void reset() {
        bitBuffer = 0;
        bitCount = 0;
        readPos = 0;
        writePos = 0;
    }

    public final void writeShort(final int value) {
        data[writePos++] = (byte) value;
        data[writePos++] = (byte) (value >> 8);
    }

    public final void writeBytes(final byte[] src, final int offset, final int count) {
        System.arraycopy(src, offset, data, writePos, count);
        writePos += count;
    }

    public final void flushBits() {
        if (bitCount > 0) {
            data[writePos++] = (byte) bitBuffer;
            if (bitCount > 8)
                data[writePos++] = (byte) (bitBuffer >>> 8);
        }
        bitBuffer = 0;
        bitCount = 0;
    }

    public final void writeBits(final int value, final int count) {
        // value must have no bits above count. E.g. writeBits(2, 10) twice from empty gives
        // bitBuffer 0x802 and bitCount 20, so bytes 0x02 and 0x08 are stored and 4 zero bits
        // remain.
        bitBuffer |= value << bitCount;
        bitCount += count;
        if (bitCount >= 16) {
            data[writePos++] = (byte) bitBuffer;
            data[writePos++] = (byte) (bitBuffer >>> 8);
            bitBuffer >>>= 16;
            bitCount -= 16;
        }
    }

    public final void writeShortBigEndian(final int value) {
        data[writePos++] = (byte) (value >> 8);
        data[writePos++] = (byte) value;
    }

    public final boolean isEmpty() {
        return writePos == 0;
    }

    public final int readBytes(final byte[] b, final int off, int len) {
        if (bitCount >= 8) {
            data[writePos++] = (byte) bitBuffer;
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        // A request larger than what is stored returns only that amount and rewinds both
        // positions, so the next write starts at index 0.
        if (len > writePos - readPos) {
            len = writePos - readPos;
            System.arraycopy(data, readPos, b, off, len);
            readPos = 0;
            writePos = 0;
        } else {
            System.arraycopy(data, readPos, b, off, len);
            readPos += len;
        }
        return len;
    }
}
