/*
 * Jumps a new game to stage five with story progress set to 31, then checks that pressing 5 on a
 * warp pad moves the player and that pressing it elsewhere does not.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WarpPadTest {

    @Test
    public void warpPadsOfStageFive() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        GameScreen.stage = 5;
        GameScreen.progress = 31;
        Phone.screen.startRequest(90);
        // The 30-column map shows that stage five's map is loaded, not just that the map screen is
        // back.
        Phone.waitFor("stage 5", () -> GameScreen.screenState == 90 && GameScreen.tileMap.columnCount == 30);
        GameScreen.player.moveTo(16, 438);
        Phone.press(Phone.KEY_5);
        assertEquals(112, GameScreen.player.x);
        assertEquals(150, GameScreen.player.y);
        // off a pad, 5 moves nobody
        GameScreen.player.moveTo(20, 438);
        Phone.press(Phone.KEY_5);
        assertEquals(20, GameScreen.player.x);
    }
}
