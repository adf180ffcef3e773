/*
 * Runs one race on an M3G scene. startAt resets the shared static state and calls loadRace, which
 * builds the level, the player, the AI rivals, an optional ghost car and the camera. After that,
 * update steps a state machine once per frame: 0 before the first frame, 1 intro camera, 2 racing,
 * 3 ending shot. paint renders the world, the cars and the nearby track markers, then the HUD.
 * Most fields are static and read or written by RaceHud, GameState and other classes, so startAt
 * must run before update or paint. releaseResources nulls the scene objects, and paint and
 * updateRace then return early.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class RaceScreen
    extends AppScreen
{
    /**
     * Incremented once per racing frame by updateHud and never reset in this class.
     */
    public static long frameCount = 0L;
    /**
     * Index 0 is the player and 1..aiCarCount are the AI cars, as loadRace fills them.
     * updatePosition sorts the array in place with MathUtil.sortCars, so after that only
     * membership is fixed, not order.
     */
    public static Car[] cars;
    public static boolean paused;
    public static float scaleFactor = 0.0F;
    public static boolean optionEnabled = true;
    /**
     * Frames counted since the window start _fresetTimer.
     */
    private static int _fp = 0;
    /**
     * Time of the latest frame, read by update to work out how long to sleep.
     */
    private static long _ft = -1L;
    /**
     * Start of the current one-second FPS window; -1 makes the next updateFps open a new window.
     */
    private static long _fresetTimer = -1L;
    private static boolean _resetFirstFrame = true;
    /**
     * Starts at 15 and is floored at 3 by updateFps, so the step 1/fps is never more than a third
     * of a second.
     */
    private static int _fps = 15;
    /**
     * Integer division makes this 66 ms, the target frame length that update sleeps up to.
     */
    public static int frameMs = 1000 / 15;
    public static boolean forceGc = false;
    /**
     * Set by startAt when the low two bits of levelIndex are 3, enabling the head-to-head gap
     * rules in updateRace and updatePosition.
     */
    public static boolean raceEnabled;
    /**
     * Milliseconds the player may stay a full gap unit behind before losing; updateRace resets it
     * to 4000 whenever the gap recovers.
     */
    public static int behindTimeMs;
    /**
     * Milliseconds left on an on-screen message. update counts it down and updatePosition sets it
     * to 2000, which also blocks new messages until it runs out.
     */
    public static int noticeTimer = 0;
    public static final int[] carIds = {53, 54, 55, 56};
    public static int SW = AppScreen.screenWidth;
    public static int SH = AppScreen.screenHeight;
    public static float scale = 0.5F;
    public static RaceScreen instance;
    public static Car playerCar = null;
    public static int aiCarCount = 4;
    /**
     * Player lead over aiCars[0] in units of 400 progress. At -1 or below the behind timer runs,
     * and at 1 or above the player wins.
     */
    public static float gapRatio;
    public static int height;
    public static int width;
    public static int offsetY;
    private static PathWalker pathWalker = null;
    private static boolean raceOver = false;
    /**
     * Created lazily by setPolygonModes and shared by every submesh it touches, so a change to
     * either object affects all meshes that use it.
     */
    private static PolygonMode fastPolygonMode;
    private static PolygonMode perspectivePolygonMode;
    public static int levelIndex;
    /**
     * Zero-based position copied from currentPosition when finishRace runs.
     */
    public static int finalPosition;
    /**
     * Milliseconds of racing, accumulated in updateRace until the player's lapDone is set.
     */
    public static int raceTime;
    private int gcCounter = 0;
    public static RaceCamera camera = null;
    private static CollisionWorld space = null;
    public static AiCar[] aiCars = null;
    /**
     * Milliseconds spent in the current state. setState resets it to 0, and updateIntro and
     * updateEndingCamera advance it by the frame time.
     */
    private int countdown = 0;
    private float endHeading;
    private float endCameraDistance;
    private float endCameraHeight;
    private boolean playerFinished;
    /**
     * 0 until the first update, 1 intro, 2 racing, 3 ending shot; updateFrame dispatches on it.
     */
    private int state = 0;
    /**
     * Seconds the player car has been moving backward; updateRespawn respawns the car after 2.5.
     */
    public static float resetTimer;
    public static LevelScene level = null;
    public static float cameraHeightOffset;
    public static float cameraDistanceOffset;
    public static float cameraExtraOffset;
    public static boolean displayEnabled = true;
    /**
     * Ghost phase flags: ghostPending leads to a recording run, and a recording run leads to a
     * replay run with ghostActive. loadRace advances the cycle.
     */
    public static boolean ghostActive = false;
    public static boolean ghostPending = false;
    public static boolean ghostRecording = false;
    private static int ghostCarIndex = 0;
    public static Car ghostCar = null;

    // Ghost samples: heading, timestamp and position of the player car
    public int[] headings = null;
    /**
     * Parallel arrays of ghost samples. Only indices 0..replayIndex hold data, and all four arrays
     * grow together in recordGhost.
     */
    public int[] times = null;
    public int[] xs = null;
    public int[] ys = null;

    public static Image2D nitroPng;
    public static Image2D hudImage;
    public static Image2D auxImage;
    private static Sprite3D sprite;
    /**
     * AI car the chase car is sent after. Its targeted flag is set while it is chosen and cleared
     * when it is let go.
     */
    private static AiCar targetCar = null;
    public static AiCar chaseCar = null;
    /**
     * Index returned by space.addBody for the chase car, or -1 when no chase body is registered.
     */
    private static int chaseBodyIndex = -1;
    /**
     * Set from outside as a request and consumed on the next racing frame by applyCarFlags.
     */
    public static boolean clearTargetRequested = false;
    public static boolean spawnChaseRequested = false;
    private static int lastIntroStep = -1;
    /**
     * Frames left to freeze the intro at the start of a new shot. While it is above zero,
     * countdown does not advance.
     */
    private int introHold = 0;
    /**
     * Each font pairs a glyph string with a glyph table and two size values.
     */
    public static NumberFont timeFont = new NumberFont("0123456789:.", NumberFont.timeGlyphs, 12, 11);
    public static NumberFont moneyFont = new NumberFont("0123456789$+", NumberFont.moneyGlyphs, 26, 22);
    public static NumberFont smallTimeFont = new NumberFont("0123456789:.", NumberFont.smallGlyphs, 12, 11);
    public static NumberFont positionFont = new NumberFont("1234", NumberFont.positionGlyphs, 24, 25);
    /**
     * Zero-based race position, where 0 is first. loadRace starts it at aiCarCount, which is last.
     */
    private int currentPosition;
    /**
     * Index of the last written ghost sample, or -1 when no sample has been written.
     */
    public int replayIndex = -1;

    static
    {
        int[] carOrder = {55, 55, 55, 55, 54, 54, 54, 55, 53, 53, 53, 56};
    }

    /**
     * Registers this object as RaceScreen.instance, the instance other classes use.
     */
    public RaceScreen()
    {
        boolean[] flags = {false, true, true};

        instance = this;
    }

    /**
     * Requests a garbage collection and blocks the calling thread for about 150 ms. startAt,
     * loadRace, paint and finishRace use it around heavy allocation.
     */
    public static void pause()
    {
        collectGarbage(150);
    }

    /**
     * Any exception, including an interrupted sleep, is swallowed, so callers always continue.
     */
    private static void collectGarbage(int delay)
    {
        try
        {
            System.gc();
            Thread.yield();
            Thread.sleep(delay);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Works depth first, emptying each child group before detaching it. It always takes child 0
     * because each removal shifts the remaining children down. A null group returns at once.
     */
    public static void clearGroup(Group group)
    {
        if (group == null)
            return;

        while (group.getChildCount() > 0)
        {
            Node child = group.getChild(0);

            if ((child instanceof Group))
                clearGroup((Group) child);

            group.removeChild(child);
        }
    }

    /**
     * Loops until duplicate succeeds, waiting about 2 s with a garbage collection after each
     * ClassCastException. Any other exception passes to the caller.
     */
    public static Object3D duplicateObject(Object3D obj)
    {
        while (true)
        {
            try
            {
                return obj.duplicate();
            }
            catch (ClassCastException e)
            {
                collectGarbage(2000);
            }
        }
    }

    /**
     * Same retry loop as duplicateObject, but with the cast to Group inside the try, so a failing
     * cast is also retried.
     */
    public static Group duplicateGroup(Group obj)
    {
        while (true)
        {
            try
            {
                return (Group) obj.duplicate();
            }
            catch (ClassCastException e)
            {
                collectGarbage(2000);
            }
        }
    }

    public static int getZero()
    {
        return 0;
    }

    private static void renderAt(Graphics3D g3d, Node node, float[] vec, float angle)
    {
        renderAt(g3d, node, vec, angle, false);
    }

    /**
     * Builds the model transform in the shared scratch MathUtil.transform. When b is true, it
     * starts from the node's own transform so the node's local setup is kept; otherwise it starts
     * from identity. It then translates to vec and rotates by angle about the z axis, so the
     * object turns in the ground plane around its own position.
     */
    public static void renderAt(Graphics3D g3d, Node node, float[] vec, float angle, boolean b)
    {
        Transform transform = MathUtil.transform;

        if (b)
            node.getTransform(transform);
        else
            transform.setIdentity();

        transform.postTranslate(vec[0], vec[1], vec[2]);
        transform.postRotate(angle, 0.0F, 0.0F, 1.0F);
        g3d.render(node, transform);
    }

    /**
     * Walks the scene tree recursively and gives every submesh of each enabled Mesh one of two
     * shared back-face-culling modes, with or without perspective correction. Meshes with
     * rendering disabled are skipped.
     */
    public static void setPolygonModes(Group root, boolean perspective)
    {
        if (fastPolygonMode == null)
        {
            fastPolygonMode = new PolygonMode();
            fastPolygonMode.setCulling(PolygonMode.CULL_BACK);
            fastPolygonMode.setPerspectiveCorrectionEnable(false);
            fastPolygonMode.setWinding(PolygonMode.WINDING_CCW);
        }

        if (perspectivePolygonMode == null)
        {
            perspectivePolygonMode = new PolygonMode();
            perspectivePolygonMode.setCulling(PolygonMode.CULL_BACK);
            perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
            perspectivePolygonMode.setWinding(PolygonMode.WINDING_CCW);
        }

        for (int i = 0; i < root.getChildCount(); i++)
        {
            Node f = root.getChild(i);

            if ((f instanceof Mesh))
            {
                Mesh mesh = (Mesh) f;

                if (mesh.isRenderingEnabled())
                    for (int k = 0; k < mesh.getSubmeshCount(); k++)
                    {
                        mesh.getAppearance(k).setPolygonMode(perspective ? perspectivePolygonMode : fastPolygonMode);
                    }

            }
            else if ((f != null) && ((f instanceof Group)))
                setPolygonModes((Group) f, perspective);
        }
    }

    /**
     * Resets race state before loading so nothing from a previous race leaks in. If loadRace
     * throws, the race is marked over, the partial scene is released and the screen is handed to
     * GameMidlet.enqueue with the same code openPauseMenu uses.
     */
    public final void startAt(int carIndex)
    {
        this.setState(0);
        GameState.release();
        pause();
        chaseCar = null;
        targetCar = null;
        paused = false;
        raceTime = 0;
        this.playerFinished = false;
        raceOver = false;
        // For example, level 7 gives 7 & 3 = 3, a head-to-head race, while level 6 gives 2, an
        // ordinary race.
        raceEnabled = ((levelIndex & 0x3) == 3);
        clearTargetRequested = false;
        spawnChaseRequested = false;
        chaseBodyIndex = -1;
        behindTimeMs = 4000;
        // Forces updateFps to open a fresh one-second window on the first race frame.
        _fresetTimer = -1L;
        lastIntroStep = 0;
        introHold = 0;
        GameState.currentScore = 0;
        // The 3D view fills the canvas, whose size GameMidlet knows by now
        width = SW = screenWidth;
        height = SH = screenHeight;
        // If loadRace throws, RaceHud.end is skipped and control jumps to the failure path.
        try
        {
            RaceHud.begin();
            loadRace(carIndex);
            RaceHud.end();
        }
        catch (Exception e1)
        {
            raceOver = true;
            GameController.needsRefresh = false;
            releaseResources();
            GameMidlet.enqueue(8, this);
        }
    }

    /**
     * Order matters here. The level is loaded first because every car's initTrack reads it, and
     * the track and world are switched in before any car is placed. The ghost phase is advanced
     * after placement, and the camera is created last because it follows the player car.
     */
    private void loadRace(int carIndex) throws Exception
    {
        this.countdown = 0;
        resetTimer = 0.0F;
        gapRatio = -0.1F;
        level = new LevelScene();
        level.loadLevel(levelIndex);
        // The player's model slot, 3 by default. AI cars skip this slot, and a ghost run moves the
        // player down one slot so the ghost can use 3.
        int vehicleClassIndex = carIds.length - 1;
        int requestedIndex = carIndex;

        // Only the upper bound is checked; indices 0 to 3 are accepted.
        if (carIndex >= carIds.length)
            throw new Exception("Car index out of bounds!");

        // Outside sub mode 2 there is one AI car per level waypoint and no ghost. In sub mode 2
        // there are no AI cars, and the ghost replays only when the previous run was a recording.
        if (GameState.subMode != 2)
        {
            ghostRecording = false;
            ghostPending = false;
            aiCarCount = level.waypoints.length;
            ghostActive = false;
        }
        else
        {
            ghostActive = ghostRecording;

            if (ghostActive)
                vehicleClassIndex--;
            else
                ghostCarIndex = carIndex;

            aiCarCount = 0;
        }

        playerCar = new Car();

        // A failure in loadOnly is dropped, and currentPosition then keeps its previous value.
        try
        {
            playerCar.loadOnly(carIds[requestedIndex], vehicleClassIndex, false);
            currentPosition = aiCarCount;
        }
        catch (Exception ignored)
        {
        }

        playerCar.nameId = 666;
        playerCar.keepOnlyModel(GameState.currentTuning[3]);
        playerCar.initTrack(level);
        // Tuning values 0 to 2 and whether selectedCar is 3 feed the car's handling tables. Value
        // 3 chose the model kept above.
        playerCar.configureFromTables(GameState.currentTuning[0], GameState.currentTuning[1], GameState.currentTuning[2], GameState.selectedCar == 3);

        aiCars = new AiCar[aiCarCount];
        cars = new Car[aiCarCount + 1];
        cars[0] = playerCar;
        int l = 0;

        // Slot example with vehicleClassIndex 3 and four AI cars: i = 0, 1, 2 give slots 0, 1, 2,
        // and i = 3 sets l to 1 and gives slot 4. The player's slot is never shared.
        for (int i = 0; i < aiCarCount; i++)
        {
            // AI cars skip the model slot taken by the player
            if (i == vehicleClassIndex)
                l = 1;

            int n = i + l;
            aiCars[i] = new AiCar();
            cars[i + 1] = aiCars[i];
            // Waypoint entry 0 selects the model from carIds, and entries 1 to 3 are the start
            // values passed to setStart.
            short[] waypoint = level.waypoints[i];
            aiCars[i].setStart(waypoint[1], waypoint[2], waypoint[3]);
            aiCars[i].loadOnly(carIds[waypoint[0]], n, false);
            aiCars[i].nameId = GameState.carPartIndices[levelIndex][i];
        }

        for (int i = 0; i < aiCars.length; i++)
            if (aiCars[i] != playerCar)
                aiCars[i].initTrack(level);

        // The player is added before the AI cars, so it is the first body in the collision world.
        space = new CollisionWorld(12);
        space.addBody(playerCar);

        for (int i = 0; i < aiCars.length; i++)
            if (aiCars[i] != playerCar)
                space.addBody(aiCars[i]);

        // The path walker shares the collision world, player and level with this screen, and it
        // updates only in races where isRaceEnabled is false.
        pathWalker = new PathWalker();
        pathWalker.space = space;
        pathWalker.playerCar = playerCar;
        pathWalker.level = level;

        if (ghostActive)
        {
            ghostCar = new Car();
            ghostCar.loadAndSetMode(carIds[ghostCarIndex], vehicleClassIndex + 1, false);
            ghostCar.initTrack(level);
        }

        // Old effects are released and memory reclaimed before the track loads. placeOnTrack runs
        // only after switchWorld has made the level's world current.
        GameController.releaseEffects();
        pause();
        GameController.loadTrack(levelIndex);
        level.switchWorld(levelIndex);
        playerCar.placeOnTrack();

        for (int i = 0; i < aiCars.length; i++)
            if (aiCars[i] != playerCar)
                aiCars[i].placeOnTrack();

        if (ghostActive)
            ghostCar.placeOnTrack();

        // This advances the ghost cycle. A run that recorded makes the next run pending, and a
        // pending run clears replayIndex and records. Since ghostActive was copied from
        // ghostRecording above, a replay follows every recording.
        if (ghostRecording)
        {
            ghostRecording = false;
            ghostPending = true;
        }
        else if (ghostPending)
        {
            replayIndex = -1;
            ghostRecording = true;
            ghostPending = false;
        }
        else
        {
            ghostRecording = false;
            ghostPending = false;
        }

        // The far camera option sits further back and higher
        cameraDistanceOffset = optionEnabled ? 8.0F : 0.0F;
        cameraHeightOffset = optionEnabled ? 3.0F : 0.0F;
        camera = new RaceCamera(playerCar);
        camera.init();
        camera.setTrack(level);
    }

    /**
     * Always true, so AI cars are always updated and drawn.
     */
    private static boolean shouldRender()
    {
        return true;
    }

    /**
     * A press passes full magnitude and a release passes zero, so handleAction sees every key
     * event twice.
     */
    public final void pressKey(int action)
    {
        handleAction(action, 1.0F);
    }

    public final void releaseKey(int action)
    {
        handleAction(action, 0.0F);
    }

    public static int getFps()
    {
        return _fps;
    }

    /**
     * Sets the window start to the given time and drops the frame count. updateFps has already
     * counted the current frame, so that frame is not included in the new window.
     */
    private static void resetFps(long startTime)
    {
        _fresetTimer = startTime;
        _fps = 15;
        _fp = 0;
        _resetFirstFrame = true;
    }

    /**
     * Example: player progress 900, aiCars[0] progress 500 and scale 400 give a lead of 1.0. It
     * reads aiCars[0], so at least one AI car must exist.
     */
    private static float leadRatio(float scale)
    {
        float aiProgress = aiCars[0].segmentProgress;
        float playerProgress = playerCar.segmentProgress;
        return (playerProgress - aiProgress) / scale;
    }

    /**
     * In head-to-head races, a lead of a full gap unit either way fixes the position at 0 or 1
     * directly. Otherwise the player is ranked against the rivals, which are the ghost alone when
     * it is active, or the AI cars.
     */
    private void updatePosition()
    {
        if (isRaceEnabled() && GameState.subMode != 2)
        {
            float lead = leadRatio(400.0F);

            if (Math.abs(lead) >= 1.0F)
                if (lead > 0.0F)
                {
                    currentPosition = 0;
                    return;
                }
                else
                {
                    currentPosition = 1;
                    return;
                }
        }

        Car[] rivals;

        if (ghostActive)
        {
            rivals = new Car[1];
            rivals[0] = ghostCar;
        }
        else
            rivals = aiCars;

        // Once the player has finished, counting starts from all rivals and drops each rival whose
        // finish time, real or estimated, is not better than the player's. Example: with four
        // rivals and one finished faster, the result is 1, or second place.
        if (playerCar.lapDone)
        {
            float playerTime = playerCar.lapTime;
            int a = aiCarCount;

            if (ghostActive)
                a++;

            if (a <= 0)
                currentPosition = 0;

            for (int g = 0; g < rivals.length; g++)
            {
                float otherTime;

                if (rivals[g].lapDone)
                    otherTime = rivals[g].lapTime;
                else
                {
                    // Estimate the finish time of a car still racing from its progress
                    float rivalProgress = rivals[g].segmentProgress;
                    // Example: a last segment of 1000 and rival progress 500 give l = 2, so the
                    // rival is estimated to finish at 3 times the player's time. Progress of 0 or
                    // less also uses l = 2.
                    float l;

                    if (rivalProgress > 0.0F)
                        l = level.segmentLengths[level.segmentLengths.length - 1] / rivalProgress;
                    else
                        l = 2.0F;

                    otherTime = playerCar.lapTime * (1.0F + l);
                }

                if (otherTime >= playerTime)
                    a--;
            }

            currentPosition = a;
            return;
        }

        // While racing, each rival at or behind the player's progress is subtracted from the rival
        // count. With four AI cars and two behind, the player is at position 2, which is third.
        float pl = playerCar.segmentProgress;
        int max = aiCarCount;

        if (ghostActive)
        {
            max++;
        }

        if (max <= 0)
            currentPosition = 0;
        for (int g = 0; g < rivals.length; g++)
        {
            float v = rivals[g].segmentProgress;

            if (v <= pl)
                max--;
        }

        // The new rank max is compared with the previous currentPosition before it is overwritten.
        // A drop or a gain each gives a one-in-four draw for a message, and only when no message
        // is showing. The named car comes from the sorted cars array at the old position.
        if (GameState.subMode != 2)
        {
            if (noticeTimer <= 0 && max > currentPosition)
            {
                int chance = MathUtil.randomInt(0, 4);

                if (chance == 0)
                {
                    MathUtil.sortCars(cars);

                    if (cars[currentPosition].lapDone == false)
                    {
                        noticeTimer = 2000;
                        GameState.enqueueMessage(GameState.encouragementIds[MathUtil.randomInt(0, GameState.encouragementIds.length)], cars[currentPosition].nameId);
                        GameState.showNextMessage();
                    }
                }
            }
            else if (noticeTimer <= 0 && max < currentPosition)
            {
                int chance = MathUtil.randomInt(0, 4);

                if (chance == 0)
                {
                    MathUtil.sortCars(cars);

                    if (cars[currentPosition].lapDone == false)
                    {
                        noticeTimer = 2000;
                        GameState.enqueueMessage(GameState.warningIds[MathUtil.randomInt(0, GameState.warningIds.length)], cars[currentPosition].nameId);
                        GameState.showNextMessage();
                    }
                }
            }
        }

        currentPosition = max;
    }

    public static void clearFrameStart()
    {
        _fresetTimer = -1L;
    }

    /**
     * Called once per frame. Each time a second has passed, it sets _fps from the average frame
     * length. Example: 20 frames in 1000 ms gives 1000 / (1000 / 20) = 20. The integer divisions
     * round, so 7 frames in 1000 ms gives 1000 / 142 = 7.
     */
    public static void updateFps()
    {
        _fp++;
        _ft = System.currentTimeMillis();

        if (_fresetTimer == -1L)
            resetFps(_ft);

        if (_ft - _fresetTimer >= 1000L)
        {
            _resetFirstFrame = false;
            _fps = (1000 / ((int) (_ft - _fresetTimer) / _fp));

            if (_fps < 3)
                _fps = 3;

            _fresetTimer = _ft;
            _fp = 0;
        }
    }

    /**
     * The order of steps matters. The message timer ticks first, then the state leaves 0 for the
     * intro, and the FPS estimate is refreshed before it sets the step. The sleep then pads the
     * frame, and the finish check runs last so a lap completed this frame starts the ending shot.
     */
    public final void update(int delta)
    {
        if (paused || raceOver)
            return;

        if (noticeTimer > 0)
            noticeTimer -= delta;

        if (state == 0)
            setState(1);

        updateFps();
        // The step is the inverse of the measured frame rate. At 15 fps each frame advances the
        // simulation by about 0.067 s.
        updateFrame(1.0F / getFps());
        // The stand-in renderer takes no time, so a frame is held to frameMs as a phone's drawing held it
        try
        {
            Thread.sleep(Math.max(0L, _ft + frameMs - System.currentTimeMillis()));
        }
        catch (InterruptedException e)
        {
        }

        // Once raceOver is set, playerFinished is frozen, so a released player car is never read.
        if (!raceOver)
            playerFinished = playerCar.lapDone;

        if ((playerFinished) && (!raceOver))
            setState(3);
    }

    public static boolean isRaceEnabled()
    {
        return raceEnabled;
    }

    /**
     * Skips drawing while the race is over, the level or its world is missing, or there is no
     * camera. That covers the whole time before loadRace completes and after releaseResources.
     */
    public final void paint(Graphics g)
    {
        if (raceOver == true)
            return;

        if (level == null)
            return;

        if (!level.hasWorld())
            return;
        else if (camera == null)
            return;

        updateVisibility();

        Graphics3D g3d = Graphics3D.getInstance();

        try
        {
            // If the target cannot be bound, this frame is skipped and RaceHud.resumeRequested is
            // set. An OutOfMemoryError also triggers a garbage collection first.
            g3d.bindTarget(g);
        }
        catch (OutOfMemoryError e)
        {
            pause();
            RaceHud.resumeRequested = true;
            return;
        }
        catch (Throwable e)
        {
            RaceHud.resumeRequested = true;
            return;
        }

        try
        {
            g3d.setViewport(0, offsetY, width, height);
            // Rendering the World uses the world's own active camera. The setCamera call after it
            // sets the camera for the immediate-mode renders in renderCars and the path walker.
            g3d.render(level.world);
            Transform m = MathUtil.transform;
            camera.node.getCompositeTransform(m);
            g3d.setCamera(camera.node, m);
            renderCars(g3d);

            if (pathWalker != null)
                pathWalker.draw(g3d);
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            // The target is released even when rendering throws, which must happen before the HUD
            // draws 2D content on the same Graphics.
            g3d.releaseTarget();
        }

        RaceHud.paintHud(g);

        if (noticeTimer > 0)
            GameState.drawMenu(1, g);
    }

    /**
     * Only the first call while unpaused takes effect. Later calls do nothing until restartRace
     * clears paused.
     */
    private void openPauseMenu()
    {
        if (!paused)
        {
            paused = true;
            GameMidlet.enqueue(8, this);
        }
    }

    /**
     * Clearing _fresetTimer makes the next FPS window start afresh, so time spent paused does not
     * pull the frame rate down.
     */
    public static void restartRace()
    {
        paused = false;
        _fresetTimer = -1L;
        RaceHud.resumeRequested = true;
        playerCar.speedLocked = false;
        playerCar.setInput((short) 2, 0.0F);
    }

    /**
     * Only while a drift timer is set and the player is braking. Example: 1600 ms since
     * Car.stateTime with tuning value 1 gives 1600 / 8 / 4 × 3 = 150. Integer division truncates
     * each step.
     */
    public static int getElapsedTime()
    {
        if (Car.stateTime > 0 && playerCar.braking)
        {
            int a = (RaceHud.getTimeMs() - Car.stateTime) / 8 / 4 * (1 + GameState.currentTuning[3] * 2);

            return a;
        }

        return 0;
    }

    // A wall hit by the player: a rival targeted by the chase car is let go
    public static void setCollision(boolean hit)
    {
        // applyCarFlags acts on the request on the next racing frame.
        clearTargetRequested = hit;
    }

    /**
     * sessionScore keeps the largest single award, not a running total.
     */
    public static void addScore(int value)
    {
        GameState.currentScore += value;
        RaceHud.scoreChanged();

        if (value > GameState.sessionScore)
            GameState.sessionScore = value;
    }

    /**
     * Returns for every key once the race is over. During the intro, only skip and pause keys act,
     * and both press and release reach them.
     */
    private void handleAction(int gameAction, float magnitude)
    {
        if (raceOver == true)
            return;

        if (state == 1)
        {
            // During the intro any of these keys skips ahead
            switch (gameAction)
            {
                case 5:
                    // Jumping to 7000 ms lands in intro shot 4 (7000 / 1750), which resets the
                    // camera; shot 5, 1750 ms later, starts the race.
                    if (countdown < 7000)
                        countdown = 7000;
                    return;
                case 6:
                    openPauseMenu();
                    return;
                case 7:
                case 15:
                    countdown = 7000;
                    return;
                default:
                    return;
            }
        }

        switch (gameAction)
        {
            case 1:
            case 12:
            {
                // coolingDown is true during the cooldown after a nitro has ended. The second time
                // check in the condition below also blocks activation while a nitro is still running.
                boolean coolingDown = (RaceHud.getTimeMs() < playerCar.nitroReadyTime) && (!playerCar.nitroActive);

                if ((magnitude == 1.0F) && (playerCar.nitroCharges > 0) && (!coolingDown) && (playerCar.nitroReadyTime < RaceHud.getTimeMs()))
                {
                    // Each nitro lasts 5000 ms from activation. Levels 4 to 6 clear the road, and
                    // levels 8 to 10 also add a super boost and, with rivals to chase, a chase car.
                    playerCar.nitroReadyTime = (RaceHud.getTimeMs() + 5000);
                    playerCar.nitroCharges -= 1;
                    playerCar.nitroActive = true;
                    playerCar.superBoost = false;
                    playerCar.boosting = true;
                    playerCar.clearingRoad = false;

                    if ((levelIndex >= 4) && (levelIndex <= 6))
                    {
                        playerCar.clearingRoad = true;
                        return;
                    }

                    if ((levelIndex >= 8) && (levelIndex <= 10))
                    {
                        playerCar.clearingRoad = true;
                        playerCar.superBoost = true;
                        // The chase car is requested only outside sub mode 2.
                        spawnChaseRequested = (GameState.subMode != 2);
                        return;
                    }
                }

                break;
            }
            case 2:
            case 18:
                // Speed lock holds only while the key is down.
                playerCar.speedLocked = (magnitude != 0.0F);
                return;
            case 3:
            case 14:
                playerCar.setInput((short) 0, magnitude);
                playerCar.setInputHeld((short) 0, true);
                return;
            case 4:
            case 16:
                // Input channel 1 receives the negated magnitude.
                playerCar.setInput((short) 1, -magnitude);
                playerCar.setInputHeld((short) 1, true);
                return;
            case 5:
                if (state == 1)
                {
                    camera.reset();
                    setState(2);
                    return;
                }
                break;
            case 6:
                openPauseMenu();
                break;
            case 7:
            case 15:
                // Only a press while not already braking starts braking and the HUD drift timer. A
                // release does nothing here.
                if ((magnitude != 0.0F) && (!playerCar.braking))
                {
                    playerCar.setBraking(true);
                    RaceHud.startDrift();
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Each object is released and its field nulled, so a second call does nothing for that object.
     * Later paint and updateRace calls also see null fields and return early.
     */
    public static void releaseResources()
    {
        if (camera != null)
        {
            camera.release();
            camera.clear();
            camera = null;
        }

        if (space != null)
        {
            space.release();
            space = null;
        }

        if (aiCars != null)
        {
            for (int loop = 0; loop < aiCars.length; loop++)
            {
                if (aiCars[loop] != null)
                {
                    aiCars[loop].release();
                    aiCars[loop].resetState();
                    aiCars[loop].dispose();
                    aiCars[loop] = null;
                }
            }

            aiCars = null;
        }

        if (playerCar != null)
        {
            playerCar.release();
            playerCar.resetState();
            playerCar.dispose();
            playerCar = null;
        }

        if (ghostCar != null)
        {
            ghostCar.release();
            ghostCar.resetState();
            ghostCar.dispose();
            ghostCar = null;
        }

        if (level != null)
        {
            level.clear();
            level = null;
        }

        if (pathWalker != null)
        {
            pathWalker.release();
            pathWalker = null;
        }
    }

    /**
     * Runs the finishing shot for 2500 ms and then ends the race. Any exception during it ends the
     * race at once.
     */
    private void updateEndingCamera(float dt) throws Exception
    {
        try
        {
            if (playerCar.lapDone)
            {
                // Without braking, each frame removes speed × dt, which is about 6.7% per frame at
                // 15 fps. With braking it removes 45% of that.
                if (playerCar.braking)
                    playerCar.speed -= (playerCar.speed * dt * 0.45F);
                else
                    playerCar.speed -= (playerCar.speed * dt);

                if (playerCar.speed < 0.0F)
                    playerCar.speed = 0.0F;
            }

            // On the first frame of state 3, countdown is 0, so the current camera and heading
            // become the starting values of the shot.
            if (countdown == 0)
            {
                endCameraDistance = camera.x;
                this.endCameraHeight = camera.camY;
                endHeading = playerCar.heading;
            }

            // With end at 250, the camera stops tracking the car after 1250 ms and the race
            // finishes at 2500 ms.
            float end = 250;

            if (countdown > 1.0f * 1.0f * end * 5.0F)
                camera.target = null;

            // a rises from 0 to 1 over 2500 ms. Past 0.5 the camera climbs each frame; at a = 0.75
            // it rises 2.125 in that frame.
            float a = countdown / (2.0F * 1.0f * end * 5.0F);

            if (a > 0.5F)
                this.endCameraHeight = ((float) (this.endCameraHeight + (a - 0.5D) * 8.5D));

            playerCar.update(dt);
            playerCar.applyMovement(dt);
            endCameraDistance += dt * 7.0F;
            camera.x = endCameraDistance;

            // Spin the car for the finishing shot, restored after the camera update
            float v = playerCar.heading;
            // The spin angle grows with the shot. At a = 0.5 the car is turned 240 units back from
            // its heading.
            endHeading = v - a * 300.0F * 1.6F;
            playerCar.heading = endHeading;

            space.resolveCollisions();

            if (countdown >= 2.0F * end * 5.0F)
                finishRace();
            else
            {
                // countdown advances by the frame time in milliseconds.
                countdown = ((int) (countdown + 1000.0F * dt));
                camera.update(dt, true);
                playerCar.heading = v;
            }
        }
        catch (Exception e1)
        {
            DebugConsole.logError(e1, "updateEndingCamera failed!");
            finishRace();
        }
    }

    /**
     * Each frame the camera slides toward distance 20.5 at 15.57 per second and height 8 at 6.29
     * per second, then clamps there. At 15 fps that is about 1.04 and 0.42 per frame.
     */
    private void updateIntro(float dt) throws Exception
    {
        camera.h = playerCar.heading;

        float step = 15.571428F * dt;
        float angleStep = 6.285714F * dt;

        if (this.camera.x - step > 20.5F)
            this.camera.x = (this.camera.x - step);
        else
            this.camera.x = 20.5F;

        if (this.camera.camY - angleStep > 8.0F)
            this.camera.camY = (this.camera.camY - angleStep);
        else
            this.camera.camY = 8.0F;

        // Each intro shot lasts 1750 ms. Shots 0 and 4 reset the camera, 2 and 3 orbit, 1 does
        // nothing, and 5 starts the race at 8750 ms.
        int stepIdx = (int) (countdown / (7.0f * 250));

        // Hold the camera briefly whenever a new intro shot begins
        if (stepIdx != lastIntroStep)
            if (stepIdx >= 2)
                introHold = (int) (0.3F * (1.0F / dt));

        lastIntroStep = stepIdx;

        if (introHold > 0)
        {
            introHold -= 1;
            return;
        }

        // phase runs from 0 to 1 within a shot. Example: countdown 4375 is shot 2 with phase 0.5,
        // so setOrbit gets 187.5, 27.5 and 12.5.
        float phase = countdown / 1750.0f - stepIdx;

        switch (stepIdx)
        {
            case 0:
                this.camera.reset();
                break;
            case 2:
                this.camera.setOrbit(220.0F - phase * 65.0F, 27.5F, 15.0F - phase * 5.0F);
                break;
            case 3:
                this.camera.setOrbit(-75.0F + phase * 65.0F, 30.0F, 10.0F - phase * 2.5F);
                break;
            case 4:
                this.camera.reset();
                break;
            case 5:
                setState(2);
                break;
            default:
                break;
        }

        countdown = ((int) (countdown + 1000.0F * dt));
        this.camera.update(dt, false);
    }

    /**
     * Runs only once per race. The position and part values are taken before releaseResources
     * discards the cars they come from.
     */
    private void finishRace()
    {
        if (raceOver == true)
            return;

        raceOver = true;
        finalPosition = currentPosition;
        GameState.computePartValues(aiCars);
        GameController.needsRefresh = false;
        releaseResources();

        pause();
        GameState.setState((byte) 5, false, false);
    }

    /**
     * Setting the current state again does nothing, so countdown keeps running.
     */
    private void setState(int newState)
    {
        if (this.state == newState)
            return;

        countdown = 0;
        this.state = newState;
    }

    private void updateVisibility()
    {
        if (aiCars == null)
            return;

        for (int i = 0; i < aiCars.length; i++)
            aiCars[i].getNode().setRenderingEnable(shouldRender());
    }

    /**
     * With forceGc set, a collection runs about every 101 frames. Exceptions and Errors from a
     * frame are swallowed, so the next update still runs.
     */
    private void updateFrame(float deltaTime)
    {
        if (paused)
            deltaTime = 0.0F;

        try
        {
            if (forceGc)
            {
                if (gcCounter > 100)
                {
                    System.gc();
                    Thread.sleep(1L);
                    gcCounter = 0;
                }

                gcCounter += 1;
            }

            switch (state)
            {
                case 1:
                    updateIntro(deltaTime);
                    break;
                case 2:
                    updateRace(deltaTime);
                    break;
                case 3:
                    updateEndingCamera(deltaTime);
                    return;
                default:
                    return;
            }
        }
        catch (Exception ignored)
        {
        }
        catch (Error ignored)
        {
        }
    }

    private static void updateRespawn(float deltaTime)
    {
        // Respawn the player after being stuck for more than 2.5 seconds
        if (playerCar.isMovingBackward())
        {
            // Example: at 15 fps, about 38 consecutive backward frames pass 2.5 s and trigger
            // onOffTrack.
            resetTimer += deltaTime;

            if (!(resetTimer > 2.5F))
                return;

            playerCar.onOffTrack();
        }

        // Reached when the car is not moving backward or has just been respawned, so the timer
        // only measures continuous backward motion.
        resetTimer = 0.0F;
    }

    private void updateHud() throws Exception
    {
        // The HUD shows 1-based positions. In sub mode 2 the field is 2 cars with a ghost and 1
        // without.
        if (GameState.subMode == 2)
            RaceHud.setPosition(currentPosition + 1, ghostActive ? 2 : 1);
        else
            RaceHud.setPosition(currentPosition + 1, aiCarCount + 1);

        RaceHud.setLaps(playerCar.lapCount);
        RaceHud.setStats((int) playerCar.speed, playerCar.maxSpeed);

        frameCount += 1L;
    }

    /**
     * Ending an active nitro starts a 5000 ms cooldown from now. With full set, braking is also
     * stopped and Car.stateTime cleared, so getElapsedTime returns 0.
     */
    public static void clearSpecialFlags(boolean full)
    {
        if (playerCar.nitroActive)
        {
            playerCar.nitroReadyTime = (RaceHud.getTimeMs() + 5000);
        }

        playerCar.nitroActive = false;
        playerCar.superBoost = false;
        playerCar.clearingRoad = false;
        playerCar.boosting = false;

        if (full)
        {
            playerCar.setBraking(false);
            Car.stateTime = -1;
        }
    }

    /**
     * Copies the nitro flags to the path walker and the car, then handles pending requests. A
     * clear request lets go of the targeted rival, and a spawn request builds a new chase car.
     */
    private static void applyCarFlags(boolean boosting, boolean clearRoad)
    {
        pathWalker.clearingRoad = clearRoad;
        playerCar.setBoosting(boosting);

        if (clearTargetRequested)
        {
            clearTargetRequested = false;

            if (targetCar != null)
            {
                targetCar.targeted = false;
                targetCar = null;
            }
        }

        if (spawnChaseRequested)
            spectateCar();
    }

    /**
     * Once nitroReadyTime has passed, the first frame ends an active nitro. Later frames show the
     * nitro icons again, along with the level's extra icons, while charges remain.
     */
    private static void updateCheckpoints()
    {
        if (playerCar.nitroActive && playerCar.nitroReadyTime < RaceHud.getTimeMs())
        {
            RaceHud.showChase = false;
            RaceHud.showNitro = false;
            RaceHud.showClearRoad = false;
        }

        applyCarFlags(playerCar.boosting, playerCar.clearingRoad);
        if (RaceHud.getTimeMs() > playerCar.nitroReadyTime)
        {
            if (playerCar.nitroActive)
            {
                clearSpecialFlags(false);
                return;
            }

            if (playerCar.nitroCharges > 0)
            {
                RaceHud.showNitro = true;

                if ((levelIndex >= 4) && (levelIndex <= 6) && (GameState.subMode != 2))
                    RaceHud.showClearRoad = true;

                if ((levelIndex >= 8) && (levelIndex <= 10) && (GameState.subMode != 2))
                {
                    RaceHud.showClearRoad = true;
                    RaceHud.showChase = true;
                }
            }
        }
    }

    /**
     * Order per frame: nitro flags, player physics, ghost record or replay, respawn check, chase
     * and AI cars, collisions, the gap rule, the path walker, the camera, then position, HUD and
     * race time.
     */
    private void updateRace(float deltaTime) throws Exception
    {
        if (aiCars == null || space == null || camera == null || level == null)
        {
            DebugConsole.log("m_playerCar == null || m_computerCars == null || m_collisionSpace == null || m_camera == null || m_track == null");
            return;
        }

        updateCheckpoints();
        playerCar.tick(deltaTime);

        if (ghostRecording)
            recordGhost();

        if (ghostActive)
        {
            playGhost();
            ghostCar.updateWaypoint(ghostCar.getPosition());
            ghostCar.updateBounds();
            ghostCar.updateLap();
            ghostCar.updateTrackPosition();
        }

        updateRespawn(deltaTime);

        if (shouldRender())
        {
            if (chaseCar != null)
                chaseCar.tick(deltaTime);

            for (int i = 0; i < aiCars.length; i++)
            {
                if (playerCar != aiCars[i])
                    aiCars[i].tick(deltaTime);

                aiCars[i].updateAi(deltaTime, playerCar);
            }

            space.resolveCollisions();
        }

        if (isRaceEnabled() && GameState.subMode != 2)
        {
            // Falling too far behind for too long loses, pulling far enough ahead wins
            gapRatio = leadRatio(400.0F);

            if (gapRatio <= -1.0F)
            {
                // At 15 fps this removes 66 ms per frame, so a 4000 ms allowance runs out after
                // about 61 frames behind.
                behindTimeMs -= (int) (deltaTime * 1000.0F);

                if (behindTimeMs <= 0)
                {
                    if (!playerCar.lapDone)
                        playerCar.lapTime = raceTime;

                    playerCar.lapDone = true;
                }
            }
            else if (gapRatio >= 1.0F)
            {
                if (!playerCar.lapDone)
                {
                    playerCar.lapTime = raceTime;

                    // A best time is stored only when the player wins by gap, and a stored 0
                    // counts as no time yet.
                    if (GameState.bestTimes[levelIndex] == 0 || GameState.bestTimes[levelIndex] > raceTime)
                    {
                        GameState.bestTimes[levelIndex] = raceTime;
                        RaceHud.bestTime = raceTime;
                    }
                }

                playerCar.lapDone = true;
            }
            else
                behindTimeMs = 4000;
        }

        if (!isRaceEnabled() && pathWalker != null)
            pathWalker.update(deltaTime);

        // While the player is on a ramp the camera is not updated at all. Otherwise it is held at
        // the base distance and height plus the option offsets.
        if (!playerCar.onRamp)
        {
            camera.x = (20.5F + cameraDistanceOffset);
            camera.camY = (8.0F + cameraHeightOffset);
            camera.update(deltaTime, false);
        }

        updatePosition();
        updateHud();

        // raceTime stops as soon as the player has finished.
        if (!playerCar.lapDone)
            raceTime += (int) (deltaTime * 1000.0F);
    }

    /**
     * Drops the ghost samples. recordGhost allocates fresh arrays the next time it runs.
     */
    public final void releaseBuffers()
    {
        times = null;
        headings = null;
        xs = null;
        ys = null;
    }

    /**
     * Starts with 240 samples per array and grows all four arrays together by half when full.
     */
    private void recordGhost()
    {
        if (times == null)
        {
            times = new int[240];
            headings = new int[240];
            xs = new int[240];
            ys = new int[240];
        }

        float[] pos = playerCar.getPosition();
        boolean record;

        // A new sample is taken after a large turn or distance from the last one
        if (replayIndex != -1 && !playerCar.lapDone)
        {
            // A sample is taken once the heading has turned 16 or more from the last sample. The
            // first sample, and every frame after lapDone, are always recorded.
            record = Math.abs(MathUtil.angleDiff(headings[replayIndex], playerCar.heading)) >= 16.0F;

            if (!record)
            {
                MathUtil.vec2[0] = pos[0] - xs[replayIndex];
                MathUtil.vec2[1] = pos[1] - ys[replayIndex];
                record = MathUtil.vectorLength(MathUtil.vec2) > 140.0F;
            }
        }
        else
            record = true;

        if (record)
        {
            replayIndex++;

            if (replayIndex > times.length - 1)
            {
                int length = times.length;
                // For example, 240 grows to 360.
                int newLength = (int) (length * 1.5F);
                int[] newTimes = new int[newLength];
                System.arraycopy(times, 0, newTimes, 0, length);
                times = newTimes;
                int[] newHeadings = new int[newLength];
                System.arraycopy(headings, 0, newHeadings, 0, length);
                headings = newHeadings;
                int[] newXs = new int[newLength];
                System.arraycopy(xs, 0, newXs, 0, length);
                xs = newXs;
                int[] newYs = new int[newLength];
                System.arraycopy(ys, 0, newYs, 0, length);
                ys = newYs;
            }

            if (replayIndex >= times.length)
                return;

            // Times are stored as absolute RaceHud.getTimeMs values, and playGhost compares them
            // against the same clock.
            times[replayIndex] = RaceHud.getTimeMs();
            // Heading and position are truncated to whole numbers, so replay is accurate only to
            // whole units.
            headings[replayIndex] = (int) playerCar.heading;
            xs[replayIndex] = (int) pos[0];
            ys[replayIndex] = (int) pos[1];
        }
    }

    /**
     * Finds the first sample recorded after the current time and interpolates from the sample
     * before it. When next is not greater than prev, t stays 1 and the ghost sits on sample next.
     */
    private void playGhost()
    {
        int now = RaceHud.getTimeMs();
        int next = -1;

        for (int i = 0; i <= replayIndex; i++)
        {
            if (times[i] > now)
            {
                next = i;
                break;
            }
        }

        int prev = MathUtil.wrapIndex(next - 1, replayIndex);

        if (next == -1)
        {
            prev = replayIndex;
            next = replayIndex;
            // the recorded run is over, so the ghost has finished in the first run's time
            ghostCar.lapDone = true;
            ghostCar.lapTime = times[replayIndex];
        }

        // Interpolate between the two samples around the current time
        float t = 1.0F;

        if (next > prev)
        {
            // Example: samples at 1000 and 1500 ms with now at 1250 give t = 0.5, halfway between
            // the two positions.
            float span = times[next] - times[prev];

            if (span == 0.0F)
                t = 1.0F;
            else
                t = (now - times[prev]) / span;
        }

        float startHeading = headings[prev];
        // The end heading is the start plus angleDiff, so the turn is interpolated as a difference
        // rather than between the two raw values.
        float heading = MathUtil.lerp(t, startHeading, startHeading + MathUtil.angleDiff(headings[next], startHeading));
        float x = xs[prev] + (xs[next] - xs[prev]) * t;
        float y = ys[prev] + (ys[next] - ys[prev]) * t;
        // The ghost takes the player's height, since samples store only x and y.
        float z = playerCar.getPosition()[2];

        if (ghostActive)
        {
            ghostCar.setPosition(x, y, z);
            ghostCar.setHeading(heading);
            ghostCar.getPosition();
        }
    }

    /**
     * Clears both requests, frees the target and its chase body, and detaches the sprite, so a new
     * chase car starts from an empty slot.
     */
    private static void removeSpectator()
    {
        clearTargetRequested = false;
        spawnChaseRequested = false;

        if (targetCar != null)
        {
            targetCar.targeted = false;
            targetCar = null;

            if (chaseBodyIndex > -1)
                space.removeBody(chaseBodyIndex);

            chaseBodyIndex = -1;
        }

        if (sprite != null)
        {
            sprite.setRenderingEnable(false);

            if (sprite.getParent() != null)
            {
                if ((sprite.getParent() instanceof Group))
                    ((Group) sprite.getParent()).removeChild(sprite);
                else if ((sprite.getParent() instanceof World))
                    ((World) sprite.getParent()).removeChild(sprite);
            }
        }

        sprite = null;
        chaseCar = null;
    }

    /**
     * Picks a rival to chase and builds a chase car from a copy of the player's model. It places
     * the car three control points ahead of the target and registers it with the collision world.
     */
    private static void spectateCar()
    {
        removeSpectator();
        spawnChaseRequested = false;

        AiCar closest = null;
        // Starts at 10000 so that the first AI car examined is always accepted through the closest
        // == null test.
        float minDistFound = 10000.0F;
        float playerProgress = playerCar.segmentProgress;

        for (int i = 0; i < aiCars.length; i++)
        {
            float dist = aiCars[i].segmentProgress;

            // This selects the first AI car, then prefers the nearest car ahead of the player. A
            // car behind replaces a pick behind only if it is further along than the current pick.
            if (((dist > playerProgress) && ((dist < minDistFound) || (minDistFound < playerProgress))) || ((dist < playerProgress) && (dist > minDistFound)) || (closest == null))
            {
                minDistFound = dist;
                closest = aiCars[i];
            }
        }

        targetCar = closest;

        AiCar chase = new AiCar();
        chase.configureFromTables(0, 0, 0, false);
        chase.trackSpeed = 40.0F;
        chase.friction = Body.defaultFriction;

        try
        {
            chase.carGroup = duplicateGroup(playerCar.carGroup);
        }
        catch (ClassCastException e)
        {
            collectGarbage(2000);
            chase.carGroup = duplicateGroup(playerCar.carGroup);
            throw e;
        }

        chase.initTrack(level);
        chase.heading = 0.0F;

        chase.resetMotion();
        targetCar.targeted = true;

        // Place the chase car a few waypoints ahead of the targeted car
        int targetIndex = targetCar.controlIndex;
        // w is three control points past the target's, wrapped by MathUtil.wrapIndex, and the
        // chase car heads for the point after w.
        int w = MathUtil.wrapIndex(targetIndex + 3, level.controlPoints.length);
        chase.controlIndex = MathUtil.wrapIndex(w + 1, level.controlPoints.length);
        chase.setPosition((float) level.controlPoints[w][0], (float) level.controlPoints[w][1]);

        if (chaseBodyIndex != -1)
            space.removeBody(chaseBodyIndex);

        // The index is kept so removeSpectator or a later spawn can remove this body again.
        chaseBodyIndex = space.addBody(chase);

        if (level.pathPoints != null)
        {
            chase.targetWaypoint = MathUtil.findIndex(level.pathPoints, chase.getPosition(), level.hasMode);

            // On track mode 1, the start of the path has no previous point, so prevWaypoint stays
            // at 0 instead of wrapping to the end.
            if ((chase.targetWaypoint == 0) && (level.hasMode == 1))
                chase.prevWaypoint = 0;
            else
                chase.prevWaypoint = MathUtil.wrapIndex(chase.targetWaypoint - 1, chase.waypoints.length);
        }

        chaseCar = chase;
    }

    /**
     * Draws the extra items in immediate mode around the player: the chase car, the finish line,
     * and small windows of portals, triggers and items.
     */
    private static void renderCars(Graphics3D g)
    {
        if (chaseCar != null)
        {
            // Mesh 4 faces +y as the walkers do, so it turns by the car's node angle, not its heading
            float vec[] = chaseCar.getPosition();
            renderAt(g, level.meshes[4], vec, chaseCar.getRotation());

            if (level.meshes[8] != null)
                renderAt(g, level.meshes[8], vec, chaseCar.getRotation());

        }

        // Finish line
        if ((playerCar.lapCount > 1) || ((playerCar.checkpoint2Passed) && (playerCar.lapCount == 1)))
        {
            int i = level.mode;
            float[] vec = MathUtil.vec3;

            vec[0] = level.pathPoints[i][0];
            vec[1] = level.pathPoints[i][1];
            vec[2] = 0.0F;

            int prev = MathUtil.wrapIndex(i - 1, level.pathPoints.length);

            MathUtil.pathVector[0] = vec[0] - level.pathPoints[prev][0];
            MathUtil.pathVector[1] = vec[1] - level.pathPoints[prev][1];

            // 57.29578 converts radians to degrees, and the sign is flipped before the rotation.
            float s = -(MathUtil.atan2(MathUtil.pathVector[1], MathUtil.pathVector[0]) * 57.29578F);
            renderAt(g, level.meshes[7], vec, s, false);
        }

        if (level.portals != null)
        {
            playerCar.portalIndex = MathUtil.findNext(level.portals, playerCar.portalIndex, playerCar.getPosition(), level.hasMode);

            int max = level.portals.length;

            for (int i = 0; i < 3; i++)
            {
                float[] vec = MathUtil.vec3;
                // The window starts one before the found index, and adding max keeps the operand
                // non-negative. Example: 10 portals with index 0 draws 9, 0 and 1.
                int index = (i + playerCar.portalIndex + max - 1) % max;
                vec[0] = level.portals[index][0];
                vec[1] = level.portals[index][1];
                vec[2] = 0.0F;

                float s = level.sprites[index];
                int t = 3;

                // Every third portal uses mesh 2 instead of mesh 3.
                if (index % 3 == 0)
                    t = 2;

                renderAt(g, level.meshes[t], vec, -s, false);
            }
        }

        if (level.triggers != null)
        {
            playerCar.triggerIndex = MathUtil.findNext(level.triggers, playerCar.triggerIndex, playerCar.getPosition(), level.hasMode);

            int max = level.triggers.length;

            for (int i = 0; i < 5; i++)
            {
                float[] vec = MathUtil.vec3;
                // Five triggers are drawn, starting one before the player's current trigger.
                int index = (i + playerCar.triggerIndex + max - 1) % max;
                vec[0] = level.triggers[index][0];
                vec[1] = level.triggers[index][1];
                vec[2] = 0.0F;

                renderAt(g, level.meshes[5], vec, 0.0F, false);
            }
        }

        if (level.items != null)
        {
            playerCar.itemIndex = MathUtil.findNext(level.items, playerCar.itemIndex, playerCar.getPosition(), level.hasMode);

            int maxBoosts = level.items.length;

            for (int i = 0; i < 7; i++)
            {
                float[] vec = MathUtil.vec3;
                // Seven items are drawn, starting one before the player's current item.
                int vtx = (i + playerCar.itemIndex + maxBoosts - 1) % maxBoosts;
                vec[0] = level.items[vtx][0];
                vec[1] = level.items[vtx][1];
                vec[2] = 0.0F;

                renderAt(g, level.meshes[6], vec, 0.0F, false);
            }
        }
    }
}
