// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Object3D {
    int userID;

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    // This object if its user id matches, else the first match among the objects it references.
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] refs = new Object3D[refs(null, 0)];
        refs(refs, 0);
        for (int i = 0; i < refs.length; i++) {
            Object3D found = refs[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Direct references (not the parent, not alignment targets); fills the array if it is non-null.
    public int getReferences(Object3D[] references) {
        int n = refs(null, 0);
        if (references != null) {
            if (references.length < n) {
                throw new IllegalArgumentException();
            }
            refs(references, 0);
        }
        return n;
    }

    // Same class, same attributes and user id, no parent; descendant Nodes are copied, components shared.
    public final Object3D duplicate() {
        Hashtable copies = new Hashtable();
        Object3D copy = copy(copies);
        for (Enumeration e = copies.elements(); e.hasMoreElements();) {
            ((Object3D) e.nextElement()).remap(copies);
        }
        return copy;
    }

    // Adds the non-null references to out (if non-null) from position n; returns the new count.
    int refs(Object3D[] out, int n) {
        return n;
    }

    static int ref(Object3D[] out, int n, Object3D o) {
        if (o == null) {
            return n;
        }
        if (out != null) {
            out[n] = o;
        }
        return n + 1;
    }

    // Creates an instance of the same class and fills it with copyFrom.
    abstract Object3D copy(Hashtable copies);

    // Copies this class's attributes from src; copies maps each duplicated original to its copy.
    void copyFrom(Object3D src, Hashtable copies) {
        copies.put(src, this);
        userID = src.userID;
    }

    // After a copy: references into the copied subtree are pointed at the copies.
    void remap(Hashtable copies) {
    }
}
