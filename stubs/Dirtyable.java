/*
 * Stand-in for the presentation player (outside code that can't be had): the base class of the
 * objects the player hosts, such as SceneViewer and the player's controls. It holds only what the
 * viewer calls. See README.md.
 */
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;
import javax.imageio.ImageIO;

public class Dirtyable {

    /** The window side and the presentation manager, handed in by the player. */
    public Player a;
    public PresentationManager m;
    /** Size of the shared target buffer. */
    public Dimension tsr;
    public Cursor cursor;
    public boolean dc;
    public boolean alwaysDirty;

    Rectangle bounds = new Rectangle();
    int sysEvents;
    boolean ready;
    boolean pointerInside;
    private volatile boolean dirty = true;
    /** Each link is {output, target, input}. */
    private final Vector links = new Vector();

    /** A file of the presentation. */
    public static class Entry {
        private final File file;

        Entry(File file) {
            this.file = file;
        }

        public InputStream is() throws IOException {
            return new FileInputStream(file);
        }
    }

    // The parts a hosted object overrides.
    public void readConfig(DataInputStream d) {}
    public void initialize() {}
    public void renderPrep() {}
    public void update() {}
    public void handleSysEv(Event evt) {}
    public void mouseEvent(Event evt) {}
    public void handleEv(Dirtyable source, int input) {}

    /** Asks for the player's system events of a category: 0 each frame, 2 closing, 3 keys. */
    public void enableSysEv(int category) {
        sysEvents |= 1 << category;
    }

    public void makeDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    void clean() {
        dirty = false;
    }

    /** The object's rectangle in the target buffer. */
    public Rectangle tr() {
        return bounds;
    }

    public int[] targetPixels() {
        return a.pixels;
    }

    /** Marks the rectangle ready to be shown. */
    public void apply(int transition) {
        ready = true;
    }

    /** Connects an output of this object to an input of another. */
    public void connect(int output, Dirtyable target, int input) {
        links.addElement(new Object[] {Integer.valueOf(output), target, Integer.valueOf(input)});
    }

    /** Hands an event on an output to each input connected to it. */
    public void createEv(Object arg, int output) {
        for (int i = 0; i < links.size(); i++) {
            Object[] link = (Object[]) links.elementAt(i);
            if (((Integer) link[0]).intValue() == output)
                ((Dirtyable) link[1]).handleEv(this, ((Integer) link[2]).intValue());
        }
    }

    /** Finds a file of the presentation by name, or gives null. */
    public Entry get(String name) {
        try {
            File file = new File(new File(m.rURL.toURI()), name);
            return file.isFile() ? new Entry(file) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes an image of the presentation, or one relative to its folder, into
     * {{width, height}, rgb pixels, alpha values or null}.
     */
    public int[][] gid(String url, boolean withAlpha) throws IOException {
        Entry entry = get(url);
        BufferedImage image;
        try (InputStream in = entry != null ? entry.is() : new URL(m.rURL, url).openStream()) {
            image = ImageIO.read(in);
        }
        if (image == null)
            throw new IOException("Not an image: " + url);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        int[] alpha = null;
        if (withAlpha && image.getColorModel().hasAlpha()) {
            alpha = new int[rgb.length];
            for (int i = 0; i < rgb.length; i++)
                alpha[i] = rgb[i] >>> 24;
        }
        return new int[][] {{width, height}, rgb, alpha};
    }
}
