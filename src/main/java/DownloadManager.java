/*
 * Lets the user download addresses into files and manage the resulting downloads. The download
 * dialog builds a draft DownloadTask from an address, and save() checks the chosen folder and file
 * before appending the draft to the static task list and starting a FileTask thread on it. The
 * list page draws that vector, and each menu code acts on the task under focus, found through the
 * index of the focused link. Worker threads call changed() to redraw and finished() to report.
 * changed() hands over to the controller of Screen.downloadsPage when that is a different
 * DownloadManager, so progress reaches the list actually in view.
 */
import java.util.Vector;

/**
 * The download manager, on its own page (Screen.downloadsPage): the download dialog of an address
 * (file name and folder), and the list of download tasks, whose menu (mode -122) resumes (10),
 * stops (11), restarts (12), deletes (3) and shows (1) the selected task. A task is a DownloadTask
 * whose status is -1 waiting, 0 stopped, 1 downloading, 2 failed or 3 done.
 */
final class DownloadManager extends Controller {
    /** The last folder picked for a download or an upload. */
    static String lastFolder = "/";
    /** The download tasks of this run. */
    static Vector tasks = new Vector();

    /**
     * Item codes given to the menu in the constructor and received back by onCode.
     */
    private static final byte OP_DETAIL = 1;
    private static final byte OP_DELETE = 3;
    private static final byte OP_RESUME = 10;
    private static final byte OP_STOP = 11;
    private static final byte OP_RESTART = 12;
    private static final byte OP_EXIT = 101;

    /**
     * onSoftKey tells these apart from the list page's keys by identity; they are set only while
     * the download dialog is shown.
     */
    private SoftKey saveCommand = new SoftKey(WebClient.fileLabels[28], (short) -1);
    private SoftKey cancelCommand = new SoftKey(WebClient.fileLabels[46], (short) -1);
    /**
     * The task being edited in the dialog: set by newTask, moved into tasks by save(), and dropped
     * by cancel.
     */
    private DownloadTask draft = null;

    DownloadManager(Screen screen, BrowserPage page) {
        super(screen, page);
        this.leftKey = new SoftKey(WebClient.buttonLabels[0], (short) -1);
        this.rightKey = new SoftKey(WebClient.buttonLabels[7], (short) -1);
        String[] l = WebClient.taskLabels;
        this.menu = new Menu(10, -122, screen);
        this.menu.addItem(l[4], OP_RESUME, null);
        this.menu.addItem(l[3], OP_STOP, null);
        this.menu.addItem(l[5], OP_RESTART, null);
        this.menu.addItem(l[6], OP_DELETE, null);
        this.menu.addItem(l[15], OP_DETAIL, null);
        this.menu.addItem(l[1], OP_EXIT, null);
        page.setKeys(this.leftKey, this.rightKey);
    }

    /**
     * A default file name with the extension of a content type.
     */
    static String getFileNameForType(String type) {
        // Parallel arrays, so a type and its extension share an index. Matching uses startsWith on
        // the lower-cased type, so "Image/PNG; q=1" still gives "file.png"; a null or unmatched
        // type gives "file.bin".
        String[] types = new String[]{"image/jpeg", "image/png", "image/gif", "audio/mpeg", "audio/amr", "audio/midi",
            "video/3gpp", "video/mp4", "application/java-archive", "text/vnd.sun.j2me.app-descriptor", "application/zip",
            "text/plain", "text/html"};
        String[] ext = new String[]{".jpg", ".png", ".gif", ".mp3", ".amr", ".mid", ".3gp", ".mp4", ".jar", ".jad", ".zip", ".txt", ".html"};
        for (int i = 0; type != null && i < types.length; i++) {
            if (type.toLowerCase().startsWith(types[i])) {
                return "file" + ext[i];
            }
        }
        return "file.bin";
    }

    /**
     * A value of a descriptor read in WML config mode.
     */
    static void store(String key, String text, ConfigValues history) {
        // A later value for the same key replaces the earlier one.
        history.values.put(key, text);
    }

    /**
     * The state of the selected task, -2 when none is selected.
     */
    final byte getState() {
        DownloadTask t = this.selectedTask();
        return t == null ? (byte) -2 : t.status;
    }

    private DownloadTask selectedTask() {
        PageTable t = this.page.currentTable();
        // Only the list table, named "ext:dl", holds tasks, so menu codes do nothing while the
        // dialog table is in view.
        if (t == null || !"ext:dl".equals(t.name)) {
            return null;
        }
        Object[] record = BrowserPage.focusedLink(t);
        if (record == null) {
            return null;
        }
        // The item index is the link id that showList gave the task. The bounds check covers a
        // task deleted after the list was drawn.
        int i = ((PageItem) record[1]).index;
        return i >= 0 && i < tasks.size() ? (DownloadTask) tasks.elementAt(i) : null;
    }

