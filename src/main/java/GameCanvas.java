import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole in-game state in static fields. loadStage spreads in-game loading over many
 * short calls, running System.gc() and logging free memory after most steps so each step's cost
 * shows as the drop since the previous checkpoint.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static long[] durations = {40000, 11100, 3000, 100, 300, 5100, 9200, 5000,
				  300, 2000, 300, 100, 450, 200, 1000, 2100, 100, 100, 4100};
	public static boolean running = true;
	public static Graphics graphics;
	public static InputStream inputStream;
	public static int frameCounter;
	public static long startTime;
	public static long endTime;
	public static boolean isInitialized;
	public static int loadingStage;
	public static int[] carConfig;
	public static boolean resetFlag;
	public static boolean bonusOption;
	public static boolean optionFlag;
	public static int raceTicks;
	public static int raceScore;
	public static int modeValue;
	public static int modeLevel;
	public static int delayCounter;
	public static int waitCounter;
	public static int holdCounter;
	public static int pauseCounter;
	public static int animFrame;
	public static int animLength;
	public static byte raceStatus;
	public static long elapsedTime;
	public static boolean raceEnded;
	public static Image gameBackbuffer;
	public static int backgroundOffset;
	public static Animation[] gameAnimations;
	public static Image[][] images;
	public static byte[][] imageDataBuffer;
	public static int[] argbBuffer;
	public static int[][] valueTable;
	public static AnimPart hudPartFirst;
	public static AnimPart hudPartSecond;
	public static AnimPart hudPartThird;
	public static AnimPart cheatsPanel;
	public static AnimPart mapsPanel;
	public static byte beatThemAllPoints;
	public static byte bonusPoints;
	public static int passCount;
	public static int hitCount;
	public static int bumpCount;
	public static byte[][] texts;
	public static int depthBase;
	public static int depthBaseFixed;
	public static int scaleBase;
	public static int scaleBaseFixed;
	public static int prevSegment;
	public static int tmpSegment;
	public static int curveOffset;
	public static int viewAngle;
	public static int playerOffset;
	public static int prevCurveOffset;
	public static int prevViewAngle;
	public static int maxDistance;
	public static int roadEndY;
	public static int[] trackResources;
	public static int backgroundSpriteIndex;
	public static Image backgroundImage;
	public static int backgroundScroll;
	public static int roadBottom;
	public static int backgroundHeight;
	public static int tmpFrame;
	public static int animTick;
	public static byte[][] roadTextures;
	public static int[] screenX;
	public static int[] segmentX;
	public static int[] screenY;
	public static int[] segmentX2;
	public static int[] trackX;
	public static int[] trackY;
	public static int[] trackStart;
	public static int[] tmpSegmentEndY;
	public static short[] segmentCurve;
	public static short[][] segmentColor;
	public static int[][] segmentTexture;
	public static int[] laps;
	public static int[] segmentTime;
	public static int[] projectorWidth;
	public static int[] segmentZ;
	public static int[] segmentIndex;
	public static int[] playerPosition;
	public static int[] AICarsSpeed;
	public static int[] AICarsLane;
	public static int[] playerLane;
	public static int[] raceTimer;
	public static int[] frontCarLane;
	public static int playerSpriteIndex;
	public static int playerAnimIndex;
	public static int enemySpriteIndex;
	public static int enemyAnimIndex;
	public static int spriteCursor;
	public static Entity playerCar;
	public static Entity[] touristCars;
	public static boolean startPhase;
	public static Entity policeCar;
	public static Entity trackObject;
	public static Entity[] enemyCars;
	public static Entity boss;
	public static Entity[] roadsideEntities;
	public static int renderScale;
	public static byte previousContinue;
	public static byte currentContinue;
	public static int collisionTimer;
	public static int explosionTimer;
	public static boolean bonusActive;
	public static boolean ipod_mode;
	public static int targetCount;
	public static int attemptsLeft;
	/**
	 * Two entries per player car index 0..9, 20 in all; only the second entry of each pair is
	 * read.
	 */
	public static byte[] enemyCarTable = {
		0, 1, 1, 0, 2, 7, 3, 5, 4, 6,
		5, 3, 6, 4, 7, 2, 8, 9, 9, 8
	};
	public static boolean[] spriteLoaded;
	public static boolean[] spritePaletteLoaded;
	public static byte[] transparentColor;
	public static boolean[] spriteLoadStatus;
	public static AnimPart[][] animParts;
	public static int eventCounter;
	public static long lastFreeMemory;
	public static long freeMemory;
	public static long deltaMemory;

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
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("**** BEFORE INGAME LOADING ****: " +
						   toKb(freeMemory) + " kb" +
						   " (-" + toKb(deltaMemory) + ")");
				break;
			case 1:
				texts = loadTexts(2);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after ingame texts loading: " +
						   toKb(freeMemory) + " kb" +
						   " (-" + toKb(deltaMemory) + ")");
				break;
			case 2:
				// Segment tables hold 20 entries and car tables 8; sprite flags cover 112 slots
				// and animation tables 42, the same bounds the loops in stages 12 to 14 use.
				screenX = new int[20];
				segmentX = new int[20];
				screenY = new int[20];
				segmentX2 = new int[20];
				trackX = new int[20];
				trackY = new int[20];
				trackStart = new int[20];
				tmpSegmentEndY = new int[20];
				segmentCurve = new short[20];
				segmentColor = new short[20][10];
				segmentTexture = new int[20][10];
				laps = new int[20];
				segmentTime = new int[20];
				projectorWidth = new int[20];
				segmentIndex = new int[20];
				segmentZ = new int[20];
				playerPosition = new int[20];
				AICarsSpeed = new int[8];
				AICarsLane = new int[8];
				playerLane = new int[8];
				raceTimer = new int[8];
				frontCarLane = new int[8];
				gameBackbuffer = Image.createImage(120, 100);
				spriteLoaded = new boolean[112];
				transparentColor = new byte[112];
				spritePaletteLoaded = new boolean[112];
				spriteLoadStatus = new boolean[42];
				animParts = new AnimPart[42][];
				depthBase = 98;
				// depthBaseFixed is depthBase in 8-bit fixed point: 98 << 8 = 25088;
				// scaleBaseFixed is likewise 3770 << 8 = 965120.
				depthBaseFixed = 25088;
				scaleBase = 3770;
				scaleBaseFixed = scaleBase << 8;
				tmpFrame = 0;
				animTick = 0;
				resetFlag = false;

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after misc allocations: " + toKb(
						freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");
				break;
			case 3:
				loadTrack2(carConfig[1]);
				// trackResources is read right after the track load and again in stages 4 to 6, so
				// stage 3 must come first.
				backgroundSpriteIndex = trackResources[0];

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after track loading: " + toKb(
						freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");
				break;
			case 4:
				addSpriteToLoad(trackResources[0], false, 0);
				break;
			case 5:
				roadTextures = new byte[2][];
				// ROAD.pak stays open across stages 5 and 6 and is closed only after the second
				// road texture.
				openPack("/ROAD.pak");
				roadTextures[0] = loadTgaToMap256(trackResources[1]);
				break;
			case 6:
				roadTextures[1] = loadTgaToMap256(trackResources[2]);
				closePack();
				break;
			case 7:
				buildTrack();

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(
						"after build track: " + toKb(freeMemory) + " kb" +
						" (-" + toKb(deltaMemory) + ")");
				break;
			case 8:
				swapTrackSprites(false);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(
						"after build offroad items (just flagging images): " +
						toKb(freeMemory) + " kb" +
						" (-" + toKb(deltaMemory) + ")");
				break;
			case 9:
				addSpriteToLoad(85, false, 0);
				addSpriteToLoad(86, false, 0);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after fx flagging: " + toKb(
						freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");
				break;
			case 10:
				addSpriteToLoad(101, false, 0);
				addSpriteToLoad(102, false, 0);
				addSpriteToLoad(102, false, 0);

				addAnimToLoad(31, null);
				addAnimToLoad(32, hudPartFirst);
				addAnimToLoad(32, hudPartSecond);
				addAnimToLoad(32, hudPartThird);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(
						"after interface flagging: " + toKb(freeMemory) + " kb" +
						" (-" + toKb(deltaMemory) + ")");
				break;
			case 11:
				int[] carIndices = new int[2];
				playerCar = new Entity(0, 5);

				if (carConfig[2] == 3) {
					loadCar2(10, playerCar, carIndices, false);
				} else {
					loadCar2(carConfig[0], playerCar, carIndices, true);
				}
				playerCar.speed = 0;
				playerCar.progress = 0;

				// In mode 3 the player's entity is loaded from car 10, but its sprite and
				// animation indices come from car 0.
				if (carConfig[2] == 3) {
					int[] carIndices2 = new int[2];
					loadCar2(0, playerCar, carIndices2, true);
					playerSpriteIndex = carIndices2[0];
					playerAnimIndex = carIndices2[1];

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
				int tmpIndex = 12 + carConfig[0] * 4;

				// Zero means no bodykit; 1 and 2 select the sprite at tmpIndex or tmpIndex + 1.
				// For car 2, tmpIndex is 20, so the bodykits are 20 and 21, the rims 22 and the
				// vynil 23. Larger values are only logged.
				if (carConfig[5] > 0) {
					if (carConfig[5] > 2) {
						System.out.println("invalid bodykit index for car ! " + carConfig[5]);
					}
					addSpriteToLoad(tmpIndex + carConfig[5] - 1, true, -1);
				}

				if (carConfig[6] > 0) {
					if (carConfig[6] > 3) {
						System.out.println("invalid vynil index for car ! " + carConfig[6]);
					}
					addSpriteToLoad(tmpIndex + 3, true, -1);
				}

				if (carConfig[7] > 0) {
					if (carConfig[7] > 3) {
						System.out.println("invalid rims index for car ! " + carConfig[7]);
					}
					addSpriteToLoad(tmpIndex + 2, true, -1);
				}

				roadsideEntities = new Entity[6];
				for (int i = 0; i < 6; i++)
					roadsideEntities[i] = new Entity(4, 0);

				addSpriteToLoad(99, true, -1);
				addAnimToLoad(29, null);

				touristCars = new Entity[1];
				for (int i = 0; i < 1; i++) {
					touristCars[i] = new Entity(2, 0);
					touristCars[i].attributes = new short[10];
					touristCars[i].attributes[5] = 250;
					touristCars[i].attributes[6] = 350;
				}

				int tmpIndex2 = carConfig[0];

				if (carConfig[2] == 1) {
					// For car 2 this reads index 5, giving enemy car 7.
					tmpIndex2 = enemyCarTable[tmpIndex2 * 2 + 1];
				}
				if (carConfig[2] == 3) {
					tmpIndex2 = 0;
				}

				enemyCars = new Entity[2];
				for (int i = 0; i < 2; i++) {
					enemyCars[i] = new Entity(1, 1);
					loadCar2(tmpIndex2, enemyCars[i], carIndices, false);
				}

				if (carConfig[2] == 1 ||
				    carConfig[2] == 3) {
					enemySpriteIndex = carIndices[0];
					enemyAnimIndex = carIndices[1];
					addSpriteToLoad(enemySpriteIndex, true, -1);
					addAnimToLoad(enemyAnimIndex, null);
				}

				// carIndices still holds the last enemy's indices when they are read above;
				// loading the police car overwrites it, so the enemy indices must be taken before
				// this call.
				policeCar = new Entity(3, 2);
				loadCar2(10, policeCar, carIndices, false);
				// In mode 3 the player already flagged sprite 97 and animation 27 on
				// playerCar.parts[0], so they are not flagged again for the police car.
				if (carConfig[2] != 3) {
					addSpriteToLoad(97, false, 0);
					addAnimToLoad(27, policeCar.parts[0]);
				}

				trackObject = new Entity(5, 1);

				addSpriteToLoad(98, false, 0);
				addAnimToLoad(28, trackObject.parts[0]);

				addAnimToLoad(15, mapsPanel);

				boss = new Entity(6, 0);
				boss.attributes = new short[10];
				boss.attributes[5] = 500;
				boss.attributes[6] = 350;

				addSpriteToLoad(111, true, -1);
				addAnimToLoad(41, null);

				System.gc();
				System.gc();

				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after all entities creation & car attribute loading: " +
						   toKb(freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");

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

					closePack();
					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					deltaMemory = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println("after sprites hdp loading: " + toKb(
							freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");
				} else
					// repeat this stage for the next sprite
					loadingStage--;

				break;
			}
			case 13: {
				int cursor = spriteCursor;

				if (spriteLoaded[cursor] && !spritePaletteLoaded[cursor]) {
					byte palette;
					// A negative entry leaves the raw buffer in place without creating an image
					// here; the player, enemy, tourist and boss sprites are turned into images
					// later, by stages that pick their own palette and then drop the buffer.
					if ((palette = transparentColor[cursor]) >= 0) {
						loadImageFromHdpBuffer(cursor, palette, 1);
						imageDataBuffer[cursor] = null;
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
					deltaMemory = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println("after sprites image creation loading: " +
							   toKb(freeMemory) + " kb" + " (-" +
							   toKb(deltaMemory) + ")");
				} else {
					// repeat this stage for the next sprite
					loadingStage--;
				}
				break;
			}
			case 14:
				// Each registered animation gets a fresh Animation, bound to up to four parts
				// registered for it, each reset to frame 0; animParts[i] must be non-null for
				// every flagged slot.
				for (int i = 0; i < 42; i++) {
					if (spriteLoadStatus[i]) {
						gameAnimations[i] = new Animation(i);
						for (int c = 0; c < 4; c++) {
							if (animParts[i][c] != null) {
								animParts[i][c].animation = gameAnimations[i];
								animParts[i][c].frame = 0;
							}
						}
					}
				}

				closePack();

				System.gc();
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after animations loading: " +
						   toKb(freeMemory) + " kb" +
						   " (-" + toKb(deltaMemory) + ")");
				break;
			case 15: {
				// pick a palette for the enemies that differs from the player's
				int tmp = carConfig[4];

				// Redraws until the palette differs from the player's, so this ends only if
				// randomRange can return some other value for the player's palette count.
				while (tmp == carConfig[4]) {
					tmp = randomRange(0, playerCar.nbPalettesAvailable);
				}

				System.out.println("=========> _playerCar._nbPalettesAvailable " +
						   playerCar.nbPalettesAvailable + " enemiesPalette=" + tmp);

				int[] frameIndices = new int[3];
				frameIndices[0] = 7;
				frameIndices[1] = 6;
				frameIndices[2] = 30;

				if (carConfig[2] != 1 &&
				    carConfig[2] != 3) {
					// In modes other than 1 and 3 the enemies reuse the player's car sprite with
					// the other palette; the zoomed copies outlive the source image, which is
					// unloaded right after.
					loadImageFromHdpBuffer(playerSpriteIndex, tmp, 1);
					precalcZoomedSprites(1, playerAnimIndex, playerSpriteIndex, frameIndices, tmp, 5);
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
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after enemies loading: " +
						   toKb(freeMemory) + " kb" +
						   " (-" + toKb(deltaMemory) + ")");
				break;
			}
			case 16:
				// In mode 3 no tuning applies; the player sprite is created with palette 0.
				if (carConfig[2] == 3) {
					loadImageFromHdpBuffer(playerSpriteIndex, 0, 1);
				} else {

					System.gc();
					freeMemory = Runtime.getRuntime().freeMemory();
					deltaMemory = lastFreeMemory - freeMemory;
					lastFreeMemory = freeMemory;
					System.out.println("before tuning images: " +
							   toKb(freeMemory) + " kb" +
							   " (-" + toKb(deltaMemory) + ")");

					int width = 0;
					int height = 0;
					int tmp = 0;

					// LOAD CORRECT BODY PART + CREATE NEW ONE
					loadImageFromHdpBuffer(playerSpriteIndex, carConfig[4], 1);


					// The player image is built on a scratch image: body, then rims, then vynil,
					// then bodykit, each drawn over the previous one, so this order decides which
					// layer shows on top.
					width = images[playerSpriteIndex][0].getWidth();
					height = images[playerSpriteIndex][0].getHeight();
					Image image = Image.createImage(width, height);
					Graphics tmpGraphics = graphics;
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
					if (carConfig[7] > 0) {
						tmp = 12 + carConfig[0] * 4;
						tmp += 2;
						loadImageFromHdpBuffer(tmp, carConfig[7] - 1, 1);
						drawImage(images[tmp][0], 0, 0, 20);
						unloadImage(tmp);
						imageDataBuffer[tmp] = null;
						System.gc();
					}

					// ADD VYNIL
					if (carConfig[6] > 0) {
						tmp = 12 + carConfig[0] * 4;
						tmp += 3;
						loadImageFromHdpBuffer(tmp, carConfig[6] - 1, 1);
						drawImage(images[tmp][0], 0, 0, 20);
						unloadImage(tmp);
						imageDataBuffer[tmp] = null;
						System.gc();
					}

					// ADD BODYKIT
					if (carConfig[5] > 0) {
						tmp = 12 + carConfig[0] * 4;
						tmp += carConfig[5] - 1;
						// The bodykit takes the body sprite's palette so it matches the chosen car
						// colour.
						loadImageFromHdpBufferWithPalette(tmp, playerSpriteIndex, carConfig[4], 1);
						drawImage(images[tmp][0], 0, 0, 20);
						unloadImage(tmp);
						imageDataBuffer[tmp] = null;
						System.gc();
					}

					// The scratch image and this array of width * height ints are both alive until
					// the RGB image is built, the memory peak of this stage.
					int[] rgb = new int[width * height];
					image.getRGB(rgb, 0, width, 0, 0, width, height);
					System.gc();

					// turn the magenta background into transparent pixels
					tmp = graphics.getDisplayColor(16711935);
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
					graphics = tmpGraphics;
					System.gc();
				}

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after player loading : " + toKb(
						freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");
				imageDataBuffer[playerSpriteIndex] = null;

				System.gc();

				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after free player hdp buffer : " +
						   toKb(freeMemory) + " kb" +
						   " (-" + toKb(deltaMemory) + ")");
				break;
			case 17:
				swapTrackSprites(true);

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after buildOffRoadItems(true): " +
						   toKb(freeMemory) + " kb" +
						   " (-" + toKb(deltaMemory) + ")");
				break;
			case 18:

				loadImageFromHdpBuffer(111, 0, 1);
				int[] frames = new int[1];
				frames[0] = 0;
				precalcZoomedSprites(4, 41, 111, frames, 0, 3);
				boss.assignZoomedSprites(4);
				unloadImage(111);
				imageDataBuffer[111] = null;

				System.gc();
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after harrow loading: " + toKb(
						freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");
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
				imageDataBuffer[99] = null;
				unloadImage(99);

				System.gc();
				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after tourists loading: " +
						   toKb(freeMemory) + " kb" +
						   " (-" + toKb(deltaMemory) + ")");

				System.gc();
				break;
			case 20:
				// 12000 ints is one per pixel of the 120 x 100 back buffer created in stage 2.
				argbBuffer = new int[12000];

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after ARGB buffer creation: " + toKb(
						freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");
				break;
			case 21:
				backgroundImage = images[backgroundSpriteIndex][0];
				backgroundHeight = backgroundImage.getHeight();
				prevSegment = 0;
				tmpSegment = 0;
				curveOffset = 0;
				viewAngle = 360;
				playerOffset = 0;
				// Previous values are copied after the current ones are set, so both start equal.
				prevCurveOffset = curveOffset;
				prevViewAngle = viewAngle;
				backgroundScroll = 0;
				roadBottom = 80;
				maxDistance = 500;
				roadEndY = 126;

				previousContinue = -1;
				currentContinue = -1;
				collisionTimer = -1;
				raceTicks = 0;
				delayCounter = 0;
				waitCounter = 0;
				raceScore = 0;
				modeLevel = 2;
				eventCounter = 0;
				modeValue = 0;
				raceStatus = 0;
				explosionTimer = 0;
				if (carConfig[2] == 0 && bonusOption) {
					bonusActive = true;
				} else {
					bonusActive = false;
				}
				ipod_mode = false;

				playerOffset = playerCar.startOffset;

				beatThemAllPoints = 0;
				bonusPoints = 0;
				animLength = 18;
				animFrame = 0;
				passCount = 0;
				hitCount = 0;
				bumpCount = 0;

				// Animation 31 was flagged in stage 10 with no part, so the panel is bound to it
				// here; this relies on stage 14 having built it.
				cheatsPanel.animation = gameAnimations[31];
				cheatsPanel.active = true;

				startPhase = true;
				renderScale = 0;

				Entity.resetAll();
				randomizeEnemies();
				elapsedTime = 0L;
				attemptsLeft = 3;
				if (carConfig[2] == 1) {
					targetCount = 20;
					attemptsLeft = 2;
				} else if (carConfig[2] == 3) {
					modeValue = 10000;
					modeLevel = 8;
				}

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println("after game vars init: " + toKb(
						freeMemory) + " kb" + " (-" + toKb(deltaMemory) + ")");

				holdCounter = 1000;
				pauseCounter = 1000;
				waitCounter = 1000;
				delayCounter = 1000;
				raceEnded = false;
				break;
			case 22:
				stopAllSounds();
				break;
			case 23:
				// Drops every remaining raw sprite buffer, including any that earlier stages did
				// not clear, before loading is declared done.
				if (imageDataBuffer != null) {
					for (int i = 0; i < imageDataBuffer.length; i++) {
						imageDataBuffer[i] = null;
					}
				}

				isInitialized = true;

				System.gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				deltaMemory = lastFreeMemory - freeMemory;
				lastFreeMemory = freeMemory;
				System.out.println(
						"**** AFTER INGAME LOADING ****: " + toKb(freeMemory) + " kb" +
						" (-" + toKb(deltaMemory) + ")");

				return false;
			default:
				break;
			}

			return true;
	}
}
