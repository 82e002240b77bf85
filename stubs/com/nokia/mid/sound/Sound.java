/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device:
 * play writes the sound's byte count to standard output.
 */
package com.nokia.mid.sound;

public class Sound
{
   private final byte[] data;

   public Sound(byte[] data, int type)
   {
      this.data = data;
   }

   public void play(int loops)
   {
      System.out.println("sound of " + data.length + " bytes, " + loops + " loop(s)");
   }
}
