/*
 * TileMap holds one level's grid of byte tile ids and serves two jobs: tile queries over a
 * sprite's footprint, and drawing the visible window of the map. configure must run before
 * anything else, since it sets the geometry, the sheets and their spacing, the clamped view, the
 * offscreen buffer and the redraw state. MovingSprite calls findClearTile, findFloorTile and the
 * snapVelocity methods each step and places itself on screen with cameraX and cameraY. renderMap
 * centres the view on a sprite, reuses the previous frame through bufferImage, repaints only tiles
 * it marks dirty, then draws overlays and calls the sprite's paint. lastDrawX and lastDrawY carry
 * the view position from one renderMap call to the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    // Geometry.
    public int tileWidth;
    public int tileHeight;
    public int rowCount;
    public int columnCount;
    /**
     * Set by configure as columnCount times tileWidth and rowCount times tileHeight; cameraX,
     * cameraY, renderMap and MovingSprite clamp against these.
     */
    public int mapPixelWidth;
    public int mapPixelHeight;

    // Terrain sheet.
    public int sheetColumns;
    public int overlaySheetColumns;

    // Viewport dimensions.
    public int viewWidth;
    public int viewHeight;

    // Spacing around each frame in the tile and overlay sheets.
    public int tileSpacingX;
    public int tileSpacingY;
    public int overlaySpacingX;
    public int overlaySpacingY;

    public int overlayFirstId;

    // Top-left origin of the rendered rectangle.
    public int originX;
    public int originY;

    // Tile-id layers.
    public byte[][] tileIds;
    /**
     * Each entry is read as {column, row, tile id}, and the id minus overlayFirstId selects a
     * frame in overlaySheet.
     */
    public byte[][] overlayEntries;
    public Image tileSheet;
    public Image overlaySheet;
    /**
     * One tile wider and taller than the view, so the previous frame can sit one tile in from its
     * top-left corner.
     */
    public Image bufferImage;

    // Surface classification tables.
    public byte[] solidTileIds;
    /**
     * Order matters: the finders test ids in array order and return the first one that matches any
     * checked cell.
     */
    public byte[] floorTileIds;
    /**
     * Marker results of the finders; MovingSprite blocks its step when findClearTile returns
     * sentinelTile.
     */
    public byte noTile = -1;
    public byte sentinelTile = -2;
    public Graphics bufferGraphics;

    // Viewport position of the last render; -1 forces every tile to be redrawn.
    public int lastDrawX = -1;
    public int lastDrawY = -1;

    /**
     * Configures the map for a new level: tile-id layers, sheets, geometry, and offscreen buffer.
     */
    public final void configure(Image tileSheet, int sheetColumns, int sheetRowsHint, Image overlaySheet,
            int overlaySheetColumnsHint, int overlaySheetRowsHint, int tileWidth, int tileHeight,
            byte[][] tileIds, byte[] solidTileIds, byte[] floorTileIds, byte[][] overlayEntries,
            int overlayFirstId, int viewWidth, int viewHeight)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        // Geometry.
        this.tileSheet = tileSheet;
        this.overlaySheet = overlaySheet;
        this.sheetColumns = sheetColumns;
        this.overlaySheetColumns = overlaySheetColumnsHint;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileIds = tileIds;
        // Width comes from row 0 alone, so every row is taken to have the same length; an empty
        // tileIds throws here.
        this.columnCount = this.tileIds[0].length;
        this.rowCount = this.tileIds.length;
        this.mapPixelWidth = this.columnCount * this.tileWidth;
        this.mapPixelHeight = this.rowCount * this.tileHeight;
        // Integer spacing between sheet frames, e.g. a 108-pixel-wide sheet of 6 columns of
        // 16-pixel tiles gives (108 - 96) / 6 = 2; a zero column or row count throws
        // ArithmeticException.
        this.tileSpacingX = (tileSheet.getWidth() - sheetColumns * tileWidth) / sheetColumns;
        this.tileSpacingY = (tileSheet.getHeight() - sheetRowsHint * tileHeight) / sheetRowsHint;
        // Without an overlay sheet the overlay spacing keeps whatever the previous level set.
        if (overlaySheet != null)
        {
            this.overlaySpacingX = (overlaySheet.getWidth() - overlaySheetColumnsHint * tileWidth) / overlaySheetColumnsHint;
            this.overlaySpacingY = (overlaySheet.getHeight() - overlaySheetRowsHint * tileHeight) / overlaySheetRowsHint;
        }
        this.solidTileIds = solidTileIds;
        this.floorTileIds = floorTileIds;
        this.overlayEntries = overlayEntries;
        this.overlayFirstId = overlayFirstId;
        // A map smaller than the requested view shrinks the view to the map's pixel size.
        this.viewWidth = this.mapPixelWidth < this.viewWidth ? this.mapPixelWidth : this.viewWidth;
        this.viewHeight = this.mapPixelHeight < this.viewHeight ? this.mapPixelHeight : this.viewHeight;
        // The parameter is the requested size and the field the clamped one, so a map 128 wide in
        // a 176-wide request gives originX = (176 - 128) >> 1 = 24, centring the map.
        this.originX = viewWidth - this.viewWidth >> 1;
        this.originY = viewHeight - this.viewHeight >> 1;

        // The buffer is kept across levels while it has the size of this view plus one tile each
        // way.
        if (this.bufferGraphics == null || this.bufferImage.getWidth() != this.viewWidth + this.tileWidth
                || this.bufferImage.getHeight() != this.viewHeight + this.tileHeight)
        {
            this.bufferImage = Image.createImage(this.viewWidth + this.tileWidth,
                    this.viewHeight + this.tileHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
        }

        // With lastDrawX at -1, the next renderMap treats every visible tile as dirty.
        this.lastDrawX = -1;
        this.lastDrawY = -1;
    }

    /**
     * Returns the screen x at which a sprite at the given map x is drawn.
     */
    public final int cameraX(int x, int width)
    {
        // Subtraction binds tighter than the shift, so this is (viewWidth - width) / 2. With
        // viewWidth 176, width 16 and mapPixelWidth 320, x = 250 is past 224 and gives 80 + 26 =
        // 106, x = 30 gives 80 - 50 = 30, and anything between stays at 80.
        int cameraX = this.viewWidth - width >> 1;
        if (x > this.mapPixelWidth - (this.viewWidth + width >> 1))
        {
            cameraX += x - (this.mapPixelWidth - (this.viewWidth + width >> 1));
        }
        else if (x < this.viewWidth - width >> 1)
        {
            cameraX -= (this.viewWidth - width >> 1) - x;
        }
        return cameraX + this.originX;
    }

    /**
     * Returns the screen y at which a sprite at the given map y is drawn.
     */
    public final int cameraY(int y, int height)
    {
        int cameraY = this.viewHeight - height >> 1;
        if (y > this.mapPixelHeight - (this.viewHeight + height >> 1))
        {
            cameraY += y - (this.mapPixelHeight - (this.viewHeight + height >> 1));
        }
        else if (y < this.viewHeight - height >> 1)
        {
            cameraY -= (this.viewHeight - height >> 1) - y;
        }
        return cameraY + this.originY;
    }

    /**
     * Zeroes the horizontal velocity when the sprite is within a quarter tile past a column boundary.
     */
    public final int snapVelocityX(int x, int width, int velX)
    {
        // For a sprite as wide as a tile the offset is 0; with tileWidth 16, x = 33 gives 33 % 16
        // = 1, below 4, so velocity becomes 0, while x = 40 gives 8 and velocity is kept.
        int centerOffset = width - this.tileWidth >> 1;
        return (x + centerOffset) % this.tileWidth < this.tileWidth / 4 ? 0 : velX;
    }

    /**
     * Zeroes the vertical velocity when the sprite is within a quarter tile past a row boundary.
     */
    public final int snapVelocityY(int y, int height, int velY)
    {
        // Measured from the top of the sprite's bottom tile-high strip, matching the topRow used
        // by the finders.
        return (y + height - this.tileHeight) % this.tileHeight < this.tileHeight / 4 ? 0 : velY;
    }

    /**
     * Returns sentinelTile if any corner cell of the sprite is not in solidTileIds; otherwise a
     * floor tile id found near the sprite's center, or noTile if there is none.
     */
    public final byte findClearTile(int x, int y, int width, int height)
    {
        int floorIndex;

        byte result = this.noTile;

        // The footprint is one tile wide around the sprite's centre and one tile high at its
        // bottom; e.g. tile 16x16, sprite 16x24 at (20, 10) gives columns 1 and 2 and rows (10 +
        // 8) / 16 = 1 and 33 / 16 = 2. Callers must keep these indices inside tileIds.
        int centerAdjust = width - this.tileWidth >> 1;
        int leftColumn = (x + centerAdjust) / this.tileWidth;
        int rightColumn = (x - 1 + centerAdjust + this.tileWidth) / this.tileWidth;
        int topRow = (y + height - this.tileHeight) / this.tileHeight;
        int bottomRow = (y - 1 + height) / this.tileHeight;

        // The four corner checks run in turn, and each starts only if the one before found its
        // cell in solidTileIds, so the first corner that fails leaves sentinelTile.
        if (result == this.noTile)
        {
            result = this.sentinelTile;
            for (int i = 0; i < this.solidTileIds.length; ++i)
            {
                if (this.tileIds[topRow][leftColumn] != this.solidTileIds[i])
                {
                    continue;
                }
                result = this.noTile;
                break;
            }
        }
        if (result == this.noTile)
        {
            result = this.sentinelTile;
            for (int i = 0; i < this.solidTileIds.length; ++i)
            {
                if (this.tileIds[topRow][rightColumn] != this.solidTileIds[i])
                {
                    continue;
                }
                result = this.noTile;
                break;
            }
        }
        if (result == this.noTile)
        {
            result = this.sentinelTile;
            for (int i = 0; i < this.solidTileIds.length; ++i)
            {
                if (this.tileIds[bottomRow][leftColumn] != this.solidTileIds[i])
                {
                    continue;
                }
                result = this.noTile;
                break;
            }
        }
        if (result == this.noTile)
        {
            result = this.sentinelTile;
            for (int i = 0; i < this.solidTileIds.length; ++i)
            {
                if (this.tileIds[bottomRow][rightColumn] != this.solidTileIds[i])
                {
                    continue;
                }
                result = this.noTile;
                break;
            }
        }
        // At least one corner cell is outside solidTileIds, so the step is blocked without looking
        // for floor tiles.
        if (result == this.sentinelTile)
        {
            return result;
        }

        // The second pass shifts the sample points half a tile toward the centre; with the example
        // above both columns become (20 + 8) / 16 = 1 and (19 + 8) / 16 = 1.
        leftColumn = (x + centerAdjust + (this.tileWidth >> 1)) / this.tileWidth;
        topRow = (y + height - (this.tileHeight >> 1)) / this.tileHeight;
        rightColumn = (x - 1 + centerAdjust + (this.tileWidth >> 1)) / this.tileWidth;
        bottomRow = (y - 1 + height - (this.tileHeight >> 1)) / this.tileHeight;
        floorIndex = 0;
        // Returns on the first floor id that matches any of the four centre cells; if none match,
        // result is still noTile from the passes above.
        while (floorIndex < this.floorTileIds.length)
        {
            if (this.tileIds[topRow][leftColumn] == this.floorTileIds[floorIndex])
            {
                return this.floorTileIds[floorIndex];
            }
            if (this.tileIds[topRow][rightColumn] == this.floorTileIds[floorIndex])
            {
                return this.floorTileIds[floorIndex];
            }
            if (this.tileIds[bottomRow][leftColumn] == this.floorTileIds[floorIndex])
            {
                return this.floorTileIds[floorIndex];
            }
            if (this.tileIds[bottomRow][rightColumn] == this.floorTileIds[floorIndex])
            {
                return this.floorTileIds[floorIndex];
            }
            ++floorIndex;
        }
        return result;
    }

    /**
     * Returns a floor tile id under one of the sprite's corners, or noTile if none found.
     */
    public final byte findFloorTile(int x, int y, int width, int height)
    {
        int index;

        byte result = this.noTile;

        // Same corner cells as the first pass of findClearTile, but with no solid check;
        // MovingSprite calls it after a blocked step.
        int centerAdjust = width - this.tileWidth >> 1;
        int leftColumn = (x + centerAdjust) / this.tileWidth;
        int rightColumn = (x - 1 + centerAdjust + this.tileWidth) / this.tileWidth;
        int topRow = (y + height - this.tileHeight) / this.tileHeight;
        int bottomRow = (y - 1 + height) / this.tileHeight;
        index = 0;
        while (index < this.floorTileIds.length)
        {
            if (this.tileIds[topRow][leftColumn] == this.floorTileIds[index])
            {
                result = this.floorTileIds[index];
                break;
            }
            if (this.tileIds[topRow][rightColumn] == this.floorTileIds[index])
            {
                result = this.floorTileIds[index];
                break;
            }
            if (this.tileIds[bottomRow][leftColumn] == this.floorTileIds[index])
            {
                result = this.floorTileIds[index];
                break;
            }
            if (this.tileIds[bottomRow][rightColumn] == this.floorTileIds[index])
            {
                result = this.floorTileIds[index];
                break;
            }
            ++index;
        }
        return result;
    }

    /**
     * Renders the visible map region to the given graphics.
     * Uses a dirty-tile optimization against an offscreen buffer when full redraw is not forced.
     */
    public final void renderMap(Graphics graphics, Image lastFrame, AnimatedSprite sprite, boolean fullRedraw)
    {
        int index;

        int spriteWidth = sprite.width;
        int spriteHeight = sprite.height;
        int spriteX = sprite.x;
        int spriteY = sprite.y;

        // The column is taken at the sprite's horizontal middle and the row at its bottom pixel;
        // e.g. width 16, tile 16, x = 40 gives (39 + 0 + 8) / 16 = 2.
        int spriteCol = (spriteX - 1 + (spriteWidth - this.tileWidth >> 1) + (spriteWidth >> 1)) / this.tileWidth;
        int spriteRow = (spriteY - 1 + spriteHeight) / this.tileHeight;

        int viewportX = 0;
        int viewportY = 0;

        // Centres the view on the sprite but stops at the map edges; with viewWidth 128,
        // spriteWidth 16 and map width 320, x = 30 gives 0, x = 250 gives 320 - 128 = 192, and x =
        // 100 gives 100 - 56 = 44.
        if (spriteX < this.viewWidth - spriteWidth >> 1)
        {
            viewportX = 0;
        }
        else if (spriteX >= this.mapPixelWidth - (this.viewWidth + spriteWidth >> 1))
        {
            viewportX = this.mapPixelWidth - this.viewWidth;
        }
        else if (spriteX >= this.viewWidth - spriteWidth >> 1)
        {
            viewportX = spriteX - (this.viewWidth - spriteWidth >> 1);
        }

        if (spriteY < this.viewHeight - spriteHeight >> 1)
        {
            viewportY = 0;
        }
        else if (spriteY >= this.mapPixelHeight - (this.viewHeight + spriteHeight >> 1))
        {
            viewportY = this.mapPixelHeight - this.viewHeight;
        }
        else if (spriteY >= this.viewHeight - spriteHeight >> 1)
        {
            viewportY = spriteY - (this.viewHeight - spriteHeight >> 1);
        }

        // Tile range with a margin on each side, clamped to the grid; e.g. viewportX 100, tile 16
        // gives columns 4 up to 15. Rows get one more trailing row than columns.
        int firstCol = (viewportX - this.tileWidth) / this.tileWidth - 1;
        if (firstCol < 0)
        {
            firstCol = 0;
        }
        int endCol = (viewportX + this.viewWidth) / this.tileWidth + 1;
        if (endCol > this.columnCount)
        {
            endCol = this.columnCount;
        }
        int firstRow = (viewportY - this.tileHeight) / this.tileHeight - 1;
        if (firstRow < 0)
        {
            firstRow = 0;
        }
        int endRow = (viewportY + this.viewHeight) / this.tileHeight + 2;
        if (endRow > this.rowCount)
        {
            endRow = this.rowCount;
        }

        // Positive when the view moved left or up since the last render; with lastDrawX still -1
        // the value is meaningless, but every tile is then redrawn anyway.
        int deltaX = this.lastDrawX - viewportX;
        int deltaY = this.lastDrawY - viewportY;

        // The last frame is drawn one tile in, matching the one-tile border of the buffer.
        this.bufferGraphics.drawImage(lastFrame, this.tileWidth, this.tileHeight, 20);
        // Draws the buffer shifted by the view's movement, so the old frame's pixels land where
        // the same map content now belongs and only uncovered or changed tiles need painting.
        graphics.drawImage(this.bufferImage, deltaX - this.tileWidth, deltaY - this.tileHeight, 20);

        for (int row = firstRow; row < endRow; ++row)
        {
            for (int col = firstCol; col < endCol; ++col)
            {
                int viewCol = col * this.tileWidth - viewportX;
                int viewRow = row * this.tileHeight - viewportY;
                // Skips tiles fully outside the view, allowing one extra tile row below it.
                if (viewCol > -this.tileWidth && viewCol < this.viewWidth && viewRow > -this.tileHeight && viewRow < this.viewHeight + this.tileHeight)
                {
                    byte tile = this.tileIds[row][col];
                    // A tile is treated as static only if its id is in solidTileIds; any other id
                    // is repainted every frame.
                    boolean redraw = true;
                    for (index = 0; index < this.solidTileIds.length; ++index)
                    {
                        if (tile != this.solidTileIds[index])
                        {
                            continue;
                        }
                        redraw = false;
                        break;
                    }

                    // Decide whether this tile needs to be redrawn this frame.
                    if (this.lastDrawX == -1 ||
                            deltaX < 0 && col >= endCol - 3 ||
                            deltaX > 0 && col <= firstCol + 3 ||
                            deltaY < 0 && row >= endRow - 3 ||
                            deltaY > 0 && row <= firstRow + 3 ||
                            (col == spriteCol || col == spriteCol - 1 || col == spriteCol + 1 || col == spriteCol + 2) &&
                            (row == spriteRow || row == spriteRow - 1 || row == spriteRow + 1 || row == spriteRow - 2 || row == spriteRow - 3) ||
                            redraw || fullRedraw)
                    {
                        // Negative ids, such as noTile and sentinelTile, are never drawn.
                        if (tile >= 0)
                        {
                            // Frame position in the sheet; e.g. tile 7 with 5 sheet columns is
                            // column 2, row 1.
                            int sheetCol = tile % this.sheetColumns;
                            int sheetRow = tile / this.sheetColumns;

                            // The clip takes the tile cell plus half the spacing on each side
                            // horizontally and the full spacing above it, so only one sheet frame
                            // shows.
                            graphics.setClip(col * this.tileWidth - viewportX - (this.tileSpacingX >> 1) + this.originX,
                                    row * this.tileHeight - viewportY - this.tileSpacingY + this.originY,
                                    this.tileWidth + this.tileSpacingX,
                                    this.tileHeight + this.tileSpacingY);

                            // Draws the whole sheet shifted so the chosen frame lands in the clip;
                            // each frame is spaced tileWidth + tileSpacingX apart.
                            graphics.drawImage(this.tileSheet,
                                    col * this.tileWidth - (this.tileSpacingX >> 1) - viewportX - (this.tileWidth + this.tileSpacingX) * sheetCol + this.originX,
                                    row * this.tileHeight - this.tileSpacingY - viewportY - (this.tileHeight + this.tileSpacingY) * sheetRow + this.originY,
                                    20);
                        }
                    }
                }

                // Paint the overlay entries of this row once, at the row's last column.
                if (this.overlayEntries != null)
                {
                    for (int entry = 0; entry < this.overlayEntries.length; ++entry)
                    {
                        // Overlays are drawn on every render, dirty or not, and assume
                        // overlaySheet is set whenever overlayEntries is.
                        viewCol = this.overlayEntries[entry][0] * this.tileWidth - viewportX;
                        viewRow = this.overlayEntries[entry][1] * this.tileHeight - viewportY;
                        if (viewCol <= -this.tileWidth || viewCol >= this.viewWidth || viewRow <= -this.tileHeight || viewRow >= this.viewHeight)
                        {
                            continue;
                        }

                        // Drawing only at the row's last column puts each overlay above its own
                        // row's tiles but below tiles of later rows.
                        if (this.overlayEntries[entry][1] != row || col != endCol - 1)
                        {
                            continue;
                        }

                        // Example: with overlayFirstId 40 and 4 overlay columns, id 46 gives index
                        // 6, column 2, row 1.
                        int overlayIndex = this.overlayEntries[entry][2] - this.overlayFirstId;
                        int sheetCol = overlayIndex % this.overlaySheetColumns;
                        int sheetRow = overlayIndex / this.overlaySheetColumns;

                        graphics.setClip(this.overlayEntries[entry][0] * this.tileWidth - viewportX - (this.overlaySpacingX >> 1) + this.originX,
                                row * this.tileHeight - viewportY - this.overlaySpacingY + this.originY,
                                this.tileWidth + this.overlaySpacingX,
                                this.tileHeight + this.overlaySpacingY);

                        graphics.drawImage(this.overlaySheet,
                                this.overlayEntries[entry][0] * this.tileWidth - (this.overlaySpacingX >> 1) - viewportX - (this.tileWidth + this.overlaySpacingX) * sheetCol + this.originX,
                                row * this.tileHeight - this.overlaySpacingY - viewportY - (this.tileHeight + this.overlaySpacingY) * sheetRow + this.originY,
                                20);
                    }
                }

                // Paint the sprite on the tile row it occupies, after that row's last column.
                if (spriteRow != row || col != endCol - 1)
                {
                    continue;
                }

                // Painted after its bottom row is finished, so later rows of tiles and overlays
                // can cover the sprite.
                sprite.paint(graphics);
            }
        }

        // Saved so the next call can compute its scroll deltas.
        this.lastDrawX = viewportX;
        this.lastDrawY = viewportY;
    }
}
