package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run one at a time on the IntentService worker thread. Cancel requests are handled in
 * onStartCommand on the main thread, so they take effect while an earlier request is still
 * running. The status is mirrored into shared preferences so other components can read it through
 * readStatus.
 */
public class Audio493514_PlaylistManager extends IntentService {

    // Broadcasting
    private LocalBroadcastManager broadcastManager;

    // State-data
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Internal managers
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    // Cancellation
    private volatile boolean cancelled;

    /**
     * Prefix for actions/broadcasts.
     */
    private static final String ACTION_PREFIX = "com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager.";

    /**
     * Prefix for intent extras.
     */
    private static final String EXTRA_PREFIX = "com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.";

    /**
     * Action to broadcast when the manager has saved a playlist.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Action to broadcast when the manager has loaded a playlist.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Action to broadcast when the manager has expanded a playlist.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to broadcast when the manager could not load a playlist.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Error action broadcast when the manager fails to save/load/expand or is cancelled.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Save playlist action.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Load playlist action.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Expand playlist action.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Cancel any async action.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the file stored in app-data.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Unique identifier for a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Used for expanding a playlist.  Resource ID for the array which contains the sound file names.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Used for expanding a playlist.  Resource ID for the track title array, corresponds to each file.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Used for expanding a playlist.  Resource ID for the descriptions of each track.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Used for expanding a playlist.  Resource ID for the track types of each track.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * For the expand action only - if the playlist should be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Number of millisecs that a playlist remains fresh.  After this period the stored playlist
     * is treated as stale and not loaded.  A value of zero or less disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // One day.
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Current status of the current Playlist manipulation.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The name of the shared preferences file used for activity communication.
     */
    public static final String PLAYLIST_MANAGER_PREFS = "com.mivalio.lovebird.ngetik.ngekek.offline.Audio493514.PlaylistManager";

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio493514_PlaylistManager() {
        super("Audio493514_PlaylistManager");
    }

