import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// input stream that either reads a fixed number of bytes or buffers the source, counting bytes read.
public final class CountingInputStream extends InputStream {
    /**
     * Fixed length mode reads straight from the source; read() throws EOFException once the
     * stated length is used up, and read(b, o, l) stops there.
     */
    private static final byte MODE_TOTAL_SIZE = 1; // just use total size
    private byte mode = 0; // 1 = fixed length, 0 = buffered
    public int remaining = 0; // bytes left in the fixed length or in the buffer
    private int bufferPos = 0; // read position in the buffer.
    private byte buffer[] = null; // storage to be read from.
    private InputStream source = null;
    private int totalBuffered = 0; // total size buffered.
    public int bytesRead = 0; // number of apparent bytes read.

    public CountingInputStream(InputStream is, int length) {
        remaining = length;
        source = is;
        mode = MODE_TOTAL_SIZE;
    }

    public CountingInputStream(InputStream is) {
        remaining = 0; // buffer starts empty.
        buffer = new byte[512]; // storage to be read from.
        source = is;
        totalBuffered = 0;
    }

    public final int read() throws IOException {
        int value = 0;

        // no bytes left can be read.
        if (mode == MODE_TOTAL_SIZE) {
            if (remaining > 0) {
                remaining -= 1;
                value = source.read();
                if (value >= 0) {
                    bytesRead++;
                }
            } else {
                throw new EOFException();
            }

            return value;
        }

        int len = buffer.length;

        // refill the buffer when it is empty.
        if (remaining < 1) {
            bufferPos = 0;

            // read all the bytes that can be read into the buffer.
            remaining = source.read(buffer, 0, len);

            // count buffered bytes
            if (remaining > 0) {
                totalBuffered += remaining;
            }

            if (remaining < 0) { // no bytes available to be read
                return -1;
            }
        }

        // return the next byte off the buffer
        remaining -= 1;
        bytesRead += 1;
        value = buffer[bufferPos++] & 255;

        return value;
    }

    // read more than one byte from this stream.
    public final int read(byte[] b, int o, int l) throws IOException {
        // fixed length mode reads straight from the source
        if (mode == MODE_TOTAL_SIZE) {
            if (remaining <= 0) {
                return -1;
            }
            int numBytesRead = source.read(b, o, Math.min(l, remaining));
            if (numBytesRead > 0) {
                remaining -= numBytesRead;
                bytesRead += numBytesRead;
            }

            return numBytesRead;
        }

        int totalBytesRead = 0;

        // get the bytes left from the internal buffer.
        if (remaining > 0) { // fast read from buffer
            totalBytesRead = Math.min(remaining, l);
            System.arraycopy(buffer, bufferPos, b, o, totalBytesRead);

            remaining -= totalBytesRead;
            bytesRead += totalBytesRead;
            bufferPos += totalBytesRead;
            o += totalBytesRead;
            l -= totalBytesRead;
        }

        // read as many bytes as possible from the connection
        while (l > 0) {
            // This local shadows the field, so the field has to be written below as
            // this.bytesRead.
            int bytesRead = source.read(b, o, l);

            if (bytesRead < 0) { // no bytes read, return
                // End of stream returns -1 only when nothing at all was copied; otherwise the
                // partial count is returned.
                if (totalBytesRead == 0) {
                    return -1;
                }

                break;
            } else {
                this.bytesRead += bytesRead;
                totalBuffered += bytesRead;
                totalBytesRead += bytesRead;
                o += bytesRead;
                l -= bytesRead;
            }
        }

        return totalBytesRead;
    }

    // mark is not supported
    public final boolean markSupported() {
        return false;
    }

    // closes the buffer and reading from it
    public final void close() throws IOException {
        super.close();

        // update the total number of bytes that were transfered to the device
        if (bytesRead > 0) {
            Screen.totalBytes += bytesRead; // store the transfer size
            // Negating the count means a second close adds nothing to the total.
            bytesRead = -bytesRead; // indicate that this stream is closed
        }

        if (source != null) {
            source.close();
        }

        buffer = null;
        source = null;
    }
}
