import java.util.Vector;

/**
 * A window of the browser.
 */
final class BrowserPage extends PageListener {
    Screen screen = null;
    Controller content = null;
    Menu actions = null;
    Menu activePopup = null;
    PageLoader closeHandler = null;
    Cell2 parent = null;
    int flags = 0;
    int flags2 = 0;
    private Vector history = new Vector();
    private int position = -1;
    private Node leftKey = null;
    private Node rightKey = null;

    BrowserPage(Screen screen) {
        this.screen = screen;
    }

    static Object[] getRecord(ImageTable table) {
        return null;
    }

    static Object[] getFields(ImageTable table, short index) {
        return null;
    }

    final ImageTable getCurrentWidget() {
        return this.position < 0 ? null : (ImageTable) this.history.elementAt(this.position);
    }

    final void appendWidget(ImageTable table) {
    }

    final void moveToIndex(byte direction, boolean repaint) {
    }

    final int findAdjacent(int direction) {
        return -1;
    }

    final boolean canGoBack() {
        return false;
    }

    final boolean isLoading() {
        return false;
    }

    final boolean isActive() {
        return false;
    }

    final void setState(int state) {
    }

    final void setKeys(Node left, Node right) {
        this.leftKey = left;
        this.rightKey = right;
    }

    final Node getLeftSoftKey() {
        return this.leftKey;
    }

    final Node getRightSoftKey() {
        return this.rightKey;
    }

    final void resolveKeys(Node left, Node right) {
    }

    final void showPopup(ImageTable table, Menu menu) {
    }

    final boolean handleInput(byte mode, byte code, Object value) {
        return false;
    }

    final void activateLink(Node command) {
    }

    final void sendCommand(int key) {
    }

    final boolean isMatchAt(ImageTable table, int x, int y) {
        return true;
    }

    final void scrollBy2(ImageTable table, int y) {
    }

    final void alignTop(ImageTable table, int y) {
    }

    final void reset() {
    }

    final void shortcutCommand(int id) {
    }

    final void requestFullRepaint() {
    }

    final void dispose() {
    }
}
