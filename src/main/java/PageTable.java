import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A page layout table. Per-entry data is kept in parallel arrays indexed by entry number. It also
 * keeps a slot stack, a tag list, a key/value pair table and lazily decoded images, and reset()
 * lets one instance be reused.
 */
public final class PageTable {

    /**
     * Delegates with the screen's top offset and viewport size, so a new table always starts sized
     * to the full viewport.
     */
    public PageTable() { this(0, Screen.topOffset, Screen.viewportWidth, Screen.viewportHeight); }

    /**
     * The first argument is ignored; origin X is always set to 0.
     */
    private PageTable(int a, int b, int c, int d) {
        // The anchor starts as the full viewport width and height, so getAnchorState() returns 0
        // for a new table.
        setPosition(0, b, c, d);
        // Cell and view widths leave room for the scrollbar, while their heights keep the full
        // viewport height.
        setCell(c - Screen.scrollbarWidth, d);
        setView(c - Screen.scrollbarWidth, d);
    }

    // ---- Fields ----

    String name = null;
    String label = null;
    
    boolean modified = false;
    
    /** Item flags, see addFlag() */
    byte flags = 0;

    TableOwner owner = null;
    /** Rendering state: bit 2 is set by reset() and toggleMode(), bit 4 is tested by canScale() */
    byte state = 2;
    
    int index = 0;
    short lastIndex = -1;
    /** Copy of lastIndex taken by reset() */
    short savedIndex = -1;
    /** Cache flags: bit 1 = close streams on flush, bit 4 = collapsed mode, bit 8 = trimmed */
    byte cacheFlags = 0;
    /**
     * Sentinel checksum; reset() restores this same value, so both places must change together.
     */
    int checksum = -1140850689;

    int count = 0;
    
    // ---- Stream pair ----
    ByteStream outStream = null;
    byte[] outBytes = null;
    ByteStream inStream = null;
    byte[] inBytes = null;
    
    // ---- Per-entry arrays ----
    /** Number of entries laid out; the arrays may be longer */
    short capacity = 0;
    /**
     * Highest used entry index; -1 means no entry yet, and reset() restores that value.
     */
    short maxIndex = -1;
    /**
     * All per-entry arrays are null until the first ensureCapacityArrays() call and after reset().
     * They are always resized together to the same length.
     */
    byte[] typeCodes = null;
    byte[] subCodes = null;
    short[] xPositions = null;
    int[] yPositions = null;
    short[] widths = null;
    int[] heights = null;
    short[] fontIndexes = null;
    int[] sizesGiven = null;
    int[] colors = null;
    short[] imageSlots = null;
    short[] parentIds = null;
    short[] alphaValues = null;

    /**
     * reset() clears this table and then replaces it, so any outside holder of the old reference
     * is left with an empty table.
     */
    public Hashtable keyedCache = new Hashtable();
    public Hashtable secondaryCache = null;
    
    // ---- Extra Slot arrays ----
    short[] slotIds = new short[10];
    /**
     * slotIds and slotValues always share one length, and addSlot() doubles both at once.
     */
    Object[] slotValues = new Object[10];
    /** Top of slot stack (-1 = empty) */
    private short topIndex = -1;
    
    short minCount = 0;
    short maxSize = -1;
    /**
     * lengths, offsets and tags are grown together by ensureSizeA(); minCount records their shared
     * length.
     */
    int[] lengths = null;
    int[] offsets = null;
    short[] tags = null;
    
    /** Number of tags stored in orders */
    short size = 0;
    short fillCount = 0;
    
    // Object arrays
    /** Raw image bytes, decoded on demand */
    Vector imageData = null;
    /** Decoded Image objects (lazy) */
    Vector images = null;
    Vector extras = null;
    
    /**
     * keys and orders double together in addTag(); size counts only the entries written to orders.
     */
    short[] keys = null;
    short[] orders = null;
    Vector items = null;
    byte[] rawData = null;
    
    byte modeA = 0;
    /** Dirty flags: bit 2 = image data released */
    byte dirtyFlags = 0;
    
