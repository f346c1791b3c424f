package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Builds the elements of a MediaItem (text, links, images, form controls, list rows) with a flow
 * layout; the item's arrays are valid after every call. Use: w = FormWriter.create(item);
 * w.setLayout(512, 2); w.begin(); w.add...; w.end(); w.finish(). byte[] strings are UTF-8.
 */
public final class FormWriter {
  /** Left margin of rows in pixels (equal to MediaItem.margin). */
  static int rowOffset = 2;
  /** Default gap between rows (equal to MediaItem.lineSpacing). */
  static int lineSpacing = 2;

  private static final int NO_COLOR = 0xBBFFFFFF;
  private static final int TEXT_COLOR = 0xA1FFFFFF;
  private static final int LINK_COLOR = 0xA2FFFFFF;
  private static final int RULE_COLOR = 0xC6C6C6;
  /** Horizontal gap between two elements of a row, where no space of their text stands for it. */
  private static final int GAP = 4;

  private final MediaItem item;
  private int width;
  private int cx, cy;
  /** Row being filled, -1 = none open. */
  private int row = -1;
  private int rowHeight;
  private int widest;
  private int dataLength;
  private int resLength;
  private int color = NO_COLOR;
  private boolean colorOnce;
  private boolean bold;
  /** The next element follows the previous one without the gap (touching text, or a space between). */
  private boolean joined;
  /** The next row is begun because the one before it is full (MediaItem.flow). */
  private boolean wrapping;

  private FormWriter(MediaItem item) {
    this.item = item;
  }

  public static FormWriter create(MediaItem item) { return create(item, true); }

  /** reset = true clears the item; false keeps its elements for layout() and apply(). */
  public static FormWriter create(MediaItem item, boolean reset) {
    FormWriter w = new FormWriter(item);
    if (reset) {
      item.clear();
    } else {
      // new records go after the kept ones
      w.dataLength = item.data.length;
    }
    // Falls back from the item's view width to the side width, then to the screen width.
    w.width = item.viewWidth > 0 ? item.viewWidth
        : (MainCanvas.sideWidth > 0 ? MainCanvas.sideWidth : MainCanvas.screenWidth);
    item.margin = rowOffset;
    return w;
  }

  /** Sets the gap between rows; flags (512, flow) name the only layout there is. */
  public void setLayout(int flags, int spacing) {
    item.lineSpacing = spacing;
    // The static field changes too, so later writers use this spacing.
    lineSpacing = spacing;
  }

  public void begin() {
    cx = rowOffset;
    cy = 2;
    row = -1;
    rowHeight = 0;
    widest = 0;
  }

  public void setTitle(byte[] title) {
    item.encodedTitle = title;
  }

  /** Colour of the following text; once: of the next text only. */
  public void setColor(int rgb, boolean once) {
    color = rgb;
    colorOnce = once;
  }

  /** Bold style for the next text. */
  public void setBold(boolean bold) {
    this.bold = bold;
  }

  public void addText(String s) { addLine(s, -1); }

  /** Adds text (split over several lines when too long); link >= 0 makes it link text of that handle. */
  public void addLine(String s, int link) {
    int style = bold ? (item.font | AppSetup.STYLE_BOLD) : item.font;
    bold = false;
    addRun(s == null ? "" : s, style, takeColor(link >= 0 ? LINK_COLOR : TEXT_COLOR), link);
  }

  /** Link text (code 4 with the beginLink handle link); name, id, title and style are not shown. */
  public void addLinkText(byte[] name, byte[] id, byte[] text, int link, int code, byte[] title, byte[] style) {
    addRun(text == null ? "" : AppSetup.toText(text), item.font, takeColor(LINK_COLOR), code == 4 ? link : -1);
  }

  /** The colour set by setColor, or dflt when none; a colour set for once is used up. */
  private int takeColor(int dflt) {
    int rgb = color != NO_COLOR ? color : dflt;
    if (colorOnce) {
      color = NO_COLOR;
      colorOnce = false;
    }
    return rgb;
  }

