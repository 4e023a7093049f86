import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the game's MIDlet in MicroEmulator's Headless host, in this class loader, with an
 * in-memory record store, and presses its keys. A MIDlet starts once per VM, so each test class
 * runs in a VM of its own.
 */
public class Phone {

    /**
     * Soft keys are negative codes. Digit keys use the character codes of '2' to '8', as MIDP's
     * KEY_NUM constants do.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int KEY_2 = 50;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_8 = 56;

    public static MainMidlet midlet;
    public static GameScreen screen;

    /** Starts the MIDlet with the JAD's properties, the score server at serverUrl if given. */
    public static void start(String serverUrl) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/Game.jad")), "UTF-8");
        if (serverUrl != null) {
            // "." stops at a line end, so only the rest of the server line is replaced. A "$" or
            // "\" in the URL would be read as part of the replacement syntax.
            jad = jad.replaceAll("server: .*", "server: " + serverUrl);
        }
        // The edited JAD goes to a temp file, so the source one stays unchanged.
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(jad.getBytes("UTF-8"));
        out.close();
        // The system class loader makes the game's static fields, such as GameScreen.screenState,
        // the same ones the tests read.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), "MainMidlet"});
        // The MIDlet appears after main returns, so it is polled for.
        waitFor("the splash", () -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        // Screen state 11 is Press Any Key; the screen is taken only once it is reached.
        waitFor("Press Any Key", () -> GameScreen.screenState == 11);
        screen = midlet.mainScreen;
    }

    /** Starts the MIDlet and goes on to the main menu. */
    public static void startAtMenu() throws Exception {
        startAtMenu(null);
    }

    public static void startAtMenu(String serverUrl) throws Exception {
        start(serverUrl);
        press(KEY_5);
        waitFor("the main menu", () -> GameScreen.screenState == 12);
    }

    /** From the main menu: New Game, the story's Next, and the map of stage 1. */
    public static void newGame() throws Exception {
        choose("New Game");
        waitFor("the story", () -> GameScreen.screenState == 61);
        press(SOFT_LEFT);
        waitFor("the map", () -> GameScreen.screenState == 90 && GameScreen.stage == 1);
    }

    /** Loads a stage at the given story progress, as a walk onto its exit does. */
    public static void goTo(final int stage, int progress) throws Exception {
        GameScreen.stage = stage;
        GameScreen.progress = progress;
        // This is the same request a walk onto an exit makes.
        screen.startRequest(90);
        waitFor("stage " + stage, () -> GameScreen.screenState == 90);
    }

    /** A Random whose every roll is the given number. */
    public static Random rolls(final int value) {
        // Only nextInt() is overridden. nextInt(int) and the other methods still roll at random,
        // so this fixes only rolls made through nextInt().
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /**
     * A step with every roll at 100 starts a random battle: one enemy of the first kind, which
     * acts first.
     */
    public static void randomBattle() throws Exception {
        // The 99 roll stays set after the battle starts; tests replace it as they need.
        screen.random = rolls(99);
        walk(KEY_6);
        waitFor("the battle", () -> GameScreen.screenState == 91);
    }

    /** Presses a battle key once the heroes' command wheel is ready for it. */
    public static void battleKey(int key) throws Exception {
        // Keys pressed before the wheel has slid in (offset 10), while an action animates, or on
        // an enemy turn would be lost. Leaving the battle screen or its end also releases the
        // wait.
        waitFor("the command wheel", () -> GameScreen.screenState != 91 || GameScreen.battleOver
                || GameScreen.wheelOffset >= 10 && screen.actionFrames == 0 && screen.turn <= 1);
        press(key);
    }

    /** Holds a direction key until the player has moved or bumped (or a few ticks at a wall). */
    public static void walk(int key) throws Exception {
        final int x = GameScreen.player.x;
        final int y = GameScreen.player.y;
        // After 3 ticks with no change the step ends, so walking into a wall returns.
        final int tick = GameScreen.frameCounter;
        screen.keyPressed(key);
        waitFor("a step", () -> GameScreen.player.x != x || GameScreen.player.y != y || GameScreen.dialogOpen
                || GameScreen.screenState != 90 || GameScreen.frameCounter > tick + 3);
        screen.keyReleased(key);
        // The next walk starts from a settled position.
        waitFor("the player to stop", () -> GameScreen.player.velX == 0 && GameScreen.player.velY == 0);
    }

    /** Puts the player at x, y on the map and walks one step with the key. */
    public static void walkFrom(int x, int y, int key) throws Exception {
        GameScreen.player.moveTo(x, y);
        walk(key);
    }

    /** Puts the player at x, y and walks with the key until someone or something talks. */
    public static void bump(int x, int y, int key) throws Exception {
        GameScreen.player.moveTo(x, y);
        // Gives up after 10 steps if nothing talks.
        for (int i = 0; i < 10 && !GameScreen.dialogOpen; i++) {
            walk(key);
        }
    }

    /**
     * Keys are pressed with no release, on the test's thread.
     */
    public static void press(int... keys) {
        for (int key : keys) {
            screen.keyPressed(key);
        }
    }

    /** Picks the main menu item with that label and selects it. */
    public static void choose(String item) {
        // Eight right presses go round the whole menu once. If the label is missing, whatever is
        // highlighted gets selected.
        for (int i = 0; i < 8 && !screen.mainMenuItems[GameScreen.menuSelection].equals(item); i++) {
            press(KEY_6);
        }
        press(KEY_5);
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // The condition is polled every 10 ms for 15 s; fail throws an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
