/*
 * Keeps a tree of bookmarks and folders as one flat Vector of TreeNode entries: id identifies an
 * entry, rank holds the id of its parent folder (-1 for root), and level holds bit flags (bit 1
 * folder, 2 not editable, 8 locked, 16 set by the "w" field). readItems loads the list from a
 * stored record, and every edit is written back whole through markDirtyAndSave, saveItems and
 * writeItems. openItem shows one folder through buildFolderList and addFolderRows. The forms built
 * by buildEditForm and by the move case of onCodeValue are read back in onSoftKey, which picks its
 * branch from the form name. Mode 4 (full mode) draws into the shared target list with its own
 * menu; other modes push fresh tables onto the page and use the page's actions, and mode 2 adds an
 * OK key that opens the selection. Static helpers import queued "|" lines, export the list and
 * collect addresses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Bookmark manager: a tree of bookmarks and folders kept in a record, with list, edit forms and menus

public final class BookmarkManager extends Controller {
	/**
	 * Left key of every edit and move form; onSoftKey reads the current form's values when this
	 * key arrives.
	 */
	private SoftKey saveCommand = null;
	/**
	 * Has the same label as rightKey but is a separate object, so onSoftKey can tell leaving a
	 * form apart from going up a folder by identity alone.
	 */
	private SoftKey backCommand = null;
	/**
	 * Created only in mode 2, where it replaces the menu key and opens the selected entry.
	 */
	private SoftKey okCommand = null;

	/**
	 * Set by every saved edit; commitChanges notifies the screen only when this is true.
	 */
	private boolean dirty = false;
	
	/**
	 * All entries in stored order. The order among entries of the same parent is their display
	 * order, because addFolderRows walks this vector front to back.
	 */
	Vector items = new Vector();
	/**
	 * Highest id handed out so far. It is incremented before use, so with 7 stored the next entry
	 * gets id 8 and 8 is written back.
	 */
	private short nextId = 0;
	/**
	 * 4 is full mode, 2 is pick mode with the OK key; any other value uses the page with the menu
	 * and back keys.
	 */
	private int mode = 0;
	private Menu quickMenu =null;
	private byte pendingAction = 0;
	/**
	 * Static, so lines queued through queueImport are shared by all instances until importPending
	 * takes them and sets this back to null.
	 */
	private static Vector pendingImports = null;
	
	public BookmarkManager(Screen screen, BrowserPage page) { 
		// Delegates with mode 2, so the OK key is set up and no menu is built.
		this(screen, page, null, 2);		
	}

	public BookmarkManager(Screen screen, BrowserPage page, Vector items, int mode) 
	{
		super(screen,page);
		
		this.mode = mode;
		
		//初始化命令和按键响应
		this.leftKey = new SoftKey(WebClient.bookmarkLabels[1],(short)-1);
		// All soft keys are created before any setKeys call below, because setKeys in full mode
		// compares its first argument with leftKey.
		this.rightKey = new SoftKey(WebClient.bookmarkLabels[2],(short)-1);
		this.saveCommand = new SoftKey(WebClient.bookmarkLabels[21],(short)-1);
		this.backCommand = new SoftKey(WebClient.bookmarkLabels[2],(short)-1);
		
		// Full mode shows only the menu key; the right side is left to the page.
		if (mode == 4)
		{
			buildMenu();
			this.setKeys(this.leftKey,null);
		}
		else if (mode != 2)
		{
			buildMenu();
			this.setKeys(this.leftKey,this.rightKey);
		}
		else
		{
			// Pick mode builds no menu of its own.
			this.okCommand = new SoftKey(WebClient.bookmarkLabels[24],(short)-1);
			this.setKeys(this.okCommand,this.rightKey);
		}
		
		String[] labels = WebClient.bookmarkLabels;

		// Quick menu shown for the selected entry
		this.quickMenu = new Menu(10, -120, this.screen);
		
		// Item codes 6, 11, 12, 13 and 14 are the open, edit, delete and two sibling-move cases of
		// onCodeValue.
		this.quickMenu.addItem(labels[31], (byte) 6, null);
		this.quickMenu.addItem(labels[8], (byte) 11, null);
		this.quickMenu.addItem(labels[13], (byte) 12, null);
		this.quickMenu.addItem(labels[9], (byte) 13, null);
		this.quickMenu.addItem(labels[10], (byte) 14, null);
	}

	/**
	 * Most helpers below branch on this test, so mode 4 alone decides between the shared target
	 * list and a page of its own.
	 */
	private final boolean isFullMode()
	{
		if (this.mode == 4)
			return true;
		
		return false;
	}
	
	/**
	 * In full mode the list keeps the page's own keys (the menu command goes to the page's own key
	 * handling), and the keys of its forms are put on the page.
	 */
	public final void setKeys(SoftKey cmd0, SoftKey cmd1)
	{
		if (this.isFullMode())
		{
			// The list's own keys only reset the view's keys and leave this controller's keys as
			// they are; any other pair, such as save and back of a form, is stored on both.
			if (cmd0 == this.screen.menuCommand || cmd0 == this.leftKey)
			{
				this.getActiveView().resetKeys(cmd0, cmd1);
				return;
			}
						
			super.setKeys(cmd0,cmd1);		
			this.getActiveView().setKeys(cmd0, cmd1);
		}
		else
		{
			// Outside full mode keys go to the page; with no page nothing is set.
			if (this.page != null)
			{
				this.page.setKeys(cmd0,cmd1);
			}	
		}
	}

	/**
	 * In pick mode no menu was built, so outside full mode this always answers with the page's
	 * actions.
	 */
	private final Menu getActiveMenu()
	{
		if (this.isFullMode())
			return this.menu;
	
		return this.page.actions;
	}
	
	private final BrowserPage getActiveView()
	{
		// Full mode draws on whichever page the screen shows at that moment.
		if (this.isFullMode())
			return this.screen.currentPage();
		
		return this.page;
	}
	
	private PageTable getCurrentList()
	{
		if (this.isFullMode())
			return this.target;
		
		// The page's current table is the one most recently passed to pushList.
		return this.getActiveView().currentTable();
	}
	
	/**
	 * Full mode reuses the shared target list. Other modes build a fresh table, which pushList
	 * appends to the page.
	 */
	private final PageTable getListOrEmpty()
	{
		if (this.isFullMode())
			return this.target;
		
		return new PageTable();
	}

	private final void pushList(PageTable list)
	{
		if (!this.isFullMode())
		{
			// In full mode rows are already written into target, so there is nothing to push.
			this.page.showTable(list);
		}
	}
	
	private final void refreshList()
	{
		if (this.isFullMode())
		{
			// Target is reset before every rebuild so rows of the previous folder or form do not
			// remain; it may still be null.
			if (this.target != null)
				this.target.reset(true);
		}
	}
	
	/**
	 * pendingAction records how the list should be rebuilt: 1 after actions that open a form or
	 * page, 0 after moves and deletes within the list, -1 after soft keys and back. addFolderRows
	 * restores the selection and scroll only for 0 and -1.
	 */
	private void rememberSelection(int keyCode) {
		// For a delete, the selection is moved one row forward before the entry is looked up, so
		// the row after the deleted one is remembered. When that passes the end, the row before is
		// used: with capacity 5 and row 4 selected, 5 becomes 3; with capacity 1, the value
		// becomes -1, meaning no selection.
		if (keyCode == 12) {
			PageTable f = this.getCurrentList();
			
			f.lastIndex++;
			
			if (f.lastIndex >= f.capacity) {
				f.lastIndex = (short)(f.capacity - 2);
				
				if (f.lastIndex < -1) {
					f.lastIndex = -1;
				}
			}
		}

		// The selected row's index field holds the entry id, which getItemById maps back to the
		// TreeNode.
		PageItem tag = this.getSelectedItem();

		TreeNode item = null;

		if (tag != null)
		{
			item = this.getItemById(tag.index);
		}

		if (keyCode == 11 ||
			keyCode == 21 ||
			keyCode == 22 ||
			keyCode == 1 ||
			keyCode == 53 ||
			keyCode == 13 ||
			keyCode == 14 ||
			keyCode == 12 ||
			keyCode == 15 ||
			keyCode == 2 ||
			keyCode == 3) {

			// Codes that leave the list for a form or another page get 1; the moves and the delete
			// (13, 14, 12, 2, 3) get 0 so the selection is restored.
			if (keyCode == 11 ||
					keyCode == 21 ||
					keyCode == 22 ||
					keyCode == 1 ||
					keyCode == 53 ||
					keyCode == 15)

				this.pendingAction = 1;
			else
				this.pendingAction = 0;

			// When the selected row maps to no entry, the previous hash stays.
			if (item != null) {

				// remember the entry so it can be selected again after reloading
				this.rememberedHash = item.hashCode();

			}

			// The scroll offset is kept too, and addFolderRows reapplies it after the rebuild.
			this.rememberedScroll = this.getCurrentList().scrollPos;   //记住scroll
			
			
		}
		else if (keyCode == -7 ||
		         keyCode == -6 ||
		         keyCode == -1) {

			// Soft keys and -1 also allow the selection and scroll to be restored.
			this.pendingAction = -1;
		}

	}

	private final void flushPage()
	{
		if (!this.isFullMode())
			this.page.dispose();
	}
	
	/**
	 * Entry point for full mode: go back to root with a fresh read of the record, then build the
	 * root list into the given table.
	 */
	public final void onTargetChanged(PageTable f)
	{
		this.resetSelection();
		this.buildFolderList(f, "/", (short)-1);
	}
	
	public final void resetSelection() {
		// -1 is the root folder id, the same value used as rank for top-level entries.
		this.folderId = -1;

		// Rereads the record, replacing the in-memory entries and nextId.
		this.loadItems();
	}

	public final void addFolderRows(PageTable f, LayoutBuilder model) 
	{

		// Flags are reset to only flag 5 before rows are added, so flags set by a form built into
		// the same table, such as flag 7, do not carry over.
		f.flags = 0;

		f.addFlag(5);
		
		int count = this.items.size();
		
		//父项（返回）。
		if (this.folderId != -1)
		{
			// Parent row " .. ": its id is the current folder's parent and its rank the current
			// folder. Inside folder 7 whose parent is 2, the row carries id 2. Level 3 sets the
			// folder bit and bit 2, which the edit, move and delete paths check before changing
			// anything.
			TreeNode item = new TreeNode();
			item.name = " .. ";
			item.id = (this.getItemById(this.folderId)).rank;
			item.rank = this.folderId;	
			item.level = 3;

			model.addBookmarkRow(item);
		}
		
		// Only direct children of the current folder are listed, in vector order.
		for (int i=0; i<count; i++) {
			TreeNode item = (TreeNode) this.items.elementAt(i);
			int itemHashCode = item.hashCode();
			
			if (item.rank == this.folderId) 
			{
				model.addBookmarkRow(item);

				// Matches the entry remembered in rememberSelection, so the same entry is selected
				// again after the list is rebuilt.
				if (this.rememberedHash == itemHashCode 
						&& (this.pendingAction == -1 || this.pendingAction == 0)) 
				{
					//最后选择。
					f.savedIndex = f.lastIndex = f.maxIndex;
					
					// Cleared after the match so the remembered entry is reselected once only.
					this.rememberedHash = 0;
				}
			}
		}			
		
		// h is the visible height used below to test whether the selected row is on screen.
		short h = f.cellH;
		
		// restore the remembered scroll position if the selected row stays visible
		if (this.rememberedScroll != -1
			&& f.lastIndex != -1	//不是空列表
			&& (pendingAction == -1 || pendingAction == 0))
		{
			// The remembered scroll is reused only if the selected row would still show. With h
			// 200, a row at y 300 of height 20 gives hItem 180: a scroll of 150 passes (150 + 180
			// > 300), while 100 fails (280 <= 300) and the code below scrolls the row into view
			// instead.
			int yItem = f.yPositions[f.lastIndex];
			int hItem = h-f.heights[f.lastIndex];

			int pBottom = f.heights[f.lastIndex] + LayoutBuilder.paddingBottom; 
			
			if (rememberedScroll < yItem+pBottom && rememberedScroll+hItem > yItem) {
				
				f.baseY = f.scrollPos = rememberedScroll;
			}
			
			// Cleared so the remembered scroll applies to one rebuild only.
			this.rememberedScroll = -1;
		}

		// Inside a subfolder with nothing selected, row 1 is chosen, the first entry after " .. ",
		// or row 0 when " .. " is the only row.
		if (f.savedIndex == -1 && this.folderId != -1)
		{
			if (f.capacity > 1) {
				f.lastIndex = 1;
				f.savedIndex = 1;
			} else {
				f.lastIndex = 0;
				f.savedIndex = 0;
			}
		}
		
		// When the selected row lies above the top or below the bottom of the view, the view is
		// scrolled so that its top or bottom edge shows; baseY then takes the scroll position the
		// view has set.
		if (f.savedIndex != -1
				&& (
					(f.baseY > f.yPositions[f.lastIndex])
					|| 
					(f.baseY+h < f.yPositions[f.lastIndex]+		f.heights[f.lastIndex])
					) ) {
			
			if (f.baseY > f.yPositions[f.lastIndex]) {
				
				this.getActiveView().scrollTopTo(f, f.yPositions[f.lastIndex]);
				
			} else if (f.baseY+h < f.yPositions[f.lastIndex]+		f.heights[f.lastIndex]) {
				
				this.getActiveView().scrollBottomTo(f, f.yPositions[f.lastIndex]+		f.heights[f.lastIndex]);
			}
			
			f.baseY = f.scrollPos;
		}

		model.endLine();
	}
	
	/**
	 * Rebuilds the given table as the listing of one folder; path is only used for the title, and
	 * folderId becomes the folder that addFolderRows lists.
	 */
	private void buildFolderList(PageTable out, String path, short folderId) 
	{

		this.refreshList();

		this.path = path;

		this.folderId = folderId;		

		String[] labels = WebClient.bookmarkLabels;

		try {

			// "ext:bmk" names the folder list; forms append a suffix to it, and onSoftKey compares
			// the full name.
			String relUri = "ext:bmk";
			
			out.setName(relUri);
			out.modeA = 4;

			LayoutBuilder model = LayoutBuilder.forTable(out);

			model.configure(512, 2);

			model.begin();
			
			String title = "";
			
			// Pick mode uses a common hint label in the title; other modes use the bookmark title
			// label, e.g. the label followed by " /Work/News/".
			if (this.mode == 2) {
				String hint = WebClient.commonLabels[13];
				
				title = hint + " " + this.path;
			} else {
				title = labels[0] + " " + this.path;
			}
			
			model.setTitle(StringUtil.toBytes(title));

			this.addFolderRows(out, model);

			model.end();
			model.focusFirst();
		} catch (Exception ex) {
			// Any exception ends the build with the rows added so far.
			return;
		}
	
	}	

	/**
	 * Linear search through items; returns the first entry with that id, or null. Ids come from
	 * nextId increments, so each is used once.
	 */
	public final TreeNode getItemById(int itemId) {
		return BookmarkManager.findItemById(this.items, itemId);
	}

	private static TreeNode findItemById(Vector catalog, int itemId) {

		TreeNode item = null;

		int count = catalog.size();

		for (int i = 0; i < count; i++) {
			item = (TreeNode)catalog.elementAt(i);

			if (item.id == itemId) {
				return item;
			}
		}

		return null;
	}
	/**
	 * Direct children only, in vector order; an empty array when there are none. Used by recursive
	 * delete and by the duplicate check.
	 */
	private TreeNode[] getChildren(int parentId) {
		int count = items.size();

		Vector children = new Vector();

		for (int i=0; i<count; i++) {
			TreeNode item = (TreeNode) items.elementAt(i);

			if (item.rank == parentId) {
				children.addElement(item);
			}
		}

		int childNum = children.size();

		TreeNode[] list = new TreeNode[childNum];

		children.copyInto(list);

		return list;
	}

	/**
	 * Writes the select field "cl" of the add-bookmark form: root first with value "-1", then each
	 * folder in vector order with its id as value. With folders A (id 3) and B (id 7) while inside
	 * folder 7, the options are root, A, B and index 2 is preselected.
	 */
	private void writeCatalogOptions(LayoutBuilder model) {
		Vector cand = new Vector();

		//"/"

		cand.addElement(LayoutBuilder.newOption(WebClient.bookmarkLabels[27], "-1", true));

		int count = this.items.size();
		byte selectedIndex = 0;

		for (int i=0; i<count; i++) {
			TreeNode item = (TreeNode) this.items.elementAt(i);

			//目录:

			if ((item.level & 1) == 1) {
				// Only entries with the folder bit appear as choices.
				cand.addElement(LayoutBuilder.newOption(item.name, String.valueOf(item.id), false));

				if (item.id == this.folderId) {
					selectedIndex = (byte) (cand.size() - 1);
				}
			}
		}

		byte[] labelName = StringUtil.toBytes("cl");

		model.addSelect(labelName, labelName, false, false, -1, -1, selectedIndex, cand, Screen.selectWidth);
	}

	/**
	 * @param mode add bookmark 0 / add folder 1 / edit bookmark 2 / edit folder 3 / add bookmark with the "w" flag 4
	 */
	private void buildEditForm(PageTable out, int mode, byte[] title, byte[] url, int itemId) {

		// In full mode the shared table is cleared before the form is written into it.
		this.refreshList();

		String[] labels = WebClient.bookmarkLabels;

		try {

			String relUri = "ext:bmk";

			String suffix = null;

			boolean addWField = false;

			LayoutBuilder model = LayoutBuilder.forTable(out);

			model.configure(512, 2);

			model.begin();

			switch (mode) {
				// Case 4 falls through to case 0 after setting addWField, so the form is the
				// add-bookmark form plus the hidden "w" field.
				case 4: {
					addWField = true;

					mode = 0;
				}
				case 0: {
					model.setTitle(StringUtil.toBytes(labels[17]));

					model.appendText(labels[19]);

					suffix = "-add-bookmark";

					break;
				}
				case 1: {
					model.setTitle(StringUtil.toBytes(labels[6]));

					model.appendText(labels[6]);

					suffix = "-add-catalog";

					break;
				}
				case 2: {
					model.setTitle(StringUtil.toBytes(labels[22]));

					model.appendText(labels[19]);

					suffix = "-mod-bookmark";

					break;
				}
				case 3: {
					model.setTitle(StringUtil.toBytes(labels[23]));

					model.appendText(labels[6]);

					suffix = "-mod-catalog";

					break;
				}
				default:
					break;
			}

			// The form name chosen here is what onSoftKey uses to decide how to handle the submitted
			// values. For any other mode suffix stays null, the name becomes "ext:bmknull", and
			// onSoftKey matches no form.
			relUri += suffix;

			out.setName(relUri);
			out.modeA = 4;

			out.addFlag(7);

			model.endLine();

			byte[] labelName = StringUtil.toBytes("n");

			// Field "n" holds the name; title is null in the add forms, which leaves it empty.
			model.addInput(labelName, title, labelName, 
										1, -1, 1024, 0, -1, -1, false);

			// Only bookmark forms get the address field "v"; only the add form offers a folder
			// choice, so editing never changes the parent.
			if (mode == 0 || mode == 2) {
				/*书签地址:*/

				model.appendText(labels[20]);

				model.endLine();

				labelName = StringUtil.toBytes("v");

				model.addInput(labelName, url, labelName, 
											1, -1, 1024, 0, -1, -1, false);

				if (mode == 0) {
					model.endLine();
					/*所属目录:*/
					
					String hint = labels[18];

					model.appendText(hint);

					model.endLine();

					this.writeCatalogOptions(model);
				}
			}

			// Hidden field "i" carries the id of the entry being edited back to onSoftKey.
			if (mode == 2 || mode == 3) {
				byte[] varName = StringUtil.toBytes("i");

				// The id is written as decimal text; onSoftKey parses it back with
				// Integer.parseInt.
				model.addHiddenField(varName, StringUtil.toBytes(String.valueOf(itemId)), -1, varName);
			}
			
			// Only the presence of "w" is checked by onSoftKey; its value "1" is not read.
			if (addWField == true)
			{
				String tag = "w";

				byte[] labelName0 = StringUtil.toBytes(tag);

				byte[] v = StringUtil.toBytes("1");

				model.addHiddenField(labelName0, v, -1, labelName0);
			}
				

			model.end();

			model.focusFirst();

		} catch (Exception ex) {
			return;
		}
	}

	public final void reloadRoot()
	{
		// -1 is the root id, so this lists top-level entries.
		this.openItem((short) -1);
	}

	private void reloadSelected() {
		// Rebuilds the folder that is currently shown, used after edits so changes appear.
		this.openItem(this.folderId);
	}

	/**
	 * Shows a folder. The path is built by walking rank from the folder up to root and pushing
	 * each name; popping gives root-first order. Folder 9 "News" inside 4 "Work" yields the stack
	 * News, Work and the path "/Work/News/". If an id on the way is missing the walk stops, and
	 * the path lists only the folders found.
	 */
	private void openItem(short parentId) {

		this.folderId = parentId;

		StringBuffer sb = new StringBuffer();

		sb.append("/");

		// collect the folder names up to the root

		short currentId = this.folderId;

		TreeNode currentItem = null;

		Stack stack = new Stack();

		while (currentId != -1) {
			currentItem = this.getItemById(currentId);

			if (currentItem != null) {
				stack.push(currentItem.name);
			} else {
				break;
			}

			currentId = currentItem.rank;
		}

		while (stack.size() != 0) {
			String name = (String)stack.pop();

			sb.append(name).append("/");
		}

		this.path = sb.toString();

		// Full mode reuses target; other modes get a new table that pushList shows on the page.
		PageTable list = this.getListOrEmpty();

		this.buildFolderList(list, this.path, this.folderId);
		
		this.pushList(list);
		
		// Forms replace the keys with save and back, so the list's keys for the mode are put back
		// here.
		if (this.isFullMode())
		{
			this.setKeys(this.leftKey,null);
		}
		else if (this.mode != 2)
		{
			this.setKeys(this.leftKey,this.rightKey);
		}
		else
		{
			this.setKeys(this.okCommand,this.rightKey);
		}
		
		this.getActiveView().requestFullRepaint(); 
	}
		
	
	
	/**
	 * Selects the first row whose type and subtype are focusable and also stores it as the saved
	 * index; a null table or no focusable row changes nothing.
	 */
	private static void selectFirstMatch(PageTable f) 
	{
		for (int i=0; f != null && i<f.capacity; i++) 
		{
			if (StringUtil.isFocusable(f.typeCodes[i], f.subCodes[i])) {
				f.lastIndex = f.savedIndex = (short) i;

				break;
			}
		}
	}
	/**
	 * @param mode add bookmark 0 / add folder 1 / edit bookmark 2 / edit folder 3 / add bookmark with the "w" flag 4
	 */
	public final void showForm(int mode, String title, String url) {

		byte[] labelName = null;
		byte[] v = null;
		
		// Prefilling happens only when both title and url are given; if a conversion throws, the
		// values not yet converted stay null.
		if (title != null && url != null) {
			try {
				labelName = StringUtil.toBytes(title); 
				v = StringUtil.toBytes(url);
			} catch (Exception ex) {
				
			}
		}
	
		PageTable list = this.getListOrEmpty();
		
		this.buildEditForm(list, mode, labelName, v, -1);
		
		this.pushList(list);
													
		// Save and back are set after the form is built, so onSoftKey reads this form when save
		// arrives.
		this.setKeys(this.saveCommand, this.backCommand);

		BookmarkManager.selectFirstMatch(list);
	}

	// true if parentId is somewhere above itemId in the folder tree
	private final boolean isAncestor(int parentId, int itemId) {

		// Walks the rank chain upward from itemId. For entry 12 in folder 9 in folder 4,
		// isAncestor(4, 12) checks 9, then 4, and returns true; reaching a rank of -1 returns
		// false. itemId and each folder on its chain must exist in items.
		boolean isAncestor = false;

		TreeNode currentItem = null;

		currentItem = this.getItemById(itemId);

		while (true) {
			if (currentItem.rank != -1) {
				if (currentItem.rank == parentId) {
					isAncestor = true;

					break;
				}

				currentItem = this.getItemById(currentItem.rank);
			}
			else
			{
				break;
			}
		}

		return isAncestor;
	}

	/**
	 * Maps the selected row through parentIds to its item in f.items; null when no row is
	 * selected.
	 */
	public final PageItem getSelectedItem() 
	{
		PageTable f = this.getCurrentList();
		
		if (f.lastIndex < 0) {
			return null;
		}

		int tagIndex = f.parentIds[f.lastIndex];

		PageItem tag = (PageItem) f.items.elementAt(tagIndex);

		return tag;
	}

	/**
	 * Draws one row of the bookmark list: a selection fill right of the icon column, the icon, and
	 * the label cut to fit.
	 */
	public static final void paintItem(
		GraphicsPainter g, 
		PageTable f, 
		int index, 
		Screen screen) 
	{
		// Rows must come from the bookmark list, because the row's item is read as a PageItem.
		PageItem tag = (PageItem) f.items.elementAt(f.parentIds[index]);

		final boolean isSel = index == f.lastIndex;

		final short x = f.xPositions[index];
		final int y = f.yPositions[index];
		final int cellH = f.heights[index];
		
		final short MARGIN = 2;

		// The icon column is 15 pixels wide: 13 for the icon and 2 of margin.
		int iconWidth = 13 + MARGIN;
		
		// Centres a 15-pixel icon vertically, e.g. a cell of 21 gives an offset of 3.
		final int sideIconTop = y + ((cellH - 15) >> 1);
		
		if (isSel) {
			g.saveState();

			g.setColor(screen.palette[12]);
			
			g.fillRect(x+iconWidth, y, f.widths[index]-iconWidth, cellH);

			g.restoreState();
		}

		Image sideIcon = null;

		// Folders (subtag 1) use image 23 when bit 2 is set in the row's first buffer byte and 22
		// otherwise; bookmarks (subtag 0) use 24.
		if ((tag.subtag == 1))
		{
			if (StringUtil.hasFlag(tag.buffer[0], 2))
			{
				sideIcon = screen.getImage(23);
			} 
			else
			{
				sideIcon = screen.getImage(22);
			}
		}
		else if (tag.subtag == 0) 
		{
			sideIcon = screen.getImage(24);
		}		

		if (sideIcon != null) {
			// TOP | LEFT
			g.drawImage(sideIcon, x, sideIconTop, 20);
		}
		
		// Palette entry 11 colours selected text, 12 the others.
		final int mainFontColor = isSel ? 11 : 12;
		
		g.setColor(screen.palette[mainFontColor]);
		
		int subLen = 0;

		String label = null;

		final int textWidth = f.widths[index] - iconWidth;
		
		// fitLength gives the number of characters that fit in textWidth with the row's font; a
		// cut label gets ".." appended.
		subLen = StringUtil.fitLength(tag.label, textWidth, f.index);

		if (subLen != tag.label.length())
		{
			label = tag.label.substring(0, subLen);
			
			label = StringUtil.concat(label, "..");
		} 
		else 
		{
			label = tag.label;
		}

		g.setFont(StringUtil.getFont(f.index));	

		g.drawText(
			label, 
			x+iconWidth, y,  
			textWidth, 
			cellH, 
			1,
			2, 
			true);
	}

	public final void onSoftKey(SoftKey cmd) {
		
		if (cmd == null)
			return;
		
		// The menu key opens the active menu over the active view.
		if (cmd == this.leftKey)
		{		
			this.getActiveMenu().show(this.getActiveView());
			
			this.getActiveView().requestFullRepaint(); 
		}
		else if (cmd == this.rightKey) 
		{
			// The right key first closes an open menu, then goes up one folder, and only at root
			// commits and closes.
			if (this.getActiveMenu() != null && this.getActiveMenu().active == 1) 
			{
				this.getActiveMenu().hide();
				this.getActiveView().requestFullRepaint(); 

				return;
			}

			// go up one folder
			if (this.folderId != -1) 
			{
				this.openItem((this.getItemById(this.folderId)).rank);
				
				return;
			}
			
			this.commitChanges();

			this.screen.closeCurrent();
		}
		else if (cmd == this.saveCommand) 
		{	

			PageTable f = this.getCurrentList();
			
			// Field values of the current form, keyed by field name.
			Hashtable dict = StringUtil.formValues(f);
			
			TreeNode newItem = new TreeNode();
			
			// The form name set in buildEditForm or the move form chooses which field set is
			// read.
			if (f.name.equals("ext:bmk-add-bookmark")) {
			
				String title = (String) dict.get("n");
				String url = (String)dict.get("v");
				
				Object v = dict.get("w");

				// The target folder stays -1 (root) when "cl" is missing or not a number.
				int targetCatalog = -1;
				
				try {
					targetCatalog = Integer.parseInt((String)dict.get("cl"));
				} catch (Exception ex) { }
					
				if (title == null || title.length() == 0
				 || url == null || url.length() == 0) {
					//"输入无效！请重试。"

					this.screen.showMessage(WebClient.bookmarkLabels[29]);
					
					return;
				}
				else 
				{

					newItem.name = StringUtil.normalize(title);
					newItem.label = StringUtil.normalize(url);
					// Level 4 is a plain bookmark; the "w" field adds bit 16, giving 20.
					newItem.level = 4;
	
					if (v != null) {
						newItem.level |= 16;
					}
					
					// nextId grows before use, so with nextId 7 this entry gets id 8.
					this.nextId++;
					
					newItem.id = nextId;
					newItem.rank = (short) targetCatalog;
				

					//检查重复项目
					TreeNode existing;
					
					// A non-folder entry of the same name in the target folder goes to code 33,
					// which asks before replacing it.
					if ((existing = this.findSibling(newItem, newItem.rank)) != null) {
						onCodeValue((byte)33, new TreeNode[] { existing, newItem });
						
						this.screen.closeCurrent();

						return;
					}		
				}
				
				this.addItem(newItem);
			} else if (f.name.equals("ext:bmk-add-catalog")) {
				String name = (String)dict.get("n");
				
				//书签目录:

				if (name == null || name.length() == 0) {

					this.screen.showMessage(WebClient.bookmarkLabels[29]);
					
					return;
				} else {

					//生成一个新项目。

					newItem.name = StringUtil.normalize(name);
					newItem.label = "";
					// Level 5 is the folder bit plus bit 4; a new folder goes into the folder
					// being shown.
					newItem.level = 5;
					
					this.nextId++;
					
					newItem.id = nextId;
					newItem.rank = this.folderId;
				}
				
				this.addItem(newItem);
			} else if (f.name.equals("ext:bmk-mod-bookmark")) {
				String title = (String)dict.get("n");
				String url = (String)dict.get("v");
				
				if (title == null || title.length() == 0
				 || url == null || url.length() == 0) {
					//"输入无效！请重试。"

					this.screen.showMessage(WebClient.bookmarkLabels[29]);
					
					return;
				} else {
					//查找修改后的项目。

					String itemIdStr = (String)dict.get("i");
					
					int itemId = Integer.parseInt(itemIdStr);
					
					TreeNode modItem = this.getItemById(itemId);
					
					modItem.name = title;		
					modItem.label = url;
				}
			
				this.markDirtyAndSave();
			} else if (f.name.equals("ext:bmk-mod-catalog")) {
				String name = (String)dict.get("n");
				
				//书签目录:

				if (name == null || name.length() == 0) {

					this.screen.showMessage(WebClient.bookmarkLabels[29]);
					
					return;
				} else {
					//查找修改后的项目。

					String itemIdStr = (String)dict.get("i");
					
					TreeNode modItem = this.getItemById(Integer.parseInt(itemIdStr));
					
					modItem.name = name;
				}
			
				this.markDirtyAndSave();
			} else if (f.name.equals("ext:bmk-list-catalog")) {
				// move the entry into another folder

				String itemIdStr = (String)dict.get("id");
				
				Object v = dict.get("catalog");
				
				// With no folder chosen, the form is left like the back key.
				if (v == null) {
					this.onSoftKey(this.backCommand);
				} else {
					String targetCatalogIdStr = (String)v;
				
					int itemId = StringUtil.parseInt(itemIdStr);
					int targetCatalogId = StringUtil.parseInt(targetCatalogIdStr);
					
					TreeNode moved = this.getItemById(itemId);
					
					TreeNode existing;
					
					// A same-named entry in the target folder, other than the moved entry itself,
					// goes to code 34, which asks before overwriting it.
					if ((existing = this.findSibling(moved, targetCatalogId)) != null && moved != existing) {
						onCodeValue((byte)34, new TreeNode[] { existing, moved });
						
						this.screen.closeCurrent();

						return;
					}
					
					// When the only match is the entry itself, nothing moves and the code below
					// rebuilds the current folder.
					if (existing == null) {
						this.setCatalogId(itemId, targetCatalogId);
						
						this.openItem((short)targetCatalogId);

						return;
					}
				}
			}

			// Outside pick mode the current folder is shown again; pick mode commits and closes.
			if (this.mode != 2)
			{						
				this.reloadSelected();
				
				return;
			}
			
			this.commitChanges();

			this.screen.closeCurrent();

		} 
		else if (cmd == this.backCommand) 
		{

			// Back from a form returns to the current folder outside pick mode.
			if (this.mode != 2)
			{
						
				this.reloadSelected();
				
				return;
			}
			
			this.commitChanges();

			this.screen.closeCurrent();

		} 	
		else if (cmd == this.okCommand)
		{
			this.openSelected(false);
		}
		else if (null != cmd) 
		{

			// Any other key object is run by the view.
			this.getActiveView().runKeyCommand(cmd);
		}
		
	}
	
	/**
	 * The screen is notified only when something was actually changed.
	 */
	private final void commitChanges()
	{
		this.flushPage();
		if (this.dirty)
		{
			this.screen.notifyBookmarksChanged();
		}
	}
	
	public final void onCode(byte code) {
		this.onCodeValue(code, null);
	}
	
	public final void onCodeValue(byte code, Object value) {
		
		// Codes 12 and 34 call rememberSelection themselves at a later point: delete does so after
		// removing the entry, and the move over a duplicate calls it with -1.
		if (code != 12 && code != 34) 
		{ 
			this.rememberSelection(code);
		}
		
		switch (code) {
			case 1: {
				// Code 1 behaves like the select key through onIndex.
				this.onIndex(8);

				break;
			}
			case 2: {
				// Codes 2 and 3 move the entry to the front or end of the whole vector, which
				// makes it first or last among its siblings.
				if (this.getCurrentList().lastIndex >= 0) {
					this.moveToPosition(-1);

					this.reloadSelected();
				}

				break;
			}
			case 3: {
				if (this.getCurrentList().lastIndex >= 0) {
					this.moveToPosition(1);

					this.reloadSelected();
				}

				break;
			}
			case 4: {
				// The work runs only when askFirst returns false; a true result ends the case
				// without changes.
				if (this.getActiveView().askFirst((byte)-120, code, null)) {
					break;
				}
				
				// The loop runs backwards so removing an element does not shift entries that are
				// still to be visited; locked entries stay.
				int count = this.items.size();

				// remove every entry that is not locked
				for (int i=count-1; i>=0; i--) {
					TreeNode item = (TreeNode) this.items.elementAt(i);

					if (BookmarkManager.isLocked(item)) {
						continue;
					}

					this.items.removeElementAt(i);
				}

				this.markDirtyAndSave();

				// Goes back to root, since the folder being shown may be gone.
				this.openItem((short) -1);

				break;
			}
			case 5: 
			{
				this.commitChanges();
				
				this.screen.navigate("u:bsc");

				break;
			}
			case 6: 
			{
				//打开。
				if (this.getCurrentList().lastIndex >= 0) 
				{
					this.openSelected(true);
				}

				break;
			}
			case 7: 
			{
				this.screen.runCommand((byte) 12);

				break;
			}
			case 11: 
			{
				// edit the selected entry
				if (this.getCurrentList().lastIndex >= 0) 
				{
					try {
						PageItem tag = this.getSelectedItem();
						
						if (tag == null)
							return;
						
						// Rows with bit 2, such as " .. ", cannot be edited.
						if (StringUtil.hasFlag(tag.buffer[0], 2)) {
							return;								
						}
						
						// Bookmark rows (subtag 0) give edit mode 2 and folder rows (subtag 1)
						// give edit mode 3.
						int mode = tag.subtag+2;
						
						byte[] labelName = null; 
						byte[] v = null;
						
						
						// The row's label and value bytes prefill the name and address fields.
						labelName = StringUtil.toBytes(tag.label); 
						v = tag.valueData;
						
						int itemId = tag.index;	


						PageTable list = this.getListOrEmpty();

						TreeNode item = this.getItemById(tag.index);

						if (item != null) 
						{
							if (isLocked(item) || StringUtil.hasFlag(item.level, 2))
							{
								return;
							}
							
							this.buildEditForm(list, mode, labelName, v, itemId);
													
							this.pushList(list);

							this.setKeys(this.saveCommand, this.backCommand);

							BookmarkManager.selectFirstMatch(list);		
						}
						
					} catch (Exception ex) {
						return;
					}
				}

				break;
			}
			case 12: 
			{
				// delete the selected entry with its children
				if (this.getCurrentList().lastIndex >= 0 ) 
				{
					if (!this.getActiveView().askFirst((byte)-120, code, null))
					{							
						PageItem selected = this.getSelectedItem();

						// Rows with bit 2 are not deleted, but the list is still rebuilt.
						if (selected != null && !StringUtil.hasFlag(selected.buffer[0], 2)) 
						{
							
							int itemId = selected.index;

							this.removeWithChildren(itemId);

							this.markDirtyAndSave();
						}

						// Called after removal so the old list is still read and the next row is
						// remembered.
						this.rememberSelection(code);

						this.reloadSelected();

						break;
					}
				}

				break;
			}
			case 13: 
			{
				if (this.getCurrentList().lastIndex >= 0) {
					// Codes 13 and 14 swap with the previous or next unlocked sibling.
					this.moveSibling(-1);

					this.reloadSelected();
				}

				break;
			}
			case 14: 
			{
				if (this.getCurrentList().lastIndex >= 0) {
					this.moveSibling(1);

					this.reloadSelected();
				}

				break;
			}
			case 15: {
				//移动到。
				if (this.getCurrentList().lastIndex >= 0) {
					try {
						PageItem selected = this.getSelectedItem();
						
						int itemId = selected.index;

						TreeNode item = this.getItemById(selected.index);

						if (item != null) {
							if (isLocked(item) || StringUtil.hasFlag(item.level, 2))
								return;
							
							// The move form is built inline in the same way as the other forms,
							// named "ext:bmk-list-catalog" for onSoftKey.
							PageTable out = this.getListOrEmpty();
							
							int id = itemId;
							
							// form listing the folders the entry can be moved to

							this.refreshList();

							String[] labels = WebClient.bookmarkLabels;
							
							try {
								
								String prefix = "ext:bmk";
								
								String suffix = "-list-catalog";
								
								
								LayoutBuilder model = LayoutBuilder.forTable(out);

								model.configure(512, 00);

								model.begin();
								
								model.setTitle(StringUtil.toBytes(labels[26]));

								String title = prefix + suffix;

								out.setName(title);
								out.modeA = 4;


								out.flags = 0;

								out.addFlag(5);
								
								int count = this.items.size();
								
								// root folder

								byte[] labelName0 = StringUtil.toBytes("catalog");
								byte[] v0 = StringUtil.toBytes("-1");

								// All choices share the name "catalog" and carry a folder id as
								// value; root "-1" is checked at first.
								model.addCheckable(labelName0, v0, -1, true, 3, labelName0, false, false);

								final String relUri0 = "li:22";
								
								model.addImage(StringUtil.toBytes("ext:" + relUri0), 13, 15, false, -1, null);
								
								//"/"

								model.appendText(labels[27]);

								model.endLine();

								TreeNode cand = null;

								TreeNode selItem = this.getItemById(id);

								for (int i=0; i<count; i++) {
									cand = (TreeNode) this.items.elementAt(i);

									// The moved entry is never offered as its own target.
									if (cand.id == id) {//本身
										continue;
									}

									//目录选择。

									if ((cand.level & 1) == 1) {
										// a folder cannot be moved into its own subfolders
										if ((selItem.level & 1) == 1
											 && this.isAncestor(id, cand.id)) {
											continue;
										}

										// Moving folder 4 that holds subfolder 9: isAncestor(4, 9)
										// is true, so 9 is skipped above.
										model.addCheckable(labelName0, StringUtil.toBytes(String.valueOf(cand.id)), -1, false, 3, labelName0, false, false);

										model.addImage(StringUtil.toBytes("ext:" + relUri0), 13, 15, false, -1, null);

										model.addText(cand.name, -1);

										model.endLine();
									}
								}

								// hidden field with the id of the entry being moved
								v0 = StringUtil.toBytes("id");

								model.addHiddenField(v0, StringUtil.toBytes(String.valueOf(id)), -1, v0);
								
								// Pairs the name used by the addImage calls above with screen
								// image 22, the folder icon paintItem also draws.
								model.appendImage("ext:" + relUri0, this.screen.getImage(22));


								model.end();

								model.focusFirst();
							} catch (Exception ex) { 
							}		
							
							// The table is pushed and keys set even when building threw part-way.
							this.pushList(out);

							this.setKeys(this.saveCommand, this.backCommand);

							BookmarkManager.selectFirstMatch(out);
						} 
					} catch (Exception ex) {
						return;
					}	
				}

				break;
			}
			case 21: {
				//添加书签。
				
				this.showForm(0, null, null);

				break;
			}
			case 22: {
				//添加目录。
				
				this.showForm(1, null, null);

				break;
			}
			case 31: 
			{
				this.screen.runCommand((byte) 11);

				break;
			}
			case 32: 
			{
				this.screen.runCommand((byte) 12);

				break;
			}
			case 33: 
			{
				// replace a duplicate entry
				if (this.getActiveView().askFirst((byte)-120, code, value)) {
					break;
				}
				
				
				// value holds the existing entry and the new one, in that order, as passed from
				// onSoftKey.
				TreeNode[] cands = (TreeNode[])value;
				
				
				
				TreeNode existing = cands[0];
				
				TreeNode newItem = cands[1];

				
				// The old entry is removed and the new one appended, so it becomes last among its
				// siblings.
				this.items.removeElement(existing);
				
				this.addItem(newItem);

				// Only the home list is still open here: the manager and the add dialog closed
				// when they asked, so they commit, which the home list reads.
				if (this.mode == 4)
				{
					
					this.reloadSelected();
					
					return;
				}
				
				this.commitChanges();

				this.screen.closeCurrent();

				break;
			}
			
			case 34: 
			{
				// move over a duplicate entry in the target folder
				if (this.getActiveView().askFirst((byte)-120, code, value)) {
					break;
				}

				// Marks the rebuild with -1 so the selection and scroll are restored.
				this.rememberSelection(-1 );
				
				TreeNode[] cands = (TreeNode[])value;
				
				TreeNode existing = cands[0];
				
				TreeNode target = cands[1];

				// The moved entry takes the existing entry's folder, which is the target folder,
				// and then the existing entry is dropped.
				this.setCatalogId(target.id, existing.rank);
			
				this.items.removeElement(existing);
				
				if (this.mode == 4)
				{
					
					this.openItem(target.rank);
					
					return;
				}
				
				this.commitChanges();

				this.screen.closeCurrent();

				break;
			}
			default:
				break;

		}
	}

	/**
	 * Appending makes the entry last in its folder.
	 */
	private void addItem(TreeNode item) {
		this.items.addElement(item);

		this.markDirtyAndSave();
	}

	/**
	 * The entry must exist; it gets the new parent id and the list is saved.
	 */
	private void setCatalogId(int itemId, int targetCatalogId) {
		TreeNode item = this.getItemById(itemId);

		item.rank = (short) targetCatalogId;
		
		this.markDirtyAndSave();
	}

	/**
	 * Depth-first removal: children go before their parent. Locked entries and entries with bit 2
	 * are left in place together with their subtrees.
	 */
	private final void removeWithChildren(int itemId) {
		TreeNode item = this.getItemById(itemId);

		if (item != null) {
			
			if (isLocked(item)) {
				return;
			}
			
			if (StringUtil.hasFlag(item.level, 2))
				return;
			
			TreeNode[] children = this.getChildren(itemId);

			if (children.length > 0) {
				for (int i=0; i<children.length; i++) {
					this.removeWithChildren(children[i].id);
				}
			}

			this.items.removeElement(item);
		}
	}

	// entries with flag 8 cannot be edited, moved or deleted
	private static final boolean isLocked(TreeNode item) {
		if (item == null) {
			return false;
		}

		// Locked entries are skipped by delete, clear, move, edit and export.
		return StringUtil.hasFlag((item.level),8);
	}

	/**
	 * Scans from the current position in steps of step for the first unlocked entry with the same
	 * parent and swaps the two. With A (root), B (folder 3), C (root) and A selected, step 1 skips
	 * B and gives C, B, A.
	 */
	private void moveSibling(int step) {
		TreeNode current = this.getItemById(this.getSelectedItem().index);

		if (current == null) {
			return;
		}

		if (isLocked(current)) {
			return;
		}

		int count = this.items.size();

		int currentIndex = this.items.indexOf(current);

		int otherIndex = currentIndex + step;
		TreeNode other = null;
		TreeNode tmp = null;

		while (otherIndex >= 0 &&  otherIndex < count) {
			tmp = (TreeNode) this.items.elementAt(otherIndex);

			if (tmp.rank == current.rank && tmp != current && !isLocked(tmp)) {
				other = tmp;

				break;
			} else {
				otherIndex += step;
			}
		}

		if (other != null) {
			this.items.setElementAt(other, currentIndex);
			this.items.setElementAt(current, otherIndex);

			this.markDirtyAndSave();
		}
	}

	/**
	 * Callers pass only -1 or 1: the entry is removed and put at the front or the end.
	 */
	private void moveToPosition(int place) {
		TreeNode current = this.getItemById(this.getSelectedItem().index);

		if (current == null) {
			return;
		}

		if (isLocked(current)) {
			return;
		}

		this.items.removeElement(current);

		if (place == -1) {
			this.items.insertElementAt(current, 0);
		} else if (place == 1) {
			int count = this.items.size();

			this.items.insertElementAt(current, count);
		}

		this.markDirtyAndSave();
	}

	public final void onIndex(int code) {
		boolean passToView = false;
		
		Menu activeMenu;
		
		// An open menu, then the quick menu, then the view's popup take the key before any list
		// handling.
		if ((activeMenu = this.getActiveMenu()) != null && activeMenu.active == 1) {
			activeMenu.keyPressed(code);
		} else if (this.quickMenu != null && this.quickMenu.active == 1) {
			this.quickMenu.keyPressed(code);
		} else if (this.getActiveView().activePopup != null && this.getActiveView().activePopup.active == 1) {
			this.getActiveView().activePopup.keyPressed(code);
		} else {
			switch (code) {
			case -8:{
				// delete the selected bookmark entry in full mode
				boolean handled;

				// Outside full mode the delete key is swallowed without action; in full mode only
				// bookmark rows (type -120) are deleted.
				if (!this.isFullMode()) {
					handled = true;
				} else {
					PageTable list = this.getCurrentList();

					if (list.lastIndex < 0) {
						handled = false;
					} else if (list.typeCodes[list.lastIndex] != -120) {
						handled = false;
					} else {
						this.onCodeValue( (byte) 12, null);

						handled = true;
					}
				}
								
				passToView = !handled;
								
				this.getActiveView().requestFullRepaint(); 
							
				break;
			}
			case -7: 
			{
				// When the right key is back, the selection is remembered with -1 before onSoftKey
				// rebuilds the list.
				SoftKey keyNode = this.getActiveView().getRightSoftKey();

				if (keyNode == this.backCommand) 
				{
					this.rememberSelection(-1);
				}
				
				onSoftKey(keyNode);

				break;
			}
			case -6: {
				SoftKey keyNode = this.getActiveView().getLeftSoftKey();

				// Saving a form also remembers with -1, so the list comes back at the same row.
				if (keyNode == this.saveCommand) 
				{
					this.rememberSelection(-1);
				}
				
				onSoftKey(keyNode);

				break;
			}
			case 8:
			case 53: {
				// When nothing is opened, the key goes to the view.
				passToView = !this.openSelected(false);
				break;
			}
			case 48: {
				if (this.isFullMode()) {
					BrowserPage view = this.getActiveView();
					this.getCurrentList();
					view.goHome();
				}

				break;
			}
			// Key 49 opens the quick menu for the selected row.
			case 49: {
				this.showQuickMenu();

				break;
			}
			default: {
				passToView = true;

				break;
			}
			}
		}

		if (passToView) {
			this.getActiveView().handleOwnKey(code);
		}

	}
	
	/**
	 * Returns false when no row is selected, the row is not a bookmark row (-120) or the view
	 * reports it unfocused; true for both folders and bookmarks.
	 */
	private boolean openSelected(boolean inBackground) {
		PageTable f = this.getCurrentList();

		if (f.lastIndex < 0) {
			return false;
		}

		if (f.typeCodes[f.lastIndex] != -120 || !this.getActiveView().hasFocus(f,-1,-1)) {
			return false;
		}

		byte subtag = f.subCodes[f.lastIndex];

		PageItem tag = (PageItem) f.items.elementAt(f.parentIds[f.lastIndex]);

		// For folders, rows with bit 1 in the first buffer byte are remembered before the folder
		// opens: -1 for rows that also carry bit 2, such as " .. ", and 1 for the others.
		if (subtag == 1) {	
			// folder: open it
			if (StringUtil.hasFlag(tag.buffer[0], 2)) {
				if (StringUtil.hasFlag(tag.buffer[0], 1)) {
					this.rememberSelection(-1);
				}
									
			} else if (StringUtil.hasFlag(tag.buffer[0], 1)) {
				this.rememberSelection(1);

			}

			short parentId = (short) tag.index;

			this.openItem(parentId);

		} else if (subtag == 0) {
			// bookmark: load its address
			int sign = 1;

			this.rememberSelection(53);

			short itemId = (short) tag.index;

			TreeNode item = this.getItemById(itemId);

			// Bit 16 gives 1 and otherwise -1, passed as the third argument of the load call.
			if (StringUtil.hasFlag(item.level, 16)) {
				sign = 1;
			} else {
				sign = -1;
			}

			// Full mode opens in the background with openLink or loads at once with loadUrl; other
			// modes load only a non-empty address and only when SettingsStore.musicOn is set.
			if (this.mode == 4)
			{
			
				if (inBackground) 
			    { 
			    	this.screen.openLink((byte)0, item.label, (byte)sign, (byte)1);
			    } 
				else 
				{
	    	 		this.screen.loadUrl(item.label, null, sign);
				}
			} 
			else 
			{
				if (item.label != null && item.label.length() > 0 && SettingsStore.musicOn) {
					this.screen.loadUrl(item.label, null, 1);
				}
			}
			
			// The page is disposed before closing in both cases.
			this.flushPage();
			
			this.screen.closeCurrent();

		}

		return true;
	}

	/**
	 * Every edit is persisted at once, so the in-memory list and the record stay the same between
	 * calls; a save that fails is told to the user.
	 */
	private void markDirtyAndSave()
	{
		// dirty is set before the write, so commitChanges notifies even when the save failed.
		this.dirty = true;
		if (!BookmarkManager.saveItems(this.items, this.nextId)) {
			this.screen.showMessage(WebClient.commonLabels[50]);
		}
	}
	
	/**
	 * Writes the whole list as one record; a change is never saved partially. False when it was
	 * not saved.
	 */
	public static boolean saveItems(Vector items, int nextId) {	
		// on failure free storage and try once more
		if (!writeItems(items, nextId)) {
			// If the first write fails, about 120 KB (1024 * 120 = 122880 bytes) is freed and the
			// write is tried once more.
			WebClient.browserCore.freeSpace(1024 * 120);
			// The second result is final; no third try is made.
			return writeItems(items, nextId);
		}
		return true;
	}
	
	/**
	 * Record layout: int count, short nextId, then for each entry short id, short rank, byte level
	 * and UTF name and label. readItems reads the same order, so both must change together. Any
	 * exception leaves the result false.
	 */
	private static boolean writeItems(Vector bookmarks, int nextId) {
		boolean ok = false;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		int count = bookmarks.size();

		try {
			TreeNode bookmark = null;

			dos.writeInt(count);
			// writeShort keeps the low 16 bits of nextId.
			dos.writeShort(nextId);

			for (int i=0; i<count; i++) {			
				bookmark = (TreeNode) bookmarks.elementAt(i);

				dos.writeShort(bookmark.id);
				dos.writeShort(bookmark.rank);

				dos.writeByte(bookmark.level);

				// writeUTF requires a non-null string of at most 65535 encoded bytes, so name and
				// label must be set on every entry.
				dos.writeUTF(bookmark.name);
				dos.writeUTF(bookmark.label);
			}
			
			// The result is only what the store reports.
			ok = SettingsStore.saveBookmarks(bos.toByteArray());
		} catch (Throwable ex) {
			
		} finally {
			try {
				dos.close();
				bos.close();
			} catch (Exception ex1) {}
		}

		return ok;
	}
	
	public final void reload() {
		
		this.loadItems();
	}

	private void loadItems() {
		// nextId becomes 0 when there is no record.
		this.nextId = BookmarkManager.readItems(this.items);
	}

	private static short readItems(Vector bookmarks) {
		byte[] buf = SettingsStore.loadBookmarks();
		
		// Without a record the vector is left as it is.
		if (buf == null) {
			return 0;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bis);

		int count = 0;

		short nextId = 0;

		try {
			count = dis.readInt();

			nextId = dis.readShort();

			// The vector is cleared only after the header was read; an error later keeps the
			// entries read so far and still returns the header's nextId.
			bookmarks.removeAllElements();

			TreeNode bookmark = null;

			for (int i=0; i<count; i++) {
				bookmark = new TreeNode();

				bookmark.id = dis.readShort();
				bookmark.rank = dis.readShort();

				bookmark.level = dis.readByte();

				bookmark.name = dis.readUTF();
				bookmark.label = dis.readUTF();

				bookmarks.addElement(bookmark);
			}
		}  catch (Exception ex) {
			
		} catch (Throwable ex) {
			
		} finally {
			try {
				dis.close();
				bis.close();
			} catch (Exception ex0) {}
		}

		return nextId;
	}

	/**
	 * Builds the main menu with its "new" submenu.
	 */
	private void buildMenu() 
	{

		String[] labels = WebClient.bookmarkLabels;

		this.menu = new Menu(10, -120, this.screen);

		//编辑快捷菜单。

		menu.addItem(labels[8], (byte) 11, null);

		// Top-level items 11 to 14 edit, delete and move the selected entry as in onCodeValue.
		menu.addItem(labels[13], (byte) 12, null);
		menu.addItem(labels[9], (byte) 13, null);
		menu.addItem(labels[10], (byte) 14, null);

		//新增快捷菜单。
		TreeNode parent = menu.addItem(labels[7], (byte) 0, null);

		// Children of the group: 21 and 22 open the add forms, 2 and 3 move the entry to first or
		// last, 15 opens the move form and 4 clears all unlocked entries.
		menu.addItem(labels[5], (byte) 21, parent);
		menu.addItem(labels[6], (byte) 22, parent);
		menu.addItem(labels[33], (byte) 2, parent);
		menu.addItem(labels[34], (byte) 3, parent);

		menu.addItem(labels[11], (byte) 15, parent);

		menu.addItem(labels[14], (byte) 4, parent);

		//取消快捷菜单。
		menu.addItem(labels[2], (byte) 7, null);
	}

	/**
	 * Lines stay queued until importPending parses them.
	 */
	public static void queueImport(String line) {
		if (pendingImports == null) {
			pendingImports = new Vector();
		}

		pendingImports.addElement(line);
	}

	// mode 0 reads only folders, mode 1 reads the remaining lines
	private static short parseEntries(
			String[] lines, 
			Hashtable catalogTable, 
			Vector catalog, 
			short nextId,
			int mode) {

		// Each line has the form name|parent|address|flag. Missing fields stay null, because the
		// index error is caught after the fields already read.
		int count = -1;

		String[] data = null;

		String data0 = null;
		String dataCatalog = null;
		String data2 = null;
		String data3 = null;

		count = lines.length;

		for (int i=0; i<count; i++) {
			data0 = lines[i];

			// Lines that pass 0 consumed are null here and skipped.
			if (mode == 1 && data0 == null) {
				continue;
			}

			data = StringUtil.split(data0, "|");

			if (data == null || data.length == 0) {
				continue;
			}
			
			data0 = null;
			data2 = null;
			dataCatalog = null;
			data3 = null;
			
			try {
				data0 = data[0];
				dataCatalog = data[1];
				
				data2 = data[2];
				
				// Pass 0 skips bookmark lines, which stay for pass 1.
				if (mode == 0 && StringUtil.isNotEmpty(data2)) {
					continue;
				}

				data3 = data[3];
			} catch (Exception ex) {
			}
			
			TreeNode item = new TreeNode();

			nextId++;
			
			item.id = nextId;

			item.name = StringUtil.normalize(data0);

			// An address makes a bookmark (level 4); otherwise a folder (level 5) whose name is
			// mapped to its id, so later lines can name it as parent. A later folder with the same
			// name replaces the mapping.
			if (StringUtil.isNotEmpty(data2)) {
				item.label = StringUtil.normalize(data2);

				item.level = 4;
			} else {
				item.label = "";

				item.level = 5;

				//目录映射表更新
				catalogTable.put(item.name, new Integer(item.id));
			}

			// The parent is found by name; rank is set only when that name is known. A folder line
			// whose parent folder comes later in the input finds no mapping yet.
			if (StringUtil.isNotEmpty(dataCatalog)) {
				Object v = catalogTable.get(dataCatalog);

				if (v != null) {
					item.rank = ((Integer)v).shortValue();
				}
			}

			// A fourth field of "1", as in "News|Work|u|1", sets bit 16.
			if ("1".equals(data3)) {
				item.level |= 16;
			}

			catalog.addElement(item);

			// Consumed lines are nulled so pass 1 does not add the folders again.
			lines[i] = null;
		}

		return nextId;
	}

	/**
	 * Appends two plain entries with ids 0 and 1 and level 0, and returns 2 whatever nextId was
	 * passed in.
	 */
	public static final short addDefaultEntries(Vector catalog, short nextId) {

			TreeNode item = new TreeNode();
			
			
			String title = "Support Forum";
			String url = "http://forum.example/";
			
			item.name = StringUtil.normalize(title);
			item.label = StringUtil.normalize(url);
			item.level = 0;
			item.id = 0;
			
			catalog.addElement(item);
			
			item = new TreeNode();
			
			title = "Home Portal";
			url = "http://portal.example/";
			
			item.name = StringUtil.normalize(title);
			item.label = StringUtil.normalize(url);
			item.level = 0;
			item.id = 1;
			
			catalog.addElement(item);	
			
			nextId = 2;
			

		return nextId;
	}

	/**
	 * Returns true only if something was queued, parsing threw nothing and the save succeeded. It
	 * returns false at once when the queue is empty.
	 */
	public static boolean importPending() {
		
		boolean ok = false;

		try {
			if (pendingImports != null) {
				ok = true;

				Vector catalog = new Vector();

				Hashtable catalogTable = new Hashtable();
				
				// The queue is copied and emptied before parsing, so lines are dropped even if
				// parsing or saving fails.
				String[] lines = new String[pendingImports.size()];

				pendingImports.copyInto(lines);

				pendingImports.removeAllElements();

				pendingImports = null;

				// Ids start at 0 and grow before use, so the first entry gets 1. Two passes let
				// bookmarks name folders that appear after them: for "News|Work|u" before
				// "Work||", pass 0 adds Work as id 1 and pass 1 adds News as id 2 with rank 1.
				short nextId = 0;

				//第一次加载分类
				nextId = BookmarkManager.parseEntries(lines, catalogTable, catalog, nextId, 0);

				//第二次加载文件夹和项目。
				nextId = BookmarkManager.parseEntries(lines, catalogTable, catalog, nextId, 1);

				// The imported entries alone are written as the whole list.
				ok = BookmarkManager.saveItems(catalog, nextId);

				catalog.removeAllElements();
				
				catalogTable.clear();
			}
		} catch (Throwable ex) {
			ok = false;
		}

		return ok;
	}
	
	
	/**
	 * Returns the unlocked entries as lines in the import format, lines ended by "`" and fields
	 * split by "|", after a header line. The text is cut into chunks: once the buffer passes 10240
	 * characters it becomes one array element, so each chunk ends at a line end.
	 */
	public static final String[] exportBookmarks() {
		String newLine = "`";
		String itemSep = "|";

		Vector bookmarks = new Vector();
		
		BookmarkManager.readItems(bookmarks);

		StringBuffer sb = new StringBuffer();

		String header = "网站名称|上级目录|URL" +  "`";

		sb.append(header);

		TreeNode item = null;

		TreeNode parent = null;//父目录项

		final int size0 = 1024 * 10;

		Vector tmp = new Vector(8);

		for (int i=0; i<bookmarks.size(); i++) {
			item = (TreeNode) bookmarks.elementAt(i);

			if (!BookmarkManager.isLocked(item)) {
				
				// A '|' in a name, the parent's too, becomes the fullwidth '｜' so the field split
				// on import still works.
				sb.append(item.name.replace('|', '｜'));

				sb.append(itemSep);

				// Root entries have no parent, so the parent field stays empty.
				parent = BookmarkManager.findItemById(bookmarks, item.rank);   

				if (parent != null) {
					sb.append(parent.name.replace('|', '｜'));
				}
				  

				sb.append(itemSep);

				int lastPos = 0;
				int pos = -1;
				String label = null;

				if (StringUtil.isNotEmpty(item.label)) {
					// Each '|' in the address becomes "%7C": "a|b" is written as "a%7Cb".
					pos = item.label.indexOf('|');

					if (pos != -1) {
						lastPos = 0;
						label = item.label;
						// escape '|' in the address

						while (pos != -1) {
							sb.append(label.substring(lastPos, pos)).append("%7C");

							lastPos = pos + 1;
							pos = label.indexOf('|', lastPos);

						}

						sb.append(label.substring(lastPos));
					} else {
						sb.append(item.label);
					}					   
				} else {
					// Folders have an empty label, so the import reads them back as folders.
					sb.append(item.label);
				}

				// The fourth field appears only when bit 16 is set.
				if (StringUtil.hasFlag(item.level, 16)) {
					sb.append(itemSep).append("1");
				}

				sb.append(newLine);

				if (sb.length() > size0) {
					tmp.addElement(sb.toString());

					sb.setLength(0);

					sb = new StringBuffer();
				}
			}
		}

		if (sb.length() > 0) {
			tmp.addElement(sb.toString());
		}

		String[] buf = new String[tmp.size()];

		tmp.copyInto(buf);

		tmp.removeAllElements();
		
		return buf;
	}
	
	/**
	 * Returns the label of every stored entry, locked entries and folders' empty labels included;
	 * null when there are none.
	 */
	public static Vector getUrls() {
		Vector bookmarks = new Vector();
		
		BookmarkManager.readItems(bookmarks);
		
		if (bookmarks.size() < 1) {
			return null;
		}
		
		Vector urls = new Vector();

		for (int i=0; i<bookmarks.size(); i++) {
			TreeNode item = (TreeNode) bookmarks.elementAt(i);
				  
			urls.addElement(item.label);
		}
		
		return urls;
	}

	
	public final void showQuickMenu() {
		// Only in full mode, and only for a bookmark row (type -120); with no selection nothing is
		// shown.
		if (!this.isFullMode())
			return;
		
		PageTable list = this.getCurrentList();

		if (list.lastIndex >= 0) {
			int tag = list.typeCodes[list.lastIndex];
							
			if (tag != -120) {
				return;
			}
		
			this.getActiveView().showPopup(list, this.quickMenu);
			this.getActiveView().requestFullRepaint();
		}	
	}
	
	// returns an entry of the target folder with the same name that is not a folder
	private TreeNode findSibling(TreeNode item, int targetCatalog) {
		
		// Returns null for a null name or an empty folder; otherwise the first non-folder child
		// with an equal name, in vector order. A folder being moved is compared by name with these
		// children too.
		if (item.name == null)
			return null;
		
		TreeNode[] children = this.getChildren(targetCatalog);
		
		
		if (item.name != null && children != null && children.length >= 1)			
		{
			for (int i = 0; i < children.length; i++) 
			{
				if (item.name.equals(children[i].name) && !StringUtil.hasFlag(children[i].level, 1)) 
					return children[i];		
			}
			
			return null;
		}
		
		return null;
	}

}
