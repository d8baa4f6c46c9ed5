/*
 * Packs text with java.util.zip.Deflater in raw mode (no zlib header or checksum) and inflates it
 * with DeflateInputStream. One test splits the stream with a sync flush, so a block that is not
 * the last must be followed by another. The other checks the length a short read returns and the
 * -1 that follows the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class DeflateInputStreamTest {

    /** A fixed-Huffman block that is not the last one (SYNC_FLUSH), then the final block. */
    @Test
    public void readsTheBlockAfterANonFinalFixedHuffmanBlock() throws Exception {
        byte[] first = "short text, fixed codes ".getBytes("UTF-8");
        byte[] second = "and the rest after the flush".getBytes("UTF-8");
        // nowrap true gives raw deflate, the form DeflateInputStream reads here.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        byte[] packed = new byte[512];
        deflater.setInput(first);
        // SYNC_FLUSH ends the first part on a byte boundary without setting the final-block bit,
        // so the reader must carry on to the next block.
        int n = deflater.deflate(packed, 0, packed.length, Deflater.SYNC_FLUSH);
        deflater.setInput(second);
        deflater.finish();
        // The finished data is appended after the first n bytes of the same buffer.
        n += deflater.deflate(packed, n, packed.length - n);
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        byte[] read = new byte[all.length];
        // readFully needs every byte of both parts; an early end after the first block fails with
        // EOFException.
        new DataInputStream(new DeflateInputStream(new ByteArrayInputStream(packed, 0, n))).readFully(read);
        assertArrayEquals(all, read);
    }

    /** A read asking for more than is left gets what is left; the next read gets -1. */
    @Test
    public void readsWhatIsLeftAndThenTheEnd() throws Exception {
        byte[] text = "the whole page".getBytes("UTF-8");
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(text);
        deflater.finish();
        byte[] packed = new byte[512];
        int n = deflater.deflate(packed);
        DeflateInputStream in = new DeflateInputStream(new ByteArrayInputStream(packed, 0, n));
        byte[] read = new byte[100];
        // Asks for 100 bytes and gets exactly the 14 of "the whole page".
        assertEquals(text.length, in.read(read, 0, read.length));
        assertArrayEquals(text, Arrays.copyOf(read, text.length));
        assertEquals(-1, in.read());
    }
}
