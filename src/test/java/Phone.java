import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Crimson in MicroEmulator's headless phone and presses its keys. */
class Phone
{
   static GameScreen screen;

   static Crimson start() throws Exception
   {
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Crimson"});
      for(int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Crimson
            && GameData.started); i++)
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

   interface Condition
   {
      boolean holds() throws Exception;
   }
}
