package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bookmark manager (showScreen 4/13) driven by keys and menu picks, as a user does. */
public class BookmarkPageTest {

    // pageMenu rows: 0 edit, 1 delete, 2 up, 3 down, 4 open in background, 5 manage >, 6 sync, 7 back
    // manage rows: 0 add bookmark, 1 new folder, 2 to top, 3 to bottom, 4 move to folder, 5 delete all
    private static final int MANAGE = 5;

    private MainCanvas host;
    private byte[] savedStore;

    @Before
    public void setUp() throws Exception {
        host = Phone.start();
        closeScreens();
        // Kept for tearDown. The delete makes every test start from the default bookmarks.
        savedStore = StoreHelper.readBookmarks();
        // no record: the next read stores the default bookmarks, as on a first run
        StoreHelper.delete(StoreHelper.storeNames[StoreHelper.BOOKMARKS]);
    }

    @After
    public void tearDown() throws Exception {
        closeScreens();
        StoreHelper.writeBookmarks(savedStore);
    }

    private void closeScreens() throws Exception {
        // At most five steps back; a deeper screen stack stays open.
        for (int i = 0; i < 5 && host.getActiveWindow().parent != null; i++) {
            host.goBack();
        }
    }

    /** Opens Bookmarks (main menu entry, screen 4) and waits for the laid-out list. */
    private WebPage open() throws Exception {
        host.showScreen((byte) 4);
        WebPage w = host.getActiveWindow();
        assertTrue(w.listener instanceof BookmarkPage);
        settle(w);
        return w;
    }

