import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. Every screen is drawn into the shared off-screen buffer, and paint() then
 * copies that buffer to the display.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
  public int activeCharacter;  
  public InputHandler client;
  public String[] mainMenuItems;
  public String[] itemNames;
  public String[] itemPrices;
  public String errorMessage = "";
  public MainMidlet midlet;
  public SaveData playerData;
  public static TileMap gameData;
  public Timer timer;
  public static boolean running = true;
  public static Image[] glyphImages;
  public boolean busy;
  public static boolean loaded = false;
  public static byte[] tileBuffer = new byte[10];
  public Random random;
  public static SoundPlayer account;
  public static Graphics graphics;

  public String[][] messages;
  public boolean dirty = false;
  
  public static MovingSprite viewport;
  public static Image logoImage, background;
  public static Image bannerImage;
  public static Image backgroundImage;
  public static Image bgImage;
  public static Image backgroundImage2, cursorImage;
  public static Image backgroundImage3;
  public static Image iconImage;
  public static Image borderImage;
  public static Image cursorImage2;
  public static Image iconImage2;
  public static Image overlayImage;
  public static Image bottomImage;
  public static Image[] frameImages;
  public static Image[] auxImages;
  public static boolean[] actedFlags = new boolean[3];
  public static boolean[] guardFlags = new boolean[2];
  public static String[] dialogLines;
  public static int frameCounter;
  public static int screenState;
  public static int lastScreen;
  public static int gold;
  public static int progress;
  public int menuState;
  public static int dialogTimer;
  public int itemScroll = 0;
  public int itemCount;
  public int statusCursor;
  public static int battleType;
  public static int stage;
  public static int savedX;
  public static int savedY;
  public static int inputMode;
  public static int difficulty;
  public static int animationTick;
  public static int holdTime;
  public static int bossLevel;
  public static int countdown;
  public static int activeSide;
  public static int fadeLevel;
  public int phase;
  public static int actionType;
  public int battleSlot;
  public int attackPower;
  public static int damageShown;
  public static int shakeDirection;
  public static int frameCounter2;
  public static int damageDealt;
  public static int healAmount;
  public static int expGain;
  public int bonusTimer;
  public static int animStep;
  public int frameIndex;
  public static boolean battleOver;
  public static boolean inBattle;
  public static boolean dialogHasChoice;
  public int scrollOffset;
  public static boolean needsRedraw;
  public static boolean gameOver;
  public static boolean actionPending;
  public static int[] baseValuesA;
  public static int[] baseHealth;
  public static int[] itemCounts;
  public static int[] enemyCounts;
  public static int[] enemyAlive;
  public static int[] randomOffsets;
  public static int[][] enemyPositions;

  public int stepSize;
  public int menuSpacing;
  public int primaryCursor;
  public int secondaryCursor;
  public int itemRowHeight;
  public int itemRowSpacing;
  public int partyValue;
  public int bonusValue;
  public static int bonusGold;
  public static int extraScore;
  public static int globalCounter = 0;
  
  //this is the constructor; this game engine paints graphics into an off-screen image
  //which paint() then draws onto the phone's screen

  public GameScreen(MainMidlet tmp_midlet)
  {
    // Seeded from the clock, so the random sequence differs on each launch.
    random = new Random(System.currentTimeMillis());
    stepSize = 0x4;
    menuSpacing = 0x8;
    itemRowHeight = 0xa;
    itemRowSpacing = 0xc;

    midlet = tmp_midlet;
    mainMenuItems =
    new String[] {
      "Load Game", "New Game", "Sound Off", "Help", "High Score", "About", "Invite", "Exit"
    };
    // itemNames and itemPrices are parallel arrays, so the same index means the same item.
    // itemCounts is read by that index too, so it must be at least itemNames.length long.
    itemNames = new String[] { "Potion", "Mi-Potion", "Hi-Potion", "Ether", "Mi-Ether", "Hi-Ether", "Elixer", "Revive", "Full Revive"};
    itemPrices = new String[] { "30", "200", "500", "30", "200", "500", "3000", "2000", "5000"};

    clearWave();
    
    loadFonts(1, 1, 1);

    actionPending = false;
    busy = false;
    bossLevel = 0;

    try
    {
      MovingSprite.loadSheet();
      // If loadSheet throws, the exception is swallowed and viewport is left unassigned here.
      viewport = new MovingSprite(-100, -100, 176, 208, 4, 2, 0, 10);
    }catch(Exception e){};
    
    gameData =  new TileMap();
    //create graphics buffer
    if(graphics == null)
    {
      GameScreen.backgroundImage = Image.createImage(176, 208);
      GameScreen.graphics = GameScreen.backgroundImage.getGraphics();
    }
    //create save data from the application properties
    String gid = "";
    String uid = "";    
    try
    {
      gid = midlet.getAppProperty("gid");
      uid = midlet.getAppProperty("uid");
      playerData = new SaveData(gid, uid);
    }catch(Exception e)
    {
      // Retries with the same gid but an empty uid when reading the properties or building
      // SaveData throws.
      playerData = new SaveData(gid, "");  
    }
    client = new InputHandler(tmp_midlet);
    // This assigns the array reference, so messages and playerData.highScores are the same array.
    messages = playerData.highScores;
  }
  
  public final void paint(Graphics g)
  {
    // Resets the clip each frame, because screens such as the status screen narrow it while
    // drawing.
    GameScreen.graphics.setClip(0, 0, 176, 208);
       
    // For a screenState not listed here, nothing is redrawn and the previous buffer contents are
    // shown again.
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
    g.drawImage(GameScreen.backgroundImage, 0, 0, 0);
  }

  /**
   * Status screen. When menuState is 1 it lists the character's skills; otherwise it lists the
   * items that are owned.
   */
  private void drawStatusScreen()
  {
    GameScreen.graphics.setColor(111, 96, 73);
    GameScreen.graphics.fillRect(0, 0, 176, 208);
    drawCell(GameScreen.graphics, 1, 1, 174, 64, 20);
    drawCell(GameScreen.graphics, 1, 67, 174, 86, 20);
    drawCell(GameScreen.graphics, 1, 155, 174, 35, 20);
    drawCell(GameScreen.graphics, 1, 192, 174, 15, 20);
    drawText(GameScreen.graphics, "Use", 3, 195, 2, 0);
    drawText(GameScreen.graphics, "Back", 173, 195, 2, 2);
    // The clip is an 18x30 window, so only one portrait from bgImage shows. For character 1 the
    // image is drawn at the window's x. Otherwise it is drawn 18 px further left, which brings the
    // next portrait into the window. Anchor 0x14 is TOP|LEFT.
    GameScreen.graphics.setClip(0x14, 0x1c, 0x12, 0x1e);
    if(activeCharacter == 1)
      GameScreen.graphics.drawImage(GameScreen.bgImage, 0x14, 0x1c, 0x14);
    else
      GameScreen.graphics.drawImage(GameScreen.bgImage, 0x2, 0x1c, 0x14);
    GameScreen.graphics.setClip(0, 0, 0xb0, 0xd0);
    drawText(GameScreen.graphics, "STATUS", 0x4, 0x4, 3, 0);
    int tmp_id = 0;
    if(activeCharacter == 1)
    {
      drawText(GameScreen.graphics, "Name : Maximus", 0x3c, 0x20, 1, 0);
    }
    else
    {
      drawText(GameScreen.graphics, "Name : Hallie", 0x3c, 0x20, 1, 0);
      // Offset 10 selects Hallie's stats. For example, level is stat 4 for Maximus and stat 14 for
      // Hallie.
      tmp_id = 10;
    }
    drawText(GameScreen.graphics, "LEVEL " + getStatValue(4 + tmp_id), 0x3c, 0x18, 1, 0);
    drawText(GameScreen.graphics, "HP   : " + getStatValue(1 + tmp_id) + "/" + getStatValue(5 + tmp_id), 0x3c, 0x28, 1, 0);
    drawText(GameScreen.graphics, "MP   : " + getStatValue(2 + tmp_id) + "/" + getStatValue(6 + tmp_id), 0x3c, 0x30, 1, 0);
    drawText(GameScreen.graphics, "EXP  : " + getStatValue(3 + tmp_id) + "/" + getStatValue(9 + tmp_id), 0x3c, 0x38, 1, 0);
    drawText(GameScreen.graphics, "DESC", 0x3, 0x9f, 2, 0);
    
    if(menuState == 1)
    {//set the spells
      // The highlight is drawn only when at least one skill is unlocked. The same test guards the
      // description lines below.
      if((progress > 4 && activeCharacter == 1) || (baseHealth[3] > 10 && activeCharacter == 2))
      {
        GameScreen.graphics.setColor(150, 150, 150);
        // Rows are 8 px apart. Cursor 2 gives y = 0x61 + 16 = 113, which is 2 px above that row's
        // text at 0x63 + 16.
        GameScreen.graphics.fillRect(0x12, 0x61 + statusCursor * 0x8, 0x8e, 9);
        GameScreen.graphics.setColor(240, 240, 240);
        GameScreen.graphics.fillRect(0x13, 0x62 + statusCursor * 0x8, 0x8c, 7);
      }
      if(activeCharacter == 1)
      {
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
        if(baseHealth[3] > 10)
        {
          drawText(GameScreen.graphics, "Heal", 0x16, 0x63, 1, 0);
          drawText(GameScreen.graphics, "150 MP", 0x73, 0x63, 1, 0);
        }
        if(baseHealth[3] > 35)
        {
          drawText(GameScreen.graphics, "Revive", 0x16, 0x6b, 1, 0);
          drawText(GameScreen.graphics, "1000 MP", 0x73, 0x6b, 1, 0);
        }
      }
      drawText(GameScreen.graphics, "SKILL", 0x4, 0x49, 3, 0);
      if((progress > 4 && activeCharacter == 1) || (baseHealth[3] > 10 && activeCharacter == 2))
      {
        // dialogLines holds two lines per entry, at index 2n and 2n + 1.
        drawText(GameScreen.graphics, dialogLines[statusCursor * 2], 7, 0xad, 1, 0);
        drawText(GameScreen.graphics, dialogLines[statusCursor * 2 + 1], 7, 181, 1, 0);
      }
    }else
    {
      // With no items owned, there is no highlight and no description.
      if(itemCount != 0)
      {
        // Cursor values 0 to 6 are in the left column; values from 7 up are in the right column at
        // row statusCursor - 7. This matches the seven-row split in the loop below.
        if(statusCursor < 7)
        {
          GameScreen.graphics.setColor(150, 150, 150);
          GameScreen.graphics.fillRect(1, 92 + 8 * statusCursor, 86, 9);
          GameScreen.graphics.setColor(240, 240, 240);
          GameScreen.graphics.fillRect(2, 93 + 8 * statusCursor, 84, 7);
        }else
        {
          GameScreen.graphics.setColor(150, 150, 150);
          GameScreen.graphics.fillRect(85, 92 + 8 * (statusCursor - 7), 88, 9);
          GameScreen.graphics.setColor(240, 240, 240);
          GameScreen.graphics.fillRect(86, 93 + 8 * (statusCursor - 7), 86, 7);
        }
      }
      drawText(GameScreen.graphics, "ITEM", 0x4, 0x49, 3, 0);
      // items fill the left column first (7 rows), then the right one
      boolean k = true;
      int l = 0;
      // Items with a count of zero are skipped. A row's position therefore does not equal the
      // item's index.
      for(int i1 = 0; i1 < itemNames.length; i1++)
      {
        if(k)
        {
          if(itemCounts[i1] != 0)
          {
            drawText(GameScreen.graphics, itemNames[i1], 3, 0x5e + 8 * l, 1, 0);
            drawText(GameScreen.graphics, "x" + itemCounts[i1], 67, 0x5e + 8 * l, 1, 0);
            // After the seventh owned item, l becomes 7 and drawing switches to the right column
            // from row 0. The right column has no row limit.
            if(++l > 6)
            {
              k = false;
              l = 0;
            }
          }
        } else
        if(itemCounts[i1] != 0)
        {
          drawText(GameScreen.graphics, itemNames[i1], 87, 0x5e + 8 * l, 1, 0);
          drawText(GameScreen.graphics, "x" + itemCounts[i1], 0x9b, 0x5e + 8 * l, 1, 0);
          l++;
        }
      }
      if(itemCount != 0)
      {
        drawText(GameScreen.graphics, dialogLines[findSlot(statusCursor + 1) * 2], 7, 0xad, 1, 0);
        drawText(GameScreen.graphics, dialogLines[findSlot(statusCursor + 1) * 2 + 1], 7, 181, 1, 0);
      }
    }
  }

}
