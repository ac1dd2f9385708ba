import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file or folder of the phone's file system, opened by path ("/E:/dir/" style, the part after
 * "file://"). LocalFile implements it over JSR-75.
 */
public abstract class FileBase {

    /**
     * A null path gives an instance without a connection, which can only list the roots. Null is
     * returned when the platform has no JSR-75.
     */
    public static FileBase open(String path, int mode) throws IOException {
        if (!Screen.hasFileApi()) {
            return null;
        }
        if (path == null) {
            return new LocalFile();
        }
        return new LocalFile("file://" + (path.startsWith("/") ? "" : "/") + path, mode);
    }

    /**
     * The name a download gets when its address names no file.
     */
    public static String getDefaultFileName() {
        return "index.html";
    }

    /**
     * Keeps the enumeration's order; an empty enumeration gives a zero-length array.
     */
    protected static String[] toNameArray(Enumeration names) {
        Vector v = new Vector();
        while (names.hasMoreElements()) {
            v.addElement(names.nextElement());
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public final String[] list() throws IOException {
        return this.listNames();
    }

    public final long fileSize() throws IOException {
        return this.getSize();
    }

    public final InputStream openInputStream() throws IOException {
        return this.openInput();
    }

    public final OutputStream openOutputStream() throws IOException {
        return this.openOutput();
    }

    public abstract boolean isClosed();

    public abstract String[] listNames() throws IOException;

    public abstract boolean exists();

    public abstract long getSize() throws IOException;

    public abstract InputStream openInput() throws IOException;

    public abstract OutputStream openOutput() throws IOException;

    /**
     * FileTask passes the length of the part already on disk when resuming, and 0 for a fresh
     * download, so the new bytes follow the old ones.
     */
    public abstract OutputStream openOutputAt(long offset) throws IOException;

    public abstract void close() throws IOException;

    public abstract void delete() throws IOException;

    public abstract void create() throws IOException;

    public abstract boolean isDirectory();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    public abstract long lastModified();

    public abstract void rename(String newName) throws IOException;

    public abstract String[] listRoots();

    /**
     * FileTask compares this with the announced content length before writing anything.
     */
    public abstract long availableSize();

    public abstract long directorySize() throws IOException;
}
