/*
 * Keeps a tree of menu nodes and shows it as cascading popup boxes on a Screen. Each node holds a
 * parent link (left), a first-child link (right) and circular sibling links (next and
 * prevSibling). show binds the menu to a BrowserPage, swaps its soft keys and runs updateEnabled
 * to grey out commands that do not apply; hide restores the keys and drops the page, so show must
 * come before any call that reads owner. paint draws every level from the top level down to
 * current and records each drawn row's screen box in its node; pointerPressed reads those boxes
 * back through findHit, so hit data is only valid after a paint. Key and pointer input move
 * current, enter or leave submenus, and on a leaf either run a command through the host or, in
 * mode -125, pass childCount to the current page's shortcutCommand.
 */
import java.util.Stack;
import java.util.Vector;

public final class Menu {
    /**
     * Every node created by addItem, in creation order; reset walks it to unlink the nodes.
     */
    private Vector items = null;
    private Screen host = null;
    /**
     * Page the menu is shown on; set by show, cleared by hide, and read by updateEnabled, so it
     * must be non-null whenever the menu is open.
     */
    private BrowserPage owner = null;
    /**
     * Soft keys the owner had before show; hide puts them back.
     */
    SoftKey firstKey = null;
    SoftKey secondKey = null;
    /**
     * In mode -125 a key's position in this string is the row index, so '0' picks the first row;
     * other modes use the digits 1 to 9.
     */
    private static String keyChars = "0123456789*#";
    /**
     * Selects the enabling rules in updateEnabled and the drawing style: -125 drops the number
     * prefix, and only modes 0 and 1 draw shortcut icons. Negative modes send leaf commands to
     * runModeCommand, the others to runCommand.
     */
    private byte mode = 0;
    /**
     * 1 while shown, 0 after hide or reset.
     */
    byte active = 0;
    /**
     * Sentinel parent of the top-level items; it is never drawn and has no siblings, so its next
     * stays null.
     */
    private TreeNode root = null;
    /**
     * Focused node; its siblings form the deepest, focused box and its ancestors the boxes behind
     * it.
     */
    private TreeNode current = null;
    /**
     * Set by updateEnabled when no sibling of current is active; scroll returns early while it is
     * set, because its search for an active sibling could not end.
     */
    private boolean empty = false;
    /**
     * Requested position of the first box; -1 puts it at x 1 and flush with the bottom of the
     * view.
     */
    int offsetX = -1;
    int offsetY = -1;
    /**
     * Running drawing position while paint walks the levels; paintLevel moves it right and down to
     * the selected row after each box.
     */
    private int left = -1;
    private int top = -1;
    /**
     * Lets the hint in keyPressed appear only once per instance.
     */
    private boolean hintPending = true;
    public static int minWidth = 60;

    public Menu(Screen host) {
        // Room for 40 nodes, mode 0.
        this(40, 0, host);
    }

    public Menu(int capacity, int mode, Screen host) {
        this.items = new Vector(capacity);
        this.root = new TreeNode();
        this.host = host;
        this.mode = (byte)mode;
        this.root.name = "root";
    }

    /**
     * Adds a node with childCount 0.
     */
    public final TreeNode addItem(String name, byte priority, TreeNode parent) {
        return this.addItem(name, 0, priority, parent);
    }

    /**
     * Appends the node as the last child of parent, or of root when parent is null, and returns it
     * so callers can pass it as the parent of deeper items. childCount is stored as given; in mode
     * -125 it is the code passed to shortcutCommand.
     */
    public final TreeNode addItem(String name, int childCount, byte priority, TreeNode parent) {
        TreeNode node = new TreeNode();
        node.name = name;
        node.childCount = childCount;
        node.priority = priority;
        if (parent == null) {
            parent = this.root;
        }
        TreeNode parentNode = parent;
        node.left = parentNode;
        // The tail is not taken from the first child's prevSibling; instead the loop walks the
        // ring until it meets the node whose next is the first child.
        if (parentNode.right != null) {
            TreeNode it = parentNode.right;
            while (true) {
                // it.left is parentNode, so this test finds the last child. Example: children A
                // and B form the ring A->B->A; adding C stops at B and yields A->B->C->A, with
                // A.prevSibling now C.
                if (it.next == it.left.right) {
                    it.next = node;
                    parentNode.right.prevSibling = node;
                    node.prevSibling = it;
                    node.next = parentNode.right;
                    break;
                }
                it = it.next;
            }
        } else {
            // A lone child forms a ring of one that points to itself both ways, which the do-while
            // loops over siblings rely on to end.
            parentNode.right = node;
            node.next = node;
            node.prevSibling = node;
        }
        this.items.addElement(node);
        return node;
    }

    /**
     * Draws one box per level from the top level down to current's level; only the last box drawn,
     * the one holding current, is painted as focused.
     */
    public final void paint(GraphicsPainter painter) {
        Menu menu = this;
        // Hit areas are reset first, so levels not painted this time have hitX -1 and findHit
        // skips them.
        clearLayout(this.root);
        // Layout restarts from the requested offset on each paint; paintLevel then shifts left and
        // top after every box.
        this.left = this.offsetX;
        this.top = this.offsetY;
        Stack stack = new Stack();
        // Falls back to the first top-level item when nothing is focused yet.
        if (this.current == null) {
            this.current = this.root.right;
        }
        TreeNode cursor = this.current;
        // Pushes current and each ancestor below root, so popping yields the top level first.
        // Example: current C under B under top-level A pushes C, B, A; boxes are drawn for A, then
        // B, then C, and only C's call gets focused true because the stack is empty by then.
        while (true) {
            stack.push(cursor);
            if ((cursor = cursor.left) == null || cursor == this.root) {
                while (true) {
                    if (stack.size() == 0) {
                        return;
                    }
                    paintLevel((TreeNode)stack.pop(), painter, stack.size() == 0);
                }
            }
        }
    }

