package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

/** The camera job: a form's photo field opens the camera, a capture fills the field, the submit uploads the PNG. */
public class CameraTest {

    private static final int DOWN = -2, FIRE = -5;

    @Test
    public void captureFillsThePhotoField() throws Exception {
        final MainCanvas host = open("photo.html");
        final WebPage page = host.getActiveWindow();
        focus(host, "pic");
        Phone.press(FIRE);
        final CameraScreen cam = (CameraScreen) shown(host, CameraScreen.class);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return cam.state == 12; // ActionThread 0 started the camera
            }
        });
        cam.keyPressed(Canvas.KEY_NUM5); // capture: ActionThread 1
        Form form = (Form) shown(host, Form.class);
        assertSame(MainCanvas.snapshotForm, form);
        byte[] png = MainCanvas.snapshotData;
        assertEquals(WebClient.alertMessages[106] + FileUtils.formatSize(png.length), form.getTitle());
        assertTrue(form.get(0) instanceof ImageItem);
        host.commandAction(host.okCommand, form);
        shown(host, MainCanvas.class);
        assertEquals("photo://0.png", control(page.getCurrentItem(), "pic").name);
        assertSame(png, page.getCurrentItem().photos.elementAt(0));
        assertNull(cam.player);
    }

    @Test
    public void submitUploadsThePhotoAsPng() throws Exception {
        final MainCanvas host = open("photo.html");
        WebPage page = host.getActiveWindow();
        byte[] png = Phone.readAll(CameraTest.class.getResourceAsStream("/pages/dot.png"));
        page.getCurrentItem().photos.addElement(png);
        focus(host, "pic");
        page.setItemText("photo://0.png");
        focus(host, "");
        Phone.press(FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                MediaItem item = host.getActiveWindow().getCurrentItem();
                return item != null && (Phone.base + "echo").equals(item.namespace);
            }
        });
        String type = Phone.lastContentType;
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        String b = "--" + type.substring(type.indexOf('=') + 1);
        byte[] head = (b + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"0.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes("ISO-8859-1");
        byte[] tail = ("\r\n" + b + "--\r\n").getBytes("ISO-8859-1");
        byte[] body = Phone.lastBytes;
        assertEquals(head.length + png.length + tail.length, body.length);
        byte[] sent = new byte[png.length];
        System.arraycopy(body, head.length, sent, 0, png.length);
        assertArrayEquals(png, sent);
    }

    private static MainCanvas open(String name) throws Exception {
        final MainCanvas host = Phone.start();
        final String url = Phone.base + name;
        final WebPage w = host.getActiveWindow();
        host.openUrl(w, url, null, (byte) -1, null);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                MediaItem item = w.getCurrentItem();
                return item != null && url.equals(item.namespace) && (w.layout == null || !w.layout.isRunning());
            }
        });
        return host;
    }

    /** Moves the focus with the Down key to the form control whose name is `name`. */
    private static void focus(MainCanvas host, String name) throws Exception {
        for (int i = 0; i < 20; i++) {
            MediaItem item = host.getActiveWindow().getCurrentItem();
            int f = item.selected;
            if (f >= 0 && item.codes[f] == 12
                    && name.equals(FileUtils.toText(((Message) item.elements.elementAt(item.links[f])).data))) {
                return;
            }
            Phone.press(DOWN);
        }
        throw new AssertionError("no control " + name);
    }

    private static Message control(MediaItem item, String name) {
        for (int i = 0; i < item.elements.size(); i++) {
            Message m = (Message) item.elements.elementAt(i);
            if (m.type == 12 && name.equals(FileUtils.toText(m.data))) {
                return m;
            }
        }
        throw new AssertionError("no control " + name);
    }

    private static Object shown(final MainCanvas host, final Class type) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return type.isInstance(host.display.getCurrent());
            }
        });
        return host.display.getCurrent();
    }
}
