/*
 * Runs one browser request on a thread of its own: start spawns the thread, and run picks the page
 * path or the child path by the flag that the constructor set. On the page path, runPage sends the
 * request through request and send, which follow redirects and store cookies. It sorts the
 * response by content type, reads the body with readBody and lays it out with showHtml, showWml or
 * showImage, or hands it to the screen as a download; any failure becomes a WML error card. On the
 * child path, runChild drains a queue that addPrefetch fills, under the queue's monitor, and stops
 * once finish or abort lets it. abort can run while the thread works: it sets stopped, which every
 * loop checks, closes the open connection and cancels the timer that holds refresh and WML timer
 * tasks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads one request on its own thread: the HTTP exchange (cookies, redirects, LZMA bodies), then
 * the page through WmlPageParser or HtmlRenderer into a new PageTable, and its timers. A child
 * loader (made with a table and its builder) fetches the images and style sheets a page queues.
 */
final class PageLoader implements Runnable, InputListener {
    /** Requests completed since the settings were last reset. */
    static int requestCount = 0;
    /** The cookies of the program. */
    static CookieJar cookies = new CookieJar();
    /**
     * Counted from 0 in request, so up to five 3xx responses are followed; the sixth is returned
     * to the caller as it is.
     */
    private static final int MAX_REDIRECTS = 5;

    /** The address loaded (after redirects). */
    String url = null;
    /** The charset of the response, or null. */
    String charset = null;
    /** The loader of the page before (WML prev); null, so prev goes back in the history. */
    PageLoader parentLoader = null;
    /** The child loader of the images. */
    PageLoader imageLoader = null;
    /** The renderer waiting for a style sheet of this child loader. */
    HtmlRenderer styleWaiter = null;
    /** False once a parse failed. */
    boolean parsedOk = true;
    /** The body being read. */
    InputStream responseStream = null;
    /** A Range header for a download that goes on where it stopped. */
    String range = null;

    private Screen screen = null;
    private BrowserPage page = null;
    /**
     * A non-null body makes send use POST; request drops it locally after any redirect other than
     * 307.
     */
    private byte[] post = null;
    private String postType = null;
    /**
     * When true, newTable replaces the window's current table instead of adding a history entry,
     * and onenterforward tasks are not run.
     */
    private boolean replace = false;
    private PageTable table = null;
    private LayoutBuilder builder = null;
    private boolean child = false;
    /**
     * Set by start before the thread exists, so isActive is true at once; cleared when run ends or
     * on abort.
     */
    private boolean active = false;
    /**
     * Set only by abort; the read loop, the child loop and the steps after each request check it.
     */
    private boolean stopped = false;
    /**
     * Written under the queue monitor; runChild ends once this is set and the queue is empty.
     */
    private boolean finishing = false;
    /**
     * Set by newTable; keepPage and showError use it to know that this loader's table is in the
     * window.
     */
    private boolean shown = false;
    /**
     * FIFO of addresses; its monitor also guards finishing and carries the wait and notify between
     * addPrefetch, finish, abort and runChild.
     */
    private Vector queue = new Vector();
    /**
     * Image addresses already fetched, so each image is requested at most once; style sheet
     * entries are not recorded here.
     */
    private Hashtable done = new Hashtable();
    /**
     * The connection last opened by request, kept so that abort can close it from another thread.
     */
    private HttpConnection connection = null;
    private Timer timer = null;
    /**
     * Never reset, so for a child loader it adds up the bytes of every body it has read.
     */
    private int received = 0;
    /**
     * -1 when the server sends no length or the body is LZMA, which makes progressText show a size
     * instead of a percentage.
     */
    private int length = -1;

    /**
     * A child loader of images and style sheets for the table.
     */
    PageLoader(PageTable table, LayoutBuilder builder) {
        // A child loader has no screen or page, so readBody repaints nothing and repaint reaches
        // the page through the table's owner.
        this.table = table;
        this.builder = builder;
        this.child = true;
    }

