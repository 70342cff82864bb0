/*
 * A static, state-driven menu screen that shows up to three items from a resource pack and app
 * properties. initialize decides whether the menu is enabled, and setData must run after it to
 * reset the state and bind the shared offscreen buffer. After that, each handleKey call in state 0
 * performs one resource load step while paint draws a progress bar. State 1 handles navigation and
 * selection, state 2 reloads the chosen item's images, and state 3 frees everything and makes
 * handleKey return true. Text is drawn from a byte glyph table and a text block that are filled
 * during loading.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * readPos is the shared cursor for readShort, readByte and readImage, so callers reset it to 0
	 * before parsing a new entry. Each glyph advances by its width plus charSpacing.
	 */
	public static int readPos, charSpacing = -1, lineSpacing = -1, 
			currentSheet, lineWidths[], textHeight, maxLineWidth;
	/**
	 * Tallest glyph height seen in loadStep case 3; it is only ever raised, never reset.
	 */
	private static int lineHeight;
	
	/**
	 * Indexed by character byte; each row holds the glyph's x, y, width and height in its sheet
	 * image.
	 */
	private static byte glyphTable[][];
	
	private static Image sheetImages[];
	public static boolean skipDraw;
	/**
	 * Concatenated text entries; entry i ends at blockOffsets[i] and starts where entry i-1 ends,
	 * or at 0.
	 */
	public static byte dataBlock[];
	public static short blockOffsets[];
	public static int animFrame;
	public static boolean scrollingUp, scrollingDown;
	public static String selectedValue = null;
	public static boolean enabled;
	/**
	 * state: 0 loading, 1 menu, 2 reloading the current item's images, 3 leaving.
	 */
	public static int state, currentItem, listIndex, introStep, introLength,
			itemCount, itemIds[];
	public static Image backgroundImage;
	public static Graphics screenGraphics;
	public static boolean needsRedraw;
	public static Image icons[];
	public static Image itemImages[];
	public static Image pageImages[][];
	public static String propertyValues[][];
	public static int propertyIndices[][], secondGroupCount, currentGroup;
	public static int groupSize, groupOffset, visibleCount, scrollOffset, cursor;
	public static String propertyStrings[];
	public static boolean hasValue, hasAnyValue, isGroup;
	public static int boxTextId, boxWidth, boxHeight, boxX, boxY;
	public static byte textData[];
	
	/**
	 * Rows are coloured from their absolute row index, not from y: rows above 102 move from
	 * colorTop toward colorBottom, and rows from 102 down move back toward colorTop. Example with
	 * 0x000000 to 0xfa: blue is 125 at row 51, 250 at row 102 and 125 again at row 153.
	 */
	private static void fillGradient(Graphics g, int x, int y, int w, int h,
			int colorTop, int colorBottom) {
		int r1 = (colorTop >> 16),
			g1 = (colorTop >> 8) & 0xFF,
			b1 = (colorTop) & 0xFF;
		int r2 = (colorBottom >> 16),
			g2 = (colorBottom >> 8) & 0xFF,
			b2 = (colorBottom) & 0xFF;
		// Clamp to the 176x204 area that the rest of the class clips to.
		if (y + h > 204 ) h = 204 - y;
		if (x + w > 176 ) w = 176 - x;
		int dr = (r2 - r1), dg = (g2 - g1), db = (b2 - b1);
		int r = r1, green = g1, b = b1;
		int pos = 0, offset = 102;
		for (int i = y; i < (y + h); i++){
			int mul;
			if (i < offset) {
				mul = i;
			} else if (i == offset) {
				// second half starts from the bottom color and fades back
				r = r2; green = g2; b = b2;
				mul = 0;
			} else {
				mul = offset - i;
			}
			g.setColor(r + dr * mul / offset,  green + dg * mul / offset, b + db * mul / offset);
			g.drawLine(x, i, x + w, i);
		}
	}
	
	/**
	 * The bar is centred horizontally, and its fill is (w-4)*progress/total+1 pixels wide; w=132
	 * at step 3 of 5 gives 128*3/5+1 = 77.
	 */
	private static void drawProgressBar(Graphics g, int y, int w, int progress, int total) {
		int x, h = 6;
		// Clamped so the fill never runs past the frame.
		if (progress > total) progress = total;
		x = (176 - w) / 2;
		g.setColor(0xffffff);
		g.drawRect(x, y, w, h);
		int actualW = (w - 4), 
				progW = (actualW * progress) / total + 1;
		g.setColor(0xff0000);
		g.fillRect(x + 2, y + 2, progW,  h - 3);
	}
	
	private static int readShort(byte ba[]) {
		// Little-endian: the bytes 0x34, 0x12 give 0x1234, and readPos advances by two.
		return (ba[readPos++] & 0xff) + ((ba[readPos++] & 0xff) << 8 );
	}
	
	private static byte readByte(byte ba[]) {
		return (byte)(ba[readPos++] & 0xff);
	}
	
	/**
	 * Image entries are a 16-bit length followed by that many encoded image bytes.
	 */
	private static Image readImage(byte ba[]) {
		int len = readShort(ba);
		Image img = Image.createImage(ba, readPos, len);
		readPos += len;
		return img;	
	}
	
	/**
	 * Rewrites one palette entry of a PNG held in data, in place, then decodes it. It finds the
	 * PLTE tag, reads the big-endian chunk length from the 4 bytes before it, stores color as RGB
	 * at entry `type`, and recomputes the chunk's CRC-32. The image is required to contain a
	 * palette chunk.
	 */
	private static Image loadRecoloredPng(byte data[], int imageOffset, int imageLength, int type, int color) {
		long crcTable[] = new long[256];
		
		int offset = 0;
		for (int i = imageOffset; offset == 0 && i < imageOffset + imageLength; i++ ) {
			 if ((data[i] & 0xff) == 'P' && (data[i+1] & 0xff) == 'L' && (data[i+2] & 0xff) == 'T' && (data[i+3] & 0xff) == 'E' )
			offset = i;
		}
		int chunkLength = (((data[offset - 4]<<24)&0xff000000)+((data[offset - 3]<<16)&0xff0000)+((data[offset - 2]<<8)&0xff00)+((data[offset - 1]<<0)&0xff));
		offset += 4;
		// palette entries are stored as R, G, B
		for (int i = 0; i < 3 ; i++) {
			// For example, color 0xff0000 with type 1 writes 0xff, 0x00, 0x00 at entry bytes 3 to
			// 5 of the palette data.
			data[offset + 3 * type + i] = (byte)((color & (0xFF<<((2 - i)*8))) >>((2 - i)*8));
		}
		byte tempData[] = new byte[chunkLength + 4];
		// The CRC covers the chunk type and its data but not the length, so the copy starts at the
		// tag.
		System.arraycopy(data, offset - 4, tempData, 0, chunkLength + 4);
		 for (int i = 0; i < 256; i++){
			long c = i;
			for (int t = 0; t < 8; t++) {
				c = (c & 1) == 1 ? (0xEDB88320L ^ (c >> 1)) : (c >> 1);
			}
			crcTable[i] = c;
		}
		long crc = 0xFFFFFFFFL;
		for (int i = 0; i < tempData.length; i++) {
			// Table-driven reflected CRC-32, as PNG requires.
			crc = crcTable[(int)((crc ^ tempData[i]) & 0xFF)] ^ (crc) >> 8;
		}
		crc = crc ^ 0xFFFFFFFFL;
		
		// The CRC is stored big-endian directly after the chunk data.
		data[offset + chunkLength  ] = (byte)((crc & 0xFF000000) >> 24);
		data[offset + chunkLength  + 1] = (byte)((crc & 0xFF0000) >> 16);
		data[offset + chunkLength  + 2] = (byte)((crc & 0xFF00) >> 8);
		data[offset + chunkLength  + 3] = (byte)((crc & 0xFF) >> 0);
		System.gc();
		return Image.createImage(data, imageOffset, imageLength);
	}
	
	private static void drawItem(int textId, Graphics g, int xp, int yp, int flags) {
		int offset, length;
		// Each entry stores a trailing byte that is left out of the drawn length; with offsets
		// {10, 25}, entry 1 is 14 bytes starting at 10. A zero length draws nothing.
		offset = textId == 0 ? 0 : blockOffsets[textId - 1] & 0xffff;
		if ((length = (blockOffsets[textId] & 0xffff) - offset - 1) == 0) return;
		drawText(dataBlock, offset, length, g, xp, yp, flags);
	}
	
	/**
	 * Runs two passes over the text. The first measures each line into lineWidths and sets
	 * maxLineWidth and textHeight, and the second draws each glyph with the anchor flags applied
	 * per line. Only the first five newlines start new lines, because lineWidths holds six
	 * entries. The measure pass ignores bytes 0 and 1, which skips a sheet switch whose sheet
	 * number is 0 or 1.
	 */
	private static void drawText(byte data[], int offset, int length, Graphics g, int xp, int yp, int flags) {		
		int dataPos, line;
		boolean newLine = true;
		lineWidths[line = 0] = 0;
		maxLineWidth = 0;
		for (dataPos = offset; dataPos < offset + length; dataPos++) {
			int ch; 
			if ( (ch = (data[dataPos] & 0xff)) == '\n' && line < 5 ) {
				// Each glyph adds charSpacing after itself, so one spacing is taken back at the
				// end of every line.
				lineWidths[line] -= charSpacing;
				maxLineWidth = lineWidths[line] > maxLineWidth ? lineWidths[line] : maxLineWidth;
				lineWidths[++line] = 0;
			} else if (ch != 0 &&  ch != 1) {
				lineWidths[line] += glyphTable[ch][2] + charSpacing;
			}
		}
		lineWidths[line] -= charSpacing;
		maxLineWidth = lineWidths[line] > maxLineWidth ? lineWidths[line] : maxLineWidth;
		// For example, three lines with lineHeight 10 and lineSpacing -1 give 30 - 2 = 28.
		textHeight = (line + 1) * lineHeight + line * lineSpacing;
		// skipDraw is one-shot: it is cleared here, so only this call measures without drawing,
		// and g may be null.
		if (skipDraw) { skipDraw = false; return; }
		yp = yp + line * lineSpacing / 2;
		line = 0;
		// Anchors follow the Graphics constants: BOTTOM lifts the text by its full height and
		// VCENTER by half.
		if ((flags & Graphics.BOTTOM) != 0) {
				yp -= textHeight;
		} else if ((flags & Graphics.VCENTER) != 0) {
				yp -= textHeight >> 1;
		}
		int xp2 = xp;
		newLine = true;
		for (dataPos = offset; dataPos < offset + length; dataPos++) {
			int ch = data[dataPos] & 0xff;
			if (newLine) {
				xp2 = xp;
				if ((flags & Graphics.RIGHT) != 0) {
					xp2 -= lineWidths[line];
				} else if ((flags & Graphics.HCENTER) != 0) {
					xp2 -= lineWidths[line] >> 1;
				}
				newLine = false;
			}
			if (ch == '\n' && line < 5 ) {
				yp += lineHeight + lineSpacing;
				line++;
				newLine = true;		
			} else if (ch == 0) {
				// a zero byte switches the glyph sheet to the one given by the next byte
				currentSheet = data[++dataPos] & 0xff;
			} else {
				// Each glyph is clipped to its own cell and copied from the current sheet at its
				// table coordinates.
				g.setClip(xp2, yp, glyphTable[ch][2], glyphTable[ch][3]);
				g.drawRegion(sheetImages[currentSheet], glyphTable[ch][0], glyphTable[ch][1],
					glyphTable[ch][2], glyphTable[ch][3], 0, xp2, yp, Graphics.LEFT | Graphics.TOP);
				xp2 += glyphTable[ch][2] + charSpacing;
			}
		}
		// Restores the full clip and sheet 0 so that later drawing and the next text start clean.
		g.setClip(0, 0, 176, 204);
		currentSheet = 0;
	}
	
	public static void initialize() {
		// The menu is enabled only if the pack loads and loadAppProperties then keeps at least one
		// item.
		enabled = (Game.loadPack("/dataIGP", false));
		
		if (enabled) loadAppProperties();
		introLength = 5;
	}
	
	/**
	 * Items 0 and 1 each read one property. An absent or empty property keeps the item with a null
	 * string, "DEL" drops it, "NO" keeps it with null, and any other value keeps it trimmed. Item
	 * 2 is kept only if at least one of its four properties has a real value; those values and
	 * their name indices go to propertyValues[0] and propertyIndices[0]. itemIds lists the kept
	 * items in order.
	 */
	private static void loadAppProperties() {
		int i;
		final String subitemNames[] = new String[] { "URL-WH", "URL-BS", "URL-SEXY", "URL-OPERATOR"};
		final String groupNames[] = new String[] { "URL-GANG", "URL-SP06", "URL-OPERATOR"};
		int loadedCount = 0;
		itemCount = 0;
		itemIds = new int[3];
		propertyStrings = new String[3];
		propertyValues = new String[1][];
		propertyIndices = new int[1][];
		propertyValues[0] = new String[ 5 ];
		propertyIndices[0] = new int[ 5 ];
		for (i = 0; i < 3; i++) {
			if (i == 2)  {
				int subCount = 0;
				for (int j = 0; j < subitemNames.length; j++) {
					String str = GloftSBB.instance.getAppProperty( subitemNames[j] ), tempStr;
					if (str == null || (tempStr = str.trim()).length() == 0 || tempStr.toUpperCase().compareTo("DEL") == 0 || tempStr.toUpperCase().compareTo("NO") == 0) continue;
					propertyValues[0][subCount] = tempStr;
					propertyIndices[0][subCount++] = j;
				}
				if (subCount > 0) {
					itemIds[itemCount++] = i;
					if (i == 2) {
						secondGroupCount = subCount;
					}
				}
			} else {
				// loadedCount advances only here, so items 0 and 1 read the first two group names.
				propertyStrings[i] = (GloftSBB.instance.getAppProperty( groupNames[loadedCount++] ));
				if (propertyStrings[i] != null && propertyStrings[i].length() != 0) {
					propertyStrings[i] = propertyStrings[i].trim();
					if (propertyStrings[i].toUpperCase().compareTo("DEL") != 0) {
						itemIds[itemCount++] = i;
						if (propertyStrings[i].toUpperCase().compareTo("NO") == 0) propertyStrings[i] = null;
					}
				} else {
					propertyStrings[i] = null;
					itemIds[itemCount++] = i;					
				}
			}
		}
		enabled = itemCount > 0;
	}
	
	/**
	 * Must run after initialize, since it takes the first kept item from itemIds. lineWidths gets
	 * six entries to match the six-line limit in drawText.
	 */
	public static void setData(byte data[]) {
		textData = data;
		introStep = -1;
		state = 0;
		listIndex = 0;
		currentItem = itemIds[ listIndex ];
		scrollOffset = 0;
		cursor = 0;
		currentSheet = 0;
		lineWidths = new int[6];
		backgroundImage = Game.bufferImage;
		screenGraphics = Game.bufferGraphics;
	}

	/**
	 * Steps: 0 allocates the arrays, 1 opens the pack, 2 reads the text block, 3 reads the font, 4
	 * reads the icons, 5 and 6 read the image for item 0 or 1, 7 reads item 2's page images, and 8
	 * closes the pack. Callers map item n to step 5+n.
	 */
	private static void loadStep(int stepId) {
		int i;
		readPos = 0;
		int id;
		byte data[];
		// For steps 6 and 7, the item first gets icons[6]; step 6 then overwrites it, while item 2
		// keeps it.
		if ((id = stepId - 5) > 0 && id < 3) {
			itemImages[id] = icons[6];
		}
		switch ( stepId ) {
			case 0:
				icons = new Image[7];
				itemImages = new Image[3];
				pageImages = new Image[1][];
				pageImages[0] = new Image[5];
			break;
			case 1: {				
				Game.loadPack("/dataIGP", true);
				break;
			}
			case 2:
				data = Game.readPackEntry(0, false);
				int size, bp;
				// The first 16-bit field is read and discarded; the second gives the text block
				// length.
				size = readShort(data);
				dataBlock = new byte[ size = readShort(data)];
				System.arraycopy(data, readPos, dataBlock, 0, size);
				readPos += size;
				
				// skipped 16-bit field
				readShort(data);
				
				// entry count, 16-bit little endian
				blockOffsets = new short[ bp = (data[readPos++] & 0xff) | (data[readPos++] & 0xff)<<8 ];
				
				// end offsets of the text entries, 16-bit little endian; the last one is the block size
				for (i = 0; i < bp - 1; i++) {
					blockOffsets[i] = (short)((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8 ));
				}
				// Only bp-1 offsets are stored, so the last entry ends at the block size.
				blockOffsets[bp - 1] = (short)size;
				break;
			case 3:				
				sheetImages = new Image[2];
				glyphTable = new byte[ 256 ] [ 4 ];
				int dataSize, glyphCount;				
				data = Game.readPackEntry(1, false);
				dataSize = readShort(data);
				// Rewinding makes readImage reread the same 16-bit field as the image length. The
				// second sheet is built from the same bytes with palette entry 1 set to red, after
				// the first sheet has been decoded.
				readPos = 0;
				sheetImages[0] = readImage(data);
				sheetImages[1] = loadRecoloredPng(data, 2, dataSize, 1, 0xff0000);
				// Each glyph record is 5 bytes (character, x, y, width, height), so 500 bytes give
				// 100 glyphs.
				glyphCount = readShort(data) / 5;
			    int ch;
				for (i = 0; i < glyphCount; i++) {
					glyphTable[ch = readByte(data) & 0xff][0] = readByte(data);
					glyphTable[ch][1] = readByte(data);
					glyphTable[ch][2] = readByte(data);
					glyphTable[ch][3] = readByte(data);
					lineHeight = glyphTable[ch][3] > lineHeight ? glyphTable[ch][3] : lineHeight;
				}
				break;
			case 4:
				data = Game.readPackEntry(2, false);
				for (i = 0; i < 7; i++) {
					icons[i] = readImage(data);
				}
			break;
			case 5:
			case 6:
				data = Game.readPackEntry(3 + id, false);
				itemImages[id] = readImage(data); 
			break;
			case 7: 
				data = Game.readPackEntry(5, false);
				for (i = 0; i < 4; i++) {
					pageImages[0][i] = readImage(data); 
				}
			break;
			case 8:
				Game.closePack();
			break;
		}
	}
	
	/**
	 * With false, only item and page images are cleared, so the font, icons and text stay for the
	 * next item. With true, everything is dropped and the pack is closed.
	 */
	private static void releaseResources(boolean fromPlay) {
		int i;
		if (fromPlay) { 
			Game.closePack();
			glyphTable = null;
			sheetImages = null;			
			for (i = 0; i < 7; i++) {
				icons[i] = null;
			}
			icons = null;
		}
		for (i = 0; i < 3; i++) {
			itemImages[i] = null;
		}
		if (fromPlay) { 
			itemImages = null;
		}
		for (i = 0; i < pageImages.length; i++) {
			if (pageImages[i] != null) {
				for (int j = 0; j < pageImages[i].length; j++) {
					pageImages[i][j] = null;
				}
			}
		}
		if (fromPlay) {
			pageImages = null;
		}
		if (fromPlay) {
			blockOffsets = null;
			dataBlock = null;
			lineWidths = null;
			backgroundImage = null;
			screenGraphics = null;
			textData = null;
		}
		System.gc();
	}
	
	/**
	 * Returns true once the menu is finished, either because it is disabled or after state 3. In
	 * state 1, keys 1 and 2 move the cursor, 3 and 4 cycle items, 5 stores a value in
	 * selectedValue and 6 leaves.
	 */
	public static boolean handleKey(int key) {
		if (!enabled) return true;
		switch (state) {
			case 0:
			    // Each call performs one load step: calls 0 to 4 load the common resources, the
			    // next call loads the current item's images, and the call after that selects the
			    // item and enters the menu.
			    if (introStep++ >= introLength) {
				    selectItem();
				    state = 1;
					needsRedraw = true;
			    } else if (introStep == 5) {
			    	loadStep(4 + currentItem + 1);
			    } else if (introStep == 6) {
			    	loadStep(8);
			    } else {
			    	loadStep(introStep);
			    }
			    break;
			case 1:
				String value;
				switch (key) {
					case 1:
						if (cursor > 0) {	
							cursor--;
							// Keeps the cursor inside the visible window; with 4 visible rows,
							// cursor 4 at scrollOffset 0 moves scrollOffset to 1.
							if (cursor - scrollOffset < 0) scrollOffset--;
							needsRedraw = true;
						}
						break;
					case 2:
						if (cursor < groupSize - 1) {	
							cursor++;
							if (cursor - scrollOffset >= visibleCount) scrollOffset++;
							needsRedraw = true;
						}
						break;
					case 3:
						if (itemCount <= 1) {
							break;
						}
						// Wraps to the last item; case 4 steps forward only for its own key.
						if (listIndex-- == 0) {
							listIndex = itemCount - 1;
						}
						scrollingUp = true;
						// falls through
					case 4:
						if (itemCount <= 1) {
							break;
						}
						if (key == 4) {
							if (listIndex++ == itemCount - 1) {
								listIndex = 0;
							}	
							scrollingDown = true;
						}
						// selectItem sets state 2, so the next handleKey frees the old images and
						// loads the new item's.
						scrollOffset = 0; cursor = 0;
						selectItem();
					break;
					case 5:
						// For item 2 the chosen entry's value is used instead; items 0 and 1 may
						// yield null when their property was absent or "NO".
						value = (propertyStrings[currentItem]);
						if (isGroup) {
							value = (propertyValues[currentGroup][cursor]);
						}
						selectedValue = value;
					break;
					case 6:
						state = 3;
					break;
				}
			break;
			case 2:
				releaseResources(false);
				loadStep(4 + currentItem + 1);
				state = 1;
			break;
			case 3:
				releaseResources(true);
				return true;
		}
		return false;
	}

	/**
	 * boxTextId is set only for items 0 and 1; item 2 keeps the previous value.
	 */
	private static void selectItem() {
		state = 2;
		needsRedraw = true;
		currentItem = itemIds[listIndex];
		isGroup = currentItem == 2;
		hasValue = propertyStrings[currentItem] != null;
		if (currentItem == 2) {
			currentGroup = 0;
			groupSize = secondGroupCount;
			groupOffset = 4;
			isGroup = true;
		}
		hasAnyValue = hasValue || isGroup;
		// Items 0 and 1 show text entry 3 in the box.
		if (currentItem < 2) boxTextId = 3;
		// measure only, fills maxLineWidth and textHeight
		skipDraw = true;
		drawItem(boxTextId, null, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
		// Adds 4 pixels of padding and centres the box on 88, 102. For example, width 60 and
		// height 12 give a 64-wide box at 56, 96. For item 2 the box sits 15 pixels above the
		// bottom, at y 177.
		boxWidth = maxLineWidth + 4;
		boxHeight = textHeight;
		boxX = 88 - boxWidth / 2;
		boxY = 102 - boxHeight / 2;
		if (currentItem >= 2) {
			boxY = 204 - boxHeight - 15;
		}
	}
	
	/**
	 * In state 1, the item view is composed into the offscreen buffer only when needsRedraw is
	 * set, then copied to the screen; the blinking value box and the bobbing arrows are drawn on
	 * every frame. State 0 shows the progress bar, and state 2 shows a message band while the
	 * images reload.
	 */
	public static void paint(Graphics g) {
		int x, y, hl;
		g.setClip(0, 0, 176, 204);
		if (!enabled) return;
		switch ( state ) {
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
				drawProgressBar(g, 102, 132, introStep, introLength);
				Game.textRenderer.drawString(g, 0, 88, 89, textData, 2);
				break;
			case 1:
				Image img;
				if (needsRedraw) {
					fillGradient(screenGraphics, 0, 0, 176, 204, 0x000000, 0xfa);
					screenGraphics.drawImage(icons[4], 2, 202, Graphics.BOTTOM | Graphics.LEFT);
					if (hasAnyValue) {
						screenGraphics.drawImage(icons[5], 176 - 2, 202, Graphics.BOTTOM | Graphics.RIGHT);
					}
					y = 0;
					int flags = Graphics.TOP | Graphics.HCENTER;
					int title = 0;
					boolean hasImage = itemImages[currentItem] != null;
					if (currentItem == 0 || currentItem == 1) {
						title = 5;
						// An image 40 pixels tall puts the text centre at 102 + 45/2 = 124.
						y = 102 + (title + (img = itemImages[currentItem]).getHeight()) / 2;
						flags = Graphics.VCENTER | Graphics.HCENTER;
					} else if (isGroup) {
						title = 2;
						y = 24;
					}
					if (hasImage) {	
						screenGraphics.drawImage(itemImages[currentItem], 88, title, Graphics.TOP | Graphics.HCENTER);
					}
					drawItem(currentItem, screenGraphics, 88, y, flags);
					int hl2;
					if (isGroup) {
						// Row height is the larger of two text lines and the first page image,
						// plus 2; lineHeight 10 with a 16-pixel image gives 22. Four rows then
						// start at (204-88)/2 = 58.
						hl2 = Math.max(hl = 2 * lineHeight, (img = pageImages[currentGroup][propertyIndices[currentGroup][0] ]).getHeight()) + 2;
						visibleCount = Math.min(groupSize, 4);
						y = (204 - visibleCount * hl2) / 2;
						// Scroll arrows appear only when the list is longer than the window.
						if (visibleCount < groupSize) {
							if (cursor > 0) {
								drawArrow(screenGraphics, 88, y - 7, 14, 0x00ffff, true, false);
							}
							if (cursor < groupSize - 1) {
								drawArrow(screenGraphics, 88, y + visibleCount * hl2 + 7, 14, 0x00ffff, true, true);
							}
						}
						int yp = y;
						for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
							int imgId;
							int centerY = yp + hl2/2;
							img = pageImages [currentGroup] [ imgId = propertyIndices[currentGroup][i] ];
							screenGraphics.drawImage(img, 23, centerY, Graphics.VCENTER | Graphics.LEFT);
							drawItem(groupOffset + imgId, screenGraphics, 23 + img.getWidth() + 2, centerY - 1, Graphics.VCENTER | Graphics.LEFT);
							yp = centerY + hl2/2;
						}
						// The highlight frame is drawn at the cursor's row relative to
						// scrollOffset.
						yp = y + (hl2) * (cursor - scrollOffset) + 1;
						screenGraphics.setColor(0xff0000);
						screenGraphics.drawRect(23 - 1, yp, 132, hl2 - 2);
						screenGraphics.drawRect(23 - 2, yp - 1, 132 + 2, hl2);
					}
				}
				g.drawImage(backgroundImage, 0, 0, 0);
				needsRedraw = false;
				if (hasValue) {
					// The box blinks, showing only in the second half of each second.
					if ((System.currentTimeMillis() % 1000) > 500) {
						g.setColor(0xff0000);
						g.fillRect(boxX, boxY, boxWidth, boxHeight);
						drawItem(boxTextId, g, 88, boxY - 1, Graphics.HCENTER | Graphics.TOP);
					}
				}
				if (itemCount <= 1) {
					break;
				}
				int leftArrow = 1, rightArrow = 3;
				x = 2;
				// Triangle wave: ms/50 mod 14, minus 7, absolute value, minus 3 moves between -3
				// and 4 every 700 ms. For example, 100 ms gives |2-7| - 3 = 2.
				int off = ((int)System.currentTimeMillis());
				off = Math.abs(off);
	
				off /= 50;
				off %= 14;
				off -= 7;
				off = Math.abs(off);
				off -= 3;
				if (scrollingUp) {
					animFrame++;
					leftArrow = 0;
				}
				g.drawImage(icons[leftArrow], x + off, 102, Graphics.LEFT | Graphics.VCENTER);
				if (scrollingDown) {
					rightArrow = 2;
					animFrame++;
				}
				g.drawImage(icons[rightArrow], (176 - x) - off, 102, Graphics.RIGHT | Graphics.VCENTER);
			
				// A pressed-arrow image shows for about five painted frames before the flags
				// clear.
				if (animFrame > 4) {
					scrollingDown = false;
					scrollingUp = false;
					animFrame = 0;
				}
				break;
			case 2:
				Font f = Font.getDefaultFont();
				g.setFont(f);
				hl = f.getHeight();
				g.setColor(0xff);
				g.fillRect(0, 102 - hl / 2 - 4, 176, hl + 8);
				g.setColor(0xffffff);
				Game.textRenderer.drawString(g, 0, 88, 98, textData, 2);
		
				break;
		}
	}
	
	/**
	 * Draws a white triangle, then a smaller one in col inset by one pixel. Vertical arrows point
	 * up unless vflip is set. Size is forced odd, so 14 becomes 13 with a half-width of 6.
	 */
	private static void drawArrow(Graphics g, int xp, int yp, int size, int col, boolean vertical, boolean vflip) {
		int dir = vflip ? -1 : 1;
		if (size % 2 == 0) size--;
		g.setColor(0xffffff);
		if (vertical) {
			g.fillTriangle(xp, yp, xp - (size >> 1), yp + dir * (size >> 1), xp + (size >> 1), yp + dir * (size >> 1));
		} else {
			g.fillTriangle(xp, yp, xp - dir * (size >> 1), yp - (size >> 1), xp - dir * (size >> 1), yp + (size >> 1));
		}
		g.setColor(col);
		if (vertical) {
			g.fillTriangle(xp, yp + dir, xp - (size >> 1) + 2, yp + dir * (size >> 1) - dir, xp + (size >> 1) - 2, yp + dir * (size >> 1) - dir);
		} else {
			g.fillTriangle(xp - dir, yp, xp - dir * (size >> 1) + dir, yp - (size >> 1) + 2, xp - dir * (size >> 1) + dir, yp + (size >> 1) - 2);
		}
	}
}
