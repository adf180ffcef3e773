// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    Image2D image;
    int blending = FUNC_MODULATE;
    int blendColor;
    int wrapS = WRAP_REPEAT;
    int wrapT = WRAP_REPEAT;
    int levelFilter = FILTER_BASE_LEVEL;
    int imageFilter = FILTER_NEAREST;

    Texture2D() {
    }

    public Texture2D(Image2D image) {
        setImage(image);
    }

    // The image must have power-of-two width and height, as on real devices.
    void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        // Only the power-of-two rule is checked here; M3G's Texture2D also rejects images larger
        // than the device's maximum texture dimension, and its setImage is public rather than
        // package-private.
        if ((image.width & (image.width - 1)) != 0 || (image.height & (image.height - 1)) != 0) {
            throw new IllegalArgumentException("texture size must be a power of two");
        }
        this.image = image;
    }

    public void setBlending(int func) {
        if (func < FUNC_ADD || func > FUNC_REPLACE) {
            throw new IllegalArgumentException();
        }
        blending = func;
    }

    public void setBlendColor(int rgb) {
        blendColor = rgb & 0x00FFFFFF;
    }

    public void setWrapping(int wrapS, int wrapT) {
        if (wrapS < WRAP_CLAMP || wrapS > WRAP_REPEAT || wrapT < WRAP_CLAMP || wrapT > WRAP_REPEAT) {
            throw new IllegalArgumentException();
        }
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        if (levelFilter < FILTER_BASE_LEVEL || levelFilter > FILTER_NEAREST
                || imageFilter < FILTER_LINEAR || imageFilter > FILTER_NEAREST) {
            throw new IllegalArgumentException();
        }
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    int refs(Object3D[] out, int n) {
        n = super.refs(out, n);
        return ref(out, n, image);
    }

    Object3D copy(Hashtable copies) {
        Texture2D t = new Texture2D();
        t.copyFrom(this, copies);
        return t;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Texture2D t = (Texture2D) src;
        image = t.image;
        blending = t.blending;
        blendColor = t.blendColor;
        wrapS = t.wrapS;
        wrapT = t.wrapT;
        levelFilter = t.levelFilter;
        imageFilter = t.imageFilter;
    }
}
