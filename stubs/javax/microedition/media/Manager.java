package javax.microedition.media;

/**
 * Stand-in for the JSR-135 Manager: it replaces MicroEmulator 2.0.4's Manager (this class comes
 * first on the classpath), whose createPlayer(String) returns null, so that the phone has a camera.
 * "capture://..." gives the CapturePlayer stand-in; like MicroEmulator's, other locators give null.
 */
public final class Manager {

    public static Player createPlayer(String locator) {
        // JSR-135 throws MediaException instead.
        return locator.startsWith("capture://") ? new CapturePlayer() : null;
    }
}
