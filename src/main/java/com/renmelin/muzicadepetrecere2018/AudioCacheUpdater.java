/*
 * Handles SET_DOWNLOADED requests on the worker thread by marking one downloaded file as cached in
 * a named cache map and saving that map. The map comes from AudioCacheService when held in memory,
 * else from AudioCacheLoader.read, and a missing file starts an empty map. onStartCommand puts the
 * service in the foreground before each intent is queued, and onDestroy sets the flag that turns a
 * request not yet begun into CANCELLED. Each handled request ends with a local broadcast echoing
 * the caller's values.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache map AUDIO_CACHE_FILENAME (the one in memory, else the saved
 * file) that KEY is cached in the file PATH, and saves that map. Started as a foreground service.
 * Replies SAVED, CANCELLED (the service was stopped first) or ERROR, echoing KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.renmelin.muzicadepetrecere2018.extra.";
    private static final String ACTION_SET_DOWNLOADED = "com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.renmelin.muzicadepetrecere2018.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the base class queues the intent, so the foreground
        // notification is shown promptly; it uses the saver's channel with its own id.
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the update begins from an empty map with
                        // no listener.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the file name is stored, e.g. PATH ending in "a.mp3" stores "a.mp3", and
                // getFilePath later joins it to the map's own directory. setFileName resets cached
                // to false on a rename, so setCached must follow it.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The map is written through the saver's temp-file-then-rename path, replacing the
                // whole file.
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }

        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        reply.putExtra(EXTRA + "PATH", path);
        reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The PendingIntent is copied only when present, so a reply without one has no
        // AUTOPLAY_INTENT extra.
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
