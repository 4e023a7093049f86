/*
 * Plays one random battle on stage 2 at progress 2 and checks that a single attack on the lone
 * enemy wins it, pays gold, raises each hero's stat 2, and returns the player to where the battle
 * began.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BattleTest {

    @Test
    public void aRandomBattleWonByAttacking() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        Phone.goTo(2, 2);
        Phone.randomBattle();
        // Saved so the last asserts can show that the battle puts the player back on the same
        // spot.
        final int x = GameScreen.player.x;
        final int y = GameScreen.player.y;

        // one enemy of 10 HP, which acts first and hits Hallie; every roll of 10 is a critical
        Phone.waitFor("the heroes' turn", () -> Phone.screen.turn == 0);
        assertEquals(13, GameScreen.secondHeroStats[0]);
        // The first select picks the command and moves to choosing a target, which starts at index
        // 1; the second select strikes.
        Phone.battleKey(Phone.KEY_5);
        assertEquals(1, Phone.screen.targetIndex);
        Phone.battleKey(Phone.KEY_5);
        assertEquals(0, GameScreen.enemySlots[1]);
        assertTrue(GameScreen.battleOver);

        Phone.waitFor("the map", () -> GameScreen.screenState == 90);
        // Gold rises from the new game's 50 to 60.
        assertEquals(60, GameScreen.gold);
        assertEquals(2, GameScreen.firstHeroStats[2]);
        assertEquals(2, GameScreen.secondHeroStats[2]);
        assertEquals(x, GameScreen.player.x);
        assertEquals(y, GameScreen.player.y);
    }
}
