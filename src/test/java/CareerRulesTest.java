/*
 * Checks GameState's career rules without racing by setting its statics directly and reaching
 * private members (cash, menus, savedUpgrades, menuMode, tryUpgrade) through reflection. results
 * fakes a finished race and runs initScreen in the message state, which pays the prize into cash.
 * One start to the main menu is shared by all tests, so each test sets the statics it asserts on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The career's rules in GameState: prizes and cash on the results screen, level advance and the
 * bonus car, the shop's maximum, and the layout of the saved record "G".
 */
public class CareerRulesTest {

    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    /** Shows the results of a race at level with the player at position and returns the prize. */
    static int results(int level, int position, int mode) throws Exception {
        RaceScreen.levelIndex = level;
        RaceScreen.finalPosition = position;
        GameState.subMode = (byte) mode;
        Car[] rivals = new Car[GameState.carPartIndices[level].length];
        for (int i = 0; i < rivals.length; i++) {
            rivals[i] = new Car();
            rivals[i].lapTime = 60000 + i;
        }
        RaceScreen.playerCar = new Car();
        RaceScreen.playerCar.lapTime = position == 0 ? 50000 : 60000 + position * 2 - 1;
        GameState.computePartValues(rivals);
        set("cash", new Integer(0));
        GameState.screenState = GameState.STATE_MESSAGE;
        GameState.isInitialized = false;					// no garage scene is loaded here
        // Building the message screen computes the prize, adds it to cash and advances the level
        // on a career win.
        new GameState().initScreen();
        return ((Integer) field("cash")).intValue();
    }

    @Test
    public void prizesByPositionAndLevelAdvance() throws Exception {
        GameState.currentScore = 200;
        GameState.currentTuning[3] = 2;
        GameState.upgradeIndex = 4;
        // winner: (base 4500 + score 200) * (100 + 5 per body-kit level) / 100
        assertEquals(5170, results(4, 0, 0));
        assertEquals(5, GameState.upgradeIndex);
        assertEquals(5, RaceScreen.levelIndex);
        // The first line of the results list names the winner, here the player.
        String row = ((MenuScreen[]) field("menus"))[0].getItem(0).text.lines[0];
        assertEquals("1. You", row);
        // second of four at level 2 gets half the base, the last none; a loss keeps the level
        assertEquals(1500, results(2, 1, 0));
        assertEquals(0, results(2, 3, 0));
        assertEquals(5, GameState.upgradeIndex);
        // a quick race pays half the winner's (3000 + 200) * 110 / 100 and advances nothing
        assertEquals(1760, results(0, 0, 1));
        assertEquals(5, GameState.upgradeIndex);
    }

    @Test
    public void finalWinPaysAMillionAndUnlocksTheBonusCar() throws Exception {
        GameState.upgradeIndex = 11;
        GameState.selectedCar = 1;
        GameState.currentTuning[0] = 3;
        assertEquals(1000000, results(11, 0, 0));
        assertEquals(12, GameState.upgradeIndex);
        assertTrue(GameState.carOwned[3]);
        // savedUpgrades[car][part] keeps the winning car's engine level 3, which a new career can
        // offer to load again.
        assertEquals(3, ((byte[][]) field("savedUpgrades"))[1][0]);
    }

    @Test
    public void shopRefusesAPartAtTheMaximum() throws Exception {
        GameState.screenState = GameState.STATE_SHOP;
        GameState.isInitialized = false;
        new GameState().initScreen();
        // Engine level 4 is the shop's top, so tryUpgrade only opens the refusal message.
        GameState.currentTuning[0] = 4;
        Method tryUpgrade = GameState.class.getDeclaredMethod("tryUpgrade");
        tryUpgrade.setAccessible(true);
        // tryUpgrade is private and static, hence setAccessible and a null receiver.
        tryUpgrade.invoke(null);
        assertEquals("Already at the maximum level.", ((MenuScreen[]) field("menus"))[1].getItem(0).text.lines[0]);
    }

    @Test
    public void savedRecordLayoutAndRoundTrip() throws Exception {
        GameState.upgradeIndex = 7;
        GameState.selectedCar = 2;
        set("cash", new Integer(123456));
        GameState.currentTuning[2] = 3;
        GameState.carOwned[3] = true;
        GameState.bestTimes[11] = 65432;
        GameState.highScore = 999;
        GameState.sessionScore = 77;
        GameState.saveGame();
        byte[] r = GameMidlet.readRecord("G");
        // The record is 128 bytes, laid out as byte 2 level, byte 3 car, 4 to 7 cash, tuning from
        // 8 at a stride of 2, car ownership from 32, best times as ints from 36, then high score
        // at 84 and session score at 88.
        assertEquals(128, r.length);
        assertEquals(7, r[2]);
        assertEquals(2, r[3]);
        assertEquals(123456, readInt(r, 4));
        assertEquals(3, r[8 + 2 * 2]);
        assertEquals(1, r[32 + 3]);
        assertEquals(65432, readInt(r, 36 + 11 * 4));
        assertEquals(999, readInt(r, 84));
        assertEquals(77, readInt(r, 88));
        // Clearing state, stats and saved tuning first proves that the values asserted below come
        // from the record.
        GameState.resetState();
        GameState.resetStats();
        GameState.clearSavedTuning();
        assertTrue(GameState.loadGame());
        assertEquals(7, GameState.upgradeIndex);
        assertEquals(2, GameState.selectedCar);
        assertEquals(123456, ((Integer) field("cash")).intValue());
        assertEquals(3, GameState.currentTuning[2]);
        assertTrue(GameState.carOwned[3]);
        assertEquals(65432, GameState.bestTimes[11]);
        assertEquals(77, GameState.sessionScore);
    }

    static int readInt(byte[] r, int at) {
        // Reads a big-endian int; the & 255 masks undo sign extension, so for 123456 the byte 0xE2
        // (-30 as a byte) counts as 226.
        return (r[at] & 255) << 24 | (r[at + 1] & 255) << 16 | (r[at + 2] & 255) << 8 | r[at + 3] & 255;
    }

    static Object field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
