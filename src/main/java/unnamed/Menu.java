package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A pop-up menu with submenus, opened over a WebPage. Picking an entry closes the menu and
 * sends its id to the host: MainCanvas.runCommand(type, id, null) for the screens' menus (type
 * -120 bookmarks, -121 files, -122 downloads), MainCanvas.showScreen(id) for every other menu.
 * Entries with id 0 only open their submenu.
 */
public final class Menu {

    /** Width shared by all menus; pages centre an unplaced menu with it. */
    public static int width = 100;

    /** Position set by WebPage.showMenuAt; -1, -1 docks the menu at the bottom left. */
    public int x = -1;
    public int y = -1;
    /** Soft keys of the page, kept while the menu is open and given back when it closes. */
    public SoftKey leftCommand;
    public SoftKey rightCommand;
    /** 1 while the menu is open and takes the keys. */
    public byte mode;
    /** 1 = open, 0 = closed. */
    public byte state;

    /**
     * Compared by identity only, so top-level entries are told apart from entries whose parent is
     * any MenuItem.
     */
    private static final Object ROOT = new Object();

    private final int maxRows;
    private final int type;
    private final MainCanvas host;
    /** All entries, and for each its parent entry (ROOT for top-level entries). */
    private final Vector entries = new Vector();
    private final Vector parents = new Vector();
    /** Open submenus, outermost first, and {selected, first visible} for each level. */
    private final Vector path = new Vector();
    private final Vector levels = new Vector();
    private WebPage owner;

    /**
     * @param maxRows most rows shown at once; longer levels scroll
     * @param type    -120 bookmark screen, -121 file screen, -122 download screen, anything else a
     *                host menu
     * @param host    receives the picked ids
     */
    public Menu(int maxRows, int type, MainCanvas host) {
        this.maxRows = maxRows;
        this.type = type;
        this.host = host;
    }

    /** Adds an entry under parent (null = top level) and returns it. */
    public MenuItem addItem(String label, byte id, MenuItem parent) {
        MenuItem item = new MenuItem();
        item.text = label;
        item.id = id;
        entries.addElement(item);
        parents.addElement(parent != null ? (Object) parent : ROOT);
        // room for the text, the padding and the submenu mark
        width = Math.max(width, font().stringWidth(label) + 24);
        return item;
    }

    /** Opens the top level for page. An empty menu stays closed. */
    public void open(WebPage page) {
        // An empty menu stays closed and owner stays unset, so close on it does nothing.
        if (children(ROOT).isEmpty()) {
            return;
        }
        owner = page;
        path.removeAllElements();
        levels.removeAllElements();
        // Level 0 starts with its first entry selected and scrolled to the top.
        levels.addElement(new int[]{0, 0});
        leftCommand = page.getLeftKey();
        rightCommand = page.getRightKey();
        state = 1;
        mode = 1;
        repaint();
    }

    /** Closes the menu and gives the page its soft keys back. */
    public void close() {
        // Closing a closed menu is a no-op; without this the owner, already null, would be used.
        if (state == 0) {
            return;
        }
        state = 0;
        mode = 0;
        path.removeAllElements();
        levels.removeAllElements();
        owner.setSoftKeys(leftCommand, rightCommand);
        owner.requestFullRepaint();
        // After this, repaint would throw on owner, so callers repaint only while state is still
        // 1.
        owner = null;
    }

    /**
     * Keys while open: up/down (and 2/8) move, fire, 5 and the left soft key pick, right (6)
     * opens a submenu, left (4) leaves it, the right soft key, back and clear leave a submenu or
     * close the menu. Every other key is swallowed.
     */
    public void handleKey(int key) {
        if (state != 1) {
            return;
        }
        int[] level = currentLevel();
        Vector items = children(currentParent());
        int n = items.size();
        switch (key) {
            case 1:
            case 50:
                if (n > 0) {
                    // Adding n - 1 instead of subtracting 1 keeps the index non-negative, so up
                    // from the first row wraps to the last.
                    level[0] = (level[0] + n - 1) % n;
                }
                break;
            case 6:
            case 56:
                if (n > 0) {
                    level[0] = (level[0] + 1) % n;
                }
                break;
            case 8:
            case 53:
            case -6:
                pick(level[0]);
                break;
            case 5:
            case 54:
                // Right only opens a submenu; on a leaf entry it does nothing rather than pick it.
                if (level[0] < n && !children((MenuItem) items.elementAt(level[0])).isEmpty()) {
                    pick(level[0]);
                }
                break;
            case 2:
            case 52:
                if (!path.isEmpty()) {
                    leaveLevel();
                }
                break;
            case -7:
            case -8:
            case -11:
                if (!path.isEmpty()) {
                    leaveLevel();
                } else {
                    close();
                }
                break;
            default:
                break;
        }
        // pick may have closed the menu and cleared owner, so scroll and repaint only if it is
        // still open.
        if (state == 1) {
            scrollToSelection();
            repaint();
        }
    }

