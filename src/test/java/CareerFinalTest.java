import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Winning the twelfth level makes the player champion: the champion screen, the bonus car, and
 * back to the main menu.
 */
public class CareerFinalTest {

    @Test
    public void winningTheLastLevelShowsTheChampionScreenAndUnlocksTheBonusCar() throws Exception {
        Driver.fast();
        MenuScreen main = Phone.startToMainMenu();
        GameState.upgradeIndex = 11;
        GameController.pauseFlag = true;
        GameState.saveGame();
        CareerTest.choose(main, "Career");
        CareerTest.choose(Phone.waitForMenu(2), "Continue");
        Driver.throughGarage();
        assertEquals(11, RaceScreen.levelIndex);
        assertEquals(0, Driver.drive(Driver.RACE));
        CareerTest.waitForState(GameState.STATE_MESSAGE);
        assertEquals(12, GameState.upgradeIndex);
        assertTrue(GameState.carOwned[3]);
        CareerTest.closeMessage();
        Phone.press(Phone.FIRE);
        CareerTest.waitForState(GameState.STATE_TITLE);
        assertEquals("Congratulations, champion!", CareerTest.closeMessage());
        CareerTest.closeMessage();
        Phone.press(Phone.FIRE);
        assertEquals("Career", MenusTest.text(Phone.waitForMenu(0).getItem(0)));
    }
}
