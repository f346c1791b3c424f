package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Settings, skins and the saved session: the settings page, restore defaults, the session at the next start. */
public class SettingsTest {

    @Test
    public void settingsKeptAcrossANewLoad() throws Exception {
        final MainCanvas host = Phone.start();
        host.showScreen((byte) -100);
        // Screen -100 opens the settings page, whose namespace is "ext:set".
        assertEquals("ext:set", host.getActiveWindow().getCurrentItem().namespace);
        choose(host, "a", 0); // smooth scrolling: off
        choose(host, "s", 3); // skin: night
        assertEquals(3, MainCanvas.theme);
        assertEquals(3, Skin.theme);
        assertFalse(UserOptions.animationsEnabled);
        // a new start loads the preferences as WebClient.startApp does: defaults, then the store
        FileUtils.configure();
        FileUtils.register(null, FileUtils.load(host));
        host.load();
        assertEquals(3, MainCanvas.theme);
        assertFalse(UserOptions.animationsEnabled);
        // The MIDlet is shared by every test in the JVM, so the defaults are saved again and
        // applied before leaving.
        UserOptions.setDefaults();
        UserOptions.save();
        host.load();
        host.showScreen((byte) 12);
    }

    @Test
    public void restoreDefaultsAfterYes() throws Exception {
        final MainCanvas host = Phone.start();
        // Non-default values are saved first, so restoring the defaults has something to undo.
        UserOptions.skin = 3;
        UserOptions.animationsEnabled = false;
        UserOptions.save();
        host.load();
        assertEquals(3, MainCanvas.theme);
        host.showScreen((byte) 52);
        assertEquals(1, host.getActiveWindow().displayMode); // the confirm box
        Phone.press(-6); // yes
        assertEquals(0, MainCanvas.theme);
        assertTrue(UserOptions.animationsEnabled);
        // the store holds the defaults too
        UserOptions.skin = 2;
        UserOptions.reloadSettings();
        assertEquals(0, UserOptions.skin);
    }

    @Test
    public void newFontSizeLaysOutTheOpenPagesAgain() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = Phone.open(Phone.base + "spaces.html");
        final MediaItem page = w.getFocusedItem();
        String built = assertLaidOut(w, page);
        Phone.press(host.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        // The focused text is recorded before relayout, and must still be focused after each new
        // layout.
        String focused = MenuWindowsTest.chunk(page, page.selected);
        host.showScreen((byte) -100);
        choose(host, "f", 2); // large
        assertLaidOut(w, page);
        assertEquals(focused, MenuWindowsTest.chunk(page, page.selected));
        Phone.press('7');
        assertSame(page, w.getFocusedItem());
        host.showScreen((byte) 52); // restore defaults
        Phone.press(-6);
        assertEquals(1, UserOptions.fontSize);
        // Going back to the default font must rebuild exactly the rows of the first layout.
        assertEquals(built, assertLaidOut(w, page));
        assertEquals(focused, MenuWindowsTest.chunk(page, page.selected));
    }

