/*
 * Acts as the scene root: it keeps routes and a definitions table, and drives camera navigation
 * from the bound viewpoint (child 3) and the navigation settings (child 2), whose string field 3
 * switches behavior on "EXAMINE" or "WALK". computeViewTransform builds the view matrix from the
 * viewpoint, yaw and pitch, and viewpointMove and viewpointRotN change those inputs. Outside
 * EXAMINE, viewpointMove checks each step with hasOccluder against shape geometry, starting from
 * savedX/savedY/savedZ, and either undoes the step or settles onto a floor found below through
 * maxHeight. The scene's own worldMatrix is overwritten as scratch space by these methods. Static
 * helpers reach viewers through SceneViewer.viewers.
 */
import java.awt.Font;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

public class WF3DScene extends WF3DNode {
  protected Vector       routes;
  protected Browser      browser;
  protected Hashtable    definitions;
  protected Vector       nodeList;
  protected int          coordBits;
  protected int          texCoordBits;
  protected boolean      viewMoving;
  protected boolean      geometryChanged;
  protected boolean      loading;
  protected int          sensorCursor;
  protected WF3DNode     pickedShape;
  protected WF3DNode     measureStartShape;
  protected float[]      measureStart = new float[8];
  protected float[]      hitData      = new float[8];
  protected float        yaw;
  protected float        pitch;
  /**
   * Negative (the default -1) skips the zoom step in computeViewTransform; 0 to 1 blends between
   * the viewpoint's field 13 (at 0) and field 12 (at 1) distances.
   */
  protected float        zoomFactor = -1;
  /**
   * Highest top of the floor triangles found under the eye during one walk step; it is reset to
   * -1e20 before each test, so any larger value means a floor was found.
   */
  private float          maxHeight;
  /**
   * Eye position in world space before the current walk step, read from the inverted view
   * transform; hasOccluder uses it as the start of the movement.
   */
  private float          savedX;
  private float          savedY;
  private float          savedZ;
  /**
   * Cleared by resetViewAngles so the first walk move after a viewpoint change captures a fresh
   * start position.
   */
  private boolean        positionSaved = false;
  protected boolean      inTransition;
  protected int          navMode;
  protected int          cursor;
  protected int          lineColor;
  protected int          textColor;
  protected int          borderColor;
  protected int          backgroundColor;
  protected Font         font;
  protected NumberFormat format;
  protected double       scaleFactor;
  /**
   * Twelve triangles, two per cube face, each as three corner indices into cubeCorners followed by
   * -1, the same four-slot layout hasOccluder reads from mesh indices.
   */
  int[]                  cubeFaceIndices = { 0, 1, 3, -1, 0, 3, 2, -1,
      4, 0, 2, -1, 4, 2, 6, -1, 5, 4, 6, -1, 5, 6, 7, -1, 1, 5, 7, -1, 1, 7,
      3, -1, 4, 5, 1, -1, 4, 1, 0, -1, 2, 3, 7, -1, 2, 7, 6, -1, };
  /**
   * One normal of three floats per triangle in cubeFaceIndices, in the same order; the two
   * triangles of a face share it.
   */
  float[]                cubeFaceNormals = { 0, 0, 1, 0, 0, 1, 1, 0, 0, 1,
      0, 0, 0, 0, -1, 0, 0, -1, -1, 0, 0, -1, 0, 0, 0, 1, 0, 0, 1, 0, 0, -1,
      0, 0, -1, 0, };
  /**
   * Eight box corners of three floats each, rebuilt by hasOccluder for every box it tests.
   */
  float[]                cubeCorners     = new float[24];
  /**
   * Returned by getViewpointWorldPosition and overwritten on each call.
   */
  private float[]        viewpointPosition = new float[3];

  /**
   * Sets navigation mode 16 and stores the cursor, colors, font, number format and scale for it;
   * this method only assigns fields.
   */
  protected void switchToMeasureMode(int cursor, int lineColor,
      int textColor, int backgroundColor, int borderColor, Font font,
      NumberFormat format, double scaleFactor) {
    this.navMode = 16;
    this.cursor = cursor;
    this.lineColor = lineColor;
    this.textColor = textColor;
    this.backgroundColor = backgroundColor;
    this.borderColor = borderColor;
    this.font = font;
    this.format = format;
    this.scaleFactor = scaleFactor;
  }

  protected WF3DScene(String name, WF3DNode model, Browser browser,
      int coordBits, int texCoordBits) {
    super(name, model);
    init(browser, coordBits, texCoordBits);
  }

