/*
 * Software rasterizer for a node scene: the public renderScene sizes the working buffers to the
 * viewport, doubling both sides when supersampling, renders into an ARGB colour buffer with an int
 * depth buffer, then blends the touched rectangle onto the caller's pixels. The inner renderScene
 * gathers lights, walks the tree through traverse, draws opaque shapes at once and replays
 * translucent ones afterwards with the lights that were active for them. renderShape picks a
 * shading mode, fills lightData through computeLights and hands faces to rasterizeFaces or
 * drawPolygons, which share projectFace, clipVertices and the anti-aliased edge helpers. Shapes
 * also cast into a shadow map that the shadow-plane shape blurs and samples.
 */
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Every buffer, matrix and scratch vertex is an instance field reused across calls and across
 * shapes, so each render overwrites the state left by the one before.
 */
public class WF3DRender extends Renderer {
	/**
	 * Render target at working resolution (the viewport, or twice each side when supersampling),
	 * kept between calls; the public renderScene composites from it.
	 */
	private int[] frameBuffer;
	/**
	 * Target of the inner render when reuseFrame is set; sized before the supersampling doubling.
	 */
	private int[] layerBuffer;
	/**
	 * Buffer the current pass draws into, pointed at frameBuffer or layerBuffer by
	 * renderScene(int[]). A pixel's top byte is 0 when no surface reached it, 255 when opaque, and
	 * 1 to 254 when only translucent or partially covered surfaces reached it.
	 */
	private int[] colorBuffer;
	/**
	 * Holds 16383 * scale per pixel, where scale = -64 * focalLength / z grows as a surface nears
	 * the camera, so larger values win. Pixels written by translucent surfaces store the
	 * complement ~z, a negative number, so any later surface passes the z > depth test and ~depth
	 * still recovers the translucent depth.
	 */
	protected int[] depthBuffer;
	/**
	 * Translucent shapes queued during traverse, each preceded by the light nodes active for it,
	 * drawn in that order after the traversal.
	 */
	private Vector deferred = new Vector<>();
	/**
	 * Per-vertex view-space and screen data for the current shape, indexed by coordinate index; a
	 * true dirty flag means the vertex was already transformed for this shape.
	 */
	private WF3DVertex[] vertexCache;
	/**
	 * Texture coordinates of the current shape as u, v pairs, filled by
	 * Renderer.transformTexCoords.
	 */
	private float[] texCoords;
	/**
	 * Scratch vertices: entries 0 to 2 take a face's corners and receive the clipped polygon,
	 * while 16 and 17 hold line endpoints in drawPolygons.
	 */
	private WF3DVertex[] clipVertices = new WF3DVertex[48];
	/**
	 * Row 0 holds material terms: 0 emissive, 1 emissive plus ambient, 2 diffuse (replaced per
	 * pixel by the surface colour in mode 3), 3 and 4 the current normal's x and y, 5 specular
	 * exponent, 6 specular threshold, 7 light count. Each later row holds one light: 0 to 2 its
	 * direction times 16384, 3 diffuse colour, 4 specular colour, 5 half-vector factor.
	 */
	private int[][] lightData;
	/**
	 * Per-face back-facing flags from computeFaceVisibility, read by rasterizeFaces and
	 * drawPolygons for the same face indices.
	 */
	private boolean[] backFacing;
	/**
	 * Active light nodes; slot 0 is never filled because lightData row 0 holds the material, so
	 * lightCount starts at 1.
	 */
	private WF3DNode[] lights;
	/**
	 * modelView's upper 3x3 with each column divided by its length, used to turn vertex normals
	 * into view space without the shape's scale.
	 */
	private float[] normalMatrix;
	/**
	 * Current object-to-view transform: entries 0 to 11 are a 3x4 matrix with translation in 3, 7
	 * and 11, and callers read WF3DM.transformPoint results from entries 12 to 14.
	 */
	private float[] modelView;
	/**
	 * Camera transform from scene.computeViewTransform, set once per pass.
	 */
	private float[] viewMatrix;
	/**
	 * Scratch matrix for inverting modelView and for each light's view transform.
	 */
	private float[] tempMatrix;
	/**
	 * Number of used slots in lights and lightData, counting the reserved slot 0; traverse raises
	 * it for scoped lights and lowers it again on the way out.
	 */
	private int lightCount;
	/**
	 * Holds bounds rather than a size. x and y are the first column and row to copy, width and
	 * height the end limits, one past the last; expandDirty adds a one-pixel margin on each side.
	 */
	private Rectangle dirtyRect;
	private WF3DScene scene;
	private int width;
	private int height;
	/**
	 * Mouse position inside the viewport, in working-resolution pixels.
	 */
	private int pickX;
	private int pickY;
	/**
	 * Largest scale seen under the mouse in this pass; the largest scale is the nearest surface,
	 * and starting at 0 lets any hit win.
	 */
	private float pickDepth;
	/**
	 * Projection factor in pixels: a view point (x, y, z) with z < 0 lands x * focalLength / -z
	 * pixels right of the target centre.
	 */
	private float focalLength;
	private boolean supersample;
	/**
	 * Texel-to-pixel ratios from settings node 5 that separate mip levels 0 to 3.
	 */
	private float[] mipThresholds;
	/**
	 * Counters indexed by the high 16 bits of a coordIndex entry; a value above 0 marks that edge
	 * as an outline.
	 */
	private int[] edgeFlags;

	/**
	 * Preallocates every scratch vertex and 20 light slots, matching the cap of 20 lights checked
	 * in traverse and collectLights.
	 */
	public WF3DRender() {
		for (int i = 0; i < clipVertices.length; i++) {
			clipVertices[i] = new WF3DVertex();
		}
		lightData = new int[20][10];
		lights = new WF3DNode[20];
		normalMatrix = new float[16];
		modelView = new float[16];
		viewMatrix = new float[16];
		tempMatrix = new float[16];
		dirtyRect = new Rectangle();
	}

	/**
	 * Renders scene for a viewport placed at viewport.x, viewport.y inside dst (dstW by dstH
	 * pixels) and blends the result over dst; rows and columns outside dst are skipped, so the
	 * viewport may hang off any edge.
	 */
	public void renderScene(WF3DScene scene, int[] dst, int dstW, int dstH, Rectangle viewport, boolean supersample, boolean reuseFrame, int mouseX, int mouseY) {
		this.scene = scene;
		width = viewport.width;
		height = viewport.height;
		this.supersample = supersample;
		// Pick coordinates become viewport-relative before the optional doubling.
		pickX = mouseX - viewport.x;
		pickY = mouseY - viewport.y;
		// With reuseFrame the scene is rendered into layerBuffer at viewport size, which still
		// updates picking, while the blend below reads frameBuffer as left by the last call
		// without reuseFrame.
		if (reuseFrame) {
			renderScene(layerBuffer = WF3DM.tileInts(layerBuffer, width * height, 0));
		}
		if (supersample) {
			width *= 2;
			height *= 2;
			pickX *= 2;
			pickY *= 2;
		}
		if (!reuseFrame) {
			// Starts the dirty bounds inverted, left edge at width and right end at 0, so the
			// first expandDirty call sets them.
			dirtyRect.setBounds(width, height, 0, 0);
			frameBuffer = WF3DM.tileInts(frameBuffer, width * height, 0);
			renderScene(frameBuffer);
			if (supersample) {
				// Halves the bounds to viewport pixels, rounding up: a left edge of 5 becomes 3
				// and an end of 9 becomes 5.
				dirtyRect.setBounds(dirtyRect.x + 1 >> 1, dirtyRect.y + 1 >> 1, dirtyRect.width + 1 >> 1, dirtyRect.height + 1 >> 1);
			}
			// Clamps to the viewport, since expandDirty adds a margin and projected vertices may
			// lie off screen.
			if (dirtyRect.x < 0) {
				dirtyRect.x = 0;
			}
			if (dirtyRect.y < 0) {
				dirtyRect.y = 0;
			}
			if (dirtyRect.width > viewport.width) {
				dirtyRect.width = viewport.width;
			}
			if (dirtyRect.height > viewport.height) {
				dirtyRect.height = viewport.height;
			}
		} else {
			dirtyRect.setBounds(0, 0, width + 1 >> 1, height + 1 >> 1);
		}
		if (supersample) {
			// average each 2x2 block of the supersampled buffer onto the destination
			for (int row = Math.max(dirtyRect.y, -viewport.y); row < Math.min(dirtyRect.height, viewport.height) && row + viewport.y < dstH; row++) {
				// frameBuffer is twice as wide here; src counts output pixels with row * 2 *
				// viewport.width, so 2 * src is the top-left sample of the 2x2 block. With
				// viewport width 100, column 3 of row 2 gives src 403 and sample 806, which is
				// column 6 of row 4 in the 200-wide buffer.
				int src = Math.max(dirtyRect.x, -viewport.x) + row * 2 * viewport.width;
				// Stops at the dirty end or at dst's right border, whichever comes first.
				int srcEnd = Math.min(dirtyRect.width, dstW - viewport.x) + row * 2 * viewport.width;
				// The dst column is clamped at 0 to match the src start above when the viewport
				// begins left of dst.
				int dstIndex = Math.max(0, dirtyRect.x + viewport.x) + (row + viewport.y) * dstW;
				while (src < srcEnd) {
					int back = dst[dstIndex];
					int p00 = frameBuffer[2 * src];
					int p01 = frameBuffer[2 * src + 1];
					int p10 = frameBuffer[2 * src + width];
					int p11 = frameBuffer[2 * src + width + 1];
					// A sample whose top byte is 255 (>> 24 gives -1) is used as is; alpha 0 takes
					// the background and anything between is blended over it, so each of the four
					// samples is composited before averaging.
					if (p00 >> 24 != -1) {
						p00 = p00 >> 24 == 0 ? back : WF3DM.blendPixels(p00 >>> 24, p00, back);
					}
					if (p01 >> 24 != -1) {
						p01 = p01 >> 24 == 0 ? back : WF3DM.blendPixels(p01 >>> 24, p01, back);
					}
					if (p10 >> 24 != -1) {
						p10 = p10 >> 24 == 0 ? back : WF3DM.blendPixels(p10 >>> 24, p10, back);
					}
					if (p11 >> 24 != -1) {
						p11 = p11 >> 24 == 0 ? back : WF3DM.blendPixels(p11 >>> 24, p11, back);
					}
					// Adds the two pairs and divides by four; masking off low bits before each
					// addition keeps a channel's carry out of the channel above, giving an
					// approximate per-channel mean of the four samples.
					dst[dstIndex] = (((p00 & 0xFEFEFF) + (p01 & 0xFEFEFF) & 0x1FDFDFF) + ((p10 & 0xFEFEFF) + (p11 & 0xFEFEFF) & 0x1FDFDFF)) >> 2;
					src++;
					dstIndex++;
				}
			}
		} else {
			for (int row = Math.max(dirtyRect.y, -viewport.y); row < Math.min(dirtyRect.height, viewport.height) && row + viewport.y < dstH; row++) {
				int src = Math.max(dirtyRect.x, -viewport.x) + row * viewport.width;
				int srcEnd = Math.min(dirtyRect.width, dstW - viewport.x) + row * viewport.width;
				int dstIndex = Math.max(0, dirtyRect.x + viewport.x) + (row + viewport.y) * dstW;
				while (src < srcEnd) {
					int pixel;
					// Zero means no surface reached the pixel, leaving dst unchanged.
					if ((pixel = frameBuffer[src]) != 0) {
						dst[dstIndex] = pixel >> 24 == -1 ? pixel : WF3DM.blendPixels(pixel >>> 24, pixel, dst[dstIndex]);
					}
					src++;
					dstIndex++;
				}
			}
		}
	}

	/**
	 * Draws the whole scene into pixels at the current width and height, resetting depth and
	 * picking first; the settings-node light and the lights from collectLights are registered
	 * before the tree walk so they affect every shape.
	 */
	protected void renderScene(int[] pixels) {
		colorBuffer = pixels;
		scene.pickedShape = null;
		pickDepth = 0.0F;
		mipThresholds = scene.getNode(5).getFloatArray(7);
		depthBuffer = WF3DM.tileInts(depthBuffer, width * height, 0);
		// Prepares the shadow plane node "_SP" when settings field 18 is on.
		if (scene.getNode(5).getBoolean(18)) {
			WF3DNode shadowPlane = scene.getNode("_SP");
			// The map side is 1 << (getInt(20) + 5) because + binds tighter than <<; a value of 2
			// gives 128.
			int mapSize = 1 << scene.getNode(5).getInt(20) + 5;
			shadowPlane.worldMatrix[7] = -scene.getNode(5).getFloat(25);
			WF3DImg shadowMap = shadowPlane.getNode(0).getNode(1).getImage(0);
			float[] planeCoords = shadowPlane.getNode(1).getNode(1).getFloatArray(0);
			float halfWidth = scene.getNode(5).getFloat(26) / 2.0F;
			// Resizes four corners of the plane mesh to a square of side getFloat(26): entries 6,
			// 9, 18 and 21 are x coordinates and 8, 11, 20 and 23 z coordinates.
			planeCoords[18] = halfWidth;
			planeCoords[6] = halfWidth;
			planeCoords[9] = planeCoords[21] = -halfWidth;
			float halfDepth = scene.getNode(5).getFloat(26) / 2.0F;
			planeCoords[11] = halfDepth;
			planeCoords[8] = halfDepth;
			planeCoords[20] = planeCoords[23] = -halfDepth;
			// The map keeps one row beyond mapSize * mapSize, used as scratch by the blur in
			// renderShape. While settings field 27 is locked the map from an earlier pass is kept;
			// otherwise it is cleared for drawShadow to draw into.
			if (shadowMap.hasAlpha() && shadowMap.getBaseWidth() == mapSize) {
				if (!scene.getNode(5).getField(27).locked) {
					WF3DM.tileInts(shadowMap.getAlphaBase(), mapSize * (mapSize + 1), 0);
				}
			} else {
				shadowMap.setAlphaData(mapSize, mapSize, new int[mapSize * (mapSize + 1)]);
			}
		}
		float fieldOfView = scene.getNode(3).getFloat(0);
		// Half the larger side over tan(fov / 2): a 640 by 480 target with a field of view of pi /
		// 2 gives 320.
		focalLength = (float) (Math.max(width, height) / Math.tan(fieldOfView / 2.0F)) / 2.0F;
		viewMatrix = scene.computeViewTransform();
		// Slot 1 can take the light of settings node 4; computeLights then points that slot
		// straight along the view axis.
		lightCount = 1;
		if (scene.getNode(4).getBoolean(4)) {
			lights[lightCount++] = scene.getNode(4);
		}
		collectLights(scene);
		traverse(scene);
		// deferred entries are stored as the active lights followed by their shape
		for (int i = 0; i < deferred.size(); i++) {
			lightCount = 1;
			WF3DNode node;
			// Rebuilds lights[1..] from the queued run so computeLights inside renderShape sees
			// the lights that were active when the shape was met; a shape queued alone, such as
			// the shadow plane, gets none.
			while ((node = (WF3DNode) deferred.elementAt(i)).type != 39) {
				lights[lightCount++] = node;
				i++;
			}
			renderShape(node);
		}
		deferred.removeAllElements();
	}

