/*
 * Drives the invite form against a local test server. Cancel must return to the menu, an empty
 * phone number must leave the form up, and a filled form must reach state 94 showing the server's
 * reply. With the server stopped, the same state shows the connection error.
 */
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class InviteTest {

    @Test
    public void anInviteReachesTheServerAndItsReplyIsShown() throws Exception {
        HttpServer server = ScoreServer.start(0);
        Phone.startAtMenu("http://127.0.0.1:" + server.getAddress().getPort() + "/");

        // Cancel goes back to the menu
        Phone.choose("Invite");
        Phone.waitFor("the form", () -> Phone.midlet.display.getCurrent() == Phone.midlet.form);
        // The form's commands are invoked directly through commandAction rather than by key
        // presses.
        Phone.midlet.commandAction(Phone.midlet.cancelCommand, Phone.midlet.form);
        Phone.waitFor("the menu", () -> Phone.midlet.display.getCurrent() == Phone.screen);

        // an empty phone number is ignored
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the form", () -> Phone.midlet.display.getCurrent() == Phone.midlet.form);
        Phone.midlet.commandAction(Phone.midlet.inviteCommand, Phone.midlet.form);
        // Nothing changes when the number is empty, so a short sleep stands in for a condition to
        // wait on before checking that the form stays current and the state is still 12.
        Thread.sleep(200);
        assertSame(Phone.midlet.form, Phone.midlet.display.getCurrent());
        assertEquals(12, GameScreen.screenState);

        Phone.midlet.phoneField.setString("5551234");
        Phone.midlet.messageField.setString("Come and play");
        Phone.midlet.commandAction(Phone.midlet.inviteCommand, Phone.midlet.form);
        // The reply text arrives in errorMessage with showError off, since the server answered.
        Phone.waitFor("the reply", () -> GameScreen.screenState == 94);
        assertFalse(Phone.screen.showError);
        assertEquals("Invite sent to 5551234", Phone.screen.errorMessage);
        // Any down press from the reply screen goes back to the main menu.
        Phone.press(Phone.KEY_8);
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 12);

        // with no server the error shows, with the e-mail beneath it
        server.stop(0);
        Phone.choose("Invite");
        Phone.waitFor("the form", () -> Phone.midlet.display.getCurrent() == Phone.midlet.form);
        // Inviting again now fails to connect, and state 94 still follows, carrying the error
        // text.
        Phone.midlet.commandAction(Phone.midlet.inviteCommand, Phone.midlet.form);
        Phone.waitFor("the reply", () -> GameScreen.screenState == 94);
        assertEquals("Connection error...", Phone.screen.errorMessage);
    }
}