    /**
     * Makes a standard intent for requesting the load of a playlist file.
     *
     * @param context - handling/sending Context
     * @param filename - name of the playlist in local device storage
     * @return An intent for requesting the load of the named playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check. The one-day default applies only when this
        // extra is absent.
        Intent createdIntent = new Intent(ACTION_LOAD, null, context, Audio493514_PlaylistManager.class);
        createdIntent.putExtra(EXTRA_FILENAME, filename);
        createdIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return createdIntent;
    }

    /**
     * Loads a playlist file in a blocking fashion.  If the stored playlist is older than
     * maxAgePeriod it is reported as stale and not loaded.
     *
     * @param filename - name of the playlist file in app-data
     * @param maxAgePeriod - maximum age of the stored playlist in millisecs
     * @return Playlist object or null if loading could not occur or is in progress
     */
    private Playlist loadPlaylist(String filename, long maxAgePeriod) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The age is measured from just before the load. With a file modified 90,000,000
                // ms earlier and a max age of 86,400,000, the age is over the limit, so the
                // playlist is STALE. A negative age, from a file timestamp in the future, is also
                // STALE unless the check is off.
                long lastUpdated = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the load is cancelled without an exception, this returns null and leaves the
                // status as it was.
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long existenceAge = lastUpdated - playlistFile.savedTimeMillis;
                    if(maxAgePeriod <= 0 || (existenceAge >= 0 && existenceAge <= maxAgePeriod)) {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the LOADED broadcast goes out in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfEx) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the current status from shared preferences.
     *
     * @param sourceContext - Context used to read preferences
     * @return The current PlaylistStatus persisted in shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper sourceContext) {
        // Returns UNKNOWN when no status has been written yet. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = sourceContext.getSharedPreferences(Audio493514_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if(statusPrefs != null && statusPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Return the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance. The IntentService stops itself
        // once its queue drains.
        return Audio493514_PlaylistManager.currentPlaylist;
    }

    /**
     * Set the new currently loaded playlist settings.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist to app-local storage.
     *
     * @param savedList - the playlist to save
     * @param filename - name of the file to write
     */
    private void savePlaylist(Playlist savedList, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (savedList != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(savedList);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and broadcast at the end of the method.
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persist the manager current status.
     *
     * @param newStatus - the new status to save
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so broadcasts that read status.name() see the new value.
        status = newStatus;

        // Write new status to shared-preferences
        writeStatus("STATUS", newStatus);
    }

    /**
     * Report the save successful broadcast message.
     *
     * @param savedFile - the file name that was saved.
     */
    private void broadcastPlaylistSaved(String savedFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, savedFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Write a preference value to the prefs file.
     *
     * @param prefKey - the key name of the preference
     * @param statusValue - the value of the preference
     */
    private void writeStatus(String prefKey, PlaylistStatus statusValue) {
        SharedPreferences statusPrefs = getSharedPreferences(Audio493514_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if(statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if(statusEditor != null) {
                statusEditor.putString(prefKey, statusValue.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                statusEditor.commit();
            }
        }
    }

    /**
     * Response to a request for audio content.  Implements the load, expand and save requests.
     *
     * @param intent - the request the service should process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent is checked for null before it is used.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInterval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio493514_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                if (loadFileName != null && !"".equals(loadFileName)) {
                    Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAgeInterval);
                    // Cancellation is checked after the load returns, because onStartCommand can
                    // cancel the loader mid-load. The cancelled flag is only ever set to true, so
                    // once set, every later load handled by this instance is reported as
                    // cancelled.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a load succeeds.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Playlist was not loaded.
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on currentPlaylist, so a load or a setCurrentPlaylist call must
                // come first.
                Playlist expandPlaylist = currentPlaylist;
                if(expandPlaylist != null) {
                    // First read all intent parameters and initialize all API and resources passed-in.
                    String paramPlaylistID = expandPlaylist.id;
                    // These keys are private, so only code in this class can set these extras.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpandingFlag = false;
                    // If the filename extra is absent, saveFile is null and the flag is still
                    // read. Saving later then ends in ERROR_SAVING.
                    if (!"".equals(saveFile)) {
                        saveAfterExpandingFlag = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Execute expansion.
                    Playlist expandedPlaylist = null;
                    // A cancel received before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
                            if (expander != null) {
                                String[] filePlaylist = resources.getStringArray(filesResID);
                                String[] titlesPlaylist = resources.getStringArray(titlesResID);
                                String[] descPlaylist = resources.getStringArray(descResID);
                                String[] tracksPlaylist = resources.getStringArray(trackTypesResID);

                                expander.author = expandPlaylist.author;
                                expander.category = expandPlaylist.category;
                                expander.description = expandPlaylist.description;
                                expander.artwork = expandPlaylist.artwork;
                                expandedPlaylist = expander.addTracks(filePlaylist, titlesPlaylist, descPlaylist, tracksPlaylist).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, paramPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the optional save, so the
                        // expanded list is what gets written.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Persist the expanded playlist if necessary.
                        if (saveAfterExpandingFlag) {
                            // The save overwrites the EXPANDED status with SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFile);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, paramPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If there is no current playlist, it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called on service shutdown.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled on shutdown.
        if(this.status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Startup initialization.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles cancel requests before the intent is queued.
     *
     * @param intent  - the received intent message
     * @param flags  - intent flags
     * @param startId  - id of the instance
     * @return - the start mode reported by IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued. stopSelf ends the service, and IntentService
        // drops requests that are still queued when it is destroyed. The cancel intent itself is
        // still queued by super and is a no-op in onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Filename and playlist ID extras are added only when non-null, so receivers must allow either
     * one to be missing. The status extra is always present.
     */
    private void broadcastError(String attemptedFilename, String relatedPlaylistID) {
        Intent loadCompleteIntent = new Intent();
        loadCompleteIntent.setAction(ACTION_ERROR);
        loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadCompleteIntent.putExtra(EXTRA_STATUS, status.name());

        // Add the parameters which failed
        if(attemptedFilename != null) {
            loadCompleteIntent.putExtra(EXTRA_FILENAME, attemptedFilename);
        }
        if(relatedPlaylistID != null) {
            loadCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, relatedPlaylistID);
        }
        broadcastManager.sendBroadcast(loadCompleteIntent);
    }

    static boolean isExpanding(ContextWrapper ctxToCheck) {
        return Audio493514_PlaylistManager.readStatus(ctxToCheck) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper ctxToCheck) {
        PlaylistStatus currentStatus = Audio493514_PlaylistManager.readStatus(ctxToCheck);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctxToCheck) {
        PlaylistStatus currentStatus = Audio493514_PlaylistManager.readStatus(ctxToCheck);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
}
