import java.util.Random;

import javax.microedition.m3g.Transform;

/**
 * Plane maths for the race. Angles are in degrees unless a name says radians; points are float[]
 * or short[] rows of track units. The scratch arrays are shared, so a value taken from one holds
 * only until its next user writes it.
 */
public final class MathUtil {

    // depth of a swept corner contact; CollisionWorld applies contacts below 1.0
    public static final float EDGE_CONTACT = 0.75F;

    public static final Transform transform = new Transform();
    public static final Transform scratchTransform = new Transform();
    public static final float[] tmp = new float[3];
    public static final float[] next = new float[3];
    public static final float[] tempVector = new float[3];
    public static final float[] vec3 = new float[3];
    public static final float[] edge = new float[2];
    public static final float[] direction = new float[2];
    public static final float[] scratchVector = new float[2];
    public static final float[] scratchDir = new float[2];
    public static final float[] intersection = new float[2];
    public static final float[] vec2 = new float[2];
    public static final float[] pathVector = new float[2];

    private static final float[] matrix = new float[16];
    private static final float[] axis = new float[2];
    private static final Random random = new Random();

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    /**
     * Radians in [-pi, pi]. CLDC 1.1 has no atan, so atan on [0, 1] is a polynomial within 0.0015
     * rad (0.1 degree).
     */
    public static float atan2(float y, float x) {
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        if (ax == 0.0F && ay == 0.0F) {
            return 0.0F;
        }
        float z = ax >= ay ? ay / ax : ax / ay;
        float a = 0.7853982F * z - z * (z - 1.0F) * (0.2447F + 0.0663F * z);
        if (ay > ax) {
            a = 1.5707964F - a;
        }
        if (x < 0.0F) {
            a = 3.1415927F - a;
        }
        return y < 0.0F ? -a : a;
    }

    public static float angleOf(float x, float y) {
        return atan2(y, x);
    }

    // a - b brought into (-180, 180]
    public static float angleDiff(float a, float b) {
        float d = a - b;
        while (d <= -180.0F) {
            d += 360.0F;
        }
        while (d > 180.0F) {
            d -= 360.0F;
        }
        return d;
    }

    // the turn from b to a in degrees, positive counter-clockwise (x right, y up)
    public static float signedAngle(float[] a, float[] b) {
        return atan2(b[0] * a[1] - b[1] * a[0], a[0] * b[0] + a[1] * b[1]) * 57.29578F;
    }

    public static float vectorLength(float[] v) {
        return sqrt(v[0] * v[0] + v[1] * v[1]);
    }

    // a zero vector is left as it is
    public static void normalize(float[] v) {
        float length = vectorLength(v);
        if (length > 0.0F) {
            v[0] /= length;
            v[1] /= length;
        }
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }

    public static int wrapIndex(int i, int n) {
        if (n <= 0) {
            return 0;
        }
        i %= n;
        return i < 0 ? i + n : i;
    }

    public static float clamp01(float v) {
        return clamp(v, 0.0F, 1.0F);
    }

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    public static float randomFloat() {
        return random.nextFloat();
    }

    // lo inclusive, hi exclusive
    public static int randomInt(int lo, int hi) {
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }

    public static boolean chance() {
        return random.nextInt(2) == 0;
    }

    // leader first, by Car.compareTo; equal progress keeps the order
    public static void sortCars(Car[] cars) {
        for (int i = 1; i < cars.length; i++) {
            Car car = cars[i];
            int j = i - 1;
            for (; j >= 0 && car.compareTo(cars[j]) < 0; j--) {
                cars[j + 1] = cars[j];
            }
            cars[j + 1] = car;
        }
    }

    // where p lies along a-b: 0 at a, 1 at b
    private static float projection(short[] a, short[] b, float[] p) {
        float ex = b[0] - a[0];
        float ey = b[1] - a[1];
        float length = ex * ex + ey * ey;
        return length == 0.0F ? 1.0F : ((p[0] - a[0]) * ex + (p[1] - a[1]) * ey) / length;
    }

