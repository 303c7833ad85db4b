/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items keyed by URL. It drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services with intents,
 * and four inner receivers, registered in onCreate and unregistered in onDestroy, read their local
 * broadcasts back. The statusListener attached to the current map stamps lastChangeTime on each
 * status change, and saves compare that stamp against lastSaveTime. Each started download raises
 * pendingCount and keeps the service in the foreground; the receivers lower the count and, at
 * zero, save if needed and leave the foreground. The static cacheMaps registry holds maps by cache
 * file name so that saves, switches and background merges can find them.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
* Service that manages the audio download cache and the cache files
* it is saved to and loaded from.
*/
public class AudioCacheService extends Service implements AudioCacheHandle {
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through this
     * LocalBroadcastManager, which delivers only inside the app's own process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra listener; statusListener forwards each status change to it after
     * broadcasting, but only when it is not null.
     */
    private AudioCacheHandle.CacheStatusCallback callerListener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Keys of downloads this service started or saw begin. The receivers set it back to null when
     * its last key is removed, and isDownloading treats null as empty.
     */
    private Set<String> downloadingKeys;
    /**
     * Number of downloads holding the service in the foreground. startForegroundNotification
     * raises it, the receivers lower it, and the receivers clamp it at zero before leaving the
     * foreground.
     */
    private int pendingCount;
    /**
     * Passed to every map this service creates or adopts. It turns a file deletion result into a
     * DELETED broadcast on success, or an ERROR broadcast with a formatted message on failure.
     */
    private AudioCacheMap.CacheEventListener deleteListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onFileDeleted(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, filename)
                );
            }
        }
    };
    /**
     * Built when the instance is constructed, before onCreate runs; onCreate replaces it only when
     * it is null or the shared EMPTY_MAP.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * The map is given this listener in onCreate, switchCacheFile and the loader receiver.
     * Stamping lastChangeTime here is what makes hasChangedSinceSave true after any item changes
     * state.
     */
    private CacheStatusCallback statusListener = new CacheStatusCallback() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (callerListener != null) {
                callerListener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Static, so it is shared by every instance of the service in the process; registerCacheMap
     * creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty value means no cache file has been chosen yet; switchCache then keeps the entries
     * already in memory by merging them into the new map.
     */
    private String currentFilename = "";
    /**
     * Name of the cache file whose save is running, or empty when none; startSave refuses a second
     * save of that same name.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose foreground load is running, or empty; loadCache drops a
     * repeated request for it.
     */
    private String loadingFilename;
    /**
     * A cache file to load once the running save ends; the saver receiver loads it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Example: a save starts at 1000 ms, an item changes at 1500 ms, and SAVED sets lastSaveTime
     * to 1000, so 1500 > 1000 still reports unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so that each progress update rewrites the same notification instead
     * of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which clients reach the
        // public API directly.
        return new AudioServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older releases the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one passed to the NotificationCompat.Builder in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        /*
        * Replace a missing or empty cache map with a new one
        */
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here so that changes to the map stamp lastChangeTime and are rebroadcast.
        cacheMap.statusListener = statusListener;
        /*
        * Register for download updates
        */
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader results handled by FileDownloaderReceiver:
            // DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR.
            IntentFilter intentFilter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        /*
        * Register for cache saver updates
        */
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSave is not refused.
                savingFilename = "";
            }
        }
        /*
        * Register for cache loader updates
        */
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no foreground load in flight.
                loadingFilename = "";
            }
        }
        /*
        * Register for cache updater updates, sent when a download
        * for another cache file has been recorded in that file
        */
        if (updaterReceiver == null) {
            // AudioCacheUpdater reports here whether it recorded a download in a cache file other
            // than the current one.
            IntentFilter intentFilter = new IntentFilter("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_NOT_STICKY means the system does not restart a killed service unless
        // start requests are still pending, so each call here carries a real intent.
        String action = intent.getAction();
        // START only brings the service up, which makes onCreate register the receivers; it does
        // nothing else.
        if (action.equals("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the current cache file. When both
            // are empty, startSave gets an empty name and returns without saving.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only if a status change came after the start
            // of the last completed save.
            if (! onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadCache ignores an empty name and a file that is already loading.
            loadCache(filename);
        } else if (action.equals("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DOWNLOAD")) {
            /*
            * Request to download a new file
            */
            String key = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY_INTENT");
            // The boolean that download returns is not used here, so a refused request gives no
            // reply to the sender.
            download(key, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI");
            // deleteCacheItem works asynchronously; its result reaches listeners as a DELETED or
            // ERROR broadcast.
            deleteCacheItem(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so results that arrive during or after destruction
        // are not applied to the map.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveIfChanged runs while cacheMap is still set. startSave registers the map in the
        // static cacheMaps, so the registry still holds it after cacheMap is cleared below.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached so that a map kept in cacheMaps no longer calls back into
            // this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    static int getDefaultCacheSize() {
        // Size argument given to every new AudioCacheMap that this service builds.
        return 1024;
    }


    /*************************************
    *
    *  Public API
    *
    *************************************
    */

    public final void setItemProgress(String key, int progress) {
        // This and the next three setters pass straight through to the current map, and they do
        // nothing after onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    /**
    * Request to download an item.
    * @param key    The URL of the item to download
    * @param overwrite    Whether to overwrite existing cached file, if any. Otherwise
    *                       if a cached file exists no download will be done
    * @param autoplay    Whether the item will be autoplayed on success
    * @param autoPlayIntent    The intent sent when the autoplayed item has been downloaded
    * @return    true if the item is already downloading, already cached, or its download was started
    */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // A repeated request for a download in flight neither posts the notification again nor
        // raises pendingCount.
        if (isDownloading(key)) {
            return true;
        }
        // A null or empty key, or a cleared map, leads to the final return false.
        if (cacheMap != null && key != null && key.length() > 0) {
            // A map entry counts as cached only while its file still exists. If the file is gone,
            // control falls through and the item is downloaded again.
            if (!overwrite && cacheMap.isCached(key)) {
                /*
                * If the file is already downloaded, do nothing unless overwriting is
                * specified
                */
                String filename = cacheMap.getCachedFilePath(key);
                if (new File(filename).exists()) {
                    // The item is reset to READY and listeners are told its path through
                    // ALREADY_IN_CACHE; no notification is posted and pendingCount is left
                    // unchanged.
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }
            // When caching is turned off in CachePrefs, nothing is queued and the method returns
            // false.
            final boolean cacheEnabled = CachePrefs.isCacheEnabled();
            if (cacheEnabled) {
                /*
                * Show a notification on the system notification drawer while we are downloading
                * (This turns into a foreground service)
                */
                Notification note = getNotificationBuilder()
                    .setContentText("").build();
                // pendingCount is raised before the download service starts, so the count already
                // covers this download when the first result broadcast arrives.
                startForegroundNotification(note);
                // Stays QUEUED until FileDownloader's DOWNLOADING broadcast moves the item to
                // DOWNLOADING.
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists.
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.allocateTempPath(key);
                // TO_PATH below is read back from the map after this setPath, so the downloader
                // writes to whatever path the map now reports for the key.
                cacheMap.setPath(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", key);
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH", cacheMap.getCachedFilePath(key));
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. The receivers compare
                // this tag with currentFilename to decide whether a result belongs to the map in
                // memory or must go to AudioCacheUpdater.
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // Always false to the downloader, whatever overwrite was; the argument only
                // decides whether the cached-file check above may end the call early.
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Recorded after the service start; the receivers use this set to decide which
                // results lower pendingCount.
                addDownloading(key);
                return true;
            }
        }
        return false;
    }

    /*
    * Download an item, requesting the default behavior
    * of not overwriting, not autoplaying, and no pending intent
    */
    public final boolean downloadDefault(String key) {
        // Returns download's result: true if the item is already in flight, already cached, or was
        // queued.
        return download(key, false, false, null);
    }

    /**
    * Ask FileDownloader to cancel a queued or running download.
    * @param key    The item to cancel
    */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            // Only QUEUED or DOWNLOADING items get a cancel request. The status is not changed
            // here; FileDownloader's CANCELLED broadcast later sets it and lowers pendingCount.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", key);
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache file tag lets the downloader's CANCELLED reply be matched against
                // currentFilename.
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
    * Delete a cached item
    * @return    true if the item was cached
    */
    public final boolean deleteCacheItem(String key) {
        // Returns false for a null or empty key, a cleared map, caching turned off, or a key the
        // map does not mark as cached.
        if (cacheMap == null || key == null || key.length() == 0 || !CachePrefs.isCacheEnabled() || !cacheMap.isCached(key)) {
            return false;
        }
        final String filename = cacheMap.getCachedFilePath(key);
        // An empty path skips all work but still returns true, since the map did mark the key as
        // cached.
        if (filename != null && filename.length() > 0) {
            if (new File(filename).exists()) {
                // The delete runs in the background and the method returns true before it
                // finishes. On success the callback unpins the item, resets it to READY and
                // broadcasts DELETED.
                new FileDeleteTask(
                    new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setPinned(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, filename);
                            } else {
                                broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, filename)
                                );
                            }
                        }
                    }
                ).execute(filename);
            } else {
                // The file is already gone, so the entry is just unpinned and reset to READY, and
                // no broadcast is sent.
                cacheMap.setPinned(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public final CacheItem getCacheItem(String key) {
        // After onDestroy the getters here fall back to an empty item, false, or an empty string
        // instead of touching a null map.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getCachedFilePath(String key) {
        return cacheMap != null ? cacheMap.getCachedFilePath(key) : "";
    }

    public final String getTempFilePath(String key) {
        return cacheMap != null ? cacheMap.getTempFilePath(key) : "";
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
    * Switch to a different cache map.
    * @param filename    The cache file to switch to
    */
    public final void switchCache(String filename) {
        // An empty name is ignored; a null name is not accepted, since length() is called on it.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // Already on the right cache file
                    // so nothing to do
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No cache file yet, so keep the current entries in the new map
                    switchCacheFile(filename, true);
                    return;
                }
                /*
                * Save the current cache before switching
                */
                saveCurrentCache();
            }
            // Example: current "a.cache", switching to "b.cache". The map for "a" is registered
            // and saved, then switchCacheFile adopts "b" from cacheMaps, or creates and loads it.
            // When cacheMap is null, the switch happens with no save.
            switchCacheFile(filename, false);
        }
    }

    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // An empty name is ignored, and a null map removes the entry for that name.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, before any map has been registered, or for a name with
        // no entry.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        } else {
            return cacheMaps.get(filename);
        }
    }

    /**
     * Loads another cache file and, on LOADED, merges the current map into it, adopts it, and
     * deletes the file; see the loader receiver's MERGE_AND_DELETE branch.
     */
    public final void loadCacheInBackground(String filename) {
        final Context context = this;
        // Files that earlier turned out missing or were merged already are skipped by their
        // not-found mark.
        if (filename.length() > 0 && !isMarkedNotFound(context, filename)) {
            // The current file is skipped, since its entries are already in memory.
            if (! filename.equals(currentFilename)) {
                Intent intent = new Intent(context, AudioCacheLoader.class);
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME", filename);
                // loadingFilename is not set here, so a background load does not block, and is not
                // blocked by, a foreground loadCache of another file.
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Preferences file named after the class's simple name; the flag is stored under
            // "notfound_" plus the file name, for example "notfound_old.cache".
            SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    // Once set, nothing in this class clears the flag, so loadCacheInBackground
                    // skips that file from then on; apply writes asynchronously.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    final boolean isDownloading(String key) {
        // Null-safe on both sides: a null key or a null set both give false.
        return (downloadingKeys != null && key != null && downloadingKeys.contains(key));
    }

    private void startForegroundNotification(Notification notification) {
        // This is raised once for every download that download starts.
        // Each finished, cancelled or failed download that the receivers count as pending lowers
        // it again. The service leaves the foreground only when it reaches zero.
        pendingCount++;
        // The same notification id is used each time, so each further download replaces the one
        // notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. Ongoing and alert-once, so
            // progress updates neither re-alert nor can be swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addDownloading(String key) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<String>();
        }
        // A set, so a key counts only once even when DOWNLOADING arrives after download has
        // already added it.
        downloadingKeys.add(key);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH", toPath);
        // Tells listeners that a download was skipped because the file for the URL is already on
        // disk at TO_PATH.
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
        // message, so listeners can tell a generic error from an item error.
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both a cancelled save and a cancelled load, identified only by FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeated request for the file already loading is dropped. The loader receiver
            // clears loadingFilename when that load ends.
            if (! filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A direct load of the file that was waiting for the save also clears the wait.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) {
            // Nothing to save, or already saving the file
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under its file name before the saver starts, so cacheMaps holds
        // the map to be written for that name.
        registerCacheMap(filename, map);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME", filename);
        savingFilename = filename;
        // Becomes lastSaveTime when SAVED arrives, so that changes made while the save runs still
        // count as unsaved.
        saveStartTime = System.currentTimeMillis();
        // On API 26 and later this uses startForegroundService, which requires the started saver
        // to call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    private void saveCurrentCache() {
        // When currentFilename is empty, both registerCacheMap and startSave ignore it and nothing
        // is saved.
        registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    private boolean hasChangedSinceSave() {
        // Both times start at zero, so nothing counts as changed until the first status change
        // stamps lastChangeTime.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    private void switchCacheFile(String filename, boolean requireMerge) {
        AudioCacheMap map = getCacheMap(filename);
        // With no registered map for the file, a fresh empty map becomes current and is
        // registered, and AudioCacheLoader is started for the file; its LOADED result comes back
        // through the loader receiver.
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // An adopted map gets this service's listeners again, since they may have been
            // detached by an earlier onDestroy.
            map.eventListener = deleteListener;
            map.statusListener = statusListener;
            // The merge runs only when asked and when the two maps differ, so switching to the map
            // already in use never merges a map into itself.
            if (requireMerge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after cacheMap, so the file name and the map change together.
        currentFilename = filename;
    }

    /**
    * Receives FileDownloader broadcasts, updates the cache map and
    * the download notification, and passes the results on to local receivers
    */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is tagged "a.cache", then the user switches to "b.cache".
            // DOWNLOADED arrives with matchingFile false. If b's map holds the URL, it is updated
            // here, and because the tags differ it is also passed to AudioCacheUpdater for
            // "a.cache".
            final boolean matchingFile = (cacheFilename != null && cacheFilename.equals(currentFilename));
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (matchingFile || cacheMap.contains(fromUri))) {
                    String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The key is added even when this service did not start the download, so later
                    // results for it are treated as pending here.
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, filename);
                }
            }
            // Separate if statements rather than else-if; each action string matches only one of
            // them.
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchingFile || cacheMap.contains(fromUri)) {
                        String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY_INTENT");
                            // A cancelled autoplay PendingIntent is ignored and the rest of the
                            // handling goes on.
                            try {
                                if (autoPlayIntent != null) {
                                    autoPlayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException ex) {
                                ;
                            }
                        }
                        /*
                        * Only count down pending downloads if this is the currently
                        * loaded cache or a download started here
                        */
                        boolean wasPending = matchingFile || isDownloading(fromUri);
                        /*
                        * Clear the pending download
                        */
                        if (downloadingKeys != null) {
                            // wasPending was computed before this removal, since afterwards
                            // isDownloading would return false for the key.
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filename);
                        // Example: two downloads started, so pendingCount is 2. The first
                        // DOWNLOADED brings it to 1 and the service stays in the foreground. The
                        // second brings it to 0, saves if changed, and stopForeground(true)
                        // removes the notification.
                        if (wasPending) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the tag is missing; the check below then stops it,
                    // because the updater needs a file name, a key and a path that are all
                    // non-empty.
                    if (! matchingFile) {
                        /*
                        * The download belongs to another cache file; let the
                        * cache updater record it in that file
                        */
                        String downloadFromUri = fromUri;
                        String filename = cacheFilename;
                        String downloadToPath = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && downloadFromUri != null && !downloadFromUri.isEmpty() &&
                            downloadToPath != null && !downloadToPath.isEmpty()) {
                            // Every extra of the downloader broadcast is copied, including
                            // AUTOPLAY and AUTOPLAY_INTENT, before the updater's own three extras
                            // are added.
                            Intent updaterIntent = new Intent("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                /*
                                * Copy all of the existing extras
                                */
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.KEY", downloadFromUri);
                            updaterIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PATH", downloadToPath);
                            // Started as a foreground service, so the updater must call
                            // startForeground soon after on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (matchingFile || cacheMap.contains(fromUri))) {
                    // Missing byte counts default to 0.
                    long bytesProgress = intent.getLongExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PROGRESS_BYTES", 0L);
                    long bytesTotal = intent.getLongExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TOTAL_BYTES", 0L);

                    // Show only the file name of the target path
                    String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH");
                    if (filename == null) {
                        filename = "";
                    } else {
                        // Keeps only the last path segment, for example "/data/x/cache/tmp1.mp3"
                        // becomes "tmp1.mp3"; a backslash is tried only when no slash is found.
                        int index = filename.lastIndexOf('/');
                        if (index < 0) {
                            index = filename.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = filename.substring(index + 1);
                        }
                    }
                    Notification note = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) bytesTotal, (int) bytesProgress, false).build();
                    // The same id as startForeground, so this updates the foreground notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI");
                // A result counts when it is tagged with the current file or names a key the
                // current map already holds.
                final boolean keyMatches = (fromUri != null && fromUri.length() > 0 &&
                    (matchingFile || cacheMap.contains(fromUri)));
                if (keyMatches) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                // The count is lowered only for a download tagged with the current file or one
                // still tracked in downloadingKeys.
                if (keyMatches && (matchingFile || isDownloading(fromUri))) {
                        /*
                        * Clear the pending download
                        */
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromUri);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI");
                final boolean keyMatches = (fromUri != null && fromUri.length() > 0 &&
                    (matchingFile || cacheMap.contains(fromUri)));
                if (keyMatches) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ERROR_MESSAGE");
                    // With a message, listeners get it together with the key. Without one, the
                    // generic broadcastError is sent, which carries an empty FILE extra.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.ERROR_MESSAGE", message).putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same countdown rule as for CANCELLED, so a failed download also releases the
                    // foreground once it was the last pending one.
                    if (matchingFile || isDownloading(fromUri)) {
                        /*
                        * Clear the pending download
                        */
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
    * The cache saver has sent an update
    */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
                // Results for any file other than the one being saved are ignored, so a late reply
                // from an older save cannot clear the current one.
                if (filename == null || ! filename.equals(savingFilename)) {
                    return;
                }
                // The save time is when the save started, so a change made while it ran still
                // counts as unsaved.
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                // Cleared so that a later save of the same file is accepted by startSave.
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    // Load the cache file that was waiting for the save
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
                if (filename == null || ! filename.equals(savingFilename)) {
                    return;
                }
                // lastSaveTime is not advanced here or on ERROR, so the changes still count as
                // unsaved and a later saveIfChanged tries again.
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    // Load the cache file that was waiting for the save
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
                if (filename == null || ! filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    // Load the cache file that was waiting for the save
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
    * The cache loader has sent an update
    */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
                // A LOADED result with no file name is ignored.
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // MERGE_AND_DELETE is set only by loadCacheInBackground.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        // Nothing happens unless cacheMaps has a map for the loaded file.
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.eventListener = deleteListener;
                            map.statusListener = statusListener;
                            // The current entries are merged into the loaded map, which then
                            // becomes current. currentFilename is left unchanged, so the next line
                            // files the merged map under the current name.
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            registerCacheMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background and its result is
                            // ignored.
                            File cacheFile = getFileStreamPath(filename);
                            final String fileName = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }
                                ).execute(fileName);
                            }
                            // Marked and dropped from the registry, so loadCacheInBackground never
                            // requests this file again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Example: current "b.cache" and background file "a.cache". A's map
                            // absorbs b's entries, becomes current under "b.cache", file "a.cache"
                            // is deleted, and this stamp makes the next saveIfChanged write the
                            // merged map to "b.cache".
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else if (filename.equals(currentFilename)) {
                    // Merge the loaded cache with the entries
                    // already in the current cache map
                    switchCacheFile(filename, true);
                    // A foreground load of the current file is merged with the entries already in
                    // memory, and then clears any wait on the same file.
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Stamped so that the merged result counts as unsaved and is written by the
                    // next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // A LOADED result for a file that is no longer current falls through both
                    // branches and leaves loadingFilename as it was.
                    loadingFilename = "";
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFilename = "";
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing background file is marked so it is not requested again;
                    // markNotFound ignores a null name.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                } else {
                    // The file didn't exist or could not be read
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.MERGE_AND_DELETE", false);
                // Errors from background loads are ignored and leave no mark, so
                // loadCacheInBackground may request that file again later.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
    * The cache updater has sent an update
    */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY", false);
                    // Reads the AUTOPLAY extras that FileDownloaderReceiver copied into the
                    // updater intent, provided the updater passes them back in this broadcast.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoPlayIntent != null) {
                                autoPlayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException ex) {
                            ;
                        }
                    }
                    /*
                    * This was a pending download, waiting to be updated. Now it has been.
                    */
                    if (isDownloading(key)) {
                        /*
                        * Clear the pending download
                        */
                        if (downloadingKeys != null) {
                            // Only a key still tracked as downloading lowers pendingCount; either
                            // way listeners get DOWNLOADED with the updater's path.
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only clears the tracking and the count; no status is
                    // changed and no broadcast is sent.
                    if (isDownloading(key)) {
                        /*
                        * Clear the pending download
                        */
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Handled like CANCELLED: the item's status is left as it is and listeners are
                    // not told.
                    if (isDownloading(key)) {
                        /*
                        * Clear the pending download
                        */
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.TO_PATH", toPath);
        // Sent when a DOWNLOADING broadcast is applied to the current map, with the downloader's
        // target path.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, for example "DOWNLOADED", so a listener can turn it
        // back with CacheState.valueOf.
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.STATUS", status.name());
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivalio.lovebird.ngetik.ngekek.offline.extra.FILENAME", filename);
        // Sent only for the file whose save was in flight, after lastSaveTime has been advanced.
        broadcastManager.sendBroadcast(intent);
    }
}
