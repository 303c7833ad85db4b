/*
 * Runs a screen that lists audio tracks and drives a separate playback service through a bound
 * connection and action intents, keeping a player bar (seek bar, times, title, play/pause, shuffle
 * and repeat indicators) in step with it. The playlist is either built at once from resource
 * arrays or requested from a playlist manager service that loads, expands or saves it. That result
 * comes back as a local broadcast that swaps in the new playlist, aligns the playback service with
 * it and refreshes the list adapter. onStart binds the service and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so UI updates arrive only while the screen is
 * started. Row context menus encode the action in the menu group id and the row in the item id,
 * leading to track-info dialogs, sharing, caching, playback commands or a permission flow that
 * ends in setting a ringtone, notification or alarm sound.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click listener for the player buttons and its own row-click and
 * row-context-menu listener for the playlist adapter, so every user action on this screen lands in
 * a method of this class.
 */
public class Audio493536 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * The first three keys name entries in the activity's private preferences written by
     * saveListPosition; the remaining keys name entries in the saved instance state bundle that
     * onSaveInstanceState writes and onCreate reads back after a rotation.
     */
    private static final String KEY_LIST_POSITION = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it or starts the matching loader every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist
    private Playlist playlist;
    // Track to start playing once the playlist and service are ready, or -1 if none.
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit autoPlayTrack is set, the first row (index 0) is played once both
     * the playlist and the service are available, and the flag is then cleared so it fires only
     * once.
     */
    private boolean autoPlayPending;
    /**
     * -1 means not yet chosen; onCreate replaces it with the default player type, and it is later
     * passed to AppUtils.getStationName to build fallback share text.
     */
    int stationId = -1;

    // AudioService for playback
    private AudioService audioService;
    private boolean serviceBound = false; // true if bound to audio service
    private boolean bindPending = false; // true if bind pending (prevents double-binding)
    // Ringtone request waiting for a permission
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers the sound type (1 ringtone, 2 notification,
     * 3 alarm, the same numbers as the context-menu groups) and the row while the user is away on
     * a permission screen or dialog; -1 in either field means nothing is pending, and every exit
     * path resets both.
     */
    private int pendingTrackIndex = -1;

    // Colors of the music controls, taken from the toolbar.
    private int swatchColor;
    /**
     * Accent colour goes on the play, pause, previous and next buttons, the title and both time
     * labels; secondaryColor goes on the shuffle and repeat indicators when they are off.
     * applyThemeColors recomputes both from the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int displayRotation = -1;

    /**
     * True when the playlist comes from the playlist manager service (load, expand, save cycle)
     * rather than being built directly from resource arrays in onCreate; onStop and onRestart only
     * save or reload when it is set.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    // Broadcast receivers for audio service and playlist loader
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * each receiver is registered at most once per started period.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Registered and unregistered together with the other receivers in onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The background task currently fetching track information for trackInfoItem; onDestroy and
     * cancelling the progress dialog cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Last stream URL already queried for listener statistics; isNewHtml compares against it so
     * the same live stream is not queried again. It is volatile because the value is read from
     * task callbacks as well as the main thread, and it survives rotation through the bundle.
     */
    volatile String lastHtml;

    // Status text
    private String statusText;
    /**
     * View inflated for the track-info dialog; kept so onPrepareDialog can fill its text fields
     * and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is on screen; set in showTrackInfo and cleared by the
     * dialog's OK button or cancel, and used in onCreate to avoid a fresh playlist load while the
     * dialog is being restored.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll offset of the description text, saved on rotation and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Track information component views
    String trackInfoTitle;
    /**
     * These strings hold the sections of the track-info dialog; an empty or null section hides its
     * heading, divider line and text in onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means a fetch is in progress. It is saved
     * as a parcelable so onCreate can tell that a fetch was running before a rotation.
     */
    AudioItem trackInfoItem;

    // Playlist refresh
    private MenuItem refreshItem;
    /**
     * progressPending means the refresh spinner should be running but the menu item did not exist
     * yet; refreshPending means the refresh item belongs in the options menu at all, which holds
     * only for an expandable playlist.
     */
    private boolean progressPending;
    private boolean refreshPending;

    /**
     * Read from podcast preferences at every onStart.
     */
    private PlaybackMode podcastMode = PlaybackMode.STREAM;

    /**
     * One Toast is reused by showToast so a new message replaces the text already on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    // Cached audio, when available
    private AudioCacheHandle.CacheStatusCallback preloader;
    /**
     * Set only while the cache service connection is up; cache actions use it directly when
     * present and fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    // Player UI elements (cached for quick access).
    private SeekBar seekBar;
    /**
     * View references looked up lazily by their setters and cached here; onStop nulls seekBar and
     * titleView so they are looked up again after the screen restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // True to show ringtone action
    private boolean ringtoneEnabled = true;
    // True to show notification sound action
    private boolean notificationEnabled = true;
    // True to show alarm sound action
    private boolean alarmEnabled = true;
    // True to show share action
    private boolean shareEnabled = true;

    // Show share action in the toolbar.
    private boolean showShareAction = true;

    // Blinking of the current time while paused
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks (showTrackInfo, error tasks) run where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Connection for the playback service; on connect it records the service, redraws the player,
     * reconciles which playlist object the service and the screen share, and runs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() can yield null, which
            // is why the steps below check audioService before using it.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // so the paused state shows the same as when the pause broadcast arrived.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio493536.this.blinkTimer != null) {
                    Audio493536.this.blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If audio service doesn't have a playlist, assign to it.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePending(false);
                } else {
                    // Use the service's playlist if it is the same as this activity's playlist.
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Adopting the service's own object means the current index and playback
                        // state the service changes are the ones this screen and its adapter
                        // display; without it the list would show a separate copy that never
                        // moves.
                        playlist = audioPlaylist;

                        audioService.startIndex = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the generic pending flag;
                // both are cleared after use so reconnecting later does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs last because getShuffleMode and getRepeatMode can fall back to the playlist or
            // the service, which are only settled at this point.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; switchCache is called before loadCacheInBackground so the
     * activity-specific cache file is loaded into the cache that has just been selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCacheInBackground("Audio493536_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            preloader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the time label if it was hidden and hides it if it was shown,
                // then flips the flag, so alternating ticks produce the blink; stopBlink makes the
                // label visible again afterwards.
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
     * Polls the service once a second; it reposts itself only while the service reports playing,
     * so pausing or stopping ends the chain without explicit removal. A position of -1 means the
     * service has none yet and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493536_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether navigating up to a parent screen is possible is decided by the shared checker
        // with the "material" argument.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource rather than
        // being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the lower-cased type name plus a suffix: "Audio" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the player controls and list, restores dialog and refresh state after rotation, then
     * either builds the playlist directly or asks the manager service for it. Playback itself does
     * not start here; the service is bound in onStart and any auto-play waits for the connection
     * or for the loaded playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager instance
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493536_activity_title);

        // The player controls live in a stub so they are inflated only here; if inflation gives no
        // view, the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign listeners for the player buttons (some are cached as fields)
        ImageButton imageButton;

        // Play and pause are cached because updatePlayPauseButtons toggles their visibility on
        // every state change; the other buttons only need a listener once.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Indicators
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Build recycler view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance since only one kind of view used.
        this.recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout manager is kept in a field because saveListPosition and
        // restoreListPosition read and set its scroll position.
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only replaced when still at -1, so a value set earlier in the instance is kept.
        if (stationId == -1) {
            stationId = AppUtils.getDefaultPlayerType(this);
        }

        boolean gettingTrackInfo;
        // After a rotation, gettingTrackInfo starts as the showing flag and becomes true if an
        // item was mid-fetch; it is combined with trackInfoShowing below to choose how stale a
        // saved playlist may be.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoShowing = gettingTrackInfo;
            lastHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Remember last status text in case of rotation.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // setTrackTitle also stores the text back into statusText, so the restored title stays
            // the value that the next save writes.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Initialize playback from arguments, if present.
        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" is the row to play once ready, or -1 when the launching intent has
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Initialize - load playlist from storage or set from resources
        if (!Audio493536_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle: an expandable playlist is loaded from its saved file,
            // accepting a file up to 86400000 ms old (24 × 60 × 60 × 1000, one day) unless the
            // track-info dialog is showing or loading, when 0 is passed instead. Otherwise the
            // playlist is built straight from resources.
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio493536_track_types,
                        R.array.Audio493536_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // Setting refreshPending before the load means the options menu, created after
                // onCreate, keeps its refresh item.
                loadPlaylist(!trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable case: the four resource arrays (files, titles, descriptions,
                // types) are turned into a playlist on the spot with the saved shuffle and repeat
                // modes, and refreshAdapter shows it immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio493536/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio493536_track_files,
                        R.array.Audio493536_track_titles,
                        R.array.Audio493536_track_descriptions,
                        R.array.Audio493536_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, for instance after a rotation; no new request is sent
            // and the result will arrive as a broadcast. The flags are recomputed only on a fresh
            // start because a restored bundle already carries them.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio493536_track_types,
                        R.array.Audio493536_track_files);
            }
            // An expansion already under way gets its spinner back; if the menu does not exist
            // yet, startRefreshAnimation only records the request.
            if (Audio493536_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The current display rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colour from the toolbar theme;
        // onToolbarSwatchReady later reapplies with the real title colour.
        applyThemeColors(-1); // Use the color from the toolbar theme
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch was found, and the controls keep their existing background.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.swatchColor);
        }
        applyThemeColors(titleColor);
    }

    /**
     * Derives accent and secondary colours and tints the player views. A titleColor of -1 means
     * read the primary colour of the toolbar theme; if that theme attribute does not resolve (0),
     * accentColor keeps its previous value. secondaryColor starts equal to the accent and is
     * replaced by the theme's secondary text colour when the theme resolves.
     */
    private void applyThemeColors(int titleColor) {
        // Apply title color to the player views, or take it from the toolbar theme if no title color.
        if (titleColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.accentColor = titleColor;
            }
        } else {
            this.accentColor = titleColor;
        }
        this.secondaryColor = this.accentColor;

        // The theme is resolved a second time so secondaryColor is derived even when an explicit
        // title colour was given.
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, themeResId), this.accentColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.accentColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            // bindPending is set before binding so a second onStart before the connection arrives
            // does not bind twice; onStop clears it together with serviceBound.
            bindPending = true;
            Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register local broadcast listeners
        if (audioReceiver == null) {
            // The service reports state, title text, position, track changes and errors through
            // local broadcasts that stay inside this process; these actions match the branches in
            // AudioServiceReceiver.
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

        // Ringtone service results come back as local broadcasts for the set and error actions.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager's results (loaded, not loaded, saved, expanded, error) arrive here;
        // PlaylistManagerReceiver reacts to all but the saved action.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the connection arrives audioService may still be null and this draws the idle
        // player; onServiceConnected calls it again with the service.
        updatePlayerUi();
    }

    /**
     * Saves the scroll position and the playlist's state and current index each time the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // playlist file never overlap; an expansion already saves its result itself.
        if (playlistExpandable && !Audio493536_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background loop, whose per-item isCancelled checks
            // then stop it early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (serviceBound) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister local broadcast listeners
        if (audioReceiver != null) {
            // Receivers go away with the screen, so no UI update is attempted while it is stopped.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to widgets
        titleView = null;
        // Nulling the cached views makes the next setter or updatePlayerUi look them up afresh; a
        // null titleView also makes updatePlayerUi reapply the service's title.
        seekBar = null;

        // With receivers unregistered, no expanded broadcast could stop the spinner, so it is
        // stopped here.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If expandable, load the playlist from disk again or expand a new playlist.
        if (playlistExpandable) {
            // Only an expandable playlist is refreshed on return: the manager's saved status
            // decides whether to expand again or to reload the saved file with a one-day age
            // limit, and any other status leaves the playlist as it is.
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio493536_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used at creation.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the loader and dropping the item and service reference stops track-info work
        // from reporting into this instance after it is destroyed.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds a row's context menu where the group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row position; onContextItemSelected
     * decodes both. For row 4, choosing the ringtone entry yields group 1 and id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Invalid positions get no entries at all, so the menu can only carry rows the playlist
        // holds.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item to describe.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with telephony, matching the check
                // setRingtone repeats before acting.
                if (ringtoneEnabled && hasPhoneService())
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // -1 is not a row position, so such items go to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true below even when its guard skips the action, so the menu
        // event is consumed either way.
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // set ringtone
                // When system settings are already writable the sound goes straight to the
                // storage-permission step; otherwise the user is first sent to the write-settings
                // screen, with the sound type and row remembered in the pending fields.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 6: // show track information dialog
                // Storing the item and showing the progress dialog is enough: onPrepareDialog sees
                // trackInfoItem and starts the loader.
                if (this.playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    // Either a share text or an error string id is produced; an error shows a
                    // toast instead of the share chooser.
                    String message = "";
                    int messageResId = 0;
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                            }
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                    }
                    Intent intent = null;
                    if (messageResId != 0) {
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // cache audio for playback
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Downloads that play when finished: a pending intent aimed at the
                        // playback service carries the row, playlist id, manager prefix, optional
                        // title and a second pending intent that reloads the saved playlist file,
                        // and the cache service fires it once the download completes.
                        if (!audioItem.type.isLiveStream()) {  // don't download live streams

                            // Each pending intent gets a fresh request code from RequestCodes, so
                            // pending intents created for different rows are not merged into one.
                            int requestCode = RequestCodes.next();

                            String title = audioItem.title;
                            final Intent autoPlayIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio493536_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TITLE", title);
                            }
                            final Intent reloadPlaylistIntent = Audio493536_PlaylistManager.createLoadIntent(this, "Audio493536_playlist.json");
                            autoPlayIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadPlaylistIntent, 0));
                            PendingIntent pendingAutoPlay = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            if (pendingAutoPlay != null) {
                                // The bound cache service is used directly; without it the
                                // download is sent as a service intent with the same URI, autoplay
                                // flag and pending intent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.url, false, true, pendingAutoPlay);
                                } else {
                                    Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY_INTENT", pendingAutoPlay);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: // cache audio without playing
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {  // don't download live streams
                            // Same as above but with no autoplay: the bound service's default
                            // download, or a DOWNLOAD intent with AUTOPLAY false.
                            if (this.cacheService != null) {
                                this.cacheService.downloadDefault(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download of cache audio
                if (this.playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 18: // reset position (of paused or currently playing track)
                // For the track the service is on, playback seeks to 0 and the saved progress is
                // zeroed; for any other row only the saved progress is zeroed, which needs the
                // cache service. The list is redrawn only if something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        // Current track: reset it to the beginning without stopping the service.
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                        }
                        refresh = true;
                    } else {
                        // When this is not the current track, still reset its saved progress
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 17: // stop
                if (this.audioService != null && this.playlist != null) {
                    // Stop and pause act only when the row is the current track of the playlist
                    // the service is playing; the command goes to the service as an intent for its
                    // own action.
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 16: // pause
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 14: // play
            case 15:
                // Groups 14 and 15 both play the chosen row.
                playTrack(itemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 19: // delete cached audio
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCacheItem(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and asks it to start at the
                    // playlist's current index, or 0 when there is no playlist; nothing happens
                    // until the service is connected.
                    if (this.audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service only when it is on this playlist;
                    // otherwise just the local current index moves and the rows are redrawn, so
                    // the highlighted row changes without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between sequential and shuffle, with a toast
                    // naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast for each step.
                    switch (getRepeatMode()) {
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
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the dialog, refresh and title state that onCreate reads back after a recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is in progress, so on restore a present item
        // means a fetch was running.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);

        // The scroll offset is read from the live dialog view at save time, and only while the
        // dialog is showing.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save status text in case of rotation.
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon, or removed when the toolbar
        // action is turned off.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed starts now that the item can be found.
        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in the menu.

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId;

                // The matching radio item in the shuffle submenu is checked each time the menu
                // opens.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = shuffleSubmenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off item.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatSubmenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                // Repeat choices are handled only when a playlist exists; otherwise the item falls
                // through to the default handling. Shuffle choices work with or without a
                // playlist.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // Toast only.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before a refresh so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share what's playing
                String shareText = "";

                // Share text comes from the service's title when it is real text (not the "no
                // track" string), followed by the URL for a remote item. A title "X" and URL u
                // therefore give the listening-to text for "X", a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String aTitle = audioService.getNowPlayingText();
                    if (aTitle != null && aTitle.length() > 0 && !aTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, aTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.url;
                    }
                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described instead.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // Fall back to the station name
                if (shareText.length() == 0) {
                    // An empty result falls back to the station name.
                    shareText = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the player bar from the service. If the service is missing or on another playlist,
     * the bar is reset to 0:00 and "no track" and rows are redrawn; otherwise the seek bar and
     * times follow the service and polling starts while it plays.
     */
    private void updatePlayerUi() {
        // Seekbar and play/pause buttons conditionally change depending on what's currently playing.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false); // show play, hide pause.
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(this.audioService.getDuration());

                    // The service title is applied only if no title is shown yet or the title is
                    // the "no track" text, so a newer title set by a broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position is known yet, shown as 0:00.
                    int position = this.audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);

                    // Starts the once-a-second progress polling; progressUpdater keeps itself
                    // going only while playback continues.
                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it is on this playlist, while the time
                // label follows the thumb either way; changes made by code (fromUser false) are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state is taken from the service after the seek bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows pause only when playing is true and the service is on this playlist; in every other
     * case play is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // When playing, show pause button. When not playing or paused, show play button.
        boolean isCurrentPlaying = (playing && isCurrentPlaylistPlaying());

        // The buttons are looked up here if onCreate could not find them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The three setters look their view up once, cache it, and do nothing if the layout has no
     * such view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The title is stored even when no view exists, because statusText is saved on rotation
        // and compared with the "no track" text elsewhere.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlink() {
        // Besides stopping the timer, the time label is forced visible because the last tick may
        // have left it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Plays a row: the playlist's current index is set first, then the row's item is fetched from
     * the adapter. With no adapter, no item or no service, only the index changes. Otherwise the
     * service gets this playlist and a play intent for the row.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        Intent intent;
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePending(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", position);

                startService(intent);

                // Nulling the title view makes updatePlayerUi reapply the service's title for the
                // new track.
                titleView = null;

                // If not bound, the play intent doubles as the bind intent, and the connection
                // callback redraws the player; if already bound the player is redrawn now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    // Moves the audio service over to the given playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match this screen's but is the same list as
        // newPlaylist, the service's position is carried over: its current index if that slot
        // still holds the playing item, otherwise the item's index in the new list, found by item
        // and then by URL. A service on another list entirely is left unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null) {
                Playlist.prepare();
                if (!sharedPlaylist.matches(playlist)) {
                    if (!sharedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int destIndex = sharedPlaylist.getCurrentIndex();
                    // Example: the service list's index is -1 and the playing item has URL u;
                    // indexOf fails but indexOfUri finds u at 5 in the new list, so the new list's
                    // current index becomes 5.
                    if (destIndex == -1 || !AudioItem.areSame(sharedPlaylist.getItem(destIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            destIndex = newPlaylist.indexOf(currentItem);
                            if (destIndex == -1) {
                                destIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            destIndex = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(destIndex)) {
                        newPlaylist.setCurrentIndex(destIndex);
                    }
                }
                // The playback state is copied so the new list shows the service's playing, paused
                // or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Checks whether a cached audio file is present on storage.
    private boolean isCachedFilePresent(String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file at the service's cached path must exist.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachedFilePath(filename)).exists();
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records with files on storage and with what the
     * service is playing, returning whether any row changed so onPostExecute can redraw the list.
     * The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio493536 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled every cached file counts as missing, so pinned items are
                // unpinned and downloaded items lose their cached state.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(); isCurrentItem is only acted on together with
                    // isPlaylistPlaying, which is false then.
                    AudioItem currentItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per item so onStop can end the pass part way
                        // through.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.url;

                        boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);

                            // Unpin items whose cached file is gone.
                            if (item.pinned) {
                                // A pinned item stays pinned only while its file exists and
                                // caching is on.
                                boolean cacheFileExists = cacheEnabled && activity.isCachedFilePresent(item.filename);
                                if (!cacheFileExists) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    refresh = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item with its file present becomes pinned; without
                                // the file it drops back to no cached state. Either way the row is
                                // redrawn.
                                boolean cacheFileExists = cacheEnabled && activity.isCachedFilePresent(item.filename);

                                if (cacheFileExists) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    // Remove "cached" state.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }

                            // Scheduled download
                            CacheItem.CacheState cacheState = item.state;
                            // Queued items are downloaded only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if ((autoDownload && cacheState == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.cacheService.downloadDefault(playlistItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                // A playing or streaming mark left on an item that is not the
                                // service's current track of this playlist becomes stopped.
                                if (!isPlaylistPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                        }

                        // Set current state of currently playing item
                        if (isPlaylistPlaying && isCurrentItem) {
                            // The current item is marked streaming or playing while the service
                            // plays, paused while paused; a stopped service leaves its mark
                            // unchanged and skips the redraw flag for it.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            refresh = true;
                        }

                    }
                } else {
                    // No audio service, so no item will be marked playing or paused
                    int count = activity.playlist.size();
                    // Without a service only pinned and downloaded items are reconciled; items in
                    // any other state are skipped.
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.url;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);

                            // Unpin items whose cached file is gone.
                            if (item.pinned) {
                                boolean cacheFileExists = cacheEnabled && activity.isCachedFilePresent(item.filename);
                                if (!cacheFileExists) {
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    // Pinned with its file present: nothing to change, so no
                                    // redraw.
                                    continue;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = cacheEnabled && activity.isCachedFilePresent(item.filename);
                                if (cacheFileExists) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    // Remove "cached" state.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            refresh = true;
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground; a cancelled task does not redraw.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Receives broadcasts from audio service while active.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so playback from
            // another list does not change this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // Update player position, status text, and play/pause state
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.STATE");
                // The STATE extra must name a PlaybackState constant exactly, since valueOf parses
                // it.
                AudioService.PlaybackState state = (AudioService.PlaybackState.valueOf(stateValue));
                switch (state) {
                    // Preparing shows the new title and the pause button ahead of actual playback,
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it may need looking up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false); // stopped - show play, hide pause.
                        stopBlink();

                        // Clear the status text unless it shows that there is no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopping blanks the title unless it already shows "no track".
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full redraw, which also starts progress polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking time.
                        updatePlayPauseButtons(false); // paused - show play, hide pause.
                        if (Audio493536.this.blinkTimer != null) {
                            Audio493536.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their status marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" text. Non-empty text is blanked if the service
                // is stopped and the title does not read "no track": with the service stopped, a
                // title of "A" and new text "B", the title becomes "".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ERROR_MESSAGE");
                // Error messages replace the title text; a missing message leaves it as is.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    /**
     * Receives broadcasts from service that saves ringtones.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    // Receives broadcasts from playlist loader
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces this
         * screen's playlist, a missing saved playlist triggers expansion, and an expansion error
         * stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the service the new playlist only if it has none or already plays this one.
                boolean replace = true;
                // Decided before the playlist field is replaced, so the service's list is compared
                // with the old playlist: replace is false when there is no service or it holds a
                // different list, true when it holds none or the same one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    replace = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result through getCurrentPlaylist; null leaves everything
                // unchanged.
                Playlist loaded = Audio493536_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved shuffle and repeat modes are reapplied because the loaded file may
                    // carry different ones.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // Handing over is safe here because replace is true only with a service
                    // present.
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Unlike the expanded branch, the player bar is redrawn and a paused service
                    // restarts the blink.
                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio493536.this.blinkTimer != null) {
                            Audio493536.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Give the service the new playlist only if it has none or already plays this one.
                boolean replace = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    replace = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as a load, without saving here: expandPlaylist asks the manager to
                // save after expanding.
                Playlist expanded = Audio493536_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Playlist refreshed -- stop refresh animation
                stopRefreshAnimation();
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Expanding the refresh item's action view shows the spinner; if the menu has not been built
     * yet, progressPending makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            // Start it once the menu item exists.
            this.progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clearing progressPending too ensures a menu created later does not restart the spinner.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Scrolls to the saved first visible row, or to the top (0) if none was saved.
     */
    private void restoreListPosition() {
        // Restore last-visible item (if previously stored)
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(KEY_LIST_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; RecyclerView.NO_POSITION (-1) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, meaning no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_POSITION, listIndex);

                    if (playlist != null) {
                        // The playlist's playback state name and current index go into the same
                        // private preferences as the list position.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on storage before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use (this activity as context and
     * listeners) and otherwise swapping the playlist in, then restores the scroll position and
     * runs pending auto-play if the service is connected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio493536));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (this.playlist != null && audioService != null) {
            // An explicit auto-play track starts only if the service is stopped, or paused on
            // another playlist; playing audio is never interrupted, and the request is dropped
            // either way so it runs at most once.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                // Start the track unless another playlist's track is paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending flag there is nothing to auto-play.
                if (!autoPlayPending)
                    return;

                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            // Reached only with a service; without one, the pending values wait for
            // onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from resources and save it afterwards, and
     * shows the refresh spinner until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio493536_PlaylistManager.class);
        // A fresh playlist with the storage key, automatic load mode, the saved modes and this
        // class's name is handed to the manager through setCurrentPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio493536/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493536_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource array ids, not their contents, go in the intent; the manager reads the files,
        // titles, descriptions and types itself.
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493536_track_files);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493536_track_titles);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493536_track_descriptions);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493536_track_types);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME",
                "Audio493536_playlist.json");
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show spinner in refresh button
        startRefreshAnimation();
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 there is no runtime grant for writing system settings, so it is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending sound and row, then asks the user; OK opens the system write-settings
     * screen for this package with request code 50, whose result onActivityResult handles. Cancel
     * or back clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the write settings activity for this application
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivalio.lovebird.ngetik.ngekek.offline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices with phone type NONE have no telephony; a missing telephony manager is treated
        // as having it.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the context-menu sound groups; only the first result is
        // checked because one permission is requested at a time. Pending fields are cleared
        // afterwards for every code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen: if writing is now allowed, the remembered
        // sound proceeds to the storage permission step; otherwise the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second permission step: with storage write permission the sound is set at once; without it,
     * the system request runs directly or after an explanation dialog. The request code equals the
     * sound type so onRequestPermissionsResult knows which sound to set.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Ask for write permissions if not present.
        pendingRequestCode = requestCode;
        // Stored first because the explanation dialog's listener reads pendingRequestCode when the
        // user accepts.
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio493536.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without rationale needed, the system request goes out straight away with the
                // sound type as its code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The sound has been handed off, so nothing remains pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers tell them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static boolean isExternalStorageMounted() {
        // Make sure it's available
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only or absent storage is rejected.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks, in order, that storage is mounted, that the row has an item, that it is not a
        // live stream and, for ringtones only, that the device has telephony; each failure shows a
        // toast and stops. The item, playlist folder and type then go to the ringtone service.
        boolean sdCardPresent = isExternalStorageMounted();
        if (!sdCardPresent) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (this.playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as sounds
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones are not allowed on devices not capable of making phone calls.
        if (!hasPhoneService()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private boolean isNewHtml(String html) {
        // A null URL is never new; any other URL is new unless it equals lastHtml.
        return html != null && !html.equals(lastHtml);
    }

    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        // Fetch results may arrive off the main thread, so dialog work is posted to the handler;
        // loader and item are cleared first so a save no longer records a fetch in progress.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is built again for
                    // the next fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Add stream statistics when available.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        // The platform line separator joins the dialog lines.
                        String lineSeparator = System.getProperty("line.separator");

                        // The stream title, when present, follows the item title after a blank
                        // line.
                        trackInfoTitle = (listenerStats.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + listenerStats.getStreamTitle() : item.title);

                        String status = getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream section lists online status, current and unique listeners,
                        // peak and maximum listeners, and bitrate, one per line.
                        trackInfoShoutcast = status + lineSeparator
                                + getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied here, which hides those sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist, and the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.action.SAVE",
                null, this, Audio493536_PlaylistManager.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME",
                "Audio493536_playlist.json");
        Audio493536_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.action.LOAD",
                null, this, Audio493536_PlaylistManager.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME",
                "Audio493536_playlist.json");
        // maxAge is passed through as a millisecond limit on the saved file's age.
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the showing flag, so a later rotation
                                // does not reopen the dialog.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog so it is built fresh next time.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Fills the info dialog from the stored strings, or for the progress dialog starts the fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Set track information strings
                if (trackInfoShowing && this.trackInfoView != null) {
                    // Each section follows the same rule: non-empty text shows its heading,
                    // divider and text; empty or null hides all three with GONE, so no empty
                    // heading remains.
                    TextView textView;

                    // An empty title falls back to the "no title" text.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

                    View artistHeading, artistLine;
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading, albumLine;
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading, yearLine;
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading, shoutcastLine;
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading, descriptionLine;
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // earlier would have no content height to scroll within.
                            if (scrollView != null) {
                                // Restore scroll position of description text
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams query listener statistics from their URL unless that URL was
                // already queried, in which case empty statistics are shown. Other items read
                // their tags from an asset or a file.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    // Live streams get their information from the stream server.
                    if (item.type.isLiveStream()) {
                        String html = item.url;
                        if (this.isNewHtml(html)) {
                            trackInfoItem = item;
                            TrackInfoCallback callback = new Audio493536StatsCallback(this, item);

                            ShoutcastStatsTask shoutcastTask = new ShoutcastStatsTask(callback);
                            trackInfoLoader = shoutcastTask;
                            shoutcastTask.execute(html);
                        } else {
                            // A repeat query shows the dialog at once with ListenerStats.empty(),
                            // which leaves the stream section empty.
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new Audio493536TagsCallback(this, item);

                        // Assets are opened as a file descriptor that the asset task reads.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoLoader = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder when there is
                                // one. For example, folder "music" and file "a.mp3" give
                                // "music/a.mp3". A list still loading after the screen turned has
                                // the default folder.
                                String filename = item.url;
                                String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog shows the item without tags.
                                trackInfoLoader = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio493536InfoWithoutTagsTask(this, item));
                                }
                            }
                        } else {
                            // Any other item is read by the file loader from its URL.
                            FileInfoLoader fileLoader = new FileInfoLoader(callback);
                            trackInfoLoader = fileLoader;
                            fileLoader.execute(item.url);
                        }
                    }
                } else {
                    // With no item to fetch, an error task is posted instead.
                    if (handler != null) {
                        handler.post(new Audio493536InfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist gets
     * the same mode and is reshuffled unless it already has the same order as the local one. The
     * mode is saved under "PLAYLIST_MODE" and a toast shows only when a message is given; menu
     * choices pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's playlist is checked separately because it may be a different object from
        // this screen's.
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle unless the service's playlist is already in the same order as this one.
                if (this.playlist != null ? !serviceList.isSameOrder(this.playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so getSavedShuffleMode sees the new value at once.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            // The service, the local playlist, the indicator and the "REPEAT_MODE" preference are
            // updated in turn; a missing service or playlist is skipped.
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one
            // icon in the accent colour and ALL_TRACKS the plain icon in the accent colour.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleIndicator != null) {
            // SEQUENTIAL resets the icon and uses the secondary colour; SHUFFLE keeps the current
            // icon and switches to the accent colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once and its text changed, so quick repeated taps replace the
            // message instead of stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; the playlist, then the service, then OFF are used only when
        // no preferences object is available.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            // Playlist takes precedence
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * A named preferences file shared by name, separate from the per-activity preferences that
     * store the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivalio.lovebird.ngetik.ngekek.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key yields OFF; a stored value must name a RepeatMode constant, since
            // valueOf parses it.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key yields SEQUENTIAL; a stored value must name a ShuffleMode constant.
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Builds share text from an item's metadata and wraps it in the listening-to string.
     */
    private String describeItem(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Any present artist, album or year is added in parentheses, comma-separated in
                // that order: title "Song", artist "A", year "1999" and no album give "Song (A,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items then get a space and their URL appended.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                status = title;
            } else {
                // With no title, the URL alone is used, and with neither the text is empty.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    status = item.url;
                }
            }
        }
        // The listening-to wrapper is applied even to an empty status.
        return getString(R.string.listening_to, status);
    }

}
