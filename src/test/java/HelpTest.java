import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HelpTest {

    @Test
    public void helpShowsItsTextAndGoesBack() throws Exception {
        Phone.startAtMenu();
        Phone.choose("Help");
        Phone.waitFor("help", () -> GameScreen.screenState == 60);
        assertEquals("KEY CONFIGURATION", GameScreen.dialogLines[1]);
        // the seven lines fit on a page, so down does not scroll
        Phone.press(Phone.KEY_8);
        // The offset stays at 0 because there is nothing below the page.
        assertEquals(0, Phone.screen.scrollOffset);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 12);
    }
}
