import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

/** Test helper: a stand-in player hosting one SceneViewer, driven the way the player drives it. */
class Host {
    static final int W = 200, H = 150;

    final Player player;
    final SceneViewer viewer = new SceneViewer();
    long time;

    /** Each map row is {method or value, node ID, field ID}. */
    Host(File scene, boolean background, boolean deferTextures, int[][] inputs, int[][] outputs) throws IOException {
        player = new Player(scene.getParentFile().toURI().toURL(), W, H);
        player.host(viewer, new Rectangle(0, 0, W, H), Player.config(scene.getName(), background, deferTextures, inputs, outputs));
    }

    Host(File scene) throws IOException {
        this(scene, false, false, new int[0][], new int[0][]);
    }

    /** Node IDs of the input and output maps: the named nodes' places in the viewer's node list. */
    static int[] ids(File scene, String... names) throws Exception {
        Host h = new Host(scene);
        Field f = SceneViewer.class.getDeclaredField("vNodes");
        f.setAccessible(true);
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++)
            ids[i] = ((Vector) f.get(h.viewer)).indexOf(h.viewer.scene.getNode(names[i]));
        return ids;
    }

    Host frames(int n) {
        for (int i = 0; i < n; i++)
            player.frame(time += 40);
        return this;
    }

    int pixel(int x, int y) {
        return player.pixels[x + y * W] & 0xffffff;
    }

    /** Sends a pointer event to the player's component; button 1 or 3 held, or 0 for none. */
    Host mouse(int id, int x, int y, int button) {
        Component c = player.getCmp();
        int mask = button == 1 ? MouseEvent.BUTTON1_DOWN_MASK : button == 3 ? MouseEvent.BUTTON3_DOWN_MASK : 0;
        c.dispatchEvent(new MouseEvent(c, id, 0, mask, x, y, 1, false, button));
        return this;
    }

    Host key(int id, int code) {
        KeyEvent e = new KeyEvent(player.getCmp(), id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
        if (id == KeyEvent.KEY_PRESSED)
            player.keyPressed(e);
        else
            player.keyReleased(e);
        return this;
    }

    static File dir() throws IOException {
        File dir = File.createTempFile("scene", "");
        dir.delete();
        dir.mkdir();
        dir.deleteOnExit();
        return dir;
    }

    static File write(SceneWriter writer, SceneWriter.N scene) throws IOException {
        File file = new File(dir(), "test.wf3d");
        file.deleteOnExit();
        return writer.write(scene, file);
    }

    static File write(SceneWriter.N scene) throws IOException {
        return write(new SceneWriter(), scene);
    }
}
