import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. Most game state is static, so it is shared by every instance and
 * survives a new screen being created.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    public MainMidlet midlet;
    public SaveData playerData;
    public static TileMap gameData;
    public static boolean running = true;
    /**
     * Set once the stage 7 tiles have been captured into tileBuffer.
     */
    public static boolean loaded = false;
    /**
     * Ten entries, one per stage 7 cell captured in initLevel.
     */
    public static byte[] tileBuffer = new byte[10];
    public static MovingSprite viewport;
    public static Image bannerImage;
    public static Image bgImage;
    public static Image backgroundImage2;
    public static Image cursorImage;
    public static Image iconImage;
    public static int frameCounter;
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
    public static int holdTime;
    public static int frameDelay;
    public static boolean battleOver;
    public static boolean inBattle;
    public static boolean dialogHasChoice;
    public static boolean needsRedraw;
    public static boolean gameOver;
    public static boolean actionPending;
    public static int[] baseValuesA;
    public static int[] baseHealth;
    public static int[] itemCounts;
    public static int[] enemyCounts;
    public int frameIndex;
    public boolean busy;

    /**
     * Rebuilds the current stage. progress -1 loads the save, -2 starts a new game, and any other
     * value keeps progress and picks an entry point from stage. It then loads images, configures
     * the map and applies the tile changes that follow from progress.
     */
    private void initLevel() {
        frameDelay = 0;
        battleType = 2;
        frameIndex = 0;
        cursorImage = loadImage(50342);
        inputMode = 0;
        difficulty = 0;
        holdTime = 0;
        dialogTimer = 0;
        needsRedraw = true;
        dialogHasChoice = false;
        gameOver = false;
        inBattle = false;
        // Copies the last stored position into the viewport, so the side tests in the stage switch
        // below read where the previous map was left, not where the view currently is.
        viewport.viewX = savedX;
        viewport.viewY = savedY;
        if (progress == -1) {
            // Continue from the saved game
            playerData.playerStats = null;
            // Always true, because the line above clears the array; so loadGameData runs on every
            // continue and never reuses stats already in memory.
            if (playerData.playerStats == null) {
                playerData.loadGameData();
            }
            // playerStats layout: 0–3 baseValuesA, 4–7 baseHealth, 8 gold, 9–17 the nine item
            // counts, 18 progress, 19 stage, 20–27 enemyCounts, 29 animationTick. Index 28 is not
            // read here, so the array needs at least 30 entries.
            baseValuesA = new int[]{playerData.playerStats[0], playerData.playerStats[1], playerData.playerStats[2], playerData.playerStats[3]};
            baseHealth = new int[]{playerData.playerStats[4], playerData.playerStats[5], playerData.playerStats[6], playerData.playerStats[7]};
            gold = playerData.playerStats[8];
            itemCounts = new int[]{playerData.playerStats[9], playerData.playerStats[10], playerData.playerStats[11], playerData.playerStats[12], playerData.playerStats[13], playerData.playerStats[14], playerData.playerStats[15], playerData.playerStats[16], playerData.playerStats[17]};
            progress = playerData.playerStats[18];
            stage = playerData.playerStats[19];
            enemyCounts = new int[]{playerData.playerStats[20], playerData.playerStats[21], playerData.playerStats[22], playerData.playerStats[23], playerData.playerStats[24], playerData.playerStats[25], playerData.playerStats[26], playerData.playerStats[27]};
            animationTick = playerData.playerStats[29];
            // Dropped once copied into the fields above.
            playerData.playerStats = null;
            // Only stages 1, 3, 5 and 6 get a fixed restart point. For any other saved stage the
            // position already in savedX/savedY is kept, and viewMode is left unchanged.
            if (stage == 1) {
                savedX = 64;
                savedY = 154;
                viewport.viewMode = 6;
            } else if (stage == 3) {
                savedX = 528;
                savedY = 534;
                viewport.viewMode = 6;
            } else if (stage == 5) {
                savedX = 432;
                savedY = 38;
                viewport.viewMode = 6;
            } else if (stage == 6) {
                savedX = 256;
                savedY = 502;
                viewport.viewMode = 6;
            }
        } else if (progress == -2) {
            // New game defaults
            progress = 1;
            stage = 1;
            gold = 50;
            baseValuesA = new int[]{31, 10, 0, 1};
            baseHealth = new int[]{15, 31, 0, 1};
            itemCounts = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0};
            enemyCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
            animationTick = 0;
            savedX = 32;
            savedY = 26;
            viewport.viewMode = 6;
        } else if (!actionPending) {
            // Entry point depends on which side of the previous map was left
            switch(stage) {
                case 1:
                    viewport.viewMode = 6;
                    savedX = 144;
                    savedY = 10;
                    break;
                case 2:
                    savedX = 48;
                    // The previous viewY picks the entry. Below 200 gives savedY 438 with viewMode
                    // 2; otherwise savedY is 10 with viewMode 6. savedX is 48 either way.
                    if (viewport.viewY < 200) {
                        viewport.viewMode = 2;
                        savedY = 438;
                    } else {
                        viewport.viewMode = 6;
                        savedY = 10;
                    }
                    break;
                case 3:
                    if (viewport.viewY < 100) {
                        viewport.viewMode = 2;
                        savedX = 48;
                        savedY = 762;
                    } else {
                        viewport.viewMode = 6;
                        savedY = 10;
                        // Both conditions are needed for the x of 16. Any other position from the
                        // lower side enters at x 752.
                        if (viewport.viewY > 200 && viewport.viewX < 50) {
                            savedX = 16;
                        } else {
                            savedX = 752;
                        }
                    }
                    break;
                case 4:
                    if (viewport.viewY < 100) {
                        viewport.viewMode = 2;
                        savedX = 32;
                        savedY = 438;
                    } else {
                        viewport.viewMode = 6;
                        savedX = 432;
                        savedY = 10;
                    }
                    break;
                case 5:
                    if (viewport.viewY < 100) {
                        viewport.viewMode = 2;
                        savedX = 160;
                        savedY = 438;
                    } else {
                        viewport.viewMode = 6;
                        savedX = 32;
                        savedY = 10;
                    }
                    break;
                case 6:
                    // A previous viewY of exactly 100 matches neither of the first two tests and
                    // lands in the last branch, whatever viewX is.
                    if (viewport.viewY > 100) {
                        viewport.viewMode = 6;
                        savedX = 240;
                        savedY = 6;
                    } else if (viewport.viewY < 100 && viewport.viewX > 256) {
                        viewport.viewMode = 2;
                        savedX = 208;
                        savedY = 518;
                    } else {
                        viewport.viewMode = 2;
                        savedX = 272;
                        savedY = 518;
                    }
                    break;
                case 7:
                    // Clearing loaded here makes the stage 7 tiles get recaptured from the freshly
                    // loaded map on this kind of entry. Continue, new game and the actionPending
                    // path keep the buffer from an earlier entry.
                    loaded = false;
                    viewport.viewMode = 2;
                    savedX = 192;
                    savedY = 438;
            }
        } else {
            // With actionPending set, savedX/savedY keep their values and only the viewport is
            // moved to the origin before setViewport repositions it.
            viewport.moveTo(0, 0);
        }

        // Any failure while loading is swallowed. An image not yet reassigned keeps its previous
        // value, and bgImage is not loaded if the first call throws.
        try {
            // Stays 0 when stage is outside 1–7.
            int imageCode = 0;
            if (stage == 1) {
                imageCode = 33050;
            } else if (stage == 2) {
                imageCode = 31656;
            } else if (stage == 3) {
                imageCode = 30069;
            } else if (stage == 4) {
                imageCode = 28414;
            } else if (stage == 5) {
                imageCode = 27072;
            } else if (stage == 6) {
                imageCode = 24056;
            } else if (stage == 7) {
                imageCode = 22552;
            }

            backgroundImage2 = loadImage(imageCode);
            bgImage = loadImage(2151);
        } catch (Exception ignored) {
        }

        // Placed after every branch, so the viewport always ends at the final savedX/savedY,
        // whichever path set them.
        viewport.setViewport(savedX, savedY);
        // Cleared here so the next call takes the stage-transition path unless it is set again.
        actionPending = false;
        battleOver = false;
        frameCounter = 0;
        byte[] baseTiles;
        byte[] extraTiles;
        byte extraValue;
        int extraIndex;
        // Each branch fills all but the last slot of extraTiles. The final else also covers stage
        // 7 and any stage outside 1–6.
        if (stage == 1) {
            baseTiles = new byte[]{0, 3, 4};
            extraTiles = new byte[5];
            extraTiles[0] = 5;
            extraTiles[1] = 6;
            extraTiles[2] = 7;
            extraTiles[3] = 3;
            extraIndex = 4;
            extraValue = 4;
        } else if (stage == 2) {
            baseTiles = new byte[]{0, 1, 4, 9, 10};
            extraTiles = new byte[7];
            extraTiles[0] = 2;
            extraTiles[1] = 3;
            extraTiles[2] = 6;
            extraTiles[3] = 7;
            extraTiles[4] = 8;
            extraTiles[5] = 9;
            extraIndex = 6;
            extraValue = 10;
        } else if (stage == 3) {
            baseTiles = new byte[]{0, 9, 10};
            extraTiles = new byte[7];
            extraTiles[0] = 2;
            extraTiles[1] = 4;
            extraTiles[2] = 6;
            extraTiles[3] = 7;
            extraTiles[4] = 8;
            extraTiles[5] = 9;
            extraIndex = 6;
            extraValue = 10;
        } else if (stage == 4) {
            baseTiles = new byte[]{0, 2, 9};
            extraTiles = new byte[6];
            extraTiles[0] = 2;
            extraTiles[1] = 5;
            extraTiles[2] = 6;
            extraTiles[3] = 7;
            extraTiles[4] = 8;
            extraIndex = 5;
            extraValue = 9;
        } else if (stage == 5) {
            baseTiles = new byte[]{0, 3, 8, 9};
            extraTiles = new byte[4];
            extraTiles[0] = 6;
            extraTiles[1] = 7;
            extraTiles[2] = 8;
            extraIndex = 3;
            extraValue = 9;
        } else if (stage == 6) {
            baseTiles = new byte[]{0, 9, 10, 11, 13};
            extraTiles = new byte[7];
            extraTiles[0] = 5;
            extraTiles[1] = 6;
            extraTiles[2] = 8;
            extraTiles[3] = 10;
            extraTiles[4] = 13;
            extraTiles[5] = 14;
            extraIndex = 6;
            extraValue = 15;
        } else {
            baseTiles = new byte[]{0, 10};
            extraTiles = new byte[5];
            extraTiles[0] = 4;
            extraTiles[1] = 5;
            extraTiles[2] = 8;
            extraTiles[3] = 9;
            extraIndex = 4;
            extraValue = 10;
        }

        // extraIndex is always extraTiles.length - 1, so this fills the single slot each branch
        // leaves empty. For stage 1 that is index 4 of 5, set to 4.
        extraTiles[extraIndex] = extraValue;
        byte[][] levelData = loadLevel(stage);
        // Only the second argument differs between stages. For a stage outside 1–7 configure is
        // not called, and gameData keeps its previous map while levelData is unused.
        if (stage == 1 || stage == 2 || stage == 3) {
            gameData.configure(backgroundImage2, 11, 1, null, 0, 0, 16, 16, levelData, baseTiles, extraTiles, (byte[][])null, 50, 176, 208);
        } else if (stage == 4 || stage == 5) {
            gameData.configure(backgroundImage2, 10, 1, null, 0, 0, 16, 16, levelData, baseTiles, extraTiles, (byte[][])null, 50, 176, 208);
        } else if (stage == 6) {
            gameData.configure(backgroundImage2, 18, 1, null, 0, 0, 16, 16, levelData, baseTiles, extraTiles, (byte[][])null, 50, 176, 208);
        } else if (stage == 7) {
            gameData.configure(backgroundImage2, 12, 1, null, 0, 0, 16, 16, levelData, baseTiles, extraTiles, (byte[][])null, 50, 176, 208);
        }

        // Stage 7 tiles are captured once and restored on every later entry
        if (!loaded && stage == 7) {
            tileBuffer[0] = gameData.tileIds[23][24];
            tileBuffer[1] = gameData.tileIds[26][26];
            tileBuffer[2] = gameData.tileIds[20][18];
            tileBuffer[3] = gameData.tileIds[12][19];
            tileBuffer[4] = gameData.tileIds[23][28];
            tileBuffer[5] = gameData.tileIds[17][15];
            tileBuffer[6] = gameData.tileIds[12][11];
            tileBuffer[7] = gameData.tileIds[13][4];
            tileBuffer[8] = gameData.tileIds[12][15];
            tileBuffer[9] = gameData.tileIds[5][27];
            loaded = true;
        }

        // Apply map changes unlocked by story progress
        if (stage == 1) {
            if (progress >= 2) {
                gameData.tileIds[1][9] = 0;
                gameData.tileIds[1][10] = 0;
            }
        } else if (stage == 2) {
            if (progress >= 4) {
                gameData.tileIds[3][3] = 4;
                if (progress >= 5) {
                    gameData.tileIds[1][3] = 0;
                }
            }
        } else if (stage == 3) {
            if (progress >= 22) {
                gameData.tileIds[4][25] = 0;
                if (progress >= 30) {
                    gameData.tileIds[2][47] = 0;
                }
            }
        } else if (stage == 4) {
            if (progress >= 23) {
                gameData.tileIds[23][7] = 0;
                gameData.tileIds[23][6] = 0;
                if (progress >= 24) {
                    gameData.tileIds[27][19] = 0;
                    gameData.tileIds[28][19] = 0;
                    gameData.tileIds[26][11] = 0;
                    if (progress >= 25) {
                        gameData.tileIds[20][9] = 0;
                        gameData.tileIds[20][10] = 0;
                        gameData.tileIds[21][28] = 0;
                        if (progress >= 26) {
                            gameData.tileIds[8][12] = 0;
                            gameData.tileIds[13][6] = 0;
                            if (progress >= 27) {
                                gameData.tileIds[4][12] = 0;
                                gameData.tileIds[5][12] = 0;
                                gameData.tileIds[10][18] = 0;
                                if (progress >= 28) {
                                    gameData.tileIds[3][8] = 0;
                                    if (progress >= 29) {
                                        gameData.tileIds[5][1] = 0;
                                        if (progress >= 30) {
                                            gameData.tileIds[1][27] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (stage == 5) {
            if (progress >= 31) {
                gameData.tileIds[2][6] = 0;
            }
        } else if (stage == 6) {
            if (progress >= 31) {
                // Stage 5 and stage 6 both begin changing at progress 31.
                gameData.tileIds[32][13] = 11;
                gameData.tileIds[32][17] = 11;
                gameData.tileIds[30][13] = 15;
                gameData.tileIds[30][17] = 15;
                if (progress >= 32) {
                    gameData.tileIds[24][22] = 5;
                    if (progress >= 33) {
                        gameData.tileIds[24][22] = 0;
                        if (progress >= 34) {
                            gameData.tileIds[24][26] = 5;
                            if (progress >= 35) {
                                gameData.tileIds[24][26] = 0;
                                if (progress >= 36) {
                                    gameData.tileIds[13][20] = 5;
                                    if (progress >= 37) {
                                        gameData.tileIds[13][20] = 0;
                                        gameData.tileIds[1][19] = 5;
                                        if (progress >= 38) {
                                            gameData.tileIds[1][19] = 0;
                                            gameData.tileIds[24][7] = 5;
                                            if (progress >= 39) {
                                                gameData.tileIds[24][7] = 0;
                                                if (progress >= 40) {
                                                    gameData.tileIds[13][27] = 5;
                                                    if (progress >= 41) {
                                                        gameData.tileIds[13][27] = 0;
                                                        if (progress >= 42) {
                                                            gameData.tileIds[24][15] = 5;
                                                            if (progress >= 43) {
                                                                gameData.tileIds[24][15] = 0;
                                                                gameData.tileIds[4][15] = 5;
                                                                if (progress >= 44) {
                                                                    gameData.tileIds[4][15] = 0;
                                                                    if (progress >= 45) {
                                                                        gameData.tileIds[1][15] = 0;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (stage == 7) {
            if (progress >= 46) {
                gameData.tileIds[6][4] = 11;
                if (progress >= 47) {
                    gameData.tileIds[10][4] = 11;
                    if (progress >= 48) {
                        gameData.tileIds[24][13] = 11;
                        if (progress >= 49) {
                            gameData.tileIds[21][4] = 11;
                            if (progress >= 50) {
                                gameData.tileIds[26][9] = 11;
                                if (progress >= 51) {
                                    gameData.tileIds[27][16] = 11;
                                    if (progress >= 52) {
                                        gameData.tileIds[6][19] = 11;
                                        if (progress >= 53) {
                                            gameData.tileIds[21][24] = 11;
                                            if (progress >= 54) {
                                                gameData.tileIds[6][11] = 11;
                                                gameData.tileIds[9][15] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Written after the progress edits. tileBuffer is public, so whatever it holds at this
            // point replaces the level file's value in these ten cells.
            gameData.tileIds[23][24] = tileBuffer[0];
            gameData.tileIds[26][26] = tileBuffer[1];
            gameData.tileIds[20][18] = tileBuffer[2];
            gameData.tileIds[12][19] = tileBuffer[3];
            gameData.tileIds[23][28] = tileBuffer[4];
            gameData.tileIds[17][15] = tileBuffer[5];
            gameData.tileIds[12][11] = tileBuffer[6];
            gameData.tileIds[13][4] = tileBuffer[7];
            gameData.tileIds[12][15] = tileBuffer[8];
            gameData.tileIds[5][27] = tileBuffer[9];
        }

        // Requests a collection after the old images and level arrays are replaced.
        System.gc();
        // Cleared last, only after the level is fully built.
        busy = false;
    }
}
