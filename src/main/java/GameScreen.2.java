import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas, 176x208 going by the clears. Most of its state is static and shared
 * through the class.
 */
public final class GameScreen extends FullCanvas
        implements Runnable {

    public MainMidlet midlet;
    public GameEngine engine;

    public static TileMap gameData;

    public static boolean running = false;

    public static Graphics graphics;

    public static MovingSprite viewport;

    public static Image imgWhite;
    public static Image portraitImg;
    public static Image iconsImg;

    public static String[] dialogLines;

    public static int frameCounter;
    public static int lastScreen;
    public static int gold;
    public static int progress;
    public static int dialogTimer;
    public static int stage;
    public static int savedX;
    public static int savedY;
    public static int inputMode;
    public static int difficulty;
    public static int animationTick;
    public static int holdTime;
    public static int actionType;
    public static int delayTicks;

    public static boolean inBattle;
    public static boolean dialogHasChoice;
    public static boolean needsRedraw;

    public static int[] itemCounts;

    public int cursorX;
    public int cursorIndex;
    public int frameIndex;

    public String[] mainMenuItems;
    public String[] itemNames;
    public String[] itemPrices;

    /**
     * Draws one frame for the current inputMode: 0 is the map with battle dialog and item banners,
     * 1 is menus and the mini-map, 2 is the shop. Within each mode, difficulty picks the
     * sub-screen or popup.
     */
    private void paintAll() {

        if (inputMode == 0) {

            gameData.renderMap(graphics, imgWhite, viewport, needsRedraw);

            if (inBattle) {

                // In battle the viewport is pinned to the origin before the dialog panel is drawn.
                viewport.setPosition(0, 0);

                drawCell(graphics, 0, 159, 176, 7, 1);
                drawCell(graphics, 0, 166, 176, 42, 2);

                // dialogLines must have at least one entry. The first is a heading at x=5 and the
                // rest go on rows 7 px apart at x=88, so row 1 lands at y=171.
                int rowCount = dialogLines.length;
                drawText(graphics, dialogLines[0], 5, 156, 2, 0);

                for (int r = 1; r < rowCount; r++)
                    drawText(graphics, dialogLines[r], 88, 164 + (r * 7), 
                             1, 1);

                if (dialogHasChoice) {
                    drawText(graphics, "Ok", 3, 200, 
                             1, 0);
                    drawText(graphics, "No", 173, 200,
                             1, 2);
                }
            }

            // dialogTimer counts down once per call and holdTime chooses the banner text. A
            // holdTime outside 1 to 5 draws the empty box only.
            if (dialogTimer > 0) {

                drawCell(graphics, 20, 10, 140, 16, 3);

                switch (holdTime) {
                    case 1:

                        drawText(graphics,
                                "Potion Received", 88, 16,
                                1, 1);

                        break;
                    case 2:

                        drawText(graphics,
                                "Revive Received", 88, 16,
                                1, 1);

                        break;
                    case 3:

                        drawText(graphics,
                                "Full Revive Received", 88, 16,
                                1, 1);

                        break;
                    case 4:

                        drawText(graphics,
                                "Element Stone Received", 88, 16,
                                1, 1);

                        break;
                    case 5:

                        drawText(graphics,
                                "Death Flower Received", 88, 16,
                                1, 1);

                        break;
                }

                dialogTimer--;

                // When the banner expires, the forced repaint with needsRedraw set lets renderMap
                // draw over the area the banner covered.
                if (dialogTimer == 0) {

                    needsRedraw = true;
                    repaint();
                    serviceRepaints();
                }
            }

            // needsRedraw is kept set until delayTicks runs out, so every chained frame passes it
            // to renderMap.
            if (needsRedraw && delayTicks == 0)
                needsRedraw = false;

            // While delayTicks is nonzero, each call uses one tick, forces another frame at once
            // with repaint and serviceRepaints, and returns before anything later. A value of 3
            // therefore chains three extra frames.
            if (delayTicks != 0) {

                delayTicks -= 1;

                repaint();
                serviceRepaints();
                return;
            }
        } else if (inputMode == 1) {

            if (difficulty == 9 || difficulty == 10 ||
                    (difficulty >= 13 && difficulty <= 17)) {

                drawBattleMenu();

                if (difficulty == 9 || (difficulty >= 13 && difficulty <= 17)) {

                    if (difficulty >= 13 && difficulty <= 17) {

                        drawCell(graphics, 30, 70, 116, 60, 4);

                        // 15 highlights the Maximus button and 16 the Hallie button.
                        if (difficulty == 15 || difficulty == 16) {

                            drawText(graphics,
                                    "Choose Target", 88, 84,
                                    2, 1);

                            if (difficulty == 15) {

                                drawCell(graphics, 38, 110, 46, 13, 5);
                                drawCell(graphics, 92, 110, 46, 13, 6);
                            } else {

                                drawCell(graphics, 38, 110, 46, 13, 6);
                                drawCell(graphics, 92, 110, 46, 13, 5);
                            }

                            drawText(graphics,
                                    "Maximus", 61, 112,
                                    2, 1);

                            drawText(graphics,
                                    "Hallie", 115, 112,
                                    2, 1);
                        } else if (difficulty == 17) {

                            drawText(graphics,
                                    "Not Enough MP", 88, 96,
                                    2, 1);
                        } else {

                            drawText(graphics,
                                    "Can only use", 88, 89,
                                    2, 1);
                            drawText(graphics,
                                    "in battle", 88, 102,
                                    2, 1);
                        }
                    }
                }
            } else if (difficulty == 4) {

                // cursorIndex works here as a one-shot flag: the whole mini-map is painted only
                // while it equals 1, and the increment below stops later frames from repainting
                // it. Afterwards only the blinking prompt and the player marker are redrawn over
                // it.
                if (cursorIndex == 1) {

                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 208);

                    int col = 35;
                    int row = 30;

                    // Mini-map size and cell scale depend on the stage
                    switch (stage) {
                        case 1:

                            // col is the row count and row the column count in the loops below.
                            // Stages without a case keep 35 rows by 30 columns.
                            col = row = 20;
                            break;
                        case 2:
                        case 4:
                        case 5:
                        case 7:
                            col = row = 30;

                            break;
                        case 3:

                            col = row = 50;
                            break;
                    }

                    for (int r = 0; r < col; r++) {
                        for (int c = 0; c < row; c++) {

                            // tileIds is indexed as [row][column], and the stage selects the
                            // palette used for each tile id.
                            setPaletteColor(stage, gameData.tileIds[r][c]);

                            switch (stage) {
                                case 1:

                                    graphics.fillRect(9 + (c * 8), 9 + (r * 8), 7, 7);
                                    break;
                                case 2:
                                case 4:
                                case 5:
                                case 7:

                                    graphics.fillRect(-1 + (c * 6), 2 + (r * 6), 5, 5);
                                    break;
                                case 3:

                                    graphics.fillRect(13 + (c * 3), 11 + (r * 3), 2, 2);
                                    break;
                                default:

                                    graphics.fillRect(-1 + (c * 6), -1 + (r * 6), 5, 5);
                                    break;
                            }
                        }
                    }

                    cursorIndex++;
                }

                // The prompt and marker blink with a period of 4 frames: 2 frames grey with the
                // prompt, then 2 frames black with the prompt erased. Stage 6 neither draws nor
                // erases the prompt.
                if (frameCounter % 4 > 1) {

                    graphics.setColor(0, 0, 0);
                    if (stage != 6)
                        graphics.fillRect(0, 198, 176, 10);
                } else {

                    if (stage != 6)
                        drawText(graphics,
                                "Press any key", 88, 198,
                                2, 1);

                    graphics.setColor(130, 130, 130);
                }

                // savedX / 16 turns a pixel position into a tile column on the mini-map grid, and
                // the row is shifted down by one. In stage 1, savedX 48 and savedY 32 put the
                // marker at x = 9 + 3 * 8 = 33 and y = 9 + 3 * 8 = 33.
                switch (stage) {
                    case 1:

                        graphics.fillRect(9 + (savedX / 16 * 8),
                                9 + ((savedY / 16 + 1) * 8), 7, 7);

                        return;
                    case 2:
                    case 4:
                    case 5:
                    case 7:

                        graphics.fillRect(-1 + (savedX / 16 * 6),
                                2 + ((savedY / 16 + 1) * 6), 5, 5);

                        return;

                    case 3:

                        graphics.fillRect(13 + (savedX / 16 * 3),
                                11 + ((savedY / 16 + 1) * 3), 2, 2);

                        return;
                }

                graphics.fillRect(-1 + (savedX / 16 * 6),
                        -1 + ((savedY / 16 + 1) * 6), 5, 5);

                return;
            } else {

                graphics.setColor(111, 96, 73);
                graphics.fillRect(0, 0, 176, 208);
                drawCell(graphics, 1, 1, 123, 192, 20);
                drawCell(graphics, 125, 1, 50, 192, 20);
                drawCell(graphics, 1, 194, 174, 13, 20);
                drawCell(graphics, 3, 19, 119, 84, 7);
                drawCell(graphics, 3, 105, 119, 84, 7);

                // r runs 4, 19, ..., 109 for the eight buttons, matching the label rows at 6, 21,
                // ..., 111. c is the button index compared with lastScreen to pick style 7 or 8.
                for (int r = 4, c = 0; r <= 109; r += 15, c++) {

                    if (lastScreen != c)
                        drawCell(graphics, 127, r, 46, 13, 8);
                    else
                        drawCell(graphics, 127, r, 46, 13, 7);
                }

                drawText(graphics,
                        "Status", 4, 2,
                        3, 0);
                // Each portrait is an 18x18 window into portraitImg. Drawing the image at x=-7
                // behind a clip starting at x=11 shows its columns 18 to 35, the second frame.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.setClip(11, 25, 18, 18);
                graphics.drawImage(portraitImg, 11, 25, 20);
                graphics.setClip(11, 112, 18, 18);
                graphics.drawImage(portraitImg, -7, 112, 20);

                // offset takes only the values 0 and 87. offset / 8 is then 0 or 10, so Hallie's
                // stats sit 10 indices above Maximus's, e.g. level is stat 4 for him and 14 for
                // her.
                for (int offset = 0; offset <= 87; offset += 87) {

                    drawText(graphics,
                            offset == 0 ? "Maximus" : "Hallie", 45, offset == 0 ? 30 : 117,
                            2, 0);
                    drawText(graphics,
                            "LEVEL " + getStatValue(4 + offset / 8), 9, 47 + offset,
                            1, 0);
                    drawText(graphics,
                            "HP   : " + getStatValue(1 + offset / 8) + "/" +
                            getStatValue(5 + offset / 8), 9, 55 + offset,
                            1, 0);
                    drawText(graphics,
                            "MP   : " + getStatValue(2 + offset / 8) + "/" +
                            getStatValue(6 + offset / 8), 9, 63 + offset,
                            1, 0);
                    drawText(graphics,
                            "ATK  : " + getStatValue(7 + offset / 8), 9, 71 + offset,
                            1, 0);
                    drawText(graphics,
                            "DEF  : " + getStatValue(8 + offset / 8), 9, 79 + offset,
                            1, 0);
                    drawText(graphics,
                            "EXP  : " + getStatValue(3 + offset / 8) +
                            "/" + getStatValue(9 + offset / 8), 9, 87 + offset,
                            1, 0);
                }

                drawText(graphics,
                        "Map", 151, 6,
                        2, 1);
                drawText(graphics,
                        "Skill", 151, 21,
                        2, 1);
                drawText(graphics,
                        "Item", 151, 36,
                        2, 1);
                drawText(graphics,
                        "Save", 151, 51,
                        2, 1);
                drawText(graphics,
                        "Load", 151, 66,
                        2, 1);
                drawText(graphics,
                        "Menu", 151, 81,
                        2, 1);
                drawText(graphics,
                        "Sound", 151, 96,
                        2, 1);
                drawText(graphics,
                        "Exit", 151, 111,
                        2, 1);
                drawText(graphics,
                        "TIME:",
                        151, 151,
                        2, 1);

                // animationTick is split as seconds into h:m:s without zero padding, so 3725 shows
                // "1:2:5".
                drawText(graphics,
                        String.valueOf("") +
                        animationTick / 3600 + ":" +
                        (animationTick / 60) % 60 + ":" +
                        animationTick % 60, 151, 161,
                        2, 1);

                drawText(graphics,
                        "Select", 3, 196,
                        2, 0);
                drawText(graphics,
                        "Back", 173, 196,
                        2, 2);

                 // For 5 to 8, odd values put the icon beside Maximus and even values beside
                 // Hallie. The early return skips the popups below.
                 if (difficulty >= 5 && difficulty <= 8) {

                    if (difficulty % 2 == 1) {

                        graphics.setClip(95, 30, 9, 9);
                        graphics.drawImage(iconsImg, 95, 30, 20);
                    } else {

                        graphics.setClip(95, 117, 9, 9);
                        graphics.drawImage(iconsImg, 95, 117, 20);
                    }

                    return;
                } else if ((difficulty >= 1 && difficulty <= 4) || 
                        difficulty == 11 || 
                        difficulty == 12) {

                    // The clip is still the small portrait or icon rectangle set earlier, so it is
                    // reset to the full 176x208 screen before the popup is drawn.
                    graphics.setClip(0, 0, 176, 208);
                    drawCell(graphics, 30, 70, 116, 60, 9);

                     // 1 highlights YES and 2 highlights NO by swapping the two cell styles.
                     if (difficulty <= 2) {
                        if (difficulty == 1) {

                            drawCell(graphics, 38, 112, 46, 13, 5);
                            drawCell(graphics, 92, 112, 46, 13, 6);
                        } else {

                            drawCell(graphics, 38, 112, 46, 13, 6);
                            drawCell(graphics, 92, 112, 46, 13, 5);
                        }

                        drawText(graphics,
                                "Are you", 88, 74,
                                3, 1);
                        drawText(graphics,
                                "sure?", 88, 93,
                                3, 1);

                        drawText(graphics,
                                "YES", 61, 114,
                                2, 1);
                        drawText(graphics,
                                "NO", 115, 114,
                                2, 1);
                    } else if (difficulty == 3) {

                        drawText(graphics,
                                "Sound", 88, 84,
                                3, 1);

                        if (mainMenuItems[2] == "Sound On") {

                            drawText(graphics,
                                    "Off", 88, 104,
                                    3, 1);
                        } else
                            drawText(graphics,
                                    "On", 88, 104,
                                    3, 1);
                    } else if (difficulty == 11 || difficulty == 12) {

                        if (difficulty == 11) {
                            drawText(graphics,
                                    "Data Saved", 88, 95,
                                    2, 1);
                        } else {
                            drawText(graphics,
                                    "Please Save", 88, 89,
                                    2, 1);
                            drawText(graphics,
                                    "At Save Point", 88, 104,
                                    2, 1);
                        }
                    } else {

                        drawText(graphics,
                                "Please Wait", 88, 95,
                                2, 1);
                    }
                }
            }
        } else if (inputMode == 2) {

            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(111, 96, 73);
            graphics.fillRect(0, 0, 176, 208);
            drawCell(graphics, 1, 1, 174, 20, 20);
            drawCell(graphics, 1, 196, 174, 11, 20);

            drawCell(graphics, 1, 23, 71, 18, 30);
            drawCell(graphics, 74, 23, 36, 18, 30);
            drawCell(graphics, 112, 23, 63, 18, 30);

            drawCell(graphics, 1, 43, 71, 120, 31);
            drawCell(graphics, 74, 43, 36, 120, 31);
            drawCell(graphics, 112, 43, 63, 120, 31);

            drawCell(graphics, 1, 165, 62, 14, 30);
            drawCell(graphics, 64, 165, 111, 14, 30);

            drawCell(graphics, 1, 180, 62, 14, 30);
            drawCell(graphics, 64, 180, 111, 14, 30);

            drawText(graphics,
                    "SHOP", 5, 4,
                    3, 0);

            drawText(graphics,
                    "Buy", 108, 7,
                    2, 0);
            drawText(graphics,
                    "Sell", 148, 7,
                    2, 0);

            drawText(graphics,
                    "Item", 26, 28,
                    2, 0);
            drawText(graphics,
                    "Price", 77, 28,
                    2, 0);
            drawText(graphics,
                    "Quantity", 121, 28,
                    2, 0);

            drawText(graphics,
                    "Amount", 5, 168,
                    2, 0);
            drawText(graphics,
                    "Gold Left", 5, 183,
                    2, 0);
            drawText(graphics,
                    gold + " G", 150, 183,
                    2, 2);

            drawText(graphics,
                    difficulty == 24 || difficulty == 25 ? (difficulty == 24 ?
                    "Buy" : "Sell") : "Select", 3, 197,
                     2, 0);
            drawText(graphics,
                    "Back", 173, 197,
                    2, 2);

            // Even difficulty values draw the buy tab, odd values the sell tab.
            if (difficulty % 2 == 0) {

                if (difficulty == 22 || difficulty == 24) {

                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(3, 48 + (cursorIndex * 12), 67, 9);
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(4, 49 + (cursorIndex * 12), 65, 7);
                }

                // The buy total is quantity times price, e.g. frameIndex 3 with price "50" shows
                // "150 G". itemPrices entries must parse as integers or parseInt throws.
                drawText(graphics,
                        (frameIndex *
                        Integer.parseInt(itemPrices[cursorIndex])) + " G",
                        150, 168,
                        2, 2);

                // Buy and Sell show the same part of iconsImg. The image is drawn 9 px left of its
                // clip, so columns 9 to 17 appear in both.
                graphics.setClip(95, 7, 9, 9);
                graphics.drawImage(iconsImg, 86, 7, 20);

                // Only the cursor row shows the chosen quantity. The others show 0 over the owned
                // count. itemNames, itemPrices and itemCounts need at least nine entries.
                for (int index = 0; index < 9; index++) {

                    drawText(graphics,
                            itemNames[index], 5, 50 + (12 * index),
                            1, 0);
                    drawText(graphics,
                            itemPrices[index], 105, 50 + (12 * index),
                            1, 2);
                    drawText(graphics,
                            (cursorIndex == index ?
                            String.valueOf(frameIndex) + "/" :
                            "0/") + itemCounts[index], 143, 50 + (12 * index),
                            1, 1);
                }
            } else {

                graphics.setClip(135, 7, 9, 9);
                graphics.drawImage(iconsImg, 126, 7, 20);

                // With cursorX at 0 the sell tab lists nothing and shows no total.
                if (cursorX != 0) {

                     if (difficulty == 23 || difficulty == 25) {

                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(150, 150, 150);
                        graphics.fillRect(3, 48 + (cursorIndex * 12), 67, 9);
                        graphics.setColor(240, 240, 240);
                        graphics.fillRect(4, 49 + (cursorIndex * 12), 65, 7);
                    }

                    // Selling pays half the buy total. The multiplication happens before the
                    // division, so 3 of an item priced "75" gives 225 / 2 = 112 G. cursorIndex
                    // here is matched against offset, the row among listed items, not the item
                    // index.
                    drawText(graphics,
                            (frameIndex *
                            Integer.parseInt(itemPrices[findUnlockedSlot(cursorIndex)]) /
                            2) + " G",
                            150, 168,
                            2, 2);

                    // Only owned items are listed for selling
                    for (int index = 0, offset = 0; index < 9; index++) {
                        if (itemCounts[index] != 0) {

                            drawText(graphics,
                                    itemNames[index], 5, 50 + (12 * offset),
                                    1, 0);
                            drawText(graphics,
                                    itemPrices[index], 105, 50 + (12 * offset),
                                    1, 2);
                            drawText(graphics,
                                    (cursorIndex == offset ?
                                    String.valueOf(frameIndex) + "/" :
                                    "0/") + itemCounts[index], 143, 50 +
                                    (12 * offset),
                                    1, 1);
                            offset++;
                        }
                    }
                }
            }

             // In 24 and 25 the quantity on the cursor row is framed by two icon cutouts, columns
             // 9 to 17 and 0 to 8 of iconsImg.
             if (difficulty == 24 || difficulty == 25) {

                graphics.setClip(162, 48 + (12 * cursorIndex), 9, 9);
                graphics.drawImage(iconsImg, 153, 48 + (12 * cursorIndex), 20);
                graphics.setClip(115, 48 + (12 * cursorIndex), 9, 9);
                graphics.drawImage(iconsImg, 115, 48 + (12 * cursorIndex), 20);
            } else if (difficulty >= 26 && difficulty <= 30) {

                drawCell(graphics, 30, 70, 116, 60, 9);

                 if (difficulty == 26 || difficulty == 27) {

                    drawText(graphics,
                            "Please have at", 88, 87,
                            2, 1);
                    drawText(graphics,
                            "least 1 amount", 88, 102,
                            2, 1);
                } else if (difficulty == 28) {

                    drawText(graphics,
                            "Item Bought", 88, 97,
                            2, 1);
                } else if (difficulty == 29) {

                    drawText(graphics,
                            "Item Sold", 88, 97,
                            2, 1);
                } else if (difficulty == 30) {

                    drawText(graphics,
                            "Sorry! You do not", 88, 87,
                            2, 1);
                    drawText(graphics,
                            "have enough gold", 88, 102,
                            2, 1);
                }
            }
        }
    }

}
