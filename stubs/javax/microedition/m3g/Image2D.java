/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Keeps the format and size of the image, not its pixels. */
public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    int width;
    int height;
    boolean mutable;

    /** A mutable image (what the Loader makes before it knows the file's flag). */
    Image2D(int format, int width, int height) {
        init(format, width, height);
        mutable = true;
    }

    /** image: a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("not an Image");
        }
        init(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    public Image2D(int format, int width, int height, byte[] image) {
        init(format, width, height);
        if (image.length < width * height * bytesPerPixel(format)) {
            throw new IllegalArgumentException("too few pixels");
        }
    }

    private void init(int format, int width, int height) {
        if (format < ALPHA || format > RGBA || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad image format or size");
        }
        this.format = format;
        this.width = width;
        this.height = height;
    }

    static int bytesPerPixel(int format) {
        return format == RGBA ? 4 : format == RGB ? 3 : format == LUMINANCE_ALPHA ? 2 : 1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
