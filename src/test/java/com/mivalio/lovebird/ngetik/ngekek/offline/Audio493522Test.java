/*
 * Drives the Audio493522 screen under Robolectric against a local HTTP server on port 48123 that
 * serves an M3U playlist and a stream status page. It then checks the track list, the playback
 * bar, shuffle and repeat modes, track info, sharing, sound settings and the permission flows.
 * setUp builds the server and an AppHost before each test, and tearDown closes both, so every test
 * starts with fresh handlers. The helpers open the screen, wait with host.runUntil until its
 * RecyclerView shows the expected row count, and then read rows, labels, toasts and dialog fields.
 * The fields m3u and statsRequests are shared with the server handlers, so a test can change the
 * served playlist or count hits on the status page.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio493522 started from the manifest with its remote playlist served on 48123. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio493522Test
{
   /**
    * Base URL that the asserted track URLs are built from; it must match the port passed to
    * LocalHttpServer.
    */
   private static final String HOST = "http://localhost:48123";
   /**
    * Two entries. The relative songs/dawn.wav resolves against /lovebird/playlist.m3u to
    * HOST/lovebird/songs/dawn.wav, as the playback and share tests assert, while /radio is rooted
    * at the host. A duration of -1 is the M3U mark for a stream of unknown length, and the
    * alarm-sound refusal relies on that row being a live stream.
    */
   private static final String M3U = "#EXTM3U\n#EXTINF:12,Aviary Dawn\nsongs/dawn.wav\n#EXTINF:-1,Aviary Radio\n/radio\n";
   /**
    * Status page for the stream. The track-info test expects 3 listeners, 2 unique, peak 5,
    * maximum 100, bitrate 128 and the song title Song from it, so these values and those asserts
    * must change together.
    */
   private static final byte[] STATS = "<html><body>3,1,5,100,2,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);

   /**
    * Created anew in setUp; it also supplies audioService, app and the click, menu and
    * context-menu helpers.
    */
   private AppHost host;
   private LocalHttpServer server;
   /** The M3U the server answers now (a refresh may find another). */
   private volatile String m3u = M3U;
   /**
    * Counts hits on /7.html from both the normal handler and the 404 handler that the saved-list
    * test installs; that test expects exactly one hit.
    */
   private final AtomicInteger statsRequests = new AtomicInteger();
   /**
    * Every view helper reads through this field, so a test that recreates the activity must assign
    * it again.
    */
   private Audio493522 screen;

   @Before
   public void setUp() throws Exception
   {
      // The handler reads m3u on each request, so a refresh after a test changes it gets the new
      // body; the declared length counts UTF-8 bytes, not characters.
      server = new LocalHttpServer(48123).serve("/lovebird/playlist.m3u", exchange -> {
         byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      }).serve("/7.html", exchange -> {
         statsRequests.incrementAndGet();
         exchange.sendResponseHeaders(200, STATS.length);
         exchange.getResponseBody().write(STATS);
         exchange.close();
      });
      host = new AppHost();
   }

   @After
   public void tearDown()
   {
      // Closing the server frees port 48123, which the next setUp binds again.
      server.close();
      host.close();
   }

   /** Starts the screen as the launcher does and waits until it lists rows tracks. */
   private Audio493522 open(Intent intent, int rows)
   {
      screen = host.start(Audio493522.class, intent).get();
      // getChildCount counts only attached rows, so this waits until every expected row is laid
      // out, not merely loaded.
      host.runUntil(() -> list().getChildCount() == rows);
      return screen;
   }

   private RecyclerView list()
   {
      return (RecyclerView)screen.findViewById(R.id.recycler);
   }

   private List<String> rows()
   {
      List<String> titles = new ArrayList<>();
      // Titles come back in on-screen order, which the list asserts compare against.
      for (int i = 0; i < list().getChildCount(); i++)
         titles.add(((TextView)list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
      return titles;
   }

   private String text(int id)
   {
      return ((TextView)screen.findViewById(id)).getText().toString();
   }

   private void waitForToast(String text)
   {
      // Polls because the toast may follow background work rather than come straight from the
      // click.
      host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
   }

   /** The track-info dialog that the screen opens once the info has come. */
   private Dialog trackInfo()
   {
      // Requires title_text as well, because another dialog, such as the one showDialog(3) brings
      // back, can be the latest one before the info dialog appears.
      host.runUntil(() -> ShadowDialog.getLatestDialog() != null
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
      return ShadowDialog.getLatestDialog();
   }

   /**
    * Closes the info dialog with OK. Robolectric prepares a managed dialog only when it creates it
    * (Android does on every show), so it is also removed, for the next info to fill a new one.
    */
   private void closeInfo(Dialog info)
   {
      ok(info);
      screen.removeDialog(2);
   }

   private void ok(Dialog dialog)
   {
      ((android.support.v7.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Lets the work posted by the click run before the caller asserts anything.
      host.settle();
   }

   private static String field(Dialog dialog, int id)
   {
      TextView view = (TextView)dialog.findViewById(id);
      // A hidden field reads as null, so the expected lists use null wherever the screen hides a
      // field.
      return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
   }

   private SharedPreferences modes()
   {
      // The file is named after AudioActivity, not Audio493522; the modes are kept there under
      // PLAYLIST_MODE and REPEAT_MODE.
      return screen.getSharedPreferences("com.mivalio.lovebird.ngetik.ngekek.offline.AudioActivity", Context.MODE_PRIVATE);
   }

   @Test
   public void listsItsPlaylistOnceTheManagerHasExpandedTheRemoteOne()
   {
      // The two M3U entries sit between Contact Call and Lovebird Song, which the served playlist
      // does not contain.
      open(null, 4);
      assertEquals(Arrays.asList("Contact Call", "Aviary Dawn", "Aviary Radio", "Lovebird Song"), rows());
      // The expanded list is also saved for the next start.
      host.runUntil(() -> Audio493522_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
   }

   @Test
   public void aTappedRowPlaysAndTheControlBarActsOnTheService()
   {
      open(null, 4);
      AudioService service = host.audioService;
      list().getChildAt(0).performClick();
      host.runUntil(service::isPlaying);
      assertEquals("Contact Call", service.getCurrentItem().title);
      assertEquals("Contact Call", text(R.id.track_title));
      assertEquals("1:40", text(R.id.time_total));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

      SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
      // Acts as a user drag (fromUser true) to 30000 ms; the service then reports 30000, and the
      // label shows 30 s as 0:30.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
      host.settle();
      assertEquals(30000, service.getPosition());
      assertEquals("0:30", text(R.id.time_current));

      // Paused, the current time blinks; playing again, it stays.
      host.click(screen, R.id.pause);
      assertTrue(service.isPaused());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      View time = screen.findViewById(R.id.time_current);
      List<Integer> seen = new ArrayList<>();
      // After the pause, three intervals give INVISIBLE, VISIBLE, INVISIBLE, so each interval
      // flips the label once, starting from visible.
      for (int i = 0; i < 3; i++)
      {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
         seen.add(time.getVisibility());
      }
      assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), seen);
      host.click(screen, R.id.play);
      host.runUntil(service::isPlaying);
      // Three intervals while playing leave the label visible, so resuming must stop the blinking.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
      assertEquals(View.VISIBLE, time.getVisibility());

      // Next from Contact Call reaches Aviary Dawn, whose URL shows the relative M3U path resolved
      // against the playlist location.
      host.click(screen, R.id.next);
      host.runUntil(() -> service.isPlaying() && "Aviary Dawn".equals(text(R.id.track_title)));
      assertEquals(HOST + "/lovebird/songs/dawn.wav", service.getCurrentItem().url);
      host.click(screen, R.id.prev);
      host.runUntil(() -> service.isPlaying() && "Contact Call".equals(service.getCurrentItem().title));
      host.menu(screen, R.id.stop);
      assertTrue(service.isStopped());
      assertEquals("0:00", text(R.id.time_current));
   }

   @Test
   public void shuffleAndRepeatToggleFromTheBarAndTheMenuAndAreKept()
   {
      open(null, 4);
      // Each click flips shuffle and writes the mode at once; the preference is read right away
      // without settling.
      host.click(screen, R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
      host.click(screen, R.id.indicator_shuffle);
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

      List<String> toasts = new ArrayList<>();
      List<String> kept = new ArrayList<>();
      // Three clicks walk ONE_TRACK, ALL_TRACKS, OFF and end where they began.
      for (int i = 0; i < 3; i++)
      {
         host.click(screen, R.id.indicator_repeat);
         toasts.add(ShadowToast.getTextOfLatestToast());
         kept.add(modes().getString("REPEAT_MODE", null));
      }
      assertEquals(Arrays.asList("Repeating the current song", "Repeating all songs", "Repeat is off"), toasts);
      assertEquals(Arrays.asList("ONE_TRACK", "ALL_TRACKS", "OFF"), kept);

      // The menu sets the same modes on the list the service plays.
      list().getChildAt(0).performClick();
      host.runUntil(host.audioService::isPlaying);
      host.menu(screen, R.id.repeat_mode_all);
      host.menu(screen, R.id.shuffle_mode_on);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
      assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
      assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
   }

   @Test
   public void trackInfoShowsAFilesTagsAndAStreamsListenerStats()
   {
      String file = HOST + "/lovebird/songs/dawn.wav";
      // The tags are registered for the file's data source before the screen opens, so the info
      // lookup finds them.
      AppHost.tag(DataSource.toDataSource(file, new HashMap<>()), null, "Peach-faced", "Aviary", "2024");
      open(null, 4);

      // Row 1 is the Aviary Dawn file; for a file the stream stats field stays hidden.
      host.contextMenu(screen, 1, "Track info");
      Dialog info = trackInfo();
      assertEquals(Arrays.asList("Aviary Dawn", "Peach-faced", "Aviary", "2024", null, "Songs from the aviary"),
            Arrays.asList(field(info, R.id.title_text), field(info, R.id.artist_text), field(info, R.id.album_text),
                  field(info, R.id.year_text), field(info, R.id.shoutcast_text), field(info, R.id.description_text)));
      closeInfo(info);

      host.contextMenu(screen, 2, "Track info");
      info = trackInfo();
      String nl = System.lineSeparator();
      // For a stream, the row title and the status page's song title are joined by an empty line.
      assertEquals("Aviary Radio" + nl + nl + "Song", field(info, R.id.title_text));
      assertEquals(String.join(nl, "The stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 5",
            "Maximum listeners: 100", "Bitrate: 128 kbps"), field(info, R.id.shoutcast_text));
      assertNull(field(info, R.id.artist_text));
   }

   @Test
   public void trackInfoAskedForJustBeforeTheScreenTurnsOpensAfterIt()
   {
      // Keeps the controller so that the same activity can be recreated below.
      ActivityController<Audio493522> controller = host.start(Audio493522.class, null);
      screen = controller.get();
      host.runUntil(() -> list().getChildCount() == 4);
      // The fetch is held back, so the screen turns before it ends and then loads its list again.
      CountDownLatch busy = host.holdTasks();
      host.contextMenu(screen, 0, "Track info");
      // The screen turns while the fetch is still held, so the result must reach the new instance.
      screen = controller.recreate().get();
      // Android shows the saved progress dialog again as it restores the screen; Robolectric leaves that to the test.
      screen.showDialog(3);
      // Released only after the dialog is shown again, so the info opens on the recreated screen
      // with the title of row 0.
      busy.countDown();
      assertEquals("Contact Call", field(trackInfo(), R.id.title_text));
   }

   @Test
   public void ringtoneNotificationAndAlarmReachSetRingtoneService()
   {
      // Mounted storage plus the granted permission are exactly what the refusal test lacks at
      // first.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      open(null, 4);
      host.contextMenu(screen, 0, "Set as ringtone");
      waitForToast("Set as the ringtone");
      host.contextMenu(screen, 0, "Set as notification sound");
      waitForToast("Set as the notification sound");
      // Row 3 is Lovebird Song, so the alarm case also covers a row outside the M3U.
      host.contextMenu(screen, 3, "Set as alarm sound");
      waitForToast("Set as the alarm sound");
   }

   @Test
   public void shareSendsTheNowPlayingTrackOrTheRow()
   {
      open(null, 4);
      host.contextMenu(screen, 1, "Share");
      // getNextStartedActivity consumes the intent, so the later call sees only the menu share.
      Intent sent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals("Listening to Aviary Dawn " + HOST + "/lovebird/songs/dawn.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

      // Once row 3 plays, the menu share names the playing track, and its text carries no URL,
      // unlike the row share.
      list().getChildAt(3).performClick();
      host.runUntil(host.audioService::isPlaying);
      host.menu(screen, R.id.share);
      sent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals("text/plain", sent.getType());
      assertEquals("Listening to Lovebird Song", sent.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void refreshGoToCurrentTrackStopAndAutoPlay()
   {
      // AutoPlayTrack counts rows from zero, so 3 starts Lovebird Song.
      open(new Intent().putExtra("AutoPlayTrack", 3), 4);
      host.runUntil(() -> host.audioService.isPlaying() && "Lovebird Song".equals(text(R.id.track_title)));

      host.menu(screen, R.id.goto_current_track);
      assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
      host.menu(screen, R.id.stop);
      assertTrue(host.audioService.isStopped());

      // A single entry with no #EXTM3U header replaces both served rows, which leaves three rows
      // after the refresh.
      m3u = "#EXTINF:30,Aviary Noon\nsongs/noon.wav\n";
      host.menu(screen, R.id.refresh);
      // Waits on the content, because the row count drops from four to three.
      host.runUntil(() -> rows().contains("Aviary Noon"));
      assertEquals(Arrays.asList("Contact Call", "Aviary Noon", "Lovebird Song"), rows());
   }

   @Test
   public void aSavedListIsLoadedAndTrackInfoWithoutTagsOrStatsShowsTitleAndDescription() throws Exception
   {
      // A saved list: an asset that is not in the app, and a stream whose server has no status page.
      String live = HOST + "/gone/live";
      String json = "{\"savedTime\":" + System.currentTimeMillis() + ",\"id\":\"Audio493522/playlist_1\","
            + "\"folder\":\"audio\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":["
            + "{\"title\":\"Lost Call\",\"description\":\"Not packed\",\"url\":\"lost.wav\",\"type\":\"ASSET\"},"
            + "{\"title\":\"Quiet Radio\",\"description\":\"No stats\",\"url\":\"" + live + "\",\"type\":\"LIVE_STREAM\"}]}";
      try (FileOutputStream out = host.app.openFileOutput("Audio493522_playlist.json", Context.MODE_PRIVATE))
      {
         out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      // The new server has no playlist path, so the rows can only come from the saved file; it
      // answers /7.html with 404.
      server.close();
      server = new LocalHttpServer(48123).serve("/7.html", exchange -> {
         statsRequests.incrementAndGet();
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      });
      // The two saved tracks are all the list shows.
      open(null, 2);
      assertEquals(Arrays.asList("Lost Call", "Quiet Radio"), rows());

      host.contextMenu(screen, 0, "Track info");
      Dialog info = trackInfo();
      // The asset is absent from the app, so only the saved title and description show and the
      // artist stays hidden.
      assertEquals(Arrays.asList("Lost Call", null, "Not packed"),
            Arrays.asList(field(info, R.id.title_text), field(info, R.id.artist_text), field(info, R.id.description_text)));
      closeInfo(info);

      // The stream's missing status page (code -1) is remembered: the next time the page is not asked for.
      for (int i = 0; i < 2; i++)
      {
         host.contextMenu(screen, 1, "Track info");
         info = trackInfo();
         assertEquals(Arrays.asList("Quiet Radio", null, "No stats"), Arrays.asList(field(info, R.id.title_text),
               field(info, R.id.shoutcast_text), field(info, R.id.description_text)));
         closeInfo(info);
      }
      // One hit across both info opens for the stream.
      assertEquals(1, statsRequests.get());
   }

   @Test
   public void soundRefusalsAndThePermissionFlows()
   {
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      open(null, 4);
      // No storage, or a live stream: refused with a toast.
      host.contextMenu(screen, 0, "Set as ringtone");
      assertEquals("Unable to set the ringtone: no storage access", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Row 2 is the -1 duration stream from the M3U.
      host.contextMenu(screen, 2, "Set as alarm sound");
      assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

      // Without the right to change settings, the user is sent to the settings screen first, then asked for storage.
      shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      AppOpsManager appOps = (AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE);
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
            AppOpsManager.MODE_ERRORED);
      host.contextMenu(screen, 3, "Set as notification sound");
      // OK on the dialog the menu opened starts the settings screen for a result.
      ok(ShadowDialog.getLatestDialog());
      Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
            AppOpsManager.MODE_ALLOWED);
      // With the write-settings right now allowed, the result makes the screen ask for storage
      // next.
      shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
      assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Robolectric does not answer the request itself, so the grant is passed to the screen here.
      screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
      host.settle();
      waitForToast("Set as the notification sound");
   }
}
