/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent != null || child instanceof World) {
            throw new IllegalArgumentException("child has a parent or is a World");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is this group or its ancestor");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    void addReferences(Vector refs) {
        for (int i = 0; i < children.size(); i++) {
            refs.addElement(children.elementAt(i));
        }
    }

    void duplicated() {
        super.duplicated();
        Vector originals = children;
        children = new Vector();
        for (int i = 0; i < originals.size(); i++) {
            addChild((Node) ((Node) originals.elementAt(i)).duplicate());
        }
    }
}
