/*
 * Static helpers for 3D scene code: fixed-point square-root tables, array growth and filling,
 * integer literal parsing, nearest-neighbour image scaling, packed 0xRRGGBB pixel arithmetic,
 * 16.16 fixed-point multiply and divide, and affine matrix and rotation math. Matrices are float
 * arrays whose first 12 entries hold a row-major 3x4 transform, with the translation in entries 3,
 * 7 and 11. Entries 12 to 14 receive the output of transformPoint, so combineTransforms overwrites
 * them in both its tmp and src arrays. Each matrix routine changes the array it is given in place,
 * and the one instance member is an int buffer that ensureBuffer grows on demand.
 */
import java.lang.reflect.Array;

public class WF3DM {

    /**
     * Entry i holds sqrt(i / 16384) in 14-bit fixed point, where 16384 means 1.0; e.g. entry 4096
     * (0.25) holds 8192 (0.5). Entry 0 stays 0.
     */
    public final static int[] SQRT_TABLE = new int[16385];
    /**
     * Entry i holds 1 / sqrt(i / 16384) in the same scale; e.g. entry 4096 holds 32768 (2.0). The
     * loop starts at 1, so entry 0 stays 0 rather than becoming infinite.
     */
    public final static int[] INV_SQRT_TABLE = new int[16385];

    static {
        for (int idx = 1; idx < 16385; idx++) {
            SQRT_TABLE[idx] = (int) (16384.0 * Math.sqrt(idx / 16384.0));
            INV_SQRT_TABLE[idx] = (int) (16384.0 / Math.sqrt(idx / 16384.0));
        }
    }

    /**
     * Working buffer handed out by ensureBuffer; its length never shrinks.
     */
    public int[] buffer;

    static Class cachedClass;

    public WF3DM(int size) {
        this.buffer = new int[size];
    }

    /**
     * Replaces the buffer with a new zero-filled array when the requested size is at least its
     * current length; the old contents are not carried over, so callers must refill it.
     */
    public int[] ensureBuffer(int size) {
        if (size >= this.buffer.length) {
            this.buffer = new int[size];
        }
        return this.buffer;
    }

    /**
     * Returns existing unchanged when it is already long enough, otherwise a new array of
     * minLength with the old elements copied to the front, so callers must keep the returned
     * reference; type is the element class, e.g. Integer.TYPE for int[].
     */
    public final static Object growArray(Object existing, int minLength, Class type) {
        if (existing == null) {
            return Array.newInstance(type, minLength);
        } else if (minLength > Array.getLength(existing)) {
            Object newArr = Array.newInstance(type, minLength);
            System.arraycopy(existing, 0, newArr, 0, Array.getLength(existing));
            return newArr;
        } else {
            return existing;
        }
    }

    /**
     * Fills the first totalLen entries with val by doubling, each pass copying the filled prefix
     * right after itself. For totalLen 5: dst[0] is set, then copies of 1, 2 and min(4, 1) = 1
     * entries fill index 1, indices 2-3 and index 4. Entries past totalLen are untouched, and
     * totalLen must be at least 1 because dst[0] is always written.
     */
    public final static int[] tileInts(int[] dst, int totalLen, int val) {
        dst = (int[]) growArray(dst, totalLen, Integer.TYPE);
        dst[0] = val;
        for (int idx = 1; idx < totalLen; idx <<= 1) {
            System.arraycopy(dst, 0, dst, idx, idx < totalLen - idx ? idx : totalLen - idx);
        }
        return dst;
    }

    public final static int parseIntLiteral(String num) {
        int ret = 0, pos = 0;
        boolean neg = false;

        // A leading '-' falls through to the '+' case so both signs skip one character, but only
        // '-' negates.
        switch (num.charAt(0)) {
            case '-':
                neg = true;
            case '+':
                pos++;
                break;
        }

        // Strings of length 2 or less, or without x or X right after the first digit, are read as
        // decimal; e.g. "-5" gives 5, then -5.
        if (num.length() <= 2 || (num.charAt(pos + 1) != 'X' && num.charAt(pos + 1) != 'x')) {
            // Computes ret * 10 + digit, with the multiply done as ret * 8 + ret * 2.
            for (; pos < num.length(); ret = (ret << 3) + (ret << 1) + num.charAt(pos++) - '0') ;
            return neg ? -ret : ret;
        }

        // The initial increment steps onto the 'x' and the test's increment onto the first hex
        // digit. For "0x1F": '1' gives 1, 'F' gives 15, so the result is 31.
        for (++pos; ++pos < num.length(); ) {
            int mask = 0;
            // Lowercase letters match first; uppercase letters fall to the 'A' branch, and digits,
            // which sort below 'A', to the last branch.
            if (num.charAt(pos) - 'a' >= 0) {
                mask = num.charAt(pos) - 'a' + 10;
            } else if (num.charAt(pos) - 'A' >= 0) {
                mask = num.charAt(pos) - 'A' + 10;
            } else {
                mask = (num.charAt(pos) - '0');
            }
            ret = (ret << 4) | mask;
        }
        return neg ? -ret : ret;
    }

