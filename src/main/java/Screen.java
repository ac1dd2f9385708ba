/*
 * Runs the browser's full-screen canvas. It keeps a list of windows and, above the window in view,
 * a stack of manager pages (bookmarks, files, downloads). Keys and taps go first to an open yes/no
 * question, then to an open menu, then to the page on top. Menu item ids are carried out by
 * runCommand, or by runModeCommand for the controller and window-list menus. drawContent paints
 * the page, then the title bar, soft keys, menu and message box over it, and lays the screen out
 * again when the canvas size changes. The static layout sizes are written by layoutScreen.
 * initialize must run before start or any key handling, because it sets the display and the menus.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser canvas (WebClient.browserCore): title and status bar, the page in view, the soft-key
 * bar and the menus on top. It owns the windows and the manager pages above them, and runs the
 * commands of the main menu.
 */
public final class Screen extends BaseScreen implements CommandListener {
    /** Null or empty: the start can be cancelled. */
    static String startupSetting = null;
    /**
     * Starting sizes only; layoutScreen overwrites all of these from the real paint size once
     * applySettings runs.
     */
    static int viewportWidth = 176;
    static int viewportHeight = 144;
    static int topOffset = 16;
    static int scrollbarWidth = 4;
    /**
     * Always viewportWidth minus scrollbarWidth after layout; the default 176 - 4 gives 172.
     */
    static int viewWidth = 172;
    static int screenWidth = 176;
    /** [0] the bottom of the menus (above the soft-key bar), [1] the page area's height. */
    static int[] viewHeights = new int[]{160, 144};
    /** Pages that do not fit are shown whole when they finish loading. */
    static boolean autoFit = true;
    /** Addresses visited, newest first ("Riwayat"). */
    static Vector visitedUrls = new Vector();
    /** Width of the selects of the bookmark forms. */
    static int selectWidth = 86;
    /** Bytes received since the start. */
    static long totalBytes = 0;
    /**
     * Stamped at the start of every drawContent call.
     */
    static long lastRepaintMillis = 0;
    static String userName = "";
    static String userCode = "";
    static String recentEntry = "";
    static String recentAddress = "";
    static String recentTitle = "";
    /** The text of the address box. */
    static String inputText = "";
    /** The last message shown. */
    static String statusText = "";
    static byte selectedIndex = 0;

    /**
     * Read once in the constructor from hasPointerEvents; being static, isPointerDevice can answer
     * without an instance.
     */
    private static boolean pointer = false;
    /**
     * Cap on visitedUrls: addVisited drops the entry at index 20, so at most 20 addresses are
     * kept.
     */
    private static final int MAX_SAVED = 20;

    /** Font index of the pages, from the font-size setting. */
    int fontIndex = 0;
    /**
     * Colour slots addressed by number. buildPalette sets the named slots; in this file 7 is the
     * box frame, 8 and 9 the title bar and its text, 10 and 13 the soft-key bar and its text, 19
     * and 20 the message box fill and text.
     */
    int[] palette = new int[184];
    /** The windows. */
    Vector pages = new Vector();
    /** The download manager's page. */
    BrowserPage downloadsPage = null;
    /**
     * Left soft key of pages; toggleWholePage pairs it with either zoomCommand or
     * defaultRightCommand on the right.
     */
    SoftKey menuCommand = new SoftKey(WebClient.buttonLabels[0], (short) -1);
    /**
     * While the page is loading, drawContent shows the cancel label instead of this key's own
     * label.
     */
    SoftKey defaultRightCommand = new SoftKey(WebClient.buttonLabels[7], (short) -1);
    SoftKey cancelKey = new SoftKey(WebClient.buttonLabels[1], (short) -1);
    SoftKey zoomCommand = new SoftKey(WebClient.buttonLabels[11], (short) -1);

    /**
     * Supplies display and progressScreen, and is destroyed by exit.
     */
    private WebClient midlet = null;
    private Display display = null;
    /**
     * Index into pages; switchWindow only accepts indexes in range, and closeWindow clamps it
     * after a removal.
     */
    private int currentWindow = 0;
    /** Manager pages above the current window, topmost last. */
    private Vector overlays = new Vector();
    private Menu mainMenu = null;
    private Menu shortcutMenu = null;
    private Menu windowMenu = null;
    private PageTable homeTable = null;
    private BookmarkManager home = null;
    private Hashtable icons = new Hashtable();
    private Timer timer = new Timer();
    /**
     * Both bar heights are the font height plus 4, set in layoutScreen.
     */
    private int titleHeight = 16;
    private int keyHeight = 16;
    /**
     * The paint size of the last layout; drawContent compares it to the current size and lays out
     * again when they differ.
     */
    private int laidOutWidth = 0;
    private int laidOutHeight = 0;

    /**
     * Text of the timed message box, shown until messageUntil (milliseconds since the epoch).
     */
    private String message = null;
    private long messageUntil = 0;

    /**
     * Open question state: a non-null askText means a question is open, and it takes keys and taps
     * before menus and pages.
     */
    private BrowserPage askPage = null;
    private Controller askTarget = null;
    private String askText = null;
    private byte askMode = 0;
    private byte askCode = 0;
    private Object askValue = null;

    /**
     * The address box is built once and reused. fieldBox and selectList are rebuilt per edit, and
     * editing and editPage record what commandAction writes back to.
     */
    private TextBox addressBox = null;
    private TextBox fieldBox = null;
    private List selectList = null;
    private PageItem editing = null;
    private BrowserPage editPage = null;
    /**
     * The upload field chosen through pickFile, read back through getPathField.
     */
    private PageItem pathField = null;
    private Command okCommand = new Command(WebClient.dialogLabels[0], Command.OK, 1);
    private Command newWindowCommand = new Command(WebClient.softkeyLabels[1], Command.SCREEN, 2);
    private Command pasteCommand = new Command(WebClient.softkeyLabels[2], Command.SCREEN, 3);
    private Command backCommand = new Command(WebClient.softkeyLabels[4], Command.BACK, 4);

    /**
     * Full-screen mode means there are no system bars, so drawContent paints its own title bar and
     * soft-key bar.
     */
    public Screen(WebClient midlet) {
        super();
        this.midlet = midlet;
        pointer = this.hasPointerEvents();
        this.setFullScreenMode(true);
    }

    static boolean isPointerDevice() {
        return pointer;
    }

