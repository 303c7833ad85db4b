/*
 * Loads, saves and expands playlists on an IntentService worker thread. Each phase is recorded as
 * a PlaylistStatus, both in a field and in private SharedPreferences, so other components can poll
 * it through readStatus and the is* helpers. onHandleIntent dispatches by action: LOAD reads a
 * file through Playlist.PlaylistLoader, EXPAND builds a new playlist from four resource string
 * arrays through Playlist.PlaylistExpander, and SAVE writes the static current playlist. Results
 * go out as local broadcasts built from the two prefix constants. CANCEL is caught in
 * onStartCommand on the main thread, where it sets flags that the worker checks after loading or
 * before and after expanding.
 */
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

public class Audio493526_PlaylistManager extends IntentService {

    /**
     * Ends with a dot; the preference file name is this prefix with that final dot removed, and
     * broadcast actions append "broadcast.<NAME>" to it.
     */
    private static final String PlaylistManagerActionPrefix = "com.mivalio.lovebird.ngetik.ngekek.offline.Audio493526.PlaylistManager.";
    /**
     * Every extra key is this prefix plus a suffix such as FILENAME, STATUS or PLAYLIST_ID, so
     * senders and receivers must build keys the same way.
     */
    protected static final String PlaylistManagerActionPrefixExtra = "com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.";
    protected static final String LOAD_ACTION = PlaylistManagerActionPrefix + "action.LOAD";
    protected static final String SAVE_ACTION = PlaylistManagerActionPrefix + "action.SAVE";
    protected static final String EXPAND_ACTION = PlaylistManagerActionPrefix + "action.EXPAND";
    protected static final String CANCEL_ACTION = PlaylistManagerActionPrefix + "action.CANCEL";

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status for use in broadcasts; volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL in onStartCommand and never reset for the life of this instance, so every
     * later LOAD or EXPAND handled by it reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save, so a cancel from the main thread reaches whichever loader is
     * currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND success and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return PlaylistManagerActionPrefix;
    }

    /**
     * MAX_AGE_MILLISECS is set to 0, which disables the staleness check in loadPlaylist; an intent
     * without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context applicationContext, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null,
                applicationContext, Audio493526_PlaylistManager.class);
        intent.putExtra(PlaylistManagerActionPrefixExtra + "FILENAME", filename);
        intent.putExtra(PlaylistManagerActionPrefixExtra + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on stale, not found, I/O error, or when the loader ends cancelled or failed. A
     * failed load sets ERROR_LOADING; a cancelled one leaves the caller's LOADING.
     */
    private final Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Published in the field before load runs, so onStartCommand can mark this loader
        // CANCELLED while the load is still in progress.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Age is measured from the start of the load. Example: maxAgeMs 86,400,000 with
                // savedTimeMillis 90,000,000 ms earlier gives ageMs > maxAgeMs, so the status is
                // STALE and null is returned. A negative age (a saved time in the future) is also
                // stale, and maxAgeMs of 0 or less skips the check.
                long timeMs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && (!loader.hasFailed())) {
                    long ageMs = timeMs - loader.savedTimeMillis;
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preference file and key that saveStatus writes, so any component can query
     * the status. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(
                PlaylistManagerActionPrefix.substring(0, PlaylistManagerActionPrefix.length() - 1),
                MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private final void savePlaylist(final Playlist playlist, final String filename) {
        // Bad input is rejected before SAVING is set, so the error broadcast carries ERROR_SAVING
        // plus the filename when it is not null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Because status is SAVING while this loader runs, onDestroy leaves it alone rather than
        // cancelling the write.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition is persisted. commit writes synchronously, so the worker waits for the
     * preference write before continuing.
     */
    private final void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private final void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManagerActionPrefix
                + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManagerActionPrefixExtra + "FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    private final void saveStatus(final String id, final PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PlaylistManagerActionPrefix.substring(0, PlaylistManagerActionPrefix.length() - 1),
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(id, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this. FILENAME
     * and PLAYLIST_ID are added only when they are not null.
     */
    private final void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManagerActionPrefix
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManagerActionPrefixExtra
                + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(PlaylistManagerActionPrefixExtra
                    + "FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(PlaylistManagerActionPrefixExtra
                    + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only during expansion; once it finishes the status moves to EXPANDED or an error, and a
     * following save shows as SAVING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, so both return true
     * during an expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio493526_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio493526_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled; receivers must register with LocalBroadcastManager in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is marked cancelled on destroy, but not while status is SAVING, so an
        // in-progress save is left to finish. A running or pending expander is cancelled either
        // way.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is set before the filename is checked, so an empty or missing name goes
                // from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(PlaylistManagerActionPrefixExtra + "FILENAME");
                long maxAgeMs = intent
                        .getLongExtra(PlaylistManagerActionPrefixExtra + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // An expander left over from an earlier EXPAND in this instance is also
                    // checked, and cancellation takes priority over the null and success branches.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // STATUS here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent returnIntent = new Intent();
                        returnIntent
                                .setAction(PlaylistManagerActionPrefix
                                        + "broadcast.PLAYLIST_NOT_LOADED");
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        returnIntent.putExtra(
                                PlaylistManagerActionPrefixExtra
                                        + "STATUS", status.name());
                        returnIntent.putExtra(
                                PlaylistManagerActionPrefixExtra
                                        + "FILENAME", filename);
                        broadcastManager.sendBroadcast(returnIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(PlaylistManagerActionPrefix
                                        + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra(
                                        PlaylistManagerActionPrefixExtra
                                                + "FILENAME", filename);
                        broadcastIntent
                                .putExtra(
                                        PlaylistManagerActionPrefixExtra
                                                + "PLAYLIST_ID",
                                        playlist.id
                                );
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever LOAD or setCurrentPlaylist left. With no current playlist the
                // status goes to ERROR_EXPANDING and the error broadcast has no filename or id.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource ids default to 0. That is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so senders must
                    // supply every id.
                    final int filesResId = intent
                            .getIntExtra(
                                    PlaylistManagerActionPrefixExtra
                                            + "FILES_RES_ID", 0);
                    final int titlesResId = intent
                            .getIntExtra(
                                    PlaylistManagerActionPrefixExtra
                                            + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent
                            .getIntExtra(
                                    PlaylistManagerActionPrefixExtra
                                            + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent
                            .getIntExtra(
                                    PlaylistManagerActionPrefixExtra
                                            + "TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra(PlaylistManagerActionPrefixExtra + "FILENAME");
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(
                            PlaylistManagerActionPrefixExtra + "SAVE_AFTER_EXPANDING",
                            false
                    );
                    // This is true only if a CANCEL reached onStartCommand before this intent ran;
                    // it returns before any expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name
                            );
                            if (expander != null) {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // The expanded playlist inherits the source playlist's metadata.
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                newPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over a null result, so cancellation is
                    // never reported as ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Order on success: set status EXPANDED, notify AudioService, replace
                        // currentPlaylist, broadcast, then optionally save. The save moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(PlaylistManagerActionPrefix
                                        + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent
                                .putExtra(
                                        PlaylistManagerActionPrefixExtra
                                                + "PLAYLIST_ID",
                                        newPlaylist.id
                                );
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (save)
                            savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // SAVING is set even if savePlaylist then rejects a null playlist or filename and
                // switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra(PlaylistManagerActionPrefixExtra + "FILENAME");
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is busy. super still queues the CANCEL intent, which onHandleIntent then ignores.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