    public final void onTargetChanged(PageTable table) {
        this.showList(table);
    }

    /**
     * The task list: name, state and size of each task.
     */
    private void showList(PageTable table) {
        PageTable t = table != null ? table : new PageTable();
        short keep = t.lastIndex;
        t.setName("ext:dl");
        t.modeA = 4;
        LayoutBuilder b = LayoutBuilder.forTable(t);
        b.configure(64, 0);
        b.begin();
        b.setTitle(StringUtil.toBytes(WebClient.menuLabels[41]));
        String[] l = WebClient.taskLabels;
        // Indexed by status + 1: waiting (-1) takes the first label and done (3) the last.
        String[] states = new String[]{l[7], l[8], l[28], l[10], l[9]};
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask e = (DownloadTask) tasks.elementAt(i);
            // The link id i is the task's position in tasks, which selectedTask reads back.
            int link = b.startLink(i, -1, false, false, (byte) 0, StringUtil.toBytes(e.url));
            b.addText(e.name.toCharArray(), link, 0);
            b.endLine();
            // With received 1536 and an unknown size (0 or -1), only the received amount is shown;
            // once size is above zero, "received/size" is shown.
            String size = StringUtil.formatSize(e.received) + (e.size > 0 ? "/" + StringUtil.formatSize(e.size) : "");
            b.addText(states[e.status + 1] + "  " + size, -1);
            b.endLine();
        }
        // An empty list still shows one line with a count of zero.
        if (tasks.size() == 0) {
            b.addText(l[12] + ": 0", -1);
        }
        b.end();
        t.lastIndex = keep;
        b.focusFirst();
        this.page.showTable(t);
        this.page.setKeys(this.leftKey, this.rightKey);
    }

    /**
     * The download dialog of an address: file name and folder, saved with the left soft key.
     */
    final void newTask(String url, String type) {
        // Element 3 of the entry is the file name. If it is empty or the default name (for example
        // an address ending in "/"), a second call that also passes the content type picks the
        // name instead.
        String name = Url.makeDownloadEntry(url, null)[3];
        if ((name == null || name.length() == 0 || name.equals(FileBase.getDefaultFileName())) && type != null) {
            name = Url.makeDownloadEntry(url, null, null, null, type)[3];
        }
        this.draft = new DownloadTask();
        this.draft.url = url;
        this.draft.name = name;
        this.draft.path = lastFolder;
        PageTable t = new PageTable();
        t.setName("ext:down");
        t.modeA = 4;
        t.addFlag(7);
        LayoutBuilder b = LayoutBuilder.forTable(t);
        b.configure(32, 0);
        b.begin();
        b.setTitle(StringUtil.toBytes(WebClient.fileLabels[23]));
        b.appendText(url);
        b.appendText(WebClient.fileLabels[24]);
        byte[] n = StringUtil.toBytes("n");
        // The key "n" is what save() looks up in the form values to get the file name.
        b.addInput(n, StringUtil.toBytes(name), n, 1, -1, 128, 0, -1, -1, false);
        b.endLine();
        b.appendText(WebClient.fileLabels[26]);
        // The folder is kept as the label of the button with key "p". folderField finds it by that
        // key, and the folder picker opened from onIndex changes that label.
        b.addButton(StringUtil.toBytes("p"), StringUtil.toBytes(lastFolder), null, -1, 8, null, null);
        b.end();
        b.focusFirst();
        this.page.showTable(t);
        this.page.setKeys(this.saveCommand, this.cancelCommand);
    }

    /**
     * Starts the task of the dialog: the folder must be a real one and the file must not exist.
     */
    private void save() {
        PageTable t = this.page.currentTable();
        String name = (String) StringUtil.formValues(t).get("n");
        String folder = this.folderField(t).label;
        if (!StringUtil.hasText(name)) {
            this.screen.showMessage(WebClient.fileLabels[25]);
            return;
        }
        // Null or "/" means no folder below the roots was picked, so there is nowhere to write.
        if (folder == null || "/".equals(folder)) {
            this.screen.showMessage(WebClient.fileLabels[27]);
            return;
        }
        FileBase f = null;
        try {
            // The file is opened only to test that it does not exist yet; the finally block closes
            // it on every path. A null result means there is no file API.
            f = FileBase.open(folder + name, 3);
            if (f == null) {
                this.screen.showError();
                return;
            }
            if (f.exists()) {
                this.screen.showMessage(WebClient.fileLabels[31]);
                return;
            }
        } catch (Exception e) {
            this.screen.showMessage(WebClient.fileLabels[32] + name);
            return;
        } finally {
            try {
                if (f != null && !f.isClosed()) {
                    f.close();
                }
            } catch (Exception e) {
            }
        }
        // The name is trimmed and the folder becomes the default for the next dialog. The task
        // joins the list before its thread starts, so the first redraw from the thread already
        // finds it.
        DownloadTask task = this.draft;
        task.name = name.trim();
        task.path = folder;
        lastFolder = folder;
        tasks.addElement(task);
        this.draft = null;
        this.screen.closeCurrent();
        this.screen.showMessage(WebClient.fileLabels[37]);
        // resume false makes a fresh download that replaces any existing file.
        new FileTask(this, task, false).start();
    }

    private PageItem folderField(PageTable t) {
        for (int i = 0; t.items != null && i < t.items.size(); i++) {
            PageItem c = (PageItem) t.items.elementAt(i);
            if (c.tag == LayoutBuilder.T_BUTTON && c.keyData != null && "p".equals(StringUtil.fromBytes(c.keyData))) {
                return c;
            }
        }
        return null;
    }

    public final void onIndex(int key) {
        // While the menu is open it receives every key.
        if (this.menu.active == 1) {
            this.menu.keyPressed(key);
            return;
        }
        // -6 and -7 are handled as the left and right soft keys.
        if (key == -6) {
            this.onSoftKey(this.page.getLeftSoftKey());
            return;
        }
        if (key == -7) {
            this.onSoftKey(this.page.getRightSoftKey());
            return;
        }
        PageTable t = this.page.currentTable();
        // Select (8 or '5') on the dialog opens the folder picker, but only when the focused
        // position belongs to the folder button; parentIds maps the focus to its item index.
        if ((key == 8 || key == '5') && t != null && "ext:down".equals(t.name) && t.lastIndex >= 0 && t.parentIds[t.lastIndex] >= 0
                && t.items.elementAt(t.parentIds[t.lastIndex]) == this.folderField(t)) {
            this.screen.pickFolder(this.folderField(t));
            return;
        }
        // Any other key gets the page's own handling.
        this.page.handleOwnKey(key);
    }

    public final void onSoftKey(SoftKey command) {
        if (command == this.leftKey) {
            this.menu.show(this.page);
        } else if (command == this.rightKey) {
            this.screen.closeCurrent();
        } else if (command == this.saveCommand) {
            this.save();
        } else if (command == this.cancelCommand) {
            this.draft = null;
            this.screen.closeCurrent();
        }
    }

    public final void onCode(byte code) {
        DownloadTask t = this.selectedTask();
        switch (code) {
            case OP_RESUME:
                // Resuming needs a task that is neither downloading (1) nor done (3). It starts a
                // kind 4 run that continues from the file's current size.
                if (t != null && t.status != 1 && t.status != 3) {
                    new FileTask(this, t, true).start();
                }
                break;
            case OP_STOP:
                if (t != null) {
                    // Bit 1 is checked by the download loop after each chunk it writes. A run that
                    // has not started yet clears flags when it begins.
                    t.flags |= 1;
                }
                break;
            case OP_RESTART:
                if (t != null) {
                    // a running task stops first, and its new run waits for that
                    t.flags |= 1;
                    new FileTask(this, t, false).start();
                }
                break;
            case OP_DELETE:
                if (t != null) {
                    t.flags |= 1;
                    // A running thread keeps its reference, sees the stop bit and ends. The tasks
                    // after this one move down one index, and the redraw renumbers their links.
                    tasks.removeElement(t);
                }
                break;
            case OP_DETAIL:
                if (t != null) {
                    // Shows the total size when it is known, else the bytes received so far.
                    this.screen.showMessage(WebClient.taskLabels[16] + ": " + t.path + t.name + " " + WebClient.taskLabels[17] + ": "
                            + StringUtil.formatSize(t.size > 0 ? t.size : t.received));
                }
                break;
            case OP_EXIT:
                this.screen.closeCurrent();
                // Returns before changed(), because this page has just been closed.
                return;
            default:
                break;
        }
        this.changed();
    }

    /**
     * A task moved on: the list in view shows it.
     */
    final synchronized void changed() {
        // Worker threads call this on the manager that started them, which may not be the one
        // showing the list. In that case the call is passed on to the controller of the downloads
        // page.
        BrowserPage p = this.screen.downloadsPage;
        if (p != null && p.controller != this && p.controller instanceof DownloadManager) {
            ((DownloadManager) p.controller).changed();
            return;
        }
        PageTable t = this.page.currentTable();
        // Only a list page that is still live is rebuilt; the dialog is left as it is.
        if (!this.page.disposed && t != null && "ext:dl".equals(t.name)) {
            this.showList(t);
        }
        this.page.requestFullRepaint();
    }

    final void finished(DownloadTask task, boolean ok) {
        // Only the outcome is used here, not the task.
        this.screen.showMessage(ok ? WebClient.fileLabels[38] : WebClient.commonLabels[50]);
    }
}
