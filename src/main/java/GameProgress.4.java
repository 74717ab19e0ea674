import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameProgress extends Canvas
  implements Runnable
{
  /**
   * 19 entries, the same count as loadStep cases 0 to 18.
   */
  public static long[] frameDelays = { 40000L, 11100L, 3000L, 100L, 300L, 5100L, 9200L, 5000L, 300L, 2000L, 300L, 100L, 450L, 200L, 1000L, 2100L, 100L, 100L, 4100L };
  public static Graphics graphics;
  public static int frameCounter;
  public static long frameTime;
  public static long lastFrameTime;
  public static int gameState;
  public static boolean needsProfileUpdate;
  public static boolean isPaused;
  public static boolean isRunning;
  public static boolean isLoading;
  public static int unlockedSlots;
  public static int selection;
  public static int gear;
  public static Image backgroundImage;
  public static Animation[] animations;
  public static Image[][] images;
  public static byte[][] imageData;
  public static int[] trackPalette;
  public static int[][] frameWidths;
  public static int[][] carLayouts;
  public static int[][] carOffsets;
  public static int[][] carFrames;
  public static int[][] carBounds;
  public static int[][][] spriteRects;
  public static Image[][][] carImages;
  public static AnimPart firstMenu;
  public static AnimPart dialogPanel;
  public static AnimPart dashSprite;
  public static AnimPart centerPanel;
  public static AnimPart countdownSpriteDraw;
  public static AnimPart cheatPanel;
  public static AnimPart infoPanel;
  public static byte[][] texts;
  public static int[] bAspectRatio;
  public static Image iconImage;
  public static Image[][] trackSprites;
  public static byte[] trackLayout;
  public static byte[] curveData;
  public static byte[] slopeData;
  public static byte[] sceneryData;
  public static byte[] objectTypes;
  public static short[][][] objectPositions;
  public static int[] objectCounts;
  public static byte[][] segmentFlags;
  public static byte[][] segmentTypes;
  public static int[] opponentX;
  public static int[] opponentY;
  public static int[] opponentSpeed;
  public static byte[] opponentLanes;
  public static byte[] opponentTypes;
  public static byte[] opponentStates;
  public static short[] opponentOffsets;
  public static short[] opponentTargets;
  public static int[] segmentX;
  public static int[] segmentY;
  public static int[] segmentZ;
  public static int[] segmentScreenX;
  public static int[] segmentScreenY;
  public static int[] segmentScreenW;
  public static int[] segmentClip;
  public static int[] segmentColor;
  public static short[] segmentCurves;
  public static short[][] segmentSprites;
  public static int[][] segmentSpriteData;
  public static int[] roadX;
  public static int[] roadY;
  public static int[] roadWidth;
  public static int[] roadScale;
  public static int[] roadDepth;
  public static int[] roadColor;
  public static int[] roadFog;
  public static short[] sceneryX;
  public static short[] sceneryY;
  public static int[] lapTimes;
  public static int[] checkpointTimes;
  public static int[] racerPositions;
  public static int[] racerLaps;
  public static int[] racerProgress;
  public static int[] racerSpeeds;
  public static int[] racerOffsets;
  public static int[] racerLanes;
  public static TrackData playerTrackData;
  public static TrackData[] files;
  public static TrackData rivalTrackData;
  public static TrackData crowdTrackData;
  public static TrackData[] opponentTrackData;
  public static TrackData ghostTrackData;
  public static TrackData[] trafficTrackData;
  /**
   * Vertical shift in pixels per background slot, applied when step 17 draws the slot into its
   * 62-pixel bar.
   */
  public static byte[] barOffsets = { 15, 16, 25, 22, 9, 16, 11, 33 };
  /**
   * Price shown on a locked background slot, by slot index; slots 0 and 1 list 0.
   */
  public static int[] pricePerSlot = { 0, 0, 5000, 60000, 120000, 200000, 300000, 500000 };
  /**
   * Sprite ids read in step 9, one row per group; rows are 4, 4, 2, 4, 4, 4, 3, 2, 2 and 2 long.
   */
  public static byte[][] buttonCodes = { { 54, 55, 56, 57 }, { 58, 59, 60, 61 }, { 62, 63 }, { 64, 65, 66, 67 }, { 68, 69, 70, 71 }, { 72, 73, 74, 75 }, { 76, 77, 78 }, { 79, 80 }, { 81, 82 }, { 83, 84 } };
  public static boolean[] spriteLoaded;
  public static boolean[] loadBufferOnly;
  public static byte[] loadPalette;
  public static boolean[] animLoaded;
  public static AnimPart[][] animationParts;
  public static long lastFreeMemory;
  public static long freeMemory;
  public static long memoryDelta;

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

    bAspectRatio = null;
    backgroundImage = null;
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
      animationParts = (AnimPart[][])null;
    }
    segmentX = null;
    segmentY = null;
    segmentZ = null;
    segmentScreenX = null;
    segmentScreenY = null;
    segmentScreenW = null;
    segmentClip = null;
    segmentColor = null;
    segmentCurves = null;
    if (segmentSprites != null) {
      for (i = 0; i < segmentSprites.length; i++)
        segmentSprites[i] = null;
      segmentSprites = (short[][])null;
    }
    if (segmentSpriteData != null) {
      for (i = 0; i < segmentSpriteData.length; i++)
        segmentSpriteData[i] = null;
      segmentSpriteData = (int[][])null;
    }
    roadX = null;
    roadY = null;
    roadWidth = null;
    roadDepth = null;
    roadScale = null;
    roadColor = null;
    lapTimes = null;
    checkpointTimes = null;
    racerPositions = null;
    racerLaps = null;
    racerProgress = null;
    iconImage = null;
    curveData = null;
    slopeData = null;
    sceneryData = null;
    trackLayout = null;
    roadFog = null;
    sceneryX = null;
    sceneryY = null;
    opponentX = null;
    opponentY = null;
    opponentSpeed = null;
    opponentLanes = null;
    opponentTypes = null;
    if (segmentFlags != null) {
      for (i = 0; i < segmentFlags.length; i++)
        segmentFlags[i] = null;
      segmentFlags = (byte[][])null;
    }
    if (segmentTypes != null) {
      for (i = 0; i < segmentTypes.length; i++)
        segmentTypes[i] = null;
      segmentTypes = (byte[][])null;
    }
    opponentStates = null;
    opponentOffsets = null;
    opponentTargets = null;
    if (trackSprites != null) {
      for (i = 0; i < trackSprites.length; i++) {
        if (trackSprites[i] != null) {
          for (int j2 = 0; j2 < trackSprites[i].length; j2++)
            trackSprites[i][j2] = null;
        }
        trackSprites[i] = null;
      }
      trackSprites = (Image[][])null;
    }
    objectCounts = null;
    objectTypes = null;
    if (objectPositions != null) {
      for (i = 0; i < objectPositions.length; i++) {
        if (objectPositions[i] != null) {
          for (int j2 = 0; j2 < objectPositions[i].length; j2++)
            objectPositions[i][j2] = null;
          objectPositions[i] = (short[][])null;
        }
      }
      objectPositions = (short[][][])null;
    }
    racerSpeeds = null;
    racerOffsets = null;
    racerLanes = null;
    // The AnimPart objects stay allocated. Step 10 assigns new animations to firstMenu and
    // dialogPanel, so those two must be non-null by then.
    if (firstMenu != null) {
      firstMenu.objectSprite = null;
      firstMenu.animation = null;
    }
    if (dialogPanel != null) {
      dialogPanel.objectSprite = null;
      dialogPanel.animation = null;
    }
    if (dashSprite != null) {
      dashSprite.objectSprite = null;
      dashSprite.animation = null;
    }
    if (centerPanel != null) {
      centerPanel.objectSprite = null;
      centerPanel.animation = null;
    }
    if (countdownSpriteDraw != null) {
      countdownSpriteDraw.objectSprite = null;
      countdownSpriteDraw.animation = null;
    }
    if (cheatPanel != null) {
      cheatPanel.objectSprite = null;
      cheatPanel.animation = null;
    }
    if (infoPanel != null) {
      infoPanel.objectSprite = null;
      infoPanel.animation = null;
    }
    trackPalette = null;
    // release() runs before each reference is dropped so every TrackData frees what it holds; null
    // entries in the arrays are skipped.
    if (playerTrackData != null) {
      playerTrackData.release();
      playerTrackData = null;
    }
    if (ghostTrackData != null) {
      ghostTrackData.release();
      ghostTrackData = null;
    }
    if (crowdTrackData != null) {
      crowdTrackData.release();
      crowdTrackData = null;
    }
    if (rivalTrackData != null) {
      rivalTrackData.release();
      rivalTrackData = null;
    }
    if (files != null) {
      for (i = 0; i < files.length; i++) {
        if (files[i] != null) {
          files[i].release();
          files[i] = null;
        }
      }
      files = null;
    }
    if (opponentTrackData != null) {
      for (i = 0; i < opponentTrackData.length; i++) {
        if (opponentTrackData[i] != null) {
          opponentTrackData[i].release();
          opponentTrackData[i] = null;
        }
      }
      opponentTrackData = null;
    }
    if (trafficTrackData != null) {
      for (i = 0; i < trafficTrackData.length; i++) {
        if (trafficTrackData[i] != null) {
          trafficTrackData[i].release();
          trafficTrackData[i] = null;
        }
      }
      trafficTrackData = null;
    }
    // carParams is a static table on TrackData, so it outlives every TrackData instance and is
    // cleared here on its own.
    if (TrackData.carParams != null) {
      for (i = 0; i < TrackData.carParams.length; i++)
        TrackData.carParams[i] = null;
      TrackData.carParams = (int[][])null;
    }
    if (spriteRects != null) {
      for (i = 0; i < spriteRects.length; i++) {
        if (spriteRects[i] != null) {
          for (int j2 = 0; j2 < spriteRects[i].length; j2++)
            spriteRects[i][j2] = null;
          spriteRects[i] = (int[][])null;
        }
      }
      spriteRects = (int[][][])null;
    }
    if (frameWidths != null) {
      for (i = 0; i < frameWidths.length; i++)
        frameWidths[i] = null;
      frameWidths = (int[][])null;
    }
    if (carLayouts != null) {
      for (i = 0; i < carLayouts.length; i++)
        carLayouts[i] = null;
      carLayouts = (int[][])null;
    }
    if (carOffsets != null) {
      for (i = 0; i < carOffsets.length; i++)
        carOffsets[i] = null;
      carOffsets = (int[][])null;
    }
    if (carFrames != null) {
      for (i = 0; i < carFrames.length; i++)
        carFrames[i] = null;
      carFrames = (int[][])null;
    }
    if (carBounds != null) {
      for (i = 0; i < carBounds.length; i++)
        carBounds[i] = null;
      carBounds = (int[][])null;
    }
    // the first animation (normal font) stays loaded
    if (animations != null) {
      for (i = 0; i < animations.length; i++) {
        if ((animations[i] != null) && (i != 0)) {
          animations[i].unload();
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
    releaseTexts();
    if (carImages != null) {
      for (i = 0; i < carImages.length; i++) {
        if (carImages[i] != null) {
          for (int j2 = 0; j2 < carImages[i].length; j2++) {
            if (carImages[i][j2] != null) {
              for (int i3 = 0; i3 < carImages[i][j2].length; i3++)
                carImages[i][j2][i3] = null;
              carImages[i][j2] = null;
            }
          }
          carImages[i] = (Image[][])null;
        }
      }
      carImages = (Image[][][])null;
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
      for (int j2 = 0; j2 < 8; j2++) {
        loadHdpBuffer("/SPRITE.pak", 4 + j2);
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
      for (int j2 = 0; j2 < 8; j2++) {
        loadHdpBuffer("/SPRITE.pak", 44 + j2);
      }
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after track images loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 8:
      for (int j2 = 0; j2 < 2; j2++) {
        loadHdpBuffer("/SPRITE.pak", 52 + j2);
      }
      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after babe images loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 9:
      // Ten rows, as buttonCodes has. Row lengths differ, so each row is walked to its own length,
      // covering ids 54 to 84 in order.
      for (int j2 = 0; j2 < 10; j2++) {
        for (int j3 = 0; j3 < buttonCodes[j2].length; j3++)
          loadHdpBuffer("/SPRITE.pak", buttonCodes[j2][j3]);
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
      // isFirstStep, firstMenu below relies on it still being present.
      if (isFirstStep) {
        animations[0] = new Animation(0);
        animations[1] = new Animation(1);
        animations[2] = new Animation(2);
        animations[3] = new Animation(3);
      }
      animations[4] = new Animation(4);
      firstMenu.animation = animations[0];
      dialogPanel.animation = animations[3];

      System.gc();
      freeMemory = Runtime.getRuntime().freeMemory();
      memoryDelta = lastFreeMemory - freeMemory;
      lastFreeMemory = freeMemory;
      System.out.println("after font animation loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
      return;
    case 11:
      // Animations 5 to 14, ten in all, plus 41 below.
      for (int j2 = 0; j2 < 10; j2++) {
        animations[5 + j2] = new Animation(5 + j2);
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
      loadMenuCars2();
      // The profile is updated and saved only after loadMenuCars2 has loaded the car data.
      if (needsProfileUpdate) {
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
      finishLoad();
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
      Graphics loadGraphics = graphics;

      // The shared graphics field is pointed at each offscreen image because drawImage,
      // fillClippedRect and drawString take no target. The saved context is only put back after
      // the loop, so a throw inside it leaves graphics aimed at the last slot image.
      for (int j2 = 0; j2 < 8; j2++) {
        Image canvasImage = Image.createImage(352, 62);
        graphics = canvasImage.getGraphics();

        // Slots below unlockedSlots show their picture; the rest are filled black and labelled
        // with their price from pricePerSlot.
        if (j2 < unlockedSlots) {
          loadImageFromHdpBuffer(4 + j2, 0, 1);
          // Drawing at y = -barOffsets[j2] with anchor 20 (TOP | LEFT) crops that many rows off
          // the top of the source. Slot 0, for example, shows source rows 15 to 76; the rest falls
          // outside the 352x62 canvas.
          drawImage(images[4 + j2][0], 0, -barOffsets[j2], 20);
          // The decoded source is dropped at once; only the composed canvas is kept.
          unloadImage(4 + j2);
        } else {
          graphics.setColor(0);
          fillClippedRect(0, 0, 352, 62);
          String str = "";
          try {
            // Example: slot 3 reads text 101 followed by " 60000 $". If the conversion throws, the
            // empty string is drawn.
            str = new String(texts[101], "ISO8859_1") + " " + pricePerSlot[j2] + " $";
          } catch (Exception ignored) {
          }
          firstMenu.animation = animations[0];
          firstMenu.animationFrame = 0;

          // 176 is half of the 352-pixel width; 29 sits near the middle of the 62-pixel height.
          drawString(str, 0, 176, 29, 3);
        }
        // The composed canvas replaces frame 0 of the slot for locked and unlocked slots alike,
        // and the packed buffer read in step 2 is dropped.
        images[4 + j2][0] = canvasImage;
        imageData[4 + j2] = null;
      }

      graphics = loadGraphics;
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
}
