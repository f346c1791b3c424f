package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

/**
 * Stand-in for a phone camera ("capture://image", "capture://video"), which MicroEmulator has
 * not. It is its own VideoControl; getSnapshot returns a picture it draws itself (a sky, a sun
 * and a field; the sun moves with each shot), encoded as PNG. No video is drawn on the Canvas.
 */
final class CapturePlayer implements Player, VideoControl {

    private static final int WIDTH = 160;
    private static final int HEIGHT = 120;

    private final String locator;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private boolean displayReady;
    private int shots;

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    // ---- Player ----

    public void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            send(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            send(PlayerListener.STOPPED, Long.valueOf(0));
        }
    }

    public void deallocate() {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            displayReady = false;
            MIDletBridge.removeMediaPlayer(this);
            send(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        checkOpen();
        return 0;
    }

    public long getMediaTime() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkOpen();
        return locator.startsWith("capture://image") ? "image/png" : "video/raw";
    }

    public void setLoopCount(int count) {
        checkOpen();
    }

    public void addPlayerListener(PlayerListener l) {
        checkOpen();
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        checkOpen();
        listeners.removeElement(l);
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] { this };
    }

    public Control getControl(String type) {
        checkRealized();
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return this;
        }
        return null;
    }

    // ---- VideoControl ----

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas");
        }
        if (displayReady) {
            throw new IllegalStateException("display mode already set");
        }
        displayReady = true;
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        checkDisplay();
    }

    public void setVisible(boolean visible) {
        checkDisplay();
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        checkDisplay();
        if (imageType != null && imageType.toLowerCase().indexOf("png") < 0) {
            throw new MediaException("only PNG snapshots: " + imageType);
        }
        try {
            return encodePng(drawPicture(shots++), WIDTH, HEIGHT);
        }
        catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    // ---- helpers ----

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    private void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player not realized");
        }
    }

    private void checkDisplay() {
        checkRealized();
        if (!displayReady) {
            throw new IllegalStateException("initDisplayMode not called");
        }
    }

    private void send(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    /** RGB pixels of the picture for shot number n. */
    private static int[] drawPicture(int n) {
        int[] rgb = new int[WIDTH * HEIGHT];
        int horizon = HEIGHT * 2 / 3;
        int sunX = 20 + (n * 23) % (WIDTH - 40);
        int sunY = 25;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int c;
                if (y < horizon) {
                    int dx = x - sunX;
                    int dy = y - sunY;
                    if (dx * dx + dy * dy <= 12 * 12) {
                        c = 0xFFD700;
                    }
                    else {
                        int t = y * 255 / horizon;
                        c = (60 + t / 3) << 16 | (120 + t / 3) << 8 | 230;
                    }
                }
                else {
                    int g = 140 + ((x / 8 + y / 8) % 2) * 30;
                    c = 40 << 16 | g << 8 | 40;
                }
                rgb[y * WIDTH + x] = c;
            }
        }
        return rgb;
    }

    /** A minimal PNG: 8-bit RGB, filter 0 on every row, one IDAT chunk. */
    static byte[] encodePng(int[] rgb, int width, int height) throws IOException {
        byte[] raw = new byte[height * (1 + width * 3)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                int c = rgb[y * width + x];
                raw[p++] = (byte) (c >> 16);
                raw[p++] = (byte) (c >> 8);
                raw[p++] = (byte) c;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            zipped.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.writeByte(8);   // bit depth
        h.writeByte(2);   // colour type RGB
        h.writeByte(0);   // deflate
        h.writeByte(0);   // filter method
        h.writeByte(0);   // no interlace
        writeChunk(data, "IHDR", ihdr.toByteArray());
        writeChunk(data, "IDAT", zipped.toByteArray());
        writeChunk(data, "IEND", new byte[0]);
        data.flush();
        return out.toByteArray();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
