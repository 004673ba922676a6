/*
 * Exercises four components through their observable results: EventState's per-frame handling of
 * queued mouse and key events, near-plane clipping of polygons and lines, WF3DImg's halved texture
 * levels and rescaled alpha masks, and a parser round trip of the packed arrays that SceneWriter
 * writes. The mouse and key helpers build AWT events on one shared Canvas, and vertex() returns
 * vertices whose clip codes are already computed.
 */
import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import org.junit.Test;

/** Rules of the input state, clipping, images and the parser's packed arrays. */
public class UnitRulesTest {
    static final Canvas SOURCE = new Canvas();

    static MouseEvent mouse(int id, int x, int mask) {
        // x varies while y stays 0, the click count is 1, and mask carries the held buttons.
        return new MouseEvent(SOURCE, id, 0, mask, x, 0, 1, false);
    }

    static KeyEvent key(int id, int code, int modifiers) {
        return new KeyEvent(SOURCE, id, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
    }

    @Test
    public void eventStateCombinesButtonsAndKeysOneMouseEventAFrame() {
        EventState s = new EventState();
        s.processEvents();
        // With nothing queued, the combined state is 1 << 30 alone.
        assertEquals(1 << 30, s.getCombinedState());
        s.queueMouseEvent(new MouseEvent(SOURCE, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 0, 1, false, MouseEvent.BUTTON1));
        s.queueMouseEvent(mouse(MouseEvent.MOUSE_DRAGGED, 15, InputEvent.BUTTON3_DOWN_MASK));
        s.queueMouseEvent(mouse(MouseEvent.MOUSE_DRAGGED, 30, InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK));
        // Key 65 with modifier 1 yields the expected 0x411, which is 65 << 4 = 0x410 plus 1; this
        // is the same key-from-bit-4 packing that SceneWriter.bindings() uses.
        s.queueKeyEvent(key(KeyEvent.KEY_PRESSED, 65, 1));
        s.processEvents();
        assertTrue(s.isPressed());
        assertEquals(0x411, s.getCombinedState());
        assertTrue(s.matchesKey(3 << 30 | 0x411));
        // The first frame takes only the press, so there is no movement yet.
        assertEquals(0, s.getDeltaX());
        s.processEvents();
        assertTrue(s.isDragging());
        assertTrue(s.matchesButtons(3 << 30));
        // 20 is the distance from the press at x 10 to the last drag at x 30.
        assertEquals(20, s.getDeltaX());
        s.queueMouseEvent(mouse(MouseEvent.MOUSE_RELEASED, 30, 0));
        s.processEvents();
        assertTrue(s.isReleased());
        assertFalse(s.isMultiClick());

        s.queueKeyEvent(key(KeyEvent.KEY_RELEASED, 65, 0));
        s.queueKeyEvent(key(KeyEvent.KEY_PRESSED, 66, 0));
        s.queueKeyEvent(key(KeyEvent.KEY_PRESSED, 67, 0));
        s.queueKeyEvent(key(KeyEvent.KEY_RELEASED, 67, 0));
        // In one frame A is released, B is pressed, and C is pressed and released; the frame is
        // expected to report no key bits.
        s.processEvents();
        assertEquals(0, s.getKeyBits());
        s.queueKeyEvent(key(KeyEvent.KEY_PRESSED, 68, 0));
        s.queueKeyEvent(key(KeyEvent.KEY_PRESSED, 69, 0));
        s.processEvents();
        // Two presses queued in one frame come out one per frame: 68 first, then 69 on the next
        // frame.
        assertEquals(68 << 4, s.getKeyBits());
        s.processEvents();
        assertEquals(69 << 4, s.getKeyBits());
    }

    static WF3DVertex vertex(float x, float y, float z, boolean forward) {
        WF3DVertex v = new WF3DVertex();
        v.x = x;
        v.y = y;
        v.z = z;
        v.forward = forward;
        // The clip codes use the same 0.5 and 100 that the clipping calls below receive.
        v.computeClipCode(0.5f, 100, 1, 1);
        return v;
    }

    @Test
    public void clipsPolygonsAndLinesAtTheNearPlane() {
        WF3DVertex[] list = new WF3DVertex[32];
        for (int i = 0; i < list.length; i++)
            list[i] = new WF3DVertex();
        // Two vertices at z = -5 and one at z = 5: cutting off the z = 5 corner at the near plane
        // leaves four vertices, each with -z >= 0.5.
        list[0].copyFrom(vertex(-1, 0, -5, true));
        list[1].copyFrom(vertex(1, 0, -5, true));
        list[2].copyFrom(vertex(0, 0, 5, false));
        int count = Renderer.clipPolygon(100, 200, 150, 0.01f, 0.01f, 0.5f, 100, list, 3);
        assertEquals(4, count);
        for (int i = 0; i < count; i++)
            assertTrue(-list[i].z >= 0.5f - 1e-4);
        // All three vertices at z = 5 are on the discarded side, so nothing survives.
        list[0].copyFrom(vertex(0, 0, 5, true));
        list[1].copyFrom(vertex(1, 0, 5, true));
        list[2].copyFrom(vertex(0, 1, 5, true));
        assertEquals(0, Renderer.clipPolygon(100, 200, 150, 0.01f, 0.01f, 0.5f, 100, list, 3));

        int[] pixels = new int[200 * 150], depth = new int[200 * 150];
        WF3DVertex a = vertex(-1, 0, -5, true), b = vertex(0.2f, 0, 5, true);
        // Only a gets screen values: scale = -6400 / -5 = 1280, and screenX = -1280 + 6400 = 5120.
        a.scale = -64 * 100 / a.z;
        a.screenX = (int) (a.x * a.scale) + (200 << 5);
        a.screenY = 150 << 5;
        new WF3DRender().drawClippedLine(a, b, 0xff0000, 200, 150, 100, 0.5f, 100, pixels, depth);
        // The call moves b onto z = -0.5 in place.
        assertEquals(-0.5f, b.z, 1e-4);
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++)
            drawn += pixels[i] == 0 ? 0 : i % 200 < 81 ? 1 : 1000;
        assertTrue(drawn > 100 && drawn < 1000);
    }

