import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the road view. drawTrack works only on the static fields below, so they must
 * all be filled, graphics included, before it runs.
 */
public final class GameProgress extends Canvas implements Runnable {
    // Joins two byte strings with a single space (32) between them.
    public static final byte[] joinWithSpace(byte[] first, byte[] second) {
        // The result length is both lengths plus one, with the space at index first.length. For
        // example, lengths 3 and 2 give 6 bytes with the space at index 3, and two empty inputs
        // give the single byte 32. A null argument throws NullPointerException.
        byte[] joined = new byte[first.length + second.length + 1];
        for (int index = 0; index < first.length; index++) {
            joined[index] = first[index];
        }

        joined[first.length] = 32;
        for (int index = first.length + 1; index < first.length + second.length + 1; index++) {
            joined[index] = second[index - (first.length + 1)];
        }

        return joined;
    }

    public static final void drawTrack() {
        // For example, leftX[3] 150 and leftX[0] 100 give 5. leftX needs at least four entries.
        opponentOffsetX = (leftX[3] - leftX[0]) / 10;

        // Segments are drawn from the highest index down to 0, so each lower index paints over the
        // higher ones.
        for (int i = segmentCount2 - 1; i >= 0; i--) {

            setFullClip();
            // Each segment's drawing is limited to rows between clipLeft and clipBottomRow[i].
            clipRegion(0, clipLeft, 352, clipBottomRow[i] - clipLeft);

            // Checkered band across the road on segments at position 0
            if (positions[i] == 0 && nearY[i] > 500) {
                // Requiring nearY above 500 also keeps the division below away from zero.
                int bandLeft = -roadWidth + leftX[i];
                int bandRight = roadWidth + leftX[i];

                int startDepth = rightX[i] + 500;
                int endDepth = rightX[i] + 800;
                // This is a 16.16 fixed-point projection. For example, cameraY 100 and depth 1000
                // give a scale of 6553, so x 500 lands at 176 + 49 = 225, where 176 is the centre
                // of the 352-wide view. cameraY must stay below 32768, or the shift overflows.
                int scale1 = (cameraY << 16) / nearY[i];
                int leftScreenX = 176 + ((bandLeft * scale1) >> 16);
                int rightScreenX = 176 + ((bandRight * scale1) >> 16);

                int startScreenY = horizonY - ((startDepth * scale1) >> 16);
                int endScreenY = horizonY - ((endDepth * scale1) >> 16);

                for (int streak = 0; streak < 2; streak++) {

                    // The two rows start on opposite colours, which makes a checkerboard.
                    int flip = streak & 1;
                    for (int checker = 0; checker < 9; checker++) {
                        if (flip == 0) graphics.setColor(0x00000000);
                        else graphics.setColor(0xFFFFFF);

                        // Only the vertical lift differs: 60 rows in screen state 48, and 20
                        // otherwise.
                        if (screenState == 48) {

                            fillClippedRect(leftScreenX + ((rightScreenX - leftScreenX) * checker >> 3),
                                    (endScreenY + ((startScreenY - endScreenY) * streak >> 1)) - 60,
                                    (rightScreenX - leftScreenX) >> 3, (startScreenY - endScreenY) >> 1);
                        } else {

                            fillClippedRect(leftScreenX + ((rightScreenX - leftScreenX) * checker >> 3),
                                    (endScreenY + ((startScreenY - endScreenY) * streak >> 1)) - 20,
                                    (rightScreenX - leftScreenX) >> 3, (startScreenY - endScreenY) >> 1);
                        }

                        // Because + binds before &, this toggles between 0 and 1.
                        flip = flip + 1 & 1;
                    }
                }
            }

            short[] strip;

            // Roadside objects made of coloured rectangles, triangles and lines
            short tile2;
            // In the tile layout, the top four bits pick the kind: 0x5000 is a shape group, 0x2000
            // a block and 0x3000 a sprite. Bit 11 mirrors the object to the other side, and the
            // low 11 bits index the tables. Odd positions on segments with carRanks bits set draw
            // group 0 instead.
            if (((tile2 = roadMap[positions[i]]) & 61440) == 20480 ||

                    (carRanks[i] & 3) != 0 && (positions[i] & 1) == 1) {
                // Only segments 1 to 14 draw shapes. Type 4 reads i + 1 and type 2 reads up to i +
                // 3.
                if (i != 0 && i < 15) {
                    int object1Dir = tile2 & 2048;
                    int object1Type = tile2 & 2047;

                    if ((carRanks[i] & 3) != 0) {
                        object1Type = 0;
                    }

                    int fogInterp;
                    if ((fogInterp = nearY[i]) >= fogDistance) {
                        // Fog strength grows linearly from fogDistance to depth 8000. For example,
                        // fogDistance 4000 and nearY 6000 give 2000 * 255 / 4000 = 127.
                        // fogDistance must not be 8000, and depths past 8000 give values above
                        // 255.
                        fogInterp = (fogInterp - fogDistance) * 255 / (8000 - fogDistance);

                    } else fogInterp = 0;

                    int currentFogValue = 0;

                    if (nearY[i] > 500) {

                        for (int poly = 0; poly < groupSizes[object1Type]; poly++) {
                            // Entry type 0 only sets the colour, and the following shapes in the
                            // group use it. A colour entry must therefore come before the shapes
                            // it paints; the colour restarts at 0 for each segment.
                            if ((strip = animTiles[object1Type][poly])[0] == 0) {

                                currentFogValue = (strip[3] + (strip[2] << 8) + (strip[1] << 16));
                                if (fogInterp != 0) currentFogValue = blendColors(colorCurb, currentFogValue,
                                        fogInterp);

                            } else if (strip[0] == 1) {
                                int x1;
                                int x2;
                                if (object1Dir != 0) {

                                    x1 = -strip[1] - strip[3] + leftX[i];
                                    x2 = -strip[1] + leftX[i];
                                } else {

                                    x1 = strip[1] + leftX[i];
                                    x2 = strip[1] + strip[3] + leftX[i];
                                }
                                int z1 = strip[2] + rightX[i];
                                int z2 = strip[2] + strip[4] + rightX[i];

                                // A zero depth would divide by zero, so the rectangle is skipped.
                                if (nearY[i] == 0) continue;
                                int scale1 = (cameraY << 16) / nearY[i];

                                int screenX1 = 176 + ((x1 * scale1) >> 16);
                                int screenX2 = 176 + ((x2 * scale1) >> 16);
                                int screenY1 = horizonY - ((z1 * scale1) >> 16);
                                int screenY2 = horizonY - ((z2 * scale1) >> 16);

                                graphics.setColor(currentFogValue);
                                fillClippedRect(screenX1, screenY2, screenX2 - screenX1, screenY1 - screenY2);

                            } else if (strip[0] == 2) {

                                short y6 = strip[2];
                                short y5 = strip[4];
                                short y4 = strip[6];

                                // Top two bits pick a segment relative to the current one
                                int seg1 = y6 >> 14;
                                if (seg1 < 0)
                                    seg1 = 4 + seg1;
                                seg1 += i;
                                // Only the low 13 bits are the height; bit 13 is ignored.
                                int y1 = y6 & 8191;
                                int seg2 = y5 >> 14;

                                if (seg2 < 0)
                                    seg2 = 4 + seg2;

                                seg2 += i;

                                int y2 = y5 & 8191;
                                int seg3 = y4 >> 14;
                                if (seg3 < 0)
                                    seg3 = 4 + seg3;
                                seg3 += i;

                                int y3 = y4 & 8191;
                                int x1, x2, x3;
                                if (object1Dir != 0) {

                                    x1 = -strip[1] + leftX[seg1];
                                    x2 = -strip[3] + leftX[seg2];
                                    x3 = -strip[5] + leftX[seg3];
                                } else {

                                    x1 = strip[1] + leftX[seg1];
                                    x2 = strip[3] + leftX[seg2];
                                    x3 = strip[5] + leftX[seg3];
                                }

                                if (nearY[seg2] == 0 || nearY[seg1] == 0 || nearY[seg3] == 0)
                                    continue;

                                int scale1 = (cameraY << 16) / nearY[seg1];
                                int scale2 = (cameraY << 16) / nearY[seg2];
                                int scale3 = (cameraY << 16) / nearY[seg3];

                                int screenX1 = 176 + ((x1 * scale1) >> 16);
                                int screenX2 = 176 + ((x2 * scale2) >> 16);
                                int screenX3 = 176 + ((x3 * scale3) >> 16);

                                int screenY1 = horizonY - (((y1 + rightX[seg1]) * scale1) >> 16);
                                int screenY2 = horizonY - (((y2 + rightX[seg2]) * scale2) >> 16);
                                int screenY3 = horizonY - (((y3 + rightX[seg3]) * scale3) >> 16);

                                graphics.setColor(currentFogValue);
                                fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);

                            } else if (strip[0] == 3) {
                                int x1, x2;

                                int seg1 = i;
                                int seg2 = i;

                                int y1 = strip[2];
                                int y2 = strip[4];

                                // Bit 15 set means the point lies on the next segment
                                if ((y1 & 32768) != 0) {

                                    seg1++;
                                    // y1 is sign-extended from a short, so adding 32768 clears the
                                    // flag bit. For example, raw 0x8064 reads as -32668 and
                                    // becomes 100.
                                    y1 = 32768 + y1;
                                }
                                if ((y2 & 32768) != 0) {

                                    seg2++;
                                    y2 = 32768 + y2;
                                }

                                if (object1Dir != 0) {

                                    x1 = -strip[1] + leftX[seg1];
                                    x2 = -strip[3] + leftX[seg2];
                                } else {

                                    x1 = strip[1] + leftX[seg1];
                                    x2 = strip[3] + leftX[seg2];
                                }

                                if (nearY[seg1] == 0 || nearY[seg2] == 0) continue;
                                int scale1 = (cameraY << 16) / nearY[seg1];
                                int scale2 = (cameraY << 16) / nearY[seg2];

                                int screenX1 = 176 + ((x1 * scale1) >> 16);
                                int screenX2 = 176 + ((x2 * scale2) >> 16);
                                int screenY1 = horizonY - (((y1 + rightX[seg1]) * scale1) >> 16);
                                int screenY2 = horizonY - (((y2 + rightX[seg2]) * scale2) >> 16);

                                graphics.setColor(currentFogValue);

                                graphics.drawLine(screenX1, screenY1, screenX2, screenY2);

                            } else if (strip[0] == 4) {
                                int type = strip[1];
                                short gap = strip[2];

                                if (object1Dir != 0) {

                                    // Mirroring swaps bits 0 and 1, so a right wedge becomes a
                                    // left wedge; 3 stays 3.
                                    type = (type & 1) << 1 | (type & 2) >> 1;
                                }

                                if (nearY[i] == 0 || nearY[i + 1] == 0) continue;
                                int scale1 = (cameraY << 16) / nearY[i];
                                int scale2 = (cameraY << 16) / nearY[i + 1];

                                int screenY1 = horizonY - (rightX[i] * scale1 >> 16);
                                int screenY2 = horizonY - (rightX[i + 1] * scale2 >> 16);

                                graphics.setColor(currentFogValue);
                                if ((type & 1) != 0) {
                                    int x1 = 176 + ((gap + leftX[i]) * scale1 >> 16);
                                    int x2 = 176 + ((gap + leftX[i + 1]) * scale2 >> 16);
                                    // x3 is the outer of the two edge points. The triangle covers
                                    // the slant between them, and the rectangle fills from x3 to
                                    // the right screen edge at 352.
                                    int x3 = x1 > x2 ? x1 : x2;
                                    int y3 = x1 > x2 ? screenY2 : screenY1;
                                    fillTriangle(x2, screenY2, x3, y3, x1, screenY1);
                                    fillClippedRect(x3, screenY2, 352 - x3, screenY1 - screenY2);
                                }
                                if ((type & 2) != 0) {
                                    int x1 = 176 + ((-gap + leftX[i]) * scale1 >> 16);
                                    int x2 = 176 + ((-gap + leftX[i + 1]) * scale2 >> 16);
                                    // This mirrors the case above and fills to the left screen
                                    // edge at 0.
                                    int x3 = x1 < x2 ? x1 : x2;

                                    int y3 = x1 < x2 ? screenY2 : screenY1;
                                    fillTriangle(x2, screenY2, x3, y3, x1, screenY1);

                                    fillClippedRect(0, screenY2, x3 - 0, screenY1 - screenY2);
                                }
                            }
                        }
                    }
                }
            }

            // Roadside blocks drawn with a side face and a front face
            if (((tile2 = roadMap[positions[i]]) & 61440) == 8192) {

                int surface = tile2 & 2048;

                int object1Type = tile2 & 2047;

                // Mirroring negates both the distance from the centre line and the block width,
                // which puts the block on the other side.
                int backTypeBackWidth = roadWidth + lightLevel;
                int objectHeight = paletteKeys[object1Type];

                if (surface != 0) {

                    backTypeBackWidth *= -1;
                    objectHeight *= -1;
                }

                int x1 = backTypeBackWidth + leftX[i];
                int x2 = backTypeBackWidth + objectHeight + leftX[i];

                int z1 = 0 + rightX[i];
                int z2 = paletteValues[object1Type] + rightX[i];

                int tile2Fade = 0;
                int z;
                if ((z = nearY[i]) >= fogDistance) {
                    tile2Fade = (z - fogDistance) * 255 / (8000 - fogDistance);

                }

                if (z > 500) {
                    int scale = (cameraY << 16) / z;

                    int screenX1 = 176 + ((x1 * scale) >> 16);
                    int screenX2 = 176 + ((x2 * scale) >> 16);
                    int screenY1 = horizonY - ((z1 * scale) >> 16);
                    int screenY2 = horizonY - ((z2 * scale) >> 16);

                    int skidX1 = (x1 + hitX[i]);
                    int skidY1 = z1 + hitW[i];
                    int skidY2 = z2 + hitW[i];

                    // The back face is projected at its own depth z + hitY[i] and shifted by hitX
                    // and hitW.
                    scale = (cameraY << 16) / (z + hitY[i]);

                    int hitScreenX1 = 176 + ((skidX1 * scale) >> 16);

                    int hitScreenY1 = horizonY - ((skidY1 * scale) >> 16);
                    int hitScreenY2 = horizonY - ((skidY2 * scale) >> 16);

                    // The order of the front edges decides which side face shows. One side uses
                    // white with colorShadeC, the other black with colorShadeB, and the front face
                    // always uses black with colorShadeA.
                    if (screenX1 <= screenX2) {
                        int r = 255;
                        int g = 255;
                        int b = 255;

                        int shade = blendColors(objectColors[object1Type], (r << 16) + (g << 8) + b, colorShadeC);

                        if (tile2Fade != 0) shade = blendColors(colorCurb, shade, tile2Fade);
                        graphics.setColor(shade);
                        int triX1 = hitScreenX1, triY1 = hitScreenY2;
                        int triX2 = screenX1, triY2 = screenY2;
                        int triX3 = screenX1, triY3 = hitScreenY2;
                        fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);

                        triX1 = hitScreenX1;
                        triY1 = hitScreenY1;
                        triX2 = screenX1;
                        triY2 = screenY1;
                        triX3 = screenX1;
                        triY3 = hitScreenY1;
                        fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);

                        fillClippedRect(hitScreenX1, hitScreenY2, screenX1 - hitScreenX1, hitScreenY1 - hitScreenY2);

                        r = 0;
                        g = 0;
                        b = 0;

                        shade = blendColors(objectColors[object1Type], (r << 16) + (g << 8) + b, colorShadeA);

                        if (tile2Fade != 0) shade = blendColors(colorCurb, shade, tile2Fade);
                        graphics.setColor(shade);
                        fillClippedRect(screenX1, screenY2, screenX2 - screenX1, screenY1 - screenY2);
                    } else {
                        int r = 0;
                        int g = 0;
                        int b = 0;
                        int shade = blendColors(objectColors[object1Type], (r << 16) + (g << 8) + b, colorShadeB);

                        if (tile2Fade != 0) shade = blendColors(colorCurb, shade, tile2Fade);
                        graphics.setColor(shade);

                        int triX1 = screenX1, triY1 = screenY2;
                        int triX2 = hitScreenX1, triY2 = hitScreenY2;
                        int triX3 = screenX1, triY3 = hitScreenY2;
                        fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);

                        triX1 = screenX1;
                        triY1 = screenY1;
                        triX2 = hitScreenX1;
                        triY2 = hitScreenY1;
                        triX3 = screenX1;
                        triY3 = hitScreenY1;
                        fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);

