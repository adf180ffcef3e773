/*
 * Runs a set of menu screens around a race: a rotating M3G car viewer, a shop where cash buys part
 * levels, a results list that ranks finish times and pays prizes, a picture built from overlay
 * sprites, and pop-up messages. Keys go through pressKey, frame ticks through update
 * to updateFrame, and drawing through paint, each switching on the shared static screenState and
 * menuMode. setState either switches at once or stores the target in pendingState while
 * STATE_FULLMENU is shown. initScreen must run before drawing, because the draw code reads
 * titleLabel, headerHeight, listHeight and itemLabels[0], which it builds. Progress persists
 * through saveGame and loadGame as a fixed-order byte record in the "G" record store.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

public final class GameState extends AppScreen
{

	/**
	 * Player score of the race just run; it is added to the base price in the winner's prize and
	 * can raise highScore in initScreen.
	 */
	public static int currentScore = 0;


	public static int highScore;


	public static int sessionScore;


	public static boolean isReady = false;


	/**
	 * Guards loadScene so the 3D scene is built once; release clears it so the next loadScene
	 * builds it again.
	 */
	public static boolean isInitialized = false;


	/**
	 * Near and far clip distances passed to camera.setPerspective on every drawCarScene call.
	 */
	public static float nearClip = 5.0F;


	public static float farClip = 500.0F;


	/**
	 * Four Car objects, indexed by car slot 0..3 (the same index as selectedCar, carOwned and
	 * savedUpgrades); loadScene creates them.
	 */
	public static Car[] carModels;


	/**
	 * The first World found among loadedObjects; the camera and all meshes are looked up in it by
	 * user id.
	 */
	public static World world;


	public static Camera camera;


	public static Object3D[] loadedObjects;


	/**
	 * Mesh whose rendering loadScene disables; only its translation is used, as the place where
	 * every car is put.
	 */
	private static Mesh hiddenMesh;


	/**
	 * Mesh turned about the z axis by carRotation together with the selected car.
	 */
	private static Mesh carBodyMesh;


	/**
	 * Mesh scaled to 1/16 at load and rendered only while the selected car is not owned.
	 */
	private static Mesh wheelMesh;


	/**
	 * Viewer angle in degrees about the z axis; resetCarRotation sets it to 180 and updateRotation
	 * keeps adding to it.
	 */
	private static float carRotation = 0.0F;


	/**
	 * While true, update and paint do nothing; this class only ever sets it to false.
	 */
	private static boolean isSuspended = false;


	/**
	 * Twelve ints indexed like RaceScreen.levelIndex; each is saved and loaded as four bytes.
	 */
	public static int[] bestTimes = new int[4*3];


	/**
	 * Upper clamp for the frame delta in update; resetState also uses it as the starting
	 * cash.
	 */
	public static final int maxLevel = 200;


	public static final byte STATE_FULLMENU = 0;


	public static final byte STATE_LOADING = 1;


	/**
	 * screenState - 2 indexes screenTitleIds and slotCounts, so states from STATE_SHOP upward map
	 * to entries from 0 upward.
	 */
	public static final byte STATE_SHOP = 2;


	public static final byte STATE_PARTS = 3;


	public static final byte STATE_LIST = 4;


	public static final byte STATE_MESSAGE = 5;


	public static final byte STATE_STATS = 6;


	public static final byte STATE_TITLE = 7;


	public static final byte STATE_UPGRADE = 8;


	/**
	 * subMode picks the results flow: SUBSTATE_CAREER pays full prizes and advances levels,
	 * SUBSTATE_QUICK_RACE halves the prize, and SUBSTATE_TIME_TRIAL compares two recorded times.
	 */
	public static final byte SUBSTATE_CAREER = 0;


	public static final byte SUBSTATE_QUICK_RACE = 1;


	public static final byte SUBSTATE_TIME_TRIAL = 2;


	/**
	 * menus[0] is the scrolling main list of the list and message screens; menus[1] is the pop-up
	 * dialog shown over any screen.
	 */
	private static final int MENU_ITEMSPARTS = 0;


	private static final int MENU_ITEMSHOP = 1;


	/**
	 * MENUMODE_RESULT is a one-message pop-up closed by confirm; MENUMODE_CHOICE is a dialog whose
	 * items 2 and 3 are the two answers.
	 */
	private static final byte MENUMODE_CLOSED = 0;


	private static final byte MENUMODE_RESULT = 1;


	private static final byte MENUMODE_CHOICE = 2;


	/**
	 * carOwned[NUM_CARS - 1], the last slot, is the car unlocked after the final level.
	 */
	private static final byte NUM_CARS = 4;


	public static byte screenState = STATE_FULLMENU;


	/**
	 * Target kept by setState while STATE_FULLMENU is shown in between; lastState holds the state
	 * that was left.
	 */
	public static byte pendingState = STATE_FULLMENU;


	public static byte lastState = STATE_FULLMENU;


	public static byte subMode = SUBSTATE_CAREER;


	/**
	 * Times recorded in SUBSTATE_TIME_TRIAL: initScreen fills index 0 while it holds -1, otherwise
	 * index 1.
	 */
	public static int[] selectedParts = new int[2];


	/**
	 * Sprite per digit, indexed by the digit value in drawNumber.
	 */
	private static final short[] digitTiles = {
		112, 113, 114, 115, 116, 117, 118, 119, 120,
		121, 122
	};


	/**
	 * drawNumber takes powersOfTen[digits - 1] as its first divisor, so at most ten digits can be
	 * drawn.
	 */
	private static final int[] powersOfTen = {
		1, 10, 100, 1000, 10000, 100000, 1000000, 10000000,
		100000000, 1000000000
	};


	/**
	 * Number of levels won so far; drawUpgradeScreen draws one overlay set per level below it, and
	 * it is saved as a single byte.
	 */
	public static int upgradeIndex = 0;


	/**
	 * Minutes, seconds and hundredths written by splitTime.
	 */
	public static int[] timeParts = new int[3];


	private static int carCount;


	/**
	 * Eight frame sprites in drawFrame order: top, bottom, left and right edge, then the top-left,
	 * top-right, bottom-left and bottom-right corners.
	 */
	public static final short[] frameTiles = {
		25, 22, 23, 24, 26, 27, 20, 21
	};


	public static final short[] altFrameTiles = {
		33, 30, 31, 32, 34, 35, 28, 29
	};


	/**
	 * Name string id per car slot, shown in moveSelection only for owned cars.
	 */
	private static final short[] carNameIds = {
		49, 50, 48, 166
	};


	/**
	 * Overlay sprites per level index (RaceScreen.levelIndex) on the upgrade screen; the last
	 * sprite of each row blinks.
	 */
	private static short[][] levelOverlays = {
		{47, 56}, {48, 60}, {49, 61}, {62}, {50, 63}, {51, 64}, {52, 65}, {66}, {53, 67}, {54, 57},
		{55, 58}, {59}
	};


	/**
	 * Overlay sprites drawn for every level already won, indexed by level below upgradeIndex.
	 */
	private static short[][] upgradeOverlays = {
		{80, 68}, {81, 72}, {82, 73}, {74}, {83, 75}, {84, 76}, {85, 77}, {78}, {86, 79}, {87, 69},
		{88, 70}, {71}
	};


	public static short[] encouragementIds = {
		171, 172, 173, 174
	};


	public static short[] warningIds = {
		175, 176, 177, 178, 179
	};


	/**
	 * Part icon sprites, indexed by part 0..3 like currentTuning.
	 */
	public static final short[] partIcons = {
		205, 207, 209, 211
	};


	public static final short[] selectedPartIcons = {
		206, 208, 210, 212
	};


	public static final short[] highlightPartIcons = {
		201, 202, 203, 204
	};


	/**
	 * Lets hint 168 be queued at most once, after a non-winning result with upgradeIndex above
	 * zero.
	 */
	public static boolean showHint = true;


	public static boolean needsRefresh = true;


	/**
	 * Sum of frame deltas since initScreen; bit 9 of it drives the blink in drawUpgradeScreen.
	 */
	public static int frameCounter;


	/**
	 * Money for upgrades; it goes down in confirmUpgrade and up by the player's prize in
	 * initScreen, and is saved as four bytes.
	 */
	private static int cash;


	/**
	 * Saved part levels per car slot, [car][part]; any value above zero lets the parts screen
	 * offer loading them.
	 */
	private static byte[][] savedUpgrades = new byte[4][4];


	/**
	 * Levels 0..4 of the four parts of the active car; level 4 is the maximum, level 3 of part 3
	 * also sets the Car model, and part 3 raises the winner's prize.
	 */
	public static byte[] currentTuning = {
		0, 0, 0, 0
	};


	/**
	 * Holds currentTuning while saved levels are tried in SUBSTATE_TIME_TRIAL; saveGame writes it
	 * instead of currentTuning whenever an entry is above -1, and loadGame sets every entry to -1.
	 */
	private static byte[] tempTuning = {-1, -1, -1, -1};


	/**
	 * Per part, true while the part may be bought again; a purchase clears it, and any paid finish
	 * sets it again for all parts.
	 */
	private static boolean[] partPending = new boolean[4];


	/**
	 * Default part levels per car slot, used when applyTuning(true) runs and shown on the parts
	 * screen when no saved levels apply.
	 */
	private static byte[][] baseTuning = {
		{
			0, 0, 1, 0
		},
		{
			0, 1, 0, 0
		},
		{
			0, 0, 0, 0
		},
		{
			1, 1, 1, 0
		}
	};


	/**
	 * Label string id per part for the shop text.
	 */
	private static final short[] sliderLabelIds = {
		69, 70, 71, 72
	};


	// string ids of the upgrade confirmation text, per part and tuning level
	private static final short[][] upgradeConfirmIds = {
		{51, 52, 53, 54}, {55, 56, 57, 58}, {59, 60, 61, 62}, {63, 64, 65, 66}
	};


	/**
	 * Price of the next level, [part][current level]; the four columns cover levels 0..3, so a
	 * part at level 4 has no price.
	 */
	private static final int[][] upgradeCosts = {
		{8000, 20000, 30000, 45000}, {3000, 6000, 12000, 24000}, {5000, 8000, 12000, 24000},
		{3000, 6000, 12000, 24000}
	};


	/**
	 * Prize base per group of four level indices, chosen with RaceScreen.levelIndex / 4.
	 */
	public static final short[] basePrices = {
		3000, 4500, 8000
	};


	/**
	 * Prize percent by finishing row: 100, 50, 25, then 0.
	 */
	public static final byte[] priceFactors = {
		100, 50, 25, 0
	};


	private static final short[] screenTitleIds = {
		41, 77, 79, 80, 81, 84
	};


	/**
	 * Per level index, the partInfo rows of the rivals in that race, so a level with three entries
	 * lists three rivals plus the player.
	 */
	public static byte[][] carPartIndices = {
		{
			0
		},
		{
			1, 0
		},
		{
			2, 1, 0
		},
		{
			3
		},
		{
			4
		},
		{
			5, 4
		},
		{
			6, 5, 4
		},
		{
			7
		},
		{
			8
		},
		{
			9, 8
		},
		{
			10, 9, 8
		},
		{
			11
		}
	};


	// name, description and icon of each entry
	private static final short[][] partInfo = {
		{91, 109, 127}, {92, 110, 130}, {93, 111, 137}, {94, 137, 136}, {95, 117, 138},
		{96, 118, 131}, {97, 119, 133}, {98, 138, 132}, {99, 128, 140}, {100, 131, 139}, {101, 132, 134},
		{102, 139, 135}, {90, -1, 126}, {103, -1, 129}, {104, -1, 128}, {89, -1, 141}
	};


	/**
	 * Messages queued on entering STATE_TITLE, each with the partInfo row given in extraFlags.
	 */
	public static final short[] extraLabelIds = {
		140, 141
	};


	public static final byte[] extraFlags = {
		12, 15
	};


	/**
	 * Per level index, message string ids queued on entering STATE_STATS; an empty row sends the
	 * result screen straight to the shop.
	 */
	public static final short[][] partSprites = {
		{
			108
		},
		new short[0],
		new short[0],
		{
			112
		},
		{
			113, 114, 115, 116
		},
		new short[0],
		new short[0],
		{
			120, 121, 122
		},
		{
			125, 126, 127
		},
		{
			129, 130
		},
		new short[0],
		{
			133, 134, 135, 136
		}
	};


	/**
	 * partInfo row for each message in partSprites, passed as the partIndex of enqueueMessage.
	 */
	public static final byte[][] partSpriteParams = {
		{
			12
		},
		new byte[0],
		new byte[0],
		{
			3
		},
		{
			12, 13, 15, 12
		},
		new byte[0],
		new byte[0],
		{
			12, 12, 15
		},
		{
			12, 14, 12
		},
		{
			12, 15
		},
		new byte[0],
		{
			11, 15, 11, 15
		}
	};


	/**
	 * Title string id for STATE_STATS, chosen with RaceScreen.levelIndex / 4.
	 */
	private static final short[] statsTitleIds = {
		81, 82, 83
	};


	/**
	 * Size of itemLabels per state, indexed by screenState - 2; STATE_UPGRADE gets zero slots.
	 */
	private static final byte[] slotCounts = {
		2, 2, 2, 2, 2, 2, 0
	};


	/**
	 * Finish time per car from computePartValues, read in the same order as carPartIndices rows.
	 */
	private static int[] partValues = new int[4];


	/**
	 * The player's finish time in milliseconds, copied in computePartValues.
	 */
	public static int currentPartId;


	/**
	 * Car slot 0..3 shown and tuned; moveSelection wraps it at both ends.
	 */
	public static byte selectedCar;


	/**
	 * Slot remembered on the first move in SUBSTATE_TIME_TRIAL; saveGame writes it instead of
	 * selectedCar while it is above -1, and loadGame resets it to -1.
	 */
	public static byte savedSelection = -1;


	/**
	 * Shop cursor over the four parts, wrapped 0..3 by moveSelection.
	 */
	private static byte selectedPart = 0;


	/**
	 * Per car slot whether it can be chosen; the last slot starts locked and is unlocked when the
	 * final level is won.
	 */
	public static boolean[] carOwned = {
		true, true, true, false
	};


	private static byte menuMode;


	/**
	 * Frame style per row of the main list: 1 draws frameTiles, 2 draws altFrameTiles; drawMenu
	 * reads it by row index, so it must have one entry per menu item.
	 */
	private static byte[] itemTypes = null;


	/**
	 * Space between header and footer less padding; showMenu caps every menu height at it.
	 */
	private static int listHeight;


	private static int offsetX;


	/**
	 * Clip rectangle saved at the start of drawFrame; clipRect keeps each edge clip inside it and
	 * drawFrame restores it.
	 */
	private static int clipX;


	private static int clipY;


	private static int clipWidth;


	private static int clipHeight;


	/**
	 * Height of the tuning panel below the header; moveSelection shrinks it when the selection
	 * text would pass the footer.
	 */
	private static int listOffset;


	private static int panelWidth;


	/**
	 * Title height, never below 31 pixels; most layouts start below it.
	 */
	private static int headerHeight;


	/**
	 * Whether the shop text has the part icon beside it; drawSelectionInfo reads it.
	 */
	private static boolean titleVisible;


	/**
	 * Set by keys and used once per frame by updateFrame, which then sets it to 0, so one key
	 * press moves the list by one step.
	 */
	private static byte scrollDirection;


	private static int padding;


	private static WrappedText titleLabel = null;


	/**
	 * itemLabels[0] is the selection text under the car; measureListHeight reads it, so it must be
	 * built before drawing the shop or parts screen.
	 */
	public static WrappedText[] itemLabels = null;


	/**
	 * Soft key labels; [1] also sets the footer line in getFooterY.
	 */
	public static WrappedText[] buttonLabels = null;


	private static MenuScreen[] menus = {
		new MenuScreen(), new MenuScreen()
	};


	/**
	 * Message queue in three parallel arrays: string id, icon and partInfo row, with the head at
	 * index 0.
	 */
	public static short[] queueMessageIds = new short[6];


	public static short[] queueIcons = new short[6];


	public static short[] queuePartIndices = new short[6];


	public static byte queueSize;




	public static void release()
	{
		// Drops every scene reference so the loaded objects can be reclaimed; the next loadScene
		// reloads them.
		world = null;
		hiddenMesh = null;
		carBodyMesh = null;
		carModels = null;
		camera = null;
		wheelMesh = null;
		loadedObjects = null;
		isInitialized = false;
		resetCarRotation();
	}


	private static void resetCarRotation()
	{
		carRotation = 180.0F;
	}


	/**
	 * Fills partValues with each car's finish time and stores the player's own time in
	 * currentPartId.
	 */
	public static void computePartValues(Car[] cars)
	{
		int length = cars.length;
		carCount = length;
		partValues = new int[carCount];
		currentPartId = RaceScreen.playerCar.lapTime;
		for (int i = 0; i < partValues.length; i++)
		{
			partValues[i] = cars[i].lapTime;
			// A time of -1 means the car did not finish, so its time is scaled from the player's:
			// with the player at 60000 ms and 1000 distance and a rival at 800, q is 0.8 and the
			// rival gets 75000.
			if (partValues[i] == -1)
			{
				if ((RaceScreen.isRaceEnabled()) && (RaceScreen.gapRatio > 1.0F))
				{
				}
				// estimate the unfinished car's time from its progress relative to the player
				float q = cars[i].segmentProgress / RaceScreen.playerCar.segmentProgress;
				partValues[i] = ((int)(RaceScreen.playerCar.lapTime / q));
			}
		}
	}


	public final void sendEvent(int keyCode, int key, char c)
	{
		super.sendEvent(keyCode, key, c);
	}


	private static void selectCar(int _which)
	{
		// Called before the scene is loaded as well, so a null array is skipped.
		if (carModels == null)
		{
			return;
		}
		// Marks exactly one model as selected, so only that car is shown as chosen.
		for (int i = 0; i < carModels.length; i++) {
			if (_which == i) {
				carModels[i].setVisible(true);
			} else {
				carModels[i].setVisible(false);
			}
		}
	}


	private void updateRotation(float dt)
	{
		// dt is seconds per frame; at 25 fps it is 0.04, so the car turns 1.6 degrees per frame,
		// and the clamp caps one step at 180.
		carRotation += MathUtil.clamp(40.0F * dt, 0.0F, 180.0F);

		updateCarView();
		// The wheel mesh is shown only for a car that is not owned.
		setWheelsVisible(!carOwned[selectedCar]);
	}


	private static void updateCarView()
	{
		// Any part of the scene may still be missing here, since updateRotation runs every frame
		// whether or not loadScene succeeded.
		if ((carModels == null) || (carBodyMesh == null) || (carOwned == null) || (wheelMesh == null))
		{
			return;
		}

		carModels[selectedCar].setRotation(carRotation);

		carBodyMesh.setOrientation(carRotation, 0.0F, 0.0F, 1.0F);

		if (!carOwned[selectedCar])
		{
			wheelMesh.setOrientation(carRotation, 0.0F, 0.0F, 1.0F);

		}
	}


	/**
	 * Builds the viewer scene on the first call; later calls only reselect the car and reapply the
	 * angle.
	 */
	private void loadScene()
	{
		if (!isInitialized)
		{
			isInitialized = true;
			// Any failure below is swallowed, leaving isInitialized true with whatever was set
			// before the failure.
			try {
				isSuspended = false;
				if (carModels == null)
				{
					carModels = new Car[4];
				}

				loadedObjects = null;
				RaceScreen.pause();
				loadedObjects = (Object3D[])ResourceLoader.getLoadedObject(58);
				// The loop stops at the first World; world.find below then replaces any camera
				// found before it.
				for (int i = 0; i < loadedObjects.length; i++)
				{
					if ((loadedObjects[i] instanceof World))
					{
						world = (World)loadedObjects[i];
						break;
					}
					if ((loadedObjects[i] instanceof Camera))
					{
						camera = (Camera)loadedObjects[i];
					}
				}
				camera = ((Camera)world.find(104));
				hiddenMesh = ((Mesh)world.find(102));
				hiddenMesh.setRenderingEnable(false);
				carBodyMesh = ((Mesh)world.find(101));
				wheelMesh = ((Mesh)world.find(105));
				wheelMesh.setRenderingEnable(false);
				// Scaling is applied at every load, and the scale is multiplied into the mesh's
				// existing scale.
				wheelMesh.scale(0.0625F, 0.0625F, 0.0625F);
				carBodyMesh.setRenderingEnable(true);
				float[] trans = MathUtil.tempVector;

				// Every car is placed at this translation, so all four share one spot and only the
				// selected one is meant to be seen.
				hiddenMesh.getTranslation(trans);
				for (int i = 0; i < carModels.length; i++)
				{
					carModels[i] = new Car();
				}
				carModels[0].loadOnly(53, -1, false);
				carModels[1].loadOnly(54, -1, false);
				carModels[2].loadOnly(55, -1, false);
				carModels[3].loadOnly(56, -1, false);

				// On the parts screen every car shows its own saved part 3 level; elsewhere only
				// the selected car gets the active level just after.
				for (int i = 0; i < carModels.length; i++)
				{
					carModels[i].placeAt(trans, 0.0F, world);
					if (screenState == STATE_PARTS)
					{
						carModels[i].showModel(savedUpgrades[i][3]);
					}
				}
				if (screenState != STATE_PARTS)
				{
					carModels[selectedCar].showModel(currentTuning[3]);
				}

				selectCar(selectedCar);
				resetCarRotation();

				RaceScreen.setPolygonModes(world, RaceScreen.displayEnabled);
			}
			catch (Exception e) {}

		}
		else
		{
			selectCar(selectedCar);
			updateCarView();
		}
	}


	private static void setWheelsVisible(boolean visible)
	{
		if (wheelMesh == null)
		{
			return;
		}

		wheelMesh.setRenderingEnable(visible);
	}


	/**
	 * Draws num with exactly digits digits, leading zeros included; num must be below 10^digits or
	 * a digit index above 9 results.
	 */
	private static void drawNumber(int x, int y, int num, int digits, short[] images, Graphics g)
	{
		for (digits--; digits >= 0; digits--)
		{
			// For num 305 and digits 4 the loop draws 0, 3, 0, 5, taking 0, 3, 0 and 5 in turn
			// with divisors 1000, 100, 10 and 1.
			int pow = powersOfTen[digits];
			int digit = num / pow;
			num -= digit * pow;
			ResourceLoader.drawSprite(x, y, images[digit], g);
			// Each digit moves x by property 0 of its own sprite.
			x += ResourceLoader.getSpriteProperty(images[digit], 0);
		}
	}


	/**
	 * Splits milliseconds: 83456 gives 1 minute, 23 seconds and 45 hundredths; the last ten
	 * milliseconds are dropped.
	 */
	public static void splitTime(int time)
	{
		timeParts[0] = (time / 60000);
		int ms = time - timeParts[0] * 60000;
		timeParts[1] = (ms / 1000);
		timeParts[2] = ((ms - timeParts[1] * 1000) / 10);
	}


	public static final void setState(byte newState, boolean enterNewState, boolean callDestroyInstance)
	{
		// Changing state always closes any dialog; asking for the current state is ignored unless
		// enterNewState is set and GameController.instance.screenState is neither 1 nor 2.
		if (newState != screenState) {
			menuMode = MENUMODE_CLOSED;
		} else if ((!enterNewState) || (GameController.instance.screenState == 1) || (GameController.instance.screenState == 2)) {
			return;
		}
		// callDestroyInstance clears the whole flow: no pending or last state, SUBSTATE_CAREER, and
		// an empty message queue.
		if (callDestroyInstance) {
			pendingState = STATE_FULLMENU;
			lastState = STATE_FULLMENU;
			needsRefresh = true;
			subMode = SUBSTATE_CAREER;
			clearMessageQueue();
			GameController.needsRefresh = false;
		}
		// Immediate entry sets the state and posts event 8; otherwise the target waits in
		// pendingState, STATE_FULLMENU is shown, and event 16 is posted.
		if (enterNewState)
		{
			screenState = newState;
			GameMidlet.enqueue(8, null);
			return;
		}
		needsRefresh = true;
		lastState = screenState;
		pendingState = newState;
		screenState = STATE_FULLMENU;
		clearMessageQueue();
		GameMidlet.enqueue(16, null);
	}


	public final void pressKey(int keyCode)
	{
		// Key 6 goes back to the current state from every screen except loading, apart from the
		// list and upgrade screens with no dialog, where it has its own meaning below.
		if ((screenState != STATE_LOADING) && ((menuMode != MENUMODE_CLOSED) || ((screenState != STATE_LIST) && (screenState != STATE_UPGRADE))) && (keyCode == 6))
		{
			setState(screenState, true, false);
			return;
		}
		// Keys 1 or 12 move up, 2 or 18 move down, and 5, 7 or 15 confirm throughout this method.
		if ((screenState != STATE_LOADING) && (menuMode == MENUMODE_RESULT))
		{
			switch (keyCode)
			{
				case 1:
				case 12:
					scrollDirection = 1;
					return;
				case 2:
				case 18:
					scrollDirection = -1;
					return;
				case 5:
				case 7:
				case 15:
					// With a one-message pop-up, confirm only closes it; on the stats screen the
					// last message also leads on to the shop.
					confirmUpgrade();
					if ((screenState == STATE_STATS) && (queueSize == 0))
					{
						setState(STATE_SHOP, false, false);
						return;
					}
					break;
				default:
					return;
			}
			return;
		}
		if (menuMode == MENUMODE_CHOICE) {
			switch (keyCode)
			{
				case 1:
				case 12:
					// In a choice dialog only items 2 and 3 can be chosen; moving off one resets
					// its color with property 12 and selects the other.
					if (menus[MENU_ITEMSHOP].selectedIndex == 3)
					{
						menus[MENU_ITEMSHOP].getItem(3).setProperty(12, 10272511);
						menus[MENU_ITEMSHOP].select(2);
						return;
					}
					scrollDirection = 1;
					return;
				case 2:
				case 18:
					if (menus[MENU_ITEMSHOP].selectedIndex == 2)
					{
						menus[MENU_ITEMSHOP].getItem(2).setProperty(12, 10272511);
						menus[MENU_ITEMSHOP].select(3);
					}
					scrollDirection = -1;
					return;
				case 5:
				case 7:
				case 15:
					if (screenState == STATE_SHOP)
					{
						confirmUpgrade();
						return;
					}
					// On the parts screen, item 2 loads the car's base levels and item 3 its saved
					// ones.
					applyTuning(menus[MENU_ITEMSHOP].selectedIndex == 2);
					return;
				default:
					return;
			}
		}
		switch (screenState)
		{
			case STATE_LOADING:
				return;
			case STATE_SHOP:
				switch (keyCode)
				{
					case 1:
					case 12:
						moveSelection(-1);
						return;
					case 2:
					case 18:
						moveSelection(1);
						return;
					case 5:
						// Key 5 opens the upgrade screen; 7 or 15 try to buy only while the part
						// is not blocked.
						setState(STATE_UPGRADE, false, false);
						return;
					case 7:
					case 15:
						if (partPending[selectedPart])
						{
							tryUpgrade();
							return;
						}
						break;
					default:
						return;
				}
				break;
			case STATE_PARTS:
				switch (keyCode) {
					case 1:
					case 12:
						moveSelection(-1);
						if (subMode == SUBSTATE_CAREER) {
							GameMidlet.enqueue(30, this);
							return;
						}
						break;
					case 2:
					case 18:
						moveSelection(1);
						if (subMode == SUBSTATE_CAREER) {
							GameMidlet.enqueue(30, this);
							return;
						}
						break;
					case 5:
					case 7:
					case 15:
						if (carOwned[selectedCar])
						{
							boolean loadExisting = false;
							// loadExisting is true when the chosen car has any saved part level
							// above zero.
							for (int i1 = 0; i1 < savedUpgrades[selectedCar].length; i1++) {
								if (savedUpgrades[selectedCar][i1] > 0) {
									loadExisting = true;
									break;
								}
							}
							if (subMode == SUBSTATE_CAREER)
							{
								// The dialog is offered only when the last car is unlocked and
								// saved levels exist; otherwise base levels apply at once.
								if ((carOwned[NUM_CARS - 1]) && (loadExisting))
								{
									showMenu(MENU_ITEMSHOP, new String[] {
												ResourceLoader.getString(163),
												new String(" "),
												ResourceLoader.getString(8),
												ResourceLoader.getString(9)
											}, new short[] {
												126, -1, -1, -1
											}, true, null, false, null, null, null, 2);

									menuMode = MENUMODE_CHOICE;
									return;
								}
								applyTuning(true);
								return;
							}
							applyTuning(false);
							return;
						}
						// A locked car only shows a message.
						enqueueMessage(156, 12);
						return;
					default:
						return;
				}
				break;
			case STATE_LIST:
			case STATE_UPGRADE:
				switch (keyCode)
				{
					case 1:
					case 12:
						scrollDirection = 1;
						return;
					case 2:
					case 18:
						scrollDirection = -1;
						break;
					case 5:
					case 7:
					case 15:
						// Confirm moves list to loading and upgrade to list; key 6 moves list back
						// to upgrade and upgrade to the shop.
						if (screenState == STATE_LIST)
						{
							setState(STATE_LOADING, false, false);
							return;
						}
						setState(STATE_LIST, false, false);
						return;
					case 6:
						if (screenState == STATE_LIST)
						{
							setState(STATE_UPGRADE, false, false);
							return;
						}
						setState(STATE_SHOP, false, false);
						return;
					default:
						break;
				}
				break;
			case STATE_MESSAGE:
			case STATE_STATS:
			case STATE_TITLE:
				switch (keyCode)
				{
					case 1:
					case 12:
						scrollDirection = 1;
						break;
					case 2:
					case 18:
						scrollDirection = -1;
						break;
					case 5:
					case 7:
					case 15:
						if (screenState == STATE_STATS)
						{
							setState(STATE_SHOP, false, false);
						}
						else if (screenState == STATE_TITLE)
						{
							setState(screenState, true, false);
						}
						else if (subMode != SUBSTATE_TIME_TRIAL)
						{
							if (subMode == SUBSTATE_CAREER)
							{
								// Position 0 is a win: the results lead to the stats screen if the
								// next level has messages, to the shop if it has none, or to the
								// title screen after the last level. A loss goes to the shop.
								if (RaceScreen.finalPosition == 0)
								{
									if (upgradeIndex < GameController.LEVEL_NAME_IDS.length)
									{
										if (partSprites[upgradeIndex].length > 0)
										{
											setState(STATE_STATS, false, false);
										}
										else
										{
											setState(STATE_SHOP, false, false);
										}
									}
									else
									{
										setState(STATE_TITLE, false, false);
									}
								}
								else
								{
									setState(STATE_SHOP, false, false);
								}
							}
							else
							{
								setState(STATE_FULLMENU, true, true);
							}
						}
						else if (selectedParts[1] == -1)
						{
							setState(STATE_PARTS, false, false);
						}
						else
						{
							setState(STATE_FULLMENU, true, true);
						}
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}


	public final void update(int delta)
	{
		if (isSuspended) return;
		// The tick length is kept within 1..maxLevel before it reaches updateFrame.
		if (delta < 1)
		{
			delta = 1;
		}
		if (delta > maxLevel)
		{
			delta = maxLevel;
		}
		switch (screenState)
		{
			case STATE_LOADING:
				return;
			case STATE_SHOP:
			case STATE_PARTS:
			case STATE_LIST:
			case STATE_MESSAGE:
			case STATE_STATS:
			case STATE_TITLE:
			case STATE_UPGRADE:
				updateFrame(delta);
				break;
			default:
				break;
		}
	}


	public final void paint(Graphics g)
	{
		if (isSuspended) {
			return;
		}
		switch (screenState) {
			case STATE_SHOP:
				drawShopScreen(g);
				break;
			case STATE_PARTS:
				drawPartsScreen(g);
				break;
			case STATE_LIST:
				drawListScreen(g);
				break;
			case STATE_MESSAGE:
				drawMessageScreen(g);
				break;
			case STATE_STATS:
				drawStatsScreen(g);
				break;
			case STATE_TITLE:
				drawTitleScreen(g);
				break;
			case STATE_UPGRADE:
				drawUpgradeScreen(g);
				break;
			default:
				break;
		}
		// The dialog is drawn after the screen so it lies on top.
		if ((screenState != STATE_FULLMENU) && (menuMode != MENUMODE_CLOSED))
		{
			drawMenu(MENU_ITEMSHOP, g);
		}
	}


	public static void resetState()
	{
		// A new game starts with cash equal to maxLevel, every part at level 0 and buyable, and
		// the first car and level.
		cash = maxLevel;
		for (int i = 0; i < partPending.length; i++)
		{
			currentTuning[i] = 0;

			partPending[i] = true;
		}
		selectedCar = 0;
		upgradeIndex = 0;
		RaceScreen.levelIndex = 0;
		needsRefresh = true;
	}


	/**
	 * Locks the last car and sets all saved levels to zero.
	 */
	public static void clearSavedTuning()
	{
		carOwned[(NUM_CARS - 1)] = false;
		for (int i = 0; i < savedUpgrades.length; i++)
		{
			for (int j = 0; j < savedUpgrades[i].length; j++)
			{
				savedUpgrades[i][j] = 0;
			}
		}
	}


	public static void resetStats()
	{
		for (int i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = 0;
		}
		highScore = 0;
		sessionScore = 0;
	}


	/**
	 * Reads four bytes as a big-endian int, as writeInt writes them: bytes 0, 0, 1, 244 give 500.
	 */
	private static final int readInt(byte[] buf, int offset)
	{
		return (buf[offset] & 0xFF) << 24 | (buf[(offset + 1)] & 0xFF) << 16 | (buf[(offset + 2)] & 0xFF) << 8 | buf[(offset + 3)] & 0xFF;
	}


	/**
	 * Loads base or saved levels for the chosen car into currentTuning.
	 */
	private void applyTuning(boolean useBase)
	{
		if (useBase)
		{
			for (int i = 0; i < currentTuning.length; i++)
			{
				currentTuning[i] = baseTuning[selectedCar][i];
			}
		}
		else
		{
			for (int i = 0; i < currentTuning.length; i++)
			{
				// keep the current tuning so it can still be saved
				if (subMode == SUBSTATE_TIME_TRIAL)
				{
					tempTuning[i] = currentTuning[i];
				}
				currentTuning[i] = savedUpgrades[selectedCar][i];
			}
		}
		// Outside SUBSTATE_TIME_TRIAL the stats screen follows; in it the game goes to loading.
		if (subMode != SUBSTATE_TIME_TRIAL)
		{
			GameMidlet.enqueue(30, this);
			setState(STATE_STATS, false, false);
			return;
		}
		GameController.needsRefresh = false;
		setState(STATE_LOADING, false, false);
	}


	public static void saveGame()
	{
		// Layout: bytes 0-3 flags, level and car, 4-7 cash, 8-15 part level and buyable pairs,
		// 16-31 saved levels, 32-35 owned cars, 36-83 bestTimes, 84-87 highScore and 88-91
		// sessionScore; 92 of the 128 bytes are used, and loadGame must read in this same order.
		byte[] record = new byte[128];
		int offset = 0;
		record[offset] = ((byte)(GameController.pauseFlag ? 1 : 0));
		offset++;
		record[offset] = ((byte)(RaceScreen.optionEnabled ? 1 : 0));
		offset++;


		record[offset] = ((byte)upgradeIndex); offset++;

		// savedSelection replaces selectedCar while it is set, so a car chosen only for a
		// comparison is not saved as the player's car.
		record[offset] = ((byte)(savedSelection > -1 ? savedSelection : selectedCar));
		offset++;


		offset = writeInt(record, offset, cash);
		for (int i = 0; i < currentTuning.length; i++)
		{
			record[(offset++)] = (tempTuning[i] > -1 ? tempTuning[i] : currentTuning[i]);

			record[(offset++)] = ((byte)(partPending[i] ? 1 : 0));
		}
		for (int i = 0; i < savedUpgrades.length; i++)
		{
			for (int j = 0; j < savedUpgrades[i].length; j++)
			{
				record[(offset++)] = savedUpgrades[i][j];
			}
		}
		for (int i = 0; i < carOwned.length; i++)
		{
			record[(offset++)] = ((byte)(carOwned[i] ? 1 : 0));
		}
		for (int i = 0; i < bestTimes.length; i++) {
			offset = writeInt(record, offset, bestTimes[i]);
		}
		offset = writeInt(record, offset, highScore);
		offset = writeInt(record, offset, sessionScore);
		try
		{
			// Write errors are swallowed; pauseFlag is set only after a successful write.
			GameMidlet.writeRecord(record, "G");
			GameController.pauseFlag = true;
		}
		catch (Exception r) {}
	}


	/**
	 * Opens the store without creating it and reports whether it exists, deleting it afterwards
	 * when removeStore is set.
	 */
	public static boolean checkRecordStore(String name, boolean removeStore)
	{
		boolean exists = false;
		RecordStore rs = null;
		try
		{
			if ((rs = RecordStore.openRecordStore(name, false)) != null)
			{
				exists = true;
			}
		}
		catch (Exception r) {
			exists = false;
		} finally {
			// If the open failed, rs is still null, the close throws, and this return of false is
			// the result.
			try
			{
				rs.closeRecordStore();
				if (removeStore) {
					RecordStore.deleteRecordStore(name);
				}
			}
			catch (Exception e) {
				return false;
			}
		}
		return exists;
	}


	public static boolean loadGame()
	{
		// Without a stored record nothing is changed and false is returned.
		if (!checkRecordStore("G", false))
		{
			return false;
		}
		boolean loaded = true;
		try
		{
			byte[] record = GameMidlet.readRecord("G");
			int offset = 0;
			GameController.pauseFlag = (record[offset++] == 1);
			RaceScreen.optionEnabled = (record[offset++] == 1);
			upgradeIndex = record[(offset++)];
			selectedCar = record[(offset++)];
			savedSelection = -1;
			cash = readInt(record, offset);
			offset += 4;
			for (int i = 0; i < currentTuning.length; i++)
			{
				currentTuning[i] = record[(offset++)];
				tempTuning[i] = -1;
				partPending[i] = (record[(offset++)] == 1);
			}

			for (int i = 0; i < savedUpgrades.length; i++)
			{
				for (int j = 0; j < savedUpgrades[i].length; j++)
				{
					savedUpgrades[i][j] = record[(offset++)];
				}
			}
			for (int i = 0; i < carOwned.length; i++)
			{
				carOwned[i] = (record[(offset++)] == 1);
			}

			for (int i = 0; i < bestTimes.length; i++)
			{
				bestTimes[i] = readInt(record, offset);
				offset += 4;
			}
			highScore = readInt(record, offset);
			offset += 4;
			sessionScore = readInt(record, offset);
		}
		catch (Exception r) {
			loaded = false;
		}
		return loaded;
	}


	/**
	 * Writes value big-endian at offset and returns the offset just past it, offset + 4.
	 */
	private static int writeInt(byte[] buf, int offset, int value)
	{
		buf[(offset++)] = ((byte)(value >> 24 & 0xFF));
		buf[(offset++)] = ((byte)(value >> 16 & 0xFF));
		buf[(offset++)] = ((byte)(value >> 8 & 0xFF));
		buf[(offset++)] = ((byte)(value & 0xFF));
		return offset;
	}


	private void drawCarScene(Graphics g)
	{
		RaceScreen.updateFps();
		Graphics3D g3d = Graphics3D.getInstance();
		// If the 3D target cannot be bound, this frame simply has no car.
		try {
			g3d.bindTarget(g);
		} catch (OutOfMemoryError e) {
			return;
		} catch (Throwable t) {
			return;
		}
		try {
			int height = getPanelHeight();

			// getPanelHeight is the same footer minus list height less 31, so y is always 31: the
			// viewport starts at the minimum header height.
			int y = getFooterY() - measureListHeight(screenState == STATE_SHOP) - height;

			// RaceScreen.screenHeight serves as the viewport width, and the aspect ratio follows
			// from it.
			int viewportWidth = RaceScreen.screenHeight - 0;
			camera.setPerspective(37.0F, (float)viewportWidth / height, nearClip, farClip);

			g3d.setViewport(0, y, viewportWidth, height);
			g3d.render(world);
		} catch (Exception e) {}
		finally {
			// The target is released even when rendering fails, so the next bindTarget can
			// succeed.
			g3d.releaseTarget();
		}
	}


	private void updateFrame(int delta)
	{
		frameCounter += delta;
		System.currentTimeMillis();
		// Failures while turning the car are swallowed so menus keep working without a scene.
		try {
			updateRotation(1.0F / RaceScreen.getFps());
		} catch (Exception e) {
		} catch (Error e) {}
		MenuScreen items = menus[MENU_ITEMSPARTS];
		// Queued messages appear only while no dialog is open, so they come one at a time, each
		// after the last one is closed.
		if (menuMode != MENUMODE_CLOSED)
		{
			items = menus[MENU_ITEMSHOP];
		}
		else
		{
			showNextMessage();
		}
		if (scrollDirection != 0)
		{
			// A negative direction scrolls back and a positive one forward, in whichever menu is
			// active.
			if (scrollDirection < 0)
			{
				items.scrollBack();
			}
			else
			{
				items.scrollForward();
			}
			scrollDirection = 0;
		}
	}


	public final void setActive(boolean b)
	{
		super.setActive(b);
		if (b) RaceScreen.clearFrameStart();
	}


	/**
	 * Builds the layout and content of the current state; it must run after every state change and
	 * before the first render.
	 */
	public final void initScreen()
	{
		frameCounter = 0;
		loadScene();
		String title;
		if (screenState == STATE_STATS)
		{
			title = ResourceLoader.getString(statsTitleIds[RaceScreen.levelIndex / 4]);
		}
		else if (screenState == STATE_UPGRADE)
		{
			title = ResourceLoader.getString(GameController.LEVEL_NAME_IDS[RaceScreen.levelIndex]);
		}
		else
		{
			title = ResourceLoader.getString(screenTitleIds[screenState - 2]);
		}
		// The shop title wraps at 180 pixels, leaving room for the cash shown at the top right;
		// other titles wrap at 232.
		titleLabel = new WrappedText(title, screenState == STATE_SHOP ? 180 : 232);
		// Proportional, bold, small font from the MIDP Font constants.
		titleLabel.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		padding = 1;
		padding = 5;
		// The header is the title height but never less than 31, so short titles keep a fixed
		// header.
		headerHeight = 1 + titleLabel.totalHeight;
		if (titleLabel.totalHeight > 31)
		{
			headerHeight = titleLabel.totalHeight;
		}
		else
		{
			headerHeight = 31;
		}
		offsetX = 0;
		listOffset = 106;
		panelWidth = 80;
		for (int i = 0; i < 2; i++)
		{
			menus[i].clear();
		}
		menus[MENU_ITEMSPARTS].setProperty(11, headerHeight - 0);
		scrollDirection = 0;
		itemLabels = null;
		buttonLabels = null;
		itemTypes = null;
		// listHeight is the room between header and footer less padding on both sides.
		listHeight = getFooterY() - headerHeight - (padding << 1);
		buttonLabels = new WrappedText[2];
		// Entries are made per state, so itemLabels[0] is null until moveSelection fills it on the
		// shop and parts screens.
		itemLabels = new WrappedText[slotCounts[screenState - 2]];
		for (int i = 0; i < itemLabels.length; i++)
		{
			itemLabels[i] = null;
		}
		for (int i = 0; i < buttonLabels.length; i++)
		{
			buttonLabels[i] = null;
		}
		menuMode = MENUMODE_CLOSED;
		menus[MENU_ITEMSHOP].setProperty(12, 210);
		switch (screenState)
		{
			case STATE_SHOP:
				// The shop falls through into the parts setup on purpose, sharing the list setup
				// and messages.
				GameMidlet.enqueue(30, this);
				// falls through
			case STATE_PARTS:
				menus[MENU_ITEMSPARTS].setProperty(12, 210);
				if (subMode == SUBSTATE_QUICK_RACE)
				{
					enqueueMessage(162, 12);
				}
				else if (screenState == STATE_PARTS)
				{
					if (subMode == SUBSTATE_TIME_TRIAL)
					{
						// Reloads the record, then copies the loaded levels into the chosen car's
						// saved levels.
						loadGame();
						for (int i = 0; i < currentTuning.length; i++)
						{
							savedUpgrades[selectedCar][i] = currentTuning[i];
						}
						if (selectedParts[0] == -1)
						{
							enqueueMessage(159, 12);
							break;
						}
						enqueueMessage(160, 12);
						break;
					}
					if (RaceScreen.levelIndex == 0)
					{
						enqueueMessage(170, 15);
						enqueueMessage(67, 15);
					}
				}
				else if (screenState == STATE_SHOP)
				{
					switch (RaceScreen.levelIndex)
					{
						case 0:
							enqueueMessage(68, 12);
							enqueueMessage(107, 12);
							break;
						case 4:
							enqueueMessage(105, 13);
							break;
						case 8:
							enqueueMessage(106, 14);
							break;
						default:
							break;
					}
				}
				break;
			case STATE_LIST:
			case STATE_MESSAGE:
			{
				menus[MENU_ITEMSPARTS].setProperty(14, padding << 1);
				menus[MENU_ITEMSPARTS].setProperty(12, 240 - (padding << 1));
				if (screenState == STATE_LIST)
				{
					if (subMode == SUBSTATE_CAREER)
					{
						if (RaceScreen.levelIndex == 0)
						{
							enqueueMessage(164, 12);
						}
						else if (RaceScreen.levelIndex == 3)
						{
							enqueueMessage(167, 12);
						}
					}
					// The list screen shows one row per rival of the level, each with name,
					// description and icon from partInfo.
					String[] labels = new String[carPartIndices[RaceScreen.levelIndex].length];
					short[] icons = new short[carPartIndices[RaceScreen.levelIndex].length];
					int[] widths = {64, 64};
					int[] aligns = {1, 0};
					int[] sizes = {8, 8};
					itemTypes = new byte[labels.length];
					for (int i = 0; i < labels.length; i++)
					{
						short[] info = partInfo[carPartIndices[RaceScreen.levelIndex][i]];
						labels[i] = "" + (i + 1) + ". " + ResourceLoader.getString(info[0]);
						labels[i] = labels[i] + "\n" + ResourceLoader.getString(info[1]);
						icons[i] = info[2];
						itemTypes[i] = 1;
					}
					showMenu(MENU_ITEMSPARTS, labels, icons, false, null, true, widths, aligns, sizes, 0);
					break;
				}
				GameController.needsRefresh = false;
				String[] labels;
				int[] times;
				if (subMode != SUBSTATE_TIME_TRIAL)
				{
					if (RaceScreen.finalPosition == 0)
					{
						if (subMode == SUBSTATE_CAREER)
						{
							switch (RaceScreen.levelIndex)
							{
								case 7:
									enqueueMessage(124, 12);
									break;
								default:
									enqueueMessage(142, 12);
									break;
							}
						}
						else
						{
							enqueueMessage(142, 12);
						}
					}
					else
					{
						enqueueMessage(78, 12);
						if (upgradeIndex > 0 && showHint)
						{
							showHint = false;
							enqueueMessage(168, 12);
						}
					}
					// one extra row for the player
					labels = new String[carPartIndices[RaceScreen.levelIndex].length + 1];
					times = new int[carPartIndices[RaceScreen.levelIndex].length];
					for (int i = 0; i < times.length; i++)
					{
						times[i] = partValues[i];
					}
				}
				else
				{
					// In SUBSTATE_TIME_TRIAL the player's time fills the first free slot of
					// selectedParts, and the list shows one or two rows.
					if (selectedParts[0] == -1)
					{
						selectedParts[0] = currentPartId;
						labels = new String[1];
						enqueueMessage(161, 12);
					}
					else
					{
						selectedParts[1] = currentPartId;
						labels = new String[2];
					}
					times = new int[labels.length];
					for (int i = 0; i < labels.length; i++)
					{
						times[i] = selectedParts[i];
					}
				}
				int[] sorted = sortTimes(times);
				short[] icons = new short[labels.length];
				int[][] colors = new int[labels.length][];
				int[] widths = {64, 64, 64};
				int[] aligns = {1, 2, 1};
				int[] sizes = {8, 8, 8};
				itemTypes = new byte[labels.length];
				int rank = 0;
				int entry = -1;
				for (int i = 0; i < labels.length; i++)
				{
					int time;
					String name;
					// Each row other than the player's takes the next fastest time and finds the
					// first entry with that time; that entry is set to -1 so equal times go to
					// different entries.
					if (subMode == SUBSTATE_TIME_TRIAL || RaceScreen.finalPosition != i)
					{
						for (int k = 0; k < times.length; k++)
						{
							if (sorted[rank] == times[k])
							{
								entry = k;
								break;
							}
						}
						time = times[entry];
						times[entry] = -1;
						if (subMode != SUBSTATE_TIME_TRIAL)
						{
							name = ResourceLoader.getString(partInfo[carPartIndices[RaceScreen.levelIndex][entry]][0]);
							itemTypes[i] = 1;
							icons[i] = partInfo[carPartIndices[RaceScreen.levelIndex][entry]][2];
						}
						else
						{
							if (entry == 0)
							{
								name = ResourceLoader.getString(87);
							}
							else
							{
								name = ResourceLoader.getString(88);
							}
							icons[i] = 141;
						}
						colors[i] = new int[] {16777215, 16777215, 16776960};
						rank++;
					}
					else
					{
						time = currentPartId;
						name = ResourceLoader.getString(89);
						itemTypes[i] = 2;
						icons[i] = 141;
						colors[i] = new int[] {16777215, 16777215, 16776960};
					}
					splitTime(time);
					labels[i] = "" + (i + 1) + ". " + name + "\n"
							+ (timeParts[0] < 10 ? "0" : "") + timeParts[0] + ":"
							+ (timeParts[1] < 10 ? "0" : "") + timeParts[1] + ":"
							+ (timeParts[2] < 10 ? "0" : "") + timeParts[2];
					// Row prize is the base price times the row percent: base 3000 gives 3000,
					// 1500, 750, then 0.
					short basePrice = basePrices[RaceScreen.levelIndex / 4];
					int prize = basePrice * priceFactors[i] / 100;
					// The last row never pays.
					if (i == labels.length - 1)
					{
						prize = 0;
					}
					else if (RaceScreen.finalPosition == i)
					{
						if (bestTimes[RaceScreen.levelIndex] == time)
						{
							prize += 0;
						}
						// A winner gets (base + score) times (100 + 5 per part 3 level) percent:
						// base 3000, score 200 and level 2 give 3200 * 110 / 100 = 3520.
						if (RaceScreen.finalPosition == 0)
						{
							prize = (basePrice + currentScore) * (priceFactors[RaceScreen.finalPosition] + 5 * currentTuning[3]) / 100;
						}
						if (currentScore > highScore)
						{
							highScore = currentScore;
						}
						if (RaceScreen.isRaceEnabled())
						{
							prize += priceFactors[RaceScreen.finalPosition];
						}
					}
					if (subMode == SUBSTATE_CAREER)
					{
						// Winning the final level pays a fixed 1000000 in the first row.
						if (i == 0 && upgradeIndex == GameController.LEVEL_NAME_IDS.length - 1)
						{
							prize = 1000000;
						}
						labels[i] = labels[i] + "\n + $" + prize;
					}
					else if (subMode == SUBSTATE_QUICK_RACE)
					{
						// SUBSTATE_QUICK_RACE pays half, so 3520 becomes 1760.
						prize >>= 1;
						labels[i] = labels[i] + "\n + $" + prize;
					}
					// Only the player's row adds cash, and it makes every part buyable again.
					if (subMode != SUBSTATE_TIME_TRIAL && RaceScreen.finalPosition == i)
					{
						cash += prize;
						for (int k = 0; k < partPending.length; k++)
						{
							partPending[k] = true;
						}
					}
				}
				showMenu(MENU_ITEMSPARTS, labels, icons, false, colors, true, widths, aligns, sizes, 0);
				// A win in SUBSTATE_CAREER moves to the next level; winning the last one unlocks the
				// last car and stores the current levels as that car's saved ones.
				if (subMode == SUBSTATE_CAREER && RaceScreen.finalPosition == 0)
				{
					upgradeIndex++;
					if (upgradeIndex == GameController.LEVEL_NAME_IDS.length)
					{
						carOwned[3] = true;
						for (int i = 0; i < currentTuning.length; i++)
						{
							savedUpgrades[selectedCar][i] = currentTuning[i];
						}
					}
					RaceScreen.levelIndex = upgradeIndex;
				}
				GameMidlet.enqueue(30, this);
				break;
			}
			case STATE_STATS:
				// Each message for this level is queued with its partInfo row from
				// partSpriteParams.
				for (int i = 0; i < partSprites[RaceScreen.levelIndex].length; i++)
				{
					if (partSprites[RaceScreen.levelIndex][i] > -1)
					{
						enqueueMessage(partSprites[RaceScreen.levelIndex][i], partSpriteParams[RaceScreen.levelIndex][i]);
					}
				}
				break;
			case STATE_TITLE:
				for (int i = 0; i < extraLabelIds.length; i++)
				{
					if (extraLabelIds[i] > -1)
					{
						enqueueMessage(extraLabelIds[i], extraFlags[i]);
					}
				}
				break;
			default:
				break;
		}
		// Builds itemLabels[0] for the shop and parts screens with no move, so layout heights are
		// known before the first draw.
		moveSelection(0);
		needsRefresh = false;
	}


	// ascending copy of the times; the order of insertion decides between equal values
	private static int[] sortTimes(int[] times)
	{
		// Insertion sort into a copy filled with -1, where -1 marks a free slot: 50, 30, 40 gives
		// 30, 40, 50.
		int[] sorted = new int[times.length];
		for (int i = 0; i < sorted.length; i++)
		{
			sorted[i] = -1;
		}
		for (int i = 0; i < times.length; i++)
		{
			int value = times[i];
			for (int j = 0; j < sorted.length; j++)
			{
				if (sorted[j] == -1)
				{
					sorted[j] = value;
					break;
				}
				// Shifts the tail right by one to open slot j; the last value falls off, which
				// cannot lose data because one slot is still free.
				if (value < sorted[j])
				{
					for (int k = sorted.length - 1; k > j; k--)
					{
						sorted[k] = sorted[k - 1];
					}
					sorted[j] = value;
					break;
				}
			}
		}
		return sorted;
	}


	private void moveSelection(int delta)
	{
		titleVisible = true;
		int width = 226;
		if (screenState == STATE_SHOP)
		{
			// The shop cursor wraps: from part 3 forward returns to 0, and from 0 back goes to 3.
			selectedPart += delta;
			if (selectedPart > partIcons.length - 1)
			{
				selectedPart = 0;
			}
			else if (selectedPart < 0)
			{
				selectedPart = (byte)(partIcons.length - 1);
			}
			// second pass rebuilds the text without the icon if it does not fit
			for (int pass = 0; pass < 2; pass++)
			{
				if (titleVisible)
				{
					if (highlightPartIcons != null)
					{
						width = 168;
					}
					else
					{
						width = 193;
					}
				}
				String price = null;
				// A level below 4 shows the next price; level 4 or a part not yet buyable again
				// adds the string 157 line.
				if (currentTuning[selectedPart] < 4)
				{
					price = "" + upgradeCosts[selectedPart][currentTuning[selectedPart]];
				}
				String suffix;
				if (currentTuning[selectedPart] >= 4)
				{
					suffix = "\n" + ResourceLoader.getString(157);
				}
				else
				{
					suffix = " " + price + "$." + (partPending[selectedPart] ? "" : "\n" + ResourceLoader.getString(157));
				}
				itemLabels[0] = new WrappedText(ResourceLoader.getString(sliderLabelIds[selectedPart]) + suffix, width);
				int top = headerHeight + measureListHeight(false);
				int footer = getFooterY();
				// If the tuning panel and text fit above the footer, the text is kept; otherwise
				// listOffset shrinks so the panel ends at the footer and the loop builds the text
				// again.
				if (top + listOffset <= footer)
				{
					return;
				}
				listOffset = footer - top;
				if (top + listOffset > footer)
				{
					titleVisible = false;
				}
			}
			return;
		}
		if (screenState == STATE_PARTS)
		{
			// On the first move in SUBSTATE_TIME_TRIAL the starting car is kept, so saveGame still
			// writes it.
			if (subMode == SUBSTATE_TIME_TRIAL && savedSelection == -1)
			{
				savedSelection = selectedCar;
			}
			// Car slots wrap 0..3 in both directions.
			selectedCar += delta;
			if (selectedCar < 0)
			{
				selectedCar = 3;
			}
			else if (selectedCar > 3)
			{
				selectedCar = 0;
			}
			selectCar(selectedCar);
			updateCarView();
			String name;
			// Locked cars show the string 156 instead of a name.
			if (carOwned[selectedCar])
			{
				name = ResourceLoader.getString(carNameIds[selectedCar]);
			}
			else
			{
				name = ResourceLoader.getString(156);
			}
			int nameWidth = WrappedText.smallFont.stringWidth(name) + 1;
			if (nameWidth > 226)
			{
				nameWidth = 226;
			}
			itemLabels[0] = new WrappedText(name, nameWidth);
			// The panel is shrunk when the name would pass the footer, as for the shop.
			if (headerHeight + listOffset + measureListHeight(false) > getFooterY())
			{
				listOffset = getFooterY() - headerHeight - measureListHeight(false);
			}
		}
	}


	private void drawUpgradeScreen(Graphics g)
	{
		drawBackground(g);
		// Centers a 160-pixel picture between header and footer: with header 31 and footer 285 it
		// starts at 31 + 47 = 78.
		int y = headerHeight + (getFooterY() - headerHeight - 160 >> 1);
		ResourceLoader.drawSprite(120, y, 46, g);
		for (int i = 0; i < upgradeIndex; i++)
		{
			for (int j = 0; j < upgradeOverlays[i].length; j++)
			{
				ResourceLoader.drawSprite(120, y, upgradeOverlays[i][j], g);
			}
		}
		// the last overlay of the current level blinks
		for (int i = 0; i < levelOverlays[RaceScreen.levelIndex].length; i++)
		{
			// Every overlay of the current level is drawn, except that the last one shows only
			// while bit 9 of frameCounter is set, so it turns on and off every 512 units.
			if (i < levelOverlays[RaceScreen.levelIndex].length - 1 || (frameCounter >> 9) % 2 == 1)
			{
				ResourceLoader.drawSprite(120, y, levelOverlays[RaceScreen.levelIndex][i], g);
			}
		}
		drawSoftKeys(g, true, 46, 6);
	}


	private void drawPartsScreen(Graphics g)
	{
		drawBackground(g);
		drawCarScene(g);
		byte[] levels = baseTuning[selectedCar];
		// Saved levels replace the base ones only when the last car is unlocked or in
		// SUBSTATE_TIME_TRIAL, and only if some saved level is above zero.
		if (carOwned[3] || subMode == SUBSTATE_TIME_TRIAL)
		{
			for (int i = 0; i < savedUpgrades[selectedCar].length; i++)
			{
				if (savedUpgrades[selectedCar][i] > 0)
				{
					levels = savedUpgrades[selectedCar];
					break;
				}
			}
		}
		drawTuningBars(g, levels, false);
		drawArrows(g);
		drawSelectionInfo(g, getFooterY() - measureListHeight(false), false);
		drawSoftKeys(g, true, 46, -1);
	}


	private void drawStatsScreen(Graphics g)
	{
		drawBackground(g);
		drawSoftKeys(g, true, 46, -1);
	}


	private void drawTitleScreen(Graphics g)
	{
		drawBackground(g);
		ResourceLoader.drawSprite(120, headerHeight, 14, g);
		drawSoftKeys(g, true, 46, -1);
	}


	private void drawListScreen(Graphics g)
	{
		drawBackground(g);
		drawMenu(MENU_ITEMSPARTS, g);
		drawSoftKeys(g, true, 46, menuMode != MENUMODE_CLOSED ? -1 : 6);
	}


	private void drawMessageScreen(Graphics g)
	{
		drawBackground(g);
		drawMenu(MENU_ITEMSPARTS, g);
		drawSoftKeys(g, true, 46, -1);
	}


	private void drawShopScreen(Graphics g)
	{
		drawBackground(g);
		drawCarScene(g);
		drawTuningBars(g, currentTuning, true);
		drawArrows(g);
		drawSelectionInfo(g, getFooterY() - measureListHeight(true), true);
		drawSoftKeys(g, true, 46, -1);
	}


	// sets a clip limited to the saved clip rectangle
	private static void clipRect(Graphics g, int x, int y, int w, int h)
	{
		if (x < clipX)
		{
			w -= clipX - x;
			x = clipX;
		}
		if (x + w > clipX + clipWidth)
		{
			w -= x + w - clipX - clipWidth;
		}
		if (y < clipY)
		{
			h -= clipY - y;
			y = clipY;
		}
		if (y + h > clipY + clipHeight)
		{
			h -= y + h - clipY - clipHeight;
		}
		g.setClip(x, y, w, h);
	}


	/**
	 * Covers the area with sprite 94 every 12 pixels in both directions, clipped to the area.
	 */
	public static void fillBackground(int x, int y, int w, int h, Graphics g)
	{
		g.setClip(x, y, w, h);
		for (int tx = x; tx < x + w; tx += 12)
		{
			for (int ty = y; ty < y + h; ty += 12)
			{
				ResourceLoader.drawSprite(tx, ty, 94, g);
			}
		}
	}


	// sides: 1 top, 2 bottom, 4 left, 8 right, 16 corners
	public static void drawFrame(int x, int y, int w, int h, byte sides, boolean solid, int percent, int color, boolean shadow, short[] tiles,
			Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		// Frames wholly outside the current clip are skipped.
		if (clipX <= x + w && clipX + clipWidth >= x && clipY <= y + h && clipY + clipHeight >= y)
		{
			int edge = 5;
			boolean noTiles = false;
			// Without tiles the border is a flat 1-pixel line in one of two colors, chosen by
			// whether color is 1976898.
			if (tiles == null)
			{
				noTiles = true;
				edge = 1;
				if (color == 1976898)
				{
					g.setColor(10272511);
				}
				else
				{
					g.setColor(16776960);
				}
			}
			else
			{
				g.setColor(color);
			}
			// half is half of the percent-scaled width; top and bottom tiles are drawn from both
			// ends toward the middle: width 80 at 100 percent gives half 40, a tile every 5 pixels
			// from each side.
			int half = w * percent / 100 >> 1;
			clipRect(g, x + edge, y, w, edge);
			if ((sides & 1) != 0)
			{
				if (!solid && !noTiles)
				{
					for (int i = 0; i < half; i += 5)
					{
						ResourceLoader.drawSprite(x + 5 + i, y, tiles[0], g);
						ResourceLoader.drawSprite(x + w - 10 - i, y, tiles[0], g);
					}
				}
				else
				{
					g.fillRect(x + edge, y, w - (edge << 1), edge);
				}
			}
			clipRect(g, x + edge, y + h - edge, w, edge << 1);
			if ((sides & 2) != 0)
			{
				if (!solid && !noTiles)
				{
					for (int i = 0; i < half; i += edge)
					{
						if (shadow)
						{
							ResourceLoader.drawSprite(x + (edge << 1) + i, y + h, 188, g);
							ResourceLoader.drawSprite(x + w - edge - i, y + h, 188, g);
						}
						ResourceLoader.drawSprite(x + edge + i, y + h - edge, tiles[1], g);
						ResourceLoader.drawSprite(x + w - (edge << 1) - i, y + h - edge, tiles[1], g);
					}
				}
				else
				{
					g.fillRect(x + edge, y + h - edge, w - (edge << 1), edge);
				}
			}
			clipRect(g, x, y + edge, edge, h - (edge << 1));
			if ((sides & 4) != 0)
			{
				if (!solid && !noTiles)
				{
					for (int ty = y + edge; ty < y + h - edge; ty += edge)
					{
						ResourceLoader.drawSprite(x, ty, tiles[2], g);
					}
				}
				else
				{
					g.fillRect(x, y + edge, edge, h - (edge << 1));
				}
			}
			clipRect(g, x + w - edge, y + edge, edge << 1, h - edge);
			if ((sides & 8) != 0)
			{
				if (!solid && !noTiles)
				{
					for (int ty = y + edge; ty < y + h - edge; ty += edge)
					{
						if (shadow)
						{
							ResourceLoader.drawSprite(x + w, ty + edge, 188, g);
						}
						ResourceLoader.drawSprite(x + w - edge, ty, tiles[3], g);
					}
				}
				else
				{
					g.fillRect(x + w - edge, y + edge, edge, h - (edge << 1));
				}
			}
			// The saved clip is restored before the corners, so they can draw over the edge clips.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			if ((sides & 0x10) != 0)
			{
				// shadow adds sprites 185 to 188 around the corners, after edges that already drew
				// sprite 188 along the bottom and right.
				if (shadow)
				{
					ResourceLoader.drawSprite(x + w - edge, y + h - edge, 188, g);
					ResourceLoader.drawSprite(x + w - edge, y, 187, g);
					ResourceLoader.drawSprite(x, y + h - edge, 185, g);
					ResourceLoader.drawSprite(x + w - edge, y + h - edge, 186, g);
				}
				if (!solid && !noTiles)
				{
					ResourceLoader.drawSprite(x, y, tiles[4], g);
					ResourceLoader.drawSprite(x + w - edge, y, tiles[5], g);
					ResourceLoader.drawSprite(x, y + h - edge, tiles[6], g);
					ResourceLoader.drawSprite(x + w - edge, y + h - edge, tiles[7], g);
				}
				else
				{
					g.fillRect(x, y, edge, edge);
					g.fillRect(x + w - edge, y, edge, edge);
					g.fillRect(x, y + h - edge, edge, edge);
					g.fillRect(x + w - edge, y + h - edge, edge, edge);
				}
			}
			// The inside is filled last with color, inset by the edge width on every side.
			g.setColor(color);
			g.fillRect(x + edge, y + edge, w - (edge << 1), h - (edge << 1));
		}
	}


	/**
	 * Draws sprite 91 at the top and sprite 89 at the bottom of the tuning panel, centered on the
	 * panel, or at x 120 plus offsetX on the parts screen.
	 */
	private void drawArrows(Graphics g)
	{
		int x = 0 + (panelWidth >> 1);
		int top = headerHeight;
		if (screenState == STATE_PARTS)
		{
			x = offsetX + 120;
		}
		ResourceLoader.drawSprite(x, headerHeight, 91, g);
		int y;
		if (screenState == STATE_PARTS)
		{
			y = getFooterY() - measureListHeight(false);
		}
		else
		{
			y = top + listOffset;
		}
		ResourceLoader.drawSprite(x, y, 89, g);
	}


	/**
	 * Draws the two soft keys on a 240 by 320 screen: a label in a frame, or sprite 90 when
	 * showArrows is set and that side has no label.
	 */
	public static void drawSoftKeys(Graphics g, boolean showArrows, int leftLabel, int rightLabel)
	{
		g.setClip(0, 0, 240, 320);
		if (buttonLabels == null)
		{
			buttonLabels = new WrappedText[2];
		}
		int rightWidth;
		int rightHeight;
		// A side with no label uses a 12 by 9 area, so the opposite label still lines up with the
		// bottom edge.
		if (rightLabel > -1)
		{
			String text = ResourceLoader.getString(rightLabel);
			buttonLabels[1] = new WrappedText(text, WrappedText.smallFont.stringWidth(text) + 1);
			rightWidth = buttonLabels[1].drawWidth + 10;
			rightHeight = buttonLabels[1].totalHeight + 10;
		}
		else
		{
			rightWidth = 12;
			rightHeight = 9;
		}
		int leftWidth;
		int leftHeight;
		if (leftLabel > -1)
		{
			String text = ResourceLoader.getString(leftLabel);
			buttonLabels[0] = new WrappedText(text, WrappedText.smallFont.stringWidth(text) + 1);
			leftWidth = buttonLabels[0].drawWidth + 10;
			leftHeight = buttonLabels[0].totalHeight + 10;
		}
		else
		{
			leftWidth = 12;
			leftHeight = 9;
		}
		int leftY = 320 - leftHeight;
		int rightY = 320 - rightHeight;
		int rightX = 240 - rightWidth;
		if (showArrows && leftLabel < 0)
		{
			ResourceLoader.drawSprite(0, leftY, 90, g);
		}
		else if (leftLabel > -1)
		{
			drawFrame(0, leftY, leftWidth, leftHeight, (byte)31, false, 100, 1976898, false, frameTiles, g);
			buttonLabels[0].paint(g, 5, leftY + 5, 16777215, 16777215);
		}
		if (rightLabel > -1)
		{
			drawFrame(rightX, rightY, rightWidth, rightHeight, (byte)31, false, 100, 1976898, false, frameTiles, g);
			buttonLabels[1].paint(g, rightX + 5, rightY + 5, 16777215, 16777215);
		}
		else if (showArrows && leftLabel > -1)
		{
			ResourceLoader.drawSprite(rightX, rightY, 90, g);
		}
		// The footer row of sprite 37 is drawn only when there is at least one label.
		if (rightLabel > -1 || leftLabel > -1)
		{
			int footer = getFooterY();
			for (int x = 0; x < 240; x += 5)
			{
				ResourceLoader.drawSprite(x, footer, 37, g);
			}
		}
	}


	/**
	 * Height of the text area under the car: 17 plus the text height, at least 42 when the icon is
	 * shown; a 30-pixel text with the icon gives 59.
	 */
	private static int measureListHeight(boolean withIcon)
	{
		int height = itemLabels[0].totalHeight;
		int minHeight = -1;
		if (withIcon)
		{
			minHeight = 42;
		}
		if (minHeight > height)
		{
			height = minHeight;
		}
		return 17 + height;
	}


	/**
	 * Height of the 3D view, between the 31-pixel header and the text area.
	 */
	private int getPanelHeight()
	{
		return getFooterY() - measureListHeight(screenState == STATE_SHOP) - 31;
	}


	/**
	 * Builds the right label when needed, so the footer always comes from a real label height.
	 */
	public static int getFooterY()
	{
		if (buttonLabels != null)
		{
			if (buttonLabels[1] == null)
			{
				String text = ResourceLoader.getString(46);
				buttonLabels[1] = new WrappedText(text, WrappedText.smallFont.stringWidth(text) + 1);
			}
		}
		else
		{
			buttonLabels = new WrappedText[2];
			String text = ResourceLoader.getString(7);
			buttonLabels[1] = new WrappedText(text, WrappedText.smallFont.stringWidth(text) + 1);
		}
		// A 20-pixel label gives a 30-pixel button at y 290 and a footer at 285; a button under 9
		// pixels uses the fixed 306, which is 320 - 9 - 5.
		int buttonHeight = buttonLabels[1].totalHeight + 10;
		int buttonY = 320 - buttonHeight;
		if (9 > buttonHeight)
		{
			return 306;
		}
		return buttonY - 5;
	}


	/**
	 * Digits of the absolute value: 0 gives 1 and 4500 gives 4.
	 */
	private static int countDigits(int value)
	{
		int abs;
		if ((abs = Math.abs(value)) < 10)
		{
			return 1;
		}
		int digits = 0;
		for (; abs > 0; abs /= 10)
		{
			digits++;
		}
		return digits;
	}


	private static void tryUpgrade()
	{
		// A part at level 4 only shows string 75; otherwise a confirm dialog with the price if
		// cash is enough, else string 76.
		if (currentTuning[selectedPart] >= 4)
		{
			showMenu(MENU_ITEMSHOP, new String[] {ResourceLoader.getString(75)}, new short[] {126}, true, null, false, null, null, null, 2);
			menuMode = MENUMODE_RESULT;
			return;
		}
		if (cash >= upgradeCosts[selectedPart][currentTuning[selectedPart]])
		{
			// The price is passed as the format argument of the part and level confirmation text.
			String[] args = {"" + upgradeCosts[selectedPart][currentTuning[selectedPart]]};
			showMenu(MENU_ITEMSHOP, new String[] {
						ResourceLoader.getFormattedString(upgradeConfirmIds[selectedPart][currentTuning[selectedPart]], args),
						new String(" "),
						ResourceLoader.getString(73),
						ResourceLoader.getString(74)
					}, new short[] {
						126, -1, -1, -1
					}, true, null, false, null, null, null, 2);
			menuMode = MENUMODE_CHOICE;
			return;
		}
		showMenu(MENU_ITEMSHOP, new String[] {ResourceLoader.getString(76)}, new short[] {126}, true, null, false, null, null, null, 2);
		menuMode = MENUMODE_RESULT;
	}


	/**
	 * Rebuilds one menu from labels, giving each item its icon and both colors from the same row
	 * of colors.
	 */
	private static void showMenu(int index, String[] labels, short[] icons, boolean dialog, int[][] colors, boolean wrap, int[] widths,
			int[] aligns, int[] sizes, int align)
	{
		menus[index].clear();
		for (int i = 0; i < labels.length; i++)
		{
			short icon = -1;
			if (icons != null)
			{
				icon = icons[i];
			}
			MenuItem item = new MenuItem(labels[i], icon, menus[index], colors != null ? colors[i] : null, colors != null ? colors[i] : null,
					wrap, widths, aligns, sizes, align);
			menus[index].addItem(item);
			// In dialogs, items after index 1 are indented 17 pixels, and item 3 starts with the
			// color pressKey gives an unselected answer.
			if (dialog)
			{
				if (i > 1)
				{
					item.leftMargin = 17;
				}
				if (i > 2)
				{
					menus[index].getItem(i).setProperty(12, 10272511);
				}
			}
		}
		int height;
		// The menu is never taller than listHeight; longer content scrolls.
		if ((height = menus[index].getContentHeight()) > listHeight)
		{
			height = listHeight;
		}
		menus[index].setProperty(13, height);
		menus[index].layout();
	}


	/**
	 * Buys only when the choice dialog is open with item 2 selected; any call closes the dialog.
	 */
	private void confirmUpgrade()
	{
		if (menuMode == MENUMODE_CHOICE && menus[MENU_ITEMSHOP].selectedIndex == 2)
		{
			// Cash falls by the price of the current level before the level rises, so the price
			// matches what the dialog showed.
			cash -= upgradeCosts[selectedPart][currentTuning[selectedPart]];
			currentTuning[selectedPart]++;
			// Part 3 also changes the shown Car model.
			if (selectedPart == 3)
			{
				System.out.println("tuning parts:" + currentTuning[3] + " sm_playerCarModel:" + selectedCar);
				carModels[selectedCar].showModel(currentTuning[3]);
			}
			// The part stays blocked until the next paid finish, and moveSelection(0) redraws the
			// price text.
			partPending[selectedPart] = false;
			GameMidlet.enqueue(30, this);
			moveSelection(0);
		}
		menuMode = MENUMODE_CLOSED;
	}


	public static void drawMenu(int index, Graphics g)
	{
		// The main list is hidden while a dialog is open, and the dialog is not drawn while
		// closed.
		if (index == MENU_ITEMSPARTS && menuMode != MENUMODE_CLOSED || index == MENU_ITEMSHOP && menuMode == MENUMODE_CLOSED)
		{
			return;
		}
		int height = menus[index].getHeight();
		int width = menus[index].getWidth();
		int contentHeight = menus[index].getContentHeight();
		int viewHeight = menus[index].getViewHeight();
		int scroll = menus[index].scrollOffset;
		// Menus are centered on the 240-pixel width; the dialog is also centered within
		// listHeight, while the main list starts at the top.
		int x = 0 + (240 - width >> 1);
		int y = headerHeight + padding + (listHeight - height >> 1);
		if (index == MENU_ITEMSPARTS)
		{
			y = headerHeight + padding;
		}
		if (screenState == STATE_LOADING)
		{
			y = 0 + (RaceScreen.SH >> 2) + 14 + padding;
		}
		else
		{
			int overflow;
			// overflow is how much the menu is taller than its view; the clip hides the padding at
			// the top when scrolled to the top, at the bottom when scrolled to the end, and on
			// both sides in between.
			if ((overflow = height - viewHeight) < 0)
			{
				overflow = 0;
			}
			int clipTop = y - padding;
			int clipSize = height + (padding << 1);
			if (overflow > 0)
			{
				if (scroll == 0)
				{
					clipSize -= padding + (overflow >> 1);
				}
				else if (scroll == contentHeight - viewHeight)
				{
					clipTop += padding + (overflow >> 1);
					clipSize -= padding + (overflow >> 1);
				}
				else
				{
					clipTop += padding + (overflow >> 1);
					clipSize -= (padding << 1) + overflow;
				}
			}
			g.setClip(0, clipTop, 240, clipSize);
			if (index == MENU_ITEMSPARTS)
			{
				// One frame is drawn per row, styled by itemTypes, each row moved down by its
				// height plus the menu's property 14 gap.
				int itemY = headerHeight - scroll + (overflow >> 1);
				for (int i = 0; i < menus[index].getItemCount(); i++)
				{
					MenuItem item;
					int itemHeight = (item = menus[index].getItem(i)).getHeight();
					if (itemTypes[i] == 1)
					{
						drawFrame(0, itemY, 240, itemHeight + (padding << 1), (byte)31, false, 100, 1976898, false, frameTiles, g);
					}
					else if (itemTypes[i] == 2)
					{
						drawFrame(0, itemY, 240, itemHeight + (padding << 1), (byte)31, false, 100, 7554304, false, altFrameTiles, g);
					}
					itemY += itemHeight + menus[index].getProperty(14);
				}
				x = 0 + padding;
				y = headerHeight + padding;
			}
			else if (menus[index].getItemCount() > 0)
			{
				drawFrame(x - padding, y - padding - scroll + (overflow >> 1), width + (padding << 1), contentHeight + (padding << 1), (byte)31, false, 100,
						1976898, true, frameTiles, g);
			}
			else
			{
				g.setColor(10272511);
				g.fillRect(x - padding, y - padding - scroll + (overflow >> 1), width + (padding << 1), contentHeight + (padding << 1));
				g.setColor(0);
				g.fillRect(x - padding + 1, y - padding - scroll + (overflow >> 1) + 1, width + (padding << 1) - 2, contentHeight + (padding << 1) - 2);
			}
		}
		g.setClip(0, 0, 240, 320);
		menus[index].draw(g, x, y);
	}


	private static void drawBackground(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// Title sprite 95 moves down as far as the title is taller than 31, and the title text is
		// centered in the header.
		ResourceLoader.drawSprite(0, 0 + (titleLabel.totalHeight > 31 ? titleLabel.totalHeight - 31 : 0), 95, g);
		int titleY = (headerHeight - titleLabel.totalHeight) >> 1;
		titleLabel.paint(g, 4, titleY, 16777215, 16777215);
		// Screens with their own background skip the tiled fill.
		if (screenState != STATE_SHOP && screenState != STATE_PARTS && screenState != STATE_TITLE && screenState != STATE_UPGRADE)
		{
			fillBackground(0, headerHeight, 240, getFooterY() - headerHeight, g);
		}
	}


	private static void drawTuningBars(Graphics g, byte[] levels, boolean highlight)
	{
		if (screenState == STATE_SHOP)
		{
			// Cash is drawn at the top right with 11 pixels per digit: 4500 has 4 digits, so
			// digits start at 183 and sprite 123 at 170.
			int digits = countDigits(cash);
			int cashX;
			ResourceLoader.drawSprite((cashX = 240 - digits * 11 - 13) - 13, 7, 123, g);
			drawNumber(cashX, 9, cash, digits, digitTiles, g);
		}
		int height = listOffset;
		int top = headerHeight;
		// In the shop the panel is 20 pixels shorter and starts 10 pixels lower.
		if (highlight)
		{
			height -= 20;
			top += 10;
		}
		drawFrame(0, top, panelWidth, height, (byte)31, false, 100, 1976898, false, frameTiles, g);
		// Four rows share the panel height less 10; each bar fill is (barWidth - 2) times level /
		// 4, so a 32-pixel bar at level 2 fills 15 pixels.
		int step = height - 10 >> 2;
		int y = top + (padding + (step >> 1));
		int barWidth = panelWidth - 38 - (padding << 1);
		for (byte i = 0; i < currentTuning.length; i++)
		{
			if (highlight && i == selectedPart)
			{
				if (selectedPartIcons != null)
				{
					ResourceLoader.drawSprite(18, y, selectedPartIcons[i], g);
				}
				else
				{
					drawFrame(8, y - 6, 21, 13, (byte)31, false, 100, 7554304, false, altFrameTiles, g);
					ResourceLoader.drawSprite(18, y, partIcons[i], g);
				}
			}
			else
			{
				ResourceLoader.drawSprite(18, y, partIcons[i], g);
			}
			int fill = (barWidth - 2) * levels[i] / 4;
			g.setColor(1645349);
			g.fillRect(37, y - 5, barWidth, 11);
			if (screenState != STATE_PARTS && !partPending[i])
			{
				g.setColor(10272511);
			}
			else
			{
				g.setColor(10272511);
			}
			g.fillRect(38, y - 5 + 1, fill, 9);
			g.setColor(12506367);
			g.fillRect(38, y - 5 + 1, fill, 1);
			// marks the next purchasable level
			if (highlight && i == selectedPart && levels[i] < 4)
			{
				if (partPending[i])
				{
				}
				g.setColor(2179453);
				g.fillRect(38 + fill, y - 5 + 1, barWidth / 4, 9);
				g.setColor(7308459);
				g.fillRect(38 + fill, y - 5 + 1, barWidth / 4, 1);
			}
			y += step;
		}
	}


	/**
	 * Draws a divider row at top, or below listOffset when top is negative, then the selection
	 * text centered on 120 pixels.
	 */
	private static void drawSelectionInfo(Graphics g, int top, boolean showIcon)
	{
		int y;
		if (top > -1)
		{
			y = top;
		}
		else
		{
			y = 0 + listOffset + 31 + 2;
		}
		for (int x = 0; x < 240; x += 5)
		{
			ResourceLoader.drawSprite(x, y, 93, g);
		}
		y += 13;
		int x = 120 - (itemLabels[0].drawWidth >> 1);
		// In the shop a framed part icon sits left of the text, and the text moves right of it.
		if (showIcon && titleVisible)
		{
			int iconWidth = 19;
			int iconHeight = 11;
			if (highlightPartIcons != null)
			{
				iconWidth = 29;
				iconHeight = 17;
			}
			int frameY = y + (iconHeight >> 2);
			int frameX;
			drawFrame(frameX = 0 + (iconWidth >> 2), frameY, iconWidth + (iconWidth >> 1), iconHeight << 1, (byte)3, true, 100, 1976898, true, frameTiles, g);
			drawFrame(frameX, frameY, iconWidth + (iconWidth >> 1), iconHeight << 1, (byte)28, false, 100, 1976898, false, frameTiles, g);
			int iconY = frameY + iconHeight;
			if (highlightPartIcons == null)
			{
				ResourceLoader.drawSprite(frameX + (iconWidth + (iconWidth >> 1) >> 1), iconY, partIcons[selectedPart], g);
			}
			else
			{
				ResourceLoader.drawSprite(frameX + (iconWidth + (iconWidth >> 1) >> 1), iconY, highlightPartIcons[selectedPart], g);
			}
			x = 0 + (iconWidth << 1);
			y = iconY - iconHeight;
		}
		// the last line is drawn in another color when the part can't be bought now
		if (screenState == STATE_SHOP && (!partPending[selectedPart] || currentTuning[selectedPart] >= 4))
		{
			itemLabels[0].paintRange(g, x, y, 16777215, 16777215, 0, itemLabels[0].lines.length - 1, false);
			itemLabels[0].paintRange(g, x, y, 14227994, 14227994, itemLabels[0].lines.length - 1, itemLabels[0].lines.length, false);
			return;
		}
		itemLabels[0].paint(g, x, y, 16777215, 16777215);
	}


	/**
	 * Empties the queue so no old message appears on the next screen.
	 */
	public static void clearMessageQueue()
	{
		while (queueSize > 0)
		{
			dropMessage();
		}
	}


	/**
	 * Removes the head by shifting the rest down one slot.
	 */
	private static void dropMessage()
	{
		if (queueSize > 0)
		{
			for (int i = 1; i < queueSize; i++)
			{
				queueMessageIds[i - 1] = queueMessageIds[i];
				queueIcons[i - 1] = queueIcons[i];
				queuePartIndices[i - 1] = queuePartIndices[i];
			}
			queueSize--;
		}
	}


	/**
	 * Shows the head as a one-message dialog and removes it; a message with no icon gets its
	 * partInfo name as a prefix.
	 */
	public static void showNextMessage()
	{
		if (queueSize > 0)
		{
			showMenu(MENU_ITEMSHOP, new String[] {
						(queueIcons[0] > -1 ? "" : ResourceLoader.getString(partInfo[queuePartIndices[0]][0]) + ": ")
						+ ResourceLoader.getString(queueMessageIds[0])
					}, new short[] {queueIcons[0]}, true, null, false, null, null, null, 2);
			menuMode = MENUMODE_RESULT;
			dropMessage();
		}
	}


	/**
	 * Queues a message with the icon from partInfo[partIndex]; queueSize never goes above five.
	 */
	public static void enqueueMessage(int messageId, int partIndex)
	{
		queueMessageIds[queueSize] = (short)messageId;
		queueIcons[queueSize] = partInfo[partIndex][2];
		queuePartIndices[queueSize] = (short)partIndex;
		// when full, the last slot is overwritten
		if (queueSize < queueMessageIds.length - 1)
		{
			queueSize++;
		}
	}
}
