package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A laid-out page, list or form: per-element parallel arrays, side tables, rows and the view,
 * scroll and zoom state shared by WebPage, FileBrowser and BookmarkPage (built by FormWriter).
 */
public final class MediaItem {

  // ---- per-element parallel arrays (index = element, 0 <= i < childCount) ----
  /** Number of elements. */
  short childCount;
  byte[] codes;
  byte[] subcodes;
  short[] xs;
  int[] ys;
  short[] widths;
  int[] heights;
  /** Offset of the element's record in data, -1 = none. */
  int[] offsets;
  /** Per-code link field: index into elements/nodes, group end, or text indent. */
  short[] links;
  /** Row index of each element (index into rowColors). */
  short[] rowOf;
  /** Uncollapsed sizes. */
  short[] fullWidths;
  int[] fullHeights;
  /** Element id used by indexOfId, -1 = none. */
  short[] ids;
  /**
   * How each element flows (FormWriter.layout() lays the elements out again by it): bit 1, it begins
   * a row because the row before was full; bit 2, it follows the element before it without the gap.
   */
  byte[] flow;

  // Aliases: the readers use other names for the same arrays. They always point at the same
  // objects as the canonical arrays (see syncAliases).
  byte[] kinds, groups, childKinds, rowKinds, selectionStarts, boxTypes, regionKinds, cellTypes, linkKind;
  byte[] subtypes, types, childFlags, rowFlags, selectionEnds, boxFlags, regionStates, cellFlags, linkTarget;
  short[] elementX, cellX, childX, itemX, boxX, regionX, linkX, slotFlags;
  int[] elementY, cellY, childPos, itemY, boxY, regionY, linkY, slotIndex;
  short[] elementWidth, cellW, childLen, itemW, boxWidth, regionW, linkWidth, slotFormat;
  int[] elementHeight, cellH, childSize, itemH, boxHeight, regionH, linkBottom, slotSize;
  int[] dataOffsets, styleIndex;
  short[] indexes, elementIndex, groupEnd, indents, regionOffsets;
  short[] styleIndexes;
  short[] fullWidth, cachedWidths;
  int[] fullHeight, cachedHeights;

  // ---- side tables ----
  /** Element records; never null for a built item. */
  byte[] data;
  byte[] bytes, styles;
  /** Link records and popup-text records. */
  byte[] resources;
  /** One Message per form control and per list row. */
  Vector elements = new Vector();
  Vector controls, messages;
  /** Tree nodes (MenuItem) of code 44. */
  Vector nodes = new Vector();
  Vector bookmarks;
  /** Text chunks (char[]). */
  Vector texts = new Vector();
  Vector textChunks;
  /** Line-break tables (int[]). */
  Object[] pools = new Object[0];
  /** Image name/URL per resource index. */
  Vector resNames = new Vector();
  Vector strings, cachedNames;
  /** Resource index to image slot. */
  short[] resSlots = new short[0];
  short[] resourceIds, imageIds;
  /** Encoded image bytes per slot (null = not downloaded). */
  Vector imageBytes = new Vector();
  Vector binaries, imageRefs;
  /** Decoded image per slot (null = not decoded). */
  Vector images = new Vector();
  /** Camera photos referenced as photo://N.png. */
  Vector photos = new Vector();
  int photoCount;
  /** Info sources; [0] is requested as t:slp:src. */
  Vector sources = new Vector();

  // ---- rows ----
  short rowCount;
  /** Top y of each row, plus the sentinel rowTops[rowCount] = bottom of the last row. */
  int[] rowTops;
  int[] rowStart, boundaries;
  /** First element of each row, plus the sentinel rowFirst[rowCount] = childCount. */
  short[] rowFirst;
  short[] endPos;
  /** Row background colours, 0xBBFFFFFF = none. */
  int[] rowColors;
  int[] colors;
  /** Bottom y of the last row. */
  int rowEnd;
  /** Visible-range cache written by each paint: scroll y, first row, last row (-1 = none). */
  int anchorDelta = -1;
  short anchorIndex = -1;
  short anchorOffset = -1;

