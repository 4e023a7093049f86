import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing assumes a fixed 176x208 screen. Anchors 17, 33 and 20 are HCENTER|TOP, HCENTER|BOTTOM
 * and TOP|LEFT.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    public MainMidlet midlet; // The parent MIDlet
    public SaveData playerData; // Storage class for current player data
    public static TileMap gameData; // Game data tile map
    public Timer timer; // The main timer
    public static boolean loaded = false;
    public static SoundPlayer account; // Sound player
    public static Graphics graphics; // Graphics used for drawing
    public static MovingSprite viewport; // A moveable viewport

    // Image storage
    public static Image background;
    public static Image bgImage;
    public static Image borderImage;
    public static Image backgroundImage2;
    public static Image cursorImage;
    public static Image iconImage;
    public static Image cursorImage2;
    public static Image panelImage;
    public static Image iconImage2;
    public static Image overlayImage;
    public static Image bottomImage;
    public static Image[] bannerImage;

    public static String[] dialogLines; // Temp. text storage
    public static int frameCounter; // General frame counter
    public static int screenState; // Current screen state
    public static int lastScreen;
    public static int savedX;
    public static int savedY;
    public static int inputMode; // Keyboard input mode
    public static int animationTick; // Animation tick counter
    public static int gold2;
    public static int actionType;
    public static boolean battleOver;
    public static boolean gameOver;
    public static int[] numsA;
    public static int[] numsB;
    public static int[] numsC;

    public int menuState;
    public int attackBonus;
    public int scrollOffset; // Position of scrollable text
    /**
     * With 12-pixel spacing, 10 lines fill y 57 to 177, between the arrows at 40 and 183.
     */
    public int itemRowHeight = 10; // Number of visible text lines
    public int lineSpacing = 12; // The gap between lines
    public String[] mainMenuItems; // Main menu item names

    public boolean busy;

    // Messaging fields
    public InputHandler client;
    public String[][] messages;
    public boolean dirty = false;
    public String errorMessage = "";

    /** Draws a menu frame. */
    private static void drawFrame() {
        // Each rectangle is inset one pixel from the last, giving a 5-pixel border around a
        // 166x198 black interior.
        graphics.setColor(8, 81, 156);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(66, 134, 198);
        graphics.fillRect(1, 1, 174, 206);
        graphics.setColor(132, 186, 247);
        graphics.fillRect(2, 2, 172, 204);
        graphics.setColor(66, 134, 198);
        graphics.fillRect(3, 3, 170, 202);
        graphics.setColor(8, 81, 156);
        graphics.fillRect(4, 4, 168, 200);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(5, 5, 166, 198);
    }

    /** Draws the menu screens for the given mode. */
    private void drawState(int fMode) {
        drawFrame();

        if (fMode == 1) {

            if (screenState == 20) {
                muteAll();
                // Draw the logos on a white background
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(iconImage2, 88, 10, 17);
                graphics.drawImage(overlayImage, 88, 104 - overlayImage.getHeight() / 2, 17);
                graphics.drawImage(bottomImage, 88, 198, 33);
            }

            if (screenState != 21) {
                return;
            }

            // Draw developer information
            drawText(graphics, "Developed by:", 87, 84, 2, 1);
            drawText(graphics, "Sample Studio", 87, 104, 2, 1);
            drawText(graphics, "www.studio.example", 87, 119, 2, 1);
        } else if (fMode == 2) {
            // Draw the menu background
            if (backgroundImage2 != null) {
                graphics.drawImage(backgroundImage2, 88, 0, 17);
            }

            if (screenState == 11) {
                graphics.setClip(0, 0, 176, 208);

                // Blinks at five ticks on, five off.
                if (frameCounter % 10 < 5) {
                    // Draw "Press Any Key"
                    drawText(graphics, "Press Any Key", 88, 110, 2, 1);
                }
                return;
            }

            // Draw main menu option
            graphics.setColor(0x000000);
            graphics.fillRect(0, 149, 176, 20);

            drawText(graphics, mainMenuItems[lastScreen], 88, 151, 3, 1);

            // Draw moving triangles
            if (frameCounter % 10 < 5) {
                drawText(graphics, "(Press 5 to enter)", 88, 172, 2, 1);

                // Each clip picks one 9x9 frame of cursorImage: the left arrow shows columns 0 to
                // 8, the right arrow (drawn 9 pixels left of its clip) columns 9 to 17. The other
                // branch moves both one pixel outward, so the arrows appear to pulse.
                graphics.setClip(2, 154, 9, 9);
                graphics.drawImage(cursorImage, 2, 154, 20);
                graphics.setClip(165, 154, 9, 9);
                graphics.drawImage(cursorImage, 156, 154, 20);
            } else {
                graphics.setClip(1, 154, 9, 9);
                graphics.drawImage(cursorImage, 1, 154, 20);
                graphics.setClip(166, 154, 9, 9);
                graphics.drawImage(cursorImage, 157, 154, 20);
            }
            return;
        } else if (fMode == 3) {
            // Draw title
            if (screenState == 60) {
                drawText(graphics, "Help", 88, 18, 3, 1);
            } else {
                drawText(graphics, "Story Line", 88, 18, 3, 1);
            }

            // Draw visible text lines
            int j = (-scrollOffset / lineSpacing) + itemRowHeight;
            if (j > dialogLines.length) {
                j = dialogLines.length;
            }

            int m;
            for (m = -scrollOffset / lineSpacing; m < j; m++) {
                // Lines after a blank line are raised by one pixel
                if (m != 0
                        && dialogLines[m - 1].equals("")) {
                    // y = 57 + lineSpacing * m + scrollOffset, so the first visible line always
                    // lands at 57. Example: m 2, offset -24 gives 57 + 24 - 24 = 57. The m != 0
                    // test keeps the index at m - 1 in range.
                    drawText(graphics, dialogLines[m], 88,
                            57 + lineSpacing * m + scrollOffset - 1, 2, 1);
                } else {
                    drawText(graphics, dialogLines[m], 88,
                            57 + lineSpacing * m + scrollOffset, 2, 1);
                }
            }

            // Draw arrows if scrolling is possible
            if (scrollOffset < 0) {
                // The clip is narrower than the image, so each draw shows one 9-pixel-wide frame
                // of cursorImage. The image is drawn at 84 - 66 = 18 pixels left, which puts its
                // columns 18 to 26 inside the clip.
                graphics.setClip(84, 40, 9, 9);
                graphics.drawImage(cursorImage, 66, 40, 20);
            }
            // Left side is the index of the last visible line. The down arrow shows while that is
            // below the last line's index.
            if (-scrollOffset / lineSpacing + itemRowHeight - 1
                    < dialogLines.length - 1) {
                graphics.setClip(84, 183, 9, 9);
                graphics.drawImage(cursorImage, 57, 183, 20);
            }
            // Story screen offers "Next" instead of "Back"
            if (screenState != 60) {
                drawText(graphics, "Next", 5, 194, 2, 0);
                return;
            }
        } else if (fMode == 5) {
            drawText(graphics, "High Score", 88, 25, 3, 1);

            drawText(graphics, "Highest Score: ", 88, 68, 2, 1);
            drawText(graphics, "" + playerData.scores[0], 88, 88, 2, 1);
            drawText(graphics, "Last Score: ", 88, 113, 2, 1);
            drawText(graphics, "" + playerData.scores[1], 88, 133, 2, 1);

        } else if (fMode == 4) {
            // Loading and connecting screens
            if (screenState == 31) {
                String d = "Loading...";
                // (frameCounter % 12) / 3 runs 0 to 3, so zero to three dots are shown, changing
                // every 3 ticks. The x position comes from the full string's width, so the word
                // stays in place as dots appear.
                drawText(graphics, d.substring(0, d.length()
                        - 3 + (frameCounter % 12) / 3),
                        88 - measureText(d, 3) / 2, 104, 3, 0);
            } else if (screenState == 33) {
                String loadString = "Connecting";
                // The dot count changes on every tick, cycling one, two, three.
                if (frameCounter % 3 == 0) {
                    loadString += ".";
                } else if (frameCounter % 3 == 1) {
                    loadString += "..";
                } else {
                    loadString += "...";
                }
                drawText(graphics, loadString, 88, 104, 2, 1);
            }
            return;
        } else {
            return;
        }

        drawText(graphics, "Back", 171, 194, 2, 2);
    } // end drawState

    /** Draws wrapped text over multiple lines, followed by the contact e-mail. */
    private void drawWrappedText(String str) {
        int strLength = str.length();
        int yPos = 84; // starting yPos
        Object errImage = null;
        int imgPos = 0;

        String email;
        int emailLength;
        try {
            // getAppProperty returns null for an attribute missing from the descriptor. The
            // resulting exception leaves the address empty.
            email = midlet.getAppProperty("email");
            emailLength = email.length();
        } catch (Exception e) {
            email = "";
            emailLength = 0;
        }

        // Don't let the text go off the screen width-wise
        try {
            int startString = 0;
            int startE = 0;
            while (startString < strLength) {
                if (startString + 21 < strLength) {
                    // Breaks at the last space at or before 21 characters past the line start. The
                    // space itself is skipped by starting the next line one past it.
                    int spaceLocation = str.lastIndexOf(' ', startString + 21);
                    drawText(graphics, str.substring(startString, spaceLocation), 88, yPos, 2, 1);
                    startString = spaceLocation + 1;
                } else {
                    drawText(graphics, str.substring(startString), 88, yPos, 2, 1);
                    // The gap before the e-mail is 16 pixels plus the usual 11 at the end of the
                    // loop, against 11 between message lines.
                    yPos += 16;

                    // Draw the contact e-mail below the message
                    if (emailLength > 21) {
                        // Don't go off the screen width-wise
                        int splt = email.lastIndexOf(' ');
                        if (emailLength - splt > 21) {
                            drawText(graphics, email.substring(startE, splt), 88, yPos, 2, 1);
                            startE = splt + 1;
                            splt = email.lastIndexOf('@');
                            yPos += 11;
                        }
                        drawText(graphics, email.substring(startE, splt), 88, yPos, 2, 1);
                        yPos += 11;
                        drawText(graphics, email.substring(splt), 88, yPos, 2, 1);
                    } else {
                        drawText(graphics, email, 88, yPos, 2, 1);
                    }

                    startString = strLength;
                }

                yPos += 11;
            }

            // Clipping cleanup
            graphics.setClip(0, 0, 176, 208);
        } catch (Exception e) {
        }
    }

    /** Draws the message screen. */
    private void drawMessage() {
        drawFrame();

        if (dirty) {
            drawWrappedText(errorMessage);
        } else {
            drawText(graphics, errorMessage, 88, 95, 2, 1);
        }
    }

    /**
     * Shows a loading screen and runs the request for the given mode in a new thread.
     *
     * @param fMode The call mode.
     */
    public final void startRequest(final int fMode) {
        muteAll();
        playSound(1);
        // busy is cleared so the timer keeps repainting the loading screen while the request runs.
        busy = false; // Clear busy flag
        // State 30 gets only the frame; 90/91 show "Loading..." and 93/94 show "Connecting".
        screenState = 30; // Go to loading screen

        clearWave();
        if (fMode == 90 || fMode == 91) {
            screenState = 31;
        } else if (fMode == 93 || fMode == 94) {
            screenState = 33;
        }

        // Launch request in new thread
        Thread thread = new Thread() {
            public int code = fMode;

            public final void run() {
                try {
                    // Check for the request type of the thread
                    // and process the data as necessary
                    if (code == 93) {
                        try {
                            messages = client.fetchScores(
                                    playerData.extraValue, playerData.highScoreCount);

                            // Check for error message
                            if (messages[0][0].equals("true")) {
                                dirty = false;
                                for (int i = 0; i < playerData.highScoreCount; i++) {
                                    // A "-" name is shown as "Player".
                                    if (messages[2 + i][0].equals("-")) {
                                        messages[2 + i][0] = "Player";
                                    }
                                }
                                // extraValue is cleared only after a successful reply, so a failed
                                // fetch sends it again next time.
                                playerData.extraValue = 0;
                                playerData.saveHighScore(playerData.scores[1], messages);
                            } else {
                                // Signal that an error message should be displayed
                                dirty = true;
                                errorMessage = messages[0][1];
                                messages[1][0] = "0";
                                messages[1][1] = "0";
                            }
                        } catch (Exception e) {
                            dirty = true;
                            errorMessage = "Connection error...";
                        }
                        // Ends on the high score screen whether the fetch succeeded or not; dirty
                        // decides whether it shows the scores or the error text.
                        code = 50;
                    } else if (code == 94) {
                        try {
                            String[][] reply = client.sendInvite(midlet.userName, midlet.friendName);
                            dirty = true;
                            errorMessage = reply[0][1];
                            if ("true".equals(reply[0][0])) {
                                dirty = false;
                            }
                        } catch (Exception e) {
                            dirty = true;
                            errorMessage = "Connection error...";
                        }
                    }

                    Thread.currentThread().sleep(50);

                } catch (Exception e) {
                }

                // Switch to the resulting screen
                setState(code);

            } // end run
        };

        // Start thread and return
        thread.start();
    } // end startRequest

    /**
     * Sets the current state, requesting graphics update if needed.
     *
     * @param state The desired state.
     */
    public final void setState(int state) {
        // Every case except 90 and 91 sets busy while loading, so the timer task skips screen
        // updates until the new state is ready.
        switch (state) {
            case 11:
                busy = true;

                // Created only once, so returning to state 11 doesn't start a second timer.
                if (timer == null) {
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public final void run() {
                            // Increase frame counter and wrap it around
                            if (++frameCounter == 9999) {
                                frameCounter = 0;
                            }

                            // Every 50 ticks of 83 ms is about every 4 seconds.
                            if (frameCounter % 50 == 0) {
                                System.gc();
                            }

                            // Change animation tick
                            if (frameCounter % 12 == 0) {
                                animationTick++;
                            }

                            // Screen-specific updating
                            if (!busy) {
                                switch (screenState) {
                                    case 90:
                                        if (gameOver) {
                                            // Remember viewport position and restart the level
                                            savedX = viewport.posX;
                                            savedY = viewport.posY;
                                            gameOver = false;
                                            startRequest(90);
                                            repaint();
                                        } else {
                                            // Move viewport and repaint
                                            viewport.updateAndMove();
                                            repaint();
                                            serviceRepaints();
                                        }
                                        break;

                                    case 91:
                                        // Goes 0, 5, 10 on successive ticks, then holds.
                                        if (gold2 < 10) {
                                            gold2 += 5;
                                        }

                                        if (!battleOver) {
                                            if (numsA[0] == 0 && numsB[0] == 0) {
                                                battleOver = true;
                                            } else {
                                                // Count the bonus down at a rate that depends on the action
                                                if (actionType == 1 || actionType == 2) {
                                                    if (frameCounter % 6 == 0 && attackBonus > 0) {
                                                        attackBonus -= 1;
                                                    }
                                                } else if (actionType >= 3) {
                                                    if (frameCounter % 3 == 0 && attackBonus > 0) {
                                                        attackBonus -= 1;
                                                    }
                                                }

                                                if (frameCounter % 6 == 0
                                                        && menuState > 1
                                                        && attackBonus == 0) {
                                                    // Once the bonus reaches 0, menu states 5 and 6 drop
                                                    // back to 0 and 1. Any other state above 1 moves on
                                                    // to the next phase.
                                                    if (menuState == 5 || menuState == 6) {
                                                        if (menuState == 5) {
                                                            menuState = 0;
                                                        } else {
                                                            menuState = 1;
                                                        }
                                                    } else {
                                                        advancePhase();
                                                    }
                                                }

                                                // Test for end of battle
                                                if (numsC[1] == 0 && numsC[3] == 0 && numsC[5] == 0) {
                                                    battleOver = true;
                                                }

                                                if (numsB[0] == 0 && numsA[0] == 0) {
                                                    battleOver = true;
                                                }
                                            }
                                        } else if (attackBonus > 0) {
                                            // Go down from n to 0
                                            attackBonus -= 1;
                                        }

                                        repaint();

                                        break;

                                    case 30:
                                    case 31:
                                        // Loading screen
                                        repaint();
                                        serviceRepaints();
                                        break;

                                    case 11:
                                    case 12:
                                        // Repaint only
                                        repaint();
                                        break;

                                    case 20:
                                        // Wait for 2 seconds, then exit midlet
                                        try {
                                            // This sleep runs on the timer thread, so no other
                                            // tick is processed during the 2-second wait before
                                            // exit.
                                            Thread.currentThread().sleep(2000);
                                        } catch (Exception e) {
                                        }
                                        midlet.destroyApp(false);
                                        midlet.notifyDestroyed();
                                        break;
                                }
                            }
                        } // end run
                    };

                    // Start the timer
                    timer.schedule(task, 0, 83);
                }

                // Initialize new audio player
                account = new SoundPlayer();

                // Initialize data container
                playerData = new SaveData();

                // Read the game and user IDs
                String gid = "";
                try {
                    gid = midlet.getAppProperty("gid");
                    String uid = midlet.getAppProperty("uid");
                    playerData = new SaveData(gid, uid);
                } catch (Exception e2) {
                    // Falls back to an empty user ID, keeping whatever game ID was read before the
                    // failure.
                    playerData = new SaveData(gid, "");
                }
                // Load images
                try {
                    backgroundImage2 = getImageByCode(34582);
                    // Holds the splash display for 2 seconds on the calling thread before the menu
                    // appears.
                    Thread.currentThread().sleep(2000);
                } catch (Exception e1) {
                    System.out.println("Image not found\n" + e1);
                }

                muteAll();
                playSound(0);

                frameCounter = 0;

                // Remove the logos / data from memory
                midlet.splashScreen.logo = null;
                midlet.splashScreen.titleImage = null;
                midlet.splashScreen.subtitleImage = null;
                midlet.splashScreen = null;
                System.gc();

                midlet.display.setCurrent(midlet.mainScreen);

                break;

            case 12:
                busy = true;
                // Coming from state 11, sound 0 is already playing (started when entering 11), so
                // it isn't restarted.
                if (screenState != 11) {
                    playSound(0);
                }
                playerData.loadGameData();

                // Choose the initially selected menu item
                if (playerData.playerStats[18] == 0) {
                    lastScreen = 1;
                } else {
                    lastScreen = 0;
                }

                // Load menu images
                try {
                    backgroundImage2 = getImageByCode(34582);
                    cursorImage = getImageByCode(50342);
                } catch (Exception e2) {
                    System.out.println("Image not found\n" + e2);
                }

                frameCounter = 0;
                break;

            case 20:
            case 21:
            case 50:
            case 51:
                busy = true;

                // Load the logos once
                if (state == 20) {
                    try {
                        if (iconImage2 == null) {
                            iconImage2 = getImageByCode(57465);
                        }

                        if (overlayImage == null) {
                            overlayImage = getImageByCode(56694);
                        }

                        if (bottomImage == null) {
                            bottomImage = getImageByCode(55852);
                        }
                    } catch (Exception e3) {
                    }
                }

                break;

            case 60:
            case 61:
                busy = true;

                // Populate temp. dialog line storage
                loadDialogue(state);

                // Each help or story screen starts scrolled to the top.
                scrollOffset = 0;

                try {
                    cursorImage = getImageByCode(50342);
                } catch (Exception e4) {
                }

                frameCounter = 0;
                break;

            case 90:
                // Set up the level
                initLevel();
                state = 90;

                break;

            case 91:
                resetGame();
                state = 91;

                muteAll();
                playSound(8);
                break;

            default:
                break;
        }

        // Clear busy flag, change screen state and request graphics update
        busy = false;
        // The new state only takes effect after the case has finished loading its resources.
        screenState = state;
        repaint();
        serviceRepaints();

        System.gc();
    }

    /** Receives key events and relays them according to the current screen. */
    public final void keyPressed(int keyCode) {
        switch (screenState) {
            case 11:
            case 12: // Main Screen
                handleMenuKey(keyCode);
                break;

            case 21:
                // Return to the main menu on the right soft key
                if (keyCode == -7) {
                    startRequest(12);
                }
                break;

            case 50:
                try {
                    getGameAction(keyCode);
                } catch (Exception e1) {
                }

                // Replace a shown message with the stored high scores
                if (dirty) {
                    dirty = false;
                    messages = playerData.highScores;
                    repaint();
                }

                // Return to the main menu on the right soft key
                if (keyCode == -7) {
                    startRequest(12);
                }
                break;

            case 51:
                // Exit on back command
                if (keyCode == -7) {
                    // Returns from screen 51 to the high score screen.
                    setState(50);
                }
                break;

            case 60:
            case 61:
                handleScroll(keyCode);
                break;

            case 90:
                // Game screen
                if (inputMode == 0) {
                    // Player is interacting with map
                    handleKey(keyCode, 3);
                } else if (inputMode == 1 || inputMode == 2) {
                    // In menu
                    handleKey2(keyCode);
                }
                break;

            case 91:
                handleBattleKey(keyCode);
                break;

            case 94:
                // Any key leaves the invite result screen for the main menu.
                dirty = false;
                startRequest(12);
                break;

            default:
                break;
        } // end switch on screen state
    }

    /** Receives key repeat events. */
    public final void keyRepeated(int keyCode) {
        // Relay key repeat events
        if (screenState == 90) {
            if (inputMode == 0) {
                // The second argument marks the event: 3 for press, 1 for repeat, 2 for release.
                // Repeats and releases only reach the map, not the menus.
                handleKey(keyCode, 1);
            }
        }
    }

    /** Receives key release events. */
    public final void keyReleased(int keyCode) {
        // Relay key release events
        if (screenState == 90) {
            if (inputMode == 0) {
                handleKey(keyCode, 2);
            }
        }
    }

}
