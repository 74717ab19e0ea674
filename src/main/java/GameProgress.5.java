import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameProgress extends Canvas implements Runnable {
	
	public static Graphics graphics;
 
	public static byte[][] rawSpriteData;
	public static short[] sineTable;
	public static int[] imageData2;
	public static int clipMaxX;
	public static int clipMinX;
	public static int lineWidth;
	public static int menuState;
	
	public static Image[][] carImages2;
	public static Image[][] images;
	public static Image[] menuImages;
	public static short[][] fontMetrics;
	public static byte[][] texts;
	public static String[] labels;


	public static int cursor;
	public static int carCount2;
	public static int bgImagesLoaded;
	public static int opponentCar;
	public static int carUnlockMask;
	public static int bgUnlockMask;
	public static int speedMask;
	public static int[] unlockFlags;
	public static int[] bestScores;
	public static int[] bestLaps;
	public static Animation[] animations;
	public static AnimPart firstMenu;
	public static AnimPart dialogPanel;
	public static int screenState;
	public static int loadProgress;
	public static int[] frameCounts;
	public static boolean scrollUp;
	public static int introTimer;
	public static int currentPack;
	public static int[] savedCursors;

	public static int money;
	public static int gearMode;
	public static boolean actionPending;
	public static boolean metricUnits;
	
	public static int colorGrass;
	public static int colorRoad;

	public static int[][][] carStats;
	public static int[] carConfig;
	public static int[] counters;
	public static int dayLength;
	public static int quarterPeriod;
	public static int[] pricePerSlot = new int[] { 0, 0, 5000, 60000, 120000, 200000,
			300000, 500000 };
	public static int[] powerThresholds = new int[] { 0, 0, 20000, 90000 };
	public static int[] handlingThresholds = new int[] { 0, 0, 0, 50000, 100000,
			150000, 225000, 300000, 400000, 600000 };
	public static String[] categoryLetters = { "V", "I", "L" };
	public static byte[][] buttonCodes = new byte[][] { { 54, 55, 56, 57 },
			{ 58, 59, 60, 61 }, { 62, 63 }, { 64, 65, 66, 67 },
			{ 68, 69, 70, 71 }, { 72, 73, 74, 75 }, { 76, 77, 78 },
			{ 79, 80 }, { 81, 82 }, { 83, 84 } };

	public static long startTime;
	public static long endTime;
	public static long elapsedTotal;
	public static long frameStart;
	public static boolean running = true;
	public static long[] frameDelays = new long[] { 40000, 11100, 3000, 100, 300, 5100,
			9200, 5000, 300, 2000, 300, 100, 450, 200, 1000, 2100, 100, 100,
			4100 };
	public static boolean menuFailed = false;
	public static int currentKeys;
	public static int keyPressed;
	public static int frameDelta;
	public static int loadingFile;

	public static final void loadCarImages() {
		clipMinX = 40;
		clipMaxX = 484;
		carImages2 = new Image[2][256];
		lineWidth = 2;
		byte[][] paletteSprites = new byte[2][];
		expandSpriteData(paletteSprites, rawSpriteData);
		buildScaledImages(paletteSprites, carImages2, clipMaxX, clipMinX, 0,
				lineWidth, colorGrass, colorRoad, imageData2[5],
				imageData2[4], imageData2[3]);
		// Source buffers are released once the images exist. A second call would dereference null
		// rawSpriteData.
		rawSpriteData[1] = null;
		rawSpriteData[0] = null;
		rawSpriteData = (byte[][]) null;
		paletteSprites[1] = null;
		paletteSprites[0] = null;
		imageData2 = null;
		System.gc();

	}

	// Doubles each sprite's width: the left half keeps the source rows, the right half mirrors them.
	public static final void expandSpriteData(byte[][] dest, byte[][] src) {
		for (int index = 0; index < 2; index++) {
			int srcWidth = src[index][0] & 0xff;
			int srcHeight = src[index][1] & 0xff;
			int newWidth = srcWidth * 2;
			// Each sprite is a 2-byte width/height header, 768 bytes of RGB palette, then pixels
			// from offset 770. The width is stored in one byte, so srcWidth must stay at or below
			// 127 or newWidth wraps when read back.
			dest[index] = new byte[770 + newWidth * srcHeight];
			dest[index][0] = (byte) newWidth;
			dest[index][1] = (byte) srcHeight;
			System.arraycopy(src[index], 2, dest[index], 2, 768);
			int srcOffset = 770;
			int dstOffset = 770;
			for (int row = 0; row < srcHeight; row++) {
				System.arraycopy(src[index], srcOffset, dest[index], dstOffset,
						srcWidth);
				srcOffset += srcWidth;
				dstOffset += newWidth;
			}
			int srcPos = 770;
			int dstPos = 770 + newWidth - 1;
			for (int row = 0; row < srcHeight; row++) {
				// Reads the left half already copied into dest and writes it backwards into the
				// right half. A 3-pixel row abc becomes abccba.
				for (int col = newWidth >> 1; col != 0; col--) {
					byte[] target = dest[index];
					int at = dstPos;
					dstPos = at - 1;
					target[at] = dest[index][srcPos++];
				}
				// After the inner loop dstPos sits newWidth/2 left of this row's last pixel.
				// Adding newWidth + newWidth/2 lands on the last pixel of the next row.
				dstPos += newWidth + (newWidth >> 1);
				srcPos += newWidth >> 1;
			}

		}

	}

	public static final void buildScaledImages(byte[][] sprites, Image[][] out,
			int maxRow, int startRow, int pad, int outHeight, int nearColor,
			int farColor, int nearStart, int farStart, int divisor) {
		int[] rowPixels = new int[maxRow * 2];
		int[] palette = new int[256];
		for (int side = 0; side < 2; side++) {
			int unusedCount = 0;
			int spriteHeight = sprites[side][1] & 0xff;
			int outIndex = 0;
			int row = startRow;
			int scaleStep = 0;
			int tint = 0;
			while (row <= maxRow) {
				int scale = 0;
				if (row >= nearStart) {
					// Fade weight runs 0..256 in 8.8 fixed point, growing toward maxRow. Between
					// farStart and nearStart it stays 0 and the plain palette is used.
					scale = (row - nearStart << 8) / (maxRow - nearStart);
					tint = nearColor;
				} else if (row <= farStart) {
					scale = (farStart - row << 8) / (farStart - startRow);
					tint = farColor;
				}
				if (scale != 0) {
					buildFadedPalette(palette, sprites[side], tint,
							scale, -1);
				} else {
					buildPalette(palette, sprites[side], -1);
				}
				int rowScale;
				int rowSteps;
				// 256000 / row picks which sprite row this screen row samples, wrapped into
				// 0..spriteHeight-1. row must never be 0.
				int paletteIndex = (rowSteps = (rowScale = 256000 / row)
						* (spriteHeight - 1) / divisor)
						% spriteHeight;
				blendPaletteRow(rowPixels, palette, sprites[side], 0, row,
						paletteIndex);
				// Duplicates the finished line so rowPixels holds 2 * row pixels. That matches
				// createRGBImage with width row and outHeight 2. rowPixels has maxRow * 2 entries,
				// which is enough because row never exceeds maxRow.
				System.arraycopy(rowPixels, 0, rowPixels, row, row);
				out[side][outIndex] = Image.createRGBImage(rowPixels, row,
						outHeight, false);
				// With the bounds from loadCarImages, rows 40, 52, ..., 484 give 38 images per
				// side.
				row += 12;
				outIndex++;
				if (++paletteIndex >= spriteHeight) {
				}
			}

		}

		System.gc();
	}

	// Fills the row from both ends toward the middle with linearly interpolated palette colors.
	public static final void blendPaletteRow(int[] dst, int[] palette,
			byte[] sprite, int offset, int width, int position) {
		int fullWidth = width;
		int spriteWidth;
		// Byte offset of the start of sprite row `position`, in 24.8 fixed point. Sampling starts
		// half a step in, so each output pixel takes the center of its source span.
		int pos = (spriteWidth = sprite[0] & 0xff) * position + 768 + 2 << 8;
		int step = (spriteWidth << 8) / width;
		int mid = pos + (step >> 1);
		// Sampling only walks the left half of the sprite row. The right half is written as its
		// mirror, which matches the mirrored layout made by expandSpriteData.
		for (; width >= fullWidth / 2; width--) {
			if ((mid & 0xff) > 0 && mid >> 8 < sprite.length - 1) {
				int frac = mid & 0xff;
				int c1 = palette[sprite[mid >> 8] & 0xff];
				int c2 = palette[sprite[(mid >> 8) + 1] & 0xff];
				int r;
				int g;
				int b;
				int blended = (b = (g = (r = (c1 & 0xff) * (255 - frac) + (c2 & 0xff)
						* frac) / 255 & 0xff) | ((c1 & 0xff00) * (255 - frac) + (c2 & 0xff00) * frac) / 255 & 0xff00) | ((c1 & 0xff0000)
						* (255 - frac) + (c2 & 0xff0000) * frac)
						/ 255 & 0xff0000
						| ((c1 & 0xff000000) * (255 - frac) + (c2 & 0xff000000)
								* frac)
								/ 255 & 0xff000000;
				dst[offset++] = blended;
				dst[width] = blended;
			} else {
				dst[offset++] = palette[sprite[mid >> 8] & 0xff];
				dst[width] = palette[sprite[mid >> 8] & 0xff];
			}
			mid += step;
		}

	}

	public static final void buildFadedPalette(int[] palette, byte[] sprite,
			int color, int fade, int skipIndex) {
		int redF = (color >> 16 & 0xff) * fade;
		int greenF = (color >> 8 & 0xff) * fade;
		int blueF = (color & 0xff) * fade;
		int keep = 256 - fade;
		int pos = 2;
		int index = 0;
		while (index < 256) {
			int r = sprite[pos++] & 0xff;
			int g = sprite[pos++] & 0xff;
			int b = sprite[pos++] & 0xff;
			if (index == skipIndex) {
				palette[index++] = 0;
				continue;
			}
			// Each channel is (tint * fade + source * (256 - fade)) >> 8. At fade 128 the result
			// is the midpoint of the two. The skipped index becomes 0, but its palette triple is
			// still consumed.
			palette[index++] = 0xff000000 | (redF + r * keep >> 8) << 16
					| (greenF + g * keep >> 8) << 8 | blueF + b * keep >> 8;
		}

	}

	public static final void buildPalette(int[] palette, byte[] sprite, int skipIndex) {
		int pos = 2;
		int index = 0;
		while (index < 256) {
			int r = sprite[pos++] & 0xff;
			int g = sprite[pos++] & 0xff;
			int b = sprite[pos++] & 0xff;
			if (index == skipIndex) {
				palette[index++] = 0;
				continue;
			}
			palette[index++] = 0xff000000 | r << 16 | g << 8 | b;
		}

	}

	public static final int blendColors(int c1, int c2, int weight) {
		if (weight > 255) {
			weight = 255;
		}
		int result;
		// Alpha is forced opaque. Weights above 255 are clamped, but negative weights are not.
		return result = 0xff000000
				| ((c1 >> 16 & 0xff) * weight / 255 + (c2 >> 16 & 0xff)
						* (255 - weight) / 255 << 16)
				| ((c1 >> 8 & 0xff) * weight / 255 + (c2 >> 8 & 0xff)
						* (255 - weight) / 255 << 8)
				| (c1 & 0xff) * weight / 255 + (c2 & 0xff) * (255 - weight)
				/ 255;
	}

	public static final int fixedMultiply(int x, int y) {
		long product;
		// The product is widened to long so 16.16 values do not overflow. For example, 0x8000 *
		// 0x8000 >> 16 = 0x4000, which is 0.5 * 0.5 = 0.25.
		return (int) ((product = (long) x * y) >> 16);
	}

	// Polynomial sine approximation in 16.16 fixed point, folded into the first quarter period.
	public static final int computeCurve(int angle) {
		int sign = 1;
		// dayLength acts as the half period and quarterPeriod as its half. Inputs are expected in
		// 0..2 * dayLength; negative angles are not folded.
		if (angle > quarterPeriod && angle <= dayLength) {
			angle = dayLength - angle;
		} else if (angle > dayLength && angle <= dayLength + quarterPeriod) {
			angle -= dayLength;
			sign = -1;
		} else if (angle > dayLength + quarterPeriod) {
			angle = (dayLength << 1) - angle;
			sign = -1;
		}
		int sq = fixedMultiply(angle, angle);
		int zero = 0;
		int t1;
		int coeff;
		int t2;
		int poly;
		// Odd polynomial x * (1 + x^2 * (c1 + c2 * x^2)) with coefficients in 16.16. The input
		// must already be folded into 0..quarterPeriod.
		return sign
				* fixedMultiply(
						poly = (t2 = fixedMultiply(coeff = (t1 = fixedMultiply(
								0x1f2, sq)) - 10882, sq)) + 65536, angle);
	}

	public static final void initMathTables() {
		try {
			int unused = 0;
			sineTable = new short[2560];
			for (int i = 0; i < 2560; i++) {
				// 2048 entries span one full period, and the extra 512 repeat the first quarter. i
				// * dayLength * 2 is int arithmetic, so dayLength must stay below about 419594 to
				// avoid overflow at i = 2559.
				int angle = i * dayLength * 2 / 2048;
				int unusedAngle = 0;
				// Stored halved. The readers shift left by 1, so 1.0 reads back as 4096.
				sineTable[i] = (short) ((computeCurve(angle) >> 4) / 2);
			}

		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("!!ERROR!!").append(
					ex).append(": math_init").toString());
		}
		System.gc();
	}

	public static final int cosineFixed(int angle) {
		// Angles use 256 units per turn, so each unit is 8 table steps. The mask wraps the
		// quarter-turn shift within 2048 entries.
		return sineTable[512 + (angle * 2048 >> 8) & 0x7ff] << 1;
	}

	public static final int sineFixed(int angle) {
		// Unmasked, so angle must stay within 0..319 to index the 2560 entries.
		return sineTable[angle * 2048 >> 8] << 1;
	}

	public static final void drawHeaderLine(int x, int y) {
		graphics.setColor(0);
		graphics.drawLine(x, y - 1, (x + 352), y - 1);
		drawImage(images[2][0], x, y,
				20);
		graphics.drawLine(x, y + 1, (x + 352), y + 1);

	}

	public static final void drawSelectionRow(int x, int y, int row, boolean showArrow) {
		graphics.setColor(0);
		fillClippedRect(
				0,
				y
						+ 1
						+ row
						* cursor
						- (fontMetrics[0][1] + 2 - (fontMetrics[0][1] + 2) / 2 + 0),
				352, fontMetrics[0][1] + 2 + 10 + 0);
		drawImage(
				images[3][0],
				x,
				y + 1 + row * cursor - (fontMetrics[0][1] + 2 - (fontMetrics[0][1] + 2) / 2 + 0), 20);
		drawImage(images[3][0],
				x,
				y + 10 + row * cursor + ((fontMetrics[0][1] + 2) / 2 + 0), 20);
		if (showArrow) {
			dialogPanel.animation = animations[3];
			dialogPanel.setFrame(1);
			dialogPanel.draw(x, y + 1 + 3 + row * cursor);
		}

	}

	public static final void drawOutlineHighlight(int y, int row) {
		graphics.setColor(0);
		graphics.drawRect(32, y + 1 + row * cursor - (fontMetrics[0][1] + 2) / 2, 288, fontMetrics[0][1] + 2 + 7);
		graphics.setColor(2043745);
		graphics.fillRect(33, y + 2 + row * cursor - (fontMetrics[0][1] + 2) / 2, 287, fontMetrics[0][1] + 2 - 1 + 7);
	}

	public static final void drawShadowHighlight(int y, int row) {
		graphics.setColor(0);
		graphics.drawRect(27, y + 1 + row * cursor - (fontMetrics[0][1] + 2) / 2 + 5, 298,
				fontMetrics[0][1] + 2 + 7);
		graphics.setColor(2043745);
		graphics.fillRect(28, y + 2 + row * cursor - (fontMetrics[0][1] + 2) / 2 + 5, 297,
				fontMetrics[0][1] + 2 + 7 - 1);

	}

	public static final void drawGearIcons(int upper, int lower) {
		dialogPanel.animation = animations[3];
		firstMenu.animation = animations[1];
		firstMenu.frame = 0;
		if (lower != -1) {
			dialogPanel.setFrame(2);
			dialogPanel.draw(3, 415);
			drawWrappedText(texts[lower], 1, 17, 403, 36);
		}

		if (upper != -1) {
			dialogPanel.setFrame(3);
			dialogPanel.draw(349, 415);
			drawWrappedText(texts[upper], 1, 333, 403, 40);
		}

		firstMenu.animation = animations[0];
		firstMenu.frame = 0;
	}

	public static final boolean hasNewInput() {
		if ((currentKeys & ~keyPressed) != 0) {
			return true;
		}
		return false;
	}

	public static final void refreshMenu() {
		resetKeyState();
	}

	public static final int handleMenuInput(int itemCount, int flags) {
		// A key counts when it is set in keyPressed but not in currentKeys. Only one action is
		// handled per call, in the order shown.
		if ((~currentKeys & keyPressed & 0x201) != 0) {
			// Moving the cursor wraps at both ends.
			cursor = cursor == 0 ? itemCount - 1 : cursor - 1;
			if ((flags & 1) != 0) {
				requestSound(3, 1);
			}
			return 0;
		} else if ((~currentKeys & keyPressed & 0x8002) != 0) {
			cursor = cursor == itemCount - 1 ? 0 : cursor + 1;
			if ((flags & 1) != 0) {
				requestSound(3, 1);
			}
			return 0;
		} else if ((~currentKeys & keyPressed & 0x1010) != 0
				|| (~currentKeys & keyPressed & 0x201000) != 0) {
			if ((flags & 1) != 0) {
				requestSound(4, 1);
			}
			return 1;
		} else if ((~currentKeys & keyPressed & 0x500000) != 0) {
			if ((flags & 2) != 0) {
				requestSound(4, 1);
			}
			return -1;
		} else {
			return 0;
		}
	}

	public static final void pushMenuState() {
		firstMenu.animation = animations[0];
		firstMenu.frame = 0;
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				labels[i] = null;
			}

		}
		
		if (menuImages != null) {
			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = null;
			}
			
		}
		// Saves the cursor at the current depth before descending. frameCounts and savedCursors
		// bound the depth.
		savedCursors[loadProgress] = cursor;
		
		menuImages = null;
		scrollUp = false;
		cursor = 0;
		currentPack = 0;
		
		loadProgress++;
		frameCounts[loadProgress] = screenState;
		System.gc();
	}

	public static final void popMenuState() {
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				labels[i] = null;
			}
		}
		if (menuImages != null) {
			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = null;
			}
			
		}
		menuImages = null;
		scrollUp = true;
		cursor = 0;
		currentPack = 0;
		frameCounts[loadProgress] = 0;
		
		// loadProgress must be above 0 here, or the index goes negative.
		loadProgress--;
		screenState = frameCounts[loadProgress];
		cursor = savedCursors[loadProgress];
		
		System.gc();
	}

	public static final int computeScrollOffset(int index) {
		if (scrollUp) {
			int offset;
			if ((offset = -index
					+ (introTimer - 1)) < 0) {
				offset = 0;
			}
			// For example, with scrollUp false, index 2 and introTimer 5, the offset is 1, so the
			// return is 20 pixels.
			return -offset * 20;
		} else {
			int offset;
			if ((offset = index - 5
					+ (introTimer - 1)) < 0) {
				offset = 0;
			}
			return offset * 20;
		}
	}

	public static final void unpackUpgradeLevels() {
		int car = carConfig[0];
		for (int bit = 0; bit < 32; bit++) {
			// bestLaps[car] holds 8 slots of 4 bits, each with one bit set at slot*4 + level. For
			// 0x21, slot 0 gets level 0 and slot 1 gets level 1. A slot with no bit set keeps its
			// current value.
			if ((bestLaps[car] & 1 << bit) != 0) {
				carConfig[4 + bit / 4] = bit % 4;
			}
		}
	}

	public static final void packUpgradeLevels() {
		int car = carConfig[0];
		for (int slot = 0; slot < 8; slot++) {
			int level = carConfig[4 + slot];
			bestLaps[car] &= ~(15 << slot * 4);
			// level must be 0..3, or the bit spills into the next slot.
			bestLaps[car] |= 1 << slot * 4 + level;
		}
	}

	public static final void drawUpgradeIcons() {
		int car = carConfig[0];
		for (int i = 0; i < buttonCodes[car].length; i++) {
			if (i == 0) {
				int level;
				if (car >= carCount2) {
					level = carStats[car][0][6];
				} else {
					level = carConfig[4];
				}
				loadImageFromHdpBuffer(buttonCodes[car][i], level, 1);
			} else if (i == 1) {
				loadImageFromHdpBuffer(buttonCodes[car][i], 0, 1);
			} else if (i == 2 && carConfig[7] != 0) {
				loadImageFromHdpBuffer(buttonCodes[car][i],
						carConfig[7] - 1, 1);
			} else if (i == 3 && carConfig[6] != 0) {
				loadImageFromHdpBuffer(buttonCodes[car][i],
						carConfig[6] - 1, 1);
			}
		}

	}

	public static final void fillCarStatsText(int car) {
		int powerBonus = 0;
		int weightBonus = 0;
		int speedBonus = 0;
		int gripBonus = 0;
		if (car < carCount2) {
			for (int slot = 1; slot < 8; slot++) {
				int upgrade = carConfig[4 + slot];
				int effect;
				// Row slot*4 + 1 + level holds the effect of that upgrade level. This is the same
				// row layout that updateUnlocks indexes by bit.
				if ((effect = carStats[carConfig[0]][slot * 4 + 1 + upgrade][2]) != 0) {
					int kind = (effect & 0xe000) >> 13;
					// The top three bits of the low 16 select the effect kind. The remaining bits
					// are a percentage.
					int amount = effect & ~0xe000;
					if (kind == 0) {
						speedBonus -= amount / 2;
						weightBonus += amount;
					} else if (kind == 1) {
						powerBonus += amount;
						weightBonus += amount;
					} else if (kind == 2) {
						gripBonus += amount;
						speedBonus += amount / 2;
					} else if (kind == 3) {
						gripBonus -= amount;
						speedBonus -= amount / 2;
					}
				}
			}

			int speed = carStats[car][0][0] + carStats[car][0][0] * powerBonus
					/ 100;
			int power = carStats[car][0][3]
					+ carStats[car][0][3] * weightBonus / 100;
			int time = carStats[car][0][4]
					+ carStats[car][0][4] * speedBonus / 100;
			int weight = carStats[car][0][5]
					+ carStats[car][0][5] * gripBonus / 100;
			if (!metricUnits) {
				// Converts km/h to mph with the factor 0.62139, so 200 becomes 124.
				speed = speed * 62139 / 100000;
			}

			labels[0] = new String(new StringBuffer().append(speed).append(
					metricUnits ? " KM/H" : " MPH").toString());
			labels[1] = new String(new StringBuffer().append(
					categoryLetters[carStats[car][0][2]]).append(
					carStats[car][0][1]).append(" ").append(power).append(
					" HP").toString());
			labels[2] = new String(new StringBuffer().append(weight).append(
					" KG").toString());
			// Time is kept in tenths of a second, so 123 prints as "12,3 S".
			labels[3] = new String(new StringBuffer().append(time / 10).append(
					",").append(time % 10).append(" S").toString());
			return;
		} else {
			// Cars at or above carCount2 are not yet unlocked, so their stats are hidden.
			labels[0] = "????";
			labels[1] = "????";
			labels[2] = "????";
			labels[3] = "????";
			return;
		}

	}

	public static final void drawCarSprite(int index, int x, int y) {
		// Layers draw in a fixed order, so later frames cover earlier ones.
		dialogPanel.animation = animations[5 + index];
		dialogPanel.setFrame(0);
		dialogPanel.draw(x, y);
		if (carConfig[6] != 0) {
			dialogPanel.setFrame(5);
			dialogPanel.draw(x, y);
		}
		dialogPanel.setFrame(2 + carConfig[5]);
		dialogPanel.draw(x, y);
		if (carConfig[7] != 0) {
			dialogPanel.setFrame(6);
			dialogPanel.draw(x, y);
		}

	}

	public static final void updateUnlocks() {
		int i;
		// Thresholds are ascending. i ends as the count of tiers money has reached, and counts
		// only ever rise.
		for (i = 0; i < 4 && money >= powerThresholds[i]; i++) {
			if (i >= opponentCar) {
				speedMask |= 1 << i;
			}
		}
		if (opponentCar < i) {
			counters[24] = i - opponentCar;
			opponentCar = i;
		}
		int j;
		for (j = 0; j < 8 && money >= pricePerSlot[j]; j++) {
			if (j >= bgImagesLoaded) {
				bgUnlockMask |= 1 << j;
			}
		}
		if (bgImagesLoaded < j) {
			counters[25] = j - bgImagesLoaded;
			bgImagesLoaded = j;
		}
		int k;
		for (k = 0; k < 10 && money >= handlingThresholds[k]; k++) {
			if (k >= carCount2) {
				carUnlockMask |= 1 << k;
			}
		}
		if (carCount2 < k) {
			counters[26] = k - carCount2;
			carCount2 = k;
		}
		for (int car = 0; car < 10; car++) {
			for (int bit = 0; bit < 32; bit++) {
				int price;
				if (carStats[car][1 + bit][1] != 65535
						&& (unlockFlags[car] & 1 << bit) == 0
						&& (price = carStats[car][1 + bit][1] * 1000) < money) {
					// Counts each bit once, because the flag set below blocks it from being
					// counted again.
					counters[27]++;
					unlockFlags[car] |= 1 << bit;
					bestScores[car] |= 1 << bit;
				}
			}

		}

	}
}
