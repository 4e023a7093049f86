import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    public MainMidlet midlet;
    public PlayerData playerData;
    public static GameData gameData;
    public static boolean running = true;
    public static Image[] glyphImages;
    public static byte[] tileBuffer = new byte[10];
    public static Graphics graphics;
    public Random random = new Random(System.currentTimeMillis());
    public static Viewport viewport;
    public static Image background;
    public static Image[] auxImages;
    public static int stage;
    public static int savedX;
    public static int savedY;
    public static boolean gameOver;
    public static boolean actionPending;
    public static int[] baseValuesA;
    public static int[] baseHealth;

    /**
     * Indices 1..4 and 11..14 return the raw values. The other indices derive from element 3 with
     * integer division. For example, with baseValuesA[3] = 4, index 5 gives 16+30 = 46, index 8
     * gives 16/8+5 = 7, and index 9 gives 4*3*5+10 = 70. Index 10 and any unlisted index give 0.
     */
    private static int getStatValue(int index) {
        switch (index) {
            case 1:
                return baseValuesA[0];
            case 2:
                return baseValuesA[1];

            case 3:
                return baseValuesA[2];

            case 4:
                return baseValuesA[3];

            case 5:
                return baseValuesA[3] * baseValuesA[3] + 30;

            case 6:
                return baseValuesA[3] * baseValuesA[3] / 2 + 10;

            case 7:
                return baseValuesA[3] * baseValuesA[3] / 3 + 10;

            case 8:
                return baseValuesA[3] * baseValuesA[3] / 8 + 5;

            case 9:
                return baseValuesA[3] * (baseValuesA[3] - 1) * 5 + 10;

            case 11:
                return baseHealth[0];

            case 12:
                return baseHealth[1];

            case 13:
                return baseHealth[2];

            case 14:
                return baseHealth[3];

            case 15:
                return baseHealth[3] * baseHealth[3] / 2 + 15;

            case 16:
                return baseHealth[3] * baseHealth[3] + 30;

            case 17:
                return baseHealth[3] * baseHealth[3] / 5 + 5;

            case 18:
                return baseHealth[3] * baseHealth[3] / 10 + 2;

            case 19:
                return baseHealth[3] * (baseHealth[3] - 1) * 5 + 10;
        }
        return 0;
    }

    /**
     * Unlisted sprite types leave the current clip untouched.
     */
    private static void setClipForSprite(int x, int y, int spriteType) {
        switch (spriteType) {
            case 1:
            case 3:
                graphics.setClip(x, y, 48, 70);
                break;
            case 5:
            case 10:
            case 20:
            case 45:
            case 51:
                graphics.setClip(x, y, 47, 70);
                break;
            case 8:
            case 500:
                graphics.setClip(x, y, 49, 72);
                break;
            case 25:
                graphics.setClip(x, y, 46, 62);
                break;
            case 30:
            case 40:
            case 50:
            case 60:
            case 100:
                graphics.setClip(x, y, 50, 70);
                break;
            case 75:
            case 150:
                graphics.setClip(x, y, 37, 70);
                break;
        }
    }

    /**
     * Only code 8 gets an offset of 10. Every other code gets 0.
     */
    private static int getSpecialOffset(int code) {
        switch (code) {
            case 0x8:
                return 0xa;
        }
        return 0x0;
    }

    public final void run() {
    }

    /**
     * For each type, this returns the same first dimension that setClipForSprite passes as the
     * clip width, so both tables must be edited together. Unknown types return 0.
     */
    private static int getSpriteHeight(int spriteType) {
        switch (spriteType) {
            case 1:
            case 3:
                return 48;
            case 5:
            case 10:
            case 20:
            case 45:
            case 51:
                return 47;
            case 8:
            case 500:
                return 49;
            case 25:
                return 46;
            case 30:
            case 40:
            case 50:
            case 60:
            case 100:
                return 50;
            case 75:
            case 150:
                return 37;
        }
        return 0;
    }

    private int rollEvent() {
        int roll;
        // Math.abs of nextInt() % 100 gives 0..99, so the roll is 1..100, and only 99 or 100 pass.
        // That is about a 2% chance per call, and never in stage 1.
        if ((roll = Math.abs(random.nextInt() % 100) + 1) > 98 && stage != 1) {
            // The viewport position is stored before the request so it can be restored afterwards.
            savedX = viewport.x;
            savedY = viewport.y;
            actionPending = true;
            // Only stage 7 takes this snapshot of ten fixed tile cells, which fills every slot of
            // the 10-byte tileBuffer.
            if (stage == 7) {
                tileBuffer[0] = gameData.tileIds[23][24];
                tileBuffer[1] = gameData.tileIds[26][26];
                tileBuffer[2] = gameData.tileIds[20][18];
                tileBuffer[3] = gameData.tileIds[12][19];
                tileBuffer[4] = gameData.tileIds[23][28];
                tileBuffer[5] = gameData.tileIds[17][15];
                tileBuffer[6] = gameData.tileIds[12][11];
                tileBuffer[7] = gameData.tileIds[13][4];
                tileBuffer[8] = gameData.tileIds[12][15];
                tileBuffer[9] = gameData.tileIds[5][27];
            }
            startRequest(91);
            // 1 means an event fired and 2 means nothing happened.
            return 1;
        }
        return 2;
    }

    public static Image getImageByCode(int code) {
        if (running) {
            // The flag doubles as a load-once guard: the first call reads all 40 images, and only
            // success clears it. If reading fails, null is returned and the flag stays set, so the
            // next call tries to load again.
            InputStream resourceAsStream = "/d.dat".getClass().getResourceAsStream("/d.dat");
            // The array is replaced before loading, so after a failure it may hold only some
            // images.
            glyphImages = new Image[40];
            try {
                // each image is stored as a big-endian 4-byte length followed by its bytes
                for (int i = 0; i < 40; i++) {
                    int length;
                    byte[] bs = new byte[length = ((resourceAsStream.read() & 0xff) <<
                            24 | (resourceAsStream.read() & 0xff) << 16
                            | (resourceAsStream.read() & 0xff) << 8
                            | resourceAsStream.read() & 0xff)];
                    resourceAsStream.read(bs, 0, length);
                    glyphImages[i] = Image.createImage(bs, 0, length);
                }
                resourceAsStream.close();
                running = false;
                System.gc();
            } catch (Exception e1) {
                e1.printStackTrace();
                System.gc();
                return null;
            }
        }
        // Each known code maps to one fixed slot in file order, so the codes and the entries in
        // "/d.dat" must stay in the same sequence.
        if (code == 0)
            return glyphImages[0];
        if (code == 1201)
            return glyphImages[1];
        if (code == 1481)
            return glyphImages[2];
        if (code == 2151)
            return glyphImages[3];
        if (code == 2660)
            return glyphImages[4];
        if (code == 4251)
            return glyphImages[5];
        if (code == 6425)
            return glyphImages[6];
        if (code == 8197)
            return glyphImages[7];
        if (code == 10147)
            return glyphImages[8];
        if (code == 11526)
            return glyphImages[9];
        if (code == 13648)
            return glyphImages[10];
        if (code == 15236)
            return glyphImages[11];
        if (code == 17072)
            return glyphImages[12];
        if (code == 19314)
            return glyphImages[13];
        if (code == 20412)
            return glyphImages[14];
        if (code == 22034)
            return glyphImages[15];
        if (code == 22552)
            return glyphImages[16];
        if (code == 24056)
            return glyphImages[17];
        if (code == 27072)
            return glyphImages[18];
        if (code == 28414)
            return glyphImages[19];
        if (code == 30069)
            return glyphImages[20];
        if (code == 31656)
            return glyphImages[21];
        if (code == 33050)
            return glyphImages[22];
        if (code == 34582)
            return glyphImages[23];
        if (code == 50342)
            return glyphImages[24];
        if (code == 50540)
            return glyphImages[25];
        if (code == 52288)
            return glyphImages[26];
        if (code == 52441)
            return glyphImages[27];
        if (code == 52773)
            return glyphImages[28];
        if (code == 53476)
            return glyphImages[29];
        if (code == 53925)
            return glyphImages[30];
        if (code == 54160)
            return glyphImages[31];
        if (code == 54481)
            return glyphImages[32];
        if (code == 55163)
            return glyphImages[33];
        if (code == 55623)
            return glyphImages[34];
        if (code == 55852)
            return glyphImages[35];
        if (code == 56694)
            return glyphImages[36];
        if (code == 57465)
            return glyphImages[37];
        if (code == 58070)
            return glyphImages[38];
        if (code == 61264)
            return glyphImages[39];
        return glyphImages[40];
    }

    /**
     * Moves between stages 1..7 based on the event. Pairs not listed here leave the stage
     * unchanged, and gameOver is set only when the stage actually changes.
     */
    public static void advanceState(int event) {
        // This local copy hides the static field, so the old stage stays readable until the
        // comparison at the end.
        int stage = GameScreen.stage;
        switch (GameScreen.stage) {
            case 1:
                if (event == 3 || event == 4) {
                    stage = 2;
                }
                break;
            case 2:
                if (event == 10) {
                    stage = 1;
                } else if (event == 9) {
                    stage = 3;
                }
                break;
            case 3:
                if (event == 10) {
                    stage = 2;
                } else if (event == 9 && viewport.x < 160) {
                    stage = 4;
                } else if (event == 9) {
                    stage = 5;
                }
                break;
            case 4:
                if (event == 2) {
                    stage = 3;
                } else if (event == 9) {
                    stage = 6;
                }
                break;
            case 5:
                if (event == 8) {
                    stage = 6;
                } else if (event == 9) {
                    stage = 3;
                }
                break;
            case 6:
                // Event 13 splits on x < 256, not the 160 threshold used from stage 3.
                if (event == 13 && viewport.x < 256) {
                    stage = 4;
                } else if (event == 13) {
                    stage = 5;
                } else if (event == 10) {
                    stage = 7;
                }
                break;
            case 7:
                if (event == 10) {
                    stage = 6;
                }
                break;
        }
        if (stage != GameScreen.stage) {
            GameScreen.stage = stage;
            gameOver = true;
        }
    }
}
