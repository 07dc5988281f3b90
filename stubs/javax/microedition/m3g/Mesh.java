/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node {
    VertexBuffer vertexBuffer;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
    }

    /**
     * Unlike JSR 184, which also accepts an appearances array longer than submeshes, this stub
     * requires equal lengths.
     */
    Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null) {
            throw new NullPointerException();
        }
        if (submeshes.length == 0 || appearances.length != submeshes.length) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException();
            }
        }
        vertexBuffer = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    void addReferences(Vector refs) {
        addRef(refs, vertexBuffer);
        for (int i = 0; i < submeshes.length; i++) {
            addRef(refs, submeshes[i]);
            addRef(refs, appearances[i]);
        }
    }

    void duplicated() {
        super.duplicated();
        submeshes = (IndexBuffer[]) submeshes.clone();
        appearances = (Appearance[]) appearances.clone();
    }
}
