import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	public static int gameState;
	public static int nextState;
	public static long currentTime;
	public static boolean dirty;
	public static boolean needsRedraw;
	public static int coins;
	public static int levelIndex;
	public static int cursor;
	public static int inputFlags;
	public static int cardCount;
	public static int pendingScene;
	public static Object levelData;
	public static byte[] bannerBytes;
	public static Image backgroundImage;
	public static boolean showHud;
	public static boolean showOverlay;
	public static int checkpointX;
	public static int checkpointY;
	public static int columnCount;
	public static int cursorY;
	public static int boardTop;
	public static int gridMid;
	public static boolean paused;
	public static int[] levelValues;
	public static byte[] helpText;
	public static Object[] spriteSets;
	public static byte[] activeSpriteData;
	public static int cachedSize;
	public static short[] clipRects;
	public static int clipCount;
	public static byte[] commandBuffer;
	public static int commandBase;
	public static Object[] actors;
	public static int playerCount;
	public static Object[] fallbackSet;
	public static short[] playerStats;
	public static int pendingAction;
	public static int clipActive;
	public static int clipOffset;
	public static boolean flags[];
	public static short[] bonusPos;
	public static boolean blocked;
	public static int delayTicks;
	public static byte[] activeData;
	public static int ladderIndex;
	public static Object[] byteTable;
	public static boolean isPlatformActive;
	public static Object[] ballSetFront;
	public static Object[] animTable;
	public static boolean isPenaltyShootout;
	public static int bankIndex;
	public static int matchCount;
	public static int bonusCount2;
	public static short[] baseSpeeds;
	public static int difficulty;
	public static int currentPageId;
	public static int subState;
	public static byte colorR;
	public static byte colorG;
	public static byte ambientCodeByte;
	public static boolean controlsInverted;
	public static int animFrame;
	public static boolean flagZ;
	public static boolean clearScreen;
	public static int bigImageLockIndex;
	public static int fadeStep2;
	public static boolean flagH;
	public static Player[] players;

	public static void resetState() {
		for (int i = 0; i < 2; i++) {

			int[] temp = ((int[]) animTable[i]);
			temp[0] = 0;
			temp[1] = 0;
			temp[2] = 0;
			temp[4] = 20;
			temp[3] = 30000;
			temp[5] = 0;
		}

		isPenaltyShootout = false;
		isPlatformActive = false;
		pendingAction = 0;
		// Values 5..7 are copied back into 30..32 before the counters in 8..10 are zeroed.
		playerStats[30] = playerStats[5];
		playerStats[31] = playerStats[6];
		playerStats[32] = playerStats[7];
		playerStats[8] = 0;
		playerStats[9] = 0;
		playerStats[10] = 0;
		GameLogic.resetGroup(fallbackSet);
		needsRedraw = true;
		blocked = false;
		paused = true;
		delayTicks = -1;
		activeData = null;
		ladderIndex = 3;
		bigImageLockIndex = -1;
		clearScreen = false;
		clipActive = 0;
		clipOffset = 0;
		animFrame = 0;

		// Each player owns two actors, starting at actors[8].
		for (int i = 0; i < (playerCount << 1); i++) {

			short[] stats = (short[]) ((Object[]) ((Object[]) actors[(8 + i)])[3])[0];
			stats[27] = 0;
			stats[28] = 0;
		}

		columnCount = 0;
		cursorY = 0;
		GameLogic.setFrame((Object[]) actors[4], 0);

		// The 14-byte rows are cleared only in state 8.
		if (8 == gameState) {

			for (int i = 0; i < (playerCount << 1); i++) {

				byte[] row = (byte[]) byteTable[i];
				for (int j = 0; j < 14; j++) {

					row[j] = 0;
				}
			}
		}

		ballSetFront = null;
	}

	public static void resetCounters() {
		coins = 0;
		levelIndex = 0;
		inputFlags = 0;
		cardCount = 0;
		cursor = 0;
	}

	public static void drawLoadingBar(Graphics g, int current, int total, boolean restore, boolean easterEgg) {
		if (current > total) {
			current = total;
		}

		// Each stage fills one slice of a bar that spans all stages. With 3 commands, base 1,
		// total 10 and current 5, the bar shows 15/40.
		if (commandBuffer != null) {
			current += (commandBase * total);
			total *= (commandBuffer.length + 1);
		}

		g.setClip(0, 0, 176, 204);
		// The background and text are drawn only when the screen is dirty or flagH is set. flagH
		// is cleared below, so it forces a single redraw.
		if (dirty || flagH) {
			g.setColor(15884551);
			g.fillRect(0, 0, 176, 204);
			g.setColor(0);
			g.fillRect(0, 204 - 31, 176, 23);
			boolean check = false;

			if (null != SplashCanvas.topImage) {
				check = true;
				SplashCanvas.drawLogos(g);
			}

			if (false == check || null == SplashCanvas.footerImage) {
				drawAlignedText(g, 1, getStringBytes(0, 264), 176 / 2, 204 - 23, 3);
				g.setClip(0, 0, 176, 204);
			}

			g.setColor(8684676);
			g.drawRect(88 - 46, 204 - 18, 91, 5);

			if (nextState == 11 || nextState == 26) {
				g.setColor(0);
				g.fillRect(0, 204 - 154, 176, 105);
				drawBanner(g, true, false, 0, 155, 36);
				if (nextState == 11) {

					wrapAndDrawText(g, 2, helpText, 176 - 110, 84 + 18,
							6, 99, false, -1,
							getSpriteHeight(g, 2) - 1);
				}

			} else if (SplashCanvas.topImage == null) {

				if (((subState == 0 && nextState == 8) ? true : false)) {
					Object[] ol = (Object[]) spriteSets[2];
					byte[] olData = (byte[]) ol[0];
					Image[] imgs = (Image[]) ol[2];
					int v1 = getSpriteHeight(g, 2) + 1;
					drawAlignedText(g, 2, getStringBytes(5, 70), 15, 56 - v1 - 1, 20);
					drawStatsPanel(g, 56, v1);
				} else {
					if (fadeStep2 == -1) {
						// A tip from 0..9 is picked once per load, and -1 means none picked yet.
						// The mask keeps the modulo non-negative.
						fadeStep2 = ((cRockTheRim.random.nextInt()) & 0x7FFFFFFF) % (10 - 0) + 0;
					}
					wrapAndDrawText(g, 2, getStringSegment(8, 0, fadeStep2), 2 + 14, 17, 20, 154 - 10, false, -1, getSpriteHeight(g, 2) - 1);
				}
			}
			flagH = false;
		}

		g.setClip(0, 0, 176, 204);
		// progress bar: draw line centered around x=88, y=204-16
		int barMax = 176 / 2;
		// total must be above 0 or this divides by zero. The bar is drawn as two halves around x
		// 88, so an odd width loses one pixel.
		int barW = (current * barMax) / total;
		g.setColor(16754771);
		g.drawLine(88 - (barW >> 1), 204 - 16, 88 + (barW >> 1) - 1, 204 - 16);
		g.setColor(16730112);
		g.drawLine(88 - (barW >> 1), 204 - 15, 88 + (barW >> 1) - 1, 204 - 15);
	}

	public static void markDirty() {
		// With false, saveProgress only sets showHud and writes no record.
		saveProgress(false);
	}

	/**
 * Writes the 22-byte save record. With false it only sets showHud
 * and writes nothing.
 */