  private void addRun(String s, int style, int rgb, int link) {
    char[] all = s.toCharArray();
    // a space that would begin a row after an element that is not text is left out, the row break
    // standing for it (text after text keeps it: the lines of <pre>)
    int start = all.length > 0 && all[0] == ' ' && (row < 0 || cx == rowOffset) && !textBefore() ? 1 : 0;
    // The only text that ends here is a single space that was dropped. An empty string goes on and
    // adds a zero-width element.
    if (start == all.length && start > 0) return;
    do {
      // A leading space stands for the gap, so the piece needs none before it.
      if (all.length > start && all[start] == ' ') joined = true;
      // Example: width 240, rowOffset 2, cx 100, not joined gives avail = 240 - 2 - 104 = 134.
      int avail = width - rowOffset - (row >= 0 && cx > rowOffset ? cx + (joined ? 0 : GAP) : cx);
      int n = fit(style, all, start, avail);
      if (start + n < all.length) {
        int brk = -1;
        // the break is at the last space that fits, the space staying at the end of the piece
        for (int k = start + n - 1; k >= start; k--) {
          if (all[k] == ' ') {
            brk = k;
            break;
          }
        }
        if (brk >= start) {
          n = brk - start + 1;
        } else if (row >= 0 && cx > rowOffset) {
          // No space fits and the row already holds something, so the same text is tried again on
          // a fresh row with the full width. The next pass cannot wrap again because no row is
          // open.
          wrap();
          continue;
        }
        // On an empty row a word wider than the line is cut where it stops fitting. At least one
        // char is taken so the loop always moves on.
        if (n == 0) n = 1;
      }
      char[] chunk = new char[n];
      System.arraycopy(all, start, chunk, 0, n);
      appendText(chunk, style, rgb, link);
      start += n;
      if (start < all.length) {
        wrap();
        // the pieces of one text touch, the space (if any) being in the piece before
        joined = true;
      }
    } while (start < all.length);
  }

  /** Number of chars from start that fit in avail pixels. */
  private static int fit(int style, char[] all, int start, int avail) {
    int lo = 0, hi = all.length - start;
    while (lo < hi) {
      // The upper midpoint keeps lo moving, so the search ends. The result is 0 when not even one
      // char fits or avail is negative.
      int mid = (lo + hi + 1) >> 1;
      if (AppSetup.textWidth(style, all, start, mid) <= avail) lo = mid;
      else hi = mid - 1;
    }
    return lo;
  }

  private void appendText(char[] chars, int style, int rgb, int link) {
    // Record layout: [link] rgb, 0, style, text index, 0. layout() reads rgb at +0, style at +8
    // and the text index at +12 after the optional link.
    int base = dataLength;
    if (link >= 0) writeInt(link);
    writeInt(rgb);
    writeInt(0);
    writeInt(style);
    writeInt(item.texts.size());
    // line-break pool 0: single-line text
    if (item.pools.length == 0) item.pools = new Object[]{new int[]{0}};
    writeInt(0);
    item.texts.addElement(chars);
    add(link >= 0 ? (byte) 4 : (byte) 0, (byte) 0, AppSetup.textWidth(style, chars), AppSetup.lineHeight(style), base);
    // A trailing space stands for the gap before the next element.
    joined = chars.length > 0 && chars[chars.length - 1] == ' ';
  }

  /** True when the last element is text (plain or link text). */
  private boolean textBefore() {
    int last = item.childCount - 1;
    return last >= 0 && AppSetup.hasText(item.codes[last], item.subcodes[last]);
  }

  /** The next element is placed right after the previous one, without the gap between them. */
  public void join() {
    joined = true;
  }

  /** Ends the current row; does nothing when no row is open. */
  public void newLine() {
    wrapping = false;
    if (row < 0) return;
    // Rows advance by their height plus the spacing. end() adds no spacing after the last row.
    cy += rowHeight + item.lineSpacing;
    cx = rowOffset;
    row = -1;
    rowHeight = 0;
  }

  /** Ends the current row because it is full. */
  private void wrap() {
    newLine();
    // Set after newLine(), which clears it. add() stores this as flow bit 1 on the next row's
    // first element.
    wrapping = true;
  }

