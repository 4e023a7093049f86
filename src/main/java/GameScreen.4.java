import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen battle canvas. Most battle state is static, so it is shared by all instances and
 * keeps its values until something resets it.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    public MainMidlet midlet;
    public SaveData playerData;
    public static boolean loaded = false;
    public static Graphics graphics;
    public Random random = new Random(System.currentTimeMillis());
    public static Image background, backgroundImage, bgImage, backgroundImage2, cursorImage, backgroundImage3, iconImage, borderImage, cursorImage2, overlayImage;
    public static Image[] frameImages, auxImages;
    public static boolean[] actedFlags = new boolean[3];
    public static boolean[] guardFlags = new boolean[2];
    public static int frameCounter, gold, progress, battleType, stage, inputMode, difficulty;
    public static int animationTick, gold2, countdown, activeSide;
    public static int fadeLevel;
    public static int actionType, damageShown, shakeDirection, expGain;
    public static int animStep;
    public static boolean battleOver;
    public static int[] baseValuesA, baseHealth, enemyAlive, randomOffsets;
    public static int[][] enemyPositions;
    public int phase, menuState, itemScroll = 0, attackPower;
    public int cursorIndex2, partyValue, bonusValue;
    public String[][] messages;
    public static int finalScore = 0;

    private void drawField() {
        // Every drawImage here uses anchor 20, TOP|LEFT. Sprites are cut from strips by setClip
        // plus a shifted x.
        graphics.setClip(0, 0, 176, 208);

        int shakeOffset = 0;

        // This picks which 16-pixel column of backgroundImage2 supplies the tiles. Stages 3 and 4
        // and any unlisted stage use column 0, stage 2 uses 16, 6 uses 32, 5 uses 48 and 7 uses
        // 64.
        if (stage == 3 || stage == 4) {
            shakeOffset = 0;
        } else if (stage == 2) {
            shakeOffset = 16;
        } else if (stage == 6) {
            shakeOffset = 32;
        } else if (stage == 5) {
            shakeOffset = 48;
        } else if (stage == 7) {
            shakeOffset = 64;
        }

        // The loops tile the 176x208 screen in 11 by 13 cells of 16 pixels, so randomOffsets needs
        // one entry per column, 11 in all.
        for (int x = 0; x < 176; x += 16) {
            for (int y = 0; y < 208; y += 16) {
                graphics.setClip(x, y, 16, 16);

                // In each column, the row whose y equals randomOffsets[column] takes a variant
                // tile from 16 pixels further down (odd columns) or 32 pixels further down (even
                // columns). Values that are not multiples of 16 below 208 never match.
                if (y == randomOffsets[x / 16]) {
                    if ((x / 16) % 2 == 1) {
                        graphics.drawImage(backgroundImage2, x - shakeOffset, y - 16, 20);
                    } else {
                        graphics.drawImage(backgroundImage2, x - shakeOffset, y - 32, 20);
                    }
                } else {
                    graphics.drawImage(backgroundImage2, x - shakeOffset, y, 20);
                }
            }
        }

        // The result screen waits until no action animation is running (attackPower 0). countdown
        // falls by one per call: the sound starts when it reads 30 and the screen changes at 0, so
        // a countdown set below 30 shows the result silently.
        if (battleOver && attackPower == 0) {
            if (countdown == 30) {
                // Enemies are beaten when slots 1, 3 and 5 of enemyAlive are all 0; the party is
                // beaten when slot 0 of both hero arrays is 0. Defeat and retreat play sound 6,
                // and victory plays sound 7. If both sides are beaten at once, no sound plays,
                // only the heading is drawn, and countdown 0 leads straight to setState(50).
                if ((enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) || (baseHealth[0] == 0 && baseValuesA[0] == 0)) {
                    if (!(enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) && baseHealth[0] == 0 && baseValuesA[0] == 0) {
                        muteAll();
                        playSound(6);
                    } else if ((enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) && (baseHealth[0] != 0 || baseValuesA[0] != 0)) {
                        muteAll();
                        playSound(7);
                    }
                } else {
                    muteAll();
                    playSound(6);
                }
            }

            countdown--;
            drawCell(graphics, 10, 10, 156, 188, 10);

            drawText(graphics, "RESULT", 88, 20, 3, 1);

            if ((enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) || (baseHealth[0] == 0 && baseValuesA[0] == 0)) {
                if (!(enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) && baseHealth[0] == 0 && baseValuesA[0] == 0) {

                    drawText(graphics, "You eventually realize", 88, 69, 2, 1);
                    drawText(graphics, "you are powerless", 88, 84, 2, 1);
                    drawText(graphics, "against the might of", 88, 99, 2, 1);
                    drawText(graphics, "darkness as you exhale", 88, 114, 2, 1);
                    drawText(graphics, "your last breath.", 88, 129, 2, 1);
                } else if ((enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) && (baseHealth[0] != 0 || baseValuesA[0] != 0)) {
                    // Battle type 10 shows a fixed ending without gains, and its countdown-0 path
                    // saves the score instead of granting rewards.
                    if (battleType != 10) {
                        drawCell(graphics, 20, 126, 136, 40, 7);
                        drawText(graphics, "The battle ends as", 88, 59, 2, 1);
                        drawText(graphics, "the last enemy falls", 88, 74, 2, 1);
                        drawText(graphics, "to the ground in a", 88, 89, 2, 1);
                        drawText(graphics, "lifeless heap.", 88, 104, 2, 1);
                        drawText(graphics, "Exp gain : " + expGain, 88, 134, 2, 1);
                        drawText(graphics, "Gold gain : " + animStep, 88, 149, 2, 1);
                    } else {
                        drawText(graphics, "With the death of", 88, 59, 2, 1);
                        drawText(graphics, "Xylus, Maximus let", 88, 74, 2, 1);
                        drawText(graphics, "out a brief sigh of", 88, 89, 2, 1);
                        drawText(graphics, "relief and gazed", 88, 104, 2, 1);
                        drawText(graphics, "dispassionately at the", 88, 119, 2, 1);
                        drawText(graphics, "corpse before disappear", 88, 134, 2, 1);
                        drawText(graphics, "-ing as mysteriously", 88, 149, 2, 1);
                        drawText(graphics, "as he came.", 88, 164, 2, 1);
                    }
                }

            } else {
                drawText(graphics, "Knowing the odds are", 88, 74, 2, 1);
                drawText(graphics, "not in your favor,", 88, 89, 2, 1);
                drawText(graphics, "you decide to retreat", 88, 104, 2, 1);
                drawText(graphics, "from the battle.", 88, 119, 2, 1);
            }

            // All rewards are applied once, on the call where countdown reaches 0. Every
            // startRequest(90) path returns, so setState(50) below is skipped for those outcomes.
            if (countdown == 0) {
                if (battleType != 10) {
                    if ((enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) && (baseHealth[0] != 0 || baseValuesA[0] != 0)) {
                        if (battleType != 2 && battleType != 3 && battleType != 4) {
                            // Gold is capped at 9,999,999 after every addition.
                            gold += 1000;
                            if (gold > 9999999) {
                                gold = 9999999;
                            }
                            // Experience is set to exactly the current threshold, so the loops
                            // below raise the level at least once. They end only because
                            // getStatValue(9) and getStatValue(19) change as slot 3 grows. If
                            // those values stayed fixed, the loops would never finish.
                            baseValuesA[2] = getStatValue(9);
                            baseHealth[2] = getStatValue(19);
                            // raise the level while the experience reaches the next threshold
                            while (baseValuesA[2] >= getStatValue(9)) {
                                // Each level recomputes slots 0 and 1 from the level in slot 3.
                                // Level 5 gives 5*5+30 = 55 and 5*5/2+10 = 22 here, and 5*5/2+15 =
                                // 27 and 55 for the second array.
                                baseValuesA[3]++;
                                baseValuesA[0] = baseValuesA[3] * baseValuesA[3] + 30;
                                baseValuesA[1] = baseValuesA[3] * baseValuesA[3] / 2 + 10;
                            }
                            while (baseHealth[2] >= getStatValue(19)) {
                                baseHealth[3]++;
                                baseHealth[0] = baseHealth[3] * baseHealth[3] / 2 + 15;
                                baseHealth[1] = baseHealth[3] * baseHealth[3] + 30;
                            }
                            // Clamping runs after the loops. A level that went past 100 is pinned
                            // back to 100 with slot 2 at 49510, while slots 0 and 1 keep the
                            // values the last loop pass computed.
                            if (baseValuesA[3] > 100) {
                                baseValuesA[3] = 100;
                                baseValuesA[2] = 49510;
                            }
                            if (baseHealth[3] > 100) {
                                baseHealth[3] = 100;
                                baseHealth[2] = 49510;
                            }
                        } else {
                            // Battle types 2, 3 and 4 pay out the displayed expGain and animStep
                            // rather than the flat 1000 gold and forced level-up. A downed hero is
                            // set to 1 before the level loops, which may overwrite that value.
                            baseValuesA[2] += expGain;
                            baseHealth[2] += expGain;
                            if (baseValuesA[0] == 0) {
                                baseValuesA[0] = 1;
                            }
                            if (baseHealth[0] == 0) {
                                baseHealth[0] = 1;
                            }
                            while (baseValuesA[2] >= getStatValue(9)) {
                                baseValuesA[3]++;
                                baseValuesA[0] = baseValuesA[3] * baseValuesA[3] + 30;
                                baseValuesA[1] = baseValuesA[3] * baseValuesA[3] / 2 + 10;
                            }
                            while (baseHealth[2] >= getStatValue(19)) {
                                baseHealth[3]++;
                                baseHealth[0] = baseHealth[3] * baseHealth[3] / 2 + 15;
                                baseHealth[1] = baseHealth[3] * baseHealth[3] + 30;
                            }
                            if (baseValuesA[3] > 100) {
                                baseValuesA[3] = 100;
                                baseValuesA[2] = 49510;
                            }
                            if (baseHealth[3] > 100) {
                                baseHealth[3] = 100;
                                baseHealth[2] = 49510;
                            }
                            gold += animStep;
                            if (gold > 9999999) {
                                gold = 9999999;
                            }
                            // Only battle type 3 falls through to advance progress; types 2 and 4
                            // return here without it.
                            if (battleType != 3) {
                                startRequest(90);
                                return;
                            }
                        }
                        // This is reached by battle type 3 and by every won battle type other than
                        // 2, 3, 4 and 10.
                        progress++;
                        startRequest(90);
                        return;
                    }
                    // Retreat means both sides are still standing. A downed hero is set to 1, so
                    // neither hero leaves this path with slot 0 at zero.
                    if ((!(enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0)) && (baseHealth[0] != 0 || baseValuesA[0] != 0)) {
                        if (baseValuesA[0] == 0) {
                            baseValuesA[0] = 1;
                        }
                        if (baseHealth[0] == 0) {
                            baseHealth[0] = 1;
                        }
                        startRequest(90);
                        return;
                    }
                } else if ((!(baseHealth[0] == 0)) || (!(baseValuesA[0] == 0))) {
                    // The score drops by one per animationTick: 6400 ticks give 356400 - 6400 =
                    // 350000. It is saved only when at least one hero is still up.
                    finalScore = 356400 - animationTick;
                    playerData.extraValue = finalScore;
                    playerData.saveHighScore(finalScore, messages);
                }

                // Defeat, the both-down case and every battle type 10 ending arrive here. Victory
                // and retreat in other battle types returned above.
                setState(50);
            }
            return;
        }

        // Phase 0 draws the battle; any other phase draws the backdrop and possibly a message box.
        // activeSide names the actor: 0 and 1 are the heroes, 2 the first enemy, 3 the second, 4
        // the third. fadeLevel names the target in the same order as 1 to 5.
        if (phase == 0) {
            // first hero
            if (((actionType == 1) || (actionType == 2)) && (attackPower == 2 || attackPower == 3) && activeSide == 0
                    || actionType >= 13 && actionType <= 16 && attackPower <= 6 && attackPower >= 5 && activeSide == 0) {

                // backgroundImage3 holds 40x60 hero frames side by side, and the x offset picks
                // one. 12 shows column 0, -28 column 1 while this hero acts, -68 column 2 while it
                // is the target, and -108 column 3 when it is down.
                graphics.setClip(12, 115, 40, 60);
                graphics.drawImage(backgroundImage3, -28, 115, 20);

            } else if (((actionType == 1) || (actionType == 2)) && (attackPower == 2 && fadeLevel == 1)
                    || (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (attackPower <= 4 && attackPower >= 3 && fadeLevel == 1))
                    || (actionType == 4) && (attackPower <= 4 && attackPower >= 3 && (getStatValue(1) != 0 || guardFlags[0]))) {
                graphics.setClip(12, 115, 40, 60);
                graphics.drawImage(backgroundImage3, -68, 115, 20);
                if (((actionType == 3) || (actionType == 6) || (actionType == 7) || (actionType == 4)) && attackPower == 4) {
                    graphics.setClip(10, 125, 40, 50);
                    // Effect sheets hold three 40-pixel columns shown in reverse: attackPower 4
                    // draws 80 pixels left of the clip, 5 draws 40 left and 6 draws at the clip.
                    // frameImages[actionType - 1] needs indices up to 6 for action types 3 to 7.
                    graphics.drawImage(frameImages[actionType - 1], -70, 125, 20);
                }
                if ((actionType == 1) || (actionType == 2) || ((actionType == 3) || (actionType == 6) || (actionType == 7) || (actionType == 4)) && (attackPower == 3)) {
                    if (frameCounter % 2 < 1) {
                        graphics.setClip(12, 130, 34, 20);
                        // Odd action types show the lower 20-pixel row of borderImage, even ones
                        // the upper row. The popup jumps 2 pixels between even and odd
                        // frameCounter values.
                        graphics.drawImage(borderImage, 12, 130 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + damageShown, 29, 136, 2, 1);
                    } else {
                        graphics.setClip(10, 132, 34, 20);
                        graphics.drawImage(borderImage, 10, 132 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + damageShown, 27, 138, 2, 1);
                    }
                }
            } else if (getStatValue(1) == 0 && !guardFlags[0] && (attackPower == 0 || fadeLevel != 1 || actionType == 21)
                    && (actionType != 3 && actionType != 6 && actionType != 7 || attackPower > 6 || attackPower < 5 || fadeLevel != 1)
                    && (actionType != 4 || attackPower > 6 || attackPower < 5 || getStatValue(1) == 0)
                    && (actionType != 15 && actionType != 16 || attackPower > 4 || attackPower < 1 || getStatValue(1) == 0)) {
                // The down frame shows only while getStatValue(1) is 0, guardFlags[0] is false and
                // no hit or effect step aimed at this hero is running. Action 21 is exempt, so its
                // effect draws over the down frame.
                graphics.setClip(12, 115, 40, 60);
                graphics.drawImage(backgroundImage3, -108, 115, 20);
                if (actionType == 21 && fadeLevel == 1 || actionType == 18 && activeSide == 1) {
                    switch (attackPower) {
                        case 1:
                            graphics.setClip(10, 125, 40, 50);
                            graphics.drawImage(frameImages[1], 10, 125, 20);
                            // State change inside drawing: on the frame attackPower is 1, action
                            // 21 sets slot 0 to getStatValue(5). On difficulty 1, and for action
                            // 18, it gets 20% by integer division instead: 55 gives 11, and
                            // anything below 5 gives 0.
                            if (actionType == 21 && difficulty != 1) {
                                baseValuesA[0] = getStatValue(5);
                            } else {
                                baseValuesA[0] = getStatValue(5) * 20 / 100;
                            }
                            break;
                        case 2:
                            graphics.setClip(10, 125, 40, 50);
                            graphics.drawImage(frameImages[1], 10, 125, 20);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            graphics.setClip(10, 125, 40, 50);
                            graphics.drawImage(frameImages[1], 10, 125, 20);
                            break;
                        case 6:
                        case 7:
                            graphics.setClip(10, 125, 40, 50);
                            graphics.drawImage(frameImages[1], 10, 125, 20);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                graphics.setClip(12, 115, 40, 60);
                graphics.drawImage(backgroundImage3, 12, 115, 20);
                if (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (attackPower == 6 && fadeLevel == 1) || (actionType == 4) && (attackPower == 6)) {
                    graphics.setClip(10, 125, 40, 50);
                    graphics.drawImage(frameImages[actionType - 1], 10, 125, 20);
                } else if (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (attackPower == 5 && fadeLevel == 1) || (actionType == 4) && (attackPower == 5)) {
                    graphics.setClip(10, 125, 40, 50);
                    graphics.drawImage(frameImages[actionType - 1], -30, 125, 20);
                }

                if (actionType == 20 && attackPower > 0 && fadeLevel == 1 || actionType == 17 && attackPower >= 0 && attackPower <= 5 && fadeLevel == 1) {
                    for (int i = 0; i < 3; i++) {
                        // The remainder is taken before Math.abs, so Math.abs never receives
                        // Integer.MIN_VALUE. randX is 1..25 and randY 1..38, which keeps the 13x16
                        // spark inside the hero box: 12+25+13 = 50, below 52.
                        int randX = Math.abs(random.nextInt() % 25) + 1;
                        int randY = Math.abs(random.nextInt() % 38) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(12 + randX, 115 + randY, 13, 16);
                        graphics.drawImage(frameImages[0], (12 + randX) - (imageIndex * -13), 115 + randY, 20);
                    }
                }
                if (actionType == 15 && attackPower <= 4 && attackPower >= 1 && fadeLevel == 1 || actionType == 16 && attackPower <= 4 && attackPower >= 1) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 25) + 1;
                        int randY = Math.abs(random.nextInt() % 38) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(12 + randX, 115 + randY, 13, 16);
                        graphics.drawImage(frameImages[4], (12 + randX) - (imageIndex * -13), 115 + randY, 20);
                    }
                }
            }

            // second hero
            if (((actionType == 1) || (actionType == 2)) && (attackPower == 2 || attackPower == 3) && activeSide == 1
                    || (actionType == 18 || actionType == 17) && attackPower <= 6 && attackPower >= 5 && activeSide == 1) {

                // This uses the same frame scheme as the first hero, from the row 60 pixels lower:
                // x 50 shows column 0, 10 column 1, -30 column 2 and -70 column 3.
                graphics.setClip(50, 140, 40, 60);
                graphics.drawImage(backgroundImage3, 10, 80, 20);

            } else if (((actionType == 1) || (actionType == 2)) && (attackPower == 2 && fadeLevel == 2)
                    || (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (attackPower <= 4 && attackPower >= 3 && fadeLevel == 2))
                    || (actionType == 4) && (attackPower <= 4 && attackPower >= 3) && (getStatValue(11) != 0 || guardFlags[1])) {
                graphics.setClip(50, 140, 40, 60);
                graphics.drawImage(backgroundImage3, -30, 80, 20);
                if (((actionType == 3) || (actionType == 6) || (actionType == 4)) && attackPower == 4) {
                    graphics.setClip(50, 135, 40, 50);
                    graphics.drawImage(frameImages[actionType - 1], -30, 135, 20);
                }
                if ((actionType == 1) || (actionType == 2) || (((actionType == 3) || (actionType == 6) || (actionType == 7) || (actionType == 4)) & (attackPower == 3))) {
                    if (frameCounter % 2 < 1) {
                        graphics.setClip(55, 150, 34, 20);
                        graphics.drawImage(borderImage, 55, 150 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + damageShown, 72, 156, 2, 1);
                    } else {
                        graphics.setClip(53, 152, 34, 20);
                        graphics.drawImage(borderImage, 53, 152 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + damageShown, 70, 158, 2, 1);
                    }
                }
            } else if (getStatValue(11) == 0 && !guardFlags[1] && (attackPower == 0 || fadeLevel != 2 || actionType == 21)
                    && (actionType != 3 && actionType != 6 && actionType != 7 || attackPower > 6 || attackPower < 5 || fadeLevel != 2)
                    && (actionType != 4 || attackPower > 6 || attackPower < 5 || getStatValue(11) == 0)
                    && (actionType != 15 || attackPower > 4 || attackPower < 1 || getStatValue(11) == 0)) {
                graphics.setClip(50, 140, 40, 60);
                graphics.drawImage(backgroundImage3, -70, 80, 20);
                if (actionType == 21 && fadeLevel == 2) {
                    switch (attackPower) {
                        case 1:
                            graphics.setClip(50, 135, 40, 50);
                            graphics.drawImage(frameImages[1], 50, 135, 20);
                            // This mirrors the first hero's revive, but only for action 21.
                            // Difficulty 1 gives 20% of getStatValue(15) by integer division, and
                            // every other difficulty gives the full value.
                            if (difficulty == 1) {
                                baseHealth[0] = getStatValue(15) * 20 / 100;
                            } else {
                                baseHealth[0] = getStatValue(15);
                            }
                            break;
                        case 2:
                            graphics.setClip(50, 135, 40, 50);
                            graphics.drawImage(frameImages[1], 50, 135, 20);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            graphics.setClip(50, 135, 40, 50);
                            graphics.drawImage(frameImages[1], 50, 135, 20);
                            break;
                        case 6:
                        case 7:
                            graphics.setClip(50, 135, 40, 50);
                            graphics.drawImage(frameImages[1], 50, 135, 20);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                graphics.setClip(50, 140, 40, 60);
                graphics.drawImage(backgroundImage3, 50, 80, 20);
                if (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (attackPower == 6 && fadeLevel == 2) || (actionType == 4) && (attackPower == 6)) {
                    graphics.setClip(50, 135, 40, 50);
                    graphics.drawImage(frameImages[actionType - 1], 50, 135, 20);
                } else if (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (attackPower == 5 && fadeLevel == 2) || (actionType == 4) && (attackPower == 5)) {
                    graphics.setClip(50, 135, 40, 50);
                    graphics.drawImage(frameImages[actionType - 1], 10, 135, 20);
                }
                if (actionType == 20 && attackPower > 0 && fadeLevel == 2 || actionType == 17 && attackPower >= 0 && attackPower <= 5 && fadeLevel == 2) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 25) + 1;
                        int randY = Math.abs(random.nextInt() % 38) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(50 + randX, 140 + randY, 13, 16);
                        graphics.drawImage(frameImages[0], (50 + randX) - (imageIndex * -13), 140 + randY, 20);
                    }
                }
                if (actionType == 15 && attackPower <= 4 && attackPower >= 1 && fadeLevel == 2) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 25) + 1;
                        int randY = Math.abs(random.nextInt() % 38) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(50 + randX, 140 + randY, 13, 16);
                        graphics.drawImage(frameImages[4], (50 + randX) - (imageIndex * -13), 140 + randY, 20);
                    }
                }
            }

            // first enemy
            if ((actionType == 1 || actionType == 2) && (attackPower == 2 || attackPower == 3) && activeSide == 2
                    || actionType >= 3 && actionType <= 7 && attackPower <= 6 && attackPower >= 4 && activeSide == 2) {
                // Enemy kinds come from the even slots of enemyAlive, used as row indices into
                // enemyPositions, so slot 0 must be a valid row whenever this enemy is drawn.
                // Shifting x left by one or two getSpriteHeight(...) widths selects the second or
                // third frame; no shift draws the first.
                setClipForSprite(55, 15 + getSpecialOffset(enemyPositions[enemyAlive[0]][0]), enemyPositions[enemyAlive[0]][0]);
                graphics.drawImage(auxImages[0], 55 - getSpriteHeight(enemyPositions[enemyAlive[0]][0]), 15 + getSpecialOffset(enemyPositions[enemyAlive[0]][0]), 20);
                if (actionType == 5) {
                    for (int i = 0; i < 3; ++i) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(55 + randX, 15 + randY, 13, 16);
                        graphics.drawImage(frameImages[4], (55 + randX) - (imageIndex * -13), 15 + randY, 20);
                    }
                }
            } else if (((actionType == 1) || (actionType == 2)) && (attackPower == 2 && fadeLevel == 3)
                    || (actionType == 14) && (attackPower <= 4 && attackPower >= 3) && (enemyAlive[1] != 0 || actedFlags[0])
                    || (((actionType == 13) || (actionType == 16)) && (attackPower <= 4 && attackPower >= 3 && fadeLevel == 3))) {
                setClipForSprite(55, 15 + getSpecialOffset(enemyPositions[enemyAlive[0]][0]), enemyPositions[enemyAlive[0]][0]);
                graphics.drawImage(auxImages[0], 55 - getSpriteHeight(enemyPositions[enemyAlive[0]][0]) * 2, 15 + getSpecialOffset(enemyPositions[enemyAlive[0]][0]), 20);
                if (((actionType == 14) || (actionType == 13) || (actionType == 16)) && attackPower == 4) {
                    graphics.setClip(60, 30, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], -20, 30, 20);
                } else if (frameCounter % 2 < 1) {
                    graphics.setClip(62, 38, 34, 20);
                    graphics.drawImage(borderImage, 62, 38 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 79, 44, 2, 1);
                } else {
                    graphics.setClip(60, 40, 34, 20);
                    graphics.drawImage(borderImage, 60, 40 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 77, 46, 2, 1);
                }
            } else if (enemyAlive[1] != 0 || actedFlags[0] || attackPower != 0 && fadeLevel == 3
                    || ((actionType == 5) || (actionType == 6)) && attackPower > 0 && enemyAlive[1] != 0
                    || actionType == 14 && attackPower <= 6 && attackPower >= 5 && (enemyAlive[1] != 0 || actedFlags[0])
                    || ((actionType == 13) || (actionType == 16)) && attackPower <= 6 && attackPower >= 5 && fadeLevel == 3) {
                // This enemy is drawn only while slot 1 is nonzero, actedFlags[0] holds it, or an
                // action targets it. Otherwise a beaten enemy is not drawn at all.
                setClipForSprite(55, 15 + getSpecialOffset(enemyPositions[enemyAlive[0]][0]), enemyPositions[enemyAlive[0]][0]);
                graphics.drawImage(auxImages[0], 55, 15 + getSpecialOffset(enemyPositions[enemyAlive[0]][0]), 20);
                if (actionType == 6 && attackPower > 0 && attackPower <= 3) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(55 + randX, 15 + randY, 13, 16);
                        graphics.drawImage(frameImages[0], (55 + randX) - (imageIndex * -13), 15 + randY, 20);
                    }
                }
                if (actionType == 5 && attackPower > 0 && attackPower <= 6) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(55 + randX, 15 + randY, 13, 16);
                        graphics.drawImage(frameImages[4], (55 + randX) - (imageIndex * -13), 15 + randY, 20);
                    }
                }
                if (actionType == 14 && attackPower == 5 || ((actionType == 13) || (actionType == 16)) && fadeLevel == 3 && attackPower == 5) {
                    graphics.setClip(60, 30, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], 20, 30, 20);
                }
                if (actionType == 14 && attackPower == 6 || ((actionType == 13) || (actionType == 16)) && fadeLevel == 3 && attackPower == 6) {
                    graphics.setClip(60, 30, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], 60, 30, 20);
                }
            }

            // third enemy
            if ((actionType == 1 || actionType == 2) && (attackPower == 2 || attackPower == 3) && activeSide == 4
                    || actionType >= 3 && actionType <= 7 && attackPower <= 6 && attackPower >= 4 && activeSide == 4) {
                // Enemies are drawn by rising y (15, 40, 65), so the third enemy at x 90 comes
                // before the second at x 120, and a lower sprite paints over a higher one where
                // they overlap. This one uses slots 4 and 5, actedFlags[2], activeSide 4 and
                // fadeLevel 5.
                setClipForSprite(90, 40 + getSpecialOffset(enemyPositions[enemyAlive[4]][0]), enemyPositions[enemyAlive[4]][0]);
                graphics.drawImage(auxImages[2], 90 - getSpriteHeight(enemyPositions[enemyAlive[4]][0]), 40 + getSpecialOffset(enemyPositions[enemyAlive[4]][0]), 20);
                if (actionType == 5) {
                    for (int i = 0; i < 3; ++i) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(90 + randX, 40 + randY, 13, 16);
                        graphics.drawImage(frameImages[4], (90 + randX) - (imageIndex * -13), 40 + randY, 20);
                    }
                }
            } else if (((actionType == 1) || (actionType == 2)) && (attackPower == 2 && fadeLevel == 5)
                    || (actionType == 14) && (attackPower <= 4 && attackPower >= 3) && (enemyAlive[5] != 0 || actedFlags[2])
                    || (((actionType == 13) || (actionType == 16)) && (attackPower <= 4 && attackPower >= 3 && fadeLevel == 5))) {
                setClipForSprite(90, 40 + getSpecialOffset(enemyPositions[enemyAlive[4]][0]), enemyPositions[enemyAlive[4]][0]);
                graphics.drawImage(auxImages[2], 90 - getSpriteHeight(enemyPositions[enemyAlive[4]][0]) * 2, 40 + getSpecialOffset(enemyPositions[enemyAlive[4]][0]), 20);
                if (((actionType == 13) || (actionType == 16) || (actionType == 14)) && attackPower == 4) {
                    graphics.setClip(95, 55, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], 15, 55, 20);
                } else if (actionType == 14) {
                    if (frameCounter % 2 < 1) {
                        graphics.setClip(95, 65, 34, 20);
                        graphics.drawImage(borderImage, 95, 65 + (actionType % 2) * -20, 20);
                        // Action 14 shows bonusValue on this enemy and partyValue on the second;
                        // the first enemy always shows damageShown.
                        drawText(graphics, "" + bonusValue, 112, 71, 2, 1);
                    } else {
                        graphics.setClip(93, 67, 34, 20);
                        graphics.drawImage(borderImage, 93, 67 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + bonusValue, 110, 73, 2, 1);
                    }
                } else if (frameCounter % 2 < 1) {
                    graphics.setClip(95, 65, 34, 20);
                    graphics.drawImage(borderImage, 95, 65 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 112, 71, 2, 1);
                } else {
                    graphics.setClip(93, 67, 34, 20);
                    graphics.drawImage(borderImage, 93, 67 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 110, 73, 2, 1);
                }
            } else if (enemyAlive[5] != 0 || actedFlags[2] || attackPower != 0 && fadeLevel == 5
                    || ((actionType == 5) || (actionType == 6)) && attackPower > 0 && enemyAlive[5] != 0
                    || actionType == 14 && attackPower <= 6 && attackPower >= 5 && (enemyAlive[5] != 0 || actedFlags[2])
                    || actionType == 13 && attackPower <= 6 && attackPower >= 5 && fadeLevel == 5) {
                setClipForSprite(90, 40 + getSpecialOffset(enemyPositions[enemyAlive[4]][0]), enemyPositions[enemyAlive[4]][0]);
                graphics.drawImage(auxImages[2], 90, 40 + getSpecialOffset(enemyPositions[enemyAlive[4]][0]), 20);
                if (actionType == 6 && attackPower > 0 && attackPower <= 3) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(90 + randX, 40 + randY, 13, 16);
                        graphics.drawImage(frameImages[0], (90 + randX) - (imageIndex * -13), 40 + randY, 20);
                    }
                }
                if (actionType == 5 && attackPower > 0 && attackPower <= 6) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(90 + randX, 40 + randY, 13, 16);
                        graphics.drawImage(frameImages[4], (90 + randX) - (imageIndex * -13), 40 + randY, 20);
                    }
                }
                if (actionType == 14 && attackPower == 5 || ((actionType == 13) || (actionType == 16)) && fadeLevel == 5 && attackPower == 5) {
                    graphics.setClip(95, 55, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], 55, 55, 20);
                }
                if (actionType == 14 && attackPower == 6 || ((actionType == 13) || (actionType == 16)) && fadeLevel == 5 && attackPower == 6) {
                    graphics.setClip(95, 55, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], 95, 55, 20);
                }
            }

            // second enemy
            if ((actionType == 1 || actionType == 2) && (attackPower == 2 || attackPower == 3) && activeSide == 3
                    || actionType >= 3 && actionType <= 7 && attackPower <= 6 && attackPower >= 4 && activeSide == 3) {
                // The second enemy uses slots 2 and 3, actedFlags[1], activeSide 3 and fadeLevel
                // 4.
                setClipForSprite(120, 65 + getSpecialOffset(enemyPositions[enemyAlive[2]][0]), enemyPositions[enemyAlive[2]][0]);
                graphics.drawImage(auxImages[1], 120 - getSpriteHeight(enemyPositions[enemyAlive[2]][0]), 65 + getSpecialOffset(enemyPositions[enemyAlive[2]][0]), 20);
                if (actionType == 5) {
                    for (int i = 0; i < 3; ++i) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(120 + randX, 65 + randY, 13, 16);
                        graphics.drawImage(frameImages[4], (120 + randX) - (imageIndex * -13), 65 + randY, 20);
                    }
                }
            } else if (((actionType == 1) || (actionType == 2)) && (attackPower == 2 && fadeLevel == 4)
                    || (actionType == 14) && (attackPower <= 4 && attackPower >= 3) && (enemyAlive[3] != 0 || actedFlags[1])
                    || (((actionType == 13) || (actionType == 16)) && (attackPower <= 4 && attackPower >= 3 && fadeLevel == 4))) {
                setClipForSprite(120, 65 + getSpecialOffset(enemyPositions[enemyAlive[2]][0]), enemyPositions[enemyAlive[2]][0]);
                graphics.drawImage(auxImages[1], 120 - getSpriteHeight(enemyPositions[enemyAlive[2]][0]) * 2, 65 + getSpecialOffset(enemyPositions[enemyAlive[2]][0]), 20);
                if (((actionType == 14) || (actionType == 13) || (actionType == 16)) && attackPower == 4) {
                    graphics.setClip(125, 80, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], 45, 80, 20);
                } else if (actionType == 14) {
                    if (frameCounter % 2 < 1) {
                        graphics.setClip(125, 90, 34, 20);
                        graphics.drawImage(borderImage, 125, 90 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + partyValue, 142, 96, 2, 1);
                    } else {
                        graphics.setClip(123, 92, 34, 20);
                        graphics.drawImage(borderImage, 123, 92 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + partyValue, 140, 98, 2, 1);
                    }
                } else if (frameCounter % 2 < 1) {
                    graphics.setClip(125, 90, 34, 20);
                    graphics.drawImage(borderImage, 125, 90 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 142, 96, 2, 1);
                } else {
                    graphics.setClip(123, 92, 34, 20);
                    graphics.drawImage(borderImage, 123, 92 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 140, 98, 2, 1);
                }
            } else if (enemyAlive[3] != 0 || actedFlags[1] || attackPower != 0 && fadeLevel == 4
                    || ((actionType == 5) || (actionType == 6)) && attackPower > 0 && enemyAlive[3] != 0
                    || actionType == 14 && attackPower <= 6 && attackPower >= 5 && (enemyAlive[3] != 0 || actedFlags[1])
                    || actionType == 13 && attackPower <= 6 && attackPower >= 5 && fadeLevel == 4) {
                setClipForSprite(120, 65 + getSpecialOffset(enemyPositions[enemyAlive[2]][0]), enemyPositions[enemyAlive[2]][0]);
                graphics.drawImage(auxImages[1], 120, 65 + getSpecialOffset(enemyPositions[enemyAlive[2]][0]), 20);
                if (actionType == 6 && attackPower > 0 && attackPower <= 3) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(120 + randX, 65 + randY, 13, 16);
                        graphics.drawImage(frameImages[0], (120 + randX) - (imageIndex * -13), 65 + randY, 20);
                    }
                }
                if (actionType == 5 && attackPower > 0 && attackPower <= 6) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(120 + randX, 65 + randY, 13, 16);
                        graphics.drawImage(frameImages[4], (120 + randX) - (imageIndex * -13), 65 + randY, 20);
                    }
                }
                if ((actionType == 14 && attackPower == 5) || (((actionType == 13) || (actionType == 16)) && (attackPower == 5 && fadeLevel == 4))) {
                    graphics.setClip(125, 80, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], 85, 80, 20);
                }
                if ((actionType == 14 && attackPower == 6) || (((actionType == 13) || (actionType == 16)) && (attackPower == 6 && fadeLevel == 4))) {
                    graphics.setClip(125, 80, 40, 50);
                    graphics.drawImage(frameImages[actionType - 11], 125, 80, 20);
                }
            }

            if (attackPower == 0 && (menuState == 0 || menuState == 1)) {
                // blinking cursor over the selected target
                if (cursorIndex2 == 1) {
                    // cursorIndex2 picks the target: 1 is the first enemy, 3 the third, 2 the
                    // second, 4 the first hero and 5 the second hero. The arrow bobs 2 pixels
                    // every 5 frames.
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(73, 3, 9, 9);
                        graphics.drawImage(cursorImage, 46, 3, 20);
                    } else {
                        graphics.setClip(73, 5, 9, 9);
                        graphics.drawImage(cursorImage, 46, 5, 20);
                    }
                } else if (cursorIndex2 == 3) {
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(110, 28, 9, 9);
                        graphics.drawImage(cursorImage, 83, 28, 20);
                    } else {
                        graphics.setClip(110, 30, 9, 9);
                        graphics.drawImage(cursorImage, 83, 30, 20);
                    }
                } else if (cursorIndex2 == 2) {
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(140, 55, 9, 9);
                        graphics.drawImage(cursorImage, 113, 55, 20);
                    } else {
                        graphics.setClip(140, 57, 9, 9);
                        graphics.drawImage(cursorImage, 113, 57, 20);
                    }
                } else if (cursorIndex2 == 4) {
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(23, 105, 9, 9);
                        graphics.drawImage(cursorImage, -4, 105, 20);
                    } else {
                        graphics.setClip(23, 103, 9, 9);
                        graphics.drawImage(cursorImage, -4, 103, 20);
                    }
                } else if (cursorIndex2 == 5) {
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(62, 127, 9, 9);
                        graphics.drawImage(cursorImage, 35, 127, 20);
                    } else {
                        graphics.setClip(62, 129, 9, 9);
                        graphics.drawImage(cursorImage, 35, 129, 20);
                    }
                }

                int currentTarget;
                // attackPower is always 0 inside this block, so the second hero's panel shows only
                // when menuState is 1 and activeSide is not 0. The reset below leaves activeSide
                // at -1 after each finished action.
                if (activeSide != 0 && (attackPower != 0 || menuState != 0)) {
                    currentTarget = 1;
                    drawText(graphics, "Hallie", 125, 148, 2, 0);
                } else {
                    currentTarget = 0;
                    drawText(graphics, "Maximus", 125, 148, 2, 0);
                }

                graphics.setClip(100, 140, 18, 20);
                graphics.drawImage(bgImage, 100 - currentTarget * 18, 140, 20);
                // The second hero's stat indices sit 10 above the first hero's, so 1 becomes 11, 5
                // becomes 15, and so on.
                drawText(graphics, getStatValue(1 + currentTarget * 10) + "/" + getStatValue(5 + currentTarget * 10), 102, 162, 2, 0);
                graphics.setClip(100, 173, 59, 6);
                graphics.drawImage(iconImage, 100, 173, 20);
                drawText(graphics, getStatValue(2 + currentTarget * 10) + "/" + getStatValue(6 + currentTarget * 10), 102, 181, 2, 0);
                graphics.setClip(100, 193, 59, 5);
                graphics.drawImage(iconImage, 100, 187, 20);

                if (activeSide != 0 && (attackPower != 0 || menuState != 0)) {
                    graphics.setClip(0, 0, 176, 208);

                    //health
                    graphics.setColor(240, 240, 240);
                    // The light bar covers the missing part, with width 57 - cur*100/max*57/100 in
                    // integer steps. For example, 30 of 55 gives 54%, so 30 pixels are filled and
                    // a 27-pixel cover starts at x 131. A max of 0 throws ArithmeticException, and
                    // cur above max gives a negative width, which draws nothing.
                    graphics.fillRect(101 + getStatValue(11) * 100 / getStatValue(15) * 57 / 100, 174, 57 - getStatValue(11) * 100 / getStatValue(15) * 57 / 100, 4);

                    //sp
                    graphics.fillRect(101 + getStatValue(12) * 100 / getStatValue(16) * 57 / 100, 194, 57 - getStatValue(12) * 100 / getStatValue(16) * 57 / 100, 3);
                } else {
                    graphics.setClip(0, 0, 176, 208);

                    //health
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(101 + getStatValue(1) * 100 / getStatValue(5) * 57 / 100, 174, 57 - getStatValue(1) * 100 / getStatValue(5) * 57 / 100, 4);

                    // sp
                    graphics.fillRect(101 + getStatValue(2) * 100 / getStatValue(6) * 57 / 100, 194, 57 - getStatValue(2) * 100 / getStatValue(6) * 57 / 100, 3);
                }

                if ((attackPower == 0) && (menuState == 0 || menuState == 1)) {
                    // While gold2 is below 10, the four command icons move one slot round the
                    // diamond. Direction 0 moves left to bottom, top to left, right to top and
                    // bottom to right; direction 1 moves the other way. Each lands at gold2 10 on
                    // the icon its slot shows at rest. For example, with itemScroll 1 in direction
                    // 0, icon 1 starts at (65,90) and ends at (75,100).
                    if (gold2 < 10) {
                        if (shakeDirection == 0) {
                            graphics.setClip(65 + gold2, 90 + gold2, 20, 20);
                            graphics.drawImage(cursorImage2, 65 + gold2 - (((itemScroll + 3) % 4 + 1) % 4) * 20, 90 + gold2, 20);

                            graphics.setClip(75 - gold2, 80 + gold2, 20, 20);
                            graphics.drawImage(cursorImage2, 75 - gold2 - (((itemScroll + 2) % 4 + 1) % 4) * 20, 80 + gold2, 20);

                            graphics.setClip(85 - gold2, 90 - gold2, 20, 20);
                            graphics.drawImage(cursorImage2, 85 - gold2 - (((itemScroll + 1) % 4 + 1) % 4) * 20, 90 - gold2, 20);

                            graphics.setClip(75 + gold2, 100 - gold2, 20, 20);
                            graphics.drawImage(cursorImage2, 75 + gold2 - (((itemScroll + 0) % 4 + 1) % 4) * 20, 100 - gold2, 20);
                        } else {
                            graphics.setClip(65 + gold2, 90 - gold2, 20, 20);
                            graphics.drawImage(cursorImage2, 65 + gold2 - (((itemScroll + 3) % 4 + 3) % 4) * 20, 90 - gold2, 20);

                            graphics.setClip(75 + gold2, 80 + gold2, 20, 20);
                            graphics.drawImage(cursorImage2, 75 + gold2 - (((itemScroll + 2) % 4 + 3) % 4) * 20, 80 + gold2, 20);

                            graphics.setClip(85 - gold2, 90 + gold2, 20, 20);
                            graphics.drawImage(cursorImage2, 85 - gold2 - (((itemScroll + 1) % 4 + 3) % 4) * 20, 90 + gold2, 20);

                            graphics.setClip(75 - gold2, 100 - gold2, 20, 20);
                            graphics.drawImage(cursorImage2, 75 - gold2 - (((itemScroll + 0) % 4 + 3) % 4) * 20, 100 - gold2, 20);
                        }
                    } else {

                        // At rest the bottom slot shows icon itemScroll, the right slot
                        // itemScroll+1, the top +2 and the left +3. Each is taken mod 4 as a
                        // 20-pixel column of cursorImage2.
                        graphics.setClip(75, 80, 20, 20);
                        graphics.drawImage(cursorImage2, 75 - ((itemScroll + 2) % 4) * 20, 80, 20);

                        graphics.setClip(65, 90, 20, 20);
                        graphics.drawImage(cursorImage2, 65 - ((itemScroll + 3) % 4) * 20, 90, 20);

                        graphics.setClip(85, 90, 20, 20);
                        graphics.drawImage(cursorImage2, 85 - ((itemScroll + 1) % 4) * 20, 90, 20);
                        graphics.setClip(75, 100, 20, 20);
                        graphics.drawImage(cursorImage2, 75 - ((itemScroll + 0) % 4) * 20, 100, 20);
                    }

                    // Any itemScroll other than 0, 1 or 2 is labelled Run.
                    if (itemScroll == 0) {
                        drawText(graphics, "Attack", 85, 122, 2, 1);
                    } else if (itemScroll == 1) {
                        drawText(graphics, "Special", 85, 122, 2, 1);
                    } else if (itemScroll == 2) {
                        drawText(graphics, "Item", 85, 122, 2, 1);
                    } else {
                        drawText(graphics, "Run", 85, 122, 2, 1);
                    }
                }
            }

            // This clears the per-action state once no action is running. It comes after every
            // block above has read these values.
            if (attackPower == 0) {
                actionType = -1;
                fadeLevel = -1;
                activeSide = -1;
                actedFlags[0] = actedFlags[1] = actedFlags[2] = false;
                guardFlags[0] = guardFlags[1] = false;
            }
        } else {
            // The message box is three nested rectangles: a 1-pixel light edge, a 1-pixel dark
            // edge, then the fill. inputMode 1 and 3 share one message, and 2 shows the other.
            graphics.setClip(0, 0, 176, 208);
            drawBackdrop();
            if (inputMode >= 1 && inputMode <= 3) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(30, 70, 116, 60);

                graphics.setColor(111, 96, 73);
                graphics.fillRect(31, 71, 114, 58);

                graphics.setColor(189, 169, 140);
                graphics.fillRect(32, 72, 112, 56);

                if (inputMode == 1 || inputMode == 3) {
                    drawText(graphics, "No One Need", 88, 89, 2, 1);
                    drawText(graphics, "To be revive", 88, 102, 2, 1);
                } else {
                    drawText(graphics, "Not Enough Mana", 88, 94, 2, 1);
                }
            }
        }
    }
}
