import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.Deflater;

import org.junit.Test;

public class DeflateInputStreamTest {

    /** A fixed-Huffman block that is not the last one (SYNC_FLUSH), then the final block. */
    @Test
    public void readsTheBlockAfterANonFinalFixedHuffmanBlock() throws Exception {
        byte[] first = "short text, fixed codes ".getBytes("UTF-8");
        byte[] second = "and the rest after the flush".getBytes("UTF-8");
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        byte[] packed = new byte[512];
        deflater.setInput(first);
        int n = deflater.deflate(packed, 0, packed.length, Deflater.SYNC_FLUSH);
        deflater.setInput(second);
        deflater.finish();
        n += deflater.deflate(packed, n, packed.length - n);
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        byte[] read = new byte[all.length];
        new DataInputStream(new DeflateInputStream(new ByteArrayInputStream(packed, 0, n))).readFully(read);
        assertArrayEquals(all, read);
    }
}
