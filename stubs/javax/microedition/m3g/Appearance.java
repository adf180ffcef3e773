// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

/**
 * Stores an appearance's layer, compositing, polygon, fog and texture settings, reports them in
 * reference walks and copies them. Unlike JSR-184's Appearance, it has no Material and no getters
 * for the layer, polygon mode or fog.
 */
public class Appearance extends Object3D {
    // Texture units this stand-in offers (real devices report theirs through Graphics3D properties).
    static final int TEXTURE_UNITS = 4;

    int layer;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Fog fog;
    final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) {
            throw new IllegalArgumentException();
        }
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    int refs(Object3D[] out, int n) {
        n = super.refs(out, n);
        n = ref(out, n, compositingMode);
        n = ref(out, n, polygonMode);
        n = ref(out, n, fog);
        for (int i = 0; i < TEXTURE_UNITS; i++) {
            n = ref(out, n, textures[i]);
        }
        return n;
    }

    Object3D copy(Hashtable copies) {
        Appearance a = new Appearance();
        a.copyFrom(this, copies);
        return a;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Appearance a = (Appearance) src;
        layer = a.layer;
        compositingMode = a.compositingMode;
        polygonMode = a.polygonMode;
        fog = a.fog;
        System.arraycopy(a.textures, 0, textures, 0, TEXTURE_UNITS);
    }
}
