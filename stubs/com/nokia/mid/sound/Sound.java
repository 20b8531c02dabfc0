/*
 * Stand-in for the phone's Nokia Sound API (the device supplies the real one; no registry serves
 * it). Only the members SoundManager calls. It keeps what it is handed - the data, the gain and
 * whether it is playing - and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

   public static final int FORMAT_TONE = 1;

   private byte[] data;
   private int type;
   private int gain = 255;
   private boolean playing;
   private int loops;

   public Sound(byte[] data, int type) {
      init(data, type);
   }

   public void init(byte[] data, int type) {
      this.data = data;
      this.type = type;
      playing = false;
   }

   public void setGain(int gain) {
      this.gain = gain;
   }

   public void play(int loops) {
      this.loops = loops;
      playing = true;
   }

   public void stop() {
      playing = false;
   }

   /**
    * Only clears the flag; the real Nokia Sound frees its audio resources on release.
    */
   public void release() {
      playing = false;
   }
}