  /** Ends the row and adds a 1-px rule (code 27) on a row of its own. */
  public void endGroup() {
    newLine();
    int base = dataLength;
    writeInt(1);
    writeInt(1);
    writeInt(RULE_COLOR);
    // Full width inside both margins, 3 px high. The record is 1, 1, colour.
    add((byte) 27, (byte) 0, width - 2 * rowOffset, 3, base);
    newLine();
  }

  /**
   * Appends a link record to resources and returns its offset (the link handle); extra is passed
   * to openUrl as its 5th argument.
   */
  public int beginLink(byte[] url, byte[] extra, byte[] title, byte linkType, byte flags) {
    // The link handle is the record's byte offset in resources.
    int off = resLength;
    byte[] u = url == null ? new byte[0] : url;
    byte[] e = extra == null ? new byte[0] : extra;
    // Layout is 8 header bytes (only 6 and 7 set), then [len:2] url, [len:2] extra, -1, 0.
    // Example: a 10-byte url with no extra takes 7+1+2+10+2+0+4 = 26 bytes.
    byte[] r = new byte[7 + 1 + 2 + u.length + 2 + e.length + 4];
    r[6] = flags;
    r[7] = linkType;
    int p = putShort(r, 8, u.length);
    System.arraycopy(u, 0, r, p, u.length);
    p = putShort(r, p + u.length, e.length);
    System.arraycopy(e, 0, r, p, e.length);
    p = putShort(r, p + e.length, -1);
    putShort(r, p, 0);
    appendResource(r);
    return off;
  }

  /** Image (code 6, or 4/6 with link handle link >= 0); mark: no frame while it is missing. */
  public void addImage(byte[] src, int w, int h, boolean mark, int link, byte[] alt) {
    int res = item.resNames.size();
    item.resNames.addElement(src == null ? "" : AppSetup.toText(src));
    short[] slots = new short[res + 1];
    // Copies at most res entries, in case resSlots is shorter than resNames.
    System.arraycopy(item.resSlots, 0, slots, 0, Math.min(res, item.resSlots.length));
    slots[res] = (short) item.images.size();
    item.resSlots = slots;
    // Null placeholders keep images and imageBytes the same length until registerImage fills the
    // slot.
    item.images.addElement(null);
    item.imageBytes.addElement(null);
    item.syncAliases();
    int base = dataLength;
    if (link >= 0) writeInt(link);
    writeInt(res);
    writeString(alt);
    byte code = link >= 0 ? (byte) 4 : (byte) 6;
    byte sub = link >= 0 ? (byte) 6 : (mark ? (byte) -1 : (byte) 0);
    // A width or height of 0 or less becomes 32.
    add(code, sub, w > 0 ? w : 32, h > 0 ? h : 32, base);
  }

  /** Sets img as the image of every resource named name. */
  public void registerImage(String name, Image img) {
    for (int r = 0; r < item.resNames.size(); r++) {
      if (name.equals(item.resNames.elementAt(r))) {
        item.images.setElementAt(img, item.resSlots[r]);
      }
    }
  }

  /** Text input: sub 0 text, 1 password, 18 textarea. */
  public void addField(byte[] name, byte[] value, byte[] id, int rows, int form, int maxLen, int sub,
      int constraints, int size, boolean readOnly) {
    Message m = control((byte) sub, name, value, form, id);
    // maxLen is kept in two big-endian bytes, so only its low 16 bits survive.
    m.attributes[2] = (byte) (maxLen >> 8);
    m.attributes[3] = (byte) maxLen;
    AppSetup.writeInt(m.attributes, 4, constraints >= 0 ? constraints : 0);
    m.loaded = readOnly;
    // Must be set before controlSize, whose default height is rows * line + 4.
    m.attributes[1] = (byte) Math.max(1, rows);
    addCustomRow(m, controlSize(m, item.font)[1]);
  }

  /** Hidden field (12/7), not shown. */
  public void addTextField(byte[] name, byte[] value, int form, byte[] id) {
    addControl(control((byte) 7, name, value, form, id), 0, 0);
  }

