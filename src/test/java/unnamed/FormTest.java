package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The form job: a page's form is filled in through the page's own keys and sent; reset; the file field. */
public class FormTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5;

    @Test
    public void getSubmitSendsWhatWasEntered() throws Exception {
        final MainCanvas host = open("form.html");
        focus("who", null);
        Phone.press(FIRE);
        TextBox tb = (TextBox) shown(TextBox.class);
        assertEquals("ann", tb.getString());
        tb.setString("annie");
        host.commandAction(host.okCommand, tb);
        focus("tick", null);
        Phone.press(FIRE);
        focus("size", "l");
        Phone.press(FIRE);
        focus("color", null);
        Phone.press(FIRE);
        List list = (List) shown(List.class);
        list.setSelectedIndex(1, true);
        host.commandAction(List.SELECT_COMMAND, list);
        focus("go", null);
        Phone.press(FIRE);
        assertEquals("GET who=annie&pw=x1&tick=yes&size=l&color=g&h=1&go=Send", echoed(host));
    }

    @Test
    public void postSubmitSendsUrlEncodedBody() throws Exception {
        final MainCanvas host = open("form-post.html");
        focus("note", null);
        Phone.press(FIRE);
        TextBox tb = (TextBox) shown(TextBox.class);
        tb.setString("x&y z");
        host.commandAction(host.okCommand, tb);
        focus("", "Post");
        Phone.press(FIRE);
        echoed(host);
        assertEquals("note=x%26y+z&c=on", Phone.lastBody);
        assertEquals("application/x-www-form-urlencoded", Phone.lastContentType);
    }

    @Test
    public void resetRestoresThePageValues() throws Exception {
        final MainCanvas host = open("form.html");
        focus("who", null);
        Phone.press(FIRE);
        TextBox tb = (TextBox) shown(TextBox.class);
        tb.setString("bob");
        host.commandAction(host.okCommand, tb);
        focus("tick", null);
        Phone.press(FIRE);
        focus("size", "l");
        Phone.press(FIRE);
        focus("color", null);
        Phone.press(FIRE);
        List list = (List) shown(List.class);
        list.setSelectedIndex(2, true);
        host.commandAction(List.SELECT_COMMAND, list);
        focus("", "Reset");
        Phone.press(FIRE);
        MediaItem page = host.getActiveWindow().getCurrentItem();
        assertEquals("ann", control(page, "who", null).name);
        assertFalse(control(page, "tick", null).dirty);
        assertTrue(control(page, "size", "s").dirty);
        assertFalse(control(page, "size", "l").dirty);
        assertEquals(0, control(page, "color", null).iv[0]);
        focus("go", null);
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
        final MainCanvas host = open("form-post.html");
        final WebPage page = host.getActiveWindow();
        // the picker opens in the folder of the last pick; start from the roots
        UploadScreen.separator = "/";
        focus("up", null);
        Phone.press(FIRE);
        // the file manager in its file-pick mode, over the page
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return host.getActiveWindow() != page;
            }
        });
        focus(null, "c");
        Phone.press(FIRE);
        focus(null, "form4");
        Phone.press(FIRE);
        focus(null, "up.txt");
        Phone.press(FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return host.getActiveWindow() == page;
            }
        });
        assertEquals("/c/form4/up.txt", control(page.getCurrentItem(), "up", null).name);
        focus("", "Upload");
        Phone.press(FIRE);
        echoed(host);
        String type = Phone.lastContentType;
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        String b = "--" + type.substring(type.indexOf('=') + 1);
        assertEquals(b + "\r\nContent-Disposition: form-data; name=\"up\"; filename=\"up.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nfile body 42\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"tag\"\r\n\r\nt1\r\n" + b + "--\r\n", Phone.lastBody);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens a test page in the main window and waits until it is shown. */
    private static MainCanvas open(String name) throws Exception {
        final MainCanvas host = Phone.start();
        final String url = Phone.base + name;
        host.openUrl(host.getActiveWindow(), url, null, (byte) -1, null);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                WebPage w = host.getActiveWindow();
                MediaItem item = w.getCurrentItem();
                return item != null && url.equals(item.namespace) && (w.layout == null || !w.layout.isRunning());
            }
        });
        return host;
    }

    /**
     * Moves the focus with the Down key (then Up) to the control (or list row) whose data is `name` and
     * whose value is `value` (null = any).
     */
    private static void focus(String name, String value) throws Exception {
        for (int i = 0; i < 60; i++) {
            MediaItem item = WebClient.appSettings.getActiveWindow().getCurrentItem();
            int f = item.selected;
            if (f >= 0 && f < item.childCount && item.links[f] >= 0 && (item.codes[f] == 12 || item.codes[f] == -121)) {
                Message m = (Message) item.elements.elementAt(item.links[f]);
                String text = item.codes[f] == -121 ? null : FileUtils.toText(m.data);
                String v = m.subtype == 4 || m.subtype == 5 ? m.text : m.name;
                if ((name == null || name.equals(text)) && (value == null || value.equals(v))) {
                    return;
                }
            }
            Phone.press(i < 30 ? DOWN : UP);
        }
        throw new AssertionError("no control " + name + "=" + value);
    }

    private static Message control(MediaItem item, String name, String value) {
        for (int i = 0; i < item.elements.size(); i++) {
            Message m = (Message) item.elements.elementAt(i);
            if (name.equals(FileUtils.toText(m.data)) && (value == null || value.equals(m.name))) {
                return m;
            }
        }
        throw new AssertionError("no control " + name);
    }

    private static Displayable shown(final Class type) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return type.isInstance(WebClient.instance.display.getCurrent());
            }
        });
        return WebClient.instance.display.getCurrent();
    }

    /** Waits for the echo page and returns its text. */
    private static String echoed(final MainCanvas host) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                WebPage w = host.getActiveWindow();
                MediaItem item = w.getCurrentItem();
                return item != null && item.namespace != null && item.namespace.startsWith(Phone.base + "echo")
                        && (w.layout == null || !w.layout.isRunning());
            }
        });
        MediaItem item = host.getActiveWindow().getCurrentItem();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < item.texts.size(); i++) {
            sb.append((char[]) item.texts.elementAt(i));
        }
        return sb.toString().trim();
    }
}
