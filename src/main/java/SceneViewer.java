/*
 * Loads a 3D scene and shows it inside a host component, turning mouse, key and control events
 * into scene changes and scene changes into output events. readConfig must run before initialize:
 * it supplies the scene name, load flags and the two event maps. initialize parses the scene,
 * flattens its node tree into vNodes and registers the viewer in a static table. update then runs
 * the event processor, copies changed controls into their fields, renders into the pixel buffer
 * and, in navMode 16, overlays a distance measurement. handleEv routes incoming control events
 * through inputMap, and handleSysEv sends boolean field changes out through outputMap.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

    /**
     * Passes itself to WF3DParser and WF3DEventProcessor in initialize, so the public callbacks
     * below are reachable from them.
     */
    public class SceneViewer extends Dirtyable implements Browser, MouseListener, MouseMotionListener {
  
    // registered viewers, keyed by scene name without its numeric prefix
    protected static Hashtable viewers = new Hashtable();
	
    protected WF3DScene scene;    
    private WF3DParser parser;
    private WF3DRender renderer;
    private WF3DEventProcessor eventProcessor;
  
    /**
     * Depth-first list of every scene node; the nodeID columns of inputMap and outputMap are
     * positions in this list.
     */
    private Vector vNodes;
  
    private String sceneName;
    private Cursor defaultCursor;
  
  
    /**
     * Parallel to controlFields: the field at position i is set from the control at position i in
     * update. handleEv appends to both together.
     */
    private Vector controls;             
    private Vector controlFields;
    /**
     * WF3DImg per URL; an entry is stored before loading starts, so a failed load is still cached
     * and returned again.
     */
    private Hashtable textures;
  
    private boolean deferBody;
    private boolean defTexLoad;
    /**
     * Progressive-render counter driven by node 5's int 9. For mode 2: a change sets 0; the next
     * idle update records tFrame and makes 1; once 400 past tFrame it becomes 2, then 3. At that
     * point isDirty stops asking for updates.
     */
    private int navTimer;
    private long tFrame;
    /**
     * Forces the "changed" branch of update once; set by postMessage with a node and by key
     * events.
     */
    private boolean sceneChanged;
    /**
     * Fields posted through postMessage; handleSysEv consumes them on event 0 and then clears
     * this.
     */
    private Vector fields;
  
    /**
     * Control matched by the last pick; when the match changes it gets a MOUSE_MOVE at (-1, -1).
     */
    private ImageSource lastCtrl;
    private Rectangle lastBounds;
    private boolean pointerInside, mouseDragged;  
    /**
     * Rows of {method, nodeID, fieldID}; the method and field are bytes 0..255 and the nodeID is a
     * char 0..65535, where 0xffff means a navigation action.
     */
    private int [][] inputMap;
    /**
     * Rows of {value, nodeID, fieldID}; a row's index is the event number handed to createEv.
     */
    private int [][] outputMap;
    /**
     * View-space x, y, z and screen x, y of the measurement end point.
     */
    float intersectionData[] = new float[5];
  
  
    public SceneViewer() {
		
	vNodes = new Vector();
	controls = new Vector();
	controlFields = new Vector();
	textures    = new Hashtable();
	sceneChanged = true;
    }

    public void setCursor(Cursor cursor) {
	defaultCursor = cursor;
    }


    /**
     * Expected stream order: UTF name, two booleans, then an int count followed by that many
     * byte/char/byte triples, once for inputs and once for outputs. On an exception the trace is
     * printed and whatever was read so far stays; rows not yet read remain zero.
     */
    public void readConfig(DataInputStream d) {

	try {
	    sceneName    = d.readUTF(); 
	    deferBody    = d.readBoolean();
	    defTexLoad   = d.readBoolean();
			
	    int nc = d.readInt();
	    inputMap = new int [nc][3];
	    for (int i=0; i < inputMap.length; i++) {
		inputMap[i][0] = d.readByte() & 0xff;
		inputMap[i][1] = d.readChar();
		inputMap[i][2] = d.readByte() & 0xff;
	    }
			
	    nc = d.readInt();
	    outputMap = new int [nc][3];
	    for (int i=0; i < outputMap.length; i++) {
		outputMap[i][0] = d.readByte() & 0xff;
		outputMap[i][1] = d.readChar();
		outputMap[i][2] = d.readByte() & 0xff;
	    }
			
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }	

    public void initialize() {

	a.getCmp().addMouseListener(this);
	a.getCmp().addMouseMotionListener(this);
	// handleSysEv reacts to ids 0 and 2, the ids enabled here.
	enableSysEv(3);
	enableSysEv(2);
	enableSysEv(0);
	super.dc = false;
	super.alwaysDirty = false;
	defaultCursor = super.cursor;
	// Falls back to the default cursor when the base class supplied none.
	if (defaultCursor == null) defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	parser = new WF3DParser(this);
	renderer = new WF3DRender();
	this.eventProcessor = new WF3DEventProcessor(this);
																	
	try {															
	    // The scene name is resolved against m.rURL; on failure scene stays null and only a
	    // message is printed.
	    scene = parser.load(new URL(m.rURL, sceneName), 
																			 deferBody, defTexLoad);
	} catch (Exception e) {
	    System.err.println(sceneName + " not found.");
	}
	// Without a scene the viewer stays empty: isDirty never asks for an update.
	if (scene == null) return;
	loadScene(scene);

	// Same starting value update uses after a change: 2 for mode 1, otherwise 0.
	navTimer = scene.getNode(5).getInt(9) == 1 ? 2 : 0;
	// Only viewers registered here are seen by anyPointerInside and loadSharedScene.
	if (m.tryout || m.lType == 21 || 
								m.lType == 22)
	    viewers.put(stripPrefix(sceneName), this);
																	
	eventProcessor.processFrame(scene, m.ft * 0.001);
    }
  
    // drops a leading "<number>-" from the name, if there is one
    private static String stripPrefix(String name) {
	try {
	    int i = name.indexOf('-');
	    Long.parseLong(name.substring(0, i));
	    return name.substring(i+1, name.length());
	} catch (Exception e) {return name;}
    }
  
    public void mouseClicked (MouseEvent evt) {}
    public void mouseEntered (MouseEvent evt) {}
    public void mouseExited  (MouseEvent evt) {}
  
    public void mousePressed (MouseEvent evt) {
	// pointerInside is set by MOUSE_ENTER and cleared by MOUSE_EXIT; mouseDragged lets a drag that
	// leaves the view keep reaching the processor.
	if (pointerInside) {
	    eventProcessor.handleMouse(evt);
	    mouseDragged = true;
	    makeDirty();
	}
    }
  
    /**
     * Released outside: the popup is re-enabled only if no registered viewer holds the pointer.
     * mouseDragged is cleared in every case.
     */
    public void mouseReleased(MouseEvent evt) {
	if (pointerInside)
	    eventProcessor.handleMouse(evt);
	else if (!anyPointerInside())
      a.getPopup().setEnabled(true);
  
	mouseDragged = false;
	makeDirty();
    }
  
    public void mouseMoved  (MouseEvent evt) {
	if (pointerInside) {
	    eventProcessor.handleMouse(evt);
	    makeDirty();
	}
    }
  
    public void mouseDragged(MouseEvent evt) {
	// A drag that began inside keeps reaching the processor after the pointer leaves the view.
	if (pointerInside | mouseDragged) {
	    eventProcessor.handleMouse(evt);
	    makeDirty();
	}
    }	
  
  
  
    /**
     * Entering disables a.getPopup(). Leaving re-enables it only when no drag is in progress and
     * no registered viewer still has the pointer.
     */
    public void mouseEvent(Event evt) {														
	if (evt.id == Event.MOUSE_ENTER) {
	    pointerInside = true;
	    a.getPopup().setEnabled(false);
	}
	if (evt.id == Event.MOUSE_EXIT) {	
	    pointerInside = false;
	    if (!mouseDragged && !anyPointerInside())
		a.getPopup().setEnabled(true);
	}
  
	super.mouseEvent(evt);
    }


    /**
     * Only viewers in the static table are checked, so an unregistered viewer never counts.
     */
    private boolean anyPointerInside() {
	Enumeration e = viewers.elements();
	while (e.hasMoreElements())
	    if ( ((SceneViewer)e.nextElement()).pointerInside)
		return true;
	return false;
    }
  
    
	/**
	 * Requests an update while the base class is dirty, while either half of any control pair has
	 * _m set, while mode 2 has navTimer at or below 2, or while the processor reports motion.
	 */
	public boolean isDirty() {
		if (scene == null) return false;
		boolean aDirty = false;
		for (int i = controls.size() - 1; i >= 0; i--) {
			ControlPair controlPair = (ControlPair)controls.elementAt(i);
			aDirty |= controlPair.gd(0)._m | 
								controlPair.gd(1)._m;
		}
		return super.isDirty() || 
	   aDirty || (scene.getNode(5).getInt(9) == 2 && navTimer <= 2) ||
	   eventProcessor.isMoving();
    }

    public Rectangle getViewBounds() {
	return tr();
    }
  
    /**
     * Rebuilds vNodes from scratch so nodeIDs match the current scene.
     */
    private void loadScene(WF3DScene scene) {
	vNodes.removeAllElements();	
	collectNodes(scene, vNodes);
    }
  
  
    /**
     * Preorder walk: a node is added before its children, which come from field types 3 and 14,
     * and null children are skipped. Root with children A (holding C) and B yields [root, A, C,
     * B]; changing this order shifts every nodeID stored in the maps.
     */
    private final static void collectNodes(WF3DNode node, Vector vNodes) {
	if (node == null) return;
		
	vNodes.addElement(node);
	for (int i=0; i < node.fieldCount; i++) {
	    WF3DField field = node.getField(i);
	    if (field.type == 3 ||
								field.type == 14)
		for (int j=0; j < node.getNodeArray(i).length; j++)
		    collectNodes(node.getNodeArray(i)[j], vNodes);
	}
    }
  
    /**
     * The node is searched only after node 5's position (from 0 if node 5 is absent). A row
     * matches when value, nodeID and field index all agree; -1 means the node or the row was not
     * found.
     */
    private int findOutputIndex(WF3DField srcField, int value) {
	int index = vNodes.indexOf(scene.getNode(5)) + 1;
	int nodeID    = vNodes.indexOf(srcField.parent, index);
	int fieldID   = srcField.index;
	if (nodeID < 0) return -1;
	for (int i=0; i < outputMap.length; i++)
	    if (outputMap[i][0] == value && 
								outputMap[i][1] == nodeID && 
								outputMap[i][2] == fieldID) {
		return i;
	    }
	return -1;
    }
  
    public void renderPrep() {
	for (int i=0; i < controls.size(); i++) {
	    ControlPair controlPair = (ControlPair)controls.elementAt(i);
	    controlPair.gd(0).render();
	    controlPair.gd(1).render();
	}
    }
  
    /**
     * Runs the processor first so the render below reflects this frame's input and control
     * changes.
     */
    public void update() {
	eventProcessor.processFrame(scene, m.ft * 0.001);
	
	boolean changed = false;
	// Each control whose halves report _m is copied into its paired field.
	for (int i=0; i < controls.size(); i++) {
	    ControlPair controlPair = (ControlPair)controls.elementAt(i);
	    if (controlPair.gd(0)._m |
										controlPair.gd(1)._m) {
		((WF3DField)controlFields.elementAt(i)).set(controlPair);
		changed = true;
	    }
	}
																		
	// With node 5's int 9 at 0, navTimer is left alone.
	if (scene.getNode(5).getInt(9) != 0) {
	    if (changed | eventProcessor.isMoving() | sceneChanged | eventProcessor.needsRedraw() |
				!tr().equals(lastBounds)) {
		navTimer = scene.getNode(5).getInt(9) == 1 ? 2 : 0;
		// While the scene is still loading, each changed frame pauses 20 ms.
		if (scene.loading)
		    try { Thread.sleep(20);
		    } catch (Exception ex) {}
		sceneChanged = false;
	    } else {
		if (navTimer == 0 || 
					(scene.getNode(5).getInt(9) == 1 && navTimer == 2)) {
		    tFrame = m.ft;
		    navTimer++;
		}
		if (m.ft - tFrame > 400) navTimer++;		
	    }
	}
    
	// A copy is stored so a later move or resize of tr() is seen as a change.
	lastBounds = new Rectangle(tr());	
	int [] buffer = targetPixels();
	// The last two flags are navTimer >= 2 and navTimer > 2, so each progressive step alters what
	// renderScene is asked to do.
	renderer.renderScene( scene, buffer, super.tsr.width, super.tsr.height, tr(), navTimer >= 2, navTimer > 2, eventProcessor.eventState.x, eventProcessor.eventState.y);
			
	// A press, or the first drag over a hit shape, fixes the start point measureStart; later drags measure
	// to the point under the pointer.
	if (scene.navMode == 16) {
	    if (eventProcessor.eventState.isPressed() ||
									(eventProcessor.eventState.isDragging() &&
	    		                    scene.measureStartShape == null && scene.pickedShape != null)) {
		scene.measureStartShape = scene.pickedShape;
		// The start point is found by stepping from the previous pointer position (current minus
		// delta) along the delta.
		findFirstIntersectionWith3DShape(
	   eventProcessor.eventState.x - (eventProcessor.eventState.getDeltaX()),
	   eventProcessor.eventState.y - (eventProcessor.eventState.getDeltaY()),
	   eventProcessor.eventState.getDeltaX(),
	   eventProcessor.eventState.getDeltaY(), scene.measureStart);
		System.arraycopy(scene.measureStart, 0, intersectionData, 0, 5);
	    }
						
	    if (eventProcessor.eventState.isReleased()) {
	    }
						
	    // While dragging, the end point is searched from the pointer back toward the start's
	    // screen position.
	    if (scene.measureStartShape != null) {
		if (eventProcessor.eventState.isDragging())
		    findFirstIntersectionWith3DShape(
	    	eventProcessor.eventState.x, 
	    	eventProcessor.eventState.y, 
	    	(int)scene.measureStart[3] - eventProcessor.eventState.x, 
	    	(int)scene.measureStart[4] - eventProcessor.eventState.y, intersectionData);
		// Distance is measured in view space, not on screen.
		float x = scene.measureStart[0] - intersectionData[0];
		float y = scene.measureStart[1] - intersectionData[1];
		float z = scene.measureStart[2] - intersectionData[2];
		double distance = Math.sqrt(x*x + y*y + z*z);
		// drawLine takes 16.16 fixed point, so screen pixels are cast to int and multiplied by
		// 65536.
		drawLine((int)scene.measureStart[3] * 65536, 
	   (int)scene.measureStart[4] * 65536, 
	   (int)intersectionData[3] * 65536, 
	   (int)intersectionData[4] * 65536, 
	   scene.lineColor, super.tsr.width, super.tsr.height, buffer);
		
		// (xt, yt) becomes the line's direction at length 65536, and 5*(-yt, xt) spans 5 pixels
		// perpendicular. A horizontal line gives xt = 65536, yt = 0, so each end mark runs from
		// y-5 to y+5.
		double xt = intersectionData[3] - scene.measureStart[3];
		double yt = intersectionData[4] - scene.measureStart[4];
		double n = Math.sqrt(xt * xt + yt * yt);
		xt *= 65536 / n;
		yt *= 65536 / n;
		
		// end marks across the measured line
		drawLine((int)(scene.measureStart[3]*65536 - 5*yt), 
	   (int)(scene.measureStart[4]*65536 + 5*xt), 
	   (int)(scene.measureStart[3]*65536 + 5*yt), 
	   (int)(scene.measureStart[4]*65536 - 5*xt), 
	   scene.lineColor, super.tsr.width, super.tsr.height, buffer);
		
		drawLine((int)(intersectionData[3]*65536 - 5*yt), 
	   (int)(intersectionData[4]*65536 + 5*xt), 
	   (int)(intersectionData[3]*65536 + 5*yt), 
	   (int)(intersectionData[4]*65536 - 5*xt), 
	   scene.lineColor, super.tsr.width, super.tsr.height, buffer);
		
		// The label is centred on the midpoint of the two screen points.
		drawText(distance, (int)(scene.measureStart[3] + intersectionData[3]) / 2, 
	 (int)(scene.measureStart[4] + intersectionData[4]) / 2, buffer);
	    }
	} else scene.measureStartShape = null;
																	
	apply(-1);
    }
  

  
    // Steps from (sx, sy) along (ex, ey) until the depth buffer shows a surface and
    // stores the view-space position of that point and its screen position.
    private void findFirstIntersectionWith3DShape(int sx, int sy, int ex, int ey, float [] resultBuffer) {
	// Walks the major axis one pixel per step and carries the minor axis in 16.16. With ex=10 and
	// ey=5 the slope is (5<<16)/10 = 32768, so y rises half a pixel per step. Pixels outside tr()
	// read as depth 0, meaning no surface.
	int [] zBuffer = renderer.depthBuffer;
	
	int zPlane = 0;
	int x, y, slope, pos; 
	x = sx;
	y = sy;
	if (Math.abs(ex) > Math.abs(ey)) {
		slope  = (ey << 16) / Math.abs(ex);
		pos = sy << 16;
		while (x != sx + ex) {
			zPlane = 0;
			if (x >= tr().x && x < tr().x + tr().width &&
	        y >= tr().y && y < tr().y + tr().height)
	      zPlane = zBuffer[x - tr().x + (y - tr().y) * tr().width];
			if (zPlane != 0) break;
			pos += slope;
			x += ex < 0 ? -1 : 1;
			y = pos >> 16;
		}
	} else {
		if (ey == 0) zPlane = 0;
		else {
			slope = (ex << 16) / Math.abs(ey);
			pos = sx << 16;
			while (y != sy + ey) {
				zPlane = 0;
				if (x >= tr().x && x < tr().x + tr().width &&
								y >= tr().y && y < tr().y + tr().height)
						zPlane = zBuffer[x - tr().x + (y - tr().y) * tr().width];
				if (zPlane != 0) break;
				pos += slope;
				y += ey < 0 ? -1 : 1;
				x = pos >> 16;
			}
		}
	}
	// When no surface is hit, the end point's own depth is used.
	if (zPlane == 0) {
		x = sx + ex;
		y = sy + ey;
		zPlane = zBuffer[x - tr().x + (y - tr().y) * tr().width];	
	}
				
	float fov    = scene.getNode(3).getFloat(0);
	// Pixel focal length: with a 400-wide view and fov pi/2, tan is 1 and vDivision is 200.
	float vDivision = (float)(Math.max(tr().width, tr().height) /
							Math.tan(fov / 2)) / 2;
	// (z >> 31) ^ z leaves a positive z as is and turns a negative z into -z-1, so the divisor is
	// never negative.
	float f = -1048512 * vDivision / ((zPlane >> 31) ^ zPlane);
	// Back-projects the pixel's offset from the view centre with depth f.
	resultBuffer[0] = ((x - tr().x) - (tr().width / 2)) * f / vDivision;
	resultBuffer[1] = ((y - tr().y) - (tr().height / 2)) * f / vDivision;
	resultBuffer[2] = f;
	resultBuffer[3] = x;
	resultBuffer[4] = y;
  }
  
  
  
  
  
  
    // Draws an anti-aliased line three pixels wide; coordinates are 16.16 fixed point.
    private final static void drawLine(int x1, int y1, int x2, int y2, int color, 
																 int width, int height, int [] pixels) {
	// Steps the longer axis one whole pixel at a time. The shorter axis starts half a pixel back,
	// so its fraction splits coverage between the outer two of three rows or columns; the middle
	// one gets the full color.
	if (x1 == x2 && y1 == y2) return;
	int x = x2 - x1;
	int y = y2 - y1;
	if (Math.abs(x) > Math.abs(y)) {
	    if (x < 0) {
		x = -x;
		y = -y;
		// Left-to-right evaluation makes this swap x1 and x2 without a temporary.
		x1 = x1 ^ x2 ^ (x2 = x1);
		y1 = y1 ^ y2 ^ (y2 = y1);
	    }
	    int lx = x1;
	    int ly = y1 - 32768;
	    int slope = WF3DM.divFixed(y, x);
	    while (lx < x2) {
		int pixelIndex = (lx >> 16) + (ly >> 16)*width;
		// The row limit leaves room for the two rows written below the current one.
		if (lx >= 0 && lx >> 16 < width &&
					ly >= 0 && ly >> 16 < height - 2) {
		    pixels[pixelIndex] = 
					WF3DM.blendPixels(((~ly) >> 8) & 255, 
					color, pixels[pixelIndex]);
					pixels[pixelIndex + width] = color;
					pixels[pixelIndex + (width << 1)] = 
					WF3DM.blendPixels(((ly) >> 8) & 255, 
					color, pixels[pixelIndex + (width << 1)]);
		}
		lx += 65536;
		ly += slope;
	    }
	} else {
	    if (y < 0) {
		x = -x;
		y = -y;
		x1 = x1 ^ x2 ^ (x2 = x1);
		y1 = y1 ^ y2 ^ (y2 = y1);
	    }
	    int lx = x1 - 32768;
	    int ly = y1;
	    int slope = WF3DM.divFixed(x, y);
	    while (ly < y2) {
		int pixelIndex = (lx >> 16) + (ly >> 16)*width;
		// Likewise leaves room for the two columns to the right.
		if (lx >= 0 && lx >> 16 < width - 2 &&
				ly >= 0 && ly >> 16 < height) {
				    pixels[pixelIndex] = WF3DM.blendPixels(((~lx) >> 8) & 255, color, pixels[pixelIndex]);
				    pixels[pixelIndex + 1] = color;
				    pixels[pixelIndex + 2] = WF3DM.blendPixels(((lx) >> 8) & 255, color, pixels[pixelIndex + 2]);
				}
				lx += slope;
				ly += 65536;
			}
	}
    }
  
    private void drawText(double d, int x, int y, int [] buffer) {
	// The distance is scaled by scene.scaleFactor and formatted with scene.format, drawn
	// offscreen, grabbed as pixels and copied with clipping. The box is centred horizontally 2
	// pixels above the point.
	String text = scene.format.format(d * scene.scaleFactor);
	FontMetrics fm = a.getCmp().getFontMetrics(scene.font);
	Rectangle rect = new Rectangle(5, 5, 6 + fm.stringWidth(text),
				       2 + fm.getAscent() + fm.getDescent());
	
	Image img = a.createImage(rect.width, rect.height);
	Graphics g = img.getGraphics();
	g.setColor(new Color(scene.backgroundColor));
	g.fillRect(0,0, rect.width, rect.height);
	g.setFont(scene.font);
	g.setColor(new Color(scene.textColor));
	g.drawString(text, 3, fm.getAscent() + 1);
	g.setColor(new Color(scene.borderColor));
	g.drawRect(0,0, rect.width - 1, rect.height - 1);
	g.dispose();
	
	int [] textBuffer = new int [rect.width * rect.height];
	PixelGrabber px = new PixelGrabber(img, 0, 0, 
					   rect.width, rect.height, textBuffer, 0, rect.width);
	try {
	    px.grabPixels();
	} catch (Exception e) {e.printStackTrace();}
	x -= rect.width/2; y -= rect.height + 2;
	for (int i=0; i < rect.height; i++) {
	    if (y + i >= 0 && y + i < super.tsr.height)
		for (int j=0; j < rect.width; j++)
		    if ((x + j) >= 0 && (x + j) < super.tsr.width)
			buffer[x + j + (y+i)*super.tsr.width] = 
		    textBuffer[j + i * rect.width];
	}
    }
  
  
    public void setParameters(String [] urls, String [] parameters) {
	// The loop runs backwards, so the first "target=" entry in the array wins. "__WF" goes to
	// m.showTxt instead of opening a document.
	String target = "_self";
	for (int i = parameters.length - 1; i >= 0; i--)
	    if (parameters[i].startsWith("target="))
		target = parameters[i].substring(7);
		
	if (target.equals("__WF"))
	    m.showTxt(urls[0], 1000L);
	else
	    try {
		// urls[0] is resolved against the document base.
		a.showDocument(
				new URL(a.getDocumentBase(), urls[0]), target);
	    } catch (Exception e) {e.printStackTrace();}
    }
  
    public void showStatus(String status) {
		
	System.out.println("String to show " + status);
	a.showStatus(status);
    }
  
    public synchronized WF3DImg loadImage(String url, boolean mips, int channel) {
	WF3DImg img = new WF3DImg();
	// An empty or null URL gets a fresh, uncached image.
	if (url == null || url.length() == 0)
	    return img;
	if (textures.get(url) != null)
	    img = (WF3DImg)textures.get(url);
	else {
	    try {
		textures.put(url, img);
		// Row 0 supplies the two size arguments; rows 1 and 2 supply texture and alpha data.
		int [][] pixels = gid(url, true);
		img.setTextureData(pixels[0][0], pixels[0][1], pixels[1]);
		img.setAlphaData(pixels[0][0], pixels[0][1], pixels[2]);
	    } catch (Exception e) {
		System.err.println("Image not found: " + url);}
	}
	return img;
    }
  
    public synchronized InputStream openStream(URL url) {
	// First looks up the last path segment through get(...).is(), then falls back to the URL
	// itself; null when both fail.
	try {
	    InputStream is = get(url.getFile().substring(
				url.getFile().lastIndexOf('/') + 1)).is();
	    if (is != null) return is;
	} catch (Exception e) {}
	try {
	    return url.openStream();
	} catch (Exception e) {
	    return null;
	}
    }
    
    /**
     * Uses whichever registered viewer the enumeration yields first for its base URL and parser.
     * With none registered nextElement throws, and the result is null.
     */
    public static WF3DScene loadSharedScene(String url) {
	try {
	    SceneViewer h = (SceneViewer)viewers.elements().nextElement();
	    return h.parser.load(new URL(h.m.rURL, url), false, false);
	} catch (Exception e) {return null;} 
    }

    /**
     * Any message requests a redraw; a node also forces a scene change, and a Vector is queued for
     * handleSysEv.
     */
    public void postMessage(Object field) {
	makeDirty();
	if (field instanceof WF3DNode)
	    sceneChanged = true;
	if (field instanceof Vector)
	    fields = (Vector)field;
    }
  
    public void handleSysEv(Event evt) {
	if (evt.id == Event.KEY_PRESS || evt.id == Event.KEY_RELEASE) {
	    makeDirty();
	    sceneChanged = true;
	    // The key event travels as evt.target and is cast directly.
	    eventProcessor.handleKey((KeyEvent)evt.target);
	}
																		
	// Event 2 stops the parser and unregisters the viewer.
	if (evt.id == 2) {
	    parser.aborted = true;
	    viewers.remove(stripPrefix(sceneName));
	}
																		
	if (evt.id == 0 && scene != null) {
	    super.cursor = null;
	    ImageSource ctrl = null;
	    if (scene.pickedShape != null) {
		// The texture is read from the picked shape's node 0, then its node 1, then image 0.
		WF3DImg img = scene.pickedShape.getNode(0).getNode(1).getImage(0);
		for (int i=0; i < controls.size(); i++) {
		    ctrl = ((ControlPair)controls.elementAt(i)).gd(1);
		    // A control matches when its fp[0] equals the hit texture's base; the event goes on at
		    // the hit's texture coordinates (hitData[6], hitData[7] times base size).
		    if (ctrl.fp[0] != null && ctrl.fp[0].equals(img.getTextureBase())) { 
			if (eventProcessor.pointerOver && eventProcessor.eventState.id != -1) {
			    ctrl.dm(new Event(null, 0, eventProcessor.eventState.id, 
						(int)(scene.hitData[6] * img.getBaseWidth()),
						(int)(scene.hitData[7] * img.getBaseHeight()), -1, 0));
			}
																										
			if (ctrl.cd != null)
			    super.cursor = ctrl.cd.cursor;
			break;
		    } else ctrl = null;
		}
	    }
																		
	    if (lastCtrl != null && lastCtrl != ctrl){
		lastCtrl.dm(new Event(null, 0, Event.MOUSE_MOVE, -1, -1, -1, 0));
	    }
																		
	    lastCtrl = ctrl;
	    if (scene.navMode == 16)
		super.cursor = new Cursor(scene.cursor);	
	    // Cursor order: navMode 16 cursor, then the matched control's cursor, then default, hand
	    // or scene.sensorCursor.
	    if (super.cursor == null) {
		super.cursor = defaultCursor;
		if (eventProcessor.isActive())
		    super.cursor = scene.sensorCursor == -1 ? new Cursor(Cursor.HAND_CURSOR) : 
				     new Cursor(scene.sensorCursor);
	    }
																		
	    if (fields != null) {
		for (int i=0; i < fields.size(); i++) {
		    WF3DField field = (WF3DField)fields.elementAt(i);
		    // Only boolean fields produce output, with value 1 for true and 0 for false.
		    if (field.type == 0) {
			int outIndex = findOutputIndex(field, 
							field.getBoolean() == true ? 1 : 0);
			if (outIndex >= 0) {
			    createEv(null, outIndex);
			}
		    }
		}
		fields = null;
	    }
	}
    }
  
    public void handleEv(Dirtyable cdb, int id) {
	super.handleEv(cdb, id); 
	try {
	    // Ids outside inputMap are ignored; any exception is printed and swallowed.
	    if (id >= 0 && id < inputMap.length) {
		makeDirty();
		// Resetting to 0 restarts the progressive cycle, so the change is drawn quickly first.
		navTimer = 0;
		int method = inputMap[id][0];
		int nodeID = inputMap[id][1];
		int fieldID = inputMap[id][2];
		if (nodeID == 0xffff) {
		    // Methods 0..17 become navigation keys 2..19.
		    if (method < 18)
			eventProcessor.applyNavKey(method + 2, 1.f);
		    if (method == 30)
			scene.zoomFactor = ((float)((NumericControl)cdb).value) / 100;
		    if (method == 0x2a || method == 0x29 || method == 0x2b) {
			WF3DField avatarSize = scene.getNode(2).getField(0);
						
			float height, stepRatio, radiusRatio;
			// The array holds radiusRatio*height, height, stepRatio*height; ratios are taken so
			// changing one keeps the others. {8, 4, 0.4} gives radiusRatio 2, stepRatio 0.1; a
			// height of 10 stores {20, 10, 1}.
			height = avatarSize.getFloatArray()[1];
			radiusRatio = avatarSize.getFloatArray()[0] / height;
			stepRatio = avatarSize.getFloatArray()[2] / height;
						
			if (method == 0x2a) {
			    height = Math.max(0.001f, (float)((NumericControl)cdb).value);
			    float ddy = height - avatarSize.getFloatArray()[1];
			    // Only an increase of height moves the viewpoint, by -ddy on y.
			    if (ddy < 0) ddy = 0;
							
			    if (ddy != 0)
				scene.viewpointMove(0,-ddy,0);
			}
															
			if (method == 0x29) radiusRatio = 
			(float)((NumericControl)cdb).value / 100;
			if (method == 0x2b) stepRatio = (float)((NumericControl)cdb).value / 100;
						
			avatarSize.getFloatArray()[1] = height;
			avatarSize.getFloatArray()[0] = radiusRatio * height;
			avatarSize.getFloatArray()[2] = stepRatio * height;
						
			scene.viewpointMove(0,0, Float.MIN_VALUE);
			avatarSize.set();
		    }
		} else {
		    WF3DField field = (WF3DField)((WF3DNode)vNodes.elementAt
								(nodeID)).getField(fieldID);		
		    
		    // Type 0 is true only for method 1. For type 2, method 0xFF takes the control's value
		    // and any other method is stored as the value.
		    if (field.type == 0)
			field.set(method == 1);
		    else if (field.type == 2)
			if (method == 0xFF)
			    field.set((int)((NumericControl)cdb).value);
			else
			    field.set(method);
		    else if (field.type == 4) {
			// When m.lType is 19 the field is not bound, so update never copies into it.
			if (m.lType != 19) { 
			    controls.addElement(cdb);
			    controlFields.addElement(field);
			    field.set(cdb);
			}
		    } else if (field.type == 6) {
			field.set(((ColorControl)cdb).color);
		    } else if (field.type == 7) {
			// fields whose control value is a percentage mapped to 0..1
			boolean onezero =
				((field.parent.type == 14 ||
	     field.parent.type == 33) && 
  	     (field.index == 0 || field.index == 3)) ||
  	     (field.parent.type == 25 && 
	     (field.index == 0 || field.index == 4 || field.index == 5)) ||
  	     (field.parent.type == 48 && 
								field.index == 6);

			float value = (float)((NumericControl)cdb).value;
			if (field.parent.type == 25 &&
	 field.index == 5) value = 100 - value;
			// Percentages clamp into 0..1: -5 gives 0, 150 gives 1, 40 gives 0.4. For node type 25
			// index 5 the value is inverted first, so 30 gives 0.7.
			if (onezero) value = value < 0 ? 0 : (value > 100 ? 1 : value / 100f);
			else if (field.parent.type == 21 &&
			 field.index == 9) value = (float)((NumericControl)cdb).value * 
			0.01745329f;
			else value = (float)((NumericControl)cdb).value;
			field.set(value);
		    }
			}
			
	    }
	} catch (Exception e) {e.printStackTrace();}
    }  
  
  
  
  
}
