import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas whose static helpers read .pak resources, prebuild zoomed car sprites, play sounds from
 * one shared Player, and format numbers and text as byte arrays.
 */
public final class GameProgress extends Canvas implements Runnable {
    /**
     * Start offsets in microseconds, the unit of Player.setMediaTime, indexed by sound id;
     * playSound adds cheatTime.
     */
    public static long[] levelTimes = {54000000L, 35000000L, 26000000L, 112000000L, 113000000L, 48000000L,
            101000000L, 0L, 6000000L, 9800000L, 14000000L, 16000000L, 17000000L, 19000000L, 19700000L, 21000000L,
            24000000L, 25000000L, 30000000L};
    public static long[] frameDelays = {40000L, 11100L, 3000L, 100L, 300L, 5100L, 9200L, 5000L, 300L, 2000L, 300L,
            100L, 450L, 200L, 1000L, 2100L, 100L, 100L, 4100L};
    public static Graphics graphics;
    public static InputStream packStream;
    public static int difficulty;
    public static int lapCount;
    public static int pitStops;
    public static byte phase;
    public static Image backgroundImage;
    public static byte[] levelData;
    public static int packPosition;
    public static String currentLanguage;
    public static int packEntryCount;
    public static int[] packOffsets;
    public static int packHeaderSize;
    public static int[] packSizes;
    public static int[][] carLayouts;
    public static int[][] frameOffsetX;
    public static int[][] frameOffsetY;
    public static int colorCurb;
    public static String[] soundMimeTypes;
    public static byte[] volumeTable;
    public static int currentSoundId;
    public static byte[] soundPriorities;
    public static byte[][] soundData;
    public static Player musicPlayer;
    public static int requestedSound;
    public static int nextSound;

    /**
     * The reuse check compares String references, not contents. String literals are interned, so
     * repeating the same literal keeps the open pack, while an equal string built at runtime
     * reopens it.
     */
    public static final boolean openPack(String path) {
        if (path == currentLanguage && packPosition != -1) {
            return true;
        }
        resetPack();
        if (levelData == null) {
            levelData = new byte[1024];
        }
        currentLanguage = path;
        try {
            packStream = currentLanguage.getClass().getResourceAsStream(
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
                packSkip2(position - packPosition);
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
                packStream = currentLanguage.getClass().getResourceAsStream(
                        currentLanguage);
                // Set before reading; short reads during the re-skip are not subtracted.
                packPosition = position;
                // Skipping reads into levelData in chunks of at most 1024 bytes, so that buffer
                // must exist and its contents get overwritten.
                for (; position > 1024; position -= 1024) {
                    packStream.read(levelData, 0, 1024);
                }
                if (position > 0) {
                    packStream.read(levelData, 0, position);
                }
            }
        } catch (Exception exception) {
            System.out.println(exception + ": packOpen(" + currentLanguage
                    + ")");
            exception.printStackTrace();
        }
    }

    public static final int packRead2(byte[] data, int length) {
        int bytesRead = 0;
        try {
            bytesRead = packStream.read(data, 0, length);
            System.out.println("Size to read/nb read" + length + " "
                    + bytesRead);
            if (length != bytesRead) {
                System.out.println("FATAL ERROR IN PACK_READ, cannot read the number of bytes asked !!");
            }
        } catch (Exception exception) {
            System.out.println(exception + ": packRead(" + currentLanguage
                    + ")");
            exception.printStackTrace();
        }
        // The position advances by the requested length even after a short read or an exception.
        // The return value is the real count, or 0 after an exception.
        packPosition += length;
        return bytesRead;
    }

    /**
     * Same position accounting as packRead2, filling data from index position.
     */
    public static final int packReadOffset(byte[] data, int position, int length) {
        int bytesRead = 0;
        try {
            bytesRead = packStream.read(data, position, length);
            if (length != bytesRead) {
                System.out.println("FATAL ERROR IN PACK_READ_OFS, cannot read the number of bytes asked !!");
            }
        } catch (Exception exception) {
            System.out.println(exception + ": packReadOfs(" + currentLanguage
                    + ")");
            exception.printStackTrace();
        }
        packPosition += length;
        return bytesRead;
    }