  // ---- focus ----
  /** Focused element, -1 = none. */
  short selected = -1;
  /** Focus at the previous paint. */
  short anchor = -1;
  /** Index of the last list row added by the builder. */
  short defaultSelection = -1;
  /** Element to focus after a page scroll, -1 = none. */
  short preferredIndex = -1;
  /** Element being fetched, -1 = none. */
  short fetchIndex = -1;
  /** First element to relayout. */
  short layoutStart;
  /** Index of the last element (childCount - 1). */
  short lastLink = -1;

  // ---- view and scroll (content pixels) ----
  /** Current scroll position. */
  int x, y;
  /** Scroll target, animated towards. */
  int targetX, hScroll;
  short viewWidth, viewHeight;
  int contentWidth = 1, contentHeight;
  /** Screen origin and right edge of the item. */
  short left, top, right;
  /** On-screen height (view plus horizontal bar). */
  short boundsHeight;
  short trackWidth, trackHeight;
  int PANEL_SCROLL_COLOR = 0xBBFFFFFF;
  /** Overlap kept when paging. */
  int padding;
  /** Scroll to restore; savedY > 0 means pending, -1 = none. */
  int savedX, savedY = -1;
  /** Scroll position recorded at the start of each paint. */
  int lastX, lastY;
  /** View rectangle in content units while zoomed. */
  int scaledX, scaledY, scaledWidth;

  // ---- zoom (overview) ----
  boolean zoomed;
  /** Fixed point, 256 = 1:1. */
  int scale = 256;
  /** Content y at the top of the zoomed screen. */
  int zoomTop;
  byte selectionVisible;

  // ---- tabs ----
  /** Tabs: Object[]{String key, Image icon, MediaItem content}. */
  Vector tabs = new Vector();
  Vector items, entries, children;
  byte tabFlags;
  byte selectedIndex;
  byte firstVisible;
  byte focusState;
  byte orientation;

  // ---- pointer mode ----
  int cursorX, cursorY, cursorScreenX, cursorScreenY;
  int cursorImage = 100, nextCursorImage = 100;
  byte toolbarFocused;
  boolean pointerMode;
  boolean toolbar;

  // ---- identity, state, misc ----
  byte[] encodedTitle;
  Image image;
  /** Ext namespace or page URL, e.g. "ext:fls". */
  String namespace;
  /** Page name used by the page cache. */
  String name;
  /** Page type: 4 = ext page, 1023 = full-screen page. */
  int kind;
  /** 5 = list, 7 = form. */
  int pageMode;
  /** Bit 2: relayout/repaint pending; bit 8: no vertical bar, full repaint. */
  byte flags;
  int repaintFlags;
  byte status;
  byte eventFlags, stateFlags, lockFlags;
  int font;
  int lineSpacing = 2;
  /** Left/right text margin, equal to FormWriter.rowOffset. */
  int margin = FormWriter.rowOffset;
  BaseScreen screen;
  /** Text-measure context; null = use the host's. */
  Object source;
  byte wrapFlag;
  int preferredHeight;
  byte popupFlag;
  byte cacheFlag;
  /** Loading-icon position. */
  int iconX, iconY;
  int backgroundColor = 0xBBFFFFFF;
  boolean clip;
  /** Last tap position (content coordinates). */
  int drawX, drawY;
  /** True while the page is still being loaded. */
  boolean loading;
  /** Popup/child box open. */
  boolean active;
  /** True while the content is being dragged. */
  boolean dragging;
  // horizontal-bar flash animation
  byte animState;
  int animAlpha;
  int animPos, animStart, animOffset, lastPos;
  // current/previous pairs copied at the end of each paint
  int stateCopy, savedState, extra, extraCopy, scrollA, scrollB;

  public MediaItem() {
    // Sixteen slots to start with; allocate grows every per-element array together when more are
    // needed.
    allocate(16);
    // With no rows the tables hold just the sentinel: rowTops[0] = 0 and rowFirst[0] = childCount
    // (0).
    rowTops = new int[]{0};
    rowFirst = new short[]{0};
    rowColors = new int[0];
    // The constructor and allocate replaced the canonical arrays, so the aliases must be pointed
    // at them again.
    syncAliases();
  }