    /**
     * The idle loader of the browser screen.
     */
    PageLoader(Screen screen) {
        this.screen = screen;
    }

    /**
     * A request of a page: GET, or POST of the body with its content type.
     */
    PageLoader(Screen screen, BrowserPage page, String url, byte[] post, String postType, boolean replace) {
        this.screen = screen;
        this.page = page;
        this.url = url;
        this.post = post;
        this.postType = postType;
        this.replace = replace;
    }

    final void start() {
        this.active = true;
        new Thread(this).start();
    }

    final boolean isActive() {
        return this.active && !this.stopped;
    }

    final boolean isStopped() {
        return this.stopped;
    }

    /**
     * Stops the request and its child loader; the connection is closed.
     */
    final void abort(boolean user) {
        // stopped is set first so that any loop woken or unblocked below sees it; notifyAll wakes
        // runChild if it is waiting on an empty queue.
        this.stopped = true;
        this.active = false;
        synchronized (this.queue) {
            this.queue.notifyAll();
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
        // The check against this keeps abort from calling itself.
        if (this.imageLoader != null && this.imageLoader != this) {
            this.imageLoader.abort(user);
        }
        try {
            // Closing the connection makes a blocked read throw; runPage then shows no error card
            // because stopped is already set.
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Throwable t) {
        }
        // The load state is cleared only for a user stop, and only while the page still points at
        // this loader, so a newer load is left alone.
        if (user && this.page != null && this.page.loader == this) {
            this.page.loadState = 0;
        }
    }

    /**
     * false: the page of a cancelled load is not kept; the window shows the page before it.
     */
    final void keepPage(boolean keep) {
        // Steps back only when this loader added (not replaced) a table that is still the current
        // one.
        if (!keep && this.shown && this.page != null && this.page.currentTable() == this.table && !this.replace) {
            this.page.moveInHistory((byte) -1, true);
        }
    }

    /**
     * Clears the view state of the table before it is laid out again.
     */
    final void resetView() {
        if (this.table != null) {
            this.table.lastIndex = -1;
            this.table.baseY = 0;
            this.table.scrollPos = 0;
            this.table.keyedCache.clear();
        }
    }

    /**
     * A ucf element of the page: kept with the table.
     */
    public final void onInputElement(String type, String value) {
        // The key is "ucf:" plus the type, so a later element of the same type overwrites an
        // earlier one; null values are ignored.
        if (this.table != null && value != null) {
            this.table.keyedCache.put("ucf:" + type, value);
        }
    }

    /**
     * Queues an image address, or "ext:css:" and a style sheet address.
     */
    final void addPrefetch(String address) {
        synchronized (this.queue) {
            this.queue.addElement(address);
            this.queue.notifyAll();
        }
    }

    /**
     * No more addresses come; the child loader ends when its queue is empty.
     */
    private void finish() {
        synchronized (this.queue) {
            this.finishing = true;
            this.queue.notifyAll();
        }
    }

    /**
     * The received size for the status bar.
     */
    final String progressText() {
        // Example: 512 of 2048 bytes gives "25%". Before any byte has arrived the text is empty.
        if (this.length > 0) {
            return (this.received * 100 / this.length) + "%";
        }
        return this.received > 0 ? StringUtil.formatSize(this.received) : "";
    }

    public final void run() {
        if (this.child) {
            this.runChild();
        } else {
            this.runPage();
        }
    }

    // ======================================================================
    // HTTP
    // ======================================================================

    /**
     * Opens the address with the program's headers and cookies; POST writes the body. Redirects
     * are followed.
     */
    final HttpConnection request(String address, byte[] body, String type) throws IOException {
        // Each pass opens a new connection and records it in connection, so abort always closes
        // the one in use.
        for (int redirects = 0;; redirects++) {
            Url u = new Url(address);
            String path = u.path == null || u.path.length() == 0 ? "/" : u.path;
            HttpConnection c = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
            this.connection = c;
            try {
                // If sending fails, the connection is closed before the exception goes up, so it
                // is not left open.
                this.send(c, u, path, body, type);
            } catch (IOException e) {
                c.close();
                throw e;
            }
            int code = c.getResponseCode();
            // Cookies are stored from every response, redirects included, before Location is
            // followed.
            cookies.storeFromResponse(u.host, path, c);
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                c.close();
                address = Url.resolveUrl(address, location);
                // After a 307 the body is kept, so send posts it again; any other redirect drops
                // it, and the next request is a GET.
                if (code != 307) {
                    body = null;
                }
                continue;
            }
            // A page loader records the final address, which runPage then uses for the table name
            // and for relative links; child loaders keep their own url.
            this.url = this.child ? this.url : address;
            return c;
        }
    }

