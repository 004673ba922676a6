/*
 * Software rasterizing helpers for renderer subclasses. They clip lines and polygons against a
 * six-plane view volume, draw depth-tested antialiased lines into an ARGB buffer, and apply a 2D
 * texture transform. drawClippedLine clips by calling interpolateTo on its own vertex arguments.
 * blendPixel and the line drawer treat a larger depth as nearer, and store a complemented depth in
 * zBuf for partially covered pixels.
 */
import java.awt.Rectangle;

// This class defines the interface to the different renderer classes

abstract public class Renderer
{
    // Renders WF3DScene to image buffer
	abstract public void renderScene(WF3DScene scene, int[] dst, int dstW, int dstH, Rectangle viewport, boolean supersample, boolean reuseFrame, int mouseX, int mouseY);


	/**
	 * Clips one plane at a time, pulling the outside endpoint onto the plane. It returns if both
	 * ends lie outside one plane or project to one point. Otherwise it walks the longer screen
	 * axis a pixel per step, splitting the color between the two pixels that straddle the line.
	 */
	public final void drawClippedLine(WF3DVertex v0, WF3DVertex v1, int color, int width, int height, float focalLength, float near, float far, int[] dstBuf, int[] zBuf) {
        
        // Setup some variables
		float clipXMult = focalLength/((width/2)+1);
		float clipYMult = focalLength/((height/2)+1);
		float t, swap;
		
		// Clip as a polygon
		for (int plane=0; plane<6; plane++) {
			float dist0 = clipDistance(v0, plane, near, far, clipXMult, clipYMult);
			float dist1 = clipDistance(v1, plane, near, far, clipXMult, clipYMult);
			// Check trivial accept
			if ((dist0<0)!=(dist1<0)) {
				if (dist0==dist1)		// Should never happen
					t = 0;
				else
					t = dist0/(dist0-dist1);
				// With dist0 = -2 and dist1 = 6, t = 0.25 moves v0 a quarter of the way to v1; in
				// the other case v1 moves by 1-t toward v0, reaching the same point.
				if (dist0<0)	v0.interpolateTo(v1, t, focalLength, width, height);
				else			v1.interpolateTo(v0, 1-t, focalLength, width, height);
			} else if (dist0<0) //Trivial reject
				return;
		}
        
        // Since >>16 later yields a pixel index, screen coordinates carry six fraction bits and
        // these positions are 16.16 fixed point.
        int x0 = v0.screenX<<10;
		int x1 = v1.screenX<<10;
		int y0 = v0.screenY<<10;
		int y1 = v1.screenY<<10;
        if (x0==x1&&y0==y1)
            return;
        float invZ0 = v0.scale;
        float invZ1 = v1.scale;
        int dx = x1-x0;
        int dy = y1-y0;
        float dz = invZ1-invZ0;
		
        // x changes faster, so step whole pixels in x; the swap makes dx positive so the walk runs
        // left to right.
        if (Math.abs(dx)>Math.abs(dy)) {
            // better vertical
            if (dx<0) {	// swap
                dx=-dx; dy=-dy; dz=-dz;
				swap = invZ0;
				invZ0 = invZ1;
				invZ1 = swap;
                x0^=x1;  x1^=x0;  x0^=x1;
                y0^=y1;  y1^=y0;  y0^=y1;
            }
            
            int xPos = x0;
            int yPos = y0;
            float zPos = invZ0;
            int slope = WF3DM.divFixed(dy,dx);
            // dz becomes a per-pixel change only past one pixel of length; shorter lines take the
            // whole difference in their single step.
            if (dx>1<<16)
                dz /= (float)(dx>>16);
            while (xPos<x1) {
				int offset = (xPos>>16)+(yPos>>16)*width;
				int z=(int)(16383.0F*zPos);
				// blend upper and lower pixels
				if (xPos>=0&&(xPos>>16)<width&&yPos>=0&&(yPos>>16)<height-1) {
					// Bits 8-15 of yPos are the fraction below the row: 0x40 gives the upper pixel
					// 191 and the lower 64. The bound is height-1 because offset+width is on the
					// next row.
					blendPixel(dstBuf, zBuf, offset, color, z, ~(yPos>>8)&0xff);
					blendPixel(dstBuf, zBuf, offset+width, color, z, (yPos>>8)&0xff);
				}
                xPos+=0x10000;
                yPos+=slope;
                zPos+=dz;
            }
        } else {
            // better horizontal
            if (dy<0) {
                dx=-dx; dy=-dy; dz=-dz;
				swap = invZ0;
				invZ0 = invZ1;
				invZ1 = swap;
                x0^=x1;  x1^=x0;  x0^=x1;
                y0^=y1;  y1^=y0;  y0^=y1;
            }
            
            int xPos = x0;
            int yPos = y0;
            float zPos = invZ0;
            int slope = WF3DM.divFixed(dx,dy);
            if (dy>1<<16)
                dz /= (float)(dy>>16);
            while (yPos<y1) {
				int offset = (xPos>>16)+(yPos>>16)*width;
				int z=(int)(16383.0F*zPos);
				// blend left and right pixels
				if (xPos>=0&&(xPos>>16)<width-1&&yPos>=0&&(yPos>>16)<height) {
					blendPixel(dstBuf, zBuf, offset, color, z, ~(xPos>>8)&0xff);
					blendPixel(dstBuf, zBuf, offset+1, color, z, (xPos>>8)&0xff);
				}
                xPos+=slope;
                yPos+=0x10000;
                zPos+=dz;
            }
        }
    }

    
	/**
	 * Top alpha 0 means untouched, 255 fully covered, between means partial; partial pixels keep
	 * ~z in zBuf, negative for non-negative z, so they never block the depth test. Red and blue
	 * blend together in one masked word, green separately.
	 */
	protected final static void blendPixel(int[] dstBuf, int[] zBuf, int index, int color, int z, int opacity) {
		if (z<=zBuf[index])
			return; //don't draw
		int oldColor = dstBuf[index];
		int srcAlpha = oldColor>>>24;
		if (opacity==255)
			if (srcAlpha>0&&srcAlpha<255&&~zBuf[index]>z) {	//UNBLEND
				int r = srcAlpha*((oldColor&0x00ff00ff)-(color&0x00ff00ff))>>>8;
				int g = srcAlpha*((oldColor&0x0000ff00)-(color&0x0000ff00))>>>8;
				dstBuf[index] = ((color+r)&0x00ff00ff)|((color+g)&0x0000ff00)|0xff000000;
			} else
				dstBuf[index] = color|0xff000000;	//Opaque
		else if (srcAlpha==0) {
			dstBuf[index] = (opacity<<24)|color;	//Replace
			zBuf[index] = ~z;					//Preblended
		} else if (srcAlpha==255) {
            int r = opacity*((color&0x00ff00ff)-(oldColor&0x00ff00ff))>>>8;
			int g = opacity*((color&0x0000ff00)-(oldColor&0x0000ff00))>>>8;
			dstBuf[index] = ((oldColor+r)&0x00ff00ff)|((oldColor+g)&0x0000ff00)|0xff000000;
		} else {
			// Combined coverage: 128 over 128 gives 256-64 = 192, capped at 254 so the pixel stays
			// partial.
			int newAlpha = (opacity+srcAlpha)-((opacity*srcAlpha)>>8);
			if (newAlpha>=255) newAlpha=254;
			int alpha;
			// A nearer fragment blends by its own opacity and takes the stored depth; a farther
			// one fills only the uncovered 255-srcAlpha.
			if (z>~zBuf[index]) { 
				alpha = opacity;
				zBuf[index] = ~z;
			}
			else alpha = 255 - srcAlpha;
			int r = alpha*((color&0x00ff00ff)-(oldColor&0x00ff00ff))>>>8;
			int g = alpha*((color&0x0000ff00)-(oldColor&0x0000ff00))>>>8;
			dstBuf[index] = ((oldColor+r)&0x00ff00ff)|((oldColor+g)&0x0000ff00)|(newAlpha<<24);
		}
	}

	
	/**
	 * Inside is d>=0. Planes 0 and 1 depend only on the near and far distances and depth, while 2
	 * to 5 are the side planes scaled by the clip multipliers.
	 */
	protected final static float clipDistance(WF3DVertex v, int plane, float near, float far, float clipXMult, float clipYMult) {
		float d = 0;
		switch (plane) {
		// With near 1, a vertex at z = -5 gives d = -1+5 = 4, inside, so the view looks toward
		// negative z.
		case 0: d = -near;			break;
		case 1: d = -far;			break;
		case 2: d = v.x*clipXMult;	break;
		case 3: d = -v.x*clipXMult;	break;
		case 4: d = -v.y*clipYMult;	break;
		case 5: d = v.y*clipYMult;	break;
		}
		d -= v.z;
		if (plane==1) d=-d;
		return d;
	}

    
	/**
	 * Sutherland-Hodgman clipping that alternates vertices between the bank at index 0 and a bank
	 * at index 16, so each bank holds at most 16. Returns the count left in bank 0, 0 when a
	 * clipFlags bit is shared by all, or under 3 when nothing drawable remains.
	 */
	protected final static int clipPolygon(float focalLength, int width, int height, float clipXMult, float clipYMult,
										   float near, float far, WF3DVertex[] vList, int nPoints) {
        // Perform trivial accept and reject
		int foundSet = 0xff;
		for (int i=0; i<nPoints; i++)
			foundSet &= vList[i].clipFlags;
		if (foundSet!=0) return 0;
        
		float d1, d0;
        WF3DVertex v0, v1, tempV;
		int plane, i, outCount, src, dest;
        src = 0;    //first set of nPoints vectors
        dest = 16;  //second set of 16 vectors to interpolate into
		for (plane=0; plane<6; plane++) {
            v0 = vList[nPoints-1+src];
			d0 = clipDistance(v0, plane, near, far, clipXMult, clipYMult);
			for (i=outCount=0; i<nPoints; i++) {
                v1 = vList[i+src];
				d1 = clipDistance(v1, plane, near, far, clipXMult, clipYMult);
                tempV = vList[outCount+dest];
				if ((d0>=0)!=(d1>=0)) {
                    // Need to intersect - interpolation value is relative to the copied vertex
					float t = d0==d1 ? 0 : (v0.forward ? d0/(d0-d1) : d1/(d1-d0));
                    if (v0.forward) {
						tempV.copyFrom(v0);
						tempV.interpolateTo(v1, t, focalLength, width, height);
					} else {
						tempV.copyFrom(v1);
						tempV.interpolateTo(v0, t, focalLength, width, height);
						tempV.edge = v0.edge;
						tempV.forward = v0.forward;
                    }
                    outCount++;
					// Entering emits the intersection then v1; leaving emits only the
					// intersection.
					if (d1>=0) 
						vList[dest+outCount++].copyFrom(v1);
				} else if (d1>=0) {  //v1 is on the inside
                    tempV.copyFrom(v1);
                    outCount++;
				}
                v0 = v1;
				d0 = d1;
			}
            // we have the current point as the new first point
            src = dest;
            nPoints = outCount;
            dest = src==0?16:0;
            outCount = 0;
			if (nPoints<3)
				break;
		}
        // copy point from dest to 0 pointer
        if (src==16)
			for (i=0; i<nPoints; i++) 
                vList[i].copyFrom(vList[i+src]);
		return nPoints;
	}