  /** Allocates (or grows to) room for capacity elements, keeping the first childCount. */
  void allocate(int capacity) {
    // Only the first childCount entries are kept, so capacity must be at least childCount or
    // arraycopy throws.
    int n = childCount;
    // A bigger capacity leaves the new tail zeroed, so unused offsets and ids read 0, not -1,
    // until the builder sets them.
    codes = (byte[]) copy(codes, new byte[capacity], n);
    subcodes = (byte[]) copy(subcodes, new byte[capacity], n);
    xs = (short[]) copy(xs, new short[capacity], n);
    ys = (int[]) copy(ys, new int[capacity], n);
    widths = (short[]) copy(widths, new short[capacity], n);
    heights = (int[]) copy(heights, new int[capacity], n);
    offsets = (int[]) copy(offsets, new int[capacity], n);
    links = (short[]) copy(links, new short[capacity], n);
    rowOf = (short[]) copy(rowOf, new short[capacity], n);
    fullWidths = (short[]) copy(fullWidths, new short[capacity], n);
    fullHeights = (int[]) copy(fullHeights, new int[capacity], n);
    ids = (short[]) copy(ids, new short[capacity], n);
    flow = (byte[]) copy(flow, new byte[capacity], n);
    // Every alias still points at the old arrays until this runs.
    syncAliases();
  }

  /** Copies the first n entries of the array from (when there is one) into to; returns to. */
  private static Object copy(Object from, Object to, int n) {
    // On the first allocation the arrays are still null and there is nothing to copy.
    if (from != null) System.arraycopy(from, 0, to, 0, n);
    return to;
  }

  /** Points every alias field at its canonical array or table; call after any reallocation. */
  void syncAliases() {
    // Each chain assigns one array to many fields. Replacing a canonical array without calling
    // this leaves the readers using the old one.
    kinds = groups = childKinds = rowKinds = selectionStarts = boxTypes = regionKinds = cellTypes = linkKind = codes;
    subtypes = types = childFlags = rowFlags = selectionEnds = boxFlags = regionStates = cellFlags = linkTarget = subcodes;
    elementX = cellX = childX = itemX = boxX = regionX = linkX = slotFlags = xs;
    elementY = cellY = childPos = itemY = boxY = regionY = linkY = slotIndex = ys;
    elementWidth = cellW = childLen = itemW = boxWidth = regionW = linkWidth = slotFormat = widths;
    elementHeight = cellH = childSize = itemH = boxHeight = regionH = linkBottom = slotSize = heights;
    dataOffsets = styleIndex = offsets;
    indexes = elementIndex = groupEnd = indents = regionOffsets = links;
    styleIndexes = rowOf;
    fullWidth = cachedWidths = fullWidths;
    fullHeight = cachedHeights = fullHeights;
    // data is aliased here too, so replacing data needs a syncAliases before bytes and styles see
    // it.
    bytes = styles = data;
    controls = messages = elements;
    bookmarks = nodes;
    textChunks = texts;
    strings = cachedNames = resNames;
    resourceIds = imageIds = resSlots;
    binaries = imageRefs = imageBytes;
    rowStart = boundaries = rowTops;
    endPos = rowFirst;
    colors = rowColors;
    items = entries = children = tabs;
  }

  /** Clears all elements, tables and rows, and resets focus; view, scroll, tag, kind and flags stay. */
  void clear() {
    childCount = 0;
    lastLink = -1;
    // Empty arrays, not null, so a cleared item still passes ensureLoaded.
    data = new byte[0];
    resources = new byte[0];
    elements.removeAllElements();
    nodes.removeAllElements();
    texts.removeAllElements();
    pools = new Object[0];
    resNames.removeAllElements();
    resSlots = new short[0];
    imageBytes.removeAllElements();
    images.removeAllElements();
    rowCount = 0;
    // Back to the one-entry sentinels of an empty page, as in the constructor.
    rowTops = new int[]{0};
    rowFirst = new short[]{0};
    rowColors = new int[0];
    rowEnd = 0;
    selected = anchor = defaultSelection = preferredIndex = fetchIndex = -1;
    anchorDelta = -1;
    anchorIndex = anchorOffset = -1;
    contentHeight = 0;
    // data, resSlots, pools and the row tables were replaced above, so the aliases must follow.
    syncAliases();
  }

