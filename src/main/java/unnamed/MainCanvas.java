package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class MainCanvas extends Canvas implements CommandListener {
}
