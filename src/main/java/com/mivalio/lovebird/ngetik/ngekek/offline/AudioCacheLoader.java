package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (FILENAME, in the app's files) into an AudioCacheMap for
 * AudioCacheService: registers the map under the file name, then broadcasts LOADED, or
 * FILE_NOT_FOUND or ERROR; exactly one broadcast per request, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
   private static final String EXTRA = "com.mivalio.lovebird.ngetik.ngekek.offline.extra.";

   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   /** Reads the index file filename; FileNotFoundException when there is none. */
   static AudioCacheMap read(Context context, String filename) throws IOException
   {
      try (InputStream in = context.openFileInput(filename))
      {
         return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
      }
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename = intent.getStringExtra(EXTRA + "FILENAME");
      String result = "ERROR";
      if (filename != null && filename.length() > 0)
      {
         try
         {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            result = "LOADED";
         }
         catch (FileNotFoundException ex)
         {
            result = "FILE_NOT_FOUND";
         }
         catch (IOException | RuntimeException ex)
         {
            result = "ERROR";
         }
      }
      Intent broadcast = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA + "FILENAME", filename);
      broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
