/*
 * Drives the Audio493514 screen under Robolectric through an AppHost, which binds every screen to
 * one shared AudioService and runs each service the app starts on the main looper. Each test
 * starts a screen, acts on it through its rows, buttons, options menu and row context menus, and
 * checks the views, toasts, kept preferences and the service's state. The helpers share the screen
 * field, which always holds the screen started last. Track-info tests tag tracks through the
 * shadow metadata retriever and serve a status page from a LocalHttpServer on port 48123. Ringtone
 * tests set the write-settings app op and the storage permission before acting.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/** Audio493514 started from the manifest as Android starts it, each job through the screen's own code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio493514Test
{
   /**
    * URL of the playlist's remote track (row 2). The tests only use it as a data source to tag and
    * as text to share. The port is the one the tests' LocalHttpServer listens on for the live
    * stream's /7.html status page.
    */
   private static final String REMOTE = "http://localhost:48123/lovebird/remote_song.wav";

   /**
    * JUnit builds a new test object for each test, so each test gets its own AppHost.
    */
   private final AppHost host = new AppHost();
   /**
    * Overwritten by start, so text(int), prefs and the host calls always act on the newest screen.
    */
   private Audio493514 screen;

   @After
   public void closeScreens()
   {
      // Destroys the screens still open and all services, releases held tasks and resets
      // DataSource. Without this, tags and playback from one test would carry into the next.
      host.close();
   }

   private Audio493514 start(Intent launch)
   {
      // host.start runs the activity through setup and settles the main looper and started
      // services before returning. launch may be null.
      screen = host.start(Audio493514.class, launch).get();
      return screen;
   }

   private String text(View parent, int id)
   {
      // Throws if no view has that id or it is not a TextView, so a missing view fails the test at
      // once.
      return ((TextView)parent.findViewById(id)).getText().toString();
   }

   private String text(int id)
   {
      // Searches from the decor view, so views outside the content layout are found too.
      return text(screen.getWindow().getDecorView(), id);
   }

   private String prefs(String key)
   {
      // The file the screen keeps its modes in. It gives null for a key never stored.
      return screen.getSharedPreferences("com.mivalio.lovebird.ngetik.ngekek.offline.AudioActivity", Context.MODE_PRIVATE)
            .getString(key, null);
   }

   private String toast()
   {
      // Only the latest toast is read, so each check must follow the action that showed it.
      return ShadowToast.getTextOfLatestToast();
   }

   private void playRow(int position, String title)
   {
      host.row(screen, position).performClick();
      // Waits for both the playing state and the title, since the service may still be playing an
      // earlier track when the click returns.
      host.runUntil(() -> host.audioService.isPlaying() && title.equals(host.audioService.getCurrentItem().title));
   }

   /**
    * Opens a row's track info on a new screen (Robolectric's managed dialogs are prepared only once), and
    * waits for the dialog: its view.
    */
   private View trackInfo(int position)
   {
      // The old screen is finished first so that it has closed before the next one opens.
      if (screen != null)
         screen.finish();
      start(null);
      host.contextMenu(screen, position, "Track info");
      // The tags and stats are fetched on an AsyncTask, and the dialog shows only once that result
      // is delivered on the main thread, so the host runs until it is showing.
      host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
      // The dialog's scroll view, from which the info fields are read.
      return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
   }

   /** What the system settings page sets when the user lets the app change system settings, or not. */
   private void writeSettings(int mode)
   {
      // Records the app op for this app's uid and package. The tests pass MODE_ALLOWED or
      // MODE_ERRORED.
      shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), host.app.getPackageName(), mode);
   }

   @Test
   public void listsItsPlaylistFromItsArrays()
   {
      start(null);
      RecyclerView list = screen.findViewById(R.id.recycler);
      // Four rows: three tracks and a live stream. Nothing plays yet, so the control bar shows "No
      // track".
      assertEquals(4, list.getAdapter().getItemCount());
      assertEquals("Morning Chirp", text(host.row(screen, 0), R.id.row_title));
      assertEquals("Recorded in the aviary", text(host.row(screen, 2), R.id.row_description));
      assertEquals("Lovebird Radio", text(host.row(screen, 3), R.id.row_title));
      assertEquals("No track", text(R.id.track_title));
   }

   @Test
   public void aTappedRowPlaysAndTheControlBarActsOnTheService()
   {
      start(null);
      playRow(1, "Lovebird Song");
      assertEquals("Lovebird Song", text(R.id.track_title));
      assertEquals("0:00", text(R.id.time_current));
      // The shadow player reports LENGTH = 100,000 ms, which TimeFormat turns into 100 s, then 1
      // min 40 s, giving "1:40".
      assertEquals("1:40", text(R.id.time_total));
      // While a track plays, the play button is gone and pause takes its place.
      assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

      host.click(screen, R.id.pause);
      assertTrue(host.audioService.isPaused());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      // While paused the current time blinks; playing again ends the blinking with the time shown.
      View time = screen.findViewById(R.id.time_current);
      // The time starts visible, so each interval flips it: off, on, off.
      for (int visibility : new int[] {View.INVISIBLE, View.VISIBLE, View.INVISIBLE})
      {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
         assertEquals(visibility, time.getVisibility());
      }
      host.click(screen, R.id.play);
      host.runUntil(() -> host.audioService.isPlaying());
      // Two intervals after playing resumes, the time must still be visible, showing the blinking
      // has stopped.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * BlinkTimer.INTERVAL_MS));
      assertEquals(View.VISIBLE, time.getVisibility());

      host.click(screen, R.id.next);
      host.runUntil(() -> host.audioService.isPlaying() && "Aviary Song".equals(text(R.id.track_title)));
      host.click(screen, R.id.prev);
      host.runUntil(() -> host.audioService.isPlaying() && "Lovebird Song".equals(text(R.id.track_title)));

      SeekBar bar = screen.findViewById(R.id.seekbar);
      // The seek bar's range is the track length in milliseconds.
      assertEquals(AppHost.LENGTH, bar.getMax());
      // Calls the listener directly with fromUser true, as a drag would, and moves to 30,000 ms.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
      host.settle();
      // At least 30,000, since playback can move on before the position is read.
      assertTrue(host.audioService.getPosition() >= 30000);
      // 30,000 ms gives 30 s, shown as "0:30".
      assertEquals("0:30", text(R.id.time_current));
      assertEquals(30000, bar.getProgress());
   }

   @Test
   public void shuffleAndRepeatToggleFromTheBarAndTheMenuAndAreKept()
   {
      start(null);
      host.click(screen, R.id.indicator_shuffle);
      assertEquals("Shuffle is on", toast());
      assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
      assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
      // Repeat moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step must agree in the
      // toast, the stored name and the service's mode.
      String[][] cycle = {{"Repeating the current song", "ONE_TRACK"}, {"Repeating all songs", "ALL_TRACKS"},
            {"Repeat is off", "OFF"}};
      for (String[] step : cycle)
      {
         host.click(screen, R.id.indicator_repeat);
         assertEquals(step[0], toast());
         assertEquals(step[1], prefs("REPEAT_MODE"));
         assertEquals(step[1], host.audioService.getRepeatMode().name());
      }
      host.click(screen, R.id.indicator_shuffle);
      assertEquals("Shuffle is off", toast());

      // The menu items set the same stored modes as the bar's indicators.
      host.menu(screen, R.id.repeat_mode_single);
      assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
      assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
      host.menu(screen, R.id.shuffle_mode_on);
      assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));

      // A screen opened later shows the kept modes in its menu.
      screen.finish();
      start(null);
      // A hand-built menu lets the check marks of a new screen be read without showing the menu.
      // onPrepareOptionsMenu is what sets them.
      MenuBuilder options = new MenuBuilder(screen);
      screen.onCreateOptionsMenu(options);
      screen.onPrepareOptionsMenu(options);
      assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
      assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
   }

   @Test
   public void trackInfoShowsTheTagsOfAnAssetOrAFileAndTheStatsOfALiveStream() throws Exception
   {
      // Tags the asset by its start offset, since each opening gives a new descriptor.
      host.tagAsset("audio/lovebird_chirp.wav", "Chirp", "Lovebird", "Calls", "2021");
      // Tags the remote URL as a data source, so reading its tags needs no network.
      AppHost.tag(DataSource.toDataSource(REMOTE, new HashMap<>()), "Aviary", "Flock", "Songs", "2020");

      View info = trackInfo(0);
      assertEquals(Arrays.asList("Chirp", "Lovebird", "Calls", "2021", "A short chirp at sunrise"),
            Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                  text(info, R.id.year_text), text(info, R.id.description_text)));
      // An asset has no stream stats, so that heading is hidden.
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

      info = trackInfo(2);
      assertEquals("Aviary", text(info, R.id.title_text));
      assertEquals("Flock", text(info, R.id.artist_text));

      // A status line in the order parse reads it: 3 current listeners, status 1, peak 5, maximum
      // 100, 2 unique, 128 kbps, then the title "Song".
      byte[] page = "<html><body>3,1,5,100,2,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
      // trackInfo waits for the dialog inside the block, so the page has been fetched before the
      // server closes.
      try (LocalHttpServer server = new LocalHttpServer(48123).serve("/7.html", "text/html", page))
      {
         info = trackInfo(3);
      }
      // The dialog joins lines with the platform separator, so the expected text uses it too.
      String nl = System.getProperty("line.separator");
      assertEquals("Lovebird Radio" + nl + nl + "Song", text(info, R.id.title_text));
      assertEquals(String.join(nl, "The stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 5",
            "Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
      // A stream's dialog hides the artist heading.
      assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
   }

   @Test
   public void ringtoneNotificationAndAlarmReachSetRingtoneService()
   {
      // Mounted storage plus the storage permission let SetRingtoneService write the copy.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      start(null);
      // Each pair is a context-menu entry and the toast the service shows once that sound is set.
      String[][] kinds = {{"Set as ringtone", "Set as the ringtone"},
            {"Set as notification sound", "Set as the notification sound"}, {"Set as alarm sound", "Set as the alarm sound"}};
      for (String[] kind : kinds)
      {
         host.contextMenu(screen, 1, kind[0]);
         // The service works off the main thread and posts its toast, so the host runs until the
         // toast appears.
         host.runUntil(() -> kind[1].equals(toast()));
      }
      // After the loop, the alarm default must point at the copied track.
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
   }

   @Test
   public void ringtoneAsksForWriteSettingsThenStorage()
   {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // With the app op refused, the screen first explains, and its positive button opens the
      // system page.
      writeSettings(AppOpsManager.MODE_ERRORED);
      start(null);
      host.contextMenu(screen, 0, "Set as alarm sound");
      ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
      host.settle();
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      // The settings intent names this package, so the system page opens on this app.
      assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());

      writeSettings(AppOpsManager.MODE_ALLOWED);
      // Once the app op is allowed, the returned result leads on to the storage permission
      // request, code 3.
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      assertEquals(3, request.requestCode);
      assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Granting it resumes the pending alarm set.
      screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
      host.runUntil(() -> "Set as the alarm sound".equals(toast()));
   }

   @Test
   public void shareSendsWhatPlaysOrTheTappedTrack()
   {
      start(null);
      // Nothing playing and no track chosen: the station.
      host.menu(screen, R.id.share);
      Intent send = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("text/plain", send.getType());
      assertEquals("Listening to Lovebird Offline", send.getStringExtra(Intent.EXTRA_TEXT));

      playRow(0, "Morning Chirp");
      host.menu(screen, R.id.share);
      // While a track plays, share names that track.
      assertEquals("Listening to Morning Chirp", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

      host.contextMenu(screen, 2, "Share");
      send = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      // A track shared from its row carries its URL after the title.
      assertEquals("Listening to Aviary Song " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void autoPlayTrackGoToCurrentAndStop()
   {
      // The launch extra picks row 2 to play at start.
      start(new Intent(host.app, Audio493514.class).putExtra("AutoPlayTrack", 2));
      host.runUntil(() -> host.audioService.isPlaying());
      assertEquals("Aviary Song", text(R.id.track_title));
      assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());

      host.menu(screen, R.id.goto_current_track);
      assertEquals("No track is playing", toast());

      host.menu(screen, R.id.stop);
      assertTrue(host.audioService.isStopped());
      // Stopping clears the title and time and shows the play button again.
      assertEquals("", text(R.id.track_title));
      assertEquals("0:00", text(R.id.time_current));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

      // The playlist is not expandable: there is nothing to refresh.
      MenuBuilder options = new MenuBuilder(screen);
      // No refresh item is expected in the menu.
      screen.onCreateOptionsMenu(options);
      assertNull(options.findItem(R.id.refresh));
   }

   @Test
   public void aScreenOpenedOnItsPausedListTakesItOver()
   {
      start(null);
      playRow(1, "Lovebird Song");
      host.click(screen, R.id.pause);
      // Finishing the screen leaves the service paused on its track.
      screen.finish();

      start(null);
      // The new screen shows the paused track from the service at once, blinking time included.
      assertEquals("Lovebird Song", text(R.id.track_title));
      assertEquals("1:40", text(R.id.time_total));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
      assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
      host.click(screen, R.id.play);
      host.runUntil(() -> host.audioService.isPlaying());
      assertEquals("Lovebird Song", host.audioService.getCurrentItem().title);
   }

   @Test
   public void whileAnotherListPlaysTheBarStaysIdleAndPrevNextMoveOnlyThisList()
   {
      // A one-track asset playlist, so the service plays a list other than this screen's.
      Playlist other = new Playlist.PlaylistExpander("other", "Other").addTracks(new String[] {"lovebird_call.wav"},
            new String[] {"Call"}, new String[] {""}, new String[] {"ASSET"}).build();
      host.audioService.setPlaylist(other);
      // Starts playback as a started-service command with track index 0, which the host forwards
      // to the one AudioService.
      host.app.startService(new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class)
            .putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", 0));
      host.runUntil(() -> host.audioService.isPlaying());

      start(null);
      // While another list plays, this screen's bar stays idle.
      assertEquals("No track", text(R.id.track_title));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      // Next and prev only move this list's highlighted row. The service keeps its own list and
      // track.
      host.click(screen, R.id.next);
      host.click(screen, R.id.next);
      assertTrue(host.row(screen, 1).isActivated());
      host.click(screen, R.id.prev);
      assertTrue(host.row(screen, 0).isActivated());
      assertSame(other, host.audioService.getPlaylist());
      assertEquals("Call", host.audioService.getCurrentItem().title);
      assertTrue(host.audioService.isPlaying());
      assertEquals("No track", text(R.id.track_title));
   }

   @Test
   public void trackInfoWithoutTagsOrStatsShowsTheTitleAndDescription() throws Exception
   {
      // The tags from other tests were reset, so row 2 has none and the dialog falls back to its
      // placeholder title.
      View info = trackInfo(2);
      assertEquals("(no title)", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
      assertEquals("Recorded in the aviary", text(info, R.id.description_text));

      // The stream's server has no status page.
      try (LocalHttpServer server = new LocalHttpServer(48123))
      {
         info = trackInfo(3);
      }
      assertEquals("Lovebird Radio", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals("Live from the nest", text(info, R.id.description_text));
   }

   @Test
   public void soundsThatCannotBeSet()
   {
      // The permission is granted but storage is not mounted yet, so the screen refuses with a
      // storage message.
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      start(null);
      host.contextMenu(screen, 0, "Set as alarm sound");
      assertEquals("Unable to set the alarm sound: no storage access", toast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      host.contextMenu(screen, 3, "Set as notification sound");
      // A live stream is refused before any permission step.
      assertEquals("A live stream cannot be set as the notification sound", toast());

      // No phone, no ringtone entry.
      shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      // With no phone the ringtone entry drops out, and the other entries keep their order.
      assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), host.contextMenu(screen, 0));

      // The user leaves the settings page without allowing the change: nothing more is asked or set.
      writeSettings(AppOpsManager.MODE_ERRORED);
      host.contextMenu(screen, 1, "Set as alarm sound");
      ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
      host.settle();
      // Counts the toasts before the cancelled result, so that none shown after it go unnoticed.
      int toasts = ShadowToast.shownToastCount();
      shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
      host.settle();
      // A cancelled settings page must ask for no permission and start no set.
      assertNull(shadowOf(screen).getLastRequestedPermission());
      assertEquals(toasts, ShadowToast.shownToastCount());
   }
}
