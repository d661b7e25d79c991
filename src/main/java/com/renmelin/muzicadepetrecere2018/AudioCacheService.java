/*
 * Keeps one in-memory audio cache map per media file name, tracks the map for the current file,
 * and drives the background services that load, save and update those maps and download audio into
 * them. A download() call marks the item QUEUED, starts FileDownloader and records the URI as
 * pending. The downloader's local broadcasts come back to FileDownloaderReceiver, which updates
 * item status, rebroadcasts the result under this service's own actions and lowers the
 * active-download count. When that count drops to zero, the current map is saved if it changed and
 * the foreground notification is removed. Switching files saves the current map, then either swaps
 * in a map already in memory or starts the loader, whose LOADED broadcast completes the swap.
 * savingFileName and loadingFileName block duplicate saver and loader starts for the same name
 * until their result broadcast clears them.
 */
package com.renmelin.muzicadepetrecere2018;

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
 * Service that keeps the audio cache maps and manages downloads of cached audio files.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Static table from media file name to its map, so entries outlive a service instance and can
     * be reached by name through getCache. It is created lazily by the first putCache, so getCache
     * returns null before any put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives every status change after statusCallback has broadcast it, but only when it is
     * non-null.
     */
    private StatusListener statusListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Millisecond timestamp of the last status change or load. hasChangedSinceSave compares it
     * with lastSaveTime, which only a SAVED result from the saver updates.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name under which the current map belongs. It starts empty, which makes the first switchTo
     * take the merge-into-existing path instead of saving first.
     */
    private String currentFileName = "";
    /**
     * When non-empty, a finished, cancelled or failed save starts the loader for this name.
     * startLoader clears it when it starts that same name.
     */
    private String queuedFileName = "";
    /**
     * Name whose save is in flight. startSaver refuses to start a second save for the same name
     * until a saver result broadcast resets this to "".
     */
    private String savingFileName;
    /**
     * Name whose load is in flight. startLoader refuses duplicates until a loader result resets it
     * to "".
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of download() calls not yet balanced by finishDownload. The foreground notification
     * stays up while it is above zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download is in flight for this service. It is null rather than empty whenever
     * nothing is pending, because removePending drops the set once it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns the map's asynchronous delete result into a DELETED or ERROR local broadcast.
     */
    private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map for currentFileName. switchCache and mergeAndSwitch replace it, onCreate gives it
     * statusCallback, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /**
     * Starts AudioCacheUpdater so that a download finished for a map that is no longer current
     * gets written into that map's saved data. All three strings must be non-empty, otherwise
     * nothing is started.
     */
    private void enqueueUpdate(String fileName, String fromUri, String toPath, Intent downloadIntent) {
        if (fileName != null && !fileName.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    Intent updaterIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                    if (downloadIntent != null) {
                        // The downloader's extras (autoplay flag and intent, timestamp and so on)
                        // are copied first, so the three puts below overwrite any key of the same
                        // name.
                        updaterIntent.putExtras(downloadIntent.getExtras());
                    }

                    updaterIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUDIO_CACHE_FILENAME", fileName);
                    updaterIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PATH", toPath);

                    // On Android O and later this starts the updater as a foreground service,
                    // which obliges that service to call startForeground soon after starting.
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }


    /**
     * Saves under currentFileName only when a status change is newer than the last completed save.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * mergeAndDelete reads this flag to avoid asking the loader for that file again. apply()
     * writes asynchronously.
     */
    private static void markNotFound(Context context, String mediaFile) {
        if (mediaFile != null && mediaFile.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + mediaFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the name's entry and a null or empty name does nothing. The table is a
     * ConcurrentHashMap, so concurrent put, get and remove calls on it are permitted.
     */
    public static void putCache(String mediaFileName, AudioCacheMap cache) {
        if (mediaFileName != null && mediaFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(mediaFileName, cache);
                } else {
                    cacheMaps.remove(mediaFileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String mediaFileName) {
        AudioCacheMap ret = null;

        if (mediaFileName != null && mediaFileName.length() > 0) {
            if (cacheMaps != null) {
                ret = cacheMaps.get(mediaFileName);
            }
        }

        return ret;
    }


    /**
     * The saver intent carries only the file name, so the map is registered in cacheMaps under
     * that name before the saver starts. Example: two saves for "a" in a row start one saver, and
     * the second is dropped until SAVED, CANCELLED or ERROR resets savingFileName.
     */
    private void startSaver(String mediaFileName, AudioCacheMap cache) {
        if (mediaFileName != null && mediaFileName.length() > 0 && cache != null && !mediaFileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            putCache(mediaFileName, cache);

            saverIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME", mediaFileName);
            savingFileName = mediaFileName;

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the map registered under mediaFileName current. If none is in memory, an empty map is
     * made current and registered, and the loader is started. The loader's LOADED broadcast then
     * calls this again with startCleanIfNotExists true, and the registered map is found.
     */
    private void switchCache(String mediaFileName, boolean startCleanIfNotExists) {
        // If no map for this file is in memory, start a new one and call the loader
        AudioCacheMap existingCache = getCache(mediaFileName);
        if (existingCache == null) {
            // Create and assign as current cache
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusCallback;
            putCache(mediaFileName, cache);

            // Start loading in the background
            startLoader(mediaFileName);

        } else {
            // Map is in memory; switch to it
            existingCache.listener = cacheListener;
            existingCache.statusListener = statusCallback;

            // With the flag set, entries gathered in the map that is current now are merged into
            // the registered map so they survive the swap. switchTo passes false after saving the
            // old map, so no entries cross between files on an ordinary switch.
            if (startCleanIfNotExists && cache != null && existingCache != cache) {
                existingCache.mergeFrom(cache);

            }

            // Assign existing cache as current cache
            cache = existingCache;
        }

        // Set in both branches, so downloads and cancels started from here on are tagged with the
        // new name.
        currentFileName = mediaFileName;


    }

    /**
     * Check if cache data has changed since the last save operation
     * @return boolean indicating whether cached data has changed since last save
     */
    private boolean hasChangedSinceSave() {
        // Both stamps start at 0, so a fresh service reports no change until a status change
        // happens. Example: change at 1000 and save at 900 gives true, and a later save at 1200
        // gives false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles a loaded map requested through mergeAndDelete. It needs a name different from the
     * current one and a map for that name in memory. The current map's entries are merged into the
     * loaded map, which becomes current under currentFileName, the old name's saved file is
     * deleted, and the old name's entry is removed. It returns true only when a merge took place.
     */
    private boolean mergeAndSwitch(String mediaFileName) {
        if (mediaFileName != null && mediaFileName.length() > 0 && !mediaFileName.equals(currentFileName)) {
            AudioCacheMap existingCache = getCache(mediaFileName);
            if (existingCache != null) {
                // Map is in memory

                if (existingCache != null) {
                    existingCache.listener = cacheListener;
                    existingCache.statusListener = statusCallback;

                    // Merge data
                    if (existingCache != cache && cache != null) {
                        existingCache.mergeFrom(cache);
                    }

                    // Assign new cache as current cache
                    cache = existingCache;

                    // put new cache into memory map
                    putCache(currentFileName, cache);
                }

                // Delete the saved cache file
                File file = getFileStreamPath(mediaFileName);

                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // Result is ignored
                        }
                    });

                    // The delete runs as a FileDeleteTask, and its result is not used.
                    deleteTask.execute(path);
                }

                // The name is flagged as not found even when no file existed, so mergeAndDelete
                // will not request this file again.
                markNotFound(this, mediaFileName);

                // Remove merged map
                if (mediaFileName != null && mediaFileName.length() > 0 && cacheMaps != null) {
                    // Dropped from memory so that getCache for the old name returns null from now
                    // on.
                    cacheMaps.remove(mediaFileName);
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder wrapping this instance, and callers reach the public
        // methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a foreground notification needs a registered channel.
        // "audio_cache" is low importance, hidden on the lock screen, without badge, lights or
        // vibration, and getNotificationBuilder uses the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared static EMPTY instance before statusCallback is
        // attached below, so the callback is never written onto EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // The field initializer above builds the map without a status listener, so it is attached
        // here.
        cache.statusListener = statusCallback;


        // Each of the four receivers is created and registered once and unregistered in onDestroy.
        // The filters list the downloader's five actions, and outbound intents in this class add
        // CATEGORY_DEFAULT, which the filters also list.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" rather than null keeps the savingFileName comparisons uniform
                // from the first save on.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, loadingFileName is cleared so the first startLoader for any name goes
                // through.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM do nothing here beyond getting the service started.
        if (action.equals("com.renmelin.muzicadepetrecere2018.AudioCache.action.START")) {
        } else if (action.equals("com.renmelin.muzicadepetrecere2018.AudioCache.action.SAVE_CACHE")) {
            String mediaFile = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFileName. If both are empty,
            // startSaver ignores the request.
            if ((mediaFile == null || mediaFile.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                mediaFile = currentFileName;
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always tries to save. When
            // it is true, the save happens only if hasChangedSinceSave reports a change.
            if (!intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(mediaFile);
            }

        } else if (action.equals("com.renmelin.muzicadepetrecere2018.AudioCache.action.LOAD_CACHE")) {
            String mediaFile = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");
            if ((mediaFile == null || mediaFile.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                mediaFile = currentFileName;
            }

            // Loading uses the same name fallback, and a load already running for that name makes
            // this a no-op.
            startLoader(mediaFile);

        } else if (action.equals("com.renmelin.muzicadepetrecere2018.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT");

            // The return value is not needed here, because download() reports its outcome through
            // local broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);


        } else if (action.equals("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI");

            deleteCachedFile(fromUri);

        }
        // START_NOT_STICKY means that if the process is killed, the service is not restarted until
        // a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * All four receivers are unregistered first. Then the current map is saved if it changed and
     * its listeners are detached, since the map can stay reachable through cacheMaps after this
     * service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (cache != null) {
            cache.statusListener = null;
            cache.listener = null;
        }

        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading. Its LOADED,
     * FILE_NOT_FOUND, CANCELLED and ERROR broadcasts, handled in AudioCacheLoaderReceiver, clear
     * loadingFileName again.
     */
    final void startLoader(String mediaFileName) {
        if (mediaFileName != null && mediaFileName.length() > 0 && !mediaFileName.equals(loadingFileName)) {

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME", mediaFileName);

            loadingFileName = mediaFileName;

            startService(loaderIntent);

            if (mediaFileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Asks the loader to read another file's saved map with MERGE_AND_DELETE set.
     * AudioCacheLoaderReceiver then calls mergeAndSwitch on LOADED, or marks the file as not found
     * on FILE_NOT_FOUND. The name must be non-null, because length() is called on it directly.
     */
    public final void mergeAndDelete(String mediaFileName) {
        if (mediaFileName.length() > 0) {
            boolean notFound = false;
            if (mediaFileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + mediaFileName, false);
                }
            }

            // Check if this file has been deleted in the past
            if (!notFound && !mediaFileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME", mediaFileName);
                loaderIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes mediaFileName the current file. The name must be non-null, because length() is called
     * on it directly.
     */
    public final void switchTo(String mediaFileName) {
        if (mediaFileName.length() > 0) {
            if (cache != null) {
                if (mediaFileName.equals(currentFileName)) {
                    return;
                }
                // On the first switch there is no previous name to save under, so the current
                // map's entries are merged into any map already registered for the new name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(mediaFileName, true);
                    return;
                }

                // Save current cache in map so that it can be retrieved later
                putCache(currentFileName, cache);

                saveCache(currentFileName);

            }

            // Also reached when cache is null, in which case nothing is saved and a registered or
            // new map is simply switched in.
            switchCache(mediaFileName, false);
        }
    }

    private void saveCache(String mediaFileName) {
        startSaver(mediaFileName, cache);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet is a compact set suited to the few URIs downloading at once.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        boolean isPending = false;
        if (pendingDownloads != null && fromUri != null) {
            isPending = pendingDownloads.contains(fromUri);
        }

        return isPending;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. It returns false when there is no map, the URI is empty, or caching is disabled.
     * Every path after the pending check calls finishDownload once itself or leaves it to a later
     * broadcast.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ret = false;

        // If this item is already being downloaded:
        if (isPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();
        // Every call that gets past the pending check counts one download and posts the foreground
        // notification again. finishDownload lowers the count on DOWNLOADED, CANCELLED or ERROR, or
        // at once when no download is started.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a cached entry counts only if its file still exists. A missing
            // file falls through to a fresh download under a new file name.
            if (!overwrite && cache.isInCache(fromUri)) {
                String path = cache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", fromUri);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(intent);
                    // Balances the increment above right away, since no downloader result will
                    // follow.
                    finishDownload();
                    return true;
                }
            }

            if (CacheSettings.isEnabled()) {
                // Start downloading
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Creates the cache directory if needed. mkdirs also returns false when the
                // directory already exists, so its result is not checked.
                new File(cache.getDirectory()).mkdirs();
                String file = cache.newFileName(fromUri);

                // The new name is stored in the map before getFilePath is read below, so TO_PATH
                // points at the fresh file.
                cache.setFileName(fromUri, file);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", autoplay);

                // Add map reference and timestamp to intent
                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TIMESTAMP", System.currentTimeMillis());
                // Intent to send once the download has finished
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.OVERWRITE", false);

                ArrayList<String> notAllowed = new ArrayList<>();
                // text/html is refused so that, for example, an HTML error page is not saved as an
                // audio file.
                notAllowed.add("text/html");

                downloadIntent.putStringArrayListExtra("com.renmelin.muzicadepetrecere2018.extra.UNACCEPTABLE_MIME_TYPES", notAllowed);

                startService(downloadIntent);

                // Marked pending only after the downloader was started, so a repeat call for the
                // same URI returns early until DOWNLOADED, CANCELLED or ERROR removes it.
                addPendingDownload(fromUri);

                ret = true;
            }
        }

        if (!ret) {
            finishDownload();
        }
        return ret;
    }

    /**
     * The broadcasts below go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures that carry no detail.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the part after the last '/', or after the last '\\' only when there is no '/'.
     * Example: "a/b\\c.mp3" gives "b\\c.mp3", "C:\\x\\y.mp3" gives "y.mp3", a path with neither
     * gives itself, and null gives "".
     */
    private static String getFileName(String path) {
        String name = path;
        if (name == null) {
            name = "";
        } else {
            int pos;
            boolean found = false;
            if ((pos = name.lastIndexOf('/')) >= 0) {
                found = true;
            } else if ((pos = name.lastIndexOf('\\')) >= 0) {
                found = true;
            }
            if (found) {
                name = name.substring(pos + 1);
            }
        }
        return name;
    }

    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The downloader's CANCELLED
     * broadcast then sets the status and releases the pending entry and download count.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", fromUri);
                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the item is in the map, whether or not a file was
     * found. An existing file is deleted asynchronously and the callback updates the map and
     * broadcasts. A missing file is flagged as not cached and READY at once, without a broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean ret = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isEnabled() && cache.isInCache(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        final AudioCacheService service = this;

                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                                    // On success the item stays in the map as not cached and
                                    // READY, so a later download() fetches it again.
                                    service.broadcastDeleted(fromUri, path);
                                } else {
                                    service.broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleteTask.execute(path);
                        return true;
                    } else {
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }

                ret = true;
            }
        }
        return ret;
    }


    /**
     * The delegates below do nothing, or return false, "" or CacheItem.empty(), while cache is
     * null, for example after onDestroy.
     */
    public final void setCachedFlag(String key, boolean isCached) {
        if (cache != null) {
            cache.setCached(key, isCached);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final boolean isInCache(String key) {
        boolean ret = false;
        if (cache != null) {
            ret = cache.isInCache(key);
        }
        return ret;
    }

    public final String getFilePath(String key) {
        String ret = "";
        if (cache != null) {
            ret = cache.getFilePath(key);
        }
        return ret;
    }

    public final boolean isAvailable(String key) {
        boolean avail = false;
        if (cache != null) {
            avail = cache.hasItem(key);
        }
        return avail;
    }

    /**
     * Never returns null from this method itself, because a missing map yields CacheItem.empty().
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Built once and then reused, so progress updates only change text and progress.
     * setOnlyAlertOnce keeps each update from alerting again, and ongoing keeps the user from
     * swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);}
        return notificationBuilder;
    }

    /**
     * Drops the set once it empties, and addPendingDownload recreates it on demand.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The count is clamped at zero, so extra calls cannot push it below zero. Example: two
     * downloads give 2, the first DOWNLOADED gives 1 and the notification stays, and the second
     * gives 0, which saves a changed map and calls stopForeground(true) to remove the
     * notification.
     */
    private void finishDownload() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveCurrentCache();

            stopForeground(true);
        }
    }

    /**
     * Maps the downloader's broadcasts onto the current map. A result counts when it is tagged
     * with currentFileName or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String fileName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = fileName != null && fileName.equals(currentFileName);

            if ("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Update cache status
                String fromUri = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marked pending here as well, because the downloader can report
                        // DOWNLOADING for a URI whose download() call was in another service
                        // instance. The set ignores duplicates.
                        addPendingDownload(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH");

                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired once the file is in place. If its
                        // creator cancelled it, the CanceledException is ignored.
                        if (intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Read before removePending, which clears the entry that isPending checks.
                        boolean finish = forCurrentCache || isPending(fromUri);

                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if (finish) {
                            finishDownload();
                        }
                    }
                    // Results tagged with another file name are forwarded to the updater to write
                    // into that file's saved map. This also happens when the current map held the
                    // same URI.
                    if (!forCurrentCache) {
                        // Downloaded for another cache map; update its saved file
                        String toPath = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH");
                        enqueueUpdate(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.renmelin.muzicadepetrecere2018.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.renmelin.muzicadepetrecere2018.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.TO_PATH");
                        String title = "";
                        if (toPath != null) {
                            // The notification shows only the file name, taken from the last path
                            // segment.
                            title = getFileName(toPath);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // The same id as startForeground, so the foreground notification itself is
                        // updated rather than a second one posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // The count is lowered only for downloads this service tracked, so stray
                        // broadcasts cannot end the foreground state early.
                        if (forCurrentCache || isPending(fromUri)) {
                            removePending(fromUri);

                            finishDownload();
                        }
                    }
                }
            }

            if ("com.renmelin.muzicadepetrecere2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the URI. Otherwise an
                        // ERROR with no detail is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Re-broadcast in this process
                            broadcastError(fromUri, errorMessage);
                        } else {
                            notifyError();
                        }


                        if (forCurrentCache || isPending(fromUri)) {
                            removePending(fromUri);

                            finishDownload();
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles loader results. A merge request leads to mergeAndSwitch. A load for the current name
     * completes the swap. A load for a name that is no longer current only clears the loading
     * flag, so that map is not made current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String mediaFileName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");
                if (mediaFileName != null && mediaFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndSwitch(mediaFileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(mediaFileName);
                        }

                    } else if (mediaFileName.equals(currentFileName)) {
                        // Loader has finished loading; swap in current media cache
                        switchCache(mediaFileName, true);

                        if (mediaFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(mediaFileName);

                        // Cleared last, so a later startLoader for the same name can run again.
                        loadingFileName = "";
                    } else if (mediaFileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String mediaFileName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");
                if (mediaFileName != null && mediaFileName.equals(loadingFileName)) {
                    // CANCELLED and the failure branches act only on the load in flight, and
                    // results for other names are ignored.
                    broadcastCancelled(mediaFileName);

                    loadingFileName = "";
                }
            } else if ("com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String mediaFileName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");

                // Check if this was a merge and delete request
                if (intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.extra.MERGE_AND_DELETE", false)) {
                    // Cache file flag as not found, to avoid repeating operation
                    markNotFound(AudioCacheService.this, mediaFileName);

                } else if (mediaFileName != null && mediaFileName.equals(loadingFileName)) {
                    notifyError();

                    loadingFileName = "";
                }
            } else if ("com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String mediaFileName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");

                // Errors of merge and delete requests are ignored
                if (!intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.extra.MERGE_AND_DELETE", false)
                        && mediaFileName != null && mediaFileName.equals(loadingFileName)) {
                    notifyError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Runs for every status change in the map it is attached to. It stamps lastChangeTime so the
     * next conditional save runs, sends STATUS_CHANGE with the state's enum name and the file,
     * then calls statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.STATUS", state.name());
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILE", filename);

            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Handles saver results only for the name in savingFileName. Each outcome clears it and starts
     * the queued load, so a load waiting on a save never starts before that save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.renmelin.muzicadepetrecere2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is taken when the result arrives. Example: a change at 100
                    // followed by this SAVED at 200 makes hasChangedSinceSave false until the next
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renmelin.muzicadepetrecere2018.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME", fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }

                }

            } else if ("com.renmelin.muzicadepetrecere2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.renmelin.muzicadepetrecere2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads forwarded by enqueueUpdate. KEY holds the downloaded
     * URI, and the autoplay extras are the ones copied from the downloader intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromPath = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    String toPath = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.PATH");

                    if (intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // Read before removePending clears the entry. The pending check alone decides
                    // whether finishDownload runs, because the update is for a map that is not
                    // current.
                    boolean finish = isPending(fromPath);

                    removePending(fromPath);
                    broadcastDownloaded(fromPath, toPath);

                    if (finish) {
                        finishDownload();
                    }
                }
            } else if ("com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    // On cancel or error, the pending entry and its download count are released
                    // without a DOWNLOADED broadcast.
                    if (isPending(fromPath)) {
                        removePending(fromPath);

                        finishDownload();
                    }
                }
            } else if ("com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isPending(fromPath)) {
                        removePending(fromPath);

                        finishDownload();
                    }
                }
            }
        }

    }

}
