/*
 * Each test writes a scene with SceneWriter, hosts it through Host and advances frames 40 ms
 * apart, then checks pixels of the 200×150 frame, node fields or player state. twoBoxes and oneBox
 * build the shared layouts: a viewpoint 5 units out, with shapes at x -1.5 and 1.5 that cover
 * pixels 29 and 171 of row 75, or one grey box at the centre. Inputs and outputs are driven
 * through the viewer's handleEv and connect, and pointer and key events through the player's
 * component.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.Test;

/** One test per job of shared/JOBS.md, through the viewer as the stand-in player hosts it. */
public class JobsTest {
    static final float[] NO_TURN = {0, 0, 1, 0};
    static final int BACK = 0xd8d8d8;

    /**
     * Left and Right keep the first two child places, each under an unturned transform, and any
     * extra nodes follow them. From the viewpoint 5 units out the two shapes cover pixels 29 and
     * 171 of row 75, and pixel 100 between them stays background.
     */
    static SceneWriter.N twoBoxes(SceneWriter.N left, SceneWriter.N right, SceneWriter.N... more) {
        SceneWriter.N[] children = new SceneWriter.N[2 + more.length];
        children[0] = SceneWriter.transform("Left", new float[] {-1.5f, 0, 0}, NO_TURN, left);
        children[1] = SceneWriter.transform("Right", new float[] {1.5f, 0, 0}, NO_TURN, right);
        System.arraycopy(more, 0, children, 2, more.length);
        return SceneWriter.scene("EXAMINE", SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5), false,
                SceneWriter.settings(1), children);
    }

    /**
     * The empty texture name leaves the material colour as the colour the tests read back.
     */
    static SceneWriter.N box(String name, int color) {
        return SceneWriter.shape(name, SceneWriter.material(color), "", SceneWriter.box(0.5f));
    }

    /**
     * Writes a 2×2 PNG of one colour; tests put it beside the scene file, whose textures are named
     * by bare file name.
     */
    static void image(int rgb, File file) throws Exception {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 2, 2, new int[] {rgb, rgb, rgb, rgb}, 0, 2);
        ImageIO.write(image, "png", file);
    }

    @Test
    public void loadsSceneInTheBackgroundWithUseCopiesAndMessage() throws Exception {
        SceneWriter writer = new SceneWriter();
        writer.version = -4;
        writer.message = "Welcome";
        // The material is blue and the texture red, so red pixels show the texture replaced the
        // material colour; the same node serves as both children, and both must draw.
        SceneWriter.N red = SceneWriter.shape("Red", SceneWriter.material(0x0000ff), "red.png", SceneWriter.quad(0.5f));
        File file = Host.write(writer, twoBoxes(red, red));
        image(0xff0000, new File(file.getParentFile(), "red.png"));
        Host host = new Host(file, true, false, new int[0][], new int[0][]);
        // The scene loads while frames run, so this polls up to 100 rounds of a 20 ms sleep plus
        // one frame, stopping once the left shape turns red.
        for (int i = 0; i < 100 && host.pixel(29, 75) != 0xff0000; i++) {
            Thread.sleep(20);
            host.frames(1);
        }
        assertEquals(0xff0000, host.pixel(29, 75));
        assertEquals(0xff0000, host.pixel(171, 75));
        assertEquals(BACK, host.pixel(100, 75));
        assertEquals("Welcome", host.player.m.text);
        assertEquals(5, host.viewer.scene.getViewpointWorldPosition()[2], 1e-4);

        assertNotEquals(BACK, new Host(new File("stubs/cube.wf3d").getAbsoluteFile()).frames(1).pixel(100, 75));

        // The same file rewritten with version 3 reports that version, and load returns null for
        // it.
        writer.version = 3;
        writer.write(twoBoxes(red, red), file);
        assertEquals(3, new WF3DParser(host.viewer).readVersion(file.toURI().toURL()), 0);
        assertNull(new WF3DParser(host.viewer).load(file.toURI().toURL(), false, false));
        // A scene that fails to load leaves the viewer empty, and the player runs on.
        assertEquals(0, new Host(file).frames(2).pixel(100, 75));
    }

    @Test
    public void drawsTexturedShapesAndShapesWhoseTextureIsMissing() throws Exception {
        SceneWriter.N textured = SceneWriter.shape("T", SceneWriter.material(0x0000ff), "green.png", SceneWriter.quad(0.5f));
        SceneWriter.N missing = SceneWriter.shape("M", SceneWriter.material(0x0000ff), "missing.png", SceneWriter.quad(0.5f));
        File file = Host.write(twoBoxes(textured, missing));
        image(0x00ff00, new File(file.getParentFile(), "green.png"));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Error output is captured to find the missing-image message; the finally puts the real
        // stream back even if hosting throws.
        System.setErr(new PrintStream(err, true));
        Host host;
        try {
            host = new Host(file).frames(2);
        } finally {
            System.setErr(old);
        }
        // The missing image is reported, the textured shape shows green, and the other falls back
        // to its blue material.
        assertTrue(err.toString().contains("Image not found: missing.png"));
        assertEquals(0x00ff00, host.pixel(29, 75));
        assertEquals(0x0000ff, host.pixel(171, 75));
        assertEquals(BACK, host.pixel(100, 75));
    }

    static SceneWriter.N oneBox(SceneWriter.N... more) {
        SceneWriter.N[] children = new SceneWriter.N[1 + more.length];
        children[0] = box("Box", 0x808080);
        System.arraycopy(more, 0, children, 1, more.length);
        return SceneWriter.scene("EXAMINE", SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5), false,
                SceneWriter.settings(1), children);
    }

    /**
     * The viewpoint orbits the origin, so this length stays 5 while turning and shrinks when
     * moving in.
     */
    static float distance(float[] p) {
        return (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    }

    @Test
    public void navigatesWithDragsAndKeys() throws Exception {
        Host host = new Host(Host.write(oneBox())).frames(1);
        // The move and press at the centre set where the drag starts; a frame follows each drag so
        // every step is applied.
        host.mouse(MouseEvent.MOUSE_MOVED, 100, 75, 0).mouse(MouseEvent.MOUSE_PRESSED, 100, 75, 1).frames(1);
        for (int x = 110; x <= 140; x += 10)
            host.mouse(MouseEvent.MOUSE_DRAGGED, x, 75, 1).frames(1);
        host.mouse(MouseEvent.MOUSE_RELEASED, 140, 75, 1).frames(2);
        float[] turned = host.viewer.scene.getViewpointWorldPosition().clone();
        // four drags of 10 pixels turn the view by 0.1 radian each
        assertEquals(-5 * Math.sin(0.4), turned[0], 0.01);
        // Turning keeps the distance: x = -5·sin(0.4) ≈ -1.95 while the length stays 5.
        assertEquals(5, distance(turned), 0.01);

        // Up is held for three frames, then released for three more; only held frames move, 0.2
        // each, so the distance falls from 5 to 4.4, and the unchanged x/z ratio shows the move
        // stayed on the line toward the origin.
        host.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP).frames(3).key(KeyEvent.KEY_RELEASED, KeyEvent.VK_UP).frames(3);
        float[] moved = host.viewer.scene.getViewpointWorldPosition();
        assertEquals(5 - 3 * 0.2, distance(moved), 0.01);
        assertEquals(turned[0] / turned[2], moved[0] / moved[2], 1e-3);
    }

    @Test
    public void animatesThroughRoutes() throws Exception {
        // Clock field 6 feeds field 0 of Mover and of Tint, whose field 3 outputs feed Carrier's
        // field 5 and Paint's field 1.
        SceneWriter writer = new SceneWriter()
                .route("Clock", 6, "Mover", 0).route("Mover", 3, "Carrier", 5)
                .route("Clock", 6, "Tint", 0).route("Tint", 3, "Paint", 1);
        SceneWriter.N scene = SceneWriter.scene("EXAMINE", SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5), false,
                SceneWriter.settings(1),
                SceneWriter.transform("Carrier", new float[] {-1.5f, 0, 0}, NO_TURN,
                        SceneWriter.shape("B", SceneWriter.material("Paint", 0xff0000), "", SceneWriter.box(0.5f))),
                new SceneWriter.N("Clock", 48, 0, 1.0, 1, true, 2, true),
                new SceneWriter.N("Mover", 35, 1, new float[] {0, 1}, 2, new float[] {-1.5f, 0, 0, 1.5f, 0, 0}),
                new SceneWriter.N("Tint", 8, 1, new float[] {0, 1}, 2, new int[] {0xff0000, 0x0000ff}),
                SceneWriter.viewpoint("Far", 10));
        // 13 frames end at 520 ms, about half of the 1.0 loop: the carrier has moved from x -1.5
        // to near the centre and the colour lies between red and blue, so the centre pixel has
        // strong red and blue and no green while the left spot is background.
        Host host = new Host(Host.write(writer, scene)).frames(13);
        int middle = host.pixel(100, 75);
        assertTrue((middle >> 16) > 0x40 && (middle & 0xff) > 0x40 && (middle & 0xff00) == 0);
        assertEquals(BACK, host.pixel(29, 75));

        // Setting field 6 of the second viewpoint moves the view to its distance 10 within two
        // frames.
        host.viewer.scene.getNode("Far").getField(6).set(true);
        host.frames(2);
        assertEquals(10, host.viewer.scene.getViewpointWorldPosition()[2], 1e-3);
    }

    @Test
    public void sensorsAndAnchorsAnswerThePointer() throws Exception {
        SceneWriter.N scene = SceneWriter.scene("EXAMINE", SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5), false,
                SceneWriter.settings(1),
                new SceneWriter.N("Sensed", 19, 0, new SceneWriter.N[] {
                        new SceneWriter.N("Touch", 49, 0, true, 7, Cursor.HAND_CURSOR), box("B", 0x808080)}),
                new SceneWriter.N("Link", 0, 0, new SceneWriter.N[] {
                        SceneWriter.transform("", new float[] {1.5f, 0, 0}, NO_TURN, box("C", 0x808080))},
                        1, "Go there", 2, new String[] {"target=_blank"}, 3, new String[] {"page.html"}));
        Host host = new Host(Host.write(scene)).frames(1);
        WF3DNode touch = host.viewer.scene.getNode("Touch");
        // The centre box shares a group with Touch, so hovering it sets Touch's field 5 and gives
        // the component the hand cursor written into Touch.
        host.mouse(MouseEvent.MOUSE_MOVED, 100, 75, 0).frames(3);
        assertTrue(touch.getBoolean(5));
        assertEquals(Cursor.HAND_CURSOR, host.player.getCmp().getCursor().getType());
        host.mouse(MouseEvent.MOUSE_PRESSED, 100, 75, 1).frames(1);
        assertTrue(touch.getBoolean(4));
        float[] hit = touch.getFloatArray(2);
        assertEquals(0, hit[0], 0.05);
        // z -4.5 is half a unit nearer than the origin's -5 as seen from the viewpoint, so the hit
        // point is given relative to the view.
        assertEquals(-4.5, hit[2], 0.05);
        host.mouse(MouseEvent.MOUSE_RELEASED, 100, 75, 1).frames(1);
        assertFalse(touch.getBoolean(4));
        assertTrue(touch.getDouble(6) > 0);

        // Over the link the hover flag clears and the player's status shows the link's
        // description.
        host.mouse(MouseEvent.MOUSE_MOVED, 171, 75, 0).frames(2);
        assertFalse(touch.getBoolean(5));
        assertEquals("Go there", host.player.status);
        host.mouse(MouseEvent.MOUSE_PRESSED, 171, 75, 1).frames(1);
        // A press reports the URL followed by the target from the "target=_blank" parameter.
        assertTrue(host.player.status.endsWith("page.html _blank"));
    }

    @Test
    public void appliesThePlayersInputs() throws Exception {
        SceneWriter.N scene = twoBoxes(box("L", 0x808080), SceneWriter.shape("R", SceneWriter.material("Paint", 0x808080), "", SceneWriter.quad(0.5f)),
                new SceneWriter.N("Touch", 49, 0, true));
        File file = Host.write(scene);
        // Node IDs are list positions read from a first hosted copy; image is the node four places
        // after R.
        int[] ids = Host.ids(file, "L", "Paint", "R");
        int image = ids[2] + 4;
        // handleEv's second argument picks the row: rows 0 to 2 use node ID 0xffff and act on the
        // view, row 3 hides L, rows 4 and 5 set Paint's fields 1 and 5, and row 6 supplies an
        // image.
        int[][] inputs = {{1, 0xffff, 0}, {30, 0xffff, 0}, {0x2a, 0xffff, 0}, {0, ids[0], 5},
                {0, ids[1], 1}, {0, ids[1], 5}, {0, image, 0}};
        Host host = new Host(file, false, false, inputs, new int[0][]).frames(1);
        WF3DScene s = host.viewer.scene;
        NumericControl number = new NumericControl();
        ColorControl color = new ColorControl();
        ImageSource picture = new ImageSource(2, 2);
        ControlPair pair = new ControlPair(new ImageSource(2, 2), picture);
        // Pixel 171 later shows this green, so picture is the image the pair delivers through row
        // 6.
        java.util.Arrays.fill(picture.fp[0], 0x00ff00);
        java.util.Arrays.fill(pair.gd(0).fp[0], 255);
        number.value = 3.2;
        host.viewer.handleEv(number, 3);
        color.color = 0x0000ff;
        host.viewer.handleEv(color, 4);
        number.value = 100;
        host.viewer.handleEv(number, 5);
        host.viewer.handleEv(pair, 6);
        // Index 99 has no row; the asserts below still hold after it.
        host.viewer.handleEv(number, 99);
        host.frames(2);
        assertEquals(BACK, host.pixel(29, 75));
        assertEquals(0x00ff00, host.pixel(171, 75));
        assertEquals(0, s.getNode("Paint").getFloat(5), 0);
        assertEquals(0x0000ff, s.getNode("Paint").getInt(1));

        java.util.Arrays.fill(picture.fp[0], 0xff00ff);
        picture.changed = true;
        host.frames(2);
        assertEquals(0xff00ff, host.pixel(171, 75));
        host.mouse(MouseEvent.MOUSE_MOVED, 171, 75, 0).frames(2).mouse(MouseEvent.MOUSE_PRESSED, 171, 75, 1).frames(2);
        assertEquals(Event.MOUSE_DOWN, picture.pointer.id);

        // number still holds 100, and row 0 moves the view from z 5 to 4.98.
        host.viewer.handleEv(number, 0);
        host.frames(1);
        assertEquals(5 - 0.02, s.getViewpointWorldPosition()[2], 1e-3);
        number.value = 50;
        host.viewer.handleEv(number, 1);
        host.frames(1);
        assertEquals(0.5 * 0.5 + 0.5 * 50, s.getViewpointWorldPosition()[2], 1e-3);
        float y = s.getViewpointWorldPosition()[1];
        number.value = 3.2;
        // Row 2 writes 3.2 as the middle value of node 2's field 0, and the view's height changes
        // by 1.6, half of it.
        host.viewer.handleEv(number, 2);
        assertArrayEquals(new float[] {0.5f, 3.2f, 1.0f}, s.getNode(2).getFloatArray(0), 1e-5f);
        assertEquals(1.6, Math.abs(s.getViewpointWorldPosition()[1] - y), 1e-3);
    }

    @Test
    public void firesThePlayersOutputs() throws Exception {
        File file = Host.write(oneBox(new SceneWriter.N("Touch", 49, 0, true)));
        int touch = Host.ids(file, "Touch")[0];
        // Output 0 fires when Touch's field 5 becomes true and output 1 when it becomes false, as
        // the heard list shows.
        Host host = new Host(file, false, false, new int[0][], new int[][] {{1, touch, 5}, {0, touch, 5}});
        Vector<Integer> heard = new Vector<>();
        // connect's last argument arrives as the input number, so 7 and -8 tell which output fired
        // and in what order.
        host.viewer.connect(0, new Dirtyable() {
            public void handleEv(Dirtyable source, int input) {
                heard.add(input);
            }
        }, 7);
        host.viewer.connect(1, new Dirtyable() {
            public void handleEv(Dirtyable source, int input) {
                heard.add(-input);
            }
        }, 8);
        host.frames(1).mouse(MouseEvent.MOUSE_MOVED, 100, 75, 0).frames(3);
        assertEquals(java.util.Arrays.asList(7), heard);
        host.mouse(MouseEvent.MOUSE_MOVED, 10, 10, 0).frames(3);
        assertEquals(java.util.Arrays.asList(7, -8), heard);
    }

    static int count(Host host, int color) {
        int n = 0;
        for (int p : host.player.pixels)
            n += (p & 0xffffff) == color ? 1 : 0;
        return n;
    }

    @Test
    public void measuresBetweenPressAndDrag() throws Exception {
        Host host = new Host(Host.write(oneBox())).frames(1);
        host.viewer.scene.switchToMeasureMode(Cursor.CROSSHAIR_CURSOR, 0xff0000, 0x000000, 0xffffff, 0x00ff00,
                new Font("Dialog", Font.PLAIN, 10), new DecimalFormat("0.00"), 1.0);
        host.mouse(MouseEvent.MOUSE_MOVED, 85, 75, 0).frames(1).mouse(MouseEvent.MOUSE_PRESSED, 85, 75, 1).frames(1);
        assertEquals(0, count(host, 0xff0000));
        assertEquals(Cursor.CROSSHAIR_CURSOR, host.player.getCmp().getCursor().getType());
        host.mouse(MouseEvent.MOUSE_DRAGGED, 115, 75, 1).frames(1);
        // After a drag from 85 to 115 on row 75, red lies at the midpoint, three rows below the
        // start and three above the end.
        assertEquals(0xff0000, host.pixel(100, 75));
        assertEquals(0xff0000, host.pixel(85, 78));
        assertEquals(0xff0000, host.pixel(115, 72));
        assertTrue(count(host, 0x00ff00) > 20);
    }

    @Test
    public void offersTheSceneToOtherCode() throws Exception {
        File file = Host.write(oneBox(SceneWriter.viewpoint("Other", 8)));
        Host host = new Host(file).frames(1);
        WF3DScene s = host.viewer.scene;
        // Neither static lookup finds this scene by its file name when hosted this way.
        assertNull(WF3DScene.getRunningScene("test.wf3d"));
        assertNull(WF3DScene.loadScene(file.getName()));

        WF3DNode copy = (WF3DNode) s.getNode("Box").clone();
        copy.move(1.5f, 0, 0);
        s.addChild(copy);
        host.frames(1);
        assertEquals(0x808080, host.pixel(171, 75));
        s.removeChild(copy);
        host.frames(1);
        assertEquals(BACK, host.pixel(171, 75));

        WF3DField from = s.getNode("VP").getField(0);
        WF3DField to = s.getNode("Other").getField(0);
        // The route carries 0.5 on the next frame; after deleteRoute, 0.6 no longer arrives.
        s.addRoute(from, to);
        from.set(0.5f);
        host.frames(1);
        assertEquals(0.5f, to.getFloat(), 0);
        s.deleteRoute(from, to);
        from.set(0.6f);
        host.frames(1);
        assertEquals(0.5f, to.getFloat(), 0);

        s.setViewpoint(s.getNode("Other"));
        assertEquals(8, s.getViewpointWorldPosition()[2], 1e-4);
        s.viewpointMove(0, 0, 2);
        assertEquals(6, s.getViewpointWorldPosition()[2], 1e-4);
        // A quarter turn about y carries the view from z 6 to x ±6 at the same distance, so the
        // turn is about the origin.
        s.viewpointRotN(0, 1, 0, (float) Math.PI / 2);
        float[] p = s.getViewpointWorldPosition();
        assertEquals(6, Math.abs(p[0]), 1e-3);
        assertEquals(0, p[2], 1e-3);
    }
}
