package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map {@link AudioCacheService#getCache}(FILENAME) to the private file FILENAME. Started
 * as a foreground service. Replies SAVED, CANCELLED (the service was stopped before the file was
 * replaced) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.renmelin.muzicadepetrecere2018.extra.";
    private static final String BROADCAST = "com.renmelin.muzicadepetrecere2018.AudioCacheSaver.broadcast.";

    private static final int NOTIFICATION_ID = 2;

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the silent "audio_cache" channel notification that a service started with
     * startForegroundService must show (the channel is created if missing).
     */
    static void startForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }

    /**
     * Writes map in the saved format to the private file fileName. The content goes to a
     * temporary file first, which then replaces the old file.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        byte[] content = map.toJson().toString().getBytes("UTF-8");
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(content);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start through startForegroundService must be answered at once; the notification
        // goes when the service stops.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            result = "ERROR";
        } else if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }

        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
