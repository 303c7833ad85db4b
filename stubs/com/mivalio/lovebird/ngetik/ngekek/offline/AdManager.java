package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service that the screens front: no ad network is rebuilt here, so no ad is
 * ever loaded and the ad container stays empty.
 */
public class AdManager
{
   public static void loadContentAd(Activity activity, LinearLayout container)
   {
   }

   /** Drops the ads loaded so far, so that the next load asks for new ones; with no ads there is nothing to drop. */
   public static void reset()
   {
   }
}
