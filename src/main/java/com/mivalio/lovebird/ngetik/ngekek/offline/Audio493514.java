/*
 * Runs a screen that plays an audio playlist. It builds the playlist from resource arrays, or gets
 * it from Audio493514_PlaylistManager, and shows it in a RecyclerView through PlaylistAdapter.
 * Playback goes through a bound AudioService that receives play, pause, stop, previous and next
 * intents. Playlist load, expand and save results come back as local broadcasts to
 * PlaylistManagerReceiver, and AudioServiceReceiver turns playback broadcasts into seek bar, time,
 * title and button updates. The per-track context menu can set ringtones through
 * SetRingtoneService after settings and storage permission checks, share text, open a track info
 * dialog filled by background tasks, or drive AudioCacheService downloads. Shuffle and repeat
 * modes live in shared preferences and are copied to both the local and the service playlist. The
 * service binding and all receivers are made in onStart and released in onStop.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Activity that implements an audio player using instances of
 * {@link AudioService} and {@link AudioCacheService}.
 */
public class Audio493514 extends AndromoActivity
                                implements View.OnClickListener,
                                           PlaylistAdapter.ItemClickListener,
                                           PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids of the two managed dialogs. showDialog passes them to onCreateDialog, which builds each
     * dialog once, and to onPrepareDialog, which runs on every show.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system "modify settings" screen started by
     * requestWriteSettingsPermission and matched in onActivityResult. It differs from the codes 1
     * to 3 that setRingtoneWithPermission passes to requestPermissions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;

    /**
     * One checker shared by all instances of the activity. isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady only when the swatch color is not -1, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Text currently shown as the track title.
     */
    private String statusText;

    /**
     * Reference to the AudioService instance.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered with broadcastManager. onStart registers
     * it only if null, and onStop unregisters it and nulls it, so a second onStart cannot register
     * a duplicate.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Flipped by cacheConnection when the cache service connects or disconnects.
     */
    private boolean cacheBound;

    /**
     * Reference to the AudioCacheService instance.
     */
    private AudioCacheService cacheService;

    /**
     * Like audioReceiver, each of these two receivers is non-null only between its registration in
     * onStart and its removal in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background task that reconciles cache states with the playlist. onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View inflated for the TRACK_INFO dialog. onPrepareDialog fills its text fields, and
     * onSaveInstanceState reads its scroll offset before the activity is recreated.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog. Each is set just before showDialog(TRACK_INFO), read by
     * onPrepareDialog, and saved to and restored from the instance bundle so an open dialog
     * survives recreation. A null or empty value hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being loaded.
     */
    AudioItem pendingItem;

    /**
     * Background task currently loading track info or stream stats. It is cleared when the task
     * reports back, and cancelled if the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Compared by hasNewHtml to decide whether stream stats must be fetched again. It is saved
     * under "LastBad7Html". Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastHtml;

    /**
     * True when the track resources need expanding by the playlist manager rather than building in
     * place. It decides whether onStop saves the playlist and whether onRestart reloads it, and it
     * is kept across recreation in the bundle.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both the playlist and the service are available, and the
     * flag is then cleared so it happens once. autoPlayTrack takes precedence.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show a spinning refresh. It is null
     * before the options menu exists or when the refresh item was removed from it.
     */
    private MenuItem refreshItem;

    /**
     * Remembers that a refresh animation was asked for before refreshItem existed.
     * onCreateOptionsMenu replays the request once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. It is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and it decides in onCreate whether a cached playlist may be reused.
     */
    boolean showingTrackInfo;

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheHandle.CacheStatusCallback serviceHelper;

    /**
     * These view references are looked up lazily, since each setter calls findViewById when the
     * field is null. onStop nulls titleView and seekBar so they are found again after the activity
     * restarts.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The station named in the share text.
     * -1 = not read yet; onCreate takes {@link AppUtils#getDefaultPlayerType(android.content.Context)}.
     */
    int stationId = -1;

    /**
     * pendingPermission holds the ringtone kind waiting for a permission: 1 ringtone, 2
     * notification, 3 alarm, or -1 for none. It doubles as the requestPermissions request code, so
     * onRequestPermissionsResult can tell which kind to set. pendingTrackPosition is the playlist
     * index of that request, and both go back to -1 when the flow ends.
     */
    private int pendingPermission = -1;
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Single Toast that is reused, so a new message replaces the text on screen rather than
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Starting values are replaced by applyToolbarColors. primaryColor tints the transport
     * buttons, times and title, and accentColor tints the shuffle and repeat indicators when those
     * modes are off.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * audioBound is true only between onServiceConnected and either disconnection or unbinding in
     * onStop. bindRequested stops onStart from binding a second time while a bind is still
     * pending.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;

    /**
     * Flags that decide which entries onCreateItemContextMenu offers and which ones
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // True to show "Share" menu item as an action item in Toolbar.
    private boolean shareAsAction = true;

    /**
     * Visibility the next blink tick will apply to the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * Background callbacks use it to reach the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * If set to value > -1, will start playing that track when playlist content
     * is ready. Supported by intent key "AutoPlayTrack". Set to -1 if nothing
     * to select. This overrides {@link #autoPlayFirst} if set.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. Connecting triggers the first playlist handshake and any pending
     * auto-play, because neither can run until the service reference exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through a reference held by the binder. Later null checks on
            // audioService cover the case where that reference yields null.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Redraws the seek bar, times, title and buttons for the newly connected service
            // before the playlist handshake below.
            refreshPlaybackUi();
            // If the service is paused on this same playlist, the current time label starts
            // blinking, just as a Paused broadcast would make it.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Playlist handshake. A non-empty service playlist that isSameAs the local one
            // replaces the local instance, so both sides share one object and the adapter shows
            // the service's state. A null or empty service playlist receives the local one. A
            // non-empty service playlist that differs is left alone, and so is the local one.
            if (playlist != null && audioService != null) {
                // Use the service's playlist if it matches, else send the
                // current playlist to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePending(false);
                }
                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared after one use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn from the saved modes, which may differ from what the layout
            // showed before the service connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service first switches to the shared cache file, then loads this
            // activity's own cache file in the background.
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCacheInBackground("Audio493514_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping serviceHelper on disconnect leaves no callback pointing into a service that
            // is gone.
            cacheBound = false;
            serviceHelper = null;
        }
    };

    /**
     * Toggles visibility of the TextView that displays the current playing time.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between visible and invisible, so it blinks while the
            // blinker runs. It is started on pause, and stopTitleBlink stops it and forces the
            // label visible. Without the time view nothing changes and blinkVisible stays as it
            // was.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service for its position. A position of -1 means none is available, so the
            // label shows 0:00. The runnable posts itself again one second later only while the
            // service reports it is playing, so the polling chain ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update progress after 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gets the "now playing" message.
     * @param item
     * @return
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts that are non-empty. A remote
        // item then has its URL appended after a space. An item with no title uses just its URL,
        // and a null item gives an empty string. Every result is finally wrapped in the
        // listening_to resource string.
        String artist;
        String album;
        String year;
        String toastText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                toastText = title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Trace: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // Title "Song" with only album "B" gives "Song (B)". Without artist, album or year
                // no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    toastText += " (";
                    if (hasArtist) {
                        toastText += artist;
                        if (hasAlbum) {
                            toastText += ", " + album;
                        }
                        if (hasYear) {
                            toastText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        toastText += album;
                        if (hasYear) {
                            toastText += ", " + year;
                        }
                    } else if (hasYear) {
                        toastText += year;
                    }
                    toastText += ")";
                }
                // For remote items, append the URL.
                if (item.isRemote()) {
                    if (toastText.length() > 0) {
                        toastText += " ";
                    }
                    toastText += item.url;
                }
            } else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    toastText = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, toastText);
    }

    /**
     * Handles the "set ringtone" request, requesting the WRITE_EXTERNAL_STORAGE
     * permission if necessary.
     * @param type The type as an int, with 1 = ringtone, 2 = notifications,
     *             and 3 = alarms.
     * @param position The track position in the playlist
     */
    private void setRingtoneWithPermission(int type, int position) {
        // The type and position are stored first so the dialog and permission callbacks can finish
        // the request later. Each exit path of the flow puts both back to -1.
        pendingPermission = type;
        pendingTrackPosition = position;
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage write permission the request is deferred. If the system says a rationale
        // should be shown, a confirm dialog explains it first; otherwise the permission is
        // requested at once.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted, request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermission, which holds the ringtone kind 1 to 3,
                                        // is used as the request code, so
                                        // onRequestPermissionsResult can map the grant back to the
                                        // right RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio493514.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermission);
                                        // pendingPermission will be reset when callback is invoked.
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so a later permission result cannot set a ringtone by
                                        // accident.
                                        pendingPermission = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermission = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // pendingPermission will be reset when callback is invoked.
            }
        } else {
            // With permission already granted, the kind is mapped straight to a RingtoneManager
            // type: 1 ringtone, 2 notification, 3 alarm. Any other value does nothing.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermission = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Helper method to start {@link Audio493514_PlaylistManager} to load the playlist.
     * @param maxAgeMillis
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist JSON, passing the maximum
        // age in milliseconds. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.action.LOAD",
                null, this, Audio493514_PlaylistManager.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME",
                "Audio493514_playlist.json");
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows track info stored with the playlist item.
     * @param item
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        // Can be called from a stats task callback off the UI thread. The task bookkeeping is
        // cleared at once, and all view and dialog work is posted to the main-thread handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, which makes the next
                    // showDialog(GETTING_TRACK_INFO) build a fresh dialog.
                    removeDialog(GETTING_TRACK_INFO);
                    String shoutcast;
                    // != is a reference comparison in Java, so listener lines are built only for a
                    // stats object that is not the instance ListenerStats.empty() returns here.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String endOfLine = System.getProperty("line.separator");
                        // With a stream title, the dialog title becomes the item title, two line
                        // separators, then the stream title, for example "Radio\n\nLive Set".
                        if (listenerStats.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + endOfLine + endOfLine +
                                    listenerStats.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by line separators: online or offline status, current
                        // and unique listeners, peak listeners, max listeners, and bitrate. A
                        // nonzero online value counts as online.
                        shoutcast = getString(listenerStats.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + endOfLine +
                                getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners,
                                        listenerStats.uniqueListeners) + endOfLine +
                                getString(R.string.metadata_peak_listeners,
                                        listenerStats.peakListeners) + endOfLine +
                                getString(R.string.metadata_max_listeners,
                                        listenerStats.maxListeners) + endOfLine +
                                getString(R.string.metadata_bitrate,
                                        listenerStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live streams have no per-track artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the mode of the Shuffle indicator.
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon tinted with the accent color. SHUFFLE keeps the
        // current icon and tints it with the primary color. Any other mode resets the icon and
        // accent tint and returns early. Nothing happens if the layout has no shuffle indicator.
        int tint;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentColor;
                    break;
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode to Off or On, and updates preferences and shuffle
     * indicators. Also shuffles the playlist if necessary.
     * @param shuffleMode the Playlist.ShuffleMode to be set
     * @param toastText text for toast that confirms action - if blank then no
     *                  toast is shown
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local list is reordered at once when shuffle is turned on, and turning shuffle off
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list gets the same mode. It is shuffled only when its order differs from
        // the local list, so a list already in the local order is not shuffled a second time. With
        // no local playlist the service list is always shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's list unless it is the same as this one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The name() string written here is what loadSavedShuffleMode reads back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Commit for immediate response
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode of the Repeat indicator.
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon with the accent tint. ONE_TRACK shows the repeat-one icon with
        // the primary tint. For ALL_TRACKS the theme-color filter set inside the case is replaced
        // by the primary-color filter applied after the switch. Any other value resets to the
        // accent style and returns.
        int tint;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode.
     * @param repeatMode the new repeat mode
     * @param toastText text for toast that confirms action - if blank then no
     *                  toast is shown
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The new mode goes to the service, the local playlist, the indicator and the preferences
        // under "REPEAT_MODE", so getRepeatMode returns it on the next call.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // Commit for immediate response
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a dialog asking user to confirm an action.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons. Callers tell OK from Cancel by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or an outside tap goes to the cancel listener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Updates the state of the Play and Pause buttons based on whether
     * the player is actively playing.
     * @param actuallyPlaying
     */
    private void updatePlayPauseButtons(boolean actuallyPlaying) {
        // Playing shows only when the service plays and its playlist is this one. Exactly one of
        // Play and Pause ends up visible when both buttons exist.
        boolean showAsPlaying = actuallyPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hide Play if playing, otherwise show it.
            if (showAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Show Pause if playing, otherwise hide it.
            if (showAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tells whether a cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is absent or the name is null or empty. Otherwise the file
        // at the cache service's path for that name must exist on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Tells whether the given URL differs from the last loaded one.
     */
    private boolean hasNewHtml(String url) {
        // A null URL counts as not new. Any other URL is new unless it equals lastHtml.
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Asks the user to allow modifying system settings (API level 23 or above).
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // Android M and later need an explicit user grant to change system settings. The pending
        // request is stored so onActivityResult can continue it once the user returns from the
        // settings screen.
        pendingPermission = type;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that grants WRITE_SETTINGS for this
                                // package only. The "package:" URI selects the app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Audio493514.this.getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                // pendingPermission will be reset when callback is invoked.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track and playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded list to the service while keeping the service's current track and
        // playback state on it. In the receivers the field playlist already refers to newPlaylist
        // when this runs. If the service has no playlist, the new list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the local one and is not the same playlist
                // as the new list, the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is used unless it is -1 or points at a
                    // different item than the service is playing. In that case the playing item is
                    // searched in the new list, first by item, then by URL. For example, a playing
                    // item found at position 4 of the new list makes 4 current there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps the new list showing the same playing, paused
                // or stopped state as the list it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a Toast message.
     * @param message
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors to match the toolbar theme.
     * @param toolbarColor
     */
    private void applyToolbarColors(int toolbarColor) {
        // A color of -1 means no swatch is known yet, so the primary color comes from the toolbar
        // theme attribute. If that attribute is missing, primaryColor keeps its previous value.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        // The accent defaults to the primary color. When a toolbar theme exists, it becomes that
        // theme's secondary text color, computed against the primary color.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Starts ringtone service. This method should only be called if the
     * WRITE_EXTERNAL_STORAGE and WRITE_SETTINGS permissions have already been
     * granted.
     *
     * @param type an int indicating the ringtone definition to be handled by
     * code that sets the ringtone, taken from
     * {@link android.media.RingtoneManager}.
     */
    private void setRingtone(int position, int type) {
        // Checks run in this order, each failure giving its own long toast: external storage
        // mounted, a playlist exists, the position is valid, the item is not a live stream, and
        // for ringtones the device has a phone.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type. Its result comes back as RINGTONE_SET or ERROR
                    // broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the label for Total time.
     * @param totalTime String representation of the track time
     */
    private void setTotalTime(final String totalTime) {
        // Looks the view up lazily and ignores the call quietly if the layout has no total time
        // view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Handles request to switch to a different track.
     *
     * @param position The absolute track index of the track in the playlist
     */
    private void playTrack(final int position) {
        // The current index is set before the service gets the list, so the service starts from
        // the requested track. The item is taken from the adapter, and nothing is sent without an
        // item and a service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePending(false);
            // A play intent carries the track index. titleView is nulled so the next title update
            // finds the view again.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            titleView = null;
            // If not yet bound, the same intent is used to bind. The return skips the UI refresh,
            // because onServiceConnected performs it when the binding completes.
            if (!audioBound) {
                // Bind to Audio Service
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Writes the label for current time.
     * @param curTime String representation of the track time
     */
    private void setCurrentTime(final String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private static String getEventName() {
        // Lower-cases the word and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the string name representing the ringtone type.
     * @param type the ringtone type as an int, one of RingtoneManager.TYPE_*
     * @return
     */
    private String getRingtoneTypeName(int type) {
        // Accepts only the three RingtoneManager types used in this class. Any other value throws
        // IllegalArgumentException rather than returning a wrong label.
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Sets the track title.
     * @param title
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing. refreshPlaybackUi, the receivers and
        // onSaveInstanceState rely on it as the title currently shown.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks {@link Audio493514_PlaylistManager} to expand the playlist.
     */
    private void expandPlaylist() {
        // Builds a playlist skeleton with the current modes and this class as owner, and hands it
        // to the manager through a static setter before the service starts. The intent carries the
        // four resource array ids and asks for a save after expanding. The answer is a
        // PLAYLIST_EXPANDED or ERROR broadcast, either of which stops the refresh animation
        // started here.
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio493514_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio493514/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493514_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493514_track_files);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493514_track_titles);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493514_track_descriptions);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493514_track_types);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME",
                "Audio493514_playlist.json");
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sets or updates the list adapter and starts auto play if requested.
     */
    private void refreshList() {
        // The adapter is created on the first call and only given the new playlist afterwards.
        // After that the saved scroll position is restored, then any auto-play request is applied.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio493514));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list. Example: paused on this same list,
                // nothing starts; stopped on any list, the requested track starts.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is consumed even when no playback started, so it
                // cannot fire later unexpectedly.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Gets preferences for this activity.
     * @return a {@link android.content.SharedPreferences} instance or
     *         <strong>null</strong> if none found
     */
    private SharedPreferences getPrefs() {
        // File shared by the shuffle and repeat mode settings. It is separate from the
        // activity-private file used for the list position.
        return getSharedPreferences("com.mivalio.lovebird.ngetik.ngekek.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the <code>Playlist.RepeatMode</code>, from preferences if available,
     * else from the playlist or the audio service.
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
        // When preferences exist, the saved value wins, and OFF is the default when nothing was
        // stored. The fallbacks to the playlist, the service and finally OFF apply only when
        // getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            // Preferences unavailable, so get from audio service or playlist.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the <code>Playlist.ShuffleMode</code>, from preferences if available,
     * else from the playlist or the audio service.
     * @return
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference with SEQUENTIAL as default, then the
        // playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            // Preferences unavailable, so get from audio service or playlist.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Gets the saved repeat mode.
     * @return
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored string goes back through valueOf, so it must be an exact constant name, as
        // setRepeatMode writes it. Any other string makes valueOf throw IllegalArgumentException.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Gets the saved shuffle mode.
     * @return
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // Reads "PLAYLIST_MODE" as written by setShuffleMode. As with the repeat mode, a string
        // that is not a constant name would make valueOf throw.
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // Reads the activity-private preferences and scrolls to the stored first item, defaulting
        // to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the position of the first visible item in the list.
     */
    private void saveListPosition() {
        // Stores the first completely visible row. NO_POSITION, returned when no row is fully
        // visible, is saved as 0 so restoreListPosition never scrolls to -1.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // Save the playlist index also.
                        editor.putString("playerState", playlist.playbackState.name());
                        // The playlist's playback state name and current index are written with
                        // the list position in the same commit.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a service, a local playlist, and a service playlist that isSameAs it. Every
     * UI update tied to playback is guarded by this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks that the app has permission to modify system settings.
     *
     * @return true System settings can be modified, false Cannot modify
     * system settings
     */
    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the method returns
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Tells whether the device has a phone service.
     */
    private boolean isPhoneService() {
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports no
        // phone, which hides and blocks the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Helper method to check if an SD card is mounted.
     *
     * @return
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts refresh icon animation - must be called on the UI thread.
     */
    private void startRefreshAnimation() {
        // Without the menu item yet, the request is recorded in progressWhenReady and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops refresh icon animation - must be called on the UI thread.
     */
    private void stopRefreshAnimation() {
        // Clears the pending flag even when no menu item exists, so a later menu creation does not
        // start an animation that was already stopped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons to match the player.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop nulls it. The active path
        // needs a service that plays this playlist. Otherwise the controls are reset to a
        // disabled, empty state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text is
                    // set, or the placeholder no_track is showing, so an error message or custom
                    // title is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentPositionStr;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionStr = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentPositionStr = "0:00";
                    }
                    setCurrentTime(currentPositionStr);
                    int dur = audioService.getDuration();
                    setTotalTime(dur != -1 ? TimeFormat.format(dur) : "0:00");
                    // Starts the once-a-second progressUpdater chain only while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        // Update progress after 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it still plays this playlist. The time
                // label follows the thumb either way. Programmatic progress changes pass fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Disable player
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Redraws the rows so any playing or paused marker from a previous list is cleared.
            // recyclerView is assumed set, as onCreate does.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks {@link Audio493514_PlaylistManager} to save the current playlist.
     */
    private void savePlaylist() {
        // The playlist is handed to the manager through a static setter before the save intent
        // starts. The manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.action.SAVE",
                null, this, Audio493514_PlaylistManager.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME",
                "Audio493514_playlist.json");
        Audio493514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the current time "blink" animation.
     */
    private void stopTitleBlink() {
        // Needs both the blinker and the time view. The label is forced visible so blinking never
        // stops it halfway while hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the current time label.
     */
    private void resetSeekBar() {
        // Used when playback stops. It also works before refreshPlaybackUi has cached the seek
        // bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Plays the track that was tapped in the list.
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id is the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the pair.
        // Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone service, matching the check setRingtone makes.
            if (ringtoneEnabled && isPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with this activity and the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system settings page that grants the
     * WRITE_SETTINGS permission.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user comes back from the settings screen, a granted WRITE_SETTINGS lets the
        // stored request go on to the storage permission step. A refusal drops the request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingPermission, pendingTrackPosition);
                }
            } else {
                // User denied this permission, don't re-request it.
                pendingPermission = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local list to the service and starts at its current index, or 0 with
            // no playlist, using player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the rows redraw, so the choice applies the next
                // time Play is pressed.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, using the saved mode as the
                // current state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Switch to Shuffle mode.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a confirming toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action. An id of -1 is not a
        // track entry and is passed to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Ringtone
                        if (ringtoneEnabled) {
                            // Ringtone kinds need two grants. When settings can already be
                            // written, the storage permission step runs directly; otherwise the
                            // settings screen is requested first, and onActivityResult continues
                            // the chain.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;

                    case 2:
                        // Notification
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;

                    case 3:
                        // Alarm
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;

                    case 4:
                        // Share
                        if (shareEnabled) {
                            // Shares the track's now-playing text as plain text. An empty text
                            // falls back to listening_to with the station name.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem itemToShare = playlist.getItem(position);
                                if (itemToShare != null) {
                                    String toastText = getNowPlayingText(itemToShare);
                                    String shareText = toastText.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getStationName(this, stationId))
                                            : toastText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Download-then-play. A PLAY PendingIntent for AudioService carries the track
                    // index, playlist id, manager action prefix, title, and a PendingIntent that
                    // reloads the playlist. The cache download fires it once the file is cached.
                    case 11:
                        // Download and play once cached.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). PendingIntents that differ only in extras
                                // count as equal, so a shared code would reuse an earlier one.
                                int requestCode = RequestCodes.next();
                                String itemTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX",
                                        position);
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio493514_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TITLE",
                                            itemTitle);
                                }
                                Intent loadIntent = Audio493514_PlaylistManager.createLoadIntent(this,
                                        "Audio493514_playlist.json");
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // With a bound cache service the download is requested
                                    // directly. Otherwise a DOWNLOAD intent carrying the same
                                    // autoplay PendingIntent starts the service.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // Download to cache.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Download only. Live streams and items not marked downloadable are
                            // skipped, and the unbound case falls back to a DOWNLOAD intent with
                            // autoplay off.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.downloadDefault(audioItem.url);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Cancel Download action.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;

                    // Both plain Play actions go through playTrack, which also binds the service
                    // if needed.
                    case 14:
                    case 15:
                        // Play.
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and Stop act only when the service plays this list and the chosen row
                    // is its current track, so a menu on another row cannot stop unrelated
                    // playback.
                    case 16:
                        // Pause the item if it is the one playing.
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(position)) {
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        // Stop the item if it is the one playing.
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(position)) {
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;

                    // Resetting progress seeks the service to 0 when the row is the playing track.
                    // The cache service's saved progress for that URL goes to 0 in both cases.
                    // Rows redraw only if something changed.
                    case 18:
                        // Reset progress to 0; if the item is playing, seek to
                        // the start as well.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentTrack(position)) {
                                audioService.startIndex = 0;
                                audioService.setResumePending(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUrl(position), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached file directly through the bound service, or through a
                    // DELETE intent when it is not bound.
                    case 19:
                        // "Delete from Cache" action.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI",
                                            audioItem.url);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCacheItem(audioItem.url);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track Info
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    pendingItem = infoItem;
                    showDialog(GETTING_TRACK_INFO);
                }
            }
            // Every track action reports the event as handled, including those whose preconditions
            // failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before any receiver registration, which onStart performs with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493514_activity_title);
        // The music controls are inflated from a ViewStub with View.NO_ID, so the inflated view
        // keeps its own id. If no view comes back, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler. Later code calls recyclerView.getAdapter() without
        // checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id of -1 means not read yet, so it takes the app's default player type. The id
        // is only used for the share fallback text.
        if (stationId == -1) {
            stationId = AppUtils.getDefaultPlayerType(this);
        }

        // Restores the dialog and refresh state saved by onSaveInstanceState. A restored
        // pendingItem counts as showing track info, because its progress dialog is being
        // recreated.
        boolean lastShowingTrackInfo;
        if (savedInstanceState != null) {
            lastShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = lastShowingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                lastShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            lastShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" in the launching intent selects a track to start once the playlist
            // and the service are ready. A missing extra gives -1, meaning none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // Start loading playlist and expand if needed.
        if (!Audio493514_PlaylistManager.isLoading(this)) {
            // If the manager is not already loading, an expandable playlist is loaded by the
            // manager, while a fixed one is built in place from the four resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio493514_track_types, R.array.Audio493514_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Trace: on a fresh launch neither flag is set, so the max age is 86400000 ms,
                // which is 24 hours. When the activity is recreated with track info open, the age
                // is 0.
                loadPlaylist(!showingTrackInfo && !lastShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio493514/playlist_0";
                expander = expander.withResources(this,
                        R.array.Audio493514_track_files,
                        R.array.Audio493514_track_titles,
                        R.array.Audio493514_track_descriptions,
                        R.array.Audio493514_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, only a fresh start recomputes expandability,
            // since the bundle already restored it. A running expansion restarts the refresh
            // animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio493514_track_types, R.array.Audio493514_track_files);
            }
            if (Audio493514_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once per id. removeDialog discards a built dialog so the next show builds it
        // again, and onPrepareDialog runs on every show.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO:
                // The track info layout is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields. OK and cancel both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and forgets the item,
                // so a late result does not open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either forced into the toolbar with its own icon or removed from the menu.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument menu hook with this inflater and menu and false as
        // its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info task and drops the service reference, so nothing holds the
        // service after the activity ends.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so the list can return to it after the expanded
            // playlist replaces the adapter's data.
            case R.id.refresh:
                // Replace currently-loaded playlist with updated tracks.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String toastText = "";
                // While the service has a track, the share text is listening_to with its
                // now-playing text. The no_track placeholder is skipped, and a remote item adds
                // its URL. Otherwise the local current item's text is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        toastText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem itemToShare = audioService.getCurrentItem();
                    if (itemToShare != null && itemToShare.isRemote()) {
                        if (toastText.length() > 0) {
                            toastText += " ";
                        }
                        toastText += itemToShare.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toastText = getNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the shared text falls back to listening_to with the
                // station name.
                String shareText = toastText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getStationName(this, stationId))
                        : toastText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // These two shuffle items leave handled false, so super.onOptionsItemSelected also
            // runs for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position and current track are stored every time the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is a heading, a divider line and a text view. All three are shown when the
        // stored value is non-empty and all are hidden otherwise, so empty sections take no space.
        // Every view lookup allows a layout that lacks it.
        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // text is laid out, since scrolling before layout has no height to
                            // scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO) {
            // Starts the loader for the item whose info was asked for. Live streams fetch listener
            // stats, but only when the URL differs from lastHtml; otherwise the dialog opens at
            // once with empty stats.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        TrackInfoCallback statsListener = new TrackInfoCallback() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        ShoutcastStatsTask statsTask = new ShoutcastStatsTask(statsListener);
                        infoTask = statsTask;
                        statsTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingItem = item;
                // The callback can run off the UI thread. It clears the task bookkeeping and posts
                // the dialog swap to the handler. Shoutcast text is emptied, because file metadata
                // has no listener statistics.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album,
                                                  final String artist, final String year) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset items are read through an AssetFileDescriptor; all other items are passed
                // to FileInfoLoader by URL.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try {
                        String assetFileName = item.url;
                        String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder. Trace: folder "music"
                        // with url "a.mp3" opens "music/a.mp3", while a null or empty folder opens
                        // "a.mp3".
                        String assetFilePath = folder != null && !"".equals(folder)
                                ? folder + "/" + assetFileName : assetFileName;
                        assetTask.execute(getAssets().openFd(assetFilePath));
                        return;
                    } catch (IOException e) {
                        // Not found.
                        e.printStackTrace();
                        // A missing asset ends the request by removing the progress dialog, so the
                        // user is not left with a spinner.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoLoader fileTask = new FileInfoLoader(infoListener);
                infoTask = fileTask;
                fileTask.execute(item.url);
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog is removed
            // through a post, not while it is still being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu opens, the shuffle and repeat submenus check the entries that match the
        // saved modes.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the result of the WRITE_EXTERNAL_STORAGE permission request.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind passed to requestPermissions. Only a first grant
        // result of PERMISSION_GRANTED sets the ringtone for the stored position.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Let superclass handle others.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and after codes
        // handed to the superclass.
        pendingPermission = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's saved status decides the action:
        // EXPANDED expands again, SAVED loads the saved file with a 24-hour maximum age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio493514_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining this instance. onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back. The scroll offset is read from the open dialog so
        // the info text reopens where the user left it.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds to AudioService with a START action, but only if neither bound nor already
        // binding. Then it registers the three local receivers once each and redraws the controls.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio493514_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again. The old audioService
        // reference stays until onDestroy.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these views makes the setters look them up again after the activity restarts.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // A real toolbar color also paints the music controls background. Button and text tints
        // are always recomputed from the primary color passed in.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for handling broadcasts from the SetRingtone service.
     */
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
     * Receiver for handling broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED: the decision to send the list to the service is made before the
            // local playlist is replaced, because it compares the service's list with the old
            // local one. Sending is off when there is no service or it holds a different list, and
            // on when it holds none or the same one.
            String action = intent.getAction();
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Send the new list to the service unless the service holds a
                // different playlist.
                boolean sendToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sendToService = false;
                }
                // Retrieve shuffle and repeat settings before replacing the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restored = Audio493514_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    playlist = restored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back through the manager. The paused-blink
                    // check then matches what onServiceConnected does.
                    savePlaylist();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the playlist is built by expanding the
                // resources instead.
                expandPlaylist();
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // PLAYLIST_EXPANDED follows the same steps as a load but does not save, since
                // expandPlaylist asks the manager to save after expanding. It always ends the
                // refresh animation.
                boolean sendToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sendToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restored = Audio493514_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    playlist = restored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Error statuses arrive as enum names. Only ERROR_EXPANDING has handling here,
                // ending the refresh animation started by expandPlaylist.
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

    /**
     * Receiver for handling broadcasts from the AudioCache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for handling broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen's controls never show
            // a different list's playback.
            if (!isPlayingThisPlaylist()) {
                // Don't send UI updates if this is not the list currently playing.
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.STATE");
                // Preparing shows the new title, Pause and a zeroed seek bar. Stopped resets the
                // bar and clears a real title. Playing refreshes everything. Paused shows Play and
                // starts the time label blinking.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // Set seekbar to 0 when playing a new item in the playlist
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar position and progress
                if (seekBar != null) {
                    // A missing position extra reads as 0, which puts the bar and the label at the
                    // start.
                    int position = intent.getIntExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A real text is blanked
                // instead when the service has stopped and a real title is showing.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If playback has stopped, clear the title.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ERROR_MESSAGE");
                // The service's error message replaces the title. A null message leaves the title
                // as it was.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Async task that syncs the cache states of the playlist items with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads. It must be set before the task
         * runs.
         */
        Audio493514 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Reconciles each track's cache entry with the files on disk and the player state. The
            // pinned flag follows whether caching is on and the cached file exists, and the
            // PLAYING, STREAMING and PAUSED states follow the service. The result tells whether
            // any entry changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean enableCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, the empty item is used instead,
                    // so isPlayingItem compares each track against that empty item.
                    AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every iteration so a cancel from onStop ends the
                    // loop at the next track.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistItemUrl = item.url;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.containsItem(playlistItemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistItemUrl);
                                // Unpin items whose cached file is gone; pin downloaded ones.
                                if (cacheItem.pinned) {
                                    // A pinned entry is unpinned when caching is off or its file
                                    // is gone. An unpinned DOWNLOADED entry becomes pinned if its
                                    // file exists, or falls back to NONE otherwise.
                                    if (!(enableCache && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemPinned(playlistItemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemPinned(playlistItemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is downloaded again if the
                                // item allows it. A PLAYING or STREAMING entry that is not the
                                // service's current item is marked STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart the download of a queued item.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isPlayingItem)) {
                                    activity.cacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Change status if the item is currently playing.
                            if (playlistIsPlaying && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(playlistItemUrl, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinning rules apply. Tracks whose entry already
                    // agrees with the disk take continue and leave changed as it was.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistItemUrl = item.url;
                            if (activity.cacheService.containsItem(playlistItemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistItemUrl);
                                if (cacheItem.pinned) {
                                    if (enableCache && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(playlistItemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCache && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemPinned(playlistItemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed to a Boolean and returned to onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object value) {
            Boolean changedState = (Boolean) value;
            // onPostExecute runs on the UI thread. The rows are redrawn only when the task was not
            // cancelled and something changed.
            if (!isCancelled() && changedState && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
