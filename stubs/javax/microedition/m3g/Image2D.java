// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    int width;
    int height;
    boolean mutable;

    private Image2D() {
    }

    // image must be a javax.microedition.lcdui.Image; the pixels are not kept (nothing is drawn).
    public Image2D(int format, Object image) {
        checkFormat(format);
        if (image == null) {
            throw new NullPointerException();
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException();
        }
        init(format, ((Image) image).getWidth(), ((Image) image).getHeight(), false);
    }

    public Image2D(int format, int width, int height) {
        checkFormat(format);
        init(format, width, height, true);
    }

    /**
     * The byte arrays passed to this constructor and to the palette one below are only checked,
     * never stored, whereas M3G copies the pixel and palette data into the image.
     */
    public Image2D(int format, int width, int height, byte[] image) {
        checkFormat(format);
        init(format, width, height, false);
        if (image.length < width * height * bytesPerPixel(format)) {
            throw new IllegalArgumentException();
        }
    }

    public Image2D(int format, int width, int height, byte[] image, byte[] palette) {
        checkFormat(format);
        init(format, width, height, false);
        if (palette == null) {
            throw new NullPointerException();
        }
        if (image.length < width * height) {
            throw new IllegalArgumentException();
        }
    }

    private void init(int format, int width, int height, boolean mutable) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.mutable = mutable;
    }

    static void checkFormat(int format) {
        if (format < ALPHA || format > RGBA) {
            throw new IllegalArgumentException();
        }
    }

    static int bytesPerPixel(int format) {
        switch (format) {
        case LUMINANCE_ALPHA:
            return 2;
        case RGB:
            return 3;
        case RGBA:
            return 4;
        default:
            return 1;
        }
    }

    Object3D copy(Hashtable copies) {
        Image2D i = new Image2D();
        i.copyFrom(this, copies);
        return i;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Image2D i = (Image2D) src;
        format = i.format;
        width = i.width;
        height = i.height;
        mutable = i.mutable;
    }
}
