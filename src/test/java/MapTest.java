import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapTest {

    @Test
    public void walkTalkAndLeaveStageOne() throws Exception {
        Phone.startAtMenu();
        Phone.newGame();
        assertEquals(32, GameScreen.player.x);
        assertEquals(26, GameScreen.player.y);

        // walking right moves the player a tile on, and the camera follows him to the map's edge
        Phone.walk(Phone.KEY_6);
        // One step is 16 px: 32 to 48.
        assertEquals(48, GameScreen.player.x);
        Phone.walkFrom(240, 138, Phone.KEY_6);
        // The camera stops at 320 - 176 = 144.
        Phone.waitFor("the camera", () -> GameScreen.tileMap.lastDrawX == 320 - 176);

        // the wall above row 1 stops the player
        GameScreen.player.moveTo(32, 26);
        // Unblocked, six steps up from y 26 would pass well above 0; the player ends at 6.
        for (int i = 0; i < 6; i++) {
            Phone.walk(Phone.KEY_2);
        }
        assertEquals(6, GameScreen.player.y);

        // the gate is shut until Lord Durnor is asked
        Phone.bump(144, 38, Phone.KEY_2);
        assertEquals("Fellham Guard", GameScreen.dialogLines[0]);
        Phone.press(Phone.KEY_5);
        assertFalse(GameScreen.dialogOpen);
        Phone.bump(64, 246, Phone.KEY_8);
        assertTrue(GameScreen.dialogOpen);
        assertEquals("Lord Durnor", GameScreen.dialogLines[0]);
        // Talking to Lord Durnor raises progress from 1 to 2.
        assertEquals(2, GameScreen.progress);
        Phone.press(Phone.KEY_5);

        // through the open gate to the exit, which loads stage 2
        GameScreen.player.moveTo(144, 38);
        // Steps are taken until the stage changes, however many the gate takes.
        while (GameScreen.stage == 1) {
            Phone.walk(Phone.KEY_2);
        }
        Phone.waitFor("stage 2", () -> GameScreen.screenState == 90);
        // Stage 2's start, as set by its load.
        assertEquals(48, GameScreen.player.x);
        assertEquals(438, GameScreen.player.y);
    }
}
