/*
 * Runs the high score screen against a local test server, then against none. Selecting with a
 * pending score should send it, show the returned table in state 51, clear the pending score and
 * store both. On a failed request the error shows instead and the pending score stays.
 */
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HighScoreTest {

    @Test
    public void firePostsThePendingScoreAndShowsTheOnlineTable() throws Exception {
        // The JAD's server property is pointed at whatever port this server actually bound.
        HttpServer server = ScoreServer.start(0);
        Phone.startAtMenu("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Phone.choose("High Score");
        Phone.waitFor("the high score screen", () -> GameScreen.screenState == 50);

        // a score the final battle left pending is sent, and comes back in the table
        Phone.screen.playerData.pendingScore = 1234;
        // The select key sends the request and moves to state 51 whether or not the request
        // succeeds.
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the online table", () -> GameScreen.screenState == 51);
        assertFalse(Phone.screen.showError);
        // The rows follow the score reply's layout: row 1 holds the player's rank, and rows from 2
        // on hold a name and a score.
        assertEquals("Maximus", Phone.screen.messages[2][0]);
        assertEquals("1234", Phone.screen.messages[2][1]);
        assertEquals("Player", Phone.screen.messages[3][0]);
        assertEquals("1", Phone.screen.messages[1][1]);
        assertEquals(0, Phone.screen.playerData.pendingScore);
        // A fresh SaveData read with the gid property shows that the table and the cleared pending
        // score were written to the store, not only kept on screen.
        SaveData stored = new SaveData(Phone.midlet.getAppProperty("gid"), "");
        assertEquals("Maximus", stored.highScores[2][0]);
        assertEquals(0, stored.pendingScore);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the high score screen", () -> GameScreen.screenState == 50);

        // with no server the error is shown and the pending score is kept for the next try
        server.stop(0);
        Phone.screen.playerData.pendingScore = 99;
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the online table", () -> GameScreen.screenState == 51);
        assertTrue(Phone.screen.showError);
        assertEquals("Connection error...", Phone.screen.errorMessage);
        assertEquals(99, Phone.screen.playerData.pendingScore);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the high score screen", () -> GameScreen.screenState == 50);
        // The first right soft key leaves the table, the second leaves the high score screen.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 12);
    }
}
