import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InGameMenuTest {

    @Test
    public void mapSkillsItemsSaveSoundAndBackToTheMainMenu() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        // The left soft key opens the in-game menu, input mode 1.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameScreen.inputMode);

        // Map shows the mini-map; any key goes back to the map
        Phone.press(Phone.KEY_5);
        assertEquals(4, GameScreen.subMode);
        Phone.press(Phone.KEY_5);
        assertEquals(0, GameScreen.inputMode);

        // Skill, for Maximus: his skill list
        Phone.press(Phone.SOFT_LEFT, Phone.KEY_8, Phone.KEY_5, Phone.KEY_5);
        assertEquals(10, GameScreen.subMode);
        assertEquals(1, Phone.screen.phase);
        assertEquals("Strong attack that crushes", GameScreen.dialogLines[0]);
        Phone.press(Phone.SOFT_RIGHT);

        // Item, for Maximus: a Potion heals him
        GameScreen.firstHeroStats[0] = 5;
        // From Skill, one down is Item; select it and pick Maximus.
        Phone.press(Phone.KEY_8, Phone.KEY_5, Phone.KEY_5);
        assertEquals(9, GameScreen.subMode);
        assertEquals(1, Phone.screen.listLength);
        Phone.press(Phone.KEY_5);
        assertEquals(31, GameScreen.firstHeroStats[0]);
        assertEquals(0, GameScreen.itemCounts[0]);
        // Using the last Potion removes its entry from the list.
        assertEquals(0, Phone.screen.listLength);
        // an empty list takes no selection, whatever skills the story has unlocked
        GameScreen.progress = 5;
        Phone.press(Phone.KEY_5);
        assertEquals(9, GameScreen.subMode);
        Phone.press(Phone.SOFT_RIGHT);

        // Save away from an inn asks to save at one, and writes nothing
        Phone.press(Phone.KEY_8, Phone.KEY_5);
        assertEquals(12, GameScreen.subMode);
        Phone.press(Phone.KEY_5);
        assertEquals(0, GameScreen.subMode);
        // Nothing was saved, so stat 18 is 0; a save at the inn gives 2.
        SaveData saved = new SaveData();
        saved.loadGameData();
        assertEquals(0, saved.playerStats[18]);

        // Sound turns off and on
        Phone.press(Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_5);
        assertEquals(3, GameScreen.subMode);
        assertEquals("Sound On", Phone.screen.mainMenuItems[2]);
        Phone.press(Phone.KEY_5, Phone.KEY_5);
        assertEquals("Sound Off", Phone.screen.mainMenuItems[2]);
        Phone.press(Phone.KEY_5);

        // Menu asks, NO first; YES goes back to the main menu
        Phone.press(Phone.KEY_2, Phone.KEY_5);
        assertEquals(2, GameScreen.subMode);
        // NO is selected first, so this closes the question.
        Phone.press(Phone.KEY_5);
        assertEquals(0, GameScreen.subMode);
        // Reopen Menu, KEY_4 to YES, then select it.
        Phone.press(Phone.KEY_5, Phone.KEY_4, Phone.KEY_5);
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 12);
    }
}
