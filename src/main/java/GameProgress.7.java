import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by the drawing, road and update code. Screen x 176 is the
 * horizontal centre used by every projection here.
 */
public final class GameProgress extends Canvas implements Runnable {

    public static Graphics graphics;
    public static long endTime;
    public static int[][][] carStats;
    public static boolean bonusUnlocked;
    public static boolean keyLock;
    public static int timerB;
    public static int targetA;
    public static int targetB;
    public static byte phase;
    public static int boostTimer;
    public static boolean dusk;
    public static String currentLanguage;
    public static short[] sineTable;
    public static AnimPart firstMenu;
    public static boolean inputBlocked;
    public static short[][] charMaps;
    public static short[][] fontMetrics;
    public static int cameraY;
    public static int camHeight;
    public static int cameraX;
    public static int carX;
    public static int carY;
    public static int carAngle;
    public static int maxAngle;
    public static int lateralOffset;
    public static int prevSegment;
    public static int endAngle;
    public static int maxDistance;
    public static int clipLeft;
    public static int clipRight;
    public static int horizonY;
    public static int frameIndex;
    public static int roadTop;
    public static int frameCounter2;
    public static int fogDistance;
    public static int clipMaxX;
    public static int clipMinX;
    public static int lineWidth;
    public static int halfRoadWidth;
    public static byte laneCount;
    public static byte[] cooldowns;
    public static int segmentCount;
    public static byte[] segmentCurve;
    public static byte[] musicBuffer;
    public static byte[] effectBuffer;
    public static short[] roadMap;
    public static int firstSegment;
    public static int segmentCount2;
    public static int[] positions;
    public static int[] leftX;
    public static int[] nearY;
    public static int[] rightX;
    public static int[] hitX;
    public static int[] hitY;
    public static int[] hitW;
    public static int[] clipBottomRow;
    public static short[] sliceFlags;
    public static int clipBottom;
    public static int[] lapTimes;
    public static int[] bestTimes;
    public static int[] projW;
    public static int[] carScores;
    public static int[] carSpeeds;
    public static int[] carLanes;
    public static int signHeight;
    public static int[] spriteFlags;
    public static int[] carAngles;
    public static int[] carDistances;
    public static int[] carTimers;
    public static int[] carFlags;
    public static TrackData playerCar;
    public static TrackData[] entities;
    public static boolean raceOver;
    public static TrackData leadTrack;
    public static TrackData fxCar;
    public static TrackData[] crowdTracks;
    public static TrackData boss;
    public static TrackData[] bonusItems;
    public static byte carCount;
    public static byte leadRank;
    public static boolean racePaused;
    public static int finishStage;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int languageIdx;
    public static int dayLength;
    public static int pendingBonus;
    public static int screenState;

