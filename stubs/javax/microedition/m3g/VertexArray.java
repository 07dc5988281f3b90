/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    int vertexCount;
    int componentCount;
    int componentSize;
    short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("bad vertex array shape");
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] src) {
        check(firstVertex, numVertices, src.length, 1);
        for (int i = 0; i < numVertices * componentCount; i++) {
            values[firstVertex * componentCount + i] = src[i];
        }
    }

    public void set(int firstVertex, int numVertices, short[] src) {
        check(firstVertex, numVertices, src.length, 2);
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }

    private void check(int first, int count, int length, int size) {
        if (componentSize != size) {
            throw new IllegalStateException("component size is " + componentSize);
        }
        if (count < 0 || length < count * componentCount) {
            throw new IllegalArgumentException();
        }
        if (first < 0 || first + count > vertexCount) {
            throw new IndexOutOfBoundsException();
        }
    }

    void duplicated() {
        values = (short[]) values.clone();
    }
}