  /** Drop-down (12/14) of createOption entries; selected is the chosen one of a single select. */
  public void addSelect(byte[] name, byte[] id, boolean multiple, boolean autoSubmit, int form, int size,
      byte selected, Vector options, int style) {
    Message m = control((byte) 14, name, null, form, id);
    m.items = options;
    int n = options.size();
    // single: iv[0] = the chosen option; multiple: iv[k] = 1 when option k is chosen
    m.iv = multiple ? new byte[n] : new byte[]{selected};
    for (int k = 0; multiple && k < n; k++) {
      m.iv[k] = (byte) (Boolean.TRUE.equals(((Object[]) options.elementAt(k))[1]) ? 1 : 0);
    }
    // A separate copy, so the initial choice outlives later changes to iv.
    m.secret = new byte[m.iv.length];
    System.arraycopy(m.iv, 0, m.secret, 0, m.iv.length);
    m.buffer = new byte[]{(byte) (multiple ? 1 : 0)};
    m.closed = autoSubmit;
    int[] wh = controlSize(m, style);
    addControl(m, wh[0], wh[1]);
  }

  /** An option of addSelect: {label, Boolean selected, value}. */
  public static Object createOption(String label, String value, boolean selected) {
    return new Object[]{label, new Boolean(selected), value};
  }

  /** Radio button (sub 3; radios with the same name form a group) or checkbox (sub 2). */
  public void addRadio(byte[] name, byte[] value, int form, boolean checked, int sub, byte[] id,
      boolean autoSubmit, boolean disabled) {
    Message m = control((byte) sub, name, value, form, id);
    m.dirty = m.ready = checked;
    m.closed = autoSubmit;
    m.sent = disabled;
    addControl(m, 16, 16);
  }

  /** Button: sub 4 submit, 5 reset (or 6 plain button); label is the caption. */
  public void addButton(byte[] name, byte[] value, byte[] label, int form, int sub) {
    Message m = control((byte) sub, name, value, form, null);
    m.text = label == null ? m.name : AppSetup.toText(label);
    int[] wh = controlSize(m, item.font);
    addControl(m, wh[0], wh[1]);
  }

  private Message control(byte sub, byte[] name, byte[] value, int form, byte[] id) {
    Message m = new Message((byte) 12, sub);
    m.data = name;
    m.key = value;
    m.name = AppSetup.toText(value);
    m.index = form;
    m.extraData = id;
    // reset (WebPage.resetFormGroup) copies secret into iv before it restores the other values
    m.iv = new byte[0];
    // Shares the empty array until a control such as a select replaces both.
    m.secret = m.iv;
    return m;
  }

  /** Adds m to the elements and places it; returns its element index. */
  private int addControl(Message m, int w, int h) {
    item.elements.addElement(m);
    int i = add(m.type, m.subtype, w, h, -1);
    // For a control, links holds its index in item.elements. layout() finds the Message through
    // it.
    item.links[i] = (short) (item.elements.size() - 1);
    return i;
  }

  /** Full-width row of m on a row of its own, h pixels high; returns its element index. */
  public int addCustomRow(Message m, int h) {
    // The newLine calls before and after put the element on a row of its own.
    newLine();
    int i = addControl(m, width - 2 * rowOffset, h);
    newLine();
    return i;
  }

  /** File-browser row (-121) for a MenuItem made by FileBrowser (text, url, flags). */
  public void addEntry(MenuItem e) {
    Message m = new Message((byte) -121, (byte) (e.flags & 1));
    m.buffer = new byte[]{e.flags};
    m.data = FileUtils.encode(e.text == null ? "" : e.text);
    m.name = e.url;
    addRow(m);
  }

  /** Bookmark row (-120) for a bookmark or folder (title, url, flags, id). */
  public void addBookmarkItem(MenuItem e) {
    Message m = new Message((byte) -120, (byte) (e.flags & 1));
    m.buffer = new byte[]{e.flags};
    m.text = e.title == null ? "" : e.title;
    m.payload = FileUtils.toBytes(e.url == null ? "" : e.url);
    m.index = e.id;
    // Each call overwrites this, so the last bookmark row added becomes the default selection.
    item.defaultSelection = (short) addRow(m);
  }

  private int addRow(Message m) {
    return addCustomRow(m, controlSize(m, item.font)[1]);
  }

