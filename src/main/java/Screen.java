/*
 * Loads a packed sprite resource from a byte array and draws it with MIDP Graphics. load fills the
 * frame size tables, the part and frame-group tables, the palettes and the per-frame compressed
 * pixel data; decodeFrame expands one frame of that data into the shared pixelBuffer. A frame is
 * drawn as a list of parts: drawPart places each part using the flip and rotate bits, then either
 * recurses into a nested frame or passes an image frame to drawCached, which decodes it and can
 * cache one Image per palette and frame. The parts of frame 0 also serve as font glyphs, so the
 * text methods measure, wrap and draw byte strings through charMap and drawPart. The static
 * rangeStart and rangeEnd and the field currentPalette are shared state that text drawing reads,
 * and drawLines and drawTextRange restore them after use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen
{
	public static Graphics graphics;

	/**
	 * Holds the resource flags read by load; only the DATA_ALL_IMAGES_INTO_ONE bit is tested here.
	 */
	public int flags;
	public int frameOffset;

	public boolean cacheEnabled = false;
	/**
	 * Starts at -1 so the first getWidth or getHeight call always computes frameBounds.
	 */
	public int cachedFrame = -1;
	
	public int frameIndex = 0;
	/**
	 * Bounding box of frameIndex in 8.8 fixed point (left, top, right, bottom), kept by getWidth
	 * and getHeight.
	 */
	public int[] frameBounds = {0, 0, 0, 0};	
	public int scaledWidth = 0;
	public int scaledHeight = 0;
	
	/**
	 * Unsigned frame sizes in pixels, one byte per frame; read with & 0xff, so 0..255.
	 */
	public byte[] widths;
	public byte[] heights;

	// maps the low three flip/rotate bits to Sprite transform values
	public static final int[] TRANSFORM_MAP = {0, 2, 1, 3, 5, 7, 4, 6};

	/**
	 * Outputs of measureText, in pixels.
	 */
	public static int textWidth;
	public static int textHeight;
	/**
	 * Maps character bytes above ' ' to a glyph, which is a part index inside frame 0.
	 */
	public static byte[] charMap;

	public int lineGap = 0;
	
	/**
	 * Output of wrapLines, shared by every caller: entry 0 holds the line count, then each line
	 * has an end index and a width. Its 100 entries hold at most 49 lines.
	 */
	public static short[] lineBuffer = new short[100];

	/**
	 * A value of -1 means the text methods use the whole string; any other value limits them to
	 * the slice [rangeStart, rangeEnd).
	 */
	public static int rangeStart = -1;
	public static int rangeEnd = -1;
	public int savedPalette;
	
	/**
	 * Allocates the full cache the first time it is called, with one row per palette and
	 * frameCount slots in each row. After that, drawCached stores every Image it creates. If
	 * createImages has already allocated imageCache, its rows may still be null.
	 */
	public final void enableCache()
	{
		cacheEnabled = true;
		if (imageCache == null)
		{
			imageCache = new Image[paletteCount][];
			for (int pal = 0; pal < paletteCount; pal++)
			{
				imageCache[pal] = new Image[frameCount];
				for (int i = 0; i < frameCount; i++)
				{
					imageCache[pal][i] = null;
				}
			}
		}
	}

	/**
	 * Drops the cached Images but keeps the arrays, so caching stays enabled and the next draws
	 * rebuild the frames.
	 */
	public final void clearCache()
	{
		if (imageCache != null)
		{
			for (int pal = 0; pal < paletteCount; pal++)
			{
				if (imageCache[pal] != null)
				{
					for (int i = 0; i < frameCount; i++)
					{
						imageCache[pal][i] = null;
					}
				}
			}
		}
	}

	/**
	 * Works out width as right minus left of frameIndex's box, computed with no transform and
	 * pivot 0, and converts it from 8.8 to pixels. For example, parts spanning x = -3 to 12 give
	 * 15. A frame with no parts keeps the sentinels and gives -510.
	 */
	public final int getWidth()
	{
		if (cachedFrame != frameIndex)
		{
			cachedFrame = frameIndex;
			computeBounds(frameBounds, frameIndex, 0, 0, 0, 0, 0);
		}
		return (frameBounds[2] - frameBounds[0]) >> 8;
	}

	public final int getHeight()
	{
		if (cachedFrame != frameIndex)
		{
			cachedFrame = frameIndex;
			computeBounds(frameBounds, frameIndex, 0, 0, 0, 0, 0);
		}
		return (frameBounds[3] - frameBounds[1]) >> 8;
	}

	/**
	 * The frame argument is passed to setPalette, so it selects a palette, not a frame. The align
	 * indices 0 to 3 become the MIDP anchors LEFT, RIGHT, HCENTER and HCENTER|VCENTER.
	 */
	public final void drawString(Graphics g, int frame, int x, int y, byte[] text, int align)
	{
		// converts the alignment index into text anchor flags
		int anchor = 0;		
		switch (align)
		{
			default:
			case 0:
				anchor = 4;
				break;
			case 1:
				anchor = 8;
				break;
			case 2:
				anchor = 1;
				break;
			case 3:
				anchor = 3;
				break;
		}
		
		setPalette(frame);
		
		drawText(g, text, x, y, anchor);
	}

	/**
	 * Scales a frame's raw bytes by nearest neighbour into Game.scaledPixels, one byte per pixel,
	 * and sets scaledWidth and scaledHeight. For example, w = 10, scaleD = 3, scaleP = 2 gives 15,
	 * and target x 7 reads source 7*10/15 = 4. If a scaled size is 0 the loops never run, so
	 * nothing is divided by it.
	 */
	public final byte[] scalePixels(int frame, int scaleD, int scaleP)
	{
		if (pixelData != null && pixelOffsets != null)
		{
			int w = this.widths[frame] & 0xff;
			int h = this.heights[frame] & 0xff;

			byte[] pixels = pixelData;
			int pO = pixelOffsets[frame];

			scaledWidth = w * scaleD / scaleP;
			scaledHeight = h * scaleD / scaleP;

			int sX = 0;
			int sY = 0;
			// Any exception stops the copy partway, and the shared buffer is still returned.
			try
			{
				for (int tY = 0; tY < scaledHeight; tY++)
				{
					sY = tY * h / scaledHeight;
					for (int tX = 0; tX < scaledWidth; tX++)
					{
						sX = tX * w / scaledWidth;
						Game.scaledPixels[tX + tY * scaledWidth] = pixels[pO + sX + sY * w];
					}
				}
			}
			catch (Exception e)
			{
			}
			return Game.scaledPixels;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Expects one palette index per byte. It maps w*h of them through the current palette into
	 * pixelBuffer, so w*h must not exceed 7168.
	 */
	public final void drawPixels(Graphics g, byte[] pixels, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		
		int pI = 0;
		int[] rgb = pixelBuffer;
		int[] pal = palettes[currentPalette];

		for (int i = 0, eI = w * h; i < eI; i++)
		{
			rgb[pI++] = pal[(pixels[i] & 0xff)];
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, hasAlpha);
	}
	
    /**
     * Reads little-endian fields starting 2 bytes past dataIndex. The order is: flags (32 bits),
     * frame count, a width and height byte per frame, part records of 4 bytes, a part count per
     * frame, spec records of 5 bytes, frame group sizes, and then, only when
     * DATA_ALL_IMAGES_INTO_ONE is set, palettes and pixel data. A truncated array throws and is
     * swallowed, leaving the fields filled up to that point.
     */
    public final void load(byte[] b, int dataIndex)
    {
        try
        {
			System.gc();
			int o = dataIndex + 2;
			flags = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8) + ((b[o++] & 0xff) << 16) + ((b[o++] & 0xff) << 24);
			frameCount = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8);
			if (frameCount > 0)
			{
				widths = new byte[frameCount];
				heights = new byte[frameCount];
				for (int frame = 0; frame < frameCount; frame++)
				{
					widths[frame] = b[o++];
					heights[frame] = b[o++];
				}
			}
			int partDataCount = 0;
			if ((partDataCount = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8)) > 0)
			{
				partData = new byte[4 * partDataCount];
				System.arraycopy(b, o, partData, 0, partData.length);
				o += partData.length;
			}
			int partCount = 0;
			if ((partCount = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8)) > 0)
			{
				// partStart holds running totals of the counts; for example, counts 2, 3, 1 give
				// starts 0, 2, 5 into the 4-byte records of partData.
				partCounts = new byte[partCount];
				partStart = new short[partCount];
				short ps = 0;
				for (int part = 0; part < partCount; part++)
				{
					partCounts[part] = b[o++];
					partStart[part] = ps;
					ps += partCounts[part] & 0xff;
				}
			}
			int specDataCount = 0;
			if ((specDataCount = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8)) > 0)
			{
				frameSpecs = new byte[5 * (specDataCount)];
				System.arraycopy(b, o, frameSpecs, 0, frameSpecs.length);
				o += frameSpecs.length;
			}
			int frameGroupCount = 0;
			if ((frameGroupCount = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8)) > 0)
			{
				// Frame groups use the same running-total scheme, indexing the 5-byte records of
				// frameSpecs.
				frameGroupSizes = new byte[frameGroupCount];
				frameGroupStart = new short[frameGroupCount];
				short fgs = 0;
				for (int fgi = 0; fgi < frameGroupCount; fgi++)
				{
					frameGroupSizes[fgi] = b[o++];
					frameGroupStart[fgi] = fgs;
					fgs += frameGroupSizes[fgi] & 0xff;
				}
			}
			// A resource with no frames stops after its tables and keeps no palettes or pixels.
			if (frameCount <= 0)
			{
				System.gc();
				return;
			}
			if ((flags & DATA_ALL_IMAGES_INTO_ONE) != 0)
			{
				// The cast makes 0x8888 read as -30584, which is why FORMAT_PALETTE holds that
				// negative value.
				short format = (short) ((b[o++] & 0xff) + ((b[o++] & 0xff) << 8));
				paletteCount = b[o++] & 0xff;
				paletteSize = b[o++] & 0xff;
				// A size byte of 0 stands for 256 entries.
				if (paletteSize == 0)
				{
					paletteSize = 256;
				}
				// Slots from paletteCount to 15 stay null, and decodeFrame returns null for them.
				palettes = new int[16][];
				for (int p = 0; p < paletteCount; p++)
				{
					palettes[p] = new int[paletteSize];
					if (FORMAT_PALETTE == format)
					{
						for (int j = 0; j < paletteSize; j++)
						{
							palettes[p][j] = (b[o++] & 0xff)
									+ ((b[o++] & 0xff) << 8)
									+ ((b[o++] & 0xff) << 16)
									+ ((b[o++] & 0xff) << 24);
							if ((palettes[p][j] & 0xff000000) != 0xff000000)
							{
								hasAlpha = true;
							}
						}
					}
					else if (FORMAT_PALETTE_4 == format)
					{
						for (int j = 0; j < paletteSize; j++)
						{
							int col = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8);
							if ((col & 0xf000) != 0xf000)
							{
								hasAlpha = true;
							}
							// Each 4-bit channel is repeated into a full byte; for example, 0xF84C
							// becomes 0xFF8844CC.
							palettes[p][j] =
									(col & 0xf000) << 16 | (col & 0xf000) << 12
											| (col & 0xf00) << 12 | (col & 0xf00) << 8
											| (col & 0xf0) << 8 | (col & 0xf0) << 4
											| (col & 0xf) << 4 | (col & 0xf);
						}
					}
					else if (FORMAT_PALETTE_1555 == format)
					{
						int t = 0;
						for (int j = 0; j < paletteSize; j++)
						{
							t = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8);
							int a = 0;
							if ((t & 0x8000) != 0x8000)
							{
								a = 0;
								hasAlpha = true;
							}
							else
							{
								a = 0xff000000;
							}
							// The top bit marks an opaque colour. Each 5-bit channel moves to the
							// top of its byte, so red 0x7C00 becomes 0xF80000.
							palettes[p][j] =
									a | (t & 0x7C00) << 9 | (t & 0x03E0) << 6
											| (t & 0x001F) << 3;
						}
					}
					else if (FORMAT_PALETTE_565 == format)
					{
						for (int j = 0; j < paletteSize; j++)
						{
							int t = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8);
							int a = 0xff000000;
							// Magenta 0xF81F is the only transparent colour in this format.
							if (t == 0xF81F)
							{
								a = 0;
								hasAlpha = true;
							}
							palettes[p][j] =
									a | (t & 0xF800) << 8 | (t & 0x07E0) << 5
											| (t & 0x001F) << 3;
						}
					}
				}
				compressionType = (short) ((b[o++] & 0xff) + ((b[o++] & 0xff) << 8));
				if (compressionType == COMPRESSION_MULTI_RLE)
				{
					// low bits index the palette, the remaining high bits hold the run length
					int paletteBits = paletteSize - 1;
					// Finds how many bits a palette index needs. For 16 entries, paletteBits = 15
					// shifts out 4 times, giving indexShift 4 and indexMask 15.
					indexMask = 1;
					indexShift = 0;
					while (paletteBits != 0)
					{
						paletteBits = paletteBits >> 1;
						indexMask = indexMask << 1;
						indexShift++;
					}
					indexMask--;
				}
				// Each frame is stored as a 16-bit length followed by its bytes. The first pass
				// only scans the lengths to get the offsets and the total, so pixelData can be
				// allocated once; the second pass copies the bytes.
				if (frameCount > 0)
				{
					pixelOffsets = new int[frameCount];
					int pO = 0;
					int l = 0;
					int scan = o;
					for (int i = 0; i < frameCount; i++)
					{
						l = (b[scan++] & 0xff) + ((b[scan++] & 0xff) << 8);
						pixelOffsets[i] = pO;
						scan += l;
						pO += l;
					}
					pixelData = new byte[pO];
					for (int i = 0; i < frameCount; i++)
					{
						l = (b[o++] & 0xff) + ((b[o++] & 0xff) << 8);
						System.arraycopy(b, o, pixelData, pixelOffsets[i], l);
						o += l;
					}
				}
			}
			System.gc();
		}
        catch (Exception e)
        {
        }
    }

	/**
	 * Builds the Images of palette row pal for frames fSt to fEn inclusive, where fEn = -1 means
	 * the last frame. pal must be below paletteCount. If copyPal >= 0, the row shares the Image
	 * objects of row copyPal for those frames, and that row must already exist.
	 */
	public final void createImages(int pal, int fSt, int fEn, int copyPal, boolean clear)
	{
		if (frameCount == 0)
		{
			return;
		}
		if (fEn == -1)
		{
			fEn = frameCount - 1;
		}
		if (imageCache == null)
		{
			imageCache = new Image[paletteCount][];
		}
		if ((flags & DATA_ALL_IMAGES_INTO_ONE) != 0)
		{
			if (imageCache[pal] == null)
			{
				imageCache[pal] = new Image[frameCount];
			}
			if (copyPal >= 0)
			{
				for (int i = fSt; i <= fEn; i++)
				{
					imageCache[pal][i] = imageCache[copyPal][i];
				}
			}
			else
			{
				// decodeFrame reads currentPalette, so it is switched to pal while decoding and
				// restored afterwards.
				int lastPal = currentPalette;
				currentPalette = pal;
				System.gc();
				for (int i = fSt; i <= fEn; i++)
				{
					int width = widths[i] & 0xff;
					int height = heights[i] & 0xff;
					int[] rgb;
					if (width > 0 && height > 0 && (rgb = decodeFrame(i)) != null)
					{
						// Each frame gets its own alpha flag from its decoded pixels, unlike
						// drawCached, which uses the resource-wide hasAlpha.
						boolean a = false;
						for (int idx = 0, eI = width * height; idx < eI; idx++)
						{
							if ((rgb[idx] & 0xff000000) != 0xff000000)
							{
								a = true;
								break;
							}
						}
						imageCache[pal][i] = Image.createRGBImage(rgb, width, height, a);
					}
				}
				System.gc();
				currentPalette = lastPal;
			}
		}
		// After clearing, decodeFrame returns null, so only frames already in the cache can still
		// be drawn.
		if (clear)
		{
			pixelData = null;
			pixelOffsets = null;
		}
		System.gc();
	}

	/**
	 * Returns byte 1 of spec nFrame within frame group idx.
	 */
	public final int getSpecValue(int idx, int nFrame)
	{
		return frameSpecs[(frameGroupStart[idx] + nFrame) * 5 + SPEC_VALUE] & 0xff;
	}

	public final int getGroupSize(int idx)
	{
		return frameGroupSizes[idx] & 0xff;
	}

	/**
	 * Layouts read by the drawing code: each part record is an image or frame index, signed x and
	 * y bytes, and a flags byte. Each spec record is a frame, a value, signed x and y offsets, and
	 * a transform.
	 */
	public int frameCount;
	public byte[] partCounts;
	public short[] partStart;	
	public byte[] partData;	
	public byte[] frameGroupSizes;
	public short[] frameGroupStart;
	public byte[] frameSpecs;

	/**
	 * The resource's palette format codes, compared with the signed short read by load.
	 */
	static final int FORMAT_PALETTE = -30584; // (short) 0x8888
	static final int FORMAT_PALETTE_1555 = 21781; // 0x5515;
	static final int FORMAT_PALETTE_565 = 25861; // 0x6505;
	static final int FORMAT_PALETTE_4 = 17476; // 0x4444;

	static final int COMPRESSION_MULTI_RLE = 25840; // 0x64f0;
	static final int COMPRESSION_RLE = 10225; // 0x27f1;
	static final int COMPRESSION_NEW_RLE = 22258; // 0x56f2;
	static final int COMPRESSION_RAW = 22018; // 0x5602;
	static final int COMPRESSION_1BPP = 512; // 0x0200;
	static final int COMPRESSION_2BPP = 1024; // 0x0400;
	static final int COMPRESSION_4BPP = 5632; // 0x1600;

	/**
	 * When this flag is clear, load reads no pixels and drawCached draws nothing.
	 */
	static final int DATA_ALL_IMAGES_INTO_ONE = 16777216; // 0x1000000;

    private int currentPalette;
	public int paletteCount;
	public int paletteSize;
	public int indexMask;
	public int indexShift;
	public byte[] pixelData;
	public int[] pixelOffsets;
	public short compressionType;
	public boolean hasAlpha;
	public int[][] palettes;
	public Image[][] imageCache;

	/**
	 * Shared decode target. decodeFrame returns this array itself, so each result must be used
	 * before the next decode. Frames must fit, for example 84x84 = 7056.
	 */
	public static int[] pixelBuffer = new int[7168];	

	static final int SPEC_VALUE = 1;

	private int getPartCount(int frame)
	{
		return partCounts[frame] & 0xff;
	}

	private int getPartX(int frame, int part)
	{
		return partData[(partStart[frame] + part) << 2 | 1];
	}

	private int getPartY(int frame, int part)
	{
		return partData[(partStart[frame] + part) << 2 | 2];
	}

	private int getPartWidth(int frame, int part)
	{
		int fInd = partData[(partStart[frame] + part) << 2] & 0xff;
		return widths[fInd] & 0xff;
	}

	private int getPartHeight(int frame, int part)
	{
		int fInd = partData[(partStart[frame] + part) << 2] & 0xff;
		return heights[fInd] & 0xff;
	}

	/**
	 * Like drawSpecFrame, but it adds the spec's x and y offsets only when transform bit 32 is
	 * set, and it produces a box instead of drawing.
	 */
	public final void computeTransformedBounds(int[] r, int idx, int i, int x, int y, int transform, int s0, int s1)
	{
		int iB = ((frameGroupStart[idx] + i) * 5);
		int frame = frameSpecs[iB] & 0xff;
		if ((transform & 32) != 0)
		{
			if ((transform & 1) != 0)
				s0 = s0 + frameSpecs[iB+2];
			else
				s0 = s0 - frameSpecs[iB+2]; 
			if ((transform & 2) != 0)
				s1 = s1 + frameSpecs[iB+3];
			else
				s1 = s1 - frameSpecs[iB+3]; 
		}
		computeBounds(r, frame, x, y, (transform ^ (frameSpecs[iB+4] & 15)), s0, s1);
	}

	/**
	 * Takes x and y in 8.8 units and pivot pX, pY in pixels. r serves as scratch for each part's
	 * box, then receives the frame's box. The starting values 255 << 8 lie beyond any part's left
	 * or top edge, which is a signed byte.
	 */
	public final void computeBounds(int[] r, int frame, int x, int y, int transform, int pX, int pY)
	{
		int lX = 255 << 8;
		int lY = 255 << 8;
		int hX = -(255 << 8);
		int hY = -(255 << 8);
	
		int pCount = partCounts[frame] & 0xff;
		for (int pI = 0; pI < pCount; pI++)
		{
			computePartBounds(r, frame, pI);
			if (r[0] < lX)
				lX = r[0];
			if (r[1] < lY)
				lY = r[1];
			if (r[2] > hX)
				hX = r[2];
			if (r[3] > hY)
				hY = r[3];
		}		
		
		pX = pX << 8;
		pY = pY << 8;
		int pDX = pX;
		int pDY = pY;
		// With a flip, the pivot is measured from the far edge, so the box mirrors. For parts
		// spanning 2..10 with pX = 0, r[0] is x - 10 instead of x - 2.
		if ((transform & 1) != 0)
			pDX = pDX + hX;
		else
			pDX = pDX - lX;
		if ((transform & 2) != 0)
			pDY = pDY + hY;
		else
			pDY = pDY - lY;
		
		r[0] = x - (pDX);
		r[1] = y - (pDY);
		r[2] = r[0] + hX - lX;
		r[3] = r[1] + hY - lY;
	}

	private void computePartBounds(int[] r, int idx, int i)
	{
		r[0] = getPartX(idx, i) << 8;
		r[1] = getPartY(idx, i) << 8;
		r[2] = r[0] + (getPartWidth(idx, i) << 8);
		r[3] = r[1] + (getPartHeight(idx, i) << 8);
	}

	public final void setRect(int[] r, int idx, int x, int y)
	{
		r[0] = x;
		r[1] = y;
		r[2] = x + ((widths[idx] & 0xff) << 8);
		r[3] = y + ((heights[idx] & 0xff) << 8);
	}

	/**
	 * Takes spec i of frame group idx, moves its offsets by the flip bits and draws the spec's
	 * frame with its own transform XORed in. For example, s0 = 0 with offset 5 draws at x + 5, or
	 * at x - 5 when flipped horizontally.
	 */
	public final void drawSpecFrame(Graphics g, int idx, int i, int x, int y, int transform, int s0, int s1)
	{
		int iB = ((frameGroupStart[idx] + i) * 5);
		int frame = frameSpecs[iB] & 0xff;
		int pX = s0;
		int pY = s1;
		if ((transform & 1) != 0)
			pX = pX + frameSpecs[iB+2];
		else
			pX = pX - frameSpecs[iB+2];
		if ((transform & 2) != 0)
			pY = pY + frameSpecs[iB+3];
		else
			pY = pY - frameSpecs[iB+3];
		
		drawFrame(g, frame, x - pX, y - pY, (transform ^ (frameSpecs[iB+4] & 15)), pX, pY);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int pivotX, int pivotY)
	{
		int pCount = partCounts[frame] & 0xff;
		for (int pI = 0; pI < pCount; pI++)
		{
			drawPart(g, frame, pI, x, y, transform, pivotX, pivotY);
		}
	}

	/**
	 * Places one part. Bit 1 mirrors x, bit 2 mirrors y, and bit 4 swaps the axes, so the part's x
	 * offset moves y. Flag 16 in the part's flags byte marks a nested frame, which is drawn
	 * recursively and not shifted by its size.
	 */
	private void drawPart(Graphics g, int frame, int part, int x, int y, int transform, int pivotX, int pivotY)
	{
		int dX;
		int dY;
		int pS = (partStart[frame] + part) << 2;
		int pT = partData[pS | 3] & 0xff;
		int fInd = partData[pS] & 0xff;
		if ((transform & 4) != 0)
		{
			if ((pT & 16) != 0)
			{
				if ((transform & 1) != 0)
					dY = y - partData[pS | 1];
				else
					dY = y + partData[pS | 1];
				if ((transform & 2) != 0)
					dX = x - partData[pS | 2];
				else
					dX = x + partData[pS | 2];
			}
			else
			{
				// With the axes swapped, the image's width is used along y and its height along x.
				if ((transform & 1) != 0)
					dY = y - ((widths[fInd] & 0xff) + partData[pS | 1]);
				else
					dY = y + partData[pS | 1];
				if ((transform & 2) != 0)
					dX = x - ((heights[fInd] & 0xff) + partData[pS | 2]);
				else
					dX = x + partData[pS | 2];
			}
		}
		else
		{
			if ((pT & 16) != 0)
			{
				if ((transform & 1) != 0)
					dX = x - partData[pS | 1];
				else
					dX = x + partData[pS | 1];
				if ((transform & 2) != 0)
					dY = y - partData[pS | 2];
				else
					dY = y + partData[pS | 2];
			}
			else
			{
				// A mirrored image must also step back by its own width. For x offset 4 and width
				// 10, the part covers x-14..x-4, the mirror image of x+4..x+14.
				if ((transform & 1) != 0)
				
					dX = x - ((widths[fInd] & 0xff) + partData[pS | 1]);
				else
					dX = x + partData[pS | 1];
				if ((transform & 2) != 0)
					dY = y - ((heights[fInd] & 0xff) + partData[pS | 2]);
				else
					dY = y + partData[pS | 2];
			}
		}
		if ((pT & 16) != 0)
			drawFrame(g, fInd, dX, dY, (transform ^ (pT & 15)), pivotX, pivotY);
		else
			drawCached(g, fInd, dX, dY, (transform ^ (pT & 15)));
	}

	/**
	 * Skips a frame that is empty or lies wholly outside the clip. Otherwise it takes the cached
	 * Image or decodes a new one, and draws it with its top-left at dX, dY.
	 */
	public final void drawCached(Graphics g, int frame, int dX, int dY, int transform)
	{
		int fW = widths[frame] & 0xff;
		int fH = heights[frame] & 0xff;

		if (fW <= 0 || fH <= 0)
		{
			return;
		}

		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();

		if (dX + fW < cX || dY + fH < cY || dX >= cX + cW || dY >= cY + cH)
		{
			return;
		}
		
		Image toDraw = null;
		if ((flags & DATA_ALL_IMAGES_INTO_ONE) != 0)
		{
			if (imageCache != null && imageCache[currentPalette] != null)
			{
				toDraw = imageCache[currentPalette][frame];
			}

			if (toDraw == null)
			{
				int[] rgb;
				if ((rgb = decodeFrame(frame)) == null)
				{
					return;
				}
				toDraw = Image.createRGBImage(rgb, fW, fH, hasAlpha);
				if (cacheEnabled)
				{
					// a cache made by createImages holds only the rows it was asked for
					if (imageCache[currentPalette] == null)
						imageCache[currentPalette] = new Image[frameCount];
					imageCache[currentPalette][frame] = toDraw;
				}
			}
			g.drawRegion(toDraw, 0, 0, toDraw.getWidth(), toDraw.getHeight(),
					TRANSFORM_MAP[transform & 7], dX, dY, 0);
		}
	}

	/**
	 * Expands frame's data through the current palette into pixelBuffer, or returns null if pixel
	 * data was cleared or the palette slot is empty.
	 */
	private int[] decodeFrame(int frame)
	{
		if (pixelData != null && pixelOffsets != null)
		{
			int w = this.widths[frame] & 0xff;
			int h = this.heights[frame] & 0xff;

			byte[] pixels = pixelData;
			int pO = pixelOffsets[frame];

			int pI = 0;
			int p = 0;
			int[] rgb = pixelBuffer;
			int j = 0;
			int[] pal;

			if ((pal = palettes[currentPalette]) == null)
			{
				return null;
			}

			if (compressionType == COMPRESSION_MULTI_RLE)
			{
				int pix = 0;
				while (pI < w * h)
				{
					// The high bits hold the run length minus 1; with indexShift 4, byte 0x35
					// writes 4 pixels of colour 5.
					pix = pixels[pO++] & 0xff;

					p = pal[pix & indexMask];
					j = pix >> indexShift;
					while (j-- >= 0)
					{
						rgb[pI++] = p;
					}
				}
			}
			else if (compressionType == COMPRESSION_RLE)
			{
				int p1 = 0;
				while (pI < w * h)
				{
					// A byte above 127 gives a run of (byte - 128) pixels in the next byte's
					// colour, so 0x83 0x07 writes 3 pixels of colour 7. A lower byte is one
					// pixel's palette index.
					if ((p1 = (pixels[pO++] & 0xff)) > 127)
					{
						p = pal[pixels[pO++] & 0xff];
						p1 -= 128;
						j = p1;
						while (j-- > 0)
						{
							rgb[pI++] = p;
						}
					}
					else
					{
						rgb[pI++] = pal[p1];
					}
				}
			}
			else if (compressionType == COMPRESSION_NEW_RLE)
			{
				int p1 = 0;
				while (pI < w * h)
				{
					// The meanings are reversed here: a byte above 127 is followed by (byte - 128)
					// separate indices, and a lower byte is a run count for the next index.
					if ((p1 = (pixels[pO++] & 0xff)) > 127)
					{
						p1 -= 128;
						j = p1;
						while (j-- > 0)
						{
							rgb[pI++] = pal[pixels[pO++] & 0xff];
						}
					}
					else
					{
						p = pal[pixels[pO++] & 0xff];
						j = p1;
						while (j-- > 0)
						{
							rgb[pI++] = p;
						}
					}
				}
			}
			else if (compressionType == COMPRESSION_4BPP)
			{
				// Packed formats give the leftmost pixel in the highest bits of each byte.
				while (pI < w * h)
				{
					rgb[pI++] = pal[pixels[pO] >> 4 & 0x0f];
					rgb[pI++] = pal[pixels[pO] & 0x0f];
					pO++;
				}
			}
			else if (compressionType == COMPRESSION_2BPP)
			{
				while (pI < w * h)
				{
					rgb[pI++] = pal[pixels[pO] >> 6 & 3];
					rgb[pI++] = pal[pixels[pO] >> 4 & 3];
					rgb[pI++] = pal[pixels[pO] >> 2 & 3];
					rgb[pI++] = pal[pixels[pO] & 3];
					pO++;
				}
			}
			else if (compressionType == COMPRESSION_1BPP)
			{
				while (pI < w * h)
				{
					rgb[pI++] = pal[pixels[pO] >> 7 & 1];
					rgb[pI++] = pal[pixels[pO] >> 6 & 1];
					rgb[pI++] = pal[pixels[pO] >> 5 & 1];
					rgb[pI++] = pal[pixels[pO] >> 4 & 1];
					rgb[pI++] = pal[pixels[pO] >> 3 & 1];
					rgb[pI++] = pal[pixels[pO] >> 2 & 1];
					rgb[pI++] = pal[pixels[pO] >> 1 & 1];
					rgb[pI++] = pal[pixels[pO] & 1];
					pO++;
				}
			}
			else if (compressionType == COMPRESSION_RAW)
			{
				while (pI < w * h)
				{
					rgb[pI++] = pal[pixels[pO++] & 0xff];
				}
			}
			return rgb;
		}
		return null;
	}

	/**
	 * Sets the extra space between text lines to half the height of frame 0; for height 12 the
	 * line pitch becomes 18.
	 */
	public final void updateLineGap()
	{
		lineGap = (heights[0] & 0xff) >> 1;
	}

	/**
	 * Splits str into lines no wider than maxWidth, breaking only after spaces; a word on a line
	 * with no space before it is not split. The space advance is frame 0's width plus the letter
	 * spacing partData[1]. gSS holds the width of the current word, so the width recorded for a
	 * line leaves that word out. For "ab cd" with glyph advance 6, space 4 and maxWidth 20, the
	 * result is [2, 3, 12, 5, 12].
	 */
	public final short[] wrapLines(byte[] str, int maxWidth)
	{
		int sL = str.length;
		short pX = 0;
		short i = 1;
		short gSS = 0;
		short lWS = 0;
		int oWS = 0;		
		for (int cI = 0; cI < sL; cI++)
		{
			short cL = 0;
			if ((cL = (short) (str[cI] & 0xff)) == ' ')
			{
				pX += (widths[0] & 0xff) + partData[1];
				lWS = (short) cI;
				gSS = 0;
				oWS = 1;
				// Trailing spaces are taken off the line width, and any run of further spaces is
				// skipped, so the next line starts after the last space.
				if (pX > maxWidth)
				{
					oWS = 0;
					int c = lWS;
					while(c >= 0 && str[c] == ' ')
					{
						c--;
						pX -= (widths[0] & 0xff) + partData[1];
					}
					c++;
					while(c < sL && str[c] == ' ')
					{
						c++;
					}
					c--;
					lWS = (short) c;
					cI = lWS;
					lineBuffer[i++] = (short) (lWS + 1);
					lineBuffer[i++] = (short) (pX - gSS);
					pX = 0;
				}
				continue; 
			}
			if (cL == '\n')
			{
				lineBuffer[i++] = (short) cI;
				lineBuffer[i++] = pX;
				pX = 0;
				gSS = 0; 
				continue;
			}
			// Code 1 skips its palette argument, code 2 uses the next byte directly as a glyph
			// index, and all other control bytes take no width.
			if (cL < 32)
			{
				if (cL == 1)
				{
					cI++;
					continue;
				}
				if (cL != 2)
				{
					continue;
				}
				cI++;
				cL = (short) (str[cI] & 0xff);
			}
			else
			{
				cL = (short) (charMap[cL] & 0xff);
			}

			// Out-of-range glyphs fall back to glyph 0, and a glyph that points past the frames
			// falls back to frame 0.
			if (cL >= getPartCount(0))
			{
				cL = 0;
			}
			int cI0;
			if ((cI0 = (partData[cL << 2] & 0xff)) >= frameCount)
			{
				cI0 = cL = 0;
			}
			int gR = (widths[cI0] & 0xff) + partData[(cL << 2) | 1];
			int gW = gR + partData[1]; 
			gSS += gW;			
			// Moves back to the last space, so the loop continues at lWS + 1 and measures the
			// overflowing word again on the new line.
			if ((pX += gW) > maxWidth && oWS != 0)
			{
				oWS = 0;
				int c = lWS;
				while(c >= 0 && str[c] == ' ')
				{
					c--;
					pX -= (widths[0] & 0xff) + partData[1];
				}
				lineBuffer[i++] = (short) (lWS + 1);
				lineBuffer[i++] = (short) (pX - gSS);
				pX = 0;
				cI = lWS;
			}
		}
		if (pX != 0)
		{
			lineBuffer[i++] = (short) sL;
			lineBuffer[i++] = pX;
		}
		// i starts at 1 and grows by 2 per line, so i / 2 is the line count.
		lineBuffer[0] = (short) (i / 2);
		return lineBuffer;
	}

	/**
	 * Draws lines firstLine onward, at most maxLines of them (-1 means all), from a wrapLines
	 * result. Each line's slice is set in rangeStart and rangeEnd. The vertical anchor moves the
	 * block by all lines, not only those drawn.
	 */
	public final void drawLines(Graphics g, byte[] str, short[] lengths, int x, int y,
								  int firstLine, int maxLines, int anchor)
	{
		int lines = lengths[0];
		int height = heights[0] & 0xff;
		if (maxLines == -1)
		{
			maxLines = lines + 1;
		}		
		int pX = 0;
		int pY = 0;
		int cL = 0; 
		int lG = 0;
		int lH = lineGap + height;		
		if ((anchor & 0x20) != 0)
			y -= (lines - 1) * lH;
		else if ((anchor & 2) != 0)
			y -= (lines - 1) * lH >> 1;

		savedPalette = currentPalette;
		int l = 0;		
		int ln = firstLine;
		while (ln < lines && l <= maxLines - 1)
		{
			l++;
			lG = ln > 0 ? lengths[((ln - 1) << 1) + 1] : 0;
			// Line ln ends at lengths[2 * ln + 1], has width lengths[2 * ln + 2], and starts where
			// line ln - 1 ended.
			cL = lengths[(ln << 1) + 1];
			rangeStart = lG;
			rangeEnd = cL;
			// A line that ends at '\n' leaves that byte at the start of the next slice, so it is
			// skipped here.
			if (rangeStart < str.length && str[rangeStart] == '\n')
			{
				rangeStart++;
			}
			pX = x;
			pY = y + (l - 1) * lH;
			if ((anchor & 0x2b) != 0)
			
			{
				if ((anchor & 8) != 0)
				{
					pX -= lengths[(ln << 1) + 2];
				}
				else if ((anchor & 1) != 0)
				{
					pX -= lengths[(ln << 1) + 2] >> 1;
				}
				if ((anchor & 0x20) != 0)
				{
					pY -= height;
				}
				else if ((anchor & 2) != 0)
				{
					pY -= height >> 1;
				}
			}
			// Passing false keeps palette switches across lines, and code 1 with 0xff returns to
			// the palette saved above.
			drawTextRun(g, str, pX, pY, 0, false);
			ln++;
		}
		rangeStart = -1;
		rangeEnd = -1;		
		currentPalette = savedPalette;
	}

	/**
	 * Measures the current range: textWidth is the widest line minus the final letter spacing, and
	 * textHeight is the glyph height plus one line pitch per '\n'.
	 */
	public final void measureText(byte[] str)
	{
		textWidth = 0;		
		textHeight = (heights[0] & 0xff);
		
		int pX = 0; 

		int i = rangeStart >= 0 ? rangeStart : 0;
		int iE = rangeEnd >= 0 ? rangeEnd : str.length;
		for (int idx = i; idx < iE; idx++)
		{		
			short cL = 0;
			if ((cL = (short) (str[idx] & 0xff)) > ' ')
			{
				cL = (short) (charMap[cL] & 0xff);
			}
			else if (cL == ' ')
			{
				pX += (widths[0] & 0xff) + partData[1];
				continue;
			}
			else  if (cL == '\n')
			{
				if (pX > textWidth)
				{
					textWidth = pX;
				}
				pX = 0;
				textHeight += (lineGap + (heights[0] & 0xff));
				continue;
			}
			else  if (cL == 1)
			{
				idx++;
				continue; 
			}
			else  if (cL == 2)
			{
				cL = (short) (str[++idx] & 0xff);
			}
			else
				continue;

			int cI = partData[cL << 2] & 0xff;
			pX += (widths[cI] & 0xff) + partData[(cL << 2) | 1] + partData[1];
		}
		if (pX > textWidth)
		{
			textWidth = pX;
		}
		if (textWidth > 0)
		{
			textWidth -= partData[1];
		}
	}

	private void drawText(Graphics g, byte[] str, int x, int y, int anchor)
	{
		drawTextRun(g, str, x, y, anchor, true);
	}

	/**
	 * Anchored text is measured first; then each glyph is drawn as part cL of frame 0 and advances
	 * by the image width plus the part's x plus the letter spacing. When restorePalette is true,
	 * any palette switch ends when the call returns.
	 */
	private void drawTextRun(Graphics g, byte[] str, int x, int y, int anchor, boolean restorePalette)
	{
		int initX = x;
		// Subtracting the y of frame 0's first part puts a glyph with that offset exactly at y.
		int initY = y - partData[2];		
		// anchor bits: 8 right, 1 horizontal center, 0x20 bottom, 2 vertical center
		if ((anchor & 0x2b) != 0)
		{
			measureText(str);
			if ((anchor & 8) != 0)
			{
				initX -= textWidth;
			}
			else if ((anchor & 1) != 0)
			{
				initX -= textWidth >> 1;
			}
			if ((anchor & 0x20) != 0)
			{
				initY -= textHeight;
			}
			else if ((anchor & 2) != 0)
			{
				initY -= textHeight >> 1;
			}
		}
		
		int pX = initX;
		int pY = initY;
		short cL = 0;
		int cI = 0;
		if (restorePalette)
		{
			savedPalette = currentPalette;
		}
		int i = rangeStart >= 0 ? rangeStart : 0;
		int idx = i;
		int iE = rangeEnd >= 0 ? rangeEnd : str.length;
		while (idx < iE)
		{
			if ((cL = (short) (str[idx] & 0xff)) > ' ')
			{
				cL = (short) (charMap[cL] & 0xff);
			}
			else if (cL == ' ')
			{
				pX += (widths[0] & 0xff) + partData[1];
				idx++;
				continue;
			}
			else if (cL == '\n')
			{
				pX = initX;
				pY += lineGap + (heights[0] & 0xff);
				idx++;
				continue;
			}
			else if (cL == 1)
			{
				// palette switch code; 0xff restores the saved palette
				if ((str[++idx] & 0xff) < paletteCount)
				{
					currentPalette = (str[idx] & 0xff);
				}
				if ((str[idx] & 0xff) == 0xff)
				{
					currentPalette = savedPalette;
				}
				idx++;
				continue;
			}
			else if (cL == 2)
			{
				cL = (short) (str[++idx] & 0xff);
			}
			else
			{
				idx++;
				continue;
			}

			cI = partData[cL << 2] & 0xff;
			drawPart(g, 0, cL, pX, pY, 0, 0, 0);
			pX += (widths[cI] & 0xff) + partData[(cL << 2) | 1] + partData[1];

			idx++;
		}
		if (restorePalette)
			currentPalette = savedPalette;
	}

	/**
	 * Writes s - 1, each index of ch, then e into res, and returns the number of lines. For
	 * "ab\ncd" that gives [-1, 2, 5] and 2, and line k spans res[k] + 1 to res[k + 1]. res holds
	 * at most 98 separators.
	 */
	private static int findLineBreaks(byte[] text, int s, int e, char ch, int[] res)
	{
		int cY = -1;
		res[0] = s - 1;
		cY++;
		for (int idx = s; idx < e; idx++)
		{
			if (text[idx] == ch)
			{
				cY++;
				res[cY] = idx;
			}
		}
		cY++;
		res[cY] = e;
		return cY;
	}

	public final void drawTextAt(Graphics g, byte[] text, int x, int y, int anchor)
	{
		drawTextRange(g, text, x, y, anchor, 0, text.length);
	}

	/**
	 * Draws each '\n'-separated line as its own anchored run. The vertical shift of the block is
	 * combined with the per-line anchor applied in drawTextRun.
	 */
	private void drawTextRange(Graphics g, byte[] text, int x, int y, int anchor, int start, int end)
	{
		int[] lineEnds = new int[100];
		int tL = findLineBreaks(text, start, end, '\n', lineEnds);
		int height = heights[0] & 0xff;
		
		int lH = lineGap + height;		
		if ((anchor & 0x20) != 0)
			y -= (tL - 1) * lH;
		else if ((anchor & 2) != 0)
			y -= (tL - 1) * lH >> 1;
			
		for (int lI = 0; lI < tL; lI++)
		{		
			rangeStart = lineEnds[lI] + 1;  
			rangeEnd = lineEnds[lI + 1];	  
			drawText(g, text, x, y + lI * lH, anchor);
		}
		rangeStart = -1;
		rangeEnd = -1;
	}

	/**
	 * Ignores indices at or above paletteCount, keeping the current palette.
	 */
	public final void setPalette(int idx)
	{
		if (idx < paletteCount)
		{
			currentPalette = idx;
		}
	}
}
