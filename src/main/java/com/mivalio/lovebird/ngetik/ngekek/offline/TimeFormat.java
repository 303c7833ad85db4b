package com.mivalio.lovebird.ngetik.ngekek.offline;

import java.util.Locale;

/**
 * Formats a track time for the control bar.
 */
public final class TimeFormat
{
   private TimeFormat()
   {
   }

   /** Milliseconds as "m:ss" (75,000 gives "1:15"); a negative time gives "0:00". */
   public static String format(int ms)
   {
      int seconds = Math.max(ms, 0) / 1000;
      return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }
}
