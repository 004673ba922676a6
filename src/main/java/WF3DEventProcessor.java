import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

public class WF3DEventProcessor {
	protected WF3DNode hitNode = null;
	private Browser browser;

	protected double time;
	protected WF3DScene scene;

	protected EventState eventState = new EventState();

	public float smoothing = 0.0f;
	public boolean redrawRequested; // for animation

	private Vector dirtyFields = new Vector();

	private Vector pendingFields = new Vector();

	private boolean routingNeeded = true; // set when fields changed this frame

	private float smoothMoveX, smoothMoveY, smoothMoveZ;

	private float smoothRotX, smoothRotY, smoothRotZ;

	private float targetMoveX, targetMoveY, targetMoveZ;

	private float targetRotX, targetRotY, targetRotZ;

	private boolean hasMotion; // true if the view moved this frame

	private boolean timeChanged;

	protected WF3DNode dragSensor;

	protected boolean pointerOver;

	private float[] startMatrix = new float[16]; // saved view when transition
													// started

	private float[] targetMatrix = new float[16]; // final view position of
													// transition

	private float startFieldValue, targetFieldValue; // saved fieldOfView at
														// transition start and
														// end

	private double transitionStart = 0; // time @ start of transition

	private WF3DM indexPool; // for allocating index arrays

	private int[][] vertexFaces; // per vertex: count in [0], then entries

	public WF3DEventProcessor(Browser b) {
		browser = b;
		indexPool = new WF3DM(0);
	}

	/** queue mouse event to be processed during frame */
	public void handleMouse(MouseEvent e) {
		eventState.queueMouseEvent(e);
	}

	/** queue keyboard event to be processed during frame */
	public void handleKey(KeyEvent e) {
		eventState.queueKeyEvent(e);
	}

	/**
	 * returns true if a sensor is being dragged or the pointer is over a
	 * sensor
	 */
	public boolean isActive() {
		return pointerOver || dragSensor != null;
	}

	/**
	 * true if fields changed this frame or the scene flags request another
	 * frame
	 */
	public boolean needsRedraw() {
		// Reads scene, so it needs an earlier processFrame call.
		return (routingNeeded || scene.viewMoving || scene.loading || scene.inTransition);
	}

	/**
	 * true if the view moved during the last frame.
	 */
	public boolean isMoving() {
		return hasMotion;
	}

	/** called to process events for a single frame */
	public void processFrame(WF3DScene scene, double theTime) { /*
																 * time here is
																 * CURRENT frame
																 * time
																 */

		time = theTime;
		this.scene = scene;

		// Per-frame flags are reset before any stage can set them.
		redrawRequested = false; // assume none at this time
		routingNeeded = false;
		hasMotion = false;
		timeChanged = false;

		scene.geometryChanged = false;
		scene.sensorCursor = -1;

		pointerOver = false;

		smoothing = scene.getNode(2).getFloat(2);

		// read in native events
		eventState.processEvents();

		// Sensors and timers run before propagateFields, so the fields they set are in place when
		// dirty fields are collected.
		updateSensors(scene);

		// startup timer events
		startTimers(scene);

		propagateFields();

		updateCoordinates(scene);

		// Locked after updateCoordinates, which reads this lock, so an unlock affects a single
		// frame.
		scene.getField(8).locked = true;

		// consume navigation keys and mouse events

		int key = 20;

		int[] nav = scene.getNode(2).getIntArray(6);

		int keyButton = 3;

		// nav[20] matched against the whole combined state selects the animate binding; otherwise
		// the loop tries nav[2], nav[1], nav[0] and leaves keyButton at -1 if none is pressed.
		if (eventState.getCombinedState() == nav[20])
			keyButton = 20;
		else // check if it is any pressed key
			while (--keyButton >= 0 && !eventState.isState(nav[keyButton]))
				;

		// if key did not match then use it as a mouse button state override
		if (keyButton < 0) {
			// Later matches win, so button binding 2 overrides 1 and 0.
			if (eventState.matchesButtons(nav[0]))
				keyButton = 0;
			if (eventState.matchesButtons(nav[1]))
				keyButton = 1;
			if (eventState.matchesButtons(nav[2]))
				keyButton = 2;
		}

		// find the navigation key that matches
		for (key = 20; --key >= 3;) {
			// Keys are tried from nav[19] down to nav[3]; with no match key ends at 2, which
			// applyNavKey ignores.
			if (nav[key] == 0)
				continue; // ignore empty keys

			if (eventState.matchesKey(nav[key]))
				break;
		}

		// change navigation mode
		if (key >= 0xf) {
			// Keys 15 to 18 select modes 1, 2, 4 and 8; key 19 masks to 0.
			scene.navMode = (1 << (key - 0xf)) & 0xf;
		}

		// determine if should animate
		if (keyButton == 20 || (eventState.isReleased() && eventState.matchesKey(nav[20])))
			redrawRequested = true;

		// interpret mode

		if (scene.navMode == 16) {
			key = -1;
			keyButton = -1; // no navigation
		} else if (scene.navMode == 8) {
			redrawRequested = true;
			key = -1;
			keyButton = -1;

		} else {
			applyNavKey(key, 10.0f);

			// mouse motion mode taken from the navigation mode
			if (scene.navMode != 0) {
				// Modes 1, 2 and 4 map to mouse buttons 0, 1 and 2, and only while the left
				// button is down.
				keyButton = scene.navMode >> 1;

				if (!eventState.isLeftButton())
					keyButton = -1;
			}
		}

		// no navigation during a viewpoint transition
		if (scene.inTransition) {
			key = -1;
			keyButton = -1;
		}

		// apply movement(mouse drag) or rotation
		if (scene.getNode(2).getString(3).equals("EXAMINE")) {
			if (keyButton == 0)
			{
				targetMoveZ += eventState.getDeltaY();
			} else if (keyButton == 1)
			{
				targetMoveX = targetMoveX + eventState.getDeltaX();
				targetMoveY = targetMoveY + eventState.getDeltaY();
			} else if (keyButton == 2) // rotate
			{
				targetRotX = targetRotX + eventState.getDeltaY() * 0.50f;
				targetRotY = targetRotY + eventState.getDeltaX() * 0.50f;
			}
		} else {
			if (keyButton == 0) // move along z; rotate around Y
			{
				targetMoveZ += eventState.getDeltaY();

				targetRotY = targetRotY - eventState.getDeltaX() * 0.50f;
			} else if (keyButton == 2) // free look; rotate around YX
			{
				targetRotX = targetRotX - eventState.getDeltaY() * 0.50f;
				targetRotY = targetRotY - eventState.getDeltaX() * 0.50f;
			} else if (keyButton == 1) {
				targetMoveX = targetMoveX + eventState.getDeltaX();
			}
		}

		// now we have all the deltas, so update the camera
		scene.applyTransformToChildren();
		updateViewpoint();

		// Target deltas last one frame; only the smoothed values carry motion on.
		targetRotZ = 0; // reset rotation changes
		targetRotY = 0;
		targetRotX = 0;
		targetMoveZ = 0;
		targetMoveY = 0;
		targetMoveX = 0;

		// While the view moves, field 3 is set every frame. On the first still frame it is set
		// once more, and viewMoving then drops unless a multi-click is pending.
		if (hasMotion) {
			scene.viewMoving = true;
			scene.getField(3).set();
		} else {
			if (scene.viewMoving) {
				scene.getField(3).set();
			}
			if (!eventState.isMultiClick())
				scene.viewMoving = false;
		}

		// update view transition
		if (scene.inTransition) {
			animateViewpoint();
		}

		if (scene.geometryChanged || timeChanged) {
			scene.getNode(5).getField(27).locked = false;
		}

		// lock fields for next pass

		Enumeration e = pendingFields.elements();

		while (e.hasMoreElements())
			((WF3DField) e.nextElement()).locked = true;

		pendingFields.removeAllElements(); // don't need them anymore
	}

