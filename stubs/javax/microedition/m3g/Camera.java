// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    int projection = GENERIC;
    // fovy (or height for PARALLEL), aspect ratio, near, far.
    final float[] params = new float[4];
    final Transform generic = new Transform();

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f || far <= 0.0f) {
            throw new IllegalArgumentException();
        }
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || aspectRatio <= 0.0f) {
            throw new IllegalArgumentException();
        }
        set(PARALLEL, fovy, aspectRatio, near, far);
    }

    public void setGeneric(Transform transform) {
        generic.set(transform);
        projection = GENERIC;
    }

    private void set(int type, float fovy, float aspectRatio, float near, float far) {
        projection = type;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    Object3D copy(Hashtable copies) {
        Camera c = new Camera();
        c.copyFrom(this, copies);
        return c;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Camera c = (Camera) src;
        projection = c.projection;
        System.arraycopy(c.params, 0, params, 0, 4);
        generic.set(c.generic);
    }
}
