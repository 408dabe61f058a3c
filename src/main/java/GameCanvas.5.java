import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen and loader state lives in static fields shared by every method.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int state;
   public static int nextState;
   public static long lastTick;
   public static boolean paused;
   public static boolean needsRepaint;
   public static int counter;
   public static int timerTicks;
   public static int frameIndex;
   public static int previousState;
   public static int stateParam;
   public static Object pendingResources;
   public static byte[] titleText;
   public static byte[] messageText;
   public static int selection;
   public static int scrollPos;
   public static int animTimer;
   public static int pageIndex;
   public static Image iconImage;
   public static Image[] buttonImages;
   public static Image arrowImage;
   public static short[] valueTable;
   public static boolean dirty;
   public static Image[] smallImages;
   public static Image[] itemImages;
   public static Object[] itemImageData;
   public static boolean autoStart;
   public static boolean optionEnabled;
   public static int loadThreshold;
   public static Object[] resourceOffsets;
   public static byte[] indexData;
   public static byte[] resourceData;
   public static Object[] resourceTable;
   public static int groupIndex;
   public static short[] gameFlags;
   public static int scrollX;
   public static int scrollY;
   public static int maxScroll;
   public static int bonus;
   public static int spacing;
   public static int fadeLevel;
   public static Object focusSprite;
   public static int totalLength;
   public static Image courseImage;
   public static short[] courseData;
   public static int bufferWidth;
   public static int bufferHeight;
   public static Image bufferImage;
   public static Object[] textBlocks;
   public static byte[] dialogText;
   public static byte[] hintText;
   public static Object[] uiElements;
   public static Image backgroundImage;
   public static Image frameImage;
   public static Object[] currentGroup;
   public static Object[] resourceGroups;
   /**
    * States to enter in order. queuePos is the next index, or -1 when idle, and queuedReturnState
    * and queuedReturnParam are restored once the queue is used up.
    */
   public static byte[] stateQueue;
   public static int queuePos;
   public static int queuedReturnState;
   public static int queuedReturnParam;
   public static boolean gcPending;
   /**
    * step counts lists 0 to 12 while reading, then build sub-steps from stepCount to stepCount +
    * extraSteps - 1.
    */
   public static int stepCount;
   public static int step;
   public static int itemCount;
   public static int itemsLoaded;
   public static short[] itemIds;
   public static Object[] itemData;
   public static int extraSteps;
   public static Object[] courseCache;
   public static short[] spriteIds;
   public static short[] soundIds;
   public static short[] slotStates;
   public static short[] animIds;
   public static Image[] tileImages;
   public static Image[] tileHighlightImages;
   public static Image panelImage;
   public static Image panelShadeImage;
   public static Image markerImage;
   public static Image badgeImage;
   public static Object[] selector;
   public static Object[] tileSprites;
   public static int posX;
   public static int posY;
   public static byte[] labelText;
   public static byte[] captionText;
   public static byte[] footerText;
   public static int playMode;
   public static Image playerImage;
   public static short levelCode;
   public static Object[] galleryImages;
   public static Object[] galleryThumbs;
   public static Image galleryFrame;
   public static byte[] linkText;
   public static String downloadUrl;
   public static int scrollLine;
   public static int startOption;
   public static Object[] sprites;
   public static int orderCount;
   public static int playersPerSide;
   public static Object[] pathTable;
   public static Object[] ballSprite;
   public static short[] ballData;
   public static short[] savedBallData;
   public static Image shadowImage;
   public static Image targetImage;
   public static Image markImage;
   public static Image meterImage;
   public static boolean[] options;
   public static short[] settings;
   public static Object[] colorTables;
   public static byte[] order;
   public static Object[] curveTable;
   public static Object[] zoneTable;
   public static Object[] rangeTable;
   public static Image netImage;
   public static Image netAltImage;
   public static Image standImage;
   public static Image crowdImage;
   public static byte turnMarker;
   public static Object[] effectPool;
   public static short[] effectSlots;
   public static int activeEffect;
   public static int lastEffect;
   public static Image screenImage;
   public static Image screenOverlay;
   public static Image leftPanelImage;
   public static Image rightPanelImage;
   public static Object[] playerStats;
   public static Image courtImage;
   public static Image hoopImage;
   public static short[] barValues;
   public static short[] barTargets;
   public static int[] barColors;
   public static Image iconBuffer;
   public static Image[] barImages;
   public static Image[] labelImages;
   public static Object[] savedGames;
   public static int savedIndex;
   public static int savedProgress;
   public static int savedRound;
   public static int gameType;
   public static boolean trainingMode;
   public static boolean replayMode;
   public static Image[] powerImages;
   public static Image powerBarImage;
   public static Image powerMarkImage;
   public static int menuTop;
   public static Image[] fontImages;
   public static Image softKeyLeft;
   public static Image softKeyRight;
   public static int scrollStep;
   public static Image cursorImage;
   public static boolean hasExtraKey;
   public static Image extraKeyImage;
   public static Object[] teamData;
   public static short[] challengeData;
   public static boolean[] unlocked;
   public static boolean showTutorial;
   public static Image[] headImages;
   public static int characterIndex;

   // Runs one step of resource loading for the state in nextState; every other call only collects garbage.
   public static boolean loadStep(Graphics graphics) {
      switch(state) {
         case 9:
            // Calls alternate between a garbage collection and one unit of work: when gcPending is
            // set this call only collects and clears the flag, so every load step starts right
            // after a collection.
            if(gcPending) {
               System.gc();
               gcPending = false;
               break;
            }
            gcPending = true;
            if(pendingResources != null) {
               if(currentGroup == null) {
                  resourceGroups = splitGroups((Object[]) pendingResources);
                  groupIndex = 0;
                  while(groupIndex < 9) {
                     currentGroup = (Object[]) resourceGroups[groupIndex];
                     if(currentGroup != null) {
                        break;
                     }
                     groupIndex++;
                  }
                  // Starting at -1 makes the first pass through the list-advance loop land on list
                  // 0. With step -1 none of the post-processing conditions match.
                  step = -1;
                  stepCount = 13;
                  itemsLoaded = 0;
                  itemCount = 0;
               }
               // Spreads 9 groups of 13 lists over the bar. For example, group 2 at step 5 gives
               // (5 + 26) / 9 = 3, and the largest value, group 8 at step 12, gives 116 / 9 = 12.
               drawProgress(graphics, (step + groupIndex * stepCount) / 9, stepCount + extraSteps, false, false);
               byte[] counts = (byte[]) currentGroup[0];
               // The group's 13 lists are done, so the next non-null group is searched for.
               // releaseGroup runs whether or not one is found.
               if(step >= stepCount) {
                  groupIndex++;
                  while(groupIndex < 9) {
                     currentGroup = (Object[]) resourceGroups[groupIndex];
                     if(currentGroup != null) {
                        break;
                     }
                     groupIndex++;
                  }
                  if(groupIndex < 9) {
                     step = -1;
                     stepCount = 13;
                     itemsLoaded = 0;
                     itemCount = 0;
                  } else {
                     // Reading is finished. Clearing pendingResources sends every later call to
                     // the build branch, which works from the slots of the group returned by
                     // collectLeftovers. Step is left at stepCount, so build sub-steps are counted
                     // as step - stepCount starting from 0.
                     pendingResources = null;
                     currentGroup = collectLeftovers();
                     itemIds = null;
                     itemData = null;
                     if(autoStart) {
                        resume(true);
                     }
                  }
                  releaseGroup();
               } else {
                  if(itemsLoaded >= itemCount) {
                     if(step == 3 && (nextState == 8 || nextState == 10)) {
                        for(int n = 0; n < itemCount; n++) {
                           byte[] entry = (byte[]) itemData[n];
                           // Entry 0 must be present, because a missing entry at n = 0 would read
                           // itemData[-1]; a run of missing entries all end up as copies of the
                           // last present one.
                           if(entry == null) {
                              // a missing entry is a copy of the one before it
                              byte[] previous = (byte[]) itemData[n - 1];
                              int length = previous.length;
                              entry = new byte[length];
                              for(int m = 0; m < length; m++) {
                                 entry[m] = previous[m];
                              }
                              itemData[n] = entry;
                           }
                           applyEntry(entry, n);
                        }
                     }
                     // Decides what to keep from the list just finished. List 3 for states 6, 7 or
                     // 11 in groups 5 or 6 becomes animIds. List 8 for states 4 or 5 in group 4
                     // becomes spriteIds. List 4 for states 4 or 5 is remapped in any group but
                     // kept as soundIds only for group 4. Every other list drops its ids.
                     // Remapping is done in place, so a kept array holds mapped ids, not
                     // group-local ones.
                     if(nextState != 6 && nextState != 11 && nextState != 7 || step != 3) {
                        if(nextState != 5 && nextState != 4 || step != 8) {
                           if(nextState != 5 && nextState != 4 || step != 4) {
                              itemIds = null;
                           } else {
                              for(int n = 0; n < itemCount; n++) {
                                 itemIds[n] = mapId(groupIndex, itemIds[n]);
                              }
                              if(groupIndex == 4) {
                                 soundIds = itemIds;
                              }
                           }
                        } else if(groupIndex == 4) {
                           for(int n = 0; n < itemCount; n++) {
                              itemIds[n] = mapId(groupIndex, itemIds[n]);
                           }
                           spriteIds = itemIds;
                        }
                     } else if(groupIndex == 5 || groupIndex == 6) {
                        for(int n = 0; n < itemCount; n++) {
                           itemIds[n] = mapId(groupIndex, itemIds[n]);
                        }
                        animIds = null;
                        animIds = itemIds;
                     }
                     int skip = 1;
                     // Moves step to the next list with a positive count. Lists with a zero or
                     // negative count have their slot nulled and are skipped. Lists 0, 6 and 9 get
                     // no itemData array, since their items go straight to textBlocks, uiElements
                     // and storeEntry. Any other list gets a fresh Object[itemCount] that replaces
                     // its id array in the group slot, so from here on only itemIds holds the ids.
                     while(skip != 0 && ++step != stepCount) {
                        skip = 0;
                        itemCount = counts[step];
                        itemIds = (short[]) currentGroup[1 + step];
                        if(itemCount <= 0) {
                           skip = 1;
                           currentGroup[1 + step] = null;
                           continue;
                        }
                        switch(step) {
                           case 0:
                              currentGroup[1] = null;
                              continue;
                           case 6:
                              currentGroup[7] = null;
                              continue;
                           case 9:
                              currentGroup[10] = null;
                              continue;
                           default:
                              itemData = new Object[itemCount];
                              currentGroup[1 + step] = itemData;
                              continue;
                        }
                     }
                     if(step == stepCount) {
                        // All lists of this group are read. The move to the next group happens on
                        // a later call through the step >= stepCount branch above.
                        break;
                     }
                     itemsLoaded = 0;
                  }
                  boolean unpack = needsUnpack(step);
                  boolean keepRaw = false;
                  if(itemsLoaded < itemCount) {
                     // pick the remaining item with the lowest offset at or after the threshold
                     short bestId = -1;
                     // 268435455 (0x0FFFFFFF) serves as a "nothing found" marker, because a real
                     // candidate must compare below it.
                     int bestOffset = 268435455;
                     int bestSlot = 0;
                     // Each pass picks the lowest offset not below loadThreshold, so reads move
                     // forward through the data in offset order as the threshold rises. Slots
                     // holding -1 are ignored.
                     for(int slot = 0; slot < itemCount; slot++) {
                        short id = itemIds[slot];
                        if(id != -1) {
                           // Offsets are stored two ints per id, and the even slot is read here;
                           // for example id 5 reads index 10.
                           int offset = ((int[]) resourceOffsets[groupIndex])[id << 1];
                           if(offset < bestOffset && offset >= loadThreshold) {
                              bestId = id;
                              bestOffset = offset;
                              bestSlot = slot;
                           }
                        }
                     }
                     // The break leaves the whole state switch, so this call ends here and the
                     // list is closed on the next working call.
                     if(bestOffset == 268435455) {
                        itemsLoaded = itemCount;
                        break;
                     }
                     short resId = mapId(groupIndex, bestId);
                     if(step == 0) {
                        textBlocks[resId - 0] = readResource(resId, false, unpack, keepRaw);
                     } else if(step == 6) {
                        uiElements[resId - 168] = parseElement(readResource(resId, false, unpack, keepRaw));
                     } else if(step == 9) {
                        // mapId(groupIndex, bestId) equals resId, so list 9 stores at resId - 240;
                        // in the same way list 6 uses resId - 168, so resource 170 goes to
                        // uiElements[2].
                        storeEntry(readResource(resId, false, unpack, keepRaw), mapId(groupIndex, bestId) - 240);
                     } else {
                        itemData[bestSlot] = readResource(resId, false, unpack, keepRaw);
                     }
                     itemsLoaded++;
                  }
               }
            } else {
               Object[] frameData;
               Object[] imageData;
               Object[] paletteData;
               if(currentGroup == null) {
                  frameData = null;
                  imageData = null;
                  paletteData = null;
               } else {
                  frameData = (Object[]) currentGroup[6];
                  imageData = (Object[]) currentGroup[5];
                  paletteData = (Object[]) currentGroup[8];
               }
               switch(nextState) {
                  case 1:
                     {
                        Object[] colorData = (Object[]) currentGroup[11];
                        switch(step - stepCount) {
                           case 0:
                              {
                                 ((Object[]) uiElements[1])[1] = ImageLoader.createImage((byte[]) imageData[2], null, 0, true, true);
                                 Object[] element = (Object[]) uiElements[1];
                                 // Slot 3 of this image set stays empty here; state 3 fills it
                                 // from imageData[7] when it runs without a queue or after state
                                 // 1.
                                 Image[] images = new Image[4];
                                 images[0] = (Image) element[1];
                                 images[1] = ImageLoader.createImage((byte[]) imageData[2], (byte[]) paletteData[1], 0, true, true);
                                 images[2] = ImageLoader.createImage((byte[]) imageData[2], (byte[]) paletteData[2], 0, true, true);
                                 element[2] = images;
                                 imageData[2] = null;
                                 paletteData[1] = null;
                                 paletteData[2] = null;
                                 ((Object[]) uiElements[4])[1] = ImageLoader.createImage((byte[]) imageData[0], (byte[]) paletteData[0], 0, true,
                                       true);
                                 paletteData[0] = null;
                                 ((Object[]) uiElements[7])[1] = ImageLoader.createImage((byte[]) imageData[0], null, 0, true, true);
                                 imageData[0] = null;
                                 ((Object[]) uiElements[5])[1] = ImageLoader.createImage((byte[]) imageData[3], null, 0, true, true);
                                 imageData[3] = null;
                                 ((Object[]) uiElements[6])[1] = ImageLoader.createImage((byte[]) imageData[4], null, 0, true, true);
                                 imageData[4] = null;
                                 element[4] = SpriteManager.createSprite(-1, 4, null, parseFrames((byte[]) frameData[1], (Object[]) null, -1), null, 1);
                                 frameData[1] = null;
                                 ((Object[]) uiElements[2])[4] = SpriteManager.createSprite(-1, 4, null,
                                       parseFrames((byte[]) frameData[0], (Object[]) null, -1), null, 1);
                                 frameData[0] = null;
                                 ((Object[]) uiElements[2])[1] = ImageLoader.createImage((byte[]) imageData[1], null, 0, true, true);
                                 Object[] secondElement = (Object[]) uiElements[2];
                                 Image[] secondImages = (Image[]) secondElement[2];
                                 if(secondImages == null) {
                                    secondImages = new Image[4];
                                 }
                                 secondImages[2] = ImageLoader.createImage((byte[]) imageData[1], (byte[]) paletteData[3], 0, true, true);
                                 secondElement[2] = secondImages;
                                 imageData[1] = null;
                                 paletteData[3] = null;
                                 Object unused = null;
                                 break;
                              }
                           case 1:
                              {
                                 // Four colour tables of 102 entries, with bytes read as unsigned
                                 // 0 to 255, so each source needs at least 102 bytes.
                                 for(int n = 0; n < 4; n++) {
                                    byte[] raw = (byte[]) colorData[n];
                                    short[] colors = new short[102];
                                    colorTables[n] = colors;
                                    for(int m = 0; m < 102; m++) {
                                       colors[m] = (short) (raw[m] & 0xff);
                                    }
                                    colorData[n] = null;
                                 }
                                 // A negative settings[0] means no setting is applied.
                                 if(settings[0] >= 0) {
                                    applySetting(settings[0]);
                                 }
                                 Object[] tableData = (Object[]) currentGroup[12];
                                 loadTable((byte[]) tableData[0]);
                                 tableData[0] = null;
                                 System.gc();
                                 break;
                              }
                           case 2:
                              {
                                 cursorImage = ImageLoader.createImage((byte[]) imageData[9], null, 0, true, true);
                                 imageData[9] = null;
                                 backgroundImage = ImageLoader.createImage((byte[]) imageData[5], null, 0, true, false);
                                 imageData[5] = null;
                                 iconImage = ImageLoader.createImage((byte[]) imageData[6], null, 0, true, true);
                                 imageData[6] = null;
                                 arrowImage = ImageLoader.createImage((byte[]) imageData[7], null, 0, true, true);
                                 imageData[7] = null;
                                 frameImage = ImageLoader.createImage((byte[]) imageData[8], null, 0, true, true);
                                 imageData[8] = null;
                                 int target = 0;
                                 for(int source = 10; source <= 12; source++) {
                                    smallImages[target++] = ImageLoader.createImage((byte[]) imageData[source], null, 0, true, true);
                                    imageData[source] = null;
                                 }
                                 break;
                              }
                           case 3:
                              prepareSprite(0);
                              prepareSprite(1);
                              if(optionEnabled) {
                                 prepareSprite(2);
                                 break;
                              }
                              prepareSprite(3);
                              break;
                           default:
                              // State 1 changes only on sub-step extraSteps - 1, and that sub-step
                              // falls in this default branch only if extraSteps is at least 5.
                              // With fewer steps, state 1 never leaves loading.
                              if(step == stepCount + extraSteps - 1) {
                                 currentGroup[5] = null;
                                 currentGroup[11] = null;
                                 currentGroup[6] = null;
                                 currentGroup = null;
                                 state = nextState;
                              }
                              break;
                        }
                        break;
                     }
                  case 2:
                     animTimer = 0;
                     posX = 0;
                     if(optionEnabled) {
                        setScreen(2);
                     } else {
                        setScreen(3);
                     }
                     state = nextState;
                     break;
                  case 3:
                     {
                        int ready;
                        // Coming from states 24, 2 or 16, the menu assets are already built, so
                        // state 3 is entered without any sub-steps.
                        if(previousState != 24 && previousState != 2 && previousState != 16) {
                           ready = 0;
                           switch(step - stepCount) {
                              case 0:
                                 // Sub-steps 0 and 1 build their images only once, and later
                                 // visits reuse them.
                                 if(ImageLoader.menuBackImage == null) {
                                    ImageLoader.menuBackImage = ImageLoader.createImage((byte[]) imageData[1], null, 0, true, false);
                                    ImageLoader.menuFrontImage = ImageLoader.createImage((byte[]) imageData[2], null, 0, true, false);
                                    ImageLoader.menuOverlayImage = ImageLoader.createImage((byte[]) imageData[3], null, 0, true, false);
                                    imageData[1] = null;
                                    imageData[2] = null;
                                    imageData[3] = null;
                                 }
                                 break;
                              case 1:
                                 if(fontImages == null) {
                                    fontImages = new Image[8];
                                    byte[] fontData = (byte[]) imageData[0];
                                    int width = imageWidth(fontData);
                                    int sliceWidth = width / 8;
                                    int start = 0;
                                    int end = sliceWidth;
                                    // Cuts the font strip into 8 ranges. For example, width 80
                                    // gives sliceWidth 10 and ranges 0-10, 11-21, 22-32 and so on
                                    // up to 66-76, and the eighth range is forced to 77-79 so it
                                    // ends at the last column whatever the rounding.
                                    for(int n = 0; n < 8; n++) {
                                       fontImages[n] = ImageLoader.createImageRange(fontData, null, 0, true, false, start, end, 0, false);
                                       start = end + 1;
                                       if(n == 6) {
                                          end = width - 1;
                                       } else {
                                          end = start + sliceWidth;
                                       }
                                    }
                                    imageData[0] = null;
                                 }
                                 break;
                              case 2:
                                 // The soft-key images are built only without a queue or when
                                 // coming from state 1. The same condition guards the version copy
                                 // in sub-step 3, and otherwise imageData[4] and [5] are left in
                                 // place.
                                 if(stateQueue != null && previousState != 1) {
                                    break;
                                 }
                                 softKeyLeft = ImageLoader.createImage((byte[]) imageData[4], null, 0, true, false);
                                 imageData[4] = null;
                                 softKeyRight = ImageLoader.createImage((byte[]) imageData[5], null, 0, true, false);
                                 imageData[5] = null;
                                 if(hasExtraKey) {
                                    extraKeyImage = ImageLoader.createImage((byte[]) imageData[8], null, 0, true, false);
                                    imageData[8] = null;
                                 }
                                 break;
                              case 3:
                                 {
                                    Object[] element = (Object[]) uiElements[2];
                                    Image[] images = (Image[]) element[2];
                                    if(images == null) {
                                       images = new Image[4];
                                    }
                                    images[0] = (Image) element[1];
                                    images[1] = ImageLoader.createImage((byte[]) imageData[6], (byte[]) paletteData[0], 0, true, true);
                                    element[2] = images;
                                    imageData[6] = null;
                                    paletteData[0] = null;
                                    Object[] firstElement = (Object[]) uiElements[0];
                                    firstElement[1] = ImageLoader.createImage((byte[]) imageData[9], null, 0, true, true);
                                    imageData[9] = null;
                                    firstElement[4] = SpriteManager.createSprite(-1, 4, null, parseFrames((byte[]) frameData[0], (Object[]) null, -1), null,
                                          1);
                                    frameData[0] = null;
                                    if(stateQueue == null || previousState == 1) {
                                       ((Image[]) ((Object[]) uiElements[1])[2])[3] = ImageLoader.createImage((byte[]) imageData[7],
                                             (byte[]) paletteData[1], 0, true, true);
                                       imageData[7] = null;
                                       paletteData[1] = null;
                                       // copy the MIDlet version into the text block
                                       byte[] bytes = ((MIDlet) cRockTheRim.instance)
                                             .getAppProperty("MIDlet-Version").getBytes();
                                       // The text block must have room for 79 plus the version
                                       // length. getBytes() uses the platform default encoding.
                                       byte[] aboutText = (byte[]) textBlocks[3];
                                       for(int n = 0; n < bytes.length; n++) {
                                          aboutText[79 + n] = bytes[n];
                                       }
                                    }
                                    if(optionEnabled) {
                                       prepareSprite(2);
                                    } else {
                                       prepareSprite(3);
                                    }
                                    ready = 1;
                                    break;
                                 }
                              default:
                                 break;
                           }
                        } else {
                           ready = 1;
                        }
                        if(ready != 0) {
                           // Without a queue, the menu opened depends on where state 3 was entered
                           // from.
                           if(stateQueue == null) {
                              if(previousState == 24) {
                                 openMenu(2, 3);
                              } else if(previousState == 16) {
                                 openMenu(1, 6);
                              } else {
                                 openMenu(1, 0);
                              }
                           }
                           state = nextState;
                        }
                        break;
                     }
                  case 4:
                  case 5:
                     {
                        Object[] courseSources = (Object[]) currentGroup[9];
                        int course = step - stepCount;
                        if(courseCache == null) {
                           courseCache = new Object[3];
                        }
                        byte[] palette = null;
                        // The palette slot equals the course index, for example course 2 uses
                        // paletteData[2].
                        int paletteSlot = 1 + course - 1;
                        if(nextState == 5 && hasAltPalette(course)) {
                           palette = (byte[]) paletteData[paletteSlot];
                        }
                        buildCourse((byte[]) courseSources[course], null, (byte[]) imageData[course], palette, null, null);
                        finishCourse();
                        Object[] cached = new Object[2];
                        courseCache[course] = cached;
                        cached[0] = courseData;
                        cached[1] = courseImage;
                        imageData[course] = null;
                        courseSources[course] = null;
                        // paletteData[0] is not freed with course 0 because it is still needed for
                        // playerImage on the last sub-step.
                        if(course > 0) {
                           paletteData[paletteSlot] = null;
                        }
                        // On the last sub-step courseCache[characterIndex] must already be built.
                        // Only courses 0 up to the current sub-step exist, and the cache holds
                        // three.
                        if(step >= stepCount + extraSteps - 1) {
                           headImages = new Image[3];
                           for(int n = 0; n < 3; n++) {
                              int source = 3 + n;
                              headImages[n] = ImageLoader.createImage((byte[]) imageData[source], null, 0, true, false);
                              imageData[source] = null;
                           }
                           System.gc();
                           selection = 0;
                           if(nextState == 5) {
                              characterIndex = 0;
                              randomizeTeam();
                           }
                           // For a saved game, the character, settings and options come from bytes
                           // 0 and 4 to 8 of the saved record, and any non-zero byte 8 counts as
                           // 1. Otherwise levelCode follows settings[1].
                           if(gameType == 2) {
                              byte[] saved = (byte[]) savedGames[savedIndex];
                              settings[2] = (short) saved[4];
                              settings[3] = (short) saved[5];
                              options[3] = saved[6] == 1;
                              options[2] = saved[7] == 1;
                              if(saved[8] == 0) {
                                 settings[1] = 0;
                              } else {
                                 settings[1] = 1;
                              }
                              characterIndex = saved[0];
                           } else if(settings[1] == 0) {
                              levelCode = 3;
                           } else {
                              levelCode = 11;
                           }
                           // A characterIndex that names a course not built in an earlier sub-step
                           // gives a null entry here.
                           Object[] selected = (Object[]) courseCache[characterIndex];
                           courseData = (short[]) selected[0];
                           courseImage = (Image) selected[1];
                           playerImage = ImageLoader.createImage((byte[]) imageData[6], (byte[]) paletteData[0], 0, true, false);
                           imageData[6] = null;
                           paletteData[0] = null;
                           // For example, a head 40 pixels wide gives posX 196.
                           posX = 176 + (headImages[characterIndex].getWidth() >> 1);
                           posY = 26;
                           scrollStep = 0;
                           animTimer = 0;
                           titleText = getText(0, 19);
                           messageText = getText(0, 0);
                           state = nextState;
                        }
                        break;
                     }
                  case 6:
                     {
                        int ready = 0;
                        // Returning from state 7 with no queue skips the rebuild and goes straight
                        // to the ready handling.
                        if(previousState == 7 && stateQueue == null) {
                           ready = 1;
                        } else {
                           switch(step - stepCount) {
                              case 0:
                                 selector = (Object[]) SpriteManager.createSprite(0, 4, ImageLoader.createImage((byte[]) imageData[0], null, 0, true, true),
                                       (Object[]) parseFrames((byte[]) frameData[0], (Object[]) null, -1), null, 1);
                                 frameData[0] = null;
                                 imageData[0] = null;
                                 break;
                              case 1:
                                 {
                                    tileImages = new Image[16];
                                    tileHighlightImages = new Image[16];
                                    int imageSlot = 5;
                                    int paletteSlot = 0;
                                    // Tile n uses imageData[5 + n] for both its plain and its
                                    // palette-n variant, so each source is cleared only after both
                                    // images exist. A collection follows each pair.
                                    for(int n = 0; n < 16; n++) {
                                       tileImages[n] = ImageLoader.createImage((byte[]) imageData[imageSlot], null, 0, true, true);
                                       tileHighlightImages[n] = ImageLoader.createImage((byte[]) imageData[imageSlot], (byte[]) paletteData[paletteSlot], 0, true, true);
                                       System.gc();
                                       imageData[imageSlot++] = null;
                                       paletteData[paletteSlot++] = null;
                                    }
                                    break;
                                 }
                              case 2:
                                 panelImage = ImageLoader.createImage((byte[]) imageData[2], null, 0, true, false);
                                 panelShadeImage = ImageLoader.createImage((byte[]) imageData[1], null, 0, true, false);
                                 imageData[2] = null;
                                 imageData[1] = null;
                                 markerImage = ImageLoader.createImage((byte[]) imageData[3], null, 0, true, true);
                                 imageData[3] = null;
                                 badgeImage = ImageLoader.createImage((byte[]) imageData[4], null, 0, true, true);
                                 imageData[4] = null;
                                 break;
                              case 3:
                                 tileSprites = new Object[16];
                                 for(int n = 0; n < 16; n++) {
                                    tileSprites[n] = SpriteManager.createPlayerSprite(n, 0, true);
                                 }
                                 break;
                              // Sub-step 4 only signals ready, so state 6 takes five sub-steps.
                              case 4:
                                 ready = 1;
                                 break;
                              default:
                                 break;
                           }
                        }
                        if(ready != 0) {
                           // The group is released only without a queue or when the queue returns
                           // to state 6.
                           if((stateQueue == null || queuedReturnState == 6) && currentGroup != null) {
                              currentGroup[0] = null;
                              currentGroup = null;
                           }
                           selection = 0;
                           // slotStates is allocated once at 2 * playersPerSide entries. For a
                           // saved game (gameType 2) existing slots are kept, and otherwise all
                           // are reset to -1.
                           if(slotStates == null) {
                              slotStates = new short[playersPerSide << 1];
                           }
                           if(gameType != 2) {
                              for(int n = 0; n < playersPerSide << 1; n++) {
                                 slotStates[n] = -1;
                              }
                           }
                           titleText = getText(0, 19);
                           labelText = getText(1, 425);
                           captionText = getText(1, 625);
                           footerText = getText(1, 613);
                           posY = 0;
                           posX = 0;
                           resetCamera();
                           SpriteManager.setPosition(selector, 63, 113, 0, 0);
                           SpriteManager.setAnimation(selector, 0, 0);
                           scrollX = 0;
                           scrollY = 0;
                           state = nextState;
                        }
                        break;
                     }
                  case 7:
                     // The ball-area sprite is rebuilt only while a queue runs, and the group is
                     // dropped at that point.
                     if(stateQueue != null) {
                        Image image = ImageLoader.createImage((byte[]) imageData[0], null, 0, true, true);
                        imageData[0] = null;
                        Object frames = parseFrames((byte[]) frameData[0], (Object[]) null, -1);
                        frameData[0] = null;
                        currentGroup = null;
                        Object[] sprite = (Object[]) SpriteManager.createSprite(4, 3, image, frames, null, 1);
                        sprites[4] = sprite;
                        SpriteManager.setFlags(sprite, 0);
                        SpriteManager.setAnimation(sprite, 35, 0);
                        SpriteManager.placeSprite(sprite, 88, 136, 0, 0, false, false);
                     }
                     resetScores();
                     resetRound();
                     titleText = getText(0, 19);
                     messageText = getText(0, 14);
                     posX = 0;
                     selection = 0;
                     state = nextState;
                     break;
                  case 8:
                  case 10:
                     switch(step - stepCount) {
                        case 2:
                           {
                              Object[] element = (Object[]) uiElements[2];
                              element[2] = null;
                              Object[] nextElement = (Object[]) uiElements[3];
                              nextElement[1] = ImageLoader.createImage((byte[]) imageData[38], null, 0, true, true);
                              imageData[38] = null;
                              byte[] elementData = (byte[]) element[0];
                              ((byte[]) nextElement[0])[0] = (byte) (elementData[0] - 2);
                              break;
                           }
                        case 3:
                           if(challengeData != null) {
                              hintText = getText(9, challengeData[3]);
                              textBlocks[9] = null;
                           }
                           break;
                        case 4:
                           System.gc();
                           bufferImage = Image.createImage(bufferWidth, bufferHeight);
                           break;
                        case 5:
                           {
                              Object[] courseSources = (Object[]) currentGroup[9];
                              buildCourse((byte[]) courseSources[1], (byte[]) courseSources[0], (byte[]) imageData[8], (byte[]) paletteData[4],
                                    (byte[]) imageData[9], null);
                              byte[] secondHalf = (byte[]) courseSources[1];
                              byte[] firstHalf = (byte[]) courseSources[0];
                              // Each half stores a big-endian 16-bit length in bytes 2 and 3. For
                              // example, 0x0010 plus 0x0008 gives 24, so maxScroll = 24 * 8 - 66 =
                              // 126.
                              totalLength = ((secondHalf[2] & 0xff) << 8) + (secondHalf[3] & 0xff);
                              totalLength += ((firstHalf[2] & 0xff) << 8) + (firstHalf[3] & 0xff);
                              maxScroll = (totalLength << 3) - 66;
                              paletteData[4] = null;
                              imageData[8] = null;
                              imageData[9] = null;
                              courseSources[0] = null;
                              courseSources[1] = null;
                              resetCamera();
                              break;
                           }
                        case 6:
                           {
                              Object[] kits = (Object[]) currentGroup[4];
                              for(int n = 0; n < playersPerSide << 1; n++) {
                                 sprites[8 + n] = SpriteManager.createPlayerSprite(n, 8, false);
                                 byte[] kit = (byte[]) kits[n];
                                 int other;
                                 // other reaches playersPerSide * 2 only when no later player has
                                 // the same kit[0], that is, when n is the last user of that kit.
                                 for(other = n + 1; other < playersPerSide << 1 && ((byte[]) kits[other])[0] != kit[0]; other++) {}
                                 if(other == playersPerSide << 1) {
                                    int first;
                                    int second;
                                    switch(kit[0]) {
                                       case 1:
                                          first = 27;
                                          second = 28;
                                          break;
                                       default:
                                          first = 26;
                                          second = 29;
                                          break;
                                    }
                                    imageData[first] = null;
                                    imageData[second] = null;
                                 }
                                 SpriteManager.setFlags((Object[]) sprites[8 + n], 34);
                              }
                              // All four kit images are cleared at this point, whatever kits were
                              // in use.
                              imageData[27] = null;
                              imageData[26] = null;
                              imageData[28] = null;
                              imageData[29] = null;
                              // Frees the per-player kit, palette and image slots 0 to 2 *
                              // playersPerSide - 1. This stays clear of later reads only while 2 *
                              // playersPerSide is at most 4 when challengeData is set
                              // (imageData[4] and [5] are read in sub-step 14), and at most 6
                              // otherwise (imageData[6] is read in sub-step 11).
                              for(int n = 0; n < playersPerSide << 1; n++) {
                                 kits[n] = null;
                                 paletteData[n] = null;
                                 imageData[n] = null;
                              }
                              System.gc();
                              break;
                           }
                        case 7:
                           {
                              Image image = ImageLoader.createImage((byte[]) imageData[7], null, 0, true, true);
                              Object frames = parseFrames((byte[]) frameData[1], (Object[]) null, -1);
                              sprites[6] = SpriteManager.createSprite(6, 2, image, (Object[]) frames, null, 0);
                              sprites[7] = SpriteManager.createSprite(7, 2, image, (Object[]) frames, null, 0);
                              imageData[7] = null;
                              frameData[1] = null;
                              break;
                           }
                        case 8:
                           {
                              Object frames = parseFrames((byte[]) frameData[3], (Object[]) null, -1);
                              Object[] sprite = (Object[]) SpriteManager.createSprite(4, 3, ImageLoader.createImage((byte[]) imageData[22], null, 0, true, true),
                                    frames, null, 1);
                              sprites[4] = sprite;
                              SpriteManager.setFlags(sprite, 0);
                              imageData[22] = null;
                              frameData[3] = null;
                              break;
                           }
                        case 9:
                           leftPanelImage = ImageLoader.createImage((byte[]) imageData[30], null, 0, true, true);
                           rightPanelImage = ImageLoader.createImage((byte[]) imageData[31], null, 0, true, true);
                           imageData[30] = null;
                           imageData[31] = null;
                           break;
                        case 10:
                           {
                              courtImage = ImageLoader.createImage((byte[]) imageData[23], null, 0, true, false);
                              hoopImage = ImageLoader.createImage((byte[]) imageData[17], null, 0, true, true);
                              Image image = ImageLoader.createImage((byte[]) imageData[18], null, 0, true, true);
                              Object[] frames = (Object[]) parseFrames((byte[]) frameData[2], (Object[]) null, -1);
                              Object[] topLeft = (Object[]) SpriteManager.createSprite(0, 4, image, frames, null, 1);
                              Object[] topRight = (Object[]) SpriteManager.createSprite(1, 4, image, frames, null, 1);
                              Object[] sideLeft = (Object[]) SpriteManager.createSprite(2, 4, image, frames, null, 1);
                              Object[] sideRight = (Object[]) SpriteManager.createSprite(3, 4, image, frames, null, 1);
                              SpriteManager.setAnimation(topLeft, 0, 0);
                              SpriteManager.setAnimation(topRight, 0, 0);
                              SpriteManager.setAnimation(sideLeft, 1, 0);
                              SpriteManager.setAnimation(sideRight, 1, 0);
                              // x positions pair up around 88 (36 + 140 = 10 + 166 = 176), and
                              // only the right-hand pair gets transform 2.
                              SpriteManager.setPosition(topLeft, 36, 16, 0, 0);
                              SpriteManager.setPosition(topRight, 140, 16, 0, 0);
                              SpriteManager.setPosition(sideLeft, 10, 18, 0, 0);
                              SpriteManager.setPosition(sideRight, 166, 18, 0, 0);
                              SpriteManager.setTransform(topRight, 2);
                              SpriteManager.setTransform(sideRight, 2);
                              sprites[0] = topLeft;
                              sprites[1] = topRight;
                              sprites[2] = sideLeft;
                              sprites[3] = sideRight;
                              imageData[17] = null;
                              imageData[23] = null;
                              imageData[18] = null;
                              frameData[2] = null;
                              break;
                           }
                        case 11:
                           ballSprite = (Object[]) SpriteManager.createSprite(5, 1, ImageLoader.createImage((byte[]) imageData[6], null, 0, true, true),
                                 (Object[]) parseFrames((byte[]) frameData[0], (Object[]) null, -1), null, 0);
                           // ballData refers to the sprite's own short array, so changes through
                           // either are seen by both.
                           ballData = (short[]) ballSprite[2];
                           sprites[5] = ballSprite;
                           imageData[6] = null;
                           frameData[0] = null;
                           break;
                        case 12:
                           netImage = ImageLoader.createImageRange((byte[]) imageData[10], null, 0, true, true, -1, -1, 0, true);
                           netAltImage = ImageLoader.createImageRange((byte[]) imageData[10], (byte[]) paletteData[9], 0, true, true, -1, -1, 0, true);
                           markImage = ImageLoader.createImage((byte[]) imageData[16], null, 0, true, true);
                           shadowImage = ImageLoader.createImage((byte[]) imageData[11], null, 0, true, true);
                           targetImage = ImageLoader.createImage((byte[]) imageData[12], null, 0, true, true);
                           imageData[10] = null;
                           imageData[16] = null;
                           imageData[11] = null;
                           imageData[12] = null;
                           paletteData[9] = null;
                           break;
                        case 13:
                           {
                              int target = 0;
                              if(gameType == 2) {
                                 itemImageData = new Object[6];
                              }
                              // For a saved game the raw bytes of items 32 to 37 are kept in
                              // itemImageData and their slots are not cleared; otherwise images
                              // are built and each source is freed.
                              for(int source = 32; source <= 37; source++) {
                                 if(gameType == 2) {
                                    itemImageData[target++] = imageData[source];
                                 } else {
                                    itemImages[target++] = ImageLoader.createImage((byte[]) imageData[source], null, 0, true, true);
                                    imageData[source] = null;
                                    System.gc();
                                 }
                              }
                              break;
                           }
                        case 14:
                           standImage = ImageLoader.createImage((byte[]) imageData[24], null, 0, true, true);
                           imageData[24] = null;
                           System.gc();
                           crowdImage = ImageLoader.createImage((byte[]) imageData[25], null, 0, true, true);
                           imageData[25] = null;
                           System.gc();
                           // With challengeData set, tileImages is replaced by a two-entry array
                           // from imageData[4] and [5].
                           if(challengeData != null) {
                              tileImages = new Image[2];
                              tileImages[0] = ImageLoader.createImage((byte[]) imageData[4], null, 0, true, true);
                              imageData[4] = null;
                              tileImages[1] = ImageLoader.createImage((byte[]) imageData[5], null, 0, true, true);
                              imageData[5] = null;
                           }
                           break;
                        case 15:
                           buttonImages[0] = ImageLoader.createImage((byte[]) imageData[14], null, 0, true, true);
                           // Button 1 uses palette 10, button 2 uses palette 11, and button 3 uses
                           // no palette.
                           for(int n = 1; n < 4; n++) {
                              byte[] palette;
                              if(n == 3) {
                                 palette = null;
                              } else {
                                 palette = (byte[]) paletteData[10 + n - 1];
                              }
                              buttonImages[n] = ImageLoader.createImage((byte[]) imageData[13], palette, 0, true, true);
                           }
                           meterImage = ImageLoader.createImage((byte[]) imageData[15], null, 0, true, true);
                           imageData[13] = null;
                           imageData[14] = null;
                           paletteData[11] = null;
                           paletteData[10] = null;
                           imageData[15] = null;
                           powerImages = new Image[3];
                           powerImages[0] = ImageLoader.createImageRange((byte[]) imageData[19], (byte[]) paletteData[7], 0, true, true, -1, -1, 0, true);
                           powerImages[1] = ImageLoader.createImageRange((byte[]) imageData[19], (byte[]) paletteData[8], 0, true, true, -1, -1, 0, true);
                           powerImages[2] = ImageLoader.createImageRange((byte[]) imageData[19], null, 0, true, true, -1, -1, 0, true);
                           powerBarImage = ImageLoader.createImageRange((byte[]) imageData[20], null, 0, true, true, -1, -1, 0, true);
                           powerMarkImage = ImageLoader.createImageRange((byte[]) imageData[21], null, 0, true, true, -1, -1, 0, true);
                           imageData[19] = null;
                           imageData[20] = null;
                           imageData[21] = null;
                           paletteData[7] = null;
                           paletteData[8] = null;
                           break;
                        case 16:
                           {
                              Object[] tables = (Object[]) currentGroup[3];
                              curveTable = (Object[]) unpackTable((byte[]) tables[0]);
                              pathTable = (Object[]) unpackTable((byte[]) tables[1]);
                              rangeTable = (Object[]) unpackTable((byte[]) tables[2]);
                              zoneTable = (Object[]) unpackTable((byte[]) tables[3]);
                              tables[0] = null;
                              tables[1] = null;
                              tables[2] = null;
                              tables[3] = null;
                              Object[] teams = (Object[]) currentGroup[13];
                              teamData[0] = teams[0];
                              teamData[1] = teams[1];
                              break;
                           }
                        case 17:
                           // After this the group is gone, so later sub-steps of states 8 and 10
                           // must not read its slots.
                           currentGroup[3] = null;
                           currentGroup[5] = null;
                           currentGroup[6] = null;
                           currentGroup[7] = null;
                           currentGroup[8] = null;
                           currentGroup[4] = null;
                           currentGroup[9] = null;
                           currentGroup[11] = null;
                           currentGroup[0] = null;
                           currentGroup = null;
                           System.gc();
                           startOption = stateParam;
                           if(startOption == 1) {
                              turnMarker = -1;
                           }
                           break;
                        case 18:
                           prepareSprite(9);
                           prepareSprite(11);
                           prepareSprite(12);
                           prepareSprite(14);
                           prepareSprite(17);
                           prepareSprite(18);
                           prepareSprite(19);
                           break;
                        case 19:
                           // order starts as 0, 1, ... orderCount - 1, stored as bytes, so values
                           // above 127 would wrap negative.
                           order = new byte[orderCount];
                           for(int n = 0; n < orderCount; n++) {
                              order[n] = (byte) n;
                           }
                           initPlayers();
                           if(nextState == 8) {
                              gameFlags[12] = 0;
                              // Without saved ball data the camera follows the ball sprite, and
                              // otherwise it starts from the saved position. Both use offsets 88
                              // and 102 from elements 23 and 24.
                              if(savedBallData == null) {
                                 short[] ball = (short[]) ((Object[]) sprites[5])[2];
                                 moveCamera(ball[23] - 88, ball[24] - 102, 0);
                                 focusSprite = sprites[5];
                              } else {
                                 moveCamera(savedBallData[23] - 88, savedBallData[24] - 102, 0);
                              }
                           } else {
                              playMode = 1;
                              selection = 0;
                           }
                           // Sprites 6 and 7 sit at -(spacing + 5) and +(spacing + 5), and only
                           // sprite 6 gets transform 2.
                           SpriteManager.setPosition((Object[]) sprites[6], -(spacing + 5), 0, 70, 0);
                           SpriteManager.setPosition((Object[]) sprites[7], spacing + 5, 0, 70, 0);
                           SpriteManager.setTransform((Object[]) sprites[6], 2);
                           break;
                        case 20:
                           // 30 effects, each with 7 arrays of 8 shorts. effectSlots has two
                           // entries per effect, and -1 marks that no effect is active or last.
                           effectPool = new Object[30];
                           effectSlots = new short[60];
                           for(int n = 0; n < 30; n++) {
                              Object[] effect = new Object[7];
                              effectPool[n] = effect;
                              for(int m = 0; m < 7; m++) {
                                 effect[m] = new short[8];
                              }
                           }
                           activeEffect = -1;
                           lastEffect = -1;
                           break;
                        case 21:
                           iconBuffer = Image.createImage(16, 11);
                           barImages = new Image[2];
                           labelImages = new Image[2];
                           for(int n = 0; n < 2; n++) {
                              barImages[n] = Image.createImage(35, 5);
                              labelImages[n] = Image.createImage(22, 6);
                           }
                           barTargets = new short[2];
                           barColors = new int[2];
                           barValues = new short[2];
                           // Sub-step 21 is the last of states 8 and 10, and the state switches
                           // before the per-mode setup below.
                           state = nextState;
                           if(nextState == 10) {
                              SpriteManager.clearAll(null);
                              dialogText = new byte[6];
                              messageText = getText(6, 0);
                              if(gameType == -1) {
                                 titleText = getText(0, 53);
                              } else {
                                 titleText = getText(0, 47);
                              }
                              SpriteManager.setVisible((Object[]) sprites[4], true);
                              startOption = 0;
                              break;
                           }
                           titleText = getText(0, 282);
                           messageText = getText(4, 0);
                           // One 14-byte stats record per player on both sides.
                           playerStats = new Object[playersPerSide << 1];
                           for(int n = 0; n < playersPerSide << 1; n++) {
                              playerStats[n] = new byte[14];
                           }
                           initStats();
                           setScreen(19);
                           break;
                        default:
                           // Sub-steps 0 and 1, and any sub-step past 21, end up here. The first
                           // one drops the raw index and resource data, so nothing can be read
                           // from it afterwards.
                           indexData = null;
                           resourceData = null;
                           resourceTable = null;
                           resourceOffsets = null;
                           System.gc();
                           SpriteManager.loadExtra(step - stepCount);
                           break;
                     }
                     // Every sub-step of states 8 and 10 ends with a collection, on top of the one
                     // that comes before each call.
                     System.gc();
                     break;
                  case 11:
                     {
                        int ready;
                        if(previousState == 13) {
                           ready = 1;
                        } else {
                           ready = 0;
                           switch(step - stepCount) {
                              case 0:
                                 {
                                    fontImages = new Image[8];
                                    byte[] fontData = (byte[]) imageData[17];
                                    int width = imageWidth(fontData);
                                    int sliceWidth = width / 8;
                                    int start = 0;
                                    int end = sliceWidth;
                                    // Same 8-way font split as in state 3, but always rebuilt,
                                    // here from imageData[17].
                                    for(int n = 0; n < 8; n++) {
                                       fontImages[n] = ImageLoader.createImageRange(fontData, null, 0, true, false, start, end, 0, false);
                                       start = end + 1;
                                       if(n == 6) {
                                          end = width - 1;
                                       } else {
                                          end = start + sliceWidth;
                                       }
                                    }
                                    imageData[17] = null;
                                    System.gc();
                                    break;
                                 }
                              case 1:
                                 {
                                    int anyUnlocked = 0;
                                    // The course and head image are built only if at least one of
                                    // the first three unlocked entries is set; a null array counts
                                    // as none.
                                    if(unlocked != null) {
                                       for(int n = 0; n < 3; n++) {
                                          if(unlocked[n]) {
                                             anyUnlocked = 1;
                                             break;
                                          }
                                       }
                                    }
                                    if(anyUnlocked != 0) {
                                       Object[] courseSources = (Object[]) currentGroup[9];
                                       buildCourse((byte[]) courseSources[0], null, (byte[]) imageData[16], null, null,
                                             null);
                                       finishCourse();
                                       imageData[16] = null;
                                       courseSources[0] = null;
                                       headImages = new Image[1];
                                       headImages[0] = ImageLoader.createImage((byte[]) imageData[18], null, 0, true, true);
                                       imageData[18] = null;
                                    }
                                    System.gc();
                                    break;
                                 }
                              case 2:
                                 {
                                    int source = 0;
                                    tileImages = new Image[16];
                                    for(int n = 0; n < 16; n++) {
                                       // Tiles whose source slot is empty stay null.
                                       if(imageData[source] != null) {
                                          tileImages[n] = ImageLoader.createImage((byte[]) imageData[source], null, 0, true, true);
                                          imageData[source] = null;
                                          System.gc();
                                       }
                                       source++;
                                    }
                                    break;
                                 }
                              case 3:
                                 {
                                    Object[] element = (Object[]) uiElements[2];
                                    Image[] images = new Image[4];
                                    images[0] = (Image) element[1];
                                    images[1] = ImageLoader.createImage((byte[]) imageData[19], (byte[]) paletteData[0], 0, true, true);
                                    images[3] = ImageLoader.createImage((byte[]) imageData[19], (byte[]) paletteData[1], 0, true, true);
                                    element[2] = images;
                                    imageData[19] = null;
                                    paletteData[0] = null;
                                    paletteData[1] = null;
                                    Object[] firstElement = (Object[]) uiElements[0];
                                    firstElement[1] = ImageLoader.createImage((byte[]) imageData[20], null, 0, true, true);
                                    imageData[20] = null;
                                    firstElement[4] = SpriteManager.createSprite(-1, 4, null, parseFrames((byte[]) frameData[0], (Object[]) null, -1), null,
                                          1);
                                    frameData[0] = null;
                                    ready = 1;
                                    break;
                                 }
                              default:
                                 break;
                           }
                        }
                        if(ready != 0) {
                           if(replayMode) {
                              titleText = null;
                              messageText = getText(0, 24);
                           } else if(gameType == 2) {
                              titleText = null;
                              messageText = getText(0, 1034);
                           } else {
                              titleText = getText(0, 533);
                              messageText = getText(0, 53);
                           }
                           selection = 0;
                           // The tutorial flag is set only for a saved game with no progress and
                           // no round played, and never in replay mode.
                           if(gameType == 2 && savedProgress == 0 && savedRound == 0 && !replayMode) {
                              showTutorial = true;
                           }
                           setTheme(5);
                           posX = 0;
                           state = nextState;
                        }
                        break;
                     }
                  case 12:
                  case 13:
                     screenImage = ImageLoader.createImage((byte[]) imageData[0], null, 0, true, false);
                     screenOverlay = ImageLoader.createImage((byte[]) imageData[1], null, 0, true, false);
                     leftPanelImage = ImageLoader.createImage((byte[]) imageData[2], null, 0, true, false);
                     rightPanelImage = ImageLoader.createImage((byte[]) imageData[3], null, 0, true, false);
                     if(nextState == 12) {
                        titleText = getText(0, 19);
                        setScreen(4);
                     } else {
                        setScreen(8);
                     }
                     messageText = getText(0, 164);
                     posX = 0;
                     menuTop = 114;
                     selection = 0;
                     state = nextState;
                     break;
                  case 14:
                  case 28:
                     state = nextState;
                     break;
                  case 15:
                     // options[0] picks the menu entry once and is then cleared.
                     openMenu(4, options[0] ? 0 : 1);
                     options[0] = false;
                     state = nextState;
                     break;
                  case 16:
                     selection = 0;
                     dialogText = getText(3, 0);
                     state = nextState;
                     break;
                  case 24:
                     selection = 0;
                     state = nextState;
                     break;
                  case 25:
                     // headImages may still be null here, in which case the position is left
                     // unchanged.
                     if(headImages != null) {
                        posX = 176 + (headImages[0].getWidth() >> 1);
                        posY = 26;
                     }
                     scrollStep = 0;
                     state = nextState;
                     break;
                  case 26:
                     {
                        setScreen(5);
                        // The mask makes the roll non-negative, because % on a negative int would
                        // give a negative index. For example, nextInt() = -5 becomes 2147483643,
                        // and % 20 gives 3.
                        int roll = cRockTheRim.random.nextInt() & 0x7fffffff;
                        if(trainingMode) {
                           dialogText = getTextAt(11, 0, roll % 19);
                        } else {
                           dialogText = getTextAt(11, 901, roll % 20);
                        }
                        state = nextState;
                        posX = 0;
                        needsRepaint = true;
                        break;
                     }
                  case 27:
                     switch(step - stepCount) {
                        case 0:
                           bufferImage = Image.createImage(bufferWidth, bufferHeight);
                           galleryImages = new Object[9];
                           galleryThumbs = new Object[4];
                           break;
                        case 5:
                           {
                              galleryFrame = ImageLoader.createImage((byte[]) imageData[1], null, 0, true, true);
                              imageData[1] = null;
                              Object[] element = (Object[]) uiElements[8];
                              element[1] = ImageLoader.createImage((byte[]) imageData[0], null, 0, true, true);
                              imageData[0] = null;
                              element[4] = SpriteManager.createSprite(-1, 4, null, parseFrames((byte[]) frameData[0], (Object[]) null, -1), null, 1);
                              frameData[0] = null;
                              linkText = getText(12, 38);
                              downloadUrl = readProperty("URL-RF06", true);
                              dialogText = getText(12, 0);
                              scrollLine = 0;
                              startOption = 0;
                              state = nextState;
                              break;
                           }
                        default:
                           {
                              // Sub-steps 1 to 3 load pages 0 to 2. Each page image is split into
                              // columns 0-77 and 78-156, so page 1 fills galleryImages[2] and [3]
                              // from imageData[3] and its thumb from imageData[6]. Sub-step 4
                              // loads the last thumb.
                              int page = step - stepCount - 1;
                              if(page < 3) {
                                 int source = 2 + page;
                                 galleryImages[page << 1] = ImageLoader.createImageSlice((byte[]) imageData[source], null, 0, false, 0, 77, 0, false);
                                 galleryImages[(page << 1) + 1] = ImageLoader.createImageSlice((byte[]) imageData[source], null, 0, false, 78, 156, 0,
                                       false);
                                 imageData[source] = null;
                                 int thumbSource = 5 + page;
                                 galleryThumbs[page] = ImageLoader.createImageSlice((byte[]) imageData[thumbSource], null, 0, false, -1, -1, 0, false);
                                 imageData[thumbSource] = null;
                                 break;
                              }
                              galleryThumbs[3] = ImageLoader.createImageSlice((byte[]) imageData[8], null, 0, false, -1, -1, 0, false);
                              imageData[8] = null;
                              break;
                           }
                     }
                     break;
                  case 29:
                     System.gc();
                     SpriteManager.release(null, null, false);
                     state = nextState;
                     break;
                  default:
                     break;
               }
               // A step of 0 jumps straight to 2, and otherwise each call advances one sub-step.
               if(step == 0) {
                  step = 2;
               } else {
                  step++;
               }
               // The progress bar is redrawn during building only when there are extra steps to
               // count.
               if(extraSteps != 0) {
                  drawProgress(graphics, step, stepCount + extraSteps, false, false);
               }
            }
            // Once a build has switched state, the group and ids are dropped and the state queue
            // is served.
            if(state != 9) {
               currentGroup = null;
               itemIds = null;
               int finished = 1;
               // run the next queued state change, or return to the saved state once the queue is empty
               if(stateQueue != null) {
                  if(queuePos < stateQueue.length) {
                     // Each queued state is started with parameter -1; needsRepaint is set only
                     // when nothing further was queued.
                     changeState(stateQueue[queuePos++], -1, null);
                     finished = 0;
                  } else {
                     // Restores the state and parameter saved for after the queue, and marks the
                     // queue as idle with -1.
                     state = queuedReturnState;
                     stateParam = queuedReturnParam;
                     stateQueue = null;
                     queuePos = -1;
                     queuedReturnState = -1;
                  }
               }
               if(finished != 0) {
                  needsRepaint = true;
               }
            }
            break;
         default:
            break;
      }
      return true;
   }
}
