package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer, in the background. The screens bind to it,
 * hand it their playlist and send it intents (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREV,
 * SEEK); it tells them each change by local broadcast (STATE_CHANGED, TRACK_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR). When a track ends it moves on by the
 * playlist's repeat and shuffle modes. While a track plays it is a foreground service with a
 * notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
   public enum PlaybackState
   {
      Preparing, Playing, Paused, Stopped
   }

   private static final String PREFIX = "com.mivalio.lovebird.ngetik.ngekek.offline.";
   public static final String ACTION_START = PREFIX + "audio.action.START";
   public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
   public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
   public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
   public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
   public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
   public static final String ACTION_SEEK = PREFIX + "audio.action.SEEK";
   public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
   public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
   public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
   public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
   public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
   public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
   public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
   public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
   public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
   public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
   public static final String EXTRA_STATE = PREFIX + "extra.STATE";
   public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
   public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
   public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

   private static final int NOTIFICATION_ID = 4935;
   private static final String CHANNEL_ID = "playback";

   /** The live instance, for the playlist managers' calls from their worker threads. */
   private static AudioService instance;

   /** Where (ms) the next track that is started begins; a seek before a track is ready sets it. */
   public int startIndex;

   private Playlist playlist;
   private AudioItem currentItem;
   private MediaPlayer player;
   private boolean prepared;
   private PlaybackState state = PlaybackState.Stopped;
   private int playerType;
   private boolean resumePending;
   private LocalBroadcastManager broadcaster;

   // A PLAY for a playlist the service does not hold waits here until its manager has loaded it.
   private String waitingPlaylistId;
   private int waitingIndex;
   private String waitingTitle;

   @Override
   public void onCreate()
   {
      super.onCreate();
      instance = this;
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      instance = null;
      if (player != null)
      {
         player.release();
         player = null;
      }
      ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
      stopForeground(true);
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return new AudioServiceBinder<AudioService>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String action = intent != null ? intent.getAction() : null;
      if (intent != null)
      {
         playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      }
      if (ACTION_PLAY.equals(action))
      {
         play(intent);
      }
      else if (ACTION_PAUSE.equals(action))
      {
         pause();
      }
      else if (ACTION_STOP.equals(action))
      {
         stop();
      }
      else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action))
      {
         skip(ACTION_NEXT.equals(action));
      }
      else if (ACTION_SEEK.equals(action))
      {
         seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
      }
      else if (ACTION_START.equals(action))
      {
         broadcastState();
      }
      return START_NOT_STICKY;
   }

   /** The manager has loaded a playlist: a PLAY that waits for it now plays. */
   static void onPlaylistLoaded(final Playlist loaded)
   {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
         @Override
         public void run()
         {
            AudioService service = instance;
            if (service != null && loaded != null && TextUtils.equals(service.waitingPlaylistId, loaded.id))
            {
               service.waitingPlaylistId = null;
               service.setPlaylist(loaded);
               service.startTrack(trackIndex(loaded, service.waitingIndex, service.waitingTitle));
            }
         }
      });
   }

   /** The manager has rebuilt a playlist from a screen's arrays: a PLAY that waits for it plays from the new list. */
   static void onPlaylistExpanded(final Playlist expanded)
   {
      onPlaylistLoaded(expanded);
   }

   public Playlist getPlaylist()
   {
      return playlist;
   }

   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
   }

   /** The item being played or paused, or null. */
   public AudioItem getCurrentItem()
   {
      return currentItem;
   }

   public PlaybackState getPlaybackState()
   {
      return state;
   }

   public boolean isPlaying()
   {
      return state == PlaybackState.Playing;
   }

   public boolean isPaused()
   {
      return state == PlaybackState.Paused;
   }

   public boolean isStopped()
   {
      return state == PlaybackState.Stopped;
   }

   /** A track is ready in the player (playing or paused). */
   public boolean hasTrack()
   {
      return prepared && state != PlaybackState.Stopped;
   }

   /** The current track comes over the network. */
   public boolean isStreaming()
   {
      return currentItem != null && currentItem.isRemote() && state != PlaybackState.Stopped;
   }

   /** The position in ms, or -1 when no track is ready. */
   public int getPosition()
   {
      return hasTrack() ? player.getCurrentPosition() : -1;
   }

   /** The length in ms, or -1 when unknown (no track ready, or a live stream). */
   public int getDuration()
   {
      return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
   }

   public String getNowPlayingText()
   {
      if (currentItem == null)
      {
         return "";
      }
      return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
   }

   /** Whether the track paused by a passing loss of audio focus plays on when focus returns. */
   public void setResumePending(boolean resumePending)
   {
      this.resumePending = resumePending;
   }

   public Playlist.RepeatMode getRepeatMode()
   {
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode repeatMode)
   {
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode()
   {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   public String getPlayAction()
   {
      return ACTION_PLAY;
   }

   public String getPauseAction()
   {
      return ACTION_PAUSE;
   }

   public String getStopAction()
   {
      return ACTION_STOP;
   }

   public String getNextAction()
   {
      return ACTION_NEXT;
   }

   public String getPrevAction()
   {
      return ACTION_PREV;
   }

   /** Seeks the current track; before a track is ready, sets where the next one starts. */
   public void seekTo(int ms)
   {
      if (!hasTrack())
      {
         startIndex = ms;
         return;
      }
      player.seekTo(ms);
      Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
      intent.putExtra(EXTRA_SEEK_POSITION, ms);
      send(intent);
   }

   private void play(Intent intent)
   {
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String title = intent.getStringExtra(EXTRA_TITLE);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
      {
         // Sent after a download, when the screen may be gone: its manager loads the list first.
         PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
         if (load != null)
         {
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            waitingTitle = title;
            try
            {
               load.send();
               return;
            }
            catch (PendingIntent.CanceledException e)
            {
               waitingPlaylistId = null;
            }
         }
         broadcastError(getString(R.string.playback_no_playlist));
         return;
      }
      if (playlist == null)
      {
         broadcastError(getString(R.string.playback_no_playlist));
         return;
      }
      startTrack(trackIndex(playlist, index, title));
   }

   /** index, unless the title names another track; -1 when the titled track is not there. */
   private static int trackIndex(Playlist list, int index, String title)
   {
      AudioItem item = list.getItem(index);
      if (TextUtils.isEmpty(title) || item != null && title.equals(item.title))
      {
         return index;
      }
      for (int i = 0; i < list.size(); i++)
      {
         if (title.equals(list.getItem(i).title))
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Plays the track at index; with no valid index, the playlist's current track or else the
    * first one. The track already in the player resumes (or plays on) instead of starting over.
    */
   private void startTrack(int index)
   {
      if (!playlist.isValidIndex(index))
      {
         index = playlist.getCurrentIndex();
      }
      if (!playlist.isValidIndex(index))
      {
         playlist.advance(Playlist.AdvanceReason.MANUAL);
         index = playlist.getCurrentIndex();
      }
      if (state != PlaybackState.Stopped && index == playlist.getCurrentIndex()
            && AudioItem.areSame(currentItem, playlist.getItem(index)))
      {
         if (state == PlaybackState.Paused)
         {
            resume();
         }
         return;
      }
      prepareTrack(index);
   }

   private void prepareTrack(int index)
   {
      playlist.setCurrentIndex(index);
      currentItem = playlist.getItem(index);
      if (currentItem == null)
      {
         stop();
         return;
      }
      if (player == null)
      {
         player = new MediaPlayer();
         player.setOnPreparedListener(this);
         player.setOnCompletionListener(this);
         player.setOnErrorListener(this);
      }
      player.reset();
      prepared = false;
      try
      {
         player.setAudioStreamType(AudioManager.STREAM_MUSIC);
         if (currentItem.isAsset())
         {
            String folder = playlist.folder;
            AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? currentItem.url : folder + "/" + currentItem.url);
            try
            {
               player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally
            {
               afd.close();
            }
         }
         else
         {
            player.setDataSource(currentItem.url);
         }
         player.prepareAsync();
      }
      catch (IOException | RuntimeException e)
      {
         fail();
         return;
      }
      Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
      changed.putExtra(EXTRA_TRACK_INDEX, index);
      send(changed);
      Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
      send(text);
      setState(PlaybackState.Preparing);
   }

   @Override
   public void onPrepared(MediaPlayer mp)
   {
      prepared = true;
      if (startIndex > 0)
      {
         mp.seekTo(startIndex);
         startIndex = 0;
      }
      // Paused while it was preparing: it waits for PLAY.
      if (state == PlaybackState.Preparing)
      {
         resume();
      }
   }

   @Override
   public void onCompletion(MediaPlayer mp)
   {
      if (playlist != null)
      {
         playlist.advance(Playlist.AdvanceReason.COMPLETED);
      }
      if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
      {
         prepareTrack(playlist.getCurrentIndex());
      }
      else
      {
         stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra)
   {
      fail();
      return true;
   }

   @Override
   public void onAudioFocusChange(int change)
   {
      if (change == AudioManager.AUDIOFOCUS_GAIN)
      {
         if (resumePending && state == PlaybackState.Paused)
         {
            resume();
         }
         resumePending = false;
      }
      else if (change == AudioManager.AUDIOFOCUS_LOSS)
      {
         resumePending = false;
         pause();
      }
      else if (state == PlaybackState.Playing)
      {
         // A passing loss (a call, a notification sound): paused until focus comes back.
         pause();
         resumePending = true;
      }
   }

   private void resume()
   {
      if (!prepared)
      {
         setState(PlaybackState.Preparing);
         return;
      }
      AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
      {
         player.start();
         setState(PlaybackState.Playing);
      }
      else
      {
         setState(PlaybackState.Paused);
      }
   }

   private void pause()
   {
      if (state == PlaybackState.Playing)
      {
         player.pause();
      }
      if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
      {
         setState(PlaybackState.Paused);
      }
   }

   private void stop()
   {
      if (player != null)
      {
         player.reset();
      }
      prepared = false;
      currentItem = null;
      ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
      setState(PlaybackState.Stopped);
      stopSelf();
   }

   /** NEXT or PREV: the next track of the play order, or the one before. */
   private void skip(boolean next)
   {
      if (playlist == null)
      {
         return;
      }
      if (next)
      {
         playlist.advance(Playlist.AdvanceReason.MANUAL);
      }
      else
      {
         playlist.previous();
      }
      if (playlist.isValidIndex(playlist.getCurrentIndex()))
      {
         prepareTrack(playlist.getCurrentIndex());
      }
      else
      {
         stop();
      }
   }

   /** The current track cannot be played: stopped, then ERROR with its title. */
   private void fail()
   {
      String title = getNowPlayingText();
      stop();
      broadcastError(getString(R.string.playback_error, title));
   }

   private void setState(PlaybackState newState)
   {
      state = newState;
      if (playlist != null)
      {
         playlist.playbackState = newState;
      }
      broadcastState();
      updateNotification();
   }

   private void broadcastState()
   {
      Intent intent = new Intent(BROADCAST_STATE_CHANGED);
      intent.putExtra(EXTRA_STATE, state.name());
      intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
      send(intent);
   }

   private void broadcastError(String message)
   {
      Intent intent = new Intent(BROADCAST_ERROR);
      intent.putExtra(EXTRA_ERROR_MESSAGE, message);
      send(intent);
   }

   private void send(Intent intent)
   {
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcaster.sendBroadcast(intent);
   }

   /** Foreground with the notification while a track plays; a paused one keeps a plain notification. */
   private void updateNotification()
   {
      if (state == PlaybackState.Stopped)
      {
         stopForeground(true);
         return;
      }
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
               getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
      }
      boolean paused = state == PlaybackState.Paused;
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentText(getString(paused ? R.string.playback_paused : R.string.playback_playing))
            .setOngoing(!paused);
      if (playlist != null && playlist.ownerClassName != null)
      {
         Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
         builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingFlags()));
      }
      if (paused)
      {
         stopForeground(false);
         manager.notify(NOTIFICATION_ID, builder.build());
      }
      else
      {
         startForeground(NOTIFICATION_ID, builder.build());
      }
   }

   private static int pendingFlags()
   {
      return PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
   }
}
