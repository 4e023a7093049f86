/*
 * Checks that New Game shows the 14-line story with scrolling clamped between 0 and -120, and that
 * Next starts stage 1 at progress 1 with the starting gold, items and hero stats.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class NewGameTest {

    @Test
    public void theStoryScrollsThenNextStartsStageOne() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New Game");
        Phone.waitFor("the story", () -> GameScreen.screenState == 61);
        assertEquals(14, GameScreen.dialogLines.length);
        Phone.press(Phone.KEY_8);
        // One down scrolls to -120, and a second down stays there, so -120 is the limit for this
        // text.
        assertEquals(-120, Phone.screen.scrollOffset);
        Phone.press(Phone.KEY_8);
        assertEquals(-120, Phone.screen.scrollOffset);
        Phone.press(Phone.KEY_2);
        assertEquals(0, Phone.screen.scrollOffset);

        // The left soft key is the story's Next.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the map", () -> GameScreen.screenState == 90);
        assertEquals(1, GameScreen.stage);
        assertEquals(1, GameScreen.progress);
        assertEquals(50, GameScreen.gold);
        // A new game starts with a single item of kind 0.
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, GameScreen.itemCounts);
        assertArrayEquals(new int[] {31, 10, 0, 1}, GameScreen.firstHeroStats);
        assertArrayEquals(new int[] {15, 31, 0, 1}, GameScreen.secondHeroStats);
    }
}
