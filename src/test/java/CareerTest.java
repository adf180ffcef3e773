import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A career through the host and its keys: new game, car choice, shop, a lost and a won race, a
 * purchase, then quit, start again and continue.
 */
public class CareerTest {

    @Test
    public void playsLosesWinsBuysAndContinues() throws Exception {
        Driver.fast();
        choose(Phone.startToMainMenu(), "Career");
        choose(Phone.waitForMenu(2), "New career");		// no save yet: no prompt
        waitForState(GameState.STATE_PARTS);
        assertEquals("Each car is different.", closeMessage());
        closeMessage();
        Phone.press(Phone.UP);								// the fourth car is locked
        assertEquals("Locked", GameState.itemLabels[0].lines[0]);
        Phone.press(Phone.FIRE);
        assertEquals("Locked", closeMessage());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);							// car 0 with its base tuning
        waitForState(GameState.STATE_STATS);
        closeMessage();										// level 0 story
        waitForState(GameState.STATE_SHOP);
        closeMessage();
        closeMessage();
        Phone.press(Phone.FIRE);							// engine: 8000 > 200
        assertEquals("Not enough money.", closeMessage());
        race(false);
        assertEquals(0, GameState.upgradeIndex);
        assertEquals(200, cash());
        assertEquals("You did not win. Try again!", closeMessage());
        Phone.press(Phone.FIRE);
        waitForState(GameState.STATE_SHOP);
        closeMessage();
        closeMessage();
        race(true);
        assertEquals(1, GameState.upgradeIndex);
        assertEquals(1, RaceScreen.levelIndex);
        int won = cash();
        assertTrue(won >= 3200);
        closeMessage();
        Phone.press(Phone.FIRE);							// level 1 has no story: the shop
        waitForState(GameState.STATE_SHOP);
        Phone.press(Phone.DOWN);							// tyres, 3000
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);							// Cancel
        Phone.press(Phone.FIRE);
        assertEquals(won, cash());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);							// Buy
        assertEquals(won - 3000, cash());
        assertEquals(1, GameState.currentTuning[1]);
        Phone.press(Phone.FIRE);							// blocked until the next paid race
        assertEquals(0, ((Byte) field("menuMode")).intValue());
        assertEquals("Available after the next race.", GameState.itemLabels[0].lines[1]);
        Phone.pause(300);
        Phone.press(Phone.RIGHT_SOFT);						// back to the main menu
        Phone.waitForMenu(0);

        // quit: a fresh start has the class defaults and reads the record as switchState(1) does
        GameState.resetState();
        GameState.screenState = GameState.lastState = GameState.pendingState = 0;
        GameController.pauseFlag = false;
        GameState.loadGame();
        Phone.press(Phone.RIGHT_SOFT);						// the quit prompt, then a fresh main menu
        Phone.waitForMenu(6);
        Phone.press(Phone.RIGHT_SOFT);
        MenuScreen main = Phone.waitForMenu(0);
        assertEquals("Career", main.getItem(0).text.lines[0]);
        choose(main, "Career");
        choose(Phone.waitForMenu(2), "Continue");
        waitForState(GameState.STATE_SHOP);
        assertEquals(won - 3000, cash());
        assertEquals(1, GameState.upgradeIndex);
        assertEquals(1, GameState.currentTuning[1]);

        Phone.press(Phone.RIGHT_SOFT);						// a new career over the saved one asks first
        choose(Phone.waitForMenu(0), "Career");
        choose(Phone.waitForMenu(2), "New career");
        Phone.waitForMenu(5);
        Phone.press(Phone.FIRE);
        waitForState(GameState.STATE_PARTS);
        assertEquals(200, cash());
        assertEquals(0, GameState.upgradeIndex);
    }

    /** Runs the race from the shop: track, rivals, race; the finish decides the position. */
    static void race(boolean win) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        waitForState(GameState.STATE_UPGRADE);
        Phone.press(Phone.FIRE);
        waitForState(GameState.STATE_LIST);
        closeMessage();
        Driver.throughGarage();
        assertEquals(win, Driver.drive(win ? Driver.RACE : Driver.IDLE) == 0);
        waitForState(GameState.STATE_MESSAGE);
    }

    static void choose(MenuScreen menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).text.lines[0].equals(text)) {
                Phone.choose(menu, i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static void waitForState(byte state) {
        long end = System.currentTimeMillis() + 20000;
        while (GameState.screenState != state || !(GameMidlet.getCurrent() instanceof GameState) || GameState.needsRefresh) {
            assertTrue("state " + state + " not reached; at " + GameState.screenState, System.currentTimeMillis() < end);
            Phone.pause(50);
        }
        Phone.pause(300);
    }

    /** Closes the open message dialog and returns its text. */
    static String closeMessage() throws Exception {
        Phone.pause(200);
        assertEquals("no message shown", 1, ((Byte) field("menuMode")).intValue());
        MenuScreen dialog = ((MenuScreen[]) field("menus"))[1];
        String text = "";
        for (int i = 0; i < dialog.getItem(0).text.lines.length; i++) {
            text += (i > 0 ? " " : "") + dialog.getItem(0).text.lines[i];
        }
        Phone.press(Phone.FIRE);
        return text;
    }

    static int cash() throws Exception {
        return ((Integer) field("cash")).intValue();
    }

    static Object field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
