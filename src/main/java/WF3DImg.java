//WF3DImgs handle the storage and retrieval of WF3D images



public final class WF3DImg
{
	private int width, height;
	/**
	 * Index 0 holds the base image; the caches hold it plus the reduced levels derived from it.
	 */
	private int[][] textureMips = new int[1][];
	private int[][] alphaMips = new int[1][];
	private int[][] textureCache, alphaCache;


	public void copyImage(ImageSource texture, ImageSource mask) {
		width = texture.gr.width;
		height = texture.gr.height;
		// The source arrays are stored by reference, and the caches are dropped so reduced levels
		// are rebuilt.
		textureMips = texture.fp;
		alphaMips = mask.fp;
		textureCache = alphaCache = null;
	}

    
	// Sets the image for this loader
	// Note: Does not update rendering of bound objects
	public void setTexture(int width, int height, int[] pixels) {
		setTextureData(width, height, pixels);
	}
    
    
	public void setTextureData(int width, int height, int[] pixels) {
		// With a mask present, new texture sizes win and the mask is rescaled to match; empty
		// pixels leave the sizes alone.
		if (hasAlpha()) {
			//need to force same dimensions
			if (pixels!=null&&pixels.length>0)
				if (width!=this.width||height!=this.height) {
					alphaMips[0] = WF3DM.scaleBlit(alphaMips[0], new int[width*height], this.width, width, 0, 0, this.width, this.height, 0, 0, width, height);
					alphaCache = null;
					this.width = width;
					this.height = height;
				}
		} else {
			this.width = width;
			this.height = height;
		}
		textureMips[0] = pixels;
		textureCache = null;
	}

    
	// Sets the alpha mask image for this loader
	// Note: Does not update rendering of bound objects
	public void setAlpha(int width, int height, int[] pixels) {
		setAlphaData(width, height, pixels);
	}

    
	public void setAlphaData(int width, int height, int[] pixels) {
		// With a texture present, the mask is rescaled to the texture's existing size.
		if (hasTexture()) {
			//need to force same dimensions
			if (pixels!=null&&pixels.length>0)
				if (width!=this.width||height!=this.height)
					pixels = WF3DM.scaleBlit(pixels, new int[this.width*this.height], width, this.width, 0, 0, width, height, 0, 0, this.width, this.height);
		} else {
			this.width = width;
			this.height = height;
		}
		alphaMips[0] = pixels;
		alphaCache = null;
	}

    
	// Returns true if ths loader has an image defined for it
	public boolean hasTexture() {
		// A zero width counts as having no texture, even with pixels.
		return textureMips[0]!=null&&textureMips[0].length>0&&width>0;
	}

    
	// Returns true if ths loader has a mask image defined for it
	public boolean hasAlpha() {
		return alphaMips[0]!=null&&alphaMips[0].length>0&&width>0;
	}


