import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class ExitTest {

    @Test
    public void exitShowsTheLogosThenEnds() throws Exception {
        Phone.startAtMenu();
        Phone.choose("Exit");
        Phone.waitFor("the logos", () -> GameScreen.screenState == 20);
        assertEquals(Phone.screen, Phone.midlet.display.getCurrent());
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }
}
