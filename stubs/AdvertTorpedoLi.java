import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the advert service that ExtendTorpedoMidlet calls. It shows no advert: it is never
 * the start screen, so the game's own start runs at once.
 */
public class AdvertTorpedoLi extends Canvas {

    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        return new AdvertTorpedoLi();
    }

    public boolean isStartScreen() {
        return false;
    }

    protected void paint(Graphics g) {
    }
}
