/*
 * Runs a music player screen that shows a playlist of tracks, drives a bound player service
 * through intents, and mirrors the service's state in a seek bar, time labels, a title and
 * play/pause controls. The playlist is built in one of two ways: synchronously from bundled
 * resource arrays, or asynchronously by a playlist manager service that loads, expands and saves
 * it as a JSON file and reports back by local broadcast to PlaylistManagerReceiver. onStart binds
 * the player service and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters them, so the service reference and the broadcasts are live between those two calls.
 * Each row's context menu uses its group id to pick the action and its item id to carry the row
 * index, covering track info dialogs, setting a ringtone behind two permission steps, sharing, and
 * cache downloads. Shuffle and repeat modes persist in a named preference file, while list
 * position and playback state go to the activity's own preferences.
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu of this same instance.
 */
public class Audio493522 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and a fixed string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle. updateSeekBar and the receivers compare it
     * with the no-track string, and onSaveInstanceState stores it so onCreate can put it back on
     * the label.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder. onStop unbinds but leaves this reference in
     * place, and only onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * send intents to the cache service instead, and cachedFileExists answers false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels the task with interruption allowed and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved across rotation and reapplied
     * by a posted runnable in onPrepareDialog; showTrackInfo resets it to 0 for newly fetched
     * info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. A null or empty one hides its section in
     * onPrepareDialog, and all of them go into the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the menu selection until
     * showTrackInfo, a cancel or an asset error clears it, and it is saved so onCreate can tell a
     * fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Loader currently fetching info. The spinner's cancel listener and onDestroy cancel it with
     * interruption allowed and then drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from another thread visible to the UI thread. isNewBadHtml compares a
     * url against it, and the value travels through the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. This decides whether
     * onRestart and onStop involve the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 starts once both the list and the
     * service are present.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu. It is null when the menu is not built yet or
     * needRefreshAction is false; showRefreshMenu and hideRefreshMenu expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can apply it; it is also kept across rotation.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh entry in the options menu. It is set whenever onCreate finds the playlist
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible. Its OK button and cancel clear it, and
     * onCreate reads it back to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected adopts the service's list, both hold the
     * same object, so mode and index changes on one are seen by the other.
     */
    private Playlist playlist;
    private AudioCacheHandle audioCacheHandle;
    /**
     * -1 until onCreate reads the station id.
     */
    int stationId = -1;
    /**
     * A ringtone request waiting on a permission or settings answer: the permission request code
     * (1 to 3) and the row index. -1 in both means nothing is pending, and the dialogs and result
     * callbacks reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from the stored player type.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Views are cached lazily: a null field is looked up again on next use, which is why onStop
     * and playTrack can clear them freely.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack binds first
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart and playTrack from binding twice while a bind still waits for
     * onServiceConnected; onStop resets it after unbinding.
     */
    private boolean bindPending = false;
    /**
     * Each flag decides whether its entry is added to the row context menu and whether a selection
     * of that entry is acted on; the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share options item is shown as an always-visible action with an icon;
     * otherwise it is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Row index from the launching intent's auto-play extra, -1 for none. It is used once, by
     * refreshList or onServiceConnected, whichever first sees both the list and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache index file that the cache connection loads in the background once the cache service
     * connects.
     */
    private static final String CACHE_FILENAME                          = "Audio493522_cache.dat";

    private static final String ACTION_NAME                             = "Audio493522";

    /**
     * The JSON file that the playlist manager loads from and saves to, named from ACTION_NAME.
     */
    private static final String PLAYLIST_JSON_FILENAME                  = ACTION_NAME + "_playlist.json";

    /**
     * Preference file opened by name in getPrefs; it stores the shuffle and repeat modes as enum
     * constant names.
     */
    private static final String SHARED_PREF_NAME        					= "com.mivalio.lovebird.ngetik.ngekek.offline.AudioActivity";

    /**
     * Keys in that named file; loadShuffleMode and loadRepeatMode turn the stored names back into
     * enum values with valueOf.
     */
    private static final String SHARED_PREF_SHUFFLE_MODE				= "PLAYLIST_MODE";

    private static final String SHARED_PREF_REPEAT_MODE				    = "REPEAT_MODE";

    /**
     * These three keys go into this activity's own SharedPreferences.
     */
    private static final String PREF_KEY_ITEM_LIST_INDEX                = "listIndex";

    private static final String PREF_KEY_PLAYLIST_STATE                 = "playerState";

    private static final String PREF_KEY_CURRENT_TRACK                  = "currentTrack";

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog: the
     * info dialog itself, and the spinner shown while the info is fetched.
     */
    static final int DIALOG_TRACK_INFO                                  = 2;

    static final int DIALOG_TRACK_INFO_PROGRESS                         = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS                = 50;

    /**
     * Context menu group ids: the group picks the action and the item id carries the row index, so
     * onContextItemSelected acts on the right track.
     */
    private static final int MENU_GROUP_TRACK_INFO                      = 6;

    /**
     * The ringtone, notification, alarm and share groups each have their own id, matched by the
     * switch in onContextItemSelected.
     */
    private static final int MENU_ITEM_SET_RINGTONE                     = 1;

    private static final int MENU_ITEM_SET_NOTIFICATION                 = 2;

    private static final int MENU_ITEM_SET_ALARM                        = 3;

    private static final int MENU_ITEM_SET_SHARE                        = 4;

    /**
     * Runtime permission request codes. They also serve as the ringtoneType argument of
     * setRingtoneWithPermission, and each maps to one RingtoneManager type there and in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE       = 1;

    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION   = 2;

    private static final int PERMISSION_REQUEST_CODE_SET_ALARM          = 3;

    /**
     * Keys for values written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO                = "ShowingTrackInfo";

    private static final String STATE_SCROLL_Y                          = "TrackInfoScrollY";

    private static final String STATE_GETTING_TRACK_INFO                = "GettingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE                  = "TrackInfoTitle";

    private static final String STATE_TRACK_INFO_ALBUM                  = "TrackInfoAlbum";

    private static final String STATE_TRACK_INFO_ARTIST                 = "TrackInfoArtist";

    private static final String STATE_TRACK_INFO_YEAR                   = "TrackInfoYear";

    private static final String STATE_TRACK_INFO_SHOUTCAST              = "TrackInfoShoutcast";

    private static final String STATE_TRACK_INFO_DESCRIPTION            = "TrackInfoDescription";

    private static final String STATE_LAST_BAD_HTML                     = "LastBad7Html";

    private static final String STATE_PROGRESS                          = "StartProgressWhenActionReady";

    private static final String STATE_REFRESH                           = "NeedRefreshAction";

    private static final String STATE_EXPANDABLE                        = "PlaylistIsExpandable";

    private static final String STATE_STATUS_TEXT                       = "StatusText";

    /**
     * Intent extra holding a row index to start playing once the list and the service are ready.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK                   = "AutoPlayTrack";

    public static final String EXTRA_FROM_NOTIFICATION                  = "fromNotification";

    /**
     * onCreate passes this on a fresh start and onRestart passes it on reload, while onCreate
     * passes 0 instead when info dialog state is being restored.
     */
    private static final long MAX_PLAYLIST_AGE                          = 1000L * 60L * 60L * 24L; // 24 hours (milliseconds)

    /** Hide and show blinking title text*/
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each run flips the current-time view between visible and invisible, so repeated runs
        // make the time blink; resetTitleBlink stops it and forces the view visible.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The next visibility the blink runnable applies; it starts false, so the first run hides the
     * time.
     */
    private boolean titleBlinkVisible = false;
    /**
     * One toast, created on first use by showToast and reused for each later message.
     */
    private Toast statusToast = null;
    /**
     * Used until applyThemeColors runs. primaryColor tints controls and labels, and accentColor
     * tints the shuffle and repeat indicators in their off states.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /** Used to post runnables back to main UI thread */
    private final Handler handler = new Handler();

    /** Display rotation at creation time */
    private int lastRotation = -1;

    /**
     * Format text for example:
     * h3110 w0rld (Rock, 8-bit City, 8888)
     * http://example.com/1234/the-song.m4a
     */
    private String formatTrackText(AudioItem item) {
        // Starts from an empty string, so a null item yields the listening_to text wrapped around
        // nothing.
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Adds whichever of artist, album and year are non-empty, in that order, inside
                // parentheses and joined by commas. Example: title Song, artist Band, no album,
                // year 1999 gives Song (Band, 1999).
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
                // Remote items get their url appended after a space, so the example above with url
                // u becomes Song (Band, 1999) u.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackText = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackText = item.url;
                }
            }
        }
        // Whatever was built is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, trackText);
    }

    /** Request permission from user */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // ringtoneType holds one of the PERMISSION_REQUEST_CODE values, not a RingtoneManager
        // type. Storing it and the row first lets the dialog button, onRequestPermissionsResult
        // and onActivityResult finish the request later.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, the platform decides the path: if it asks for a rationale,
        // the confirm dialog explains first and only OK requests the permission; otherwise the
        // permission is requested directly. Either way the answer arrives in
        // onRequestPermissionsResult with this request code.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode, stored above, because this listener
                                // runs later, when the button is clicked.
                                ActivityCompat.requestPermissions(Audio493522.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            // Cancel and any other button drop the stored request, as does
                            // dismissing the dialog through the cancel listener below.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // With the permission already held, maps the request code to its RingtoneManager type
            // and starts the work now, then clears the stored request; an unknown code does
            // nothing but clear.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_CODE_SET_NOTIFICATION: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_CODE_SET_ALARM: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON file, passing a max age in milliseconds.
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.action.LOAD", null, this, Audio493522_PlaylistManager.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Fills the track info fields from the item and the station statistics */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        // A stats object that is neither null nor the instance returned by ListenerStats.empty()
        // adds two things: the stream title under the item title, after two line breaks, and a
        // five-line status block (online or offline, current and unique listeners, peak, max and
        // bitrate). Otherwise only the item title is used and the status text stays empty.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (stats.getStreamTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + stats.getStreamTitle();
            }
            trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for any info built by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Replaces the progress dialog with the track info dialog */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clears the in-flight markers right away, so onSaveInstanceState no longer saves the
        // item. The dialog work is then posted to the handler, so it runs on the handler's thread
        // whatever thread calls this.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Order matters: the spinner is removed, the fields filled and the scroll
                    // reset before showDialog, because showDialog runs onPrepareDialog, which
                    // reads those fields.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Sequential mode sets the shuffle icon tinted with accentColor, and shuffle mode keeps
        // the current drawable tinted with primaryColor. The default branch tints and returns
        // early because it has no color for the shared call at the end.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Set the shuffle mode */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Updates both the activity's list and the service's list, which may be distinct objects.
        // The service list is shuffled only when the activity has no list or when isSameOrder
        // reports that its order differs from the activity's.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // Then come the indicator, the preference and the optional toast; a null or empty message
        // shows nothing, which the options menu path relies on.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back by loadShuffleMode with valueOf; commit
                // writes synchronously before returning.
                editor.putString(SHARED_PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Off uses the plain repeat icon in accentColor; one-track uses the repeat-one icon and
        // all-tracks the plain icon, both in primaryColor. An unknown mode falls to the default
        // branch and returns after its own tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Set the repeat mode */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the activity's list field is set
        // directly; the indicator, the named preference and an optional toast then follow, as in
        // setShuffleMode.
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
                editor.putString(SHARED_PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Ask user for permission */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it must switch on which; the cancel listener covers
        // back-button or outside dismissal, where neither button fires.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /** Show or hide the playlist buttons */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this activity's playlist;
        // otherwise play shows. Exactly one of the two buttons is visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if the cached file for the path exists */
    private boolean cachedFileExists(String path) {
        // Needs the bound cache service to map the path to its cached file location. Without the
        // service, or for a null or empty path, the answer is false and no file is checked.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Request permission to set the ringtone */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then, after the user confirms, opens the system screen that grants
        // this package write-settings access. onActivityResult then receives
        // REQUEST_CODE_WRITE_SETTINGS and, if access was granted, re-enters
        // setRingtoneWithPermission with the stored values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivalio.lovebird.ngetik.ngekek.offline"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Hands the playlist to the audio service, keeping the service's current track */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a connected service or a new list nothing happens; with a service that holds no
        // list, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service still holds a list matching the activity's current one, the new
                // list is handed over as is. A different list in the service is left untouched
                // unless it isSameAs the new one; in that case the new list's current index is
                // aligned with the track the service is on.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item there is the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by url. Example: the service is on url u and the
                    // new list has u at row 4, so the current index becomes 4; if u is not found
                    // the index stays -1 and is not applied.
                    int idx = serviceList.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(serviceList.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            idx = newPlaylist.indexOf(serviceItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after each setPlaylist call in this activity.
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Ignores null or empty text. Otherwise it reuses one toast, created with empty text on
        // first use, and shows the new message.
        if (message == null || message.length() == 0) {
            return;
        }
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }

    private void applyThemeColors(int titleColor) {
        // A titleColor equal to the value onCreate passes means no colour was chosen. primaryColor
        // then comes from the toolbar theme when that attribute resolves, and otherwise keeps its
        // earlier value. Any other titleColor becomes primaryColor directly.
        if (titleColor == 0xFFFFFFFF) {
            int toolbarThemeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) { // theme from activity
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttrId));
                this.primaryColor = titleColor;
            }
        } else { // user selected a color
            this.primaryColor = titleColor;
        }
        // accentColor starts as primaryColor; with a toolbar theme it becomes that theme's
        // secondary text colour, computed against primaryColor.
        this.accentColor = this.primaryColor; // default accent color to primary color
        int toolbarThemeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) { // theme from activity
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttrId), primaryColor);
        }
        // primaryColor then tints play, pause, prev, next and the title and time labels.
        // accentColor tints the shuffle and repeat indicators, which updateShuffleIndicator and
        // updateRepeatIndicator later retint for each mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // A local view, so the field's cached current-time view is not changed here.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /** Set ringtone on item click */
    private void setRingtoneForItem(int position, int type) {
        // The checks run in order, and each failure ends with a toast: mounted external storage, a
        // playlist, a valid row, not a live stream, and a phone radio for the ringtone type. Only
        // after all of them does SetRingtoneService receive the item, the playlist folder and the
        // type.
        boolean hasExternalStorage = hasExternalStorage();
        if (!hasExternalStorage) {
            // getRingtoneTypeName names the type inside the message; it throws for any value other
            // than the three RingtoneManager types.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    boolean hasPhone = hasPhoneService();
                    if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        // Finds the total-time label on first use; does nothing if the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /** Play the selected track */
    private void playTrack(int index) {
        // Marks the row as current, then hands the activity's list to the service and starts the
        // service's play action with the row index. Nothing is sent if the adapter has no item at
        // that row or the service is not connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the service's
            // now-playing text, since it refreshes the title whenever this field is null.
            trackTitleView = null;
            // If not yet bound, binds with the same play intent and leaves the seek bar to
            // onServiceConnected, which calls updateSeekBar.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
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

    private static String getEventName() {
        // Returns the lower-cased word followed by _event.
        return "Audio".toLowerCase() + "_event";
    }

    /** Return the ringtone name */
    private String getRingtoneTypeName(int type) {
        int stringId;
        // Maps the three RingtoneManager types to display strings; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText before touching the view, so the saved state and the
        // no-track checks see it even when the label is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Expand the playlist and save it in the background */
    private void expandPlaylist() {
        // Builds a playlist without resources, unlike the synchronous path in onCreate, carrying
        // this activity's key, the saved modes and its class name. It stores that list as the
        // manager's current playlist, then asks the manager to expand it from the four resource
        // arrays and save it to the JSON file afterwards. The finished list arrives with
        // PLAYLIST_EXPANDED, and the refresh progress shows until then or until an expanding
        // error.
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493522_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio493522/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493522_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493522_track_files);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493522_track_titles);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493522_track_descriptions);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493522_track_types);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /** Refresh the list control. */
    private void refreshList() {
        // The first call creates the adapter over the current list; later calls swap the list into
        // the existing adapter. Either way the saved scroll position is restored next.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493522));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play waits for both a list and a connected service; if either is missing, the
        // requests stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over autoPlayPending and is used up
            // even when playback is left alone.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !samePlaylist), because && binds
                // tighter. A service that is already playing, or paused on this same list, is left
                // alone, and the requested track is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /** Read saved state */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the repeat mode */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins, and loadRepeatMode already supplies OFF when nothing is stored.
        // The list's mode, then the service's, then OFF are used only when loadRepeatMode returns
        // null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /** Returns the shuffle mode */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored mode first, with SEQUENTIAL as its default, and
        // the list, the service and SEQUENTIAL only when the load returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Load the saved repeat mode */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Parses the stored enum name with valueOf, defaulting to OFF when the key is absent; a
        // stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(SHARED_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /** Load the saved shuffle mode */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same as loadRepeatMode for the shuffle key, defaulting to SEQUENTIAL.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHARED_PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Reads the row saved by saveListPosition from the activity's own preferences, defaulting
        // to row 0, and scrolls there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_KEY_ITEM_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible. When a list
            // exists, it also saves the list's playback state name and current index.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_ITEM_LIST_INDEX, first);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Return true if the current playlist is playing */
    private boolean isPlayingCurrentPlaylist() {
        // The service counts as playing this screen's list when its list isSameAs the activity's.
        // The UI ignores service broadcasts and disables the seek bar whenever this is false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Can ask the user to give permission to change ringtone settings */
    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so the answer is true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Returns false only when the device has no phone radio */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone, so only PHONE_TYPE_NONE turns off
        // the ringtone entry.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        // Storage counts only in the MEDIA_MOUNTED state; a read-only mount reports a different
        // state and fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshMenu() {
        // Expands the refresh item's action view when the menu exists; otherwise it sets
        // progressStarted so onCreateOptionsMenu expands the item once it is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void hideRefreshMenu() {
        // Collapses the action view and clears progressStarted in every case, so a later menu
        // build does not show progress again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /** This code handles the seek bar and other main UI updates */
    public void updateSeekBar() {
        // Looks the seek bar up again on every call and stores it in the field used by the
        // receiver and the progress updater.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only while the service plays this activity's list. The else branch
            // below resets every control to the idle state and returns before a listener is
            // attached.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Refreshes the title from the service when the title view is not cached,
                    // nothing has been shown yet, or the label shows the no-track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String songTitle = audioService.getNowPlayingText();
                        setTrackTitle(songTitle);
                    }
                    // Update current time
                    int currentPosition = audioService.getPosition();
                    String currentTime = "0:00";
                    // A position of -1 leaves the bar at 0 and the label at 0:00; the total label
                    // follows the same rule with the duration.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    // Update total time
                    int totalPosition = audioService.getDuration();
                    currentTime = "0:00";
                    if (totalPosition != -1) {
                        currentTime = TimeFormat.format(totalPosition);
                    }
                    setTotalTime(currentTime);
                    // Start the progress bar update thread
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Only drags by the user seek, and only while this list is the one playing; the time
            // label follows the drag even when no seek is sent.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // audioService is non-null here, because the branch above returns whenever it is null.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Save the playlist in the background */
    private void savePlaylist() {
        // The list itself reaches the manager through its static current-playlist slot; the intent
        // carries only the action and the file name.
        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.action.SAVE", null, this, Audio493522_PlaylistManager.class);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Audio493522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Stops the blinking and shows the current time */
    private void resetTitleBlink() {
        // Does nothing until the current-time view has been cached, since the blinker toggles only
        // that view.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Perform action when the user selects a row */
    @Override // ItemClickListener
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Context menu for list row */
    @Override // ItemContextMenuListener
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid row gets no entries. Each entry carries the row as its item id and its action
        // as its group id, which onContextItemSelected reads back. The info entry is added only
        // when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_ITEM_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_ITEM_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ITEM_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_ITEM_SET_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override // AndromoActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493522_activity_title);
    }

    @Override // AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override // AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override // AndromoActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override // AndromoActivity
    protected boolean isParentReachable() {
        return parentChecker.check(Audio493522.this, "material");
    }

    @Override // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, if access is now granted and a request is
        // stored, the request restarts through setRingtoneWithPermission, which checks storage
        // permission next. Without the grant the request is dropped; resultCode is not consulted.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
            int viewId = view.getId();
            // Play hands the activity's list to the service and starts its play action at the
            // list's current index, or at 0 when there is no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop only send the matching action when the service is connected;
                // nothing in the UI is changed here.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service when it plays this list. Otherwise they only
                // move the activity's current index and redraw the rows, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, based on the stored
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles off, one track, all tracks and back to off, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /** Respond to context menu */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set by onCreateItemContextMenu; an id of -1 goes to the
        // base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) { // works with adapter context listener
            int groupId = item.getGroupId();
            // Every group other than track info is an action on the row; a group this switch does
            // not know returns the base class result from the default branch.
            if (groupId != MENU_GROUP_TRACK_INFO) {
                boolean fireAnalytics = false;
                switch (groupId) {
                    case MENU_ITEM_SET_RINGTONE: {
                        // Each of the three sound actions goes straight to the permission step
                        // when write-settings access is granted, and otherwise first through the
                        // system settings screen.
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, trackIndex);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, trackIndex);
                            }
                        }
                        break;
                    }
                    case MENU_ITEM_SET_NOTIFICATION: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                            }
                        }
                        break;
                    }
                    case MENU_ITEM_SET_ALARM: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(PERMISSION_REQUEST_CODE_SET_ALARM, trackIndex);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_ALARM, trackIndex);
                            }
                        }
                        break;
                    }
                    case MENU_ITEM_SET_SHARE: {
                        if (shareMenuEnabled) {
                            // Shares formatted text for the row, falling back to the station name
                            // when the text is empty; a missing list or item shows an error toast
                            // and no share sheet.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem posItem = playlist.getItem(trackIndex);
                                if (posItem != null) {
                                    String text = formatTrackText(posItem);
                                    if (text.length() == 0) {
                                        String station = AppUtils.getStationName(this, stationId);
                                        text = getString(R.string.listening_to, station);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    }
                    // The play intent wrapped here carries the row, the list id, the manager's
                    // action prefix, the title when present, and a second pending intent that
                    // reloads the playlist file.
                    case 11: {
                        // Download the track and play it when done
                        if (playlist != null) {
                            AudioItem dlItem = playlist.getItem(trackIndex);
                            if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                                // Fresh request codes keep these PendingIntents apart from earlier
                                // ones for other rows, whose intents would differ only in extras
                                // and would otherwise match an existing PendingIntent.
                                int requestCode = RequestCodes.next();
                                String title = dlItem.title;
                                Intent playIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio493522_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio493522_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                                playIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service gets the call directly; otherwise the
                                    // same request goes out as a DOWNLOAD intent carrying the
                                    // auto-play flag and the pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(dlItem.url, false, true, playPendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", dlItem.url);
                                        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    fireAnalytics = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Downloads without auto-play; rows that are live streams or not downloadable
                    // are skipped, and the unbound case goes out as an intent as above.
                    case 12: {
                        // Download the track
                        if (playlist != null) {
                            AudioItem dlItem = playlist.getItem(trackIndex);
                            if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", dlItem.url);
                                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadDefault(dlItem.url);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13: {
                        // Cancel the download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem dlItem = playlist.getItem(trackIndex);
                            if (dlItem != null) {
                                audioCacheService.cancelDownload(dlItem.url);
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the row through playTrack.
                    case 14:
                    case 15: {
                        playTrack(trackIndex);
                        fireAnalytics = true;
                        break;
                    }
                    // Pause, and stop below, act only when the row is the current track of the
                    // list the service is playing; other rows are ignored.
                    case 16: {
                        // Pause the current track
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        // Stop the current track
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    // Rewinding the playing row seeks the service to 0 and resets the row's cached
                    // progress. For any other row only the cached progress is reset, which needs
                    // the bound cache service. The rows are redrawn only when something changed.
                    case 18: {
                        // Rewind the track to the beginning
                        if (audioService != null && playlist != null) {
                            boolean refresh = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setResumePending(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                                }
                                refresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        // Delete the cached file
                        if (playlist != null) {
                            AudioItem dlItem = playlist.getItem(trackIndex);
                            if (dlItem != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", dlItem.url);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCacheItem(dlItem.url);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                // Only the download-and-play and play groups set fireAnalytics.
                if (fireAnalytics) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                // The track info group stores the row's item and opens the spinner dialog;
                // onPrepareDialog starts the actual fetch.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }
            // Any id other than -1 that reaches here returns true, whether or not the action ran.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Builds the user interface and restores the saved state */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the player, ringtone and playlist manager services all go through
        // this manager; onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493522_activity_title);

        // The music controls come from a ViewStub inflated here; if inflation returns nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in music_controls.
            // onToolbarSwatchReady looks the bar up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button reports to onClick, which tells them apart by view id.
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView its own size does not change with the adapter's
        // contents; refreshList attaches the adapter later.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is -1 only on a fresh instance, so the default player type fills it once; the
        // share paths later use it to name the station.
        if (stationId == -1) {
            stationId = AppUtils.getDefaultPlayerType(this);
        }

        boolean restore;
        // A saved state restores the info dialog texts, the status text and the refresh flags;
        // restore becomes true if the dialog was showing or an info fetch was in progress.
        if (savedInstanceState != null) {
            restore = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restore;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restore = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Writes the restored title straight to the label so it shows before the service
            // reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(STATE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        } else {
            restore = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row is read from the launching intent each time onCreate runs, and is
            // -1 when absent.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }

        autoPlayPending = false;
        // When the manager is idle, this either starts an asynchronous load (expandable lists) or
        // builds the list synchronously from resources. When the manager is already loading or
        // expanding, nothing new starts and its broadcast delivers the list.
        if (!Audio493522_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493522_track_types, R.array.Audio493522_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored or visible info dialog passes max age 0 instead of the 24-hour limit.
                long maxAge = showingTrackInfo || restore ? 0L : MAX_PLAYLIST_AGE;
                loadPlaylistService(maxAge);
            } else {
                // Non-expandable lists are built here from the four resource arrays with the saved
                // modes and shown at once; no manager broadcast follows.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio493522/playlist_1";
                expander = expander.withResources(this, R.array.Audio493522_track_files, R.array.Audio493522_track_titles, R.array.Audio493522_track_descriptions, R.array.Audio493522_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after rotation they were already
            // restored from the saved state above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio493522_track_types, R.array.Audio493522_track_files);
            }
            // Resumes the refresh progress if an expansion is still running; before the menu
            // exists, this only sets progressStarted.
            if (Audio493522_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        /* Make the volume keys control the correct media stream */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Load banner and content ad */
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies colours with the no-choice value; onToolbarSwatchReady applies them again once
        // the toolbar colours are known.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Inflates a fresh info layout whenever the dialog is created and keeps it in
            // trackInfoView for onPrepareDialog and onSaveInstanceState; OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            // An indeterminate spinner. Cancelling it while a loader exists cancels the loader and
            // removes the dialog, so the next request creates and prepares a new one.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is promoted to an always-shown action with an icon when enabled, and removed
        // otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set; a progress request recorded
        // while the menu was missing is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch and drops the service reference; unbinding has already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            // Saves the scroll position first, since the expanded list replaces the adapter's data
            // and refreshList scrolls back to the saved row.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            // The three repeat entries apply only when a list exists, and show no toast; without a
            // list the selection goes on to the base class.
            case R.id.repeat_mode_all: {
                processed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                processed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                processed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            // Prefers the service's now-playing text, with the url appended for remote items; then
            // the activity list's current item; then the station name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String station = AppUtils.getStationName(this, stationId);
                    text = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            }
            // The shuffle entries change the mode without a toast; processed stays false, so the
            // base class also receives the selection.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        // Items not handled here fall through to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    /** Saves the list position when leaving the activity */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and the playback state every time the screen is left.
        saveListPosition();
        retainedInstance = false;
    }

    /** Sets text values in the dialog when it is opened or when the screen rotates */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the info layout from the trackInfo fields. Each optional section (artist,
                // album, year, station status, description) shows its heading, line and text only
                // when its text is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows a placeholder string instead of hiding the
                        // section.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDividerLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistDividerLine != null) {
                            artistDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistDividerLine != null) {
                            artistDividerLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumDivider = trackInfoView.findViewById(R.id.album_heading);
                    View albumDividerLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumDividerLine != null) {
                            albumDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumDividerLine != null) {
                            albumDividerLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearDivider = trackInfoView.findViewById(R.id.year_heading);
                    View yearDividerLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearDividerLine != null) {
                            yearDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearDividerLine != null) {
                            yearDividerLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDividerLine != null) {
                            shoutcastDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastDividerLine != null) {
                            shoutcastDividerLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDividerLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDividerLine != null) {
                            descriptionDividerLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionDividerLine != null) {
                            descriptionDividerLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Starts the info fetch for the stored item each time the spinner is prepared.
                // Live streams fetch station statistics unless isNewBadHtml returns false for the
                // url, in which case the dialog shows at once without statistics.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (!isNewBadHtml(item.url)) {
                            showTrackInfo(item, ListenerStats.empty());
                        } else {
                            Audio493522StatsCallback listener = new Audio493522StatsCallback(this, item);
                            trackInfoItem = item;
                            ShoutcastStatsTask loader = new ShoutcastStatsTask(listener);
                            trackInfoTask = loader;
                            loader.execute(item.url);
                        }
                    } else {
                        // Other items read their tags: assets through an asset file descriptor,
                        // everything else by url.
                        Audio493522TagsCallback listener = new Audio493522TagsCallback(this, item);
                        trackInfoItem = item;
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.url;
                                // A list still loading after the screen turned has the default folder.
                                String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                // Example: folder audio and url a.mp3 open audio/a.mp3, while a
                                // null or empty folder opens a.mp3 as is.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio493522InfoWithoutTagsTask(this, item));
                                }
                            }
                        } else {
                            FileInfoLoader fileLoader = new FileInfoLoader(listener);
                            trackInfoTask = fileLoader;
                            fileLoader.execute(item.url);
                        }
                    }
                } else {
                    // Without a stored item, an error task is posted instead.
                    if (handler != null) {
                        handler.post(new Audio493522InfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the stored mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedMenuItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(selectedMenuItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off entry; one-track and all-tracks select their own
                // entries.
                int selectedMenuItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        selectedMenuItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedMenuItem = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(selectedMenuItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each ringtone request code sets the matching sound for the stored row when the first
        // result is a grant; a denial or an empty result does nothing. Other codes go to the base
        // class.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The stored request is cleared after any answer, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists involve the manager here: status EXPANDED starts a new expansion,
        // SAVED reloads with the 24-hour limit, and any other status leaves the current list as
        // is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio493522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Save the activity on screen orientation changes */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved only while a fetch runs, so onCreate can tell the fetch was
        // interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollable = trackInfoView.findViewById(R.id.scrollview);
            if (scrollable != null) {
                trackInfoScrollY = scrollable.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS, progressStarted);
        outState.putBoolean(STATE_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /** Setup receivers, then bind to the player service. */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE so the service is created if needed; the reference arrives
        // later in onServiceConnected.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once, and its field is cleared when onStop unregisters it,
        // so a null field means the receiver is not registered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service reference exists; on a first start there is
        // none yet, so the controls show the idle state until onServiceConnected calls this again.
        updateSeekBar();
    }

    /** Saves the playlist, unbinds from the player and removes the receivers */
    @Override
    public void onStop() {
        super.onStop();
        // Saves the list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio493522_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressStarted, so a menu rebuilt later starts without progress.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // Any toolbar colour other than the no-choice value paints the controls bar, found by the
        // id it kept when the stub was inflated.
        if (toolbarColor != 0xFFFFFFFF) { // user selected a color
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override // AndromoActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Receives the results of setting a ringtone */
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
     * Applies playlist manager results. A loaded or expanded list replaces the activity's list,
     * takes the stored modes and is synced to the service; a failed load starts an expansion; an
     * expanding error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared against the old list before it is replaced, and a service with no list
                // counts as the same. samePlaylist can be true only when audioService was non-null
                // at this check.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio493522_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes the stored modes, not the ones it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync with the service, redraw the rows, update the indicators, then
                    // save, so the save writes the list with the stored modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // If the service was on the old list, or had none, it now gets the new one
                    // outright.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list starts the blinking time again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as the loaded case, but without a save, since the expansion request already
            // asked the manager to save; the refresh progress ends even when no list arrived.
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio493522_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenu();
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusError = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.STATUS");
                if (statusError != null) {
                    // The status extra is parsed with valueOf, and only an expanding error ends
                    // the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusError);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Updates the UI on audio service broadcasts */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored entirely.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateData = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.STATE");
                // The state extra holds a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateData);
                switch (state) {
                    // Preparing shows the new title, the pause button, a zeroed bar and a steady
                    // time label.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped zeroes the bar, shows play and blanks the title, unless the title
                    // already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-runs updateSeekBar, which also starts the progress updater.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after any state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Applied only once the seek bar is cached; the position extra defaults to 0.
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // instead while the service is stopped, unless the label already shows no-track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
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
            // An error message replaces the title text; a missing message leaves the title
            // unchanged.
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Syncs the cache item states with the playlist and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose list and services the task reads; it must be assigned before execute,
         * since doInBackground dereferences it at once.
         */
        Audio493522 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reconciles each row's cache record with its file and with the player, and returns
            // whether any row changed; once cancelled, the loop stops before the next row.
            Playlist currentPlaylist = activity.playlist;
            boolean requiresRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays this list, each row is compared with the service's
                    // current item. Otherwise the comparison is made against AudioItem.empty(),
                    // and playlistIsPlaying being false keeps the current-track branches off
                    // anyway.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentTrack = item.isSameAs(current);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned item stays pinned only when the cache is enabled and
                                // its file still exists. A downloaded item that is not
                                // pinned becomes pinned under the same condition, and otherwise
                                // drops back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        requiresRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    requiresRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live streams start downloading. A row still marked as playing or
                                // streaming that is not the service's current track is reset to
                                // stopped.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    requiresRefresh = true;
                                }
                            }
                            // The current track of the playing list gets STREAMING or PLAYING
                            // while it plays and PAUSED while paused; other service states leave
                            // it unchanged.
                            if (playlistIsPlaying && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    requiresRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    requiresRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded-file checks run. Example: a
                    // pinned row whose file is gone becomes unpinned, and a downloaded, unpinned
                    // row whose file exists becomes pinned; both set requiresRefresh.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                requiresRefresh = true;
                            }
                        }
                    }
                }
            }
            return requiresRefresh;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread and redraws the rows only when a change was
            // reported and the task was not cancelled.
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // refresh the cache status area
                }
            }
        }
    }

    /** Connection to the audio player service */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // On connect, takes the service from the binder's reference, redraws the controls, and
        // restarts the blinking time if the service is paused on this list.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((AudioServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // If the service already holds a non-empty list that isSameAs the activity's, the
            // activity and its adapter switch to the service's instance so both share one object.
            // If the service holds none or an empty one, it gets the activity's list. A different
            // non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePending(false);
                }
                // Pending auto-play runs here when refreshList could not start it because the
                // service was missing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears the bound flag; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service from the binder, switches it to one cache file, and loads this
        // screen's index file in the background.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCacheInBackground(CACHE_FILENAME);
        }

        // Clears the bound flag and the cache handle; the service reference itself stays.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheHandle = null;
        }
    };

    /** Updates the progress bar once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Moves the bar and the time label to the service's position, with 0:00 shown when the
            // position is -1, and reposts itself after 1000 ms while the service is still playing;
            // once playback stops, the chain ends.
            if (audioService != null) {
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
        }
    };
}
