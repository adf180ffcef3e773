// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class Fog extends Object3D {
    public static final int EXPONENTIAL = 80;
    public static final int LINEAR = 81;

    int mode = LINEAR;
    float density = 1.0f;
    float near;
    float far = 1.0f;
    int color;

    public Fog() {
    }

    public void setMode(int mode) {
        if (mode != EXPONENTIAL && mode != LINEAR) {
            throw new IllegalArgumentException();
        }
        this.mode = mode;
    }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }

    public void setDensity(float density) {
        if (density < 0.0f) {
            throw new IllegalArgumentException();
        }
        this.density = density;
    }

    // 0xRRGGBB; the alpha byte is ignored.
    public void setColor(int rgb) {
        color = rgb & 0x00FFFFFF;
    }

    Object3D copy(Hashtable copies) {
        Fog f = new Fog();
        f.copyFrom(this, copies);
        return f;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Fog f = (Fog) src;
        mode = f.mode;
        density = f.density;
        near = f.near;
        far = f.far;
        color = f.color;
    }
}
