package unnamed;

/** An entry of a list, menu or tree: a bookmark or folder, a file-browser row, a tree node or a menu item. */
public final class MenuItem {
  /** Bookmark id (menu: command id). */
  public short id;
  /** Parent folder id, -1 = root. */
  public short parentId = -1;
  /** 1 = folder, 2 = "..", 4 = bookmark, 8 = locked, 0x10 = tag; file rows: 0 = file, 1 = dir, 3 = "..". */
  public byte flags;
  /** Display text (menu, tree node, file row). */
  public String text;
  /** Bookmark title. */
  public String title;
  /** Target URL or file path. */
  public String url;
  /** Tree depth, 0 = top. */
  public int depth;
  /** Tree node expanded: 0/1. */
  public byte expanded;
  /** Icon style, 0 = first icon pair. */
  public int style;
}
