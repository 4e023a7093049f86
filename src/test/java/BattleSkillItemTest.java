import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BattleSkillItemTest {

    @Test
    public void aPotionOnMaximusThenBoneCrusherThenWolfFang() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        Phone.goTo(2, 5);
        // HP 5 makes the heal visible; 75 MP covers Bone Crusher's 70.
        GameScreen.firstHeroStats[0] = 5;
        GameScreen.firstHeroStats[1] = 75;
        Phone.randomBattle();
        Phone.waitFor("Maximus' turn", () -> Phone.screen.turn == 0);

        // Item is two right of Attack; the Potion goes to Maximus
        Phone.battleKey(Phone.KEY_6);
        Phone.battleKey(Phone.KEY_6);
        Phone.battleKey(Phone.KEY_5);
        assertEquals(2, Phone.screen.phase);
        Phone.battleKey(Phone.KEY_5);
        assertEquals(4, Phone.screen.targetIndex);
        Phone.battleKey(Phone.KEY_5);
        // 31 is Maximus' HP at a new game.
        assertEquals(31, GameScreen.firstHeroStats[0]);
        // The one Potion a new game gives is used up.
        assertEquals(0, GameScreen.itemCounts[0]);

        // Hallie attacks, back to Attack on the wheel
        Phone.battleKey(Phone.KEY_4);
        Phone.battleKey(Phone.KEY_4);
        Phone.battleKey(Phone.KEY_5);
        Phone.battleKey(Phone.KEY_5);
        // Hallie's attack takes the enemy from 10 HP to 4.
        assertEquals(4, GameScreen.enemySlots[1]);

        // Maximus' Bone Crusher costs 70 MP and hits for twice his attack less the defence
        Phone.waitFor("Maximus' turn", () -> Phone.screen.turn == 0);
        Phone.battleKey(Phone.KEY_6);
        Phone.battleKey(Phone.KEY_5);
        assertEquals(1, Phone.screen.phase);
        Phone.battleKey(Phone.KEY_5);
        // 75 - 70 = 5.
        assertEquals(5, GameScreen.firstHeroStats[1]);
        Phone.battleKey(Phone.KEY_5);
        assertEquals(19, GameScreen.damageShown);
        assertEquals(0, GameScreen.enemySlots[1]);
        Phone.waitFor("the map", () -> GameScreen.screenState == 90);

        // Wolf Fang (progress 30, 100 MP) hits every enemy, and ends the battle when none is left
        GameScreen.progress = 30;
        GameScreen.firstHeroStats[1] = 100;
        Phone.randomBattle();
        Phone.waitFor("Maximus' turn", () -> Phone.screen.turn == 0);
        // The enemy is left with 1 HP, so Wolf Fang's single hit ends the battle.
        GameScreen.enemySlots[1] = 1;
        Phone.battleKey(Phone.KEY_6);
        Phone.battleKey(Phone.KEY_5);
        // KEY_8 moves down the skill list to Wolf Fang.
        Phone.battleKey(Phone.KEY_8);
        Phone.battleKey(Phone.KEY_5);
        // 100 - 100 = 0.
        assertEquals(0, GameScreen.firstHeroStats[1]);
        assertTrue(GameScreen.battleOver);
    }
}