  protected WF3DScene(String name, int fieldCount, Browser browser, int coordBits,
      int texCoordBits) {
    super(name, 54, fieldCount);
    init(browser, coordBits, texCoordBits);
  }

  /**
   * Both constructors end here, so routes and definitions start out empty.
   */
  protected void init(Browser browser, int coordBits, int texCoordBits) {
    routes = new Vector();
    definitions = new Hashtable();
    this.browser = browser;
    this.coordBits = coordBits;
    this.texCoordBits = texCoordBits;
  }

  /**
   * Hands the scene's localMatrix to updateTransform on each direct child.
   */
  protected void applyTransformToChildren() {
    WF3DNode[] children = getChildren();
    for (int i = 0; i < children.length; i++)
      children[i].updateTransform(localMatrix);
  }

  /**
   * Searches the subtree depth-first and reports whether moving the eye from the saved position to
   * (x, y, z) runs into a tested shape, raising maxHeight to any floor found under the eye.
   * collideDims[0] is the sideways offset, and y - collideDims[1] + collideDims[2] is the height
   * below which geometry counts as floor.
   */
  private boolean hasOccluder(WF3DNode node, float x, float y, float z) {
    boolean result = false;
    // Only type-39 nodes not named "_SP", whose getNode(0).getNode(0) float 5 is below 1 and whose
    // int 4 is nonzero, are tested; other nodes are only recursed into.
    if (node.type == 39 && !node.name.equals("_SP")
        && node.getNode(0).getNode(0).getFloat(5) < 1
        && node.getInt(4) != 0) {
      float[] collideDims = getNode(2).getFloatArray(0);
      // The scene's worldMatrix holds the shape's matrix, and WF3DM.transformPoint leaves each
      // transformed point in slots 12 to 14.
      System.arraycopy(node.worldMatrix, 0, this.worldMatrix, 0, 12);
      int[] indices;
      float[] normals;
      float[] coords;
      // Int 4 equal to 1 selects a box from center and size; other values use the indexed
      // triangles, normals and coordinates of child 1.
      if (node.getInt(4) == 1) {
        float[] center = node.getFloatArray(2);
        float[] size = node.getFloatArray(3);
        if (size[0] == 0 && size[1] == 0 && size[2] == 0) {
          return false;
        }
        // Bit 0 of i picks -x, bit 1 picks -y and i above 3 picks -z, so i=0 is the (+,+,+) corner
        // and i=7 the (-,-,-) corner, each half a size from center.
        for (int i = 0; i < 8; i++) {
          cubeCorners[i * 3] = center[0]
              + ((((i & 0x1) != 0) ? -size[0] : size[0]) / 2);
          cubeCorners[i * 3 + 1] = center[1]
              + ((((i & 0x3) > 1) ? -size[1] : size[1]) / 2);
          cubeCorners[i * 3 + 2] = center[2]
              + (((i > 3) ? -size[2] : size[2]) / 2);
        }
        coords = cubeCorners;
        indices = cubeFaceIndices;
        normals = cubeFaceNormals;
      } else {
        indices = node.getNode(1).getIntArray(4);
        normals = node.getNode(1).getFloatArray(14);
        coords = node.getNode(1).getNode(1).getFloatArray(0);
      }
      // Each triangle uses four index slots, three corners plus a separator, and only the low 16
      // bits of an index are used as the vertex number.
      int n = indices.length / 4;
      for (int i = 0; i < n; i++) {
        int cx = 3 * (indices[i * 4] & 0xffff);
        int cy = 3 * (indices[i * 4 + 1] & 0xffff);
        int cz = 3 * (indices[i * 4 + 2] & 0xffff);
        WF3DM.transformPoint(coords[cx], coords[cx + 1],
            coords[cx + 2], this.worldMatrix, true);
        float x1 = this.worldMatrix[12];
        float y1 = this.worldMatrix[13];
        float z1 = this.worldMatrix[14];
        WF3DM.transformPoint(coords[cy], coords[cy + 1],
            coords[cy + 2], this.worldMatrix, true);
        float x2 = this.worldMatrix[12];
        float y2 = this.worldMatrix[13];
        float z2 = this.worldMatrix[14];
        WF3DM.transformPoint(coords[cz], coords[cz + 1],
            coords[cz + 2], this.worldMatrix, true);
        float x3 = this.worldMatrix[12];
        float y3 = this.worldMatrix[13];
        float z3 = this.worldMatrix[14];
        float minY = Math.min(Math.min(y1, y2), y3);
        float maxY = Math.max(Math.max(y1, y2), y3);
        // A triangle wholly above the eye height is ignored.
        if (minY > y) {
          continue;
        }
        // If the triangle is wholly below and the eye's x and z are strictly inside its x-z
        // bounds, a top under the floor limit is floor and a higher top blocks. With y 1.6,
        // collideDims[1] 1.6 and collideDims[2] 0.75 the limit is 0.75, so a top of 0.5 is floor
        // and 1.0 blocks.
        if (maxY < y) {
          float minX = Math.min(Math.min(x1, x2), x3);
          float maxX = Math.max(Math.max(x1, x2), x3);
          float minZ = Math.min(Math.min(z1, z2), z3);
          float maxZ = Math.max(Math.max(z1, z2), z3);
          if (x > minX && x < maxX && z > minZ && z < maxZ) {
            if (maxY < y - collideDims[1] + collideDims[2]) {
              maxHeight = Math.max(maxY, maxHeight);
              continue;
            } else
              result = true;
          }
          // Low triangles outside those bounds are skipped, and taller ones go on to the side
          // test.
          if (maxY < y - collideDims[1] + collideDims[2])
            continue;
        }
        // The normal is transformed with the flag false and normalized to unit length.
        WF3DM.transformPoint(normals[i * 3], normals[i * 3 + 1],
            normals[i * 3 + 2], this.worldMatrix, false);
        float nx = this.worldMatrix[12];
        float ny = this.worldMatrix[13];
        float nz = this.worldMatrix[14];
        float wm = WF3DM.inverseVectorLength(nx, ny, nz);
        nx *= wm;
        ny *= wm;
        nz *= wm;
        // triangle pushed out along its normal by the collision radius
        float ox1 = x1 + nx * collideDims[0];
        float oz1 = z1 + nz * collideDims[0];
        float ox2 = x2 + nx * collideDims[0];
        float oz2 = z2 + nz * collideDims[0];
        float ox3 = x3 + nx * collideDims[0];
        float oz3 = z3 + nz * collideDims[0];
        // Collision when the old eye is in front of the offset triangle's plane, the new eye is on
        // or behind it, and the x-z path from old to new crosses one of the offset triangle's
        // three edges.
        if (nx * (this.savedX - ox1) + ny * (this.savedY - y1) + nz
            * (this.savedZ - oz1) > 0
            && nx * (x - ox1) + ny * (y - y1) + nz * (z - oz1) <= 0
            && (segmentsIntersect(this.savedX, this.savedZ, x, z,
                ox1, oz1, ox2, oz2)
                || segmentsIntersect(this.savedX, this.savedZ, x, z,
                    ox2, oz2, ox3, oz3) || segmentsIntersect(
                this.savedX, this.savedZ, x, z, ox3, oz3, ox1, oz1)))
          result = true;
      }
    }
    // Children are searched after the node's own test, and any hit among them makes the result
    // true.
    WF3DNode[] children = node.getChildren();
    for (int i = 0; i < children.length; i++)
      result |= hasOccluder(children[i], x, y, z);
    return result;
  }

