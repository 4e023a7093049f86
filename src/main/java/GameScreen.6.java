import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This is the battle screen. Key handling runs a state machine: phase 0 is commands and targets,
 * phase 1 is the skill menu, and phase 2 is the item menu.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    // Static state (shared across screens)
    public static Image borderImage;
    public static Image iconImage2;
    public static Image overlayImage;
    public static boolean battleOver;
    public static int lastScreen;
    public static int progress;
    public static int inputMode;
    public static int difficulty;
    public static int gold2;
    public static int activeSide;        // acting party member
    public static int fadeLevel;
    public static int actionType;
    public static int damageShown;
    public static int shakeDirection;
    public static int frameCounter2;
    public static int damageDealt;
    public static int healAmount;

    public static int battleType;
    public static int[] baseValuesA;
    public static int[] baseHealth;
    public static int[] itemCounts;
    public static int[] enemyAlive;
    public static int[][] enemyPositions;
    /**
     * This holds one flag per enemy, set by the skill that hits every enemy.
     */
    public static boolean[] actedFlags = new boolean[3];

    // Data & random
    public SaveData playerData;
    public Random random = new Random(System.currentTimeMillis());

    // Battle state
    public int phase;
    public int activeCharacter;
    public int cursorX;
    public int menuState;
    public int itemScroll = 0;
    public int battleSlot;
    public int cursorIndex;
    public int attackPower;
    public int cursorIndex2;
    public int bonusTimer;
    public int partyValue;
    public int bonusValue;
    public int cursorMaxIndex;

    private void handleKeyPress(int key) {
        // Keys are ignored while attackPower is non-zero, and every action sets it to 4 or 8. Keys
        // are also ignored while gold2 is below 10. Moving the command cursor sets gold2 to 0, so
        // after that move keys do nothing until gold2 is 10 or more again.
        if (battleOver || gold2 < 10 || attackPower != 0) return;
        // Keys 52, 54, 53, 50 and 56 are keypad 4, 6, 5, 2 and 8. Keys -6 and -7 are the left and
        // right soft keys of FullCanvas.
        int action = getGameAction(key);

        if (phase == 0) {
            // Only menuState 0 and 1 take commands here.
            if (menuState != 0 && menuState != 1) return;

            // Back from target
            if (key == -7) {
                // Key -7 backs out of target selection and drops any pending skill, and the
                // command cursor keeps its entry.
                if (cursorIndex2 >= 1 && cursorIndex2 <= 5) {
                    cursorIndex2 = 0;
                    cursorMaxIndex = 0;
                }
            } // Navigate LEFT
            else if (action == Canvas.LEFT || key == 52) {
                shakeDirection = 0;
                if (cursorIndex2 == 0) gold2 = 0;

                if (cursorIndex2 == 0 && --itemScroll < 0) {
                    itemScroll = 3;
                    return;
                }
                if (cursorIndex2 == 0 || cursorIndex2 == 4 || cursorIndex2 == 5) {
                    // Targets 4 and 5 are the two party members. Target 4 reads baseValuesA and
                    // target 5 reads baseHealth. Left and Right swap between them only when both
                    // have a non-zero index 0.
                    if ((cursorIndex2 == 4 || cursorIndex2 == 5) && baseHealth[0] != 0 && baseValuesA[0] != 0) {
                        cursorIndex2 = (cursorIndex2 == 4) ? 5 : 4;
                    }
                    return;
                }
                // cycle through the enemies that are still alive
                do {
                    // Left cycles through targets 1, 2, 3, 1 and skips any enemy whose HP is 0 or
                    // less.
                    switch (cursorIndex2) {
                        case 1:
                            cursorIndex2 = 2;
                            break;
                        case 2:
                            cursorIndex2 = 3;
                            break;
                        case 3:
                            cursorIndex2 = 1;
                            break;
                    }
                } while (enemyAlive[cursorIndex2 * 2 - 1] <= 0);
            } // Navigate RIGHT
            else if (action == Canvas.RIGHT || key == 54) {
                shakeDirection = 1;
                if (cursorIndex2 == 0) gold2 = 0;

                if (cursorIndex2 == 0 && ++itemScroll > 3) {
                    itemScroll = 0;
                    return;
                }
                if (cursorIndex2 == 0 || cursorIndex2 == 4 || cursorIndex2 == 5) {
                    if ((cursorIndex2 == 4 || cursorIndex2 == 5) && baseHealth[0] != 0 && baseValuesA[0] != 0) {
                        cursorIndex2 = (cursorIndex2 == 4) ? 5 : 4;
                    }
                    return;
                }
                // Right cycles through 1, 3, 2, 1, the reverse of Left, with the same skipping.
                do {
                    switch (cursorIndex2) {
                        case 1:
                            cursorIndex2 = 3;
                            break;
                        case 2:
                            cursorIndex2 = 1;
                            break;
                        case 3:
                            cursorIndex2 = 2;
                            break;
                    }
                } while (enemyAlive[cursorIndex2 * 2 - 1] <= 0) ;
            } // FIRE button
            else if (action == Canvas.FIRE || key == 53 || key == -6) {
                // Command menu: attack, skill, item, escape
                if (cursorIndex2 == 0) {
                    if (itemScroll == 0 && cursorIndex2 == 0) {
                        if (enemyAlive[1] != 0) cursorIndex2 = 1;
                        else if (enemyAlive[3] != 0) cursorIndex2 = 2;
                        else if (enemyAlive[5] != 0) cursorIndex2 = 3;
                    } else if (itemScroll == 1) {
                        cursorIndex = 0;

                        phase = 1;
                        // activeCharacter is 1 or 2 and decides which skill list and costs apply.
                        activeCharacter = menuState + 1;
                        if (menuState == 0) loadDialogue(1);
                        else loadDialogue(2);

                    } else if (itemScroll == 2) {
                        cursorX = countUnlocked();

                        cursorIndex = 0;
                        loadDialogue(3);

                        phase = 2;
                        activeCharacter = menuState + 1;
                        inputMode = 0;
                    } else if (itemScroll == 3) {
                        // The escape roll is 1 to 10. In battleType 2, a roll of 5 or less (half
                        // the time) ends the battle. Any other outcome uses up the turn. Math.abs
                        // of a remainder by 10 cannot overflow.
                        cursorIndex = Math.abs(random.nextInt() % 10) + 1;
                        if (cursorIndex <= 5 && battleType == 2) {
                            battleOver = true;
                            return;
                        }
                        // advance to next alive
                        if (baseHealth[0] != 0 && menuState == 0) {
                            menuState = 1;
                            cursorIndex2 = 0;
                        } else if (baseHealth[0] != 0 && menuState == 0) {
                            menuState = 1;
                            cursorIndex2 = 0;
                        } else {
                            menuState = 2;
                            cursorIndex2 = 0;
                            if (enemyAlive[1] == 0) menuState = (enemyAlive[3] != 0) ? 3 : 4;
                        }
                    }
                } // ATTACK/TARGET selected (enemy index 1..3 → slot computed via *2-2)
                else if (cursorIndex2 >= 1 && cursorIndex2 <= 3) {
                    // A cursorMaxIndex of 13 or more is a skill picked in the skill menu that
                    // still waits for its target. A value of 0 means a plain Fight. frameCounter2
                    // holds the caster's menuState from that pick.
                    if (cursorMaxIndex >= 13) {
                        // skill chosen in the skill menu, applied to the selected enemy
                        activeSide = frameCounter2;
                        actionType = cursorMaxIndex;
                        frameCounter2 = 0;
                        cursorMaxIndex = 0;
                        int dmg = 0;
                        if (actionType == 13) {
                            // Each enemy uses a pair in enemyAlive. For target n, index n*2-2 is
                            // the row into enemyPositions and index n*2-1 is its remaining HP.
                            // Column 3 of that row is subtracted. Example: stat 40 and column
                            // value 15 give 2*40-15 = 65, or 32 while bonusTimer is running.
                            dmg = getStatValue(7) * 2 - enemyPositions[enemyAlive[cursorIndex2 * 2 - 2]][3];
                            if (bonusTimer != 0) {
                                dmg /= 2;
                                bonusTimer--;
                            }
                            if (dmg < 1) dmg = 1;
                            enemyAlive[cursorIndex2 * 2 - 1] -= dmg;
                            if (enemyAlive[cursorIndex2 * 2 - 1] < 0) enemyAlive[cursorIndex2 * 2 - 1] = 0;
                        } else if (actionType == 16) {
                            dmg = getStatValue(7) - enemyPositions[enemyAlive[cursorIndex2 * 2 - 2]][3];
                            if (bonusTimer != 0) {
                                dmg /= 2;
                                bonusTimer--;
                            }
                            if (dmg < 1) dmg = 1;
                            enemyAlive[cursorIndex2 * 2 - 1] -= dmg;
                            if (enemyAlive[cursorIndex2 * 2 - 1] < 0) enemyAlive[cursorIndex2 * 2 - 1] = 0;
                            // Skill 16 also adds the damage it dealt to baseValuesA[0], capped at
                            // getStatValue(5).
                            baseValuesA[0] += dmg;
                            if (baseValuesA[0] > getStatValue(5)) baseValuesA[0] = getStatValue(5);
                        }
                        damageShown = dmg;
                        // fadeLevel 3 to 5 marks an enemy target (cursorIndex2 + 2), and 1 to 2
                        // marks a party target (cursorIndex2 - 3).
                        fadeLevel = cursorIndex2 + 2;
                        attackPower = 8;

                        muteAll();
                        playSound(5);

                        // battle ends once all enemies are down
                        if (enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) battleOver = true;

                        // This turn hand-off repeats after every action. Member 0 passes to member
                        // 1 only while baseHealth[0] is non-zero. Otherwise menuState becomes 2,
                        // or 3 or 4 when the HP at index 1 (and then index 3) is 0.
                        if (baseHealth[0] != 0 && menuState == 0) {
                            menuState = 1;
                            cursorIndex2 = 0;
                        } else {
                            menuState = 2;
                            cursorIndex2 = 0;
                            if (enemyAlive[1] == 0) {
                                menuState = (enemyAlive[3] != 0) ? 3 : 4;
                            }

                        }
                    } else {
                        // Fight
                        int dmg = 0;
                        int dmgType = 1;

                        // The roll is 1 to 10. A 9 or 10 (20%) is a critical worth stat plus half
                        // the stat minus defence. Example: stat 40 and defence 10 give 50, against
                        // 30 for a normal hit. Member 0 uses stat 7 and member 1 uses stat 17.
                        if (Math.abs(random.nextInt() % 10) + 1 > 8) {
                            // critical
                            dmgType = 2;
                            dmg = (menuState == 0 ? getStatValue(7) : getStatValue(17)) + (menuState == 0 ? getStatValue(7) : getStatValue(17)) / 2
                                    - enemyPositions[enemyAlive[cursorIndex2 * 2 - 2]][3];
                        } else {
                            dmg = (menuState == 0 ? getStatValue(7) : getStatValue(17)) - enemyPositions[enemyAlive[cursorIndex2 * 2 - 2]][3];
                        }
                        actionType = dmgType;
                        // bonusTimer halves the damage and counts down by one per hit. The floor
                        // of 1 is applied after halving, so a hit always does at least 1.
                        if (bonusTimer != 0) {
                            dmg /= 2;
                            bonusTimer--;
                        }
                        if (dmg < 1) dmg = 1;
                        enemyAlive[cursorIndex2 * 2 - 1] -= dmg;
                        if (enemyAlive[cursorIndex2 * 2 - 1] < 0) enemyAlive[cursorIndex2 * 2 - 1] = 0;

                        if (enemyAlive[1] == 0 && enemyAlive[3] == 0 && enemyAlive[5] == 0) battleOver = true;

                        activeSide = menuState;
                        fadeLevel = cursorIndex2 + 2;
                        attackPower = 4;
                        damageShown = dmg;

                        muteAll();
                        playSound(3);

                        if (baseHealth[0] != 0 && menuState == 0) {
                            menuState = 1;
                            cursorIndex2 = 0;
                        } else {
                            menuState = 2;
                            cursorIndex2 = 0;
                            if (enemyAlive[1] == 0) {
                                menuState = (enemyAlive[3] != 0) ? 3 : 4;
                            }
                        }
                    }
                } else {
                    // Target is a party member
                    if (cursorMaxIndex >= 13) {
                        activeSide = frameCounter2;
                        actionType = cursorMaxIndex;
                        frameCounter2 = 0;
                        cursorMaxIndex = 0;
                        if (actionType == 15) {
                            // Skill 15 restores nothing. It sets damageDealt (target 4) or
                            // healAmount (target 5) to 3.
                            if (cursorIndex2 == 4) damageDealt = 3;
                            else healAmount = 3;
                        } else {
                            if (cursorIndex2 == 4) {
                                // This is an integer 20% of the stat, capped at the stat. A
                                // maximum of 450 gives 90.
                                baseValuesA[0] += 20 * getStatValue(5) / 100;
                                if (baseValuesA[0] > getStatValue(5)) baseValuesA[0] = getStatValue(5);
                            } else {
                                baseHealth[0] += 20 * getStatValue(15) / 100;
                                if (baseHealth[0] > getStatValue(15)) baseHealth[0] = getStatValue(15);
                            }
                        }
                        fadeLevel = cursorIndex2 - 3;
                        attackPower = 8;

                        if (baseHealth[0] != 0 && menuState == 0) {
                            menuState = 1;
                            cursorIndex2 = 0;
                        } else {
                            menuState = 2;
                            cursorIndex2 = 0;
                            if (enemyAlive[1] == 0) {
                                menuState = (enemyAlive[3] != 0) ? 3 : 4;
                            }
                        }

                        muteAll();
                        playSound(5);
                    } else {
                        // Use the selected item
                        int slot = findUnlockedSlot(cursorIndex);
                        if (slot < 6) {
                            int amt = 0;
                            boolean hp = true;
                            if (slot == 0 || slot == 3) amt = 100;
                            if (slot == 1 || slot == 4) amt = 500;
                            if (slot == 2 || slot == 5) amt = 1000;
                            if (slot > 2) hp = false;

                            if (cursorIndex2 == 4) {
                                if (hp) {
                                    baseValuesA[0] += amt;
                                    if (baseValuesA[0] > getStatValue(5)) baseValuesA[0] = getStatValue(5);
                                } else {
                                    baseValuesA[1] += amt;
                                    if (baseValuesA[1] > getStatValue(6)) baseValuesA[1] = getStatValue(6);
                                }
                            } else {
                                if (hp) {
                                    baseHealth[0] += amt;
                                    if (baseHealth[0] > getStatValue(15)) baseHealth[0] = getStatValue(15);
                                } else {
                                    baseHealth[1] += amt;
                                    if (baseHealth[1] > getStatValue(16)) baseHealth[1] = getStatValue(16);
                                }
                            }
                            itemCounts[slot]--;
                        } else if (slot == 6) {
                            if (cursorIndex2 == 4) {
                                baseValuesA[0] = getStatValue(5);
                                baseValuesA[1] = getStatValue(6);
                            } else {
                                baseHealth[0] = getStatValue(15);
                                baseHealth[1] = getStatValue(16);
                            }
                            itemCounts[slot]--;
                        }
                        // Recount after spending the item so the item menu length stays correct.
                        cursorX = countUnlocked();
                        attackPower = 8;
                        actionType = 20;
                        // fadeLevel must be taken from cursorIndex2 before the target is cleared
                        // below. Target 4 gives 1 and target 5 gives 2.
                        fadeLevel = cursorIndex2 - 3;

                        // clear target
                        cursorIndex2 = 0;
                        if (baseHealth[0] != 0 && menuState == 0) {
                            menuState = 1;
                            cursorIndex2 = 0;
                        } else {
                            menuState = 2;
                            cursorIndex2 = 0;
                            if (enemyAlive[1] == 0) {
                                menuState = (enemyAlive[3] != 0) ? 3 : 4;
                            }
                        }

                        muteAll();
                        playSound(5);
                    }
                }
            }
        } // Skill menu
        else if (phase == 1) {
            // An inputMode of 2 or 3 is a refusal notice, and the next key only clears it.
            if (inputMode == 2 || inputMode == 3) {
                inputMode = 0;
                return;
            }
            if (action == Canvas.UP || key == 50) {
                // The first member's skills need progress above 4, and the second member's need
                // baseHealth[3] above 10. Otherwise Up, Down and Fire do nothing.
                if (((baseHealth[3] > 10) && activeCharacter == 2) || (progress > 4 && activeCharacter == 1)) {
                    if (--cursorIndex < 0) {
                        if (activeCharacter == 1) {
                            // clamp to available entries
                            if (progress <= 30 || progress >= 45) {
                                // Up wraps to the last unlocked entry. Progress below 30 stops at
                                // entry 0, exactly 30 at entry 1, 31 to 44 at entry 2, and 45 or
                                // more at entry 3.
                                if (progress == 30) cursorIndex = 1;
                                else if (progress < 30) cursorIndex = 0;
                                else cursorIndex = 3;
                            } else cursorIndex = 2;
                        } else {
                            // The second member gets a second entry once baseHealth[3] exceeds 35.
                            if (baseHealth[3] > 35) cursorIndex = 1;
                            else cursorIndex = 0;
                        }
                    }
                }
            } else if (action == Canvas.DOWN || key == 56) {
                if (((baseHealth[3] > 10) && activeCharacter == 2) || (progress > 4 && activeCharacter == 1)) {
                    if (activeCharacter == 1) {
                        if (++cursorIndex > 3) {
                            cursorIndex = 0;
                            return;
                        }
                        // Down mirrors the Up wrap. Entry 3 needs progress of at least 45, entry 2
                        // needs more than 30, and entry 1 needs at least 30.
                        if (cursorIndex > 2 && progress < 45) {
                            cursorIndex = 0;
                            return;
                        }
                        if (cursorIndex > 1 && progress <= 30) {
                            cursorIndex = 0;
                            return;
                        }
                        if (cursorIndex > 0 && progress <= 29) {
                            cursorIndex = 0;
                            return;
                        }
                    } else {
                        if (baseHealth[3] > 35) {
                            if (++cursorIndex > 1) {
                                cursorIndex = 0;
                                return;
                            }
                        }
                    }
                }
            } else if (action == Canvas.FIRE || key == 53 || key == -6) {
                if (((baseHealth[3] > 10) && activeCharacter == 2) || (progress > 4 && activeCharacter == 1)) {
                    if (activeCharacter == 1) {
                        if (cursorIndex == 0) {
                            // The cost leaves baseValuesA[1] when the skill is picked, before any
                            // target is confirmed: 70, 100, 130 or 160 by entry.
                            if (baseValuesA[1] >= 70) {
                                cursorMaxIndex = 13;
                                frameCounter2 = menuState;
                                // Point at the first enemy with HP left. If none has any, the
                                // cursor stays where it is.
                                cursorIndex2 = (enemyAlive[1] != 0) ? 1 : (enemyAlive[3] != 0) ? 2 : (enemyAlive[5] != 0) ? 3 : cursorIndex2;
                                baseValuesA[1] -= 70;
                            } else inputMode = 2;
                        } else if (cursorIndex == 1) {
                            if (baseValuesA[1] >= 100) {
                                int dmg = 0;
                                // battleSlot bounds this loop and must not exceed 3, the length of
                                // actedFlags. Enemies already at 0 take no damage and are not
                                // flagged. The hits land in damageShown, partyValue and bonusValue
                                // in that order.
                                for (int i = 0; i < battleSlot; i++) {
                                    dmg = (menuState == 0 ? getStatValue(7) : getStatValue(17)) - enemyPositions[enemyAlive[(i + 1) * 2 - 2]][3];
                                    if (bonusTimer != 0) {
                                        dmg /= 2;
                                        bonusTimer--;
                                    }
                                    if (dmg < 1) dmg = 1;
                                    if (enemyAlive[(i + 1) * 2 - 1] != 0) {
                                        enemyAlive[(i + 1) * 2 - 1] -= dmg;
                                        actedFlags[i] = true;
                                    }
                                    if (enemyAlive[(i + 1) * 2 - 1] < 0) enemyAlive[(i + 1) * 2 - 1] = 0;
                                    if (i == 0) damageShown = dmg;
                                    else if (i == 1) partyValue = dmg;
                                    else bonusValue = dmg;
                                }
                                actionType = 14;
                                activeSide = menuState;
                                attackPower = 8;

                                muteAll();
                                playSound(3);

                                if (baseHealth[0] != 0 && menuState == 0) {
                                    menuState = 1;
                                    cursorIndex2 = 0;
                                } else {
                                    menuState = 2;
                                    cursorIndex2 = 0;
                                    if (enemyAlive[1] == 0) menuState = (enemyAlive[3] != 0) ? 3 : 4;
                                }
                                baseValuesA[1] -= 100;
                            } else inputMode = 2;
                        } else if (cursorIndex == 2) {
                            if (baseValuesA[1] >= 130) {
                                cursorMaxIndex = 15;
                                frameCounter2 = menuState;
                                cursorIndex2 = (baseValuesA[0] != 0) ? 4 : 5;
                                baseValuesA[1] -= 130;
                            } else inputMode = 2;
                        } else {
                            if (baseValuesA[1] >= 160) {
                                cursorMaxIndex = 16;
                                frameCounter2 = menuState;
                                cursorIndex2 = (enemyAlive[1] != 0) ? 1 : (enemyAlive[3] != 0) ? 2 : (enemyAlive[5] != 0) ? 3 : cursorIndex2;
                                baseValuesA[1] -= 160;
                            } else inputMode = 2;
                        }
                        // Returning here keeps phase 1, so the refusal notice stays on screen.
                        if (inputMode == 2) return;
                    } else {
                        if (cursorIndex == 0) {
                            // The second member's skill costs come out of baseHealth[1].
                            if (baseHealth[1] >= 150) {
                                cursorMaxIndex = 17;
                                frameCounter2 = menuState;
                                cursorIndex2 = (baseValuesA[0] != 0) ? 4 : 5;
                                baseHealth[1] -= 150;
                            } else inputMode = 2;
                        } else {
                            // This entry acts at once with no target, and only when baseValuesA[0]
                            // is 0. If baseValuesA[0] is not 0, the notice is inputMode 3 rather
                            // than 2.
                            if (baseHealth[1] >= 1000 && baseValuesA[0] == 0) {
                                actionType = 18;
                                activeSide = menuState;
                                attackPower = 8;

                                if (baseHealth[0] != 0 && menuState == 0) {
                                    menuState = 1;
                                    cursorIndex2 = 0;
                                } else {
                                    menuState = 2;
                                    cursorIndex2 = 0;
                                    if (enemyAlive[1] == 0) menuState = (enemyAlive[3] != 0) ? 3 : 4;
                                }
                                baseHealth[1] -= 1000;

                                muteAll();
                                playSound(5);
                            } else {
                                inputMode = (baseValuesA[0] != 0) ? 3 : 2;
                            }
                        }
                        if (inputMode == 2 || inputMode == 3) return;
                    }
                    // A successful pick goes back to the command phase, either with a target
                    // pending or with the action already done.
                    phase = 0;
                }
            } else if (key == -7) {
                phase = 0;
            }
        } // Item menu
        else if (phase == 2) {
            // The key after an inputMode 1 notice only clears it.
            if (inputMode == 1) {
                inputMode = 0;
                return;
            }
            if (action == Canvas.UP || key == 50) {
                // cursorX is the number of listed items, and Up and Down wrap within it.
                if (--cursorIndex < 0) cursorIndex = cursorX - 1;
            } else if (action == Canvas.DOWN || key == 56) {
                if (++cursorIndex > cursorX - 1) cursorIndex = 0;
            }
            if (action == Canvas.LEFT || key == 52) {
                // Entries 7 and 8 sit beside 0 and 1. Right goes to 8 when nine items are listed
                // and to 7 when eight are.
                if (cursorIndex == 7) cursorIndex = 0;
                else if (cursorIndex == 8) cursorIndex = 1;
            } else if (action == Canvas.RIGHT || key == 54) {
                if (cursorIndex > 0 && cursorIndex < 7 && cursorX == 9) cursorIndex = 8;
                else if (cursorX == 8) cursorIndex = 7;
            } else if (action == Canvas.FIRE || key == 53 || key == -6) {
                if (cursorX <= 0) return;
                int slot = findUnlockedSlot(cursorIndex);
                // Slots other than 7 and 8 need a target. The cursor moves to member 4 (member 5
                // when baseValuesA[0] is 0), and the item is spent on confirm.
                if (slot < 7 || slot > 8) {
                    cursorIndex2 = (baseValuesA[0] != 0) ? 4 : 5;
                    phase = 0;
                } else {
                    // Slots 7 and 8 apply at once only if getStatValue(1) or getStatValue(11) is
                    // 0. If both are non-zero, inputMode 1 shows a notice and the item stays.
                    // fadeLevel 1 or 2 records which of the two was 0.
                    if (getStatValue(1) != 0 && getStatValue(11) != 0) {
                        inputMode = 1;
                    } else {
                        itemCounts[slot]--;
                        phase = 0;
                        attackPower = 8;
                        actionType = 21;
                        fadeLevel = (getStatValue(1) == 0) ? 1 : 2;
                        difficulty = (slot == 7) ? 1 : 2;

                        if (baseHealth[0] != 0 && menuState == 0) {
                            menuState = 1;
                            cursorIndex2 = 0;
                        } else {
                            menuState = 2;
                            cursorIndex2 = 0;
                            if (enemyAlive[1] == 0) menuState = (enemyAlive[3] != 0) ? 3 : 4;
                        }
                    }
                }
            } else if (key == -7) {
                phase = 0;
            }
        }
    }
}
