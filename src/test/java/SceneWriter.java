/*
 * Encodes a tree of N nodes into the gzip-compressed scene stream that WF3DParser reads. It uses
 * the parser's own field-type table, fetched by reflection, so each node's fields go out in the
 * parser's order and encoding. write() emits a header, the node tree depth first through node(),
 * plain() and value(), the route list, and then a body section for the nodes that bodyNodes()
 * picks out. Coordinate, texture-coordinate, index and key-value arrays pass through a bit packer
 * whose pending state is shared by bits() and flush(), so each packed array ends with flush()
 * before byte-wise writes resume. The static builders assemble common nodes, and main() writes a
 * sample scene.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Test helper: writes scenes in the format WF3DParser reads (shared/FORMAT.md). Its main method
 * makes the sample scene stubs/cube.wf3d again.
 */
class SceneWriter {
    /**
     * Bit width of each packed array's first quantized value, and the source of the quantizing
     * scale 32767 = (1 << 15) - 1.
     */
    static final int BITS = 16;
    /**
     * Written in the header and before key values; the coordinate step is RANGE / 32767 ≈ 0.00305,
     * so 1.0 quantizes to 328.
     */
    static final float RANGE = 100;

    /** A node; fields without a value get their type's default. */
    static class N {
        final String name;
        final int type;
        /**
         * Maps field index to value; an absent index makes plain() and value() write a default:
         * false, an empty string, 0, a null node, zero floats, or {0, 0, 1, 0} for field code 5.
         */
        final Map<Integer, Object> values = new HashMap<>();

        N(String name, int type, Object... fieldValues) {
            this.name = name;
            this.type = type;
            // Arguments alternate field index and value, so N("", 14, 1, 0xffffff) sets field 1;
            // an odd count throws ArrayIndexOutOfBoundsException and a non-Integer index throws
            // ClassCastException.
            for (int i = 0; i < fieldValues.length; i += 2)
                values.put((Integer) fieldValues[i], fieldValues[i + 1]);
        }

        N set(int field, Object value) {
            values.put(field, value);
            return this;
        }
    }

    /**
     * Written first as a float; only a negative version adds message after it.
     */
    float version = 4;
    String message = "";
    final List<Object[]> routes = new ArrayList<>();
    /**
     * Named nodes already emitted by the current write(), keyed by identity so two separate nodes
     * with equal contents stay distinct.
     */
    private final Map<N, Boolean> written = new IdentityHashMap<>();
    private DataOutputStream out;
    /**
     * Pending bits, most significant first, and how many are pending, which is 0 to 7 between
     * calls.
     */
    private int bitBuffer, bitCount;

    /** WF3DParser's field table, read once. */
    static final byte[][] FIELD_TYPES = fieldTypes();

    /**
     * Row = node type, entry >> 2 = the field code that plain() takes; any reflection failure
     * surfaces as IllegalStateException while the class initializes.
     */
    private static byte[][] fieldTypes() {
        try {
            Field f = WF3DParser.class.getDeclaredField("fieldTypes");
            f.setAccessible(true);
            return (byte[][]) f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Field indices are later written with write(int), so only their low 8 bits reach the stream.
     */
    SceneWriter route(String from, int fromField, String to, int toField) {
        routes.add(new Object[] {from, fromField, to, toField});
        return this;
    }

    byte[] write(N scene) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(new GZIPOutputStream(bytes));
        // Clearing this lets a second write() on the same writer emit named nodes in full again
        // instead of as name-and-type references.
        written.clear();
        out.writeFloat(version);
        if (version < 0)
            out.writeUTF(message);
        out.write(BITS);
        out.write(BITS);
        out.writeFloat(RANGE);
        node(scene);
        out.writeInt(routes.size());
        for (Object[] r : routes) {
            out.writeUTF((String) r[0]);
            out.write((Integer) r[1]);
            out.writeUTF((String) r[2]);
            out.write((Integer) r[3]);
        }
        // Body entries are numbered by their position in this pre-order list and are written as
        // shorts after one false flag byte, with no count.
        List<N> body = new ArrayList<>();
        bodyNodes(scene, body);
        out.writeBoolean(false);
        for (int i = 0; i < body.size(); i++) {
            N n = body.get(i);
            out.writeShort(i);
            // A type 39 node, which is what shape() builds, gets a 0xFF byte; only when its
            // field-1 geometry is type 22 does that geometry's field 4 follow, as code 13: an int
            // array, since 13 - 11 = 2.
            if (n.type == 39) {
                out.write(0xFF);
                N geometry = (N) n.values.get(1);
                if (geometry.type == 22)
                    plain(13, geometry.values.get(4));
            } else if (n.type == 11) {
                plain(18, n.values.get(1));
                interleaved(n);
            } else {
                plain(FIELD_TYPES[n.type][2] >> 2, n.values.get(2));
                plain(18, n.values.get(1));
            }
        }
        // Closing writes the gzip trailer; reading the bytes before this would yield an incomplete
        // stream.
        out.close();
        return bytes.toByteArray();
    }

    File write(N scene, File file) throws IOException {
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(write(scene));
        }
        return file;
    }

