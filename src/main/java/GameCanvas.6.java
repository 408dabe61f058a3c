import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	// Actor arrays keep their state shorts at index 2 and their linked data at index 3.

	public static int gameState;
	public static boolean dirty;
	public static boolean needsRedraw;
	public static int levelIndex;
	public static int cursor;
	public static int inputFlags;
	public static int cameraY;
	public static int cursorX;
	public static int cursorX2;
	public static byte[] bannerBytes;
	public static byte[] boardBytes;
	public static int animFrame4;
	public static int animFrame;
	public static int animFrame3;
	public static Object bufferA;
	public static boolean compact;
	public static short[] cameraState;
	public static int nextGameState;
	public static Object activeLayer;
	public static boolean panelFlag;
	public static byte[] digitBuffer;
	public static byte[] helpText;
	public static Object[] spriteSets;
	public static short cardSetId;
	public static short[] effectData;
	public static int itemCount;
	public static int requestedPage;
	public static int itemHeight;
	public static byte[] buttonImage2;
	public static int phase;
	public static Object[] actors;
	public static int spriteCount;
	public static int playerCount;
	public static int chosenOption;
	public static int opponentSide;
	public static Object activeMenu;
	public static short[] flagData;
	public static short[] config;
	public static Object currentDialog;
	public static short[] dialogShorts;
	public static int[] scores;
	public static Image bannerImage;
	public static int currentPageId;
	public static byte[] overlayText;
	public static int subState;
	public static boolean changed;
	public static long lastFrameMillis;
	public static int bigImageIndex;
	public static int animFrame2;
	public static Image arrowImage;
	public static int clipTop;
	public static int clipHeight;
	public static boolean isKeyRepeat;

	/**
	 * Draws one frame of the current state and advances its animation and input handling. Only
	 * states 10 to 13 draw anything, and the method always returns true.
	 */
	public static boolean drawScreen(final Graphics graphics_p) {
		switch (gameState) {
			case 10: {
                if (phase < 0) {
                    drawPanel(graphics_p, false);
                    drawMenu(graphics_p, true);
                    needsRedraw = true;
                } else {
                    final Object[] firstPlayer = (Object[]) actors[8];

                    if (animFrame4 == 0) {
                        resetGame();

                        switch (requestedPage) {
                            case 7: {
                                SpriteDrawer.moveActor((Object[]) actors[8], -30, 0, 0, 0 );
                                SpriteDrawer.moveActor((Object[]) actors[10],  30, 0, 0, 0 );
                                SpriteDrawer.setFacing((Object[]) actors[ 10 ], 2);
                                SpriteDrawer.setFacing((Object[]) actors[ 8 ], 0);
                                SpriteDrawer.focusActor(firstPlayer);
                                SpriteDrawer.setAnimation( firstPlayer, 33);
                                SpriteDrawer.setAnimation((Object[]) actors[10], 34);
                                SpriteDrawer.setAnimation((Object[]) actors[5],  0);

                                SpriteDrawer.hideActor((Object[]) actors[9]);
                                SpriteDrawer.hideActor((Object[]) actors[11]);

                                buttonImage2 = getStringBytes(6, 303);
                                break;
                            }

                            case 8: {
                                itemHeight = 32;
                                SpriteDrawer.placeActor((Object[]) actors[10], 3, -3,  true,  true, false, 0);
                                SpriteDrawer.placeActor(  firstPlayer, 1, -3, false, false, false, 0);

                                SpriteDrawer.hideActor((Object[]) actors[9]);
                                SpriteDrawer.hideActor((Object[]) actors[11]);

                                buttonImage2 = getStringBytes(6, 514);
                                break;
                            }

                            case 3:
                            case 4:
                            case 9:
                            case 10: {
                                if (requestedPage == 10) {
                                    itemHeight = 1024;
                                } else if (requestedPage == 9) {
                                    itemHeight = 1;
                                }

                                SpriteDrawer.placeActor((Object[]) actors[10], 3, -3,  true,  true, false, 0);
                                SpriteDrawer.placeActor(  firstPlayer, 1, -3, false, false, false, 0);

                                SpriteDrawer.hideActor((Object[]) actors[9]);
                                SpriteDrawer.hideActor((Object[]) actors[11]);

                                int i = 140;

                                if (requestedPage == 4) {
                                    i = 174;
                                } else if (requestedPage == 9) {
                                    i = 624;
                                } else if (requestedPage == 10) {
                                    i = 737;
                                }

                                buttonImage2 = getStringBytes(6, i);
                                break;
                            }

                            case 1: {
                                SpriteDrawer.placeActor((Object[]) actors[8], 3, -3,  true,  true, false, 0);
                                int i = 1;

                                // Case 1 keeps only the first player visible and hides the rest.
                                while (i < (playerCount << 1)) {
                                    SpriteDrawer.hideActor((Object[]) actors[8 + i]);
                                    
                                    i++;
                                }

                                buttonImage2 = getStringBytes(6, 11);
                                break;
                            }

                            case 2: {
                                SpriteDrawer.moveActor(firstPlayer, -60, 0, 0, 0);
                                SpriteDrawer.moveActor((Object[]) actors[9], 60, 0, 0, 0);
                                SpriteDrawer.setFacing((Object[]) actors[9], 2);
                                SpriteDrawer.setFacing((Object[]) actors[8], 0);
                                SpriteDrawer.focusActor(firstPlayer);
                                SpriteDrawer.setAnimation(firstPlayer, 33);
                                SpriteDrawer.setAnimation((Object[]) actors[9], 34);
                                SpriteDrawer.setAnimation((Object[]) actors[5], 0);

                                int i = 2;

                                // Case 2 keeps the first two players visible and hides the rest.
                                while (i < (playerCount << 1)) {
                                    SpriteDrawer.hideActor((Object[]) actors[8 + i]);
                                    
                                    i++;
                                }

                                buttonImage2 = getStringBytes(6, 109);
                                break;
                            }

                            case 5: {
                                SpriteDrawer.placeActor((Object[]) actors[9], 3, -3,  true,  true, false, 0);
                                SpriteDrawer.placeActor(  firstPlayer, 1, -3,  true, false, false, 0);

                                SpriteDrawer.hideActor((Object[]) actors[10]);
                                SpriteDrawer.hideActor((Object[]) actors[11]);

                                buttonImage2 = getStringBytes(6, 208);
                                break;
                            }

                            case 6: {
                                SpriteDrawer.placeActor((Object[]) actors[9], 1, -3,  true, false, false, 0);
                                SpriteDrawer.placeActor(  firstPlayer, 2, -3,  true,  true, false, 0);

                                SpriteDrawer.hideActor((Object[]) actors[10]);
                                SpriteDrawer.hideActor((Object[]) actors[11]);

                                buttonImage2 = getStringBytes(6, 234);
                                break;
                            }
                        }

                        cameraState[12] = 0;

                        if (dialogShorts == null) {
                            // 88 and 102 are half of the 176 x 204 screen, so the camera centers
                            // on the point in shorts 23 and 24.
                            scrollCamera(((short[]) ((Object[]) actors[5])[2])[23] - 88, ((short[]) ((Object[]) actors[5])[2])[24] - 102, 0);

                            activeLayer = actors[5];
                        } else {
                            scrollCamera(dialogShorts[23] - 88, dialogShorts[24] - 102, 0);
                        }

                        // From here on animFrame4 holds the current page (1 to 10). A value of 0
                        // means the page setup above has not run yet.
                        animFrame4 = requestedPage;

                        int i = 0;

                        // page counter text "N/10"
                        if (animFrame4 == 10) {
                            // ASCII digits. Page 10 is written as '1','0' because animFrame4 + 48
                            // only works for a single digit 1 to 9. Page 3 gives "3/10" and page
                            // 10 gives "10/10". helpText needs room for at least 6 bytes,
                            // including the terminating 0.
                            helpText[i++] = (byte) 49;
                            helpText[i++] = 48;
                        } else {
                            helpText[i++] = (byte) (animFrame4 + 48);
                        }

                        helpText[i++] = (byte)47;
                        helpText[i++] = (byte)49;
                        helpText[i++] = (byte)48;
                        helpText[i] =   0;
                    }

                    if (animFrame4 == 5 && activeMenu == currentDialog && flagData[18] == 33) {
                        SpriteDrawer.setAnimation((Object[]) activeMenu, 11);
                    } else if (animFrame4 == 4 && activeMenu == currentDialog && flagData[18] == 33) {
                        SpriteDrawer.setAnimation((Object[]) activeMenu, 12);
                    }

                    int i = 0;

                    // Order matters: every sprite gets beginUpdate, then only the players are
                    // updated, then every sprite gets endUpdate.
                    while (i < spriteCount) {
                        SpriteDrawer.beginUpdate((Object[]) actors[i]);
                        
                        i++;
                    }

                    i = 0;

                    // Players occupy actors[8] to actors[8 + 2 * playerCount - 1].
                    while (i < (playerCount << 1)) {
                        final Object[] player = (Object[]) actors[8 + i];

                        // Players with bit 16 set in state short 21 are not updated this frame.
                        if ((((short[])player[2])[21] & 16) == 0) {
                            SpriteDrawer.updateActor(player);
                        }

                        i++;
                    }

                    i = 0;

                    while (i < spriteCount) {
                        SpriteDrawer.endUpdate((Object[]) actors[i]);
                        
                        i++;
                    }

                    updatePlayerMovement();
                    updateCamera();
                    updateScrollPhysics();
                    drawPanel(graphics_p, true);

                    drawTextLines(graphics_p, 2, buttonImage2, 88, 10, 17, 156, false, 0);

                    if (activeMenu == null) {
                        i = drawAlignedText(graphics_p, 2, helpText, 88, 184, 3);

                        graphics_p.setClip(0, 0, 176, 204);
                        graphics_p.setColor(0);

                        // The arrows are black on every fifth frame and the other color otherwise,
                        // so they flash.
                        if (animFrame2 % 5 != 0) {
                            graphics_p.setColor(16730112);
                        }

                        drawScrollArrows(graphics_p, false, 20, 3 + (i >> 1), 10, 10, 0, 0);

                        animFrame2++;
                    }

                    needsRedraw = true;

                    // Idle timeout. After 15 s with no menu open, bit 32768 is raised and the
                    // timer restarts. A lastFrameMillis of 0 or less only stamps the time, so the
                    // first frame never counts as idle. Every stamp adds SplashCanvas.timeOffset,
                    // so all the differences stay comparable.
                    if (activeMenu == null && ((System.currentTimeMillis() + SplashCanvas.timeOffset) - lastFrameMillis) >= 15000 && lastFrameMillis > 0) {
                        lastFrameMillis = System.currentTimeMillis() + SplashCanvas.timeOffset;

                        inputFlags = inputFlags | 32768;
                    } else if (lastFrameMillis <= 0) {
                        lastFrameMillis = System.currentTimeMillis() + SplashCanvas.timeOffset;
                    }

                    if ((inputFlags & 262144) != 0) {
                        if (activeMenu == null) {
                            SpriteDrawer.releaseActors((Object[]) actors[8]);

                            boardBytes =  getStringBytes(0, 24);
                            bannerBytes = getStringBytes(0, 19);

                            needsRedraw = true;

                            // Each break below leaves case 10 at once, skipping the animFrame4
                            // adjustment and the handleInput call further down.
                            break;
                        } else {
                            // The next page after 10 wraps to 1.
                            if (++animFrame4 > 10) {
                                animFrame4 = 1;
                            }

                            requestedPage = animFrame4;
                            animFrame4    = 0;

                            break;
                        }
                    } else if ((inputFlags & 131072) != 0) {
                        if (activeMenu == null) {
                            // Stores the page as a negative phase so that phase < 0 selects the
                            // menu branch above. For example, page 3 gives phase -4, and -phase -
                            // 1 gives back 3.
                            phase = (-animFrame4) - 1;

                            if (subState == -1) {
                                setSelection(8, 1);

                                break;
                            } else {
                                setSelection(15, 0);

                                break;
                            }
                        } else {
                            lastFrameMillis = System.currentTimeMillis() + SplashCanvas.timeOffset;

                            config[8]  = (short) (config[8] | 64);

                            SpriteDrawer.releaseActors(null);

                            boardBytes =  getStringBytes(6, 0);
                            
                            if (subState == -1) {
                                bannerBytes = getStringBytes(0, 53);
                            } else {
                                bannerBytes = getStringBytes(0, 47);
                            }

                            break;
                        }
                    }

                    // animFrame4 is held one lower while handleInput runs, then raised again at
                    // the end; on the early break, requestedPage = animFrame4 + 1 turns it back
                    // into the 1-based page, and animFrame4 = 0 makes the next frame redo the page
                    // setup.
                    animFrame4--;

                    if (activeMenu == null && (handleInput(10, 20500, 41280, true, true) & 3) != 0) {
                        lastFrameMillis = System.currentTimeMillis() + SplashCanvas.timeOffset;
                        requestedPage = animFrame4 + 1;
                        animFrame4 = 0;

                        break;
                    }

                    animFrame4++;
                }

                break;
            }

			case 11: {
				dirty = true;

				if (dirty) {
					graphics_p.setClip(0, 0, 176, 204);
					drawSidePanel(graphics_p);

					final Object[] fontSet  = (Object[]) spriteSets[2];
					final byte[]   fontData = (byte[])   fontSet[0];
					final Image[]  images   = (Image[])  fontSet[2];

					drawAlignedText(graphics_p, 0, getStringBytes(0, 1045), 5, 11, 36);

					final boolean ownSide = animFrame4 == 0;

					drawAlignedText(graphics_p, 1, getStringBytes(0, ownSide ? 980 : 1009), 88, 20, 17);
					drawAlignedText(graphics_p, 1, getStringBytes(0, 1013), 88, 29, 17);

					graphics_p.setClip(0, 0, 176, 204);

					final byte[] scoreDigits = new byte[4];

					writeIntDigits(scoreDigits, ownSide ? scores[chosenOption] : scores[opponentSide], 0, 3);

					drawAlignedText(graphics_p, 1, getStringBytes(0, 1017), 88, 43, 17);
					drawAlignedText(graphics_p, 1, scoreDigits, 88, 50, 17);

					// Slot 1 of the sprite set picks the glyph image. Labels use images[1] and
					// values use images[0].
					fontSet[1] = images[1];

					drawAlignedText(graphics_p, 2, getStringBytes(0, 1023), 88, 67, 17);

					final int tableTop = 76;
					int maxWidth = 0;
					int rowY     = tableTop;
					int anchor   = 20;

					// row labels in the middle column
					for (int row = 0; row < 13; row++) {
						final byte[] label = getStringSegment(2, 0, row);

						fontSet[1] = images[1];

						final int width = drawAlignedText(graphics_p, 2, label, 88, rowY, 17);

						if (width > maxWidth) {
							maxWidth = width;
						}

						rowY += 9;
					}

					fontSet[1] = images[0];

					int columnX = 18;

					// values of both sides in the outer columns
					for (int side = 0; side < 2; side++) {
						int valueY = tableTop;

						// The own side shows actors 8 and 9. The other side starts at 8 +
						// playerCount, so with playerCount 2 it shows actors 10 and 11.
						final Object[] actor = (Object[]) (ownSide ? actors[8 + side] : actors[8 + playerCount + side]);
						final short[]  stats = (short[]) ((Object[]) actor[3])[0];
						final byte[]   table = getTableBytes(actor);

						for (int row = 0; row < 13; row++) {
							int value = 0;
							boolean percent = false;
							boolean noValue = false;

							switch (row) {
								case 0:
									value = table[0];
									break;

								case 1:
									value = table[1];
									break;

								case 2:
									value = table[2];
									break;

								case 3:
									if (table[2] == 0) {
										noValue = true;
										break;
									}

									// Percentage rounded by divideRounded, for example 7 of 20
									// gives 35. A zero denominator is caught above and shows the
									// no-value text instead.
									value = divideRounded(table[1] * 100, table[2]);
									percent = true;
									break;

								case 4:
									value = table[3];
									break;

								case 5:
									value = table[4];
									break;

								case 6:
									if (table[4] == 0) {
										noValue = true;
										break;
									}

									value = divideRounded(table[3] * 100, table[4]);
									percent = true;
									break;

								case 7:
									value = table[5];
									break;

								case 8:
									value = table[7];
									break;

								case 9:
									value = table[8];
									break;

								case 10:
									value = table[9];
									break;

								case 11:
									value = table[10];
									break;

								case 12:
									value = table[12];
									break;
							}

							int width;

							if (noValue) {
								width = drawAlignedText(graphics_p, 2, getStringBytes(4, 114), columnX, valueY, anchor);
							} else {
								writeIntDigits(digitBuffer, value, 0, 3);

								if (percent) {
									width = drawAlignedText(graphics_p, 2, concatBytes(digitBuffer, getStringBytes(4, 112)), columnX, valueY, anchor);
								} else {
									width = drawAlignedText(graphics_p, 2, digitBuffer, columnX, valueY, anchor);
								}
							}

							if (width > maxWidth) {
								maxWidth = width;
							}

							valueY += 9;
						}

						// The second column is right-aligned at x 158 (anchor 24 = RIGHT | TOP).
						// The first column used 20 = LEFT | TOP at x 18.
						columnX  = 158;
						anchor   = 24;
						maxWidth = 0;
					}
				}

				// Thumbnails slide in from off screen. For example, itemCount 0 gives an offset of
				// 60, so side 0 is drawn at x -50 and side 1 at x 180. At itemCount 6 the offset
				// is 0 and they rest at x 10 and x 120.
				final int slideOffset = (6 - itemCount) * 10;
				int direction = 1;

				for (int side = 0; side < 2; side++) {
					direction = -direction;
				
					final int thumbnail = animFrame4 == 0 ? effectData[side] : effectData[playerCount + side];
				
					drawThumbnail(graphics_p, thumbnail, 10 + (side * 110) + (slideOffset * direction), 13);
				}

				int bob = 0;

				// Triangle wave over 8 frames: 0,1,2,3,4,3,2,1.
				if ((animFrame2 & 7) < 4) {
					bob = animFrame2 & 3;
				} else {
					bob = 4 - (animFrame2 & 3);
				}

				graphics_p.setClip(0, 0, 176, 204);
				// The same arrow region is drawn rotated 270 and 90 degrees (transforms 6 and 5),
				// so the two arrows point opposite ways and bob apart in step.
				graphics_p.drawRegion(arrowImage, 0, 0, 7, 5, 6, 65 - bob, 23, 17);
				graphics_p.drawRegion(arrowImage, 0, 0, 7, 5, 5, 111 + bob, 23, 17);

				if (isKeyRepeat) {
					// As itemCount grows from 0 to 6, the bar grows from 30 to 80 px high,
					// centered on y 102, and the title slides from x 0 to x 88.
					final int barHeight = ((itemCount * 50) / 6) + 30;
					final int titleX    = ((itemCount * 88) / 6);

					graphics_p.setClip(0, 0, 176, 204);
					graphics_p.setColor(0);
					graphics_p.fillRect(0,    102 -  (barHeight >> 1), 176, barHeight);

					final int fontHeight = getSpriteHeight(graphics_p, 0);

					drawAlignedText(graphics_p, 0, overlayText, titleX, 102 - fontHeight - 1, 17);

					if (itemCount >= 6) {
						drawAlignedText(graphics_p, 2, getStringBytes(0, 174), 88, 103, 17);
					}
				}

				animFrame2 = (animFrame2 + 1);

				// itemCount stops at 6, which marks the slide-in as finished. Any direction input
				// below sets it back to 0 and replays the slide.
				if (itemCount < 6) {
					itemCount = (itemCount + 1);
				}

				if (isKeyRepeat) {
					// The overlay closes only once the slide-in is complete and some input has
					// arrived.
					if ((inputFlags != 0) && itemCount >= 6) {
						isKeyRepeat = false;
					}
				} else {
                    handleInput(2, 20500, 41280, true, true);

                    if ((inputFlags & 20500) != 0 || (inputFlags & 41280) != 0) {
                        itemCount = 0;
                    }

                    // Bit 131072 is checked first, so it wins over the 327712 mask (bits 262144,
                    // 65536 and 32).
                    if ((inputFlags & 131072) != 0) {
                        if (subState != 2 && !changed) {
                            buildGameSetup(8, effectData);
                        }
                    } else if ((inputFlags & 327712) != 0) {
                        if (changed) {
                            enterScene(25, -1, null);
                        } else if (subState == 2) {
                            if (currentPageId == -1) {
                                enterScene(3, -1, null);
                            } else {
                                enterScene(4, -1, null);
                            }
                        } else {
                            enterScene(3, -1, null);

                            if (compact) {
                                playSound(2);
                            } else {
                                playSound(3);
                            }
                        }
                    }
                }

                break;
			}

			case 12:
			case 13: {
				if (dirty) {
					graphics_p.setClip(0, 0, 176, 28);
					drawSidePanel(graphics_p);
					drawAlignedText(graphics_p, 0, getStringBytes(0, 488), 6, 7, 6);
				}

				graphics_p.setClip(0, 28, 176, 86);
				drawSidePanel(graphics_p);

				int textLayout = 0;

				// itemCount up to 4 animates the banner. Above 4, the text scrolls inside the
				// window from y 28 to y 114.
				if (itemCount > 4) {
					// These clip values apply only to the drawTextLines call below and are set
					// back to -1 right after it.
					clipTop = 28;
					clipHeight = 86;

					final boolean firstPage = animFrame4 == 0;
					final int textId;

					if (firstPage) {
						textId = gameState == 12 ? 0 : 374;
					} else {
						textId = gameState == 12 ? 190 : 472;
					}

					textLayout = drawTextLines(graphics_p, 2, getStringBytes(7, textId), 15, bigImageIndex, 20, 146, false, -1);
					clipTop = -1;
					clipHeight = -1;
				}

				// The text only advances on frames where dirty is false.
				if (itemCount > 4 && !dirty) {
					// drawTextLines packs the height of the laid-out text into the upper 16 bits
					// of its result.
					final int textHeight = textLayout >> 16;

					if (animFrame4 == 0) {
						// When the first page's text has scrolled fully above the top of the
						// window at y 28, the second page starts at y 114 (28 + 86, the window's
						// bottom edge). itemCount = 0 replays the banner slide.
						if (bigImageIndex + textHeight < 28) {
							animFrame4    = 1;
							bigImageIndex = 114;
							itemCount     = 0;
						} else {
							bigImageIndex = (bigImageIndex - 2);
						}
					} else {
						final int footerHeight = (getSpriteHeight(graphics_p, 2) + 1) * 3;

						// On the second page the text keeps scrolling 2 px per frame until its
						// bottom, less three footer lines, reaches y 28. In the last 2 px before
						// that point, boardBytes is set and a redraw is requested.
						if (bigImageIndex + textHeight - footerHeight - 28 > 0) {
							bigImageIndex = (bigImageIndex - 2);
						} else if (bigImageIndex + textHeight - footerHeight - 28 + 2 > 0) {
							boardBytes = getStringBytes(0, 24);

							needsRedraw = true;
						}
					}
                }

				else {
					graphics_p.setClip(0, 114, 176, 80);

					drawSidePanel(graphics_p);

					int step = itemCount;

					if (step > 4) {
						step = 4;
					}

					if (animFrame4 == 0) {
                        // The banner is revealed in quarters of its width, for example step 2 of a
                        // 80 px banner gives 40.
                        drawBanner(graphics_p, true, false, (bannerImage.getWidth() * step) / 4, 194, 40);
					} else {
                        int bannerOffset = (bannerImage.getWidth() * step) / 4;
                        int buttonOffset = (76 * step) / 4;

                        drawBanner(graphics_p, true, false, bannerImage.getWidth() - bannerOffset, 194, 40);
                        drawBanner(graphics_p, false, false, 176 - buttonOffset, 194, 36);
					}

					itemCount += 1;
				}

                // Confirm leads from state 12 to scene 4 and from state 13 to scene 11.
                if ((inputFlags & 327712) != 0) {
                    if (gameState == 12) {
                        enterScene(4, -1, null);
                    } else {
                        enterScene(11, -1, null);
                    }
                } else if (gameState == 12) {
                    if ((inputFlags & 131072) != 0) {
                        enterScene(3,  -1, null);
                    }
                }

                break;
			}
		}

		return true;
	}
}
