package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers of the browser: start-up steps, text and byte codecs, element predicates of the
 * page model, rectangle tests, touch velocity, fonts by style id, and form value collection.
 * FileUtils extends it, so every FileUtils.x call lands here. Many names are aliases that the
 * callers use for one behaviour; they delegate to the method that has the body.
 */
public class AppSetup {

    /** Bold bit of a style id (see lookupFont). */
    public static final int STYLE_BOLD = 4;
    private static final int STYLE_COUNT = 64;
    /** Font sizes for a style id's size bits 1..3 and for UserOptions.fontSize 0..2. */
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    /** File API found at start: 0 = JSR-75 FileConnection, -1 = none (see FileBrowser roots). */
    public static int fileApi = -1;
    /** Vendor variant of the file API; 0 = standard paths. */
    public static int fileApiVariant;

    /** Rendering state; pages are painted through the off-screen buffer while it is 0 or 3. */
    public static int state;
    /** Index of the page load in progress, -1 = none (images then load at once). */
    public static int activeIndex = -1;
    /** Placeholder image marking "no picture" in image caches; never painted. */
    public static Image blankImage;
    /** Clock shown in the status bar, refreshed by the painter at most once a minute. */
    public static String clockText = "";
    /** Time of the last clockText refresh. */
    public static long lastClockMillis;

    /** Fling velocity from computeVelocity, in pixels per 50 ms frame. */
    public static int velocityX;
    public static int velocityY;

    private static final int TRACK_SIZE = 10;
    private static final int[] trackX = new int[TRACK_SIZE];
    private static final int[] trackY = new int[TRACK_SIZE];
    private static final long[] trackTime = new long[TRACK_SIZE];
    private static int trackCount;
    private static int trackHead;

    private static Font[] fonts = new Font[STYLE_COUNT];

    // ---- start-up (WebClient.startApp) ----

    /** First start-up step: detects the file API and makes the placeholder image. */
    public static void initialize() {
        try {
            // Only the class's presence is checked. Throwable also covers linkage errors on
            // devices without the API.
            Class.forName("javax.microedition.io.file.FileConnection");
            fileApi = 0;
        } catch (Throwable t) {
            fileApi = -1;
        }
        // A 1 x 1 mutable image gives caches a non-null marker that is never drawn.
        blankImage = Image.createImage(1, 1);
    }

    /** Second step: opens (creating when needed) the record stores. */
    public static void prepare() {
        StoreHelper.prepare();
    }

    /** Third step: puts the default preferences in place before the stored ones are read. */
    public static void configure() {
        UserOptions.setDefaults();
        resetFonts();
    }

    /**
     * Fourth step: reads the stored preferences record (null on the first run). On the first run
     * a narrow screen gets the small font by default.
     */
    public static Object load(MainCanvas canvas) {
        byte[] record = UserOptions.readStored();
        // A width of 0 is not taken as a narrow screen, and only the first run (no record) changes
        // the font size.
        if (record == null && canvas != null && canvas.getWidth() > 0 && canvas.getWidth() < 176) {
            UserOptions.fontSize = 0;
        }
        return record;
    }

    /**
     * Last step: applies the preferences load returned. Without stored preferences the defaults
     * are written, so the settings store exists from now on.
     */
    public static void register(WebClient midlet, Object settings) {
        // The defaults are written both when no record was stored and when apply rejects the
        // stored record.
        if (!(settings instanceof byte[] && UserOptions.apply((byte[]) settings))) {
            UserOptions.save();
        }
        // Fonts cached before the stored fontSize was applied are dropped.
        resetFonts();
    }

    /** True when the record store with this name exists (e.g. the saved session). */
    public static boolean exists(String storeName) {
        return StoreHelper.exists(storeName);
    }

    /** The system property key, or null when it is not set. */
    public static String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    // ---- text and bytes (UTF-8) ----

