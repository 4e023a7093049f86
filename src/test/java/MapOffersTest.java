/*
 * Checks three map encounters from a new game: the item giver at 240, 198, the inn at 32, 118 and
 * the dealer at 16, 54. Each is reached by bump, which walks the player until a dialog opens.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapOffersTest {

    @Test
    public void itemBannerInnAndShopOffers() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        // Bryas gives a banner, starts the dialog timer, and raises item 0 from the new game's 1
        // to 2.
        Phone.bump(240, 198, Phone.KEY_8);
        assertEquals("Bryas", GameScreen.dialogLines[0]);
        assertEquals(1, GameScreen.bannerId);
        assertTrue(GameScreen.dialogTimer > 0);
        assertEquals(2, GameScreen.itemCounts[0]);
        // The test waits for the banner timer to run out before pressing select.
        Phone.waitFor("the banner to go", () -> GameScreen.dialogTimer == 0);
        Phone.press(Phone.KEY_5);

        // a second visit gives nothing more
        Phone.bump(240, 198, Phone.KEY_8);
        assertEquals(2, GameScreen.itemCounts[0]);
        Phone.press(Phone.KEY_5);

        // the inn's No closes the offer, Ok opens the menu
        Phone.bump(32, 118, Phone.KEY_8);
        // The inn's dialog offers a choice, which the soft keys answer.
        assertEquals("Gweneya", GameScreen.dialogLines[0]);
        assertTrue(GameScreen.dialogHasChoice);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameScreen.dialogOpen);
        Phone.bump(32, 118, Phone.KEY_8);
        // The left soft key accepts, opening the in-game menu as input mode 1; the right soft key
        // closes it again.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameScreen.inputMode);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.inputMode);

        // the dealer's Ok opens the shop, and the shop takes keys
        Phone.bump(16, 54, Phone.KEY_2);
        assertEquals("Shady Dealer", GameScreen.dialogLines[0]);
        // Accepting the dealer's offer sets input mode 2 with sub-mode 20, and right moves that to
        // 21.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, GameScreen.inputMode);
        assertEquals(20, GameScreen.subMode);
        Phone.press(Phone.KEY_6);
        assertEquals(21, GameScreen.subMode);
    }
}
