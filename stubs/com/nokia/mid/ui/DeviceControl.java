/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator and
 * the backlight are devices: vibra writes what was asked to standard output, lights do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
   public static void startVibra(int strength, long duration)
   {
      System.out.println("vibra " + strength + " for " + duration + " ms");
   }

   public static void setLights(int number, int level)
   {
   }
}
