import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen that GameMidlet shows on its canvas. GameMidlet calls the hooks below on
 * the current screen: update on the TICK thread, paint from the canvas, keys from the canvas
 * events, and setActive when screens are swapped.
 */
public abstract class AppScreen {

    // canvas size, set once by GameMidlet after the canvas is shown
    public static int screenWidth, screenHeight;

    // soft-key captions drawn by GameMidlet over the screen: [0] bottom-left, [1] bottom-right
    public String[] titles = new String[2];

    // 0 plain keys, 2 keypad digits 2/4/5/6/8 act as directions and fire, 3 text entry
    public int screenKind;

    public void update(int delta) {
    }

    public void paint(Graphics g) {
    }

    public void pressKey(int code) {
    }

    public void releaseKey(int code) {
    }

    /**
     * Called when the screen is swapped out (false) or in (true). Activation lays the screen out
     * again through initScreen.
     */
    public void setActive(boolean active) {
        if (active) {
            initScreen();
        }
    }

    /**
     * Text-entry events: 100 new char, 101 replace the last char, 102 long press, 103 key '#'.
     */
    public void sendEvent(int event, int keyCode, char c) {
    }

    public void initScreen() {
    }
}
