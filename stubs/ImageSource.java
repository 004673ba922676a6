/*
 * Stand-in for an image of the presentation player (outside code that can't be had): an image that
 * its owner can change. See README.md.
 */
import java.awt.Dimension;
import java.awt.Event;

public class ImageSource {

    /** fp[0] holds the pixels. */
    public int[][] fp = new int[1][];
    public Dimension gr;
    /** True for the frame in which a change was published. */
    public boolean _m;
    /** The element under the pointer, or null. */
    public Dirtyable cd;
    /** Set by the owner once it has changed the pixels. */
    public boolean changed;
    /** The last pointer event received, in image coordinates. */
    public Event pointer;

    public ImageSource(int width, int height) {
        gr = new Dimension(width, height);
        fp[0] = new int[width * height];
    }

    /** Publishes a change made since the last frame. */
    public void render() {
        _m = changed;
        changed = false;
    }

    public void dm(Event evt) {
        pointer = evt;
    }
}
