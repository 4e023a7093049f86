import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends FullCanvas implements Runnable {
    public MainMidlet midlet;

    public SaveData playerData;

    public static Image[] frameImages;

    public static boolean loaded = false;

    public static byte[] statBytes = new byte[10];

    public static SoundPlayer account;

    public static MovingSprite viewport;

    public static Image background;

    public static Image cursorImage;

    public static Image iconImage;

    public static Image iconImage2;

    public static Image[] glyphImages;

    public static String[] dialogLines;

    public static int frameCounter;

    public static int screenState;

    /**
     * Selected row of the in-game menu (0-7) or of the main menu.
     */
    public static int lastScreen;

    public static int gold;

    public static int progress;

    public static int stage;

    public static int savedX;

    public static int savedY;

    public static int inputMode;

    /**
     * In the key handlers this holds the open sub-screen: 0-17 in the in-game menu, 20-30 in the
     * shop.
     */
    public static int difficulty;

    public static int animationTick;

    public static int frameDelay;

    public static boolean busy;

    public static boolean inBattle;

    public static boolean dialogHasChoice;

    public static boolean needsRedraw;

    public static int[] baseValuesA;

    public static int[] baseHealth;

    public static int[] itemCounts;

    public static int[] enemyCounts;

    public int phase;

    public int activeCharacter;

    /**
     * Row count of the list being browsed; cursorIndex stays within 0 and cursorX - 1.
     */
    public int cursorX;

    public int cursorIndex;

    /**
     * In the shop this is the quantity being bought or sold.
     */
    public int frameIndex;

    public int scrollOffset;

    public int itemRowHeight = 10;

    public int scrollStep = 12;

    public String[] mainMenuItems;

    public String[] itemPrices;

    public boolean returnedToMenu;

    /**
     * Key handler for the in-game menu (inputMode 1) and the shop (other modes); difficulty
     * selects the open sub-screen. Codes -6 and -7 are the left and right soft keys; 50, 52, 53,
     * 54 and 56 are the number keys 2, 4, 5, 6 and 8, taken as well as the game actions.
     */
    private void handleKey2(int action) {

        // All keys are dropped while busy or while frameCounter is negative.
        if (busy || frameCounter < 0) {
            return;
        }

        // In-game menu
        if (inputMode == 1) {
            int gameAction = this.getGameAction(action);

            // This branch does not return, so the same key is still checked against the branches
            // below.
            if (difficulty == 4) {
                inputMode = 0;
                lastScreen = 0;
                inBattle = false;
                dialogHasChoice = false;
                this.returnedToMenu = false;
                needsRedraw = true;
                frameDelay = 2;
                this.repaint();
                this.serviceRepaints();
            }

            // Any key closes messages 3, 11 and 12 and returns to the menu list.
            if (difficulty == 3 || difficulty == 11 || difficulty == 12) {
                difficulty = 0;
                this.returnedToMenu = true;
                this.repaint();
                return;
            }

            // Any key closes these messages: 13 returns to list 9, while 14 and 17 return to list
            // 10.
            if (difficulty == 13 || difficulty == 14 || difficulty == 17) {
                difficulty = difficulty != 14 && difficulty != 17 ? 9 : 10;
                this.repaint();
                return;
            }

            if (action == -7) {
                if (difficulty == 0) {
                    inputMode = 0;
                    lastScreen = 0;
                    inBattle = false;
                    dialogHasChoice = false;
                    this.returnedToMenu = false;
                    needsRedraw = true;
                    frameDelay = 2;
                    this.repaint();
                    this.serviceRepaints();
                } else if (difficulty >= 5 && difficulty <= 8) {
                    difficulty = 0;
                    // Leaving the character choice also requests a garbage collection.
                    System.gc();
                } else if (difficulty == 9 || difficulty == 10) {
                    difficulty = 0;
                } else if (difficulty == 15 || difficulty == 16) {
                    difficulty = 10;
                }
            } else if (action == -6 || gameAction == 8 || action == 53) {
                if (difficulty == 0) {
                    // Entries 4, 5 and 7 open the yes/no prompt with 2 selected; left or right
                    // toggles 1 and 2, and select on 1 carries out the entry.
                    if (lastScreen != 7 && lastScreen != 5 && lastScreen != 4) {
                        if (lastScreen == 6) {
                            difficulty = 3;
                            this.toggleSound();
                        } else if (lastScreen == 3) {
                            if (dialogHasChoice) {
                                // Writes only when dialogHasChoice is set; message 11 follows a
                                // write and 12 follows no write.
                                SaveData.deleteDatabase();
                                SaveData.saveGameData(baseValuesA, baseHealth, itemCounts, gold, progress, stage, enemyCounts, animationTick);
                            }

                            difficulty = dialogHasChoice ? 11 : 12;
                        } else if (lastScreen != 2 && lastScreen != 1) {
                            if (lastScreen == 0) {
                                // The viewport position is stored before the menu closes.
                                savedX = viewport.posX;
                                savedY = viewport.posY;
                                difficulty = 4;
                                this.returnedToMenu = false;
                                this.cursorIndex = 1;
                                this.repaint();
                                this.serviceRepaints();
                            }
                        } else {
                            // Entry 2 opens choice pair 5/6 (items) and entry 1 opens pair 7/8.
                            // Within a pair, up and down swap the two, and the second of each pair
                            // picks character 2.
                            difficulty = lastScreen == 2 ? 5 : 7;
                        }
                    } else {
                        difficulty = 2;
                    }
                } else if (difficulty == 1) {
                    if (lastScreen == 7) {
                        this.startRequest(20);
                    } else if (lastScreen == 4) {
                        this.playerData.loadGameData();
                        // progress -2 when playerStats[18] is 0, else -1; the main menu sets the
                        // same two values.
                        progress = this.playerData.playerStats[18] == 0 ? -2 : -1;
                        this.startRequest(90);
                        lastScreen = 0;
                    } else {
                        this.startRequest(12);
                    }
                } else if (difficulty == 2) {
                    difficulty = 0;
                } else if (difficulty >= 5 && difficulty <= 8) {
                    this.activeCharacter = difficulty != 5 && difficulty != 7 ? 2 : 1;

                    if (difficulty != 5 && difficulty != 6) {
                        this.phase = 1;
                        this.cursorIndex = 0;
                        loadDialogue(this.activeCharacter == 1 ? 1 : 2);
                        difficulty = 10;
                    } else {
                        this.cursorX = countUnlocked();
                        this.cursorIndex = 0;
                        loadDialogue(3);
                        this.phase = 2;
                        difficulty = 9;
                    }
                } else if (difficulty == 9 && this.cursorX != 0) {
                    // The row is mapped to an item slot. Slots 0-2 raise stat 0 and slots 3-5
                    // raise stat 1, by 100, 500 or 1000; slot 6 fills both; any higher slot only
                    // shows message 13.
                    int slot = findUnlockedSlot(this.cursorIndex);
                    boolean healthOrAttackUp = false;
                    int amount = 0;

                    if (slot < 6) {
                        if (slot == 0 || slot == 3) {
                            amount = 100;
                        }

                        if (slot == 1 || slot == 4) {
                            amount = 500;
                        }

                        if (slot == 2 || slot == 5) {
                            amount = 1000;
                        }

                        if (slot <= 2) {
                            healthOrAttackUp = true;
                        }

                        if (this.activeCharacter == 1) {
                            if (healthOrAttackUp) {
                                // The item is used up only if the stat is below its maximum, and
                                // the result is capped: 950 + 500 against a maximum of 1000 gives
                                // 1000.
                                if (baseValuesA[0] != getStatValue(5)) {
                                    baseValuesA[0] += amount;
                                    if (baseValuesA[0] > getStatValue(5)) {
                                        baseValuesA[0] = getStatValue(5);
                                    }

                                    --itemCounts[slot];
                                    if (itemCounts[slot] == 0) {
                                        // An emptied slot leaves the list, so the cursor goes back
                                        // to the first row before the rows are counted again
                                        // below.
                                        this.cursorIndex = 0;
                                    }
                                }
                            } else if (baseValuesA[1] != getStatValue(6)) {
                                baseValuesA[1] += amount;
                                if (baseValuesA[1] > getStatValue(6)) {
                                    baseValuesA[1] = getStatValue(6);
                                }

                                --itemCounts[slot];
                                if (itemCounts[slot] == 0) {
                                    this.cursorIndex = 0;
                                }
                            }
                        } else if (healthOrAttackUp) {
                            if (baseHealth[0] != getStatValue(15)) {
                                baseHealth[0] += amount;
                                if (baseHealth[0] > getStatValue(15)) {
                                    baseHealth[0] = getStatValue(15);
                                }

                                --itemCounts[slot];
                                if (itemCounts[slot] == 0) {
                                    this.cursorIndex = 0;
                                }
                            }
                        } else if (baseHealth[1] != getStatValue(16)) {
                            baseHealth[1] += amount;
                            if (baseHealth[1] > getStatValue(16)) {
                                baseHealth[1] = getStatValue(16);
                            }

                            --itemCounts[slot];
                            if (itemCounts[slot] == 0) {
                                this.cursorIndex = 0;
                            }
                        }
                    } else if (slot == 6) {
                        if (this.activeCharacter == 1) {
                            // Full restore is used up only when at least one of the two stats is
                            // below its maximum.
                            if (baseValuesA[0] != getStatValue(5) || baseValuesA[1] != getStatValue(6)) {
                                baseValuesA[0] = getStatValue(5);
                                baseValuesA[1] = getStatValue(6);
                                --itemCounts[slot];
                                if (itemCounts[slot] == 0) {
                                    this.cursorIndex = 0;
                                }
                            }
                        } else if (baseHealth[0] != getStatValue(15) || baseHealth[1] != getStatValue(16)) {
                            baseHealth[0] = getStatValue(15);
                            baseHealth[1] = getStatValue(16);
                            --itemCounts[slot];
                            if (itemCounts[slot] == 0) {
                                this.cursorIndex = 0;
                            }
                        }
                    } else {
                        difficulty = 13;
                    }

                    this.cursorX = countUnlocked();
                } else if (difficulty == 10 && baseHealth[3] > 10 && this.activeCharacter == 2 || progress > 4 && this.activeCharacter == 1) {
                    if (this.activeCharacter != 2 || this.cursorIndex != 0) {
                        difficulty = 14;
                    } else {
                        // Character 2's first entry costs 150 from baseHealth[1]; with less than
                        // that, message 17 is shown.
                        difficulty = baseHealth[1] >= 150 ? 15 : 17;
                    }
                } else if (difficulty == 15 || difficulty == 16) {
                    if (difficulty == 15) {
                        if (baseValuesA[0] != getStatValue(5)) {
                            // Heals 40% of the maximum, multiplying before dividing so small
                            // maximums still gain: max 1000 gives 400, max 7 gives 2.
                            baseValuesA[0] += 40 * getStatValue(5) / 100;
                            if (baseValuesA[0] > getStatValue(5)) {
                                baseValuesA[0] = getStatValue(5);
                            }

                            baseHealth[1] -= 150;
                        }
                    } else if (baseHealth[0] != getStatValue(15)) {
                        baseHealth[0] += 40 * getStatValue(15) / 100;
                        if (baseHealth[0] > getStatValue(15)) {
                            baseHealth[0] = getStatValue(15);
                        }

                        baseHealth[1] -= 150;
                    }

                    difficulty = 10;
                }
            } else if (gameAction == 1 || action == 50) {
                if (difficulty == 0) {
                    // The menu has eight entries, 0-7, and wraps at both ends.
                    --lastScreen;
                    if (lastScreen < 0) {
                        lastScreen = 7;
                    }
                } else if (difficulty >= 5 && difficulty <= 8) {
                    if (difficulty % 2 == 0) {
                        --difficulty;
                    } else {
                        ++difficulty;
                    }
                } else if (difficulty == 9 && this.cursorX != 0) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = this.cursorX - 1;
                    }
                } else if (difficulty == 10 && baseHealth[3] > 10 && this.activeCharacter == 2 || progress > 4 && this.activeCharacter == 1) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        if (this.activeCharacter == 1) {
                            // Up from the first row wraps to the last row unlocked by progress.
                            // Below 30 only row 0 exists, 30 adds row 1, 31-44 add row 2, 45 and
                            // above add row 3; the down check below uses the same limits.
                            if (progress > 30 && progress < 45) {
                                this.cursorIndex = 2;
                            } else if (progress == 30) {
                                this.cursorIndex = 1;
                            } else if (progress >= 30) {
                                this.cursorIndex = 3;
                            } else {
                                this.cursorIndex = 0;
                            }
                        } else if (baseHealth[3] > 35) {
                            this.cursorIndex = 1;
                        } else {
                            this.cursorIndex = 0;
                        }
                    }
                }
            } else if (gameAction == 6 || action == 56) {
                if (difficulty == 0) {
                    ++lastScreen;
                    if (lastScreen > 7) {
                        lastScreen = 0;
                    }
                } else if (difficulty >= 5 && difficulty <= 8) {
                    if (difficulty % 2 == 0) {
                        --difficulty;
                    } else {
                        ++difficulty;
                    }
                } else if (difficulty == 9 && this.cursorX != 0) {
                    ++this.cursorIndex;
                    if (this.cursorIndex > this.cursorX - 1) {
                        this.cursorIndex = 0;
                    }
                } else if (difficulty == 10 && baseHealth[3] > 10 && this.activeCharacter == 2 || progress > 4 && this.activeCharacter == 1) {
                    if (this.activeCharacter == 1) {
                        ++this.cursorIndex;
                        if (this.cursorIndex > 3 || this.cursorIndex > 2 && progress < 45 || this.cursorIndex > 1 && progress < 31 || this.cursorIndex > 0 && progress < 30) {
                            this.cursorIndex = 0;
                        }
                    } else if (baseHealth[3] > 35) {
                        ++this.cursorIndex;
                        if (this.cursorIndex > 1) {
                            this.cursorIndex = 0;
                        }
                    }
                }
            } else if (gameAction == 2 || action == 52) {
                if (difficulty == 1 || difficulty == 2) {
                    difficulty = difficulty == 1 ? 2 : 1;
                } else if (difficulty == 9 && this.cursorX != 0) {
                    if (this.cursorIndex == 7) {
                        this.cursorIndex = 0;
                    } else if (this.cursorIndex == 8) {
                        this.cursorIndex = 1;
                    }
                } else if (difficulty == 15 || difficulty == 16) {
                    difficulty = difficulty == 15 ? 16 : 15;
                }
            } else if (gameAction == 5 || action == 54) {
                if (difficulty == 1 || difficulty == 2) {
                    difficulty = difficulty == 1 ? 2 : 1;
                } else if (difficulty == 9 && this.cursorX != 0) {
                    // Right jumps to the last entry: 8 when nine items are listed, 7 when eight
                    // are listed. Left from 7 or 8 goes back to 0 or 1.
                    if (this.cursorIndex > 0 && this.cursorIndex < 7 && this.cursorX == 9) {
                        this.cursorIndex = 8;
                    } else if (this.cursorX == 8) {
                        this.cursorIndex = 7;
                    }
                } else if (difficulty == 15 || difficulty == 16) {
                    difficulty = difficulty == 15 ? 16 : 15;
                }
            } else {
                return;
            }

            this.repaint();
        } else {
            // Shop screens
            int gameAction = this.getGameAction(action);

            // Any key closes a shop result: buy results 26, 28, 30 go back to tab 20 and sell
            // results 27, 29 go back to tab 21.
            if (difficulty == 26 || difficulty == 28 || difficulty == 30) {
                difficulty = 20;
            } else if (difficulty == 27 || difficulty == 29) {
                difficulty = 21;
            } else if (action == -7) {
                if (difficulty == 20 || difficulty == 21) {
                    inputMode = 0;
                    lastScreen = 0;
                    inBattle = false;
                    dialogHasChoice = false;
                    this.returnedToMenu = false;
                    needsRedraw = true;
                    frameDelay = 2;
                    this.repaint();
                    this.serviceRepaints();
                    return;
                }

                // Only sub-screens 22-25 have a back step; other values ignore the key.
                if (difficulty < 22 || difficulty > 30) {
                    return;
                }

                if (difficulty == 22) {
                    difficulty = 20;
                } else if (difficulty == 23) {
                    difficulty = 21;
                } else if (difficulty == 24 || difficulty == 25) {
                    difficulty = difficulty == 24 ? 22 : 23;
                    // Backing out of a quantity screen clears the chosen quantity.
                    this.frameIndex = 0;
                }
            } else if (gameAction == 2 || action == 52) {
                if (difficulty != 20 && difficulty != 21) {
                    if (difficulty == 22 || difficulty == 23) {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = this.cursorX - 1;
                        }
                    } else if (difficulty == 24 || difficulty == 25) {
                        --this.frameIndex;
                        if (this.frameIndex < 0) {
                            // The quantity never goes below 0.
                            this.frameIndex = 0;
                        }
                    } else {
                        return;
                    }
                } else {
                    // Left or right swaps the buy tab 20 and the sell tab 21. Buy always lists
                    // nine items; sell lists only the unlocked ones.
                    difficulty = difficulty % 2 == 0 ? difficulty + 1 : difficulty - 1;
                    this.cursorX = difficulty == 21 ? countUnlocked() : 9;
                }
            } else if (gameAction == 5 || action == 54) {
                if (difficulty != 20 && difficulty != 21) {
                    if (difficulty == 22 || difficulty == 23) {
                        ++this.cursorIndex;
                        if (this.cursorIndex > this.cursorX - 1) {
                            this.cursorIndex = 0;
                        }
                    } else if (difficulty == 24 || difficulty == 25) {
                        ++this.frameIndex;
                        if (difficulty == 24) {
                            // Buying is capped so a stack never passes 99: owning 95 allows at
                            // most 4.
                            if (this.frameIndex > 99 - itemCounts[this.cursorIndex]) {
                                this.frameIndex = 99 - itemCounts[this.cursorIndex];
                            }
                        } else if (this.frameIndex > itemCounts[findUnlockedSlot(this.cursorIndex)]) {
                            this.frameIndex = itemCounts[findUnlockedSlot(this.cursorIndex)];
                        }
                    } else {
                        return;
                    }
                } else {
                    difficulty = difficulty % 2 == 0 ? difficulty + 1 : difficulty - 1;
                    this.cursorX = difficulty == 21 ? countUnlocked() : 9;
                }
            } else if (gameAction == 1 || action == 50) {
                if (difficulty != 22 && difficulty != 23) {
                    return;
                }

                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = this.cursorX - 1;
                }
            } else if (gameAction == 6 || action == 56) {
                if (difficulty != 22 && difficulty != 23) {
                    return;
                }

                ++this.cursorIndex;
                if (this.cursorIndex > this.cursorX - 1) {
                    this.cursorIndex = 0;
                }
            } else {
                if (gameAction != 8 && action != 53 && action != -6) {
                    return;
                }

                if (difficulty == 20) {
                    this.cursorIndex = 0;
                    difficulty = 22;
                } else if (difficulty == 21) {
                    this.cursorX = countUnlocked();
                    // With no unlocked items, select on the sell tab stays put.
                    if (this.cursorX != 0) {
                        this.cursorIndex = 0;
                        difficulty = 23;
                    }
                } else if (difficulty == 22) {
                    difficulty = 24;
                } else if (difficulty == 23) {
                    difficulty = 25;
                } else if (difficulty == 24) {
                    if (this.frameIndex == 0) {
                        difficulty = 26;
                    } else if (gold > this.frameIndex * Integer.parseInt(this.itemPrices[this.cursorIndex])) {
                        gold -= this.frameIndex * Integer.parseInt(this.itemPrices[this.cursorIndex]);
                        itemCounts[this.cursorIndex] += this.frameIndex;
                        difficulty = 28;
                    } else {
                        difficulty = 30;
                    }

                    this.frameIndex = 0;
                } else if (difficulty == 25) {
                    if (this.frameIndex == 0) {
                        difficulty = 27;
                    } else {
                        // Items sell back at half price
                        gold += this.frameIndex * Integer.parseInt(this.itemPrices[findUnlockedSlot(this.cursorIndex)]) / 2;
                        // Gold is capped at 9999999 only on selling; buying only lowers it.
                        if (gold > 9999999) {
                            gold = 9999999;
                        }

                        itemCounts[findUnlockedSlot(this.cursorIndex)] -= this.frameIndex;
                        difficulty = 29;
                        // Selling can empty a slot, so the row count is taken again.
                        this.cursorX = countUnlocked();
                    }

                    this.frameIndex = 0;
                }
            }

            this.repaint();
        }
    }

    private void handleScroll(int i) {
        // In state 61 the left soft key starts request 90; in state 60 the right soft key returns
        // to state 12.
        if (i == -6 && screenState == 61) {
            this.startRequest(90);
        } else if (i == -7 && screenState == 60) {
            this.setState(12);
        } else {
            int gameAction = this.getGameAction(i);
            if (gameAction == 6 || i == 56) {
                // scrollOffset is 0 or negative and moves a page of itemRowHeight * scrollStep
                // pixels (120 with the defaults). Down is allowed while the line count past the
                // visible page is below dialogLines.length: offset -120 gives 10 + 10 = 20 lines.
                if (this.itemRowHeight - this.scrollOffset / this.scrollStep < dialogLines.length) {
                    this.scrollOffset -= this.itemRowHeight * this.scrollStep;
                }
            } else if ((gameAction == 1 || i == 50) && this.scrollOffset < 0) {
                this.scrollOffset += this.itemRowHeight * this.scrollStep;
            }

            this.repaint();
            this.serviceRepaints();
        }
    }

    private void handleMenuKey(int i) {
        int gameAction = this.getGameAction(i);
        // Any key in state 11 moves to state 12.
        if (screenState == 11) {
            this.setState(12);
            return;
        }

        if (gameAction == 2 || i == 52 || gameAction == 1 || i == 50) {
            --lastScreen;
            // While playerStats[18] is 0, scrolling skips entry 0 and wraps between 1 and the last
            // entry.
            if (this.playerData.playerStats[18] == 0) {
                if (lastScreen < 1) {
                    lastScreen = this.mainMenuItems.length - 1;
                }
            } else if (lastScreen < 0) {
                lastScreen = this.mainMenuItems.length - 1;
            }
        } else if (gameAction == 5 || i == 54 || gameAction == 6 || i == 56) {
            ++lastScreen;
            if (lastScreen > this.mainMenuItems.length - 1) {
                if (this.playerData.playerStats[18] == 0) {
                    lastScreen = 1;
                } else {
                    lastScreen = 0;
                }
            }
        } else if (gameAction == 8 || i == 53 || i == -6) {
            if (lastScreen == 0) {
                progress = -1;
                this.startRequest(90);
                lastScreen = 0;
            } else if (lastScreen == 1) {
                // progress -2 here pairs with state 61, whose left soft key starts request 90.
                progress = -2;
                this.setState(61);
                lastScreen = 0;
            } else if (lastScreen == 2) {
                this.toggleSound();
            } else if (lastScreen == 3) {
                this.setState(60);
            } else if (lastScreen == 4) {
                this.setState(50);
            } else if (lastScreen == 5) {
                this.setState(21);
            } else if (lastScreen == 6) {
                // Constraint 2 is TextField.PHONENUMBER (10 characters max); constraint 0 is
                // TextField.ANY (40 characters max). The form's commands go to the midlet as its
                // listener.
                this.midlet.nameField = new TextField("Your Friend's Phone No:", this.midlet.userName, 10, 2);
                this.midlet.friendField = new TextField("Message:", this.midlet.friendName, 40, 0);
                this.midlet.form = new Form("Invite Friend");
                this.midlet.form.append(this.midlet.nameField);
                this.midlet.form.append(this.midlet.friendField);
                this.midlet.form.append("Note: Invite your friends to download this game");
                this.midlet.form.addCommand(this.midlet.inviteCommand);
                this.midlet.form.addCommand(this.midlet.cancelCommand);
                this.midlet.form.setCommandListener(this.midlet);
                this.midlet.display.setCurrent(this.midlet.form);
            } else {
                this.setState(20);
            }
        }

        this.repaint();
    }

}
