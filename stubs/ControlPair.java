/*
 * Stand-in for an image control of the presentation player (outside code that can't be had): a
 * mask and an image. See README.md.
 */
public class ControlPair extends Dirtyable {

    private final ImageSource[] images;

    public ControlPair(ImageSource mask, ImageSource image) {
        images = new ImageSource[] {mask, image};
    }

    /** 0 the mask, 1 the image. */
    public ImageSource gd(int which) {
        return images[which];
    }
}
