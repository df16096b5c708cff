package FendaRio.EASports;

import javax.microedition.midlet.MIDlet;

/**
 * A screen on the GameCanvas stack: receives frame, paint, push/pop and key events.
 */
public interface MobileListener {
    /**
     * One entry point for every event of the screen: eventType says which event it is, and param
     * and data carry its values.
     */
    boolean dispatch(MIDlet midlet, int eventType, int param, Object data);
}
