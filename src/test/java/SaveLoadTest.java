/*
 * Sets up the game so stage 1 is at progress 2 with Bryas' item taken, saves at the inn, and
 * changes state afterwards. Loading from the main menu, and again from the in-game menu, must
 * bring back the saved values rather than the later ones.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveLoadTest {

    @Test
    public void saveAtTheInnThenLoadGame() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        // Bryas gives a second item, then Lord Durnor sets progress 2.
        Phone.bump(240, 198, Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        Phone.bump(64, 246, Phone.KEY_8);
        Phone.press(Phone.KEY_5);

        // the inn heals, and its menu saves
        GameScreen.firstHeroStats[0] = 5;
        // Reaching the inn restores the first hero from 5 to 31.
        Phone.bump(32, 118, Phone.KEY_8);
        assertEquals(31, GameScreen.firstHeroStats[0]);
        // Three downs in the in-game menu reach Save; at the inn it gives sub-mode 11, whereas
        // away from an inn it gives 12.
        Phone.press(Phone.SOFT_LEFT, Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_5);
        assertEquals(11, GameScreen.subMode);
        SaveData saved = new SaveData();
        saved.loadGameData();
        // Stat 18 of the stored record is 0 when nothing has been saved, so 2 here shows the save
        // was written.
        assertEquals(2, saved.playerStats[18]);
        assertEquals(2, saved.playerStats[9]);

        // changes after the save are lost when it is loaded from the main menu
        GameScreen.gold = 7;
        GameScreen.itemCounts[0] = 0;
        // After the save message closes, the menu's Menu item asks NO first; left and select
        // choose YES, returning to the main menu.
        Phone.press(Phone.KEY_5, Phone.KEY_8, Phone.KEY_8, Phone.KEY_5, Phone.KEY_4, Phone.KEY_5);
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 12);
        // With a save present, the main menu opens on Load Game.
        assertEquals("Load Game", Phone.screen.mainMenuItems[GameScreen.menuSelection]);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the map", () -> GameScreen.screenState == 90);
        assertEquals(1, GameScreen.stage);
        assertEquals(2, GameScreen.progress);
        assertEquals(50, GameScreen.gold);
        assertEquals(2, GameScreen.itemCounts[0]);
        assertEquals(1, GameScreen.eventStates[0]);
        assertEquals(31, GameScreen.firstHeroStats[0]);
        // The player comes back at 64, 154, the inn position stored with the save, rather than
        // where he stood when leaving.
        assertEquals(64, GameScreen.player.x);
        assertEquals(154, GameScreen.player.y);
        assertEquals(0, GameScreen.tileMap.tileIds[1][9]);

        // the in-game menu's Load brings the save back too
        GameScreen.gold = 7;
        // Four ups from the top of the in-game menu reach Load, which asks first, as sub-mode 2;
        // left and select confirm it.
        Phone.press(Phone.SOFT_LEFT, Phone.KEY_2, Phone.KEY_2, Phone.KEY_2, Phone.KEY_2, Phone.KEY_5);
        assertEquals(2, GameScreen.subMode);
        Phone.press(Phone.KEY_4, Phone.KEY_5);
        Phone.waitFor("the map", () -> GameScreen.screenState == 90);
        assertEquals(50, GameScreen.gold);
    }
}