    /**
     * Nearest-neighbour copy of a pWth x pHth region at (xOfs, yOfs) of pxBuf, whose rows are
     * srcWth wide, into an oWth x oHth area at (dstX, dstY) of dst, whose rows are dstWth wide.
     */
    public final static int[] scaleBlit(int[] pxBuf, int[] dst, int srcWth, int dstWth, int xOfs, int yOfs, int pWth, int pHth, int dstX, int dstY, int oWth, int oHth) {
        // Source step per output pixel in 16.16, using 0xFFFF instead of 0x10000 so the last
        // sample stays inside the region; e.g. pWth 4 and oWth 8 give 32767, about half a source
        // pixel. pWth * 0xFFFF must fit in an int.
        int xStx = (pWth * 0xFFFF / oWth),
                yStx = (pHth * 0xFFFF / oHth);
        // Rows run bottom to top, and each row's source offset is computed once.
        for (int y = oHth; --y >= 0; ) {
            int cyo = dstX + (dstY + y) * dstWth;
            int cy = yOfs + (yStx * y >> 16);
            cy *= srcWth;
            int cx = (xOfs << 16) + xStx * (oWth - 1); //16.16 fixed-point source x
            // Columns run right to left, so cx starts at the last column's source x and steps back
            // by xStx; in the example, column 7 reads 7 * 32767 >> 16 = 3.
            for (int x = oWth; --x >= 0; ) {
                int npx = cy + (cx >> 16);
                dst[cyo + x] = pxBuf[npx];
                cx -= xStx;
            }
        }
        return dst;
    }

    /**
     * Adds 0xRRGGBB pixels per channel, saturating each channel at 0xFF.
     */
    public final static int addPixels(int a, int b) {
        int c = (a & 0xfefeff) + (b & 0xfefeff); //clear red+green first then add to avoid overflow
        int n = c & (0x01010100); //Check whether an overflow occurred
        // Clearing the lowest bit of red and green gives the carries out of green and blue a free
        // bit to land in; n - (n >> 8) turns each carry into a full 0xFF over the channel that
        // overflowed. E.g. blue 0xF0 + 0x20 = 0x110 sets bit 8, n = 0x100, and 0x100 - 1 = 0xFF
        // fills blue.
        return c | (n - (n >> 8));
    }

    public final static int averagePixels(int a, int b) {
        // Clearing the low bits of red and green keeps each channel's carry and shifted-out bit
        // inside its own channel; + binds tighter than >>, so the sum is what gets halved. Red and
        // green lose their lowest bit of precision.
        return (a & 0xfefeff) + (b & 0xfefeff) >> 1;
    }

    /**
     * Multiplies each channel by a / 256, rounding down, by keeping each product in the byte above
     * its channel and then shifting everything down 8 without sign, since the red product can
     * reach bit 31. E.g. 0xFF at a = 128 gives 0x7F80, read as 0x7F.
     */
    public final static int scalePixel(int px, int a) //0..255
    {
        int ret = ((px & 0xff0000) * a) & 0xff000000;
        ret |= ((px & 0xff00) * a) & 0xff0000;
        ret |= ((px & 0xff) * a) & 0xff00;
        return (ret >>> 8);
    }

    /**
     * Per-channel product divided by 256, taken from the high byte of each 16-bit product; e.g.
     * 0xFF * 0xFF = 0xFE01, so white times white gives 0xFEFEFE.
     */
    public final static int modulatePixels(int a, int b) {
        int ret = (a >> 16) & 0xff;
        // Shifting b down 8 and masking 0xff00 yields b's red shifted left 8, so the product's
        // high byte already sits in the red position.
        ret *= (b >> (8)) & 0xff00;
        ret &= 0xff0000;
        ret |= ((((a >> 8) & 0xff) * ((b >> 8) & 0xff)) & 0xff00);
        ret |= (((a) & 0xff) * (b & 0xff)) >> 8;
        return ret;
    }

