// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    float alphaThreshold;
    boolean depthTest = true;
    boolean depthWrite = true;
    boolean colorWrite = true;
    boolean alphaWrite = true;
    float depthOffsetFactor;
    float depthOffsetUnits;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException();
        }
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        if (!(threshold >= 0.0f && threshold <= 1.0f)) {
            throw new IllegalArgumentException();
        }
        alphaThreshold = threshold;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    Object3D copy(Hashtable copies) {
        CompositingMode c = new CompositingMode();
        c.copyFrom(this, copies);
        return c;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        CompositingMode c = (CompositingMode) src;
        blending = c.blending;
        alphaThreshold = c.alphaThreshold;
        depthTest = c.depthTest;
        depthWrite = c.depthWrite;
        colorWrite = c.colorWrite;
        alphaWrite = c.alphaWrite;
        depthOffsetFactor = c.depthOffsetFactor;
        depthOffsetUnits = c.depthOffsetUnits;
    }
}