    /**
     * The request headers, the cookies, the body, and the response code.
     */
    private void send(HttpConnection c, Url u, String path, byte[] body, String type) throws IOException {
        c.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
        c.setRequestProperty("User-Agent", userAgent());
        c.setRequestProperty("Accept", "text/html, application/xhtml+xml, text/vnd.wap.wml, text/css, image/*, */*");
        // A request with a Range header never offers LZMA.
        if (SettingsStore.compression != 0 && this.range == null) {
            c.setRequestProperty("Accept-Encoding", "lzma");
        }
        if (this.range != null) {
            c.setRequestProperty("Range", this.range);
        }
        cookies.attachCookies(u.host, path, c);
        if (body != null) {
            c.setRequestProperty("Content-Type", type);
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream os = c.openOutputStream();
            os.write(body);
            os.close();
        }
        // getResponseCode sends the request and waits for the response headers, so a send failure
        // is raised here, inside request's try block.
        c.getResponseCode();
    }

    static String userAgent() {
        // With no platform property, the result is "Generic Profile/MIDP-2.0
        // Configuration/CLDC-1.1".
        String platform = StringUtil.getProperty("microedition.platform");
        return (platform == null ? "Generic" : platform) + " Profile/MIDP-2.0 Configuration/CLDC-1.1";
    }

    /**
     * The body: counted for the traffic total, and unpacked when it is LZMA.
     */
    private byte[] readBody(HttpConnection c) throws IOException {
        this.length = (int) c.getLength();
        // The counting stream wraps the raw connection stream, below any LZMA stream, so it sees
        // the bytes as sent, while received below counts unpacked bytes.
        InputStream in = new CountingInputStream(c.openInputStream());
        this.responseStream = in;
        String encoding = c.getHeaderField("Content-Encoding");
        if (encoding != null && encoding.trim().equalsIgnoreCase("lzma")) {
            in = new LzmaInputStream(in);
            // Content-Length is the packed size, so it is useless as a total for the unpacked
            // bytes.
            this.length = -1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            int n;
            // The loop ends on a stop, at end of stream (-1), or on a read of zero bytes.
            while (!this.stopped && (n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
                this.received += n;
                if (this.page != null) {
                    // One repaint per chunk keeps the progress text current; a child loader has no
                    // page, so it skips this.
                    this.page.requestFullRepaint();
                }
            }
        } finally {
            in.close();
            this.responseStream = null;
        }
        return out.toByteArray();
    }

    private static String headerParam(String header, String name) {
        if (header == null) {
            return null;
        }
        // The header is lowercased only to find the name; the value comes from the original text.
        // Example: text/html; charset="UTF-8" gives UTF-8.
        int i = header.toLowerCase().indexOf(name + "=");
        if (i == -1) {
            return null;
        }
        String v = header.substring(i + name.length() + 1).trim();
        int end = v.indexOf(';');
        if (end != -1) {
            v = v.substring(0, end);
        }
        if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
            v = v.substring(1, v.length() - 1);
        }
        return v.trim();
    }

    // ======================================================================
    // Pages
    // ======================================================================