    /**
     * Draws text one glyph sprite at a time through firstMenu, so measuring also leaves firstMenu
     * on the last glyph measured. The flags use the Graphics anchor values: 8 right, 1 horizontal
     * centre, 32 bottom, 2 vertical centre.
     */
    public static final void drawWrappedText(byte[] text, int font, int x, int y, int flags) {
        short[] cm = charMaps[font];
        short[] fm = fontMetrics[font];
        int lineH = fm[1];
        int startX = x;
        int totalW = 0;
        firstMenu.reset(0);

        // This first pass finds the full block height (one fm[1] per newline) but measures only
        // the first line. Each later line is measured again when its newline is reached.
        for (int i = 0; i < text.length; i++) {
            int c = text[i] & 0xFF;
            if (c < cm.length) {
                if (c == 10) {
                    lineH += fm[1];
                } else if (lineH == fm[1]) {
                    if (c != 32 && cm[c] >= 0) {
                        firstMenu.setFrame(cm[c]);
                        totalW += firstMenu.width + fm[0];
                    } else {
                        totalW += fm[2];
                    }
                }
            }
        }

        if ((flags & 8) != 0) {
            // Right alignment moves back by one pixel less than the width, so the last pixel lands
            // on the anchor x.
            x -= totalW - 1;
        } else if ((flags & 1) != 0) {
            x -= totalW >> 1;
        }

        if ((flags & 32) != 0) {
            y -= lineH;
        } else if ((flags & 2) != 0) {
            y -= lineH >> 1;
        }

        for (int i = 0; i < text.length; i++) {
            int c = text[i] & 0xFF;
            // Codes past the end of the map are drawn as a space.
            if (c >= cm.length) {
                c = 32;
            }
            if (c == 10) {
                x = startX;
                totalW = 0;
                int j;
                // Measures just the line that follows this newline, so each line gets its own
                // alignment from startX.
                for (j = i + 1; j < text.length && (c = text[j] & 0xFF) != 10; j++) {
                    if (c != 32 && cm[c] >= 0) {
                        firstMenu.setFrame(cm[c]);
                        totalW += firstMenu.width + fm[0];
                    } else {
                        totalW += fm[2];
                    }
                }
                if ((flags & 8) != 0) {
                    x -= totalW - 1;
                } else if ((flags & 1) != 0) {
                    x -= totalW >> 1;
                }
                // Line spacing depends on the screen and, on screen 7, on the language.
                if (screenState == 7) {
                    if (languageIdx == 4) {
                        y += fm[1] + 10;
                    } else {
                        y += fm[1] + 2;
                    }
                } else if (screenState == 44) {
                    y += fm[1] + 10;
                } else {
                    y += fm[1] + 5;
                }
            } else if (cm[c] >= 0) {
                firstMenu.setFrame(cm[c]);
                // An apostrophe sits 2 pixels left and 4 pixels lower than other glyphs.
                if (text[i] == 39) {
                    firstMenu.setPosition(x - 2, y + 4);
                } else {
                    firstMenu.setPosition(x, y);
                }
                x += firstMenu.width + fm[0];
            } else {
                x += fm[2];
            }
        }
    }

