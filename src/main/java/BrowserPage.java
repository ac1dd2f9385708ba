/*
 * Keeps one window's or manager page's history of laid-out PageTables, at most ten, with a
 * position index; both are guarded by the history vector's lock. showTable, replaceTable and
 * moveInHistory change the table in view and attach it to this page. load and stop run one
 * PageLoader at a time. A key goes first to an open menu, then to the table's controller, and else
 * to handleOwnKey, which moves focus, scrolls or opens the focused entry; links go through
 * openUrl, and form buttons through submit, which gathers field values and loads a POST body or
 * opens a GET address. askFirst and confirm share the confirmed flag, so that a confirmed command
 * gets past the question once.
 */
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A window of the browser, or a page of the file manager, bookmark manager or download manager
 * above it: its history of laid-out tables, its loader, its controller and menus, its soft keys,
 * and what the user does on the table in view (moving, links, forms).
 */
final class BrowserPage extends TableOwner {
    /** Tables kept in the history of one window. */
    private static final int MAX_HISTORY = 10;

    /**
     * The screen whose commands, palette, label dialogs and repaint this page uses; set once by
     * the constructor.
     */
    Screen screen = null;
    /** The controller of a manager page, or null for a window. */
    Controller controller = null;
    /** The menu of the left soft key of a manager page. */
    Menu actions = null;
    /**
     * The popup last shown by showPopup; shownMenu and dispose treat it as open only while its
     * active field is 1.
     */
    Menu activePopup = null;
    /** The loader of the page in progress. */
    PageLoader loader = null;
    /** The field of the dialog that opened this page (a folder picker). */
    PageItem pickerField = null;
    /** Load state: 0 idle, else 1 + the index of the status text. */
    int loadState = 0;
    /** 1 while a question is open. */
    int questionOpen = 0;
    /** The WML variables of the window. */
    Hashtable variables = new Hashtable();
    /**
     * Set by dispose, so a second call returns at once.
     */
    boolean disposed = false;

    /**
     * Tables of the window, oldest first; also the lock under which position is read and changed
     * together with the vector.
     */
    private Vector history = new Vector();
    /**
     * Index in history of the table in view, or -1 before the first table is shown.
     */
    private int position = -1;
    /**
     * The soft keys this page runs; they start as the screen's menu command and default right
     * command.
     */
    private SoftKey leftKey = null;
    private SoftKey rightKey = null;
    /**
     * The gate read by askFirst; true only while confirm re-runs a command, so the re-run is not
     * asked about again.
     */
    private boolean confirmed = false;

    /**
     * Starts with the screen's menu and back commands as soft keys; nothing is shown until
     * showTable or load is called.
     */
    BrowserPage(Screen screen) {
        this.screen = screen;
        this.leftKey = screen.menuCommand;
        this.rightKey = screen.defaultRightCommand;
    }

    // ======================================================================
    // Records of entries
    // ======================================================================

    /**
     * The focused link: {address, link item}, or null. A bare image gives the address "img".
     */
    static Object[] focusedLink(PageTable table) {
        // lastIndex is the focused entry; -1, or any index outside 0 to capacity-1, means there is
        // no link.
        if (table == null || table.lastIndex < 0 || table.lastIndex >= table.capacity) {
            return null;
        }
        // parentIds maps a layout entry to the index of its PageItem in items; a negative id means
        // the entry belongs to no item.
        int item = table.parentIds[table.lastIndex];
        if (item < 0 || table.items == null || item >= table.items.size()) {
            return null;
        }
        PageItem c = (PageItem) table.items.elementAt(item);
        // Only tag 1 items give an address here, read from valueData.
        if (c.tag != 1) {
            return null;
        }
        return new Object[]{StringUtil.fromBytes(c.valueData), c};
    }

    /**
     * The field of an entry: {name, value, item, Integer state}, where the state is the checked
     * flag or the chosen option.
     */
    static Object[] fieldOf(PageTable table, short index) {
        if (index < 0 || index >= table.capacity || table.parentIds[index] < 0) {
            return null;
        }
        PageItem c = (PageItem) table.items.elementAt(table.parentIds[index]);
        String[] field = LayoutBuilder.fieldValue(c);
        // For a tag 41 item the state is its chosen option index; for any other item it is 1 when
        // active is set, else 0.
        int state = c.tag == 41 ? c.value : (c.active ? 1 : 0);
        return new Object[]{field == null ? null : field[0], field == null ? null : field[1], c, new Integer(state)};
    }

    /**
     * Returns the PageItem that owns a layout entry, or null when the table, its items, the entry
     * index or the entry's parent id is out of range.
     */
    static PageItem itemOf(PageTable t, int entry) {
        if (t == null || entry < 0 || entry >= t.capacity || t.parentIds[entry] < 0 || t.items == null) {
            return null;
        }
        return (PageItem) t.items.elementAt(t.parentIds[entry]);
    }

    // ======================================================================
    // History
    // ======================================================================

    final PageTable currentTable() {
        // Locked so that position and the vector are read as a pair while another thread may be
        // changing them.
        synchronized (this.history) {
            return this.position < 0 ? null : (PageTable) this.history.elementAt(this.position);
        }
    }

    /**
     * Shows the table as the newest page of the history; pages after the one in view are dropped.
     */
    final void showTable(PageTable table) {
        synchronized (this.history) {
            // Showing the table that is already in view only reattaches and repaints it, so the
            // history does not grow a duplicate.
            if (this.position >= 0 && this.history.elementAt(this.position) == table) {
                this.attach(table);
                this.requestFullRepaint();
                return;
            }
            // Entries after the one in view are dropped first: with history A, B, C at position 0,
            // showing D leaves A, D.
            while (this.history.size() > this.position + 1) {
                this.history.removeElementAt(this.history.size() - 1);
            }
            this.history.addElement(table);
            // An eleventh table drops the oldest at index 0, so after this the newest is always at
            // size-1.
            if (this.history.size() > MAX_HISTORY) {
                this.history.removeElementAt(0);
            }
            this.position = this.history.size() - 1;
        }
        // attach runs outside the lock; it only touches the table and this page's own fields.
        this.attach(table);
        this.requestFullRepaint();
    }

