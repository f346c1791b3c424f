package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CameraScreen extends Canvas {
}
