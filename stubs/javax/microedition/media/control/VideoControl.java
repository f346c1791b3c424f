package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * JSR-135 VideoControl, which MicroEmulator 2.0.4 lacks: only the members the program calls.
 */
public interface VideoControl extends Control {

    /** Video is drawn straight onto the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    /** The current frame encoded as an image (PNG by default, imageType null). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
