/*
 * Runs the game on a canvas. loadMainData reads the shared sounds and labels. startLevel loads a
 * level's map, messages, spawn tables and entity types. run then drives a loop of about 100 ms
 * frames on its own thread until the player quits or the game ends. Each frame reads the keys
 * stored by the key handlers and moves the player with updatePlayer; for every entity it tests
 * collision, steps the animation and moves it with updateEnemy, then updateSprites spawns entities
 * for visible columns and applies hits, pickups and scoring, and render draws the result. Entities
 * and the player are int[9] arrays with screen-relative fixed-point positions, and seqTable turns
 * animation set and state into frames and next states.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Controller and display renderer.
 */
class GameScreen extends TileMapCanvas implements Runnable
{  
   /** Movement state. An odd state faces left. */
   static final int STATE_0 = 0, STATE_1 = 1, 
      STATE_2 = 2, STATE_3 = 3,
      STATE_4 = 4, STATE_5 = 5,
      STATE_6 = 6, STATE_7 = 7,
      STATE_8 = 8, STATE_9 = 9,
      STATE_10 = 10, STATE_11 = 11,
      STATE_12 = 12, STATE_13 = 13,
      STATE_14 = 14, STATE_15 = 15,
      STATE_16 = 16, STATE_17 = 17,
      STATE_18 = 18, STATE_19 = 19,
      STATE_20 = 20, STATE_21 = 21,
      STATE_22 = 22, STATE_23 = 23, STATE_24 = 24,
      STATE_25 = 25, STATE_26 = 26, STATE_27 = 27, STATE_28 = 28;
   
   /** Doubles the time limit, entity health and points. */
   boolean doubleSpeed;
  
   /** Title screen timer. */
   private int menuTimer;
   
   /** Parent application. */
   private Crimson host;
   
   /** Random generator for variety. */
   private static Random random = new Random();
   
   /** Time elapsed since the last frame. */
   private long frameDelta;
   