    /**
     * Returns c2 + (c1 - c2) * ratio / 256 per channel, so ratio 0 gives c2 and 256 gives c1; red
     * and blue share one word and green is done apart, and the top byte is dropped. E.g. ratio 128
     * with blue 0xFF over 0x00 gives 0x7F.
     */
    public final static int blendPixels(int ratio, int c1, int c2)
    {
        int rb = ((c1 & 0xff00ff) - (c2 & 0xff00ff));
        rb = (rb * ratio) >>> 8;
        int g = ((c1 & 0xff00) - (c2 & 0xff00));
        g = (g * ratio) >>> 8;
        return ((rb + c2) & 0xff00ff) | ((g + c2) & 0xff00);
    }

    /**
     * Returns (l * r) >> 16 for 16.16 values by summing partial products of the 16-bit halves,
     * with no 64-bit multiply. E.g. 2.0 * 2.0: (0x20000 >> 16) * 0x20000 = 0x40000, which is 4.0.
     */
    public final static int mulHigh(int l, int r)
    {
        return (l>>16)*r + (l&0xffff)*(r>>16) + (((l&0xffff)*(r&0xffff)) >>> 16);
    }

    /**
     * Computes s / d in 16.16 by multiplying s by about 2^32 / d, with d halved so the quotient
     * fits in an int. E.g. s = d = 0x10000: 0x7FFFFFFF / 0x8000 = 0xFFFF, and mulHigh gives
     * 0xFFFF, just under 1.0. d of 0 or 1 returns 0.
     */
    public final static int divFixed(int s, int d)
    {
        if ((d >> 1) == 0)
            return 0;
        return mulHigh(s, 0x7FFFFFFF/(d >> 1));
    }

