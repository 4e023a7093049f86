/*
 * Toggles sound from the main menu both ways, checking that the sound player's ready flag and the
 * label of the third menu item change together.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoundTest {

    @Test
    public void soundOffThenOn() throws Exception {
        Phone.startAtMenu();
        assertTrue(GameScreen.soundPlayer.ready);
        Phone.choose("Sound Off");
        assertFalse(GameScreen.soundPlayer.ready);
        assertEquals("Sound On", Phone.screen.mainMenuItems[2]);
        // The selection stays on the toggled item, so KEY_5 alone switches it back.
        Phone.press(Phone.KEY_5);
        assertTrue(GameScreen.soundPlayer.ready);
        assertEquals("Sound Off", Phone.screen.mainMenuItems[2]);
    }
}
