/*
 * Runs the game's top-level flow: startup loading, the language and sound intro screens, pause and
 * resume, menu building and painting, and loading assets before a race or garage view is shown.
 * Two threads meet on `lock`. `switchState(1)` loads assets and moves `initStage` from 4 to 5.
 * `handleCommand` moves `introStage` from 3 up to 7 as the player answers the intro screens, and
 * each side waits for or notifies the other. Menu events pass through `prepareLevel` and then
 * `showNextScreen`, which share `needsRefresh`, `GameState.screenState` and the lazily created
 * `gameView` and `mainMenu`. `paintMenu` draws nothing until both stage counters are finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

/**
 * Main state machine.
 */
public final class GameController {

    /**
     * Values held in `screenState`: uninitialized while a loading screen is up, initialized once a
     * menu is shown, running once `showNextScreen` has put up a race or view screen.
     */
    public static final int STATE_UNINITIALIZED = 1;
    public static final int STATE_INITIALIZED = 2;
    public static final int STATE_RUNNING = 3;
    /**
     * `switchState(1)` waits while `introStage` is at or below this value, so it resumes only
     * after the sound answer sets `introStage` to 5.
     */
    private static final int LOAD_STAGE_DONE = 4;

    /**
     * Set to 1 when the language string is es and to 0 otherwise, and also passed as a sprite and
     * text id in `buildMenu`, `paintMenu` and the last intro phase.
     */
    private static int ENGLISH = 0;
    /**
     * Resource holding the current language's strings; `loadLanguage` picks 17 or 16, and
     * `loadCommonAssets`/`unloadCommonAssets` load and release whichever is current.
     */
    private static int languageResourceId = 16;
    private String language;
    /**
     * Position of the more-games entry in the main menu, 5 normally or 4 once the first entry has
     * been removed.
     */
    private static int moreGamesItemIndex = 5;
    /**
     * Passed to `ResourceLoader.setStringColumn` when a language is chosen; `switchState(1)` sets
     * it to 0 before loading starts.
     */
    private static int stringColumn = -1;
    // progress of the startup thread in switchState(1)
    private static int initStage = 1;
    // progress of the intro screens driven through handleCommand
    private static int introStage = 1;
    /**
     * Guards `initStage`, `introStage` and `phaseIndex` between the startup thread and the event
     * thread, and is the monitor both wait on and notify.
     */
    private static Object lock = new Object();
    private static final int LOADING_TIMEOUT_3S = 3000;
    private static final int LOADING_DELAY_4S = 4000;
    /**
     * Which intro overlay is showing: -1 before any, then 0 to 2; reaching 2 and getting one more
     * event ends the intro.
     */
    private static int phaseIndex = -1;
    /**
     * Set when a pause arrives while a loading overlay is up; `showNextScreen` then queues event 8
     * instead of showing the level, and resume sets `RaceHud.resumeRequested`.
     */
    private boolean suspended = false;
    /**
     * Cleared on pause and set again on resume; while false, `showScreen` and `showNextScreen` do
     * not start music.
     */
    private boolean soundEnabled = true;
    /**
     * Music id to restart on resume; `showScreen` stores 29 here when it cannot play at once, and
     * -1 means nothing to restart.
     */
    private int savedSoundId = -1;
    /**
     * Screen that was current when a non-race pause happened, shown again on resume if the display
     * is still blank.
     */
    private AppScreen savedScreen = null;
    public int screenState = 1;
    /**
     * Set once `RaceScreen.startAt` has run for the current race. While it is set, `prepareLevel`
     * skips loading assets and `showNextScreen` restarts the race instead of starting it;
     * `resetGame` clears it.
     */
    public static boolean needsRefresh = false;
    public static boolean pauseFlag = false;
    /**
     * Created on first need by `prepareLevel` and shown when `GameState.screenState` is 1.
     */
    private RaceScreen mainMenu = null;
    /**
     * Created on first need by `prepareLevel` and shown for every `GameState.screenState` other
     * than 1.
     */
    private GameState gameView = null;
    public static GameController instance;

    public static final boolean ENABLE_SOUND = true;
    private static final boolean SOUND_PROMPT = ENABLE_SOUND;
    private static final boolean RESUME_MUSIC = ENABLE_SOUND;
    /**
     * Milliseconds since the highlighted menu item last changed, kept between 0 and 500 by
     * `paintMenu`.
     */
    public static int highlightTime = 0;
    public static int highlightedIndex = 0;
    public static long lastPaintTime = 0L;
    /**
     * Music id last started, or -1. `showNextScreen` compares against it so a track that is
     * already playing is not restarted outside a race.
     */
    public static short lastSoundId = -1;
    /**
     * Text ids of the twelve level names; its length also serves as the level count in the
     * progress checks.
     */
    public static final short[] LEVEL_NAME_IDS = {144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155};
    /**
     * Height of the menu header, at least 31; `buildMenu` computes it and `paintMenu` places the
     * background sprites from it.
     */
    public static int headerHeight;
    public static String moreGamesMode = null;
    public static String moreGamesUrl = null;
    /**
     * Makes `initResources` run its loads at most once per controller.
     */
    private boolean initialized = false;

    public GameController() {
        instance = this;
    }

    /**
     * Loads resource 27, then picks the string resource by string 1: when it equals es ignoring
     * case, resource 17 and ENGLISH 1 are used, otherwise 16 and 0. The chosen resource is then
     * loaded.
     */
    private void loadLanguage() {
        ResourceLoader.getObject(27);
        language = ResourceLoader.getString(1);
        if (language.toLowerCase().equals("es")) {
            languageResourceId = 17;
            ENGLISH = 1;
        } else {
            languageResourceId = 16;
            ENGLISH = 0;
        }
        ResourceLoader.getObject(languageResourceId);
    }

