import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameProgress extends Canvas implements Runnable {

	public static final void spawnBonuses() {
		// Keeps renderPhase up to half a lap (segmentCount / 2) ahead of positions[0], wrapping
		// round the circular road, and handles every segment it passes exactly once.
		while ((positions[0] >= renderPhase && (positions[0] - renderPhase) < (segmentCount / 2))
				|| (renderPhase - positions[0]) > segmentCount / 2) {
			// Each wrap to segment 0 moves to the next phase and resets countdown. Phase stops
			// rising once it passes finishStage.
			if (renderPhase == 0 && phase <= finishStage) {
				phase++;
				countdown = 3000;
			}
			short _s;
			// The top four bits (mask 0xF000) hold the entry type. For type 0x6000 the low 11 bits
			// index itemSpeeds and itemDefIndex.
			if (((_s = roadMap[renderPhase]) & 61440) == 24576) {
				int _startphase = renderPhase;
				int _seg = _s & 2047;
				short _y = itemSpeeds[_seg];
				int _i = itemDefIndex[_seg] & 255;

				if (itemDefs == null) {
					System.out.println("cGame._offRoadItemDefBreak=null!");
				}

				if (itemDefs[_i] == null) {
					System.out.println("cGame._offRoadItemDefBreak[" + _i + "]=null!");
				}

				// Kinds 4 and 1 are skipped when randomRange(0, 5), which gives 0..4, is at least
				// phase. At phase 1 that drops 4 in 5; from phase 5, or at finishStage, none are
				// dropped.
				if (itemDefs[_i][2] == 4 || itemDefs[_i][2] == 1) {
					if (phase != finishStage && randomRange(0, 5) >= phase) {
						// continue skips the advance at the bottom of the loop, so the skip path
						// must advance and wrap renderPhase itself.
						if (++renderPhase == segmentCount) {
							renderPhase = 0;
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
						bonusItems[_m].position = _y;
						bonusItems[_m].setSprite(5 + _i);
						bonusItems[_m].kind = itemDefs[_i][2];
						bonusItems[_m].spawnSegment = _startphase;
						break;
					}
				}

			} else if ((_s & 61440) == 28672 && phase == 2 && (carConfig[2] != 3)
					&& (carConfig[2] != 1)) {
				queueSound(8);
			}
			if (++renderPhase == segmentCount) {
				renderPhase = 0;
			}
		}
		int _i = positions[10];
		short _s;
		if (((_s = roadMap[_i]) & 61440) == 28672 && phase == 2 && (carConfig[2] != 3)
				&& (carConfig[2] != 1)) {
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
		if (inputBlocked) {
			return;
		}
		if (finished) {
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
		TrackData.carParams = (int[][]) null;
		loadSounds(0);
		screenState = 0;
		hidden = false;
		random = null;
		randomValue = 0;
		frameStart = System.currentTimeMillis();
		actionPending = true;
		ingameLoaded = false;
		bonusUnlocked = false;
		lastMode = 0;
		inputBlocked = false;
		firstMenu = new AnimPart();
		dialogPanel = new AnimPart();
		dashSprite = new AnimPart();
		countdownSpriteDraw = new AnimPart();
		centerPanel = new AnimPart();
		cheatPanel = new AnimPart();
		infoPanel = new AnimPart();
		carPropsReady = false;
		bonusUnlocked = false;
		carConfig = new int[12];
		frameCounts = new int[8];
		savedCursors = new int[8];
		labels = new String[4];
		vibrateEnabled = true;
		metricUnits = true;
		difficulty = 1;
		counters = new int[28];
		unlockFlags = new int[10];
		bestLaps = new int[10];
		bestScores = new int[10];
		money = 0;
		carCount2 = 3;
		bgImagesLoaded = 2;
		opponentCar = 2;
		carUnlockMask = 0;
		level = 0;
		speedMask = 0;
		frameSkip = 0;
		blinkFlag = false;
		// unlockFlags start at 0x1111111F and bestLaps at 0x11111111.
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 4; j++) {
				unlockFlags[i] |= 1 << j;
			}

			for (int j = 4; j < 32; j += 4) {
				unlockFlags[i] |= 1 << j;
			}

			bestScores[i] = 0;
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
		// pausedTotal accumulates the time spent hidden.
		pausedTotal += showTime - hideTime;
		if (screenState == 50 || screenState == 42) {
			cursor = 0;
			if (currentPack == 3) {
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
			previousScreen = screenState;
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
			ingameLoaded = true;
			resetKeyState();
			setFullScreenMode(true);
		}
	}

	public static final void randomizeEnemies() {
		for (int _i = 0; _i < 12; _i++) {
			enemyPositions[_i][0] = randomRange(0, 256);
			enemyPositions[_i][1] = randomRange(0, 50);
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
				playNextSound();
				nextSound = -1;
			}

			if (System.currentTimeMillis() - frameStart > 1000L && (screenState == 47
					|| screenState == 48 || (screenState >= 14 && screenState <= 19))) {
				hideNotify();
				showNotify();
			}

			frameStart2 = (long) System.currentTimeMillis();
			if (!hidden) {
				repaint();
				serviceRepaints();
				try {
					// Frames are paced to 71 ms. The loop sleeps again if sleep wakes early.
					while (System.currentTimeMillis() - frameStart2 < 71L) {
						Thread.sleep(71L - (System.currentTimeMillis() - frameStart2));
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
				// frameDelays is indexed by sound id, so it needs one entry per sound.
				if (System.currentTimeMillis() - pausedTotal >= frameDelays[currentSoundId]) {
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
	public static final boolean saveProfile(boolean _repair) {
		// With cheats unlocked the profile is neither loaded nor saved.
		if (cheatUnlocked) {
			return false;
		}
		if (!_repair) {
			try {
				byte[] _s = null;
				RecordStore _rs;
				// An empty store returns false and keeps the constructor defaults.
				if ((_rs = RecordStore.openRecordStore("Asphalt2", true)).getNumRecords() == 0) {
					return false;
				}
				_s = _rs.getRecord(1);
				_rs.closeRecordStore();
				// The record is 144 bytes with big-endian ints: 0..6 single bytes, 7..46
				// unlockFlags, 47 speedMask, 51 carUnlockMask, 55 level, 59..98 bestScores,
				// 99..138 bestLaps, 139 money, 143 bonusUnlocked. The read and write offsets must
				// stay identical.
				languageIdx = _s[0];
				metricUnits = _s[1] != 0;
				difficulty = _s[2];
				vibrateEnabled = _s[3] != 0;
				opponentCar = _s[4];
				carCount2 = _s[5];
				bgImagesLoaded = _s[6];
				for (int _i = 0; _i < 10; _i++) {
					unlockFlags[_i] = (_s[7 + _i * 4 + 3] & 255)
							| (_s[7 + _i * 4 + 2] & 255) << 8
							| (_s[7 + _i * 4 + 1] & 255) << 16
							| (_s[7 + _i * 4 + 0] & 255) << 24;
				}

				speedMask = (_s[50] & 255) | (_s[49] & 255) << 8
						| (_s[48] & 255) << 16 | (_s[47] & 255) << 24;
				carUnlockMask = (_s[54] & 255) | (_s[53] & 255) << 8
						| (_s[52] & 255) << 16 | (_s[51] & 255) << 24;
				level = (_s[58] & 255) | (_s[57] & 255) << 8
						| (_s[56] & 255) << 16 | (_s[55] & 255) << 24;
				for (int _i = 0; _i < 10; _i++) {
					bestScores[_i] = (_s[59 + _i * 4 + 3] & 255)
							| (_s[59 + _i * 4 + 2] & 255) << 8
							| (_s[59 + _i * 4 + 1] & 255) << 16
							| (_s[59 + _i * 4 + 0] & 255) << 24;
				}

				for (int _i = 0; _i < 10; _i++) {
					bestLaps[_i] = (_s[99 + _i * 4 + 3] & 255)
							| (_s[99 + _i * 4 + 2] & 255) << 8
							| (_s[99 + _i * 4 + 1] & 255) << 16
							| (_s[99 + _i * 4 + 0] & 255) << 24;
				}

				money = (_s[142] & 255)
						| (_s[141] & 255) << 8
						| (_s[140] & 255) << 16
						| (_s[139] & 255) << 24;
				bonusUnlocked = _s[143] != 0;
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
				byte[] _s = new byte[144];
				RecordStore _rs = RecordStore.openRecordStore("Asphalt2", true);
				// These single-byte fields keep only their low eight bits.
				_s[0] = (byte) languageIdx;
				_s[1] = (byte) (metricUnits ? 1 : 0);
				_s[2] = (byte) difficulty;
				_s[3] = (byte) (vibrateEnabled ? 1 : 0);
				_s[4] = (byte) (opponentCar);
				_s[5] = (byte) (carCount2);
				_s[6] = (byte) (bgImagesLoaded);
				for (int _i = 0; _i < 10; _i++) {
					_s[7 + _i * 4] = (byte) (unlockFlags[_i] >>> 24);
					_s[7 + _i * 4 + 1] = (byte) (unlockFlags[_i] >>> 16 & 255);
					_s[7 + _i * 4 + 2] = (byte) (unlockFlags[_i] >>> 8 & 255);
					_s[7 + _i * 4 + 3] = (byte) (unlockFlags[_i] & 255);
				}

				_s[47] = (byte) (speedMask >>> 24);
				_s[48] = (byte) (speedMask >>> 16 & 255);
				_s[49] = (byte) (speedMask >>> 8 & 255);
				_s[50] = (byte) (speedMask & 255);
				_s[51] = (byte) (carUnlockMask >>> 24);
				_s[52] = (byte) (carUnlockMask >>> 16 & 255);
				_s[53] = (byte) (carUnlockMask >>> 8 & 255);
				_s[54] = (byte) (carUnlockMask & 255);
				_s[55] = (byte) (level >>> 24);
				_s[56] = (byte) (level >>> 16 & 255);
				_s[57] = (byte) (level >>> 8 & 255);
				_s[58] = (byte) (level & 255);
				for (int _i = 0; _i < 10; _i++) {
					_s[59 + _i * 4] = (byte) (bestScores[_i] >>> 24);
					_s[59 + _i * 4 + 1] = (byte) (bestScores[_i] >>> 16 & 255);
					_s[59 + _i * 4 + 2] = (byte) (bestScores[_i] >>> 8 & 255);
					_s[59 + _i * 4 + 3] = (byte) (bestScores[_i] & 255);
				}

				for (int _i = 0; _i < 10; _i++) {
					_s[99 + _i * 4] = (byte) (bestLaps[_i] >>> 24);
					_s[99 + _i * 4 + 1] = (byte) (bestLaps[_i] >>> 16 & 255);
					_s[99 + _i * 4 + 2] = (byte) (bestLaps[_i] >>> 8 & 255);
					_s[99 + _i * 4 + 3] = (byte) (bestLaps[_i] & 255);
				}

				_s[139] = (byte) (money >>> 24);
				_s[140] = (byte) (money >>> 16 & 255);
				_s[141] = (byte) (money >>> 8 & 255);
				_s[142] = (byte) (money & 255);
				_s[143] = (byte) (bonusUnlocked ? 1 : 0);
				if (_rs.getNumRecords() == 0) {
					// In a fresh store the first added record gets id 1, which the load path
					// reads.
					_rs.addRecord(_s, 0, _s.length);
				} else {
					_rs.setRecord(1, _s, 0, _s.length);
				}
				_rs.closeRecordStore();
			} catch (Exception e) {
				System.out.println("Exception during RMS " + (_repair ? "save" : "load") + " e = "
						+ e);
				return false;
			}
		}
		System.gc();
		return true;
	}

	public static long[] frameDelays = {40000L, 11100L, 3000L, 100L, 300L, 5100L, 9200L, 5000L, 300L, 2000L,
			300L, 100L, 450L, 200L, 1000L, 2100L, 100L, 100L, 4100L};
	public static boolean running = true;
	public static Graphics graphics;
	public static long frameStart;
	public static long startTime;
	public static int tickCount;
	public static boolean actionPending;
	public static long endTime;
	public static boolean ingameLoaded;
	public static int cheatStep;
	public static boolean cheatUnlocked;
	public static int cursor;
	public static int currentPack;
	public static int[] carConfig;
	public static int[] frameCounts;
	public static int[] savedCursors;
	public static int[][][] frameData;
	public static String[] labels;
	public static int introTimer;
	public static boolean carPropsReady;
	public static int[] counters;
	public static boolean bonusUnlocked;
	public static boolean optionFlag;
	public static boolean menuFlag;
	public static boolean vibrateEnabled;
	public static boolean metricUnits;
	public static int difficulty;
	public static int money;
	public static int carCount2;
	public static int bgImagesLoaded;
	public static int opponentCar;
	public static int[] unlockFlags;
	public static int carUnlockMask;
	public static int level;
	public static int speedMask;
	public static int[] bestScores;
	public static int[] bestLaps;
	public static int cameraIndex;
	public static int frameCount2;
	public static int lapCount;
	public static int pitStops;
	public static byte phase;
	public static int countdown;
	public static int speedLimit;
	public static int boostTimer;
	public static int shakeAmount;
	public static int scoreBonus;
	public static Animation[] animations;
	public static Image[][] images;
	public static int[][] frameOffsetX;
	public static AnimPart firstMenu;
	public static AnimPart dialogPanel;
	public static AnimPart dashSprite;
	public static AnimPart centerPanel;
	public static AnimPart countdownSpriteDraw;
	public static AnimPart cheatPanel;
	public static AnimPart infoPanel;
	public static int lastMode;
	public static boolean inputBlocked;
	public static int segmentCount;
	public static byte[][] itemDefs;
	public static byte[] itemDefIndex;
	public static short[] itemSpeeds;
	public static short[] roadMap;
	public static int[] positions;
	public static TrackData[] bonusItems;
	public static int renderPhase;
	public static boolean finished;
	public static int finishStage;
	public static int languageIdx;
	public static String[] languageCodes;
	public static int currentSoundId;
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
	public static int previousScreen;
	public static boolean hidden;
	public static Random random;
	public static int randomValue;
	public static long frameStart2;
	public static int frameSkip;
	public static boolean blinkFlag;
	public static int[][] enemyPositions;
	public static long hideTime;
	public static long showTime;
	public static boolean pendingResume;
	public static int requestedSound;
	public static int nextSound;
	public static int paintCount;
	public static long pausedTotal;
}
