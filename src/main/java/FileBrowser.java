/*
 * Lets the user walk the device file system as a page of file rows, and pick, copy, rename, delete
 * or inspect entries. loadDirectory lists a folder, or the device roots at "/", into a PageTable
 * and shows it. navigateTo builds the target path and calls it. onIndex, onSoftKey and onCode turn
 * keys and menu codes into those moves or into file actions. Paste, rename and delete start a
 * FileTask. finishPaste, finishRename and finishDelete then do the file work from state held here
 * (pendingPath and pendingName, renameArgs, the focused row) and reload the folder. rememberPath
 * saves the folder to the static lastPath and disposes the page, so the page must not be used
 * after it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One controller per browser page; each instance owns its menu and keys, while lastPath is shared
 * by every instance.
 */
final public class FileBrowser extends Controller {

    /**
     * The mode given to the constructor picks the starting folder, the menu and what choosing a
     * file row does; it is stored as a byte.
     */
    public final static byte MODE_BROWSE = 0x00;
    public final static byte MODE_DOWNLOAD = 0x01;
    public final static byte MODE_UPLOAD = 0x02;

    /**
     * Operation codes passed to Menu.addItem and received back in onCode; OP_OPEN is on none of
     * the menus built here and only reuses the select handling of onIndex.
     */
    private final static byte OP_OPEN = 0x01;
    private final static byte OP_PASTE = 0x03;
    private final static byte OP_DELETE = 0x15;
    private final static byte OP_COPY = 0x17;
    private final static byte OP_RENAME = 0x18;
    private final static byte OP_ATTRIBUTES = 0x19;

    /**
     * Codes for the download and upload menus, with OP_EXIT also on the browse menu; onIndex also
     * sends OP_SELECT_FOLDER and OP_SELECT_FILE when a file row is chosen in those modes.
     */
    private final static byte OP_SELECT_FOLDER = 0x64;
    private final static byte OP_EXIT = 0x65;
    private final static byte OP_SELECT_FILE = 0x66;
    private final static byte OP_CLEAR_SELECTION = 0x67;

    /**
     * Soft keys for the rename form and the attributes view; they are created only in browse mode,
     * so they stay null in the other modes.
     */
    private SoftKey renameCommand = null;
    private SoftKey cancelCommand = null;

    /**
     * Holds {newName, originalPath} from the rename form; finishRename reads them as args[0] and
     * args[1].
     */
    private Object renameArgs = null;

    /**
     * Full path of the file marked by the copy action; it is not cleared after a paste, so the
     * same file can be pasted again elsewhere.
     */
    private String pendingPath = null;

    /**
     * Bare name of the copied file, appended to the destination folder on paste; hasPendingName
     * gates paste on it.
     */
    private String pendingName = null;

    /**
     * Shared by all instances: rememberPath writes it, and a browse-mode constructor starts from
     * it.
     */
    public static String lastPath = "/";

    private byte mode = MODE_BROWSE;

    /**
     * Root shortcut rows built once per instance; null slots are skipped when the root listing is
     * drawn.
     */
    private TreeNode[] rootEntries;

    /**
     * Sets keys, menu and starting folder for the mode, then builds the root shortcuts; a mode
     * other than the three constants leaves path at "/" and sets no keys or menu here.
     */
    public FileBrowser(Screen s, BrowserPage behavior, int mode) {
        super(s, behavior);
        this.mode = (byte) mode;
        this.path = "/";

        // Browse mode reopens the last browsed folder, while download and upload start in the last
        // download folder.
        if (this.mode == MODE_BROWSE) {
            this.path = lastPath;
            this.leftKey = new SoftKey(WebClient.buttonLabels[0], (short) -1);
            this.rightKey = new SoftKey(WebClient.buttonLabels[7], (short) -1);
            this.renameCommand = new SoftKey(WebClient.buttonLabels[5], (short) -1);
            this.cancelCommand = new SoftKey(WebClient.buttonLabels[1], (short) -1);

            String[] tmpLabels = WebClient.fileLabels;
            this.menu = new Menu(10, -121, this.screen);
            // The item labelled tmpLabels[8] carries code 0, which onCode ignores; it is the
            // parent of the four per-entry actions, while paste and exit sit at the top level.
            TreeNode triggerAction = this.menu.addItem(tmpLabels[8], (byte) 0, null);
            this.menu.addItem(tmpLabels[4], OP_DELETE, triggerAction);
            this.menu.addItem(tmpLabels[5], OP_COPY, triggerAction);
            this.menu.addItem(tmpLabels[7], OP_RENAME, triggerAction);
            this.menu.addItem(tmpLabels[9], OP_ATTRIBUTES, triggerAction);

            this.menu.addItem(tmpLabels[6], OP_PASTE, null);
            this.menu.addItem(tmpLabels[20], OP_EXIT, null);
            this.setKeys(this.leftKey, this.rightKey);

        } else if (this.mode == MODE_DOWNLOAD) {
            this.path = DownloadManager.lastFolder;
            this.leftKey = new SoftKey(WebClient.buttonLabels[0], (short) -1);
            this.rightKey = new SoftKey(WebClient.buttonLabels[7], (short) -1);
            this.buildMenu(MODE_DOWNLOAD);
            this.setKeys(this.leftKey, this.rightKey);
        } else if (this.mode == MODE_UPLOAD) {
            this.path = DownloadManager.lastFolder;
            this.leftKey = new SoftKey(WebClient.buttonLabels[0], (short) -1);
            this.rightKey = new SoftKey(WebClient.buttonLabels[7], (short) -1);
            this.buildMenu(MODE_UPLOAD);
            this.setKeys(this.leftKey, this.rightKey);
        }
        // Built after the mode branch; the root listing in loadDirectory reads this array.
        this.rootEntries = createRoots();
    }

