import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

/**
 * The race camera: x units behind the target car and camY above it, looking down at it along the
 * heading h. It starts far out so that the intro glides it in to 20.5 and 8.
 */
public final class RaceCamera {

    public Camera node;
    public float x;
    public float camY;
    public float h;
    public Car target;

    private boolean orbiting;
    private float orbitAngle;
    private final float[] position = new float[3];
    private final float[] direction = new float[2];

    public RaceCamera(Car target) {
        this.target = target;
    }

    public void init() {
        node = new Camera();
        node.setPerspective(60.0F, (float) RaceScreen.width / Math.max(1, RaceScreen.height), 1.0F, 1000.0F);
        x = 129.5F;
        camY = 52.0F;
        reset();
    }

    // the level World renders through its active camera, so the camera joins it
    public void setTrack(LevelScene level) {
        level.addToWorld(node);
        level.world.setActiveCamera(node);
    }

    public void reset() {
        orbiting = false;
        if (target != null) {
            h = target.heading;
        }
    }

    // an intro shot: angleDeg around the car from straight behind, at distance and height
    public void setOrbit(float angleDeg, float distance, float height) {
        orbiting = true;
        orbitAngle = angleDeg;
        x = distance;
        camY = height;
    }

    /**
     * Follows the target, easing the heading toward the car's; with orbit the heading is the car's
     * own, so spinning the car swings the camera round it. Without a target the camera stays put.
     */
    public void update(float dt, boolean orbit) {
        if (target == null) {
            return;
        }
        if (orbit) {
            h = target.heading;
        } else if (orbiting) {
            h = target.heading + orbitAngle;
        } else {
            h += MathUtil.angleDiff(target.heading, h) * MathUtil.clamp01(4.0F * dt);
        }
        float r = h * 0.017453292F;
        direction[0] = (float) Math.cos(r);
        direction[1] = (float) -Math.sin(r);
        float[] car = target.getPosition();
        position[0] = car[0] - direction[0] * x;
        position[1] = car[1] - direction[1] * x;
        position[2] = car[2] + camY;
        node.setTranslation(position[0], position[1], position[2]);
        // from looking down -z: tip up to the horizon, down again by the pitch, then turn to the heading
        node.setOrientation(-90.0F - h, 0.0F, 0.0F, 1.0F);
        node.postRotate(90.0F - MathUtil.atan2(camY, x) * 57.29578F, 1.0F, 0.0F, 0.0F);
    }

    public float[] getPosition() {
        return position;
    }

    // the heading as an xy unit vector
    public float[] getDirection() {
        return direction;
    }

    public void release() {
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }
    }

    public void clear() {
        node = null;
        target = null;
    }
}