   /** Dialog and counter font. */
   private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
      Font.SIZE_SMALL), 
   /** Scrolling text and score font. */
      textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
         Font.SIZE_SMALL);
   
   /** Scroll limits for the player's x position, fixed point with 8 fraction bits. */
   private int xMinStop = 1312 * 8, xMaxStop = 1760 * 8, 
      xMinScroll = 352 * 8, xMaxScroll = 2720 * 8;
   
   /** Level state variables. */
   // Ammo counter.
   private int ammo,
      // Time left.
      timeLeft,
      // Remaining hits allowed.
      health;
   /** Player's score. */
   int score;
   /** Remaining power-up boost time. */
   private int powerTimer,
      // Remaining frames of the attack.
      attackTimer;
   /** Victory flag. */
   private boolean levelDone;
   /** Per map column: spawn list index and pickup index, 0 for none. */
   private byte[] enemySpawns, itemSpawns;
   
   /** Full camera coordinates, in pixels. */
   int cameraX, cameraY;
   /** Active entities other than the player. */
   private Vector sprites = new Vector();
   /** Current level. */
   private int levelIndex;
   /** Highest level index. */
   int lastLevel;
   /** Sprite fields:
    * 0 X position, 1 Y position, 2 frame, 3 state, 4 frame counter,
    * 5 animation set, 6 collision flag, 0 for none,
    * 7 health, 8 entity type index. */
   int[] player = new int[9], 
   /** Sprite of type 9, whose health is shown in the status bar. */
      goalSprite;
   /** Remaining scroll distance of the message screen. */
   private int textScroll = 0, 
   /** Y of the first message line. */
      textY = 0;
   /** Index of the shown message page. */
   int textPage;
   
   /** Sound effect library.*/
   private int soundIntro,
      soundDeath,
      soundStageClear,
      soundPickupHealth,
      soundPickupPower,
      soundPickupAmmo,
      soundShoot,
      soundVictory,
      soundStomp,
      soundHurt;
   
   /** Text pages loaded by level.
    * First: intro dialog.
    * If last level: two more pages. 
    */
   private String[][] messages;
   
   /** Dialog title, pause options and record label. */
   private String[] labels;
   
   /** Last pressed and released key codes, position in the cheat sequence. */
   int lastKeyPressed = 0, lastKeyReleased = 0,
      cheatIndex;
   
   /** Advance to the next level when not -1. */
   int advanceLevel = -1;
   
   /** Shakes the camera. */
   boolean screenShake, 
   /** Rain weather visual. */
      rain,
   /** Horizontal particle visual. */
      sparks;
   /** Rain dots. */
   int[] rainDots = new int[50],
   /** Sparks. */
      sparkDots = new int[100];
   
   /** Camera shake. */
   int[] /** Horizontal camera displacements. */
      quakeXDir = { 1, 3, 5, 3, 2, 3, 4, 3, 2, 3, 4, 3}, 
   /** Vertical camera displacements. */
      quakeYDir = { 4, 3, 1, 3, 2, 3, 2, 3 };
   
   /** Shake animation index. */
   int quakeX = 0, quakeY = 0;
   
   /** Title screen blink phase. */
   int blinkFrame = 0; 
   /** Paused flag. */
   boolean paused = false;
   /** Blinking flag for the menu UI. */
   boolean blinkOn = false;
   /** Selected pause option. */
   byte menuOption = 0;
   
   int[] witchAnims = { 10, 54, 10, 51, 10, 54, 10, 57 };
   int badAnimA = 0, 
      badAnimB = 0;
   
   /** Animation sequences by animation set and state. Each sequence
    * ends with the state to switch to when it is finished. */
   int[][][] seqTable = {
      { {-1, 0}, 
          {1, 1},
          {-1, -2, 2}, {1, 2, 3},
          {-3, -3, -3, 20},
         {3, 3, 3, 21},
         {-4, -4, -4, 27}, {4, 4, 4, 28},
         {-5, -5, -5, 0}, {5, 5, 5, 1},
         {-6, -6, -6, 0}, {6, 6, 6, 1},
         {-6, -6, -6, -7, -7, -7, 0, 0, 0, 
            -7, -7, -7, 0, 0, 0, 
            -7, -7, -7, 24},
         {6, 6, 6, 7, 7, 7, 0, 0, 0, 
            7, 7, 7, 0, 0, 0, 
            7, 7, 7, 24},
         {-8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, 0},
         {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 1},
         {-1, -2, -3, -4, 16}, {1, 2, 3, 4, 17},
         {}, {},
         {-1, -1, -1, 0}, {1, 1, 1, 1},
         {-12, -12, -12, -12, -13, -13, -13, -13, 24}, 
         {12, 12, 12, 12, 13, 13, 13, 13, 24},
         {7, 24}, 
         {}, {},
          {-4, -4, -4, -1, -1, -1, 0},
          {4, 4, 4, 1, 1, 1, 1} },
       {{-9, 0}, {9, 1}, 
         {-9, -10, 2}, {9, 10, 3}, 
         {-11, 20}, {11, 21},
         {}, {}, 
         {-12, -12, -12, 0}, {12, 12, 12, 1},
         {-12, -12, -12, 0}, {12, 12, 12, 1},
         {-13, -13, -13, 0}, {13, 13, 13, 1},
         {}, {}, {}, {},
         {-10, 4}, {10, 5},
         {-11, -11, -9, -9, -9, -9, -9, 0}, 
         {11, 11, 9, 9, 9, 9, 9, 1},
         {-12, -12, -12, -12, -13, -13, -13, -13, 24}, 
         {12, 12, 12, 12, 13, 13, 13, 13, 24},
         {0, 24} },
      { {-14, 0}, {14, 1}, 
         {-14, -15, 2}, {14, 15, 3},
         {-17, 20}, {17, 21}, 
         {}, {},
         {-18, -18, -18, -18, -18, -18, 0}, 
         {18, 18, 18, 18, 18, 18, 1},
         {-19, -19, -19, 0}, {19, 19, 19, 1},
         {-20, -20, -20, 0}, {20, 20, 20, 1},
         {}, {}, {}, {},
         {-15, -16, -16, -17, 4}, {15, 16, 16, 17, 5},
         {-17, -17, -15, -15, -14, -14, -14, 0}, 
         {17, 17, 15, 15, 14, 14, 14, 1},
         {-18, -18, -18, -18, -18, -18, -18, -18,
            -19, -19, -19, -19, -19, -19, -19, -19,
            -20, -20, -20, -20, -20, -20, -20, -20, 24},
         {18, 18, 18, 18, 18, 18, 18, 18, 
            19, 19, 19, 19, 19, 19, 19, 19,
            20, 20, 20, 20, 20, 20, 20, 20, 24},
         {0, 24} },
      {{21, 0}, {}, {}, {}, 
         {22, 22, 22, 22, 22, 22, 22, 22, 24},
         {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
         {}, {}, {}, {}, {}, {}, {}, {}, {},
         {0, 24} },
      { {25, 4}, {25, 5}, 
         {}, {}, 
         {25, 26, 4}, {25, 26, 5} },
         {{23, 0}, 
            {24, 24, 24, 27, 27, 0, 0, 27, 27, 0, 0, 2},
            {27, 2} },
         {{23, 0}, 
            {24, 24, 24, 28, 28, 0, 0, 28, 28, 0, 0, 2},
            {28, 2} },
         {{23, 0}, 
            {24, 24, 24, 29, 29, 0, 0, 29, 29, 0, 0, 2},
            {29, 2} },
         {{23, 0}, 
            {24, 24, 24, 30, 30, 0, 0, 30, 30, 0, 0, 2},
            {30, 2} },
      { {-14, 0}, {14, 1}, 
         {-14, -15, 2}, {14, 15, 3}, 
         {-17, 20}, {17, 21}, 
         {-17, 27}, {17, 28},
         {-18, -18, -18, -18, -18, -18, 0}, 
         {18, 18, 18, 18, 18, 18, 1},
         {-19, -19, -19, 0}, {19, 19, 19, 1},
         {-20, -20, -20, 0}, {20, 20, 20, 1},
         {-14, -14, -14, -14, -14, -14, -14, -14, 16},
         {14, 14, 14, 14, 14, 14, 14, 14, 17},
         {-19, -19, -19, -19, -19, -19, -19, 10},
         {19, 19, 19, 19, 19, 19, 19, 11},
         {-15, -16, -16, -17, 4}, {15, 16, 16, 17, 5},
         {-17, -17, -15, -15, -14, -14, -14, 0}, 
         {17, 17, 15, 15, 14, 14, 14, 1},
         {-18, -18, -18, -18, -18, -18, -18, -18,
            -19, -19, -19, -19, -19, -19, -19, -19,
            -20, -20, -20, -20, -20, -20, -20, -20, 24},
         {18, 18, 18, 18, 18, 18, 18, 18, 
            19, 19, 19, 19, 19, 19, 19, 19,
            20, 20, 20, 20, 20, 20, 20, 20, 24},
         {0, 24}, 
         {-15, -16, -16, -17, 6}, {15, 16, 16, 17, 7},
         {-17, -17, -15, -15, -14, -14, -14, 0}, 
         {17, 17, 15, 15, 14, 14, 14, 1} }
        };
   
   /** Spawn lists: pairs of entity type index and x position. */
   int[][] spawnLists; 
   /** Entity types: 0 health, 1 attack power, 
    * 2 speed in fixed point, 3 animation set. */
   int[][] entityTypes;
   /** Entity type index of each pickup kind, 1-based. */
   int[] pickupTypes;
   
   /** Player x saved when a type 9 entity starts its dive. */
   private int savedX,
      /** Frames until the next dive of a type 9 entity. */
   turnTimer,
      /** Remaining time of camera shake. */
   shakeTimer;

   /** Records the pressed key; on the title screen it also follows the cheat sequence. */
   public void keyPressed(int key)
   {
     if(GameData.titleScreen)
     {
       int[] cheatSequence = 
       {
         Canvas.KEY_NUM1, Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM7, 
         Canvas.KEY_NUM6 
       };
       // cheatIndex advances on every title key, hit or miss. A miss drops to the reset below, so
       // the five keys must be typed with no wrong key between them; for example 1, 5, 3 resets at
       // the 3, and the next try starts from 1 again.
       if(cheatSequence[cheatIndex++] == key)
       {
         if(cheatIndex != cheatSequence.length)
         {
           return;
         }
         // Reached only after all five keys matched; the index is then reset below, so the
         // sequence can be entered again.
         host.saveProgress();
       }
       cheatIndex = 0;
       // Any title key other than a partial match of the sequence sets the title timer to -1.
       menuTimer = -1;
     }
      // run and updatePlayer poll this key and write 0 back once it is handled. A newer press
      // overwrites one that has not been handled yet.
      lastKeyPressed = key; 
   }
   
   /** Stop event handler. */
   public void keyReleased(int key) 
   { 
     // Only the last release is kept. updatePlayer uses it to stop walking and then clears it.
     lastKeyReleased = key; 
   }
   
   /** Pause event handler. */
   public final void hideNotify()
   {
     // run sees this flag on its next frame and opens the pause menu, so the game waits in that
     // menu after it becomes visible again.
     paused = true;
   }

   /** Loads the logo image into the pixel buffer. */
  void loadLogo()
  {
    try
    {
      // The resource starts with width, height and palette size as unsigned 16-bit values,
      // followed by the palette colours and then one palette index byte per pixel.
      DataInputStream logoInput = new DataInputStream(getClass().
         getResourceAsStream("logo.b8p"));
      int logoWidth = logoInput.readUnsignedShort(), 
         logoHeight = logoInput.readUnsignedShort(), 
         count = logoInput.readUnsignedShort();
      // A byte index can address 256 entries, so the colour table is sized to that.
      short[] logoColors = new short[256];
      for(int i = 0; i < count; i++)
      {
        logoColors[i] = (short)logoInput.readUnsignedShort();
      }
      System.gc();
      // Pixels are copied row by row into the shared buffer, whose row stride is viewTilesW
      // * 16. After each logo row, j skips the rest of that buffer row; with 12 tiles wide and a
      // 100-pixel logo, j jumps 92 extra per row.
      for(int i = 0, j = 0; i < logoHeight - 1; i++)
      {
        for(int k = 0; k < logoWidth; k++)
        {
          buffer[j++] = logoColors[logoInput.readUnsignedByte()];
        }
        j += (viewTilesW << 4) - logoWidth;
      }
    }
    catch(Exception e)
    {
    }
  }
   
   /** Capture parent application. */
   GameScreen(Crimson host)
   {
      this.host = host;
   }
   
   /** Load text and sound data. */
   void loadMainData()
   {
     try
     {
       // main.tmr is read in a fixed order: counts, tile data, ten sound ids and the label
       // strings. The order of the assignments below must match the file.
       data.openData("main.tmr");
       // The first count is taken as the highest level number. startLevel compares it with the
       // loaded level to decide whether the two extra message pages are present.
       lastLevel = data.readInts()[0];
       loadSprites();
       soundIntro = loadSound();
       soundDeath =  loadSound();
       soundStageClear = loadSound();
       soundPickupHealth = loadSound();
       soundPickupPower = loadSound();
       soundPickupAmmo = loadSound();
       soundShoot = loadSound();
       soundVictory = loadSound();
       soundStomp = loadSound();
       soundHurt = loadSound();
       // render reads indexes 0 to 3 of this array, so the file must supply at least four strings.
       labels = data.readStrings();
     }
     catch(Exception e)
     {
     }
     // Each pass fills one x,y pair in both dot arrays, so the loop covers the 50 rain entries and
     // the first 50 spark entries.
     for(int i = 0; i < rainDots.length; )
     {
       // Scaling a 16-bit random value by 96 and shifting right by 16 gives an x from 0 to 95. The
       // next line does the same with 65, giving a y from 0 to 64.
       rainDots[i] = sparkDots[i++] = ((random.nextInt() & 0xFFFF)
         * 96) >> 16;
       rainDots[i] = sparkDots[i++] = (random.nextInt() & 0xFFFF) * 65 >> 16;
     }
   }

   /** Get level data and a corresponding dialog file if it exists. 
    * @param level  a positive number
    * @param intro  true to run the level as the title screen
    */
   void startLevel(int level, boolean intro)
   {
     // Only real play raises the unlocked level, not the title demo, and this step never lowers
     // it.
     if(!intro && level > GameData.maxLevel)
       GameData.maxLevel = (byte)level;
     cheatIndex = 0;
     // The first dive of a set 9 entity comes 50 frames after the level starts.
     turnTimer = 50;
     shakeTimer = 0;
     levelDone = false;
     attackTimer = 0;
     levelIndex = level;
     GameData.titleScreen = intro;
     menuTimer = 40;
     paused = false;
     lastKeyPressed = lastKeyReleased = 0;
     cameraY = 0;
     screenShake = false;
     rain = false;
     sparks = false;
     menuOption = 0;
     // A set 9 entity left from an earlier game no longer stands in the status bar.
     goalSprite = null;
     // Entities of the previous level are dropped. New ones are spawned from the per-column tables
     // as the camera reaches them.
     sprites.removeAllElements();
     try
     {
       // Level files are named by number, so level 3 reads l3.tmr. The message pages come before
       // the binary stream.
       data.openData("l" + level + ".tmr");
       // Three slots are always made, so messages.length - 1 in run always points at page 2, which
       // is filled only on the last level.
       messages = new String[3][];
       // Entry dialog.
       messages[0] = data.readStrings();
       // Two more pages on the last level.
       if(lastLevel == level)
       {
         messages[1] = data.readStrings();
         messages[2] = data.readStrings();
       }
       DataInputStream data = this.data.dataStream();
       // Each readInt here skips four bytes of the stream that this method does not keep.
       data.readInt();
       this.data.readMap(data);
       data.readInt();
       // Both spawn tables hold one byte per map column and are indexed by cameraX >> 4 in
       // updateSprites.
       enemySpawns = new byte[this.data.mapWidth];
       itemSpawns = new byte[this.data.mapWidth];
       // The start camera position is stored in 16-pixel tiles; a byte of 5 gives cameraX 80.
       cameraX = data.readUnsignedByte() << 4;
       // Positions carry 8 fraction bits, so 12 << 10 is pixel 48. The y set later, 10 << 10, is
       // pixel 40.
       player[0] = 12 << 10;
       timeLeft = data.readUnsignedByte();
       if(doubleSpeed)
       {
         timeLeft <<= 1;
       }
       // Each entry holds a column byte and then a byte whose low nibble counts candidate spawn
       // lists and whose high nibble counts pickup pairs. The candidate list indexes follow, then
       // two bytes per pickup.
       int columnEntries = data.readUnsignedByte();
       // Per map column: a random choice among spawn lists and pickups.
       for(int i = 0, column, id, counts, index; i < columnEntries; i++)
       {
         column = data.readUnsignedByte();
         counts = data.readUnsignedByte();
         byte[] candidates = new byte[counts & 0xF];
         data.readFully(candidates);
         if(candidates.length > 0)
         {
           // Scaling a 16-bit random value by the count and shifting by 16 yields an index from 0
           // to count - 1. With 3 candidates, 0x8000 gives 98304 >> 16 = 1.
           index = (random.nextInt() & 0xFFFF) * candidates.length >> 16;
           enemySpawns[column] = candidates[index];
         }
         // Pickup pairs are read in full to keep the stream in step. When a column has several,
         // the last id read is the one kept.
         for(int j = counts >> 4; j-- > 0; )
         {
           id = data.readUnsignedByte();
           data.readByte();
           itemSpawns[column] = (byte)id;
         }
       }
       // Spawn lists.
       int listCount = data.readUnsignedByte();
       // Value 0 in enemySpawns means none, so lists are stored from index 1 upward, matching the
       // stored byte values.
       spawnLists = new int[listCount + 1][];
       for(int i = 1; i < listCount; i++)
       {
         // The length counts pairs.
         int length = data.readUnsignedByte() << 1;
         spawnLists[i] = new int[length];
         for(int j = 0; j < length; j++)
         {
            // Entries are signed bytes, so each type index or x position ranges from -128 to 127.
            spawnLists[i][j] = data.readByte();
         }
       }
       int entityTypeCount = data.readUnsignedByte();
       // Row 0 is the player, rows 1 to entityTypeCount are read from the file, and the last four
       // are built-in pickup types, hence the five extra rows.
       entityTypes = new int[entityTypeCount + 5][4];
       // The player's type, then the four pickup types.
       int[][] builtInTypes = {{10, 2, 512, 0}, {1, 0, 0, 5},
            {1, 0, 0, 6}, {1, 0, 0, 7}, {1, 0, 0, 8}};
       for(int i = 0; i < entityTypeCount; i++)
       {
         int[] type = entityTypes[i + 1];
         type[0] = data.readUnsignedByte();
         type[1] = data.readUnsignedByte();
         type[2] = data.readUnsignedByte();
         // Speed is two bytes with the low byte first; bytes 0x00 and 0x02 give 512, which is 2
         // pixels per frame.
         type[2] |= data.readUnsignedByte() << 8;
         // The animation set is signed, so negative values reach updateSprites, which treats -1
         // and -2 as control entries rather than entities.
         type[3] = data.readByte();
         if(doubleSpeed)
           type[0] <<= 1;
       }
       // The player gets health 10, attack 2 and speed 512, that is 2 pixels per frame.
       entityTypes[0] = builtInTypes[0];
       // Pickup types follow the loaded ones.
       pickupTypes = new int[5];
       for(int i = 0; i < 4; i++)
       {
          entityTypes[entityTypeCount + 1 + i] = builtInTypes[i + 1];
          // pickupTypes maps the 1-based id stored in itemSpawns to these rows. Id 1 is set 5
          // (ammo), 2 is set 6 (health), 3 is set 7 (power) and 4 is set 8 (level exit).
          pickupTypes[i + 1] = entityTypeCount + 1 + i;
       }
     }
     catch(Exception e)
     { 
     }
     player[1] = 10 << 10;
     player[5] = 0;
     powerTimer = 0;
     ammo = 0;
     // Health starts at 10, the same value the health pickup caps at and the status bar scales by.
     health = entityTypes[0][0];
     // State 1 is an idle loop of set 0, so the player starts at rest.
     setSpriteState(player, 1);
     playSound(soundIntro);
     data.openData(null);
   }

   /** The main screen drawing method handles every state. */
   final void render(Graphics g)
   {
      // While a message scrolls, it fills the screen and nothing else is drawn. run moves textY up
      // 2 pixels per frame.
      if(textScroll > 0)
      {
         drawMap(cameraX, cameraY);
         g.setColor( 16777215 );
         g.fillRect( 0, 0, g.getClipWidth(), g.getClipHeight() - 1 );
         g.setFont(textFont);
         g.setColor(0);
         int y = textY, lineHeight = textFont.getHeight();
         for(int i = 0; i < messages[textPage].length; i++)
         {
           // Lines outside the clip are skipped. The bounds let a line enter from below and leave
           // above before it stops being drawn.
           if(y > -4 && y < g.getClipHeight() + lineHeight)
           {
             g.setColor(0);
             // HCENTER centres each line on the given x.
             g.drawString(messages[textPage][i],
                g.getClipWidth() >> 1, y, Graphics.HCENTER | Graphics.BASELINE);
           }
           y += lineHeight;
         }
         return;
      }
      
      // Title screen.
      if(GameData.titleScreen)
      {
         // The title screen shows the logo pixels that loadLogo placed in the buffer, using the
         // buffer's row stride.
         directGraphics.drawPixels(buffer, false, 0, 
            viewTilesW << 4, 0, 0, 
            viewTilesW << 4, viewTilesH << 4,
            0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         // The dialog is drawn on every other repaint, so with run's 500 ms title loop it blinks
         // about once per second.
         if(blinkFrame == 0)
         {
           String[] attract = new String[2];
           attract[0] = labels[0];
           // Record score.
           attract[1] = labels[3] + GameData.bestScore;
           drawDialog(attract, null, g, 
              g.getClipWidth() >> 1, g.getClipHeight() >> 1, 
              titleFont);
           blinkFrame = 1;
         }
         else
         {
            blinkFrame = 0;
         }
         return;
      }

      int qx = 0, qy = 0;
      // shakeTimer counts down once per drawn frame, and the shake also runs while screenShake is
      // set. The offset tables have 12 and 8 entries, so the combined pattern repeats every 24
      // frames.
      if(screenShake || shakeTimer > 0)
      {
         shakeTimer--;
         qx = quakeXDir[quakeX++];
         qy = quakeYDir[quakeY++];
         if(quakeX == quakeXDir.length)
            quakeX = 0;
         if(quakeY == quakeYDir.length)
            quakeY = 0;
      }      
      
      // The map view moves by the shake offset while sprites are drawn at minus that offset, so
      // everything jitters the same way.
      drawMap( cameraX + qx, cameraY + qy );

      // Sprites.
      for(Enumeration e = sprites.elements(); e.hasMoreElements(); )
      {
         int[] sprite = (int[])e.nextElement();
         // Entity positions are screen-relative fixed point, so >> 8 gives the pixel to draw at.
         drawSprite(sprite[2], (sprite[0] >> 8) - qx, 
            (sprite[1] >> 8) - qy, 0);
      }

      // Attack visual.
      if(attackTimer > 0)
      {
         g.setColor(0);
         // The ring diameter is 20 pixels per remaining frame. A new attack with attackTimer 12
         // starts at 240 pixels, centred on the player, and shrinks by 20 each frame.
         int ringSize = attackTimer * 20;
         int ringX = (player[0] >> 8) - qx - (ringSize >> 1), 
            ringY = (player[1] >> 8) - qy - (ringSize >> 1);
         // Draw a shrinking ring of arcs.
         for(int i = 0; i < 6; i++)
         {
            // Six 10-degree arcs, 60 degrees apart, are turned by twice the timer, so they spin as
            // the ring shrinks.
            g.fillArc(ringX, ringY, ringSize, ringSize, i * 60 
               + (attackTimer << 1), 10);
         }
      }

      // Player.
      drawSprite(player[2], (player[0] >> 8) - qx, 
         (player[1] >> 8) - qy, 0);
      g.setColor( 0 );
      
      if(rain)
      {
         for(int i = 0; i < rainDots.length; i += 2)
         {
            // Rain falls 10 pixels a frame and wraps from below y 66 back to -8.
            g.drawRect(rainDots[i], rainDots[i + 1], 0, 3);
            rainDots[i + 1] += 10;
            if(rainDots[i + 1] > 66)
            {
              rainDots[i + 1] = -8;
            }
         }
      }
      if(sparks)
      {
         for(int i = 0; i < sparkDots.length; i += 2)
         {
            // Sparks move 10 pixels left a frame and wrap from x below -8 back to 100.
            g.drawRect(sparkDots[i], sparkDots[i + 1], 1, 0);
            sparkDots[i] -= 10;
            if(sparkDots[i] < -8)
            {
              sparkDots[i] = 100;
            }
         }
      }
      // Status bar.
      int barTop = 57;
      g.setColor(16777215);
      // The bar covers 8 rows of a 96-pixel-wide strip starting at y 57.
      g.fillRect(0, barTop, 96, 8);
      g.setColor( 0 );

      // Health bar.
      g.drawRect(0, barTop + 1, 29, 5);
      // Fill width is proportional to health out of 10: health 10 gives 29 pixels and health 5
      // gives 14.
      g.fillRect(0, barTop + 1, 29 * health / 10, 5);

      // Ammo icon.
      if(ammo > 0)
         drawSprite(27, 35, barTop + 4, 0);
      // Power icon.
      if(powerTimer > 0)
         drawSprite(29, 61, barTop + 4, 0);

      g.setFont( titleFont);
      // The negative time set when time runs out is shown as 0.
      g.drawString( (timeLeft > 0 ? timeLeft : 0) + "", 48, barTop + 6, 
         Graphics.HCENTER | Graphics.BASELINE );

      // Score, or the health bar of the type 9 sprite.
      if(goalSprite == null)
      {
         g.setFont(textFont );
         // Anchor RIGHT puts the score flush against x 96.
         g.drawString(score + "", 96, barTop + 6, Graphics.BASELINE | Graphics.RIGHT); 
      }
      else
      {
        g.drawRect(66, barTop + 1, 29, 5);
         // The goal bar fills leftward from x 95; health 10 fills 29 pixels.
         g.fillRect(95 - 29 * goalSprite[7] / 10, barTop + 1, 
            29 * goalSprite[7] / 10, 5);
      }
      
      // Player state 24 is the end of a death sequence. run toggles blinkOn once a second there,
      // so this dialog blinks.
      if(player[3] == 24 && blinkOn)
      {
        String[] attract = new String[2];
        attract[0] = labels[0];
        attract[1] = labels[3] + GameData.bestScore;
        drawDialog(attract, null, g, 
           g.getClipWidth() >> 1, g.getClipHeight() >> 1, 
           titleFont);
      }
      
      if(paused)
      {
        String[] options = { labels[1], labels[2] };
        boolean[] on = { true, true };
        on[0] = menuOption == 0 && blinkOn || menuOption == 1;
        on[1] = menuOption == 1 && blinkOn || menuOption == 0;
        drawDialog(options, on, g, 
           g.getClipWidth() >> 1, g.getClipHeight() >> 1, 
           titleFont);
      }
   }

   /** Display a scrolling dialog screen box.
    * @param page one of the messages loaded for the current level, 
    * starting at zero 
    */
   private void showMessage(int page)
   {
      textScroll = 0;
      textY = 40;
      textPage = page;
      // The scroll distance covers all lines plus the 65-pixel view height less 60, and run
      // subtracts 2 per frame. For example, 5 lines of height 13 give 70, so 35 frames.
      textScroll = messages[textPage].length * textFont.getHeight()
         + 65 - 60;
   }

   /** Draws a centered box with text. 
    *@param labels  lines to draw
    *@param highlighted  which lines to draw, or null for all
    *@param center  x position
    *@param mid  y position */
   private void drawDialog(String[] labels, boolean[] highlighted, Graphics g, 
      int center, int mid, Font f)
   {
      // The box is as wide as the longest line plus 8 pixels. It is one line height tall per
      // label, plus 3 pixels.
      int idealWidth = 0;
      for(int i = 0; i < labels.length; i++)
      {
        int w = f.stringWidth(labels[i]);
        if(w > idealWidth)
          idealWidth = w;
      }
      idealWidth += 8;
      int lineSpace = f.getHeight(), menuHeight = lineSpace * labels.length; 
      g.setColor( 16777215 );
      g.fillRect( center - (idealWidth >> 1), mid - (menuHeight >> 1), 
         idealWidth, menuHeight + 3 );
      g.setColor( 0 );
      g.drawRect( center - (idealWidth >> 1), mid - (menuHeight >> 1), 
         idealWidth, menuHeight + 3 );
      g.setFont(f);
      for(int i = 0; i < labels.length; i++)
      {
        // Line i sits on the baseline top + lineSpace * (i + 1), so the first baseline is one line
        // below the box top.
        if(highlighted == null || highlighted[i])
          g.drawString( labels[i], center, mid - (menuHeight >> 1) + 
                        lineSpace * i + lineSpace, Graphics.HCENTER | Graphics.BASELINE );
      }
   }
   
   /** Main control and timing. */
   public final void run()
   {
     try
     {
       // Sets the backlight to full; any exception is ignored.
       DeviceControl.setLights(0, 100);
     }
     catch(Exception e)
     {
     }
      if(GameData.titleScreen)
      {
        // The title demo only waits for a key, repainting every 500 ms. The first key hands
        // control back to the host.
        while(lastKeyPressed == 0)
        {
            repaint();
            serviceRepaints();
            try
            {
               Thread.sleep(500L);
            }
            catch(Exception ex)
            {
            }
        }
         host.showScreen( 0 );
         return;
      }
      
      // ticks counts frames down from 10. With frames of about 100 ms, time and power each drop
      // about once per second.
      long timeStamp = 0;
      int ticks = 10;
      
      while(true)
      {
        // updateSprites sets advanceLevel when the exit is collected. The next level is loaded
        // here, between frames, rather than inside the sprite loop.
        if(advanceLevel != -1)
        {
          advanceLevel = -1;
          startLevel(levelIndex + 1, false);
          ticks = 10;
        }
        
        long now = System.currentTimeMillis();
        // Soft keys and select open and close the pause menu,
        // up and down switch the option.
        if(lastKeyPressed == FullCanvas.KEY_SOFTKEY1 || paused || 
          lastKeyPressed == FullCanvas.KEY_SOFTKEY2 || 
          lastKeyPressed == FullCanvas.KEY_SOFTKEY3)
        {
          // The menu runs its own 500 ms loop inside the frame loop, which freezes the game. It
          // ends on a soft key or select.
          lastKeyPressed = 0;
          paused = true;
          while(lastKeyPressed != FullCanvas.KEY_SOFTKEY1 && 
            lastKeyPressed != FullCanvas.KEY_SOFTKEY2 && 
            lastKeyPressed != FullCanvas.KEY_SOFTKEY3)
          {
            blinkOn = !blinkOn;
            // Up and down both flip between the only two options.
            if(lastKeyPressed == FullCanvas.KEY_DOWN_ARROW || 
              lastKeyPressed == FullCanvas.KEY_UP_ARROW)
            {
              lastKeyPressed = 0;
              menuOption++; menuOption &= 1;
            }
            repaint();
            serviceRepaints();
            try
            {
              Thread.sleep(500L);
            }
            catch(Exception ex)
            {
            }
          }
          // Option 1 leaves the game loop to the host screen. Option 0 resumes with the key
          // cleared, so the key does not act as game input.
          if(menuOption == 1)
            break;
          paused = false;
          lastKeyPressed = 0;
        }
        
         // After the last level show the final page.
         if(levelDone && textScroll <= 0)
            showMessage(messages.length - 1);
         
         // Game logic runs only when no message scrolls and no shot plays; otherwise the branches
         // below advance those instead. After the level is done, the final page above restarts
         // each time its scroll ends, until a key is pressed.
         if(textScroll <= 0 && attackTimer == 0)
         {
            if(player[3] == 24)
            {
               // After death, any key ends the game loop and returns to the title state.
               if(lastKeyPressed != 0)
               {
                  if(!GameData.titleScreen)
                     GameData.titleScreen = true;
                  break;
               }
               if(ticks == 10)
               {
                  blinkOn = !blinkOn;
               }
            }

            ticks--;
            if(ticks == 0)
            {
               ticks = 10;
               timeLeft--;
               if(powerTimer > 0)
                  powerTimer--;
            }

            updatePlayer();

            for(Enumeration e = sprites.elements(); e.hasMoreElements(); )
            {
               int[] sprite = (int[])e.nextElement();
               // Collision is tested again every frame and stored in slot 6, which updateEnemy,
               // updatePlayer and updateSprites read. advanceFrame runs before the frame lookup,
               // so the counter does not land on the trailing next-state entry.
               sprite[6] = data.collides(player[2], player[0] >> 8, 
                  player[1] >> 8, sprite[2], sprite[0] >> 8, 
                  sprite[1] >> 8) ? 1 : 0;
               advanceFrame(sprite, sprite[5]);
               updateEnemy(sprite);
               sprite[2] = seqTable[sprite[5]][sprite[3]]
                  [sprite[4]];
               sprite[4]++;
            }
            // Spawning and collision effects run after every entity has moved.
            updateSprites();
         }
         else if(textScroll > 0)
         {
            textScroll -= 2;
            textY -= 2;
            if(lastKeyPressed != 0)
            {
               // Once the level is done, a key during the page ends the game loop; before that, a
               // key only skips the page.
               if(levelDone)
                 break;
               textScroll = 0;
               lastKeyPressed = 0;
            }
         }
         else if(attackTimer != 0)
         {
            attackTimer--;
            lastKeyReleased = lastKeyPressed = 0;
         }
         repaint();
         serviceRepaints();
         
         long after = System.currentTimeMillis();
         frameDelta = after - timeStamp;
         timeStamp = after;
         // The loop aims at 100 ms per frame and sleeps for what remains. A frame that took longer
         // is followed at once by the next.
         long sleepTime = 100 - (after - now); 
         if(sleepTime > 0)
         {
            try
            {
               Thread.sleep(sleepTime);
            }
            catch(Exception ex)
            {
            }
         }
      }
      // Keys are cleared so the press that ended the game does not reach the next screen.
      lastKeyReleased = lastKeyPressed = 0;
      host.showScreen( 0 );
   }

   /** Update movement state and animation frame index.
    * @param state tells to restart a sequence from zero  */
   private void setSpriteState(int[] sprite, int state)
   {
       // Restarts a sequence: the counter becomes 0 and the frame comes from the first entry. An
       // empty sequence makes that lookup throw, which is caught, so the frame stays as it was.
       sprite[3] = state;
       sprite[4] = 0;
       try
       {
          sprite[2] = seqTable[sprite[5]][state][0];
       }
       catch(Exception e)
       {
       }
   }

   /** Scroll the view and adjust the entities to compensate.
    * @param dir  negative or positive speed, ignoring animation state  */
   private void scrollCamera(int dir)
   {
      // Entities are stored relative to the screen, so while the camera moves they shift the
      // opposite way by the same pixels in fixed point. They are not shifted when the camera
      // moves past 0 or mapWidth - 97, where updatePlayer clamps it back.
      cameraX += dir;
      if(cameraX >= 0 && cameraX <= data.pixelWidth - 97)
      {
         for(Enumeration e = sprites.elements(); e.hasMoreElements(); )
         {
            ((int[])e.nextElement())[0] -= dir << 8;
         }
      }
   }

   /** At the last entry of a sequence, switch to the state it names. */
   private void advanceFrame(int[] sprite, int type)
   {
      // The last entry of a sequence is a state, not a frame. Player state 4 is {-3, -3, -3, 20}:
      // when the counter reaches 3, the sprite switches to state 20 and restarts at its first
      // frame.
      if(sprite[4] == seqTable[type][sprite[3]].length - 1)
         setSpriteState(sprite, seqTable[type][sprite[3]][sprite[4]]);
   }

   /** Even states face right. */
   private boolean isFacingRight(int[] sprite)
   {
     return (sprite[3] & 1) == 0;
   }

   /** Handles input and movement of the player. */
   private void updatePlayer()
   {
      // A finished death sequence freezes the player; run handles the key that leaves.
      if(player[3] == 24)
       return;
      
      int state = player[3];
      // States 12 and 13 are the death sequences and 24 is their end, so input is ignored while
      // dying.
      boolean standing = 
         state != 13 && state != 12 && state != 24; 
      
      if(timeLeft == 0)
      {
         // Moving to -1 makes the out-of-time death fire once. Below zero, all keys are then
         // discarded.
         timeLeft = -1;
         if(GameData.bestScore < score)
            GameData.bestScore = score;
         setSpriteState(player, isFacingRight(player) ? 12 : 13);
         playSound(soundDeath);
      }

      if(timeLeft < 0)
      {
         lastKeyReleased = lastKeyPressed = 0;
      }

      // The frame advances first, so a sequence that just ended is replaced before a key can
      // switch the state.
      advanceFrame(player, 0);

      if(lastKeyPressed != 0 && standing)
      {
        // Jumps and attacks start only from idle or walking, states 0 to 3.
        boolean stop = player[3] < 4;
        switch(lastKeyPressed)
        {
           case Canvas.KEY_NUM4:
              // 4 walks toward smaller x (state 2) and 6 toward larger x (state 3). The movement
              // code below acts on these states each frame until a release stops them.
              setSpriteState(player, 2);
              break;
           case Canvas.KEY_NUM6:
              setSpriteState(player, 3);
              break;
           case Canvas.KEY_NUM2:
              setSpriteState(player, 
                 isFacingRight(player) ? 14 : 15);
              break;
           case Canvas.KEY_NUM7:
              if(stop)
                setSpriteState(player, 6);
              break;
           case Canvas.KEY_NUM9:
              if(stop)
                setSpriteState(player, 7);
              break;
           // Shoot right.
           case Canvas.KEY_POUND:
              if(ammo > 0)
              {
                playSound(soundShoot);
                setSpriteState(player, 17);
                // attackTimer 12 makes run spend 12 frames on the shrinking ring before game logic
                // resumes, clearing keys during each of those frames.
                attackTimer = 12;
                ammo--;
              }
              break;
           // Shoot left.
           case Canvas.KEY_STAR:
              if(ammo > 0)
              {
                playSound(soundShoot);
                setSpriteState(player, 16);
                attackTimer = 12;
                ammo--;
              }
              break;
           case Canvas.KEY_NUM1:
              if(stop)
                setSpriteState(player, 4);
              break;
           case Canvas.KEY_NUM3:
             if(stop)
               setSpriteState(player, 5);
              break;
           default:
              break;
        }
        // Consume to act only once.
        lastKeyPressed = 0;
      }
      
      if(lastKeyReleased != 0 && standing)
      {
        // Releasing 4, 6 or 8 returns to the idle state for the current facing. Other releases
        // only clear the value.
        if(lastKeyReleased == Canvas.KEY_NUM4 || 
           lastKeyReleased == Canvas.KEY_NUM6 ||
           lastKeyReleased == Canvas.KEY_NUM8)
          setSpriteState(player, isFacingRight(player) ? 0 : 1);
        lastKeyReleased = 0;
      }
      
      if(player[3] == 3)
      {
         boolean stop = false;
         for(Enumeration e = sprites.elements(); e.hasMoreElements(); )
         {
            int[] sprite = (int[])e.nextElement();
            // Walking is blocked by any touching entity ahead, except pickups (sets 5 to 8) and
            // entities in dying states 22 and 23.
            stop |= sprite[6] > 0 && sprite[0] - player[0] > 0
                  && (sprite[5] < 5 || sprite[5] > 8)
                  && sprite[3] != 22 && sprite[3] != 23;
         }

         if(!stop)
         {
            // Past xMaxStop (pixel 55), the camera scrolls one pixel per frame instead of the
            // player moving. Only once the camera sits at the map end does the player walk on, up
            // to xMaxScroll (pixel 85).
            if(player[0] >= xMaxStop)
            {
               if(cameraX == data.pixelWidth - 97 && 
                  player[0] < xMaxScroll)
               {
                  player[0] += entityTypes[0][2];
               }
               else
               {
                  scrollCamera(1);
                  // Step back the smallest amount if past the limit.
                  if(player[0] > xMaxStop)
                     player[0] -= 256;
               }
            }
            else
            {
               player[0] += entityTypes[0][2];
            }
         }
      }
      else if(player[3] == 2)
      {
         boolean stop = false;
         for(Enumeration e = sprites.elements(); e.hasMoreElements(); )
         {
            int[] sprite = (int[])e.nextElement();
            stop |= sprite[6] > 0 && sprite[0] - player[0] < 0
                  && (sprite[5] < 5 || sprite[5] > 8)
                  && sprite[3] != 22 && sprite[3] != 23;
         }
         if(!stop)
         {
            // This mirrors the right-hand case: at xMinStop (pixel 41) the camera scrolls left,
            // and with the camera at 0 the player may walk down to xMinScroll (pixel 11).
            if(player[0] <= xMinStop)
            {
               if(cameraX == 0 && player[0] > xMinScroll)
               {
                  player[0] -= entityTypes[0][2];
               }
               else
               {
                  scrollCamera(-1);
                  if(player[0] < xMinStop)
                     player[0] += 256;
               }
            }
            else
            {
               player[0] -= entityTypes[0][2];
            }
         }
      }
      else if(player[3] == 17)
      {
         // The shot carries the player 8 pixels a frame until xMaxScroll (pixel 85), then returns
         // to idle.
         if(player[0] >= xMaxScroll)
            setSpriteState(player, 1);
         else
            player[0] += 2048;
      }
      else if(player[3] == 16)
      {
         // The leftward shot stops at 2560, which is pixel 10, and goes to idle state 0.
         if(player[0] <= 2560)
            setSpriteState(player, 0);
         else
            player[0] -= 2048;
      }
      
      // The camera is kept within 0 to mapWidth - 97 horizontally and 0 to 15 vertically.
      if(cameraX < 0)
         cameraX = 0;
      if(cameraX > data.pixelWidth - 97)
         cameraX = data.pixelWidth - 97;
      if(cameraY < 0)
         cameraY = 0;
      if(cameraY > 15)
         cameraY = 15;
      // The player always uses animation set 0. The frame is read after any state change, so a new
      // sequence shows at once.
      player[2] = seqTable[0][player[3]][player[4]];
      player[4]++;
   }

   /** Spawns entities for the visible map columns and resolves
    * collisions with the player. */
   private void updateSprites()
   {
      // Add to object list as they appear on the visible map slice.
      int span = cameraX >> 4;
      // Seven 16-pixel columns from the camera's column cover the 96-pixel view plus a margin.
      // Each column's entry is cleared once used, so it spawns only once.
      for(int i = span; i < span + 7; i++)
      {
         if(enemySpawns[i] != 0)
         {
            byte choice = enemySpawns[i];
            for(int j = 0; j < spawnLists[choice].length; )
            {
               int[] sprite = new int[9];
               // A spawn list is read as pairs: the entity type index, then x in screen pixels,
               // shifted into fixed point.
               sprite[8] = spawnLists[choice][j++];
               sprite[5] = entityTypes[sprite[8]][3];
               sprite[0] = spawnLists[choice][j++] << 8;
               // Set 3 starts above the top edge, at y -20, and falls in; every other set starts
               // at y 40.
               if(sprite[5] == 3)
                  sprite[1] = -20 << 8;
               else
                  sprite[1] = 40 << 8;

               if(sprite[5] == -1)
               {
                 // Set -1 is a control entry, not an entity: bits 0, 1 and 2 of its x value switch
                 // shake, rain and sparks.
                 screenShake = (sprite[0] & 1 << 8) != 0;
                 rain = (sprite[0] & 1 << 9) != 0;
                 sparks = (sprite[0] & 1 << 10) != 0;
               }
               else if(sprite[5] == -2)
               {
                 // Set -2 shows message page x, except in the title demo.
                 if(!GameData.titleScreen)
                    showMessage(sprite[0] >> 8);
               }
               else
               {
                  sprite[7] = entityTypes[sprite[8]][0];
                  if(sprite[5] == 9)
                  {
                     // Only one goal is tracked: a later set 9 spawn replaces the reference, and
                     // each spawn adds 60 to the time.
                     goalSprite = sprite;
                     timeLeft += 60;
                  }
                  // Type 4 picks its direction from the player's side.
                  if(sprite[5] == 4)
                  {
                     // An entity spawned right of the player starts in state 0, which leads to
                     // state 4 and moves left. One spawned left of the player moves right.
                     if(sprite[0] - player[0] > 0)
                        setSpriteState(sprite, 0);
                     else
                        setSpriteState(sprite, 1);
                  }
                  else
                     setSpriteState(sprite, 0);

                  sprites.addElement(sprite);
               }
            }
            enemySpawns[i] = 0;
         }
         if(itemSpawns[i] != 0)
         {
            // Add new pickups.
            byte choice = itemSpawns[i];
            int[] sprite = new int[9];
            sprite[5] = entityTypes[pickupTypes[choice]][3];
            sprite[8] = pickupTypes[choice];
            // Pickups appear at their column's screen x; column 10 with cameraX 100 gives pixel
            // 60.
            sprite[0] = (i << 12) - (cameraX << 8);
            sprite[1] = 40 << 8;
            // Health 1 keeps pickups out of the death check below.
            sprite[7] = 1;
            setSpriteState(sprite, 0);
            // Added first so it is drawn behind the others.
            sprites.insertElementAt(sprite, 0);
            itemSpawns[i] = 0;
         }
      }
      
      // Damage dealt by the player's attacks.
      int hitDamage = 1;
      // Damage per hit is 1 by default, 2 in states 6 or 7 and 4 while shooting in 16 or 17,
      // doubled under power. A powered shot deals 8.
      if(player[3] == 6 || player[3] == 7)
        hitDamage = 2;
      else if(player[3] == 16 || player[3] == 17)
        hitDamage = 4;
      if(powerTimer > 0)
        hitDamage <<= 1;
      
      for(Enumeration e = sprites.elements(); e.hasMoreElements(); )
      {
         int[] sprite = (int[])e.nextElement();
         int state = sprite[3];
         
         // Finished: award points and remove.
         if(state == 24)
         {
            // Points depend on the animation set, and other sets give 0. Removing the goal ends
            // the level, as the exit does.
            int points = 0;
            switch(sprite[5])
            {
            case 1: points = 20; break;
            case 2: points = 30; break;
            case 9: points = 100; break;
            default:
            }
            if(doubleSpeed)
              points <<= 1;
            score += points;
            sprites.removeElement(sprite);
            if(goalSprite == sprite)
            {
               if(GameData.bestScore < score)
                  GameData.bestScore = score;
               levelDone = true;
               playSound(soundVictory);
               goalSprite = null;
            }
            continue;
         }
         
         // An entity out of health enters death state 22 or 23. That sequence ends in state 24,
         // which is scored on a later frame.
         if(sprite[7] <= 0 && state != 22 && state != 23 && state != 24)
         {
            setSpriteState(sprite, isFacingRight(sprite) ?
               22 : 23);
            continue;
         }

         if(sprite[5] == 1 || sprite[5] == 2 || sprite[5] == 3 || 
            sprite[5] == 4 || sprite[5] == 9)
         {
           // Attack to the right.
           if((player[3] == 5 || player[3] == STATE_7 || 
              player[3] == STATE_17 ) && 
              sprite[0] - player[0] > 0 && sprite[6] != 0)
           {
             // Only types 1, 2 and 9 outside states 14 to 17 take hits,
             // and not while already recoiling.
             if((sprite[5] == 1 || sprite[5] == 2 || sprite[5] == 9
                && sprite[3] != 14 && sprite[3] != 15 && sprite[3] != 16
                && sprite[3] != 17) && sprite[3] != 8 && sprite[3] != 9
                && sprite[3] != 10 && sprite[3] != 11)
             {
               // A hit knocks the entity 10 pixels away into recoil state 8 or 9, during which
               // further hits are ignored.
               sprite[0] += 2560;
               sprite[7] -= hitDamage;
               setSpriteState(sprite, isFacingRight(sprite) ? 8 : 9);
               // The stomp sound plays only for close attacks; shots play their own sound.
               if(attackTimer == 0)
                playSound(soundStomp);
             }
           }
           // Attack to the left.
           else if((player[3] == 4 || player[3] == 6 || 
              player[3] == 16) && sprite[0] - player[0] < 0
              && sprite[6] != 0)
           {
              if((sprite[5] == 1 || sprite[5] == 2 || sprite[5] == 9
                 && sprite[3] != 14 && sprite[3] != 15 && sprite[3] != 16
                 && sprite[3] != 17) && sprite[3] != 8 && sprite[3] != 9
                 && sprite[3] != 10 && sprite[3] != 11)
              {
                sprite[0] -= 2560;
                sprite[7] -= hitDamage;
                setSpriteState(sprite, isFacingRight(sprite) ? 8 : 9); 
                if(attackTimer == 0)
                  playSound(soundStomp);
              }
           }
           // Contact damage from an attacking entity.
           else if(player[3] != 17 && player[3] != 16 &&
              player[3] != 9 && player[3] != 8 && player[3] != 11 &&
              player[3] != 10 && player[3] != 12 && 
              player[3] != 13 && player[3] != 22 && player[3] !=
              23 && player[3] != 24 && 
              sprite[6] != 0 && (sprite[3] == 4 || sprite[3] == 5 
              || sprite[3] == 7 || sprite[3] == 6 || sprite[3] == 17 
              || sprite[3] == 16))
           {
             // Damage is the attack power of the entity's type.
             int damage = entityTypes[sprite[8]][1];
             health -= damage;
             // Recoil.
             if(health > 0)
             {
              // Damage of 0 or 1 makes the player flinch in place. Stronger hits knock the player
              // 2560, or 10 pixels, away into state 10 or 11.
              if(damage < 2)
              {
                setSpriteState(player, isFacingRight(player) ? 8 : 9);
              }
              else
              {
                boolean fromRight = sprite[0] - player[0] > 0;
                // Push back unless at the scroll limit.
                if(player[0] < xMaxScroll && player[0] > xMinScroll )
                  player[0] += fromRight ? -40 << 6 : 40 << 6;
                 setSpriteState(player, fromRight ? 11 : 10);
              }
              vibrate( 50, 250);
              playSound(soundHurt);
            }
            else
            {
               // On death the high score is saved before state 12 or 13 plays out to 24.
               if(GameData.bestScore < score)
                  GameData.bestScore = score;
               boolean fromRight = sprite[0] - player[0] > 0;
               // Push back unless at the scroll limit.
               if(player[0] < xMaxScroll && player[0] > xMinScroll)
                player[0] += fromRight ? -40 << 6 : 40 << 6;
               setSpriteState(player, fromRight ? 13 : 12);
               playSound(soundDeath);
            }
           }
        }
        else if(sprite[5] >= 5 && sprite[5] <= 8 && sprite[6] != 0
              && (player[3] == STATE_6 || player[3] == STATE_7) && 
              sprite[3] == 0)
        {
          // Pickups start closed in state 0. Touching one in player state 6 or 7 starts state 1,
          // whose sequence ends in state 2, the only state in which contact collects it.
          setSpriteState(sprite, 1);
        }
        else if(sprite[5] == 5 && sprite[6] != 0 && sprite[3] == 2)
        {
          sprites.removeElement(sprite);
          ammo++;
          playSound(soundPickupAmmo);
        }
        else if(sprite[5] == 6 && sprite[6] != 0 && sprite[3] == 2)
        {
          sprites.removeElement(sprite);
          // A health pickup adds 3, up to the cap of 10.
          health += 3;
          if(health > 10)
            health = 10;
          playSound(soundPickupHealth);
        }
        else if(sprite[5] == 7 && 
            sprite[6] != 0 && sprite[3] == 2)
        {
          sprites.removeElement(sprite);
          // Power adds 20 units, and run takes one off every 10 frames, so power lasts about 20
          // seconds; it doubles attack damage.
          powerTimer += 20;
          playSound(soundPickupPower);
        }
        else if(sprite[5] == 8 && sprite[6] != 0 && sprite[3] == 2)
        {
          sprites.removeElement(sprite);
          // On the last level the exit ends the game with the final page; otherwise run loads the
          // next level on its next pass.
          if(levelIndex == lastLevel)
          {
            levelDone = true;
            playSound(soundVictory);
          }
          else
          {
             advanceLevel = 0;
             playSound(soundStageClear);
          }
          // Count the ammo and the time left into the score.
          score += 50 * ammo;
          ammo = 0;
          // Leftover time is added at 5 points per unit, with a repaint every 20 ms so the counter
          // visibly drains; the game loop waits until it reaches 0. With 3 ammo and 40 time left,
          // the score gains 150 + 200 = 350.
          while(timeLeft > 0)
          {
            timeLeft--;
            score += 5;
            repaint();
            serviceRepaints();
            try
            {
              Thread.sleep(20);
            }
            catch(Exception ex)
            {
            }
          }
          // The last level ends here, so its final score is a candidate for the best.
          if(levelDone && GameData.bestScore < score)
            GameData.bestScore = score;
        }
      }
   }

   /** Moves an entity according to its type. */
   private void updateEnemy(int[] sprite)
   {
      // Speed is fixed point added once per frame, so 256 moves one pixel.
      int speed = entityTypes[sprite[8]][2];
      int state = sprite[3];
      
      if((sprite[5] == 1 || sprite[5] == 2) && sprite[7] > 0)
      {
         // Sets 1 and 2 walk toward the player while idle or walking and not touching. When
         // touching in those states, they start attack 18 or 19, which leads to the attacking
         // states that deal contact damage.
         if(sprite[6] == 0 && state != 22 && state != 23 && state != 8 && 
            state != 9 && state != 20 && state != 21 && state < 4)
         {
            if(sprite[3] != 2 && sprite[3] != 3)
              setSpriteState(sprite, sprite[0] - player[0] < 0 ?
                  3 : 2);
            sprite[0] += sprite[0] - player[0] > 0 ? -speed : speed;
         }
         else if(state < 4)
         {
            setSpriteState(sprite, sprite[0] - player[0] < 0 ? 
              19 : 18);
         }
      }
      else
      {
         if(sprite[5] == 3)
         {
            // Set 3 falls by its speed until it touches the player or reaches y 11 << 10 (pixel
            // 44). It then plays its impact sequence with a 5-frame shake; that sequence ends in
            // state 24, so the entity is removed.
            if(state == 0 && (sprite[6] != 0 || sprite[1] >= (11 << 10)))
            {
               setSpriteState(sprite, 4);
              shakeTimer = 5;
              playSound(soundHurt);
            }
            else if(state == 0)
            {
              sprite[1] += speed;
            }
         }
         else if(sprite[5] == 4)
         {
            if(state == 4)
                sprite[0] -= speed;
            else
                sprite[0] += speed;
            // Set 4 is removed once it passes pixel -200 or 300.
            if(sprite[0] < -50 << 10 || sprite[0] > 75 << 10)
            {
            // Remove once far off screen.
            sprites.removeElement(sprite);
            }
         }
         else if(sprite[5] == 9)
         {
            // Set 9 turns toward the player from idle. States 14 and 15 rise 10 pixels per frame,
            // and 16 and 17 drop 10 pixels per frame at the player x saved when the dive began.
            if(sprite[6] == 0 && (state == 0 || state == 1))
            {
              setSpriteState(sprite, sprite[0] - player[0] < 0 ? 
                    3 : 2);
            }
            if(sprite[3] == 14 || sprite[3] == 15)
              sprite[1] -= 10 << 8;
            if(sprite[3] == 16 || sprite[3] == 17)
            {
              sprite[1] += 10 << 8;
              sprite[0] = savedX;
            }
            if(state == 10 || state == 11)
              shakeTimer = 5;
            // turnTimer is a single field that every set 9 entity counts down once per frame. At 0
            // it resets to 50 and the entity starts a dive from the player's current x.
            turnTimer--;
            if(turnTimer == 0)
            {
              turnTimer = 50;
              savedX = player[0];
              setSpriteState(sprite, isFacingRight(sprite) ? 14 : 15);
            }
            else if(sprite[6] != 0 && state < 4)
            {
              // Touching while idle or walking starts attack 18 or 19.
              setSpriteState(sprite, isFacingRight(sprite) ? 18 : 19);
            }
            else if(state == 2 || state == 3)
            {
              sprite[0] += sprite[0] - player[0] > 0 ? -speed : speed;
            }
         }
      }
   }
}