	/**
	 * Walks the tree depth first, keeping lights of type 14 scoped to their parent's subtree, and
	 * draws or queues each visible shape after its children.
	 */
	protected void traverse(WF3DNode node) {
		WF3DNode[] children = node.getChildren();
		// Type 44 draws only the child chosen by getInt(1); an index outside the children draws
		// nothing.
		if (node.type == 44) {
			if (node.getInt(1) >= 0 && node.getInt(1) < node.getChildren().length) {
				traverse(node.getChildren()[node.getInt(1)]);
			}
			return;
		}
		// Type 24 picks a child by the distance from the eye to the transformed centre
		// getFloatArray(1), against the limits in getFloatArray(2) scanned from the last: the
		// first limit exceeded, at position k, selects child k + 1, and none selects child 0. With
		// limits 10 and 50, distance 30 draws child 1, 60 draws child 2 and 5 draws child 0.
		if (node.type == 24) {
			WF3DM.combineTransforms(viewMatrix, node.worldMatrix, modelView);
			float[] center = node.getFloatArray(1);
			WF3DM.transformPoint(center[0], center[1], center[2], modelView, true);
			float distance = WF3DM.vectorLength(modelView[12], modelView[13], modelView[14]);
			int level = node.getFloatArray(2).length;
			while (--level >= 0) {
				if (distance > node.getFloatArray(2)[level]) {
					traverse(node.getChildren()[level + 1]);
					break;
				}
			}
			if (level < 0 && node.getChildren().length > 0) {
				traverse(node.getChildren()[0]);
			}
			return;
		}
		// Lights among the children apply to all siblings and their subtrees; added records how
		// many to pop afterwards.
		int added = 0;
		for (int i = 0; i < children.length; i++) {
			if ((children[i].type == 14
					&& lightCount < 20 && children[i].getBoolean(4))) {
				lights[lightCount++] = children[i];
				added++;
			}
		}
		for (int i = 0; i < children.length; i++) {
			traverse(children[i]);
		}
		// Type 39 is a shape; the material's getFloat(5) decides its pass: 0 or below draws now,
		// between 0 and 1 queues it with the current lights, 1 or above draws nothing. The shadow
		// plane is queued alone so it comes after every shape drawn during the walk has cast into
		// its map.
		if (node.type == 39) {
			WF3DNode material = node.getNode(0).getNode(0);
			if (node.getBoolean(5)) {
				if (node.name.equals("_SP")) {
					if (scene.getNode(5).getBoolean(18)) {
						deferred.addElement(node);
					}
				} else if (material.getFloat(5) > 0.0F) {
					if (material.getFloat(5) < 1.0) {
						for (int i = 1; i < lightCount; i++) {
							deferred.addElement(lights[i]);
						}
						deferred.addElement(node);
					}
				} else {
					renderShape(node);
				}
			}
		}
		lightCount -= added;
	}

	/**
	 * Draws one shape with the lights in lights[1..lightCount-1]: geometry type 34 as single
	 * pixels, 22 as line segments and 21 as triangles with lighting, texturing and outlines, which
	 * are also cast into the shadow map.
	 */
	protected void renderShape(WF3DNode shape) {
		WF3DNode geometry = shape.getNode(1);
		if (geometry.type != 34 &&
				geometry.type != 22 && geometry.type != 21) {
			return;
		}
		WF3DM.combineTransforms(viewMatrix, shape.worldMatrix, modelView);
		WF3DNode material = shape.getNode(0).getNode(0);
		int diffuseColor = material.getInt(1);
		int emissiveColor = material.getInt(3);
		int specularColor = material.getInt(2);
		// Material terms become 0-255 integers; textureBlend is divided by 100 as well, so a
		// getFloat(7) of 100 gives 255 and 50 gives 127.
		int ambient = (int) (255.0F * material.getFloat(0));
		int shininess = (int) (255.0F * material.getFloat(4));
		int textureBlend = (int) (255.0F * material.getFloat(7)) / 100;
		// Transparency 0.25 gives opacity 191.
		int opacity = (int) (255.0F * (1.0F - material.getFloat(5)));
		// Shading mode: 1 flat per face, 2 lit per vertex, 3 lit per pixel, 4 environment
		// reflection, 5 no lighting, 6 and 7 polygon lines; 0 takes the default from settings
		// getInt(10).
		int mode = material.getInt(8);
		if (mode == 0) {
			mode = scene.getNode(5).getInt(10);
		}
		// While the view moves, or the geometry changed with settings field 12 on, a non-zero
		// settings getInt(11) replaces the mode.
		if ((scene.viewMoving || (scene.getNode(5).getBoolean(12) && scene.geometryChanged)) && scene.getNode(5).getInt(11) != 0) {
			mode = scene.getNode(5).getInt(11);
		}
		// The material's environment image falls back to the one in settings; reflection without
		// pixels to sample degrades to flat shading.
		WF3DImg envMap = material.getNode(6).getImage(0);
		if (!envMap.hasTexture()) {
			envMap = scene.getNode(5).getImage(0);
		}
		if (mode == 4
				&& (envMap.getTextureBase() == null
						|| envMap.getBaseWidth() == 0
						|| envMap.getBaseHeight() == 0)) {
			mode = 1;
		}
		int[] colors = geometry.getNode(0).getIntArray(0);
		float[] coords = geometry.getNode(1).getFloatArray(0);
		// Each point is projected in 1/64 pixel units and rounded to a pixel: with width 200 and x
		// * scale of 640, px is (640 + 6400) >> 6 = 110. Points with view z above 0 lie behind the
		// camera and are skipped; each drawn pixel is opaque and takes the point's colour, or
		// emissiveColor once colors runs out.
		if (geometry.type == 34) {
			int index = 0;
			int offset = 0;
			while (offset < coords.length) {
				WF3DM.transformPoint(coords[offset], coords[offset + 1], coords[offset + 2], modelView, true);
				if (!(modelView[14] > 0.0F)) {
					float scale = -64.0F * focalLength / modelView[14];
					int px = (int) (modelView[12] * scale) + (width << 5);
					px >>= 6;
					int py = -((int) (modelView[13] * scale)) + (height << 5);
					py >>= 6;
					int depth = (int) (16383.0F * scale);
					if (px >= 0 && px < width && py >= 0 && py < height) {
						expandDirty(px, py);
						int pixel = px + py * width;
						int color = emissiveColor;
						if (index < colors.length) {
							color = colors[index];
						}
						// Same depth rule as faces: a larger 16383 * scale is nearer.
						if (depth > depthBuffer[pixel]) {
							colorBuffer[pixel] = color | 0xFF000000;
							depthBuffer[pixel] = depth;
						}
					}
				}
				offset += 3;
				index++;
			}
			return;
		}
		boolean colorPerVertex = geometry.getBoolean(2);
		int[] colorIndex = geometry.getIntArray(3);
		int[] coordIndex = geometry.getIntArray(4);
		// Per-vertex colours without their own index reuse the coordinate indices.
		if (colorIndex.length == 0 && colorPerVertex) {
			colorIndex = coordIndex;
		}
		// A line set needs two indices for a segment, faces three.
		if (coords.length == 0 || coordIndex.length < (geometry.type == 22 ? 2 : 3)) {
			return;
		}
		if (geometry.type == 22) {
			drawEdges(shape, coords, coordIndex, emissiveColor);
			return;
		}
		// Faces are stored four ints apart; each of the first three holds a vertex index in its
		// low 16 bits and an edge id in its high 16 bits.
		boolean ccw = geometry.getBoolean(7);
		boolean solid = geometry.getBoolean(12);
		int[] texCoordIndex = geometry.getIntArray(13);
		// Texture lookups reuse coordIndex when the geometry gives no texture indices.
		if (texCoordIndex.length == 0) {
			texCoordIndex = coordIndex;
		}
		// The texture is dropped when it has neither colour nor alpha data, or a non-positive base
		// size.
		WF3DImg texture = shape.getNode(0).getNode(1).getImage(0);
		if (!texture.hasTexture() && !texture.hasAlpha()) {
			texture = null;
		} else if (texture.getBaseWidth() <= 0 || texture.getBaseHeight() <= 0) {
			texture = null;
		}
		// specularPower is 7 minus the integer base-2 log of shininess: 255 gives 0, 16 gives 3
		// and 1 gives 7. computeLighting squares the highlight 7 - specularPower times, and the
		// threshold is the highlight that ends at 1% after those squarings on a 16384 scale: 163
		// for power 7, about 15805 for power 0.
		int specularPower = 7 - (int) (Math.log(shininess) / Math.log(2.0));
		int specularThreshold = (int) (32768.0 * Math.pow(0.01, 1.0 / Math.pow(2.0, 7 - specularPower))) >> 1;
		float[] faceNormals = geometry.getFloatArray(14);
		int[] vertexNormals = geometry.getIntArray(15);
		int[] normalIndex = geometry.getIntArray(16);
		// Without face normals the faces are not drawn.
		if (faceNormals.length == 0) {
			return;
		}
		// The cache is grown to the vertex count and every entry's dirty flag cleared, so
		// projectFace transforms each vertex once for this shape.
		WF3DVertex[] oldCache = vertexCache;
		int vertexCount = coords.length / 3;
		vertexCache = (WF3DVertex[]) WF3DM.growArray(oldCache, vertexCount, WF3DVertex.class);
		for (int i = 0; i < coords.length / 3; i++) {
			if (vertexCache[i] == null) {
				vertexCache[i] = new WF3DVertex();
			} else {
				vertexCache[i].dirty = false;
			}
		}
		float[] texPoints = geometry.getNode(6).getFloatArray(0);
		// No texture coordinates means no texture.
		if (texPoints != null && texPoints.length > 0) {
			texCoords = Renderer.transformTexCoords(texPoints, texCoords, shape.getNode(0).getNode(2));
		} else {
			texture = null;
		}
		// Inverse lengths of the first three columns, so the rotation part can be copied without
		// the shape's per-axis scale.
		float scaleX = WF3DM.inverseVectorLength(modelView[0], modelView[4], modelView[8]);
		float scaleY = WF3DM.inverseVectorLength(modelView[1], modelView[5], modelView[9]);
		float scaleZ = WF3DM.inverseVectorLength(modelView[2], modelView[6], modelView[10]);
		// rotation part only; the translation entries 3, 7 and 11 are skipped
		for (int i = 0; i < 12; i++) {
			normalMatrix[i] = modelView[i++] * scaleX;
			normalMatrix[i] = modelView[i++] * scaleY;
			normalMatrix[i] = modelView[i++] * scaleZ;
		}
		// With neither texture nor vertex colours the material diffuse is the only surface colour,
		// so computeLights folds it into each light and computeLighting skips the per-pixel
		// multiplication.
		boolean unlit = texture == null && colors.length == 0;
		computeLights(ambient, diffuseColor, specularColor, emissiveColor, specularPower, specularThreshold, unlit);
		// With no light beyond slot 0, lighting is skipped except for environment mapping; the
		// line modes 6 and 7 use no lighting and stay.
		if (lightCount == 1 && mode != 4 && mode < 6) {
			mode = 5;
		}
		// Drawing the shadow plane locks settings field 27 and blurs the map once; while locked,
		// drawShadow and the clearing in renderScene(int[]) leave the map alone.
		if (shape.name.equals("_SP")) {
			if (!scene.getNode(5).getField(27).locked) {
				scene.getNode(5).getField(27).locked = true;
				// box blur of the shadow map, rows first and then columns
				int[] alpha = texture.getAlphaBase();
				int shift = scene.getNode(5).getInt(20) + 5;
				int size = 1 << shift;
				// Window width is twice 100 * getFloat(19): 0.05 gives 10, with norm 6553 so sum *
				// norm >> 16 divides by 10.
				int blur = (int) (100.0F * scene.getNode(5).getFloat(19)) << 1;
				for (int i = 0; i < alpha.length; i++) {
					// Keeps the strength byte that drawShadowTriangles stores below its level
					// bits.
					alpha[i] &= 0xFF;
				}
				if (blur != 0) {
					int ahead = blur >> 1;
					int behind = blur >> 1;
					int norm = 65536 / blur;
					for (int row = 0; row < size; row++) {
						int sum = 0;
						// The running sum covers columns col - behind + 1 to col + ahead; samples
						// past the border count as 0 while the divisor stays blur, so values near
						// the edges fade.
						for (int col = 0; col < ahead; col++) {
							sum += alpha[col + (row << shift)];
						}
						for (int col = 0; col < size; col++) {
							if (col - behind >= 0) {
								sum -= alpha[col - behind + (row << shift)];
							}
							if (col + ahead < size) {
								sum += alpha[col + ahead + (row << shift)];
							}
							// Results go to the spare row after the map so inputs still to be read
							// are not overwritten, then are copied back over the row.
							alpha[col + size * size] = sum * norm >> 16;
						}
						System.arraycopy(alpha, size * size, alpha,
								row << shift, size);
					}
					// Same running sum down each column, again staged in the spare row.
					for (int col = 0; col < size; col++) {
						int sum = 0;
						for (int row = 0; row < ahead; row++) {
							sum += alpha[col + (row << shift)];
						}
						for (int row = 0; row < size; row++) {
							if (row - behind >= 0) {
								sum -= alpha[col + (row - behind << shift)];
							}
							if (row + ahead < size) {
								sum += alpha[col + (row + ahead << shift)];
							}
							alpha[row + size * size] = sum * norm >> 16;
						}
						for (int row = 0; row < size; row++) {
							alpha[col + (row << shift)] = alpha[row + size * size];
						}
					}
					// Clears the spare row again so no blur results remain in it.
					for (int i = 0; i < size; i++) {
						alpha[i + size * size] = 0;
					}
				}
			}
		}
		// Modes 6 and 7 draw lines, 7 only along outline edges.
		if (mode == 6 || mode == 7) {
			drawPolygons(coords, coordIndex, faceNormals, solid, mode == 7,
					ccw, diffuseColor);
		} else {
			rasterizeFaces(shape, coords, faceNormals, coordIndex, opacity, diffuseColor,
					shininess, vertexNormals, normalIndex, colors, colorIndex, colorPerVertex,
					mode, solid, ccw, unlit, texture, texCoordIndex,
					textureBlend, envMap);
		}
		// Comes last because drawShadow overwrites modelView and the cached vertices' screen data.
		drawShadow(shape, coords, coordIndex);
	}

