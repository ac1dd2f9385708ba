/**
 * Download manager.
 */
final class Config extends Controller {
    static String lastFolder = "/";

    Config(Screen screen, BrowserPage page) {
        super(screen, page);
    }

    static String getFileNameForType(String type) {
        return null;
    }

    static void store(String key, String text, PageHistory history) {
    }

    final byte getState() {
        return -2;
    }
}