	// Applies the node's texture transform to the texture coordinates
	protected final static float[] transformTexCoords(float[] coords, float[] out, WF3DNode transform) {
		float[] result = (float[])WF3DM.growArray(out, coords.length, float.class);
		if (transform!=null) {
			// Fields by index: 0 center, 1 rotation, 2 scale, 3 translation; coords holds u,v
			// pairs.
			float[] translation = transform.getFloatArray(3);
			float tx = translation[0];
			float ty = translation[1];
			float[] center = transform.getFloatArray(0);
			float cx = center[0];
			float cy = center[1];
			float[] scale = transform.getFloatArray(2);
			float sx = scale[0];
			float sy = scale[1];
			float rotation = transform.getFloat(1);
			if (tx!=0||ty!=0||rotation!=0||sx!=1||sy!=1) {
				float cos = (float)Math.cos(rotation);
				float sin = (float)Math.sin(rotation);
				float m00 = cos*sx;
				float m01 = -sin*sx;
				float m10 = sin*sy;
				float m11 = cos*sy;
				// Rotation 0, scale 2, center 0.5 and no translation map u = 0 to 2*(0+0.5)-0.5 =
				// 0.5.
				float m02 = m00*(tx+cx)+m01*(ty+cy)-cx;
				float m12 = m10*(tx+cx)+m11*(ty+cy)-cy;
				for (int i=0; i<coords.length; ) {
					float u = coords[i];
					float v = coords[i+1];
					result[i++] = m00*u+m01*v+m02;
					result[i++] = m10*u+m11*v+m12;
				}
				return result;
			}
		}
		System.arraycopy(coords, 0, result, 0, coords.length);
		return result;
	}
}