public static void saveProgress(boolean resumingGame) {

    byte[] buffer;
    
    if (resumingGame == false){
        showHud = true;
        return;
    }
    showHud = false;
    
    buffer = new byte[22];
    
    // set the checkpoint settings
    buffer[ 0] = (byte)(flags[0] ? 1 : 0);
    // The checkpoint is kept as two big-endian 16-bit values. Higher bits are lost.
    buffer[ 1] = (byte)((checkpointX >> 8) & 0xFF);
    buffer[ 2] = (byte)(checkpointX & 0xFF);
    buffer[ 3] = (byte)((checkpointY >> 8) & 0xFF);
    buffer[ 4] = (byte)(checkpointY & 0xFF);
    buffer[ 5] = (byte)(flags[4] ? 1 : 0);
    buffer[ 6] = (byte)(bankIndex & 0xFF);
    buffer[ 7] = (byte)(matchCount & 0xFF);
    buffer[ 8] = (byte)(bonusCount2 & 0xFF);

    if(baseSpeeds == null){

        // 0xFF marks an unset speed pair and is read back as -1.
        buffer[ 9] = (byte)0xFF;
        buffer[10] = (byte)0xFF;
    
    } else {

        buffer[ 9] = (byte)(baseSpeeds[0] & 0xFF);
        buffer[10] = (byte)(baseSpeeds[1] & 0xFF);
    }

    buffer[11] = (byte)(difficulty & 0xFF);
    buffer[12] = (byte)(currentPageId & 0xFF );
    buffer[13] = (byte) bonusPos[0];
    buffer[14] = ((byte) (flags[5]?1:0))   ;
    buffer[15] = ((byte) (controlsInverted?1:0))   ;
    buffer[16] = colorR  ;
    buffer[17] = colorG ;
    buffer[18] = ambientCodeByte;
    buffer[19] = ((byte) (flags[6]?1:0)) ;
    buffer[21] = ((byte) (flagZ?1:0)) ;
    buffer[20] = ((byte) (showOverlay?1:0)) ;

    saveRecord(buffer, buffer.length);
    buffer = null;
}

