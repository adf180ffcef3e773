// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class TriangleStripArray extends IndexBuffer {
    // Either explicit indices, or null and consecutive indices from firstIndex.
    int[] indices;
    int firstIndex;
    int[] stripLengths;

    private TriangleStripArray() {
    }

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int total = setStrips(stripLengths);
        if (firstIndex < 0 || firstIndex + total > 65536) {
            throw new IllegalArgumentException();
        }
        this.firstIndex = firstIndex;
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int total = setStrips(stripLengths);
        if (indices.length < total) {
            throw new IllegalArgumentException();
        }
        this.indices = new int[total];
        for (int i = 0; i < total; i++) {
            if (indices[i] < 0 || indices[i] > 65535) {
                throw new IllegalArgumentException();
            }
            this.indices[i] = indices[i];
        }
    }

    private int setStrips(int[] lengths) {
        if (lengths.length == 0) {
            throw new IllegalArgumentException();
        }
        int total = 0;
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] < 3) {
                throw new IllegalArgumentException();
            }
            total += lengths[i];
        }
        stripLengths = new int[lengths.length];
        System.arraycopy(lengths, 0, stripLengths, 0, lengths.length);
        return total;
    }

    Object3D copy(Hashtable copies) {
        TriangleStripArray t = new TriangleStripArray();
        t.copyFrom(this, copies);
        return t;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        TriangleStripArray t = (TriangleStripArray) src;
        indices = t.indices;
        firstIndex = t.firstIndex;
        stripLengths = t.stripLengths;
    }
}
