/*
 * Models one race car: it loads the car's M3G scene from a resource, sets its handling from power,
 * grip and brake values, and each frame turns steering into speed, heading and a position moved
 * along the level's waypoint track. tick(dt) runs a frame in a fixed order: steering and off-road
 * checks, speed, velocity decay, movement with wall collision, lap and progress bookkeeping, drift
 * drag, wheel animation and corner classification. load must run before the car is driven, since
 * it builds carGroup, the wheel and body meshes and the overlay sprites that tick and the overlay
 * setters use. Some state is static and so shared by every car: the overlay Appearance, the drift
 * start stamp stateTime and lastLapMs; movement and collision also write into MathUtil's shared
 * scratch arrays.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class Car extends Body {
	/**
	 * Positions of the first overlay pair (hudImage sprites) for car ids 53 to 56; load mirrors x,
	 * putting sprite 0 at -x and sprite 1 at +x in carGroup's space.
	 */
	public static final float[] overlayPos53A = { 46.0F, -159.0F, 6.0F };
	public static final float[] overlayPos54A = { 45.0F, -155.0F, 6.0F };
	public static final float[] overlayPos55A = { 37.0F, -140.0F, 8.0F };
	public static final float[] overlayPos56A = { 37.0F, -123.0F, 8.0F };

	/**
	 * Positions of the second overlay pair (nitroPng sprites), placed with the same x mirroring
	 * for the same four car ids.
	 */
	public static final float[] overlayPos53B = { 7.0F, -168.0F, -27.0F };
	public static final float[] overlayPos54B = { 35.0F, -158.0F, -27.0F };
	public static final float[] overlayPos55B = { 26.0F, -140.0F, -20.0F };
	public static final float[] overlayPos56B = { 4.0F, -134.0F, -17.0F };

	public boolean boosting;
	public boolean clearingRoad;
	public boolean superBoost;
	/**
	 * Remaining boost in milliseconds; update counts it down by dt*1000 while boosting, and
	 * setBoosting(false) refills it to 5000.
	 */
	public int boostTimeMs = 5000;
	public boolean nitroActive;
	public float spawnOffset;
	/**
	 * Set to 3 by resetState.
	 */
	public int nitroCharges;
	/**
	 * Per-key flags for keys 0 and 1, set by setInputHeld; setInput reads a flag once and clears
	 * it.
	 */
	private boolean[] inputHeld = new boolean[2];
	/**
	 * Static, so every car's overlay sprites share one additive-blended Appearance; load creates
	 * it only while it is null, and dispose nulls it so the next load builds a new one.
	 */
	public static Appearance sharedAppearance = null;
	/**
	 * Five fractions of speedStep, built by configure only in MODE_RACING; stays null otherwise.
	 */
	public float[] speedSteps;
	/**
	 * Acceleration per speed band from configure, despite the name: update adds the chosen entry
	 * times dt to speed. Slow bands get larger values because each is maxSpeed divided by a rising
	 * breakpoint.
	 */
	public float[] speedLimits;
	/**
	 * Width of one speed band, maxSpeed divided by the band count; getCurrentSpeedLimit divides
	 * |speed| by it.
	 */
	public float speedStep;
	public float minSpeed;
	/**
	 * 1/maxSpeed, kept so updateSteer can scale steering by speed with a multiply.
	 */
	public float invMaxSpeed;
	/**
	 * Rate per second at which slipFactor grows while steering; 0.3 at grip 100.
	 */
	public float steerRate;
	public float maxSpeed;
	public int lapTime;
	public static int lastLapMs = 0;
	/**
	 * Deceleration applied by update while speedLocked, 1.5 times the slowest band's acceleration.
	 */
	public float brakeDecel;
	/**
	 * Deceleration applied by update while braking with steering held.
	 */
	public float dragRate;
	/**
	 * Multiplier on steering input while braking, scaled further by speed in updateSteer.
	 */
	public float driftFactor;
	/**
	 * Visual steering lean kept near [-5, 5]; updateDrift ramps it with the steering value and
	 * turns it into speed loss.
	 */
	public float steerAngle = 0.0F;
	/**
	 * Divisors giving each band's acceleration: with maxSpeed 130 and brake 100, band 0 gets
	 * 130/16*1.15*10 = 93.4 and band 4 gets 130/95*11.5 = 15.7.
	 */
	private static final float[] speedBreakpoints = { 16.0F, 48.0F, 65.0F, 78.0F, 95.0F };
	/**
	 * Handling tables indexed by upgrade level 0 to 4, passed to configure by configureFromTables;
	 * gripTable and brakeTable use the same indexing.
	 */
	public static final float[] powerTable = { 75.0F, 90.0F, 100.0F, 110.0F, 115.0F };
	public static final float[] gripTable = { 80.0F, 90.0F, 100.0F, 110.0F, 125.0F };
	public static final float[] brakeTable = { 80.0F, 90.0F, 100.0F, 110.0F, 125.0F };
	/**
	 * Static RaceHud.getTimeMs() stamp of when steering began during braking, or -1; setInput
	 * scores the elapsed time when braking ends with it above 0.
	 */
	public static int stateTime;
	/**
	 * Heading bookkeeping while braking: setBraking sets all three to the wrapped heading,
	 * updateSteer adds steering to angleTarget, applyMovement moves along angleCurrent and
	 * updateDrift computes bounds at angleTarget.
	 */
	public float angleStart;
	public float angleCurrent;
	public float angleTarget;
	/**
	 * Set by setBraking; while true the car moves along the angles above instead of its heading,
	 * steering is amplified and onOffTrack does nothing.
	 */
	public boolean braking = false;
	public int carId;
	/**
	 * Set by bounceOffWall when the hit wall segment is listed as a drop; applyMovement then lets
	 * the car sink instead of moving it along the track, until onOffTrack or resetState clears it.
	 */
	public boolean onRamp = false;
	/**
	 * Speed band chosen by the last getCurrentSpeedLimit call, 0 to 4.
	 */
	public int speedIndex = 0;
	/**
	 * Set by updateCornerState: 0 between corners, 1 to 4 for the coming corner's angle, from
	 * sharp negative to sharp positive.
	 */
	public int cornerType;
	/**
	 * Index into level.pathPoints, which the code reads as groups of three; pathIndex % 3 is the
	 * slot within a group.
	 */
	public int pathIndex;
	/**
	 * Signed angle in degrees between the two legs of the current path group, from
	 * MathUtil.signedAngle.
	 */
	public float headingDelta = 0.0F;
	/**
	 * Two sprites each, created by load and added to or removed from carGroup by setOverlay1 and
	 * setOverlay2; the Shown flags record which pairs are attached.
	 */
	private Sprite3D[] overlaySprites1 = null;
	private Sprite3D[] overlaySprites2 = null;
	public boolean sprites1Shown = false;
	public boolean sprites2Shown = false;
	/**
	 * Signed distance from the line prevWaypoint to targetWaypoint, negated when sideOfLine
	 * reports the positive side; its sign picks which wall checkSegments tests and its size drives
	 * updateSkid.
	 */
	public float lateralOffset = 0.0F;
	/**
	 * Distance along the track that compareTo uses to order cars; frozen once lapDone is set.
	 */
	public float segmentProgress = 0.0F;
	public boolean skidding = false;
	/**
	 * Starts at 1 in resetState; updateLap increments it on each completed circuit.
	 */
	public int lapCount;
	private boolean steerLeftHeld = false;
	public int portalIndex;
	public int triggerIndex;
	public int itemIndex;
	/**
	 * -1 until placeOnTrack or updateWaypoint picks them; prevWaypoint is the waypoint before
	 * targetWaypoint, or equal to it at waypoint 0 on a level with hasMode 1.
	 */
	public int targetWaypoint = -1;
	public int prevWaypoint = -1;
	public boolean lapDone;
	private Mesh[] bodyMeshes;
	private Mesh[] wheelMeshes;
	public World world;
	private boolean steerRightHeld = false;
	private float wheelRotation = 0.0F;
	private float slipFactor = 0.0F;
	/**
	 * Set in order as prevWaypoint reaches the checkpoint indexes; a lap counts only after both.
	 */
	public boolean checkpoint1Passed = false;
	public boolean checkpoint2Passed = false;
	/**
	 * -666 until placeOnTrack sets them to a third and two thirds of the waypoint count, so no
	 * waypoint matches before then.
	 */
	private int checkpoint1Index = -666;
	private int checkpoint2Index = -666;
	/**
	 * While true, update stops adding acceleration and brakes by brakeDecel instead, boosting is
	 * cancelled and, in racing mode, the first overlay pair shows while the car still moves
	 * forward.
	 */
	public boolean speedLocked;
	public float steerInput = 0.0F;
	public int slot = -1;

	public int controlIndex;
	/**
	 * Counts down by dt in tick and stops at 0.
	 */
	public float cooldownTimer = 0.0F;
	/**
	 * Steering value from setInput: the pressed value when exactly one of the two steer keys is
	 * held, else 0.
	 */
	public float throttle = 0.0F;
	/**
	 * World-space velocity, heading direction times speed, computed by applyMovement and zeroed by
	 * bounceOffWall.
	 */
	public final float[] moveVector = new float[2];
	public int laneIndex;
	// partInfo row of the driver, named in race notices; 666 is the player
	public int nameId;
	// RaceHud.getTimeMs() from which the next nitro may start
	public int nitroReadyTime;

	/**
	 * Copies made by loadObjects; load searches them for the World.
	 */
	private Object3D[] loadedObjects = null;

	/**
	 * No bounds check; getCurrentSpeedLimit clamps the index before calling.
	 */
	public float getSpeedLimit(int index) {
		return this.speedLimits[index];
	}

	/**
	 * The offset is measured from the waypoint segment the car is on, so it is 0 when both
	 * waypoint indexes are equal and no segment exists.
	 */
	public final void updateLateralOffset(float[] position) {
		float[] from;
		float[] to;
		if (this.prevWaypoint != this.targetWaypoint) {
			from = new float[] { waypoints[this.prevWaypoint][0], waypoints[this.prevWaypoint][1] };
			to = new float[] { waypoints[this.targetWaypoint][0], waypoints[this.targetWaypoint][1] };
			this.lateralOffset = MathUtil.distanceToLine(position, from, to);
			float side = MathUtil.sideOfLine(from[0], from[1], to[0], to[1], position[0], position[1]);
			if (side > 0.0F) {
				this.lateralOffset = -this.lateralOffset;
			}

		} else {
			this.lateralOffset = 0.0F;
		}
	}

	/**
	 * From level.scale up to level.offset of |lateralOffset| the car is past the road edge: it
	 * loses 30% of its speed per second and is flagged skidding. At level.offset or beyond, or
	 * once past level.scale and sunk below z -60, onOffTrack puts it back on the track.
	 */
	public final void updateSkid(float dt) {
		float offset = Math.abs(this.lateralOffset);
		this.skidding = false;
		if (offset >= this.level.scale) {
			if (offset >= this.level.offset || this.getPosition()[2] < -60.0F) {
				this.onOffTrack();
				return;
			}

			// The loss is skipped when it would leave |speed| at 30 or less: at speed 100 and dt
			// 0.05 it takes 1.5, to 98.5, but at 30.2 it would give 29.75, so speed stays.
			float loss = this.speed * dt * 0.3F;
			if (Math.abs(this.speed - loss) > 30.0F) {
				this.speed -= loss;
			}

			this.skidding = true;
		}

	}

	/**
	 * Picks the band by truncating |speed| / speedStep and clamping to the last band; with
	 * speedStep 26, speed 60 gives band 2 and speed 150 gives 5, clamped to 4. Returns 0 before
	 * configure has run.
	 */
	public final float getCurrentSpeedLimit() {
		if (this.speedLimits == null) {
			return 0.0F;
		} else {
			int index;
			if ((index = (int) (Math.abs(this.speed) / this.speedStep)) < 0) {
				index = 0;
			} else if (index >= this.speedLimits.length) {
				index = this.speedLimits.length - 1;
			}

			this.speedIndex = index;
			float limit = this.getSpeedLimit(index);
			return limit;
		}
	}

	/**
	 * Drops the car's scene references; nulling the static sharedAppearance affects every car, and
	 * the next load recreates it.
	 */
	public final void dispose() {
		RaceScreen.clearGroup(this.carGroup);
		this.carGroup = null;
		this.wheelMeshes = null;
		int i;
		if (this.overlaySprites1 != null) {
			for (i = 0; i < this.overlaySprites1.length; ++i) {
				this.overlaySprites1[i] = null;
			}
		}

		this.overlaySprites1 = null;
		if (this.overlaySprites2 != null) {
			for (i = 0; i < this.overlaySprites2.length; ++i) {
				this.overlaySprites2[i] = null;
			}
		}

		this.overlaySprites2 = null;
		sharedAppearance = null;
		this.loadedObjects = null;
	}

	/**
	 * Projects the car onto the segment toward targetWaypoint, giving minus the distance still
	 * left to the target, then adds the level's segmentLengths entry for prevWaypoint. With prev
	 * (0,0), target (10,0) and the car at (4,0), the projection gives -6.
	 */
	public final void updateTrackPosition() {
		if (!this.lapDone) {
			this.segmentProgress = level.segmentLengths[level.segmentLengths.length - 1] * (float) (this.lapCount - 1);
			float[] position = this.getPosition();
			float dx = waypoints[this.prevWaypoint][0] - waypoints[this.targetWaypoint][0];
			float dy = waypoints[this.prevWaypoint][1] - waypoints[this.targetWaypoint][1];
			this.segmentProgress = -(((position[0] - waypoints[this.targetWaypoint][0]) * dx
					+ (position[1] - waypoints[this.targetWaypoint][1]) * dy) / MathUtil.sqrt(dx * dx + dy * dy));
			// The segment length is left out on the way to waypoint 0 until the second checkpoint
			// has been passed.
			if (this.targetWaypoint != 0 || this.checkpoint2Passed) {
				this.segmentProgress += level.segmentLengths[this.prevWaypoint];
			}

		}
	}

	public final float getVelocity() {
		return this.speed;
	}

	/**
	 * Takes the objects ResourceLoader holds for the id and replaces loadedObjects with
	 * RaceScreen.duplicateObject of each.
	 */
	public final Object3D[] loadObjects(int resourceId) {
		Object3D[] source = (Object3D[]) ResourceLoader.getLoadedObject(resourceId);
		this.loadedObjects = null;
		this.loadedObjects = new Object3D[source.length];

		for (int i = 0; i < this.loadedObjects.length; ++i) {
			this.loadedObjects[i] = RaceScreen.duplicateObject(source[i]);
		}

		return this.loadedObjects;
	}

	/**
	 * Sets MODE_START before loading, so load creates no nitro overlay sprites, and applies fog to
	 * the meshes.
	 */
	public final void loadAndSetMode(int carId, int slot, boolean withDecal) throws Exception {
		this.mode = MODE_START;
		this.load(carId, slot, withDecal, true);
	}

	/**
	 * Loads without fog and keeps the current mode.
	 */
	public final void loadOnly(int carId, int slot, boolean withDecal) throws Exception {
		this.load(carId, slot, withDecal, false);
	}

	/**
	 * Builds the car from resource carId: finds the World, collects meshes by user ID, prepares
	 * overlays, detaches carGroup, keeps or drops a decal mesh, optionally fogs the meshes, then
	 * stores slot and resets state. When hudImage, or nitroPng in racing mode, is loaded, carId
	 * must be 53 to 56, because only those ids have overlay positions.
	 */
	public final void load(int carId, int slot, boolean withDecal, boolean withFog) throws Exception {
		this.carId = carId;
		this.loadedObjects = null;
		this.loadedObjects = loadObjects(carId);
		if (this.loadedObjects == null) {
			throw new Exception("Loading car resource failed!");
		}
		this.world = null;

		for (int i = 0; i < this.loadedObjects.length; ++i) {
			if (this.loadedObjects[i] instanceof World) {
				this.world = (World) this.loadedObjects[i];
				break;
			}
		}

		if (this.world == null) {
			throw new Exception(new StringBuffer().append("no m_world in resourceID ").append(carId).toString());
		}
		RaceScreen.setPolygonModes(this.world, RaceScreen.displayEnabled);
		// Body variants use user IDs 26 to 29 in slots 1 to 4; slot 0 stays null, so showModel(0)
		// hides all of them.
		this.bodyMeshes = new Mesh[5];
		this.bodyMeshes[0] = null;

		for (int i = 1; i < this.bodyMeshes.length; ++i) {
			this.bodyMeshes[i] = (Mesh) this.world.find(26 + i - 1);
		}

		if (this.wheelMeshes == null) {
			this.wheelMeshes = new Mesh[4];
		}

		// User IDs 20 to 24 are the car group and the four wheels; World.find returns null for an
		// ID that is absent.
		this.carGroup = (Group) this.world.find(20);
		this.wheelMeshes[1] = (Mesh) this.world.find(21);
		this.wheelMeshes[0] = (Mesh) this.world.find(22);
		this.wheelMeshes[2] = (Mesh) this.world.find(23);
		this.wheelMeshes[3] = (Mesh) this.world.find(24);
		if (this.carGroup != null) {
			// Scales the model to 1/16 of its resource size.
			this.carGroup.scale(0.0625F, 0.0625F, 0.0625F);
		}

		this.showModel(0);

		// Built once and shared: additive blending, depth test and depth write on, alpha write
		// off.
		if (sharedAppearance == null) {
			Appearance appearance = new Appearance();
			CompositingMode compositing;
			(compositing = new CompositingMode()).setAlphaWriteEnable(false);
			compositing.setDepthWriteEnable(true);
			compositing.setDepthTestEnable(true);
			compositing.setBlending(CompositingMode.ALPHA_ADD);
			appearance.setCompositingMode(compositing);
			sharedAppearance = appearance;
		}

		float[] overlay1Pos = null;
		float[] overlay2Pos = null;
		switch (this.carId) {
		case 53:
			overlay1Pos = overlayPos53A;
			overlay2Pos = overlayPos53B;
			break;
		case 54:
			overlay1Pos = overlayPos54A;
			overlay2Pos = overlayPos54B;
			break;
		case 55:
			overlay1Pos = overlayPos55A;
			overlay2Pos = overlayPos55B;
			break;
		case 56:
			overlay1Pos = overlayPos56A;
			overlay2Pos = overlayPos56B;
			break;
		default:
			break;
		}

		// Overlay sprites are created only when their image exists; setOverlay1 and setOverlay2
		// dereference these arrays, so showing a pair needs its image to have been loaded.
		if (RaceScreen.hudImage != null) {
			this.overlaySprites1 = new Sprite3D[2];

			for (int i = 0; i < this.overlaySprites1.length; ++i) {
				this.overlaySprites1[i] = new Sprite3D(true, RaceScreen.hudImage, sharedAppearance);
				this.overlaySprites1[i].setScale(30.0F, 30.0F, 30.0F);
				this.overlaySprites1[i].setTranslation(
						i == 0 ? -overlay1Pos[0] : overlay1Pos[0], overlay1Pos[1], overlay1Pos[2]);
				this.overlaySprites1[i].setRenderingEnable(true);
			}
		}

		// The second pair is created only in MODE_RACING, so loadAndSetMode, which sets MODE_START
		// first, does not create it.
		if (RaceScreen.nitroPng != null && this.mode == MODE_RACING) {
			this.overlaySprites2 = new Sprite3D[2];

			for (int i = 0; i < this.overlaySprites2.length; ++i) {
				this.overlaySprites2[i] = new Sprite3D(true, RaceScreen.nitroPng, sharedAppearance);
				this.overlaySprites2[i].setScale(40.0F, 40.0F, 40.0F);
				this.overlaySprites2[i].setTranslation(
						i == 0 ? -overlay2Pos[0] : overlay2Pos[0], overlay2Pos[1], overlay2Pos[2]);
				this.overlaySprites2[i].setRenderingEnable(true);
			}
		}

		if (this.carGroup != null) {
			Group parent;
			// Detaches carGroup from the loaded World so attach can later add it to the level's
			// world or another group.
			if ((parent = (Group) this.carGroup.getParent()) != null) {
				parent.removeChild(this.carGroup);
			}

			// User ID 25 is kept with decal texturing and an alpha cut at 0.5, or removed from its
			// parent when withDecal is false. The texture call assumes the mesh's appearance has
			// texture 0.
			if (withDecal) {
				Mesh mesh;
				Appearance appearance;
				if ((appearance = (mesh = (Mesh) this.world.find(25)).getAppearance(0)) == null) {
					appearance = new Appearance();
				}

				CompositingMode compositing;
				if ((compositing = appearance.getCompositingMode()) == null) {
					compositing = new CompositingMode();
				}

				Texture2D texture;
				(texture = appearance.getTexture(0)).setBlending(Texture2D.FUNC_DECAL);
				appearance.setTexture(0, texture);
				compositing.setBlending(CompositingMode.ALPHA);
				compositing.setAlphaThreshold(0.5F);
				appearance.setCompositingMode(compositing);
				mesh.setAppearance(0, appearance);
			} else {
				Node node;
				Group meshParent;
				if ((node = (Mesh) this.world.find(25)) != null
						&& (meshParent = (Group) node.getParent()) != null) {
					meshParent.removeChild(node);
				}
			}
		}

		// Pass 0 covers the wheels and pass 1 the body variants; each non-null mesh gets a
		// duplicate of its Appearance, or a new one, with linear fog from 125 to 0 and the decal
		// texture and additive compositing settings below.
		if (withFog && this.wheelMeshes != null) {
			for (int pass = 0; pass < 2; ++pass) {
				Mesh[] meshes;
				if (pass == 0) {
					meshes = this.wheelMeshes;
				} else {
					meshes = this.bodyMeshes;
				}

				for (int i = 0; i < meshes.length; ++i) {
					Mesh mesh;
					if ((mesh = meshes[i]) != null) {
						Appearance original = mesh.getAppearance(0);
						Appearance appearance;
						if (original == null) {
							appearance = new Appearance();
						} else {
							appearance = (Appearance) original.duplicate();
						}

						Fog fog;
						(fog = new Fog()).setLinear(125.0F, 0.0F);
						fog.setColor(655370);
						appearance.setFog(fog);
						CompositingMode compositing;
						if ((compositing = appearance.getCompositingMode()) == null) {
							compositing = new CompositingMode();
						}

						Texture2D texture;
						(texture = appearance.getTexture(0)).setBlending(Texture2D.FUNC_DECAL);
						appearance.setTexture(0, texture);
						compositing.setBlending(CompositingMode.ALPHA_ADD);
						compositing.setAlphaWriteEnable(true);
						compositing.setAlphaThreshold(0.3F);
						appearance.setCompositingMode(compositing);
						mesh.setAppearance(0, appearance);
					}
				}
			}
		}

		this.slot = slot;
		this.resetState();
	}

	/**
	 * Enables rendering of the body variant at index model and disables every other non-null
	 * variant; 0 hides all, since slot 0 is null.
	 */
	public final void showModel(int model) {
		if (this.bodyMeshes != null) {
			for (int i = 0; i < this.bodyMeshes.length; ++i) {
				if (this.bodyMeshes[i] != null) {
					if (i == model) {
						this.bodyMeshes[i].setRenderingEnable(true);
					} else {
						this.bodyMeshes[i].setRenderingEnable(false);
					}
				}
			}

		}
	}

	/**
	 * Unlike showModel this is permanent: other variants are removed from the scene and their
	 * slots nulled, so later showModel calls cannot bring them back.
	 */
	public final void keepOnlyModel(int model) {
		if (this.bodyMeshes != null) {
			this.showModel(model);

			for (int i = 0; i < this.bodyMeshes.length; ++i) {
				if (i != model && this.bodyMeshes[i] != null) {
					this.bodyMeshes[i].setRenderingEnable(false);
					((Group) this.world).removeChild(this.bodyMeshes[i]);
					// Both the world and carGroup are asked to drop the mesh, so it is detached
					// whichever one is its parent.
					this.carGroup.removeChild(this.bodyMeshes[i]);
					this.bodyMeshes[i] = null;
				}
			}

		}
	}

	/**
	 * Derives all handling from three percentages. With power, grip and brake at 100: maxSpeed
	 * 130, band accelerations 93.4, 31.1, 23, 19.2 and 15.7, speedStep 26, minSpeed -65,
	 * brakeDecel 140.2, dragRate 37.1 and steerRate 0.3.
	 */
	public final void configure(float power, float grip, float brake) {
		this.maxSpeed = 130.0F * power / 100.0F;
		// The brake percentage raises every band's acceleration: brake 100 gives a factor of 1.15.
		float factor = (brake + 15.0F) / 100.0F;
		this.speedLimits = new float[speedBreakpoints.length];

		for (int i = 0; i < this.speedLimits.length; ++i) {
			this.speedLimits[i] = this.maxSpeed / speedBreakpoints[i] * factor * 10.0F;
		}

		this.speedStep = this.maxSpeed / (float) this.speedLimits.length;
		this.minSpeed = -(this.maxSpeed / 2.0F);
		this.invMaxSpeed = 1.0F / this.maxSpeed;
		if (this.mode == MODE_RACING) {
			this.speedSteps = new float[] { 1.0F * this.speedStep / 9.0F, 2.0F * this.speedStep / 9.0F, 3.0F * this.speedStep / 9.0F, 4.0F * this.speedStep / 9.0F, 5.0F * this.speedStep / 7.0F };
		}

		this.brakeDecel = this.speedLimits[0] * 1.5F;
		this.dragRate = this.maxSpeed / 3.5F;
		this.driftFactor = 5.0F;
		this.steerRate = 0.3F * grip / 100.0F;
	}

	/**
	 * Looks up each level in its table and, when upgraded, raises all three by 20%; power level 2
	 * upgraded is 120, so maxSpeed becomes 156.
	 */
	public final void configureFromTables(int powerLevel, int gripLevel, int brakeLevel, boolean upgraded) {
		float multiplier = 1.0F;
		if (upgraded) {
			multiplier = 1.2F;
		}

		this.configure(powerTable[powerLevel] * multiplier, gripTable[gripLevel] * multiplier, brakeTable[brakeLevel] * multiplier);
	}

	public final void setVisible(boolean visible) {
		if (this.carGroup != null) {
			this.carGroup.setRenderingEnable(visible);
		}
	}

	/**
	 * True when the car's facing has a negative dot product with the segment from prevWaypoint to
	 * targetWaypoint, pointing more than 90 degrees away from it; false when there is no segment.
	 */
	public final boolean isMovingBackward() {
		if (this.targetWaypoint == this.prevWaypoint) {
			return false;
		} else {
			float dx = waypoints[this.targetWaypoint][0] - waypoints[this.prevWaypoint][0];
			float dy = waypoints[this.targetWaypoint][1] - waypoints[this.prevWaypoint][1];
			float[] direction = this.getDirection();
			if (dx * direction[0] + dy * direction[1] < 0.0F) {
				return true;
			} else {
				return false;
			}
		}
	}

	public float getMaxSpeed() {
		return this.maxSpeed;
	}

	public final Node getNode() {
		return this.carGroup;
	}

	// the model faces +y, so the node turns 90 degrees less than the direction angle -heading
	public final float getRotation() {
		return -90.0F - this.heading;
	}

	// turns the car to the garage angle (the turntable's setOrientation angle)
	public final void setRotation(float angle) {
		this.setHeading(-90.0F - angle);
	}

	/**
	 * Removes carGroup from the level's world and drops the track references that placement and
	 * movement read.
	 */
	public final void release() {
		this.waypoints = null;
		this.innerPath = null;
		this.outerPath = null;
		if (this.level != null) {
			this.level.removeFromWorld(this.carGroup);
		}

		this.level = null;
	}

	/**
	 * Returns the car to a standing start and also resets the static stateTime every car shares.
	 * The overlay calls do nothing when both pairs are already hidden, as they are right after
	 * load.
	 */
	public void resetState() {
		stateTime = -1;
		this.spawnOffset = -15.0F;
		this.nitroCharges = 3;
		this.nitroActive = false;
		this.boosting = false;
		this.clearingRoad = false;
		this.superBoost = false;
		this.braking = false;
		this.onRamp = false;
		this.segmentProgress = 0.0F;
		this.lapDone = false;
		this.speed = 0.0F;
		this.speedIndex = 0;
		this.tiltAngle = 0.0F;
		this.throttle = 0.0F;
		this.steerLeftHeld = false;
		this.steerRightHeld = false;
		this.steerInput = 0.0F;
		this.heading = 0.0F;
		this.speedLocked = false;
		this.controlIndex = 0;
		this.slipFactor = 0.2F;
		this.lapCount = 1;
		this.skidding = false;
		this.lateralOffset = 0.0F;
		this.portalIndex = -1;
		this.lapTime = -1;
		this.triggerIndex = -1;
		this.itemIndex = -1;
		if (this.level != null) {
			this.initTrack(this.level);
		}

		this.setOverlay1(false);
		this.setOverlay2(false);
		this.cornerType = 0;
		this.pathIndex = 0;
	}

	/**
	 * Respawns the car at prevWaypoint, 3.125 high and facing targetWaypoint, with all motion
	 * zeroed, then re-finds every level index from the new position. Does nothing while braking.
	 */
	public final void onOffTrack() {
		if (!this.braking) {
			this.braking = false;
			this.onRamp = false;
			this.carGroup.setTranslation(waypoints[this.prevWaypoint][0], waypoints[this.prevWaypoint][1], 3.125F);
			short[] target = waypoints[this.targetWaypoint];
			short[] previous = waypoints[this.prevWaypoint];
			float dx = target[0] - previous[0];
			// atan2 in radians times 57.29578 gives degrees; the sign is flipped to match the
			// heading convention bounceOffWall also uses.
			this.heading = -(MathUtil.atan2(target[1] - previous[1], dx) * 57.29578F);
			super.velocity[0] = 0.0F;
			super.velocity[1] = 0.0F;
			super.impulse[0] = 0.0F;
			super.impulse[1] = 0.0F;
			this.slipFactor = 0.0F;
			this.speed = 0.0F;
			this.speedIndex = 0;
			float[] position = this.getPosition();
			if (this.level.triggers != null) {
				this.triggerIndex = MathUtil.findIndex(this.level.triggers, position, this.level.hasMode);
			}

			if (this.level.items != null) {
				this.itemIndex = MathUtil.findIndex(this.level.items, position, this.level.hasMode);
			}

			if (this.level.controlPoints != null) {
				this.controlIndex = MathUtil.findIndex(this.level.controlPoints, position, this.level.hasMode);
			}

			if (this.level.pathPoints != null) {
				this.pathIndex = MathUtil.findIndex(this.level.pathPoints, position, this.level.hasMode);
				// A path index in the third slot of a group moves on to the first slot of the next
				// group, since updateCornerState only tracks the first two slots.
				if (this.pathIndex % 3 == 2) {
					this.pathIndex = MathUtil.wrapIndex(this.pathIndex + 1, this.level.pathPoints.length);
				}
			}

			if (this.level.portals != null) {
				this.portalIndex = MathUtil.findIndex(this.level.portals, position, this.level.hasMode);
			}

		}
	}

	/**
	 * Attaches carGroup to group, or to the level's world when group is null, then sets heading
	 * and position and refreshes bounds.
	 */
	public final void placeAt(float[] position, float heading, Group group) {
		this.attach(group);
		this.heading = heading;
		if (this.carGroup != null) {
			this.carGroup.setTranslation(position[0], position[1], position[2]);
		}

		this.updateBounds();
	}

	/**
	 * Starts the car at its grid slot's zone with the level's start heading and picks its first
	 * indexes. With 30 waypoints the checkpoints fall at waypoints 10 and 20.
	 */
	public final void placeOnTrack() {
		this.checkpoint1Passed = false;
		this.checkpoint2Passed = false;
		this.checkpoint1Index = waypoints.length / 3;
		this.checkpoint2Index = waypoints.length / 3 * 2;
		this.placeAt(new float[] { this.level.zones[this.slot][0], this.level.zones[this.slot][1], 3.125F }, this.level.heading, null);
		float[] position = this.getPosition();
		if (this.level.pathPoints != null) {
			this.targetWaypoint = MathUtil.findIndex(this.level.pathPoints, position, this.level.hasMode);
			// On a level with hasMode 1, starting toward waypoint 0 leaves both indexes at 0, so
			// there is no segment behind the car.
			if (this.targetWaypoint == 0 && this.level.hasMode == 1) {
				this.prevWaypoint = 0;
			} else {
				this.prevWaypoint = MathUtil.wrapIndex(this.targetWaypoint - 1, waypoints.length);
			}
		}

		if (this.level.triggers != null) {
			this.triggerIndex = MathUtil.findIndex(this.level.triggers, position, this.level.hasMode);
		}

		if (this.level.items != null) {
			this.itemIndex = MathUtil.findIndex(this.level.items, position, this.level.hasMode);
		}

		if (this.level.portals != null) {
			this.portalIndex = MathUtil.findIndex(this.level.portals, position, this.level.hasMode);
		}

		if (this.level.pathPoints != null) {
			this.pathIndex = MathUtil.findIndex(this.level.pathPoints, position, this.level.hasMode);
			if (this.pathIndex % 3 == 2) {
				this.pathIndex = MathUtil.wrapIndex(this.pathIndex + 1, this.level.pathPoints.length);
			}
		}

		if (this.level.controlPoints != null) {
			this.controlIndex = MathUtil.findIndex(this.level.controlPoints, position, this.level.hasMode);
		}

		if (this.mode == MODE_START) {
			DebugConsole.log(new StringBuffer().append("     START : ").append(this.controlIndex).toString());
		}

	}

	/**
	 * A lap needs prevWaypoint to reach checkpoint 1, then checkpoint 2, then the index in
	 * level.mode. Since lapCount starts at 1, the first completed circuit sets lapDone and freezes
	 * lapTime and the static lastLapMs at the race time.
	 */
	public final void updateLap() {
		if (!this.checkpoint1Passed) {
			if (this.prevWaypoint == this.checkpoint1Index) {
				this.checkpoint1Passed = true;
			}
		} else if (!this.checkpoint2Passed && this.prevWaypoint == this.checkpoint2Index) {
			this.checkpoint2Passed = true;
		}

		if (this.prevWaypoint == this.level.mode && this.checkpoint2Passed) {
			this.checkpoint1Passed = false;
			this.checkpoint2Passed = false;
			++this.lapCount;
			// In racing mode the race time is saved as the level's best when none is stored (0) or
			// it beats the stored one.
			if (this.mode == MODE_RACING
					&& (GameState.bestTimes[RaceScreen.levelIndex] == 0
							|| GameState.bestTimes[RaceScreen.levelIndex] > RaceScreen.raceTime)) {
				GameState.bestTimes[RaceScreen.levelIndex] = RaceScreen.raceTime;
				RaceHud.bestTime = RaceScreen.raceTime;
			}

			if (this.lapCount > 1) {
				this.setOverlay1(true);
				this.lapDone = true;
				lastLapMs = this.lapTime = RaceScreen.raceTime;
			}
		}

	}

	/**
	 * Cuts velocity by 20% per call regardless of dt and zeros it below 1; from 10 it reaches 0 on
	 * the eleventh call, when 1.07 becomes 0.86.
	 */
	public final void decayVelocity() {
		int axis = 0;

		while (axis < 2) {
			super.velocity[axis] *= 0.8F;
			if (Math.abs(super.velocity[axis]) < 1.0F) {
				super.velocity[axis] = 0.0F;
			}

			++axis;
		}

	}

	/**
	 * Only during the first lap: walks level.pathPoints in groups of three and, on reaching a
	 * group's first point, classifies the corner its three points make. Skipped at path index 0
	 * after the second checkpoint on a hasMode 1 level.
	 */
	public final void updateCornerState() {
		if (this.level.pathPoints != null && this.lapCount <= 1
				&& (this.pathIndex != 0 || !this.checkpoint2Passed || this.level.hasMode != 1)) {
			// A third-slot index returns without change; onOffTrack and placeOnTrack move such
			// indexes on to the next group.
			int phase = this.pathIndex % 3;
			short[] start = this.level.pathPoints[this.pathIndex - phase];
			short[] middle = this.level.pathPoints[this.pathIndex + 1];
			boolean reached;
			switch (phase) {
			case 0:
				reached = MathUtil.reachedNode(this.level.pathPoints, this.pathIndex, this.getPosition(), 1);
				break;
			case 1:
				reached = MathUtil.reachedNode(this.level.pathPoints, this.pathIndex, this.getPosition(), 0);
				break;
			default:
				return;
			}

			if (reached) {
				// Phase 0 advances one step to the middle point; phase 1 advances two, to the next
				// group's first point.
				this.pathIndex = MathUtil.wrapIndex(this.pathIndex + (phase + 1), this.level.pathPoints.length);
				if (phase == 0) {
					short[] end = this.level.pathPoints[this.pathIndex + 1];
					float[] incoming = new float[] { middle[0] - start[0], middle[1] - start[1], 0.0F };
					float[] outgoing = new float[] { end[0] - middle[0], end[1] - middle[1], 0.0F };
					// Buckets the turn: below -65 degrees is type 1, -65 to 0 type 2, 0 to 65 type
					// 3 and 65 to 180 type 4; -90 gives 1 and 30 gives 3.
					this.headingDelta = MathUtil.signedAngle(outgoing, incoming);
					if (this.headingDelta >= -180.0F && this.headingDelta < -65.0F) {
						this.cornerType = 1;
						return;
					}

					if (this.headingDelta >= -65.0F && this.headingDelta < 0.0F) {
						this.cornerType = 2;
						return;
					}

					if (this.headingDelta >= 0.0F && this.headingDelta < 65.0F) {
						this.cornerType = 3;
						return;
					}

					if (this.headingDelta >= 65.0F && this.headingDelta <= 180.0F) {
						this.cornerType = 4;
						return;
					}
				} else {
					this.cornerType = 0;
				}
			}
		}
	}

	/**
	 * Advances speed for one frame: boost, then acceleration or braking, then a pull-down of 50
	 * per second at or above maxSpeed. With maxSpeed 130, speed 130 and dt 0.05, band 4 adds 0.79
	 * to 130.79, which the pull-down cuts to 128.29, so speed hovers just under the limit.
	 */
	public void update(float dt) {
		float acceleration = this.getCurrentSpeedLimit();
		if (this.boosting) {
			// Boost adds 50 per second up to maxSpeed + 20 and lasts until boostTimeMs runs out;
			// speedLocked cancels it at once.
			if (this.speedLocked) {
				this.setBoosting(false);
			} else {
				float boostSpeed = this.getMaxSpeed() + 20.0F;
				if (this.speed < boostSpeed) {
					this.speed += 50.0F * dt;
				}

				if (this.speed > boostSpeed) {
					this.speed = boostSpeed;
				}

				this.boostTimeMs = (int) ((float) this.boostTimeMs - dt * 1000.0F);
				if (this.boostTimeMs <= 0) {
					this.boostTimeMs = 0;
					this.setBoosting(false);
				}
			}
		}

		if (!this.speedLocked) {
			if (this.speed < 0.0F) {
				this.speed = 0.0F;
			}

			// The condition reduces to braking with steering held: only then does speed fall by
			// dragRate, down to minSpeed; otherwise the band's acceleration is added.
			if (this.braking && (!this.braking || this.throttle != 0.0F)) {
				this.speed -= this.dragRate * dt;
				if (this.speed < this.minSpeed) {
					this.speed = this.minSpeed;
				}
			} else {
				this.speed += acceleration * dt;
			}
		} else if (this.speed > this.minSpeed && this.speedLocked) {
			this.speed -= this.brakeDecel * (float) (this.speedLocked ? 1 : 0) * dt;
		}

		if (!this.boosting && this.speed >= this.getMaxSpeed()) {
			this.speed -= 50.0F * dt;
		}

	}

	/**
	 * Ignored after the lap is done. Entering needs at least half of maxSpeed, else the request is
	 * dropped; it stamps stateTime if steering is held and copies the heading, wrapped once into
	 * (-180, 180], into all three drift angles. Leaving clears stateTime.
	 */
	public final void setBraking(boolean enable) {
		if (!this.lapDone) {
			if (enable && !this.braking) {
				if (this.getVelocity() < this.getMaxSpeed() / 2.0F) {
					return;
				}

				if (this.throttle != 0.0F) {
					stateTime = RaceHud.getTimeMs();
				} else {
					stateTime = -1;
				}

				float angle = this.heading;
				if (angle <= -180.0F) {
					angle += 360.0F;
				}

				if (angle > 180.0F) {
					angle -= 360.0F;
				}

				this.angleCurrent = angle;
				this.angleTarget = angle;
				this.angleStart = angle;
			} else {
				stateTime = -1;
			}

			this.braking = enable;
		}
	}

	/**
	 * Runs one frame. update comes before applyMovement so the move uses the new speed, and
	 * applyMovement before updateLap and updateTrackPosition so they see the waypoints it just
	 * updated.
	 */
	public final void tick(float dt) {
		if (this.cooldownTimer > 0.0F) {
			this.cooldownTimer -= dt;
			if (this.cooldownTimer < 0.0F) {
				this.cooldownTimer = 0.0F;
			}
		}

		if (this.mode == MODE_RACING) {
			this.updateSteer(dt);
		}

		if (this.mode == MODE_RACING) {
			this.updateSkid(dt);
		}

		this.update(dt);
		if (this.mode == MODE_RACING) {
			// In racing mode the first overlay pair is shown while speedLocked and moving forward,
			// and removed otherwise.
			if (this.speedLocked && this.speed > 0.0F) {
				this.setOverlay1(true);
			} else if (this.sprites1Shown) {
				this.setOverlay1(false);
			}
		}

		this.decayVelocity();
		this.applyMovement(dt);
		this.updateLap();
		this.updateTrackPosition();
		this.updateDrift(dt);
		if (this.mode != MODE_END) {
			this.updateWheels(dt);
		}

		this.updateCornerState();
		if (this.mode == MODE_RACING && this.sprites2Shown) {
			// flicker the second overlay pair
			for (int i = 0; i < this.overlaySprites2.length; ++i) {
				// A random value of 0.5 gives a scale of 20.
				float scale = 40.0F * (MathUtil.randomFloat() + 0.5F) / 2.0F;
				this.overlaySprites2[i].setScale(scale, scale, scale);
			}
		}

		// keep the heading within (-180, 180]
		float heading = this.heading;
		while (heading <= -180.0F) {
			heading += 360.0F;
		}

		while (heading > 180.0F) {
			heading -= 360.0F;
		}

		this.heading = heading;
	}

	/**
	 * Turns the steering value into heading change. slipFactor ramps by steerRate per second up to
	 * 0.9 while steering and drops to 0 on release; steering grows with speed up to half of
	 * maxSpeed. At full speed, steering 1 and slip 0.9 the car turns 162 degrees per second, 8.1
	 * in a 0.05 s frame.
	 */
	public final void updateSteer(float dt) {
		if (!this.lapDone) {
			if (this.braking) {
				RaceScreen.resetTimer = 0.0F;
				// Braking ends once the car stops or reverses; while it lasts slipFactor is reset
				// to 0.1 each frame before the ramp below.
				if (this.speed <= 0.0F) {
					this.setBraking(false);
				}

				if (this.braking) {
					this.slipFactor = 0.1F;
				}
			}

			if (Math.abs(this.throttle) > 0.0F) {
				this.slipFactor += dt * this.steerRate;
			} else {
				this.slipFactor = 0.0F;
				this.tiltAngle = 0.0F;
			}

			float input = this.throttle;
			if (this.braking) {
				// While braking, input is amplified by driftFactor scaled by speed: at maxSpeed
				// with driftFactor 5 it is 6.25 times larger.
				input *= this.driftFactor * this.getVelocity() / (this.getMaxSpeed() * 0.8F);
			}

			if (this.slipFactor > 0.9F) {
				this.slipFactor = 0.9F;
			}

			float turn = input * MathUtil.clamp01(Math.abs(this.speed) * 2.0F * this.invMaxSpeed);
			if (this.speed < 0.0F) {
				turn = -turn;
			}

			this.tiltAngle = 180.0F * turn * this.slipFactor;
			this.steerInput = this.tiltAngle * dt;
			if (this.braking) {
				this.angleTarget += this.steerInput;
			}

			this.heading += this.steerInput;
		}
	}

	/**
	 * Outside MODE_RACING and MODE_START only the bounds are refreshed. Otherwise, when not
	 * braking, steerAngle follows the steering at 4.5 per second, eases back to 0 at 1.5 times
	 * that rate on release and costs speed; while braking, bounds are computed at angleTarget and
	 * the heading is then restored.
	 */
	public final void updateDrift(float dt) {
		if (this.mode != MODE_RACING && this.mode != MODE_START) {
			this.updateBounds();
			return;
		}

		float step = 4.5F * dt;
		if (!this.braking) {
			this.steerAngle = this.steerAngle > 5.0F ? 5.0F : this.steerAngle + this.throttle * step;
			this.steerAngle = this.steerAngle < -5.0F ? -5.0F : this.steerAngle;
			if (this.throttle == 0.0F) {
				// ease the steering back towards neutral
				if (this.steerAngle <= -step) {
					this.steerAngle += 1.5F * step;
				} else if (this.steerAngle >= step) {
					this.steerAngle -= 1.5F * step;
				} else if (this.steerAngle < step && this.steerAngle > -step) {
					this.steerAngle = 0.0F;
				}
			}
		}

		float heading = this.heading;
		if (!this.braking) {
			float squared = this.steerAngle >= 0.0F ? this.steerAngle * this.steerAngle
					: -(this.steerAngle * this.steerAngle);
			// Speed loss is steerAngle squared times (speed/maxSpeed) squared times 2 per second:
			// at steerAngle 5 and full speed, a 0.05 s frame costs 2.5.
			float ratio = this.speed > this.maxSpeed ? 1.0F : this.speed / this.maxSpeed;
			float weight = this.speed < 0.0F ? 0.0F : ratio * ratio;
			this.speed -= Math.abs(squared * weight) * 2.0F * dt;
			this.updateBounds();
			return;
		}

		this.heading = this.angleTarget;
		this.updateBounds();
		this.heading = heading;
	}

	/**
	 * Finds which path edge the move from 'from' to 'to' crosses: first the edge ending at the
	 * node nearest 'to', then the edge after it, then the one before. Returns the index of the
	 * crossed edge's end node, or -1.
	 */
	private int findCrossedSegment(short[][] path, float[] from, float[] to) {
		int nearest = MathUtil.findIndex(path, to, this.level.hasMode);
		int previous = MathUtil.wrapIndex(nearest - 1, path.length);
		short[] start = path[previous];
		short[] end = path[nearest];
		int index = nearest;
		boolean crossed;
		if (!(crossed = MathUtil.segmentsIntersect(end[0], end[1], start[0], start[1], to[0], to[1], from[0], from[1], false))) {
			int next = MathUtil.wrapIndex(nearest + 1, path.length);
			index = next;
			short[] nextStart = path[nearest];
			short[] nextEnd = path[next];
			if (!(crossed = MathUtil.segmentsIntersect(nextEnd[0], nextEnd[1], nextStart[0], nextStart[1], to[0], to[1], from[0], from[1], false))) {
				index = previous;
				short[] prevStart = path[MathUtil.wrapIndex(previous - 1, path.length)];
				short[] prevEnd = path[previous];
				crossed = MathUtil.segmentsIntersect(prevEnd[0], prevEnd[1], prevStart[0], prevStart[1], to[0], to[1], from[0], from[1], false);
			}
		}

		if (!crossed) {
			return -1;
		}

		return index;
	}

	/**
	 * Chooses the wall by lateralOffset sign: at or below 0 the inner path, with level.labels as
	 * drop segments and a -10 degree heading offset; at or above 0 the outer path, with
	 * level.paths and +10. At exactly 0 both are tried, inner first, and a hit stops the search.
	 */
	private boolean checkSegments(float[] from, float[] to) {
		boolean hit = false;
		if (this.lateralOffset <= 0.0F) {
			short[][] path = this.innerPath;
			short[] dropSegments = this.level.labels;
			float headingOffset = -10.0F;
			int index;
			if ((index = this.findCrossedSegment(path, from, to)) >= 0) {
				this.bounceOffWall(path, dropSegments, headingOffset, index, from, to);
				hit = true;
			}
		}

		if (this.lateralOffset >= 0.0F && !hit) {
			short[][] path = this.outerPath;
			short[] dropSegments = this.level.paths;
			float headingOffset = 10.0F;
			int index;
			if ((index = this.findCrossedSegment(path, from, to)) >= 0) {
				this.bounceOffWall(path, dropSegments, headingOffset, index, from, to);
				hit = true;
			}
		}

		return hit;
	}

	/**
	 * Handles a wall hit: clears the boost flags, sets onRamp when the edge's start node is a drop
	 * segment, scales speed by how parallel the move is to the wall, turns the car along the wall
	 * plus headingOffset and puts it back at 'from'. edge and direction are MathUtil's shared
	 * arrays, so their old contents are lost.
	 */
	private void bounceOffWall(short[][] path, short[] dropSegments, float headingOffset, int index, float[] from, float[] to) {
		this.moveVector[1] = 0.0F;
		this.moveVector[0] = 0.0F;
		this.clearingRoad = false;
		this.superBoost = false;
		this.boosting = false;
		this.nitroActive = false;
		float[] edge = MathUtil.edge;
		int previous = MathUtil.wrapIndex(index - 1, path.length);
		edge[0] = path[index][0] - path[previous][0];
		edge[1] = path[index][1] - path[previous][1];
		if (dropSegments != null) {
			for (int i = 0; i < dropSegments.length; ++i) {
				if (dropSegments[i] == previous) {
					this.onRamp = true;
				}
			}
		}

		float[] direction;
		(direction = MathUtil.direction)[0] = to[0] - from[0];
		direction[1] = to[1] - from[1];
		MathUtil.normalize(direction);
		MathUtil.normalize(edge);
		// A glancing hit keeps most of the speed and a head-on one stops the car: moving at 45
		// degrees to the wall multiplies speed by about 0.707. Reversing into a wall sets speed to
		// 0.
		if (this.speed > 0.0F) {
			float alignment = Math.abs(MathUtil.dot(edge, direction));
			this.speed *= alignment;
		} else {
			this.speed = 0.0F;
		}

		this.heading = -(MathUtil.atan2(edge[1], edge[0]) * 57.29578F) + headingOffset;
		// Overwrites the caller's 'to', so applyMovement then places the car at its pre-move
		// position.
		to[0] = from[0];
		to[1] = from[1];
		this.setPosition(to[0], to[1]);
		RaceScreen.setCollision(true);
	}

	/**
	 * Does nothing before load has set carGroup.
	 */
	private void attach(Group group) {
		if (this.carGroup == null) {
			return;
		}

		if (group == null) {
			this.level.addToWorld(this.carGroup);
			return;
		}

		group.addChild(this.carGroup);
	}

	/**
	 * Skipped in MODE_CHASE and MODE_END; the flag makes repeated calls no-ops, so this method
	 * does not add the sprites twice. Showing needs overlaySprites1, which exists only if hudImage
	 * was loaded.
	 */
	public final void setOverlay1(boolean show) {
		if (this.mode != MODE_CHASE && this.mode != MODE_END) {
			if (this.sprites1Shown == show) {
				return;
			}

			this.sprites1Shown = show;
			if (show) {
				this.carGroup.addChild(this.overlaySprites1[0]);
				this.carGroup.addChild(this.overlaySprites1[1]);
				return;
			}

			this.carGroup.removeChild(this.overlaySprites1[0]);
			this.carGroup.removeChild(this.overlaySprites1[1]);
		}
	}

	/**
	 * Same toggling for the second pair, with no mode check; it needs overlaySprites2, which load
	 * creates only in MODE_RACING with nitroPng loaded.
	 */
	public final void setOverlay2(boolean show) {
		if (this.sprites2Shown != show) {
			this.sprites2Shown = show;
			int i;
			if (show) {
				for (i = 0; i < this.overlaySprites2.length; ++i) {
					this.carGroup.addChild(this.overlaySprites2[i]);
				}
			} else {
				for (i = 0; i < this.overlaySprites2.length; ++i) {
					this.carGroup.removeChild(this.overlaySprites2[i]);
				}
			}

		}
	}

	/**
	 * Enabling shows the second overlay pair only if boost time remains; disabling refills the
	 * time to 5000 ms and hides it. The state is copied to RaceHud.boosting.
	 */
	public final void setBoosting(boolean enable) {
		if (enable) {
			if (this.boostTimeMs > 0) {
				this.setOverlay2(true);
			}
		} else {
			this.boostTimeMs = 5000;
			this.setOverlay2(false);
		}
		this.boosting = enable;
		RaceHud.boosting = enable;
	}

	/**
	 * Keys 0 and 1 press or release one steer side with value, key 2 releases both. throttle takes
	 * value only when exactly one side is held, so holding both cancels steering.
	 */
	public final void setInput(short key, float value) {
		// While braking, new steering restarts stateTime; a zero value ends braking on
		// RaceScreen.playerCar, first adding the elapsed time to the score if stateTime was set.
		if (this.braking) {
			if (value != 0.0F) {
				stateTime = RaceHud.getTimeMs();
			} else {
				if (stateTime > 0) {
					RaceScreen.addScore(RaceScreen.getElapsedTime());
				}

				RaceScreen.playerCar.setBraking(false);
			}
		}

		if (key == 0) {
			this.steerLeftHeld = value != 0.0F;
		} else if (key == 1) {
			this.steerRightHeld = value != 0.0F;
		} else if (key == 2) {
			this.steerLeftHeld = false;
			this.steerRightHeld = false;
		}

		if (this.steerLeftHeld != this.steerRightHeld) {
			this.throttle = value;
		} else {
			this.throttle = 0.0F;
		}

		// Key 2 has no held flag, since inputHeld has only two entries.
		boolean wasHeld = key != 2 && this.inputHeld[key];

		// steerInput clears when there is no steering, unless this is a release of a held key;
		// otherwise it takes value, and slipFactor restarts at 0.25 when the value changes or the
		// key was held.
		if (!(Math.abs(this.throttle) > 0.0F) && (value != 0.0F || !wasHeld)) {
			this.steerInput = 0.0F;
		} else {
			if (value != this.steerInput || wasHeld) {
				this.slipFactor = 0.25F;
			}

			this.steerInput = value;
		}

		if (wasHeld) {
			this.inputHeld[key] = false;
		}
	}

	/**
	 * key must be 0 or 1.
	 */
	public final void setInputHeld(short key, boolean held) {
		this.inputHeld[key] = held;
	}

	/**
	 * Spins the wheels by -11.43 degrees per unit travelled, about 57 degrees backward in a 0.05 s
	 * frame at speed 100, and wraps the angle within ±360. Does nothing below speed 2 or when
	 * wheel 2 is missing.
	 */
	public final void updateWheels(float dt) {
		float speed;
		if (Math.abs(speed = this.speed) < 2.0F) {
			return;
		}

		float distance = speed * dt;
		float turns = distance * 0.5714286F;
		this.wheelRotation += turns * -20.0F;
		if (this.wheelRotation > 360.0F) {
			this.wheelRotation -= 360.0F;
		}

		if (this.wheelRotation < (float) -360) {
			this.wheelRotation += 360.0F;
		}

		if (this.wheelMeshes[2] != null) {
			this.wheelMeshes[2].setOrientation(this.wheelRotation,
					1.0F, 0.0F, 0.0F);
			// Wheels 0 and 1 also steer around z by 0.3 times tiltAngle, reversed while braking,
			// and are then spun by postRotate; wheel 2 only spins.
			if (this.braking) {
				this.wheelMeshes[0].setOrientation(-this.tiltAngle * 0.3F,
						0.0F, 0.0F, 1.0F);
				this.wheelMeshes[1].setOrientation(-this.tiltAngle * 0.3F,
						0.0F, 0.0F, 1.0F);
			} else {
				this.wheelMeshes[0].setOrientation(this.tiltAngle * 0.3F,
						0.0F, 0.0F, 1.0F);
				this.wheelMeshes[1].setOrientation(this.tiltAngle * 0.3F,
						0.0F, 0.0F, 1.0F);
			}

			this.wheelMeshes[0].postRotate(this.wheelRotation, 1.0F, 0.0F,
					0.0F);
			this.wheelMeshes[1].postRotate(this.wheelRotation, 1.0F, 0.0F,
					0.0F);
		}

	}

	/**
	 * Moves targetWaypoint on from its current value with MathUtil.findNext and sets prevWaypoint
	 * one behind it, with the same hasMode 1 rule as placeOnTrack.
	 */
	public final void updateWaypoint(float[] position) {
		this.targetWaypoint = MathUtil.findNext(waypoints, this.targetWaypoint, position, this.level.hasMode);
		if (this.targetWaypoint == 0 && this.level.hasMode == 1) {
			this.prevWaypoint = 0;
		} else {
			this.prevWaypoint = MathUtil.wrapIndex(this.targetWaypoint - 1, waypoints.length);
		}

	}

	/**
	 * Moves the car one frame and does nothing below |speed| 3. The step is heading direction
	 * times speed plus the decayed velocity, plus impulse only when both its components are
	 * nonzero; impulse is cleared afterward either way.
	 */
	public final void applyMovement(float dt) {
		if (Math.abs(this.speed) < 3.0F) {
			return;
		}
		float heading = this.heading;
		// While braking the car travels along angleCurrent instead of its heading.
		if (this.braking) {
			float correction = 0.0F;
			if (this.angleStart != this.angleCurrent) {
				correction = MathUtil.angleDiff(this.angleCurrent, this.angleStart) * 0.4F * dt;
			}
			float before = MathUtil.angleDiff(heading, this.angleStart);
			this.angleCurrent -= correction;
			if (before * MathUtil.angleDiff(heading, this.angleStart) <= 0.0F) {
				this.angleCurrent = this.angleStart;
			}

			heading = this.angleCurrent;
		}

		Transform rotation;
		(rotation = MathUtil.transform).setIdentity();
		rotation.postRotate(heading, 0.0F, 0.0F, 1.0F);
		float[] forward = MathUtil.transformPoint(rotation);
		this.moveVector[0] = forward[0] * this.speed;
		this.moveVector[1] = forward[1] * this.speed;
		super.delta[0] = this.moveVector[0] * dt;
		super.delta[1] = this.moveVector[1] * dt;
		super.delta[0] += super.velocity[0] * dt;
		super.delta[1] += super.velocity[1] * dt;
		if (super.impulse[0] != 0.0F && super.impulse[1] != 0.0F) {
			super.delta[0] += super.impulse[0] * dt;
			super.delta[1] += super.impulse[1] * dt;
		}

		super.impulse[0] = 0.0F;
		super.impulse[1] = 0.0F;
		// current and next are MathUtil's shared scratch arrays.
		float[] current = MathUtil.tmp;
		this.carGroup.getTranslation(current);
		if (!this.onRamp) {
			float[] next;
			(next = MathUtil.next)[0] = current[0] + super.delta[0];
			next[1] = current[1] + super.delta[1];
			next[2] = current[2];
			// Waypoints and lateral offset are updated for the predicted position before the wall
			// check; after a hit next holds the old position again, so the offset is recomputed.
			this.updateWaypoint(next);
			if (this.mode == MODE_RACING) {
				this.updateLateralOffset(next);
				if (this.checkSegments(current, next)) {
					this.updateLateralOffset(next);
					rotation.setIdentity();
					rotation.postRotate(heading, 0.0F, 0.0F, 1.0F);
					MathUtil.transformPoint(rotation);
				}
			}

			this.carGroup.setTranslation(next[0], next[1], next[2]);
		} else {
			// falling off the track
			current[0] += super.delta[0];
			current[1] += super.delta[1];
			current[2] -= 50.0F * dt;
			this.carGroup.setTranslation(current[0], current[1], current[2]);
		}
	}

	/**
	 * Orders cars by segmentProgress, leader first: -1 when this car is further along, otherwise
	 * 1, ties included. A non-Car argument gives 0.
	 */
	public final int compareTo(Object other) throws ClassCastException {
		if (other instanceof Car) {
			Car car = (Car) other;
			float difference;
			if ((difference = car.segmentProgress - this.segmentProgress) < 0.0F) {
				return -1;
			}

			return 1;
		}

		return 0;
	}

	static {
		float[] ratios = { 100.0F, 80.0F, 60.0F, 40.0F, 20.0F };
	}
}