    /**
     * Handles lifecycle requests: 1 runs the whole startup on the calling thread, 2 pauses, 3
     * resumes and 4 stops music and saves. Other values do nothing.
     */
    public final void switchState(int state) {
        switch (state) {
            case 1:
                if (ENABLE_SOUND) {
                    // Sound stays off during loading until the player answers the sound prompt.
                    MidiPlayer.setSoundEnabled(false);
                }
                stringColumn = 0;
                // Queues event 3, which `handleCommand` treats as a language choice and so starts
                // the intro handshake while loading goes on here.
                GameMidlet.enqueue(3, this);
                ResourceLoader.addLoader(new SceneLoader());
                ResourceLoader.getObject(18);
                loadCommonAssets();
                // Marks the first load stage done. If the sound answer already came (`introStage`
                // 5 or more), `handleCommand` saw `initStage` below 4 and began at the blank
                // loader, so event 6 is queued to move the intro on from there.
                synchronized (lock) {
                    initStage = 4;
                    if (introStage >= 5) {
                        GameMidlet.enqueue(6, this);
                    }
                }
                ResourceLoader.getObject(20);

                MenuScreen.owner = this;
                GameState.loadGame();
                GameState.subMode = 0;

                synchronized (lock) {
                    // Blocks until the sound prompt is answered, which sets `introStage` to 5 and
                    // notifies.
                    while (introStage <= LOAD_STAGE_DONE) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Sound resources are loaded only if the player chose sound on.
                if (SOUND_PROMPT && MidiPlayer.isSoundEnabled()) {
                    initResources();
                }

                // `initStage` 5 tells `handleCommand` that loading is over; this thread then
                // sleeps until the last intro phase sets `introStage` to 7.
                synchronized (lock) {
                    initStage = 5;
                    while (introStage < 7) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    // Shows the main text screen, releases resource 18 that was held through
                    // startup, and loads the common assets again.
                    showScreen(null);
                    ResourceLoader.releaseObject(18);
                    loadCommonAssets();
                    return;
                }

            case 2:
                soundEnabled = false;
                lastSoundId = -1;
                // A pause during loading only marks the controller as suspended; the screen is
                // left alone so loading can finish.
                if (screenState == STATE_UNINITIALIZED) {
                    suspended = true;
                    return;
                }

                suspended = false;
                // During a race the race screen is flagged as paused and no screen is saved, since
                // resume goes back to the menu through event 8.
                if (screenState == STATE_RUNNING) {
                    RaceScreen.paused = true;
                    savedScreen = null;
                } else {
                    savedScreen = GameMidlet.getCurrent();
                }
                GameMidlet.switchTo(null, false);

                if (ENABLE_SOUND) {
                    MidiPlayer.stopAll();
                }
                break;

            case 3:
                // Restarts the music that `showScreen` could not start while paused.
                if (RESUME_MUSIC) {
                    soundEnabled = true;
                    if (savedSoundId != -1) {
                        MidiPlayer.play(savedSoundId, -1);
                        lastSoundId = (short) savedSoundId;
                    }
                }

                // When the pause came during loading, the HUD is asked to resume instead of any
                // screen being restored.
                if (suspended) {
                    RaceHud.resumeRequested = true;
                } else {
                    if (screenState == STATE_RUNNING) {
                        // Resuming from a running race queues event 8, which `handleCommand` turns
                        // into a trip back to the main text screen.
                        GameMidlet.enqueue(8, this);
                        return;
                    }

                    // The saved screen is restored only when nothing else has been shown since the
                    // pause.
                    if (GameMidlet.getCurrent() == null) {
                        showScreen(savedScreen);
                        savedScreen = null;
                    }
                }
                break;

            case 4:
                if (ENABLE_SOUND) {
                    MidiPlayer.stopPlayer();
                }
                GameState.saveGame();
                break;

            default:
                break;
        }
    }

    /**
     * Runs a menu or intro event. `source` is a MenuScreen or a MenuItem, whose parent menu is
     * used. Most cases switch screens and return. Cases 4 and 5 leave the switch to record the
     * sound answer, and case 6 jumps past that to the step of the intro phases.
     */
    public final void handleCommand(int eventType, Object source) {
        MenuScreen menu = null;
        if (source instanceof MenuScreen) {
            menu = (MenuScreen) source;
        } else if (source instanceof MenuItem) {
            menu = ((MenuItem) source).parent;
        }

        nextPhase: {
            switch (eventType) {
                // Toggles sound and relabels item 3 of the menu with string 30 (on) or 31 (off).
                // Turning sound on loads the sound resources under a loading overlay, starts track
                // 29 and returns to the same menu.
                case 0:
                    if (ENABLE_SOUND) {
                        MidiPlayer.setSoundEnabled(!MidiPlayer.isSoundEnabled());
                        if (menu != null) {
                            MenuItem soundItem = menu.getItem(3);
                            WrappedText textInfo = soundItem.text;
                            soundItem.setText(
                                    ResourceLoader.getString(MidiPlayer.isSoundEnabled() ? 30 : 31), textInfo.imageId);
                        }

                        if (MidiPlayer.isSoundEnabled()) {
                            GameMidlet.switchTo(LoadingOverlay.create(-1), true);
                            initResources();
                            MidiPlayer.play(29, -1);
                            lastSoundId = 29;
                            GameMidlet.switchTo(menu, true);
                            return;
                        }
                    }
                    return;

                case 1:
                    return;

                // Language choice. The string column is set, the language is loaded and resource
                // 28 is reloaded so its text follows the new language.
                case 2:
                case 3:
                    GameMidlet.switchTo(LoadingOverlay.create(-1), true);
                    ResourceLoader.setStringColumn(stringColumn);
                    loadLanguage();
                    ResourceLoader.releaseObject(28);
                    ResourceLoader.getObject(28);

                    if (gameView != null) {
                        GameState.needsRefresh = true;
                    }

                    // After startup (`initStage` 5) the choice came from the menus, so it returns
                    // to menu screen 39 and skips the intro handshake.
                    if (initStage == 5) {
                        GameMidlet.switchTo(MenuScreen.getText(39), true);
                        return;
                    }

                    // During startup this sets `introStage` 3 and wakes the startup thread, then
                    // shows the sound prompt (screen 43) with `introStage` 4.
                    synchronized (lock) {
                        introStage = 3;
                        lock.notify();

                        if (!SOUND_PROMPT) {
                            break;
                        }
                        introStage = 4;
                        GameMidlet.switchTo(MenuScreen.getText(43), true);
                    }
                    return;

                // Sound prompt answers: 4 turns sound on, 5 turns it off, and both continue to the
                // synchronized block after the switch.
                case 4:
                case 5:
                    break;

                // Event 6 comes from `switchState(1)` or later in the intro; it skips recording
                // the sound answer and only advances the intro phases.
                case 6:
                    break nextPhase;

                case 7:
                    GameMidlet.restart();
                    return;

                // Back to the main menu: marks the controller as loading, stops music, reloads the
                // common assets that `prepareLevel` released, and shows the main text screen.
                case 8:
                    screenState = STATE_UNINITIALIZED;
                    GameMidlet.switchTo(LoadingOverlay.create(-1), true);
                    if (ENABLE_SOUND) {
                        lastSoundId = -1;
                        MidiPlayer.stopPlayer();
                    }
                    loadCommonAssets();
                    showScreen(null);
                    return;

                case 25:
                    // Event 25 with the pause flag set and levels left shows screen 40. Otherwise
                    // it falls through into the full reset of event 21.
                    if (pauseFlag && GameState.upgradeIndex < LEVEL_NAME_IDS.length) {
                        GameMidlet.switchTo(MenuScreen.getText(40), true);
                        return;
                    }
                // Events 25, 21, 22, 12 and 13 fall through into one another and end in the level
                // start at case 9. Each `needsRefresh` check below fires only for its own event,
                // so each event passes the earlier cases without effect.
                case 21:
                    // Starts a new career: frees race assets, clears ghost flags and queued
                    // messages, resets and saves the state, then falls into loading the save.
                    resetGame();
                    RaceScreen.ghostPending = false;
                    RaceScreen.ghostRecording = false;
                    GameState.subMode = 0;
                    GameState.clearMessageQueue();
                    GameState.resetState();
                    GameState.checkRecordStore("G", true);
                    GameState.saveGame();
                    pauseFlag = false;
                case 22:
                    GameState.loadGame();
                    // Continuing the career (22) after a ghost or single-race session frees that
                    // session's race assets before they are reloaded.
                    if (needsRefresh && eventType == 22 && GameState.subMode != 0) {
                        resetGame();
                    }
                case 12:
                    if (needsRefresh && eventType == 12 && GameState.subMode != 1) {
                        resetGame();
                    }
                case 13:
                    if (needsRefresh && eventType == 13 && GameState.subMode != 2) {
                        resetGame();
                    }
                case 9:
                    // Every level start shows a loading overlay and marks the controller as
                    // loading until `showNextScreen` puts the new screen up.
                    screenState = STATE_UNINITIALIZED;
                    GameMidlet.switchTo(LoadingOverlay.create(-1), true);

                    int levelIndex;
                    // New career (21, 25): loads the career's current level straight into view
                    // state 3.
                    if (eventType == 21 || eventType == 25) {
                        needsRefresh = false;
                        GameState.screenState = 3;
                        levelIndex = GameState.upgradeIndex;
                    } else if (eventType == 12 || eventType == 13 || eventType == 22) {
                        levelIndex = RaceScreen.levelIndex;
                        if (eventType == 22) {
                            levelIndex = GameState.upgradeIndex;
                        }

                        if ((eventType == 22 && GameState.subMode != 0) || GameState.screenState == 0) {
                            GameState.subMode = 0;
                            needsRefresh = false;
                            GameState.needsRefresh = true;
                            if (GameState.upgradeIndex >= LEVEL_NAME_IDS.length) {
                                GameState.screenState = 7;
                            } else if (GameState.partSprites[GameState.upgradeIndex].length > 0) {
                                GameState.screenState = 6;
                            } else {
                                GameState.screenState = 2;
                            }
                        }
                    } else {
                        // Event 9 picks the level from the menu's selection, so `source` must
                        // resolve to a menu here; view 3 in sub-mode 2 and view 2 otherwise.
                        levelIndex = menu.selectedIndex;
                        if (GameState.subMode != 2) {
                            GameState.screenState = 2;
                        } else {
                            GameState.screenState = 3;
                        }
                    }

                    // `prepareLevel` must come first: it loads assets and creates `gameView` and
                    // `mainMenu`, which `showNextScreen` uses.
                    prepareLevel(levelIndex);
                    showNextScreen(levelIndex);
                    return;

                // Erases saved progress and tuning, returns all three view states to 0 and goes
                // back to menu screen 39 with the pause flag cleared.
                case 11:
                    GameMidlet.switchTo(LoadingOverlay.create(-1), true);
                    GameState.resetState();
                    GameState.clearSavedTuning();
                    GameState.checkRecordStore("G", true);
                    pauseFlag = false;
                    GameState.screenState = GameState.lastState = GameState.pendingState = 0;
                    GameMidlet.switchTo(MenuScreen.getText(39), true);
                    return;

                case 14:
                    GameMidlet.switchTo(LoadingOverlay.create(-1), true);
                    GameMidlet.switchTo(MenuScreen.getText(44), true);
                    return;

                case 15:
                    return;

                // Leaves a view for the pending view state. Going from state 1 to pending state 5
                // also frees race assets first, so they are loaded afresh for that screen.
                case 16:
                    screenState = STATE_UNINITIALIZED;
                    GameMidlet.switchTo(LoadingOverlay.create(-1), true);
                    if (ENABLE_SOUND) {
                        lastSoundId = -1;
                        MidiPlayer.stopPlayer();
                    }

                    if (GameState.lastState == 1 && GameState.pendingState == 5) {
                        GameState.screenState = GameState.pendingState;
                        resetGame();
                    } else {
                        GameState.screenState = GameState.pendingState;
                    }

                    prepareLevel(RaceScreen.levelIndex);
                    showNextScreen(RaceScreen.levelIndex);
                    return;

                // Flips the race option and relabels menu item 2 with string 33 (on) or 32 (off),
                // then saves.
                case 18:
                    RaceScreen.optionEnabled = !RaceScreen.optionEnabled;
                    if (menu != null) {
                        MenuItem cameraItem = menu.getItem(2);
                        WrappedText textInfo = cameraItem.text;
                        cameraItem.setText(
                                ResourceLoader.getString(RaceScreen.optionEnabled ? 33 : 32), textInfo.imageId);
                    }

                    // GameState.saveGame() may change pauseFlag, so the flag is kept and put back to
                    // leave the pause state of the menu as it was.
                    boolean wasPaused = pauseFlag;
                    GameState.saveGame();
                    pauseFlag = wasPaused;
                    return;

                // Enters sub-mode 2 with ghost recording pending and both part selections cleared,
                // then opens menu screen 47. Assets left by an earlier race are freed first.
                case 19:
                    if (needsRefresh) {
                        resetGame();
                    }

                    RaceScreen.ghostPending = true;
                    RaceScreen.ghostRecording = false;
                    GameState.selectedParts[1] = -1;
                    GameState.selectedParts[0] = -1;
                    needsRefresh = false;
                    GameState.needsRefresh = true;
                    GameState.screenState = 0;
                    GameState.clearMessageQueue();
                    GameState.subMode = 2;
                    GameMidlet.switchTo(MenuScreen.getText(47), true);
                    return;

                // Enters sub-mode 1 after loading the save, freeing assets left by an earlier
                // race, and opens menu screen 47.
                case 20:
                    GameState.loadGame();
                    if (needsRefresh) {
                        resetGame();
                    }

                    GameState.subMode = 1;
                    needsRefresh = false;
                    GameState.needsRefresh = true;
                    GameState.screenState = 0;
                    GameState.clearMessageQueue();
                    GameMidlet.switchTo(MenuScreen.getText(47), true);
                    return;

                case 23:
                    GameMidlet.switchTo(LoadingOverlay.create(-1), true);
                    // `GameState.saveGame()` may change `pauseFlag`, so the flag is held across
                    // the stats reset and save and then put back.
                    boolean pauseState = pauseFlag;
                    GameState.resetStats();
                    GameState.saveGame();
                    pauseFlag = pauseState;
                    GameMidlet.switchTo(MenuScreen.getText(39), true);
                    return;

                // Leaves for menu screen 37 in sub-mode 0 with the message queue cleared.
                case 24:
                    GameState.subMode = 0;
                    GameState.clearMessageQueue();
                    GameMidlet.switchTo(MenuScreen.getText(37), true);
                    return;

                case 26:
                    return;

                // Opens the more-games URL through the platform and restarts. If the request
                // throws, the mode falls back to static and screen 46 is shown.
                case 27:
                    try {
                        GameMidlet.setMode(true);
                        GameMidlet.midlet.platformRequest(moreGamesUrl);
                        GameMidlet.restart();
                        return;
                    } catch (Exception e) {
                        moreGamesMode = "static";
                        GameMidlet.switchTo(MenuScreen.getText(46), true);
                        return;
                    }

                // Continue picks the event for the current sub-mode (0 to 22, 1 to 12, 2 to 13)
                // and queues it, so the work runs in a later call; any other sub-mode is only
                // logged.
                case 28:
                    switch (GameState.subMode) {
                        case 0:
                            GameMidlet.enqueue(22, this);
                            return;
                        case 1:
                            GameMidlet.enqueue(12, this);
                            return;
                        case 2:
                            GameMidlet.enqueue(13, this);
                            return;
                        default:
                            DebugConsole.log("Can not continue!");
                            return;
                    }

                case 29:
                    GameMidlet.switchTo(LoadingOverlay.create(-1), true);
                    GameMidlet.switchTo(MenuScreen.getText(45), true);
                    return;

                case 30:
                    GameState.saveGame();
                    return;

                default:
                    return;
            }

            // Records the sound answer and wakes `switchState(1)` from its wait. If the first load
            // stage is already done (`initStage` 4), no event 6 will come, so `phaseIndex` starts
            // at 0 to skip the blank loader; otherwise it starts at -1 and event 6 advances it
            // later.
            synchronized (lock) {
                if (SOUND_PROMPT) {
                    MidiPlayer.setSoundEnabled(eventType == 4);
                }

                introStage = 5;
                lock.notify();
                phaseIndex = initStage == 4 ? 0 : -1;
            }
        }

        // step through the intro screens, then hand over to the startup thread
        if (phaseIndex < 2) {
            // Each pass shows the next overlay. Phase 0 is a blank loader on white; phase 1 is
            // text 36 on black for 3000; phase 2 is a loader with id ENGLISH on black for 4000.
            // For example, answering the prompt after loading gave `phaseIndex` 0, which becomes 1
            // here, so the 3000 text phase shows at once.
            introStage = 6;
            phaseIndex++;
            int[] textIds = {-1, 36, ENGLISH};
            int[] bgColors = {16777215, 0, 0};
            int[] loadDelays = {0, LOADING_TIMEOUT_3S, LOADING_DELAY_4S};
            LoadingOverlay screen;

            if (phaseIndex == 1) {
                screen = LoadingOverlay.createText(textIds[phaseIndex], bgColors[phaseIndex]);
            } else {
                screen = LoadingOverlay.createLoader(textIds[phaseIndex], bgColors[phaseIndex]);
            }

            // Phases 1 and 2 get stage 6 and a progress limit; phase 0 keeps the overlay's
            // defaults.
            if (phaseIndex > 0) {
                screen.stage = 6;
                screen.setMaxProgress(loadDelays[phaseIndex]);
            }

            GameMidlet.switchTo(screen, true);
            return;
        }

        // After phase 2 the overlay's stage is set to -1, `introStage` becomes 7 and the startup
        // thread is woken if it is already waiting in its last stage.
        if (GameMidlet.getCurrent() instanceof LoadingOverlay) {
            ((LoadingOverlay) GameMidlet.getCurrent()).stage = -1;
        }

        synchronized (lock) {
            introStage = 7;
            if (initStage == 5) {
                lock.notify();
            }
        }
    }

    /**
     * Sets layout properties for a menu and then changes its entries by menu type: main menu,
     * pause lists, options, version, more games, level lists and the statistics list. The header
     * height comes from sprite properties; for example, properties 40 and 12 with a target header
     * of 20 give 32, and then property 7 is (32 - 20 + 1) >> 1 = 6.
     */
    public static void buildMenu(MenuScreen target, int type) {
        if (type != 8 && type != 3) {
            target.setScrollable(false);
        }

        if (type == 0) {
            target.addLine(" ", -1);
        }

        // Header height is the sprite's property 1 minus property 3 plus 4, then raised to the
        // menu's own header height and to a minimum of 31.
        headerHeight = ResourceLoader.getSpriteProperty(ENGLISH, 1) - ResourceLoader.getSpriteProperty(ENGLISH, 3) + 4;

        if (target.getHeaderHeight() > headerHeight) {
            headerHeight = target.getHeaderHeight();
        }

        if (headerHeight < 31) {
            headerHeight = 31;
        }

        // Property 7 is half the spare header space, rounded up; property 13 is the space left
        // between the list top and the footer.
        target.setProperty(7, (headerHeight - target.getHeaderHeight() + 1) >> 1);
        target.setProperty(11, 7);

        int menuHeight = target.getHeaderHeight() + target.getProperty(11) + 0;
        target.setProperty(13, GameState.getFooterY() - menuHeight);

        target.setProperty(14, 4);

        switch (type) {
            case 0:
                // The first main-menu entry stays only when levels remain and any of the three
                // view states is not 0; removing it moves the more-games entry from 5 to 4.
                if (GameState.upgradeIndex < LEVEL_NAME_IDS.length
                        && (GameState.screenState != 0 || GameState.pendingState != 0 || GameState.lastState != 0)) {
                    moreGamesItemIndex = 5;
                } else {
                    target.removeItem(0);
                    moreGamesItemIndex = 4;
                }

                // More-games mode from the app property: a missing or unknown value gives off; wap
                // needs a non-blank URI or becomes off; wapstatic becomes wap with a URI and
                // static without one.
                moreGamesMode = GameMidlet.midlet.getAppProperty("MoreGames_Impl");
                if (moreGamesMode == null) {
                    moreGamesMode = "off";
                } else {
                    moreGamesMode = moreGamesMode.toLowerCase();
                    if (!moreGamesMode.equals("static") && !moreGamesMode.equals("wap")
                            && !moreGamesMode.equals("wapstatic")) {
                        moreGamesMode = "off";
                    } else {
                        moreGamesUrl = GameMidlet.midlet.getAppProperty("MoreGames_WAP_URI");
                        if (moreGamesMode.equals("wap") && (moreGamesUrl == null || moreGamesUrl.trim().equals(""))) {
                            moreGamesMode = "off";
                        }

                        if (moreGamesMode.equals("wapstatic")) {
                            if (moreGamesUrl == null || moreGamesUrl.trim().equals("")) {
                                moreGamesMode = "static";
                            } else {
                                moreGamesMode = "wap";
                            }
                        }
                    }
                }

                if (moreGamesMode.equals("off")) {
                    target.removeItem(moreGamesItemIndex);
                }

                target.select(0);
                return;

            case 2:
                // Pause list: sub-mode 0 removes index 1 twice, sub-mode 1 removes index 1 once
                // and sub-mode 2 removes index 2. Item 0 is also removed when the pause flag is
                // clear.
                switch (GameState.subMode) {
                    case 0:
                        target.removeItem(1);
                        target.removeItem(1);
                        break;
                    case 1:
                        target.removeItem(1);
                        break;
                    case 2:
                        target.removeItem(2);
                        break;
                    default:
                        break;
                }

                if (!pauseFlag) {
                    target.removeItem(0);
                }

                target.select(0);
                return;

            // Options: item 2 shows string 32 while the race option is off, and item 3 shows the
            // sound state. Without the pause flag, item 0 is disabled.
            case 4:
                if (!RaceScreen.optionEnabled) {
                    MenuItem cameraItem = target.getItem(2);
                    WrappedText textInfo = cameraItem.text;
                    cameraItem.setText(ResourceLoader.getString(32), textInfo.imageId);
                }

                if (ENABLE_SOUND) {
                    MenuItem soundItem = target.getItem(3);
                    WrappedText textInfo = soundItem.text;
                    soundItem.setText(
                            ResourceLoader.getString(MidiPlayer.isSoundEnabled() ? 30 : 31), textInfo.imageId);
                } else {
                    target.removeItem(3);
                }

                if (!pauseFlag) {
                    target.getItem(0).enabled = false;
                    return;
                }
                break;

            // Replaces item 0 with string 40 formatted with the MIDlet-Version property.
            case 10:
                MenuItem versionItem = new MenuItem(ResourceLoader.getFormattedString(40,
                        new String[] { GameMidlet.midlet.getAppProperty("MIDlet-Version") }), -1, target);
                target.removeItem(0);
                target.insertItem(versionItem, 0);
                break;

            case 11:
                // Static mode drops item 1. Other modes put in an entry for event 27 and drop the
                // old item 0.
                if (moreGamesMode.equals("static")) {
                    target.removeItem(1);
                } else {
                    target.addEntry(0, "", 27, -1, true);
                    target.removeItem(0);
                }
                return;

            case 12:
                // Level lists add a header line, string 86 in sub-mode 1 and 85 in sub-mode 2, and
                // disable levels from the career level on unless car 3 is owned.
                switch (GameState.subMode) {
                    case 1:
                        target.addLine(ResourceLoader.getString(86), -1);
                        if (!GameState.carOwned[3]) {
                            for (int i = GameState.upgradeIndex; i < LEVEL_NAME_IDS.length; i++) {
                                target.getItem(i).enabled = false;
                            }
                        }
                        return;
                    case 2:
                        target.addLine(ResourceLoader.getString(85), -1);
                        if (!GameState.carOwned[3]) {
                            // In mode 2 the first level always stays enabled, even when
                            // GameState.upgradeIndex is 0.
                            for (int i = GameState.upgradeIndex > 0 ? GameState.upgradeIndex : 1; i < LEVEL_NAME_IDS.length; i++) {
                                target.getItem(i).enabled = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;

            // Statistics: high score and session score, or - when not positive, then one entry per
            // best time as position, level name and a zero-padded time. Parts 1, 5 and 30 give
            // 01:05:30 under level 1's line as 1. name.
            case 13:
                String timeText = null;

                StringBuffer line = new StringBuffer();
                line.append(ResourceLoader.getString(20)).append(": ");

                timeText = GameState.highScore > 0 ? new StringBuffer().append("").append(GameState.highScore).toString()
                        : "-";

                line.append(timeText);
                target.addItem(new MenuItem(line.toString(), -1, target));

                line = new StringBuffer();
                line.append(ResourceLoader.getString(21)).append(": ");

                timeText = GameState.sessionScore > 0 ? new StringBuffer().append("").append(GameState.sessionScore).toString()
                        : "-";

                line.append(timeText);
                target.addItem(new MenuItem(line.toString(), -1, target));

                for (int i = 0; i < GameState.bestTimes.length; i++) {
                    timeText = null;

                    if (GameState.bestTimes[i] > 0) {
                        GameState.splitTime(GameState.bestTimes[i]);

                        line = new StringBuffer();
                        line.append(GameState.timeParts[0] < 10 ? "0" : "").append(GameState.timeParts[0])
                                .append(":");
                        line.append(GameState.timeParts[1] < 10 ? "0" : "").append(GameState.timeParts[1])
                                .append(":");
                        line.append(GameState.timeParts[2] < 10 ? "0" : "").append(GameState.timeParts[2]);

                        timeText = line.toString();
                    } else {
                        timeText = "-";
                    }

                    line = new StringBuffer();
                    line.append("").append(i + 1).append(". ").append(ResourceLoader.getString(LEVEL_NAME_IDS[i]))
                            .append("\n").append(timeText);

                    target.addItem(new MenuItem(line.toString(), -1, target));
                }
                return;

            default:
                break;
        }
    }

    /**
     * Draws the menu background, item frames and soft keys, and draws nothing until both the intro
     * (`introStage` 7) and startup (`initStage` 5) are done. `verticalCursor` minus the view
     * height is the spare height; it is clamped at 0 and half of it is added as top padding.
     */
    public static void paintMenu(Graphics graphics, MenuScreen menuScreen, int verticalCursor) {
        graphics.setClip(0, 0, 240, 320);

        int[] softKeyIds = new int[] { -1, -1 };

        if (introStage >= 7 && initStage >= 5) {
            int contentHeight = menuScreen.getContentHeight();
            int visibleHeight = menuScreen.getViewHeight();
            int scrollPosition = menuScreen.scrollOffset;
            int spareHeight = verticalCursor - visibleHeight;

            if (spareHeight < 0) {
                spareHeight = 0;
            }

            ResourceLoader.drawSprite(0, 0 + headerHeight - 31, 95, graphics);

            int listTop = 0 + menuScreen.getHeaderHeight() + menuScreen.getProperty(11);
            // With no spare height the clip reaches 5 pixels above and below the list so frame
            // edges are not cut off.
            int clipTop = listTop + (spareHeight >> 1) - (spareHeight > 0 ? 0 : 5);
            int clipHeight = visibleHeight + (spareHeight > 0 ? 0 : 10);

            // List menus (types 0, 12, 4, 2 and 3) draw framed items; other types only fill the
            // area under the header.
            if (menuScreen.screenType == 0 || menuScreen.screenType == 12
                    || menuScreen.screenType == 4 || menuScreen.screenType == 2
                    || menuScreen.screenType == 3) {
                // the highlight fades in over 500 ms after the selection changes
                if (highlightedIndex != menuScreen.selectedIndex) {
                    // A new selection restarts the fade at 0. Otherwise the time since the last
                    // paint is added until 500; a total above 500, or a negative one when the
                    // clock goes back, is clamped to 500.
                    highlightTime = 0;
                    highlightedIndex = menuScreen.selectedIndex;
                } else {
                    if (highlightTime < 500) {
                        highlightTime += (int) (System.currentTimeMillis() - lastPaintTime);

                        if (highlightTime > 500 || highlightTime < 0) {
                            highlightTime = 500;
                        }
                    }

                }

                lastPaintTime = System.currentTimeMillis();

                if (menuScreen.screenType == 0) {
                    ResourceLoader.drawSprite(120, 0, ENGLISH, graphics);
                    softKeyIds[0] = 4;
                    softKeyIds[1] = 5;
                } else {
                    // The left soft key (4) appears only when the highlighted item is enabled; the
                    // right key is 6.
                    if (menuScreen.getItem(highlightedIndex).enabled) {
                        softKeyIds[0] = 4;
                    } else {
                        softKeyIds[0] = -1;
                    }

                    softKeyIds[1] = 6;
                }

                ResourceLoader.drawSprite(120, 0 + headerHeight, 92, graphics);
                int itemWidth = 0;

                MenuItem menuItem;
                // Item width is the widest text line plus 10, capped at the 240-pixel screen, and
                // items are centred: width 200 gives x (240 - 200) >> 1 = 20.
                for (int lineIndex = 0; lineIndex < menuScreen.getItemCount(); lineIndex++) {
                    menuItem = menuScreen.getItem(lineIndex);
                    if (menuItem.text.maxLineWidth > itemWidth) {
                        itemWidth = menuItem.text.maxLineWidth;
                    }
                }

                itemWidth += 10;

                if (itemWidth > 240) {
                    itemWidth = 240;
                }

                // When the list is taller than the view, the clip is stretched by 5 at the top
                // when scrolled to the start and at the bottom when scrolled to the end.
                if (spareHeight > 0) {
                    if (scrollPosition == 0) {
                        clipTop -= 5;
                        clipHeight += 5;
                    } else if (scrollPosition == contentHeight - visibleHeight) {
                        clipHeight += 5;
                    }
                }

                graphics.setClip(0, clipTop, 240, clipHeight);
                int itemX = 0 + (240 - itemWidth >> 1);
                int itemY = listTop - scrollPosition + (spareHeight >> 1) - 2;

                for (int lineIndex = 0; lineIndex < menuScreen.getItemCount(); lineIndex++) {
                    menuItem = menuScreen.getItem(lineIndex);

                    // The selected item gets three frames. The second uses (500 - highlightTime) *
                    // 100 / 500, which goes from 100 at 0 ms through 50 at 250 ms to 0 at 500 ms.
                    if (lineIndex == highlightedIndex && menuItem == menuScreen.getSelectedItem()) {
                        GameState.drawFrame(itemX, itemY, itemWidth, menuItem.getHeight() + 4, (byte) 3, true, 100, 1976898, false, GameState.frameTiles, graphics);
                        GameState.drawFrame(itemX, itemY, itemWidth, menuItem.getHeight() + 4, (byte) 3, false, (500 - highlightTime) * 100 / 500, 1976898, false, GameState.frameTiles, graphics);
                        GameState.drawFrame(itemX, itemY, itemWidth, menuItem.getHeight() + 4, (byte) 28, false, 100, 1976898, false, GameState.frameTiles, graphics);
                    } else {
                        GameState.drawFrame(itemX, itemY, itemWidth, menuItem.getHeight() + 4, (byte) 31, false, 100, 1976898, false, GameState.frameTiles, graphics);
                    }

                    itemY += menuItem.getHeight() + 4;
                }

            } else {
                // Because `&&` binds tighter than `||`, the wap mode matters only for type 11;
                // types 6, 7, 5 and 1 always get soft keys 8 and 9.
                if (menuScreen.screenType == 6 || menuScreen.screenType == 7
                        || menuScreen.screenType == 5 || menuScreen.screenType == 1
                        || menuScreen.screenType == 11 && moreGamesMode.equals("wap")) {
                    softKeyIds[0] = 8;
                    softKeyIds[1] = 9;
                } else {
                    softKeyIds[0] = -1;
                    softKeyIds[1] = 6;
                }

                GameState.fillBackground(0, 0 + headerHeight + 1, 240, GameState.getFooterY() - (0 + headerHeight + 1), graphics);
            }

            // The clip is reset to the full screen before the soft keys are drawn at the footer.
            graphics.setClip(0, 0, 240, 320);

            if (softKeyIds[0] != -1 || softKeyIds[1] != -1) {
                GameState.drawSoftKeys(graphics, false, softKeyIds[0], softKeyIds[1]);
            }
        }
    }

    /**
     * Loads the six sound resources, only when sound is built in and only on the first call for
     * this controller.
     */
    private void initResources() {
        if (ENABLE_SOUND) {
            if (initialized) {
                return;
            }

            initialized = true;
            ResourceLoader.getObject(29);
            ResourceLoader.getObject(34);
            ResourceLoader.getObject(32);
            ResourceLoader.getObject(33);
            ResourceLoader.getObject(31);
            ResourceLoader.getObject(30);
        }
    }

    /**
     * Shows `screen`, or main text screen 35 for null, and marks the controller initialized. Track
     * 29 starts at once if music is allowed; otherwise it is saved for `switchState(3)` to start
     * on resume.
     */
    private void showScreen(AppScreen screen) {
        if (ENABLE_SOUND) {
            if (soundEnabled) {
                if (RESUME_MUSIC) {
                    savedSoundId = -1;
                }
                MidiPlayer.play(29, -1);
                lastSoundId = 29;
            } else if (RESUME_MUSIC) {
                savedSoundId = 29;
            }
        }

        if (screen == null) {
            GameMidlet.switchTo(MenuScreen.getText(35), true);
        } else {
            GameMidlet.switchTo(screen, true);
        }

        if (!RESUME_MUSIC) {
            soundEnabled = true;
        }

        screenState = STATE_INITIALIZED;
        suspended = false;
    }

    /**
     * Puts up the screen for `GameState.screenState` after `prepareLevel`. State 1 starts the race
     * at the selected car the first time and restarts it after that. Other states release the view
     * when it was flagged for refresh. It then picks music and shows the screen, unless a pause
     * came while loading.
     */
    private void showNextScreen(int levelIndex) {
        if (GameState.screenState != 1) {
            if (GameState.needsRefresh) {
                gameView.release();
            }
        } else if (!needsRefresh) {
            mainMenu.startAt(GameState.selectedCar);
            needsRefresh = true;
        } else {
            RaceScreen.restartRace();
        }

        if (ENABLE_SOUND) {
            int soundId;

            if (soundEnabled) {
                if (GameState.screenState == 1) {
                    // Race music is track 31 on every fourth level (indexes 3, 7, 11) and 30
                    // otherwise. State 5 plays 33 for final position 0 and 34 for any other, and
                    // other states play 32.
                    if ((levelIndex + 1) % 4 == 0) {
                        soundId = 31;
                    } else {
                        soundId = 30;
                    }
                } else if (GameState.screenState == 5) {
                    if (RaceScreen.finalPosition == 0) {
                        soundId = 33;
                    } else {
                        soundId = 34;
                    }
                } else {
                    soundId = 32;
                }

                // Outside a race a track already playing is left running; a race always restarts
                // its track.
                if (GameState.screenState == 1 || lastSoundId != soundId) {
                    MidiPlayer.play(soundId, -1);
                    lastSoundId = (short) soundId;
                }
            }
        }

        // A pause during loading leaves the level unshown and queues event 8, so resume returns to
        // the main menu.
        if (suspended) {
            GameMidlet.enqueue(8, this);
        } else {
            if (GameState.screenState != 1) {
                GameMidlet.switchTo(gameView, true);
            } else {
                GameMidlet.switchTo(mainMenu, true);
            }
            screenState = STATE_RUNNING;
        }
    }

    /**
     * Loads the assets the menus use, including the current language resource;
     * `unloadCommonAssets` releases the same three.
     */
    private static void loadCommonAssets() {
        ResourceLoader.getObject(24);
        ResourceLoader.getObject(23);
        ResourceLoader.getObject(languageResourceId);
    }

    private static void unloadCommonAssets() {
        ResourceLoader.releaseObject(24);
        ResourceLoader.releaseObject(23);
        ResourceLoader.releaseObject(languageResourceId);
    }

    /**
     * Race view (state 1) releases resource 58 and loads the level's stage assets. Other views
     * load 58 only while not ready. Resources 53 to 56 load while not ready and are released by
     * `releaseEffects`.
     */
    private static void loadLevelAssets(int levelIndex) {
        if (GameState.screenState == 1) {
            ResourceLoader.releaseObject(58);
            if (!needsRefresh) {
                loadStageAssets(levelIndex);
            }
        } else if (!GameState.isReady) {
            ResourceLoader.getObject(58);
        }

        if (!GameState.isReady) {
            ResourceLoader.getObject(53);
            ResourceLoader.getObject(54);
            ResourceLoader.getObject(55);
            ResourceLoader.getObject(56);
        }
    }

    /**
     * Loads the track resource for a stage: stages 0 to 2 use 49, 4 to 6 use 50, 8 to 10 use 51,
     * and 3, 7 and 11 use 52. Resource 57 is loaded for any stage, including values outside 0 to
     * 11.
     */
    public static void loadTrack(int stage) {
        switch (stage) {
            case 0:
                ResourceLoader.getObject(49);
                break;
            case 1:
                ResourceLoader.getObject(49);
                break;
            case 2:
                ResourceLoader.getObject(49);
                break;
            case 3:
                ResourceLoader.getObject(52);
                break;
            case 4:
                ResourceLoader.getObject(50);
                break;
            case 5:
                ResourceLoader.getObject(50);
                break;
            case 6:
                ResourceLoader.getObject(50);
                break;
            case 7:
                ResourceLoader.getObject(52);
                break;
            case 8:
                ResourceLoader.getObject(51);
                break;
            case 9:
                ResourceLoader.getObject(51);
                break;
            case 10:
                ResourceLoader.getObject(51);
                break;
            case 11:
                ResourceLoader.getObject(52);
                break;
        }

        ResourceLoader.getObject(57);
    }

    /**
     * Builds the two race images from image resources 0 and 1, loads the resource for the level
     * (level 9 also loads 51) and then resource 57.
     */
    private static void loadStageAssets(int levelIndex) {
        RaceScreen.hudImage = loadImage2D(0);
        RaceScreen.nitroPng = loadImage2D(1);

        switch (levelIndex) {
            case 0:
                ResourceLoader.getObject(2);
                break;
            case 1:
                ResourceLoader.getObject(3);
                break;
            case 2:
                ResourceLoader.getObject(4);
                break;
            case 3:
                ResourceLoader.getObject(11);
                break;
            case 4:
                ResourceLoader.getObject(5);
                break;
            case 5:
                ResourceLoader.getObject(6);
                break;
            case 6:
                ResourceLoader.getObject(7);
                break;
            case 7:
                ResourceLoader.getObject(12);
                break;
            case 8:
                ResourceLoader.getObject(8);
                break;
            case 9:
                ResourceLoader.getObject(51);
                ResourceLoader.getObject(9);
                break;
            case 10:
                ResourceLoader.getObject(10);
                break;
            case 11:
                ResourceLoader.getObject(13);
                break;
        }

        ResourceLoader.getObject(57);
    }

    public static void releaseEffects() {
        ResourceLoader.releaseObject(53);
        ResourceLoader.releaseObject(54);
        ResourceLoader.releaseObject(55);
        ResourceLoader.releaseObject(56);
    }

    /**
     * Race view loads group 0 and resource 15. Other views load their resources only while not
     * ready and then set the ready flag, so later views skip the load until `resetGame` clears it.
     */
    private static void loadViewAssets() {
        switch (GameState.screenState) {
            case 1:
                ResourceLoader.loadGroup(0);
                ResourceLoader.getObject(15);
                break;
            default:
                if (!GameState.isReady) {
                    ResourceLoader.getObject(15);
                    ResourceLoader.getObject(22);
                    ResourceLoader.getObject(23);
                    ResourceLoader.getObject(25);
                    ResourceLoader.getObject(26);
                    ResourceLoader.getObject(21);
                    GameState.isReady = true;
                }
                break;
        }
    }

    /**
     * Copies the loaded bytes into a new array and decodes that copy into an Image before
     * releasing the resource, then wraps the decoded image as an RGBA Image2D.
     */
    private static Image2D loadImage2D(int imageId) {
        ResourceLoader.getObject(imageId);

        byte[] original = (byte[]) ResourceLoader.getLoadedObject(imageId);
        byte[] buffer = new byte[original.length];
        for (int i = 0; i < original.length; i++) {
            buffer[i] = original[i];
        }

        Image image = Image.createImage(buffer, 0, buffer.length);
        ResourceLoader.releaseObject(imageId);

        return new Image2D(Image2D.RGBA, image);
    }

    /**
     * Frees every race and view resource and resource group, and clears the ready, initialized and
     * `needsRefresh` flags so the next `prepareLevel` loads everything again. Race screen buffers
     * are kept in sub-mode 2.
     */
    private void resetGame() {
        ResourceLoader.releaseObject(49);
        ResourceLoader.releaseObject(50);
        ResourceLoader.releaseObject(51);
        ResourceLoader.releaseObject(52);
        ResourceLoader.releaseObject(58);
        ResourceLoader.releaseObject(53);
        ResourceLoader.releaseObject(54);
        ResourceLoader.releaseObject(55);
        ResourceLoader.releaseObject(56);
        ResourceLoader.releaseObject(57);
        ResourceLoader.unloadGroup(0);
        ResourceLoader.unloadGroup(1);
        ResourceLoader.releaseObject(15);
        ResourceLoader.releaseObject(22);
        ResourceLoader.releaseObject(25);
        ResourceLoader.releaseObject(26);

        GameState.isReady = false;
        GameState.isInitialized = false;
        needsRefresh = false;

        if (mainMenu != null) {
            RaceScreen.releaseResources();
            if (GameState.subMode != 2) {
                mainMenu.releaseBuffers();
            }
        }

        RaceScreen.pause();
    }

    /**
     * Stops music, releases the menu's common assets when entering a race, records the level and
     * loads its assets unless a race is already set up. It then creates `gameView` and `mainMenu`
     * if missing, which `showNextScreen` needs.
     */
    private void prepareLevel(int levelIndex) {
        if (ENABLE_SOUND) {
            MidiPlayer.stopPlayer();
        }

        if (GameState.screenState == 1) {
            unloadCommonAssets();
        }

        RaceScreen.levelIndex = levelIndex;

        if (!needsRefresh) {
            loadLevelAssets(levelIndex);
            loadViewAssets();
        }

        if (gameView == null) {
            gameView = new GameState();
        }

        if (mainMenu == null) {
            mainMenu = new RaceScreen();
        }
    }
}
