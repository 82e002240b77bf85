/*
 * Drives the game through the Phone helper as a player would, one JUnit test per job, run in name
 * order on a single phone started once for the class. Each test begins on the screen the previous
 * one left, so reordering or removing a test shifts the state the next one expects. The helpers
 * wrap key presses and polling waits, and the tests reach into private GameScreen and GameData
 * fields to place entities, set health, ammo or time, and read results. Audio and vibration are
 * checked through the lines the Nokia classes print, which are captured in Phone.out.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One short test a job, played in order on one phone as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
   /**
    * The running midlet, replaced whenever a test restarts the phone, so that label and destroy
    * checks compare against the current instance.
    */
   static Crimson midlet;

   @BeforeClass
   public static void boot() throws Exception
   {
      // Started only once, so every job continues from the screen the one before it left.
      midlet = Phone.start();
   }

   static void newGame(int levelEntry, int speedEntry) throws Exception
   {
      // Main menu entry 0 opens the level list, the next pick opens the speed list, and the last
      // pick starts the game, as job04 and job05 show; the intro is then skipped, so play is
      // running on return.
      Phone.pick(0);
      Phone.pick(levelEntry);
      Phone.pick(speedEntry);
      skipIntro();
   }

   /** Waits for the intro page of a level and skips it with a key. */
   static void skipIntro() throws Exception
   {
      // A positive textScroll on page 0 marks the intro scrolling; checking the page keeps the
      // final page, which is page 2, from passing as an intro.
      Phone.waitFor("intro page", () -> (Integer)Phone.get("textScroll") > 0
            && Phone.screen.textPage == 0);
      Phone.press('0');
      Phone.waitFor("intro skipped", () -> (Integer)Phone.get("textScroll") <= 0);
   }

   static void anyKeyToMainMenu() throws Exception
   {
      Phone.press('0');
      // Any List on show counts as the main menu here.
      Phone.waitFor("main menu", () -> Phone.current() instanceof List);
   }

   /** Quits the game through the pause box. */
   static void quit() throws Exception
   {
      // In the FullCanvas constants -7 is the right soft key, which opens the pause box; up (-1)
      // then lands on option 1, quit, and the left soft key (-6) confirms it.
      Phone.press(-7);
      Phone.waitFor("paused", () -> Phone.screen.paused);
      Phone.press(-1);
      Phone.waitFor("quit chosen", () -> Phone.screen.menuOption == 1);
      Phone.press(-6);
      Phone.waitFor("main menu", () -> Phone.current() instanceof List);
   }

   /** Puts the entity just right of the player and kicks or shoots it until it is gone. */
   static void attack(int set, int key, int score) throws Exception
   {
      int[] player = Phone.screen.player;
      Phone.waitFor("set " + set, () -> Phone.entity(set) != null);
      int[] enemy = Phone.entity(set);
      // At most six presses, stopping early once field 7 of the entity is no longer positive; each
      // press is followed by 1.2 s before the next check.
      for(int i = 0; i < 6 && enemy[7] > 0; i++)
      {
         // X and y carry 8 fractional bits, so 12 << 8 is 12 pixels: the entity is put back on the
         // player's row, 12 pixels to the right, before every press.
         enemy[0] = player[0] + (12 << 8);
         enemy[1] = player[1];
         Phone.press(key);
         Thread.sleep(1200);
      }
      // The score must match exactly, so a caller passes the total it expects after the kill, not
      // the gain.
      Phone.waitFor("points", () -> Phone.screen.score == score);
   }

   /** Scrolls the camera so that the given map column spawns. */
   static void reach(int column) throws Exception
   {
      // Columns are 16 pixels wide and the camera stops 6 columns short of the target; for column
      // 12 that is cameraX 96. The sleep gives the game time to spawn what came into view.
      Phone.screen.cameraX = (column - 6) * 16;
      Thread.sleep(300);
   }

   /** Opens the pickup of the given set with a slide and walks into it. */
   static void take(int set) throws Exception
   {
      Phone.waitFor("pickup " + set, () -> Phone.entity(set) != null);
      int[] pickup = Phone.entity(set);
      // The pickup is first set 6 pixels right of the player, and the slide key '9' is pressed
      // only once player field 3 is below 4, which the wait names idle.
      pickup[0] = Phone.screen.player[0] + (6 << 8);
      Phone.waitFor("player idle", () -> Phone.screen.player[3] < 4);
      Phone.press('9');
      // Opened is seen as field 3 of the pickup reaching 2, or as this array no longer being the
      // first of its set, which covers a pickup that is replaced or removed at once.
      Phone.waitFor("opened", () -> pickup[3] == 2 || Phone.entity(set) != pickup);
      // Laying the opened pickup on the player's x makes the player walk into it.
      pickup[0] = Phone.screen.player[0];
   }

   @Test
   public void job01StartLoadsMainDataAndShowsTitle() throws Exception
   {
      // Three levels, a sprite table of 31 entries plus an unused entry 0, ten sounds, and a
      // buffer of 7 * 16 * 4 * 16 = 7168 entries.
      assertEquals(3, Phone.screen.lastLevel);
      assertEquals("Help", midlet.labels[2]);
      assertTrue(GameData.titleScreen);
      assertEquals(30, Phone.screen.data.sprites.length - 1);
      assertEquals(10, Phone.screen.sounds.size());
      assertEquals(7 * 16 * 4 * 16, Phone.screen.buffer.length);
   }

   @Test
   public void job02AnyKeyLeavesTheTitle() throws Exception
   {
      anyKeyToMainMenu();
   }

   @Test
   public void job03MainMenuHasSixEntriesAndTheScoreRowDoesNothing() throws Exception
   {
      List menu = (List)Phone.current();
      assertEquals(6, menu.size());
      // Entry 1 is the best-score row; picking it must leave the same List on show.
      assertEquals("Best score: 0", menu.getString(1));
      Phone.pick(1);
      assertSame(menu, Phone.current());
   }

   @Test
   public void job04LevelListOffersLevelOneWhenNothingIsStored() throws Exception
   {
      Phone.pick(0);
      List levels = (List)Phone.current();
      // With nothing stored, the list holds only the first of three levels.
      assertEquals(1, levels.size());
      assertEquals("Level 1/3", levels.getString(0));
   }

   @Test
   public void job05SpeedListFollowsALevel() throws Exception
   {
      Phone.pick(0);
      List speeds = (List)Phone.current();
      assertEquals("Speed", speeds.getTitle());
      assertEquals(2, speeds.size());
      // Back returns to the main menu, where job05b expects to start.
      Phone.back();
   }

   @Test
   public void job05bDoubleSpeedDoublesHealthAndPoints() throws Exception
   {
      // Level entry 0 at speed entry 1: the set 1 walker shows 4 in field 7 and is worth 40
      // points, against 20 at normal speed in job08.
      newGame(0, 1);
      Phone.waitFor("set 1", () -> Phone.entity(1) != null);
      assertEquals(4, Phone.entity(1)[7]);
      attack(1, '3', 40);
      quit();
   }

   @Test
   public void job06PlayALevel() throws Exception
   {
      // Cleared so that the sound check below sees only what this level start printed.
      Phone.out.reset();
      Phone.pick(0);
      Phone.pick(0);
      Phone.pick(0);
      // No key is pressed: the intro is left to run out, so the test can see where the scroll
      // stops.
      Phone.waitFor("intro page", () -> (Integer)Phone.get("textScroll") > 0);
      Phone.waitFor("intro ended", () -> (Integer)Phone.get("textScroll") <= 0);
      // Left to run out, the page stops with its last line still inside the 65-pixel view.
      int lastLine = (Integer)Phone.get("textY") + (((String[][])Phone.get("messages"))[0].length - 1)
            * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
      assertTrue("last line at " + lastLine, lastLine > 0 && lastLine < 65);
      assertSame(Phone.screen, Phone.current());
      assertFalse(GameData.titleScreen);
      // levelIndex counts from 1.
      assertEquals(1, Phone.get("levelIndex"));
      assertTrue(Phone.out.toString().contains("sound of 4 bytes"));
      int time = (Integer)Phone.get("timeLeft");
      // A falling timer shows that play has started.
      Phone.waitFor("timer", () -> (Integer)Phone.get("timeLeft") < time);
   }

   @Test
   public void job07WalkAndScroll() throws Exception
   {
      // Held down rather than pressed, so the player keeps walking until the camera has moved past
      // 5 pixels.
      Phone.display().keyPressed('6');
      Phone.waitFor("scroll", () -> Phone.screen.cameraX > 5);
      Phone.display().keyReleased('6');
      Thread.sleep(300);
      int camera = Phone.screen.cameraX;
      Thread.sleep(500);
      // Half a second after the key is released, the camera must not have moved.
      assertEquals(camera, Phone.screen.cameraX);
      // Walking back to the map's left end, a pickup keeps its place on the map.
      Phone.entity(1)[0] = 200 << 8;
      int[] ammo = Phone.entity(5);
      // Screen x plus the camera shifted by 8 gives the map x; it must be the same once the camera
      // is back at 0.
      int onMap = ammo[0] + (camera << 8);
      Phone.display().keyPressed('4');
      Phone.waitFor("map start", () -> Phone.screen.cameraX == 0);
      Phone.display().keyReleased('4');
      Thread.sleep(300);
      assertEquals(onMap, ammo[0] + (Phone.screen.cameraX << 8));
   }

   @Test
   public void job08KicksKillAWalker() throws Exception
   {
      attack(1, '3', 20);
   }

   @Test
   public void job09ShotsSpendAmmo() throws Exception
   {
      reach(12);
      // With a single round, the shot must leave ammo at 0.
      Phone.set("ammo", 1);
      Phone.waitFor("set 2", () -> Phone.entity(2) != null);
      int[] enemy = Phone.entity(2);
      enemy[0] = Phone.screen.player[0] + (20 << 8);
      Phone.out.reset();
      Phone.press('#');
      // The shot counts once field 7 of the enemy reaches -1 or its field 3 reaches 22.
      Phone.waitFor("shot", () -> enemy[7] == -1 || enemy[3] >= 22);
      assertEquals(0, Phone.get("ammo"));
      assertTrue(Phone.out.toString().contains("sound of 10 bytes"));
   }

   @Test
   public void job10EnemiesHurtAndVibrate() throws Exception
   {
      reach(26);
      Phone.out.reset();
      Phone.waitFor("walkers", () -> Phone.entity(2) != null);
      int[] enemy = Phone.entity(2);
      // The walker is pulled back next to the player on every poll until health falls below 10.
      Phone.waitFor("hurt", () ->
      {
         enemy[0] = Phone.screen.player[0] + (6 << 8);
         return (Integer)Phone.get("health") < 10;
      });
      Phone.waitFor("vibra", () -> Phone.out.toString().contains("vibra 50 for 250 ms"));
      // Zeroes field 7 of every entity whose set is below 5, which attack treats as gone, so these
      // walkers no longer take part in the following jobs.
      for(Object sprite : (java.util.Vector)Phone.get("sprites"))
         if(((int[])sprite)[5] < 5)
            ((int[])sprite)[7] = 0;
   }

   @Test
   public void job11PickupsOpenAndGivePower() throws Exception
   {
      take(7);
      Phone.waitFor("power", () -> (Integer)Phone.get("powerTimer") == 20);
   }

   @Test
   public void job11bHealthPickupStopsAtTen() throws Exception
   {
      // At 9, a health pickup must end on 10 and go no higher.
      Phone.set("health", 9);
      take(6);
      Phone.waitFor("health", () -> (Integer)Phone.get("health") == 10);
   }

   @Test
   public void job12ControlEntriesTurnOnEffects() throws Exception
   {
      reach(16);
      // Column 16 holds control entries, and spawning them switches both effects on.
      assertEquals(true, Phone.get("screenShake"));
      assertEquals(true, Phone.get("rain"));
   }

   @Test
   public void job13ExitLoadsTheNextLevel() throws Exception
   {
      reach(38);
      // Four rounds and 100 time units give 4 * 50 + 100 * 5 = 700; the lower bound of 600 allows
      // up to 20 ticks before the exit is taken.
      Phone.set("ammo", 4);
      Phone.set("timeLeft", 100);
      int score = Phone.screen.score;
      take(8);
      Phone.waitFor("level 2", () -> (Integer)Phone.get("levelIndex") == 2);
      // 50 a shot and 5 a time unit; the timer may tick a few times before the exit is reached.
      int gain = Phone.screen.score - score;
      assertTrue("gain " + gain, gain % 5 == 0 && gain >= 600 && gain <= 700);
      // Finishing level 1 records level 2 as reached.
      assertEquals(2, GameData.maxLevel);
   }

   @Test
   public void job14BossKilledOnTheLastLevelEndsTheGame() throws Exception
   {
      Phone.set("advanceLevel", 0);
      // Once advanceLevel is set to 0, the next level, 3, must load.
      Phone.waitFor("level 3", () -> (Integer)Phone.get("levelIndex") == 3);
      skipIntro();
      reach(22);
      Phone.waitFor("boss", () -> Phone.entity(9) != null);
      // The boss is set to 1 in field 7, so one kick kills it for 100 points.
      Phone.entity(9)[7] = 1;
      Phone.out.reset();
      attack(9, '3', Phone.screen.score + 100);
      Phone.waitFor("final page", () -> Phone.screen.textPage == 2);
      assertTrue(Phone.out.toString().contains("sound of 11 bytes"));
      assertEquals(Phone.screen.score, GameData.bestScore);
      anyKeyToMainMenu();
   }

   @Test
   public void job14bExitOnTheLastLevelKeepsTheBestScoreAndDropsTheBossBar() throws Exception
   {
      newGame(2, 0);
      reach(22);
      // goalSprite is set once the boss spawns, and a later game on level 1 must start with it
      // null again.
      Phone.waitFor("boss", () -> Phone.get("goalSprite") != null);
      reach(38);
      // Lifting the score above the best checks that an exit on the last level also stores it.
      Phone.screen.score = GameData.bestScore + 5;
      take(8);
      Phone.waitFor("final page", () -> Phone.screen.textPage == 2);
      assertEquals(Phone.screen.score, GameData.bestScore);
      anyKeyToMainMenu();
      newGame(0, 0);
      assertNull(Phone.get("goalSprite"));
      quit();
   }

   @Test
   public void job15DeathUpdatesTheBestScoreAndAKeyLeaves() throws Exception
   {
      newGame(0, 0);
      // At health 1 a single hit kills; field 3 of the player reads 24 once dead.
      Phone.set("health", 1);
      Phone.screen.score = GameData.bestScore + 5;
      Phone.waitFor("set 1", () -> Phone.entity(1) != null);
      int[] enemy = Phone.entity(1);
      Phone.waitFor("dead", () ->
      {
         enemy[0] = Phone.screen.player[0] + (6 << 8);
         return Phone.screen.player[3] == 24;
      });
      assertEquals(Phone.screen.score, GameData.bestScore);
      anyKeyToMainMenu();
   }

   @Test
   public void job15bTimeOutUpdatesTheBestScore() throws Exception
   {
      newGame(0, 0);
      Phone.screen.score = GameData.bestScore + 5;
      // The timer runs out on its next tick, which ends the game the same way a death does.
      Phone.set("timeLeft", 1);
      Phone.waitFor("dead", () -> Phone.screen.player[3] == 24);
      assertEquals(Phone.screen.score, GameData.bestScore);
      anyKeyToMainMenu();
   }

   @Test
   public void job16PauseSwitchesOptionsAndQuits() throws Exception
   {
      newGame(0, 0);
      // The left soft key (-6) also pauses; down (-2) and up (-1) switch between options 1 and 0,
      // and the centre key (-5) resumes on continue.
      Phone.press(-6);
      Phone.waitFor("paused", () -> Phone.screen.paused);
      Phone.press(-2);
      Phone.waitFor("quit chosen", () -> Phone.screen.menuOption == 1);
      Phone.press(-1);
      Phone.waitFor("continue chosen", () -> Phone.screen.menuOption == 0);
      Phone.press(-5);
      Phone.waitFor("resumed", () -> !Phone.screen.paused);
      quit();
   }

   @Test
   public void job17OptionsUntickSoundAndBackSavesIt() throws Exception
   {
      Phone.pick(3);
      ((List)Phone.current()).setSelectedIndex(0, false);
      Phone.back();
      assertFalse(GameData.soundOn);
      assertTrue(GameData.vibrate);
      Phone.out.reset();
      newGame(0, 0);
      // With sound off, starting a level prints no sound line.
      assertFalse(Phone.out.toString().contains("sound of"));
      quit();
   }

   @Test
   public void job18HelpAndAboutShowTheirTexts() throws Exception
   {
      Phone.pick(2);
      // Help and About each show a single StringItem holding label 16 or 17.
      assertEquals(midlet.labels[16], ((StringItem)((Form)Phone.current()).get(0)).getText());
      Phone.back();
      Phone.pick(4);
      assertEquals(midlet.labels[17], ((StringItem)((Form)Phone.current()).get(0)).getText());
      Phone.back();
      assertEquals(6, ((List)Phone.current()).size());
   }

   @Test
   public void job19ProgressComesBackAfterARestart() throws Exception
   {
      int best = GameData.bestScore;
      // restart resets the static GameData fields, so these values must come back from the record
      // store.
      midlet = Phone.restart();
      assertEquals(best, GameData.bestScore);
      assertEquals(3, GameData.maxLevel);
      assertFalse(GameData.soundOn);
      assertTrue(GameData.vibrate);
   }

   @Test
   public void job20UnlockCodeOnTheTitleOffersEveryLevel() throws Exception
   {
      // maxLevel is lowered first, so the full list proves the code unlocked the levels. The code
      // is typed on the title screen, which the restart in job19 left showing.
      GameData.maxLevel = 1;
      for(char key : "15476".toCharArray())
         Phone.press(key);
      Phone.waitFor("main menu", () -> Phone.current() instanceof List);
      Phone.pick(0);
      assertEquals(3, ((List)Phone.current()).size());
      Phone.back();
   }

   @Test
   public void job21ExitDestroysTheMidlet() throws Exception
   {
      // Entry 5 is exit; the phone must then no longer hold this midlet.
      Phone.pick(5);
      Phone.waitFor("destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
   }

   @Test
   public void job22ThePhonePausesTheGame() throws Exception
   {
      midlet = Phone.restart();
      anyKeyToMainMenu();
      newGame(0, 0);
      MIDletBridge.getMIDletAccess().pauseApp();
      // Pausing from the phone shows the pause box, and the timer must stand still while it is
      // open.
      Phone.waitFor("pause box", () -> Phone.screen.blinkOn);
      int time = (Integer)Phone.get("timeLeft");
      Thread.sleep(1500);
      assertEquals(time, Phone.get("timeLeft"));
      // The phone resumes through startApp; select then continues the same game.
      MIDletBridge.getMIDletAccess().startApp();
      // After startApp, the centre key continues the same game, so the timer runs on from where it
      // stopped.
      Phone.press(-5);
      Phone.waitFor("time runs", () -> (Integer)Phone.get("timeLeft") < time);
   }
}
