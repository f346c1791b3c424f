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

    /**
     * The first byte of the record; a record with any other value is ignored as a whole and the
     * current fields stay.
     */
    private static final int VERSION = 2;

    static {
        // Runs at class load, after the field declarations, so the fields never hold Java defaults
        // when read.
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
        searchUrl = "http://127.0.0.1/search?q=%s";
        skin = 0;
        syncUrl = "http://127.0.0.1:8091/bsc";
    }

    /** The stored settings record, or null when nothing has been saved yet. */
    public static byte[] readStored() {
        return StoreHelper.read(StoreHelper.storeNames[StoreHelper.SETTINGS]);
    }

    /** Sets the fields from a stored record; false when there is none or it cannot be read. */
    public static boolean apply(byte[] record) {
        if (record == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            // A record cut short throws partway, leaving the fields read so far changed;
            // reloadSettings calls setDefaults first so the rest are defaults.
            if (in.readByte() != VERSION) {
                return false;
            }
            // Numbers are stored as single signed bytes, so each must fit in -128..127; maxPages
            // 200 would come back as -56.
            fontSize = in.readByte();
            imageQuality = in.readByte();
            prefetch = in.readBoolean();
            pageCache = in.readByte();
            animationsEnabled = in.readBoolean();
            maxPages = in.readByte();
            // syncUrl and cookies are not in the record, so they return to their defaults on every
            // reloadSettings.
            searchUrl = in.readUTF();
            skin = in.readByte();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The fields serialized in the record layout apply reads. */
    private static byte[] toRecord() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        try {
            // The write order must match apply field for field; inserting a field also needs a new
            // VERSION.
            out.writeByte(VERSION);
            out.writeByte(fontSize);
            out.writeByte(imageQuality);
            out.writeBoolean(prefetch);
            out.writeByte(pageCache);
            out.writeBoolean(animationsEnabled);
            out.writeByte(maxPages);
            // writeUTF fails over 65535 encoded bytes; the error is swallowed and the record ends
            // here, which apply then rejects.
            out.writeUTF(searchUrl);
            out.writeByte(skin);
        } catch (Exception e) {
        }
        return bo.toByteArray();
    }

    /** Writes the current fields to the settings store (nothing is kept when the store refuses). */
    public static void save() {
        try {
            // A refused write is ignored: the new settings last only until the next reloadSettings
            // or restart.
            StoreHelper.write(StoreHelper.storeNames[StoreHelper.SETTINGS], toRecord());
        } catch (Throwable t) {
        }
    }

    /**
     * Restore defaults: erases every record store (settings, bookmarks, session, cached data),
     * then stores the default settings.
     */
    public static void resetDefaults() {
        // Order matters: erase everything, save the default settings, then let prepare recreate
        // the other stores empty. readBookmarks then stores the default bookmarks.
        StoreHelper.deleteAll();
        cookies = null;
        setDefaults();
        AppSetup.resetFonts();
        save();
        StoreHelper.prepare();
    }

    /** Reads the settings store again and applies it; defaults are used when nothing is stored. */
    public static void reloadSettings() {
        // Defaults first, so any field the record lacks or fails to supply gets a default instead
        // of its old value.
        setDefaults();
        apply(readStored());
        AppSetup.resetFonts();
    }

    /** A target for ActionThread, which runs the settings actions for a UserOptions instance. */
    static UserOptions task() {
        // A new instance on each call.
        return new UserOptions();
    }
}
