import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that keeps the game's shared state in statics, builds level maps from strings
 * and draws bitmap text from three glyph sheets.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    public MainMidlet midlet;
    public static TileMap gameData;
    public static boolean running = true;
    public static boolean loaded = false;
    public static SoundPlayer account;
    public static Image logoImage;
    public static Image background;
    public static Image bannerImage;
    public static Image backgroundImage2;
    public static Image cursorImage;
    public static Image backgroundImage3;
    public static Image iconImage;
    public static Image borderImage;
    public static Image cursorImage2;
    public static Image overlayImage;
    public static Image[] frameImages;
    public static Image[] auxImages;
    public static int lastScreen;
    public static int progress;
    /**
     * Needs at least 9 entries. countUnlocked and findUnlockedSlot treat each nonzero entry as one
     * unlocked slot.
     */
    public static int[] itemCounts;
    /**
     * Index 2 holds the sound toggle label that toggleSound rewrites.
     */
    public String[] mainMenuItems;
    public boolean busy;

    private static byte[][] loadLevel(int level) {
        String mapData = "";
        switch (level) {
            case 1:
                mapData = "2222222223422222222210000000066000000001100000000000000000011600000000000000000110000000000000000001111111111110008a000111111000051000007001100000000001110000011000000000000111000110589a0000000000000110000000000008a00001100000000089a000000110000000650000000001100000000000000608a11100000000000000000111000000000008a8a0011100899a000000000001111070000000000000111111000000000000011111111111111111111111";
                break;
            case 2:
                mapData = "555955555555555555555555555555500705000000000000000000000005500005000000000000000000000005555355000000000000000000000005500000005555555555555555055005500000055000000000000005005005555555550000000000000005005005550000000000000000000005005005555000005555550555555555005005500008200005000000000005005005500000100005000000000005065005500000000000000000000005005005500000000000000000000005005005550555505555555555555005555005500050000000050000050000000005500050000000050000050000000005500050005000050000055555500555500000005000000000050000000005500000000000000000050000000005555555555555555500050000000005500000000000000500050200200205500000000000000500050100100105500000000000000500050000000005500000000000000500050280200205555055555555550500050100100105500000500000050500050000000005500000500000050000050200200205500800500000000000050100100105500000500000000000050000000005555a55555555555555555555555555";
                break;
            case 3:
                mapData = "59555555555555555555555555555555555555555555555955303333333333333333333334444444444444444554442440455000000333333333333333334444444444444445544005370550000000000000000000444444000000444000055400053005500000000000000000000000070000000000000550000530055333333333333444455555555000005000000005500055304553333333555555555555555550000550000000035005550045530000300000000050000000000055500000000350005500455320003000000000500005555555555000053333000005004553000000000050005000555555555500005333000000050045530000300000500050000000000050000000000000000500455300003000005000500000000000500000000000000005000553333330000050000000000000005000005555553333350005500000000000500000000000000050000000333335555500055000000000005555555555555500550000000000000555000550055555555555000000000005005533000000000000550005500000000000050555555555050055533000000000005500055000000000000505000000050500515533555500000005000555555555555005050555550505005545553335000000050005544440000000050505141505050005444555333300000500055440000000000505050000050500054444455553500005000554400000000005050555555505000544400000000000550005540003333333350500000000057005440000000000005500055400034444444505555555555500054000000000000055000554000344444445000000000000000540000000555500000005540003440604450000000000000005400000555500000000055400000000004333333333333333344000055555000055550554000000000044444444444444444400005533500000533505500000000000004444444444444000000553300000005005055000000000000000000000000000000003330000000050050550111150000000000000000000000553335300000000500505500000540000000000000005555555535053350000055005055111105400055555555555555555555000853500005500050550000054000000000055555550000000000535000550000005501111544000000000000000000000030055300055000000055000005544000000440000000000000335533005500000000551111005444000044444444444440000333300050005555355500000055444444444455555555550000000000500553355355001555555544455555503323333555000000005005000055550013333005555500000000033000055000000050050000055500330000000550000000000000000055000000505500000555003308000005005555555555000000053303335055005005550033300000050005333333355500000533003350000050055550033333330500000000000005500005333233500000500355500000000005000000000000005500055335335000005003551555555555555555555000000005000055333350000550035555444444444444444455555600050000055555555555000355000000000000000000000000005500000000000000000033550000000000000000000000000050000000000000000003335555a5555555555555555555555555555555555555555555555";
                break;
            case 4:
                mapData = "111111111111111111111111111911100000000000000000000000001801101111111111111111111111001001101444445444444400000031001001101444440000300000000001001001170000000000300000000001001001100000000001111111100001001001111111111111111111114001001001100000000000300040004001001001104444444444444040404001001001100000000001111040500001001001144444444001441000400001000001100000000001001000400001000001100444544441001111111111111111100000000001000000000000000371140000000001000000000000000401144444444001001111111111004401100000000001000000000000044401100000000001001000000000000001100000000001001001000000000001111111111331001001111111111111146000001001001000000000000051140000001000001000003100000441140001331000001000003111111441140001001000001000000000001111140001001111111111000000000031140001001345443111111000000001140001000000000000030000000001140001000000000000030000000001112111111111111111111111111111";
                break;
            case 5:
                mapData = "558555555555555555555555555555500000500000011441151140000025500000600000050314151400070005540001355500700001555300000005555555555550500000455500000005511101142455500000055555000035500000000011550000035554500005530000000000355000000451450005500550555000005000000001140005500455405550005530000000550005500045030040000555000000455005500005500000001530140003050535500003550000005000114500150045555555555555035000001055550455530014410554555000021000013055500141140050000000115000000555500002410050000000143000000535500000000050055555555000000505510000000150001500035500045005554000041150005100000500055005551000001150001300001500350005551111004510555550011540500005551000000453504450011555400005510000003451000155001554300005500011114551000015000555000005500100000551000015000005500005500100000755100001150005500005500000550055140000111534540005530005555001510200003155544255555555555594155555555555555555";
                break;
            case 6:
                mapData = "311111111111133a33113111111113270000060000727872742444444442200000000000020002002000000002200003000000020002002000000002200002000000033433003133031113311302000000020002000026000072240003111130020002000020000002200002000020024042000020000002200002000020020002000020000002203113403020420002000020000002200042002020024042000020000002200002002020020002000020000002200002402020420002000020000002311302002020024043134331313432240002002020020002700007270002200002402020420002000000200002200002002020024042000000200002203113002020020002006000200602200042402020420002000000200002200002002020024042000000200002200002002030020002000000200002311302402000420602000000200002240002002000020002000000200002200002002000020002000000200002313433343111133433111343334313270000000000000000000000000072200000000000007670000000000002200000000000000000000000000002200000000000000000000000000002hgggggggggggggh9hgggggggggggghbbcbbbbbcbbbcbebbbcbbbcbbbbbbcccbbbbbbbbbbcbbbbbcbbbbbbbbccbcccbbbbbbbbbcfbbbfcbbbbbbbbbbbcccccbbbbbbbcbcccbcbbbbbbbbbbbcccccccccccccdcccdcccccccccccc";
                break;
            case 7:
                mapData = "211111111111111111111111111112200000000000000002600006300062200031111130000003003000000002200000000020000000002000000002200000000020000000002000300002311414113031431113413111315732260080063028020902082600000062200000000020020002002000000002200000003020020002002000003002311414113020031713002000002002260080063020020002002000002002200000000020020002002000002002200000003037531713373000002002314373113020020002000000002002260200062020020002000000002002200200002020020002000031413002200200002020020002000026000002200200002030033732000020003002200200002000000002000020003413200200002000000002000020002062200311303111111113731131113002200086202600000000000000862002200000202000000000000000002002200000202003111111111115733573200000202002680000000000000002200000202002000000000000000002200311302802031414111111137313200000002002026080000000000062200000002002020000000000000002311111113113a31111111111111113";
                break;
            default:
                break;
        }
        // Map size depends on the level: level 1 is 20x20, level 3 is 50x50, level 6 is 35x30 and
        // every other level is 30x30. Each string must hold at least w*h characters. A level
        // outside 1-7 leaves mapData empty, so the first charAt throws
        // StringIndexOutOfBoundsException.
        int w = level == 1 ? 20 : (level == 3 ? 50 : (level == 6 ? 35 : 30));
        int h = level == 1 ? 20 : (level == 3 ? 50 : 30);
        // Indexed [column][row]: the characters fill matrix[i][0..h-1] before i moves on, so tile
        // (i, i2) is read from string position i*h + i2. For level 6 (h = 30), matrix[1][0] comes
        // from character 30.
        byte[][] matrix = new byte[w][h];
        int xPos = 0;
        int i = 0;
        // One character per tile: '1'-'9' give 1-9, 'a'-'h' give 10-17, anything else stays 0
        while (i < w) {
            int i2 = 0;
            while (i2 < h) {
                switch (mapData.charAt(xPos)) {
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Subtracting 48, the code of '0', turns the digit character into its
                        // value.
                        matrix[i][i2] = (byte) (mapData.charAt(xPos) - 48);
                        break;
                    case 'a':
                        matrix[i][i2] = 10;
                        break;
                    case 'b':
                        matrix[i][i2] = 11;
                        break;
                    case 'c':
                        matrix[i][i2] = 12;
                        break;
                    case 'd':
                        matrix[i][i2] = 13;
                        break;
                    case 'e':
                        matrix[i][i2] = 14;
                        break;
                    case 'f':
                        matrix[i][i2] = 15;
                        break;
                    case 'g':
                        matrix[i][i2] = 16;
                        break;
                    case 'h':
                        matrix[i][i2] = 17;
                        break;
                }
                xPos++;
                i2++;
            }
            i++;
        }
        return matrix;
    }

    /**
     * account.ready acts as the sound-enabled flag. Channels are stopped before it is cleared, and
     * the label shows the action the next toggle will take. Exceptions are swallowed, so a failure
     * at the label leaves ready already flipped.
     */
    private void toggleSound() {
        try {
            if (account.ready) {
                muteAll();
                account.ready = false;
                mainMenuItems[2] = "Sound On";
            } else {
                account.ready = true;
                mainMenuItems[2] = "Sound Off";
            }
        } catch (Exception e) {
        }
    }

    private static void muteAll() {
        // Channels 0-8 are stopped one by one, each in its own try, so one failure does not skip
        // the rest.
        for (int i = 0; i < 9; i++) {
            try {
                account.stop2(i, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any exception from play2 is ignored, so the caller carries on.
     */
    private static void playSound(int i) {
        try {
            account.play2(i, 50, 1, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Counts the nonzero entries among the first 9 slots, so itemCounts needs at least 9 entries.
     */
    private static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if (itemCounts[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the slot index of the i-th (0-based) nonzero entry in itemCounts[0..8]. With nonzero
     * slots 1, 4 and 7, i = 1 returns 4. If i is not below the number of nonzero slots, the loop
     * runs out and the result is that number minus one, not a slot index.
     */
    private static int findUnlockedSlot(int i) {
        int count = -1;
        int i2 = 0;
        while (i2 < 9) {
            if (itemCounts[i2] != 0) {
                count++;
            }
            if (count == i) {
                count = i2;
                break;
            }
            i2++;
        }
        return count;
    }

    /**
     * Drops the references to the per-wave images so they can be collected, then asks the VM to
     * collect. logoImage, background, bannerImage and overlayImage stay loaded, and drawText still
     * relies on the first three.
     */
    private static void clearWave() {
        try {
            if (backgroundImage2 != null) {
                backgroundImage2 = null;
            }
            if (cursorImage != null) {
                cursorImage = null;
            }
            if (backgroundImage3 != null) {
                backgroundImage3 = null;
            }
            if (iconImage != null) {
                iconImage = null;
            }
            if (frameImages != null) {
                frameImages = null;
            }
            if (auxImages != null) {
                auxImages = null;
            }
            if (cursorImage2 != null) {
                cursorImage2 = null;
            }
            if (borderImage != null) {
                borderImage = null;
            }
            Object obj = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * busy is cleared when the canvas becomes visible and set when it is hidden, and both cases
     * request a repaint.
     */
    public final void showNotify() {
        this.busy = false;
        ((Canvas) this).repaint();
    }

    public final void hideNotify() {
        this.busy = true;
        ((Canvas) this).repaint();
    }

    /**
     * Returns the total pixel advance, the same sum drawText uses for alignment. An empty string
     * gives 0.
     */
    private int measureText(String s, int sizeFactor) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i), sizeFactor);
        }
        return width;
    }

    /**
     * Each flag loads its glyph sheet only when it equals 1. All three loads share one try, so a
     * failure skips the loads after it and those fields keep their previous values.
     */
    private static void loadFonts(int loadLogo, int loadBackground, int loadBanner) {
        try {
            if (loadLogo == 1) {
                logoImage = getImageByCode(1201);
            }
            if (loadBackground == 1) {
                background = getImageByCode(22034);
            }
            if (loadBanner == 1) {
                bannerImage = getImageByCode(50540);
            }
        } catch (Exception e) {
        }
    }

    private void drawText(Graphics g, String s, int x, int y, int sizeFactor, int textAlignment) {
        // Right alignment (2) first moves the anchor one pixel left.
        if (textAlignment == 2) {
            x--;
        }
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();
        int startX = x;
        int textWidth = 0;
        int j = s.length();
        for (int i = 0; i < j; i++) {
            textWidth += charWidth(s.charAt(i), sizeFactor);
        }
        // Alignment 0 keeps x as the left edge, 1 centres the text on x, and any other value
        // treats x as the right edge.
        if (textAlignment == 0) {
            x = startX;
        } else if (textAlignment == 1) {
            x = startX - textWidth / 2;
        } else {
            x = startX - textWidth;
        }
        int i;
        for (i = 0; i < s.length(); i++) {
            int index = charIndex(s.charAt(i));
            int cw = charWidth(s.charAt(i), sizeFactor);
            if (sizeFactor == 1) {
                g.setClip(x, y, 5, 5);
                // Each sheet is a grid of 10 glyphs per row, and the whole sheet is shifted so the
                // wanted cell lands inside the clip. For example, 'M' has index 12 (column 2, row
                // 1), so at size 1 the sheet is drawn at x-10, y-5. Anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                g.drawImage(logoImage, x - ((index % 10) * 5), y - ((index / 10) * 5), 20);
            } else if (sizeFactor == 2) {
                // These cells are 7x9, so 'M' comes from a sheet drawn at x-14, y-9.
                g.setClip(x, y, 7, 9);
                g.drawImage(background, x - ((index % 10) * 7), y - ((index / 10) * 9), 20);
            } else {
                // Any sizeFactor other than 1 or 2 uses the 20x15 banner sheet. charWidth returns
                // 0 for values above 3, though, so such glyphs all land at the same x.
                g.setClip(x, y, 20, 15);
                g.drawImage(bannerImage, x - ((index % 10) * 20), y - ((index / 10) * 15), 20);
            }
            // The advance comes from charWidth, not the cell size. Size 1 glyphs in 5-pixel cells
            // are usually 6 pixels apart, while ':' advances only 2.
            x += cw;
        }
        // The clip gets the earlier width and height back but is placed at 0,0, so its earlier
        // position is not restored.
        g.setClip(0, 0, origClipW, origClipH);
    }

    /**
     * Returns the horizontal advance in pixels for one character. Sizes 1, 2 and 3 each have their
     * own table, defaulting to 6, 6 and 12. Any other sizeFactor yields 0.
     */
    private static int charWidth(char c, int sizeFactor) {
        if (sizeFactor == 1) {
            if (c == ':' || c == '.' || c == '\'' || c == ',' || c == '!') {
                return 2;
            }
            if (c == '[' || c == ']' || c == '-' || c == 'I' || c == 'i') {
                return 4;
            }
            return 6;
        } else if (sizeFactor == 2) {
            if (c == ':' || c == '.' || c == '!' || c == '\'') {
                return 3;
            }
            if (c == ',' || c == '[' || c == ']') {
                return 4;
            }
            if (c == 'I' || c == 'i' || c == 'J' || c == 'j' || c == '1') {
                return 5;
            }
            if (c == '/' || c == '&' || c == '*' || c == '#' || c == 'w' || c == 'W' || c == 'M' || c == 'm' || c == 't' || c == 'T') {
                return 7;
            }
            return 6;
        } else if (sizeFactor == 3) {
            if (c == 'D' || c == 'd' || c == 'K' || c == 'k' || c == 'N' || c == 'n' || c == 'Q' || c == 'q' || c == 'X' || c == 'x' || c == '&') {
                return 16;
            }
            if (c == '*' || c == 'L' || c == 'l' || c == 'S' || c == 's' || c == '2' || c == '5' || c == '7' || c == '9') {
                return 11;
            }
            if (c == 'A' || c == 'a' || c == 'G' || c == 'g' || c == 'O' || c == 'o' || c == 'U' || c == 'u' || c == 'V' || c == 'v' || c == '@') {
                return 15;
            }
            if (c == 'B' || c == 'b' || c == 'C' || c == 'c' || c == 'E' || c == 'e' || c == 'Y' || c == 'y') {
                return 13;
            }
            if (c == 'R' || c == 'r' || c == 'T' || c == 't' || c == 'Z' || c == 'z') {
                return 14;
            }
            if (c == ':' || c == '.' || c == '!') {
                return 5;
            }
            if (c == '[' || c == ']' || c == '\'' || c == ',') {
                return 6;
            }
            if (c == 'J' || c == 'j' || c == '/' || c == '?') {
                return 8;
            }
            if (c == '1') {
                return 9;
            }
            if (c == 'I' || c == 'i' || c == '-') {
                return 7;
            }
            if (c == '3') {
                return 10;
            }
            if (c == 'H' || c == 'h') {
                return 17;
            }
            if (c == 'M' || c == 'm') {
                return 18;
            }
            return (c == 'W' || c == 'w') ? 19 : 12;
        } else {
            return 0;
        }
    }

    private static int charIndex(char c) {
        // Upper and lower case share indices 0-25, so both cases draw the same glyph cell.
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a';
        }
        if (c >= '1' && c <= '9') {
            return ('\u001a' + c) - 49;
        }
        if (c == '0') {
            return 35;
        }
        if (c == ':') {
            return 36;
        }
        if (c == '-') {
            return 37;
        }
        if (c == '(') {
            return 38;
        }
        if (c == ')') {
            return 39;
        }
        if (c == '.') {
            return 40;
        }
        if (c == '/') {
            return 41;
        }
        if (c == '&') {
            return 42;
        }
        if (c == '\"' || c == '\'') {
            return 43;
        }
        if (c == '@') {
            return 44;
        }
        if (c == '!') {
            return 45;
        }
        if (c == ',') {
            return 46;
        }
        if (c == '?') {
            return 47;
        }
        // Every character not listed here, including space, gets index 50, the first cell of the
        // sixth glyph row.
        return c == '*' ? 48 : (c == '#' ? 49 : 50);
    }
}
