/*
 * Stand-in for a numeric control of the presentation player (outside code that can't be had).
 * See README.md.
 */
public class NumericControl extends Dirtyable {

    public double value;
}
