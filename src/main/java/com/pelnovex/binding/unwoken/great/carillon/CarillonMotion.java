package com.pelnovex.binding.unwoken.great.carillon;

/**
 * The Carillon's motion ids and the tick timings within each motion.
 */
public final class CarillonMotion {

   private CarillonMotion() {}

   public static final int NONE     = 0; //nothing in flight
   public static final int TOLL     = 1;
   public static final int BELL     = 2;
   public static final int SHAKE    = 3;
   public static final int STAMP    = 4;
   public static final int SWAT     = 5;
   public static final int ROUSE    = 6;
   public static final int BROKEN   = 7;
   public static final int WAKE_TOLL = 8;
   /**
    * These are the lengths in ticks of the rouse and broken motions.
    */
   public static final int ROUSE_TICKS = 22;
   public static final int BROKEN_TICKS = 140;

   public static final int TOLL_STRIKE  = 24; //first stroke of a toll
   public static final int WAKE_STRIKE  = 30; //first stroke of a toll on waking
   public static final int TOLL_AGAIN   = 13; //ticks between strokes
   public static final int TOLL_AFTER   = 16; //ticks from the last stroke to the end of the toll

   public static final int BELL_RELEASE = 16;
   public static final int BELL_END     = 26;
   public static final int SHAKE_DROP   = 20;
   public static final int SHAKE_END    = 34;
   public static final int STAMP_HIT    = 18;
   public static final int STAMP_END    = 32;
   public static final int SWAT_HIT     = 17;
   public static final int SWAT_END     = 32;

   /** @return the start tick of toll stroke {@code stroke}, or -1 past the last. */
   public static int strokeAt(int stroke, int strokes, boolean waking) {
      // Strokes are counted from 0.
      if (stroke >= strokes) return -1;
      // A stroke starts at 24 + 13·stroke on a toll (TOLL_STRIKE, TOLL_AGAIN), or at 30 +
      // 13·stroke on waking (WAKE_STRIKE).
      return (waking ? TOLL_AFTER + 14 : TOLL_AFTER + 8) + stroke * 13;
   }

   /** @return the tick at which a toll of {@code strokes} strokes ends. */
   public static int tollEnd(int strokes, boolean waking) {
      // The toll ends at the last stroke's start plus TOLL_AFTER. Three strokes end at 24 + 26 +
      // 16 = 66, or at 72 on waking.
      return strokeAt(strokes - 1, strokes, waking) + TOLL_AFTER;
   }
}
