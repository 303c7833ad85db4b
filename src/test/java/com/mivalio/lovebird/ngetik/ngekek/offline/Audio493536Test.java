/*
 * Robolectric tests for Audio493536, whose rows combine fixed entries with an M3U playlist fetched
 * from LocalHttpServer on port 48123. The server is started before each test and answers from two
 * volatile fields, which tests change to alter or fail later fetches; statsRequests counts
 * stats-page fetches. The list loads asynchronously, so launch waits until the adapter has rows,
 * and row scrolls until a view holder is bound. Tests then drive taps, the bar, the menus and the
 * context menus. They check the AudioService, the toasts, the stored modes, the track-info dialog
 * sections and the default ringtone URIs.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio493536 started as the launcher starts it, its remote playlist and live stream served on 48123. */
@RunWith(RobolectricTestRunner.class)
public class Audio493536Test
{
   private static final String TRACKS = "#EXTM3U\n#EXTINF:12,Aviary Dawn\nsongs/dawn.wav\n#EXTINF:30,Aviary Dusk\n/lovebird/dusk.wav\n";
   private static final String STATS = "<html><body>3,1,5,100,2,128,Song</body></html>";

   private final AppHost host = new AppHost();
   /**
    * Written by tests on the main thread and read by server threads, hence volatile; null makes
    * the path answer 404.
    */
   private volatile String m3u = TRACKS;
   private volatile String statsPage = STATS;
   /**
    * Incremented on server threads and read by the test, so it is atomic.
    */
   private final AtomicInteger statsRequests = new AtomicInteger();
   private LocalHttpServer server;
   private Audio493536 screen;
   private RecyclerView list;

   @Before
   public void serve() throws Exception
   {
      // Both handlers read the fields at request time, so a change made mid-test applies to the
      // next fetch.
      server = new LocalHttpServer(48123).serve("/lovebird/playlist.m3u", exchange -> answer(exchange, m3u))
            .serve("/7.html", exchange ->
            {
               statsRequests.incrementAndGet();
               answer(exchange, statsPage);
            });
      // Mounted for every test; tests that need storage gone set it again.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
   }

