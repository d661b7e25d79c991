/*
 * Each start intent names a saved cache file, which read() turns into an AudioCacheMap on the
 * IntentService worker thread; onHandleIntent then passes the map to AudioCacheService unless
 * onDestroy has already set the stopped flag. AudioCacheUpdater also calls read() directly, so its
 * exceptions matter: a missing file comes out as FileNotFoundException, apart from other I/O or
 * JSON failures. Each handled intent ends with a local broadcast whose action is the BROADCAST
 * prefix plus the result word.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the saved cache map FILENAME (a private file) and publishes it with
 * {@link AudioCacheService#putCache}. Replies LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped meanwhile) or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.renmelin.muzicadepetrecere2018.extra.";
    private static final String BROADCAST = "com.renmelin.muzicadepetrecere2018.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked only after the read finishes, so a stop during reading gives CANCELLED instead of
     * publishing the map.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map saved by {@link AudioCacheSaver#write}.
     *
     * @throws FileNotFoundException when the file does not exist
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's private files directory; a missing
        // file throws FileNotFoundException here, which onHandleIntent reports as FILE_NOT_FOUND.
        InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // All bytes are collected before decoding, so a UTF-8 character split across two
            // 8192-byte chunks still decodes correctly.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), null);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }

        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        // MERGE_AND_DELETE is not used by the loader; it is only copied from the request into the
        // reply.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