    public static final Image createTextImage(String text, int font, int flags) {
        // Each char keeps only its low 8 bits. The array is one byte longer than the text, so that
        // last byte stays 0 unless a newline goes there.
        byte[] bytes = new byte[text.length() + 1];

        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) text.charAt(i);
        }

        if (screenState == 12 || screenState == 27 || screenState == 14 || screenState == 28
                || screenState == 29 || screenState == 13 || screenState == 15 || screenState == 16
                || screenState == 17 || screenState == 19 || screenState == 19 || screenState == 48
                || screenState == 26 || screenState == 34 || screenState == 45) {
            // The trailing newline adds one more line height to the rendered image.
            bytes[text.length()] = 0xA;
        }

        return renderTextImage(bytes, font, flags);
    }

    public static final Image renderTextImage(byte[] text, int font, int flags) {
        Image img = null;
        short[] cm = charMaps[font];
        short[] fm = fontMetrics[font];
        int lineH = fm[1];
        int lineW = 0;
        int maxW = 0;

        // On these screens the padding is pendingBonus plus 10. pendingBonus is cleared so it
        // applies to one image only.
        if (screenState == 10 || screenState == 12 || screenState == 5
                || screenState == 20 || screenState == 22 || screenState == 14
                || screenState == 16 || screenState == 18 || screenState == 19
                || screenState == 24 || screenState == 38 || screenState == 39
                || screenState == 40 || screenState == 41 || screenState == 48
                || screenState == 26 || screenState == 34) {
            lineH += pendingBonus;
            pendingBonus = 0;
            lineH += 10;
        }

        if (screenState == 28 || screenState == 29 || screenState == 30
                || screenState == 31 || screenState == 32 || screenState == 33) {
            lineH += 50;
        }

        int c;
        for (int i = 0; i < text.length; i++) {
            c = text[i] & 0xFF;
            if (c < cm.length) {
                if (c == 10) {
                    lineH += fm[1];
                    if (lineW > maxW) {
                        maxW = lineW;
                    }
                    lineW = 0;
                } else if (c != 32 && cm[c] >= 0) {
                    firstMenu.setFrame(cm[c]);
                    lineW += firstMenu.width + fm[0];
                } else {
                    lineW += fm[2];
                }
            }
        }

        if (lineW > maxW) {
            maxW = lineW;
        }

        // Text with no measurable width yields null instead of an image.
        int w = maxW;
        if (maxW <= 0) {
            return null;
        } else {
            // One pixel of margin in each direction. This matches the right alignment in
            // drawWrappedText, which moves back by width - 1.
            w++;
            lineH++;
            int dx = 0;
            int dy = 0;

            // The anchor is placed inside the image, so aligned text still starts at the image's
            // left/top edge. For example, with flag 8, dx = w.
            if ((flags & 8) != 0) {
                dx = w;
            } else if ((flags & 1) != 0) {
                dx = w >> 1;
            }

            if ((flags & 32) != 0) {
                dy = lineH;
            } else if ((flags & 2) != 0) {
                dy = lineH >> 1;
            }

            // drawWrappedText and fillClippedRect draw through the static graphics, so it is
            // pointed at the off-screen surface and put back afterwards.
            Graphics saved = graphics;
            Image surface = Image.createImage(w, lineH);
            int[] rgb = new int[w * lineH];
            graphics = surface.getGraphics();
            graphics.setColor(0xFFFF00FF);
            fillClippedRect(0, 0, w, lineH);
            drawWrappedText(text, font, dx, dy, flags);
            surface.getRGB(rgb, 0, w, 0, 0, w, lineH);
            // Compares against the colour the device actually stored, because reduced colour depth
            // may not keep 0xFF00FF exactly.
            c = graphics.getDisplayColor(0xFF00FF);

            // magenta background becomes transparent
            for (int i = 0; i < w * lineH; i++) {
                if ((rgb[i] & 0xFFFFFF) == c) {
                    // The alpha becomes 0, and createRGBImage with processAlpha true makes these
                    // pixels see-through.
                    rgb[i] = 0xFFFFFF;
                }
            }

            graphics = saved;
            img = Image.createRGBImage(rgb, w, lineH, true);
            return img;
        }
    }

    public static Image[][] carImages2;

    /**
     * Builds 8 road slices ahead of the camera, each 1000 units long. angleA is the accumulated
     * heading and angleB the slope relative to carY. Both wrap into [0, 1440).
     */
    public static final void buildRoad() {
        int startSeg = carAngle;
        int fraction = 0;
        // Starts with only the part of the current segment's curve still ahead. maxAngle is the
        // camera's position within the segment, from 0 to 999.
        fraction = segmentCurve[startSeg] * (1000 - maxAngle) / 1000;
        int angleA = 0;
        angleA = fraction + 360;

        if (dusk) {
            angleA -= 40;
        }

        while (angleA < 0) {
            angleA += 90 * 16;
        }
        while (angleA >= 90 * 16) {
            angleA -= 90 * 16;
        }

        int angleB = musicBuffer[startSeg];
        angleB -= carY;

        while (angleB < 0) {
            angleB += 90 * 16;
        }
        while (angleB >= 90 * 16) {
            angleB -= 90 * 16;
        }

        int left = lateralOffset * -1;
        int top = maxAngle * -1;
        int right = 0;

        if (inputBlocked) {
            right = camHeight * -1 + 100;
        } else {
            right = camHeight * -1;
        }

        firstSegment = startSeg;
        segmentCount2 = 0;

        for (int j = 0; j < 8; j++) {
            sliceFlags[j] = 0;
            // The +360 is a quarter turn, so the table is read as a cosine. Because 360 + angle is
            // not wrapped, the index reaches (1799 << 11) / 1440 = 2558, so sineTable must have at
            // least 2559 entries.
            int dx = sineTable[(360 + angleA << 11) / (90 * 16)] * 2 * 1000 >> 12;
            int dy = (sineTable[(angleA << 11) / (90 * 16)] * 2
                    * (sineTable[(360 + angleB << 11) / (90 * 16)] * 2) >> 12) * 1000 >> 12;
            int dz = sineTable[(angleB << 11) / (90 * 16)] * 2 * 1000 >> 12;
            int n1 = top;
            int n2 = top + dy;
            int w1 = halfRoadWidth << 1;
            int w2 = halfRoadWidth << 1;
            int l1 = left - halfRoadWidth;
            int l2 = l1 + dx;
            int r1 = right;
            int r2 = right + dz;

            // A slice whose far end lies before the near plane maxDistance is not projected.
            // drawRoad skips it by the same test.
            if (n2 >= maxDistance) {
                // Clips the near end to the near plane by linear interpolation.
                if (n1 < maxDistance) {
                    l1 = l1 + (l2 - l1) * (maxDistance - n1) / (n2 - n1);
                    r1 = r1 + (r2 - r1) * (maxDistance - n1) / (n2 - n1);
                    n1 = maxDistance;
                }

                // Perspective uses 16.16 fixed point. Screen y = horizonY - height × cameraY /
                // depth.
                int scale = (cameraY << 16) / n1;
                int proj1Y = horizonY - (r1 * scale >> 16);
                int proj1X = 176 + (l1 * scale >> 16);
                int proj1W = w1 * scale >> 16;

                scale = (cameraY << 16) / n2;
                int proj2Y = horizonY - (r2 * scale >> 16);
                int proj2X = 176 + (l2 * scale >> 16);
                int proj2W = w2 * scale >> 16;

                if (lineWidth == 2) {
                    // With 2-pixel rows, y is rounded up to even. For example, 7 becomes 8 and 8
                    // stays 8.
                    proj1Y = proj1Y + 1 & -2;
                    proj2Y = proj2Y + 1 & -2;
                }

                lapTimes[j] = proj1X;
                bestTimes[j] = proj1Y;
                projW[j] = proj1W;
                carScores[j] = proj2X;
                carSpeeds[j] = proj2Y;
                carLanes[j] = proj2W;
            }

            positions[j] = startSeg;
            leftX[j] = left;
            nearY[j] = top;
            rightX[j] = right;
            hitX[j] = dx;
            hitY[j] = dy;
            hitW[j] = dz;
            segmentCount2++;
            startSeg++;

            // The segment wraps before its curve and height are read for the next slice.
            if (startSeg >= segmentCount) {
                startSeg = 0;
            }

            left += dx;
            top += dy;
            right += dz;
            angleA += segmentCurve[startSeg];
            angleB = musicBuffer[startSeg];
            angleB -= carY;

            while (angleA < 0) {
                angleA += 90 * 16;
            }
            while (angleA >= 90 * 16) {
                angleA -= 90 * 16;
            }
            while (angleB < 0) {
                angleB += 90 * 16;
            }
            while (angleB >= 90 * 16) {
                angleB -= 90 * 16;
            }
        }
    }

    public static final void drawRoad() {
        int s = carAngle;
        int y2 = 356;
        clipBottom = 356;
        graphics.setColor(0xFF0000);
        setFullClip();

        // Walks the slices from near to far. clipBottom is the highest row drawn so far, so
        // farther road hidden behind a crest is not drawn.
        for (int i = 0; i < 8; i++) {
            int h = nearY[i] + hitY[i];
            if (h < maxDistance) {
                s++;
                if (s >= segmentCount) {
                    s = 0;
                    continue;
                }
                continue;
            }

            clipBottomRow[i] = y2;
            int x1 = lapTimes[i]; // proj1X
            int y1 = bestTimes[i]; // proj1Y
            int w1 = projW[i]; // proj1W
            int x2 = carScores[i]; // proj2X
            int y2p = carSpeeds[i]; // proj2Y
            int w2 = carLanes[i]; // proj2W

            if (y1 >= clipLeft && y2p <= clipRight) {
                int clipTo = y1;
                int fy2 = y2p;
                int deltaX = x2 - x1;
                int deltaW = w2 - w1;

                // The far end sits lower on screen than the near end, so the slice is hidden. Only
                // the occlusion row is updated.
                if (clipTo < fy2) {
                    if (clipTo < y2) {
                        clipTo++;
                        y2 = clipTo;
                    }
                    clipBottomRow[i] = y2;
                } else if (clipTo >= fy2) {
                    int y = clipTo;
                    if (y >= clipBottom) {
                        y = clipBottom - lineWidth;
                    }
                    if (y >= clipRight) {
                        y = clipRight - lineWidth;
                    }

                    if (fy2 < clipLeft) {
                        fy2 = clipLeft;
                    }

                    if (y >= fy2) {
                        // The divisor is negative (fy2 ≤ clipTo), so cx -= stepX moves toward the
                        // far end. The -1 keeps the divisor nonzero when both ends share a row.
                        // Example: clipTo 300, fy2 280 gives a divisor of -21.
                        int stepX = (deltaX << 16) / (fy2 - clipTo - 1);
                        int stepW = (deltaW << 16) / (fy2 - clipTo - 1);
                        // Starts the interpolation at the clamped row y, not at the near end.
                        int cx = (x1 << 16) + (y - clipTo) * stepX;
                        int cw = (w1 << 16) + (y - clipTo) * stepW;

                        if (lineWidth == 2) {
                            stepX <<= 1;
                            stepW <<= 1;
                        }

                        if (i < 12) {
                            // Alternating segments use alternate strip images.
                            Image[] imgs = carImages2[s & 1];
                            while (y >= fy2) {
                                int iw = cw >> 16;
                                if (iw >= clipMinX && iw <= clipMaxX) {
                                    int rel = iw - clipMinX;
                                    // There is one strip image for every 12 pixels of width above
                                    // clipMinX.
                                    int widx = rel / 12;
                                    int bxLimit = imgs[widx].getWidth();
                                    int proj = bxLimit - iw;
                                    int bx = (cx >> 16) - (proj >> 1);
                                    // Shifts the strip in proportion to the lateral offset across
                                    // the full road width.
                                    bx = bx - proj * lateralOffset / (halfRoadWidth << 1);

                                    // Bit 16 draws only the middle half of the strip. Anchor 20 is
                                    // TOP|LEFT.
                                    if ((effectBuffer[s] & 16) != 0) {
                                        drawClippedRegion(imgs[widx], bxLimit >> 2, 0, bxLimit >> 1, lineWidth, 0,
                                                bx + (bxLimit >> 2), y, 20);
                                    } else {
                                        drawImage(imgs[widx], bx, y, 20);
                                    }
                                }

                                y -= lineWidth;
                                cx -= stepX;
                                cw -= stepW;
                            }
                            clipBottom = y + lineWidth;
                        } else {
                            clipBottom = fy2;
                        }
                    }
                }
            }

            s++;
            if (s >= segmentCount) {
                s = 0;
            }
        }

        setFullClip();
    }

    public static final void updateFrame(int delta) {
        for (int i = 0; i < laneCount; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i] -= delta;
            }
        }

        for (int i = 0; i < entities.length; i++) {
            entities[i].updateEntity(delta);
        }

        int i;

        // Movement is updated before any collisions are checked.
        playerCar.updatePlayer(delta);

        for (int j = 0; j < crowdTracks.length; j++) {
            crowdTracks[j].updateRival(delta);
        }

        leadTrack.updateLeader(delta);
        fxCar.updateEffect(delta);

        // While the player is in state 9, no interactions are checked.
        if (playerCar.state == 9) {
            i = 1;
        } else {
            i = 0;
        }

        if (i == 0) {
            for (int j = 0; j < bonusItems.length; j++) {
                if (bonusItems[j].active) {
                    bonusItems[j].interact(playerCar, delta);
                }
            }
        }

        if (i == 0) {
            for (int j = 0; j < crowdTracks.length; j++) {
                if (crowdTracks[j].active) {
                    if (crowdTracks[j].getHealth() > 0) {
                        crowdTracks[j].drive(delta);
                    }
                    if (crowdTracks[j].getHealth() > 0) {
                        crowdTracks[j].interact(playerCar, delta);
                    }
                    crowdTracks[j].advance(delta);
                }
            }
        }

        if (i == 0) {
            for (int j = 0; j < entities.length; j++) {
                if (entities[j].active) {
                    entities[j].interact(playerCar, delta);
                    entities[j].advance(delta);
                }
            }
        }

        if (!racePaused) {
            boss.updateBoss(delta);
        }

        if (!racePaused && phase <= finishStage) {
            playerCar.drive(delta);
            playerCar.advance(delta);
        }

        // The state is read again because the boss and the player's own update may have changed
        // it.
        if (playerCar.state == 9) {
            i = 1;
        } else {
            i = 0;
        }

        if (i == 0 && leadTrack.active) {
            if (leadTrack.getHealth() > 0) {
                leadTrack.drive(delta);
            }
            if (leadTrack.getHealth() > 0) {
                leadTrack.interact(playerCar, delta);
            }
            leadTrack.advance(delta);
        }

        if (phase <= finishStage) {
            int result = 0;
            int active = 0;
            int countM2 = 0;

            // Cars with a positive [4] get consecutive ranks in [6]. Those marked -2 keep the
            // mark, and cars without [4] get -1.
            for (int j = 0; j < carCount; j++) {
                if (TrackData.carParams[j][4] > 0) {
                    active++;
                    if (TrackData.carParams[j][6] == -2) {
                        countM2++;
                    } else {
                        TrackData.carParams[j][6] = result;
                        result++;
                    }
                } else {
                    TrackData.carParams[j][6] = -1;
                }
            }

            leadRank = -1;

            // Only the first two crowd tracks are ranked, so crowdTracks needs at least two
            // entries. A rival with remaining() < 0 pushes every car from its rank back by one,
            // and leadRank becomes the best such rank.
            for (int j = 0; j < 2; j++) {
                if (crowdTracks[j].active && crowdTracks[j].carIndex >= 0
                        && crowdTracks[j].getHealth() > 0 && crowdTracks[j].remaining() < 0) {
                    int rank = TrackData.carParams[crowdTracks[j].carIndex][6];
                    if (leadRank == -1 || leadRank > rank) {
                        leadRank = (byte) rank;
                    }

                    TrackData.carParams[crowdTracks[j].carIndex][6]++;
                    if (TrackData.carParams[crowdTracks[j].carIndex][6] > carCount) {
                        System.out.println("INVALID RANK FOR ENEMY ! " + TrackData.carParams[crowdTracks[j].carIndex][6]);
                        int dummy = 0;
                    }
                }
            }

            // When no rival is ahead, the rank is 0 if no ranked active car exists. Otherwise it
            // is one past the worst rival rank, or the count of active unmarked cars when no rival
            // qualifies.
            if (leadRank == -1) {
                int k;
                for (k = 0; k < carCount; k++) {
                    if (TrackData.carParams[k][6] >= 0 && TrackData.carParams[k][4] > 0) {
                        break;
                    }
                }

                if (k == carCount) {
                    leadRank = 0;
                } else {
                    int max = -1;
                    for (int j = 0; j < 2; j++) {
                        if (crowdTracks[j].active && crowdTracks[j].carIndex >= 0
                                && crowdTracks[j].getHealth() > 0) {
                            int rank = TrackData.carParams[crowdTracks[j].carIndex][6];
                            if (rank > max) {
                                max = rank;
                            }
                        }
                    }

                    if (max == -1) {
                        leadRank = (byte) (active - countM2);
                    } else {
                        leadRank = (byte) (max + 1);
                    }
                }
            }

            // The race ends only when the leader is inactive and either no car is active or the
            // rank is 0.
            if (!leadTrack.active && (active <= 0 || leadRank == 0)) {
                raceOver = true;
            }
        }

        updateShake(delta);
        clipLeft = 74;
        clipRight = 356;
        horizonY = 230 + (frameCounter2 >> 1) + cameraOffsetY;
        cameraX = 630 + cameraOffsetX;

        prevSegment = carAngle;
        endAngle = maxAngle;
        carAngle = playerCar.segment;
        // The camera sits cameraX units behind the player. If that falls before the segment start,
        // it steps back one segment. For example, offset 200 with cameraX 630 gives 570 in the
        // previous segment.
        maxAngle = playerCar.offset - cameraX;
        if (maxAngle < 0) {
            maxAngle += 1000;
            carAngle--;
            if (carAngle < 0) {
                carAngle += segmentCount;
            }
        }

        lateralOffset = playerCar.lateral;
        int prev = carAngle - 1;
        if (prev < 0) {
            prev += segmentCount;
        }

        int segDiff = musicBuffer[carAngle] - musicBuffer[prev];
        // Interpolates the height between the previous and current segment. For example, 10 and 30
        // at maxAngle 500 gives 20.
        carY = (segDiff * maxAngle / 1000) + musicBuffer[prev];

        int t = carY * dayLength / 720;
        roadTop = 100 + (frameCounter2 << 1) + (computeCurve(t) * 128 >> 16);

        int delta1;
        // Within one segment, only the curve covered since the last frame is applied. After
        // crossing a boundary, the rest of the old segment and the part of the new one are
        // applied, which assumes at most one boundary per frame.
        if (prevSegment == carAngle) {
            delta1 = segmentCurve[prevSegment] * 16 * (maxAngle - endAngle) / 1000;
            carX -= delta1;
        } else {
            delta1 = segmentCurve[prevSegment] * 16 * (1000 - endAngle) / 1000;
            carX -= delta1;
            delta1 = segmentCurve[carAngle] * 16 * maxAngle / 1000;
            carX -= delta1;
        }

        // Wraps the heading to a range of 0 to 5760. Because the check uses >, 5760 itself is
        // kept.
        while (carX < 0) {
            carX += 360 * 16;
        }
        while (carX > 360 * 16) {
            carX -= 360 * 16;
        }

        // Maps the heading to a 352-pixel scroll. For example, carX 2880 gives 176.
        frameIndex = 352 * carX / (360 * 16);

        while (frameIndex < 0) {
            frameIndex += 352;
        }
        while (frameIndex > 352) {
            frameIndex -= 352;
        }
    }

    public static final void projectSprites() {
        // Works from far to near over the slices built by buildRoad.
        for (int i = segmentCount2 - 1; i >= 0; i--) {
            int fog;
            spriteFlags[i] = 0;
            int tile = roadMap[positions[i]];

            // Only tiles 4096 and 4097 carry a sprite. Their low bit selects flag 1 or 2.
            if (tile != 4096) {
                if (tile != 4097) {
                    continue;
                }
            }

            int bl = leftX[i] + (-1) * halfRoadWidth;
            int br = leftX[i] + halfRoadWidth;
            int dl = rightX[i] + 0;
            int dr = rightX[i] + signHeight;

            int dist = nearY[i];
            // Slices at depth 500 or less get no sprite.
            if (dist > 500) {
                spriteFlags[i] = (tile & 1) + 1;
                if (dist >= fogDistance) {
                    // Fog rises linearly from fogDistance to 8000. For example, fogDistance 4000
                    // and depth 6000 give 127. Depths past 8000 give values above 255.
                    fog = (dist - fogDistance) * 255 / (8000 - fogDistance);
                } else {
                    fog = 0;
                }

                spriteFlags[i] |= fog << 8;
                int scale = (cameraY << 16) / dist;

                carAngles[i] = 176 + (bl * scale >> 16);
                carDistances[i] = 176 + (br * scale >> 16);
                carTimers[i] = horizonY - (dl * scale >> 16);
                carFlags[i] = horizonY - (dr * scale >> 16);
            }
        }
    }

}
