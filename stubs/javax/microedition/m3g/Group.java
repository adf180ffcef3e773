// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Hashtable;
import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    public Group() {
    }

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child == this || child instanceof World || child.parent != null) {
            throw new IllegalArgumentException();
        }
        for (Node n = parent; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException();
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    int refs(Object3D[] out, int n) {
        n = super.refs(out, n);
        for (int i = 0; i < children.size(); i++) {
            n = ref(out, n, (Object3D) children.elementAt(i));
        }
        return n;
    }

    Object3D copy(Hashtable copies) {
        Group g = new Group();
        g.copyFrom(this, copies);
        return g;
    }

    void copyFrom(Object3D src, Hashtable copies) {
        super.copyFrom(src, copies);
        Vector from = ((Group) src).children;
        for (int i = 0; i < from.size(); i++) {
            addChild((Node) ((Node) from.elementAt(i)).copy(copies));
        }
    }
}
