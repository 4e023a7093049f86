/*
 * Runs a small role-playing game on one full-screen canvas. A timer task started by setState(11)
 * ticks about every 83 ms: it advances frameCounter and playTime, moves the player or steps the
 * battle, and requests a repaint. paint() then picks a draw routine from screenState and copies
 * the shared buffer to the display. Key events go by screenState, and on the map and in menus by
 * inputMode and subMode, into handlers that change the static game state. Slow changes go through
 * startRequest, which shows a loading screen and calls setState on a new thread: setState(90)
 * builds a stage through initLevel and setState(91) starts a battle through resetGame. In battle,
 * handleBattleKey takes the hero turns 0 and 1, and the timer task runs the enemy turns 2 to 4
 * through advanceTurn.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Full-screen game canvas for a fixed 176x208 screen. Every screen is drawn into the shared
 * off-screen buffer, and paint() then copies that buffer to the display. Anchors 17, 33 and 20
 * are HCENTER|TOP, HCENTER|BOTTOM and TOP|LEFT.
 *
 * Most of the world, player, story and battle state is static, so it is shared by every instance,
 * survives a new screen being created and keeps its values until something resets it. Level maps
 * are built from strings, and text is drawn from three bitmap glyph sheets. handleTile turns a
 * bumped-into tile into dialogue, progress changes and tile edits.
 *
 * In battle, key handling runs a state machine: phase 0 is commands and targets, phase 1 is the
 * skill menu, and phase 2 is the item menu.
 *
 * The load methods fill the shared static tables that drawing and game logic read. They assign a
 * new array each time rather than editing the old one, so a reference taken before a load keeps
 * the previous contents.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
  /**
   * 1 selects the first hero and 2 the second. drawStatusScreen, the skill list and the item
   * handlers all branch on it. In battle it is set to turn + 1 when the Special or Item command
   * opens a list, so it always names the hero whose turn it is there. In the in-game menu it comes
   * from the hero-choice submodes 5 to 8.
   */
  public int activeCharacter;  
  /**
   * menuSelection indexes this array on the main menu, and handleMenuKey wraps at its length.
   * Entry 2 is also the sound label. toggleSound overwrites it with "Sound On" or "Sound Off", and
   * the sound notice in paintAll compares it by reference with the same literal, so the text
   * stored there must stay one of those two literals.
   */
  public String[] mainMenuItems; // Main menu item names
  /**
   * Nine names in item-slot order. The same index is used in itemCounts and itemPrices and in the
   * item descriptions from loadDialogue(3). Slots 0 to 5 restore health or mana, slot 6 fills
   * both, and slots 7 and 8 are the two revives, which the battle item menu applies at once
   * without asking for a target.
   */
  public String[] itemNames;
  /**
   * Prices are kept as strings so the shop can draw them directly. Every total, purchase and sale
   * parses them with Integer.parseInt, so each entry must stay a plain integer. Selling pays half
   * of quantity times price, rounded down after the multiplication.
   */
  public String[] itemPrices;
  public MainMidlet midlet; // The parent MIDlet
  /**
   * This object is replaced more than once. The constructor and setState(11) rebuild it from the
   * gid and uid application properties. initLevel reads playerStats from it when a game is
   * continued and then sets that array to null, so the stats are read from storage again on the
   * next continue.
   */
  public SaveData playerData; // Storage class for current player data
  /**
   * Static and shared, so handleTile, rollEncounter, the stage 7 snapshots and the mini-map all
   * read or write the same tileIds grid that initLevel configures for the current stage. Edits
   * made here last until the next initLevel, which then replays the edits that progress has
   * unlocked.
   */
  public static TileMap tileMap; // The current stage's tile map
  /**
   * setState(11) creates the timer only while this field is null, so later calls keep the existing
   * timer, and only one tick task runs for this canvas.
   */
  public Timer timer; // The main timer
  /**
   * Stays true until getImageByCode has read every image from d.dat. If the read fails, it stays
   * true, so the next getImageByCode call reads the whole file again.
   */
  public static boolean running = true;
  /**
   * Filled in file order by the first successful getImageByCode call. Every lookup code maps to
   * one fixed index in this array.
   */
  public static Image[] images; // The 40 images read from d.dat
  /**
   * While true, the timer task skips every per-screen update and handleGameMenuKey ignores keys.
   * setState sets it while it does slow work and clears it at the end. hideNotify sets it and
   * showNotify clears it, so the game pauses while the canvas is hidden.
   */
  public boolean busy;
  /**
   * Set once the stage 7 tiles have been captured into capturedTiles.
   */
  public static boolean tilesCaptured = false;
  /**
   * Ten tile values from fixed stage 7 cells, kept in the same order wherever they are written. A
   * battle started on stage 7 captures them first, and initLevel writes them back after the level
   * reload, so the stones toggled by handleTile keep their state across the battle.
   */
  public static byte[] capturedTiles = new byte[10];
  /**
   * Seeded from the clock when the canvas is built. It drives the random encounters, damage and
   * critical rolls, enemy choice and specials, gold rewards, the opening turn, the backdrop
   * offsets and the positions of the effect sparkles.
   */
  public Random random;
  /**
   * setState(11) creates a new player. playSound, muteAll and toggleSound catch every exception,
   * so a call made while this is still null does nothing and the game carries on.
   */
  public static SoundPlayer soundPlayer; // Sound player
  /**
   * The Graphics of screenBuffer, created only by the first constructor that finds it null. All
   * drawing in this class goes through it. drawCell resets this object's clip even when a
   * different Graphics is passed in.
   */
  public static Graphics graphics; // Graphics used for drawing

  // Messaging fields
  public InputHandler client;
  /**
   * Rows 0 and 1 hold the reply status fields, and rows from 2 on hold name and score pairs for
   * the online table. The constructor starts it from the stored high scores. A successful fetch
   * replaces it, and the score screen puts the stored table back when it clears an error.
   */
  public String[][] messages;
  /**
   * Chooses between error text and normal content on the online table and message screens. The
   * request thread sets it from each reply, and the key handlers for states 50 and 94 clear it.
   */
  public boolean showError = false;
  public String errorMessage = "";
  
  /**
   * Its x and y are map pixel coordinates. The warp table, the position tests in handleTile and
   * the entry points in initLevel all compare against exact values, so the step sizes must keep
   * the player on those positions.
   */
  public static MovingSprite player; // The party's sprite on the map

  // Image storage
  public static Image smallGlyphs, mediumGlyphs;
  public static Image largeGlyphs;
  /**
   * A 176x208 off-screen image. Every screen draws here, and paint copies it to the display with
   * one drawImage, so a frame never shows half drawn.
   */
  public static Image screenBuffer;
  /**
   * A strip of 18-pixel-wide portrait frames. Callers show one frame by clipping an 18-pixel
   * window and drawing the image shifted left by 18 times the frame number.
   */
  public static Image portraitImage;
  // sceneImage is the menu background, the stage's tile sheet or the battle ground.
  public static Image sceneImage, cursorImage;
  public static Image heroImage;
  public static Image iconImage;
  public static Image popupImage;
  public static Image commandIcons;
  public static Image topLogo;
  public static Image middleLogo;
  public static Image bottomLogo;
  /**
   * Seven animation sheets loaded by resetGame. drawField picks one by actionType - 1 for effects
   * on the heroes and by actionType - 11 for skill effects on the enemies, so those differences
   * must stay within 0 to 6.
   */
  public static Image[] effectImages;
  /**
   * One sheet per enemy slot, chosen by resetGame from the enemy's column 0 value. Frames sit side
   * by side, getSpriteWidth pixels apart: idle, acting, then hit.
   */
  public static Image[] enemyImages;
  /**
   * One flag per enemy slot. The area skill sets the flag of each enemy it damages, so that enemy
   * keeps being drawn during the animation even when its health has just fallen to 0. drawField
   * clears all three once actionFrames reaches 0.
   */
  public static boolean[] actedFlags = new boolean[3];
  /**
   * One flag per hero. When an enemy hits both heroes, attack sets both flags, so each hero keeps
   * the hit pose through the animation even after falling to 0. drawField clears them together
   * with actedFlags.
   */
  public static boolean[] guardFlags = new boolean[2];
  /**
   * In dialogs, index 0 is the speaker name, and handleMapKey compares it to choose what Ok and
   * Fire do. Skill and item descriptions are stored two lines per entry, so entry n is at 2n and
   * 2n + 1. Each load assigns a new array.
   */
  public static String[] dialogLines; // Temp. text storage
  /**
   * Raised by one per timer tick and wrapped from 9999 to 0. Blinks and bobbing arrows test it
   * modulo 2, 3, 4, 10 or 12. setState and initLevel reset it to 0 when a screen starts.
   */
  public static int frameCounter; // General frame counter
  /**
   * Values used: 11 title, 12 main menu, 20 exit logos, 21 credits, 30, 31 and 33 loading, 50
   * local scores, 51 online table, 60 help, 61 story, 90 map, 91 battle and 94 message. paint,
   * keyPressed and the timer task each switch on it.
   */
  public static int screenState; // Current screen state
  /**
   * Shared by the main menu, where it runs 0 to 7 and skips 0 when there is no save, and by the
   * eight buttons of the in-game menu. Opening or closing the in-game menu resets it to 0.
   */
  public static int menuSelection;
  /**
   * Capped at 9999999 wherever it is increased. A purchase subtracts only after the balance has
   * been checked.
   */
  public static int gold;
  /**
   * Story step. Besides values from 1 upward, -1 tells initLevel to continue from the save and -2
   * to start a new game; initLevel replaces both with the real step. Thresholds on it unlock the
   * first hero's skills and decide which map edits initLevel replays.
   */
  public static int progress;
  /**
   * 0 and 1 are the heroes waiting for a command, 2 to 4 are the enemy slots, and 5 and 6 end an
   * enemy round. The timer turns 5 back into 0 and 6 into 1, where 6 means the first hero is down.
   */
  public int turn;
  /**
   * Frames left for the item banner. handleTile sets it to 15 when it grants an item or stone, and
   * paintAll lowers it once per map frame.
   */
  public static int dialogTimer;
  /**
   * 0 Attack, 1 Special, 2 Item and 3 Run. It wraps between 0 and 3, and drawField reads it modulo
   * 4 to place the four icons of the command wheel.
   */
  public int commandIndex = 0;
  /**
   * Row count of the list being browsed; cursorIndex stays within 0 and listLength - 1.
   */
  public int listLength;
  public int cursorIndex;
  /**
   * 2 for random encounters, which initLevel sets on every stage load; 1 for boss dialogs; 3 and 4
   * for the scripted map fights; and 10, set by resetGame, for the final stage 7 fight. It chooses
   * the enemy line-up and the rewards, and Run can end a battle only when it is 2.
   */
  public static int battleType;
  /**
   * 1 to 7. It selects the level string, tile sheet, enemy tier, mini-map scale and the branch
   * handleTile uses. takeExit changes it when an exit tile is reached.
   */
  public static int stage;
  /**
   * The player's map position, stored before a battle or a level rebuild. initLevel moves the
   * player to savedX and savedY after replacing them with a stage entry point when needed. The
   * mini-map draws the player marker from these values.
   */
  public static int savedX;
  public static int savedY;
  /**
   * On the map, 0 is walking, 1 the in-game menu and 2 the shop. In battle it flags a notice over
   * the lists: 1 means nobody needs reviving, 2 not enough mana, and 3 the revive skill with the
   * first hero alive. The next key clears the notice.
   */
  public static int inputMode; // Keyboard input mode
  /**
   * In the key handlers this holds the open sub-screen: 0-17 in the in-game menu, 20-30 in the
   * shop. In battle it holds the revive item used: 1 Revive, 2 Full Revive.
   */
  public static int subMode;
  /**
   * Incremented every 12 ticks of the 83 ms timer, which is about once a second. It is saved with
   * the game, and the final score is 356400 minus this value.
   */
  public static int playTime; // Play time in seconds
  /**
   * Set together with dialogTimer by handleTile. paintAll looks up the banner text from it.
   */
  public static int bannerId;
  /**
   * A hidden counter that rises through repeated visits to fixed spots on stages 1 and 3. At 12,
   * one dialog is replaced by dialog 150, and resetGame sets the experience reward of every battle
   * to 500.
   */
  public static int questStep;
  /**
   * Frames left on the battle result screen; resetGame sets it to 30. The victory or defeat sound
   * plays when it reads 30, and the result is applied when it reaches 0.
   */
  public static int countdown;
  /**
   * Values 0 and 1 are the heroes and 2 to 4 the enemies. -1 means nobody is acting, and drawField
   * sets it back to -1 when an animation ends.
   */
  public static int actor;        // who acts: a hero or an enemy
  /**
   * 1 and 2 are the heroes, and 3 to 5 the first, second and third enemy slots. drawField uses it
   * to choose which sprite shows the hit pose and the damage popup. advanceTurn fills it with the
   * hero an enemy attacked.
   */
  public static int actionTarget;
  /**
   * Battle menu phase: 0 commands and targets, 1 skill list, 2 item list. The in-game menu also
   * sets it, because drawStatusScreen shows the skill list when phase is 1 and the item list
   * otherwise.
   */
  public int phase;
  /**
   * Kind of animation running: 1 plain hit, 2 critical, 3 to 7 enemy specials, 13 to 18 hero
   * skills, 20 item use and 21 revive item. It is -1 when idle. drawField picks poses, popups and
   * effect sheets from it.
   */
  public static int actionType;
  /**
   * Frames of forced full map redraw after a dialog closes or a warp. paintAll lowers it and
   * repaints at once until it reaches 0.
   */
  public static int delayTicks;
  /**
   * 1 to 3 in random fights and always 3 in scripted ones. It limits the reward loop, the area
   * skill loop and the enemy turn order in advanceTurn.
   */
  public int enemiesInBattle;
  /**
   * Counts an animation down to 0. Plain hits set 4 and skills and specials set 8. The timer
   * lowers it every 6 ticks for action types 1 and 2 and every 3 ticks otherwise, and battle keys
   * are ignored until it is 0.
   */
  public int actionFrames;
  /**
   * Number shown in the damage popup for the first enemy, for both heroes and, outside the area
   * skill, for the other enemies too.
   */
  public static int damageShown;
  /**
   * 0 after Left and 1 after Right. It tells drawField which way to turn the command wheel while
   * wheelOffset is below 10.
   */
  public static int wheelDirection;
  /**
   * The turn, 0 or 1, of the hero who picked a skill that still waits for its target. The skill is
   * applied as that hero's action when the target is confirmed.
   */
  public static int pendingCaster;
  /**
   * Halved hits left for the first hero. When skill 15 is cast on target 4 it is set to 3, and
   * attack halves one incoming hit per unit while it is above 0.
   */
  public static int damageDealt;
  /**
   * Halved hits left for the second hero, set to 3 when skill 15 is cast on target 5. attack
   * halves the second hero's incoming hits while it lasts, one unit per hit.
   */
  public static int healAmount;
  /**
   * Experience shown on the result screen. resetGame doubles the running total after adding each
   * enemy's column 0 value, so three enemies with value 5 give ((5*2+5)*2+5)*2 = 70.
   */
  public static int expGain;
  /**
   * Set to 3 by the weaken special. While it is above 0, every hero damage roll is halved and uses
   * one unit, so the area skill can use up to three in one cast.
   */
  public int weakenedHits;
  /**
   * One random roll per enemy, from 1 to 10 times that enemy's column 0 value, summed by
   * resetGame. It is paid to gold only for battle types 2, 3 and 4.
   */
  public static int goldGain;
  /**
   * Amount on the shop's cursor row while choosing a quantity. It returns to 0 after any purchase,
   * sale or Back.
   */
  public int quantity;
  /**
   * Set when all enemy health or both heroes' health reach 0, or when Run succeeds. Once it is
   * set, drawField shows the result screen, battle keys are ignored, and handleMapKey ignores map
   * keys until initLevel clears it.
   */
  public static boolean battleOver;
  /**
   * While true, paintAll draws the dialog panel and stops the player, and the direction keys are
   * ignored. handleTile sets it in the shared tail or in its early-return branches.
   */
  public static boolean dialogOpen;
  /**
   * Adds Ok and No to the dialog. Ok on a trader's dialog opens the shop and on an inn keeper's it
   * opens the in-game menu. The menu's Save entry works only while this is true, so saving needs
   * one of the rest dialogs.
   */
  public static boolean dialogHasChoice;
  /**
   * Zero or negative pixel offset. Paging moves it by visibleLines * lineSpacing at a time.
   */
  public int scrollOffset; // Position of scrollable text
  /**
   * Passed to renderMap as a request to redraw the whole map. paintAll clears it once delayTicks
   * has reached 0.
   */
  public static boolean needsRedraw;
  /**
   * Set by takeExit. On the next map tick, the timer stores the position and rebuilds the level
   * through startRequest(90).
   */
  public static boolean stageChanged;
  /**
   * Marks that a battle is starting from the map, so the next initLevel keeps savedX and savedY
   * rather than jumping to a stage entry point. initLevel clears it.
   */
  public static boolean actionPending;
  /**
   * The maxima are not stored. getStatValue derives maximum health, mana, attack, defence and the
   * next experience threshold from the level each time they are needed.
   */
  public static int[] firstHeroStats; // HP, MP, experience and level of the first hero
  public static int[] secondHeroStats; // and of the second hero
  /**
   * Needs at least 9 entries. countUnlocked and findUnlockedSlot treat each nonzero entry as one
   * unlocked slot.
   * Every grant in handleTile is skipped once a count reaches 99, so counts stay at or below 99.
   */
  public static int[] itemCounts;
  /**
   * Eight counters for one-time events, saved with the game. Index 0 guards the stage 1 Potion
   * gift, index 1 the stage 2 Revive gift, and index 2 steps through the stage 3 flower quest.
   */
  public static int[] eventStates;
  /**
   * Three enemy slots as pairs: even index is a row of enemyStats, odd index is that enemy's
   * current health. A health of 0 marks the slot empty or beaten.
   */
  public static int[] enemySlots;
  /**
   * One row offset per 16-pixel column of the battle backdrop. Each is a multiple of 16 from 0 to
   * 192, and drawField swaps in a different tile at that row to vary the ground.
   */
  public static int[] randomOffsets;
  /**
   * Columns read here: [0] keys images, moves and experience; [1] is full health; [2] is base
   * attack.
   * One row per entry of the current tier, each with at least four values. Tiers 1 to 4 give
   * four rows and tier 5 gives five.
   */
  public static int[][] enemyStats;
  /**
   * Command wheel animation step. A move sets it to 0, each battle tick adds 5, and the wheel is
   * at rest from 10 on. resetGame starts it at 15 so the first frame already shows the wheel at
   * rest.
   */
  public static int wheelOffset;
  /**
   * 356400 minus playTime, set when the final fight is won with a hero still standing.
   */
  public static int finalScore = 0;
  /**
   * 0 means the command wheel is active and no target has been chosen yet.
   */
  public int targetIndex;
  /**
   * Skill number 13, 15, 16 or 17 picked in the skill list and waiting for its target; 0
   * otherwise. Right soft key in target mode sets it back to 0.
   */
  public int pendingSkill;
  /**
   * Set when the in-game menu or shop is opened from a dialog, and cleared when the menu closes.
   */
  public boolean returnedToMenu;

  /**
   * Pixels moved by one key press. repeatStep is the distance for a key repeat.
   */
  public int stepSize;
  public int repeatStep;
  public int visibleLines = 10; // Number of visible text lines
  public int lineSpacing; // The gap between lines
  /**
   * Damage shown for the second enemy during the area skill, action 14. thirdDamageShown holds the
   * third enemy's value.
   */
  public int secondDamageShown;
  public int thirdDamageShown;
  
  //this is the constructor; this game engine paints graphics into an off-screen image
  //which paint() then draws onto the phone's screen

  public GameScreen(MainMidlet tmp_midlet)
  {
    // Each canvas gets its own generator, seeded from the clock.
    random = new Random(System.currentTimeMillis());
    stepSize = 0x4;
    repeatStep = 0x8;
    visibleLines = 0xa;
    lineSpacing = 0xc;

    midlet = tmp_midlet;
    mainMenuItems =
    new String[] {
      "Load Game", "New Game", "Sound Off", "Help", "High Score", "About", "Invite", "Exit"
    };
    itemNames = new String[] { "Potion", "Mi-Potion", "Hi-Potion", "Ether", "Mi-Ether", "Hi-Ether", "Elixer", "Revive", "Full Revive"};
    itemPrices = new String[] { "30", "200", "500", "30", "200", "500", "3000", "2000", "5000"};

    // Drops any per-wave images that a previous canvas left in the static fields before the fonts
    // are loaded.
    clearWave();
    
    // Loads all three glyph sheets. On a fresh run this is the first getImageByCode call, so it
    // also reads every image from d.dat.
    loadFonts(1, 1, 1);

    actionPending = false;
    busy = false;
    questStep = 0;

    try
    {
      MovingSprite.loadSheet();
      // If loadSheet throws, the exception is swallowed and player is left unassigned here.
      player = new MovingSprite(-100, -100, 176, 208, 4, 2, 0, 10);
    }catch(Exception e){};
    
    // A new empty map. initLevel configures it with the stage's tiles when the game starts.
    tileMap =  new TileMap();
    //create graphics buffer
    if(graphics == null)
    {
      // Created only while graphics is still null, so every later canvas shares the first buffer
      // and its Graphics.
      GameScreen.screenBuffer = Image.createImage(176, 208);
      GameScreen.graphics = GameScreen.screenBuffer.getGraphics();
    }
    //create save data from the application properties
    String gid = "";
    String uid = "";    
    // If either property read or the SaveData constructor throws, the fallback keeps whatever gid
    // was read and uses an empty uid.
    try
    {
      gid = midlet.getAppProperty("gid");
      uid = midlet.getAppProperty("uid");
      playerData = new SaveData(gid, uid);
    }catch(Exception e)
    {
      playerData = new SaveData(gid, "");  
    }
    // Network helper used for the score fetch and the invite on the request thread.
    client = new InputHandler(tmp_midlet);
    // The online table starts as the stored high scores, so the table screen has rows before any
    // fetch.
    messages = playerData.highScores;
  }
  
  /**
   * Every listed state redraws the whole buffer before the copy below. A state with no case here,
   * such as 94's key flow, 30's draw path or any unknown value, just shows whatever the buffer
   * last held.
   */
  public final void paint(Graphics g)
  {
    // Resets the clip left by the previous frame, since the drawing helpers set narrow clips and
    // not all of them restore the old one.
    GameScreen.graphics.setClip(0, 0, 176, 208);
       
    // States 30, 31 and 33 all use drawState(4), which draws the frame and adds text only for 31
    // and 33.
    switch (screenState)
    {
      case 20:
      case 21:
      {
        drawState(1);
        break;
      }
      case 30:
      {
        drawState(4);
        break;
      }
      case 31:
      case 33:
      {
        drawState(4);
        break;
      }
      case 91:
      {
        drawField();
        break;
      }
      case 50:
      {
        drawState(5);
        break;
      }
      case 51:
      {
        drawState(6);
        break;
      }
      case 90:
      {
        paintAll();
        break;
      }
      case 61:
      case 60:
      {
        drawState(3);
        break;
      }
      case 11:
      case 12:
      {
        drawState(2);
        break;
      }
      case 94:
      {
        drawMessage();
        break;
      }
    }

    //graphics flush
    g.drawImage(GameScreen.screenBuffer, 0, 0, 0);
  }

  /**
   * Status screen. When phase is 1 it lists the character's skills; otherwise it lists the
   * items that are owned.
   */
  private void drawStatusScreen()
  {
    // Background and four panels: stats, list, description and the soft-key bar. drawCell also
    // resets the clip before each panel.
    GameScreen.graphics.setColor(111, 96, 73);
    GameScreen.graphics.fillRect(0, 0, 176, 208);
    drawCell(GameScreen.graphics, 1, 1, 174, 64, 20);
    drawCell(GameScreen.graphics, 1, 67, 174, 86, 20);
    drawCell(GameScreen.graphics, 1, 155, 174, 35, 20);
    drawCell(GameScreen.graphics, 1, 192, 174, 15, 20);
    drawText(GameScreen.graphics, "Use", 3, 195, 2, 0);
    drawText(GameScreen.graphics, "Back", 173, 195, 2, 2);
    // The clip is an 18x30 window, so only one portrait from portraitImage shows. For character 1 the
    // image is drawn at the window's x. Otherwise it is drawn 18 px further left, which brings the
    // next portrait into the window. Anchor 0x14 is TOP|LEFT.
    GameScreen.graphics.setClip(0x14, 0x1c, 0x12, 0x1e);
    if(activeCharacter == 1)
      GameScreen.graphics.drawImage(GameScreen.portraitImage, 0x14, 0x1c, 0x14);
    else
      GameScreen.graphics.drawImage(GameScreen.portraitImage, 0x2, 0x1c, 0x14);
    GameScreen.graphics.setClip(0, 0, 0xb0, 0xd0);
    drawText(GameScreen.graphics, "STATUS", 0x4, 0x4, 3, 0);
    // getStatValue indices 11 to 19 mirror 1 to 9 for the second hero, so adding 10 switches every
    // stat line below to Hallie.
    int statOffset = 0;
    if(activeCharacter == 1)
    {
      drawText(GameScreen.graphics, "Name : Maximus", 0x3c, 0x20, 1, 0);
    }
    else
    {
      drawText(GameScreen.graphics, "Name : Hallie", 0x3c, 0x20, 1, 0);
      statOffset = 10;
    }
    drawText(GameScreen.graphics, "LEVEL " + getStatValue(4 + statOffset), 0x3c, 0x18, 1, 0);
    drawText(GameScreen.graphics, "HP   : " + getStatValue(1 + statOffset) + "/" + getStatValue(5 + statOffset), 0x3c, 0x28, 1, 0);
    drawText(GameScreen.graphics, "MP   : " + getStatValue(2 + statOffset) + "/" + getStatValue(6 + statOffset), 0x3c, 0x30, 1, 0);
    drawText(GameScreen.graphics, "EXP  : " + getStatValue(3 + statOffset) + "/" + getStatValue(9 + statOffset), 0x3c, 0x38, 1, 0);
    drawText(GameScreen.graphics, "DESC", 0x3, 0x9f, 2, 0);
    
    if(phase == 1)
    {//set the spells
      // The highlight bar is drawn only when the hero has at least one skill. Rows are 8 pixels
      // apart, so cursorIndex 2 puts the bar at y 0x61 + 16.
      if((progress > 4 && activeCharacter == 1) || (secondHeroStats[3] > 10 && activeCharacter == 2))
      {
        GameScreen.graphics.setColor(150, 150, 150);
        GameScreen.graphics.fillRect(0x12, 0x61 + cursorIndex * 0x8, 0x8e, 9);
        GameScreen.graphics.setColor(240, 240, 240);
        GameScreen.graphics.fillRect(0x13, 0x62 + cursorIndex * 0x8, 0x8c, 7);
      }
      if(activeCharacter == 1)
      {
        // Skill rows appear at progress above 4, 29, 30 and 44, each one 8 pixels lower than the
        // one before.
        if(progress > 4)
        {
          drawText(GameScreen.graphics, "Bone Crusher", 0x16, 0x63, 1, 0);
          drawText(GameScreen.graphics, "70 MP", 0x73, 0x63, 1, 0);
        }
        if(progress > 29)
        {
          drawText(GameScreen.graphics, "Wolf Fang", 0x16, 0x6b, 1, 0);
          drawText(GameScreen.graphics, "100 MP", 0x73, 0x6b, 1, 0);
        }
        if(progress > 30)
        {
          drawText(GameScreen.graphics, "Stone Skin", 0x16, 0x73, 1, 0);
          drawText(GameScreen.graphics, "130 MP", 0x73, 0x73, 1, 0);
        }
        if(progress > 44)
        {
          drawText(GameScreen.graphics, "Leech Life", 0x16, 0x7b, 1, 0);
          drawText(GameScreen.graphics, "160 MP", 0x73, 0x7b, 1, 0);
        }
      }
      else
      {
        // The second hero's skills unlock by level: the first above 10 and the second above 35.
        if(secondHeroStats[3] > 10)
        {
          drawText(GameScreen.graphics, "Heal", 0x16, 0x63, 1, 0);
          drawText(GameScreen.graphics, "150 MP", 0x73, 0x63, 1, 0);
        }
        if(secondHeroStats[3] > 35)
        {
          drawText(GameScreen.graphics, "Revive", 0x16, 0x6b, 1, 0);
          drawText(GameScreen.graphics, "1000 MP", 0x73, 0x6b, 1, 0);
        }
      }
      drawText(GameScreen.graphics, "SKILL", 0x4, 0x49, 3, 0);
      if((progress > 4 && activeCharacter == 1) || (secondHeroStats[3] > 10 && activeCharacter == 2))
      {
        drawText(GameScreen.graphics, dialogLines[cursorIndex * 2], 7, 0xad, 1, 0);
        drawText(GameScreen.graphics, dialogLines[cursorIndex * 2 + 1], 7, 181, 1, 0);
      }
    }else
    {
      // listLength 0 means nothing is owned, and then neither the highlight nor a description is
      // drawn.
      if(listLength != 0)
      {
        // Cursor values 0 to 6 are in the left column; values from 7 up are in the right column at
        // row cursorIndex - 7. This matches the seven-row split in the loop below.
        if(cursorIndex < 7)
        {
          GameScreen.graphics.setColor(150, 150, 150);
          GameScreen.graphics.fillRect(1, 92 + 8 * cursorIndex, 86, 9);
          GameScreen.graphics.setColor(240, 240, 240);
          GameScreen.graphics.fillRect(2, 93 + 8 * cursorIndex, 84, 7);
        }else
        {
          GameScreen.graphics.setColor(150, 150, 150);
          GameScreen.graphics.fillRect(85, 92 + 8 * (cursorIndex - 7), 88, 9);
          GameScreen.graphics.setColor(240, 240, 240);
          GameScreen.graphics.fillRect(86, 93 + 8 * (cursorIndex - 7), 86, 7);
        }
      }
      drawText(GameScreen.graphics, "ITEM", 0x4, 0x49, 3, 0);
      // items fill the left column first (7 rows), then the right one
      boolean leftColumn = true;
      int row = 0;
      for(int item = 0; item < itemNames.length; item++)
      {
        if(leftColumn)
        {
          if(itemCounts[item] != 0)
          {
            drawText(GameScreen.graphics, itemNames[item], 3, 0x5e + 8 * row, 1, 0);
            drawText(GameScreen.graphics, "x" + itemCounts[item], 67, 0x5e + 8 * row, 1, 0);
            // After the seventh owned item, row becomes 7 and drawing switches to the right column
            // from row 0. The right column has no row limit.
            if(++row > 6)
            {
              leftColumn = false;
              row = 0;
            }
          }
        } else
        if(itemCounts[item] != 0)
        {
          drawText(GameScreen.graphics, itemNames[item], 87, 0x5e + 8 * row, 1, 0);
          drawText(GameScreen.graphics, "x" + itemCounts[item], 0x9b, 0x5e + 8 * row, 1, 0);
          row++;
        }
      }
      if(listLength != 0)
      {
        drawText(GameScreen.graphics, dialogLines[findSlot(cursorIndex + 1) * 2], 7, 0xad, 1, 0);
        drawText(GameScreen.graphics, dialogLines[findSlot(cursorIndex + 1) * 2 + 1], 7, 181, 1, 0);
      }
    }
  }

    /**
     * Draws one frame for the current inputMode: 0 is the map with battle dialog and item banners,
     * 1 is menus and the mini-map, 2 is the shop. Within each mode, subMode picks the
     * sub-screen or popup.
     */
    private void paintAll() {

        if (inputMode == 0) {

            // renderMap draws the tile view around the player into the buffer. needsRedraw asks it
            // to redraw the whole map rather than only what changed.
            tileMap.renderMap(graphics, screenBuffer, player, needsRedraw);

            if (dialogOpen) {

                // While a dialogue is open the player is stopped before the dialog panel is drawn.
                player.move(0, 0);

                drawCell(graphics, 0, 159, 176, 7, 1);
                drawCell(graphics, 0, 166, 176, 42, 2);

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

            // dialogTimer counts down once per call and bannerId chooses the banner text. A
            // bannerId outside 1 to 5 draws the empty box only.
            if (dialogTimer > 0) {

                drawCell(graphics, 20, 10, 140, 16, 3);

                switch (bannerId) {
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

                // When the banner runs out, the next paint redraws the full map so that the box
                // leaves no trace.
                if (dialogTimer == 0) {

                    needsRedraw = true;
                    repaint();
                    serviceRepaints();
                }
            }

            // needsRedraw stays set through the delay frames, so each of them redraws the full
            // map.
            if (needsRedraw && delayTicks == 0)
                needsRedraw = false;

            // Each remaining delay frame asks for another paint at once and returns, so the delay
            // runs over back-to-back paints rather than timer ticks.
            if (delayTicks != 0) {

                delayTicks -= 1;

                repaint();
                serviceRepaints();
                return;
            }
        } else if (inputMode == 1) {

            // Submodes 9, 10 and 13 to 17 are the item and skill pages and their popups, all drawn
            // over the status screen.
            if (subMode == 9 || subMode == 10 ||
                    (subMode >= 13 && subMode <= 17)) {

                drawStatusScreen();

                if (subMode == 9 || (subMode >= 13 && subMode <= 17)) {

                    if (subMode >= 13 && subMode <= 17) {

                        drawCell(graphics, 30, 70, 116, 60, 4);

                        // 15 highlights Maximus and 16 highlights Hallie, with the chosen box in
                        // style 5 and the other in style 6.
                        if (subMode == 15 || subMode == 16) {

                            drawText(graphics,
                                    "Choose Target", 88, 84,
                                    2, 1);

                            if (subMode == 15) {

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
                        } else if (subMode == 17) {

                            drawText(graphics,
                                    "Not Enough MP", 88, 96,
                                    2, 1);
                        } else {

                            // 13 and 14 share this notice. handleGameMenuKey sets 13 for the
                            // revive items and 14 for every skill except the second hero's Heal.
                            drawText(graphics,
                                    "Can only use", 88, 89,
                                    2, 1);
                            drawText(graphics,
                                    "in battle", 88, 102,
                                    2, 1);
                        }
                    }
                }
            } else if (subMode == 4) {

                // cursorIndex 1 marks the first frame of the map view. The cells are drawn once
                // and cursorIndex moves on, so later frames redraw only the prompt and the marker
                // over the cells already in the buffer.
                if (cursorIndex == 1) {

                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 208);

                    int col = 35;
                    int row = 30;

                    // Mini-map size and cell scale depend on the stage
                    switch (stage) {
                        case 1:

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

                    // r runs over the first index of tileIds and c over the second. For stage 6
                    // the defaults 35 and 30 apply, which are the sizes loadLevel uses for level
                    // 6.
                    for (int r = 0; r < col; r++) {
                        for (int c = 0; c < row; c++) {

                            // setPaletteColor maps the stage and tile id to a colour. Pairs it
                            // does not list keep the previous colour.
                            setPaletteColor(stage, tileMap.tileIds[r][c]);

                            switch (stage) {
                                case 1:

                                    graphics.fillRect(9 + (c * 8), 9 + (r * 8), 7, 7);
                                    break;
                                case 2:
                                case 4:
                                case 5:
                                case 7:

                                    // Stage 1 uses 8-pixel cells, stages 2, 4, 5 and 7 use 6-pixel
                                    // cells and stage 3 uses 3-pixel cells, so maps of 20, 30 and
                                    // 50 cells span 160, 180 and 150 pixels.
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

                // Frames with remainder 2 or 3 of 4 blank the prompt strip and set black, and the
                // others draw the prompt and set grey. The player marker drawn next takes that
                // colour, so it blinks too.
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

                // The position becomes a cell by dividing by 16, and the row is taken one cell
                // lower. For example, savedX 144 and savedY 10 on stage 1 give cell (9, 1), drawn
                // at (81, 17).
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

                // The default in-game menu page: the status of both heroes on the left and eight
                // buttons on the right.
                graphics.setColor(111, 96, 73);
                graphics.fillRect(0, 0, 176, 208);
                drawCell(graphics, 1, 1, 123, 192, 20);
                drawCell(graphics, 125, 1, 50, 192, 20);
                drawCell(graphics, 1, 194, 174, 13, 20);
                drawCell(graphics, 3, 19, 119, 84, 7);
                drawCell(graphics, 3, 105, 119, 84, 7);

                // r runs 4, 19, ..., 109 for the eight buttons, matching the label rows at 6, 21,
                // ..., 111. c is the button index compared with menuSelection to pick style 7 or 8.
                for (int r = 4, c = 0; r <= 109; r += 15, c++) {

                    if (menuSelection != c)
                        drawCell(graphics, 127, r, 46, 13, 8);
                    else
                        drawCell(graphics, 127, r, 46, 13, 7);
                }

                drawText(graphics,
                        "Status", 4, 2,
                        3, 0);
                // Each portrait is an 18x18 window into portraitImage. Drawing the image at x=-7
                // behind a clip starting at x=11 shows its columns 18 to 35, the second frame.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.setClip(11, 25, 18, 18);
                graphics.drawImage(portraitImage, 11, 25, 20);
                graphics.setClip(11, 112, 18, 18);
                graphics.drawImage(portraitImage, -7, 112, 20);

                // offset 0 is Maximus and 87 is Hallie. offset / 8 is 0 or 10 (87 / 8 = 10), which
                // moves every getStatValue index to the second hero's block.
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

                // playTime is split as seconds into h:m:s without zero padding, so 3725 shows
                // "1:2:5".
                drawText(graphics,
                        String.valueOf("") +
                        playTime / 3600 + ":" +
                        (playTime / 60) % 60 + ":" +
                        playTime % 60, 151, 161,
                        2, 1);

                drawText(graphics,
                        "Select", 3, 196,
                        2, 0);
                drawText(graphics,
                        "Back", 173, 196,
                        2, 2);

                 // Submodes 5 to 8 choose a hero for Item (5, 6) or Skill (7, 8). Odd values point
                 // at the first hero's row and even values at the second's.
                 if (subMode >= 5 && subMode <= 8) {

                    if (subMode % 2 == 1) {

                        graphics.setClip(95, 30, 9, 9);
                        graphics.drawImage(cursorImage, 95, 30, 20);
                    } else {

                        graphics.setClip(95, 117, 9, 9);
                        graphics.drawImage(cursorImage, 95, 117, 20);
                    }

                    return;
                } else if ((subMode >= 1 && subMode <= 4) || 
                        subMode == 11 || 
                        subMode == 12) {

                    graphics.setClip(0, 0, 176, 208);
                    drawCell(graphics, 30, 70, 116, 60, 9);

                     // 1 and 2 are the Yes/No confirmation; 1 highlights YES and 2 highlights NO.
                     if (subMode <= 2) {
                        if (subMode == 1) {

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
                    } else if (subMode == 3) {

                        drawText(graphics,
                                "Sound", 88, 84,
                                3, 1);

                        // The label names the next toggle, so "Sound On" means sound is off, and
                        // this notice shows the current state. The reference test matches because
                        // toggleSound stores the same literal.
                        if (mainMenuItems[2] == "Sound On") {

                            drawText(graphics,
                                    "Off", 88, 104,
                                    3, 1);
                        } else
                            drawText(graphics,
                                    "On", 88, 104,
                                    3, 1);
                    } else if (subMode == 11 || subMode == 12) {

                        if (subMode == 11) {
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

            // The left soft label reads Buy or Sell while a quantity is being chosen, and Select
            // otherwise.
            drawText(graphics,
                    subMode == 24 || subMode == 25 ? (subMode == 24 ?
                    "Buy" : "Sell") : "Select", 3, 197,
                     2, 0);
            drawText(graphics,
                    "Back", 173, 197,
                    2, 2);

            // Even subMode values draw the buy tab, odd values the sell tab.
            if (subMode % 2 == 0) {

                // 22 is browsing and 24 is choosing a quantity on the buy tab; 23 and 25 are the
                // same steps on the sell tab.
                if (subMode == 22 || subMode == 24) {

                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(3, 48 + (cursorIndex * 12), 67, 9);
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(4, 49 + (cursorIndex * 12), 65, 7);
                }

                // The buy total is quantity times price, e.g. quantity 3 with price "50" shows
                // "150 G". itemPrices entries must parse as integers or parseInt throws.
                drawText(graphics,
                        (quantity *
                        Integer.parseInt(itemPrices[cursorIndex])) + " G",
                        150, 168,
                        2, 2);

                // Buy and Sell show the same part of cursorImage. The image is drawn 9 px left of its
                // clip, so columns 9 to 17 appear in both.
                graphics.setClip(95, 7, 9, 9);
                graphics.drawImage(cursorImage, 86, 7, 20);

                // The buy tab lists all nine items whether or not they are owned. The middle
                // column shows the chosen amount on the cursor row and 0 elsewhere, followed by
                // the owned count.
                for (int index = 0; index < 9; index++) {

                    drawText(graphics,
                            itemNames[index], 5, 50 + (12 * index),
                            1, 0);
                    drawText(graphics,
                            itemPrices[index], 105, 50 + (12 * index),
                            1, 2);
                    drawText(graphics,
                            (cursorIndex == index ?
                            String.valueOf(quantity) + "/" :
                            "0/") + itemCounts[index], 143, 50 + (12 * index),
                            1, 1);
                }
            } else {

                graphics.setClip(135, 7, 9, 9);
                graphics.drawImage(cursorImage, 126, 7, 20);

                // With listLength at 0 the sell tab lists nothing and shows no total.
                if (listLength != 0) {

                     if (subMode == 23 || subMode == 25) {

                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(150, 150, 150);
                        graphics.fillRect(3, 48 + (cursorIndex * 12), 67, 9);
                        graphics.setColor(240, 240, 240);
                        graphics.fillRect(4, 49 + (cursorIndex * 12), 65, 7);
                    }

                    // Sell value is half of quantity times price, taken after multiplying:
                    // quantity 3 at price 30 gives 90 / 2 = 45 G. findUnlockedSlot maps the cursor
                    // row to the slot of the owned item on that row.
                    drawText(graphics,
                            (quantity *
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
                                    String.valueOf(quantity) + "/" :
                                    "0/") + itemCounts[index], 143, 50 +
                                    (12 * offset),
                                    1, 1);
                            offset++;
                        }
                    }
                }
            }

             // In 24 and 25 the quantity on the cursor row is framed by two icon cutouts, columns
             // 9 to 17 and 0 to 8 of cursorImage.
             if (subMode == 24 || subMode == 25) {

                graphics.setClip(162, 48 + (12 * cursorIndex), 9, 9);
                graphics.drawImage(cursorImage, 153, 48 + (12 * cursorIndex), 20);
                graphics.setClip(115, 48 + (12 * cursorIndex), 9, 9);
                graphics.drawImage(cursorImage, 115, 48 + (12 * cursorIndex), 20);
            } else if (subMode >= 26 && subMode <= 30) {

                // 26 to 30 are result notices shown over the shop until the next key: no amount
                // (26, 27), bought (28), sold (29) and not enough gold (30).
                drawCell(graphics, 30, 70, 116, 60, 9);

                 if (subMode == 26 || subMode == 27) {

                    drawText(graphics,
                            "Please have at", 88, 87,
                            2, 1);
                    drawText(graphics,
                            "least 1 amount", 88, 102,
                            2, 1);
                } else if (subMode == 28) {

                    drawText(graphics,
                            "Item Bought", 88, 97,
                            2, 1);
                } else if (subMode == 29) {

                    drawText(graphics,
                            "Item Sold", 88, 97,
                            2, 1);
                } else if (subMode == 30) {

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
        // Resets the clip of the shared graphics field rather than of g. Every caller here passes
        // that same object.
        graphics.setClip(0, 0, 176, 208);

        switch (style) {
            // Style 10 is five nested rectangles that shrink by one pixel per side, giving a
            // border four pixels wide around a dark centre.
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
            // Styles 1 and 2 shrink only vertically, so they make full-width horizontal bands.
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
                // Styles 3 to 9 share a three-layer layout: outer fill, one-pixel ring, then inner
                // fill. The three switches choose each layer's colour by style.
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
                // Shrinking by 1 rather than 2 leaves the light edge only on the top and left
                // sides.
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

    /**
     * Draws the battle screen: the backdrop, then either the result screen or, in phase 0, heroes,
     * enemies, target cursor, status panel and command wheel. In phases 1 and 2 it draws the
     * status screen with any notice instead. Some frames also apply revive health.
     */
    private void drawField() {
        graphics.setClip(0, 0, 176, 208);

        int shakeOffset = 0;

        // This picks which 16-pixel column of sceneImage supplies the tiles. Stages 3 and 4
        // and any unlisted stage use column 0, stage 2 uses 16, 6 uses 32, 5 uses 48 and 7 uses
        // 64.
        if (stage == 3 || stage == 4) {
            shakeOffset = 0;
        } else if (stage == 2) {
            shakeOffset = 16;
        } else if (stage == 6) {
            shakeOffset = 32;
        } else if (stage == 5) {
            shakeOffset = 48;
        } else if (stage == 7) {
            shakeOffset = 64;
        }

        // Tiles the screen 11 by 13 in 16-pixel cells. In the cell whose y equals that column's
        // randomOffsets entry, the sheet is drawn 16 or 32 pixels higher, so odd columns show the
        // sheet's second tile there and even columns its third.
        for (int x = 0; x < 176; x += 16) {
            for (int y = 0; y < 208; y += 16) {
                graphics.setClip(x, y, 16, 16);

                if (y == randomOffsets[x / 16]) {
                    if ((x / 16) % 2 == 1) {
                        graphics.drawImage(sceneImage, x - shakeOffset, y - 16, 20);
                    } else {
                        graphics.drawImage(sceneImage, x - shakeOffset, y - 32, 20);
                    }
                } else {
                    graphics.drawImage(sceneImage, x - shakeOffset, y, 20);
                }
            }
        }

        // The result screen waits until no action animation is running (actionFrames 0). countdown
        // falls by one per call: the sound starts when it reads 30 and the screen changes at 0, so
        // a countdown set below 30 shows the result silently.
        if (battleOver && actionFrames == 0) {
            if (countdown == 30) {
                // Enemies are beaten when slots 1, 3 and 5 of enemySlots are all 0; the party is
                // beaten when slot 0 of both hero arrays is 0. Defeat and retreat play sound 6,
                // and victory plays sound 7. If both sides are beaten at once, no sound plays,
                // only the heading is drawn, and countdown 0 leads straight to setState(50).
                if ((enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) || (secondHeroStats[0] == 0 && firstHeroStats[0] == 0)) {
                    if (!(enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) && secondHeroStats[0] == 0 && firstHeroStats[0] == 0) {
                        muteAll();
                        playSound(6);
                    } else if ((enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) && (secondHeroStats[0] != 0 || firstHeroStats[0] != 0)) {
                        muteAll();
                        playSound(7);
                    }
                } else {
                    muteAll();
                    playSound(6);
                }
            }

            // Lowered on every paint of the result screen. Paints come from the battle tick's
            // repaint, so the result stays up for about 30 ticks.
            countdown--;
            drawCell(graphics, 10, 10, 156, 188, 10);

            drawText(graphics, "RESULT", 88, 20, 3, 1);

            if ((enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) || (secondHeroStats[0] == 0 && firstHeroStats[0] == 0)) {
                if (!(enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) && secondHeroStats[0] == 0 && firstHeroStats[0] == 0) {

                    drawText(graphics, "You eventually realize", 88, 69, 2, 1);
                    drawText(graphics, "you are powerless", 88, 84, 2, 1);
                    drawText(graphics, "against the might of", 88, 99, 2, 1);
                    drawText(graphics, "darkness as you exhale", 88, 114, 2, 1);
                    drawText(graphics, "your last breath.", 88, 129, 2, 1);
                } else if ((enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) && (secondHeroStats[0] != 0 || firstHeroStats[0] != 0)) {
                    if (battleType != 10) {
                        drawCell(graphics, 20, 126, 136, 40, 7);
                        drawText(graphics, "The battle ends as", 88, 59, 2, 1);
                        drawText(graphics, "the last enemy falls", 88, 74, 2, 1);
                        drawText(graphics, "to the ground in a", 88, 89, 2, 1);
                        drawText(graphics, "lifeless heap.", 88, 104, 2, 1);
                        drawText(graphics, "Exp gain : " + expGain, 88, 134, 2, 1);
                        drawText(graphics, "Gold gain : " + goldGain, 88, 149, 2, 1);
                    } else {
                        drawText(graphics, "With the death of", 88, 59, 2, 1);
                        drawText(graphics, "Xylus, Maximus let", 88, 74, 2, 1);
                        drawText(graphics, "out a brief sigh of", 88, 89, 2, 1);
                        drawText(graphics, "relief and gazed", 88, 104, 2, 1);
                        drawText(graphics, "dispassionately at the", 88, 119, 2, 1);
                        drawText(graphics, "corpse before disappear", 88, 134, 2, 1);
                        drawText(graphics, "-ing as mysteriously", 88, 149, 2, 1);
                        drawText(graphics, "as he came.", 88, 164, 2, 1);
                    }
                }

            } else {
                // Neither side is wiped out, so the party ran from the battle.
                drawText(graphics, "Knowing the odds are", 88, 74, 2, 1);
                drawText(graphics, "not in your favor,", 88, 89, 2, 1);
                drawText(graphics, "you decide to retreat", 88, 104, 2, 1);
                drawText(graphics, "from the battle.", 88, 119, 2, 1);
            }

            if (countdown == 0) {
                // battleType 10 is the final fight, and its win path only records the score.
                if (battleType != 10) {
                    if ((enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) && (secondHeroStats[0] != 0 || firstHeroStats[0] != 0)) {
                        // Boss wins, meaning types other than 2, 3 and 4, add 1000 gold and set
                        // experience to the next threshold, so each hero rises exactly one level.
                        // For example, level 4 with threshold 70 becomes level 5 with threshold
                        // 110, maximum health 55 and mana 22.
                        if (battleType != 2 && battleType != 3 && battleType != 4) {
                            gold += 1000;
                            if (gold > 9999999) {
                                gold = 9999999;
                            }
                            firstHeroStats[2] = getStatValue(9);
                            secondHeroStats[2] = getStatValue(19);
                            // raise the level while the experience reaches the next threshold
                            while (firstHeroStats[2] >= getStatValue(9)) {
                                firstHeroStats[3]++;
                                firstHeroStats[0] = firstHeroStats[3] * firstHeroStats[3] + 30;
                                firstHeroStats[1] = firstHeroStats[3] * firstHeroStats[3] / 2 + 10;
                            }
                            while (secondHeroStats[2] >= getStatValue(19)) {
                                secondHeroStats[3]++;
                                secondHeroStats[0] = secondHeroStats[3] * secondHeroStats[3] / 2 + 15;
                                secondHeroStats[1] = secondHeroStats[3] * secondHeroStats[3] + 30;
                            }
                            // The level is capped at 100, with experience 49510, which is
                            // getStatValue(9) at level 100: 100*99*5 + 10.
                            if (firstHeroStats[3] > 100) {
                                firstHeroStats[3] = 100;
                                firstHeroStats[2] = 49510;
                            }
                            if (secondHeroStats[3] > 100) {
                                secondHeroStats[3] = 100;
                                secondHeroStats[2] = 49510;
                            }
                        } else {
                            // Battle types 2, 3 and 4 pay out the displayed expGain and goldGain
                            // rather than the flat 1000 gold and forced level-up. A downed hero is
                            // set to 1 before the level loops, which may overwrite that value.
                            firstHeroStats[2] += expGain;
                            secondHeroStats[2] += expGain;
                            if (firstHeroStats[0] == 0) {
                                firstHeroStats[0] = 1;
                            }
                            if (secondHeroStats[0] == 0) {
                                secondHeroStats[0] = 1;
                            }
                            while (firstHeroStats[2] >= getStatValue(9)) {
                                firstHeroStats[3]++;
                                firstHeroStats[0] = firstHeroStats[3] * firstHeroStats[3] + 30;
                                firstHeroStats[1] = firstHeroStats[3] * firstHeroStats[3] / 2 + 10;
                            }
                            while (secondHeroStats[2] >= getStatValue(19)) {
                                secondHeroStats[3]++;
                                secondHeroStats[0] = secondHeroStats[3] * secondHeroStats[3] / 2 + 15;
                                secondHeroStats[1] = secondHeroStats[3] * secondHeroStats[3] + 30;
                            }
                            if (firstHeroStats[3] > 100) {
                                firstHeroStats[3] = 100;
                                firstHeroStats[2] = 49510;
                            }
                            if (secondHeroStats[3] > 100) {
                                secondHeroStats[3] = 100;
                                secondHeroStats[2] = 49510;
                            }
                            gold += goldGain;
                            if (gold > 9999999) {
                                gold = 9999999;
                            }
                            // Type 3 goes on to progress++, so among these three types only the
                            // scripted type 3 fights advance the story; types 2 and 4 return
                            // before it.
                            if (battleType != 3) {
                                startRequest(90);
                                return;
                            }
                        }
                        // Boss wins reach here too, so each of them advances progress by one.
                        progress++;
                        startRequest(90);
                        return;
                    }
                    // The party is alive and enemies are left, so the party ran. A hero at 0 is
                    // raised to 1 before the map reloads.
                    if ((!(enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0)) && (secondHeroStats[0] != 0 || firstHeroStats[0] != 0)) {
                        if (firstHeroStats[0] == 0) {
                            firstHeroStats[0] = 1;
                        }
                        if (secondHeroStats[0] == 0) {
                            secondHeroStats[0] = 1;
                        }
                        startRequest(90);
                        return;
                    }
                } else if ((!(secondHeroStats[0] == 0)) || (!(firstHeroStats[0] == 0))) {
                    // The score drops by one per playTime: 6400 ticks give 356400 - 6400 =
                    // 350000. It is saved only when at least one hero is still up.
                    finalScore = 356400 - playTime;
                    playerData.pendingScore = finalScore;
                    playerData.saveHighScore(finalScore, messages);
                }

                // Reached on a defeat in any battle and after the final fight. Both go to the
                // local high score screen, state 50.
                setState(50);
            }
            return;
        }

        // Phase 0 draws the battle; any other phase draws the backdrop and possibly a message box.
        // actor: 0 and 1 are the heroes, 2 the first enemy, 3 the second, 4
        // the third. actionTarget names the target in the same order as 1 to 5.
        if (phase == 0) {
            // first hero
            if (((actionType == 1) || (actionType == 2)) && (actionFrames == 2 || actionFrames == 3) && actor == 0
                    || actionType >= 13 && actionType <= 16 && actionFrames <= 6 && actionFrames >= 5 && actor == 0) {

                // heroImage holds 40x60 hero frames side by side, and the x offset picks
                // one. 12 shows column 0, -28 column 1 while this hero acts, -68 column 2 while it
                // is the target, and -108 column 3 when it is down.
                graphics.setClip(12, 115, 40, 60);
                graphics.drawImage(heroImage, -28, 115, 20);

            } else if (((actionType == 1) || (actionType == 2)) && (actionFrames == 2 && actionTarget == 1)
                    || (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (actionFrames <= 4 && actionFrames >= 3 && actionTarget == 1))
                    || (actionType == 4) && (actionFrames <= 4 && actionFrames >= 3 && (getStatValue(1) != 0 || guardFlags[0]))) {
                graphics.setClip(12, 115, 40, 60);
                graphics.drawImage(heroImage, -68, 115, 20);
                if (((actionType == 3) || (actionType == 6) || (actionType == 7) || (actionType == 4)) && actionFrames == 4) {
                    graphics.setClip(10, 125, 40, 50);
                    // Effect sheets hold three 40-pixel columns shown in reverse: actionFrames 4
                    // draws 80 pixels left of the clip, 5 draws 40 left and 6 draws at the clip.
                    // effectImages[actionType - 1] needs indices up to 6 for action types 3 to 7.
                    graphics.drawImage(effectImages[actionType - 1], -70, 125, 20);
                }
                if ((actionType == 1) || (actionType == 2) || ((actionType == 3) || (actionType == 6) || (actionType == 7) || (actionType == 4)) && (actionFrames == 3)) {
                    if (frameCounter % 2 < 1) {
                        graphics.setClip(12, 130, 34, 20);
                        // Odd action types show the lower 20-pixel row of popupImage, even ones
                        // the upper row. The popup jumps 2 pixels between even and odd
                        // frameCounter values.
                        graphics.drawImage(popupImage, 12, 130 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + damageShown, 29, 136, 2, 1);
                    } else {
                        graphics.setClip(10, 132, 34, 20);
                        graphics.drawImage(popupImage, 10, 132 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + damageShown, 27, 138, 2, 1);
                    }
                }
            } else if (getStatValue(1) == 0 && !guardFlags[0] && (actionFrames == 0 || actionTarget != 1 || actionType == 21)
                    && (actionType != 3 && actionType != 6 && actionType != 7 || actionFrames > 6 || actionFrames < 5 || actionTarget != 1)
                    && (actionType != 4 || actionFrames > 6 || actionFrames < 5 || getStatValue(1) == 0)
                    && (actionType != 15 && actionType != 16 || actionFrames > 4 || actionFrames < 1 || getStatValue(1) == 0)) {
                graphics.setClip(12, 115, 40, 60);
                graphics.drawImage(heroImage, -108, 115, 20);
                // The revive glow runs for action 21 aimed at this hero and for the second hero's
                // revive skill, action 18.
                if (actionType == 21 && actionTarget == 1 || actionType == 18 && actor == 1) {
                    switch (actionFrames) {
                        case 1:
                            graphics.setClip(10, 125, 40, 50);
                            graphics.drawImage(effectImages[1], 10, 125, 20);
                            // State change inside drawing: on the frame actionFrames is 1, action
                            // 21 sets slot 0 to getStatValue(5). On subMode 1 (Revive), and for action
                            // 18, it gets 20% by integer division instead: 55 gives 11, and
                            // anything below 5 gives 0.
                            if (actionType == 21 && subMode != 1) {
                                firstHeroStats[0] = getStatValue(5);
                            } else {
                                firstHeroStats[0] = getStatValue(5) * 20 / 100;
                            }
                            break;
                        case 2:
                            graphics.setClip(10, 125, 40, 50);
                            graphics.drawImage(effectImages[1], 10, 125, 20);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            graphics.setClip(10, 125, 40, 50);
                            graphics.drawImage(effectImages[1], 10, 125, 20);
                            break;
                        case 6:
                        case 7:
                            graphics.setClip(10, 125, 40, 50);
                            graphics.drawImage(effectImages[1], 10, 125, 20);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                graphics.setClip(12, 115, 40, 60);
                graphics.drawImage(heroImage, 12, 115, 20);
                if (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (actionFrames == 6 && actionTarget == 1) || (actionType == 4) && (actionFrames == 6)) {
                    graphics.setClip(10, 125, 40, 50);
                    graphics.drawImage(effectImages[actionType - 1], 10, 125, 20);
                } else if (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (actionFrames == 5 && actionTarget == 1) || (actionType == 4) && (actionFrames == 5)) {
                    graphics.setClip(10, 125, 40, 50);
                    graphics.drawImage(effectImages[actionType - 1], -30, 125, 20);
                }

                // Item use (20) and Heal (17) on this hero: three random 13x16 windows inside the
                // sprite get the first effect sheet, so the pattern changes every frame.
                if (actionType == 20 && actionFrames > 0 && actionTarget == 1 || actionType == 17 && actionFrames >= 0 && actionFrames <= 5 && actionTarget == 1) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 25) + 1;
                        int randY = Math.abs(random.nextInt() % 38) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(12 + randX, 115 + randY, 13, 16);
                        graphics.drawImage(effectImages[0], (12 + randX) - (imageIndex * -13), 115 + randY, 20);
                    }
                }
                // Stone Skin (15) sparkles on its target. Action 16 shows them on the first hero
                // whatever its target, matching the health it gives him.
                if (actionType == 15 && actionFrames <= 4 && actionFrames >= 1 && actionTarget == 1 || actionType == 16 && actionFrames <= 4 && actionFrames >= 1) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 25) + 1;
                        int randY = Math.abs(random.nextInt() % 38) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(12 + randX, 115 + randY, 13, 16);
                        graphics.drawImage(effectImages[4], (12 + randX) - (imageIndex * -13), 115 + randY, 20);
                    }
                }
            }

            // second hero
            if (((actionType == 1) || (actionType == 2)) && (actionFrames == 2 || actionFrames == 3) && actor == 1
                    || (actionType == 18 || actionType == 17) && actionFrames <= 6 && actionFrames >= 5 && actor == 1) {

                graphics.setClip(50, 140, 40, 60);
                graphics.drawImage(heroImage, 10, 80, 20);

            } else if (((actionType == 1) || (actionType == 2)) && (actionFrames == 2 && actionTarget == 2)
                    || (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (actionFrames <= 4 && actionFrames >= 3 && actionTarget == 2))
                    || (actionType == 4) && (actionFrames <= 4 && actionFrames >= 3) && (getStatValue(11) != 0 || guardFlags[1])) {
                graphics.setClip(50, 140, 40, 60);
                graphics.drawImage(heroImage, -30, 80, 20);
                if (((actionType == 3) || (actionType == 6) || (actionType == 7) || (actionType == 4)) && actionFrames == 4) {
                    graphics.setClip(50, 135, 40, 50);
                    graphics.drawImage(effectImages[actionType - 1], -30, 135, 20);
                }
                if ((actionType == 1) || (actionType == 2) || (((actionType == 3) || (actionType == 6) || (actionType == 7) || (actionType == 4)) & (actionFrames == 3))) {
                    if (frameCounter % 2 < 1) {
                        graphics.setClip(55, 150, 34, 20);
                        graphics.drawImage(popupImage, 55, 150 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + damageShown, 72, 156, 2, 1);
                    } else {
                        graphics.setClip(53, 152, 34, 20);
                        graphics.drawImage(popupImage, 53, 152 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + damageShown, 70, 158, 2, 1);
                    }
                }
            } else if (getStatValue(11) == 0 && !guardFlags[1] && (actionFrames == 0 || actionTarget != 2 || actionType == 21)
                    && (actionType != 3 && actionType != 6 && actionType != 7 || actionFrames > 6 || actionFrames < 5 || actionTarget != 2)
                    && (actionType != 4 || actionFrames > 6 || actionFrames < 5 || getStatValue(11) == 0)
                    && (actionType != 15 || actionFrames > 4 || actionFrames < 1 || getStatValue(11) == 0)) {
                graphics.setClip(50, 140, 40, 60);
                graphics.drawImage(heroImage, -70, 80, 20);
                if (actionType == 21 && actionTarget == 2) {
                    switch (actionFrames) {
                        case 1:
                            graphics.setClip(50, 135, 40, 50);
                            graphics.drawImage(effectImages[1], 50, 135, 20);
                            // This mirrors the first hero's revive, but only for action 21.
                            // subMode 1 (Revive) gives 20% of getStatValue(15) by integer division, and
                            // Full Revive (subMode 2) gives the full value.
                            if (subMode == 1) {
                                secondHeroStats[0] = getStatValue(15) * 20 / 100;
                            } else {
                                secondHeroStats[0] = getStatValue(15);
                            }
                            break;
                        case 2:
                            graphics.setClip(50, 135, 40, 50);
                            graphics.drawImage(effectImages[1], 50, 135, 20);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            graphics.setClip(50, 135, 40, 50);
                            graphics.drawImage(effectImages[1], 50, 135, 20);
                            break;
                        case 6:
                        case 7:
                            graphics.setClip(50, 135, 40, 50);
                            graphics.drawImage(effectImages[1], 50, 135, 20);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                graphics.setClip(50, 140, 40, 60);
                graphics.drawImage(heroImage, 50, 80, 20);
                if (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (actionFrames == 6 && actionTarget == 2) || (actionType == 4) && (actionFrames == 6)) {
                    graphics.setClip(50, 135, 40, 50);
                    graphics.drawImage(effectImages[actionType - 1], 50, 135, 20);
                } else if (((actionType == 3) || (actionType == 6) || (actionType == 7)) && (actionFrames == 5 && actionTarget == 2) || (actionType == 4) && (actionFrames == 5)) {
                    graphics.setClip(50, 135, 40, 50);
                    graphics.drawImage(effectImages[actionType - 1], 10, 135, 20);
                }
                if (actionType == 20 && actionFrames > 0 && actionTarget == 2 || actionType == 17 && actionFrames >= 0 && actionFrames <= 5 && actionTarget == 2) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 25) + 1;
                        int randY = Math.abs(random.nextInt() % 38) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(50 + randX, 140 + randY, 13, 16);
                        graphics.drawImage(effectImages[0], (50 + randX) - (imageIndex * -13), 140 + randY, 20);
                    }
                }
                if (actionType == 15 && actionFrames <= 4 && actionFrames >= 1 && actionTarget == 2) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 25) + 1;
                        int randY = Math.abs(random.nextInt() % 38) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(50 + randX, 140 + randY, 13, 16);
                        graphics.drawImage(effectImages[4], (50 + randX) - (imageIndex * -13), 140 + randY, 20);
                    }
                }
            }

            // first enemy
            if ((actionType == 1 || actionType == 2) && (actionFrames == 2 || actionFrames == 3) && actor == 2
                    || actionType >= 3 && actionType <= 7 && actionFrames <= 6 && actionFrames >= 4 && actor == 2) {
                // Enemy kinds come from the even slots of enemySlots, used as row indices into
                // enemyStats, so slot 0 must be a valid row whenever this enemy is drawn.
                // Shifting x left by one or two getSpriteWidth(...) widths selects the second or
                // third frame; no shift draws the first.
                setClipForSprite(55, 15 + getSpecialOffset(enemyStats[enemySlots[0]][0]), enemyStats[enemySlots[0]][0]);
                graphics.drawImage(enemyImages[0], 55 - getSpriteWidth(enemyStats[enemySlots[0]][0]), 15 + getSpecialOffset(enemyStats[enemySlots[0]][0]), 20);
                // The weaken special, action 5, sparkles over the enemy that casts it.
                if (actionType == 5) {
                    for (int i = 0; i < 3; ++i) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(55 + randX, 15 + randY, 13, 16);
                        graphics.drawImage(effectImages[4], (55 + randX) - (imageIndex * -13), 15 + randY, 20);
                    }
                }
            } else if (((actionType == 1) || (actionType == 2)) && (actionFrames == 2 && actionTarget == 3)
                    || (actionType == 14) && (actionFrames <= 4 && actionFrames >= 3) && (enemySlots[1] != 0 || actedFlags[0])
                    || (((actionType == 13) || (actionType == 16)) && (actionFrames <= 4 && actionFrames >= 3 && actionTarget == 3))) {
                setClipForSprite(55, 15 + getSpecialOffset(enemyStats[enemySlots[0]][0]), enemyStats[enemySlots[0]][0]);
                graphics.drawImage(enemyImages[0], 55 - getSpriteWidth(enemyStats[enemySlots[0]][0]) * 2, 15 + getSpecialOffset(enemyStats[enemySlots[0]][0]), 20);
                // effectImages[actionType - 11] maps skills 13, 14 and 16 to sheets 2, 3 and 5.
                if (((actionType == 14) || (actionType == 13) || (actionType == 16)) && actionFrames == 4) {
                    graphics.setClip(60, 30, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], -20, 30, 20);
                } else if (frameCounter % 2 < 1) {
                    graphics.setClip(62, 38, 34, 20);
                    graphics.drawImage(popupImage, 62, 38 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 79, 44, 2, 1);
                } else {
                    graphics.setClip(60, 40, 34, 20);
                    graphics.drawImage(popupImage, 60, 40 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 77, 46, 2, 1);
                }
            } else if (enemySlots[1] != 0 || actedFlags[0] || actionFrames != 0 && actionTarget == 3
                    || ((actionType == 5) || (actionType == 6)) && actionFrames > 0 && enemySlots[1] != 0
                    || actionType == 14 && actionFrames <= 6 && actionFrames >= 5 && (enemySlots[1] != 0 || actedFlags[0])
                    || ((actionType == 13) || (actionType == 16)) && actionFrames <= 6 && actionFrames >= 5 && actionTarget == 3) {
                setClipForSprite(55, 15 + getSpecialOffset(enemyStats[enemySlots[0]][0]), enemyStats[enemySlots[0]][0]);
                graphics.drawImage(enemyImages[0], 55, 15 + getSpecialOffset(enemyStats[enemySlots[0]][0]), 20);
                // While actions 6 and 5 run, their sparkles are drawn on every enemy shown in the
                // idle pose.
                if (actionType == 6 && actionFrames > 0 && actionFrames <= 3) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(55 + randX, 15 + randY, 13, 16);
                        graphics.drawImage(effectImages[0], (55 + randX) - (imageIndex * -13), 15 + randY, 20);
                    }
                }
                if (actionType == 5 && actionFrames > 0 && actionFrames <= 6) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(55 + randX, 15 + randY, 13, 16);
                        graphics.drawImage(effectImages[4], (55 + randX) - (imageIndex * -13), 15 + randY, 20);
                    }
                }
                if (actionType == 14 && actionFrames == 5 || ((actionType == 13) || (actionType == 16)) && actionTarget == 3 && actionFrames == 5) {
                    graphics.setClip(60, 30, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], 20, 30, 20);
                }
                if (actionType == 14 && actionFrames == 6 || ((actionType == 13) || (actionType == 16)) && actionTarget == 3 && actionFrames == 6) {
                    graphics.setClip(60, 30, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], 60, 30, 20);
                }
            }

            // third enemy
            if ((actionType == 1 || actionType == 2) && (actionFrames == 2 || actionFrames == 3) && actor == 4
                    || actionType >= 3 && actionType <= 7 && actionFrames <= 6 && actionFrames >= 4 && actor == 4) {
                // Enemies are drawn by rising y (15, 40, 65), so the third enemy at x 90 comes
                // before the second at x 120, and a lower sprite paints over a higher one where
                // they overlap. This one uses slots 4 and 5, actedFlags[2], actor 4 and
                // actionTarget 5.
                setClipForSprite(90, 40 + getSpecialOffset(enemyStats[enemySlots[4]][0]), enemyStats[enemySlots[4]][0]);
                graphics.drawImage(enemyImages[2], 90 - getSpriteWidth(enemyStats[enemySlots[4]][0]), 40 + getSpecialOffset(enemyStats[enemySlots[4]][0]), 20);
                if (actionType == 5) {
                    for (int i = 0; i < 3; ++i) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(90 + randX, 40 + randY, 13, 16);
                        graphics.drawImage(effectImages[4], (90 + randX) - (imageIndex * -13), 40 + randY, 20);
                    }
                }
            } else if (((actionType == 1) || (actionType == 2)) && (actionFrames == 2 && actionTarget == 5)
                    || (actionType == 14) && (actionFrames <= 4 && actionFrames >= 3) && (enemySlots[5] != 0 || actedFlags[2])
                    || (((actionType == 13) || (actionType == 16)) && (actionFrames <= 4 && actionFrames >= 3 && actionTarget == 5))) {
                setClipForSprite(90, 40 + getSpecialOffset(enemyStats[enemySlots[4]][0]), enemyStats[enemySlots[4]][0]);
                graphics.drawImage(enemyImages[2], 90 - getSpriteWidth(enemyStats[enemySlots[4]][0]) * 2, 40 + getSpecialOffset(enemyStats[enemySlots[4]][0]), 20);
                if (((actionType == 13) || (actionType == 16) || (actionType == 14)) && actionFrames == 4) {
                    graphics.setClip(95, 55, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], 15, 55, 20);
                } else if (actionType == 14) {
                    if (frameCounter % 2 < 1) {
                        graphics.setClip(95, 65, 34, 20);
                        graphics.drawImage(popupImage, 95, 65 + (actionType % 2) * -20, 20);
                        // Action 14 shows thirdDamageShown on this enemy and secondDamageShown on the second;
                        // the first enemy always shows damageShown.
                        drawText(graphics, "" + thirdDamageShown, 112, 71, 2, 1);
                    } else {
                        graphics.setClip(93, 67, 34, 20);
                        graphics.drawImage(popupImage, 93, 67 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + thirdDamageShown, 110, 73, 2, 1);
                    }
                } else if (frameCounter % 2 < 1) {
                    graphics.setClip(95, 65, 34, 20);
                    graphics.drawImage(popupImage, 95, 65 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 112, 71, 2, 1);
                } else {
                    graphics.setClip(93, 67, 34, 20);
                    graphics.drawImage(popupImage, 93, 67 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 110, 73, 2, 1);
                }
            } else if (enemySlots[5] != 0 || actedFlags[2] || actionFrames != 0 && actionTarget == 5
                    || ((actionType == 5) || (actionType == 6)) && actionFrames > 0 && enemySlots[5] != 0
                    || actionType == 14 && actionFrames <= 6 && actionFrames >= 5 && (enemySlots[5] != 0 || actedFlags[2])
                    || actionType == 13 && actionFrames <= 6 && actionFrames >= 5 && actionTarget == 5) {
                setClipForSprite(90, 40 + getSpecialOffset(enemyStats[enemySlots[4]][0]), enemyStats[enemySlots[4]][0]);
                graphics.drawImage(enemyImages[2], 90, 40 + getSpecialOffset(enemyStats[enemySlots[4]][0]), 20);
                if (actionType == 6 && actionFrames > 0 && actionFrames <= 3) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(90 + randX, 40 + randY, 13, 16);
                        graphics.drawImage(effectImages[0], (90 + randX) - (imageIndex * -13), 40 + randY, 20);
                    }
                }
                if (actionType == 5 && actionFrames > 0 && actionFrames <= 6) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(90 + randX, 40 + randY, 13, 16);
                        graphics.drawImage(effectImages[4], (90 + randX) - (imageIndex * -13), 40 + randY, 20);
                    }
                }
                if (actionType == 14 && actionFrames == 5 || ((actionType == 13) || (actionType == 16)) && actionTarget == 5 && actionFrames == 5) {
                    graphics.setClip(95, 55, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], 55, 55, 20);
                }
                if (actionType == 14 && actionFrames == 6 || ((actionType == 13) || (actionType == 16)) && actionTarget == 5 && actionFrames == 6) {
                    graphics.setClip(95, 55, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], 95, 55, 20);
                }
            }

            // second enemy
            if ((actionType == 1 || actionType == 2) && (actionFrames == 2 || actionFrames == 3) && actor == 3
                    || actionType >= 3 && actionType <= 7 && actionFrames <= 6 && actionFrames >= 4 && actor == 3) {
                // The second enemy uses slots 2 and 3, actedFlags[1], actor 3 and actionTarget
                // 4.
                setClipForSprite(120, 65 + getSpecialOffset(enemyStats[enemySlots[2]][0]), enemyStats[enemySlots[2]][0]);
                graphics.drawImage(enemyImages[1], 120 - getSpriteWidth(enemyStats[enemySlots[2]][0]), 65 + getSpecialOffset(enemyStats[enemySlots[2]][0]), 20);
                if (actionType == 5) {
                    for (int i = 0; i < 3; ++i) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(120 + randX, 65 + randY, 13, 16);
                        graphics.drawImage(effectImages[4], (120 + randX) - (imageIndex * -13), 65 + randY, 20);
                    }
                }
            } else if (((actionType == 1) || (actionType == 2)) && (actionFrames == 2 && actionTarget == 4)
                    || (actionType == 14) && (actionFrames <= 4 && actionFrames >= 3) && (enemySlots[3] != 0 || actedFlags[1])
                    || (((actionType == 13) || (actionType == 16)) && (actionFrames <= 4 && actionFrames >= 3 && actionTarget == 4))) {
                setClipForSprite(120, 65 + getSpecialOffset(enemyStats[enemySlots[2]][0]), enemyStats[enemySlots[2]][0]);
                graphics.drawImage(enemyImages[1], 120 - getSpriteWidth(enemyStats[enemySlots[2]][0]) * 2, 65 + getSpecialOffset(enemyStats[enemySlots[2]][0]), 20);
                if (((actionType == 14) || (actionType == 13) || (actionType == 16)) && actionFrames == 4) {
                    graphics.setClip(125, 80, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], 45, 80, 20);
                } else if (actionType == 14) {
                    if (frameCounter % 2 < 1) {
                        graphics.setClip(125, 90, 34, 20);
                        graphics.drawImage(popupImage, 125, 90 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + secondDamageShown, 142, 96, 2, 1);
                    } else {
                        graphics.setClip(123, 92, 34, 20);
                        graphics.drawImage(popupImage, 123, 92 + (actionType % 2) * -20, 20);
                        drawText(graphics, "" + secondDamageShown, 140, 98, 2, 1);
                    }
                } else if (frameCounter % 2 < 1) {
                    graphics.setClip(125, 90, 34, 20);
                    graphics.drawImage(popupImage, 125, 90 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 142, 96, 2, 1);
                } else {
                    graphics.setClip(123, 92, 34, 20);
                    graphics.drawImage(popupImage, 123, 92 + (actionType % 2) * -20, 20);
                    drawText(graphics, "" + damageShown, 140, 98, 2, 1);
                }
            } else if (enemySlots[3] != 0 || actedFlags[1] || actionFrames != 0 && actionTarget == 4
                    || ((actionType == 5) || (actionType == 6)) && actionFrames > 0 && enemySlots[3] != 0
                    || actionType == 14 && actionFrames <= 6 && actionFrames >= 5 && (enemySlots[3] != 0 || actedFlags[1])
                    || actionType == 13 && actionFrames <= 6 && actionFrames >= 5 && actionTarget == 4) {
                setClipForSprite(120, 65 + getSpecialOffset(enemyStats[enemySlots[2]][0]), enemyStats[enemySlots[2]][0]);
                graphics.drawImage(enemyImages[1], 120, 65 + getSpecialOffset(enemyStats[enemySlots[2]][0]), 20);
                if (actionType == 6 && actionFrames > 0 && actionFrames <= 3) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(120 + randX, 65 + randY, 13, 16);
                        graphics.drawImage(effectImages[0], (120 + randX) - (imageIndex * -13), 65 + randY, 20);
                    }
                }
                if (actionType == 5 && actionFrames > 0 && actionFrames <= 6) {
                    for (int i = 0; i < 3; i++) {
                        int randX = Math.abs(random.nextInt() % 35) + 1;
                        int randY = Math.abs(random.nextInt() % 54) + 1;
                        int imageIndex = Math.abs(random.nextInt() % 3);
                        graphics.setClip(120 + randX, 65 + randY, 13, 16);
                        graphics.drawImage(effectImages[4], (120 + randX) - (imageIndex * -13), 65 + randY, 20);
                    }
                }
                if ((actionType == 14 && actionFrames == 5) || (((actionType == 13) || (actionType == 16)) && (actionFrames == 5 && actionTarget == 4))) {
                    graphics.setClip(125, 80, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], 85, 80, 20);
                }
                if ((actionType == 14 && actionFrames == 6) || (((actionType == 13) || (actionType == 16)) && (actionFrames == 6 && actionTarget == 4))) {
                    graphics.setClip(125, 80, 40, 50);
                    graphics.drawImage(effectImages[actionType - 11], 125, 80, 20);
                }
            }

            // The cursor, status panel and wheel appear only when no animation is running and a
            // hero is waiting for a command.
            if (actionFrames == 0 && (turn == 0 || turn == 1)) {
                // blinking cursor over the selected target
                if (targetIndex == 1) {
                    // targetIndex picks the target: 1 is the first enemy, 3 the third, 2 the
                    // second, 4 the first hero and 5 the second hero. The arrow bobs 2 pixels
                    // every 5 frames.
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(73, 3, 9, 9);
                        graphics.drawImage(cursorImage, 46, 3, 20);
                    } else {
                        graphics.setClip(73, 5, 9, 9);
                        graphics.drawImage(cursorImage, 46, 5, 20);
                    }
                } else if (targetIndex == 3) {
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(110, 28, 9, 9);
                        graphics.drawImage(cursorImage, 83, 28, 20);
                    } else {
                        graphics.setClip(110, 30, 9, 9);
                        graphics.drawImage(cursorImage, 83, 30, 20);
                    }
                } else if (targetIndex == 2) {
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(140, 55, 9, 9);
                        graphics.drawImage(cursorImage, 113, 55, 20);
                    } else {
                        graphics.setClip(140, 57, 9, 9);
                        graphics.drawImage(cursorImage, 113, 57, 20);
                    }
                } else if (targetIndex == 4) {
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(23, 105, 9, 9);
                        graphics.drawImage(cursorImage, -4, 105, 20);
                    } else {
                        graphics.setClip(23, 103, 9, 9);
                        graphics.drawImage(cursorImage, -4, 103, 20);
                    }
                } else if (targetIndex == 5) {
                    if (frameCounter % 10 < 5) {
                        graphics.setClip(62, 127, 9, 9);
                        graphics.drawImage(cursorImage, 35, 127, 20);
                    } else {
                        graphics.setClip(62, 129, 9, 9);
                        graphics.drawImage(cursorImage, 35, 129, 20);
                    }
                }

                int currentTarget;
                // actionFrames is always 0 inside this block, so the second hero's panel shows only
                // when turn is 1 and actor is not 0. The reset below leaves actor
                // at -1 after each finished action.
                if (actor != 0 && (actionFrames != 0 || turn != 0)) {
                    currentTarget = 1;
                    drawText(graphics, "Hallie", 125, 148, 2, 0);
                } else {
                    currentTarget = 0;
                    drawText(graphics, "Maximus", 125, 148, 2, 0);
                }

                graphics.setClip(100, 140, 18, 20);
                graphics.drawImage(portraitImage, 100 - currentTarget * 18, 140, 20);
                drawText(graphics, getStatValue(1 + currentTarget * 10) + "/" + getStatValue(5 + currentTarget * 10), 102, 162, 2, 0);
                graphics.setClip(100, 173, 59, 6);
                graphics.drawImage(iconImage, 100, 173, 20);
                drawText(graphics, getStatValue(2 + currentTarget * 10) + "/" + getStatValue(6 + currentTarget * 10), 102, 181, 2, 0);
                graphics.setClip(100, 193, 59, 5);
                graphics.drawImage(iconImage, 100, 187, 20);

                if (actor != 0 && (actionFrames != 0 || turn != 0)) {
                    graphics.setClip(0, 0, 176, 208);

                    //health
                    graphics.setColor(240, 240, 240);
                    // The bar length is the health percentage, truncated, scaled to 57 pixels, and
                    // white covers the lost part from the right. For example, 30/46 health gives
                    // 65 * 57 / 100 = 37, so white starts at x 138 with width 20.
                    graphics.fillRect(101 + getStatValue(11) * 100 / getStatValue(15) * 57 / 100, 174, 57 - getStatValue(11) * 100 / getStatValue(15) * 57 / 100, 4);

                    //sp
                    graphics.fillRect(101 + getStatValue(12) * 100 / getStatValue(16) * 57 / 100, 194, 57 - getStatValue(12) * 100 / getStatValue(16) * 57 / 100, 3);
                } else {
                    graphics.setClip(0, 0, 176, 208);

                    //health
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(101 + getStatValue(1) * 100 / getStatValue(5) * 57 / 100, 174, 57 - getStatValue(1) * 100 / getStatValue(5) * 57 / 100, 4);

                    // sp
                    graphics.fillRect(101 + getStatValue(2) * 100 / getStatValue(6) * 57 / 100, 194, 57 - getStatValue(2) * 100 / getStatValue(6) * 57 / 100, 3);
                }

                if ((actionFrames == 0) && (turn == 0 || turn == 1)) {
                    // While wheelOffset is below 10, the four command icons move one slot round the
                    // diamond. Direction 0 moves left to bottom, top to left, right to top and
                    // bottom to right; direction 1 moves the other way. Each lands at wheelOffset 10 on
                    // the icon its slot shows at rest. For example, with commandIndex 1 in direction
                    // 0, icon 1 starts at (65,90) and ends at (75,100).
                    if (wheelOffset < 10) {
                        if (wheelDirection == 0) {
                            graphics.setClip(65 + wheelOffset, 90 + wheelOffset, 20, 20);
                            graphics.drawImage(commandIcons, 65 + wheelOffset - (((commandIndex + 3) % 4 + 1) % 4) * 20, 90 + wheelOffset, 20);

                            graphics.setClip(75 - wheelOffset, 80 + wheelOffset, 20, 20);
                            graphics.drawImage(commandIcons, 75 - wheelOffset - (((commandIndex + 2) % 4 + 1) % 4) * 20, 80 + wheelOffset, 20);

                            graphics.setClip(85 - wheelOffset, 90 - wheelOffset, 20, 20);
                            graphics.drawImage(commandIcons, 85 - wheelOffset - (((commandIndex + 1) % 4 + 1) % 4) * 20, 90 - wheelOffset, 20);

                            graphics.setClip(75 + wheelOffset, 100 - wheelOffset, 20, 20);
                            graphics.drawImage(commandIcons, 75 + wheelOffset - (((commandIndex + 0) % 4 + 1) % 4) * 20, 100 - wheelOffset, 20);
                        } else {
                            graphics.setClip(65 + wheelOffset, 90 - wheelOffset, 20, 20);
                            graphics.drawImage(commandIcons, 65 + wheelOffset - (((commandIndex + 3) % 4 + 3) % 4) * 20, 90 - wheelOffset, 20);

                            graphics.setClip(75 + wheelOffset, 80 + wheelOffset, 20, 20);
                            graphics.drawImage(commandIcons, 75 + wheelOffset - (((commandIndex + 2) % 4 + 3) % 4) * 20, 80 + wheelOffset, 20);

                            graphics.setClip(85 - wheelOffset, 90 + wheelOffset, 20, 20);
                            graphics.drawImage(commandIcons, 85 - wheelOffset - (((commandIndex + 1) % 4 + 3) % 4) * 20, 90 + wheelOffset, 20);

                            graphics.setClip(75 - wheelOffset, 100 - wheelOffset, 20, 20);
                            graphics.drawImage(commandIcons, 75 - wheelOffset - (((commandIndex + 0) % 4 + 3) % 4) * 20, 100 - wheelOffset, 20);
                        }
                    } else {

                        // At rest the bottom slot shows icon commandIndex, the right slot
                        // commandIndex+1, the top +2 and the left +3. Each is taken mod 4 as a
                        // 20-pixel column of commandIcons.
                        graphics.setClip(75, 80, 20, 20);
                        graphics.drawImage(commandIcons, 75 - ((commandIndex + 2) % 4) * 20, 80, 20);

                        graphics.setClip(65, 90, 20, 20);
                        graphics.drawImage(commandIcons, 65 - ((commandIndex + 3) % 4) * 20, 90, 20);

                        graphics.setClip(85, 90, 20, 20);
                        graphics.drawImage(commandIcons, 85 - ((commandIndex + 1) % 4) * 20, 90, 20);
                        graphics.setClip(75, 100, 20, 20);
                        graphics.drawImage(commandIcons, 75 - ((commandIndex + 0) % 4) * 20, 100, 20);
                    }

                    // Any commandIndex other than 0, 1 or 2 is labelled Run.
                    if (commandIndex == 0) {
                        drawText(graphics, "Attack", 85, 122, 2, 1);
                    } else if (commandIndex == 1) {
                        drawText(graphics, "Special", 85, 122, 2, 1);
                    } else if (commandIndex == 2) {
                        drawText(graphics, "Item", 85, 122, 2, 1);
                    } else {
                        drawText(graphics, "Run", 85, 122, 2, 1);
                    }
                }
            }

            // Once an animation ends, the action record is cleared, so the next frame draws
            // everyone in the idle or down pose.
            if (actionFrames == 0) {
                actionType = -1;
                actionTarget = -1;
                actor = -1;
                actedFlags[0] = actedFlags[1] = actedFlags[2] = false;
                guardFlags[0] = guardFlags[1] = false;
            }
        } else {
            graphics.setClip(0, 0, 176, 208);
            drawStatusScreen();
            // Phases 1 and 2 draw the skill or item page. inputMode 1 to 3 lays the notice set by
            // handleBattleKey over it.
            if (inputMode >= 1 && inputMode <= 3) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(30, 70, 116, 60);

                graphics.setColor(111, 96, 73);
                graphics.fillRect(31, 71, 114, 58);

                graphics.setColor(189, 169, 140);
                graphics.fillRect(32, 72, 112, 56);

                if (inputMode == 1 || inputMode == 3) {
                    drawText(graphics, "No One Need", 88, 89, 2, 1);
                    drawText(graphics, "To be revive", 88, 102, 2, 1);
                } else {
                    drawText(graphics, "Not Enough Mana", 88, 94, 2, 1);
                }
            }
        }
    }

    /** Draws a menu frame. */
    private static void drawFrame() {
        // Five one-pixel rings, dark to light and back, around a black interior.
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
    private void drawState(int mode) {
        // Modes: 1 exit logos and credits, 2 title and main menu, 3 help or story text, 4 loading,
        // 5 local scores, 6 online scores. Any other mode draws only the frame.
        drawFrame();

        if (mode == 1) {

            // State 20 paints the logos over the frame. The timer then waits 2 seconds and closes
            // the app.
            if (screenState == 20) {
                muteAll();
                // Draw the logos on a white background
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(topLogo, 88, 10, 17);
                // middleLogo is centred vertically on y 104, the middle of the screen.
                graphics.drawImage(middleLogo, 88, 104 - middleLogo.getHeight() / 2, 17);
                graphics.drawImage(bottomLogo, 88, 198, 33);
            }

            // State 20 stops here, and only state 21 draws the credit lines.
            if (screenState != 21) {
                return;
            }

            // Draw developer information
            drawText(graphics, "Developed by:", 87, 84, 2, 1);
            drawText(graphics, "Sample Studio", 87, 104, 2, 1);
            drawText(graphics, "www.studio.example", 87, 119, 2, 1);
        } else if (mode == 2) {
            // Draw the menu background
            if (sceneImage != null) {
                graphics.drawImage(sceneImage, 88, 0, 17);
            }

            // State 11 blinks the prompt, five frames on and five off.
            if (screenState == 11) {
                graphics.setClip(0, 0, 176, 208);

                if (frameCounter % 10 < 5) {
                    // Draw "Press Any Key"
                    drawText(graphics, "Press Any Key", 88, 110, 2, 1);
                }
                return;
            }

            // Draw main menu option
            graphics.setColor(0x000000);
            graphics.fillRect(0, 149, 176, 20);

            // The selected item is drawn in large type in a black strip, with a bobbing cursor at
            // each side.
            drawText(graphics, mainMenuItems[menuSelection], 88, 151, 3, 1);

            // Draw moving triangles
            if (frameCounter % 10 < 5) {
                drawText(graphics, "(Press 5 to enter)", 88, 172, 2, 1);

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
        } else if (mode == 3) {
            // Draw title
            if (screenState == 60) {
                drawText(graphics, "Help", 88, 18, 3, 1);
            } else {
                drawText(graphics, "Story Line", 88, 18, 3, 1);
            }

            // Draw visible text lines
            int endLine = (-scrollOffset / lineSpacing) + visibleLines;
            if (endLine > dialogLines.length) {
                endLine = dialogLines.length;
            }

            int line;
            for (line = -scrollOffset / lineSpacing; line < endLine; line++) {
                // Lines after a blank line are raised by one pixel
                if (line != 0
                        && dialogLines[line - 1].equals("")) {
                    // y = 57 + lineSpacing * line + scrollOffset, so the first visible line
                    // always lands at 57. Example: line 2, offset -24 gives 57 + 24 - 24 = 57.
                    // The line != 0 test keeps the index at line - 1 in range.
                    drawText(graphics, dialogLines[line], 88,
                            57 + lineSpacing * line + scrollOffset - 1, 2, 1);
                } else {
                    drawText(graphics, dialogLines[line], 88,
                            57 + lineSpacing * line + scrollOffset, 2, 1);
                }
            }

            // Draw arrows if scrolling is possible
            if (scrollOffset < 0) {
                graphics.setClip(84, 40, 9, 9);
                graphics.drawImage(cursorImage, 66, 40, 20);
            }
            if (-scrollOffset / lineSpacing + visibleLines - 1
                    < dialogLines.length - 1) {
                graphics.setClip(84, 183, 9, 9);
                graphics.drawImage(cursorImage, 57, 183, 20);
            }
            // Story screen offers "Next" instead of "Back"
            if (screenState != 60) {
                drawText(graphics, "Next", 5, 194, 2, 0);
                return;
            }
        } else if (mode == 5) {
            drawText(graphics, "High Score", 88, 25, 3, 1);

            drawText(graphics, "Highest Score: ", 88, 68, 2, 1);
            drawText(graphics, "" + playerData.scores[0], 88, 88, 2, 1);
            drawText(graphics, "Last Score: ", 88, 113, 2, 1);
            drawText(graphics, "" + playerData.scores[1], 88, 133, 2, 1);

        } else if (mode == 6) {
            // Online high score table, or the error text when the fetch failed
            drawText(graphics, "Top Scores", 88, 25, 3, 1);
            if (showError) {
                // The error text from the score fetch is wrapped over several lines.
                drawWrappedText(errorMessage);
            } else {
                // Rows from 2 on hold name and score pairs; highScoreCount sets how many are
                // drawn, 15 pixels apart.
                for (int i = 0; i < playerData.highScoreCount; i++) {
                    drawText(graphics, messages[2 + i][0], 20, 68 + i * 15, 2, 0);
                    drawText(graphics, messages[2 + i][1], 156, 68 + i * 15, 2, 2);
                }
            }
        } else if (mode == 4) {
            // Loading and connecting screens
            if (screenState == 31) {
                // Shows "Loading" with 0 to 3 dots: (frameCounter % 12) / 3 adds 0 to 3 characters
                // to length - 3, changing every 3 frames. x is fixed from the full text width, so
                // the text does not move as dots appear.
                String loading = "Loading...";
                drawText(graphics, loading.substring(0, loading.length()
                        - 3 + (frameCounter % 12) / 3),
                        88 - measureText(loading, 3) / 2, 104, 3, 0);
            } else if (screenState == 33) {
                String loadString = "Connecting";
                // "Connecting" gains one, two or three dots, cycling every frame.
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

        // Help (mode 3 for state 60), mode 5 and mode 6 end with the Back label.
        drawText(graphics, "Back", 171, 194, 2, 2);
    } // end drawState

    /** Draws wrapped text over multiple lines, followed by the contact e-mail. */
    private void drawWrappedText(String str) {
        // Breaks the text into lines of at most 21 characters at the last space and draws each
        // centred, 11 pixels apart. It then adds the app's email property, split at its last space
        // and, when long, at the '@'.
        int strLength = str.length();
        int yPos = 84; // starting yPos
        Object errImage = null;
        int imgPos = 0;

        String email;
        int emailLength;
        // A missing property gives null, so length() throws and the catch uses an empty email.
        try {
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
                    // lastIndexOf searches backward from startString + 21, so a space at exactly
                    // that position still ends the line there.
                    int spaceLocation = str.lastIndexOf(' ', startString + 21);
                    // A word longer than a line is cut after 21 characters.
                    int lineEnd = spaceLocation < startString ? startString + 21 : spaceLocation;
                    drawText(graphics, str.substring(startString, lineEnd), 88, yPos, 2, 1);
                    // After a word break the scan resumes after the space; after a hard cut it
                    // resumes at the cut.
                    startString = spaceLocation < startString ? lineEnd : spaceLocation + 1;
                } else {
                    drawText(graphics, str.substring(startString), 88, yPos, 2, 1);
                    yPos += 16;

                    // Draw the contact e-mail below the message
                    if (emailLength > 21) {
                        // Don't go off the screen width-wise
                        int splt = email.lastIndexOf(' ');
                        // If the part after the last space is longer than 21 characters, the text
                        // before the space gets its own line and the rest is split at '@'.
                        // Otherwise the email is split once, at its last space.
                        if (emailLength - splt > 21) {
                            if (splt >= 0) drawText(graphics, email.substring(startE, splt), 88, yPos, 2, 1);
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

                    // Ends the loop after the last line; yPos still moves down once more.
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
        // Message screen for state 94: the wrapped error text, or a single centred line when
        // showError is false.
        drawFrame();

        if (showError) {
            drawWrappedText(errorMessage);
        } else {
            drawText(graphics, errorMessage, 88, 95, 2, 1);
        }
    }

    /**
     * Shows a loading screen and runs the request for the given state in a new thread.
     *
     * @param state The state to switch to; 93 first fetches the scores (and ends on 51), 94
     * first sends the invite.
     */
    public final void startRequest(final int state) {
        // Sound 1 plays as the loading screen starts.
        muteAll();
        playSound(1);
        busy = false; // Clear busy flag
        screenState = 30; // Go to loading screen

        // Frees the per-wave images before the next screen loads its own.
        clearWave();
        if (state == 90 || state == 91) {
            screenState = 31;
        } else if (state == 93 || state == 94) {
            screenState = 33;
        }

        // Launch request in new thread
        Thread thread = new Thread() {
            // A field rather than the final parameter, so the score fetch can change the closing
            // state to 51.
            public int code = state;

            public final void run() {
                try {
                    // Check for the request type of the thread
                    // and process the data as necessary
                    if (code == 93) {
                        try {
                            messages = client.fetchScores(
                                    playerData.pendingScore, playerData.highScoreCount);

                            // Check for error message
                            if (messages[0][0].equals("true")) {
                                showError = false;
                                for (int i = 0; i < playerData.highScoreCount; i++) {
                                    // "-" placeholders in the name column are shown as Player.
                                    if (messages[2 + i][0].equals("-")) {
                                        messages[2 + i][0] = "Player";
                                    }
                                }
                                // pendingScore is cleared only after a successful reply, so a failed
                                // fetch sends it again next time.
                                playerData.pendingScore = 0;
                                // Saves the fetched table, keeping the last score from scores[1].
                                playerData.saveHighScore(playerData.scores[1], messages);
                            } else {
                                // Signal that an error message should be displayed
                                showError = true;
                                errorMessage = messages[0][1];
                                messages[1][0] = "0";
                                messages[1][1] = "0";
                            }
                        } catch (Exception e) {
                            showError = true;
                            errorMessage = "Connection error...";
                        }
                        // Ends on the online table screen whether the fetch succeeded or not; showError
                        // decides whether it shows the scores or the error text.
                        code = 51;
                    } else if (code == 94) {
                        try {
                            // The reply's first row holds the flag and a message, which becomes
                            // the text of the message screen, state 94.
                            String[][] reply = client.sendInvite(midlet.phoneNumber, midlet.message);
                            showError = true;
                            errorMessage = reply[0][1];
                            if ("true".equals(reply[0][0])) {
                                showError = false;
                            }
                        } catch (Exception e) {
                            showError = true;
                            errorMessage = "Connection error...";
                        }
                    }

                    // The 50 ms pause and any failure before it fall in the outer catch, so
                    // setState(code) runs in every case.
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
        switch (state) {
            case 11:
                // State 11 is the one-time start: timer, sound, save data, the first images, and
                // the switch from the splash screen to the main screen.
                busy = true;

                if (timer == null) {
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public final void run() {
                            // Increase frame counter and wrap it around
                            if (++frameCounter == 9999) {
                                frameCounter = 0;
                            }

                            // Requests garbage collection every 50 ticks, about every 4 seconds.
                            if (frameCounter % 50 == 0) {
                                System.gc();
                            }

                            // Change animation tick
                            if (frameCounter % 12 == 0) {
                                playTime++;
                            }

                            // Screen-specific updating
                            if (!busy) {
                                switch (screenState) {
                                    case 90:
                                        // A pending stage change is handled on the next tick: the
                                        // position is stored and the level is rebuilt on the
                                        // request thread.
                                        if (stageChanged) {
                                            // Remember player position and restart the level
                                            savedX = player.x;
                                            savedY = player.y;
                                            stageChanged = false;
                                            startRequest(90);
                                            repaint();
                                        } else {
                                            // Move player and repaint
                                            player.updateAndMove();
                                            repaint();
                                            serviceRepaints();
                                        }
                                        break;

                                    case 91:
                                        // The command wheel moves half its distance per tick, so a
                                        // turn takes two ticks.
                                        if (wheelOffset < 10) {
                                            wheelOffset += 5;
                                        }

                                        if (!battleOver) {
                                            if (firstHeroStats[0] == 0 && secondHeroStats[0] == 0) {
                                                battleOver = true;
                                            } else {
                                                // Count the bonus down at a rate that depends on the action
                                                if (actionType == 1 || actionType == 2) {
                                                    if (frameCounter % 6 == 0 && actionFrames > 0) {
                                                        actionFrames -= 1;
                                                    }
                                                } else if (actionType >= 3) {
                                                    if (frameCounter % 3 == 0 && actionFrames > 0) {
                                                        actionFrames -= 1;
                                                    }
                                                }

                                                // Enemy turns run one per 6 ticks once the previous
                                                // animation has finished. Turn 5 or 6 ends the round
                                                // and hands control back to a hero.
                                                if (frameCounter % 6 == 0
                                                        && turn > 1
                                                        && actionFrames == 0) {
                                                    if (turn == 5 || turn == 6) {
                                                        if (turn == 5) {
                                                            turn = 0;
                                                        } else {
                                                            turn = 1;
                                                        }
                                                    } else {
                                                        advanceTurn();
                                                    }
                                                }

                                                // Test for end of battle
                                                if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) {
                                                    battleOver = true;
                                                }

                                                if (secondHeroStats[0] == 0 && firstHeroStats[0] == 0) {
                                                    battleOver = true;
                                                }
                                            }
                                        } else if (actionFrames > 0) {
                                            // Go down from n to 0
                                            actionFrames -= 1;
                                        }

                                        repaint();

                                        break;

                                    case 30:
                                    case 31:
                                    case 33:
                                        // Loading screen
                                        repaint();
                                        serviceRepaints();
                                        break;

                                    case 11:
                                    case 12:
                                        // Repaint only
                                        repaint();
                                        break;

                                    // Sleeps on the timer thread, which holds up every other tick,
                                    // and then ends the app.
                                    case 20:
                                        // Wait for 2 seconds, then exit midlet
                                        try {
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
                soundPlayer = new SoundPlayer();

                // Initialize data container
                playerData = new SaveData();

                // Read the game and user IDs
                String gid = "";
                try {
                    gid = midlet.getAppProperty("gid");
                    String uid = midlet.getAppProperty("uid");
                    playerData = new SaveData(gid, uid);
                } catch (Exception e2) {
                    playerData = new SaveData(gid, "");
                }
                // Load images
                try {
                    // On a fresh run this first lookup reads all of d.dat. The 2-second sleep
                    // keeps the splash screen up before the display switches.
                    sceneImage = getImageByCode(34582);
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
                if (screenState != 11) {
                    // The menu sound starts unless coming from the title, where state 11 has
                    // already played it.
                    playSound(0);
                }
                // playerStats[18] is the stored progress, so 0 means there is no saved game and
                // the cursor starts on New Game.
                playerData.loadGameData();

                // Choose the initially selected menu item
                if (playerData.playerStats[18] == 0) {
                    menuSelection = 1;
                } else {
                    menuSelection = 0;
                }

                // Load menu images
                try {
                    sceneImage = getImageByCode(34582);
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
                        if (topLogo == null) {
                            topLogo = getImageByCode(57465);
                        }

                        if (middleLogo == null) {
                            middleLogo = getImageByCode(56694);
                        }

                        if (bottomLogo == null) {
                            bottomLogo = getImageByCode(55852);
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
                // resetGame builds the enemy wave and loads the battle images; sound 8 then
                // starts.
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
        screenState = state;
        repaint();
        serviceRepaints();

        System.gc();
    }

    /** Receives key events and relays them according to the current screen. */
    public final void keyPressed(int keyCode) {
        // States 20, 30, 31 and 33, and any unlisted state, ignore keys.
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

            // Local score screen: the right soft key leaves, and Fire or 5 fetches the online
            // table.
            case 50:
                int action = 0;
                try {
                    // getGameAction may throw for some key codes, so the action defaults to 0.
                    action = getGameAction(keyCode);
                } catch (Exception e1) {
                }

                // Replace a shown message with the stored high scores
                if (showError) {
                    showError = false;
                    messages = playerData.highScores;
                    repaint();
                }

                // Return to the main menu on the right soft key
                if (keyCode == -7) {
                    startRequest(12);
                } else if (action == FIRE || keyCode == KEY_NUM5) {
                    // Fire or 5 submits the pending score and fetches the online table
                    startRequest(93);
                }
                break;

            case 51:
                // Exit on back command
                if (keyCode == -7) {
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
                    handleMapKey(keyCode, 3);
                } else if (inputMode == 1 || inputMode == 2) {
                    // In menu
                    handleGameMenuKey(keyCode);
                }
                break;

            case 91:
                handleBattleKey(keyCode);
                break;

            // Any key leaves the message screen and returns to the main menu.
            case 94:
                showError = false;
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
            // Repeats reach only map movement, as event type 1, which moves by repeatStep.
            if (inputMode == 0) {
                handleMapKey(keyCode, 1);
            }
        }
    }

    /** Receives key release events. */
    public final void keyReleased(int keyCode) {
        // Relay key release events
        if (screenState == 90) {
            // Releases go to handleMapKey as event type 2, which sets moveRequested on the player.
            if (inputMode == 0) {
                handleMapKey(keyCode, 2);
            }
        }
    }

    /**
     * Battle input. Phase 0 turns the command wheel or moves the target cursor and confirms
     * attacks, skills and items; phases 1 and 2 browse the skill and item lists. Each finished
     * action sets actionType, actor, actionTarget and actionFrames for drawField and passes the
     * turn on.
     */
    private void handleBattleKey(int key) {
        // Keys are ignored while actionFrames is non-zero, and every action sets it to 4 or 8. Keys
        // are also ignored while wheelOffset is below 10. Moving the command cursor sets wheelOffset to 0, so
        // after that move keys do nothing until wheelOffset is 10 or more again.
        if (battleOver || wheelOffset < 10 || actionFrames != 0) return;
        int action = getGameAction(key);

        if (phase == 0) {
            // Only turn 0 and 1 take commands here.
            if (turn != 0 && turn != 1) return;

            // Back from target
            if (key == -7) {
                // The right soft key leaves target mode back to the command wheel and drops any
                // pending skill.
                if (targetIndex >= 1 && targetIndex <= 5) {
                    targetIndex = 0;
                    pendingSkill = 0;
                }
            } // Navigate LEFT
            else if (action == Canvas.LEFT || key == KEY_NUM4) {
                wheelDirection = 0;
                if (targetIndex == 0) wheelOffset = 0;

                // On the wheel, Left lowers commandIndex and wraps 0 to 3. After a wrap it returns
                // at once; otherwise the next test returns because targetIndex is 0.
                if (targetIndex == 0 && --commandIndex < 0) {
                    commandIndex = 3;
                    return;
                }
                if (targetIndex == 0 || targetIndex == 4 || targetIndex == 5) {
                    // Targets 4 and 5 are the two party members. Target 4 reads firstHeroStats and
                    // target 5 reads secondHeroStats. Left and Right swap between them only when both
                    // have a non-zero index 0.
                    if ((targetIndex == 4 || targetIndex == 5) && secondHeroStats[0] != 0 && firstHeroStats[0] != 0) {
                        targetIndex = (targetIndex == 4) ? 5 : 4;
                    }
                    return;
                }
                // cycle through the enemies that are still alive
                do {
                    switch (targetIndex) {
                        case 1:
                            targetIndex = 2;
                            break;
                        case 2:
                            targetIndex = 3;
                            break;
                        case 3:
                            targetIndex = 1;
                            break;
                    }
                } while (enemySlots[targetIndex * 2 - 1] <= 0);
            } // Navigate RIGHT
            else if (action == Canvas.RIGHT || key == KEY_NUM6) {
                wheelDirection = 1;
                if (targetIndex == 0) wheelOffset = 0;

                if (targetIndex == 0 && ++commandIndex > 3) {
                    commandIndex = 0;
                    return;
                }
                if (targetIndex == 0 || targetIndex == 4 || targetIndex == 5) {
                    if ((targetIndex == 4 || targetIndex == 5) && secondHeroStats[0] != 0 && firstHeroStats[0] != 0) {
                        targetIndex = (targetIndex == 4) ? 5 : 4;
                    }
                    return;
                }
                // Right cycles the other way: 1, 3, 2.
                do {
                    switch (targetIndex) {
                        case 1:
                            targetIndex = 3;
                            break;
                        case 2:
                            targetIndex = 1;
                            break;
                        case 3:
                            targetIndex = 2;
                            break;
                    }
                } while (enemySlots[targetIndex * 2 - 1] <= 0) ;
            } // FIRE button
            else if (action == Canvas.FIRE || key == KEY_NUM5 || key == -6) {
                // Command menu: attack, skill, item, escape
                if (targetIndex == 0) {
                    if (commandIndex == 0 && targetIndex == 0) {
                        // Attack starts on the first living enemy in slot order.
                        if (enemySlots[1] != 0) targetIndex = 1;
                        else if (enemySlots[3] != 0) targetIndex = 2;
                        else if (enemySlots[5] != 0) targetIndex = 3;
                    } else if (commandIndex == 1) {
                        // Special opens the skill list for the hero whose turn it is and loads
                        // that hero's descriptions.
                        cursorIndex = 0;

                        phase = 1;
                        activeCharacter = turn + 1;
                        if (turn == 0) loadDialogue(1);
                        else loadDialogue(2);

                    } else if (commandIndex == 2) {
                        // Item opens the list of owned items, and listLength becomes their count.
                        listLength = countUnlocked();

                        cursorIndex = 0;
                        loadDialogue(3);

                        phase = 2;
                        activeCharacter = turn + 1;
                        inputMode = 0;
                    } else if (commandIndex == 3) {
                        // Run: cursorIndex is reused as a roll from 1 to 10. In random battles
                        // (type 2) a roll of 5 or less ends the battle; otherwise the hero loses
                        // the turn.
                        cursorIndex = Math.abs(random.nextInt() % 10) + 1;
                        if (cursorIndex <= 5 && battleType == 2) {
                            battleOver = true;
                            return;
                        }
                        // advance to next alive
                        if (secondHeroStats[0] != 0 && turn == 0) {
                            turn = 1;
                            targetIndex = 0;
                        } else if (secondHeroStats[0] != 0 && turn == 0) {
                            turn = 1;
                            targetIndex = 0;
                        } else {
                            turn = 2;
                            targetIndex = 0;
                            if (enemySlots[1] == 0) turn = (enemySlots[3] != 0) ? 3 : 4;
                        }
                    }
                } // ATTACK/TARGET selected (enemy index 1..3 → slot computed via *2-2)
                else if (targetIndex >= 1 && targetIndex <= 3) {
                    // A pendingSkill of 13 or more is a skill picked in the skill menu that
                    // still waits for its target. A value of 0 means a plain Fight. pendingCaster
                    // holds the caster's turn from that pick.
                    if (pendingSkill >= 13) {
                        // skill chosen in the skill menu, applied to the selected enemy
                        actor = pendingCaster;
                        actionType = pendingSkill;
                        pendingCaster = 0;
                        pendingSkill = 0;
                        int dmg = 0;
                        if (actionType == 13) {
                            // Each enemy uses a pair in enemySlots. For target n, index n*2-2 is
                            // the row into enemyStats and index n*2-1 is its remaining HP.
                            // Column 3 of that row is subtracted. Example: stat 40 and column
                            // value 15 give 2*40-15 = 65, or 32 while weakenedHits is running.
                            dmg = getStatValue(7) * 2 - enemyStats[enemySlots[targetIndex * 2 - 2]][3];
                            if (weakenedHits != 0) {
                                dmg /= 2;
                                weakenedHits--;
                            }
                            if (dmg < 1) dmg = 1;
                            enemySlots[targetIndex * 2 - 1] -= dmg;
                            if (enemySlots[targetIndex * 2 - 1] < 0) enemySlots[targetIndex * 2 - 1] = 0;
                        } else if (actionType == 16) {
                            dmg = getStatValue(7) - enemyStats[enemySlots[targetIndex * 2 - 2]][3];
                            if (weakenedHits != 0) {
                                dmg /= 2;
                                weakenedHits--;
                            }
                            if (dmg < 1) dmg = 1;
                            enemySlots[targetIndex * 2 - 1] -= dmg;
                            if (enemySlots[targetIndex * 2 - 1] < 0) enemySlots[targetIndex * 2 - 1] = 0;
                            // Skill 16 also adds the damage it dealt to firstHeroStats[0], capped at
                            // getStatValue(5).
                            firstHeroStats[0] += dmg;
                            if (firstHeroStats[0] > getStatValue(5)) firstHeroStats[0] = getStatValue(5);
                        }
                        damageShown = dmg;
                        // actionTarget 3 to 5 marks an enemy target (targetIndex + 2), and 1 to 2
                        // marks a party target (targetIndex - 3).
                        actionTarget = targetIndex + 2;
                        // Skills animate for 8 frames and plain hits for 4.
                        actionFrames = 8;

                        muteAll();
                        playSound(5);

                        // battle ends once all enemies are down
                        if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) battleOver = true;

                        // This turn hand-off repeats after every action. Member 0 passes to member
                        // 1 only while secondHeroStats[0] is non-zero. Otherwise turn becomes 2,
                        // or 3 or 4 when the HP at index 1 (and then index 3) is 0.
                        if (secondHeroStats[0] != 0 && turn == 0) {
                            turn = 1;
                            targetIndex = 0;
                        } else {
                            turn = 2;
                            targetIndex = 0;
                            if (enemySlots[1] == 0) {
                                turn = (enemySlots[3] != 0) ? 3 : 4;
                            }

                        }
                    } else {
                        // Fight
                        int dmg = 0;
                        // dmgType 1 is a plain hit and 2 a critical. A roll of 9 or 10 out of 10
                        // adds half the attack value: attack 30 against column 3 value 5 gives 25,
                        // or 40 as a critical.
                        int dmgType = 1;

                        if (Math.abs(random.nextInt() % 10) + 1 > 8) {
                            // critical
                            dmgType = 2;
                            dmg = (turn == 0 ? getStatValue(7) : getStatValue(17)) + (turn == 0 ? getStatValue(7) : getStatValue(17)) / 2
                                    - enemyStats[enemySlots[targetIndex * 2 - 2]][3];
                        } else {
                            dmg = (turn == 0 ? getStatValue(7) : getStatValue(17)) - enemyStats[enemySlots[targetIndex * 2 - 2]][3];
                        }
                        actionType = dmgType;
                        // weakenedHits halves the damage and counts down by one per hit. The floor
                        // of 1 is applied after halving, so a hit always does at least 1.
                        if (weakenedHits != 0) {
                            dmg /= 2;
                            weakenedHits--;
                        }
                        if (dmg < 1) dmg = 1;
                        enemySlots[targetIndex * 2 - 1] -= dmg;
                        if (enemySlots[targetIndex * 2 - 1] < 0) enemySlots[targetIndex * 2 - 1] = 0;

                        if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) battleOver = true;

                        // actor records the hero who attacked, so drawField shows that sprite
                        // acting.
                        actor = turn;
                        actionTarget = targetIndex + 2;
                        actionFrames = 4;
                        damageShown = dmg;

                        muteAll();
                        playSound(3);

                        if (secondHeroStats[0] != 0 && turn == 0) {
                            turn = 1;
                            targetIndex = 0;
                        } else {
                            turn = 2;
                            targetIndex = 0;
                            if (enemySlots[1] == 0) {
                                turn = (enemySlots[3] != 0) ? 3 : 4;
                            }
                        }
                    }
                } else {
                    // Target is a party member
                    if (pendingSkill >= 13) {
                        actor = pendingCaster;
                        actionType = pendingSkill;
                        pendingCaster = 0;
                        pendingSkill = 0;
                        if (actionType == 15) {
                            if (targetIndex == 4) damageDealt = 3;
                            else healAmount = 3;
                        } else {
                            if (targetIndex == 4) {
                                firstHeroStats[0] += 20 * getStatValue(5) / 100;
                                if (firstHeroStats[0] > getStatValue(5)) firstHeroStats[0] = getStatValue(5);
                            } else {
                                secondHeroStats[0] += 20 * getStatValue(15) / 100;
                                if (secondHeroStats[0] > getStatValue(15)) secondHeroStats[0] = getStatValue(15);
                            }
                        }
                        actionTarget = targetIndex - 3;
                        actionFrames = 8;

                        if (secondHeroStats[0] != 0 && turn == 0) {
                            turn = 1;
                            targetIndex = 0;
                        } else {
                            turn = 2;
                            targetIndex = 0;
                            if (enemySlots[1] == 0) {
                                turn = (enemySlots[3] != 0) ? 3 : 4;
                            }
                        }

                        muteAll();
                        playSound(5);
                    } else {
                        // Use the selected item
                        int slot = findUnlockedSlot(cursorIndex);
                        if (slot < 6) {
                            int amt = 0;
                            boolean hp = true;
                            if (slot == 0 || slot == 3) amt = 100;
                            if (slot == 1 || slot == 4) amt = 500;
                            if (slot == 2 || slot == 5) amt = 1000;
                            if (slot > 2) hp = false;

                            if (targetIndex == 4) {
                                if (hp) {
                                    firstHeroStats[0] += amt;
                                    if (firstHeroStats[0] > getStatValue(5)) firstHeroStats[0] = getStatValue(5);
                                } else {
                                    firstHeroStats[1] += amt;
                                    if (firstHeroStats[1] > getStatValue(6)) firstHeroStats[1] = getStatValue(6);
                                }
                            } else {
                                if (hp) {
                                    secondHeroStats[0] += amt;
                                    if (secondHeroStats[0] > getStatValue(15)) secondHeroStats[0] = getStatValue(15);
                                } else {
                                    secondHeroStats[1] += amt;
                                    if (secondHeroStats[1] > getStatValue(16)) secondHeroStats[1] = getStatValue(16);
                                }
                            }
                            itemCounts[slot]--;
                        } else if (slot == 6) {
                            if (targetIndex == 4) {
                                firstHeroStats[0] = getStatValue(5);
                                firstHeroStats[1] = getStatValue(6);
                            } else {
                                secondHeroStats[0] = getStatValue(15);
                                secondHeroStats[1] = getStatValue(16);
                            }
                            itemCounts[slot]--;
                        }
                        // listLength is counted again, since a slot may have just reached 0.
                        listLength = countUnlocked();
                        actionFrames = 8;
                        actionType = 20;
                        // actionTarget must be taken from targetIndex before the target is cleared
                        // below. Target 4 gives 1 and target 5 gives 2.
                        actionTarget = targetIndex - 3;

                        // clear target
                        targetIndex = 0;
                        if (secondHeroStats[0] != 0 && turn == 0) {
                            turn = 1;
                            targetIndex = 0;
                        } else {
                            turn = 2;
                            targetIndex = 0;
                            if (enemySlots[1] == 0) {
                                turn = (enemySlots[3] != 0) ? 3 : 4;
                            }
                        }

                        muteAll();
                        playSound(5);
                    }
                }
            }
        } // Skill menu
        else if (phase == 1) {
            // Any key first clears a mana or revive notice.
            if (inputMode == 2 || inputMode == 3) {
                inputMode = 0;
                return;
            }
            if (action == Canvas.UP || key == KEY_NUM2) {
                // The first member's skills need progress above 4, and the second member's need
                // secondHeroStats[3] above 10. Otherwise Up, Down and Fire do nothing.
                if (((secondHeroStats[3] > 10) && activeCharacter == 2) || (progress > 4 && activeCharacter == 1)) {
                    if (--cursorIndex < 0) {
                        if (activeCharacter == 1) {
                            // clamp to available entries
                            if (progress <= 30 || progress >= 45) {
                                if (progress == 30) cursorIndex = 1;
                                else if (progress < 30) cursorIndex = 0;
                                else cursorIndex = 3;
                            } else cursorIndex = 2;
                        } else {
                            // The second member gets a second entry once secondHeroStats[3] exceeds 35.
                            if (secondHeroStats[3] > 35) cursorIndex = 1;
                            else cursorIndex = 0;
                        }
                    }
                }
            } else if (action == Canvas.DOWN || key == KEY_NUM8) {
                if (((secondHeroStats[3] > 10) && activeCharacter == 2) || (progress > 4 && activeCharacter == 1)) {
                    if (activeCharacter == 1) {
                        // Down wraps to 0 after the last unlocked entry, using the same
                        // thresholds.
                        if (++cursorIndex > 3) {
                            cursorIndex = 0;
                            return;
                        }
                        if (cursorIndex > 2 && progress < 45) {
                            cursorIndex = 0;
                            return;
                        }
                        if (cursorIndex > 1 && progress <= 30) {
                            cursorIndex = 0;
                            return;
                        }
                        if (cursorIndex > 0 && progress <= 29) {
                            cursorIndex = 0;
                            return;
                        }
                    } else {
                        if (secondHeroStats[3] > 35) {
                            if (++cursorIndex > 1) {
                                cursorIndex = 0;
                                return;
                            }
                        }
                    }
                }
            } else if (action == Canvas.FIRE || key == KEY_NUM5 || key == -6) {
                if (((secondHeroStats[3] > 10) && activeCharacter == 2) || (progress > 4 && activeCharacter == 1)) {
                    if (activeCharacter == 1) {
                        if (cursorIndex == 0) {
                            // The cost leaves firstHeroStats[1] when the skill is picked, before any
                            // target is confirmed: 70, 100, 130 or 160 by entry.
                            if (firstHeroStats[1] >= 70) {
                                pendingSkill = 13;
                                pendingCaster = turn;
                                // Bone Crusher targets the first living enemy by default. The
                                // skill takes effect when the target is confirmed in phase 0.
                                targetIndex = (enemySlots[1] != 0) ? 1 : (enemySlots[3] != 0) ? 2 : (enemySlots[5] != 0) ? 3 : targetIndex;
                                firstHeroStats[1] -= 70;
                            } else inputMode = 2;
                        } else if (cursorIndex == 1) {
                            if (firstHeroStats[1] >= 100) {
                                int dmg = 0;
                                // enemiesInBattle bounds this loop and must not exceed 3, the length of
                                // actedFlags. Enemies already at 0 take no damage and are not
                                // flagged. The hits land in damageShown, secondDamageShown and thirdDamageShown
                                // in that order.
                                for (int i = 0; i < enemiesInBattle; i++) {
                                    // (i + 1) * 2 - 2 is 2i, the enemy's row index in enemySlots.
                                    dmg = (turn == 0 ? getStatValue(7) : getStatValue(17)) - enemyStats[enemySlots[(i + 1) * 2 - 2]][3];
                                    if (weakenedHits != 0) {
                                        dmg /= 2;
                                        weakenedHits--;
                                    }
                                    if (dmg < 1) dmg = 1;
                                    if (enemySlots[(i + 1) * 2 - 1] != 0) {
                                        enemySlots[(i + 1) * 2 - 1] -= dmg;
                                        actedFlags[i] = true;
                                    }
                                    if (enemySlots[(i + 1) * 2 - 1] < 0) enemySlots[(i + 1) * 2 - 1] = 0;
                                    if (i == 0) damageShown = dmg;
                                    else if (i == 1) secondDamageShown = dmg;
                                    else thirdDamageShown = dmg;
                                }
                                if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) battleOver = true;
                                actionType = 14;
                                actor = turn;
                                actionFrames = 8;

                                muteAll();
                                playSound(3);

                                if (secondHeroStats[0] != 0 && turn == 0) {
                                    turn = 1;
                                    targetIndex = 0;
                                } else {
                                    turn = 2;
                                    targetIndex = 0;
                                    if (enemySlots[1] == 0) turn = (enemySlots[3] != 0) ? 3 : 4;
                                }
                                firstHeroStats[1] -= 100;
                            } else inputMode = 2;
                        } else if (cursorIndex == 2) {
                            if (firstHeroStats[1] >= 130) {
                                // Skill 15 targets the first hero by default, or the second when
                                // the first is down.
                                pendingSkill = 15;
                                pendingCaster = turn;
                                targetIndex = (firstHeroStats[0] != 0) ? 4 : 5;
                                firstHeroStats[1] -= 130;
                            } else inputMode = 2;
                        } else {
                            if (firstHeroStats[1] >= 160) {
                                pendingSkill = 16;
                                pendingCaster = turn;
                                targetIndex = (enemySlots[1] != 0) ? 1 : (enemySlots[3] != 0) ? 2 : (enemySlots[5] != 0) ? 3 : targetIndex;
                                firstHeroStats[1] -= 160;
                            } else inputMode = 2;
                        }
                        // With a notice set, the skill list stays open; the next key clears the
                        // notice.
                        if (inputMode == 2) return;
                    } else {
                        if (cursorIndex == 0) {
                            // The second member's skill costs come out of secondHeroStats[1].
                            if (secondHeroStats[1] >= 150) {
                                // Skill 17 waits for a target and chooses its default the same way
                                // as skill 15.
                                pendingSkill = 17;
                                pendingCaster = turn;
                                targetIndex = (firstHeroStats[0] != 0) ? 4 : 5;
                                secondHeroStats[1] -= 150;
                            } else inputMode = 2;
                        } else {
                            // This entry acts at once with no target, and only when firstHeroStats[0]
                            // is 0. If firstHeroStats[0] is not 0, the notice is inputMode 3 rather
                            // than 2.
                            if (secondHeroStats[1] >= 1000 && firstHeroStats[0] == 0) {
                                actionType = 18;
                                actor = turn;
                                actionFrames = 8;

                                if (secondHeroStats[0] != 0 && turn == 0) {
                                    turn = 1;
                                    targetIndex = 0;
                                } else {
                                    turn = 2;
                                    targetIndex = 0;
                                    if (enemySlots[1] == 0) turn = (enemySlots[3] != 0) ? 3 : 4;
                                }
                                secondHeroStats[1] -= 1000;

                                muteAll();
                                playSound(5);
                            } else {
                                inputMode = (firstHeroStats[0] != 0) ? 3 : 2;
                            }
                        }
                        if (inputMode == 2 || inputMode == 3) return;
                    }
                    // A picked skill returns to phase 0, where the cursor on targetIndex waits for
                    // confirmation. The area skill and the revive skill have already acted.
                    phase = 0;
                }
            } else if (key == -7) {
                phase = 0;
            }
        } // Item menu
        else if (phase == 2) {
            // A nothing-to-revive notice is cleared by the next key.
            if (inputMode == 1) {
                inputMode = 0;
                return;
            }
            if (action == Canvas.UP || key == KEY_NUM2) {
                // listLength is the number of listed items, and Up and Down wrap within it.
                if (--cursorIndex < 0) cursorIndex = listLength - 1;
            } else if (action == Canvas.DOWN || key == KEY_NUM8) {
                if (++cursorIndex > listLength - 1) cursorIndex = 0;
            }
            if (action == Canvas.LEFT || key == KEY_NUM4) {
                // Left from the right column goes back to the top two rows. Right from rows 1 to 6
                // goes to row 8 when 9 items are listed, and to row 7 whenever 8 are.
                if (cursorIndex == 7) cursorIndex = 0;
                else if (cursorIndex == 8) cursorIndex = 1;
            } else if (action == Canvas.RIGHT || key == KEY_NUM6) {
                if (cursorIndex > 0 && cursorIndex < 7 && listLength == 9) cursorIndex = 8;
                else if (listLength == 8) cursorIndex = 7;
            } else if (action == Canvas.FIRE || key == KEY_NUM5 || key == -6) {
                // With nothing owned, Fire does nothing.
                if (listLength <= 0) return;
                int slot = findUnlockedSlot(cursorIndex);
                // Slots other than 7 and 8 need a target. The cursor moves to member 4 (member 5
                // when firstHeroStats[0] is 0), and the item is spent on confirm.
                if (slot < 7 || slot > 8) {
                    targetIndex = (firstHeroStats[0] != 0) ? 4 : 5;
                    phase = 0;
                } else {
                    // Slots 7 and 8 apply at once only if getStatValue(1) or getStatValue(11) is
                    // 0. If both are non-zero, inputMode 1 shows a notice and the item stays.
                    // actionTarget 1 or 2 records which of the two was 0.
                    if (getStatValue(1) != 0 && getStatValue(11) != 0) {
                        inputMode = 1;
                    } else {
                        // A revive is spent at once on a downed hero, the first hero first.
                        // drawField applies the health on animation frame 1, using subMode 1 for
                        // Revive or 2 for Full Revive.
                        itemCounts[slot]--;
                        phase = 0;
                        actionFrames = 8;
                        actionType = 21;
                        actionTarget = (getStatValue(1) == 0) ? 1 : 2;
                        subMode = (slot == 7) ? 1 : 2;

                        if (secondHeroStats[0] != 0 && turn == 0) {
                            turn = 1;
                            targetIndex = 0;
                        } else {
                            turn = 2;
                            targetIndex = 0;
                            if (enemySlots[1] == 0) turn = (enemySlots[3] != 0) ? 3 : 4;
                        }
                    }
                }
            } else if (key == -7) {
                phase = 0;
            }
        }
    }

    /**
     * Map input, where eventType is 3 for a press, 1 for a repeat and 2 for a release. A press
     * handles the soft keys, dialog choices and stage 5 warps. Fire on an open dialog confirms it
     * and may start a battle, and the direction keys move the player unless an encounter starts.
     */
    private void handleMapKey(int keyCode, int eventType) {
        if (!battleOver) {
            if (frameCounter < 0) {
                return;
            }

            int gameAction = this.getGameAction(keyCode);
            // facing keeps the frame from before this key, so the walk frame resets only when the
            // direction changes.
            int facing = player.frame;
            if (eventType == 3) {
                // The left soft key opens the in-game menu when no dialog is up.
                if (keyCode == -6 && !dialogHasChoice && !dialogOpen) {
                    inputMode = 1;
                    subMode = 0;
                    menuSelection = 0;
                    repaint();
                    serviceRepaints();
                } else if (keyCode == -7 && (!dialogOpen || dialogHasChoice)) {
                    dialogHasChoice = false;
                    dialogOpen = false;
                    needsRedraw = true;
                    delayTicks = 2;
                    repaint();
                    serviceRepaints();
                } else if (keyCode == -6 && dialogHasChoice) {
                    // Ok on a trader's dialog opens the shop on the buy tab. On an inn keeper's it
                    // opens the in-game menu, where dialogHasChoice stays true so Save works. The
                    // == tests match because loadDialogue stores these same literals.
                    if (dialogLines[0] == "Shady Dealer" || dialogLines[0] == "Lost Trader") {
                        menuSelection = 0;
                        cursorIndex = 0;
                        listLength = 9;
                        subMode = 20;
                        inputMode = 2;
                        this.returnedToMenu = true;
                        repaint();
                        serviceRepaints();
                    } else if (dialogLines[0] == "Gweneya" || dialogLines[0] == "Kelnath" || dialogLines[0] == "Nathaniel" || dialogLines[0] == "Rochan") {
                        inputMode = 1;
                        subMode = 0;
                        menuSelection = 0;
                        this.returnedToMenu = true;
                        repaint();
                        serviceRepaints();
                    }
                }

                // A press of 5 or Fire moves the player only when they stand
                // exactly on a listed entry point.
                if ((keyCode == '5' || gameAction == FIRE) && !dialogOpen && stage == 5) {
                    // warp points of stage 5: each entry position leads to a fixed exit position
                    if (player.x == 16 && player.y == 438) {
                        player.x = 112;
                        player.y = 150;
                    } else if (player.x == 128 && player.y == 358) {
                        player.x = 304;
                        player.y = 278;
                    } else if (player.x == 16 && player.y == 214) {
                        player.x = 304;
                        player.y = 86;
                    } else if (player.x == 16 && player.y == 102) {
                        player.x = 448;
                        player.y = 70;
                    } else if (player.x == 80 && player.y == 182) {
                        player.x = 240;
                        player.y = 310;
                    } else if (player.x == 112 && player.y == 150) {
                        player.x = 256;
                        player.y = 134;
                    } else if (player.x == 208 && player.y == 198) {
                        player.x = 96;
                        player.y = 38;
                    } else if (player.x == 192 && player.y == 102) {
                        player.x = 368;
                        player.y = 166;
                    } else if (player.x == 320 && player.y == 438) {
                        player.x = 384;
                        player.y = 310;
                    } else if (player.x == 352 && player.y == 422) {
                        player.x = 448;
                        player.y = 246;
                    } else if (player.x == 240 && player.y == 310) {
                        player.x = 80;
                        player.y = 182;
                    } else if (player.x == 304 && player.y == 278) {
                        player.x = 176;
                        player.y = 342;
                    } else if (player.x == 320 && player.y == 246) {
                        player.x = 384;
                        player.y = 358;
                    } else if (player.x == 384 && player.y == 310) {
                        player.x = 320;
                        player.y = 438;
                    } else if (player.x == 416 && player.y == 214) {
                        player.x = 16;
                        player.y = 102;
                    } else if (player.x == 384 && player.y == 358) {
                        player.x = 128;
                        player.y = 358;
                    } else if (player.x == 448 && player.y == 246) {
                        player.x = 16;
                        player.y = 214;
                    } else if (player.x == 368 && player.y == 166) {
                        player.x = 320;
                        player.y = 246;
                    } else if (player.x == 448 && player.y == 166) {
                        player.x = 352;
                        player.y = 422;
                    } else if (player.x == 448 && player.y == 70) {
                        player.x = 240;
                        player.y = 22;
                    } else if (player.x == 336 && player.y == 38) {
                        player.x = 256;
                        player.y = 166;
                    } else if (player.x == 304 && player.y == 86) {
                        player.x = 448;
                        player.y = 166;
                    } else if (player.x == 240 && player.y == 22) {
                        player.x = 192;
                        player.y = 102;
                    } else if (player.x == 96 && player.y == 38) {
                        player.x = 16;
                        player.y = 438;
                    } else if (player.x == 176 && player.y == 342) {
                        player.x = 448;
                        player.y = 166;
                    } else if (player.x == 256 && player.y == 166) {
                        player.x = 336;
                        player.y = 38;
                    } else if (player.x == 256 && player.y == 134) {
                        player.x = 416;
                        player.y = 214;
                    }

                    needsRedraw = true;
                    delayTicks = 2;
                    repaint();
                    serviceRepaints();
                }
            }

            // Fire on a dialog without a choice confirms it. Boss names start battleType 1,
            // Beastmen and Gargoyle Stone type 3, the two-space speaker type 4; Dallewen opens a
            // path at progress 28, and the five-space speaker rewinds the save.
            if ((keyCode == -6 || gameAction == FIRE || keyCode == '5') && !dialogHasChoice && dialogOpen) {
                if (eventType == 3) {
                    if (dialogLines[0] != "Dread Lord" && dialogLines[0] != "Draka" && dialogLines[0] != "Cazaf" && dialogLines[0] != "Mabgul" && dialogLines[0] != "Xylus") {
                        // The two-space speaker comes from handleTile on the stage 3 flower when
                        // eventStates[2] is 2.
                        if (dialogLines[0] == "  " || dialogLines[0] == "Beastmen" || dialogLines[0] == "Gargoyle Stone") {
                            if (dialogLines[0] == "  ") {
                                battleType = 4;
                            } else {
                                battleType = 3;
                            }

                            savedX = player.x;
                            savedY = player.y;
                            actionPending = true;
                            if (stage == 7) {
                                // keep a copy of selected stage 7 tiles
                                capturedTiles[0] = tileMap.tileIds[23][24];
                                capturedTiles[1] = tileMap.tileIds[26][26];
                                capturedTiles[2] = tileMap.tileIds[20][18];
                                capturedTiles[3] = tileMap.tileIds[12][19];
                                capturedTiles[4] = tileMap.tileIds[23][28];
                                capturedTiles[5] = tileMap.tileIds[17][15];
                                capturedTiles[6] = tileMap.tileIds[12][11];
                                capturedTiles[7] = tileMap.tileIds[13][4];
                                capturedTiles[8] = tileMap.tileIds[12][15];
                                capturedTiles[9] = tileMap.tileIds[5][27];
                            }

                            this.startRequest(91);
                        } else if (dialogLines[0] == "Dallewen") {
                            if (progress == 28) {
                                ++progress;
                                tileMap.tileIds[5][1] = 0;
                            }
                        } else if (dialogLines[0] == "     ") {
                            // The five-space speaker comes from stage 6 tile 6. Confirming it
                            // saves progress 31 and continues from that save, which rebuilds the
                            // monastery switches from progress 31.
                            SaveData.deleteDatabase();
                            progress = 31;
                            SaveData.saveGameData(firstHeroStats, secondHeroStats, itemCounts, gold, progress, stage, eventStates, playTime);
                            progress = -1;
                            this.startRequest(90);
                        }
                    } else {
                        battleType = 1;
                        savedX = player.x;
                        savedY = player.y;
                        actionPending = true;
                        if (stage == 7) {
                            capturedTiles[0] = tileMap.tileIds[23][24];
                            capturedTiles[1] = tileMap.tileIds[26][26];
                            capturedTiles[2] = tileMap.tileIds[20][18];
                            capturedTiles[3] = tileMap.tileIds[12][19];
                            capturedTiles[4] = tileMap.tileIds[23][28];
                            capturedTiles[5] = tileMap.tileIds[17][15];
                            capturedTiles[6] = tileMap.tileIds[12][11];
                            capturedTiles[7] = tileMap.tileIds[13][4];
                            capturedTiles[8] = tileMap.tileIds[12][15];
                            capturedTiles[9] = tileMap.tileIds[5][27];
                        }

                        this.startRequest(91);
                    }

                    // The dialog closes whether or not a battle starts.
                    dialogHasChoice = false;
                    dialogOpen = false;
                }

                needsRedraw = true;
                delayTicks = 2;
                dialogTimer = 0;
                repaint();
                serviceRepaints();
            } else if ((gameAction == LEFT || keyCode == '4' || gameAction == RIGHT || keyCode == '6' || gameAction == UP || keyCode == '2' || gameAction == DOWN || keyCode == '8') && !dialogOpen) {
                // moveRequested is updated even when rollEncounter() blocks the step below.
                if (eventType == 2) {
                    player.moveRequested = true;
                } else {
                    player.moveRequested = false;
                }

                // Movement and speed change only when rollEncounter() returns 2.
                if (this.rollEncounter() == 2) {
                    if (gameAction == LEFT || keyCode == '4') {
                        if (eventType == 1) {
                            // With eventType 1 the step is repeatStep (8 by default). Otherwise
                            // it is stepSize (4 by default).
                            player.move(-this.repeatStep, 0);
                        } else {
                            player.move(-this.stepSize, 0);
                        }

                        // Frames come in pairs per direction: 0 and 1 left, 4 and 5 right, 2 and 3
                        // up, 6 and 7 down.
                        if (facing != 0 && facing != 1) {
                            player.frame = 0;
                        }
                    } else if (gameAction == RIGHT || keyCode == '6') {
                        if (eventType == 1) {
                            player.move(this.repeatStep, 0);
                        } else {
                            player.move(this.stepSize, 0);
                        }

                        if (facing != 4 && facing != 5) {
                            player.frame = 4;
                        }
                    } else if (gameAction == UP || keyCode == '2') {
                        if (eventType == 1) {
                            player.move(0, -this.repeatStep);
                        } else {
                            player.move(0, -this.stepSize);
                        }

                        if (facing != 2 && facing != 3) {
                            player.frame = 2;
                        }
                    } else if (gameAction == DOWN || keyCode == '8') {
                        if (eventType == 1) {
                            player.move(0, this.repeatStep);
                        } else {
                            player.move(0, this.stepSize);
                        }

                        if (facing != 6 && facing != 7) {
                            player.frame = 6;
                        }
                    }

                    if (eventType == 1) {
                        player.speed = 1;
                    } else {
                        player.speed = 2;
                    }
                }
            }

        }
    }

    /**
     * Key handler for the in-game menu (inputMode 1) and the shop (other modes); subMode
     * selects the open sub-screen. Codes -6 and -7 are the left and right soft keys; the number
     * keys 2, 4, 5, 6 and 8 are taken as well as the game actions.
     */
    private void handleGameMenuKey(int keyCode) {

        if (busy || frameCounter < 0) {
            return;
        }

        // In-game menu
        if (inputMode == 1) {
            int gameAction = this.getGameAction(keyCode);

            // Any key closes the mini-map (subMode 4). subMode is not changed, so the rest of this
            // handler finds nothing to do for it.
            if (subMode == 4) {
                inputMode = 0;
                menuSelection = 0;
                dialogOpen = false;
                dialogHasChoice = false;
                this.returnedToMenu = false;
                needsRedraw = true;
                delayTicks = 2;
                this.repaint();
                this.serviceRepaints();
            }

            // Notices 3, 11 and 12 close on any key and return to the main page.
            if (subMode == 3 || subMode == 11 || subMode == 12) {
                subMode = 0;
                this.returnedToMenu = true;
                this.repaint();
                return;
            }

            // Item notice 13 returns to the item list (9), and skill notices 14 and 17 to the
            // skill list (10).
            if (subMode == 13 || subMode == 14 || subMode == 17) {
                subMode = subMode != 14 && subMode != 17 ? 9 : 10;
                this.repaint();
                return;
            }

            if (keyCode == -7) {
                if (subMode == 0) {
                    inputMode = 0;
                    menuSelection = 0;
                    dialogOpen = false;
                    dialogHasChoice = false;
                    this.returnedToMenu = false;
                    needsRedraw = true;
                    delayTicks = 2;
                    this.repaint();
                    this.serviceRepaints();
                } else if (subMode >= 5 && subMode <= 8) {
                    subMode = 0;
                    System.gc();
                } else if (subMode == 9 || subMode == 10) {
                    subMode = 0;
                } else if (subMode == 15 || subMode == 16) {
                    subMode = 10;
                }
            } else if (keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
                if (subMode == 0) {
                    // Buttons by menuSelection: 0 Map, 1 Skill, 2 Item, 3 Save, 4 Load, 5 Menu, 6
                    // Sound, 7 Exit. 4, 5 and 7 ask for confirmation, opening subMode 2 with NO
                    // highlighted.
                    if (menuSelection != 7 && menuSelection != 5 && menuSelection != 4) {
                        if (menuSelection == 6) {
                            subMode = 3;
                            this.toggleSound();
                        } else if (menuSelection == 3) {
                            if (dialogHasChoice) {
                                SaveData.deleteDatabase();
                                SaveData.saveGameData(firstHeroStats, secondHeroStats, itemCounts, gold, progress, stage, eventStates, playTime);
                            }

                            // Saving works only while an inn dialog's choice is open; otherwise
                            // subMode 12 asks the player to find a save point.
                            subMode = dialogHasChoice ? 11 : 12;
                        } else if (menuSelection != 2 && menuSelection != 1) {
                            if (menuSelection == 0) {
                                // The player position is stored before the menu closes.
                                savedX = player.x;
                                savedY = player.y;
                                subMode = 4;
                                this.returnedToMenu = false;
                                this.cursorIndex = 1;
                                this.repaint();
                                this.serviceRepaints();
                            }
                        } else {
                            // Item opens hero choice 5, and Skill opens hero choice 7.
                            subMode = menuSelection == 2 ? 5 : 7;
                        }
                    } else {
                        subMode = 2;
                    }
                } else if (subMode == 1) {
                    // YES on Exit quits through state 20, on Load continues from the save, and on
                    // Menu returns to the main menu.
                    if (menuSelection == 7) {
                        this.startRequest(20);
                    } else if (menuSelection == 4) {
                        this.playerData.loadGameData();
                        // progress -2 starts a new game when the save is empty.
                        progress = this.playerData.playerStats[18] == 0 ? -2 : -1;
                        this.startRequest(90);
                        menuSelection = 0;
                    } else {
                        this.startRequest(12);
                    }
                } else if (subMode == 2) {
                    subMode = 0;
                } else if (subMode >= 5 && subMode <= 8) {
                    // 5 and 7 select the first hero, and 6 and 8 the second. 5 and 6 open the item
                    // list, and 7 and 8 the skill list.
                    this.activeCharacter = subMode != 5 && subMode != 7 ? 2 : 1;

                    if (subMode != 5 && subMode != 6) {
                        this.phase = 1;
                        this.cursorIndex = 0;
                        loadDialogue(this.activeCharacter == 1 ? 1 : 2);
                        subMode = 10;
                    } else {
                        this.listLength = countUnlocked();
                        this.cursorIndex = 0;
                        loadDialogue(3);
                        this.phase = 2;
                        subMode = 9;
                    }
                } else if (subMode == 9 && this.listLength != 0) {
                    // Outside battle, items act on the active hero and are spent only when they
                    // change something. The revive slots show notice 13 instead.
                    int slot = findUnlockedSlot(this.cursorIndex);
                    boolean healthOrAttackUp = false;
                    int amount = 0;

                    if (slot < 6) {
                        if (slot == 0 || slot == 3) {
                            amount = 100;
                        }

                        if (slot == 1 || slot == 4) {
                            amount = 500;
                        }

                        if (slot == 2 || slot == 5) {
                            amount = 1000;
                        }

                        if (slot <= 2) {
                            healthOrAttackUp = true;
                        }

                        if (this.activeCharacter == 1) {
                            if (healthOrAttackUp) {
                                if (firstHeroStats[0] != getStatValue(5)) {
                                    firstHeroStats[0] += amount;
                                    if (firstHeroStats[0] > getStatValue(5)) {
                                        firstHeroStats[0] = getStatValue(5);
                                    }

                                    --itemCounts[slot];
                                    if (itemCounts[slot] == 0) {
                                        this.cursorIndex = 0;
                                    }
                                }
                            } else if (firstHeroStats[1] != getStatValue(6)) {
                                firstHeroStats[1] += amount;
                                if (firstHeroStats[1] > getStatValue(6)) {
                                    firstHeroStats[1] = getStatValue(6);
                                }

                                --itemCounts[slot];
                                if (itemCounts[slot] == 0) {
                                    this.cursorIndex = 0;
                                }
                            }
                        } else if (healthOrAttackUp) {
                            if (secondHeroStats[0] != getStatValue(15)) {
                                secondHeroStats[0] += amount;
                                if (secondHeroStats[0] > getStatValue(15)) {
                                    secondHeroStats[0] = getStatValue(15);
                                }

                                --itemCounts[slot];
                                if (itemCounts[slot] == 0) {
                                    this.cursorIndex = 0;
                                }
                            }
                        } else if (secondHeroStats[1] != getStatValue(16)) {
                            secondHeroStats[1] += amount;
                            if (secondHeroStats[1] > getStatValue(16)) {
                                secondHeroStats[1] = getStatValue(16);
                            }

                            --itemCounts[slot];
                            if (itemCounts[slot] == 0) {
                                this.cursorIndex = 0;
                            }
                        }
                    } else if (slot == 6) {
                        if (this.activeCharacter == 1) {
                            if (firstHeroStats[0] != getStatValue(5) || firstHeroStats[1] != getStatValue(6)) {
                                firstHeroStats[0] = getStatValue(5);
                                firstHeroStats[1] = getStatValue(6);
                                --itemCounts[slot];
                                if (itemCounts[slot] == 0) {
                                    this.cursorIndex = 0;
                                }
                            }
                        } else if (secondHeroStats[0] != getStatValue(15) || secondHeroStats[1] != getStatValue(16)) {
                            secondHeroStats[0] = getStatValue(15);
                            secondHeroStats[1] = getStatValue(16);
                            --itemCounts[slot];
                            if (itemCounts[slot] == 0) {
                                this.cursorIndex = 0;
                            }
                        }
                    } else {
                        subMode = 13;
                    }

                    this.listLength = countUnlocked();
                } else if (subMode == 10 && (secondHeroStats[3] > 10 && this.activeCharacter == 2 || progress > 4 && this.activeCharacter == 1)) {
                    if (this.activeCharacter != 2 || this.cursorIndex != 0) {
                        subMode = 14;
                    } else {
                        // Character 2's first entry costs 150 from secondHeroStats[1]; with less than
                        // that, message 17 is shown.
                        subMode = secondHeroStats[1] >= 150 ? 15 : 17;
                    }
                } else if (subMode == 15 || subMode == 16) {
                    // Heal outside battle restores 40% of the maximum, against 20% in battle, and
                    // costs 150 only when the hero was hurt.
                    if (subMode == 15) {
                        if (firstHeroStats[0] != getStatValue(5)) {
                            firstHeroStats[0] += 40 * getStatValue(5) / 100;
                            if (firstHeroStats[0] > getStatValue(5)) {
                                firstHeroStats[0] = getStatValue(5);
                            }

                            secondHeroStats[1] -= 150;
                        }
                    } else if (secondHeroStats[0] != getStatValue(15)) {
                        secondHeroStats[0] += 40 * getStatValue(15) / 100;
                        if (secondHeroStats[0] > getStatValue(15)) {
                            secondHeroStats[0] = getStatValue(15);
                        }

                        secondHeroStats[1] -= 150;
                    }

                    subMode = 10;
                }
            } else if (gameAction == UP || keyCode == KEY_NUM2) {
                if (subMode == 0) {
                    --menuSelection;
                    if (menuSelection < 0) {
                        menuSelection = 7;
                    }
                } else if (subMode >= 5 && subMode <= 8) {
                    // Up and Down switch between the two heroes of the pair: 5 and 6, or 7 and 8.
                    if (subMode % 2 == 0) {
                        --subMode;
                    } else {
                        ++subMode;
                    }
                } else if (subMode == 9 && this.listLength != 0) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = this.listLength - 1;
                    }
                } else if (subMode == 10 && (secondHeroStats[3] > 10 && this.activeCharacter == 2 || progress > 4 && this.activeCharacter == 1)) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        if (this.activeCharacter == 1) {
                            if (progress > 30 && progress < 45) {
                                this.cursorIndex = 2;
                            } else if (progress == 30) {
                                this.cursorIndex = 1;
                            } else if (progress >= 30) {
                                this.cursorIndex = 3;
                            } else {
                                this.cursorIndex = 0;
                            }
                        } else if (secondHeroStats[3] > 35) {
                            this.cursorIndex = 1;
                        } else {
                            this.cursorIndex = 0;
                        }
                    }
                }
            } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                if (subMode == 0) {
                    ++menuSelection;
                    if (menuSelection > 7) {
                        menuSelection = 0;
                    }
                } else if (subMode >= 5 && subMode <= 8) {
                    if (subMode % 2 == 0) {
                        --subMode;
                    } else {
                        ++subMode;
                    }
                } else if (subMode == 9 && this.listLength != 0) {
                    ++this.cursorIndex;
                    if (this.cursorIndex > this.listLength - 1) {
                        this.cursorIndex = 0;
                    }
                } else if (subMode == 10 && (secondHeroStats[3] > 10 && this.activeCharacter == 2 || progress > 4 && this.activeCharacter == 1)) {
                    if (this.activeCharacter == 1) {
                        ++this.cursorIndex;
                        // After the last unlocked entry the cursor wraps to 0, using thresholds of
                        // 30, 31 and 45 for entries 1, 2 and 3.
                        if (this.cursorIndex > 3 || this.cursorIndex > 2 && progress < 45 || this.cursorIndex > 1 && progress < 31 || this.cursorIndex > 0 && progress < 30) {
                            this.cursorIndex = 0;
                        }
                    } else if (secondHeroStats[3] > 35) {
                        ++this.cursorIndex;
                        if (this.cursorIndex > 1) {
                            this.cursorIndex = 0;
                        }
                    }
                }
            } else if (gameAction == LEFT || keyCode == KEY_NUM4) {
                if (subMode == 1 || subMode == 2) {
                    subMode = subMode == 1 ? 2 : 1;
                } else if (subMode == 9 && this.listLength != 0) {
                    if (this.cursorIndex == 7) {
                        this.cursorIndex = 0;
                    } else if (this.cursorIndex == 8) {
                        this.cursorIndex = 1;
                    }
                } else if (subMode == 15 || subMode == 16) {
                    subMode = subMode == 15 ? 16 : 15;
                }
            } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                if (subMode == 1 || subMode == 2) {
                    subMode = subMode == 1 ? 2 : 1;
                } else if (subMode == 9 && this.listLength != 0) {
                    if (this.cursorIndex > 0 && this.cursorIndex < 7 && this.listLength == 9) {
                        this.cursorIndex = 8;
                    } else if (this.listLength == 8) {
                        this.cursorIndex = 7;
                    }
                } else if (subMode == 15 || subMode == 16) {
                    subMode = subMode == 15 ? 16 : 15;
                }
            } else {
                return;
            }

            this.repaint();
        } else {
            // Shop screens
            int gameAction = this.getGameAction(keyCode);

            // Shop notices 26 to 30 go back to the buy tab (20) or the sell tab (21) on any key.
            if (subMode == 26 || subMode == 28 || subMode == 30) {
                subMode = 20;
            } else if (subMode == 27 || subMode == 29) {
                subMode = 21;
            } else if (keyCode == -7) {
                if (subMode == 20 || subMode == 21) {
                    inputMode = 0;
                    menuSelection = 0;
                    dialogOpen = false;
                    dialogHasChoice = false;
                    this.returnedToMenu = false;
                    needsRedraw = true;
                    delayTicks = 2;
                    this.repaint();
                    this.serviceRepaints();
                    return;
                }

                if (subMode < 22 || subMode > 30) {
                    return;
                }

                if (subMode == 22) {
                    subMode = 20;
                } else if (subMode == 23) {
                    subMode = 21;
                } else if (subMode == 24 || subMode == 25) {
                    // Back from the quantity step drops the chosen amount.
                    subMode = subMode == 24 ? 22 : 23;
                    this.quantity = 0;
                }
            } else if (gameAction == LEFT || keyCode == KEY_NUM4) {
                if (subMode != 20 && subMode != 21) {
                    if (subMode == 22 || subMode == 23) {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = this.listLength - 1;
                        }
                    } else if (subMode == 24 || subMode == 25) {
                        --this.quantity;
                        if (this.quantity < 0) {
                            this.quantity = 0;
                        }
                    } else {
                        return;
                    }
                } else {
                    // On the tab row, Left and Right swap buy and sell. The sell list length is
                    // the number of owned items.
                    subMode = subMode % 2 == 0 ? subMode + 1 : subMode - 1;
                    this.listLength = subMode == 21 ? countUnlocked() : 9;
                }
            } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                if (subMode != 20 && subMode != 21) {
                    if (subMode == 22 || subMode == 23) {
                        ++this.cursorIndex;
                        if (this.cursorIndex > this.listLength - 1) {
                            this.cursorIndex = 0;
                        }
                    } else if (subMode == 24 || subMode == 25) {
                        ++this.quantity;
                        if (subMode == 24) {
                            // Buying is capped so the count stays at or below 99: with 97 owned,
                            // the most is 2.
                            if (this.quantity > 99 - itemCounts[this.cursorIndex]) {
                                this.quantity = 99 - itemCounts[this.cursorIndex];
                            }
                        } else if (this.quantity > itemCounts[findUnlockedSlot(this.cursorIndex)]) {
                            this.quantity = itemCounts[findUnlockedSlot(this.cursorIndex)];
                        }
                    } else {
                        return;
                    }
                } else {
                    subMode = subMode % 2 == 0 ? subMode + 1 : subMode - 1;
                    this.listLength = subMode == 21 ? countUnlocked() : 9;
                }
            } else if (gameAction == UP || keyCode == KEY_NUM2) {
                if (subMode != 22 && subMode != 23) {
                    return;
                }

                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = this.listLength - 1;
                }
            } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                if (subMode != 22 && subMode != 23) {
                    return;
                }

                ++this.cursorIndex;
                if (this.cursorIndex > this.listLength - 1) {
                    this.cursorIndex = 0;
                }
            } else {
                if (gameAction != FIRE && keyCode != KEY_NUM5 && keyCode != -6) {
                    return;
                }

                if (subMode == 20) {
                    this.cursorIndex = 0;
                    subMode = 22;
                } else if (subMode == 21) {
                    this.listLength = countUnlocked();
                    if (this.listLength != 0) {
                        this.cursorIndex = 0;
                        subMode = 23;
                    }
                } else if (subMode == 22) {
                    subMode = 24;
                } else if (subMode == 23) {
                    subMode = 25;
                } else if (subMode == 24) {
                    if (this.quantity == 0) {
                        subMode = 26;
                    } else if (gold >= this.quantity * Integer.parseInt(this.itemPrices[this.cursorIndex])) {
                        gold -= this.quantity * Integer.parseInt(this.itemPrices[this.cursorIndex]);
                        itemCounts[this.cursorIndex] += this.quantity;
                        subMode = 28;
                    } else {
                        subMode = 30;
                    }

                    this.quantity = 0;
                } else if (subMode == 25) {
                    if (this.quantity == 0) {
                        subMode = 27;
                    } else {
                        // Items sell back at half price
                        gold += this.quantity * Integer.parseInt(this.itemPrices[findUnlockedSlot(this.cursorIndex)]) / 2;
                        if (gold > 9999999) {
                            gold = 9999999;
                        }

                        itemCounts[findUnlockedSlot(this.cursorIndex)] -= this.quantity;
                        subMode = 29;
                        // The sell list shrinks when an item runs out.
                        this.listLength = countUnlocked();
                    }

                    this.quantity = 0;
                }
            }

            this.repaint();
        }
    }

    /**
     * Text screens. The left soft key on the story (61) starts the new game through state 90, the
     * right soft key on help (60) returns to the menu, and Up and Down page the text.
     */
    private void handleScroll(int keyCode) {
        if (keyCode == -6 && screenState == 61) {
            this.startRequest(90);
        } else if (keyCode == -7 && screenState == 60) {
            this.setState(12);
        } else {
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                // scrollOffset is 0 or negative and moves a page of visibleLines * lineSpacing
                // pixels (120 with the defaults). Down is allowed while the line count past the
                // visible page is below dialogLines.length: offset -120 gives 10 + 10 = 20 lines.
                if (this.visibleLines - this.scrollOffset / this.lineSpacing < dialogLines.length) {
                    this.scrollOffset -= this.visibleLines * this.lineSpacing;
                }
            } else if ((gameAction == UP || keyCode == KEY_NUM2) && this.scrollOffset < 0) {
                this.scrollOffset += this.visibleLines * this.lineSpacing;
            }

            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Title and main menu keys. Any key on the title (11) opens the menu. On the menu, moves wrap
     * over the eight items and skip Load Game (0) when no save exists.
     */
    private void handleMenuKey(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (screenState == 11) {
            this.setState(12);
            return;
        }

        if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) {
            --menuSelection;
            if (this.playerData.playerStats[18] == 0) {
                if (menuSelection < 1) {
                    menuSelection = this.mainMenuItems.length - 1;
                }
            } else if (menuSelection < 0) {
                menuSelection = this.mainMenuItems.length - 1;
            }
        } else if (gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
            ++menuSelection;
            if (menuSelection > this.mainMenuItems.length - 1) {
                if (this.playerData.playerStats[18] == 0) {
                    menuSelection = 1;
                } else {
                    menuSelection = 0;
                }
            }
        } else if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
            if (menuSelection == 0) {
                // progress -1 makes initLevel continue from the save.
                progress = -1;
                this.startRequest(90);
                menuSelection = 0;
            } else if (menuSelection == 1) {
                // A new game shows the story first, and the story's soft key then starts the
                // level.
                progress = -2;
                this.setState(61);
                menuSelection = 0;
            } else if (menuSelection == 2) {
                this.toggleSound();
            } else if (menuSelection == 3) {
                this.setState(60);
            } else if (menuSelection == 4) {
                this.setState(50);
            } else if (menuSelection == 5) {
                this.setState(21);
            } else if (menuSelection == 6) {
                // The phone number takes up to 10 digits and the message up to 40 characters. The
                // form's commands go to the midlet as its listener.
                this.midlet.phoneField = new TextField("Your Friend's Phone No:", this.midlet.phoneNumber, 10, TextField.NUMERIC);
                this.midlet.messageField = new TextField("Message:", this.midlet.message, 40, TextField.ANY);
                this.midlet.form = new Form("Invite Friend");
                this.midlet.form.append(this.midlet.phoneField);
                this.midlet.form.append(this.midlet.messageField);
                this.midlet.form.append("Note: Invite your friends to download this game");
                this.midlet.form.addCommand(this.midlet.inviteCommand);
                this.midlet.form.addCommand(this.midlet.cancelCommand);
                this.midlet.form.setCommandListener(this.midlet);
                this.midlet.display.setCurrent(this.midlet.form);
            } else {
                this.setState(20);
            }
        }

        this.repaint();
    }

    /**
     * Indices 1..4 and 11..14 return the raw values. The other indices derive from element 3 with
     * integer division. For example, with firstHeroStats[3] = 4, index 5 gives 16+30 = 46, index 8
     * gives 16/8+5 = 7, and index 9 gives 4*3*5+10 = 70. Index 10 and any unlisted index give 0.
     */
    private static int getStatValue(int index) {
        switch (index) {
            case 1:
                return firstHeroStats[0];
            case 2:
                return firstHeroStats[1];

            case 3:
                return firstHeroStats[2];

            case 4:
                return firstHeroStats[3];

            case 5:
                // Maximum health is L*L+30 and maximum mana L*L/2+10 for the first hero. The
                // second hero's pair is the other way round: L*L/2+15 health and L*L+30 mana.
                return firstHeroStats[3] * firstHeroStats[3] + 30;

            case 6:
                return firstHeroStats[3] * firstHeroStats[3] / 2 + 10;

            case 7:
                return firstHeroStats[3] * firstHeroStats[3] / 3 + 10;

            case 8:
                return firstHeroStats[3] * firstHeroStats[3] / 8 + 5;

            case 9:
                return firstHeroStats[3] * (firstHeroStats[3] - 1) * 5 + 10;

            case 11:
                return secondHeroStats[0];

            case 12:
                return secondHeroStats[1];

            case 13:
                return secondHeroStats[2];

            case 14:
                return secondHeroStats[3];

            case 15:
                return secondHeroStats[3] * secondHeroStats[3] / 2 + 15;

            case 16:
                return secondHeroStats[3] * secondHeroStats[3] + 30;

            case 17:
                return secondHeroStats[3] * secondHeroStats[3] / 5 + 5;

            case 18:
                return secondHeroStats[3] * secondHeroStats[3] / 10 + 2;

            case 19:
                return secondHeroStats[3] * (secondHeroStats[3] - 1) * 5 + 10;
        }
        return 0;
    }

    /**
     * Clips to one frame of the enemy sheet for the given column 0 value, using the widths in
     * getSpriteWidth. Unlisted values leave the clip unchanged.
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
     * Enemies with value 8 are drawn 10 pixels lower; every other enemy is drawn at its slot's y.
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
     * For each type, this returns the clip width that setClipForSprite uses, so both tables must
     * be edited together. Unknown types return 0.
     */
    private static int getSpriteWidth(int spriteType) {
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

    /**
     * One roll from 1 to 100 per movement key. 99 or 100, a 2% chance, starts a battle on any
     * stage except 1.
     */
    private int rollEncounter() {
        int roll;
        if ((roll = Math.abs(random.nextInt() % 100) + 1) > 98 && stage != 1) {
            // The player position is stored before the request so it can be restored afterwards.
            savedX = player.x;
            savedY = player.y;
            actionPending = true;
            // Only stage 7 takes this snapshot of ten fixed tile cells, which fills every slot of
            // the 10-byte capturedTiles.
            if (stage == 7) {
                capturedTiles[0] = tileMap.tileIds[23][24];
                capturedTiles[1] = tileMap.tileIds[26][26];
                capturedTiles[2] = tileMap.tileIds[20][18];
                capturedTiles[3] = tileMap.tileIds[12][19];
                capturedTiles[4] = tileMap.tileIds[23][28];
                capturedTiles[5] = tileMap.tileIds[17][15];
                capturedTiles[6] = tileMap.tileIds[12][11];
                capturedTiles[7] = tileMap.tileIds[13][4];
                capturedTiles[8] = tileMap.tileIds[12][15];
                capturedTiles[9] = tileMap.tileIds[5][27];
            }
            startRequest(91);
            // 1 means a battle was started and 2 means nothing happened.
            return 1;
        }
        return 2;
    }

    /**
     * Looks up one image by code. The first call reads all 40 images from d.dat into images, and
     * later calls only pick from that array. An unknown code returns null.
     */
    public static Image getImageByCode(int code) {
        if (running) {
            InputStream resourceAsStream = GameScreen.class.getResourceAsStream("/d.dat");
            // A new array is made on each read, so images from an earlier failed attempt are
            // dropped.
            images = new Image[40];
            try {
                // each image is stored as a big-endian 4-byte length followed by its bytes
                for (int i = 0; i < 40; i++) {
                    int length;
                    byte[] bs = new byte[length = ((resourceAsStream.read() & 0xff) <<
                            24 | (resourceAsStream.read() & 0xff) << 16
                            | (resourceAsStream.read() & 0xff) << 8
                            | resourceAsStream.read() & 0xff)];
                    resourceAsStream.read(bs, 0, length);
                    images[i] = Image.createImage(bs, 0, length);
                }
                resourceAsStream.close();
                running = false;
                System.gc();
            } catch (Exception e1) {
                e1.printStackTrace();
                try { resourceAsStream.close(); } catch (Exception e2) { }
                System.gc();
                // Any read failure returns null, whatever code was asked for.
                return null;
            }
        }
        if (code == 0)
            return images[0];
        if (code == 1201)
            return images[1];
        if (code == 1481)
            return images[2];
        if (code == 2151)
            return images[3];
        if (code == 2660)
            return images[4];
        if (code == 4251)
            return images[5];
        if (code == 6425)
            return images[6];
        if (code == 8197)
            return images[7];
        if (code == 10147)
            return images[8];
        if (code == 11526)
            return images[9];
        if (code == 13648)
            return images[10];
        if (code == 15236)
            return images[11];
        if (code == 17072)
            return images[12];
        if (code == 19314)
            return images[13];
        if (code == 20412)
            return images[14];
        if (code == 22034)
            return images[15];
        if (code == 22552)
            return images[16];
        if (code == 24056)
            return images[17];
        if (code == 27072)
            return images[18];
        if (code == 28414)
            return images[19];
        if (code == 30069)
            return images[20];
        if (code == 31656)
            return images[21];
        if (code == 33050)
            return images[22];
        if (code == 34582)
            return images[23];
        if (code == 50342)
            return images[24];
        if (code == 50540)
            return images[25];
        if (code == 52288)
            return images[26];
        if (code == 52441)
            return images[27];
        if (code == 52773)
            return images[28];
        if (code == 53476)
            return images[29];
        if (code == 53925)
            return images[30];
        if (code == 54160)
            return images[31];
        if (code == 54481)
            return images[32];
        if (code == 55163)
            return images[33];
        if (code == 55623)
            return images[34];
        if (code == 55852)
            return images[35];
        if (code == 56694)
            return images[36];
        if (code == 57465)
            return images[37];
        if (code == 58070)
            return images[38];
        if (code == 61264)
            return images[39];
        return null;
    }

    /**
     * Moves between stages 1..7 based on the exit tile walked onto. Pairs not listed here leave
     * the stage unchanged, and stageChanged is set only when the stage actually changes.
     */
    public static void takeExit(int tile) {
        // A local copy of stage, so the new value is written and stageChanged set in one place
        // below.
        int stage = GameScreen.stage;
        switch (GameScreen.stage) {
            case 1:
                if (tile == 3 || tile == 4) {
                    stage = 2;
                }
                break;
            case 2:
                if (tile == 10) {
                    stage = 1;
                } else if (tile == 9) {
                    stage = 3;
                }
                break;
            case 3:
                if (tile == 10) {
                    stage = 2;
                } else if (tile == 9 && player.x < 160) {
                    stage = 4;
                } else if (tile == 9) {
                    stage = 5;
                }
                break;
            case 4:
                if (tile == 2) {
                    stage = 3;
                } else if (tile == 9) {
                    stage = 6;
                }
                break;
            case 5:
                if (tile == 8) {
                    stage = 6;
                } else if (tile == 9) {
                    stage = 3;
                }
                break;
            case 6:
                // Tile 13 splits on x < 256, not the 160 threshold used from stage 3.
                if (tile == 13 && player.x < 256) {
                    stage = 4;
                } else if (tile == 13) {
                    stage = 5;
                } else if (tile == 10) {
                    stage = 7;
                }
                break;
            case 7:
                if (tile == 10) {
                    stage = 6;
                }
                break;
        }
        if (stage != GameScreen.stage) {
            GameScreen.stage = stage;
            stageChanged = true;
        }
    }

	/**
	 * Dispatches on stage first, then on tile. An unmatched tile returns before the shared tail, so
	 * it plays no sound and leaves dialogOpen unset. Branches that return early after
	 * setting dialogOpen also skip muteAll and the sound.
	 */
	public static void handleTile(int tile)
	{
		// Set before the tile is checked, so stages 1 to 3 request movement even when the tile is
		// then ignored.
		if (stage == 1) {
			player.moveRequested = true;
			if (tile == 5) {
				// Stage 1 tile 5 speakers are told apart by position: left of x 64 is the inn,
				// above y 128 one villager, and anywhere else another.
				if (player.x < 64) {
					loadDialogue(100);
					dialogHasChoice = true;
					// Stats are stored before the special event so they can be read back
					// afterwards; the same four reads appear at each dialogHasChoice trigger that
					// stores them.
					firstHeroStats[0] = getStatValue(5);
					firstHeroStats[1] = getStatValue(6);
					secondHeroStats[0] = getStatValue(15);
					secondHeroStats[1] = getStatValue(16);
				} else if (player.y < 128) {
					if (questStep == 10)
						questStep++;
					loadDialogue(101);
				} else {
					loadDialogue(108);
				}
			} else if (tile == 6) {
				// Left of x 48 is the shady dealer, whose Ok opens the shop.
				if (player.x < 48) {
					if (questStep == 6)
						questStep = 7;
					else if (questStep == 7)
						questStep = 8;
					else if (questStep == 8)
						questStep = 9;
					dialogHasChoice = true;
					loadDialogue(105);
				}
				else if (player.x > 192) {
					// questStep advances one step per visit and only from the listed values: 0 to
					// 1 here, 1 to 6 at the stage 3 tile 6 spot, 6 to 9 on the left here, then 9 to
					// 10, 10 to 11 (tile 5), 11 to 12.
					if (questStep == 0)
						questStep = 1;
					else if (questStep == 9)
						questStep = 10;
					else if (questStep == 11)
						questStep = 12;
					// eventStates[0] gates a one-time Potion gift. At 99 Potions the gift waits
					// until there is room.
					if (eventStates[0] == 0 && itemCounts[0] != 99) {
						dialogTimer = 15; bannerId = 1;
						loadDialogue(106);
						eventStates[0]++; itemCounts[0]++;
					} else
						if (questStep == 12)
							loadDialogue(150);
						else
							loadDialogue(110);
				}
				else if (player.x > 158 && player.y < 64) {
					loadDialogue(103);
					dialogLines[0] = "Fellham Guard";
				}
				else if (player.x > 80 && player.y < 64)
					loadDialogue(103);
				else
					loadDialogue(107);
			} else if (tile == 7) {
				if (player.x < 160) {
					// Lord Durnor clears cells [1][9] and [1][10] and sets progress 2. initLevel
					// clears the same cells again on every reload from progress 2 on.
					progress = 2;
					tileMap.tileIds[1][9] = 0; tileMap.tileIds[1][10] = 0;
					loadDialogue(109);
				} else
					loadDialogue(102);
			} else
				return;
		} else if (stage == 2) {
			player.moveRequested = true;
			if (tile == 7) {
				loadDialogue(114);
			} else if (tile == 6) {
				// The stone is empty before progress 3. From 3 on it sets progress 4 and places
				// tile 4 at [3][3], and this branch returns early without the dialog sound.
				int kk = 0;
				if (progress < 3) {
					kk = 112;
				}
				else {
					progress = 4;
					tileMap.tileIds[3][3] = 4;
					kk = 113;
				}
				loadDialogue(kk);
				dialogOpen = true;
				return;
			} else if (tile == 3) {
				loadDialogue(111);
			} else if (tile == 8) {
				if (player.x < 96 && player.y > 384)
					loadDialogue(117);
				else if (player.y < 208) {
					loadDialogue(118);
					// A one-time Revive gift, tracked by eventStates[1].
					if (itemCounts[7] != 99 && eventStates[1] == 0) {
						dialogTimer = 15; bannerId = 2; itemCounts[7]++; eventStates[1]++;
					}
				}
				else if (player.x > 272)
					loadDialogue(119);
			} else if (tile == 2) {
				int kk = 0;
				// The key is found only in the bottom-right corner and only before progress 3.
				if (player.x >= 416 && player.y >= 388 && progress < 3) {
					progress = 3;
					kk = 116;
				}
				else
					kk = 115;
				loadDialogue(kk);
			} else
				return;
		}
		else if (stage == 3) {
			player.moveRequested = true;
			if (tile == 8) {
				if (player.x > 352) {
					// Kelnath's camp refills both heroes before the choice is shown.
					dialogHasChoice = true;
					loadDialogue(120);
					firstHeroStats[0] = getStatValue(5);
					firstHeroStats[1] = getStatValue(6);
					secondHeroStats[0] = getStatValue(15);
					secondHeroStats[1] = getStatValue(16);
				} else if (player.x < 200) {
					// Olowyn moves progress from 5 to 6 on the first talk. At 21, when all four
					// stones are held, he makes the talisman, moves progress to 22 and clears cell
					// [4][25].
					if (progress == 5) {
						loadDialogue(124);
						progress++;
					}
					else if (progress == 21) {
						loadDialogue(125);
						progress++;
						tileMap.tileIds[4][25] = 0;
					}
					else {
						if (progress < 21)
							loadDialogue(124);
						else
							loadDialogue(125);
					}
				}
			}
			else if (tile == 7) {
				int kkk = 0;
				if (player.x > 640) {
					kkk = 127;
				} else {
					if (player.y < 208) {
						kkk = 126;
					} else {
						// eventStates[2] runs 0 to 1 (tile 6), 1 to 2 (here), 2 to 3 (tile 4 area),
						// 3 to 4 with the item grant (tile 6). At 3 with a full count it stays at
						// 3.
						if (eventStates[2] == 1)
							eventStates[2]++;
						kkk = 128;
					}
				}
				loadDialogue(kkk);
			}
			else if (tile == 6) {
				if (player.x < 256) {
					if (eventStates[2] == 0) {
						loadDialogue(122);
						eventStates[2]++;
					} else
						if (itemCounts[8] != 99 && eventStates[2] == 3) {
							dialogTimer = 15;
							bannerId = 3;
							loadDialogue(123);
							eventStates[2]++;
							itemCounts[8]++;
						} else if (eventStates[2] >= 3) {
							loadDialogue(123);
						} else
							loadDialogue(122);
				}
				else {
					loadDialogue(121);
					if (questStep == 1)
						questStep = 2;
					else if (questStep == 2)
						questStep = 3;
					else if (questStep == 3)
						questStep = 4;
					else if (questStep == 4)
						questStep = 5;
					else if (questStep == 5)
						questStep = 6;
				}
			}
			else if (tile == 4) {
				if (player.y > 256 && player.y < 400 && player.x > 256 && player.x < 384) {
					if (eventStates[2] == 2) {
						loadDialogue(130);
						dialogLines[0] = "  ";
						dialogTimer = 15;
						bannerId = 5;
						eventStates[2]++;
					}
					else
						loadDialogue(130);
				}
				else
					return;
			}
			else if (tile == 2) {
				int prevLevel = progress;
				// The next progress value depends on the current one and on which column was reached
				int levelChange = prevLevel;
				// Each of four x bands holds one stone. The table moves progress from 6 through
				// every set of stones found, reaching 21 with all four, and a stone already
				// counted leaves progress as it is. For example, the first band and then the third
				// give 6, then 7, then 12.
				if (player.x < 144) {
					if (prevLevel == 6)
						levelChange = 7;
					else if (prevLevel == 8)
						levelChange = 11;
					else if (prevLevel == 9)
						levelChange = 12;
					else if (prevLevel == 10)
						levelChange = 13;
					else if (prevLevel == 15)
						levelChange = 17;
					else if (prevLevel == 14)
						levelChange = 18;
					else if (prevLevel == 16)
						levelChange = 19;
					else if (prevLevel == 20)
						levelChange = 21;
				}
				else if (player.x < 512) {
					if (prevLevel == 6)
						levelChange = 8;
					else if (prevLevel == 7)
						levelChange = 11;
					else if (prevLevel == 9)
						levelChange = 15;
					else if (prevLevel == 10)
						levelChange = 14;
					else if (prevLevel == 12)
						levelChange = 17;
					else if (prevLevel == 13)
						levelChange = 18;
					else if (prevLevel == 16)
						levelChange = 20;
					else if (prevLevel == 19)
						levelChange = 21;
				}
				else if (player.x < 640) {
					if (prevLevel == 6)
						levelChange = 9;
					else if (prevLevel == 7)
						levelChange = 12;
					else if (prevLevel == 8)
						levelChange = 15;
					else if (prevLevel == 10)
						levelChange = 16;
					else if (prevLevel == 11)
						levelChange = 17;
					else if (prevLevel == 13)
						levelChange = 19;
					else if (prevLevel == 14)
						levelChange = 20;
					else if (prevLevel == 18)
						levelChange = 21;
				}
				else {
					if (prevLevel == 6)
						levelChange = 10;
					else if (prevLevel == 7)
						levelChange = 13;
					else if (prevLevel == 8)
						levelChange = 14;
					else if (prevLevel == 9)
						levelChange = 16;
					else if (prevLevel == 11)
						levelChange = 18;
					else if (prevLevel == 12)
						levelChange = 19;
					else if (prevLevel == 15)
						levelChange = 20;
					else if (prevLevel == 17)
						levelChange = 21;
				}
				// A new stone shows the Element Stone banner.
				if (levelChange != prevLevel) {
					dialogTimer = 15;
					bannerId = 4;
					progress = levelChange;
				}
				loadDialogue(129);
			}
			else
				return;
		}
		else if (stage == 4) {
			if (tile == 5)
				loadDialogue(134);
			else if (tile == 6) {
				// At progress 22 this tile clears two cells and moves progress to 23.
				if (progress == 22) {
					tileMap.tileIds[23][6] = 0; tileMap.tileIds[23][7] = 0;
					progress++;
				}
				loadDialogue(131);
			}
			else if (tile == 7) {
				int yy = 0;
				if (player.x < 200) {
					if (progress == 28)
						yy = 133;
					else
						yy = 136;
				}
				else {
					// Right of x 200 is the lost trader, whose Ok opens the shop.
					dialogHasChoice = true;
					yy = 132;
				}
				loadDialogue(yy);
				dialogOpen = true;
				return;
			}
			else if (tile == 8)
				loadDialogue(135);
			else
				return;
		}
		else if (stage == 5) {
			if (tile == 7) {
				if (player.y > 200)
					loadDialogue(137);
				else {
					if (player.x < 304)
						loadDialogue(138);
					else {
						// Nathaniel's camp refills both heroes before the choice is shown.
						loadDialogue(139);
						firstHeroStats[0] = getStatValue(5);
						firstHeroStats[1] = getStatValue(6);
						secondHeroStats[0] = getStatValue(15);
						secondHeroStats[1] = getStatValue(16);
						dialogHasChoice = true;
					}
				}
			}
			else if (tile == 6)
				loadDialogue(140);
			else
				return;
		}
		else if (stage == 6) {
			if (tile == 15) {
				if (progress <= 30)
					loadDialogue(141);
				else
					loadDialogue(142);
			}
			else if (tile == 14) {
				// Rochan's rest point refills both heroes and returns early, without the dialog
				// sound.
				loadDialogue(143);
				dialogHasChoice = true;
				dialogOpen = true;
				firstHeroStats[0] = getStatValue(5);
				firstHeroStats[1] = getStatValue(6);
				secondHeroStats[0] = getStatValue(15);
				secondHeroStats[1] = getStatValue(16);
				return;
			}
			else if (tile == 6) {
				loadDialogue(144);
				// Monastery switches: each band of y accepts only one progress value, moves it on
				// by one and places tile 5 at the next cell. initLevel's nested chain rebuilds the
				// same cells from progress.
				if (player.y > 374) {
					if (progress == 31) {
						progress = 32;
						tileMap.tileIds[24][22] = 5;
					}
				}
				else if (player.y >= 310) {
					if (progress <= 44) {
						// Between y 310 and 374, with progress up to 44, the five-space speaker's
						// lines replace dialog 144, and confirming it rewinds the save to progress
						// 31.
						dialogLines = new String[]{"     ", "Foolish Mortal!", "Time be back!", "Monters revive!"};
					}
				}
				else if (player.y >= 230) {
					if (player.x > 352) {
						if (progress == 35) {
							progress = 36;
							tileMap.tileIds[13][20] = 5;
						}
					}
					else {
						if (progress == 33) {
							progress = 34;
							tileMap.tileIds[24][26] = 5;
						}
					}
				}
				else if (player.y > 54) {
					if (progress == 41) {
						progress = 42;
						tileMap.tileIds[24][15] = 5;
					}
				}
				else if (progress == 39) {
					progress = 40;
					tileMap.tileIds[13][27] = 5;
				}
			}
			else if (tile == 5)
				loadDialogue(145);
			else if (tile == 8)
				loadDialogue(146);
			else
				return;
		}
		else if (stage == 7) {
			if (tile == 4 || tile == 5) {
				// Stage 7 stones: each exact position sets or clears one cell. These are the ten
				// cells kept in capturedTiles, so the changes survive battles. phase here is a
				// local flag, not the field.
				boolean phase = false;
				if (player.x == 240 && player.y == 422) {
					phase = true; tileMap.tileIds[23][24] = 7;
				}
				else if (player.x == 272 && player.y == 422) {
					phase = true; tileMap.tileIds[23][24] = 0;
				}
				else if (player.x == 368 && player.y == 374) {
					phase = true; tileMap.tileIds[26][26] = 0;
				}
				else if (player.x == 432 && player.y == 374){
					phase = true; tileMap.tileIds[20][18] = 0;
				}
				else if (player.x == 432 && player.y == 294){
					phase = true; tileMap.tileIds[12][19] = 0;
				}
				else if (player.x == 416 && player.y == 86){
					phase = true; tileMap.tileIds[23][28] = 0;
				}
				else if (player.x == 48 && player.y == 86){
					phase = true; tileMap.tileIds[17][15] = 7;
				}
				else if (player.x == 80 && player.y == 86){
					phase = true; tileMap.tileIds[17][15] = 0;
				}
				else if (player.x == 48 && player.y == 150){
					phase = true; tileMap.tileIds[12][11] = 0;
				}
				else if (player.x == 80 && player.y == 150){
					phase = true; tileMap.tileIds[12][11] = 7;
				}
				else if (player.x == 192 && player.y == 198){
					phase = true; tileMap.tileIds[13][4] = 0;
				}
				else if (player.x == 192 && player.y == 86){
					phase = true; tileMap.tileIds[13][4] = 7;
				}
				else if (player.x == 32 && player.y == 214){
					phase = true; tileMap.tileIds[12][15] = 7;
				}
				else if (player.x == 384 && player.y == 246){
					phase = true; tileMap.tileIds[12][15] = 0;
				}
				else if (player.x == 288 && player.y == 86){
					phase = true; tileMap.tileIds[5][27] = 0;
				}
				if (phase) {
					loadDialogue(144);
				}
				else
					return;
			}
			else if (tile == 8) {
				// Stage 7 stone order: each x band accepts one progress value from 45 to 53 and
				// marks a cell with tile 11. A stone touched out of turn leaves dialog 147, the
				// wrong-sequence text.
				loadDialogue(147);
					if (player.x <= 80 && player.y > 262) {
						if (progress == 48) {
							tileMap.tileIds[21][4] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 80 && player.y > 134) {
						if (progress == 46) {
							tileMap.tileIds[10][4] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 80) {
						if (progress == 45) {
							tileMap.tileIds[6][4] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 160) {
						if (progress == 49){
							tileMap.tileIds[26][9] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 192) {
						if (progress == 53) {
							loadDialogue(148);
							tileMap.tileIds[6][11] = 11;
							tileMap.tileIds[9][15] = 0;
							progress++;
						}
					}
					else if (player.x <= 224 ) {
						if (progress == 47){
							tileMap.tileIds[24][13] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 272) {
						if (progress == 50){
							tileMap.tileIds[27][16] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 320) {
						if (progress == 51){
							tileMap.tileIds[6][19] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else {
						if (progress == 52){
							tileMap.tileIds[21][24] = 11;
							loadDialogue(148);
							progress++;
						}
					}
				}
			else if (tile == 9) {
				loadDialogue(149);
			}
			else
				return;
		}
		else
			return;
		// Shared tail for every handled tile that did not return early.
		dialogOpen = true;
		muteAll();
		playSound(2);
	}

    /**
     * Builds the current stage. It restores the save or starts a new game for progress -1 and -2,
     * picks the entry point, loads the tile sheet, configures tileMap from loadLevel and replays
     * the map edits that progress has unlocked.
     */
    private void initLevel() {
        delayTicks = 0;
        // Random encounters are the default battle type on the map.
        battleType = 2;
        quantity = 0;
        cursorImage = getImageByCode(50342);
        inputMode = 0;
        subMode = 0;
        bannerId = 0;
        dialogTimer = 0;
        needsRedraw = true;
        dialogHasChoice = false;
        stageChanged = false;
        dialogOpen = false;
        // Copies the last stored position into the player, so the side tests in the stage switch
        // below read where the previous map was left, not where the view currently is.
        player.x = savedX;
        player.y = savedY;
        if (progress == -1) {
            // Continue from the saved game
            playerData.playerStats = null;
            if (playerData.playerStats == null) {
                playerData.loadGameData();
            }
            // playerStats layout: 0–3 firstHeroStats, 4–7 secondHeroStats, 8 gold, 9–17 the nine item
            // counts, 18 progress, 19 stage, 20–27 eventStates, 29 playTime. Index 28 is not
            // read here, so the array needs at least 30 entries.
            firstHeroStats = new int[]{playerData.playerStats[0], playerData.playerStats[1], playerData.playerStats[2], playerData.playerStats[3]};
            secondHeroStats = new int[]{playerData.playerStats[4], playerData.playerStats[5], playerData.playerStats[6], playerData.playerStats[7]};
            gold = playerData.playerStats[8];
            itemCounts = new int[]{playerData.playerStats[9], playerData.playerStats[10], playerData.playerStats[11], playerData.playerStats[12], playerData.playerStats[13], playerData.playerStats[14], playerData.playerStats[15], playerData.playerStats[16], playerData.playerStats[17]};
            progress = playerData.playerStats[18];
            stage = playerData.playerStats[19];
            eventStates = new int[]{playerData.playerStats[20], playerData.playerStats[21], playerData.playerStats[22], playerData.playerStats[23], playerData.playerStats[24], playerData.playerStats[25], playerData.playerStats[26], playerData.playerStats[27]};
            playTime = playerData.playerStats[29];
            playerData.playerStats = null;
            // Only stages 1, 3, 5 and 6 get a fixed restart point. For any other saved stage the
            // position already in savedX/savedY is kept, and the frame is left unchanged.
            if (stage == 1) {
                savedX = 64;
                savedY = 154;
                player.frame = 6;
            } else if (stage == 3) {
                savedX = 528;
                savedY = 534;
                player.frame = 6;
            } else if (stage == 5) {
                savedX = 432;
                savedY = 38;
                player.frame = 6;
            } else if (stage == 6) {
                savedX = 256;
                savedY = 502;
                player.frame = 6;
            }
        } else if (progress == -2) {
            // New game defaults
            progress = 1;
            stage = 1;
            gold = 50;
            firstHeroStats = new int[]{31, 10, 0, 1};
            secondHeroStats = new int[]{15, 31, 0, 1};
            itemCounts = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0};
            eventStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
            playTime = 0;
            savedX = 32;
            savedY = 26;
            player.frame = 6;
        } else if (!actionPending) {
            // Entry point depends on which side of the previous map was left
            switch(stage) {
                // Stage 1 is entered only from stage 2, always at its top edge.
                case 1:
                    player.frame = 6;
                    savedX = 144;
                    savedY = 10;
                    break;
                case 2:
                    savedX = 48;
                    // The previous y picks the entry. Below 200 gives savedY 438 with frame 2;
                    // otherwise savedY is 10 with frame 6. savedX is 48 either way.
                    if (player.y < 200) {
                        player.frame = 2;
                        savedY = 438;
                    } else {
                        player.frame = 6;
                        savedY = 10;
                    }
                    break;
                case 3:
                    if (player.y < 100) {
                        player.frame = 2;
                        savedX = 48;
                        savedY = 762;
                    } else {
                        player.frame = 6;
                        savedY = 10;
                        if (player.y > 200 && player.x < 50) {
                            savedX = 16;
                        } else {
                            savedX = 752;
                        }
                    }
                    break;
                case 4:
                    if (player.y < 100) {
                        player.frame = 2;
                        savedX = 32;
                        savedY = 438;
                    } else {
                        player.frame = 6;
                        savedX = 432;
                        savedY = 10;
                    }
                    break;
                case 5:
                    if (player.y < 100) {
                        player.frame = 2;
                        savedX = 160;
                        savedY = 438;
                    } else {
                        player.frame = 6;
                        savedX = 32;
                        savedY = 10;
                    }
                    break;
                case 6:
                    if (player.y > 100) {
                        player.frame = 6;
                        savedX = 240;
                        savedY = 6;
                    } else if (player.y < 100 && player.x > 256) {
                        player.frame = 2;
                        savedX = 208;
                        savedY = 518;
                    } else {
                        player.frame = 2;
                        savedX = 272;
                        savedY = 518;
                    }
                    break;
                case 7:
                    // Clearing tilesCaptured here makes the stage 7 tiles get recaptured from the
                    // freshly loaded map on this kind of entry. Continue, new game and the
                    // actionPending path keep the tiles captured on an earlier entry.
                    tilesCaptured = false;
                    player.frame = 2;
                    savedX = 192;
                    savedY = 438;
            }
        } else {
            // With actionPending set, savedX/savedY keep their values and only the player is
            // moved to the origin before moveTo repositions it.
            player.moveTo(0, 0);
        }

        // Any failure while loading is swallowed. An image not yet reassigned keeps its previous
        // value, and portraitImage is not loaded if the first call throws.
        try {
            int imageCode = 0;
            // One tile sheet per stage. An unknown stage passes code 0, which returns images[0].
            if (stage == 1) {
                imageCode = 33050;
            } else if (stage == 2) {
                imageCode = 31656;
            } else if (stage == 3) {
                imageCode = 30069;
            } else if (stage == 4) {
                imageCode = 28414;
            } else if (stage == 5) {
                imageCode = 27072;
            } else if (stage == 6) {
                imageCode = 24056;
            } else if (stage == 7) {
                imageCode = 22552;
            }

            sceneImage = getImageByCode(imageCode);
            portraitImage = getImageByCode(2151);
        } catch (Exception ignored) {
        }

        // Placed after every branch, so the player always ends at the final savedX/savedY,
        // whichever path set them.
        player.moveTo(savedX, savedY);
        player.move(0, 0);
        actionPending = false;
        battleOver = false;
        frameCounter = 0;
        // Two lists of tile ids per stage for configure. The last entry of extraTiles is filled
        // after the branch from extraIndex and extraValue.
        byte[] baseTiles;
        byte[] extraTiles;
        byte extraValue;
        int extraIndex;
        if (stage == 1) {
            baseTiles = new byte[]{0, 3, 4};
            extraTiles = new byte[5];
            extraTiles[0] = 5;
            extraTiles[1] = 6;
            extraTiles[2] = 7;
            extraTiles[3] = 3;
            extraIndex = 4;
            extraValue = 4;
        } else if (stage == 2) {
            baseTiles = new byte[]{0, 1, 4, 9, 10};
            extraTiles = new byte[7];
            extraTiles[0] = 2;
            extraTiles[1] = 3;
            extraTiles[2] = 6;
            extraTiles[3] = 7;
            extraTiles[4] = 8;
            extraTiles[5] = 9;
            extraIndex = 6;
            extraValue = 10;
        } else if (stage == 3) {
            baseTiles = new byte[]{0, 9, 10};
            extraTiles = new byte[7];
            extraTiles[0] = 2;
            extraTiles[1] = 4;
            extraTiles[2] = 6;
            extraTiles[3] = 7;
            extraTiles[4] = 8;
            extraTiles[5] = 9;
            extraIndex = 6;
            extraValue = 10;
        } else if (stage == 4) {
            baseTiles = new byte[]{0, 2, 9};
            extraTiles = new byte[6];
            extraTiles[0] = 2;
            extraTiles[1] = 5;
            extraTiles[2] = 6;
            extraTiles[3] = 7;
            extraTiles[4] = 8;
            extraIndex = 5;
            extraValue = 9;
        } else if (stage == 5) {
            baseTiles = new byte[]{0, 3, 8, 9};
            extraTiles = new byte[4];
            extraTiles[0] = 6;
            extraTiles[1] = 7;
            extraTiles[2] = 8;
            extraIndex = 3;
            extraValue = 9;
        } else if (stage == 6) {
            baseTiles = new byte[]{0, 9, 10, 11, 13};
            extraTiles = new byte[7];
            extraTiles[0] = 5;
            extraTiles[1] = 6;
            extraTiles[2] = 8;
            extraTiles[3] = 10;
            extraTiles[4] = 13;
            extraTiles[5] = 14;
            extraIndex = 6;
            extraValue = 15;
        } else {
            baseTiles = new byte[]{0, 10};
            extraTiles = new byte[5];
            extraTiles[0] = 4;
            extraTiles[1] = 5;
            extraTiles[2] = 8;
            extraTiles[3] = 9;
            extraIndex = 4;
            extraValue = 10;
        }

        // extraIndex is always the last index, so the array is completely filled.
        extraTiles[extraIndex] = extraValue;
        byte[][] levelData = loadLevel(stage);
        // Only the second argument differs between stages. For a stage outside 1–7 configure is
        // not called, and tileMap keeps its previous map while levelData is unused.
        if (stage == 1 || stage == 2 || stage == 3) {
            tileMap.configure(sceneImage, 11, 1, null, 0, 0, 16, 16, levelData, baseTiles, extraTiles, null, 50, 176, 208);
        } else if (stage == 4 || stage == 5) {
            tileMap.configure(sceneImage, 10, 1, null, 0, 0, 16, 16, levelData, baseTiles, extraTiles, null, 50, 176, 208);
        } else if (stage == 6) {
            tileMap.configure(sceneImage, 18, 1, null, 0, 0, 16, 16, levelData, baseTiles, extraTiles, null, 50, 176, 208);
        } else if (stage == 7) {
            tileMap.configure(sceneImage, 12, 1, null, 0, 0, 16, 16, levelData, baseTiles, extraTiles, null, 50, 176, 208);
        }

        // Stage 7 tiles are captured once and restored on every later entry
        if (!tilesCaptured && stage == 7) {
            capturedTiles[0] = tileMap.tileIds[23][24];
            capturedTiles[1] = tileMap.tileIds[26][26];
            capturedTiles[2] = tileMap.tileIds[20][18];
            capturedTiles[3] = tileMap.tileIds[12][19];
            capturedTiles[4] = tileMap.tileIds[23][28];
            capturedTiles[5] = tileMap.tileIds[17][15];
            capturedTiles[6] = tileMap.tileIds[12][11];
            capturedTiles[7] = tileMap.tileIds[13][4];
            capturedTiles[8] = tileMap.tileIds[12][15];
            capturedTiles[9] = tileMap.tileIds[5][27];
            tilesCaptured = true;
        }

        // Apply map changes unlocked by story progress
        if (stage == 1) {
            if (progress >= 2) {
                tileMap.tileIds[1][9] = 0;
                tileMap.tileIds[1][10] = 0;
            }
        } else if (stage == 2) {
            // The chains are nested, so each threshold also applies the earlier ones. On stage 6 a
            // cell can be placed and later cleared: [24][22] is 5 at progress 32 and 0 from 33.
            if (progress >= 4) {
                tileMap.tileIds[3][3] = 4;
                if (progress >= 5) {
                    tileMap.tileIds[1][3] = 0;
                }
            }
        } else if (stage == 3) {
            if (progress >= 22) {
                tileMap.tileIds[4][25] = 0;
                if (progress >= 30) {
                    tileMap.tileIds[2][47] = 0;
                }
            }
        } else if (stage == 4) {
            if (progress >= 23) {
                tileMap.tileIds[23][7] = 0;
                tileMap.tileIds[23][6] = 0;
                if (progress >= 24) {
                    tileMap.tileIds[27][19] = 0;
                    tileMap.tileIds[28][19] = 0;
                    tileMap.tileIds[26][11] = 0;
                    if (progress >= 25) {
                        tileMap.tileIds[20][9] = 0;
                        tileMap.tileIds[20][10] = 0;
                        tileMap.tileIds[21][28] = 0;
                        if (progress >= 26) {
                            tileMap.tileIds[8][12] = 0;
                            tileMap.tileIds[13][6] = 0;
                            if (progress >= 27) {
                                tileMap.tileIds[4][12] = 0;
                                tileMap.tileIds[5][12] = 0;
                                tileMap.tileIds[10][18] = 0;
                                if (progress >= 28) {
                                    tileMap.tileIds[3][8] = 0;
                                    if (progress >= 29) {
                                        tileMap.tileIds[5][1] = 0;
                                        if (progress >= 30) {
                                            tileMap.tileIds[1][27] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (stage == 5) {
            if (progress >= 31) {
                tileMap.tileIds[2][6] = 0;
            }
        } else if (stage == 6) {
            if (progress >= 31) {
                tileMap.tileIds[32][13] = 11;
                tileMap.tileIds[32][17] = 11;
                tileMap.tileIds[30][13] = 15;
                tileMap.tileIds[30][17] = 15;
                if (progress >= 32) {
                    tileMap.tileIds[24][22] = 5;
                    if (progress >= 33) {
                        tileMap.tileIds[24][22] = 0;
                        if (progress >= 34) {
                            tileMap.tileIds[24][26] = 5;
                            if (progress >= 35) {
                                tileMap.tileIds[24][26] = 0;
                                if (progress >= 36) {
                                    tileMap.tileIds[13][20] = 5;
                                    if (progress >= 37) {
                                        tileMap.tileIds[13][20] = 0;
                                        tileMap.tileIds[1][19] = 5;
                                        if (progress >= 38) {
                                            tileMap.tileIds[1][19] = 0;
                                            tileMap.tileIds[24][7] = 5;
                                            if (progress >= 39) {
                                                tileMap.tileIds[24][7] = 0;
                                                if (progress >= 40) {
                                                    tileMap.tileIds[13][27] = 5;
                                                    if (progress >= 41) {
                                                        tileMap.tileIds[13][27] = 0;
                                                        if (progress >= 42) {
                                                            tileMap.tileIds[24][15] = 5;
                                                            if (progress >= 43) {
                                                                tileMap.tileIds[24][15] = 0;
                                                                tileMap.tileIds[4][15] = 5;
                                                                if (progress >= 44) {
                                                                    tileMap.tileIds[4][15] = 0;
                                                                    if (progress >= 45) {
                                                                        tileMap.tileIds[1][15] = 0;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (stage == 7) {
            if (progress >= 46) {
                tileMap.tileIds[6][4] = 11;
                if (progress >= 47) {
                    tileMap.tileIds[10][4] = 11;
                    if (progress >= 48) {
                        tileMap.tileIds[24][13] = 11;
                        if (progress >= 49) {
                            tileMap.tileIds[21][4] = 11;
                            if (progress >= 50) {
                                tileMap.tileIds[26][9] = 11;
                                if (progress >= 51) {
                                    tileMap.tileIds[27][16] = 11;
                                    if (progress >= 52) {
                                        tileMap.tileIds[6][19] = 11;
                                        if (progress >= 53) {
                                            tileMap.tileIds[21][24] = 11;
                                            if (progress >= 54) {
                                                tileMap.tileIds[6][11] = 11;
                                                tileMap.tileIds[9][15] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Written after the progress edits. capturedTiles is public, so whatever it holds at this
            // point replaces the level file's value in these ten cells.
            tileMap.tileIds[23][24] = capturedTiles[0];
            tileMap.tileIds[26][26] = capturedTiles[1];
            tileMap.tileIds[20][18] = capturedTiles[2];
            tileMap.tileIds[12][19] = capturedTiles[3];
            tileMap.tileIds[23][28] = capturedTiles[4];
            tileMap.tileIds[17][15] = capturedTiles[5];
            tileMap.tileIds[12][11] = capturedTiles[6];
            tileMap.tileIds[13][4] = capturedTiles[7];
            tileMap.tileIds[12][15] = capturedTiles[8];
            tileMap.tileIds[5][27] = capturedTiles[9];
        }

        System.gc();
        busy = false;
    }

    /**
     * Prepares a battle. It clears the per-battle flags, randomises the backdrop and the opening
     * turn, loads the enemy tier for the stage, fills enemySlots, loads the images and works out
     * the rewards.
     */
    private void resetGame() {
        actedFlags[2] = false;
        actedFlags[1] = false;
        actedFlags[0] = false;
        wheelOffset = 15;
        damageDealt = 0;
        healAmount = 0;
        pendingSkill = 0;
        countdown = 30;
        this.phase = 0;
        this.weakenedHits = 0;
        this.commandIndex = 0;
        battleOver = false;
        inputMode = 0;
        this.actionFrames = 0;
        randomOffsets = new int[11];
        for (int i = 0; i < randomOffsets.length; i++) {
            // 0 to 12 times 16, so each offset falls on a cell boundary, which drawField compares
            // with cell y values.
            randomOffsets[i] = (Math.abs(this.random.nextInt() % 13)) * 16;
        }
        // Gives 1 or 2 and picks the opening turn. It must be read before the random-battle
        // loop below reuses cursorIndex as a scratch roll.
        this.cursorIndex = Math.abs(this.random.nextInt() % 2) + 1;
        // A roll of 1 gives the heroes the first move, and 2 starts with the first enemy's turn.
        if (this.cursorIndex == 1) {
            this.turn = 0;
        } else {
            this.turn = 2;
        }
        // Zeroing first leaves unfilled slots at row 0 with health 0, which advanceTurn treats as
        // absent.
        enemySlots = new int[]{0, 0, 0, 0, 0, 0};
        int pair;
        // Stage 1 loads no tier and keeps whatever enemyStats held, since rollEncounter never
        // starts a battle there.
        if (stage == 2) {
            GameScreen.loadStats(1);
        } else if (stage == 3) {
            GameScreen.loadStats(2);
        } else if (stage == 4) {
            GameScreen.loadStats(2);
        } else if (stage == 5) {
            GameScreen.loadStats(3);
        } else if (stage == 6) {
            GameScreen.loadStats(4);
        } else if (stage == 7) {
            GameScreen.loadStats(5);
        }
        // Random fights have 1 to 3 enemies, each row chosen by a roll from 1 to 10: 1 or 2 gives
        // row 2, 3 to 5 row 1, and 6 to 10 row 0, except on stage 7, where 10 gives row 3.
        if (battleType == 2) {
            this.enemiesInBattle = Math.abs(this.random.nextInt() % 3) + 1;
            for (int slot = 0; slot < this.enemiesInBattle * 2; slot += 2) {
                this.cursorIndex = Math.abs(this.random.nextInt() % 10) + 1;
                if (this.cursorIndex > 5) {
                    if (stage == 7) {
                        if (this.cursorIndex > 9) {
                            enemySlots[slot] = 3;
                            enemySlots[slot + 1] = enemyStats[3][1];
                        } else {
                            enemySlots[slot] = 0;
                            enemySlots[slot + 1] = enemyStats[0][1];
                        }
                    } else {
                        enemySlots[slot] = 0;
                        enemySlots[slot + 1] = enemyStats[0][1];
                    }
                } else if (this.cursorIndex > 2) {
                    enemySlots[slot] = 1;
                    enemySlots[slot + 1] = enemyStats[1][1];
                } else {
                    enemySlots[slot] = 2;
                    enemySlots[slot + 1] = enemyStats[2][1];
                }
            }
        } else {
            this.enemiesInBattle = 3;
            // Scripted fights use fixed line-ups: three of row 2 for type 3 on stages 4 and 6 and
            // on stage 3; otherwise two of row 2 and one of row 3; and on stage 7 rows 3, 3 and 4,
            // which makes it the final fight, type 10.
            if ((stage == 4 || stage == 6) && battleType == 3) {
                enemySlots[0] = 2;
                enemySlots[1] = enemyStats[2][1];
                enemySlots[2] = 2;
                enemySlots[3] = enemyStats[2][1];
                enemySlots[4] = 2;
                enemySlots[5] = enemyStats[2][1];
            } else if (stage == 3) {
                enemySlots[0] = 2;
                enemySlots[1] = enemyStats[2][1];
                enemySlots[2] = 2;
                enemySlots[3] = enemyStats[2][1];
                enemySlots[4] = 2;
                enemySlots[5] = enemyStats[2][1];
            } else if (stage == 4 || stage == 5 || stage == 2 || stage == 6) {
                enemySlots[0] = 2;
                enemySlots[1] = enemyStats[2][1];
                enemySlots[2] = 2;
                enemySlots[3] = enemyStats[2][1];
                enemySlots[4] = 3;
                enemySlots[5] = enemyStats[3][1];
            } else if (stage == 7) {
                enemySlots[0] = 3;
                enemySlots[1] = enemyStats[3][1];
                enemySlots[2] = 3;
                enemySlots[3] = enemyStats[3][1];
                enemySlots[4] = 4;
                enemySlots[5] = enemyStats[4][1];
                battleType = 10;
            }
        }
        int[] imageCodes = new int[3];
        int[] altCodes = new int[3];

        // Sheet code per enemy, from its column 0 value. Empty slots keep row 0 and so load row
        // 0's sheet.
        for (int index = 0; index < 3; ++index) {
            switch (enemyStats[enemySlots[index * 2]][0]) {
                case 1: {
                    imageCodes[index] = 20412;
                    altCodes[index] = 1618;
                    break;
                }
                case 3: {
                    imageCodes[index] = 15236;
                    altCodes[index] = 1832;
                    break;
                }
                case 5: {
                    imageCodes[index] = 13648;
                    altCodes[index] = 1584;
                    break;
                }
                case 8: {
                    imageCodes[index] = 10147;
                    altCodes[index] = 1375;
                    break;
                }
                case 10: case 20: case 51: {
                    imageCodes[index] = 11526;
                    altCodes[index] = 2118;
                    break;
                }
                case 25: {
                    imageCodes[index] = 6425;
                    altCodes[index] = 1768;
                    break;
                }
                case 30: case 40: case 60: {
                    imageCodes[index] = 8197;
                    altCodes[index] = 1946;
                    break;
                }
                case 45: {
                    imageCodes[index] = 2660;
                    altCodes[index] = 1587;
                    break;
                }
                case 50: case 100: {
                    imageCodes[index] = 4251;
                    altCodes[index] = 2170;
                    break;
                }
                case 75: case 150: {
                    imageCodes[index] = 19314;
                    altCodes[index] = 1094;
                    break;
                }
                case 500: {
                    imageCodes[index] = 17072;
                    altCodes[index] = 2238;
                    break;
                }
            }
        }

        // The first failing load skips every later assignment. The fresh enemyImages and effectImages
        // arrays then keep null entries.
        try {
            heroImage = getImageByCode(58070);
            enemyImages = new Image[3];
            enemyImages[0] = getImageByCode(imageCodes[0]);
            enemyImages[1] = getImageByCode(imageCodes[1]);
            enemyImages[2] = getImageByCode(imageCodes[2]);
            sceneImage = getImageByCode(0);
            iconImage = getImageByCode(52288);
            portraitImage = getImageByCode(2151);
            commandIcons = getImageByCode(61264);
            cursorImage = getImageByCode(50342);
            popupImage = getImageByCode(52441);
            effectImages = new Image[7];
            effectImages[0] = getImageByCode(55623);
            effectImages[1] = getImageByCode(55163);
            effectImages[2] = getImageByCode(54481);
            effectImages[3] = getImageByCode(54160);
            effectImages[4] = getImageByCode(53925);
            effectImages[5] = getImageByCode(53476);
            effectImages[6] = getImageByCode(52773);
        } catch (Exception ignored) {
        }

        goldGain = 0;
        expGain = 0;
        for (pair = 0; pair < this.enemiesInBattle * 2; pair += 2) {
            // Rewards count only the filled slots: experience doubles after adding each value, and
            // gold adds a random 1 to 10 times the value for each enemy.
            expGain = (expGain + enemyStats[enemySlots[pair]][0]) * 2;
            goldGain += Math.abs(this.random.nextInt() % (10 * enemyStats[enemySlots[pair]][0])) + 1;
        }

        // questStep 12 replaces the experience reward with a flat 500.
        if (questStep == 12) {
            expGain = 500;
        }

        this.busy = false;
    }

    /**
     * Returns the slot of the position-th owned item, counting from 1: with counts {0, 3, 0, 2,
     * ...}, position 2 gives slot 3. When fewer items are owned it returns the count of owned
     * items minus one.
     */
    private static int findSlot(int position) {
        int count = -1;
        int index = 0;

        while (index < 9) {
            if (itemCounts[index] != 0) {
                ++count;
            }
            if (count + 1 == position) {
                return index;
            }
            ++index;
        }
        return count;
    }

    /**
     * Turns 2, 3 and 4 are those of enemy slots 0, 1 and 2. After an enemy acts, this moves
     * on to the next living slot, or else to 5 or 6 depending on whether firstHeroStats[0] is
     * nonzero.
     */
    public final void advanceTurn() {
        if (turn == 2 || turn == 3 || turn == 4) {
            // cursorIndex is reused for the hero target, 1 or 2, which also becomes actionTarget.
            cursorIndex = chooseHeroTarget();
            attack(cursorIndex);
        }
        // Records who acted and on which target before turn moves on.
        actor = turn;
        actionTarget = cursorIndex;
        // Slot health sits at enemySlots[3] and [5]. A zero there skips that enemy's turn.
        if (turn < 1 + enemiesInBattle) {
            if (turn == 2 && enemySlots[3] != 0) {
                turn = 3;
            } else if (turn == 2 && enemySlots[3] == 0 && enemySlots[5] != 0) {
                turn = 4;
            } else if (turn == 3 && enemySlots[5] != 0) {
                turn = 4;
            } else if (firstHeroStats[0] != 0) {
                turn = 5;
            } else {
                turn = 6;
            }
        } else if (firstHeroStats[0] != 0) {
            turn = 5;
        } else {
            turn = 6;
        }
    }

    // The acting enemy attacks the given target; one random roll picks a special move by enemy type
    private void attack(int target) {
        // The slot row sits at enemySlots[(turn-1)*2-2], so turn must be 2..4 here.
        // State 3 reads index 2, for example.
        int selfHeal = 0;
        boolean hitsBoth = false;
        // Base damage is column 2. One roll from 1 to 10 picks a special by column 0 value: a
        // critical adds half; action 3 doubles; 4 hits both heroes; 5 weakens for three hits and
        // does no damage; 6 heals the enemy by half the damage; and 7 deals 9999.
        int damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2];
        switch (enemyStats[enemySlots[(turn - 1) * 2 - 2]][0]) {
            case 1: case 3: case 5: case 8: case 25: case 45: {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 9) {
                    damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] + enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    actionFrames = 4;
                    muteAll();
                    playSound(3);
                }
                break;
            }
            case 10: case 20: case 51: {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] + enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    actionFrames = 4;
                    muteAll();
                    playSound(3);
                } else if (roll > 7) {
                    actionType = 3;
                    actionFrames = 8;
                    muteAll();
                    playSound(5);
                    damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] + enemyStats[enemySlots[(turn - 1) * 2 - 2]][2];
                }
                break;
            }
            case 30: case 40: case 60: {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] + enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    actionFrames = 4;
                    muteAll();
                    playSound(3);
                } else if (roll > 6) {
                    hitsBoth = true;
                    actionType = 4;
                    actionFrames = 8;
                    muteAll();
                    playSound(5);
                }
                break;
            }
            case 50: case 100: {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] + enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    actionFrames = 4;
                    muteAll();
                    playSound(3);
                } else if (roll > 6) {
                    // Takes effect only when weakenedHits is 0. Otherwise the sound still plays but
                    // the hit keeps base damage and counts as a plain hit.
                    if (weakenedHits == 0) {
                        damage = 0;
                        actionFrames = 8;
                        actionType = 5;
                        weakenedHits = 3;
                    }
                    muteAll();
                    playSound(5);
                }
                break;
            }
            case 75: case 150: {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    actionType = 2;
                    actionFrames = 4;
                    muteAll();
                    playSound(3);
                    damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] + enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] / 2;
                } else if (roll > 6) {
                    selfHeal = 1;
                    actionType = 6;
                    actionFrames = 8;
                    muteAll();
                    playSound(5);
                }
                break;
            }
            case 500: {
                int roll = Math.abs(this.random.nextInt() % 10) + 1;
                if (roll > 8) {
                    damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] + enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    actionFrames = 4;
                    muteAll();
                    playSound(3);
                } else if (roll > 7) {
                    selfHeal = 1;
                    actionType = 6;
                    actionFrames = 8;
                    muteAll();
                    playSound(5);
                } else if (roll > 6) {
                    if (weakenedHits == 0) {
                        damage = 0;
                        actionFrames = 8;
                        actionType = 5;
                        weakenedHits = 3;
                    }
                    muteAll();
                    playSound(5);
                } else if (roll > 5) {
                    hitsBoth = true;
                    actionType = 4;
                    actionFrames = 8;
                    muteAll();
                    playSound(5);
                } else if (roll > 4) {
                    actionType = 3;
                    actionFrames = 8;
                    muteAll();
                    playSound(5);
                    damage = enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] + enemyStats[enemySlots[(turn - 1) * 2 - 2]][2];
                } else if (roll > 3) {
                    actionType = 7;
                    actionFrames = 8;
                    muteAll();
                    playSound(5);
                    damage = 9999;
                }
                break;
            }
        }

        // Hero defence is subtracted here inline, using the same formulas as getStatValue(8) and
        // (18).
        if (firstHeroStats[0] != 0 && (hitsBoth || target == 1)) {
            int damageA = damage - (firstHeroStats[3] * firstHeroStats[3] / 8 + 5);
            if (hitsBoth) {
                guardFlags[0] = true;
            }

            // A roll with no special keeps the base damage, so the plain hit animation is set
            // here.
            if (damage == enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] && !hitsBoth && selfHeal == 0) {
                actionType = 1;
                actionFrames = 4;
                muteAll();
                playSound(3);
            }

            if (damageA < 1) {
                damageA = 1;
            }

            // Stone Skin halves each hit while its counter lasts, and the weaken special itself
            // does not use a charge.
            if (damageDealt != 0 && actionType != 5) {
                damageA /= 2;
                --damageDealt;
            }

            damageShown = damageA;
            firstHeroStats[0] -= damageA;
            if (firstHeroStats[0] < 0) {
                firstHeroStats[0] = 0;
            }
        }

        if (secondHeroStats[0] != 0 && (hitsBoth || target == 2)) {
            int damageB = damage - (secondHeroStats[3] * secondHeroStats[3] / 10 + 2);
            if (hitsBoth) {
                guardFlags[1] = true;
            }

            if (damage == enemyStats[enemySlots[(turn - 1) * 2 - 2]][2] && !hitsBoth && selfHeal == 0) {
                actionType = 1;
                actionFrames = 4;
                muteAll();
                playSound(3);
            }

            if (damageB < 1) {
                damageB = 1;
            }

            if (healAmount != 0 && actionType != 5) {
                damageB /= 2;
                --healAmount;
            }

            damageShown = damageB;
            secondHeroStats[0] -= damageB;
            if (secondHeroStats[0] < 0) {
                secondHeroStats[0] = 0;
            }
        }

        if (secondHeroStats[0] == 0 && firstHeroStats[0] == 0) {
            battleOver = true;
        }

        // Self-heal restores half the base damage, capped at the enemy's full health from column
        // 1.
        if (selfHeal == 1) {
            enemySlots[(turn - 1) * 2 - 1] += damage / 2;
            if (enemySlots[(turn - 1) * 2 - 1] > enemyStats[enemySlots[(turn - 1) * 2 - 2]][1]) {
                enemySlots[(turn - 1) * 2 - 1] = enemyStats[enemySlots[(turn - 1) * 2 - 2]][1];
            }
        }
    }

    /**
     * The key is (palette - 1) * 20 + shade, so each stage has a block of 20 tile ids: stage 3
     * tile 4 gives 44. Unlisted keys leave the colour as it was.
     */
    private static void setPaletteColor(int palette, int shade) {
        switch ((palette - 1) * 20 + shade) {
            case 0: graphics.setColor(109, 183, 71); break;
            case 1: graphics.setColor(36, 101, 19); break;
            case 2: graphics.setColor(110, 102, 110); break;
            case 3: case 4: graphics.setColor(189, 154, 132); break;
            case 5: case 6: case 7: case 28: case 46: case 47: case 48: case 66: case 67: case 116: case 117: graphics.setColor(253, 92, 65); break;
            case 8: case 9: case 10: graphics.setColor(158, 1, 1); break;
            case 20: graphics.setColor(172, 143, 91); break;
            case 21: graphics.setColor(133, 105, 56); break;
            case 22: graphics.setColor(217, 203, 176); break;
            case 23: case 24: graphics.setColor(132, 113, 78); break;
            case 25: graphics.setColor(96, 49, 49); break;
            case 26: graphics.setColor(163, 21, 21); break;
            case 27: graphics.setColor(192, 213, 140); break;
            case 29: case 30: graphics.setColor(52, 120, 34); break;
            case 40: case 60: graphics.setColor(109, 183, 71); break;
            case 41: case 42: case 63: graphics.setColor(161, 111, 80); break;
            case 43: case 45: case 61: graphics.setColor(40, 105, 7); break;
            case 44: case 64: graphics.setColor(251, 138, 138); break;
            case 49: case 50: graphics.setColor(119, 221, 255); break;
            case 62: case 69: case 109: case 110: case 113: case 130: graphics.setColor(165, 232, 254); break;
            case 65: case 106: graphics.setColor(240, 240, 240); break;
            case 68: graphics.setColor(248, 48, 40); break;
            case 80: graphics.setColor(155, 143, 124); break;
            case 81: case 85: graphics.setColor(61, 103, 50); break;
            case 82: case 84: graphics.setColor(187, 47, 47); break;
            case 83: graphics.setColor(0, 222, 255); break;
            case 86: case 108: case 114: case 115: case 129: graphics.setColor(255, 0, 0); break;
            case 87: graphics.setColor(255, 127, 107); break;
            case 88: case 89: graphics.setColor(193, 247, 255); break;
            case 100: graphics.setColor(240, 174, 104); break;
            case 101: case 102: case 103: graphics.setColor(134, 90, 43); break;
            case 104: case 105: graphics.setColor(30, 60, 81); break;
            case 107: graphics.setColor(57, 44, 41); break;
            case 111: graphics.setColor(121, 123, 173); break;
            case 112: graphics.setColor(52, 55, 122); break;
            case 120: graphics.setColor(228, 202, 153); break;
            case 121: case 122: case 123: graphics.setColor(100, 87, 62); break;
            case 124: case 125: graphics.setColor(133, 119, 93); break;
            case 126: graphics.setColor(68, 68, 68); break;
            case 127: graphics.setColor(230, 215, 215); break;
            case 128: case 131: graphics.setColor(123, 149, 73); break;
        }

    }

    /**
     * Returns the hero an enemy attacks, 1 or 2. Both arrays must be non-null with at least one
     * element, or this throws. If both first elements are zero, the result is 2 because the first
     * check wins.
     */
    private int chooseHeroTarget() {
        int variant = Math.abs(random.nextInt() % 2) + 1;
        if (firstHeroStats[0] == 0) {
            variant = 2;
        } else if (secondHeroStats[0] == 0) {
            variant = 1;
        }
        return variant;
    }

    // Loads the stat table for tiers 1 to 5; any other tier leaves it unchanged.
    private static void loadStats(int tier) {
        if (tier == 1) {
            enemyStats = new int[4][];
            enemyStats[0] = new int[]{1, 10, 3, 1};
            enemyStats[1] = new int[]{3, 30, 9, 3};
            enemyStats[2] = new int[]{5, 50, 15, 5};
            enemyStats[3] = new int[4];
            enemyStats[3][0] = 10;
            enemyStats[3][1] = 500;
            enemyStats[3][2] = 25;
            enemyStats[3][3] = 19;
            return;
        }
        if (tier == 2) {
            enemyStats = new int[4][];
            enemyStats[0] = new int[]{5, 100, 20, 5};
            // Rows 1 and 2 of tier 2 hold a fifth value; every reader uses only columns 0 to 3.
            enemyStats[1] = new int[]{8, 300, 50, 25, 8};
            enemyStats[2] = new int[]{10, 500, 75, 30, 10};
            enemyStats[3] = new int[4];
            enemyStats[3][0] = 30;
            enemyStats[3][1] = 2000;
            enemyStats[3][2] = 150;
            enemyStats[3][3] = 85;
            return;
        }
        if (tier == 3) {
            enemyStats = new int[4][];
            enemyStats[0] = new int[]{20, 1000, 125, 60};
            enemyStats[1] = new int[]{25, 1500, 200, 100};
            enemyStats[2] = new int[]{30, 2000, 250, 175};
            enemyStats[3] = new int[4];
            enemyStats[3][0] = 50;
            enemyStats[3][1] = 5000;
            enemyStats[3][2] = 320;
            enemyStats[3][3] = 300;
            return;
        }
        if (tier == 4) {
            enemyStats = new int[4][];
            enemyStats[0] = new int[]{40, 3000, 280, 200};
            enemyStats[1] = new int[]{45, 4000, 400, 250};
            enemyStats[2] = new int[]{50, 5000, 600, 300};
            enemyStats[3] = new int[4];
            enemyStats[3][0] = 75;
            enemyStats[3][1] = 20000;
            enemyStats[3][2] = 800;
            enemyStats[3][3] = 450;
            return;
        }
        if (tier == 5) {
            enemyStats = new int[5][];
            enemyStats[0] = new int[]{51, 6000, 700, 400};
            enemyStats[1] = new int[]{60, 8000, 900, 600};
            enemyStats[2] = new int[]{100, 10000, 1100, 800};
            enemyStats[3] = new int[]{150, 20000, 1300, 1000};
            enemyStats[4] = new int[4];
            enemyStats[4][0] = 500;
            enemyStats[4][1] = 50000;
            enemyStats[4][2] = 1500;
            enemyStats[4][3] = 1200;
            return;
        }
    }

    // Loads the text lines for the given key; an unknown key leaves them unchanged.
    private static void loadDialogue(int key) {
        // Keys 100 to 150 are map dialogs with the speaker first; 60 and 61 are the help and story
        // texts; and 1 to 3 are the skill and item descriptions, two lines each.
        if (key == 100) {
            dialogLines = new String[]{
                "Gweneya", "", "Do you want to rest", "in my Inn?"
            };
            return;
        }
        if (key == 101) {
            dialogLines = new String[]{
                "Ithwenn", "I heard the Dread Lord is", "raising the dead from their",
                "peaceful slumber...poor Mama,", "I fear for her soul."
            };
            return;
        }
        if (key == 102) {
            dialogLines = new String[]{
                "Balin", "Have you heard of the", "Dread Lord? The whole", "town is in fear."
            };
            return;
        }
        if (key == 103) {
            dialogLines = new String[]{
                "Fellham Guard", "", "Halt! These grounds are", "off limits for civilians."
            };
            return;
        }
        if (key == 105) {
            dialogLines = new String[]{
                "Shady Dealer", "Psst!! You look like the", "adventuring sort. Come here", "and take a look at my goods."
            };
            return;
        }
        if (key == 106) {
            dialogLines = new String[]{
                "Bryas", "", "Stay away from me! Here,", "take this and go away!"
            };
            return;
        }
        if (key == 107) {
            dialogLines = new String[]{
                "Galann", "The Dread Lord's army has", "been trying to take over",
                "Fellham but the Council", "guards have managed to keep", "them at bay."
            };
            return;
        }
        if (key == 108) {
            dialogLines = new String[]{
                "Ayla", "Since the Dread Lord", "appeared, the town has been",
                "fortified with a guard watch.", "We're not allowed to leave!"
            };
            return;
        }
        if (key == 109) {
            dialogLines = new String[]{
                "Lord Durnor", "Maximus? Is that you? Of", "course you may pass! I will",
                "inform the guards at once."
            };
            return;
        }
        if (key == 110) {
            dialogLines = new String[]{
                "Bryas", "", "Leave me alone!"
            };
            return;
        }
        if (key == 111) {
            dialogLines = new String[]{
                "", "", "The gate is locked!"
            };
            return;
        }
        if (key == 112) {
            dialogLines = new String[]{
                "", "There's a deep hollow", "in the stone, as if", "something is missing."
            };
            return;
        }
        if (key == 113) {
            dialogLines = new String[]{
                "", "The key slides in smoothly.", "You hear something unlock", "in the distance."
            };
            return;
        }
        if (key == 114) {
            dialogLines = new String[]{
                "Dread Lord", "So, you mortals dare to", "come into my lair. Prepare", "to meet your maker!"
            };
            return;
        }
        if (key == 115) {
            dialogLines = new String[]{
                "", "", "Nothing here"
            };
            return;
        }
        if (key == 116) {
            dialogLines = new String[]{
                "", "", "There is a key here"
            };
            return;
        }
        if (key == 117) {
            dialogLines = new String[]{
                "Bestadale Guard", "Danger lurks here,", "stranger. I would", "advise you to be wary."
            };
            return;
        }
        if (key == 118) {
            dialogLines = new String[]{
                "Bestadale Guard", "A little kindness goes a", "long way in these dark", "times, stranger. Watch", "your back."
            };
            return;
        }
        if (key == 119) {
            dialogLines = new String[]{
                "Bestadale Guard", "Do not venture north,", "stranger. The Dread Lord",
                "dwells there and rumors", "are he serves Xylus."
            };
            return;
        }
        if (key == 120) {
            dialogLines = new String[]{
                "Kelnath", "You look tired. You may", "rest here at my camp,", "if you wish."
            };
            return;
        }
        if (key == 121) {
            dialogLines = new String[]{
                "Indrani", "Many get lost here. Find", "Olowyn. He knows his way", "around."
            };
            return;
        }
        if (key == 122) {
            dialogLines = new String[]{
                "Lyna", "I want to add the flower", "of death to my collection",
                "but it lies deep within a", "maze."
            };
            return;
        }
        if (key == 123) {
            dialogLines = new String[]{
                "Lyna", "Many thanks, stranger!", "Now my garden collection", "is complete!"
            };
            return;
        }
        if (key == 124) {
            dialogLines = new String[]{
                "Olowyn", "To create the talisman,", "find four elemental", "stones. When you're", "done, return to me."
            };
            return;
        }
        if (key == 125) {
            dialogLines = new String[]{
                "Olowyn", "There, the talisman is", "ready. Return north and", "good luck... Maximus."
            };
            return;
        }
        if (key == 126) {
            dialogLines = new String[]{
                "Leonin", "To leave the grove you", "must first create a", "talisman. Find Olowyn,", "he will know what to do."
            };
            return;
        }
        if (key == 127) {
            dialogLines = new String[]{
                "Lilah", "To enter the ruins, you", "must first seek permission", "from the monks of Matharm."
            };
            return;
        }
        if (key == 128) {
            dialogLines = new String[]{
                "Erina", "This path leads to a maze.", "Be careful, for many",
                "things lie hidden inside."
            };
            return;
        }
        if (key == 129) {
            dialogLines = new String[]{
                "", "", "The rock glows dim and", "shimmers before your eyes."
            };
            return;
        }
        if (key == 130) {
            dialogLines = new String[]{
                "", "", "The flower looks", "withered and burnt."
            };
            return;
        }
        if (key == 131) {
            dialogLines = new String[]{
                "Barrachi", "The Beastmen have taken", "over! You will have to", "subdue them to get deeper", "into the forest."
            };
            return;
        }
        if (key == 132) {
            dialogLines = new String[]{
                "Lost Trader", "I'm lost but business", "is still blooming! Need", "anything?"
            };
            return;
        }
        if (key == 133) {
            dialogLines = new String[]{
                "Dallewen", "Be wary, stranger. There", "is a beast that guards the",
                "entrance to the monastery.", "They call him Draka."
            };
            return;
        }
        if (key == 134) {
            dialogLines = new String[]{
                "Beastmen", "", "Fresh meat..."
            };
            return;
        }
        if (key == 135) {
            dialogLines = new String[]{
                "Draka", "Xylus has told me about", "you... and the taste of", "your flesh will mark an", "end to you now!"
            };
            return;
        }
        if (key == 136) {
            dialogLines = new String[]{
                "Dallewen", "", "You cannot pass until", "all beastmen are slain."
            };
            return;
        }
        if (key == 137) {
            dialogLines = new String[]{
                "Gillidan", "These ruins are full of", "hidden paths. (Step on a", "red box and press '5' to", "teleport to a new location)"
            };
            return;
        }
        if (key == 138) {
            dialogLines = new String[]{
                "Matharm Monk", "These grounds are off", "limits for those not of", "the monastery. You", "cannot pass!"
            };
            return;
        }
        if (key == 139) {
            dialogLines = new String[]{
                "Nathaniel", "Make camp with me", "stranger, if you", "are weary."
            };
            return;
        }
        if (key == 140) {
            dialogLines = new String[]{
                "Cazaf", "Xylus has warned me", "about you. Now feel the", "pain of my Demon Hand!"
            };
            return;
        }
        if (key == 141) {
            dialogLines = new String[]{
                "Matharm Monk", "A dark evil grows deep", "inside the monastery in",
                "Maddertor, an old castle", "built by our ancestors."
            };
            return;
        }
        if (key == 142) {
            dialogLines = new String[]{
                "Matharm Monk", "The monastery has many", "hidden switches on the",
                "walls and coded stones", "so be vigilant."
            };
            return;
        }
        if (key == 143) {
            dialogLines = new String[]{
                "Rochan", "", "Rest here stranger and", "ease your troubled mind."
            };
            return;
        }
        if (key == 144) {
            dialogLines = new String[]{
                "", "The pages turn before", "your eyes. You feel", "something watching you."
            };
            return;
        }
        if (key == 145) {
            dialogLines = new String[]{
                "Gargoyle Stone", "", "You dare disturb our", "rest? Die, mortal!"
            };
            return;
        }
        if (key == 146) {
            dialogLines = new String[]{
                "Mabgul", "So, you seek to enter", "Maddertor. You will die",
                "before you reach Xylus!"
            };
            return;
        }
        if (key == 147) {
            dialogLines = new String[]{
                "", "Nothing happens. The", "stone sequence must", "be wrong."
            };
            return;
        }
        if (key == 148) {
            dialogLines = new String[]{
                "", "The stone glows", "brightly under your", "touch."
            };
            return;
        }
        if (key == 149) {
            dialogLines = new String[]{
                "Xylus", "So, Maximus... we meet", "again. I will delight in", "making this... the last."
            };
            return;
        }
        if (key == 150) {
            dialogLines = new String[]{
                "CHEAT ENABLE", "", "CHEATER!!!"
            };
            return;
        }
        if (key == 61) {
            dialogLines = new String[]{
                "Word traveled across", "the winds of Xylus, a", "chaotic being that had",
                "recently set up a", "stronghold in Maddertor,", "a castle deep within",
                "the monastery of Fellham.", "With him, came death and", "destruction. A silent",
                "figure of strength also", "appeared with his coming", "and his name too was",
                "whispered widely. They", "called him, Maximus."
            };
            return;
        }
        if (key == 60) {
            dialogLines = new String[]{
                "", "KEY CONFIGURATION", "  ", "Keypad 2 - Move Up   ", "Keypad 4 - Move Left ", "Keypad 6 - Move Right", "Keypad 8 - Move Down "
            };
            return;
        }
        if (key == 1) {
            dialogLines = new String[]{
                "Strong attack that crushes", "enemy bones",
                "Berserking wolf claw which", "will damage all enemies",
                "This skill will make your", "skin as hard as stone",
                "Beside its high damage, this", "skill can also steal life"
            };
            return;
        }
        if (key == 2) {
            dialogLines = new String[]{
                "Soothing aura that will", "heal vitality",
                "Call upon the gods to grant", "your companion another life"
            };
            return;
        }
        if (key == 3) {
            dialogLines = new String[]{
                "Replenishes a small", "amount of HP",
                "Replenishes a medium", "amount of HP",
                "Replenishes a large", "amount of HP",
                "Restore a small portion of", "your mp",
                "Restore a moderate portion", "of your mp",
                "Restore a large portion of", "your mp",
                "Fully restore your hp", "and mp",
                "Revive a target with a", "small portion of life",
                "Revive a target and", "restore his hp"
            };
        }
    }

    /**
     * Decodes a level string at one character per tile. Level 1 is 20 by 20, level 3 is 50 by 50,
     * level 6 is 35 by 30 and any other level is 30 by 30.
     */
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
        // The string must hold at least w * h characters, or charAt throws.
        int w = level == 1 ? 20 : (level == 3 ? 50 : (level == 6 ? 35 : 30));
        int h = level == 1 ? 20 : (level == 3 ? 50 : 30);
        // Indexed [column][row]: the characters fill matrix[column][0..h-1] before column moves
        // on, so tile (column, row) is read from string position column*h + row. For level 6
        // (h = 30), matrix[1][0] comes from character 30.
        byte[][] matrix = new byte[w][h];
        int xPos = 0;
        int column = 0;
        // One character per tile: '1'-'9' give 1-9, 'a'-'h' give 10-17, anything else stays 0
        while (column < w) {
            int row = 0;
            while (row < h) {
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
                        matrix[column][row] = (byte) (mapData.charAt(xPos) - 48);
                        break;
                    case 'a':
                        matrix[column][row] = 10;
                        break;
                    case 'b':
                        matrix[column][row] = 11;
                        break;
                    case 'c':
                        matrix[column][row] = 12;
                        break;
                    case 'd':
                        matrix[column][row] = 13;
                        break;
                    case 'e':
                        matrix[column][row] = 14;
                        break;
                    case 'f':
                        matrix[column][row] = 15;
                        break;
                    case 'g':
                        matrix[column][row] = 16;
                        break;
                    case 'h':
                        matrix[column][row] = 17;
                        break;
                }
                xPos++;
                row++;
            }
            column++;
        }
        return matrix;
    }

    /**
     * soundPlayer.ready acts as the sound-enabled flag. Channels are stopped before it is cleared, and
     * the label shows the action the next toggle will take. Exceptions are swallowed, so a failure
     * at the label leaves ready already flipped.
     */
    private void toggleSound() {
        try {
            if (soundPlayer.ready) {
                muteAll();
                soundPlayer.ready = false;
                mainMenuItems[2] = "Sound On";
            } else {
                soundPlayer.ready = true;
                mainMenuItems[2] = "Sound Off";
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops channels 0 to 8 one at a time, so a failure on one channel still lets the rest stop.
     */
    private static void muteAll() {
        for (int i = 0; i < 9; i++) {
            try {
                soundPlayer.stop(i, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any exception from play is ignored, so the caller carries on.
     */
    private static void playSound(int i) {
        try {
            soundPlayer.play(i, 50, 1, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Counts the item slots with a non-zero count, which is the length of every owned-item list.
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
     * Maps a 0-based row of an owned-item list to its slot: with counts {0, 3, 0, 2, ...}, i = 1
     * gives slot 3. When i is past the list it returns the number of owned items minus one.
     */
    private static int findUnlockedSlot(int i) {
        int count = -1;
        int slot = 0;
        while (slot < 9) {
            if (itemCounts[slot] != 0) {
                count++;
            }
            if (count == i) {
                count = slot;
                break;
            }
            slot++;
        }
        return count;
    }

    /**
     * Drops the references to the per-wave images so they can be collected, then asks the VM to
     * collect. The three glyph sheets, which drawText relies on, the three logos and the portraits
     * stay loaded.
     */
    private static void clearWave() {
        try {
            if (sceneImage != null) {
                sceneImage = null;
            }
            if (cursorImage != null) {
                cursorImage = null;
            }
            if (heroImage != null) {
                heroImage = null;
            }
            if (iconImage != null) {
                iconImage = null;
            }
            if (effectImages != null) {
                effectImages = null;
            }
            if (enemyImages != null) {
                enemyImages = null;
            }
            if (commandIcons != null) {
                commandIcons = null;
            }
            if (popupImage != null) {
                popupImage = null;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Clearing busy lets the timer resume its per-screen updates.
     */
    public final void showNotify() {
        this.busy = false;
        repaint();
    }

    /**
     * Setting busy stops the timer's per-screen updates while the canvas is hidden.
     */
    public final void hideNotify() {
        this.busy = true;
        repaint();
    }

    /**
     * The same sum of charWidth values that drawText uses for alignment.
     */
    private int measureText(String s, int sizeFactor) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i), sizeFactor);
        }
        return width;
    }

    /**
     * A 1 in each argument loads that glyph sheet. A failure silently skips the sheets after it.
     */
    private static void loadFonts(int loadSmall, int loadMedium, int loadLarge) {
        try {
            if (loadSmall == 1) {
                smallGlyphs = getImageByCode(1201);
            }
            if (loadMedium == 1) {
                mediumGlyphs = getImageByCode(22034);
            }
            if (loadLarge == 1) {
                largeGlyphs = getImageByCode(50540);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws each character from a glyph sheet through a one-glyph clip. Alignment 0 is left, 1
     * centred and 2 right, all measured from x, and sizeFactor 1 to 3 chooses the sheet.
     */
    private void drawText(Graphics g, String s, int x, int y, int sizeFactor, int textAlignment) {
        if (textAlignment == 2) {
            // Right-aligned text ends one pixel further left.
            x--;
        }
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();
        int startX = x;
        int textWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            textWidth += charWidth(s.charAt(i), sizeFactor);
        }
        if (textAlignment == 0) {
            x = startX;
        } else if (textAlignment == 1) {
            // Centred text starts half its width left of x: "Back" at size 2 is 24 pixels wide and
            // starts at x - 12.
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
                // Glyph n sits at column n % 10 and row n / 10 of the sheet, so 'M' (12) at size 1
                // is drawn 10 pixels left and 5 pixels up.
                g.drawImage(smallGlyphs, x - ((index % 10) * 5), y - ((index / 10) * 5), 20);
            } else if (sizeFactor == 2) {
                g.setClip(x, y, 7, 9);
                g.drawImage(mediumGlyphs, x - ((index % 10) * 7), y - ((index / 10) * 9), 20);
            } else {
                g.setClip(x, y, 20, 15);
                g.drawImage(largeGlyphs, x - ((index % 10) * 20), y - ((index / 10) * 15), 20);
            }
            // x moves by charWidth, not by the glyph cell width, which spaces the text
            // proportionally.
            x += cw;
        }
        // The clip gets its earlier position and size back.
        g.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /**
     * Advance in pixels per size. Sizes 1 and 2 default to 6, size 3 defaults to 12, and any other
     * size gives 0.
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

    /**
     * Glyph index: letters 0 to 25 in either case, digits 1 to 9 at 26 to 34, 0 at 35 and
     * punctuation at 36 to 49. Any other character, a space included, gives 50.
     */
    private static int charIndex(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a';
        }
        if (c >= '1' && c <= '9') {
            return 26 + (c - '1');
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
        return c == '*' ? 48 : (c == '#' ? 49 : 50);
    }
}
