package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: WebClient started by the emulator brings up the main window, whose Menu key opens the main menu. */
public class StartTest {

    @Test
    public void mainWindowAndMenu() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage win = host.getActiveWindow();
        assertNotNull(win.getCurrentItem());
        assertSame(host.optionsCommand, win.getLeftKey());
        assertEquals("Menu", win.getLeftKey().getLabel());
        // -6 presses the left key, which the asserts above tie to the Menu command.
        Phone.press(-6);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return win.activeChild == host.mainMenu && host.mainMenu.state == 1;
            }
        });
        assertTrue(host.mainMenu.state == 1);
        // The MIDlet is shared across tests, so the menu is closed before the test ends.
        Phone.press(-7);
    }
}