    private static void settle(final WebPage w) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                MediaItem s = w.getCurrentItem();
                // The list counts as ready once its current item is laid out with a height.
                return s != null && s.viewHeight > 0;
            }
        });
        Thread.sleep(50);
    }

    /** Titles of the rows shown (".." included, the sync link row left out). */
    private static Vector rows(WebPage w) {
        MediaItem s = w.getCurrentItem();
        Vector v = new Vector();
        for (int i = 0; i < s.childCount; i++) {
            // Only rows of kind -120 are collected, which leaves out the sync link row.
            if (s.kinds[i] == -120) {
                v.addElement(((Message) s.elements.elementAt(s.elementIndex[i])).text.trim());
            }
        }
        return v;
    }

    private static String list(WebPage w) {
        return rows(w).toString();
    }

    private static void select(WebPage w, int row) throws Exception {
        MediaItem s = w.getCurrentItem();
        // Steps down with key 56 and up with 50, at most 20 presses, then requires the row to have
        // been reached.
        for (int i = 0; i < 20 && s.selected != row; i++) {
            Phone.press(s.selected < row ? 56 : 50);
        }
        assertEquals(row, s.selected);
    }

    /** Menu key, then the entry (and the Manage submenu entry when sub >= 0), then fire. */
    private static void menu(WebPage w, int top, int sub) throws Exception {
        // Key -6 opens the list's menu here; in the tests it also confirms (Save, yes).
        Phone.press(-6);
        for (int i = 0; i < top; i++) {
            Phone.press(56);
        }
        if (sub >= 0) {
            // Key 54 opens the Manage submenu.
            Phone.press(54);
            for (int i = 0; i < sub; i++) {
                Phone.press(56);
            }
        }
        Phone.press(53);
        settle(w);
    }

    /** Fire on the focused field opens the text box; the text is typed and confirmed with OK. */
    private void type(String text) throws Exception {
        Phone.press(53);
        Phone.type(text);
        Phone.shown(MainCanvas.class);
    }

    /** Stores a list (id, parent, flags, title, url per entry) as the saved bookmarks. */
    private static void store(Object[][] items, int lastId) {
        Vector v = new Vector();
        for (int i = 0; i < items.length; i++) {
            MenuItem m = new MenuItem();
            m.id = (short) ((Integer) items[i][0]).intValue();
            m.parentId = (short) ((Integer) items[i][1]).intValue();
            m.flags = (byte) ((Integer) items[i][2]).intValue();
            m.title = (String) items[i][3];
            m.url = (String) items[i][4];
            v.addElement(m);
        }
        // lastId must be the highest id in items, since new entries are numbered after it.
        BookmarkPage.saveBookmarks(v, lastId);
    }

    private static String stored() {
        String[] chunks = BookmarkPage.exportBookmarks();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chunks.length; i++) {
            sb.append(chunks[i]);
        }
        return sb.toString();
    }

    @Test
    public void addFolderAndBookmarksThenEdit() throws Exception {
        WebPage w = open();
        // The default bookmarks, in their stored order.
        assertEquals("[Vendor forum, Phone forum, Corner site, Vendor start page]", list(w));

        // A new folder goes to the end of the root list.
        menu(w, MANAGE, 1); // new folder
        type("Tin tuc");
        Phone.press(-6); // Save
        settle(w);
        assertEquals("[Vendor forum, Phone forum, Corner site, Vendor start page, Tin tuc]", list(w));

        // Row 4 is the new folder; firing enters it and shows only "..".
        select(w, 4);
        Phone.press(53);
        settle(w);
        assertEquals("[..]", list(w));
        String[][] add = {{"Mot", "http://a.example/1"}, {"Hai", "http://a.example/2"}};
        for (int i = 0; i < add.length; i++) {
            menu(w, MANAGE, 0); // add bookmark; the folder list preselects the open folder
            type(add[i][0]);
            // Moves focus from the title field to the address field.
            Phone.press(56);
            type(add[i][1]);
            Phone.press(-6);
            settle(w);
        }
        assertEquals("[.., Mot, Hai]", list(w));

        select(w, 1);
        menu(w, 0, -1); // edit
        type("Mot trang");
        Phone.press(-6);
        settle(w);
        assertEquals("[.., Mot trang, Hai]", list(w));
        // The defaults use ids 1..4, so the folder gets id 5 and its bookmarks 6 and 7 with parent
        // 5.
        assertTrue(stored().endsWith("`5||Tin tuc||`6|5|Mot trang|http://a.example/1|`7|5|Hai|http://a.example/2|`"));

        // an empty title is refused with bookmarkLabels[29] and nothing is saved
        String before = stored();
        menu(w, MANAGE, 1);
        Phone.press(-6);
        // displayMode 1 is the message box; the store is unchanged.
        assertEquals(1, w.displayMode);
        assertEquals(before, stored());
    }

    @Test
    public void deleteAndDeleteAllAskFirst() throws Exception {
        WebPage w = open();
        select(w, 1);
        menu(w, 1, -1); // delete: the confirm box
        assertEquals(1, w.displayMode);
        // Key -7 leaves the confirm box without deleting.
        Phone.press(-7); // back: nothing deleted
        settle(w);
        assertEquals(4, rows(w).size());

        menu(w, 1, -1);
        Phone.press(-6); // yes
        settle(w);
        // Row 1, "Phone forum", is gone from both the list and the store.
        assertEquals("[Vendor forum, Corner site, Vendor start page]", list(w));
        assertTrue(stored().indexOf("Phone forum") < 0);

        menu(w, MANAGE, 5); // delete all
        assertEquals(1, w.displayMode);
        Phone.press(-6);
        settle(w);
        assertEquals("[]", list(w));
        // After delete all, no bookmark entry follows the export's header.
        assertTrue(stored().endsWith("labeled `"));
    }

    @Test
    public void moveUpToTopAndToFolder() throws Exception {
        // root: F (folder), A, R; F holds G (folder), which holds a second "A"
        store(new Object[][] {{1, -1, 5, "F", ""}, {2, -1, 4, "A", "http://a/"}, {3, -1, 4, "R", "http://r/"},
            {4, 1, 5, "G", ""}, {5, 4, 4, "A", "http://a2/"}}, 5);
        WebPage w = open();
        select(w, 2);
        // Row 2 is R, which moves above A; "to top" then moves R, still selected, first.
        menu(w, 2, -1); // move up
        assertEquals("[F, R, A]", list(w));
        menu(w, MANAGE, 2); // to top
        assertEquals("[R, F, A]", list(w));

        // Row 1 is now F.
        select(w, 1);
        Phone.press(53); // into F
        settle(w);
        select(w, 1);
        Phone.press(53); // into G
        settle(w);
        select(w, 0);
        menu(w, 2, -1); // move up with ".." selected moves nothing (not the folder F)
        // R (id 3) still comes first in the store, so F did not move.
        assertTrue(stored().startsWith("id | parent id | name | url | Direct Connect labeled `3||R|"));

        // Row 1 inside G is the second "A" (id 5).
        select(w, 1);
        menu(w, MANAGE, 4); // move to folder: "/" is preselected
        Phone.press(-6);
        assertEquals(1, w.displayMode); // an "A" is in the root already: overwrite?
        Phone.press(-6);
        settle(w);
        assertEquals("[R, F, A]", list(w));
        String s = stored();
        assertTrue(s, s.indexOf("5||A|http://a2/|`") > 0 && s.indexOf("http://a/|") < 0);
    }

    @Test
    public void addedFromPageKeptForANewBookmarkPageAndOpens() throws Exception {
        // A page is loaded first so screen 13 has a title and address to fill in.
        final String url = Phone.base + "second.html";
        final WebPage main = host.getActiveWindow();
        host.openUrl(main, url, null, (byte) 0, null);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return url.equals(main.getCurrentItem().namespace) && !host.getLoader().isRunning();
            }
        });
        host.showScreen((byte) 13); // add bookmark, filled with the page's title and address
        WebPage w = host.getActiveWindow();
        settle(w);
        Phone.press(-6);
        // Save returns to the page's window.
        assertEquals(main, host.getActiveWindow());

        // a new BookmarkPage reads the store: same bookmarks, same order
        w = open();
        // A new BookmarkPage reads the store, and the saved page appears last under its own title.
        assertEquals("[Vendor forum, Phone forum, Corner site, Vendor start page, Second page]", list(w));
        select(w, 4);
        Phone.press(53);
        // Opening a bookmark loads it in the main window, not in the list window.
        assertEquals(main, host.getActiveWindow());
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return url.equals(main.getCurrentItem().namespace) && !host.getLoader().isRunning();
            }
        });
    }

    @Test
    public void syncSendsTheExportAndImportsTheAnswer() throws Exception {
        sync.SyncServer server = new sync.SyncServer(0);
        String oldUrl = UserOptions.syncUrl;
        // Points sync at this test's own server and is restored in finally.
        UserOptions.syncUrl = "http://127.0.0.1:" + server.port() + "/bsc";
        try {
            store(new Object[][] {{1, -1, 4, "One", "http://one/"}, {2, -1, 5, "Dir", ""},
                {3, 2, 0x14, "Two", "http://two/"}}, 3);
            final String before = stored();
            final WebPage w = open();
            final MediaItem shown = w.getCurrentItem();
            // Root rows are One (0) and Dir (1), so row 2 is the sync link.
            select(w, 2); // the "sync bookmarks" link row
            Phone.press(53);
            // the list is read again once the answer is imported
            Phone.waitFor(new Phone.Check() {
                public boolean ok() {
                    return w.getCurrentItem() != shown;
                }
            });
            // The server received the exact export, and importing its answer left the store the
            // same.
            assertEquals(before, server.kept());
            assertEquals(before, stored());
            assertNotSame(shown, w.getCurrentItem());
            // "Two" sits inside Dir, so the root shows only One and Dir.
            assertEquals("[One, Dir]", list(w));

            // the same from the list's Menu: the list comes back with keys that act
            final MediaItem again = w.getCurrentItem();
            // Row 6 of the list menu is sync.
            menu(w, 6, -1);
            Phone.waitFor(new Phone.Check() {
                public boolean ok() {
                    return w.getCurrentItem() != again && !"[]".equals(list(w));
                }
            });
            assertEquals("[One, Dir]", list(w));
            Phone.press(-6);
            assertEquals(1, ((BookmarkPage) w.listener).screenMenu().state);
            Phone.press(-7);
            // The first back closes the menu, the second leaves the bookmark window.
            Phone.press(-7);
            assertNotSame(w, host.getActiveWindow());
        } finally {
            UserOptions.syncUrl = oldUrl;
            server.stop();
        }
    }
}
