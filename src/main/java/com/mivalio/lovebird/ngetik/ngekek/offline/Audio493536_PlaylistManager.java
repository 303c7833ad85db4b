/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast carrying filename, playlist id or status extras.
 * Each stage is stored as a PlaylistStatus in a field and in private shared preferences, so other
 * components can poll it through readStatus and the is… helpers. A loaded or expanded playlist
 * goes into a static field, and expand and save both work on that playlist, so a load or
 * setCurrentPlaylist has to come first. Cancel intents are acted on in onStartCommand on the main
 * thread, where they flag the running loader and expander.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves
 * playlists on a worker thread and reports the results by local broadcasts.
 */
public class Audio493536_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.PLAYLIST_ID";


	private static final String EXTRA_FILES_RES_ID = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String PREF_NAME = 
			"com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager";

	public static final String PREF_KEY_STATUS = 
			"STATUS";

	/**
	 * Static, so it is shared by every instance of the service and outlives one service run while
	 * the process lives; load, expand and setCurrentPlaylist all replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing resets this, so once a cancel arrives, every later load or expand handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public Audio493536_PlaylistManager() {
		super("Audio493536_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, 
				context, Audio493536_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads the playlist saved in the given file, unless it is older
	 * than maxAgeMilliSecs.
	 * 
	 * @param filename
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMilliSecs) {
		// Returns null unless the file loads and is young enough. The STALE, NOT_FOUND or
		// ERROR_LOADING status it sets explains the failure. A cancelled load sets no status here;
		// the caller detects it.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The clock is read before loading, so time spent reading the file does not count
			// towards the age.
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed()) {
				long timePlaylistSaved = loader.savedTimeMillis;
				long playlistAge = timeNow - timePlaylistSaved;
				// A negative age means the saved time lies in the future, which is treated as
				// stale too. Example: max age 86,400,000 and a file saved 90,000,000 ms ago gives
				// STALE and a null result.
				if (maxAgeMilliSecs > 0 
						&& (playlistAge < 0 || 
								playlistAge > maxAgeMilliSecs)) {
					// File exists, but is too old
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	/**
	 * Reads from preferences rather than the field, so it works without a running service. Returns
	 * UNKNOWN when nothing was ever stored. valueOf throws if the stored text is not a constant
	 * name; putStatus writes name(), which matches.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.
				getSharedPreferences(
						PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null && 
				prefs.contains(PREF_KEY_STATUS)) {
			result = 
					PlaylistStatus.valueOf(
						prefs.getString(PREF_KEY_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * The same prefix starts the action and broadcast names; the extra names use a shorter prefix
	 * without it.
	 */
	public static String getActionPrefix() {
		return "com.mivalio.lovebird.ngetik.ngekek.offline.Audio493536.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. A successful save
	 * returns early, so the error path runs only on failure. The new loader replaces the field, so
	 * cancel and onDestroy act on the save.
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String filename){
		if(playlistToBeSaved != null && 
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToBeSaved);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Field and preference are updated together, so in-process reads and polling readers agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = 
				new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = 
				new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A status remains in preferences after its stage ends, for example SAVED, until the next
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == 
				PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a saving loader is left running instead of being marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && 
				(expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Should never be called directly. Only by the 
	 * super class {@link IntentService}.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
				long maxAgeMilliSecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								1000 * 60 * 60 * 24);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loading, because a cancel from the main thread can land while the
				// load runs. The expander is checked as well because this instance may have
				// cancelled an earlier expand.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(resultIntent);
				} else {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if(currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// All four resource ids must be supplied; the default of 0 is not a valid id,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING
									, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					} else {
						Resources res = getResources();
						if(res != null) {
							// Stored in the field before the work starts so that a cancel from
							// onStartCommand can reach it.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, 
									currentPlaylist.name);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = 
										res.getStringArray(descriptionsResId);
								String[] trackTypes = 
										res.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								// The new playlist keeps the current one's id, name and metadata
								// and gains tracks from the four arrays, read as parallel lists.
								playlist = 
										expander.addTracks(
												files, titles, descriptions, 
												trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived while tracks were being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded playlist before it is stored and
						// broadcast below.
						AudioService.onPlaylistExpanded(playlist);
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Class-qualified because the local variable shadows the static field.
						Audio493536_PlaylistManager.currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
						broadcaster.sendBroadcast(resultIntent);
						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion before SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent would only reach this intent after the work
			// queued before it finishes.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any loader or expander still
				// running and shuts down the IntentService queue.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
