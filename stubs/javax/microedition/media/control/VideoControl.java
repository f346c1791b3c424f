package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
}
