/*
 * Stand-in for the presentation player's manager (outside code that can't be had): the
 * presentation folder, the frame time and the text display. See README.md.
 */
import java.net.URL;

public class PresentationManager {

    /** The presentation folder. */
    public URL rURL;
    /** Milliseconds since the presentation started, set each frame. */
    public long ft;
    /** Licence checks of the real player: the stand-in sets neither, so they stay false and 0. */
    public boolean tryout;
    public int lType;

    String text;
    long textUntil;

    /** Shows a text for the given number of milliseconds. */
    public void showTxt(String text, long ms) {
        this.text = text;
        textUntil = ft + ms;
        System.out.println(text);
    }
}