    /**
     * Gives the field index that holds a node's children, or -1 when the type has none: 50, built
     * by transform(), uses 1; 54, built by scene(), uses 15; the five others use 0.
     */
    private static int childField(int type) {
        return type == 50 ? 1 : type == 54 ? 15 : type == 0 || type == 6 || type == 19 || type == 24 || type == 44 ? 0 : -1;
    }

    private void bodyNodes(N n, List<N> list) {
        // Pre-order: a parent that qualifies comes before anything in its children.
        if (n.type == 39 || WF3DNode.isInterpolator(n.type))
            list.add(n);
        if (childField(n.type) >= 0 && n.values.get(childField(n.type)) != null)
            for (N child : (N[]) n.values.get(childField(n.type)))
                bodyNodes(child, list);
    }

    private void node(N n) throws IOException {
        // A null node is written as an empty name followed by a 0xFF type byte.
        if (n == null) {
            out.writeUTF("");
            out.write(0xFF);
            return;
        }
        out.writeUTF(n.name);
        out.write(n.type);
        // A named node met a second time gets only its name and type. In scene() the viewpoint is
        // both field 3 and the first child in field 15; field 3 is written first, so it carries
        // the full node and field 15 carries the reference. Unnamed nodes are always written in
        // full.
        if (n.name.length() > 0 && written.put(n, true) != null)
            return;
        byte[] types = FIELD_TYPES[n.type];
        for (int i = 0; i < types.length; i++) {
            Object v = n.values.get(i);
            // Every field of a type 10 or 46 node goes through the coordinate codecs. On type 21,
            // fields 4 and 13 always count as triangles, while 3 and 11 count as triangles only if
            // the preceding field is Boolean.TRUE.
            if (n.type == 10)
                coordinates((float[]) v);
            else if (n.type == 46)
                texCoordinates((float[]) v);
            else if (n.type == 21 && (i == 3 || i == 4 || i == 11 || i == 13))
                indices((int[]) v, i == 4 || i == 13 || Boolean.TRUE.equals(n.values.get(i - 1)));
            else if (n.type == 11 && i == 2)
                interleaved(n);
            else
                plain(types[i] >> 2, v);
        }
    }

    /**
     * Codes from 11 up are arrays of base code fieldType - 11, written as an int count and then
     * each element through value(). Below 11, codes 5, 9 and 10 are float vectors, code 4 writes
     * nothing, and the rest go to value().
     */
    private void plain(int fieldType, Object v) throws IOException {
        int base = fieldType < 11 ? fieldType : fieldType - 11;
        if (fieldType >= 11) {
            int count = v == null ? 0 : Array.getLength(v);
            out.writeInt(count);
            for (int i = 0; i < count; i++)
                value(base, Array.get(v, i));
        } else if (base == 5 || base == 9 || base == 10) {
            // A supplied array is written at its own length and is not checked against 4, 2 or 3.
            float[] f = v != null ? (float[]) v : base == 5 ? new float[] {0, 0, 1, 0} : new float[base == 9 ? 2 : 3];
            for (float x : f)
                out.writeFloat(x);
        } else if (base != 4) {
            value(base, v);
        }
    }

    /**
     * Codes 2 and 6 need an Integer, while 8 and the float default accept any Number.
     */
    private void value(int base, Object v) throws IOException {
        switch (base) {
            case 0: out.writeBoolean(v != null && (Boolean) v); break;
            case 1: out.writeUTF(v == null ? "" : (String) v); break;
            case 2: case 6: out.writeInt(v == null ? 0 : (Integer) v); break;
            case 3: node((N) v); break;
            case 8: out.writeDouble(v == null ? 0 : ((Number) v).doubleValue()); break;
            default: out.writeFloat(v == null ? 0 : ((Number) v).floatValue());
        }
    }

    /**
     * Negative deltas go out as their low count bits in two's complement; for example, -3 in 4
     * bits is 1101.
     */
    private void bits(int value, int count) throws IOException {
        for (int i = count - 1; i >= 0; i--) {
            bitBuffer = bitBuffer << 1 | (value >>> i & 1);
            if (++bitCount == 8) {
                out.write(bitBuffer);
                bitBuffer = bitCount = 0;
            }
        }
    }

    /**
     * Pads the final partial byte with zero bits on the right, so pending 101 becomes 10100000 and
     * the next array starts on a byte boundary.
     */
    private void flush() throws IOException {
        if (bitCount > 0)
            out.write(bitBuffer << (8 - bitCount));
        bitBuffer = bitCount = 0;
    }

