/*
 * Spawns and moves up to six bodies that travel along the level's path points near the player's
 * car. When the car's cornerType changes, update() may fill a free slot. It then steers each body
 * toward its current anchor waypoint, moves the anchor on once the body comes within 15 units, and
 * frees bodies by their position against the camera and the car's target waypoint. Each body is
 * added to the shared CollisionWorld on spawn and removed by the id kept then, and draw() renders
 * them. playerCar, level and space must be set before update() runs.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * 道路行人车子的制造类
 */
public final class PathWalker {
    
    /**
     * 行人车子的最大数量
     */
    private final static int N = 6;
    
    /**
     * 累计时间
     */
	private float timeAcc = 2f;
    
    /**
     * 制造行人车子的数量
     */
	private int spawnCount;
    
	/**
	 * Travel direction per slot: 0 steps to lower waypoint indices, 1 to higher ones.
	 */
	private int[] directions;
    
	/**
	 * Id returned by space.addBody for each slot, used later to remove the body.
	 */
	private int[] ids;
    
	/**
	 * Waypoint index each slot is heading for; anchors holds its offset position.
	 */
	private int[] anchorIndex;
    
	/**
	 * cornerType seen on the previous update, so only changes trigger spawns.
	 */
	private int lastPhase;
    
	/**
	 * Heading in degrees last computed for each slot.
	 */
	private float[] angles;
    
    /**
     * Per-slot x,y of the offset anchor point; the inner arrays are allocated once and overwritten
     * in place.
     */
    public float[][] anchors;
    
	private float[] timers;
    
    /**
     * 子车的实例数组
     */
	public Body[] walkers = new Body[N];
    
	/**
	 * Collision world that bodies are added to on spawn and removed from when freed.
	 */
	public CollisionWorld space;
    
	/**
	 * While true, no new bodies spawn, and bodies past the car's target waypoint are removed.
	 */
	public boolean clearingRoad;
    
    /**
     * 赛车车子实例
     */
	public Car playerCar;
    
    /**
     * 场景地图实例
     */
	public LevelScene level;
    
    /**
     * Shared result buffer of waypointPosition; each call overwrites it.
     */
    private static final float[] scratchPoint = new float[2];
    
    /**
     * 构建行人车子的实例
     */
	public PathWalker() {
		directions = new int[N];
		ids = new int[N];
		anchorIndex = new int[N];
		angles = new float[N];
        
		anchors = new float[N][];
        
		for (int i = 0; i < anchors.length; i++){
            anchors[i] = new float[2];
        }
		timers = new float[N];
		for (int i = 0; i < N; i++) {
			walkers[i] = null;
			directions[i] = 0;
			timers[i] = 100.0f;
		}
		resetState();
	}
    
    /**
     * 释放行人车子内存资源
     */
	public final void release() {
		// After release every array is null, so update and draw must not run again on this
		// instance.
		ids = null;
		anchorIndex = null;
		angles = null;
		if(anchors != null) {
			for (int i = 0; i < anchors.length; i++) {
				anchors[i] = null;
			}
		}
		anchors = null;
		for (int i = 0; i < N; i++) {
			walkers[i] = null;
			directions[i] = 0;
			timers[i] = 100f;
		}
		walkers = null;
		directions = null;
		timers = null;
	}

	private void resetState() {
		clearingRoad = false;
	}