    /**
     * At end of stream read() gives -1, which the mask turns into 255.
     */
    public static final int packReadUByte2() {
        try {
            packPosition++;
            return packStream.read() & 0xFF;
        } catch (Exception exception) {
            System.out.println(exception + ": packReadUByte(" + currentLanguage
                    + ")");
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns read() unmasked: 0 to 255, or -1 at end of stream.
     */
    public static final int packReadByte2() {
        try {
            packPosition++;
            return packStream.read();
        } catch (Exception exception) {
            System.out.println(exception + ": packReadByte(" + currentLanguage
                    + ")");
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Little-endian: Java evaluates left to right, so the first byte read is the low byte. The
     * cast makes values from 0x8000 up negative; bytes 0x34 0xFF give -204.
     */
    public static final short packReadUShort2() {
        try {
            packPosition += 2;
            return (short) ((packStream.read() & 0xFF) + ((packStream.read() & 0xFF) << 8));
        } catch (Exception exception) {
            System.out.println(exception + ": packReadUShort("
                    + currentLanguage + ")");
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Same byte order as packReadUShort2, but the result stays in 0 to 65535.
     */
    public static final int packReadUShortInt() {
        try {
            packPosition += 2;
            return (packStream.read() & 0xFF) + ((packStream.read() & 0xFF) << 8);
        } catch (Exception exception) {
            System.out.println(exception + ": packReadUShort("
                    + currentLanguage + ")");
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * For example, 2500 bytes are consumed as 1024, 1024, then 452.
     */
    public static final void packSkip2(int length) {
        try {
            packPosition += length;
            for (; length > 1024; length -= 1024) {
                packStream.read(levelData, 0, 1024);
            }
            if (length > 0) {
                packStream.read(levelData, 0, length);
            }
        } catch (Exception exception) {
            System.out.println(exception + ": packSkip(" + currentLanguage
                    + ")");
            exception.printStackTrace();
        }
    }

    public static int[] carConfig;
    public static int carIndex;
    public static long startTime;
    public static int gear;
    public static boolean metricUnits;
    public static int[] frameCounts;
    public static int loadProgress;
    public static long endTime;
    public static boolean ingameLoaded;
    public static int currentPack;
    public static Animation[] animations;
    public static Image[][] images;
    public static int[][] frameWidths;
    public static int[][] frameSourceIds;
    public static int[][][] carTables;
    public static Image[][][] carImages;
    public static AnimPart firstMenu;
    public static AnimPart dialogPanel;
    public static short[][] charMaps;
    public static short[][] fontMetrics;
    public static long cheatTime;
    public static byte[] soundFormatIds;
    public static boolean soundsPending;
    public static final byte[] numberBuffer;
    public static short flagBits;
    public static long pausedTotal;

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
        carTables[slotIndex] = new int[levels.length][];
        frameWidths[slotIndex] = new int[levels.length];
        carLayouts[slotIndex] = new int[levels.length];
        frameOffsetX[slotIndex] = new int[levels.length];
        frameOffsetY[slotIndex] = new int[levels.length];
        // Slot 0 records the source animation, and slot level+1 the animation id used for that
        // level.
        frameSourceIds[slotIndex] = new int[levels.length + 1];
        carImages[slotIndex] = new Image[levels.length][];
        for (int level = 0; level < levels.length; level++) {
            carImages[slotIndex][level] = new Image[largestLevel];
        }
        dialogPanel.animation = animation;
        for (int level = 0; level < levels.length; level++) {
            dialogPanel.setAnimation(levels[level]);
            dialogPanel.setFrame(0);
            dialogPanel.getFrameBounds(offsets);
            int width = dialogPanel.width;
            int height = dialogPanel.height;
            Image workingImage = Image.createImage(width, height);
            int[] pixels = new int[width * height];
            graphics = workingImage.getGraphics();
            graphics.setColor(16711935);
            fillClippedRect(0, 0, width, height);
            int offsetX = -offsets[0];
            int offsetY = -offsets[1];
            dialogPanel.draw(offsetX, offsetY);
            workingImage.getRGB(pixels, 0, width, 0, 0, width, height);
            // The background color of the first pixel becomes transparent
            int transparentColor = pixels[0];
            int totalPixels = width * height;
            for (int pixel = 0; pixel < totalPixels; pixel++) {
                if (pixels[pixel] == transparentColor) {
                    pixels[pixel] = 0;
                }
            }
            carTables[slotIndex][level] = null;
            frameWidths[slotIndex][level] = width;
            carLayouts[slotIndex][level] = height;
            frameOffsetX[slotIndex][level] = offsetX;
            frameOffsetY[slotIndex][level] = offsetY;
            frameSourceIds[slotIndex][level + 1] = levels[level];
            if (level == 0) {
                frameSourceIds[slotIndex][0] = animationIndex;
            }
            carImages[slotIndex][level][0] = Image.createRGBImage(pixels,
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
                int colorRed = (colorCurb & 0xFF0000) >> 16;
                int colorGreen = (colorCurb & 0xFF00) >> 8;
                int colorBlue = colorCurb & 0xFF;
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
                carImages[slotIndex][level][stepIndex] = Image
                        .createRGBImage(zoomedPixels, zoomedWidth,
                                zoomedHeight, true);
                scale -= scaleFactor;
            }
        }
        if (animations[animationIndex] == null) {
            animation.release();
        }
        // Drops the borrowed animation from the shared panel so it is not held after this call.
        dialogPanel.cachedData = null;
        dialogPanel.animation = null;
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
                    packRead2(soundData[0], soundLength);
                    resetPack();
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
    public static final boolean shouldReplaceSound(int oldSound, int newSound) {
        if (oldSound == -1) {
            return false;
        } else if (!isSoundPlaying(newSound)) {
            return true;
        } else if (soundPriorities[oldSound] >= soundPriorities[newSound]) {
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
            pausedTotal = System.currentTimeMillis();
            musicPlayer.setMediaTime(levelTimes[nextSound] + cheatTime);
            musicPlayer.start();
            nextSound = -1;
            VolumeControl volumeControl = (VolumeControl) ((Controllable) musicPlayer)
                    .getControl("VolumeControl");
            // VolumeControl levels run 0 to 100, chosen here by difficulty.
            volumeControl.setLevel(volumeTable[difficulty]);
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

    public static final void drawNumber(int number, int offsetX, int offsetY,
            int value, int alignment) {
        drawNumberPadded(number, offsetX, offsetY, value, alignment, 0);
    }

    /**
     * Digits are right-aligned ahead of the last spaceWidth slots, with higher slots blanked. Zero
     * or a negative number prints as "0", and digits beyond the free slots are dropped. With an
     * 8-byte buffer, 125 and spaceWidth 4 give " 125KM/H".
     */
    public static final void drawNumberPadded(int number, int offsetX, int offsetY,
            int value, int alignment, int spaceWidth) {
        for (int digit = 0; digit < numberBuffer.length - spaceWidth; digit++) {
            if (number > 0) {
                numberBuffer[numberBuffer.length - (digit + 1 + spaceWidth)] = (byte) (number % 10 + 48);
            } else if (digit == 0) {
                numberBuffer[numberBuffer.length - (digit + 1 + spaceWidth)] = 48;
            } else {
                numberBuffer[numberBuffer.length - (digit + 1 + spaceWidth)] = 32;
            }
            number /= 10;
        }
        // Suffix: " $" for two characters, "KM/H" or " MPH" for four
        if (spaceWidth == 2) {
            numberBuffer[numberBuffer.length - spaceWidth + 0] = 32;
            numberBuffer[numberBuffer.length - spaceWidth + 1] = 36;
        } else if (spaceWidth == 4) {
            if (metricUnits) {
                numberBuffer[numberBuffer.length - spaceWidth + 0] = 75;
                numberBuffer[numberBuffer.length - spaceWidth + 1] = 77;
                numberBuffer[numberBuffer.length - spaceWidth + 2] = 47;
                numberBuffer[numberBuffer.length - spaceWidth + 3] = 72;
            } else {
                numberBuffer[numberBuffer.length - spaceWidth + 0] = 32;
                numberBuffer[numberBuffer.length - spaceWidth + 1] = 77;
                numberBuffer[numberBuffer.length - spaceWidth + 2] = 80;
                numberBuffer[numberBuffer.length - spaceWidth + 3] = 72;
            }
        }
        drawWrappedText(numberBuffer, offsetX, offsetY, value, alignment);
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
        firstMenu.setAnimation(0);
        int maxLines = (maxDisplayHeight) / fontInfo[1];
        // One line is assembled here, so a line cannot exceed 256 bytes.
        byte[] currentLine = new byte[256];
        // Room for the text plus one inserted newline per maxDisplayWidth/(lineHeight-1) source
        // bytes.
        byte[] wrappedText = new byte[text.length
                + text.length
                / (maxDisplayWidth / (fontInfo[1] - 1))];
        int wrappedLength = 0;
        int spaceCount = 0;
        int singleSpaceStart = 0;
        int wordStartIndex = 0;
        int currentLineIndex = 0;
        for (int sourceIndex = 0; sourceIndex < text.length; sourceIndex++) {
            int nextWordIndex = sourceIndex;
            if (sourceIndex < text.length && text[nextWordIndex] == 32) {
                spaceCount = 0;
                for (; nextWordIndex < text.length
                        && text[nextWordIndex] == 32; nextWordIndex++) {
                    spaceCount += fontInfo[2];
                }
            }
            if (nextWordIndex < text.length
                    && text[nextWordIndex] != 32
                    && text[nextWordIndex] != 10) {
                wordWidth = 0;
                singleSpaceStart = nextWordIndex;
                for (; nextWordIndex < text.length
                        && text[nextWordIndex] != 32
                        && text[nextWordIndex] != 10; nextWordIndex++) {
                    // Bytes beyond the character map add no width.
                    if ((text[nextWordIndex] & 0xFF) < characterMap.length) {
                        firstMenu
                                .setFrame(characterMap[text[nextWordIndex] & 0xFF]);
                        wordWidth += firstMenu.width
                                + fontInfo[0];
                    }
                }
            }
            if (wordWidth + spaceCount + lineWidth <= maxDisplayWidth) {
                lineWidth += wordWidth + spaceCount;
                wordWidth = 0;
                spaceCount = 0;
                for (int copyIndex = sourceIndex; copyIndex < nextWordIndex; currentLineIndex++) {
                    currentLine[currentLineIndex] = text[copyIndex];
                    copyIndex++;
                }
                if (nextWordIndex < text.length) {
                    // The loop increment then resumes at nextWordIndex.
                    sourceIndex = nextWordIndex - 1;
                }
            }
            if (wordWidth + spaceCount + lineWidth > maxDisplayWidth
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
                    nextWordIndex = wordWidth + spaceCount + lineWidth > maxDisplayWidth ? singleSpaceStart - 1
                            : nextWordIndex;
                    wordWidth = 0;
                    spaceCount = 0;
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

    public static final void drawString(String text, int offsetX, int offsetY,
            int value, int alignment) {
        byte[] bytes = new byte[text.length()];
        for (int index = 0; index < text.length(); index++) {
            // Each char keeps only its low 8 bits, so the text is handled as single-byte
            // characters.
            bytes[index] = (byte) text.charAt(index);
        }
        drawWrappedText(bytes, offsetX, offsetY, value, alignment);
    }

}
