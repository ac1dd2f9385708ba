import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Lays pages and lists out into an ImageTable.
 */
final class LayoutBuilder {
    static final byte T_TEXT = 1;
    static final byte T_LINK = 2;
    static final byte T_IMAGE = 3;
    static final byte T_RULE = 4;
    static final byte T_BLOCK = 5;
    static final byte T_INPUT = 6;
    static final byte T_CHECK = 7;
    static final byte T_SELECT = 8;
    static final byte T_BUTTON = 9;
    static final byte T_IMAGE_BUTTON = 10;
    static final byte T_EMBED = 11;

    static String[] fieldValue(Cell2 c) {
        return null;
    }

    static int margin = 2;
    static int paddingBottom = 2;
    int defaultBackground = 0;
    int pendingHeight = 0;
    ImageTable table = null;

    private LayoutBuilder(ImageTable table) {
        this.table = table;
    }

    static LayoutBuilder forTable(ImageTable table) {
        return new LayoutBuilder(table);
    }

    static Object buildSelection(String label, String value, boolean selected) {
        return new Object[]{label, StringUtil.toBytes(value), new Boolean(selected)};
    }

    final void configure(int size, int flags) {
    }

    final void begin() {
    }

    final void end() {
    }

    final void build() {
    }

    final void release() {
    }

    final void setTitle(byte[] title) {
    }

    final void newLine() {
    }

    final void endLine() {
    }

    final void breakLine() {
    }

    final void addText(char[] text, int linkId, int align) {
    }

    final void addText(String text, int linkId) {
    }

    final void appendText(String text) {
    }

    final void pushStyle(int style) {
    }

    final void endStyle() {
    }

    final void setBold(boolean bold) {
    }

    final void setColor(int rgb, boolean keep) {
    }

    final void setFontColor(int rgb) {
    }

    final void setFontSize(int size) {
    }

    final void setHeadingStyle(int heading, int size) {
    }

    final void endFontGroup() {
    }

    final void beginBlock(boolean lineBreak, boolean keep) {
    }

    final void endBlock(boolean lineBreak) {
    }

    final void setBackgroundColor(int rgb, boolean block) {
    }

    final void addRule(int width, int style, int rgb) {
    }

    final void addAnchor(String name) {
    }

    final int startLink(int card, int action, boolean post, boolean variables, byte mode, byte[] url) {
        return -1;
    }

    final int startLink(int card, boolean image, byte mode, byte[] url) {
        return -1;
    }

    final void addImage(byte[] src, int width, int height, boolean centered, int linkId, byte[] alt) {
    }

    final void appendImage(String key, Image image) {
    }

    final void addEmbed(String url) {
    }

    final int openForm(byte[] action, byte[] enctype, byte[] charset, byte method, byte mode) {
        return -1;
    }

    final int addGo(byte[] href, byte[] enctype, byte[] charset, byte method, byte mode, byte sendReferer) {
        return -1;
    }

    final void addInput(byte[] name, byte[] value, byte[] id, int a, int b, int maxLength, int mode, int formId, int card, boolean disabled) {
    }

    final void addInput(byte[] name, String value, byte[] id, int a, int b, int maxLength, int password, int action, int card, boolean multiline, boolean disabled, int flags) {
    }

    final void addHiddenField(byte[] name, byte[] value, int formId, byte[] id) {
    }

    final void addFileField(byte[] name, int formId, byte[] id) {
    }

    final void addImageField(int formId, byte[] name, byte[] id, byte[] src, byte[] alt, int width, int height, boolean disabled) {
    }

    final void addButton(byte[] name, byte[] value, byte[] src, int formId, int kind, byte[] flags, byte[] id) {
    }

    final void addCheckable(byte[] name, byte[] value, int formId, boolean checked, int kind, byte[] id, boolean multiple, boolean disabled) {
    }

    final void addSelect(byte[] name, byte[] id, boolean multiple, boolean disabled, int formId, int card, byte selected, Vector options, int width) {
    }

    final void addSelect(byte[] name, byte[] value, boolean multiple, int card, int action, byte selected, Vector options, int width) {
    }

    final void addNode(TreeNode node) {
    }

    final void addInputBox(TreeNode node) {
    }

    final int startCardIndex() {
        return 0;
    }

    final void endTemplate() {
    }

    final void startTable() {
    }

    final void startRow() {
    }

    final void startCell() {
    }

    final void endCell() {
    }

    final void endTable() {
    }
}
