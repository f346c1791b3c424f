/*
 * Drives the main menu, windows, link menus and key shortcuts through MainCanvas with keys and
 * commands, comparing host.pages and the active window before and after. In menus, '8' steps down
 * a row, '2' steps up (from the top it reaches the last row), '5' picks and '6' enters a submenu.
 * '3' changes the active window and -8 closes it. Copy tests read the result back through paste,
 * which uses the address box's Paste option, and one test also checks on-screen layout arrays of
 * the current item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Main menu, windows, context menus and key shortcuts, driven through MainCanvas keys and commands. */
public class MenuWindowsTest {

    /** Focuses the page's link with the down key and opens its menu with key 1. */
    private static void openLinkMenu(MainCanvas host, final WebPage w) throws Exception {
        // The Down game key moves focus onto the page's link; a non-negative selected confirms
        // that a row has focus.
        Phone.press(host.getKeyCode(Canvas.DOWN));
        assertTrue(w.getFocusedItem().selected >= 0);
        // the page takes the menu key once the moved focus is painted
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return (w.getFocusedItem().flags & 2) == 0;
            }
        });
        Phone.press('1');
        // Key 1 sets the page's dialog to the shared defaultMenu in state 1.
        assertSame(host.defaultMenu, w.dialog);
        assertEquals(1, host.defaultMenu.state);
    }

    private static void pressTimes(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Phone.press(key);
        }
    }

    @Test
    public void newWindowSwitchAndClose() throws Exception {
        final MainCanvas host = Phone.start();
        // The count is a baseline, so the checks hold whatever windows earlier tests left open.
        int count = host.pages.size();
        final WebPage first = Phone.open(Phone.base + "menu-a.html");
        // Menu > Windows (6th row) > New window
        Phone.press(-6);
        // Five '8' presses reach the sixth row, Windows; '6' enters it and '5' picks New window.
        pressTimes('8', 5);
        Phone.press('6');
        Phone.press('5');
        assertEquals(count + 1, host.pages.size());
        final WebPage second = host.getActiveWindow();
        assertNotSame(first, second);
        Phone.open(Phone.base + "menu-b.html");
        // The loop presses '3' at most once per window, so it cycles through all of them once at
        // most while looking for second.
        Phone.press('3');
        assertNotSame(second, host.getActiveWindow());
        for (int i = 0; i < host.pages.size() && host.getActiveWindow() != second; i++) {
            Phone.press('3');
        }
        assertSame(second, host.getActiveWindow());
        // Closing the active window brings pages back to the baseline, and another window with a
        // URL becomes active.
        Phone.press(-8);
        assertEquals(count, host.pages.size());
        assertFalse(host.pages.contains(second));
        assertTrue(Phone.url(host.getActiveWindow()) != null);
    }

    @Test
    public void linkMenuOpensInBackground() throws Exception {
        final MainCanvas host = Phone.start();
        int count = host.pages.size();
        final WebPage w = Phone.open(Phone.base + "menu-a.html");
        openLinkMenu(host, w);
        // second row: Open in background
        Phone.press('8');
        Phone.press('5');
        assertEquals(count + 1, host.pages.size());
        assertSame(w, host.getActiveWindow());
        WebPage bg = (WebPage)host.pages.lastElement();
        Phone.waitPage(bg, Phone.base + "menu-b.html");
        assertEquals(Phone.base + "menu-a.html", Phone.url(w));
        for (int i = 0; i < host.pages.size() && host.getActiveWindow() != bg; i++) {
            Phone.press('3');
        }
        Phone.press(-8);
        assertFalse(host.pages.contains(bg));
    }

    @Test
    public void copyLinkThenPasteInAddressBox() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = Phone.open(Phone.base + "menu-a.html");
        openLinkMenu(host, w);
        // fifth row: Copy, then its first choice: the link
        pressTimes('8', 4);
        Phone.press('5');
        List choice = (List)Phone.shown(List.class);
        choice.setSelectedIndex(0, true);
        host.commandAction(List.SELECT_COMMAND, choice);
        assertEquals("Link to B", paste(host));
    }

    @Test
    public void copyScreenKeepsOneSpaceBetweenWords() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = Phone.open(Phone.base + "spaces.html");
        // Tools > Copy > This screen
        host.showScreen((byte)30);
        List choice = (List)Phone.shown(List.class);
        choice.setSelectedIndex(1, true);
        host.commandAction(List.SELECT_COMMAND, choice);
        assertEquals("Tieu de lon Hello from page A. Bold words and red words. A long line of plain words to wrap over the row edge of the small screen here. Go to page B Plain text file http://forum.vendor.example/wap", paste(host).trim());
        // on screen, the space in the text is the only gap between two texts of a row
        MediaItem item = w.getCurrentItem();
        // For every pair of adjacent elements on the same row that both hold text, the second must
        // start exactly where the first ends, and no boundary may have a space on both sides.
        for (int i = 0; i + 1 < item.childCount; i++) {
            if (item.rowOf[i] == item.rowOf[i + 1] && AppSetup.hasText(item.codes[i], item.subcodes[i])
                    && AppSetup.hasText(item.codes[i + 1], item.subcodes[i + 1])) {
                assertEquals(item.xs[i] + item.widths[i], item.xs[i + 1]);
                assertFalse(chunk(item, i).endsWith(" ") && chunk(item, i + 1).startsWith(" "));
            }
        }
    }

    /** The text of element i of item. */
    static String chunk(MediaItem item, int i) {
        // Reads an int from data at the element's offset plus 12, plus 4 more for code 4, and uses
        // it as an index into texts. Example: offset 100 with code 4 reads at 116.
        int at = item.offsets[i] + (item.codes[i] == 4 ? 4 : 0) + 12;
        return new String((char[])item.texts.elementAt(AppSetup.readInt(item.data, at)));
    }

    /** Pastes into the address box (Menu > Paste) and returns what the box then holds. */
    private static String paste(MainCanvas host) throws Exception {
        // Screen 2 shows the address TextBox; it is cleared first so the result is only the paste,
        // and cancelled afterwards so no address is opened.
        host.showScreen((byte)2);
        TextBox box = (TextBox)Phone.shown(TextBox.class);
        box.setString("");
        host.commandAction(host.optionsCommand, box);
        List edit = (List)Phone.shown(List.class);
        edit.setSelectedIndex(0, true);
        host.commandAction(List.SELECT_COMMAND, edit);
        assertSame(box, Phone.shown(TextBox.class));
        String text = box.getString();
        host.commandAction(host.cancelCommand, box);
        Phone.shown(MainCanvas.class);
        return text;
    }

    @Test
    public void hashThenTwoOpensBookmarks() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = Phone.open(Phone.base + "menu-a.html");
        // '#' followed by '2' shows a BookmarkPage whose parent is w; goBack returns to w.
        Phone.press('#');
        Phone.press('2');
        WebPage shown = host.getActiveWindow();
        assertTrue(shown.listener instanceof BookmarkPage);
        assertSame(w, shown.parent);
        host.goBack();
        assertSame(w, host.getActiveWindow());
    }

    @Test
    public void exitAsksAndNoKeepsRunning() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = Phone.open(Phone.base + "menu-a.html");
        int count = host.pages.size();
        // Menu > Exit (last row)
        Phone.press(-6);
        Phone.press('2');
        Phone.press('5');
        // displayMode 1 is the question box, with yesCommand on the left key; -7 answers no and
        // returns to displayMode 0.
        assertEquals(1, w.displayMode);
        assertSame(host.yesCommand, w.getLeftKey());
        Phone.press(-7);
        assertEquals(0, w.displayMode);
        // the "no" answer of a two-button box does nothing
        host.runCommand((byte)-1, (byte)-1, null);
        assertEquals(0, w.displayMode);
        assertSame(w, host.getActiveWindow());
        assertEquals(count, host.pages.size());
        assertSame(host, WebClient.instance.display.getCurrent());
        // a second Exit asks again instead of leaving
        host.showScreen((byte)-127);
        assertEquals(1, w.displayMode);
        Phone.press(-7);
        assertEquals(0, w.displayMode);
    }

    @Test
    public void quickSearchUsesTheSearchSetting() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = Phone.open(Phone.base + "menu-a.html");
        // searchUrl is swapped for an echo URL and restored in finally. The "%s" slot receives the
        // typed text encoded, so "red cat" loads echo?q=red+cat.
        String saved = UserOptions.searchUrl;
        UserOptions.searchUrl = Phone.base + "echo?q=%s";
        try {
            host.showScreen((byte)5);
            Phone.type("red cat");
            Phone.waitPage(w, Phone.base + "echo?q=red+cat");
        } finally {
            UserOptions.searchUrl = saved;
        }
    }
}
