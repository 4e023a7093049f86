import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BattleEndsTest {

    @Test
    public void runAwayThenLose() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        Phone.goTo(2, 2);
        Phone.randomBattle();
        // randomBattle left every roll at 99 to start the battle; from here every roll is 0.
        Phone.screen.random = Phone.rolls(0);

        // Run is left of Attack on the wheel; a roll of 1 gets away from a random battle
        Phone.battleKey(Phone.KEY_4);
        Phone.battleKey(Phone.KEY_5);
        Phone.waitFor("the map", () -> GameScreen.screenState == 90);
        // Running away leaves the enemy at its full 10 HP and the gold at 50, with no reward.
        assertEquals(10, GameScreen.enemySlots[1]);
        assertEquals(50, GameScreen.gold);

        // with 1 HP each the heroes fall, and the game goes to the high score screen
        GameScreen.firstHeroStats[0] = 1;
        GameScreen.secondHeroStats[0] = 1;
        Phone.randomBattle();
        Phone.screen.random = Phone.rolls(0);
        // At most 20 presses, stopping once the battle screen is left, so a battle that never ends
        // fails in waitFor instead of hanging.
        for (int i = 0; i < 20 && GameScreen.screenState == 91; i++) {
            Phone.battleKey(Phone.KEY_5);
        }
        Phone.waitFor("the high score screen", () -> GameScreen.screenState == 50);
        assertEquals(0, GameScreen.firstHeroStats[0]);
        assertEquals(0, GameScreen.secondHeroStats[0]);
    }
}