    /**
     * Puts a newly loaded table in place of the one in view (a reload).
     */
    final void replaceTable(PageTable table) {
        synchronized (this.history) {
            // With no page in view there is nothing to replace, so the table becomes a new history
            // entry.
            if (this.position < 0) {
                this.showTable(table);
                return;
            }
            // The history keeps its length and position stays put; only the slot in view is
            // swapped.
            this.history.setElementAt(table, this.position);
        }
        this.attach(table);
        this.requestFullRepaint();
    }

    private void attach(PageTable table) {
        // The page takes the table's name, which getTitle falls back on.
        table.owner = this;
        this.name = table.name;
        // A manager page hands its controller to a table that has none, so that handleKey sends
        // keys to it.
        if (this.controller != null && table.controller == null) {
            table.setController(this.controller);
        }
        // a page shown outside the whole-page view gives the window its right key back
        if (this.rightKey == this.screen.zoomCommand && table.isExpanded()) {
            this.rightKey = this.screen.defaultRightCommand;
        }
    }

    /**
     * Moves through the history; a page whose table was released is loaded again.
     */
    final void moveInHistory(byte direction, boolean repaint) {
        PageTable t;
        synchronized (this.history) {
            // direction is added to position: -1 steps back and 1 forward; a step out of range
            // leaves everything as it is.
            int p = this.position + direction;
            if (p < 0 || p >= this.history.size()) {
                return;
            }
            this.position = p;
            t = (PageTable) this.history.elementAt(p);
        }
        // The load of the page being left is stopped before the new page's actions run.
        this.stop();
        this.name = t.name;
        // A table holding an Integer under wml:onenterbackward is a form index; going back to it
        // submits that form instead of only showing it.
        Object back = t.keyedCache.get("wml:onenterbackward");
        if (direction < 0 && back instanceof Integer) {
            this.submit(t, ((Integer) back).intValue(), null);
        } else if (t.controller != null && t.controller.target == t && t.name != null && t.name.equals("ext:bmk") && this.controller == null) {
            this.screen.notifyBookmarksChanged();
        } else if (t.capacity == 0 && t.request != null) {
            this.load((String) t.request, null, null, true);
        }
        if (repaint) {
            this.requestFullRepaint();
        }
    }

    /**
     * Returns the history index one step in direction from the one in view, or -1 when that step
     * leaves the history; position is not changed.
     */
    final int findAdjacent(int direction) {
        synchronized (this.history) {
            int p = this.position + direction;
            return p >= 0 && p < this.history.size() ? p : -1;
        }
    }

    /**
     * True when the history holds more than the page in view.
     */
    final boolean hasHistory() {
        return this.history.size() > 1;
    }

    /**
     * Drops every page of the history but the one in view.
     */
    final void clearHistory() {
        synchronized (this.history) {
            if (this.position < 0) {
                return;
            }
            Object t = this.history.elementAt(this.position);
            this.history.removeAllElements();
            this.history.addElement(t);
            this.position = 0;
        }
    }

    /**
     * Copies the vector under its lock, so the array is a snapshot that later history changes do
     * not alter.
     */
    final PageTable[] getHistory() {
        synchronized (this.history) {
            PageTable[] h = new PageTable[this.history.size()];
            this.history.copyInto(h);
            return h;
        }
    }

    // ======================================================================
    // Loading
    // ======================================================================

    /**
     * Loads an address into this page: a new history entry, or in place of the page in view.
     */
    final void load(String url, byte[] post, String contentType, boolean replace) {
        // Any running load is aborted first, so the loader field only names the newest loader.
        this.stop();
        PageLoader loader = new PageLoader(this.screen, this, url, post, contentType, replace);
        this.loader = loader;
        loader.start();
        this.requestFullRepaint();
    }

    /**
     * Stops the load in progress, and the images and timers of the page it loaded.
     */
    final void stop() {
        PageLoader l = this.loader;
        if (l != null) {
            l.abort(true);
        }
        // loadState returns to 0 even when no loader was running, and the page repaints.
        this.setState(0);
    }

    final void reload() {
        PageTable t = this.currentTable();
        // A table with no request address is not reloaded.
        if (t != null && t.request != null) {
            this.load((String) t.request, null, null, true);
        }
    }

    final boolean isLoading() {
        return this.loader != null && this.loader.isActive();
    }

    /**
     * True while the images of the page are still coming.
     */
    final boolean isLoadingImages() {
        PageLoader l = this.loader;
        // Only the images of the newest loader count.
        return l != null && l.imageLoader != null && l.imageLoader.isActive();
    }

    final void setState(int state) {
        this.loadState = state;
        this.requestFullRepaint();
    }

    /**
     * Opens an address chosen on the page: internal ext: addresses, phone addresses and
     * fragments of the page in view are handled here, the rest is loaded.
     */
    final void openUrl(String url) {
        // A null or empty address does nothing.
        if (url == null || url.length() == 0) {
            return;
        }
        // ext: commands are matched exactly; any other ext: address reaches the last branch and is
        // neither scrolled to nor loaded.
        if (url.equals("ext:back")) {
            this.moveInHistory((byte) -1, true);
        } else if (url.equals("ext:refresh")) {
            this.reload();
        } else if (url.equals("ext:check_network")) {
            PageTable t = this.currentTable();
            this.screen.checkNetwork(t == null ? null : (String) t.request);
        } else if (url.startsWith("tel:") || url.startsWith("wtai:") || url.startsWith("sms:") || url.startsWith("smsto:")) {
            this.screen.platformRequest(url);
        } else if (!url.startsWith("ext:") && !this.scrollToFragment(url)) {
            this.load(url, null, null, false);
        }
    }

