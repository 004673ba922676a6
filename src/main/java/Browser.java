/*
 * Declares the host services the engine calls: image and stream loading, status text,
 * URL/parameter pairs and posted messages.
 */
import java.io.InputStream;
import java.net.URL;

public interface Browser {

	public WF3DImg loadImage(String url, boolean extractAlpha, int edgeFlags);

	public InputStream openStream(URL url);

	// Display message in the Browser's status bar.
	public void showStatus(String message);

	public void setParameters(String[] urls, String[] parameters);

	public void postMessage(Object msg);

}