    public final static float vectorLength(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Returns 0 for a zero vector instead of dividing by zero.
     */
    public final static float inverseVectorLength(float x, float y, float z) {
        float dst = vectorLength(x, y, z);
        return dst != 0 ? 1f / dst : 0F;
    }

    /**
     * Applies the 3x4 matrix to (x, y, z) and stores the result in mat[12..14]; the translation is
     * added only when translate is true, so false transforms a direction.
     */
    public final static void transformPoint(float x, float y, float z, float[] mat, boolean translate) {
        mat[12] = x * mat[0] + y * mat[1] + z * mat[2] + (translate ? mat[3] : 0);
        mat[13] = x * mat[4] + y * mat[5] + z * mat[6] + (translate ? mat[7] : 0);
        mat[14] = x * mat[8] + y * mat[9] + z * mat[10] + (translate ? mat[11] : 0);
    }

    /**
     * Only the 3x4 part is set; entries 12 to 15 keep their values.
     */
    public final static float[] setIdentity(float[] dst) {
        dst[0] = dst[5] = dst[10] = 1f;
        dst[1] = dst[2] = dst[3] = dst[4] = dst[6] = dst[7] = dst[8] = dst[9] = dst[11] = 0f;
        return dst;
    }

    /**
     * Adds to the translation column, so the shift applies after the matrix's existing transform.
     */
    public final static void translate(float[] dst, float x, float y, float z) {
        dst[3] += x;
        dst[7] += y;
        dst[11] += z;
    }

    /**
     * Computes dst = tmp * src for 3x4 affine matrices by transforming src's translation as a
     * point and its three columns as directions.
     */
    public final static void combineTransforms(float[] tmp, float[] src, float[] dst) {
        float dx, dy, dz;
        transformPoint(src[3], src[7], src[11], tmp, true);
        dst[3] = tmp[12];
        dst[7] = tmp[13];
        dst[11] = tmp[14];
        transformPoint(src[0], src[4], src[8], tmp, false);
        src[12] = tmp[12];
        src[13] = tmp[13];
        src[14] = tmp[14];
        transformPoint(src[1], src[5], src[9], tmp, false);
        dx = tmp[12];
        dy = tmp[13];
        dz = tmp[14];
        transformPoint(src[2], src[6], src[10], tmp, false);
        // dst's linear entries are written only after the last transformPoint, and its translation
        // is written after src's was read and is never read by the calls with translate false, so
        // dst may be the same array as src or tmp.
        dst[2] = tmp[12];
        dst[6] = tmp[13];
        dst[10] = tmp[14];
        dst[0] = src[12];
        dst[4] = src[13];
        dst[8] = src[14];
        dst[1] = dx;
        dst[5] = dy;
        dst[9] = dz;
    }

    /**
     * Scales the rows of the 3x3 part, applying the scale after the existing linear part; the
     * translation column is untouched.
     */
    public final static void scaleMatrix(float[] dst, float x, float y, float z) {
        dst[0] *= x;
        dst[1] *= x;
        dst[2] *= x;
        dst[4] *= y;
        dst[5] *= y;
        dst[6] *= y;
        dst[8] *= z;
        dst[9] *= z;
        dst[10] *= z;
    }

    //Inverts the affine 3x4 part of the matrix; a singular matrix becomes the identity
    public final static void invertMatrix(float[] dst) {
        float a1, a2, a3, b1, b2, b3, c1, c2, c3, det, dx, dy, dz;
        a1 = dst[0];
        b1 = dst[1];
        c1 = dst[2];
        a2 = dst[4];
        b2 = dst[5];
        c2 = dst[6];
        a3 = dst[8];
        b3 = dst[9];
        c3 = dst[10];

        // Adjugate inverse with the determinant expanded along the first row; only an exactly zero
        // determinant takes the identity path.
        det = a1 * (b2 * c3 - c2 * b3) + b1 * (c2 * a3 - a2 * c3) + c1 * (a2 * b3 - b2 * a3);
        if (det == 0.0f) {
            setIdentity(dst);
            return;
        }
        det = 1f / det;

        dst[0] = (b2 * c3 - c2 * b3) * det;
        dst[4] = (c2 * a3 - a2 * c3) * det;
        dst[8] = (a2 * b3 - b2 * a3) * det;

        dst[1] = (c1 * b3 - b1 * c3) * det;
        dst[5] = (a1 * c3 - c1 * a3) * det;
        dst[9] = (b1 * a3 - a1 * b3) * det;

        dst[2] = (b1 * c2 - c1 * b2) * det;
        dst[6] = (c1 * a2 - a1 * c2) * det;
        dst[10] = (a1 * b2 - b1 * a2) * det;

        dx = dst[3];
        dy = dst[7];
        dz = dst[11];

        // New translation is the inverted 3x3 applied to the old translation, negated.
        dst[3] = -(dst[0] * dx + dst[1] * dy + dst[2] * dz);
        dst[7] = -(dst[4] * dx + dst[5] * dy + dst[6] * dz);
        dst[11] = -(dst[8] * dx + dst[9] * dy + dst[10] * dz);
    }

    //Rotates by rad around the axis (ax, ay, az) through the pivot (x, y, z)
    public final static void rotateMatrix(float[] dst, float x, float y, float z, float ax, float ay, float az, float rad) {
        float omc = 1f - (float) Math.cos(rad), s = (float) (Math.sin(rad));

        // Axis-angle rotation entries, e.g. m11 = cos + ax * ax * (1 - cos); the axis is not
        // normalized here, so it must be unit length, and rad 0 yields the identity.
        float m12 = ax * ay * omc - s * az,
                m13 = ax * az * omc + s * ay,
                m21 = ax * ay * omc + s * az,
                m23 = ay * az * omc - s * ax,
                m31 = ax * az * omc - s * ay,
                m32 = ay * az * omc + s * ax,
                m11 = 1f + (ax * ax - 1f) * omc,
                m22 = 1f + (ay * ay - 1f) * omc,
                m33 = 1f + (az * az - 1f) * omc;
        // vx, vy, vz keep each column's old values, because the first row's assignment overwrites
        // an entry the other two rows still need; the translation column is rotated as a point
        // about the pivot, the others as directions.
        float vx, vy, vz;
        //apply the rotation
        dst[3] = m11 * (vx = dst[3] - x) + m12 * (vy = dst[7] - y) + m13 * (vz = dst[11] - z) + x;
        dst[7] = m21 * vx + m22 * vy + m23 * vz + y;
        dst[11] = m31 * vx + m32 * vy + m33 * vz + z;

        dst[0] = m11 * (vx = dst[0]) + m12 * (vy = dst[4]) + m13 * (vz = dst[8]);
        dst[4] = m21 * vx + m22 * vy + m23 * vz;
        dst[8] = m31 * vx + m32 * vy + m33 * vz;

        dst[1] = m11 * (vx = dst[1]) + m12 * (vy = dst[5]) + m13 * (vz = dst[9]);
        dst[5] = m21 * vx + m22 * vy + m23 * vz;
        dst[9] = m31 * vx + m32 * vy + m33 * vz;

        dst[2] = m11 * (vx = dst[2]) + m12 * (vy = dst[6]) + m13 * (vz = dst[10]);
        dst[6] = m21 * vx + m22 * vy + m23 * vz;
        dst[10] = m31 * vx + m32 * vy + m33 * vz;
    }

    //Interpolates between two axis-angle rotations (x, y, z, angle) through quaternions
    public final static void slerpQuaternion(float interpolant, float[] a, int ao, float[] b, int bo, float[] dst) {
        float ax, ay, az, aw, bx, by, bz, bw, rx, ry, rz;
        float v, s, os, ot, cosom, angle;

        //builds a
        s = inverseVectorLength(ax = a[ao], ay = a[ao + 1], az = a[ao + 2]);
        // A zero-length axis keeps s at 1, so that quaternion's vector part stays zero.
        if (s == 0)
            s = 1f;

        // The axis is normalized and scaled by sin(angle / 2), with w = cos(angle / 2).
        ax *= (v = s * (float) Math.sin(a[ao + 3] / 2f));
        ay *= v;
        az *= v;
        aw = (float) Math.cos(a[ao + 3] / 2f);

        //builds b
        s = inverseVectorLength(bx = b[bo], by = b[bo + 1], bz = b[bo + 2]);
        if (s == 0)
            s = 1f;

        bx *= (v = s * (float) Math.sin(b[bo + 3] / 2f));
        by *= v;
        bz *= v;
        bw = (float) Math.cos(b[bo + 3] / 2f);

        //Interpolate
        cosom = ax * bx + ay * by + az * bz + aw * bw;

        // A negative dot product means the quaternions lie in opposite hemispheres; since q and -q
        // are the same rotation, negating b takes the shorter arc.
        if (cosom < 0) {
            cosom = -cosom;
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
        }

        os = 1f - interpolant;
        ot = interpolant;

        // Spherical weights are sin((1 - t) * omega) / sin(omega) and sin(t * omega) / sin(omega);
        // when the quaternions are nearly parallel, sin(omega) nears zero, so the linear weights 1
        // - t and t are kept.
        if (cosom < 0.99999f) {
            double omega = Math.acos(cosom);
            double rsin = 1.0 / Math.sin(omega);
            os = (float) (Math.sin(os * omega) * rsin);
            ot = (float) (Math.sin(ot * omega) * rsin);
        }
        rx = ax * os + bx * ot;
        ry = ay * os + by * ot;
        rz = az * os + bz * ot;

        // Converts back with angle = 2 * acos(w) and the vector part normalized as the axis;
        // interpolant 0 gives weights 1 and 0, reproducing a's angle and normalized axis.
        dst[3] = angle = 2f * (float) Math.acos(aw * os + bw * ot);
        if (Math.abs(angle) < 0.00001f) {
            //Angle is 0, set axis to unit z
            dst[1] = 0f;
            dst[0] = 0f;
            dst[2] = 1f;
        } else {
            float sx = 1f / (float) Math.sin(angle / 2f);
            float sy = sx * inverseVectorLength(rx * sx, ry * sx, rz * sx);
            dst[0] = rx * sy;
            dst[1] = ry * sy;
            dst[2] = rz * sy;
        }
    }

    //dst must be at least 4 wide
    public final static float[] matrixToAxisAngle(float[] src, float[] dst) {
        // The trace of a rotation matrix is 1 + 2cos(angle), and clamping keeps float drift from
        // sending acos out of range. E.g. 90 degrees about z: entries 0, 5 and 10 are 0, 0 and 1,
        // so acos(0) = pi / 2.
        double angle = Math.acos(Math.min(1f,
                Math.max(-1f, (src[0] + src[5] + src[10] - 1f) / 2f)));
        dst[3] = (float) angle;
        // Near-zero angles have no defined axis, so unit z is reported.
        if (Math.abs(angle) < 0.000001) {
            //Angle is 0, set axis to unit z
            dst[3] = 0f;
            dst[1] = 0f;
            dst[0] = 0f;
            dst[2] = 1f;
        } else {
            // The axis comes from the antisymmetric part; in the example entries 4 and 1 are 1 and
            // -1, so s = 0.5 and z = 0.5 * 2 = 1.
            float s = (float) (1.0 / (2.0 * Math.sin(angle)));
            dst[0] = s * (src[9] - src[6]);
            dst[1] = s * (src[2] - src[8]);
            dst[2] = s * (src[4] - src[1]);
            s = inverseVectorLength(dst[0], dst[1], dst[2]);
            dst[0] *= s;
            dst[1] *= s;
            dst[2] *= s;
        }

        return dst;
    }



}
