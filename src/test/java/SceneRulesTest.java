/*
 * Scenes are hosted around the viewpoint VP 5 units out, fields are set from the test, and values
 * are read back after frames, where events set between frames take effect. at fixes the clock so
 * one frame lands on an exact millisecond.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Timers, interpolators, logic nodes, routes, viewpoints and walking, through hosted scenes. */
public class SceneRulesTest {
    static final float[] NO_TURN = JobsTest.NO_TURN;

    static Host host(SceneWriter writer, String nav, SceneWriter.N... children) throws Exception {
        return new Host(Host.write(writer, SceneWriter.scene(nav, SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5), false,
                SceneWriter.settings(1), children)));
    }

    static void at(Host host, long ms) {
        // frames adds 40 before drawing, so starting 40 early places the frame at exactly ms.
        host.time = ms - 40;
        host.frames(1);
    }

    @Test
    public void timersRunCyclesAndStop() throws Exception {
        Host host = host(new SceneWriter(), "EXAMINE",
                new SceneWriter.N("Once", 48, 0, 1.0, 1, true),
                new SceneWriter.N("Loop", 48, 0, 1.0, 1, true, 2, true),
                new SceneWriter.N("Stop", 48, 0, 1.0, 1, true, 2, true, 4, 2.5));
        WF3DNode once = host.viewer.scene.getNode("Once"), loop = host.viewer.scene.getNode("Loop"), stop = host.viewer.scene.getNode("Stop");
        assertTrue(once.getBoolean(7));
        at(host, 500);
        // At 500 ms field 6 is 0.5, half the 1.0 in field 0; at 1000 Once has finished with field
        // 6 at 1.
        assertEquals(0.5, once.getFloat(6), 1e-6);
        at(host, 1000);
        assertFalse(once.getBoolean(7));
        assertEquals(1, once.getFloat(6), 0);
        at(host, 1040);
        // Loop is 40 ms into its second cycle: field 6 is 0.04 and field 5 holds 1.0, when that
        // cycle began.
        assertEquals(0.04, loop.getFloat(6), 1e-5);
        assertEquals(1.0, loop.getDouble(5), 0);
        assertEquals(2, loop.getInt(9));
        at(host, 2000);
        assertEquals(1, loop.getFloat(6), 0);
        assertEquals(2.0, loop.getDouble(5), 0);
        at(host, 2600);
        // By 2600 Stop has halted with field 8 at the 2.5 from field 4, while Loop runs on.
        assertFalse(stop.getBoolean(7));
        assertEquals(1, stop.getFloat(6), 0);
        assertEquals(2.5, stop.getDouble(8), 0);
        assertTrue(loop.getBoolean(7));
        at(host, 3000);
        assertFalse(once.getBoolean(7));
    }

    @Test
    public void interpolatorsFindTheirKeysAndTakeTheShortArc() throws Exception {
        Host host = host(new SceneWriter(), "EXAMINE",
                new SceneWriter.N("S", 37, 1, new float[] {0, 0.5f, 1}, 2, new float[] {0, 10, 30}),
                new SceneWriter.N("O", 30, 1, new float[] {0, 1}, 2, new float[] {0, 0, 1, 0, 0, 0, 1, (float) (2 * Math.PI - 0.2)}),
                new SceneWriter.N("C", 11, 1, new float[] {0, 0.5f, 1}, 2, new float[] {0, 0, 0, 1, 2, 3, 2, 4, 6, 4, 8, 12, 8, 16, 24, 16, 32, 48}));
        WF3DNode s = host.viewer.scene.getNode("S"), o = host.viewer.scene.getNode("O"), c = host.viewer.scene.getNode("C");
        // Keys 0, 0.5, 1 carry 0, 10, 30: 0.75 is midway from 10 to 30, giving 20, 0.25 gives 5,
        // and outside the keys the end values hold.
        float[][] cases = {{0.75f, 20}, {-1, 0}, {2, 30}, {0.25f, 5}};
        for (float[] k : cases) {
            s.getField(0).set(k[0]);
            host.frames(1);
            assertEquals(k[1], s.getFloat(3), 1e-5);
        }
        o.getField(0).set(0.5f);
        c.getField(0).set(0.75f);
        host.frames(1);
        // 2π − 0.2 about z equals -0.2, so the short arc's midpoint is -0.1, written as 0.1 about
        // -z.
        assertArrayEquals(new float[] {0, 0, -1, 0.1f}, o.getFloatArray(3), 1e-4f);
        // Each key holds two triples; 0.75 lies midway between the last two keys' values.
        assertArrayEquals(new float[] {5, 10, 15, 10, 20, 30}, c.getFloatArray(3), 0.01f);
    }

    @Test
    public void logicNodesAndRoutesThatLoop() throws Exception {
        // A and B route field 0 to each other in a loop, and the frame still ends with B at 0.5.
        SceneWriter writer = new SceneWriter().route("A", 0, "B", 0).route("B", 0, "A", 0);
        Host host = host(writer, "EXAMINE",
                new SceneWriter.N("If", 58),
                new SceneWriter.N("Keys", 59, 3, new float[] {0, 0.5f, 1}, 4, new boolean[] {false, true, false}),
                new SceneWriter.N("Toggle", 60),
                new SceneWriter.N("Trigger", 61),
                new SceneWriter.N("Ints", 62, 3, new float[] {0, 0.5f, 1}, 4, new int[] {10, 20, 30}),
                new SceneWriter.N("Copy", 63, 1, 7),
                new SceneWriter.N("Stamp", 64),
                SceneWriter.viewpoint("A", 1), SceneWriter.viewpoint("B", 2));
        WF3DScene s = host.viewer.scene;
        s.getNode("If").getField(0).set(true);
        s.getNode("Keys").getField(2).set(0.5f);
        s.getNode("Toggle").getField(0).set(true);
        s.getNode("Trigger").getField(0).set(1.0);
        s.getNode("Ints").getField(2).set(2f);
        s.getNode("Copy").getField(0).set(true);
        s.getNode("Stamp").getField(0).set(true);
        s.getNode("A").getField(0).set(0.5f);
        host.frames(1);
        assertTrue(s.getNode("If").getBoolean(3));
        assertFalse(s.getNode("If").getBoolean(2));
        assertTrue(s.getNode("Keys").getBoolean(5));
        assertTrue(s.getNode("Toggle").getBoolean(1));
        assertTrue(s.getNode("Trigger").getBoolean(1));
        assertEquals(30, s.getNode("Ints").getInt(5));
        assertEquals(7, s.getNode("Copy").getInt(2));
        // Stamp records the first frame's 40 ms as 0.04.
        assertEquals(0.04, s.getNode("Stamp").getDouble(1), 1e-9);
        assertEquals(0.5f, s.getNode("B").getFloat(0), 0);

        s.getNode("If").getField(0).set(false);
        s.getNode("Keys").getField(0).set(true);
        s.getNode("Ints").getField(1).set(true);
        s.getNode("Toggle").getField(0).set(true);
        host.frames(1);
        assertTrue(s.getNode("If").getBoolean(1));
        assertTrue(s.getNode("If").getBoolean(2));
        assertEquals(1, s.getNode("Keys").getFloat(2), 0);
        assertFalse(s.getNode("Keys").getBoolean(5));
        // Field 1 takes Ints to key 0.5 and value 20; Keys goes to key 1; Toggle's second set
        // turns it off.
        assertEquals(0.5, s.getNode("Ints").getFloat(2), 0);
        assertEquals(20, s.getNode("Ints").getInt(5));
        assertFalse(s.getNode("Toggle").getBoolean(1));
    }

    @Test
    public void viewpointTransitionsMoveTheViewStepByStep() throws Exception {
        Host host = host(new SceneWriter(), "EXAMINE", SceneWriter.viewpoint("Far", 15).set(15, true).set(16, 0.5f)).frames(1);
        WF3DScene s = host.viewer.scene;
        s.getNode("Far").getField(6).set(true);
        host.frames(3);
        assertEquals(9, s.getViewpointWorldPosition()[2], 1e-3);
        host.frames(10);
        assertEquals(15, s.getViewpointWorldPosition()[2], 1e-3);
        assertFalse(s.inTransition);
    }

    @Test
    public void walkingStopsAtWallsAndFollowsTheFloor() throws Exception {
        // The floor is lowered 0.25 and the eye starts at height 1.6, z 5.
        SceneWriter.N floor = JobsTest.box("Floor", 0x808080).set(4, 1).set(3, new float[] {10, 0.5f, 20});
        SceneWriter.N wall = JobsTest.box("Wall", 0x808080).set(4, 1).set(2, new float[] {0, 1, 0}).set(3, new float[] {4, 2, 0.2f});
        Host host = new Host(Host.write(SceneWriter.scene("WALK", SceneWriter.bindings(), SceneWriter.viewpoint("VP", 5).set(3, new float[] {0, 1.6f, 5}),
                false, SceneWriter.settings(1), SceneWriter.transform("", new float[] {0, -0.25f, 0}, NO_TURN, floor), wall))).frames(1);
        WF3DScene s = host.viewer.scene;
        s.viewpointMove(0, 0, 1);
        float[] p = s.getViewpointWorldPosition();
        assertEquals(4, p[2], 1e-3);
        assertEquals(0 + 1.6 + 0.01, p[1], 1e-3);
        for (int i = 0; i < 4; i++)
            s.viewpointMove(0, 0, 1);
        // The wall stops the view at z 1, and a sideways move of 1 still lands at x -1.
        assertEquals(1, s.getViewpointWorldPosition()[2], 1e-3);
        s.viewpointMove(1, 0, 0);
        assertEquals(-1, s.getViewpointWorldPosition()[0], 1e-3);
    }
}
