/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    int ambient = 0x333333;
    int diffuse = 0xFFCCCCCC;
    int emissive;
    int specular;

    public void setColor(int target, int argb) {
        if (target == 0 || (target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0) {
            throw new IllegalArgumentException("bad color target " + target);
        }
        if ((target & AMBIENT) != 0) {
            ambient = argb & 0xFFFFFF;
        }
        if ((target & DIFFUSE) != 0) {
            diffuse = argb;
        }
        if ((target & EMISSIVE) != 0) {
            emissive = argb & 0xFFFFFF;
        }
        if ((target & SPECULAR) != 0) {
            specular = argb & 0xFFFFFF;
        }
    }
}
