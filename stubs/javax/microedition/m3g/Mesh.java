// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

/**
 * Unlike M3G's Mesh, this stub has no getVertexBuffer or getIndexBuffer, so the buffers can only
 * be set through the constructors.
 */
public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    Mesh() {
    }

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        if (submesh == null) {
            throw new NullPointerException();
        }
        init(vertices, new IndexBuffer[] {submesh}, new Appearance[] {appearance});
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        init(vertices, submeshes, appearances);
    }

    final void init(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null) {
            throw new NullPointerException();
        }
        if (submeshes.length == 0 || (appearances != null && appearances.length < submeshes.length)) {
            throw new IllegalArgumentException();
        }
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[submeshes.length];
        this.appearances = new Appearance[submeshes.length];
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException();
            }
            this.submeshes[i] = submeshes[i];
            this.appearances[i] = appearances == null ? null : appearances[i];
        }
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    int refs(Object3D[] out, int n) {
        n = super.refs(out, n);
        n = ref(out, n, vertices);
        for (int i = 0; i < submeshes.length; i++) {
            n = ref(out, n, submeshes[i]);
            n = ref(out, n, appearances[i]);
        }
        return n;
    }

    Object3D copy(Hashtable copies) {
        Mesh mesh = new Mesh();
        mesh.copyFrom(this, copies);
        return mesh;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Mesh s = (Mesh) src;
        init(s.vertices, s.submeshes, s.appearances);
    }
}
