import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A quick race from the main menu over a saved career: a level the career has passed is raced and
 * won for a prize, and the career then continues where it was, with the prize in its cash.
 */
public class QuickRaceTest {

    @Test
    public void quickRaceKeepsTheCareer() throws Exception {
        MenuScreen main = Phone.startToMainMenu();
        Driver.fast();
        // the record of a career at level 2 with tuned parts
        GameState.resetState();
        GameState.upgradeIndex = 2;
        GameState.currentTuning[0] = 2;
        GameState.currentTuning[3] = 1;
        Field cash = GameState.class.getDeclaredField("cash");
        cash.setAccessible(true);
        cash.setInt(null, 5000);
        GameState.saveGame();

        Driver.quickRace(main, 1);
        assertEquals(0, Driver.drive(Driver.RACE));
        CareerTest.waitForState(GameState.STATE_MESSAGE);
        int won = CareerTest.cash();
        assertTrue(won > 5000);
        assertEquals(2, GameState.upgradeIndex);
        CareerTest.closeMessage();
        Phone.press(Phone.FIRE);

        // the career reads its record again: level 2's shop, the tuning and the cash with the prize
        CareerTest.choose(Phone.waitForMenu(0), "Career");
        CareerTest.choose(Phone.waitForMenu(2), "Continue");
        CareerTest.waitForState(GameState.STATE_SHOP);
        assertEquals(2, RaceScreen.levelIndex);
        assertEquals(2, GameState.upgradeIndex);
        assertEquals(won, CareerTest.cash());
        assertEquals(2, GameState.currentTuning[0]);
        assertEquals(1, GameState.currentTuning[3]);
        assertEquals(GameState.SUBSTATE_CAREER, GameState.subMode);
    }
}
