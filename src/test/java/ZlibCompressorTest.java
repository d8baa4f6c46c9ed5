/*
 * Round-trips generated text through ZlibCompressor and java.util.zip.Inflater. The input goes in
 * 15360-byte pieces, drained through a 5120-byte buffer until the compressor asks for more input,
 * then the stream is finished and inflated back to compare with the original. Both raw (nowrap)
 * and zlib-wrapped streams are checked at the default level, and a larger input at level 1.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Inflater;
import org.junit.Test;

public class ZlibCompressorTest {

    /** Text of random words: compressible, with short matches. */
    private static byte[] text(int size) {
        String[] words = {"file ", "folder ", "copy ", "page ", "link ", "zip\n", "a ", "the "};
        // Seed 1 makes the text, and so any failure, the same on every run.
        Random r = new Random(1);
        StringBuilder sb = new StringBuilder();
        while (sb.length() < size) sb.append(words[r.nextInt(words.length)]).append(r.nextInt(100));
        return sb.toString().getBytes();
    }

    /** Feeds the input in 15 KB pieces, as the copy loops do, then finishes the stream. */
    private static byte[] deflate(ZlibCompressor z, byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[5120];
        for (int off = 0; off < in.length; off += 15360) {
            z.setInput(in, off, Math.min(15360, in.length - off));
            while (!z.needsInput()) out.write(buf, 0, z.deflate(buf, 0, buf.length));
        }
        z.finish();
        while (!z.finished()) out.write(buf, 0, z.deflate(buf, 0, buf.length));
        return out.toByteArray();
    }

    private static void assertRoundTrip(byte[] in, int level, boolean nowrap) throws Exception {
        Inflater inf = new Inflater(nowrap);
        inf.setInput(deflate(new ZlibCompressor(level, nowrap), in));
        // One spare byte lets an inflated stream longer than the input fill past in.length, so the
        // comparison fails instead of cutting the extra bytes off.
        byte[] back = new byte[in.length + 1];
        int n = 0;
        while (!inf.finished() && n < back.length) n += inf.inflate(back, n, back.length - n);
        assertArrayEquals(in, java.util.Arrays.copyOf(back, n));
    }

    @Test
    public void defaultLevelInflatesBack() throws Exception {
        byte[] in = text(100000);
        assertRoundTrip(in, -1, true);
        assertRoundTrip(in, -1, false);
    }

    @Test
    public void level1FillsTheSymbolBufferWithAMatch() throws Exception {
        assertRoundTrip(text(300000), 1, true);
    }
}
