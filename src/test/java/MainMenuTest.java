/*
 * Checks the main menu's wrap-around selection without a save, and again once a save exists. In
 * the second case Load Game at index 0 joins the cycle, and the menu opens on it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainMenuTest {

    @Test
    public void itemsCycleAndLoadGameIsOfferedOnlyWithASave() throws Exception {
        Phone.startAtMenu();
        // Without a save the cycle runs from 1 to 7: left from 1 gives 7, right from 7 gives 1,
        // and seven downs come back to 1.
        assertEquals(1, GameScreen.menuSelection);
        Phone.press(Phone.KEY_4);
        assertEquals(7, GameScreen.menuSelection);
        Phone.press(Phone.KEY_6);
        assertEquals(1, GameScreen.menuSelection);
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.KEY_8);
        }
        assertEquals(1, GameScreen.menuSelection);
        Phone.press(Phone.KEY_2, Phone.KEY_2);
        // Two ups from 1 give 7 and then 6.
        assertEquals(6, GameScreen.menuSelection);

        // with a saved game the menu opens on Load Game, and it is in the cycle
        SaveData.deleteDatabase();
        // The save is written straight through SaveData, with the new game's hero stats and 50
        // gold.
        SaveData.saveGameData(new int[] {31, 10, 0, 1}, new int[] {15, 31, 0, 1}, new int[9], 50, 3, 2,
                new int[8], 0);
        // Leaving Help rebuilds the main menu, so it now sees the save.
        Phone.choose("Help");
        Phone.waitFor("help", () -> GameScreen.screenState == 60);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 12);
        assertEquals(0, GameScreen.menuSelection);
        Phone.press(Phone.KEY_4);
        assertEquals(7, GameScreen.menuSelection);
        Phone.press(Phone.KEY_6);
        assertEquals(0, GameScreen.menuSelection);
    }
}
