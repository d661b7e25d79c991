/*
 * Downloads one HTTP resource per request into a local file on the IntentService worker thread,
 * one request after another, and reports each step as a local broadcast: DOWNLOADING first, then
 * throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR. CANCEL requests are read in
 * onStartCommand on the main thread before queueing, so they reach downloads already running or
 * still waiting. The concurrent cancelTimes map links the two threads: the worker checks it before
 * connecting and after each chunk it reads. A download cancelled or failing mid-copy has its
 * partial file deleted.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time, and reports each step
 * by local broadcast. A CANCEL request stops every download of its FROM_URI that was requested at
 * or before its TIMESTAMP, whether running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.renmelin.muzicadepetrecere2018.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * At most one PROGRESS broadcast per 500 ms of elapsed realtime, plus a final one on
     * completion.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Source uri to the time of its latest CANCEL request. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP counts as sent now, so it stops every download of
                // that uri requested up to this moment.
                Long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
                Long old = cancelTimes.get(fromUri);
                // Only a later cutoff replaces the stored one: with 2000 stored, a late CANCEL
                // stamped 1500 leaves 2000 in place.
                if (old == null || old < time) {
                    cancelTimes.put(fromUri, time);
                }
            }
        }
        // The CANCEL request is queued as well (and ignored there), so the service stops only
        // after the downloads queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded CANCEL for its uri (time at least 0)
        // stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        // Sent before validation, so listeners see DOWNLOADING even for a request that ends in
        // ERROR at once.
        Intent result = newBroadcast("DOWNLOADING", intent);
        result.putExtra(EXTRA + "TO_PATH", toPath);
        send(result);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, "No source or target");
            return;
        }
        File file = new File(toPath);
        // An existing file without OVERWRITE is reported as an error and left untouched.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendError(intent, "File exists: " + toPath);
            return;
        }

        HttpURLConnection connection = null;
        boolean created = false;
        boolean complete = false;
        try {
            if (isCancelled(fromUri, timestamp)) {
                send(newBroadcast("CANCELLED", intent));
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && refused != null) {
                // Strips parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
                // the comparison.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : refused) {
                    if (mimeType.equals(type.toLowerCase(Locale.US))) {
                        sendError(intent, "Unacceptable type " + mimeType + " " + fromUri);
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 in that
            // case.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            // Starting at 0 makes the first chunk send PROGRESS as soon as elapsedRealtime is at
            // least 500.
            long lastProgress = 0;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Set only once the output stream is open, so the cleanup below never deletes a file
            // this call did not open for writing.
            created = true;
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Breaking here leaves n above -1, so complete stays false and the file is
                    // deleted.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(intent, toPath, bytes, total);
                    }
                }
                complete = n == -1;
            } finally {
                out.close();
                in.close();
            }

            if (!complete) {
                send(newBroadcast("CANCELLED", intent));
                return;
            }
            // The final PROGRESS carries the full byte count even when the last chunk was
            // throttled.
            sendProgress(intent, toPath, bytes, total);
            result = newBroadcast("DOWNLOADED", intent);
            result.putExtra(EXTRA + "TO_PATH", toPath);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
            send(result);
        } catch (IOException | RuntimeException e) {
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Deletes the partial file after a cancel or an exception thrown while copying.
            if (created && !complete) {
                file.delete();
            }
        }
    }

    /**
     * Cancelled when the latest CANCEL is at or after the request: request 1000 with CANCEL 1000
     * stops, with CANCEL 999 continues.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long time = cancelTimes.get(fromUri);
        return time != null && time >= timestamp;
    }

    /**
     * Each broadcast echoes the request's AUDIO_CACHE_FILENAME and FROM_URI so receivers can match
     * it to their item.
     */
    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        return intent;
    }

    private void sendProgress(Intent request, String toPath, long bytes, long total) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = newBroadcast("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