    private void runPage() {
        HttpConnection c = null;
        int code = 0;
        try {
            String address = this.url;
            int hash = address.indexOf('#');
            String fragment = hash == -1 ? null : address.substring(hash + 1);
            String bare = hash == -1 ? address : address.substring(0, hash);
            PageTable before = this.page.currentTable();
            if (fragment != null && this.post == null && before != null && before.inBytes != null && bare.equals(before.label)) {
                this.url = bare;
                this.page.setState(4);
                this.showWml(before.inBytes, fragment, address);
                return;
            }
            this.page.setState(1);
            // Only the address without the fragment is sent.
            c = this.request(bare, this.post, this.postType);
            code = c.getResponseCode();
            // An abort during the connect ends the load here; the finally block still cleans up.
            if (this.stopped) {
                return;
            }
            String type = c.getType() == null ? "" : c.getType().toLowerCase();
            // The charset is taken before the parameters are cut from the type.
            this.charset = headerParam(type, "charset");
            int semi = type.indexOf(';');
            if (semi != -1) {
                type = type.substring(0, semi).trim();
            }
            // Error responses show the error card with the server's message; their body is not
            // read.
            if (code >= 400) {
                this.showError(code, c.getResponseMessage(), address);
                return;
            }
            // With no content type, only an address ending in .wml is treated as WML.
            boolean wml = type.equals("text/vnd.wap.wml") || (type.length() == 0 && this.url.toLowerCase().endsWith(".wml"));
            boolean isDocument = wml || type.length() == 0 || type.startsWith("text/") || type.indexOf("html") != -1 || type.indexOf("xml") != -1;
            // Images are tested before isDocument, so image/svg+xml, whose type contains "xml",
            // takes the image branch.
            if (type.startsWith("image/")) {
                this.page.setState(3);
                byte[] data = this.readBody(c);
                if (this.stopped) {
                    return;
                }
                this.showImage(data);
            } else if (isDocument) {
                this.page.setState(2);
                byte[] data = this.readBody(c);
                if (this.stopped) {
                    return;
                }
                this.page.setState(4);
                String shownAddress = fragment == null ? this.url : this.url + "#" + fragment;
                if (wml) {
                    this.showWml(data, fragment, shownAddress);
                } else {
                    this.showHtml(data, fragment, shownAddress);
                }
            } else {
                // Any other type is closed here and handed to the screen as a download of the
                // final address.
                c.close();
                c = null;
                this.screen.download(this.url, type);
            }
            // Reached only on the success paths, downloads included; fragment jumps, stops and
            // errors do not count.
            requestCount++;
        } catch (Throwable e) {
            // Any Throwable, OutOfMemoryError included, becomes the error card, unless the load
            // was stopped.
            if (!this.stopped) {
                this.showError(code, e.getMessage() == null ? e.toString() : e.getMessage(), this.url);
            }
        } finally {
            this.active = false;
            if (this.imageLoader != null) {
                // The image loader is finished here too, so after a failure it ends once its queue
                // drains.
                this.imageLoader.finish();
            }
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
            if (this.page.loader == this) {
                this.page.loadState = 0;
            }
            this.page.requestFullRepaint();
        }
    }

    /**
     * A new table for the page, shown in the window at once so the layout appears as it grows.
     */
    private PageTable newTable(String address) {
        // The table goes into the window before layout, so the page appears while it is being
        // built.
        PageTable t = new PageTable();
        t.setName(address);
        t.request = address;
        t.modeA = 0;
        this.table = t;
        if (this.replace) {
            this.page.replaceTable(t);
        } else {
            this.page.showTable(t);
        }
        this.shown = true;
        Screen.addVisited(address);
        return t;
    }

