/**
 * Test helper: takes the game from its main menu into a race and drives the player's car to the
 * finish with the device's keys, as a player would, watching the race the way the 3D view shows it.
 *
 * Races run fast: a frame takes RaceScreen.frameMs = 5 ms of wall time and still steps 1/15 s
 * (a daemon thread keeps restarting the frame-rate measurement), so a lap of about 40 s of race
 * time takes about 3 s.
 */
final class Driver {

    /** Plans for drive: steer the racing line firing nitro when ready; the same without nitro;
     *  hold the brake and never steer; press nothing, so the car runs by itself and off the walls. */
    static final int RACE = 0, CRUISE = 1, STALL = 2, IDLE = 3;

    private static Thread pacer;

    private Driver() {
    }

    /** Runs races fast from now on (see the class comment). */
    static synchronized void fast() {
        RaceScreen.frameMs = 5;
        if (pacer == null) {
            pacer = new Thread() {
                public void run() {
                    while (true) {
                        RaceScreen.clearFrameStart();
                        Phone.pause(50);
                    }
                }
            };
            pacer.setDaemon(true);
            pacer.start();
        }
    }

    /**
     * From the main menu: Quick race, the given level (unlocked first), then the garage screens
     * (left soft key through shop, upgrades and rivals). Returns once the race screen shows.
     */
    static RaceScreen quickRace(MenuScreen main, int level) {
        GameState.upgradeIndex = Math.max(GameState.upgradeIndex, level + 1);
        Phone.choose(main, itemIndex(main, "Quick race"));
        Phone.choose(Phone.waitForMenu(12), level);
        return throughGarage();
    }

    /** Presses the left soft key on the garage screens until the race screen shows. */
    static RaceScreen throughGarage() {
        long end = System.currentTimeMillis() + 30000;
        while (!(GameMidlet.getCurrent() instanceof RaceScreen)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no race; current: " + GameMidlet.getCurrent());
            }
            if (GameMidlet.getCurrent() instanceof GameState && GameState.screenState != 1) {
                Phone.press(Phone.LEFT_SOFT);
            }
            Phone.pause(100);
        }
        return (RaceScreen) GameMidlet.getCurrent();
    }

    static int itemIndex(MenuScreen menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).text.lines[0].equals(text)) {
                return i;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /**
     * Skips the intro if it is still running, drives the current race with the plan until the
     * results show (GameState screen state 5) and returns the player's final position (0 = first).
     */
    static int drive(int plan) {
        long end = System.currentTimeMillis() + 60000;
        int held = 0;
        while (!(GameMidlet.getCurrent() instanceof GameState && GameState.screenState == GameState.STATE_MESSAGE)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("race not finished; race time " + RaceScreen.raceTime);
            }
            Car car = RaceScreen.playerCar;
            if (GameMidlet.getCurrent() instanceof RaceScreen && car != null && car.level != null && !car.lapDone) {
                if (RaceScreen.raceTime == 0) {
                    key(Phone.LEFT_SOFT, true);
                    key(Phone.LEFT_SOFT, false);
                } else if (plan == STALL) {
                    if (held == 0) {
                        key(Phone.DOWN, true);
                        held = Phone.DOWN;
                    }
                } else if (plan != IDLE) {
                    int want = steer(car);
                    if (want != held) {
                        if (held != 0) {
                            key(held, false);
                        }
                        if (want != 0) {
                            key(want, true);
                        }
                        held = want;
                    }
                    if (plan == RACE && RaceHud.showNitro && !car.boosting) {
                        key(Phone.UP, true);
                        key(Phone.UP, false);
                    }
                }
            } else if (held != 0) {
                key(held, false);
                held = 0;
            }
            Phone.pause(1);
        }
        if (held != 0) {
            key(held, false);
        }
        return RaceScreen.finalPosition;
    }

    /** LEFT, RIGHT or 0: the key that turns the car toward a point ahead on the racing line. */
    static int steer(Car car) {
        short[][] line = car.level.controlPoints;
        float[] p = car.getPosition();
        short[] t = line[MathUtil.wrapIndex(MathUtil.findIndex(line, p, car.level.hasMode) + 1, line.length)];
        float wanted = -MathUtil.atan2(t[1] - p[1], t[0] - p[0]) * 57.29578F;
        float turn = MathUtil.angleDiff(wanted, car.heading);
        // the left key turns the heading up, the right key down
        return turn > 4.0F ? Phone.LEFT : turn < -4.0F ? Phone.RIGHT : 0;
    }

    static void key(int deviceKey, boolean down) {
        if (down) {
            GameMidlet.canvas.keyPressed(deviceKey);
        } else {
            GameMidlet.canvas.keyReleased(deviceKey);
        }
    }
}
