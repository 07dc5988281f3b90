/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {
    static final int TEXTURE_UNITS = 2;

    int layer;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Material material;
    Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    void addReferences(Vector refs) {
        addRef(refs, compositingMode);
        addRef(refs, polygonMode);
        addRef(refs, material);
        for (int i = 0; i < textures.length; i++) {
            addRef(refs, textures[i]);
        }
    }

    void duplicated() {
        textures = (Texture2D[]) textures.clone();
    }
}