  // ---- identity ----

  public void setNamespace(String tag) { namespace = tag; }
  public void setTag(String tag) { setNamespace(tag); }

  /** Sets the page mode: 5 = list, 7 = form. */
  public void setMode(int mode) { pageMode = mode; }

  /** Marks the item for relayout/repaint (flags bit 2). */
  public void setChanged(boolean changed) {
    // Only bit 2 changes; the other flag bits stay as they are.
    flags = (byte) (changed ? flags | 2 : flags & ~2);
  }

  /** 1 = the item is sized to the screen on each paint (every page except popup boxes). */
  public int getKind() { return popupFlag == 1 ? 0 : 1; }

  public void setBounds(int x, int y, int w, int h) {
    left = (short) x;
    top = (short) y;
    // Stored as short, so a right edge past 32767 wraps.
    right = (short) (x + w);
    boundsHeight = (short) h;
  }

  public void setSize(int w, int h) {
    right = (short) (left + w);
    boundsHeight = (short) h;
  }

  /** Sets the view size (w == -1 keeps the width) and clamps the scroll position. */
  public void setScroll(int w, int h) {
    if (w != -1) viewWidth = (short) w;
    viewHeight = (short) h;
    // Math.max keeps the limit at 0 when the content is smaller than the view, so clamp never gets
    // a negative max.
    int maxY = Math.max(0, contentHeight - viewHeight);
    int maxX = Math.max(0, contentWidth - viewWidth);
    y = clamp(y, maxY);
    hScroll = clamp(hScroll, maxY);
    x = clamp(x, maxX);
    targetX = clamp(targetX, maxX);
  }

  private static int clamp(int v, int max) {
    return v < 0 ? 0 : (v > max ? max : v);
  }

  /** The element whose id is id, or -1. */
  public int indexOfId(int id) {
    for (int i = 0; i < childCount; i++) {
      // The lowest index wins when ids repeat, and id -1 matches the first element that has no id.
      if (ids[i] == id) return i;
    }
    return -1;
  }

  // ---- loading and images ----

  /** Makes sure data and resources are present (an item never built has none). */
  public void ensureLoaded() {
    // Nothing is loaded here: an item without data or resources fails at once.
    if (data == null || resources == null) {
      throw new IllegalStateException("released");
    }
  }

  /** True when every image slot with downloaded bytes has been decoded. */
  public boolean isLoaded() {
    // Only slots present in both vectors are checked; a slot with neither bytes nor an image
    // counts as loaded.
    int n = Math.min(images.size(), imageBytes.size());
    for (int i = 0; i < n; i++) {
      if (images.elementAt(i) == null && imageBytes.elementAt(i) != null) return false;
    }
    return true;
  }

  public boolean isLoading() { return loading; }

  /** True when bit 1 of lockFlags is set. */
  public boolean isLocked() { return (lockFlags & 1) != 0; }

  /** Decodes the image of a slot from its bytes (once) and returns it, or null. */
  public Image loadImage(short slot) {
    // A slot past the end of images gives null even when imageBytes holds bytes for it.
    if (slot < 0 || slot >= images.size()) return null;
    Image img = (Image) images.elementAt(slot);
    if (img == null && slot < imageBytes.size()) {
      byte[] b = (byte[]) imageBytes.elementAt(slot);
      if (b != null) {
        try {
          // The decoded image is cached in images, so later calls skip the decode until suspend
          // clears it.
          img = Image.createImage(b, 0, b.length);
          images.setElementAt(img, slot);
        } catch (Exception e) {
          // Bad bytes leave the slot empty; the next call tries to decode them again.
          img = null;
        }
      }
    }
    return img;
  }

