/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
    int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** This object or the first object with the ID among everything it references, directly or not. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Vector refs = new Vector();
        addReferences(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A copy sharing the referenced objects, except that a Group's children are duplicated too. */
    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.duplicated();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** Adds the objects this one references to refs. */
    void addReferences(Vector refs) {
    }

    /** Called on a fresh copy made by duplicate(): unshares what the copy must own. */
    void duplicated() {
    }

    static void addRef(Vector refs, Object3D o) {
        if (o != null) {
            refs.addElement(o);
        }
    }
}
