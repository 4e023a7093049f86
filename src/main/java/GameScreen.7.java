import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    public MainMidlet midlet;

    public static boolean loaded = false;
    public SaveData playerData;
    public static TileMap gameData;
    public static byte[] salamanderMoves = new byte[10];
    public static MovingSprite viewport;
    public static Image redVitality;
    public static Image blueVitality;
    public static Image yellowVitality;
    public static Image grayVitality;
    public static String[] dialogLines;
    public int cursorX;
    public static int frameCounter;
    public int cursorIndex;
    public static int lastScreen;
    public static int gold;
    public static int progress;
    public static int dialogTimer;
    public static int battleType;
    public static int stage;
    public static int savedX;
    public static int savedY;
    public static int inputMode;
    public static int difficulty;
    public static int animationTick;
    public static int animStep;
    public static int nextState;
    public static boolean battleOver;
    public static boolean inBattle;
    public static boolean dialogHasChoice;
    public static boolean needsRedraw;
    public static boolean actionPending;
    public static int[] baseValuesA;
    public static int[] baseHealth;
    public static int[] itemCounts;
    public static int[] enemyCounts;
    public int stepSize = 4;
    public int menuSpacing = 8;
    public boolean busy;

    /**
     * Dispatches one key event. eventType 3 handles soft keys, dialog choices and warps. Movement
     * keys use eventType 1 or 2, and any other value moves by stepSize. Nothing is handled after
     * battleOver is set.
     */
    private void handleKey(int keyCode, int eventType) {
        if (!battleOver) {
            // A negative frameCounter drops every key event.
            if (frameCounter < 0) {
                return;
            }

            int gameAction = this.getGameAction(keyCode);
            int facing = viewport.facing;
            if (eventType == 3) {
                // On a Nokia FullCanvas, -6 is the left soft key and -7 is the right soft key.
                if (keyCode == -6 && !dialogHasChoice && !inBattle) {
                    inputMode = 1;
                    difficulty = 0;
                    lastScreen = 0;
                    repaint();
                    serviceRepaints();
                } else if (keyCode == -7 && (!inBattle || dialogHasChoice)) {
                    dialogHasChoice = false;
                    inBattle = false;
                    needsRedraw = true;
                    nextState = 2;
                    repaint();
                    serviceRepaints();
                } else if (keyCode == -6 && dialogHasChoice) {
                    // Names are matched with ==, so a branch fires only when dialogLines[0] holds
                    // the very same string constant, not an equal string built at runtime.
                    if (dialogLines[0] == "Shady Dealer" || dialogLines[0] == "Lost Trader") {
                        lastScreen = 0;
                        cursorIndex = 0;
                        cursorX = 9;
                        difficulty = 20;
                        inputMode = 2;
                        this.busy = true;
                        repaint();
                        serviceRepaints();
                    } else if (dialogLines[0] == "Gweneya" || dialogLines[0] == "Kelnath" || dialogLines[0] == "Nathaniel" || dialogLines[0] == "Rochan") {
                        inputMode = 1;
                        difficulty = 0;
                        lastScreen = 0;
                        this.busy = true;
                        repaint();
                        serviceRepaints();
                    }
                }

                // Game action 8 is Canvas.FIRE. A press moves the player only when they stand
                // exactly on a listed entry point.
                if ((keyCode == '5' || gameAction == 8) && !inBattle && stage == 5) {
                    // warp points of stage 5: each entry position leads to a fixed exit position
                    if (viewport.x == 16 && viewport.y == 438) {
                        viewport.x = 112;
                        viewport.y = 150;
                    } else if (viewport.x == 128 && viewport.y == 358) {
                        viewport.x = 304;
                        viewport.y = 278;
                    } else if (viewport.x == 16 && viewport.y == 214) {
                        viewport.x = 304;
                        viewport.y = 86;
                    } else if (viewport.x == 16 && viewport.y == 102) {
                        viewport.x = 448;
                        viewport.y = 70;
                    } else if (viewport.x == 80 && viewport.y == 182) {
                        viewport.x = 240;
                        viewport.y = 310;
                    } else if (viewport.x == 112 && viewport.y == 150) {
                        viewport.x = 256;
                        viewport.y = 134;
                    } else if (viewport.x == 208 && viewport.y == 198) {
                        viewport.x = 96;
                        viewport.y = 38;
                    } else if (viewport.x == 192 && viewport.y == 102) {
                        viewport.x = 368;
                        viewport.y = 166;
                    } else if (viewport.x == 320 && viewport.y == 438) {
                        viewport.x = 384;
                        viewport.y = 310;
                    } else if (viewport.x == 352 && viewport.y == 422) {
                        viewport.x = 448;
                        viewport.y = 246;
                    } else if (viewport.x == 240 && viewport.y == 310) {
                        viewport.x = 80;
                        viewport.y = 182;
                    } else if (viewport.x == 304 && viewport.y == 278) {
                        viewport.x = 176;
                        viewport.y = 342;
                    } else if (viewport.x == 320 && viewport.y == 246) {
                        viewport.x = 384;
                        viewport.y = 358;
                    } else if (viewport.x == 384 && viewport.y == 310) {
                        viewport.x = 320;
                        viewport.y = 438;
                    } else if (viewport.x == 416 && viewport.y == 214) {
                        viewport.x = 16;
                        viewport.y = 102;
                    } else if (viewport.x == 384 && viewport.y == 358) {
                        viewport.x = 128;
                        viewport.y = 358;
                    } else if (viewport.x == 448 && viewport.y == 246) {
                        viewport.x = 16;
                        viewport.y = 214;
                    } else if (viewport.x == 368 && viewport.y == 166) {
                        viewport.x = 320;
                        viewport.y = 246;
                    } else if (viewport.x == 448 && viewport.y == 166) {
                        viewport.x = 352;
                        viewport.y = 422;
                    } else if (viewport.x == 448 && viewport.y == 70) {
                        viewport.x = 240;
                        viewport.y = 22;
                    } else if (viewport.x == 336 && viewport.y == 38) {
                        viewport.x = 256;
                        viewport.y = 166;
                    } else if (viewport.x == 304 && viewport.y == 86) {
                        viewport.x = 448;
                        viewport.y = 166;
                    } else if (viewport.x == 240 && viewport.y == 22) {
                        viewport.x = 192;
                        viewport.y = 102;
                    } else if (viewport.x == 96 && viewport.y == 38) {
                        viewport.x = 16;
                        viewport.y = 438;
                    } else if (viewport.x == 176 && viewport.y == 342) {
                        viewport.x = 448;
                        viewport.y = 166;
                    } else if (viewport.x == 256 && viewport.y == 166) {
                        viewport.x = 336;
                        viewport.y = 38;
                    } else if (viewport.x == 256 && viewport.y == 134) {
                        viewport.x = 416;
                        viewport.y = 214;
                    }

                    // A redraw is requested even when the position matched no entry.
                    needsRedraw = true;
                    nextState = 2;
                    repaint();
                    serviceRepaints();
                }
            }

            // Any event type with fire or the left soft key lands here during a battle dialog.
            // Only eventType 3 acts on it, but every event resets dialogTimer.
            if ((keyCode == -6 || gameAction == 8 || keyCode == '5') && !dialogHasChoice && inBattle) {
                if (eventType == 3) {
                    // These five names set battleType 1. The names in the next test set 4 for "  "
                    // and 3 for the others.
                    if (dialogLines[0] != "Dread Lord" && dialogLines[0] != "Draka" && dialogLines[0] != "Cazaf" && dialogLines[0] != "Mabgul" && dialogLines[0] != "Xylus") {
                        if (dialogLines[0] == "  " || dialogLines[0] == "Beastmen" || dialogLines[0] == "Gargoyle Stone") {
                            if (dialogLines[0] == "  ") {
                                battleType = 4;
                            } else {
                                battleType = 3;
                            }

                            // The position and the stage 7 tiles are captured before
                            // startRequest(91). This block is repeated in the else branch, and the
                            // two copies must stay the same.
                            savedX = viewport.x;
                            savedY = viewport.y;
                            actionPending = true;
                            if (stage == 7) {
                                // keep a copy of selected stage 7 tiles
                                salamanderMoves[0] = gameData.tileIds[23][24];
                                salamanderMoves[1] = gameData.tileIds[26][26];
                                salamanderMoves[2] = gameData.tileIds[20][18];
                                salamanderMoves[3] = gameData.tileIds[12][19];
                                salamanderMoves[4] = gameData.tileIds[23][28];
                                salamanderMoves[5] = gameData.tileIds[17][15];
                                salamanderMoves[6] = gameData.tileIds[12][11];
                                salamanderMoves[7] = gameData.tileIds[13][4];
                                salamanderMoves[8] = gameData.tileIds[12][15];
                                salamanderMoves[9] = gameData.tileIds[5][27];
                            }

                            this.startRequest(91);
                        } else if (dialogLines[0] == "Dallewen") {
                            // This runs only at progress 28 and raises it to 29, so tile [5][1] is
                            // cleared once.
                            if (progress == 28) {
                                ++progress;
                                gameData.tileIds[5][1] = 0;
                            }
                        } else if (dialogLines[0] == "     ") {
                            // Order matters here. The old database is deleted first, the record is
                            // then written with progress 31, and only afterwards is the in-memory
                            // progress set to -1. The stored value therefore differs from the
                            // running one.
                            SaveData.deleteDatabase();
                            progress = 31;
                            SaveData.saveGameData(baseValuesA, baseHealth, itemCounts, gold, progress, stage, enemyCounts, animationTick);
                            progress = -1;
                            this.startRequest(90);
                        }
                    } else {
                        battleType = 1;
                        savedX = viewport.x;
                        savedY = viewport.y;
                        actionPending = true;
                        if (stage == 7) {
                            salamanderMoves[0] = gameData.tileIds[23][24];
                            salamanderMoves[1] = gameData.tileIds[26][26];
                            salamanderMoves[2] = gameData.tileIds[20][18];
                            salamanderMoves[3] = gameData.tileIds[12][19];
                            salamanderMoves[4] = gameData.tileIds[23][28];
                            salamanderMoves[5] = gameData.tileIds[17][15];
                            salamanderMoves[6] = gameData.tileIds[12][11];
                            salamanderMoves[7] = gameData.tileIds[13][4];
                            salamanderMoves[8] = gameData.tileIds[12][15];
                            salamanderMoves[9] = gameData.tileIds[5][27];
                        }

                        this.startRequest(91);
                    }

                    // Both flags are cleared after any eventType 3 confirmation, including names
                    // that matched no branch.
                    dialogHasChoice = false;
                    inBattle = false;
                }

                needsRedraw = true;
                nextState = 2;
                dialogTimer = 0;
                repaint();
                serviceRepaints();
            } else if ((gameAction == 2 || keyCode == '4' || gameAction == 5 || keyCode == '6' || gameAction == 1 || keyCode == '2' || gameAction == 6 || keyCode == '8') && !inBattle) {
                // moveRequested is updated even when rollEvent() blocks the step below.
                if (eventType == 2) {
                    viewport.moveRequested = true;
                } else {
                    viewport.moveRequested = false;
                }

                // Movement and speed change only when rollEvent() returns 2.
                if (this.rollEvent() == 2) {
                    if (gameAction == 2 || keyCode == '4') {
                        if (eventType == 1) {
                            // With eventType 1 the step is menuSpacing (8 by default). Otherwise
                            // it is stepSize (4 by default).
                            viewport.move(-this.menuSpacing, 0);
                        } else {
                            viewport.move(-this.stepSize, 0);
                        }

                        // Facing values come in pairs per direction: 0/1 left, 4/5 right, 2/3 up
                        // and 6/7 down. A value already in the pair is kept, and anything else
                        // resets it to the pair's first value.
                        if (facing != 0 && facing != 1) {
                            viewport.facing = 0;
                        }
                    } else if (gameAction == 5 || keyCode == '6') {
                        if (eventType == 1) {
                            viewport.move(this.menuSpacing, 0);
                        } else {
                            viewport.move(this.stepSize, 0);
                        }

                        if (facing != 4 && facing != 5) {
                            viewport.facing = 4;
                        }
                    } else if (gameAction == 1 || keyCode == '2') {
                        if (eventType == 1) {
                            viewport.move(0, -this.menuSpacing);
                        } else {
                            viewport.move(0, -this.stepSize);
                        }

                        if (facing != 2 && facing != 3) {
                            viewport.facing = 2;
                        }
                    } else if (gameAction == 6 || keyCode == '8') {
                        if (eventType == 1) {
                            viewport.move(0, this.menuSpacing);
                        } else {
                            viewport.move(0, this.stepSize);
                        }

                        if (facing != 6 && facing != 7) {
                            viewport.facing = 6;
                        }
                    }

                    // Speed follows the same event split as the step size: 1 for eventType 1 and 2
                    // otherwise.
                    if (eventType == 1) {
                        viewport.speed = 1;
                    } else {
                        viewport.speed = 2;
                    }
                }
            }

        }
    }
}
