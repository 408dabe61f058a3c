import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean needsRedraw;
	public static boolean controlsInverted;
	
	public static boolean drawingOverlay;

	public static int levelIndex;
	public static int matchCount;
	public static int bonusCount2;
	public static int animFrame;
	public static long frameDelay;
	public static int frameIndex;
	public static int gameState;
	public static short[] chosenLayout;

	public static boolean bonusEnabled;
	public static boolean isLadderActive;

	public static Image imageU;
	public static Image imageV;
	public static Image imageW;
	public static Image imageX;

	public static int playerCount;
	public static int opponentSide;

	public static int chosenOption;

	public static int bodyIndex;

	public static int bombTimer;
	public static int subState;
	public static int delayTicks;
	public static int turnLimit;

	public static int timeLimit;
	// height of the message panel
	public static int livesY;
	// panel height the slide-out starts from
	public static int slideHeight;
	public static int lastMoveX;
	public static int lastMoveY;
	public static int layoutStyle;

	public static long currentTime;
	public static long lastTime;
	public static int cardCount;

	public static int inputFlags;
	public static boolean gameOver;
	public static int delayFrames;

	public static byte[] bannerBytes;
	public static byte[] boardBytes;

	public static boolean hasUpdate;

	public static Object[] dataSets;

	public static short[] effectData;

	public static int checkpointY;
	public static int[] scores;

	public static boolean roundStarted;

	public static boolean slideActive;

	public static byte[] activeData;

	public static int cursor;
	public static int phase;
	public static boolean flagO;
	public static byte lastKey;
	public static Image titleImage;
	public static boolean showOverlay;
	public static boolean isLocked;
	public static int comboCount2;
	public static int comboBonus;

	public static byte[] byteTableE;
	public static int mapColumnCount;
	public static int cameraY;

	public static short cardSetId;
	public static short backgroundId;

	public static byte[] buttonImage2;
	public static boolean[] flags;

	public static short[] bonusPos;
	public static int columnCount;
	public static int livesX;

	public static int selectCategory;
	public static int selectRow;
	
	public static Object[] actors;
	public static Object[] spriteSets;
	public static Image[] bigImages;

	public static int bankIndex;
	public static Object[] cardSlots;

	// per-level tables, selected by levelTableIndex
	public static Object[] levelTables;
	public static int levelTableIndex;
	
	public static short[] actorStats;
	public static short[] cachedValues;
	public static int[] cachedCounts;
	
	public static InputStream resourceStream = null;
	
	public static void measureTextArea() {
		// Measures the message text and sizes the message panel to fit it.

		int lVar1;
		int lVar2;

		lVar2 = 5;
		if (slideActive) {
			livesY = 50;
			lVar2 = lVar2 + 10;
		} else {
			livesY = 40;
		}
		if (activeData != null) {
			Image img = imageX;
			lVar1 = drawTextLines(null,2,activeData,-1,-1,
									   0x14,0xb0 - img.getWidth() - 5,true,-1);
			// The high 16 bits of the packed result are read as the text height.
			lVar1 = lVar1 >> 0x10 & 0xffff;
		    // The panel only grows. Padding is 5, or 15 while sliding. Example: sliding with a
		    // text height of 40 gives 40 > 50 - 15, so livesY becomes 55.
		    if (lVar1 > livesY - lVar2) {
		      livesY = lVar1 + lVar2;
		    }
		}
	}
	
	public static void drawBanner(Graphics graphics, boolean primary, boolean flipped, int x, int y, int align) {
		// Draws the two banner parts for a primary or secondary box.

		Image capImage;
		Image barImage;
		int flags = 0;
		int offsetX = 12;
		int barHeight;
		int barWidth;
		int totalHeight;
		int capWidth;
		int capHeight;
		
		if (primary) {
			capImage = imageX;
			barImage = imageW;
			
			// In states 8 and 9 the ladder scene mirrors the primary banner.
			if ((gameState == 8 || gameState == 9) &&
			    isLadderActive) {
			      flipped = !flipped;
			}
		}
		else {
			capImage = imageV;
		    barImage = imageU;
		}
		barWidth = barImage.getWidth();
		capHeight = capImage.getHeight();
		barHeight = barImage.getHeight();
		capWidth = capImage.getWidth();
		totalHeight = barHeight + capHeight;
		// These are the Graphics anchor bits: RIGHT (8) and HCENTER (1) shift x, BOTTOM (32) and
		// VCENTER (2) shift y, against the cap width and the full height.
		if ((align & 8) != 0) {
			x -= capWidth;
		}
		else if ((align & 1) != 0) {
			x -= capWidth >> 1;
		}
		if ((align & 32) != 0) {
			y -= totalHeight;
		}
		else if ((align & 2) != 0) {
			y -= totalHeight >> 1;
		}
		// Caps of any other width keep the default offset of 12.
		switch (capWidth) {
			case 52:     offsetX = 2;       break;
			case 55:     offsetX = 5;       break;
			case 57:     offsetX = 0;       break;
		}
		if (flipped) {
			flags = Sprite.TRANS_MIRROR;
			// The bar's offset is mirrored within the cap width. With cap 55, bar 40 and offset 5,
			// the bar moves to 10.
			offsetX = capWidth - barWidth - offsetX;
		}
		// The bar is drawn at y and the cap directly below it. Anchor 20 is TOP | LEFT.
		graphics.drawRegion(barImage,
							  0,0,
							  barWidth,barHeight,flags,x + offsetX,y,20);
		graphics.drawRegion(capImage,0,0,
							  capWidth,capHeight,flags,x,y + barHeight,20);
	}
	
	public static void drawMessagePanel(Graphics graphics) {
		// Draws the message panel and counts down its auto-clear timer.

		boolean flipped;
		int maxWidth;
		int textX;
		int textY;
		int bannerY;

		if (((flags[1]) || (phase == 7)) && (activeData != null)) {
			Image img = imageX;
			flipped = layoutStyle != 1;  // true when the box image is not on the left
			graphics.setClip(0,0,0xb0,0xcc);
			maxWidth = 0xb0 - img.getWidth() - 5;
			drawTextLines(graphics,2,activeData,-1,-1,20,maxWidth,true,-1);
			if (layoutStyle == 1) {
				textX = img.getWidth() + 5;
			}
			else {
				textX = 5;
			}
			// The text starts 5 pixels below the top of a panel livesY high, sitting at the bottom
			// of the 0xcc-high clip.
			textY = 0xcc - livesY + 5;
			bannerY = 0xcc;
			if (slideActive) {
				bannerY = 0xc2;
			}
			if (layoutStyle == 1) {
				drawBanner(graphics,true,flipped,0,bannerY,0x24);
			}
			else {
				drawBanner(graphics,true,flipped,0xaf,bannerY,0x28);
			}
			wrapAndDrawText(graphics,2,activeData,textX,textY,20,maxWidth,false,-1,
								 0xb);
		}
		if (((phase == 1) || (phase == 7)) &&
		    (delayTicks > 0)) {
			// Counts down by the milliseconds elapsed since lastTime. On expiry slideHeight takes
			// the current panel height, so the slide-out starts from it.
			delayTicks = (int)((long)delayTicks - (currentTime - lastTime));
			if (delayTicks <= 0) {
				activeData = null;
				needsRedraw = true;
				bankIndex = 3;
				slideHeight = livesY;
				animFrame = 0;
			}
		}
	}
	
	public static void buildGameSetup(int modeId, short[] prevHands) {
		// Builds a fresh match setup and hands control to the game loop.

		if (showOverlay) {
			unloadSound(2);
		}
		else {
			unloadSound(3);
		}
		SplashCanvas.topImage = null;
		SplashCanvas.middleImage = null;
		SplashCanvas.bottomImage = null;
		spriteSets[0] = null;
		if (modeId == 10) {
			bodyIndex = 3;
		}
		if (bodyIndex == 3) {
			// Masking off the sign bit keeps the modulo result in 0..2.
			int body = (cRockTheRim.random.nextInt() & 0x7fffffff) % 3;
			// Steps to the next body, wrapping after 2, while canShowHint holds; at least one of
			// the three bodies must make it false or this never ends.
			while (canShowHint(body))
			{
				body = body + 1;
				if (body >= 3) {
					body = 0;
				}
			}
			bodyIndex = body;
		}
		setLevelParams(bodyIndex);
		Object[] matchTables = loadTables(0xf);
		byte[] matchInfo = (byte[])matchTables[0];
		matchInfo[3] = (byte)(playerCount * 2);
		short[] hands = new short[matchInfo[3]];
		matchTables[4] = hands;
		for (int slot = 0; slot < matchInfo[3]; slot++) {
			hands[slot] = -1;
		}

		// --- pool of the cards 27..42 that may be dealt; -1 marks a taken or barred card ---
		int[] pool = new int[16];
		int poolSize = 0;
		for (int index = 0; index < 16; index++) {
			int card = 27 + index;
			// A card is barred when isKeyEnabled holds for it. Mode 10 also bars cards 28, 33 and
			// 37.
			if ((isKeyEnabled(card)) ||
			    ((modeId == 10 && ((card == 28 || (card == 37)||card == 33))))) {
				pool[index] = -1;
			}
			else {
				pool[index] = card;
				poolSize++;
			}
		}
		if (modeId == 10) {
			// Mode 10 fills all but the last slot, and hands[3] is then forced empty.
			for (int slot = 0; slot < playerCount * 2 - 1; slot++) {
				int pick;
				// Starts at a random index below poolSize and probes forward with wrap-around to
				// the next free card; at least one entry must still be free or the probe never
				// ends.
				for (pick = (cRockTheRim.random.nextInt() & 0x7fffffff) % poolSize; pool[pick] == -1;
					pick = (pick + 1) % 16) {
				}
				hands[slot] = (short)(pick + 27);
				pool[pick] = -1;
			}
			hands[3] = -1;
		}
		
		// --- keep the previous hands, then deal each team one card of each category ---
		else {
			if (prevHands != null) {
				for (int slot = 0; slot < matchInfo[3]; slot++) {
					// A stored 0 means no kept card. A kept card is struck from the pool so it
					// cannot be dealt twice.
					if (prevHands[slot] != 0) {
						hands[slot] = prevHands[slot];
						for (int index = 0; index < 16; index++) {
							if (hands[slot] == pool[index]) {
								pool[index] = -1;
								break;
							}
						}
					}
				}
			}
			int[] specialCards = new int[16];
			int[] plainCards = new int[16];
			int specialCount = 0;
			int plainCount = 0;
			for (int index = 0; index < 16; index++) {
				specialCards[index] = -1;
				plainCards[index] = -1;
			}
			// Both arrays keep pool's indexing, so a pick can clear the same index in its category
			// array and in pool.
			for (int index = 0; index < 16; index++) {
				if (pool[index] != -1) {
					switch (pool[index]) {
						case 41:
						case 37:
						case 35:
						case 33:
						case 28:
						case 27:
							specialCards[index] = pool[index];
							specialCount++;
							break;
						default:
							plainCards[index] = pool[index];
							plainCount++;
							break;
					}
				}
			}
			int base = 0;
			for (int team = 0; team < 2; team++) {
				// A team is dealt only if its first slot is still empty, so hands kept from
				// prevHands are not replaced.
				if (hands[base] == -1) {
					// With both categories available the team gets one special and one plain card
					// in its first two slots. Otherwise all playerCount slots are filled from the
					// whole pool.
					if ((0 < plainCount) && (0 < specialCount)) {
						int pick;
						for (pick = (cRockTheRim.random.nextInt() & 0x7fffffff) % poolSize; specialCards[pick] == -1;
							pick = (pick + 1) % 16) {
						}
						hands[base] = (short)specialCards[pick];
						specialCards[pick] = -1;
						pool[pick] = -1;
						specialCount--;
						for (pick = (cRockTheRim.random.nextInt() & 0x7fffffff) % poolSize; plainCards[pick] == -1;
							pick = (pick + 1) % 16) {
						}
						hands[base + 1] = (short)plainCards[pick];
						plainCards[pick] = -1;
						pool[pick] = -1;
						plainCount--;
					}
					else {
						for (int member = 0; member < playerCount; member++) {
							int pick;
							for (pick = (cRockTheRim.random.nextInt() & 0x7fffffff) % poolSize; pool[pick] == -1;
								pick = (pick + 1) % 16) {
							}
							hands[base + member] = (short)pool[pick];
							pool[pick] = -1;
						}
					}
				}
				base = base + playerCount;
			}
		}
		
		// --- remember the hands for mode 8 ---
		if (modeId == 8) {
			// Allocated only on first use, so later calls must keep the same playerCount.
			if (effectData == null) {
				effectData = new short[playerCount * 2];
			}
			for (int slot = 0; slot < playerCount * 2; slot++) {
				effectData[slot] = hands[slot];
			}
		}
		((short[])matchTables[1])[1] = 6;
		
		// --- scene slots and a random id pair for slots 30/31 ---
		short[] sceneInfo = (short[])matchTables[5];
		for (int index = 0; index < 4; index++) {
			sceneInfo[index] = -1;
		}
		sceneInfo[9] = backgroundId;
		isLadderActive = false;
		switch ((cRockTheRim.random.nextInt() & 0x7fffffff) % 4) {
			case 1:
				sceneInfo[30] = 77;
				sceneInfo[31] = 78;
				break;
			case 2:
				sceneInfo[30] = 79;
				sceneInfo[31] = 80;
				break;
			case 3:
				sceneInfo[30] = 73;
				sceneInfo[31] = 74;
				// Only this scene sets isLadderActive, which drawBanner reads to mirror the
				// primary banner.
				isLadderActive = true;
				break;
			default:
				sceneInfo[30] = 75;
				sceneInfo[31] = 76;
		}
		
		short[] cardInfo = (short[])matchTables[9];
		cardInfo[1] = cardSetId;
		short[] artInfo = (short[])matchTables[8];
		// Card sets other than 236 to 238 keep the loaded value of artInfo[4].
		switch (cardInfo[1]) {
			case 236:
				artInfo[4] = 177;
		        break;
			case 237:
		        artInfo[4] = 178;
		        break;
			case 238:
		        artInfo[4] = 179;
		}
		
		// one random value picks both art slots 5 and 6
		int roll = (cRockTheRim.random.nextInt() & 0x7fffffff);
		switch (roll % 4) {
			case 1:
				artInfo[5] = 200;
				break;
			case 2:
		        artInfo[5] = 202;
		        break;
			case 3:
		        artInfo[5] = 201;
		        break;
			case 0:
		        artInfo[5] = 199;
			default:
		}
		
		switch ((roll >> 2) % 4) {
			case 0:
				artInfo[6] = 203;
				break;
			case 1:
		        artInfo[6] = 204;
		        break;
			case 2:
		        artInfo[6] = 206;
		        break;
			case 3:
		        artInfo[6] = 205;
			default:
		}
		bigImages = null;
		unloadSound(4);
		dataSets = new Object[7];
		// All three picks are drawn in both branches, so the same number of random values is used
		// either way.
		int introPick = (cRockTheRim.random.nextInt() & 0x7fffffff) % 5;
		int firstPick = (cRockTheRim.random.nextInt() & 0x7fffffff) % 5;
		int secondPick = (cRockTheRim.random.nextInt() & 0x7fffffff) % 5;
		// On this path dataSets[0] stays null and no per-card text is loaded.
		if ((modeId == 10) || (subState != 2)) {
		    dataSets[1] = getStringSegment(10, 0, firstPick);
			dataSets[2] = getStringSegment(10, 338, secondPick);
		}
		else {
			Object[] layouts = new Object[32];
			int layoutCount = 0;
			int[] firstFlagged = new int[playerCount];
			int[] firstPlain = new int[playerCount];
			int[] secondFlagged = new int[playerCount];
			int[] secondPlain = new int[playerCount];
			int firstFlaggedCount = 0;
			int firstPlainCount = 0;
			int secondFlaggedCount = 0;
			int secondPlainCount = 0;
			// This entry is always added, so layoutCount is at least 1 before the modulo that
			// picks chosenLayout.
			layouts[layoutCount++] = randomizeSlot(2, 0, playerCount);
			for (int slot = 0; slot < matchInfo[3]; slot++) {
				int target = 0;
				if (slot < playerCount) {
					target = playerCount;
				}
				// Target is the opposing team's first slot plus 0 or 1. With playerCount 2, slot 0
				// targets 2 or 3 and slot 2 targets 0 or 1.
				target = target + (cRockTheRim.random.nextInt() & 1);
				boolean flagged = false;
				switch (hands[slot]) {
					case 40:
						layouts[layoutCount++] = randomizeSlot(6, slot, target);
						layouts[layoutCount++] = randomizeSlot(0, slot, target);
						break;
					case 42:
						layouts[layoutCount++] = randomizeSlot(4, slot, target);
						layouts[layoutCount++] = randomizeSlot(0, slot, target);
						break;
					case 36:
						layouts[layoutCount++] = randomizeSlot(0, slot, target);
						break;
					case 39:
						layouts[layoutCount++] = randomizeSlot(0, slot, target);
						break;
					case 27:
						layouts[layoutCount++] = randomizeSlot(5, slot, target);
						break;
					case 31:
						flagged = true;
						break;
					case 28:
						flagged = true;
						break;
					case 38:
						layouts[layoutCount++] = randomizeSlot(8, slot, target);
						layouts[layoutCount++] = randomizeSlot(0, slot, target);
						break;
					case 37:
						layouts[layoutCount++] = randomizeSlot(7, slot, target);
						break;
					case 41:
						layouts[layoutCount++] = randomizeSlot(3, slot, target);
						break;
					case 33:
						flagged = true;
						break;
					case 30:
						layouts[layoutCount++] = randomizeSlot(0, slot, target);
						flagged = true;
						break;
					case 34:
						layouts[layoutCount++] = randomizeSlot(10, slot, target);
						layouts[layoutCount++] = randomizeSlot(0, slot, target);
						flagged = true;
				}
				if (slot < playerCount) {
					if (flagged) {
						firstFlagged[firstFlaggedCount++] = slot;
					}
					else {
						firstPlain[firstPlainCount++] = slot;
					}
				}
				else if (flagged) {
					secondFlagged[secondFlaggedCount++] = slot;
				}
				else {
					secondPlain[secondPlainCount++] = slot;
				}
				// Stops at 31 because one card adds at most two layouts, so the 32-entry array
				// cannot overflow.
				if (layoutCount >= 31) break;
			}
			if ((0 < firstFlaggedCount) && (0 < secondPlainCount) && (layoutCount < 32)) {
				layouts[layoutCount++] = randomizeSlot(1, firstFlagged[0], secondPlain[0]);
			}
			if ((0 < secondFlaggedCount) && (0 < firstPlainCount) && (layoutCount < 32)) {
				layouts[layoutCount++] = randomizeSlot(1, secondFlagged[0], firstPlain[0]);
			}
			// Only the first card 28 found gets a type-9 layout, paired with the opposing team's
			// first plain slot.
			if (layoutCount < 32) {
				for (int slot = 0; slot < matchInfo[3]; slot++) {
					if (hands[slot] == 28) {
						if (slot < playerCount) {
							if (0 < secondPlainCount) {
								layouts[layoutCount++] = randomizeSlot(9, secondPlain[0], slot);
							}
						}
						else if (0 < firstPlainCount) {
							layouts[layoutCount++] = randomizeSlot(9, firstPlain[0], slot);
						}
						break;
					}
				}
			}
			chosenLayout = (short [])layouts[(cRockTheRim.random.nextInt() & 0x7fffffff) % layoutCount];
			// Entries 1 and 2 of the chosen layout are used as hand slots.
			sceneInfo[4] = mapKeyIndex(hands[chosenLayout[1]]);
			sceneInfo[5] = mapKeyIndex(hands[chosenLayout[2]]);
			byte[] levelInfo = (byte[])levelTables[levelTableIndex];
			dataSets[0] = getStringSegment(10, 1322, introPick);
			// The text depends on whether matchCount is two short of levelInfo[1], one short, or
			// neither.
			if (matchCount + 2 == levelInfo[1]) {
				dataSets[1] = getStringSegment(10, 1143, firstPick);
			}
			else if (matchCount + 1 == levelInfo[1]) {
				dataSets[1] = getStringSegment(10, 645, firstPick);
			}
			else {
				dataSets[1] = getStringSegment(10, 163, firstPick);
			}
			if (bonusCount2 + 2 == levelInfo[1]) {
				dataSets[2] = getStringSegment(10, 970, secondPick);
			}
			else if (bonusCount2 + 1 == levelInfo[1]) {
				dataSets[2] = getStringSegment(10, 796, secondPick);
			}
			else {
				dataSets[2] = getStringSegment(10, 496, secondPick);
			}
			// Every dealt card needs a case here; a card not listed leaves variants at 0, and the
			// modulo below then throws ArithmeticException. dataSets has 7 entries, so slot + 3
			// only fits for up to four hand slots.
			for (int slot = 0; slot < matchInfo[3]; slot++) {
				int textBase = 0;
				int variants = 0;
				switch (hands[slot]) {
					case 28:
						textBase = 2907;
						variants = 3;
						break;
					case 31:
						textBase = 2995;
						variants = 3;
						break;
					case 34:
						textBase = 2808;
						variants = 3;
						break;
					case 35:
						textBase = 3426;
						variants = 3;
						break;
					case 40:
						textBase = 1642;
						variants = 4;
						break;
					case 42:
						textBase = 1936;
						variants = 4;
						break;
					case 29:
						textBase = 3342;
						variants = 4;
						break;
					case 32:
						textBase = 3207;
						variants = 4;
						break;
					case 33:
						textBase = 3101;
						variants = 4;
						break;
					case 36:
						textBase = 2236;
						variants = 4;
						break;
					case 41:
						textBase = 1468;
						variants = 5;
						break;
					case 30:
						textBase = 2689;
						variants = 5;
						break;
					case 27:
						textBase = 2370;
						variants = 6;
						break;
					case 37:
						textBase = 2540;
						variants = 6;
						break;
					case 39:
						textBase = 1772;
						variants = 6;
						break;
					case 38:
						textBase = 2109;
						variants = 5;
				}
				dataSets[slot + 3] = getStringSegment(10, textBase, (cRockTheRim.random.nextInt() & 0x7fffffff) % variants);
			}
		}
		cardSlots[10] = null;
		cardSlots[9] = null;
		chosenOption = 0;
		if (modeId == 8) {
			chosenOption = (cRockTheRim.random.nextInt() & 0x7fffffff) % 2;
		}
		// opponentSide is always the side not chosen.
		opponentSide = chosenOption == 1 ? 0 : 1;
	    if (modeId == 8) {
			enterScene(8,1,matchTables);
	    }
	    else {
			enterScene(modeId,-1,matchTables);
			controlsInverted = true;
			markDirty();
	    }
		delayFrames = 0x12;
	}
	
	public static void resetGame() {
		// Resets actors, match rules, timers and per-round state
		// before gameplay starts.

		byte[] bVar1;
		int iVar3;
		Object[] oVar4;
		Object[] oVar5;
		short[] psVar6;

		for (iVar3 = 6; iVar3 <= 7; iVar3++) {
			oVar4 = (Object[])actors[iVar3];
			psVar6 = (short[])oVar4[2];

			SpriteDrawer.setState(oVar4,1);
			SpriteDrawer.resetMotion(oVar4);
			SpriteDrawer.clearTarget(oVar4);
			SpriteDrawer.setActive(oVar4,false);
			psVar6[28] = -1;
			psVar6[29] = -1;
		}
		// The team actors start at index 8, one per hand slot.
		for (iVar3 = 0; iVar3 < playerCount * 2; iVar3++) {
			oVar4 = (Object[])actors[iVar3 + 8];
			oVar5 = (Object[])oVar4[3];
			psVar6 = (short[])oVar5[0];
			bVar1 = (byte[])oVar5[2];

			psVar6[8] = 0;
			// Six bytes from the actor's data are copied into entries 0x12 to 0x17.
			psVar6[0x12] = (short)bVar1[0];
			psVar6[0x13] = (short)bVar1[1];
			psVar6[0x14] = (short)bVar1[2];
			psVar6[0x15] = (short)bVar1[3];
			psVar6[0x16] = (short)bVar1[4];
			psVar6[0x17] = (short)bVar1[5];
			psVar6[9] = -1;

			SpriteDrawer.setState(oVar4,0x22);
			if (gameState == 8) {
				SpriteDrawer.startMove(oVar4,0x32,0,0,0,false,true);
				// In state 8 the first actor gets bit 2 set, and every other actor has its facing
				// updated instead.
				if (iVar3 == 0) {
					((short[])oVar4[2])[0x15] |= 2;
				}
				else {
					SpriteDrawer.updateFacing(oVar4);
				}
			}
			else {
				((short[])oVar4[2])[0x15] &= ~0x10;
			}
		}
		roundStarted = false;
		if (gameState == 8) {
			flagO = false;
			layoutStyle = 0;
			scores[0] = 0;
			scores[1] = 0;
			frameDelay = bonusPos[4];
			mapColumnCount = -1;
			bonusEnabled = true;
			checkpointY = checkpointY + 1;
			slideActive = true;
			frameIndex = 8;
			bannerBytes = null;
			boardBytes = getStringBytes(0,0xa4);

			SpriteDrawer.setPosition((Object[])actors[5],0,0,0,0);
			SpriteDrawer.setState((Object[])actors[5],7);
			for (iVar3 = 0; iVar3 < playerCount * 2; iVar3++) {
				oVar4 = (Object[])actors[iVar3 + 8];
				oVar5 = (Object[])oVar4[3];
				psVar6 = (short[])oVar5[0];
				// Actors with entry 0 equal to 0 get 6 in entry 1, the rest get 7.
				if (psVar6[0] == 0) {
					psVar6[1] = 6;
				}
				else {
					psVar6[1] = 7;
				}
			}
			SpriteDrawer.setSelected((Object[])null);

			phase = 1;
		}
		else {
			frameDelay = 24000L;
			buttonImage2 = null;
			slideActive = false;
		}
		if (bonusPos[1] == 1) {
		    // bonusPos[2] is in minutes. A value of 3 gives 180000 ms. Otherwise Integer.MAX_VALUE
		    // means the clock does not run out.
		    timeLimit = bonusPos[2] * 1000 * 60;
		}
		else {
			timeLimit = Integer.MAX_VALUE;
		}
		// Stats 5 to 7 are copied into 0x1e to 0x20 for the new round.
		actorStats[0x1e] = actorStats[5];
		actorStats[0x1f] = actorStats[6];
		actorStats[0x20] = actorStats[7];
		lastMoveY = -1;
		lastMoveX = -1;
		resetScreenState();
		for (iVar3 = 0; iVar3 < playerCount * 2; iVar3++) {
			oVar4 = (Object[])actors[iVar3 + 8];
			oVar5 = (Object[])oVar4[3];
			psVar6 = (short[])oVar5[0];

			psVar6[8] |= 0x40;
			psVar6[0x1a] = 0;
			psVar6[0x1d] = 0;
		}
		turnLimit = 3;
		gameOver = false;
		bombTimer = -1;
		// -1 marks both cache entries as empty.
		for (iVar3 = 0; iVar3 < 2; iVar3++) {
			cachedValues[iVar3] = -1;
			cachedCounts[iVar3] = -1;
		}
		isLocked = false;
		comboCount2 = 0;
		comboBonus = 0;
		drawingOverlay = false;
		resetState();
	}
}
