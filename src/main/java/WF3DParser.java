/*
 * Decodes a gzip-compressed WF3D stream into a WF3DScene: load reads the header, the node tree
 * (readNode and readFieldValue call each other for child nodes) and the routes, then readSceneBody
 * reads the bulk geometry, key and texture data either at once or on a thread that runs this
 * object. Node layouts come from the fieldTypes table, indexed by node type, and several node
 * types replace the generic field reader with bit-packed delta decoders. Those decoders share
 * bitBuffer and bitCount through readBits and zero them on return, so each packed block starts on
 * a fresh byte. quantScale, urlBase and defTexLoad are set by load and read later by the body and
 * texture code, so load must run first.
 */
import java.io.DataInputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class WF3DParser implements Runnable {
	
	/**
	 * Scenes waiting for their body to be read, keyed by the file part of their URL; the same key
	 * is the name of the reading thread, which is how run finds its entry.
	 */
	private Hashtable pendingScenes = new Hashtable();
	/**
	 * Open streams positioned at the start of each pending scene's body, under the same keys as
	 * pendingScenes.
	 */
	private Hashtable pendingStreams = new Hashtable();
	
	/**
	 * Scale from quantized integers to coordinates, set by load from the header and used by
	 * readQuantizedVectors.
	 */
	private float quantScale;
	private Browser browser;
	/**
	 * When true, readSceneBody collects texture work and loads it after all nodes are read; when
	 * false it loads each shape's textures as soon as that shape is read.
	 */
	private boolean defTexLoad = false;
	/**
	 * Nodes in the order readSceneBody read them; cleared at the start of each body read.
	 */
	public Vector loadedNodes = new Vector();
	/**
	 * Polled by readSceneBody before each node and each texture load; when set, reading stops and
	 * the stream is closed. load resets it to false.
	 */
	public boolean aborted = false;
	/**
	 * Scene URL up to and including its last '/', used by loadTextures as a second prefix for
	 * image paths.
	 */
	private String urlBase;
	
	public WF3DParser(Browser browser) {
		this.browser = browser;
	}
	
	// Reads the rest of a scene on a separate thread.
	public void run() {
		try {
			// The thread's name is the key under which load stored this scene and its stream; the
			// entries are removed only after the body read returns normally.
			this.readSceneBody((WF3DScene)pendingScenes.get(Thread.currentThread().getName()), (DataInputStream)pendingStreams.get(Thread.currentThread().getName()));
			pendingScenes.remove(Thread.currentThread().getName());
			pendingStreams.remove(Thread.currentThread().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public float readVersion(URL url) {
		// Reads only the leading float of the gzip stream; -1 means the stream could not be opened
		// or read.
		float ver = -1;
		try (DataInputStream dis = new DataInputStream(new GZIPInputStream(browser.openStream(url)))) {
			ver = dis.readFloat();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ver;
	}
	
	public WF3DScene load(URL url, boolean deferBody, boolean defTexLoad) {
		// Example: a URL ending in /models/car.wf3d gives a base ending in /models/.
		String urlBase = url.toString().substring(0, url.toString().lastIndexOf('/') + 1);
		this.urlBase = urlBase;
		this.aborted = false;
		this.defTexLoad = defTexLoad;
		// readNode fills this object instead of creating a node when the stream's first node has
		// type 54, so its field count is taken from that same table row.
		WF3DScene scene = new WF3DScene("", fieldTypes[54].length, browser, -1, -1);
		try {
			DataInputStream dis = new DataInputStream(new GZIPInputStream(browser.openStream(url), 2048));
			float version = dis.readFloat();
			if (version < 0) {
				// A negative version is followed by a string that is handed to the browser.
				String web = dis.readUTF();
				browser.setParameters(new String[]{web}, new String[]{"target=__WF"});
			} else if (version < 4.0F) {
				System.err.println("WF3D file " + url.getFile() + " is older than version " + 4.0F + ". Update it in Wirefusion by using the Batch convert tool.");
				// Caught by the handler below, so an old file makes load return null.
				throw new RuntimeException();
			}
			
			// One byte each: the bit widths of quantized coordinates and of texture coordinates.
			scene.coordBits = dis.read();
			scene.texCoordBits = dis.read();
			// The stored float is divided by the largest value a signed coordBits-wide integer can
			// hold; with coordBits 16 and a float of 10, quantScale is 10/32767, so a raw 32767
			// decodes to 10.
			this.quantScale = dis.readFloat() / ((1 << (scene.coordBits - 1)) - 1);
			// Header, node tree, routes and body share one stream, so they must be read in this
			// order.
			this.readNode(scene, dis, scene);
			readRoutes(scene, dis);
			scene.setViewpoint(scene.getNode(3));
			if (deferBody) {
				scene.loading = true;
				// The stream stays open and passes to the new thread, whose name is the lookup key
				// used by run; the scene is returned at once with loading still true.
				pendingScenes.put(url.getFile(), scene);
				pendingStreams.put(url.getFile(), dis);
				Thread t = new Thread(this, url.getFile());
				t.start();
			} else {
				this.readSceneBody(scene, dis);
				dis.close();
			}
		} catch (Exception e) {
			// Discard the scene.
			e.printStackTrace();
			scene = null;
		}
		
		return scene;
	}
	
	/**
	 * Reads a UTF name, a type byte, then one value per entry of fieldTypes[type]. Returns the
	 * node, an earlier definition of the same name, or null on the end marker or any read error.
	 * Child nodes come through readFieldValue, which calls back here, so the tree is read depth
	 * first.
	 */
	public WF3DNode readNode(WF3DNode node, DataInputStream dis, WF3DScene scene) {
		try {
			String name = dis.readUTF();
			int type = dis.read();
			// dis.read() gives -1 at end of stream and 255 for a stored 0xFF byte; both pass this
			// test and end the node.
			if ((type & 0xFF) == 0xFF) return null;
			
			int l = fieldTypes[type].length;
			if (type == 54) {
				// Scene node.
				node.name = name;
			} else node = new WF3DNode(name, type, l);
			// Names that are empty or begin with "__" are never registered or shared.
			if (scene != null && node.name.length() > 0 && !node.name.startsWith("__")) {
				WF3DNode ref;
				// A name already defined returns before any fields are read, so the next bytes are
				// taken as whatever follows this node; the earlier node comes back as itself when
				// it is the scene's node 3, otherwise as a USE instance.
				if ((ref = (WF3DNode)scene.definitions.get(node.name)) != null) {
					if (ref.equals(scene.getNode(3))) {
						return ref;
					}
					return ref.makeUSEInstance();
				}
				scene.definitions.put(node.name, node);
			}
			
			for (int i = 0; i < l; i++) {
				// Each descriptor byte packs two values: a byte of 4*f + a gives field type f and
				// access type a.
				byte dt = fieldTypes[type][i];
				int fieldType = dt >> 2;
				int accessType = dt & 3;
				Object value;
				
				// Fields 3 and 11 are expanded with -1 terminators only when boolean fields 2 and
				// 10, read earlier in this same loop, are true; fields 4 and 13 always are.
				if (node.type == 21) {
					if (i == 3) {
						value = this.readIndexDeltas(node.getBoolean(2), dis);
					} else if (i == 4) {
						value = this.readIndexDeltas(true, dis);
					} else if (i == 11) {
						value = this.readIndexDeltas(node.getBoolean(10), dis);
					} else if (i == 13) {
						value = this.readIndexDeltas(true, dis);
					} else value = this.readFieldValue(fieldType, dis, scene);
				} else if (node.type == 10) {
					// Every field of a type 10 node is a packed three-component vector list.
					value = this.readQuantizedVectors(dis, scene);
				} else if (node.type == 46) {
					// Every field of a type 46 node is a packed two-component vector list.
					value = this.readDeltaVectors(dis, scene);
				} else if (node.type == 11) {
					if (i == 2) {
						// Field 1 must already hold its float array, whose length is the stride
						// for field 2.
						value = this.readInterleavedFloats(node.getFloatArray(1).length, dis, scene);
					} else {
						value = this.readFieldValue(fieldType, dis, scene);
					}
				} else {
					value = this.readFieldValue(fieldType, dis, scene);
				}
				
				node.fields[i] = new WF3DField(null, node, fieldType, accessType, i, value);
			}
			
			return node;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads one entry for each element of scene.getShapesAndInterpolators(). Each entry starts
	 * with a short: a negative value is followed only by a node name, otherwise it indexes that
	 * vector and the node's type selects what follows. Any exception is printed and ends the read.
	 */
	private void readSceneBody(WF3DScene scene, DataInputStream dis) {
		Vector nodes = scene.getShapesAndInterpolators();
		try {
			loadedNodes.removeAllElements();
			// Unused flag.
			dis.readBoolean();
			short nodeIndex;
			int bodyFlags;
			WF3DNode geometry;
			WF3DNode node;
			Vector pendingTextures = new Vector();
			for (int i = 0; i < nodes.size(); i++) {
				if (aborted) {
					dis.close();
					return;
				}
				if ((nodeIndex = dis.readShort()) < 0) {
					// Node looked up by name.
					loadedNodes.addElement(scene.getNode(dis.readUTF()));
					continue;
				}
				
				node = (WF3DNode)nodes.elementAt(nodeIndex);
				loadedNodes.addElement(node);
				if (node.type == 39) {
					// A set bit skips a part: 1 the coordinates, 2 the node-6 vectors, 4 the
					// node-0 ints, 8 the node-5 floats, 16 the whole second block. 0xFF sets every
					// bit, so for geometry 21 it only collects textures.
					bodyFlags = dis.read();
					geometry = node.getNode(1);
					if (geometry.type == 21) {
						if (bodyFlags != 0xFF) {
							if ((bodyFlags & 1) == 0) {
								geometry.getNode(1).getField(0).value = this.readQuantizedVectors(dis, scene);
							}
							
							geometry.getField(4).value = this.readIndexDeltas(true, dis);
							geometry.getField(13).value = this.readIndexDeltas(true, dis);
							if ((bodyFlags & 2) == 0) {
								geometry.getNode(6).getField(0).value = this.readDeltaVectors(dis, scene);
							}
						}
							
						// Collect the material textures to load.
						pendingTextures.addElement(node.getNode(0).getNode(0).getIntArray(1));
						pendingTextures.addElement(node.getNode(0).getNode(1));
						pendingTextures.addElement(node.getNode(0).getNode(0).getNode(6));
						if (!defTexLoad) {
							// Load the textures now unless they are deferred.
							this.loadTextures(((int [])pendingTextures.elementAt(0))[0], (WF3DNode)pendingTextures.elementAt(1));
							this.loadTextures(0, (WF3DNode)pendingTextures.elementAt(2));
							// Emptied after each immediate load, so only deferred entries reach
							// the final loop.
							pendingTextures.removeAllElements();
						}
						
						if ((bodyFlags & 16) == 0) {
							geometry.getField(3).value = this.readIndexDeltas(geometry.getBoolean(2), dis);
							if ((bodyFlags & 4) == 0) {
								// Field type 17 is read as a counted int array, and type 21 below
								// as a counted float array.
								geometry.getNode(0).getField(0).value = this.readFieldValue(17, dis, scene);
							}
							
							geometry.getField(11).value = this.readIndexDeltas(geometry.getBoolean(10), dis);
							if ((bodyFlags & 8) == 0) {
								geometry.getNode(5).getField(0).value = this.readFieldValue(21, dis, scene);
							}
						}
						
						scene.getNode(5).getField(27).locked = false;
					} else if (geometry.type == 22) {
						if (bodyFlags != 0xFF) {
	              if ((bodyFlags & 1) == 0) {
	                geometry.getNode(1).getField(0).value = this.readQuantizedVectors(dis, scene);
	              }
						}
						
						// Unlike geometry 21, field 4 here is read even when bodyFlags is 0xFF,
						// using the field's own type.
						geometry.getField(4).value = this.readFieldValue(geometry.getField(4).type, dis, scene);
						if ((bodyFlags & 16) == 0) {
							geometry.getField(3).value = this.readFieldValue(geometry.getField(3).type, dis, scene);
	            if ((bodyFlags & 4) == 0) {
	              geometry.getNode(0).getField(0).value = this.readFieldValue(17, dis, scene);
	            }
						}
						
						scene.getNode(5).getField(27).locked = false;
					} else if (geometry.type == 34) {
						if (bodyFlags != 0xFF) {
	              if ((bodyFlags & 1) == 0) {
	                geometry.getNode(1).getField(0).value = this.readQuantizedVectors(dis, scene);
	              }
						}
						
						if ((bodyFlags & 16) == 0) {
	            if ((bodyFlags & 4) == 0) {
	              geometry.getNode(0).getField(0).value = this.readFieldValue(17, dis, scene);
	            }
						}
						
						scene.getNode(5).getField(27).locked = false;
					}
				} else if (node.type == 11) {
					// Field 1 is read first because its new length is the stride for field 2.
					node.getField(1).value = this.readFieldValue(node.getField(1).type, dis, scene);
					node.getField(2).value = this.readInterleavedFloats(node.getFloatArray(1).length, dis, scene);
				} else if (WF3DNode.isInterpolator(node.type)) {
					// Interpolators hold field 2 before field 1 in the stream.
					node.getField(2).value = this.readFieldValue(node.getField(2).type, dis, scene);
					node.getField(1).value = this.readFieldValue(node.getField(1).type, dis, scene);
				}
			}
			
			// Load the collected textures and those of scene node 5.
			pendingTextures.addElement(scene.getNode(5));
			for (int i = 0; i < pendingTextures.size(); i++) {
				if (aborted) {
					dis.close();
					return;
				}
				// An int[] entry pairs with the node after it for the level; that node is then
				// also visited alone at level 0, where loadTextures leaves the image alone if it
				// already has a texture.
				if (pendingTextures.elementAt(i) instanceof int []) {
					this.loadTextures(((int [])pendingTextures.elementAt(i))[0], (WF3DNode)pendingTextures.elementAt(i + 1));
				} else this.loadTextures(0, (WF3DNode)pendingTextures.elementAt(i));
			}
			
			// Loading finished.
			scene.loading = false;
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The scene shows what was read; it no longer counts as loading.
			scene.loading = false;
		}
	}
	
	/**
	 * Loads the paths in string fields 3 (texture, at the given level) and 4 (alpha, level 0xFF),
	 * each tried as given and then prefixed with urlBase, and merges them into the WF3DImg in
	 * field 0.
	 */
	private void loadTextures(int level, WF3DNode textureNode) {
		WF3DImg image, alphaImage;
		image = alphaImage = null;
		
		if (textureNode.getString(4) != null && textureNode.getString(4).length() > 0) {
			// Alpha image is specified.
			alphaImage = browser.loadImage(textureNode.getString(4), false, 0xFF);		
			// Not found as given, try relative to the scene's directory.
			if (!alphaImage.hasTexture() && !alphaImage.hasAlpha()) alphaImage = browser.loadImage(urlBase + textureNode.getString(4), false, 0xFF);
		}
				
		if (textureNode.getString(3) != null && textureNode.getString(3).length() > 0) {
			// Texture image is specified.
			image = browser.loadImage(textureNode.getString(3), false, level);
			// Not found as given, try relative to the scene's directory.
			if (!image.hasTexture() && !image.hasAlpha()) image = browser.loadImage(urlBase + textureNode.getString(3), false, level);
		}
		
		if (image == null && alphaImage == null) return;
		WF3DImg img = textureNode.getImage(0);
		// Don't replace an image that already has a texture.
		if (img.hasTexture()) return;
		
		// With only an alpha image, its texture data moves into its alpha channel and its texture
		// is emptied, giving an alpha-only image.
		if (image == null) {
			alphaImage.setAlphaData(alphaImage.getBaseWidth(), alphaImage.getBaseHeight(), alphaImage.getTextureBase());
			alphaImage.setTextureData(0, 0, null);
			image = alphaImage;
		} else if (alphaImage != null) {
			// With both, the alpha image's texture data becomes the texture image's alpha data.
			image.setAlphaData(alphaImage.getBaseWidth(), alphaImage.getBaseHeight(), alphaImage.getTextureBase());
		}
		
		img.setTextureData(image.getBaseWidth(), image.getBaseHeight(), image.getTextureBase());
		img.setAlphaData(image.getBaseWidth(), image.getBaseHeight(), image.getAlphaBase());
	}
	
	/**
	 * Reads an int count, then per route a source node name, a field index byte, a target node
	 * name and a field index byte; Java evaluates arguments left to right, which fixes this order.
	 * A count of zero or less adds no routes.
	 */
	private void readRoutes(WF3DScene scene, DataInputStream dis) throws Exception {
		int l = dis.readInt();
		while (--l >= 0) {
			scene.addRoute(scene.getNode(dis.readUTF()).getField(dis.read()), scene.getNode(dis.readUTF()).getField(dis.read()));
		}
	}
	
	/* float []*/private Object readDeltaVectors(DataInputStream dis, WF3DScene scene) throws Exception {
		// Decodes two-component vectors: an int count, the first pair as plain 32-bit ints, then
		// signed bit-packed deltas, each added to the same component of the previous pair. At the
		// start of every block of 10 pairs each component has a flag bit, followed when set by 5
		// bits holding width - 1; a clear flag keeps the old width.
		int l = dis.readInt();
		float []values = new float[l];
		// Fewer than two values gives an empty array, not the allocated one.
		if (l < 2) return new float[0];
		// Example: texCoordBits 12 gives 1/2047, so a stored 2047 decodes to 1.0.
		float multiplier = 1f / ((1 << (scene.texCoordBits - 1)) - 1);
		values[0] = multiplier * dis.readInt();
		values[1] = multiplier * dis.readInt();
		// Main Loop Initalization.
		int deltaModeNum = 10;
		int deltaNum = 1;
		int deltaModeBits, yDeltaModeBits, xDeltaModeBits;
		xDeltaModeBits = yDeltaModeBits = 0;
		
		// Main Loop.
		for (int i = 2; i < values.length;) {
			// Skip the first point.
			// Each value is a delta from the value two places before it.
			if (--deltaNum == 0) {
				// The first of a block of deltas.
				// Get new DeltaModeBits or reuse old ones.
				if (this.readBits(1, false, dis) != 0) {
					deltaModeBits = this.readBits(5, false, dis);
					xDeltaModeBits = deltaModeBits + 1;
				} if (this.readBits(1, false, dis) != 0) {
					deltaModeBits = this.readBits(5, false, dis);
					yDeltaModeBits = deltaModeBits + 1;
				}
				
				// The next block of deltas will be this long.
				deltaNum = deltaModeNum;
			}
			
			// Generate x and y delta.
			values[i] = values[i++ - 2] + multiplier * this.readBits(xDeltaModeBits, true, dis);
			values[i] = values[i++ - 2] + multiplier * this.readBits(yDeltaModeBits, true, dis);
		}
		
		// Drops the rest of a partly read byte so the next read starts on a byte boundary.
		this.bitCount = 0;
		this.bitBuffer = 0;
		return values;
	}
	
	private /* float []*/Object readQuantizedVectors(DataInputStream dis, WF3DScene scene) throws Exception {
		// Same scheme for three-component vectors, but the first triple is read as coordBits-wide
		// signed fields scaled by quantScale, blocks hold 6 triples, and the 5-bit width is used
		// as is, so width 0 makes every delta 0 until a flag sets one.
		int l = dis.readInt();
		float []values = new float[l];
		if (l < 3) return new float[0];
		values[0] = quantScale * this.readBits(scene.coordBits, true, dis);
		values[1] = quantScale * this.readBits(scene.coordBits, true, dis);
		values[2] = quantScale * this.readBits(scene.coordBits, true, dis);
		// Main Loop Initalization.
		int deltaModeNum = 6;
		int deltaNum = 1;
		int deltaModeBits, yDeltaModeBits, zDeltaModeBits, xDeltaModeBits;
		xDeltaModeBits = yDeltaModeBits = zDeltaModeBits = 0;
		
		// Main Loop.
		for (int i = 3; i < values.length;) {
			// Skip the first point.
			// Each value is a delta from the value three places before it.
			if (--deltaNum == 0) {
				// The first of a block of deltas.
				// Get new DeltaModeBits or reuse old ones.
				if (this.readBits(1, false, dis) != 0) {
					// Get new xModeBits.
					deltaModeBits = this.readBits(5, false, dis);
					xDeltaModeBits = deltaModeBits;
				} if (this.readBits(1, false, dis) != 0) {
					// Get new yModeBits.
					deltaModeBits = this.readBits(5, false, dis);
					yDeltaModeBits = deltaModeBits;
				} if (this.readBits(1, false, dis) != 0) {
					// Get new zModeBits.
					deltaModeBits = this.readBits(5, false, dis);
					zDeltaModeBits = deltaModeBits;
				}
				
				// The next block of deltas will be this long.
				deltaNum = deltaModeNum;
			}
			
			// Generate x, y and z delta.
			values[i] = values[i++ - 3] + quantScale * this.readBits(xDeltaModeBits, true, dis);
			values[i] = values[i++ - 3] + quantScale * this.readBits(yDeltaModeBits, true, dis);
			values[i] = values[i++ - 3] + quantScale * this.readBits(zDeltaModeBits, true, dis);
		}
		
		this.bitCount = 0;
		this.bitBuffer = 0;
		return values;
	}
	
	/* float []*/private Object readInterleavedFloats(int stride, DataInputStream dis, WF3DScene scene) throws Exception {
		// Decodes l floats as stride runs of blockSize values, so values[index + k * blockSize] is
		// entry index of run k. Per index: an absolute coordBits-wide value, a 5-bit width, then
		// stride - 1 signed deltas, each added to the same index of the previous run.
		int l = dis.readInt();
		float []values = new float[l];
		if (l < 3) return new float[0];
		float multiplier = dis.readFloat() / ((1 << (scene.coordBits - 1)) - 1);
		// DataBlockSize must be a multiple of dimXN (dimension times number)
		int blockSize = values.length / stride;
		int deltaModeBits;
		
		// Main Loop.
		for (int index = 0; index < blockSize; index++) {
			values[index] = multiplier * this.readBits(scene.coordBits, true, dis);
			deltaModeBits = this.readBits(5, false, dis);
			for (int i = 1; i < stride; i++) {
				values[index + i * blockSize] = values[index + (i - 1) * blockSize] + multiplier * this.readBits(deltaModeBits, true, dis);
			}
		}
		
		this.bitCount = 0;
		this.bitBuffer = 0;
		return values;
	}
	
	/**
	 * Decodes l ints: a 16-bit unsigned first index, then signed deltas in blocks of 9, each block
	 * opening with a flag bit and, when set, a 5-bit width kept for later blocks.
	 */
	private /* int []*/Object readIndexDeltas(boolean add, DataInputStream dis) throws Exception {
		int l = dis.readInt();
		// Allocate room for the extra polygon terminator.
		int sourceLength = l;
		// Example: l = 8 with add gives 6 coded indices, later laid out as a, b, c, -1, d, e, f,
		// -1; the expansion assumes l is a multiple of four.
		if (add) sourceLength = l / 4 * 3;
		int[] src = new int[l];
		// A zero count returns an empty array without reading any bits.
		if (l <= 0) return src;
		// Main Loop Initalization.
		int deltaModeNum = 9;
		int deltaNum = 1;
		int deltaModeBits;
		int j = 0;
		src[0] = this.readBits(16, false, dis);
		
		// Main Loop.
		for (int i = 1; i < sourceLength; i++) {
			// The first of a block of deltas.
			// Get new DeltaModeBits or reuse old ones.
			if (--deltaNum == 0) {
				if (this.readBits(1, false, dis) != 0) {
					// Get new ModeBits.
					deltaModeBits = this.readBits(5, false, dis);
					j = deltaModeBits;
				}
				
				deltaNum = deltaModeNum;
			}
			
			// Generate the next index delta.
			src[i] = src[i - 1] + this.readBits(j, true, dis);
		}
		
		if (add) {
			// Spread each triangle over four entries, ending it with a -1 terminator.
			int dest = src.length;
			while (dest > 0) {
				src[--dest] = -1;
				src[--dest] = src[--sourceLength];
				src[--dest] = src[--sourceLength];
				src[--dest] = src[--sourceLength];
			}
		}
		
		this.bitCount = 0;
		this.bitBuffer = 0;
		return src;
	}
	
	/* boolean [] || String [] || int [] || WF3DNode [] || WF3DImg || float [] || double []*/private Object readFieldValue(int fieldType, DataInputStream dis, WF3DScene scene) throws Exception {
		// Read the value of a field from the current file.
		// Types from 11 up hold several values and are preceded by their count.
		int mult;
		int baseType;
		// Example: field type 17 reads an int count and that many ints (base type 6); field type 6
		// reads exactly one int.
		if (fieldType < 11) {
			mult = 1;
			baseType = fieldType;
		} else {
			mult = dis.readInt();
			baseType = fieldType - 11;
		}
		
		if (baseType == 0) {
			boolean []values = new boolean[mult];
			for (int j = 0; j < mult; j++) {
				values[j] = dis.readBoolean();
			}
			
			return values;
		} else if (baseType == 1) {
			String []values = new String[mult];
			for (int j = 0; j < mult; j++) {
				values[j] = dis.readUTF();
			}
			
			return values;
		} else if (baseType == 2 || baseType == 6) {
			int []values = new int[mult];
			for (int j = 0; j < mult; j++) {
				values[j] = dis.readInt();
			}
			
			return values;
		} else if (baseType == 3) {
			WF3DNode []values = new WF3DNode[mult];
			for (int j = 0; j < mult; j++) {
				// Child nodes are read with no node to fill, so each becomes a new node or a
				// definition lookup in readNode.
				values[j] = this.readNode(null, dis, scene);
			}
			
			return values;
		} else if (baseType == 4) {
			// An image field takes no bytes from the stream; loadTextures fills it later.
			WF3DImg img = new WF3DImg();
			return img;
		} else if (baseType == 5 || baseType == 7 || baseType == 9 || baseType == 10) {
			// Single values of types 5, 10 and 9 are 4, 3 and 2 floats, type 7 one float; for
			// counted types the count is the number of floats.
			if (fieldType == 5) {
	      mult = 4;
			} if (fieldType == 10) {
	      mult = 3;
			} if (fieldType == 9) {
	      mult = 2;
			}
			
			float []values = new float[mult];
			for (int j = 0; j < mult; j++) {
				values[j] = dis.readFloat();
			}
			
			return values;
		} else if (baseType == 8) {
			return new double[]{dis.readDouble()};
		}
		
		// Any other base type reads nothing and gives null.
		return null;
	}
	
	/**
	 * Reads numBits bits, most significant first, fetching a byte whenever bitCount reaches 0.
	 * Example: from a fresh byte 10110000, 3 bits give 101 = 5, and the signed shift 5 << 29 >> 29
	 * gives -3. With numBits 0 nothing is read and the result is 0.
	 */
	private int readBits(int numBits, boolean signed, DataInputStream dis) throws Exception {
		int value = 0;
		for (int i = numBits; i > 0; i--) {
			if (this.bitCount == 0) {
				this.bitBuffer = dis.read();
				this.bitCount = 8;
			}
			
			value = value << 1 | 1 & (this.bitBuffer) >> (this.bitCount - 1);
			this.bitCount--;
		}
		
		// Sign-extend the value when requested.
		if (signed) return value << (32 - numBits) >> (32 - numBits); else return value;
	}
	
	/**
	 * The current partial byte and how many of its low bits remain unread; every bit decoder
	 * shares them and zeroes them when it finishes.
	 */
	private int bitBuffer;
	private int bitCount;
	
	// Field descriptors per node type: each byte is the field type shifted left by two, ORed with the access type.
	private static byte [][]fieldTypes = {
	{59, 7, 51, 51, 40, 40, 0, 8}, {15, 15, 15}, null,
	{75, 71, 51, 51, 51, 51, 51, 51, 75, 71, 3}, null, null, {59, 3, 40, 40, 12, 34}, {71}, {29, 75, 71, 26},
	null, {87}, {29, 75, 87, 86}, null, null, {31, 27, 43, 31, 3}, null, null, {27, 7, 31, 3}, null,
	{59, 40, 40}, {19, 0, 0, 51, 51}, {15, 15, 0, 52, 52, 15, 15, 0, 0, 28, 0, 52, 0, 52, 84, 52, 52, 8},
	{15, 15, 0, 52, 52}, null, {59, 40, 72}, {31, 27, 27, 27, 31, 31, 15, 31, 11}, null,
	{75, 3, 31, 51, 31, 3, 52}, {87}, {29, 75, 87, 86}, {29, 75, 67, 22}, null, null,
	{31, 43, 27, 31, 43, 3, 31}, {15, 15}, {29, 75, 87, 42}, null, {29, 75, 75, 30}, null,
	{15, 15, 40, 40, 8, 0}, null, null, null, null, {59, 11}, null, {83}, {39, 31, 39, 39},
	{35, 3, 3, 35, 35, 34, 30, 2, 34, 8}, {3, 42, 42, 38, 2, 2, 34, 8}, {43, 59, 23, 43, 23, 43, 40, 40},
	{31, 3, 23, 43, 4, 34, 3, 3, 31, 31, 31, 31, 31, 31, 31, 3, 31}, null, null,
	{15, 15, 15, 15, 15, 15, 31, 31, 31, 8, 3, 3, 31, 31, 31, 59}, {19, 0, 0, 51, 51},
	{19, 0, 0, 51, 51, 3, 3, 72, 0, 8, 8, 8, 0, 0, 24, 0, 0, 24, 0, 28, 8, 28, 28, 28, 28, 28, 28, 12},
	{29, 75, 75, 30}, {1, 2, 2, 2}, {1, 1, 29, 75, 47, 2}, {1, 3}, {33, 2}, {1, 1, 29, 75, 55, 10}, {1, 11, 10},
	{1, 34}};
}