    /**
     * A "#name" of the HTML page in view scrolls to its anchor.
     */
    private boolean scrollToFragment(String url) {
        PageTable t = this.currentTable();
        int hash = url.indexOf('#');
        // A table without a request address, or with inBytes set, or an address without '#',
        // always leads to a load.
        if (t == null || hash == -1 || t.request == null || t.inBytes != null) {
            return false;
        }
        String base = (String) t.request;
        int h2 = base.indexOf('#');
        // The part before '#' must equal the page's address without its own fragment: on page
        // a.html#x, the link a.html#top compares a.html with a.html.
        if (!url.substring(0, hash).equals(h2 == -1 ? base : base.substring(0, h2))) {
            return false;
        }
        // keyedCache maps anchor names to y positions in page units; an unknown anchor falls back
        // to a load.
        Object y = t.keyedCache.get(url.substring(hash + 1));
        if (y == null) {
            return false;
        }
        this.scrollTo(t, ((Integer) y).intValue());
        return true;
    }

    // ======================================================================
    // Soft keys, menus and questions
    // ======================================================================

    final void setKeys(SoftKey left, SoftKey right) {
        this.leftKey = left;
        this.rightKey = right;
        this.requestFullRepaint();
    }

    final SoftKey getLeftSoftKey() {
        return this.leftKey;
    }

    final SoftKey getRightSoftKey() {
        return this.rightKey;
    }

    /**
     * The window's own keys: the main menu and back.
     */
    final void resetKeys(SoftKey left, SoftKey right) {
        this.setKeys(this.screen.menuCommand, this.screen.defaultRightCommand);
    }

    /**
     * The menu is recorded before it is shown, so that shownMenu sends keys and painting to it
     * while it is active.
     */
    final void showPopup(PageTable table, Menu menu) {
        this.activePopup = menu;
        menu.show(this);
    }

    /**
     * The yes/no gate of a command: the first call asks and returns true; after a yes the same
     * command is sent to the controller again, and then this returns false.
     */
    final boolean askFirst(byte mode, byte code, Object value) {
        // A set flag means confirm is re-running this command: the flag is consumed and false lets
        // the command go ahead.
        if (this.confirmed) {
            this.confirmed = false;
            return false;
        }
        // The question text defaults to a common label; for mode -120, code 4 uses
        // bookmarkLabels[28], code 12 uses [25] and any other code uses [32].
        String text = WebClient.commonLabels[49];
        if (mode == -120) {
            text = WebClient.bookmarkLabels[code == 4 ? 28 : (code == 12 ? 25 : 32)];
        } else if (mode == 0 && code == 7) {
            text = WebClient.commonLabels[94];
        }
        // The mode, code and value passed here are what confirm needs to run the command again.
        this.screen.ask(this, text, mode, code, value);
        return true;
    }

    /**
     * After a yes: runs the command again with the gate open.
     */
    final void confirm(Controller target, byte mode, byte code, Object value) {
        // Set before the re-run, so the command's own askFirst call returns false instead of
        // asking again.
        this.confirmed = true;
        try {
            // A non-negative mode is a screen command run by code; a negative mode goes to the
            // controller, with the value when there is one.
            if (mode >= 0) {
                this.screen.runCommand(code);
            } else if (target != null) {
                if (value == null) {
                    target.onCode(code);
                } else {
                    target.onCodeValue(code, value);
                }
            }
        } finally {
            // Cleared in finally as well, so a command that never calls askFirst, or that throws,
            // cannot leave the gate open for the next one.
            this.confirmed = false;
        }
    }

    /**
     * The commands of the window itself: the main menu, and back (or stop, or leave the whole-page
     * view).
     */
    final void runKeyCommand(SoftKey command) {
        if (command == null) {
            return;
        }
        if (command == this.screen.menuCommand) {
            this.screen.openMainMenu(this);
        } else if (command == this.screen.defaultRightCommand || command == this.screen.zoomCommand) {
            // The right key depends on state: a running load is stopped; else a table not expanded
            // leaves the whole-page view; else the window steps back in history.
            PageTable t = this.currentTable();
            if (this.isLoading()) {
                this.stop();
            } else if (t != null && !t.isExpanded()) {
                this.screen.toggleWholePage(this);
            } else {
                this.moveInHistory((byte) -1, true);
            }
        }
    }

    // ======================================================================
    // Keys and pointer
    // ======================================================================

    /**
     * A key for this page: open menus first, then the controller of the table, else the page's own
     * handling.
     */
    final void handleKey(int key) {
        // An open menu takes the key, so the page under it does not also react.
        Menu m = this.shownMenu();
        if (m != null) {
            m.keyPressed(key);
            return;
        }
        PageTable t = this.currentTable();
        // A table with a controller gets every key that no menu takes, soft keys included;
        // handleOwnKey then does not run.
        if (t != null && t.controller != null) {
            t.controller.onIndex(key);
        } else {
            this.handleOwnKey(key);
        }
    }

    /**
     * The open menu of the page, if any.
     */
    final Menu shownMenu() {
        // Checked in the order popup, actions, controller menu; the first with active 1 wins, both
        // for keys and for painting.
        if (this.activePopup != null && this.activePopup.active == 1) {
            return this.activePopup;
        }
        if (this.actions != null && this.actions.active == 1) {
            return this.actions;
        }
        PageTable t = this.currentTable();
        if (t != null && t.controller != null && t.controller.menu != null && t.controller.menu.active == 1) {
            return t.controller.menu;
        }
        return null;
    }

    /**
     * The page's own key handling: moving, scrolling, opening the focused entry, soft keys and
     * the shortcut keys of a window.
     */
    final void handleOwnKey(int key) {
        PageTable t = this.currentTable();
        // Small codes and digit characters are paired: 1 or '2' moves focus up, 6 or '8' down, 2
        // or '4' and 5 or '6' scroll a screen, 8 or '5' opens the entry.
        switch (key) {
            // -6 and -7 run whatever commands the left and right soft keys hold.
            case -6:
                this.runKeyCommand(this.leftKey);
                return;
            case -7:
                this.runKeyCommand(this.rightKey);
                return;
            case 1:
            case '2':
                this.moveFocus(t, -1);
                return;
            case 6:
            case '8':
                this.moveFocus(t, 1);
                return;
            case 2:
            case '4':
                this.scrollPage(t, -1);
                return;
            case 5:
            case '6':
                this.scrollPage(t, 1);
                return;
            case 8:
            case '5':
                this.activateFocused(t);
                return;
            case '#':
                // The shortcut menu, and the shortcut keys below, only work when this page has no
                // controller of its own.
                if (this.controller == null) {
                    this.screen.openShortcutMenu(this);
                }
                return;
            default:
                // Any other key is looked up in ShortcutTable; -1 means it has no command.
                int command = ShortcutTable.commandOfKey(key);
                if (command != -1 && this.controller == null) {
                    this.screen.runCommand((byte) command);
                }
        }
    }