	/**
	 * Scan-converts each triangle into colorBuffer with perspective-correct texture, colour, depth
	 * and normal interpolation, and hands outline edges to drawEdgeSpan for anti-aliasing. Faces
	 * are projected by projectFace into clipVertices, clipped by Renderer.clipPolygon when a
	 * corner has clip flags, and filled row by row between a left and a right edge chain.
	 */
	private void rasterizeFaces(WF3DNode shape, float[] coords, float[] faceNormals, int[] coordIndex, int opacity, int diffuseColor, int shininess, int[] vertexNormals, int[] normalIndex, int[] colors, int[] colorIndex, boolean colorPerVertex, int mode, boolean solid, boolean ccw, boolean unlit, WF3DImg texture, int[] texCoordIndex, int textureBlend, WF3DImg envMap) {
		int[] texPixels = null;
		int[] texAlpha = null;
		int texWidth = 0;
		int texHeight = 0;
		int[] envPixels = envMap.getTextureBase();
		int envWidth = envMap.getBaseWidth();
		int envHeight = envMap.getBaseHeight();
		int[] light0 = lightData[0];
		float near = scene.getFloat(6);
		float far = scene.getFloat(7);
		float xLimit = focalLength / (width / 2 + 1);
		float yLimit = focalLength / (height / 2 + 1);
		boolean mipmapping = scene.getNode(5).getBoolean(6);
		boolean outlines = scene.getNode(5).getBoolean(8);
		int flatColor = 0;
		// Four ints per face, as in coordIndex.
		int faceCount = coordIndex.length / 4;
		int[] pixels = colorBuffer;
		int[] depth = depthBuffer;
		boolean bilinear = scene.getNode(5).getBoolean(5);
		// Must run before projectFace, which reads edgeFlags, and before backFacing is read below.
		computeFaceVisibility(outlines, coords, coordIndex, faceNormals);
		for (int face = 0; face < faceCount; face++) {
			boolean backFace = backFacing[face];
			// Back faces are drawn only when the shape is not solid; projectFace flips their
			// normals.
			if (!backFace || !solid) {
				// True when all three normal indices are stored complemented; passed on to
				// computeSphereMap.
				boolean negatedNormals = normalIndex[face << 2] < 0
						&& normalIndex[(face << 2) + 1] < 0
						&& normalIndex[(face << 2) + 2] < 0;
				// Flat mode lights the whole face once: the face normal's view x and y are scaled
				// to 32767 and lit, and that colour is kept for every pixel of the face.
				if (mode == 1) {
					int normal = face + face + face;
					light0[3] = (int) (32767.0F * ((faceNormals[normal]
							* modelView[0]) + (faceNormals[normal + 1] * modelView[1]) + (faceNormals[normal
							+ 2] * modelView[2])));
					light0[4] = (int) (32767.0F * ((faceNormals[normal]
							* modelView[4]) + (faceNormals[normal + 1] * modelView[5]) + (faceNormals[normal
							+ 2] * modelView[6])));
					flatColor = computeLighting(lightData, true) & 0xFFFFFF;
				}
				boolean clipped = projectFace(face, coords, coordIndex,
						texCoordIndex, colorIndex, normalIndex, colors, vertexNormals, mode,
						colorPerVertex, backFace, texture != null, outlines, xLimit,
						yLimit, near, far);
				// Environment mode replaces the corners' normal values with sphere-map coordinates
				// before clipping interpolates them.
				if (mode == 4) {
					for (int corner = 0; corner < 3; corner++) {
						clipVertices[corner].computeSphereMap(negatedNormals, supersample, focalLength);
					}
				}
				// Unclipped faces keep their 3 corners; clipping may leave fewer than 3, and then
				// nothing is drawn.
				int count = (clipped ? Renderer.clipPolygon(focalLength, width, height, xLimit, yLimit,
								near, far, clipVertices, 3) : 3);
				if (count >= 3) {
					// Back faces wind the other way on screen, so the walk direction flips with
					// them.
					boolean clockwise = (backFace ? !ccw : ccw);
					float screenArea = 0.0F;
					float texArea = 0.0F;
					WF3DVertex first = clipVertices[0];
					WF3DVertex middle = first;
					WF3DVertex bottom = first;
					WF3DVertex top = first;
					int topIndex = 0;
					// One pass finds the topmost and bottommost corners, grows the dirty rectangle
					// and sums twice the signed screen and texture areas for the mip choice.
					for (int k = 0; k < count; k++) {
						WF3DVertex vertex = clipVertices[k];
						expandDirty(vertex.screenX >> 6,
								vertex.screenY >> 6);
						if (vertex.screenY < top.screenY) {
							topIndex = k;
							top = vertex;
						}
						if (vertex.screenY > bottom.screenY) {
							bottom = vertex;
						}
						WF3DVertex next = (k + 1 == count ? clipVertices[0]
								: clipVertices[k + 1]);
						screenArea += vertex.screenX * 1.0F * next.screenY - vertex.screenY * 1.0F * next.screenX;
						texArea += vertex.texU * next.texV - vertex.texV * next.texU;
					}
					int mipLevel = 0;
					if (texture != null) {
						// Texels per screen pixel: texture area in texels over screen area in
						// pixels, with 4096 turning 1/64 pixel units squared into pixels; a zero
						// screen area counts as 65536.
						float texelRatio = (screenArea == 0.0F ? 65536.0F : texArea
								* texture.getBaseWidth()
								* texture.getBaseHeight() * 4096.0F / screenArea);
						if (texelRatio < 0.0F) {
							texelRatio = -texelRatio;
						}
						if (texelRatio <= mipThresholds[0]) {
							mipLevel = 0;
						} else if (texelRatio <= mipThresholds[1]) {
							mipLevel = 1;
						} else if (texelRatio <= mipThresholds[2]) {
							mipLevel = 2;
						} else {
							mipLevel = 3;
						}
						// The shadow plane, or disabled mipmapping, always samples the full-size
						// map.
						if (!mipmapping || shape.name.equals("_SP")) {
							mipLevel = 0;
						}
						texPixels = texture.getTextureMip(mipLevel);
						texAlpha = texture.getAlphaMip(mipLevel);
						texWidth = texture.mipWidth(mipLevel);
						texHeight = texture.mipHeight(mipLevel);
					}
					// Texture and normal values are premultiplied by scale so they interpolate
					// linearly on screen and are divided by the interpolated scale per pixel; the
					// multipliers put them in 16.16 texel units with v flipped. The corner
					// farthest from the top-bottom line becomes middle, so the gradient triangle
					// has the largest area.
					float maxArea = 0.0F;
					for (int k = 0; k < count; k++) {
						WF3DVertex vertex = clipVertices[k];
						vertex.texU = vertex.scale * vertex.texU * 65535.0F * texWidth;
						vertex.texV = vertex.scale * (1.0F - vertex.texV) * 65535.0F * texHeight;
						vertex.normalX *= vertex.scale * 65535.0F;
						vertex.normalY *= vertex.scale * 65535.0F;
						if (mode == 4) {
							vertex.normalX *= envWidth;
							vertex.normalY *= envHeight;
						}
						float area = (bottom.screenX - top.screenX) * 1.0F * (vertex.screenY - top.screenY)
								- (bottom.screenY - top.screenY) * 1.0F * (vertex.screenX - top.screenX);
						if (area < 0.0F) {
							area = -area;
						}
						if (area > maxArea) {
							maxArea = area;
							middle = vertex;
						}
					}
					float leftScale = 0.0F;
					float leftNormalY = 0.0F;
					float leftNormalX = 0.0F;
					float leftV = 0.0F;
					float leftU = 0.0F;
					int blueDy = 0;
					int blueDx = 0;
					int greenDy = 0;
					int greenDx = 0;
					int redDy = 0;
					int redDx = 0;
					int leftBlue = 0;
					int leftGreen = 0;
					int leftRed = 0;
					// plane gradients of the interpolated values, in 1/64 pixel units
					float dx1 = middle.screenX - top.screenX;
					float dx2 = bottom.screenX - top.screenX;
					float dy1 = middle.screenY - top.screenY;
					float dy2 = bottom.screenY - top.screenY;
					// Solving the plane through top, middle and bottom makes each Dx the change
					// per pixel to the right and each Dy the change per pixel row down.
					float invDet = 64.0F / (dx1 * dy2 - dx2 * dy1);
					float ax = dx1 * invDet;
					float ay = dy1 * invDet;
					float bx = dx2 * invDet;
					float by = dy2 * invDet;
					float scale1 = middle.scale - top.scale;
					float scale2 = bottom.scale - top.scale;
					float scaleDx = by * scale1 - ay * scale2;
					float scaleDy = ax * scale2 - bx * scale1;
					float u1 = middle.texU - top.texU;
					float u2 = bottom.texU - top.texU;
					float uDx = by * u1 - ay * u2;
					float uDy = ax * u2 - bx * u1;
					float v1 = middle.texV - top.texV;
					float v2 = bottom.texV - top.texV;
					float vDx = by * v1 - ay * v2;
					float vDy = ax * v2 - bx * v1;
					float normalX1 = middle.normalX - top.normalX;
					float normalX2 = bottom.normalX - top.normalX;
					float normalXDx = by * normalX1 - ay * normalX2;
					float normalXDy = ax * normalX2 - bx * normalX1;
					float normalY1 = middle.normalY - top.normalY;
					float normalY2 = bottom.normalY - top.normalY;
					float normalYDx = by * normalY1 - ay * normalY2;
					float normalYDy = ax * normalY2 - bx * normalY1;
					// Colour gradients are kept as integers in the value << 7 format of vertex
					// colours.
					if (mode == 2 || colors.length != 0) {
						float red1 = (float) middle.red - top.red;
						float red2 = (float) bottom.red - top.red;
						float green1 = (float) middle.green - top.green;
						float green2 = (float) bottom.green - top.green;
						float blue1 = (float) middle.blue - top.blue;
						float blue2 = (float) bottom.blue - top.blue;
						redDx = (int) (by * red1 - ay * red2);
						greenDx = (int) (by * green1 - ay * green2);
						blueDx = (int) (by * blue1 - ay * blue2);
						redDy = (int) (ax * red2 - bx * red1);
						greenDy = (int) (ax * green2 - bx * green1);
						blueDy = (int) (ax * blue2 - bx * blue1);
					}
					// The left chain steps forward through the corners when clockwise and backward
					// otherwise, the right chain the opposite way; each keeps its current end
					// vertex and an x in 1/4096 pixel units with a per-row step.
					int rightIndex = topIndex;
					int leftIndex = topIndex;
					WF3DVertex rightEnd = top;
					WF3DVertex leftEnd = top;
					int rightStep = 0;
					int leftStep = 0;
					int rightX = 0;
					int leftX = 0;
					int endY = bottom.screenY;
					int y = top.screenY;
					// Rows sit on multiples of 64, that is whole pixels; the start rounds up, so y
					// = 100 becomes 128, and the end is clamped to the last row.
					if (endY > 0 && y != endY) {
						if (endY >> 6 >= height) {
							endY = height - 1 << 6;
						}
						if (y < 0) {
							y = 0;
						}
						if ((y & 0x3f) != 0) {
							y = (y >> 6) + 1 << 6;
						}
						if ((endY & 0x3f) != 0) {
							endY = (endY >> 6) + 1 << 6;
						}
						for (; y <= endY; y += 64) {
							int spanStart = Integer.MAX_VALUE;
							int spanEnd = -1;
							int flatLeftEdge = 0;
							// Past the current left end: advance to the next edge reaching below
							// y, drawing anti-aliased runs on the way for outline edges wider than
							// they are tall.
							if (y >= leftEnd.screenY) {
								int previous = leftIndex;
								leftIndex += clockwise ? 1 : count - 1;
								if (leftIndex >= count) {
									leftIndex -= count;
								}
								WF3DVertex edgeStart = clipVertices[previous];
								leftEnd = clipVertices[leftIndex];
								int edgeHeight = leftEnd.screenY - edgeStart.screenY;
								if (edgeHeight >= 0) {
									boolean edge = clockwise ? edgeStart.edge : leftEnd.edge;
									while (y >= leftEnd.screenY) {
										// flatLeftEdge marks a left edge so shallow that its rise
										// per x rounds to 0, which makes the right side below skip
										// an equally flat edge.
										if (edge && Math.abs(leftEnd.screenX - edgeStart.screenX) > edgeHeight) {
											if ((leftEnd.screenY - edgeStart.screenY << 12) / (leftEnd.screenX - edgeStart.screenX) == 0) {
												flatLeftEdge = 1;
											}
											drawEdgeSpan(true, edgeStart, leftEnd, pixels, width, height, depth, mode, opacity, flatColor,
													diffuseColor, shininess, unlit, mipLevel, texture, textureBlend, colors, light0, envMap,
													lightData);
										}
										// A horizontal edge running left to right ends the walk
										// here.
										if (edgeHeight <= 0 && edgeStart.screenX < leftEnd.screenX) {
											break;
										}
										int from = leftIndex;
										leftIndex += clockwise ? 1 : count - 1;
										if (leftIndex >= count) {
											leftIndex -= count;
										}
										edgeStart = clipVertices[from];
										leftEnd = clipVertices[leftIndex];
										edgeHeight = leftEnd.screenY - edgeStart.screenY;
										edge = clockwise ? edgeStart.edge : leftEnd.edge;
										if (edgeHeight < 0) {
											break;
										}
									}
									// Sets up the new edge: leftStep is the x change per pixel row
									// in 1/4096 pixels, and every value is moved from edgeStart to
									// the first row by its vertical offset and the matching
									// horizontal offset.
									if (edgeHeight > 0) {
										leftX = edgeStart.screenX << 6;
										leftStep = (leftEnd.screenX - edgeStart.screenX << 12) / edgeHeight;
										leftScale = edgeStart.scale;
										leftNormalX = edgeStart.normalX;
										leftNormalY = edgeStart.normalY;
										leftU = edgeStart.texU;
										leftV = edgeStart.texV;
										if (mode == 2 || colors.length != 0) {
											leftRed = edgeStart.red;
											leftGreen = edgeStart.green;
											leftBlue = edgeStart.blue;
										}
										int rowDelta;
										if ((rowDelta = y - edgeStart.screenY) != 0) {
											int columnDelta = rowDelta * leftStep >> 12;
											leftX += rowDelta * leftStep >> 6;
											leftScale += (rowDelta * scaleDy + columnDelta * scaleDx) * 0.015625F;
											leftU += (rowDelta * uDy + columnDelta * uDx) * 0.015625F;
											leftV += (rowDelta * vDy + columnDelta * vDx) * 0.015625F;
											leftNormalX += (rowDelta * normalXDy + columnDelta * normalXDx) * 0.015625F;
											leftNormalY += (rowDelta * normalYDy + columnDelta * normalYDx) * 0.015625F;
											if (mode == 2 || colors.length != 0) {
												leftRed += rowDelta * redDy + columnDelta * redDx >> 6;
												leftGreen += rowDelta * greenDy + columnDelta * greenDx >> 6;
												leftBlue += rowDelta * blueDy + columnDelta * blueDx >> 6;
											}
										}
										if (edge) {
											drawEdgeSpan(true, edgeStart, leftEnd, pixels, width, height, depth, mode, opacity, flatColor,
													diffuseColor, shininess, unlit, mipLevel, texture, textureBlend, colors, light0, envMap,
													lightData);
										}
										// Fill rule: a span starts at the first pixel at or right
										// of leftX and ends before rightX, so leftX at 10.5 pixels
										// starts at 11 and rightX at exactly 20.0 ends at 19.
										spanStart = (leftX & 0xfff) == 0 ? leftX >> 12 : (leftX >> 12) + 1;
									}
								}
							} else {
								// Same edge: step x by one row and move each value one row down
								// plus the horizontal shift of leftStep / 4096 pixels.
								leftX += leftStep;
								spanStart = (leftX & 0xfff) == 0 ? leftX >> 12 : (leftX >> 12) + 1;
								leftScale += scaleDy + leftStep * scaleDx * 0.00024414062F;
								leftU += uDy + leftStep * uDx * 0.00024414062F;
								leftV += vDy + leftStep * vDx * 0.00024414062F;
								leftNormalX += normalXDy + leftStep * normalXDx * 0.00024414062F;
								leftNormalY += normalYDy + leftStep * normalYDx * 0.00024414062F;
								leftRed += redDy + ((leftStep >> 6) * redDx >> 6);
								leftGreen += greenDy + ((leftStep >> 6) * greenDx >> 6);
								leftBlue += blueDy + ((leftStep >> 6) * blueDx >> 6);
							}
							if (y >= rightEnd.screenY) {
								int previous = rightIndex;
								rightIndex += clockwise ? count - 1 : 1;
								if (rightIndex >= count) {
									rightIndex -= count;
								}
								WF3DVertex edgeStart = clipVertices[previous];
								rightEnd = clipVertices[rightIndex];
								int edgeHeight = rightEnd.screenY - edgeStart.screenY;
								if (edgeHeight >= 0) {
									boolean edge = clockwise ? rightEnd.edge : edgeStart.edge;
									while (y >= rightEnd.screenY) {
										if (edge && Math.abs(rightEnd.screenX - edgeStart.screenX) > Math.abs(rightEnd.screenY - edgeStart.screenY)
												&& ((rightEnd.screenY - edgeStart.screenY << 12) / (rightEnd.screenX - edgeStart.screenX) != 0
												|| flatLeftEdge == 0)) {
											drawEdgeSpan(false, edgeStart, rightEnd, pixels, width, height, depth, mode, opacity, flatColor,
													diffuseColor, shininess, unlit, mipLevel, texture, textureBlend, colors, light0, envMap,
													lightData);
										}
										if (edgeHeight <= 0 && edgeStart.screenX > rightEnd.screenX) {
											break;
										}
										int from = rightIndex;
										rightIndex += clockwise ? count - 1 : 1;
										if (rightIndex >= count) {
											rightIndex -= count;
										}
										edgeStart = clipVertices[from];
										rightEnd = clipVertices[rightIndex];
										edgeHeight = rightEnd.screenY - edgeStart.screenY;
										edge = clockwise ? rightEnd.edge : edgeStart.edge;
										if (edgeHeight < 0) {
											break;
										}
									}
									if (edgeHeight > 0) {
										int startX = edgeStart.screenX << 6;
										rightStep = (rightEnd.screenX - edgeStart.screenX << 12) / edgeHeight;
										rightX = startX + ((y - edgeStart.screenY) * rightStep >> 6);
										if (edge) {
											drawEdgeSpan(false, edgeStart, rightEnd, pixels, width, height, depth, mode, opacity, flatColor,
													diffuseColor, shininess, unlit, mipLevel, texture, textureBlend, colors, light0, envMap,
													lightData);
										}
										spanEnd = (rightX & 0xfff) == 0 ? (rightX >> 12) - 1 : rightX >> 12;
									}
								}
							} else {
								rightX += rightStep;
								spanEnd = (rightX & 0xfff) == 0 ? (rightX >> 12) - 1 : rightX >> 12;
							}
							// Only the span is clamped to the target, not leftX, so interpolation
							// keeps its true origin.
							if (spanStart < 0) {
								spanStart = 0;
							}
							if (spanEnd >= width) {
								spanEnd = width - 1;
							}
							// Distance in 1/64 pixels from the left edge to the first pixel, used
							// to move colours and depth onto that pixel.
							int prestep = (spanStart << 6) - (leftX >> 6);
							if (leftX <= rightX && spanStart <= spanEnd) {
								int spanWidth = rightX - leftX >> 6;
								int red = leftRed;
								int green = leftGreen;
								int blue = leftBlue;
								if (spanWidth > 64 && (mode == 2 || colors.length != 0)) {
									red += prestep * redDx >> 6;
									green += prestep * greenDx >> 6;
									blue += prestep * blueDx >> 6;
								}
								// Picking: the nearest surface under the mouse (largest scale)
								// wins. hitData 0–2 are its view-space position, and 6 and 7 its
								// texture coordinates wrapped into [0, 1).
								if (y >> 6 == pickY && spanStart <= pickX && pickX <= spanEnd) {
									int column = pickX - spanStart;
									float pickScale = leftScale + scaleDx * column;
									if (pickScale > pickDepth) {
										pickDepth = pickScale;
										scene.pickedShape = shape;
										// Inverts the projection: pixels from the centre times 64
										// / scale give view x and y, and scale = -64 * focalLength
										// / z gives z.
										scene.hitData[0] = (pickX - width / 2) * 64 / pickScale;
										scene.hitData[1] = -(pickY - height / 2) * 64 / pickScale;
										scene.hitData[2] = -64 * focalLength / pickScale;
										scene.hitData[5] = (float) Math.sqrt(1.0 - (scene.hitData[3] * scene.hitData[3] + scene.hitData[4] * scene.hitData[4]));
										if (texture != null) {
											float invScale = 1.0F / (leftScale + column * scaleDx);
											scene.hitData[6] = ((leftU + column * uDx) * invScale / (65536.0F * texWidth) % 1.0F + 1.0F) % 1.0F;
											scene.hitData[7] = ((leftV + column * vDx) * invScale / (65536.0F * texHeight) % 1.0F + 1.0F) % 1.0F;
										}
									}
								}
								int pixel = spanStart + (y >> 6) * width;
								int lastPixel = spanEnd + (y >> 6) * width;
								// perspective correction is done every 16 pixels, linear in between
								int blocks = 1 + (lastPixel - pixel >> 4);
								// Exact values at the first pixel; the +32767 shifts u and v by
								// half a texel so that, with texel centres at i + 0.5, bilinear
								// filtering weights texel tu by the fraction and tu - 1 by the
								// rest: u = 3.2 texels gives tu 3 with weight 0.7.
								float offset = prestep * 0.015625F;
								float invScale = 1.0F / (leftScale + offset * scaleDx);
								int z = (int) (16383.0F * (leftScale + offset * scaleDx));
								int u = (int) ((leftU + offset * uDx) * invScale) + 32767;
								int v = (int) ((leftV + offset * vDx) * invScale) + 32767;
								int normalX = (int) ((leftNormalX + offset * normalXDx) * invScale);
								int normalY = (int) ((leftNormalY + offset * normalYDx) * invScale);
								while (--blocks >= 0) {
									int run;
									int zStep;
									int uStep;
									int vStep;
									int normalXStep;
									int normalYStep;
									// Full blocks step by the difference to the exact value 16
									// pixels on, shifted right by 4; the last, shorter block
									// divides by its length and draws one pixel more, since
									// lastPixel is inclusive.
									if (lastPixel - pixel >= 16) {
										run = 16;
										offset += (float) run;
										float inv = 1.0F / (leftScale + offset * scaleDx);
										zStep = (int) (16383.0F * (leftScale + offset * scaleDx)) - z >> 4;
										uStep = (int) ((leftU + offset * uDx) * inv) + 32767 - u >> 4;
										vStep = (int) ((leftV + offset * vDx) * inv) + 32767 - v >> 4;
										normalXStep = (int) ((leftNormalX + offset * normalXDx) * inv) - normalX >> 4;
										normalYStep = (int) ((leftNormalY + offset * normalYDx) * inv) - normalY >> 4;
									} else {
										run = lastPixel - pixel;
										if (run > 0) {
											offset += (float) run;
											float inv = 1.0F / (leftScale + offset * scaleDx);
											zStep = ((int) (16383.0F * (leftScale + offset * scaleDx)) - z) / run;
											uStep = ((int) ((leftU + offset * uDx) * inv) + 32767 - u) / run;
											vStep = ((int) ((leftV + offset * vDx) * inv) + 32767 - v) / run;
											normalXStep = ((int) ((leftNormalX + offset * normalXDx) * inv) - normalX) / run;
											normalYStep = ((int) ((leftNormalY + offset * normalYDx) * inv) - normalY) / run;
										} else {
											normalYStep = 0;
											normalXStep = 0;
											vStep = 0;
											uStep = 0;
											zStep = 0;
										}
										run++;
									}
									while (--run >= 0) {
										// A translucent pixel stores ~z, a negative number, so
										// this test passes over it and the blend below settles the
										// order.
										if (z > depth[pixel]) {
											int color = diffuseColor;
											int alpha = opacity;
											if (!unlit) {
												if (texture != null) {
													// Coordinates outside the map wrap: tu = -3 with
													// width 64 becomes 61.
													int tu = u >> 16;
													int tv = v >> 16;
													if (tu < 0 || tu >= texWidth) {
														tu %= texWidth;
														if (tu < 0) {
															tu += texWidth;
														}
													}
													if (tv < 0 || tv >= texHeight) {
														tv %= texHeight;
														if (tv < 0) {
															tv += texHeight;
														}
													}
													int texel = tu + tv * texWidth;
													if (texAlpha != null) {
														// Bilinear filtering with 7-bit weights blends texel
														// tu with tu - 1 and row tv with tv - 1; on column
														// or row 0 it falls back to one direction or to the
														// texel itself instead of wrapping.
														if (bilinear) {
															if (tu > 0) {
																int fracU = (u & 0xffff) >> 9;
																int a0 = texAlpha[texel] & 0xff;
																int a1 = texAlpha[texel - 1] & 0xff;
																if (tv > 0) {
																	int row0 = (fracU * (a0 - a1) >> 7) + a1 & 0xff;
																	int a2 = texAlpha[texel - texWidth] & 0xff;
																	int a3 = texAlpha[texel - 1 - texWidth] & 0xff;
																	int row1 = (fracU * (a2 - a3) >> 7) + a3 & 0xff;
																	// (alpha + 1) * a >> 8 scales opacity by the texture
																	// alpha and keeps 255 with 255 at 255.
																	alpha = (alpha + 1) * ((((v & 0xffff) >> 9)
																			* (row0 - row1) >> 7) + row1 & 0xff) >> 8;
																} else {
																	alpha = (alpha + 1)
																			* ((fracU * (a0 - a1) >> 7) + a1 & 0xff)
																			>> 8;
																}
															} else if (tv > 0) {
																int fracU = (v & 0xffff) >> 9;
																int a0 = texAlpha[texel] & 0xff;
																int a1 = texAlpha[texel - texWidth] & 0xff;
																alpha = (alpha + 1)
																		* ((fracU * (a0 - a1) >> 7) + a1 & 0xff) >> 8;
															} else {
																alpha = (alpha + 1) * (texAlpha[texel] & 0xff) >> 8;
															}
														} else {
															alpha = (alpha + 1) * (texAlpha[texel] & 0xff) >> 8;
														}
													}
													if (texPixels != null) {
														if (bilinear) {
															if (tu > 0) {
																int fracU = (u & 0xffff) >> 9;
																int c0 = texPixels[texel];
																int c1 = texPixels[texel - 1];
																if (tv > 0) {
																	// Red and blue are filtered together under mask
																	// 0xff00ff and green apart, two channels per
																	// multiply.
																	int redBlue0 = (fracU
																			* ((c0 & 0xff00ff) - (c1 & 0xff00ff)) >> 7)
																			+ c1 & 0xff00ff;
																	int green0 = (fracU * ((c0 & 0xff00) - (c1 & 0xff00))
																			>> 7) + c1 & 0xff00;
																	int c2 = texPixels[texel - texWidth];
																	int c3 = texPixels[texel - 1 - texWidth];
																	int redBlue1 = (fracU
																			* ((c2 & 0xff00ff) - (c3 & 0xff00ff)) >> 7)
																			+ c3 & 0xff00ff;
																	int green1 = (fracU * ((c2 & 0xff00) - (c3 & 0xff00))
																			>> 7) + c3 & 0xff00;
																	int fracV = (v & 0xffff) >> 9;
																	color = (fracV * (redBlue0 - redBlue1) >> 7) + redBlue1 & 0xff00ff
																			| (fracV * (green0 - green1) >> 7) + green1 & 0xff00;
																} else {
																	color = (fracU * ((c0 & 0xff00ff) - (c1 & 0xff00ff))
																			>> 7) + c1 & 0xff00ff | (fracU
																			* ((c0 & 0xff00) - (c1 & 0xff00)) >> 7)
																			+ c1 & 0xff00;
																}
															} else if (tv > 0) {
																int fracU = (v & 0xffff) >> 9;
																int c0 = texPixels[texel];
																int c1 = texPixels[texel - texWidth];
																color = (fracU * ((c0 & 0xff00ff) - (c1 & 0xff00ff)) >> 7)
																		+ c1 & 0xff00ff | (fracU
																		* ((c0 & 0xff00) - (c1 & 0xff00)) >> 7) + c1
																		& 0xff00;
															} else {
																color = texPixels[texel] & 0xffffff;
															}
														} else {
															color = texPixels[texel] & 0xffffff;
														}
														// Below 255, textureBlend mixes the texel with the
														// material diffuse colour.
														if (textureBlend < 255) {
															color = WF3DM.blendPixels(textureBlend, color, diffuseColor);
														}
													}
												} else if (colors.length != 0) {
													// Vertex colours carry 7 fraction bits, so >> 7
													// gives each byte.
													color = red >> 7 << 16 | green >> 7 << 8 | blue >> 7;
												}
											}
											if (alpha > 0) {
												switch (mode) {
													case 1:
														// Flat mode: unlit surfaces take the face colour as
														// is, others multiply it with their texture or
														// vertex colour.
														color = unlit ? flatColor : WF3DM.modulatePixels(flatColor, color);
														break;
													case 2:
														if (!unlit) {
															color = WF3DM.modulatePixels(color,
																	red >> 7 << 16 | green >> 7 << 8 | blue >> 7);
															break;
														}
														color = red >> 7 << 16 | green >> 7 << 8 | blue >> 7;
														break;
													case 3:
														// Per-pixel lighting: the surface colour and the
														// interpolated normal, halved from its 65535 scale
														// to 32767, go into lightData row 0.
														light0[2] = color;
														light0[3] = normalX >> 1;
														light0[4] = normalY >> 1;
														color = computeLighting(lightData, unlit);
														break;
													case 4:
														{
															// normalX and normalY are 16.16 environment-map
															// texel positions; >> 9 keeps 7 fraction bits, and
															// the texel index is clamped to the map.
															int envIndex = 0;
															int envU = normalX >> 9;
															int envV = normalY >> 9;
															if (envU >> 7 >= envWidth) {
																envIndex = envWidth - 1;
															} else if (envU >> 7 > 0) {
																envIndex = envU >> 7;
															}
															if (envV >> 7 >= envHeight) {
																envIndex += (envHeight - 1) * envWidth;
															} else if (envV >> 7 > 0) {
																envIndex += (envV >> 7) * envWidth;
															}
															int envColor;
															if (bilinear) {
																if (envU >> 7 > 0) {
																	int fracX = envU & 0x7f;
																	int e0 = envPixels[envIndex];
																	int e1 = envPixels[envIndex - 1];
																	if (envV >> 7 > 0) {
																		int redBlue0 = (fracX
																				* ((e0 & 0xff00ff) - (e1 & 0xff00ff))
																				>> 7) + e1 & 0xff00ff;
																		int green0 = (fracX
																				* ((e0 & 0xff00) - (e1 & 0xff00)) >> 7)
																				+ e1 & 0xff00;
																		int e2 = envPixels[envIndex - envWidth];
																		int e3 = envPixels[envIndex - 1 - envWidth];
																		int redBlue1 = (fracX
																				* ((e2 & 0xff00ff) - (e3 & 0xff00ff))
																				>> 7) + e3 & 0xff00ff;
																		int green1 = (fracX
																				* ((e2 & 0xff00) - (e3 & 0xff00)) >> 7)
																				+ e3 & 0xff00;
																		int fracY = envV & 0x7f;
																		envColor = (fracY * (redBlue0 - redBlue1) >> 7) + redBlue1 & 0xff00ff
																				| (fracY * (green0 - green1) >> 7) + green1
																				& 0xff00;
																	} else {
																		envColor = (fracX
																				* ((e0 & 0xff00ff) - (e1 & 0xff00ff))
																				>> 7) + e1 & 0xff00ff | (fracX
																				* ((e0 & 0xff00) - (e1 & 0xff00)) >> 7)
																				+ e1 & 0xff00;
																	}
																} else if (envV >> 7 > 0) {
																	int fracX = envV & 0x7f;
																	int e0 = envPixels[envIndex];
																	int e1 = envPixels[envIndex - envWidth];
																	envColor = (fracX * ((e0 & 0xff00ff) - (e1 & 0xff00ff))
																			>> 7) + e1 & 0xff00ff | (fracX
																			* ((e0 & 0xff00) - (e1 & 0xff00)) >> 7)
																			+ e1 & 0xff00;
																} else {
																	envColor = envPixels[envIndex];
																}
															} else {
																envColor = envPixels[envIndex];
															}
															// saturating add of the scaled reflection
															int sum;
															int carry;
															// The reflection is scaled by shininess / 256 and
															// added with bits 0x1010100 catching each channel's
															// carry; carry - (carry >> 8) turns a carry into
															// 0xff for its channel, so a red overflow yields
															// 0xff0000 and red clamps to 255.
															color = (carry = (sum = (((envColor & 0xff00ff) * shininess & 0xfe00ff00
																	| (envColor & 0xff00) * shininess & 0xfe0000) >>> 8)
																	+ (color & 0xfefeff)) & 0x1010100) - (carry >> 8) | sum;
															break;
														}
													default:
														break;
												}
												// Alpha 255 writes an opaque pixel, and a nearer
												// translucent layer already there is blended over
												// the new colour. Stored alpha 0 means empty: the
												// pixel takes the new alpha and ~z. Over an opaque
												// pixel the colour is blended in and depth kept. Two
												// translucent layers combine alpha as a + b - ab /
												// 256, capped at 254 so the pixel stays translucent
												// (128 and 128 give 192); a nearer new layer is
												// weighted by its alpha, a farther one by what the
												// existing layer lets through.
												int dst = pixels[pixel];
												int dstAlpha = dst >>> 24;
												if (alpha >= 255) {
													if (dstAlpha > 0 && dstAlpha < 255 && ~depth[pixel] > z) {
														pixels[pixel] = (dstAlpha * ((dst & 0xff00ff) - (color & 0xff00ff)) >>> 8)
																+ color & 0xff00ff | (dstAlpha
																* ((dst & 0xff00) - (color & 0xff00)) >>> 8) + color
																& 0xff00 | 0xff000000;
													} else {
														pixels[pixel] = 0xff000000 | color;
													}
													depth[pixel] = z;
												} else if (dstAlpha == 0) {
													pixels[pixel] = alpha << 24 | color;
													depth[pixel] = ~z;
												} else if (dstAlpha == 255) {
													pixels[pixel] = (alpha * ((color & 0xff00ff) - (dst & 0xff00ff)) >>> 8) + dst
															& 0xff00ff | (alpha * ((color & 0xff00) - (dst & 0xff00)) >>> 8)
															+ dst & 0xff00 | 0xff000000;
												} else {
													int newAlpha = alpha + dstAlpha - (alpha * dstAlpha >> 8);
													if (newAlpha >= 255) {
														newAlpha = 254;
													}
													int weight;
													if (z > ~depth[pixel]) {
														weight = alpha;
														depth[pixel] = ~z;
													} else {
														weight = 255 - dstAlpha;
													}
													pixels[pixel] = (weight * ((color & 0xff00ff) - (dst & 0xff00ff)) >>> 8) + dst
															& 0xff00ff | (weight * ((color & 0xff00) - (dst & 0xff00)) >>> 8)
															+ dst & 0xff00 | newAlpha << 24;
												}
											}
										}
										z += zStep;
										u += uStep;
										v += vStep;
										normalX += normalXStep;
										normalY += normalYStep;
										red += redDx;
										green += greenDx;
										blue += blueDx;
										pixel++;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Casts a shape into the shadow map when shadows are on, the map is unlocked and the shape is
	 * not the plane itself; each vertex goes to world space with y measured from the plane, is
	 * projected from the light point onto the plane and is drawn by drawShadowTriangles.
	 */
	private void drawShadow(WF3DNode shape, float[] coords, int[] faces) {
		if (scene.getNode(5).getBoolean(18) && !scene.getNode(5).getField(27).locked && !shape.name.equals("_SP")) {
			WF3DNode shadowPlane = scene.getNode("_SP");
			int mapSize = 1 << scene.getNode(5).getInt(20) + 5;
			WF3DImg shadowMap = shadowPlane.getNode(0).getNode(1).getImage(0);
			float[] planeTranslation = shadowPlane.getFloatArray(2);
			float[] planeScale = shadowPlane.getFloatArray(3);
			// Strength falls with both the plane's and the shape's transparency: 0.5 and 0 give
			// 127.
			int strength = (int) (255.0F * (1.0F - shadowPlane.getNode(0).getNode(0).getFloat(5)) * (1.0F - shape.getNode(0).getNode(0).getFloat(5)));
			float[] planeCoords = shadowPlane.getNode(1).getNode(1).getFloatArray(0);
			// Reuses modelView for the shape's world matrix, so renderShape calls this last.
			System.arraycopy(shape.worldMatrix, 0, modelView, 0, 12);
			// Moves y so the plane sits at 0: the y of the mesh's third corner plus the plane's
			// own y translation.
			modelView[7] -= planeCoords[7] + shadowPlane.worldMatrix[7];
			float lightX = planeTranslation[0] + scene.getNode(5).getFloat(23);
			float lightZ = planeTranslation[2] + scene.getNode(5).getFloat(24);
			float lightY = planeScale[1] + scene.getNode(5).getFloat(22);
			// Shadow map pixels per world unit, from the plane side getFloat(26).
			float pixelScale = mapSize / scene.getNode(5).getFloat(26);
			float falloff = 1.0F / (lightY * scene.getNode(5).getFloat(21));
			// project each vertex from the light onto the shadow plane
			for (int i = 0; i < coords.length / 3; i++) {
				WF3DVertex vertex = vertexCache[i];
				vertex.dirty = false;
				float px = coords[3 * i];
				float py = coords[3 * i + 1];
				float pz = coords[3 * i + 2];
				vertex.x = px * modelView[0] + py * modelView[1] + pz * modelView[2] + modelView[3];
				vertex.y = px * modelView[4] + py * modelView[5] + pz * modelView[6] + modelView[7];
				vertex.z = px * modelView[8] + py * modelView[9] + pz * modelView[10] + modelView[11];
				float inv = 1.0F / (lightY - vertex.y);
				// Intersects the ray from the light through the vertex with y = 0: with the light
				// at height 10 above x = 0 and a vertex at x 1, height 5, planeX is (10 * 1 - 0 *
				// 5) / (10 - 5) = 2.
				float planeX = (lightY * vertex.x - lightX * vertex.y) * inv;
				float planeZ = (lightY * vertex.z - lightZ * vertex.y) * inv;
				// Map coordinates in 1/64 pixels around the map centre, mapSize * 32.
				vertex.screenX = (int) (64.0F * planeX * pixelScale) + mapSize * 32;
				vertex.screenY = -(int) (64.0F * planeZ * pixelScale) + mapSize * 32;
				// red carries the shadow level, 65535 on the plane and smaller with height,
				// falling by 1 / (lightY * getFloat(21)) per unit.
				vertex.red = Math.min(65535, (int) (65535.0F * (1.0F - vertex.y * falloff)));
			}
			drawShadowTriangles(vertexCache, faces, mapSize, mapSize, shadowMap.getAlphaBase(), strength);
		}
	}

	/**
	 * Fills a clipped polygon in one colour with a depth test, using the edge walk and fill rule
	 * of rasterizeFaces but interpolating only scale. Depth is 15072.36 * scale, 0.92 of the
	 * factor rasterizeFaces uses, so a face rasterized there with equal scale passes the depth
	 * test over the fill.
	 */
	protected void fillTriangleDepth(WF3DVertex[] vertices, int count, int color, boolean clockwise, int[] pixels, int[] depth) {
		WF3DVertex first = vertices[0];
		WF3DVertex middle = first;
		WF3DVertex bottom = first;
		WF3DVertex top = first;
		int topIndex = 0;
		for (int k = 0; k < count; k++) {
			WF3DVertex vertex = vertices[k];
			if (vertex.screenY < top.screenY) {
				topIndex = k;
				top = vertices[k];
			}
			if (vertex.screenY > bottom.screenY) {
				bottom = vertices[k];
			}
		}
		int maxArea = 0;
		for (int k = 0; k < count; k++) {
			WF3DVertex vertex = vertices[k];
			int area = (bottom.screenX - top.screenX) * (vertex.screenY - top.screenY)
					- (bottom.screenY - top.screenY) * (vertex.screenX - top.screenX);
			if (area < 0) {
				area = -area;
			}
			if (area > maxArea) {
				maxArea = area;
				middle = vertices[k];
			}
		}
		// All corners on one line: nothing to fill, and invDet below would divide by zero.
		if (maxArea == 0) {
			return;
		}
		float leftScale = 0.0F;
		float dx1 = middle.screenX - top.screenX;
		float dx2 = bottom.screenX - top.screenX;
		float dy1 = middle.screenY - top.screenY;
		float dy2 = bottom.screenY - top.screenY;
		float invDet = 64.0F / (dx1 * dy2 - dx2 * dy1);
		float ax = dx1 * invDet;
		float ay = dy1 * invDet;
		float bx = dx2 * invDet;
		float by = dy2 * invDet;
		float scale1 = middle.scale - top.scale;
		float scale2 = bottom.scale - top.scale;
		float scaleDx = by * scale1 - ay * scale2;
		float scaleDy = ax * scale2 - bx * scale1;
		int rightIndex = topIndex;
		int leftIndex = topIndex;
		WF3DVertex rightEnd = top;
		WF3DVertex leftEnd = top;
		int rightStep = 0;
		int leftStep = 0;
		int rightX = 0;
		int leftX = 0;
		int endY = bottom.screenY;
		int y = top.screenY;
		if (endY > 0 && y != endY) {
			if (endY >> 6 >= height) {
				endY = height - 1 << 6;
			}
			if (y < 0) {
				y = 0;
			}
			if ((y & 0x3f) != 0) {
				y = (y >> 6) + 1 << 6;
			}
			if ((endY & 0x3f) != 0) {
				endY = (endY >> 6) + 1 << 6;
			}
			for (; y <= endY; y += 64) {
				int spanStart = Integer.MAX_VALUE;
				int spanEnd = -1;
				if (y >= leftEnd.screenY) {
					int previous = leftIndex;
					leftIndex += clockwise ? 1 : count - 1;
					if (leftIndex >= count) {
						leftIndex -= count;
					}
					WF3DVertex edgeStart = vertices[previous];
					leftEnd = vertices[leftIndex];
					int edgeHeight = leftEnd.screenY - edgeStart.screenY;
					if (edgeHeight >= 0) {
						// Advances past edges ending at or above y; a horizontal edge running
						// rightward ends the walk.
						while (y >= leftEnd.screenY && (edgeHeight > 0 || edgeStart.screenX >= leftEnd.screenX)) {
							int from = leftIndex;
							leftIndex += clockwise ? 1 : count - 1;
							if (leftIndex >= count) {
								leftIndex -= count;
							}
							edgeStart = vertices[from];
							leftEnd = vertices[leftIndex];
							edgeHeight = leftEnd.screenY - edgeStart.screenY;
							if (edgeHeight < 0) {
								break;
							}
						}
						if (edgeHeight > 0) {
							leftX = edgeStart.screenX << 6;
							leftStep = (leftEnd.screenX - edgeStart.screenX << 12) / edgeHeight;
							leftScale = edgeStart.scale;
							int rowDelta;
							if ((rowDelta = y - edgeStart.screenY) != 0) {
								int columnDelta = rowDelta * leftStep >> 12;
								leftX += rowDelta * leftStep >> 6;
								leftScale += (rowDelta * scaleDy + columnDelta * scaleDx) * 0.015625F;
							}
							spanStart = (leftX & 0xfff) == 0 ? leftX >> 12 : (leftX >> 12) + 1;
						}
					}
				} else {
					leftX += leftStep;
					spanStart = (leftX & 0xfff) == 0 ? leftX >> 12 : (leftX >> 12) + 1;
					leftScale += scaleDy + leftStep * scaleDx * 0.00024414062F;
				}
				if (y >= rightEnd.screenY) {
					int previous = rightIndex;
					rightIndex += clockwise ? count - 1 : 1;
					if (rightIndex >= count) {
						rightIndex -= count;
					}
					WF3DVertex edgeStart = vertices[previous];
					rightEnd = vertices[rightIndex];
					int edgeHeight = rightEnd.screenY - edgeStart.screenY;
					if (edgeHeight >= 0) {
						while (y >= rightEnd.screenY && (edgeHeight > 0 || edgeStart.screenX <= rightEnd.screenX)) {
							int from = rightIndex;
							rightIndex += clockwise ? count - 1 : 1;
							if (rightIndex >= count) {
								rightIndex -= count;
							}
							edgeStart = vertices[from];
							rightEnd = vertices[rightIndex];
							edgeHeight = rightEnd.screenY - edgeStart.screenY;
							if (edgeHeight < 0) {
								break;
							}
						}
						if (edgeHeight > 0) {
							int startX = edgeStart.screenX << 6;
							rightStep = (rightEnd.screenX - edgeStart.screenX << 12) / edgeHeight;
							rightX = startX + ((y - edgeStart.screenY) * rightStep >> 6);
							spanEnd = (rightX & 0xfff) == 0 ? (rightX >> 12) - 1 : rightX >> 12;
						}
					}
				} else {
					rightX += rightStep;
					spanEnd = (rightX & 0xfff) == 0 ? (rightX >> 12) - 1 : rightX >> 12;
				}
				if (spanStart < 0) {
					spanStart = 0;
				}
				if (spanEnd >= width) {
					spanEnd = width - 1;
				}
				int prestep = (spanStart << 6) - (leftX >> 6);
				if (leftX <= rightX && spanStart <= spanEnd) {
					int spanWidth = rightX - leftX >> 6;
					float scale = leftScale;
					// Spans up to one pixel wide start at leftScale without the prestep.
					if (spanWidth > 64) {
						scale += prestep * scaleDx * 0.015625F;
					}
					int pixel = spanStart + (y >> 6) * width;
					int lastPixel = spanEnd + (y >> 6) * width;
					for (; pixel <= lastPixel; pixel++) {
						int z = (int) (15072.36F * scale);
						if (z > depth[pixel]) {
							depth[pixel] = z;
							pixels[pixel] = color;
						}
						scale += scaleDx;
					}
				}
			}
		}
	}

	/**
	 * Rasterizes each face into the shadow map, keeping per texel the strongest shadow; corners
	 * come from the cached vertices' screen position in 1/64 map pixels and their level in red.
	 * Each texel stores level * strength >> 16 in its low byte and level << 8 above it, and is
	 * only written when the new low byte exceeds the stored one.
	 */
	protected void drawShadowTriangles(WF3DVertex[] vertices, int[] faces, int mapWidth, int mapHeight, int[] shadow, int strength) {
		int faceCount = faces.length >> 2;
		for (int face = 0; face < faceCount; face++) {
			int index0 = faces[face << 2] & 0xffff;
			int index1 = faces[(face << 2) + 1] & 0xffff;
			int index2 = faces[(face << 2) + 2] & 0xffff;
			int x0 = vertices[index0].screenX;
			int y0 = vertices[index0].screenY;
			int level0 = vertices[index0].red;
			int x1 = vertices[index1].screenX;
			int y1 = vertices[index1].screenY;
			int level1 = vertices[index1].red;
			int x2 = vertices[index2].screenX;
			int y2 = vertices[index2].screenY;
			int level2 = vertices[index2].red;
			// sort the corners by screen y
			if (y0 > y1) {
				int swapX = x0;
				x0 = x1;
				x1 = swapX;
				int swapY = y0;
				y0 = y1;
				y1 = swapY;
				int swapLevel = level0;
				level0 = level1;
				level1 = swapLevel;
			}
			if (y1 > y2) {
				int swapX = x1;
				x1 = x2;
				x2 = swapX;
				int swapY = y1;
				y1 = y2;
				y2 = swapY;
				int swapLevel = level1;
				level1 = level2;
				level2 = swapLevel;
			}
			if (y0 > y1) {
				int swapX = x0;
				x0 = x1;
				x1 = swapX;
				int swapY = y0;
				y0 = y1;
				y1 = swapY;
				int swapLevel = level0;
				level0 = level1;
				level1 = swapLevel;
			}
			// Rows are whole map pixels at multiples of 64; the first row rounds up from y0 and
			// the loop stops before the rounded end.
			int row = (y0 & 0x3f) == 0 ? y0 : (y0 >> 6) + 1 << 6;
			int endRow = (y2 & 0x3f) == 0 ? y2 : (y2 >> 6) + 1 << 6;
			if (row != endRow) {
				// x runs in 16.16 pixels (<< 10 from 1/64 units); slopes are the x change per
				// pixel row, and edges under one pixel tall get slope 0.
				int shortSlope = y1 - y0 < 64 ? 0 : (x1 - x0 << 16) / (y1 - y0);
				int longSlope = y2 - y0 < 64 ? 0 : (x2 - x0 << 16) / (y2 - y0);
				int shortX = (x0 << 10) + (shortSlope * (row - y0) >> 6);
				int longX = (x0 << 10) + (longSlope * (row - y0) >> 6);
				int shortLevelStep = y1 - y0 < 64 ? 0 : (level1 - level0 << 6) / (y1 - y0);
				int longLevelStep = y2 - y0 < 64 ? 0 : (level2 - level0 << 6) / (y2 - y0);
				int shortLevel = level0 + (shortLevelStep * (row - y0) >> 6);
				int longLevel = level0 + (longLevelStep * (row - y0) >> 6);
				for (; row < endRow; row += 64) {
					// Once corner 1 is passed the short side switches to the edge from corner 1 to
					// 2; setting y1 to Integer.MAX_VALUE makes the switch happen once.
					if (row >= y1) {
						shortSlope = y2 - y1 < 64 ? 0 : (x2 - x1 << 16) / (y2 - y1);
						shortX = (x1 << 10) + (shortSlope * (row - y1) >> 6);
						shortLevelStep = y2 - y1 < 64 ? 0 : (level2 - level1 << 6) / (y2 - y1);
						shortLevel = level1 + (shortLevelStep * (row - y1) >> 6);
						y1 = Integer.MAX_VALUE;
					}
					int startX = (shortX & 0xffff) == 0 ? shortX >> 16 : (shortX >> 16) + 1;
					int endX = (longX & 0xffff) == 0 ? longX >> 16 : (longX >> 16) + 1;
					int level = shortLevel;
					int levelStep = longX - shortX >> 10 == 0 ? 0 : (longLevel - shortLevel << 6) / (longX - shortX >> 10);
					// Spans are drawn left to right whichever edge lies on the left, taking that
					// edge's level.
					if (startX > endX) {
						int swap = startX;
						startX = endX;
						endX = swap;
						level = longLevel;
						levelStep = shortX - longX >> 10 == 0 ? 0 : (shortLevel - longLevel << 6) / (shortX - longX >> 10);
					}
					// Rows off the map are skipped; columns are checked one by one.
					if (row >= 0 && row >> 6 < mapHeight && endX > 0 && startX < mapWidth) {
						while (startX < endX) {
							if (startX >= 0 && startX < mapWidth && level * strength >> 16 > (shadow[startX + (row >> 6) * mapWidth] & 0xff)) {
								shadow[startX + (row >> 6) * mapWidth] = level * strength >> 16 | level << 8;
							}
							startX++;
							level += levelStep;
						}
					}
					shortX += shortSlope;
					longX += longSlope;
					shortLevel += shortLevelStep;
					longLevel += longLevelStep;
				}
			}
		}
	}

	/**
	 * Draws an indexed line set: consecutive indices form a segment and -1 ends a polyline;
	 * endpoints are projected like face corners and passed to drawClippedLine with the current
	 * depth buffer.
	 */
	protected void drawEdges(WF3DNode shape, float[] coords, int[] faces,
			int edgeColor) {
		WF3DM.combineTransforms(viewMatrix, shape.worldMatrix, modelView);
		float near = scene.getFloat(6);
		float far = scene.getFloat(7);
		for (int i = 1; i < faces.length; i++) {
			// Skipping past -1 makes the next segment start at the index after it.
			if (faces[i] == -1) {
				i++;
			} else {
				int from = faces[i - 1] & 0xffff;
				int to = faces[i] & 0xffff;
				WF3DM.transformPoint(coords[3 * from], coords[3 * from + 1], coords[3 * from + 2], modelView, true);
				WF3DVertex start = clipVertices[0];
				start.x = modelView[12];
				start.y = modelView[13];
				start.z = modelView[14];
				start.scale = -64.0F * focalLength / start.z;
				start.screenX = (int) (start.x * start.scale) + (width << 5);
				start.screenY = -(int) (start.y * start.scale) + (height << 5);
				expandDirty(start.screenX >> 6, start.screenY >> 6);
				WF3DM.transformPoint(coords[3 * to], coords[3 * to + 1], coords[3 * to + 2], modelView, true);
				WF3DVertex end = clipVertices[1];
				end.x = modelView[12];
				end.y = modelView[13];
				end.z = modelView[14];
				end.scale = -64.0F * focalLength / end.z;
				end.screenX = (int) (end.x * end.scale) + (width << 5);
				end.screenY = -(int) (end.y * end.scale) + (height << 5);
				expandDirty(end.screenX >> 6, end.screenY >> 6);
				drawClippedLine(start, end, edgeColor, width, height, focalLength, near, far, colorBuffer, depthBuffer);
			}
		}
	}

	/**
	 * Draws faces as line drawings, optionally over a depth-tested fill so hidden lines are
	 * covered. Settings field 15 turns the fill on; it takes the edge colour, or getInt(17) when
	 * field 16 is on, and edges use getInt(14) when field 13 is on.
	 */
	protected void drawPolygons(float[] coords, int[] faces,
			float[] normals, boolean solid, boolean outlines,
			boolean ccw, int edgeColor) {
		// Needs a first face with two non-negative indices.
		if (faces.length >= 2 && faces[0] >= 0 && faces[1] >= 0) {
			float near = scene.getFloat(6);
			float far = scene.getFloat(7);
			float xLimit = focalLength / (width / 2 + 1);
			float yLimit = focalLength / (height / 2 + 1);
			int fillColor = 0xff000000 | edgeColor;
			if (scene.getNode(5).getBoolean(16)) {
				fillColor = 0xff000000 | scene.getNode(5).getInt(17);
			}
			if (scene.getNode(5).getBoolean(13)) {
				edgeColor = scene.getNode(5).getInt(14);
			}
			computeFaceVisibility(outlines, coords, faces, normals);
			if (scene.getNode(5).getBoolean(15)) {
				for (int face = 0; face < faces.length >> 2; face++) {
					boolean backFace = backFacing[face];
					if (!(solid & backFace)) {
						boolean clockwise = backFace ? !ccw : ccw;
						// The null index arrays are not read: textured is false, colors is null
						// and mode 6 reads no normals.
						int count = projectFace(face, coords, faces, null, null, null, null, null, 6, false, backFace, false, outlines, xLimit, yLimit, near, far)
								? Renderer.clipPolygon(focalLength, width, height, xLimit, yLimit, near, far, clipVertices, 3) : 3;
						if (count >= 3) {
							fillTriangleDepth(clipVertices, count, fillColor, clockwise, colorBuffer, depthBuffer);
						}
					}
				}
			}
			for (int face = 0; face < faces.length >> 2; face++) {
				boolean backFace = backFacing[face];
				if (!(solid & backFace)) {
					// Reprojects the face and copies corner pairs to slots 16 and 17, so the line
					// clipper can move endpoints without touching the corners. In outline mode an
					// edge is drawn only when the corner it starts from in face order carries the
					// edge flag.
					projectFace(face, coords, faces, null, null, null, null, null, 6, false, backFace, false, outlines, xLimit, yLimit, near, far);
					WF3DVertex start = clipVertices[16];
					WF3DVertex end = clipVertices[17];
					int corner = 0;
					int previous = 2;
					while (corner < 3) {
						start.copyFrom(clipVertices[corner]);
						end.copyFrom(clipVertices[previous]);
						expandDirty(start.screenX >> 6, start.screenY >> 6);
						if (!outlines || clipVertices[previous].edge) {
							drawClippedLine(start, end, edgeColor, width, height, focalLength, near, far, colorBuffer, depthBuffer);
						}
						previous = corner++;
					}
				}
			}
		}
	}

	/**
	 * Draws one polygon edge with anti-aliasing, blending partial coverage into the pixels beside
	 * the filled span. Steep edges (|dx| <= dy) get one pixel per row weighted by the fractional
	 * x; shallower edges get one horizontal run per row through drawSpan with coverage ramping
	 * along it. leftEdge tells which side is inside, and so whether coverage is the fraction or
	 * its complement.
	 */
	private static final void drawEdgeSpan(boolean leftEdge, WF3DVertex from, WF3DVertex to, int[] pixels, int width, int height,
			int[] depth, int mode, int opacity, int flatColor, int diffuseColor, int shininess, boolean unlit, int mipLevel, WF3DImg texture,
			int textureBlend, int[] colors, int[] light0, WF3DImg envMap, int[][] lightData) {
		int dy = to.screenY - from.screenY;
		int dx = to.screenX - from.screenX;
		// Rows at multiples of 64, rounded up from each endpoint.
		int y = (from.screenY & 0x3f) == 0 ? from.screenY : (from.screenY >> 6) + 1 << 6;
		int endY = (to.screenY & 0x3f) == 0 ? to.screenY : (to.screenY >> 6) + 1 << 6;
		int prestep = y - from.screenY;
		int rowOffset = (y >> 6) * width;
		// x change per pixel row in 1/4096 pixels; a dy of 0 divides by 1 instead.
		int slope = (dx << 12) / (dy == 0 ? 1 : dy);
		int x = (from.screenX << 6) + (prestep * slope >> 6);
		if (Math.abs(dx) <= dy) {
			// steep edge: one anti-aliased pixel per row
			int blueStep = 0;
			int greenStep = 0;
			int redStep = 0;
			int blue = 0;
			int green = 0;
			int red = 0;
			float scaleStep = (to.scale - from.scale) * 64.0F / dy;
			float scale = from.scale + prestep * scaleStep * 0.015625F;
			float normalXStep = (to.normalX - from.normalX) * 64.0F / dy;
			float normalX = from.normalX + prestep * normalXStep * 0.015625F;
			float normalYStep = (to.normalY - from.normalY) * 64.0F / dy;
			float normalY = from.normalY + prestep * normalYStep * 0.015625F;
			float uStep = (to.texU - from.texU) * 64.0F / dy;
			float u = from.texU + prestep * uStep * 0.015625F;
			float vStep = (to.texV - from.texV) * 64.0F / dy;
			float v = from.texV + prestep * vStep * 0.015625F;
			if (mode == 2 || colors.length != 0) {
				redStep = (to.red - from.red << 6) / dy;
				red = from.red + (prestep * redStep >> 6);
				greenStep = (to.green - from.green << 6) / dy;
				green = from.green + (prestep * greenStep >> 6);
				blueStep = (to.blue - from.blue << 6) / dy;
				blue = from.blue + (prestep * blueStep >> 6);
			}
			int[] texPixels = null;
			int[] texAlpha = null;
			int texWidth = 0;
			int texHeight = 0;
			if (texture != null) {
				texPixels = texture.getTextureMip(mipLevel);
				texAlpha = texture.getAlphaMip(mipLevel);
				texWidth = texture.mipWidth(mipLevel);
				texHeight = texture.mipHeight(mipLevel);
			}
			for (; y <= endY - 1; y += 64) {
				// x << 4 gives 16.16 pixels, split into column and fraction: x at 10.25 pixels on
				// a left edge writes column 10 with coverage 0.75, on a right edge column 11 with
				// coverage 0.25.
				int fixedX = x << 4;
				int column = fixedX >> 16;
				int coverage = fixedX & 0xffff;
				if (leftEdge) {
					coverage = 65535 - coverage;
				} else if (coverage == 0) {
					coverage = 65535;
				} else {
					column++;
				}
				if (column >= 0 && column + rowOffset >= 0 && column < width && column + rowOffset < pixels.length && rowOffset >= 0 && rowOffset < width * height
						&& rowOffset < pixels.length) {
					drawPixel(column + rowOffset, coverage, pixels, u, v, scale, depth, mode, opacity, flatColor, diffuseColor, shininess, unlit, texture != null, texPixels,
							texAlpha, texWidth, texHeight, textureBlend, colors, red >> 7 << 16 | green >> 7 << 8 | blue >> 7, light0, envMap, normalX,
							normalY, lightData);
				}
				x = (fixedX >> 4) + slope;
				rowOffset += width;
				scale += scaleStep;
				u += uStep;
				v += vStep;
				normalX += normalXStep;
				normalY += normalYStep;
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
			return;
		}
		// Shallow edge: dx is non-zero because |dx| > dy. inverseSlope is rows per column in
		// 1/4096, and << 4 turns it into a 16.16 coverage change per column.
		int inverseSlope = (dy << 12) / dx;
		// The edge spans more than one row: part 1 draws the partial first row from the start
		// vertex, part 0 each full row between, and part 2 the last row up to the end vertex.
		if (y < to.screenY) {
			int blueStep = 0;
			int greenStep = 0;
			int redStep = 0;
			int blue = 0;
			int green = 0;
			int red = 0;
			float scaleStep = (to.scale - from.scale) * 64.0F / dy;
			float scale = from.scale + prestep * scaleStep * 0.015625F;
			float normalXStep = (to.normalX - from.normalX) * 64.0F / dy;
			float normalX = from.normalX + prestep * normalXStep * 0.015625F;
			float normalYStep = (to.normalY - from.normalY) * 64.0F / dy;
			float normalY = from.normalY + prestep * normalYStep * 0.015625F;
			float uStep = (to.texU - from.texU) * 64.0F / dy;
			float u = from.texU + prestep * uStep * 0.015625F;
			float vStep = (to.texV - from.texV) * 64.0F / dy;
			float v = from.texV + prestep * vStep * 0.015625F;
			if (mode == 2 || colors.length != 0) {
				redStep = (to.red - from.red << 6) / dy;
				red = from.red + (prestep * redStep >> 6);
				greenStep = (to.green - from.green << 6) / dy;
				green = from.green + (prestep * greenStep >> 6);
				blueStep = (to.blue - from.blue << 6) / dy;
				blue = from.blue + (prestep * blueStep >> 6);
			}
			if (leftEdge) {
				// The slope's sign and the side decide whether the first run belongs to the row
				// above.
				if (inverseSlope < 0 || inverseSlope == 0 && dy < 0) {
					rowOffset -= width;
				}
			} else if (inverseSlope > 0 || inverseSlope == 0 && dy > 0) {
				rowOffset -= width;
			}
			drawSpan(leftEdge, 1, inverseSlope << 4, from.screenX << 10, x << 4, 64 - (y - from.screenY) << 10, pixels, rowOffset, from.texU, from.texV, from.scale,
					from.normalX, from.normalY, from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, u, v, scale, normalX, normalY,
					red >> 7 << 16 | green >> 7 << 8 | blue >> 7, depth, mode, opacity, flatColor, diffuseColor, shininess, unlit, mipLevel,
					texture, textureBlend, colors, light0, envMap, lightData, width, height);
			y += 64;
			int row = rowOffset + width;
			for (; y <= endY; y += 64) {
				if (y >= to.screenY) {
					drawSpan(leftEdge, 2, inverseSlope << 4, x << 4, to.screenX << 10, y - to.screenY << 10, pixels, row, u, v, scale, normalX, normalY,
							red >> 7 << 16 | green >> 7 << 8 | blue >> 7, to.texU, to.texV, to.scale, to.normalX, to.normalY,
							to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, depth, mode, opacity, flatColor, diffuseColor, shininess,
							unlit, mipLevel, texture, textureBlend, colors, light0, envMap, lightData, width, height);
				} else {
					drawSpan(leftEdge, 0, inverseSlope << 4, x << 4, x + slope << 4, 0, pixels, row, u, v, scale, normalX, normalY,
							red >> 7 << 16 | green >> 7 << 8 | blue >> 7, u + uStep, v + vStep, scale + scaleStep, normalX + normalXStep, normalY + normalYStep,
							red + redStep >> 7 << 16 | green + greenStep >> 7 << 8 | blue + blueStep >> 7, depth, mode, opacity, flatColor, diffuseColor,
							shininess, unlit, mipLevel, texture, textureBlend, colors, light0, envMap, lightData, width, height);
				}
				x += slope;
				row += width;
				scale += scaleStep;
				u += uStep;
				v += vStep;
				normalX += normalXStep;
				normalY += normalYStep;
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
			return;
		}
		// The whole edge lies within one row: one run from start to end, or reversed for a flat
		// leftward edge.
		if (leftEdge) {
			if (inverseSlope == 0 && dx <= 0) {
				drawSpan(true, 0, inverseSlope << 4, to.screenX << 10, from.screenX << 10, y - to.screenY << 10, pixels, rowOffset - width, to.texU, to.texV,
						to.scale, to.normalX, to.normalY, to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, from.texU, from.texV,
						from.scale, from.normalX, from.normalY, from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, depth, mode, opacity,
						flatColor, diffuseColor, shininess, unlit, mipLevel, texture, textureBlend, colors, light0, envMap, lightData, width, height);
			} else {
				int coverage;
				if (inverseSlope >= 0) {
					coverage = 64 - (y - from.screenY) << 10;
				} else {
					rowOffset -= width;
					coverage = y - to.screenY << 10;
				}
				drawSpan(true, 0, inverseSlope << 4, from.screenX << 10, to.screenX << 10, coverage, pixels, rowOffset, from.texU, from.texV, from.scale, from.normalX, from.normalY,
						from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, to.texU, to.texV, to.scale, to.normalX, to.normalY,
						to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, depth, mode, opacity, flatColor, diffuseColor, shininess, unlit,
						mipLevel, texture, textureBlend, colors, light0, envMap, lightData, width, height);
			}
		} else if (inverseSlope == 0 && dx <= 0) {
			drawSpan(false, 0, inverseSlope << 4, to.screenX << 10, from.screenX << 10, y - to.screenY << 10, pixels, rowOffset, to.texU, to.texV, to.scale,
					to.normalX, to.normalY, to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, from.texU, from.texV, from.scale, from.normalX,
					from.normalY, from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, depth, mode, opacity, flatColor, diffuseColor, shininess,
					unlit, mipLevel, texture, textureBlend, colors, light0, envMap, lightData, width, height);
		} else {
			int coverage;
			if (inverseSlope >= 0) {
				rowOffset -= width;
				coverage = 64 - (y - from.screenY) << 10;
			} else {
				coverage = y - to.screenY << 10;
			}
			drawSpan(false, 0, inverseSlope << 4, from.screenX << 10, to.screenX << 10, coverage, pixels, rowOffset, from.texU, from.texV, from.scale, from.normalX, from.normalY,
					from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, to.texU, to.texV, to.scale, to.normalX, to.normalY,
					to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, depth, mode, opacity, flatColor, diffuseColor, shininess, unlit,
					mipLevel, texture, textureBlend, colors, light0, envMap, lightData, width, height);
		}
	}

	/**
	 * Draws one anti-aliased horizontal run of an edge between startX and endX in 16.16 pixels,
	 * interpolating texture, depth, normal and colour between the two endpoint sets. Runs always
	 * go left to right because a negative slope swaps the endpoints; coverage begins at coverage,
	 * complemented for right edges, changes by slope per column and is capped at 65536 when drawn.
	 */
	private static final void drawSpan(boolean leftEdge, int part, int slope, int startX, int endX, int coverage, int[] pixels, int rowOffset, float u1, float v1,
			float scale1, float normalX1, float normalY1, int color1, float u2, float v2, float scale2, float normalX2, float normalY2, int color2, int[] depth,
			int mode, int opacity, int flatColor, int diffuseColor, int shininess, boolean unlit, int mipLevel, WF3DImg texture, int textureBlend, int[] colors, int[] light0,
			WF3DImg envMap, int[][] lightData, int width, int height) {
		// Rows outside the target are ignored.
		if (rowOffset >= 0 && rowOffset < height * width && rowOffset < pixels.length) {
			if (slope >= 0) {
				if (part == 2) {
					coverage = 0;
				}
				if (!leftEdge) {
					slope = -slope;
				}
			} else {
				int swapX = startX ^ endX;
				endX ^= swapX;
				startX = swapX ^ endX;
				float swapU = u1;
				u1 = u2;
				u2 = swapU;
				float swapV = v1;
				v1 = v2;
				v2 = swapV;
				float swapScale = scale1;
				scale1 = scale2;
				scale2 = swapScale;
				float swapNormalX = normalX2;
				normalX2 = normalX1;
				normalX1 = swapNormalX;
				float swapNormalY = normalY2;
				normalY2 = normalY1;
				normalY1 = swapNormalY;
				int swapColor = color1 ^ color2;
				color2 ^= swapColor;
				color1 = swapColor ^ color2;
				if (part == 1) {
					coverage = 0;
				}
				if (leftEdge) {
					slope = -slope;
				}
			}
			int column = (startX >> 16) + 1;
			if (!leftEdge) {
				coverage = 65536 - coverage;
				if ((startX & 0xffff) == 0) {
					column--;
				}
			}
			int prestep = (column << 6) - (startX >> 10);
			int spanWidth = (endX >> 10) - (startX >> 10);
			// Runs narrower than one pixel are treated as one pixel wide, which keeps the
			// divisions below from producing huge steps.
			if (spanWidth < 64) {
				prestep = 0;
				spanWidth = 64;
			}
			int lastColumn = endX >> 16;
			int alpha = coverage + WF3DM.mulHigh(slope, (column << 16) - startX);
			float scaleStep = (scale2 - scale1) * 64.0F / spanWidth;
			float scale = scale1 + prestep * (scaleStep * 0.015625F);
			float normalXStep = (normalX2 - normalX1) * 64.0F / spanWidth;
			float normalX = normalX1 + prestep * normalXStep * 0.015625F;
			float normalYStep = (normalY2 - normalY1) * 64.0F / spanWidth;
			float normalY = normalY1 + prestep * normalYStep * 0.015625F;
			float uStep = (u2 - u1) * 64.0F / spanWidth;
			float u = u1 + prestep * uStep * 0.015625F;
			float vStep = (v2 - v1) * 64.0F / spanWidth;
			float v = v1 + prestep * vStep * 0.015625F;
			// Channels are held with 8 fraction bits, red and blue as value << 8 and green in
			// place, and are reassembled into 0xRRGGBB per column.
			int redStep = ((color2 & 0xff0000) - (color1 & 0xff0000) >> 8) / spanWidth;
			int red = ((color1 & 0xff0000) >> 8) + (prestep * redStep >> 6);
			int greenStep = ((color2 & 0xff00) - (color1 & 0xff00)) / spanWidth;
			int green = (color1 & 0xff00) + (prestep * greenStep >> 6);
			int blueStep = ((color2 & 0xff) - (color1 & 0xff) << 8) / spanWidth;
			int blue = ((color1 & 0xff) << 8) + (prestep * blueStep >> 6);
			int[] texPixels = null;
			int[] texAlpha = null;
			int texWidth = 0;
			int texHeight = 0;
			if (texture != null) {
				texPixels = texture.getTextureMip(mipLevel);
				texAlpha = texture.getAlphaMip(mipLevel);
				texWidth = texture.mipWidth(mipLevel);
				texHeight = texture.mipHeight(mipLevel);
			}
			for (; column <= lastColumn; column++) {
				int color = red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff;
				// Negative coverage means the column lies outside the edge and is skipped.
				if (column >= 0 && column + rowOffset >= 0 && column < width && column + rowOffset < pixels.length && alpha >= 0) {
					drawPixel(column + rowOffset, Math.min(65536, alpha), pixels, u, v, scale, depth, mode, opacity, flatColor, diffuseColor, shininess, unlit, texture != null,
							texPixels, texAlpha, texWidth, texHeight, textureBlend, colors, color, light0, envMap, normalX, normalY, lightData);
				}
				alpha += slope;
				scale += scaleStep;
				normalX += normalXStep;
				normalY += normalYStep;
				u += uStep;
				v += vStep;
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}
	}

	/**
	 * Shades and blends one edge pixel, with coverage from 0 to 65536 scaling its alpha; it
	 * mirrors the span loop of rasterizeFaces without bilinear filtering, divides texture and
	 * normal values by scale itself, and reads the environment map at the nearest clamped texel.
	 */
	private static final void drawPixel(int index, int coverage, int[] pixels, float u, float v, float scale, int[] depth, int mode, int opacity,
			int flatColor, int diffuseColor, int shininess, boolean unlit, boolean textured, int[] texPixels, int[] texAlpha, int texWidth, int texHeight, int textureBlend,
			int[] colors, int vertexColor, int[] light0, WF3DImg envMap, float normalX, float normalY, int[][] lightData) {
		int z = (int) (16383.0F * scale);
		if (z > depth[index]) {
			int alpha = opacity;
			int color = diffuseColor;
			if (!unlit) {
				if (textured) {
					float invScale = 1.0F / scale;
					int tu = (int) (u * invScale) >> 16;
					int tv = (int) (v * invScale) >> 16;
					if (tu < 0 || tu >= texWidth) {
						tu %= texWidth;
						if (tu < 0) {
							tu += texWidth;
						}
					}
					if (tv < 0 || tv >= texHeight) {
						tv %= texHeight;
						if (tv < 0) {
							tv += texHeight;
						}
					}
					int texel = tu + tv * texWidth;
					if (texAlpha != null) {
						alpha = texAlpha[texel] & 0xff;
					}
					if (texPixels != null) {
						color = texPixels[texel] & 0xffffff;
						if (textureBlend < 255) {
							color = WF3DM.blendPixels(textureBlend, color, diffuseColor);
						}
					}
				} else if (colors.length != 0) {
					color = vertexColor;
				}
			}
			// 255 needs coverage 65536; coverage 65535 gives 254, so such a pixel is blended as
			// translucent.
			int coveredAlpha = alpha * coverage >> 16;
			if (coveredAlpha > 0) {
				switch (mode) {
					case 1:
						color = unlit ? flatColor : WF3DM.modulatePixels(flatColor, color);
						break;
					case 2:
						if (!unlit) {
							color = WF3DM.modulatePixels(color, vertexColor);
							break;
						}
						color = vertexColor;
						break;
					case 3:
						{
							light0[2] = color;
							float invScale = 1.0F / scale;
							light0[3] = (int) (normalX * invScale) >> 1;
							light0[4] = (int) (normalY * invScale) >> 1;
							color = computeLighting(lightData, unlit);
							break;
						}
					case 4:
						{
							float invScale = 1.0F / scale;
							int envU = (int) (normalX * invScale) >> 16;
							int envV = (int) (normalY * invScale) >> 16;
							int envWidth = envMap.getBaseWidth();
							int envHeight = envMap.getBaseHeight();
							int envX = envU < 0 ? 0 : envU >= envWidth ? envWidth - 1 : envU;
							int envY = envV < 0 ? 0 : envV >= envHeight ? envHeight - 1 : envV;
							color = WF3DM.addPixels(WF3DM.scalePixel(envMap.getTextureBase()[envX + envY * envWidth], shininess), color);
							break;
						}
					default:
						break;
				}
				int dstAlpha = pixels[index] >>> 24;
				// Same blending rules as the span loop in rasterizeFaces.
				if (coveredAlpha == 255) {
					if (dstAlpha > 0 && dstAlpha < 255 && ~depth[index] > z) {
						pixels[index] = WF3DM.blendPixels(dstAlpha, pixels[index], color) | 0xff000000;
					} else {
						pixels[index] = 0xff000000 | color;
					}
					depth[index] = z;
				} else if (dstAlpha == 0) {
					pixels[index] = coveredAlpha << 24 | color;
					depth[index] = ~z;
				} else if (dstAlpha == 255) {
					pixels[index] = WF3DM.blendPixels(coveredAlpha, color, pixels[index]) | 0xff000000;
				} else {
					int dstDepth = ~depth[index];
					int newAlpha = coveredAlpha + dstAlpha - (coveredAlpha * dstAlpha >> 8);
					if (newAlpha > 254) {
						newAlpha = 254;
					}
					int weight;
					if (z > dstDepth) {
						weight = coveredAlpha;
						depth[index] = ~z;
					} else {
						weight = 255 - dstAlpha;
					}
					pixels[index] = WF3DM.blendPixels(weight, color, pixels[index]) | newAlpha << 24;
				}
			}
		}
	}

	/**
	 * Sums diffuse and specular light from lightData rows 1 to count - 1 for the normal in row 0,
	 * then adds emissive plus ambient. The normal's x and y are on a 32767 scale and z is rebuilt
	 * assuming a unit normal facing the viewer; with lightOnly the diffuse light is returned as
	 * is, since the surface colour was folded into the lights, otherwise it is multiplied by row
	 * 0's colour.
	 */
	private static final int computeLighting(int[][] lightData, boolean lightOnly) {
		int[] base = lightData[0];
		int normalX = base[3];
		int normalY = base[4];
		int exponent = base[5];
		int threshold = base[6];
		int count = base[7];
		// x² + y² >>> 16 puts the squared length on a 16384 scale; at 16384 or more the normal
		// lies in the screen plane and z is 0.
		int lengthSquared = normalX * normalX + normalY * normalY >>> 16;
		int normalZ;
		if (lengthSquared >= 16384) {
			normalZ = 0;
		} else {
			normalZ = WF3DM.SQRT_TABLE[16384 - lengthSquared] << 1;
		}
		int viewDot = normalZ;
		int specular = 0;
		int diffuse = 0;
		while (--count > 0) {
			int[] light = lightData[count];
			// Light directions are in 1/16384, so >> 14 leaves the dot product on the normal's
			// 32767 scale; the sign flips because the stored direction is the one light travels.
			int dot = -(light[0] * normalX + light[1] * normalY + light[2] * normalZ >> 14);
			if (dot > 0) {
				diffuse = WF3DM.addPixels(diffuse, WF3DM.scalePixel(light[3], dot >> 7));
				// light[5] normalizes the half vector between light and view, so highlight reaches
				// 16384 when the normal points along it.
				int highlight = light[5] * (dot + viewDot) >> 15;
				if (highlight > threshold) {
					// squares the highlight (7 - exponent) times
					switch (exponent) {
						case 0:
							highlight = highlight * highlight >> 14;
						case 1:
							highlight = highlight * highlight >> 14;
						case 2:
							highlight = highlight * highlight >> 14;
						case 3:
							highlight = highlight * highlight >> 14;
						case 4:
							highlight = highlight * highlight >> 14;
						case 5:
							highlight = highlight * highlight >> 14;
						case 6:
							highlight = highlight * highlight >> 14;
							break;
						default:
							break;
					}
					// At 16384 or above the full specular colour is added.
					if (highlight >= 16384) {
						specular = WF3DM.addPixels(specular, light[4]);
						continue;
					}
					specular = WF3DM.addPixels(specular, WF3DM.scalePixel(light[4], highlight >> 6));
				}
			}
		}
		if (!lightOnly) {
			diffuse = WF3DM.modulatePixels(base[2], diffuse);
		}
		return WF3DM.addPixels(WF3DM.addPixels(base[1], diffuse), specular);
	}

	/**
	 * Classifies each face as back- or front-facing from the camera position in object space and,
	 * with outlines on, counts edge use by front faces in edgeFlags.
	 */
	private void computeFaceVisibility(boolean outlines, float[] coords, int[] coordIndex, float[] normals) {
		System.arraycopy(modelView, 0, tempMatrix, 0, 12);
		WF3DM.invertMatrix(tempMatrix);
		// The inverted matrix's translation is the camera in the shape's own coordinates.
		float cameraX = tempMatrix[3];
		float cameraY = tempMatrix[7];
		float cameraZ = tempMatrix[11];
		int faceCount = coordIndex.length / 4;
		edgeFlags = WF3DM.tileInts(edgeFlags, coordIndex.length, 0);
		backFacing = (boolean[]) WF3DM.growArray(backFacing, faceCount, boolean.class);
		for (int face = 0; face < faceCount; face++) {
			// A face is back-facing when the vector from the camera to its first corner points
			// along its normal; a dot product of exactly 0 counts as back-facing.
			int vertex = 3 * (coordIndex[face << 2] & 0xffff);
			int normal = 3 * face;
			// an edge shared by a front and a back face ends up flagged once
			if (!(backFacing[face] = (coords[vertex] - cameraX) * normals[normal] + (coords[++vertex] - cameraY) * normals[normal + 1] + (coords[++vertex] - cameraZ) * normals[normal + 2] >= 0.0F)
					&& outlines) {
				// Each front face toggles its three edges, so an edge shared by two front faces
				// clears.
				edgeFlags[coordIndex[face << 2] >>> 16] ^= 1;
				edgeFlags[coordIndex[(face << 2) + 1] >>> 16] ^= 1;
				edgeFlags[coordIndex[(face << 2) + 2] >>> 16] ^= 1;
			}
		}
	}

	/**
	 * Fills clipVertices 0 to 2 with a face's corners: view position, clip code and screen
	 * position come from vertexCache, transformed once per shape, and each corner adds its edge
	 * flag, texture coordinates, colour and normal as the mode needs. Returns whether any corner
	 * has clip flags set, so the caller must clip.
	 */
	private boolean projectFace(int face, float[] coords, int[] coordIndex, int[] texCoordIndex, int[] colorIndex, int[] normalIndex, int[] colors, int[] vertexNormals, int mode,
			boolean colorPerVertex, boolean backFace, boolean textured, boolean outlines, float xLimit, float yLimit, float near, float far) {
		boolean clipped = false;
		for (int corner = 0; corner < 3; corner++) {
			int index = coordIndex[(face << 2) + corner] & 0xffff;
			int nextIndex = coordIndex[(face << 2) + (corner == 2 ? 0 : corner + 1)] & 0xffff;
			WF3DVertex vertex = clipVertices[corner];
			WF3DVertex cached = vertexCache[index];
			if (!cached.dirty) {
				float px = coords[3 * index];
				float py = coords[3 * index + 1];
				float pz = coords[3 * index + 2];
				cached.x = px * modelView[0] + py * modelView[1] + pz * modelView[2] + modelView[3];
				cached.y = px * modelView[4] + py * modelView[5] + pz * modelView[6] + modelView[7];
				cached.z = px * modelView[8] + py * modelView[9] + pz * modelView[10] + modelView[11];
				cached.computeClipCode(near, far, xLimit, yLimit);
				// scale is the 1/64-pixel projection factor; screen y grows downward.
				cached.scale = -64.0F * focalLength / cached.z;
				cached.screenX = (int) (cached.x * cached.scale) + (width << 5);
				cached.screenY = -(int) (cached.y * cached.scale) + (height << 5);
				cached.dirty = true;
			}
			vertex.copyFrom(cached);
			clipped |= vertex.clipFlags > 0;
			vertex.edge = false;
			if (outlines) {
				int edge = coordIndex[(face << 2) + corner] >>> 16;
				vertex.edge = edgeFlags[edge] > 0;
			}
			// Records whether the edge to the next corner runs toward a higher vertex index.
			vertex.forward = index < nextIndex;
			if (textured) {
				int texIndex = (texCoordIndex[(face << 2) + corner] & 0xffff) << 1;
				vertex.texU = texCoords[texIndex];
				vertex.texV = texCoords[texIndex + 1];
			}
			if (colors != null && colors.length != 0) {
				// Per-vertex colours use colorIndex per corner; per-face colours use the face
				// number when there is no index, else the face's entry clamped to the last one.
				int color = colors[colorPerVertex ? colorIndex[(face << 2) + corner] & 0xffff : colorIndex.length == 0 ? face : colorIndex[Math.min(colorIndex.length - 1, face)]]
						& 0xffffff;
				// Channels are stored as value << 7 under 0x7f80: red 200 becomes 25600.
				vertex.red = color >> 9 & 0x7f80;
				vertex.green = color >> 1 & 0x7f80;
				vertex.blue = color << 7 & 0x7f80;
			}
			if (mode == 2 || mode == 3 || mode == 4) {
				int normal = normalIndex[(face << 2) + corner];
				// A negative normal index is a complemented one, restored with ~.
				if (normal < 0) {
					normal ^= 0xffffffff;
				}
				// Stored normals are integers on a 65535 scale.
				float nx = vertexNormals[3 * normal] * 1.5259022e-05F;
				float ny = vertexNormals[3 * normal + 1] * 1.5259022e-05F;
				float nz = vertexNormals[3 * normal + 2] * 1.5259022e-05F;
				vertex.normalX = nx * normalMatrix[0] + ny * normalMatrix[1] + nz * normalMatrix[2];
				vertex.normalY = nx * normalMatrix[4] + ny * normalMatrix[5] + nz * normalMatrix[6];
				vertex.normalZ = nx * normalMatrix[8] + ny * normalMatrix[9] + nz * normalMatrix[10];
				if (backFace) {
					vertex.normalX = -vertex.normalX;
					vertex.normalY = -vertex.normalY;
					vertex.normalZ = -vertex.normalZ;
				}
			}
			// Mode 2 lights each corner once and stores the result as its colour for
			// interpolation.
			if (mode == 2) {
				lightData[0][3] = (int) (32767.0F * vertex.normalX);
				lightData[0][4] = (int) (32767.0F * vertex.normalY);
				int lit = computeLighting(lightData, true);
				vertex.red = lit >> 9 & 0x7f80;
				vertex.green = lit >> 1 & 0x7f80;
				vertex.blue = lit << 7 & 0x7f80;
			}
		}
		return clipped;
	}

	/**
	 * Converts each active light into lightData for the current shape: direction in view space
	 * relative to the shape, diffuse and specular colours and, for point lights, distance
	 * attenuation, while ambient parts are summed into row 0's base colour. Needs modelView set
	 * for the shape and must run before any computeLighting call for it.
	 */
	private final void computeLights(int ambient, int diffuse, int specular, int emissive, int specularPower, int specularThreshold, boolean unlit) {
		int ambientSum = 0;
		for (int index = 1; index < lightCount; index++) {
			int[] data = lightData[index];
			WF3DNode light = lights[index];
			boolean point = light.type == 33;
			WF3DM.combineTransforms(viewMatrix, light.worldMatrix, tempMatrix);
			float[] vector = light.getFloatArray(point ? 4 : 2);
			// Subtracting the shape's translation makes a point light's position relative to the
			// shape origin.
			tempMatrix[3] -= modelView[3];
			tempMatrix[7] -= modelView[7];
			tempMatrix[11] -= modelView[11];
			WF3DM.transformPoint(vector[0], vector[1], vector[2], tempMatrix, point);
			float dx;
			float dy;
			float dz;
			// inverse length at first, the distance once inverted for point lights
			float lengthFactor = WF3DM.inverseVectorLength(dx = tempMatrix[12], dy = tempMatrix[13], dz = tempMatrix[14]);
			float lightX = dx * lengthFactor;
			float lightY = dy * lengthFactor;
			float lightZ = dz * lengthFactor;
			int intensity = 255;
			if (point) {
				if (lengthFactor != 0.0F) {
					lengthFactor = 1.0F / lengthFactor;
				}
				// Point lights beyond their radius getFloat(6), adjusted by the column lengths of
				// the light's transform, are skipped: their slot adds no colour.
				if (lengthFactor > light.getFloat(6) * Math.max(WF3DM.inverseVectorLength(tempMatrix[0], tempMatrix[4], tempMatrix[8]),
						Math.max(WF3DM.inverseVectorLength(tempMatrix[1], tempMatrix[5], tempMatrix[9]), WF3DM.inverseVectorLength(tempMatrix[2], tempMatrix[6], tempMatrix[10])))) {
					data[3] = data[4] = 0;
					continue;
				}
				float[] attenuation = light.getFloatArray(1);
				// Intensity is 255 / max(1, a0 + d a1 + d² a2): attenuation (0, 0.5, 0) at
				// distance 4 gives 127.
				intensity = (int) (255.0F / Math.max(1.0F, attenuation[0] + lengthFactor * (attenuation[1] + lengthFactor * attenuation[2])));
				// Point light vectors run from shape to light; negated they match directional
				// lights, which store the direction light travels.
				lightX = -lightX;
				lightY = -lightY;
				lightZ = -lightZ;
			}
			// The light from settings node 4 always shines straight along the view direction.
			if (scene.getNode(4).getBoolean(4) && index == 1) {
				lightY = 0.0F;
				lightX = 0.0F;
				lightZ = -1.0F;
			}
			// Both kinds read their diffuse level from getFloat(3) and ambient from getFloat(0);
			// the colour comes from getInt(2) for point lights and getInt(1) otherwise.
			int diffuseLevel = (int) (intensity * light.getFloat(point ? 3 : 3));
			// Ambient times the light's ambient level reaches up to 255 * 255 and is scaled back
			// by >> 8 when summed.
			int ambientLevel = ambient * (int) (intensity * light.getFloat(point ? 0 : 0));
			int color = light.getInt(point ? 2 : 1);
			data[0] = (int) (lightX * 16384.0F);
			data[1] = (int) (lightY * 16384.0F);
			data[2] = (int) (lightZ * 16384.0F);
			ambientSum = WF3DM.addPixels(ambientSum, WF3DM.scalePixel(color, ambientLevel >> 8));
			int lightColor = WF3DM.scalePixel(color, diffuseLevel);
			// For unlit surfaces the light colour already includes the material diffuse.
			if (unlit) {
				data[3] = WF3DM.modulatePixels(lightColor, diffuse);
			} else {
				data[3] = lightColor;
			}
			data[4] = WF3DM.modulatePixels(lightColor, specular);
			// Factor that normalizes the half vector between the light direction and the view
			// axis, on a 16384 scale.
			data[5] = (int) (16384.0F * WF3DM.inverseVectorLength(lightX, lightY, lightZ - 1.0F));
		}
		int baseColor = WF3DM.addPixels(emissive, WF3DM.modulatePixels(ambientSum, diffuse));
		int[] data = lightData[0];
		data[0] = emissive;
		data[1] = baseColor;
		data[2] = diffuse;
		data[5] = specularPower;
		data[6] = specularThreshold;
		data[7] = lightCount;
	}

	/**
	 * Adds every type-33 node with getBoolean(5) anywhere under root until 20 slots are used;
	 * these lights reach every shape.
	 */
	private void collectLights(WF3DNode root) {
		if (root.type == 33) {
			if (root.getBoolean(5) && lightCount < 20) {
				lights[lightCount++] = root;
			}
		}
		WF3DNode[] children = root.getChildren();
		for (int i = 0; i < children.length; i++) {
			collectLights(children[i]);
		}
	}

	/**
	 * A vertex at pixel (10, 4) widens the bounds to at least left 9, top 3, right end 12 and
	 * bottom end 6.
	 */
	private void expandDirty(int x, int y) {
		if (x - 1 < dirtyRect.x) {
			dirtyRect.x = x - 1;
		}
		if (x + 2 > dirtyRect.width) {
			dirtyRect.width = x + 2;
		}
		if (y - 1 < dirtyRect.y) {
			dirtyRect.y = y - 1;
		}
		if (y + 2 > dirtyRect.height) {
			dirtyRect.height = y + 2;
		}
	}

}
