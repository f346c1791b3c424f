package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Settings, skins and the saved session: the settings page, restore defaults, the session at the next start. */
public class SettingsTest {

    private static final int DOWN = -2, FIRE = -5;

    @Test
    public void settingsKeptAcrossANewLoad() throws Exception {
        final MainCanvas host = Phone.start();
        host.showScreen((byte) -100);
        assertEquals("ext:set", host.getActiveWindow().getCurrentItem().namespace);
        choose(host, "a", 0); // smooth scrolling: off
        choose(host, "s", 3); // skin: night
        assertEquals(3, MainCanvas.theme);
        assertEquals(3, BitTreeModel.theme);
        assertFalse(UserOptions.animationsEnabled);
        // a new start loads the preferences as WebClient.startApp does: defaults, then the store
        FileUtils.configure();
        FileUtils.register(null, FileUtils.load(host));
        host.load();
        assertEquals(3, MainCanvas.theme);
        assertFalse(UserOptions.animationsEnabled);
        UserOptions.setDefaults();
        UserOptions.save();
        host.load();
        host.showScreen((byte) 12);
    }

    @Test
    public void restoreDefaultsAfterYes() throws Exception {
        final MainCanvas host = Phone.start();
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
    public void sessionSavedThenReopenedAtStart() throws Exception {
        final MainCanvas host = Phone.start();
        final String a = Phone.base + "index.html";
        final String b = Phone.base + "second.html";
        open(host, a);
        host.showScreen((byte) 26); // new window
        open(host, b);
        MainCanvas.saveState();
        assertTrue(FileUtils.exists(MainCanvas.sessionFile));
        host.showScreen((byte) 24); // close the second window
        host.showScreen((byte) 1);
        // the next start: the start screen offers the saved windows and its left key reopens them
        final BrowserScreen splash = WebClient.instance.browser;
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
                    return host.pages.size() == 2 && a.equals(url(host, 0)) && b.equals(url(host, 1))
                            && host.display.getCurrent() == host;
                }
            });
        } finally {
            host.display.setCurrent(host);
        }
        host.showScreen((byte) 24);
    }

    private static String url(MainCanvas host, int i) {
        MediaItem item = ((WebPage) host.pages.elementAt(i)).getFocusedItem();
        return item == null ? null : item.namespace;
    }

    private static void open(final MainCanvas host, final String url) throws Exception {
        final WebPage w = host.getActiveWindow();
        host.openUrl(w, url, null, (byte) -1, null);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                MediaItem item = w.getCurrentItem();
                return item != null && url.equals(item.namespace) && (w.layout == null || !w.layout.isRunning());
            }
        });
    }

    /** Focuses the settings drop-down `name` with the Down key and picks option `index` from its list. */
    private static void choose(final MainCanvas host, String name, int index) throws Exception {
        for (int i = 0; i < 30; i++) {
            MediaItem item = host.getActiveWindow().getCurrentItem();
            int f = item.selected;
            if (f >= 0 && item.codes[f] == 12
                    && name.equals(FileUtils.toText(((Message) item.elements.elementAt(item.links[f])).data))) {
                Phone.press(FIRE);
                Phone.waitFor(new Phone.Check() {
                    public boolean ok() {
                        return host.display.getCurrent() instanceof List;
                    }
                });
                List list = (List) host.display.getCurrent();
                list.setSelectedIndex(index, true);
                host.commandAction(List.SELECT_COMMAND, list);
                return;
            }
            Phone.press(DOWN);
        }
        throw new AssertionError("no setting " + name);
    }
}
