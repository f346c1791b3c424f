/*
 * Drives the shared emulated browser through the Phone harness, which starts the MIDlet once per
 * JVM, so windows and pages left by one test are still there for the next. Each test opens a page
 * by typing or with Phone.open, presses keys on the main canvas, and polls the resulting MediaItem
 * until loading or scrolling has settled. The helpers read a page's title, its text chunks and one
 * element's text straight from the item's parallel arrays and its packed data bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Opening an address, following a link, back and forward, the error page and find in page. */
public class PageLoadTest {

    /** Waits until the scroll animation of item has reached its target. */
    private static void settle(final MediaItem item) throws Exception {
        // Polls every 50 ms for up to twenty seconds; reading y before it equals hScroll would
        // catch a position in the middle of the animation.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return item.y == item.hScroll;
            }
        });
    }

    private static String title(MediaItem item) {
        return FileUtils.toText(item.encodedTitle);
    }

    /** The text of all text and link elements of the page. */
    private static String text(MediaItem item) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < item.textChunks.size(); i++) {
            // A space follows each chunk, so a phrase split over two chunks, such as "test" and
            // "page", still matches "test page".
            sb.append((char[]) item.textChunks.elementAt(i)).append(' ');
        }
        return sb.toString();
    }

    private static String elementText(MediaItem item, int i) {
        // Link elements (code 4) carry four more bytes before the text index; with offsets[i] at
        // 100 the index is read at 116 for a link and at 112 otherwise.
        int at = item.offsets[i] + (item.codes[i] == 4 ? 4 : 0) + 12;
        return new String((char[]) item.textChunks.elementAt(AppSetup.readInt(item.data, at)));
    }

    @Test
    public void typedAddressLinkBackAndForward() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = host.getActiveWindow();
        String first = Phone.base + "index.html";
        // Phone.type waits for a TextBox, so this screen must show one or the test times out.
        host.showScreen((byte) 2);
        Phone.type(first);
        final MediaItem page = Phone.waitPage(w, first);
        assertEquals("First page", title(page));
        assertTrue(text(page).indexOf("test page") >= 0);
        // the image came over HTTP and was decoded through the image queue
        int img = -1;
        for (int i = 0; i < page.childCount; i++) {
            if (page.codes[i] == 6) {
                img = i;
            }
        }
        assertTrue(img >= 0);
        // The image element's first int picks a resource id, and that id is the slot in
        // page.images that is polled below.
        final int slot = page.resourceIds[AppSetup.readInt(page.data, page.offsets[img])];
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return page.images.elementAt(slot) != null;
            }
        });
        // down focuses the link; the next one scrolls the page with the link still focused
        Phone.press(host.getKeyCode(Canvas.DOWN));
        int link = page.selected;
        assertEquals(4, page.codes[link]);
        Phone.press(host.getKeyCode(Canvas.DOWN));
        settle(page);
        // This is read after settle, so the check after Back compares against the final scroll
        // rather than an intermediate one.
        int scroll = page.y;
        assertTrue(scroll > 0);
        assertEquals(link, page.selected);
        Phone.press(host.getKeyCode(Canvas.FIRE));
        String second = Phone.base + "second.html";
        MediaItem next = Phone.waitPage(w, second);
        assertEquals("Second page", title(next));
        // the followed link is drawn in the visited colour
        assertEquals(0xD02090, AppSetup.readInt(page.data, page.offsets[link] + 4));
        Phone.press('7');
        // assertSame requires Back to reuse the kept page object, whose scroll and focus must then
        // come back unchanged.
        assertSame(page, w.getFocusedItem());
        settle(page);
        assertEquals(scroll, page.y);
        assertEquals(link, page.selected);
        Phone.press('9');
        assertSame(next, w.getFocusedItem());
    }

    @Test
    public void missingPageShowsErrorPage() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = Phone.open(Phone.base + "second.html");
        MediaItem before = w.getFocusedItem();
        Phone.open(Phone.base + "missing.html");
        MediaItem error = w.getFocusedItem();
        assertEquals(WebClient.errorMessages[0], title(error));
        // Phone.serve answers 404 for any path that is absent from the pages resources, and the
        // error page shows that status after this message.
        assertTrue(text(error).indexOf(WebClient.errorMessages[2] + " 404") >= 0);
        // the page ends with Retry and Back; fire on Back returns to the page before
        Phone.press(host.getKeyCode(Canvas.DOWN));
        Phone.press(host.getKeyCode(Canvas.DOWN));
        assertEquals(WebClient.errorMessages[6], elementText(error, error.selected));
        Phone.press(host.getKeyCode(Canvas.FIRE));
        assertSame(before, w.getFocusedItem());
    }

    @Test
    public void homePageThatFitsHasNoMoreKey() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = host.getActiveWindow();
        host.showScreen((byte) 1);
        assertTrue(w.getFocusedItem().contentWidth <= MainCanvas.screenWidth);
        assertTrue(w.getRightKey() != host.moreCommand);
    }

    @Test
    public void findInPageFocusesTheWord() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage w = Phone.open(Phone.base + "index.html");
        MediaItem page = w.getFocusedItem();
        host.showScreen((byte) 46);
        Phone.type("zebra");
        assertTrue(page.selected >= 0);
        assertTrue(elementText(page, page.selected).indexOf("zebra") >= 0);
        settle(page);
        int top = page.ys[page.selected];
        // With y at 40 and viewHeight at 200, an element at 150 with height 20 passes, since 170
        // is at most 240.
        assertTrue(top >= page.y && top + page.heights[page.selected] <= page.y + page.viewHeight);
        assertNotNull(w.getFocusedItem());
    }
}