/**
 * Load the current save-data.
 */
public static void loadProgress(){
    byte[] temp1 = loadRecord(22);
    byte[] buffer;
    
    // use the default save data
    if (null == temp1)
    {
        buffer = defaultSaveData();
    } else {
        buffer = temp1;
        temp1 = null;
    }
    
    // load the current settings
    flags[0] = buffer[0] == 1;
    checkpointX = ((buffer[1]&0xFF)<<8)|(buffer[2]&0xFF);  
    checkpointY = ((buffer[3]&0xFF)<<8)|(buffer[4]&0xFF);
    flags[4] = buffer[5] == 1;
    // Bytes are signed, so stored values 128..255 come back negative (200 reads as -56).
    bankIndex = buffer[6];
    matchCount = buffer[7];
    bonusCount2 = buffer[8];

    // -1 marks an unset pair
    short val1 = (short)buffer[9];
    short val2 = (short)buffer[10];

    // If either speed byte reads -1, baseSpeeds keeps whatever it held before and is not cleared.
    // A speed of 255 cannot round-trip, because it reads back as -1.
    if(val1 != -1 && val2 != -1){

        baseSpeeds = new short[2];
        baseSpeeds[0] = val1;
        baseSpeeds[1] = val2;
    }

    difficulty = buffer[11];
    currentPageId = buffer[12];
    bonusPos[0] = buffer[13];

    flags[5] = buffer[14] == 1;
    controlsInverted = buffer[15] == 1;
    colorR = buffer[16];
    colorG = buffer[17];
    ambientCodeByte = buffer[18];
    flags[6] = buffer[19] == 1;
    flagZ = buffer[21] == 1;
    // A stored 0 here turns the overlay on and any other value turns it off.
    showOverlay = buffer[20] == 0;
    // destroy the array
    buffer = null;
}

	/**
 * Initialize a fresh save-data with all default values.
 */
