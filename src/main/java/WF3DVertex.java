/**
 * Mutable per-vertex record for rendering: camera-space position, its projection to the screen,
 * texture coordinates, an integer color, a normal and clip flags. copyFrom duplicates every field,
 * interpolateTo blends toward another vertex and re-projects, computeClipCode fills clipFlags
 * against the view volume, and computeSphereMap replaces the normal's x and y with sphere-map
 * texture coordinates.
 */
public final class WF3DVertex {
  protected float   x;
  protected float   y;
  protected float   z;
  protected float   scale;
  protected int     screenX;
  protected int     screenY;
  protected float   texU;
  protected float   texV;
  protected int     red;
  protected int     green;
  protected int     blue;
  protected float   normalX;
  protected float   normalY;
  protected float   normalZ;
  protected boolean edge;
  protected boolean forward;
  protected boolean dirty;
  protected int     clipFlags;

  protected void copyFrom(WF3DVertex other) {
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
    this.screenX = other.screenX;
    this.screenY = other.screenY;
    this.scale = other.scale;
    this.texU = other.texU;
    this.texV = other.texV;
    this.red = other.red;
    this.green = other.green;
    this.blue = other.blue;
    this.normalX = other.normalX;
    this.normalY = other.normalY;
    this.normalZ = other.normalZ;
    this.edge = other.edge;
    this.forward = other.forward;
    this.dirty = other.dirty;
    this.clipFlags = other.clipFlags;
  }

  /**
   * Moves this vertex in place a fraction t toward other (0 keeps it, 1 copies it), then
   * re-projects it. Screen coordinates are in 1/64 pixel, and Y grows downward. With focalLength 1
   * and z -2, scale is 32, so x 0.5 lands 16 units right of center. z must be nonzero.
   */
  protected void interpolateTo(WF3DVertex other, float t, float focalLength,
      int screenWidth, int screenHeight) {
    x += t * (other.x - x);
    y += t * (other.y - y);
    z += t * (other.z - z);
    scale = -64 * focalLength / z;
    screenX = ((int) (x * scale)) + (screenWidth << 5);
    screenY = -((int) (y * scale)) + (screenHeight << 5);
    texU += t * (other.texU - texU);
    texV += t * (other.texV - texV);
    normalX += t * (other.normalX - normalX);
    normalY += t * (other.normalY - normalY);
    normalZ += t * (other.normalZ - normalZ);
    // t becomes a 0 to 65535 weight for WF3DM.mulHigh.
    int w = (int) (65535.0f * t);
    red += WF3DM.mulHigh(other.red - red, w);
    green += WF3DM.mulHigh(other.green - green, w);
    blue += WF3DM.mulHigh(other.blue - blue, w);
  }

  /**
   * Each axis sets at most one bit of its pair: 32 or 16 for x, 8 or 4 for y, 2 for nearer than
   * nearPlane, 1 for beyond farPlane. With xLimit 1, x 3 and z -2, the test -3 < -2 sets 16.
   */
  protected void computeClipCode(float nearPlane, float farPlane,
      float xLimit, float yLimit) {
    clipFlags = 0;
    if (x * xLimit < z)
      clipFlags |= 1 << 5;
    else if (-x * xLimit < z)
      clipFlags |= 1 << 4;
    if (y * yLimit < z)
      clipFlags |= 1 << 3;
    else if (-y * yLimit < z)
      clipFlags |= 1 << 2;
    if (-z < nearPlane)
      clipFlags |= 1 << 1;
    else if (-z > farPlane)
      clipFlags |= 1 << 0;
  }

  /**
   * Reflects the unit direction toward the origin about the normal and flips Y, leaving
   * coordinates in normalX and normalY. Without negatedNormals, z gains 1.1 and x and y are scaled
   * by 0.5/length around 0.5. Otherwise they map by (n+1)/2, after x and y are multiplied by
   * 0.002*focalLength (0.001 with supersample) when that exceeds 1; focalLength 1000 doubles them.
   */
  protected void computeSphereMap(boolean negatedNormals,
      boolean supersample, float focalLength) {
    float x = this.x;
    float y = this.y;
    float z = this.z;
    float m;
    if (negatedNormals) {
      m = (supersample ? 0.001f : 0.002f) * focalLength;
      if (m > 1) {
        x *= m;
        y *= m;
      }
    }
    m = -(float) (1 / Math.sqrt(x * x + y * y + z * z));
    x *= m;
    y *= m;
    z *= m;
    m = 2 * (normalX * x + normalY * y + normalZ * z);
    normalX = m * normalX - x;
    normalY = -(m * normalY - y);
    if (!negatedNormals) {
      normalZ = m * normalZ - z + 1.1f;
      m = (float) (0.5 / Math.sqrt(normalX * normalX + normalY * normalY
          + normalZ * normalZ));
      normalX *= m;
      normalY *= m;
      normalX += 0.5f;
      normalY += 0.5f;
    } else {
      normalX += 1;
      normalY += 1;
      normalX /= 2;
      normalY /= 2;
    }
  }
}