	/**
	 * interpret a key as navigation, possibly changing the navigation mode
	 */
	protected void applyNavKey(int key, float speed) {
		if (key >= 0xf)
			scene.navMode = (1 << (key - 0xf)) & 0xf;

		if (key == 5)
			targetMoveX -= speed;
		if (key == 6)
			targetMoveX += speed;
		if (key == 7)
			targetMoveY -= speed;
		if (key == 8)
			targetMoveY += speed;
		if (key == 3)
			targetMoveZ -= speed;
		if (key == 4)
			targetMoveZ += speed;
		if (key == 9)
			targetRotX += speed;
		if (key == 10)
			targetRotX -= speed;
		if (key == 11)
			targetRotY += speed;
		if (key == 12)
			targetRotY -= speed;
		if (key == 13)
			targetRotZ += speed;
		if (key == 14)
			targetRotZ -= speed;
	}

	/**
	 * smooths camera motion then applies it to the viewpoint
	 */
	public void updateViewpoint() {
		// Exponential smoothing: with smoothing 0.5, a target of 10 after 0 gives 5, then 2.5 once
		// the target drops back to 0. Smoothing 0 follows the target directly.
		smoothRotX = targetRotX * (1 - smoothing) + smoothRotX * smoothing;
		smoothRotY = targetRotY * (1 - smoothing) + smoothRotY * smoothing;
		smoothRotZ = targetRotZ * (1 - smoothing) + smoothRotZ * smoothing;

		// Small remainders snap to 0 so the decay ends and hasMotion can turn false.
		if (Math.abs(smoothRotX) < 0.03)
			smoothRotX = 0;
		if (Math.abs(smoothRotY) < 0.03)
			smoothRotY = 0;
		if (Math.abs(smoothRotZ) < 0.03)
			smoothRotZ = 0;

		smoothMoveX = targetMoveX * scene.getFloat(13) * (1 - smoothing) + smoothing * smoothMoveX;
		smoothMoveY = targetMoveY * scene.getFloat(13) * (1 - smoothing) + smoothing * smoothMoveY;
		smoothMoveZ = targetMoveZ * scene.getFloat(12) * (1 - smoothing) + smoothing * smoothMoveZ;

		if (Math.abs(smoothMoveX) < 0.03)
			smoothMoveX = 0;
		if (Math.abs(smoothMoveY) < 0.03)
			smoothMoveY = 0;
		if (Math.abs(smoothMoveZ) < 0.03)
			smoothMoveZ = 0;

		if (smoothMoveX == 0 && smoothMoveY == 0 && smoothMoveZ == 0 && smoothRotX == 0 && smoothRotY == 0
				&& smoothRotZ == 0)
			// return if no motion
			return;

		hasMotion = true;

		String navType = scene.getNode(2).getString(3);

		if (navType.equals("EXAMINE")) {
			// The rotation becomes a unit axis and an angle of length/50: (3, 4, 0) turns by 0.1
			// about (0.6, 0.8, 0).
			float scale = WF3DM.inverseVectorLength(smoothRotX, smoothRotY, smoothRotZ);

			if (scale != 0)
				scene.viewpointRotN(smoothRotX * scale, smoothRotY * scale, smoothRotZ * scale, 1 / (scale * 50));

			scene.viewpointMove(smoothMoveX / 5, -smoothMoveY / 5, -smoothMoveZ / 5);
		} else if (navType.equals("WALK")) {
			scene.viewpointRotN(1, 0, 0, -smoothRotX / 50);
			scene.viewpointRotN(0, 1, 0, -smoothRotY / 50);
			if (smoothMoveX != 0 || smoothMoveY != 0 || smoothMoveZ != 0)
				scene.viewpointMove(-smoothMoveX / 5, -smoothMoveY / 5, -smoothMoveZ / 5);
		}
	}

