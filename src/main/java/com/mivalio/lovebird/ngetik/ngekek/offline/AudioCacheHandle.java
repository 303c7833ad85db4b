package com.mivalio.lovebird.ngetik.ngekek.offline;

/**
 * What a client holds of the offline cache (AudioCacheService implements it), and the callback it
 * takes for status changes of cached items.
 */
public interface AudioCacheHandle
{
   /** Told each time an item of the cache changes state. */
   interface CacheStatusCallback
   {
      void onStatusChanged(String filename, CacheItem.CacheState status);
   }
}
