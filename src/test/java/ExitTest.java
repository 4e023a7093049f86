/*
 * Checks that Exit shows state 20, which the test waits on as the logos, and that the MIDlet
 * context then goes away as the MIDlet ends.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitShowsTheLogosThenEnds() throws Exception {
        Phone.startAtMenu();
        Phone.choose("Exit");
        Phone.waitFor("the logos", () -> GameScreen.screenState == 20);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }
}
