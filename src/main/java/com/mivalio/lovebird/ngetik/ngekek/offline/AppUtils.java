package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.Context;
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
}