	/*
	 * Updates pointer sensors bottom up. Returns true if the pointer hit this
	 * subtree and no sensor at this level took the hit.
	 */
	protected boolean updateSensors(WF3DNode object)
	{
		boolean hit = false;

		// In navMode 16 every node reports a hit and no sensor is updated.
		if (scene.navMode == 16)
			return true;

		// The measure node counts as a hit and its subtree is skipped.
		if (object.equals(scene.pickedShape))
			return true;

		boolean leafSensor = false;

		WF3DNode[] nodes = object.getChildren();

		for (int i = 0; i < nodes.length; i++) {
			if (updateSensors(nodes[i]))
				hit = true;
		}

		if (object.type == 0) {
			if (hit)
			{
				object.getField(6).set(true);

				pointerOver = true;

				leafSensor = true;

				if (object.getString(1) != null)
				{
					browser.showStatus(object.getString(1));

				}

				if (dragSensor == null && eventState.isPressed()) {
					browser.setParameters(object.getStringArray(3), object.getStringArray(2));
				}
			}
		}

		for (int i = 0; i < nodes.length; i++) {
			WF3DNode iobject = nodes[i];

			if (iobject.type == 49 && iobject.getBoolean(0) /* on */) {
				if (hit)
				{
					scene.sensorCursor = iobject.getInt(7);
				}

				// While a drag is active only the dragged sensor is updated; the continue also
				// skips setting leafSensor.
				if (dragSensor != null) {
					if (dragSensor != iobject) {
						continue;
					}

					pointerOver = hit;

					// On release the time goes to field 6 if the pointer is still over the sensor;
					// otherwise field 5 is cleared.
					if (eventState.isReleased()) {
						iobject.getField(4).set(false); // no longer active

						dragSensor = null;

						if (hit) {
							iobject.getField(6).set(time);
						} else {
							iobject.getField(5).set(false);
						}
					}
				} else if (hit) {
					pointerOver = true;

					if (!iobject.getBoolean(5))
						iobject.getField(5).set(true);

					if (eventState.isPressed()) {
						dragSensor = iobject; // sensor is active
						iobject.getField(4).set(true);
					}
				} else {
					if (iobject.getBoolean(5))
						iobject.getField(5).set(false);
				}

				if ((hit && eventState.hasMoved()) || dragSensor == iobject) {
					// hitData 0–2 go to float array 2, 3–5 to array 1 and 6–7 to array 3;
					// each array is filled in place and then set.
					System.arraycopy(scene.hitData, 0, iobject.getFloatArray(2), 0, 3);
					iobject.getField(2).set(iobject.getFloatArray(2));

					System.arraycopy(scene.hitData, 3, iobject.getFloatArray(1), 0, 3);
					iobject.getField(1).set(iobject.getFloatArray(1));

					iobject.getFloatArray(3)[0] = scene.hitData[6];
					iobject.getFloatArray(3)[1] = scene.hitData[7];

					iobject.getField(3).set(
							iobject.getFloatArray(3));
				}

				leafSensor = true;
			}
		}

		if (hit && !leafSensor) {
			return true;
		}

		return false;
	}

	// event stuff

	private void collectDirtyFields(WF3DNode node) {
		for (int i = 0; i < node.fieldCount; i++) {
			// add all dirty fields to dirty list
			if (node.getField(i).dirty)
				markDirty(node.getField(i));

			// recurse into node-valued fields
			if (node.getField(i).type == 3 || node.getField(i).type == 14) {
				for (int j = 0; j < node.getNodeArray(i).length; j++) {
					if (node.getNodeArray(i)[j] != null) {
						collectDirtyFields(node.getNodeArray(i)[j]);
					}
				}
			}
		}
	}

	/**
	 * Adds a field at most once per propagateFields pass and clears its dirty flag, so neither
	 * collectDirtyFields nor a route can list it again.
	 */
	private void markDirty(WF3DField f) {
		if (dirtyFields.indexOf(f) < 0) {
			dirtyFields.addElement(f);
			f.dirty = false;
		}
	}

	/**
	 * add all dirty fields in a scene in to the dirty fields list and propogate
	 * their updates through the routes
	 */
	private void propagateFields() {
		dirtyFields.removeAllElements(); // reset vector

		collectDirtyFields(scene); // build dirty fields vector

		// dirtyFields.size() is re-read on every pass, so fields that markDirty appends during
		// routing are handled in this same loop. markDirty never adds a field twice, so each field
		// is processed at most once per call, which is what ends routing loops.
		for (int index = 0; index < dirtyFields.size(); index++) {
			WF3DField field = (WF3DField) dirtyFields.elementAt(index);
			WF3DNode bnode = field.parent;

			// interpolators react to their first field directly
			if (WF3DNode.isInterpolator(bnode.type) && field.index == 0) {
				interpolateField(field);
			}

			if (bnode.type == 25 && field.index == 5) {
				timeChanged = true;
			}

			if (bnode.type == 50)
				scene.geometryChanged = true;

			if (bnode.type == 10)
				scene.geometryChanged = true;

			if (bnode.childFieldIndex() == field.index)
				scene.geometryChanged = true;

			// binding a viewpoint sets up the view transition
			if (bnode.type == 51 && field.index == 6) {
				if (field.getBoolean()) {
					// Only 12 floats are copied; elements 12–14 serve as output space for
					// transformPoint in animateViewpoint.
					System.arraycopy(scene.computeViewTransform(), 0, startMatrix, 0, 12); // save
																							// current
																							// view
					startFieldValue = scene.getNode(3).getFloat(0);

					if (scene.inTransition) // continue from the previous target
					{
						scene.getNode(3).getField(0).set(targetFieldValue);
					}

					scene.inTransition = false;

					scene.setViewpoint(bnode);

					System.arraycopy(
							scene.computeViewTransform(),
							0,
							targetMatrix,
							0,
							12); // compute destination view matrix

					targetFieldValue = bnode.getFloat(0);

					smoothRotZ = 0;
					smoothRotY = 0;
					smoothRotX = 0;
					smoothMoveZ = 0;
					smoothMoveY = 0;
					smoothMoveX = 0;

					if (bnode.getBoolean(15)) // animated transition
					{
						scene.inTransition = true; // start animation of viewpoint
						transitionStart = time;
						field.dirty = false;
					} else {
						transitionStart = 0;
						markDirty(field);
					}
				} else
				{
					markDirty(field);
				}
			}

			// Every field except field 5 of a type 49 node with no routes counts as a change
			// needing a redraw.
			if (bnode.type != 49 || field.index != 5 || field.routeCount() != 0) {
				routingNeeded = true;
			}

			applyFieldEvent(bnode, field);

			// pass it routes that start here
			for (int i = 0; i < field.routeCount(); i++) {
				WF3DField tfield = field.getRoute(i);

				// Routed values on timers are applied through updateTimer's rules instead of being
				// copied directly.
				if (tfield.parent.type == 48) { // special case
												 // timers
					updateTimer(tfield.parent, tfield.index, field, time);
				} else {
					tfield.set(field); // may cause more fields to be
										// dirty(routing loop)
				}

				// The target joins this pass's list, so its own routes fire later in the loop.
				markDirty(tfield);
			}
		}

		browser.postMessage(dirtyFields);
	}