    private void showHtml(byte[] data, String fragment, String address) throws IOException {
        PageTable t = this.newTable(address);
        LayoutBuilder b = LayoutBuilder.forTable(t);
        HtmlTokenizer tok = new HtmlTokenizer();
        try {
            // If the platform does not know the declared charset, the page is read again with
            // null, and usedCharset records what the tokenizer chose.
            tok.open(new ByteArrayInputStream(data), this.charset);
        } catch (UnsupportedEncodingException e) {
            tok.open(new ByteArrayInputStream(data), null);
        }
        this.charset = tok.usedCharset;
        tok.setMode(0, null);
        tok.next();
        HtmlRenderer r = new HtmlRenderer(this.screen, this, t, this.page, b);
        r.tokenizer = tok;
        r.baseUrl = this.url;
        r.inputListener = this;
        this.resetView();
        b.configure(512, 0);
        b.begin();
        r.parse();
        // The image loader and the refresh addresses are read from the renderer before its reset
        // below.
        PageLoader images = r.externalLoader;
        b.end();
        // The access-key index is used only when it lies within the table's capacity.
        if (r.accessKeyIndex >= 0 && r.accessKeyIndex < t.capacity) {
            t.lastIndex = (short) r.accessKeyIndex;
        }
        b.focusFirst();
        Vector refresh = r.refreshUrls;
        r.reset();
        this.afterLayout(t, images, fragment);
        if (refresh != null && refresh.size() > 0) {
            // The text after the first '|' is the delay in seconds, then ';', then the address.
            // Example: "5;next.html" loads next.html after 5 s; without ';' the delay is 0 and the
            // whole text is the address.
            String entry = (String) refresh.elementAt(0);
            String value = entry.substring(entry.indexOf('|') + 1);
            int semi = value.indexOf(';');
            this.later(semi == -1 ? 0 : StringUtil.parseInt(value.substring(0, semi)), semi == -1 ? value : value.substring(semi + 1), -1);
        }
    }

    private void showWml(byte[] data, String fragment, String address) {
        PageTable t = this.newTable(address);
        // The deck bytes and the address are stored so that runPage can serve later fragment links
        // from them.
        t.inBytes = data;
        t.label = this.url;
        WmlPageParser p = this.layOutCard(t, data, fragment);
        if (!this.replace && this.setVariables(p.events, "onenterforward")) {
            // a refresh task of the card entered sets variables that its text shows
            p.release();
            p = this.layOutCard(t, data, fragment);
        }
        // Everything needed from the parser is read before release.
        PageLoader images = p.imageLoader;
        Vector events = p.events;
        long delay = p.timerDelay;
        p.release();
        this.afterLayout(t, images, null);
        for (int i = 0; events != null && i < events.size(); i++) {
            WmlEvent e = (WmlEvent) events.elementAt(i);
            // ontimer is scheduled only when the card gives a delay of 0 or more and the event has
            // an action.
            if ("ontimer".equals(e.type) && delay >= 0 && e.target >= 0) {
                this.later((int) delay, null, e.target);
            } else if ("onenterforward".equals(e.type) && e.target >= 0 && !this.replace) {
                this.later(0, null, e.target);
            } else if ("onenterbackward".equals(e.type) && e.target >= 0) {
                t.keyedCache.put("wml:onenterbackward", new Integer(e.target));
            }
        }
    }

    /**
     * Lays the card out through WmlPageParser; a charset the platform does not know is retried
     * as UTF-8.
     */
    private WmlPageParser layOutCard(PageTable t, byte[] data, String fragment) {
        for (int attempt = 0;; attempt++) {
            // Each attempt gets a fresh builder and parser, so a failed parse leaves nothing
            // behind.
            LayoutBuilder b = LayoutBuilder.forTable(t);
            WmlPageParser p = new WmlPageParser(this.screen, this.page, this, b, t);
            p.baseUrl = this.url;
            p.cardId = fragment;
            p.sharedVariables = this.page.variables;
            try {
                p.parse(new ByteArrayInputStream(data));
                b.end();
                if (p.accessKeyIndex >= 0 && p.accessKeyIndex < t.capacity) {
                    t.lastIndex = (short) p.accessKeyIndex;
                }
                b.focusFirst();
                return p;
            } catch (Throwable e) {
                // Only a first UnsupportedEncodingException is retried, with the charset cleared.
                // Anything else, or a second failure, becomes a RuntimeException, which runPage
                // turns into the error card.
                if (!(e instanceof UnsupportedEncodingException) || attempt > 0) {
                    throw new RuntimeException(e.toString());
                }
                this.charset = null;
            }
        }
    }