  /**
   * Solves for the parameters t1 and t2 of segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) and needs
   * both in [0,1]; parallel segments (d zero) never count, even when they overlap. For (0,0)-(2,0)
   * and (1,-1)-(1,1), d is 4 and both parameters are 0.5, so they meet.
   */
  private boolean segmentsIntersect(float x1, float y1, float x2, float y2,
      float x3, float y3, float x4, float y4) {
    float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
    if (d == 0)
      return false;
    float f = 1 / d;
    float t1 = ((y1 - y3) * (x4 - x3) - (x1 - x3) * (y4 - y3)) * f;
    float t2;
    if (t1 > 1 || t1 < 0)
      return false;
    t2 = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) * f;
    return t2 <= 1 && t2 >= 0;
  }

  /**
   * Rebuilds and returns the viewpoint's own worldMatrix, so callers copy it before changing it.
   * During a transition the matrix is returned unchanged.
   */
  protected float[] computeViewTransform() {
    WF3DNode viewpoint = getNode(3);
    if (this.inTransition)
      return viewpoint.worldMatrix;
    float[] center = viewpoint.getFloatArray(3);
    float[] position = viewpoint.getFloatArray(2);
    if (getNode(2).getString(3).equals("EXAMINE")) {
      // Zoom step: the orbit matrix is rebuilt, then localMatrix[11] is lowered by the current z
      // and by field12*zoomFactor + f*(1-zoomFactor). With field 12 at 1, f at 9 and zoomFactor
      // 0.5, that distance is 5.
      if (this.zoomFactor >= 0) {
        WF3DM.setIdentity(viewpoint.worldMatrix);
        WF3DM.translate(viewpoint.worldMatrix, -center[0],
            -center[1], -center[2]);
        WF3DM.rotateMatrix(viewpoint.worldMatrix, 0, 0, 0,
            position[0], position[1], position[2], -position[3]);
        WF3DM.combineTransforms(viewpoint.localMatrix,
            viewpoint.worldMatrix, viewpoint.worldMatrix);
        float f = viewpoint.getFloat(13);
        // A field 13 of 65535 or more is replaced by twice the center's distance from the origin.
        if (f >= 65535)
          f = 2 * (float) Math.sqrt(center[0] * center[0] + center[1]
              * center[1] + center[2] * center[2]);
        viewpoint.localMatrix[11] = viewpoint.localMatrix[11]
            - viewpoint.worldMatrix[11]
            - (viewpoint.getFloat(12) * this.zoomFactor + f
                * (1 - this.zoomFactor));
      }
      System.arraycopy(viewpoint.parentMatrix, 0, viewpoint.worldMatrix, 0,
          12);
      WF3DM.invertMatrix(viewpoint.worldMatrix);
      WF3DM.combineTransforms(viewpoint.worldMatrix, super.localMatrix,
          viewpoint.worldMatrix);
      // l is the viewpoint's distance from center, and (x, y, z) is the point l back along the
      // third column of localMatrix, the pivot that pitch turns about.
      float l = WF3DM.vectorLength(
          viewpoint.worldMatrix[3] - center[0],
          viewpoint.worldMatrix[7] - center[1],
          viewpoint.worldMatrix[11] - center[2]);
      float x = viewpoint.localMatrix[3] - l * viewpoint.localMatrix[2];
      float y = viewpoint.localMatrix[7] - l * viewpoint.localMatrix[6];
      float z = viewpoint.localMatrix[11] - l * viewpoint.localMatrix[10];
      // EXAMINE order: yaw about Y, move center to the origin, undo the orientation, apply
      // localMatrix, then pitch about the pivot.
      WF3DM.rotateMatrix(viewpoint.worldMatrix, 0, 0, 0, 0, 1, 0,
          this.yaw);
      WF3DM.translate(viewpoint.worldMatrix, -center[0], -center[1],
          -center[2]);
      WF3DM.rotateMatrix(viewpoint.worldMatrix, 0, 0, 0, position[0],
          position[1], position[2], -position[3]);
      WF3DM.combineTransforms(viewpoint.localMatrix,
          viewpoint.worldMatrix, viewpoint.worldMatrix);
      WF3DM.rotateMatrix(viewpoint.worldMatrix, x, y, z, 1, 0, 0,
          this.pitch);
    } else {
      System.arraycopy(viewpoint.parentMatrix, 0, viewpoint.worldMatrix, 0,
          12);
      WF3DM.invertMatrix(viewpoint.worldMatrix);
      WF3DM.combineTransforms(viewpoint.worldMatrix, super.localMatrix,
          viewpoint.worldMatrix);
      // Other modes shift by -center, apply localMatrix, then apply yaw and pitch about the
      // origin.
      WF3DM.translate(viewpoint.worldMatrix, -center[0], -center[1],
          -center[2]);
      WF3DM.combineTransforms(viewpoint.localMatrix,
          viewpoint.worldMatrix, viewpoint.worldMatrix);
      WF3DM.rotateMatrix(viewpoint.worldMatrix, 0, 0, 0, 0, 1, 0,
          this.yaw);
      WF3DM.rotateMatrix(viewpoint.worldMatrix, 0, 0, 0, 1, 0, 0,
          this.pitch);
    }
    return viewpoint.worldMatrix;
  }

  /**
   * Clears yaw, pitch and the current viewpoint's localMatrix, then binds the new one to field 3.
   * In WALK mode the orientation becomes a matrix, and yaw is atan2 of its entries 2 and 0 and
   * pitch atan2 of entries 9 and 5.
   */
  public void setViewpoint(WF3DNode viewpoint) {
    this.resetViewAngles();
    if (getNode(2).getString(3).equals("WALK")) {
      float[] position = viewpoint.getFloatArray(2);
      WF3DM.setIdentity(super.worldMatrix);
      WF3DM.rotateMatrix(super.worldMatrix, 0, 0, 0, position[0],
          position[1], position[2], -position[3]);
      this.yaw = (float) Math.atan2(super.worldMatrix[2],
          super.worldMatrix[0]);
      this.pitch = (float) Math.atan2(super.worldMatrix[9],
          super.worldMatrix[5]);
    }
    getField(3).set(viewpoint);
  }

  private void resetViewAngles() {
    yaw = 0;
    pitch = 0;
    WF3DM.setIdentity(getNode(3).localMatrix);
    this.positionSaved = false;
  }

  /**
   * In EXAMINE mode this moves the viewpoint, then keeps its view-space z between -field13 and
   * -field12 by shifting localMatrix[11]. With field 12 at 1 and z at -0.4, localMatrix[11] drops
   * by 0.6.
   */
  public void viewpointMove(float x, float y, float z) {
    WF3DNode viewpoint = getNode(3);
    if (getNode(2).getString(3).equals("EXAMINE")) {
      float[] center = viewpoint.getFloatArray(3);
      float[] orientation = viewpoint.getFloatArray(2);
      viewpoint.move(x, y, z);
      WF3DM.setIdentity(viewpoint.worldMatrix);
      WF3DM.translate(viewpoint.worldMatrix, -center[0], -center[1],
          -center[2]);
      WF3DM.rotateMatrix(viewpoint.worldMatrix, 0, 0, 0,
          orientation[0], orientation[1], orientation[2],
          -orientation[3]);
      WF3DM.combineTransforms(viewpoint.localMatrix,
          viewpoint.worldMatrix, viewpoint.worldMatrix);
      if (viewpoint.worldMatrix[11] < -viewpoint.getFloat(13))
        viewpoint.localMatrix[11] += -viewpoint.getFloat(13)
            - viewpoint.worldMatrix[11];
      if (viewpoint.worldMatrix[11] > -viewpoint.getFloat(12))
        viewpoint.localMatrix[11] += -viewpoint.getFloat(12)
            - viewpoint.worldMatrix[11];
    } else {
      // The step is turned about Y by -yaw so that it follows the current heading.
      WF3DM.setIdentity(super.worldMatrix);
      super.worldMatrix[3] = x;
      super.worldMatrix[7] = y;
      super.worldMatrix[11] = z;
      WF3DM.rotateMatrix(super.worldMatrix, 0, 0, 0, 0, 1, 0, -this.yaw);
      x = super.worldMatrix[3];
      y = super.worldMatrix[7];
      z = super.worldMatrix[11];
      // The first walk move after a reset records the current eye position as the start point.
      if (!this.positionSaved) {
        System.arraycopy(computeViewTransform(), 0, super.worldMatrix, 0,
            12);
        WF3DM.invertMatrix(super.worldMatrix);
        this.savedX = super.worldMatrix[3];
        this.savedY = super.worldMatrix[7];
        this.savedZ = super.worldMatrix[11];
        this.positionSaved = true;
      }
      viewpoint.move(x, y, z);
      this.maxHeight = -1e20f;
      System.arraycopy(computeViewTransform(), 0, super.worldMatrix, 0, 12);
      WF3DM.invertMatrix(super.worldMatrix);
      // A hit reverses the whole step.
      if (hasOccluder(this, super.worldMatrix[3], super.worldMatrix[7],
          super.worldMatrix[11]))
        viewpoint.move(-x, -y, -z);
      else {
        // A floor found below shifts the viewpoint vertically by savedY - collideDims[1] -
        // maxHeight - 0.01. For example, savedY 1.6, collideDims[1] 1.6 and maxHeight 0.2 give
        // -0.21.
        if (this.maxHeight > -1e20f)
          viewpoint.move(0, -0.01f + (this.savedY
              - getNode(2).getFloatArray(0)[1] - this.maxHeight), 0);
        // The accepted eye position becomes the start of the next step.
        System.arraycopy(computeViewTransform(), 0, super.worldMatrix, 0,
            12);
        WF3DM.invertMatrix(super.worldMatrix);
        this.savedX = super.worldMatrix[3];
        this.savedY = super.worldMatrix[7];
        this.savedZ = super.worldMatrix[11];
      }
    }
  }

  /**
   * A zero angle returns without an update, and other angles are scaled by the scene's float 14.
   * With viewpoint boolean 7 set, x and y add into pitch and yaw, and each limit applies only if
   * it lies strictly inside -π to π. Otherwise the viewpoint turns about the same pivot EXAMINE
   * uses, and the browser is then notified.
   */
  public void viewpointRotN(float x, float y, float z, float a) {
    if (a == 0)
      return;
    a *= getFloat(14);
    WF3DNode viewpoint = getNode(3);
    if (viewpoint.getBoolean(7)) {
      this.pitch += x * a;
      if (viewpoint.getFloat(11) < Math.PI)
        this.pitch = Math.min(this.pitch, viewpoint.getFloat(11));
      if (viewpoint.getFloat(10) > -Math.PI)
        this.pitch = Math.max(this.pitch, viewpoint.getFloat(10));
      this.yaw += y * a;
      if (viewpoint.getFloat(9) < Math.PI)
        this.yaw = Math.min(this.yaw, viewpoint.getFloat(9));
      if (viewpoint.getFloat(8) > -Math.PI)
        this.yaw = Math.max(this.yaw, viewpoint.getFloat(8));
    } else {
      float[] center = viewpoint.getFloatArray(3);
      System.arraycopy(viewpoint.parentMatrix, 0, viewpoint.worldMatrix, 0,
          12);
      WF3DM.invertMatrix(viewpoint.worldMatrix);
      WF3DM.combineTransforms(viewpoint.worldMatrix, super.localMatrix,
          viewpoint.worldMatrix);
      float l = WF3DM.vectorLength(
          viewpoint.worldMatrix[3] - center[0],
          viewpoint.worldMatrix[7] - center[1],
          viewpoint.worldMatrix[11] - center[2]);
      float px = viewpoint.localMatrix[3] - l * viewpoint.localMatrix[2];
      float py = viewpoint.localMatrix[7] - l * viewpoint.localMatrix[6];
      float pz = viewpoint.localMatrix[11] - l * viewpoint.localMatrix[10];
      viewpoint.rotN(px, py, pz, x, y, z, a);
    }
    propagateUpdate(this);
  }

  /**
   * The eye position is the translation of the inverted view transform.
   */
  public float[] getViewpointWorldPosition() {
    System.arraycopy(computeViewTransform(), 0, super.worldMatrix, 0, 12);
    WF3DM.invertMatrix(super.worldMatrix);
    this.viewpointPosition[0] = super.worldMatrix[3];
    this.viewpointPosition[1] = super.worldMatrix[7];
    this.viewpointPosition[2] = super.worldMatrix[11];
    return viewpointPosition;
  }

  /**
   * Each out-field is listed once in routes, however many in-fields it feeds.
   */
  public void addRoute(WF3DField eventOutField, WF3DField eventInField) {
    eventOutField.addRoute(eventInField);
    if (this.routes.indexOf(eventOutField) == -1)
      this.routes.addElement(eventOutField);
  }

  public void deleteRoute(WF3DField eventOutField, WF3DField eventInField) {
    eventOutField.removeRoute(eventInField);
  }

  /**
   * Without a browser nothing is posted.
   */
  protected void propagateUpdate(Object sender) {
    if (this.browser != null)
      this.browser.postMessage(sender);
  }

  protected Vector getShapesAndInterpolators() {
    Vector result = new Vector();
    collectShapesAndInterpolators(this, result);
    return result;
  }

  /**
   * Pre-order: each node is added before its descendants.
   */
  private void collectShapesAndInterpolators(WF3DNode parent, Vector v) {
    if (parent.type == 39 || WF3DNode.isInterpolator(parent.type))
      v.addElement(parent);
    WF3DNode[] children = parent.getChildren();
    for (int i = 0; i < children.length; i++)
      collectShapesAndInterpolators(children[i], v);
  }

  /**
   * Any failure, including an unknown name, gives null.
   */
  public static WF3DScene getRunningScene(String name) {
    try {
      return ((SceneViewer) SceneViewer.viewers.get(name)).scene;
    } catch (Exception e) {
      return null;
    }
  }

  public static WF3DScene loadScene(String url) {
    return SceneViewer.loadSharedScene(url);
  }

  /**
   * Loads through whichever viewer the table enumerates first, cast to Browser; an empty table
   * throws.
   */
  public static WF3DImg loadImage(String url) {
    return ((Browser) SceneViewer.viewers.elements().nextElement())
        .loadImage(url, false, 0);
  }

  /**
   * Failures such as an unknown id are printed, and the viewer keeps its scene.
   */
  public static void replaceScene(String browserId, WF3DScene scene) {
    try {
      SceneViewer viewer = (SceneViewer) SceneViewer.viewers
          .get(browserId);
      viewer.scene = scene;
      viewer.makeDirty();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
