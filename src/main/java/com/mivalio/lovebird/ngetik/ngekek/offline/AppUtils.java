package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Small helpers on the app's theme and names.
 */
public class AppUtils
{
   /** The theme's primary color. */
   public static int getThemeColor(Context context)
   {
      TypedValue value = new TypedValue();
      context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
      return value.data;
   }

   /**
    * The app's own station, the one the player screens name when they have nothing else to say: its id is
    * the string resource of the app's label (0 when the label is plain text).
    */
   public static int getDefaultPlayerType(Context context)
   {
      return context.getApplicationInfo().labelRes;
   }

   /** The name of the station with the given id (a string resource); the app's label for 0 or an unknown id. */
   public static String getStationName(Context context, int stationId)
   {
      if (stationId != 0)
      {
         try
         {
            return context.getString(stationId);
         }
         catch (Resources.NotFoundException e)
         {
            // Not a string of this app: fall back to the app's label.
         }
      }
      return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
   }
}