public static byte[] defaultSaveData() {
    byte[] buffer = new byte[22];
    buffer[0] = 1;
    buffer[1] = 0;
    buffer[2] = 0;
    buffer[3] = 0;
    buffer[4] = 0;
    buffer[5] = 1;
    buffer[6] = 0;
    buffer[7] = 0;
    buffer[8] = 0;
    buffer[9] = -1;
    buffer[10] = -1;
    buffer[11] = 0;
    // currentPageId starts at -1.
    buffer[12] = -1;
    buffer[13] = 0;
    buffer[14] = 1;
    buffer[15] = 0;
    buffer[16] = 0;
    buffer[17] = 0;
    buffer[18] = 0;
    buffer[19] = 1;
    buffer[21] = 1;
    buffer[20] = 1;
    return buffer;
}

public static Object decodeSprite(final byte[] data) {
		int offset = 0;

		// Layout is a count byte, then per sprite a reset byte and a point count, then 4 bytes per
		// point.
		byte spriteCount = data[offset++];
		int count = spriteCount & 0xFF;
		Object[] temp = new Object[(count + 1)];

		byte[] header = new byte[(1 + (count << 1))];
		temp[0] = header;
		header[0] = spriteCount;
		for (int sprite = 0; sprite < count; sprite++) {

			byte resetValue = data[offset++];
			byte spritePointCount = data[offset++];
			int pointCount = spritePointCount & 0xFF;
			header[(1 + (sprite << 1))] = resetValue;
			header[(2 + (sprite << 1))] = spritePointCount;
			short[] sd = new short[(pointCount << 2)];
			temp[(sprite + 1)] = sd;
			for (int j = 0; j < (pointCount << 2); j += 4) {

				int px = data[offset++] & 0xFF;
				int py = data[offset++];
				// x is unsigned 0..255 and y is signed, scaled to boardTop/255 and gridMid/127.
				// With boardTop 176, px 100 gives 100*176/255 = 69.
				sd[(j + 0)] = (short) ((px * boardTop) / 255);
				sd[(j + 1)] = (short) ((py * gridMid) / 127);
				int dx = (px - (data[offset++] & 0xFF));
				int dy = (py + (data[offset++] & 0xFF));
				// Width and height are found as the difference of two scaled values, not by
				// scaling the stored delta, so they match the scaled corners.
				sd[(j + 2)] = (short) (sd[(j + 0)] - ((dx * boardTop) / 255));
				sd[(j + 3)] = (short) ((dy * gridMid) / 127);
				sd[(j + 3)] -= sd[(j + 1)];
			}
		}

		return temp;
	}

	public static int nearestPoint(boolean sameSide, short[] points, int x, int y) {

		// Negative x is mirrored, so both sides of the board map onto the same points.
		x = (x < 0) ? (-x) : x;
		int nearest = 0;
		int best = maxAbs((points[0] - (points[(0 + 2)] >> 1)) - x, (points[(0 + 1)] + (points[(0 + 1 + 2)] >> 1)) - y);
		// five points of four shorts each
		for (int f = 0; f < 20; f += 4) {

			int dist = maxAbs((points[(f + 0)] - (points[f + 2] >> 1)) - x, (points[f + 1] + (points[f + 1 + 2] >> 1))
																	- y);

			if (dist < best) {
				nearest = (f >> 2);
				best = dist;
			}
		}

		// For the other side the index moves two places mod 5: 0 to 2, 3 to 0 and 4 to 1.
		if (!sameSide) {
			nearest += 2;
			if (nearest >= 5) {
				nearest -= 5;
			}
		}

		return nearest;
	}

	public static Object decodeCurve(final byte[] data) {
		int dataLength = data.length;
		int offset = 0;
		Object[] temp = new Object[5];

		byte[] header = new byte[(0 + 5)];
		temp[0] = header;
		short defaultValue = (short) data[offset++];
		header[(0 + 2)] = data[offset++];
		header[(0 + 1)] = data[offset++];
		header[0] = data[offset++];

		switch (header[(0 + 2)]) {

		default:
			header[(0 + 3)] = (byte) 62;
			header[(0 + 4)] = (byte) 33;
			break;

		case 2:
			header[(0 + 3)] = (byte) 27;
			header[(0 + 4)] = (byte) 65;
			break;

		case 3:
			header[(0 + 3)] = (byte) 10;
			header[(0 + 4)] = (byte) 48;
			break;

		case 4:
			header[(0 + 3)] = (byte) 29;
			header[(0 + 4)] = (byte) 65;
			break;
		}

		// The curve length comes from the type byte: 27 for type 2, 10 for 3, 29 for 4 and 62 for
		// any other type.
		short[] sd = new short[header[(0 + 3)]];
		temp[3] = sd;
		sd[0] = defaultValue;
		int filled = 0;
		while (offset < dataLength) {

			// Pairs are (index, step), so the data after the 4-byte header must have even length
			// and ascending indices. An odd length reads past the end and throws.
			byte index = data[offset++];
			byte step = data[offset++];
			// Positions skipped before an explicit index are filled with the default step
			// header[0]. For example, start 10, default step 2 and pair (2, 5) give 10, 12, 14,
			// 19, 21...
			while (filled < index) {
				sd[((filled + 1))] = (short) (sd[(filled)] + header[0]);
				filled++;
			}

			if (index + 1 < header[(0 + 3)]) {

				sd[(index + 1)] = (short) (sd[(index)] + step);
				filled++;
			}
		}

		while (filled + 1 < header[(0 + 3)]) {
			sd[(filled + 1)] = (short) (sd[(filled)] + header[(0 + 0)]);
			filled++;
		}

		return temp;
	}

	public static int drawAlignedText(Graphics g, int font, byte[] cmd, int x, int y, int flags) {
		int start = 0;

		// Font 2 draws with spacing -1 and other fonts with +1.
		int spacing = (2 != font) ? (1) : (-1);
		return drawFlaggedText(g, font, cmd, x, y, flags, 0, byteLength(cmd), spacing);
	}

	public static int drawFlaggedText(Graphics g, int font, byte[] cmd, int x, int y, int flags, int start, int len, int spacing) {
		Object[] temp = (Object[]) spriteSets[font];
		byte[] temp2 = (byte[]) temp[0];

		// Bit 2 skips horizontal alignment. Otherwise bit 0 centres and bit 3 right-aligns on the
		// measured width less one.
		if ((0 == (flags & (1 << 2)))) {

			int d = drawSpriteRun(false, g, temp, cmd, x, y, start, len, spacing) - 1;
			if (0 != (flags & (1 << 0))) {
				x = (x - (d >> 1));
			} else if (0 != (flags & (1 << 3))) {
				x = (x - d);
			}
		}

		// Bit 4 skips vertical alignment. Bit 5 or 6 aligns the bottom and bit 1 centres on the
		// glyph height in header byte 1.
		if (0 == (flags & (1 << 4))) {
			if ((0 == (flags & (1 << 6))) && (0 == (flags & (1 << 5)))) {
				if (0 != (flags & (1 << 1))) {
					y = (y - ((temp2[(0 + 1)] - 1) >> 1));
				}
			} else {
				y = y - (temp2[(0 + 1)] - 1);
			}
		}

		return drawSpriteRun(true, g, temp, cmd, x, y, start, len, spacing);
	}

	public static int drawTextLines(Graphics g, int font, byte[] cmd, int x, int y, int flags, int maxWidth, boolean measureOnly, int spacing) {
		int lineHeight = ((byte[]) ((Object[]) spriteSets[font])[0])[1];
		// One pixel of leading is added below the glyph height.
		lineHeight++;
		return wrapAndDrawText(g, font, cmd, x, y, flags, maxWidth, measureOnly, spacing, lineHeight);
	}

	/**
	 * Word-wraps and draws the text; returns the block size as height << 16 | width.
	 */
	public static int wrapAndDrawText(Graphics g, int font, byte[] text, int x, int y, int flags, int maxWidth, boolean measureOnly, int spacing, int lineHeight) {
		Object[] temp = (Object[]) spriteSets[font];

		// the same text again: redraw from the cached clip rectangles
		if ((null != text) && (text == activeSpriteData)) {
			Image img = (Image) temp[(1)];
			int clipX, clipY, offsetX, offsetY;

			int i = -1;
			while (i < (clipCount * 6)) {

				clipX = clipRects[(++i)];
				clipY = clipRects[(++i)];
				offsetX = clipRects[(++i)];
				offsetY = clipRects[(++i)];
				g.setClip(clipX, clipY, clipRects[(++i)], clipRects[(++i)]);
				g.drawImage(img, (clipX - offsetX), (clipY - offsetY), (16 | 4));
			}

			return cachedSize;
		}

		int length = byteLength(text);

		if ((9 + 1) == gameState) {
			clipCount = 0;
			clipRects = new short[(length * 12)];
			activeSpriteData = text;
		}

		int lineStart = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		int widest = 0;
		byte[] temp2 = (byte[]) temp[0];
		int lineCount = 0;
		int lineSep = (temp2[0] >> 1);
		int pos = 0;
		int wordEnd = -1;

		if ((false == measureOnly) && (0 != (flags & ((1 << 1) | (1 << 5))))) {

			// The block is measured first so y can be moved up by half or all of its height. The
			// bit is then cleared so drawFlaggedText does not shift every line again.
			int s = wrapAndDrawText(g, font, text, x, y, flags, maxWidth, true, spacing, lineHeight);
			s = ((s >> 16) & 0xffff);

			if (0 != (flags & (1 << 1))) {
				y -= (s >> 1);
				flags &= (~(1 << 1));
			} else {
				y -= s;
				flags &= (~(1 << 5));
			}
		}

		while (lineStart < length) {

			boolean space = false;
			boolean newline = false;
			boolean forced = false;
			wordEnd = -1;
			for (int t = pos; t < length; t++) {

				if ((32) == text[(t)]) {

					wordEnd = t;
					space = true;
					break;
				}

				if ((10) == text[(t)]) {
					wordEnd = t;
					newline = true;
					break;
				}
			}

			if ((-1) == wordEnd) {
				wordEnd = (length - 1);
				forced = true;
			}

			// The word is measured without its trailing space or newline.
			int wordWidth = drawSpriteRun(false, g, temp, text, (-1), (-1), pos, (wordEnd - pos) + 1 - ((false == space && false == newline) ? 0 : 1), spacing);
			if ((wordWidth + lineWidth) > maxWidth) {

				if (!measureOnly) {
					drawFlaggedText(g, font, text, x, y, flags, lineStart, lineEnd - lineStart, spacing);
				}

				y += lineHeight;
				lineWidth = 0;
				lineCount++;
				lineStart = pos;
			}

			// A space on an empty line is skipped, so wrapped lines do not start with a blank.
			if ((true == space) && (0 == wordWidth) && (0 == lineWidth)) {
				lineStart = (wordEnd + 1);
			} else {
				lineEnd = wordEnd;
				// Half of header byte 0 is added after each word as the gap between words.
				lineWidth = (lineWidth + wordWidth + lineSep);

				if (lineWidth > widest) {
					widest = lineWidth;
				}
			}

			if ((true == newline) || (true == forced)) {

				if (!measureOnly) {
					drawFlaggedText(g, font, text, x, y, flags, lineStart, (lineEnd - lineStart) + 1, spacing);
				}

				y += lineHeight;
				lineWidth = 0;
				lineCount++;
				lineStart = (wordEnd + 1);
			}

			pos = (wordEnd + 1);
		}

		if ((9 + 1) == gameState) {

			// Precedence is ((lineCount * lineHeight) << 16) | widest. For example, 3 lines of 12
			// with widest 90 give (36 << 16) | 90 = 2359386.
			cachedSize = lineCount * lineHeight << 16 | widest;
			return cachedSize;
		}

		return lineCount * lineHeight << 16 | widest;
	}

}