    /** Bits for signed deltas up to maxAbs. */
    private static int signedBits(int maxAbs) {
        // Gives the bit length of maxAbs plus a sign bit: 5 needs 3 + 1 = 4 bits, and 0 needs 1.
        return 33 - Integer.numberOfLeadingZeros(maxAbs);
    }

    private static int[] quantize(float[] v, float step) {
        int[] q = new int[v.length];
        for (int i = 0; i < v.length; i++)
            q[i] = Math.round(v[i] / step);
        return q;
    }

    /** Largest |q[i] - q[i - stride]| from index from on. */
    private static int maxDelta(int[] q, int from, int stride) {
        int max = 0;
        // from must be at least stride, or q[i - stride] falls below index 0.
        for (int i = from; i < q.length; i++)
            max = Math.max(max, Math.abs(q[i] - q[i - stride]));
        return max;
    }

    /**
     * Packs xyz triples: the count, then the first vertex at BITS bits per component, then each
     * component as its difference from the same component one vertex earlier, all at a single
     * width b.
     */
    private void coordinates(float[] v) throws IOException {
        v = v == null ? new float[0] : v;
        out.writeInt(v.length);
        if (v.length < 3)
            return;
        int[] q = quantize(v, RANGE / ((1 << (BITS - 1)) - 1));
        int b = signedBits(maxDelta(q, 3, 3));
        for (int i = 0; i < 3; i++)
            bits(q[i], BITS);
        for (int i = 3; i < q.length; i++) {
            // Before values 3, 21, 39 and so on, that is every six vertices, three headers are
            // inserted, each a 1 flag bit followed by b in 5 bits.
            if (i % 18 == 3)
                for (int c = 0; c < 3; c++) {
                    bits(1, 1);
                    bits(b, 5);
                }
            bits(q[i] - q[i - 3], b);
        }
        flush();
    }

    private void texCoordinates(float[] v) throws IOException {
        v = v == null ? new float[0] : v;
        out.writeInt(v.length);
        if (v.length < 2)
            return;
        // The texture step is 1 / 32767, so 0.5 rounds to 16384; the first pair goes out as plain
        // ints, not packed.
        int[] q = quantize(v, 1f / ((1 << (BITS - 1)) - 1));
        out.writeInt(q[0]);
        out.writeInt(q[1]);
        int b = signedBits(maxDelta(q, 2, 2));
        for (int i = 2; i < q.length; i++) {
            // Headers recur every ten pairs, at values 2, 22, 42 and so on, and carry b - 1 in 5
            // bits where coordinates() carries b.
            if (i % 20 == 2)
                for (int c = 0; c < 2; c++) {
                    bits(1, 1);
                    bits(b - 1, 5);
                }
            bits(q[i] - q[i - 2], b);
        }
        flush();
    }

    /** Triangle lists hold three corners per triangle; the stream's length counts four. */
    private void indices(int[] v, boolean triangles) throws IOException {
        v = v == null ? new int[0] : v;
        // Six triangle indices give a written length of 8; a remainder not divisible by three is
        // dropped from the length but still packed.
        out.writeInt(triangles ? v.length / 3 * 4 : v.length);
        if (v.length == 0)
            return;
        int b = signedBits(maxDelta(v, 1, 1));
        bits(v[0], 16);
        for (int i = 1; i < v.length; i++) {
            if (i % 9 == 1) {
                bits(1, 1);
                bits(b, 5);
            }
            bits(v[i] - v[i - 1], b);
        }
        flush();
    }

    /** CoordinateInterpolator key values: per value index, the first key's value, then deltas key to key. */
    private void interleaved(N n) throws IOException {
        float[] v = (float[]) n.values.get(2);
        v = v == null ? new float[0] : v;
        out.writeInt(v.length);
        // From three values up, field 1 must hold the key array, whose length splits the values
        // into blocks.
        if (v.length < 3)
            return;
        out.writeFloat(RANGE);
        int keys = ((float[]) n.values.get(1)).length;
        int block = v.length / keys;
        int[] q = quantize(v, RANGE / ((1 << (BITS - 1)) - 1));
        for (int index = 0; index < block; index++) {
            bits(q[index], BITS);
            int max = 0;
            for (int k = 1; k < keys; k++)
                max = Math.max(max, Math.abs(q[index + k * block] - q[index + (k - 1) * block]));
            int b = signedBits(max);
            bits(b, 5);
            for (int k = 1; k < keys; k++)
                bits(q[index + k * block] - q[index + (k - 1) * block], b);
        }
        flush();
    }

    // Nodes most scenes need.