    short pos = 0;
    byte bits = 0;
    
    Vector pending = null;
    Vector queue = null;
    
    byte mode = 0;
    byte defaultMode = 3;
    byte phase = 0;

    // ---- Controller ----
    
    Controller controller = null;

    /** The request that produced this table (its address); null for internal lists. */
    Object request = null;

    public Vector events = null;

    public int tileCount = -1;

    public short minX = -1;
    public short minY = -1;
    public int zoom = 0;

    public short maxX = -1;
    public short maxY = -1;
    public short alignX = -1;
    public Vector children = new Vector();

    public Vector tabs = null;

    // ---- State ----
    public Image image = null;
    public Vector selection = null;
    /** Key/value table: element 0 holds the used length, pairs start at index 2 */
    private int[] pairs = null;

    // ---- Layout ----
    public byte defaultX = Align.DEFAULT_X;
    public byte defaultY = Align.DEFAULT_Y;
    public int viewWidth = 0;
    public int viewHeight = 0;

    public int scrollX = 0;
    public int scrollPos = 0;
    public int baseX = 0;
    public int baseY = 0;
    public int dragX = 0;
    public int dragY = 0;
    /**
     * reset() restores gapX, padding, the alpha pair, zoomLevel and the direction bytes to these
     * same values, so both places must change together.
     */
    public int gapX = 0x14;
    public int gapY = 0;
    public int padding = 0x14;
    public int frame = 0;

    public byte alphaMin = 0x68;
    public byte alphaMax = 0x68;
    
    public short originX = 0;
    
    public short originY = 0;
    
    public short anchorX = 0;
    
    public short anchorY = 0;
    
    public short cellW = 0;
    
    public short cellH = 0;
    
    public int baseline = 0;

    public int pivotX = 0;

    public int pivotY = 0;

    public int scale = 0;

    /** Zoom factor, 256 = 1.0x */
    public short zoomLevel = 256;
    public byte dirAdjust = 0;
    public byte dirDefault = 1;



    // ======================================================================
    // Flags
    // ======================================================================

    public final void addFlag(int v) { flags |= v; }
    public final boolean isLocked() { return StringUtil.hasFlag(flags, 4); }
    public final boolean isLoaded() { return StringUtil.hasFlag(bits, 1); }
    /**
     * A null queue counts as empty; only two or more queued items return true.
     */
    public final boolean hasMultipleItems() { return queue != null && queue.size() > 1; }
    public final boolean hasController() { return StringUtil.hasFlag(bits, 2) && controller != null; }
    public final boolean isAnimating() { return StringUtil.hasFlag(bits, 4); }
    public final boolean isHidden() { return StringUtil.hasFlag(bits, 8); }
    /**
     * The value must be non-null. The back-reference lets the controller reach this table, and
     * hasController() needs both bit 2 and a non-null controller.
     */
    public final void setController(Controller value) { bits |= 2; controller = value; controller.target = this; }

    // ======================================================================
    // Stream Management
    // ======================================================================

    /**
     * Copy the write/read streams into raw byte arrays.
     * If cache flag bit 1 is set, the streams are converted and closed;
     * otherwise only their buffers are taken and the streams stay open.
     */
    public final void flushStreams() {
        // With bit 1 set, the streams are converted and closed; otherwise only their backing
        // buffers are borrowed and the streams stay open.
        if (StringUtil.hasFlag(cacheFlags, 1)) {
            // A failure partway through keeps any stream that is still non-null, so the catch
            // branch falls back to its raw buffer.
            try {
                if (outStream != null) {
                    outBytes = outStream.toByteArray();
                    outStream.close();
                    outStream = null;
                }
                if (inStream != null) {
                    inBytes = inStream.toByteArray();
                    inStream.close();
                    inStream = null;
                }
            } catch (Throwable t) {
                // Conversion or close failed -- fall back to the raw buffers
                if (outStream != null) outBytes = outStream.getBuffer();
                if (inStream != null) inBytes = inStream.getBuffer();
            }
        } else {
            if (outStream != null) outBytes = outStream.getBuffer();
            if (inStream != null) inBytes = inStream.getBuffer();
        }
    }

