/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Background extends Object3D {
    int color;
    /** Background image from a loaded file; never drawn. */
    Image2D image;

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    void addReferences(Vector refs) {
        addRef(refs, image);
    }
}
