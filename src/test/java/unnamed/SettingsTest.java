package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Settings, skins and the saved session: the settings page, restore defaults, the session at the next start. */
public class SettingsTest {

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
        Phone.open(a);
        host.showScreen((byte) 26); // new window
        Phone.open(b);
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
                    return host.pages.size() == 2 && a.equals(Phone.url((WebPage) host.pages.elementAt(0))) && b.equals(Phone.url((WebPage) host.pages.elementAt(1)))
                            && host.display.getCurrent() == host;
                }
            });
        } finally {
            host.display.setCurrent(host);
        }
        host.showScreen((byte) 24);
    }

    /** Focuses the settings drop-down `name` with the Down key and picks option `index` from its list. */
    private static void choose(MainCanvas host, String name, int index) throws Exception {
        Phone.focus(name, null);
        Phone.press(-5);
        List list = (List) Phone.shown(List.class);
        list.setSelectedIndex(index, true);
        host.commandAction(List.SELECT_COMMAND, list);
    }
}
