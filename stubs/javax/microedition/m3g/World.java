// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    int refs(Object3D[] out, int n) {
        n = super.refs(out, n);
        n = ref(out, n, activeCamera);
        return ref(out, n, background);
    }

    Object3D copy(Hashtable copies) {
        World w = new World();
        w.copyFrom(this, copies);
        return w;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        activeCamera = ((World) src).activeCamera;
        background = ((World) src).background;
    }

    // An active camera inside the copied tree becomes its copy; one outside stays shared.
    void remap(Hashtable copies) {
        super.remap(copies);
        Object camera = activeCamera == null ? null : copies.get(activeCamera);
        if (camera != null) {
            activeCamera = (Camera) camera;
        }
    }
}
