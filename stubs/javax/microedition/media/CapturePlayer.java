/*
 * A camera player whose snapshot is a 160 by 120 PNG drawn in memory in two colour bands, rather
 * than a captured frame.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for a phone camera ("capture://image", "capture://video"), which MicroEmulator has
 * not. It is its own VideoControl; getSnapshot returns a PNG picture it draws itself (a sky over
 * a field). No video is drawn on the Canvas.
 */
final class CapturePlayer implements Player, VideoControl {

    private static final int WIDTH = 160;
    private static final int HEIGHT = 120;

    private int state = UNREALIZED;

    // ---- Player ----

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener l) {
    }

    public void removePlayerListener(PlayerListener l) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    // ---- VideoControl ----

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * imageType is ignored and the result is always PNG, whereas JSR-135 encodes the snapshot in
     * the format that imageType names.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                picture.setRGB(x, y, y < HEIGHT * 2 / 3 ? 0x4A90E2 : 0x2E8B3A);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", png);
        }
        catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return png.toByteArray();
    }
}
