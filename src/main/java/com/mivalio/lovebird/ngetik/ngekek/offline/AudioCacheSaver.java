package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCacheMap) to that
 * index file in the app's files, in the format AudioCacheLoader reads, and broadcasts SAVED or
 * ERROR (exactly one). It is started as a foreground service, so it shows a notification.
 */
public class AudioCacheSaver extends IntentService
{
   private static final String EXTRA = "com.mivalio.lovebird.ngetik.ngekek.offline.extra.";

   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   /** Writes map to the index file filename, whole or not at all; one write at a time. */
   static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException
   {
      String next = filename + ".new";
      try (OutputStream out = context.openFileOutput(next, Context.MODE_PRIVATE))
      {
         map.writeTo(out);
      }
      File written = context.getFileStreamPath(next);
      if (!written.renameTo(context.getFileStreamPath(filename)))
      {
         written.delete();
         throw new IOException("Unable to replace " + filename);
      }
   }

   /** Puts service in the foreground with the quiet "updating the offline list" notification. */
   static void showSavingNotification(Service service, int id)
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel),
               NotificationManager.IMPORTANCE_LOW));
      }
      service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
         .setContentTitle(service.getString(R.string.status_saving_cache))
         .setSmallIcon(android.R.drawable.stat_notify_sync)
         .setOngoing(true)
         .build());
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      showSavingNotification(this, R.id.audio_cache_saver_notification);
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename = intent.getStringExtra(EXTRA + "FILENAME");
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      String result = "ERROR";
      if (map != null)
      {
         try
         {
            write(this, filename, map);
            result = "SAVED";
         }
         catch (IOException | RuntimeException ex)
         {
            result = "ERROR";
         }
      }
      Intent broadcast = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheSaver.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA + "FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