   /** Answers with body, or 404 for none. */
   private static void answer(HttpExchange exchange, String body) throws IOException
   {
      // A null body gives 404 with length -1 (no body); otherwise 200 with the exact byte length,
      // and closing the stream ends the exchange.
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(bytes);
      }
   }

   /** Closes the screens, so that no receiver of theirs stays registered for later tests. */
   @After
   public void close()
   {
      // Screens are closed before the server.
      host.close();
      server.close();
   }

   /** Launches the screen (with the launch intent given, or none) and waits for its rows. */
   private ActivityController<Audio493536> launch(Intent intent)
   {
      // The controller is returned so a test can recreate the screen.
      ActivityController<Audio493536> controller = host.start(Audio493536.class, intent);
      screen = controller.get();
      list = screen.findViewById(R.id.recycler);
      // Waits for at least one row, since the list is filled by a background load.
      host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
      return controller;
   }

   private View row(int position)
   {
      // Scrolling alone does not bind the holder, so the looper is idled in 20 ms steps until it
      // is bound; the final lookup then cannot be null.
      list.scrollToPosition(position);
      host.runUntil(() ->
      {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         return list.findViewHolderForAdapterPosition(position) != null;
      });
      return list.findViewHolderForAdapterPosition(position).itemView;
   }

   private List<String> rows()
   {
      List<String> titles = new ArrayList<>();
      for (int i = 0; i < list.getAdapter().getItemCount(); i++)
         titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
      return titles;
   }

   private String text(int id)
   {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   /** Waits for the track-info dialog and closes it; its sections' texts, "" for a hidden one. */
   private List<String> trackInfo()
   {
      // Waiting for the support AlertDialog type skips the progress dialog shown while the info
      // loads.
      host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
            && ShadowDialog.getLatestDialog().isShowing());
      Dialog dialog = ShadowDialog.getLatestDialog();
      List<String> texts = new ArrayList<>();
      for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
            R.id.description_text})
      {
         TextView view = dialog.findViewById(id);
         // The order matches the id array: title, artist, album, year, stats, description.
         texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
      }
      // Dismissing and settling leave no dialog showing for the next context-menu call.
      dialog.dismiss();
      host.settle();
      return texts;
   }

   private String latestToast()
   {
      return ShadowToast.getTextOfLatestToast();
   }

   @Test
   public void listsItsPlaylistAsItsManagerExpandsIt()
   {
      launch(null);
      // The two fetched entries sit between the fixed first and last rows.
      assertEquals(asList("Morning Chirp", "Aviary Dawn", "Aviary Dusk", "Lovebird Radio"), rows());
      // The fetched list ends up saved.
      host.runUntil(() -> Audio493536_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
      // A remote-backed list offers refresh.
      assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
   }

   @Test
   public void playsATappedTrackAndTheControlBarDrivesTheService()
   {
      launch(null);
      AudioService service = host.audioService;
      row(0).performClick();
      host.settle();
      assertTrue(service.isPlaying());
      assertEquals("Morning Chirp", service.getCurrentItem().title);
      // Just started: "0:00" of a 100-second track.
      assertEquals(asList("Morning Chirp", "0:00", "1:40"), asList(text(R.id.track_title), text(R.id.time_current),
            text(R.id.time_total)));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

      // Paused, the current time blinks until play resumes.
      host.click(screen, R.id.pause);
      assertTrue(service.isPaused());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      View time = screen.findViewById(R.id.time_current);
      List<Integer> blinks = new ArrayList<>();
      // Three intervals alternate the clock hidden, shown, hidden.
      for (int i = 0; i < 3; i++)
      {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
         blinks.add(time.getVisibility());
      }
      assertEquals(asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), blinks);
      host.click(screen, R.id.play);
      assertTrue(service.isPlaying());
      // Three intervals after resuming, the clock stays shown.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
      assertEquals(View.VISIBLE, time.getVisibility());

      // Row 1 follows row 0.
      host.click(screen, R.id.next);
      assertEquals("Aviary Dawn", service.getCurrentItem().title);
      assertEquals("Aviary Dawn", text(R.id.track_title));
      host.click(screen, R.id.prev);
      assertEquals("Morning Chirp", service.getCurrentItem().title);

      SeekBar seekBar = screen.findViewById(R.id.seekbar);
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
      host.settle();
      // Exact milliseconds here, since no time is idled after the seek.
      assertEquals(30000, service.getPosition());
      assertEquals("0:30", text(R.id.time_current));

      host.menu(screen, R.id.stop);
      assertTrue(service.isStopped());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void shuffleAndRepeatToggleFromTheBarAndTheMenuAndPersist()
   {
      launch(null);
      SharedPreferences prefs = screen.getSharedPreferences("com.mivalio.lovebird.ngetik.ngekek.offline.AudioActivity",
            Context.MODE_PRIVATE);
      AudioService service = host.audioService;
      host.click(screen, R.id.indicator_shuffle);
      assertEquals("Shuffle is on", latestToast());
      assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
      assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
      host.click(screen, R.id.indicator_shuffle);
      assertEquals("Shuffle is off", latestToast());
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
      // Each step: the toast, the stored value, and the service's enum name, which is the same
      // string.
      String[][] cycle = {{"Repeating the current song", "ONE_TRACK"}, {"Repeating all songs", "ALL_TRACKS"},
            {"Repeat is off", "OFF"}};
      for (String[] step : cycle)
      {
         host.click(screen, R.id.indicator_repeat);
         assertEquals(step[0], latestToast());
         assertEquals(step[1], prefs.getString("REPEAT_MODE", null));
         assertEquals(step[1], service.getRepeatMode().name());
      }

      host.menu(screen, R.id.shuffle_mode_on);
      host.menu(screen, R.id.repeat_mode_single);
      assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
      assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
      Menu options = shadowOf(screen).getOptionsMenu();
      screen.onPrepareOptionsMenu(options);
      assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
      assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
   }

   @Test
   public void trackInfoShowsAnAssetsTagsAndALiveStreamsListenerStats() throws IOException
   {
      host.tagAsset("audio/lovebird_chirp.wav", null, "Lovebird", "Chirps", "2021");
      launch(null);
      // Context menu items are picked by their titles.
      host.contextMenu(screen, 0, "Track info");
      // An asset shows its tags; the stats section is hidden ("").
      assertEquals(asList("Morning Chirp", "Lovebird", "Chirps", "2021", "", "A short chirp at sunrise"), trackInfo());

      // Robolectric prepares a managed dialog only when it creates it, so the next one is read on a new screen.
      launch(null);
      // Row 3 is the live stream.
      host.contextMenu(screen, 3, "Track info");
      assertEquals(asList("Lovebird Radio\n\nSong", "", "", "", "The stream is online\nListeners: 3 (2 unique)\n"
            + "Peak listeners: 5\nMaximum listeners: 100\nBitrate: 128 kbps", "Live from the nest"), trackInfo());
   }

   @Test
   public void trackInfoAskedForJustBeforeTheScreenTurnsOpensAfterIt()
   {
      ActivityController<Audio493536> controller = launch(null);
      // The fetch is held back, so the screen turns before it ends and then loads its list again.
      CountDownLatch busy = host.holdTasks();
      host.contextMenu(screen, 0, "Track info");
      // Recreate swaps the activity, so screen must be reassigned.
      screen = controller.recreate().get();
      // Android shows the saved progress dialog again as it restores the screen; Robolectric leaves that to the test.
      screen.showDialog(3);
      // Released, the fetch ends on the recreated screen, which then shows row 0's info.
      busy.countDown();
      assertEquals("Morning Chirp", trackInfo().get(0));
   }

   @Test
   public void setsATrackAsRingtoneNotificationOrAlarmSound()
   {
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      launch(null);
      // Each item title with the toast wording that confirms it.
      String[][] sounds = {{"Set as ringtone", "ringtone"}, {"Set as notification sound", "notification sound"},
            {"Set as alarm sound", "alarm sound"}};
      for (String[] sound : sounds)
      {
         host.contextMenu(screen, 0, sound[0]);
         // Polled, since each toast comes after the action completes.
         host.runUntil(() -> ("Set as the " + sound[1]).equals(latestToast()));
      }
      // All three defaults are set.
      for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
         assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
   }

   @Test
   public void sharesWhatIsPlayingAndARow()
   {
      launch(null);
      row(1).performClick();
      host.settle();
      host.menu(screen, R.id.share);
      Intent shared = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, shared.getAction());
      // Row 1 is remote, so its resolved URL is added.
      assertEquals("Listening to Aviary Dawn http://localhost:48123/lovebird/songs/dawn.wav",
            shared.getStringExtra(Intent.EXTRA_TEXT));
      host.contextMenu(screen, 0, "Share");
      shared = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, shared.getAction());
      // An asset row is shared without a URL.
      assertEquals("Listening to Morning Chirp", shared.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void autoPlaysTheLaunchTrackRefreshesGoesToCurrentAndStops()
   {
      // Index 2 is "Aviary Dusk", the second fetched entry.
      launch(new Intent(host.app, Audio493536.class).putExtra("AutoPlayTrack", 2));
      host.runUntil(() -> host.audioService.isPlaying());
      assertEquals("Aviary Dusk", host.audioService.getCurrentItem().title);

      // A third fetched entry, picked up by the next fetch.
      m3u = TRACKS + "#EXTINF:40,Aviary Noon\nsongs/noon.wav\n";
      host.menu(screen, R.id.refresh);
      // The refresh item's action view stays expanded while the load runs and collapses when it
      // ends.
      assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
      host.runUntil(() -> list.getAdapter().getItemCount() == 5);
      // The new entry lands at index 3, before "Lovebird Radio".
      assertEquals("Aviary Noon", rows().get(3));
      assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

      host.menu(screen, R.id.goto_current_track);
      assertEquals("No track is playing", latestToast());
      host.menu(screen, R.id.stop);
      assertTrue(host.audioService.isStopped());
   }

   @Test
   public void aSavedPlaylistIsLoadedAndTrackInfoDoesWithoutWhatItCannotReach() throws IOException
   {
      // Saved within the day, the list is read from its file; its remote playlist is not fetched.
      m3u = null;
      Playlist saved = new Playlist(asList(new AudioItem("Lost Chirp", "Nowhere to be found", "gone.wav", AudioItem.Type.ASSET),
            new AudioItem("Lovebird Radio", "Live from the nest", "http://localhost:48123/live", AudioItem.Type.LIVE_STREAM)));
      // Saved under the name the screen reads at launch.
      new Playlist.PlaylistLoader(saved).save(host.app, "Audio493536_playlist.json");
      launch(null);
      assertEquals(asList("Lost Chirp", "Lovebird Radio"), rows());

      // An asset that cannot be opened shows its title and description.
      host.contextMenu(screen, 0, "Track info");
      // The asset cannot be opened, so only its title and description show.
      assertEquals(asList("Lost Chirp", "", "", "", "", "Nowhere to be found"), trackInfo());

      // A stream without a status page shows no stats, and its page is not asked for again.
      statsPage = null;
      host.contextMenu(screen, 1, "Track info");
      trackInfo();
      statsPage = STATS;
      host.contextMenu(screen, 1, "Track info");
      trackInfo();
      // The page is restored before the second ask, yet only one request was made: the failure is
      // kept.
      assertEquals(1, statsRequests.get());

      // The progress dialog with no track waiting (a restore come too late) closes with a toast.
      screen.showDialog(3);
      host.settle();
      assertEquals("Unable to get the track info", latestToast());
   }

   @Test
   public void aSoundWaitsForTheSettingsAndStorageGrantsAndWhatCannotBeSetIsRefused()
   {
      AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
      // Write settings refused, so the action asks through a dialog first.
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            AppOpsManager.MODE_ERRORED);
      launch(null);
      host.contextMenu(screen, 0, "Set as alarm sound");
      ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
            .performClick();
      host.settle();
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
      ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
      // Only write-external-storage is asked for.
      assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(storage.requestedPermissions));
      // The request code is passed back as received.
      screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
      host.runUntil(() -> "Set as the alarm sound".equals(latestToast()));

      // Granted from now on, so the refusals below come from the other checks.
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      host.contextMenu(screen, 3, "Set as ringtone");
      // Row 3, the stream, is refused.
      assertEquals("A live stream cannot be set as the ringtone", latestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      host.contextMenu(screen, 0, "Set as notification sound");
      // With storage removed, the asset at row 0 is refused too.
      assertEquals("Unable to set the notification sound: no storage access", latestToast());
      shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      // The overload without a title returns the menu's item titles; with no phone, the ringtone
      // item is gone.
      assertFalse(host.contextMenu(screen, 0).contains("Set as ringtone"));
      host.settle();
      // Both refused actions left their defaults unset; only the alarm was set above.
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
   }
}