    /** Scene: navigation type and bindings, viewpoint, headlight on or off, render settings, children. */
    static N scene(String navType, int[] bindings, N viewpoint, boolean headlight, N settings, N... children) {
        // Prepending the viewpoint also puts it in the child list that bodyNodes walks.
        N[] all = new N[children.length + 1];
        all[0] = viewpoint;
        System.arraycopy(children, 0, all, 1, children.length);
        return new N("", 54,
                2, new N("", 27, 0, new float[] {0.25f, 1.6f, 0.5f}, 3, new String[] {navType}, 6, bindings),
                3, viewpoint,
                4, new N("", 14, 1, 0xffffff, 2, new float[] {0, 0, -1}, 3, 1f, 4, headlight),
                5, settings,
                6, 0.1f, 7, 100f, 8, 0.5f, 12, 0.1f, 13, 0.01f, 14, 1f,
                15, all);
    }

    /** Render settings: default shading mode, mip thresholds. */
    static N settings(int mode) {
        return new N("", 56, 7, new float[] {1, 4, 16}, 10, mode);
    }

    /** Navigation bindings: button 1 rotates, button 3 pans, both move; arrow keys move and turn. */
    static int[] bindings() {
        // Each entry packs a value in bits 30 to 31 and a key code from bit 4 up; entries that are
        // not set stay 0.
        int[] b = new int[21];
        b[0] = 3 << 30;
        b[1] = 2 << 30;
        b[2] = 0;
        b[3] = 1 << 30 | 38 << 4;
        b[4] = 1 << 30 | 40 << 4;
        b[11] = 1 << 30 | 37 << 4;
        b[12] = 1 << 30 | 39 << 4;
        b[20] = 1 << 30 | 65 << 4;
        return b;
    }

    static N viewpoint(String name, float z) {
        return new N(name, 51, 0, 0.8f, 3, new float[] {0, 0, z}, 12, 0.5f, 13, 50f, 16, 1f);
    }

    static N transform(String name, float[] translation, float[] rotation, N... children) {
        return new N(name, 50, 1, children, 2, rotation, 3, new float[] {1, 1, 1}, 5, translation);
    }

    static N material(int diffuse) {
        return material("", diffuse);
    }

    static N material(String name, int diffuse) {
        return new N(name, 25, 0, 0.2f, 1, diffuse, 4, 0.2f, 6, new N("", 55), 7, 100f);
    }

    static N shape(String name, N material, String texture, N geometry) {
        return new N(name, 39,
                0, new N("", 1, 0, material, 1, new N("", 20, 3, new String[] {texture}),
                        2, new N("", 47, 2, new float[] {1, 1})),
                1, geometry, 5, true);
    }

    /** A box of the given half size as twelve triangles, counter-clockwise seen from outside. */
    static N box(float h) {
        float[] c = new float[24];
        // Corner i takes +h on x, y or z when bit 0, 1 or 2 of i is set, so corner 5 (binary 101)
        // is (h, -h, h).
        for (int i = 0; i < 8; i++) {
            c[3 * i] = (i & 1) != 0 ? h : -h;
            c[3 * i + 1] = (i & 2) != 0 ? h : -h;
            c[3 * i + 2] = (i & 4) != 0 ? h : -h;
        }
        int[] t = {4, 5, 7, 4, 7, 6, 1, 0, 2, 1, 2, 3, 5, 1, 3, 5, 3, 7, 0, 4, 6, 0, 6, 2, 2, 6, 7, 2, 7, 3, 0, 1, 5, 0, 5, 4};
        return mesh(c, t, null);
    }

    /** A square of half size h facing +z, texture coordinates 0 to 1. */
    static N quad(float h) {
        return mesh(new float[] {-h, -h, 0, h, -h, 0, -h, h, 0, h, h, 0}, new int[] {0, 1, 3, 0, 3, 2},
                new float[] {0, 0, 1, 0, 0, 1, 1, 1});
    }

    static N mesh(float[] coords, int[] triangles, float[] texCoords) {
        // Field 13 reuses the triangle list only when texture coordinates are given, and node()
        // packs both lists as triangles.
        return new N("", 21, 0, new N("", 7), 1, new N("", 10, 0, coords), 4, triangles,
                5, new N("", 28), 6, new N("", 46, 0, texCoords), 7, true, 12, true, 13, texCoords == null ? null : triangles);
    }

    public static void main(String[] args) throws IOException {
        N cube = shape("Cube", material(0x3366cc), "", box(1));
        N scene = scene("EXAMINE", bindings(), viewpoint("Camera", 7), true, settings(1),
                transform("Turned", new float[3], new float[] {0.6f, 0.8f, 0, 0.7f}, cube),
                new N("Sun", 14, 0, 0.3f, 1, 0xffffee, 2, new float[] {-0.5f, -1, -0.5f}, 3, 0.8f, 4, true));
        new SceneWriter().write(scene, new File(args.length > 0 ? args[0] : "stubs/cube.wf3d"));
    }
}
