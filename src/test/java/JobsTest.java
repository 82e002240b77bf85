import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One short test a job, played in order on one phone as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
   static Crimson midlet;

   @BeforeClass
   public static void boot() throws Exception
   {
      midlet = Phone.start();
   }

   static void newGame(int levelEntry, int speedEntry) throws Exception
   {
      Phone.pick(0);
      Phone.pick(levelEntry);
      Phone.pick(speedEntry);
      Phone.waitFor("intro page", () -> (Integer)Phone.get("textScroll") > 0);
      Phone.press('0');
      Phone.waitFor("intro skipped", () -> (Integer)Phone.get("textScroll") <= 0);
   }

   /** Puts the entity just right of the player and kicks or shoots it until it is gone. */
   static void attack(int set, int key, int score) throws Exception
   {
      int[] player = Phone.screen.player;
      Phone.waitFor("set " + set, () -> Phone.entity(set) != null);
      int[] enemy = Phone.entity(set);
      for(int i = 0; i < 6 && enemy[7] > 0; i++)
      {
         enemy[0] = player[0] + (12 << 8);
         enemy[1] = player[1];
         Phone.press(key);
         Thread.sleep(1200);
      }
      Phone.waitFor("points", () -> Phone.screen.score == score);
   }

   /** Scrolls the camera so that the given map column spawns. */
   static void reach(int column) throws Exception
   {
      Phone.screen.cameraX = (column - 6) * 16;
      Thread.sleep(300);
   }

   /** Opens the pickup of the given set with a slide and walks into it. */
   static void take(int set) throws Exception
   {
      Phone.waitFor("pickup " + set, () -> Phone.entity(set) != null);
      int[] pickup = Phone.entity(set);
      pickup[0] = Phone.screen.player[0] + (6 << 8);
      Phone.waitFor("player idle", () -> Phone.screen.player[3] < 4);
      Phone.press('9');
      Phone.waitFor("opened", () -> pickup[3] == 2 || Phone.entity(set) != pickup);
      pickup[0] = Phone.screen.player[0];
   }

   @Test
   public void job01StartLoadsMainDataAndShowsTitle() throws Exception
   {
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
      Phone.press('0');
      Phone.waitFor("main menu", () -> Phone.current() instanceof List);
   }

   @Test
   public void job03MainMenuHasSixEntriesAndTheScoreRowDoesNothing() throws Exception
   {
      List menu = (List)Phone.current();
      assertEquals(6, menu.size());
      assertEquals("Best score: 0", menu.getString(1));
      Phone.pick(1);
      assertSame(menu, Phone.current());
   }

   @Test
   public void job04LevelListOffersLevelOneWhenNothingIsStored() throws Exception
   {
      Phone.pick(0);
      List levels = (List)Phone.current();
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
      Phone.back();
   }

   @Test
   public void job06PlayALevel() throws Exception
   {
      Phone.out.reset();
      newGame(0, 0);
      assertSame(Phone.screen, Phone.current());
      assertFalse(GameData.titleScreen);
      assertEquals(1, Phone.get("levelIndex"));
      assertTrue(Phone.out.toString().contains("sound of 4 bytes"));
      int time = (Integer)Phone.get("timeLeft");
      Phone.waitFor("timer", () -> (Integer)Phone.get("timeLeft") < time);
   }

   @Test
   public void job07WalkAndScroll() throws Exception
   {
      Phone.display().keyPressed('6');
      Phone.waitFor("scroll", () -> Phone.screen.cameraX > 5);
      Phone.display().keyReleased('6');
      Thread.sleep(300);
      int camera = Phone.screen.cameraX;
      Thread.sleep(500);
      assertEquals(camera, Phone.screen.cameraX);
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
      Phone.set("ammo", 1);
      Phone.waitFor("set 2", () -> Phone.entity(2) != null);
      int[] enemy = Phone.entity(2);
      enemy[0] = Phone.screen.player[0] + (20 << 8);
      Phone.out.reset();
      Phone.press('#');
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
      Phone.waitFor("hurt", () ->
      {
         enemy[0] = Phone.screen.player[0] + (6 << 8);
         return (Integer)Phone.get("health") < 10;
      });
      Phone.waitFor("vibra", () -> Phone.out.toString().contains("vibra 50 for 250 ms"));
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
   public void job12ControlEntriesTurnOnEffects() throws Exception
   {
      reach(16);
      assertEquals(true, Phone.get("screenShake"));
      assertEquals(true, Phone.get("rain"));
   }

   @Test
   public void job13ExitLoadsTheNextLevel() throws Exception
   {
      reach(38);
      take(8);
      Phone.waitFor("level 2", () -> (Integer)Phone.get("levelIndex") == 2);
      assertEquals(2, GameData.maxLevel);
   }
}
