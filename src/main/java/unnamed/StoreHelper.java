package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helper over the MIDP record stores (RMS). Each store keeps its whole payload in record 1.
 */
public final class StoreHelper {

    /** Index of the preferences store in storeNames. */
    public static final int SETTINGS = 0;
    /** Index of the bookmark store. */
    public static final int BOOKMARKS = 1;
    /** Index of the saved-session store. */
    public static final int SESSION = 2;
    /** Index of the store for cached and saved data; its free space decides the low-space hint. */
    public static final int DATA = 3;

    /** Names of the record stores the browser uses, in the order of the indexes above. */
    public static String storeNames[] = {"wc_settings", "wc_bookmarks", "wc_session", "wc_data"};

    /** True once prepare found the record stores usable. */
    public static boolean available;

    private StoreHelper() {
    }

    /**
     * Opens (creating when needed) every store but the session once, so later reads and writes
     * find them, and records whether RMS works at all.
     */
    public static synchronized void prepare() {
        // Starts true and only a failing store sets it false, so calling prepare again can turn it
        // back on.
        available = true;
        for (int i = 0; i < storeNames.length; i++) {
            // the session store is made only by MainCanvas.saveState: its existence means a saved session
            if (i != SESSION) {
                try {
                    // freeSpace opens with create = true, so this call also creates the store.
                    freeSpace(storeNames[i]);
                } catch (Throwable t) {
                    available = false;
                }
            }
        }
    }

    /** True when a record store with this name exists. */
    public static synchronized boolean exists(String name) {
        // listRecordStores returns null when the suite has no stores yet, hence the null check in
        // the loop.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (name.equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    /** Returns record 1 of the store, or null when the store or the record is missing. */
    public static synchronized byte[] read(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // A store that freeSpace created but nothing wrote has no records and counts as
            // missing.
            if (rs.getNumRecords() == 0) {
                return null;
            }
            // write only ever adds one record to a store, so the payload is the first record id,
            // 1.
            return rs.getRecord(1);
        } catch (Throwable t) {
            // A missing store, a missing record and a read error all give null; callers cannot
            // tell them apart.
            return null;
        } finally {
            close(rs);
        }
    }

    /** Stores data as record 1 of the store, creating the store and the record when needed. */
    public static synchronized void write(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Record 1 is added once and replaced afterwards, so each store holds a single record.
            // data must not be null.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            // The store is closed even when the write throws; the exception still reaches the
            // caller.
            close(rs);
        }
    }

    /** Deletes the whole store; a missing store is not an error. */
    public static synchronized void delete(String name) {
        try {
            // Any failure is ignored, so the store may still exist afterwards.
            RecordStore.deleteRecordStore(name);
        } catch (Throwable t) {
        }
    }

    /** Deletes every store in storeNames (the "erase all user data" part of restore defaults). */
    public static synchronized void deleteAll() {
        for (int i = 0; i < storeNames.length; i++) {
            delete(storeNames[i]);
        }
    }

    /** Bytes still available to the store, creating it when it does not exist yet. */
    public static synchronized int freeSpace(String name) throws RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            return rs.getSizeAvailable();
        } finally {
            close(rs);
        }
    }

    /**
     * The serialized bookmark list (BookmarkPage.writeStore format), or null when none is stored.
     * With no record yet (first run, or after restore defaults) the default bookmarks are stored first.
     */
    public static byte[] readBookmarks() {
        byte[] data = read(storeNames[BOOKMARKS]);
        if (data == null) {
            try {
                Vector list = new Vector();
                // Default bookmarks are numbered from id 1 and next is the first free id, so next
                // - 1 is the last id used.
                short next = BookmarkPage.addDefaultBookmarks(list, (short) 1);
                BookmarkPage.saveBookmarks(list, next - 1);
            } catch (Throwable t) {
            }
            // If storing the defaults failed silently, this read returns null again.
            data = read(storeNames[BOOKMARKS]);
        }
        return data;
    }

    /** Replaces the stored bookmark list; throws when the store is full or unusable. */
    public static void writeBookmarks(byte[] data) throws RecordStoreException {
        write(storeNames[BOOKMARKS], data);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                // Close errors are dropped so they cannot replace a result or an exception already
                // on its way out.
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
        }
    }
}
