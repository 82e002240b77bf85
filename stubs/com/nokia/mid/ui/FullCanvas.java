/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes
 * the whole screen (MIDP 2.0 full-screen mode), so the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
   public static final int KEY_UP_ARROW = -1;
   public static final int KEY_DOWN_ARROW = -2;
   public static final int KEY_SOFTKEY1 = -6;
   public static final int KEY_SOFTKEY2 = -7;
   public static final int KEY_SOFTKEY3 = -5;

   protected FullCanvas()
   {
      setFullScreenMode(true);
   }
}
