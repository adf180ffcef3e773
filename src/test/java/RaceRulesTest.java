import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules a race rests on, on the race's own cars and track under the host: a lead race won by
 * pulling a gap ahead; then, with the race held (RaceScreen.paused), nitro timing and count, drift
 * points, lap and checkpoint counting, wall bounce, leaving the track, collisions, following the
 * centre line round a cut corner, and ranking.
 */
public class RaceRulesTest {

    static final float STEP = 1.0F / 15;

    @Test
    public void rules() {
        MenuScreen main = Phone.startToMainMenu();
        Driver.fast();

        // lead race: put 500 units of track between the player and the rival, and it is won
        Driver.quickRace(main, 3);
        Phone.press(Phone.LEFT_SOFT);
        while (RaceScreen.raceTime == 0) {
            Phone.pause(5);
        }
        RaceScreen.paused = true;
        Car car = RaceScreen.playerCar;
        short[] ahead = car.waypoints[6];
        car.setPosition(ahead[0], ahead[1]);
        car.targetWaypoint = -1;
        car.tick(STEP);
        assertTrue(car.segmentProgress - RaceScreen.aiCars[0].segmentProgress > 400);
        RaceScreen.paused = false;
        assertEquals(0, Driver.drive(Driver.CRUISE));
        assertEquals(GameState.STATE_MESSAGE, GameState.screenState);
        assertTrue(GameState.bestTimes[3] > 0);
        Phone.press(Phone.FIRE);

        Driver.quickRace(Phone.waitForMenu(0), 0);
        Phone.press(Phone.LEFT_SOFT);
        while (RaceScreen.raceTime < 3000) {
            Phone.pause(5);
        }
        RaceScreen.paused = true;
        Phone.pause(100);
        RaceScreen race = RaceScreen.instance;
        car = RaceScreen.playerCar;

        // nitro (up): three, each 5 s, the next one 5 s after the last ended
        RaceScreen.raceTime = 10000;
        race.pressKey(1);
        assertTrue(car.boosting);
        assertEquals(2, car.nitroCharges);
        RaceScreen.raceTime = 12000;
        race.pressKey(1);
        assertEquals(2, car.nitroCharges);
        RaceScreen.raceTime = 15001;
        RaceScreen.clearSpecialFlags(false);
        assertFalse(car.boosting);
        RaceScreen.raceTime = 19000;
        race.pressKey(1);
        assertEquals(2, car.nitroCharges);
        for (int i = 0; i < 3; i++) {
            RaceScreen.raceTime = 21000 + 11000 * i;
            race.pressKey(1);
            RaceScreen.raceTime += 5001;
            RaceScreen.clearSpecialFlags(false);
        }
        assertEquals(0, car.nitroCharges);

        // drift (fire) held while steering for 3.2 s: 3200 / 32 points at tuning level 0
        car.speed = car.maxSpeed;
        int score = GameState.currentScore;
        race.pressKey(7);
        assertTrue(car.braking);
        race.pressKey(3);
        RaceScreen.raceTime += 3200;
        race.releaseKey(3);
        assertFalse(car.braking);
        assertEquals(score + 100, GameState.currentScore);

        // a lap counts at the finish point only after both checkpoints, in order
        int n = car.waypoints.length;
        car.prevWaypoint = n / 3 * 2;
        car.updateLap();
        car.prevWaypoint = 0;
        car.updateLap();
        assertEquals(1, car.lapCount);
        car.prevWaypoint = n / 3;
        car.updateLap();
        car.prevWaypoint = n / 3 * 2;
        car.updateLap();
        car.prevWaypoint = 0;
        car.updateLap();
        assertEquals(2, car.lapCount);
        assertTrue(car.lapDone);
        car.lapDone = false;

        // a wall bounces the car: driven square at the outer wall it stays inside, turned along it
        // on the start straight, from the last point of the centre line to the first
        short[] a = car.waypoints[n - 1];
        short[] b = car.waypoints[0];
        float length = MathUtil.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]));
        float h = -MathUtil.atan2(b[1] - a[1], b[0] - a[0]) * 57.29578F;
        car.setPosition((a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
        car.targetWaypoint = -1;
        car.heading = h - 90.0F;
        car.speed = 90.0F;
        for (int i = 0; i < 15; i++) {
            car.tick(STEP);
            assertTrue(Math.abs(car.lateralOffset) < 31.0F);
        }
        assertTrue(car.speed < 60.0F);
        assertTrue(Math.abs(MathUtil.angleDiff(car.heading, h)) < 30.0F);
        assertTrue(RaceScreen.clearTargetRequested);

        // past the outer limit the car is put back on the centre line, stopped (the next step sees it)
        car.setPosition((a[0] + b[0]) / 2 + (b[1] - a[1]) / length * 65.0F, (a[1] + b[1]) / 2 - (b[0] - a[0]) / length * 65.0F);
        car.tick(STEP);
        car.tick(STEP);
        assertTrue(car.speed < 10.0F);
        assertEquals(0.0F, car.lateralOffset, 5.0F);

        // cars that meet are pushed apart
        Car rival = RaceScreen.aiCars[0];
        float[] p = car.getPosition();
        rival.setPosition(p[0] + 2.0F, p[1] + 1.0F);
        rival.setHeading(car.heading);
        car.updateBounds();
        CollisionWorld world = new CollisionWorld(2);
        world.addBody(car);
        world.addBody(rival);
        world.resolveCollisions();
        assertTrue(rival.velocity[0] * 2.0F + rival.velocity[1] > 0.0F);
        assertTrue(car.velocity[0] * 2.0F + car.velocity[1] < 0.0F);

        // a car cutting a corner on the inside follows the centre line on into the next segment
        short[][] corner = {{0, 0}, {100, 0}, {100, -100}};
        assertEquals(2, MathUtil.findNext(corner, 1, new float[] {80.0F, -40.0F}, 0));

        // ranking: by progress, leader first
        car.segmentProgress = 500.0F;
        rival.segmentProgress = 900.0F;
        Car[] order = {car, rival};
        MathUtil.sortCars(order);
        assertTrue(order[0] == rival);
    }
}
