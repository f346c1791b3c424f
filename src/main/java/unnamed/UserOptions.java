package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * The user's preferences: static fields read by the browser, kept in the settings record store.
 */
public final class UserOptions {

    /** Font size of style 0 text: 0 small, 1 normal, 2 large (settingsLabels[1..3]). */
    public static int fontSize;
    /** Images: 0 = not shown (settingsLabels[5]), 3 = shown (settingsLabels[8]). */
    public static int imageQuality;
    /** Read-ahead of images and pages (settingsLabels[18..20]). */
    public static boolean prefetch;
    /** Page cache: 0 = off, otherwise on (settingsLabels[13]). */
    public static int pageCache;
    /** Smooth (animated) scrolling (settingsLabels[22]). */
    public static boolean animationsEnabled;
    /** Number of pages kept in a window's history. */
    public static int maxPages;
    /** Search URL; "%s" is replaced by the encoded keywords. */
    public static String searchUrl;
    /** Skin (theme) number. */
    public static int skin;
    /** Bookmark sync server (the stand-in stubs/sync/SyncServer on this machine). */
    public static String syncUrl;
    /** Session cookie jar: domain -> Hashtable(name -> value); not stored. */
    public static Hashtable cookies;

    private static final int VERSION = 2;

    static {
        setDefaults();
    }

    private UserOptions() {
    }

    /** Puts the built-in defaults into the fields, without touching the store. */
    public static void setDefaults() {
        fontSize = 1;
        imageQuality = 3;
        prefetch = false;
        pageCache = 1;
        animationsEnabled = true;
        maxPages = 5;
        searchUrl = "http://www.google.com/search?q=%s";
        skin = 0;
        syncUrl = "http://127.0.0.1:8091/bsc";
    }

    /** The stored settings record, or null when nothing has been saved yet. */
    public static byte[] readStored() {
        return StoreHelper.read(StoreHelper.storeNames[StoreHelper.SETTINGS]);
    }

    /**
     * Sets the fields from a stored record. Fields missing from an older or damaged record keep
     * their current values. Returns false when the record could not be read at all.
     */
    public static boolean apply(byte[] record) {
        if (record == null || record.length == 0) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            int version = in.readByte();
            if (version != VERSION) {
                return false;
            }
            fontSize = clamp(in.readByte(), 0, 2);
            imageQuality = clamp(in.readByte(), 0, 4);
            prefetch = in.readBoolean();
            pageCache = in.readByte();
            animationsEnabled = in.readBoolean();
            maxPages = clamp(in.readByte(), 1, 50);
            searchUrl = in.readUTF();
            skin = in.readByte();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            AppSetup.resetFonts();
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** The fields serialized in the record layout apply reads. */
    private static byte[] toRecord() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        try {
            out.writeByte(VERSION);
            out.writeByte(fontSize);
            out.writeByte(imageQuality);
            out.writeBoolean(prefetch);
            out.writeByte(pageCache);
            out.writeBoolean(animationsEnabled);
            out.writeByte(maxPages);
            out.writeUTF(searchUrl == null ? "" : searchUrl);
            out.writeByte(skin);
            out.flush();
        } catch (Exception e) {
        }
        return bo.toByteArray();
    }

    /** Writes the current fields to the settings store; false when the store refused them. */
    public static boolean save() {
        try {
            StoreHelper.write(StoreHelper.storeNames[StoreHelper.SETTINGS], toRecord());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Restore defaults: erases every record store (settings, bookmarks, session, cached data),
     * then stores the default settings.
     */
    public static void resetDefaults() {
        StoreHelper.deleteAll();
        cookies = null;
        setDefaults();
        AppSetup.resetFonts();
        save();
        StoreHelper.prepare();
    }

    /** Reads the settings store again and applies it; defaults are used when nothing is stored. */
    public static void reloadSettings() {
        setDefaults();
        apply(readStored());
        AppSetup.resetFonts();
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    // Added by the CANVAS helper: ActionThread picks the settings actions by "target instanceof
    // UserOptions", so MainCanvas (restore defaults) needs an instance to hand it.
    static UserOptions task() {
        return new UserOptions();
    }
}
