package unnamed;

import javax.microedition.lcdui.Canvas;

public final class BrowserScreen extends Canvas {
}
