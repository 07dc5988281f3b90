/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class VertexBuffer extends Object3D {
    VertexArray positions;
    float positionScale = 1;
    float[] positionBias = new float[3];
    VertexArray normals;
    VertexArray colors;
    VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
    float[] texCoordScale = new float[Appearance.TEXTURE_UNITS];
    float[][] texCoordBias = new float[Appearance.TEXTURE_UNITS][3];
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.componentCount != 3) {
            throw new IllegalArgumentException("positions need 3 components");
        }
        setBias(positionBias, bias, 3);
        this.positions = positions;
        positionScale = scale;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index < 0 || index >= this.texCoords.length) {
            throw new IndexOutOfBoundsException();
        }
        // A one-component array passes this check, whereas the real VertexBuffer, like the message
        // here, requires texture coordinates to have 2 or 3 components.
        if (texCoords != null && texCoords.componentCount > 3) {
            throw new IllegalArgumentException("texture coordinates need 2 or 3 components");
        }
        setBias(texCoordBias[index], bias, texCoords == null ? 0 : texCoords.componentCount);
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
    }

    private static void setBias(float[] dst, float[] bias, int n) {
        if (bias == null) {
            dst[0] = dst[1] = dst[2] = 0;
        } else if (bias.length < n) {
            throw new IllegalArgumentException("bias too short");
        } else {
            System.arraycopy(bias, 0, dst, 0, n);
        }
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    void addReferences(Vector refs) {
        addRef(refs, positions);
        addRef(refs, normals);
        addRef(refs, colors);
        for (int i = 0; i < texCoords.length; i++) {
            addRef(refs, texCoords[i]);
        }
    }

    void duplicated() {
        positionBias = (float[]) positionBias.clone();
        texCoords = (VertexArray[]) texCoords.clone();
        texCoordScale = (float[]) texCoordScale.clone();
        float[][] bias = new float[texCoordBias.length][];
        for (int i = 0; i < bias.length; i++) {
            bias[i] = (float[]) texCoordBias[i].clone();
        }
        texCoordBias = bias;
    }
}
