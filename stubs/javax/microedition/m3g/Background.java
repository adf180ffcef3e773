// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;
    Image2D image;
    int imageModeX = BORDER;
    int imageModeY = BORDER;
    // Crop rectangle x, y, width, height.
    final int[] crop = new int[4];
    boolean colorClear = true;
    boolean depthClear = true;

    public Background() {
    }

    // 0xAARRGGBB.
    public void setColor(int argb) {
        color = argb;
    }

    // null, or an RGB or RGBA image; the crop becomes the whole image.
    public void setImage(Image2D image) {
        if (image != null && image.format != Image2D.RGB && image.format != Image2D.RGBA) {
            throw new IllegalArgumentException();
        }
        this.image = image;
        crop[0] = 0;
        crop[1] = 0;
        crop[2] = image == null ? 0 : image.width;
        crop[3] = image == null ? 0 : image.height;
    }

    public void setImageMode(int modeX, int modeY) {
        if (modeX < BORDER || modeX > REPEAT || modeY < BORDER || modeY > REPEAT) {
            throw new IllegalArgumentException();
        }
        imageModeX = modeX;
        imageModeY = modeY;
    }

    public void setCrop(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        crop[0] = x;
        crop[1] = y;
        crop[2] = width;
        crop[3] = height;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    int refs(Object3D[] out, int n) {
        n = super.refs(out, n);
        return ref(out, n, image);
    }

    Object3D copy(Hashtable copies) {
        Background b = new Background();
        b.copyFrom(this, copies);
        return b;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Background b = (Background) src;
        color = b.color;
        image = b.image;
        imageModeX = b.imageModeX;
        imageModeY = b.imageModeY;
        System.arraycopy(b.crop, 0, crop, 0, 4);
        colorClear = b.colorClear;
        depthClear = b.depthClear;
    }
}
