// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class Sprite3D extends Node {
    boolean scaled;
    Image2D image;
    Appearance appearance;
    // Crop rectangle x, y, width, height.
    final int[] crop = new int[4];

    Sprite3D() {
    }

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        crop[2] = image.width;
        crop[3] = image.height;
    }

    int refs(Object3D[] out, int n) {
        n = super.refs(out, n);
        n = ref(out, n, image);
        return ref(out, n, appearance);
    }

    Object3D copy(Hashtable copies) {
        Sprite3D s = new Sprite3D();
        s.copyFrom(this, copies);
        return s;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Sprite3D s = (Sprite3D) src;
        scaled = s.scaled;
        image = s.image;
        appearance = s.appearance;
        System.arraycopy(s.crop, 0, crop, 0, 4);
    }
}
