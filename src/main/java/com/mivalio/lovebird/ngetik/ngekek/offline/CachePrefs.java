package com.mivalio.lovebird.ngetik.ngekek.offline;

/**
 * The offline cache settings. The app has no settings screen, so they are fixed: the cache is on
 * (downloads and deletes work), and tracks left queued are downloaded when a player screen syncs
 * its playlist with the cache.
 */
public final class CachePrefs
{
   private CachePrefs()
   {
   }

   public static boolean isCacheEnabled()
   {
      return true;
   }

   public static boolean isAutoDownloadEnabled()
   {
      return true;
   }
}
