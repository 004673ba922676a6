public final class WF3DVertex {
  protected float   posX;
  protected float   posY;
  protected float   posZ;
  protected float   invDepth;
  protected int     screenX;
  protected int     screenY;
  protected float   texU;
  protected float   texV;
  protected int     colorR;
  protected int     colorG;
  protected int     colorB;
  protected float   normalX;
  protected float   normalY;
  protected float   normalZ;
  protected boolean visible;
  protected boolean selected;
  protected boolean dirty;
  protected int     clipCode;

  protected void copyFrom(WF3DVertex other) {
    this.posX = other.posX;
    this.posY = other.posY;
    this.posZ = other.posZ;
    this.screenX = other.screenX;
    this.screenY = other.screenY;
    this.invDepth = other.invDepth;
    this.texU = other.texU;
    this.texV = other.texV;
    this.colorR = other.colorR;
    this.colorG = other.colorG;
    this.colorB = other.colorB;
    this.normalX = other.normalX;
    this.normalY = other.normalY;
    this.normalZ = other.normalZ;
    this.visible = other.visible;
    this.selected = other.selected;
    this.dirty = other.dirty;
    this.clipCode = other.clipCode;
  }

  /**
   * Moves this vertex in place a fraction t toward other (0 keeps it, 1 copies it), then
   * re-projects it. Screen coordinates are in 1/32 pixel, and Y grows downward. With fovTan 1 and
   * posZ -2, invDepth is 32, so posX 0.5 lands 16 units right of center. posZ must be nonzero.
   */
  protected void interpolateTo(WF3DVertex other, float t, float fovTan,
      int halfScreenWidth, int halfScreenHeight) {
    posX += t * (other.posX - posX);
    posY += t * (other.posY - posY);
    posZ += t * (other.posZ - posZ);
    invDepth = -64 * fovTan / posZ;
    screenX = ((int) (posX * invDepth)) + (halfScreenWidth << 5);
    screenY = -((int) (posY * invDepth)) + (halfScreenHeight << 5);
    texU += t * (other.texU - texU);
    texV += t * (other.texV - texV);
    normalX += t * (other.normalX - normalX);
    normalY += t * (other.normalY - normalY);
    normalZ += t * (other.normalZ - normalZ);
    // t as a 0-65535 fixed-point weight for the integer colors.
    int w = (int) (65535.0f * t);
    colorR += WF3DMath.mulHigh(other.colorR - colorR, w);
    colorG += WF3DMath.mulHigh(other.colorG - colorG, w);
    colorB += WF3DMath.mulHigh(other.colorB - colorB, w);
  }

  /**
   * Six outcode bits: 5/4 for the two x sides, 3/2 for the two y sides, and 1/0 for near and far
   * along -z. Each pair sets at most one bit, and 0 means inside all six.
   */
  protected void computeClipCode(float nearPlane, float farPlane,
      float fovTan, float halfFov) {
    clipCode = 0;
    if (posX * fovTan < posZ)
      clipCode |= 1 << 5;
    else if (-posX * fovTan < posZ)
      clipCode |= 1 << 4;
    if (posY * halfFov < posZ)
      clipCode |= 1 << 3;
    else if (-posY * halfFov < posZ)
      clipCode |= 1 << 2;
    if (-posZ < nearPlane)
      clipCode |= 1 << 1;
    else if (-posZ > farPlane)
      clipCode |= 1 << 0;
  }

  /**
   * Reflects the view direction about the normal, which must be unit length. The sphere-map
   * texture coordinates overwrite normalX and normalY.
   */
  protected void computeSphereMap(boolean perspectiveCamera,
      boolean highPrecision, float divX) {
    float x = posX;
    float y = posY;
    float z = posZ;
    float m;
    if (perspectiveCamera) {
      m = (highPrecision ? 0.001f : 0.002f) * divX;
      if (m > 1) {
        x *= m;
        y *= m;
      }
    }
    // Negated so the vector points from the vertex toward the eye.
    m = -(float) (1 / Math.sqrt(x * x + y * y + z * z));
    x *= m;
    y *= m;
    z *= m;
    m = 2 * (normalX * x + normalY * y + normalZ * z);
    normalX = m * normalX - x;
    normalY = -(m * normalY - y);
    if (!perspectiveCamera) {
      normalZ = m * normalZ - z + 1.1f;
      m = (float) (0.5 / Math.sqrt(normalX * normalX + normalY * normalY
          + normalZ * normalZ));
      normalX *= m;
      normalY *= m;
      normalX += 0.5f;
      normalY += 0.5f;
    } else {
      // Maps each reflected component from -1..1 to 0..1, e.g. -1 to 0.
      normalX += 1;
      normalY += 1;
      normalX /= 2;
      normalY /= 2;
    }
  }
}
