/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static is* helpers can query progress from
 * any Context. A loaded or expanded playlist is kept in the static currentPlaylist and handed to
 * AudioService. Expand and save read that field back, so they need it set first by a load, an
 * expand or setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader or expander through the volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio493522_PlaylistManager extends IntentService 
{
	private static final String ACTION_PREFIX = "com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT and carries
	 * filename, playlist id or status extras depending on the outcome.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Equals 86,400,000 ms and applies only when a load intent has no max-age extra, which
	 * createLoadIntent always supplies.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 1 day
	
	/**
	 * The status is stored under SHARED_PREF_STATUS as the enum constant's name, and readStatus
	 * turns it back with PlaylistStatus.valueOf.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager";
	
	public static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
	/**
	 * Static, so the playlist outlives any one service instance; load and expand set it, and save
	 * and expand read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	public Audio493522_PlaylistManager() 
	{
		super("Audio493522_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service. A max-age of 0 makes loadPlaylist skip the age
	 * check, so a saved playlist of any age is accepted instead of being reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(Audio493522_PlaylistManager.ACTION_LOAD, null, context, Audio493522_PlaylistManager.class);
		i.putExtra(Audio493522_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
		i.putExtra(Audio493522_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 0L); // Specifying 0 to force a re-load
		return i;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, throws or is stale. On cancel no status is
	 * set here, so it stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
        	try
        	{
			    // The clock is read before load, so time spent loading does not count toward the
			    // playlist's age.
			    long currentTimeMillisecs = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	
	        	if (!loader.isCancelled() && !loader.hasFailed()) // Check if loading completed successfully (or was cancelled or failed)
        		{
	        		// Playlist loaded successfully, but check how recent it is...
	        		long ageMillisecs = currentTimeMillisecs - loader.savedTimeMillis;
	        		
	        		// With the default limit of 86,400,000 ms, a playlist saved 7,200,000 ms (2 h)
	        		// earlier is FRESH, and one saved 108,000,000 ms (30 h) earlier is STALE. A
	        		// negative age, from a save time in the future, is also STALE unless
	        		// maxAgeMillisecs is 0 or less.
	        		if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
	        		{
		        		playlist = loader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		// Hand the playlist to the audio service
		        		AudioService.onPlaylistLoaded(playlist);
	        		}
	        		// Else, the loaded playlist is older than the specified maximum age
	        		else
	        		{
	        			setStatus(PlaylistStatus.STALE);
	        		}
        		}
	        	else if (loader.hasFailed())
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
        	}
        	catch (FileNotFoundException fex)
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException ex)
        	{
        		ex.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
		{
			String statusName = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Gets the app-specific prefix for all PlaylistManager actions and broadcasts.
	 * @return the prefix
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING, and so does an
	 * IOException from save. Success returns early after SAVED and its broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
            try
            {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			}
            catch (IOException e)
            {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the in-memory field, which the broadcasts read, in step with the persisted value that
	 * readStatus reads.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(SHARED_PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(INTENT_EXTRA_FILENAME, filename);

	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes to storage before returning; every setStatus call runs inside onHandleIntent
	 * on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
		    	editor.commit();
			}
		}
	}

	/**
	 * The status extra copies the current status field, so each error path calls setStatus with
	 * the failure status just before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());

        if (filename != null)
        {
        	intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
	        intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status, so they report the last recorded step even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{		
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// While SAVING, the loader's state is left untouched so the save can go on; the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) // Leave a running save alone
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				// Stop loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			// Stop expanding
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{	
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS; an explicit 0 or
				// negative value turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					// A cancel takes precedence: if the flag, the loader or the expander reports
					// cancelled, CANCELLED_LOADING is sent as an error even when a playlist came
					// back.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// See if the operation was cancelled
					if (cancelled || ((loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
					    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);

					    broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// The local copy shadows the static field and keeps one playlist for the whole
				// expansion, even if setCurrentPlaylist changes the field meanwhile.
				Playlist currentPlaylist = Audio493522_PlaylistManager.currentPlaylist;
				String playlistId = null;
				
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
					// These ids name string-array resources that are read below and passed
					// together to addTracks.
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					boolean saveAfterExpanding = false; 
					// A null filename also passes this test, so the save flag is honoured and
					// savePlaylist then reports ERROR_SAVING; only an empty string rules out the
					// save.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// See if the operation was cancelled
					if (cancelled)
					{
						// Reached when a cancel arrived before the expander existed; a cancel
						// during expansion is seen later through expander.isCancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// A new expander is made for each request and kept in the field so
							// that onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(typesResId);

								// Copy over default settings from current playlist
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								
								// All default track/playlist metadata has been set, so trigger track expansion
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// See if the operation was cancelled
					if (expander != null && expander.isCancelled())
					{
						// Checked before the playlist, so a cancelled expansion is reported as
						// CANCELLED_EXPANDING even when build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						// The order is status, AudioService, then currentPlaylist and the
						// broadcast, then the optional save, whose SAVING and SAVED statuses
						// overwrite EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio493522_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
						
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand; playlistId is still
					// null, so the error broadcast has no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expansion already running in onHandleIntent. The intent is still passed to super
			// and queued, where onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
