import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameProgress extends Canvas implements Runnable {
	/**
	 * Holds 19 entries, the same count as durations, soundFormatIds and soundPriorities. Entry 7 is 0.
	 */
	public static long[] soundStartTimes = { 54000000L, 35000000L, 26000000L, 112000000L,
			113000000L, 48000000L, 101000000L, 0L, 6000000L, 9800000L,
			14000000L, 16000000L, 17000000L, 19000000L, 19700000L, 21000000L,
			24000000L, 25000000L, 30000000L };
	public static long[] durations = { 40000L, 11100L, 3000L, 100L, 300L, 5100L,
			9200L, 5000L, 300L, 2000L, 300L, 100L, 450L, 200L, 1000L, 2100L, 100L, 100L,
			4100L };
	/**
	 * A permutation of 0..7 where every index appears once.
	 */
	public static int[] slotOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
	public static boolean running = true;
	public static Graphics graphics;
	public static InputStream packStream;
	public static int frameCounter;
	public static long totalTime;
	public static long frameStart;
	public static long startTime;
	public static int frameDelta;
	public static int runningFrmDelay;
	public static boolean frameToggle;
	public static long splashEndTime;
	public static boolean fullRedraw;
	public static boolean noSavedData = false;
	public static int cheatStep;
	public static boolean cheatUnlocked;
	public static int loadingStage;
	public static int cursor;
	public static int selectedSubOption;
	public static int menuStackDepth;
	public static boolean scrollUp;
	public static boolean needRedrawSub;
	public static int[] raceSettings;
	public static int[] menuStack;
	public static int[] menuStackSelection;
	public static int[][][] carData;
	public static String[] labels;
	public static Image[] menuImages;
	public static int resultPicture;
	public static boolean raceWon;
	public static int[] raceResults;
	public static boolean quickRace;
	public static boolean raceRunning;
	public static boolean fastScroll;
	public static boolean scrollPaused;
	public static int marqueeStep = 1;
	public static int marqueeOffset = 0;
	public static boolean vibrateEnabled;
	public static boolean metricUnits;
	public static int soundVolume;
	public static int money;
	public static int unlockedCars;
	public static int unlockedTracks;
	public static int unlockedModes;
	public static int[] unlockedUpgrades;
	public static int newCarsMask;
	public static int newTracksMask;
	public static int newModesMask;
	public static int[] newUpgradesMask;
	public static int[] bestLaps;
	public static int pursuitLevel;
	public static int shownPursuitLevel;
	public static int boostProgress;
	public static int prizeMoney;
	public static int shownScore;
	public static int scoreMultiplierTimer;
	public static int boostCount;
	public static int shownBoostCount;
	public static boolean multiLineMessage = false;
	public static int contactTimerStrong;
	public static int contactTimerWeak;
	public static int bonusTimerSmall;
	public static int bonusTimerLarge;
	public static int messageTimer;
	public static int messageTextId;
	public static int shownMessageId;
	public static byte currentLap;
	public static long finishElapsed;
	public static int countdown;
	public static int bonusPopupTimer;
	public static boolean capturingSnapshot;
	public static short bonusAmount;
	public static Image snapshotImage;
	public static boolean snapshotPending;
	public static int value35;
	public static int value36;
	public static int value37;
	public static boolean flag18;
	public static int value38;
	public static byte[] skipBuffer;
	public static int packPosition;
	public static String loadedResourceName;
	public static int packEntryCount;
	public static int[] packOffsets;
	public static int packHeaderSize;
	public static int[] packSizes;
	public static Animation[] animations;
	public static Image[][] images;
	public static byte[][] imageData;
	public static int[] argbBuffer;
	public static int[][] zoomWidths;
	public static int[][] zoomHeights;
	public static int[][] zoomOffsetsX;
	public static int[][] zoomOffsetsY;
	public static int[][] frameSourceIds;
	public static int[][][] zoomFrames;
	public static Image[][][] zoomedImages;
	public static short[] sineTable;
	public static AnimPart fontSprite;
	public static AnimPart uiSprite;
	public static AnimPart helpSprite;
	public static AnimPart helpOverlaySprite;
	public static AnimPart rankSprite;
	public static AnimPart countdownSprite;
	public static AnimPart nitroSprite;
	public static AnimPart cheatsPanel;
	public static AnimPart infoPanel;
	public static byte beatThemAllPoints;
	public static byte shownPoints;
	public static int raceTime;
	public static int lastSegmentEffect;
	public static int lastMode;
	public static int value45;
	public static int boostBarWidth;
	public static int animatedBoostBarWidth;
	public static int boostBarStartWidth;
	public static int nitroTimer;
	public static boolean nitroActive;
	public static int nitroBarX;
	public static int nitroBarEndX;
	public static short[][] charMaps;
	public static short[][] fontMetrics;
	public static byte[][] texts;
	public static int depthBase;
	public static int depthBaseFixed;
	public static int cameraHeight;
	public static int cameraHeightFixed;
	public static int cameraX;
	public static int heading;
	public static int cameraSlope;
	public static int cameraSegment;
	public static int cameraOffset;
	public static int lateralOffset;
	public static int prevCameraSegment;
	public static int prevCameraOffset;
	public static int maxDistance;
	public static int viewTop;
	public static int viewBottom;
	public static int horizonY;
	public static int[] trackInfo;
	public static int backgroundSpriteIndex;
	public static Image backgroundImage;
	public static int backgroundX;
	public static int backgroundY;
	public static int backgroundHeight;
	public static int viewShift;
	public static int viewShiftFixed;
	public static int skyColor;
	public static int groundColor;
	public static int groundFadeColor;
	public static int grassStripeColor;
	public static int fogDistance;
	public static Image[][] trackSprites;
	public static int clipMaxX;
	public static int clipMinX;
	public static int lineWidth;
	public static int halfRoadWidth;
	public static int roadLength;
	public static int speedLineAltColor;
	public static int backgroundColor;
	public static int hudBackgroundColor;
	public static byte laneCount;
	public static int shoulderWidth;
	public static int laneWidth;
	public static int firstLaneOffset;
	public static int activeLanes;
	public static int freeLanes;
	public static int reverseLaneMask;
	public static int laneMask;
	public static byte[] cooldowns;
	public static int segmentCount;
	public static byte[] segmentCurves;
	public static byte[] segmentSlopes;
	public static byte[] segmentTypes;
	public static boolean laneFlag;
	public static byte[][] roadTextures;
	public static short groupCount;
	public static byte[] groupSizes;
	public static short[][][] groupShapes;
	public static int[] groupOffsets;
	public static byte[][] objectSprites;
	public static byte[][] objectAltSprites;
	public static int[] objectPositions;
	public static int[] objectSpeeds;
	public static int[] objectRanges;
	public static byte[] objectFlags;
	public static byte[] objectTypes;
	public static short placementCount;
	public static byte[] placementObjects;
	public static short[] placementPositions;
	public static short[] roadMap;
	public static int firstSegment;
	public static int visibleSegments;
	public static int[] positions;
	public static int[] sliceCentreX;
	public static int[] sliceDepth;
	public static int[] sliceHeight;
	public static int[] sliceStepX;
	public static int[] sliceStepDepth;
	public static int[] sliceStepHeight;
	public static int[] clipBottomRow;
	public static short[] rowObjectCount;
	public static short[][] rowObjectIds;
	public static int[][] rowObjectDepth;
	public static int horizonLimit;
	public static int[] roadX;
	public static int[] roadY;
	public static int[] projW;
	public static int[] farRoadX;
	public static int[] farRoadY;
	public static int[] farRoadWidth;
	public static int sceneryOffset;
	public static int colorShadeA;
	public static int colorShadeB;
	public static int colorShadeC;
	public static int colorZoneCount;
	public static int[] objectColors;
	public static short[] sceneryX;
	public static short[] sceneryY;
	public static int colorA;
	public static int colorB;
	public static int colorC;
	public static int colorD;
	public static int colorE;
	public static int widthGrowth;
	public static int heightGrowth;
	public static int signHeight;
	public static int[] spriteFlags;
	public static int[] segmentLeft;
	public static int[] segmentRight;
	public static int[] segmentBottom;
	public static int[] segmentTop;
	public static int[] cameraHeights;
	public static int[] depthBases;
	public static int[] viewShifts;
	public static int playerSpriteIndex;
	public static int playerAnimIndex;
	public static int enemySpriteIndex;
	public static int enemyAnimIndex;
	public static int spriteCursor;
	public static TrackData playerCar;
	public static TrackData[] touristCars;
	public static boolean raceOver;
	public static TrackData firstCop;
	public static int value116;
	public static TrackData secondCop;
	public static TrackData[] enemyCars;
	public static TrackData spikeStrip;
	public static TrackData[] bonusItems;
	public static int value117;
	public static int impactForce;
	public static int spawnCursor;
	public static byte opponentCount;
	public static byte playerRank;
	public static byte shownRank;
	public static int shownOpponentCount;
	public static int duelStartSegment;
	public static int value122;
	public static int startCountdown;
	public static int value124;
	public static boolean startPressed;
	public static boolean clearPauseBackground = false;
	public static boolean busted;
	public static boolean bustedShown;
	public static byte bustedViewMode;
	public static int bustedTimer;
	public static long longValue5;
	public static long longValue6;
	public static boolean bonusActive;
	public static boolean ipod_mode;
	public static int penaltyTime;
	public static int lapCount;
	/**
	 * Read as ten (a, b) pairs, the mapping is symmetric: 0 and 1, 2 and 7, 3 and 5, 4 and 6, 8
	 * and 9 each map to the other.
	 */
	public static byte[] carClassIds = { 0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8 };
	public static byte[] barOffsets = { 15, 16, 25, 22, 9, 16, 11, 33 };
	public static byte[] trackDifficulty = { 0, 0, 0, 1, 1, 1, 2, 2 };
	public static int[] pricePerSlot = { 0, 0, 5000, 60000, 120000, 200000, 300000, 500000 };
	public static int[] carPrices = { 0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000 };
	public static int[] modePrices = { 0, 0, 20000, 90000 };
	public static String[] categoryLetters = { "V", "I", "L" };
	public static int[] rankPrizes = { 5000, 2500, 1000 };
	public static int[] betAmounts = { 10000, 20000, 50000 };
	public static byte[][] carPackIds = { { 54, 55, 56, 57 }, { 58, 59, 60, 61 }, { 62, 63 },
			{ 64, 65, 66, 67 }, { 68, 69, 70, 71 }, { 72, 73, 74, 75 }, { 76, 77, 78 }, { 79, 80 }, { 81, 82 },
			{ 83, 84 } };
	/**
	 * Exactly three codes, matching the fixed bound of 3 in loadLocalizedStrings.
	 */
	public static String[] promoGameCodes = { "PPTT", "BRAR", "RF06" };
	public static SplashScreen splashScreen = null;
	public static byte[][] offerTexts;
	public static int keysPressed;
	public static int keysReleased;
	public static int currentKeys;
	public static int keysChanged;
	public static int previousKeys;
	public static int cameraOffsetX;
	public static int value130;
	public static int horizonBase;
	public static long cheatTime;
	public static String textPackName;
	public static int languageIdx;
	public static String[] languageCodes;
	public static String[] languageFiles;
	public static boolean[] spriteLoaded;
	public static boolean[] loadBufferOnly;
	public static byte[] loadPalette;
	public static boolean[] animLoaded;
	public static AnimPart[][] animationParts;
	public static int halfPeriod;
	public static int quarterPeriod;
	public static int previousPursuitLevel;
	public static int firstCopTimer;
	public static int secondCopTimer;
	public static String[] soundMimeTypes;
	public static byte[] soundFormatIds;
	public static byte[] volumeTable;
	public static boolean soundsPending;
	public static int currentSoundId;
	public static byte[] soundPriorities;
	public static final byte[] numberBuffer;
	public static int menuTextX;
	public static int footerX;
	public static boolean skipFrame;
	public static int musicRestartDelay;
	public static int textLineSpacing;
	public static int[] animOffsets;
	public static int[] animTimers;
	public static byte[] shakeTable;
	public static byte shakeDx;
	public static byte shakeDy;
	public static byte shakeParams;
	public static short shakeDuration;
	public static short shakeElapsed;
	public static short shakeBaseX;
	public static short shakeBaseY;
	public static byte translateX;
	public static byte translateY;
	private static boolean initializing;
	public static int screenState;
	public static int stateBeforePause;
	public static volatile boolean hidden;
	public static Random random;
	public static int randomValue;
	public static long repaintStart;
	public static int boostAnimTimer;
	public static boolean pressKeyShown;
	public static int[][] speedLines;
	public static int speedLineShift;
	public static long lastFreeMemory;
	public static long freeMemory;
	public static long memoryDelta;
	public static byte[][] soundData;
	public static Player musicPlayer;
	public static long hideTime;
	public static long showTime;
	public static boolean pendingResume;
	public static int requestedSound;
	public static int nextSound;
	public static int paintCount;
	public static long soundStartTime;

	

	static {
		int[][] keyMaskTable = {
				{ 0x4000, 0x10000, 0x200, 0x8000, 0x100, 0x400 },
				{ 0x100, 0x400, 0x8000, 0x200, 0x4000, 0x10000 },
				{ 0x2000, 0x4000, 0x100, 0x800, 0x10000, 0x400 },
				{ 0x800, 0x10000, 0x400, 0x2000, 0x4000, 0x100 } };
		cameraOffsetX = -10;
		value130 = 50;
		horizonBase = 20;
		cheatTime = 0L;
		languageIdx = 0;
		// languageCodes and languageFiles are parallel. The same index selects a code and its text
		// pack.
		languageCodes = new String[] { "EN", "DE", "ES", "FR", "IT" };
		languageFiles = new String[] { "/TEXT_EN.pak", "/TEXT_DE.pak", "/TEXT_ES.pak", "/TEXT_FR.pak",
				"/TEXT_IT.pak" };
		spriteLoaded = null;
		loadBufferOnly = null;
		loadPalette = null;
		animLoaded = null;
		animationParts = null;
		halfPeriod = 205887;
		// Integer division: 205887 / 2 = 102943.
		quarterPeriod = halfPeriod / 2;
		soundMimeTypes = new String[] { "audio/midi", "audio/x-wav" };
		soundFormatIds = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
		byte[] byteDefaults = { 1, 1, 1, 0, 1, 1, 1, 1, 3, 4, 4, 4, 2, 5, 2, 2, 3, 1, 4 };
		volumeTable = new byte[] { 0, 33, 66, 100 };
		soundsPending = true;
		currentSoundId = -1;
		soundPriorities = new byte[] { 1, 1, 1, 0, 1, 1, 1, 1, 3, 2, 2, 3, 4, 4, 1, 4, 2, 4, 5 };
		numberBuffer = new byte[10];
		skipFrame = false;
		textLineSpacing = 0;
		animOffsets = new int[5];
		animTimers = new int[5];
		shakeTable = new byte[] { 0, 1, 4, 6, 6, 6, 6, 8 };
		translateX = 0;
		translateY = 0;
		speedLines = new int[12][2];
		speedLineShift = 0;
		lastFreeMemory = 0L;
		freeMemory = 0L;
		memoryDelta = 0L;
		pendingResume = false;
		requestedSound = -1;
		nextSound = -1;
		soundStartTime = 0L;
	}

	public static final void setBusted(byte viewMode) {
		// The first request wins. Further calls are ignored until busted is cleared,
		// so a second state asked for during a transition is dropped.
		if (!busted) {
			bustedViewMode = viewMode;
			busted = true;
			// Restarts the transition counters for the new target state.
			bustedTimer = 0;
			boostAnimTimer = 0;
			bustedShown = false;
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
		// offerTexts must be loaded before createMenuScreen, which reads its entries 1 to 59.
		offerTexts = loadTexts(3);

		SplashScreen.configure("Asphalt2", true, false, true, true);
	}

	public static final void createMenuScreen() {
		// Cleared first so that if building the screen throws, splashScreen stays null. The
		// exception is swallowed.
		splashScreen = null;
		String[] menuTitles = new String[5];
		loadLocalizedStrings(menuTitles);
		try {
			// Slots 3 and 4 are set after loadLocalizedStrings, so they overwrite anything the
			// scan put there.
			menuTitles[3] = new String(offerTexts[5], "ISO8859_1");
			menuTitles[4] = new String(offerTexts[6], "ISO8859_1");

			splashScreen = new SplashScreen(352, 416, GloftASP2.instance, GloftASP2.display, 3, true,
					"Asphalt2", promoGameCodes, menuTitles, new String(offerTexts[1],
							"ISO8859_1"), new String(offerTexts[2], "ISO8859_1"));
		} catch (Exception _ex) {
		}
	}

	public static final void loadLocalizedStrings(String[] menuTitles) {
		int count = 0;
		// Any exception, such as a missing pack entry or too many matches for menuTitles, silently
		// ends the scan. Slots not yet filled stay null.
		try {
			for (int codeIndex = 0; codeIndex < 3; codeIndex++) {
				for (int textIndex = 7; textIndex < 33; textIndex++) {
					// A match at text index 7..32 takes its label from 27 entries further on
					// (34..59). Example: a match at index 9 reads entry 36. Slots fill in
					// promo-code order, not text order.
					if (promoGameCodes[codeIndex].compareTo(new String(offerTexts[textIndex], "ISO8859_1")) == 0) {
						menuTitles[count] = new String(offerTexts[34 + (textIndex - 7)],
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
		// A key counts only when its bit is set in previousKeys but not in currentKeys. The groups
		// are tested in this order and the first match wins, so pressing keys from two groups at
		// once yields only the earlier action. With no match, action 0 is passed on.
		if ((~currentKeys & previousKeys & 0x1010) != 0
				|| (~currentKeys & previousKeys & 0x201000) != 0) {
			action = SplashScreen.FIRE_KEY;
		} else if ((~currentKeys & previousKeys & 0x500000) != 0) {
			action = SplashScreen.BACK_KEY;
		} else if ((~currentKeys & previousKeys & 0x804) != 0) {
			action = SplashScreen.LEFT_KEY;
		} else if ((~currentKeys & previousKeys & 0x2008) != 0) {
			action = SplashScreen.RIGHT_KEY;
		} else if ((~currentKeys & previousKeys & 0x201) != 0) {
			action = 5;
		} else if ((~currentKeys & previousKeys & 0x8002) != 0) {
			action = 6;
		}
		// popMenuState runs only when the splash screen reports it is finished.
		if (splashScreen.draw(graphics, action)) {
			popMenuState();
		}
	}


  public static final void drawHud() {
    translateDisplay(0, 0);
    // The top and bottom bands are filled only when fullRedraw is set.
    if (fullRedraw) {
      graphics.setColor(skyColor);
      setClipRegion(0, 0, 352, 74);
      fillClippedRect(0, 0, 352, 74);
      graphics.setColor(hudBackgroundColor);
      setClipRegion(0, 356, 352, 60);
      fillClippedRect(0, 356, 352, 60);
      setClipRegion(0, 0, 352, 74);
      graphics.setColor(16777215);
      graphics.drawLine(0, 46, 352, 46);
      graphics.setColor(2128330);
      graphics.drawLine(0, 45, 352, 45);
    }
    setClipRegion(0, 74, 352, 312);
    if (bonusPopupTimer <= 0 &&
        currentLap <= lapCount &&
        (raceSettings[2] != 3 || !isLevelOver())) {
      int effect;
      // The low two bits of the segment's effect byte pick the sequence (values 1 to 3 map to 0 to
      // 2). The sequence restarts only when the value differs from last frame's.
      if ((effect = segmentTypes[playerCar.segment] & 0x3) != 0) {
        if ((lastSegmentEffect & 0x3) != effect) {
          rankSprite.setAnimation(effect - 1);
          rankSprite.setFrame(0);
        }
        rankSprite.draw(176, 110);
      }
      // The whole byte is stored, but only its low two bits are compared.
      lastSegmentEffect = segmentTypes[playerCar.segment];
    }
    drawRaceView();
    setClipRegion(0, 356, 352, 60);
    // The speed is repainted only on a full redraw, a speed change, or standstill.
    if (fullRedraw || playerCar.speedChange != 0 || playerCar.speed == 0) {
      graphics.setColor(hudBackgroundColor);
      fillClippedRect(273, 369, 45, 50);
      drawNumber(scale(playerCar.speed), 0, 279 + 39, 389, 40);
    }
    setClipRegion(0, 0, 352, 74);
    if (raceSettings[2] != 3 &&
        raceSettings[2] != 1 &&
        pursuitLevel == 500) {
      // Blink every 8 frames
      if ((frameCounter >> 3 & 0x1) == 0) {
        uiSprite.setAnimation(0xF);
      } else {
        uiSprite.setAnimation(0x11);
      }
      uiSprite.draw(176, 207);
    }
    setClipRegion(0, 74, 352, 282);
    if (countdown > 0 && !busted && currentLap <= lapCount && screenState != 48 && raceOver) {
      uiSprite.animation = animations[31];
      // Phase 1 uses sequence 29.
      uiSprite.setAnimation(29 + currentLap - 1);
      uiSprite.draw(154, 142);
      uiSprite.setAnimation(28);
      uiSprite.draw(190, 142);
      if (raceSettings[2] == 1) {
        uiSprite.setAnimation(26);
      } else {
        uiSprite.setAnimation(27);
      }
      uiSprite.draw(154, 137);
    }
  }

  public final void keyPressed(int key) {
    // Key -7 registers nothing in screen states 49 and 50.
    if ((screenState == 49 || screenState == 50) && key == -7)
      return;
    // Events only accumulate here; updateKeyState folds them into currentKeys once per update.
    synchronized (GameProgress.class) {
      this.keysPressed |= keyToFlag(key);
    }
    // KEY_NUM7 and KEY_NUM9 shift cheatTime by 100000 in either direction.
    if (key == 55)
      cheatTime += 100000L;
    if (key == 57)
      cheatTime -= 100000L;
  }

  public final void keyReleased(int key) {
    synchronized (GameProgress.class) {
      this.keysReleased |= keyToFlag(key);
    }
  }

  /**
   * Each key maps to its own bit; unmapped keys return 0 and set no flag.
   */
  private int keyToFlag(int key) {
    switch (key) {
      case -6:
        return 2097152;
      case -5:
        return 16;
      case -4:
        return 8;
      case -3:
        return 4;
      case -2:
        return 2;
      case -1:
        return 1;
      case 48:
        return 131072;
      case 49:
        return 256;
      case 50:
        return 512;
      case 51:
        return 1024;
      case 52:
        return 2048;
      case 53:
        return 4096;
      case 54:
        return 8192;
      case 55:
        return 16384;
      case 56:
        return 32768;
      case 57:
        return 65536;
      case 35:
        return 524288;
      case 42:
        return 262144;
      case -7:
        return 4194304;
    }
    return 0;
  }

  // Folds the key events collected since the last frame into the current key state
  private static synchronized void updateKeyState() {
    // Saved before any change so callers can find release edges with ~currentKeys & previousKeys.
    previousKeys = currentKeys;
    // Clear released keys before OR-ing in new presses, so a key pressed and released within one
    // frame still shows as held for that frame.
    currentKeys &= (keysReleased ^ 0xFFFFFFFF);
    // Keys that were both pressed and released before the last update were kept down for one
    // frame; they are cleared now.
    currentKeys &= (keysChanged ^ 0xFFFFFFFF);
    // Record such quick taps so the next update clears them. Example: a tap sets pressed and
    // released together, so it reads as held for exactly one update and up on the next.
    keysChanged = keysPressed & keysReleased;
    currentKeys |= keysPressed;
    keysReleased = keysPressed = 0;
  }

  public static final void resetKeyState() {
    // Also drops pending press and release events.
    currentKeys = keysChanged = previousKeys = keysPressed = keysReleased = 0;
  }

  public static final void detectLanguage() {
    try {
      String locale;
      // Takes the two characters five to three places from the end. "en-US" (length 5) gives "en",
      // then "EN". A shorter or null locale throws, and the catch falls back to English.
      String code = (locale = System.getProperty("microedition.locale")).substring(locale.length() - 5, locale.length() - 3);
      code = code.toUpperCase();
      System.out.println("default language: " + code);
      setLanguage(code);
      return;
    } catch (Exception ex) {
      setLanguage("EN");
      return;
    }
  }

  public static final void setLanguage(String language) {
    try {
      // Default used when no code matches. languageIdx is left unchanged in that case. All five
      // entries are scanned, so the last match wins.
      textPackName = languageFiles[0];
      for (int i = 0; i < 5; i++) {
        if (language.compareTo(languageCodes[i]) == 0) {
          System.out.println("SET LANGUAGE: " + language);
          textPackName = languageFiles[i];
          languageIdx = i;
        }
      }
      return;
    } catch (Exception ex) {
      return;
    }
  }

  public static final void initLanguageMenu() {
    // The cursor starts on the current language.
    cursor = languageIdx;
    menuImages = new Image[10];
    fontSprite.animation = animations[0];
    fontSprite.palette = 0;
    for (int i = 0; i < 5; i++) {
      menuImages[i] = renderTextImage(texts[27 + i], 0, 20);
    }
    fontSprite.animation = animations[0];
    fontSprite.palette = 2;
    // The same five texts again, rendered with variant 2; runMenu shows this set for the cursor
    // row.
    for (int j = 5; j < 10; j++) {
      menuImages[j] = renderTextImage(texts[27 + j - 5], 0, 20);
    }
    refreshMenu();
    screenState = 6;
    runningFrmDelay = 11;
  }

  public static final boolean runMenu() {
    int i;
    setClipRegion(0, 0, 352, 416);
    graphics.setColor(0);
    fillClippedRect(0, 0, 352, 416);
    drawHeaderLine(0, 363);
    drawWrappedText(texts[26], 0, 176, 13, 17);
    if (runningFrmDelay < 1) {
      drawSelectionRow(27, 85, fontMetrics[0][1] + 2 + 2 + 6, true);
    }
    for (i = 0; i < 5; i++) {
      int j = (i == cursor) ? (i + 5) : i;
      // The row pitch is the font height plus 10.
      drawImage(menuImages[j], 38 + computeScrollOffset(i), 87 + (fontMetrics[0][1] + 2 + 2 + 6) * i, 6);
    }
    drawSoftKeys(-1, 95);
    if ((i = handleMenuInput(5, 0)) > 0) {
      renderPriceLabels();
      pushMenuState();
      return true;
    }
    // Keys held in the previous frame and released now
    if (i == 0 && (
        (~currentKeys & previousKeys & 0x201) != 0 ||
            (~currentKeys & previousKeys & 0x8002) != 0)) {
      languageIdx = cursor;
      if (languageIdx == 0) {
        setLanguage("EN");
      } else if (languageIdx == 1) {
        setLanguage("DE");
      } else {
        setLanguage(languageCodes[languageIdx]);
      }
      texts = loadTexts(0);
    }
    return false;
  }

  public static final void loadCar(int index, TrackData car, int[] carInfo, boolean applyUpgrades) {
    openPack("/CAR.pak");
    seekPack(index);
    car.placeAt(0, 0);
    try {
      carInfo[0] = packReadUByte();
      carInfo[1] = packReadUByte();
      for (int i = 0; i <= 4; i++) {
        int value;
        // Reinterprets the byte as signed: 200 becomes -56, stored as -56 << 8 = -14336.
        if ((value = packReadUByte()) > 127)
          value = -(256 - value);
        car.steerTable[i] = value << 8;
      }
      for (int j = 0; j <= 4; j++) {
        int k;
        // Only entry 1 is a 16-bit value; the others are bytes doubled.
        if (j == 1) {
          k = packReadUShort();
        } else {
          k = packReadUByte() * 2;
        }
        // Scales by 2560/36, rounding to nearest by adding half the divisor. A byte of 50 gives k
        // = 100 and (256000 + 18) / 36 = 7111.
        car.gearRatios[j] = (k * 2560 + 18) / 36;
      }
      car.stats = new short[10];
      car.stats[0] = (short) (packReadUByte() * 10);
      car.stats[1] = (short) (packReadUByte() * 10);
      car.stats[2] = (short) (packReadUByte() * 100);
      car.stats[3] = (short) (packReadUByte() * 100);
      car.stats[4] = (short) packReadUByte();
      car.stats[5] = (short) (packReadUByte() * 10);
      car.stats[6] = (short) (packReadUByte() * 10);
      car.stats[7] = (short) packReadUByte();
      car.stats[8] = (short) packReadUByte();
      car.stats[9] = (short) packReadUByte();
      packSkip(7);
      if (!applyUpgrades) {
        // 192 bytes equals the 96 skipped plus 48 shorts read by the upgrade branch, so nbPalettesAvailable is
        // read at the same offset either way.
        packSkip(192);
      } else {
        // Copies of the unmodified values, so each upgrade's percentage applies to the base and
        // does not compound. Two +10% upgrades on 1000 give 1200, not 1210.
        short[] baseStats = new short[car.stats.length];
        System.arraycopy(car.stats, 0, baseStats, 0, baseStats.length);
        int[] baseSteer = new int[car.steerTable.length];
        System.arraycopy(car.steerTable, 0, baseSteer, 0, baseSteer.length);
        int[] baseGear = new int[car.gearRatios.length];
        System.arraycopy(car.gearRatios, 0, baseGear, 0, baseGear.length);
        packSkip(96);
        short[] upgradeData = new short[48];
        for (int k = 0; k < 48; k++)
          upgradeData[k] = packReadShort();
        // Each entry packs the upgrade type in the top 3 bits and its amount in the low 13 bits
        int level = raceSettings[8];
        // Each of the four groups holds 12 shorts, 3 per level, and the third short of the level
        // is used. The level must be 0 to 3 to stay inside its group. Example: 0x6064 gives type 3
        // and amount 100.
        int type = ((upgradeData[0 + level * 3 + 2] & 0xE000) >> 13);
        int amount = (upgradeData[0 + level * 3 + 2] & 0x1FFF) >> 0;
        // Level 0 is read but never applied.
        if (level > 0)
          applyUpgrade(car, type, amount, baseStats, baseSteer, baseGear);
        level = raceSettings[9];
        type = ((upgradeData[12 + level * 3 + 2] & 0xE000) >> 13);
        amount = (upgradeData[12 + level * 3 + 2] & 0x1FFF) >> 0;
        if (level > 0)
          applyUpgrade(car, type, amount, baseStats, baseSteer, baseGear);
        level = raceSettings[10];
        type = ((upgradeData[24 + level * 3 + 2] & 0xE000) >> 13);
        amount = (upgradeData[24 + level * 3 + 2] & 0x1FFF) >> 0;
        if (level > 0)
          applyUpgrade(car, type, amount, baseStats, baseSteer, baseGear);
        level = raceSettings[11];
        type = ((upgradeData[36 + level * 3 + 2] & 0xE000) >> 13);
        amount = (upgradeData[36 + level * 3 + 2] & 0x1FFF) >> 0;
        if (level > 0)
          applyUpgrade(car, type, amount, baseStats, baseSteer, baseGear);
      }
      car.nbPalettesAvailable = (byte) packReadUByte();
    } catch (Exception exception) {
      // A read failure leaves the car partly filled. The specialCar flags below are still set.
      System.out.println(exception + ": loadCar(" + index + ")");
    }
    // In mode 3 the flag keeps its previous value, and index 2 can only set it, never clear it.
    if (raceSettings[2] != 3)
      car.specialCar = (index == 7);
    car.specialCar |= (index == 2);
  }

  public static final void addScaledInt(int[] target, int[] base, int i, int value) {
    // Integer percentage that truncates toward zero: a base of 250 at 3% adds 7.
    target[i] += base[i] * value / 100;
  }

  public static final void addScaledShort(short[] target, short[] base, int i, int value) {
    // The compound assignment narrows to short implicitly, so sums past 32767 wrap.
    target[i] += base[i] * value / 100;
  }

  /**
   * Types outside 0 to 4 are ignored. Types 2 and 3 move steerTable[1] and stats[4] in opposite
   * directions. Type 3 also adds a flat value*10 to stats[2] rather than a percentage.
   */
  public static final void applyUpgrade(TrackData car, int type, int value, short[] baseStats, int[] baseSteer, int[] baseGear) {
    switch (type) {
      case 0:
        addScaledInt(car.steerTable, baseSteer, 1, value);
        return;
      case 1:
        addScaledInt(car.gearRatios, baseGear, 1, value);
        addScaledInt(car.gearRatios, baseGear, 2, value);
        addScaledInt(car.gearRatios, baseGear, 3, value);
        addScaledInt(car.gearRatios, baseGear, 4, value);
        return;
      case 2:
        addScaledInt(car.steerTable, baseSteer, 1, -value);
        addScaledShort(car.stats, baseStats, 4, value);
        return;
      case 3:
        addScaledInt(car.steerTable, baseSteer, 1, value);
        addScaledShort(car.stats, baseStats, 4, -value);
        car.stats[2] += value * 10;
        return;
      case 4:
        addScaledShort(car.stats, baseStats, 0, -value);
        addScaledShort(car.stats, baseStats, 1, -value);
        return;
    }
  }

  public static final void loadFonts() {
    charMaps = new short[3][];
    fontMetrics = new short[3][3];
    openPack("/FONT.pak");
    seekPack(0);
    int i = 0;
    try {
      for (; i < 3; i++) {
        int glyphCount = packReadUShort();
        // Sized by the highest character code plus one and filled with -1, so unmapped codes read
        // -1. The read order per font is glyph count, map size, three metrics, then one code per
        // glyph.
        charMaps[i] = new short[packReadUShort() + 1];
        for (int j = 0; j < 3; j++)
          fontMetrics[i][j] = packReadShort();
        for (int k = 0; k < charMaps[i].length; k++)
          charMaps[i][k] = -1;
        for (int m = 0; m < glyphCount; m++) {
          charMaps[i][packReadUShort()] = (short) m;
        }
      }
    } catch (Exception exception) {
      // Fonts after the failing one keep null maps.
      System.out.println("Error loadFonts: " + exception);
    }
    closeResourceStream();
  }

  /**
   * Each step runs the collector and logs free memory; the delta is memory consumed since the
   * previous measurement. Group 12 decodes the indices loaded by groups 5 to 9, and group 13 those
   * of groups 0 to 4, so those groups must run first.
   */
  public static final void loadResourceGroup(int group) {
    switch (group) {
      case 0:
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("**** BEFORE HELP LOADING ****: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        loadHdpBuffer("/SPRITE.pak", 1);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after splashscreen image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 1:
        loadHdpBuffer("/SPRITE.pak", 2);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after line normal image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 2:
        loadHdpBuffer("/SPRITE.pak", 40);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after font normal image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 3:
        loadHdpBuffer("/SPRITE.pak", 41);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after font small image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 4:
        loadHdpBuffer("/SPRITE.pak", 43);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after menu image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 5:
        loadHdpBuffer("/SPRITE.pak", 85);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after car fx image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 6:
        loadHdpBuffer("/SPRITE.pak", 86);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after dust image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 7:
        loadHdpBuffer("/SPRITE.pak", 87);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after nissan image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 8:
        loadHdpBuffer("/SPRITE.pak", 100);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after bonus image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 9:
        loadHdpBuffer("/SPRITE.pak", 101);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after interface image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 10:
        animations[15] = new Animation(15);
        animations[16] = new Animation(16);
        animations[17] = new Animation(17);
        animations[30] = new Animation(30);
        animations[31] = new Animation(31);
        helpSprite = new AnimPart();
        helpOverlaySprite = new AnimPart();
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after animation loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 11:
        // Closes the pack after all buffer reads.
        closeResourceStream();
        System.gc();
        return;
      case 12:
        loadImageFromHdpBuffer(85, 0, 1);
        loadImageFromHdpBuffer(86, 0, 1);
        loadImageFromHdpBuffer(87, 0, 1);
        loadImageFromHdpBuffer(100, 0, 1);
        loadImageFromHdpBuffer(101, 0, 1);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after help image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 13:
        loadImageFromHdpBuffer(1, 1, 1);
        loadImageFromHdpBuffer(2, 0, 1);
        loadImageFromHdpBuffer(43, 0, 1);
        loadImageFromHdpBuffer(40, 0, 1);
        loadImageFromHdpBuffer(41, 0, 1);
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after interface image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("**** AFTER HELP LOADING ****: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
    }
  }

  /**
   * Releases everything the help groups created. The null checks let this run after a partial
   * load.
   */
  public static final void unloadHelp() {
    System.out.println("\n**** UNLOAD HELP ****");
    System.gc();
    freeMemory = Runtime.getRuntime().freeMemory();
    memoryDelta = lastFreeMemory - freeMemory;
    lastFreeMemory = freeMemory;
    System.out.println("before help unloading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
    if (helpSprite != null) {
      helpSprite.frameCache = null;
      helpSprite.animation = null;
    }
    if (helpOverlaySprite != null) {
      helpOverlaySprite.frameCache = null;
      helpOverlaySprite.animation = null;
    }
    helpSprite = null;
    helpOverlaySprite = null;
    unloadImage(85);
    unloadImage(86);
    unloadImage(87);
    unloadImage(100);
    unloadImage(101);
    unloadImage(1);
    unloadImage(2);
    unloadImage(43);
    unloadImage(40);
    unloadImage(41);
    if (animations[15] != null) {
      animations[15].release();
      animations[15] = null;
    }
    if (animations[16] != null) {
      animations[16].release();
      animations[16] = null;
    }
    if (animations[17] != null) {
      animations[17].release();
      animations[17] = null;
    }
    if (animations[30] != null) {
      animations[30].release();
      animations[30] = null;
    }
    if (animations[31] != null) {
      animations[31].release();
      animations[31] = null;
    }
    System.gc();
    System.gc();
    freeMemory = Runtime.getRuntime().freeMemory();
    memoryDelta = lastFreeMemory - freeMemory;
    lastFreeMemory = freeMemory;
    System.out.println("after help unloading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
    System.out.println("**** UNLOAD HELP DONE ****\n");
  }

	
	


	
	public static final Image loadImage(String name, int index, int palette, int storeMode)
	{
		try
		{
			openPack(name);
			seekPack(index);
			int headerSize = packReadUShort();
			int dataSize = packReadUShort();
			int paletteSize = packReadUShort();
			int numPalettes = packReadUShort();
			
			byte[] imageBytes = new byte[headerSize + paletteSize + dataSize];
			
			if (packRead(imageBytes, headerSize) != headerSize)
			{
				System.out.println("loadImage : invalid header size");
				
				
				return null;
			}
			if (packReadOffset(imageBytes, headerSize + paletteSize, dataSize) != dataSize)
			{
				System.out.println("loadImage : invalid data size");
				
				
				return null;
			}
			if (numPalettes <= palette)
			{
				System.out.println("nb_palette : " + numPalettes + "palette : " + palette);
				System.out.println("loadImage : invalid palette index");
				
				
				return null;
			}
			if (palette != 0)
			{
				// Palettes follow the data one after another, so earlier ones are skipped to reach
				// the requested one.
				packSkip(palette * paletteSize);
			}
			if (packReadOffset(imageBytes, headerSize, paletteSize) != paletteSize)
			{
				System.out.println("loadImage : invalid palette size");
				
				
				return null;
			}
			Image newImg = Image.createImage(imageBytes, 0, headerSize + paletteSize + dataSize);
			
			
			// Bit 0 alone stores the image in all four slots; bits 0 and 1 store it only in the
			// slot for this palette; any other value leaves the table alone.
			if ((storeMode & 0x1) != 0 && (storeMode & 0x2) == 0)
				for (int i = 0; i < 4; i++)
					images[index][i] = newImg;
			else if ((storeMode & 0x1) != 0 && (storeMode & 0x2) != 0)
				images[index][palette] = newImg;
			return newImg;
		}
		catch (Exception e)
		{
			System.out.println(e + ": Error while loading image from pack");
			e.printStackTrace();
		}
		return null;
	}
	
	public static final void loadHdpBuffer(String name, int index)
	{
		byte[] destination = null;
		try
		{
			openPack(name);
			seekPack(index);
			int headerSize = packReadUShort();
			int dataSize = packReadUShort();
			int paletteSize = packReadUShort();
			int nbPalettes = packReadUShort();
			// Buffer layout: 6 bytes (palette count, header size, palette size, each
			// little-endian), then all palettes, then header, then one palette slot, then data.
			// For 2 palettes of 48 bytes, a 40-byte header and 100 bytes of data, that is
			// 6+96+40+48+100 = 290 bytes.
			destination = new byte[6 + headerSize + paletteSize + dataSize + nbPalettes * paletteSize];
			destination[0] = (byte)(nbPalettes & 0xFF);
			destination[1] = (byte)(nbPalettes >> 8 & 0xFF);
			destination[2] = (byte)(headerSize & 0xFF);
			destination[3] = (byte)(headerSize >> 8 & 0xFF);
			destination[4] = (byte)(paletteSize & 0xFF);
			destination[5] = (byte)(paletteSize >> 8 & 0xFF);
			// The pack holds header, data, then palettes in that order, so they are read in stream
			// order into their places in the buffer.
			if (packReadOffset(destination, 6 + nbPalettes * paletteSize, headerSize) != headerSize)
			{
				System.out.println("loadHDPBuffer : invalid header size");
				return;
			}
			if (packReadOffset(destination, 6 + nbPalettes * paletteSize + headerSize + paletteSize, dataSize) != dataSize)
			{
				System.out.println("loadHDPBuffer : invalid data size");
				return;
			}
			if (packReadOffset(destination, 6, nbPalettes * paletteSize) != nbPalettes * paletteSize)
			{
				System.out.println("loadHDPBuffer : invalid palette size");
				return;
			}
		}
		catch (Exception e)
		{
			System.out.println(e + ": Error while loading image from pack");
			return;
		}
		
		imageData[index] = destination;
	}
	
	public static final Image loadImageFromHdpBufferWithPalette(int sourceImageIndex, int paletteImageIndex, int targetPaletteIndex, int storeMode)
	{
		byte[] sourceImageData = imageData[sourceImageIndex];
		int numSourcePalettes = ((sourceImageData[0] & 0xFF) | (sourceImageData[1] & 0xFF) << 8);
		int headerSize = ((sourceImageData[2] & 0xFF) | (sourceImageData[3] & 0xFF) << 8);
		int paletteSize = ((sourceImageData[4] & 0xFF) | (sourceImageData[5] & 0xFF) << 8);
		byte[] sourcePaletteImageData = imageData[paletteImageIndex];
		
		int newPaletteSize = (sourcePaletteImageData[4] & 0xFF | (sourcePaletteImageData[5] & 0xFF) << 8);
		int endOfOldPalettes = 6 + numSourcePalettes * paletteSize;
		
		if (newPaletteSize < paletteSize)
		{
			System.out.println("loadImageFromHDPBufferWithAnotherHdpPalette: FATAL ERROR, second image as less colors than first !!! " + paletteSize
					+ " / " + newPaletteSize);
		}
		// The result is the header, the other buffer's palette and this buffer's data. With a
		// 40-byte header, old palette 48, new palette 96 and 100 bytes of data: 188 - 0 + 48 = 236
		// bytes.
		byte[] imageBytes = new byte[sourceImageData.length - endOfOldPalettes + (newPaletteSize - paletteSize)];
		
		System.arraycopy(sourceImageData, endOfOldPalettes, imageBytes, 0, headerSize);
		System.arraycopy(sourcePaletteImageData, 6 + targetPaletteIndex * newPaletteSize, imageBytes, headerSize, newPaletteSize);
		System.arraycopy(sourceImageData, endOfOldPalettes + headerSize + paletteSize, imageBytes, headerSize + newPaletteSize,
				sourceImageData.length - (endOfOldPalettes + headerSize + paletteSize));
		
		Image newImg = Image.createImage(imageBytes, 0, imageBytes.length);
		
		
		if ((storeMode & 0x1) != 0 && (storeMode & 0x2) == 0)
			for (int i = 0; i < 4; i++)
				images[sourceImageIndex][i] = newImg;
		else if ((storeMode & 0x1) != 0 && (storeMode & 0x2) != 0)
			images[sourceImageIndex][0] = newImg;
		return newImg;
	}
	
	
	public static final Image loadImageFromHdpBuffer(int index, int palette, int storeMode)
	{
		byte[] b = imageData[index];
		int nbPal = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
		int headerSize = (b[2] & 0xFF) | (b[3] & 0xFF) << 8;
		int paletteSize = (b[4] & 0xFF) | (b[5] & 0xFF) << 8;
		
		
		if (nbPal <= palette)
		{
			System.out.println("nb_palette : " + nbPal + "palette : " + palette);
			System.out.println("loadImageFromHDPBuffer : invalid palette index");
			return null;
		}
		
		// copy the chosen palette in front of the pixel data, then decode from there
		int s = 6 + nbPal * paletteSize;
		// The chosen palette is copied into the slot between header and pixel data, so the buffer
		// is changed in place. Each call rewrites the slot, so a later call with another palette
		// still decodes correctly.
		System.arraycopy(b, 6 + palette * paletteSize, b, s + headerSize, paletteSize);
		
		// Decodes from the header onward, which covers header, palette slot and data.
		Image newImg = Image.createImage(b, s, b.length - s);
		
		if ((storeMode & 0x1) != 0 && (storeMode & 0x2) == 0)
		{
			for (int i = 0; i < 4; i++)
				images[index][i] = newImg;
			// Once the image is stored in the table, null is returned instead.
			newImg = null;
		}
		else if ((storeMode & 0x1) != 0 && (storeMode & 0x2) != 0)
		{
			images[index][palette] = newImg;
			newImg = null;
		}
		return newImg;
	}
	
	
	public static final void unloadImage(int index)
	{
		for (int i = 0; i < 4; i++)
			images[index][i] = null;
	}
	
	public static final byte[] loadTgaToMap256(int index)
	{
		byte[] pixelData = null;
		
		seekPack(index);
		try
		{
			// Standard TGA header fields; the four skipped bytes are the x and y origin.
			int idLen = packReadUByte();
			packReadUByte();
			packReadUByte();
			int colorMapStart = packReadUShort();
			int colorMapLen = packReadUShort();
			packReadUByte();
			packSkip(4);
			int w = packReadUShort(), h = packReadUShort();
			packReadUByte();
			int attrBits = packReadUByte();
			
			if (idLen != 0)
				packSkip(idLen);
			
			// A 256-entry, 3-byte palette area is always reserved. A 16x8 image needs 2+768+128 =
			// 898 bytes.
			pixelData = new byte[2 + 256 * 3 + (w * h)];
			int pixelDataIndex = 0;
			
			// Only the low byte of width and height is kept.
			pixelData[pixelDataIndex++] = (byte)(w & 0xFF);
			pixelData[pixelDataIndex++] = (byte)(h & 0xFF);
			
			// SKIP
			while (colorMapStart != 0)
			{
				pixelData[pixelDataIndex++] = 0;
				pixelData[pixelDataIndex++] = 0;
				pixelData[pixelDataIndex++] = 0;
				colorMapStart--;
			}
			
			// lecture de la palette
			while (colorMapLen != 0)
			{
				int r = packReadUByte();
				int g = packReadUByte();
				int b = packReadUByte();
				// The three palette bytes are stored in reverse of their file order.
				pixelData[pixelDataIndex++] = (byte)b;
				pixelData[pixelDataIndex++] = (byte)g;
				pixelData[pixelDataIndex++] = (byte)r;
				
				colorMapLen--;
			}
			int offset = 0;
			// With descriptor bit 0x20 clear, rows run bottom-up, so filling starts at the last
			// row: for w=16, h=8 that is 7*16+770 = 882.
			if ((attrBits & 0x20) == 0)//from bottom to top
				offset = ((h - 1) * w + 256 * 3 + 2);//la premiere ligne lue doit etre la derniere de l image
			else
				offset = (256 * 3 + 2);//de haut en bas
			
			
			while (h != 0)
			{
				
				packReadOffset(pixelData, offset, w);
				
				if ((attrBits & 0x20) == 0)//from bottom to top
					offset -= w;//pixels sont dans l ordre inverse
				else
					offset += w;//de haut en bas
				h--;
			}
		}
		catch (Exception e)
		{
			pixelData = null;
			System.out.println(e + ": LoadImageTGA_ToMap256(" + index + ")");
		}
		
		
		return pixelData;
	}
	
	public static final void addSpriteToLoad(int packItemIndex, boolean loadOnlyBuffer, int palette)
	{
		System.out.println("addSpriteToLoad index=" + packItemIndex + " loadOnlyBuffer=" + loadOnlyBuffer + " palette=" + palette);
		// The first request for an item fixes its mode and palette; buffer-only items record
		// palette -1.
		if (!spriteLoaded[packItemIndex])
		{
			spriteLoaded[packItemIndex] = true;
			loadBufferOnly[packItemIndex] = loadOnlyBuffer;
			if (!loadOnlyBuffer)
				loadPalette[packItemIndex] = (byte)palette;
			else
				loadPalette[packItemIndex] = -1;
		}
		else if (palette != loadPalette[packItemIndex])
		{
			System.out.println("image already flagged !!! " + packItemIndex + "palette : " + palette + "/" + loadPalette[packItemIndex]
					+ "load only buffer : " + loadOnlyBuffer);
		}
	}
	
	public static final void addAnimToLoad(int animIndex, AnimPart part)
	{
		if (!animLoaded[animIndex])
		{
			animationParts[animIndex] = new AnimPart[4];
			animLoaded[animIndex] = true;
		}
		int i = 0;
		// Each animation keeps up to four parts, filled in the first free slot.
		for (; i < 4 && animationParts[animIndex][i] != null; i++)
			;
		
		if (i == 4) {
			System.out.println("error in addAnimToLoad !!!");
			return;
		}
		animationParts[animIndex][i] = part;
	}


  /**
   * Frees track and race data and most menu assets. What is kept: animation 0, decoded image 40,
   * the AnimPart holders themselves (only their sprite and animation are cleared), the images and
   * imageData arrays themselves, and every table filled by a static initializer.
   */
  public static final void unloadAssets()
  {
    System.out.println("\n**** UNLOAD TRACK ****");
    // Collecting before reading freeMemory makes the figure reflect live data rather than
    // unreclaimed garbage; the same pattern follows each load step. memoryDelta is taken against
    // the previous checkpoint, so it is positive when memory was consumed since then.
    System.gc();
    freeMemory = Runtime.getRuntime().freeMemory();
    memoryDelta = lastFreeMemory - freeMemory;
    lastFreeMemory = freeMemory;
    System.out.println("before unloading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");

    trackInfo = null;
    snapshotImage = null;
    spriteLoaded = null;
    loadPalette = null;
    loadBufferOnly = null;
    animLoaded = null;
    int i;
    // Rows are cleared before the outer reference is dropped, so they become unreachable even if
    // another holder still points at the outer array. The same pattern repeats for each nested
    // table below.
    if (animationParts != null) {
      for (i = 0; i < animationParts.length; i++)
        animationParts[i] = null;
      animationParts = null;
    }
    positions = null;
    sliceCentreX = null;
    sliceDepth = null;
    sliceHeight = null;
    sliceStepX = null;
    sliceStepDepth = null;
    sliceStepHeight = null;
    clipBottomRow = null;
    rowObjectCount = null;
    if (rowObjectIds != null) {
      for (i = 0; i < rowObjectIds.length; i++)
        rowObjectIds[i] = null;
      rowObjectIds = null;
    }
    if (rowObjectDepth != null) {
      for (i = 0; i < rowObjectDepth.length; i++)
        rowObjectDepth[i] = null;
      rowObjectDepth = null;
    }
    roadX = null;
    roadY = null;
    projW = null;
    farRoadY = null;
    farRoadX = null;
    farRoadWidth = null;
    spriteFlags = null;
    segmentLeft = null;
    segmentRight = null;
    segmentBottom = null;
    segmentTop = null;
    backgroundImage = null;
    segmentCurves = null;
    segmentSlopes = null;
    segmentTypes = null;
    cooldowns = null;
    objectColors = null;
    sceneryX = null;
    sceneryY = null;
    objectPositions = null;
    objectSpeeds = null;
    objectRanges = null;
    objectFlags = null;
    objectTypes = null;
    if (objectSprites != null) {
      for (i = 0; i < objectSprites.length; i++)
        objectSprites[i] = null;
      objectSprites = null;
    }
    if (objectAltSprites != null) {
      for (i = 0; i < objectAltSprites.length; i++)
        objectAltSprites[i] = null;
      objectAltSprites = null;
    }
    placementObjects = null;
    placementPositions = null;
    roadMap = null;
    if (trackSprites != null) {
      for (i = 0; i < trackSprites.length; i++) {
        if (trackSprites[i] != null) {
          for (int j = 0; j < trackSprites[i].length; j++)
            trackSprites[i][j] = null;
        }
        trackSprites[i] = null;
      }
      trackSprites = null;
    }
    groupOffsets = null;
    groupSizes = null;
    if (groupShapes != null) {
      for (i = 0; i < groupShapes.length; i++) {
        if (groupShapes[i] != null) {
          for (int j = 0; j < groupShapes[i].length; j++)
            groupShapes[i][j] = null;
          groupShapes[i] = null;
        }
      }
      groupShapes = null;
    }
    cameraHeights = null;
    depthBases = null;
    viewShifts = null;
    // The AnimPart objects stay allocated. Step 10 assigns new animations to fontSprite and
    // uiSprite, so those two must be non-null by then.
    if (fontSprite != null) {
      fontSprite.frameCache = null;
      fontSprite.animation = null;
    }
    if (uiSprite != null) {
      uiSprite.frameCache = null;
      uiSprite.animation = null;
    }
    if (rankSprite != null) {
      rankSprite.frameCache = null;
      rankSprite.animation = null;
    }
    if (countdownSprite != null) {
      countdownSprite.frameCache = null;
      countdownSprite.animation = null;
    }
    if (nitroSprite != null) {
      nitroSprite.frameCache = null;
      nitroSprite.animation = null;
    }
    if (cheatsPanel != null) {
      cheatsPanel.frameCache = null;
      cheatsPanel.animation = null;
    }
    if (infoPanel != null) {
      infoPanel.frameCache = null;
      infoPanel.animation = null;
    }
    argbBuffer = null;
    // release() runs before each reference is dropped so every TrackData frees what it holds; null
    // entries in the arrays are skipped.
    if (playerCar != null) {
      playerCar.release();
      playerCar = null;
    }
    if (spikeStrip != null) {
      spikeStrip.release();
      spikeStrip = null;
    }
    if (secondCop != null) {
      secondCop.release();
      secondCop = null;
    }
    if (firstCop != null) {
      firstCop.release();
      firstCop = null;
    }
    if (touristCars != null) {
      for (i = 0; i < touristCars.length; i++) {
        if (touristCars[i] != null) {
          touristCars[i].release();
          touristCars[i] = null;
        }
      }
      touristCars = null;
    }
    if (enemyCars != null) {
      for (i = 0; i < enemyCars.length; i++) {
        if (enemyCars[i] != null) {
          enemyCars[i].release();
          enemyCars[i] = null;
        }
      }
      enemyCars = null;
    }
    if (bonusItems != null) {
      for (i = 0; i < bonusItems.length; i++) {
        if (bonusItems[i] != null) {
          bonusItems[i].release();
          bonusItems[i] = null;
        }
      }
      bonusItems = null;
    }
    // carParams is a static table on TrackData, so it outlives every TrackData instance and is
    // cleared here on its own.
    if (TrackData.carParams != null) {
      for (i = 0; i < TrackData.carParams.length; i++)
        TrackData.carParams[i] = null;
      TrackData.carParams = null;
    }
    if (zoomFrames != null) {
      for (i = 0; i < zoomFrames.length; i++) {
        if (zoomFrames[i] != null) {
          for (int j = 0; j < zoomFrames[i].length; j++)
            zoomFrames[i][j] = null;
          zoomFrames[i] = null;
        }
      }
      zoomFrames = null;
    }
    if (zoomWidths != null) {
      for (i = 0; i < zoomWidths.length; i++)
        zoomWidths[i] = null;
      zoomWidths = null;
    }
    if (zoomHeights != null) {
      for (i = 0; i < zoomHeights.length; i++)
        zoomHeights[i] = null;
      zoomHeights = null;
    }
    if (zoomOffsetsX != null) {
      for (i = 0; i < zoomOffsetsX.length; i++)
        zoomOffsetsX[i] = null;
      zoomOffsetsX = null;
    }
    if (zoomOffsetsY != null) {
      for (i = 0; i < zoomOffsetsY.length; i++)
        zoomOffsetsY[i] = null;
      zoomOffsetsY = null;
    }
    if (frameSourceIds != null) {
      for (i = 0; i < frameSourceIds.length; i++)
        frameSourceIds[i] = null;
      frameSourceIds = null;
    }
    // the first animation (normal font) stays loaded
    if (animations != null) {
      for (i = 0; i < animations.length; i++) {
        if ((animations[i] != null) && (i != 0)) {
          animations[i].release();
          animations[i] = null;
        }
      }
    }
    // image 40 (normal font) stays loaded
    if (images != null) {
      for (i = 0; i < images.length; i++) {
        if ((images[i] != null) && (i != 40)) {
          unloadImage(i);
        }
      }
    }
    unloadTexts();
    if (zoomedImages != null) {
      for (i = 0; i < zoomedImages.length; i++) {
        if (zoomedImages[i] != null) {
          for (int j = 0; j < zoomedImages[i].length; j++) {
            if (zoomedImages[i][j] != null) {
              for (int k = 0; k < zoomedImages[i][j].length; k++)
                zoomedImages[i][j][k] = null;
              zoomedImages[i][j] = null;
            }
          }
          zoomedImages[i] = null;
        }
      }
      zoomedImages = null;
    }
    // Only the entries are cleared and the array is kept, unlike the other tables here. This
    // includes entry 40, so the font's packed buffer goes even though decoded image 40 stays.
    if (imageData != null) {
      for (i = 0; i < imageData.length; i++) {
        imageData[i] = null;
      }
    }
    System.out.println("------------------");
    System.gc(); System.gc();
    freeMemory = Runtime.getRuntime().freeMemory();
    memoryDelta = lastFreeMemory - freeMemory;
    lastFreeMemory = freeMemory;
    System.out.println("after unloading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
    System.out.println("**** UNLOAD TRACK DONE ****\n");
  }

  /**
   * Runs one stage of the menu load, picked by stepIndex 0 to 18; any other value does nothing.
   * Steps 0 to 9 read packed sprite data from SPRITE.pak, 10 and 11 build animations, and 12 to 15
   * load texts, sounds and car data and finish. Steps 16 to 18 decode or compose images from
   * buffers read earlier, so they depend on those steps having run. isFirstStep gates one-off
   * work: animations 0 to 3, texts and sounds.
   */
  public static final void loadStep(int stepIndex, boolean isFirstStep)
  {
    System.out.println("Sunt la step" + stepIndex);
    switch (stepIndex) {
    case 0:
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("**** BEFORE MENU LOADING ****: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      loadHdpBuffer("/SPRITE.pak", 1);
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after splash screen image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 1:
      loadHdpBuffer("/SPRITE.pak", 2);
      loadHdpBuffer("/SPRITE.pak", 3);

      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after menu line images loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 2:
      // Ids 4 to 11 are the eight background slots, matching the eight entries of barOffsets and
      // pricePerSlot used in step 17.
      for (int slot = 0; slot < 8; slot++) {
        loadHdpBuffer("/SPRITE.pak", 4 + slot);
      }

      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after bg images loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 3:
      loadHdpBuffer("/SPRITE.pak", 40);
      System.gc();

      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after normal font image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 4:
      loadHdpBuffer("/SPRITE.pak", 41);
      System.gc();

      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after small font image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 5:
      loadHdpBuffer("/SPRITE.pak", 42);
      System.gc();

      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after money font image loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 6:
      loadHdpBuffer("/SPRITE.pak", 43);
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after menu images loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 7:
      for (int i = 0; i < 8; i++) {
        loadHdpBuffer("/SPRITE.pak", 44 + i);
      }
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after track images loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 8:
      for (int i = 0; i < 2; i++) {
        loadHdpBuffer("/SPRITE.pak", 52 + i);
      }
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after babe images loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 9:
      // Ten rows, one per car. Row lengths differ, so each row is walked to its own length,
      // covering ids 54 to 84 in order.
      for (int car = 0; car < 10; car++) {
        for (int part = 0; part < carPackIds[car].length; part++)
          loadHdpBuffer("/SPRITE.pak", carPackIds[car][part]);
      }
      loadHdpBuffer("/SPRITE.pak", 111);
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after menu car images loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 10:
      // Of animations 0 to 3, only animation 0 is kept by unloadAssets. On a later run without
      // isFirstStep, fontSprite below relies on it still being present.
      if (isFirstStep) {
        animations[0] = new Animation(0);
        animations[1] = new Animation(1);
        animations[2] = new Animation(2);
        animations[3] = new Animation(3);
      }
      animations[4] = new Animation(4);
      fontSprite.animation = animations[0];
      uiSprite.animation = animations[3];

      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after font animation loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 11:
      // Animations 5 to 14, ten in all, plus 41 below.
      for (int i = 0; i < 10; i++) {
        animations[5 + i] = new Animation(5 + i);
      }

      animations[41] = new Animation(41);
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after menu car animations loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 12:
      if (isFirstStep) {
        texts = loadTexts(0);
      }

      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after texts loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 13:
      if (isFirstStep) {
        loadSounds(2);
      }

      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after sounds loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 14:
      loadMenuCars();
      // The profile is updated and saved only after loadMenuCars has loaded the car data.
      if (raceWon) {
        updateUnlocks();
        saveProfile(true);
      }

      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after car properties loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 15:
      // This step logs no memory figure.
      closeResourceStream();
      System.gc();
      return;
    case 16:
      // The three frames of the normal font (id 40) are decoded; its packed buffer is not freed
      // here.
      loadImageFromHdpBuffer(40, 0, 3);
      loadImageFromHdpBuffer(40, 1, 3);
      loadImageFromHdpBuffer(40, 2, 3);
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after font images creation: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 17:
      // renders each background slot into an offscreen image; locked slots show their price instead
      Graphics savedGraphics = graphics;

      // The shared graphics field is pointed at each offscreen image because drawImage,
      // fillClippedRect and drawString take no target. The saved context is only put back after
      // the loop, so a throw inside it leaves graphics aimed at the last slot image.
      for (int slot = 0; slot < 8; slot++) {
        Image canvasImage = Image.createImage(352, 62);
        graphics = canvasImage.getGraphics();

        // Slots below unlockedTracks show their picture; the rest are filled black and labelled
        // with their price from pricePerSlot.
        if (slot < unlockedTracks) {
          loadImageFromHdpBuffer(4 + slot, 0, 1);
          // Drawing at y = -barOffsets[slot] with anchor 20 (TOP | LEFT) crops that many rows off
          // the top of the source. Slot 0, for example, shows source rows 15 to 76; the rest falls
          // outside the 352x62 canvas.
          drawImage(images[4 + slot][0], 0, -barOffsets[slot], 20);
          // The decoded source is dropped at once; only the composed canvas is kept.
          unloadImage(4 + slot);
        } else {
          graphics.setColor(0);
          fillClippedRect(0, 0, 352, 62);
          String str = "";
          try {
            // Example: slot 3 reads text 101 followed by " 60000 $". If the conversion throws, the
            // empty string is drawn.
            str = new String(texts[101], "ISO8859_1") + " " + pricePerSlot[slot] + " $";
          } catch (Exception ignored) {
          }
          fontSprite.animation = animations[0];
          fontSprite.frame = 0;

          // 176 is half of the 352-pixel width; 29 sits near the middle of the 62-pixel height.
          drawString(str, 0, 176, 29, 3);
        }
        // The composed canvas replaces frame 0 of the slot for locked and unlocked slots alike,
        // and the packed buffer read in step 2 is dropped.
        images[4 + slot][0] = canvasImage;
        imageData[4 + slot] = null;
      }

      graphics = savedGraphics;
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after bg images creation: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 18:
      loadImageFromHdpBuffer(2, 0, 1);
      loadImageFromHdpBuffer(3, 0, 1);
      loadImageFromHdpBuffer(42, 0, 1);
      loadImageFromHdpBuffer(43, 0, 3);
      loadImageFromHdpBuffer(43, 1, 3);
      loadImageFromHdpBuffer(43, 2, 3);
      loadImageFromHdpBuffer(41, 0, 3);
      loadImageFromHdpBuffer(41, 1, 3);
      loadImageFromHdpBuffer(41, 2, 3);

      // Buffers for 41 and 43 are freed once all three of their frames are decoded; those for 2, 3
      // and 42 are kept.
      imageData[41] = null;
      imageData[43] = null;

      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after menu images creation: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      break;
    default:
      break;
    }
  }

	
 
	



	



	public static final void loadRoadImages() {
		clipMinX = 40;
		clipMaxX = 484;
		trackSprites = new Image[2][256];
		lineWidth = 2;
		byte[][] paletteSprites = new byte[2][];
		expandSpriteData(paletteSprites, roadTextures);
		buildScaledImages(paletteSprites, trackSprites, clipMaxX, clipMinX, 0,
				lineWidth, grassStripeColor, groundFadeColor, trackInfo[5],
				trackInfo[4], trackInfo[3]);
		// Source buffers are released once the images exist. A second call would dereference null
		// roadTextures.
		roadTextures[1] = null;
		roadTextures[0] = null;
		roadTextures = null;
		paletteSprites[1] = null;
		paletteSprites[0] = null;
		trackInfo = null;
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
					dest[index][dstPos--] = dest[index][srcPos++];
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
			int spriteHeight = sprites[side][1] & 0xff;
			int outIndex = 0;
			int row = startRow;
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
				// 256000 / row picks which sprite row this screen row samples, wrapped into
				// 0..spriteHeight-1. row must never be 0.
				int spriteRow = (256000 / row
						* (spriteHeight - 1) / divisor)
						% spriteHeight;
				blendPaletteRow(rowPixels, palette, sprites[side], 0, row,
						spriteRow);
				// Duplicates the finished line so rowPixels holds 2 * row pixels. That matches
				// createRGBImage with width row and outHeight 2. rowPixels has maxRow * 2 entries,
				// which is enough because row never exceeds maxRow.
				System.arraycopy(rowPixels, 0, rowPixels, row, row);
				out[side][outIndex] = Image.createRGBImage(rowPixels, row,
						outHeight, false);
				// With the bounds from loadRoadImages, rows 40, 52, ..., 484 give 38 images per
				// side.
				row += 12;
				outIndex++;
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
				int blended = ((c1 & 0xff) * (255 - frac) + (c2 & 0xff)
						* frac) / 255 & 0xff | ((c1 & 0xff00) * (255 - frac) + (c2 & 0xff00) * frac) / 255 & 0xff00 | ((c1 & 0xff0000)
						* (255 - frac) + (c2 & 0xff0000) * frac)
						/ 255 & 0xff0000
						| ((c1 & 0xff000000) * (255 - frac) + (c2 & 0xff000000)
								* frac)
								/ 255 & 0xff000000;
				dst[offset++] = blended;
				dst[width - 1] = blended;
			} else {
				dst[offset++] = palette[sprite[mid >> 8] & 0xff];
				dst[width - 1] = palette[sprite[mid >> 8] & 0xff];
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
		// Alpha is forced opaque. Weights above 255 are clamped, but negative weights are not.
		return 0xff000000
				| ((c1 >> 16 & 0xff) * weight / 255 + (c2 >> 16 & 0xff)
						* (255 - weight) / 255 << 16)
				| ((c1 >> 8 & 0xff) * weight / 255 + (c2 >> 8 & 0xff)
						* (255 - weight) / 255 << 8)
				| (c1 & 0xff) * weight / 255 + (c2 & 0xff) * (255 - weight)
				/ 255;
	}

	public static final int fixedMultiply(int x, int y) {
		// The product is widened to long so 16.16 values do not overflow. For example, 0x8000 *
		// 0x8000 >> 16 = 0x4000, which is 0.5 * 0.5 = 0.25.
		return (int) ((long) x * y >> 16);
	}

	// Polynomial sine approximation in 16.16 fixed point, folded into the first quarter period.
	public static final int computeSine(int angle) {
		int sign = 1;
		// halfPeriod is the half period and quarterPeriod its half. Inputs are expected in
		// 0..2 * halfPeriod; negative angles are not folded.
		if (angle > quarterPeriod && angle <= halfPeriod) {
			angle = halfPeriod - angle;
		} else if (angle > halfPeriod && angle <= halfPeriod + quarterPeriod) {
			angle -= halfPeriod;
			sign = -1;
		} else if (angle > halfPeriod + quarterPeriod) {
			angle = (halfPeriod << 1) - angle;
			sign = -1;
		}
		int sq = fixedMultiply(angle, angle);
		// Odd polynomial x * (1 + x^2 * (c1 + c2 * x^2)) with coefficients in 16.16. The input
		// must already be folded into 0..quarterPeriod.
		return sign
				* fixedMultiply(
						fixedMultiply(fixedMultiply(
								0x1f2, sq) - 10882, sq) + 65536, angle);
	}

	public static final void initMathTables() {
		try {
			sineTable = new short[2560];
			for (int i = 0; i < 2560; i++) {
				// 2048 entries span one full period, and the extra 512 repeat the first quarter. i
				// * halfPeriod * 2 is int arithmetic, so halfPeriod must stay below about 419594 to
				// avoid overflow at i = 2559.
				int angle = i * halfPeriod * 2 / 2048;
				// Stored halved. The readers shift left by 1, so 1.0 reads back as 4096.
				sineTable[i] = (short) ((computeSine(angle) >> 4) / 2);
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

	public static final void drawSelectionRow(int x, int y, int rowPitch, boolean showArrow) {
		graphics.setColor(0);
		fillClippedRect(
				0,
				y
						+ 1
						+ rowPitch
						* cursor
						- (fontMetrics[0][1] + 2 - (fontMetrics[0][1] + 2) / 2 + 0),
				352, fontMetrics[0][1] + 2 + 10 + 0);
		drawImage(
				images[3][0],
				x,
				y + 1 + rowPitch * cursor - (fontMetrics[0][1] + 2 - (fontMetrics[0][1] + 2) / 2 + 0), 20);
		drawImage(images[3][0],
				x,
				y + 10 + rowPitch * cursor + ((fontMetrics[0][1] + 2) / 2 + 0), 20);
		if (showArrow) {
			uiSprite.animation = animations[3];
			uiSprite.setAnimation(1);
			uiSprite.draw(x, y + 1 + 3 + rowPitch * cursor);
		}

	}

	public static final void drawOutlineHighlight(int y, int rowPitch) {
		graphics.setColor(0);
		graphics.drawRect(32, y + 1 + rowPitch * cursor - (fontMetrics[0][1] + 2) / 2, 288, fontMetrics[0][1] + 2 + 7);
		graphics.setColor(2043745);
		graphics.fillRect(33, y + 2 + rowPitch * cursor - (fontMetrics[0][1] + 2) / 2, 287, fontMetrics[0][1] + 2 - 1 + 7);
	}

	public static final void drawShadowHighlight(int y, int rowPitch) {
		graphics.setColor(0);
		graphics.drawRect(27, y + 1 + rowPitch * cursor - (fontMetrics[0][1] + 2) / 2 + 5, 298,
				fontMetrics[0][1] + 2 + 7);
		graphics.setColor(2043745);
		graphics.fillRect(28, y + 2 + rowPitch * cursor - (fontMetrics[0][1] + 2) / 2 + 5, 297,
				fontMetrics[0][1] + 2 + 7 - 1);

	}

	public static final void drawSoftKeys(int rightTextId, int leftTextId) {
		uiSprite.animation = animations[3];
		fontSprite.animation = animations[1];
		fontSprite.frame = 0;
		if (leftTextId != -1) {
			uiSprite.setAnimation(2);
			uiSprite.draw(3, 415);
			drawWrappedText(texts[leftTextId], 1, 17, 403, 36);
		}

		if (rightTextId != -1) {
			uiSprite.setAnimation(3);
			uiSprite.draw(349, 415);
			drawWrappedText(texts[rightTextId], 1, 333, 403, 40);
		}

		fontSprite.animation = animations[0];
		fontSprite.frame = 0;
	}

	public static final boolean hasNewInput() {
		if ((currentKeys & ~previousKeys) != 0) {
			return true;
		}
		return false;
	}

	public static final void refreshMenu() {
		resetKeyState();
	}

	public static final int handleMenuInput(int itemCount, int flags) {
		// A key counts when it is set in previousKeys but not in currentKeys. Only one action is
		// handled per call, in the order shown.
		if ((~currentKeys & previousKeys & 0x201) != 0) {
			// Moving the cursor wraps at both ends.
			cursor = cursor == 0 ? itemCount - 1 : cursor - 1;
			if ((flags & 1) != 0) {
				requestSound(3, 1);
			}
			return 0;
		} else if ((~currentKeys & previousKeys & 0x8002) != 0) {
			cursor = cursor == itemCount - 1 ? 0 : cursor + 1;
			if ((flags & 1) != 0) {
				requestSound(3, 1);
			}
			return 0;
		} else if ((~currentKeys & previousKeys & 0x1010) != 0
				|| (~currentKeys & previousKeys & 0x201000) != 0) {
			if ((flags & 1) != 0) {
				requestSound(4, 1);
			}
			return 1;
		} else if ((~currentKeys & previousKeys & 0x500000) != 0) {
			if ((flags & 2) != 0) {
				requestSound(4, 1);
			}
			return -1;
		} else {
			return 0;
		}
	}

	public static final void pushMenuState() {
		fontSprite.animation = animations[0];
		fontSprite.frame = 0;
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
		// Saves the cursor at the current depth before descending. menuStack and menuStackSelection
		// bound the depth.
		menuStackSelection[menuStackDepth] = cursor;
		
		menuImages = null;
		scrollUp = false;
		cursor = 0;
		selectedSubOption = 0;
		
		menuStackDepth++;
		menuStack[menuStackDepth] = screenState;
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
		selectedSubOption = 0;
		menuStack[menuStackDepth] = 0;
		
		// menuStackDepth must be above 0 here, or the index goes negative.
		menuStackDepth--;
		screenState = menuStack[menuStackDepth];
		cursor = menuStackSelection[menuStackDepth];
		
		System.gc();
	}

	public static final int computeScrollOffset(int index) {
		if (scrollUp) {
			int offset;
			if ((offset = -index
					+ (runningFrmDelay - 1)) < 0) {
				offset = 0;
			}
			// For example, with scrollUp false, index 2 and runningFrmDelay 5, the offset is 1, so the
			// return is 20 pixels.
			return -offset * 20;
		} else {
			int offset;
			if ((offset = index - 5
					+ (runningFrmDelay - 1)) < 0) {
				offset = 0;
			}
			return offset * 20;
		}
	}

	public static final void unpackUpgradeLevels() {
		int car = raceSettings[0];
		for (int bit = 0; bit < 32; bit++) {
			// bestLaps[car] holds 8 slots of 4 bits, each with one bit set at slot*4 + level. For
			// 0x21, slot 0 gets level 0 and slot 1 gets level 1. A slot with no bit set keeps its
			// current value.
			if ((bestLaps[car] & 1 << bit) != 0) {
				raceSettings[4 + bit / 4] = bit % 4;
			}
		}
	}

	public static final void packUpgradeLevels() {
		int car = raceSettings[0];
		for (int slot = 0; slot < 8; slot++) {
			int level = raceSettings[4 + slot];
			bestLaps[car] &= ~(15 << slot * 4);
			// level must be 0..3, or the bit spills into the next slot.
			bestLaps[car] |= 1 << slot * 4 + level;
		}
	}

	public static final void loadCarPartImages() {
		int car = raceSettings[0];
		for (int i = 0; i < carPackIds[car].length; i++) {
			if (i == 0) {
				int level;
				if (car >= unlockedCars) {
					level = carData[car][0][6];
				} else {
					level = raceSettings[4];
				}
				loadImageFromHdpBuffer(carPackIds[car][i], level, 1);
			} else if (i == 1) {
				loadImageFromHdpBuffer(carPackIds[car][i], 0, 1);
			} else if (i == 2 && raceSettings[7] != 0) {
				loadImageFromHdpBuffer(carPackIds[car][i],
						raceSettings[7] - 1, 1);
			} else if (i == 3 && raceSettings[6] != 0) {
				loadImageFromHdpBuffer(carPackIds[car][i],
						raceSettings[6] - 1, 1);
			}
		}

	}

	public static final void fillCarStatsText(int car) {
		int speedBonus = 0;
		int powerBonus = 0;
		int timeBonus = 0;
		int weightBonus = 0;
		if (car < unlockedCars) {
			for (int slot = 1; slot < 8; slot++) {
				int upgrade = raceSettings[4 + slot];
				int effect;
				// Row slot*4 + 1 + level holds the effect of that upgrade level. This is the same
				// row layout that updateUnlocks indexes by bit.
				if ((effect = carData[raceSettings[0]][slot * 4 + 1 + upgrade][2]) != 0) {
					int kind = (effect & 0xe000) >> 13;
					// The top three bits of the low 16 select the effect kind. The remaining bits
					// are a percentage.
					int amount = effect & ~0xe000;
					if (kind == 0) {
						timeBonus -= amount / 2;
						powerBonus += amount;
					} else if (kind == 1) {
						speedBonus += amount;
						powerBonus += amount;
					} else if (kind == 2) {
						weightBonus += amount;
						timeBonus += amount / 2;
					} else if (kind == 3) {
						weightBonus -= amount;
						timeBonus -= amount / 2;
					}
				}
			}

			int speed = carData[car][0][0] + carData[car][0][0] * speedBonus
					/ 100;
			int power = carData[car][0][3]
					+ carData[car][0][3] * powerBonus / 100;
			int time = carData[car][0][4]
					+ carData[car][0][4] * timeBonus / 100;
			int weight = carData[car][0][5]
					+ carData[car][0][5] * weightBonus / 100;
			if (!metricUnits) {
				// Converts km/h to mph with the factor 0.62139, so 200 becomes 124.
				speed = speed * 62139 / 100000;
			}

			labels[0] = new String(new StringBuffer().append(speed).append(
					metricUnits ? " KM/H" : " MPH").toString());
			labels[1] = new String(new StringBuffer().append(
					categoryLetters[carData[car][0][2]]).append(
					carData[car][0][1]).append(" ").append(power).append(
					" HP").toString());
			labels[2] = new String(new StringBuffer().append(weight).append(
					" KG").toString());
			// Time is kept in tenths of a second, so 123 prints as "12,3 S".
			labels[3] = new String(new StringBuffer().append(time / 10).append(
					",").append(time % 10).append(" S").toString());
			return;
		} else {
			// Cars at or above unlockedCars are not yet unlocked, so their stats are hidden.
			labels[0] = "????";
			labels[1] = "????";
			labels[2] = "????";
			labels[3] = "????";
			return;
		}

	}

	public static final void drawCarSprite(int index, int x, int y) {
		// Layers draw in a fixed order, so later frames cover earlier ones.
		uiSprite.animation = animations[5 + index];
		uiSprite.setAnimation(0);
		uiSprite.draw(x, y);
		if (raceSettings[6] != 0) {
			uiSprite.setAnimation(5);
			uiSprite.draw(x, y);
		}
		uiSprite.setAnimation(2 + raceSettings[5]);
		uiSprite.draw(x, y);
		if (raceSettings[7] != 0) {
			uiSprite.setAnimation(6);
			uiSprite.draw(x, y);
		}

	}

	public static final void updateUnlocks() {
		int i;
		// Thresholds are ascending. i ends as the count of tiers money has reached, and counts
		// only ever rise.
		for (i = 0; i < 4 && money >= modePrices[i]; i++) {
			if (i >= unlockedModes) {
				newModesMask |= 1 << i;
			}
		}
		if (unlockedModes < i) {
			raceResults[24] = i - unlockedModes;
			unlockedModes = i;
		}
		int j;
		for (j = 0; j < 8 && money >= pricePerSlot[j]; j++) {
			if (j >= unlockedTracks) {
				newTracksMask |= 1 << j;
			}
		}
		if (unlockedTracks < j) {
			raceResults[25] = j - unlockedTracks;
			unlockedTracks = j;
		}
		int k;
		for (k = 0; k < 10 && money >= carPrices[k]; k++) {
			if (k >= unlockedCars) {
				newCarsMask |= 1 << k;
			}
		}
		if (unlockedCars < k) {
			raceResults[26] = k - unlockedCars;
			unlockedCars = k;
		}
		for (int car = 0; car < 10; car++) {
			for (int bit = 0; bit < 32; bit++) {
				int price;
				if (carData[car][1 + bit][1] != 65535
						&& (unlockedUpgrades[car] & 1 << bit) == 0
						&& (price = carData[car][1 + bit][1] * 1000) <= money) {
					// Counts each bit once, because the flag set below blocks it from being
					// counted again.
					raceResults[27]++;
					unlockedUpgrades[car] |= 1 << bit;
					newUpgradesMask[car] |= 1 << bit;
				}
			}

		}

	}


    /**
     * The reuse check compares String references, not contents. String literals are interned, so
     * repeating the same literal keeps the open pack, while an equal string built at runtime
     * reopens it.
     */
    public static final boolean openPack(String path) {
        if (path == loadedResourceName && packPosition != -1) {
            return true;
        }
        closeResourceStream();
        if (skipBuffer == null) {
            skipBuffer = new byte[1024];
        }
        loadedResourceName = path;
        try {
            packStream = loadedResourceName.getClass().getResourceAsStream(
                    path);
            // Header: little-endian entry count followed by one 32-bit offset per entry
            packEntryCount = packStream.read() & 0xFF
                    | (packStream.read() & 0xFF) << 8;
            // Two count bytes plus 4 bytes per offset, so 3 entries give a 14-byte header. Offsets
            // are measured from the end of the header.
            packHeaderSize = 2 + (packEntryCount << 2);
            packOffsets = new int[packEntryCount];
            packSizes = new int[packEntryCount];
            for (int entry = 0; entry < packEntryCount; entry++) {
                packOffsets[entry] = packStream.read() & 0xFF
                        | (packStream.read() & 0xFF) << 8
                        | (packStream.read() & 0xFF) << 16
                        | (packStream.read() & 0xFF) << 24;
                // A size is the gap to the next offset, so the last entry's size stays 0.
                if (entry != 0) {
                    packSizes[entry - 1] = packOffsets[entry]
                            - packOffsets[entry - 1];
                }
            }
            // The position now sits just past the header, which seekPack assumes.
            packPosition = packHeaderSize;
            return true;
        } catch (Exception exception) {
            System.out.println(exception + ": packOpen(" + path + ")");
            return false;
        }
    }

    /**
     * An out-of-range index only prints and leaves the stream where it was.
     */
    public static final void seekPack(int index) {
        if (index < 0 || index >= packEntryCount) {
            System.out.println("Error packOpen: out of boundaries");
            return;
        }
        int position = packOffsets[index] + packHeaderSize;
        try {
            if (position >= packPosition) {
                packSkip(position - packPosition);
            } else {
                // Streams cannot seek backwards: reopen and skip from the start
                try {
                    if (packStream != null) {
                        packStream.close();
                        packStream = null;
                    }
                } catch (Exception exception) {
                    /* ignored */
                }
                System.gc();
                packStream = loadedResourceName.getClass().getResourceAsStream(
                        loadedResourceName);
                // Set before reading; short reads during the re-skip are not subtracted.
                packPosition = position;
                // Skipping reads into skipBuffer in chunks of at most 1024 bytes, so that buffer
                // must exist and its contents get overwritten.
                for (; position > 1024; position -= 1024) {
                    packStream.read(skipBuffer, 0, 1024);
                }
                if (position > 0) {
                    packStream.read(skipBuffer, 0, position);
                }
            }
        } catch (Exception exception) {
            System.out.println(exception + ": packOpen(" + loadedResourceName
                    + ")");
            exception.printStackTrace();
        }
    }

    public static final int packRead(byte[] data, int length) {
        int bytesRead = 0;
        try {
            bytesRead = packStream.read(data, 0, length);
            System.out.println("Size to read/nb read" + length + " "
                    + bytesRead);
            if (length != bytesRead) {
                System.out.println("FATAL ERROR IN PACK_READ, cannot read the number of bytes asked !!");
            }
        } catch (Exception exception) {
            System.out.println(exception + ": packRead(" + loadedResourceName
                    + ")");
            exception.printStackTrace();
        }
        // The position advances by the requested length even after a short read or an exception.
        // The return value is the real count, or 0 after an exception.
        packPosition += length;
        return bytesRead;
    }

    /**
     * Same position accounting as packRead, filling data from index position.
     */
    public static final int packReadOffset(byte[] data, int position, int length) {
        int bytesRead = 0;
        try {
            bytesRead = packStream.read(data, position, length);
            if (length != bytesRead) {
                System.out.println("FATAL ERROR IN PACK_READ_OFS, cannot read the number of bytes asked !!");
            }
        } catch (Exception exception) {
            System.out.println(exception + ": packReadOfs(" + loadedResourceName
                    + ")");
            exception.printStackTrace();
        }
        packPosition += length;
        return bytesRead;
    }

    /**
     * At end of stream read() gives -1, which the mask turns into 255.
     */
    public static final int packReadUByte() {
        try {
            packPosition++;
            return packStream.read() & 0xFF;
        } catch (Exception exception) {
            System.out.println(exception + ": packReadUByte(" + loadedResourceName
                    + ")");
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns read() unmasked: 0 to 255, or -1 at end of stream.
     */
    public static final int packReadByte() {
        try {
            packPosition++;
            return packStream.read();
        } catch (Exception exception) {
            System.out.println(exception + ": packReadByte(" + loadedResourceName
                    + ")");
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Little-endian: Java evaluates left to right, so the first byte read is the low byte. The
     * cast makes values from 0x8000 up negative; bytes 0x34 0xFF give -204.
     */
    public static final short packReadShort() {
        try {
            packPosition += 2;
            return (short) ((packStream.read() & 0xFF) + ((packStream.read() & 0xFF) << 8));
        } catch (Exception exception) {
            System.out.println(exception + ": packReadUShort("
                    + loadedResourceName + ")");
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Same byte order as packReadShort, but the result stays in 0 to 65535.
     */
    public static final int packReadUShort() {
        try {
            packPosition += 2;
            return (packStream.read() & 0xFF) + ((packStream.read() & 0xFF) << 8);
        } catch (Exception exception) {
            System.out.println(exception + ": packReadUShort("
                    + loadedResourceName + ")");
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * For example, 2500 bytes are consumed as 1024, 1024, then 452.
     */
    public static final void packSkip(int length) {
        try {
            packPosition += length;
            for (; length > 1024; length -= 1024) {
                packStream.read(skipBuffer, 0, 1024);
            }
            if (length > 0) {
                packStream.read(skipBuffer, 0, length);
            }
        } catch (Exception exception) {
            System.out.println(exception + ": packSkip(" + loadedResourceName
                    + ")");
            exception.printStackTrace();
        }
    }


    /**
     * For each entry of levels, step 0 holds the full-size keyed image and steps 1 to
     * largestLevel-1 hold progressively smaller, possibly curb-tinted copies. A missing source
     * sprite or animation only prints a warning.
     */
    public static final void precalcZoomedSprites(int slotIndex, int animationIndex,
            int spriteIndex, int[] levels, int smallestLevel, int largestLevel) {
        int[] offsets = new int[4];
        if (images[spriteIndex][0] == null) {
            System.out
                    .println("precalcZoomedPngs: source sprite not loaded "
                            + spriteIndex);
        }
        if (animations[animationIndex] == null) {
            System.out.println("precalcZoomedPngs: source anim not loaded "
                    + animationIndex);
        }
        Animation animation = animations[animationIndex];
        // graphics is pointed at each working image while rendering and restored at the end, so
        // callers keep drawing where they were.
        Graphics previousGraphics = graphics;
        zoomFrames[slotIndex] = new int[levels.length][];
        zoomWidths[slotIndex] = new int[levels.length];
        zoomHeights[slotIndex] = new int[levels.length];
        zoomOffsetsX[slotIndex] = new int[levels.length];
        zoomOffsetsY[slotIndex] = new int[levels.length];
        // Slot 0 records the source animation, and slot level+1 the animation id used for that
        // level.
        frameSourceIds[slotIndex] = new int[levels.length + 1];
        zoomedImages[slotIndex] = new Image[levels.length][];
        for (int level = 0; level < levels.length; level++) {
            zoomedImages[slotIndex][level] = new Image[largestLevel];
        }
        uiSprite.animation = animation;
        for (int level = 0; level < levels.length; level++) {
            uiSprite.setAnimation(levels[level]);
            uiSprite.setFrame(0);
            uiSprite.getFrameBounds(offsets);
            int width = uiSprite.width;
            int height = uiSprite.height;
            Image workingImage = Image.createImage(width, height);
            int[] pixels = new int[width * height];
            graphics = workingImage.getGraphics();
            graphics.setColor(16711935);
            fillClippedRect(0, 0, width, height);
            int offsetX = -offsets[0];
            int offsetY = -offsets[1];
            uiSprite.draw(offsetX, offsetY);
            workingImage.getRGB(pixels, 0, width, 0, 0, width, height);
            // The background color of the first pixel becomes transparent
            int transparentColor = pixels[0];
            int totalPixels = width * height;
            for (int pixel = 0; pixel < totalPixels; pixel++) {
                if (pixels[pixel] == transparentColor) {
                    pixels[pixel] = 0;
                }
            }
            zoomFrames[slotIndex][level] = null;
            zoomWidths[slotIndex][level] = width;
            zoomHeights[slotIndex][level] = height;
            zoomOffsetsX[slotIndex][level] = offsetX;
            zoomOffsetsY[slotIndex][level] = offsetY;
            frameSourceIds[slotIndex][level + 1] = levels[level];
            if (level == 0) {
                frameSourceIds[slotIndex][0] = animationIndex;
            }
            zoomedImages[slotIndex][level][0] = Image.createRGBImage(pixels,
                    width, height, true);
            // Steps shrink linearly in 10-bit fixed point. With largestLevel 4 the factor is 256,
            // and steps 1 to 3 use 768, 512 and 256, i.e. 75%, 50% and 25%; a 40-pixel-wide frame
            // becomes 30, 20 and 10.
            int scaleFactor = 1024 / largestLevel;
            int scale = 1024 - scaleFactor;
            for (int stepIndex = 1; stepIndex < largestLevel; stepIndex++) {
                if (scale <= 0) {
                    System.out.println("curSizeCoef < 0 !");
                }
                int zoomedWidth = width * scale >> 10;
                int zoomedHeight = height * scale >> 10;
                int[] zoomedPixels = new int[zoomedWidth * zoomedHeight];
                // Below 4 steps the threshold equals largestLevel, so no step is ever tinted; from
                // 4 steps on, steps 2 and up are tinted.
                int transitionThreshold = largestLevel;
                if (largestLevel >= 4) {
                    transitionThreshold = 2;
                }
                // Smaller steps are blended toward the curb color
                int tintBand;
                if (stepIndex < transitionThreshold) {
                    tintBand = 0;
                } else {
                    // With largestLevel 4 (threshold 2), step 2 gives 128, squared to 64, scaled
                    // to 35; step 3 gives 256, 256, then 140. The strongest blend is therefore
                    // 140/256 of the curb color. The divisor here is at least 2, because this
                    // branch needs largestLevel of 4 or more.
                    tintBand = stepIndex - (transitionThreshold - 1) << 8;
                    tintBand /= largestLevel - transitionThreshold;
                    tintBand = tintBand * tintBand >> 8;
                    tintBand = tintBand * 140 >> 8;
                }
                int colorRed = (groundFadeColor & 0xFF0000) >> 16;
                int colorGreen = (groundFadeColor & 0xFF00) >> 8;
                int colorBlue = groundFadeColor & 0xFF;
                int inverseBand = 255 - tintBand;
                for (int y = 0; y < zoomedHeight; y++) {
                    for (int x = 0; x < zoomedWidth; x++) {
                        // Nearest-neighbour sampling about the centre: the offset from the zoomed
                        // centre is scaled up by 1024/scale and added to the source centre.
                        int sourceX = (x - (zoomedWidth >> 1) << 10) / scale
                                + (width >> 1);
                        int sourceY = (y - (zoomedHeight >> 1) << 10) / scale
                                + (height >> 1);
                        int pixel = pixels[sourceX + sourceY * width];
                        if (tintBand != 0) {
                            // Each channel becomes (channel*(255-tint) + curb*tint) >> 8 while
                            // alpha is kept, so pixels keyed out above stay transparent.
                            pixel = pixel & 0xFF000000
                                    | ((pixel & 0xFF0000) >> 16)
                                    * inverseBand + colorRed * tintBand >> 8 << 16
                                    | ((pixel & 0xFF00) >> 8) * inverseBand
                                    + colorGreen * tintBand >> 8 << 8
                                    | (pixel & 0xFF) * inverseBand + colorBlue
                                    * tintBand >> 8;
                        }
                        zoomedPixels[x + y * zoomedWidth] = pixel;
                    }
                }
                zoomedImages[slotIndex][level][stepIndex] = Image
                        .createRGBImage(zoomedPixels, zoomedWidth,
                                zoomedHeight, true);
                scale -= scaleFactor;
            }
        }
        if (animations[animationIndex] == null) {
            animation.release();
        }
        // Drops the borrowed animation from the shared panel so it is not held after this call.
        uiSprite.frameCache = null;
        uiSprite.animation = null;
        graphics = previousGraphics;
        System.gc();
    }

    /**
     * Runs only while soundsPending is set and clears it first, so a failed load is not retried.
     * Entry 0 holds every sound as one track, read whole into memory and played through a single
     * Player.
     */
    public static final void loadSounds(int languageIndex) {
        if (soundsPending) {
            soundsPending = false;
            openPack("/SOUND.pak");
            if (soundData == null) {
                soundData = new byte[1][];
            }
            try {
                if (soundData[0] == null) {
                    seekPack(0);
                    // Entry 0's size comes from entry 1's offset, so the pack must list at least
                    // two entries.
                    int soundLength = packSizes[0];
                    soundData[0] = new byte[soundLength];
                    packRead(soundData[0], soundLength);
                    closeResourceStream();
                    musicPlayer = Manager
                            .createPlayer(new ByteArrayInputStream(
                                    soundData[0]), soundMimeTypes[soundFormatIds[0]]);
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                }
            } catch (Exception exception) {
                System.out.println("Exceptie in loadallsounds" + exception);
            }
        }
    }

    /**
     * Called with the requested sound first and the current one second. A request of -1 never
     * replaces; otherwise it does when the player is stopped or its priority is at least the
     * current one's.
     */
    public static final boolean shouldReplaceSound(int newSound, int currentSound) {
        if (newSound == -1) {
            return false;
        } else if (!isSoundPlaying(currentSound)) {
            return true;
        } else if (soundPriorities[newSound] >= soundPriorities[currentSound]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * currentSoundId is updated before the try, so it changes even if seeking or starting fails.
     */
    public static final void playSound() {
        // 400 is Player.STARTED
        if (nextSound == currentSoundId
                && musicPlayer.getState() == 400) {
            nextSound = -1;
            return;
        } else if (!shouldReplaceSound(nextSound, currentSoundId)) {
            nextSound = -1;
            return;
        }
        currentSoundId = nextSound;
        try {
            soundStartTime = System.currentTimeMillis();
            musicPlayer.setMediaTime(soundStartTimes[nextSound] + cheatTime);
            musicPlayer.start();
            nextSound = -1;
            VolumeControl volumeControl = (VolumeControl) ((Controllable) musicPlayer)
                    .getControl("VolumeControl");
            // VolumeControl levels run 0 to 100, chosen here by difficulty.
            volumeControl.setLevel(volumeTable[soundVolume]);
        } catch (Exception exception) {
            System.out.println("Erreur: playSound");
        }
    }

    /**
     * Only records the request; the last call before playSound wins.
     */
    public static final void requestSound(int soundId, int panning) {
        nextSound = soundId;
        requestedSound = soundId;
    }

    /**
     * The id only appears in the error message; the result is whether the one shared player is
     * started.
     */
    public static final boolean isSoundPlaying(int soundId) {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == 400) {
                    return true;
                }
            }
        } catch (Exception exception) {
            System.out.println("Erreur: soundPlaying" + soundId);
        }
        return false;
    }

    public static final boolean anySoundPlaying() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == 400) {
                    return true;
                }
            }
        } catch (Exception exception) {
            System.out.println("Erreur: anySoundPlaying");
        }
        return false;
    }

    public static final void stopAllSounds() {
        try {
            musicPlayer.stop();
        } catch (Exception exception) {
            System.out.println("Erreur: stopAllSounds");
        }
    }

    public static final void drawNumber(int number, int font, int x,
            int y, int flags) {
        drawNumberPadded(number, font, x, y, flags, 0);
    }

    /**
     * Digits are right-aligned ahead of the last suffixLength slots, with higher slots blanked. Zero
     * or a negative number prints as "0", and digits beyond the free slots are dropped. With an
     * 8-byte buffer, 125 and suffixLength 4 give " 125KM/H".
     */
    public static final void drawNumberPadded(int number, int font, int x,
            int y, int flags, int suffixLength) {
        for (int digit = 0; digit < numberBuffer.length - suffixLength; digit++) {
            if (number > 0) {
                numberBuffer[numberBuffer.length - (digit + 1 + suffixLength)] = (byte) (number % 10 + 48);
            } else if (digit == 0) {
                numberBuffer[numberBuffer.length - (digit + 1 + suffixLength)] = 48;
            } else {
                numberBuffer[numberBuffer.length - (digit + 1 + suffixLength)] = 32;
            }
            number /= 10;
        }
        // Suffix: " $" for two characters, "KM/H" or " MPH" for four
        if (suffixLength == 2) {
            numberBuffer[numberBuffer.length - suffixLength + 0] = 32;
            numberBuffer[numberBuffer.length - suffixLength + 1] = 36;
        } else if (suffixLength == 4) {
            if (metricUnits) {
                numberBuffer[numberBuffer.length - suffixLength + 0] = 75;
                numberBuffer[numberBuffer.length - suffixLength + 1] = 77;
                numberBuffer[numberBuffer.length - suffixLength + 2] = 47;
                numberBuffer[numberBuffer.length - suffixLength + 3] = 72;
            } else {
                numberBuffer[numberBuffer.length - suffixLength + 0] = 32;
                numberBuffer[numberBuffer.length - suffixLength + 1] = 77;
                numberBuffer[numberBuffer.length - suffixLength + 2] = 80;
                numberBuffer[numberBuffer.length - suffixLength + 3] = 72;
            }
        }
        drawWrappedText(numberBuffer, font, x, y, flags);
    }

    /**
     * Greedy word wrap. Width per character is the glyph frame width plus fontInfo[0], each space
     * adds fontInfo[2], and fontInfo[1] is the line height. Output stops after maxDisplayHeight /
     * line height lines, and the rest of the text is dropped.
     */
    public static final byte[] wrapText(byte[] text, int fontId, int maxDisplayWidth,
            int maxDisplayHeight) {
        short[] characterMap = charMaps[fontId];
        short[] fontInfo = fontMetrics[fontId];
        int lineWidth = 0;
        int wordWidth = 0;
        int lineCount = 0;
        fontSprite.setAnimation(0);
        int maxLines = (maxDisplayHeight) / fontInfo[1];
        // One line is assembled here, so a line cannot exceed 256 bytes.
        byte[] currentLine = new byte[256];
        // Room for the text plus one inserted newline per maxDisplayWidth/(lineHeight-1) source
        // bytes.
        byte[] wrappedText = new byte[text.length
                + text.length
                / (maxDisplayWidth / (fontInfo[1] - 1))];
        int wrappedLength = 0;
        int spacesWidth = 0;
        int wordStartIndex = 0;
        int currentLineIndex = 0;
        for (int sourceIndex = 0; sourceIndex < text.length; sourceIndex++) {
            int nextWordIndex = sourceIndex;
            if (sourceIndex < text.length && text[nextWordIndex] == 32) {
                spacesWidth = 0;
                for (; nextWordIndex < text.length
                        && text[nextWordIndex] == 32; nextWordIndex++) {
                    spacesWidth += fontInfo[2];
                }
            }
            if (nextWordIndex < text.length
                    && text[nextWordIndex] != 32
                    && text[nextWordIndex] != 10) {
                wordWidth = 0;
                wordStartIndex = nextWordIndex;
                for (; nextWordIndex < text.length
                        && text[nextWordIndex] != 32
                        && text[nextWordIndex] != 10; nextWordIndex++) {
                    // Bytes beyond the character map are drawn as a space and measured as one.
                    if ((text[nextWordIndex] & 0xFF) < characterMap.length) {
                        fontSprite
                                .setFrame(characterMap[text[nextWordIndex] & 0xFF]);
                        wordWidth += fontSprite.width
                                + fontInfo[0];
                    } else {
                        wordWidth += fontInfo[2];
                    }
                }
            }
            if (wordWidth + spacesWidth + lineWidth <= maxDisplayWidth) {
                lineWidth += wordWidth + spacesWidth;
                wordWidth = 0;
                spacesWidth = 0;
                for (int copyIndex = sourceIndex; copyIndex < nextWordIndex; currentLineIndex++) {
                    currentLine[currentLineIndex] = text[copyIndex];
                    copyIndex++;
                }
                if (nextWordIndex < text.length) {
                    // The loop increment then resumes at nextWordIndex.
                    sourceIndex = nextWordIndex - 1;
                }
            }
            if (wordWidth + spacesWidth + lineWidth > maxDisplayWidth
                    || nextWordIndex == text.length
                    || text[nextWordIndex] == 10) {
                if (currentLineIndex != 0) {
                    // Copying stops at the first 0 byte, so a 0 in the text ends the line there.
                    for (int outputIndex = 0; currentLine[outputIndex] != 0; outputIndex++) {
                        wrappedText[wrappedLength++] = currentLine[outputIndex];
                    }
                    for (int clearIndex = 0; clearIndex < 256; clearIndex++) {
                        currentLine[clearIndex] = 0;
                    }
                    // On overflow the scan restarts just before the word that did not fit, so it
                    // opens the next line and its leading spaces are dropped.
                    nextWordIndex = wordWidth + spacesWidth + lineWidth > maxDisplayWidth ? wordStartIndex - 1
                            : nextWordIndex;
                    wordWidth = 0;
                    spacesWidth = 0;
                    currentLineIndex = 0;
                }
                // No newline follows the last line of the text.
                if (nextWordIndex != text.length) {
                    wrappedText[wrappedLength++] = 10;
                }
                lineWidth = 0;
                sourceIndex = nextWordIndex;
                lineCount++;
                if (lineCount == maxLines) {
                    break;
                }
            }
        }
        byte[] result = new byte[wrappedLength];
        System.arraycopy(wrappedText, 0, result, 0, wrappedLength);
        return result;
    }

    public static final void drawString(String text, int font, int x,
            int y, int flags) {
        byte[] bytes = new byte[text.length()];
        for (int index = 0; index < text.length(); index++) {
            // Each char keeps only its low 8 bits, so the text is handled as single-byte
            // characters.
            bytes[index] = (byte) text.charAt(index);
        }
        drawWrappedText(bytes, font, x, y, flags);
    }




    /**
     * Draws text one glyph sprite at a time through fontSprite, so measuring also leaves fontSprite
     * on the last glyph measured. The flags use the Graphics anchor values: 8 right, 1 horizontal
     * centre, 32 bottom, 2 vertical centre.
     */
    public static final void drawWrappedText(byte[] text, int font, int x, int y, int flags) {
        short[] cm = charMaps[font];
        short[] fm = fontMetrics[font];
        int lineH = fm[1];
        int startX = x;
        int totalW = 0;
        fontSprite.setAnimation(0);

        // This first pass finds the full block height (one fm[1] per newline) but measures only
        // the first line. Each later line is measured again when its newline is reached.
        for (int i = 0; i < text.length; i++) {
            int c = text[i] & 0xFF;
            if (c < cm.length) {
                if (c == 10) {
                    lineH += fm[1];
                } else if (lineH == fm[1]) {
                    if (c != 32 && cm[c] >= 0) {
                        fontSprite.setFrame(cm[c]);
                        totalW += fontSprite.width + fm[0];
                    } else {
                        totalW += fm[2];
                    }
                }
            } else if (lineH == fm[1]) {
                totalW += fm[2];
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
                    if (c != 32 && c < cm.length && cm[c] >= 0) {
                        fontSprite.setFrame(cm[c]);
                        totalW += fontSprite.width + fm[0];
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
                fontSprite.setFrame(cm[c]);
                // An apostrophe sits 2 pixels left and 4 pixels lower than other glyphs.
                if (text[i] == 39) {
                    fontSprite.draw(x - 2, y + 4);
                } else {
                    fontSprite.draw(x, y);
                }
                x += fontSprite.width + fm[0];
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
                || screenState == 17 || screenState == 19 || screenState == 48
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

        // On these screens the padding is textLineSpacing plus 10. textLineSpacing is cleared so it
        // applies to one image only.
        if (screenState == 10 || screenState == 12 || screenState == 5
                || screenState == 20 || screenState == 22 || screenState == 14
                || screenState == 16 || screenState == 18 || screenState == 19
                || screenState == 24 || screenState == 38 || screenState == 39
                || screenState == 40 || screenState == 41 || screenState == 48
                || screenState == 26 || screenState == 34) {
            lineH += textLineSpacing;
            textLineSpacing = 0;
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
                    // The same line step as drawWrappedText takes for this screen.
                    lineH += fm[1] + (screenState == 7 ? (languageIdx == 4 ? 10 : 2) : screenState == 44 ? 10 : 5);
                    if (lineW > maxW) {
                        maxW = lineW;
                    }
                    lineW = 0;
                } else if (c != 32 && cm[c] >= 0) {
                    fontSprite.setFrame(cm[c]);
                    lineW += fontSprite.width + fm[0];
                } else {
                    lineW += fm[2];
                }
            } else {
                // Drawn as a space.
                lineW += fm[2];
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
            // Compares against the colour the device actually stored. The host phone (MicroEmulator)
            // has a 24-bit display that keeps 0xFF00FF exactly and does not implement getDisplayColor.
            c = 0xFF00FF;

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


    /**
     * Builds 8 road slices ahead of the camera, each 1000 units long. angleA is the accumulated
     * heading and angleB the slope relative to cameraSlope. Both wrap into [0, 1440).
     */
    public static final void buildRoad() {
        int startSeg = cameraSegment;
        // Starts with only the part of the current segment's curve still ahead. cameraOffset is the
        // camera's position within the segment, from 0 to 999.
        int fraction = segmentCurves[startSeg] * (1000 - cameraOffset) / 1000;
        int angleA = fraction + 360;

        if (capturingSnapshot) {
            angleA -= 40;
        }

        while (angleA < 0) {
            angleA += 90 * 16;
        }
        while (angleA >= 90 * 16) {
            angleA -= 90 * 16;
        }

        int angleB = segmentSlopes[startSeg];
        angleB -= cameraSlope;

        while (angleB < 0) {
            angleB += 90 * 16;
        }
        while (angleB >= 90 * 16) {
            angleB -= 90 * 16;
        }

        int centerX = lateralOffset * -1;
        int depth = cameraOffset * -1;
        int height = 0;

        if (nitroActive) {
            height = cameraHeight * -1 + 100;
        } else {
            height = cameraHeight * -1;
        }

        firstSegment = startSeg;
        visibleSegments = 0;

        for (int j = 0; j < 8; j++) {
            rowObjectCount[j] = 0;
            // The +360 is a quarter turn, so the table is read as a cosine. Because 360 + angle is
            // not wrapped, the index reaches (1799 << 11) / 1440 = 2558, so sineTable must have at
            // least 2559 entries.
            int dx = sineTable[(360 + angleA << 11) / (90 * 16)] * 2 * 1000 >> 12;
            int dy = (sineTable[(angleA << 11) / (90 * 16)] * 2
                    * (sineTable[(360 + angleB << 11) / (90 * 16)] * 2) >> 12) * 1000 >> 12;
            int dz = sineTable[(angleB << 11) / (90 * 16)] * 2 * 1000 >> 12;
            int n1 = depth;
            int n2 = depth + dy;
            int w1 = halfRoadWidth << 1;
            int w2 = halfRoadWidth << 1;
            int l1 = centerX - halfRoadWidth;
            int l2 = l1 + dx;
            int h1 = height;
            int h2 = height + dz;

            // A slice whose far end lies before the near plane maxDistance is not projected.
            // drawRoad skips it by the same test.
            if (n2 >= maxDistance) {
                // Clips the near end to the near plane by linear interpolation.
                if (n1 < maxDistance) {
                    l1 = l1 + (l2 - l1) * (maxDistance - n1) / (n2 - n1);
                    h1 = h1 + (h2 - h1) * (maxDistance - n1) / (n2 - n1);
                    n1 = maxDistance;
                }

                // Perspective uses 16.16 fixed point. Screen y = horizonY - height × depthBase /
                // depth.
                int scale = (depthBase << 16) / n1;
                int proj1Y = horizonY - (h1 * scale >> 16);
                int proj1X = 176 + (l1 * scale >> 16);
                int proj1W = w1 * scale >> 16;

                scale = (depthBase << 16) / n2;
                int proj2Y = horizonY - (h2 * scale >> 16);
                int proj2X = 176 + (l2 * scale >> 16);
                int proj2W = w2 * scale >> 16;

                if (lineWidth == 2) {
                    // With 2-pixel rows, y is rounded up to even. For example, 7 becomes 8 and 8
                    // stays 8.
                    proj1Y = proj1Y + 1 & -2;
                    proj2Y = proj2Y + 1 & -2;
                }

                roadX[j] = proj1X;
                roadY[j] = proj1Y;
                projW[j] = proj1W;
                farRoadX[j] = proj2X;
                farRoadY[j] = proj2Y;
                farRoadWidth[j] = proj2W;
            }

            positions[j] = startSeg;
            sliceCentreX[j] = centerX;
            sliceDepth[j] = depth;
            sliceHeight[j] = height;
            sliceStepX[j] = dx;
            sliceStepDepth[j] = dy;
            sliceStepHeight[j] = dz;
            visibleSegments++;
            startSeg++;

            // The segment wraps before its curve and height are read for the next slice.
            if (startSeg >= segmentCount) {
                startSeg = 0;
            }

            centerX += dx;
            depth += dy;
            height += dz;
            angleA += segmentCurves[startSeg];
            angleB = segmentSlopes[startSeg];
            angleB -= cameraSlope;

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
        int s = cameraSegment;
        int clipBottom = 356;
        horizonLimit = 356;
        graphics.setColor(0xFF0000);
        setFullClip();

        // Walks the slices from near to far. clipBottom is the highest row drawn so far, so
        // farther road hidden behind a crest is not drawn.
        for (int i = 0; i < 8; i++) {
            int h = sliceDepth[i] + sliceStepDepth[i];
            if (h < maxDistance) {
                s++;
                if (s >= segmentCount) {
                    s = 0;
                    continue;
                }
                continue;
            }

            clipBottomRow[i] = clipBottom;
            int x1 = roadX[i]; // proj1X
            int y1 = roadY[i]; // proj1Y
            int w1 = projW[i]; // proj1W
            int x2 = farRoadX[i]; // proj2X
            int y2 = farRoadY[i]; // proj2Y
            int w2 = farRoadWidth[i]; // proj2W

            if (y1 >= viewTop && y2 <= viewBottom) {
                int clipTo = y1;
                int fy2 = y2;
                int deltaX = x2 - x1;
                int deltaW = w2 - w1;

                // The far end sits lower on screen than the near end, so the slice is hidden. Only
                // the occlusion row is updated.
                if (clipTo < fy2) {
                    if (clipTo < clipBottom) {
                        clipTo++;
                        clipBottom = clipTo;
                    }
                    clipBottomRow[i] = clipBottom;
                } else if (clipTo >= fy2) {
                    int y = clipTo;
                    if (y >= horizonLimit) {
                        y = horizonLimit - lineWidth;
                    }
                    if (y >= viewBottom) {
                        y = viewBottom - lineWidth;
                    }

                    if (fy2 < viewTop) {
                        fy2 = viewTop;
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
                            Image[] imgs = trackSprites[s & 1];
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
                                    if ((segmentTypes[s] & 16) != 0) {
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
                            horizonLimit = y + lineWidth;
                        } else {
                            horizonLimit = fy2;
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

        for (int i = 0; i < touristCars.length; i++) {
            touristCars[i].updateTourist(delta);
        }

        int skipInteractions;

        // Movement is updated before any collisions are checked.
        playerCar.updatePlayer(delta);

        for (int j = 0; j < enemyCars.length; j++) {
            enemyCars[j].updateRival(delta);
        }

        firstCop.updateFirstCop(delta);
        secondCop.updateSecondCop(delta);

        // While the player is in state 9, no interactions are checked.
        if (playerCar.state == 9) {
            skipInteractions = 1;
        } else {
            skipInteractions = 0;
        }

        if (skipInteractions == 0) {
            for (int j = 0; j < bonusItems.length; j++) {
                if (bonusItems[j].active) {
                    bonusItems[j].interact(playerCar, delta);
                }
            }
        }

        if (skipInteractions == 0) {
            for (int j = 0; j < enemyCars.length; j++) {
                if (enemyCars[j].active) {
                    if (enemyCars[j].getHealth() > 0) {
                        enemyCars[j].drive(delta);
                    }
                    if (enemyCars[j].getHealth() > 0) {
                        enemyCars[j].interact(playerCar, delta);
                    }
                    enemyCars[j].advance(delta);
                }
            }
        }

        if (skipInteractions == 0) {
            for (int j = 0; j < touristCars.length; j++) {
                if (touristCars[j].active) {
                    touristCars[j].interact(playerCar, delta);
                    touristCars[j].advance(delta);
                }
            }
        }

        if (!busted) {
            spikeStrip.updateSpikeStrip(delta);
        }

        if (!busted && currentLap <= lapCount) {
            playerCar.drive(delta);
            playerCar.advance(delta);
        }

        // The state is read again because the spike strip and the player's own update may have changed
        // it.
        if (playerCar.state == 9) {
            skipInteractions = 1;
        } else {
            skipInteractions = 0;
        }

        if (skipInteractions == 0 && firstCop.active) {
            if (firstCop.getHealth() > 0) {
                firstCop.drive(delta);
            }
            if (firstCop.getHealth() > 0) {
                firstCop.interact(playerCar, delta);
            }
            firstCop.advance(delta);
        }

        if (currentLap <= lapCount) {
            int nextRank = 0;
            int active = 0;
            int markedCount = 0;

            // Cars with a positive [4] get consecutive ranks in [6]. Those marked -2 keep the
            // mark, and cars without [4] get -1.
            for (int j = 0; j < opponentCount; j++) {
                if (TrackData.carParams[j][4] > 0) {
                    active++;
                    if (TrackData.carParams[j][6] == -2) {
                        markedCount++;
                    } else {
                        TrackData.carParams[j][6] = nextRank;
                        nextRank++;
                    }
                } else {
                    TrackData.carParams[j][6] = -1;
                }
            }

            playerRank = -1;

            // Only the first two rivals are ranked, so enemyCars needs at least two
            // entries. A rival with remaining() < 0 pushes every car from its rank back by one,
            // and playerRank becomes the best such rank.
            for (int j = 0; j < 2; j++) {
                if (enemyCars[j].active && enemyCars[j].carIndex >= 0
                        && enemyCars[j].getHealth() > 0 && enemyCars[j].remaining() < 0) {
                    int rank = TrackData.carParams[enemyCars[j].carIndex][6];
                    if (playerRank == -1 || playerRank > rank) {
                        playerRank = (byte) rank;
                    }

                    TrackData.carParams[enemyCars[j].carIndex][6]++;
                    if (TrackData.carParams[enemyCars[j].carIndex][6] > opponentCount) {
                        System.out.println("INVALID RANK FOR ENEMY ! " + TrackData.carParams[enemyCars[j].carIndex][6]);
                    }
                }
            }

            // When no rival is ahead, the rank is 0 if no ranked active car exists. Otherwise it
            // is one past the worst rival rank, or the count of active unmarked cars when no rival
            // qualifies.
            if (playerRank == -1) {
                int k;
                for (k = 0; k < opponentCount; k++) {
                    if (TrackData.carParams[k][6] >= 0 && TrackData.carParams[k][4] > 0) {
                        break;
                    }
                }

                if (k == opponentCount) {
                    playerRank = 0;
                } else {
                    int max = -1;
                    for (int j = 0; j < 2; j++) {
                        if (enemyCars[j].active && enemyCars[j].carIndex >= 0
                                && enemyCars[j].getHealth() > 0) {
                            int rank = TrackData.carParams[enemyCars[j].carIndex][6];
                            if (rank > max) {
                                max = rank;
                            }
                        }
                    }

                    if (max == -1) {
                        playerRank = (byte) (active - markedCount);
                    } else {
                        playerRank = (byte) (max + 1);
                    }
                }
            }

            // The race ends only when the leader is inactive and either no car is active or the
            // rank is 0.
            if (!firstCop.active && (active <= 0 || playerRank == 0)) {
                raceOver = true;
            }
        }

        updateShake(delta);
        viewTop = 74;
        viewBottom = 356;
        horizonY = 230 + (viewShift >> 1) + horizonBase;
        cameraX = 630 + cameraOffsetX;

        prevCameraSegment = cameraSegment;
        prevCameraOffset = cameraOffset;
        cameraSegment = playerCar.segment;
        // The camera sits cameraX units behind the player. If that falls before the segment start,
        // it steps back one segment. For example, offset 200 with cameraX 630 gives 570 in the
        // previous segment.
        cameraOffset = playerCar.offset - cameraX;
        if (cameraOffset < 0) {
            cameraOffset += 1000;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }

        lateralOffset = playerCar.lateral;
        int prev = cameraSegment - 1;
        if (prev < 0) {
            prev += segmentCount;
        }

        int segDiff = segmentSlopes[cameraSegment] - segmentSlopes[prev];
        // Interpolates the height between the previous and current segment. For example, 10 and 30
        // at cameraOffset 500 gives 20.
        cameraSlope = (segDiff * cameraOffset / 1000) + segmentSlopes[prev];

        int t = cameraSlope * halfPeriod / 720;
        backgroundY = 100 + (viewShift << 1) + (computeSine(t) * 128 >> 16);

        int turn;
        // Within one segment, only the curve covered since the last frame is applied. After
        // crossing a boundary, the rest of the old segment and the part of the new one are
        // applied, which assumes at most one boundary per frame.
        if (prevCameraSegment == cameraSegment) {
            turn = segmentCurves[prevCameraSegment] * 16 * (cameraOffset - prevCameraOffset) / 1000;
            heading -= turn;
        } else {
            turn = segmentCurves[prevCameraSegment] * 16 * (1000 - prevCameraOffset) / 1000;
            heading -= turn;
            turn = segmentCurves[cameraSegment] * 16 * cameraOffset / 1000;
            heading -= turn;
        }

        // Wraps the heading to a range of 0 to 5760. Because the check uses >, 5760 itself is
        // kept.
        while (heading < 0) {
            heading += 360 * 16;
        }
        while (heading > 360 * 16) {
            heading -= 360 * 16;
        }

        // Maps the heading to a 352-pixel scroll. For example, heading 2880 gives 176.
        backgroundX = 352 * heading / (360 * 16);

        while (backgroundX < 0) {
            backgroundX += 352;
        }
        while (backgroundX > 352) {
            backgroundX -= 352;
        }
    }

    public static final void projectSprites() {
        // Works from far to near over the slices built by buildRoad.
        for (int i = visibleSegments - 1; i >= 0; i--) {
            int fog;
            spriteFlags[i] = 0;
            int tile = roadMap[positions[i]];

            // Only tiles 4096 and 4097 carry a sprite. Their low bit selects flag 1 or 2.
            if (tile != 4096) {
                if (tile != 4097) {
                    continue;
                }
            }

            int bl = sliceCentreX[i] + (-1) * halfRoadWidth;
            int br = sliceCentreX[i] + halfRoadWidth;
            int dl = sliceHeight[i] + 0;
            int dr = sliceHeight[i] + signHeight;

            int dist = sliceDepth[i];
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
                int scale = (depthBase << 16) / dist;

                segmentLeft[i] = 176 + (bl * scale >> 16);
                segmentRight[i] = 176 + (br * scale >> 16);
                segmentBottom[i] = horizonY - (dl * scale >> 16);
                segmentTop[i] = horizonY - (dr * scale >> 16);
            }
        }
    }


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
        // For example, sliceCentreX[3] 150 and sliceCentreX[0] 100 give 5. sliceCentreX needs at least four entries.
        speedLineShift = (sliceCentreX[3] - sliceCentreX[0]) / 10;

        // Segments are drawn from the highest index down to 0, so each lower index paints over the
        // higher ones.
        for (int i = visibleSegments - 1; i >= 0; i--) {

            setFullClip();
            // Each segment's drawing is limited to rows between viewTop and clipBottomRow[i].
            clipRegion(0, viewTop, 352, clipBottomRow[i] - viewTop);

            // Checkered band across the road on segments at position 0
            if (positions[i] == 0 && sliceDepth[i] > 500) {
                // Requiring sliceDepth above 500 also keeps the division below away from zero.
                int bandLeft = -halfRoadWidth + sliceCentreX[i];
                int bandRight = halfRoadWidth + sliceCentreX[i];

                int startDepth = sliceHeight[i] + 500;
                int endDepth = sliceHeight[i] + 800;
                // This is a 16.16 fixed-point projection. For example, depthBase 100 and depth 1000
                // give a scale of 6553, so x 500 lands at 176 + 49 = 225, where 176 is the centre
                // of the 352-wide view. depthBase must stay below 32768, or the shift overflows.
                int scale1 = (depthBase << 16) / sliceDepth[i];
                int leftScreenX = 176 + ((bandLeft * scale1) >> 16);
                int rightScreenX = 176 + ((bandRight * scale1) >> 16);

                int startScreenY = horizonY - ((startDepth * scale1) >> 16);
                int endScreenY = horizonY - ((endDepth * scale1) >> 16);

                for (int streak = 0; streak < 2; streak++) {

                    // The two rows start on opposite colours, which makes a checkerboard.
                    int flip = streak & 1;
                    for (int checker = 0; checker < 8; checker++) {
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

            short[] shape;

            // Roadside objects made of coloured rectangles, triangles and lines
            short tile;
            // In the tile layout, the top four bits pick the kind: 0x5000 is a shape group, 0x2000
            // a block and 0x3000 a sprite. Bit 11 mirrors the object to the other side, and the
            // low 11 bits index the tables. Odd positions on segments with spriteFlags bits set draw
            // group 0 instead.
            if (((tile = roadMap[positions[i]]) & 61440) == 20480 ||

                    (spriteFlags[i] & 3) != 0 && (positions[i] & 1) == 1) {
                // Only segments 1 to 14 draw shapes. Type 4 reads i + 1 and type 2 reads up to i +
                // 3.
                if (i != 0 && i < 15) {
                    int mirrored = tile & 2048;
                    int objectType = tile & 2047;

                    if ((spriteFlags[i] & 3) != 0) {
                        objectType = 0;
                    }

                    int fogInterp;
                    if ((fogInterp = sliceDepth[i]) >= fogDistance) {
                        // Fog strength grows linearly from fogDistance to depth 8000. For example,
                        // fogDistance 4000 and sliceDepth 6000 give 2000 * 255 / 4000 = 127.
                        // fogDistance must not be 8000, and depths past 8000 give values above
                        // 255.
                        fogInterp = (fogInterp - fogDistance) * 255 / (8000 - fogDistance);

                    } else fogInterp = 0;

                    int shapeColor = 0;

                    if (sliceDepth[i] > 500) {

                        for (int poly = 0; poly < groupSizes[objectType]; poly++) {
                            // Entry type 0 only sets the colour, and the following shapes in the
                            // group use it. A colour entry must therefore come before the shapes
                            // it paints; the colour restarts at 0 for each segment.
                            if ((shape = groupShapes[objectType][poly])[0] == 0) {

                                shapeColor = (shape[3] + (shape[2] << 8) + (shape[1] << 16));
                                if (fogInterp != 0) shapeColor = blendColors(groundFadeColor, shapeColor,
                                        fogInterp);

                            } else if (shape[0] == 1) {
                                int x1;
                                int x2;
                                if (mirrored != 0) {

                                    x1 = -shape[1] - shape[3] + sliceCentreX[i];
                                    x2 = -shape[1] + sliceCentreX[i];
                                } else {

                                    x1 = shape[1] + sliceCentreX[i];
                                    x2 = shape[1] + shape[3] + sliceCentreX[i];
                                }
                                int z1 = shape[2] + sliceHeight[i];
                                int z2 = shape[2] + shape[4] + sliceHeight[i];

                                // A zero depth would divide by zero, so the rectangle is skipped.
                                if (sliceDepth[i] == 0) continue;
                                int scale1 = (depthBase << 16) / sliceDepth[i];

                                int screenX1 = 176 + ((x1 * scale1) >> 16);
                                int screenX2 = 176 + ((x2 * scale1) >> 16);
                                int screenY1 = horizonY - ((z1 * scale1) >> 16);
                                int screenY2 = horizonY - ((z2 * scale1) >> 16);

                                graphics.setColor(shapeColor);
                                fillClippedRect(screenX1, screenY2, screenX2 - screenX1, screenY1 - screenY2);

                            } else if (shape[0] == 2) {

                                short packed1 = shape[2];
                                short packed2 = shape[4];
                                short packed3 = shape[6];

                                // Top two bits pick a segment relative to the current one
                                int seg1 = packed1 >> 14;
                                if (seg1 < 0)
                                    seg1 = 4 + seg1;
                                seg1 += i;
                                // Only the low 13 bits are the height; bit 13 is ignored.
                                int y1 = packed1 & 8191;
                                int seg2 = packed2 >> 14;

                                if (seg2 < 0)
                                    seg2 = 4 + seg2;

                                seg2 += i;

                                int y2 = packed2 & 8191;
                                int seg3 = packed3 >> 14;
                                if (seg3 < 0)
                                    seg3 = 4 + seg3;
                                seg3 += i;

                                int y3 = packed3 & 8191;
                                int x1, x2, x3;
                                if (mirrored != 0) {

                                    x1 = -shape[1] + sliceCentreX[seg1];
                                    x2 = -shape[3] + sliceCentreX[seg2];
                                    x3 = -shape[5] + sliceCentreX[seg3];
                                } else {

                                    x1 = shape[1] + sliceCentreX[seg1];
                                    x2 = shape[3] + sliceCentreX[seg2];
                                    x3 = shape[5] + sliceCentreX[seg3];
                                }

                                if (sliceDepth[seg2] == 0 || sliceDepth[seg1] == 0 || sliceDepth[seg3] == 0)
                                    continue;

                                int scale1 = (depthBase << 16) / sliceDepth[seg1];
                                int scale2 = (depthBase << 16) / sliceDepth[seg2];
                                int scale3 = (depthBase << 16) / sliceDepth[seg3];

                                int screenX1 = 176 + ((x1 * scale1) >> 16);
                                int screenX2 = 176 + ((x2 * scale2) >> 16);
                                int screenX3 = 176 + ((x3 * scale3) >> 16);

                                int screenY1 = horizonY - (((y1 + sliceHeight[seg1]) * scale1) >> 16);
                                int screenY2 = horizonY - (((y2 + sliceHeight[seg2]) * scale2) >> 16);
                                int screenY3 = horizonY - (((y3 + sliceHeight[seg3]) * scale3) >> 16);

                                graphics.setColor(shapeColor);
                                fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);

                            } else if (shape[0] == 3) {
                                int x1, x2;

                                int seg1 = i;
                                int seg2 = i;

                                int y1 = shape[2];
                                int y2 = shape[4];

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

                                if (mirrored != 0) {

                                    x1 = -shape[1] + sliceCentreX[seg1];
                                    x2 = -shape[3] + sliceCentreX[seg2];
                                } else {

                                    x1 = shape[1] + sliceCentreX[seg1];
                                    x2 = shape[3] + sliceCentreX[seg2];
                                }

                                if (sliceDepth[seg1] == 0 || sliceDepth[seg2] == 0) continue;
                                int scale1 = (depthBase << 16) / sliceDepth[seg1];
                                int scale2 = (depthBase << 16) / sliceDepth[seg2];

                                int screenX1 = 176 + ((x1 * scale1) >> 16);
                                int screenX2 = 176 + ((x2 * scale2) >> 16);
                                int screenY1 = horizonY - (((y1 + sliceHeight[seg1]) * scale1) >> 16);
                                int screenY2 = horizonY - (((y2 + sliceHeight[seg2]) * scale2) >> 16);

                                graphics.setColor(shapeColor);

                                graphics.drawLine(screenX1, screenY1, screenX2, screenY2);

                            } else if (shape[0] == 4) {
                                int type = shape[1];
                                short gap = shape[2];

                                if (mirrored != 0) {

                                    // Mirroring swaps bits 0 and 1, so a right wedge becomes a
                                    // left wedge; 3 stays 3.
                                    type = (type & 1) << 1 | (type & 2) >> 1;
                                }

                                if (sliceDepth[i] == 0 || sliceDepth[i + 1] == 0) continue;
                                int scale1 = (depthBase << 16) / sliceDepth[i];
                                int scale2 = (depthBase << 16) / sliceDepth[i + 1];

                                int screenY1 = horizonY - (sliceHeight[i] * scale1 >> 16);
                                int screenY2 = horizonY - (sliceHeight[i + 1] * scale2 >> 16);

                                graphics.setColor(shapeColor);
                                if ((type & 1) != 0) {
                                    int x1 = 176 + ((gap + sliceCentreX[i]) * scale1 >> 16);
                                    int x2 = 176 + ((gap + sliceCentreX[i + 1]) * scale2 >> 16);
                                    // x3 is the outer of the two edge points. The triangle covers
                                    // the slant between them, and the rectangle fills from x3 to
                                    // the right screen edge at 352.
                                    int x3 = x1 > x2 ? x1 : x2;
                                    int y3 = x1 > x2 ? screenY2 : screenY1;
                                    fillTriangle(x2, screenY2, x3, y3, x1, screenY1);
                                    fillClippedRect(x3, screenY2, 352 - x3, screenY1 - screenY2);
                                }
                                if ((type & 2) != 0) {
                                    int x1 = 176 + ((-gap + sliceCentreX[i]) * scale1 >> 16);
                                    int x2 = 176 + ((-gap + sliceCentreX[i + 1]) * scale2 >> 16);
                                    // This mirrors the case above and fills to the left screen
                                    // edge at 0.
                                    int x3 = x1 < x2 ? x1 : x2;

                                    int y3 = x1 < x2 ? screenY2 : screenY1;
                                    fillTriangle(x2, screenY2, x3, y3, x1, screenY1);

                                    fillClippedRect(0, screenY2, x3, screenY1 - screenY2);
                                }
                            }
                        }
                    }
                }
            }

            // Roadside blocks drawn with a side face and a front face
            if (((tile = roadMap[positions[i]]) & 61440) == 8192) {

                int mirrored = tile & 2048;

                int objectType = tile & 2047;

                // Mirroring negates both the distance from the centre line and the block width,
                // which puts the block on the other side.
                int blockOffset = halfRoadWidth + sceneryOffset;
                int blockWidth = sceneryX[objectType];

                if (mirrored != 0) {

                    blockOffset *= -1;
                    blockWidth *= -1;
                }

                int x1 = blockOffset + sliceCentreX[i];
                int x2 = blockOffset + blockWidth + sliceCentreX[i];

                int z1 = 0 + sliceHeight[i];
                int z2 = sceneryY[objectType] + sliceHeight[i];

                int blockFade = 0;
                int z;
                if ((z = sliceDepth[i]) >= fogDistance) {
                    blockFade = (z - fogDistance) * 255 / (8000 - fogDistance);

                }

                if (z > 500) {
                    int scale = (depthBase << 16) / z;

                    int screenX1 = 176 + ((x1 * scale) >> 16);
                    int screenX2 = 176 + ((x2 * scale) >> 16);
                    int screenY1 = horizonY - ((z1 * scale) >> 16);
                    int screenY2 = horizonY - ((z2 * scale) >> 16);

                    int backX1 = (x1 + sliceStepX[i]);
                    int backY1 = z1 + sliceStepHeight[i];
                    int backY2 = z2 + sliceStepHeight[i];

                    // The back face is projected at its own depth z + sliceStepDepth[i] and shifted by sliceStepX
                    // and sliceStepHeight.
                    scale = (depthBase << 16) / (z + sliceStepDepth[i]);

                    int backScreenX1 = 176 + ((backX1 * scale) >> 16);

                    int backScreenY1 = horizonY - ((backY1 * scale) >> 16);
                    int backScreenY2 = horizonY - ((backY2 * scale) >> 16);

                    // The order of the front edges decides which side face shows. One side uses
                    // white with colorShadeC, the other black with colorShadeB, and the front face
                    // always uses black with colorShadeA.
                    if (screenX1 <= screenX2) {
                        int r = 255;
                        int g = 255;
                        int b = 255;

                        int shade = blendColors(objectColors[objectType], (r << 16) + (g << 8) + b, colorShadeC);

                        if (blockFade != 0) shade = blendColors(groundFadeColor, shade, blockFade);
                        graphics.setColor(shade);
                        int triX1 = backScreenX1, triY1 = backScreenY2;
                        int triX2 = screenX1, triY2 = screenY2;
                        int triX3 = screenX1, triY3 = backScreenY2;
                        fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);

                        triX1 = backScreenX1;
                        triY1 = backScreenY1;
                        triX2 = screenX1;
                        triY2 = screenY1;
                        triX3 = screenX1;
                        triY3 = backScreenY1;
                        fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);

                        fillClippedRect(backScreenX1, backScreenY2, screenX1 - backScreenX1, backScreenY1 - backScreenY2);

                        r = 0;
                        g = 0;
                        b = 0;

                        shade = blendColors(objectColors[objectType], (r << 16) + (g << 8) + b, colorShadeA);

                        if (blockFade != 0) shade = blendColors(groundFadeColor, shade, blockFade);
                        graphics.setColor(shade);
                        fillClippedRect(screenX1, screenY2, screenX2 - screenX1, screenY1 - screenY2);
                    } else {
                        int r = 0;
                        int g = 0;
                        int b = 0;
                        int shade = blendColors(objectColors[objectType], (r << 16) + (g << 8) + b, colorShadeB);

                        if (blockFade != 0) shade = blendColors(groundFadeColor, shade, blockFade);
                        graphics.setColor(shade);

                        int triX1 = screenX1, triY1 = screenY2;
                        int triX2 = backScreenX1, triY2 = backScreenY2;
                        int triX3 = screenX1, triY3 = backScreenY2;
                        fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);

                        triX1 = screenX1;
                        triY1 = screenY1;
                        triX2 = backScreenX1;
                        triY2 = backScreenY1;
                        triX3 = screenX1;
                        triY3 = backScreenY1;
                        fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);

                        fillClippedRect(screenX1, backScreenY2, backScreenX1 - screenX1 + 1, backScreenY1 - backScreenY2);

                        r = 0;
                        g = 0;
                        b = 0;

                        shade = blendColors(objectColors[objectType], (r << 16) + (g << 8) + b, colorShadeA);

                        if (blockFade != 0) shade = blendColors(groundFadeColor, shade, blockFade);
                        graphics.setColor(shade);
                        fillClippedRect(screenX2, screenY2, screenX1 - screenX2, screenY1 - screenY2);
                    }
                }
            } else if ((spriteFlags[i] & 3) == 2) {
                int startLeft = segmentLeft[i];
                int startRight = segmentRight[i];
                int startBottom = segmentBottom[i];
                int startTop = segmentTop[i];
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
                // Bits 8..15 of spriteFlags hold a fade strength; 0 skips the blend.
                if ((fadeStrength = (spriteFlags[i] >> 8 & 255)) != 0) {
                    color = blendColors(groundFadeColor, color, fadeStrength);
                    altColor = blendColors(groundFadeColor, altColor, fadeStrength);
                }

                graphics.setColor(color);

                // When the previous segment also has a band, this band joins it from that
                // segment's bottom edge. Otherwise it reaches up to viewTop.
                if (i > 0 && spriteFlags[i - 1] != 0) {

                    int startLeft2 = segmentLeft[i - 1];
                    int startRight2 = segmentRight[i - 1];
                    int startTop2 = segmentTop[i - 1];
                    fillClippedRect(
                            startLeft2,
                            startTop2,
                            (startLeft - startLeft2),
                            startBottom - startTop2);

                    fillClippedRect(
                            startRight,
                            startTop2,
                            (startRight2 - startRight),
                            startBottom - startTop2);

                    graphics.setColor(altColor);
                    fillClippedRect(
                            startLeft,
                            startTop2,
                            (startRight - startLeft),
                            startTop - startTop2);
                } else {

                    fillClippedRect(
                            0,
                            viewTop,
                            startLeft,
                            startBottom - viewTop);

                    fillClippedRect(
                            startRight,
                            viewTop,
                            352 - startRight,
                            startBottom - viewTop);

                    graphics.setColor(altColor);

                    fillClippedRect(
                            startLeft,
                            viewTop,
                            (startRight - startLeft),
                            startTop - viewTop);
                }

            } else if ((spriteFlags[i] & 3) == 1) {

                int leftJump = segmentLeft[i];
                int rightJumpEnd = segmentRight[i];
                int jumpBottom = segmentBottom[i];
                int jumpTop = segmentTop[i];

                // The band flares out on each side by widthGrowth per mille of its width. For
                // example, width 100 and widthGrowth 250 give 25 pixels per side. signHeight
                // must not be zero.
                int leftJumpStartX = leftJump - ((rightJumpEnd - leftJump) * widthGrowth / 1000);
                int rightJumpStartX = rightJumpEnd + ((rightJumpEnd - leftJump) * widthGrowth / 1000);
                int leftJumpStartY = jumpBottom - (jumpBottom - jumpTop) * heightGrowth / signHeight;
                int color = colorE;

                int fadeStrength;
                if ((fadeStrength = (spriteFlags[i] >> 8 & 255)) != 0) {
                    color = blendColors(groundFadeColor, color, fadeStrength);
                }

                graphics.setColor(color);

                fillClippedRect(
                        leftJumpStartX,
                        leftJumpStartY,
                        (leftJump - leftJumpStartX),
                        jumpBottom - leftJumpStartY);
                fillClippedRect(
                        rightJumpEnd,
                        leftJumpStartY,
                        (rightJumpStartX - rightJumpEnd),
                        jumpBottom - leftJumpStartY);

                fillClippedRect(
                        leftJump,
                        leftJumpStartY,
                        (rightJumpEnd - leftJump),
                        jumpTop - leftJumpStartY);
            }
            // The clip is lifted so that objects on this segment are not cut at its bottom row.
            setFullClip();

            // Objects standing on this segment; the low 12 bits give the kind, the high bits the index
            if (rowObjectCount[i] > 0) {
                // This continue skips the rest of the pass, including the sprite section, which
                // only draws below 12 anyway.
                if (i > 12) continue;
                for (int q = 0; q < rowObjectCount[i]; q++) {
                    // Kinds 0, 3, 5 and 6 compare the whole value, so they match only with index
                    // 0.
                    short objectId = rowObjectIds[i][q];

                    if (objectId == 0) {

                        playerCar.drawPlayerAtSegment(i);
                        continue;
                    }
                    if ((objectId & 4095) == 2) {

                        touristCars[objectId >> 12].drawAtSegment(i);
                        continue;
                    }

                    if ((objectId & 4095) == 1) {

                        enemyCars[objectId >> 12].drawAtSegment(i);
                        continue;
                    }

                    if (objectId == 3) {

                        firstCop.drawAtSegment(i);
                        continue;
                    }

                    if (objectId == 5) {

                        secondCop.drawAtSegment(i);
                        continue;
                    }

                    if ((objectId & 4095) == 4) {

                        bonusItems[objectId >> 12].drawAtSegment(i);
                        continue;
                    }

                    if (objectId == 6) {

                        spikeStrip.drawAtSegment(i);
                    }
                }
            }
            // The sprite test below reads tile as set by the block test above; both read
            // roadMap[positions[i]].
            setFullClip();
            clipRegion(0, viewTop, 352, clipBottomRow[i] - viewTop);

            // Scaled roadside sprite
            if ((tile & 61440) == 12288 && i < 12) {

                int mirrored = tile & 2048;

                int objectType = tile & 2047;

                short itemOffsetX = placementPositions[objectType];

                int itemKind;
                // Items whose kind has bit 7 set are not drawn here.
                if (((itemKind = placementObjects[objectType] & 255) & 128) == 0) {

                    int x3 = itemOffsetX + sliceCentreX[i];
                    // Depth is pushed 500 ahead, so any positive sliceDepth passes the test below.
                    int z3 = sliceDepth[i] + 500;
                    int y3 = sliceHeight[i] + objectPositions[itemKind];

                    if (z3 > 500) {

                        int screenX3 = 176 + x3 * depthBase / z3;

                        int screenY3 = horizonY - y3 * depthBase / z3;
                        // A scale of 512 means full size. Smaller values shrink the frame by
                        // scale/512, so width 40 at 256 gives 20, and never below 1 pixel. From
                        // 512 up, the full frame size is passed on.
                        int scale = objectSpeeds[itemKind] * depthBase / z3;
                        // Item frames start at index 5 of the frame tables.
                        int iconResId = 5 + itemKind;
                        int blockW, blockH, leftOffset, topOffset;
                        if (scale < 512) {
                            blockW = zoomWidths[iconResId][0] * scale >> 9;
                            blockH = zoomHeights[iconResId][0] * scale >> 9;
                            leftOffset = zoomOffsetsX[iconResId][0] * scale >> 9;
                            topOffset = zoomOffsetsY[iconResId][0] * scale >> 9;
                            if (blockW < 1) blockW = 1;

                            if (blockH < 1) blockH = 1;
                        } else {
                            blockW = zoomWidths[iconResId][0];

                            blockH = zoomHeights[iconResId][0];
                            leftOffset = zoomOffsetsX[iconResId][0];
                            topOffset = zoomOffsetsY[iconResId][0];
                        }

                        drawBestFitImage(
                                zoomedImages[iconResId][0], scale, zoomWidths[iconResId][0], screenX3, screenY3,
                                leftOffset, topOffset, mirrored,
                                clipBottomRow[i],

                                blockW, blockH,

                                zoomWidths[iconResId][0], zoomHeights[iconResId][0]);
                    }
                }
            }
        }

        // The clip is left reset for the caller.
        setFullClip();
    }












	/**
	 * Advances and draws one frame of the current screen.
	 * Key tests of the form (~currentKeys & previousKeys & mask) react to keys released since the last frame.
	 */
	public static final void tick() {
		frameToggle = !frameToggle;
		startTime = frameStart;
		frameStart = System.currentTimeMillis();
		frameDelta = (int) (frameStart - startTime);
		totalTime += frameDelta;
		frameCounter++;
		if (runningFrmDelay >= 0) {
			runningFrmDelay--;
		}
		// restart the menu music a few frames after it has stopped
		if (screenState < 43 && screenState > 7 && (screenState < 14 || screenState > 19)
				&& screenState != 34 && screenState != 35) {
			// Menu states 8 to 42 get track 0, except the car and tuning screens 14 to 19, which
			// get track 1 below, and 34 and 35, which must not cut off the unlock jingle (sound
			// 2).
			if (!anySoundPlaying()) {
				// musicRestartDelay is refilled to 5 on every frame with sound. After sound stops
				// it is pre-decremented 4, 3, 2, 1, 0, -1, so the music restarts on the sixth
				// silent frame, and only once runningFrmDelay has run out.
				if (runningFrmDelay < 0 && --musicRestartDelay < 0) {
					requestSound(0, 1);
				}
			} else {
				musicRestartDelay = 5;
			}
		}
		if (screenState >= 14 && screenState <= 19) {
			if (!anySoundPlaying()) {
				if (runningFrmDelay < 0 && --musicRestartDelay < 0) {
					requestSound(1, 0);
				}
			} else {
				musicRestartDelay = 5;
			}
		}
		// The key tests below compare currentKeys and previousKeys, so the keys are refreshed
		// first.
		updateKeyState();
		// The switch is labelled so that inner switches can leave the whole state with break
		// screen. Each loading state falls through into the drawing state it sets up.
		screen: switch (screenState) {
			case 0:
				runningFrmDelay = 40;
				screenState = 1;
				loadingStage = 0;
				initGameOnce();
				if (!saveProfile(false)) {
					noSavedData = true;
				}
			case 1:
			case 2:
			case 3:
				if (fullRedraw) {
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 416);
					closeResourceStream();
					loadingStage = 0;
					if (screenState == 3) {
						unloadMenu(false);
					} else {
						unloadMenu(true);
					}
				}
				if (screenState == 1 && loadingStage == 0) {
					if (images[0][0] == null) {
						loadImage("/SPRITE.pak", 0, 0, 1);
					}
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 416);
					drawImage(images[0][0], 176, 208, 3);
				}
				if (screenState == 3) {
					loadStep(loadingStage++, false);
				} else {
					loadStep(loadingStage++, true);
				}
				// Menu loading takes 19 steps, one per frame.
				drawProgressBar(176, 404, loadingStage, 19);
				if (loadingStage == 19) {
					int startOption = 0;
					if (screenState == 1) {
						screenState = 4;
						cursor = 0;
						splashEndTime = System.currentTimeMillis() + 3000L;
					} else if (screenState == 3) {
						// Coming back from help, entry 5 is preselected.
						screenState = 10;
						startOption = 5;
					} else if (screenState == 2) {
						fontSprite.animation = animations[1];
						fontSprite.palette = 0;
						// After a race, the result screen depends on the mode in raceSettings[2].
						// A lost race goes straight back to the main menu.
						if (raceWon) {
							if (raceSettings[2] == 0) {
								screenState = 26;
							} else if (raceSettings[2] == 1) {
								screenState = 28;
							} else if (raceSettings[2] == 2) {
								screenState = 30;
							} else if (raceSettings[2] == 3) {
								screenState = 32;
							}
							runningFrmDelay = 1;
						} else {
							screenState = 10;
						}
						refreshMenu();
						raceWon = false;
					}
					System.gc();
					if (screenState == 10) {
						cursor = startOption;
						menuStackDepth = 0;
						menuStack[menuStackDepth] = screenState;
						// Clearing raceSettings also resets every stored tuning slot to 0.
						for (int i = 0; i < 12; i++) {
							raceSettings[i] = 0;
						}
						loadImageFromHdpBuffer(1, 1, 1);
					}
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("**** AFTER MENU LOADING ****: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
					System.out.println("");
				}
				break;
			case 4:
				// The splash screen stays up for 3000 ms.
				if (System.currentTimeMillis() >= splashEndTime) {
					unloadImage(0);
					System.gc();
					// Without saved data, the notice screen comes before the sound prompt.
					if (noSavedData) {
						screenState = 5;
						break;
					}
					texts = loadTexts(0);
					screenState = 7;
					cursor = 1;
					break;
				}
				fullRedraw = false;
				setClipRegion(0, 0, 352, 416);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 416);
				drawImage(images[0][0], 176, 208, 3);
				break;
			case 5:
				initLanguageMenu();
				break;
			case 6:
				if (runMenu()) {
					saveProfile(true);
					screenState = 7;
					cursor = 1;
				}
				break;
			case 7:
				setClipRegion(0, 0, 352, 416);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 416);
				drawWrappedText(texts[98], 0, 176, 104, 17);
				drawSoftKeys(-1, 95);
				for (int i = 0; i < 2; i++) {
					drawWrappedText(texts[94 - i], 0, 166, 208 + (fontMetrics[0][1] + 2) * i, 20);
					if (i == cursor) {
						drawWrappedText(texts[1], 0, 161, 208 + (fontMetrics[0][1] + 2) * i, 24);
					}
				}
				if ((~currentKeys & previousKeys & 0x201) != 0) {
					cursor = cursor == 0 ? 1 : cursor - 1;
					break;
				}
				if ((~currentKeys & previousKeys & 0x8002) != 0) {
					cursor = cursor == 1 ? 0 : cursor + 1;
					break;
				}
				if ((~currentKeys & previousKeys & 0x1010) == 0 && (~currentKeys & previousKeys & 0x201000) == 0) {
					break;
				}
				// The first entry turns sound on at level 1 unless a level is already set; the
				// second entry mutes.
				if (cursor == 0) {
					if (soundVolume == 0) {
						soundVolume = 1;
					}
				} else {
					soundVolume = 0;
				}
				fontSprite.animation = animations[1];
				fontSprite.palette = 0;
				screenState = 8;
				cursor = 0;
				break;
			case 8:
				{
					loadFonts();
					loadImageFromHdpBuffer(1, 0, 1);
					refreshMenu();
					screenState = 9;
				}
			case 9:
				setClipRegion(0, 0, 352, 416);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 416);
				drawImage(images[1][0], 176, 10, 17);
				drawHeaderLine(0, 363);
				// frameCounter & 2 blinks with a period of four frames.
				if ((frameCounter & 2) != 0) {
					drawWrappedText(texts[99], 1, 176, 192, 17);
				}
				if (hasNewInput()) {
					requestSound(4, 1);
					screenState = 10;
					cursor = 0;
					menuStackDepth = 0;
					menuStack[menuStackDepth] = screenState;
					for (int i = 0; i < 12; i++) {
						raceSettings[i] = 0;
					}
					unloadImage(1);
					System.gc();
					loadImageFromHdpBuffer(1, 1, 1);
				}
				break;
			case 10:
				{
					byte[][] mainMenuTexts = {texts[2], texts[3], texts[4], offerTexts[0], texts[5], texts[6], texts[7], texts[8]};
					menuImages = new Image[16];
					fontSprite.animation = animations[0];
					fontSprite.palette = 0;
					// Entry 3 is rendered in palette 2 even when it is not selected.
					for (int i = 0; i < mainMenuTexts.length; i++) {
						if (i == 3) {
							fontSprite.animation = animations[0];
							fontSprite.palette = 2;
							menuImages[i] = renderTextImage(mainMenuTexts[i], 0, 20);
							fontSprite.animation = animations[0];
							fontSprite.palette = 0;
						} else {
							menuImages[i] = renderTextImage(mainMenuTexts[i], 0, 20);
						}
					}
					fontSprite.animation = animations[0];
					fontSprite.palette = 2;
					for (int i = mainMenuTexts.length; i < mainMenuTexts.length * 2; i++) {
						menuImages[i] = renderTextImage(mainMenuTexts[i - mainMenuTexts.length], 0, 20);
					}
					refreshMenu();
					screenState = 11;
					runningFrmDelay = 11;
					quickRace = false;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after main menu init: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
				}
			case 11:
				{
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 5);
					fillClippedRect(0, 181, 352, 24);
					drawBackground(176, 10);
					drawHeaderLine(0, 363);
					drawSoftKeys(-1, 95);
					if (runningFrmDelay < 1) {
						drawSelectionRow(2, 84, fontMetrics[0][1] + 2 + 12, true);
					}
					for (int i = 0; i < 8; i++) {
						// Images 8 to 15 are the highlighted copies of entries 0 to 7.
						int imageIndex = i == cursor ? i + 8 : i;
						if (i == 3) {
							// Only an entry wider than its 299 px clip scrolls.
							if (menuImages[i].getWidth() > 299) {
								if (computeScrollOffset(i) == 0) {
									if (languageIdx == 1) {
										SplashScreen.drawNewBadge(graphics, 287, 87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									} else if (languageIdx == 2) {
										SplashScreen.drawNewBadge(graphics, 260, 87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									} else {
										SplashScreen.drawNewBadge(graphics, 317, 87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									}
								}
								// too wide entries scroll back and forth inside their clip
								if (marqueeOffset < -40 || marqueeOffset > 40) {
									marqueeStep = -marqueeStep;
								}
								// The offset turns round once it passes 40 in either direction, so
								// it swings between -41 and 41.
								marqueeOffset += marqueeStep;
								setClipRegion(13, 87 + (fontMetrics[0][1] + 2 + 12) * i - (fontMetrics[0][1] + 2 + 4 >> 1), 299,
										fontMetrics[0][1] + 2);
								drawImage(menuImages[imageIndex], -25 + marqueeOffset + 38 + computeScrollOffset(i),
										87 + (fontMetrics[0][1] + 2 + 12) * i, 6);
								setClipRegion(0, 0, 352, 416);
							} else {
								if (computeScrollOffset(i) == 0) {
									if (languageIdx == 1) {
										SplashScreen.drawNewBadge(graphics, 13 + menuImages[i].getWidth() + 2 - 30,
												87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									} else if (languageIdx == 2) {
										SplashScreen.drawNewBadge(graphics, 13 + menuImages[i].getWidth() + 2 - 57,
												87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									} else {
										SplashScreen.drawNewBadge(graphics, 13 + menuImages[i].getWidth() + 2,
												87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									}
								}
								drawImage(menuImages[imageIndex], 13 + computeScrollOffset(i), 87 + (fontMetrics[0][1] + 2 + 12) * i, 6);
							}
						} else {
							drawImage(menuImages[imageIndex], 13 + computeScrollOffset(i), 87 + (fontMetrics[0][1] + 2 + 12) * i, 6);
						}
					}
					int menuResult;
					// A positive result means an entry was chosen, and a negative one leads back.
					// The key sequence below is checked only on frames where neither happened.
					if ((menuResult = handleMenuInput(8, 0)) > 0) {
						switch (cursor) {
							case 0:
								screenState = 43;
								break;
							case 1:
								screenState = 12;
								break;
							case 2:
								screenState = 14;
								break;
							case 3:
								createMenuScreen();
								screenState = 53;
								break;
							case 4:
								screenState = 24;
								break;
							case 5:
								screenState = 36;
								break;
							case 6:
								screenState = 40;
								break;
							case 7:
								screenState = 42;
								break;
							default:
								break;
						}
						pushMenuState();
						break;
					}
					if (menuResult == 0) {
						// hidden key sequence on the main menu
						switch (cheatStep) {
							// Each stage advances only on release of its expected mask. Releasing
							// another mask of the sequence resets it, and any other key leaves it
							// alone. The order is 0x4000, 0x400, 0x10000, 0x100, then 0x100 or
							// 0x400.
							case 0:
								if ((~currentKeys & previousKeys & 0x4000) != 0) {
									cheatStep++;
									break;
								}
								if ((~currentKeys & previousKeys & 0x400) == 0 && (~currentKeys & previousKeys & 0x10000) == 0
										&& (~currentKeys & previousKeys & 0x100) == 0) {
									break;
								}
								cheatStep = 0;
								break;
							case 1:
								if ((~currentKeys & previousKeys & 0x400) != 0) {
									cheatStep++;
									break;
								}
								if ((~currentKeys & previousKeys & 0x4000) == 0 && (~currentKeys & previousKeys & 0x10000) == 0
										&& (~currentKeys & previousKeys & 0x100) == 0) {
									break;
								}
								cheatStep = 0;
								break;
							case 2:
								if ((~currentKeys & previousKeys & 0x10000) != 0) {
									cheatStep++;
									break;
								}
								if ((~currentKeys & previousKeys & 0x400) == 0 && (~currentKeys & previousKeys & 0x4000) == 0
										&& (~currentKeys & previousKeys & 0x100) == 0) {
									break;
								}
								cheatStep = 0;
								break;
							case 3:
								if ((~currentKeys & previousKeys & 0x100) != 0) {
									cheatStep++;
									break;
								}
								if ((~currentKeys & previousKeys & 0x400) == 0 && (~currentKeys & previousKeys & 0x10000) == 0
										&& (~currentKeys & previousKeys & 0x4000) == 0) {
									break;
								}
								cheatStep = 0;
								break;
							case 4:
								if ((~currentKeys & previousKeys & 0x100) != 0) {
									requestSound(4, 1);
									System.out.println("cheat code activated (unlock all)");
									cheatUnlocked = true;
									cheatStep = 0;
									money = 10000000;
									unlockedCars = 10;
									unlockedTracks = 8;
									unlockedModes = 4;
									// -1 sets every bit, so each car owns every upgrade slot.
									for (int i = 0; i < 10; i++) {
										unlockedUpgrades[i] = -1;
									}
									saveProfile(true);
									break;
								}
								if ((~currentKeys & previousKeys & 0x400) != 0) {
									requestSound(4, 1);
									System.out.println("cheat code activated (money bag)");
									cheatStep = 0;
									money += 10000;
									saveProfile(true);
									break;
								}
								// At the last stage only 0x4000 and 0x10000 reset; 0x100 and 0x400
								// are handled above.
								if ((~currentKeys & previousKeys & 0x4000) == 0 && (~currentKeys & previousKeys & 0x10000) == 0) {
									break;
								}
								cheatStep = 0;
								break;
							default:
								break;
						}
					}
					break;
				}
			case 12:
				{
					menuImages = new Image[13];
					for (int i = 0; i < 4; i++) {
						// Locked modes get palette 1 and a "^ " prefix.
						if (i < unlockedModes) {
							fontSprite.animation = animations[0];
							fontSprite.palette = 0;
						} else {
							fontSprite.animation = animations[0];
							fontSprite.palette = 1;
						}
						int textIndex = 10 + i;
						if (i < unlockedModes) {
							menuImages[i] = renderTextImage(texts[textIndex], 0, 20);
						} else {
							String lockedText = "";
							try {
								lockedText = new StringBuffer().append("^ ").append(new String(texts[textIndex], "ISO8859_1"))
										.toString();
							} catch (Exception ex) {}
							menuImages[i] = createTextImage(lockedText, 0, 20);
						}
					}
					fontSprite.animation = animations[0];
					fontSprite.palette = 2;
					for (int i = 4; i < 8; i++) {
						menuImages[i] = renderTextImage(texts[10 + i - 4], 0, 20);
					}
					fontSprite.animation = animations[1];
					fontSprite.palette = 0;
					int i;
					for (i = 8; i < 12; i++) {
						byte[] description = wrapText(texts[47 + i - 8], 1, 350, 92);
						textLineSpacing = 15;
						menuImages[i] = renderTextImage(description, 1, 17);
					}
					fontSprite.animation = animations[0];
					fontSprite.palette = 0;
					// After the loop i is 12, the slot for the title image.
					menuImages[i] = renderTextImage(texts[9], 0, 20);
					refreshMenu();
					screenState = 13;
					runningFrmDelay = 11;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after arcade menu init: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
				}
			case 13:
				{
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 5);
					fillClippedRect(0, 181, 352, 24);
					drawBackground(176, 10);
					drawHeaderLine(0, 268);
					fillClippedRect(0, 270, 352, 100);
					drawHeaderLine(0, 363);
					drawSoftKeys(91, 95);
					drawImage(menuImages[12], 176, 70, 17);
					if (runningFrmDelay < 1) {
						drawSelectionRow(27, 109, fontMetrics[0][1] + 2 + 12, true);
						drawImage(menuImages[8 + cursor], 176, 304, 3);
					}
					// Viewing a mode clears its new mark; other new modes keep blinking.
					if ((newModesMask & 1 << cursor) != 0) {
						newModesMask &= ~(1 << cursor);
					}
					for (int i = 0; i < 4; i++) {
						int imageIndex = i == cursor ? i + 4 : i;
						if ((newModesMask & 1 << i) != 0 && (frameCounter & 2) != 0) {
							uiSprite.animation = animations[3];
							uiSprite.setAnimation(14);
							uiSprite.draw(24, 109 + (fontMetrics[0][1] + 2 + 12) * i);
						}
						drawImage(menuImages[imageIndex], 38 + computeScrollOffset(i) - (i < unlockedModes ? 0 : 9),
								111 + (i < unlockedModes ? 0 : 4) + (fontMetrics[0][1] + 2 + 12) * i, 6);
					}
					int menuResult;
					if ((menuResult = handleMenuInput(unlockedModes, 3)) > 0) {
						// Modes 1 and 3 pick a random unlocked track. Mode 1 goes on to the bet
						// menu, and mode 3 goes straight to loading.
						switch (cursor) {
							case 0:
								screenState = 20;
								raceSettings[2] = 0;
								break;
							case 1:
								screenState = 22;
								raceSettings[2] = 1;
								raceSettings[1] = randomRange(0, unlockedTracks);
								break;
							case 2:
								screenState = 20;
								raceSettings[2] = 2;
								break;
							case 3:
								screenState = 44;
								raceSettings[2] = 3;
								raceSettings[1] = randomRange(0, unlockedTracks);
								break;
							default:
								break;
						}
						pushMenuState();
						break;
					}
					if (menuResult < 0) {
						popMenuState();
					}
					break;
				}
			case 14:
				menuImages = new Image[17];
				fontSprite.animation = animations[0];
				fontSprite.palette = 0;
				for (int i = 0; i < 10; i++) {
					if (i < unlockedCars) {
						menuImages[i] = renderTextImage(texts[102 + i], 0, 20);
					} else {
						String priceText = "";
						try {
							priceText = new StringBuffer().append(new String(texts[101], "ISO8859_1")).append(" ")
									.append(carPrices[i]).append(" $").toString();
						} catch (Exception ex) {}
						menuImages[i] = createTextImage(priceText, 0, 20);
					}
				}
				fontSprite.animation = animations[1];
				fontSprite.palette = 0;
				for (int i = 10; i < 13; i++) {
					int textIndex;
					// When metric units are off, text 116 replaces text 115.
					if ((textIndex = 112 + i - 10) == 115 && !metricUnits) {
						textIndex++;
					}
					menuImages[i] = renderTextImage(texts[textIndex], 1, 20);
				}
				fontSprite.animation = animations[2];
				fontSprite.palette = 0;
				menuImages[16] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
				unpackUpgradeLevels();
				cursor = raceSettings[0];
				selectedSubOption = raceSettings[4];
				loadCarPartImages();
				refreshMenu();
				screenState = 15;
				resetScroll(0);
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after car menu init: ").append(formatKb(freeMemory)).append(" kb (-")
						.append(formatKb(memoryDelta)).append(")").toString());
			case 15:
				{
					setClipRegion(0, 0, 352, 416);
					drawBackground(176, 13);
					graphics.setColor(0);
					fillClippedRect(0, 25, 352, 52);
					fillClippedRect(0, 110, 352, 23);
					drawHeaderLine(0, 363);
					if (cursor < unlockedCars) {
						drawSoftKeys(91, 95);
					} else {
						drawSoftKeys(91, -1);
					}
					drawHeaderLine(0, 15);
					drawHeaderLine(0, 50);
					drawHeaderLine(0, 68);
					drawHeaderLine(0, 138);
					drawHeaderLine(0, 205);
					drawHeaderLine(0, 330);
					graphics.setColor(2894892);
					fillClippedRect(0, 70, 352, 68);
					if (cursor < unlockedCars) {
						// colour swatches of the selected car
						for (int i = 0; i < carData[cursor][0][6]; i++) {
							// Row 33 holds the car's swatch colours, stacked 14 px apart.
							graphics.setColor(carData[cursor][33][i]);
							fillClippedRect(260, 74 + 14 * i, 52, 12);
							if (i == selectedSubOption) {
								graphics.setColor(16777215);
							} else {
								graphics.setColor(0);
							}
							graphics.drawRect(260, 74 + 14 * i, 51, 11);
						}
					}
					drawTiled(menuImages[cursor], 44, 33, 6, 0);
					drawCarSprite(cursor, 90, 97);
					if (cursor < unlockedCars) {
						uiSprite.animation = animations[5 + cursor];
						uiSprite.setAnimation(1);
						uiSprite.draw(0, 34);
					}
					uiSprite.animation = animations[3];
					// The neighbour arrows wrap over the 10 cars. They use palette 2 for a locked
					// car and blink when the neighbour is new.
					int previousCar = cursor == 0 ? 9 : cursor - 1;
					if ((newCarsMask & 1 << previousCar) != 0 && (frameCounter & 2) != 0 || (newCarsMask & 1 << previousCar) == 0) {
						uiSprite.palette = (byte) (previousCar < unlockedCars ? 0 : 2);
						uiSprite.setAnimation(0);
						uiSprite.draw(10, 103);
					}
					int nextCar = cursor == 9 ? 0 : cursor + 1;
					if ((newCarsMask & 1 << nextCar) != 0 && (frameCounter & 2) != 0 || (newCarsMask & 1 << nextCar) == 0) {
						uiSprite.palette = (byte) (nextCar < unlockedCars ? 0 : 2);
						uiSprite.setAnimation(1);
						uiSprite.draw(216, 103);
					}
					uiSprite.palette = 0;
					// labels[0] == null means the stat texts are out of date. Every car or upgrade
					// change clears labels, and the strings are rebuilt here lazily.
					if (labels[0] == null) {
						fillCarStatsText(cursor);
						fontSprite.animation = animations[1];
						fontSprite.palette = 0;
						for (int i = 13; i < 16; i++) {
							menuImages[i] = createTextImage(labels[0 + i - 13], 1, 20);
						}
					}
					for (int i = 0; i < 3; i++) {
						drawImage(menuImages[10 + i], 210, 150 + (fontMetrics[1][1] + 4) * i, 10);
						drawImage(menuImages[13 + i], 210 + fontMetrics[0][2], 150 + (fontMetrics[1][1] + 4) * i, 6);
					}
					drawImage(menuImages[16], 352, 336, 24);
					if ((~currentKeys & previousKeys & 0x804) == 0 && (~currentKeys & previousKeys & 0x2008) == 0) {
						if ((~currentKeys & previousKeys & 0x201) != 0) {
							if (cursor >= unlockedCars) {
								break;
							}
							// Up and down cycle the car's colours, carData[car][0][6] in number,
							// and load the matching colour variant of the car's first pack.
							selectedSubOption = selectedSubOption == 0 ? carData[cursor][0][6] - 1 : selectedSubOption - 1;
							raceSettings[4] = selectedSubOption;
							loadImageFromHdpBuffer(carPackIds[cursor][0], selectedSubOption, 1);
							break;
						}
						if ((~currentKeys & previousKeys & 0x8002) != 0) {
							if (cursor >= unlockedCars) {
								break;
							}
							selectedSubOption = selectedSubOption == carData[cursor][0][6] - 1 ? 0 : selectedSubOption + 1;
							raceSettings[4] = selectedSubOption;
							loadImageFromHdpBuffer(carPackIds[cursor][0], selectedSubOption, 1);
							break;
						}
						if ((~currentKeys & previousKeys & 0x1010) == 0 && (~currentKeys & previousKeys & 0x201000) == 0) {
							// When the stored car is locked, falling back to car 0 keeps
							// raceSettings[0] pointing at an unlocked car.
							if ((~currentKeys & previousKeys & 0x500000) != 0) {
								if (raceSettings[0] >= unlockedCars) {
									raceSettings[0] = 0;
								}
								for (int i = 0; i < carPackIds[cursor].length; i++) {
									unloadImage(carPackIds[cursor][i]);
								}
								System.gc();
								popMenuState();
								requestSound(4, 1);
							}
							break;
						}
						if (cursor >= unlockedCars) {
							break;
						}
						// Coming from the main menu leads to tuning; coming from the arcade flow
						// leads to the car sub menu.
						if (menuStack[menuStackDepth - 1] == 10) {
							screenState = 18;
						} else {
							screenState = 16;
						}
						newCarsMask &= ~(1 << cursor);
						packUpgradeLevels();
						pushMenuState();
						requestSound(4, 1);
						break;
					}
					// The outgoing car's colour is saved only if it is unlocked. All of its packs
					// are unloaded before the next car's setup and colour pack are loaded.
					if (cursor < unlockedCars) {
						raceSettings[0] = cursor;
						raceSettings[4] = selectedSubOption;
						packUpgradeLevels();
					}
					if ((newCarsMask & 1 << cursor) != 0) {
						newCarsMask &= ~(1 << cursor);
					}
					for (int i = 0; i < carPackIds[cursor].length; i++) {
						unloadImage(carPackIds[cursor][i]);
					}
					if ((~currentKeys & previousKeys & 0x804) != 0) {
						cursor = cursor == 0 ? 9 : cursor - 1;
					} else {
						cursor = cursor == 9 ? 0 : cursor + 1;
					}
					raceSettings[0] = cursor;
					unpackUpgradeLevels();
					selectedSubOption = raceSettings[4];
					loadCarPartImages();
					resetScroll(0);
					for (int i = 0; i < labels.length; i++) {
						labels[i] = null;
					}
					System.gc();
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after car images creation: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
					break;
				}
			case 16:
				menuImages = new Image[12];
				// menuTextX ends as 352 minus the widest entry, so both entries fit when drawn
				// from it.
				menuTextX = 352;
				fontSprite.animation = animations[0];
				fontSprite.palette = 0;
				for (int i = 0; i < 2; i++) {
					menuImages[i] = renderTextImage(texts[117 + i], 0, 20);
					menuTextX = Math.min(352 - menuImages[i].getWidth(), menuTextX);
				}
				fontSprite.animation = animations[0];
				fontSprite.palette = 2;
				for (int i = 2; i < 4; i++) {
					menuImages[i] = renderTextImage(texts[117 + i - 2], 0, 20);
					menuTextX = Math.min(352 - menuImages[i].getWidth(), menuTextX);
				}
				fontSprite.animation = animations[0];
				fontSprite.palette = 0;
				menuImages[4] = renderTextImage(texts[102 + raceSettings[0]], 0, 20);
				fontSprite.animation = animations[1];
				fontSprite.palette = 0;
				for (int i = 5; i < 8; i++) {
					int textIndex;
					if ((textIndex = 112 + i - 5) == 115 && !metricUnits) {
						textIndex++;
					}
					menuImages[i] = renderTextImage(texts[textIndex], 1, 20);
				}
				fontSprite.animation = animations[2];
				fontSprite.palette = 0;
				menuImages[11] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
				refreshMenu();
				screenState = 17;
				resetScroll(0);
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after car sub menu init: ").append(formatKb(freeMemory))
						.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
			case 17:
				{
					setClipRegion(0, 0, 352, 416);
					drawBackground(176, 13);
					graphics.setColor(0);
					fillClippedRect(0, 25, 352, 52);
					fillClippedRect(0, 110, 352, 23);
					drawHeaderLine(0, 363);
					drawSoftKeys(91, 95);
					drawHeaderLine(0, 15);
					drawHeaderLine(0, 50);
					drawHeaderLine(0, 68);
					drawHeaderLine(0, 138);
					drawHeaderLine(0, 200);
					drawHeaderLine(0, 330);
					graphics.setColor(2894892);
					fillClippedRect(0, 70, 352, 68);
					drawCarSprite(raceSettings[0], 84, 96);
					uiSprite.animation = animations[5 + raceSettings[0]];
					uiSprite.setAnimation(1);
					uiSprite.draw(0, 34);
					drawTiled(menuImages[4], 44, 33, 6, 0);
					drawSelectionRow(menuTextX - 11, 230, fontMetrics[0][1] + 2 + 9, true);
					for (int i = 0; i < 2; i++) {
						int imageIndex = i == cursor ? i + 2 : i;
						drawImage(menuImages[imageIndex], menuTextX - 2, 232 + (fontMetrics[0][1] + 2 + 9) * i, 6);
					}
					if (labels[0] == null) {
						fillCarStatsText(raceSettings[0]);
						fontSprite.animation = animations[1];
						fontSprite.palette = 0;
						for (int i = 8; i < 11; i++) {
							menuImages[i] = createTextImage(labels[0 + i - 8], 1, 20);
						}
					}
					for (int i = 0; i < 3; i++) {
						drawImage(menuImages[5 + i], 210, 144 + (fontMetrics[1][1] + 6) * i, 10);
						drawImage(menuImages[8 + i], 210 + fontMetrics[0][2], 144 + (fontMetrics[1][1] + 6) * i, 6);
					}
					drawImage(menuImages[11], 352, 340, 24);
					int menuResult;
					if ((menuResult = handleMenuInput(2, 3)) > 0) {
						switch (cursor) {
							case 0:
								screenState = 18;
								break;
							case 1:
								screenState = 44;
								break;
							default:
								break;
						}
						pushMenuState();
						break;
					}
					if (menuResult < 0) {
						popMenuState();
					}
					break;
				}
			case 18:
				menuImages = new Image[22];
				fontSprite.animation = animations[0];
				fontSprite.palette = 2;
				for (int i = 0; i < 8; i++) {
					menuImages[i] = renderTextImage(texts[119 + i], 0, 20);
				}
				fontSprite.animation = animations[0];
				fontSprite.palette = 0;
				menuImages[8] = renderTextImage(texts[102 + raceSettings[0]], 0, 20);
				fontSprite.animation = animations[1];
				fontSprite.palette = 0;
				for (int i = 13; i < 17; i++) {
					int textIndex;
					if ((textIndex = 112 + i - 13) == 115 && !metricUnits) {
						textIndex++;
					}
					menuImages[i] = renderTextImage(texts[textIndex], 1, 20);
				}
				fontSprite.animation = animations[2];
				fontSprite.palette = 0;
				menuImages[21] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
				refreshMenu();
				selectedSubOption = raceSettings[4];
				scrollUp = false;
				needRedrawSub = true;
				screenState = 19;
				runningFrmDelay = 11;
				fullRedraw = true;
				resetScroll(0);
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after tuning menu init: ").append(formatKb(freeMemory)).append(" kb (-")
						.append(formatKb(memoryDelta)).append(")").toString());
			case 19:
				fullRedraw = true;
				setClipRegion(0, 0, 352, 416);
				if (runningFrmDelay != 10 && !fullRedraw && !needRedrawSub) {
					drawClippedRegion(images[1][0], 0, 110, 352, 42, 0, 0, 96, 20);
				} else {
					drawImage(images[1][0], 176, 13, 17);
				}
				fullRedraw = true;
				// The value 11 is stored on a category change, and tick decrements before this
				// switch runs, so runningFrmDelay == 10 marks the first frame after the change.
				if (runningFrmDelay == 10 || fullRedraw || needRedrawSub) {
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 40);
					drawHeaderLine(0, 363);
					if (menuStack[menuStackDepth - 1] == 16) {
						graphics.setColor(0);
						graphics.setClip(0, 0, 352, 416);
						graphics.fillRect(0, 386, 500, 30);
						drawSoftKeys(91, 97);
					} else {
						drawSoftKeys(91, -1);
					}
					drawHeaderLine(0, 32);
					drawHeaderLine(0, 90);
					drawHeaderLine(0, 110);
					drawHeaderLine(0, 143);
					drawHeaderLine(0, 167);
					drawHeaderLine(0, 252);
					drawHeaderLine(0, 330);
					graphics.setColor(2894892);
					fillClippedRect(0, 35, 352, 54);
					drawCarSprite(raceSettings[0], 78, 64);
					uiSprite.animation = animations[5 + raceSettings[0]];
					uiSprite.setAnimation(1);
					uiSprite.draw(0, 10);
					uiSprite.animation = animations[3];
					// upgrade category icons; 65535 marks a category the car does not have
					for (int i = 0; i < 8; i++) {
						// Each car row block is cat * 4 + 1 + slot. Column 0 is the text id (65535
						// when the slot does not exist) and column 1 is the price in thousands.
						// The owned bit is cat * 4 + slot in unlockedUpgrades, so category 2 slot
						// 3 uses row 12 and bit 11.
						if (i == cursor) {
							uiSprite.palette = 0;
						} else if (carData[raceSettings[0]][i * 4 + 1 + 0][0] != 65535) {
							uiSprite.palette = 1;
						} else {
							uiSprite.palette = 2;
						}
						uiSprite.setAnimation(4 + i);
						uiSprite.draw(11 + i * 35, 125);
					}
					drawImage(menuImages[cursor], 40, 153, 6);
					uiSprite.palette = 0;
					uiSprite.setAnimation(0);
					uiSprite.draw(40 - fontMetrics[0][2], 154);
					uiSprite.setAnimation(1);
					uiSprite.draw(40 + menuImages[cursor].getWidth() + fontMetrics[0][2], 154);
					// The upgrade entries are built only when slot 9 is empty, and building stops
					// at the first missing slot. A category with fewer than 4 upgrades leaves the
					// later images null, which also ends the draw loop below.
					if (menuImages[9] == null && carData[raceSettings[0]][cursor * 4 + 1 + 0][0] != 65535) {
						fontSprite.animation = animations[1];
						fontSprite.palette = 0;
						int textIndex;
						for (int i = 9; i < 13
								&& (textIndex = carData[raceSettings[0]][cursor * 4 + 1 + i - 9][0]) != 65535; i++) {
							int car = raceSettings[0];
							if ((unlockedUpgrades[car] & 1 << cursor * 4 + (i - 9)) != 0) {
								menuImages[i] = renderTextImage(texts[textIndex], 1, 20);
							} else {
								// A price of 25 in the table is shown as 25000.
								int price = carData[raceSettings[0]][cursor * 4 + 1 + i - 9][1] * 1000;
								String priceText = "";
								try {
									priceText = new StringBuffer().append(new String(texts[101], "ISO8859_1")).append(" ")
											.append(price).append(" $").toString();
								} catch (Exception ex) {}
								menuImages[i] = createTextImage(priceText, 1, 20);
							}
						}
						for (int i = 1; i <= 4; i++) {
							resetScroll(i);
						}
						System.gc();
						freeMemory = Runtime.getRuntime().freeMemory();
						memoryDelta = lastFreeMemory - freeMemory;
						lastFreeMemory = freeMemory;
						System.out.println(new StringBuffer().append("after sub entries rebuild: ").append(formatKb(freeMemory))
								.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
					}
				}
				setClipRegion(0, 0, 352, 416);
				drawTiled(menuImages[8], 40, 9, 6, 0);
				if (runningFrmDelay < 1) {
					graphics.setColor(16095010);
					fillClippedRect(23, 176 + (fontMetrics[1][1] + 6) * selectedSubOption, menuImages[9 + selectedSubOption].getWidth() + 2,
							menuImages[9 + selectedSubOption].getHeight() - 1);
				}
				for (int i = 0; i < 4 && menuImages[9 + i] != null; i++) {
					if (runningFrmDelay >= 0 || (frameCounter & 2) == 0
							|| (newUpgradesMask[raceSettings[0]] & 1 << cursor * 4 + i) == 0) {
						drawTiled(menuImages[9 + i], 24 + computeScrollOffset(i), 174 + (fontMetrics[1][1] + 6) * i, 20, i + 1);
					}
				}
				if (runningFrmDelay == 10 || fullRedraw || needRedrawSub) {
					if (labels[0] == null) {
						fillCarStatsText(raceSettings[0]);
						fontSprite.animation = animations[1];
						fontSprite.palette = 0;
						for (int i = 17; i < 21; i++) {
							menuImages[i] = createTextImage(labels[0 + i - 17], 1, 20);
						}
						System.gc();
						freeMemory = Runtime.getRuntime().freeMemory();
						memoryDelta = lastFreeMemory - freeMemory;
						lastFreeMemory = freeMemory;
						System.out.println(new StringBuffer().append("after properties rebuild: ").append(formatKb(freeMemory))
								.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
					}
					for (int i = 0; i < 4; i++) {
						// Each label and value pair is centred on x = 132. With a 60 px label, a
						// gap of 6 and a 40 px value, the label starts at 132 - 53 = 79.
						drawImage(menuImages[13 + i],
								82 - (menuImages[13 + i].getWidth() + fontMetrics[0][2] + menuImages[17 + i].getWidth() >> 1) + 50,
								250 + (fontMetrics[1][1] + 6) * i, 20);
						drawImage(menuImages[17 + i],
								82 - (menuImages[13 + i].getWidth() + fontMetrics[0][2] + menuImages[17 + i].getWidth() >> 1) + 50
								+ menuImages[13 + i].getWidth() + fontMetrics[0][2], 250 + (fontMetrics[1][1] + 6) * i, 20);
					}
					drawImage(menuImages[21], 352, 340, 24);
				}
				needRedrawSub = false;
				// Input is ignored until runningFrmDelay reaches -1. That is the 11 frames (values
				// 10 down to 0) after a category change, while the highlight bar is also hidden.
				if (runningFrmDelay >= 0) {
					break;
				}
				if ((~currentKeys & previousKeys & 0x804) == 0 && (~currentKeys & previousKeys & 0x2008) == 0
						&& (~currentKeys & previousKeys & 0x1010) == 0) {
					if ((~currentKeys & previousKeys & 0x201) == 0 && (~currentKeys & previousKeys & 0x8002) == 0) {
						if ((~currentKeys & previousKeys & 0x201000) != 0) {
							if (menuStack[menuStackDepth - 1] == 16) {
								screenState = 44;
								packUpgradeLevels();
								pushMenuState();
								requestSound(4, 1);
							}
							break;
						}
						if ((~currentKeys & previousKeys & 0x500000) != 0) {
							packUpgradeLevels();
							popMenuState();
							requestSound(4, 1);
						}
						break;
					}
					int car = raceSettings[0];
					// step to the previous or next unlocked upgrade of the category
					pick: {
						// Stepping back goes to the previous slot when it is owned. Otherwise it
						// wraps to the highest slot, scanning down from 3 for one that exists and
						// is owned. break pick skips the plain decrement.
						if ((~currentKeys & previousKeys & 0x201) != 0) {
							if (selectedSubOption <= 0 || (unlockedUpgrades[car] & 1 << cursor * 4 + selectedSubOption - 1) == 0) {
								selectedSubOption = 3;
								while (true) {
									if (carData[raceSettings[0]][cursor * 4 + 1 + selectedSubOption][0] != 65535
											&& (unlockedUpgrades[car] & 1 << cursor * 4 + selectedSubOption) != 0) {
										break pick;
									}
									selectedSubOption--;
								}
							}
							selectedSubOption--;
						} else {
							if ((~currentKeys & previousKeys & 0x8002) == 0) {
								break;
							}
							// Stepping forward takes the next slot only if it exists and is owned;
							// otherwise it wraps to slot 0, which is not checked.
							if (selectedSubOption < 3 && carData[raceSettings[0]][cursor * 4 + 1 + selectedSubOption + 1][0] != 65535
									&& (unlockedUpgrades[car] & 1 << cursor * 4 + selectedSubOption + 1) != 0) {
								selectedSubOption++;
							} else {
								selectedSubOption = 0;
							}
						}
					}
					// This stores the choice for the category. Slot 0 of categories 2 and 3 needs
					// no extra pack, so their packs are indexed slot - 1.
					raceSettings[4 + cursor] = selectedSubOption;
					newUpgradesMask[car] &= ~(1 << cursor * 4 + selectedSubOption);
					if (cursor == 0) {
						loadImageFromHdpBuffer(carPackIds[car][0], selectedSubOption, 1);
					} else if (cursor == 2 && selectedSubOption != 0) {
						loadImageFromHdpBuffer(carPackIds[car][3], selectedSubOption - 1, 1);
					} else if (cursor == 3 && selectedSubOption != 0) {
						loadImageFromHdpBuffer(carPackIds[car][2], selectedSubOption - 1, 1);
					}
					needRedrawSub = true;
					for (int i = 0; i < labels.length; i++) {
						labels[i] = null;
					}
					System.gc();
					break;
				}
				if ((~currentKeys & previousKeys & 0x804) != 0) {
					cursor = cursor == 0 ? 7 : cursor - 1;
					// Categories whose first slot is 65535 are skipped in both directions.
					while (carData[raceSettings[0]][cursor * 4 + 1 + 0][0] == 65535) {
						cursor = cursor == 0 ? 7 : cursor - 1;
					}
				} else {
					cursor = cursor == 7 ? 0 : cursor + 1;
					while (carData[raceSettings[0]][cursor * 4 + 1 + 0][0] == 65535) {
						cursor = cursor == 7 ? 0 : cursor + 1;
					}
				}
				selectedSubOption = raceSettings[4 + cursor];
				runningFrmDelay = 11;
				for (int i = 0; i < labels.length; i++) {
					labels[i] = null;
				}
				// Clearing slots 9 to 12 makes the next frame rebuild the entries for the new
				// category.
				for (int i = 9; i < 13; i++) {
					menuImages[i] = null;
				}
				System.gc();
				break;
			case 20:
				{
					menuImages = new Image[41];
					for (int i = 0; i < 8; i++) {
						if (i < unlockedTracks) {
							fontSprite.animation = animations[0];
							fontSprite.palette = 0;
						} else {
							fontSprite.animation = animations[0];
							fontSprite.palette = 1;
						}
						int textIndex = 127 + i;
						if (i < unlockedTracks) {
							menuImages[i] = renderTextImage(texts[textIndex], 0, 20);
						} else {
							String lockedText = "";
							try {
								lockedText = new StringBuffer().append("^ ").append(new String(texts[textIndex], "ISO8859_1"))
										.toString();
							} catch (Exception ex) {}
							menuImages[i] = createTextImage(lockedText, 0, 20);
						}
					}
					fontSprite.animation = animations[0];
					fontSprite.palette = 2;
					for (int i = 8; i < 16; i++) {
						menuImages[i] = renderTextImage(texts[127 + i - 8], 0, 20);
					}
					fontSprite.animation = animations[0];
					fontSprite.palette = 2;
					for (int i = 16; i < 24; i++) {
						menuImages[i] = renderTextImage(texts[135 + i - 16], 0, 20);
					}
					fontSprite.animation = animations[1];
					fontSprite.palette = 0;
					for (int i = 24; i < 32; i++) {
						int textIndex;
						if (metricUnits) {
							textIndex = 143 + i - 24;
						} else {
							textIndex = 151 + i - 24;
						}
						String lengthText = "";
						try {
							if (languageCodes[languageIdx] == "FR") {
								lengthText = new StringBuffer().append(new String(texts[160], "ISO8859_1")).append(" : ")
										.append(new String(texts[textIndex], "ISO8859_1")).toString();
							} else {
								lengthText = new StringBuffer().append(new String(texts[160], "ISO8859_1")).append(": ")
										.append(new String(texts[textIndex], "ISO8859_1")).toString();
							}
						} catch (Exception ex) {}
						menuImages[i] = createTextImage(lengthText, 1, 20);
					}
					fontSprite.animation = animations[1];
					fontSprite.palette = 0;
					for (int i = 32; i < 40; i++) {
						int textIndex = 88 + trackDifficulty[i - 32];
						String difficultyText = "";
						try {
							if (languageCodes[languageIdx] == "FR") {
								difficultyText = new StringBuffer().append(new String(texts[159], "ISO8859_1")).append(" : ")
										.append(new String(texts[textIndex], "ISO8859_1")).toString();
							} else {
								difficultyText = new StringBuffer().append(new String(texts[159], "ISO8859_1")).append(": ")
										.append(new String(texts[textIndex], "ISO8859_1")).toString();
							}
						} catch (Exception ex) {}
						menuImages[i] = createTextImage(difficultyText, 1, 20);
					}
					fontSprite.animation = animations[2];
					fontSprite.palette = 0;
					menuImages[40] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
					loadImageFromHdpBuffer(44, 0, 1);
					refreshMenu();
					screenState = 21;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after track menu init: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
				}
			case 21:
				{
					setClipRegion(0, 0, 352, 416);
					if (runningFrmDelay <= 0 || runningFrmDelay == 10 || fullRedraw) {
						graphics.setColor(0);
						fillClippedRect(0, 0, 352, 8);
						fillClippedRect(0, 191, 352, 13);
						drawBackground(176, 13);
						drawHeaderLine(0, 363);
						drawSoftKeys(91, 95);
						drawHeaderLine(0, 9);
						drawHeaderLine(0, 73);
						drawHeaderLine(0, 312);
						drawHeaderLine(0, 342);
					}
					if (runningFrmDelay <= 0) {
						drawImage(images[4 + cursor][0], 0, 11, 20);
					} else {
						// slide the track previews while switching tracks
						setClipRegion(0, 11, 352, 62);
						int scrollY;
						int upperPack;
						int lowerPack;
						if (scrollUp) {
							// The slide runs over runningFrmDelay 11 down to 0. At 10 the offset
							// is 10 * 62 / 11 = 56 px, at 5 it is 28. Moving up, the offset
							// shrinks towards 0; moving down, it grows towards 62.
							scrollY = runningFrmDelay * 62 / 11;
							upperPack = 4 + (cursor == 7 ? 0 : cursor + 1);
							lowerPack = 4 + cursor;
						} else {
							scrollY = 62 - runningFrmDelay * 62 / 11;
							upperPack = 4 + cursor;
							lowerPack = 4 + (cursor == 0 ? 7 : cursor - 1);
						}
						// At the same y, anchor 36 (Graphics.BOTTOM | Graphics.LEFT) puts the
						// upper preview directly above the lower one drawn with 20 (TOP | LEFT).
						drawImage(images[upperPack][0], 0, 11 + scrollY, 36);
						drawImage(images[lowerPack][0], 0, 11 + scrollY, 20);
						setClipRegion(0, 0, 352, 416);
					}
					drawImage(menuImages[16 + cursor], 348, 72, 10);
					if (runningFrmDelay <= 0 || runningFrmDelay == 10 || fullRedraw) {
						drawSelectionRow(18, 110, fontMetrics[0][1] + 2 + 5 + 5, cursor < unlockedTracks);
						drawImage(menuImages[40], 352, 344, 24);
						drawImage(menuImages[32 + cursor], 6, 318, 20);
						drawImage(menuImages[24 + cursor], 146, 318, 20);
						if ((newTracksMask & 1 << cursor) != 0) {
							newTracksMask &= ~(1 << cursor);
						}
						for (int i = 0; i < 8; i++) {
							int imageIndex = i == cursor && i < unlockedTracks ? i + 8 : i;
							if ((newTracksMask & 1 << i) != 0 && (frameCounter & 2) != 0) {
								uiSprite.animation = animations[3];
								uiSprite.setAnimation(14);
								uiSprite.draw(15, 110 + (fontMetrics[0][1] + 2 + 10) * i);
							}
							drawImage(menuImages[imageIndex], 29 - (i < unlockedTracks ? 0 : 9), 112 + (fontMetrics[0][1] + 2 + 5 + 5) * i, 6);
						}
						if (cursor < unlockedTracks) {
							uiSprite.animation = animations[3];
							uiSprite.setAnimation(15 + cursor);
							uiSprite.draw(255, 180);
						}
					}
					int previousTrack = cursor;
					int menuResult;
					// Locked tracks can be highlighted but not chosen.
					if ((menuResult = handleMenuInput(8, 3)) > 0 && cursor < unlockedTracks) {
						raceSettings[1] = cursor;
						if (raceSettings[2] == 3) {
							screenState = 44;
						} else {
							screenState = 14;
						}
						newTracksMask &= ~(1 << cursor);
						pushMenuState();
						break;
					}
					if (menuResult < 0) {
						unloadImage(44 + previousTrack);
						System.gc();
						popMenuState();
						break;
					}
					if ((~currentKeys & previousKeys & 0x201) == 0 && (~currentKeys & previousKeys & 0x8002) == 0) {
						break;
					}
					runningFrmDelay = 11;
					// Only the highlighted track's preview pack stays loaded: the old one is
					// dropped before the new one is loaded.
					unloadImage(44 + previousTrack);
					loadImageFromHdpBuffer(44 + cursor, 0, 1);
					System.gc();
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after track images creation: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
					if ((~currentKeys & previousKeys & 0x201) != 0) {
						scrollUp = true;
						break;
					}
					scrollUp = false;
					break;
				}
			case 22:
				{
					menuImages = new Image[7];
					fontSprite.animation = animations[0];
					fontSprite.palette = 0;
					for (int i = 0; i < 3; i++) {
						String betText = new StringBuffer().append("").append(betAmounts[i]).append(" $").toString();
						menuImages[i] = createTextImage(betText, 0, 20);
					}
					fontSprite.animation = animations[0];
					fontSprite.palette = 2;
					int i;
					for (i = 3; i < 6; i++) {
						String betText = new StringBuffer().append("").append(betAmounts[i - 3]).append(" $").toString();
						menuImages[i] = createTextImage(betText, 0, 20);
					}
					fontSprite.animation = animations[0];
					fontSprite.palette = 0;
					// After the loops i is 6, the slot for the title image.
					menuImages[i] = renderTextImage(texts[43], 0, 20);
					refreshMenu();
					screenState = 23;
					runningFrmDelay = 11;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after bet menu init: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
				}
			case 23:
				{
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 5);
					fillClippedRect(0, 181, 352, 24);
					drawBackground(176, 10);
					drawHeaderLine(0, 363);
					drawSoftKeys(91, 95);
					if (runningFrmDelay < 1) {
						drawSelectionRow(27, 110, fontMetrics[0][1] + 2 + 12, true);
					}
					drawImage(menuImages[6], 176, 71, 17);
					for (int i = 0; i < 3; i++) {
						int imageIndex = i == cursor ? i + 3 : i;
						drawImage(menuImages[imageIndex], 38 + computeScrollOffset(i), 112 + (fontMetrics[0][1] + 2 + 12) * i, 6);
					}
					int menuResult;
					if ((menuResult = handleMenuInput(3, 3)) > 0) {
						screenState = 14;
						// This stores the bet index for the prize lookup when the race ends.
						raceSettings[3] = cursor;
						pushMenuState();
						break;
					}
					if (menuResult < 0) {
						popMenuState();
					}
					break;
				}
			case 24:
				menuImages = new Image[38];
				fontSprite.animation = animations[0];
				fontSprite.palette = 0;
				for (int i = 0; i < 19; i++) {
					menuImages[i] = renderTextImage(texts[14 + i], 0, 20);
				}
				fontSprite.animation = animations[0];
				fontSprite.palette = 2;
				for (int i = 19; i < 38; i++) {
					menuImages[i] = renderTextImage(texts[14 + i - 19], 0, 20);
				}
				refreshMenu();
				screenState = 25;
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after options menu init: ").append(formatKb(freeMemory))
						.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
			case 25:
				{
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 5);
					fillClippedRect(0, 181, 352, 24);
					drawBackground(176, 10);
					drawHeaderLine(0, 363);
					drawSoftKeys(91, 95);
					drawSelectionRow(9, 92, fontMetrics[0][1] + 2 + 12, false);
					for (int i = 0; i < 4; i++) {
						int imageIndex = i == cursor ? i + 19 : i;
						drawImage(menuImages[imageIndex], 20, 94 + (fontMetrics[0][1] + 2 + 12) * i, 6);
						switch (i) {
							case 0:
								// Value images: units at 10/11, volume 6..9, vibration 4/5 and
								// language 13..17, each shifted by 19 when the row is selected.
								// Volume 2 unselected uses image 8.
								imageIndex = (i == cursor ? 29 : 10) + (metricUnits ? 0 : 1);
								break;
							case 1:
								imageIndex = (i == cursor ? 25 : 6) + soundVolume;
								break;
							case 2:
								imageIndex = (i == cursor ? 23 : 4) + (vibrateEnabled ? 1 : 0);
								break;
							case 3:
								imageIndex = (i == cursor ? 32 : 13) + languageIdx;
								break;
							default:
								break;
						}
						if (i != cursor) {
							drawImage(menuImages[imageIndex], 332, 92 + (fontMetrics[0][1] + 2 + 12) * i, 10);
						} else {
							// selected value between left and right arrows
							uiSprite.animation = animations[3];
							uiSprite.setAnimation(1);
							uiSprite.draw(330, 96 + (fontMetrics[0][1] + 2 + 12) * i);
							uiSprite.setFrame(0);
							int valueX = 332 - (uiSprite.width - fontMetrics[0][2]);
							drawImage(menuImages[imageIndex], valueX, 92 + (fontMetrics[0][1] + 2 + 12) * i, 10);
							int arrowX = valueX - (menuImages[imageIndex].getWidth() + fontMetrics[0][2]);
							uiSprite.setAnimation(0);
							uiSprite.draw(arrowX + 2 - 6, 96 + (fontMetrics[0][1] + 2 + 12) * i);
						}
					}
					int menuResult;
					// Leaving the options writes the settings with saveProfile(true).
					if ((menuResult = handleMenuInput(4, 2)) < 0) {
						popMenuState();
						saveProfile(true);
						break;
					}
					if (menuResult <= 0 && (~currentKeys & previousKeys & 0x804) == 0 && (~currentKeys & previousKeys & 0x2008) == 0) {
						break;
					}
					switch (cursor) {
						case 0:
							metricUnits = !metricUnits;
							break screen;
						case 1:
							{
								int previousVolume = soundVolume;
								if ((~currentKeys & previousKeys & 0x804) != 0) {
									soundVolume = soundVolume == 0 ? 3 : soundVolume - 1;
								} else {
									soundVolume = soundVolume == 3 ? 0 : soundVolume + 1;
								}
								// Sound is stopped only when the volume really changed. The menu
								// music then restarts on its own after the silent-frame delay.
								if (previousVolume != soundVolume) {
									stopAllSounds();
								}
								break screen;
							}
						case 2:
							vibrateEnabled = !vibrateEnabled;
							if (vibrateEnabled) {
								Display.getDisplay(GloftASP2.instance).vibrate(400);
							}
							break screen;
						case 3:
							if ((~currentKeys & previousKeys & 0x804) != 0) {
								languageIdx = languageIdx == 0 ? 4 : languageIdx - 1;
							} else {
								languageIdx = languageIdx == 4 ? 0 : languageIdx + 1;
							}
							setLanguage(languageCodes[languageIdx]);
							texts = loadTexts(0);
							loadFonts();
							renderPriceLabels();
							// Going back to state 24 re-renders every option image in the newly
							// loaded language.
							screenState = 24;
							break screen;
						default:
							break screen;
					}
				}
			case 26:
			case 30:
			case 32:
				{
					cursor = 0;
					menuStackDepth = 0;
					menuStack[menuStackDepth] = screenState;
					menuImages = new Image[32];
					fontSprite.animation = animations[0];
					fontSprite.palette = 0;
					menuImages[0] = renderTextImage(texts[53], 0, 20);
					menuImages[2] = renderTextImage(texts[56], 0, 20);
					footerX = Math.max(174, menuImages[2].getWidth());
					// Only states 26 and 30 show the rank; state 32 uses a fixed text.
					if (screenState != 32) {
						int rank = raceResults[22];
						fontSprite.animation = animations[1];
						fontSprite.palette = 2;
						try {
							menuImages[1] = createTextImage(new StringBuffer().append(new String(texts[54], "ISO8859_1")).append(" ")
									.append(new String(texts[77 + rank], "ISO8859_1")).toString(), 1, 20);
						} catch (Exception ex) {}
					} else {
						fontSprite.animation = animations[1];
						fontSprite.palette = 2;
						menuImages[1] = renderTextImage(texts[59], 1, 20);
					}
					fontSprite.animation = animations[2];
					fontSprite.palette = 0;
					menuImages[3] = createTextImage(new String(new StringBuffer().append(raceResults[23]).append(" $").toString()), 2, 20);
					fontSprite.animation = animations[1];
					fontSprite.palette = 0;
					// result lines with a count and an amount
					for (int i = 0; i < 8; i++) {
						// Line k uses images 4 + 2k for its label and 5 + 2k for its amount. Only
						// lines with a non-zero count are built, so missing lines stay null and
						// are skipped when browsing.
						if (raceResults[i * 2] != 0) {
							int textIndex;
							if (screenState == 32 && i == 0) {
								textIndex = 74;
							} else if (screenState == 32 && i == 5) {
								textIndex = 75;
							} else {
								textIndex = 60 + i;
							}
							String line = "";
							try {
								if (languageCodes[languageIdx] == "FR") {
									line = new StringBuffer().append(new String(texts[textIndex], "ISO8859_1")).append(" X ")
											.append(raceResults[i * 2]).append(" :").toString();
								} else {
									line = new StringBuffer().append(new String(texts[textIndex], "ISO8859_1")).append(" X ")
											.append(raceResults[i * 2]).append(":").toString();
								}
							} catch (Exception ex) {}
							menuImages[4 + i * 2] = createTextImage(line, 1, 20);
							menuImages[4 + i * 2 + 1] = createTextImage(new StringBuffer().append(raceResults[i * 2 + 1]).append(" $").toString(),
									1, 20);
						}
					}
					// result lines with an amount only
					for (int i = 8; i < 13; i++) {
						if (raceResults[16 + (i - 8)] != 0) {
							int textIndex;
							if (screenState == 32 && i == 12) {
								textIndex = 76;
							} else {
								textIndex = 68 + i - 8;
							}
							String line = "";
							try {
								if (languageCodes[languageIdx] == "FR") {
									line = new StringBuffer().append(new String(texts[textIndex], "ISO8859_1")).append(" :")
											.toString();
								} else {
									line = new StringBuffer().append(new String(texts[textIndex], "ISO8859_1")).append(":")
											.toString();
								}
							} catch (Exception ex) {}
							menuImages[4 + i * 2] = createTextImage(line, 1, 20);
							menuImages[4 + i * 2 + 1] = createTextImage(new StringBuffer().append(raceResults[16 + i - 8]).append(" $").toString(),
									1, 20);
						}
					}
					if (raceResults[21] != 0) {
						String line = "";
						try {
							if (languageCodes[languageIdx] == "FR") {
								line = new StringBuffer().append(new String(texts[73], "ISO8859_1")).append(" :")
										.toString();
							} else {
								line = new StringBuffer().append(new String(texts[73], "ISO8859_1")).append(":").toString();
							}
						} catch (Exception ex) {}
						menuImages[30] = createTextImage(line, 1, 20);
						menuImages[31] = createTextImage(new StringBuffer().append("-").append(raceResults[21]).append(" $").toString(), 1, 20);
					}
					System.gc();
					if (screenState == 30) {
						menuImages[4] = null;
						menuImages[5] = null;
					}
					while (menuImages[4 + cursor * 2] == null) {
						cursor = cursor == 13 ? 0 : cursor + 1;
					}
					resultPicture = randomRange(0, 2);
					loadImageFromHdpBuffer(1, 1, 1);
					System.gc();
					loadImageFromHdpBuffer(52 + resultPicture, 0, 1);
					System.gc();
					if (screenState != 32) {
						loadCarPartImages();
						System.gc();
					} else {
						loadImageFromHdpBuffer(111, 0, 1);
						System.gc();
					}
					refreshMenu();
					if (screenState == 26) {
						screenState = 27;
					} else if (screenState == 30) {
						screenState = 31;
					} else if (screenState == 32) {
						screenState = 33;
					}
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after congratulation init: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
				}
			case 27:
			case 31:
			case 33:
				setClipRegion(0, 0, 352, 416);
				drawBackground(176, -4);
				uiSprite.animation = animations[4];
				uiSprite.setAnimation(2 + resultPicture);
				uiSprite.draw(176, 186);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 55);
				fillClippedRect(0, 310, 352, 80);
				drawHeaderLine(0, 366);
				drawSoftKeys(-1, 92);
				drawHeaderLine(0, 55);
				drawHeaderLine(0, 243);
				drawHeaderLine(0, 312);
				drawHeaderLine(0, 342);
				graphics.setColor(2894892);
				fillClippedRect(0, 245, 352, 67);
				drawImage(menuImages[0], 176, 1, 17);
				drawImage(menuImages[1], 176, 26, 17);
				// This centres the money label and amount with a 4 px gap. Widths 200 and 80 give
				// footerX 34, with the amount right-aligned at 318.
				footerX = 352 - menuImages[2].getWidth() - menuImages[3].getWidth() - 4 >> 1;
				if (screenState == 31) {
					drawImage(menuImages[2], footerX, 369, 6);
					drawImage(menuImages[3], 352 - footerX, 376, 10);
				} else {
					drawImage(menuImages[2], footerX, 348, 6);
					drawImage(menuImages[3], 352 - footerX, 355, 10);
				}
				if (screenState != 33) {
					drawCarSprite(raceSettings[0], 176, 266);
				} else {
					uiSprite.animation = animations[41];
					uiSprite.setAnimation(1);
					uiSprite.draw(176, 266);
				}
				uiSprite.animation = animations[3];
				uiSprite.setAnimation(0);
				uiSprite.draw(9, 328);
				uiSprite.setAnimation(1);
				uiSprite.draw(343, 328);
				if (screenState == 31) {
					drawImage(menuImages[4 + cursor * 2], 15, 345, 6);
					drawImage(menuImages[4 + cursor * 2 + 1], 337, 345, 10);
				} else {
					drawImage(menuImages[4 + cursor * 2], 15, 328, 6);
					drawImage(menuImages[4 + cursor * 2 + 1], 337, 328, 10);
				}
				if ((~currentKeys & previousKeys & 0x804) != 0) {
					cursor = cursor == 0 ? 13 : cursor - 1;
					while (menuImages[4 + cursor * 2] == null) {
						cursor = cursor == 0 ? 13 : cursor - 1;
					}
					break;
				}
				if ((~currentKeys & previousKeys & 0x2008) != 0) {
					cursor = cursor == 13 ? 0 : cursor + 1;
					while (menuImages[4 + cursor * 2] == null) {
						cursor = cursor == 13 ? 0 : cursor + 1;
					}
					break;
				}
				if ((~currentKeys & previousKeys & 0x1010) == 0 && (~currentKeys & previousKeys & 0x201000) == 0) {
					break;
				}
				// nothing unlocked: back to the menus
				if (raceResults[24] == 0 && raceResults[26] == 0 && raceResults[27] == 0 && raceResults[25] == 0) {
					// With nothing unlocked, the flow returns to the main menu. After a normal
					// arcade race the arcade menu is pushed on top of it.
					uiSprite.frameCache = null;
					uiSprite.animation = null;
					unloadImage(54 + raceSettings[0] * 2);
					unloadImage(52 + resultPicture);
					unloadImage(111);
					screenState = 10;
					pushMenuState();
					menuStackDepth = 0;
					menuStack[menuStackDepth] = screenState;
					menuStackSelection[menuStackDepth] = 0;
					if (raceSettings[2] == 0 && !quickRace) {
						screenState = 12;
						pushMenuState();
					}
					break;
				}
				// Otherwise the unlock screen comes next, as the only entry of the menu stack.
				screenState = 34;
				pushMenuState();
				menuStackDepth = 0;
				menuStack[menuStackDepth] = screenState;
				menuStackSelection[menuStackDepth] = 0;
				break;
			case 28:
				{
					cursor = 0;
					menuStackDepth = 0;
					menuStack[menuStackDepth] = screenState;
					menuImages = new Image[5];
					fontSprite.animation = animations[0];
					fontSprite.palette = 0;
					menuImages[0] = renderTextImage(texts[53], 0, 20);
					menuImages[2] = renderTextImage(texts[57], 0, 20);
					menuImages[4] = renderTextImage(texts[58], 0, 20);
					int rank = raceResults[22];
					fontSprite.animation = animations[1];
					fontSprite.palette = 2;
					try {
						menuImages[1] = createTextImage(new StringBuffer().append(new String(texts[54], "ISO8859_1")).append(" ")
								.append(new String(texts[77 + rank], "ISO8859_1")).toString(), 1, 20);
					} catch (Exception ex) {}
					fontSprite.animation = animations[2];
					fontSprite.palette = 0;
					menuImages[3] = createTextImage(new String(new StringBuffer().append(raceResults[23]).append(" $").toString()), 2, 20);
					resultPicture = randomRange(0, 2);
					loadImageFromHdpBuffer(1, 1, 1);
					System.gc();
					loadImageFromHdpBuffer(52 + resultPicture, 0, 1);
					System.gc();
					loadCarPartImages();
					System.gc();
					refreshMenu();
					screenState = 29;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after duel mode finish init: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
				}
			case 29:
				setClipRegion(0, 0, 352, 416);
				drawBackground(176, -4);
				uiSprite.animation = animations[4];
				uiSprite.setAnimation(2 + resultPicture);
				uiSprite.draw(176, 186);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 55);
				fillClippedRect(0, 310, 352, 80);
				drawHeaderLine(0, 363);
				drawSoftKeys(-1, 92);
				drawHeaderLine(0, 55);
				drawHeaderLine(0, 243);
				drawHeaderLine(0, 312);
				drawHeaderLine(0, 341);
				graphics.setColor(2894892);
				fillClippedRect(0, 245, 352, 67);
				drawImage(menuImages[0], 176, 1, 17);
				drawImage(menuImages[1], 176, 26, 17);
				drawImage(menuImages[2], 174, 343, 10);
				drawImage(menuImages[3], 178, 353, 6);
				drawImage(menuImages[4], 176, 157, 17);
				drawCarSprite(raceSettings[0], 176, 266);
				if ((~currentKeys & previousKeys & 0x1010) == 0 && (~currentKeys & previousKeys & 0x201000) == 0) {
					break;
				}
				if (raceResults[24] == 0 && raceResults[26] == 0 && raceResults[27] == 0 && raceResults[25] == 0) {
					uiSprite.frameCache = null;
					uiSprite.animation = null;
					unloadImage(54 + raceSettings[0] * 2);
					unloadImage(52 + resultPicture);
					screenState = 10;
					pushMenuState();
					menuStackDepth = 0;
					menuStack[menuStackDepth] = screenState;
					menuStackSelection[menuStackDepth] = 0;
					if (raceSettings[2] == 0 && !quickRace) {
						screenState = 12;
						pushMenuState();
					}
					break;
				}
				screenState = 34;
				pushMenuState();
				menuStackDepth = 0;
				menuStack[menuStackDepth] = screenState;
				menuStackSelection[menuStackDepth] = 0;
				break;
			case 34:
				menuImages = new Image[7];
				fontSprite.animation = animations[0];
				fontSprite.palette = 0;
				menuImages[0] = renderTextImage(texts[53], 0, 20);
				menuImages[1] = renderTextImage(texts[55], 0, 20);
				fontSprite.animation = animations[2];
				fontSprite.palette = 0;
				menuImages[2] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
				footerX = 352 - menuImages[1].getWidth() - menuImages[2].getWidth() - 4 >> 1;
				fontSprite.animation = animations[0];
				fontSprite.palette = 2;
				for (int i = 0; i < 4; i++) {
					int unlockCount;
					if ((unlockCount = raceResults[24 + i]) != 0) {
						String line = new StringBuffer().append("").append(unlockCount).append(" ").toString();
						try {
							// Unlock lines use texts 80 to 83 for a count of one and 84 to 87 for
							// larger counts.
							if (unlockCount > 1) {
								line = new StringBuffer().append(line).append(new String(texts[84 + i], "ISO8859_1"))
										.toString();
							} else {
								line = new StringBuffer().append(line).append(new String(texts[80 + i], "ISO8859_1"))
										.toString();
							}
						} catch (Exception ex) {}
						menuImages[3 + i] = createTextImage(line, 0, 20);
					}
				}
				// States 34 and 35 are excluded from the music restart so this jingle can finish.
				requestSound(2, 1);
				refreshMenu();
				screenState = 35;
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after unlocked screen init: ").append(formatKb(freeMemory))
						.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
			case 35:
				setClipRegion(0, 0, 352, 416);
				drawBackground(176, -14);
				uiSprite.animation = animations[4];
				uiSprite.setAnimation(2 + resultPicture);
				uiSprite.draw(176, 176);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 39);
				fillClippedRect(0, 310, 352, 80);
				drawHeaderLine(0, 363);
				drawSoftKeys(-1, 92);
				drawHeaderLine(0, 38);
				drawHeaderLine(0, 219);
				drawHeaderLine(0, 322);
				graphics.setColor(2894892);
				fillClippedRect(0, 220, 352, 102);
				drawImage(menuImages[0], 176, 1, 17);
				if ((frameCounter & 2) != 0) {
					int row = 0;
					for (int i = 0; i < 4; i++) {
						if (menuImages[3 + i] != null) {
							drawImage(menuImages[3 + i], 176, 262 + (fontMetrics[0][1] + 2) * row, 3);
							row++;
						}
					}
				}
				drawImage(menuImages[1], footerX, 345, 6);
				drawImage(menuImages[2], 352 - footerX, 352, 10);
				if ((~currentKeys & previousKeys & 0x1010) == 0 && (~currentKeys & previousKeys & 0x201000) == 0) {
					break;
				}
				requestSound(4, 1);
				uiSprite.frameCache = null;
				uiSprite.animation = null;
				unloadImage(54 + raceSettings[0] * 2);
				unloadImage(52 + resultPicture);
				unloadImage(111);
				screenState = 10;
				pushMenuState();
				menuStackDepth = 0;
				menuStack[menuStackDepth] = screenState;
				menuStackSelection[menuStackDepth] = 0;
				if (raceSettings[2] == 0 && !quickRace) {
					screenState = 12;
					pushMenuState();
				}
				break;
			case 36:
				setClipRegion(0, 0, 352, 416);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 416);
				fontSprite.animation = animations[0];
				fontSprite.palette = 0;
				drawWrappedText(texts[0], 0, 176, 208, 17);
				drawProgressBar(176, 404, 0, 14);
				unloadMenu(false);
				loadingStage = 0;
				screenState = 37;
				break;
			case 37:
				if (fullRedraw) {
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 416);
					closeResourceStream();
					loadingStage = 0;
					unloadHelp();
				}
				// The help data loads in 14 steps, one per frame, with the progress bar drawn
				// after each.
				loadResourceGroup(loadingStage++);
				drawProgressBar(176, 404, loadingStage, 14);
				if (loadingStage == 14) {
					refreshMenu();
					screenState = 39;
					cursor = 0;
					runningFrmDelay = 2;
					helpSprite.animation = animations[17];
					helpSprite.setAnimation(32);
					// Marking the overlay done keeps it hidden on pages that have none.
					helpOverlaySprite.finished = true;
				}
				break;
			case 38:
				setClipRegion(0, 0, 352, 416);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 416);
				fontSprite.animation = animations[0];
				fontSprite.palette = 0;
				drawWrappedText(texts[0], 0, 176, 208, 17);
				unloadHelp();
				loadingStage = 0;
				// State 3 reloads the menu and lands on main menu entry 5, the one that opened
				// help.
				screenState = 3;
				break;
			case 39:
				setClipRegion(0, 0, 352, 416);
				if (runningFrmDelay == 1 || fullRedraw) {
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 5);
					fillClippedRect(0, 181, 352, 24);
					drawBackground(176, 10);
					drawHeaderLine(0, 363);
					drawSoftKeys(91, -1);
					drawHeaderLine(0, 107);
					drawHeaderLine(0, 203);
					fontSprite.animation = animations[1];
					fontSprite.palette = 0;
					byte[] helpText = wrapText(texts[34 + cursor], 1, 222, 184);
					System.out.print("string==");
					for (int i = 0; i < helpText.length; i++) {
						System.out.print(new StringBuffer().append("").append((char) helpText[i]).toString());
					}
					drawWrappedText(helpText, 1, 176, 240, 3);
				}
				setClipRegion(0, 109, 352, 94);
				graphics.setColor(6579300);
				fillClippedRect(0, 109, 352, 94);
				// restart the page animations once they have finished
				if (helpSprite.finished) {
					switch (cursor) {
						case 0:
							helpSprite.animation = animations[17];
							helpSprite.setAnimation(32);
							break;
						case 1:
							helpSprite.animation = animations[17];
							helpSprite.setAnimation(33);
							break;
						case 2:
							helpSprite.animation = animations[17];
							helpSprite.setAnimation(34);
							break;
						case 3:
							helpSprite.animation = animations[17];
							helpSprite.setAnimation(35);
							break;
						case 4:
							helpSprite.animation = animations[30];
							helpSprite.setAnimation(5);
							break;
						case 5:
							helpSprite.animation = animations[31];
							helpSprite.setAnimation(39);
							break;
						case 6:
							helpSprite.animation = animations[31];
							helpSprite.setAnimation(41);
							break;
						case 7:
							helpSprite.animation = animations[31];
							helpSprite.setAnimation(42);
							break;
						default:
							break;
					}
				}
				// Pages without an overlay case keep their overlay marked done, so nothing is
				// restarted for them.
				if (helpOverlaySprite.finished) {
					switch (cursor) {
						case 1:
							helpOverlaySprite.animation = animations[16];
							helpOverlaySprite.setAnimation(6);
							break;
						case 2:
							helpOverlaySprite.animation = animations[15];
							helpOverlaySprite.setAnimation(24);
							break;
						case 3:
							helpOverlaySprite.animation = animations[15];
							helpOverlaySprite.setAnimation(23);
							break;
						case 5:
							helpOverlaySprite.animation = animations[31];
							helpOverlaySprite.setAnimation(40);
							break;
						case 7:
							helpOverlaySprite.animation = animations[31];
							helpOverlaySprite.setAnimation(43);
							break;
						default:
							break;
					}
				}
				if (!helpSprite.finished) {
					helpSprite.draw(176, 164);
				}
				if (!helpOverlaySprite.finished) {
					helpOverlaySprite.draw(176, 164);
				}
				if (runningFrmDelay == 1 || fullRedraw) {
					setClipRegion(0, 0, 352, 416);
					uiSprite.animation = animations[3];
					if (cursor != 0) {
						uiSprite.setAnimation(0);
						uiSprite.draw(15, 242);
					}
					if (cursor != 8) {
						uiSprite.setAnimation(1);
						uiSprite.draw(337, 252);
					}
				}
				if ((~currentKeys & previousKeys & 0x804) == 0 && (~currentKeys & previousKeys & 0x2008) == 0) {
					if ((~currentKeys & previousKeys & 0x500000) != 0) {
						screenState = 38;
						requestSound(4, 1);
					}
					break;
				}
				// runningFrmDelay 2 becomes 1 on the next tick. That triggers one redraw of the
				// text and arrows for the new page.
				runningFrmDelay = 2;
				if ((~currentKeys & previousKeys & 0x804) != 0) {
					// The help pages 0 to 8 do not wrap.
					cursor = cursor == 0 ? 0 : cursor - 1;
				} else {
					cursor = cursor == 8 ? 8 : cursor + 1;
				}
				switch (cursor) {
					case 0:
						helpSprite.animation = animations[17];
						helpSprite.setAnimation(32);
						helpOverlaySprite.finished = true;
						break screen;
					case 1:
						helpSprite.animation = animations[17];
						helpSprite.setAnimation(33);
						helpOverlaySprite.animation = animations[16];
						helpOverlaySprite.setAnimation(6);
						break screen;
					case 2:
						helpSprite.animation = animations[17];
						helpSprite.setAnimation(34);
						helpOverlaySprite.animation = animations[15];
						helpOverlaySprite.setAnimation(24);
						break screen;
					case 3:
						helpSprite.animation = animations[17];
						helpSprite.setAnimation(35);
						helpOverlaySprite.animation = animations[15];
						helpOverlaySprite.setAnimation(23);
						break screen;
					case 4:
						helpSprite.animation = animations[30];
						helpSprite.setAnimation(5);
						helpOverlaySprite.finished = true;
						break screen;
					case 5:
						helpSprite.animation = animations[31];
						helpSprite.setAnimation(39);
						helpOverlaySprite.animation = animations[31];
						helpOverlaySprite.setAnimation(40);
						break screen;
					case 6:
						helpSprite.animation = animations[31];
						helpSprite.setAnimation(41);
						helpOverlaySprite.finished = true;
						break screen;
					case 7:
						helpSprite.animation = animations[31];
						helpSprite.setAnimation(42);
						helpOverlaySprite.animation = animations[31];
						helpOverlaySprite.setAnimation(43);
						break screen;
					case 8:
						helpSprite.animation = animations[15];
						helpSprite.setAnimation(25);
						helpOverlaySprite.finished = true;
						break screen;
					default:
						break screen;
				}
			case 40:
				{
					unloadTexts();
					System.gc();
					texts = loadTexts(1);
					int lineCount;
					// There are enough line slots to fill the 258 px window plus one: a 15 px font
					// gives 258 / 15 + 1 = 18.
					menuImages = new Image[lineCount = 258 / fontMetrics[1][1] + 1];
					trackInfo = new int[lineCount];
					loadingStage = 0;
					fontSprite.animation = animations[1];
					fontSprite.palette = 0;
					String[] paragraphs = new String[83];
					for (int i = 0; i < 83; i++) {
						try {
							if (i == 1) {
								paragraphs[i] = new StringBuffer().append(new String(texts[i], "ISO8859_1")).append(" ")
										.append(GloftASP2.instance.getAppProperty("MIDlet-Version")).toString();
							} else if (texts[i][0] != 10) {
								// A paragraph that starts with byte 10 becomes a blank line.
								// Paragraph 1 gets the MIDlet-Version application property
								// appended.
								paragraphs[i] = new String(wrapText(texts[i], 1, 342, 258), "ISO8859_1");
							} else {
								paragraphs[i] = null;
							}
						} catch (Exception ex) {}
					}
					int totalLines = 0;
					for (int i = 0; i < paragraphs.length; i++) {
						// Each paragraph counts one line plus one per newline. A paragraph ending
						// in a newline splits into one line fewer, so its last slot stays null and
						// shows as a blank line.
						int lines = 1;
						if (paragraphs[i] != null) {
							for (int ch = 0; ch < paragraphs[i].length(); ch++) {
								if ((byte) paragraphs[i].charAt(ch) == 10) {
									lines++;
								}
							}
						}
						totalLines += lines;
					}
					// split the credits into single lines
					labels = new String[totalLines];
					int lineIndex = 0;
					for (int i = 0; i < paragraphs.length; i++) {
						if (paragraphs[i] == null) {
							labels[lineIndex++] = null;
						} else {
							int start;
							int newline;
							for (start = 0; (newline = paragraphs[i].indexOf(10, start)) != -1; start = newline + 1) {
								labels[lineIndex++] = paragraphs[i].substring(start, newline);
							}
							if (start < paragraphs[i].length()) {
								labels[lineIndex++] = paragraphs[i].substring(start, paragraphs[i].length());
							}
						}
					}
					for (int i = 0; i < paragraphs.length; i++) {
						paragraphs[i] = null;
					}
					System.gc();
					for (int i = 0; i < menuImages.length; i++) {
						if (i == 0) {
							// 324 is the bottom of the 66..324 window, so the credits enter from
							// below.
							trackInfo[i] = 324;
						} else if (menuImages[i - 1] != null) {
							trackInfo[i] = trackInfo[i - 1] + menuImages[i - 1].getHeight() + 1;
						} else {
							trackInfo[i] = trackInfo[i - 1] + fontMetrics[1][1] + 1;
						}
						if (labels[loadingStage] != null) {
							menuImages[i] = createTextImage(labels[loadingStage], 1, 17);
						} else {
							menuImages[i] = null;
						}
						loadingStage++;
					}
					refreshMenu();
					screenState = 41;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after about menu init: ").append(formatKb(freeMemory))
							.append(" kb (-").append(formatKb(memoryDelta)).append(")").toString());
				}
			case 41:
				// The credits scroll only on every second frame, and not at all while paused.
				skipFrame = !skipFrame;
				if (scrollPaused) {
					skipFrame = true;
				}
				if (!skipFrame) {
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 5);
					fillClippedRect(0, 181, 352, 24);
					drawBackground(176, 10);
					drawHeaderLine(0, 363);
					drawSoftKeys(84, -1);
					fontSprite.animation = animations[1];
					fontSprite.palette = 0;
					int scrollSpeed;
					if (!fastScroll) {
						scrollSpeed = 1;
					} else {
						scrollSpeed = 4;
					}
					setClipRegion(0, 66, 352, 258);
					// lines leaving the top are reused below the last line
					for (int i = 0; i < menuImages.length; i++) {
						if (menuImages[i] != null) {
							drawImage(menuImages[i], 176, trackInfo[i], 17);
						}
						trackInfo[i] -= scrollSpeed;
						int bottom;
						if (menuImages[i] != null) {
							bottom = trackInfo[i] + menuImages[i].getHeight() + 1;
						} else {
							bottom = trackInfo[i] + fontMetrics[1][1] + 1;
						}
						if (bottom < 66) {
							// For i == 0 the predecessor is the last slot, which this pass has not
							// moved yet, so its y is still scrollSpeed pixels lower than it will
							// be; subtracting scrollSpeed keeps the one-pixel gap. For every other
							// slot the predecessor has already moved this pass, so nothing is
							// subtracted.
							int previous = i == 0 ? menuImages.length - 1 : i - 1;
							if (menuImages[previous] != null) {
								trackInfo[i] = trackInfo[previous] + menuImages[previous].getHeight() + 1 - (i == 0 ? scrollSpeed : 0);
							} else {
								trackInfo[i] = trackInfo[previous] + fontMetrics[1][1] + 1 - (i == 0 ? scrollSpeed : 0);
							}
							if (labels[loadingStage] != null) {
								menuImages[i] = createTextImage(labels[loadingStage], 1, 17);
							} else {
								menuImages[i] = null;
							}
							// loadingStage is reused here as the index of the next credit
							// line to render. It wraps to 0 after the last label, so the credits
							// repeat without end.
							loadingStage = loadingStage == labels.length - 1 ? 0 : loadingStage + 1;
						}
					}
				}
				// A fresh press of 0x8002 or 0x201 starts fast scroll or pause, and the release
				// ends it, so both last only while held.
				if ((currentKeys & ~previousKeys & 0x8002) != 0) {
					fastScroll = true;
					break;
				}
				if ((~currentKeys & previousKeys & 0x8002) != 0) {
					fastScroll = false;
					break;
				}
				if ((currentKeys & ~previousKeys & 0x201) != 0) {
					scrollPaused = true;
					break;
				}
				if ((~currentKeys & previousKeys & 0x201) != 0) {
					scrollPaused = false;
					break;
				}
				if ((~currentKeys & previousKeys & 0x500000) != 0) {
					unloadTexts();
					texts = loadTexts(0);
					trackInfo = null;
					fastScroll = false;
					popMenuState();
					requestSound(4, 1);
				}
				break;
			case 42:
				{
					if (fullRedraw) {
						cursor = 0;
					}
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 416);
					drawBackground(176, 5);
					drawHeaderLine(0, 363);
					drawSoftKeys(91, 95);
					drawWrappedText(texts[100], 0, 176, 104, 17);
					drawSelectionRow(155, 198, fontMetrics[0][1] + 2 + 10, true);
					for (int i = 0; i < 2; i++) {
						if (i == cursor) {
							fontSprite.animation = animations[0];
							fontSprite.palette = 2;
						} else {
							fontSprite.animation = animations[0];
							fontSprite.palette = 0;
						}
						drawWrappedText(texts[93 + i], 0, 166, 195 + (fontMetrics[0][1] + 2 + 10) * i, 6);
					}
					int menuResult;
					if ((menuResult = handleMenuInput(2, 3)) > 0) {
						// The second entry sets state -1, which no case of this switch handles.
						if (cursor == 1) {
							screenState = -1;
							break;
						}
						popMenuState();
						break;
					}
					if (menuResult < 0) {
						popMenuState();
					}
					break;
				}
			case 43:
				quickRace = true;
				raceSettings[2] = 0;
				raceSettings[0] = randomRange(0, unlockedCars);
				// A quick race uses mode 0 with a random unlocked car and track.
				raceSettings[1] = randomRange(0, unlockedTracks);
				System.out.println(new StringBuffer().append("car=").append(raceSettings[0]).toString());
				unpackUpgradeLevels();
				screenState = 44;
			case 44:
				{
					int choice = randomRange(0, 2);
					loadImageFromHdpBuffer(52 + choice, 0, 1);
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 416);
					for (int i = 0; i <= 286; i++) {
						int y = i + 38;
						int color = blendColors(204940, 0, i * 255 / 286);
						graphics.setColor(color);
						graphics.drawLine(0, y + 2, 352, y + 2);
					}
					drawHeaderLine(0, 38);
					drawHeaderLine(0, 327);
					uiSprite.animation = animations[4];
					uiSprite.setAnimation(choice);
					uiSprite.draw(284, 195);
					fontSprite.animation = animations[1];
					fontSprite.palette = 1;
					drawWrappedText(texts[51 + choice], 1, 146, 297, 17);
					// loading hint for the race mode
					if (raceSettings[2] == 0) {
						// The mode picks the loading hint: mode 0 draws one of texts 44 to 47 at
						// random, and modes 1 to 3 use texts 48 to 50.
						choice = 44 + randomRange(0, 4);
					} else if (raceSettings[2] == 1) {
						choice = 48;
					} else if (raceSettings[2] == 2) {
						choice = 49;
					} else if (raceSettings[2] == 3) {
						choice = 50;
					}
					byte[] hint = wrapText(texts[choice], 1, 139, 124);
					fontSprite.animation = animations[1];
					fontSprite.palette = 0;
					drawWrappedText(hint, 1, 79, 97, 3);
					drawProgressBar(176, 245, 0, 24);
					requestSound(0, 1);
					// The settings are saved before the menu is freed and the race starts loading.
					saveProfile(true);
					unloadMenu(true);
					loadingStage = 0;
					screenState = 45;
					break;
				}
			case 45:
				if (fullRedraw) {
					setClipRegion(0, 0, 352, 416);
					graphics.setColor(0);
					fillClippedRect(0, 0, 352, 416);
					closeResourceStream();
					loadingStage = 0;
					unloadAssets();
				}
				// loadStage returns false after its last step, which moves on to state 48 with
				// cleared results.
				if (!loadStage(loadingStage++)) {
					screenState = 48;
					fontSprite.animation = animations[0];
					fontSprite.palette = 0;
					for (int i = 0; i < raceResults.length; i++) {
						raceResults[i] = 0;
					}
					refreshMenu();
				}
				drawProgressBar(176, 245, loadingStage, 24);
				break;
			case 46:
				setClipRegion(0, 0, 352, 416);
				graphics.setColor(0);
				fillClippedRect(0, 0, 352, 416);
				drawWrappedText(texts[0], 0, 176, 208, 17);
				unloadAssets();
				drawProgressBar(176, 404, 0, 19);
				loadingStage = 0;
				// State 2 reloads the menu and uses raceWon to choose the result screen.
				screenState = 2;
				break;
			case 47:
			case 48:
			case 49:
			case 50:
				{
					// 49 and 50 are the pause menu and its confirmation on top of the frozen race
					boolean paused = screenState == 49 || screenState == 50;
					int mode = raceSettings[2];
					// A race ends when the laps are done, or in mode 3 when the chase target is
					// caught, and in both cases only once the player has stopped.
					if (!paused && (mode == 3 && isLevelOver() || mode != 3 && currentLap > lapCount) && playerCar.speed == 0) {
						// The result is only settled once the car has stopped, both end jingles (5
						// and 6) have finished and more than 5 s have been counted. finishElapsed
						// grows only on frames where this block is reached.
						if (!isSoundPlaying(5) && !isSoundPlaying(6) && finishElapsed > 5000L) {
							// In mode 1 only first place wins, and the prize replaces prizeMoney
							// instead of adding to it. The other modes add the placing prize to
							// the bonuses already in prizeMoney.
							if (mode == 1) {
								if (playerRank + 1 == 1) {
									raceWon = true;
									prizeMoney = betAmounts[raceSettings[3]];
									money += prizeMoney;
									raceResults[23] = prizeMoney;
								} else {
									raceWon = false;
								}
							} else if (mode == 2) {
								// Mode 2 scores 10, 8 or 6 points as rank 0, 1 or 2 with 10000,
								// 5000 or 2500. Fewer than 6 points is a loss.
								if (beatThemAllPoints >= 10) {
									prizeMoney += 10000;
									money += prizeMoney;
									raceWon = true;
									raceResults[20] = 10000;
									raceResults[23] = prizeMoney;
									raceResults[22] = 0;
								} else if (beatThemAllPoints >= 8) {
									prizeMoney += 5000;
									money += prizeMoney;
									raceWon = true;
									raceResults[20] = 5000;
									raceResults[23] = prizeMoney;
									raceResults[22] = 1;
								} else if (beatThemAllPoints >= 6) {
									prizeMoney += 2500;
									money += prizeMoney;
									raceWon = true;
									raceResults[20] = 2500;
									raceResults[23] = prizeMoney;
									raceResults[22] = 2;
								} else {
									raceWon = false;
								}
							} else if (mode == 0) {
								if (playerRank + 1 <= 3) {
									// Ranks 0 to 2 take rankPrizes: second place (rank 1) adds
									// 2500.
									prizeMoney += rankPrizes[playerRank];
									money += prizeMoney;
									raceResults[22] = playerRank;
									raceResults[23] = prizeMoney;
									raceResults[20] = rankPrizes[playerRank];
									raceWon = true;
								} else {
									raceWon = false;
								}
							} else if (mode == 3) {
								if (TrackData.carParams[0][4] <= 0) {
									prizeMoney += 5000;
									money += prizeMoney;
									raceResults[22] = 0;
									raceResults[23] = prizeMoney;
									raceResults[20] = 5000;
									raceWon = true;
								} else {
									raceWon = false;
								}
							} else {
								raceWon = false;
								System.out.println(new StringBuffer()
										.append("FATAL ERROR, RACE END CONDITION NOT HANDLED IN THIS RACE MODE !!! ")
										.append(raceSettings[2]).toString());
							}
							screenState = 46;
							break;
						}
						// This counts time only while the finished car stands still.
						finishElapsed += frameDelta;
					}
					// In the pause states the caught view is only redrawn on a full redraw.
					if ((!paused || fullRedraw) && busted) {
						if (bustedShown && !anySoundPlaying() && bustedTimer <= 2000) {
							requestSound(18, 1);
						}
						// Unless bustedViewMode is 2, the view is shifted up by 74 px and lifted
						// to camera height 720 for the caught view.
						if (bustedViewMode != 2) {
							resetShake();
							translateDisplay(0, -74);
							cameraHeight = 720;
							cameraHeightFixed = cameraHeight << 8;
						}
						bustedTimer += frameDelta;
						// The caught view lasts at least 3.5 s and ends when jingle 18 stops, or
						// at 5 s if it is still playing.
						if (bustedTimer >= 3500 && (!isSoundPlaying(18) || bustedTimer >= 5000)) {
							// back on the road after being caught; half of the prize is lost
							stopAllSounds();
							translateDisplay(0, 0);
							graphics.setColor(0);
							setClipRegion(0, 0, 352, 416);
							fillClippedRect(0, 0, 352, 416);
							currentKeys &= ~0x1010;
							playerCar.placeAt(playerCar.segment, playerCar.offset);
							pursuitLevel = 0;
							firstCop.active = false;
							secondCop.active = false;
							spikeStrip.active = false;
							busted = false;
							// When caught, the player keeps half of the prize collected so far.
							// The lost half is added to raceResults[21] and shown later as a
							// deduction: 8000 becomes 4000 kept and 4000 deducted.
							prizeMoney /= 2;
							raceResults[21] += prizeMoney;
							fullRedraw = true;
							for (int i = 0; i < 2; i++) {
								// Only police cars that are still running, not in state 3 or 4,
								// and within 10000 of the player are moved 10000 ahead of the
								// player and have their AI reset.
								if (enemyCars[i].active && enemyCars[i].getHealth() > 0 && enemyCars[i].state != 4 && enemyCars[i].state != 3
										&& Math.abs(playerCar.distance(playerCar, enemyCars[i])) < 10000) {
									enemyCars[i].placeAt(playerCar.segment, playerCar.offset, 10000);
									enemyCars[i].timer = 0;
									if (enemyCars[i].state == 2) {
										enemyCars[i].state = 0;
									}
								}
							}
							// In mode 1, being caught before the second lap also adds 30 to
							// penaltyTime.
							if (mode == 1 && currentLap < 2) {
								penaltyTime += 30;
								handleEvent(26);
							}
						} else {
							// While the caught view is shown, frameDelta is forced to 0 so the
							// race, the timers and the camera intro stand still.
							frameDelta = 0;
						}
					}
					int step = frameDelta;
					if (nitroTimer > 0) {
						nitroTimer -= step;
						if (nitroTimer <= 0) {
							fullRedraw = true;
							nitroActive = false;
							// The gauges get +30 each, capped at 119, only while boostAnimTimer
							// is positive.
							if (boostAnimTimer > 0) {
								boostBarWidth += 30;
								boostBarStartWidth += 30;
								animatedBoostBarWidth += 30;
								if (boostBarWidth > 119) {
									boostBarWidth = 119;
								}
								if (boostBarStartWidth > 119) {
									boostBarStartWidth = 119;
								}
								if (animatedBoostBarWidth > 119) {
									animatedBoostBarWidth = 119;
								}
								graphics.setColor(hudBackgroundColor);
								fillClippedRect(1, 382, 24, 35);
								uiSprite.setAnimation(5 + boostCount);
								uiSprite.draw(142, 396);
								if (shownBoostCount < boostCount) {
									nitroSprite.setAnimation(3);
								}
								shownBoostCount = boostCount;
							}
						} else {
							// time runs slower while the effect ramps in and out
							int slowdown = 8192;
							// nitroTimer runs down from 1800 ms and slowdown is a divisor in
							// 1/1024 units. From 1800 to 1300 it climbs from 2048 to 2048 + 1024 *
							// 6 = 8192, it stays at 8192 down to 500, then falls back to 2048 at
							// 0. Game time therefore drops from half speed to one eighth and back
							// again.
							if (nitroTimer >= 1300) {
								slowdown = 2048 + (1800 - nitroTimer << 10) / 500 * 6;
							}
							if (nitroTimer <= 500) {
								slowdown = 2048 + (nitroTimer << 10) / 500 * 6;
							}
							if (slowdown < 1024) {
								slowdown = 1024;
							}
							// The frame's time becomes step * 1024 / slowdown. For a 40 ms frame
							// that is 20 ms at 2048 and 5 ms at 8192. The timers and the race
							// below use this scaled step, while nitroTimer itself counts real
							// time.
							step = (step << 10) / slowdown;
							nitroActive = true;
						}
					}
					// The popup and the cooldown pause while the race is paused or the player is
					// caught.
					if (!paused && !busted && bonusPopupTimer > 0) {
						bonusPopupTimer -= step;
					}
					if (!paused && !busted && scoreMultiplierTimer > 0) {
						scoreMultiplierTimer -= step;
					}
					Graphics screenGraphics = graphics;
					int savedCameraHeightFixed = cameraHeightFixed;
					if (paused) {
						frameDelta = 0;
						step = 0;
					} else {
						// In state 48 the race is held still: raceTime and updateFrame see a step
						// of 0 while the intro, rules and countdown run.
						if (screenState == 48) {
							step = 0;
						}
						raceTime += step;
						// messageTimer stops at -3000. Once it expires the message falls back to
						// text 18.
						if (messageTimer > -3000) {
							messageTimer -= step;
							if (messageTimer < 0 && messageTextId != 18) {
								messageTextId = 18;
							}
						}
						if (countdown > 0) {
							countdown -= step;
						}
						// simulate in slices of at most 80 ms
						if (step == 0) {
							updateFrame(0);
						} else {
							// The simulation is fed slices of at most 80 ms so that one long frame
							// cannot move cars too far in one update. For example, 200 ms runs as
							// 80, 80 and 40. A step of 0 still calls updateFrame once.
							for (; step > 80; step -= 80) {
								updateFrame(80);
							}
							if (step != 0) {
								updateFrame(step);
							}
						}
						if (!busted) {
							spawnBonuses();
							for (int i = 0; i < bonusItems.length; i++) {
								bonusItems[i].update();
							}
						}
						if (capturingSnapshot) {
							graphics.setColor(16777215);
							fillClippedRect(0, 74, 352, 282);
							graphics = snapshotImage.getGraphics();
							// While capturing, the frame is rendered into snapshotImage instead of
							// the screen. The translation places the image centred horizontally
							// above the bottom of the view, and the camera is pinned at 46080 (180
							// << 8). Graphics, camera height and translation are restored after
							// drawing.
							graphics.translate(-(176 - snapshotImage.getWidth() / 2), -(356 - snapshotImage.getHeight() - 30) + 50);
							cameraHeightFixed = 46080;
							cameraHeight = cameraHeightFixed >> 8;
						}
						// This handles the image rendered during the previous frame's capture.
						if (snapshotPending) {
							toGrayscale(snapshotImage);
							snapshotPending = false;
						}
						// The real frame time is restored after the frozen update because the
						// start countdown below (startCountdown += step) must keep counting in
						// state 48.
						if (screenState == 48) {
							step = frameDelta;
						}
						buildRoad();
						projectSprites();
						updateOutlawEffects(frameDelta);
					}
					if (!paused || fullRedraw) {
						setFullClip();
						clipRegion(0, viewTop, 352, viewBottom - viewTop);
						graphics.setColor(groundColor);
						int groundY;
						// The ground starts below the background image, clamped to at most
						// horizonLimit and then to at least 74, the top of the road view
						// (74..356).
						if ((groundY = backgroundY + backgroundHeight) > horizonLimit) {
							groundY = horizonLimit;
						}
						if (groundY < 74) {
							groundY = 74;
						}
						if (356 - groundY > 0) {
							// Four fade bands of 3, 6, 12 and 24 px are drawn, blended at 64, 128,
							// 192 and 256 out of 256 towards groundFadeColor. From groundY 200 the
							// solid ground starts at 245.
							for (int i = 0; i < 4; i++) {
								graphics.setColor(blendColors(groundColor, groundFadeColor, (i + 1) * 256 / 4));
								fillClippedRect(0, groundY, 352, 3 << i);
								groundY += 3 << i;
							}
						}
						fillClippedRect(0, groundY, 352, 356 - groundY);
						graphics.setColor(skyColor);
						setFullClip();
						clipRegion(0, 74, 352, 282);
						if (backgroundY > viewTop) {
							fillClippedRect(0, viewTop, 352, backgroundY - viewTop);
						}
						drawRoad();
						setFullClip();
						// draw the background only where the road segments leave it visible
						int innerRight = 352;
						// The background is drawn in slices between road segments that cover it.
						// Segments flagged 2 narrow the window left, right and from the top. A
						// segment flagged 1 first draws what lies left of, right of and above its
						// widened outline, then narrows the window and resets the inner bounds.
						int innerLeft = 0;
						int sliceBottom = horizonLimit;
						int fullBottom = horizonLimit;
						if (horizonLimit > backgroundY + backgroundHeight) {
							fullBottom = sliceBottom = backgroundY + backgroundHeight;
						}
						int sliceLeft = 0;
						int sliceRight = 352;
						int sliceTop = backgroundY;
						for (int i = 0; i < visibleSegments; i++) {
							if ((spriteFlags[i] & 3) != 0) {
								if ((spriteFlags[i] & 3) == 2) {
									if (segmentRight[i] < sliceRight) {
										sliceRight = segmentRight[i];
									}
									if (segmentLeft[i] > sliceLeft) {
										sliceLeft = segmentLeft[i];
									}
									if (segmentTop[i] > sliceTop) {
										sliceTop = segmentTop[i];
									}
								} else if ((spriteFlags[i] & 3) == 1) {
									int left = segmentLeft[i];
									int right = segmentRight[i];
									int bottom = segmentBottom[i];
									int top = segmentTop[i];
									// The outline is widened on each side by width * widthGrowth /
									// 1000 and raised by height * heightGrowth / signHeight. A
									// 100 px wide segment with widthGrowth 200 grows 20 px on each
									// side.
									int widen = (right - left) * widthGrowth / 1000;
									int rise = (bottom - top) * heightGrowth / signHeight;
									int outerLeft = left - widen;
									int outerRight = right + widen;
									int outerTop = bottom - rise;
									if (outerRight > 0) {
										innerLeft = outerRight;
									}
									if (outerLeft < 352) {
										innerRight = outerLeft;
									}
									if (outerTop < sliceBottom) {
										sliceBottom = outerTop;
									}
									if (sliceLeft < innerRight) {
										drawTiledImage(backgroundImage, backgroundX, sliceTop - backgroundY, sliceLeft, sliceTop, innerRight - sliceLeft,
												fullBottom - sliceTop);
									}
									if (sliceRight > innerLeft) {
										drawTiledImage(backgroundImage, backgroundX, sliceTop - backgroundY, innerLeft, sliceTop, sliceRight - innerLeft,
												fullBottom - sliceTop);
									}
									if (sliceTop < sliceBottom) {
										drawTiledImage(backgroundImage, backgroundX, sliceTop - backgroundY, sliceLeft, sliceTop, sliceRight - sliceLeft,
												sliceBottom - sliceTop);
									}
									if (segmentRight[i] < sliceRight) {
										sliceRight = segmentRight[i];
									}
									if (segmentLeft[i] > sliceLeft) {
										sliceLeft = segmentLeft[i];
									}
									if (segmentTop[i] > sliceTop) {
										sliceTop = segmentTop[i];
									}
									innerRight = 352;
									innerLeft = 0;
									sliceBottom = horizonLimit;
									if (horizonLimit > backgroundY + backgroundHeight) {
										sliceBottom = backgroundY + backgroundHeight;
									}
								}
							}
						}
						// This draws whatever background stays visible above the last segment.
						if (sliceTop < sliceBottom) {
							drawTiledImage(backgroundImage, backgroundX, sliceTop - backgroundY, sliceLeft, sliceTop, sliceRight - sliceLeft,
									sliceBottom - sliceTop);
						}
						// collect the cars of every visible road row
						if (!busted) {
							for (int i = 0; i < bonusItems.length; i++) {
								if (bonusItems[i].active) {
									int row;
									// Road segments form a ring. A car whose segment number has
									// wrapped past the end is shifted by segmentCount: with 300
									// segments, firstSegment 295 and the car on segment 3, the row
									// is 3 + 300 - 295 = 8.
									if ((row = bonusItems[i].segment - firstSegment) < 0) {
										row = bonusItems[i].segment + segmentCount - firstSegment;
									}
									if (row >= 0 && row < visibleSegments) {
										short count = rowObjectCount[row];
										// Draw ids keep the sprite id in the low 12 bits and the
										// slot index in the bits above. Slot 7 gives 7 << 12 =
										// 28672, and adding 4095 gives 32767, the largest value
										// that still fits a short. The player is id 0; the ghost,
										// bonus and shadow cars carry no slot bits.
										rowObjectIds[row][count] = (short) (bonusItems[i].type + (i << 12));
										rowObjectDepth[row][count] = bonusItems[i].offset;
										rowObjectCount[row]++;
									}
								}
							}
						}
						if (currentLap <= lapCount && spikeStrip.active) {
							int row;
							if ((row = spikeStrip.segment - firstSegment) < 0) {
								row = spikeStrip.segment + segmentCount - firstSegment;
							}
							if (row >= 0 && row < visibleSegments) {
								short count = rowObjectCount[row];
								rowObjectIds[row][count] = (short) spikeStrip.type;
								rowObjectDepth[row][count] = spikeStrip.offset;
								rowObjectCount[row]++;
							}
						}
						for (int i = 0; i < touristCars.length; i++) {
							if (touristCars[i].active) {
								int row;
								if ((row = touristCars[i].segment - firstSegment) < 0) {
									row = touristCars[i].segment + segmentCount - firstSegment;
								}
								if (row >= 0 && row < visibleSegments) {
									short count = rowObjectCount[row];
									rowObjectIds[row][count] = (short) (touristCars[i].type + (i << 12));
									rowObjectDepth[row][count] = touristCars[i].offset;
									rowObjectCount[row]++;
								}
							}
						}
						for (int i = 0; i < enemyCars.length; i++) {
							if (enemyCars[i].active) {
								int row;
								if ((row = enemyCars[i].segment - firstSegment) < 0) {
									row = enemyCars[i].segment + segmentCount - firstSegment;
								}
								if (row >= 0 && row < visibleSegments) {
									short count = rowObjectCount[row];
									rowObjectIds[row][count] = (short) (enemyCars[i].type + (i << 12));
									rowObjectDepth[row][count] = enemyCars[i].offset;
									rowObjectCount[row]++;
								}
							}
						}
						if (currentLap <= lapCount && firstCop.active) {
							int row;
							if ((row = firstCop.segment - firstSegment) < 0) {
								row = firstCop.segment + segmentCount - firstSegment;
							}
							if (row >= 0 && row < visibleSegments) {
								short count = rowObjectCount[row];
								rowObjectIds[row][count] = (short) firstCop.type;
								rowObjectDepth[row][count] = firstCop.offset;
								rowObjectCount[row]++;
							}
						}
						if (currentLap <= lapCount && secondCop.active) {
							int row;
							if ((row = secondCop.segment - firstSegment) < 0) {
								row = secondCop.segment + segmentCount - firstSegment;
							}
							if (row >= 0 && row < visibleSegments) {
								short count = rowObjectCount[row];
								rowObjectIds[row][count] = 5;
								rowObjectDepth[row][count] = 0;
								rowObjectCount[row]++;
							}
						}
						int playerRow;
						if ((playerRow = playerCar.segment - firstSegment) < 0) {
							playerRow = playerCar.segment + segmentCount - firstSegment;
						}
						if (playerRow >= 0 && playerRow < visibleSegments) {
							short count = rowObjectCount[playerRow];
							rowObjectIds[playerRow][count] = 0;
							rowObjectDepth[playerRow][count] = playerCar.offset;
							rowObjectCount[playerRow] = (short) (count + 1);
						}
						// sort each row by depth, farthest first
						for (int row = 0; row < visibleSegments; row++) {
							if (rowObjectCount[row] > 1) {
								for (int j = 0; j < rowObjectCount[row] - 1; j++) {
									for (int k = j + 1; k < rowObjectCount[row]; k++) {
										if (rowObjectDepth[row][j] < rowObjectDepth[row][k]) {
											short id = rowObjectIds[row][j];
											rowObjectIds[row][j] = rowObjectIds[row][k];
											rowObjectIds[row][k] = id;
											int depth = rowObjectDepth[row][j];
											rowObjectDepth[row][j] = rowObjectDepth[row][k];
											rowObjectDepth[row][k] = depth;
										}
									}
								}
							}
						}
						drawTrack();
						if (!busted && playerCar.speed > playerCar.gearRatios[1]) {
							setFullClip();
							clipRegion(1, 75, 350, 280);
							for (int i = 0; i < 12; i++) {
								int dx = -sineFixed(speedLines[i][0]);
								int dy = cosineFixed(speedLines[i][0]);
								// sine and cosine are used here as values scaled by 256, hence the
								// >> 8 on each end. A line runs from radius 20 to its own length,
								// which shrinks as viewShift grows.
								int length = (60 - viewShift + speedLines[i][1]) / 10;
								if (speedLines[i][0] >= 78 && speedLines[i][0] <= 177) {
									graphics.setColor(grassStripeColor);
								} else {
									graphics.setColor(speedLineAltColor);
								}
								graphics.drawLine(176 + (dx * 20 >> 8), 218 + viewShift + (dy * 20 >> 8),
										176 + speedLineShift + (dx * length >> 8), 218 + viewShift + (dy * length >> 8));
							}
							randomizeSpeedLines();
						}
						// snapshotPending makes the next frame call toGrayscale before it
						// draws anything.
						if (capturingSnapshot) {
							snapshotPending = true;
							graphics.translate(176 - snapshotImage.getWidth() / 2, 356 - snapshotImage.getHeight() - 30 + 50);
							drawNumberPadded(scale(playerCar.speed), 0, 0, 0, 20, 4);
							graphics = screenGraphics;
							cameraHeightFixed = savedCameraHeightFixed;
							cameraHeight = cameraHeightFixed >> 8;
						}
						if (bonusPopupTimer > 0 && !capturingSnapshot && !busted) {
							setFullClip();
							int slideX = 0;
							int slideY = 0;
							// bonusPopupTimer counts down. Above 3000 ms the popup slides down
							// from above (3500 gives 50 px up); below 1000 ms it slides off to the
							// right (500 gives 50 px).
							if (bonusPopupTimer < 1000) {
								slideX = (1000 - bonusPopupTimer) / 10;
							} else if (bonusPopupTimer > 3000) {
								slideY = (bonusPopupTimer - 3000) / 10;
							}
							graphics.setColor(16777215);
							fillClippedRect(196 + slideX, 75 - slideY, snapshotImage.getWidth() + 4, snapshotImage.getHeight() + 4);
							drawImage(snapshotImage, 198 + slideX, 77 - slideY, 20);
							fillClippedRect(196 + slideX, 75 - slideY + snapshotImage.getHeight() + 4, 124, 24);
							drawString(new StringBuffer().append("+ ").append(bonusAmount).append(" $").toString(), 0,
									196 + (4 + snapshotImage.getWidth() >> 1) + slideX,
									61 + snapshotImage.getHeight() + 2 + 24 - slideY, 33);
						}
						capturingSnapshot = false;
						if (screenState != 48 && (startPressed || !fullRedraw)) {
							// camera swoop at the start of the race
							if (boostAnimTimer >= 0) {
								if (boostAnimTimer == 0) {
									boostAnimTimer--;
								} else if (boostAnimTimer > 3500) {
									int remaining;
									if ((remaining = boostAnimTimer - 3500) < frameDelta) {
										remaining = frameDelta;
									}
									// This eases the camera towards the values for
									// playerCar.cameraIndex. Each frame covers frameDelta /
									// remaining of the gap left: 40 ms with 400 ms remaining
									// closes one tenth. remaining is never below frameDelta, so
									// the last step lands exactly on the target.
									cameraHeightFixed -= frameDelta * (cameraHeightFixed - cameraHeights[playerCar.cameraIndex]) / remaining;
									depthBaseFixed -= frameDelta * (depthBaseFixed - depthBases[playerCar.cameraIndex]) / remaining;
									viewShiftFixed -= frameDelta * (viewShiftFixed - viewShifts[playerCar.cameraIndex]) / remaining;
								} else if (boostAnimTimer < 1500) {
									// Below 1500 ms the camera eases back to the index-0 values in
									// the same way, arriving when the timer reaches 0.
									int remaining;
									if ((remaining = boostAnimTimer) < frameDelta) {
										remaining = frameDelta;
									}
									cameraHeightFixed += frameDelta * (cameraHeights[0] - cameraHeightFixed) / remaining;
									depthBaseFixed += frameDelta * (depthBases[0] - depthBaseFixed) / remaining;
									viewShiftFixed += frameDelta * (viewShifts[0] - viewShiftFixed) / remaining;
								} else {
									cameraHeightFixed = cameraHeights[playerCar.cameraIndex];
									depthBaseFixed = depthBases[playerCar.cameraIndex];
									viewShiftFixed = viewShifts[playerCar.cameraIndex];
								}
								boostAnimTimer -= frameDelta;
								if (boostAnimTimer < 0) {
									cameraHeight = 770;
									// 197120 is 770 << 8, the same value as cameraHeight in 24.8
									// fixed point. The camera is reset to the default view once
									// the intro ends.
									cameraHeightFixed = 197120;
									depthBase = 98 + horizonBase;
									viewShift = 0;
									playerCar.cameraIndex = 0;
								} else {
									cameraHeight = cameraHeightFixed >> 8;
									depthBase = depthBaseFixed >> 8;
									viewShift = viewShiftFixed >> 8;
								}
							}
						} else {
							String line = "";
							int modeText;
							if (quickRace) {
								modeText = 4;
							} else {
								// The title text is 56 + mode, or 60 for a quick race.
								modeText = mode;
							}
							setFullClip();
							try {
								line = new String(texts[56 + modeText], "ISO8859_1");
							} catch (Exception ex) {}
							drawString(new StringBuffer().append(" -- ").append(line).append(" -- ").toString(), 0, 176, 50, 3);
							if (!startPressed) {
								// rules of the race mode until a key is pressed
								boostAnimTimer = -1;
								int ruleCount = 0;
								int firstRule = 0;
								// Rule lines are texts 84 to 86 for mode 0, 81 to 83 for mode 1,
								// 73 to 77 for mode 2 and 78 to 80 for mode 3.
								if (mode == 0) {
									ruleCount = 3;
									firstRule = 84;
								}
								if (mode == 2) {
									ruleCount = 5;
									firstRule = 73;
								} else if (mode == 1) {
									ruleCount = 3;
									firstRule = 81;
								} else if (mode == 3) {
									ruleCount = 3;
									firstRule = 78;
								}
								setFullClip();
								int y = 84;
								for (int i = 0; i < ruleCount; i++) {
									try {
										line = new StringBuffer().append("- ")
												.append(new String(texts[firstRule + i], "ISO8859_1")).toString();
									} catch (Exception ex) {}
									// Each line moves the next one down 25 px, plus 25 for a first
									// newline and 25 more when it has a second one.
									if (line.indexOf(10) != -1) {
										y += 25;
									}
									if (line.lastIndexOf(10) != line.indexOf(10)) {
										y += 25;
									}
									drawString(line, 0, 20, y, 36);
									y += 25;
								}
								if (frameCounter % 4 < 2 && !fullRedraw || fullRedraw && pressKeyShown) {
									drawWrappedText(texts[72], 0, 176, 285, 33);
									pressKeyShown = true;
								} else {
									pressKeyShown = false;
								}
								// The race cannot be started while mask 0x40000 is held, nor from
								// the pause state.
								if ((currentKeys & 0x40000) == 0 && hasNewInput() && screenState != 49) {
									startPressed = true;
								}
							} else {
								int countdownFrame = -1;
								if (startCountdown < 1000) {
									cameraHeight = 770;
									int fraction;
									// fraction falls from 1024 to 0 over the first second, and
									// eased is fraction squared in 1/1024 units. At 0 ms the
									// height is 770 + 3000 - 95 = 3675; at 500 ms eased is 256,
									// giving 770 + 750 - 95 = 1425.
									int eased = (fraction = 1024 - (startCountdown << 10) / 1000) * fraction >> 10;
									cameraHeight += (3000 * eased >> 10) - 17 - 78;
									cameraHeightFixed = cameraHeight << 8;
								} else if (startCountdown >= 1200) {
									// Each countdown frame (11, 12, 13, 14) shows for 1100 ms from
									// 1200 ms on. At 5600 ms the race switches to state 47.
									if (startCountdown < 2300) {
										requestSound(7, 1);
										countdownFrame = 11;
									} else if (startCountdown < 3400) {
										countdownFrame = 12;
									} else if (startCountdown < 4500) {
										countdownFrame = 13;
									} else if (startCountdown < 5600) {
										countdownFrame = 14;
									} else {
										screenState = 47;
										raceRunning = true;
									}
								}
								if (countdownFrame != -1) {
									setFullClip();
									countdownSprite.setAnimation(countdownFrame);
									// Frame 14 is drawn 75 px further left, and frame 15 is drawn
									// beside it.
									countdownSprite.draw(186 - (countdownFrame == 14 ? 75 : 0), 213);
									if (countdownFrame == 14) {
										countdownSprite.setAnimation(15);
										countdownSprite.draw(261, 215);
									}
								}
								if (startCountdown >= 1200) {
									// Mode 3 flashes a 10000 reward, and mode 1 flashes text 52
									// with the car's class from carClassIds[car * 2 + 1].
									if (mode == 3) {
										if (frameCounter % 4 < 2) {
											setFullClip();
											drawString(new StringBuffer().append(" $$ ").append(formatNumber(10000)).append(" $$ ")
													.toString(), 0, 176, 165, 3);
										}
									} else if (mode == 1 && frameCounter % 4 < 2) {
										setFullClip();
										try {
											line = new StringBuffer().append(new String(texts[52], "ISO8859_1"))
													.append("\n")
													.append(new String(texts[61 + carClassIds[raceSettings[0] * 2 + 1]], "ISO8859_1"))
													.toString();
										} catch (Exception ex) {}
										drawString(line, 0, 176, 140, 3);
									}
								}
								startCountdown += step;
							}
						}
						if (busted) {
							// bustedShown becomes true once the view is in place. From then on
							// jingle 18 may be started while nothing else is playing and less than
							// 2 s have passed.
							if (translateY == -74 || bustedViewMode == 2) {
								bustedShown = true;
								System.out.println(new StringBuffer().append("camhau9999999999999999999999").append(cameraHeight)
										.toString());
								cameraHeight = 770;
								cameraHeightFixed = cameraHeight << 8;
								translateDisplay(0, 0);
								String message = "";
								if (mode == 1) {
									message = "";
								} else {
									// Mode 1 shows no amount.
									try {
										// The amount shown is prizeMoney / 2, the same half that
										// is taken away when the caught sequence ends.
										message = new StringBuffer().append(new String(texts[46], "ISO8859_1")).append("\n")
												.append(prizeMoney / 2).append(" ").toString();
										String suffix = new String(texts[47], "ISO8859_1");
										message = new StringBuffer().append(message).append(suffix).toString();
									} catch (Exception ex) {}
								}
								if (bustedViewMode != 2) {
									setClipRegion(0, 0, 352, 416);
									graphics.setColor(0);
									fillClippedRect(0, 0, 352, 130);
									fillClippedRect(0, 283, 352, 416);
									drawWrappedText(texts[45], 0, 176, 65, 3);
									drawString(message, 0, 176, 351, 3);
								} else {
									setClipRegion(0, 0, 352, 416);
									graphics.setColor(0);
									fillClippedRect(0, 0, 352, 82);
									fillClippedRect(0, 348, 352, 68);
									drawWrappedText(texts[45], 0, 176, 41, 3);
									drawString(message, 0, 176, 378, 3);
								}
							}
							uiSprite.animation = animations[31];
							uiSprite.setAnimation(38);
							uiSprite.draw(332, 396);
						}
						if (nitroActive) {
							setClipRegion(0, 0, 352, 416);
							graphics.setColor(0);
							fillClippedRect(0, 0, 352, 70);
							fillClippedRect(0, 346, 352, 416);
							drawWrappedText(texts[messageTextId], 0, 176, 24, 3);
							drawString("NITRO + 2", 0, 176, 350, 3);
							if (frameStart % 100L < 50L) {
								graphics.setColor(16711680);
								graphics.fillArc(336, 16, 10, 10, 0, 360);
							}
							uiSprite.animation = animations[31];
							uiSprite.setAnimation(38);
							uiSprite.draw(142, 396);
							uiSprite.setAnimation(2);
							setClipRegion(0, 376, 352, 40);
							uiSprite.draw(142, 396);
							int barWidth = nitroBarEndX - nitroBarX;
							int filled;
							// The fill covers the part of the 1800 ms nitro already used. With 900
							// ms left and a 100 px bar, 50 px are filled.
							if ((filled = (1800 - nitroTimer) * barWidth / 1800) > 0) {
								setClipRegion(13, 346, nitroBarX + filled, 70);
								uiSprite.setAnimation(4);
								uiSprite.draw(142, 394);
							}
						}
						// The result is evaluated again every frame after the finish.
						if (currentLap > lapCount || mode == 3 && isLevelOver()) {
							boolean won = false;
							if (mode == 1) {
								won = playerRank == 0;
							} else if (mode == 2) {
								won = beatThemAllPoints >= 6;
							} else if (mode == 0) {
								won = playerRank <= 2;
							} else if (mode == 3) {
								won = TrackData.carParams[0][4] <= 0;
							} else {
								System.out.println("RACE END DISPLAY NOT HANDLED FOR THIS MODE !!!");
							}
							// currentLap is raised by one each frame once the race is over, so it
							// equals lapCount + 2 on exactly one frame. The win or lose jingle is
							// therefore started only once.
							if (currentLap == lapCount + 2) {
								if (won) {
									requestSound(6, 1);
								}
								if (!won) {
									requestSound(5, 1);
								}
							}
							// Capping at lapCount + 3 stops the count, so the jingle frame above
							// never comes round again.
							if (currentLap < lapCount + 3) {
								currentLap++;
							}
							setFullClip();
							if (won) {
								byte rank = playerRank;
								if (mode == 2) {
									if (beatThemAllPoints >= 10) {
										rank = 0;
									} else if (beatThemAllPoints >= 8) {
										rank = 1;
									} else if (beatThemAllPoints >= 6) {
										rank = 2;
									} else {
										System.out.println(new StringBuffer()
												.append("INVALID RANK WHILE WINING IN BTA MODE !!! _beatThemAllPoints=")
												.append(beatThemAllPoints).append(" win=").append(won).toString());
									}
								}
								if (mode != 3) {
									// rank is 0-based, so first place uses animation 13 and third
									// place uses 11.
									rankSprite.setAnimation(11 + (2 - rank));
									rankSprite.draw(176, 211);
								}
							}
							graphics.setColor(0);
							// These are dark stripes every 2 px behind the result text.
							for (int y = 201; y < 215; y += 2) {
								fillClippedRect(0, y, 352, 1);
							}
							if (won) {
								drawWrappedText(texts[48], 0, 176, 199, 3);
							} else if (mode == 1) {
								drawWrappedText(texts[51], 0, 176, 198, 3);
							} else {
								drawWrappedText(texts[49], 0, 176, 198, 3);
							}
							// Points and the chase result appear only once the car has stopped.
							if (playerCar.speed == 0) {
								if (mode == 2) {
									String line = "";
									try {
										line = new StringBuffer().append(beatThemAllPoints).append(" ")
												.append(new String(texts[53], "ISO8859_1")).toString();
									} catch (Exception ex) {}
									drawString(line, 0, 176, 102, 3);
								} else if (mode == 3) {
									int textIndex = 55;
									if (won) {
										textIndex = 54;
									}
									drawWrappedText(texts[textIndex], 0, 176, 120, 3);
									if (won && frameCounter % 4 < 2) {
										drawString(new StringBuffer().append("$$ ").append(formatNumber(prizeMoney)).append(" $$").toString(), 0,
												176, 92, 3);
									}
								}
							}
						}
						if (!busted && !nitroActive) {
							drawHud();
						}
						// State 50 keeps fullRedraw so its own block below can reset the selection
						// on its first frame.
						if (screenState != 50) {
							fullRedraw = false;
						}
					}
					if (screenState == 49) {
						if (clearPauseBackground) {
							graphics.setClip(0, 0, 352, 416);
							graphics.setColor(0, 0, 0);
							graphics.fillRect(0, 0, 352, 416);
						}
						setFullClip();
						for (int i = 0; i < 177; i++) {
							int y = i + 120;
							int color = blendColors(7698565, 3356485, i * 255 / 177);
							graphics.setColor(color);
							graphics.drawLine(28, y, 324, y);
						}
						graphics.setColor(0);
						graphics.drawRect(27, 119, 298, 178);
						graphics.drawLine(27, 283, 324, 283);
						graphics.drawLine(27, 285, 324, 285);
						graphics.setColor(16777215);
						graphics.drawRect(26, 118, 300, 180);
						graphics.drawLine(27, 284, 325, 284);
						uiSprite.animation = animations[31];
						uiSprite.setAnimation(37);
						uiSprite.draw(37, 291);
						drawWrappedText(texts[18], 0, 32, 272, 36);
						// The pause menu has 5 entries. Entries 1 and 2 show their current value
						// next to the label.
						drawOutlineHighlight(133, fontMetrics[0][1] + 2 + 8);
						for (int i = 0; i < 5; i++) {
							byte[] itemText;
							switch (i) {
								case 1:
									itemText = joinWithSpace(texts[2 + i], texts[7 + soundVolume]);
									break;
								case 2:
									itemText = joinWithSpace(texts[2 + i], texts[11 + (vibrateEnabled ? 1 : 0)]);
									break;
								default:
									itemText = texts[2 + i];
									break;
							}
							drawWrappedText(itemText, 0, 176, 128 + (fontMetrics[0][1] + 2 + 8) * i, 3);
						}
						int menuResult;
						// A negative result resumes the race. Confirm, or either side mask, acts
						// on the selected entry.
						if ((menuResult = handleMenuInput(5, 1)) <= 0 && (~currentKeys & previousKeys & 0x804) == 0
								&& (~currentKeys & previousKeys & 0x2008) == 0) {
							if (menuResult < 0) {
								screenState = stateBeforePause;
								fullRedraw = true;
							}
							break;
						}
						switch (cursor) {
							case 0:
								if (menuResult > 0) {
									screenState = stateBeforePause;
									fullRedraw = true;
								}
								break screen;
							case 1:
								{
									if ((~currentKeys & previousKeys & 0x804) != 0) {
										soundVolume = soundVolume == 0 ? 3 : soundVolume - 1;
									} else {
										soundVolume = soundVolume == 3 ? 0 : soundVolume + 1;
									}
									// Sound is stopped and the settings saved on every volume
									// change.
									stopAllSounds();
									saveProfile(true);
									break screen;
								}
							case 2:
								{
									vibrateEnabled = !vibrateEnabled;
									if (vibrateEnabled) {
										Display.getDisplay(GloftASP2.instance).vibrate(400);
									}
									saveProfile(true);
									break screen;
								}
							case 3:
							case 4:
								if (menuResult > 0) {
									// selectedSubOption remembers which entry (3 or 4) opened the
									// confirmation. It decides both the order of answers and the
									// action.
									selectedSubOption = cursor;
									cursor = 0;
									screenState = 50;
									fullRedraw = true;
								}
								break screen;
							default:
								break screen;
						}
					}
					if (screenState == 50) {
						if (fullRedraw) {
							fullRedraw = false;
							cursor = 0;
						}
						setFullClip();
						for (int i = 0; i < 127; i++) {
							int y = i + 145;
							int color = blendColors(7698565, 3356485, i * 255 / 127);
							graphics.setColor(color);
							graphics.drawLine(23, y, 329, y);
						}
						graphics.setColor(0);
						graphics.drawRect(22, 144, 308, 128);
						graphics.drawLine(22, 258, 329, 258);
						graphics.drawLine(22, 260, 329, 260);
						graphics.setColor(16777215);
						graphics.drawRect(21, 143, 310, 130);
						graphics.drawLine(22, 259, 330, 259);
						uiSprite.animation = animations[31];
						uiSprite.setAnimation(37);
						uiSprite.draw(31, 266);
						drawWrappedText(texts[18], 0, 36, 247, 36);
						drawShadowHighlight(179, fontMetrics[0][1] + 2 + 8);
						drawWrappedText(texts[13], 0, 176, 153, 3);
						for (int i = 0; i < 2; i++) {
							int textIndex;
							// Both confirmations list texts 14 and 15, in opposite order.
							// Whichever position holds text 15 is the one that acts: position 0
							// leaves the race for entry 3, and position 1 sets state -1 for entry
							// 4.
							if (selectedSubOption == 3) {
								textIndex = 15 - i;
							} else {
								textIndex = 14 + i;
							}
							drawWrappedText(texts[textIndex], 0, 176, 179 + (fontMetrics[0][1] + 2 + 8) * i, 3);
						}
						// Only the entry showing text 15 acts; the other returns to the pause
						// menu.
						if (handleMenuInput(2, 1) > 0) {
							if (selectedSubOption == 3) {
								if (cursor == 0) {
									stateBeforePause = screenState;
									screenState = 46;
									raceWon = false;
									break;
								}
								screenState = 49;
								cursor = 0;
								break;
							}
							if (cursor == 1) {
								screenState = -1;
								break;
							}
							screenState = 49;
							cursor = 0;
						}
						break;
					}
					// The back mask pauses the race and records whether it was in state 47 or 48,
					// so resuming returns to the same phase.
					if ((~currentKeys & previousKeys & 0x500000) != 0) {
						stateBeforePause = screenState;
						screenState = 49;
						cursor = 0;
					}
					break;
				}
			case 53:
				handleInput();
				break;
			default:
				break;
		}
		// The race states clear fullRedraw inside the race block instead, so they are left out
		// here.
		if (screenState != 47 && screenState != 50 && screenState != 48) {
			fullRedraw = false;
		}
		// clearPauseBackground is only meant for the pause frame; any other state drops it.
		if (screenState != 49) {
			clearPauseBackground = false;
		}
	}


	public static final void spawnBonuses() {
		// Keeps spawnCursor up to half a lap (segmentCount / 2) ahead of positions[0], wrapping
		// round the circular road, and handles every segment it passes exactly once.
		while ((positions[0] >= spawnCursor && (positions[0] - spawnCursor) < (segmentCount / 2))
				|| (spawnCursor - positions[0]) > segmentCount / 2) {
			// Each wrap to segment 0 moves to the next phase and resets countdown. Phase stops
			// rising once it passes lapCount.
			if (spawnCursor == 0 && currentLap <= lapCount) {
				currentLap++;
				countdown = 3000;
			}
			short _cell;
			// The top four bits (mask 0xF000) hold the entry type. For type 0x6000 the low 11 bits
			// index placementPositions and placementObjects.
			if (((_cell = roadMap[spawnCursor]) & 61440) == 24576) {
				int _startphase = spawnCursor;
				int _placement = _cell & 2047;
				short _lateral = placementPositions[_placement];
				int _i = placementObjects[_placement] & 255;

				if (objectAltSprites == null) {
					System.out.println("cGame._offRoadItemDefBreak=null!");
				}

				if (objectAltSprites[_i] == null) {
					System.out.println("cGame._offRoadItemDefBreak[" + _i + "]=null!");
				}

				// Kinds 4 and 1 are skipped when randomRange(0, 5), which gives 0..4, is at least
				// phase. At phase 1 that drops 4 in 5; from phase 5, or at lapCount, none are
				// dropped.
				if (objectAltSprites[_i][2] == 4 || objectAltSprites[_i][2] == 1) {
					if (currentLap != lapCount && randomRange(0, 5) >= currentLap) {
						// continue skips the advance at the bottom of the loop, so the skip path
						// must advance and wrap spawnCursor itself.
						if (++spawnCursor == segmentCount) {
							spawnCursor = 0;
						}
						continue;
					}
				}

				if (bonusItems == null) {
					System.out.println("_bonusElements==null!!!");
				}
				// Takes the first inactive slot. When every slot is busy, the item is dropped
				// without notice.
				for (int _m = 0; _m < bonusItems.length; _m++) {
					if (!bonusItems[_m].active) {
						bonusItems[_m].active = true;
						bonusItems[_m].state = 0;
						bonusItems[_m].timer = 0;
						// The item goes 20 segments past its road entry, wrapped once. With 100
						// segments, entry 90 lands on 10.
						bonusItems[_m].segment = _startphase + 20;
						if (bonusItems[_m].segment >= segmentCount) {
							bonusItems[_m].segment -= segmentCount;
						}

						bonusItems[_m].progress = 0;
						bonusItems[_m].lateral = _lateral;
						bonusItems[_m].assignZoomedSprites(5 + _i);
						bonusItems[_m].kind = objectAltSprites[_i][2];
						bonusItems[_m].spawnSegment = _startphase;
						break;
					}
				}

			} else if ((_cell & 61440) == 28672 && currentLap == 2 && (raceSettings[2] != 3)
					&& (raceSettings[2] != 1)) {
				queueSound(8);
			}
			if (++spawnCursor == segmentCount) {
				spawnCursor = 0;
			}
		}
		int _i = positions[10];
		short _cell;
		if (((_cell = roadMap[_i]) & 61440) == 28672 && currentLap == 2 && (raceSettings[2] != 3)
				&& (raceSettings[2] != 1)) {
			queueSound(7);
		}

		return;
	}

	public static final void drawTiled(Image _img, int _x, int _y, int _anch, int _id) {
		int _width = _img.getWidth();
		// Only left-anchored images wider than the space up to x = 352 scroll. Everything else is
		// drawn in place.
		if ((_anch & 4) != 0 && (_x + _width) > 352) {
			// The timer counts 2, 1, 0 and then fires, so the offset moves one pixel every third
			// call.
			if (animTimers[_id]-- == 0) {
				animTimers[_id] = 2;
				if (++animOffsets[_id] >= _width) {
					// Past the image width the offset restarts at -40. This leaves a 40-pixel gap
					// before the text reappears.
					animOffsets[_id] = -40;
				}
			}
			int _xsrc = animOffsets[_id];
			int wd = 352 - _x - 2;
			// A negative offset is the gap. The first copy starts that many pixels further right
			// and is narrowed to match.
			if (_xsrc < 0) {
				wd = wd + animOffsets[_id];
				_x = _x - animOffsets[_id];
				_xsrc = 0;
			}
			if (wd > _width - _xsrc) {
				wd = _width - _xsrc;
			}
			drawClippedRegion(_img, _xsrc, 0, wd, _img.getHeight(), 0, _x, _y, _anch);
			// A second copy follows 40 pixels after the first ends. Example: x = 100, width 400,
			// offset 300 gives a first piece of 100 px, and a second at x = 240 of 110 px.
			_x = _x + wd + 40;
			if (_x < 350) {
				if ((wd = 350 - _x) > _width) {
					wd = _width;
				}
				drawClippedRegion(_img, 0, 0, wd, _img.getHeight(), 0, _x, _y, _anch);
			}
		} else {
			drawImage(_img, _x, _y, _anch);
		}
	}

	public static final void resetScroll(int _id) {
		// -20 starts with a 20-pixel lead-in. Timer 0 makes the very next call advance.
		animOffsets[_id] = -20;
		animTimers[_id] = 0;
	}

	public static final void drawBackground(int _x, int _y) {
		graphics.setColor(0);
		fillClippedRect(0, 0, 352, 416);
		// Anchor 17 is HCENTER | TOP.
		drawImage(images[1][0], _x, _y, 17);
	}

	public static final void setShake(int _amnt, int _rndX, int _rndY) {
		shakeDuration = (short) _amnt;
		// low three bits select the X entry of shakeTable, the next three the Y entry
		shakeParams = (byte) (_rndX << 0 | _rndY << 3);
		shakeElapsed = 0;
		shakeDx = 0;
		shakeDy = 0;
		shakeBaseX = (short) randomRange(0, 127);
		shakeBaseY = (short) randomRange(0, 127);
		if (vibrateEnabled) {
			Display.getDisplay(GloftASP2.instance).vibrate(shakeDuration);
		}
	}

	public static final void resetShake() {
		shakeParams = 0;
		shakeElapsed = 0;
		shakeDx = 0;
		shakeDy = 0;
		translateDisplay(shakeDx, shakeDy);
	}

	public static final void updateShake(int _delta) {
		// While input is blocked or the race is finished, the shake is frozen at its current
		// offset.
		if (nitroActive) {
			return;
		}
		if (busted) {
			return;
		}
		if (shakeParams != 0) {
			if (shakeElapsed > shakeDuration) {
				shakeParams = 0;
				return;
			}
			// Elapsed milliseconds become 256 angle units per second. The angle is then taken mod
			// 256, one full turn.
			int _ratio = (shakeElapsed << 8) / 1000;

			int _idx;
			_idx = (shakeParams & 7) >> 0;
			int _idy;
			_idy = (shakeParams & 56) >> 3;
			// The odd table entry sets the speed of the oscillation, the even entry its amplitude.
			// The random base phase keeps X and Y out of step.
			int _angX = _ratio * shakeTable[_idx * 2 + 1] + shakeBaseX;
			int _angY = _ratio * shakeTable[_idy * 2 + 1] + shakeBaseY;
			_angX = (_angX & 255);
			_angY = (_angY & 255);
			// amplitude fades out linearly over the shake duration
			int _gain = (shakeDuration - 1 - shakeElapsed << 10) / shakeDuration;
			int _gainX = (shakeTable[_idx * 2 + 0] * _gain >> 10);
			shakeDx = (byte) (sineFixed(_angX) * _gainX >> 12);
			int _gainY = (shakeTable[_idy * 2 + 0] * _gain >> 10);
			shakeDy = (byte) (sineFixed(_angY) * _gainY >> 12);
			// The offset must stay within -127..127 because translateDisplay stores it in a byte.
			translateDisplay(shakeDx, shakeDy);
			if (screenState == 47) {
				setFullClip();
			}
			shakeElapsed += _delta;
			return;
		}

		return;
	}

	public static final void translateDisplay(int _dx, int _dy) {
		if (_dx < -127 || _dx > 127 || _dy < -127 || _dy > 127) {
			System.out.println("INVALID TRANSLATE DISPLAY PARAMS => " + _dx + "," + _dy);
			int _wrong_values_found_to_translate = 0;
		}
		// Undoing the old offset first makes the translation absolute rather than cumulative.
		graphics.translate(-translateX, -translateY);
		translateX = (byte) _dx;
		translateY = (byte) _dy;
		graphics.translate(translateX, translateY);
	}

	public static final void setFullClip() {
		setClipRegion(0, 74, 352, 282);
	}

	public static final void setClipRegion(int _x, int _y, int _width, int _height) {
		if (_width <= 0 || _height <= 0) {
			System.out.println("invalid setClipWrapper !!! " + _x + "," + _y + "," + _width + ","
					+ _height);
			int _wrong_values_found_to_clip = 0;
		}
		// Subtracting the current translation keeps the clip fixed on screen while the display
		// shakes.
		graphics.setClip(_x - translateX, _y - translateY, _width, _height);
	}

	public static final void clipRegion(int _x, int _y, int _width, int _height) {
		if (_width <= 0 || _height <= 0) {
			System.out.println("invalid clipRectWrapper !!! " + _x + "," + _y + "," + _width + ","
					+ _height);
			int _wrong_values_found_to_clip = 0;
		}
		graphics.clipRect(_x - translateX, _y - translateY, _width, _height);
	}

	public static final String formatKb(long _bytes) {
		// The part after the dot is the leftover byte count (0..1023), not a decimal fraction.
		// 1536 gives "1.512 kb".
		return "" + (_bytes / 1024L) + "." + (_bytes - (_bytes / 1024L) * 1024L) + " kb";
	}

	public GameProgress() {
		initializing = true;
		TrackData.carParams = null;
		loadSounds(0);
		screenState = 0;
		hidden = false;
		random = null;
		randomValue = 0;
		frameStart = System.currentTimeMillis();
		frameToggle = true;
		fullRedraw = false;
		raceRunning = false;
		lastMode = 0;
		nitroActive = false;
		fontSprite = new AnimPart();
		uiSprite = new AnimPart();
		rankSprite = new AnimPart();
		nitroSprite = new AnimPart();
		countdownSprite = new AnimPart();
		cheatsPanel = new AnimPart();
		infoPanel = new AnimPart();
		raceWon = false;
		raceRunning = false;
		raceSettings = new int[12];
		menuStack = new int[8];
		menuStackSelection = new int[8];
		labels = new String[4];
		vibrateEnabled = true;
		metricUnits = true;
		soundVolume = 1;
		raceResults = new int[28];
		unlockedUpgrades = new int[10];
		bestLaps = new int[10];
		newUpgradesMask = new int[10];
		money = 0;
		unlockedCars = 3;
		unlockedTracks = 2;
		unlockedModes = 2;
		newCarsMask = 0;
		newTracksMask = 0;
		newModesMask = 0;
		boostAnimTimer = 0;
		pressKeyShown = false;
		// unlockedUpgrades start at 0x1111111F and bestLaps at 0x11111111.
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 4; j++) {
				unlockedUpgrades[i] |= 1 << j;
			}

			for (int j = 4; j < 32; j += 4) {
				unlockedUpgrades[i] |= 1 << j;
			}

			newUpgradesMask[i] = 0;
			for (int j = 0; j < 32; j += 4) {
				bestLaps[i] |= 1 << j;
			}

		}

		cheatStep = 0;
		cheatUnlocked = false;
		// random is still null here, so nothing reached from initialize() may call randomRange.
		initialize();

		initializing = false;
		random = new Random(System.currentTimeMillis());
		setFullScreenMode(true);
	}

	public final void showNotify() {
		showTime = System.currentTimeMillis();
		// soundStartTime moves on by the time spent hidden.
		soundStartTime += showTime - hideTime;
		if (screenState == 50 || screenState == 42) {
			cursor = 0;
			if (selectedSubOption == 3) {
				cursor = 1;
			}
		}
		if (hidden) {
			hidden = false;
		}
	}

	public final void hideNotify() {
		if (anySoundPlaying()) {
			pendingResume = true;
		}
		hideTime = System.currentTimeMillis();
		// An interrupted race moves to screen 49 and remembers the screen to return to.
		if (screenState == 47 || screenState == 48) {
			stateBeforePause = screenState;
			screenState = 49;
			cursor = 0;
		}
		hidden = true;
		resetKeyState();
		stopAllSounds();
	}

	public final void resumeFromPause() {
		if (hidden) {
			hidden = false;
			fullRedraw = true;
			resetKeyState();
			setFullScreenMode(true);
		}
	}

	public static final void randomizeSpeedLines() {
		for (int _i = 0; _i < 12; _i++) {
			speedLines[_i][0] = randomRange(0, 256);
			speedLines[_i][1] = randomRange(0, 50);
		}
	}

	public final void run() {
		setFullScreenMode(true);
		setCommandListener(null);
		while (screenState != -1) {
			// Calling hideNotify then showNotify runs the pause bookkeeping even when the platform
			// sent no notification.
			if (!isShown()) {
				hideNotify();
				showNotify();
			}
			if (nextSound != -1) {
				playSound();
				nextSound = -1;
			}

			if (System.currentTimeMillis() - frameStart > 1000L && (screenState == 47
					|| screenState == 48 || (screenState >= 14 && screenState <= 19))) {
				hideNotify();
				showNotify();
			}

			repaintStart = System.currentTimeMillis();
			if (!hidden) {
				repaint();
				serviceRepaints();
				try {
					// Frames are paced to 71 ms. The loop sleeps again if sleep wakes early.
					while (System.currentTimeMillis() - repaintStart < 71L) {
						Thread.sleep(71L - (System.currentTimeMillis() - repaintStart));
					}
				} catch (Exception e) {
				}
			}
		}
		GloftASP2.instance.destroyApp(running);
	}

	public final void paint(Graphics _g) {
		paintCount++;
		try {
			if (initializing) {
				return;
			}
			if (hidden) {
				return;
			}
			graphics = _g;
			tick();
		} catch (Exception e) {
			System.out.println("exception in paint ! " + e);
			e.printStackTrace();
		}

		try {
			if (anySoundPlaying()) {
				// durations is indexed by sound id, so it needs one entry per sound.
				if (System.currentTimeMillis() - soundStartTime >= durations[currentSoundId]) {
					stopAllSounds();
				}
			} else if (pendingResume) {
				// Replays the sound that was cut off when the canvas was hidden.
				requestSound(requestedSound, 1);
				pendingResume = false;
			}
		} catch (Exception e1) {
		}
	}

	public static final int randomRange(int _min, int _max) {
		if (_max != _min) {
			randomValue = random.nextInt();
			if (randomValue < 0) {
				randomValue *= -1;
			}
			// For max > min the result lies in [min, max). Equal bounds return max without
			// drawing.
			return _min + randomValue % (_max - _min);
		}
		return _max;
	}

	// true writes the profile to the record store, false reads it back
	public static final boolean saveProfile(boolean _save) {
		// With cheats unlocked the profile is neither loaded nor saved.
		if (cheatUnlocked) {
			return false;
		}
		if (!_save) {
			try {
				byte[] _record = null;
				RecordStore _rs;
				// An empty store returns false and keeps the constructor defaults.
				if ((_rs = RecordStore.openRecordStore("Asphalt2", true)).getNumRecords() == 0) {
					_rs.closeRecordStore();
					return false;
				}
				_record = _rs.getRecord(1);
				_rs.closeRecordStore();
				// The record is 144 bytes with big-endian ints: 0..6 single bytes, 7..46
				// unlockedUpgrades, 47 newModesMask, 51 newCarsMask, 55 newTracksMask, 59..98 newUpgradesMask,
				// 99..138 bestLaps, 139 money, 143 raceRunning. The read and write offsets must
				// stay identical.
				languageIdx = _record[0];
				metricUnits = _record[1] != 0;
				soundVolume = _record[2];
				vibrateEnabled = _record[3] != 0;
				unlockedModes = _record[4];
				unlockedCars = _record[5];
				unlockedTracks = _record[6];
				for (int _i = 0; _i < 10; _i++) {
					unlockedUpgrades[_i] = (_record[7 + _i * 4 + 3] & 255)
							| (_record[7 + _i * 4 + 2] & 255) << 8
							| (_record[7 + _i * 4 + 1] & 255) << 16
							| (_record[7 + _i * 4 + 0] & 255) << 24;
				}

				newModesMask = (_record[50] & 255) | (_record[49] & 255) << 8
						| (_record[48] & 255) << 16 | (_record[47] & 255) << 24;
				newCarsMask = (_record[54] & 255) | (_record[53] & 255) << 8
						| (_record[52] & 255) << 16 | (_record[51] & 255) << 24;
				newTracksMask = (_record[58] & 255) | (_record[57] & 255) << 8
						| (_record[56] & 255) << 16 | (_record[55] & 255) << 24;
				for (int _i = 0; _i < 10; _i++) {
					newUpgradesMask[_i] = (_record[59 + _i * 4 + 3] & 255)
							| (_record[59 + _i * 4 + 2] & 255) << 8
							| (_record[59 + _i * 4 + 1] & 255) << 16
							| (_record[59 + _i * 4 + 0] & 255) << 24;
				}

				for (int _i = 0; _i < 10; _i++) {
					bestLaps[_i] = (_record[99 + _i * 4 + 3] & 255)
							| (_record[99 + _i * 4 + 2] & 255) << 8
							| (_record[99 + _i * 4 + 1] & 255) << 16
							| (_record[99 + _i * 4 + 0] & 255) << 24;
				}

				money = (_record[142] & 255)
						| (_record[141] & 255) << 8
						| (_record[140] & 255) << 16
						| (_record[139] & 255) << 24;
				raceRunning = _record[143] != 0;
				// Language indexes of 5 or more fall back to 0.
				if (languageIdx >= 5) {
					languageIdx = 0;
				}
				setLanguage(languageCodes[languageIdx]);
			} catch (Exception e) {
				return false;
			}
		} else {
			try {
				byte[] _record = new byte[144];
				RecordStore _rs = RecordStore.openRecordStore("Asphalt2", true);
				// These single-byte fields keep only their low eight bits.
				_record[0] = (byte) languageIdx;
				_record[1] = (byte) (metricUnits ? 1 : 0);
				_record[2] = (byte) soundVolume;
				_record[3] = (byte) (vibrateEnabled ? 1 : 0);
				_record[4] = (byte) (unlockedModes);
				_record[5] = (byte) (unlockedCars);
				_record[6] = (byte) (unlockedTracks);
				for (int _i = 0; _i < 10; _i++) {
					_record[7 + _i * 4] = (byte) (unlockedUpgrades[_i] >>> 24);
					_record[7 + _i * 4 + 1] = (byte) (unlockedUpgrades[_i] >>> 16 & 255);
					_record[7 + _i * 4 + 2] = (byte) (unlockedUpgrades[_i] >>> 8 & 255);
					_record[7 + _i * 4 + 3] = (byte) (unlockedUpgrades[_i] & 255);
				}

				_record[47] = (byte) (newModesMask >>> 24);
				_record[48] = (byte) (newModesMask >>> 16 & 255);
				_record[49] = (byte) (newModesMask >>> 8 & 255);
				_record[50] = (byte) (newModesMask & 255);
				_record[51] = (byte) (newCarsMask >>> 24);
				_record[52] = (byte) (newCarsMask >>> 16 & 255);
				_record[53] = (byte) (newCarsMask >>> 8 & 255);
				_record[54] = (byte) (newCarsMask & 255);
				_record[55] = (byte) (newTracksMask >>> 24);
				_record[56] = (byte) (newTracksMask >>> 16 & 255);
				_record[57] = (byte) (newTracksMask >>> 8 & 255);
				_record[58] = (byte) (newTracksMask & 255);
				for (int _i = 0; _i < 10; _i++) {
					_record[59 + _i * 4] = (byte) (newUpgradesMask[_i] >>> 24);
					_record[59 + _i * 4 + 1] = (byte) (newUpgradesMask[_i] >>> 16 & 255);
					_record[59 + _i * 4 + 2] = (byte) (newUpgradesMask[_i] >>> 8 & 255);
					_record[59 + _i * 4 + 3] = (byte) (newUpgradesMask[_i] & 255);
				}

				for (int _i = 0; _i < 10; _i++) {
					_record[99 + _i * 4] = (byte) (bestLaps[_i] >>> 24);
					_record[99 + _i * 4 + 1] = (byte) (bestLaps[_i] >>> 16 & 255);
					_record[99 + _i * 4 + 2] = (byte) (bestLaps[_i] >>> 8 & 255);
					_record[99 + _i * 4 + 3] = (byte) (bestLaps[_i] & 255);
				}

				_record[139] = (byte) (money >>> 24);
				_record[140] = (byte) (money >>> 16 & 255);
				_record[141] = (byte) (money >>> 8 & 255);
				_record[142] = (byte) (money & 255);
				_record[143] = (byte) (raceRunning ? 1 : 0);
				if (_rs.getNumRecords() == 0) {
					// In a fresh store the first added record gets id 1, which the load path
					// reads.
					_rs.addRecord(_record, 0, _record.length);
				} else {
					_rs.setRecord(1, _record, 0, _record.length);
				}
				_rs.closeRecordStore();
			} catch (Exception e) {
				System.out.println("Exception during RMS " + (_save ? "save" : "load") + " e = "
						+ e);
				return false;
			}
		}
		System.gc();
		return true;
	}



	/* ******************************************************************************** */
	public static final void initialize()
	{
		// A collection runs before each free-memory reading, so every logged delta is the cost of
		// the step just before it.
		System.out.println( "\n**** INIT ****" );

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("before init: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		// Each of the 112 image slots holds up to 4 images, with a matching entry in imageData.
		images = new Image[ 112 ][];

		for ( int i = 0; i < 112; ++i )
			images[ i ] = new Image[ 4 ];

		imageData = new byte[ 112 ][];

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after image array creation: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		animations = new Animation[ 42 ];

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after animation array creation: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		initMathTables();

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after math loading: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		loadFonts();

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after font properties loading: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after init: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		System.out.println( "**** INIT DONE ****\n" );
	}


	public static final void drawProgressBar( int x, int y, int current, int total )
	{
		// The 100 by 4 bar is centred on the given point.
		x -= 50;
		y -= 2;

		graphics.setColor( 0 );
		graphics.drawRect( x - 1, y - 1, 100 + 1, 4 + 1 );

		graphics.setColor( 0x484848 );
		fillClippedRect( x, y, 100, 4 );

		if ( current > 0 )
		{
			graphics.setColor( 0xFF0000 );

			// total must be nonzero here, and p is not clamped, for example 3 of 4 fills 75 of 100
			// pixels.
			int p = 100 * current / total;
			fillClippedRect( x, y, p, 4 );
		}
	}

	/**
	 * Draws a horizontally wrapping strip of an image. When the strip runs past the right edge of the
	 * image, the remainder is drawn from the image's left edge.
	 *
	 * @param image The image to draw from
	 * @param x0 Source x-coordinate in the image (the destination x is added to it)
	 * @param y Source y-coordinate in the image
	 * @param dx Destination x-coordinate
	 * @param dy Destination y-coordinate
	 * @param w Width of the strip
	 * @param h Height of the strip
	 */
	public static final void drawTiledImage( final Image image, int x0, int y, int dx, final int dy, int w, int h )
	{
		int imageHeight = image.getHeight();
		int imageWidth = image.getWidth();

		while ( w < 0 ) w += imageWidth;

		int w0 = w;
		int w1 = w;
		int h0 = h;
		int transform = 0;

		x0 += dx;

		while ( x0 >= imageWidth ) x0 -= imageWidth;

		// For example, width 64, x0 50 and strip 20 draw 14 pixels from the right part, then 6
		// from the left edge.
		if ( imageWidth < x0 + w )
		{
			w0 = imageWidth - x0;
			w1 = ( w ) - w0;
		}

		if ( imageHeight < y + h ) h0 = imageHeight - y;

		drawClippedRegion( image, x0, y, w0, h0, transform,  dx, dy, Graphics.TOP | Graphics.LEFT );
		// if the first part was cut at the image's right edge, draw the rest from its left edge:
		if ( w0 != w ) drawClippedRegion( image, 0,  y, w1, h0, transform, dx + w0,  dy, Graphics.TOP | Graphics.LEFT );
	}

	public static final void toGrayscale( final Image image )
	{
		Graphics g2 = image.getGraphics();

		// Rows per band is the buffer length divided by the image width, so argbBuffer must hold
		// at least one full row, or the band never advances and the loop never ends. The image
		// must be mutable for getGraphics.
		int iStep = argbBuffer.length / image.getWidth();

		int h0 = 0;
		int h1 = 0;

		int aw = image.getWidth();
		int ah = image.getHeight();

		// process the image in bands of rows that fit into the buffer
		for (; h0 < ah; h0 = h1)
		{
			h1 += iStep;
			if (h1 > ah) h1 = ah;

			image.getRGB(argbBuffer, 0, aw, 0, h0, aw, h1 - h0);

			for ( int i = 0; i < aw * (h1 - h0); i++ )
			{
				// Plain average of the three channels, for example red 255 with green and blue 0
				// gives 85. Alpha is dropped, and drawRGB without alpha processing draws every
				// pixel opaque.
				int color = ((argbBuffer[i]) & 0xff) + ((argbBuffer[i] >> 8) & 0xff) + ((argbBuffer[i] >> 16) & 0xff);

				int b = (color/3);
				argbBuffer[i] = b + (b << 8) + (b << 16);
			}

			g2.drawRGB(argbBuffer, 0, aw, 0, h0, aw, h1 - h0, false );
		}
	}

	/* ******************************************************************************** */

	public static final int scale( int p )
	{
		if ( p == 0 )
			return 0;

		if ( metricUnits )
			return ( ( p * 36 + 18 ) / 2560 );

		return ( ( p * 22 + 11 ) / 2560 );
	}

	public static final String formatNumber( int num )
	{
		String src = "" + num;

		String result = src;

		// separate the last three digits with a space
		if ( src.length() > 3 )
			result = src.substring( 0, src.length() - 3 ) + " " + src.substring( src.length() - 3, src.length() );

		return result;
	}

	public static final boolean isLevelOver()
	{
		// The level is over once the laps are done, or once carParams[0][4] (the chase target)
		// drops to zero or below and its message has gone (messageTextId back to 18).
		if ( currentLap <= lapCount && ( TrackData.carParams[ 0 ][ 4 ] > 0 || messageTextId != 18 ) )
			return false;

		return true;
	}
	/* ******************************************************************************** */










	/**
	 * Runs one loading step per call and returns true while more steps remain; only stage 23
	 * returns false, after marking the game initialized. Steps must run in ascending order,
	 * because later stages read arrays, open packs and sprite indices set up by earlier ones.
	 */
	public static final boolean loadStage(int stage) {
			switch (stage) {
			case 0:
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("**** BEFORE INGAME LOADING ****: " +
						   formatKb(freeMemory) + " kb" +
						   " (-" + formatKb(memoryDelta) + ")");
				break;
			case 1:
				texts = loadTexts(2);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after ingame texts loading: " +
						   formatKb(freeMemory) + " kb" +
						   " (-" + formatKb(memoryDelta) + ")");
				break;
			case 2:
				// Segment tables hold 20 entries and car tables 8; sprite flags cover 112 slots
				// and animation tables 42, the same bounds the loops in stages 12 to 14 use.
				positions = new int[20];
				sliceCentreX = new int[20];
				sliceDepth = new int[20];
				sliceHeight = new int[20];
				sliceStepX = new int[20];
				sliceStepDepth = new int[20];
				sliceStepHeight = new int[20];
				clipBottomRow = new int[20];
				rowObjectCount = new short[20];
				rowObjectIds = new short[20][10];
				rowObjectDepth = new int[20][10];
				roadX = new int[20];
				roadY = new int[20];
				projW = new int[20];
				farRoadY = new int[20];
				farRoadX = new int[20];
				farRoadWidth = new int[20];
				spriteFlags = new int[8];
				segmentLeft = new int[8];
				segmentRight = new int[8];
				segmentBottom = new int[8];
				segmentTop = new int[8];
				snapshotImage = Image.createImage(120, 100);
				spriteLoaded = new boolean[112];
				loadPalette = new byte[112];
				loadBufferOnly = new boolean[112];
				animLoaded = new boolean[42];
				animationParts = new AnimPart[42][];
				depthBase = 98;
				// depthBaseFixed is depthBase in 8-bit fixed point: 98 << 8 = 25088;
				// cameraHeightFixed is likewise 3770 << 8 = 965120.
				depthBaseFixed = 25088;
				cameraHeight = 3770;
				cameraHeightFixed = cameraHeight << 8;
				viewShift = 0;
				viewShiftFixed = 0;
				raceWon = false;

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after misc allocations: " + formatKb(
						freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");
				break;
			case 3:
				loadTrack(raceSettings[1]);
				// trackInfo is read right after the track load and again in stages 4 to 6, so
				// stage 3 must come first.
				backgroundSpriteIndex = trackInfo[0];

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after track loading: " + formatKb(
						freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");
				break;
			case 4:
				addSpriteToLoad(trackInfo[0], false, 0);
				break;
			case 5:
				roadTextures = new byte[2][];
				// ROAD.pak stays open across stages 5 and 6 and is closed only after the second
				// road texture.
				openPack("/ROAD.pak");
				roadTextures[0] = loadTgaToMap256(trackInfo[1]);
				break;
			case 6:
				roadTextures[1] = loadTgaToMap256(trackInfo[2]);
				closeResourceStream();
				break;
			case 7:
				loadRoadImages();

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(
						"after build track: " + formatKb(freeMemory) + " kb" +
						" (-" + formatKb(memoryDelta) + ")");
				break;
			case 8:
				prepareTrackObjects(false);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(
						"after build offroad items (just flagging images): " +
						formatKb(freeMemory) + " kb" +
						" (-" + formatKb(memoryDelta) + ")");
				break;
			case 9:
				addSpriteToLoad(85, false, 0);
				addSpriteToLoad(86, false, 0);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after fx flagging: " + formatKb(
						freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");
				break;
			case 10:
				addSpriteToLoad(101, false, 0);
				addSpriteToLoad(102, false, 0);
				addSpriteToLoad(102, false, 0);

				addAnimToLoad(31, null);
				addAnimToLoad(32, rankSprite);
				addAnimToLoad(32, countdownSprite);
				addAnimToLoad(32, nitroSprite);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(
						"after interface flagging: " + formatKb(freeMemory) + " kb" +
						" (-" + formatKb(memoryDelta) + ")");
				break;
			case 11:
				int[] carIndices = new int[2];
				playerCar = new TrackData(0, 5);

				if (raceSettings[2] == 3) {
					loadCar(10, playerCar, carIndices, false);
				} else {
					loadCar(raceSettings[0], playerCar, carIndices, true);
				}
				playerCar.speed = 0;
				playerCar.progress = 0;

				// In mode 3 the player's entity is loaded from car 10, but its sprite and
				// animation indices come from car 0.
				if (raceSettings[2] == 3) {
					int[] playerCarIndices = new int[2];
					loadCar(0, playerCar, playerCarIndices, true);
					playerSpriteIndex = playerCarIndices[0];
					playerAnimIndex = playerCarIndices[1];

					addSpriteToLoad(playerSpriteIndex, true, -1);
					addAnimToLoad(playerAnimIndex, null);

					addSpriteToLoad(97, false, 0);
					addAnimToLoad(27, playerCar.parts[0]);
				} else {
					playerSpriteIndex = carIndices[0];
					playerAnimIndex = carIndices[1];

					addSpriteToLoad(playerSpriteIndex, true, -1);
					addAnimToLoad(playerAnimIndex, playerCar.parts[0]);
				}

				addAnimToLoad(15, playerCar.parts[1]);
				addAnimToLoad(16, playerCar.parts[2]);
				addAnimToLoad(16, playerCar.parts[4]);

				// tuning sprites of a car: +0..+1 bodykits, +2 rims, +3 vynil
				int tuningBase = 12 + raceSettings[0] * 4;

				// Zero means no bodykit; 1 and 2 select the sprite at tuningBase or tuningBase + 1.
				// For car 2, tuningBase is 20, so the bodykits are 20 and 21, the rims 22 and the
				// vynil 23. Larger values are only logged.
				if (raceSettings[5] > 0) {
					if (raceSettings[5] > 2) {
						System.out.println("invalid bodykit index for car ! " + raceSettings[5]);
					}
					addSpriteToLoad(tuningBase + raceSettings[5] - 1, true, -1);
				}

				if (raceSettings[6] > 0) {
					if (raceSettings[6] > 3) {
						System.out.println("invalid vynil index for car ! " + raceSettings[6]);
					}
					addSpriteToLoad(tuningBase + 3, true, -1);
				}

				if (raceSettings[7] > 0) {
					if (raceSettings[7] > 3) {
						System.out.println("invalid rims index for car ! " + raceSettings[7]);
					}
					addSpriteToLoad(tuningBase + 2, true, -1);
				}

				bonusItems = new TrackData[6];
				for (int i = 0; i < 6; i++)
					bonusItems[i] = new TrackData(4, 0);

				addSpriteToLoad(99, true, -1);
				addAnimToLoad(29, null);

				touristCars = new TrackData[1];
				for (int i = 0; i < 1; i++) {
					touristCars[i] = new TrackData(2, 0);
					touristCars[i].stats = new short[10];
					touristCars[i].stats[5] = 250;
					touristCars[i].stats[6] = 350;
				}

				int enemyCarId = raceSettings[0];

				if (raceSettings[2] == 1) {
					// For car 2 this reads index 5, giving enemy car 7.
					enemyCarId = carClassIds[enemyCarId * 2 + 1];
				}
				if (raceSettings[2] == 3) {
					enemyCarId = 0;
				}

				enemyCars = new TrackData[2];
				for (int i = 0; i < 2; i++) {
					enemyCars[i] = new TrackData(1, 1);
					loadCar(enemyCarId, enemyCars[i], carIndices, false);
				}

				if (raceSettings[2] == 1 ||
				    raceSettings[2] == 3) {
					enemySpriteIndex = carIndices[0];
					enemyAnimIndex = carIndices[1];
					addSpriteToLoad(enemySpriteIndex, true, -1);
					addAnimToLoad(enemyAnimIndex, null);
				}

				// carIndices still holds the last enemy's indices when they are read above;
				// loading the police car overwrites it, so the enemy indices must be taken before
				// this call.
				firstCop = new TrackData(3, 2);
				loadCar(10, firstCop, carIndices, false);
				// In mode 3 the player already flagged sprite 97 and animation 27 on
				// playerCar.parts[0], so they are not flagged again for the police car.
				if (raceSettings[2] != 3) {
					addSpriteToLoad(97, false, 0);
					addAnimToLoad(27, firstCop.parts[0]);
				}

				secondCop = new TrackData(3, 1);

				addSpriteToLoad(98, false, 0);
				addAnimToLoad(28, secondCop.parts[0]);

				addAnimToLoad(15, infoPanel);

				spikeStrip = new TrackData(6, 0);
				spikeStrip.stats = new short[10];
				spikeStrip.stats[5] = 500;
				spikeStrip.stats[6] = 350;

				addSpriteToLoad(111, true, -1);
				addAnimToLoad(41, null);

				System.gc();
				System.gc();

				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after all entities creation & car attribute loading: " +
						   formatKb(freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");

				// Stage 12 starts its sprite walk from slot 0.
				spriteCursor = 0;
				break;
			case 12: {
				int cursor = spriteCursor;

				if (spriteLoaded[cursor]) {
					loadHdpBuffer("/SPRITE.pak", cursor);
				}

				spriteCursor++;

				// 112 must match the size of spriteLoaded. Until the last slot is visited,
				// loadingStage is decremented so the next call runs this stage again with the next
				// cursor; SPRITE.pak is closed only after the final slot.
				if (spriteCursor >= 112) {
					spriteCursor = 0;

					closeResourceStream();
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println("after sprites hdp loading: " + formatKb(
							freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");
				} else
					// repeat this stage for the next sprite
					loadingStage--;

				break;
			}
			case 13: {
				int cursor = spriteCursor;

				if (spriteLoaded[cursor] && !loadBufferOnly[cursor]) {
					byte palette;
					// A negative entry leaves the raw buffer in place without creating an image
					// here; the player, enemy, tourist and spike strip sprites are turned into images
					// later, by stages that pick their own palette and then drop the buffer.
					if ((palette = loadPalette[cursor]) >= 0) {
						loadImageFromHdpBuffer(cursor, palette, 1);
						imageData[cursor] = null;
						System.gc();
					}
				}

				spriteCursor++;
				// Same per-slot repetition as stage 12, one sprite per call, so no single call
				// creates every image at once.
				if (spriteCursor >= 112) {
					spriteCursor = 0;

					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println("after sprites image creation loading: " +
							   formatKb(freeMemory) + " kb" + " (-" +
							   formatKb(memoryDelta) + ")");
				} else {
					// repeat this stage for the next sprite
					loadingStage--;
				}
				break;
			}
			case 14:
				// Each registered animation gets a fresh Animation, bound to up to four parts
				// registered for it, each reset to frame 0; animationParts[i] must be non-null for
				// every flagged slot.
				for (int i = 0; i < 42; i++) {
					if (animLoaded[i]) {
						animations[i] = new Animation(i);
						for (int c = 0; c < 4; c++) {
							if (animationParts[i][c] != null) {
								animationParts[i][c].animation = animations[i];
								animationParts[i][c].frame = 0;
							}
						}
					}
				}

				closeResourceStream();

				System.gc();
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after animations loading: " +
						   formatKb(freeMemory) + " kb" +
						   " (-" + formatKb(memoryDelta) + ")");
				break;
			case 15: {
				// pick a palette for the enemies that differs from the player's
				int enemyPalette = raceSettings[4];

				// Redraws until the palette differs from the player's, so this ends only if
				// randomRange can return some other value for the player's palette count.
				while (enemyPalette == raceSettings[4]) {
					enemyPalette = randomRange(0, playerCar.nbPalettesAvailable);
				}

				System.out.println("=========> _playerCar._nbPalettesAvailable " +
						   playerCar.nbPalettesAvailable + " enemiesPalette=" + enemyPalette);

				int[] frameIndices = new int[3];
				frameIndices[0] = 7;
				frameIndices[1] = 6;
				frameIndices[2] = 30;

				if (raceSettings[2] != 1 &&
				    raceSettings[2] != 3) {
					// In modes other than 1 and 3 the enemies reuse the player's car sprite with
					// the other palette; the zoomed copies outlive the source image, which is
					// unloaded right after.
					loadImageFromHdpBuffer(playerSpriteIndex, enemyPalette, 1);
					precalcZoomedSprites(1, playerAnimIndex, playerSpriteIndex, frameIndices, enemyPalette, 5);
					for (int i = 0; i < 2; i++) {
						enemyCars[i].assignZoomedSprites(1);
					}

					unloadImage(playerSpriteIndex);
					System.gc();
				} else {
					loadImageFromHdpBuffer(enemySpriteIndex, 0, 1);
					precalcZoomedSprites(1, enemyAnimIndex, enemySpriteIndex, frameIndices, 0, 5);
					for (int i = 0; i < 2; i++) {
						enemyCars[i].assignZoomedSprites(1);
					}
					unloadImage(enemySpriteIndex);
					System.gc();
				}

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after enemies loading: " +
						   formatKb(freeMemory) + " kb" +
						   " (-" + formatKb(memoryDelta) + ")");
				break;
			}
			case 16:
				// In mode 3 no tuning applies; the player sprite is created with palette 0.
				if (raceSettings[2] == 3) {
					loadImageFromHdpBuffer(playerSpriteIndex, 0, 1);
				} else {

					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryDelta = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println("before tuning images: " +
							   formatKb(freeMemory) + " kb" +
							   " (-" + formatKb(memoryDelta) + ")");

					int width = 0;
					int height = 0;
					int tmp = 0;

					// LOAD CORRECT BODY PART + CREATE NEW ONE
					loadImageFromHdpBuffer(playerSpriteIndex, raceSettings[4], 1);


					// The player image is built on a scratch image: body, then rims, then vynil,
					// then bodykit, each drawn over the previous one, so this order decides which
					// layer shows on top.
					width = images[playerSpriteIndex][0].getWidth();
					height = images[playerSpriteIndex][0].getHeight();
					Image image = Image.createImage(width, height);
					Graphics savedGraphics = graphics;
					// fillClippedRect and drawImage draw through the static graphics field, so it
					// points at the scratch image until it is restored at the end of this branch;
					// otherwise later drawing would land in the scratch image.
					graphics = image.getGraphics();
					// Magenta fills the background as a colour key, since a new mutable image has
					// no transparent pixels.
					graphics.setColor(0xFFFF00FF);

					fillClippedRect(0, 0, width, height);

					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					drawImage(images[playerSpriteIndex][0], 0, 0, 20);
					unloadImage(playerSpriteIndex);
					System.gc();

					// LOAD CORRECT RIM
					if (raceSettings[7] > 0) {
						tmp = 12 + raceSettings[0] * 4;
						tmp += 2;
						loadImageFromHdpBuffer(tmp, raceSettings[7] - 1, 1);
						drawImage(images[tmp][0], 0, 0, 20);
						unloadImage(tmp);
						imageData[tmp] = null;
						System.gc();
					}

					// ADD VYNIL
					if (raceSettings[6] > 0) {
						tmp = 12 + raceSettings[0] * 4;
						tmp += 3;
						loadImageFromHdpBuffer(tmp, raceSettings[6] - 1, 1);
						drawImage(images[tmp][0], 0, 0, 20);
						unloadImage(tmp);
						imageData[tmp] = null;
						System.gc();
					}

					// ADD BODYKIT
					if (raceSettings[5] > 0) {
						tmp = 12 + raceSettings[0] * 4;
						tmp += raceSettings[5] - 1;
						// The bodykit takes the body sprite's palette so it matches the chosen car
						// colour.
						loadImageFromHdpBufferWithPalette(tmp, playerSpriteIndex, raceSettings[4], 1);
						drawImage(images[tmp][0], 0, 0, 20);
						unloadImage(tmp);
						imageData[tmp] = null;
						System.gc();
					}

					// The scratch image and this array of width * height ints are both alive until
					// the RGB image is built, the memory peak of this stage.
					int[] rgb = new int[width * height];
					image.getRGB(rgb, 0, width, 0, 0, width, height);
					System.gc();

					// turn the magenta background into transparent pixels
					// The host's 24-bit display stores magenta exactly (it has no getDisplayColor).
					tmp = 16711935;
					int len = width * height;
					for (int i = 0; i < len; i++) {
						// Pixels are compared with the colour the display actually stored for
						// magenta, which can differ from 0xFF00FF on screens with fewer colours;
						// matches become fully transparent.
						if ((rgb[i] & 0xFFFFFF) == tmp) {
							rgb[i] = 0x00FFFFFF;
						}
					}

					images[playerSpriteIndex][0] = Image.createRGBImage(
							rgb, width, height, true);
					graphics = savedGraphics;
					System.gc();
				}

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after player loading : " + formatKb(
						freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");
				imageData[playerSpriteIndex] = null;

				System.gc();

				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after free player hdp buffer : " +
						   formatKb(freeMemory) + " kb" +
						   " (-" + formatKb(memoryDelta) + ")");
				break;
			case 17:
				prepareTrackObjects(true);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after buildOffRoadItems(true): " +
						   formatKb(freeMemory) + " kb" +
						   " (-" + formatKb(memoryDelta) + ")");
				break;
			case 18:

				loadImageFromHdpBuffer(111, 0, 1);
				int[] frames = new int[1];
				frames[0] = 0;
				precalcZoomedSprites(4, 41, 111, frames, 0, 3);
				spikeStrip.assignZoomedSprites(4);
				unloadImage(111);
				imageData[111] = null;

				System.gc();
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after harrow loading: " + formatKb(
						freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");
				break;
			case 19:
				frames = new int[2];
				frames[0] = 2;
				frames[1] = 19;
				// Sprite 85 is not loaded here, so its image must already exist from the sprite
				// passes of stages 12 and 13.
				precalcZoomedSprites(0, 15, 85, frames, 0, 5);

				loadImageFromHdpBuffer(99, 0, 1);
				frames = new int[2];
				frames[0] = 1;
				frames[1] = 0;
				precalcZoomedSprites(2, 29, 99, frames, 0, 4);
				for (int i = 0; i < 1; i++) {
					touristCars[i].assignZoomedSprites(2);
				}
				imageData[99] = null;
				unloadImage(99);

				System.gc();
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after tourists loading: " +
						   formatKb(freeMemory) + " kb" +
						   " (-" + formatKb(memoryDelta) + ")");

				System.gc();
				break;
			case 20:
				// 12000 ints is one per pixel of the 120 x 100 back buffer created in stage 2.
				argbBuffer = new int[12000];

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after ARGB buffer creation: " + formatKb(
						freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");
				break;
			case 21:
				backgroundImage = images[backgroundSpriteIndex][0];
				backgroundHeight = backgroundImage.getHeight();
				heading = 0;
				cameraSlope = 0;
				cameraSegment = 0;
				cameraOffset = 360;
				lateralOffset = 0;
				// Previous values are copied after the current ones are set, so both start equal.
				prevCameraSegment = cameraSegment;
				prevCameraOffset = cameraOffset;
				backgroundX = 0;
				backgroundY = 80;
				maxDistance = 500;
				horizonY = 126;

				playerRank = -1;
				shownRank = -1;
				shownOpponentCount = -1;
				pursuitLevel = 0;
				contactTimerStrong = 0;
				contactTimerWeak = 0;
				boostProgress = 0;
				boostCount = 2;
				secondCopTimer = 0;
				prizeMoney = 0;
				currentLap = 0;
				startCountdown = 0;
				if (raceSettings[2] == 0 && quickRace) {
					bonusActive = true;
				} else {
					bonusActive = false;
				}
				ipod_mode = false;

				lateralOffset = playerCar.startOffset;

				beatThemAllPoints = 0;
				shownPoints = 0;
				messageTextId = 18;
				messageTimer = 0;
				boostBarWidth = 0;
				animatedBoostBarWidth = 0;
				boostBarStartWidth = 0;

				// Animation 31 was flagged in stage 10 with no part, so the panel is bound to it
				// here; this relies on stage 14 having built it.
				cheatsPanel.animation = animations[31];
				cheatsPanel.finished = true;

				raceOver = true;
				spawnCursor = 0;

				TrackData.resetAll();
				randomizeSpeedLines();
				finishElapsed = 0L;
				lapCount = 3;
				if (raceSettings[2] == 1) {
					penaltyTime = 20;
					lapCount = 2;
				} else if (raceSettings[2] == 3) {
					prizeMoney = 10000;
					boostCount = 8;
				}

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after game vars init: " + formatKb(
						freeMemory) + " kb" + " (-" + formatKb(memoryDelta) + ")");

				bonusTimerSmall = 1000;
				bonusTimerLarge = 1000;
				contactTimerWeak = 1000;
				contactTimerStrong = 1000;
				capturingSnapshot = false;
				break;
			case 22:
				stopAllSounds();
				break;
			case 23:
				// Drops every remaining raw sprite buffer, including any that earlier stages did
				// not clear, before loading is declared done.
				if (imageData != null) {
					for (int i = 0; i < imageData.length; i++) {
						imageData[i] = null;
					}
				}

				fullRedraw = true;

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryDelta = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(
						"**** AFTER INGAME LOADING ****: " + formatKb(freeMemory) + " kb" +
						" (-" + formatKb(memoryDelta) + ")");

				return false;
			default:
				break;
			}

			return true;
	}


    public static final void unloadMenu(boolean full) {
        System.out.println("\n**** UNLOAD MENU ****");
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        // This is the previous reading minus the current one. It turns negative when free memory
        // has grown since the last reading.
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println(new StringBuffer().append("before menu unloading: ").append(formatKb(freeMemory)).append(" kb (-")
                .append(formatKb(memoryDelta)).append(")").toString());
        fontSprite.frameCache = null;
        fontSprite.animation = null;
        uiSprite.frameCache = null;
        uiSprite.animation = null;
        // A full unload also drops sprites 1 to 3 and the texts. The partial unload keeps them.
        if (full) {
            if (animations[1] != null) {
                animations[1].release();
                animations[1] = null;
            }
            if (animations[2] != null) {
                animations[2].release();
                animations[2] = null;
            }
            if (animations[3] != null) {
                animations[3].release();
                animations[3] = null;
            }
        }
        if (animations[4] != null) {
            animations[4].release();
            animations[4] = null;
        }
        for (int i = 0; i < 10; i++) {
            if (animations[5 + i] != null) {
                animations[5 + i].release();
                animations[5 + i] = null;
            }
        }
        if (animations[41] != null) {
            animations[41].release();
            animations[41] = null;
        }
        unloadImage(1);
        unloadImage(2);
        unloadImage(3);
        unloadImage(43);
        unloadImage(42);
        unloadImage(40);
        unloadImage(41);
        for (int i = 0; i < 8; i++) {
            unloadImage(44 + i);
        }
        for (int i = 0; i < 2; i++) {
            unloadImage(52 + i);
        }
        for (int i = 0; i < 8; i++) {
            unloadImage(4 + i);
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < carPackIds[i].length; j++) {
                unloadImage(carPackIds[i][j]);
            }
        }
        // This may run before loadMenuCars has ever filled carData.
        if (carData != null) {
            for (int i = 0; i < 10; i++) {
                if (carData[i] != null) {
                    for (int j = 0; j < carData[i].length; j++) {
                        carData[i][j] = null;
                    }
                    carData[i] = null;
                }
            }
            carData = null;
        }
        if (full) {
            // This must run before the loop below clears imageData. It rebuilds image 40 from its
            // raw bytes, which were unloaded a few lines earlier.
            if (imageData[40] != null) {
                loadImageFromHdpBuffer(40, 3, 1);
            }
            unloadTexts();
            // Only a full unload gives the font its animation back. After a partial unload,
            // fontSprite.animation stays null until reset.
            fontSprite.animation = animations[0];
            fontSprite.frame = 0;
        }
        // Raw image data is dropped in both modes. Any later createImages needs its data reloaded
        // first.
        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = null;
        }
        System.gc();
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println(new StringBuffer().append("after menu unloading: ").append(formatKb(freeMemory)).append(" kb (-")
                .append(formatKb(memoryDelta)).append(")").toString());
        System.out.println("**** UNLOAD MENU DONE ****\n");
    }

    public static final void loadMenuCars() {
        carData = new int[10][][];
        openPack("/CAR.pak");
        for (int car = 0; car < 10; car++) {
            // Row 0 holds 7 stats, with slot 6 holding the palette size. Rows 1 to 32 hold three
            // values each, and row 33 holds the palette.
            carData[car] = new int[34][];
            seekPack(car);
            try {
                packSkip(23);
                carData[car][0] = new int[7];
                carData[car][0][0] = packReadUShort();
                // packed stats: 4 bits, 2 bits and 10 bits
                int packed = packReadUShort();
                // Top 4 bits, bits 10 to 11, and low 10 bits. For packed 0x5C2A this gives 5, 3
                // and 42.
                carData[car][0][1] = (packed & 0xf000) >> 12;
                carData[car][0][2] = (packed & 0xc00) >> 10;
                carData[car][0][3] = packed & 0x3ff;
                carData[car][0][4] = packReadUByte();
                carData[car][0][5] = packReadUShort();
                for (int row = 1; row < 33; row++) {
                    carData[car][row] = new int[3];
                    for (int col = 0; col < 3; col++) {
                        carData[car][row][col] = packReadUShort();
                    }
                }
                // A negative size throws here. The car then keeps only the rows already read, and
                // the loop goes on with the next car.
                int paletteSize = packReadByte();
                carData[car][0][6] = paletteSize;
                carData[car][33] = new int[paletteSize];
                for (int i = 0; i < paletteSize; i++) {
                    carData[car][33][i] = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(e).append(": loadMenuCars(").append(car).append(")")
                        .toString());
            }
        }
        closeResourceStream();
    }

    public static final void renderPriceLabels() {
        // fillRect and drawString draw on the static graphics. It is pointed at each offscreen
        // label and restored at the end.
        Graphics savedGraphics = graphics;
        for (int level = unlockedTracks; level < 8; level++) {
            images[4 + level][0] = null;
            Image image;
            graphics = (image = Image.createImage(352, 62)).getGraphics();
            graphics.setColor(0);
            fillClippedRect(0, 0, 352, 62);
            // pricePerSlot[level] feeds label image 4 + level. Levels run from unlockedTracks
            // through 7, the last pricePerSlot entry.
            String label = new StringBuffer().append(new String(texts[101])).append(" ").append(pricePerSlot[level]).append(" $")
                    .toString();
            // unloadMenu clears fontSprite.animation, so the font must be re-pointed before any drawing.
            fontSprite.animation = animations[0];
            fontSprite.frame = 0;
            drawString(label, 0, 176, 29, 3);
            images[4 + level][0] = image;
            // The label is drawn directly, so the raw data for this image is not needed.
            imageData[4 + level] = null;
        }
        graphics = savedGraphics;
    }

    public static final byte[][] loadTexts(int entry) {
        byte[][] result = null;
        openPack(textPackName);
        seekPack(entry);
        try {
            short count;
            // The count is narrowed to short, so counts above 32767 turn negative and the
            // allocation throws. On a failure before this line the method returns null. On a later
            // failure it returns an array with trailing null entries.
            result = new byte[count = (short) packReadUShort()][];
            for (int i = 0; i < count; i++) {
                short length;
                byte[] text;
                packRead(text = new byte[length = (short) packReadUShort()], text.length);
                result[i] = text;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error loadTexts: ").append(e).toString());
        }
        closeResourceStream();
        return result;
    }

    public static final void unloadTexts() {
        if (texts != null) {
            for (int i = 0; i < texts.length; i++) {
                texts[i] = null;
            }
            texts = null;
        }
    }

    public static final void loadTrack(int track) {
        openPack("/TRACK.pak");
        seekPack(track);
        trackInfo = new int[6];
        try {
            trackInfo[0] = packReadByte();
            // The first byte is not masked. Sign bits from a negative value only reach the top
            // byte, which 0xff000000 sets anyway, so the colour is unaffected.
            skyColor = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            groundColor = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            groundFadeColor = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            grassStripeColor = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            fogDistance = packReadUShort();
            trackInfo[1] = packReadByte();
            trackInfo[2] = packReadByte();
            trackInfo[3] = packReadUShort();
            trackInfo[4] = packReadUShort();
            trackInfo[5] = packReadUShort();
            // These nine bytes and the short after roadLength are read only to keep the stream
            // aligned with the following fields.
            packReadByte();
            packReadByte();
            packReadByte();
            packReadByte();
            packReadByte();
            packReadByte();
            packReadByte();
            packReadByte();
            packReadByte();
            halfRoadWidth = packReadUShort();
            roadLength = packReadUShort();
            packReadUShort();
            speedLineAltColor = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            backgroundColor = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            // low 7 bits: lane count, high bit: lane flag
            byte lanesByte;
            laneCount = (byte) ((lanesByte = (byte) packReadByte()) & 0x7f);
            laneFlag = (lanesByte & 0x80) != 0;
            cooldowns = new byte[laneCount];
            byte laneBits = (byte) packReadByte();
            shoulderWidth = halfRoadWidth * 16 / 100;
            // Lanes share twice the road width less a 16% shoulder. For halfRoadWidth 1000: shoulder
            // 160, and with 3 lanes laneWidth = 840*2/3 = 560. A lane count of 0 throws here,
            // which ends the load through the catch.
            laneWidth = (halfRoadWidth - shoulderWidth) * 2 / laneCount;
            if (laneCount == 2) {
                firstLaneOffset = -laneWidth;
            } else if (laneCount == 3) {
                firstLaneOffset = -laneWidth - laneWidth / 2;
            } else if (laneCount == 4) {
                firstLaneOffset = -2 * laneWidth;
            } else {
                System.out.println(new StringBuffer().append("INVALID NUMBER OF LANES => ").append(laneCount).toString());
                int ignored = 0;
            }
            // This shifts from the left lane edge to its centre. With 3 lanes of 560, the offset
            // becomes -840 + 280 = -560, giving centres at -560, 0 and 560. With 2 lanes of 840,
            // the centres are -420 and 420.
            firstLaneOffset += laneWidth / 2;
            // The high nibble marks reverse lanes and the low nibble marks used lanes. Only the
            // first laneCount bits are counted. For laneBits 0x23 there are 2 active lanes, and 1
            // of them is free because lane 1 is also reverse.
            reverseLaneMask = (byte) ((laneBits & 0xf0) >>> 4) & 0xf;
            laneMask = (byte) (laneBits & 0xf);
            activeLanes = 0;
            freeLanes = 0;
            for (int i = 0; i < laneCount; i++) {
                if ((laneMask >> i & 1) == 1) {
                    activeLanes++;
                }
            }
            for (int i = 0; i < laneCount; i++) {
                if (((laneMask & ~reverseLaneMask) >> i & 1) == 1) {
                    freeLanes++;
                }
            }
            hudBackgroundColor = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            segmentCount = packReadUShort();
            segmentCurves = new byte[segmentCount];
            segmentSlopes = new byte[segmentCount];
            segmentTypes = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // Shifting left by 2 and narrowing to byte keeps only the low 6 bits as a signed
                // value in steps of 4. A stored 10 becomes 40, and a stored 48 becomes 192, which
                // is -64.
                segmentCurves[i] = (byte) (packReadUByte() << 2);
                segmentSlopes[i] = (byte) (packReadUByte() << 2);
                segmentTypes[i] = (byte) packReadUByte();
            }
            colorA = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            colorB = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            colorC = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            colorD = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            colorE = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
            signHeight = packReadUShort();
            heightGrowth = packReadUShort();
            widthGrowth = packReadUShort();
            sceneryOffset = packReadUShort();
            colorShadeA = packReadUShort();
            colorShadeB = packReadUShort();
            colorShadeC = packReadUShort();
            colorZoneCount = packReadUShort();
            // Without zones the arrays are null, not empty, so readers must check for null.
            if (colorZoneCount != 0) {
                objectColors = new int[colorZoneCount];
                sceneryX = new short[colorZoneCount];
                sceneryY = new short[colorZoneCount];
                for (int i = 0; i < colorZoneCount; i++) {
                    objectColors[i] = 0xff000000 | packReadByte() << 16 | (packReadByte() & 0xff) << 8 | packReadByte() & 0xff;
                    sceneryX[i] = packReadShort();
                    sceneryY[i] = packReadShort();
                }
            } else {
                objectColors = null;
                sceneryX = null;
                sceneryY = null;
            }
            int objectCount;
            objectPositions = new int[objectCount = packReadUShort()];
            objectSpeeds = new int[objectCount];
            objectRanges = new int[objectCount];
            objectFlags = new byte[objectCount];
            objectTypes = new byte[objectCount];
            objectSprites = new byte[objectCount][];
            objectAltSprites = new byte[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                byte spriteId = (byte) packReadByte();
                byte imageId = (byte) packReadByte();
                byte frame = (byte) packReadByte();
                byte altSpriteId = (byte) packReadByte();
                byte altImageId = (byte) packReadByte();
                byte altFrame = (byte) packReadByte();
                // -1 in the first byte means the object has no primary sprite. The alternate is
                // kept if any of its three bytes is not -1.
                if (spriteId != -1) {
                    objectSprites[i] = new byte[3];
                    objectSprites[i][0] = spriteId;
                    objectSprites[i][1] = imageId;
                    objectSprites[i][2] = frame;
                }
                if (altSpriteId != -1 || altImageId != -1 || altFrame != -1) {
                    objectAltSprites[i] = new byte[3];
                    objectAltSprites[i][0] = altSpriteId;
                    objectAltSprites[i][1] = altImageId;
                    objectAltSprites[i][2] = altFrame;
                }
                objectPositions[i] = packReadUShort();
                objectSpeeds[i] = packReadUShort();
                objectRanges[i] = packReadUShort();
                objectFlags[i] = (byte) packReadUByte();
                objectTypes[i] = (byte) packReadUByte();
                // Converts the stored speed with the current depthBase, so depthBase must be set
                // and nonzero before loading. With depthBase 64, a stored 100 becomes
                // 100*640*512/6400 = 5120. Stored values above 6553 overflow int in the
                // multiplication.
                objectSpeeds[i] = objectSpeeds[i] * 640 * 512 / (depthBase * 100);
            }
            groupCount = packReadShort();
            groupSizes = new byte[groupCount];
            groupShapes = new short[groupCount][][];
            groupOffsets = new int[groupCount];
            for (int i = 0; i < groupCount; i++) {
                groupSizes[i] = (byte) packReadUByte();
                groupShapes[i] = new short[groupSizes[i]][];
                groupOffsets[i] = packReadUShort();
                for (int j = 0; j < groupSizes[i]; j++) {
                    byte shapeType;
                    // Each shape type has its own field count. Type 0 has three signed bytes,
                    // types 1 and 3 have four shorts, type 2 has six and type 4 has two. Other
                    // types leave the entry null. Values above 32767 wrap negative when narrowed.
                    if ((shapeType = (byte) packReadUByte()) == 0) {
                        groupShapes[i][j] = new short[4];
                        groupShapes[i][j][0] = shapeType;
                        groupShapes[i][j][1] = (short) packReadByte();
                        groupShapes[i][j][2] = (short) packReadByte();
                        groupShapes[i][j][3] = (short) packReadByte();
                    } else if (shapeType == 1) {
                        groupShapes[i][j] = new short[5];
                        groupShapes[i][j][0] = shapeType;
                        groupShapes[i][j][1] = (short) packReadUShort();
                        groupShapes[i][j][2] = (short) packReadUShort();
                        groupShapes[i][j][3] = (short) packReadUShort();
                        groupShapes[i][j][4] = (short) packReadUShort();
                    } else if (shapeType == 2) {
                        groupShapes[i][j] = new short[7];
                        groupShapes[i][j][0] = shapeType;
                        groupShapes[i][j][1] = (short) packReadUShort();
                        groupShapes[i][j][2] = (short) packReadUShort();
                        groupShapes[i][j][3] = (short) packReadUShort();
                        groupShapes[i][j][4] = (short) packReadUShort();
                        groupShapes[i][j][5] = (short) packReadUShort();
                        groupShapes[i][j][6] = (short) packReadUShort();
                    } else if (shapeType == 3) {
                        groupShapes[i][j] = new short[5];
                        groupShapes[i][j][0] = shapeType;
                        groupShapes[i][j][1] = (short) packReadUShort();
                        groupShapes[i][j][2] = (short) packReadUShort();
                        groupShapes[i][j][3] = (short) packReadUShort();
                        groupShapes[i][j][4] = (short) packReadUShort();
                    } else if (shapeType == 4) {
                        groupShapes[i][j] = new short[3];
                        groupShapes[i][j][0] = shapeType;
                        groupShapes[i][j][1] = (short) packReadUShort();
                        groupShapes[i][j][2] = (short) packReadUShort();
                    }
                }
            }
            placementCount = (short) packReadUShort();
            placementObjects = new byte[placementCount];
            placementPositions = new short[placementCount];
            for (int i = 0; i < placementCount; i++) {
                placementObjects[i] = (byte) packReadByte();
                placementPositions[i] = (short) packReadUShort();
            }
            roadMap = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                short cell;
                // cells of type 0x6000 refer to a placed object
                if (((cell = (short) packReadUShort()) & 0xf000) == 24576) {
                    int objectIndex = placementObjects[cell & 0x7ff] & 0xff;
                    byte altFrame = objectAltSprites[objectIndex][2];
                    // With raceSettings[2] at 1 or 3, placed objects whose alternate frame is not 0 or
                    // 1 are dropped, and the cell is stored as 0.
                    if (raceSettings[2] != 1 && raceSettings[2] != 3 || altFrame == 0 || altFrame == 1) {
                        roadMap[i] = cell;
                    } else {
                        roadMap[i] = 0;
                    }
                } else {
                    roadMap[i] = cell;
                }
            }
            // The first five slots of each zoom table are kept apart. Track object i uses slot 5 +
            // i, matching prepareTrackObjects.
            zoomedImages = new Image[5 + objectCount][][];
            zoomFrames = new int[5 + objectCount][][];
            zoomWidths = new int[5 + objectCount][];
            zoomHeights = new int[5 + objectCount][];
            zoomOffsetsX = new int[5 + objectCount][];
            zoomOffsetsY = new int[5 + objectCount][];
            frameSourceIds = new int[5 + objectCount][];
            opponentCount = (byte) packReadByte();
            // There are two rows more than opponents. Only the first opponentCount rows are filled
            // here, and the last two stay all zero.
            TrackData.carParams = new int[opponentCount + 2][];
            for (int i = 0; i < opponentCount + 2; i++) {
                TrackData.carParams[i] = new int[7];
            }
            for (int i = 0; i < opponentCount; i++) {
                TrackData.carParams[i][0] = packReadByte();
                TrackData.carParams[i][1] = packReadUShort();
                TrackData.carParams[i][2] = packReadByte();
                TrackData.carParams[i][5] = packReadByte();
                TrackData.carParams[i][3] = packReadUShort();
                TrackData.carParams[i][4] = TrackData.carParams[i][5];
                TrackData.carParams[i][6] = -1;
                // This rescales from percent to 1/256 units, so 50 becomes 128. Slot 4 starts
                // equal to slot 5, and slot 6 starts at -1.
                TrackData.carParams[i][0] = (short) ((TrackData.carParams[i][0] << 8) / 100);
                TrackData.carParams[i][2] *= 1000;
            }
            cameraHeights = new int[3];
            cameraHeights[0] = 161280;
            cameraHeights[1] = 153600;
            cameraHeights[2] = 148480;
            depthBases = new int[3];
            depthBases[0] = 25088;
            depthBases[1] = 21504;
            depthBases[2] = 19200;
            viewShifts = new int[3];
            viewShifts[0] = 0;
            viewShifts[1] = 2560;
            viewShifts[2] = 5120;
            startPressed = false;
            busted = false;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(": loadTrack(").append(track).append(")").toString());
        }
        closeResourceStream();
    }

    /**
     * With precalc, objectSprites is null afterwards, so another call needs a fresh loadTrack.
     */
    public static final void prepareTrackObjects(boolean precalc) {
        int[] frames = new int[1];
        if (precalc) {
            for (int i = 0; i < objectSprites.length; i++) {
                if (objectSprites[i] != null) {
                    byte imageId = objectSprites[i][1];
                    // Several objects can share an image, and the check decodes each one only
                    // once. Its raw bytes are freed straight away.
                    if (images[imageId][0] == null) {
                        loadImageFromHdpBuffer(imageId, 0, 1);
                        imageData[imageId] = null;
                    }
                }
            }
            System.gc();
        }
        for (int i = 0; i < objectSprites.length; i++) {
            if (objectSprites[i] != null) {
                byte spriteId = objectSprites[i][0];
                byte imageId = objectSprites[i][1];
                byte frame = objectSprites[i][2];
                if (precalc) {
                    frames[0] = frame;
                    int zoomLevels = 5;
                    // Image 100 gets three zoom levels instead of five.
                    if (imageId == 100) {
                        zoomLevels = 3;
                    }
                    precalcZoomedSprites(5 + i, spriteId, imageId, frames, 0, zoomLevels);
                } else {
                    addSpriteToLoad(imageId, true, -1);
                    addAnimToLoad(spriteId, null);
                }
                // Alternate sprites load only when flag bit 2 is set, the alternate id is
                // non-negative, and precalc is off.
                if ((objectFlags[i] & 2) != 0 && objectAltSprites[i] != null) {
                    byte altSpriteId = objectAltSprites[i][0];
                    byte altImageId = objectAltSprites[i][1];
                    if (altSpriteId >= 0 && !precalc) {
                        addSpriteToLoad(altImageId, false, 0);
                        addAnimToLoad(altSpriteId, null);
                    }
                }
            }
        }
        if (precalc) {
            // the zoomed copies replace the source images
            for (int i = 0; i < objectSprites.length; i++) {
                if (objectSprites[i] != null) {
                    byte imageId = objectSprites[i][1];
                    if (images[imageId][0] != null) {
                        unloadImage(imageId);
                    }
                    objectSprites[i] = null;
                }
            }
            objectSprites = null;
        }
        System.gc();
    }


    // Applies the score, pursuit and boost gains of one event; in cop chase mode penalties lower the score
    public static final void addEventScore(boolean penalty, int amount, int pursuitGain, int boostGain, int counterIndex, int extraCounterIndex) {
        // A running scoreMultiplierTimer doubles the score and counter change; pursuit and boost
        // gains are not doubled.
        int scaledAmount = amount * (scoreMultiplierTimer > 0 ? 2 : 1);
        pursuitLevel += pursuitGain;
        boostProgress += boostGain;
        // With a penalty in mode 3 the amount is subtracted and the score floored at 0, so a
        // negative amount (events 24 and 27) adds to it. The counter records the same signed
        // change.
        if (raceSettings[2] == 3 && penalty) {
            prizeMoney -= scaledAmount;
            if (prizeMoney < 0) {
                prizeMoney = 0;
            }
            raceResults[counterIndex] += -scaledAmount;
        } else {
            prizeMoney += scaledAmount;
            raceResults[counterIndex] += scaledAmount;
        }
        // -1 means no extra counter; otherwise that counter counts occurrences, not points.
        if (extraCounterIndex != -1) {
            raceResults[extraCounterIndex]++;
        }
    }

    public static final void handleEvent(int event) {
        int mode = raceSettings[2];
        switch (event) {
            case 1:
                // The part over 1000 ms is kept, so the award keeps pace with elapsed time rather
                // than with frames.
                bonusTimerSmall += frameDelta;
                if (bonusTimerSmall > 1000) {
                    bonusTimerSmall -= 1000;
                    addEventScore(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                bonusTimerLarge += frameDelta;
                if (bonusTimerLarge > 1000) {
                    bonusTimerLarge -= 1000;
                    addEventScore(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                addEventScore(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                if (playerCar.speed > 0) {
                    contactTimerStrong += frameDelta;
                    if (contactTimerStrong > 1000) {
                        contactTimerStrong -= 1000;
                        addEventScore(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (playerCar.speed > 0) {
                    contactTimerWeak += frameDelta;
                    if (contactTimerWeak > 1000) {
                        contactTimerWeak -= 1000;
                        addEventScore(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (playerCar.speed > 14222) {
                    // Boost gain grows with speed above 14222: at 16782 it is 2560 / 256 = 10.
                    addEventScore(false, 50, 3, (playerCar.speed - 14222) / 256, 17, -1);
                }
                break;
            case 8:
                if (mode != 3 && playerCar.speed > 10667) {
                    // The penalty is 50 plus 10 per 256 speed units above 10667: at 13227 it is 10
                    // * 10 + 50 = 150. Mode 3 has no crash penalty.
                    bonusAmount = (short) ((playerCar.speed - 10667 >> 8) * 10 + 50);
                    addEventScore(true, bonusAmount, 5, 2, 19, -1);
                    requestSound(17, 1);
                    capturingSnapshot = true;
                    bonusPopupTimer = 4000;
                }
                break;
            case 9:
                addEventScore(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                addEventScore(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27:
                {
                    int amount = 250;
                    // Event 27 scores -250 but reuses the message of event 14.
                    if (event == 27) {
                        amount = -250;
                        event = 14;
                    }
                    addEventScore(true, amount, 5, 15, 7, 6);
                    break;
                }
            case 15:
            case 16:
                if (mode == 2 || mode == 3) {
                    System.out.println("OUTLAW_COLLISION_COP invalid in bta or cchase mode !!");
                    int ignored = 0;
                }
                addEventScore(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24:
                {
                    int amount = 2000;
                    // Unlike event 27, event 24 keeps its own message id.
                    if (event == 24) {
                        amount = -2000;
                    }
                    addEventScore(true, amount, 15, 200, 5, 4);
                    break;
                }
            case 20:
            case 21:
                if (mode == 3) {
                    System.out.println("OUTLAW_TAKEDOWN_COP in cop chase mode !!");
                    int ignored = 0;
                }
                addEventScore(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                addEventScore(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                addEventScore(true, 2000, 15, 40, 1, 0);
                break;
            case 26:
                // From lap 2 on, this returns before the pursuit cap, the boost conversion and the
                // message, so no distance message appears.
                if (currentLap >= 2) {
                    return;
                }
                break;
            default:
                break;
        }
        // Only the upper bound is enforced; drawHud maps 0 to 500 onto the pursuit bar.
        if (pursuitLevel > 500) {
            pursuitLevel = 500;
        }
        // Every 100 boost progress points turn into one boost, up to 8
        if (boostCount >= 8) {
            // At the cap, further progress is discarded rather than banked.
            boostProgress = 0;
            boostCount = 8;
        } else if (boostProgress >= 100) {
            // Whole hundreds become boosts and the remainder is dropped: 250 gives two boosts and
            // leaves 0.
            boostProgress /= 100;
            boostCount += boostProgress;
            boostProgress = 0;
            if (boostCount > 8) {
                boostCount = 8;
            }
        }
        // Show the event's message unless a more important one is still on screen
        if (event >= 1 && (messageTimer <= 0 || event + 19 - 1 > messageTextId)) {
            // Events 1 to 5 repeat while their condition lasts, so they never replace a running
            // message and only show once messageTimer is at or below -3000.
            if (event <= 5 && messageTimer > -3000) {
                return;
            }
            // Message ids are event + 18, so event 1 maps to text 19 and event 26 to text 44, the
            // distance message that drawHud extends in mode 1.
            messageTextId = event + 19 - 1;
            messageTimer = 1000;
        }
    }

    public static final void useBoost() {
        if (boostAnimTimer <= 0) {
            if (boostCount > 0) {
                // Captures the bar width before the boost is spent, unless an animation is already
                // running, so a second boost keeps easing from the earlier start. The first boost
                // is 14 wide and each further one 15, plus the progress share: 3 boosts and 40
                // progress give 14 + 30 + 6 = 50.
                boostBarStartWidth = 14 + (boostCount - 1) * 15;
                boostBarStartWidth += boostProgress * 15 / 100;
            } else {
                boostBarStartWidth = boostProgress * 14 / 100;
            }
            animatedBoostBarWidth = boostBarStartWidth;
        }
        boostAnimTimer = 4000;
        boostCount--;
        // The target width leaves out boostProgress; drawHud adds it back once the animation ends.
        if (boostCount > 0) {
            boostBarWidth = 14 + (boostCount - 1) * 15;
            return;
        }
        boostBarWidth = 0;
    }

    /**
     * The flash spans 30 width units from the bar end, using the animated width while a shrink is
     * still running.
     */
    public static final void startBoostFlash() {
        nitroTimer = 1800;
        if (animatedBoostBarWidth != 0) {
            nitroBarX = animatedBoostBarWidth;
            nitroBarEndX = animatedBoostBarWidth + 30;
            return;
        }
        nitroBarX = boostBarWidth;
        nitroBarEndX = boostBarWidth + 30;
    }

    public static final void drawRaceView() {
        // Outside a full redraw only one HUD element is refreshed per frame
        int updateSlot = frameCounter % 6;
        if (messageTextId != shownMessageId) {
            // A changed message suppresses every slot-based refresh this frame. Their shown values
            // stay stale, so they are drawn on a later matching frame.
            updateSlot = -1;
        }
        int mode = raceSettings[2];
        uiSprite.animation = animations[31];
        setClipRegion(0, 356, 352, 60);
        int activeOpponents = 0;
        // An opponent counts as active while carParams[i][4] is above 0; the count selects frame
        // 18 + count.
        for (int i = 0; i < opponentCount; i++) {
            if (TrackData.carParams[i][4] > 0) {
                activeOpponents++;
            }
        }
        if (boostAnimTimer > 0) {
            int width;
            int delta;
            // The bar eases linearly from boostBarStartWidth back to boostBarWidth as
            // boostAnimTimer runs from 4000 to 0. With start 50, target 29 and timer 2000 it is 29
            // + 21 * 2000 / 4000 = 39. Only a shrink erases the strip beyond the new end.
            if ((delta = (width = boostBarWidth + (boostBarStartWidth - boostBarWidth) * boostAnimTimer / 4000) - animatedBoostBarWidth) < 0) {
                uiSprite.setAnimation(2);
                setClipRegion(35 + width * 2 - 3, 378, 352, 60);
                uiSprite.draw(149, 398);
                uiSprite.setAnimation(2);
                setClipRegion(0, 348, 352, 30);
                uiSprite.draw(52, 398);
                setClipRegion(0, 356, 352, 60);
            }
            animatedBoostBarWidth = width;
        } else if (animatedBoostBarWidth != 0) {
            if (boostCount > 0) {
                boostBarWidth = 14 + (boostCount - 1) * 15;
                boostBarWidth += boostProgress * 15 / 100;
            } else {
                boostBarWidth = boostProgress * 14 / 100;
            }
            uiSprite.setAnimation(2);
            setClipRegion(0, 378, 352, 60);
            uiSprite.draw(149, 398);
            uiSprite.setAnimation(2);
            setClipRegion(0, 348, 352, 30);
            uiSprite.draw(52, 398);
            setClipRegion(0, 356, 352, 60);
            graphics.setColor(hudBackgroundColor);
            fillClippedRect(-2, 382, 24, 35);
            uiSprite.setAnimation(5 + boostCount);
            uiSprite.draw(9, 396);
            shownBoostCount = boostCount;
            if (shownBoostCount < boostCount) {
                nitroSprite.setAnimation(3);
            }
            if (boostBarWidth > 0) {
                setClipRegion(0, 0, 352, 416);
                if (boostCount != 8) {
                    setClipRegion(32, 0, boostBarWidth * 2, 416);
                }
                uiSprite.setAnimation(4);
                uiSprite.draw(151, 396);
            }
            animatedBoostBarWidth = 0;
        }
        setClipRegion(0, 356, 352, 60);
        if (!nitroSprite.finished) {
            nitroSprite.draw(53, 366);
        }
        if (fullRedraw) {
            if (metricUnits) {
                uiSprite.setAnimation(1);
            } else {
                uiSprite.setAnimation(0);
            }
            uiSprite.draw(335, 394);
            uiSprite.setAnimation(38);
            uiSprite.draw(335, 408);
            uiSprite.setAnimation(2);
            setClipRegion(0, 378, 352, 60);
            uiSprite.draw(149, 398);
            uiSprite.setAnimation(2);
            setClipRegion(0, 348, 352, 30);
            uiSprite.draw(52, 398);
            setClipRegion(0, 356, 352, 60);
            if (animatedBoostBarWidth != 0) {
                graphics.setColor(hudBackgroundColor);
                fillClippedRect(-2, 382, 24, 35);
                uiSprite.setAnimation(5 + shownBoostCount);
                uiSprite.draw(9, 396);
                shownBoostCount = boostCount;
                setClipRegion(0, 0, 352, 416);
                if (boostCount != 8) {
                    uiSprite.setAnimation(4);
                }
                uiSprite.draw(151, 396);
            } else {
                graphics.setColor(hudBackgroundColor);
                fillClippedRect(-2, 382, 24, 35);
                uiSprite.setAnimation(5 + boostCount);
                uiSprite.draw(9, 396);
                shownBoostCount = boostCount;
                if (boostCount > 0) {
                    boostBarWidth = 14 + (boostCount - 1) * 15;
                    boostBarWidth += boostProgress * 15 / 100;
                } else {
                    boostBarWidth = boostProgress * 14 / 100;
                }
                if (boostBarWidth != 0) {
                    setClipRegion(0, 0, 352, 416);
                    if (boostCount != 8) {
                        setClipRegion(32, 0, boostBarWidth * 2, 416);
                    }
                    uiSprite.setAnimation(4);
                    uiSprite.draw(151, 396);
                }
            }
            if (mode == 1) {
                setClipRegion(0, 0, 352, 74);
                graphics.setColor(skyColor);
                fillClippedRect(286, 0, 64, fontMetrics[0][1] + 2);
                String bountyText = "";
                try {
                    bountyText = new StringBuffer().append(new String(texts[50], "ISO8859_1")).append(" ")
                            .append(new Integer(betAmounts[raceSettings[3]]).toString()).append("$").toString();
                } catch (Exception e) {}
                drawString(bountyText, 0, 350, 0 + (fontMetrics[0][1] + 2), 40);
            } else {
                setClipRegion(0, 0, 352, 74);
                graphics.setColor(skyColor);
                fillClippedRect(260, -4, 85, 28);
                drawNumberPadded(prizeMoney, 0, 345, -4, 24, 2);
            }
            setClipRegion(0, 0, 352, 74);
            uiSprite.setAnimation(29 + playerRank);
            uiSprite.draw(26, 22);
            setClipRegion(0, 0, 352, 74);
            uiSprite.setAnimation(28);
            uiSprite.draw(66, 20);
            setClipRegion(0, 0, 352, 74);
            uiSprite.setAnimation(18 + activeOpponents);
            uiSprite.draw(86, 22);
            if (mode != 1 && mode != 3) {
                uiSprite.setAnimation(15);
                uiSprite.draw(282, 32);
                int pursuitBarWidth;
                // Pursuit 0 to 500 maps to 0 to 68 bar units, each 2 px from x 214: 250 gives 34
                // units, 68 px.
                if ((pursuitBarWidth = pursuitLevel * 68 / 500) > 0) {
                    setClipRegion(214, 0, pursuitBarWidth * 2, 74);
                    uiSprite.setAnimation(16);
                    uiSprite.draw(282, 32);
                }
            }
            if (mode == 2) {
                setClipRegion(0, 0, 352, 74);
                drawString(new StringBuffer().append(beatThemAllPoints).append(" PTS").toString(), 0, 340, 57, 40);
            }
        } else {
            // Redraws the count icon (frame 5 + count, 5 to 13) when the count drops or no
            // animation is running. A rise also restarts the boost sprite at frame 3.
            if (shownBoostCount != boostCount && (boostAnimTimer < 0 || boostCount < shownBoostCount)) {
                graphics.setColor(hudBackgroundColor);
                fillClippedRect(-2, 382, 24, 35);
                uiSprite.setAnimation(5 + boostCount);
                uiSprite.draw(9, 396);
                if (shownBoostCount < boostCount) {
                    nitroSprite.setAnimation(3);
                }
                shownBoostCount = boostCount;
            }
            if (boostAnimTimer <= 0) {
                int targetWidth;
                if (boostCount > 0) {
                    targetWidth = 14 + (boostCount - 1) * 15 + boostProgress * 15 / 100;
                } else {
                    targetWidth = boostProgress * 14 / 100;
                }
                int delta;
                // Growth paints only the added strip; with all 8 boosts the whole bar is drawn
                // unclipped.
                if ((delta = targetWidth - boostBarWidth) > 0) {
                    int oldWidth = boostBarWidth;
                    setClipRegion(0, 0, 352, 416);
                    if (boostCount != 8) {
                        setClipRegion(23 + oldWidth * 2 + 12 - 3, 0, delta * 2, 416);
                    }
                    uiSprite.setAnimation(4);
                    uiSprite.draw(151, 396);
                } else if (delta < 0) {
                    int shrink = delta * -1;
                    int newWidth = targetWidth;
                    setClipRegion(16 + newWidth, 402, shrink, 14);
                    setClipRegion(16 + newWidth, 402, shrink, 14);
                }
                boostBarWidth = targetWidth;
            }
            setClipRegion(0, 0, 352, 282);
            if (mode != 1 && prizeMoney != shownScore && updateSlot == 3) {
                graphics.setColor(skyColor);
                fillClippedRect(245, -4, 100, 28);
                drawNumberPadded(prizeMoney, 0, 345, -4, 24, 2);
            }
            if (shownRank != playerRank && updateSlot == 4) {
                graphics.setColor(skyColor);
                fillClippedRect(0, 0, 54, 42);
                uiSprite.setAnimation(29 + playerRank);
                uiSprite.draw(26, 22);
            }
            if (activeOpponents != shownOpponentCount && updateSlot == 5) {
                graphics.setColor(skyColor);
                fillClippedRect(54, 9, 12, 9);
                uiSprite.setAnimation(18 + activeOpponents);
                uiSprite.draw(86, 22);
            }
            if (mode != 1 && mode != 3 && shownPursuitLevel != pursuitLevel && updateSlot == 0) {
                // Bar ends are in units offset by 107 and doubled to pixels, so unit 107 is x 214,
                // where the bar starts.
                int oldEnd = shownPursuitLevel * 68 / 500 + 107;
                int newEnd = pursuitLevel * 68 / 500 + 107;
                // Growth paints only the new strip; a drop clears the whole bar area and redraws
                // the empty frame 15.
                if (shownPursuitLevel < pursuitLevel && newEnd - oldEnd > 0) {
                    setClipRegion(oldEnd * 2, 0, newEnd * 2 - oldEnd * 2, 74);
                    uiSprite.setAnimation(16);
                    uiSprite.draw(282, 32);
                }
                if (shownPursuitLevel != pursuitLevel && oldEnd - newEnd > 0) {
                    if (pursuitLevel != 0) {
                        setClipRegion(newEnd * 2, 0, oldEnd * 2 - newEnd * 2, 74);
                    }
                    graphics.setColor(skyColor);
                    setClipRegion(0, 0, 352, 416);
                    fillClippedRect(216, 24, 136, 20);
                    uiSprite.setAnimation(15);
                    uiSprite.draw(282, 32);
                }
            }
        }
        if (messageTextId != shownMessageId || multiLineMessage) {
            setClipRegion(0, 0, 352, 74);
            graphics.setColor(skyColor);
            if (mode == 2) {
                fillClippedRect(0, 47, 352, 29);
            } else {
                fillClippedRect(0, 47, 352, 29);
            }
            if (messageTimer > 0) {
                // A running boost flash hides the message text, though its area is still cleared.
                if (messageTextId >= 19 && nitroTimer <= 0) {
                    String message = "";
                    try {
                        message = new String(texts[messageTextId], "ISO8859_1");
                    } catch (Exception e) {}
                    if (mode == 1 && messageTextId == 44) {
                        // Append the remaining distance, converted to yards when not metric
                        // Remaining distance is segments left times 10: 30 segments give 300 M, or
                        // 300 * 109 / 100 = 327 Y.
                        int distance = (segmentCount - playerCar.segment + duelStartSegment) * 1000 / 100;
                        if (!metricUnits) {
                            distance = distance * 109 / 100;
                        }
                        String withDistance = new StringBuffer().append(message).append("\n").append(distance).toString();
                        if (metricUnits) {
                            message = new StringBuffer().append(withDistance).append(" M").toString();
                        } else {
                            message = new StringBuffer().append(withDistance).append(" Y").toString();
                        }
                    }
                    // A newline after the first character makes the message multi-line. The clip
                    // then opens to the full screen so the second line can fall below y 74, and
                    // the area is cleared and redrawn every frame while it lasts.
                    multiLineMessage = message.indexOf(10) > 0;
                    if (multiLineMessage) {
                        setClipRegion(0, 0, 352, 416);
                    }
                    drawString(message, 0, 176, 47, 17);
                }
            } else {
                // Id 18 sits below every event id, so the next event replaces it, and nothing is
                // drawn because drawing needs 19 or more.
                messageTextId = 18;
            }
        }
        // Points are redrawn whenever they differ but are only marked shown in slot 5, so they may
        // be redrawn for several frames.
        if (mode == 2 && beatThemAllPoints != shownPoints) {
            setClipRegion(0, 0, 352, 74);
            graphics.setColor(skyColor);
            fillClippedRect(300, 47, 40, 9);
            drawString(new StringBuffer().append(beatThemAllPoints).append(" PTS").toString(), 0, 340, 57, 40);
        }
        shownMessageId = messageTextId;
        // Each shown value advances only in its own slot, so a mismatch stays until that slot's
        // frame draws it.
        if (updateSlot == 0) {
            shownPursuitLevel = pursuitLevel;
        }
        if (updateSlot == 3) {
            shownScore = prizeMoney;
        }
        if (updateSlot == 4) {
            shownRank = playerRank;
        }
        if (updateSlot == 5) {
            shownOpponentCount = activeOpponents;
        }
        if (updateSlot == 5) {
            shownPoints = beatThemAllPoints;
        }
    }

    /**
     * Mode 2 points: type 3 gives 1; type 1 gives 2 when carParams[id][6] is 0 to 2 and 1
     * otherwise; other types give nothing.
     */
    public static final void addPointsFor(TrackData car) {
        if (car.type == 3) {
            beatThemAllPoints++;
            return;
        }
        if (car.type == 1) {
            int level;
            if ((level = TrackData.carParams[car.carIndex][6] + 1) >= 1 && level <= 3) {
                beatThemAllPoints += 2;
                return;
            }
            beatThemAllPoints++;
        }
    }

    /**
     * Maps a collision to a handleEvent id. Only pairs where car.type is 0 score; living and
     * destroyed targets map to different events, and mode 3 has its own set.
     */
    public static final void handleCollision(TrackData car, TrackData other) {
        int mode = raceSettings[2];
        if (car.type == 0) {
            if (other.getHealth() > 0) {
                if (other.type == 2) {
                    if (mode == 3) {
                        handleEvent(25);
                        return;
                    }
                    handleEvent(10);
                    return;
                }
                if (other.type == 1) {
                    if (mode == 3) {
                        if (other.carIndex == 0) {
                            handleEvent(27);
                            return;
                        }
                        handleEvent(22);
                        return;
                    }
                    // Contact type 1 splits on impactForce at 800; other contacts split on
                    // impactSpeed at 1400.
                    if (other.contactType == 1) {
                        if (impactForce < 800) {
                            handleEvent(12);
                            return;
                        }
                        handleEvent(11);
                        return;
                    }
                    if (other.impactSpeed < 1400) {
                        handleEvent(13);
                        return;
                    }
                    handleEvent(14);
                    return;
                }
                if (other.type == 3) {
                    if (other.impactSpeed < 1400) {
                        handleEvent(15);
                        return;
                    }
                    handleEvent(16);
                    return;
                }
                handleEvent(9);
                return;
            }
            // The other car is destroyed
            if (mode == 3) {
                // In mode 3, id 0 yields event 24, whose negative amount raises the score; other
                // ids yield 23.
                if (other.carIndex == 0) {
                    handleEvent(24);
                    return;
                }
                handleEvent(23);
                return;
            }
            // Mode 2 points are awarded before the event and for any destroyed type, including
            // types that raise no event.
            if (mode == 2) {
                addPointsFor(other);
            }
            if (other.type == 3) {
                handleEvent(20);
                return;
            }
            if (other.type == 1) {
                handleEvent(18);
                return;
            }
        } else if (other.type == 0 && mode == 2) {
            // Event 17 has no scoring case; it only sets message 35 when allowed.
            handleEvent(17);
        }
    }

    public static final void updateOutlawEffects(int elapsed) {
        if (raceSettings[2] == 1) {
            if (screenState == 47) {
                int difficulty;
                // Difficulty 0 and 2 keep the first cop and 1 and 2 the second, each respawned
                // after 5000 ms of elapsed time while it is inactive.
                if (((difficulty = raceSettings[3]) == 0 || difficulty == 2) && !firstCop.active) {
                    firstCopTimer += elapsed;
                    if (firstCopTimer >= 5000) {
                        TrackData.spawnFirstCop();
                        firstCopTimer = 0;
                    }
                }
                if ((difficulty == 1 || difficulty == 2) && !secondCop.active) {
                    secondCopTimer += elapsed;
                    if (secondCopTimer >= 5000) {
                        TrackData.spawnSecondCop();
                        secondCopTimer = 0;
                    }
                }
            }
            // The duel starts once, on lap 2 at segment 3, with enemy 0 placed using
            // duelStartSegment * 1000 and given the player's speed.
            if (currentLap == 2 && playerCar.segment == 3 && !enemyCars[0].active && duelStartSegment < segmentCount) {
                TrackData.carParams[0][0] = 243;
                TrackData.carParams[0][1] = 0;
                TrackData.carParams[0][2] = 300000;
                TrackData.carParams[0][3] = 150;
                TrackData.carParams[0][5] = 130;
                TrackData.carParams[0][4] = 130;
                enemyCars[0].stats[4] *= 150;
                enemyCars[0].stats[4] /= 100;
                if (enemyCars[0].stats[4] <= 0) {
                    System.out.println("FATAL ERROR, damageCoef < 0 when creating enemy car in duel mode !!");
                }
                enemyCars[0].carIndex = 0;
                enemyCars[0].active = true;
                System.out.println(new StringBuffer().append("DUEL MODE: CREATING ENEMY AT ").append(duelStartSegment)
                        .append(" segments...").toString());
                enemyCars[0].placeAt(playerCar.segment, playerCar.offset, duelStartSegment * 1000);
                enemyCars[0].steering = 0;
                enemyCars[0].state = 0;
                enemyCars[0].speed = playerCar.speed;
                enemyCars[0].refresh();
            }
            if (currentLap >= 2 && !enemyCars[0].active) {
                raceOver = true;
            }
            // Segment 1 and every 50th segment trigger event 26, the distance message, while
            // moving before lap 2 and not already showing it.
            if ((playerCar.segment % 50 == 0 || playerCar.segment == 1) && playerCar.segment != 0 && currentLap < 2 && playerCar.speed != 0 && messageTextId != 44) {
                handleEvent(26);
                return;
            }
        } else {
            if (raceSettings[2] == 0 || raceSettings[2] == 2) {
                // Following drops lets a level that falls and rises again past a threshold spawn
                // that cop again.
                if (previousPursuitLevel > pursuitLevel) {
                    previousPursuitLevel = pursuitLevel;
                }
                // Pursuit thresholds bring in more police
                if (pursuitLevel >= 190 && pursuitLevel < 345) {
                    if (previousPursuitLevel < 190) {
                        TrackData.spawnFirstCop();
                    }
                } else if (pursuitLevel >= 345 && pursuitLevel < 420) {
                    if (previousPursuitLevel < 345) {
                        TrackData.spawnSecondCop();
                    }
                } else if (pursuitLevel >= 420 && pursuitLevel < 500) {
                    // Inside 420 to 499, extra cops spawn on entry and then once per 5000 ms,
                    // except in the last 20 segments from the required lap on.
                    if (previousPursuitLevel > 420 && secondCopTimer < 5000) {
                        secondCopTimer += elapsed;
                    } else if (playerCar.segment <= segmentCount - 20 || currentLap < lapCount) {
                        TrackData.spawnExtraCops();
                        secondCopTimer = 0;
                    }
                } else if (pursuitLevel >= 500) {
                    // At the cap the first cop returns 10000 ms after going inactive, and
                    // spawnSecondCop is called on every update.
                    if (firstCop.active) {
                        firstCopTimer = 0;
                    } else if (firstCopTimer >= 10000) {
                        TrackData.spawnFirstCop();
                        firstCopTimer = 0;
                    } else {
                        firstCopTimer += elapsed;
                    }
                    TrackData.spawnSecondCop();
                }
                previousPursuitLevel = pursuitLevel;
                return;
            }
            if (raceSettings[2] == 3) {
                return;
            }
            System.out.println(" outlaw effect not handled in this mode !!!");
            int ignored = 0;
        }
    }

    /**
     * Does nothing unless a resource is recorded. A failed close still clears the record, with -1
     * meaning none is loaded.
     */
    public static final void closeResourceStream() {
        if (loadedResourceName != null) {
            try {
                if (packStream != null) {
                    packStream.close();
                    packStream = null;
                }
            } catch (Exception e) {}
            packPosition = -1;
            loadedResourceName = null;
            System.gc();
        }
    }

	public static final void queueSound(int soundId) {
		requestSound(soundId, 1);
	}
}
