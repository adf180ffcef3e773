import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A race under the host: the intro waits for the left soft key; the right soft key pauses to the
 * main menu, whose Continue resumes the same race where it stood, and it is then driven home.
 */
public class RacePauseTest {

    @Test
    public void pauseGoesToTheMenuAndContinueResumesTheRace() {
        MenuScreen main = Phone.startToMainMenu();
        Driver.fast();
        Driver.quickRace(main, 0);
        // the intro runs until the left soft key skips it; then the clock runs and the HUD paints
        Phone.pause(300);
        assertEquals(0, RaceScreen.raceTime);
        Phone.press(Phone.LEFT_SOFT);
        Phone.pause(500);
        assertTrue(RaceScreen.raceTime > 0);
        Phone.paint();
        Car car = RaceScreen.playerCar;
        assertTrue(car.speed > 0.0F);

        Phone.press(Phone.RIGHT_SOFT);
        main = Phone.waitForMenu(0);
        assertTrue(RaceScreen.paused);
        int time = RaceScreen.raceTime;
        Phone.pause(300);
        assertEquals(time, RaceScreen.raceTime);
        assertEquals("Continue", main.getItem(0).text.lines[0]);
        Phone.choose(main, 0);
        assertNotNull(Phone.waitForScreen(RaceScreen.class));
        assertFalse(RaceScreen.paused);
        assertTrue(RaceScreen.playerCar == car);
        Phone.pause(300);
        assertTrue(RaceScreen.raceTime > time);
        // left unsteered meanwhile, the car may be behind: the race still runs to its results
        Driver.drive(Driver.RACE);
        assertEquals(GameState.STATE_MESSAGE, GameState.screenState);
    }
}
