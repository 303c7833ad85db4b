package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not AudioCacheService's current one
 * (SET_DOWNLOADED: KEY downloaded to PATH, in AUDIO_CACHE_FILENAME): in its registered map if
 * there is one, else in the file read anew, then saves the file; broadcasts SAVED (with the
 * autoplay extras it was given), or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
   private static final String EXTRA = "com.mivalio.lovebird.ngetik.ngekek.offline.extra.";

   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      AudioCacheSaver.showSavingNotification(this, R.id.audio_cache_updater_notification);
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (!"com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      {
         return;
      }
      String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra(EXTRA + "KEY");
      String path = intent.getStringExtra(EXTRA + "PATH");
      String result = "ERROR";
      if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
      {
         try
         {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
               try
               {
                  map = AudioCacheLoader.read(this, filename);
               }
               catch (FileNotFoundException ex)
               {
                  map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
               }
            }
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
         }
         catch (IOException | RuntimeException ex)
         {
            result = "ERROR";
         }
      }
      Intent broadcast = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA + "KEY", key);
      broadcast.putExtra(EXTRA + "PATH", path);
      broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
      broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
      broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