    /** UTF-8 bytes of s; an empty array for null. */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 support the platform's default encoding is used.
            return s.getBytes();
        }
    }

    public static byte[] encode(String s) { return toBytes(s); }

    private static String utf8(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b, off, len);
        }
    }

    /** The UTF-8 text of b, or null for null. */
    public static String toText(byte[] b) {
        return b == null ? null : utf8(b, 0, b.length);
    }

    /** The UTF-8 text of b, "" for null. */
    public static String decode(byte[] b) {
        return b == null ? "" : utf8(b, 0, b.length);
    }

    public static String decodeText(byte[] b) throws IOException { return decode(b); }

    public static String bytesToString(byte[] b) { return decode(b); }

    public static String normalize(byte[] b) { return decode(b); }

    /** s with control characters (line breaks, tabs) turned into spaces and trimmed; "" for null. */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // DEL (0x7F) is replaced as well as the characters below space.
            if (c[i] < ' ' || c[i] == 0x7F) {
                c[i] = ' ';
            }
        }
        return new String(c).trim();
    }

    /** Decodes Base64 text (whitespace and other characters are skipped; '-' '_' also accepted). */
    public static byte[] decode(char[] text) {
        // Each 4 Base64 characters give 3 bytes, and skipped characters only shrink the output, so
        // this size always has room. For "TQ==" the buffer holds 6 bytes and 1 is used.
        byte[] out = new byte[text.length * 3 / 4 + 3];
        int n = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+' || c == '-') {
                v = 62;
            } else if (c == '/' || c == '_') {
                v = 63;
            } else if (c == '=') {
                // Padding ends decoding, so any text after the first '=' is ignored.
                break;
            } else {
                continue;
            }
            // The six new bits go at the bottom. Only the low count + 8 bits are ever read, so
            // older bits that overflow the int are harmless. After an emit, count is below 8.
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                // Each emit takes the 8 bits just above the count leftover bits. For "TQ", T = 19
                // and Q = 16 give bits 1232 and count 12. The emit writes 1232 >> 4 = 77 and
                // leaves count 4. Leftover bits under 8 at the end are dropped.
                out[n++] = (byte) (bits >> count);
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /** Big-endian 4-byte int at off. */
    public static int readInt(byte[] b, int off) {
        // & 0xFF undoes the sign extension of each byte before it is shifted into place.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    /** Big-endian unsigned 2-byte value at off (0..65535; cast to short for a signed value). */
    public static int readShort(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /** Writes v big-endian as 4 bytes at off. */
    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** Appends the UTF-8 text held in len bytes at off to sb (encoding 0, the only one used). */
    public static void readString(byte[] b, int off, int len, StringBuffer sb, int encoding) {
        sb.append(utf8(b, off, len));
    }

    /** The [len:2][len bytes] string at off, as {String}. */
    public static Object[] readStringArray(byte[] b, int off) {
        // The length is the unsigned big-endian short at off, and the text starts 2 bytes later.
        return new Object[] {utf8(b, off + 2, readShort(b, off))};
    }

    /** True when both arrays hold the same bytes (two nulls match). */
    public static boolean matches(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** Splits s at every occurrence of sep; empty pieces are kept. An empty array for null. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, pos));
            // Consecutive separators give empty pieces. "a,,b" gives {"a", "", "b"}, and a
            // trailing separator gives a trailing "".
            start = pos + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The decimal number in s (surrounding spaces allowed), or -1 when s is not a number. */
    public static int parseNumber(String s) {
        try {
            // A null s throws inside the try and also gives -1. So does the text "-1", so the
            // caller cannot tell the two apart.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isSet(String s) { return !isEmpty(s); }

    public static boolean isNotEmpty(String s) { return !isEmpty(s); }

    public static boolean hasText(String s) { return !isEmpty(s); }

    /** True for null or a string of spaces only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** True when a caption is missing, so the caller shows the control's value instead. */
    public static boolean isUsable(String caption) { return isBlank(caption); }

    /** a followed by b (null counts as ""), e.g. a cut name and "..". */
    public static String joinText(String a, String b) {
        return (a == null ? "" : a) + (b == null ? "" : b);
    }

    public static String join(String a, String b) { return joinText(a, b); }

    public static String ellipsize(String s, String mark) { return joinText(s, mark); }

    /**
     * True when s can be used as a file name or path: not blank, at most 255 characters, and free
     * of control characters and of \ * ? " < > |. '/' and ':' are allowed, as full paths are
     * checked too.
     */
    public static boolean isValidName(String s) {
        if (isBlank(s) || s.length() > 255) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < ' ' || "\\*?\"<>|".indexOf(c) != -1) {
                return false;
            }
        }
        return true;
    }

    /** A byte count as "512B", "1.5KB", "10KB", "2.3MB" or "1.1GB". */
    public static String formatSize(long size) {
        if (size < 1024) {
            // Negative sizes are shown as "0B".
            return Math.max(size, 0) + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        long unit = 1024;
        int u = 0;
        // GB is the largest unit, so larger sizes stay in GB, e.g. 2048GB.
        while (u < units.length - 1 && size >= unit * 1024) {
            unit *= 1024;
            u++;
        }
        long whole = size / unit;
        if (whole < 10) {
            // The tenth digit is truncated, not rounded. 1536 gives "1.5KB" and 1997 gives
            // "1.9KB". From 10 units up only the whole part is shown.
            return whole + "." + (size % unit) * 10 / unit + units[u];
        }
        return whole + units[u];
    }

    /**
     * Formats a time in the device zone (zoneMinutes -1, the only one used): style 0 gives
     * "yyyy-MM-dd HH:mm", style 2 the time only.
     */
    public static String formatDate(int zoneMinutes, int style, long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer(16);
        if (style != 2) {
            // Calendar months count from 0, hence the +1 below.
            sb.append(c.get(Calendar.YEAR)).append('-');
            appendTwo(sb, c.get(Calendar.MONTH) + 1);
            sb.append('-');
            appendTwo(sb, c.get(Calendar.DAY_OF_MONTH));
            sb.append(' ');
        }
        appendTwo(sb, c.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwo(sb, c.get(Calendar.MINUTE));
        return sb.toString();
    }

    /** The current local time as "HH:mm". */
    public static String formatClock() {
        return formatDate(-1, 2, System.currentTimeMillis());
    }

    private static void appendTwo(StringBuffer sb, int v) {
        if (v < 10) {
            sb.append('0');
        }
        sb.append(v);
    }

    /** Image-cache key of a resource drawn at w x h: name hash in the high word, size below. */
    public static Long cacheKey(String name, int w, int h) {
        long hash = name == null ? 0 : name.hashCode();
        // The hashCode is sign-extended to long, and the shift puts it in the high 32 bits. w and
        // h keep only their low 16 bits. For example, hash 1 at 20 x 10 gives (1 << 32) | (20 <<
        // 16) | 10.
        return new Long((hash << 32) | ((long) (w & 0xFFFF) << 16) | (h & 0xFFFF));
    }

    // ---- bits ----

    /** True when any bit of mask is set in value. */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static boolean hasBit(int value, int mask) { return hasFlag(value, mask); }

    /** value with the bits of mask cleared. */
    public static int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    // ---- element predicates ----

    /**
     * Text link (4/0): its record has the 4-byte link prefix before the text fields, it may break
     * over several cells, and its style sits at +4+8.
     */
    public static boolean isLinkText(int code, int sub) {
        return code == 4 && sub == 0;
    }

    public static boolean isChecked(int code, int sub) { return isLinkText(code, sub); }

    public static boolean isBreak(int code, int sub) { return isLinkText(code, sub); }

    public static boolean isWrappedText(int code, int sub) { return isLinkText(code, sub); }

    /** Plain text or a link. */
    public static boolean isText(int code) {
        return code == 0 || code == 4;
    }

    /** Elements that carry a text record: plain text and text links. */
    public static boolean hasText(int code, int sub) {
        return code == 0 || isLinkText(code, sub);
    }

    /** Elements that take focus: links, controls except hidden fields, deltas, nodes, rows. */
    public static boolean isFocusable(int code, int sub) {
        switch (code) {
            case 4:
            case 13:
            case 44:
            case 45:
            case -120:
            case -121:
            case -124:
                return true;
            case 12:
                // Subtype 7 is the hidden field, which takes no focus.
                return sub != 7;
            default:
                return false;
        }
    }

    public static boolean isSelectable(int code, int sub) { return isFocusable(code, sub); }

    /** A picture (code 6). */
    public static boolean isImage(int code) {
        return code == 6;
    }

    /** An image link (4/6). */
    public static boolean isImageLink(int code, int sub) {
        return code == 4 && sub == 6;
    }

    /** A form control (12); controls also get one spare pixel around their repaint area. */
    public static boolean isFormLink(int code, int sub) {
        return code == 12;
    }

    public static boolean isSpaced(int code, int sub) { return isFormLink(code, sub); }

    /**
     * Elements that paint their own field or highlight (inputs, selects, address rows, list rows),
     * so the focus frame gets no inner fill.
     */
    public static boolean isEmptyRange(int code, int sub) {
        if (code == -120 || code == -121) {
            return true;
        }
        return code == 12 && (sub == 0 || sub == 1 || sub == 14 || sub == 18 || sub == -120);
    }

    /** Form inputs the user can type or pick into: every control except hidden fields. */
    public static boolean isInputItem(int code, int sub) {
        return code == 12 && sub != 7;
    }

    // ---- page (MediaItem) helpers ----

    /** True when the item has no row tables, so painting scans every element. */
    public static boolean isMultiLine(MediaItem item) {
        return item.rowCount == 0;
    }

    /**
     * True when elements a and b are links (code 4) of the same link record, i.e. pieces of one
     * link run. Indexes outside [0, count) give false.
     */
    public static boolean isSameRun(MediaItem item, int a, int b) {
        // The index checks come first so that codes and offsets are only read in range. The link
        // record is identified by the int at each element's offset.
        return a >= 0 && b >= 0 && a < item.childCount && b < item.childCount
                && item.codes[a] == 4 && item.codes[b] == 4
                && readInt(item.data, item.offsets[a]) == readInt(item.data, item.offsets[b]);
    }

    public static boolean canMerge(MediaItem item, int a, int b) { return isSameRun(item, a, b); }

    public static boolean sameLink(MediaItem item, int a, int b) { return isSameRun(item, a, b); }

    public static boolean sameGroup(MediaItem item, int a, int b) { return isSameRun(item, a, b); }

    public static boolean canMove(MediaItem item, int from, int to) { return isSameRun(item, from, to); }

    /** True when the item holds laid-out text (text chunks). */
    public static boolean hasTextLayout(MediaItem item) {
        return item.texts.size() > 0;
    }

    /**
     * True when elements may lie under others (filled boxes or groups), so a hit test must
     * collect every hit instead of stopping at the first.
     */
    public static boolean hasMoreRegions(MediaItem item) {
        for (int i = 0; i < item.childCount; i++) {
            // Codes 11 and 14 are the filled boxes and groups that may cover other elements.
            if (item.codes[i] == 11 || item.codes[i] == 14) {
                return true;
            }
        }
        return false;
    }

    /** Images fill their cells by tiling, except on a zoomed (scaled) page. */
    public static boolean needsTile(MediaItem item) {
        return !item.isZoomed();
    }

    public static boolean isLocked(MediaItem item) { return item.isLocked(); }

    /** The int (colour or style) at off in data, or -1 when data is missing or too short. */
    public static int findStyle(byte[] data, int off) {
        if (data == null || off < 0 || off + 4 > data.length) {
            return -1;
        }
        return readInt(data, off);
    }

    /**
     * How the focused control's form is sent: 1 = multipart (a file or photo field of the form
     * has a value), 0 = URL-encoded.
     */
    public static byte submitMode(MediaItem item) {
        // Uses the focused link's element, so item.selected must point at a valid link. Its index
        // is the form number that the controls share.
        int form = ((Message) item.elements.elementAt(item.links[item.selected])).index;
        for (int i = 0; i < item.elements.size(); i++) {
            Message m = (Message) item.elements.elementAt(i);
            // Only subtypes 61 and 62 with a non-empty value switch the form to multipart.
            if (m.type == 12 && m.index == form && (m.subtype == 61 || m.subtype == 62) && !isEmpty(m.name)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Form values of an ext form (bookmarks, file and download dialogs): field name → value of
     * the controls (type 12). Text, password, textarea and hidden fields give their text; radios
     * and checkboxes only when checked; a select gives the value of its chosen option.
     */
    public static Hashtable getFormValues(MediaItem item) {
        Hashtable values = new Hashtable();
        for (int i = 0; i < item.elements.size(); i++) {
            Message m = (Message) item.elements.elementAt(i);
            String value = m.type == 12 ? fieldValue(m) : null;
            if (value != null) {
                // The key is the control's data read as UTF-8. A later control with the same name
                // replaces the earlier value.
                values.put(toText(m.data), value);
            }
        }
        return values;
    }

    public static Hashtable parseParams(MediaItem item) { return getFormValues(item); }

    /** The value a control sends, or null when it sends none. */
    private static String fieldValue(Message m) {
        switch (m.subtype) {
            case 0:
            case 1:
            case 7:
            case 18:
                // A missing value is sent as "", not skipped.
                return m.name == null ? "" : m.name;
            case 2:
            case 3:
                // For radios and checkboxes, dirty is the checked state. Unchecked ones send
                // nothing.
                return !m.dirty ? null : m.name == null ? "" : m.name;
            case 14:
                // options are {label, Boolean checked, value}; iv[0] is the chosen one
                return (String) ((Object[]) m.items.elementAt(m.iv[0] & 0xFF))[2];
            default:
                return null;
        }
    }

    // ---- rectangles ----

    /** True when point (x, y) lies in the rectangle (rx, ry, rw, rh). */
    public static boolean hitTest(int x, int y, int rx, int ry, int rw, int rh) {
        // The right and bottom edges are exclusive, so a rectangle of width or height 0 is never
        // hit.
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    public static boolean contains(int x, int y, int rx, int ry, int rw, int rh) {
        return hitTest(x, y, rx, ry, rw, rh);
    }

    /** True when (x, y) is within 10 px of (px, py), i.e. a tap rather than a drag. */
    public static boolean isNear(int x, int y, int px, int py) {
        // The 10 px limit is inclusive on each axis separately, so the near area is a square, not
        // a circle.
        return Math.abs(x - px) <= 10 && Math.abs(y - py) <= 10;
    }

    /** True when two rectangles (x, y, w, h) overlap; empty or negative sizes never overlap. */
    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // The comparisons are strict, so rectangles that only share an edge do not overlap.
        return aw > 0 && ah > 0 && bw > 0 && bh > 0
                && ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return intersects(ax, ay, aw, ah, bx, by, bw, bh);
    }

    public static boolean isInside(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return intersects(ax, ay, aw, ah, bx, by, bw, bh);
    }

    public static boolean paintSlot(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
        return intersects(x, y, w, h, vx, vy, vw, vh);
    }

    /**
     * Writes the intersection of two rectangles to out as {x, y, w, h} and returns true, or returns
     * false (out untouched) when they do not overlap.
     */
    public static boolean intersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh, int[] out) {
        if (!intersects(ax, ay, aw, ah, bx, by, bw, bh)) {
            return false;
        }
        out[0] = Math.max(ax, bx);
        out[1] = Math.max(ay, by);
        // The overlap test above guarantees that both sizes written here are positive.
        out[2] = Math.min(ax + aw, bx + bw) - out[0];
        out[3] = Math.min(ay + ah, by + bh) - out[1];
        return true;
    }

    public static boolean intersectRect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh, int[] out) {
        return intersect(ax, ay, aw, ah, bx, by, bw, bh, out);
    }

    /** intersect for rectangles held as {x, y, w, h} arrays. */
    public static boolean intersects(int[] a, int[] b, int[] out) {
        return intersect(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3], out);
    }

    public static boolean clipRect(int[] a, int[] b, int[] out) { return intersects(a, b, out); }

    // ---- touch drag velocity ----

    /** Forgets the recorded touch points and the velocity. */
    public static void resetDrag() {
        trackCount = 0;
        trackHead = 0;
        velocityX = 0;
        velocityY = 0;
    }

    /** Starts a new drag at (x, y). */
    public static void startDrag(int x, int y, long time) {
        resetDrag();
        recordTouch(x, y, time);
    }

    /** Adds a touch point of the current drag (the last TRACK_SIZE points are kept). */
    public static void recordTouch(int x, int y, long time) {
        trackX[trackHead] = x;
        trackY[trackHead] = y;
        trackTime[trackHead] = time;
        // Once TRACK_SIZE points are kept, each new point overwrites the oldest one.
        trackHead = (trackHead + 1) % TRACK_SIZE;
        if (trackCount < TRACK_SIZE) {
            trackCount++;
        }
    }

    /**
     * Sets velocityX/velocityY (pixels per 50 ms frame) from the recorded points of the last
     * maxAge ms. Points before a pause of more than 100 ms are ignored, so a drag that stopped
     * before the release does not fling.
     */
    public static void computeVelocity(int maxAge) {
        velocityX = 0;
        velocityY = 0;
        // A single point, or none, gives no velocity, so a tap never flings.
        if (trackCount < 2) {
            return;
        }
        // Java's % keeps the sign of a negative operand, so TRACK_SIZE is added first. With
        // trackHead 0 the newest point is slot 9.
        int newest = (trackHead - 1 + TRACK_SIZE) % TRACK_SIZE;
        long now = trackTime[newest];
        int oldest = newest;
        for (int n = 1; n < trackCount; n++) {
            // Walks back from the newest point. next is the point recorded just after idx, so the
            // gap it checks is between neighbours.
            int idx = (newest - n + TRACK_SIZE) % TRACK_SIZE;
            int next = (idx + 1) % TRACK_SIZE;
            // The walk stops at the first point older than maxAge or followed by a pause over 100
            // ms. Points before that pause never count toward the fling.
            if (now - trackTime[idx] > maxAge || trackTime[next] - trackTime[idx] > 100) {
                break;
            }
            oldest = idx;
        }
        long dt = now - trackTime[oldest];
        // All kept points can share one timestamp. This guard keeps the division below from
        // dividing by zero.
        if (dt <= 0) {
            return;
        }
        // 50L makes the math long. For example, 120 px in 200 ms gives 120 * 50 / 200 = 30 px per
        // frame. Integer division truncates toward zero.
        velocityX = (int) ((trackX[newest] - trackX[oldest]) * 50L / dt);
        velocityY = (int) ((trackY[newest] - trackY[oldest]) * 50L / dt);
    }

    // ---- fonts by style id ----

    /** Drops the cached fonts, so they are rebuilt with the current UserOptions.fontSize. */
    public static void resetFonts() {
        // A new array is used instead of clearing in place, so a lookup still holding the old
        // array finishes on it.
        fonts = new Font[STYLE_COUNT];
    }

    public static void resetClip() { resetFonts(); }

    /**
     * The Font of a style id, or null for an id outside 0..63. Bits 0-1: size (0 = the size set in
     * UserOptions.fontSize, 1 small, 2 medium, 3 large); 4 bold; 8 italic; 16 underlined; 32
     * monospace.
     */
    public static Font lookupFont(int style) {
        if (style < 0 || style >= STYLE_COUNT) {
            return null;
        }
        // resetFonts swaps in a new array instead of clearing this one. The local reference makes
        // the store and the return below use the same array.
        Font[] cache = fonts;
        if (cache[style] == null) {
            // size 0 indexes SIZES with UserOptions.fontSize, so fontSize must stay 0..2. For
            // example, style 37 (32 + 4 + 1) is a monospace, bold, small font.
            int size = style & 3;
            // bold, italic and underline bits shifted down are Font.STYLE_BOLD/ITALIC/UNDERLINED
            cache[style] = Font.getFont((style & 32) != 0 ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM,
                    (style >> 2) & 7, SIZES[size == 0 ? UserOptions.fontSize : size - 1]);
        }
        return cache[style];
    }

    public static Font fontFor(int style) { return lookupFont(style); }

    /** The Font of a style id; the default style's font for an invalid id. */
    public static Font getFont(int style) {
        Font f = lookupFont(style);
        return f != null ? f : lookupFont(0);
    }

    /** Height of one text line in the style. */
    public static int lineHeight(int style) {
        return getFont(style).getHeight();
    }

    public static int fontHeight(int style) { return lineHeight(style); }

    /** Width of s in the style. */
    public static int textWidth(int style, String s) {
        return s == null ? 0 : getFont(style).stringWidth(s);
    }

    public static int textWidth(int style, char[] chars) {
        return chars == null ? 0 : textWidth(style, chars, 0, chars.length);
    }

    /** Width of len characters from off in the style. */
    public static int textWidth(int style, char[] chars, int off, int len) {
        if (chars == null || len <= 0 || off < 0 || off + len > chars.length) {
            return 0;
        }
        return getFont(style).charsWidth(chars, off, len);
    }

    public static int stringWidth(int style, String s) { return textWidth(style, s); }

    public static int measureWidth(int style, String s) { return textWidth(style, s); }

    /** The Font behind a measuring context (a Font, or an Integer style id), or null. */
    public static Font resolveSource(Object source) {
        if (source instanceof Font) {
            return (Font) source;
        }
        if (source instanceof Integer) {
            return lookupFont(((Integer) source).intValue());
        }
        return null;
    }

    /** Metrics of a measuring context (a Font or a style id); the default style's font otherwise. */
    private static Font fontOf(Object context) {
        Font f = resolveSource(context);
        return f != null ? f : getFont(0);
    }

    /** Width of one character in a measuring context (a Font or a style id). */
    public static int charWidth(Object context, char c) {
        return fontOf(context).charWidth(c);
    }

    /** Line height of a measuring context (a Font or a style id). */
    public static int measureHeight(Object context) {
        return fontOf(context).getHeight();
    }

    /** Metrics for text drawn with font: the font itself, or the default style's font for null. */
    public static Font getMetrics(Font font) {
        return fontOf(font);
    }

    /** Line height from getMetrics. */
    public static int getHeight(Font metrics) {
        return metrics.getHeight();
    }

    /** Width of s from getMetrics. */
    public static int measureText(Font metrics, String s) {
        return metrics.stringWidth(s);
    }

    /**
     * Number of leading characters of s to show in width pixels: all of them when s fits, else as
     * many as fit together with the ".." the caller appends.
     */
    public static int fitLength(String s, int width, int style) {
        return s == null ? 0 : cut(getFont(style), s, width, "..");
    }

    public static int fitText(String s, int width, int style) { return fitLength(s, width, style); }

    /** s when it fits in width, else its longest prefix that fits followed by suffix. */
    public static String truncate(String s, int width, int style, String suffix) {
        if (s == null) {
            return "";
        }
        int n = cut(getFont(style), s, width, suffix);
        return n == s.length() ? s : s.substring(0, n) + suffix;
    }

    /** truncate with ".." for a null mark. */
    public static String ellipsize(String s, int width, int style, String mark) {
        return truncate(s, width, style, mark == null ? ".." : mark);
    }

    /** s.length() when s fits in width, else how many leading characters fit together with mark. */
    private static int cut(Font f, String s, int width, String mark) {
        if (f.stringWidth(s) <= width) {
            return s.length();
        }
        // When the mark is wider than width the budget goes negative. The prefix is then 0, and
        // truncate returns the suffix alone.
        return prefixFitting(f, s, width - f.stringWidth(mark));
    }

    /**
     * Number of characters of s for the first line of width pixels. With words set the line ends
     * after the last space that fits, when there is one. A line break ends the line; at least one
     * character is taken. font, when not null, is used instead of the style's font.
     */
    public static int wrapLength(String s, int width, Font font, int style, boolean words) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        Font f = font != null ? font : getFont(style);
        int len = s.length();
        int nl = s.indexOf('\n');
        if (nl != -1) {
            len = nl + 1;
        }
        // The line is measured up to and including the first line break, so the break ends the
        // line at most.
        int fit = prefixFitting(f, s.substring(0, len), width);
        if (fit >= len) {
            return len;
        }
        // Taking at least one character lets a caller that loops over lines always move on, even
        // when width is narrower than the first character.
        if (fit == 0) {
            return 1;
        }
        if (words) {
            // charAt(fit) is the first character that does not fit. A space there or earlier lets
            // the line end just after that space, with the space included. A space at index 0 is
            // not used. Without a space the line breaks mid-word at fit.
            for (int i = fit; i > 0; i--) {
                if (s.charAt(i) == ' ') {
                    return i + 1;
                }
            }
        }
        return fit;
    }

    private static int prefixFitting(Font f, String s, int width) {
        int w = 0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            w += f.charWidth(s.charAt(i));
            // Returns the index of the character that overflows, i.e. how many characters fit.
            if (w > width) {
                return i;
            }
        }
        return n;
    }

    // ---- misc ----

    /** History length of a window (UserOptions.maxPages). */
    public static int getMaxPages() {
        return UserOptions.maxPages;
    }

    /** Runs the garbage collector (after pages or images are released). */
    public static void collectGarbage() {
        System.gc();
    }

    /** After a bulk copy: frees the copy buffers and lets other threads run. */
    public static void flushAll() {
        System.gc();
        // The yield lets threads waiting during the copy run before the caller goes on.
        Thread.yield();
    }

    /** Sleeps for ms milliseconds; an interrupt just ends the sleep. */
    public static void pause(long ms) {
        try {
            // The interrupt is swallowed, and Thread.sleep clears the interrupted flag when it
            // throws.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * A copy of image with every pixel at the given alpha (0..255), e.g. a translucent highlight
     * tile. Returns the image itself when its pixels cannot be read.
     */
    public static Image scaleImage(int alpha, Image image) {
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                // alpha replaces each pixel's own alpha, so transparent pixels become translucent
                // too. Only 0..255 keeps the colour bits intact.
                rgb[i] = (rgb[i] & 0xFFFFFF) | (alpha << 24);
            }
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Throwable t) {
            return image;
        }
    }
}
