/*
 * Stand-in for a colour control of the presentation player (outside code that can't be had).
 * See README.md.
 */
public class ColorControl extends Dirtyable {

    /** RGB colour. */
    public int color;
}
