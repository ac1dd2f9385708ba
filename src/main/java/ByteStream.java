import java.io.ByteArrayOutputStream;

/**
 * A byte buffer whose backing array can be borrowed without a copy.
 */
final class ByteStream extends ByteArrayOutputStream {
    ByteStream() {
        super();
    }

    /**
     * Returns the live backing array, not a copy; only the first size() bytes hold written data.
     */
    final byte[] getBuffer() {
        return this.buf;
    }
}
