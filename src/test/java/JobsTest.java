import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest
{
   static Crimson midlet;

   @BeforeClass
   public static void boot() throws Exception
   {
      midlet = Phone.start();
   }

   @Test
   public void startLoadsMainDataAndShowsTitle() throws Exception
   {
      assertEquals(3, Phone.screen.lastLevel);
      assertEquals(18, midlet.labels.length);
      assertTrue(GameData.titleScreen);
      assertNotNull(Phone.screen.data.sprites[30]);
      Phone.press('5');
      Phone.waitFor("main menu", () -> Phone.current() instanceof List);
      assertEquals(6, ((List)Phone.current()).size());
   }
}
