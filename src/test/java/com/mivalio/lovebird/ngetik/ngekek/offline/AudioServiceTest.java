/*
 * Tests AudioService the way the player screens drive it: started with START, taken from its
 * binder, given a resource-built playlist, then sent play, pause, stop, next and previous intents.
 * Each command goes straight to onStartCommand, after which the main looper is idled so posted
 * work and broadcasts run. Every local broadcast becomes a string in events: its short name plus
 * the value of the first extra found from a fixed list, so whole sequences compare as string
 * lists. ShadowMediaPlayer reports every source as LENGTH milliseconds long, so idling the looper
 * that long plays a track to its end.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService driven as the player screens drive it: bound with START, then their intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
   private static final String P = "com.mivalio.lovebird.ngetik.ngekek.offline.";
   /**
    * Duration in milliseconds given to every media source; idling this long ends a track.
    */
   private static final int LENGTH = 100000;

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Entries look like "STATE_CHANGED:Playing" or "TRACK_CHANGED:1".
    */
   private final List<String> events = new ArrayList<>();
   private AudioService service;
   private Playlist playlist;
   private int startId;

   @Before
   public void bindAsTheScreenDoes()
   {
      // Every data source reports duration LENGTH and zero preparation delay, so prepare completes
      // as soon as the looper runs.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
      IntentFilter filter = new IntentFilter();
      for (String b : Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"))
      {
         filter.addAction(P + "broadcast." + b);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // Strips the shared prefix, leaving only the broadcast name such as STATE_CHANGED.
            String name = intent.getAction().substring((P + "broadcast.").length());
            String[] extras = {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE", "TRACK_INDEX"};
            // Extras are tried in the listed order and only the first present is appended, so a
            // broadcast with both STATE and TRACK_INDEX records the STATE.
            for (String extra : extras)
            {
               if (intent.hasExtra(P + "extra." + extra))
               {
                  name += ":" + intent.getExtras().get(P + "extra." + extra);
                  break;
               }
            }
            events.add(name);
         }
      }, filter);

      Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
      AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
      // Tests work on the instance reached through the binder's serviceReference.
      service = (AudioService) ((AudioServiceBinder) created.onBind(start)).serviceReference.get();
      // Audio493514's list: two assets, a remote file, a live stream.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
      expander.key = "Audio493514/playlist_0";
      expander.ownerClassName = P + "Audio493514";
      playlist = expander.withResources(app, R.array.Audio493514_track_files, R.array.Audio493514_track_titles,
            R.array.Audio493514_track_descriptions, R.array.Audio493514_track_types).build();
      service.setPlaylist(playlist);
      // Playback starts from index 0 with no pending resume, so focus tests begin from a known
      // state.
      service.startIndex = 0;
      service.setResumePending(false);
   }

   private void send(String action, int track)
   {
      // Clearing first leaves only this command's broadcasts in events.
      events.clear();
      Intent intent = new Intent(action, null, app, AudioService.class);
      // A track of -2 sends no TRACK_INDEX extra at all, as the pause, stop, next and previous
      // buttons do.
      if (track != -2)
      {
         intent.putExtra(P + "extra.TRACK_INDEX", track);
      }
      service.onStartCommand(intent, 0, ++startId);
      // Idling runs what the command posted, including the broadcasts the assertions read.
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void playsTheTappedTrackWithANotification()
   {
      // Playing index 1 yields the track change, the title, Preparing, then Playing, in that
      // order.
      send(service.getPlayAction(), 1);
      assertEquals(Arrays.asList("TRACK_CHANGED:1", "NOW_PLAYING_TEXT_CHANGED:Lovebird Song", "STATE_CHANGED:Preparing",
            "STATE_CHANGED:Playing"), events);
      assertTrue(service.isPlaying());
      assertEquals("Lovebird Song", service.getCurrentItem().title);
      assertEquals(LENGTH, service.getDuration());
      assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
      Notification shown = shadowOf(service).getLastForegroundNotification();
      assertEquals("Lovebird Song", shown.extras.getString(Notification.EXTRA_TITLE));
      assertNotNull(shown.contentIntent);
   }

   @Test
   public void pausesResumesAndStops()
   {
      send(service.getPlayAction(), 0);
      send(service.getPauseAction(), -2);
      assertEquals(Arrays.asList("STATE_CHANGED:Paused"), events);
      // Pausing leaves the foreground, yet one notification stays posted.
      assertTrue(shadowOf(service).isForegroundStopped());
      NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      assertEquals(1, shadowOf(notifications).getAllNotifications().size());

      // The play button sends the list's current index: the paused track goes on, not over.
      send(service.getPlayAction(), playlist.getCurrentIndex());
      assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events);

      send(service.getStopAction(), -2);
      assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
      // Stopping clears the current item, reports position -1, and stops the service itself.
      assertNull(service.getCurrentItem());
      assertEquals(-1, service.getPosition());
      assertTrue(shadowOf(service).isStoppedBySelf());
   }

   @Test
   public void nextAndPreviousFollowTheRepeatMode()
   {
      send(service.getPlayAction(), 0);
      // Next from index 0 moves to 1, and previous moves back to 0.
      send(service.getNextAction(), -2);
      assertEquals("TRACK_CHANGED:1", events.get(0));
      send(service.getPrevAction(), -2);
      assertEquals("TRACK_CHANGED:0", events.get(0));

      // Index 3 is the last of the four tracks; with repeat off, next stops playback instead of
      // changing tracks.
      send(service.getPlayAction(), 3);
      send(service.getNextAction(), -2);
      assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);

      service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
      send(service.getPlayAction(), 3);
      // With ALL_TRACKS, next from the last track wraps to index 0 and keeps playing.
      send(service.getNextAction(), -2);
      assertEquals("TRACK_CHANGED:0", events.get(0));
      assertTrue(service.isPlaying());
   }

   @Test
   public void trackEndFollowsRepeatAndShuffle()
   {
      service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
      send(service.getPlayAction(), 2);
      events.clear();
      // With ONE_TRACK, the end of track 2 starts track 2 again.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
      assertEquals("TRACK_CHANGED:2", events.get(0));
      assertTrue(service.isPlaying());

      // As the screens turn shuffle on; every track then plays once, and the list ends.
      service.setRepeatMode(Playlist.RepeatMode.OFF);
      playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      playlist.shuffle();
      // Track 2 counts as already played; three more track ends must add three distinct tracks,
      // making all four.
      HashSet<String> played = new HashSet<>(Arrays.asList("TRACK_CHANGED:2"));
      for (int i = 0; i < 3; i++)
      {
         events.clear();
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
         played.add(events.get(0));
      }
      assertEquals(4, played.size());
      events.clear();
      // With every track played and repeat off, the next end stops playback.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
      assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
   }

   @Test
   public void seeksAndReportsThePosition()
   {
      send(service.getPlayAction(), 0);
      events.clear();
      // 75000 ms is reported as is and formats as 1:15, that is 75 seconds.
      service.seekTo(75000);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.asList("POSITION_CHANGED:75000"), events);
      assertEquals("1:15", TimeFormat.format(service.getPosition()));

      // Before a track is ready, a seek sets where the next one starts.
      send(service.getStopAction(), -2);
      service.seekTo(30000);
      send(service.getPlayAction(), 1);
      assertEquals(30000, service.getPosition());
   }

   @Test
   public void unplayableTrackIsReported()
   {
      // Opening the remote track's source throws, so playing index 2 fails.
      ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:48123/lovebird/remote_song.wav"),
            new IOException("unreachable"));
      send(service.getPlayAction(), 2);
      // The failure first stops playback, then reports an error naming the track's title.
      assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Aviary Song"), events);
      assertFalse(service.isStreaming());
   }

   @Test
   public void passingLossOfFocusPausesUntilFocusReturns()
   {
      send(service.getPlayAction(), 0);
      // A transient loss pauses, and regaining focus resumes because a resume is pending.
      service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      assertTrue(service.isPaused());
      service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      assertTrue(service.isPlaying());

      service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      // With the pending resume cleared, regaining focus leaves playback paused.
      service.setResumePending(false);
      service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      assertTrue(service.isPaused());
   }

   @Test
   public void downloadedTrackPlaysOnceItsPlaylistIsLoaded() throws Exception
   {
      String file = "Audio493514_playlist.json";
      // The playlist is saved to a file and removed from the service, so the PLAY intent arrives
      // with no list loaded.
      new Playlist.PlaylistLoader(playlist).save(app, file);
      service.setPlaylist(null);
      // The intent a screen hands the cache to start when the download is done.
      Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYER_TYPE", 0)
            .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
            .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio493514_PlaylistManager.getActionPrefix())
            .putExtra(P + "extra.TITLE", "Aviary Song")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                  Audio493514_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE));
      // With no playlist, the service stays stopped and starts the playlist load intent instead.
      service.onStartCommand(play, 0, ++startId);
      assertTrue(service.isStopped());

      // The load intent is the next service the application was asked to start.
      Intent load = shadowOf(app).getNextStartedService();
      Audio493514_PlaylistManager manager = Robolectric.buildService(Audio493514_PlaylistManager.class, load).create().get();
      // onHandleIntent is not public, so it is called through reflection; the load then runs on
      // the test thread.
      Method onHandle = Audio493514_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
      onHandle.setAccessible(true);
      onHandle.invoke(manager, load);
      // Idling delivers the loaded playlist to the service, which then starts track 2.
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(service.isPlaying());
      assertEquals("Aviary Song", service.getCurrentItem().title);
      assertTrue(service.isStreaming());
      // The playlist the service ends up with matches the one saved.
      assertTrue(service.getPlaylist().isSameAs(playlist));
   }
}