    /**
     * The variables that the refresh tasks of the events of a type set; true when there were any.
     */
    private boolean setVariables(Vector events, String type) {
        boolean set = false;
        for (int i = 0; events != null && i < events.size(); i++) {
            WmlEvent e = (WmlEvent) events.elementAt(i);
            // Only events of the given type with a refresh task above zero and a Hashtable of
            // variables count; later keys overwrite earlier ones in the page variables. An empty
            // table gives false.
            if (type.equals(e.type) && e.refresh > 0 && e.variables instanceof Hashtable) {
                Hashtable v = (Hashtable) e.variables;
                for (java.util.Enumeration k = v.keys(); k.hasMoreElements();) {
                    Object key = k.nextElement();
                    this.page.variables.put(key, v.get(key));
                    set = true;
                }
            }
        }
        return set;
    }

    /**
     * An image address shown as a page of its own.
     */
    private void showImage(byte[] data) {
        PageTable t = this.newTable(this.url);
        t.rawData = StringUtil.toBytes(this.url.substring(this.url.lastIndexOf('/') + 1));
        LayoutBuilder b = LayoutBuilder.forTable(t);
        b.configure(16, 0);
        b.begin();
        b.addImage(StringUtil.toBytes(this.url), 0, 0, false, -1, null);
        b.end();
        // The image is added by its address, and the data is then delivered under the same
        // address, which is how the builder matches the two.
        b.imageArrived(this.url, data);
        b.focusFirst();
    }

    /**
     * The error card of a failed request; its links retry, go back or check the network.
     */
    private void showError(int code, String message, String address) {
        try {
            this.url = address;
            byte[] data;
            InputStream in = WmlPageParser.buildErrorPage(code, message, address);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            data = out.toByteArray();
            this.charset = "UTF-8";
            // If this loader's table is already in the window, the error card replaces it instead
            // of adding a second history entry.
            this.replace = this.replace || (this.shown && this.page.currentTable() == this.table);
            this.showWml(data, null, address);
            // showWml stored the error card's bytes; clearing them keeps fragment links from
            // reusing the error card as a deck.
            this.table.inBytes = null;
        } catch (Throwable t) {
        }
    }

    /**
     * The images, the fragment, and the whole-page view of a page that does not fit.
     */
    private void afterLayout(PageTable t, PageLoader images, String fragment) {
        if (images != null) {
            // Recording the child loader lets abort reach it; finish lets it end after the
            // addresses already queued.
            this.imageLoader = images;
            images.finish();
        }
        if (this.stopped) {
            return;
        }
        if (fragment != null && t.keyedCache.get(fragment) instanceof Integer) {
            int y = ((Integer) t.keyedCache.get(fragment)).intValue();
            // Clamped to the last full screen. Example: y 900, viewHeight 1000, cellH 200 gives
            // 800.
            t.baseY = t.scrollPos = Math.max(0, Math.min(y, t.viewHeight - t.cellH));
        }
        if (t.lastIndex >= 0 && t.yPositions[t.lastIndex] > t.baseY + t.cellH) {
            // A focused item below the first screen is scrolled to about mid-screen. Example: y
            // 700, cellH 200, baseY 0 gives baseY 600.
            t.baseY = t.scrollPos = Math.max(0, t.yPositions[t.lastIndex] - t.cellH / 2);
        }
        if (t.shouldSwitch() && t.isExpanded() && t.viewHeight > t.cellH && this.page.currentTable() == t) {
            this.screen.toggleWholePage(this.page);
        }
        this.page.requestFullRepaint();
    }

