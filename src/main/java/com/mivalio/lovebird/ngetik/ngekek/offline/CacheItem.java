package com.mivalio.lovebird.ngetik.ngekek.offline;

/**
 * One record of the offline cache index: the state of a track (by its URL, the key in
 * AudioCacheMap), the name of its file in the cache directory and whether that file is kept.
 */
public class CacheItem
{
   /** The states of a record; their names travel in broadcasts and in the index file. */
   public enum CacheState
   {
      NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
   }

   /** The file's name in the cache directory ("" when none is allocated). */
   public String filename = "";
   /** True while a downloaded file is kept for the record. */
   public boolean pinned;
   public CacheState state = CacheState.NONE;
   /** The download progress last reported, in percent. */
   public int progress;

   /** A record with no file and state NONE, for a key the cache does not hold. */
   public static CacheItem empty()
   {
      return new CacheItem();
   }

   CacheItem copy()
   {
      CacheItem item = new CacheItem();
      item.filename = filename;
      item.pinned = pinned;
      item.state = state;
      item.progress = progress;
      return item;
   }
}
