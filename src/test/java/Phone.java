import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Crimson in MicroEmulator's headless phone and presses its keys. */
class Phone
{
   static GameScreen screen;
   /** What the stand-ins for the speaker and the vibrator wrote. */
   static ByteArrayOutputStream out = new ByteArrayOutputStream();

   static Crimson start() throws Exception
   {
      System.setOut(new PrintStream(out, true));
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Crimson"});
      for(int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Crimson
            && GameData.started); i++)
         Thread.sleep(50);
      Thread.sleep(300);
      screen = (GameScreen)current();
      return (Crimson)MIDletBridge.getCurrentMIDlet();
   }

   /** Starts Crimson again as the phone would after it was closed: a fresh class state. */
   static Crimson restart() throws Exception
   {
      GameData.started = false;
      GameData.titleScreen = true;
      GameData.bestScore = 0;
      GameData.maxLevel = 0;
      GameData.soundOn = GameData.vibrate = true;
      ((org.microemu.app.Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      for(int i = 0; i < 100 && !GameData.started; i++)
         Thread.sleep(50);
      Thread.sleep(300);
      screen = (GameScreen)current();
      return (Crimson)MIDletBridge.getCurrentMIDlet();
   }

   static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   static void press(int key) throws Exception
   {
      display().keyPressed(key);
      Thread.sleep(150);
      display().keyReleased(key);
   }

   static Displayable current()
   {
      return display().getCurrent();
   }

   /** Picks entry index of the list on screen, as the select key does. */
   static void pick(int index) throws Exception
   {
      List list = (List)current();
      list.setSelectedIndex(index, true);
      display().commandAction(List.SELECT_COMMAND, list);
      Thread.sleep(300);
   }

   /** Gives the Back command of the screen on show. */
   static void back() throws Exception
   {
      Field field = Crimson.class.getDeclaredField("backCommand");
      field.setAccessible(true);
      display().commandAction((javax.microedition.lcdui.Command)field.get(
            MIDletBridge.getCurrentMIDlet()), current());
      Thread.sleep(300);
   }

   static void waitFor(String what, Condition condition) throws Exception
   {
      for(int i = 0; i < 200; i++)
      {
         if(condition.holds())
            return;
         Thread.sleep(50);
      }
      throw new AssertionError("never happened: " + what);
   }

   /** Reads a field of the game screen that the game keeps private. */
   static Object get(String name) throws Exception
   {
      Field field = GameScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(screen);
   }

   static void set(String name, Object value) throws Exception
   {
      Field field = GameScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(screen, value);
   }

   /** The first entity of the given animation set, or null. */
   static int[] entity(int set) throws Exception
   {
      java.util.Vector sprites = (java.util.Vector)get("sprites");
      for(int i = 0; i < sprites.size(); i++)
      {
         int[] sprite = (int[])sprites.elementAt(i);
         if(sprite[5] == set)
            return sprite;
      }
      return null;
   }

   interface Condition
   {
      boolean holds() throws Exception;
   }
}
