import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameMode;
    public static long currentTime;
    public static long lastFrameTime;
    public static boolean courtVisible;
    public static int keyState;
    public static int stateValue;
    public static int modeValue;
    public static int indexValue;
    public static Object resourceObject;
    public static byte[] dataBuffer;
    public static int countValue;
    public static int limitValue;
    public static long timestamp;
    public static int meterType;
    public static int meterValue;
    public static int meterLength;
    public static Object meterActor;
    public static int meterRange;
    public static int sparkleFrame;
    public static int meterDelay;
    public static Image sparkleImage;
    public static Image[] meterImages;
    public static Image particleImage;
    public static short[] particlePositions;
    public static byte[] particleLife;
    public static boolean resetParticles;
    public static boolean toggleState;
    public static boolean altToggleState;
    public static short[] cameraPos;
    public static int rimOffset;
    public static int depthFactor;
    public static int depthScale;
    public static Object activeLayout;
    public static boolean needsRefresh;
    public static int slideStep;
    public static int gameState;
    public static boolean restartPending;
    public static boolean panelVisible;
    public static Object[] actors;
    public static int actorCount;
    public static int teamSize;
    public static int homeTeam;
    public static Object[] defaultLayout;
    public static short[] ballData;
    public static Object selectedActor;
    public static short[] controlledData;
    public static Object controlledActor;
    public static short[] ballStats;
    public static short[] possessionData;
    public static Object ballHolder;
    public static Image shadowImage;
    public static int overlayMode;
    public static int overlayTimer;
    public static int focusActorIndex;
    public static byte[] drawOrder;
    public static Object[] inboundZones;
    public static Object[] jumpBallZones;
    public static boolean jumpBallActive;
    public static Object[] jumpers;
    public static Image ownRingImage;
    public static Image otherRingImage;
    public static Image indicatorImage;
    public static Image indicatorImageAlt;
    public static byte effectIndex;
    public static int panelSide;
    public static byte[] panelData;
    public static Image panelFrameImage;
    public static Image panelImage;
    public static int panelState;
    public static Object[] targetMarker;
    public static int panelMode;
    public static int jumpBallPhase;
    public static Image[] arrowImages;
    public static Image highlightIcon;
    public static Image arrowIcon;
    public static boolean customBackground;
    public static byte backgroundType;
    public static boolean showTargetMarker;
    public static int messageTimer;
    public static int flashTimer;
    public static Object[] panelDataTable;

    public static void paintGame(Graphics graphics, boolean animate) {
        // In state 3 the court is drawn only while courtVisible is set; in every other state it is
        // always drawn.
        if (gameState != 3) {
            drawCourt(graphics, animate);
        } else if (courtVisible) {
            drawCourt(graphics, animate);
        }
        if (!panelVisible && gameState != 6 && gameState != 3) {
            drawHud(graphics);
        }
        if ((gameState == 3 || gameState == 6) && courtVisible) {
            drawBackground(graphics, (byte) 2);
        }
        if (panelVisible && panelState != 3) {
            Image frameImage = panelFrameImage;
            Image image = panelImage;
            int width = image.getWidth();
            // the panel slides in (state 0) or out (state 2) over four steps
            if (panelState == 0) {
                // With an 80-pixel image and slideStep 2, 40 pixels show while sliding in and 40
                // remain while sliding out.
                width = slideStep * width / 4;
            } else if (panelState == 2) {
                width -= slideStep * width / 4;
            }
            int panelX;
            // Side 1 enters from the left edge and side 2 from the right edge of the 176-pixel
            // screen.
            if (panelSide == 1) {
                panelX = width - image.getWidth();
            } else {
                panelX = 176 - width;
            }
            drawPanel(graphics, true, panelSide == 2, panelX, 194, 36);
            // slideStep keeps counting in state 1. A new slide needs it reset to 0 elsewhere.
            slideStep++;
            if (panelState == 0) {
                if (slideStep >= 4) {
                    panelState = 1;
                }
            } else if (panelState == 2 && slideStep >= 4) {
                panelState = 3;
            }
        }
    }

    public static void drawCourt(Graphics graphics, boolean animate) {
        if (customBackground) {
            if ((gameState == 9 || gameState == 8) && (backgroundType == 0 || backgroundType == 3)) {
                drawCourtFloor(graphics);
            }
            drawBackground(graphics, backgroundType);
        } else {
            drawCourtFloor(graphics);
        }
        graphics.setClip(0, 0, 176, 204);
        // shadows of the players
        for (int index = 8; index < actorCount; index++) {
            Object[] actor = (Object[]) actors[index];
            short[] state = (short[]) actor[2];
            Actor.drawShadow(graphics, actor, shadowImage);
            if (Actor.hasIndicator(actor)) {
                graphics.setClip(0, 0, 176, 204);
                Image indicator;
                // Bit 8 of currentTime picks the image, so the indicator alternates every 256 time
                // units.
                if ((currentTime >> 8 & 1L) == 0L) {
                    indicator = indicatorImage;
                } else {
                    indicator = indicatorImageAlt;
                }
                Actor.setAttribute(actor, 2, false);
                // Anchor 33 is BOTTOM | HCENTER, so the indicator sits 3 pixels above the point in
                // state[14], state[15].
                graphics.drawImage(indicator, state[14] - cameraPos[0], state[15] - cameraPos[1] - 3, 33);
            }
        }
        if (selectedActor != null && gameState != 2) {
            if (selectedActor == controlledActor) {
                Actor.drawShadow(graphics, (Object[]) selectedActor, ownRingImage);
            } else {
                Actor.drawShadow(graphics, (Object[]) selectedActor, otherRingImage);
            }
        }
        // The order is rebuilt as 0 to actorCount-1 on every frame before sorting.
        for (int index = 0; index < actorCount; index++) {
            drawOrder[index] = (byte) index;
        }
        sortDrawOrder();
        for (int index = 0; index < actorCount; index++) {
            // Index 5 has its own draw routine.
            if (drawOrder[index] == 5) {
                Actor.drawBall(graphics, (Object[]) actors[5], animate);
            } else if (drawOrder[index] >= 8) {
                Object[] actor = (Object[]) actors[drawOrder[index]];
                short[] state = (short[]) actor[2];
                short cameraX = 0;
                short cameraY = 0;
                if (cameraPos != null && (state[16] == 0 || state[16] == 2)) {
                    cameraX = cameraPos[0];
                    cameraY = cameraPos[1];
                }
                short screenX = state[23];
                short screenY = state[24];
                // players outside the visible area are shown as an arrow at the screen edge
                if ((state[21] & 0x10) == 0 && state[16] == 0
                        && (screenX + 15 <= cameraX | cameraX + 176 <= screenX - 15) && state[0] < 8 + teamSize) {
                    if (gameState != 2 && !panelVisible) {
                        Image arrow;
                        Image icon;
                        if (ballHolder == actor) {
                            // For the ball holder, the nearest actor in the block starting at 8 +
                            // teamSize is found by the larger of the x and y gaps. Within 30
                            // pixels the arrow becomes arrowImages[2].
                            int nearest = -1;
                            for (int opponent = 0; opponent < teamSize; opponent++) {
                                short[] opponentState = (short[]) ((Object[]) actors[8 + teamSize + opponent])[2];
                                int distanceX = state[5] - opponentState[5];
                                int distanceY = state[6] - opponentState[6];
                                if (distanceX < 0) {
                                    distanceX = -distanceX;
                                }
                                if (distanceY < 0) {
                                    distanceY = -distanceY;
                                }
                                int distance = distanceX > distanceY ? distanceX : distanceY;
                                if (distance < nearest || nearest == -1) {
                                    nearest = distance;
                                }
                            }
                            if (nearest <= 30) {
                                arrow = arrowImages[2];
                            } else {
                                arrow = arrowImages[0];
                            }
                            icon = arrowIcon;
                        } else if (actor == selectedActor) {
                            arrow = arrowImages[2];
                            icon = highlightIcon;
                        } else {
                            arrow = arrowImages[1];
                            icon = arrowIcon;
                        }
                        int offsetX = screenX - cameraX;
                        int arrowY = screenY - cameraY;
                        // Anchor 6 is VCENTER | LEFT. On the left edge the arrow uses transform 2,
                        // which mirrors it, and the icon sits 3 pixels further in.
                        boolean onRight = offsetX > 0;
                        int arrowX;
                        if (onRight) {
                            arrowX = 174 - arrow.getWidth();
                        } else {
                            arrowX = 2;
                        }
                        if (onRight) {
                            graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 0, arrowX, arrowY, 6);
                            graphics.drawImage(icon, arrowX + 4, arrowY, 6);
                        } else {
                            graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 2, arrowX, arrowY, 6);
                            graphics.drawImage(icon, arrowX + 7, arrowY, 6);
                        }
                    }
                    // The animation keeps advancing while the actor is shown only as an arrow.
                    if (animate) {
                        Actor.advanceFrame(actor);
                    }
                } else if (state[1] != 136 && state[1] != 138 && state[1] != 140 && state[1] != 135 && state[1] != 137 && state[1] != 139) {
                    Actor.draw(graphics, actor, animate);
                } else {
                    // These six animations are drawn in two passes: first the alternate animation
                    // held in state[38] and state[39] with alt rendering, then the real animation
                    // raised by a lift. The real animation and frame are saved here because
                    // setAnimation replaces them.
                    short animation = state[1];
                    short frame = state[3];
                    Actor.setAnimation(actor, state[38], state[39]);
                    Actor.setAltRender(actor, true);
                    Actor.draw(graphics, actor, animate);
                    // The frame reached by the alternate pass is stored back, so that pass
                    // continues from there on the next frame.
                    state[39] = state[3];
                    int lift;
                    // Lift in pixels for each alternate frame; any frame outside 1 to 7 uses 23.
                    switch (state[39]) {
                        case 1:
                            lift = 24;
                            break;
                        case 2:
                            lift = 27;
                            break;
                        case 3:
                            lift = 25;
                            break;
                        case 4:
                            lift = 24;
                            break;
                        case 5:
                            lift = 25;
                            break;
                        case 6:
                            lift = 26;
                            break;
                        case 7:
                            lift = 24;
                            break;
                        default:
                            lift = 23;
                            break;
                    }
                    if (((short[]) ((Object[]) actor[3])[0])[33] == 1) {
                        lift -= 2;
                    }
                    // lift scaled by depth on the court
                    int offset = -lift * 1000 * depthScale / (1000 * depthScale + state[6] * 500);
                    // The actor is shifted only for the second draw. The matching moveTo after it
                    // undoes the shift, so the two calls must stay paired.
                    Actor.moveTo(actor, 0, 0, -offset, 1, false, true);
                    Actor.setAnimation(actor, animation, frame);
                    Actor.setAltRender(actor, false);
                    Actor.draw(graphics, actor, animate);
                    Actor.moveTo(actor, 0, 0, offset, 1, false, true);
                }
            } else if (drawOrder[index] > 3 && (drawOrder[index] != 4 || Actor.getAction((Object[]) actors[drawOrder[index]]) != 36)) {
                Actor.draw(graphics, (Object[]) actors[drawOrder[index]], animate);
            }
        }
        if (meterType != 0 && meterLength > 0) {
            // The meter is drawn only on frames where meterDelay is even, so it blinks during the
            // delay.
            if ((meterDelay & 1) == 0) {
                if (meterType == 1) {
                    int distance = meterRange - meterValue;
                    if (distance < 0) {
                        distance = -distance;
                    }
                    // Four images are chosen by distance from meterRange. With meterRange 20 and
                    // meterValue 15, the index is 5*4/20 = 1. A distance of meterRange or more is
                    // clamped to 3, and meterRange must not be zero.
                    int imageIndex = distance * 4 / meterRange;
                    if (imageIndex >= 4) {
                        imageIndex = 3;
                    }
                    graphics.drawImage(meterImages[imageIndex], ballData[23] - cameraPos[0], ballData[24] - cameraPos[1] - 8, 20);
                } else if (meterType == 2) {
                    Object[] meterSprite = (Object[]) actors[4];
                    if (((short[]) meterSprite[2])[18] != 0) {
                        // Setting meterValue to meterLength ends the meter. When no delay runs,
                        // the step below clamps it and, for type 2, releases the shot in the same
                        // frame.
                        meterValue = meterLength;
                    } else {
                        Object[] shooter = (Object[]) meterActor;
                        short[] shooterInfo = (short[]) ((Object[]) shooter[3])[0];
                        short[] shooterState = (short[]) shooter[2];
                        if (ballStats[17] == 0 && possessionData[0] == shooterInfo[0] && ballStats[7] <= 0) {
                            int barX = shooterState[23] - 15 - cameraPos[0];
                            int barY = shooterState[24] - 65 - 0 - cameraPos[1];
                            if (selectedActor != null && shooterInfo[0] == controlledData[0] || gameMode == 10) {
                                // Maps meterValue 0 to meterLength-1 onto 0 to 30 pixels, so
                                // meterLength must be above 1. With meterLength 16, a value of 8
                                // gives 16.
                                int markerX = 30 * meterValue / (meterLength - 1);
                                // A meterRange of 128 makes the zone the full 30 pixels.
                                int targetWidth = meterRange * 30 >> 7;
                                // Shift binds looser than + and -, so the green zone runs from (30
                                // - targetWidth) / 2 to (30 + targetWidth) / 2, both ends
                                // excluded. With meterRange 64, targetWidth is 15 and the zone is
                                // 7 to 22.
                                if (markerX > 30 - targetWidth >> 1 && markerX < 30 + targetWidth >> 1) {
                                    sparkleFrame++;
                                    if (sparkleFrame >= 6) {
                                        sparkleFrame = 0;
                                    }
                                } else {
                                    sparkleFrame = 0;
                                }
                                graphics.setClip(0, 0, 176, 204);
                                // gradient from red at both ends to green in the middle
                                int red = 255;
                                int green = 0;
                                int blue = 0;
                                // Steps of 17 per column take red from 255 toward 0 and green
                                // toward 255 over 15 columns. Each column is drawn from both ends
                                // toward the middle.
                                int redStep = (0 - red) / 15;
                                int greenStep = (255 - green) / 15;
                                int blueStep = (0 - blue) / 15;
                                for (int column = 0; column < 15; column++) {
                                    graphics.setColor(red << 16 | green << 8 | blue);
                                    // The end y equals barY, so each column is one pixel tall.
                                    graphics.drawLine(barX + column, barY, barX + column, barY + 1 - 1);
                                    graphics.drawLine(barX + 30 - column - 1, barY, barX + 30 - column - 1, barY + 1 - 1);
                                    red += redStep;
                                    green += greenStep;
                                    blue += blueStep;
                                }
                                graphics.setColor(0);
                                graphics.drawRect(barX - 1, barY - 1, 31, 2);
                                // The 17 by 17 clip shows one frame of the sparkle strip. Shifting
                                // the image left by sparkleFrame * 17 picks that frame.
                                graphics.setClip(barX - 8 + markerX, barY - 8, 17, 17);
                                graphics.drawImage(sparkleImage, barX - 8 + markerX - sparkleFrame * 17, barY - 8, 20);
                            }
                            graphics.setClip(0, 0, 176, 204);
                            Actor.setScreenPosition(meterSprite, barX + 15, barY - 3, 0, 0);
                            Actor.draw(graphics, meterSprite, false);
                            if (meterDelay <= 0) {
                                // A key press starts a seven-frame delay and the shot is released
                                // when the delay reaches 2. meterValue does not advance while the
                                // delay runs, so the marker stays where it was pressed.
                                if ((keyState & 0x10020) != 0) {
                                    meterDelay = 7;
                                }
                            } else if (meterDelay == 2) {
                                releaseShot();
                                Actor.setHidden((Object[]) actors[4], true);
                            }
                        } else {
                            meterValue = meterLength;
                        }
                    }
                }
            }
            if (meterDelay > 0) {
                meterDelay--;
            } else {
                meterValue++;
                if (meterValue >= meterLength) {
                    meterValue = meterLength - 1;
                    if (meterType == 2) {
                        Actor.setHidden((Object[]) actors[4], true);
                        releaseShot();
                    }
                }
            }
        }
        if (gameMode == 8 && effectIndex != -1 && isEffectActive(effectIndex) && gameState == 1) {
            if (resetParticles) {
                for (int particle = 0; particle < 5; particle++) {
                    particleLife[particle] = 0;
                }
                resetParticles = false;
            }
            int centerX = ballData[23] - cameraPos[0] + 4;
            int centerY = ballData[24] - cameraPos[1] + 4;
            for (int particle = 0; particle < 5; particle++) {
                int bits = cRockTheRim.random.nextInt() & 0x7fffffff;
                if (particleLife[particle] <= 0) {
                    // spawn the particle at a random offset around the ball
                    particleLife[particle] = 5;
                    // Each axis takes 9 random bits above the low byte: 8 for a magnitude of 0 to
                    // 5 pixels and one for the sign.
                    int remaining = bits >> 8;
                    for (int axis = 0; axis < 2; axis++) {
                        int slot = (particle << 1) + axis;
                        particlePositions[slot] = (short) ((remaining & 0xff) * 5 / 255);
                        int shifted = remaining >> 8;
                        if ((shifted & 1) == 0) {
                            particlePositions[slot] = (short) -particlePositions[slot];
                        }
                        remaining = shifted >> 1;
                        if (axis == 0) {
                            particlePositions[slot] += centerX;
                        } else {
                            particlePositions[slot] += centerY;
                        }
                    }
                } else {
                    if (gameState == 1) {
                        // Each of the three lowest random bits that is zero costs one life. A
                        // particle therefore loses 0 to 3 per frame and can drop below zero before
                        // it respawns on a later frame.
                        for (int bit = 0; bit < 3; bit++) {
                            if ((bits & 1) == 0) {
                                particleLife[particle]--;
                            }
                            bits >>= 1;
                        }
                    }
                    // Positions are stored as x, y pairs at 2 * particle and 2 * particle + 1.
                    int particleX = particlePositions[particle << 1];
                    int particleY = particlePositions[(particle << 1) + 1];
                    // Lives 1 and 2 show a 3x3 or 7x7 cut of particleImage around the particle.
                    // Every other life, including the spawn value 5, draws a single pixel.
                    switch (particleLife[particle]) {
                        case 1:
                            particleX--;
                            particleY--;
                            graphics.setClip(particleX, particleY, 3, 3);
                            graphics.drawImage(particleImage, particleX - 7, particleY, 20);
                            break;
                        case 2:
                            particleX -= 3;
                            particleY -= 3;
                            graphics.setClip(particleX, particleY, 7, 7);
                            graphics.drawImage(particleImage, particleX - 0, particleY, 20);
                            break;
                        default:
                            graphics.setClip(0, 0, 176, 204);
                            graphics.setColor(16749056);
                            graphics.drawLine(particleX, particleY, particleX, particleY);
                            break;
                    }
                }
            }
        } else {
            // Cleared lives make every particle respawn around the ball when the effect starts
            // again.
            resetParticles = true;
        }
        drawEffects(graphics);
        if (overlayMode == 2) {
            drawOverlay(graphics);
        }
        if (showTargetMarker) {
            short[] markerInfo = (short[]) ((Object[]) targetMarker[3])[0];
            Object[] target = (Object[]) actors[markerInfo[1]];
            Actor.playAnimation(target, 0, (short) 0, (short) 0, true);
            short[] targetState = (short[]) target[2];
            drawTargetMarker(graphics, targetState[14] - cameraPos[0], targetState[15] - cameraPos[1]);
        }
        if (messageTimer > 0) {
            // Both timers count down by the time between frames and can end below zero.
            messageTimer = (int) (messageTimer - (currentTime - lastFrameTime));
        }
        if (flashTimer > 0) {
            flashTimer = (int) (flashTimer - (currentTime - lastFrameTime));
        }
    }

    public static void setupInbound(int team) {
        int firstIndex;
        if (team == homeTeam) {
            firstIndex = 8;
        } else {
            firstIndex = 8 + teamSize;
        }
        Object[] first = (Object[]) actors[firstIndex];
        Object[] firstInfo = (Object[]) first[3];
        short[] firstStats = (short[]) firstInfo[0];
        Object[] second = (Object[]) actors[firstIndex + 1];
        Object[] secondInfo = (Object[]) second[3];
        short[] secondStats = (short[]) secondInfo[0];
        Object[] passer;
        short[] passerStats;
        // Of the first two actors of the team, the one with the lower stats[18] throws in; on a
        // tie the second one does.
        if (firstStats[18] < secondStats[18]) {
            passer = first;
            Object[] passerInfo = firstInfo;
            passerStats = firstStats;
        } else {
            passer = second;
            Object[] passerInfo = secondInfo;
            passerStats = secondStats;
        }
        int defenseStart;
        int offenseStart;
        if (passerStats[0] == homeTeam) {
            defenseStart = 8 + teamSize;
            offenseStart = 8;
        } else {
            defenseStart = 8;
            offenseStart = 8 + teamSize;
        }
        int side;
        int facing;
        // Team 0 plays on the negative x side, so zone x values are multiplied by side. The passer
        // faces the other way from the rest.
        if (passerStats[0] == 0) {
            side = -1;
            facing = 2;
        } else {
            side = 1;
            facing = 0;
        }
        short[] passerZone = (short[]) inboundZones[1];
        short[] receiverZone = (short[]) inboundZones[2];
        short[] firstDefenderZone;
        short[] otherDefenderZone;
        // Which defender zone goes to the first defender is chosen at random.
        if ((cRockTheRim.random.nextInt() & 1) == 0) {
            firstDefenderZone = (short[]) inboundZones[3];
            otherDefenderZone = (short[]) inboundZones[4];
        } else {
            otherDefenderZone = (short[]) inboundZones[3];
            firstDefenderZone = (short[]) inboundZones[4];
        }
        int passerX = (passerZone[0] + passerZone[2] + 12) * side;
        int passerY = passerZone[1] - 32;
        Actor.setState(passer, 70);
        Actor.resetMotion(passer);
        Actor.clearTarget(passer);
        Actor.stopMovement(passer);
        Actor.moveTo(passer, passerX, passerY, 0, 0, false, true);
        Actor.setFacing(passer, facing == 2 ? 0 : 2);
        for (int index = offenseStart; index < offenseStart + teamSize; index++) {
            if (actors[index] != passer) {
                // Masking to 16 bits keeps the random value non-negative, so % stays in 0 to
                // width-1. Zone widths and heights must not be zero.
                int x = (receiverZone[0] - (cRockTheRim.random.nextInt() & 0xffff) % receiverZone[2]) * side;
                int y = receiverZone[1] + (cRockTheRim.random.nextInt() & 0xffff) % receiverZone[3];
                Actor.setBehavior((Object[]) actors[index], 34);
                Actor.moveTo((Object[]) actors[index], x, y, 0, 0, false, true);
                Actor.setFacing((Object[]) actors[index], facing);
            }
        }
        for (int index = defenseStart; index < defenseStart + teamSize; index++) {
            short[] zone;
            if (index == defenseStart) {
                zone = firstDefenderZone;
            } else {
                zone = otherDefenderZone;
            }
            int y = zone[1] + (cRockTheRim.random.nextInt() & 0xffff) % zone[3];
            int baseX = 156;
            // Perspective scale is in 1/1024 units and (baseX - rimOffset) << 10 is shifted after
            // the subtraction. At y 0 the scale is 1024 and the defender stands at -(156 -
            // rimOffset); at y equal to depthFactor * depthScale the scale doubles and that
            // distance halves. The product must not be zero.
            int scale = 1024 + (y << 10) / (depthFactor * depthScale);
            int x = (-((baseX - rimOffset << 10) / scale) - (cRockTheRim.random.nextInt() & 0xffff) % zone[2]) * side;
            Actor.setBehavior((Object[]) actors[index], 34);
            Actor.moveTo((Object[]) actors[index], x, y, 0, 0, false, true);
            Actor.setFacing((Object[]) actors[index], facing);
            // Only the first defender gets state[29] set to 3.
            if (index == defenseStart) {
                ((short[]) ((Object[]) actors[index])[2])[29] = 3;
            }
        }
        Actor.setState((Object[]) actors[5], 0);
        for (int index = 6; index <= 7; index++) {
            Object[] actor = (Object[]) actors[index];
            Actor.setHidden(actor, true);
            Actor.setState(actor, 0);
            Actor.resetMotion(actor);
        }
        // Every player gets flag 0x40 in info entry 8, the same flag the jump ball sets when it
        // places players directly.
        for (int index = 8; index < actorCount; index++) {
            ((short[]) ((Object[]) ((Object[]) actors[index])[3])[0])[8] |= 0x40;
        }
        restartPending = true;
        resetParticles = true;
        overlayMode = 0;
        overlayTimer = 0;
        needsRefresh = true;
        customBackground = false;
    }

    public static void setupJumpBall(boolean animate) {
        Object[] homeJumper = null;
        short homeHeight = -1;
        byte homeRating = -1;
        Object[] awayJumper = null;
        short awayHeight = -1;
        byte awayRating = -1;
        // pick the jumper of each team by height, then by rating
        for (int index = 0; index < teamSize << 1; index++) {
            Object[] actor = (Object[]) actors[8 + index];
            Object[] info = (Object[]) actor[3];
            short[] stats = (short[]) info[0];
            byte[] ratings = (byte[]) info[2];
            if (stats[0] == 0) {
                if (stats[16] > homeHeight || stats[16] == homeHeight && ratings[10] > homeRating) {
                    homeHeight = stats[16];
                    homeRating = ratings[10];
                    homeJumper = actor;
                }
            } else if (stats[16] >= awayHeight || stats[16] == awayHeight && ratings[10] > awayRating) {
                awayHeight = stats[16];
                awayRating = ratings[10];
                awayJumper = actor;
            }
        }
        // Each team needs at least one actor here, or the jumper is still null.
        short[] homeStats = (short[]) ((Object[]) homeJumper[3])[0];
        short[] awayStats = (short[]) ((Object[]) awayJumper[3])[0];
        Actor.setState((Object[]) actors[5], 12);
        short[] centerZone = (short[]) jumpBallZones[1];
        short[] teammateZones = (short[]) jumpBallZones[2];
        // Jumpers stand at the centre of centerZone, with home mirrored through the origin. Zone x
        // 10 and width 20 give away x 20 and home x -20.
        short homeX = (short) -(centerZone[0] + (centerZone[2] >> 1));
        short homeY = (short) -(centerZone[1] + (centerZone[3] >> 1));
        short awayX = (short) (centerZone[0] + (centerZone[2] >> 1));
        short awayY = (short) (centerZone[1] + (centerZone[3] >> 1));
        if (animate) {
            Actor.moveTo(homeJumper, homeX, homeY, 0, 0, false, true);
            Actor.moveTo(awayJumper, awayX, awayY, 0, 0, false, true);
        } else {
            // Without animation, positions go straight into stats[2] and stats[3] and flag 0x40 is
            // set instead of calling moveTo.
            homeStats[2] = homeX;
            homeStats[3] = homeY;
            awayStats[2] = awayX;
            awayStats[3] = awayY;
            homeStats[8] |= 0x40;
            awayStats[8] |= 0x40;
        }
        // Picks one of four 4-short rectangles in teammateZones, at offset 0, 4, 8 or 12.
        int zoneOffset = (cRockTheRim.random.nextInt() & 3) << 2;
        int awayStart = 8 + teamSize;
        int teammateX = teammateZones[zoneOffset + 0] + (teammateZones[zoneOffset + 2] >> 1);
        int teammateY = teammateZones[zoneOffset + 1] + (teammateZones[zoneOffset + 3] >> 1);
        Object[] homeTeammate = Actor.findTeammate(homeJumper);
        short[] homeTeammateStats = (short[]) ((Object[]) homeTeammate[3])[0];
        Object[] awayTeammate = Actor.findTeammate(awayJumper);
        short[] awayTeammateStats = (short[]) ((Object[]) awayTeammate[3])[0];
        if (animate) {
            Actor.moveTo(homeTeammate, -teammateX, -teammateY, 0, 0, false, true);
            Actor.moveTo(awayTeammate, teammateX, teammateY, 0, 0, false, true);
        } else {
            homeTeammateStats[2] = (short) -teammateX;
            homeTeammateStats[3] = (short) -teammateY;
            homeTeammateStats[8] |= 0x40;
            awayTeammateStats[2] = (short) teammateX;
            awayTeammateStats[3] = (short) teammateY;
            awayTeammateStats[8] |= 0x40;
        }
        jumpers[0] = homeJumper;
        jumpers[1] = awayJumper;
        jumpBallActive = true;
        jumpBallPhase = 3;
        if (animate) {
            activeLayout = defaultLayout;
        }
    }

    public static void updatePanel() {
        if (!panelVisible) {
            return;
        }
        int previousSide = panelSide;
        // A focus actor whose info entry 1 is 7 gets the panel on side 1, all others on side 2.
        if (((short[]) ((Object[]) ((Object[]) actors[focusActorIndex])[3])[0])[1] == 7) {
            panelSide = 1;
        } else {
            panelSide = 2;
        }
        if (panelMode == 2) {
            // Actor index 8 maps to table entry 3, so focusActorIndex must be at least 8.
            panelData = (byte[]) panelDataTable[3 + focusActorIndex - 8];
            refreshPanel();
        } else {
            showPlayerInfo(((short[]) ((Object[]) ((Object[]) actors[focusActorIndex])[3])[0])[34], 5);
            // The slide restarts only when the side changed.
            if (previousSide != panelSide) {
                slideStep = 0;
                panelState = 0;
            }
        }
    }
}