	/**
	 * process some field events based on the semantics of the field's parent
	 * node
	 */
	private void applyFieldEvent(WF3DNode bnode, WF3DField field) {
		// Field 3 or field 1 fires according to field 0, and field 2 gets its negation.
		if (bnode.type == 58 && field.index == 0) {
			if (bnode.getBoolean(0))
			{
				bnode.getField(3).set(true);
				markDirty(bnode.getField(3));
			} else
			{
				bnode.getField(1).set(true);
				markDirty(bnode.getField(1));
			}

			bnode.getField(2).set(
					!bnode.getBoolean(0));
			markDirty(bnode.getField(2));
		}

		if (bnode.type == 59) {
			int index = 0;
			float t = bnode.getFloat(2);
			float[] keys = bnode.getFloatArray(3);

			// match key to value
			while (!(t <= keys[index])) {
				index++;
				if (index == keys.length) {
					index = keys.length - 1;
					break;
				}
			}

			if (field.index == 0) // next key
			{
				index++;
				if (index >= keys.length)
					index = 0;

				float v = keys[index];
				bnode.getField(2).set(v);
			}

			if (field.index == 1) // previous key
			{
				index--;
				if (index <= -1)
					index = keys.length - 1;

				float v = keys[index];
				bnode.getField(2).set(v);
			}

			if (field.index == 2 || field.index == 0 || field.index == 1) // next/prev
																			// key
																			// or
																			// new
																			// value
			{
				bnode.getField(5).set(bnode.getBooleanArray(4)[index]); // set bool value according to map

				markDirty(bnode.getField(5));
			}
		}

		if (bnode.type == 60 && field.index == 0 && field.getBoolean())
		{
			bnode.getField(1).set(!bnode.getBoolean(1)); // toggle
			markDirty(bnode.getField(1));
		}

		if (bnode.type == 61 && field.index == 0) {
			bnode.getField(1).set(true);
			markDirty(bnode.getField(1));
		}

		if (bnode.type == 62) {
			int index = 0;
			float t = bnode.getFloat(2);
			float[] keys = bnode.getFloatArray(3);

			// match key to value
			while (t > keys[index]) {
				index++;
				if (index == keys.length) {
					index = keys.length - 1;
					break;
				}
			}

			if (field.index == 0) // next key
			{
				index++;
				if (index == keys.length)
					index = 0;

				float v = keys[index];
				bnode.getField(2).set(v);
			}

			if (field.index == 1) // previous key
			{
				index--;
				if (index == -1)
					index = keys.length - 1;

				float v = keys[index];
				bnode.getField(2).set(v);
			}

			if (field.index == 2 || field.index == 0 || field.index == 1) // next/prev
																			// key
																			// or
																			// new
																			// value
			{
				int value = bnode.getIntArray(4)[index];

				bnode.getField(5).set(value); // set value according to map
				markDirty(bnode.getField(5));
			}
		}

		if (bnode.type == 63 && field.index == 0) {
			bnode.getField(2).set(bnode.getInt(1));
			markDirty(bnode.getField(2));
		}

		if (bnode.type == 64 && field.index == 0) {
			bnode.getField(1).set(time);
			markDirty(bnode.getField(1));
		}
	}

	/*
	 * Evaluates an interpolator for its new fraction
	 */

	private void interpolateField(WF3DField field) {
		int index = 0;

		float fraction = field.parent.getFloat(field.index); // new fraction

		float[] keys = field.parent.getFloatArray(1);

		if (keys.length <= 0) {
			return;
		}

		// Stops at the first key not below fraction, or at keys.length when fraction exceeds every
		// key.
		while (fraction > keys[index]) // find bounding pair of fraction
		{
			index++;
			if (index == keys.length)
				break;
		}

		// Renormalizes to the fraction between the bounding keys: keys {0, 0.5, 1} and fraction
		// 0.75 give index 2 and a local fraction of 0.5. Index 0 and index keys.length mean before
		// the first or after the last key and hold the end values.
		if (index > 0 && index < keys.length) {
			fraction = (fraction - keys[index - 1]) / (keys[index] - keys[index - 1]);
		}

		// colour type interpolated

		if (field.parent.type == 8) {
			int[] rgb = field.parent.getIntArray(2);

			int value;

			if (index == 0) {
				value = rgb[0];
			} else if (index == keys.length) {
				value = rgb[index - 1];
			} else {
				// The blend weight is the local fraction scaled to 0..255.
				value = WF3DM.blendPixels((int) (255 * fraction), rgb[index], rgb[index - 1]);
			}

			field.parent.getField(3).set(value); // interpolated value
		} else // normal float array field
		{
			float[] values = field.parent.getFloatArray(2);

			// values hold one equal-sized group per key, e.g. 3 keys and 9 values give groups of
			// 3.
			int groupSize = values.length / keys.length;

			float[] result = field.parent.getFloatArray(3);

			// The output array is reused when its size matches, so the same array is written and
			// set again.
			if (result == null || result.length != groupSize) {
				result = new float[groupSize];
			}

			if (index == 0) // at beginning?
			{
				System.arraycopy(values, 0, result, 0, groupSize);
			} else if (index == keys.length) // at end?
			{
				System.arraycopy(values, (index - 1) * groupSize, result, 0, groupSize); // and
																							// offset
			}
			// interpolate
			else {
				// The orientation offsets assume four values per key.
				if (field.parent.type == 30) // orientation: quaternion slerp
				{
					WF3DM.slerpQuaternion(
							fraction,
							values,
							4 * (index - 1),
							values,
							4 * index,
							result);
				} else // regular lerp interpolation
				{
					for (int i = 0; i < groupSize; i++) {
						result[i] = (1 - fraction) * values[groupSize * (index - 1) + i] + fraction
								* values[groupSize * index + i];
					}
				}
			}

			field.parent.getField(3).set(result); // interpolated array
		}
	}

	// TIMERS

