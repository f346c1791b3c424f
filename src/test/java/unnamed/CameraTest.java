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

    private static final int FIRE = -5;

    @Test
    public void captureFillsThePhotoField() throws Exception {
        final MainCanvas host = Phone.start();
        final WebPage page = Phone.open(Phone.base + "photo.html");
        Phone.focus("pic", null);
        Phone.press(FIRE);
        final CameraScreen cam = (CameraScreen) Phone.shown(CameraScreen.class);
        // The capture key is sent only after this poll, because the camera is started away from
        // the test thread; pressing 5 earlier would race that start.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return cam.state == 12; // ActionThread 0 started the camera
            }
        });
        cam.keyPressed(Canvas.KEY_NUM5); // capture: ActionThread 1
        Form form = (Form) Phone.shown(Form.class);
        assertSame(MainCanvas.snapshotForm, form);
        byte[] png = MainCanvas.snapshotData;
        // The title is a fixed alert text followed by the formatted byte size of snapshotData, so
        // the check ties the shown form to the exact captured bytes.
        assertEquals(WebClient.alertMessages[106] + FileUtils.formatSize(png.length), form.getTitle());
        assertTrue(form.get(0) instanceof ImageItem);
        host.commandAction(host.okCommand, form);
        Phone.shown(MainCanvas.class);
        // The 0 in the name is the index of the bytes in photos, which the next line checks by
        // identity.
        assertEquals("photo://0.png", Phone.control(page.getCurrentItem(), "pic", null).name);
        assertSame(png, page.getCurrentItem().photos.elementAt(0));
        assertNull(cam.player);
    }

    @Test
    public void submitUploadsThePhotoAsPng() throws Exception {
        WebPage page = Phone.open(Phone.base + "photo.html");
        byte[] png = Phone.readAll(CameraTest.class.getResourceAsStream("/pages/dot.png"));
        page.getCurrentItem().photos.addElement(png);
        Phone.focus("pic", null);
        page.setItemText("photo://0.png");
        Phone.focus("", null);
        Phone.press(FIRE);
        Phone.waitPage(page, Phone.base + "echo");
        String type = Phone.lastContentType;
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        // Example: for "multipart/form-data; boundary=XYZ", b becomes "--XYZ", the delimiter used
        // inside the body.
        String b = "--" + type.substring(type.indexOf('=') + 1);
        // Head and tail are encoded as ISO-8859-1 so each character is one byte; together with the
        // length check, this pins the PNG to bytes head.length through head.length + png.length -
        // 1 of the body.
        byte[] head = (b + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"0.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes("ISO-8859-1");
        byte[] tail = ("\r\n" + b + "--\r\n").getBytes("ISO-8859-1");
        byte[] body = Phone.lastBytes;
        assertEquals(head.length + png.length + tail.length, body.length);
        byte[] sent = new byte[png.length];
        System.arraycopy(body, head.length, sent, 0, png.length);
        assertArrayEquals(png, sent);
    }
}
