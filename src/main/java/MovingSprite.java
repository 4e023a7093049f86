import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite that moves over the tile map, checking the tiles at its target position before each step.
 */
public final class MovingSprite extends AnimatedSprite
{
    public static Image sheet;

    // Hitbox insets used when clamping to the map bounds.
    public int hitWidth;
    public int hitHeight;

    // When set, velocity is zeroed near tile boundaries after each step.
    public boolean moveRequested;

    public MovingSprite()
    {
    }

    /**
     * Creates a moving sprite at x, y, cut from a sheet of framesPerRow by frameRows frames, shown
     * in a viewWidth by viewHeight view, with hitbox insets.
     */
    public MovingSprite(int x, int y, int viewWidth, int viewHeight, int framesPerRow, int frameRows, int hitWidth, int hitHeight)
    {
        // The frame delay of 12 ticks sets the walk animation rate.
        super(sheet, 0, 1, 2, framesPerRow, frameRows, x, y, 0, 0, 12, viewWidth, viewHeight, 0);

        this.hitWidth = hitWidth;
        this.hitHeight = hitHeight;
        this.moveRequested = true;
    }

    public static void loadSheet() throws IOException
    {
        sheet = GameScreen.getImageByCode(1481);
    }

    /**
     * Per-frame tick: advances the walk animation and moves the sprite, clamped to the map and
     * checked against its tiles. Returns 1 if the stage has changed, else 0.
     */
    public final int updateAndMove()
    {
        if (this.velX != 0 || this.velY != 0)
        {
            if (this.frameDelay > 0)
            {
                if (--this.frameCounter <= 0)
                {
                    this.frameCounter = this.frameDelay;
                    // Toggles between the two frames of each pair: 0 and 1, or 2 and 3.
                    this.frame = this.frame % 2 == 1 ? this.frame - 1 : this.frame + 1;
                }
            }
        }

        if (GameScreen.stageChanged)
        {
            return 1;
        }

        // Only in this state is the move clamped and checked against tiles; in other states the
        // sprite moves freely.
        if (GameScreen.screenState == 90)
        {
            if (this.velX != 0 || this.velY != 0)
            {

                int newX = this.x + this.velX;
                int newY = this.y + this.velY;

                // Clamp to map edges, accounting for hitbox insets.
                if (newX > GameScreen.tileMap.mapPixelWidth - (this.width - this.hitWidth / 2))
                {
                    newX = GameScreen.tileMap.mapPixelWidth - (this.width - this.hitWidth / 2);
                }
                else if (newX < this.minX - this.hitWidth / 2)
                {
                    newX = this.minX - this.hitWidth / 2;
                }

                if (newY > GameScreen.tileMap.mapPixelHeight - this.height)
                {
                    newY = GameScreen.tileMap.mapPixelHeight - this.height;
                }
                else if (newY < this.minY - this.hitHeight)
                {
                    newY = this.minY - this.hitHeight;
                }

                // The tile is passed to the handler whether or not the move goes ahead.
                byte tile = GameScreen.tileMap.findClearTile(newX, newY, this.width, this.height);
                GameScreen.takeExit(tile);
                // sentinelTile means a corner is off the solid set, so the sprite stays put and
                // the floor handler runs.
                if (tile != GameScreen.tileMap.sentinelTile)
                {
                    this.moveTo(newX, newY);
                }
                else
                {
                    tile = GameScreen.tileMap.findFloorTile(newX, newY, this.width, this.height);
                    GameScreen.handleTile(tile);
                    this.moveRequested = true;
                }

                // Once set, this stays true, so every later step snaps velocity near tile
                // boundaries.
                if (this.moveRequested)
                {
                    this.velX = GameScreen.tileMap.snapVelocityX(this.x, this.width, this.velX);
                    this.velY = GameScreen.tileMap.snapVelocityY(this.y, this.height, this.velY);
                }
            }
            return 0;
        }
        this.moveTo(this.x + this.velX, this.y + this.velY);
        return 0;
    }

    /**
     * Paints the current frame relative to the world-scrolling camera.
     */
    public final void paint(Graphics graphics)
    {
        if (this.hidden)
        {
            return;
        }

        int frameCol = this.frame % this.framesPerRow;
        int frameRow = this.frame / this.framesPerRow;
        int screenX = GameScreen.tileMap.cameraX(this.x, this.width);
        // Drawn 2 pixels above its camera position.
        int screenY = GameScreen.tileMap.cameraY(this.y, this.height) - 2;

        // The clip limits drawing to one frame of the sheet; the sheet is offset so that frame
        // lands at screenX, screenY.
        graphics.setClip(screenX, screenY, this.width, this.height);
        graphics.drawImage(sheet, screenX - frameCol * this.width, screenY - frameRow * this.height, 20);
    }
}