    // ======================================================================
    // Dynamic Resize Helpers
    // ======================================================================

    /**
     * Grow the lengths/offsets/tags arrays to hold at least {@code size} entries.
     */
    public final void ensureSizeA(int size) {
        // This only ever grows; a size at or below minCount does nothing.
        if (size <= minCount) return;
        lengths = copyIntArray(lengths, size, -1);
        offsets = copyIntArray(offsets, size, -1);
        tags = copyShortArray(tags, size, -1);
        // minCount is updated only after all three copies succeed. If an allocation throws, the
        // old size stays, and the next call repeats the growth.
        minCount = (short) size;
        // Explicit collection after allocation, so the old arrays can be reclaimed on small heaps.
        System.gc();
    }

    // ======================================================================
    // Universal Array Copy
    // ======================================================================

    /**
     * Generic array copy: allocates a new array of the same type and copies newSize elements.
     * Returns null for unsupported array types; copy errors are ignored.
     */
    private static final Object copyArray(Object src, int newSize, int padVal) {
        // Any array type other than byte, short, int or long yields null, which callers would then
        // store in place of the array.
        Object dst = null;
        if (src instanceof byte[])  dst = new byte[newSize];
        else if (src instanceof short[]) dst = new short[newSize];
        else if (src instanceof int[])   dst = new int[newSize];
        else if (src instanceof long[])  dst = new long[newSize];
        if (dst == null) return null;
        // If newSize is larger than the source, arraycopy throws and the copy is swallowed,
        // leaving an all-zero array of newSize.
        try { System.arraycopy(src, 0, dst, 0, newSize); } catch (Exception e) {}
        return dst;
    }

    // ======================================================================
    // Typed Array Copy Helpers
    // ======================================================================

