// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

/**
 * Unlike M3G's Node, this stub has no setPickingEnable, setAlphaFactor, setScope or setAlignment,
 * so those fields keep their defaults unless duplicate copies them from another node.
 */
public abstract class Node extends Transformable {
    public static final int NONE = 144;
    public static final int ORIGIN = 145;
    public static final int X_AXIS = 146;
    public static final int Y_AXIS = 147;
    public static final int Z_AXIS = 148;

    Node parent;
    boolean renderingEnabled = true;
    // Loaded and kept, but unused without a renderer.
    boolean pickingEnabled = true;
    float alphaFactor = 1.0f;
    int scope = -1;
    int zTarget = NONE;
    int yTarget = NONE;
    Node zReference;
    Node yReference;

    Node() {
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Node n = (Node) src;
        renderingEnabled = n.renderingEnabled;
        pickingEnabled = n.pickingEnabled;
        alphaFactor = n.alphaFactor;
        scope = n.scope;
        zTarget = n.zTarget;
        yTarget = n.yTarget;
        zReference = n.zReference;
        yReference = n.yReference;
    }

    void remap(Hashtable copies) {
        Object z = zReference == null ? null : copies.get(zReference);
        Object y = yReference == null ? null : copies.get(yReference);
        if (z != null) {
            zReference = (Node) z;
        }
        if (y != null) {
            yReference = (Node) y;
        }
    }
}
