import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Races driven from the program's start with the device's keys: a quick race on level 0 won, then a
 * lead race on level 3 lost by braking.
 */
public class RaceTest {
    @Test
    public void ordinaryRaceIsWonAndLeadRaceIsLost() {
        MenuScreen main = Phone.startToMainMenu();
        Driver.fast();
        Driver.quickRace(main, 0);
        assertEquals(2, RaceScreen.aiCarCount + 1);
        assertEquals(0, Driver.drive(Driver.RACE));
        // the results screen; the lap time is the level's best
        assertEquals(GameState.STATE_MESSAGE, GameState.screenState);
        assertTrue(RaceScreen.raceTime > 15000);
        assertEquals(RaceScreen.raceTime, GameState.bestTimes[0]);
        Phone.press(Phone.FIRE);

        main = Phone.waitForMenu(0);
        Driver.quickRace(main, 3);
        assertEquals(1, Driver.drive(Driver.STALL));
        assertEquals(GameState.STATE_MESSAGE, GameState.screenState);
        assertTrue(RaceScreen.gapRatio <= -1.0F);
        assertEquals(0, GameState.bestTimes[3]);
    }
}
