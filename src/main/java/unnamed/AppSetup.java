package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers of the browser: start-up steps, text and byte codecs, element predicates of the
 * page model, rectangle tests, touch velocity, fonts by style id, and form value collection.
 * FileUtils extends it, so every FileUtils.x call lands here.
 */
public class AppSetup {

    // ---- style ids (see fontFor): bits 0-1 size, then bold, italic, underline, monospace ----

    /** Size bits of a style id; 0 means the size chosen in UserOptions.fontSize. */
    public static final int STYLE_SIZE_MASK = 3;
    public static final int STYLE_SMALL = 1;
    public static final int STYLE_MEDIUM = 2;
    public static final int STYLE_LARGE = 3;
    public static final int STYLE_BOLD = 4;
    public static final int STYLE_ITALIC = 8;
    public static final int STYLE_UNDERLINE = 16;
    public static final int STYLE_MONO = 32;
    private static final int STYLE_COUNT = 64;

    /** File API found at start: 0 = JSR-75 FileConnection, -1 = none (see FileBrowser roots). */
    public static int fileApi = -1;
    /** Vendor variant of the file API; 0 = standard paths. */
    public static int fileApiVariant;
    /** MIDlet-Version of the running suite, read by register. */
    public static String appVersion;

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
    private static final int FRAME_MS = 50;
    private static final int PAUSE_MS = 100;
    private static final int TAP_SLOP = 10;
    private static final int[] trackX = new int[TRACK_SIZE];
    private static final int[] trackY = new int[TRACK_SIZE];
    private static final long[] trackTime = new long[TRACK_SIZE];
    private static int trackCount;
    private static int trackHead;

    private static Font[] fonts = new Font[STYLE_COUNT];

    // =====================================================================================
    // start-up (WebClient.startApp)
    // =====================================================================================

    /** First start-up step: detects the file API and resets the shared static state. */
    public static void initialize() {
        fileApi = detectFileApi();
        fileApiVariant = 0;
        state = 0;
        activeIndex = -1;
        clockText = "";
        lastClockMillis = 0L;
        resetDrag();
        resetFonts();
        try {
            blankImage = Image.createImage(1, 1);
        } catch (Throwable t) {
            blankImage = null;
        }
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
        if (record == null && canvas != null && canvas.getWidth() > 0 && canvas.getWidth() < 176) {
            UserOptions.fontSize = 0;
        }
        return record;
    }

    /**
     * Last step: records the suite version and applies the preferences load returned. Without
     * stored preferences the defaults are written, so the settings store exists from now on.
     */
    public static void register(WebClient midlet, Object settings) {
        if (midlet != null) {
            try {
                appVersion = midlet.getAppProperty("MIDlet-Version");
            } catch (Throwable t) {
                appVersion = null;
            }
        }
        boolean applied = settings instanceof byte[] && UserOptions.apply((byte[]) settings);
        if (!applied) {
            UserOptions.save();
        }
        resetFonts();
    }

    /** True when the record store with this name exists (e.g. the saved session). */
    public static boolean exists(String storeName) {
        try {
            return StoreHelper.exists(storeName);
        } catch (Throwable t) {
            return false;
        }
    }