    /**
     * Runs a function of the shortcut menu (its id is -(990 + function)).
     */
    final void shortcutCommand(int id) {
        // Ids run as -(990 + function): id -995 gives function 5, which opens the focused entry.
        int function = -id - 990;
        // A function tied to a screen command runs it; the switch only handles functions for which
        // the lookup gives -1.
        int command = ShortcutTable.commandOf(function);
        if (command != -1) {
            this.screen.runCommand((byte) command);
            return;
        }
        PageTable t = this.currentTable();
        switch (function) {
            case 1:
                this.screen.openMainMenu(this);
                break;
            case 2:
            // Functions 2, 8, 4, 6 and 5 mirror the digit keys of handleOwnKey.
            case 8:
                this.moveFocus(t, function == 2 ? -1 : 1);
                break;
            case 4:
            case 6:
                this.scrollPage(t, function == 4 ? -1 : 1);
                break;
            case 5:
                this.activateFocused(t);
                break;
            case 20:
                if (t != null) {
                    // At the top this jumps to viewHeight, which scrollTo clamps to the end;
                    // anywhere else it jumps to the top.
                    this.scrollTo(t, t.baseY > 0 ? 0 : t.viewHeight);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A tap focuses the entry under it and opens it.
     */
    final void pointerPressed(int x, int y) {
        PageTable t = this.currentTable();
        if (t == null) {
            return;
        }
        // In the expanded view screen pixels map one to one onto the page, shifted by the scroll
        // and by Screen.topOffset.
        int tx = x + t.scrollX;
        int ty = y - Screen.topOffset + t.baseY;
        // In the whole-page view the table converts the tap to page units; x gets no scrollX
        // added.
        if (!t.isExpanded()) {
            tx = t.toUnitX(x);
            ty = t.toUnitY(y - Screen.topOffset) + t.baseY;
        }
        // The first focusable entry whose box holds the point wins; a tap that hits none does
        // nothing.
        for (int i = 0; i < t.capacity; i++) {
            if (StringUtil.isFocusable(t.typeCodes[i], t.subCodes[i]) && tx >= t.xPositions[i] && tx < t.xPositions[i] + t.widths[i]
                    && ty >= t.yPositions[i] && ty < t.yPositions[i] + t.heights[i]) {
                t.lastIndex = t.savedIndex = (short) i;
                // A tap on the whole-page view first toggles the view and scrolls to the entry's
                // y, then opens it.
                if (!t.isExpanded()) {
                    this.screen.toggleWholePage(this);
                    this.scrollTo(t, t.yPositions[i]);
                }
                // The entry is opened through handleKey with key 8, so an open menu or the table's
                // controller still comes first.
                this.handleKey(8);
                return;
            }
        }
    }

    final boolean hasFocus(PageTable table, int x, int y) {
        return table.lastIndex >= 0 && table.lastIndex < table.capacity;
    }

    /**
     * Scrolls so that y is at the top of the view.
     */
    final void scrollTopTo(PageTable table, int y) {
        this.scrollTo(table, y);
    }

    /**
     * Scrolls so that y is at the bottom of the view.
     */
    final void scrollBottomTo(PageTable table, int y) {
        // cellH serves as the view height, so the row at y ends at the foot of the view: y 500
        // with cellH 300 scrolls to 200 before clamping.
        this.scrollTo(table, y - table.cellH);
    }

    private void scrollTo(PageTable t, int y) {
        // The table's viewHeight is its content height: content 1000 with a 300-unit view allows
        // baseY from 0 to 700, and content shorter than the view keeps it at 0.
        int max = Math.max(0, t.viewHeight - viewHeight(t));
        t.baseY = t.scrollPos = Math.max(0, Math.min(y, max));
        this.requestFullRepaint();
    }

    /**
     * '0' on the home list: home.
     */
    final void goHome() {
        this.screen.runCommand((byte) 1);
    }

    /**
     * The next focusable entry of another item, scrolling when it is off the view; a long way
     * without one scrolls instead.
     */
    private void moveFocus(PageTable t, int dir) {
        if (t == null || t.capacity == 0) {
            return;
        }
        synchronized (t) {
            int cur = t.lastIndex;
            // -2 marks the case of no valid focus.
            int curItem = cur >= 0 && cur < t.capacity ? t.parentIds[cur] : -2;
            int found = -1;
            for (int i = cur + dir; i >= 0 && i < t.capacity; i += dir) {
                // Entries of the focused item are skipped, so a link wrapped over several lines is
                // a single stop; entries with parent -1 are not treated as the same item.
                if (StringUtil.isFocusable(t.typeCodes[i], t.subCodes[i]) && (t.parentIds[i] != curItem || curItem == -1)) {
                    found = i;
                    break;
                }
            }
            // Moving up first reaches an item's last line, so this steps back to its first entry
            // of the same type: a link on entries 7, 8 and 9 gets focus at 7.
            if (found != -1 && dir < 0) {
                while (found > 0 && t.parentIds[found - 1] == t.parentIds[found] && t.parentIds[found] != -1
                        && t.typeCodes[found - 1] == t.typeCodes[found]) {
                    found--;
                }
            }
            int view = viewHeight(t);
            int top = t.baseY;
            int bottom = t.baseY + view;
            if (found != -1) {
                int ft = t.yPositions[found];
                int fb = ft + t.heights[found];
                // The found entry is taken only when it lies within half a view past the edge it
                // is moving toward, or when the current focus is absent or off screen; otherwise
                // the page scrolls half a view, e.g. with view 300 and bottom 600, moving down
                // accepts an entry starting above 750.
                boolean near = dir > 0 ? ft < bottom + view / 2 : fb > top - view / 2;
                if (near || cur < 0 || t.yPositions[cur] + t.heights[cur] < top || t.yPositions[cur] > bottom) {
                    t.lastIndex = t.savedIndex = (short) found;
                    // An entry below the view is scrolled up until its bottom meets the foot of
                    // the view, or its top meets the top of the view when it is taller than the
                    // view.
                    if (fb > bottom) {
                        this.scrollTo(t, Math.min(ft, fb - view));
                    } else if (ft < top) {
                        this.scrollTo(t, ft);
                    }
                    this.requestFullRepaint();
                    return;
                }
            }
            // With no entry near enough, the page scrolls half a view in the direction of the
            // move: 150 units for a 300-unit view.
            this.scrollTo(t, t.baseY + dir * (view / 2));
        }
    }

    /**
     * The height of the view in page units: the whole-page view shows more of the page.
     */
    private static int viewHeight(PageTable t) {
        // cellH is the view's screen height; the whole-page view draws entries scaled down, so the
        // table converts that height to page units.
        return t.isExpanded() ? t.cellH : t.toUnitY(t.cellH);
    }

    /**
     * A screen up or down; the focus moves to the first focusable entry in view when it left it.
     */
    private void scrollPage(PageTable t, int dir) {
        if (t == null) {
            return;
        }
        int view = viewHeight(t);
        // A step is one view less one line of the table's font, so a line stays in sight across
        // the jump: a 300 view with a 20-pixel font moves 280.
        this.scrollTo(t, t.baseY + dir * (view - StringUtil.getFontHeight(t.index)));
        synchronized (t) {
            int cur = t.lastIndex;
            // A focus that is still wholly in view stays where it is.
            if (cur >= 0 && cur < t.capacity && t.yPositions[cur] >= t.baseY && t.yPositions[cur] + t.heights[cur] <= t.baseY + view) {
                return;
            }
            // Otherwise the first focusable entry wholly in view takes focus, searching from the
            // top of the page; with none, the focus is left unchanged.
            for (int i = 0; i < t.capacity; i++) {
                if (StringUtil.isFocusable(t.typeCodes[i], t.subCodes[i]) && t.yPositions[i] >= t.baseY && t.yPositions[i] + t.heights[i] <= t.baseY + view) {
                    t.lastIndex = t.savedIndex = (short) i;
                    return;
                }
            }
        }
    }

    // ======================================================================
    // Links and forms
    // ======================================================================

    /**
     * Opens the focused entry: follows a link, sends a form, edits a field.
     */
    final void activateFocused(PageTable t) {
        PageItem c = itemOf(t, t == null ? -1 : t.lastIndex);
        if (c == null) {
            return;
        }
        switch (c.tag) {
            case 1: {
                String url = StringUtil.fromBytes(c.valueData);
                // "img" marks a bare linked image; its address is kept in extras at the entry's
                // index.
                if ("img".equals(url)) {
                    url = (String) t.extras.elementAt(t.lastIndex);
                } else if (c.flagged) {
                    // A flagged link holds variables, filled from the page's WML fields and the
                    // window's variables.
                    url = StringUtil.substitute(url, 3, this.fieldVariables(t), this.variables);
                }
                this.openUrl(url);
                break;
            }
            // Tag 3 items are forms, which submit expects; focusing one opens nothing.
            case 3:
                break;
            case LayoutBuilder.T_INPUT:
                if (!c.enabled) {
                    break;
                }
                // Subtag 3 inputs are file fields and open the screen's file picker; other inputs
                // open the text editor.
                if (c.subtag == 3) {
                    this.screen.pickFile(c);
                } else {
                    this.screen.editText(this, c);
                }
                break;
            case LayoutBuilder.T_CHECK:
                if (c.enabled) {
                    // Subtag 3 checks act as radios: every check of the same form whose keyData
                    // holds the same name is cleared, then this one is set, so choosing a set
                    // radio leaves it set.
                    if (c.subtag == 3) {
                        for (int i = 0; i < t.items.size(); i++) {
                            PageItem o = (PageItem) t.items.elementAt(i);
                            if (o.tag == LayoutBuilder.T_CHECK && o.subtag == 3 && o.index == c.index && o.keyData != null && c.keyData != null
                                    && StringUtil.fromBytes(o.keyData).equals(StringUtil.fromBytes(c.keyData))) {
                                o.active = false;
                            }
                        }
                        c.active = true;
                    } else {
                        c.active = !c.active;
                    }
                }
                this.requestFullRepaint();
                break;
            case 41:
                // A select with no options opens no editor.
                if (c.enabled && c.entries.size() > 0) {
                    this.screen.editSelect(this, c);
                }
                break;
            case LayoutBuilder.T_BUTTON:
                if (!c.enabled) {
                    break;
                }
                // Subtag 5 buttons reset their form, index being the form's item index; other
                // buttons submit it as the pressed button.
                if (c.subtag == 5) {
                    this.resetForm(t, c.index);
                } else {
                    this.submit(t, c.index, c);
                }
                break;
            case LayoutBuilder.T_IMAGE_BUTTON:
                this.submit(t, c.index, c);
                break;
            case LayoutBuilder.T_EMBED:
                this.openUrl(StringUtil.fromBytes(c.valueData));
                break;
            default:
                break;
        }
    }

    /**
     * A choice made in a select; a WML option with an onpick address opens it.
     */
    final void chooseOption(PageItem select, int option) {
        // The option is stored first, so the repaint and any later submit see it; each option is
        // an Object[] of label, value and, optionally, an address.
        select.value = option;
        Object[] o = (Object[]) select.entries.elementAt(option);
        // A named select also sets the window variable of that name to the option's value.
        if (select.keyData != null) {
            this.variables.put(StringUtil.fromBytes(select.keyData), StringUtil.fromBytes((byte[]) o[1]));
        }
        if (o.length > 2 && o[2] instanceof String && ((String) o[2]).length() > 0) {
            this.openUrl((String) o[2]);
        }
        this.requestFullRepaint();
    }

    /**
     * The values of the page's WML inputs and selects, by name.
     */
    private Hashtable fieldVariables(PageTable t) {
        Hashtable vars = new Hashtable();
        for (int i = 0; t.items != null && i < t.items.size(); i++) {
            PageItem c = (PageItem) t.items.elementAt(i);
            // Only inputs and selects with index -1, outside any form, count; a later field with
            // the same name overwrites an earlier one.
            if ((c.tag == LayoutBuilder.T_INPUT || c.tag == 41) && c.index == -1) {
                String[] f = LayoutBuilder.fieldValue(c);
                if (f != null) {
                    vars.put(f[0], f[1]);
                }
            }
        }
        return vars;
    }

    private void resetForm(PageTable t, int form) {
        for (int i = 0; i < t.items.size(); i++) {
            PageItem c = (PageItem) t.items.elementAt(i);
            if (c.index != form) {
                continue;
            }
            if (c.tag == LayoutBuilder.T_INPUT) {
                // Inputs go back to the initial value in valueData; file inputs, and inputs
                // without an initial value, become empty.
                c.text = c.subtag == 3 || c.valueData == null ? "" : StringUtil.fromBytes(c.valueData);
            } else if (c.tag == LayoutBuilder.T_CHECK) {
                // flagged holds a check's initial state, and buffer[2] a select's initial option.
                c.active = c.flagged;
            } else if (c.tag == 41) {
                c.value = c.buffer[2];
            }
        }
        this.requestFullRepaint();
    }

    /**
     * Sends a form or runs a WML go: GET with a query, or POST urlencoded or multipart.
     */
    final void submit(PageTable t, int form, PageItem button) {
        // form is an index into items; an index out of range, or an item that is not a form (tag
        // 3), is ignored.
        if (form < 0 || form >= t.items.size()) {
            return;
        }
        PageItem f = (PageItem) t.items.elementAt(form);
        if (f.tag != 3) {
            return;
        }
        // The form item keeps its action in valueData, its enctype in keyData and its charset in
        // rawBytes.
        String action = StringUtil.fromBytes(f.valueData);
        String enctype = StringUtil.fromBytes(f.keyData);
        String charset = StringUtil.fromBytes(f.rawBytes);
        Vector names = new Vector();
        Vector values = new Vector();
        Vector files = new Vector();
        Hashtable vars = this.fieldVariables(t);
        // Each entry of the form item's table is substituted and stored as a window variable
        // before the fields are read, so the values below can use it.
        for (Enumeration e = f.table.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            this.variables.put(k, StringUtil.substitute((String) f.table.get(k), 1, vars, this.variables));
        }
        for (int i = 0; i < t.items.size(); i++) {
            PageItem c = (PageItem) t.items.elementAt(i);
            // Items of other forms are skipped; so is the pressed button, which is added by name
            // after the loop.
            if (c.index != form || c == button) {
                continue;
            }
            // Tag 5 items send their keyData name and their substituted text; other items go
            // through fieldValue and are skipped when it returns null.
            if (c.tag == 5) {
                names.addElement(StringUtil.fromBytes(c.keyData));
                values.addElement(StringUtil.substitute(c.text == null ? "" : c.text, 1, vars, this.variables));
            } else {
                String[] fv = LayoutBuilder.fieldValue(c);
                if (fv != null) {
                    if (c.tag == LayoutBuilder.T_INPUT && c.subtag == 3) {
                        // Records the position in names of each file input, for the multipart
                        // writer.
                        files.addElement(new Integer(names.size()));
                    }
                    names.addElement(fv[0]);
                    values.addElement(fv[1]);
                }
            }
        }
        // A button sends its name only when it has one that does not start with a zero byte; an
        // image button named go sends go.x=0 and go.y=0.
        if (button != null && button.keyData != null && button.keyData.length > 0 && button.keyData[0] != 0) {
            String n = StringUtil.fromBytes(button.keyData);
            if (button.tag == LayoutBuilder.T_IMAGE_BUTTON) {
                names.addElement(n + ".x");
                values.addElement("0");
                names.addElement(n + ".y");
                values.addElement("0");
            } else {
                names.addElement(n);
                values.addElement(button.label);
            }
        }
        if (action.indexOf('$') != -1) {
            action = StringUtil.substitute(action, 3, vars, this.variables);
        }
        // An empty action sends the form to the page's own address.
        if (action.length() == 0) {
            action = (String) t.request;
        }
        String[] n = new String[names.size()];
        String[] v = new String[values.size()];
        names.copyInto(n);
        values.copyInto(v);
        // Subtag 1 forms are POSTs, multipart when the enctype starts with multipart/form-data and
        // urlencoded otherwise; any other form is sent as a GET.
        if (f.subtag == 1) {
            if (enctype != null && enctype.toLowerCase().startsWith("multipart/form-data")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                HtmlRenderer.writeMultipartForm(n, v, files, charset, body);
                this.load(action, body.toByteArray(), "multipart/form-data; boundary=----------izQ290kHh6g3Yn2IeyJCoc", false);
            } else {
                this.load(action, StringUtil.toBytes(encodeQuery(n, v)), "application/x-www-form-urlencoded", false);
            }
        } else {
            // For a GET the query goes before any fragment: action a?b=1#top with query c=2
            // becomes a?b=1&c=2#top, using '?' when the action has none.
            String q = encodeQuery(n, v);
            int hash = action.indexOf('#');
            String fragment = hash == -1 ? "" : action.substring(hash);
            if (hash != -1) {
                action = action.substring(0, hash);
            }
            this.openUrl((q.length() == 0 ? action : action + (action.indexOf('?') == -1 ? '?' : '&') + q) + fragment);
        }
    }

    /**
     * Joins url-encoded name=value pairs with '&', skipping pairs with a null or empty name: names
     * q, "", n give only the pairs of q and n.
     */
    static String encodeQuery(String[] names, String[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null || names[i].length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Url.urlEncode(names[i], null)).append('=').append(Url.urlEncode(values[i], null));
        }
        return sb.toString();
    }

    // ======================================================================
    // Painting
    // ======================================================================

    final void requestFullRepaint() {
        Screen s = this.screen;
        // Does nothing when the page has no screen; otherwise marks the screen dirty and asks it
        // to repaint.
        if (s != null) {
            s.dirtyFlags |= 30;
            s.repaint();
        }
    }

    /**
     * Draws the table in view into the page area, then the page's open menus.
     */
    final void paint(GraphicsPainter g, int top, int width, int height) {
        int[] pal = this.screen.palette;
        // The page area is first cleared to pal[0], so a page with no table shows blank.
        g.g.setClip(0, top, width, height);
        g.setColor(pal[0]);
        g.fillRect(0, top, width, height);
        PageTable t = this.currentTable();
        if (t != null && t.typeCodes != null) {
            // Painting holds the table's lock, as moveFocus and scrollPage do, so the focus and
            // entries do not change in the middle of a paint.
            synchronized (t) {
                this.paintTable(g, t, top, width, height);
            }
        }
        // The offset is reset and the clip widened to Screen.viewHeights[0], so menus can draw
        // beyond the page area.
        g.setOffset(0, 0);
        g.g.setClip(0, 0, width, Screen.viewHeights[0]);
        Menu m = this.shownMenu();
        if (m != null) {
            m.paint(g);
        }
    }

    private void paintTable(GraphicsPainter g, PageTable t, int top, int width, int height) {
        int[] pal = this.screen.palette;
        boolean whole = !t.isExpanded();
        // The origin shifts by the scroll; in the whole-page view baseY is scaled down like the
        // entries.
        g.setOffset(-t.scrollX, top - (whole ? t.scaleDown(t.baseY) : t.baseY));
        g.saveClip();
        PageItem focus = itemOf(t, t.lastIndex);
        int focusEntry = t.lastIndex;
        // Pass 0 draws only T_BLOCK entries and pass 1 everything else, so text and fields lie
        // over blocks whatever their order in the table.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < t.capacity; i++) {
                byte type = t.typeCodes[i];
                if ((pass == 0) != (type == LayoutBuilder.T_BLOCK)) {
                    continue;
                }
                int x = t.xPositions[i];
                int y = t.yPositions[i];
                int w = t.widths[i];
                int h = t.heights[i];
                if (whole) {
                    x = t.scaleDown(x);
                    y = t.scaleDown(y);
                    // Sizes are at least 1, so tiny entries still show as a pixel when scaled
                    // down.
                    w = Math.max(1, t.scaleDown(w));
                    h = Math.max(1, t.scaleDown(h));
                    // Entries wholly above or below the view are skipped, compared in scaled
                    // units.
                    if (y + h < t.scaleDown(t.baseY) || y > t.scaleDown(t.baseY) + height) {
                        continue;
                    }
                } else if (y + h < t.baseY || y > t.baseY + height) {
                    continue;
                }
                PageItem c = t.parentIds[i] >= 0 ? (PageItem) t.items.elementAt(t.parentIds[i]) : null;
                // Any entry of the focused item is drawn as focused, so every line of a wrapped
                // link lights up; bookmark (-120) and file (-121) rows only by index.
                boolean focused = i == focusEntry || (focus != null && c == focus && type != -120 && type != -121);
                int color = t.colors[i];
                if (whole) {
                    // The whole-page view draws a sketch: text and links as bars at mid-height, a
                    // third as tall as the entry, and other entries as outlines, with focus in
                    // pal[7].
                    g.setColor(type == LayoutBuilder.T_BLOCK ? color : (focused ? pal[7] : (color == -1 ? pal[1] : color)));
                    if (type == LayoutBuilder.T_TEXT || type == LayoutBuilder.T_LINK) {
                        g.fillRect(x, y + h / 2, w, Math.max(1, h / 3));
                    } else {
                        g.drawRect(x, y, w - 1, h - 1);
                    }
                    continue;
                }
                switch (type) {
                    case LayoutBuilder.T_BLOCK:
                        g.setColor(color);
                        g.fillRect(x, y, w, h);
                        break;
                    case LayoutBuilder.T_TEXT:
                    case LayoutBuilder.T_LINK:
                        this.paintText(g, t, i, x, y, w, h, type == LayoutBuilder.T_LINK, focused, color);
                        break;
                    case LayoutBuilder.T_IMAGE:
                    case LayoutBuilder.T_IMAGE_BUTTON:
                        this.paintImage(g, t, i, x, y, w, h);
                        if (focused) {
                            g.setColor(pal[7]);
                            g.drawRect(x, y, w - 1, h - 1);
                        }
                        break;
                    case LayoutBuilder.T_RULE:
                        g.setColor(color == -1 ? pal[16] : color);
                        // subCode 1 rules are solid and others dotted; the stroke goes back to
                        // solid for what follows.
                        g.setStrokeStyle(t.subCodes[i] == 1 ? Graphics.SOLID : Graphics.DOTTED);
                        g.drawLine(x, y + h / 2, x + w - 1, y + h / 2);
                        g.setStrokeStyle(Graphics.SOLID);
                        break;
                    case -120:
                        BookmarkManager.paintItem(g, t, i, this.screen);
                        break;
                    case -121:
                        FileBrowser.paintItem(g, t, i, pal[12], this.screen);
                        break;
                    default:
                        this.paintField(g, t, c, type, x, y, w, h, focused);
                        break;
                }
            }
        }
        g.restoreClip();
        g.setOffset(0, 0);
        // The bar shows only when the content is taller than the area; the thumb is height squared
        // over content, at least 8: area 300 and content 900 give 100, and baseY 300 of the 600
        // range puts it at top plus 100.
        int content = whole ? t.scaleDown(t.viewHeight) : t.viewHeight;
        if (content > height) {
            int bar = Screen.scrollbarWidth;
            int pos = whole ? t.scaleDown(t.baseY) : t.baseY;
            g.setColor(pal[14]);
            g.fillRect(width - bar, top, bar, height);
            g.setColor(pal[15]);
            int th = Math.max(8, height * height / content);
            g.fillRect(width - bar, top + (height - th) * pos / Math.max(1, content - height), bar, th);
        }
    }

