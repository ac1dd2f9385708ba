import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The only writer of a PageTable's entries: it lays text, images, rules, form fields and list
 * rows out, line by line, inside the table's cell width.
 *
 * Per entry: typeCodes = one of the T_ codes below (or -120 bookmark row, -121 file row),
 * subCodes = sub kind, xPositions/yPositions = x/y, widths/heights = width/height, parentIds = the
 * PageItem in items behind it (link, field, row) or -1, fontIndexes = font index, colors = colour (-1
 * the theme's), imageSlots = image slot, sizesGiven = 1 when the page gave an image's size, and
 * extras holds the entry's text.
 *
 * Items (PageItem tags): 1 link (valueData address); 3 form or WML go (valueData action, keyData
 * enctype, rawBytes charset, subtag method, entries/table for WML); 5 hidden field or
 * postfield; 6 text or file input (subtag mode); 7 checkbox or radio; 41 select (entries =
 * options); 9 button (subtag kind); 10 image button; 11 embedded object; -120 and -121 rows. The
 * index of a field or button is the item index of its form or go.
 */
final class LayoutBuilder {
    /**
     * Type codes match the item tags for fields (6, 7, 9, 10, 11), but a select uses item tag 41
     * and type code 8.
     */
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

    /** Side margin of every line. */
    static int margin = 2;
    /** Space kept below a list row. */
    static int paddingBottom = 2;

    /** 0: no background of its own. */
    int defaultBackground = 0;
    /** Height laid out so far. */
    int laidOutHeight = 0;

    PageTable table = null;

    private int x = 0;
    private int lineTop = 0;
    private int lineHeight = 0;
    /**
     * Index of the first entry of the open line; finishLine shifts and bottom-aligns entries from
     * here on.
     */
    private int lineStart = 0;
    private int lineAlign = 0;
    /**
     * Hard breaks in a row since the last entry; the second one adds half a font height of blank
     * space.
     */
    private int breaks = 0;

    private int font = 0;
    private int color = -1;
    /**
     * -2 means no one-shot colour, because -1 already means the theme colour.
     */
    private int onceColor = -2;
    private boolean onceBold = false;
    /**
     * Stack of {font, colour} pairs saved by push.
     */
    private Vector styles = new Vector();
    /**
     * Stack of {top, background} pairs for open blocks.
     */
    private Vector blocks = new Vector();
    private int cardCount = 0;
    /**
     * Set by end(); until then image bytes are queued in arrived instead of resizing entries.
     */
    private boolean done = false;
    /**
     * {address, bytes} pairs that came in before end(), replayed in order by end().
     */
    private Vector arrived = new Vector();

    private LayoutBuilder(PageTable table) {
        this.table = table;
        // The font starts as the table's font index, which forTable has just set.
        this.font = table.index;
    }

    /**
     * A builder for the table, which gets the browser's font.
     */
    static LayoutBuilder forTable(PageTable table) {
        // The browser's font goes into the table before the constructor reads it, so this must
        // come first.
        if (WebClient.browserCore != null) {
            table.index = WebClient.browserCore.fontIndex;
        }
        return new LayoutBuilder(table);
    }

    /**
     * An option of a select: {label, value bytes, selected}.
     */
    static Object newOption(String label, String value, boolean selected) {
        // Index 1 holds bytes, which fieldValue turns back into the value that is sent.
        return new Object[]{label, StringUtil.toBytes(value), new Boolean(selected)};
    }

    /**
     * The name and current value a field sends, or null when it sends nothing.
     */
    static String[] fieldValue(PageItem c) {
        // A field without a name never sends anything.
        if (c == null || c.keyData == null) {
            return null;
        }
        String name = StringUtil.fromBytes(c.keyData);
        switch (c.tag) {
            // Hidden fields and text inputs send their text, or an empty string when it is null.
            case 5:
            case T_INPUT:
                return new String[]{name, c.text == null ? "" : c.text};
            case T_CHECK:
                // Only a checked box or radio sends, and it sends its valueData.
                return c.active ? new String[]{name, StringUtil.fromBytes(c.valueData)} : null;
            case 41:
                // value is the chosen option index; -1 or an index out of range sends nothing.
                if (c.entries != null && c.value >= 0 && c.value < c.entries.size()) {
                    return new String[]{name, StringUtil.fromBytes((byte[]) ((Object[]) c.entries.elementAt(c.value))[1])};
                }
                return null;
            default:
                return null;
        }
    }

    // ======================================================================
    // Document
    // ======================================================================

    /**
     * Empties the table for a new layout with room for the given number of entries.
     */
    final void configure(int size, int flags) {
        // Done under the table's lock, which add and imageArrived also take.
        synchronized (this.table) {
            PageTable t = this.table;
            t.capacity = 0;
            t.maxIndex = -1;
            t.typeCodes = null;
            // Clamped to 16..256 entries, so 4 gives 16 and 1000 gives 256; add grows the arrays
            // further when needed.
            t.ensureCapacityArrays(Math.max(16, Math.min(size, 256)));
            t.items = new Vector();
            t.extras = new Vector();
            t.imageData = new Vector();
            t.images = new Vector();
            t.viewHeight = 0;
            // The laid-out width starts at the cell width and only grows when an entry reaches
            // past it.
            t.viewWidth = t.cellW;
        }
        this.x = margin;
        this.lineTop = 0;
        this.lineHeight = 0;
        this.lineStart = 0;
        this.laidOutHeight = 0;
        this.font = this.table.index;
        this.color = -1;
        this.styles.removeAllElements();
        this.blocks.removeAllElements();
    }

    final void begin() {
        // A default table of 64 entries is set up only when configure has not run.
        if (this.table.items == null) {
            this.configure(64, 0);
        }
    }

    /**
     * Ends the last line and sets the extent.
     */
    final void end() {
        this.endLine();
        synchronized (this.table) {
            // At least 1, so an empty page still has a nonzero height.
            this.table.viewHeight = Math.max(this.lineTop, 1);
            this.table.bits |= 1;
            this.done = true;
            // done is already true, so the replayed calls resize entries instead of queueing
            // again; the lock is reentrant.
            while (this.arrived.size() > 0) {
                Object[] a = (Object[]) this.arrived.elementAt(0);
                this.arrived.removeElementAt(0);
                this.imageArrived((String) a[0], (byte[]) a[1]);
            }
        }
    }

    /**
     * Puts the focus on the first row or field when none is set.
     */
    final void focusFirst() {
        PageTable t = this.table;
        // A focus index past the last entry is dropped before searching.
        if (t.lastIndex >= t.capacity) {
            t.lastIndex = -1;
        }
        if (t.lastIndex < 0) {
            // The first focusable entry wins; when none is found the focus stays -1.
            for (int i = 0; i < t.capacity; i++) {
                if (StringUtil.isFocusable(t.typeCodes[i], t.subCodes[i])) {
                    t.lastIndex = (short) i;
                    break;
                }
            }
        }
    }

    final void release() {
        this.styles.removeAllElements();
        this.blocks.removeAllElements();
    }

    final void setTitle(byte[] title) {
        if (title != null) {
            this.table.rawData = title;
        }
    }

    // ======================================================================
    // Lines
    // ======================================================================

    private int right() {
        return this.table.cellW - margin;
    }

    private int width() {
        return Math.max(this.right() - margin, 8);
    }

    /**
     * Closes the current line: entries are centred when asked and bottom-aligned.
     */
    private void finishLine() {
        synchronized (this.table) {
            PageTable t = this.table;
            // A centred line shifts by half the space left: with right at 118 and the pen at 78,
            // every entry moves 20.
            int shift = this.lineAlign == 1 ? (this.right() - this.x) / 2 : 0;
            for (int i = this.lineStart; i < t.capacity; i++) {
                // Block backgrounds keep their own position and are never moved with the line.
                if (t.typeCodes[i] == T_BLOCK) {
                    continue;
                }
                t.xPositions[i] += shift;
                // Entries with positive codes sit on the line's bottom: on a 20-high line a
                // 12-high text goes 8 below the top. The -120 and -121 rows keep their top.
                if (t.typeCodes[i] > 0) {
                    t.yPositions[i] = this.lineTop + this.lineHeight - t.heights[i];
                }
            }
            this.lineTop += this.lineHeight;
            this.lineHeight = 0;
            this.lineStart = t.capacity;
            this.x = margin;
            this.lineAlign = 0;
            this.laidOutHeight = this.lineTop;
            t.viewHeight = this.lineTop;
        }
    }

    /**
     * Ends the line if it has anything on it.
     */
    final void endLine() {
        if (this.x > margin || this.lineHeight > 0) {
            this.finishLine();
        }
        this.breaks = 0;
    }

    /**
     * A hard break: a second break in a row leaves an empty line.
     */
    final void newLine() {
        // A line with content just closes. On an empty line a second break in a row adds half a
        // font height, and at the page top nothing happens.
        if (this.x > margin || this.lineHeight > 0) {
            this.finishLine();
            this.breaks = 1;
        } else if (this.lineTop > 0 && this.breaks++ > 0) {
            this.lineTop += StringUtil.getFontHeight(this.font) >> 1;
            this.laidOutHeight = this.lineTop;
        } else if (this.lineTop > 0) {
            this.breaks = 1;
        }
    }

    final void breakLine() {
        this.newLine();
    }

    /**
     * Appends one entry at the pen position, starting a new line first when it does not fit.
     */
    private int add(byte type, byte sub, int w, int h, int item, Object text, int align) {
        // A break happens only when the line already holds something, so an entry wider than the
        // line still gets a line to itself.
        if (this.x > margin && this.x + w > this.right()) {
            this.finishLine();
        }
        // The alignment comes from the line's first entry; later entries cannot change it.
        if (this.x == margin) {
            this.lineAlign = align;
        }
        synchronized (this.table) {
            PageTable t = this.table;
            int i = t.capacity;
            if (t.typeCodes == null || i >= t.typeCodes.length) {
                // The arrays double when full, to at least 16 entries.
                t.ensureCapacityArrays(Math.max(16, i << 1));
            }
            if (t.extras == null) {
                t.extras = new Vector();
            }
            t.typeCodes[i] = type;
            t.subCodes[i] = sub;
            t.xPositions[i] = (short) this.x;
            // y is provisional; finishLine moves the entry down to the line's bottom.
            t.yPositions[i] = this.lineTop;
            t.widths[i] = (short) w;
            t.heights[i] = h;
            t.parentIds[i] = (short) item;
            t.fontIndexes[i] = (short) this.font;
            t.colors[i] = this.color;
            t.imageSlots[i] = -1;
            // extras stays index-aligned with the arrays: one element per entry, null included.
            t.extras.addElement(text);
            t.capacity = (short) (i + 1);
            t.maxIndex = (short) i;
            this.x += w;
            if (h > this.lineHeight) {
                this.lineHeight = h;
            }
            if (this.x > t.viewWidth) {
                t.viewWidth = this.x;
            }
            // Any entry resets the break count, so a following break closes this line instead of
            // adding blank space.
            this.breaks = 0;
            this.laidOutHeight = this.lineTop + this.lineHeight;
            return i;
        }
    }

    private int addItem(PageItem c) {
        synchronized (this.table) {
            if (this.table.items == null) {
                this.table.items = new Vector();
            }
            this.table.items.addElement(c);
            // The returned item index is what entries keep in parentIds and fields keep in index.
            return this.table.items.size() - 1;
        }
    }

    // ======================================================================
    // Text and styles
    // ======================================================================

    /**
     * Text runs wrapped at spaces to the cell width; a link id makes them link text.
     */
    final void addText(char[] text, int linkId, int align) {
        int f = this.font;
        // One-shot bold and colour apply to this run only; font and colour are restored at the
        // end.
        if (this.onceBold) {
            this.font |= 1;
        }
        int c = this.color;
        if (this.onceColor != -2) {
            this.color = this.onceColor;
        }
        byte type = linkId == -1 ? T_TEXT : T_LINK;
        int h = StringUtil.getFontHeight(this.font);
        int n = text.length;
        int start = 0;
        while (start < n) {
            // Spaces at the start of a line are dropped.
            if (this.x == margin && text[start] == ' ') {
                start++;
                continue;
            }
            int room = this.right() - this.x;
            int end = start;
            int w = 0;
            int lastBreak = -1;
            int wAtBreak = 0;
            // Measures characters until a newline or until the room left on the line runs out.
            while (end < n && text[end] != '\n') {
                int cw = StringUtil.charWidth(this.font, text[end]);
                if (w + cw > room) {
                    break;
                }
                w += cw;
                end++;
                if (text[end - 1] == ' ') {
                    // Remembers the position after the last space so the run can break there.
                    lastBreak = end;
                    wAtBreak = w;
                }
            }
            if (end < n && text[end] != '\n') {
                // Breaks after the last space if there is one. Otherwise a line with content is
                // closed first. On an empty line too narrow for one character, one character is
                // forced so the loop always advances.
                if (lastBreak > start) {
                    end = lastBreak;
                    w = wAtBreak;
                } else if (this.x > margin) {
                    this.finishLine();
                    continue;
                } else if (end == start) {
                    w = StringUtil.charWidth(this.font, text[end]);
                    end++;
                }
            }
            if (end > start) {
                // The sub code is the low three style bits of the font.
                this.add(type, (byte) (this.font & 7), w, h, linkId, new String(text, start, end - start), align);
            }
            start = end;
            // A newline is consumed and ends the line; a full line is ended, and the spaces after
            // it are skipped.
            if (start < n && text[start] == '\n') {
                start++;
                this.finishLine();
            } else if (start < n) {
                this.finishLine();
                while (start < n && text[start] == ' ') {
                    start++;
                }
            }
        }
        this.font = f;
        this.color = c;
        this.onceBold = false;
        this.onceColor = -2;
    }

    final void addText(String text, int linkId) {
        if (text != null) {
            this.addText(text.toCharArray(), linkId, 0);
        }
    }

    /**
     * A label on a line of its own.
     */
    final void appendText(String text) {
        this.endLine();
        this.addText(text, -1);
        this.endLine();
    }

    private void push(int newFont) {
        this.styles.addElement(new int[]{this.font, this.color});
        this.font = newFont;
    }

    final void pushStyle(int style) {
        // Style bits are ORed in: font 0 with style 1 gives 1, and endStyle gives 0 back.
        this.push(this.font | (style & 7));
    }

    final void endStyle() {
        if (this.styles.size() > 0) {
            int[] s = (int[]) this.styles.lastElement();
            this.styles.removeElementAt(this.styles.size() - 1);
            // Only the font is restored; the colour is left to endFontGroup.
            this.font = s[0];
        }
    }

    /**
     * Gives back the colour that was in force before the last font group began.
     */
    final void endFontGroup() {
        if (this.styles.size() > 0) {
            // Reads the top entry without popping it; endStyle removes it.
            this.color = ((int[]) this.styles.lastElement())[1];
        }
    }

    /**
     * A MIDP font size (Font.SIZE_SMALL 8, MEDIUM 0, LARGE 16) for what follows.
     */
    final void setFontSize(int size) {
        // Sizes map to 0 small, 1 medium and 2 large; any size other than 8 or 16 counts as
        // medium.
        this.push(StringUtil.withSize(this.font, size == 16 ? 2 : (size == 8 ? 0 : 1)));
    }

    final void setHeadingStyle(int heading, int size) {
        // Any nonzero heading adds bold bit 1 on top of the size.
        this.push(StringUtil.withSize(this.font, size == 16 ? 2 : (size == 8 ? 0 : 1)) | (heading != 0 ? 1 : 0));
    }

    /**
     * 0xA1FFFFFF, and any colour with that alpha byte, is the default text colour.
     */
    final void setFontColor(int rgb) {
        // Other colours lose their alpha byte: 0xFF336699 becomes 0x336699.
        this.color = (rgb >>> 24) == 0xA1 ? -1 : (rgb & 0xFFFFFF);
    }

    /**
     * A colour for the next text only.
     */
    final void setColor(int rgb, boolean once) {
        if (once) {
            // Only the next addText call uses it, and that call resets it to -2.
            this.onceColor = rgb;
        } else {
            this.color = rgb;
        }
    }

    /**
     * Bold for the next text only.
     */
    final void setBold(boolean bold) {
        this.onceBold = bold;
    }

    // ======================================================================
    // Blocks, rules, anchors
    // ======================================================================

    final void beginBlock(boolean lineBreak, boolean keep) {
        if (lineBreak) {
            this.endLine();
        }
        // Remembers the block's top and its background, 0 until setBackgroundColor.
        this.blocks.addElement(new int[]{this.lineTop, 0});
    }

    /**
     * A background for the open block; 0 means none.
     */
    final void setBackgroundColor(int rgb, boolean block) {
        // Without an open block the colour is dropped.
        if (this.blocks.size() > 0) {
            ((int[]) this.blocks.lastElement())[1] = rgb;
        }
    }

    final void endBlock(boolean lineBreak) {
        if (lineBreak) {
            this.endLine();
        }
        if (this.blocks.size() == 0) {
            return;
        }
        int[] b = (int[]) this.blocks.lastElement();
        this.blocks.removeElementAt(this.blocks.size() - 1);
        // A background is added only when one is set and the block covers at least one finished
        // line.
        if (b[1] != 0 && this.lineTop > b[0]) {
            int keepX = this.x;
            int keepLine = this.lineHeight;
            int keepTop = this.lineTop;
            int c = this.color;
            this.color = b[1] & 0xFFFFFF;
            // The background spans the whole cell from x 0, from the block top to the current top:
            // top 40 and now 100 give height 60.
            this.x = 0;
            this.lineTop = b[0];
            int i = this.add(T_BLOCK, (byte) 0, this.table.cellW, keepTop - b[0], -1, null, 0);
            this.table.yPositions[i] = b[0];
            // Pen, line height and top go back, so the open line continues where it was.
            this.x = keepX;
            this.lineHeight = keepLine;
            this.lineTop = keepTop;
            this.laidOutHeight = keepTop;
            this.color = c;
            this.lineStart = this.table.capacity;
        }
    }

    /**
     * A horizontal rule on a line of its own; style 1 is solid, 0 dotted.
     */
    final void addRule(int width, int style, int rgb) {
        this.endLine();
        int c = this.color;
        // rgb 65793 selects the theme colour (-1); other colours lose their alpha byte.
        this.color = rgb == 65793 ? -1 : (rgb & 0xFFFFFF);
        // Height is the rule width, at least 1, plus 4: width 2 gives 6.
        this.add(T_RULE, (byte) style, this.width(), Math.max(width, 1) + 4, -1, null, 0);
        this.color = c;
        this.endLine();
    }

    /**
     * Marks a fragment target: its name points at the next entry's line.
     */
    final void addAnchor(String name) {
        // Stores the current line top, so a name given mid-line points at that line's top.
        // imageArrived moves it when an image above it grows.
        this.table.keyedCache.put(name, new Integer(this.lineTop));
    }

    // ======================================================================
    // Links and images
    // ======================================================================

    /**
     * A link item; the text and images added with its id belong to it.
     */
    final int startLink(int card, int action, boolean post, boolean variables, byte mode, byte[] url) {
        PageItem c = new PageItem((byte) 1, mode);
        c.valueData = url;
        c.index = card;
        c.value = action;
        c.flagged = variables;
        c.active = post;
        return this.addItem(c);
    }

    /**
     * A link slot for one image.
     */
    final int startLink(int card, boolean image, byte mode, byte[] url) {
        return this.startLink(card, -1, false, false, mode, url);
    }

    /**
     * An image; sizes may come negated, and 0 means unknown until the image arrives.
     */
    final void addImage(byte[] src, int width, int height, boolean centered, int linkId, byte[] alt) {
        width = Math.abs(width);
        height = Math.abs(height);
        boolean sized = width != 0 && height != 0;
        String altText = StringUtil.fromBytes(alt);
        if (!sized) {
            // Placeholder size is the alt text width plus 4, or 16 without alt text, and at least
            // 16 high.
            width = StringUtil.hasText(altText) ? StringUtil.getStringWidth(this.font, altText) + 4 : 16;
            height = Math.max(StringUtil.getFontHeight(this.font), 16);
        }
        // Too wide images scale to the line width and keep their aspect: 200x100 on a 116 line
        // gives 116x58.
        if (width > this.width()) {
            height = height * this.width() / width;
            width = this.width();
        }
        int i = this.addImageEntry(T_IMAGE, (byte) (linkId == -1 ? 0 : 1), width, height, linkId, src, centered ? 1 : 0, sized);
        if (StringUtil.hasText(altText)) {
            // Alt text is keyed by the entry index as an Integer; imageArrived only shifts String
            // keys, so these stay.
            this.table.keyedCache.put(new Integer(i), altText);
        }
    }

    /**
     * An image entry with a new slot in the table's image data; sized tells that the page gave
     * its size.
     */
    private int addImageEntry(byte type, byte sub, int w, int h, int item, byte[] src, int align, boolean sized) {
        int slot;
        synchronized (this.table) {
            // Both vectors grow together, so one slot indexes both.
            this.table.imageData.addElement(null);
            this.table.images.addElement(null);
            slot = this.table.imageData.size() - 1;
        }
        int i = this.add(type, sub, w, h, item, StringUtil.fromBytes(src), align);
        // Set after add, which leaves the slot at -1.
        this.table.imageSlots[i] = (short) slot;
        this.table.sizesGiven[i] = sized ? 1 : 0;
        return i;
    }

    /**
     * Puts an image of the program (an icon) into the entries whose address is key.
     */
    final void appendImage(String key, Image image) {
        synchronized (this.table) {
            PageTable t = this.table;
            for (int i = 0; i < t.capacity; i++) {
                // Matches by address text, so every entry with the same address gets the image.
                if (t.typeCodes[i] == T_IMAGE && key.equals(t.extras.elementAt(i))) {
                    t.images.setElementAt(image, t.imageSlots[i]);
                }
            }
        }
    }

    /**
     * Stores the bytes of an image that arrived and gives its entries the image's own size when
     * the page did not give one; the lines below move by the difference.
     */
    final void imageArrived(String src, byte[] data) {
        synchronized (this.table) {
            // Before end() the bytes are stored and queued, and sizes are left alone while lines
            // are still being laid out.
            if (!this.done) {
                this.arrived.addElement(new Object[]{src, data});
                for (int i = 0; this.table.typeCodes != null && i < this.table.capacity; i++) {
                    if (src.equals(this.table.extras.elementAt(i)) && this.table.imageSlots[i] >= 0) {
                        this.table.imageData.setElementAt(data, this.table.imageSlots[i]);
                    }
                }
                return;
            }
        }
        Image img = null;
        try {
            // Data that does not decode is dropped, and the entries keep their placeholder size.
            img = Image.createImage(data, 0, data.length);
        } catch (Throwable t) {
            return;
        }
        synchronized (this.table) {
            PageTable t = this.table;
            for (int i = 0; t.typeCodes != null && i < t.capacity; i++) {
                // Only image and image-button entries with this address are touched.
                if ((t.typeCodes[i] != T_IMAGE && t.typeCodes[i] != T_IMAGE_BUTTON) || !src.equals(t.extras.elementAt(i))) {
                    continue;
                }
                t.imageData.setElementAt(data, t.imageSlots[i]);
                t.images.setElementAt(null, t.imageSlots[i]);
                // A size given by the page wins over the image's own size.
                if (t.sizesGiven[i] == 1) {
                    continue;
                }
                int w = img.getWidth();
                int h = img.getHeight();
                if (w > this.width()) {
                    h = h * this.width() / w;
                    w = this.width();
                }
                // No change in size means nothing else has to move.
                if (t.widths[i] == w && t.heights[i] == h) {
                    continue;
                }
                int dh = h - t.heights[i];
                int dw = w - t.widths[i];
                int top = t.yPositions[i];
                int bottom = top + t.heights[i];
                t.widths[i] = (short) w;
                t.heights[i] = h;
                t.images.setElementAt(null, t.imageSlots[i]);
                for (int j = 0; j < t.capacity; j++) {
                    if (j == i) {
                        continue;
                    }
                    // Entries at or below the old bottom move down by the height change; entries
                    // beside it and to the right move by the width change.
                    if (t.yPositions[j] >= bottom) {
                        t.yPositions[j] += dh;
                    } else if (t.yPositions[j] + t.heights[j] > top && t.xPositions[j] > t.xPositions[i]) {
                        t.xPositions[j] += dw;
                    }
                }
                for (java.util.Enumeration e = t.keyedCache.keys(); e.hasMoreElements();) {
                    Object k = e.nextElement();
                    Object y = t.keyedCache.get(k);
                    // Anchor tops below the image follow it; keys starting with "wml:" are left
                    // alone.
                    if (k instanceof String && !((String) k).startsWith("wml:") && y instanceof Integer && ((Integer) y).intValue() >= bottom) {
                        t.keyedCache.put(k, new Integer(((Integer) y).intValue() + dh));
                    }
                }
                t.viewHeight += dh;
                // The pen moves too, so anything added later stays below.
                this.lineTop += dh;
                this.laidOutHeight = this.lineTop;
                t.yPositions[i] = top;
            }
        }
    }

    final void addEmbed(String url) {
        PageItem c = new PageItem(T_EMBED);
        c.valueData = StringUtil.toBytes(url);
        // The label is the last path segment; an address ending in '/' gives an empty label.
        c.label = url.substring(url.lastIndexOf('/') + 1);
        int item = this.addItem(c);
        // Width is the label plus 8, at most the line.
        this.add(T_EMBED, (byte) 0, Math.min(this.width(), StringUtil.getStringWidth(this.font, c.label) + 8), StringUtil.getFontHeight(this.font) + 4, item, c.label, 0);
    }

    // ======================================================================
    // Forms and WML actions
    // ======================================================================

    /**
     * A form or action item; fields and postfields carry its index.
     */
    final int openForm(byte[] action, byte[] enctype, byte[] charset, byte method, byte mode) {
        PageItem c = new PageItem((byte) 3, method);
        c.valueData = action;
        c.keyData = enctype;
        c.rawBytes = charset;
        // value keeps the mode; the method is the sub tag.
        c.value = mode;
        return this.addItem(c);
    }

    final int addGo(byte[] href, byte[] enctype, byte[] charset, byte method, byte mode, byte sendReferer) {
        int i = this.openForm(href, enctype, charset, method, mode);
        ((PageItem) this.table.items.elementAt(i)).buffer[1] = sendReferer;
        return i;
    }

    private int fieldHeight() {
        return StringUtil.getFontHeight(this.font) + 4;
    }

    /**
     * A text, password (mode 1) or text-area (mode 18) field of a form.
     */
    final void addInput(byte[] name, byte[] value, byte[] id, int a, int b, int maxLength, int mode, int formId, int card, boolean disabled) {
        PageItem c = new PageItem(T_INPUT, (byte) mode);
        c.keyData = name;
        c.valueData = value;
        c.text = value == null ? "" : StringUtil.fromBytes(value);
        c.label = StringUtil.fromBytes(id);
        c.index = formId;
        // For inputs, value holds the maximum length.
        c.value = maxLength;
        c.enabled = !disabled;
        int item = this.addItem(c);
        // A text area (18) takes the full line and three field heights. Other fields take two
        // thirds, at least 40 and at most the line: a 116 line gives 77.
        int w = mode == 18 ? this.width() : Math.min(this.width(), Math.max(this.width() * 2 / 3, 40));
        int h = mode == 18 ? this.fieldHeight() * 3 : this.fieldHeight();
        this.add(T_INPUT, (byte) mode, w, h, item, null, 0);
    }

    /**
     * A WML input; its value is the variable of its name when the window has one.
     */
    final void addInput(byte[] name, String value, byte[] id, int a, int b, int maxLength, int password, int action, int card, boolean multiline, boolean disabled, int flags) {
        // A window variable with the field's name overrides the given value.
        if (this.table.owner instanceof BrowserPage && name != null) {
            Object v = ((BrowserPage) this.table.owner).variables.get(StringUtil.fromBytes(name));
            if (v != null) {
                value = v.toString();
            }
        }
        // The password argument becomes the mode, so 1 gives a password field; formId is -1 here.
        this.addInput(name, StringUtil.toBytes(value), id, a, b, maxLength, password, -1, card, disabled);
        ((PageItem) this.table.items.lastElement()).buffer[0] = (byte) flags;
    }

    /**
     * A hidden field of a form, or a postfield of a WML action; nothing is drawn.
     */
    final void addHiddenField(byte[] name, byte[] value, int formId, byte[] id) {
        PageItem c = new PageItem((byte) 5);
        c.keyData = name;
        c.text = StringUtil.fromBytes(value);
        c.index = formId;
        // No entry is added, so the field is never drawn or focused.
        this.addItem(c);
    }

    /**
     * A file field: its text is the path picked on the phone.
     */
    final void addFileField(byte[] name, int formId, byte[] id) {
        PageItem c = new PageItem(T_INPUT, (byte) 3);
        c.keyData = name;
        c.text = "";
        c.index = formId;
        c.enabled = true;
        int item = this.addItem(c);
        this.add(T_INPUT, (byte) 3, Math.min(this.width(), Math.max(this.width() * 2 / 3, 40)), this.fieldHeight(), item, null, 0);
    }

    /**
     * An image that sends its form (or runs its WML action).
     */
    final void addImageField(int formId, byte[] name, byte[] id, byte[] src, byte[] alt, int width, int height, boolean disabled) {
        PageItem c = new PageItem(T_IMAGE_BUTTON, (byte) 4);
        c.keyData = name;
        c.valueData = src;
        c.index = formId;
        int item = this.addItem(c);
        width = Math.abs(width);
        height = Math.abs(height);
        boolean sized = width != 0 && height != 0;
        // Without a given size it is 16x16 until the image arrives.
        if (!sized) {
            width = 16;
            height = 16;
        }
        this.addImageEntry(T_IMAGE_BUTTON, (byte) 0, Math.min(width, this.width()), height, item, src, 0, sized);
    }

    /**
     * A button: kind 4 sends its form or runs its action, 5 resets the form. WML do and anchor
     * elements come as buttons whose id is "wml:do" or "wml:anchor"; an anchor is drawn as a link.
     */
    final void addButton(byte[] name, byte[] value, byte[] src, int formId, int kind, byte[] flags, byte[] id) {
        String idText = StringUtil.fromBytes(id);
        boolean anchor = "wml:anchor".equals(idText);
        byte sub = (byte) (anchor ? 6 : ("wml:do".equals(idText) ? 7 : kind));
        PageItem c = new PageItem(T_BUTTON, sub);
        // WML do and anchor buttons carry no name.
        c.keyData = "wml:do".equals(idText) || anchor ? null : name;
        c.valueData = value;
        // An empty value falls back to a common label: index 1 for reset, 0 otherwise.
        c.label = value != null && value.length > 0 ? StringUtil.fromBytes(value) : WebClient.commonLabels[kind == 5 ? 1 : 0];
        c.index = formId;
        // Bit 2 of the first flags byte disables the button.
        c.enabled = flags == null || (flags[0] & 2) == 0;
        int item = this.addItem(c);
        if (anchor) {
            // An anchor becomes link text whose link id is its item index.
            this.addText(c.label.toCharArray(), item, 0);
            return;
        }
        this.add(T_BUTTON, sub, buttonWidth(this.table, this.font, c.label), this.fieldHeight(), item, c.label, 0);
    }

    /**
     * The width of a button: its label and a margin, at most the line's.
     */
    static short buttonWidth(PageTable t, int font, String label) {
        // Label width plus 10, capped at the line width and never below 8.
        return (short) Math.min(Math.max(t.cellW - margin * 2, 8), StringUtil.getStringWidth(font, label) + 10);
    }

    /**
     * A checkbox (kind 2) or radio (kind 3).
     */
    final void addCheckable(byte[] name, byte[] value, int formId, boolean checked, int kind, byte[] id, boolean multiple, boolean disabled) {
        PageItem c = new PageItem(T_CHECK, (byte) kind);
        c.keyData = name;
        c.valueData = value;
        c.active = checked;
        // flagged keeps the state the page gave, next to active.
        c.flagged = checked;
        c.index = formId;
        c.enabled = !disabled;
        int item = this.addItem(c);
        int h = StringUtil.getFontHeight(this.font);
        // The box is one font height high and 4 wider than high.
        this.add(T_CHECK, (byte) kind, h + 4, h, item, null, 0);
    }

    /**
     * A select of a form or of the bookmark forms; options are {text, value bytes, Boolean
     * selected}.
     */
    final void addSelect(byte[] name, byte[] id, boolean multiple, boolean disabled, int formId, int card, byte selected, Vector options, int width) {
        PageItem c = new PageItem((byte) 41);
        c.keyData = name;
        c.index = formId;
        c.flagged = multiple;
        c.enabled = !disabled;
        // Without options the value is -1, so nothing is sent.
        c.value = options == null || options.size() == 0 ? -1 : selected;
        for (int i = 0; options != null && i < options.size(); i++) {
            Object[] o = (Object[]) options.elementAt(i);
            c.entries.addElement(o);
            // When selected is 0, the last option marked selected wins.
            if (selected == 0 && o.length > 2 && o[2] instanceof Boolean && ((Boolean) o[2]).booleanValue()) {
                c.value = i;
            }
        }
        // buffer[2] keeps the starting choice as a byte.
        c.buffer[2] = (byte) c.value;
        int item = this.addItem(c);
        // At least 40 wide, at most the line.
        this.add(T_SELECT, (byte) 0, Math.min(this.width(), Math.max(width, 40)), this.fieldHeight(), item, null, 0);
    }

    /**
     * A WML select: options are {text, value bytes, onpick address, onpick event}.
     */
    final void addSelect(byte[] name, byte[] value, boolean multiple, int card, int action, byte selected, Vector options, int width) {
        // The name doubles as the id, and there is no form (-1).
        this.addSelect(name, name, multiple, false, -1, card, selected, options, width);
        PageItem c = (PageItem) this.table.items.lastElement();
        c.valueData = value;
        // The given index counts only when in range, else 0, and it overrides options marked
        // selected.
        c.value = options == null || options.size() == 0 ? -1 : (selected < options.size() ? selected : 0);
        c.buffer[2] = (byte) c.value;
    }

    // ======================================================================
    // List rows
    // ======================================================================

    private int rowHeight() {
        // Rows are at least 19 high: a 12 font gives 19, a 20 font gives 24.
        return Math.max(StringUtil.getFontHeight(this.font), 15) + 4;
    }

    /**
     * A file manager row (-121): sub 1 for folders and the ".." row, 0 for files.
     */
    final void addFileRow(TreeNode node) {
        this.endLine();
        // The parity of the level chooses the sub code, so odd levels are folders and the ".."
        // row.
        PageItem c = new PageItem((byte) -121, (byte) (node.level & 1));
        c.label = node.label;
        c.name = node.name;
        c.buffer[0] = node.level;
        int item = this.addItem(c);
        // A row spans the line inside both margins.
        this.add((byte) -121, c.subtag, this.table.cellW - 2 * margin, this.rowHeight(), item, null, 0);
        this.endLine();
    }

    /**
     * A bookmark row (-120): sub 1 for folders and the ".." row, 0 for bookmarks.
     */
    final void addBookmarkRow(TreeNode node) {
        this.endLine();
        PageItem c = new PageItem((byte) -120, (byte) (node.level & 1));
        c.label = node.name;
        c.valueData = StringUtil.toBytes(node.label);
        c.index = node.id;
        c.buffer[0] = node.level;
        int item = this.addItem(c);
        this.add((byte) -120, c.subtag, this.table.cellW - 2 * margin, this.rowHeight(), item, null, 0);
        this.endLine();
        // The padding comes after the row's line ends, so it lies below the row.
        this.lineTop += paddingBottom;
    }

    // ======================================================================
    // WML cards and simple tables
    // ======================================================================

    final int startCardIndex() {
        // Returns the count before adding one, so cards are numbered from 0.
        return this.cardCount++;
    }

    final void endTemplate() {
        this.endLine();
    }

    final void startTable() {
        this.endLine();
    }

    final void startRow() {
        this.endLine();
    }

    /**
     * Cells of a row follow one another on the line while they fit.
     */
    final void startCell() {
        if (this.x > margin) {
            // A 4-pixel gap between cells; the first cell of a line gets none.
            this.x += 4;
        }
    }

    final void endCell() {
    }

    final void endTable() {
        this.endLine();
    }
}
