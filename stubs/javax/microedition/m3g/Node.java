/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;
    boolean pickingEnabled = true;
    float alphaFactor = 1f;
    int scope = -1;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setAlphaFactor(float alpha) {
        if (alpha < 0 || alpha > 1) {
            throw new IllegalArgumentException("alpha factor out of [0, 1]");
        }
        alphaFactor = alpha;
    }

    /**
     * The transform from this node's coordinates into target's; false (t unchanged) when the
     * two have no common ancestor.
     */
    public boolean getTransformTo(Node target, Transform t) {
        if (target == null || t == null) {
            throw new NullPointerException();
        }
        Vector mine = new Vector();
        for (Node n = this; n != null; n = n.parent) {
            mine.addElement(n);
        }
        Node common = target;
        while (common != null && !mine.contains(common)) {
            common = common.parent;
        }
        if (common == null) {
            return false;
        }
        Transform result = toAncestor(target, common);
        result.invert();
        result.postMultiply(toAncestor(this, common));
        t.set(result);
        return true;
    }

    private static Transform toAncestor(Node n, Node ancestor) {
        Transform result = new Transform();
        for (; n != ancestor; n = n.parent) {
            Transform c = new Transform();
            n.getCompositeTransform(c);
            c.postMultiply(result);
            result = c;
        }
        return result;
    }

    void duplicated() {
        super.duplicated();
        parent = null;
    }
}
