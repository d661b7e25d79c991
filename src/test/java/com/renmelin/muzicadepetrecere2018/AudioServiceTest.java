/*
 * Tests AudioService playback under Robolectric. ShadowMediaPlayer gets three playable sources of
 * 3 seconds and one that throws, and every local broadcast the service sends is recorded. The
 * service is reached through the binder returned for a START intent with player type 3. Tests
 * build playlists, send play, pause, next, previous and stop actions through onStartCommand, and
 * advance the main looper by set times. They then check state, position, broadcasts, playlist
 * index and the foreground notification.
 */
package com.renmelin.muzicadepetrecere2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.renmelin.muzicadepetrecere2018.extra.";
    private static final String BROADCAST = "com.renmelin.muzicadepetrecere2018.broadcast.";
    private static final String SCREEN = "com.renmelin.muzicadepetrecere2018.Radio172894";
    private static final String[] URLS = {
        "http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3", "http://localhost/bad.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // MediaInfo(3000, 100) gives each track a duration of 3000 ms and a 100 ms preparation
            // delay. That is why tests idle 200 ms to get a track playing and 3500 ms to pass a
            // track's end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[i]), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        // Setting the fourth url as data source throws this IOException, which drives the error
        // test.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[3]), new IOException("unreachable"));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // Every category of an intent must be in the filter, so CATEGORY_DEFAULT is listed to
        // match the service's broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Screens reach the service through the binder of the START bind.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, app, AudioService.class);
        // PLAYER_TYPE 3 on the binding intent is the value that every STATE_CHANGED broadcast must
        // carry, as states() asserts.
        service = (AudioService) ((ServiceBinder) created.onBind(start.putExtra(EXTRA + "PLAYER_TYPE", 3))).serviceReference.get();
    }

    private Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        // Each file becomes a FILE entry titled "Track i", so index 1 is "Track 1"; the third
        // array is all nulls.
        return new Playlist.PlaylistExpander(id, "Radio172894/radio_playlist_616155_389039_172894")
                .expand(files, titles, new String[files.length], types).build();
    }

    private void command(String action, int index) {
        // onStartCommand is called directly, then the looper drains the work it posted so the
        // resulting broadcasts are recorded.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
                // Besides collecting states, this checks the player type on each state broadcast.
                assertEquals(3, intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
            }
        }
        return states;
    }

    /**
     * Returns the latest recorded broadcast with that action, or null when there is none.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeStop() {
        Playlist list = playlist(SCREEN, URLS[0], URLS[1]);
        service.setPlaylist(list);
        command(service.getPlayAction(), 1);
        // Right after play the track is still preparing; 1500 ms later it is playing and has
        // reported at least 1000 ms of position.
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);

        idle(1500);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlayerState.Playing, list.playerState);
        assertTrue(last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1) >= 1000);

        command(service.getPauseAction(), 0);
        int paused = service.getPosition();
        // While paused, the position stays put across a full second.
        idle(1000);
        assertEquals(paused, service.getPosition());
        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        command(service.getStopAction(), 0);
        // Stop resets the position to -1 and clears the current item.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        // State broadcasts in order; resuming after pause goes straight back to Playing, with no
        // second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        Playlist list = playlist(SCREEN, URLS[0], URLS[1], URLS[2]);
        service.setPlaylist(list);
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), 0);
        assertEquals("Track 1", service.getNowPlayingText());
        // Starting from index 1, two previous steps go 1 to 0 and then wrap 0 to 2.
        command(service.getPrevAction(), 0);
        command(service.getPrevAction(), 0);
        assertEquals(2, list.getCurrentIndex());
        idle(200);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        Playlist list = playlist(SCREEN, URLS[0], URLS[1], URLS[2]);
        service.setPlaylist(list);

        // With ONE_TRACK at index 2, the end of the 3000 ms track replays index 2. ALL_TRACKS then
        // wraps the next end from 2 to 0, and SHUFFLE moves away from 0. With OFF, the end of the
        // last track stops playback and the index becomes -1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 2);
        idle(3500);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isActive());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(3500);
        assertEquals(0, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        idle(3500);
        assertNotEquals(0, list.getCurrentIndex());
        assertTrue(service.isActive());

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 2);
        idle(3500);
        assertEquals(-1, list.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void failingTrackSendsErrorAndStops() {
        service.setPlaylist(playlist(SCREEN, URLS[3]));
        command(service.getPlayAction(), 0);
        // The error message begins with the failing track's title.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Track 0"));
        assertEquals(List.of("Preparing", "Stopped"), states());
    }

    @Test
    public void playForUnheldPlaylistLoadsItFirst() {
        // The load intent targets the screen's PlaylistManager. Play carries the playlist id, the
        // manager's action prefix, and a PendingIntent that starts the load.
        Intent load = new Intent("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.action.LOAD")
                .setClassName(app, SCREEN + "_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", SCREEN)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The service holds no playlist with this id, so play first starts the load service.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // A loaded playlist whose id differs from the awaited one is ignored.
        AudioService.onPlaylistLoaded(playlist("other.Screen", URLS[0]));
        ShadowLooper.idleMainLooper();
        assertNull(service.getPlaylist());

        Playlist loaded = playlist(SCREEN, URLS[0], URLS[1]);
        // The matching playlist is adopted and playback starts at the requested index 1.
        AudioService.onPlaylistLoaded(loaded);
        idle(200);
        assertSame(loaded, service.getPlaylist());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // The manager's PLAYLIST_NOT_LOADED ends a wait.
        service.onStartCommand(play.putExtra(EXTRA + "PLAYLIST_ID", "other.Screen"), 0, 2);
        // Once this broadcast is received, a later load for other.Screen no longer replaces the
        // playlist already held.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
        AudioService.onPlaylistLoaded(playlist("other.Screen", URLS[0]));
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void notificationWhilePlayingOpensOwningScreen() {
        service.setPlaylist(playlist(SCREEN, URLS[0]));
        command(service.getPlayAction(), 0);
        idle(200);
        // The foreground notification's content intent opens the owning screen class with
        // fromNotification set, and stop ends the foreground state.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        command(service.getStopAction(), 0);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
