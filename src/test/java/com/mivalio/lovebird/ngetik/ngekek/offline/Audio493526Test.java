/*
 * Robolectric tests that launch Audio493526 through AppHost, either with no intent or with one
 * carrying "AutoPlayTrack". They drive the screen through its rows, its control bar, its options
 * menu and its row context menu. Each test then checks the bound AudioService, the views, toasts,
 * the stored modes and the intents the screen starts. Live-stream track info reads a stats page
 * served by LocalHttpServer on port 48123. Timed behaviour, such as the blinking clock and the
 * advancing position, is driven by idling the main looper.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The player screen Audio493526, started as the launcher starts it, driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio493526Test
{
   /**
    * Stats fields as the track-info assertions read them: the first (3) and fifth (2) give
    * "Listeners: 3 (2 unique)", the third is the peak (5), the fourth the maximum (100), the sixth
    * the bitrate (128), and the seventh ("Song") is appended to the stream title; the second field
    * (1) appears nowhere.
    */
   private static final String STATS = "<html><body>3,1,5,100,2,128,Song</body></html>";

   /**
    * JUnit builds a fresh test instance for each test, so each test gets its own host, with its
    * app and its AudioService.
    */
   private final AppHost host = new AppHost();
   /**
    * Always the most recently opened screen; tests that finish a screen and call open again read
    * the new one through this field.
    */
   private Audio493526 screen;

   @After
   public void closeScreens()
   {
      host.close();
   }

   /**
    * The result of host.start is wrapped in a controller, so get() returns the activity it has
    * started.
    */
   private Audio493526 open(Intent launch)
   {
      screen = host.start(Audio493526.class, launch).get();
      return screen;
   }

   private static String text(View root, int id)
   {
      // The cast fails for an id that is not a TextView, and the call throws if the view is absent
      // from root.
      return ((TextView) root.findViewById(id)).getText().toString();
   }

   /** The track info dialog once it shows the given title. */
   private Dialog trackInfo(String title)
   {
      // The title view is looked up before text() is called, so a showing dialog without one (such
      // as a progress dialog) is skipped instead of throwing; matching the exact title also waits
      // for a stream title completed by the stats fetch.
      host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
            && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).equals(title));
      return ShadowDialog.getLatestDialog();
   }

   private void toast(String expected)
   {
      // Polls rather than asserting at once, because these toasts appear only after further work
      // has run.
      host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
   }

   private String pref(String key)
   {
      // Mode 0 is MODE_PRIVATE; the file is named after AudioActivity, and an unset key reads as
      // null.
      return host.app.getSharedPreferences("com.mivalio.lovebird.ngetik.ngekek.offline.AudioActivity", 0).getString(key, null);
   }

   private void tick()
   {
      // One call moves the main looper's clock by exactly one blink interval, so each tick flips
      // the paused clock's visibility once.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
   }

   private void allowWriteSettings(int mode)
   {
      // Sets the write-settings app-op for this app's uid and package: MODE_ERRORED leads the
      // screen to ask through a dialog first, while MODE_ALLOWED lets the action go on.
      shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
   }

   @Test
   public void opensListingItsPlaylistFromItsArrays()
   {
      open(null);
      RecyclerView list = screen.findViewById(R.id.recycler);
      // Five rows, with the live stream last at index 4.
      assertEquals(5, list.getAdapter().getItemCount());
      assertEquals("Lovebird Song", text(host.row(screen, 0), R.id.row_title));
      assertEquals("Recorded in the aviary", text(host.row(screen, 3), R.id.row_description));
      assertEquals("Lovebird Radio", text(host.row(screen, 4), R.id.row_title));
      // Bound, the service holds the list; a list built from the arrays has no refresh item.
      assertEquals("Lovebird Radio", host.audioService.getPlaylist().getItem(4).title);
      assertEquals(Audio493526.class.getName(), host.audioService.getPlaylist().ownerClassName);
      // No refresh item, unlike a list built from a remote playlist.
      assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
      // Nothing plays yet, so the bar shows the no_track string.
      assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
   }

   @Test
   public void aTappedRowPlaysAndTheBarActsOnTheService()
   {
      open(null);
      View bar = screen.findViewById(R.id.music_controls);
      host.row(screen, 1).performClick();
      host.runUntil(host.audioService::isPlaying);
      assertEquals("Morning Chirp", host.audioService.getCurrentItem().title);
      assertEquals("Morning Chirp", text(bar, R.id.track_title));
      // 1:40 is a 100-second track, shown as minutes:seconds.
      assertEquals("1:40", text(bar, R.id.time_total));
      assertEquals(View.GONE, bar.findViewById(R.id.play).getVisibility());
      // The playing row's title is bold.
      assertEquals(Typeface.BOLD, ((TextView) host.row(screen, 1).findViewById(R.id.row_title)).getTypeface().getStyle());

      SeekBar seekBar = bar.findViewById(R.id.seekbar);
      // The listener is called directly with fromUser true, and the progress is in milliseconds:
      // 30000 becomes 30 s and "0:30".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
      host.settle();
      // Dividing by 1000 ignores any milliseconds added after the seek.
      assertEquals(30, host.audioService.getPosition() / 1000);
      assertEquals("0:30", text(bar, R.id.time_current));

      host.click(screen, R.id.pause);
      host.runUntil(host.audioService::isPaused);
      View time = bar.findViewById(R.id.time_current);
      // Paused, two ticks take the clock from hidden back to shown.
      tick();
      assertEquals(View.INVISIBLE, time.getVisibility());
      tick();
      assertEquals(View.VISIBLE, time.getVisibility());
      host.click(screen, R.id.play);
      host.runUntil(host.audioService::isPlaying);
      // Playing again, the time stops blinking and goes on each second.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
      assertEquals(View.VISIBLE, time.getVisibility());
      // Resumed from 0:30, 2000 ms of idling brings it to 0:32.
      assertEquals("0:32", text(bar, R.id.time_current));

      // Next from row 1 reaches row 2, "Contact Call"; prev comes back to it.
      host.click(screen, R.id.next);
      host.runUntil(() -> host.audioService.isPlaying() && "Contact Call".equals(text(bar, R.id.track_title)));
      host.click(screen, R.id.prev);
      host.runUntil(() -> host.audioService.isPlaying() && "Morning Chirp".equals(text(bar, R.id.track_title)));
   }

   @Test
   public void shuffleAndRepeatFromTheBarAndTheMenuAreKeptWithToasts()
   {
      open(null);
      // A bar click toggles shuffle, and each repeat click steps OFF, ONE_TRACK, ALL_TRACKS, OFF,
      // with a toast each time.
      host.click(screen, R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      // Modes are stored under their enum names.
      assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
      assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
      host.click(screen, R.id.indicator_repeat);
      assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
      host.click(screen, R.id.indicator_repeat);
      assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
      host.click(screen, R.id.indicator_repeat);
      assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
      assertEquals("OFF", pref("REPEAT_MODE"));

      // Menu items set a mode directly rather than cycling through the modes.
      host.menu(screen, R.id.shuffle_mode_off);
      host.menu(screen, R.id.repeat_mode_single);
      assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
      assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
      assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
      // A screen opened later shows the kept modes in its menu.
      screen.finish();
      open(null);
      android.view.Menu options = shadowOf(screen).getOptionsMenu();
      // Called by hand so the check marks are set from the stored modes before they are read.
      screen.onPrepareOptionsMenu(options);
      assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
      assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
   }

   @Test
   public void trackInfoShowsALiveStreamsListenerStatsAndAnAssetsTags() throws Exception
   {
      open(null);
      byte[] page = STATS.getBytes(StandardCharsets.UTF_8);
      View info;
      // The server is closed as the try block ends, so the stats fetch must already be finished by
      // the time the dialog title shows "Song".
      try (LocalHttpServer server = new LocalHttpServer(48123).serve("/7.html", "text/html", page))
      {
         host.contextMenu(screen, 4, screen.getString(R.string.audio_context_menu_track_info));
         info = trackInfo("Lovebird Radio\n\nSong").getWindow().getDecorView();
      }
      assertEquals("The stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 100\n"
            + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
      // A stream has no artist section.
      assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
      assertEquals("Live from the nest", text(info, R.id.description_text));

      // Robolectric prepares a dialog only when it is first made (Android does at each
      // showDialog), so a new screen shows this one.
      host.tagAsset("audio/lovebird_song.wav", null, "Lovebirds", "Chirps", "2019");
      screen.finish();
      open(null);
      host.contextMenu(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
      info = trackInfo("Lovebird Song").getWindow().getDecorView();
      assertEquals("Lovebirds", text(info, R.id.artist_text));
      assertEquals("Chirps", text(info, R.id.album_text));
      assertEquals("2019", text(info, R.id.year_text));
      assertEquals("A pair singing together", text(info, R.id.description_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
   }

   @Test
   public void untaggedSectionsAreHiddenAndABadStatusPageIsNotAskedAgain() throws Exception
   {
      open(null);
      // A remote file is read by URL; with no tags, only title and description show.
      host.contextMenu(screen, 3, screen.getString(R.string.audio_context_menu_track_info));
      Dialog dialog = trackInfo("Aviary Song");
      View info = dialog.getWindow().getDecorView();
      // Each tag section and the stats section stay hidden.
      for (int id : new int[] {R.id.artist_heading, R.id.album_line, R.id.year_text, R.id.shoutcast_heading})
         assertEquals(View.GONE, info.findViewById(id).getVisibility());
      assertEquals("Recorded in the aviary", text(info, R.id.description_text));
      // Closing the dialog lets the loop below wait for the same dialog object to show again.
      ok(dialog);

      AtomicInteger asked = new AtomicInteger();
      // A length of -1 sends the 404 with no body.
      HttpHandler notFound = exchange ->
      {
         asked.incrementAndGet();
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      };
      try (LocalHttpServer server = new LocalHttpServer(48123).serve("/7.html", notFound))
      {
         for (int i = 0; i < 2; i++)
         {
            host.contextMenu(screen, 4, screen.getString(R.string.audio_context_menu_track_info));
            // The same dialog object is shown again, so it is waited on directly.
            host.runUntil(dialog::isShowing);
            ok(dialog);
         }
      }
      // The failed page is remembered, so the second ask makes no request.
      assertEquals(1, asked.get());
   }

   private void ok(Dialog dialog)
   {
      ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.settle();
      assertFalse(dialog.isShowing());
   }

   @Test
   public void ringtoneNotificationAndAlarmReachSetRingtoneService()
   {
      // Mounted storage and the granted write permission let each set action finish.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      open(null);
      host.contextMenu(screen, 0, screen.getString(R.string.audio_context_menu_ringtone));
      toast("Set as the ringtone");
      host.contextMenu(screen, 1, screen.getString(R.string.audio_context_menu_notification_sound));
      toast("Set as the notification sound");
      host.contextMenu(screen, 2, screen.getString(R.string.audio_context_menu_alarm_sound));
      toast("Set as the alarm sound");
      // The alarm default is now set.
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
   }

   @Test
   public void shareSendsTheNowPlayingTrackOrTheLongPressedOne()
   {
      open(null);
      host.menu(screen, R.id.share);
      // With nothing playing, only the app name is shared.
      assertEquals("Listening to " + host.app.getString(R.string.app_name), sent());
      host.row(screen, 3).performClick();
      host.runUntil(host.audioService::isPlaying);
      host.menu(screen, R.id.share);
      // A remote track's share text adds its URL.
      assertEquals("Listening to Aviary Song http://localhost:48123/lovebird/remote_song.wav", sent());
      host.contextMenu(screen, 0, screen.getString(R.string.audio_context_menu_share));
      // The long-pressed asset row is shared without a URL.
      assertEquals("Listening to Lovebird Song", sent());
   }

   private String sent()
   {
      // Each call consumes the next started intent, so successive calls see successive shares.
      Intent send = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("text/plain", send.getType());
      return send.getStringExtra(Intent.EXTRA_TEXT);
   }

   @Test
   public void autoPlayTrackLaunchPlaysItAndTheMenuGoesToItAndStops()
   {
      // Index 2 is "Contact Call".
      open(new Intent(host.app, Audio493526.class).putExtra("AutoPlayTrack", 2));
      host.runUntil(host.audioService::isPlaying);
      assertEquals("Contact Call", host.audioService.getCurrentItem().title);
      host.menu(screen, R.id.goto_current_track);
      assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
      host.menu(screen, R.id.stop);
      host.runUntil(host.audioService::isStopped);
      View bar = screen.findViewById(R.id.music_controls);
      // Stopped, the play button shows again, the clock resets to 0:00 and the title empties.
      assertEquals(View.VISIBLE, bar.findViewById(R.id.play).getVisibility());
      assertEquals("0:00", text(bar, R.id.time_current));
      assertEquals("", text(bar, R.id.track_title));
   }

   @Test
   public void soundsWaitForTheWriteSettingsAndStorageGrants()
   {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // With write settings refused, the set action first shows a dialog.
      allowWriteSettings(AppOpsManager.MODE_ERRORED);
      open(null);
      host.contextMenu(screen, 1, screen.getString(R.string.audio_context_menu_notification_sound));
      // Confirming the dialog starts the write-settings screen for a result.
      ok(ShadowDialog.getLatestDialog());
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      // The intent names this package.
      assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());

      // Granted, the action goes on and asks for storage access, with the action as request code.
      allowWriteSettings(AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
      ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
      // Request code 2 is the notification-sound action.
      assertEquals(2, storage.requestCode);
      // A denial ends the action quietly: no toast.
      screen.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
      host.settle();
      assertNull(ShadowToast.getTextOfLatestToast());

      // Android answers one request per screen: the next is asked in a new one.
      screen.finish();
      open(null);
      host.contextMenu(screen, 1, screen.getString(R.string.audio_context_menu_notification_sound));
      // Write settings are allowed now, so the new screen asks for storage straight away, again
      // with code 2.
      assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      screen.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
      // The grant is delivered to the new screen, which then finishes the action.
      toast("Set as the notification sound");
   }

   @Test
   public void soundsAreRefusedWithoutStorageForALiveStreamAndRingtonesWithoutAPhone()
   {
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Storage is removed while permission is granted, so only the storage check can refuse the
      // asset row.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      open(null);
      host.contextMenu(screen, 0, screen.getString(R.string.audio_context_menu_alarm_sound));
      assertEquals("Unable to set the alarm sound: no storage access", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // With storage mounted again, the live stream at row 4 is refused for its own reason.
      host.contextMenu(screen, 4, screen.getString(R.string.audio_context_menu_alarm_sound));
      assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
      // With no phone, the context menu for row 0 leaves out the ringtone item.
      shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      host.row(screen, 0).performLongClick();
      // The long-press menu shows as an AlertDialog list whose items are MenuItems.
      ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
      for (int i = 0; i < items.getCount(); i++)
         assertFalse(((MenuItem) items.getItem(i)).getTitle().toString().equals("Set as ringtone"));
   }

   @Test
   public void whileTheServicePlaysAnotherListTheBarMovesOnlyThisOne()
   {
      // A one-track list that the service holds before the screen opens.
      Playlist other = new Playlist.PlaylistExpander("other", "Other").addTracks(new String[] {"lovebird_call.wav"},
            new String[] {"Call"}, new String[] {""}, new String[] {"ASSET"}).build();
      host.audioService.setPlaylist(other);
      open(null);
      // Two nexts and a prev move the bold row 0, 1, 0 on this screen while the service keeps the
      // other list.
      host.click(screen, R.id.next);
      host.click(screen, R.id.next);
      assertEquals(Typeface.BOLD, ((TextView) host.row(screen, 1).findViewById(R.id.row_title)).getTypeface().getStyle());
      host.click(screen, R.id.prev);
      assertEquals(Typeface.BOLD, ((TextView) host.row(screen, 0).findViewById(R.id.row_title)).getTypeface().getStyle());
      // The other list plays; its broadcasts leave this screen's bar alone.
      host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
            .putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
      host.runUntil(host.audioService::isPlaying);
      assertEquals(other, host.audioService.getPlaylist());
      // That playback's broadcasts leave this screen's bar at "No track".
      assertEquals("No track", text(screen.findViewById(R.id.music_controls), R.id.track_title));
   }
}
