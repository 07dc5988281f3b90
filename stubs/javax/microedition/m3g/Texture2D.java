/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    Image2D image;
    int blending = FUNC_MODULATE;
    int wrapS = WRAP_REPEAT;
    int wrapT = WRAP_REPEAT;
    int blendColor;

    public Texture2D(Image2D image) {
        setImage(image);
    }

    /** As on the phone, both sides of a texture image must be powers of two. */
    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if ((image.width & (image.width - 1)) != 0 || (image.height & (image.height - 1)) != 0) {
            throw new IllegalArgumentException("texture size " + image.width + "x" + image.height + " not a power of two");
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        if (func < FUNC_ADD || func > FUNC_REPLACE) {
            throw new IllegalArgumentException("bad texture blending " + func);
        }
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        if ((wrapS != WRAP_CLAMP && wrapS != WRAP_REPEAT) || (wrapT != WRAP_CLAMP && wrapT != WRAP_REPEAT)) {
            throw new IllegalArgumentException("bad wrapping");
        }
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    void addReferences(Vector refs) {
        addRef(refs, image);
    }
}
