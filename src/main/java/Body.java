import javax.microedition.m3g.Group;

/**
 * A box moving on the track plane: the base of Car, and on its own a PathWalker traffic walker.
 * The position is the node's translation. The box is 2 * HALF_WIDTH by 2 * HALF_LENGTH, the size
 * of the car models (1/16 scale), which face +y in model space.
 */
public class Body {

    public static final int MODE_RACING = 0;
    public static final int MODE_START = 1;
    public static final int MODE_CHASE = 2;
    public static final int MODE_END = 3;

    private static final float HALF_WIDTH = 3.0F;
    private static final float HALF_LENGTH = 10.0F;

    // speed kept per frame of contact with another body
    public static float defaultFriction = 0.95F;

    public float speed;
    public float heading;
    public float tiltAngle;
    public float friction = defaultFriction;
    public int mode = MODE_RACING;
    public Group carGroup;
    public LevelScene level;
    public short[][] waypoints;
    public short[][] innerPath;
    public short[][] outerPath;
    public final float[] velocity = new float[2];
    public final float[] impulse = new float[2];
    public final float[] delta = new float[2];
    public final float[] offset = new float[2];
    public final float[] center = new float[3];
    private final float[][] corners = new float[4][2];
    private final float[] direction = new float[2];

    public void initTrack(LevelScene l) {
        level = l;
        waypoints = l.pathPoints;
        innerPath = l.tiles;
        outerPath = l.grid;
    }

    public float[] getPosition() {
        carGroup.getTranslation(center);
        return center;
    }

    public void setPosition(float x, float y) {
        setPosition(x, y, getPosition()[2]);
    }

    public void setPosition(float x, float y, float z) {
        carGroup.setTranslation(x, y, z);
    }

    public void setHeading(float h) {
        heading = h;
        updateBounds();
    }

    // the node's angle about z; a walker's heading is that angle, Car turns its own heading into it
    public float getRotation() {
        return heading;
    }

    // unit forward vector; for a Car (cos heading, -sin heading), like MathUtil.transformPoint
    public float[] getDirection() {
        float r = getRotation() * 0.017453292F;
        direction[0] = (float) -Math.sin(r);
        direction[1] = (float) Math.cos(r);
        return direction;
    }

    /**
     * Turns the node to the heading and moves the corners along. Needs no track, so the garage can
     * place cars with it.
     */
    public void updateBounds() {
        if (carGroup == null) {
            return;
        }
        carGroup.setOrientation(getRotation(), 0.0F, 0.0F, 1.0F);
        float[] c = getPosition();
        float[] f = getDirection();
        // front right, front left, rear left, rear right: counter-clockwise with y up
        for (int i = 0; i < 4; i++) {
            float along = i < 2 ? HALF_LENGTH : -HALF_LENGTH;
            float side = i == 0 || i == 3 ? HALF_WIDTH : -HALF_WIDTH;
            corners[i][0] = c[0] + f[0] * along + f[1] * side;
            corners[i][1] = c[1] + f[1] * along - f[0] * side;
        }
    }

    public float[][] getCorners() {
        return corners;
    }

    /**
     * Writes the outward unit normal of edge feature - 4, the edge from corner feature - 5 (wrapped)
     * to corner feature - 4.
     */
    public void applyContact(int feature, float[] outNormal) {
        float[] a = corners[(feature - 4 + 3) % 4];
        float[] b = corners[(feature - 4) % 4];
        outNormal[0] = b[1] - a[1];
        outNormal[1] = a[0] - b[0];
        MathUtil.normalize(outNormal);
    }

    // pushed away from the other body along normal, losing some speed
    public void applyContact(int feature, Body other, float[] normal) {
        velocity[0] = normal[0] * 30.0F;
        velocity[1] = normal[1] * 30.0F;
        speed *= friction;
    }

    public void resetMotion() {
        speed = 0.0F;
        for (int i = 0; i < 2; i++) {
            velocity[i] = 0.0F;
            impulse[i] = 0.0F;
            delta[i] = 0.0F;
            offset[i] = 0.0F;
        }
        updateBounds();
    }
}
