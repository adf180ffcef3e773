import javax.microedition.lcdui.Graphics;

/**
 * The race clock and the race HUD. The clock is the race time, so it restarts with every race and
 * stands still while the race is paused; ghost samples, nitro deadlines and drift points all read it.
 */
public final class RaceHud {

    // HUD icons: nitro ready, road clearing ready, chase car ready, nitro burning
    private static final int SPRITE_NITRO = 108;
    private static final int SPRITE_CLEAR_ROAD = 109;
    private static final int SPRITE_CHASE = 110;
    private static final int SPRITE_BOOST = 111;

    // set on a resume; the clock, being the race's time, needs no rebasing
    public static boolean resumeRequested;
    public static boolean showNitro;
    public static boolean showClearRoad;
    public static boolean showChase;
    public static boolean boosting;
    public static int bestTime;

    private static int position;
    private static int laps;
    private static int speed;
    private static float maxSpeed = 1.0F;
    private static boolean drifting;
    private static int award;
    private static int awardUntil;
    private static int shownScore;

    // the race's own time, so the clock keeps pace with the simulation steps and stops with them
    public static int getTimeMs() {
        return RaceScreen.raceTime;
    }

    // before the race is loaded: a clean HUD showing the level's best time
    public static void begin() {
        showNitro = showClearRoad = showChase = boosting = drifting = false;
        position = laps = speed = award = awardUntil = shownScore = 0;
        bestTime = GameState.bestTimes[RaceScreen.levelIndex];
    }

    // after the race is loaded
    public static void end() {
        resumeRequested = false;
    }

    // shows the last drift award for 1.5 s
    public static void scoreChanged() {
        award = GameState.currentScore - shownScore;
        shownScore = GameState.currentScore;
        awardUntil = getTimeMs() + 1500;
    }

    // shows the running drift points while the drift lasts
    public static void startDrift() {
        drifting = true;
    }

    // a race of one car shows no position
    public static void setPosition(int pos, int total) {
        position = total > 1 ? pos : 0;
    }

    public static void setLaps(int lap) {
        laps = lap;
    }

    public static void setStats(int speed, float maxSpeed) {
        RaceHud.speed = speed;
        RaceHud.maxSpeed = maxSpeed;
    }

    public static void paintHud(Graphics g) {
        int w = RaceScreen.SW;
        int h = RaceScreen.SH;
        if (position > 0) {
            RaceScreen.positionFont.draw(g, String.valueOf(position), 4, 4, Graphics.LEFT | Graphics.TOP);
        }
        RaceScreen.smallTimeFont.draw(g, String.valueOf(laps), 4, 31, Graphics.LEFT | Graphics.TOP);
        RaceScreen.timeFont.draw(g, formatTime(RaceScreen.raceTime), w - 4, 4, Graphics.RIGHT | Graphics.TOP);
        if (bestTime > 0) {
            RaceScreen.smallTimeFont.draw(g, formatTime(bestTime), w - 4, 17, Graphics.RIGHT | Graphics.TOP);
        }
        // speedometer: the number over a bar that fills at maxSpeed
        RaceScreen.smallTimeFont.draw(g, String.valueOf(speed), w - 4, h - 8, Graphics.RIGHT | Graphics.BOTTOM);
        g.setColor(0xFFCC00);
        g.fillRect(w - 54, h - 6, (int) (50 * MathUtil.clamp01(speed / maxSpeed)), 3);
        int x = 4;
        int[] icons = {showNitro ? SPRITE_NITRO : -1, showClearRoad ? SPRITE_CLEAR_ROAD : -1, showChase ? SPRITE_CHASE : -1, boosting ? SPRITE_BOOST : -1};
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] >= 0) {
                ResourceLoader.drawSprite(x, h - 24, icons[i], g);
                x += 22;
            }
        }
        drifting = drifting && RaceScreen.playerCar != null && RaceScreen.playerCar.braking;
        if (drifting) {
            RaceScreen.moneyFont.draw(g, "+" + RaceScreen.getElapsedTime(), w / 2, h / 3, Graphics.HCENTER | Graphics.TOP);
        } else if (getTimeMs() < awardUntil) {
            RaceScreen.moneyFont.draw(g, "+" + award, w / 2, h / 3, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // m:ss.t
    private static String formatTime(int ms) {
        int s = ms / 1000;
        StringBuffer text = new StringBuffer().append(s / 60).append(s % 60 < 10 ? ":0" : ":");
        return text.append(s % 60).append('.').append(ms % 1000 / 100).toString();
    }
}
