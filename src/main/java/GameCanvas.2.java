import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static long[] durations = {40000L, 11100L, 3000L, 100L, 300L, 5100L, 9200L, 5000L, 300L, 2000L, 300L, 100L, 450L,
            200L, 1000L, 2100L, 100L, 100L, 4100L};
    public static Graphics graphics;
    public static int currentState;
    public static long startTime;
    public static long lastTime;
    public static boolean paused;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] options;
    public static int[][][] menuCars;
    public static boolean initialized;
    public static boolean loading;
    public static boolean redraw;
    public static int priceLabelStart;
    public static int tick;
    public static byte state;
    public static short stateTimer;
    public static Image buffer;
    public static Animation[] sprites;
    public static Image[][] images;
    public static byte[][] imageData;
    public static int[][] zoomWidths;
    public static int[][] zoomHeights;
    public static int[][] zoomOffsetsX;
    public static int[][] zoomOffsetsY;
    public static int[][] zoomSteps;
    public static int[][][] zoomFrames;
    public static Image[][][] zoomedImages;
    public static AnimationPlayer font;
    public static AnimationPlayer titleFont;
    public static byte[][] texts;
    public static int speedScale;
    public static int[] trackInfo;
    public static int skyColor;
    public static int horizonColor;
    public static int grassColor;
    public static int grassStripeColor;
    public static int horizonY;
    public static int roadWidth;
    public static int roadLength;
    public static int roadColor;
    public static int roadStripeColor;
    public static int laneLineColor;
    public static byte laneCount;
    public static int shoulderWidth;
    public static int laneWidth;
    public static int firstLaneOffset;
    public static int activeLanes;
    public static int freeLanes;
    public static int reverseLaneMask;
    public static int laneMask;
    public static byte[] laneStates;
    public static int segmentCount;
    public static byte[] segmentCurves;
    public static byte[] segmentSlopes;
    public static byte[] segmentTypes;
    public static boolean laneFlag;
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
    public static short[] segmentObjects;
    public static int startPosition;
    public static int finishPosition;
    public static int lapLength;
    public static int lapCount;
    public static int colorZoneCount;
    public static int[] zoneColors;
    public static short[] zoneStarts;
    public static short[] zoneEnds;
    public static int lightColor;
    public static int darkColor;
    public static int edgeColor;
    public static int markColor;
    public static int fogColor;
    public static int timeLimit;
    public static int bonusTime;
    public static int targetTime;
    public static int[] cameraDepths;
    public static int[] cameraHeights;
    public static int[] cameraOffsets;
    public static byte opponentCount;
    public static boolean raceStarted;
    public static boolean raceFinished;
    public static int[] carPrices = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};
    public static byte[][] menuImageGroups = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71},
            {72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};
    public static String textPackName;
    public static long lastFreeMemory;
    public static long freeMemory;
    public static long freedMemory;

    public static final void unloadMenu(boolean full) {
        System.out.println("\n**** UNLOAD MENU ****");
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        // This is the previous reading minus the current one. It turns negative when free memory
        // has grown since the last reading.
        freedMemory = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println(new StringBuffer().append("before menu unloading: ").append(toKilobytes(freeMemory)).append(" kb (-")
                .append(toKilobytes(freedMemory)).append(")").toString());
        font.frames = null;
        font.animation = null;
        titleFont.frames = null;
        titleFont.animation = null;
        // A full unload also drops sprites 1 to 3 and the texts. The partial unload keeps them.
        if (full) {
            if (sprites[1] != null) {
                sprites[1].unload();
                sprites[1] = null;
            }
            if (sprites[2] != null) {
                sprites[2].unload();
                sprites[2] = null;
            }
            if (sprites[3] != null) {
                sprites[3].unload();
                sprites[3] = null;
            }
        }
        if (sprites[4] != null) {
            sprites[4].unload();
            sprites[4] = null;
        }
        for (int i = 0; i < 10; i++) {
            if (sprites[5 + i] != null) {
                sprites[5 + i].unload();
                sprites[5 + i] = null;
            }
        }
        if (sprites[41] != null) {
            sprites[41].unload();
            sprites[41] = null;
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
            for (int j = 0; j < menuImageGroups[i].length; j++) {
                unloadImage(menuImageGroups[i][j]);
            }
        }
        // This may run before loadMenuCars has ever filled menuCars.
        if (menuCars != null) {
            for (int i = 0; i < 10; i++) {
                if (menuCars[i] != null) {
                    for (int j = 0; j < menuCars[i].length; j++) {
                        menuCars[i][j] = null;
                    }
                    menuCars[i] = (int[][]) null;
                }
            }
            menuCars = (int[][][]) null;
        }
        if (full) {
            // This must run before the loop below clears imageData. It rebuilds image 40 from its
            // raw bytes, which were unloaded a few lines earlier.
            if (imageData[40] != null) {
                createImages(40, 3, 1);
            }
            unloadTexts();
            // Only a full unload gives the font its animation back. After a partial unload,
            // font.animation stays null until reset.
            font.animation = sprites[0];
            font.frameIndex = 0;
        }
        // Raw image data is dropped in both modes. Any later createImages needs its data reloaded
        // first.
        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = null;
        }
        System.gc();
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        freedMemory = lastFreeMemory - freeMemory;
        lastFreeMemory = freeMemory;
        System.out.println(new StringBuffer().append("after menu unloading: ").append(toKilobytes(freeMemory)).append(" kb (-")
                .append(toKilobytes(freedMemory)).append(")").toString());
        System.out.println("**** UNLOAD MENU DONE ****\n");
    }

    public static final void loadMenuCars() {
        menuCars = new int[10][][];
        openPack("/CAR.pak");
        for (int car = 0; car < 10; car++) {
            // Row 0 holds 7 stats, with slot 6 holding the palette size. Rows 1 to 32 hold three
            // values each, and row 33 holds the palette.
            menuCars[car] = new int[34][];
            seekPack(car);
            try {
                packSkip(23);
                menuCars[car][0] = new int[7];
                menuCars[car][0][0] = readUShort();
                // packed stats: 4 bits, 2 bits and 10 bits
                int packed = readUShort();
                // Top 4 bits, bits 10 to 11, and low 10 bits. For packed 0x5C2A this gives 5, 3
                // and 42.
                menuCars[car][0][1] = (packed & 0xf000) >> 12;
                menuCars[car][0][2] = (packed & 0xc00) >> 10;
                menuCars[car][0][3] = packed & 0x3ff;
                menuCars[car][0][4] = readUByte();
                menuCars[car][0][5] = readUShort();
                for (int row = 1; row < 33; row++) {
                    menuCars[car][row] = new int[3];
                    for (int col = 0; col < 3; col++) {
                        menuCars[car][row][col] = readUShort();
                    }
                }
                // A negative size throws here. The car then keeps only the rows already read, and
                // the loop goes on with the next car.
                int paletteSize = readByte();
                menuCars[car][0][6] = paletteSize;
                menuCars[car][33] = new int[paletteSize];
                for (int i = 0; i < paletteSize; i++) {
                    menuCars[car][33][i] = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(e).append(": loadMenuCars(").append(car).append(")")
                        .toString());
            }
        }
        closePack();
    }

    public static final void renderPriceLabels() {
        // fillRect and drawString draw on the static graphics. It is pointed at each offscreen
        // label and restored at the end.
        Graphics savedGraphics = graphics;
        for (int level = priceLabelStart; level < 8; level++) {
            images[4 + level][0] = null;
            Image image;
            graphics = (image = Image.createImage(352, 62)).getGraphics();
            graphics.setColor(0);
            fillRect(0, 0, 352, 62);
            // carPrices[level] feeds label image 4 + level. Levels run from priceLabelStart
            // through 7, the last carPrices entry.
            String label = new StringBuffer().append(new String(texts[101])).append(" ").append(carPrices[level]).append(" $")
                    .toString();
            // unloadMenu clears font.animation, so the font must be re-pointed before any drawing.
            font.animation = sprites[0];
            font.frameIndex = 0;
            drawString(label, 0, 176, 29, 3);
            images[4 + level][0] = image;
            // The label is drawn directly, so the raw data for this image is not needed.
            imageData[4 + level] = null;
        }
        graphics = savedGraphics;
    }

    public static final byte[][] loadTexts(int entry) {
        byte[][] result = (byte[][]) null;
        openPack(textPackName);
        seekPack(entry);
        try {
            short count;
            // The count is narrowed to short, so counts above 32767 turn negative and the
            // allocation throws. On a failure before this line the method returns null. On a later
            // failure it returns an array with trailing null entries.
            result = new byte[count = (short) readUShort()][];
            for (int i = 0; i < count; i++) {
                short length;
                byte[] text;
                readBytes(text = new byte[length = (short) readUShort()], text.length);
                result[i] = text;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error loadTexts: ").append(e).toString());
        }
        closePack();
        return result;
    }

    public static final void unloadTexts() {
        if (texts != null) {
            for (int i = 0; i < texts.length; i++) {
                texts[i] = null;
            }
            texts = (byte[][]) null;
        }
    }

    public static final void loadTrack(int track) {
        openPack("/TRACK.pak");
        seekPack(track);
        trackInfo = new int[6];
        try {
            trackInfo[0] = readByte();
            // The first byte is not masked. Sign bits from a negative value only reach the top
            // byte, which 0xff000000 sets anyway, so the colour is unaffected.
            skyColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            horizonColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            grassColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            grassStripeColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            horizonY = readUShort();
            trackInfo[1] = readByte();
            trackInfo[2] = readByte();
            trackInfo[3] = readUShort();
            trackInfo[4] = readUShort();
            trackInfo[5] = readUShort();
            // These nine bytes and the short after roadLength are read only to keep the stream
            // aligned with the following fields.
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            roadWidth = readUShort();
            roadLength = readUShort();
            readUShort();
            roadColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            roadStripeColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            // low 7 bits: lane count, high bit: lane flag
            byte lanesByte;
            laneCount = (byte) ((lanesByte = (byte) readByte()) & 0x7f);
            laneFlag = (lanesByte & 0x80) != 0;
            laneStates = new byte[laneCount];
            byte laneBits = (byte) readByte();
            shoulderWidth = roadWidth * 16 / 100;
            // Lanes share twice the road width less a 16% shoulder. For roadWidth 1000: shoulder
            // 160, and with 3 lanes laneWidth = 840*2/3 = 560. A lane count of 0 throws here,
            // which ends the load through the catch.
            laneWidth = (roadWidth - shoulderWidth) * 2 / laneCount;
            if (laneCount == 2) {
                firstLaneOffset = -laneWidth;
            } else if (laneCount == 3) {
                firstLaneOffset = -laneWidth - laneWidth / 2;
            } else if (laneCount == 4) {
                firstLaneOffset = -2 * laneWidth;
            } else {
                System.out.println(new StringBuffer().append("INVALID NUMBER OF LANES => ").append(laneCount).toString());
                int index = 0;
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
            laneLineColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            segmentCount = readUShort();
            segmentCurves = new byte[segmentCount];
            segmentSlopes = new byte[segmentCount];
            segmentTypes = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // Shifting left by 2 and narrowing to byte keeps only the low 6 bits as a signed
                // value in steps of 4. A stored 10 becomes 40, and a stored 48 becomes 192, which
                // is -64.
                segmentCurves[i] = (byte) (readUByte() << 2);
                segmentSlopes[i] = (byte) (readUByte() << 2);
                segmentTypes[i] = (byte) readUByte();
            }
            lightColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            darkColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            edgeColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            markColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            fogColor = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
            targetTime = readUShort();
            bonusTime = readUShort();
            timeLimit = readUShort();
            startPosition = readUShort();
            finishPosition = readUShort();
            lapLength = readUShort();
            lapCount = readUShort();
            colorZoneCount = readUShort();
            // Without zones the arrays are null, not empty, so readers must check for null.
            if (colorZoneCount != 0) {
                zoneColors = new int[colorZoneCount];
                zoneStarts = new short[colorZoneCount];
                zoneEnds = new short[colorZoneCount];
                for (int i = 0; i < colorZoneCount; i++) {
                    zoneColors[i] = 0xff000000 | readByte() << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
                    zoneStarts[i] = readShort();
                    zoneEnds[i] = readShort();
                }
            } else {
                zoneColors = null;
                zoneStarts = null;
                zoneEnds = null;
            }
            int objectCount;
            objectPositions = new int[objectCount = readUShort()];
            objectSpeeds = new int[objectCount];
            objectRanges = new int[objectCount];
            objectFlags = new byte[objectCount];
            objectTypes = new byte[objectCount];
            objectSprites = new byte[objectCount][];
            objectAltSprites = new byte[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                byte spriteId = (byte) readByte();
                byte imageId = (byte) readByte();
                byte frame = (byte) readByte();
                byte altSpriteId = (byte) readByte();
                byte altImageId = (byte) readByte();
                byte altFrame = (byte) readByte();
                // -1 in the first byte means the object has no primary sprite. The alternate is
                // kept if any of its three bytes is not -1.
                if (spriteId != -1) {
                    objectSprites[i] = new byte[3];
                    objectSprites[i][0] = (byte) spriteId;
                    objectSprites[i][1] = (byte) imageId;
                    objectSprites[i][2] = (byte) frame;
                }
                if (altSpriteId != -1 || altImageId != -1 || altFrame != -1) {
                    objectAltSprites[i] = new byte[3];
                    objectAltSprites[i][0] = (byte) altSpriteId;
                    objectAltSprites[i][1] = (byte) altImageId;
                    objectAltSprites[i][2] = (byte) altFrame;
                }
                objectPositions[i] = readUShort();
                objectSpeeds[i] = readUShort();
                objectRanges[i] = readUShort();
                objectFlags[i] = (byte) readUByte();
                objectTypes[i] = (byte) readUByte();
                // Converts the stored speed with the current speedScale, so speedScale must be set
                // and nonzero before loading. With speedScale 64, a stored 100 becomes
                // 100*640*512/6400 = 5120. Stored values above 6553 overflow int in the
                // multiplication.
                objectSpeeds[i] = objectSpeeds[i] * 640 * 512 / (speedScale * 100);
            }
            groupCount = readShort();
            groupSizes = new byte[groupCount];
            groupShapes = new short[groupCount][][];
            groupOffsets = new int[groupCount];
            for (int i = 0; i < groupCount; i++) {
                groupSizes[i] = (byte) readUByte();
                groupShapes[i] = new short[groupSizes[i]][];
                groupOffsets[i] = readUShort();
                for (int j = 0; j < groupSizes[i]; j++) {
                    byte shapeType;
                    // Each shape type has its own field count. Type 0 has three signed bytes,
                    // types 1 and 3 have four shorts, type 2 has six and type 4 has two. Other
                    // types leave the entry null. Values above 32767 wrap negative when narrowed.
                    if ((shapeType = (byte) readUByte()) == 0) {
                        groupShapes[i][j] = new short[4];
                        groupShapes[i][j][0] = (short) shapeType;
                        groupShapes[i][j][1] = (short) readByte();
                        groupShapes[i][j][2] = (short) readByte();
                        groupShapes[i][j][3] = (short) readByte();
                    } else if (shapeType == 1) {
                        groupShapes[i][j] = new short[5];
                        groupShapes[i][j][0] = (short) shapeType;
                        groupShapes[i][j][1] = (short) readUShort();
                        groupShapes[i][j][2] = (short) readUShort();
                        groupShapes[i][j][3] = (short) readUShort();
                        groupShapes[i][j][4] = (short) readUShort();
                    } else if (shapeType == 2) {
                        groupShapes[i][j] = new short[7];
                        groupShapes[i][j][0] = (short) shapeType;
                        groupShapes[i][j][1] = (short) readUShort();
                        groupShapes[i][j][2] = (short) readUShort();
                        groupShapes[i][j][3] = (short) readUShort();
                        groupShapes[i][j][4] = (short) readUShort();
                        groupShapes[i][j][5] = (short) readUShort();
                        groupShapes[i][j][6] = (short) readUShort();
                    } else if (shapeType == 3) {
                        groupShapes[i][j] = new short[5];
                        groupShapes[i][j][0] = (short) shapeType;
                        groupShapes[i][j][1] = (short) readUShort();
                        groupShapes[i][j][2] = (short) readUShort();
                        groupShapes[i][j][3] = (short) readUShort();
                        groupShapes[i][j][4] = (short) readUShort();
                    } else if (shapeType == 4) {
                        groupShapes[i][j] = new short[3];
                        groupShapes[i][j][0] = (short) shapeType;
                        groupShapes[i][j][1] = (short) readUShort();
                        groupShapes[i][j][2] = (short) readUShort();
                    }
                }
            }
            placementCount = (short) readUShort();
            placementObjects = new byte[placementCount];
            placementPositions = new short[placementCount];
            for (int i = 0; i < placementCount; i++) {
                placementObjects[i] = (byte) readByte();
                placementPositions[i] = (short) readUShort();
            }
            segmentObjects = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                short cell;
                // cells of type 0x6000 refer to a placed object
                if (((cell = (short) readUShort()) & 0xf000) == 24576) {
                    int objectIndex = placementObjects[cell & 0x7ff] & 0xff;
                    byte altFrame = objectAltSprites[objectIndex][2];
                    // With options[2] at 1 or 3, placed objects whose alternate frame is not 0 or
                    // 1 are dropped, and the cell is stored as 0.
                    if (options[2] != 1 && options[2] != 3 || altFrame == 0 || altFrame == 1) {
                        segmentObjects[i] = cell;
                    } else {
                        segmentObjects[i] = 0;
                    }
                } else {
                    segmentObjects[i] = cell;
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
            zoomSteps = new int[5 + objectCount][];
            opponentCount = (byte) readByte();
            // There are two rows more than opponents. Only the first opponentCount rows are filled
            // here, and the last two stay all zero.
            Racers.racerData = new int[opponentCount + 2][];
            for (int i = 0; i < opponentCount + 2; i++) {
                Racers.racerData[i] = new int[7];
            }
            for (int i = 0; i < opponentCount; i++) {
                Racers.racerData[i][0] = readByte();
                Racers.racerData[i][1] = readUShort();
                Racers.racerData[i][2] = readByte();
                Racers.racerData[i][5] = readByte();
                Racers.racerData[i][3] = readUShort();
                Racers.racerData[i][4] = Racers.racerData[i][5];
                Racers.racerData[i][6] = -1;
                // This rescales from percent to 1/256 units, so 50 becomes 128. Slot 4 starts
                // equal to slot 5, and slot 6 starts at -1.
                Racers.racerData[i][0] = (short) ((Racers.racerData[i][0] << 8) / 100);
                Racers.racerData[i][2] *= 1000;
            }
            cameraDepths = new int[3];
            cameraDepths[0] = 161280;
            cameraDepths[1] = 153600;
            cameraDepths[2] = 148480;
            cameraHeights = new int[3];
            cameraHeights[0] = 25088;
            cameraHeights[1] = 21504;
            cameraHeights[2] = 19200;
            cameraOffsets = new int[3];
            cameraOffsets[0] = 0;
            cameraOffsets[1] = 2560;
            cameraOffsets[2] = 5120;
            raceStarted = false;
            raceFinished = false;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(": loadTrack(").append(track).append(")").toString());
        }
        closePack();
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
                        createImages(imageId, 0, 1);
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
                    prepareZoomedSprite(5 + i, spriteId, imageId, frames, 0, zoomLevels);
                } else {
                    loadSpriteImages(imageId, true, -1);
                    loadSprite(spriteId, null);
                }
                // Alternate sprites load only when flag bit 2 is set, the alternate id is
                // non-negative, and precalc is off.
                if ((objectFlags[i] & 2) != 0 && objectAltSprites[i] != null) {
                    byte altSpriteId = objectAltSprites[i][0];
                    byte altImageId = objectAltSprites[i][1];
                    int index = 0;
                    if (altSpriteId >= 0 && !precalc) {
                        loadSpriteImages(altImageId, false, 0);
                        loadSprite(altSpriteId, null);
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
            objectSprites = (byte[][]) null;
        }
        System.gc();
    }
}
