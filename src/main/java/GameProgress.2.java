import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameProgress extends Canvas implements Runnable {
  public static long[] frameDelays = {
      40000L, 11100L, 3000L, 100L, 300L, 5100L, 9200L, 5000L, 300L, 2000L, 300L, 100L, 450L, 200L,
      1000L, 2100L, 100L, 100L, 4100L
  };
  public static int[] slotOrder = {
      0, 2, 1, 3, 5, 4, 7, 6
  };
  public static Graphics graphics;
  public static int frameCounter;
  public static long startTime;
  public static int introTimer;
  public static boolean actionPending;
  public static long endTime;
  public static boolean ingameLoaded;
  public static int cheatStep;
  public static int elapsedTicks;
  public static int cursor;
  public static int currentPack;
  public static int loadProgress;
  public static int[] carConfig;
  public static String[] labels;
  public static Image[] menuImages;
  public static int carIndex;
  public static boolean keyLock;
  public static int opponentCar;
  public static int carUnlockMask;
  public static int handlingTier;
  public static int speedLimit2;
  public static int gear;
  public static byte phase;
  public static int countdown;
  public static int boostTimer;
  public static short flagBits;
  public static Image backgroundImage;
  public static int rightLane;
  public static String currentLanguage;
  public static Animation[] animations;
  public static AnimPart firstMenu;
  public static AnimPart dialogPanel;
  public static AnimPart helpSpriteA;
  public static AnimPart helpSpriteB;
  public static AnimPart dashSprite;
  public static int lastGear;
  public static short[][] charMaps;
  public static short[][] fontMetrics;
  public static byte[][] texts;
  public static int colorSky;
  public static int colorBackground;
  public static byte[] effectBuffer;
  public static TrackData playerCar;
  public static boolean autoSteer;
  public static boolean finished;
  public static int finishStage;
  public static int keysPressed;
  public static int keysReleased;
  public static int currentKeys;
  public static int keysChanged;
  public static int previousKeys;
  public static long cheatTime;
  public static String languageCode;
  public static int languageIdx;
  public static String[] languageCodes;
  public static String[] languageNames;
  public static int screenState;
  public static long lastFreeMemory;
  public static long freeMemory;
  public static long memoryDelta;

  public static final void drawHud() {
    translateDisplay(0, 0);
    // The top and bottom bands are filled only when ingameLoaded is set.
    if (ingameLoaded) {
      graphics.setColor(colorSky);
      setClipRegion(0, 0, 352, 74);
      fillClippedRect(0, 0, 352, 74);
      graphics.setColor(colorBackground);
      setClipRegion(0, 356, 352, 60);
      fillClippedRect(0, 356, 352, 60);
      setClipRegion(0, 0, 352, 74);
      graphics.setColor(16777215);
      graphics.drawLine(0, 46, 352, 46);
      graphics.setColor(2128330);
      graphics.drawLine(0, 45, 352, 45);
    }
    setClipRegion(0, 74, 352, 312);
    if (boostTimer <= 0 &&
        phase <= finishStage &&
        (carConfig[2] != 3 || !isLevelOver())) {
      int effect;
      // The low two bits of the segment's effect byte pick the sequence (values 1 to 3 map to 0 to
      // 2). The sequence restarts only when the value differs from last frame's.
      if ((effect = effectBuffer[playerCar.segmentIndex] & 0x3) != 0) {
        if ((lastGear & 0x3) != effect) {
          dashSprite.setSequence(effect - 1);
          dashSprite.setFrame(0);
        }
        dashSprite.draw(176, 110);
      }
      // The whole byte is stored, but only its low two bits are compared.
      lastGear = effectBuffer[playerCar.segmentIndex];
    }
    drawRaceView();
    setClipRegion(0, 356, 352, 60);
    // The speed is repainted only on a full redraw, a speed change, or standstill.
    if (ingameLoaded || playerCar.speedChange != 0 || playerCar.speed == 0) {
      graphics.setColor(colorBackground);
      fillClippedRect(273, 369, 45, 50);
      drawNumber(scale(playerCar.speed), 0, 279 + 39, 389, 40);
    }
    setClipRegion(0, 0, 352, 74);
    if (carConfig[2] != 3 &&
        carConfig[2] != 1 &&
        handlingTier == 500) {
      // Blink every 8 frames
      if ((frameCounter >> 3 & 0x1) == 0) {
        dialogPanel.setSequence(0xF);
      } else {
        dialogPanel.setSequence(0x11);
      }
      dialogPanel.draw(176, 207);
    }
    setClipRegion(0, 74, 352, 282);
    if (countdown > 0 && !finished && phase <= finishStage && screenState != 48 && autoSteer) {
      dialogPanel.animation = animations[31];
      // Phase 1 uses sequence 29.
      dialogPanel.setSequence(29 + phase - 1);
      dialogPanel.draw(154, 142);
      dialogPanel.setSequence(28);
      dialogPanel.draw(190, 142);
      if (carConfig[2] == 1) {
        dialogPanel.setSequence(26);
      } else {
        dialogPanel.setSequence(27);
      }
      dialogPanel.draw(154, 137);
    }
  }

  public final void keyPressed(int key) {
    // Key -7 registers nothing in screen states 49 and 50.
    if ((screenState == 49 || screenState == 50) && key == -7)
      return;
    // Events only accumulate here; updateKeyState folds them into currentKeys once per update.
    this.keysPressed |= keyToFlag(key);
    // KEY_NUM7 and KEY_NUM9 shift cheatTime by 100000 in either direction.
    if (key == 55)
      cheatTime += 100000L;
    if (key == 57)
      cheatTime -= 100000L;
  }

  public final void keyReleased(int key) {
    this.keysReleased |= keyToFlag(key);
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
  private static void updateKeyState() {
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
      languageCode = languageNames[0];
      for (int i = 0; i < 5; i++) {
        if (language.compareTo(languageCodes[i]) == 0) {
          System.out.println("SET LANGUAGE: " + language);
          languageCode = languageNames[i];
          languageIdx = i;
        }
      }
      return;
    } catch (Exception ex) {
      return;
    }
  }

  public static final void loadUiImages() {
    // The cursor starts on the current language.
    cursor = languageIdx;
    menuImages = new Image[10];
    firstMenu.animation = animations[0];
    firstMenu.variant = 0;
    for (int i = 0; i < 5; i++) {
      menuImages[i] = renderTextImage(texts[27 + i], 0, 20);
    }
    firstMenu.animation = animations[0];
    firstMenu.variant = 2;
    // The same five texts again, rendered with variant 2; runMenu shows this set for the cursor
    // row.
    for (int j = 5; j < 10; j++) {
      menuImages[j] = renderTextImage(texts[27 + j - 5], 0, 20);
    }
    refreshMenu();
    screenState = 6;
    introTimer = 11;
  }

  public static final boolean runMenu() {
    int i;
    setClipRegion(0, 0, 352, 416);
    graphics.setColor(0);
    fillClippedRect(0, 0, 352, 416);
    drawHeaderLine(0, 363);
    drawText(texts[26], 0, 176, 13, 17);
    if (introTimer < 1) {
      drawHighlight(27, 85, fontMetrics[0][1] + 2 + 2 + 6, true);
    }
    for (i = 0; i < 5; i++) {
      int j = (i == cursor) ? (i + 5) : i;
      // The row pitch is the font height plus 10.
      drawImage(menuImages[j], 38 + computeScrollOffset(i), 87 + (fontMetrics[0][1] + 2 + 2 + 6) * i, 6);
    }
    drawGearIcons(-1, 95);
    if ((i = handleMenuInput(5, 0)) > 0) {
      buildPriceImages();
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

  public static final void loadCar2(int index, TrackData car, int[] carInfo, boolean applyUpgrades) {
    openPack("/CAR.pak");
    seekPack(index);
    car.reset(0, 0);
    try {
      carInfo[0] = packReadUByte2();
      carInfo[1] = packReadUByte2();
      for (int i = 0; i <= 4; i++) {
        int value;
        // Reinterprets the byte as signed: 200 becomes -56, stored as -56 << 8 = -14336.
        if ((value = packReadUByte2()) > 127)
          value = -(256 - value);
        car.steerTable[i] = value << 8;
      }
      for (int j = 0; j <= 4; j++) {
        int k;
        // Only entry 1 is a 16-bit value; the others are bytes doubled.
        if (j == 1) {
          k = packReadUShortInt();
        } else {
          k = packReadUByte2() * 2;
        }
        // Scales by 2560/36, rounding to nearest by adding half the divisor. A byte of 50 gives k
        // = 100 and (256000 + 18) / 36 = 7111.
        car.gearRatios[j] = (k * 2560 + 18) / 36;
      }
      car.stats = new short[10];
      car.stats[0] = (short) (packReadUByte2() * 10);
      car.stats[1] = (short) (packReadUByte2() * 10);
      car.stats[2] = (short) (packReadUByte2() * 100);
      car.stats[3] = (short) (packReadUByte2() * 100);
      car.stats[4] = (short) packReadUByte2();
      car.stats[5] = (short) (packReadUByte2() * 10);
      car.stats[6] = (short) (packReadUByte2() * 10);
      car.stats[7] = (short) packReadUByte2();
      car.stats[8] = (short) packReadUByte2();
      car.stats[9] = (short) packReadUByte2();
      packSkip2(7);
      if (!applyUpgrades) {
        // 192 bytes equals the 96 skipped plus 48 shorts read by the upgrade branch, so carKind is
        // read at the same offset either way.
        packSkip2(192);
      } else {
        // Copies of the unmodified values, so each upgrade's percentage applies to the base and
        // does not compound. Two +10% upgrades on 1000 give 1200, not 1210.
        short[] baseStats = new short[car.stats.length];
        System.arraycopy(car.stats, 0, baseStats, 0, baseStats.length);
        int[] baseSteer = new int[car.steerTable.length];
        System.arraycopy(car.steerTable, 0, baseSteer, 0, baseSteer.length);
        int[] baseGear = new int[car.gearRatios.length];
        System.arraycopy(car.gearRatios, 0, baseGear, 0, baseGear.length);
        packSkip2(96);
        short[] upgradeData = new short[48];
        for (int k = 0; k < 48; k++)
          upgradeData[k] = packReadUShort2();
        // Each entry packs the upgrade type in the top 3 bits and its amount in the low 13 bits
        int level = carConfig[8];
        // Each of the four groups holds 12 shorts, 3 per level, and the third short of the level
        // is used. The level must be 0 to 3 to stay inside its group. Example: 0x6064 gives type 3
        // and amount 100.
        int type = ((upgradeData[0 + level * 3 + 2] & 0xE000) >> 13);
        int amount = (upgradeData[0 + level * 3 + 2] & 0x1FFF) >> 0;
        // Level 0 is read but never applied.
        if (level > 0)
          applyUpgrade(car, type, amount, baseStats, baseSteer, baseGear);
        level = carConfig[9];
        type = ((upgradeData[12 + level * 3 + 2] & 0xE000) >> 13);
        amount = (upgradeData[12 + level * 3 + 2] & 0x1FFF) >> 0;
        if (level > 0)
          applyUpgrade(car, type, amount, baseStats, baseSteer, baseGear);
        level = carConfig[10];
        type = ((upgradeData[24 + level * 3 + 2] & 0xE000) >> 13);
        amount = (upgradeData[24 + level * 3 + 2] & 0x1FFF) >> 0;
        if (level > 0)
          applyUpgrade(car, type, amount, baseStats, baseSteer, baseGear);
        level = carConfig[11];
        type = ((upgradeData[36 + level * 3 + 2] & 0xE000) >> 13);
        amount = (upgradeData[36 + level * 3 + 2] & 0x1FFF) >> 0;
        if (level > 0)
          applyUpgrade(car, type, amount, baseStats, baseSteer, baseGear);
      }
      car.carKind = (byte) packReadUByte2();
    } catch (Exception exception) {
      // A read failure leaves the car partly filled. The specialCar flags below are still set.
      System.out.println(exception + ": loadCar(" + index + ")");
    }
    // In mode 3 the flag keeps its previous value, and index 2 can only set it, never clear it.
    if (carConfig[2] != 3)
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

  public static final void refreshMenu2() {
    charMaps = new short[3][];
    fontMetrics = new short[3][3];
    openPack("/FONT.pak");
    seekPack(0);
    int i = 0;
    try {
      for (; i < 3; i++) {
        int glyphCount = packReadUShortInt();
        // Sized by the highest character code plus one and filled with -1, so unmapped codes read
        // -1. The read order per font is glyph count, map size, three metrics, then one code per
        // glyph.
        charMaps[i] = new short[packReadUShortInt() + 1];
        for (int j = 0; j < 3; j++)
          fontMetrics[i][j] = packReadUShort2();
        for (int k = 0; k < charMaps[i].length; k++)
          charMaps[i][k] = -1;
        for (int m = 0; m < glyphCount; m++) {
          charMaps[i][packReadUShortInt()] = (short) m;
        }
      }
    } catch (Exception exception) {
      // Fonts after the failing one keep null maps.
      System.out.println("Error loadFonts: " + exception);
    }
    closePack();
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
        helpSpriteA = new AnimPart();
        helpSpriteB = new AnimPart();
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        memoryDelta = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println("after animation loading: " + formatKb(freeMemory) + " kb (-" + formatKb(memoryDelta) + ")");
        return;
      case 11:
        // Closes the pack after all buffer reads.
        closePack();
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
    if (helpSpriteA != null) {
      helpSpriteA.image = null;
      helpSpriteA.animation = null;
    }
    if (helpSpriteB != null) {
      helpSpriteB.image = null;
      helpSpriteB.animation = null;
    }
    helpSpriteA = null;
    helpSpriteB = null;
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
}
