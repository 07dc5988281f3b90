/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 *
 * Reads the JSR 184 file format: the file identifier, then sections (compression
 * scheme 0 only; each section's checksum is stepped over, not checked), holding
 * the header object and then objects of the types Appearance, Background, Camera,
 * CompositingMode, PolygonMode, Group, Image2D, TriangleStripArray, Light,
 * Material, Mesh, Texture2D, VertexArray, VertexBuffer and World. No external
 * references, animation tracks or other object types.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Loader {
    private static final byte[] FILE_ID = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D,
            0x0A, 0x1A, 0x0A };
    private static final Object HEADER = new Object();

    private final byte[] data;
    private final int start;
    private int pos;
    private int limit;
    /** Index 0 is null, 1 the header, then the objects in file order. */
    private final Vector objects = new Vector();
    private final Hashtable referenced = new Hashtable();

    // Inherited fields of the object being read.
    private int userID;
    private float[] components;
    private float[] matrix;
    private boolean rendering;
    private boolean picking;
    private float alpha;
    private int scope;

    private Loader(byte[] data, int offset) {
        this.data = data;
        start = offset;
        pos = offset;
        limit = data.length;
    }

    /** Loads a resource of the application; its name starts with '/'. */
    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        InputStream in = Loader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            // Only M3G data is accepted here, while the real Loader also turns a PNG file into a
            // single Image2D.
            return parse(out.toByteArray());
        } finally {
            in.close();
        }
    }

    private static Object3D[] parse(byte[] data) throws IOException {
        try {
            return new Loader(data, 0).readFile();
        } catch (RuntimeException e) {
            throw new IOException("invalid M3G data: " + e);
        }
    }

    private Object3D[] readFile() throws IOException {
        for (int i = 0; i < FILE_ID.length; i++) {
            if (u8() != (FILE_ID[i] & 0xFF)) {
                throw new IOException("not an M3G file");
            }
        }
        objects.addElement(null);
        while (pos < data.length) {
            readSection();
        }
        if (objects.size() < 2) {
            throw new IOException("no header object");
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            if (!referenced.containsKey(objects.elementAt(i))) {
                roots.addElement(objects.elementAt(i));
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readSection() throws IOException {
        int sectionStart = pos;
        limit = data.length;
        int scheme = u8();
        int total = u32();
        int uncompressed = u32();
        if (scheme != 0) {
            throw new IOException("compressed sections are not supported");
        }
        if (total < 13 || total > data.length - sectionStart || uncompressed != total - 13) {
            throw new IOException("bad section length");
        }
        int checksumAt = sectionStart + total - 4;
        while (pos < checksumAt) {
            limit = checksumAt;
            int type = u8();
            int length = u32();
            if (length < 0 || length > checksumAt - pos) {
                throw new IOException("object runs past its section");
            }
            limit = pos + length;
            if (objects.size() == 1) {
                if (type != 0) {
                    throw new IOException("the file does not start with a header object");
                }
                readHeader();
                objects.addElement(HEADER);
            } else {
                objects.addElement(readObject(type));
            }
            if (pos != limit) {
                throw new IOException("object of type " + type + " has a wrong length");
            }
        }
        pos = checksumAt + 4;
    }

    private void readHeader() throws IOException {
        if (u8() != 1 || u8() != 0) {
            throw new IOException("unsupported version");
        }
        boolean external = bool();
        int fileSize = u32();
        u32(); // approximate content size
        while (u8() != 0) {
            // authoring field
        }
        if (external) {
            throw new IOException("external references are not supported");
        }
        if (fileSize != data.length - start) {
            throw new IOException("file size mismatch");
        }
    }

    private Object3D readObject(int type) throws IOException {
        switch (type) {
        case 3: {
            readObject3D();
            Appearance a = new Appearance();
            a.layer = (byte) u8();
            a.compositingMode = (CompositingMode) ref(CompositingMode.class);
            // A non-zero Fog reference is refused here, whereas the real Loader links the Fog
            // object into the Appearance.
            if (u32() != 0) {
                throw new IOException("Fog is not supported");
            }
            a.polygonMode = (PolygonMode) ref(PolygonMode.class);
            a.material = (Material) ref(Material.class);
            int n = count();
            if (n > a.textures.length) {
                throw new IOException("too many textures");
            }
            for (int i = 0; i < n; i++) {
                a.textures[i] = (Texture2D) ref(Texture2D.class);
            }
            return object3D(a);
        }
        case 4: {
            readObject3D();
            Background b = new Background();
            b.color = rgba();
            b.image = (Image2D) ref(Image2D.class);
            // The image modes, crop rectangle and both clear flags are read and then dropped,
            // whereas the real Background keeps them.
            u8();
            u8();
            u32();
            u32();
            u32();
            u32();
            bool();
            bool();
            return object3D(b);
        }
        case 5: {
            readNode();
            Camera c = new Camera();
            int projection = u8();
            // A generic matrix is read and dropped, and so are the four parallel parameters, so
            // such a camera stores only its projection type; on the real Camera these values would
            // be set as by setGeneric or setParallel.
            if (projection == Camera.GENERIC) {
                floats(16);
            } else {
                float[] p = floats(4);
                if (projection == Camera.PERSPECTIVE) {
                    c.setPerspective(p[0], p[1], p[2], p[3]);
                } else if (projection != Camera.PARALLEL) {
                    throw new IOException("bad projection type");
                }
            }
            c.projection = projection;
            return node(c);
        }
        case 6: {
            readObject3D();
            CompositingMode c = new CompositingMode();
            // The depth test, depth write, colour write and alpha write flags are dropped here,
            // and so is the depth offset read below, whereas the real CompositingMode keeps them.
            bool();
            bool();
            bool();
            bool();
            c.setBlending(u8());
            c.setAlphaThreshold(u8() / 255f);
            floats(2);
            return object3D(c);
        }
        case 8: {
            readObject3D();
            PolygonMode p = new PolygonMode();
            p.setCulling(u8());
            p.shading = u8();
            p.setWinding(u8());
            // The two-sided and local-camera lighting flags are dropped, whereas the real
            // PolygonMode keeps them.
            bool();
            bool();
            p.setPerspectiveCorrectionEnable(bool());
            return object3D(p);
        }
        case 9:
        case 22: {
            readNode();
            Group g = type == 9 ? new Group() : new World();
            int n = count();
            for (int i = 0; i < n; i++) {
                g.addChild((Node) ref(Node.class));
            }
            if (type == 22) {
                Camera camera = (Camera) ref(Camera.class);
                if (camera != null) {
                    ((World) g).setActiveCamera(camera);
                }
                ((World) g).setBackground((Background) ref(Background.class));
            }
            return node(g);
        }
        case 10: {
            readObject3D();
            int format = u8();
            boolean mutable = bool();
            int width = u32();
            int height = u32();
            Image2D image = new Image2D(format, width, height);
            image.mutable = mutable;
            if (!mutable) {
                int paletteSize = count();
                // The palette and pixel bytes are only stepped over, because this Image2D keeps no
                // pixels; the real one holds them after loading.
                pos += paletteSize;
                int pixels = count();
                pos += pixels;
                int bpp = Image2D.bytesPerPixel(format);
                boolean ok = paletteSize == 0 ? pixels == width * height * bpp
                        : pixels == width * height && paletteSize % bpp == 0 && paletteSize <= 256 * bpp;
                if (!ok) {
                    throw new IOException("bad Image2D pixel data");
                }
            }
            return object3D(image);
        }
        case 11: {
            readObject3D();
            int encoding = u8();
            int first = 0;
            int[] indices = null;
            if (encoding < 128) {
                first = encoding == 0 ? u32() : encoding == 1 ? u8() : encoding == 2 ? u16() : -1;
            } else {
                indices = new int[count()];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = encoding == 128 ? u32() : encoding == 129 ? u8() : encoding == 130 ? u16() : -1;
                }
            }
            if (first < 0 || (encoding > 130)) {
                throw new IOException("bad index encoding");
            }
            int[] lengths = new int[count()];
            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = u32();
            }
            return object3D(indices == null ? new TriangleStripArray(first, lengths)
                    : new TriangleStripArray(indices, lengths));
        }
        case 12: {
            readNode();
            Light l = new Light();
            // The three attenuation factors, and after the mode the intensity, spot angle and spot
            // exponent, are read and dropped, so the Light keeps its defaults for them, unlike the
            // real Loader.
            floats(3);
            l.setColor(rgb());
            l.setMode(u8());
            floats(3);
            return node(l);
        }
        case 13: {
            readObject3D();
            Material m = new Material();
            m.setColor(Material.AMBIENT, rgb());
            m.setColor(Material.DIFFUSE, rgba());
            m.setColor(Material.EMISSIVE, rgb());
            m.setColor(Material.SPECULAR, rgb());
            // Shininess and the vertex colour tracking flag are dropped, whereas the real Material
            // keeps them.
            floats(1);
            bool();
            return object3D(m);
        }
        case 14: {
            readNode();
            VertexBuffer vb = (VertexBuffer) ref(VertexBuffer.class);
            int n = count();
            IndexBuffer[] submeshes = new IndexBuffer[n];
            Appearance[] appearances = new Appearance[n];
            for (int i = 0; i < n; i++) {
                submeshes[i] = (IndexBuffer) ref(IndexBuffer.class);
                appearances[i] = (Appearance) ref(Appearance.class);
            }
            return node(new Mesh(vb, submeshes, appearances));
        }
        case 17: {
            readTransformable();
            Texture2D t = new Texture2D((Image2D) ref(Image2D.class));
            t.blendColor = rgb();
            t.setBlending(u8());
            t.setWrapping(u8(), u8());
            // The level and image filters are dropped, whereas the real Texture2D keeps them.
            u8();
            u8();
            return transformable(t);
        }
        case 20: {
            readObject3D();
            int size = u8();
            int comps = u8();
            int encoding = u8();
            VertexArray va = new VertexArray(u16(), comps, size);
            if (encoding > 1) {
                throw new IOException("bad vertex array encoding");
            }
            short[] v = va.values;
            for (int i = 0; i < v.length; i++) {
                int value = size == 1 ? (byte) u8() : (short) u16();
                if (encoding == 1 && i >= comps) {
                    value += v[i - comps];
                }
                v[i] = size == 1 ? (byte) value : (short) value;
            }
            return object3D(va);
        }
        case 21: {
            readObject3D();
            VertexBuffer vb = new VertexBuffer();
            vb.setDefaultColor(rgba());
            VertexArray positions = (VertexArray) ref(VertexArray.class);
            float[] bias = floats(3);
            vb.setPositions(positions, floats(1)[0], bias);
            vb.normals = (VertexArray) ref(VertexArray.class);
            vb.colors = (VertexArray) ref(VertexArray.class);
            int n = count();
            if (n > vb.texCoords.length) {
                throw new IOException("too many texture coordinate arrays");
            }
            for (int i = 0; i < n; i++) {
                VertexArray tc = (VertexArray) ref(VertexArray.class);
                bias = floats(3);
                vb.setTexCoords(i, tc, floats(1)[0], bias);
            }
            return object3D(vb);
        }
        default:
            throw new IOException("unsupported object type " + type);
        }
    }

    // Object3D: userID, animation tracks, user parameters.
    private void readObject3D() throws IOException {
        userID = u32();
        if (count() != 0) {
            throw new IOException("animation tracks are not supported");
        }
        // User parameters are skipped, so getUserObject sees none of them; the real Loader stores
        // them in a Hashtable as the object's user object.
        for (int n = count(); n > 0; n--) {
            u32(); // parameter ID
            pos += count(); // value
        }
    }

    // Transformable: optional component transform (T, S, angle, axis), optional general matrix.
    private void readTransformable() throws IOException {
        readObject3D();
        components = bool() ? floats(10) : null;
        matrix = bool() ? floats(16) : null;
    }

    // Node: rendering, picking, alpha factor, scope, optional alignment (ignored).
    private void readNode() throws IOException {
        readTransformable();
        rendering = bool();
        picking = bool();
        alpha = u8() / 255f;
        scope = u32();
        if (bool()) {
            u8();
            u8();
            ref(Node.class);
            ref(Node.class);
        }
    }

    private Object3D object3D(Object3D o) {
        o.userID = userID;
        return o;
    }

    private Object3D transformable(Transformable t) {
        if (components != null) {
            float[] c = components;
            t.setTranslation(c[0], c[1], c[2]);
            t.setScale(c[3], c[4], c[5]);
            t.setOrientation(c[6], c[7], c[8], c[9]);
        }
        if (matrix != null) {
            t.matrix = new Transform();
            System.arraycopy(matrix, 0, t.matrix.m, 0, 16);
        }
        return object3D(t);
    }

    private Object3D node(Node n) {
        n.renderingEnabled = rendering;
        n.pickingEnabled = picking;
        n.alphaFactor = alpha;
        n.scope = scope;
        return transformable(n);
    }

    private Object3D ref(Class type) throws IOException {
        int index = u32();
        if (index == 0) {
            return null;
        }
        if (index < 0 || index >= objects.size()) {
            throw new IOException("reference to object " + index + " that is not loaded before it");
        }
        Object o = objects.elementAt(index);
        if (!type.isInstance(o)) {
            throw new IOException("object " + index + " is not a " + type.getName());
        }
        referenced.put(o, o);
        return (Object3D) o;
    }

    private int u8() throws IOException {
        if (pos >= limit) {
            throw new IOException("unexpected end of data");
        }
        return data[pos++] & 0xFF;
    }

    private int u16() throws IOException {
        return u8() | (u8() << 8);
    }

    private int u32() throws IOException {
        return u16() | (u16() << 16);
    }

    /** An array length (UInt32). */
    private int count() throws IOException {
        int n = u32();
        if (n < 0 || n > limit - pos) {
            throw new IOException("bad array length");
        }
        return n;
    }

    private boolean bool() throws IOException {
        int b = u8();
        if (b > 1) {
            throw new IOException("bad boolean");
        }
        return b == 1;
    }

    private float[] floats(int n) throws IOException {
        float[] f = new float[n];
        for (int i = 0; i < n; i++) {
            int bits = u32();
            int exponent = (bits >> 23) & 0xFF;
            if (exponent == 0xFF || (exponent == 0 && bits != 0)) {
                throw new IOException("infinite, NaN, denormal or negative zero float");
            }
            f[i] = Float.intBitsToFloat(bits);
        }
        return f;
    }

    private int rgb() throws IOException {
        return (u8() << 16) | (u8() << 8) | u8();
    }

    private int rgba() throws IOException {
        int rgb = rgb();
        return (u8() << 24) | rgb;
    }
}
