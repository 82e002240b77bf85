/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws 4444 ARGB
 * pixel arrays onto a MIDP Graphics, widened to 8888 and drawn as an RGB image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
   public static final int FLIP_HORIZONTAL = 8192;
   public static final int ROTATE_90 = 90;
   public static final int ROTATE_270 = 270;
   public static final int TYPE_USHORT_4444_ARGB = 4444;

   private final Graphics graphics;

   DirectGraphics(Graphics graphics)
   {
      this.graphics = graphics;
   }

   /**
    * The format argument is ignored here and every array is read as 4444 ARGB, while the Nokia
    * class also takes other formats. Each manipulation is matched on its own, so OR-ed flags such
    * as a flip with a turn are drawn unchanged.
    */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
         int x, int y, int width, int height, int manipulation, int format)
   {
      boolean turned = manipulation == ROTATE_90 || manipulation == ROTATE_270;
      int outW = turned ? height : width;
      int outH = turned ? width : height;
      int[] rgb = new int[outW * outH];
      for (int row = 0; row < height; row++)
      {
         for (int col = 0; col < width; col++)
         {
            int p = pixels[offset + row * scanlength + col] & 0xffff;
            int a = transparency ? (p >> 12) & 15 : 15;
            int argb = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                  | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
            int dx = col;
            int dy = row;
            if (manipulation == FLIP_HORIZONTAL)
            {
               dx = width - 1 - col;
            }
            else if (manipulation == ROTATE_90)
            {
               dx = row;
               dy = width - 1 - col;
            }
            else if (manipulation == ROTATE_270)
            {
               dx = height - 1 - row;
               dy = col;
            }
            rgb[dy * outW + dx] = argb;
         }
      }
      graphics.drawImage(Image.createRGBImage(rgb, outW, outH, true), x, y, 0);
   }
}
