/*
 * Holds one race level's track data and its 3D scene. loadLevel copies the layers from LevelData
 * into the public fields, builds the clear background, derives the start heading from the first
 * two track points and precomputes the segment vectors and cumulative lengths. switchWorld then
 * takes meshes from the World in loaded object 57 and selects the World for the given level id. It
 * attaches the background only if loadLevel has already created one, so loadLevel should run
 * first. addToWorld and removeFromWorld work on that current World, and clear drops the level
 * references again.
 */
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class LevelScene {

	public short heading;

	/**
	 * 赛道
	 */
	public short[][] pathPoints;

	public short paths[];

	public short[][] waypoints;
	
	public short[][] tiles;
	
	public float offset;
	public float scale;
	public short labels[];
	
	public short[][] controlPoints;
	
	public short[][] spawns;
	
	public Mesh[] meshes = new Mesh[9];
	
	public int mode;
	
	public int hasMode;
	
	public short[][] zones;
	
	public short[][] grid;
	
	public short[][] portals;
	
	public short[] sprites;
	
	public short[][] triggers;
	
	public short[][] items;

	public World world = null;
	
	public Background background = null;
	
	public float[] segmentLengths = null;
    public float[][] segmentVectors = null;

	/**
	 * Clears colour and depth every frame; a negative param gives a plain colour clear, zero or
	 * more adds RaceScreen.auxImage repeated horizontally and bordered vertically.
	 */
	private static Background createBackground(final int param) throws Exception {
		final Background bg = new Background();
		bg.setColorClearEnable(true);
		bg.setDepthClearEnable(true);
		bg.setColor(0x00000000);
		if(param >= 0) {
			bg.setImage(RaceScreen.auxImage);
			bg.setImageMode(Background.REPEAT, Background.BORDER);
		}
		return bg;
	}

	/**
	 * Needs world to be set; the node is detached from any current parent first because an M3G
	 * node may have only one parent and addChild rejects a node that already has one.
	 */
	public final void addToWorld(final Node spriteOrGroup)
    {
        final Group worldGroup = (Group) this.world;
        if (spriteOrGroup.getParent() != null) {
            ((Group) spriteOrGroup.getParent()).removeChild(spriteOrGroup);
        }
        worldGroup.addChild(spriteOrGroup);
    }
	
	/**
	 * After this, loadLevel and switchWorld must run again before the level is used; portals,
	 * sprites, waypoints, spawns and meshes keep their values.
	 */
	public final void clear() {
		if(this.world != null) {
			this.world.setBackground(null);
		}
		RaceScreen.clearGroup(this.world);
		this.world = null;
		this.background = null;
		zones = null;
		segmentLengths = null;
		if (segmentVectors != null) {
			for (int i = 0; i < segmentVectors.length; ++i) {
				segmentVectors[i] = null;
			}
		}
		segmentVectors = null;
		pathPoints = null;
		controlPoints = null;
		labels = null;
		paths = null;
		tiles = null;
		grid = null;
		triggers = null;
		this.items = null;
	}
	
	/**
	 * Needs at least two heightMap points, since the heading is taken from points 0 and 1.
	 */
	public final void loadLevel(final int levelId) throws Exception {
		LevelData.loadLevel(levelId);
		final LevelData.Layers info = LevelData.getData();
		this.background = LevelScene.createBackground(info.frameIndex);
		this.pathPoints = info.heightMap;
		this.controlPoints = info.pathLayer;
		this.tiles = info.floorLayer;
		this.grid = info.grid;
		this.portals = info.lightLayer;
		this.sprites = info.indexList;
		this.triggers = info.faceLayer;
		this.items = info.bodyLayer;
		this.mode = info.count;
		this.zones = info.wallLayer;
		this.labels = info.rowData;
		this.paths = info.colData;
		this.waypoints = info.ceilLayer;
		// Direction of the first track segment, from point 0 to point 1.
		int startDx = info.heightMap[1][0] - info.heightMap[0][0];
		int startDy = info.heightMap[1][1] - info.heightMap[0][1];
		// Any nonzero mode gives hasMode 1.
		if(this.mode == 0) {
			this.hasMode = 0;
		}
		else {
			this.hasMode = 1;
		}
		// 57.29578 is 180/π, turning the radian angle into degrees; the sign is flipped before the
		// value is truncated to a short.
		this.heading = (short) -(MathUtil.atan2((float) startDy, (float) startDx) * 57.29578F);
		this.offset = info.maxValue;
		this.scale = info.minValue;
		this.spawns = info.extraLayer;
        this.computeSegmentLengths();
	}
	
	/**
	 * Mesh slots 1 and 8 may be absent from the base World and are null-checked; slots 2 to 7 are
	 * dereferenced directly.
	 */
	public final void switchWorld(final int id) throws Exception {
		this.world = null;
		final Object3D[] objs = (Object3D[])ResourceLoader.getLoadedObject(57);
		Object3D base = null;
		for(int i = 0; i < objs.length; i++) {
			if(objs[i] instanceof World) {
				base = (World)objs[i];
				break;
			}
		}
		this.meshes[1] = (Mesh) base.find(1);
		if(this.meshes[1] != null) {
			this.meshes[1].setTranslation(0.0f, 0.0f, 0.0f);
		}
		this.meshes[3] = (Mesh) base.find(3);
		this.meshes[3].setTranslation(0.0f, 0.0f, 0.0f);
		this.meshes[2] =  (Mesh) base.find(2);
		this.meshes[2].setTranslation(0.0f, 0.0f, 0.0f);
		this.meshes[4] = (Mesh) base.find(4);
		this.meshes[4].setTranslation(0.0f, 0.0f, 0.0f);
		this.meshes[5] = (Mesh) base.find(5);
		this.meshes[5].setTranslation(0.0f, 0.0f, 0.0f);
		this.meshes[6] = (Mesh) base.find(6);
		this.meshes[6].setTranslation(0.0f, 0.0f, 0.0f);
		this.meshes[7] = (Mesh) base.find(7);
		this.meshes[7].setTranslation(0.0f, 0.0f, 0.0f);
		this.meshes[8] = (Mesh) base.find(8);
		if(this.meshes[8] != null) {
			this.meshes[8].setTranslation(0.0f, 0.0f, 0.0f);
		}
		RaceScreen.pause();
		// The level's World is the first World among the objects loaded under the key for this id.
		final Object3D[] objs2 = (Object3D[])ResourceLoader.getLoadedObject(LevelData.keyCharFor(id));
		for(int i = 0; i < objs2.length; i++) {
			if (objs2[i] instanceof World) {
				this.world = (World)objs2[i];
				break;
			}
		}
		// Background is only attached when loadLevel created one earlier.
		if(this.background != null) {
			this.world.setBackground(this.background);
		}
		RaceScreen.setPolygonModes(this.world, true);
	}
	
	public final boolean hasWorld() {
		if(this.world != null) {
			return true;
		}
		return false;
	}
	
	public final void removeFromWorld(final Node spriteOrGroup)
    {
        ((Group) this.world).removeChild(spriteOrGroup);
    }
	
	/**
	 * segmentVectors[i] runs from point i to point i+1, so each track point owns the segment that
	 * starts at it.
	 */
	private void computeSegmentLengths() {
        this.segmentLengths = new float[this.pathPoints.length];
        this.segmentVectors = new float[this.pathPoints.length][2];
        float total = 0.0f;
        float unusedTotal = 0.0f;
        for (int i = 0; i < segmentLengths.length; ++i) {
            // Modulo wraps the last point back to point 0, closing the track into a loop.
            final int next = (i + 1) % this.pathPoints.length;
            this.segmentVectors[i][0] = this.pathPoints[next][0] - this.pathPoints[i][0];
            this.segmentVectors[i][1] = this.pathPoints[next][1] - this.pathPoints[i][1];
            total += MathUtil.vectorLength(this.segmentVectors[i]);
            // Lengths are cumulative, not per segment. Points (0,0), (3,4), (3,0) give 5, 9, 12,
            // where the last value is the full lap length.
            this.segmentLengths[i] = total;
        }
    }
}
