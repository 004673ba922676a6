/*
 * Each test writes a small scene with the viewpoint 5 units out, draws one or more frames and
 * reads pixels of the 200×150 frame. between tells whether a pixel mixes two colours, which is how
 * edges, translucency and lines blended with the background are checked.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

/** The renderer's rules, seen in the frames the viewer draws. */
public class RenderRulesTest {
    static final float[] NO_TURN = JobsTest.NO_TURN;
    static final int BACK = JobsTest.BACK;

    static SceneWriter.N scene(SceneWriter.N settings, SceneWriter.N... children) {
        return SceneWriter.scene("EXAMINE", SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5), false, settings, children);
    }

    /**
     * True when each 8-bit channel of c lies between the matching channels of a and b and c equals
     * neither. Example: 0x6c6ceb lies between 0x0000ff and 0xd8d8d8.
     */
    static boolean between(int c, int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            int x = c >> shift & 0xff, lo = Math.min(a >> shift & 0xff, b >> shift & 0xff), hi = Math.max(a >> shift & 0xff, b >> shift & 0xff);
            if (x < lo || x > hi)
                return false;
        }
        return c != a && c != b;
    }

    @Test
    public void growsTheDirtyBoundsFromAnyCornerOrder() throws Exception {
        // Corners come right, top, left rather than in sorted order, and pixel (100,80), in the
        // lower half, must still be filled.
        SceneWriter.N triangle = SceneWriter.mesh(new float[] {0.5f, -0.5f, 0, 0, 0.5f, 0, -0.5f, -0.5f, 0}, new int[] {0, 1, 2}, null);
        Host host = new Host(Host.write(scene(SceneWriter.settings(1),
                SceneWriter.shape("T", SceneWriter.material(0xff0000), "", triangle)))).frames(1);
        assertEquals(0xff0000, host.pixel(100, 80));

        // Points at x 1 and -1; one unit at distance 5 spans about 47 pixels, so they land at 147
        // and 52.
        SceneWriter.N points = new SceneWriter.N("", 34, 0, new SceneWriter.N("", 7, 0, new int[] {0x00ff00, 0x0000ff}),
                1, new SceneWriter.N("", 10, 0, new float[] {1, 0, 0, -1, 0, 0}));
        host = new Host(Host.write(scene(SceneWriter.settings(1), SceneWriter.shape("P", SceneWriter.material(0), "", points)))).frames(1);
        assertEquals(0x00ff00, host.pixel(147, 75));
        assertEquals(0x0000ff, host.pixel(52, 75));
    }

    @Test
    public void blendsTheFirstTexelColumnAlongV() throws Exception {
        SceneWriter.N settings = SceneWriter.settings(1).set(5, true);
        File file = Host.write(scene(settings, SceneWriter.shape("Q", SceneWriter.material(0), "stripes.png", SceneWriter.quad(0.5f))));
        BufferedImage stripes = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        // Top row opaque black, bottom row half-transparent white.
        stripes.setRGB(0, 0, 2, 2, new int[] {0xff000000, 0xff000000, 0x80ffffff, 0x80ffffff}, 0, 2);
        ImageIO.write(stripes, "png", new File(file.getParentFile(), "stripes.png"));
        Host host = new Host(file).frames(1);
        int upper = host.pixel(80, 70), lower = host.pixel(80, 80);
        // Pixels 6 apart on a row match within 2, while going down from row 70 to 80 brightens by
        // over 20: colour changes along V only.
        assertTrue(Math.abs((upper & 0xff) - (host.pixel(86, 70) & 0xff)) <= 2);
        assertTrue(Math.abs((lower & 0xff) - (host.pixel(86, 80) & 0xff)) <= 2);
        assertTrue((upper & 0xff) + 20 < (lower & 0xff));
    }

    @Test
    public void scalesAboutTheTransformCentre() throws Exception {
        // Scaling by 2 about x 1 moves the box centre from 0 to 1 + 2·(0 − 1) = -1, about pixel
        // 53, so that pixel is red and pixel 140 is background.
        SceneWriter.N t = SceneWriter.transform("T", new float[3], NO_TURN, JobsTest.box("B", 0xff0000))
                .set(0, new float[] {1, 0, 0}).set(3, new float[] {2, 2, 2});
        Host host = new Host(Host.write(scene(SceneWriter.settings(1), t))).frames(1);
        assertEquals(0xff0000, host.pixel(53, 75));
        assertEquals(BACK, host.pixel(140, 75));
    }

    @Test
    public void idlePassSupersamplesStillScenesButNotAnimatedOnes() throws Exception {
        // Fifteen frames of a still scene leave mixed pixels along the box's edges on row 75.
        Host still = new Host(Host.write(scene(SceneWriter.settings(1).set(9, 1), JobsTest.box("B", 0xff0000)))).frames(15);
        int edges = 0;
        for (int x = 60; x < 140; x++)
            edges += between(still.pixel(x, 75), 0xff0000, BACK) ? 1 : 0;
        assertTrue(edges > 0);

        SceneWriter writer = new SceneWriter().route("Clock", 6, "Mover", 0).route("Mover", 3, "Carrier", 5);
        Host moving = new Host(Host.write(writer, scene(SceneWriter.settings(1).set(9, 2),
                SceneWriter.transform("Carrier", new float[3], NO_TURN, JobsTest.box("B", 0xff0000)),
                new SceneWriter.N("Clock", 48, 0, 10.0, 1, true, 2, true),
                new SceneWriter.N("Mover", 35, 1, new float[] {0, 1}, 2, new float[] {-2, 0, 0, 2, 0, 0})))).frames(20);
        // The moving scene keeps changing after 20 frames, so 5 more must differ.
        int[] before = moving.player.pixels.clone();
        moving.frames(5);
        assertFalse(java.util.Arrays.equals(before, moving.player.pixels));
    }

    @Test
    public void drawsSwitchLodLinesAndTranslucency() throws Exception {
        SceneWriter.N glass = SceneWriter.shape("G", SceneWriter.material(0x0000ff).set(5, 0.5f), "", SceneWriter.box(0.5f));
        SceneWriter.N line = new SceneWriter.N("", 22, 0, new SceneWriter.N("", 7), 1,
                new SceneWriter.N("", 10, 0, new float[] {-0.5f, 1, 0, 0.5f, 1, 0}), 4, new int[] {0, 1, -1});
        Host host = new Host(Host.write(scene(SceneWriter.settings(1),
                SceneWriter.transform("", new float[] {-1.5f, 0, 0}, NO_TURN,
                        new SceneWriter.N("S", 44, 0, new SceneWriter.N[] {JobsTest.box("A", 0xff0000), JobsTest.box("B", 0x00ff00)}, 1, 1)),
                new SceneWriter.N("L", 24, 0, new SceneWriter.N[] {JobsTest.box("Near", 0xff0000), glass}, 2, new float[] {4}),
                SceneWriter.shape("Line", SceneWriter.material(0xff00ff).set(3, 0xff00ff), "", line)))).frames(1);
        // Field 1 at 1 picks the second child, green.
        assertEquals(0x00ff00, host.pixel(29, 75));
        // The translucent blue second child shows mixed with the background, not Near.
        assertTrue(between(host.pixel(100, 75), 0x0000ff, BACK));
        assertTrue(between(host.pixel(100, 27), 0xff00ff, BACK));
    }

    @Test
    public void lightsFacesByTheirAngleAndDrawsWireframes() throws Exception {
        SceneWriter.N wire = SceneWriter.shape("W", SceneWriter.material(0x00ff00).set(8, 6), "", SceneWriter.box(0.5f));
        SceneWriter.N scene = SceneWriter.scene("EXAMINE", SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5), true,
                SceneWriter.settings(1), SceneWriter.transform("", new float[3], new float[] {0, 1, 0, 0.5f}, JobsTest.box("B", 0xffffff)),
                SceneWriter.transform("", new float[] {1.5f, 0, 0}, NO_TURN, wire));
        Host host = new Host(Host.write(scene)).frames(1);
        // The front of the box turned 0.5 radian faces the view more directly and comes out over
        // 40 brighter than its side.
        int front = host.pixel(95, 75) & 0xff, side = host.pixel(78, 75) & 0xff;
        assertTrue(front > side + 40);
        assertEquals(BACK, host.pixel(170, 65));
        int edge = host.pixel(175, 49);
        assertTrue((edge & 0xff00) > 0xe000 && (edge >> 16) < 0x80);

        // With no light at all the wireframe stays lines, and the right edge's outer column shows.
        host = new Host(Host.write(scene(SceneWriter.settings(1), wire))).frames(1);
        assertEquals(BACK, host.pixel(88, 75));
        assertNotEquals(BACK, host.pixel(127, 75));

        // A point light reaches the left box only; the right box, drawn after it, stays dark. Of
        // twenty global lights the last finds no slot.
        SceneWriter.N[] lights = new SceneWriter.N[20];
        for (int i = 0; i < 20; i++)
            lights[i] = new SceneWriter.N("", 33, 1, new float[] {1, 0, 0}, 2, 0xffffff, 3, 1f,
                    4, new float[] {i == 0 ? -1.5f : 0, i == 0 ? 0 : 50, 1}, 5, true, 6, i == 0 ? 1.5f : 1f);
        host = new Host(Host.write(JobsTest.twoBoxes(JobsTest.box("A", 0xffffff), JobsTest.box("B", 0xffffff), lights))).frames(1);
        assertTrue((host.pixel(30, 75) & 0xff) > 0xc0);
        assertEquals(0, host.pixel(170, 75));
    }

    @Test
    public void castsShadowsOnTheShadowPlane() throws Exception {
        float[] corners = new float[24], tex = new float[16];
        for (int i = 0; i < 8; i++) {
            // Corners 2, 3, 6 and 7 lie at y 0 spanning x and z from -1 to 1; the index list uses
            // only them, making a 2×2 square of two triangles.
            corners[3 * i] = i == 2 || i == 6 ? 1 : -1;
            corners[3 * i + 1] = i == 2 || i == 3 || i == 6 || i == 7 ? 0 : -0.01f;
            corners[3 * i + 2] = i < 4 ? 1 : -1;
            tex[2 * i] = i == 2 || i == 6 ? 1 : 0;
            tex[2 * i + 1] = i < 4 ? 1 : 0;
        }
        SceneWriter.N plane = SceneWriter.shape("_SP", SceneWriter.material(0x000000).set(5, 0.5f), "",
                SceneWriter.mesh(corners, new int[] {7, 3, 2, 7, 2, 6}, tex));
        SceneWriter.N settings = SceneWriter.settings(1).set(18, true).set(19, 0.05f).set(20, 1).set(21, 1f)
                .set(22, 5f).set(25, 1.2f).set(26, 8f);
        Host host = new Host(Host.write(scene(settings, SceneWriter.transform("", new float[] {0, 0.5f, 0}, NO_TURN,
                JobsTest.box("B", 0xff0000)), plane))).frames(2);
        int darkest = 255;
        for (int y = 100; y < 150; y++)
            for (int x = 0; x < 200; x++) {
                int p = host.pixel(x, y);
                // Rows 100 to 149 are grey only, red and blue within 2, and the darkest is over 20
                // below the background's 0xd8, while the corner at (5,145) stays background.
                assertTrue(Math.abs((p & 0xff) - (p >> 16)) <= 2);
                darkest = Math.min(darkest, p & 0xff);
            }
        assertTrue(darkest < (BACK & 0xff) - 20);
        assertEquals(BACK, host.pixel(5, 145));
    }
}
