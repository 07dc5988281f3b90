/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Renders a World by filling the viewport with its Background colour (black without one). */
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;
    private int viewX, viewY, viewW, viewH;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("empty viewport");
        }
        viewX = x;
        viewY = y;
        viewW = width;
        viewH = height;
    }

    /** target: a javax.microedition.lcdui.Graphics. */
    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException("not a Graphics");
        }
        this.target = (Graphics) target;
    }

    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        Node n = world.getActiveCamera();
        while (n != null && n != world) {
            n = n.getParent();
        }
        if (n == null) {
            throw new IllegalStateException("the world has no active camera in it");
        }
        Background bg = world.getBackground();
        int old = target.getColor();
        target.setColor(bg == null ? 0 : bg.getColor() & 0xFFFFFF);
        target.fillRect(viewX, viewY, viewW, viewH);
        target.setColor(old);
    }

    public void releaseTarget() {
        target = null;
    }
}
