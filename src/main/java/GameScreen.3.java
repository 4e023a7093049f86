import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable
{

    public MainMidlet midlet;
    public static Graphics graphics;

    /**
     * Draws a framed panel of the given style in the given rectangle.
     * The clip of the shared graphics object is reset to the full 176x208 area
     * first. Styles other than 1-10, 20, 30 and 31 draw nothing.
     * 
     * @param g
     *            The Graphics object on which to draw the panel
     * @param x
     *        The x position of the panel in pixels
     * @param y
     *        The y position of the panel in pixels
     * @param width
     *        The width of the panel in pixels
     * @param height
     *        The height of the panel in pixels
     * @param style
     *        The style that selects the colours and borders
     */
    private static void drawCell(Graphics g, int x, int y, int width, int height, int style) {
        // Sets the clip on the static graphics field rather than on g, so it widens g's clip only
        // when g is that same object. If the field is null, this line throws NullPointerException.
        graphics.setClip(0, 0, 176, 208);

        switch (style) {
            // Five rectangles, each inset one pixel more, make a 4-pixel bevel of dark, mid, light
            // and mid, with dark filling the centre. A 20x20 cell leaves a 12x12 centre at x+4.
            // Below 8 pixels the inner bands are skipped, since MIDP fillRect draws nothing for a
            // width or height of zero or less.
            case 10:
                g.setColor(120, 104, 75);
                g.fillRect(x, y, width, height);

                g.setColor(160, 140, 105);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);

                g.setColor(189, 169, 140);
                g.fillRect(x + 2, y + 2, width - 4, height - 4);

                g.setColor(160, 140, 105);
                g.fillRect(x + 3, y + 3, width - 6, height - 6);

                g.setColor(120, 104, 75);
                g.fillRect(x + 4, y + 4, width - 8, height - 8);
                break;
            // Only horizontal bands are drawn, two rows at the top and two at the bottom, full
            // width with no side edges. A height of 10 leaves six light rows starting at y+2.
            case 1:
                g.setColor(120, 104, 75);
                g.fillRect(x, y, width, height);

                g.setColor(160, 140, 105);
                g.fillRect(x, y + 1, width, height - 2);

                g.setColor(240, 240, 240);
                g.fillRect(x, y + 2, width, height - 4);
                break;
            case 2:
                g.setColor(216, 195, 158);
                g.fillRect(x, y, width, height);

                g.setColor(219, 199, 170);
                g.fillRect(x, y + 1, width, height - 2);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // The outer ring is dark for style 3 and light for styles 4-9. The two switches
                // below cover every style from 3 to 9, so the second ring and the fill always get
                // their own colour.
                switch (style) {
                    case 3:
                        g.setColor(101, 86, 63);
                        break;
                    default:
                        g.setColor(240, 240, 240);
                        break;
                }
                g.fillRect(x, y, width, height);
                switch (style) {
                    case 3:
                    case 8:
                        g.setColor(189, 169, 140);
                        break;
                    case 4:
                    case 5:
                    case 7:
                    case 9:
                        g.setColor(101, 86, 63);
                        break;
                    case 6:
                        g.setColor(219, 199, 170);
                        break;
                }
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                switch (style) {
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        g.setColor(219, 199, 170);
                        break;
                    case 6:
                    case 8:
                        g.setColor(101, 86, 63);
                        break;
                    case 9:
                        g.setColor(189, 169, 140);
                        break;
                }
                g.fillRect(x + 2, y + 2, width - 4, height - 4);
                break;
            // Sizes shrink by one, not two, so the light edge shows only on the top and left, and
            // the fill reaches the right and bottom edges. A width of 10 fills x+1 up to x+10.
            case 30:
            case 31:
                g.setColor(240, 240, 240);
                g.fillRect(x, y, width, height);
                switch (style) {
                    case 30:
                        g.setColor(189, 169, 140);
                        break;
                    case 31:
                        g.setColor(219, 199, 170);
                        break;
                }
                g.fillRect(x + 1, y + 1, width - 1, height - 1);
                break;
            case 20:
                g.setColor(240, 240, 240);
                g.fillRect(x, y, width, height);
                switch (style) {
                    case 20:
                        g.setColor(189, 169, 140);
                        break;
                }
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                break;
        }
    }
}
