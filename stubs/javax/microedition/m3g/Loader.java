// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// Reads version 1.0 M3G files: uncompressed sections only, no external references. Object types
// other than the supported ones are skipped by their length and load as null.
public class Loader {
    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };
    // Placeholder for the header object (index 1), which is no Object3D.
    private static final Object HEADER = new Object();

    private final byte[] data;
    private int pos;
    // Reads never go past this offset (end of the current object or section field).
    private int limit;
    // Index 0 is null, 1 the header, then every object in file order (null when skipped).
    private final Vector objects = new Vector();

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
        this.limit = data.length;
    }

    /**
     * The name is looked up as a class-path resource, with a leading slash added when missing,
     * whereas M3G's Loader takes a URI. Only M3G files load here, while M3G's Loader also loads a
     * PNG image as an Image2D.
     */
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
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return load(out.toByteArray(), 0);
        } finally {
            in.close();
        }
    }

    /**
     * A PNG image passed here fails the identifier check with IOException, unlike M3G's Loader,
     * which returns it as an Image2D.
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException();
        }
        return new Loader(data, offset).parse();
    }

    private Object3D[] parse() throws IOException {
        int fileStart = pos;
        int fileEnd = data.length;
        need(IDENTIFIER.length);
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[pos + i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        pos += IDENTIFIER.length;
        objects.addElement(null);
        while (pos < fileEnd) {
            int sectionStart = pos;
            limit = fileEnd;
            int scheme = u8();
            int total = u32();
            int uncompressed = u32();
            if (total < 13 || total > fileEnd - sectionStart) {
                throw new IOException("bad section length at " + sectionStart);
            }
            if (scheme != 0) {
                throw new IOException("compressed sections are not supported");
            }
            int objectsEnd = sectionStart + total - 4;
            if (uncompressed != objectsEnd - pos) {
                throw new IOException("bad uncompressed length at " + sectionStart);
            }
            int savedPos = pos;
            pos = objectsEnd;
            limit = objectsEnd + 4;
            if (u32() != adler32(sectionStart, objectsEnd)) {
                throw new IOException("section checksum mismatch at " + sectionStart);
            }
            pos = savedPos;
            while (pos < objectsEnd) {
                limit = objectsEnd;
                int type = u8();
                int length = u32();
                if (length < 0 || length > objectsEnd - pos) {
                    throw new IOException("bad object length at " + pos);
                }
                int end = pos + length;
                limit = end;
                int index = objects.size();
                if (index == 1) {
                    if (type != 0) {
                        throw new IOException("the first object must be the header");
                    }
                    int size = readHeader();
                    if (size < 0 || size > data.length - fileStart) {
                        throw new IOException("bad total file size");
                    }
                    fileEnd = fileStart + size;
                    objects.addElement(HEADER);
                } else {
                    objects.addElement(readObject(type, index, end));
                }
                if (pos != end) {
                    throw new IOException("object " + index + " (type " + type + ") length mismatch");
                }
            }
            pos = objectsEnd + 4;
        }
        if (objects.size() < 2 || pos != fileEnd) {
            throw new IOException("file size mismatch");
        }
        return roots();
    }

    // The loaded objects that no other loaded object references, in file order.
    private Object3D[] roots() {
        Hashtable referenced = new Hashtable();
        for (int i = 2; i < objects.size(); i++) {
            Object3D o = (Object3D) objects.elementAt(i);
            if (o != null) {
                Object3D[] refs = new Object3D[o.getReferences(null)];
                o.getReferences(refs);
                for (int k = 0; k < refs.length; k++) {
                    referenced.put(refs[k], refs[k]);
                }
            }
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            Object o = objects.elementAt(i);
            if (o != null && !referenced.containsKey(o)) {
                roots.addElement(o);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    // Returns the total file size.
    private int readHeader() throws IOException {
        int major = u8();
        int minor = u8();
        if (major != 1 || minor != 0) {
            throw new IOException("unsupported version " + major + "." + minor);
        }
        if (bool()) {
            throw new IOException("external references are not supported");
        }
        int totalFileSize = u32();
        u32(); // approximate content size
        while (u8() != 0) {
            // authoring field, UTF-8 up to the terminating zero
        }
        return totalFileSize;
    }

    private Object3D readObject(int type, int index, int end) throws IOException {
        try {
            switch (type) {
            case 3:
                return readAppearance();
            case 4:
                return readBackground();
            case 5:
                return readCamera();
            case 6:
                return readCompositingMode();
            case 7:
                return readFog();
            case 8:
                return readPolygonMode();
            case 9:
                Group group = new Group();
                readGroup(group);
                return group;
            case 10:
                return readImage2D();
            case 11:
                return readTriangleStripArray();
            case 14:
                return readMesh();
            case 17:
                return readTexture2D();
            case 20:
                return readVertexArray();
            case 21:
                return readVertexBuffer();
            case 22:
                return readWorld();
            default:
                pos = end;
                return null;
            }
        } catch (RuntimeException e) {
            throw new IOException("object " + index + " (type " + type + "): " + e);
        }
    }

    private Appearance readAppearance() throws IOException {
        Appearance a = new Appearance();
        readObject3D(a);
        a.setLayer((byte) u8());
        a.setCompositingMode((CompositingMode) ref());
        a.setFog((Fog) ref());
        a.setPolygonMode((PolygonMode) ref());
        ref(); // material: not supported, ignored
        int n = count();
        for (int i = 0; i < n; i++) {
            a.setTexture(i, (Texture2D) ref());
        }
        return a;
    }

    private Background readBackground() throws IOException {
        Background b = new Background();
        readObject3D(b);
        b.setColor(rgba());
        b.setImage((Image2D) ref());
        int modeX = u8();
        b.setImageMode(modeX, u8());
        b.setCrop(u32(), u32(), u32(), u32());
        b.setDepthClearEnable(bool());
        b.setColorClearEnable(bool());
        return b;
    }

    private Camera readCamera() throws IOException {
        Camera c = new Camera();
        readNode(c);
        int projection = u8();
        if (projection == Camera.GENERIC) {
            c.setGeneric(matrix());
        } else if (projection == Camera.PARALLEL) {
            c.setParallel(f32(), f32(), f32(), f32());
        } else if (projection == Camera.PERSPECTIVE) {
            c.setPerspective(f32(), f32(), f32(), f32());
        } else {
            throw new IOException("bad camera projection " + projection);
        }
        return c;
    }

    private CompositingMode readCompositingMode() throws IOException {
        CompositingMode c = new CompositingMode();
        readObject3D(c);
        c.setDepthTestEnable(bool());
        c.setDepthWriteEnable(bool());
        c.setColorWriteEnable(bool());
        c.setAlphaWriteEnable(bool());
        c.setBlending(u8());
        c.setAlphaThreshold(u8() / 255.0f);
        c.setDepthOffset(f32(), f32());
        return c;
    }

    private Fog readFog() throws IOException {
        Fog f = new Fog();
        readObject3D(f);
        f.setColor(rgb());
        f.setMode(u8());
        if (f.mode == Fog.EXPONENTIAL) {
            f.setDensity(f32());
        } else {
            f.setLinear(f32(), f32());
        }
        return f;
    }

    private PolygonMode readPolygonMode() throws IOException {
        PolygonMode p = new PolygonMode();
        readObject3D(p);
        p.setCulling(u8());
        p.setShading(u8());
        p.setWinding(u8());
        p.setTwoSidedLightingEnable(bool());
        p.setLocalCameraLightingEnable(bool());
        p.setPerspectiveCorrectionEnable(bool());
        return p;
    }

    private void readGroup(Group g) throws IOException {
        readNode(g);
        int n = count();
        for (int i = 0; i < n; i++) {
            Node child = (Node) ref();
            // A child of a skipped (unsupported) type is left out.
            if (child != null) {
                g.addChild(child);
            }
        }
    }

    private Image2D readImage2D() throws IOException {
        int userID = readObject3D();
        int format = u8();
        boolean mutable = bool();
        int width = u32();
        int height = u32();
        Image2D image;
        if (mutable) {
            image = new Image2D(format, width, height);
        } else {
            byte[] palette = bytes();
            byte[] pixels = bytes();
            if (palette.length == 0) {
                image = new Image2D(format, width, height, pixels);
            } else {
                image = new Image2D(format, width, height, pixels, palette);
            }
        }
        image.userID = userID;
        return image;
    }

    private TriangleStripArray readTriangleStripArray() throws IOException {
        int userID = readObject3D();
        int encoding = u8();
        int first = 0;
        int[] indices = null;
        switch (encoding) {
        case 0:
            first = u32();
            break;
        case 1:
            first = u8();
            break;
        case 2:
            first = u16();
            break;
        case 128:
        case 129:
        case 130:
            indices = new int[count()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = encoding == 128 ? u32() : encoding == 129 ? u8() : u16();
            }
            break;
        default:
            throw new IOException("bad index encoding " + encoding);
        }
        int[] strips = new int[count()];
        for (int i = 0; i < strips.length; i++) {
            strips[i] = u32();
        }
        TriangleStripArray t = indices == null
                ? new TriangleStripArray(first, strips) : new TriangleStripArray(indices, strips);
        t.userID = userID;
        return t;
    }

    private Mesh readMesh() throws IOException {
        Mesh m = new Mesh();
        readNode(m);
        VertexBuffer vertices = (VertexBuffer) ref();
        int n = count();
        IndexBuffer[] submeshes = new IndexBuffer[n];
        Appearance[] appearances = new Appearance[n];
        for (int i = 0; i < n; i++) {
            submeshes[i] = (IndexBuffer) ref();
            appearances[i] = (Appearance) ref();
        }
        m.init(vertices, submeshes, appearances);
        return m;
    }

    private Texture2D readTexture2D() throws IOException {
        Texture2D t = new Texture2D();
        readTransformable(t);
        t.setImage((Image2D) ref());
        t.setBlendColor(rgb());
        t.setBlending(u8());
        int wrapS = u8();
        t.setWrapping(wrapS, u8());
        int levelFilter = u8();
        t.setFiltering(levelFilter, u8());
        return t;
    }

    private VertexArray readVertexArray() throws IOException {
        int userID = readObject3D();
        int size = u8();
        int components = u8();
        int encoding = u8();
        int vertexCount = u16();
        if (encoding > 1) {
            throw new IOException("bad vertex encoding " + encoding);
        }
        VertexArray v = new VertexArray(vertexCount, components, size);
        int n = vertexCount * components;
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            int value = size == 1 ? (byte) u8() : (short) u16();
            // Delta encoding: each component adds to the same component of the previous vertex.
            if (encoding == 1 && i >= components) {
                value += values[i - components];
            }
            values[i] = size == 1 ? (byte) value : (short) value;
        }
        if (size == 1) {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) {
                b[i] = (byte) values[i];
            }
            v.set(0, vertexCount, b);
        } else {
            v.set(0, vertexCount, values);
        }
        v.userID = userID;
        return v;
    }

    private VertexBuffer readVertexBuffer() throws IOException {
        VertexBuffer vb = new VertexBuffer();
        readObject3D(vb);
        vb.setDefaultColor(rgba());
        VertexArray positions = (VertexArray) ref();
        float[] bias = vector();
        vb.setPositions(positions, f32(), bias);
        vb.setNormals((VertexArray) ref());
        vb.setColors((VertexArray) ref());
        int n = count();
        for (int i = 0; i < n; i++) {
            VertexArray texCoords = (VertexArray) ref();
            bias = vector();
            vb.setTexCoords(i, texCoords, f32(), bias);
        }
        return vb;
    }

    private World readWorld() throws IOException {
        World w = new World();
        readGroup(w);
        Camera camera = (Camera) ref();
        if (camera != null) {
            w.setActiveCamera(camera);
        }
        w.setBackground((Background) ref());
        return w;
    }

    // Object3D fields; animation tracks and user parameters are read and dropped.
    private int readObject3D() throws IOException {
        // M3G's Loader keeps the user parameters as the object's user object and loads the
        // animation tracks; here only the user ID is kept.
        int userID = u32();
        int tracks = count();
        for (int i = 0; i < tracks; i++) {
            ref();
        }
        int parameters = count();
        for (int i = 0; i < parameters; i++) {
            u32();
            bytes();
        }
        return userID;
    }

    private void readObject3D(Object3D o) throws IOException {
        o.userID = readObject3D();
    }

    private void readTransformable(Transformable t) throws IOException {
        readObject3D(t);
        if (bool()) {
            t.setTranslation(f32(), f32(), f32());
            t.setScale(f32(), f32(), f32());
            float angle = f32();
            t.setOrientation(angle, f32(), f32(), f32());
        }
        if (bool()) {
            t.setTransform(matrix());
        }
    }

    private void readNode(Node n) throws IOException {
        readTransformable(n);
        n.renderingEnabled = bool();
        n.pickingEnabled = bool();
        n.alphaFactor = u8() / 255.0f;
        n.scope = u32();
        if (bool()) {
            n.zTarget = u8();
            n.yTarget = u8();
            n.zReference = (Node) ref();
            n.yReference = (Node) ref();
        }
    }

    // ObjectIndex: 0 is null; otherwise an object earlier in the file (null if it was skipped).
    private Object3D ref() throws IOException {
        int index = u32();
        if (index < 0 || index >= objects.size() || index == 1) {
            throw new IOException("bad object index " + index);
        }
        return (Object3D) objects.elementAt(index);
    }

    private Transform matrix() throws IOException {
        float[] m = new float[16];
        for (int i = 0; i < 16; i++) {
            m[i] = f32();
        }
        Transform t = new Transform();
        t.set(m);
        return t;
    }

    private float[] vector() throws IOException {
        return new float[] {f32(), f32(), f32()};
    }

    private int rgb() throws IOException {
        int r = u8();
        int g = u8();
        return (r << 16) | (g << 8) | u8();
    }

    // ColorRGBA (bytes red, green, blue, alpha) as 0xAARRGGBB.
    private int rgba() throws IOException {
        int rgb = rgb();
        return (u8() << 24) | rgb;
    }

    private byte[] bytes() throws IOException {
        int n = count();
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    // An array length: a UInt32 that cannot exceed the bytes left in the object.
    private int count() throws IOException {
        int n = u32();
        if (n < 0 || n > limit - pos) {
            throw new IOException("bad array length " + n);
        }
        return n;
    }

    private boolean bool() throws IOException {
        int b = u8();
        if (b > 1) {
            throw new IOException("bad boolean " + b);
        }
        return b == 1;
    }

    private float f32() throws IOException {
        float f = Float.intBitsToFloat(u32());
        if (Float.isNaN(f) || Float.isInfinite(f)) {
            throw new IOException("bad float");
        }
        return f;
    }

    private int u8() throws IOException {
        need(1);
        return data[pos++] & 0xFF;
    }

    private int u16() throws IOException {
        need(2);
        int v = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        return v;
    }

    private int u32() throws IOException {
        need(4);
        int v = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
                | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
        pos += 4;
        return v;
    }

    private void need(int n) throws IOException {
        if (n > limit - pos) {
            throw new IOException("truncated data at " + pos);
        }
    }

    private int adler32(int from, int to) {
        int a = 1;
        int b = 0;
        for (int i = from; i < to; i++) {
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }
}