	/**
	 * 制造行人车子
	 */
	private void spawnSprite() {
		// Fills only the first free slot, one body per call; when all six slots are taken, nothing
		// spawns.
		for (int i = 0; i < walkers.length; i++) {
			if (walkers[i] == null) {
				spawnCount++;
				// Example: the first spawn (count 1) goes toward lower indices and the second
				// toward higher ones, alternating from then on.
				directions[i] = (spawnCount % 2 == 0)? 1 : 0;
				timers[i] = 100.0f;
				walkers[i] = new Body();
				int t0 = playerCar.pathIndex;
				walkers[i].carGroup = RaceScreen
						.duplicateGroup(playerCar.carGroup);
				walkers[i].initTrack(level);
				// Starts four path points ahead of the car and wraps around: index 98 on a
				// 100-point path gives 2.
				t0 = (t0 + 4)
						% level.pathPoints.length;
				if (directions[i] == 0) {
					walkers[i].heading += 180.0f;
				}
				// Cruise speed; update() raises slower bodies back toward it.
				walkers[i].speed = 38.277515f;
				anchorIndex[i] = t0;
				// waypointPosition returns the shared scratchPoint, so each result is copied out
				// before the next call.
				float[] v = waypointPosition(i,
						anchorIndex[i]);
				anchors[i][0] = v[0];
				anchors[i][1] = v[1];
				float[] v2 = waypointPosition(i, t0);
				walkers[i].setPosition(v2[0], v2[1]);
				final float[] v3 = MathUtil.scratchVector;
				v3[0] = v2[0] - anchors[i][0];
				v3[1] = v2[1] - anchors[i][1];
				MathUtil.normalize(v3);
				walkers[i].heading = MathUtil
						.angleOf(v3[0], v3[1])
						* 57.29578f;
				// Folds the heading into (-180, 180].
				if (walkers[i].heading > 180.0f) {
					walkers[i].heading -= 360.0f;
				}
				if (walkers[i].heading <= -180.0f) {
					walkers[i].heading += 360.0f;
				}
				walkers[i].updateBounds();
				angles[i] = walkers[i].heading;
				ids[i] = space
						.addBody(walkers[i]);
				return;
			}
		}
	}

	public final void draw(final Graphics3D g) {
		for (int i = 0; i < walkers.length; i++) {
			if (walkers[i] != null) {
				// Mesh 4 is drawn for each body, and mesh 8 as well when the level has one, both
				// at the body's position and heading.
				RaceScreen.renderAt(g, level.meshes[4],
						walkers[i].getPosition(), walkers[i].heading, false);
				if (level.meshes[8] != null) {
					RaceScreen
							.renderAt(g, level.meshes[8],
									walkers[i].getPosition(), walkers[i].heading,
									false);
				}
			}
		}
	}

