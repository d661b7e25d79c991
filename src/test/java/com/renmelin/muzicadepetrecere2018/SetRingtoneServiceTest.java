/*
 * Robolectric tests that run SetRingtoneService on the test thread with one AudioItem. They check
 * which local broadcast the service answers with and what becomes the default ringtone. setUp
 * reports external storage as mounted and registers a receiver for the RINGTONE_SET and ERROR
 * actions. The receiver records each reply in order, minus the prefix, in replies, so a test can
 * compare the whole sequence as one string such as "[RINGTONE_SET]".
 */
package com.renmelin.muzicadepetrecere2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The extras and reply actions all start with this prefix, and the receiver strips it, so
     * PREFIX + "ERROR" is recorded as ERROR.
     */
    private static final String PREFIX = "com.renmelin.muzicadepetrecere2018.SetRingtoneService.";

    private final List<String> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregisters the receiver that setUp registered for this test instance.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void set(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread. LocalBroadcastManager delivers
        // through the main looper, so the looper is idled before the test reads replies.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesDefaultRingtone() throws Exception {
        AudioItem item = new AudioItem();
        item.uri = "silence.wav";
        item.title = "Silence";
        item.type = AudioItem.TrackType.ASSET;
        set(item);

        // Exactly one reply is expected. The new default is a MediaStore content URI whose bytes
        // equal the bundled silence.wav asset.
        assertEquals("[RINGTONE_SET]", replies.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(MediaStore.AUTHORITY, ringtone.getAuthority());
        assertArrayEquals(readAll(app.getAssets().open("silence.wav")), readAll(app.getContentResolver().openInputStream(ringtone)));
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, then closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void liveStreamIsRefused() {
        AudioItem item = new AudioItem();
        item.uri = "http://127.0.0.1:1/stream";
        item.type = AudioItem.TrackType.LIVE_STREAM;
        set(item);

        // A live stream is answered with ERROR alone, and no default ringtone is set.
        assertEquals("[ERROR]", replies.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
