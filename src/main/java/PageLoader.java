import java.io.InputStream;

/**
 * Loads one request.
 */
final class PageLoader implements Runnable {
    static int intactRequest = 0;
    String url = null;
    String charset = null;
    PageLoader parentLoader = null;
    PageLoader imageLoader = null;
    HtmlRenderer notifyTarget = null;
    boolean timingEnabled = true;
    InputStream responseStream = null;

    PageLoader(ImageTable table, LayoutBuilder builder) {
    }

    PageLoader(Screen screen) {
    }

    final void start() {
    }

    public final void run() {
    }

    final void addPrefetch(String url) {
    }

    final boolean isActive() {
        return false;
    }

    final boolean isStopped() {
        return false;
    }

    final void abort(boolean user) {
    }

    final void notifyCache(boolean store) {
    }

    final void refreshPage() {
    }
}