	public final  void update(final float delta) {
		timeAcc += delta;
		int phase = playerCar.cornerType;
		if (!clearingRoad) {
			// A spawn chance arises when cornerType switches to a new nonzero value or back to 0;
			// MathUtil.chance() decides each one.
			if (phase != 0 && phase != lastPhase) {
				if (MathUtil.chance()) {
					spawnSprite();
				}
			}
			if (phase == 0 && lastPhase != 0) {
				if (MathUtil.chance()) {
					spawnSprite();
				}
			}
		}
		// Tracked even while clearing, so a change seen during clearing is not acted on later.
		lastPhase = phase;
		for (int i = 0; i < walkers.length; i++) {
			if(walkers[i] != null) {
				// Bodies below cruise speed regain 10 units per second.
				if (walkers[i].speed < 38.277515f) {
					walkers[i].speed += delta * 10.0f;
				}
				final float[] app = walkers[i].getPosition();
				final float[] v3 = MathUtil.scratchVector;
				final float[] camPos = RaceScreen.camera.getPosition();
				v3[0] = app[0] - camPos[0];
				v3[1] = app[1] - camPos[1];
				// A walker is removed when it is behind the camera and not past the car's
				// target waypoint, or, while the road is cleared, once it is past it.
				if (MathUtil.dot(v3, RaceScreen.camera.getDirection()) < 0.0f
						&& anchorIndex[i] <= playerCar.targetWaypoint || clearingRoad
						&& anchorIndex[i] - 1 >= playerCar.targetWaypoint) {
					// Removing the slot frees it for spawnSprite. The body is also removed from
					// space using the ID saved at spawn time.
					walkers[i] = null;
					space.removeBody(ids[i]);
				} else {
					float[] v = MathUtil.scratchDir;
					v[0] = app[0]
							- anchors[i][0];
					v[1] = app[1]
							- anchors[i][1];
					// The heading points 90 degrees off the line from anchor to body; 57.29578 is
					// 180/pi and turns the angle into degrees.
					angles[i] = MathUtil.angleOf(v[0],
							v[1])
							* 57.29578f + 90.0f;
					timers[i] = 0.0f;
					walkers[i].heading = angles[i];
					final Transform transform = MathUtil.scratchTransform;
					transform.setIdentity();
					transform.postRotate(walkers[i].heading, 0.0f, 0.0f, 1.0f);
					float[] direction = MathUtil.transformVector(transform);
					// This frame's displacement is speed times delta along the heading, plus the
					// body's offset times delta.
					final float step = walkers[i].speed * delta;
					walkers[i].velocity[0] = step * direction[0];
					walkers[i].velocity[1] = step * direction[1];
					walkers[i].velocity[0] += walkers[i].offset[0]
					                                            * delta;
					walkers[i].velocity[1] += walkers[i].offset[1]
					                                            * delta;
					// The moved position is written into the array from getPosition and also
					// applied to the carGroup translation.
					app[0] += walkers[i].velocity[0];
					app[1] += walkers[i].velocity[1];
					walkers[i].carGroup
					.setTranslation(app[0], app[1],
							app[2]);
					walkers[i].updateBounds();
					float dx = app[0] - anchors[i][0];
					float dy = app[1] - anchors[i][1];
					final float distToTarget = MathUtil.sqrt(dx * dx + dy
							* dy);
					// 接近当前路径点时切换到下一个路径点
					if (distToTarget < 15.0f) {
						// MathUtil.wrapIndex keeps the stepped index within the car's waypoint
						// count.
						if (directions[i] == 0) {
							anchorIndex[i]--;
						} else {
							anchorIndex[i]++;
						}
						anchorIndex[i] = MathUtil.wrapIndex(anchorIndex[i], playerCar.waypoints.length);
						walkers[i].heading = angles[i];
						final float[] v2 = waypointPosition(i, anchorIndex[i]);
						anchors[i][0] = v2[0];
						anchors[i][1] = v2[1];
					}
				}
			}
		}
	}

	/**
	 * 获取最新的路径点
     * @param   idx         行人车子数组下标
     * @param   waypoint    路径点
     * @return  最新的路径点
	 */
	private float[] waypointPosition(final int idx, final int waypoint) {
		try {
			float[] pt;
			(pt = scratchPoint)[0] = level.pathPoints[waypoint][0];pt[1] = level.pathPoints[waypoint][1];
			int dir;
			// The neighbour is the previous waypoint for direction 0 and the next one otherwise;
			// the offset direction comes from the angle toward it.
			if (directions[idx] == 0) {
				dir = MathUtil.wrapIndex(waypoint - 1, level.pathPoints.length);
			} else {
				dir = MathUtil.wrapIndex(waypoint + 1, level.pathPoints.length);
			}
			float[] v = MathUtil.scratchVector;
			v[0] = level.pathPoints[dir][0] - pt[0];
			v[1] = level.pathPoints[dir][1] - pt[1];
			// The angle is turned into degrees, rotated by 180 and folded to at most 180.
			float f = 180.0f + MathUtil.angleOf(v[0], v[1])
					* 180.0f / 3.1415927f;
			if (f > 180.0f) {
				f -= 360.0f;
			}
			final Transform transform = MathUtil.scratchTransform;
			transform.setIdentity();
			transform.postRotate(f, 0.0f, 0.0f, 1.0f);
			float[] direction = MathUtil.transformVector(transform);
			// The point is moved 0.6 of the level scale along the rotated direction.
			f = level.scale * 0.6f;
			pt[0] += direction[0] * f;pt[1] += direction[1] * f;
			return pt;
		} catch (final Exception ex) {
		}
		// Any exception, such as a waypoint index outside pathPoints, gives null.
		return null;
	}

}