                        fillClippedRect(screenX1, hitScreenY2, hitScreenX1 - screenX1 + 1, hitScreenY1 - hitScreenY2);

                        r = 0;
                        g = 0;
                        b = 0;

                        shade = blendColors(objectColors[object1Type], (r << 16) + (g << 8) + b, colorShadeA);

                        if (tile2Fade != 0) shade = blendColors(colorCurb, shade, tile2Fade);
                        graphics.setColor(shade);
                        fillClippedRect(screenX2, screenY2, screenX1 - screenX2, screenY1 - screenY2);
                    }
                }
            } else if ((carRanks[i] & 3) == 2) {
                int startLeft = carAngles[i];
                int startRight = carDistances[i];
                int startTop = carTimers[i];
                int startBottom = carFlags[i];
                int color;
                int altColor;
                // Even and odd positions alternate between two colour pairs, which gives stripes.
                if ((positions[i] & 1) == 0) {

                    color = colorA;
                    altColor = colorB;
                } else {

                    color = colorC;
                    altColor = colorD;
                }

                int fadeStrength;
                // Bits 8..15 of carRanks hold a fade strength; 0 skips the blend.
                if ((fadeStrength = (carRanks[i] >> 8 & 255)) != 0) {
                    color = blendColors(colorCurb, color, fadeStrength);
                    altColor = blendColors(colorCurb, altColor, fadeStrength);
                }

                graphics.setColor(color);

                // When the previous segment also has a band, this band joins it from that
                // segment's bottom edge. Otherwise it reaches up to clipLeft.
                if (i > 0 && carRanks[i - 1] != 0) {

                    int startLeft2 = carAngles[i - 1];
                    int startRight2 = carDistances[i - 1];
                    int startBottom2 = carFlags[i - 1];
                    fillClippedRect(
                            startLeft2,
                            startBottom2,
                            (startLeft - startLeft2),
                            startTop - startBottom2);

                    fillClippedRect(
                            startRight,
                            startBottom2,
                            (startRight2 - startRight),
                            startTop - startBottom2);

                    graphics.setColor(altColor);
                    fillClippedRect(
                            startLeft,
                            startBottom2,
                            (startRight - startLeft),
                            startBottom - startBottom2);
                } else {

                    fillClippedRect(
                            0,
                            clipLeft,
                            startLeft,
                            startTop - clipLeft);

                    fillClippedRect(
                            startRight,
                            clipLeft,
                            352 - startRight,
                            startTop - clipLeft);

                    graphics.setColor(altColor);

                    fillClippedRect(
                            startLeft,
                            clipLeft,
                            (startRight - startLeft),
                            startBottom - clipLeft);
                }

            } else if ((carRanks[i] & 3) == 1) {

                int leftJump = carAngles[i];
                int rightJumpEnd = carDistances[i];
                int leftJumpTop = carTimers[i];
                int rightJumpTop = carFlags[i];

                // The band flares out on each side by curveFactor per mille of its width. For
                // example, width 100 and curveFactor 250 give 25 pixels per side. curveScaleDen
                // must not be zero.
                int leftJumpStartX = leftJump - ((rightJumpEnd - leftJump) * curveFactor / 1000);
                int rightJumpStartX = rightJumpEnd + ((rightJumpEnd - leftJump) * curveFactor / 1000);
                int leftJumpStartY = leftJumpTop - (leftJumpTop - rightJumpTop) * curveScaleNum / curveScaleDen;
                int color = colorE;

                int fadeStrength;
                if ((fadeStrength = (carRanks[i] >> 8 & 255)) != 0) {
                    color = blendColors(colorCurb, color, fadeStrength);
                }

                graphics.setColor(color);

                fillClippedRect(
                        leftJumpStartX,
                        leftJumpStartY,
                        (leftJump - leftJumpStartX),
                        leftJumpTop - leftJumpStartY);
                fillClippedRect(
                        rightJumpEnd,
                        leftJumpStartY,
                        (rightJumpStartX - rightJumpEnd),
                        leftJumpTop - leftJumpStartY);

                fillClippedRect(
                        leftJump,
                        leftJumpStartY,
                        (rightJumpEnd - leftJump),
                        rightJumpTop - leftJumpStartY);
            }
            // The clip is lifted so that objects on this segment are not cut at its bottom row.
            setFullClip();

            // Objects standing on this segment; the low 12 bits give the kind, the high bits the index
            if (laneFlags[i] > 0) {
                // This continue skips the rest of the pass, including the sprite section, which
                // only draws below 12 anyway.
                if (i > 12) continue;
                for (int q = 0; q < laneFlags[i]; q++) {
                    // Kinds 0, 3, 5 and 6 compare the whole value, so they match only with index
                    // 0.
                    short laneVal = laneData[i][q];

                    if (laneVal == 0) {

                        playerCar.drawPlayerAtSegment(i);
                        continue;
                    }
                    if ((laneVal & 4095) == 2) {

                        entities[laneVal >> 12].drawAtSegment(i);
                        continue;
                    }

                    if ((laneVal & 4095) == 1) {

                        crowdTracks[laneVal >> 12].drawAtSegment(i);
                        continue;
                    }

                    if (laneVal == 3) {

                        leadTrack.drawAtSegment(i);
                        continue;
                    }

                    if (laneVal == 5) {

                        fxCar.drawAtSegment(i);
                        continue;
                    }

                    if ((laneVal & 4095) == 4) {

                        bonusItems[laneVal >> 12].drawAtSegment(i);
                        continue;
                    }

                    if (laneVal == 6) {

                        boss.drawAtSegment(i);
                    }
                }
            }
            // The sprite test below reads tile2 as set by the block test above; both read
            // roadMap[positions[i]].
            setFullClip();
            clipRegion(0, clipLeft, 352, clipBottomRow[i] - clipLeft);

            // Scaled roadside sprite
            if ((tile2 & 61440) == 12288 && i < 12) {

                int surface = tile2 & 2048;

                int object2Type = tile2 & 2047;

                short itemOffsetX = itemSpeeds[object2Type];

                int itemKind;
                // Items whose kind has bit 7 set are not drawn here.
                if (((itemKind = itemDefIndex[object2Type] & 255) & 128) == 0) {

                    int x3 = itemOffsetX + leftX[i];
                    // Depth is pushed 500 ahead, so any positive nearY passes the test below.
                    int z3 = nearY[i] + 500;
                    int y3 = rightX[i] + frameStarts[itemKind];

                    if (z3 > 500) {

                        int screenX3 = 176 + x3 * cameraY / z3;

                        int screenY3 = horizonY - y3 * cameraY / z3;
                        // A scale of 512 means full size. Smaller values shrink the frame by
                        // scale/512, so width 40 at 256 gives 20, and never below 1 pixel. From
                        // 512 up, the full frame size is passed on.
                        int scale = frameEnds[itemKind] * cameraY / z3;
                        // Item frames start at index 5 of the frame tables.
                        int iconResId = 5 + itemKind;
                        int blockW, blockH, leftOffset, topOffset;
                        if (scale < 512) {
                            blockW = frameWidths[iconResId][0] * scale >> 9;
                            blockH = carLayouts[iconResId][0] * scale >> 9;
                            leftOffset = frameOffsetX[iconResId][0] * scale >> 9;
                            topOffset = frameOffsetY[iconResId][0] * scale >> 9;
                            if (blockW < 1) blockW = 1;

                            if (blockH < 1) blockH = 1;
                        } else {
                            blockW = frameWidths[iconResId][0];

                            blockH = carLayouts[iconResId][0];
                            leftOffset = frameOffsetX[iconResId][0];
                            topOffset = frameOffsetY[iconResId][0];
                        }

                        drawBestFitImage(
                                carImages[iconResId][0], scale, frameWidths[iconResId][0], screenX3, screenY3,
                                leftOffset, topOffset, surface,
                                clipBottomRow[i],

                                blockW, blockH,

                                frameWidths[iconResId][0], carLayouts[iconResId][0]);
                    }
                }
            }
        }

        // The clip is left reset for the caller.
        setFullClip();
    }

    public static Graphics graphics;
    public static long elapsedTotal;
    public static long startTime;
    public static long endTime;
    public static int frameCount;
    public static int boostTimer;

    public static int[][] frameWidths;
    public static int[][] carLayouts;
    public static int[][] frameOffsetX;
    public static int[][] frameOffsetY;
    public static Image[][][] carImages;

    public static int cameraY;
    public static int clipLeft;
    public static int horizonY;
    public static int colorCurb;
    public static int fogDistance;
    public static int roadWidth;

    public static byte[] groupSizes;
    public static short[][][] animTiles;
    public static int[] frameStarts;
    public static int[] frameEnds;
    public static byte[] itemDefIndex;
    public static short[] itemSpeeds;
    public static short[] roadMap;

    public static int segmentCount2;
    public static int[] positions;
    public static int[] leftX;
    public static int[] nearY;
    public static int[] rightX;
    public static int[] hitX;
    public static int[] hitY;
    public static int[] hitW;
    public static int[] clipBottomRow;
    public static short[] laneFlags;
    public static short[][] laneData;

    public static int lightLevel;
    public static int colorShadeA;
    public static int colorShadeB;
    public static int colorShadeC;
    public static int[] objectColors;
    public static short[] paletteKeys;
    public static short[] paletteValues;

    public static int colorA;
    public static int colorB;
    public static int colorC;
    public static int colorD;
    public static int colorE;
    public static int curveFactor;
    public static int curveScaleNum;
    public static int curveScaleDen;
    public static int[] carRanks;
    public static int[] carAngles;
    public static int[] carDistances;
    public static int[] carTimers;
    public static int[] carFlags;

    public static RoadSprite playerCar;
    public static RoadSprite[] entities;
    public static RoadSprite leadTrack;
    public static RoadSprite fxCar;
    public static RoadSprite[] crowdTracks;
    public static RoadSprite boss;
    public static RoadSprite[] bonusItems;

    public static int screenState;
    public static int opponentOffsetX;
}