    private static int detectFileApi() {
        if (getSystemProperty("microedition.io.file.FileConnection.version") != null) {
            return 0;
        }
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            return 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** System.getProperty that returns null instead of throwing. */
    public static String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    // =====================================================================================
    // text and bytes (UTF-8)
    // =====================================================================================

    /** UTF-8 bytes of s; an empty array for null. */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** Same as toBytes: UTF-8 bytes of s. */
    public static byte[] encode(String s) {
        return toBytes(s);
    }

    /** The UTF-8 text of b, or null for null. */
    public static String toText(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /** The UTF-8 text of b ("" for null); throws when the encoding is not supported. */
    public static String decodeText(byte[] b) throws IOException {
        if (b == null) {
            return "";
        }
        return new String(b, "UTF-8");
    }

    /** The UTF-8 text of b, "" for null. */
    public static String decode(byte[] b) {
        String s = toText(b);
        return s == null ? "" : s;
    }

    /** The UTF-8 text of b, "" for null. */
    public static String bytesToString(byte[] b) {
        return decode(b);
    }

    /** The UTF-8 text of b, "" for null. */
    public static String normalize(byte[] b) {
        return decode(b);
    }

    /** s with control characters (line breaks, tabs) turned into spaces and trimmed; "" for null. */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < ' ' || c == 0x7F) {
                if (sb == null) {
                    sb = new StringBuffer(s);
                }
                sb.setCharAt(i, ' ');
            }
        }
        return (sb == null ? s : sb.toString()).trim();
    }

    /** Decodes Base64 text (whitespace and other characters are skipped; '-' '_' also accepted). */
    public static byte[] decode(char[] text) {
        if (text == null) {
            return new byte[0];
        }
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
                break;
            } else {
                continue;
            }
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[n++] = (byte) (bits >> count);
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /** Big-endian 4-byte int at off. */
    public static int readInt(byte[] b, int off) {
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

    /**
     * Appends the text held in len bytes at off to sb. Encoding 0 is UTF-8; any other value reads
     * one character per byte (ISO-8859-1).
     */
    public static void readString(byte[] b, int off, int len, StringBuffer sb, int encoding) {
        if (b == null || len <= 0) {
            return;
        }
        if (off + len > b.length) {
            len = b.length - off;
        }
        if (encoding == 0) {
            try {
                sb.append(new String(b, off, len, "UTF-8"));
                return;
            } catch (UnsupportedEncodingException e) {
            }
        }
        for (int i = 0; i < len; i++) {
            sb.append((char) (b[off + i] & 0xFF));
        }
    }

    /**
     * Reads a [len:2][len bytes] string at off. Returns {String text, Integer offset after it};
     * text is null when the bytes are not there.
     */
    public static Object[] readStringArray(byte[] b, int off) {
        Object[] result = new Object[] {null, new Integer(off)};
        if (b == null || off < 0 || off + 2 > b.length) {
            return result;
        }
        int len = readShort(b, off);
        StringBuffer sb = new StringBuffer(len);
        readString(b, off + 2, len, sb, 0);
        result[0] = sb.toString();
        result[1] = new Integer(off + 2 + len);
        return result;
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
        if (sep == null || sep.length() == 0) {
            return new String[] {s};
        }
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, pos));
            start = pos + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The decimal number in s (surrounding spaces allowed), or -1 when s is not a number. */
    public static int parseNumber(String s) {
        if (s == null) {
            return -1;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when s has at least one character. */
    public static boolean isSet(String s) {
        return !isEmpty(s);
    }

    /** True when s has at least one character. */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** True when s has at least one character. */
    public static boolean hasText(String s) {
        return !isEmpty(s);
    }

    /** True for null or a string of spaces only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * True when a caption is missing (null or blank), so the caller shows the control's value
     * instead of its caption.
     */
    public static boolean isUsable(String caption) {
        return isBlank(caption);
    }

    /** a followed by b (null counts as ""). */
    public static String joinText(String a, String b) {
        return (a == null ? "" : a) + (b == null ? "" : b);
    }

    /** a followed by b, e.g. a cut name and "..". */
    public static String join(String a, String b) {
        return joinText(a, b);
    }

    /** s followed by the ellipsis mark (s is already cut by fitLength). */
    public static String ellipsize(String s, String mark) {
        return joinText(s, mark);
    }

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
        if (size < 0) {
            size = 0;
        }
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        long unit = 1024;
        int u = 0;
        while (u < units.length - 1 && size >= unit * 1024) {
            unit *= 1024;
            u++;
        }
        long whole = size / unit;
        if (whole < 10) {
            long tenth = (size % unit) * 10 / unit;
            return whole + "." + tenth + units[u];
        }
        return whole + units[u];
    }

    /**
     * Formats a time. zoneMinutes is the offset from GMT in minutes, -1 for the device zone. Style
     * 0 gives "yyyy-MM-dd HH:mm", 1 the date only, 2 the time only.
     */
    public static String formatDate(int zoneMinutes, int style, long millis) {
        Calendar c;
        if (zoneMinutes == -1) {
            c = Calendar.getInstance();
        } else {
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            millis += zoneMinutes * 60000L;
        }
        c.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer(16);
        if (style != 2) {
            sb.append(c.get(Calendar.YEAR)).append('-');
            appendTwo(sb, c.get(Calendar.MONTH) + 1);
            sb.append('-');
            appendTwo(sb, c.get(Calendar.DAY_OF_MONTH));
        }
        if (style != 1) {
            if (style != 2) {
                sb.append(' ');
            }
            appendTwo(sb, c.get(Calendar.HOUR_OF_DAY));
            sb.append(':');
            appendTwo(sb, c.get(Calendar.MINUTE));
        }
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
        return new Long((hash << 32) | ((long) (w & 0xFFFF) << 16) | (h & 0xFFFF));
    }

    // =====================================================================================
    // bits
    // =====================================================================================

    /** True when any bit of mask is set in value. */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    /** True when any bit of mask is set in value. */
    public static boolean hasBit(int value, int mask) {
        return (value & mask) != 0;
    }

    /** value with the bits of mask cleared. */
    public static int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    // =====================================================================================
    // element predicates (document-model.md §5, §13)
    // =====================================================================================

    /** Text link (4/0): its record has the 4-byte link prefix before the text fields. */
    public static boolean isLinkText(int code, int sub) {
        return code == 4 && sub == 0;
    }

    /** Same as isLinkText. */
    public static boolean isChecked(int code, int sub) {
        return isLinkText(code, sub);
    }

    /** Same as isLinkText: link text may break over several cells. */
    public static boolean isBreak(int code, int sub) {
        return isLinkText(code, sub);
    }

    /** Wrapped text boxes: only link text (its style sits at +4+8). */
    public static boolean isWrappedText(int code, int sub) {
        return isLinkText(code, sub);
    }

    /** Plain text or a link. */
    public static boolean isText(int code) {
        return code == 0 || code == 4;
    }

    /** Elements that carry a text record: plain text and text links. */
    public static boolean hasText(int code, int sub) {
        return code == 0 || (code == 4 && sub == 0);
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
                return sub != 7;
            default:
                return false;
        }
    }

    /** Same as isFocusable. */
    public static boolean isSelectable(int code, int sub) {
        return isFocusable(code, sub);
    }

    /** A picture (code 6). */
    public static boolean isImage(int code) {
        return code == 6;
    }

    /** An image link (4/6). */
    public static boolean isImageLink(int code, int sub) {
        return code == 4 && sub == 6;
    }

    /** A form control (12). */
    public static boolean isFormLink(int code, int sub) {
        return code == 12;
    }

    /** Controls get one spare pixel around their repaint area. */
    public static boolean isSpaced(int code, int sub) {
        return code == 12;
    }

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

    // =====================================================================================
    // page (MediaItem) helpers
    // =====================================================================================

    /** True when the item has no row tables, so painting scans every element. */
    public static boolean isMultiLine(MediaItem item) {
        return item.rowCount == 0;
    }

    /**
     * True when elements a and b are links (code 4) of the same link record, i.e. pieces of one
     * link run. Indexes outside [0, count) give false.
     */
    public static boolean isSameRun(MediaItem item, int a, int b) {
        if (item == null || item.data == null || a < 0 || b < 0 || a >= item.childCount || b >= item.childCount) {
            return false;
        }
        if (item.codes[a] != 4 || item.codes[b] != 4) {
            return false;
        }
        if (a == b) {
            return true;
        }
        int oa = item.offsets[a];
        int ob = item.offsets[b];
        byte[] data = item.data;
        if (oa < 0 || ob < 0 || oa + 4 > data.length || ob + 4 > data.length) {
            return false;
        }
        return readInt(data, oa) == readInt(data, ob);
    }

    /** Same as isSameRun (merging the cells of one link). */
    public static boolean canMerge(MediaItem item, int a, int b) {
        return isSameRun(item, a, b);
    }

    /** Same as isSameRun. */
    public static boolean sameLink(MediaItem item, int a, int b) {
        return isSameRun(item, a, b);
    }

    /** Same as isSameRun. */
    public static boolean sameGroup(MediaItem item, int a, int b) {
        return isSameRun(item, a, b);
    }

    /** Key navigation steps over the other pieces of the same link run. */
    public static boolean canMove(MediaItem item, int from, int to) {
        return isSameRun(item, from, to);
    }

    /** True when the item holds laid-out text (text chunks). */
    public static boolean hasTextLayout(MediaItem item) {
        return item != null && item.texts != null && item.texts.size() > 0;
    }

    /**
     * True when elements may lie under others (filled boxes or groups), so a hit test must
     * collect every hit instead of stopping at the first.
     */
    public static boolean hasMoreRegions(MediaItem item) {
        for (int i = 0; i < item.childCount; i++) {
            byte c = item.codes[i];
            if (c == 11 || c == 14) {
                return true;
            }
        }
        return false;
    }

    /** Images fill their cells by tiling, except on a zoomed (scaled) page. */
    public static boolean needsTile(MediaItem item) {
        return !item.isZoomed();
    }

    /** True when the item is locked (lockFlags bit 1). */
    public static boolean isLocked(MediaItem item) {
        return item != null && hasFlag(item.lockFlags, 1);
    }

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
        if (item == null || item.elements == null || item.selected < 0 || item.selected >= item.childCount) {
            return 0;
        }
        int form;
        try {
            form = ((Message) item.elements.elementAt(item.links[item.selected])).index;
        } catch (Exception e) {
            return 0;
        }
        for (int i = 0, n = item.elements.size(); i < n; i++) {
            Object o = item.elements.elementAt(i);
            if (o instanceof Message) {
                Message m = (Message) o;
                if (m.type == 12 && m.index == form && (m.subtype == 61 || m.subtype == 62) && !isEmpty(m.name)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Form values of the item: field name (text of data) → value, over the controls (type 12) in
     * elements. Text, password, textarea, hidden and upload fields give their text; checkboxes and
     * radios only when checked (checkboxes of one name are joined with ','); a select gives the
     * value of its chosen option.
     */
    public static Hashtable getFormValues(MediaItem item) {
        Hashtable values = new Hashtable();
        if (item == null || item.elements == null) {
            return values;
        }
        for (int i = 0, n = item.elements.size(); i < n; i++) {
            Object o = item.elements.elementAt(i);
            if (!(o instanceof Message)) {
                continue;
            }
            Message m = (Message) o;
            if (m.type != 12) {
                continue;
            }
            String key = toText(m.data);
            if (isEmpty(key)) {
                continue;
            }
            String value = fieldValue(m);
            if (value == null) {
                continue;
            }
            String old = (String) values.get(key);
            values.put(key, old != null && m.subtype == 2 ? old + "," + value : value);
        }
        return values;
    }

    /** Same as getFormValues. */
    public static Hashtable parseParams(MediaItem item) {
        return getFormValues(item);
    }

    private static String fieldValue(Message m) {
        switch (m.subtype) {
            case 0:
            case 1:
            case 7:
            case 18:
            case 61:
            case 62:
                return m.name == null ? "" : m.name;
            case 2:
            case 3:
                return m.dirty ? (m.name == null ? "" : m.name) : null;
            case 14:
                return selectValue(m);
            case 30:
            case 31:
                return checkedValues(m.items);
            default:
                return null;
        }
    }

    private static String selectValue(Message m) {
        Vector options = m.items;
        if (options == null || options.size() == 0) {
            return null;
        }
        if (m.buffer != null && m.buffer.length > 0 && m.buffer[0] != 0) {
            return checkedValues(options);
        }
        int chosen = -1;
        if (m.iv != null && m.iv.length > 0) {
            chosen = m.iv[0] & 0xFF;
        }
        if (chosen < 0 || chosen >= options.size()) {
            chosen = 0;
            for (int i = 0; i < options.size(); i++) {
                Object[] opt = (Object[]) options.elementAt(i);
                if (Boolean.TRUE.equals(opt[1])) {
                    chosen = i;
                    break;
                }
            }
        }
        return optionValue((Object[]) options.elementAt(chosen));
    }

    private static String checkedValues(Vector options) {
        if (options == null) {
            return null;
        }
        StringBuffer sb = null;
        for (int i = 0; i < options.size(); i++) {
            Object[] opt = (Object[]) options.elementAt(i);
            if (opt != null && Boolean.TRUE.equals(opt[1])) {
                if (sb == null) {
                    sb = new StringBuffer();
                } else {
                    sb.append(',');
                }
                sb.append(optionValue(opt));
            }
        }
        return sb == null ? null : sb.toString();
    }

    /** Option entries are {String label, Boolean checked, String value}; no value means the label. */
    private static String optionValue(Object[] opt) {
        if (opt == null) {
            return "";
        }
        Object v = opt.length > 2 ? opt[2] : null;
        if (v == null) {
            v = opt[0];
        }
        return v == null ? "" : v.toString();
    }

    // =====================================================================================
    // rectangles
    // =====================================================================================

    /** True when point (x, y) lies in the rectangle (rx, ry, rw, rh). */
    public static boolean hitTest(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    /** Same as hitTest. */
    public static boolean contains(int x, int y, int rx, int ry, int rw, int rh) {
        return hitTest(x, y, rx, ry, rw, rh);
    }

    /** True when (x, y) is within the tap slop of (px, py), i.e. a tap rather than a drag. */
    public static boolean isNear(int x, int y, int px, int py) {
        return Math.abs(x - px) <= TAP_SLOP && Math.abs(y - py) <= TAP_SLOP;
    }

    /** True when two rectangles (x, y, w, h) overlap; empty or negative sizes never overlap. */
    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return aw > 0 && ah > 0 && bw > 0 && bh > 0
                && ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    /** Same as intersects. */
    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return intersects(ax, ay, aw, ah, bx, by, bw, bh);
    }

    /** True when the bounds are (at least partly) inside the view rectangle. */
    public static boolean isInside(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return intersects(ax, ay, aw, ah, bx, by, bw, bh);
    }

    /** True when an image cell (x, y, w, h) is visible in the view (vx, vy, vw, vh). */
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
        int x = Math.max(ax, bx);
        int y = Math.max(ay, by);
        if (out != null) {
            out[0] = x;
            out[1] = y;
            out[2] = Math.min(ax + aw, bx + bw) - x;
            out[3] = Math.min(ay + ah, by + bh) - y;
        }
        return true;
    }

    /** Same as intersect. */
    public static boolean intersectRect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh, int[] out) {
        return intersect(ax, ay, aw, ah, bx, by, bw, bh, out);
    }

    /** intersect for rectangles held as {x, y, w, h} arrays. */
    public static boolean intersects(int[] a, int[] b, int[] out) {
        return intersect(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3], out);
    }

    /** Clips rectangle a to b into out; false when nothing is left. */
    public static boolean clipRect(int[] a, int[] b, int[] out) {
        return intersects(a, b, out);
    }

    // =====================================================================================
    // touch drag velocity
    // =====================================================================================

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
        if (trackCount < 2) {
            return;
        }
        int newest = (trackHead - 1 + TRACK_SIZE) % TRACK_SIZE;
        long now = trackTime[newest];
        int oldest = newest;
        for (int n = 1; n < trackCount; n++) {
            int idx = (newest - n + TRACK_SIZE) % TRACK_SIZE;
            int next = (idx + 1) % TRACK_SIZE;
            if (now - trackTime[idx] > maxAge || trackTime[next] - trackTime[idx] > PAUSE_MS) {
                break;
            }
            oldest = idx;
        }
        long dt = now - trackTime[oldest];
        if (dt <= 0) {
            return;
        }
        velocityX = (int) ((trackX[newest] - trackX[oldest]) * (long) FRAME_MS / dt);
        velocityY = (int) ((trackY[newest] - trackY[oldest]) * (long) FRAME_MS / dt);
    }

    // =====================================================================================
    // fonts by style id
    // =====================================================================================

    /** Drops the cached fonts, so they are rebuilt with the current UserOptions.fontSize. */
    public static void resetFonts() {
        fonts = new Font[STYLE_COUNT];
    }

    /** Drops the cached fonts before text is measured again with the default style. */
    public static void resetClip() {
        resetFonts();
    }

    /**
     * The Font of a style id, or null for an id outside 0..63. Bits 0-1: size (0 = the size set in
     * UserOptions.fontSize, 1 small, 2 medium, 3 large); 4 bold; 8 italic; 16 underlined; 32
     * monospace.
     */
    public static Font lookupFont(int style) {
        if (style < 0 || style >= STYLE_COUNT) {
            return null;
        }
        Font[] cache = fonts;
        Font f = cache[style];
        if (f == null) {
            int size;
            switch (style & STYLE_SIZE_MASK) {
                case STYLE_SMALL:
                    size = Font.SIZE_SMALL;
                    break;
                case STYLE_MEDIUM:
                    size = Font.SIZE_MEDIUM;
                    break;
                case STYLE_LARGE:
                    size = Font.SIZE_LARGE;
                    break;
                default:
                    size = UserOptions.fontSize == 0 ? Font.SIZE_SMALL
                            : UserOptions.fontSize == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
                    break;
            }
            int st = Font.STYLE_PLAIN;
            if ((style & STYLE_BOLD) != 0) {
                st |= Font.STYLE_BOLD;
            }
            if ((style & STYLE_ITALIC) != 0) {
                st |= Font.STYLE_ITALIC;
            }
            if ((style & STYLE_UNDERLINE) != 0) {
                st |= Font.STYLE_UNDERLINED;
            }
            int face = (style & STYLE_MONO) != 0 ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM;
            f = Font.getFont(face, st, size);
            cache[style] = f;
        }
        return f;
    }

    /** Same as lookupFont: null for an invalid style id. */
    public static Font fontFor(int style) {
        return lookupFont(style);
    }

    /** The Font of a style id; the default style's font for an invalid id. */
    public static Font getFont(int style) {
        Font f = lookupFont(style);
        return f != null ? f : lookupFont(0);
    }

    /** Height of one text line in the style. */
    public static int lineHeight(int style) {
        return getFont(style).getHeight();
    }

    /** Same as lineHeight. */
    public static int fontHeight(int style) {
        return lineHeight(style);
    }

    /** Width of s in the style. */
    public static int textWidth(int style, String s) {
        return s == null ? 0 : getFont(style).stringWidth(s);
    }

    /** Width of the characters in the style. */
    public static int textWidth(int style, char[] chars) {
        return chars == null ? 0 : getFont(style).charsWidth(chars, 0, chars.length);
    }

    /** Width of len characters from off in the style. */
    public static int textWidth(int style, char[] chars, int off, int len) {
        if (chars == null || len <= 0 || off < 0 || off + len > chars.length) {
            return 0;
        }
        return getFont(style).charsWidth(chars, off, len);
    }

    /** Same as textWidth(style, s). */
    public static int stringWidth(int style, String s) {
        return textWidth(style, s);
    }

    /** Width of s in the font (the default style's font for null). */
    public static int stringWidth(Font font, String s) {
        return measureText(font, s);
    }

    /** Same as textWidth(style, s). */
    public static int measureWidth(int style, String s) {
        return textWidth(style, s);
    }

    /** Width of one character in the style. */
    public static int charWidth(int style, char c) {
        return getFont(style).charWidth(c);
    }

    /** Width of one character in a measuring context (a Font or an Integer style id). */
    public static int charWidth(Object context, char c) {
        Font f = resolveSource(context);
        return (f != null ? f : getFont(0)).charWidth(c);
    }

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

    /** Line height of a measuring context (a Font or an Integer style id; default style otherwise). */
    public static int measureHeight(Object context) {
        Font f = resolveSource(context);
        return (f != null ? f : getFont(0)).getHeight();
    }

    /** Metrics for text drawn with font: the font itself, or the default style's font for null. */
    public static Font getMetrics(Font font) {
        return font != null ? font : getFont(0);
    }

    /** Line height from getMetrics. */
    public static int getHeight(Font metrics) {
        return getMetrics(metrics).getHeight();
    }

    /** Width of s from getMetrics. */
    public static int measureText(Font metrics, String s) {
        return s == null ? 0 : getMetrics(metrics).stringWidth(s);
    }

    /**
     * Number of leading characters of s to show in width pixels: all of them when s fits, else as
     * many as fit together with the ".." the caller appends.
     */
    public static int fitLength(String s, int width, int style) {
        if (s == null) {
            return 0;
        }
        Font f = getFont(style);
        if (f.stringWidth(s) <= width) {
            return s.length();
        }
        return prefixFitting(f, s, width - f.stringWidth(".."));
    }

    /** Same as fitLength. */
    public static int fitText(String s, int width, int style) {
        return fitLength(s, width, style);
    }

    /** s when it fits in width, else its longest prefix that fits followed by suffix. */
    public static String truncate(String s, int width, int style, String suffix) {
        if (s == null) {
            return "";
        }
        Font f = getFont(style);
        if (f.stringWidth(s) <= width) {
            return s;
        }
        if (suffix == null) {
            suffix = "";
        }
        return s.substring(0, prefixFitting(f, s, width - f.stringWidth(suffix))) + suffix;
    }

    /** Same as truncate; a null mark means "..". */
    public static String ellipsize(String s, int width, int style, String mark) {
        return truncate(s, width, style, mark == null ? ".." : mark);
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
        int fit = prefixFitting(f, s.substring(0, len), width);
        if (fit >= len) {
            return len;
        }
        if (fit == 0) {
            return 1;
        }
        if (words) {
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
            if (w > width) {
                return i;
            }
        }
        return n;
    }

    // =====================================================================================
    // misc
    // =====================================================================================

    /** History length of a window (UserOptions.maxPages, at least 1). */
    public static int getMaxPages() {
        return UserOptions.maxPages < 1 ? 1 : UserOptions.maxPages;
    }

    /** Runs the garbage collector (after pages or images are released). */
    public static void collectGarbage() {
        System.gc();
    }

    /** After a bulk copy: frees the copy buffers and lets other threads run. */
    public static void flushAll() {
        System.gc();
        Thread.yield();
    }

    /** Sleeps for ms milliseconds; an interrupt just ends the sleep. */
    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * A copy of image with every pixel at the given alpha (0..255), e.g. a translucent highlight
     * tile. Returns the image itself when its pixels cannot be read.
     */
    public static Image scaleImage(int alpha, Image image) {
        if (image == null) {
            return null;
        }
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            int a = (alpha < 0 ? 0 : alpha > 255 ? 255 : alpha) << 24;
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = (rgb[i] & 0xFFFFFF) | a;
            }
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Throwable t) {
            return image;
        }
    }
}
