import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen battle canvas. Nearly all battle state is static, so it carries over between
 * instances and between resets.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    public static int gold;
    public boolean busy;
    public static int battleType;
    public static int stage;
    public int battleSlot;
    public static Graphics graphics;
    public int phase;
    public int menuState;
    public int cursorIndex;
    public int bonusTimer;
    public int itemScroll = 0;
    public static int bossLevel;
    public static Image backgroundImage3;
    public int attackPower;
    public static Image[] auxImages;
    public static Image backgroundImage2;
    public static Image iconImage;
    public static Image bgImage;
    public static Image cursorImage2;
    public static Image cursorImage;
    public static Image borderImage;
    public static Image[] frameImages;
    public static Image overlayImage;
    public static int countdown;
    public static int[] itemCounts;
    public static int inputMode;
    public static int gold2;
    public static TileMap gameData;
    public int cursorMaxIndex;
    public static boolean battleOver;
    public static boolean loaded = false;
    public static boolean[] actedFlags = new boolean[3];
    public static boolean[] guardFlags = new boolean[2];
    public static int fadeLevel;
    public static int activeSide;
    /**
     * Eleven multiples of 16 in 0..192, redrawn on every reset.
     */
    public static int[] randomOffsets;
    public static int[] baseValuesA;
    public static int[] baseHealth;
    public static int expGain;
    public Timer timer;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Three enemy slots as pairs: even index is a row of enemyPositions, odd index is that enemy's
     * current health. A health of 0 marks the slot empty or beaten.
     */
    public static int[] enemyAlive;
    /**
     * Columns read here: [0] keys images, moves and experience; [1] is full health; [2] is base
     * attack.
     */
    public static int[][] enemyPositions;
    public static int actionType;
    public static int damageShown;
    public static int damageDealt;
    public static int healAmount;
    public static int animStep;

    private void resetGame() {
        actedFlags[2] = false;
        actedFlags[1] = false;
        actedFlags[0] = false;
        gold2 = 15;
        damageDealt = 0;
        healAmount = 0;
        cursorMaxIndex = 0;
        countdown = 30;
        this.phase = 0;
        this.bonusTimer = 0;
        this.itemScroll = 0;
        battleOver = false;
        inputMode = 0;
        this.attackPower = 0;
        randomOffsets = new int[11];
        for (int i = 0; i < randomOffsets.length; i++) {
            randomOffsets[i] = (Math.abs(this.random.nextInt() % 13)) * 16;
        }
        // Gives 1 or 2 and picks the opening menuState. It must be read before the random-battle
        // loop below reuses cursorIndex as a scratch roll.
        this.cursorIndex = Math.abs(this.random.nextInt() % 2) + 1;
        if (this.cursorIndex == 1) {
            this.menuState = 0;
        } else {
            this.menuState = 2;
        }
        // Zeroing first leaves unfilled slots at row 0 with health 0, which advancePhase treats as
        // absent.
        enemyAlive = new int[]{0, 0, 0, 0, 0, 0};
        int pair;
        // Stages 3 and 4 share stats set 2. Any stage outside 2..7 loads nothing, so earlier data
        // stays in place.
        if (stage == 2) {
            GameScreen.loadStats(1);
        } else if (stage == 3) {
            GameScreen.loadStats(2);
        } else if (stage == 4) {
            GameScreen.loadStats(2);
        } else if (stage == 5) {
            GameScreen.loadStats(3);
        } else if (stage == 6) {
            GameScreen.loadStats(4);
        } else if (stage == 7) {
            GameScreen.loadStats(5);
        }
        if (battleType == 2) {
            // One to three enemies. Each roll of 1..10 gives row 2 on 1-2, row 1 on 3-5 and row 0
            // on 6-10. On stage 7 only, a 10 gives row 3.
            this.battleSlot = Math.abs(this.random.nextInt() % 3) + 1;
            for (int slot = 0; slot < this.battleSlot * 2; slot += 2) {
                this.cursorIndex = Math.abs(this.random.nextInt() % 10) + 1;
                if (this.cursorIndex > 5) {
                    if (stage == 7) {
                        if (this.cursorIndex > 9) {
                            enemyAlive[slot] = 3;
                            enemyAlive[slot + 1] = enemyPositions[3][1];
                        } else {
                            enemyAlive[slot] = 0;
                            enemyAlive[slot + 1] = enemyPositions[0][1];
                        }
                    } else {
                        enemyAlive[slot] = 0;
                        enemyAlive[slot + 1] = enemyPositions[0][1];
                    }
                } else if (this.cursorIndex > 2) {
                    enemyAlive[slot] = 1;
                    enemyAlive[slot + 1] = enemyPositions[1][1];
                } else {
                    enemyAlive[slot] = 2;
                    enemyAlive[slot + 1] = enemyPositions[2][1];
                }
            }
        } else {
            this.battleSlot = 3;
            if ((stage == 4 || stage == 6) && battleType == 3) {
                enemyAlive[0] = 2;
                enemyAlive[1] = enemyPositions[2][1];
                enemyAlive[2] = 2;
                enemyAlive[3] = enemyPositions[2][1];
                enemyAlive[4] = 2;
                enemyAlive[5] = enemyPositions[2][1];
            } else if (stage == 3) {
                enemyAlive[0] = 2;
                enemyAlive[1] = enemyPositions[2][1];
                enemyAlive[2] = 2;
                enemyAlive[3] = enemyPositions[2][1];
                enemyAlive[4] = 2;
                enemyAlive[5] = enemyPositions[2][1];
            } else if (stage == 4 || stage == 5 || stage == 2 || stage == 6) {
                enemyAlive[0] = 2;
                enemyAlive[1] = enemyPositions[2][1];
                enemyAlive[2] = 2;
                enemyAlive[3] = enemyPositions[2][1];
                enemyAlive[4] = 3;
                enemyAlive[5] = enemyPositions[3][1];
            } else if (stage == 7) {
                enemyAlive[0] = 3;
                enemyAlive[1] = enemyPositions[3][1];
                enemyAlive[2] = 3;
                enemyAlive[3] = enemyPositions[3][1];
                enemyAlive[4] = 4;
                enemyAlive[5] = enemyPositions[4][1];
                // Changes battleType for everything that runs after this reset.
                battleType = 10;
            }
        }
        int[] imageCodes = new int[3];
        int[] altCodes = new int[3];

        // All three slots are mapped, empty ones included (they point at row 0). A key with no
        // case leaves both codes at 0.
        for (int index = 0; index < 3; ++index) {
            switch (enemyPositions[enemyAlive[index * 2]][0]) {
                case 1 -> {
                    imageCodes[index] = 20412;
                    altCodes[index] = 1618;
                }
                case 3 -> {
                    imageCodes[index] = 15236;
                    altCodes[index] = 1832;
                }
                case 5 -> {
                    imageCodes[index] = 13648;
                    altCodes[index] = 1584;
                }
                case 8 -> {
                    imageCodes[index] = 10147;
                    altCodes[index] = 1375;
                }
                case 10, 20, 51 -> {
                    imageCodes[index] = 11526;
                    altCodes[index] = 2118;
                }
                case 25 -> {
                    imageCodes[index] = 6425;
                    altCodes[index] = 1768;
                }
                case 30, 40, 60 -> {
                    imageCodes[index] = 8197;
                    altCodes[index] = 1946;
                }
                case 45 -> {
                    imageCodes[index] = 2660;
                    altCodes[index] = 1587;
                }
                case 50, 100 -> {
                    imageCodes[index] = 4251;
                    altCodes[index] = 2170;
                }
                case 75, 150 -> {
                    imageCodes[index] = 19314;
                    altCodes[index] = 1094;
                }
                case 500 -> {
                    imageCodes[index] = 17072;
                    altCodes[index] = 2238;
                }
            }
        }

        // The first failing load skips every later assignment. The fresh auxImages and frameImages
        // arrays then keep null entries.
        try {
            backgroundImage3 = getImageByCode(58070);
            auxImages = new Image[3];
            auxImages[0] = getImageByCode(imageCodes[0]);
            auxImages[1] = getImageByCode(imageCodes[1]);
            auxImages[2] = getImageByCode(imageCodes[2]);
            backgroundImage2 = getImageByCode(0);
            iconImage = getImageByCode(52288);
            bgImage = getImageByCode(2151);
            cursorImage2 = getImageByCode(61264);
            cursorImage = getImageByCode(50342);
            borderImage = getImageByCode(52441);
            frameImages = new Image[7];
            frameImages[0] = getImageByCode(55623);
            frameImages[1] = getImageByCode(55163);
            frameImages[2] = getImageByCode(54481);
            frameImages[3] = getImageByCode(54160);
            frameImages[4] = getImageByCode(53925);
            frameImages[5] = getImageByCode(53476);
            frameImages[6] = getImageByCode(52773);
        } catch (Exception ignored) {
        }

        animStep = 0;
        expGain = 0;
        for (pair = 0; pair < this.battleSlot * 2; pair += 2) {
            // Doubles after each add. For keys 5 and 5: (0+5)*2 = 10, then (10+5)*2 = 30.
            expGain = (expGain + enemyPositions[enemyAlive[pair]][0]) * 2;
            // Each enemy adds between 1 and 10 times its key.
            animStep += Math.abs(this.random.nextInt() % (10 * enemyPositions[enemyAlive[pair]][0])) + 1;
        }

        // Overrides the computed gain whatever the enemies were.
        if (bossLevel == 12) {
            expGain = 500;
        }

        // Cleared last, so the flag stays set for the whole reload.
        this.busy = false;
    }

    /**
     * Returns the index of the position-th nonzero entry among the first nine itemCounts
     * (1-based). For counts {0,3,0,2,...} and position 2 it returns 3. With no match it returns
     * one less than the number of nonzero entries, which is not an item index.
     */
    private static int findSlot(int position) {
        int count = -1;
        int index = 0;

        while (index < 9) {
            if (itemCounts[index] != 0) {
                ++count;
            }
            if (count + 1 == position) {
                return index;
            }
            ++index;
        }
        return count;
    }

    /**
     * States 2, 3 and 4 are the turns of enemy slots 0, 1 and 2. After an enemy acts, this moves
     * on to the next living slot, or else to 5 or 6 depending on whether baseValuesA[0] is
     * nonzero.
     */
    public final void advancePhase() {
        if (menuState == 2 || menuState == 3 || menuState == 4) {
            cursorIndex = chooseVariant();
            attack(cursorIndex);
        }
        // Records who acted and on which target before menuState moves on.
        activeSide = menuState;
        fadeLevel = cursorIndex;
        // Slot health sits at enemyAlive[3] and [5]. A zero there skips that enemy's turn.
        if (menuState < 1 + battleSlot) {
            if (menuState == 2 && enemyAlive[3] != 0) {
                menuState = 3;
            } else if (menuState == 2 && enemyAlive[3] == 0 && enemyAlive[5] != 0) {
                menuState = 4;
            } else if (menuState == 3 && enemyAlive[5] != 0) {
                menuState = 4;
            } else if (baseValuesA[0] != 0) {
                menuState = 5;
            } else {
                menuState = 6;
            }
        } else if (baseValuesA[0] != 0) {
            menuState = 5;
        } else {
            menuState = 6;
        }
    }

    // The acting enemy attacks the given target; one random roll picks a special move by enemy type
    private void attack(int target) {
        // The slot row sits at enemyAlive[(menuState-1)*2-2], so menuState must be 2..4 here.
        // State 3 reads index 2, for example.
        int selfHeal = 0;
        boolean hitsBoth = false;
        int damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2];
        switch (enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][0]) {
            // Roll 10 only, so 10% for 1.5x damage with integer halving: base 7 gives 7+3 = 10.
            case 1, 3, 5, 8, 25, 45 -> {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 9) {
                    damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] + enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    attackPower = 4;
                    muteAll();
                    playSound(3);
                }
            }
            case 10, 20, 51 -> {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] + enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    attackPower = 4;
                    muteAll();
                    playSound(3);
                } else if (roll > 7) {
                    actionType = 3;
                    attackPower = 8;
                    muteAll();
                    playSound(5);
                    damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] + enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2];
                }
            }
            case 30, 40, 60 -> {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] + enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    attackPower = 4;
                    muteAll();
                    playSound(3);
                } else if (roll > 6) {
                    hitsBoth = true;
                    actionType = 4;
                    attackPower = 8;
                    muteAll();
                    playSound(5);
                }
            }
            case 50, 100 -> {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] + enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    attackPower = 4;
                    muteAll();
                    playSound(3);
                } else if (roll > 6) {
                    // Takes effect only when bonusTimer is 0. Otherwise the sound still plays but
                    // the hit keeps base damage and counts as a plain hit.
                    if (bonusTimer == 0) {
                        damage = 0;
                        attackPower = 8;
                        actionType = 5;
                        bonusTimer = 3;
                    }
                    muteAll();
                    playSound(5);
                }
            }
            case 75, 150 -> {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    actionType = 2;
                    attackPower = 4;
                    muteAll();
                    playSound(3);
                    damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] + enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] / 2;
                } else if (roll > 6) {
                    selfHeal = 1;
                    actionType = 6;
                    attackPower = 8;
                    muteAll();
                    playSound(5);
                }
            }
            // Roll bands: 9-10 1.5x, 8 heal, 7 bonus, 6 both, 5 double, 4 fixed 9999, 1-3 plain.
            case 500 -> {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] + enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    attackPower = 4;
                    muteAll();
                    playSound(3);
                } else if (roll > 7) {
                    selfHeal = 1;
                    actionType = 6;
                    attackPower = 8;
                    muteAll();
                    playSound(5);
                } else if (roll > 6) {
                    if (bonusTimer == 0) {
                        damage = 0;
                        attackPower = 8;
                        actionType = 5;
                        bonusTimer = 3;
                    }
                    muteAll();
                    playSound(5);
                } else if (roll > 5) {
                    hitsBoth = true;
                    actionType = 4;
                    attackPower = 8;
                    muteAll();
                    playSound(5);
                } else if (roll > 4) {
                    actionType = 3;
                    attackPower = 8;
                    muteAll();
                    playSound(5);
                    damage = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] + enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2];
                } else if (roll > 3) {
                    actionType = 7;
                    attackPower = 8;
                    muteAll();
                    playSound(5);
                    damage = 9999;
                }
            }
        }

        // Target 1 or a both-target move hits this side. A side at 0 takes no more damage.
        if (baseValuesA[0] != 0 && (hitsBoth || target == 1)) {
            // Reduction is defence squared over 8, plus 5. Defence 4 gives 16/8+5 = 7, so a 10
            // hits for 3.
            int damageA = damage - (baseValuesA[3] * baseValuesA[3] / 8 + 5);
            if (hitsBoth) {
                guardFlags[0] = true;
            }

            // Any hit whose damage stayed at base and that is neither two-target nor a heal is
            // relabelled as plain (type 1).
            if (damage == enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] && !hitsBoth && selfHeal == 0) {
                actionType = 1;
                attackPower = 4;
                muteAll();
                playSound(3);
            }

            // Even the 0-damage bonus move lands as 1 through this floor.
            if (damageA < 1) {
                damageA = 1;
            }

            // Each nonzero damageDealt halves one hit and is spent. Halving after the floor can
            // bring 1 down to 0.
            if (damageDealt != 0 && actionType != 5) {
                damageA /= 2;
                --damageDealt;
            }

            damageShown = damageA;
            baseValuesA[0] -= damageA;
            if (baseValuesA[0] < 0) {
                baseValuesA[0] = 0;
            }
        }

        if (baseHealth[0] != 0 && (hitsBoth || target == 2)) {
            // This side's reduction is defence squared over 10, plus 2. Defence 5 gives 25/10+2 =
            // 4.
            int damageB = damage - (baseHealth[3] * baseHealth[3] / 10 + 2);
            if (hitsBoth) {
                guardFlags[1] = true;
            }

            if (damage == enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][2] && !hitsBoth && selfHeal == 0) {
                actionType = 1;
                attackPower = 4;
                muteAll();
                playSound(3);
            }

            if (damageB < 1) {
                damageB = 1;
            }

            if (healAmount != 0 && actionType != 5) {
                damageB /= 2;
                --healAmount;
            }

            // On a two-target hit this overwrites the value from the first side, so this side's
            // number is what gets shown.
            damageShown = damageB;
            baseHealth[0] -= damageB;
            if (baseHealth[0] < 0) {
                baseHealth[0] = 0;
            }
        }

        // The battle is lost only once both sides are at 0.
        if (baseHealth[0] == 0 && baseValuesA[0] == 0) {
            battleOver = true;
        }

        if (selfHeal == 1) {
            // Heals half the base attack, capped at the enemy's full health. Base 9 restores 4.
            enemyAlive[(menuState - 1) * 2 - 1] += damage / 2;
            if (enemyAlive[(menuState - 1) * 2 - 1] > enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][1]) {
                enemyAlive[(menuState - 1) * 2 - 1] = enemyPositions[enemyAlive[(menuState - 1) * 2 - 2]][1];
            }
        }
    }

    /**
     * The key is (palette-1)*20 + shade, so palette 3 with shade 5 gives 45. A shade of 20 or more
     * falls into the next palette's keys. A key with no case leaves the current colour unchanged.
     * graphics must be set before this is called.
     */
    private static void setPaletteColor(int palette, int shade) {
        switch ((palette - 1) * 20 + shade) {
            case 0 -> graphics.setColor(109, 183, 71);
            case 1 -> graphics.setColor(36, 101, 19);
            case 2 -> graphics.setColor(110, 102, 110);
            case 3, 4 -> graphics.setColor(189, 154, 132);
            case 5, 6, 7, 28, 46, 47, 48, 66, 67, 116, 117 -> graphics.setColor(253, 92, 65);
            case 8, 9, 10 -> graphics.setColor(158, 1, 1);
            case 20 -> graphics.setColor(172, 143, 91);
            case 21 -> graphics.setColor(133, 105, 56);
            case 22 -> graphics.setColor(217, 203, 176);
            case 23, 24 -> graphics.setColor(132, 113, 78);
            case 25 -> graphics.setColor(96, 49, 49);
            case 26 -> graphics.setColor(163, 21, 21);
            case 27 -> graphics.setColor(192, 213, 140);
            case 29, 30 -> graphics.setColor(52, 120, 34);
            case 40, 60 -> graphics.setColor(109, 183, 71);
            case 41, 42, 63 -> graphics.setColor(161, 111, 80);
            case 43, 45, 61 -> graphics.setColor(40, 105, 7);
            case 44, 64 -> graphics.setColor(251, 138, 138);
            case 49, 50 -> graphics.setColor(119, 221, 255);
            case 62, 69, 109, 110, 113, 130 -> graphics.setColor(165, 232, 254);
            case 65, 106 -> graphics.setColor(240, 240, 240);
            case 68 -> graphics.setColor(248, 48, 40);
            case 80 -> graphics.setColor(155, 143, 124);
            case 81, 85 -> graphics.setColor(61, 103, 50);
            case 82, 84 -> graphics.setColor(187, 47, 47);
            case 83 -> graphics.setColor(0, 222, 255);
            case 86, 108, 114, 115, 129 -> graphics.setColor(255, 0, 0);
            case 87 -> graphics.setColor(255, 127, 107);
            case 88, 89 -> graphics.setColor(193, 247, 255);
            case 100 -> graphics.setColor(240, 174, 104);
            case 101, 102, 103 -> graphics.setColor(134, 90, 43);
            case 104, 105 -> graphics.setColor(30, 60, 81);
            case 107 -> graphics.setColor(57, 44, 41);
            case 111 -> graphics.setColor(121, 123, 173);
            case 112 -> graphics.setColor(52, 55, 122);
            case 120 -> graphics.setColor(228, 202, 153);
            case 121, 122, 123 -> graphics.setColor(100, 87, 62);
            case 124, 125 -> graphics.setColor(133, 119, 93);
            case 126 -> graphics.setColor(68, 68, 68);
            case 127 -> graphics.setColor(230, 215, 215);
            case 128, 131 -> graphics.setColor(123, 149, 73);
        }

    }

}
