// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

/**
 * Unlike M3G's VertexBuffer, this stub has no getters such as getPositions, getNormals or
 * getDefaultColor, so what is set here can only be reached through getReferences.
 */
public class VertexBuffer extends Object3D {
    VertexArray positions;
    VertexArray normals;
    VertexArray colors;
    final VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
    // Per array: scale followed by the bias x, y, z; index 0 is positions, 1.. the texture units.
    final float[][] scaleBias = new float[1 + Appearance.TEXTURE_UNITS][4];
    int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    // bias may be null (zero bias).
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null) {
            if (positions.componentCount != 3 || (bias != null && bias.length < 3)) {
                throw new IllegalArgumentException();
            }
            checkCount(positions, this.positions);
        }
        this.positions = positions;
        setScaleBias(0, scale, bias, 3);
    }

    public void setNormals(VertexArray normals) {
        if (normals != null) {
            if (normals.componentCount != 3) {
                throw new IllegalArgumentException();
            }
            checkCount(normals, this.normals);
        }
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        if (colors != null) {
            if (colors.componentSize != 1 || colors.componentCount < 3) {
                throw new IllegalArgumentException();
            }
            checkCount(colors, this.colors);
        }
        this.colors = colors;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index < 0 || index >= Appearance.TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException();
        }
        if (texCoords != null) {
            if (texCoords.componentCount > 3 || (bias != null && bias.length < texCoords.componentCount)) {
                throw new IllegalArgumentException();
            }
            checkCount(texCoords, this.texCoords[index]);
        }
        this.texCoords[index] = texCoords;
        setScaleBias(1 + index, scale, bias, texCoords == null ? 0 : texCoords.componentCount);
    }

    // 0xAARRGGBB, used when there is no colour array.
    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    private void setScaleBias(int slot, float scale, float[] bias, int n) {
        float[] sb = scaleBias[slot];
        sb[0] = scale;
        for (int i = 0; i < 3; i++) {
            sb[1 + i] = (bias != null && i < n) ? bias[i] : 0.0f;
        }
    }

    // All arrays of a buffer hold the same number of vertices (the one being replaced excepted).
    private void checkCount(VertexArray array, VertexArray replaced) {
        int n = refs(null, 0);
        Object3D[] all = new Object3D[n];
        refs(all, 0);
        for (int i = 0; i < n; i++) {
            if (all[i] != replaced && ((VertexArray) all[i]).vertexCount != array.vertexCount) {
                throw new IllegalArgumentException("vertex count mismatch");
            }
        }
    }

    int refs(Object3D[] out, int n) {
        n = super.refs(out, n);
        n = ref(out, n, positions);
        n = ref(out, n, normals);
        n = ref(out, n, colors);
        for (int i = 0; i < texCoords.length; i++) {
            n = ref(out, n, texCoords[i]);
        }
        return n;
    }

    Object3D copy(Hashtable copies) {
        VertexBuffer v = new VertexBuffer();
        v.copyFrom(this, copies);
        return v;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        VertexBuffer v = (VertexBuffer) src;
        positions = v.positions;
        normals = v.normals;
        colors = v.colors;
        System.arraycopy(v.texCoords, 0, texCoords, 0, texCoords.length);
        for (int i = 0; i < scaleBias.length; i++) {
            System.arraycopy(v.scaleBias[i], 0, scaleBias[i], 0, 4);
        }
        defaultColor = v.defaultColor;
    }
}
