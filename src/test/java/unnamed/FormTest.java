/*
 * Fills in page forms through the app's own keys and checks what the echo page at Phone.base
 * shows, or what Phone recorded of the last request. The fill helper drives form.html: the text
 * field opens a TextBox confirmed with okCommand, the tick box and the size choice take a fire,
 * and the colour field opens a List answered with SELECT_COMMAND. The echoed helper waits for the
 * echo page to finish loading and returns its text. Other tests cover a urlencoded POST, reset to
 * the page's starting values, a file field filled through the file manager's pick mode, and text
 * longer than MainCanvas.maxTextLength.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The form job: a page's form is filled in through the page's own keys and sent; reset; the file field. */
public class FormTest {

    private static final int FIRE = -5;

    @Test
    public void getSubmitSendsWhatWasEntered() throws Exception {
        MainCanvas host = fill("annie", 1);
        Phone.focus("go", null);
        Phone.press(FIRE);
        // Row 1 of the colour list is sent as color=g; pw=x1 and h=1 are sent without being
        // touched, as the reset test also shows.
        assertEquals("GET who=annie&pw=x1&tick=yes&size=l&color=g&h=1&go=Send", echoed(host));
    }

    @Test
    public void postSubmitSendsUrlEncodedBody() throws Exception {
        MainCanvas host = Phone.start();
        Phone.open(Phone.base + "form-post.html");
        Phone.focus("note", null);
        Phone.press(FIRE);
        Phone.type("x&y z");
        Phone.focus("", "Post");
        Phone.press(FIRE);
        echoed(host);
        // URL encoding turns '&' into %26 and the space into '+'; c=on is sent without that box
        // being touched.
        assertEquals("note=x%26y+z&c=on", Phone.lastBody);
        assertEquals("application/x-www-form-urlencoded", Phone.lastContentType);
    }

    @Test
    public void resetRestoresThePageValues() throws Exception {
        // After reset, who is back to "ann", tick and size "l" are not dirty, size "s" is, and the
        // colour index is 0. The sent line matches: tick is missing, and size=s and color=r
        // appear.
        MainCanvas host = fill("bob", 2);
        Phone.focus("", "Reset");
        Phone.press(FIRE);
        MediaItem page = host.getActiveWindow().getCurrentItem();
        assertEquals("ann", Phone.control(page, "who", null).name);
        assertFalse(Phone.control(page, "tick", null).dirty);
        assertTrue(Phone.control(page, "size", "s").dirty);
        assertFalse(Phone.control(page, "size", "l").dirty);
        assertEquals(0, Phone.control(page, "color", null).iv[0]);
        Phone.focus("go", null);
        Phone.press(FIRE);
        assertEquals("GET who=ann&pw=x1&size=s&color=r&h=1&go=Send", echoed(host));
    }

    @Test
    public void fileFieldUploadsThePickedFile() throws Exception {
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/form4");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "up.txt"));
        out.write("file body 42".getBytes("UTF-8"));
        out.close();
        final MainCanvas host = Phone.start();
        final WebPage page = Phone.open(Phone.base + "form-post.html");
        // the picker opens in the folder of the last pick; start from the roots
        DownloadManager.downloadFolder = "/";
        Phone.focus("up", null);
        Phone.press(FIRE);
        // the file manager in its file-pick mode, over the page
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return host.getActiveWindow() != page;
            }
        });
        // Focus here is found by the row's text ("c", "form4", "up.txt") rather than by a field
        // name.
        Phone.focus(null, "c");
        Phone.press(FIRE);
        Phone.focus(null, "form4");
        Phone.press(FIRE);
        Phone.focus(null, "up.txt");
        Phone.press(FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return host.getActiveWindow() == page;
            }
        });
        // The picked file's full app path is stored as the field's name, while the upload's
        // filename is only its last segment.
        assertEquals("/c/form4/up.txt", Phone.control(page.getCurrentItem(), "up", null).name);
        Phone.focus("", "Upload");
        Phone.press(FIRE);
        echoed(host);
        String type = Phone.lastContentType;
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        String b = "--" + type.substring(type.indexOf('=') + 1);
        // The file part comes first with its content typed as application/octet-stream, then the
        // plain tag=t1 part, then the closing boundary with "--".
        assertEquals(b + "\r\nContent-Disposition: form-data; name=\"up\"; filename=\"up.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nfile body 42\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"tag\"\r\n\r\nt1\r\n" + b + "--\r\n", Phone.lastBody);
    }

    @Test
    public void textLongerThanTheHostLimitOpensCut() throws Exception {
        MainCanvas host = Phone.start();
        Phone.open(Phone.base + "form-long.html");
        Phone.focus("long", null);
        Phone.press(FIRE);
        TextBox tb = (TextBox) Phone.shown(TextBox.class);
        // The TextBox receives exactly maxTextLength characters, so a longer field value is cut on
        // opening; cancel closes it without storing.
        assertEquals(MainCanvas.maxTextLength, tb.getString().length());
        host.commandAction(host.cancelCommand, tb);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Opens form.html and fills it in through its own keys: the text box (shown with "ann") gets who,
     * the tick box is ticked, size "l" chosen and the colour list's row color picked.
     */
    private static MainCanvas fill(String who, int color) throws Exception {
        MainCanvas host = Phone.start();
        Phone.open(Phone.base + "form.html");
        Phone.focus("who", null);
        Phone.press(FIRE);
        TextBox tb = (TextBox) Phone.shown(TextBox.class);
        assertEquals("ann", tb.getString());
        tb.setString(who);
        host.commandAction(host.okCommand, tb);
        Phone.focus("tick", null);
        Phone.press(FIRE);
        Phone.focus("size", "l");
        Phone.press(FIRE);
        Phone.focus("color", null);
        Phone.press(FIRE);
        List list = (List) Phone.shown(List.class);
        list.setSelectedIndex(color, true);
        host.commandAction(List.SELECT_COMMAND, list);
        return host;
    }

    /** Waits for the echo page and returns its text. */
    private static String echoed(final MainCanvas host) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                WebPage w = host.getActiveWindow();
                MediaItem item = w.getCurrentItem();
                // Waiting for both the echo namespace prefix and an idle loader ensures the text
                // is read after loading ends; the prefix also matches echo URLs with a query.
                return item != null && item.namespace != null && item.namespace.startsWith(Phone.base + "echo")
                        && (w.loader == null || !w.loader.isRunning());
            }
        });
        return Phone.text(host.getActiveWindow().getCurrentItem());
    }
}
