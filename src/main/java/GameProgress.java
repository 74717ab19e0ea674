import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameProgress extends Canvas implements Runnable {
	
	/**
	 * Holds 19 entries, the same count as frameDelays, byteTable13 and byteTable14. Entry 7 is 0.
	 */
	public static long[] levelTimes = { 54000000L, 35000000L, 26000000L, 112000000L,
			113000000L, 48000000L, 101000000L, 0L, 6000000L, 9800000L,
			14000000L, 16000000L, 17000000L, 19000000L, 19700000L, 21000000L,
			24000000L, 25000000L, 30000000L };
	public static long[] frameDelays = { 40000L, 11100L, 3000L, 100L, 300L, 5100L,
			9200L, 5000L, 300L, 2000L, 300L, 100L, 450L, 200L, 1000L, 2100L, 100L, 100L,
			4100L };
	/**
	 * A permutation of 0..7 where every index appears once.
	 */
	public static int[] slotOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
	public static boolean flag1 = true;
	public static Graphics graphics;
	public static InputStream resourceStream;
	public static int loadState;
	public static long longValue1;
	public static long lastTime;
	public static long longValue2;
	public static int value1;
	public static int value2;
	public static boolean flag2;
	public static long longValue3;
	public static boolean flag3;
	public static boolean flag4 = false;
	public static int value3;
	public static boolean flag5;
	public static int value4;
	public static int value5;
	public static int value6;
	public static int value7;
	public static boolean flag6;
	public static boolean flag7;
	public static int[] intTable1;
	public static int[] intTable2;
	public static int[] intTable3;
	public static int[][][] intGrid3d1;
	public static String[] stringTable1;
	public static Image[] imageList1;
	public static int currentCarType;
	public static boolean flag8;
	public static int[] intTable4;
	public static boolean flag9;
	public static boolean flag10;
	public static boolean flag11;
	public static boolean flag12;
	public static int value8 = 1;
	public static int value9 = 0;
	public static boolean flag13;
	public static boolean flag14;
	public static int value10;
	public static int value11;
	public static int value12;
	public static int value13;
	public static int value14;
	public static int[] intTable5;
	public static int value15;
	public static int value16;
	public static int value17;
	public static int[] intTable6;
	public static int[] intTable7;
	public static int value18;
	public static int value19;
	public static int value20;
	public static int value21;
	public static int value22;
	public static int value23;
	public static int value24;
	public static int value25;
	public static boolean flag15 = false;
	public static int value26;
	public static int value27;
	public static int value28;
	public static int value29;
	public static int value30;
	public static int value31;
	public static int value32;
	public static byte byteValue1;
	public static long longValue4;
	public static int value33;
	public static int value34;
	public static boolean flag16;
	public static short shortValue1;
	public static Image backgroundImage;
	public static boolean flag17;
	public static int value35;
	public static int value36;
	public static int value37;
	public static boolean flag18;
	public static int value38;
	public static byte[] byteTable1;
	public static int value39;
	public static String textValue1;
	public static int value40;
	public static int[] intTable8;
	public static int value41;
	public static int[] intTable9;
	public static Animation[] animations;
	public static Image[][] images;
	public static byte[][] byteGrid1;
	public static int[] argbBuffer;
	public static int[][] intGrid1;
	public static int[][] intGrid2;
	public static int[][] intGrid3;
	public static int[][] intGrid4;
	public static int[][] intGrid5;
	public static int[][][] intGrid3d2;
	public static Image[][][] images3d;
	public static short[] shortTable1;
	public static AnimPart animPart1;
	public static AnimPart animPart2;
	public static AnimPart animPart3;
	public static AnimPart animPart4;
	public static AnimPart animPart5;
	public static AnimPart animPart6;
	public static AnimPart animPart7;
	public static AnimPart animPart8;
	public static AnimPart animPart9;
	public static byte byteValue2;
	public static byte byteValue3;
	public static int value42;
	public static int value43;
	public static int value44;
	public static int value45;
	public static int value46;
	public static int value47;
	public static int value48;
	public static int value49;
	public static boolean flag19;
	public static int value50;
	public static int value51;
	public static short[][] shortGrid1;
	public static short[][] shortGrid2;
	public static byte[][] byteGrid2;
	public static int value52;
	public static int value53;
	public static int value54;
	public static int value55;
	public static int value56;
	public static int value57;
	public static int value58;
	public static int value59;
	public static int value60;
	public static int value61;
	public static int value62;
	public static int value63;
	public static int value64;
	public static int value65;
	public static int value66;
	public static int value67;
	public static int[] intTable10;
	public static int value68;
	public static Image image1;
	public static int value69;
	public static int value70;
	public static int value71;
	public static int value72;
	public static int value73;
	public static int value74;
	public static int value75;
	public static int value76;
	public static int value77;
	public static int value78;
	public static Image[][] imageGrid1;
	public static int value79;
	public static int value80;
	public static int value81;
	public static int value82;
	public static int value83;
	public static int value84;
	public static int value85;
	public static int value86;
	public static byte byteValue4;
	public static int value87;
	public static int value88;
	public static int value89;
	public static int value90;
	public static int value91;
	public static int value92;
	public static int value93;
	public static byte[] byteTable2;
	public static int value94;
	public static byte[] byteTable3;
	public static byte[] byteTable4;
	public static byte[] byteTable5;
	public static boolean flag20;
	public static byte[][] byteGrid3;
	public static short shortValue2;
	public static byte[] byteTable6;
	public static short[][][] shortGrid3d1;
	public static int[] intTable11;
	public static byte[][] byteGrid4;
	public static byte[][] byteGrid5;
	public static int[] intTable12;
	public static int[] intTable13;
	public static int[] intTable14;
	public static byte[] byteTable7;
	public static byte[] byteTable8;
	public static short shortValue3;
	public static byte[] byteTable9;
	public static short[] shortTable2;
	public static short[] shortTable3;
	public static int value95;
	public static int value96;
	public static int[] intTable15;
	public static int[] intTable16;
	public static int[] intTable17;
	public static int[] intTable18;
	public static int[] intTable19;
	public static int[] intTable20;
	public static int[] intTable21;
	public static int[] intTable22;
	public static short[] shortTable4;
	public static short[][] shortGrid3;
	public static int[][] intGrid6;
	public static int value97;
	public static int[] intTable23;
	public static int[] intTable24;
	public static int[] intTable25;
	public static int[] intTable26;
	public static int[] intTable27;
	public static int[] intTable28;
	public static int value98;
	public static int value99;
	public static int value100;
	public static int value101;
	public static int value102;
	public static int[] intTable29;
	public static short[] shortTable5;
	public static short[] shortTable6;
	public static int value103;
	public static int value104;
	public static int value105;
	public static int value106;
	public static int value107;
	public static int value108;
	public static int value109;
	public static int value110;
	public static int[] intTable30;
	public static int[] intTable31;
	public static int[] intTable32;
	public static int[] intTable33;
	public static int[] intTable34;
	public static int[] intTable35;
	public static int[] intTable36;
	public static int[] intTable37;
	public static int value111;
	public static int value112;
	public static int value113;
	public static int value114;
	public static int value115;
	public static TrackData trackData1;
	public static TrackData[] trackDataList1;
	public static boolean flag21;
	public static TrackData trackData2;
	public static int value116;
	public static TrackData trackData3;
	public static TrackData[] trackDataList2;
	public static TrackData trackData4;
	public static TrackData[] trackDataList3;
	public static int value117;
	public static int value118;
	public static int value119;
	public static byte byteValue5;
	public static byte byteValue6;
	public static byte byteValue7;
	public static int value120;
	public static int value121;
	public static int value122;
	public static int value123;
	public static int value124;
	public static boolean flag22;
	public static boolean flag23 = false;
	public static boolean stateChangePending;
	public static boolean transitionDone;
	public static byte pendingState;
	public static int transitionTimer;
	public static long longValue5;
	public static long longValue6;
	public static boolean flag24;
	public static boolean flag25;
	public static int value125;
	public static int value126;
	/**
	 * Read as ten (a, b) pairs, the mapping is symmetric: 0 and 1, 2 and 7, 3 and 5, 4 and 6, 8
	 * and 9 each map to the other.
	 */
	public static byte[] pairTable = { 0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8 };
	public static byte[] byteTable10 = { 15, 16, 25, 22, 9, 16, 11, 33 };
	public static byte[] byteTable11 = { 0, 0, 0, 1, 1, 1, 2, 2 };
	public static int[] intTable38 = { 0, 0, 5000, 60000, 120000, 200000, 300000, 500000 };
	public static int[] intTable39 = { 0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000 };
	public static int[] intTable40 = { 0, 0, 20000, 90000 };
	public static String[] stringTable2 = { "V", "I", "L" };
	public static int[] intTable41 = { 5000, 2500, 1000 };
	public static int[] intTable42 = { 10000, 20000, 50000 };
	public static byte[][] byteGrid6 = { { 54, 55, 56, 57 }, { 58, 59, 60, 61 }, { 62, 63 },
			{ 64, 65, 66, 67 }, { 68, 69, 70, 71 }, { 72, 73, 74, 75 }, { 76, 77, 78 }, { 79, 80 }, { 81, 82 },
			{ 83, 84 } };
	/**
	 * Exactly three codes, matching the fixed bound of 3 in loadLocalizedStrings.
	 */
	public static String[] promoGameCodes = { "PPTT", "BRAR", "RF06" };
	public static SplashScreen splashScreen = null;
	public static byte[][] textPack;
	public static int currentLanguage;
	public static int value127;
	public static int currentKeys;
	public static int value128;
	public static int keyPressed;
	public static int value129;
	public static int value130;
	public static int value131;
	public static long longValue7;
	public static String textValue2;
	public static int value132;
	public static String[] languageCodes;
	public static String[] languageFiles;
	public static boolean[] flagTable1;
	public static boolean[] flagTable2;
	public static byte[] byteTable12;
	public static boolean[] flagTable3;
	public static AnimPart[][] animPartGrid;
	public static int value133;
	public static int value134;
	public static int value135;
	public static int value136;
	public static int value137;
	public static String[] soundMimeTypes;
	public static byte[] byteTable13;
	public static byte[] percentLevels;
	public static boolean flag26;
	public static int value138;
	public static byte[] byteTable14;
	public static final byte[] byteTable15;
	public static int value139;
	public static int value140;
	public static boolean flag27;
	public static int value141;
	public static int value142;
	public static int[] intTable43;
	public static int[] intTable44;
	public static byte[] byteTable16;
	public static byte byteValue8;
	public static byte byteValue9;
	public static byte byteValue10;
	public static short shortValue4;
	public static short shortValue5;
	public static short shortValue6;
	public static short shortValue7;
	public static byte byteValue11;
	public static byte byteValue12;
	private static boolean flag28;
	public static int value143;
	public static int value144;
	public static boolean flag29;
	public static Random random;
	public static int value145;
	public static long longValue8;
	public static int transitionStep;
	public static boolean flag30;
	public static int[][] intGrid7;
	public static int value146;
	public static long longValue9;
	public static long longValue10;
	public static long longValue11;
	public static byte[][] soundData;
	public static Player player;
	public static long longValue12;
	public static long longValue13;
	public static boolean flag31;
	public static int value147;
	public static int value148;
	public static int value149;
	public static long longValue14;

	static {
		int[][] keyMaskTable = {
				{ 0x4000, 0x10000, 0x200, 0x8000, 0x100, 0x400 },
				{ 0x100, 0x400, 0x8000, 0x200, 0x4000, 0x10000 },
				{ 0x2000, 0x4000, 0x100, 0x800, 0x10000, 0x400 },
				{ 0x800, 0x10000, 0x400, 0x2000, 0x4000, 0x100 } };
		value129 = -10;
		value130 = 50;
		value131 = 20;
		longValue7 = 0L;
		value132 = 0;
		// languageCodes and languageFiles are parallel. The same index selects a code and its text
		// pack.
		languageCodes = new String[] { "EN", "DE", "ES", "FR", "IT" };
		languageFiles = new String[] { "/TEXT_EN.pak", "/TEXT_DE.pak", "/TEXT_ES.pak", "/TEXT_FR.pak",
				"/TEXT_IT.pak" };
		flagTable1 = null;
		flagTable2 = null;
		byteTable12 = null;
		flagTable3 = null;
		animPartGrid = null;
		value133 = 205887;
		// Integer division: 205887 / 2 = 102943.
		value134 = value133 / 2;
		soundMimeTypes = new String[] { "audio/midi", "audio/x-wav" };
		byteTable13 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
		byte[] byteDefaults = { 1, 1, 1, 0, 1, 1, 1, 1, 3, 4, 4, 4, 2, 5, 2, 2, 3, 1, 4 };
		percentLevels = new byte[] { 0, 33, 66, 100 };
		flag26 = true;
		value138 = -1;
		byteTable14 = new byte[] { 1, 1, 1, 0, 1, 1, 1, 1, 3, 2, 2, 3, 4, 4, 1, 4, 2, 4, 5 };
		byteTable15 = new byte[10];
		flag27 = false;
		value142 = 0;
		intTable43 = new int[5];
		intTable44 = new int[5];
		byteTable16 = new byte[] { 0, 1, 4, 6, 6, 6, 6, 8 };
		byteValue11 = 0;
		byteValue12 = 0;
		intGrid7 = new int[12][2];
		value146 = 0;
		longValue9 = 0L;
		longValue10 = 0L;
		longValue11 = 0L;
		flag31 = false;
		value147 = -1;
		value148 = -1;
		longValue14 = 0L;
	}

	public static final void setPendingState(byte state) {
		// The first request wins. Further calls are ignored until stateChangePending is cleared,
		// so a second state asked for during a transition is dropped.
		if (!stateChangePending) {
			pendingState = state;
			stateChangePending = true;
			// Restarts the transition counters for the new target state.
			transitionTimer = 0;
			transitionStep = 0;
			transitionDone = false;
		}
	}

	/**
	 * Draws the whole image with no transform, through the same clipping path.
	 */
	public static final void drawImage(Image image, int x, int y, int anchor) {
		drawClippedRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
	}

	/**
	 * Draws a sub-region of an image through the shared graphics. For the common TOP|LEFT case
	 * with no transform or a horizontal mirror, it trims the region to the current clip first, and
	 * returns early when nothing is visible. Other anchors and transforms go straight to
	 * drawRegion untrimmed.
	 */
	public static final void drawClippedRegion(Image image, int srcX, int srcY, int srcW, int srcH, int transform,
			int dstX, int dstY, int anchor) {
		// top-left anchored draws without rotation are clipped by hand before drawRegion
		if (anchor == (Graphics.TOP | Graphics.LEFT)
				&& (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_MIRROR)) {
			int clipLeft = GameProgress.graphics.getClipX();
			int clipRight = clipLeft + GameProgress.graphics.getClipWidth();
			int clipTop = GameProgress.graphics.getClipY();
			int clipBottom = clipTop + GameProgress.graphics.getClipHeight();

			// Only logged. The early returns below still treat this as an empty clip and skip the
			// draw.
			if (clipRight <= clipLeft) {
				System.out.println(new StringBuffer().append("BAD CLIP REGION regionL=").append(clipLeft)
						.append(" regionR=").append(clipRight).append(" regionT=").append(clipTop)
						.append(" regionB=").append(clipBottom).toString());
			}

			if (dstX >= clipRight) {
				return;
			}

			if (dstX + srcW <= clipLeft) {
				return;
			}

			if (dstY >= clipBottom) {
				return;
			}

			if (dstY + srcH <= clipTop) {
				return;
			}

			// With TRANS_MIRROR the source is drawn flipped, so the screen's left edge shows the
			// source's rightmost columns. Trimming on the left therefore keeps srcX and only
			// shrinks srcW. Trimming on the right drops the source's leftmost columns and advances
			// srcX. Example: dstX=-10, srcW=50, clipLeft=0 gives dstX=0, srcW=40, srcX unchanged.
			if (transform == Sprite.TRANS_MIRROR) {
				if (dstX < clipLeft) {
					int diffW = (clipLeft - dstX);
					dstX = clipLeft;
					srcW -= diffW;
				} else if ((dstX + srcW) > clipRight) {
					int diffW = (dstX + srcW) - clipRight;
					srcW -= diffW;
					srcX += diffW;
				}

				if (dstY < clipTop) {
					int diffH = (clipTop - dstY);
					srcH -= diffH;
					srcY += diffH;
					dstY = clipTop;
				} else if ((dstY + srcH) > clipBottom) {
					int diffH = (dstY + srcH) - clipBottom;
					srcH -= diffH;
				}
			} else if (transform == Sprite.TRANS_NONE) {
				if (dstX < clipLeft) {
					int diffW = (clipLeft - dstX);
					srcW -= diffW;
					srcX += diffW;
					dstX = clipLeft;
				} else if ((dstX + srcW) > clipRight) {
					int diffW = (dstX + srcW) - clipRight;
					srcW -= diffW;
				}

				if (dstY < clipTop) {
					int diffH = (clipTop - dstY);
					srcH -= diffH;
					srcY += diffH;
					dstY = clipTop;
				} else if ((dstY + srcH) > clipBottom) {
					int diffH = (dstY + srcH) - clipBottom;
					srcH -= diffH;
				}
			}
		}

		// drawRegion throws IllegalArgumentException on a negative width or height, so such a
		// region is skipped. A zero size still passes through and draws nothing.
		if (srcH >= 0 && srcW >= 0) {
			GameProgress.graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dstX, dstY, anchor);
		}
	}

	public static final int drawBestFitImage(Image[] images, int zoom, int unused, int x, int y, int offsetX,
			int offsetY, int flip, int unused2, int width, int height, int scale, int unused3) {
		// Zoom values outside 0..512 draw nothing and return -1.
		if (zoom < 0 || zoom > 512) {
			return -1;
		}
		int imgCount = images.length;
		int bestArea = -1;
		int bestIdx = -1;
		int targetArea = width * height;

		// pick the image closest in area to the target that is not smaller than it
		for (int i = 0; i < imgCount; i++) {
			int imgArea = images[i].getWidth() * images[i].getHeight();
			if (bestIdx == -1) {
				bestIdx = i;
				bestArea = imgArea;
			} else if (Math.abs(targetArea - imgArea) < Math.abs(targetArea - bestArea)) {
				if (imgArea >= targetArea) {
					bestIdx = i;
					bestArea = imgArea;
				}
			}
		}

		// The width is scaled by 512 (9 fraction bits) before dividing by scale. Example: width 64
		// with scale 512 gives 64, and with scale 1024 gives 32. A scale of 0 throws
		// ArithmeticException.
		int result = (images[bestIdx].getWidth() << 9) / scale;
		int w = images[bestIdx].getWidth();
		int h = images[bestIdx].getHeight();
		// The image is centred horizontally in the width x height box and aligned to its bottom
		// edge. Example: width 40, height 50 and a 30x30 image give offsets +5 and +20.
		drawClippedRegion(images[bestIdx], 0, 0, images[bestIdx].getWidth(),
				images[bestIdx].getHeight(), flip != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x - offsetX + ((width - w) >> 1), y - offsetY + (height - h), Graphics.TOP | Graphics.LEFT);
		return result;
	}

	public static final void fillClippedRect(int x, int y, int w, int h) {
		int clipLeft = GameProgress.graphics.getClipX();
		int clipRight = clipLeft + GameProgress.graphics.getClipWidth();
		int clipTop = GameProgress.graphics.getClipY();
		int clipBottom = clipTop + GameProgress.graphics.getClipHeight();

		// An empty clip is only logged. The reject tests below still run against it.
		if (clipRight <= clipLeft || clipBottom <= clipTop) {
			System.out.println(new StringBuffer().append("BAD CLIP REGION regionL=").append(clipLeft)
					.append(" regionR=").append(clipRight).append(" regionT=").append(clipTop)
					.append(" regionB=").append(clipBottom).toString());
		}

		// Fully outside rectangles draw nothing. The left and top tests are strict, so a rectangle
		// ending exactly on clipLeft or clipTop goes on, is trimmed to zero width or height, and
		// fillRect then draws nothing.
		if (x >= clipRight) {
		} else if (x + w < clipLeft) {
		} else if (y >= clipBottom) {
		} else if ((y + h) < clipTop) {
		} else {

			if (x < clipLeft) {
				int diff = (clipLeft - x);
				x += diff;
				w -= diff;
			}
			// When the right edge lands exactly on clipRight, diff is 0 and w is unchanged.
			if ((x + w) >= clipRight) {
				int diff = (x + w) - clipRight;
				w -= diff;
			}

			if (y < clipTop) {
				int diff = (clipTop - y);
				y += diff;
				h -= diff;
			}
			if ((y + h) >= clipBottom) {
				int diff = (y + h) - clipBottom;
				h -= diff;
			}
			GameProgress.graphics.fillRect(x, y, w, h);
		}

	}

	public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		GameProgress.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static final void initGameOnce() {
		// textPack must be loaded before createMenuScreen, which reads its entries 1 to 59.
		textPack = loadPackStrings(3);

		SplashScreen.setAppParams("Asphalt2", true, false, true, true);
	}

	public static final void createMenuScreen() {
		// Cleared first so that if building the screen throws, splashScreen stays null. The
		// exception is swallowed.
		splashScreen = null;
		String[] strArr = new String[5];
		loadLocalizedStrings(strArr);
		try {
			// Slots 3 and 4 are set after loadLocalizedStrings, so they overwrite anything the
			// scan put there.
			strArr[3] = new String(textPack[5], "ISO8859_1");
			strArr[4] = new String(textPack[6], "ISO8859_1");

			splashScreen = new SplashScreen(352, 416, GloftASP2.instance, GloftASP2.display, 3, true,
					"Asphalt2", promoGameCodes, strArr, new String(textPack[1],
							"ISO8859_1"), new String(textPack[2], "ISO8859_1"));
		} catch (Exception _ex) {
		}
	}

	public static final void loadLocalizedStrings(String[] strArr) {
		int count = 0;
		// Any exception, such as a missing pack entry or too many matches for strArr, silently
		// ends the scan. Slots not yet filled stay null.
		try {
			for (int codeIndex = 0; codeIndex < 3; codeIndex++) {
				for (int textIndex = 7; textIndex < 33; textIndex++) {
					// A match at text index 7..32 takes its label from 27 entries further on
					// (34..59). Example: a match at index 9 reads entry 36. Slots fill in
					// promo-code order, not text order.
					if (promoGameCodes[codeIndex].compareTo(new String(textPack[textIndex], "ISO8859_1")) == 0) {
						strArr[count] = new String(textPack[34 + (textIndex - 7)],
								"ISO8859_1");
						count++;
					}
				}
			}
		} catch (Exception _ex) {
		}
	}

	public static final void handleInput() {
		// map newly pressed keys to the splash screen's actions
		int action = 0;
		// A key counts only when its bit is set in keyPressed but not in currentKeys. The groups
		// are tested in this order and the first match wins, so pressing keys from two groups at
		// once yields only the earlier action. With no match, action 0 is passed on.
		if ((~currentKeys & keyPressed & 0x1010) != 0
				|| (~currentKeys & keyPressed & 0x201000) != 0) {
			action = 1;
		} else if ((~currentKeys & keyPressed & 0x500000) != 0) {
			action = 2;
		} else if ((~currentKeys & keyPressed & 0x804) != 0) {
			action = 3;
		} else if ((~currentKeys & keyPressed & 0x2008) != 0) {
			action = 4;
		} else if ((~currentKeys & keyPressed & 0x201) != 0) {
			action = 5;
		} else if ((~currentKeys & keyPressed & 0x8002) != 0) {
			action = 6;
		}
		// popMenuState runs only when the splash screen reports it is finished.
		if (splashScreen.update(graphics, action)) {
			popMenuState();
		}
	}
}
