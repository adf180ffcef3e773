/*
 * Plays the final career race through the keys, from a save at the twelfth level to the champion
 * screen, then starts a new career to check what carries over. The save sets upgradeIndex and
 * engine tuning, "Continue" reads them back, and Driver takes the car through the garage and wins.
 * The second half checks that the bonus car stays owned and that the saved tuning can be reloaded
 * over the base one.
 */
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
        // Five-millisecond frames keep the final race well inside drive's 60 s limit.
        Driver.fast();
        MenuScreen main = Phone.startToMainMenu();
        GameState.upgradeIndex = 11;
        GameState.currentTuning[0] = 2;
        GameController.pauseFlag = true;
        // "Continue" reads this record back, so the level and tuning set above are what the race
        // starts from.
        GameState.saveGame();
        CareerTest.choose(main, "Career");
        CareerTest.choose(Phone.waitForMenu(2), "Continue");
        Driver.throughGarage();
        assertEquals(11, RaceScreen.levelIndex);
        // Position 0 is first place, the only result that advances the level.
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
        main = Phone.waitForMenu(0);
        assertEquals("Career", MenusTest.text(main.getItem(0)));

        // a new career keeps the bonus car, and the car that won offers the tuning it won with
        CareerTest.choose(main, "Career");
        CareerTest.choose(Phone.waitForMenu(2), "New career");
        CareerTest.waitForState(GameState.STATE_PARTS);
        CareerTest.closeMessage();
        CareerTest.closeMessage();
        Phone.press(Phone.FIRE);
        // menus[1] is the message dialog, the same one closeMessage reads.
        MenuScreen dialog = ((MenuScreen[]) CareerTest.field("menus"))[1];
        assertEquals("Start from the base tuning? No loads your saved tuning.", MenusTest.text(dialog.getItem(0)).replace('\n', ' '));
        // The dialog opens on item 2; DOWN then FIRE takes the next item, and the engine level 2
        // asserted below shows the saved tuning came back rather than the base one.
        assertEquals(2, dialog.selectedIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        CareerTest.waitForState(GameState.STATE_STATS);
        assertEquals(0, GameState.selectedCar);
        assertEquals(2, GameState.currentTuning[0]);
    }
}
