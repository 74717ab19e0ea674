import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A full-screen canvas that runs the whole game as one state machine in tick(), keeping all of its
 * state in static fields.
 */
public final class GameProgress extends Canvas implements Runnable {

	public static long[] frameDelays = {40000L, 11100L, 3000L, 100L, 300L, 5100L, 9200L, 5000L, 300L, 2000L, 300L, 100L, 450L,
			200L, 1000L, 2100L, 100L, 100L, 4100L};
	public static int[] AFTER_BG_OP_RT_UI = {0, 2, 1, 3, 5, 4, 7, 6};
	public static boolean va = true;
	public static Graphics graphics;
	public static InputStream is;
	public static int frameCounter;
	public static long totalTime;
	public static long frm;
	public static long startTime;
	public static int frameDelta;
	public static int runningFrmDelay;
	public static boolean frameToggle;
	public static long splashEndTime;
	public static boolean fullRedraw;
	public static boolean noSavedData = false;
	public static int cheatCodeSequenceStage;
	public static boolean cheatUnlockedFlag;
	public static int menuIntroCountdown;
	public static int selectedMenuOption;
	public static int selectedSubOption;
	public static int menuStackDepth;
	public static boolean scrollUp;
	public static boolean needRedrawSub;
	/**
	 * raceSettings layout: [0] car, [1] track, [2] race mode 0..3, [3] bet index into betAmounts,
	 * and [4 + category] the chosen slot for each of the 8 tuning categories, [4] being the
	 * colour. That makes 12 entries, which is why menu resets clear indices 0 to 11.
	 */
	public static int[] raceSettings;
	public static int[] menuStack;
	public static int[] menuStackSelection;
	public static int[][][] carData;
	public static String[] labels;
	public static Image[] menuImages;
	public static int trackChoice;
	public static boolean raceWon;
	public static int[] raceResults;
	public static boolean quickRace;
	public static boolean raceRunning;
	public static boolean fastScroll;
	public static boolean scrollPaused;
	public static int marqueeStep = 1;
	public static int marqueeOffset = 0;
	public static boolean vibration;
	public static boolean metricUnits;
	public static int soundVolume;
	public static int money;
	public static int unlockedCars;
	public static int unlockedTracks;
	public static int unlockedModes;
	/**
	 * One word per car. Bit cat * 4 + slot marks an owned upgrade.
	 */
	public static int[] unlockedUpgrades;
	/**
	 * One bit per car that has not been viewed since it was unlocked.
	 */
	public static int newCarsMask;
	public static int newTracksMask;
	public static int newModesMask;
	public static int[] newUpgradesMask;
	public static int pursuitLevel;
	public static int pendingValue;
	public static int storedValue;
	public static int prizeMoney;
	public static int cooldownTimer;
	public static int nitroCount;
	public static int lastNitroCount;
	public static int bonusPoints;
	public static int comboCount;
	public static int distanceCounter;
	public static int eventCounter;
	public static int messageTimer;
	public static int messageTextId;
	public static int eventTimer;
	public static byte currentLap;
	public static long finishElapsed;
	public static int flashTimer;
	public static int bonusPopupTimer;
	public static boolean capturingSnapshot;
	public static short bonusAmount;
	public static Image snapshotImage;
	public static boolean snapshotPending;
	public static int hudOffsetX;
	public static int hudOffsetY;
	public static String statusText;
	public static SpriteData[] sprites;
	public static Image[][] imagePacks;
	public static int[][] packOffsets;
	public static int[][] packSizes;
	public static SpritePlayer fontSprite;
	public static SpritePlayer uiSprite;
	public static SpritePlayer helpSprite;
	public static SpritePlayer helpOverlaySprite;
	public static SpritePlayer rankSprite;
	public static SpritePlayer countdownSprite;
	public static SpritePlayer nitroSprite;
	public static byte beatThemAllPoints;
	public static int raceTime;
	public static int boostGaugeLeft;
	public static int boostGaugeCenter;
	public static int boostGaugeRight;
	public static int nitroTimer;
	public static boolean nitroActive;
	public static int nitroBarX;
	public static int nitroBarEndX;
	public static short[][] fontMetrics;
	public static byte[][] texts;
	public static int horizonY;
	public static int horizonYFixed;
	public static int cameraHeight;
	public static int cameraHeightFixed;
	public static int viewTop;
	public static int viewBottom;
	public static int[] creditLineY;
	public static Image backgroundImage;
	public static int backgroundX;
	public static int backgroundY;
	public static int backgroundHeight;
	public static int viewShift;
	public static int viewShiftFixed;
	public static int skyColor;
	public static int groundColor;
	public static int groundFadeColor;
	public static int speedLineColor;
	public static int speedLineAltColor;
	public static int hudBackgroundColor;
	public static int segmentCount;
	public static int firstSegment;
	public static int visibleSegments;
	public static short[] rowObjectCount;
	public static short[][] rowObjectIds;
	public static int[][] rowObjectDepth;
	public static int horizonLimit;
	public static int widthGrowth;
	public static int heightGrowth;
	public static int heightScale;
	public static int[] segmentFlags;
	public static int[] segmentLeft;
	public static int[] segmentRight;
	public static int[] segmentBottom;
	public static int[] segmentTop;
	public static int[] cameraHeights;
	public static int[] horizonHeights;
	public static int[] viewShifts;
	public static Car playerCar;
	public static Car[] opponents;
	public static Car bonusCar;
	public static Car shadowCar;
	public static Car[] policeCars;
	public static Car ghostCar;
	public static Car[] trafficCars;
	public static byte playerRank;
	public static int startCountdown;
	public static boolean startPressed;
	public static boolean clearPauseBackground = false;
	public static boolean busted;
	public static boolean bustedShown;
	public static byte bustedViewMode;
	public static int bustedTimer;
	public static int penaltyTime;
	public static int lapCount;
	public static byte[] carClassIds = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
	/**
	 * One value per track, 0 to 2, shown as text 88 + value.
	 */
	public static byte[] trackDifficulty = {0, 0, 0, 1, 1, 1, 2, 2};
	/**
	 * A locked car shows its price here; cars 0 to 2 cost nothing.
	 */
	public static int[] carPrices = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};
	/**
	 * Indexed by 0-based rank: first place gets 5000.
	 */
	public static int[] rankPrizes = {5000, 2500, 1000};
	/**
	 * Indexed by raceSettings[3].
	 */
	public static int[] betAmounts = {10000, 20000, 50000};
	/**
	 * One list of pack ids per car. Entry 0 holds the colour variants, and tuning also loads
	 * entries 2 and 3.
	 */
	public static byte[][] carPackIds = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71},
			{72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};
	public static byte[][] offerTexts;
	public static int currentKeys;
	public static int previousKeys;
	public static int horizonBase;
	public static int languageIndex;
	public static String[] languageCodes;
	public static int menuTextX;
	public static int footerX;
	public static boolean skipFrame;
	public static int musicRestartDelay;
	public static int textLineSpacing;
	public static byte displayOffsetY;
	public static int currentScreenState;
	public static int stateBeforePause;
	public static int introCameraTimer;
	public static boolean pressKeyShown;
	public static int[][] speedLines;
	public static int speedLineShift;

	/**
	 * Advances and draws one frame of the current screen.
	 * Key tests of the form (~currentKeys & previousKeys & mask) react to keys released since the last frame.
	 */
	public static final void tick() {
		frameToggle = !frameToggle;
		startTime = frm;
		frm = System.currentTimeMillis();
		frameDelta = (int) (frm - startTime);
		totalTime += (long) frameDelta;
		frameCounter++;
		if (runningFrmDelay >= 0) {
			runningFrmDelay--;
		}
		// restart the menu music a few frames after it has stopped
		if (currentScreenState < 43 && currentScreenState > 7 && (currentScreenState < 14 || currentScreenState > 19)
				&& currentScreenState != 34 && currentScreenState != 35) {
			// Menu states 8 to 42 get track 0, except the car and tuning screens 14 to 19, which
			// get track 1 below, and 34 and 35, which must not cut off the unlock jingle (sound
			// 2).
			if (!isAnySoundPlaying()) {
				// musicRestartDelay is refilled to 5 on every frame with sound. After sound stops
				// it is pre-decremented 4, 3, 2, 1, 0, -1, so the music restarts on the sixth
				// silent frame, and only once runningFrmDelay has run out.
				if (runningFrmDelay < 0 && --musicRestartDelay < 0) {
					playSound(0, 1);
				}
			} else {
				musicRestartDelay = 5;
			}
		}
		if (currentScreenState >= 14 && currentScreenState <= 19) {
			if (!isAnySoundPlaying()) {
				if (runningFrmDelay < 0 && --musicRestartDelay < 0) {
					playSound(1, 0);
				}
			} else {
				musicRestartDelay = 5;
			}
		}
		// The key tests below compare currentKeys and previousKeys, so the keys are refreshed
		// first.
		updateKeys();
		// The switch is labelled so that inner switches can leave the whole state with break
		// screen. Each loading state falls through into the drawing state it sets up.
		screen: switch (currentScreenState) {
			case 0:
				runningFrmDelay = 40;
				currentScreenState = 1;
				menuIntroCountdown = 0;
				loadCommonResources();
				if (!syncSettings(false)) {
					noSavedData = true;
				}
			case 1:
			case 2:
			case 3:
				if (fullRedraw) {
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 416);
					resetProgress();
					menuIntroCountdown = 0;
					if (currentScreenState == 3) {
						freeMenu(false);
					} else {
						freeMenu(true);
					}
				}
				if (currentScreenState == 1 && menuIntroCountdown == 0) {
					if (imagePacks[0][0] == null) {
						loadPak("/SPRITE.pak", 0, 0, 1);
					}
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 416);
					drawImage(imagePacks[0][0], 176, 208, 3);
				}
				if (currentScreenState == 3) {
					loadMenuStep(menuIntroCountdown++, false);
				} else {
					loadMenuStep(menuIntroCountdown++, true);
				}
				// Menu loading takes 19 steps, one per frame.
				drawProgressBar(176, 404, menuIntroCountdown, 19);
				if (menuIntroCountdown == 19) {
					int startOption = 0;
					if (currentScreenState == 1) {
						currentScreenState = 4;
						selectedMenuOption = 0;
						splashEndTime = System.currentTimeMillis() + 3000L;
					} else if (currentScreenState == 3) {
						// Coming back from help, entry 5 is preselected.
						currentScreenState = 10;
						startOption = 5;
					} else if (currentScreenState == 2) {
						fontSprite.sprite = sprites[1];
						fontSprite.palette = 0;
						// After a race, the result screen depends on the mode in raceSettings[2].
						// A lost race goes straight back to the main menu.
						if (raceWon) {
							if (raceSettings[2] == 0) {
								currentScreenState = 26;
							} else if (raceSettings[2] == 1) {
								currentScreenState = 28;
							} else if (raceSettings[2] == 2) {
								currentScreenState = 30;
							} else if (raceSettings[2] == 3) {
								currentScreenState = 32;
							}
							runningFrmDelay = 1;
						} else {
							currentScreenState = 10;
						}
						finishMenuInit();
						raceWon = false;
					}
					System.gc();
					if (currentScreenState == 10) {
						selectedMenuOption = startOption;
						menuStackDepth = 0;
						menuStack[menuStackDepth] = currentScreenState;
						// Clearing raceSettings also resets every stored tuning slot to 0.
						for (int i = 0; i < 12; i++) {
							raceSettings[i] = 0;
						}
						loadPack(1, 1, 1);
					}
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("**** AFTER MENU LOADING ****: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
					System.out.println("");
				}
				break;
			case 4:
				// The splash screen stays up for 3000 ms.
				if (System.currentTimeMillis() >= splashEndTime) {
					unloadPack(0);
					System.gc();
					// Without saved data, the notice screen comes before the sound prompt.
					if (noSavedData) {
						currentScreenState = 5;
						break;
					}
					texts = loadTexts(0);
					currentScreenState = 7;
					selectedMenuOption = 1;
					break;
				}
				fullRedraw = false;
				setClip(0, 0, 352, 416);
				graphics.setColor(0);
				fillRect(0, 0, 352, 416);
				drawImage(imagePacks[0][0], 176, 208, 3);
				break;
			case 5:
				drawNoticeScreen();
				break;
			case 6:
				if (noticeAccepted()) {
					syncSettings(true);
					currentScreenState = 7;
					selectedMenuOption = 1;
				}
				break;
			case 7:
				setClip(0, 0, 352, 416);
				graphics.setColor(0);
				fillRect(0, 0, 352, 416);
				drawText(texts[98], 0, 176, 104, 17);
				drawSoftKeys(-1, 95);
				for (int i = 0; i < 2; i++) {
					drawText(texts[94 - i], 0, 166, 208 + (fontMetrics[0][1] + 2) * i, 20);
					if (i == selectedMenuOption) {
						drawText(texts[1], 0, 161, 208 + (fontMetrics[0][1] + 2) * i, 24);
					}
				}
				if ((~currentKeys & previousKeys & 0x201) != 0) {
					selectedMenuOption = selectedMenuOption == 0 ? 1 : selectedMenuOption - 1;
					break;
				}
				if ((~currentKeys & previousKeys & 0x8002) != 0) {
					selectedMenuOption = selectedMenuOption == 1 ? 0 : selectedMenuOption + 1;
					break;
				}
				if ((~currentKeys & previousKeys & 0x1010) == 0 && (~currentKeys & previousKeys & 0x201000) == 0) {
					break;
				}
				// The first entry turns sound on at level 1 unless a level is already set; the
				// second entry mutes.
				if (selectedMenuOption == 0) {
					if (soundVolume == 0) {
						soundVolume = 1;
					}
				} else {
					soundVolume = 0;
				}
				fontSprite.sprite = sprites[1];
				fontSprite.palette = 0;
				currentScreenState = 8;
				selectedMenuOption = 0;
				break;
			case 8:
				{
					initFonts();
					loadPack(1, 0, 1);
					finishMenuInit();
					currentScreenState = 9;
				}
			case 9:
				setClip(0, 0, 352, 416);
				graphics.setColor(0);
				fillRect(0, 0, 352, 416);
				drawImage(imagePacks[1][0], 176, 10, 17);
				drawSeparator(0, 363);
				// frameCounter & 2 blinks with a period of four frames.
				if ((frameCounter & 2) != 0) {
					drawText(texts[99], 1, 176, 192, 17);
				}
				if (anyKeyPressed()) {
					playSound(4, 1);
					currentScreenState = 10;
					selectedMenuOption = 0;
					menuStackDepth = 0;
					menuStack[menuStackDepth] = currentScreenState;
					for (int i = 0; i < 12; i++) {
						raceSettings[i] = 0;
					}
					unloadPack(1);
					System.gc();
					loadPack(1, 1, 1);
				}
				break;
			case 10:
				{
					byte[][] mainMenuTexts = {texts[2], texts[3], texts[4], offerTexts[0], texts[5], texts[6], texts[7], texts[8]};
					menuImages = new Image[16];
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 0;
					// Entry 3 is rendered in palette 2 even when it is not selected.
					for (int i = 0; i < mainMenuTexts.length; i++) {
						if (i == 3) {
							fontSprite.sprite = sprites[0];
							fontSprite.palette = 2;
							menuImages[i] = renderText(mainMenuTexts[i], 0, 20);
							fontSprite.sprite = sprites[0];
							fontSprite.palette = 0;
						} else {
							menuImages[i] = renderText(mainMenuTexts[i], 0, 20);
						}
					}
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 2;
					for (int i = mainMenuTexts.length; i < mainMenuTexts.length * 2; i++) {
						menuImages[i] = renderText(mainMenuTexts[i - mainMenuTexts.length], 0, 20);
					}
					finishMenuInit();
					currentScreenState = 11;
					runningFrmDelay = 11;
					quickRace = false;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after main menu init: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
				}
			case 11:
				{
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 5);
					fillRect(0, 181, 352, 24);
					drawTitle(176, 10);
					drawSeparator(0, 363);
					drawSoftKeys(-1, 95);
					if (runningFrmDelay < 1) {
						drawSelectionBar(2, 84, fontMetrics[0][1] + 2 + 12, true);
					}
					for (int i = 0; i < 8; i++) {
						// Images 8 to 15 are the highlighted copies of entries 0 to 7.
						int imageIndex = i == selectedMenuOption ? i + 8 : i;
						if (i == 3) {
							// Only an entry wider than its 299 px clip scrolls.
							if (menuImages[i].getWidth() > 299) {
								if (itemOffset(i) == 0) {
									if (languageIndex == 1) {
										NewBadge.draw(graphics, 287, 87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									} else if (languageIndex == 2) {
										NewBadge.draw(graphics, 260, 87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									} else {
										NewBadge.draw(graphics, 317, 87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									}
								}
								// too wide entries scroll back and forth inside their clip
								if (marqueeOffset < -40 || marqueeOffset > 40) {
									marqueeStep = -marqueeStep;
								}
								// The offset turns round once it passes 40 in either direction, so
								// it swings between -41 and 41.
								marqueeOffset += marqueeStep;
								setClip(13, 87 + (fontMetrics[0][1] + 2 + 12) * i - (fontMetrics[0][1] + 2 + 4 >> 1), 299,
										fontMetrics[0][1] + 2);
								drawImage(menuImages[imageIndex], -25 + marqueeOffset + 38 + itemOffset(i),
										87 + (fontMetrics[0][1] + 2 + 12) * i, 6);
								setClip(0, 0, 352, 416);
							} else {
								if (itemOffset(i) == 0) {
									if (languageIndex == 1) {
										NewBadge.draw(graphics, 13 + menuImages[i].getWidth() + 2 - 30,
												87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									} else if (languageIndex == 2) {
										NewBadge.draw(graphics, 13 + menuImages[i].getWidth() + 2 - 57,
												87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									} else {
										NewBadge.draw(graphics, 13 + menuImages[i].getWidth() + 2,
												87 + (fontMetrics[0][1] + 2 + 2) * i + 36, 6);
									}
								}
								drawImage(menuImages[imageIndex], 13 + itemOffset(i), 87 + (fontMetrics[0][1] + 2 + 12) * i, 6);
							}
						} else {
							drawImage(menuImages[imageIndex], 13 + itemOffset(i), 87 + (fontMetrics[0][1] + 2 + 12) * i, 6);
						}
					}
					int menuResult;
					// A positive result means an entry was chosen, and a negative one leads back.
					// The key sequence below is checked only on frames where neither happened.
					if ((menuResult = handleMenuInput(8, 0)) > 0) {
						switch (selectedMenuOption) {
							case 0:
								currentScreenState = 43;
								break;
							case 1:
								currentScreenState = 12;
								break;
							case 2:
								currentScreenState = 14;
								break;
							case 3:
								initSpecialOffer();
								currentScreenState = 53;
								break;
							case 4:
								currentScreenState = 24;
								break;
							case 5:
								currentScreenState = 36;
								break;
							case 6:
								currentScreenState = 40;
								break;
							case 7:
								currentScreenState = 42;
								break;
							default:
								break;
						}
						pushMenu();
						break;
					}
					if (menuResult == 0) {
						// hidden key sequence on the main menu
						switch (cheatCodeSequenceStage) {
							// Each stage advances only on release of its expected mask. Releasing
							// another mask of the sequence resets it, and any other key leaves it
							// alone. The order is 0x4000, 0x400, 0x10000, 0x100, then 0x100 or
							// 0x400.
							case 0:
								if ((~currentKeys & previousKeys & 0x4000) != 0) {
									cheatCodeSequenceStage++;
									break;
								}
								if ((~currentKeys & previousKeys & 0x400) == 0 && (~currentKeys & previousKeys & 0x10000) == 0
										&& (~currentKeys & previousKeys & 0x100) == 0) {
									break;
								}
								cheatCodeSequenceStage = 0;
								break;
							case 1:
								if ((~currentKeys & previousKeys & 0x400) != 0) {
									cheatCodeSequenceStage++;
									break;
								}
								if ((~currentKeys & previousKeys & 0x4000) == 0 && (~currentKeys & previousKeys & 0x10000) == 0
										&& (~currentKeys & previousKeys & 0x100) == 0) {
									break;
								}
								cheatCodeSequenceStage = 0;
								break;
							case 2:
								if ((~currentKeys & previousKeys & 0x10000) != 0) {
									cheatCodeSequenceStage++;
									break;
								}
								if ((~currentKeys & previousKeys & 0x400) == 0 && (~currentKeys & previousKeys & 0x4000) == 0
										&& (~currentKeys & previousKeys & 0x100) == 0) {
									break;
								}
								cheatCodeSequenceStage = 0;
								break;
							case 3:
								if ((~currentKeys & previousKeys & 0x100) != 0) {
									cheatCodeSequenceStage++;
									break;
								}
								if ((~currentKeys & previousKeys & 0x400) == 0 && (~currentKeys & previousKeys & 0x10000) == 0
										&& (~currentKeys & previousKeys & 0x4000) == 0) {
									break;
								}
								cheatCodeSequenceStage = 0;
								break;
							case 4:
								if ((~currentKeys & previousKeys & 0x100) != 0) {
									playSound(4, 1);
									System.out.println("cheat code activated (unlock all)");
									cheatUnlockedFlag = true;
									cheatCodeSequenceStage = 0;
									money = 10000000;
									unlockedCars = 10;
									unlockedTracks = 8;
									unlockedModes = 4;
									// -1 sets every bit, so each car owns every upgrade slot.
									for (int i = 0; i < 10; i++) {
										unlockedUpgrades[i] = -1;
									}
									saveProgress();
									break;
								}
								if ((~currentKeys & previousKeys & 0x400) != 0) {
									playSound(4, 1);
									System.out.println("cheat code activated (money bag)");
									cheatCodeSequenceStage = 0;
									money += 10000;
									saveProgress();
									break;
								}
								// At the last stage only 0x4000 and 0x10000 reset; 0x100 and 0x400
								// are handled above.
								if ((~currentKeys & previousKeys & 0x4000) == 0 && (~currentKeys & previousKeys & 0x10000) == 0) {
									break;
								}
								cheatCodeSequenceStage = 0;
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
							fontSprite.sprite = sprites[0];
							fontSprite.palette = 0;
						} else {
							fontSprite.sprite = sprites[0];
							fontSprite.palette = 1;
						}
						int textIndex = 10 + i;
						if (i < unlockedModes) {
							menuImages[i] = renderText(texts[textIndex], 0, 20);
						} else {
							String lockedText = "";
							try {
								lockedText = new StringBuffer().append("^ ").append(new String(texts[textIndex], "ISO8859_1"))
										.toString();
							} catch (Exception ex) {}
							menuImages[i] = renderString(lockedText, 0, 20);
						}
					}
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 2;
					for (int i = 4; i < 8; i++) {
						menuImages[i] = renderText(texts[10 + i - 4], 0, 20);
					}
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 0;
					int i;
					for (i = 8; i < 12; i++) {
						byte[] description = wrapText(texts[47 + i - 8], 1, 350, 92);
						textLineSpacing = 15;
						menuImages[i] = renderText(description, 1, 17);
					}
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 0;
					// After the loop i is 12, the slot for the title image.
					menuImages[i] = renderText(texts[9], 0, 20);
					finishMenuInit();
					currentScreenState = 13;
					runningFrmDelay = 11;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after arcade menu init: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
				}
			case 13:
				{
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 5);
					fillRect(0, 181, 352, 24);
					drawTitle(176, 10);
					drawSeparator(0, 268);
					fillRect(0, 270, 352, 100);
					drawSeparator(0, 363);
					drawSoftKeys(91, 95);
					drawImage(menuImages[12], 176, 70, 17);
					if (runningFrmDelay < 1) {
						drawSelectionBar(27, 109, fontMetrics[0][1] + 2 + 12, true);
						drawImage(menuImages[8 + selectedMenuOption], 176, 304, 3);
					}
					// Viewing a mode clears its new mark; other new modes keep blinking.
					if ((newModesMask & 1 << selectedMenuOption) != 0) {
						newModesMask &= ~(1 << selectedMenuOption);
					}
					for (int i = 0; i < 4; i++) {
						int imageIndex = i == selectedMenuOption ? i + 4 : i;
						if ((newModesMask & 1 << i) != 0 && (frameCounter & 2) != 0) {
							uiSprite.sprite = sprites[3];
							uiSprite.setAnimation(14);
							uiSprite.draw(24, 109 + (fontMetrics[0][1] + 2 + 12) * i);
						}
						drawImage(menuImages[imageIndex], 38 + itemOffset(i) - (i < unlockedModes ? 0 : 9),
								111 + (i < unlockedModes ? 0 : 4) + (fontMetrics[0][1] + 2 + 12) * i, 6);
					}
					int menuResult;
					if ((menuResult = handleMenuInput(unlockedModes, 3)) > 0) {
						// Modes 1 and 3 pick a random unlocked track. Mode 1 goes on to the bet
						// menu, and mode 3 goes straight to loading.
						switch (selectedMenuOption) {
							case 0:
								currentScreenState = 20;
								raceSettings[2] = 0;
								break;
							case 1:
								currentScreenState = 22;
								raceSettings[2] = 1;
								raceSettings[1] = random(0, unlockedTracks);
								break;
							case 2:
								currentScreenState = 20;
								raceSettings[2] = 2;
								break;
							case 3:
								currentScreenState = 44;
								raceSettings[2] = 3;
								raceSettings[1] = random(0, unlockedTracks);
								break;
							default:
								break;
						}
						pushMenu();
						break;
					}
					if (menuResult < 0) {
						popMenu();
					}
					break;
				}
			case 14:
				menuImages = new Image[17];
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 0;
				for (int i = 0; i < 10; i++) {
					if (i < unlockedCars) {
						menuImages[i] = renderText(texts[102 + i], 0, 20);
					} else {
						String priceText = "";
						try {
							priceText = new StringBuffer().append(new String(texts[101], "ISO8859_1")).append(" ")
									.append(carPrices[i]).append(" $").toString();
						} catch (Exception ex) {}
						menuImages[i] = renderString(priceText, 0, 20);
					}
				}
				fontSprite.sprite = sprites[1];
				fontSprite.palette = 0;
				for (int i = 10; i < 13; i++) {
					int textIndex;
					// When metric units are off, text 116 replaces text 115.
					if ((textIndex = 112 + i - 10) == 115 && !metricUnits) {
						textIndex++;
					}
					menuImages[i] = renderText(texts[textIndex], 1, 20);
				}
				fontSprite.sprite = sprites[2];
				fontSprite.palette = 0;
				menuImages[16] = renderString(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
				applyCarSetup();
				selectedMenuOption = raceSettings[0];
				selectedSubOption = raceSettings[4];
				loadCarPack();
				finishMenuInit();
				currentScreenState = 15;
				updateCarStats(0);
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryUsed = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after car menu init: ").append(toKb(freeMemory)).append(" kb (-")
						.append(toKb(memoryUsed)).append(")").toString());
			case 15:
				{
					setClip(0, 0, 352, 416);
					drawTitle(176, 13);
					graphics.setColor(0);
					fillRect(0, 25, 352, 52);
					fillRect(0, 110, 352, 23);
					drawSeparator(0, 363);
					if (selectedMenuOption < unlockedCars) {
						drawSoftKeys(91, 95);
					} else {
						drawSoftKeys(91, -1);
					}
					drawSeparator(0, 15);
					drawSeparator(0, 50);
					drawSeparator(0, 68);
					drawSeparator(0, 138);
					drawSeparator(0, 205);
					drawSeparator(0, 330);
					graphics.setColor(2894892);
					fillRect(0, 70, 352, 68);
					if (selectedMenuOption < unlockedCars) {
						// colour swatches of the selected car
						for (int i = 0; i < carData[selectedMenuOption][0][6]; i++) {
							// Row 33 holds the car's swatch colours, stacked 14 px apart.
							graphics.setColor(carData[selectedMenuOption][33][i]);
							fillRect(260, 74 + 14 * i, 52, 12);
							if (i == selectedSubOption) {
								graphics.setColor(16777215);
							} else {
								graphics.setColor(0);
							}
							graphics.drawRect(260, 74 + 14 * i, 51, 11);
						}
					}
					drawImageStyled(menuImages[selectedMenuOption], 44, 33, 6, 0);
					drawCar(selectedMenuOption, 90, 97);
					if (selectedMenuOption < unlockedCars) {
						uiSprite.sprite = sprites[5 + selectedMenuOption];
						uiSprite.setAnimation(1);
						uiSprite.draw(0, 34);
					}
					uiSprite.sprite = sprites[3];
					// The neighbour arrows wrap over the 10 cars. They use palette 2 for a locked
					// car and blink when the neighbour is new.
					int previousCar = selectedMenuOption == 0 ? 9 : selectedMenuOption - 1;
					if ((newCarsMask & 1 << previousCar) != 0 && (frameCounter & 2) != 0 || (newCarsMask & 1 << previousCar) == 0) {
						uiSprite.palette = (byte) (previousCar < unlockedCars ? 0 : 2);
						uiSprite.setAnimation(0);
						uiSprite.draw(10, 103);
					}
					int nextCar = selectedMenuOption == 9 ? 0 : selectedMenuOption + 1;
					if ((newCarsMask & 1 << nextCar) != 0 && (frameCounter & 2) != 0 || (newCarsMask & 1 << nextCar) == 0) {
						uiSprite.palette = (byte) (nextCar < unlockedCars ? 0 : 2);
						uiSprite.setAnimation(1);
						uiSprite.draw(216, 103);
					}
					uiSprite.palette = 0;
					// labels[0] == null means the stat texts are out of date. Every car or upgrade
					// change clears labels, and the strings are rebuilt here lazily.
					if (labels[0] == null) {
						buildCarLabels(selectedMenuOption);
						fontSprite.sprite = sprites[1];
						fontSprite.palette = 0;
						for (int i = 13; i < 16; i++) {
							menuImages[i] = renderString(labels[0 + i - 13], 1, 20);
						}
					}
					for (int i = 0; i < 3; i++) {
						drawImage(menuImages[10 + i], 210, 150 + (fontMetrics[1][1] + 4) * i, 10);
						drawImage(menuImages[13 + i], 210 + fontMetrics[0][2], 150 + (fontMetrics[1][1] + 4) * i, 6);
					}
					drawImage(menuImages[16], 352, 336, 24);
					if ((~currentKeys & previousKeys & 0x804) == 0 && (~currentKeys & previousKeys & 0x2008) == 0) {
						if ((~currentKeys & previousKeys & 0x201) != 0) {
							if (selectedMenuOption >= unlockedCars) {
								break;
							}
							// Up and down cycle the car's colours, carData[car][0][6] in number,
							// and load the matching colour variant of the car's first pack.
							selectedSubOption = selectedSubOption == 0 ? carData[selectedMenuOption][0][6] - 1 : selectedSubOption - 1;
							raceSettings[4] = selectedSubOption;
							loadPack(carPackIds[selectedMenuOption][0], selectedSubOption, 1);
							break;
						}
						if ((~currentKeys & previousKeys & 0x8002) != 0) {
							if (selectedMenuOption >= unlockedCars) {
								break;
							}
							selectedSubOption = selectedSubOption == carData[selectedMenuOption][0][6] - 1 ? 0 : selectedSubOption + 1;
							raceSettings[4] = selectedSubOption;
							loadPack(carPackIds[selectedMenuOption][0], selectedSubOption, 1);
							break;
						}
						if ((~currentKeys & previousKeys & 0x1010) == 0 && (~currentKeys & previousKeys & 0x201000) == 0) {
							// When the stored car is locked, falling back to car 0 keeps
							// raceSettings[0] pointing at an unlocked car.
							if ((~currentKeys & previousKeys & 0x500000) != 0) {
								if (raceSettings[0] >= unlockedCars) {
									raceSettings[0] = 0;
								}
								for (int i = 0; i < carPackIds[selectedMenuOption].length; i++) {
									unloadPack(carPackIds[selectedMenuOption][i]);
								}
								System.gc();
								popMenu();
								playSound(4, 1);
							}
							break;
						}
						if (selectedMenuOption >= unlockedCars) {
							break;
						}
						// Coming from the main menu leads to tuning; coming from the arcade flow
						// leads to the car sub menu.
						if (menuStack[menuStackDepth - 1] == 10) {
							currentScreenState = 18;
						} else {
							currentScreenState = 16;
						}
						newCarsMask &= ~(1 << selectedMenuOption);
						saveCarSetup();
						pushMenu();
						playSound(4, 1);
						break;
					}
					// The outgoing car's colour is saved only if it is unlocked. All of its packs
					// are unloaded before the next car's setup and colour pack are loaded.
					if (selectedMenuOption < unlockedCars) {
						raceSettings[0] = selectedMenuOption;
						raceSettings[4] = selectedSubOption;
						saveCarSetup();
					}
					if ((newCarsMask & 1 << selectedMenuOption) != 0) {
						newCarsMask &= ~(1 << selectedMenuOption);
					}
					for (int i = 0; i < carPackIds[selectedMenuOption].length; i++) {
						unloadPack(carPackIds[selectedMenuOption][i]);
					}
					if ((~currentKeys & previousKeys & 0x804) != 0) {
						selectedMenuOption = selectedMenuOption == 0 ? 9 : selectedMenuOption - 1;
					} else {
						selectedMenuOption = selectedMenuOption == 9 ? 0 : selectedMenuOption + 1;
					}
					raceSettings[0] = selectedMenuOption;
					applyCarSetup();
					selectedSubOption = raceSettings[4];
					loadCarPack();
					updateCarStats(0);
					for (int i = 0; i < labels.length; i++) {
						labels[i] = null;
					}
					System.gc();
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after car images creation: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
					break;
				}
			case 16:
				menuImages = new Image[12];
				// menuTextX ends as 352 minus the widest entry, so both entries fit when drawn
				// from it.
				menuTextX = 352;
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 0;
				for (int i = 0; i < 2; i++) {
					menuImages[i] = renderText(texts[117 + i], 0, 20);
					menuTextX = Math.min(352 - menuImages[i].getWidth(), menuTextX);
				}
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 2;
				for (int i = 2; i < 4; i++) {
					menuImages[i] = renderText(texts[117 + i - 2], 0, 20);
					menuTextX = Math.min(352 - menuImages[i].getWidth(), menuTextX);
				}
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 0;
				menuImages[4] = renderText(texts[102 + raceSettings[0]], 0, 20);
				fontSprite.sprite = sprites[1];
				fontSprite.palette = 0;
				for (int i = 5; i < 8; i++) {
					int textIndex;
					if ((textIndex = 112 + i - 5) == 115 && !metricUnits) {
						textIndex++;
					}
					menuImages[i] = renderText(texts[textIndex], 1, 20);
				}
				fontSprite.sprite = sprites[2];
				fontSprite.palette = 0;
				menuImages[11] = renderString(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
				finishMenuInit();
				currentScreenState = 17;
				updateCarStats(0);
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryUsed = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after car sub menu init: ").append(toKb(freeMemory))
						.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
			case 17:
				{
					setClip(0, 0, 352, 416);
					drawTitle(176, 13);
					graphics.setColor(0);
					fillRect(0, 25, 352, 52);
					fillRect(0, 110, 352, 23);
					drawSeparator(0, 363);
					drawSoftKeys(91, 95);
					drawSeparator(0, 15);
					drawSeparator(0, 50);
					drawSeparator(0, 68);
					drawSeparator(0, 138);
					drawSeparator(0, 200);
					drawSeparator(0, 330);
					graphics.setColor(2894892);
					fillRect(0, 70, 352, 68);
					drawCar(raceSettings[0], 84, 96);
					uiSprite.sprite = sprites[5 + raceSettings[0]];
					uiSprite.setAnimation(1);
					uiSprite.draw(0, 34);
					drawImageStyled(menuImages[4], 44, 33, 6, 0);
					drawSelectionBar(menuTextX - 11, 230, fontMetrics[0][1] + 2 + 9, true);
					for (int i = 0; i < 2; i++) {
						int imageIndex = i == selectedMenuOption ? i + 2 : i;
						drawImage(menuImages[imageIndex], menuTextX - 2, 232 + (fontMetrics[0][1] + 2 + 9) * i, 6);
					}
					if (labels[0] == null) {
						buildCarLabels(raceSettings[0]);
						fontSprite.sprite = sprites[1];
						fontSprite.palette = 0;
						for (int i = 8; i < 11; i++) {
							menuImages[i] = renderString(labels[0 + i - 8], 1, 20);
						}
					}
					for (int i = 0; i < 3; i++) {
						drawImage(menuImages[5 + i], 210, 144 + (fontMetrics[1][1] + 6) * i, 10);
						drawImage(menuImages[8 + i], 210 + fontMetrics[0][2], 144 + (fontMetrics[1][1] + 6) * i, 6);
					}
					drawImage(menuImages[11], 352, 340, 24);
					int menuResult;
					if ((menuResult = handleMenuInput(2, 3)) > 0) {
						switch (selectedMenuOption) {
							case 0:
								currentScreenState = 18;
								break;
							case 1:
								currentScreenState = 44;
								break;
							default:
								break;
						}
						pushMenu();
						break;
					}
					if (menuResult < 0) {
						popMenu();
					}
					break;
				}
			case 18:
				menuImages = new Image[22];
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 2;
				for (int i = 0; i < 8; i++) {
					menuImages[i] = renderText(texts[119 + i], 0, 20);
				}
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 0;
				menuImages[8] = renderText(texts[102 + raceSettings[0]], 0, 20);
				fontSprite.sprite = sprites[1];
				fontSprite.palette = 0;
				for (int i = 13; i < 17; i++) {
					int textIndex;
					if ((textIndex = 112 + i - 13) == 115 && !metricUnits) {
						textIndex++;
					}
					menuImages[i] = renderText(texts[textIndex], 1, 20);
				}
				fontSprite.sprite = sprites[2];
				fontSprite.palette = 0;
				menuImages[21] = renderString(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
				finishMenuInit();
				selectedSubOption = raceSettings[4];
				scrollUp = false;
				needRedrawSub = true;
				currentScreenState = 19;
				runningFrmDelay = 11;
				fullRedraw = true;
				updateCarStats(0);
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryUsed = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after tuning menu init: ").append(toKb(freeMemory)).append(" kb (-")
						.append(toKb(memoryUsed)).append(")").toString());
			case 19:
				fullRedraw = true;
				setClip(0, 0, 352, 416);
				if (runningFrmDelay != 10 && !fullRedraw && !needRedrawSub) {
					drawImageRegion(imagePacks[1][0], 0, 110, 352, 42, 0, 0, 96, 20);
				} else {
					drawImage(imagePacks[1][0], 176, 13, 17);
				}
				fullRedraw = true;
				// The value 11 is stored on a category change, and tick decrements before this
				// switch runs, so runningFrmDelay == 10 marks the first frame after the change.
				if (runningFrmDelay == 10 || fullRedraw || needRedrawSub) {
					graphics.setColor(0);
					fillRect(0, 0, 352, 40);
					drawSeparator(0, 363);
					if (menuStack[menuStackDepth - 1] == 16) {
						graphics.setColor(0);
						graphics.setClip(0, 0, 352, 416);
						graphics.fillRect(0, 386, 500, 30);
						drawSoftKeys(91, 97);
					} else {
						drawSoftKeys(91, -1);
					}
					drawSeparator(0, 32);
					drawSeparator(0, 90);
					drawSeparator(0, 110);
					drawSeparator(0, 143);
					drawSeparator(0, 167);
					drawSeparator(0, 252);
					drawSeparator(0, 330);
					graphics.setColor(2894892);
					fillRect(0, 35, 352, 54);
					drawCar(raceSettings[0], 78, 64);
					uiSprite.sprite = sprites[5 + raceSettings[0]];
					uiSprite.setAnimation(1);
					uiSprite.draw(0, 10);
					uiSprite.sprite = sprites[3];
					// upgrade category icons; 65535 marks a category the car does not have
					for (int i = 0; i < 8; i++) {
						// Each car row block is cat * 4 + 1 + slot. Column 0 is the text id (65535
						// when the slot does not exist) and column 1 is the price in thousands.
						// The owned bit is cat * 4 + slot in unlockedUpgrades, so category 2 slot
						// 3 uses row 12 and bit 11.
						if (i == selectedMenuOption) {
							uiSprite.palette = 0;
						} else if (carData[raceSettings[0]][i * 4 + 1 + 0][0] != 65535) {
							uiSprite.palette = 1;
						} else {
							uiSprite.palette = 2;
						}
						uiSprite.setAnimation(4 + i);
						uiSprite.draw(11 + i * 35, 125);
					}
					drawImage(menuImages[selectedMenuOption], 40, 153, 6);
					uiSprite.palette = 0;
					uiSprite.setAnimation(0);
					uiSprite.draw(40 - fontMetrics[0][2], 154);
					uiSprite.setAnimation(1);
					uiSprite.draw(40 + menuImages[selectedMenuOption].getWidth() + fontMetrics[0][2], 154);
					// The upgrade entries are built only when slot 9 is empty, and building stops
					// at the first missing slot. A category with fewer than 4 upgrades leaves the
					// later images null, which also ends the draw loop below.
					if (menuImages[9] == null && carData[raceSettings[0]][selectedMenuOption * 4 + 1 + 0][0] != 65535) {
						fontSprite.sprite = sprites[1];
						fontSprite.palette = 0;
						int textIndex;
						for (int i = 9; i < 13
								&& (textIndex = carData[raceSettings[0]][selectedMenuOption * 4 + 1 + i - 9][0]) != 65535; i++) {
							int car = raceSettings[0];
							if ((unlockedUpgrades[car] & 1 << selectedMenuOption * 4 + (i - 9)) != 0) {
								menuImages[i] = renderText(texts[textIndex], 1, 20);
							} else {
								// A price of 25 in the table is shown as 25000.
								int price = carData[raceSettings[0]][selectedMenuOption * 4 + 1 + i - 9][1] * 1000;
								String priceText = "";
								try {
									priceText = new StringBuffer().append(new String(texts[101], "ISO8859_1")).append(" ")
											.append(price).append(" $").toString();
								} catch (Exception ex) {}
								menuImages[i] = renderString(priceText, 1, 20);
							}
						}
						for (int i = 1; i <= 4; i++) {
							updateCarStats(i);
						}
						System.gc();
						freeMemory = Runtime.getRuntime().freeMemory();
						memoryUsed = lastFreeMemory - freeMemory;
						lastFreeMemory = freeMemory;
						System.out.println(new StringBuffer().append("after sub entries rebuild: ").append(toKb(freeMemory))
								.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
					}
				}
				setClip(0, 0, 352, 416);
				drawImageStyled(menuImages[8], 40, 9, 6, 0);
				if (runningFrmDelay < 1) {
					graphics.setColor(16095010);
					fillRect(23, 176 + (fontMetrics[1][1] + 6) * selectedSubOption, menuImages[9 + selectedSubOption].getWidth() + 2,
							menuImages[9 + selectedSubOption].getHeight() - 1);
				}
				for (int i = 0; i < 4 && menuImages[9 + i] != null; i++) {
					if (runningFrmDelay >= 0 || (frameCounter & 2) == 0
							|| (newUpgradesMask[raceSettings[0]] & 1 << selectedMenuOption * 4 + i) == 0) {
						drawImageStyled(menuImages[9 + i], 24 + itemOffset(i), 174 + (fontMetrics[1][1] + 6) * i, 20, i + 1);
					}
				}
				if (runningFrmDelay == 10 || fullRedraw || needRedrawSub) {
					if (labels[0] == null) {
						buildCarLabels(raceSettings[0]);
						fontSprite.sprite = sprites[1];
						fontSprite.palette = 0;
						for (int i = 17; i < 21; i++) {
							menuImages[i] = renderString(labels[0 + i - 17], 1, 20);
						}
						System.gc();
						freeMemory = Runtime.getRuntime().freeMemory();
						memoryUsed = lastFreeMemory - freeMemory;
						lastFreeMemory = freeMemory;
						System.out.println(new StringBuffer().append("after properties rebuild: ").append(toKb(freeMemory))
								.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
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
								currentScreenState = 44;
								saveCarSetup();
								pushMenu();
								playSound(4, 1);
							}
							break;
						}
						if ((~currentKeys & previousKeys & 0x500000) != 0) {
							saveCarSetup();
							popMenu();
							playSound(4, 1);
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
							if (selectedSubOption <= 0 || (unlockedUpgrades[car] & 1 << selectedMenuOption * 4 + selectedSubOption - 1) == 0) {
								selectedSubOption = 3;
								while (true) {
									if (carData[raceSettings[0]][selectedMenuOption * 4 + 1 + selectedSubOption][0] != 65535
											&& (unlockedUpgrades[car] & 1 << selectedMenuOption * 4 + selectedSubOption) != 0) {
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
							if (selectedSubOption < 3 && carData[raceSettings[0]][selectedMenuOption * 4 + 1 + selectedSubOption + 1][0] != 65535
									&& (unlockedUpgrades[car] & 1 << selectedMenuOption * 4 + selectedSubOption + 1) != 0) {
								selectedSubOption++;
							} else {
								selectedSubOption = 0;
							}
						}
					}
					// This stores the choice for the category. Slot 0 of categories 2 and 3 needs
					// no extra pack, so their packs are indexed slot - 1.
					raceSettings[4 + selectedMenuOption] = selectedSubOption;
					newUpgradesMask[car] &= ~(1 << selectedMenuOption * 4 + selectedSubOption);
					if (selectedMenuOption == 0) {
						loadPack(carPackIds[car][0], selectedSubOption, 1);
					} else if (selectedMenuOption == 2 && selectedSubOption != 0) {
						loadPack(carPackIds[car][3], selectedSubOption - 1, 1);
					} else if (selectedMenuOption == 3 && selectedSubOption != 0) {
						loadPack(carPackIds[car][2], selectedSubOption - 1, 1);
					}
					needRedrawSub = true;
					for (int i = 0; i < labels.length; i++) {
						labels[i] = null;
					}
					System.gc();
					break;
				}
				if ((~currentKeys & previousKeys & 0x804) != 0) {
					selectedMenuOption = selectedMenuOption == 0 ? 7 : selectedMenuOption - 1;
					// Categories whose first slot is 65535 are skipped in both directions.
					while (carData[raceSettings[0]][selectedMenuOption * 4 + 1 + 0][0] == 65535) {
						selectedMenuOption = selectedMenuOption == 0 ? 7 : selectedMenuOption - 1;
					}
				} else {
					selectedMenuOption = selectedMenuOption == 7 ? 0 : selectedMenuOption + 1;
					while (carData[raceSettings[0]][selectedMenuOption * 4 + 1 + 0][0] == 65535) {
						selectedMenuOption = selectedMenuOption == 7 ? 0 : selectedMenuOption + 1;
					}
				}
				selectedSubOption = raceSettings[4 + selectedMenuOption];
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
							fontSprite.sprite = sprites[0];
							fontSprite.palette = 0;
						} else {
							fontSprite.sprite = sprites[0];
							fontSprite.palette = 1;
						}
						int textIndex = 127 + i;
						if (i < unlockedTracks) {
							menuImages[i] = renderText(texts[textIndex], 0, 20);
						} else {
							String lockedText = "";
							try {
								lockedText = new StringBuffer().append("^ ").append(new String(texts[textIndex], "ISO8859_1"))
										.toString();
							} catch (Exception ex) {}
							menuImages[i] = renderString(lockedText, 0, 20);
						}
					}
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 2;
					for (int i = 8; i < 16; i++) {
						menuImages[i] = renderText(texts[127 + i - 8], 0, 20);
					}
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 2;
					for (int i = 16; i < 24; i++) {
						menuImages[i] = renderText(texts[135 + i - 16], 0, 20);
					}
					fontSprite.sprite = sprites[1];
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
							if (languageCodes[languageIndex] == "FR") {
								lengthText = new StringBuffer().append(new String(texts[160], "ISO8859_1")).append(" : ")
										.append(new String(texts[textIndex], "ISO8859_1")).toString();
							} else {
								lengthText = new StringBuffer().append(new String(texts[160], "ISO8859_1")).append(": ")
										.append(new String(texts[textIndex], "ISO8859_1")).toString();
							}
						} catch (Exception ex) {}
						menuImages[i] = renderString(lengthText, 1, 20);
					}
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 0;
					for (int i = 32; i < 40; i++) {
						int textIndex = 88 + trackDifficulty[i - 32];
						String difficultyText = "";
						try {
							if (languageCodes[languageIndex] == "FR") {
								difficultyText = new StringBuffer().append(new String(texts[159], "ISO8859_1")).append(" : ")
										.append(new String(texts[textIndex], "ISO8859_1")).toString();
							} else {
								difficultyText = new StringBuffer().append(new String(texts[159], "ISO8859_1")).append(": ")
										.append(new String(texts[textIndex], "ISO8859_1")).toString();
							}
						} catch (Exception ex) {}
						menuImages[i] = renderString(difficultyText, 1, 20);
					}
					fontSprite.sprite = sprites[2];
					fontSprite.palette = 0;
					menuImages[40] = renderString(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
					loadPack(44, 0, 1);
					finishMenuInit();
					currentScreenState = 21;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after track menu init: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
				}
			case 21:
				{
					setClip(0, 0, 352, 416);
					if (runningFrmDelay <= 0 || runningFrmDelay == 10 || fullRedraw) {
						graphics.setColor(0);
						fillRect(0, 0, 352, 8);
						fillRect(0, 191, 352, 13);
						drawTitle(176, 13);
						drawSeparator(0, 363);
						drawSoftKeys(91, 95);
						drawSeparator(0, 9);
						drawSeparator(0, 73);
						drawSeparator(0, 312);
						drawSeparator(0, 342);
					}
					if (runningFrmDelay <= 0) {
						drawImage(imagePacks[4 + selectedMenuOption][0], 0, 11, 20);
					} else {
						// slide the track previews while switching tracks
						setClip(0, 11, 352, 62);
						int scrollY;
						int upperPack;
						int lowerPack;
						if (scrollUp) {
							// The slide runs over runningFrmDelay 11 down to 0. At 10 the offset
							// is 10 * 62 / 11 = 56 px, at 5 it is 28. Moving up, the offset
							// shrinks towards 0; moving down, it grows towards 62.
							scrollY = runningFrmDelay * 62 / 11;
							upperPack = 4 + (selectedMenuOption == 7 ? 0 : selectedMenuOption + 1);
							lowerPack = 4 + selectedMenuOption;
						} else {
							scrollY = 62 - runningFrmDelay * 62 / 11;
							upperPack = 4 + selectedMenuOption;
							lowerPack = 4 + (selectedMenuOption == 0 ? 7 : selectedMenuOption - 1);
						}
						// At the same y, anchor 36 (Graphics.BOTTOM | Graphics.LEFT) puts the
						// upper preview directly above the lower one drawn with 20 (TOP | LEFT).
						drawImage(imagePacks[upperPack][0], 0, 11 + scrollY, 36);
						drawImage(imagePacks[lowerPack][0], 0, 11 + scrollY, 20);
						setClip(0, 0, 352, 416);
					}
					drawImage(menuImages[16 + selectedMenuOption], 348, 72, 10);
					if (runningFrmDelay <= 0 || runningFrmDelay == 10 || fullRedraw) {
						drawSelectionBar(18, 110, fontMetrics[0][1] + 2 + 5 + 5, selectedMenuOption < unlockedTracks);
						drawImage(menuImages[40], 352, 344, 24);
						drawImage(menuImages[32 + selectedMenuOption], 6, 318, 20);
						drawImage(menuImages[24 + selectedMenuOption], 146, 318, 20);
						if ((newTracksMask & 1 << selectedMenuOption) != 0) {
							newTracksMask &= ~(1 << selectedMenuOption);
						}
						for (int i = 0; i < 8; i++) {
							int imageIndex = i == selectedMenuOption && i < unlockedTracks ? i + 8 : i;
							if ((newTracksMask & 1 << i) != 0 && (frameCounter & 2) != 0) {
								uiSprite.sprite = sprites[3];
								uiSprite.setAnimation(14);
								uiSprite.draw(15, 110 + (fontMetrics[0][1] + 2 + 10) * i);
							}
							drawImage(menuImages[imageIndex], 29 - (i < unlockedTracks ? 0 : 9), 112 + (fontMetrics[0][1] + 2 + 5 + 5) * i, 6);
						}
						if (selectedMenuOption < unlockedTracks) {
							uiSprite.sprite = sprites[3];
							uiSprite.setAnimation(15 + selectedMenuOption);
							uiSprite.draw(255, 180);
						}
					}
					int previousTrack = selectedMenuOption;
					int menuResult;
					// Locked tracks can be highlighted but not chosen.
					if ((menuResult = handleMenuInput(8, 3)) > 0 && selectedMenuOption < unlockedTracks) {
						raceSettings[1] = selectedMenuOption;
						if (raceSettings[2] == 3) {
							currentScreenState = 44;
						} else {
							currentScreenState = 14;
						}
						newTracksMask &= ~(1 << selectedMenuOption);
						pushMenu();
						break;
					}
					if (menuResult < 0) {
						unloadPack(44 + previousTrack);
						System.gc();
						popMenu();
						break;
					}
					if ((~currentKeys & previousKeys & 0x201) == 0 && (~currentKeys & previousKeys & 0x8002) == 0) {
						break;
					}
					runningFrmDelay = 11;
					// Only the highlighted track's preview pack stays loaded: the old one is
					// dropped before the new one is loaded.
					unloadPack(44 + previousTrack);
					loadPack(44 + selectedMenuOption, 0, 1);
					System.gc();
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after track images creation: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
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
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 0;
					for (int i = 0; i < 3; i++) {
						String betText = new StringBuffer().append("").append(betAmounts[i]).append(" $").toString();
						menuImages[i] = renderString(betText, 0, 20);
					}
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 2;
					int i;
					for (i = 3; i < 6; i++) {
						String betText = new StringBuffer().append("").append(betAmounts[i - 3]).append(" $").toString();
						menuImages[i] = renderString(betText, 0, 20);
					}
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 0;
					// After the loops i is 6, the slot for the title image.
					menuImages[i] = renderText(texts[43], 0, 20);
					finishMenuInit();
					currentScreenState = 23;
					runningFrmDelay = 11;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after bet menu init: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
				}
			case 23:
				{
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 5);
					fillRect(0, 181, 352, 24);
					drawTitle(176, 10);
					drawSeparator(0, 363);
					drawSoftKeys(91, 95);
					if (runningFrmDelay < 1) {
						drawSelectionBar(27, 110, fontMetrics[0][1] + 2 + 12, true);
					}
					drawImage(menuImages[6], 176, 71, 17);
					for (int i = 0; i < 3; i++) {
						int imageIndex = i == selectedMenuOption ? i + 3 : i;
						drawImage(menuImages[imageIndex], 38 + itemOffset(i), 112 + (fontMetrics[0][1] + 2 + 12) * i, 6);
					}
					int menuResult;
					if ((menuResult = handleMenuInput(3, 3)) > 0) {
						currentScreenState = 14;
						// This stores the bet index for the prize lookup when the race ends.
						raceSettings[3] = selectedMenuOption;
						pushMenu();
						break;
					}
					if (menuResult < 0) {
						popMenu();
					}
					break;
				}
			case 24:
				menuImages = new Image[38];
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 0;
				for (int i = 0; i < 19; i++) {
					menuImages[i] = renderText(texts[14 + i], 0, 20);
				}
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 2;
				for (int i = 19; i < 38; i++) {
					menuImages[i] = renderText(texts[14 + i - 19], 0, 20);
				}
				finishMenuInit();
				currentScreenState = 25;
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryUsed = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after options menu init: ").append(toKb(freeMemory))
						.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
			case 25:
				{
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 5);
					fillRect(0, 181, 352, 24);
					drawTitle(176, 10);
					drawSeparator(0, 363);
					drawSoftKeys(91, 95);
					drawSelectionBar(9, 92, fontMetrics[0][1] + 2 + 12, false);
					for (int i = 0; i < 4; i++) {
						int imageIndex = i == selectedMenuOption ? i + 19 : i;
						drawImage(menuImages[imageIndex], 20, 94 + (fontMetrics[0][1] + 2 + 12) * i, 6);
						switch (i) {
							case 0:
								// Value images: units at 10/11, volume 6..9, vibration 4/5 and
								// language 13..17, each shifted by 19 when the row is selected.
								// Volume 2 unselected uses image 8.
								imageIndex = (i == selectedMenuOption ? 29 : 10) + (metricUnits ? 0 : 1);
								break;
							case 1:
								imageIndex = (i == selectedMenuOption ? 25 : 6) + soundVolume;
								break;
							case 2:
								imageIndex = (i == selectedMenuOption ? 23 : 4) + (vibration ? 1 : 0);
								break;
							case 3:
								imageIndex = (i == selectedMenuOption ? 32 : 13) + languageIndex;
								break;
							default:
								break;
						}
						if (i != selectedMenuOption) {
							drawImage(menuImages[imageIndex], 332, 92 + (fontMetrics[0][1] + 2 + 12) * i, 10);
						} else {
							// selected value between left and right arrows
							uiSprite.sprite = sprites[3];
							uiSprite.setAnimation(1);
							uiSprite.draw(330, 96 + (fontMetrics[0][1] + 2 + 12) * i);
							uiSprite.measureFrame(0);
							int valueX = 332 - (uiSprite.frameWidth - fontMetrics[0][2]);
							drawImage(menuImages[imageIndex], valueX, 92 + (fontMetrics[0][1] + 2 + 12) * i, 10);
							int arrowX = valueX - (menuImages[imageIndex].getWidth() + fontMetrics[0][2]);
							uiSprite.setAnimation(0);
							uiSprite.draw(arrowX + 2 - 6, 96 + (fontMetrics[0][1] + 2 + 12) * i);
						}
					}
					int menuResult;
					// Leaving the options writes the settings with syncSettings(true).
					if ((menuResult = handleMenuInput(4, 2)) < 0) {
						popMenu();
						syncSettings(true);
						break;
					}
					if (menuResult <= 0 && (~currentKeys & previousKeys & 0x804) == 0 && (~currentKeys & previousKeys & 0x2008) == 0) {
						break;
					}
					switch (selectedMenuOption) {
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
									stopSounds();
								}
								break screen;
							}
						case 2:
							vibration = !vibration;
							if (vibration) {
								Display.getDisplay(GloftASP2.instance).vibrate(400);
							}
							break screen;
						case 3:
							if ((~currentKeys & previousKeys & 0x804) != 0) {
								languageIndex = languageIndex == 0 ? 4 : languageIndex - 1;
							} else {
								languageIndex = languageIndex == 4 ? 0 : languageIndex + 1;
							}
							setLanguage(languageCodes[languageIndex]);
							texts = loadTexts(0);
							initFonts();
							rebuildTextCache();
							// Going back to state 24 re-renders every option image in the newly
							// loaded language.
							currentScreenState = 24;
							break screen;
						default:
							break screen;
					}
				}
			case 26:
			case 30:
			case 32:
				{
					selectedMenuOption = 0;
					menuStackDepth = 0;
					menuStack[menuStackDepth] = currentScreenState;
					menuImages = new Image[32];
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 0;
					menuImages[0] = renderText(texts[53], 0, 20);
					menuImages[2] = renderText(texts[56], 0, 20);
					footerX = Math.max(174, menuImages[2].getWidth());
					// Only states 26 and 30 show the rank; state 32 uses a fixed text.
					if (currentScreenState != 32) {
						int rank = raceResults[22];
						fontSprite.sprite = sprites[1];
						fontSprite.palette = 2;
						try {
							menuImages[1] = renderString(new StringBuffer().append(new String(texts[54], "ISO8859_1")).append(" ")
									.append(new String(texts[77 + rank], "ISO8859_1")).toString(), 1, 20);
						} catch (Exception ex) {}
					} else {
						fontSprite.sprite = sprites[1];
						fontSprite.palette = 2;
						menuImages[1] = renderText(texts[59], 1, 20);
					}
					fontSprite.sprite = sprites[2];
					fontSprite.palette = 0;
					menuImages[3] = renderString(new String(new StringBuffer().append(raceResults[23]).append(" $").toString()), 2, 20);
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 0;
					// result lines with a count and an amount
					for (int i = 0; i < 8; i++) {
						// Line k uses images 4 + 2k for its label and 5 + 2k for its amount. Only
						// lines with a non-zero count are built, so missing lines stay null and
						// are skipped when browsing.
						if (raceResults[i * 2] != 0) {
							int textIndex;
							if (currentScreenState == 32 && i == 0) {
								textIndex = 74;
							} else if (currentScreenState == 32 && i == 5) {
								textIndex = 75;
							} else {
								textIndex = 60 + i;
							}
							String line = "";
							try {
								if (languageCodes[languageIndex] == "FR") {
									line = new StringBuffer().append(new String(texts[textIndex], "ISO8859_1")).append(" X ")
											.append(raceResults[i * 2]).append(" :").toString();
								} else {
									line = new StringBuffer().append(new String(texts[textIndex], "ISO8859_1")).append(" X ")
											.append(raceResults[i * 2]).append(":").toString();
								}
							} catch (Exception ex) {}
							menuImages[4 + i * 2] = renderString(line, 1, 20);
							menuImages[4 + i * 2 + 1] = renderString(new StringBuffer().append(raceResults[i * 2 + 1]).append(" $").toString(),
									1, 20);
						}
					}
					// result lines with an amount only
					for (int i = 8; i < 13; i++) {
						if (raceResults[16 + (i - 8)] != 0) {
							int textIndex;
							if (currentScreenState == 32 && i == 12) {
								textIndex = 76;
							} else {
								textIndex = 68 + i - 8;
							}
							String line = "";
							try {
								if (languageCodes[languageIndex] == "FR") {
									line = new StringBuffer().append(new String(texts[textIndex], "ISO8859_1")).append(" :")
											.toString();
								} else {
									line = new StringBuffer().append(new String(texts[textIndex], "ISO8859_1")).append(":")
											.toString();
								}
							} catch (Exception ex) {}
							menuImages[4 + i * 2] = renderString(line, 1, 20);
							menuImages[4 + i * 2 + 1] = renderString(new StringBuffer().append(raceResults[16 + i - 8]).append(" $").toString(),
									1, 20);
						}
					}
					if (raceResults[21] != 0) {
						String line = "";
						try {
							if (languageCodes[languageIndex] == "FR") {
								line = new StringBuffer().append(new String(texts[73], "ISO8859_1")).append(" :")
										.toString();
							} else {
								line = new StringBuffer().append(new String(texts[73], "ISO8859_1")).append(":").toString();
							}
						} catch (Exception ex) {}
						menuImages[30] = renderString(line, 1, 20);
						menuImages[31] = renderString(new StringBuffer().append("-").append(raceResults[21]).append(" $").toString(), 1, 20);
					}
					System.gc();
					if (currentScreenState == 30) {
						menuImages[4] = null;
						menuImages[5] = null;
					}
					while (menuImages[4 + selectedMenuOption * 2] == null) {
						selectedMenuOption = selectedMenuOption == 13 ? 0 : selectedMenuOption + 1;
					}
					trackChoice = random(0, 2);
					loadPack(1, 1, 1);
					System.gc();
					loadPack(52 + trackChoice, 0, 1);
					System.gc();
					if (currentScreenState != 32) {
						loadCarPack();
						System.gc();
					} else {
						loadPack(111, 0, 1);
						System.gc();
					}
					finishMenuInit();
					if (currentScreenState == 26) {
						currentScreenState = 27;
					} else if (currentScreenState == 30) {
						currentScreenState = 31;
					} else if (currentScreenState == 32) {
						currentScreenState = 33;
					}
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after congratulation init: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
				}
			case 27:
			case 31:
			case 33:
				setClip(0, 0, 352, 416);
				drawTitle(176, -4);
				uiSprite.sprite = sprites[4];
				uiSprite.setAnimation(2 + trackChoice);
				uiSprite.draw(176, 186);
				graphics.setColor(0);
				fillRect(0, 0, 352, 55);
				fillRect(0, 310, 352, 80);
				drawSeparator(0, 366);
				drawSoftKeys(-1, 92);
				drawSeparator(0, 55);
				drawSeparator(0, 243);
				drawSeparator(0, 312);
				drawSeparator(0, 342);
				graphics.setColor(2894892);
				fillRect(0, 245, 352, 67);
				drawImage(menuImages[0], 176, 1, 17);
				drawImage(menuImages[1], 176, 26, 17);
				// This centres the money label and amount with a 4 px gap. Widths 200 and 80 give
				// footerX 34, with the amount right-aligned at 318.
				footerX = 352 - menuImages[2].getWidth() - menuImages[3].getWidth() - 4 >> 1;
				if (currentScreenState == 31) {
					drawImage(menuImages[2], footerX, 369, 6);
					drawImage(menuImages[3], 352 - footerX, 376, 10);
				} else {
					drawImage(menuImages[2], footerX, 348, 6);
					drawImage(menuImages[3], 352 - footerX, 355, 10);
				}
				if (currentScreenState != 33) {
					drawCar(raceSettings[0], 176, 266);
				} else {
					uiSprite.sprite = sprites[41];
					uiSprite.setAnimation(1);
					uiSprite.draw(176, 266);
				}
				uiSprite.sprite = sprites[3];
				uiSprite.setAnimation(0);
				uiSprite.draw(9, 328);
				uiSprite.setAnimation(1);
				uiSprite.draw(343, 328);
				if (currentScreenState == 31) {
					drawImage(menuImages[4 + selectedMenuOption * 2], 15, 345, 6);
					drawImage(menuImages[4 + selectedMenuOption * 2 + 1], 337, 345, 10);
				} else {
					drawImage(menuImages[4 + selectedMenuOption * 2], 15, 328, 6);
					drawImage(menuImages[4 + selectedMenuOption * 2 + 1], 337, 328, 10);
				}
				if ((~currentKeys & previousKeys & 0x804) != 0) {
					selectedMenuOption = selectedMenuOption == 0 ? 13 : selectedMenuOption - 1;
					while (menuImages[4 + selectedMenuOption * 2] == null) {
						selectedMenuOption = selectedMenuOption == 0 ? 13 : selectedMenuOption - 1;
					}
					break;
				}
				if ((~currentKeys & previousKeys & 0x2008) != 0) {
					selectedMenuOption = selectedMenuOption == 13 ? 0 : selectedMenuOption + 1;
					while (menuImages[4 + selectedMenuOption * 2] == null) {
						selectedMenuOption = selectedMenuOption == 13 ? 0 : selectedMenuOption + 1;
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
					uiSprite.sprite = null;
					unloadPack(54 + raceSettings[0] * 2);
					unloadPack(52 + trackChoice);
					unloadPack(111);
					currentScreenState = 10;
					pushMenu();
					menuStackDepth = 0;
					menuStack[menuStackDepth] = currentScreenState;
					menuStackSelection[menuStackDepth] = 0;
					if (raceSettings[2] == 0 && !quickRace) {
						currentScreenState = 12;
						pushMenu();
					}
					break;
				}
				// Otherwise the unlock screen comes next, as the only entry of the menu stack.
				currentScreenState = 34;
				pushMenu();
				menuStackDepth = 0;
				menuStack[menuStackDepth] = currentScreenState;
				menuStackSelection[menuStackDepth] = 0;
				break;
			case 28:
				{
					selectedMenuOption = 0;
					menuStackDepth = 0;
					menuStack[menuStackDepth] = currentScreenState;
					menuImages = new Image[5];
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 0;
					menuImages[0] = renderText(texts[53], 0, 20);
					menuImages[2] = renderText(texts[57], 0, 20);
					menuImages[4] = renderText(texts[58], 0, 20);
					int rank = raceResults[22];
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 2;
					try {
						menuImages[1] = renderString(new StringBuffer().append(new String(texts[54], "ISO8859_1")).append(" ")
								.append(new String(texts[77 + rank], "ISO8859_1")).toString(), 1, 20);
					} catch (Exception ex) {}
					fontSprite.sprite = sprites[2];
					fontSprite.palette = 0;
					menuImages[3] = renderString(new String(new StringBuffer().append(raceResults[23]).append(" $").toString()), 2, 20);
					trackChoice = random(0, 2);
					loadPack(1, 1, 1);
					System.gc();
					loadPack(52 + trackChoice, 0, 1);
					System.gc();
					loadCarPack();
					System.gc();
					finishMenuInit();
					currentScreenState = 29;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after duel mode finish init: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
				}
			case 29:
				setClip(0, 0, 352, 416);
				drawTitle(176, -4);
				uiSprite.sprite = sprites[4];
				uiSprite.setAnimation(2 + trackChoice);
				uiSprite.draw(176, 186);
				graphics.setColor(0);
				fillRect(0, 0, 352, 55);
				fillRect(0, 310, 352, 80);
				drawSeparator(0, 363);
				drawSoftKeys(-1, 92);
				drawSeparator(0, 55);
				drawSeparator(0, 243);
				drawSeparator(0, 312);
				drawSeparator(0, 341);
				graphics.setColor(2894892);
				fillRect(0, 245, 352, 67);
				drawImage(menuImages[0], 176, 1, 17);
				drawImage(menuImages[1], 176, 26, 17);
				drawImage(menuImages[2], 174, 343, 10);
				drawImage(menuImages[3], 178, 353, 6);
				drawImage(menuImages[4], 176, 157, 17);
				drawCar(raceSettings[0], 176, 266);
				if ((~currentKeys & previousKeys & 0x1010) == 0 && (~currentKeys & previousKeys & 0x201000) == 0) {
					break;
				}
				if (raceResults[24] == 0 && raceResults[26] == 0 && raceResults[27] == 0 && raceResults[25] == 0) {
					uiSprite.frameCache = null;
					uiSprite.sprite = null;
					unloadPack(54 + raceSettings[0] * 2);
					unloadPack(52 + trackChoice);
					currentScreenState = 10;
					pushMenu();
					menuStackDepth = 0;
					menuStack[menuStackDepth] = currentScreenState;
					menuStackSelection[menuStackDepth] = 0;
					if (raceSettings[2] == 0 && !quickRace) {
						currentScreenState = 12;
						pushMenu();
					}
					break;
				}
				currentScreenState = 34;
				pushMenu();
				menuStackDepth = 0;
				menuStack[menuStackDepth] = currentScreenState;
				menuStackSelection[menuStackDepth] = 0;
				break;
			case 34:
				menuImages = new Image[7];
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 0;
				menuImages[0] = renderText(texts[53], 0, 20);
				menuImages[1] = renderText(texts[55], 0, 20);
				fontSprite.sprite = sprites[2];
				fontSprite.palette = 0;
				menuImages[2] = renderString(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
				footerX = 352 - menuImages[1].getWidth() - menuImages[2].getWidth() - 4 >> 1;
				fontSprite.sprite = sprites[0];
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
						menuImages[3 + i] = renderString(line, 0, 20);
					}
				}
				// States 34 and 35 are excluded from the music restart so this jingle can finish.
				playSound(2, 1);
				finishMenuInit();
				currentScreenState = 35;
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				memoryUsed = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(new StringBuffer().append("after unlocked screen init: ").append(toKb(freeMemory))
						.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
			case 35:
				setClip(0, 0, 352, 416);
				drawTitle(176, -14);
				uiSprite.sprite = sprites[4];
				uiSprite.setAnimation(2 + trackChoice);
				uiSprite.draw(176, 176);
				graphics.setColor(0);
				fillRect(0, 0, 352, 39);
				fillRect(0, 310, 352, 80);
				drawSeparator(0, 363);
				drawSoftKeys(-1, 92);
				drawSeparator(0, 38);
				drawSeparator(0, 219);
				drawSeparator(0, 322);
				graphics.setColor(2894892);
				fillRect(0, 220, 352, 102);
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
				playSound(4, 1);
				uiSprite.frameCache = null;
				uiSprite.sprite = null;
				unloadPack(54 + raceSettings[0] * 2);
				unloadPack(52 + trackChoice);
				unloadPack(111);
				currentScreenState = 10;
				pushMenu();
				menuStackDepth = 0;
				menuStack[menuStackDepth] = currentScreenState;
				menuStackSelection[menuStackDepth] = 0;
				if (raceSettings[2] == 0 && !quickRace) {
					currentScreenState = 12;
					pushMenu();
				}
				break;
			case 36:
				setClip(0, 0, 352, 416);
				graphics.setColor(0);
				fillRect(0, 0, 352, 416);
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 0;
				drawText(texts[0], 0, 176, 208, 17);
				drawProgressBar(176, 404, 0, 14);
				freeMenu(false);
				menuIntroCountdown = 0;
				currentScreenState = 37;
				break;
			case 37:
				if (fullRedraw) {
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 416);
					resetProgress();
					menuIntroCountdown = 0;
					unloadHelp();
				}
				// The help data loads in 14 steps, one per frame, with the progress bar drawn
				// after each.
				loadHelpStep(menuIntroCountdown++);
				drawProgressBar(176, 404, menuIntroCountdown, 14);
				if (menuIntroCountdown == 14) {
					finishMenuInit();
					currentScreenState = 39;
					selectedMenuOption = 0;
					runningFrmDelay = 2;
					helpSprite.sprite = sprites[17];
					helpSprite.setAnimation(32);
					// Marking the overlay done keeps it hidden on pages that have none.
					helpOverlaySprite.animationDone = true;
				}
				break;
			case 38:
				setClip(0, 0, 352, 416);
				graphics.setColor(0);
				fillRect(0, 0, 352, 416);
				fontSprite.sprite = sprites[0];
				fontSprite.palette = 0;
				drawText(texts[0], 0, 176, 208, 17);
				unloadHelp();
				menuIntroCountdown = 0;
				// State 3 reloads the menu and lands on main menu entry 5, the one that opened
				// help.
				currentScreenState = 3;
				break;
			case 39:
				setClip(0, 0, 352, 416);
				if (runningFrmDelay == 1 || fullRedraw) {
					graphics.setColor(0);
					fillRect(0, 0, 352, 5);
					fillRect(0, 181, 352, 24);
					drawTitle(176, 10);
					drawSeparator(0, 363);
					drawSoftKeys(91, -1);
					drawSeparator(0, 107);
					drawSeparator(0, 203);
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 0;
					byte[] helpText = wrapText(texts[34 + selectedMenuOption], 1, 222, 184);
					System.out.print("string==");
					for (int i = 0; i < helpText.length; i++) {
						System.out.print(new StringBuffer().append("").append((char) helpText[i]).toString());
					}
					drawText(helpText, 1, 176, 240, 3);
				}
				setClip(0, 109, 352, 94);
				graphics.setColor(6579300);
				fillRect(0, 109, 352, 94);
				// restart the page animations once they have finished
				if (helpSprite.animationDone) {
					switch (selectedMenuOption) {
						case 0:
							helpSprite.sprite = sprites[17];
							helpSprite.setAnimation(32);
							break;
						case 1:
							helpSprite.sprite = sprites[17];
							helpSprite.setAnimation(33);
							break;
						case 2:
							helpSprite.sprite = sprites[17];
							helpSprite.setAnimation(34);
							break;
						case 3:
							helpSprite.sprite = sprites[17];
							helpSprite.setAnimation(35);
							break;
						case 4:
							helpSprite.sprite = sprites[30];
							helpSprite.setAnimation(5);
							break;
						case 5:
							helpSprite.sprite = sprites[31];
							helpSprite.setAnimation(39);
							break;
						case 6:
							helpSprite.sprite = sprites[31];
							helpSprite.setAnimation(41);
							break;
						case 7:
							helpSprite.sprite = sprites[31];
							helpSprite.setAnimation(42);
							break;
						default:
							break;
					}
				}
				// Pages without an overlay case keep their overlay marked done, so nothing is
				// restarted for them.
				if (helpOverlaySprite.animationDone) {
					switch (selectedMenuOption) {
						case 1:
							helpOverlaySprite.sprite = sprites[16];
							helpOverlaySprite.setAnimation(6);
							break;
						case 2:
							helpOverlaySprite.sprite = sprites[15];
							helpOverlaySprite.setAnimation(24);
							break;
						case 3:
							helpOverlaySprite.sprite = sprites[15];
							helpOverlaySprite.setAnimation(23);
							break;
						case 5:
							helpOverlaySprite.sprite = sprites[31];
							helpOverlaySprite.setAnimation(40);
							break;
						case 7:
							helpOverlaySprite.sprite = sprites[31];
							helpOverlaySprite.setAnimation(43);
							break;
						default:
							break;
					}
				}
				if (!helpSprite.animationDone) {
					helpSprite.draw(176, 164);
				}
				if (!helpOverlaySprite.animationDone) {
					helpOverlaySprite.draw(176, 164);
				}
				if (runningFrmDelay == 1 || fullRedraw) {
					setClip(0, 0, 352, 416);
					uiSprite.sprite = sprites[3];
					if (selectedMenuOption != 0) {
						uiSprite.setAnimation(0);
						uiSprite.draw(15, 242);
					}
					if (selectedMenuOption != 8) {
						uiSprite.setAnimation(1);
						uiSprite.draw(337, 252);
					}
				}
				if ((~currentKeys & previousKeys & 0x804) == 0 && (~currentKeys & previousKeys & 0x2008) == 0) {
					if ((~currentKeys & previousKeys & 0x500000) != 0) {
						currentScreenState = 38;
						playSound(4, 1);
					}
					break;
				}
				// runningFrmDelay 2 becomes 1 on the next tick. That triggers one redraw of the
				// text and arrows for the new page.
				runningFrmDelay = 2;
				if ((~currentKeys & previousKeys & 0x804) != 0) {
					// The help pages 0 to 8 do not wrap.
					selectedMenuOption = selectedMenuOption == 0 ? 0 : selectedMenuOption - 1;
				} else {
					selectedMenuOption = selectedMenuOption == 8 ? 8 : selectedMenuOption + 1;
				}
				switch (selectedMenuOption) {
					case 0:
						helpSprite.sprite = sprites[17];
						helpSprite.setAnimation(32);
						helpOverlaySprite.animationDone = true;
						break screen;
					case 1:
						helpSprite.sprite = sprites[17];
						helpSprite.setAnimation(33);
						helpOverlaySprite.sprite = sprites[16];
						helpOverlaySprite.setAnimation(6);
						break screen;
					case 2:
						helpSprite.sprite = sprites[17];
						helpSprite.setAnimation(34);
						helpOverlaySprite.sprite = sprites[15];
						helpOverlaySprite.setAnimation(24);
						break screen;
					case 3:
						helpSprite.sprite = sprites[17];
						helpSprite.setAnimation(35);
						helpOverlaySprite.sprite = sprites[15];
						helpOverlaySprite.setAnimation(23);
						break screen;
					case 4:
						helpSprite.sprite = sprites[30];
						helpSprite.setAnimation(5);
						helpOverlaySprite.animationDone = true;
						break screen;
					case 5:
						helpSprite.sprite = sprites[31];
						helpSprite.setAnimation(39);
						helpOverlaySprite.sprite = sprites[31];
						helpOverlaySprite.setAnimation(40);
						break screen;
					case 6:
						helpSprite.sprite = sprites[31];
						helpSprite.setAnimation(41);
						helpOverlaySprite.animationDone = true;
						break screen;
					case 7:
						helpSprite.sprite = sprites[31];
						helpSprite.setAnimation(42);
						helpOverlaySprite.sprite = sprites[31];
						helpOverlaySprite.setAnimation(43);
						break screen;
					case 8:
						helpSprite.sprite = sprites[15];
						helpSprite.setAnimation(25);
						helpOverlaySprite.animationDone = true;
						break screen;
					default:
						break screen;
				}
			case 40:
				{
					clearMenuImages();
					System.gc();
					texts = loadTexts(1);
					int lineCount;
					// There are enough line slots to fill the 258 px window plus one: a 15 px font
					// gives 258 / 15 + 1 = 18.
					menuImages = new Image[lineCount = 258 / fontMetrics[1][1] + 1];
					creditLineY = new int[lineCount];
					menuIntroCountdown = 0;
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 0;
					String[] paragraphs = new String[83];
					for (int i = 0; i < 83; i++) {
						try {
							if (i == 1) {
								paragraphs[i] = new StringBuffer().append(new String(texts[0 + i], "ISO8859_1")).append(" ")
										.append(((MIDlet) GloftASP2.instance).getAppProperty("MIDlet-Version")).toString();
							} else if (texts[0 + i][0] != 10) {
								// A paragraph that starts with byte 10 becomes a blank line.
								// Paragraph 1 gets the MIDlet-Version application property
								// appended.
								paragraphs[i] = new String(wrapText(texts[0 + i], 1, 342, 258), "ISO8859_1");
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
								int length = paragraphs[i].length();
								labels[lineIndex++] = paragraphs[i].substring(start, length);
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
							creditLineY[i] = 324;
						} else if (menuImages[i - 1] != null) {
							creditLineY[i] = creditLineY[i - 1] + menuImages[i - 1].getHeight() + 1;
						} else {
							creditLineY[i] = creditLineY[i - 1] + fontMetrics[1][1] + 1;
						}
						if (labels[menuIntroCountdown] != null) {
							menuImages[i] = renderString(labels[menuIntroCountdown], 1, 17);
						} else {
							menuImages[i] = null;
						}
						menuIntroCountdown++;
					}
					finishMenuInit();
					currentScreenState = 41;
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					memoryUsed = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println(new StringBuffer().append("after about menu init: ").append(toKb(freeMemory))
							.append(" kb (-").append(toKb(memoryUsed)).append(")").toString());
				}
			case 41:
				// The credits scroll only on every second frame, and not at all while paused.
				skipFrame = !skipFrame;
				if (scrollPaused) {
					skipFrame = true;
				}
				if (!skipFrame) {
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 5);
					fillRect(0, 181, 352, 24);
					drawTitle(176, 10);
					drawSeparator(0, 363);
					drawSoftKeys(84, -1);
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 0;
					int scrollSpeed;
					if (!fastScroll) {
						scrollSpeed = 1;
					} else {
						scrollSpeed = 4;
					}
					setClip(0, 66, 352, 258);
					// lines leaving the top are reused below the last line
					for (int i = 0; i < menuImages.length; i++) {
						if (menuImages[i] != null) {
							drawImage(menuImages[i], 176, creditLineY[i], 17);
						}
						creditLineY[i] -= scrollSpeed;
						int bottom;
						if (menuImages[i] != null) {
							bottom = creditLineY[i] + menuImages[i].getHeight() + 1;
						} else {
							bottom = creditLineY[i] + fontMetrics[1][1] + 1;
						}
						if (bottom < 66) {
							// For i == 0 the predecessor is the last slot, which this pass has not
							// moved yet, so its y is still scrollSpeed pixels lower than it will
							// be; subtracting scrollSpeed keeps the one-pixel gap. For every other
							// slot the predecessor has already moved this pass, so nothing is
							// subtracted.
							int previous = i == 0 ? menuImages.length - 1 : i - 1;
							if (menuImages[previous] != null) {
								creditLineY[i] = creditLineY[previous] + menuImages[previous].getHeight() + 1 - (i == 0 ? scrollSpeed : 0);
							} else {
								creditLineY[i] = creditLineY[previous] + fontMetrics[1][1] + 1 - (i == 0 ? scrollSpeed : 0);
							}
							if (labels[menuIntroCountdown] != null) {
								menuImages[i] = renderString(labels[menuIntroCountdown], 1, 17);
							} else {
								menuImages[i] = null;
							}
							// menuIntroCountdown is reused here as the index of the next credit
							// line to render. It wraps to 0 after the last label, so the credits
							// repeat without end.
							menuIntroCountdown = menuIntroCountdown == labels.length - 1 ? 0 : menuIntroCountdown + 1;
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
					clearMenuImages();
					texts = loadTexts(0);
					creditLineY = null;
					fastScroll = false;
					popMenu();
					playSound(4, 1);
				}
				break;
			case 42:
				{
					if (fullRedraw) {
						selectedMenuOption = 0;
					}
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 416);
					drawTitle(176, 5);
					drawSeparator(0, 363);
					drawSoftKeys(91, 95);
					drawText(texts[100], 0, 176, 104, 17);
					drawSelectionBar(155, 198, fontMetrics[0][1] + 2 + 10, true);
					for (int i = 0; i < 2; i++) {
						if (i == selectedMenuOption) {
							fontSprite.sprite = sprites[0];
							fontSprite.palette = 2;
						} else {
							fontSprite.sprite = sprites[0];
							fontSprite.palette = 0;
						}
						drawText(texts[93 + i], 0, 166, 195 + (fontMetrics[0][1] + 2 + 10) * i, 6);
					}
					int menuResult;
					if ((menuResult = handleMenuInput(2, 3)) > 0) {
						// The second entry sets state -1, which no case of this switch handles.
						if (selectedMenuOption == 1) {
							currentScreenState = -1;
							break;
						}
						popMenu();
						break;
					}
					if (menuResult < 0) {
						popMenu();
					}
					break;
				}
			case 43:
				quickRace = true;
				raceSettings[2] = 0;
				raceSettings[0] = random(0, unlockedCars);
				// A quick race uses mode 0 with a random unlocked car and track.
				raceSettings[1] = random(0, unlockedTracks);
				System.out.println(new StringBuffer().append("car=").append(raceSettings[0]).toString());
				applyCarSetup();
				currentScreenState = 44;
			case 44:
				{
					int choice = random(0, 2);
					loadPack(52 + choice, 0, 1);
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 416);
					for (int i = 0; i <= 286; i++) {
						int y = i + 38;
						int color = blendColor(204940, 0, i * 255 / 286);
						graphics.setColor(color);
						graphics.drawLine(0, y + 2, 352, y + 2);
					}
					drawSeparator(0, 38);
					drawSeparator(0, 327);
					uiSprite.sprite = sprites[4];
					uiSprite.setAnimation(0 + choice);
					uiSprite.draw(284, 195);
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 1;
					drawText(texts[51 + choice], 1, 146, 297, 17);
					// loading hint for the race mode
					if (raceSettings[2] == 0) {
						// The mode picks the loading hint: mode 0 draws one of texts 44 to 47 at
						// random, and modes 1 to 3 use texts 48 to 50.
						choice = 44 + random(0, 4);
					} else if (raceSettings[2] == 1) {
						choice = 48;
					} else if (raceSettings[2] == 2) {
						choice = 49;
					} else if (raceSettings[2] == 3) {
						choice = 50;
					}
					byte[] hint = wrapText(texts[choice], 1, 139, 124);
					fontSprite.sprite = sprites[1];
					fontSprite.palette = 0;
					drawText(hint, 1, 79, 97, 3);
					drawProgressBar(176, 245, 0, 24);
					playSound(0, 1);
					// The settings are saved before the menu is freed and the race starts loading.
					syncSettings(true);
					freeMenu(true);
					menuIntroCountdown = 0;
					currentScreenState = 45;
					break;
				}
			case 45:
				if (fullRedraw) {
					setClip(0, 0, 352, 416);
					graphics.setColor(0);
					fillRect(0, 0, 352, 416);
					resetProgress();
					menuIntroCountdown = 0;
					unloadGame();
				}
				// loadGameStep returns false after its last step, which moves on to state 48 with
				// cleared results.
				if (!loadGameStep(menuIntroCountdown++)) {
					currentScreenState = 48;
					fontSprite.sprite = sprites[0];
					fontSprite.palette = 0;
					for (int i = 0; i < raceResults.length; i++) {
						raceResults[i] = 0;
					}
					finishMenuInit();
				}
				drawProgressBar(176, 245, menuIntroCountdown, 24);
				break;
			case 46:
				setClip(0, 0, 352, 416);
				graphics.setColor(0);
				fillRect(0, 0, 352, 416);
				drawText(texts[0], 0, 176, 208, 17);
				unloadGame();
				drawProgressBar(176, 404, 0, 19);
				menuIntroCountdown = 0;
				// State 2 reloads the menu and uses raceWon to choose the result screen.
				currentScreenState = 2;
				break;
			case 47:
			case 48:
			case 49:
			case 50:
				{
					// 49 and 50 are the pause menu and its confirmation on top of the frozen race
					boolean paused = currentScreenState == 49 || currentScreenState == 50;
					int mode = raceSettings[2];
					// A race ends when the laps are done, or in mode 3 when the chase target is
					// caught, and in both cases only once the player has stopped.
					if (!paused && (mode == 3 && chaseTargetCaught() || mode != 3 && currentLap > lapCount) && playerCar.speed == 0) {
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
								if (Car.stats[0][4] <= 0) {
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
							currentScreenState = 46;
							break;
						}
						// This counts time only while the finished car stands still.
						finishElapsed += (long) frameDelta;
					}
					// In the pause states the caught view is only redrawn on a full redraw.
					if ((!paused || fullRedraw) && busted) {
						if (bustedShown && !isAnySoundPlaying() && bustedTimer <= 2000) {
							playSound(18, 1);
						}
						// Unless bustedViewMode is 2, the view is shifted up by 74 px and lifted
						// to camera height 720 for the caught view.
						if (bustedViewMode != 2) {
							prepareBustedView();
							setDisplayOffset(0, -74);
							cameraHeight = 720;
							cameraHeightFixed = cameraHeight << 8;
						}
						bustedTimer += frameDelta;
						// The caught view lasts at least 3.5 s and ends when jingle 18 stops, or
						// at 5 s if it is still playing.
						if (bustedTimer >= 3500 && (!isSoundPlaying(18) || bustedTimer >= 5000)) {
							// back on the road after being caught; half of the prize is lost
							stopSounds();
							setDisplayOffset(0, 0);
							graphics.setColor(0);
							setClip(0, 0, 352, 416);
							fillRect(0, 0, 352, 416);
							currentKeys &= ~0x1010;
							playerCar.placeAt(playerCar.segment, playerCar.offset);
							pursuitLevel = 0;
							bonusCar.active = false;
							shadowCar.active = false;
							ghostCar.active = false;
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
								if (policeCars[i].active && policeCars[i].lifePoints() > 0 && policeCars[i].state != 4 && policeCars[i].state != 3
										&& Math.abs(playerCar.distance(playerCar, policeCars[i])) < 10000) {
									policeCars[i].moveAhead(playerCar.segment, playerCar.offset, 10000);
									policeCars[i].aiTimer = 0;
									if (policeCars[i].state == 2) {
										policeCars[i].state = 0;
									}
								}
							}
							// In mode 1, being caught before the second lap also adds 30 to
							// penaltyTime.
							if (mode == 1 && currentLap < 2) {
								penaltyTime += 30;
								triggerEffect(26);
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
							// The gauges get +30 each, capped at 119, only while introCameraTimer
							// is positive.
							if (introCameraTimer > 0) {
								boostGaugeLeft += 30;
								boostGaugeRight += 30;
								boostGaugeCenter += 30;
								if (boostGaugeLeft > 119) {
									boostGaugeLeft = 119;
								}
								if (boostGaugeRight > 119) {
									boostGaugeRight = 119;
								}
								if (boostGaugeCenter > 119) {
									boostGaugeCenter = 119;
								}
								graphics.setColor(hudBackgroundColor);
								fillRect(1, 382, 24, 35);
								uiSprite.setAnimation(5 + nitroCount);
								uiSprite.draw(142, 396);
								if (lastNitroCount < nitroCount) {
									nitroSprite.setAnimation(3);
								}
								lastNitroCount = nitroCount;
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
					if (!paused && !busted && cooldownTimer > 0) {
						cooldownTimer -= step;
					}
					Graphics screenGraphics = graphics;
					int savedCameraHeightFixed = cameraHeightFixed;
					if (paused) {
						frameDelta = 0;
						step = 0;
					} else {
						// In state 48 the race is held still: raceTime and updateRace see a step
						// of 0 while the intro, rules and countdown run.
						if (currentScreenState == 48) {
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
						if (flashTimer > 0) {
							flashTimer -= step;
						}
						// simulate in slices of at most 80 ms
						if (step == 0) {
							updateRace(0);
						} else {
							// The simulation is fed slices of at most 80 ms so that one long frame
							// cannot move cars too far in one update. For example, 200 ms runs as
							// 80, 80 and 40. A step of 0 still calls updateRace once.
							for (; step > 80; step -= 80) {
								updateRace(80);
							}
							if (step != 0) {
								updateRace(step);
							}
						}
						if (!busted) {
							spawnTraffic();
							for (int i = 0; i < trafficCars.length; i++) {
								trafficCars[i].update();
							}
						}
						if (capturingSnapshot) {
							graphics.setColor(16777215);
							fillRect(0, 74, 352, 282);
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
							captureSnapshot(snapshotImage);
							snapshotPending = false;
						}
						// The real frame time is restored after the frozen update because the
						// start countdown below (startCountdown += step) must keep counting in
						// state 48.
						if (currentScreenState == 48) {
							step = frameDelta;
						}
						updateCamera();
						updateScenery();
						advanceEffects(frameDelta);
					}
					if (!paused || fullRedraw) {
						resetClip();
						clipRect(0, viewTop, 352, viewBottom - viewTop);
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
								graphics.setColor(blendColor(groundColor, groundFadeColor, (i + 1) * 256 / 4));
								fillRect(0, groundY, 352, 3 << i);
								groundY += 3 << i;
							}
						}
						fillRect(0, groundY, 352, 356 - groundY);
						graphics.setColor(skyColor);
						resetClip();
						clipRect(0, 74, 352, 282);
						if (backgroundY > viewTop) {
							fillRect(0, viewTop, 352, backgroundY - viewTop);
						}
						drawRoad();
						resetClip();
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
						backgroundImage.getWidth();
						backgroundImage.getHeight();
						backgroundImage.getWidth();
						for (int i = 0; i < visibleSegments; i++) {
							if ((segmentFlags[i] & 3) != 0) {
								if ((segmentFlags[i] & 3) == 2) {
									if (segmentRight[i] < sliceRight) {
										sliceRight = segmentRight[i];
									}
									if (segmentLeft[i] > sliceLeft) {
										sliceLeft = segmentLeft[i];
									}
									if (segmentTop[i] > sliceTop) {
										sliceTop = segmentTop[i];
									}
								} else if ((segmentFlags[i] & 3) == 1) {
									int left = segmentLeft[i];
									int right = segmentRight[i];
									int bottom = segmentBottom[i];
									int top = segmentTop[i];
									// The outline is widened on each side by width * widthGrowth /
									// 1000 and raised by height * heightGrowth / heightScale. A
									// 100 px wide segment with widthGrowth 200 grows 20 px on each
									// side.
									int widen = (right - left) * widthGrowth / 1000;
									int rise = (bottom - top) * heightGrowth / heightScale;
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
										drawBackgroundSlice(backgroundImage, backgroundX, sliceTop - backgroundY, sliceLeft, sliceTop, innerRight - sliceLeft,
												fullBottom - sliceTop);
									}
									if (sliceRight > innerLeft) {
										drawBackgroundSlice(backgroundImage, backgroundX, sliceTop - backgroundY, innerLeft, sliceTop, sliceRight - innerLeft,
												fullBottom - sliceTop);
									}
									if (sliceTop < sliceBottom) {
										drawBackgroundSlice(backgroundImage, backgroundX, sliceTop - backgroundY, sliceLeft, sliceTop, sliceRight - sliceLeft,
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
							drawBackgroundSlice(backgroundImage, backgroundX, sliceTop - backgroundY, sliceLeft, sliceTop, sliceRight - sliceLeft,
									sliceBottom - sliceTop);
						}
						// collect the cars of every visible road row
						if (!busted) {
							for (int i = 0; i < trafficCars.length; i++) {
								if (trafficCars[i].active) {
									int row;
									// Road segments form a ring. A car whose segment number has
									// wrapped past the end is shifted by segmentCount: with 300
									// segments, firstSegment 295 and the car on segment 3, the row
									// is 3 + 300 - 295 = 8.
									if ((row = trafficCars[i].segment - firstSegment) < 0) {
										row = trafficCars[i].segment + segmentCount - firstSegment;
									}
									if (row >= 0 && row < visibleSegments) {
										short count = rowObjectCount[row];
										// Draw ids keep the sprite id in the low 12 bits and the
										// slot index in the bits above. Slot 7 gives 7 << 12 =
										// 28672, and adding 4095 gives 32767, the largest value
										// that still fits a short. The player is id 0; the ghost,
										// bonus and shadow cars carry no slot bits.
										rowObjectIds[row][count] = (short) (trafficCars[i].spriteId + (i << 12));
										rowObjectDepth[row][count] = trafficCars[i].offset;
										rowObjectCount[row]++;
									}
								}
							}
						}
						if (currentLap <= lapCount && ghostCar.active) {
							int row;
							if ((row = ghostCar.segment - firstSegment) < 0) {
								row = ghostCar.segment + segmentCount - firstSegment;
							}
							if (row >= 0 && row < visibleSegments) {
								short count = rowObjectCount[row];
								rowObjectIds[row][count] = (short) ghostCar.spriteId;
								rowObjectDepth[row][count] = ghostCar.offset;
								rowObjectCount[row]++;
							}
						}
						for (int i = 0; i < opponents.length; i++) {
							if (opponents[i].active) {
								int row;
								if ((row = opponents[i].segment - firstSegment) < 0) {
									row = opponents[i].segment + segmentCount - firstSegment;
								}
								if (row >= 0 && row < visibleSegments) {
									short count = rowObjectCount[row];
									rowObjectIds[row][count] = (short) (opponents[i].spriteId + (i << 12));
									rowObjectDepth[row][count] = opponents[i].offset;
									rowObjectCount[row]++;
								}
							}
						}
						for (int i = 0; i < policeCars.length; i++) {
							if (policeCars[i].active) {
								int row;
								if ((row = policeCars[i].segment - firstSegment) < 0) {
									row = policeCars[i].segment + segmentCount - firstSegment;
								}
								if (row >= 0 && row < visibleSegments) {
									short count = rowObjectCount[row];
									rowObjectIds[row][count] = (short) (policeCars[i].spriteId + (i << 12));
									rowObjectDepth[row][count] = policeCars[i].offset;
									rowObjectCount[row]++;
								}
							}
						}
						if (currentLap <= lapCount && bonusCar.active) {
							int row;
							if ((row = bonusCar.segment - firstSegment) < 0) {
								row = bonusCar.segment + segmentCount - firstSegment;
							}
							if (row >= 0 && row < visibleSegments) {
								short count = rowObjectCount[row];
								rowObjectIds[row][count] = (short) bonusCar.spriteId;
								rowObjectDepth[row][count] = bonusCar.offset;
								rowObjectCount[row]++;
							}
						}
						if (currentLap <= lapCount && shadowCar.active) {
							int row;
							if ((row = shadowCar.segment - firstSegment) < 0) {
								row = shadowCar.segment + segmentCount - firstSegment;
							}
							if (row >= 0 && row < visibleSegments) {
								short count = rowObjectCount[row];
								rowObjectIds[row][count] = (short) shadowCar.spriteId;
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
						drawObjects();
						if (!busted && playerCar.speed > playerCar.speedThresholds[1]) {
							resetClip();
							clipRect(1, 75, 350, 280);
							for (int i = 0; i < 12; i++) {
								int dx = -sine(speedLines[i][0]);
								int dy = cosine(speedLines[i][0]);
								// sine and cosine are used here as values scaled by 256, hence the
								// >> 8 on each end. A line runs from radius 20 to its own length,
								// which shrinks as viewShift grows.
								int length = (60 - viewShift + speedLines[i][1]) / 10;
								if (speedLines[i][0] >= 78 && speedLines[i][0] <= 177) {
									graphics.setColor(speedLineColor);
								} else {
									graphics.setColor(speedLineAltColor);
								}
								graphics.drawLine(176 + (dx * 20 >> 8), 218 + viewShift + (dy * 20 >> 8),
										176 + speedLineShift + (dx * length >> 8), 218 + viewShift + (dy * length >> 8));
							}
							drawSpeedEffect();
						}
						// snapshotPending makes the next frame call captureSnapshot before it
						// draws anything.
						if (capturingSnapshot) {
							snapshotPending = true;
							graphics.translate(176 - snapshotImage.getWidth() / 2, 356 - snapshotImage.getHeight() - 30 + 50);
							drawNumber(toDisplaySpeed(playerCar.speed), 0, 0, 0, 20, 4);
							graphics = screenGraphics;
							cameraHeightFixed = savedCameraHeightFixed;
							cameraHeight = cameraHeightFixed >> 8;
						}
						if (bonusPopupTimer > 0 && !capturingSnapshot && !busted) {
							resetClip();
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
							fillRect(196 + slideX, 75 - slideY, snapshotImage.getWidth() + 4, snapshotImage.getHeight() + 4);
							drawImage(snapshotImage, 198 + slideX, 77 - slideY, 20);
							fillRect(196 + slideX, 75 - slideY + snapshotImage.getHeight() + 4, 124, 24);
							drawString(new StringBuffer().append("+ ").append(bonusAmount).append(" $").toString(), 0,
									196 + (4 + snapshotImage.getWidth() >> 1) + slideX + 0,
									61 + snapshotImage.getHeight() + 2 + 24 - slideY + 0, 33);
						}
						capturingSnapshot = false;
						if (currentScreenState != 48 && (startPressed || !fullRedraw)) {
							// camera swoop at the start of the race
							if (introCameraTimer >= 0) {
								if (introCameraTimer == 0) {
									introCameraTimer--;
								} else if (introCameraTimer > 3500) {
									int remaining;
									if ((remaining = introCameraTimer - 3500) < frameDelta) {
										remaining = frameDelta;
									}
									// This eases the camera towards the values for
									// playerCar.cameraIndex. Each frame covers frameDelta /
									// remaining of the gap left: 40 ms with 400 ms remaining
									// closes one tenth. remaining is never below frameDelta, so
									// the last step lands exactly on the target.
									cameraHeightFixed -= frameDelta * (cameraHeightFixed - cameraHeights[playerCar.cameraIndex - 1 + 1]) / remaining;
									horizonYFixed -= frameDelta * (horizonYFixed - horizonHeights[playerCar.cameraIndex - 1 + 1]) / remaining;
									viewShiftFixed -= frameDelta * (viewShiftFixed - viewShifts[playerCar.cameraIndex - 1 + 1]) / remaining;
								} else if (introCameraTimer < 1500) {
									// Below 1500 ms the camera eases back to the index-0 values in
									// the same way, arriving when the timer reaches 0.
									int remaining;
									if ((remaining = introCameraTimer) < frameDelta) {
										remaining = frameDelta;
									}
									cameraHeightFixed += frameDelta * (cameraHeights[0] - cameraHeightFixed) / remaining;
									horizonYFixed += frameDelta * (horizonHeights[0] - horizonYFixed) / remaining;
									viewShiftFixed += frameDelta * (viewShifts[0] - viewShiftFixed) / remaining;
								} else {
									cameraHeightFixed = cameraHeights[playerCar.cameraIndex - 1 + 1];
									horizonYFixed = horizonHeights[playerCar.cameraIndex - 1 + 1];
									viewShiftFixed = viewShifts[playerCar.cameraIndex - 1 + 1];
								}
								introCameraTimer -= frameDelta;
								if (introCameraTimer < 0) {
									cameraHeight = 770;
									// 197120 is 770 << 8, the same value as cameraHeight in 24.8
									// fixed point. The camera is reset to the default view once
									// the intro ends.
									cameraHeightFixed = 197120;
									horizonY = 98 + horizonBase;
									viewShift = 0;
									playerCar.cameraIndex = 0;
								} else {
									cameraHeight = cameraHeightFixed >> 8;
									horizonY = horizonYFixed >> 8;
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
								modeText = mode - 0;
							}
							resetClip();
							try {
								line = new String(texts[56 + modeText], "ISO8859_1");
							} catch (Exception ex) {}
							drawString(new StringBuffer().append(" -- ").append(line).append(" -- ").toString(), 0, 176, 50, 3);
							if (!startPressed) {
								// rules of the race mode until a key is pressed
								introCameraTimer = -1;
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
								resetClip();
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
									drawText(texts[72], 0, 176, 285, 33);
									pressKeyShown = true;
								} else {
									pressKeyShown = false;
								}
								// The race cannot be started while mask 0x40000 is held, nor from
								// the pause state.
								if ((currentKeys & 0x40000) == 0 && anyKeyPressed() && currentScreenState != 49) {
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
										playSound(7, 1);
										countdownFrame = 11;
									} else if (startCountdown < 3400) {
										countdownFrame = 12;
									} else if (startCountdown < 4500) {
										countdownFrame = 13;
									} else if (startCountdown < 5600) {
										countdownFrame = 14;
									} else {
										currentScreenState = 47;
										raceRunning = true;
									}
								}
								if (countdownFrame != -1) {
									resetClip();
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
											resetClip();
											drawString(new StringBuffer().append(" $$ ").append(formatMoney(10000)).append(" $$ ")
													.toString(), 0, 176, 165, 3);
										}
									} else if (mode == 1 && frameCounter % 4 < 2) {
										resetClip();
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
							if (displayOffsetY == -74 || bustedViewMode == 2) {
								bustedShown = true;
								System.out.println(new StringBuffer().append("camhau9999999999999999999999").append(cameraHeight)
										.toString());
								cameraHeight = 770;
								cameraHeightFixed = cameraHeight << 8;
								setDisplayOffset(0, 0);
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
									setClip(0, 0, 352, 416);
									graphics.setColor(0);
									fillRect(0, 0, 352, 130);
									fillRect(0, 283, 352, 416);
									drawText(texts[45], 0, 176, 65, 3);
									drawString(message, 0, 176, 351, 3);
								} else {
									setClip(0, 0, 352, 416);
									graphics.setColor(0);
									fillRect(0, 0, 352, 82);
									fillRect(0, 348, 352, 68);
									drawText(texts[45], 0, 176, 41, 3);
									drawString(message, 0, 176, 378, 3);
								}
							}
							uiSprite.sprite = sprites[31];
							uiSprite.setAnimation(38);
							uiSprite.draw(332, 396);
						}
						if (nitroActive) {
							setClip(0, 0, 352, 416);
							graphics.setColor(0);
							fillRect(0, 0, 352, 70);
							fillRect(0, 346, 352, 416);
							drawText(texts[messageTextId], 0, 176, 24, 3);
							drawString("NITRO + 2", 0, 176, 350, 3);
							if (frm % 100L < 50L) {
								graphics.setColor(16711680);
								graphics.fillArc(336, 16, 10, 10, 0, 360);
							}
							uiSprite.sprite = sprites[31];
							uiSprite.setAnimation(38);
							uiSprite.draw(142, 396);
							uiSprite.setAnimation(2);
							setClip(0, 376, 352, 40);
							uiSprite.draw(142, 396);
							int barWidth = nitroBarEndX - nitroBarX;
							int filled;
							// The fill covers the part of the 1800 ms nitro already used. With 900
							// ms left and a 100 px bar, 50 px are filled.
							if ((filled = (1800 - nitroTimer) * barWidth / 1800) > 0) {
								setClip(13, 346, nitroBarX + filled, 70);
								uiSprite.setAnimation(4);
								uiSprite.draw(142, 394);
							}
						}
						// The result is evaluated again every frame after the finish.
						if (currentLap > lapCount || mode == 3 && chaseTargetCaught()) {
							boolean won = false;
							if (mode == 1) {
								won = playerRank == 0;
							} else if (mode == 2) {
								won = beatThemAllPoints >= 6;
							} else if (mode == 0) {
								won = playerRank <= 2;
							} else if (mode == 3) {
								won = Car.stats[0][4] <= 0;
							} else {
								System.out.println("RACE END DISPLAY NOT HANDLED FOR THIS MODE !!!");
							}
							// currentLap is raised by one each frame once the race is over, so it
							// equals lapCount + 2 on exactly one frame. The win or lose jingle is
							// therefore started only once.
							if (currentLap == lapCount + 2) {
								if (won) {
									playSound(6, 1);
								}
								if (!won) {
									playSound(5, 1);
								}
							}
							// Capping at lapCount + 3 stops the count, so the jingle frame above
							// never comes round again.
							if (currentLap < lapCount + 3) {
								currentLap++;
							}
							resetClip();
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
								fillRect(0, y, 352, 1);
							}
							if (won) {
								drawText(texts[48], 0, 176, 199, 3);
							} else if (mode == 1) {
								drawText(texts[51], 0, 176, 198, 3);
							} else {
								drawText(texts[49], 0, 176, 198, 3);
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
									drawText(texts[textIndex], 0, 176, 120, 3);
									if (won && frameCounter % 4 < 2) {
										drawString(new StringBuffer().append("$$ ").append(formatMoney(prizeMoney)).append(" $$").toString(), 0,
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
						if (currentScreenState != 50) {
							fullRedraw = false;
						}
					}
					if (currentScreenState == 49) {
						if (clearPauseBackground) {
							graphics.setClip(0, 0, 352, 416);
							graphics.setColor(0, 0, 0);
							graphics.fillRect(0, 0, 352, 416);
						}
						resetClip();
						for (int i = 0; i < 177; i++) {
							int y = i + 120;
							int color = blendColor(7698565, 3356485, i * 255 / 177);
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
						uiSprite.sprite = sprites[31];
						uiSprite.setAnimation(37);
						uiSprite.draw(37, 291);
						drawText(texts[18], 0, 32, 272, 36);
						// The pause menu has 5 entries. Entries 1 and 2 show their current value
						// next to the label.
						drawPauseCursor(133, fontMetrics[0][1] + 2 + 8);
						for (int i = 0; i < 5; i++) {
							byte[] itemText;
							switch (i) {
								case 1:
									itemText = joinTexts(texts[2 + i], texts[7 + soundVolume]);
									break;
								case 2:
									itemText = joinTexts(texts[2 + i], texts[11 + (vibration ? 1 : 0)]);
									break;
								default:
									itemText = texts[2 + i];
									break;
							}
							drawText(itemText, 0, 176, 128 + (fontMetrics[0][1] + 2 + 8) * i, 3);
						}
						int menuResult;
						// A negative result resumes the race. Confirm, or either side mask, acts
						// on the selected entry.
						if ((menuResult = handleMenuInput(5, 1)) <= 0 && (~currentKeys & previousKeys & 0x804) == 0
								&& (~currentKeys & previousKeys & 0x2008) == 0) {
							if (menuResult < 0) {
								currentScreenState = stateBeforePause;
								fullRedraw = true;
							}
							break;
						}
						switch (selectedMenuOption) {
							case 0:
								if (menuResult > 0) {
									currentScreenState = stateBeforePause;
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
									stopSounds();
									syncSettings(true);
									break screen;
								}
							case 2:
								{
									vibration = !vibration;
									if (vibration) {
										Display.getDisplay(GloftASP2.instance).vibrate(400);
									}
									syncSettings(true);
									break screen;
								}
							case 3:
							case 4:
								if (menuResult > 0) {
									// selectedSubOption remembers which entry (3 or 4) opened the
									// confirmation. It decides both the order of answers and the
									// action.
									selectedSubOption = selectedMenuOption;
									selectedMenuOption = 0;
									currentScreenState = 50;
									fullRedraw = true;
								}
								break screen;
							default:
								break screen;
						}
					}
					if (currentScreenState == 50) {
						if (fullRedraw) {
							fullRedraw = false;
							selectedMenuOption = 0;
						}
						resetClip();
						for (int i = 0; i < 127; i++) {
							int y = i + 145;
							int color = blendColor(7698565, 3356485, i * 255 / 127);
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
						uiSprite.sprite = sprites[31];
						uiSprite.setAnimation(37);
						uiSprite.draw(31, 266);
						drawText(texts[18], 0, 36, 247, 36);
						drawConfirmCursor(179, fontMetrics[0][1] + 2 + 8);
						drawText(texts[13], 0, 176, 153, 3);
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
							drawText(texts[textIndex], 0, 176, 179 + (fontMetrics[0][1] + 2 + 8) * i, 3);
						}
						// Only the entry showing text 15 acts; the other returns to the pause
						// menu.
						if (handleMenuInput(2, 1) > 0) {
							if (selectedSubOption == 3) {
								if (selectedMenuOption == 0) {
									stateBeforePause = currentScreenState;
									currentScreenState = 46;
									raceWon = false;
									break;
								}
								currentScreenState = 49;
								selectedMenuOption = 0;
								break;
							}
							if (selectedMenuOption == 1) {
								currentScreenState = -1;
								break;
							}
							currentScreenState = 49;
							selectedMenuOption = 0;
						}
						break;
					}
					// The back mask pauses the race and records whether it was in state 47 or 48,
					// so resuming returns to the same phase.
					if ((~currentKeys & previousKeys & 0x500000) != 0) {
						stateBeforePause = currentScreenState;
						currentScreenState = 49;
						selectedMenuOption = 0;
					}
					break;
				}
			case 53:
				updateSpecialOffer();
				break;
			default:
				break;
		}
		// The race states clear fullRedraw inside the race block instead, so they are left out
		// here.
		if (currentScreenState != 47 && currentScreenState != 50 && currentScreenState != 48) {
			fullRedraw = false;
		}
		// clearPauseBackground is only meant for the pause frame; any other state drops it.
		if (currentScreenState != 49) {
			clearPauseBackground = false;
		}
	}
}
