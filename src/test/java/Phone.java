import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator without a window (RMS in memory, the
 * JAD's properties) and drives it through the canvas the way a player's keys do.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    static void start() {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--propertiesjad",
                "src/main/jad/racer.jad", "--appclassloader", "system", "ExtendTorpedoMidlet" });
    }

    /** Goes back (right soft key) until the main menu shows. */
    static MenuScreen toMainMenu() {
        for (int i = 0; i < 5 && !isMenu(GameMidlet.getCurrent(), 0); i++) {
            press(RIGHT_SOFT);
            pause(300);
        }
        return waitForMenu(0);
    }

    private static boolean isMenu(AppScreen screen, int type) {
        return screen instanceof MenuScreen && ((MenuScreen) screen).screenType == type;
    }

    /** Starts the game and answers the sound prompt with no; returns the main menu. */
    static MenuScreen startToMainMenu() {
        start();
        waitForMenu(8);
        press(RIGHT_SOFT);
        return waitForMenu(0);
    }

    static void press(int deviceKey) {
        GameMidlet.canvas.keyPressed(deviceKey);
        GameMidlet.canvas.keyReleased(deviceKey);
        pause(150);
    }

    static void pressKeypad(char key) {
        press(Canvas.KEY_NUM0 + key - '0');
    }

    /** Waits until the current screen is a menu of the given type, or fails after 20 s. */
    static MenuScreen waitForMenu(int type) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AppScreen screen = GameMidlet.getCurrent();
            if (isMenu(screen, type)) {
                pause(200);
                return (MenuScreen) screen;
            }
            pause(50);
        }
        AppScreen current = GameMidlet.getCurrent();
        throw new AssertionError("menu type " + type + " not shown; current: " + current
                + (current instanceof MenuScreen ? " of type " + ((MenuScreen) current).screenType : ""));
    }

    /** Waits until the current screen is of the given class, or fails after 20 s. */
    static AppScreen waitForScreen(Class type) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AppScreen screen = GameMidlet.getCurrent();
            if (type.isInstance(screen)) {
                pause(200);
                return screen;
            }
            pause(50);
        }
        throw new AssertionError(type + " not shown; current: " + GameMidlet.getCurrent());
    }

    /** Moves the focus of the current menu to item index and chooses it. */
    static void choose(MenuScreen menu, int index) {
        while (menu.selectedIndex != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Paints the current screen into an off-screen image, as the canvas would. */
    static Image paint() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        GameMidlet.paint(g);
        return image;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
