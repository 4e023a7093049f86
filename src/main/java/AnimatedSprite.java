import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite cut from a sheet of equal frames, framesPerRow to a row. It moves by its velocity,
 * which move() sets, and moveTo() places it.
 */
public class AnimatedSprite
{
    public Image image;

    public int x;
    public int y;
    public int width;
    public int height;

    // Current frame, counted along the rows of the sheet.
    public int frame;
    public int framesPerRow;

    // Ticks between animation frames, and the ticks left until the next one.
    public int frameDelay;
    public int frameCounter;

    // Velocity in pixels per tick.
    public int velX;
    public int velY;

    // Lowest position on the map.
    public int minX;
    public int minY;

    public boolean hidden;
    public int speed;

    public AnimatedSprite()
    {
    }

    /**
     * The frame size is the sheet split into framesPerRow columns and frameRows rows; viewWidth
     * and viewHeight are the screen the sprite is shown on.
     */
    public AnimatedSprite(Image sheet, int frame, int speed, int frameStep, int framesPerRow, int frameRows,
            int x, int y, int minX, int minY, int frameDelay, int viewWidth, int viewHeight, int flags)
    {
        this.image = sheet;
        this.frame = frame;
        this.speed = speed;
        this.framesPerRow = framesPerRow;
        // Integer division drops any remainder: a 100-px sheet with framesPerRow 3 gives frames 33
        // px wide. framesPerRow or frameRows of 0 throws ArithmeticException.
        this.width = sheet.getWidth() / framesPerRow;
        this.height = sheet.getHeight() / frameRows;
        this.x = x;
        this.y = y;
        this.minX = minX;
        this.minY = minY;
        this.frameDelay = frameDelay;
        // The counter starts full, so the first frame change waits a whole frameDelay.
        this.frameCounter = frameDelay;
    }

    public void moveTo(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Only the velocity changes here; x and y stay as they are until the velocity is applied.
     */
    public void move(int dx, int dy)
    {
        this.velX = dx;
        this.velY = dy;
    }

    /**
     * Draws the current frame at the sprite's position.
     */
    public void paint(Graphics graphics)
    {
        // A hidden sprite returns before setClip, so it leaves the caller's clip as it was.
        if (this.hidden)
        {
            return;
        }
        // The clip is left set after paint returns, so anything drawn next by the same Graphics is
        // cut to this box.
        graphics.setClip(this.x, this.y, this.width, this.height);
        // The whole sheet is shifted so that the wanted frame lands on x, y, inside the clip. With
        // framesPerRow 4, frame 6 is column 2, row 1, so the sheet is drawn 2 * width left and 1 *
        // height up. 20 is TOP | LEFT.
        graphics.drawImage(this.image, this.x - this.frame % this.framesPerRow * this.width,
                this.y - this.frame / this.framesPerRow * this.height, 20);
    }
}
