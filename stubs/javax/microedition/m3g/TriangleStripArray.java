/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int firstIndex;
    /** Explicit indices, or null for firstIndex, firstIndex + 1, ... */
    int[] indices;
    int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int n = checkLengths(stripLengths);
        if (firstIndex < 0 || firstIndex + n > 65536) {
            throw new IllegalArgumentException("indices out of range");
        }
        this.firstIndex = firstIndex;
    }

    TriangleStripArray(int[] indices, int[] stripLengths) {
        if (indices.length < checkLengths(stripLengths)) {
            throw new IllegalArgumentException("too few indices");
        }
        this.indices = indices;
    }

    private int checkLengths(int[] lengths) {
        if (lengths.length == 0) {
            throw new IllegalArgumentException("no strips");
        }
        int sum = 0;
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            sum += lengths[i];
        }
        stripLengths = lengths;
        return sum;
    }
}