    /**
     * JSR-75 is there.
     */
    static boolean hasFileApi() {
        // Loading the class by name probes for the optional API. Throwable also catches the
        // linkage errors a missing class can raise.
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reading the roots works, so the file system may be used.
     */
    static boolean hasFilePermission() {
        // Only a SecurityException counts as no permission; any other exception from listRoots
        // passes to the caller.
        try {
            javax.microedition.io.file.FileSystemRegistry.listRoots();
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    // ======================================================================
    // Start, settings, exit
    // ======================================================================

    /**
     * Applies the settings (fonts, colours, layout) and builds the menus.
     */
    final void initialize() {
        // Progress screen state 2 marks this step; start moves it to 3, then to 99 when the home
        // list is in view.
        ProgressScreen ps = this.midlet.progressScreen;
        if (ps != null) {
            ps.setState(2);
        }
        // The display must be set before anything that switches screens, such as the address box
        // or checkNetwork.
        this.display = this.midlet.display;
        this.applySettings();
        this.mainMenu = this.buildMainMenu();
        // The shortcut menu uses mode -125 and the window menu uses -123; runModeCommand treats
        // -123 as a window switch.
        this.shortcutMenu = new Menu(12, -125, this);
        this.windowMenu = new Menu(10, -123, this);
    }

    /**
     * Opens the first window on the bookmark list; the progress screen then hands over to this
     * screen.
     */
    final void start(boolean configFlag) {
        ProgressScreen ps = this.midlet.progressScreen;
        if (ps != null) {
            ps.setState(3);
        }
        // On first run there are no saved bookmarks, so the default entries are saved and the home
        // list has something to show.
        if (SettingsStore.loadBookmarks() == null) {
            Vector v = new Vector();
            BookmarkManager.saveItems(v, BookmarkManager.addDefaultEntries(v, (short) 0));
        }
        // The first window takes index 0. homeTable is shared: goHome shows this same table in any
        // window.
        BrowserPage w = new BrowserPage(this);
        this.pages.addElement(w);
        this.currentWindow = 0;
        this.homeTable = new PageTable();
        // Mode 4 is the home list. The table's controller is set, so runModeCommand and ask find
        // it through t.controller.
        this.home = new BookmarkManager(this, w, null, 4);
        this.homeTable.setController(this.home);
        this.home.onTargetChanged(this.homeTable);
        w.showTable(this.homeTable);
        if (ps != null) {
            ps.setState(99);
        }
    }

    /**
     * Fonts, colours and sizes from the settings.
     */
    final void applySettings() {
        // Font index derived from the font-size setting; pages read it through fontIndex.
        this.fontIndex = StringUtil.withSize(0, SettingsStore.fontSize);
        this.buildPalette(SettingsStore.theme);
        this.layoutScreen(this.getPaintWidth(), this.getPaintHeight());
    }

    private void layoutScreen(int w, int h) {
        // With a font height of 12 both bars are 16. A 176 x 208 canvas then gives viewportHeight
        // 176, viewHeights[0] 192, viewWidth 172 and selectWidth 86.
        int fh = StringUtil.getFontHeight(0);
        this.titleHeight = fh + 4;
        this.keyHeight = fh + 4;
        topOffset = this.titleHeight;
        viewportWidth = w;
        viewportHeight = h - this.titleHeight - this.keyHeight;
        viewHeights[0] = h - this.keyHeight;
        viewHeights[1] = viewportHeight;
        screenWidth = w;
        viewWidth = w - scrollbarWidth;
        selectWidth = viewWidth >> 1;
        this.laidOutWidth = w;
        this.laidOutHeight = h;
    }

    /**
     * The four themes: 0 black, 1 pink, 2 classic, 3 night.
     */
    final void buildPalette(int theme) {
        // One row per theme, indexed by the theme number; columns follow the comment below.
        int[][] themes = new int[][]{
            // page, text, link, focus, bar, bar text, menu, menu text, field
            {0x000000, 0xE0E0E0, 0x66B3FF, 0x1C86EE, 0x202020, 0xFFFFFF, 0x303030, 0xE0E0E0, 0x101010},
            {0xFFF0F5, 0x401828, 0xC71585, 0xFF69B4, 0xDB7093, 0xFFFFFF, 0xFFE4EC, 0x401828, 0xFFFFFF},
            {0xFFFFFF, 0x000000, 0x0000CC, 0x1C86EE, 0x363E47, 0xFFFFFF, 0xEEF2F6, 0x202020, 0xFFFFFF},
            {0x101828, 0xB0B8C8, 0x80A0FF, 0x3050A0, 0x000010, 0xC0C8D8, 0x1C2438, 0xB0B8C8, 0x182030}
        };
        // A theme outside 0 to 3 falls back to row 2; for example, theme 7 paints in the classic
        // colours.
        int[] c = themes[theme < 0 || theme > 3 ? 2 : theme];
        int[] p = this.palette;
        // Every slot starts from the menu-text column c[7]; only the slots set below differ from
        // it.
        StringUtil.fill(p, c[7]);
        // The slots are shared meanings: page background and text, link and focus colours, bar
        // colours, field fill and box colours. Changing an index here changes every place that
        // draws with it.
        p[0] = c[0];
        p[1] = c[1];
        p[6] = c[2];
        p[7] = c[3];
        p[8] = c[4];
        p[9] = c[5];
        p[10] = c[4];
        p[11] = 0xFFFFFF;
        p[12] = c[3];
        p[13] = c[5];
        p[14] = c[6];
        p[15] = c[3];
        p[16] = 0x808080;
        p[17] = c[8];
        p[18] = c[6];
        p[19] = c[4];
        p[20] = c[5];
        // menus: boxes, frames, text, the selected row's stripes, key caps
        p[2] = c[6];
        p[45] = c[6];
        p[3] = c[3];
        p[4] = c[4];
        p[72] = 0x808080;
        p[73] = c[4];
        p[46] = 0x909090;
        p[130] = 0x909090;
        p[67] = 0xFFFFFF;
        p[103] = 0xFFFFFF;
        p[68] = c[7];
        p[69] = c[7];
        p[5] = c[3];
        p[179] = c[3];
        p[180] = c[3];
        p[181] = c[3];
        p[182] = c[3];
        p[170] = c[0];
        p[171] = 0xC0C0C0;
        p[172] = c[1];
        p[173] = 0xFFFFFF;
        p[174] = 0xFFFFFF;
        p[175] = c[3];
        p[176] = c[6];
        p[177] = 0xC0C0C0;
        p[178] = 0x909090;
    }

    /**
     * Saves the settings and stops the loads.
     */
    final void shutdown() {
        // Settings are saved before the loads stop. Once the timer is cancelled, later showMessage
        // calls can no longer schedule and their IllegalStateException is swallowed.
        SettingsStore.saveSettings();
        for (int i = 0; i < this.pages.size(); i++) {
            ((BrowserPage) this.pages.elementAt(i)).stop();
        }
        this.timer.cancel();
    }

    private void exit() {
        // destroyApp(true) runs the app's cleanup before notifyDestroyed ends the MIDlet.
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    // ======================================================================
    // Pages
    // ======================================================================

    /**
     * The page on top: a manager page, else the window in view.
     */
    final BrowserPage currentPage() {
        // The stack is locked because drawContent, the event handlers and other threads all read
        // it; an empty stack falls through to the window in view.
        synchronized (this.overlays) {
            if (this.overlays.size() > 0) {
                return (BrowserPage) this.overlays.lastElement();
            }
        }
        return this.activePage();
    }

    /**
     * The window in view, under any manager page.
     */
    final BrowserPage activePage() {
        // Null only when no window exists yet.
        return this.pages.size() == 0 ? null : (BrowserPage) this.pages.elementAt(this.currentWindow);
    }

    /**
     * Closes the manager page on top.
     */
    final void closeCurrent() {
        // The page is taken off the stack under the lock, but disposed outside it.
        BrowserPage p = null;
        synchronized (this.overlays) {
            if (this.overlays.size() > 0) {
                p = (BrowserPage) this.overlays.lastElement();
                this.overlays.removeElementAt(this.overlays.size() - 1);
            }
        }
        if (p != null) {
            p.dispose();
            // Clearing the field lets openDownloads open a new manager later, since it returns
            // early while the field is set.
            if (p == this.downloadsPage) {
                this.downloadsPage = null;
            }
        }
        this.markDirty();
    }

    /**
     * Drops manager pages that were disposed without being closed. Only the event thread does
     * this, after a key or a command, so a page that disposes itself and then closes is closed
     * once.
     */
    private void cleanup() {
        synchronized (this.overlays) {
            // Only disposed pages at the top are removed; a disposed page under a live one stays
            // until it reaches the top.
            while (this.overlays.size() > 0 && ((BrowserPage) this.overlays.lastElement()).disposed) {
                this.overlays.removeElementAt(this.overlays.size() - 1);
            }
        }
    }

    /**
     * A manager page above the current window.
     */
    private BrowserPage openController(BrowserPage page, Controller controller) {
        // Controller and menu are set before the page joins the stack, so a paint never sees it
        // half set up.
        page.controller = controller;
        page.actions = controller.menu;
        synchronized (this.overlays) {
            this.overlays.addElement(page);
        }
        return page;
    }

    /**
     * The file manager on its own page, in one of its modes; parent is the dialog field that a
     * folder picker fills.
     */
    private void openFiles(byte mode, PageItem parent) {
        // Without the file API, an error message is shown and no page is opened.
        if (!hasFileApi()) {
            this.showError();
            return;
        }
        BrowserPage p = new BrowserPage(this);
        p.pickerField = parent;
        // The controller is told once, with a null target, right after the page is stacked.
        this.openController(p, new FileBrowser(this, p, mode)).controller.onTargetChanged(null);
        this.markDirty();
    }

    final void openFileManager() {
        this.openFiles(FileBrowser.MODE_BROWSE, null);
    }

    /**
     * The file picker of an upload field.
     */
    final void pickFile(PageItem field) {
        // The upload field is remembered here instead of in pickerField, which stays null for
        // uploads and is read back through getPathField.
        this.pathField = field;
        this.openFiles(FileBrowser.MODE_UPLOAD, null);
    }

    /**
     * The folder picker of the download dialog: the chosen folder goes into field.
     */
    final void pickFolder(PageItem field) {
        this.openFiles(FileBrowser.MODE_DOWNLOAD, field);
    }

    final PageItem getPathField() {
        return this.pathField;
    }

    /**
     * The bookmark manager on its own page; mode 2 adds one bookmark and closes.
     */
    private BookmarkManager openBookmarks(int mode) {
        // The manager's selection is reset after the page is stacked, so it starts at the top of
        // the list.
        BrowserPage p = new BrowserPage(this);
        BookmarkManager br = new BookmarkManager(this, p, null, mode);
        this.openController(p, br);
        br.resetSelection();
        return br;
    }

    final void openDownloads() {
        // Only one download manager at a time; download relies on downloadsPage being set after
        // this call.
        if (this.downloadsPage != null) {
            return;
        }
        BrowserPage p = new BrowserPage(this);
        this.downloadsPage = p;
        this.openController(p, new DownloadManager(this, p)).controller.onTargetChanged(null);
        this.markDirty();
    }

    /**
     * A new window; it comes into view unless it opens in the background.
     */
    private BrowserPage newWindow(boolean show) {
        // An out-of-range maxIndex uses the last limit. When the window count reaches the limit, a
        // message with the count is shown and null is returned, and callers must check for that.
        int level = SettingsStore.maxIndex < 0 || SettingsStore.maxIndex >= WindowLimits.items.length ? WindowLimits.items.length - 1 : SettingsStore.maxIndex;
        if (this.pages.size() >= WindowLimits.items[level]) {
            this.showMessage(WebClient.commonLabels[72] + ": " + this.pages.size());
            return null;
        }
        BrowserPage w = new BrowserPage(this);
        this.pages.addElement(w);
        if (show) {
            this.switchWindow(this.pages.size() - 1);
        }
        return w;
    }

    private void switchWindow(int index) {
        // Bad indexes are ignored. A valid switch empties the whole manager-page stack, so the new
        // window is in view with nothing above it.
        if (index < 0 || index >= this.pages.size()) {
            return;
        }
        synchronized (this.overlays) {
            this.overlays.removeAllElements();
        }
        this.currentWindow = index;
        this.markDirty();
    }

    private void closeWindow() {
        // The last remaining window is never closed.
        if (this.pages.size() < 2) {
            return;
        }
        BrowserPage w = this.activePage();
        w.dispose();
        this.pages.removeElement(w);
        // Closing index 2 of 3 windows moves the view to 1; closing index 0 stays at 0, which is
        // now the former second window.
        this.switchWindow(Math.min(this.currentWindow, this.pages.size() - 1));
    }

    private void goHome(BrowserPage w) {
        // The load is stopped before the shared home table is shown, and the bookmarks are read
        // again so the list is current.
        w.stop();
        w.showTable(this.homeTable);
        this.notifyBookmarksChanged();
    }

    /**
     * Frees the images (and at level 2 the pages) of every table that is not in view.
     */
    static void releaseMemory(int level, PageTable keep) {
        // Static entry for code without a Screen reference; before browserCore is set it does
        // nothing.
        Screen s = WebClient.browserCore;
        if (s == null) {
            return;
        }
        // Windows and manager pages are gathered into one list so a single loop walks every
        // history.
        Vector all = new Vector();
        for (int i = 0; i < s.pages.size(); i++) {
            all.addElement(s.pages.elementAt(i));
        }
        for (int i = 0; i < s.overlays.size(); i++) {
            all.addElement(s.overlays.elementAt(i));
        }
        for (int i = 0; i < all.size(); i++) {
            BrowserPage p = (BrowserPage) all.elementAt(i);
            PageTable[] h = p.getHistory();
            for (int k = 0; k < h.length; k++) {
                PageTable t = h[k];
                // Skipped: the table to keep, each page's table in view, and manager tables with a
                // controller.
                if (t == keep || t == p.currentTable() || t.controller != null) {
                    continue;
                }
                t.releaseImages();
                t.releaseImageData();
                // Level 1 frees images only. Level 2 also resets tables loaded from an address;
                // for example, onOutOfMemory uses level 2 while keeping the table in view.
                if (level > 1 && t.request != null) {
                    t.reset(false);
                }
            }
        }
        StringUtil.freeMemory();
    }

    final void onOutOfMemory() {
        BrowserPage p = this.currentPage();
        releaseMemory(2, p == null ? null : p.currentTable());
    }

    /**
     * Frees record-store space: the keyed entries of store "G".
     */
    final void freeSpace(int bytes) {
        // The byte count is not used; every keyed entry is cleared.
        SettingsStore.clearEntries();
    }

    /**
     * The home list reads the bookmarks again.
     */
    final void notifyBookmarksChanged() {
        // Before start, home is null and there is nothing to refresh.
        if (this.home != null) {
            this.home.resetSelection();
            this.home.reloadRoot();
        }
    }

    // ======================================================================
    // Addresses
    // ======================================================================

    private static String completeAddress(String url) {
        url = url.trim();
        if (url.indexOf("://") == -1 && !url.startsWith("ext:") && !url.startsWith("tel:") && !url.startsWith("wtai:")
                && !url.startsWith("sms:") && !url.startsWith("smsto:")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Loads an address into the window in view.
     */
    final void loadUrl(String url, byte[] post, int mode) {
        // A null or empty address, or no window, does nothing.
        BrowserPage w = this.activePage();
        if (w != null && url != null && url.length() > 0) {
            w.openUrl(completeAddress(url));
        }
    }

    /**
     * Opens an address in a new window; target 0 keeps it in the background.
     */
    final void openLink(byte target, String url, byte sign, byte flag) {
        // Any target other than 0 brings the new window into view. Target 0 keeps it behind and
        // only shows a message. When the window limit is reached, nothing opens.
        BrowserPage w = this.newWindow(target != 0);
        if (w != null) {
            w.openUrl(completeAddress(url));
            if (target == 0) {
                this.showMessage(WebClient.menuLabels[28]);
            }
        }
    }

    final void navigate(String url) {
        this.loadUrl(url, null, 1);
    }

    /**
     * Remembers a visited address for the history list.
     */
    static void addVisited(String url) {
        // ext: internal pages are not recorded. A repeat visit moves the address to the front
        // instead of adding a duplicate.
        if (url == null || url.startsWith("ext:")) {
            return;
        }
        visitedUrls.removeElement(url);
        visitedUrls.insertElementAt(url, 0);
        if (visitedUrls.size() > MAX_SAVED) {
            visitedUrls.removeElementAt(MAX_SAVED);
        }
    }

    final void platformRequest(String url) {
        try {
            // A failing platform request only shows the error message.
            this.midlet.platformRequest(url);
        } catch (Exception e) {
            this.showError();
        }
    }

    /**
     * The network check of the error card: up to four tries to reach the host, on the offline
     * progress screen.
     */
    final void checkNetwork(final String url) {
        // The progress screen replaces this canvas while the check runs on its own thread, so the
        // event thread is not blocked.
        final ProgressScreen ps = new ProgressScreen(this.midlet, ProgressScreen.MODE_OFFLINE);
        this.display.setCurrent(ps);
        new Thread() {
            public void run() {
                boolean ok = false;
                String host = null;
                try {
                    // If the address cannot be split, host stays null, the loop never runs, and
                    // the failure message is shown.
                    host = url == null ? null : Url.splitHostAndPath(url)[0];
                } catch (Exception e) {
                }
                // Stops after the first success, after four tries, or when the progress screen's
                // cancelState becomes -1; each try shows state 20 plus the try number.
                for (int i = 0; i < 4 && !ok && host != null && ps.cancelState != -1; i++) {
                    ps.setState(20 + i);
                    HttpConnection c = null;
                    try {
                        c = new PageLoader(Screen.this).request("http://" + host + "/", null, null);
                        // Any positive response code counts as reachable, errors included.
                        ok = c.getResponseCode() > 0;
                    } catch (Throwable t) {
                        // A failed try waits 300 ms before the next one.
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                        }
                    } finally {
                        try {
                            if (c != null) {
                                c.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // State 99 ends the progress screen, as at the end of start, before the result
                // message is shown.
                ps.setState(99);
                Screen.this.showMessage(WebClient.commonLabels[ok ? 6 : 7]);
            }
        }.start();
    }

    // ======================================================================
    // Menus and commands
    // ======================================================================

    /**
     * The main menu (mode 0), from WebClient.menuLabels.
     */
    private Menu buildMainMenu() {
        // Group nodes are added with id 0. The other ids match the cases of runCommand, with -104
        // clearing the history.
        String[] l = WebClient.menuLabels;
        Menu m = new Menu(this);
        TreeNode open = m.addItem(l[0], (byte) 0, null);
        m.addItem(l[7], (byte) 2, open);
        m.addItem(l[6], (byte) 1, open);
        m.addItem(l[9], (byte) 4, open);
        m.addItem(l[31], (byte) 13, open);
        m.addItem(l[59], (byte) 8, open);
        TreeNode nav = m.addItem(l[1], (byte) 0, null);
        m.addItem(l[14], (byte) 12, nav);
        m.addItem(l[15], (byte) 11, nav);
        m.addItem(l[13], (byte) 14, nav);
        m.addItem(l[45], (byte) -104, nav);
        TreeNode win = m.addItem(l[23], (byte) 0, nav);
        m.addItem(l[26], (byte) 23, win);
        m.addItem(l[28], (byte) 28, win);
        m.addItem(l[52], (byte) 21, win);
        m.addItem(l[24], (byte) 22, win);
        m.addItem(l[25], (byte) 24, win);
        m.addItem(l[27], (byte) 25, win);
        TreeNode tools = m.addItem(l[2], (byte) 0, null);
        m.addItem(l[39], (byte) 3, tools);
        m.addItem(l[41], (byte) 5, tools);
        m.addItem(l[16], (byte) 9, tools);
        m.addItem(l[47], (byte) 36, tools);
        m.addItem(l[57], (byte) 61, tools);
        m.addItem(l[42], (byte) 47, tools);
        m.addItem(l[35], (byte) 48, tools);
        m.addItem(l[48], (byte) 16, tools);
        TreeNode phone = m.addItem(l[3], (byte) 0, null);
        m.addItem(l[67], (byte) 63, phone);
        TreeNode set = m.addItem(l[4], (byte) 0, null);
        TreeNode font = m.addItem(l[61], (byte) 0, set);
        m.addItem(l[62], (byte) 56, font);
        m.addItem(l[63], (byte) 57, font);
        m.addItem(l[64], (byte) 58, font);
        String[] s = WebClient.settingLabels;
        TreeNode quality = m.addItem(s[4], (byte) 0, set);
        // Ids 40 to 44 set imageQuality 0 to 4 in runCommand.
        for (int i = 0; i < 5; i++) {
            m.addItem(s[5 + i], (byte) (40 + i), quality);
        }
        TreeNode theme = m.addItem(l[51], (byte) 0, set);
        // Ids 65 to 68 set themes 0 to 3; the labels start at themeLabels[1].
        for (int i = 0; i < 4; i++) {
            m.addItem(WebClient.themeLabels[1 + i], (byte) (65 + i), theme);
        }
        TreeNode rotate = m.addItem(l[53], (byte) 0, set);
        // Id 50 turns the buffer off; 51 and 52 turn it on with rotation 1 and 0.
        m.addItem(s[46], (byte) 50, rotate);
        m.addItem(s[41], (byte) 51, rotate);
        m.addItem(s[42], (byte) 52, rotate);
        TreeNode op = m.addItem(l[68], (byte) 0, set);
        m.addItem(l[69], (byte) 72, op);
        m.addItem(l[70], (byte) 73, op);
        m.addItem(l[44], (byte) 7, set);
        m.addItem(l[5], (byte) 6, null);
        return m;
    }

    final void openMainMenu(BrowserPage page) {
        this.mainMenu.show(page);
        this.markDirty();
    }

    /**
     * The '#' menu: the function bound to each key, picked by its key.
     */
    final void openShortcutMenu(BrowserPage page) {
        // Rebuilt on each open from the current bindings. A key bound to function 3 gets the item
        // id -993.
        this.shortcutMenu.reset();
        for (int i = 0; i < ShortcutTable.keyChars.length(); i++) {
            int f = ShortcutTable.functionOf(ShortcutTable.keyChars.charAt(i));
            this.shortcutMenu.addItem(ShortcutTable.keyChars.charAt(i) + " " + WebClient.menuItemLabels[f], -(990 + f), (byte) 0, null);
        }
        this.shortcutMenu.show(page);
        this.markDirty();
    }

    private void openWindowMenu(BrowserPage page) {
        this.windowMenu.reset();
        // Rebuilt on each open. The window in view is marked "* ", and a window with no title
        // takes the new-window label. The item id is the window index, which runModeCommand with
        // mode -123 passes to switchWindow.
        for (int i = 0; i < this.pages.size(); i++) {
            String title = ((BrowserPage) this.pages.elementAt(i)).getTitle();
            this.windowMenu.addItem((i == this.currentWindow ? "* " : "") + (title.length() == 0 ? WebClient.menuLabels[23] : title), (byte) i, null);
        }
        this.windowMenu.show(page);
        this.markDirty();
    }

    private Menu shownMenu() {
        // The first menu with active equal to 1 wins, checked in the order main, shortcut, window.
        if (this.mainMenu != null && this.mainMenu.active == 1) {
            return this.mainMenu;
        }
        if (this.shortcutMenu != null && this.shortcutMenu.active == 1) {
            return this.shortcutMenu;
        }
        if (this.windowMenu != null && this.windowMenu.active == 1) {
            return this.windowMenu;
        }
        return null;
    }

    final void showHint(String text) {
        // Hints appear only while the hints setting is on.
        if (SettingsStore.hintsOn) {
            this.showMessage(text);
        }
    }

    /**
     * Runs a command of the main menu (and of the shortcut keys).
     */
    final void runCommand(byte id) {
        // The focused link and focused image of the window in view are worked out once, for the
        // cases that need them.
        BrowserPage w = this.activePage();
        PageTable t = w == null ? null : w.currentTable();
        Object[] link = BrowserPage.focusedLink(t);
        String focused = link == null ? null : (String) link[0];
        String image = this.focusedImage(t);
        switch (id) {
            case 1:
                this.goHome(w);
                break;
            case 2:
                this.openAddressBox();
                break;
            case 3:
                this.openFileManager();
                break;
            case 4:
                this.openBookmarks(0).reloadRoot();
                break;
            case 5:
                this.openDownloads();
                break;
            case 6:
                this.exit();
                break;
            case 7:
                if (!w.askFirst((byte) 0, id, null)) {
                    SettingsStore.resetSettings();
                    this.applySettings();
                    this.showMessage(SettingsStore.saveSettings() ? WebClient.settingLabels[25] : WebClient.commonLabels[50]);
                }
                break;
            case 8:
                this.showHistory(w);
                break;
            case 9:
                // A focused link that is not an image is downloaded; otherwise the page's own
                // address is.
                this.download(focused != null && Url.isNotImg(focused) ? focused : (t == null ? null : (String) t.request), null);
                break;
            case 11:
            case 12:
                // on the page on top: a manager page goes through its own lists
                this.currentPage().moveInHistory((byte) (id == 11 ? 1 : -1), true);
                break;
            case 13:
                // Mode 2 opens the add form, filled with the window's title and its address, or an
                // empty address.
                this.openBookmarks(2).showForm(4, w.getTitle(), t == null || t.request == null ? "" : (String) t.request);
                break;
            case 14:
                w.reload();
                break;
            case 16:
                this.toggleWholePage(w);
                break;
            case 21:
                this.openWindowMenu(w);
                break;
            case 22:
                // Next window, wrapping round: with 3 windows, index 2 goes to 0.
                this.switchWindow((this.currentWindow + 1) % this.pages.size());
                break;
            case 23:
                BrowserPage n = this.newWindow(true);
                if (n != null) {
                    this.goHome(n);
                }
                break;
            case 24:
                // Previous window, wrapping round: with 3 windows, (0 + 3 - 1) % 3 moves index 0
                // to 2.
                this.switchWindow((this.currentWindow + this.pages.size() - 1) % this.pages.size());
                break;
            case 25:
                this.closeWindow();
                break;
            case 28:
                if (focused != null && Url.isNotImg(focused)) {
                    // Opens the focused link in a background window; image links are left out.
                    this.openLink((byte) 0, focused, (byte) 1, (byte) 1);
                }
                break;
            case 36:
                if (image != null) {
                    w.openUrl(image);
                }
                break;
            case 47:
                // an embed holds its address in its item
                PageItem media = BrowserPage.itemOf(t, t == null ? -1 : t.lastIndex);
                // An image address is used first, then an embedded object's address, then the
                // focused link.
                this.download(image != null ? image : (media != null && media.tag == LayoutBuilder.T_EMBED ? StringUtil.fromBytes(media.valueData) : focused), null);
                break;
            case 48:
                if (focused != null) {
                    // An image link copies the image address instead of the link.
                    StringUtil.clipboard = Url.isNotImg(focused) ? focused : image;
                    this.showMessage(WebClient.commonLabels[96]);
                }
                break;
            case 56:
            case 57:
            case 58:
                // Ids 56, 57 and 58 give font sizes 2, 1 and 0; font changes lay the page out
                // again.
                SettingsStore.fontSize = (byte) (58 - id);
                this.settingsChanged(true);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                SettingsStore.imageQuality = (byte) (id - 40);
                this.settingsChanged(true);
                break;
            case 50:
            case 51:
            case 52:
                // Id 50 turns the buffer off and keeps the saved rotation. 51 and 52 turn it on
                // and set rotation 1 or 0. No relayout follows.
                this.useBuffer = id != 50;
                if (id != 50) {
                    SettingsStore.rotation = (byte) (id == 51 ? 1 : 0);
                }
                BaseScreen.resetBuffer();
                this.settingsChanged(false);
                break;
            case 61:
                this.download(image, null);
                break;
            case 63:
                if (t != null && t.request != null) {
                    // The page address is appended to the message body as it is.
                    this.platformRequest("sms:?body=" + t.request);
                }
                break;
            case 65:
            case 66:
            case 67:
            case 68:
                SettingsStore.theme = (byte) (id - 65);
                this.settingsChanged(false);
                break;
            case 72:
            case 73:
                SettingsStore.operationMode = (byte) (id - 72);
                this.settingsChanged(false);
                break;
            case -104:
                w.clearHistory();
                visitedUrls.removeAllElements();
                break;
            default:
                break;
        }
        // Every command, known or not, ends with a repaint.
        this.markDirty();
    }

    /**
     * The address of the focused image, or null.
     */
    private String focusedImage(PageTable t) {
        // The focus index is checked against the table's capacity before the type arrays are read;
        // anything that is not an image type gives null.
        if (t == null || t.lastIndex < 0 || t.lastIndex >= t.capacity || !StringUtil.isImageType(t.typeCodes[t.lastIndex], t.subCodes[t.lastIndex])) {
            return null;
        }
        return (String) t.extras.elementAt(t.lastIndex);
    }

    /**
     * Saves a changed setting; a change of the page font or images lays the page out again.
     */
    private void settingsChanged(boolean relayout) {
        // applySettings lays the screen out before the save; only font and image changes reach
        // relayout.
        this.applySettings();
        SettingsStore.saveSettings();
        if (relayout) {
            this.relayout();
        }
    }

    /**
     * Lays the page in view out again, in the current sizes and font.
     */
    private void relayout() {
        // Only the page on top is laid out. Loaded pages are reloaded, the home list reads its
        // root again, and manager tables refresh through their controller; other tables are only
        // resized.
        BrowserPage p = this.currentPage();
        PageTable t = p == null ? null : p.currentTable();
        if (t == null) {
            return;
        }
        t.setPosition(0, topOffset, viewportWidth, viewportHeight);
        t.setCell(viewportWidth - scrollbarWidth, viewportHeight);
        t.setView(viewportWidth - scrollbarWidth, viewportHeight);
        if (t.request != null) {
            p.reload();
        } else if (t == this.homeTable) {
            this.home.reloadRoot();
        } else if (t.controller != null) {
            t.controller.onTargetChanged(t);
        }
    }

    final void toggleWholePage(BrowserPage w) {
        PageTable t = w.currentTable();
        if (t == null) {
            return;
        }
        if (t.isExpanded()) {
            // Leaving the whole-page mode derives the zoom from cellH / viewHeight x 256, clamped
            // to 64 to 128: cellH 600 with viewHeight 1200 gives 128, and cellH 100 with
            // viewHeight 1000 gives 25, raised to 64. Math.max keeps the divisor at least 1.
            t.zoomLevel = (short) Math.max(64, Math.min(128, 256 * t.cellH / Math.max(1, t.viewHeight)));
            t.toggleMode();
            w.setKeys(this.menuCommand, this.zoomCommand);
        } else {
            t.toggleMode();
            t.zoomLevel = 256;
            t.dirAdjust = 0;
            w.setKeys(this.menuCommand, this.defaultRightCommand);
        }
        // Cached images are cleared under the table's lock; their slots stay but hold null after
        // the mode change.
        synchronized (t) {
            for (int i = 0; i < t.images.size(); i++) {
                t.images.setElementAt(null, i);
            }
        }
        this.markDirty();
    }

    /**
     * Commands of the menus of the other modes: the controller of the page on top, or the window
     * list (-123).
     */
    final void runModeCommand(byte mode, byte id, Object value) {
        // For the window list, id is the window index.
        if (mode == -123) {
            this.switchWindow(id);
            return;
        }
        BrowserPage p = this.currentPage();
        PageTable t = p.currentTable();
        // The table's controller takes priority over the page's; ask uses the same rule.
        Controller c = t != null && t.controller != null ? t.controller : p.controller;
        if (c != null) {
            // Commands without a value go to onCode, the rest to onCodeValue.
            if (value == null) {
                c.onCode(id);
            } else {
                c.onCodeValue(id, value);
            }
        }
        // The controller may have disposed its own page, so disposed pages are dropped before the
        // repaint.
        this.cleanup();
        this.markDirty();
    }

    /**
     * Asks a yes/no question for the page; a yes sends the command to the controller again.
     */
    final void ask(BrowserPage page, String text, byte mode, byte code, Object value) {
        // Everything a yes needs is stored until answer, and the page is marked as having a
        // question open.
        PageTable t = page.currentTable();
        this.askTarget = t != null && t.controller != null ? t.controller : page.controller;
        this.askPage = page;
        this.askText = text;
        this.askMode = mode;
        this.askCode = code;
        this.askValue = value;
        page.questionOpen = 1;
        this.markDirty();
    }

    private void answer(boolean yes) {
        // askText is cleared first, so keys and taps go back to menus and pages. A yes passes the
        // stored target, mode, code and value to confirm.
        BrowserPage p = this.askPage;
        this.askText = null;
        this.askPage = null;
        p.questionOpen = 0;
        if (yes) {
            p.confirm(this.askTarget, this.askMode, this.askCode, this.askValue);
        }
        this.askTarget = null;
        this.askValue = null;
        this.cleanup();
        this.markDirty();
    }

    // ======================================================================
    // Messages
    // ======================================================================

    /**
     * A message drawn over the page for a few seconds.
     */
    final void showMessage(String text) {
        // The text is also kept in statusText. A timer repaints at 2600 ms, just after the 2500 ms
        // expiry, so drawContent sees the message is over and drops it.
        statusText = text;
        this.message = text;
        this.messageUntil = System.currentTimeMillis() + 2500;
        this.markDirty();
        try {
            this.timer.schedule(new TimerTask() {
                public void run() {
                    Screen.this.markDirty();
                }
            }, 2600);
        } catch (IllegalStateException e) {
        }
    }

    final void showError() {
        this.showMessage(WebClient.commonLabels[50]);
    }

    final void showSuccess() {
        this.showMessage(WebClient.commonLabels[48]);
    }

    // ======================================================================
    // Editors (MIDP screens)
    // ======================================================================

    private void openAddressBox() {
        if (this.addressBox == null) {
            this.addressBox = new TextBox(WebClient.menuLabels[7], "", 1024, TextField.URL);
            this.addressBox.addCommand(this.okCommand);
            this.addressBox.addCommand(this.newWindowCommand);
            this.addressBox.addCommand(this.pasteCommand);
            this.addressBox.addCommand(this.backCommand);
            this.addressBox.setCommandListener(this);
        }
        this.addressBox.setString(recentAddress.length() > 0 ? recentAddress : "http://");
        this.display.setCurrent(this.addressBox);
    }

    /**
     * A text field of a page, edited in a MIDP TextBox.
     */
    final void editText(BrowserPage page, PageItem field) {
        this.editing = field;
        this.editPage = page;
        // A positive field limit is capped at 8192, and 0 or less gives 8192: a limit of 20000
        // becomes 8192. The text is cut to fit, so it does not exceed the box's maximum size.
        int max = field.value > 0 ? Math.min(field.value, 8192) : 8192;
        String text = field.text == null ? "" : field.text;
        if (text.length() > max) {
            text = text.substring(0, max);
        }
        // Subtag 1 makes a password box, flag 2 a numeric one. If the text breaks these
        // constraints, setString throws and the box opens empty.
        int constraints = field.subtag == 1 ? TextField.PASSWORD : (StringUtil.hasFlag(field.buffer[0], 2) ? TextField.NUMERIC : TextField.ANY);
        this.fieldBox = new TextBox(field.keyData == null ? "" : StringUtil.fromBytes(field.keyData), "", max, constraints);
        try {
            this.fieldBox.setString(text);
        } catch (IllegalArgumentException e) {
        }
        this.fieldBox.addCommand(this.okCommand);
        this.fieldBox.addCommand(this.backCommand);
        this.fieldBox.setCommandListener(this);
        this.display.setCurrent(this.fieldBox);
    }

    /**
     * A select of a page, chosen in a MIDP List.
     */
    final void editSelect(BrowserPage page, PageItem select) {
        this.editing = select;
        this.editPage = page;
        // An IMPLICIT list sends SELECT_COMMAND when an entry is chosen. The current value is
        // preselected only when it lies within the entries.
        this.selectList = new List(select.keyData == null ? "" : StringUtil.fromBytes(select.keyData), Choice.IMPLICIT);
        for (int i = 0; i < select.entries.size(); i++) {
            Object label = ((Object[]) select.entries.elementAt(i))[0];
            this.selectList.append(label == null ? "" : label.toString(), null);
        }
        if (select.value >= 0 && select.value < select.entries.size()) {
            this.selectList.setSelectedIndex(select.value, true);
        }
        this.selectList.addCommand(this.backCommand);
        this.selectList.setCommandListener(this);
        this.display.setCurrent(this.selectList);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == this.addressBox) {
            // Paste replaces the whole text when the box holds only its starting text, and
            // otherwise inserts at the caret. With nothing on the clipboard a message is shown. In
            // every case the box stays open.
            inputText = this.addressBox.getString();
            if (c == this.pasteCommand) {
                if (StringUtil.clipboard != null && (inputText.equals("http://") || inputText.equals(recentAddress))) {
                    this.addressBox.setString(StringUtil.clipboard);
                } else if (StringUtil.clipboard != null) {
                    this.addressBox.insert(StringUtil.clipboard, this.addressBox.getCaretPosition());
                } else {
                    this.showMessage(WebClient.commonLabels[34]);
                }
                return;
            }
            // Any other command leaves the box. OK loads the address in the window in view, the
            // new-window command opens it in a new window, and Back does nothing more.
            this.display.setCurrent(this);
            if ((c == this.okCommand || c == this.newWindowCommand) && inputText.trim().length() > 0) {
                // Stored completed, so the next opening of the box starts from it.
                recentAddress = completeAddress(inputText);
                if (c == this.okCommand) {
                    this.loadUrl(recentAddress, null, 1);
                } else {
                    this.openLink((byte) 1, recentAddress, (byte) 1, (byte) 1);
                }
            }
        } else if (d == this.fieldBox) {
            if (c == this.okCommand) {
                this.editing.text = this.fieldBox.getString();
                // A field with index -1 and a name also stores its text in the page's variables
                // under that name.
                if (this.editing.index == -1 && this.editing.keyData != null) {
                    this.editPage.variables.put(StringUtil.fromBytes(this.editing.keyData), this.editing.text);
                }
            }
            this.display.setCurrent(this);
        } else if (d == this.selectList) {
            this.display.setCurrent(this);
            // Only a choice changes the value; Back leaves it as it was.
            if (c == List.SELECT_COMMAND) {
                this.editPage.chooseOption(this.editing, this.selectList.getSelectedIndex());
            }
        }
        this.markDirty();
    }

    /**
     * The download dialog of an address.
     */
    final void download(String url, String type) {
        // Null and internal ext: addresses are ignored.
        if (url == null || url.startsWith("ext:")) {
            return;
        }
        this.openDownloads();
        ((DownloadManager) this.downloadsPage.controller).newTask(url, type);
    }

    private void showHistory(BrowserPage w) {
        // Builds an in-memory table named ext:his, with one link line per visited address, newest
        // first, focused on the first line.
        PageTable t = new PageTable();
        t.setName("ext:his");
        t.modeA = 4;
        LayoutBuilder b = LayoutBuilder.forTable(t);
        b.configure(64, 0);
        b.begin();
        b.setTitle(StringUtil.toBytes(WebClient.menuLabels[59]));
        for (int i = 0; i < visitedUrls.size(); i++) {
            String url = (String) visitedUrls.elementAt(i);
            b.addText(url.toCharArray(), b.startLink(-1, -1, false, false, (byte) 0, StringUtil.toBytes(url)), 0);
            b.endLine();
        }
        b.end();
        b.focusFirst();
        w.showTable(t);
    }

    // ======================================================================
    // Icons
    // ======================================================================

    /**
     * Icons of the lists: 22 folder, 23 parent folder, 24 file or bookmark.
     */
    final Image getImage(int id) {
        // Icons are cached by their id as a string, so each one is loaded only once.
        String key = String.valueOf(id);
        Image img = (Image) this.icons.get(key);
        if (img == null) {
            img = StringUtil.loadImage(key);
            this.icons.put(key, img);
        }
        return img;
    }

    // ======================================================================
    // Keys and pointer
    // ======================================================================

    protected final void onKeyDown(int key) {
        // While a question is open, keys -6 and 8 answer yes, -7 answers no, and every other key
        // is ignored.
        if (this.askText != null) {
            if (key == -6 || key == 8) {
                this.answer(true);
            } else if (key == -7) {
                this.answer(false);
            }
            return;
        }
        // An open menu takes keys before the page on top.
        Menu m = this.shownMenu();
        if (m != null) {
            m.keyPressed(key);
        } else {
            BrowserPage p = this.currentPage();
            if (p != null) {
                p.handleKey(key);
            }
        }
        this.cleanup();
        this.markDirty();
    }

    protected final void onKeyRepeat(int key) {
        // Only these keys auto-repeat, replayed as presses; holding any other key does nothing
        // further.
        if (key == 1 || key == 6 || key == 2 || key == 5 || key == '2' || key == '8') {
            this.onKeyDown(key);
        }
    }

    protected final void onPointerPressed(int x, int y) {
        // A tap on the soft-key bar answers an open question: the left half is yes, the right half
        // no. Other taps are ignored.
        int h = this.getPaintHeight();
        if (this.askText != null) {
            if (y >= h - this.keyHeight) {
                this.answer(x < this.getPaintWidth() / 2);
            }
            return;
        }
        Menu m = this.shownMenu();
        BrowserPage p = this.currentPage();
        // If no screen menu is open, the page's own menu gets the tap.
        if (m == null && p != null) {
            m = p.shownMenu();
        }
        if (m != null) {
            m.pointerPressed(x, y);
        } else if (y >= h - this.keyHeight) {
            this.onKeyDown(x < this.getPaintWidth() / 2 ? -6 : -7);
            return;
        } else if (y >= topOffset && p != null) {
            p.pointerPressed(x, y);
        }
        this.cleanup();
        this.markDirty();
    }

    protected final void sizeChanged(int w, int h) {
        // Layout waits for drawContent, which notices the new size by comparing it to laidOutWidth
        // and laidOutHeight.
        this.markDirty();
    }

    // ======================================================================
    // Painting
    // ======================================================================

    protected final void drawContent(GraphicsPainter g) {
        lastRepaintMillis = System.currentTimeMillis();
        int w = this.getPaintWidth();
        int h = this.getPaintHeight();
        // A new canvas size sets the layout sizes again and lays the page on top out at that size.
        if (w != this.laidOutWidth || h != this.laidOutHeight) {
            this.layoutScreen(w, h);
            this.relayout();
        }
        int[] pal = this.palette;
        BrowserPage p = this.currentPage();
        synchronized (this.overlays) {
            // Walks down the stack past disposed pages, ending at the window in view, so a page
            // disposed but not yet dropped is never painted.
            for (int i = this.overlays.size() - 1; i >= 0 && p.disposed; i--) {
                p = i > 0 ? (BrowserPage) this.overlays.elementAt(i - 1) : this.activePage();
            }
        }
        if (p != null) {
            // The page is painted first, so the bars, menu and boxes are drawn over it.
            p.paint(g, topOffset, w, viewportHeight);
        }
        g.setOffset(0, 0);
        g.g.setClip(0, 0, w, h);
        g.setFont(StringUtil.getFont(0));
        // title and status bar
        g.setColor(pal[8]);
        g.fillRect(0, 0, w, this.titleHeight);
        g.setColor(pal[9]);
        String title = "";
        if (p != null) {
            // While loading, the title shows status label loadState - 1 plus the loader's progress
            // instead of the page title.
            if (p.loadState > 0) {
                title = WebClient.statusLabels[p.loadState - 1] + (p.loader != null ? p.loader.progressText() : "");
            } else {
                title = p.getTitle();
            }
            // With several windows the title gets a prefix such as "2/3 " for the second of three.
            if (this.pages.size() > 1) {
                title = (this.currentWindow + 1) + "/" + this.pages.size() + " " + title;
            }
        }
        g.drawText(title, 2, 2, w - 4, this.titleHeight - 4, 1, 2, false);
        // soft keys
        g.setColor(pal[10]);
        g.fillRect(0, h - this.keyHeight, w, this.keyHeight);
        g.setColor(pal[13]);
        String left = "";
        String right = "";
        if (this.askText != null) {
            left = WebClient.dialogLabels[0];
            right = WebClient.dialogLabels[1];
        } else if (p != null) {
            left = p.getLeftSoftKey() == null ? "" : p.getLeftSoftKey().label;
            SoftKey r = p.getRightSoftKey();
            // While loading, the default right key is labelled as the cancel key.
            if (r == this.defaultRightCommand && p.isLoading()) {
                right = WebClient.buttonLabels[1];
            } else {
                right = r == null ? "" : r.label;
            }
        }
        g.drawText(left, 2, h - this.keyHeight + 2, w / 2 - 2, this.keyHeight - 4, 1, 2, false);
        g.drawText(right, w / 2, h - this.keyHeight + 2, w / 2 - 2, this.keyHeight - 4, 3, 2, false);
        Menu m = this.shownMenu();
        if (m != null) {
            // The menu is clipped to viewHeights[0], so it never covers the soft-key bar.
            g.g.setClip(0, 0, w, viewHeights[0]);
            m.paint(g);
            g.g.setClip(0, 0, w, h);
        }
        // An open question hides the message. An expired message is dropped here, after the
        // timer's repaint.
        if (this.askText != null) {
            this.paintBox(g, this.askText, w, h);
        } else if (this.message != null && System.currentTimeMillis() < this.messageUntil) {
            this.paintBox(g, this.message, w, h);
        } else {
            this.message = null;
        }
        // Clears the repaint flags now that the whole screen is drawn.
        this.dirtyFlags = 0;
    }

    private void paintBox(GraphicsPainter g, String text, int w, int h) {
        // Lines wrap to w - 24 and the box is centred vertically. For 2 lines of height 14, bh is
        // 38, and on a 208 high screen by is 85.
        char[][] lines = StringUtil.wrapText(text, w - 24, StringUtil.getFont(0));
        int lh = StringUtil.getFontHeight(0);
        int bh = lines.length * lh + 10;
        int by = (h - bh) / 2;
        g.setColor(this.palette[19]);
        g.fillRect(8, by, w - 16, bh);
        g.setColor(this.palette[7]);
        // drawRect covers one pixel more than its width and height, so w - 17 and bh - 1 keep the
        // frame on the filled area.
        g.drawRect(8, by, w - 17, bh - 1);
        g.setColor(this.palette[20]);
        g.setFont(StringUtil.getFont(0));
        for (int i = 0; i < lines.length; i++) {
            g.drawChars(lines[i], 0, lines[i].length, 12, by + 5 + i * lh, 0);
        }
    }
}
