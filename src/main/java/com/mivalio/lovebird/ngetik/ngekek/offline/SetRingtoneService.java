package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound. It copies the track
 * (an asset of the playlist folder, or a file at its URL) to the shared Ringtones, Notifications
 * or Alarms folder, with the media store entry of that kind of sound (from Android 10 through the
 * media store, before it as a file entered in it), makes it the default one, and answers with a
 * local RINGTONE_SET broadcast, or ERROR when any step fails, and a toast that tells the user which.
 * Copying the same file again replaces
 * the earlier copy and keeps its entry.
 */
public class SetRingtoneService extends IntentService
{
   private static final String TAG = "SetRingtoneService";
   private static final String PREFIX = "com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.";
   /** The AudioItem to use. */
   public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
   /** The playlist's asset folder, which an asset item's url is relative to; null or "" for none. */
   public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
   /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
   public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
   public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
   public static final String ERROR = PREFIX + "ERROR";

   private static final int TIMEOUT_MILLIS = 15000;

   public SetRingtoneService()
   {
      super(TAG);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String result = ERROR;
      AudioItem item = intent == null ? null : (AudioItem)intent.getParcelableExtra(AUDIO_ITEM);
      int type = intent == null ? RingtoneManager.TYPE_RINGTONE : intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      if (item != null)
      {
         try
         {
            setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
            result = RINGTONE_SET;
         }
         catch (IOException | SecurityException | IllegalArgumentException e)
         {
            Log.w(TAG, "Could not set " + item.url, e);
         }
      }
      Intent answer = new Intent(result);
      answer.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(answer);

      int typeName = type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
            : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone;
      final String message = getString(result.equals(RINGTONE_SET) ? R.string.sound_set : R.string.unable_to_set_sound, getString(typeName));
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
         public void run()
         {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
         }
      });
   }

   private void setSound(AudioItem item, String folder, int type) throws IOException
   {
      String directory;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
         case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
         default:
            throw new IllegalArgumentException("No such sound type: " + type);
      }
      String name = Uri.parse(item.url).getLastPathSegment();
      if (name == null || name.isEmpty())
         name = item.title;
      name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      String mimeType = URLConnection.guessContentTypeFromName(name);
      if (mimeType != null)
         values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

      Uri sound;
      try (InputStream in = open(item, folder))
      {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
         {
            // Shared storage is written through the media store, which places the file.
            String relativePath = directory + "/";
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            sound = enter(values, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                  + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, relativePath);
            try
            {
               write(in, getContentResolver().openOutputStream(sound, "wt"));
            }
            catch (IOException e)
            {
               getContentResolver().delete(sound, null, null);
               throw e;
            }
         }
         else
         {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
               throw new IOException("Cannot make " + dir);
            File file = new File(dir, name);
            try
            {
               write(in, new FileOutputStream(file));
            }
            catch (IOException e)
            {
               file.delete();
               throw e;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            sound = enter(values, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
         }
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
   }

   /** The media store entry that selection finds, updated with values; else a new entry of values. */
   private Uri enter(ContentValues values, String selection, String... args) throws IOException
   {
      Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      ContentResolver resolver = getContentResolver();
      try (Cursor entry = resolver.query(table, new String[] {BaseColumns._ID}, selection, args, null))
      {
         if (entry != null && entry.moveToFirst())
         {
            Uri sound = ContentUris.withAppendedId(table, entry.getLong(0));
            resolver.update(sound, values, null, null);
            return sound;
         }
      }
      Uri sound = resolver.insert(table, values);
      if (sound == null)
         throw new IOException("The media store did not take " + values.get(MediaStore.MediaColumns.DISPLAY_NAME));
      return sound;
   }

   private InputStream open(AudioItem item, String folder) throws IOException
   {
      if (item.isAsset())
         return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
      // HttpURLConnection's stream fails with an IOException when the server answers an error.
      URLConnection connection = new URL(item.url).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      return connection.getInputStream();
   }

   private static void write(InputStream in, OutputStream destination) throws IOException
   {
      if (destination == null)
         throw new IOException("Nowhere to write");
      try (OutputStream out = destination)
      {
         byte[] buffer = new byte[8192];
         int n;
         while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
      }
   }
}
