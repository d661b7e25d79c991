/*
 * Runs as an IntentService. Each intent carries an AudioItem, an asset folder and a
 * RingtoneManager type. onHandleIntent passes them to setRingtone and turns its boolean, or any
 * IOException or RuntimeException, into one local broadcast. setRingtone picks the public folder
 * for the type and opens the source, either an asset stream or an HTTP download. It writes the
 * bytes into shared storage, records them in the MediaStore audio table, then makes the resulting
 * content uri the default for that type. From Android Q on, the row is created first and written
 * through the resolver; before Q, the file is written directly and its path is stored in DATA.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset, or a
 * downloaded audio file) into the public Ringtones/Notifications/Alarms folder, adds it to the
 * MediaStore and sets it with RingtoneManager. Replies RINGTONE_SET or ERROR (a live stream or a
 * playlist entry cannot be set).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and reply action is this prefix plus a suffix, so clients must build their
     * keys the same way.
     */
    private static final String PREFIX = "com.renmelin.muzicadepetrecere2018.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when setRingtone throws, so any failure, including an extra of the wrong
        // type, ends in the ERROR reply.
        boolean set = false;
        try {
            set = setRingtone((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            // answered with ERROR below
        }
        // One reply is sent per intent: RINGTONE_SET when setRingtone returned true, otherwise
        // ERROR.
        Intent reply = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // With this category the reply only matches receiver filters that also list
        // CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only these three types map to a folder; any other value returns false before any I/O is
        // done.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            return false;
        }
        // Items that are neither assets nor downloadable are refused, and so is unmounted external
        // storage.
        if (item == null || !(item.isAsset() || item.isDownloadable())
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.length() == 0) {
            return false;
        }

        // The extension is lower-cased before the MIME lookup, so song.MP3 looks up mp3; a name
        // without a dot looks up "". Any result that is not an audio/ type is stored as
        // audio/mpeg.
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
        // Only the flag of the chosen type is true, and IS_MUSIC is always written as false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        InputStream in;
        HttpURLConnection connection = null;
        // Asset paths are relative to folder when one is given, so folder songs and uri a.mp3 open
        // songs/a.mp3.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else {
            // A download must answer 200 within these timeouts, or false is returned. The
            // connection is closed by hand on both that path and an exception, because the outer
            // finally does not cover this code yet.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return false;
                }
                in = connection.getInputStream();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }

        Uri uri;
        // The finally below closes the source stream and the connection on every exit, including
        // the early returns.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the MediaStore; a copy of the same name
                // made earlier is overwritten.
                String relativePath = directory + "/";
                // A row with the same display name in the same relative folder is reused, so
                // setting the same track twice updates one entry instead of adding another.
                uri = find(resolver, table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, relativePath);
                if (uri != null) {
                    resolver.update(uri, values, null, null);
                } else {
                    // DISPLAY_NAME and RELATIVE_PATH are put only for a new row; an update leaves
                    // the stored values as they are.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                    uri = resolver.insert(table, values);
                    if (uri == null) {
                        return false;
                    }
                }
                boolean copied = false;
                try {
                    // Mode "wt" truncates, so a longer earlier copy leaves no tail behind.
                    OutputStream out = resolver.openOutputStream(uri, "wt");
                    if (out != null) {
                        copy(in, out);
                        copied = true;
                    }
                } finally {
                    // If the stream could not be opened or the copy threw, the row is deleted,
                    // whether new or reused, so no empty or partial entry stays listed.
                    if (!copied) {
                        resolver.delete(uri, null, null);
                    }
                }
                if (!copied) {
                    return false;
                }
            } else {
                // mkdirs creates the public folder when needed. If the folder is still missing,
                // opening the FileOutputStream throws and the caller replies ERROR.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                String path = file.getAbsolutePath();
                boolean copied = false;
                try {
                    copy(in, new FileOutputStream(file));
                    copied = true;
                } finally {
                    // A partial file is removed when the copy throws, and the exception then
                    // propagates.
                    if (!copied) {
                        file.delete();
                    }
                }
                // The row is looked up by absolute path, so the same file is updated rather than
                // inserted a second time.
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = find(resolver, table, MediaStore.MediaColumns.DATA + "=?", path);
                if (uri != null) {
                    resolver.update(uri, values, null, null);
                } else {
                    uri = resolver.insert(table, values);
                }
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only with a non-null content uri whose bytes were fully written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * @return the uri of the first row of table matching selection, or null
     */
    private static Uri find(ContentResolver resolver, Uri table, String selection, String... args) {
        // Only _ID is read; the result is the table uri with that id appended, so id 42 gives the
        // table uri plus /42.
        Cursor cursor = resolver.query(table, new String[] {BaseColumns._ID}, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * copy closes out in every case but leaves in to its caller, which closes it in setRingtone's
     * finally.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
