public class Controller {

    Node leftNode = null;

    Node rightNode = null;

    Menu menu = null;

    Screen screen = null;

    BrowserPage page = null;

    String path = null;

    short folderId = -1;

    Node upNode = null;

    Node downNode = null;

    /**
     * setController in PageTable assigns this back-reference.
     */
    PageTable target = null;

    int rememberedHash = 0;

    int rememberedScroll = -1;

    public Controller() {
        // default constructor
    }

    /**
     * The no-argument constructor leaves both of these fields null.
     */
    public Controller(Screen screen, BrowserPage page) {
        this.screen = screen;
        this.page = page;
    }

    /**
     * This and the following callbacks do nothing here; they are meant to be overridden.
     */
    public void onTargetChanged(PageTable target) {
    }

    public void onNode(Node node) {
    }

    public void onIndex(int index) {
    }

    public void onCode(byte event) {
    }

    public void onCodeValue(byte event, Object value) {
    }

    public void setNodes(Node upNode, Node downNode) {
        this.upNode = upNode;
        this.downNode = downNode;
    }
}