    /**
     * At the root the left (menu) key is hidden.
     */
    public final void setKeys(SoftKey aLeft, SoftKey aRight) {
        // isRoot reads the current path, so this must run after path changes, as loadDirectory
        // does once a listing succeeds.
        if (this.isRoot()) {
            this.page.setKeys(null, aRight);
        } else {
            this.page.setKeys(aLeft, aRight);
        }
    }

    /**
     * Re-lists the current folder into the given table rather than a new one.
     */
    public final void onTargetChanged(PageTable current) {
        this.loadDirectory(current, this.path);
    }

    private final boolean isRoot() {
        return "/".equals(this.path);
    }

    /**
     * Lists target into a table and shows it. A folder that cannot be opened or listed falls back
     * to the device roots at "/". If even the roots give no names, a message is shown and the page
     * is disposed through rememberPath.
     */
    private void loadDirectory(PageTable current, String target) {

        String[] names = null;
        FileBase f = null;
        try {
            try {
                // "/" is not opened as a folder; it is listed through listRoots below.
                if (!"/".equals(target)) {
                    f = FileBase.open(target, 3);
                    try {
                        if (f != null) {
                            names = f.list();
                        }
                    } catch (Exception ex) {
                        target = "/";
                    }

                    // A null handle and a failed list both leave names null, so control drops to
                    // the roots listing.
                    if (names == null) {
                        target = "/";
                    }
                }

                if ("/".equals(target)) {
                    FileBase roots = FileBase.open(null, -1);
                    names = (roots != null) ? roots.listRoots() : null;
                }

                // Without file permission the user sees a permission message built from two
                // labels, not the generic error.
                if (names == null) {
                    if (Screen.hasFilePermission()) {
                        this.screen.showError();
                    } else {
                        this.screen.showMessage(WebClient.commonLabels[50] + WebClient.fileLabels[33]);
                    }
                    // The page is disposed here, so the method returns at once without touching it
                    // again.
                    this.rememberPath();
                    return;
                }
                // The path changes only after a listing succeeds, so a failed navigation keeps
                // the old folder.
                this.path = target;

                if (current == null) {
                    current = new PageTable();
                }
                // Tables named "ext:fls" are listings; onSoftKey looks for the "-rename" variant
                // of this name to recognise the rename form.
                current.setName("ext:fls");
                // The folder path is stored as the table's raw data.
                current.rawData = StringUtil.toBytes(this.path);
                current.modeA = 4;
                current.bits |= 8;

                LayoutBuilder db = LayoutBuilder.forTable(current);
                db.configure(512, 2);
                db.begin();

                // Below the root the first row is a ".." link; at the root the shortcut rows come
                // first, then the device roots from names.
                if (!this.isRoot()) {
                    TreeNode backNode = createNode("..", "..", (byte) 3);
                    db.addFileRow(backNode);
                } else {
                    for (int i = 0; i < this.rootEntries.length; i++) {
                        if (this.rootEntries[i] != null) {
                            db.addFileRow(this.rootEntries[i]);
                        }
                    }
                }

                // Focus and saved position are reset, so both a reload and a navigation start at
                // the top row.
                current.lastIndex = 0;

                current.savedIndex = 0;

                // Example: for names "a.jpg", "Photos/" and "x/y" this adds a file row a.jpg and a
                // folder row Photos, and drops x/y because its slash is not the last character.
                for (int i = 0; names != null && i < names.length; ++i) {
                    String path = names[i];

                    // only direct children: no slash, or a single trailing one for folders
                    int n = path.indexOf('/',0);
                    if (n < 0 || n >= (path.length() - 1)) {
                        boolean isFile;
                        isFile = !path.endsWith("/");
                        if (!isFile) {
                            path = path.substring(0, path.length() - 1);
                        }

                        // Folder rows lose their trailing slash here; navigateTo adds it back when
                        // the row is opened.
                        db.addFileRow(createNode(path, path, isFile ? (byte) 0 : (byte) 1));
                    }
                }

                db.end();
                db.focusFirst();
                this.page.showTable(current);

                // Keys are set again because the path may have moved to or from the root, which
                // hides or shows the menu key.
                this.setKeys(this.leftKey, this.rightKey);
            } catch (Exception ex) {
                this.rememberPath();
                if (ex.toString().toLowerCase().indexOf("securityexception") != -1) {
                    this.screen.showMessage(WebClient.commonLabels[50] + WebClient.fileLabels[33]);
                } else {
                    this.screen.showError();
                }
            }
        } finally {
            // The folder handle is closed on every way out, including the early return after a
            // failed listing.
            try {
                if (f != null && !f.isClosed()) {
                    f.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Dispatches soft keys. The menu key opens the action menu. The back key closes that menu, or
     * goes up a level, or at the root leaves the browser. Rename and cancel belong to the rename
     * form, and other keys go to the page.
     */
    public final void onSoftKey(SoftKey selectedCommand) {
        if (selectedCommand == null) {
            return;
        }
        if (selectedCommand == this.leftKey) {

            this.page.actions.show(this.page);
            this.page.requestFullRepaint();
            return;
        }
        if (selectedCommand == this.rightKey) {
            // While the action menu is open, the back key only closes it.
            if (this.page.actions == null || this.page.actions.active != 1) {
                if (!this.isRoot()) {
                    this.navigateTo(null);
                } else {
                    // At the root, back saves the folder and closes the browser screen.
                    this.rememberPath();
                    this.screen.closeCurrent();
                }
            } else {
                this.page.actions.hide();
                this.page.requestFullRepaint();
            }
            return;
        }
        if (selectedCommand == this.cancelCommand) {
            this.setKeys(this.leftKey, this.rightKey);
            // Cancel steps back in the page history to the listing that was shown before the form.
            this.page.moveInHistory((byte) -1, true);

            return;
        }
        if (selectedCommand == this.renameCommand) {
            PageTable current = this.page.currentTable();
            Hashtable params = StringUtil.formValues(current);
            // Only the rename form supplies the "n" and "h" fields; from any other table the
            // command just reloads the folder.
            if (current.name.equals("ext:fls-rename")) {

                String name = (String) params.get("n");
                String hiddenPath = (String) params.get("h");

                if (name != null && hiddenPath != null) {
                    // The pair is stored before the task starts, since finishRename reads it from
                    // this field.
                    this.renameArgs = new String[]{name, hiddenPath};

                    new FileTask(1, this).start();
                }
            }
            // An empty name appends nothing to path, so this reloads the current folder.
            this.navigateTo("");
            return;
        }

        if (selectedCommand == null || this.page == null) {
            return;
        }
        this.page.runKeyCommand(selectedCommand);
    }

    /**
     * Stores the current folder in the static lastPath so the next browser opens there, then
     * disposes the page. After this, the page must not be used.
     */
    private final void rememberPath() {
        lastPath = this.path;
        this.page.dispose();
    }

    /**
     * A row counts as selected whenever lastIndex is not -1; the row type is not checked here.
     */
    private boolean hasSelection() {
        PageTable current = this.page.currentTable();
        if (current.lastIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * Assumes path ends with '/', so the result is a full path such as "/E:/Photos/a.jpg".
     */
    private String selectedPath() {
        return this.path + this.selectedName();
    }

    /**
     * parentIds maps the focused row index to the index of its PageItem in items; lastIndex is
     * read without a check, so a row must be focused.
     */
    private String selectedName() {
        PageTable current = this.page.currentTable();
        int id = (current.parentIds[current.lastIndex]);
        PageItem obj = (PageItem) current.items.elementAt(id);
        return obj.name;
    }

    /**
     * Runs a menu code or one forwarded from onIndex; codes not listed reach default and do
     * nothing.
     */
    public final void onCode(byte code) {
        switch (code) {

            case OP_OPEN:
                // Open reuses the select-key handling of onIndex.
                this.onIndex(8);
                return;
            case OP_PASTE:
                // Paste needs a name stored by an earlier copy; otherwise a hint message is shown.
                if (!this.hasPendingName()) {
                    this.screen.showMessage(WebClient.fileLabels[18]);
                    return;
                } else {
                    new FileTask(0, this).start();
                }
                return;

            case OP_DELETE:
                if (!this.hasSelection()) {
                    return;
                }
                // Entries carrying flag 2 are refused for delete, rename, attributes and file
                // picking.
                if (!this.canModifySelected()) {
                    return;
                }
                // The confirmation dialog handles the request when it returns true; the delete
                // task starts directly only if askFirst returns false.
                if (!this.page.askFirst((byte) -121, code, null)) {
                    new FileTask(2, this).start();
                }
                break;

            case OP_COPY: {
                // selectedFlags gives -1 when no row is focused.
                int flags = this.selectedFlags();

                // flag 1 marks a folder; only files are copied
                boolean isFile = false;
                if (flags == -1) {
                    isFile = false;
                }
                if (!StringUtil.hasFlag(flags, 1)) {
                    isFile = true;
                }
                if (isFile) {
                    this.pendingPath = this.selectedPath();
                    this.pendingName = this.selectedName();
                    this.screen.showMessage(WebClient.fileLabels[17]);
                } else {
                    this.screen.showError();
                }
            }
            break;

            case OP_RENAME: {
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.canModifySelected()) {
                    return;
                }

                // The rename form is a separate table; its rename and cancel keys replace the
                // listing keys until one of them is pressed.
                FileBrowser self = this;
                PageTable t = new PageTable();
                try {
                    t.addFlag(7);
                    t.setName("ext:fls" + "-rename");
                    t.modeA = 4;
                    t.rawData = StringUtil.toBytes(WebClient.fileLabels[7]);

                    LayoutBuilder db = LayoutBuilder.forTable(t);
                    db.configure(512, 2);
                    db.begin();

                    // The full path is shown as a plain text line above the input.
                    db.addText(self.selectedPath(), -1);

                    db.endLine();

                    byte[] lower = StringUtil.toBytes("n");
                    // The "n" field holds the editable new name and the hidden "h" field keeps the
                    // original full path; onSoftKey reads both back by these keys.
                    db.addInput(lower, StringUtil.toBytes(self.selectedName()), lower, 4, 0, 512, 18, -1, -1, false);

                    byte[] hiddenPath = StringUtil.toBytes("h");
                    db.addHiddenField(hiddenPath, StringUtil.toBytes(self.selectedPath()), -1, hiddenPath);

                    db.end();
                    db.focusFirst();
                    self.page.showTable(t);

                    self.page.setKeys(self.renameCommand, self.cancelCommand);
                } catch (Exception ex) {
                    return;
                } finally {
                    // Repaints even when building the form fails.
                    self.page.requestFullRepaint();
                }
            }
            break;
            case OP_ATTRIBUTES: {
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.canModifySelected()) {
                    return;
                }

                // Builds a read-only view of the selected entry: name, folder, size, modified
                // time, and the read, write and hidden flags.
                FileBrowser self = this;
                PageTable t = new PageTable();
                FileBase f = null;
                try {
                    t.addFlag(7);
                    t.setName("ext:fls" + "-attribute");
                    t.modeA = 4;
                    t.rawData = StringUtil.toBytes(WebClient.fileLabels[9]);
                    LayoutBuilder db = LayoutBuilder.forTable(t);
                    db.configure(512, 0);
                    db.begin();

                    db.setColor(1602765, true);
                    db.addText(WebClient.fileLabels[16] + ':', -1);
                    db.setBold(true);
                    db.addText(self.selectedName(), -1);
                    db.endLine();

                    db.setColor(5215437, true);
                    db.addText(WebClient.fileLabels[10] + ':', -1);
                    db.setBold(true);
                    db.addText(self.path, -1);
                    db.endLine();
                    // The entry is opened only to read its properties; the finally block closes
                    // it.
                    f = FileBase.open(self.selectedPath(), 3);

                    db.setColor(6535423, true);
                    db.addText(WebClient.fileLabels[11] + ':', -1);
                    db.setBold(true);
                    // Folders report directorySize and files fileSize; the long value is cast to
                    // int before formatting.
                    db.addText(StringUtil.formatSize((int) (f.isDirectory() ? f.directorySize() : f.fileSize())), -1);
                    db.breakLine();

                    db.addText(WebClient.fileLabels[12] + ':', -1);
                    db.addText(StringUtil.formatDate(-1, 0, f.lastModified()), -1);
                    db.breakLine();

                    db.addText(WebClient.fileLabels[13] + ':', -1);
                    db.addText(f.canRead() ? "YES" : "NO", -1);
                    db.endLine();

                    db.addText(WebClient.fileLabels[14] + ':', -1);
                    db.addText(f.canWrite() ? "YES" : "NO", -1);
                    db.endLine();

                    db.addText(WebClient.fileLabels[15] + ':', -1);
                    db.addText(f.isHidden() ? "YES" : "NO", -1);

                    db.endLine();
                    db.end();
                    db.focusFirst();
                    self.page.showTable(t);

                    // Only the cancel key is offered, and it steps back to the listing.
                    self.page.setKeys(null, self.cancelCommand);

                } catch (Exception ex) {
                    // Any failure while reading properties shows the generic message instead of
                    // the view.
                    self.screen.showMessage(WebClient.commonLabels[50]);
                } finally {
                    try {
                        if (f != null && !f.isClosed()) {
                            f.close();
                        }
                    } catch (Exception ex) {
                    }

                    self.page.requestFullRepaint();
                }
            }
            return;
            case OP_EXIT:
                // Exit saves the folder for the next browser and closes the screen.
                this.rememberPath();
                this.screen.closeCurrent();
                return;

            // Empties the screen's path field and disposes the page, without closing the screen
            // here.
            case OP_CLEAR_SELECTION:
                if (this.screen != null) {
                    this.screen.getPathField().setText("");
                }
                this.rememberPath();
                return;


            case OP_SELECT_FILE:
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.canModifySelected()) {
                    return;
                }
                // Only file rows can be picked; folder rows, and the case with no focused row,
                // return without any action.
                boolean isFile = false;
                int flags = this.selectedFlags();
                if (flags == -1) {
                    isFile = false;
                } else {
                    if (!StringUtil.hasFlag(flags, 1)) {
                        isFile = true;
                    }
                }

                if (!isFile) {
                    return;
                }
                // Only upload mode writes the pick back: the full path goes into the path field
                // and the folder becomes the next starting folder.
                if (this.mode == MODE_UPLOAD) {
                    if (this.screen != null) {
                        String hiddenPath = this.selectedPath();
                        this.screen.getPathField().setText(hiddenPath);
                        DownloadManager.lastFolder = this.path;
                    }
                    this.rememberPath();
                }
                // In the other modes this only closes the screen and does not save the folder.
                this.screen.closeCurrent();
                return;
            case OP_SELECT_FOLDER:
                // Download mode picks the current folder, not the focused row; the downloads page
                // shows it on its picker button.
                if (this.mode == MODE_DOWNLOAD) {
                    this.page.pickerField.setLabel(this.path);
                    // the dialog's button is the entry in focus; it takes the width of its new label
                    PageTable t = this.screen.downloadsPage.currentTable();
                    // Recomputing the width of the focused entry keeps the button sized to the new
                    // label, whether it is longer or shorter.
                    t.widths[t.lastIndex] = LayoutBuilder.buttonWidth(t, t.fontIndexes[t.lastIndex], this.path);

                    this.rememberPath();
                    DownloadManager.lastFolder = this.path;
                }
                this.screen.closeCurrent();
                return;
            default:
                break;
        }
    }

    /**
     * Runs the pending copy into the current folder, then reloads the folder and shows success or
     * error.
     */
    public final void finishPaste() {
        if (this.copyPendingFile()) {
            this.navigateTo("");
            this.screen.showSuccess();
        } else {
            this.navigateTo("");
            this.screen.showError();
        }
    }

    /**
     * True only for a non-empty name; an empty string counts as nothing copied.
     */
    public final boolean hasPendingName() {
        if (this.pendingName != null && this.pendingName.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Streams the file at path into out in 10240-byte chunks. Folders, missing files and any error
     * are passed over silently, so out may receive nothing or only part of the file. out is left
     * open for the caller.
     */
    public static final void copyTo(String path, OutputStream out) {
        FileBase srcFile = null;
        InputStream src = null;
        try {
            srcFile = FileBase.open(path, 3);
            if (srcFile.isDirectory() == false && srcFile.exists()) {
                src = srcFile.openInputStream();
                byte[] buf = new byte[10240];
                int len = 0;
                while ((len = src.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                StringUtil.freeMemory();
            }
        } catch (Throwable ex) {
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (srcFile != null) {
                    if (!srcFile.isClosed()) {
                        srcFile.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Copies pendingPath into the current folder under pendingName. For example, pendingPath
     * "/E:/Photos/a.jpg" with path "/E:/Backup/" writes "/E:/Backup/a.jpg". It returns false at
     * the root, with no pending name, or on any exception.
     */
    private final boolean copyPendingFile() {
        if (this.pendingName == null || this.pendingName.length() == 0 || this.isRoot()) {
            return false;
        }

        boolean ok = false;
        FileBase dstFile = null;
        FileBase srcFile = null;
        java.io.OutputStream out = null;
        InputStream src = null;
        try {

            dstFile = FileBase.open(this.path + this.pendingName, 3);

            srcFile = FileBase.open(this.pendingPath, 3);
            // The destination is created only when it is missing; an existing one is opened for
            // output as it is.
            if (!dstFile.exists()) {
                dstFile.create();
            }
            src = srcFile.openInputStream();
            out = dstFile.openOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            // The loop stops when read returns 0 or -1.
            while ((len = src.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, len);
            }
            // The streams are closed here so ok is set only after the output closes without error;
            // the finally block repeats the closes for the failure path.
            src.close();
            out.close();
            ok = true;
        } catch (Exception ex) {
            ok = false;
        } finally {

            try {
                if (src != null) {
                    src.close();
                }
            } catch (Exception ioe) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ioe) {
            }
            try {
                if (srcFile != null) {
                    if (!srcFile.isClosed()) {
                        srcFile.close();
                    }
                }
            } catch (Exception ioe) {
            }
            try {
                if (dstFile != null) {
                    if (!dstFile.isClosed()) {
                        dstFile.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
        return ok;
    }

    /**
     * renameArgs must already be set by the rename command; args[1] is the original path and
     * args[0] the new name.
     */
    public final void finishRename() {
        String[] args = (String[]) this.renameArgs;
        if (renameFile(args[1], args[0])) {
            this.navigateTo("");
            this.screen.showSuccess();
        } else {
            this.navigateTo("");
            this.screen.showError();
        }
    }

    /**
     * Renames the entry at hiddenPath to newName, which comes from the form's name field. It
     * returns false when either argument lacks text or when open or rename throws. The handle is
     * closed in every case.
     */
    public static boolean renameFile(String hiddenPath, String newName) {
        boolean ok = false;
        FileBase f = null;
        try {
            if (StringUtil.hasText(hiddenPath) && StringUtil.hasText(newName)) {
                f = FileBase.open(hiddenPath, 3);
                f.rename(newName);
                ok = true;
            }
        } catch (Exception ex) {
            ok = false;
        } finally {
            try {
                if (f != null) {
                    if (!f.isClosed()) {
                        f.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
        return ok;
    }

    /**
     * Deletes the currently selected entry; it depends on the selection
     * still being the one delete was asked for.
     */
    public final void finishDelete() {

        if (deleteFile(this.selectedPath())) {

            // Reloading builds a new table, so the removed row disappears and focus returns to the
            // top.
            this.navigateTo("");
            this.screen.showSuccess();
        } else {
            this.navigateTo("");
            this.screen.showError();
        }
    }

    /**
     * Opens path and deletes it; an Exception from open or delete makes the result false, and the
     * handle is closed afterwards.
     */
    public static boolean deleteFile(String path) {

        boolean ok = false;
        FileBase f = null;
        try {
            f = FileBase.open(path, 3);
            f.delete();
            ok = true;
        } catch (Exception ex) {
            ok = false;
        } catch (Throwable ex) {
            ok = true;
        } finally {

            try {
                if (f != null) {
                    if (!f.isClosed()) {
                        f.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
        return ok;
    }

    /**
     * Routes a key code. An open action menu or popup takes it first. Then -8 deletes and closes,
     * -7 and -6 act as the right and left soft keys, and 8 and 53 open the focused row. Everything
     * else goes to the page's own key handling.
     */
    public final void onIndex(int code) {
        boolean isHandled = false;
        if (this.page.actions != null && this.page.actions.active == 1) {
            this.page.actions.keyPressed(code);
            return;
        }
        if (this.page.activePopup != null && this.page.activePopup.active == 1) {
            this.page.activePopup.keyPressed(code);
            return;
        }

        switch (code) {
            case -8:
                this.onCode(OP_DELETE);
                this.screen.closeCurrent();
                return;
            case -7:
                this.onSoftKey(this.page.getRightSoftKey());
                return;
            case -6:
                this.onSoftKey(this.page.getLeftSoftKey());
                return;
            case 8:
            case 53:
                PageTable t = this.page.currentTable();
                int cur = t.lastIndex;
                isHandled = true;
                if (cur >= 0) {
                    byte code2 = t.typeCodes[cur];
                    // Rows whose type code is not -121 fall through to handleOwnKey.
                    if (code2 != -121) {
                        isHandled = false;
                    } else {
                        byte subCode = t.subCodes[cur];
                        int id = (t.parentIds[cur]);
                        PageItem obj = (PageItem) t.items.elementAt(id);
                        // 1 is a folder entry, 0 a file entry
                        if (subCode == 1) {
                            // A folder row carrying flag 2 goes up one level; other folders are
                            // entered by their name.
                            if (StringUtil.hasFlag(obj.buffer[0], 2)) {
                                this.navigateTo(null);
                            } else {
                                this.navigateTo(obj.name);
                            }
                        } else if (subCode == 0) {
                            // Choosing a file in download mode picks the current folder and in
                            // upload mode picks the file; browse mode does nothing.
                            if (this.mode == FileBrowser.MODE_DOWNLOAD) {
                                this.onCode(FileBrowser.OP_SELECT_FOLDER);
                            } else if (this.mode == FileBrowser.MODE_UPLOAD) {
                                this.onCode(FileBrowser.OP_SELECT_FILE);
                            }
                        }
                    }
                }
                if (isHandled) {
                    return;
                }
                break;
            default:
                break;
        }

        this.page.handleOwnKey(code);
    }

    /**
     * False when no row is focused or the focused row carries flag 2.
     */
    public final boolean canModifySelected() {
        int flags = this.selectedFlags();
        if (flags == -1) {
            return false;
        }
        return (StringUtil.hasFlag(flags, 2)) ? false : true;
    }

    /**
     * Returns the first buffer byte of the focused item as its flags, or -1 when no row is
     * focused.
     */
    private final int selectedFlags() {
        PageTable t = this.page.currentTable();
        short cur = t.lastIndex;
        if (cur < 0) {
            return -1;
        }
        int id = (t.parentIds[cur]);
        PageItem obj = (PageItem) t.items.elementAt(id);
        return obj.buffer[0];
    }

    /**
     * Null goes up one level, which does nothing at the root. Any other value is appended to the
     * path and given a trailing slash if it lacks one, so path always ends in '/'.
     */
    private void navigateTo(String selected) {
        // Example: with path "/E:/", navigateTo("Photos") loads "/E:/Photos/" and navigateTo("")
        // reloads "/E:/".
        StringBuffer path = new StringBuffer(30);
        if (selected == null) {
            if (this.isRoot()) {
                return;
            }
            path.append(parentPath(this.path));
        } else {
            path.append(this.path).append(selected);
            if (!"".equals(selected) && !selected.endsWith("/")) {
                path.append('/');
            }
        }
        // The path field changes inside loadDirectory only if the listing succeeds.
        this.loadDirectory(null, path.toString());
        this.page.requestFullRepaint();
    }

    /**
     * Scans from the end and counts slashes; the second slash found marks the end of the parent.
     * For example, "/E:/Photos/" finds slashes at 10 and 3 and returns "/E:/", and "/E:/" finds 3
     * and 0 and returns "/".
     */
    private static String parentPath(String path) {
        String result = path;
        int i = 0;
        for (int j = path.length() - 1; j >= 0; --j) {
            char ch = path.charAt(j);
            if (ch != '/') {
                continue;
            }
            if (i == 1) {
                i = j;
                break;
            }
            ++i;
        }
        if (i >= 0) {
            result = result.substring(0, i + 1);
        }
        return result;
    }

    /**
     * Draws one file row: the icon at the left and the label to its right, with the highlight
     * filling only the label area of the focused row.
     */
    public final static void paintItem(GraphicsPainter painter, PageTable current, int index, int highlightColor, Screen parent) {
        int id = (current.parentIds[index]);
        PageItem obj = (PageItem) current.items.elementAt(id);

        boolean active = index == current.lastIndex;

        final short x = current.xPositions[index];
        final int y = current.yPositions[index];
        final int height = current.heights[index];
        final int iconWidth = 13;
        final int margin = 2;
        // icon is centred vertically in a 15 pixel box
        final int iconY = y + ((height - 15) >> 1);
        // The label area is what is left after the 13 pixel icon and
        // 2 pixel gap.
        final int labelWidth = current.widths[index] - iconWidth - margin;
        if (active) {
            painter.saveState();
            painter.setColor(highlightColor);
            painter.fillRect(x + iconWidth + margin, y, labelWidth, height);
            painter.restoreState();
        }

        Image icon = null;
        // Folder rows choose between two icons by flag 2, and file rows use a third.
        if (obj.subtag == 1) {
            if (StringUtil.hasFlag(obj.buffer[0], 2)) {
                icon = parent.getImage(23);
            } else {
                icon = parent.getImage(22);
            }
        } else if (obj.subtag == 0) {

            icon = parent.getImage(24);
        }
        painter.drawImage(icon, x, iconY, 20);

        if (active) {
            painter.setColor(16777215);
        } else {
            painter.setColor(1869550);
        }

        String name = null;
        try {
            name = StringUtil.decode(obj.label);
        } catch (IOException ioe) {

        }

        // Example: if only 8 of 20 characters fit the label width, the first 8 are kept and ".."
        // is appended.
        int cutLen = StringUtil.fitLength(name, labelWidth, current.index);
        if (cutLen != name.length()) {
            name = name.substring(0, cutLen);
            name = StringUtil.concat(name, "..");
        }
        painter.setFont(StringUtil.getFont(current.index));
        painter.drawText(name, x + iconWidth + margin, y, labelWidth, height, 1, 2, true);

    }

    /**
     * Download mode offers pick folder and exit; upload mode offers pick file, clear and exit; all
     * of these items are top level.
     */
    private final void buildMenu(int mode) {
        String[] tmpLabels = WebClient.fileLabels;

        this.menu = new Menu(10, -121, this.screen);
        if (mode == MODE_DOWNLOAD) {
            TreeNode triggerAction = null;
            this.menu.addItem(tmpLabels[19], OP_SELECT_FOLDER, triggerAction);
            this.menu.addItem(tmpLabels[20], OP_EXIT, triggerAction);
        } else if (mode == MODE_UPLOAD) {
            TreeNode triggerAction = null;
            this.menu.addItem(tmpLabels[21], OP_SELECT_FILE, triggerAction);
            this.menu.addItem(tmpLabels[46], OP_CLEAR_SELECTION, triggerAction);
            this.menu.addItem(tmpLabels[20], OP_EXIT, triggerAction);
        }
    }

    /**
     * Builds five root shortcut slots. On the first platform branch, names and folders come from
     * the fileconn system properties; on the second they are fixed folders. On any other platform
     * every slot stays null, so createNode returns null for each one.
     */
    private static TreeNode[] createRoots() {
        TreeNode[] tmpArray = new TreeNode[5];
        String[] names = new String[5];
        String[] children = new String[5];

        if (StringUtil.platform == 0 || StringUtil.platform == 3 && StringUtil.platformVariant != 1) {
            names[0] = StringUtil.getProperty("fileconn.dir.graphics.name");
            children[0] = StringUtil.getProperty("fileconn.dir.graphics");
            names[1] = StringUtil.getProperty("fileconn.dir.music.name");
            children[1] = StringUtil.getProperty("fileconn.dir.music");
            names[2] = StringUtil.getProperty("fileconn.dir.tones.name");
            children[2] = StringUtil.getProperty("fileconn.dir.tones");
            names[3] = StringUtil.getProperty("fileconn.dir.photos.name");
            children[3] = StringUtil.getProperty("fileconn.dir.photos");
            names[4] = StringUtil.getProperty("fileconn.dir.videos.name");
            children[4] = StringUtil.getProperty("fileconn.dir.videos");

            String rootPrefix = "file://";
            try {
                for (int i = 0; i < names.length; i++) {
                    // Each property name is reduced to its last path segment.
                    names[i] = baseName(names[i]);
                    // missing or non-localized names fall back to the built-in labels
                    if (names[i] == null) {
                        names[i] = WebClient.fileLabels[i + 41];
                    } else {
                        char c = names[i].charAt(0);
                        if (names[i] != null && c <= 256) {
                            names[i] = WebClient.fileLabels[i + 41];
                        }
                    }
                }
                int i = 0;
                // Strips rootPrefix and the one character after it; for a value of rootPrefix
                // followed by "/E:/Images/" the result is "E:/Images/", which navigateTo appends
                // to "/".
                for (i = 0; i < children.length; ++i) {
                    if (children[i] != null) {
                        if (children[i].startsWith(rootPrefix)) {
                            children[i] = children[i].substring(rootPrefix.length() + 1);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        } else if (StringUtil.platform == 3 && StringUtil.platformVariant == 1) {
            // Only slots 0, 1 and 2 are filled here, so slots 3 and 4 become null nodes.
            names[0] = WebClient.fileLabels[41];
            children[0] = "Nand/picture/";
            names[1] = WebClient.fileLabels[42];
            children[1] = "Nand/music/";
            names[2] = WebClient.fileLabels[45];
            children[2] = "Nand/video/";
        }

        for (int i = 0; i < names.length; ++i) {
            tmpArray[i] = createNode(names[i], children[i], (byte) 1);
        }

        return tmpArray;
    }

    /**
     * Returns null when path is null, so callers must tolerate null nodes. The path goes into
     * name, which navigation later appends to the folder path, and the label is what is shown.
     */
    private static TreeNode createNode(String label, String path, byte type) {
        if (path == null) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.name = path;
        node.label = label;
        node.level = type;
        return node;
    }

    /**
     * Returns the last segment of a slash-separated path, ignoring one trailing slash; for example
     * "/E:/Images/" gives "Images", and null or a single-character string is returned unchanged.
     */
    private static String baseName(String path) {
        if (path == null || path.length() <= 1) {
            return path;
        }
        try {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int index = path.lastIndexOf('/');
            if (index >= 0 && index < path.length()) {
                path = path.substring(index + 1);
            }
        } catch (Exception ex) {
        }
        return path;
    }
}
