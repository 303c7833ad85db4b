package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and theme references from themes: the screens take their control colors from the
 * theme that the app names for its toolbar (the toolbar_theme attribute).
 */
public class ThemeUtils
{
   /** The color that the attribute holds in the context's theme (a color list gives its default color); 0 if none. */
   public static int getAttrColor(Context context, int attr)
   {
      return getColor(context.getTheme(), attr, 0);
   }

   /** The resource (for example a theme) that the attribute refers to in the context's theme; 0 if none. */
   public static int resolveAttribute(Context context, int attr)
   {
      TypedValue value = new TypedValue();
      if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
      return value.resourceId;
   }

   /** The context's theme with the given theme laid over it, as a view themed with it would see it. */
   public static Resources.Theme getThemeStyle(Context context, int themeRes)
   {
      Resources.Theme theme = context.getResources().newTheme();
      theme.setTo(context.getTheme());
      theme.applyStyle(themeRes, true);
      return theme;
   }

   /** The theme's primary text color (a toolbar's title color); black if the theme has none. */
   public static int getPrimaryColor(Resources.Theme theme)
   {
      return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
   }

   /** The theme's secondary text color, or the fallback if the theme has none. */
   public static int getSecondaryTextColor(Resources.Theme theme, int fallback)
   {
      return getColor(theme, android.R.attr.textColorSecondary, fallback);
   }

   private static int getColor(Resources.Theme theme, int attr, int fallback)
   {
      TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
      try
      {
         return values.getColor(0, fallback);
      }
      finally
      {
         values.recycle();
      }
   }
}
