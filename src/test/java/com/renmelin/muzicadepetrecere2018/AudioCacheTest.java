/*
 * Tests AudioCacheService under Robolectric together with the IntentServices it starts. A local
 * HTTP server serves the files, and setUp clears two cache maps and binds the service. Each test
 * runs the queued FileDownloader or AudioCacheLoader intents by hand, then checks cache state,
 * files and broadcasts. AsyncTasks run inline and the main looper is idled after each step, so
 * every result can be checked synchronously.
 */
package com.renmelin.muzicadepetrecere2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.renmelin.muzicadepetrecere2018.stubs.LocalRadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String EXTRA = "com.renmelin.muzicadepetrecere2018.extra.";
    private static final String SHARED = "audio_cache.dat";
    private static final String OLD = "Radio172894_cache.dat";

    private LocalRadioServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub server choose a free port, and url builds every address from it.
        server = LocalRadioServer.start(0);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their results are in place once the looper has
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both names are cleared in the static cache store so no map from another test carries
        // over.
        AudioCacheService.putCache(SHARED, null);
        AudioCacheService.putCache(OLD, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The test works on the instance behind the binder's weak reference, the same one the
        // commands reach.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: the service's receivers must go.
        controller.destroy();
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Started services are consumed in order. Intents for other classes are skipped and dropped,
     * and the test fails if no match is left.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private <T extends IntentService> void runNext(Class<T> cls) {
        // Robolectric does not run a started IntentService, so one is built from the captured
        // intent and handled here. The looper is then idled so its results get delivered.
        Robolectric.buildIntentService(cls, nextStarted(cls)).create().handleIntent();
        idle();
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Sends a DOWNLOAD command with an autoplay PendingIntent, runs the download it queued, and
     * returns the uri.
     */
    private String download(boolean autoplay) {
        String uri = url("/files/song.mp3");
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        command(intent);
        runNext(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadStoresFileInCacheAndFiresAutoplay() {
        String uri = download(true);

        File file = new File(service.getFilePath(uri));
        assertTrue(file.length() > 0);
        // The stored file must sit in the directory that a fresh AudioCacheMap reports.
        assertEquals(new AudioCacheMap(null).getDirectory(), file.getParent());
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // The autoplay PendingIntent's broadcast is the first one the app recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelStopsQueuedDownload() {
        String uri = url("/files/song.mp3");
        // The download is queued and then cancelled before the downloader runs. The intent the
        // cancel started is passed to onStartCommand before onHandleIntent processes the download,
        // so the downloader sees the cancel first.
        service.download(uri);
        Intent downloadIntent = nextStarted(FileDownloader.class);
        service.cancelDownload(uri);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, downloadIntent).create().get();
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        downloader.onHandleIntent(downloadIntent);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isInCache(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() {
        String uri = download(false);
        File file = new File(service.getFilePath(uri));

        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE");
        intent.putExtra(EXTRA + "FROM_URI", uri);
        command(intent);
        idle();

        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
        // After deletion the entry stays in the map, with state READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void failedDownloadEndsInError() {
        // This path is expected to fail at the server, so the entry ends in ERROR and is not
        // cached.
        String uri = url("/files/missing");
        service.download(uri);
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void mergeAndDeleteCarriesOldStationMapIntoSharedOne() throws Exception {
        String uri = url("/files/old.mp3");
        // An old per-station map holding one cached entry is written under OLD. Switching to
        // SHARED and merging OLD each queue a load. Afterwards the entry must be found in the
        // shared map, and the old file must be gone.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(uri, "old.mp3");
        old.setCached(uri, true);
        AudioCacheSaver.write(app, OLD, old);

        service.switchTo(SHARED);
        runNext(AudioCacheLoader.class);
        service.mergeAndDelete(OLD);
        runNext(AudioCacheLoader.class);

        assertTrue(service.isInCache(uri));
        assertTrue(AudioCacheService.getCache(SHARED).isInCache(uri));
        assertFalse(app.getFileStreamPath(OLD).exists());
    }

    @Test
    public void savedMapLoadsBackTheSame() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("a", "a.mp3");
        map.setCached("a", true);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        map.setProgress("a", 42);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        // The map is saved through AudioCacheSaver, the static entry is cleared, and
        // AudioCacheLoader reads it back. For keys a and b, which only has a status, the file
        // name, cached flag, state and progress are compared as one concatenated string.
        AudioCacheService.putCache(SHARED, map);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", SHARED);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        AudioCacheService.putCache(SHARED, null);

        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", SHARED);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();

        AudioCacheMap back = AudioCacheService.getCache(SHARED);
        assertNotNull(back);
        for (String key : new String[] {"a", "b"}) {
            CacheItem a = map.getItem(key);
            CacheItem b = back.getItem(key);
            assertEquals(a.fileName + a.cached + a.state + a.progress, b.fileName + b.cached + b.state + b.progress);
        }
    }
}
