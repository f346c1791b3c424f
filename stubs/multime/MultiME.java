package multime;

import java.util.Vector;

/**
 * Stand-in for the multime runtime's MultiME, which no registry serves. The program reports each
 * class it loads by its short name; this records the names in load order.
 */
public class MultiME {

    public static final Vector loaded = new Vector();

    public static void classLoaded(String name) {
        loaded.addElement(name);
    }
}