    /**
     * After delay seconds: loads the address, or runs the WML action item.
     */
    private void later(int delay, final String address, final int action) {
        // The table and page are captured now, so the task can tell later whether the window has
        // moved on.
        final PageTable t = this.table;
        final BrowserPage p = this.page;
        if (this.stopped) {
            return;
        }
        if (this.timer == null) {
            this.timer = new Timer();
        }
        this.timer.schedule(new TimerTask() {
            public void run() {
                // Cancelling the timer lets this task finish but discards any other task still
                // scheduled on it.
                PageLoader.this.timer.cancel();
                // Nothing happens if the page was disposed, if another table is shown, or if
                // another loader is busy.
                if (p.disposed || p.currentTable() != t || p.isLoading() && p.loader != PageLoader.this) {
                    return;
                }
                if (address != null) {
                    // A refresh to the table's own request replaces the history entry instead of
                    // adding one.
                    p.load(address, null, null, address.equals(t.request));
                } else {
                    p.submit(t, action, null);
                }
            }
        }, Math.max(0, delay) * 1000L + 10);
    }

    // ======================================================================
    // Child loader
    // ======================================================================

    private void runChild() {
        try {
            while (!this.stopped) {
                String address;
                synchronized (this.queue) {
                    // Waits until an address arrives, or finish or abort wakes it.
                    while (this.queue.size() == 0 && !this.finishing && !this.stopped) {
                        this.queue.wait();
                    }
                    // The loop ends on a stop even with addresses left, or once finishing has
                    // drained the queue.
                    if (this.queue.size() == 0 || this.stopped) {
                        break;
                    }
                    address = (String) this.queue.elementAt(0);
                    this.queue.removeElementAt(0);
                }
                if (address.startsWith("ext:css:")) {
                    // The 8 characters of "ext:css:" are stripped. Style sheets skip the done
                    // table, so each queued entry is fetched.
                    this.fetchStyleSheet(address.substring(8));
                } else if (this.done.get(address) == null) {
                    this.done.put(address, address);
                    this.fetchImage(address);
                }
            }
        } catch (InterruptedException e) {
        } finally {
            this.active = false;
            // A renderer still waiting for a style sheet is woken here, so it is not left blocked
            // when no sheet comes.
            HtmlRenderer r = this.styleWaiter;
            if (r != null) {
                synchronized (r) {
                    r.notifyAll();
                }
            }
            this.repaint();
        }
    }

    /**
     * Goes through request, so redirects and cookies apply. It returns null on an error code or on
     * any Throwable, and it always closes the connection.
     */
    private byte[] fetch(String address) {
        HttpConnection c = null;
        try {
            c = this.request(address, null, null);
            if (c.getResponseCode() >= 400) {
                return null;
            }
            return this.readBody(c);
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void fetchImage(String address) {
        byte[] data = this.fetch(address);
        if (data != null && !this.stopped) {
            try {
                this.builder.imageArrived(address, data);
            } catch (OutOfMemoryError e) {
                // If decoding the image runs out of memory, memory is released for this table and
                // the image is dropped; the repaint still happens.
                Screen.releaseMemory(1, this.table);
            }
            this.repaint();
        }
    }

    /**
     * Hands the style sheet to the renderer that waits for it, also when it could not be read.
     */
    private void fetchStyleSheet(String address) {
        // The renderer is woken even when the fetch or the decoding failed, so it can go on
        // without the sheet.
        byte[] data = this.fetch(address);
        HtmlRenderer r = this.styleWaiter;
        if (r == null) {
            return;
        }
        synchronized (r) {
            try {
                if (data != null) {
                    // The sheet is always decoded as UTF-8, whatever charset the response gives.
                    r.addStyleSheet(new String(data, "UTF-8"));
                }
            } catch (Throwable t) {
            }
            r.notifyAll();
        }
    }

    private void repaint() {
        // A child loader has no page of its own, so it repaints through the table's owner.
        if (this.table != null && this.table.owner instanceof BrowserPage) {
            ((BrowserPage) this.table.owner).requestFullRepaint();
        }
    }
}