  /** Size {w, h} of control or list row m at the current fonts; a select's label is in style. */
  private int[] controlSize(Message m, int style) {
    int line = AppSetup.lineHeight(item.font);
    int full = width - 2 * rowOffset;
    if (m.type != 12) {
      // List rows are at least 17 px high. Example: a 12-px line gives max(18, 17) = 18.
      return new int[]{full, Math.max(line + 6, 17)};
    }
    switch (m.subtype) {
      case 2:
      case 3:
        return new int[]{16, 16};
      case 7:
        return new int[]{0, 0};
      case 4:
      case 5:
      case 6:
      case 9:
        // Example: a 40-px caption gives a 52-px wide button.
        return new int[]{AppSetup.textWidth(item.font, m.text) + 12, line + 6};
      case 14: {
        int w = 0;
        for (int k = 0; k < m.items.size(); k++) {
          w = Math.max(w, AppSetup.textWidth(item.font, (String) ((Object[]) m.items.elementAt(k))[0]));
        }
        // the painter keeps 20 px for the drop button and 5 px on each side of the label
        return new int[]{Math.min(w + 32, full), AppSetup.lineHeight(style) + 4};
      }
      default:
        // Text inputs. Example: 3 rows of 12-px lines give 40.
        return new int[]{full, m.attributes[1] * line + 4};
    }
  }

  /** Places one element at the cursor (on a new row when it does not fit) and returns its index. */
  private int add(byte code, byte sub, int w, int h, int offset) {
    int gap = joined ? 0 : GAP;
    joined = false;
    // Only a row that already holds something wraps. A too-wide element on an empty row stays
    // there and overflows.
    if (row >= 0 && cx > rowOffset && cx + gap + w > width - rowOffset) {
      wrap();
    }
    MediaItem it = item;
    int i = it.childCount;
    if (i >= it.codes.length) {
      it.allocate(Math.max(16, it.codes.length * 2));
    }
    // Bit 1 means the element opened a row begun by wrapping, and bit 2 means no gap came before
    // it. layout() replays both.
    it.flow[i] = (byte) ((row < 0 && wrapping ? 1 : 0) | (gap == 0 ? 2 : 0));
    if (row < 0) {
      openRow();
    } else if (cx > rowOffset) {
      // The gap goes only between elements, never at a row start.
      cx += gap;
    }
    it.codes[i] = code;
    it.subcodes[i] = sub;
    it.xs[i] = (short) cx;
    it.ys[i] = cy;
    it.widths[i] = (short) w;
    it.heights[i] = h;
    it.fullWidths[i] = (short) w;
    it.fullHeights[i] = h;
    it.offsets[i] = offset;
    it.links[i] = -1;
    it.ids[i] = -1;
    it.rowOf[i] = (short) row;
    it.childCount = (short) (i + 1);
    it.lastLink = (short) i;
    cx += w;
    widest = Math.max(widest, cx + rowOffset);
    rowHeight = Math.max(rowHeight, h);
    // Keeps the sentinel entry after the open row current, so the item is usable after every call.
    it.rowTops[it.rowCount] = cy + rowHeight;
    it.rowFirst[it.rowCount] = it.childCount;
    it.rowEnd = cy + rowHeight;
    it.contentHeight = it.rowEnd + 2;
    it.contentWidth = Math.max(it.viewWidth > 0 ? it.viewWidth : width, widest);
    return i;
  }

  private void openRow() {
    MediaItem it = item;
    int r = it.rowCount;
    // rowTops and rowFirst need slot r+1 for the sentinel. Example: r = 8 gives cap 18, i.e. 19
    // entries.
    if (r + 1 >= it.rowTops.length || r + 1 >= it.rowFirst.length || r >= it.rowColors.length) {
      int cap = Math.max(8, (r + 1) * 2);
      int[] tops = new int[cap + 1];
      short[] first = new short[cap + 1];
      int[] colors = new int[cap];
      System.arraycopy(it.rowTops, 0, tops, 0, Math.min(r + 1, it.rowTops.length));
      System.arraycopy(it.rowFirst, 0, first, 0, Math.min(r + 1, it.rowFirst.length));
      System.arraycopy(it.rowColors, 0, colors, 0, Math.min(r, it.rowColors.length));
      it.rowTops = tops;
      it.rowFirst = first;
      it.rowColors = colors;
      it.syncAliases();
    }
    it.rowTops[r] = cy;
    it.rowFirst[r] = it.childCount;
    it.rowColors[r] = NO_COLOR;
    it.rowCount = (short) (r + 1);
    it.rowTops[r + 1] = cy;
    it.rowFirst[r + 1] = it.childCount;
    row = r;
    cx = rowOffset;
    rowHeight = 0;
  }

