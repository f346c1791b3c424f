package unnamed;

import javax.microedition.lcdui.Command;

public final class Command2 extends Command {
}
