// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

public class VertexArray extends Object3D {
    int vertexCount;
    int componentCount;
    int componentSize;
    // vertexCount * componentCount values, vertex after vertex (bytes kept as their signed values).
    short[] values;

    private VertexArray() {
    }

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        if (componentSize != 1) {
            throw new IllegalStateException();
        }
        int n = check(firstVertex, numVertices, values.length);
        for (int i = 0; i < n; i++) {
            this.values[firstVertex * componentCount + i] = values[i];
        }
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        if (componentSize != 2) {
            throw new IllegalStateException();
        }
        int n = check(firstVertex, numVertices, values.length);
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, n);
    }

    private int check(int firstVertex, int numVertices, int length) {
        int n = numVertices * componentCount;
        if (numVertices < 0 || length < n) {
            throw new IllegalArgumentException();
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException();
        }
        return n;
    }

    Object3D copy(Hashtable copies) {
        VertexArray v = new VertexArray();
        v.copyFrom(this, copies);
        return v;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        VertexArray v = (VertexArray) src;
        vertexCount = v.vertexCount;
        componentCount = v.componentCount;
        componentSize = v.componentSize;
        values = new short[v.values.length];
        System.arraycopy(v.values, 0, values, 0, values.length);
    }
}
