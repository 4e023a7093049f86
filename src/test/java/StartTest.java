/*
 * Boots the MIDlet from nothing and checks that the art is loaded, the game canvas takes the
 * display, and a key press leads from the splash to the main menu with New Game selected.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest {

    @Test
    public void splashThenPressAnyKeyThenMainMenu() throws Exception {
        Phone.start(null);
        assertNotNull("the art was read from /d.dat", GameScreen.images[23]);
        Phone.waitFor("the game screen", () -> Phone.midlet.display.getCurrent() == Phone.screen);
        Phone.press(Phone.KEY_8);
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 12);
        assertEquals("New Game", Phone.screen.mainMenuItems[GameScreen.menuSelection]);
    }
}
