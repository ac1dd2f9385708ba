import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The browser canvas.
 */
public final class Screen extends BaseScreen {
    static String startupSetting = null;
    static int viewportWidth = 0;
    static int viewportHeight = 0;
    static int topOffset = 0;
    static int scrollbarWidth = 4;
    static int viewWidth = 0;
    static int screenWidth = 0;
    static int[] viewHeights = new int[2];
    static boolean autoFit = false;
    static Vector savedPages = new Vector();
    static int optionStyle = 0;
    static long totalBytes = 0;
    static long lastRepaintMillis = 0;
    static String userName = "";
    static String userCode = "";
    static String recentEntry = "";
    static String recentAddress = "";
    static String recentTitle = "";
    static String inputText = "";
    static String statusText = "";
    static byte selectedIndex = 0;

    int fontIndex = 0;
    int[] palette = new int[184];
    Vector pages = new Vector();
    BrowserPage settingsPage = null;
    Node menuCommand = null;
    Node defaultRightCommand = null;
    Node cancelKey = null;
    private WebClient midlet = null;

    public Screen(WebClient midlet) {
        this.midlet = midlet;
    }

    static boolean isPointerDevice() {
        return false;
    }

    static boolean isSupported() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    static boolean hasFilePermission() {
        return true;
    }

    static void releaseMemory(int level, ImageTable keep) {
    }

    final void initialize() {
    }

    final void start(boolean configFlag) {
    }

    final void shutdown() {
    }

    protected final void onKeyRepeat(int key) {
    }

    final BrowserPage currentPage() {
        return null;
    }

    final BrowserPage activePage() {
        return null;
    }

    final void runCommand(byte id) {
    }

    final void runModeCommand(byte mode, byte id, Object value) {
    }

    final void showHint(String text) {
    }

    final void showMessage(String text) {
    }

    final void showError() {
    }

    final void showSuccess() {
    }

    final Image getImage(int id) {
        return null;
    }

    final Cell2 getPathField() {
        return null;
    }

    final void loadUrl(String url, byte[] post, int mode) {
    }

    final void openLink(byte target, String url, byte sign, byte flag) {
    }

    final void navigate(String url) {
    }

    final void closeCurrent() {
    }

    final void notifyBookmarksChanged() {
    }

    final void freeSpace(int bytes) {
    }

    final void onOutOfMemory() {
    }
}
