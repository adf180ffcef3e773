import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.m3g.Group;

import org.junit.Test;

/**
 * The time trial from the main menu with the device's keys: a run alone on level 0 is recorded, the
 * second run races its ghost, and the results compare both times. Then the ghost's rules: sparse
 * sampling of the player's path on the race clock, and playback between the samples.
 */
public class TimeTrialTest {

    @Test
    public void secondRunRacesTheGhostOfTheFirst() throws Exception {
        MenuScreen main = Phone.startToMainMenu();
        Driver.fast();
        Phone.choose(main, Driver.itemIndex(main, "Time trial"));
        Phone.choose(Phone.waitForMenu(12), 0);
        CareerTest.waitForState(GameState.STATE_PARTS);	// the car choice
        assertEquals("Set a time.", CareerTest.closeMessage());
        RaceScreen race = Driver.throughGarage();
        assertEquals(0, RaceScreen.aiCarCount);
        assertFalse(RaceScreen.ghostActive);
        assertEquals(0, Driver.drive(Driver.RACE));
        CareerTest.waitForState(GameState.STATE_MESSAGE);
        int first = GameState.selectedParts[0];
        assertTrue(first > 15000);
        assertEquals(-1, GameState.selectedParts[1]);
        // the path is recorded from the start to the finish
        assertEquals(0, race.times[0]);
        assertEquals(first, race.times[race.replayIndex]);
        assertEquals("First time recorded.", CareerTest.closeMessage());
        assertEquals("1. Run 1", row(0));
        Phone.press(Phone.FIRE);

        // the same track again, slower: the ghost is first
        CareerTest.waitForState(GameState.STATE_PARTS);
        assertEquals("Now beat it.", CareerTest.closeMessage());
        Driver.throughGarage();
        assertTrue(RaceScreen.ghostActive);
        final Field position = RaceHud.class.getDeclaredField("position");
        position.setAccessible(true);
        final int[] shown = new int[1];
        Thread watch = new Thread() {
            public void run() {
                while (RaceScreen.raceTime < 22000) {
                    Phone.pause(1);
                }
                try {
                    shown[0] = position.getInt(null);	// on the last straight, the lap nearly done
                } catch (IllegalAccessException e) {
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        assertEquals(1, Driver.drive(Driver.CRUISE));
        assertEquals(2, shown[0]);
        CareerTest.waitForState(GameState.STATE_MESSAGE);
        int second = GameState.selectedParts[1];
        assertTrue(second > first);
        assertEquals(first, GameState.selectedParts[0]);
        assertEquals("1. Run 1", row(0));
        assertEquals("2. Run 2", row(1));
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);
    }

    static String row(int i) throws Exception {
        return ((MenuScreen[]) CareerTest.field("menus"))[0].getItem(i).text.lines[0];
    }

    @Test
    public void ghostSamplesThePathSparselyAndPlaysItBack() throws Exception {
        RaceScreen race = new RaceScreen();
        race.releaseBuffers();
        race.replayIndex = -1;
        Car player = RaceScreen.playerCar = car();
        Car ghost = RaceScreen.ghostCar = car();
        RaceScreen.ghostActive = true;

        // the first call records; then only a turn of 16 degrees or a move of over 140 units
        int[][] path = { // time, x, y, heading, recorded
            {0, 0, 0, 0, 1}, {500, 100, 0, 0, 0}, {1000, 140, 0, 15, 0}, {1500, 140, 0, 16, 1},
            {2000, 280, 0, 16, 0}, {2500, 281, 10, 16, 1}, {3000, 300, 10, 170, 1}, {3500, 310, 10, -170, 1}};
        for (int i = 0; i < path.length; i++) {
            RaceScreen.raceTime = path[i][0];
            player.setPosition(path[i][1], path[i][2], 7);
            player.heading = path[i][3];
            int count = race.replayIndex;
            call(race, "recordGhost");
            assertEquals("sample " + i, count + path[i][4], race.replayIndex);
        }
        // the finish is always recorded
        RaceScreen.raceTime = 3600;
        player.setPosition(312, 10, 7);
        player.lapDone = true;
        call(race, "recordGhost");
        assertEquals(5, race.replayIndex);
        assertEquals(3500, race.times[4]);
        assertEquals(310, race.xs[4]);
        assertEquals(-170, race.headings[4]);

        // playback on the race clock: between samples, on the short way round the turn
        ghost.lapDone = false;
        play(race, 2000);
        assertEquals(140 + 141 * 0.5F, ghost.getPosition()[0], 0.01F);
        assertEquals(5.0F, ghost.getPosition()[1], 0.01F);
        assertEquals(7.0F, ghost.getPosition()[2], 0.01F);
        assertEquals(16.0F, ghost.heading, 0.01F);
        play(race, 3250);
        assertEquals(305.0F, ghost.getPosition()[0], 0.01F);
        assertEquals(180.0F, Math.abs(ghost.heading), 0.01F);
        // up to the last sample, where it stops, finished in the recorded time
        play(race, 3550);
        assertEquals(311.0F, ghost.getPosition()[0], 0.01F);
        assertFalse(ghost.lapDone);
        play(race, 9000);
        assertEquals(312.0F, ghost.getPosition()[0], 0.01F);
        assertTrue(ghost.lapDone);
        assertEquals(3600, ghost.lapTime);

        // a long run grows the buffers and keeps the samples
        player.lapDone = false;
        for (int i = race.replayIndex; i < 240; i++) {
            player.setPosition(1000 * i, 0, 0);
            call(race, "recordGhost");
        }
        assertEquals(360, race.times.length);
        assertEquals(240, race.replayIndex);
        assertEquals(310, race.xs[4]);
        race.releaseBuffers();
        assertNull(race.times);
    }

    static Car car() {
        Car car = new Car();
        car.carGroup = new Group();
        return car;
    }

    static void play(RaceScreen race, int time) throws Exception {
        RaceScreen.raceTime = time;
        call(race, "playGhost");
    }

    static void call(RaceScreen race, String name) throws Exception {
        Method method = RaceScreen.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(race);
    }
}