  public void end() {
    if (row >= 0) {
      cy += rowHeight;
      row = -1;
      rowHeight = 0;
    }
  }

  /** Completes the item: sentinels, content size, focus bookkeeping and the repaint flag. */
  public void finish() {
    end();
    MediaItem it = item;
    int n = it.childCount;
    // With no rows the sentinel top is 0.
    it.rowTops[it.rowCount] = it.rowCount == 0 ? 0 : it.rowEnd;
    it.rowFirst[it.rowCount] = (short) n;
    it.contentHeight = it.rowEnd + 2;
    it.contentWidth = Math.max(Math.max(it.viewWidth, widest), 1);
    it.lastLink = (short) (n - 1);
    // A selection past the last element is dropped.
    if (it.selected >= n) it.selected = -1;
    it.anchor = it.selected;
    it.anchorDelta = -1;
    it.anchorIndex = it.anchorOffset = -1;
    it.flags |= 2;
    it.syncAliases();
  }

  /**
   * Lays the elements out again from the row of item.layoutStart on, at the current fonts: text is
   * measured and wrapped anew (into more pieces where it needs them), controls and list rows take
   * their size for the font, tree nodes under a collapsed node are hidden. A row the page began
   * stays begun; one begun because the row before was full may be flowed back. The focus stays on
   * the same element.
   */
  public void layout() {
    MediaItem it = item;
    int n = it.childCount;
    // Rows before the row of layoutStart are kept untouched. Everything below is read from the
    // locals taken before allocate().
    int r0 = it.rowOf[it.layoutStart];
    int first = it.rowFirst[r0];
    byte[] codes = it.codes, subs = it.subcodes, flow = it.flow;
    short[] links = it.links, ids = it.ids, rows = it.rowOf, fullWidths = it.fullWidths;
    int[] offsets = it.offsets, fullHeights = it.fullHeights;
    int selected = it.selected, anchor = it.anchor;
    it.childCount = (short) first;
    it.allocate(n + 16);
    it.rowCount = (short) r0;
    // Placing resumes at the top of the first row being laid out again.
    cy = it.rowTops[r0];
    // tree nodes (code 44) under a collapsed node get 0x0, the others their full size
    int hideBelow = Integer.MAX_VALUE;
    // The loop starts at 0 so that hideBelow is already right when it reaches first.
    for (int i = 0; i < n; i++) {
      int w = fullWidths[i], h = fullHeights[i];
      if (codes[i] == 44) {
        MenuItem node = (MenuItem) it.nodes.elementAt(links[i]);
        // A node no deeper than the collapsed one ends the hidden range. Deeper nodes get 0x0, and
        // a visible collapsed node starts a new range.
        if (node.depth <= hideBelow) hideBelow = Integer.MAX_VALUE;
        if (node.depth > hideBelow) w = h = 0;
        else if (node.expanded == 0) hideBelow = node.depth;
      }
      if (i < first) continue;
      // Indices shift when text splits into more or fewer pieces, so the focus and anchor follow
      // their element.
      if (i == selected) it.selected = it.childCount;
      if (i == anchor) it.anchor = it.childCount;
      // A new row is begun only where the old row was not begun by wrapping. Wrapped rows flow
      // back into the row before.
      if (i > first && rows[i] != rows[i - 1] && (flow[i] & 1) == 0) newLine();
      if ((flow[i] & 2) != 0) join();
      if (AppSetup.hasText(codes[i], subs[i])) {
        // record: [link] rgb, 0, style, text chunk
        int at = offsets[i] + (codes[i] == 4 ? 4 : 0);
        char[] text = (char[]) it.texts.elementAt(AppSetup.readInt(it.data, at + 12));
        // addRun writes a fresh record after the existing ones, so the old offsets read here stay
        // valid.
        addRun(new String(text), AppSetup.readInt(it.data, at + 8), AppSetup.readInt(it.data, at), codes[i] == 4 ? AppSetup.readInt(it.data, offsets[i]) : -1);
        continue;
      }
      if (codes[i] == 12 || codes[i] == -120 || codes[i] == -121) {
        int[] size = controlSize((Message) it.elements.elementAt(links[i]), MainCanvas.selectStyle);
        w = size[0];
        h = size[1];
      }
      int k = add(codes[i], subs[i], w, h, offsets[i]);
      it.links[k] = links[i];
      it.ids[k] = ids[i];
      // Tree nodes keep their full size, so a node hidden as 0x0 gets it back when its parent
      // expands.
      if (codes[i] == 44) {
        it.fullWidths[k] = fullWidths[i];
        it.fullHeights[k] = fullHeights[i];
      }
    }
    // the records end where the next layout writes its own
    byte[] data = new byte[dataLength];
    System.arraycopy(it.data, 0, data, 0, dataLength);
    it.data = data;
    it.syncAliases();
  }

