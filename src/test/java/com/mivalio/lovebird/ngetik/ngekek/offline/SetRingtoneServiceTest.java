/*
 * Starts SetRingtoneService with an audio item, its folder and a ringtone type. Each test checks
 * four results: the answer the service broadcasts, the toast it shows, the default sound
 * RingtoneManager reports, and the media store entry behind that sound. setSound registers a
 * temporary local receiver, starts the service under Robolectric and idles the main looper until
 * both an answer and a new toast appear, or ten seconds pass. Tracks come from the bundled chirp
 * asset or from a loopback server serving the same bytes, so each stored copy can be compared byte
 * for byte.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
   /**
    * Prefix of both the extra names and the two broadcast actions.
    */
   private static final String P = "com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.";

   private final Context context = RuntimeEnvironment.getApplication();

   /** Starts the service as the screens do and waits for its answer, as their receivers take it. */
   private String setSound(AudioItem item, String folder, int type)
   {
      List<String> answers = new ArrayList<>();
      BroadcastReceiver receiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context c, Intent intent)
         {
            answers.add(intent.getAction());
         }
      };
      IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
      filter.addAction(P + "ERROR");
      // An intent that carries categories matches only a filter holding each of them, so this
      // admits answers sent with the default category.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
      Intent intent = new Intent(context, SetRingtoneService.class);
      intent.putExtra(P + "AUDIO_ITEM", item);
      intent.putExtra(P + "AUDIO_FOLDER", folder);
      intent.putExtra(P + "RINGTONE_TYPE", type);
      // Counted before the start: startCommand runs the main looper, which may already show a quick answer's toast.
      int toasts = ShadowToast.shownToastCount();
      Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
      // Real time: Robolectric's SystemClock stands still while the looper idles.
      long end = System.currentTimeMillis() + 10000;
      // Both the answer and the toast are awaited; on timeout the loop ends and the size check
      // below fails.
      while ((answers.isEmpty() || ShadowToast.shownToastCount() == toasts) && System.currentTimeMillis() < end)
         shadowOf(Looper.getMainLooper()).idle();
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
      // Exactly one answer: a second broadcast would mean both RINGTONE_SET and ERROR were sent.
      assertEquals(1, answers.size());
      // Returns the bare action name, "RINGTONE_SET" or "ERROR".
      return answers.get(0).substring(P.length());
   }

   @Test
   public void setsEachKindOfSoundFromAnAssetOrAUrl() throws Exception
   {
      byte[] chirp;
      try (InputStream in = context.getAssets().open("audio/lovebird_chirp.wav"))
      {
         chirp = in.readAllBytes();
      }
      // Port 0, so any free port; the URL below comes from server.url.
      try (LocalHttpServer server = new LocalHttpServer().serve("/audio/far_chirp.wav", "audio/x-wav", chirp))
      {
         // Each row holds the ringtone type, the expected parent folder of the copy, the one flag
         // column that must be 1, and the item; the alarm row's track comes from the server.
         Object[][] cases = {
               {RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                     new AudioItem("Chirp", "", "lovebird_chirp.wav", AudioItem.Type.ASSET)},
               {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                     MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                     new AudioItem("Chirp", "", "lovebird_chirp.wav", AudioItem.Type.ASSET)},
               {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
                     new AudioItem("Far chirp", "", server.url("/audio/far_chirp.wav"), AudioItem.Type.REMOTE_FILE)}};
         for (Object[] c : cases)
         {
            int type = (Integer)c[0];
            AudioItem item = (AudioItem)c[3];
            assertEquals("RINGTONE_SET", setSound(item, "audio", type));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set as the "));

            // The default sound is a media store entry of that kind, whose file is a copy of the track.
            String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                  MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA};
            try (Cursor entry = context.getContentResolver().query(
                  RingtoneManager.getActualDefaultRingtoneUri(context, type), columns, null, null, null))
            {
               assertTrue(entry.moveToFirst());
               for (int i = 0; i < 3; i++)
                  assertEquals(columns[i], columns[i].equals(c[2]) ? 1 : 0, entry.getInt(i));
               assertEquals(item.title, entry.getString(3));
               File copy = new File(entry.getString(4));
               // The copy sits in the standard folder for that kind, e.g. Ringtones for
               // TYPE_RINGTONE.
               assertEquals(c[1], copy.getParentFile().getName());
               assertArrayEquals(chirp, Files.readAllBytes(copy.toPath()));
            }
         }
         // Setting the same track again replaces the copy and keeps its entry.
         Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
         assertEquals("RINGTONE_SET", setSound((AudioItem)cases[0][3], "audio", RingtoneManager.TYPE_RINGTONE));
         assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
         try (Cursor entries = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
               null, null, null))
         {
            // One entry per kind, 3 in all, so setting the ringtone again added no entry.
            assertEquals(3, entries.getCount());
         }
      }
   }

   @Test
   public void answersErrorForATrackItCannotCopy() throws Exception
   {
      // Nothing is served, so gone.mp3 gets a 404 and the copy fails.
      try (LocalHttpServer server = new LocalHttpServer())
      {
         AudioItem gone = new AudioItem("Gone", "", server.url("/audio/gone.mp3"), AudioItem.Type.REMOTE_FILE);
         assertEquals("ERROR", setSound(gone, "", RingtoneManager.TYPE_RINGTONE));
      }
      AudioItem missing = new AudioItem("Missing", "", "missing.wav", AudioItem.Type.ASSET);
      assertEquals("ERROR", setSound(missing, "audio", RingtoneManager.TYPE_ALARM));
      // The failure toast names the kind asked for, here the alarm.
      assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());

      // Failed attempts leave no default sound and no media store entry behind.
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
      try (Cursor entries = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
            null, null))
      {
         assertEquals(0, entries.getCount());
      }
   }
}