  /**
   * The slot is cast to short, so values outside the short range wrap before the bounds check.
   */
  public Image getEntry(int slot) { return loadImage((short) slot); }

  /**
   * Called at the start of each paint: rebuilds the row tables when they no longer match the
   * element positions (after a collapse or expand), and records the view position.
   */
  public void calculateLines() {
    if (rowsStale()) {
      FormWriter.buildRows(this);
    }
    if (zoomed) {
      scaledX = 0;
      scaledY = zoomTop;
      // The view width in content units, e.g. viewWidth 240 at scale 128 gives 480.
      scaledWidth = toWidth(viewWidth);
    }
    // lastX takes the vertical scroll y. lastY takes scaledY, which changes only while zoomed and
    // so keeps the last zoomTop otherwise.
    lastX = y;
    lastY = scaledY;
  }

  private boolean rowsStale() {
    for (int r = 0; r < rowCount; r++) {
      int first = rowFirst[r];
      // Rows whose first element is past childCount or has width 0 are skipped. Any other row is
      // stale when its top differs from its first element's y.
      if (first < childCount && widths[first] != 0 && ys[first] != rowTops[r]) return true;
    }
    return false;
  }

  /** all = true frees everything; false frees the decoded and downloaded images. */
  public void release(boolean all) {
    // Suspending first leaves no decoded image behind once the bytes are gone.
    suspend();
    for (int i = 0; i < imageBytes.size(); i++) {
      // Slots are set to null, not removed, so resource-to-slot indexes stay valid. With the bytes
      // gone isLoaded is true and loadImage returns null.
      imageBytes.setElementAt(null, i);
    }
    if (all) {
      clear();
      tabs.removeAllElements();
      photos.removeAllElements();
      screen = null;
    }
  }

  /** Frees the decoded images; they are decoded again from their bytes when painted. */
  public void suspend() {
    for (int i = 0; i < images.size(); i++) {
      images.setElementAt(null, i);
    }
  }

  /** Re-activates a suspended item: asks for a full repaint. */
  public void activate() {
    // Bit 2 of flags is the relayout/repaint-pending bit, the same one setChanged sets.
    flags |= 2;
    repaintFlags |= 2;
  }

  // ---- state queries ----

  public boolean hasScreen() { return screen != null; }
  public boolean hasCommand() { return hasScreen(); }

  public boolean isEmpty() { return childCount == 0; }

  /** Focus wraps around at the ends on list pages. */
  public boolean isFixed() { return pageMode == 5; }

  /** True when the item has tabs (child contents and a tab strip that may take keys). */
  public boolean showsTabBar() { return tabs.size() > 0; }
  public boolean hasChildren() { return showsTabBar(); }
  public boolean hasContent() { return showsTabBar(); }
  public boolean isTabStrip() { return showsTabBar(); }
  public boolean acceptsKeys() { return showsTabBar(); }
  public boolean canFocus() { return showsTabBar(); }

  /** Keys go to the tab strip. */
  public boolean canSelect() { return focusState == 1; }

  public boolean isActive() { return active; }
  public void setActive(boolean active) { this.active = active; }

  /** A popup box: its list can be expanded into, and it takes no touch scrolling of its own. */
  public boolean isExpandable() { return popupFlag == 1; }
  public boolean ignoresTouch() { return isExpandable(); }

  /** Pointer (virtual cursor) navigation mode. */
  public boolean isForm() { return pointerMode; }
  public boolean hasPointer() { return isForm(); }

  public boolean hasToolbar() { return pointerMode && toolbar; }

  /** In pointer mode, left/right move the cursor instead of changing page. */
  public boolean acceptsHorizontal() { return pointerMode && contentWidth > viewWidth; }

  /** Horizontal swipes scroll the content instead of switching page. */
  public boolean isFocusable() { return !zoomed; }

  public boolean isLimited() { return contentWidth > viewWidth; }

  public boolean isToggleable() { return zoomed || canZoom(); }

  public void toggle() { toggleZoom(); }

  /** True when not zoomed: image loads compare lastX with the unscaled scroll y. */
  public boolean isRotated() { return !zoomed; }

