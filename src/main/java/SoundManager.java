/*
 * Loads tone sounds from /sound0.ott to /sound9.ott into a static array, then plays them by index.
 * playSfx and playAmbient each check their own user flag before calling playSound. One shared
 * timestamp throttles every sound, so a play blocks all others for minPlayInterval. A slot stays
 * null until loadSounds fills it. The class also holds per-index enemy tables.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

public class SoundManager {

   private static Sound[] sounds = new Sound[10];

   // Flags for SFX and ambient sound
   private static boolean sfxEnabled = true;
   private static boolean ambientEnabled = true;

   /**
    * The earliest time, in milliseconds, at which another sound may start; -1 means nothing has
    * played yet.
    */
   private static long lastPlayTime = -1;
   public static int currentSound = -1;
   private static int minPlayInterval = 100; // minimum gap between sounds, in milliseconds

   public static final int[] objectHitPoints = { 2, 999, 1 };
   /**
    * All four enemy tables have 15 entries in the same index order. For example, index 7 has
    * health 15, contact damage 5, fire delay 30 and score 8000.
    */
   public static final byte enemyMaxHealth[] = { 3, 3, 4, 2, 2, 2, 5, 15, 3, 1, 2, 2, 15, 25, 20 };
   public static final byte contactDamage[] = { 5, 2, 5, 10, 5, 2, 5, 5, 5, 3, 3, 3, 5, 7, 10 };
   public static final byte fireDelay[] = { 30, 30, 30, -1, 30, -1, 30, 30, 35, 20, 30, 30, 30, 5, 40 };
   public static final int killScore[] = { 400, 200, 800, 1000, 500, 800, 1000, 8000, 500, 300, 200, 200, 2000, 2000, 10000 };

   public static boolean isSfxEnabled() {
      return sfxEnabled;
   }

   public static void setSfxEnabled(boolean enabled) {
      sfxEnabled = enabled;
   }

   public static boolean isAmbientEnabled() {
      return ambientEnabled;
   }

   public static void setAmbientEnabled(boolean enabled) {
      ambientEnabled = enabled;
   }

   /**
    * This method is used to load and initialize sounds.
    */
   public static final void loadSounds() {
      for (int i = 0; i < 10; i++) {
         String name = "/sound" + i + ".ott";
         try {
            // If the resource is missing, the stream is null and the next line throws
            // NullPointerException, which the generic catch below logs.
            InputStream is = "".getClass().getResourceAsStream(name);
            int s = is.available();
            System.out.println("b4 new byte array for sound" + i + ".ott; is.available() = " + s);
            byte[] rawData = new byte[s];
            is.read(rawData, 0, rawData.length);
            is.close();
            sounds[i] = new Sound(rawData, Sound.FORMAT_TONE);
            sounds[i].init(rawData, Sound.FORMAT_TONE);
         } catch (IOException e) {
            System.out.println("Caught IOException loading game sound i = " + i + " e=" + e);
         } catch (Exception e) {
            System.out.println("Caught Exception loading game sound i = " + i + " e=" + e);
         }
      }
   }

   /**
    * Play SFX sound if enabled by user
    */
   public static void playSfx(int soundIndex) {
      if (!sfxEnabled) {
         return;
      }
      playSound(soundIndex);
   }

   /**
    * Play ambient sound if enabled by user
    */
   public static void playAmbient(int soundIndex) {
      if (!ambientEnabled) {
         return;
      }
      playSound(soundIndex);
   }

   public static void playSound(int soundIndex) {

      // For example, a play at time 1000 sets the limit to 1100, so any call before 1100 returns
      // here without playing.
      if (lastPlayTime != -1 && System.currentTimeMillis() < lastPlayTime) {
         return;
      }
      try {
         currentSound = soundIndex;
         // The throttle is set before the null check, so even an unloaded index blocks other
         // sounds for the interval.
         lastPlayTime = System.currentTimeMillis() + minPlayInterval;
         if (sounds[soundIndex] != null) {
            System.out.println("playing ott " + soundIndex);
            if (soundIndex == 7) {
               sounds[soundIndex].setGain(150);
            } else {
               sounds[soundIndex].setGain(255);
            }
            sounds[soundIndex].play(1);
         } else {
            System.out.println("NOT playing ott " + soundIndex);
         }
      } catch (Exception e) {
         System.out.println("Caught Exception playing sound e=" + e);
      }
   }

   public static void stopSound(int soundIndex) {
      try {
         // The slot keeps its reference after release, so a later playSound call on this index
         // still reaches the released object.
         if (sounds[soundIndex] != null) {
            sounds[soundIndex].stop();
            sounds[soundIndex].release();
         }
      } catch (Exception e) {
         System.out.println("Caught Exception stopping sound e=" + e);
      }
   }
}