    /**
     * Draws one level: every sibling of group in a box, with group highlighted. Each node's box is
     * stored in hitX, hitY, hitWidth and hitHeight for findHit. When the method ends,
     * left is moved so the next, deeper level cascades to the right.
     */
    private final void paintLevel(TreeNode group, GraphicsPainter painter, boolean focused) {
        if (group == null) {
            return;
        }
        // parent holds group itself; the loop compares each sibling with it to find the
        // highlighted row index.
        TreeNode parent = group;
        TreeNode itItem = group.left.right;
        Vector itemList = new Vector(8);
        // All widths below come from the font index of the painter's current font.
        int metrics = StringUtil.getFontIndex(painter.getFont());
        int rowHeight = StringUtil.getFontHeight(metrics) + 2;
        // Placeholder until the loop meets group; group always lies on its own sibling ring, so it
        // gets replaced.
        int selectedIndex = 99999;
        int itemWidth = 0;
        // Room for a one-digit number prefix such as "1.".
        int numberWidth = StringUtil.getStringWidth(metrics, "9.");
        // Room for two shortcut icons plus padding.
        int iconWidth = StringUtil.getStringWidth(metrics, "\u56fd\u56fd") + 7;
        // Walks the whole sibling ring once, starting at the parent's first child, to find the
        // widest row and the row index of group.
        do {
            int textWidth = StringUtil.getStringWidth(metrics, itItem.name);
            if (this.mode != -125) {
                textWidth += numberWidth;
            }
            if ((this.mode == 0 || this.mode == 1) && ShortcutTable.shortcutKeys((short)itItem.priority) != null) {
                textWidth += iconWidth;
            }
            if (itItem.right != null) {
                // Room for the submenu triangle.
                textWidth += 7;
            }
            if (itemWidth < textWidth) {
                itemWidth = textWidth;
            }
            if (itItem == parent) {
                selectedIndex = itemList.size();
            }
            itemList.addElement(itItem);
        } while ((itItem = itItem.next) != group.left.right);
        // The box is never narrower than this reference string. The value is also kept in the
        // static minWidth.
        minWidth = StringUtil.getStringWidth(metrics, "\u7f2c\u7f2c\u7f2c ");
        if (itemWidth < minWidth) {
            itemWidth = minWidth;
        }
        // Adds a 10 pixel margin; rowHeight gets one more pixel, so a row is the font height plus
        // 3.
        itemWidth += 10;
        ++rowHeight;
        int nodeCount = itemList.size();
        // A box taller than the view switches to scroll mode.
        boolean needScroll = nodeCount * rowHeight > Screen.viewHeights[0];
        int visibleRows = Screen.viewHeights[0] / rowHeight;
        int drawCount = nodeCount;
        int totalHeight = nodeCount * rowHeight;
        // Marks the parent node so findHit knows whether this level has scroll arrows.
        group.left.level = (byte) (needScroll ? 1 : -1);
        if (needScroll) {
            // In scroll mode drawCount rows are shown and the height of one extra row is kept for
            // the two half-row arrow areas. Example: view 200, rowHeight 20 and 15 items give
            // visibleRows 10, drawCount 9 and a box 200 high.
            totalHeight = (drawCount = visibleRows - 1) + 1;
            totalHeight *= rowHeight;
        }
        // The first level with offsetY -1 is bottom-aligned; deeper levels keep the top inherited
        // from the selected row of the level before, pulled up so the box ends 4 pixels above the
        // view bottom.
        if (this.top == -1) {
            this.top = Screen.viewHeights[0] - totalHeight;
        } else if (this.top + totalHeight > Screen.viewHeights[0] - 4) {
            this.top = Screen.viewHeights[0] - 4 - totalHeight;
        }
        // Left -1 means the default x of 1; then the box is kept on screen, with the right-edge
        // clamp running after the clamp to 0.
        if (this.left == -1) {
            this.left = 1;
        }
        if (this.left < 0) {
            this.left = 0;
        }
        if (this.left + itemWidth > Screen.screenWidth) {
            this.left = Screen.screenWidth - itemWidth;
        }
        // A box pushed above the screen top starts at 0 instead.
        if (this.top < 0) {
            this.top = 0;
        }
        // Gathers palette entries into one local table; most draws below choose between two
        // entries, the first for the focused level and the second for levels behind it.
        int[] colors = new int[]{
            this.host.palette[2],
            this.host.palette[3],
            this.host.palette[4],
            this.host.palette[5],
            this.host.palette[45],
            this.host.palette[46],
            this.host.palette[67],
            this.host.palette[68],
            this.host.palette[69],
            this.host.palette[70],
            this.host.palette[71],
            this.host.palette[72],
            this.host.palette[73],
            this.host.palette[130],
            this.host.palette[131],
            this.host.palette[132],
            this.host.palette[169],
            this.host.palette[170],
            this.host.palette[171],
            this.host.palette[172],
            this.host.palette[173],
            this.host.palette[174],
            this.host.palette[175],
            this.host.palette[176],
            this.host.palette[177],
            this.host.palette[178],
            this.host.palette[103],
            this.host.palette[179],
            this.host.palette[180],
            this.host.palette[181],
            this.host.palette[182]
        };
        // Background, inner frame and outer frame, in that order.
        painter.g.setColor(focused ? colors[0] : colors[4]);
        painter.g.fillRect(this.left, this.top, itemWidth, totalHeight);
        painter.g.setColor(focused ? colors[1] : colors[11]);
        painter.g.drawRect(this.left + 1, this.top + 1, itemWidth - 2, totalHeight - 2);
        painter.g.setColor(focused ? colors[2] : colors[12]);
        painter.g.drawRect(this.left, this.top, itemWidth, totalHeight);
        // boxX holds a y value: the box top for now, replaced by the selected row's top if that
        // row is active. At the end top is set back to it, so the next level's box lines up with
        // the selected row.
        int boxX = this.top;
        int startOffset = 0;
        if (needScroll) {
            // Up arrow: four lines widening downward from a single pixel, centred, a quarter row
            // below the box top.
            int arrowX = this.left + (itemWidth >> 1);
            int boxY = this.top + (rowHeight >> 2);
            painter.setColor(focused ? colors[7] : colors[8]);
            painter.g.drawLine(arrowX, boxY, arrowX, boxY);
            painter.g.drawLine(arrowX - 1, boxY + 1, arrowX + 1, boxY + 1);
            painter.g.drawLine(arrowX - 2, boxY + 2, arrowX + 2, boxY + 2);
            painter.g.drawLine(arrowX - 3, boxY + 3, arrowX + 3, boxY + 3);
            // Rows start half a row lower to leave room for the up arrow.
            this.top += rowHeight >> 1;
            // Shows the first rows until the selection would fall past the window, then keeps the
            // selection on the last visible row. Example: drawCount 9 and selectedIndex 12 give
            // startOffset 4, so rows 4 to 12 are drawn.
            startOffset = selectedIndex - (drawCount - 1) > 0 ? selectedIndex - (drawCount - 1) : 0;
        }
        // 49 is the character code of '1'
        int number = startOffset + 49;
        // The number prefix follows the absolute row index, so with startOffset 4 the first drawn
        // row is labelled "5.".
        int endOffset = drawCount + startOffset;
        int i = startOffset;
        while (i < endOffset) {
            // Stores the row's screen box. The values are cast to short.
            TreeNode node = (TreeNode)itemList.elementAt(i);
            // Rows outside the window keep the -1 box from clearLayout, which findHit uses to skip
            // them and to spot the last drawn row.
            node.hitX = (short)this.left;
            node.hitY = (short)this.top;
            node.hitWidth = (short)itemWidth;
            node.hitHeight = (short)rowHeight;
            boolean selected = i == selectedIndex;
            // Only an active selected row gets the striped highlight, and only then does boxX move
            // to this row.
            if (selected && node.active) {
                boxX = this.top;
                painter.saveState();
                painter.fillStripesOffset(new int[]{colors[3], colors[27], colors[28], colors[29], colors[30]}, this.left + 2, this.top + 2, itemWidth - 3, rowHeight - 3, false);
                painter.restoreState();
            }
            if (!node.active) {
                painter.setColor(focused ? colors[5] : colors[13]);
            } else if (selected) {
                painter.setColor(focused ? colors[6] : colors[26]);
            } else {
                painter.setColor(focused ? colors[7] : colors[8]);
            }
            // Byte 46 is '.', so the prefix reads like "1."; mode -125 shows the bare name.
            String lineText = this.mode != -125 ? StringUtil.concat(new String(new byte[]{(byte)number, 46}), node.name) : node.name;
            painter.drawText(lineText, this.left + 4, this.top + 2, itemWidth - 3, rowHeight - 3, 1, 2, false);
            // Shortcut characters for the node's priority, drawn right-aligned as small key caps,
            // each with its own fill, frame, top highlight line and centred character.
            char[] icons = (this.mode == 0 || this.mode == 1) ? ShortcutTable.shortcutKeys((short)node.priority) : null;
            if (icons != null) {
                int iconW = StringUtil.charWidth(metrics, '\u56fd');
                int iconH = rowHeight - 5;
                // Starts two icon widths plus 6 pixels from the right edge, leaving room for the
                // submenu triangle; each icon then advances by iconW + 3.
                int iconX = this.left + itemWidth - (iconW << 1) - 6;
                int iconY = this.top + 3;
                int[] palette = new int[3];
                if (!node.active) {
                    palette[0] = colors[23];
                    palette[1] = colors[24];
                    palette[2] = colors[25];
                } else if (selected) {
                    palette[0] = colors[20];
                    palette[1] = colors[21];
                    palette[2] = colors[22];
                } else {
                    palette[0] = colors[17];
                    palette[1] = colors[18];
                    palette[2] = colors[19];
                }
                for (int c = 0; c < icons.length; ++c) {
                    painter.setColor(palette[0]);
                    painter.g.fillRect(iconX + 1, iconY + 1, iconW - 2, iconH - 2);
                    painter.drawFrame(iconX, iconY, iconW, iconH, 0, false);
                    painter.setColor(palette[1]);
                    painter.g.drawLine(iconX + 1, iconY + 1, iconX + iconW - 2, iconY + 1);
                    painter.setColor(palette[2]);
                    painter.drawText(new String(icons, c, 1), iconX, iconY, iconW, iconH, 2, 2, false);
                    iconX += iconW + 3;
                }
            }
            // number stays in step with i even when no prefix is drawn.
            ++number;
            if (node.right != null) {
                // A right-pointing triangle reaching 4 pixels up and down, its tip 3 pixels from
                // the right edge, marks a node with children.
                int gx = this.left + itemWidth - 6 + 3;
                int gy = this.top + (rowHeight >> 1);
                painter.saveState();
                if (selected) {
                    painter.setColor(colors[6]);
                } else {
                    painter.setColor(focused ? colors[7] : colors[8]);
                }
                painter.g.fillTriangle(gx, gy, gx - 4, gy - 4, gx - 4, gy + 4);
                painter.restoreState();
            }
            this.top += rowHeight;
            ++i;
        }
        // Down arrow: the mirror of the up arrow, narrowing to a point a quarter row below the
        // last drawn row.
        if (needScroll) {
            int arrowX = this.left + (itemWidth >> 1);
            int boxY = this.top + (rowHeight >> 2);
            painter.setColor(focused ? colors[7] : colors[8]);
            painter.g.drawLine(arrowX, boxY, arrowX, boxY);
            painter.g.drawLine(arrowX - 1, boxY - 1, arrowX + 1, boxY - 1);
            painter.g.drawLine(arrowX - 2, boxY - 2, arrowX + 2, boxY - 2);
            painter.g.drawLine(arrowX - 3, boxY - 3, arrowX + 3, boxY - 3);
        }
        // Restores top to boxX for the next level and shifts left so the next box overlaps this
        // one by 2 pixels.
        this.top = boxX;
        this.left += itemWidth - 2;
        itemList.removeAllElements();
    }

