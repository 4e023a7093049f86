import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoundTest {

    @Test
    public void soundOffThenOn() throws Exception {
        Phone.startAtMenu();
        assertTrue(GameScreen.account.ready);
        Phone.choose("Sound Off");
        assertFalse(GameScreen.account.ready);
        assertEquals("Sound On", Phone.screen.mainMenuItems[2]);
        Phone.press(Phone.KEY_5);
        assertTrue(GameScreen.account.ready);
        assertEquals("Sound Off", Phone.screen.mainMenuItems[2]);
    }
}
