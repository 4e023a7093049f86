/*
 * Checks that rolls fixed at 99 start no battle during a step on stage 1, but do on stage 2, where
 * the battle is type 2 and enemy slot 1 holds 10.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EncounterTest {

    @Test
    public void aHighRollStartsABattleButNeverOnStageOne() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        Phone.screen.random = Phone.rolls(99);
        Phone.walk(Phone.KEY_6);
        assertEquals(90, GameScreen.screenState);

        Phone.goTo(2, 2);
        Phone.randomBattle();
        assertEquals(2, GameScreen.battleType);
        assertEquals(10, GameScreen.enemySlots[1]);
    }
}