    private void paintText(GraphicsPainter g, PageTable t, int i, int x, int y, int w, int h, boolean link, boolean focused, int color) {
        int[] pal = this.screen.palette;
        // extras holds the text of a text or link entry at its index; an entry without text draws
        // nothing.
        String s = (String) t.extras.elementAt(i);
        if (s == null) {
            return;
        }
        // A focused link gets a filled background and its text in pal[11]; an unfocused link uses
        // its own colour, or pal[6] when it has none.
        if (link && focused) {
            g.setColor(pal[7]);
            g.fillRect(x, y, w, h);
        }
        g.setFont(StringUtil.getFont(t.fontIndexes[i]));
        g.setColor(link ? (focused ? pal[11] : (color == -1 ? pal[6] : color)) : (color == -1 ? pal[1] : color));
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        // Links are underlined unless flag 4 of their sub code is set.
        if (link && !StringUtil.hasFlag(t.subCodes[i], 4)) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
    }

    /**
     * The image of the entry, scaled to its box once and kept.
     */
    private void paintImage(GraphicsPainter g, PageTable t, int i, int x, int y, int w, int h) {
        // imageSlots gives each entry's slot in images, negative for none.
        int slot = t.imageSlots[i];
        Image img = slot >= 0 ? (Image) t.images.elementAt(slot) : null;
        // A slot is filled on first paint: the image from getImage is scaled when its size differs
        // from the box and then stored, so later paints skip the scaling; the placeholder is not
        // stored, so it is asked for again.
        if (img == null && slot >= 0) {
            img = t.getImage(slot);
            if (img != StringUtil.placeholderImage) {
                if (img.getWidth() != w || img.getHeight() != h) {
                    // If scaling throws, the unscaled image is stored and drawn.
                    try {
                        img = StringUtil.scaleImage(img, w, h, 1, true);
                    } catch (Throwable e) {
                    }
                }
                t.images.setElementAt(img, slot);
            }
        }
        // Without a real image the box is outlined and filled with the alt text from keyedCache,
        // keyed by entry index, or else the placeholder inside boxes over 14 pixels each way.
        if (img == null || img == StringUtil.placeholderImage) {
            g.setColor(this.screen.palette[16]);
            g.drawRect(x, y, w - 1, h - 1);
            Object alt = t.keyedCache.get(new Integer(i));
            if (alt != null) {
                g.setFont(StringUtil.getFont(t.fontIndexes[i]));
                g.drawText((String) alt, x + 2, y, w - 4, h, 1, 2, true);
            } else if (img != null && w > 14 && h > 14) {
                g.drawImage(img, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Inputs, checkboxes, radios, selects, buttons and embedded objects.
     */
    private void paintField(GraphicsPainter g, PageTable t, PageItem c, byte type, int x, int y, int w, int h, boolean focused) {
        int[] pal = this.screen.palette;
        // Fields use the table's font, not the entry's own font.
        Font f = StringUtil.getFont(t.index);
        g.setFont(f);
        if (type == LayoutBuilder.T_CHECK) {
            // A check is a square two pixels shorter than the entry, with an inner fill when
            // active.
            int s = h - 2;
            g.setColor(pal[17]);
            g.fillRect(x + 1, y + 1, s, s);
            g.setColor(focused ? pal[7] : pal[16]);
            g.drawRect(x + 1, y + 1, s - 1, s - 1);
            if (c.active) {
                g.setColor(pal[1]);
                g.fillRect(x + 4, y + 4, s - 6, s - 6);
            }
            return;
        }
        String text;
        if (type == LayoutBuilder.T_INPUT) {
            text = c.text == null ? "" : c.text;
            // Subtag 1 inputs show one '*' for each character.
            if (c.subtag == 1) {
                StringBuffer stars = new StringBuffer();
                for (int k = 0; k < text.length(); k++) {
                    stars.append('*');
                }
                text = stars.toString();
            } else if (c.subtag == 3 && text.length() == 0) {
                text = WebClient.commonLabels[51];
            }
        } else if (type == LayoutBuilder.T_SELECT) {
            // A select shows the label of its chosen option, or nothing when value is out of
            // range.
            text = c.value >= 0 && c.value < c.entries.size() ? (String) ((Object[]) c.entries.elementAt(c.value))[0] : "";
        } else {
            text = c.label;
        }
        boolean button = type == LayoutBuilder.T_BUTTON || type == LayoutBuilder.T_EMBED;
        g.setColor(button ? pal[18] : pal[17]);
        g.fillRect(x, y, w, h);
        g.setColor(focused ? pal[7] : pal[16]);
        g.drawRect(x, y, w - 1, h - 1);
        if (focused) {
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        // Disabled fields draw text in pal[16], the border colour; embeds never do.
        g.setColor(c.enabled || type == LayoutBuilder.T_EMBED ? pal[1] : pal[16]);
        // Selects leave room at the right for the arrow drawn below; buttons centre their text.
        int tw = type == LayoutBuilder.T_SELECT ? w - 10 : w - 4;
        if (text != null) {
            g.drawText(text, x + 2, y + 2, tw, h - 4, button ? 2 : 1, 2, true);
        }
        if (type == LayoutBuilder.T_SELECT) {
            int ax = x + w - 8;
            int ay = y + h / 2 - 2;
            g.fillTriangle(ax, ay, ax + 6, ay, ax + 3, ay + 4);
        }
    }

    /**
     * The title of the page in view: its title text, else its address.
     */
    final String getTitle() {
        PageTable t = this.currentTable();
        if (t == null) {
            return "";
        }
        // rawData holds the page's title bytes when it has a title.
        if (t.rawData != null) {
            return StringUtil.fromBytes(t.rawData);
        }
        return t.name == null ? "" : t.name;
    }

    /**
     * Closes the page: its loads stop and its menus close. Its tables stay as they are, so a
     * command confirmed after the page closed still finds its selection.
     */
    final void dispose() {
        if (this.disposed) {
            return;
        }
        this.disposed = true;
        this.stop();
        // Only menus that are still open are hidden; the controller's menu is not touched here.
        if (this.activePopup != null && this.activePopup.active == 1) {
            this.activePopup.hide();
        }
        if (this.actions != null && this.actions.active == 1) {
            this.actions.hide();
        }
        this.requestFullRepaint();
    }
}