	protected void updateTimer(WF3DNode timer, int fieldIndex, WF3DField tfield, double theTime) {
		// fieldIndex -1 is the per-frame tick from startTimers; any other value names the timer
		// field a route is writing, with tfield as the source.
		double cycleInterval = timer.getDouble(0);
		boolean isActive = timer.getBoolean(7);
		double startTime = timer.getDouble(3);
		double stopTime = timer.getDouble(4);

		// cycles counts elapsed intervals: start 10, interval 2 and time 15 give 2.5, a fraction
		// of 0.5 and a counter in field 9 of 3.
		double cycles = (theTime - startTime) / cycleInterval;

		if (isActive) {
			if (fieldIndex == 4) // stopTime
			{
				stopTime = tfield.parent.getDouble(tfield.index);

				if (stopTime > startTime)
				{
					timer.getField(4).set(tfield); // route to my stop time

					// A stop time already in the past is clamped to now and the call continues as
					// a tick, so the timer stops in this same call.
					if (stopTime < theTime) // past?
					{
						stopTime = theTime;
						fieldIndex = -1;
					}
				}
			} else if (fieldIndex == 2)
			{
				timer.getField(2).set(tfield);

				// Turning looping off ends the run at the end of the current cycle: with cycles
				// 2.5, start 10 and interval 2 it stops at 16.
				if (timer.getBoolean(2) == false) // if not looped then cut off
													// stop time now
					timer.getField(4).set(startTime + cycleInterval * Math.ceil(cycles));
			} else if (fieldIndex == 1) // enable
			{
				timer.getField(fieldIndex).set(tfield);
			}
		} else if (fieldIndex >= 0)
		{
			timer.getField(fieldIndex).set(tfield);
		}

		// run timer
		if (fieldIndex == -1 && timer.getBoolean(1))
		{
			boolean loop = timer.getBoolean(2);

			// A stop time not after the start means no set stop: a looping timer runs on, and any
			// other lasts one cycle.
			if (stopTime <= startTime) {
				if (loop)
					stopTime = 1.0e99; // effectively never stops
				else
					stopTime = startTime + cycleInterval;
			}

			if (!isActive) {
				if (theTime >= startTime && theTime < stopTime) {
					timer.getField(7).set(true);
					isActive = true;

					if (loop)
					{
						// A looping timer restarts its cycle count at the moment it activates.
						startTime = theTime;
						timer.getField(3).set(startTime);
						cycles = 0;
					}
				}
			}

			float cycleFraction = (float) (cycles - Math.floor(cycles));

			// Exactly at a cycle boundary the fraction reports 1 rather than 0, except at
			// startTime itself.
			if (cycleFraction == 0 && theTime > startTime)
				cycleFraction = 1;

			if (isActive) {
				if (theTime >= stopTime) // stop?
				{
					timer.getField(7).set(false);
					// Time is clamped to stopTime and the fraction forced to 1, so the last output
					// lands on the end.
					theTime = stopTime;
					cycleFraction = 1;
				}

				timer.getField(8).set(theTime);
				timer.getField(6).set(cycleFraction);

				if (loop)
				{
					if (timer.getInt(9) <= (int) cycles) // counter just changed?
						timer.getField(5).set((int) cycles * cycleInterval + startTime);
				}

				timer.getField(9).set(1 + (int) cycles); // cycle counter
			}
		}
	}

	/*
	 * Moves the viewpoint from startMatrix towards targetMatrix while a
	 * viewpoint transition runs.
	 */

	private void animateViewpoint() {

		WF3DNode viewpoint = scene.getNode(3);

		/* first frame: restore the starting view */
		if (time == transitionStart) {
			System.arraycopy(startMatrix, 0, viewpoint.worldMatrix, 0, 12);
			viewpoint.getField(0).set(startFieldValue);
			return;
		}

		// Every frame starts again from the target view and is rotated back toward the start by
		// the part of the transition still to go.
		System.arraycopy(targetMatrix, 0, viewpoint.worldMatrix, 0, 12);

		// The speed grows with elapsed time times 100 times viewpoint field 16. Dividing it by the
		// distance between the two positions gives the fraction done, e.g. 25 over a distance of
		// 50 gives 0.5. If the positions coincide, distmvp is infinite and the caps below decide.
		float rotationSpeed = (float) (time - transitionStart) * (100.0f * viewpoint.getFloat(16));

		double m1 = targetMatrix[3];
		double m2 = targetMatrix[7];
		double m3 = targetMatrix[11];

		double p1 = startMatrix[3];
		double p2 = startMatrix[7];
		double p3 = startMatrix[11];

		// The same speed measured against the larger distance from the origin; below it becomes
		// the rotation limit.
		double distrpn = rotationSpeed / Math.max(Math.sqrt(m1 * m1 + m2 * m2 + m3 * m3), Math.sqrt(p1 * p1 + p2 * p2 + p3
				* p3));

		double dd1 = (m1 - p1);
		double dd2 = (m2 - p2);
		double dd3 = (m3 - p3);

		double distmvp = rotationSpeed / Math.sqrt(dd1 * dd1 + dd2 * dd2 + dd3 * dd3);

		// fraction of the transition done
		float angToMove = (float) distmvp;

		// compare the transformed y axes, then the z axes

		WF3DM.transformPoint(0, 1, 0, targetMatrix, false);
		WF3DM.transformPoint(0, 1, 0, startMatrix, false);

		double tx = targetMatrix[12];
		double ty = targetMatrix[13];
		double tz = targetMatrix[14];
		double sx = startMatrix[12];
		double sy = startMatrix[13];
		double sz = startMatrix[14];

		double angd1 = tx * sx + ty * sy + tz * sz;

		double angd2;
		WF3DM.transformPoint(0, 0, 1, targetMatrix, false);
		WF3DM.transformPoint(0, 0, 1, startMatrix, false);

		double angd3 = (targetMatrix[12] * startMatrix[12] + targetMatrix[13] * startMatrix[13] + targetMatrix[14]
				* startMatrix[14]);

		// Elements 12–14 now hold the transformed z axes. The axis pair with the smaller angle
		// between start and target is rotated; the larger angle divides distrpn into angd2, the
		// cap on angToMove.
		if (angd1 < angd3)
		{
			tx = targetMatrix[12];
			ty = targetMatrix[13];
			tz = targetMatrix[14];
			sx = startMatrix[12];
			sy = startMatrix[13];
			sz = startMatrix[14];
			angd2 = distrpn / Math.abs(Math.acos(angd1));
			angd1 = angd3;
		} else {
			angd2 = distrpn / Math.abs(Math.acos(angd3));
		}

		// angToMove ends as the smallest of the position fraction, angd2 and 1.
		if (angToMove > angd2)
			angToMove = (float) angd2;
		if (angToMove > 1)
			angToMove = 1.0f;

		// rotate towards the start orientation - use dot and cross product

		if (angd1 < 1)
		{
			// Rotating by the remaining share of the angle: at angToMove 0 the axes match the
			// start, at 1 they stay at the target.
			double angle = (1 - angToMove) * Math.acos(angd1); // find motion
																// angle

			if (angle != 0) // if no change then don't bother
			{
				// compute cross and get axis of rotation

				double x1 = ty * sz - tz * sy;
				double y1 = tz * sx - tx * sz;
				double z1 = tx * sy - ty * sx;

				// rotate around axis

				double x3 = Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1);
				if (x3 != 0)
					WF3DM.rotateMatrix(
							viewpoint.worldMatrix,
							0,
							0,
							0,
							(float) (x1 / x3),
							(float) (y1 / x3),
							(float) (z1 / x3),
							(float) angle);
			}
		}

