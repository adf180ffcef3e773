/*
 * Starts the MIDlet once and checks the main menu's jobs against that one running game, with JUnit
 * running the tests in name order. Tests that drive screens press keys through Phone and wait for
 * a menu of a given type. Others build menus directly with MenuScreen.getText and set static game
 * state, so leftovers can reach later tests: clearScoresAndResetProgressAskFirst, for one, leaves
 * track 1's best time at 0 for the best-times page. Helpers join an item's text, count enabled
 * items, and poll the LCDUI display for the debug console's form and text box, whose commands run
 * through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs, from the running MIDlet: navigation, options, info pages, confirmations,
 * pause and resume, and the debug console.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    // main menu without a game in progress
    static final int OPTIONS = 3, MORE_GAMES = 4, HELP = 5, ABOUT = 6, BEST_TIMES = 7;

    /**
     * Runs once for the class, so every test shares one MIDlet, its screens and its static state.
     */
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    /**
     * Joins an item's text lines with newlines, so lines "2. Track 2" and "01:05:43" read "2.
     * Track 2\n01:05:43".
     */
    static String text(MenuItem item) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < item.text.lines.length; i++) {
            text.append(i > 0 ? "\n" : "").append(item.text.lines[i]);
        }
        return text.toString();
    }

    /**
     * Goes back to the main menu, focuses and fires mainItem, then waits up to 20 s for a menu
     * whose screenType is type.
     */
    static MenuScreen open(int mainItem, int type) {
        Phone.choose(Phone.toMainMenu(), mainItem);
        return Phone.waitForMenu(type);
    }

    @Test
    public void navigationMovesFocusChoosesAndGoesBack() {
        MenuScreen main = Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        assertEquals(1, main.selectedIndex);
        // Keypad 8 moves down like DOWN, from 1 to 2; keypad 2 moves up, so with the UP after it
        // the focus is back at 0.
        Phone.pressKeypad('8');
        assertEquals(2, main.selectedIndex);
        Phone.pressKeypad('2');
        Phone.press(Phone.UP);
        assertEquals(0, main.selectedIndex);
        // UP on the first item wraps round to the last.
        Phone.press(Phone.UP);
        assertEquals(main.getItemCount() - 1, main.selectedIndex);

        MenuScreen options = open(OPTIONS, 4);
        // reset progress needs a saved career: disabled, so choosing it does nothing
        assertFalse(options.getItem(0).enabled);
        Phone.press(Phone.FIRE);
        Phone.pause(500);
        assertSame(options, GameMidlet.getCurrent());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0);
    }

    @Test
    public void optionsToggleCameraAndSoundAndKeepTheCamera() throws Exception {
        MenuScreen options = open(OPTIONS, 4);
        // Item 2 toggles the camera option: it clears RaceScreen.optionEnabled, relabels the item
        // and writes record "G".
        Phone.choose(options, 2);
        Phone.pause(300);
        assertFalse(RaceScreen.optionEnabled);
        assertEquals("Camera: near", text(options.getItem(2)));
        assertNotNull(GameMidlet.readRecord("G"));
        // the next start reads the option back from the record
        RaceScreen.optionEnabled = true;
        GameState.loadGame();
        assertFalse(RaceScreen.optionEnabled);
        Phone.choose(options, 2);
        Phone.pause(300);
        assertEquals("Camera: far", text(options.getItem(2)));

        // Sound may be on or off here, depending on the start prompt and earlier tests, so the
        // check is relative to its current state.
        boolean sound = MidiPlayer.isSoundEnabled();
        Phone.choose(options, 3);
        options = Phone.waitForMenu(4);
        assertEquals(!sound, MidiPlayer.isSoundEnabled());
        assertEquals(sound ? "Sound: off" : "Sound: on", text(options.getItem(3)));
        // lastSoundId is checked only when sound was just switched on.
        if (!sound) {
            assertEquals(29, GameController.lastSoundId);
        }
    }

    @Test
    public void infoPagesShowHelpVersionMoreGamesAndBestTimes() {
        // Help (type 9), About (10) and More games (11) are each opened from the main menu.
        assertTrue(text(open(HELP, 9).getItem(0)).indexOf("steer") >= 0);
        assertEquals("Version 1.0.0", text(open(ABOUT, 10).getItem(0)));
        MenuScreen more = open(MORE_GAMES, 11);
        assertEquals(1, more.getItemCount());
        assertEquals("More games are waiting on our site.", text(more.getItem(0)));

        // 65430 ms shows as 01:05:43, that is 1 minute, 5 seconds and 43 hundredths; bestTimes[i]
        // belongs to track i + 1, and a time of 0 shows as "-".
        GameState.bestTimes[1] = 65430;
        MenuScreen times = open(BEST_TIMES, 13);
        assertEquals(14, times.getItemCount());
        assertEquals("1. Track 1\n-", text(times.getItem(2)));
        assertEquals("2. Track 2\n01:05:43", text(times.getItem(3)));
        // Thirteen DOWN presses from index 0 reach the last of the 14 items without wrapping, and
        // the list is then scrolled to its end.
        for (int i = 0; i < 13; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(13, times.selectedIndex);
        assertEquals(times.getContentHeight() - times.getViewHeight(), times.scrollOffset);
        assertTrue(times.scrollOffset > 0);
    }

    /**
     * Counts enabled items, giving how many levels a level-select menu unlocks.
     */
    static int enabledCount(MenuScreen menu) {
        int count = 0;
        for (int i = 0; i < menu.getItemCount(); i++) {
            count += menu.getItem(i).enabled ? 1 : 0;
        }
        return count;
    }

    @Test
    public void buildMenuRemovesAndDisablesItemsByState() {
        // screenState and upgradeIndex are put back below; pauseFlag, subMode and carOwned[3] are
        // set back to false, 0 and false, since later tests run on this same game.
        byte state = GameState.screenState;
        int level = GameState.upgradeIndex;
        // main menu: continue only while a game is in progress
        GameState.screenState = 2;
        // getText builds a menu without showing it, so each state change is checked at once; with
        // upgradeIndex 12 the first item reads Career instead.
        assertEquals("Continue", text(MenuScreen.getText(35).getItem(0)));
        GameState.upgradeIndex = 12;
        assertEquals("Career", text(MenuScreen.getText(35).getItem(0)));
        GameState.screenState = state;

        // career menu: continue only with a saved career; the other modes' entries never
        GameState.subMode = 0;
        GameController.pauseFlag = false;
        MenuScreen career = MenuScreen.getText(37);
        // With pauseFlag false in subMode 0 the career menu has a single item.
        assertEquals(1, career.getItemCount());
        assertEquals("New career", text(career.getItem(0)));
        GameController.pauseFlag = true;
        assertEquals("Continue", text(MenuScreen.getText(37).getItem(0)));
        assertEquals(2, MenuScreen.getText(37).getItemCount());
        // Item 1 follows subMode: 1 gives the quick race entry, 2 the time trial entry.
        GameState.subMode = 1;
        assertEquals("Continue quick race", text(MenuScreen.getText(37).getItem(1)));
        GameState.subMode = 2;
        assertEquals("Continue time trial", text(MenuScreen.getText(37).getItem(1)));
        assertTrue(MenuScreen.getText(39).getItem(0).enabled);
        GameController.pauseFlag = false;

        // level select: levels not reached are locked, except the first in time trial
        GameState.upgradeIndex = 0;
        GameState.subMode = 1;
        // At upgradeIndex 0, subMode 1 unlocks no level and subMode 2 one; at upgradeIndex 5,
        // five; owning car 3 then raises it to 12.
        assertEquals(0, enabledCount(MenuScreen.getText(47)));
        GameState.subMode = 2;
        assertEquals(1, enabledCount(MenuScreen.getText(47)));
        GameState.upgradeIndex = 5;
        assertEquals(5, enabledCount(MenuScreen.getText(47)));
        GameState.carOwned[3] = true;
        assertEquals(12, enabledCount(MenuScreen.getText(47)));
        GameState.carOwned[3] = false;
        GameState.subMode = 0;
        GameState.upgradeIndex = level;
    }

    @Test
    public void clearScoresAndResetProgressAskFirst() throws Exception {
        // A non-zero best time shows whether clearing happened: right soft on menu type 1 declines
        // and keeps 30000, left soft accepts and zeroes it.
        GameState.bestTimes[0] = 30000;
        MenuScreen options = open(OPTIONS, 4);
        Phone.choose(options, 1);
        Phone.waitForMenu(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(4);
        assertEquals(30000, GameState.bestTimes[0]);
        Phone.choose(Phone.waitForMenu(4), 1);
        Phone.waitForMenu(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.pause(300);
        Phone.waitForMenu(4);
        assertEquals(0, GameState.bestTimes[0]);

        // a saved career enables reset progress
        GameController.pauseFlag = true;
        GameState.upgradeIndex = 3;
        GameState.saveGame();
        options = open(OPTIONS, 4);
        // The options menu opened afresh after saveGame has its reset item enabled; choosing it
        // asks through menu type 7.
        assertTrue(options.getItem(0).enabled);
        Phone.choose(options, 0);
        Phone.waitForMenu(7);
        Phone.press(Phone.LEFT_SOFT);
        Phone.pause(300);
        options = Phone.waitForMenu(4);
        assertFalse(options.getItem(0).enabled);
        assertEquals(0, GameState.upgradeIndex);
        assertFalse(GameController.pauseFlag);
        // The AssertionError below is an Error, not an Exception, so the catch does not swallow
        // it.
        try {
            GameMidlet.readRecord("G");
            throw new AssertionError("the saved career is still there");
        } catch (Exception expected) {
        }
    }

    @Test
    public void pauseStopsTheMusicAndResumeShowsTheSameScreen() throws Exception {
        MenuScreen options = open(OPTIONS, 4);
        if (!MidiPlayer.isSoundEnabled()) {
            Phone.choose(options, 3);
            options = Phone.waitForMenu(4);
        }
        // MidiPlayer's private static player is read before the pause, so that same Player can be
        // checked afterwards.
        Field player = MidiPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        Player music = (Player) player.get(null);
        RMIDlet midlet = (RMIDlet) GameMidlet.midlet;
        // pauseApp and startApp are called directly, as the platform would call them.
        midlet.pauseApp();
        Phone.pause(500);
        assertEquals(null, GameMidlet.getCurrent());
        assertEquals(-1, GameController.lastSoundId);
        assertEquals(Player.CLOSED, music.getState());		// the stopped track's player is closed
        midlet.startApp();
        assertSame(options, Phone.waitForMenu(4));
        assertEquals(29, GameController.lastSoundId);

        // hiding and showing the canvas goes the same way
        GameMidlet.canvas.hideNotify();
        Phone.pause(500);
        assertEquals(null, GameMidlet.getCurrent());
        GameMidlet.canvas.showNotify();
        assertSame(options, Phone.waitForMenu(4));
    }

    /**
     * Polls up to 100 × 50 ms for a displayable of the given class; after that it returns whatever
     * is current, and a caller's cast then fails.
     */
    static Displayable shown(Class type) {
        for (int i = 0; i < 100 && !type.isInstance(Display.getDisplay(GameMidlet.midlet).getCurrent()); i++) {
            Phone.pause(50);
        }
        return Display.getDisplay(GameMidlet.midlet).getCurrent();
    }

    /** Runs the command with this label on the shown form or text box, as its soft key would. */
    static void command(String label) throws Exception {
        // Both methods are declared on Displayable but are not public, so setAccessible opens
        // them.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // Retries for about 5 s, since the form or its command may not be shown yet; a match calls
        // the listener directly, then waits 100 ms.
        for (int tries = 0; tries < 100; tries++) {
            Displayable shown = Display.getDisplay(GameMidlet.midlet).getCurrent();
            Vector all = (Vector) commands.invoke(shown);
            for (int i = 0; i < all.size(); i++) {
                Command command = (Command) all.elementAt(i);
                if (command.getLabel().equals(label)) {
                    ((CommandListener) listener.invoke(shown)).commandAction(command, shown);
                    Phone.pause(100);
                    return;
                }
            }
            Phone.pause(50);
        }
        throw new AssertionError("no command " + label);
    }

    static String formText() {
        Form form = (Form) shown(Form.class);
        // Returns "" for a form without items, else its first item's text read as a StringItem.
        return form.size() == 0 ? "" : ((StringItem) form.get(0)).getText();
    }

    static String showLogWith(String filters) throws Exception {
        // Set filters opens a text box; the filter goes into it, Back returns, and Show Log shows
        // the filtered log.
        command("Set filters");
        ((TextBox) shown(TextBox.class)).setString(filters);
        command("Back");
        command("Show Log");
        return formText();
    }

    @Test
    public void debugConsoleShowsFiltersAndClearsTheLog() throws Exception {
        Phone.toMainMenu();
        DebugConsole.log("race: lap 1");
        DebugConsole.log("menu: open 39");
        // Logging an error brings up the Debug form by itself, with GameMidlet.mode 3.
        DebugConsole.logError(new RuntimeException("boom"), "test error");
        assertEquals("Debug", shown(Form.class).getTitle());
        assertEquals(3, GameMidlet.mode);
        assertTrue(formText().indexOf("boom") >= 0);

        command("Show Log");
        String all = formText();
        assertTrue(all.indexOf("race: lap 1") >= 0 && all.indexOf("menu: open 39") >= 0);
        // "race" keeps the race line and drops the menu line, "-race" does the reverse, and
        // "?open, -test" leaves only "menu: open 39".
        String race = showLogWith("race");
        assertTrue(race.indexOf("race: lap 1") >= 0 && race.indexOf("menu") < 0);
        String notRace = showLogWith("-race");
        assertTrue(notRace.indexOf("race: lap") < 0 && notRace.indexOf("menu: open 39") >= 0);
        String containing = showLogWith("?open, -test");
        assertEquals("menu: open 39\n", containing);

        command("Clear Log");
        assertEquals("Debug log cleared!", formText());
        // After Clear Log even an empty filter shows nothing.
        assertEquals("", showLogWith(""));
        command("Clear Log in RMS");
        assertEquals("Debug log in RMS cleared!", formText());

        // Back returns to the game canvas with mode 1.
        command("Back");
        assertSame(GameMidlet.canvas, shown(GameScreen.class));
        assertEquals(1, GameMidlet.mode);
    }
}
