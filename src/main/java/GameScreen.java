import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas. It hands painting and keys to GameMidlet, turning device key codes
 * into game key codes, and reports being hidden or shown through GameMidlet.dispatch.
 */
public final class GameScreen extends Canvas {

    /**
     * Multi-tap characters, row d for keypad digit d; a quick repeat cycles through the row and a
     * long hold gives its last character, the digit itself.
     */
    public static final char[][] keyTable = {
        " 0".toCharArray(), ".,1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(),
        "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(),
        "tuv8".toCharArray(), "wxyz9".toCharArray()
    };

    public GameScreen() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        GameMidlet.paint(g);
    }

    protected void keyPressed(int keyCode) {
        GameMidlet.onKey(gameKey(keyCode), 1);
    }

    protected void keyReleased(int keyCode) {
        GameMidlet.onKey(gameKey(keyCode), 2);
    }

    protected void showNotify() {
        GameMidlet.dispatch(11);
    }

    protected void hideNotify() {
        GameMidlet.dispatch(12);
    }

    /**
     * Game key codes: 1 up, 2 down, 3 left, 4 right, 5 left soft key, 6 right soft key, 7 fire,
     * 10..19 digits 0..9, 20 '*', 21 '#', -1 any other key. Digits come before game actions, so
     * screens see keypad 2/4/5/6/8 as digits.
     */
    public int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 10 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 20;
        }
        if (keyCode == KEY_POUND) {
            return 21;
        }
        if (keyCode == -6 || keyCode == -21) {
            return 5;
        }
        if (keyCode == -7 || keyCode == -22) {
            return 6;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 7;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }
}
