package multime;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the multime runtime's FakeMIDlet, which no registry serves. Here it is a plain
 * MIDlet, so MicroEmulator can start the subclass WebClient directly.
 */
public abstract class FakeMIDlet extends MIDlet {
}
