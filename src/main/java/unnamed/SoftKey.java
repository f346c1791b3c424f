package unnamed;

import javax.microedition.lcdui.Command;

/** A soft-key command: an lcdui Command that also carries a screen id (-1 or -128 = none). */
public final class SoftKey extends Command {

    /** Screen id handed to MainCanvas.showScreen when no handler takes the command. */
    public short id;

    /**
     * Every soft key has type SCREEN and priority 1, so only the label and id set them apart.
     */
    public SoftKey(String label, short id) {
        super(label, Command.SCREEN, 1);
        this.id = id;
    }
}
