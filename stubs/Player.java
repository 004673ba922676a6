/*
 * Stand-in for the presentation player (outside code that can't be had): the window side that hosts
 * objects such as SceneViewer, runs their frames and hands them the pointer, keys and window
 * events. Its main method is the start: it shows one scene file. See README.md.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class Player implements MouseListener, MouseMotionListener, KeyListener {

    private static final int STATUS_HEIGHT = 20;

    final PresentationManager m = new PresentationManager();
    final int[] pixels;
    /** The presentation's background, drawn under each object before it updates. */
    int background = 0xd8d8d8;
    String status = "";

    private final Dimension size;
    private final BufferedImage image;
    private final JPopupMenu popup = new JPopupMenu();
    private final Vector objects = new Vector();
    private final JPanel cmp = new JPanel() {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.drawImage(image, 0, 0, null);
            g.setColor(Color.black);
            g.drawString(status, 4, size.height + STATUS_HEIGHT - 6);
            if (m.text != null && m.ft < m.textUntil)
                g.drawString(m.text, 4, 14);
        }
    };

    public Player(URL presentation, int width, int height) {
        m.rURL = presentation;
        size = new Dimension(width, height);
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        cmp.setPreferredSize(new Dimension(width, height + STATUS_HEIGHT));
        cmp.setFocusable(true);
        cmp.addMouseListener(this);
        cmp.addMouseMotionListener(this);
        cmp.addKeyListener(this);
        JMenuItem quit = new JMenuItem("Quit");
        quit.addActionListener(e -> {
            close();
            System.exit(0);
        });
        popup.add(quit);
    }

    /** Hosts an object in a rectangle of the window: hands it in, reads its config, starts it. */
    public void host(Dirtyable object, Rectangle bounds, byte[] config) {
        object.a = this;
        object.m = m;
        object.tsr = size;
        object.bounds = bounds;
        objects.addElement(object);
        object.readConfig(new DataInputStream(new ByteArrayInputStream(config)));
        object.initialize();
    }

    /** Runs one frame at the given time since the start. */
    public void frame(long time) {
        m.ft = time;
        boolean shown = false;
        for (int i = 0; i < objects.size(); i++) {
            Dirtyable object = (Dirtyable) objects.elementAt(i);
            if ((object.sysEvents & 1) != 0)
                object.handleSysEv(new Event(null, 0, null));
            object.renderPrep();
            if (object.alwaysDirty || object.isDirty()) {
                // Cleared before the update, so what the update posts asks for the next frame.
                object.clean();
                Rectangle r = object.tr();
                for (int y = r.y; y < r.y + r.height; y++)
                    for (int x = r.x; x < r.x + r.width; x++)
                        pixels[x + y * size.width] = background;
                object.update();
            }
            shown |= object.ready;
            object.ready = false;
            if (object.cursor != null)
                cmp.setCursor(object.cursor);
        }
        if (shown || m.text != null)
            cmp.repaint();
    }

    /** Ends the presentation: objects that asked for it hear of the closing. */
    public void close() {
        for (int i = 0; i < objects.size(); i++) {
            Dirtyable object = (Dirtyable) objects.elementAt(i);
            if ((object.sysEvents & 4) != 0)
                object.handleSysEv(new Event(null, 2, null));
        }
    }

    // The window side, as the hosted objects call it.

    public Component getCmp() {
        return cmp;
    }

    public JPopupMenu getPopup() {
        return popup;
    }

    public Image createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public URL getDocumentBase() {
        return m.rURL;
    }

    public void showStatus(String text) {
        status = text;
        cmp.repaint();
    }

    /** The web browser is not rebuilt: the request goes to the status line and the console. */
    public void showDocument(URL url, String target) {
        showStatus(url + " " + target);
        System.out.println(url + " " + target);
    }

    // Pointer and keys. The pointer entering or leaving an object's rectangle is told to it.

    private void track(MouseEvent e) {
        boolean inWindow = e.getID() != MouseEvent.MOUSE_EXITED;
        for (int i = 0; i < objects.size(); i++) {
            Dirtyable object = (Dirtyable) objects.elementAt(i);
            boolean inside = inWindow && object.tr().contains(e.getX(), e.getY());
            if (inside != object.pointerInside) {
                object.pointerInside = inside;
                object.mouseEvent(new Event(null, inside ? Event.MOUSE_ENTER : Event.MOUSE_EXIT, null));
            }
        }
    }

    private void popup(MouseEvent e) {
        track(e);
        if (e.isPopupTrigger() && popup.isEnabled())
            popup.show(cmp, e.getX(), e.getY());
    }

    public void mouseEntered(MouseEvent e) { track(e); }
    public void mouseExited(MouseEvent e) { track(e); }
    public void mouseMoved(MouseEvent e) { track(e); }
    public void mouseDragged(MouseEvent e) { track(e); }
    public void mousePressed(MouseEvent e) { cmp.requestFocusInWindow(); popup(e); }
    public void mouseReleased(MouseEvent e) { popup(e); }
    public void mouseClicked(MouseEvent e) {}

    private void key(KeyEvent e, int id) {
        for (int i = 0; i < objects.size(); i++) {
            Dirtyable object = (Dirtyable) objects.elementAt(i);
            if ((object.sysEvents & 8) != 0)
                object.handleSysEv(new Event(e, id, null));
        }
    }

    public void keyPressed(KeyEvent e) { key(e, Event.KEY_PRESS); }
    public void keyReleased(KeyEvent e) { key(e, Event.KEY_RELEASE); }
    public void keyTyped(KeyEvent e) {}

    /**
     * A viewer's config: scene name, the background-loading and texture-deferring flags, then the
     * input and output maps, each row {method or value, node ID, field ID}.
     */
    public static byte[] config(String scene, boolean background, boolean deferTextures, int[][] inputs,
            int[][] outputs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeUTF(scene);
        d.writeBoolean(background);
        d.writeBoolean(deferTextures);
        for (int[][] map : new int[][][] {inputs, outputs}) {
            d.writeInt(map.length);
            for (int[] row : map) {
                d.writeByte(row[0]);
                d.writeChar(row[1]);
                d.writeByte(row[2]);
            }
        }
        return bytes.toByteArray();
    }

    /** Shows a scene file: java Player [scene file] */
    public static void main(String[] args) throws Exception {
        File scene = new File(args.length > 0 ? args[0] : "stubs/cube.wf3d").getAbsoluteFile();
        Player player = new Player(scene.getParentFile().toURI().toURL(), 400, 300);
        Frame frame = new Frame("Scene viewer - " + scene.getName());
        frame.add(player.cmp);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                player.close();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        // Both flags false, empty input and output maps.
        player.host(new SceneViewer(), new Rectangle(0, 0, 400, 300),
                config(scene.getName(), false, false, new int[0][], new int[0][]));
        long start = System.currentTimeMillis();
        while (true) {
            player.frame(System.currentTimeMillis() - start);
            Thread.sleep(40);
        }
    }
}
