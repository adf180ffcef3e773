/*
 * Forwards MIDlet lifecycle calls to GameMidlet: the first start registers this instance and
 * dispatches 1, later starts dispatch 3, pause dispatches 2 before notifyPaused, and destroy
 * restarts.
 */
import javax.microedition.midlet.MIDlet;

public class RMIDlet extends MIDlet {

    public RMIDlet() {
        super();
    }

    public void startApp() {
        if (GameMidlet.midlet == null) {
            GameMidlet.midlet = this;
            GameMidlet.dispatch(1);
        } else {
            GameMidlet.dispatch(3);
        }
    }

    public void pauseApp() {
        GameMidlet.dispatch(2);
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameMidlet.restart();
    }
}
