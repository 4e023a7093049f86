import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScriptedBattleTest {

    /** Starts the battle the dialogue offers, with heroes too strong to fall and foes of 1 HP. */
    private static void startBattle() throws Exception {
        // Both rolls and hero stats are set before the dialogue's 5 starts the fight, so they
        // apply from its first turn.
        Phone.screen.random = Phone.rolls(99);
        GameScreen.firstHeroStats[0] = GameScreen.secondHeroStats[0] = 30000;
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the battle", () -> GameScreen.screenState == 91);
        // The foes are cut to 1 HP only once the battle screen is up, after the battle has placed
        // them.
        GameScreen.enemySlots[1] = GameScreen.enemySlots[3] = GameScreen.enemySlots[5] = 1;
    }

    private static void winWithOneHitEach() throws Exception {
        // The cap of 20 presses stops a battle that never ends from looping forever; the test then
        // fails on the next wait or check.
        for (int i = 0; i < 20 && !GameScreen.battleOver; i++) {
            Phone.battleKey(Phone.KEY_5);
        }
    }

    @Test
    public void theDreadLordThenXylus() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();

        // the Dread Lord's battle pays 1000 gold, raises the level and moves the story on
        Phone.screen.random = Phone.rolls(0);
        Phone.goTo(2, 4);
        Phone.bump(48, 38, Phone.KEY_2);
        assertEquals("Dread Lord", GameScreen.dialogLines[0]);
        startBattle();
        assertEquals(1, GameScreen.battleType);
        // no running from it, even on the roll that gets away from a random battle
        Phone.screen.random = Phone.rolls(0);
        Phone.waitFor("Maximus' turn", () -> Phone.screen.turn == 0);
        Phone.battleKey(Phone.KEY_4);
        Phone.battleKey(Phone.KEY_5);
        // A refused escape still spends Maximus' turn.
        assertEquals(1, Phone.screen.turn);
        assertFalse(GameScreen.battleOver);
        Phone.battleKey(Phone.KEY_6);
        Phone.screen.random = Phone.rolls(99);
        winWithOneHitEach();
        Phone.waitFor("the map", () -> GameScreen.screenState == 90);
        // The 1000 reward on top of the 50 gold held before the battle.
        assertEquals(1050, GameScreen.gold);
        assertEquals(5, GameScreen.progress);
        assertTrue(GameScreen.firstHeroStats[3] > 1);
        assertEquals(0, GameScreen.tileMap.tileIds[1][3]);

        // Xylus' battle is the last: its score is saved and the high score screen follows
        Phone.screen.random = Phone.rolls(0);
        Phone.goTo(7, 54);
        Phone.bump(240, 102, Phone.KEY_2);
        assertEquals("Xylus", GameScreen.dialogLines[0]);
        startBattle();
        winWithOneHitEach();
        assertEquals(10, GameScreen.battleType);
        Phone.waitFor("the high score screen", () -> GameScreen.screenState == 50);
        // Play time is taken from 356400, so a faster finish scores higher.
        assertEquals(356400 - GameScreen.playTime, Phone.screen.playerData.scores[1]);
        assertEquals(Phone.screen.playerData.scores[1], Phone.screen.playerData.pendingScore);
        // A fresh SaveData shows the score reached storage, not only memory.
        assertEquals(Phone.screen.playerData.scores[1], new SaveData(Phone.midlet.getAppProperty("gid"), "").scores[0]);
    }
}
