/*
 * Checks that the About item opens screen state 21, that the select key leaves it there, and that
 * the right soft key returns to the main menu, state 12.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AboutTest {

    @Test
    public void aboutShowsAndGoesBack() throws Exception {
        Phone.startAtMenu();
        Phone.choose("About");
        Phone.waitFor("about", () -> GameScreen.screenState == 21);
        Phone.press(Phone.KEY_5);
        assertEquals(21, GameScreen.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 12);
    }
}
