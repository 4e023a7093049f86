/*
 * Walks a new game into the shop and drives it by key presses alone, checking gold, the Potion
 * count in itemCounts[0] and the shop's subMode through a purchase that spends every coin, a
 * refused purchase and a sale.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ShopTest {

    @Test
    public void buyWithExactlyEnoughGoldThenTooLittleThenSell() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        Phone.bump(16, 54, Phone.KEY_2);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(20, GameScreen.subMode);

        // two Potions at 30 for exactly 60 gold
        GameScreen.gold = 60;
        Phone.press(Phone.KEY_5, Phone.KEY_5);
        assertEquals(24, GameScreen.subMode);
        Phone.press(Phone.KEY_6, Phone.KEY_6, Phone.KEY_5);
        assertEquals(28, GameScreen.subMode);
        assertEquals(0, GameScreen.gold);
        // Spending exactly 60 on two Potions leaves 0 gold and a count of 3, so a new game starts
        // with one.
        assertEquals(3, GameScreen.itemCounts[0]);

        // one more is refused
        Phone.press(Phone.KEY_5, Phone.KEY_5, Phone.KEY_5, Phone.KEY_6, Phone.KEY_5);
        // With 0 gold left, the purchase is refused and neither gold nor count moves.
        assertEquals(30, GameScreen.subMode);
        assertEquals(0, GameScreen.gold);
        assertEquals(3, GameScreen.itemCounts[0]);

        // selling pays half the price
        Phone.press(Phone.KEY_5, Phone.KEY_6);
        assertEquals(21, GameScreen.subMode);
        Phone.press(Phone.KEY_5, Phone.KEY_5, Phone.KEY_6, Phone.KEY_5);
        assertEquals(29, GameScreen.subMode);
        // Half of the Potion's price of 30 is 15, added to the 0 left after buying.
        assertEquals(15, GameScreen.gold);
        assertEquals(2, GameScreen.itemCounts[0]);

        // Back leaves the shop for the map
        Phone.press(Phone.KEY_5, Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.inputMode);
    }
}