    @Test
    public void imagesHalveIntoReducedLevelsAndRescaleMasks() {
        WF3DImg img = new WF3DImg();
        img.setTextureData(4, 2, new int[] {0x000000, 0x0000fe, 0x00fe00, 0x00fe00, 0xfe0000, 0x0000fe, 0x00fe00, 0x00fe00});
        img.setAlphaData(2, 1, new int[] {10, 200});
        // The 2 x 1 level averages each 2 x 2 block with truncation: red is 0xfe / 4 = 0x3f and
        // blue is 2 * 0xfe / 4 = 0x7f.
        assertArrayEquals(new int[] {0x3f007f, 0x00fe00}, img.getTextureMip(1));
        assertEquals(1, img.mipWidth(2));
        // nearest samples whose 16.16 step stays just under the exact ratio
        assertArrayEquals(new int[] {10, 10, 10, 200, 10, 10, 10, 200}, img.getAlphaBase());
        // (10 + 10 + 10 + 10) / 4 = 10 and (10 + 200 + 10 + 200) / 4 = 105.
        assertArrayEquals(new int[] {10, 105}, img.getAlphaMip(1));
        img.setTextureData(2, 2, new int[] {1, 2, 3, 4});
        // The 2 x 1 mask is rescaled to the new 2 x 2 size; a step just under 1 maps every sample
        // to source 0, giving four 10s.
        assertArrayEquals(new int[] {10, 10, 10, 10}, img.getAlphaBase());
        // (1 + 2 + 3 + 4) / 4 = 2.5, which truncates to 2.
        assertArrayEquals(new int[] {2}, img.getTextureMip(1));
    }

    @Test
    public void parserUnpacksCoordinatesTextureCoordinatesIndicesAndInterleavedKeys() throws Exception {
        int n = 14;
        float[] coords = new float[3 * n], tex = new float[2 * n];
        int[] triangles = new int[3 * (n - 2)];
        for (int i = 0; i < n; i++) {
            coords[3 * i] = i * 0.37f - 2;
            coords[3 * i + 1] = (i % 3) * 1.5f;
            coords[3 * i + 2] = -i * i * 0.05f;
            tex[2 * i] = i / 13f;
            tex[2 * i + 1] = 1 - (i % 4) / 4f;
        }
        for (int i = 0; i < n - 2; i++) {
            triangles[3 * i] = 0;
            triangles[3 * i + 1] = i + 1;
            triangles[3 * i + 2] = i + 2;
        }
        // Field 2 is unset, so field 3's twelve indices are not treated as triangles and come back
        // unchanged at length 12.
        SceneWriter.N mesh = SceneWriter.mesh(coords, triangles, tex).set(3, new int[] {4, 0, 7, 2, 9, 1, 12, 3, 5, 11, 6, 8});
        float[] keys = {0, 0.5f, 1};
        // 27 values over 3 keys give a block of 9, with each value between -5.5 and 4.5.
        float[] values = new float[9 * 3];
        for (int i = 0; i < values.length; i++)
            values[i] = (i * 7 % 11) - 5.5f;
        File file = Host.write(SceneWriter.scene("EXAMINE", SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5), false,
                SceneWriter.settings(1), SceneWriter.shape("M", SceneWriter.material(0), "", mesh),
                new SceneWriter.N("C", 11, 1, keys, 2, values)));
        WF3DScene scene = new WF3DParser(new SceneViewer()).load(file.toURI().toURL(), false, false);
        WF3DNode m = scene.getNode("M").getNode(1);
        float quant = SceneWriter.RANGE / 32767;
        // Coordinates may differ by up to 14 quantization steps and key values by up to 3.
        assertArrayEquals(coords, m.getNode(1).getFloatArray(0), quant * n);
        assertArrayEquals(tex, m.getNode(6).getFloatArray(0), 1e-3f);
        int[] index = m.getIntArray(4);
        // Each triangle comes back as its three corners followed by -1, so 12 triangles give 48
        // entries.
        assertEquals(4 * (n - 2), index.length);
        for (int i = 0; i < n - 2; i++)
            assertArrayEquals(new int[] {0, i + 1, i + 2, -1}, java.util.Arrays.copyOfRange(index, 4 * i, 4 * i + 4));
        assertArrayEquals(new int[] {4, 0, 7, 2, 9, 1, 12, 3, 5, 11, 6, 8}, m.getIntArray(3));
        assertArrayEquals(values, scene.getNode("C").getFloatArray(2), quant * 3);
    }
}