    /**
     * Handles one key code: digit keys pick rows directly, while the other codes move, scroll, go
     * back, select or close. Codes 1, 6 and 8 are also what pointerPressed sends for scroll up,
     * scroll down and select.
     */
    public final void keyPressed(int key) {
        // A menu without focus can only be closed.
        if (this.current == null) {
            if (this.active == 1) {
                this.hide();
            }
            return;
        }
        boolean needsRepaint = true;
        // With nothing enabled at this level, only going back (2 or 42) or closing (-7) does
        // anything; other keys just repaint.
        if (this.empty) {
            if (key == 2 || key == 42) {
                this.navigate(-1);
                this.empty = false;
            }
            if (-7 == key) {
                this.hide();
                this.empty = false;
            }
        } else if (BaseScreen.isNumericKey(key)) {
            // Outside mode -125, 42 goes back and 35 goes forward through navigate.
            if (this.mode != -125 && (key == 35 || key == 42)) {
                this.navigate(key == 42 ? -1 : 1);
            } else {
                Vector siblings = Menu.childList(this.current);
                // key is searched as a character code. Example: outside mode -125 the code of '3'
                // gives index 2, the third sibling; in mode -125 '0' gives index 0.
                int boxX = this.mode == -125 ? keyChars.indexOf(key) : "123456789".indexOf(key);
                // Out-of-range or disabled picks return before the repaint at the end of the
                // method.
                if (boxX == -1 || boxX >= siblings.size()) {
                    return;
                }
                TreeNode picked = (TreeNode)siblings.elementAt(boxX);
                if (!picked.active) {
                    return;
                }
                this.current = picked;
                // In mode -125 picking runs the node's childCount as a shortcut command instead of
                // entering a submenu.
                if (this.mode == -125) {
                    this.hide();
                    this.host.currentPage().shortcutCommand(this.current.childCount);
                } else {
                    byte priority = this.current.priority;
                    // Leaf: close first, then run; priority -128 closes without running anything.
                    if (this.current.right == null) {
                        this.hide();
                        if (priority != -128) {
                            if (this.mode >= 0) {
                                this.host.runCommand(priority);
                            } else {
                                this.host.runModeCommand(this.mode, priority, null);
                            }
                        }
                    } else {
                        // Node with children: open its submenu.
                        this.navigate(1);
                    }
                }
                siblings.removeAllElements();
            }
        } else {
            switch (key) {
                case -7: {
                    this.hide();
                    break;
                }
                // Forward key; navigate sets its own dirty bit, so the full repaint flags are
                // skipped here and for the two scroll keys.
                case 5: 
                case 54: {
                    this.navigate(1);
                    needsRepaint = false;
                    break;
                }
                // Up and down move to the previous or next active sibling, wrapping around the
                // ring.
                case 1: 
                case 50: {
                    this.scroll(-1);
                    needsRepaint = false;
                    break;
                }
                case 6: 
                case 56: {
                    this.scroll(1);
                    needsRepaint = false;
                    break;
                }
                // Back key; it keeps the full repaint flags, since navigate sets no dirty bit when
                // it steps up a level.
                case 2: 
                case 52: {
                    this.navigate(-1);
                    break;
                }
                // Select: same outcome as picking the row by digit, plus the one-time hint in mode
                // 0.
                case -6: 
                case 8: 
                case 53: {
                    Menu menu = this;
                    // A disabled focused row ignores select.
                    if (this.current == null || !menu.current.active) break;
                    if (menu.mode == -125) {
                        menu.hide();
                        menu.host.currentPage().shortcutCommand(menu.current.childCount);
                        break;
                    }
                    byte priority = menu.current.priority;
                    if (menu.current.right == null) {
                        menu.hide();
                        if (priority != -128) {
                            if (menu.mode >= 0) {
                                menu.host.runCommand(priority);
                            } else {
                                menu.host.runModeCommand(menu.mode, priority, null);
                            }
                            // Hints are only shown in mode 0.
                            if (menu.mode != 0) break;
                            Menu menu2 = menu;
                            // The hint appears once per Menu instance, after the first listed
                            // command runs in mode 0. The index in commandCodes selects the
                            // matching entry in WebClient.hotkeyLabels, so both arrays must stay
                            // in the same order.
                            if (!menu.hintPending) break;
                            // commands that show a one-time hint after their first use
                            int[] commandCodes = new int[]{1, 11, 12, 14, 23, 21, 4, 28, 13};
                            boolean foundCommand = false;
                            int commandIndex = -1;
                            int i = 0;
                            // Linear search for priority in commandCodes; commandIndex is its
                            // position.
                            while (true) {
                                if (i < commandCodes.length) {
                                    if (priority == commandCodes[i]) {
                                        foundCommand = true;
                                        commandIndex = i;
                                        break;
                                    }
                                    ++i;
                                    continue;
                                }
                                break;
                            }
                            if (!foundCommand) break;
                            menu2.host.showHint(WebClient.hotkeyLabels[commandIndex]);
                            menu2.hintPending = false;
                            break;
                        }
                        break;
                    }
                    menu.navigate(1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // 30 covers bit 16, which navigate and scroll set, plus bits 2, 4 and 8.
        if (needsRepaint) {
            Screen screen = (Screen)this.host;
            screen.dirtyFlags |= 30;
        }
        this.host.repaintIfDirty();
    }

    /**
     * A direction of 1 enters the current item's submenu and checks its enabled states; on a leaf
     * it does nothing. A direction of -1 goes up one level and closes the menu when leaving the top
     * level.
     */
    private void navigate(int direction) {
        if (direction != -1 && direction != 1 || this.current == null) {
            return;
        }
        // Entering a submenu calls updateEnabled, which may move current from the first child to
        // the first enabled one and sets empty.
        if (direction == 1) {
            if (this.current.right != null) {
                this.current = this.current.right;
                this.updateEnabled();
            }
            Screen screen = (Screen)this.host;
            screen.dirtyFlags |= 16;
            return;
        }
        // Going back from a top-level item closes the menu instead of focusing root.
        if (direction == -1 && this.current.left != null) {
            if (this.current.left != this.root) {
                this.current = this.current.left;
            } else {
                this.hide();
                Screen screen = (Screen)this.host;
                screen.dirtyFlags |= 30;
            }
        }
    }

    private void scroll(int direction) {
        if (this.empty) {
            return;
        }
        if (direction != -1 && direction != 1 || this.current == null) {
            return;
        }
        // Steps around the sibling ring until it reaches an active node; the empty check above is
        // what ensures one exists. Because the ring wraps, scrolling down from the last row
        // reaches the first.
        while (true) {
            if (direction == 1) {
                this.current = this.current.next;
            } else if (direction == -1) {
                this.current = this.current.prevSibling;
            }
            if (this.current.active) break;
        }
        Screen screen = (Screen)this.host;
        screen.dirtyFlags |= 16;
    }

    /**
     * owner is read before it is cleared, so hide needs a preceding show.
     */
    public final void hide() {
        this.active = 0;
        this.owner.setKeys(this.firstKey, this.secondKey);
        // Only clears the page's popup slot if it still refers to this menu.
        if (this.owner.activePopup == this) {
            this.owner.activePopup = null;
        }
        this.owner = null;
    }

    /**
     * owner is set before updateEnabled, which reads owner.currentTable(). The left soft key stays
     * as it was, while the right one becomes the host's cancel key.
     */
    public final void show(BrowserPage page) {
        this.owner = page;
        // Each show starts at the first top-level item.
        this.current = this.root.right;
        this.firstKey = page.getLeftSoftKey();
        this.secondKey = page.getRightSoftKey();
        page.setKeys(this.firstKey, this.host.cancelKey);
        this.active = 1;
        this.updateEnabled();
    }

    /**
     * Resets hit boxes depth-first: first the node's children, then the rest of its sibling ring
     * by recursing through next, so recursion depth grows with the number of siblings.
     */
    private final void clearLayout(TreeNode node) {
        if (node == null) {
            return;
        }
        if (node.right != null) {
            this.clearLayout(node.right);
        }
        // root's next is null, so the null test comes first and keeps root.left, also null, from
        // being read; the second test stops at the first sibling, closing the ring.
        if (node.next != null && node.next != node.left.right) {
            this.clearLayout(node.next);
        }
        node.hitHeight = -1;
        node.hitWidth = -1;
        node.hitY = -1;
        node.hitX = -1;
    }

    public final void pointerPressed(int x, int y) {
        if (this.current == null) {
            return;
        }
        // Collects current and its ancestors below root, deepest first, so the focused box is
        // tested before the boxes behind it, which it may overlap.
        Vector parents = new Vector();
        TreeNode cursor = this.current;
        do {
            parents.addElement(cursor);
        } while ((cursor = cursor.left) != null && cursor != this.root);
        int hit = -1;
        // Any result above -1 stops the search, including 1001 and 10001, which match none of the
        // cases below and do nothing.
        while (parents.size() != 0 && (hit = this.findHit((TreeNode)parents.elementAt(0), x, y)) <= -1) {
            parents.removeElementAt(0);
        }
        parents.removeAllElements();
        // 998: scroll arrow up, 999: scroll arrow down, 1000: enabled item hit
        if (hit == -1) {
            // A tap outside every drawn box closes the menu.
            this.hide();
            return;
        }
        if (hit == 998) {
            this.keyPressed(1);
            return;
        }
        if (hit == 999) {
            this.keyPressed(6);
            return;
        }
        // findHit has already set current to the tapped row, so select acts on it.
        if (hit == 1000) {
            this.keyPressed(8);
        }
    }

    /**
     * Returns -1 for a miss, 998 or 999 for the up or down arrow of the deepest open box, 10001
     * for an arrow of a box whose submenu is open, 1000 for an active row, which becomes current,
     * and 1001 for a disabled row.
     */
    private final int findHit(TreeNode group, int x, int y) {
        if (group == null) {
            return -1;
        }
        int hit = -1;
        TreeNode itItem = group.left.right;
        TreeNode first = itItem;
        TreeNode item = itItem;
        // Quick reject on x using the first sibling's box, since all rows in a box share left and
        // width; skipped when the first sibling is scrolled out and has no box.
        if (item.hitX >= 0 && (x < item.hitX || x > item.hitX + item.hitWidth)) {
            return -1;
        }
        // paintLevel sets level on the parent to 1 when the box scrolls.
        boolean hasScrolled = group.left.level == 1;
        boolean firstItem = true;
        // Arrow bands are half the font height, close to the half row that paintLevel reserves.
        int halfHeight = StringUtil.getFontHeight(this.host.fontIndex) >> 1;
        do {
            // Rows not drawn this time are skipped; continue goes to the loop test, so the walk
            // still advances.
            if (item.hitX <= -1) continue;
            if (hasScrolled) {
                // Only the first drawn row checks the band above it.
                if (firstItem && y >= item.hitY - halfHeight && y < item.hitY) {
                    // group.right is group's first child; if it has a box, a deeper box is open
                    // and arrows here are ignored.
                    if (group.right == null || group.right.hitX <= -1) {
                        return 998;
                    }
                    return 10001;
                }
                // The last drawn row is the one whose next has no box; the band below it is the
                // down arrow.
                if (item.next.hitX < 0 && y >= item.hitY + item.hitHeight && y < item.hitY + item.hitHeight + halfHeight) {
                    if (group.right == null || group.right.hitX <= -1) {
                        return 999;
                    }
                    return 10001;
                }
                firstItem = false;
            }
            if (StringUtil.contains(x, y, item.hitX, item.hitY, item.hitWidth, item.hitHeight)) {
                if (item.active) {
                    hit = 1000;
                    this.current = item;
                    this.empty = false;
                    break;
                }
                return 1001;
            }
        } while ((item = item.next) != first);
        return hit;
    }

    /**
     * Closes the menu if shown, unlinks every node and empties the tree, so addItem can build a
     * new one.
     */
    public final void reset() {
        if (this.active == 1) {
            this.hide();
        }
        for (int i = 0; i < this.items.size(); ++i) {
            TreeNode node = (TreeNode)this.items.elementAt(i);
            node.name = null;
            node.next = null;
            node.right = null;
            node.left = null;
        }
        this.items.removeAllElements();
        this.root.right = null;
        this.active = 0;
    }

    /**
     * Returns the siblings of group, group included, in ring order from the parent's first child;
     * row indexes in keyPressed and updateEnabled come from this order.
     */
    private static Vector childList(TreeNode group) {
        Vector children = new Vector(10);
        TreeNode itItem = group.left.right;
        do {
            children.addElement(itItem);
        } while ((itItem = itItem.next) != group.left.right);
        return children;
    }

    /**
     * Re-enables each sibling of current, then applies the rules of the current mode, keyed by
     * priority (childCount in mode -125); afterwards current moves to the first active sibling,
     * and empty is set if there is none.
     */
    private final void updateEnabled() {
        new Vector(10);
        Vector children = Menu.childList(this.current);
        // Table of the owner's current page, possibly null; the rules read its lastIndex and
        // per-element codes.
        PageTable settings = this.owner.currentTable();
        for (int i = 0; i < children.size(); ++i) {
            TreeNode node = (TreeNode)children.elementAt(i);
            switch (this.mode) {
                case -122: {
                    TreeNode item = node;
                    Menu menu = this;
                    item.active = true;
                    // Mode -122 rules depend only on the state of the downloads page's
                    // DownloadManager.
                    byte state = ((DownloadManager)menu.host.downloadsPage.controller).getState();
                    switch (item.priority) {
                        case 1: 
                        case 3: 
                        case 13: {
                            if (state != -2) break;
                            item.active = false;
                            break;
                        }
                        case 11: 
                        case 12: {
                            if (state != -2 && state != -1 && state != 0) break;
                            item.active = false;
                            break;
                        }
                        case 10: {
                            if (state != -2 && state != 1 && state != 3) break;
                            item.active = false;
                            break;
                        }
                    }
                    break;
                }
                case -121: {
                    TreeNode item = node;
                    Menu menu = this;
                    item.active = true;
                    switch (item.priority) {
                        case 0: 
                        case 102: {
                            if (((FileBrowser)menu.host.currentPage().controller).canModifySelected()) break;
                            item.active = false;
                            break;
                        }
                        case 103: {
                            PageTable imgTable = menu.host.activePage().currentTable();
                            short idx = imgTable.lastIndex;
                            // lastIndex below 0 means no focused element, which could not be used
                            // as an index into parentIds.
                            if (idx < 0) {
                                item.active = false;
                                break;
                            }
                            short parent = imgTable.parentIds[idx];
                            PageItem cell2 = (PageItem)imgTable.items.elementAt(parent);
                            if (!StringUtil.isBlank(cell2.text)) break;
                            item.active = false;
                            break;
                        }
                        case 3: {
                            if (((FileBrowser)menu.host.currentPage().controller).hasPendingName()) break;
                            item.active = false;
                        }
                    }
                    break;
                }
                case -120: {
                    TreeNode item = node;
                    Menu menu = this;
                    item.active = true;
                    // size is -1 whenever settings is null, so tests on size alone also cover a
                    // missing table.
                    short size = settings == null ? (short)-1 : settings.lastIndex;
                    BookmarkManager scheme = null;
                    TreeNode selected = null;
                    if (settings != null && settings.controller instanceof BookmarkManager) {
                        scheme = (BookmarkManager)settings.controller;
                        PageItem currentCell = scheme.getSelectedItem();
                        if (currentCell != null) {
                            selected = scheme.getItemById(currentCell.index);
                        }
                    }
                    switch (item.priority) {
                        case 2: 
                        case 13: {
                            // A selected node with rank -1 needs size above 0 to stay enabled; any
                            // other rank needs size above 1.
                            if (settings != null && settings.capacity > 1 && selected != null && (selected.rank != -1 || size > 0) && (selected.rank == -1 || size > 1)) break;
                            item.active = false;
                            break;
                        }
                        case 3: 
                        case 14: {
                            // Enabled while lastIndex lies between 0 and capacity - 2. Example:
                            // capacity 5 enables it for indexes 0 to 3.
                            if (settings != null && settings.capacity > 1 && size < settings.capacity - 1 && size >= 0) break;
                            item.active = false;
                            break;
                        }
                        case 6: {
                            // size != -1 is tested first, which also ensures settings is non-null
                            // before typeCodes is read.
                            if (size != -1 && settings.typeCodes[(int)size] == -120 && selected != null && !StringUtil.hasFlag(selected.level, 1)) break;
                            item.active = false;
                            break;
                        }
                        case 7: {
                            if (!menu.owner.isLoading() && menu.owner.findAdjacent(-1) != -1) break;
                            item.active = false;
                            break;
                        }
                        case 11: 
                        case 12: 
                        case 15: {
                            if (settings != null && settings.capacity > 0 && selected != null) break;
                            item.active = false;
                            break;
                        }
                        case 4: {
                            // scheme is only set when the controller is a BookmarkManager.
                            if (scheme != null && scheme.items.size() >= 1) break;
                            item.active = false;
                        }
                    }
                    break;
                }
                case -126: {
                    TreeNode item = node;
                    Menu menu = this;
                    item.active = true;
                    switch (item.priority) {
                        case 1: 
                        case 3: 
                        case 5: {
                            if (menu.host.inputText.length() > 0) break;
                            item.active = false;
                        }
                    }
                    break;
                }
                case -125: {
                    PageTable imgTable = settings;
                    TreeNode item = node;
                    Menu menu = this;
                    item.active = true;
                    // Mode -125 keys its rules on childCount, the same code shortcutCommand
                    // receives.
                    switch (item.childCount) {
                        case -1003: 
                        case -1006: 
                        case -1009: 
                        case -1013: 
                        case -1012: 
                        case -1011: 
                        case -1005: 
                        case -1002: 
                        case -1001: 
                        case -1021: 
                        case -1020: {
                            // Disabled while the owner page loads, loads images, has a locked
                            // table or has questionOpen 1.
                            if (menu.owner.loadState <= 0 && !menu.owner.isLoadingImages() && (imgTable == null || !imgTable.isLocked()) && menu.owner.questionOpen != 1) break;
                            item.active = false;
                            break;
                        }
                        case -1004: 
                        case -1007: {
                            // Needs more than one open page.
                            if (menu.host.pages.size() > 1) break;
                            item.active = false;
                            break;
                        }
                        case -1008: {
                            // -1008 also needs the file API; its load-state test can only disable
                            // it further.
                            if (!Screen.hasFileApi()) {
                                item.active = false;
                            }
                            if (menu.owner.loadState <= 0 && !menu.owner.isLoadingImages() && (imgTable == null || !imgTable.isLocked()) && menu.owner.questionOpen != 1) break;
                            item.active = false;
                        }
                    }
                    break;
                }
                case 1: {
                    PageTable imgTable = settings;
                    TreeNode item = node;
                    Menu menu = this;
                    item.active = true;
                    switch (item.priority) {
                        case 36: {
                            // Item 36 is decided by updateItemEnabled, shared with mode 0.
                            menu.updateItemEnabled(imgTable, item);
                            break;
                        }
                        case 10: 
                        case 11: 
                        case 12: {
                            byte elemState = ((DownloadManager)menu.host.downloadsPage.controller).getState();
                            // 10 is disabled in download states 1 and 3; 11 and 12 in states -1
                            // and 0.
                            if (item.priority == 10 && (elemState == 1 || elemState == 3)) {
                                item.active = false;
                            }
                            if (item.priority != 11 && item.priority != 12 || elemState != -1 && elemState != 0) break;
                            item.active = false;
                            break;
                        }
                        case 28: {
                            String imgUrl;
                            // An element of type -124 at lastIndex keeps item 28 enabled without
                            // looking at the link; otherwise the focused link must be a String URL
                            // that Url.isNotImg accepts.
                            if (imgTable != null && imgTable.lastIndex != -1 && imgTable.typeCodes[imgTable.lastIndex] == -124) break;
                            Object[] data = BrowserPage.focusedLink(imgTable);
                            imgUrl = data != null && data[0] instanceof String ? (String)data[0] : null;
                            if (imgUrl != null && Url.isNotImg(imgUrl)) break;
                            item.active = false;
                            break;
                        }
                        case 21: 
                        case 22: 
                        case 24: 
                        case 25: {
                            if (menu.host.pages.size() > 1) break;
                            item.active = false;
                            break;
                        }
                        case 61: {
                            if (SettingsStore.imageQuality != 0) break;
                            item.active = false;
                            break;
                        }
                        case 63: {
                            if (menu.owner.isLoadingImages()) {
                                item.active = false;
                                break;
                            }
                            String url = imgTable == null ? null : imgTable.name;
                            // Needs a page name containing neither "ext:" nor "command/".
                            if (url != null && url.indexOf("ext:") == -1 && url.indexOf("command/") == -1) break;
                            item.active = false;
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    PageTable imgTable = settings;
                    TreeNode item = node;
                    Menu menu = this;
                    item.active = true;
                    switch (item.priority) {
                        case -104: {
                            if (menu.owner.hasHistory()) break;
                            item.active = false;
                            break;
                        }
                        case 8: {
                            if (Screen.visitedUrls.size() >= 1) break;
                            item.active = false;
                            break;
                        }
                        case 36: {
                            menu.updateItemEnabled(imgTable, item);
                            break;
                        }
                        case 11: {
                            if (!menu.owner.isLoading() && menu.owner.findAdjacent(1) != -1) break;
                            item.active = false;
                            break;
                        }
                        case 12: {
                            if (!menu.owner.isLoading() && menu.owner.findAdjacent(-1) != -1) break;
                            item.active = false;
                            break;
                        }
                        case 14: {
                            if (!menu.owner.isLoading() && imgTable != null && imgTable.request != null) break;
                            item.active = false;
                            break;
                        }
                        case 21: 
                        case 22: 
                        case 24: 
                        case 25: {
                            if (menu.host.pages.size() > 1) break;
                            item.active = false;
                            break;
                        }
                        case 28: {
                            Object[] data = BrowserPage.focusedLink(imgTable);
                            String imgUrl = data != null && data[0] instanceof String ? (String)data[0] : null;
                            if (imgUrl != null && Url.isNotImg(imgUrl)) break;
                            item.active = false;
                            break;
                        }
                        case 56: {
                            // Each font size item is disabled when it is the size already set: 56
                            // for 2, 57 for 1, 58 for 0.
                            if (SettingsStore.fontSize != 2) break;
                            item.active = false;
                            break;
                        }
                        case 57: {
                            if (SettingsStore.fontSize != 1) break;
                            item.active = false;
                            break;
                        }
                        case 58: {
                            if (SettingsStore.fontSize != 0) break;
                            item.active = false;
                            break;
                        }
                        case 61: {
                            // Needs image quality other than 0 and an image-type element at
                            // lastIndex.
                            if (SettingsStore.imageQuality != 0 && imgTable != null && imgTable.lastIndex != -1) {
                                byte type = imgTable.typeCodes[imgTable.lastIndex];
                                byte sub = imgTable.subCodes[imgTable.lastIndex];
                                if (StringUtil.isImageType(type, sub)) break;
                                item.active = false;
                                break;
                            }
                            item.active = false;
                            break;
                        }
                        case 63: {
                            String url = imgTable == null ? null : imgTable.name;
                            if (url != null && url.indexOf("ext:") == -1 && url.indexOf("command/") == -1) break;
                            item.active = false;
                            break;
                        }
                        case 47: {
                            if (imgTable != null && imgTable.lastIndex != -1) {
                                byte type = imgTable.typeCodes[imgTable.lastIndex];
                                byte sub = imgTable.subCodes[imgTable.lastIndex];
                                if (StringUtil.isImageType(type, sub) || StringUtil.isMediaType(type, sub)) break;
                                item.active = false;
                                break;
                            }
                            item.active = false;
                            break;
                        }
                        case 48: {
                            if (imgTable != null && imgTable.name != null && imgTable.lastIndex != -1 && !imgTable.name.startsWith("ext:")) break;
                            item.active = false;
                            break;
                        }
                        case 65: {
                            // Theme items 65 to 68 are disabled when theme is 0 to 3 respectively,
                            // so the choice in effect is greyed; 72 and 73 do the same for
                            // operationMode 0 and 1.
                            if (SettingsStore.theme != 0) break;
                            item.active = false;
                            break;
                        }
                        case 66: {
                            if (SettingsStore.theme != 1) break;
                            item.active = false;
                            break;
                        }
                        case 67: {
                            if (SettingsStore.theme != 2) break;
                            item.active = false;
                            break;
                        }
                        case 68: {
                            if (SettingsStore.theme != 3) break;
                            item.active = false;
                            break;
                        }
                        case 72: {
                            if (SettingsStore.operationMode != 0) break;
                            item.active = false;
                            break;
                        }
                        case 73: {
                            if (SettingsStore.operationMode != 1) break;
                            item.active = false;
                        }
                    }
                    break;
                }
            }
        }
        // Focus moves to the first active sibling even if a later one was focused.
        boolean found = false;
        for (int i = 0; i < children.size(); ++i) {
            if (!((TreeNode)children.elementAt(i)).active) continue;
            this.current = (TreeNode)children.elementAt(i);
            found = true;
            break;
        }
        // empty then blocks scroll and limits keyPressed to going back and closing.
        this.empty = !found;
        children.removeAllElements();
    }

    /**
     * Enables item only for an image element at lastIndex in a table that either has modeA 0 or
     * has image quality other than 0, pos other than -9, no images loading and a width above
     * viewWidth minus the layout margin. Example: viewWidth 240 and margin 10 need a width of at
     * least 231.
     */
    private final void updateItemEnabled(PageTable imgTable, TreeNode item) {
        if (imgTable == null || imgTable.lastIndex == -1) {
            item.active = false;
            return;
        }
        short cur = imgTable.lastIndex;
        byte type = imgTable.typeCodes[cur];
        byte sub = imgTable.subCodes[cur];
        short px = imgTable.widths[cur];
        if (StringUtil.isImageType(type, sub) && (imgTable.modeA == 0 || SettingsStore.imageQuality != 0 && imgTable.pos != -9 && !this.owner.isLoadingImages() && px > Screen.viewWidth - LayoutBuilder.margin)) {
            return;
        }
        item.active = false;
    }
}