    /** Create int[] of size with fill and copy. */
    public static final int[] copyIntArray(int[] src, int newSize, int padVal) {
        int[] dst = new int[newSize];
        // A pad of 0 skips the fill because new arrays already start as zero. New slots read -1
        // when -1 is passed.
        if (padVal != 0) StringUtil.fill(dst, padVal);
        // This copies at most newSize elements; a shorter array keeps the first ones.
        if (src != null) System.arraycopy(src, 0, dst, 0, Math.min(src.length, newSize));
        return dst;
    }
    /** Create short[] of size with fill and copy. */
    public static final short[] copyShortArray(short[] src, int newSize, int padVal) {
        short[] dst = new short[newSize];
        if (padVal != 0) StringUtil.fill(dst, (short) padVal);
        if (src != null) System.arraycopy(src, 0, dst, 0, Math.min(src.length, newSize));
        return dst;
    }
    /** Create byte[] of size with fill and copy. */
    public static final byte[] copyByteArray(byte[] src, int newSize, byte padVal) {
        byte[] dst = new byte[newSize];
        // Unlike the int and short helpers, this always fills, even when the pad is 0.
        StringUtil.fill(dst, padVal);
        if (src != null) System.arraycopy(src, 0, dst, 0, Math.min(src.length, newSize));
        return dst;
    }
    /** Create Object[] of size and copy. */
    public static final Object[] copyObjectArray(Object[] src, int newSize) {
        Object[] dst = new Object[newSize];
        // The whole source is copied, so newSize must be at least src.length. This helper only
        // grows.
        if (src != null) System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    // ======================================================================
    // Dynamic Resize Helpers
    // ======================================================================

    /**
     * Resize all per-entry parallel arrays when a new index exceeds capacity.
     */
    public final void ensureCapacityArrays(int newIdx) {
        // This runs only when newIdx exceeds capacity, the entries in use, which the layout keeps.
        // Every parallel array gets length newIdx and keeps its first entries.
        if (newIdx <= capacity) return;
        typeCodes     = copyByteArray(typeCodes, newIdx, (byte) -1);
        subCodes      = copyByteArray(subCodes, newIdx, (byte) -1);
        xPositions      = copyShortArray(xPositions, newIdx, -1);
        yPositions     = copyIntArray(yPositions, newIdx, -1);
        widths       = copyShortArray(widths, newIdx, -1);
        heights       = copyIntArray(heights, newIdx, -1);
        fontIndexes  = copyShortArray(fontIndexes, newIdx, -1);
        sizesGiven  = copyIntArray(sizesGiven, newIdx, -1);
        colors = copyIntArray(colors, newIdx, -1);
        imageSlots = copyShortArray(imageSlots, newIdx, -1);
        parentIds = copyShortArray(parentIds, newIdx, -1);
        // Alpha values pad with 0 while all other per-entry arrays pad with -1 to mark unused
        // entries.
        alphaValues    = copyShortArray(alphaValues, newIdx, 0);
        System.gc();
    }

    /**
     * Push a (key, value) pair onto the extra slot stack.
     * Returns the slot index, or -1 when value is null.
     */
    public final int addSlot(int key, int[] value) {
        // A null value pushes nothing and leaves topIndex unchanged.
        if (value == null) return -1;
        // Doubles both arrays when the top slot is used, e.g. 10 to 20 to 40; ids pad with -1.
        if (topIndex == slotIds.length - 1) {
            int newSize = slotIds.length << 1;
            slotIds  = copyShortArray(slotIds, newSize, -1);
            slotValues = copyObjectArray(slotValues, newSize);
        }
        // The key is stored as a short, so keys outside the short range wrap.
        slotIds[++topIndex]    = (short) key;
        slotValues[topIndex] = value;
        // The returned index stays valid until reset() replaces the slot arrays.
        return topIndex;
    }

    /**
     * Append a tag, doubling the tag arrays when they are full.
     */
    public final void addTag(int rawData) {
        // orders must be non-null before the first call, since there is no lazy creation here.
        // keys is doubled in step with it but never written.
        if (size == orders.length) {
            int newSize = orders.length << 1;
            orders = copyShortArray(orders, newSize, -1);
            keys = copyShortArray(keys, keys.length << 1, -1);
        }
        // The tag is truncated to a short.
        orders[size++] = (short) rawData;
    }

    // ======================================================================
    // Memory Release (trimAll / releaseImages)
    // ======================================================================

    /**
     * Shrink all parallel arrays to their fill size, then free memory.
     * Skipped once cache flag bit 8 is set.
     */
    public final void trimAll() {
        // Bit 8 marks a finished trim, so this runs at most once until reset() clears cacheFlags.
        if (StringUtil.hasFlag(cacheFlags, 8)) return;
        try {
            // Shrink Vector backings
            if (pending != null) pending.trimToSize();
            if (items != null)  items.trimToSize();
            if (images != null)   images.trimToSize();
            if (imageData != null)     imageData.trimToSize();
            if (extras != null)  extras.trimToSize();
            if (children != null)   children.trimToSize();
            if (events != null)      events.trimToSize();
            // Shrink per-entry primitive arrays to capacity
            if (typeCodes != null)     typeCodes = (byte[]) copyArray(typeCodes, capacity, 0);
            if (subCodes != null)     subCodes = (byte[]) copyArray(subCodes, capacity, 0);
            if (xPositions != null)     xPositions = (short[]) copyArray(xPositions, capacity, 0);
            if (yPositions != null)     yPositions = (int[]) copyArray(yPositions, capacity, 0);
            if (widths != null)    widths = (short[]) copyArray(widths, capacity, 0);
            if (heights != null)    heights = (int[]) copyArray(heights, capacity, 0);
            if (fontIndexes != null) fontIndexes = (short[]) copyArray(fontIndexes, capacity, 0);
            if (sizesGiven != null) sizesGiven = (int[]) copyArray(sizesGiven, capacity, 0);
            if (colors != null)colors = (int[]) copyArray(colors, capacity, 0);
            if (imageSlots != null) imageSlots = (short[]) copyArray(imageSlots, capacity, 0);
            if (parentIds != null) parentIds = (short[]) copyArray(parentIds, capacity, 0);
            if (alphaValues != null)    alphaValues = (short[]) copyArray(alphaValues, capacity, 0);
            // Shrink the pair table to its used length
            if (pairs != null) pairs = (int[]) copyArray(pairs, pairs[0] + 2, 0);
            StringUtil.freeMemory();
            // This is set only after every step succeeds; a throw leaves the flag clear, so a
            // later call retries.
            cacheFlags |= 8;
        } catch (Throwable t) {
            // ignore failures while trimming
        }
    }

    // ======================================================================
    // Image / Selection Release
    // ======================================================================

    /**
     * Release decoded Image objects and the single image reference.
     * Skipped when the mode is 999.
     */
    public final void releaseImages() {
        // Mode 999 keeps its images; keepLevel is consulted on every release.
        if (StringUtil.keepLevel(this) == 999) return;
        this.image = null;
        clearVector(this.images);
    }

    /**
     * Release the raw image data once, marking it with dirty flag bit 2.
     */
    public final void releaseImageData() {
        // Bit 2 prevents a second clear until reset() clears dirtyFlags for the refilled table.
        if (StringUtil.hasFlag(dirtyFlags, 2) || StringUtil.keepLevel(this) == 999) return;
        // The flag is set before clearing, so even a partial clear counts as released.
        dirtyFlags |= 2;
        clearVector(imageData);
    }

    /**
     * Null out all entries in a Vector (bulk clear).
     * Guards against null or empty Vector.
     */
    private static void clearVector(Vector v) {
        // The size is read once, since entries are nulled in place and the size never changes
        // during the loop.
        if (v == null || v.size() == 0) return;
        int size = v.size();
        for (int i = 0; i < size; i++) {
            // Entries are nulled rather than removed, so indexes still line up with imageData and
            // the per-entry arrays.
            v.setElementAt(null, i);
        }
    }

    // ======================================================================
    // Full Reset
    // ======================================================================

    /**
     * Reset all state.
     * When {@code force} is true, the mode guard is skipped.
     */
    public final int reset(boolean force) {
        // Returns -1 without changing anything in mode 999 unless forced; otherwise it returns 0.
        if (!force && StringUtil.keepLevel(this) == 999) return -1;
        // Per-entry fields
        this.name = null;
        this.label = null;
        this.modified = false;
        // Only the view height is cleared; viewWidth, the cell size, origin and anchor keep their
        // values across a reset.
        this.viewHeight = 0;
        this.lastIndex = -1;
        this.checksum = -1140850689;
        this.count = 0;
        // Stream pair
        if (this.outStream != null) {
            // If close throws, the field stays non-null; outBytes is still dropped below.
            try { this.outStream.close(); this.outStream = null; } catch (Exception e) {}
        }

        this.outBytes = null;
        if (this.inStream != null) {
            try { this.inStream.close(); this.inStream = null; } catch (Exception e) {}
        }

        this.inBytes = null;
        // Per-entry arrays
        this.capacity = 0;
        this.maxIndex = -1;
        this.typeCodes = null;
        this.subCodes = null;
        this.xPositions = null;
        this.yPositions = null;
        this.widths = null;
        this.heights = null;
        this.fontIndexes = null;
        this.sizesGiven = null;
        this.colors = null;
        this.imageSlots = null;
        this.parentIds = null;
        this.alphaValues = null;
        // Extra slot arrays
        this.topIndex = -1;
        this.slotIds = null;
        // The fresh 10-entry arrays match the field initialisers, so addSlot() doubling starts
        // again from 10.
        this.slotIds = new short[10];
        this.slotValues = null;
        this.slotValues = new Object[10];
        this.minCount = 0;
        this.maxSize = -1;
        this.lengths = null;
        this.offsets = null;
        this.tags = null;
        this.size = 0;
        this.fillCount = 0;
        // Object arrays & singles
        releaseImages();
        releaseImageData();
        this.images = null;
        this.imageData = null;
        this.extras = null;
        this.orders = null;
        this.keys = null;
        this.items = null;
        this.rawData = null;
        this.pending = null;
        this.events = null;
        // These are cleared only after releaseImageData() has set dirty bit 2, so the refilled
        // table can release its image data again. Clearing cacheFlags also drops the trimmed and
        // collapsed bits.
        this.cacheFlags = 0;
        this.dirtyFlags = 0;
        this.children = null;
        // children is never left null after a reset, unlike the other vectors, which stay null
        // until refilled.
        this.children = new Vector();
        this.tabs = null;
        this.keyedCache.clear();
        this.keyedCache = new Hashtable();
        this.baseY = 0;
        this.scrollPos = 0;
        // lastIndex was already set to -1 above, so savedIndex always becomes -1 here.
        this.savedIndex = this.lastIndex;
        // Only bit 2 is set here; bit 4, which canScale() tests, keeps its value across a reset.
        this.state |= 2;
        this.image = null;
        // The vector is emptied before it is dropped, so any outside holder of it also sees it
        // empty.
        if (this.selection != null) {
            this.selection.removeAllElements();
            this.selection = null;
        }
        this.pairs = null;
        this.scrollX = 0;
        this.scrollPos = 0;
        this.baseX = 0;
        this.baseY = 0;
        this.gapX = 0x14;
        this.gapY = 0;
        this.padding = 0x14;
        this.frame = 0;
        this.alphaMin = 0x68;
        this.alphaMax = 0x68;
        this.baseline = 0;
        this.pivotX = 0;
        this.pivotY = 0;
        this.scale = 0;
        this.zoomLevel = 256;
        this.dirAdjust = 0;
        this.dirDefault = 1;
        StringUtil.freeMemory();
        return 0;
    }

    // ======================================================================
    // Element Access
    // ======================================================================

    public final void setName(String n) {
        this.name = n;
        // The owner's name is kept in step with this table's name, including null.
        if (this.owner != null) this.owner.name = this.name;
    }

    /** Load the image at index, retrying once after freeing memory; falls back to the placeholder image. */
    public final Image getImage(int index) {
        Image img = null;
        try {
            img = loadImage(index);
        } catch (OutOfMemoryError o) {
            // This is a single retry after asking Screen to free memory. A second failure of any
            // kind leaves img null and ends in the placeholder.
            try { Screen.releaseMemory(1, this); } catch (Throwable th) {}
            try { img = loadImage(index); } catch (Throwable th) {}
        } catch (Throwable t) { img = null; }
        // Never returns null; callers cannot tell the placeholder apart from a real load failure.
        if (img == null) img = StringUtil.placeholderImage;
        return img;
    }
    private Image loadImage(int index) {
        Image result = null;
        try {
            // An index outside the images range is caught below and yields null.
            Image cached = (Image) this.images.elementAt(index);
            result = cached;
            if (cached == null) {
                byte[] data = (byte[]) this.imageData.elementAt(index);
                if (data != null) {
                    try {
                        // The decoded or scaled image is never stored into images, so each call
                        // with an empty cache slot decodes the bytes again.
                        Image created = Image.createImage(data, 0, data.length);
                        result = created;
                        // Scaling happens only in collapsed mode or while a direction change is
                        // pending. Each side is clamped to at least 1 pixel.
                        if (created != null && this.needsRedraw()) {
                            // scaleDepth and scaleHeight use the same zoomLevel arithmetic, so the
                            // swapped names do not change the result.
                            int scaledH = this.scaleDepth(created.getHeight());
                            int scaledW = this.scaleHeight(created.getWidth());
                            scaledH = java.lang.Math.max(scaledH, 1);
                            result = StringUtil.scaleImage(created, java.lang.Math.max(scaledW, 1), scaledH, 1, true);
                        }
                    } catch (Exception e) { this.imageData.setElementAt(null, index); }
                }
            }
        } catch (Exception e) {}
        return result;
    }

    public final int getValue(int index) {
        int result;
        if (StringUtil.isFormField(this.typeCodes[index], this.subCodes[index])) {
            // Read directly from the current entry's fields
            result = ((Integer) BrowserPage.fieldOf(this, this.lastIndex)[3]).intValue();
        } else {
            // Look up the parent Cell
            int di = this.parentIds[index];
            PageItem item = (PageItem) this.items.elementAt(di);
            result = item.value;
        }
        return result;
    }

    /** Look up a key in the pair table. Returns -1 if not found or key is 0. */
    public final int findPair(int key) {
        if (key == 0) return -1;
        // This scans from the newest pair back to the oldest, so a duplicate key returns its most
        // recent value.
        for (int i = this.pairs[0]; i >= 2; i -= 2)
            if (this.pairs[i] == key) return this.pairs[i + 1];
        return -1;
    }
    /** Add a key/value pair to the pair table, growing it when full. */
    public final void addPair(int key, int value) {
        // Below 1024 slots the table doubles, and from 1024 it grows by half, e.g. 1024 to 1536.
        // pairs must already exist.
        if (this.pairs.length <= this.pairs[0] + 2)
            this.growPairs(this.pairs.length >= 1024 ? this.pairs.length + (this.pairs.length >> 1) : this.pairs.length << 1);
        // pairs[0] counts ints written, not pairs, and index 1 is never used. The first pair lands
        // at 2 and 3 and leaves pairs[0] at 2. findPair() then starts from that count as the index
        // of the last key.
        this.pairs[2 + this.pairs[0]++] = key;
        this.pairs[2 + this.pairs[0]++] = value;
    }
    /** Grow the pair table. Resets the used length if the table was just created. */
    public final void growPairs(int newCap) {
        this.pairs = copyIntArray(this.pairs, newCap, -1);
        // A newly created table is all -1 padding, so the used length is set to 0.
        if (this.pairs[0] == -1)
            this.pairs[0] = 0;
    }

    // ======================================================================
    // Layout — setOrigin / setAnchor / setPosition / setCell / setView
    // ======================================================================

    /** Set the origin. */
    public final void setOrigin(int x, int y) {
        // Coordinates are cast to short, so values outside the short range wrap.
        this.originX = (short) x;
        this.originY = (short) y;
    }

    /** Set the anchor point. */
    public final void setAnchor(int x, int y) {
        this.anchorX = (short) x;
        this.anchorY = (short) y;
    }

    /** Set origin and anchor together. */
    public final void setPosition(int x, int y, int ax, int ay) {
        this.setOrigin(x, y);
        this.setAnchor(ax, ay);
    }

    /** Set cell dimensions. Only updates positive values. */
    public final void setCell(int w, int h) {
        if (w > 0) this.cellW = (short) w;
        if (h > 0) this.cellH = (short) h;
    }

    /** Set view dimensions. Only updates positive values. */
    public final void setView(int w, int h) {
        if (w > 0) this.viewWidth = w;
        if (h > 0) this.viewHeight = h;
    }

    /** True when state bit 4 is set, zoomLevel is below 1.0x and the view width exceeds twice the cell width. */
    public final boolean canScale() {
        // Halving check: the view must be more than twice the cell width, e.g. cellW 100 needs
        // viewWidth above 200.
        return StringUtil.hasFlag(this.state, 4) && zoomLevel < 256 && this.viewWidth > (this.cellW << 1);
    }

    /** True when the view width exceeds the cell width. */
    public final boolean isOverflowing() {
        return this.viewWidth > this.cellW;
    }

    /** Returns true when cache flag bit 4 (collapsed mode) is clear. */
    public final boolean isExpanded() {
        return !StringUtil.hasFlag(this.cacheFlags, 4);
    }

    /** Returns true when cache flag bit 4 is set or a direction adjustment is pending. */
    public final boolean needsRedraw() {
        return StringUtil.hasFlag(this.cacheFlags, 4) || this.dirAdjust != 0;
    }

    /** Toggle between collapsed and expanded display modes. */
    public final void toggleMode() {
        // At zoomLevel 256 (1.0x) or above this does nothing, and the mode stays as it is.
        if (zoomLevel < 256) {
            // The adjustment is +1 when leaving collapsed mode and -1 when entering it, read
            // before bit 4 is flipped.
            dirAdjust = (byte)(StringUtil.hasFlag(cacheFlags, 4) ? 1 : -1);
            // The pivot is taken from the baseline before the mode flips, so scaling centres on
            // the current baseline.
            this.pivotY = this.baseline;
            this.cacheFlags ^= 4;
            // cellH is first taken from anchorY and then reduced by the scrollbar width when
            // expanded. When collapsed, setCell ignores the 0 and the anchor height stays.
            this.cellH = this.anchorY;
            this.state |= 2;
            this.setCell(0, !StringUtil.hasFlag(cacheFlags, 4) ? this.cellH - Screen.scrollbarWidth : 0);
        }
    }

    // ======================================================================
    // Layout — toScreenX / toUnitX / toUnitY
    // ======================================================================

    /** Convert unit X coordinate to screen X: baseline + (unitX << 8) / zoomLevel. */
    public final int toScreenX(int unitX) {
        // zoomLevel is 8.8 fixed point. At 128 (0.5x), unit 10 maps to baseline+20. Zero zoom
        // divides by zero.
        return this.baseline + (unitX << 8) / zoomLevel;
    }

    /** Convert screen X to unit X: (screenX << 8) / zoomLevel. */
    public final int toUnitX(int screenX) {
        // Unlike toScreenX, no baseline is subtracted, so the two are inverses only when baseline
        // is 0. At zoomLevel 128, screen 20 gives unit 40.
        return (screenX << 8) / zoomLevel;
    }

    /** Convert screen Y to unit Y: (screenY << 8) / zoomLevel (same formula as toUnitX). */
    public final int toUnitY(int screenY) {
        return (screenY << 8) / zoomLevel;
    }

    // ======================================================================
    // Layout — scaleDown / scaleFromBase
    // ======================================================================

    /** Scale a raw value by the current zoom: value * zoomLevel >> 8. */
    public final int scaleDown(int value) {
        // At zoomLevel 128, 200 becomes 100. Large values can overflow int before the shift.
        return (value * zoomLevel) >> 8;
    }

    /** Scale a value from the base point: baseline + (value - baseline) * zoomLevel >> 8. */
    public final int scaleFromBase(int value) {
        // At baseline 10 and zoomLevel 128, value 210 becomes 10 + (200 * 128 >> 8) = 110. The
        // baseline itself never moves.
        return this.baseline + (((value - this.baseline) * zoomLevel) >> 8);
    }

    /** Scale width by current zoom level. */
    public final int scaleWidth(int w) { return (w * zoomLevel) >> 8; }
    /** Scale height by current zoom level. */
    public final int scaleHeight(int h) { return (h * zoomLevel) >> 8; }
    /** Scale depth by current zoom level (same math). */
    public final int scaleDepth(int d) { return (d * zoomLevel) >> 8; }

    /** True when auto fit is on, modeA is 0..2 and the scaling state allows a switch. */
    public final boolean shouldSwitch() {
        // Because && binds tighter than ||, this switches in three cases: scaling off with
        // operation mode 1, scaling on while expanded, or scaling off while the view is wider than
        // the cell.
        return Screen.autoFit && (this.modeA == 0 || this.modeA == 1 || this.modeA == 2) && (!this.canScale() && SettingsStore.operationMode == 1 || this.canScale() && this.isExpanded() || !this.canScale() && this.isOverflowing());
    }

    /** Returns 0 when the anchor equals the viewport size, 1 otherwise. */
    public final byte getAnchorState() {
        // 0 means the anchor still matches the full viewport size.
        return (this.anchorX == Screen.viewportWidth && this.anchorY == Screen.viewportHeight) ? (byte) 0 : (byte) 1;
    }
}
