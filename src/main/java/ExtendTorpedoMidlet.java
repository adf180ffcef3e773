/*
 * Puts an advert screen in front of the game's MIDlet lifecycle: startApp shows the advert when it
 * reports a start screen, and startOriginApp later switches back to the game's own screen,
 * starting the game first if that screen is not yet known.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends RMIDlet {

    AdvertTorpedoLi advSlip;
    Displayable originCanvas;

    public ExtendTorpedoMidlet() {
        super();
        advSlip = AdvertTorpedoLi.Instance(this);
        // May be null when nothing is on screen yet; startApp and startOriginApp fill it in.
        originCanvas = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        if (originCanvas == advSlip) {
            super.startApp();
        } else {
            if (current != null && originCanvas == null) {
                originCanvas = current;
            }
            if (advSlip.isStartScreen()) {
                Display.getDisplay(this).setCurrent(advSlip);
            } else {
                super.startApp();
            }
        }
    }

    public void startOriginApp() {
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // Spins until the current screen is something other than the advert.
            while (originCanvas == advSlip) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }

        Display.getDisplay(this).setCurrent(originCanvas);
        // Starts the game again if setting the screen did not make it visible.
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