  /** True while the content is being dragged. */
  public boolean isSelected() { return dragging; }

  public void resetDrag() { dragging = false; }

  /** A page not yet sized by a paint (viewWidth 0) has no bar; the builder fits it to the screen. */
  public boolean hasHorizontalBar() { return viewWidth > 0 && contentWidth > viewWidth && !zoomed; }
  public boolean canScroll() { return hasHorizontalBar(); }

  /** The loading icon is shown. */
  public boolean hasIcon() { return loading && iconX > 0; }

  // ---- zoom ----

  public boolean canZoom() {
    return childCount > 0 && contentWidth > 0 && (contentWidth > viewWidth || contentHeight > viewHeight);
  }

  /** Enters or leaves the overview mode, where the whole width fits the view. */
  public void toggleZoom() {
    zoomed = !zoomed;
    if (zoomed) {
      // The scale that fits the full width, clamped to 64..128, so the overview is always between
      // a quarter and a half of full size. E.g. viewWidth 240 and contentWidth 960 give (240 << 8)
      // / 960 = 64. Content narrower than twice the view still gets 128, and contentWidth 0 gives
      // 256, also clamped to 128.
      int s = contentWidth > 0 ? (viewWidth << 8) / contentWidth : 256;
      scale = Math.max(64, Math.min(s, 128));
      // Centres the old view in the zoomed screen. E.g. viewHeight 300 at scale 128 shows 600
      // content units, so zoomTop = y - 150, but never below 0.
      zoomTop = Math.max(0, y - ((viewportHeight(viewHeight) - viewHeight) >> 1));
      selectionVisible = 1;
    } else {
      scale = 256;
      selectionVisible = 0;
    }
    // Every coordinate changes with the scale, so a relayout and repaint are requested.
    flags |= 2;
  }

  public boolean isZoomed() { return zoomed; }
  public boolean isScaled() { return isZoomed(); }
  public boolean isRunning() { return isZoomed(); }
  public boolean isVertical() { return isZoomed(); }
  public boolean isScrollable() { return isZoomed(); }
  public boolean needsScroll() { return isZoomed(); }
  public boolean isWrapped() { return isZoomed(); }

  // content -> screen
  public int toScreenX(int v) { return scaleW(v); }
  public int mapX(int v) { return toScreenX(v); }
  public int scaleX(int v) { return toScreenX(v); }
  /**
   * Content y is taken relative to zoomTop before scaling, so zoomTop lands on screen y 0.
   */
  public int toScreenY(int v) { return scaleW(v - zoomTop); }
  public int mapY(int v) { return toScreenY(v); }
  public int scaleY(int v) { return toScreenY(v); }

  // content length -> screen length
  public int scaleW(int v) { return v * scale >> 8; }
  public int scaleWidth(int v) { return scaleW(v); }
  public int scaleH(int v) { return scaleW(v); }
  public int scaleHeight(int v) { return scaleH(v); }
  public int zoomMargin(int v) { return scaleH(v); }
  public int indexOfPosition(int v) { return scaleH(v); }
  public int scaleValue(int v) { return scaleH(v); }
  public int wrappedHeight(int v) { return scaleH(v); }
  public int toItemOffset(int v) { return scaleH(v); }

  // screen length -> content length
  public int viewportHeight(int v) { return (v << 8) / scale; }
  public int zoomExtent(int v) { return viewportHeight(v); }
  public int boundaryAt(int v) { return viewportHeight(v); }
  public int scaleOffset(int v) { return viewportHeight(v); }
  public int pageStep(int v) { return viewportHeight(v); }
  public int scrollStep(int v) { return viewportHeight(v); }
  public int zoomOffset(int v) { return viewportHeight(v); }
  public int scaledHeight(int v) { return viewportHeight(v); }
  public int toHeight(int v) { return viewportHeight(v); }
  public int toWidth(int v) { return viewportHeight(v); }

  // screen y -> content y
  public int toContentY(int v) { return zoomTop + viewportHeight(v); }
  public int zoomPosition(int v) { return toContentY(v); }
  public int clampOffset(int v) { return toContentY(v); }
}
