// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

/**
 * Unlike M3G's Transformable, this stub has no translate, preRotate, getOrientation or getScale,
 * so translation, orientation and scale can be replaced or scaled but not read back one by one.
 */
public abstract class Transformable extends Object3D {
    // Composite transform C = T * R * S * M.
    final float[] translation = new float[3];
    final float[] scale = {1.0f, 1.0f, 1.0f};
    // Orientation as a unit quaternion (x, y, z, w).
    final float[] orientation = {0.0f, 0.0f, 0.0f, 1.0f};
    final Transform matrix = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        quaternion(orientation, angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = new float[4];
        quaternion(r, angle, ax, ay, az);
        float[] q = orientation;
        float x = q[3] * r[0] + q[0] * r[3] + q[1] * r[2] - q[2] * r[1];
        float y = q[3] * r[1] - q[0] * r[2] + q[1] * r[3] + q[2] * r[0];
        float z = q[3] * r[2] + q[0] * r[1] - q[1] * r[0] + q[2] * r[3];
        float w = q[3] * r[3] - q[0] * r[0] - q[1] * r[1] - q[2] * r[2];
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        q[0] = x / len;
        q[1] = y / len;
        q[2] = z / len;
        q[3] = w / len;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void scale(float sx, float sy, float sz) {
        scale[0] *= sx;
        scale[1] *= sy;
        scale[2] *= sz;
    }

    // Sets the generic matrix M; null means identity.
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    // The generic matrix M only.
    public void getTransform(Transform transform) {
        transform.set(matrix);
    }

    public void getCompositeTransform(Transform transform) {
        float[] c = transform.m;
        float[] q = orientation;
        float x = q[0];
        float y = q[1];
        float z = q[2];
        float w = q[3];
        // T * R
        c[0] = 1 - 2 * (y * y + z * z);
        c[1] = 2 * (x * y - z * w);
        c[2] = 2 * (x * z + y * w);
        c[4] = 2 * (x * y + z * w);
        c[5] = 1 - 2 * (x * x + z * z);
        c[6] = 2 * (y * z - x * w);
        c[8] = 2 * (x * z - y * w);
        c[9] = 2 * (y * z + x * w);
        c[10] = 1 - 2 * (x * x + y * y);
        c[3] = translation[0];
        c[7] = translation[1];
        c[11] = translation[2];
        c[12] = 0.0f;
        c[13] = 0.0f;
        c[14] = 0.0f;
        c[15] = 1.0f;
        // * S
        for (int r = 0; r < 3; r++) {
            c[r * 4] *= scale[0];
            c[r * 4 + 1] *= scale[1];
            c[r * 4 + 2] *= scale[2];
        }
        // * M
        Transform.mul(c, matrix.m);
    }

    static void quaternion(float[] q, float angle, float ax, float ay, float az) {
        q[0] = 0.0f;
        q[1] = 0.0f;
        q[2] = 0.0f;
        q[3] = 1.0f;
        if (angle == 0.0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double half = Math.toRadians(angle) / 2.0;
        float s = (float) Math.sin(half) / len;
        q[0] = ax * s;
        q[1] = ay * s;
        q[2] = az * s;
        q[3] = (float) Math.cos(half);
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Transformable t = (Transformable) src;
        System.arraycopy(t.translation, 0, translation, 0, 3);
        System.arraycopy(t.scale, 0, scale, 0, 3);
        System.arraycopy(t.orientation, 0, orientation, 0, 4);
        matrix.set(t.matrix);
    }
}
