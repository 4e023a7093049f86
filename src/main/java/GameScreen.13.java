import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * The code here fills the shared static tables that drawing and game logic read. The load methods
 * assign a new array each time rather than editing the old one, so a reference taken before a load
 * keeps the previous contents.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Seeding with the current time gives a different random sequence on each run.
     */
    public Random random = new Random(System.currentTimeMillis());
    public static Image cursorImage2;
    public static Image iconImage2;
    public static Image[] frameImages;

    /**
     * For a speaker's message, line 0 holds the name and the rest hold the text. A blank line 0
     * means no name is shown. Some messages also start their text with an empty line.
     */
    public static String[] dialogLines;
    public static int[] baseValuesA;
    public static int[] baseHealth;
    /**
     * One row per entry of the current tier, each with at least four values. Tiers 1 to 4 give
     * four rows and tier 5 gives five.
     */
    public static int[][] enemyPositions;

    /**
     * Returns 1 or 2. Both arrays must be non-null with at least one element, or this throws. If
     * both first elements are zero, the result is 2 because the first check wins.
     */
    private int chooseVariant() {
        // nextInt() % 2 can be -1, 0 or 1. The abs maps that to 0 or 1, so adding 1 gives 1 or 2
        // with equal odds.
        int variant = Math.abs(random.nextInt() % 2) + 1;
        // A zero first element forces the other variant whatever the random pick was.
        if (baseValuesA[0] == 0) {
            variant = 2;
        } else if (baseHealth[0] == 0) {
            variant = 1;
        }
        return variant;
    }

    // Loads the stat table for tiers 1 to 5; any other tier leaves it unchanged.
    private static void loadStats(int tier) {
        // Within every tier, the last row holds the largest value in each column. For tier 1 that
        // is 10, 500, 25, 19 against 5, 50, 15, 5 for the row before it.
        if (tier == 1) {
            enemyPositions = new int[4][];
            enemyPositions[0] = new int[]{1, 10, 3, 1};
            enemyPositions[1] = new int[]{3, 30, 9, 3};
            enemyPositions[2] = new int[]{5, 50, 15, 5};
            enemyPositions[3] = new int[4];
            enemyPositions[3][0] = 10;
            enemyPositions[3][1] = 500;
            enemyPositions[3][2] = 25;
            enemyPositions[3][3] = 19;
            return;
        }
        if (tier == 2) {
            enemyPositions = new int[4][];
            enemyPositions[0] = new int[]{5, 100, 20, 5};
            enemyPositions[1] = new int[]{8, 300, 50, 25, 8};
            enemyPositions[2] = new int[]{10, 500, 75, 30, 10};
            enemyPositions[3] = new int[4];
            enemyPositions[3][0] = 30;
            enemyPositions[3][1] = 2000;
            enemyPositions[3][2] = 150;
            enemyPositions[3][3] = 85;
            return;
        }
        if (tier == 3) {
            enemyPositions = new int[4][];
            enemyPositions[0] = new int[]{20, 1000, 125, 60};
            enemyPositions[1] = new int[]{25, 1500, 200, 100};
            enemyPositions[2] = new int[]{30, 2000, 250, 175};
            enemyPositions[3] = new int[4];
            enemyPositions[3][0] = 50;
            enemyPositions[3][1] = 5000;
            enemyPositions[3][2] = 320;
            enemyPositions[3][3] = 300;
            return;
        }
        if (tier == 4) {
            enemyPositions = new int[4][];
            enemyPositions[0] = new int[]{40, 3000, 280, 200};
            enemyPositions[1] = new int[]{45, 4000, 400, 250};
            enemyPositions[2] = new int[]{50, 5000, 600, 300};
            enemyPositions[3] = new int[4];
            enemyPositions[3][0] = 75;
            enemyPositions[3][1] = 20000;
            enemyPositions[3][2] = 800;
            enemyPositions[3][3] = 450;
            return;
        }
        if (tier == 5) {
            // This is the only tier with five rows, so loops over the table must use its length
            // rather than a fixed four.
            enemyPositions = new int[5][];
            enemyPositions[0] = new int[]{51, 6000, 700, 400};
            enemyPositions[1] = new int[]{60, 8000, 900, 600};
            enemyPositions[2] = new int[]{100, 10000, 1100, 800};
            enemyPositions[3] = new int[]{150, 20000, 1300, 1000};
            enemyPositions[4] = new int[4];
            enemyPositions[4][0] = 500;
            enemyPositions[4][1] = 50000;
            enemyPositions[4][2] = 1500;
            enemyPositions[4][3] = 1200;
            return;
        }
    }

    // Loads the text lines for the given key; an unknown key leaves them unchanged.
    private static void loadDialogue(int key) {
        // Each key replaces dialogLines with a new array. Speaker messages run from 3 to 6 lines.
        // Keys 1 to 3, 60 and 61 follow other layouts, described at each of them.
        if (key == 100) {
            dialogLines = new String[]{
                "Gweneya", "", "Do you want to rest", "in my Inn?"
            };
            return;
        }
        if (key == 101) {
            dialogLines = new String[]{
                "Ithwenn", "I heard the Dread Lord is", "raising the dead from their",
                "peaceful slumber...poor Mama,", "I fear for her soul."
            };
            return;
        }
        if (key == 102) {
            dialogLines = new String[]{
                "Balin", "Have you heard of the", "Dread Lord? The whole", "town is in fear."
            };
            return;
        }
        if (key == 103) {
            dialogLines = new String[]{
                "Fellham Guard", "", "Halt! These grounds are", "off limits for civilians."
            };
            return;
        }
        // Key 104 has no entry, so asking for it keeps whatever text was loaded last.
        if (key == 105) {
            dialogLines = new String[]{
                "Shady Dealer", "Psst!! You look like the", "adventuring sort. Come here", "and take a look at my goods."
            };
            return;
        }
        if (key == 106) {
            dialogLines = new String[]{
                "Bryas", "", "Stay away from me! Here,", "take this and go away!"
            };
            return;
        }
        if (key == 107) {
            dialogLines = new String[]{
                "Galann", "The Dread Lord's army has", "been trying to take over",
                "Fellham but the Council", "guards have managed to keep", "them at bay."
            };
            return;
        }
        if (key == 108) {
            dialogLines = new String[]{
                "Ayla", "Since the Dread Lord", "appeared, the town has been",
                "fortified with a guard watch.", "We're not allowed to leave!"
            };
            return;
        }
        if (key == 109) {
            dialogLines = new String[]{
                "Lord Durnor", "Maximus? Is that you? Of", "course you may pass! I will",
                "inform the guards at once."
            };
            return;
        }
        if (key == 110) {
            dialogLines = new String[]{
                "Bryas", "", "Leave me alone!"
            };
            return;
        }
        if (key == 111) {
            // An empty name and an empty first text line push the short message down to line 2.
            dialogLines = new String[]{
                "", "", "The gate is locked!"
            };
            return;
        }
        if (key == 112) {
            dialogLines = new String[]{
                "", "There's a deep hollow", "in the stone, as if", "something is missing."
            };
            return;
        }
        if (key == 113) {
            dialogLines = new String[]{
                "", "The key slides in smoothly.", "You hear something unlock", "in the distance."
            };
            return;
        }
        if (key == 114) {
            dialogLines = new String[]{
                "Dread Lord", "So, you mortals dare to", "come into my lair. Prepare", "to meet your maker!"
            };
            return;
        }
        if (key == 115) {
            dialogLines = new String[]{
                "", "", "Nothing here"
            };
            return;
        }
        if (key == 116) {
            dialogLines = new String[]{
                "", "", "There is a key here"
            };
            return;
        }
        if (key == 117) {
            dialogLines = new String[]{
                "Bestadale Guard", "Danger lurks here,", "stranger. I would", "advise you to be wary."
            };
            return;
        }
        if (key == 118) {
            dialogLines = new String[]{
                "Bestadale Guard", "A little kindness goes a", "long way in these dark", "times, stranger. Watch", "your back."
            };
            return;
        }
        if (key == 119) {
            dialogLines = new String[]{
                "Bestadale Guard", "Do not venture north,", "stranger. The Dread Lord",
                "dwells there and rumors", "are he serves Xylus."
            };
            return;
        }
        if (key == 120) {
            dialogLines = new String[]{
                "Kelnath", "You look tired. You may", "rest here at my camp,", "if you wish."
            };
            return;
        }
        if (key == 121) {
            dialogLines = new String[]{
                "Indrani", "Many get lost here. Find", "Olowyn. He knows his way", "around."
            };
            return;
        }
        if (key == 122) {
            dialogLines = new String[]{
                "Lyna", "I want to add the flower", "of death to my collection",
                "but it lies deep within a", "maze."
            };
            return;
        }
        if (key == 123) {
            dialogLines = new String[]{
                "Lyna", "Many thanks, stranger!", "Now my garden collection", "is complete!"
            };
            return;
        }
        if (key == 124) {
            dialogLines = new String[]{
                "Olowyn", "To create the talisman,", "find four elemental", "stones. When you're", "done, return to me."
            };
            return;
        }
        if (key == 125) {
            dialogLines = new String[]{
                "Olowyn", "There, the talisman is", "ready. Return north and", "good luck... Maximus."
            };
            return;
        }
        if (key == 126) {
            dialogLines = new String[]{
                "Leonin", "To leave the grove you", "must first create a", "talisman. Find Olowyn,", "he will know what to do."
            };
            return;
        }
        if (key == 127) {
            dialogLines = new String[]{
                "Lilah", "To enter the ruins, you", "must first seek permission", "from the monks of Matharm."
            };
            return;
        }
        if (key == 128) {
            dialogLines = new String[]{
                "Erina", "This path leads to a maze.", "Be careful, for many",
                "things lie hidden inside."
            };
            return;
        }
        if (key == 129) {
            dialogLines = new String[]{
                "", "", "The rock glows dim and", "shimmers before your eyes."
            };
            return;
        }
        if (key == 130) {
            dialogLines = new String[]{
                "", "", "The flower looks", "withered and burnt."
            };
            return;
        }
        if (key == 131) {
            dialogLines = new String[]{
                "Barrachi", "The Beastmen have taken", "over! You will have to", "subdue them to get deeper", "into the forest."
            };
            return;
        }
        if (key == 132) {
            dialogLines = new String[]{
                "Lost Trader", "I'm lost but business", "is still blooming! Need", "anything?"
            };
            return;
        }
        if (key == 133) {
            dialogLines = new String[]{
                "Dallewen", "Be wary, stranger. There", "is a beast that guards the",
                "entrance to the monastery.", "They call him Draka."
            };
            return;
        }
        if (key == 134) {
            dialogLines = new String[]{
                "Beastmen", "", "Fresh meat..."
            };
            return;
        }
        if (key == 135) {
            dialogLines = new String[]{
                "Draka", "Xylus has told me about", "you... and the taste of", "your flesh will mark an", "end to you now!"
            };
            return;
        }
        if (key == 136) {
            dialogLines = new String[]{
                "Dallewen", "", "You cannot pass until", "all beastmen are slain."
            };
            return;
        }
        if (key == 137) {
            dialogLines = new String[]{
                "Gillidan", "These ruins are full of", "hidden paths. (Step on a", "red box and press '5' to", "teleport to a new location)"
            };
            return;
        }
        if (key == 138) {
            dialogLines = new String[]{
                "Matharm Monk", "These grounds are off", "limits for those not of", "the monastery. You", "cannot pass!"
            };
            return;
        }
        if (key == 139) {
            dialogLines = new String[]{
                "Nathaniel", "Make camp with me", "stranger, if you", "are weary."
            };
            return;
        }
        if (key == 140) {
            dialogLines = new String[]{
                "Cazaf", "Xylus has warned me", "about you. Now feel the", "pain of my Demon Hand!"
            };
            return;
        }
        if (key == 141) {
            dialogLines = new String[]{
                "Matharm Monk", "A dark evil grows deep", "inside the monastery in",
                "Maddertor, an old castle", "built by our ancestors."
            };
            return;
        }
        if (key == 142) {
            dialogLines = new String[]{
                "Matharm Monk", "The monastery has many", "hidden switches on the",
                "walls and coded stones", "so be vigilant."
            };
            return;
        }
        if (key == 143) {
            dialogLines = new String[]{
                "Rochan", "", "Rest here stranger and", "ease your troubled mind."
            };
            return;
        }
        if (key == 144) {
            dialogLines = new String[]{
                "", "The pages turn before", "your eyes. You feel", "something watching you."
            };
            return;
        }
        if (key == 145) {
            dialogLines = new String[]{
                "Gargoyle Stone", "", "You dare disturb our", "rest? Die, mortal!"
            };
            return;
        }
        if (key == 146) {
            dialogLines = new String[]{
                "Mabgul", "So, you seek to enter", "Maddertor. You will die",
                "before you reach Xylus!"
            };
            return;
        }
        if (key == 147) {
            dialogLines = new String[]{
                "", "Nothing happens. The", "stone sequence must", "be wrong."
            };
            return;
        }
        if (key == 148) {
            dialogLines = new String[]{
                "", "The stone glows", "brightly under your", "touch."
            };
            return;
        }
        if (key == 149) {
            dialogLines = new String[]{
                "Xylus", "So, Maximus... we meet", "again. I will delight in", "making this... the last."
            };
            return;
        }
        if (key == 150) {
            dialogLines = new String[]{
                "CHEAT ENABLE", "", "CHEATER!!!"
            };
            return;
        }
        // This story page has no speaker line: every one of its 14 lines is text, starting at
        // index 0.
        if (key == 61) {
            dialogLines = new String[]{
                "Word traveled across", "the winds of Xylus, a", "chaotic being that had",
                "recently set up a", "stronghold in Maddertor,", "a castle deep within",
                "the monastery of Fellham.", "With him, came death and", "destruction. A silent",
                "figure of strength also", "appeared with his coming", "and his name too was",
                "whispered widely. They", "called him, Maximus."
            };
            return;
        }
        if (key == 60) {
            // Index 0 is blank and the title sits at index 1. The trailing spaces give all four
            // key lines the same 21-character width.
            dialogLines = new String[]{
                "", "KEY CONFIGURATION", "  ", "Keypad 2 - Move Up   ", "Keypad 4 - Move Left ", "Keypad 6 - Move Right", "Keypad 8 - Move Down "
            };
            return;
        }
        // Keys 1 to 3 store two lines per entry, so entry i is at lines 2i and 2i + 1. This key
        // holds four entries.
        if (key == 1) {
            dialogLines = new String[]{
                "Strong attack that crushes", "enemy bones",
                "Berserking wolf claw which", "will damage all enemies",
                "This skill will make your", "skin as hard as stone",
                "Beside its high damage, this", "skill can also steal life"
            };
            return;
        }
        // Two entries of two lines each.
        if (key == 2) {
            dialogLines = new String[]{
                "Soothing aura that will", "heal vitality",
                "Call upon the gods to grant", "your companion another life"
            };
            return;
        }
        // Nine entries in 18 lines. For example, entry 3 is at lines 6 and 7, the first mp line.
        // Being the last branch, it needs no return.
        if (key == 3) {
            dialogLines = new String[]{
                "Replenishes a small", "amount of HP",
                "Replenishes a medium", "amount of HP",
                "Replenishes a large", "amount of HP",
                "Restore a small portion of", "your mp",
                "Restore a moderate portion", "of your mp",
                "Restore a large portion of", "your mp",
                "Fully restore your hp", "and mp",
                "Revive a target with a", "small portion of life",
                "Revive a target and", "restore his hp"
            };
        }
    }

}