		// now rotate from current matrix

		WF3DM.transformPoint(1, 0, 0, viewpoint.worldMatrix, false);
		WF3DM.transformPoint(1, 0, 0, startMatrix, false);

		// This second pass aligns the x axes of the current and start views in the same way.
		double vx = viewpoint.worldMatrix[12];
		double vy = viewpoint.worldMatrix[13];
		double vz = viewpoint.worldMatrix[14];
		double rx = startMatrix[12];
		double ry = startMatrix[13];
		double rz = startMatrix[14];

		double ang3 = vx * rx + vy * ry + vz * rz;

		if (ang3 < 1)
		{
			double angle = (1 - angToMove) * Math.acos(ang3); // find motion
																// angle

			if (angle != 0) // if no change then don't bother
			{
				// compute cross and get axis of rotation

				double x1 = vy * rz - vz * ry;
				double y1 = vz * rx - vx * rz;
				double z1 = vx * ry - vy * rx;

				// rotate around axis

				double x3 = Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1);
				if (x3 != 0)
					WF3DM.rotateMatrix(
							viewpoint.worldMatrix,
							0,
							0,
							0,
							(float) (x1 / x3),
							(float) (y1 / x3),
							(float) (z1 / x3),
							(float) angle);
			}
		}

		if (scene.getNode(2).getString(3).equals("WALK")) {
			// In WALK mode positions are interpolated on inverted matrices; the second inversion
			// restores all three, so startMatrix and targetMatrix keep their form for the next
			// frame.
			WF3DM.invertMatrix(viewpoint.worldMatrix);
			WF3DM.invertMatrix(startMatrix);
			WF3DM.invertMatrix(targetMatrix);
		}

		// interpolate the position linearly

		viewpoint.worldMatrix[3] = startMatrix[3] + (targetMatrix[3] - startMatrix[3])
				* angToMove;
		viewpoint.worldMatrix[7] = startMatrix[7] + (targetMatrix[7] - startMatrix[7])
				* angToMove;
		viewpoint.worldMatrix[11] = startMatrix[11] + (targetMatrix[11] - startMatrix[11])
				* angToMove;

		if (scene.getNode(2).getString(3).equals("WALK")) {
			WF3DM.invertMatrix(viewpoint.worldMatrix);
			WF3DM.invertMatrix(startMatrix);
			WF3DM.invertMatrix(targetMatrix);
		}

		// change viewpoint fieldOfView

		viewpoint.getField(0).set(startFieldValue + (targetFieldValue - startFieldValue) * angToMove);

		// turn off animation at end

		if (angToMove == 1) {
			// angToMove reaches exactly 1.0f only through the caps above.
			scene.inTransition = false;
			transitionStart = 0;

			WF3DM.setIdentity(((WF3DNode) scene.getNode(3)).localMatrix);

			viewpoint.getField(6).set(false); // finish the navigation
		}
	}

	/*
	 * Depth-first search of the scene for timers, giving each a frame update.
	 */

	private void startTimers(WF3DNode object) {
		if (object.type == 48) {
			updateTimer(object, -1, null, time);
		}

		// recurse into children
		WF3DNode[] nodes = object.getChildren();

		for (int i = 0; i < nodes.length; i++) {
			startTimers(nodes[i]);
		}
	}

	/*
	 * updates normals and texture/normal indices of shapes whose coordinates
	 * changed
	 */

	private void updateCoordinates(WF3DNode objectNode) {
		if (objectNode.type == 52) {
			boolean setToggle = true;

			if (objectNode.getBoolean(5))
			{
				if (setToggle == false)
				{
					objectNode.getField(5).set(false);
					objectNode.getField(4).set(time);
				}
			} else if (setToggle == true) {
				if (objectNode.getBoolean(1))
				{
					objectNode.getField(5).set(true);
					objectNode.getField(3).set(time);
				}
			}
		}

		if (objectNode.type == 39) // is Shape Node
		{
			WF3DNode geometry = objectNode.getNode(1);

			if (geometry.type == 21) // is Node IndexedFaceSet
			{
				WF3DNode coordinate = geometry.getNode(1);
				float[] coords = coordinate.getFloatArray(0);

				int[] coordIndex = geometry.getIntArray(4);
				float[] faceNormals = geometry.getFloatArray(14);

				int[] vertexNormals = geometry.getIntArray(15);

				int[] normalIndex = geometry.getIntArray(16);

				if (coordIndex.length < 2)
					return; // no face--> ignore

				// compute normals as they have changed

				if (faceNormals.length == 0 || geometry.getNode(1).getField(0).locked == false) {
					faceNormals = computeNormals(coords, coordIndex, geometry.getBoolean(7), faceNormals);

					geometry.getField(14).set(faceNormals);
				}

				boolean adjacencyBuilt = false;

				WF3DField normalField = geometry.getNode(5).getField(0);

				if (normalField.getFloatArray().length > 0)
				{
					if (vertexNormals.length == 0 || normalField.locked == false)
					{
						pendingFields.addElement(normalField);

						vertexNormals = new int[normalField.getFloatArray().length];

						// Normals become 16-bit fixed point: 0.5 gives 32767.
						for (int i = 0; i < vertexNormals.length; i++)
							vertexNormals[i] = (int) (65535 * normalField.getFloatArray()[i]);

						int[] indices = geometry.getIntArray(11);

						// build indices from the coordinate indices if missing
						if (indices.length == 0)
						{
							// Without explicit texture indices, the coordinate indices are used,
							// vertex number only.
							indices = (int[]) WF3DM.growArray(indices, coordIndex.length, int.class);

							for (int i = 0; i < coordIndex.length; i++)
								indices[i] = coordIndex[i] & 0xffff;
						}

						geometry.getField(15).set(vertexNormals);
						geometry.getField(16).set(indices);
					}
				}
				else if (vertexNormals.length == 0 || scene.getField(8).locked == false || geometry.getField(9).locked == false
							|| (geometry.getNode(1).getField(0).locked == false & scene.getBoolean(11)))
				{
					float creaseAngle = geometry.getFloat(9);

					// A crease angle of 0 on the shape defers to the scene's value.
					if (creaseAngle == 0)
						creaseAngle = scene.getFloat(8);

					int[] indices = (int[]) WF3DM.growArray(normalIndex, coordIndex.length,
							int.class);

					vertexNormals = computeCreaseNormals(coords.length / 3, coordIndex, faceNormals,
							creaseAngle, indices, vertexNormals,
							geometry.getNode(1).getField(0).locked == false & scene.getBoolean(11));

					adjacencyBuilt = true;

					geometry.getField(15).set(vertexNormals); // assign computed normals
					geometry.getField(16).set(indices); // assign computed normal
														// index

					pendingFields.addElement(geometry.getField(9));
				}

				// build/update internal adjacencies

				if (((coordIndex[0]) >> 16) == (((coordIndex[1]) >> 16))) {
					// When crease normals were computed, computeCreaseNormals has already built
					// the adjacency.
					if (!adjacencyBuilt)
						buildAdjacency(coords.length / 3, coordIndex);

					numberEdges(coordIndex, coords.length / 3);
				}

				pendingFields.addElement(geometry.getNode(1).getField(0));
			}
		}

		// process all children
		WF3DNode[] nodes = objectNode.getChildren();

		for (int i = 0; i < nodes.length; i++) {
			updateCoordinates(nodes[i]);
		}
	}

	/*
	 * For each vertex, pairs the edges around it with matching edges and stores
	 * the pair's number in the upper 16 bits of the index entries.
	 */

	private void numberEdges(int[] coordIndex, int vertexCount) {
		int elements = coordIndex.length;

		// One slot per index entry bounds the number of distinct keys.
		int[] edgeKeys = WF3DM.tileInts(indexPool.ensureBuffer(elements), elements, 0);

		int keyCount = 0;

		for (int vertex = 0; vertex < vertexCount; vertex++) {
			int vertexKeysStart = keyCount;

			int[] edgeList = vertexFaces[vertex];

			int edgeCount = edgeList[0];

			for (int edge = 1; edge <= edgeCount; edge++) {
				int entry = edgeList[edge];

				// following corner of the face
				int neighbour = coordIndex[(entry & 3) != 2 ? entry + 1 : entry - 2] & 0xffff;

				if (vertex < neighbour)
				{
					// Packs both vertex numbers into one key, e.g. 3 and 7 give 0x30007. An edge
					// is keyed only from its lower-numbered end, so it is numbered once.
					int key = (vertex << 16) | neighbour;
					boolean matched = false;

					// Only keys stored since this vertex's first entry are searched, so the same
					// key met twice around one vertex reuses its number in the upper 16 bits of
					// coordIndex.
					for (int k = vertexKeysStart; k < keyCount; k++) {
						if (key == edgeKeys[k]) {
							coordIndex[entry] |= (k << 16);
							matched = true;
							break;
						}
					}

					if (!matched) {
						coordIndex[entry] |= keyCount << 16;
						edgeKeys[keyCount++] = key;
					}
				}

				// preceding corner of the face
				int other = (entry & 3) != 0 ? entry - 1 : entry + 2;

				neighbour = coordIndex[other] & 0xffff;

				if (vertex < neighbour) {
					int key = (vertex << 16) | neighbour;

					boolean matched = false;

					for (int k = vertexKeysStart; k < keyCount; k++) {
						if (key == edgeKeys[k]) {
							coordIndex[other] |= (k << 16);
							matched = true;
							break;
						}
					}

					if (!matched) {
						coordIndex[other] |= keyCount << 16;
						edgeKeys[keyCount++] = key;
					}
				}
			}

		}
	}

	// ROUTINES

	/* return face normals for faces of 4 index entries each */

	private static final float[] computeNormals(float[] coordinates, int[] indices, boolean ccw,
			float[] normal) {
		// Faces use four index entries each. Vertex numbers sit in the low 16 bits; the upper bits
		// hold pair numbers and are masked off.
		int size = indices.length / 4; // number of faces

		/* allocate normals array if needed */

		if (normal == null || normal.length < size * 3)
			normal = new float[size * 3]; /* 3 normal components per face */

		/* compute face normals ... */

		int normalIndex = 0;

		for (int i = 0; i < size; i++) {
			int start = 3 * (indices[i << 2] & 0xffff);
			int endl = 3 * (indices[(i << 2) + 1] & 0xffff);
			int endr = 3 * (indices[(i << 2) + 2] & 0xffff);

			// The normal is the cross product of edge start-to-endl with edge start-to-endr,
			// scaled to unit length; ccw false flips it.
			float i1 = coordinates[endr] - coordinates[start];

			float j1 = coordinates[endl] - coordinates[start];

			float i2 = coordinates[++endr] - coordinates[++start];

			float j2 = coordinates[++endl] - coordinates[start];

			float i3 = coordinates[++endr] - coordinates[++start];

			float j3 = coordinates[++endl] - coordinates[start];

			/* cross product */

			float x = i3 * j2 - i2 * j3;
			float y = i1 * j3 - i3 * j1;
			float z = i2 * j1 - i1 * j2;

			/* computed reciprocal length for vector */

			float c = WF3DM.inverseVectorLength(x, y, z);

			/* flip direction for clockwise faces */

			if (!ccw)
				c = -c;

			normal[normalIndex++] = x * c;
			normal[normalIndex++] = y * c;
			normal[normalIndex++] = z * c;
		}

		return normal;
	}

	/*
	 * allocate the per-vertex table if required and reset used entries
	 */

	private void initAdjacency(int vert) {
		if (vertexFaces == null) {
			vertexFaces = new int[vert][8];
		} else {
			// account for extra vertices
			if (vertexFaces.length < vert) {
				int[][] bigVertexFaces = new int[vert][];

				// Existing rows are kept; new rows start null.
				System.arraycopy(vertexFaces, 0, bigVertexFaces, 0, vertexFaces.length);

				vertexFaces = bigVertexFaces;
			}

			for (int i = 0; i < vert; i++)
			{
				vertexFaces[i] = WF3DM.tileInts(vertexFaces[i], vertexFaces[i] != null ? vertexFaces[i].length
						: 8, 0);
			}
		}
	}

	/* appends an index entry to a vertex's list, count kept in element 0 */

	private void addFaceToVertex(int vert, int edge) {
		int[] values = vertexFaces[vert]; // working pointer

		// The count lives in element 0, so a row of 8 holds 7 entries; the eighth entry doubles it
		// to 16.
		int index = ++values[0];

		// add more space to the end
		if (index >= values.length) {
			int[] bigvalues = new int[values.length << 1]; // let it be double

			System.arraycopy(values, 0, bigvalues, 0, values.length);

			vertexFaces[vert] = values = bigvalues; // assign grown
		}

		values[index] = edge; // store
	}

	private void buildAdjacency(int vert, int[] vi) {
		// build the lists
		initAdjacency(vert);

		// Entries come in groups of four: three corners and one unused slot. The loop's own
		// decrement skips the fourth slot, then each corner is filed under its vertex (low 16
		// bits) with its position in vi. For length 8 this adds 6, 5, 4, then 2, 1, 0.
		for (int index = vi.length; --index >= 0;) {
			addFaceToVertex(vi[--index] & 0xffff, index);
			addFaceToVertex(vi[--index] & 0xffff, index);
			addFaceToVertex(vi[--index] & 0xffff, index);
		}
	}

	// computes vertex normal indices and packed vertex normals from face
	// normals, smoothing across edges within the crease angle

	private int[] computeCreaseNormals(int verticesUsed, int[] positionIndices, float[] faceNormals,
			double radianCreaseAngle, int[] vertexNormalIndex, int[] oldNormals, boolean coordsAnimated) {
		// Three ints per output normal and at most one normal per index entry, so this size always
		// fits normalCount.
		int[] normals = (int[]) WF3DM.growArray(
				oldNormals, positionIndices.length * 3, int.class);

		buildAdjacency(verticesUsed, positionIndices);

		int normalCount = 0;

		boolean sharpEdges = radianCreaseAngle == 0;

		double minimumCosine;
		
		// A crease angle of a right angle or more accepts every neighbour (cosine -1); otherwise
		// e.g. 0.5 rad gives a minimum cosine of about 0.878.
		if (radianCreaseAngle >= Math.PI / 2)
			minimumCosine = -1;
		else
			minimumCosine = Math.cos(radianCreaseAngle);

		// coordsAnimated comes from updateCoordinates. When it is false, smoothing is used only if
		// some vertex has two faces that differ (dot below .99999) yet meet within the crease
		// angle; otherwise the per-face path is taken.
		if (!sharpEdges && !coordsAnimated) {
			sharpEdges = true;

			o: // test for acute creases
					for (int v = 0; v < verticesUsed; v++) // for each vertex
			{
				int[] vlist = vertexFaces[v];
				int count = vlist[0] + 1;

				// compare all with all faces
				for (int f = 1; f < count; f++) {
					// vlist entries are positions in the index array; dividing by four gives the
					// face, and three floats per face locate its normal.
					int triIndex = 3 * (vlist[f] >> 2);

					for (int nf = 1; nf < count; nf++) {
						int ntriIndex = 3 * (vlist[nf] >> 2);

						if (nf == f) // not with itself
							continue;

						// check matching angle
						double dot = (double) faceNormals[triIndex]
								* faceNormals[ntriIndex] + (double) faceNormals[triIndex + 1]
								* faceNormals[ntriIndex + 1] + (double) faceNormals[triIndex + 2]
								* faceNormals[ntriIndex + 2];

						if (dot < .99999)
							if (dot > minimumCosine) {
								sharpEdges = false;
								break o;
							}
					}
				}
			}
		}

		// compute individual normal for each face

		if (sharpEdges) {
			for (int v = 0; v < verticesUsed; v++) // for each vertex
			{
				int[] vlist = vertexFaces[v];
				int count = vlist[0] + 1;

				for (int f = 1; f < count; f++) // for all vertex' faces
				{
					int index = vlist[f];

					int triIndex = 3 * (index >> 2);

					// The bitwise complement marks an unshared face normal: ~0 is -1 and ~1 is -2,
					// so a negative entry means a single face and a non-negative one an averaged
					// normal.
					vertexNormalIndex[index] = ~normalCount;

					// Normals are stored as fixed point scaled by 65535, e.g. (0, 1, 0) becomes
					// (0, 65535, 0).
					normals[normalCount * 3] = (int) (faceNormals[triIndex] * 65535);

					normals[normalCount * 3 + 1] = (int) (faceNormals[triIndex + 1] * 65535);

					normals[normalCount * 3 + 2] = (int) (faceNormals[triIndex + 2] * 65535);

					normalCount++;
				}
			}
		} else // compute smooth normals (based on creases) for each vertex
		{
			for (int v = 0; v < verticesUsed; v++) { /* for all vertices */
				int[] vlist = vertexFaces[v];
				int count = vlist[0] + 1;

				// for all faces at this vertex

				for (int f = 1; f < count; f++) {
					double vx = 0;
					double vy = 0;
					double vz = 0;

					int index = vlist[f];

					int triIndex = 3 * (index >> 2);

					int totalNormals = 0;

					for (int nf = 1; nf < count; nf++) {
						int ntriIndex = 3 * (vlist[nf] >> 2);

						// check if it is matching angle

						if (nf != f) /* always include self */
						{
							double dot = (double) faceNormals[triIndex]
									* faceNormals[ntriIndex] + (double) faceNormals[triIndex + 1]
									* faceNormals[ntriIndex + 1] + (double) faceNormals[triIndex + 2]
									* faceNormals[ntriIndex + 2];

							if (dot < minimumCosine)
								continue;
						}

						vx += faceNormals[ntriIndex];
						vy += faceNormals[ntriIndex + 1];
						vz += faceNormals[ntriIndex + 2];

						totalNormals++;
					}

					double length = 65535;

					// A single contributor is already unit length and is flagged with ~normalCount; a
					// sum of several is renormalized before scaling.
					if (totalNormals == 1) {
						vertexNormalIndex[index] = ~normalCount;
					} else {
						vertexNormalIndex[index] = normalCount;
						length = length * (1 / Math.sqrt(vx * vx + vy * vy + vz * vz));
					}

					// compress to int[]

					normals[normalCount * 3] = (int) (vx * length);
					normals[normalCount * 3 + 1] = (int) (vy * length);
					normals[normalCount * 3 + 2] = (int) (vz * length);

					normalCount++;
				} // end for f faces
			} // end for v vertices
		}

		return normals;
	}
}