  /** Rebuilds the row tables and content size after layout() and asks for a repaint. */
  public void apply() {
    buildRows(item);
    item.contentHeight = item.rowEnd + 2;
    // the paint's cache of visible rows is of the old rows
    item.anchorDelta = item.anchorIndex = item.anchorOffset = -1;
    item.flags |= 2;
  }

  /**
   * Recomputes rowTops, rowFirst and rowEnd from the element positions, keeping each element's
   * row (rowOf); rows whose elements are all hidden take the top of the next row.
   */
  static void buildRows(MediaItem it) {
    int n = it.childCount;
    int rows = it.rowCount;
    int bottom = 0;
    for (int r = 0; r < rows; r++) {
      // -1 marks rows that have no visible element yet.
      it.rowTops[r] = -1;
    }
    // Walking backwards leaves each row's lowest element index in rowFirst.
    for (int i = n - 1; i >= 0; i--) {
      int r = it.rowOf[i];
      it.rowFirst[r] = (short) i;
      if (it.heights[i] > 0 && (it.rowTops[r] < 0 || it.ys[i] < it.rowTops[r])) it.rowTops[r] = it.ys[i];
      bottom = Math.max(bottom, it.ys[i] + it.heights[i]);
    }
    it.rowFirst[rows] = (short) n;
    it.rowTops[rows] = bottom;
    // Empty rows take the next row's top, and no top may lie below the next one.
    for (int r = rows - 1; r >= 0; r--) {
      if (it.rowTops[r] < 0 || it.rowTops[r] > it.rowTops[r + 1]) it.rowTops[r] = it.rowTops[r + 1];
    }
    it.rowEnd = bottom;
  }

  // ---- record writing ----

  private void writeInt(int v) {
    AppSetup.writeInt(ensureData(4), dataLength, v);
    dataLength += 4;
  }

  /** [len:2][bytes]. */
  private void writeString(byte[] s) {
    int len = s == null ? 0 : s.length;
    byte[] b = ensureData(2 + len);
    dataLength = putShort(b, dataLength, len);
    if (len > 0) System.arraycopy(s, 0, b, dataLength, len);
    dataLength += len;
  }

  private byte[] ensureData(int more) {
    byte[] b = item.data;
    if (dataLength + more > b.length) {
      // Grows to at least 256 or twice the need. Example: needing 300 gives 600.
      byte[] nb = new byte[Math.max(256, (dataLength + more) * 2)];
      System.arraycopy(b, 0, nb, 0, dataLength);
      item.data = nb;
      item.syncAliases();
    }
    return item.data;
  }

  private void appendResource(byte[] r) {
    byte[] b = item.resources;
    if (resLength + r.length > b.length) {
      byte[] nb = new byte[Math.max(256, (resLength + r.length) * 2)];
      System.arraycopy(b, 0, nb, 0, resLength);
      item.resources = nb;
    }
    System.arraycopy(r, 0, item.resources, resLength, r.length);
    resLength += r.length;
  }

  private static int putShort(byte[] b, int off, int v) {
    // Big-endian, high byte first. Returns the offset after the two bytes.
    b[off] = (byte) (v >> 8);
    b[off + 1] = (byte) v;
    return off + 2;
  }
}
