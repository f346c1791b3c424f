package javax.microedition.media;

import java.io.IOException;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the JSR-135 Manager: it replaces MicroEmulator 2.0.4's Manager (this class comes
 * first on the classpath), whose createPlayer(String) returns null, so that the phone has a camera.
 * "capture://..." gives the CapturePlayer stand-in; like MicroEmulator's, other locators give null.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            Player p = new CapturePlayer(locator);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }
}
