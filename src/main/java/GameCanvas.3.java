import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static long[] frameDelays = {40000L, 11100L, 3000L, 100L, 300L, 5100L, 9200L, 5000L, 300L, 2000L, 300L, 100L, 450L,
            200L, 1000L, 2100L, 100L, 100L, 4100L};
    public static Graphics graphics;
    public static InputStream resourceStream;
    public static int frameCounter;
    public static int frameTime;
    public static long timestamp;
    public static boolean fullRedraw;
    public static boolean stateFlag;
    public static int[] gameOptions;
    public static int[] eventCounters;
    public static boolean metricUnits;
    /**
     * Capped at 500 by handleEvent.
     */
    public static int pursuitLevel;
    public static int shownPursuitLevel;
    public static int boostProgress;
    public static int score;
    public static int shownScore;
    public static int scoreMultiplierTimer;
    /**
     * Kept between 0 and 8 by handleEvent.
     */
    public static int boostCount;
    public static int shownBoostCount;
    public static boolean multiLineMessage = false;
    public static int contactTimerStrong;
    public static int contactTimerWeak;
    public static int bonusTimerSmall;
    public static int bonusTimerLarge;
    public static int messageTimer;
    /**
     * Text index of the current message: event + 18, or 18 when none is showing.
     */
    public static int messageId;
    public static int shownMessageId;
    public static byte currentLap;
    public static int crashTimer;
    public static boolean crashed;
    public static short crashPenalty;
    public static int loadedResourceId;
    public static String loadedResourceName;
    public static SpriteSheet[] spriteSheets;
    public static Sprite hudSprite;
    public static Sprite boostSprite;
    public static byte points;
    public static byte shownPoints;
    public static int boostBarWidth;
    public static int animatedBoostBarWidth;
    public static int boostBarStartWidth;
    public static int flashTimer;
    public static int flashBarStart;
    public static int flashBarEnd;
    public static short[][] fontMetrics;
    public static byte[][] texts;
    public static int backgroundColor;
    public static int panelColor;
    public static int trackLength;
    public static Car playerCar;
    public static boolean raceOver;
    public static Car firstCop;
    public static Car secondCop;
    public static Car[] enemyCars;
    public static int impactForce;
    public static byte opponentCount;
    public static byte rank;
    public static byte shownRank;
    public static int shownOpponentCount;
    public static int duelStartSegment;
    public static int requiredLaps;
    /**
     * Indexed by gameOptions[3], so that option must be 0 to 2 in mode 1.
     */
    public static int[] bountyValues = {10000, 20000, 50000};
    public static int previousPursuitLevel;
    public static int firstCopTimer;
    public static int secondCopTimer;
    public static int currentTrack;
    public static int boostAnimTimer;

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
        if (gameOptions[2] == 3 && penalty) {
            score -= scaledAmount;
            if (score < 0) {
                score = 0;
            }
            if (Math.abs(amount) != 2000) {
                Math.abs(amount);
            }
            eventCounters[counterIndex] += -scaledAmount;
        } else {
            score += scaledAmount;
            eventCounters[counterIndex] += scaledAmount;
        }
        // -1 means no extra counter; otherwise that counter counts occurrences, not points.
        if (extraCounterIndex != -1) {
            eventCounters[extraCounterIndex]++;
        }
    }

    public static final void handleEvent(int event) {
        int mode = gameOptions[2];
        switch (event) {
            case 1:
                // The part over 1000 ms is kept, so the award keeps pace with elapsed time rather
                // than with frames.
                bonusTimerSmall += frameTime;
                if (bonusTimerSmall > 1000) {
                    bonusTimerSmall -= 1000;
                    addEventScore(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                bonusTimerLarge += frameTime;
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
                    contactTimerStrong += frameTime;
                    if (contactTimerStrong > 1000) {
                        contactTimerStrong -= 1000;
                        addEventScore(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (playerCar.speed > 0) {
                    contactTimerWeak += frameTime;
                    if (contactTimerWeak > 1000) {
                        contactTimerWeak -= 1000;
                        addEventScore(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (playerCar.speed > 14222) {
                    // Boost gain grows with speed above 14222: at 16782 it is 2560 / 256 = 10.
                    addEventScore(false, 50, 3, 1 * ((playerCar.speed - 14222) / 256), 17, -1);
                }
                break;
            case 8:
                if (mode != 3 && playerCar.speed > 10667) {
                    // The penalty is 50 plus 10 per 256 speed units above 10667: at 13227 it is 10
                    // * 10 + 50 = 150. Mode 3 has no crash penalty.
                    crashPenalty = (short) ((playerCar.speed - 10667 >> 8) * 10 + 50);
                    addEventScore(true, crashPenalty, 5, 2, 19, -1);
                    playSound(17, 1);
                    crashed = true;
                    crashTimer = 4000;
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
        if (event >= 1 && (messageTimer <= 0 || event + 19 - 1 > messageId)) {
            // Events 1 to 5 repeat while their condition lasts, so they never replace a running
            // message and only show once messageTimer is at or below -3000.
            if (event <= 5 && messageTimer > -3000) {
                return;
            }
            // Message ids are event + 18, so event 1 maps to text 19 and event 26 to text 44, the
            // distance message that drawHud extends in mode 1.
            messageId = event + 19 - 1;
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
        flashTimer = 1800;
        if (animatedBoostBarWidth != 0) {
            flashBarStart = animatedBoostBarWidth;
            flashBarEnd = animatedBoostBarWidth + 30;
            return;
        }
        flashBarStart = boostBarWidth;
        flashBarEnd = boostBarWidth + 30;
    }

    public static final void drawHud() {
        // Outside a full redraw only one HUD element is refreshed per frame
        int updateSlot = frameCounter % 6;
        if (messageId != shownMessageId) {
            // A changed message suppresses every slot-based refresh this frame. Their shown values
            // stay stale, so they are drawn on a later matching frame.
            updateSlot = -1;
        }
        int mode = gameOptions[2];
        hudSprite.sheet = spriteSheets[31];
        setClip(0, 356, 352, 60);
        int activeOpponents = 0;
        // An opponent counts as active while carParams[i][4] is above 0; the count selects frame
        // 18 + count.
        for (int i = 0; i < opponentCount; i++) {
            if (Car.carParams[i][4] > 0) {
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
                int barWidth = width;
                hudSprite.setFrame(2);
                setClip(35 + barWidth * 2 - 3, 378, 352, 60);
                hudSprite.draw(149, 398);
                hudSprite.setFrame(2);
                setClip(0, 348, 352, 30);
                hudSprite.draw(52, 398);
                setClip(0, 356, 352, 60);
            }
            animatedBoostBarWidth = width;
        } else if (animatedBoostBarWidth != 0) {
            if (boostCount > 0) {
                boostBarWidth = 14 + (boostCount - 1) * 15;
                boostBarWidth += boostProgress * 15 / 100;
            } else {
                boostBarWidth = boostProgress * 14 / 100;
            }
            hudSprite.setFrame(2);
            setClip(0, 378, 352, 60);
            hudSprite.draw(149, 398);
            hudSprite.setFrame(2);
            setClip(0, 348, 352, 30);
            hudSprite.draw(52, 398);
            setClip(0, 356, 352, 60);
            graphics.setColor(panelColor);
            fillRect(-2, 382, 24, 35);
            hudSprite.setFrame(5 + boostCount);
            hudSprite.draw(9, 396);
            shownBoostCount = boostCount;
            if (shownBoostCount < boostCount) {
                boostSprite.setFrame(3);
            }
            if (boostBarWidth > 0) {
                setClip(0, 0, 352, 416);
                if (boostCount != 8) {
                    setClip(32, 0, boostBarWidth * 2, 416);
                }
                hudSprite.setFrame(4);
                hudSprite.draw(151, 396);
            }
            animatedBoostBarWidth = 0;
        }
        setClip(0, 356, 352, 60);
        if (!boostSprite.finished) {
            boostSprite.draw(53, 366);
        }
        if (fullRedraw) {
            if (metricUnits) {
                hudSprite.setFrame(1);
            } else {
                hudSprite.setFrame(0);
            }
            hudSprite.draw(335, 394);
            hudSprite.setFrame(38);
            hudSprite.draw(335, 408);
            hudSprite.setFrame(2);
            setClip(0, 378, 352, 60);
            hudSprite.draw(149, 398);
            hudSprite.setFrame(2);
            setClip(0, 348, 352, 30);
            hudSprite.draw(52, 398);
            setClip(0, 356, 352, 60);
            if (animatedBoostBarWidth != 0) {
                graphics.setColor(panelColor);
                fillRect(-2, 382, 24, 35);
                hudSprite.setFrame(5 + shownBoostCount);
                hudSprite.draw(9, 396);
                shownBoostCount = boostCount;
                setClip(0, 0, 352, 416);
                if (boostCount != 8) {
                    hudSprite.setFrame(4);
                }
                hudSprite.draw(151, 396);
            } else {
                graphics.setColor(panelColor);
                fillRect(-2, 382, 24, 35);
                hudSprite.setFrame(5 + boostCount);
                hudSprite.draw(9, 396);
                shownBoostCount = boostCount;
                if (boostCount > 0) {
                    boostBarWidth = 14 + (boostCount - 1) * 15;
                    boostBarWidth += boostProgress * 15 / 100;
                } else {
                    boostBarWidth = boostProgress * 14 / 100;
                }
                if (boostBarWidth != 0) {
                    setClip(0, 0, 352, 416);
                    if (boostCount != 8) {
                        setClip(32, 0, boostBarWidth * 2, 416);
                    }
                    hudSprite.setFrame(4);
                    hudSprite.draw(151, 396);
                }
            }
            if (mode == 1) {
                setClip(0, 0, 352, 74);
                graphics.setColor(backgroundColor);
                fillRect(286, 0, 64, fontMetrics[0][1] + 2);
                String bountyText = "";
                try {
                    bountyText = new StringBuffer().append(new String(texts[50], "ISO8859_1")).append(" ")
                            .append(new Integer(bountyValues[gameOptions[3]]).toString()).append("$").toString();
                } catch (Exception e) {}
                drawText(bountyText, 0, 350, 0 + (fontMetrics[0][1] + 2), 40);
            } else {
                setClip(0, 0, 352, 74);
                graphics.setColor(backgroundColor);
                fillRect(260, -4, 85, 28);
                drawNumber(score, 0, 345, -4, 24, 2);
            }
            setClip(0, 0, 352, 74);
            hudSprite.setFrame(29 + rank);
            hudSprite.draw(26, 22);
            setClip(0, 0, 352, 74);
            hudSprite.setFrame(28);
            hudSprite.draw(66, 20);
            setClip(0, 0, 352, 74);
            hudSprite.setFrame(18 + activeOpponents);
            hudSprite.draw(86, 22);
            if (mode != 1 && mode != 3) {
                hudSprite.setFrame(15);
                hudSprite.draw(282, 32);
                int pursuitBarWidth;
                // Pursuit 0 to 500 maps to 0 to 68 bar units, each 2 px from x 214: 250 gives 34
                // units, 68 px.
                if ((pursuitBarWidth = pursuitLevel * 68 / 500) > 0) {
                    setClip(214, 0, pursuitBarWidth * 2, 74);
                    hudSprite.setFrame(16);
                    hudSprite.draw(282, 32);
                }
            }
            if (mode == 2) {
                setClip(0, 0, 352, 74);
                drawText(new StringBuffer().append(points).append(" PTS").toString(), 0, 340, 57, 40);
            }
        } else {
            // Redraws the count icon (frame 5 + count, 5 to 13) when the count drops or no
            // animation is running. A rise also restarts the boost sprite at frame 3.
            if (shownBoostCount != boostCount && (boostAnimTimer < 0 || boostCount < shownBoostCount)) {
                graphics.setColor(panelColor);
                fillRect(-2, 382, 24, 35);
                hudSprite.setFrame(5 + boostCount);
                hudSprite.draw(9, 396);
                if (shownBoostCount < boostCount) {
                    boostSprite.setFrame(3);
                }
                shownBoostCount = boostCount;
            }
            if (boostAnimTimer <= 0) {
                int targetWidth;
                if (boostCount > 0) {
                    int fullWidth;
                    targetWidth = (fullWidth = 14 + (boostCount - 1) * 15) + boostProgress * 15 / 100;
                } else {
                    targetWidth = boostProgress * 14 / 100;
                }
                int delta;
                // Growth paints only the added strip; with all 8 boosts the whole bar is drawn
                // unclipped.
                if ((delta = targetWidth - boostBarWidth) > 0) {
                    int oldWidth = boostBarWidth;
                    setClip(0, 0, 352, 416);
                    if (boostCount != 8) {
                        setClip(23 + oldWidth * 2 + 12 - 3, 0, delta * 2, 416);
                    }
                    hudSprite.setFrame(4);
                    hudSprite.draw(151, 396);
                } else if (delta < 0) {
                    int shrink = delta * -1;
                    int newWidth = targetWidth;
                    setClip(16 + newWidth, 402, shrink, 14);
                    setClip(16 + newWidth, 402, shrink, 14);
                }
                boostBarWidth = targetWidth;
            }
            setClip(0, 0, 352, 282);
            if (mode != 1 && score != shownScore && updateSlot == 3) {
                graphics.setColor(backgroundColor);
                fillRect(245, -4, 100, 28);
                drawNumber(score, 0, 345, -4, 24, 2);
            }
            if (shownRank != rank && updateSlot == 4) {
                graphics.setColor(backgroundColor);
                fillRect(0, 0, 54, 42);
                hudSprite.setFrame(29 + rank);
                hudSprite.draw(26, 22);
            }
            if (activeOpponents != shownOpponentCount && updateSlot == 5) {
                graphics.setColor(backgroundColor);
                fillRect(54, 9, 12, 9);
                hudSprite.setFrame(18 + activeOpponents);
                hudSprite.draw(86, 22);
            }
            if (mode != 1 && mode != 3 && shownPursuitLevel != pursuitLevel && updateSlot == 0) {
                // Bar ends are in units offset by 107 and doubled to pixels, so unit 107 is x 214,
                // where the bar starts.
                int oldEnd = shownPursuitLevel * 68 / 500 + 107;
                int newEnd = pursuitLevel * 68 / 500 + 107;
                // Growth paints only the new strip; a drop clears the whole bar area and redraws
                // the empty frame 15.
                if (shownPursuitLevel < pursuitLevel && newEnd - oldEnd > 0) {
                    setClip(oldEnd * 2, 0, newEnd * 2 - oldEnd * 2, 74);
                    hudSprite.setFrame(16);
                    hudSprite.draw(282, 32);
                }
                if (shownPursuitLevel != pursuitLevel && oldEnd - newEnd > 0) {
                    if (pursuitLevel != 0) {
                        setClip(newEnd * 2, 0, oldEnd * 2 - newEnd * 2, 74);
                    }
                    graphics.setColor(backgroundColor);
                    setClip(0, 0, 352, 416);
                    fillRect(216, 24, 136, 20);
                    hudSprite.setFrame(15);
                    hudSprite.draw(282, 32);
                }
            }
        }
        if (messageId != shownMessageId || multiLineMessage) {
            setClip(0, 0, 352, 74);
            graphics.setColor(backgroundColor);
            if (mode == 2) {
                fillRect(0, 47, 352, 29);
            } else {
                fillRect(0, 47, 352, 29);
            }
            if (messageTimer > 0) {
                // A running boost flash hides the message text, though its area is still cleared.
                if (messageId >= 19 && flashTimer <= 0) {
                    String message = "";
                    try {
                        message = new String(texts[messageId], "ISO8859_1");
                    } catch (Exception e) {}
                    if (mode == 1 && messageId == 44) {
                        // Append the remaining distance, converted to yards when not metric
                        int remainingSegments;
                        int scaledDistance;
                        // Remaining distance is segments left times 10: 30 segments give 300 M, or
                        // 300 * 109 / 100 = 327 Y.
                        int distance = (scaledDistance = (remainingSegments = trackLength - playerCar.segment + duelStartSegment) * 1000) / 100;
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
                        setClip(0, 0, 352, 416);
                    }
                    drawText(message, 0, 176, 47, 17);
                }
            } else {
                // Id 18 sits below every event id, so the next event replaces it, and nothing is
                // drawn because drawing needs 19 or more.
                messageId = 18;
            }
        }
        // Points are redrawn whenever they differ but are only marked shown in slot 5, so they may
        // be redrawn for several frames.
        if (mode == 2 && points != shownPoints) {
            setClip(0, 0, 352, 74);
            graphics.setColor(backgroundColor);
            fillRect(300, 47, 40, 9);
            drawText(new StringBuffer().append(points).append(" PTS").toString(), 0, 340, 57, 40);
        }
        shownMessageId = messageId;
        // Each shown value advances only in its own slot, so a mismatch stays until that slot's
        // frame draws it.
        if (updateSlot == 0) {
            shownPursuitLevel = pursuitLevel;
        }
        if (updateSlot == 3) {
            shownScore = score;
        }
        if (updateSlot == 4) {
            shownRank = rank;
        }
        if (updateSlot == 5) {
            shownOpponentCount = activeOpponents;
        }
        if (updateSlot == 5) {
            shownPoints = points;
        }
    }

    /**
     * Mode 2 points: type 3 gives 1; type 1 gives 2 when carParams[id][6] is 0 to 2 and 1
     * otherwise; other types give nothing.
     */
    public static final void addPointsFor(Car car) {
        if (car.type == 3) {
            points++;
            return;
        }
        if (car.type == 1) {
            int level;
            if ((level = Car.carParams[car.id][6] + 1) >= 1 && level <= 3) {
                points += 2;
                return;
            }
            points++;
        }
    }

    /**
     * Maps a collision to a handleEvent id. Only pairs where car.type is 0 score; living and
     * destroyed targets map to different events, and mode 3 has its own set.
     */
    public static final void handleCollision(Car car, Car other) {
        int mode = gameOptions[2];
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
                        if (other.id == 0) {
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
                if (other.id == 0) {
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
        if (gameOptions[2] == 1) {
            if (currentTrack == 47) {
                int difficulty;
                // Difficulty 0 and 2 keep the first cop and 1 and 2 the second, each respawned
                // after 5000 ms of elapsed time while it is inactive.
                if (((difficulty = gameOptions[3]) == 0 || difficulty == 2) && !firstCop.active) {
                    firstCopTimer += elapsed;
                    if (firstCopTimer >= 5000) {
                        Car.spawnFirstCop();
                        firstCopTimer = 0;
                    }
                }
                if ((difficulty == 1 || difficulty == 2) && !secondCop.active) {
                    secondCopTimer += elapsed;
                    if (secondCopTimer >= 5000) {
                        Car.spawnSecondCop();
                        secondCopTimer = 0;
                    }
                }
            }
            // The duel starts once, on lap 2 at segment 3, with enemy 0 placed using
            // duelStartSegment * 1000 and given the player's speed.
            if (currentLap == 2 && playerCar.segment == 3 && !enemyCars[0].active && duelStartSegment < trackLength) {
                Car.carParams[0][0] = 243;
                Car.carParams[0][1] = 0;
                Car.carParams[0][2] = 300000;
                Car.carParams[0][3] = 150;
                Car.carParams[0][5] = 130;
                Car.carParams[0][4] = 130;
                enemyCars[0].params[4] *= 150;
                enemyCars[0].params[4] /= 100;
                if (enemyCars[0].params[4] <= 0) {
                    System.out.println("FATAL ERROR, damageCoef < 0 when creating enemy car in duel mode !!");
                }
                enemyCars[0].id = 0;
                enemyCars[0].active = true;
                System.out.println(new StringBuffer().append("DUEL MODE: CREATING ENEMY AT ").append(duelStartSegment)
                        .append(" segments...").toString());
                enemyCars[0].placeAt(playerCar.segment, playerCar.lateralPosition, duelStartSegment * 1000);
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
            if ((playerCar.segment % 50 == 0 || playerCar.segment == 1) && playerCar.segment != 0 && currentLap < 2 && playerCar.speed != 0 && messageId != 44) {
                handleEvent(26);
                return;
            }
        } else {
            if (gameOptions[2] == 0 || gameOptions[2] == 2) {
                // Following drops lets a level that falls and rises again past a threshold spawn
                // that cop again.
                if (previousPursuitLevel > pursuitLevel) {
                    previousPursuitLevel = pursuitLevel;
                }
                // Pursuit thresholds bring in more police
                if (pursuitLevel >= 190 && pursuitLevel < 345) {
                    if (previousPursuitLevel < 190) {
                        Car.spawnFirstCop();
                    }
                } else if (pursuitLevel >= 345 && pursuitLevel < 420) {
                    if (previousPursuitLevel < 345) {
                        Car.spawnSecondCop();
                    }
                } else if (pursuitLevel >= 420 && pursuitLevel < 500) {
                    // Inside 420 to 499, extra cops spawn on entry and then once per 5000 ms,
                    // except in the last 20 segments from the required lap on.
                    if (previousPursuitLevel > 420 && secondCopTimer < 5000) {
                        secondCopTimer += elapsed;
                    } else if (playerCar.segment <= trackLength - 20 || currentLap < requiredLaps) {
                        Car.spawnExtraCops();
                        secondCopTimer = 0;
                    }
                } else if (pursuitLevel >= 500) {
                    // At the cap the first cop returns 10000 ms after going inactive, and
                    // spawnSecondCop is called on every update.
                    if (firstCop.active) {
                        firstCopTimer = 0;
                    } else if (firstCopTimer >= 10000) {
                        Car.spawnFirstCop();
                        firstCopTimer = 0;
                    } else {
                        firstCopTimer += elapsed;
                    }
                    Car.spawnSecondCop();
                }
                previousPursuitLevel = pursuitLevel;
                return;
            }
            if (gameOptions[2] == 3) {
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
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {}
            loadedResourceId = -1;
            loadedResourceName = null;
            System.gc();
        }
    }
}
