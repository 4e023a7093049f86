import org.junit.Test;
import java.util.Random;
public class ExploreTest {
    static void p(String s) { System.out.println(s + " | pos " + GameScreen.viewport.x + "," + GameScreen.viewport.y + " state " + GameScreen.screenState + " stage " + GameScreen.stage + " inBattle " + GameScreen.inBattle + " dlg " + (GameScreen.dialogLines==null?null:GameScreen.dialogLines[0]) + " prog " + GameScreen.progress + " menuState " + Phone.screen.menuState + " phase " + Phone.screen.phase + " gold2 " + GameScreen.gold2 + " atk " + Phone.screen.attackPower + " enemies " + java.util.Arrays.toString(GameScreen.enemyAlive) + " A " + java.util.Arrays.toString(GameScreen.baseValuesA)+ " B " + java.util.Arrays.toString(GameScreen.baseHealth) + " over " + GameScreen.battleOver + " gold " + GameScreen.gold + " cursor2 " + Phone.screen.cursorIndex2 + " type " + GameScreen.battleType);}
    static void walk(int key, int ms) throws Exception { Phone.screen.keyPressed(key); Thread.sleep(ms); Phone.screen.keyReleased(key); Thread.sleep(400); }
    @Test public void explore() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New Game");
        Phone.waitFor("story", () -> GameScreen.screenState == 61);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("map", () -> GameScreen.screenState == 90);
        Thread.sleep(300);
        GameScreen.viewport.moveTo(64, 246); walk(Phone.KEY_8, 300); p("bump Durnor?");
        Phone.press(Phone.KEY_5); Thread.sleep(200); p("closed");
        GameScreen.viewport.moveTo(144, 38); walk(Phone.KEY_2, 800); 
        Phone.waitFor("stage 2", () -> GameScreen.stage == 2 && GameScreen.screenState == 90); Thread.sleep(500); p("stage 2");
        Phone.screen.random = new Random() { public int nextInt() { return 99; } };
        Phone.screen.keyPressed(Phone.KEY_6);
        Phone.waitFor("battle", () -> GameScreen.screenState == 91); p("battle");
        Phone.screen.random = new Random(1);
        for (int i = 0; i < 200 && GameScreen.screenState == 91; i++) {
            Phone.press(Phone.KEY_5); Thread.sleep(100);
            if (i % 10 == 0) p("t" + i);
        }
        Phone.waitFor("map", () -> GameScreen.screenState == 90); Thread.sleep(300); p("after");
    }
}