    /**
     * The end index of the segment nearest to pos, a segment i running from point i - 1 to point i.
     * With openTrack 1 there is no closing segment from the last point to 0, so 0 is not returned.
     */
    public static int findIndex(short[][] pts, float[] pos, int openTrack) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = openTrack == 1 ? 1 : 0; i < pts.length; i++) {
            short[] a = pts[wrapIndex(i - 1, pts.length)];
            float t = clamp01(projection(a, pts[i], pos));
            float dx = a[0] + (pts[i][0] - a[0]) * t - pos[0];
            float dy = a[1] + (pts[i][1] - a[1]) * t - pos[1];
            if (dx * dx + dy * dy < bestDistance) {
                bestDistance = dx * dx + dy * dy;
                best = i;
            }
        }
        return best;
    }

    /**
     * Follows the segment end index from current, one step per call: on to the next segment once pos
     * is past the end of the current one or nearer to the next (a corner cut on the inside), back to
     * the segment before once pos is before the start of the current one and nearer to that one. A
     * current of -1 starts with a full search.
     */
    public static int findNext(short[][] pts, int current, float[] pos, int openTrack) {
        int n = pts.length;
        if (current < 0 || current >= n) {
            return findIndex(pts, pos, openTrack);
        }
        float here = distance(pts, current, pos);
        if ((openTrack != 1 || current < n - 1) && (projection(pts[wrapIndex(current - 1, n)], pts[current], pos) > 1.0F
                || distance(pts, wrapIndex(current + 1, n), pos) < here)) {
            return wrapIndex(current + 1, n);
        }
        if (projection(pts[wrapIndex(current - 1, n)], pts[current], pos) < 0.0F && (openTrack != 1 || current > 1)
                && distance(pts, wrapIndex(current - 1, n), pos) < here) {
            return wrapIndex(current - 1, n);
        }
        return current;
    }

    // squared distance from p to segment i, from point i - 1 to point i
    private static float distance(short[][] pts, int i, float[] p) {
        short[] a = pts[wrapIndex(i - 1, pts.length)];
        float t = clamp01(projection(a, pts[i], p));
        float dx = a[0] + (pts[i][0] - a[0]) * t - p[0];
        float dy = a[1] + (pts[i][1] - a[1]) * t - p[1];
        return dx * dx + dy * dy;
    }

    // whether pos has passed node i + 1 - which, measured along the segment from node i to i + 1
    public static boolean reachedNode(short[][] pts, int i, float[] pos, int which) {
        return projection(pts[i], pts[wrapIndex(i + 1, pts.length)], pos) >= 1 - which;
    }

    // distance from p to the line through a and b
    public static float distanceToLine(float[] p, float[] a, float[] b) {
        float ex = b[0] - a[0];
        float ey = b[1] - a[1];
        float length = sqrt(ex * ex + ey * ey);
        if (length == 0.0F) {
            return sqrt((p[0] - a[0]) * (p[0] - a[0]) + (p[1] - a[1]) * (p[1] - a[1]));
        }
        return Math.abs((p[0] - a[0]) * ey - (p[1] - a[1]) * ex) / length;
    }

    // positive when p is right of a->b with y up, i.e. left of it on a map drawn with y down
    public static float sideOfLine(float ax, float ay, float bx, float by, float px, float py) {
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    /**
     * Whether segment 1-2 crosses segment 3-4; with storePoint the crossing goes to intersection.
     */
    public static boolean segmentsIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, boolean storePoint) {
        float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        if (d == 0.0F) {
            return false;
        }
        float s = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
        float u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
        if (s < 0.0F || s > 1.0F || u < 0.0F || u > 1.0F) {
            return false;
        }
        if (storePoint) {
            intersection[0] = x1 + s * (x2 - x1);
            intersection[1] = y1 + s * (y2 - y1);
        }
        return true;
    }

    /**
     * Row 0 of the rotation: (cos h, -sin h) for a rotation of h about z, the forward vector of a car
     * whose heading is h = -atan2(dy, dx).
     */
    public static float[] transformPoint(Transform t) {
        t.get(matrix);
        axis[0] = matrix[0];
        axis[1] = matrix[1];
        return axis;
    }

    // t applied to (0, 1, 0): (-sin h, cos h), the forward vector of a PathWalker heading
    public static float[] transformVector(Transform t) {
        t.get(matrix);
        axis[0] = matrix[1];
        axis[1] = matrix[5];
        return axis;
    }
}
