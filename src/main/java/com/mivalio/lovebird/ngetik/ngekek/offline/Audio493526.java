/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, shuffle and repeat commands to a bound AudioService as intents.
 * onStart binds the service and registers local broadcast receivers, whose callbacks keep the seek
 * bar, time labels, title and play/pause buttons in step with the service; onStop unbinds and
 * unregisters them. Expandable playlists are loaded, expanded and saved as a JSON file through
 * Audio493526_PlaylistManager, which answers with broadcasts that replace the activity's playlist
 * and pass it on to the service. A long-press menu per track offers track info, sharing, and
 * setting the track as a ringtone, notification or alarm sound, through a write-settings step and
 * then a storage-permission step that park their target in pendingRequestCode and
 * pendingItemPosition. Shuffle and repeat modes are saved in shared preferences and read from
 * there before any playlist or service value.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons, and as the item-click and context-menu
 * listener that refreshList passes to the PlaylistAdapter, so list taps and long-presses come back
 * to onItemClick and onCreateItemContextMenu.
 */
public class Audio493526 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Static and shared by every instance; isParentReachable asks it to check this activity
     * against the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Both pending fields hold -1 when nothing is waiting. setSoundWithPermission and
     * requestWriteSettingsPermission fill them, and every exit path (grant, denial, cancel,
     * negative button) puts them back to -1, so a stale position is never used by a later
     * permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Starts at -1, and onCreate replaces it with AppUtils.getDefaultPlayerType; sharing uses it
     * to name the station when no track text can be built.
     */
    int stationId = -1;
    /**
     * Both colours are overwritten by applyThemeColors at the end of onCreate and again when the
     * toolbar swatch arrives. primaryColor keeps this initial value only if the toolbar theme
     * attribute does not resolve.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected. bindingStarted turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheHandle audioCacheHandle;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped on every blinker tick; its value picks whether the next tick shows or hides the
     * current-time label.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or refreshList uses it at most once and then resets it to -1, so a later
     * reconnect does not restart that track.
     */
    private int autoPlayTrackIndex = -1;
    private SyncTask cacheSyncTask;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * The trackInfo* fields hold the info dialog's content and progress across activity
     * recreation. onSaveInstanceState writes them and onCreate reads them back under the same
     * keys.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending for this item. The progress dialog's prepare
     * step reads it, and it is saved as a Parcelable so a recreated activity can restart the
     * fetch.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is compared in isNewHtml and is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * When true, the first point at which both playlist and service are ready plays track 0.
     * onCreate sets it to false, and onServiceConnected and refreshList clear it once it has been
     * acted on.
     */
    private boolean startPlayback;
    private boolean retainingInstance;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is true only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * Null whenever the refresh item was removed or the menu has not been built yet. Both
     * animation methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Dispatches by view id. Play, pause and stop take their action strings from the bound service
     * itself, so the intents target whatever service class is bound. Prev and next go to the
     * service only when it is playing this screen's playlist. Otherwise they move this playlist's
     * own cursor and redraw the list, and with no playlist at all they show an error toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the TRACK_INDEX
                    // extra refers to the same list. The index falls back to 0 when there is no
                    // playlist. If the service is not bound yet, nothing happens.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a non-null service, so audioService
                // can be dereferenced safely in this branch.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // Reached only when the service is not playing this playlist and there is no local
                // playlist either.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle. Any mode other than SEQUENTIAL counts as on and
                // is switched to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step around the cycle OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                switch(repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, retints the
     * indicator, saves the mode under PLAYLIST_MODE, and toasts the message only when it is
     * non-empty. The menu paths pass null so they switch the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The list is reshuffled each time shuffle is chosen, so picking SHUFFLE again
            // produces a new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // the activity's playlist was already shuffled above
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously. getShuffleMode reads this preference before any
                // playlist value, so the new mode has to be stored before the next read or the old
                // one would come back.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same steps as setShuffleMode: the service is updated through its own setter, the local
     * playlist field is set directly, and the mode is saved under REPEAT_MODE so getRepeatMode
     * returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Tints the active shuffle state with primaryColor and the inactive one with secondaryColor,
     * so the button colour shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. Both active modes are tinted primary and OFF is
     * tinted secondary, so the icon shape and colour together show all three states.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Menu items built by onCreateItemContextMenu carry the track position as the item id and the
     * action code as the group id. An item id of -1 skips all handling. Unknown groups return
     * straight from super, and every handled group sets handled to true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            int itemId = item.getGroupId();
            Intent intent;

            switch(itemId) {
                // Groups 1 to 3 need the system-settings write permission first. With it they go
                // on to the storage-permission step; without it the user is sent to system
                // settings, and the flow resumes in onActivityResult under request code 50.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Builds the share text from the item's title, artist, album and
                                // year. If that text comes back empty, it falls back to naming the
                                // station.
                                String extraText = describeNowPlaying(audioItem);
                                if (extraText.length() == 0)
                                    extraText = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Group 6 only stores the item and shows progress dialog 3. The fetch itself
                // starts in onPrepareDialog when that dialog is prepared.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play. A PLAY PendingIntent is built carrying the position,
                // playlist id, manager action prefix, title, and a nested PendingIntent that
                // reloads the saved JSON playlist. It travels with the download request so
                // playback can be launched from it. Each PendingIntent gets its own request code
                // from RequestCodes.next().
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int nextRequestCode = RequestCodes.next();
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio493526_PlaylistManager.getActionPrefix());
                                if ((trackTitle != null) && !trackTitle.isEmpty())
                                    playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TITLE", trackTitle);
                                Intent loadIntent = Audio493526_PlaylistManager.createLoadIntent(this, "Audio493526_playlist.json");
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes as a DOWNLOAD intent that starts the cache
                                    // service, with AUTOPLAY true and the pending play intent
                                    // attached.
                                    if (audioCacheService != null)
                                        audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
                                    else {
                                        Intent downloadIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Group 12 queues a download with no autoplay. As with group 11, live streams and
                // items that cannot be downloaded are skipped without notice.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.url);
                            } else {
                                intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.url);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the chosen row is the current
                // track of the playlist the service is playing. Clearing resume-pending keeps the
                // service from resuming by itself afterwards.
                case 16:
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentTrack(position))) {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentTrack(position))) {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Group 18 rewinds. For the current track, the player seeks to 0 and the cached
                // progress is reset. For any other track, only the cached progress is reset, and
                // only when the cache service is bound. The list is redrawn only if one of these
                // happened.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentTrack(position))) {
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, either directly or through a DELETE intent
                // that starts the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheItem(audioItem.url);
                            } else {
                                intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Setup order matters. The base class sets the content view, the controls stub is inflated
     * before any button lookup, and the recycler is configured before the playlist code calls
     * refreshList. Saved state is read before the playlist decision because it changes the maximum
     * playlist age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493526_activity_title);

        // The control bar is inflated from a ViewStub. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its own layout; a failed inflation hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        // No null check here: the layout must contain R.id.recycler, and later methods dereference
        // recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station chosen yet; the app default fills it once.
        if (stationId == -1)
            stationId = AppUtils.getDefaultPlayerType(this);

        boolean activityIsRecreating = (savedInstanceState != null);

        boolean getTrackInfo = false;
        // Restores dialog and status state from the Bundle. A saved trackInfoItem means a fetch
        // was still running, so getTrackInfo turns true and the playlist is then requested with no
        // age allowance.
        if (activityIsRecreating) {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // launch the view with an auto-play intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. Any value of 0 or more is played once the service and
            // playlist are both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlayback = false;

        // Three paths. If the manager is idle and the playlist is expandable, an asynchronous load
        // starts and the list fills when PLAYLIST_LOADED arrives. If it is not expandable, the
        // playlist is built here from resource arrays and shown at once. If the manager is already
        // busy, this only waits, restarting the refresh spinner when an expansion is under way.
        if (!Audio493526_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio493526_track_types, R.array.Audio493526_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms (24 hours) normally, but 0 while track info is
                // shown or pending.
                long maxPlaylistAge = 0L;
                if ((!showingTrackInfo) && (!getTrackInfo))
                    maxPlaylistAge = 86400000L;
                loadPlaylist(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio493526/playlist_2";
                expander = expander.withResources(this, R.array.Audio493526_track_files, R.array.Audio493526_track_titles, R.array.Audio493526_track_descriptions, R.array.Audio493526_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a first creation recomputes these flags. A recreated activity keeps the values
            // restored from the Bundle above.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio493526_track_types, R.array.Audio493526_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio493526_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to derive the primary colour from the toolbar theme rather
        // than from a given colour.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the first fully visible row and the playlist's playback state and current index, so
     * restoreListPosition can scroll back on the next refreshList.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On a return to this activity, an expandable playlist is refreshed from the status stored by
     * the manager. EXPANDED triggers a new expansion and SAVED reloads the file with the 24-hour
     * age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio493526_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Set on a configuration change and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while the info dialog is showing. Every
     * key written here must match the key onCreate reads, including "LastBad7Html", which is
     * spelled the same way in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels any running fetch and drops the item and service references before the base
     * teardown, so a fetch that finishes later has no task or item left on this instance.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 inflates the track-info layout once and keeps it in trackInfoView, so
     * onPrepareDialog and onSaveInstanceState can reach its views. OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the fetch and calls removeDialog, which
                                // discards the managed dialog so the next request builds and
                                // prepares a new one instead of reusing this instance.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 fills each section and hides its heading, divider and text whenever the value is
     * null or empty, so only populated fields appear. Dialog 3 starts the fetch that fits the
     * item: stream stats for live streams, asset metadata for bundled files, and file metadata for
     * everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Calling scrollTo straight away would be limited by the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml skips the stats task and shows
                    // the info with empty stats straight away.
                    if (isNewHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        LoadCallback callback = new LoadCallback(this, audioItem);
                        ShoutcastStatsTask task = new ShoutcastStatsTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    } else
                        showTrackInfo(audioItem, ListenerStats.empty());
                } else {
                    trackInfoItem = audioItem;
                    ExpandCallback callback = new ExpandCallback(this, audioItem);
                    // Asset paths are relative to the playlist folder. For example, folder "audio"
                    // with URL "a.mp3" opens "audio/a.mp3", and an empty folder leaves the name
                    // unchanged. If opening fails, the pending state is cleared and
                    // ShowPlaylistTask is posted to the handler.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.url;
                            String playlistFolder = playlist.folder;
                            if ((playlistFolder != null) && (!"".equals(playlistFolder)))
                                filename = playlistFolder + "/" + filename;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new ShowPlaylistTask(this, audioItem));
                        }
                    } else {
                        FileInfoLoader task = new FileInfoLoader(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }
                }
            } else {
                // With no stored item there is nothing to fetch, so a toast task is posted
                // instead.
                if (handler != null)
                    handler.post(new ShowToastTask(this));
            }
        }
    }

    /**
     * Clears the pending task and item straight away, then on the main thread replaces progress
     * dialog 3 with info dialog 2. The scroll offset is reset to 0 so a new track's info opens at
     * the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            setTrackInfo(audioItem, stats);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(audioItem.url);
                        }
                    }
            );
        }
    }

    /**
     * Fills the dialog fields. With real stats, the stream title goes under the track title after
     * a blank line, so "Song" with stream title "Live" becomes "Song", an empty line, then "Live".
     * The stats text lists status, listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are left empty so their sections are hidden.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats stats)
    {
        String shoutcast;
        // Comparing by reference against ListenerStats.empty() relies on that call returning one
        // shared object.
        if ((stats != null) && (stats != ListenerStats.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (stats.getStreamTitle().length() > 0) ? audioItem.title + newline + newline + stats.getStreamTitle() : audioItem.title;
            shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The share item is promoted to an always-visible icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set, and an animation asked for earlier
     * starts now that the item exists. The base overload receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes. handled is never
     * set here, so the base class always prepares the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int id;
        boolean handled = false;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        if (!handled)
            handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * The shuffle entries do not set handled, so the base class also sees them after the mode
     * changes. The repeat entries act, and count as handled, only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()){
            // The list position is saved first because expansion replaces the playlist and
            // refreshList restores the position from the saved value.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Builds share text from the service's now-playing text, adding the URL for remote
            // items. Without a service track, it describes this playlist's current item. If both
            // give nothing, it falls back to the station name.
            case R.id.share: {
                String extraText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        extraText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (extraText.length() > 0)
                                extraText += " ";
                            extraText += audioItem.url;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        extraText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (extraText.length() == 0)
                    extraText = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, and appends the URL for remote items. For example, title "Song", artist
     * "Ann" and year "1999" give "Song (Ann, 1999)". With no title, the URL alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem)
    {
        String buf = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                buf = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                if ((showArtist) || (showAlbum) || (showYear)) {
                    buf += " (";
                    if (showArtist) {
                        buf += artist;
                        if (showAlbum)
                            buf += ", " + album;
                        if (showYear)
                            buf += ", " + year;
                    } else if (showAlbum) {
                        buf += album;
                        if (showYear)
                            buf += ", " + year;
                    } else if (showYear)
                        buf += year;
                    buf += ")";
                }
                if (audioItem.isRemote()) {
                    if (buf.length() > 0)
                        buf += " ";
                    buf += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if ((uri != null) && (uri.length() > 0))
                    buf = audioItem.url;
            }
        }

        return getString(R.string.listening_to, buf);
    }

    /**
     * Second permission step, reached once system-settings writing is allowed. Without storage
     * permission, it shows a rationale dialog or asks directly, using the action code 1, 2 or 3 as
     * the request code so onRequestPermissionsResult can map the answer back. With permission
     * granted, it sets the sound at once.
     */
    private void setSoundWithPermission(int requestCode, int itemPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog callback runs later, so it reads the parked
                                        // pendingRequestCode rather than the method's parameter.
                                        ActivityCompat.requestPermissions(Audio493526.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Action codes map to the sound types used by setRingtone and getSoundTypeName: 1 to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM (which is 4, not 3).
            switch (requestCode) {
                case 1:
                    setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the action codes passed on by setSoundWithPermission. The parked
     * position is used only when permission was granted, and the pending fields are cleared on
     * every path, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The permission is checked again
     * with canWriteSettings instead of using resultCode, and the flow goes on to the storage step
     * only when both pending values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemPosition != -1))
                    setSoundWithPermission(pendingRequestCode, pendingItemPosition);
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and for TYPE_RINGTONE a phone radio. Each failure shows a toast and stops. The work
     * itself goes to SetRingtoneService along with the playlist folder.
     */
    private void setRingtone(int itemPosition, int ringtoneType)
    {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemPosition))
                    audioItem = playlist.getItem(itemPosition);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * First permission step. It parks the action and position, then asks for confirmation before
     * opening the system screen that lets this package write settings; the answer comes back to
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition)
    {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivalio.lovebird.ngetik.ngekek.offline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                }
        );
    }

    /**
     * A single Toast is reused, so quick mode changes replace the visible text instead of stacking
     * up toasts.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,  DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so this is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
     */
    private static boolean hasExternalStorage()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Assumes a phone when no TelephonyManager is available. It is false only when the phone type
     * is PHONE_TYPE_NONE, which hides and blocks the ringtone option.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Needs a bound cache service to resolve the cache path. A null or empty name returns false
     * before any file is checked.
     */
    private boolean isFileCached(String filename)
    {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCachedFilePath(filename)).exists();
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int mode)
    {
        String type = "";
        switch (mode) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mode);
        }
        return type;
    }

    /**
     * Evaluates to "audio_event": the lowercased activity type plus a fixed suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * When the refresh item does not exist yet, this only records the request, and
     * onCreateOptionsMenu starts the animation later. Expanding the item's action view is what
     * shows the progress.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Clears the pending flag even with no item, so an animation asked for before the menu was
     * built is not started later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The views are looked up lazily and cached. onStop and playTrack null some of these caches,
     * forcing a fresh lookup.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is what gets saved across recreation and compared with no_track, so every title
     * change goes through here.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * -1 means the primary colour should come from the toolbar theme; any other value is used as
     * given. The secondary colour is the theme's secondary text colour worked out against the
     * primary, or equal to the primary when the theme attribute does not resolve. Transport
     * controls and times take the primary colour, and the shuffle and repeat indicators take the
     * secondary one.
     */
    private void applyThemeColors(int themePrimaryColor)
    {
        if (themePrimaryColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themePrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                primaryColor = themePrimaryColor;
            }
        } else
            primaryColor = themePrimaryColor;
        int themeSecondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeSecondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
        }
        secondaryColor = themeSecondaryColor;
        // update the views
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * A body colour of exactly 0xFFFFFFFF leaves the control bar background unchanged. The title
     * colour then becomes the new primary colour for all controls.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor)
    {
        if (bodyColor != 0xFFFFFFFF) {
            toolbarColor = bodyColor;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null)
                llayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The manager reads the playlist from its static current slot, so setCurrentPlaylist must run
     * before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.action.SAVE", null, this, Audio493526_PlaylistManager.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME", "Audio493526_playlist.json");
        Audio493526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.action.LOAD", null, this, Audio493526_PlaylistManager.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME", "Audio493526_playlist.json");
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when a service is bound and its playlist is the same as this screen's. Most UI
     * updates use this check so that playback of another list does not change this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isSame = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist()))
                isSame = true;
        }
        return isSame;
    }

    // hands the newly loaded playlist to the service, keeping the service's current track if the tracks match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service playlist does not match the activity's and is not the same as
                // the new one, the service is playing something else and is left alone. Otherwise
                // the service's current track is carried over: its own index is kept if it still
                // points at the playing item, or the item is looked up in the new playlist by
                // identity and then by URL.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                        return;
                    int index = audioPlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.url);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied onto the new playlist before the swap, so the list
                // rows show the same playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast while the service is playing a different playlist. STATE values must
     * name a PlaybackState constant exactly, since Enum.valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    // Preparing shows the new title and resets progress to 0:00. Stopped clears
                    // progress and the title. Playing rebuilds the whole panel through
                    // updatePlaybackUi. Paused starts blinking the current-time label. The list is
                    // redrawn afterwards so row states follow.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While playback is stopped, any other text is
                // blanked instead, unless the title currently shows no_track.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {              // playback is stopped
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace the playlist, apply the saved modes, sync the service,
     * redraw, and retint the indicators. LOADED also saves the playlist back and may restart the
     * pause blink. EXPANDED stops the spinner. NOT_LOADED starts an expansion from resources.
     * Among errors, only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is worked out against the old playlist before it is replaced. It turns
                // true only inside the null check, which is why audioService can be dereferenced
                // later when playing is true.
                boolean playing = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))
                        playing = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio493526_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))
                        playing = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio493526_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Binds with the START action and player type 0, registers each receiver once, and treats a
     * null receiver field as "not registered". updatePlaybackUi runs before the connection
     * arrives, so the panel first shows the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindingStarted blocks a second bind while the first connection is still pending.
        if ((!serviceBound) && (!bindingStarted)) {
            bindingStarted = true;
            Intent audioIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * task, unbinds, and unregisters the receivers. Nulling the receiver fields lets the next
     * onStart register them again. The seek bar and title caches are dropped, and with seekBar
     * null the progressUpdater chain stops rescheduling itself.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio493526_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Gets the service from the binder's reference; if that returns null, the later null
        // checks skip the rest. A service with no playlist or an empty one receives this playlist.
        // If the service already holds the same playlist, the activity and adapter adopt the
        // service's instance so both share one cursor and state. A pending autoplay index or
        // startPlayback is then acted on once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to an AudioService and can interact with it
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Switches the service to its shared cache file and then loads this screen's own cache
        // file in the background.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to an AudioCacheService and can interact with it
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCacheInBackground("Audio493526_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // audioCacheService is kept, so later calls can still reach the disconnected service
            // object.
            audioCacheHandle = null;
        }
    };

    /**
     * Moves the cursor, then plays only when the adapter has an item at that index and a service
     * is bound. The TRACK_INDEX extra picks the track. When not yet bound, the same intent is used
     * to bind, and onServiceConnected then refreshes the UI. Otherwise the UI is refreshed here.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(index);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids are action codes and item ids are positions, the pair that onContextItemSelected
     * decodes. The info entry needs a non-null item, and the ringtone entry needs a phone radio.
     * Invalid positions produce an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneMenuEnabled) && (hasPhoneService()))
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio493526_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Brings cache records in line with the files on disk and with playback. It runs on a
     * background thread and reads the activity's fields directly. The activity field must be set
     * before execute, and the task returns whether it changed any record.
     */
    final class SyncTask extends AsyncTask
    {
        Audio493526 activity;

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            boolean syncing = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                // Without a service, only file state counts. A pinned item whose file is gone, or
                // whose cache is disabled, is unpinned. An unpinned DOWNLOADED item is pinned if
                // its file exists and otherwise reset to NONE.
                if (activity.audioService == null) {
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(item.filename);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        syncing = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cacheEnabled && activity.isFileCached(item.filename);
                                        if (fileExists)
                                            activity.audioCacheService.setItemPinned(uri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        syncing = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With a service, the current item is compared only when the service is
                    // playing this playlist; otherwise AudioItem.empty() is used as the comparison
                    // target.
                    boolean isPlaylistCurrent = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    AudioItem playlistCurrentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(playlistCurrentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if ((!cacheEnabled) || (!activity.isFileCached(item.filename))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        syncing = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (cacheEnabled && activity.isFileCached(item.filename));
                                        if (fileExists)
                                            activity.audioCacheService.setItemPinned(uri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        syncing = true;
                                    }
                                }
                                // state is read from the CacheItem fetched before the pin and
                                // status updates above.
                                CacheItem.CacheState status = item.state;
                                // QUEUED items start downloading when auto-download is on. PLAYING
                                // or STREAMING records that are not this playlist's current track
                                // become STOPPED, so only one row shows as playing.
                                if ((autoDownloadEnabled) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                                        activity.audioCacheService.downloadDefault(audioItem.url);
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaylistCurrent) || (!isCurrent)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncing = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if ((isPlaylistCurrent) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    syncing = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    syncing = true;
                                }
                            }
                        }
                    }
                }
            }
            return syncing;
        }

        @Override
        protected final void onPostExecute(Object arg)
        {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean syncing = (Boolean) arg;
            if ((!isCancelled()) && (syncing)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Needs both the blinker and the cached label. The label is made visible again because the
     * blinker may have left it INVISIBLE.
     */
    private void stopTitleBlink()
    {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a bare playlist with the current modes and fixed key, and puts it in the manager's
     * static slot before starting EXPAND with the resource array ids and a request to save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493526_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio493526/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio493526_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493526_track_files);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493526_track_titles);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493526_track_descriptions);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493526_track_types);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME", "Audio493526_playlist.json");
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null input gives false.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = false;
        if ((html != null) && (!html.equals(lastBadHtml))) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * position. Autoplay and startPlayback start playback only when the service is stopped, or
     * paused on a different playlist, so current playback is not cut off. Both requests are
     * consumed here whether or not they lead to playback.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493526));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame)))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                } else {
                    if (startPlayback) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame)))
                            playTrack(0);
                    } else
                        return;
                }
                startPlayback = false;
            }
        }
    }

    /**
     * The stored preference wins. Because loadShufflePref uses SEQUENTIAL as its default, it
     * returns null only when no preferences object is available, and only then are the playlist,
     * the service and finally SEQUENTIAL consulted.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preference first (default OFF), then playlist, then service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The modes live in this named preferences file, while the list position and track use
     * getPreferences, which is scoped to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivalio.lovebird.ngetik.ngekek.offline.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            // The stored name must match a RepeatMode constant exactly, or valueOf throws.
            String value = prefs.getString(key, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String value = prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first completely visible row, so a partly hidden top row is skipped.
            // NO_POSITION, as with an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. Controls are live only while the service plays
     * this playlist: the maximum comes from the duration, a position of -1 shows 0:00, and while
     * playing progressUpdater is scheduled every 1000 ms. In any other case everything resets to
     * the no_track state.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no status, or the
                    // no_track text, so a message already shown is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTimeText(TimeFormat.format(total));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek. Programmatic setProgress calls from the
                                // updaters also fire this callback and must not seek.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist())
                                            audioService.seekTo(progress);
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = ((isPlaying) && (isPlayingCurrentPlaylist()));
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reschedules itself each second while the service plays, and the chain ends once playback
     * stops or seekBar is nulled in onStop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormat.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };

    /**
     * Each tick flips the current-time label between visible and invisible. The Paused state
     * starts it, and stopTitleBlink stops it and makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );
}