	// Returns the width to be used in rendering.
	public int getWidth() {
		return width;
	}

    
	// Returns the real width of the loaded image
	public int getBaseWidth() {
		return width;
	}
    
    
	// Returns the height to be used in rendering.
	public int getHeight() {
		return height;
	}

    
	// Returns the real height of the loaded image
	public int getBaseHeight() {
		return height;
	}
    
    
	// Returns the generation 0 texture image
	public int[] getTexture() {
		return getTextureBase();
	}

    
	// Returns the generation 0 texture image
	public int[] getTextureBase() {
		return hasTexture() ? textureMips[0] : null;
	}

    
	// Returns the generation 0 mask image
	public int[] getAlpha() {
		return getAlphaBase();
	}

    
	// Returns the generation 0 mask image
	public int[] getAlphaBase() {
		return hasAlpha() ? alphaMips[0] : null;
	}
    
    
	// Returns the image for the generation specified
	public int[] getTextureMip(int generation) {
		// Levels are built lazily, each from the one before, and index 0 is always set, so filling
		// starts at 1 or later. A negative generation throws.
		if (!hasTexture()) return null;
		if (textureCache==null) {
			textureCache = new int[generation+1][];
			textureCache[0] = textureMips[0];
		}
		// Grows the cache to generation+1 slots while keeping the levels already built.
		if (textureCache.length<generation+1) {
			int[][] temp = new int[generation+1][];
			for (int i=textureCache.length; --i>=0; )
				temp[i] = textureCache[i];
			textureCache = temp;
		}
		if (textureCache[generation]==null) {
			int i=0;
			while (textureCache[i]!=null) i++;
			for (; i<=generation; i++) {
				textureCache[i] = halveImage(textureCache[i-1], null, mipWidth(i-1), mipHeight(i-1));
			}
		}
		return textureCache[generation];
	}

	
	// Returns the mask for the generation specified
	public int[] getAlphaMip(int generation) {
		if (!hasAlpha()) return null;
		if (alphaCache==null) {
			alphaCache = new int[generation+1][];
			alphaCache[0] = alphaMips[0];
		}
		if (alphaCache.length<generation+1) {
			int[][] temp = new int[generation+1][];
			for (int i=alphaCache.length; --i>=0; )
				temp[i] = alphaCache[i];
			alphaCache = temp;
		}
		if (alphaCache[generation]==null) {
			int i=0;
			while (alphaCache[i]!=null) i++;
			for (; i<=generation; i++) {
				alphaCache[i] = halveImage(alphaCache[i-1], null, mipWidth(i-1), mipHeight(i-1));
			}
		}
		return alphaCache[generation];
	}

    
	public int mipWidth(int generation) {
		int temp = width;
		while (generation>0) {
			// Rounds up, so a width of 5 gives 3, then 2, then 1, and never reaches 0 from a width
			// of 1 or more.
			temp = (temp+1)>>1;
			generation--;
		}
		return temp;
	}

    
	public int mipHeight(int generation) {
		int temp = height;
		while (generation>0) {
			temp = (temp+1)>>1;
			generation--;
		}
		return temp;
	}

	
	/**
	 * Averages 2x2 blocks into a ((w+1)>>1) by ((h+1)>>1) image; 5x3 gives 3x2. Odd edges average
	 * only the pixels that exist. The output alpha byte is always 0.
	 */
	public static int[] halveImage(int[] source, int[] out, int width, int height) {
		if (out==null)
			out = new int[((width+1)>>1)*((height+1)>>1)];
		// Rows are walked backward from the height rounded up to even. An odd last row is done
		// alone first, with horizontal pairs only.
		int y=((height+1)>>1)<<1;
		if ((height&1)!=0) {
			y-=2;
			int x=((width+1)>>1)<<1;
			int pos=width*y+x;
			int op=(x>>1)+(y>>1)*((width+1)>>1);
			if ((width&1)!=0) {
				x-=2;
				pos-=2;
				--op;
				out[op]=source[pos];
			}
			for (x-=2; x>=0; x-=2) {
				--pos;
				--op;
				// The 0xfefeff mask clears alpha and the low bit of red and green, so adding two
				// pixels cannot carry from one channel into the next before >>1.
				out[op]=((source[pos--]&0xfefeff)+(source[pos]&0xfefeff))>>1;
			}
		}
		while ((y-=2)>=0) {
			int x=((width+1)>>1)<<1;
			int pos=width*y+x;
			int op=(x>>1)+(y>>1)*((width+1)>>1);
			if ((width&1)!=0) {
				x-=2;
				pos-=2;
				op--;
				out[op]=((source[pos]&0xfefeff)+(source[pos+width]&0xfefeff))>>1;
			}
			for (x-=2; x>=0; x-=2) {
				pos-=2;
				op--;
				// Rows are averaged horizontally first and re-masked, so the vertical sum cannot
				// carry between channels either.
				out[op]=((((source[pos]&0xfefeff)+(source[pos+1]&0xfefeff))>>1&0xfefeff)+
					(((source[pos+width]&0xfefeff)+(source[pos+1+width]&0xfefeff))>>1&0xfefeff))>>1;
			}
		}
		return out;
	}


}
