/*
 * Checks LzmaInputStream by round trips: data is packed with the XZ library's LZMAOutputStream in
 * the .lzma format, which keeps the uncompressed size in its header, and then read back one byte
 * at a time until -1. The cases are repeating text, random bytes around a periodic run, empty
 * input, and a stream whose header states more bytes than come before its end marker.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class LzmaInputStreamTest {

    /**
     * The header records data.length, so the decoder knows where the data stops; preset selects
     * the LZMA2Options compression level.
     */
    private static byte[] compress(byte[] data, int preset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LZMAOutputStream lz = new LZMAOutputStream(out, new LZMA2Options(preset), data.length);
        lz.write(data);
        lz.close();
        return out.toByteArray();
    }

    /**
     * Reads only through the single-byte read(), so every decoded byte passes the end check, which
     * ends at the first -1.
     */
    private static byte[] decompress(byte[] packed) throws Exception {
        LzmaInputStream in = new LzmaInputStream(new ByteArrayInputStream(packed));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void decodesTextThatEndsInAMatch() throws Exception {
        StringBuffer sb = new StringBuffer();
        // The rows repeat every seven lines, so the encoder turns most of the text into back
        // references, and the decoder must copy matches right up to the last byte.
        for (int i = 0; i < 400; i++) {
            sb.append("<p>row ").append(i % 7).append(" of the page</p>\n");
        }
        byte[] data = sb.toString().getBytes("UTF-8");
        assertArrayEquals(data, decompress(compress(data, 6)));
    }

    @Test
    public void decodesRandomBytesAndLongRuns() throws Exception {
        // Random(7) is seeded, so the data is the same on every run; bytes 30000 to 49999 are
        // overwritten with the cycle 0,1,2, which gives a 20000-byte repeating stretch between two
        // random parts.
        byte[] data = new byte[70000];
        new Random(7).nextBytes(data);
        for (int i = 30000; i < 50000; i++) {
            data[i] = (byte) (i % 3);
        }
        assertArrayEquals(data, decompress(compress(data, 1)));
    }

    @Test
    public void emptyInputGivesEndAtOnce() throws Exception {
        // A stated size of zero means the first read() must already return -1.
        assertEquals(0, decompress(compress(new byte[0], 6)).length);
    }

    @Test
    public void anEndMarkerBeforeTheStatedSizeIsAnError() throws Exception {
        byte[] data = "<p>a short page</p>".getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A size of -1 means an unknown size, so the encoder writes an end marker after the data.
        LZMAOutputStream lz = new LZMAOutputStream(out, new LZMA2Options(6), -1);
        lz.write(data);
        lz.close();
        byte[] packed = out.toByteArray();
        // the header states ten bytes more than the stream holds before its end marker
        packed[5] = (byte) (data.length + 10);
        // The .lzma header holds one properties byte, four dictionary-size bytes and an eight-byte
        // little-endian size at offsets 5 to 12; clearing offsets 6 to 12 leaves 19 + 10 = 29 as
        // the size.
        for (int i = 6; i < 13; i++) {
            packed[i] = 0;
        }
        // Only an IOException passes; a normal end of the stream reaches fail.
        try {
            decompress(packed);
            fail("no error");
        } catch (IOException e) {
        }
    }
}
