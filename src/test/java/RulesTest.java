import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the jobs that need no phone: sprite boxes and the resource reader. */
public class RulesTest
{
   @Test
   public void collidesOverlapsBoxesByTheirMirroredOrigins()
   {
      GameData data = new GameData();
      // Width, height, origin x, origin y, pixel slot.
      data.sprites = new byte[][] { null, {10, 10, 2, 0, 0}, {4, 4, 0, 0, 0} };
      // Sprite 1 at x 0 spans -2 to 8; sprite 2 at x 5 spans 5 to 9.
      assertTrue(data.collides(1, 0, 0, 2, 5, 0));
      // Mirrored, sprite 1 spans -8 to 2.
      assertFalse(data.collides(-1, 0, 0, 2, 5, 0));
      // Edges that only touch, boxes apart in y, and id 0.
      assertFalse(data.collides(1, 0, 0, 2, 8, 0));
      assertFalse(data.collides(1, 0, 0, 2, 5, 10));
      assertTrue(data.collides(1, 0, 0, 2, 5, 9));
      assertFalse(data.collides(0, 0, 0, 2, 5, 0));
   }

   @Test
   public void readHelpersGiveNullOnAMissingResourceAndReadInOrder()
   {
      GameData data = new GameData();
      data.openData("l1.tmr");
      assertEquals(0, data.streamState);
      assertEquals("Level 1", data.readStrings()[0]);
      data.openData(null);
      assertEquals(-1, data.streamState);
      assertNull(data.dataStream());
      data.openData("l9.tmr");
      assertNull(data.readInts());
      assertNull(data.readStrings());
      assertNull(data.readBytes());
   }
}
