/*
 * Forwards non-negative byte events to SoundManager.play and drops negative ones; flush only calls
 * the static SoundManager.vibrate.
 */
package unnamed;

public final class EventDispatcher {

    private SoundManager target;


    public EventDispatcher(SoundManager s) {
        target = s;
    }


    public final void send(byte event) {
        if (event < 0) {
            return;
        }
        target.play(event);
    }

    public final void sendAgain(byte event) {
        send(event);
    }


    public final void flush() {
        SoundManager.vibrate();
    }

}