    /**
     * Every text of item has its size at the current font, no element overlaps another or leaves the view, no word is lost,
     * a text goes on at the next row only where its next word and space no longer fit; returns the rows' texts.
     */
    private static String assertLaidOut(WebPage w, MediaItem item) {
        int bottom = 0;
        String rows = "";
        for (int i = 0; i < item.childCount; i++) {
            if (AppSetup.hasText(item.codes[i], item.subcodes[i])) {
                String text = MenuWindowsTest.chunk(item, i);
                int style = AppSetup.readInt(item.data, item.offsets[i] + (item.codes[i] == 4 ? 4 : 0) + 8);
                rows += (i > 0 && item.rowOf[i] != item.rowOf[i - 1] ? "\n" : "") + text;
                // A text with flow bit 1 that starts a new row must only have wrapped because its
                // first word did not fit. For example, with the previous element ending at 100 +
                // 50, a word width of 80, viewWidth 220 and rowOffset 10, 230 > 210 passes.
                if (i > 0 && item.rowOf[i] != item.rowOf[i - 1] && AppSetup.hasText(item.codes[i - 1], item.subcodes[i - 1]) && (item.flow[i] & 1) != 0) {
                    // The search for a space starts at 1, so a leading space stays with the first
                    // word, and the trailing space is counted.
                    String word = text.substring(0, text.indexOf(' ', 1) < 0 ? text.length() : text.indexOf(' ', 1) + 1);
                    assertTrue(text, item.xs[i - 1] + item.widths[i - 1] + AppSetup.textWidth(style, word) > item.viewWidth - FormWriter.rowOffset);
                }
                assertEquals(text, AppSetup.textWidth(style, text), item.widths[i]);
                assertEquals(AppSetup.lineHeight(style), item.heights[i]);
            }
            assertTrue(item.xs[i] + item.widths[i] <= item.viewWidth);
            if (i > 0 && item.rowOf[i] == item.rowOf[i - 1]) {
                // texts of a row touch (their spaces are in the text), other elements keep apart
                boolean texts = AppSetup.hasText(item.codes[i], item.subcodes[i]) && AppSetup.hasText(item.codes[i - 1], item.subcodes[i - 1]);
                assertTrue(texts ? item.xs[i] == item.xs[i - 1] + item.widths[i - 1] : item.xs[i] >= item.xs[i - 1] + item.widths[i - 1]);
            } else {
                // An element that starts a row must sit below the bottom of everything placed so
                // far.
                assertTrue(item.ys[i] >= bottom);
            }
            bottom = Math.max(bottom, item.ys[i] + item.heights[i]);
        }
        // This string is the full text of spaces.html, so any edit to that page must change it
        // too.
        assertEquals("Tieu de lon Hello from page A. Bold words and red words. A long line of plain words to wrap over the row edge of the small screen here. Go to page B Plain text file http://forum.vendor.example/wap", w.getTextToEnd(item).trim());
        return rows;
    }

    @Test
    public void sessionSavedThenReopenedAtStart() throws Exception {
        final MainCanvas host = Phone.start();
        final String a = Phone.base + "index.html";
        final String b = Phone.base + "second.html";
        Phone.open(a);
        host.showScreen((byte) 26); // new window
        Phone.open(b);
        MainCanvas.saveState();
        assertTrue(FileUtils.exists(MainCanvas.sessionFile));
        host.showScreen((byte) 24); // close the second window
        host.showScreen((byte) 1);
        // the next start: the start screen offers the saved windows and its left key reopens them
        final BrowserScreen splash = WebClient.instance.browser;
        // With sessionReady set and start(1), the start screen acts as at the next launch with a
        // saved session.
        splash.sessionReady = true;
        host.display.setCurrent(splash);
        splash.start(1);
        try {
            host.apply(true);
            // still starting (mode 1) and asking
            assertTrue(splash.mode == 1 && splash.sessionReady);
            splash.keyPressed(-6);
            Phone.waitFor(new Phone.Check() {
                public boolean ok() {
                    return host.pages.size() == 2 && a.equals(Phone.url((WebPage) host.pages.elementAt(0))) && b.equals(Phone.url((WebPage) host.pages.elementAt(1)))
                            && host.display.getCurrent() == host;
                }
            });
        } finally {
            // The canvas is made current again even on failure, because later tests wait for it to
            // be current.
            host.display.setCurrent(host);
        }
        // The reopened second window is closed, so later tests see one window again.
        host.showScreen((byte) 24);
    }

    /** Focuses the settings drop-down `name` with the Down key and picks option `index` from its list. */
    private static void choose(MainCanvas host, String name, int index) throws Exception {
        Phone.focus(name, null);
        Phone.press(-5);
        List list = (List) Phone.shown(List.class);
        list.setSelectedIndex(index, true);
        // The pick takes effect only through the host's commandAction with SELECT_COMMAND;
        // setSelectedIndex alone does nothing.
        host.commandAction(List.SELECT_COMMAND, list);
    }
}
