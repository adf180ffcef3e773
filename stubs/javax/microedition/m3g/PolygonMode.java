// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    /**
     * These modes can be set but not read back here, unlike M3G's PolygonMode, which has
     * getCulling, getShading, getWinding and isTwoSidedLightingEnabled.
     */
    int culling = CULL_BACK;
    int shading = SHADE_SMOOTH;
    int winding = WINDING_CCW;
    boolean twoSidedLighting;
    boolean localCameraLighting;
    boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        if (mode < CULL_BACK || mode > CULL_NONE) {
            throw new IllegalArgumentException();
        }
        culling = mode;
    }

    public void setShading(int mode) {
        if (mode != SHADE_FLAT && mode != SHADE_SMOOTH) {
            throw new IllegalArgumentException();
        }
        shading = mode;
    }

    public void setWinding(int mode) {
        if (mode != WINDING_CCW && mode != WINDING_CW) {
            throw new IllegalArgumentException();
        }
        winding = mode;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLighting = enable;
    }

    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLighting = enable;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    Object3D copy(Hashtable copies) {
        PolygonMode p = new PolygonMode();
        p.copyFrom(this, copies);
        return p;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        PolygonMode p = (PolygonMode) src;
        culling = p.culling;
        shading = p.shading;
        winding = p.winding;
        twoSidedLighting = p.twoSidedLighting;
        localCameraLighting = p.localCameraLighting;
        perspectiveCorrection = p.perspectiveCorrection;
    }
}