    /** A tap picks the row under it; a tap outside every open level closes the menu. */
    public void pointerPressed(int px, int py) {
        if (state != 1) {
            return;
        }
        // Innermost level first, since submenus are painted over their parents and a tap hits the
        // topmost box.
        for (int lv = path.size(); lv >= 0; lv--) {
            int[] box = layout(lv);
            if (px >= box[0] && px < box[0] + box[2] && py >= box[1] && py < box[1] + box[3]) {
                // leave the submenus opened from this level
                while (path.size() > lv) {
                    leaveLevel();
                }
                // 2 is the top border inset of the box; box[4] is the row height.
                int row = (py - box[1] - 2) / box[4];
                if (row >= 0 && row < box[6]) {
                    // The selection is set before pick, since a submenu opened here is placed
                    // level with its parent's selected row.
                    currentLevel()[0] = box[5] + row;
                    pick(box[5] + row);
                }
                if (state == 1) {
                    repaint();
                }
                return;
            }
        }
        // A tap outside every open box closes the whole menu.
        close();
    }

    /** Paints every open level in screen coordinates, cascading submenus to the right. */
    public void paint(Painter gc) {
        if (state != 1) {
            return;
        }
        Graphics g = gc.graphics;
        Font f = font();
        g.setFont(f);
        // Outermost first, so each submenu is painted over its parent.
        for (int lv = 0; lv <= path.size(); lv++) {
            int[] box = layout(lv);
            int bx = box[0], by = box[1], bw = box[2], bh = box[3], rowH = box[4], first = box[5], rows = box[6];
            int selected = ((int[]) levels.elementAt(lv))[0];
            Vector items = children(lv == 0 ? ROOT : path.elementAt(lv - 1));
            g.setColor(Skin.colors[0]);
            g.fillRect(bx, by, bw, bh);
            g.setColor(Skin.colors[1]);
            g.drawRect(bx, by, bw - 1, bh - 1);
            for (int r = 0; r < rows; r++) {
                int i = first + r;
                MenuItem item = (MenuItem) items.elementAt(i);
                int ry = by + 2 + r * rowH;
                boolean sel = i == selected;
                if (sel) {
                    g.setColor(Skin.colors[3]);
                    g.fillRect(bx + 2, ry, bw - 4, rowH);
                }
                boolean sub = !children(item).isEmpty();
                // 5 px padding on each side, plus 8 px more when the submenu mark needs room.
                int room = bw - 10 - (sub ? 8 : 0);
                g.setColor(Skin.colors[sel ? 4 : 2]);
                // Text is centred vertically in a row that is 6 px taller than the font.
                g.drawString(AppSetup.ellipsize(item.text, room, Skin.font, null), bx + 5, ry + ((rowH - f.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                if (sub) {
                    // right-pointing submenu mark
                    int mx = bx + bw - 10;
                    int my = ry + (rowH >> 1);
                    g.setColor(Skin.colors[sel ? 4 : 5]);
                    g.fillTriangle(mx, my - 3, mx, my + 3, mx + 3, my);
                }
            }
            g.setColor(Skin.colors[5]);
            int mx = bx + bw - 8;
            if (first > 0) {
                // more rows above
                g.fillTriangle(mx, by + 4, mx - 3, by + 7, mx + 3, by + 7);
            }
            if (first + rows < items.size()) {
                // more rows below
                g.fillTriangle(mx, by + bh - 4, mx - 3, by + bh - 7, mx + 3, by + bh - 7);
            }
        }
    }

    // ---- helpers ----

    private void pick(int index) {
        Vector items = children(currentParent());
        if (index < 0 || index >= items.size()) {
            return;
        }
        MenuItem item = (MenuItem) items.elementAt(index);
        if (!children(item).isEmpty()) {
            // An entry with children only opens its submenu; its own id is never sent.
            path.addElement(item);
            levels.addElement(new int[]{0, 0});
            return;
        }
        // Leaf entries with id 0 are ignored and the menu stays open.
        if (item.id == 0) {
            return;
        }
        // The menu closes before the host runs, so the page already has its soft keys back.
        close();
        if (type == -120 || type == -121 || type == -122) {
            // Only the three screen types go through runCommand; any other type is treated as a
            // host menu.
            host.runCommand((byte) type, (byte) item.id, null);
        } else {
            host.showScreen((byte) item.id);
        }
    }

    private void leaveLevel() {
        path.removeElementAt(path.size() - 1);
        levels.removeElementAt(levels.size() - 1);
    }

    private Object currentParent() {
        return path.isEmpty() ? ROOT : path.lastElement();
    }

    private int[] currentLevel() {
        return (int[]) levels.lastElement();
    }

    /** Entries whose parent is parent (ROOT for the top level), in the order they were added. */
    private Vector children(Object parent) {
        Vector v = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            if (parents.elementAt(i) == parent) {
                v.addElement(entries.elementAt(i));
            }
        }
        return v;
    }

    /** Keeps the selected row of the current level inside the visible rows. */
    private void scrollToSelection() {
        int[] level = currentLevel();
        // The visible row count of the current level, from the same layout that paint uses.
        int rows = layout(path.size())[6];
        if (level[0] < level[1]) {
            level[1] = level[0];
        } else if (rows > 0 && level[0] >= level[1] + rows) {
            // Scrolls just enough that the selected row becomes the last visible row.
            level[1] = level[0] - rows + 1;
        }
    }

    /**
     * Screen box of level lv: {x, y, width, height, row height, first visible row, visible
     * rows}. Level 0 sits at (x, y), or at the bottom left when unplaced; each submenu starts
     * 12 px right of its parent, level with the parent's selected row. Boxes stay on the screen.
     */
    private int[] layout(int lv) {
        Font f = font();
        int rowH = f.getHeight() + 6;
        int screenW = MainCanvas.screenWidth;
        int bottom = MainCanvas.barY + MainCanvas.barSize;
        int w = Math.min(width, screenW - 4);
        Vector items = children(lv == 0 ? ROOT : path.elementAt(lv - 1));
        // Guarded because levels normally holds one entry per open level (path.size() + 1).
        int[] level = (int[]) levels.elementAt(Math.min(lv, levels.size() - 1));
        // Rows are capped by the entry count, maxRows and the screen height, with at least one row
        // by height. An empty level gets 0 rows.
        int rows = Math.min(Math.min(items.size(), maxRows), Math.max((bottom - 4) / rowH, 1));
        // The window never runs past the last entry. E.g. 10 entries, 6 rows and level[1] = 7 give
        // first = 4.
        int first = Math.max(0, Math.min(level[1], items.size() - rows));
        int h = rows * rowH + 4;
        int bx;
        int by;
        if (lv == 0) {
            // Only both coordinates negative docks the menu; one negative value is used as given.
            if (x < 0 && y < 0) {
                bx = 2;
                by = bottom - h - 2;
            } else {
                bx = x;
                by = y;
            }
        } else {
            // Recursive, so each submenu is placed from its fully clamped parent box.
            int[] parentBox = layout(lv - 1);
            int parentSel = ((int[]) levels.elementAt(lv - 1))[0];
            bx = parentBox[0] + 12;
            by = parentBox[1] + 2 + (parentSel - parentBox[5]) * parentBox[4];
        }
        // Kept inside the screen horizontally; w is at most screenW - 4, so this always fits.
        bx = Math.max(0, Math.min(bx, screenW - w));
        // Moved up to end at the bar's bottom. The top clamp below wins when the box is taller
        // than the space.
        if (by + h > bottom) {
            by = bottom - h;
        }
        by = Math.max(0, by);
        return new int[]{bx, by, w, h, rowH, first, rows};
    }

    private static Font font() {
        return AppSetup.getFont(Skin.font);
    }

    private void repaint() {
        // Requires an open menu: owner is null before open and after close.
        owner.requestFullRepaint();
    }
}
