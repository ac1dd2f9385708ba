/**
 * Holds the soft keys, menu, screen, page and folder state tied to one PageTable, which fills in
 * target through its setController. The event callbacks have empty bodies here, so calling them
 * changes nothing.
 */
public class Controller {

    SoftKey leftKey = null;

    SoftKey rightKey = null;

    Menu menu = null;

    Screen screen = null;

    BrowserPage page = null;

    String path = null;

    short folderId = -1;

    SoftKey upKey = null;

    SoftKey downKey = null;

    /**
     * setController in PageTable assigns this back-reference.
     */
    PageTable target = null;

    int rememberedHash = 0;

    int rememberedScroll = -1;

    public Controller() {
        // default constructor
    }

    public Controller(Screen screen, BrowserPage page) {
        this.screen = screen;
        this.page = page;
    }

    public void onTargetChanged(PageTable target) {
    }

    public void onSoftKey(SoftKey key) {
    }

    public void onIndex(int index) {
    }

    public void onCode(byte event) {
    }

    public void onCodeValue(byte event, Object value) {
    }

    /**
     * Only the up and down keys are set; leftKey and rightKey keep their current values.
     */
    public void setKeys(SoftKey upKey, SoftKey downKey) {
        this.upKey = upKey;
        this.downKey = downKey;
    }
}
