/*
 * Parameterized tests that take each station screen from the R.array fields named
 * RadioN_track_files whose RadioN class is present. openStation starts a LocalRadioServer on port
 * 8000, gives every media source a fixed duration, and runs AsyncTasks inline. It then creates one
 * real AudioService and registers that service's binder for bindService, so the screen and the
 * test share a single service. After a click or a menu choice, pump idles the main looper and
 * hands each service start the screen queued either to that AudioService or to a freshly built
 * playlist manager, until none is left. Rows are reached by laying out the RecyclerView, and menus
 * are reached through the decor view's Toolbar or a built context menu.
 */
package com.renmelin.muzicadepetrecere2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.renmelin.muzicadepetrecere2018.stubs.LocalRadioServer;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Every station screen the launcher lists, opened as the launcher opens it and driven through
 * its views and menus against the local radio server, the real AudioService and the station's
 * playlist manager. {@code -Dstations=Radio172895,...} runs the named screens instead of the
 * launcher's list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    /**
     * The prefix for both screen class names and the RadioN_PlaylistManager service names.
     */
    private static final String PACKAGE = "com.renmelin.muzicadepetrecere2018.";

    /** The screens in the build: every RadioN whose track arrays exist and whose class loads. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // An unset property splits into [""], so only.contains("") means no filter: every station
        // found is used.
        List<String> only = Arrays.asList(System.getProperty("stations", "").split(","));
        List<Object[]> stations = new ArrayList<>();
        for (Field field : R.array.class.getFields()) {
            // Matches names such as Radio172894_track_files, where group 1 is Radio172894.
            Matcher m = Pattern.compile("(Radio\\d+)_track_files").matcher(field.getName());
            if (m.matches() && (only.contains("") || only.contains(m.group(1)))) {
                try {
                    // Passing false for initialize checks that the class exists without running
                    // its static initializers.
                    Class.forName(PACKAGE + m.group(1), false, StationTest.class.getClassLoader());
                    stations.add(new Object[] {m.group(1)});
                } catch (ClassNotFoundException e) {
                    // not in the build
                }
            }
        }
        // Sorted by name so the order of the parameters does not depend on the order getFields
        // returns.
        stations.sort((a, b) -> ((String) a[0]).compareTo((String) b[0]));
        return stations;
    }

    private final String station;
    private Application app;
    private LocalRadioServer server;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public StationTest(String station) {
        this.station = station;
    }

    @Before
    public void openStation() throws Exception {
        Class<?> screen = Class.forName(PACKAGE + station);
        // A screen missing from MainActivity.STATIONS is skipped, unless stations were named
        // through the property.
        Assume.assumeTrue("not listed by the launcher", !System.getProperty("stations", "").isEmpty()
                || Arrays.asList(MainActivity.STATIONS).contains(screen));
        app = RuntimeEnvironment.getApplication();
        // Retries every 100 ms while the port is taken. The BindException is rethrown once i
        // passes 600, after about a minute of waiting.
        for (int i = 0; server == null; i++) {
            try {
                server = LocalRadioServer.start(8000);
            } catch (BindException e) { // another run holds the port: wait for it
                if (i > 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Every media source reports a duration of 600000 ms and no preparation delay, so playback
        // can run and the elapsed time can advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // AsyncTasks run on the calling thread, so their results are in place when pump returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this instance's binder, so the test inspects the same
        // service the screen controls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        open(new Intent(app, screen));
    }

    @After
    public void stopServer() {
        // server can be null because trackInfoWithoutStatusPageShowsNoStatus stops it and clears
        // the field.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playlistShows() {
        String[] types = array("types");
        String[] titles = array("titles");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            rows.add(text(row(i)));
        }
        // Counts the entries that are not PLAYLIST, each of whose titles must appear as a row.
        int fixed = 0;
        for (int i = 0; i < types.length; i++) {
            if (!types[i].trim().equals("PLAYLIST")) {
                assertTrue(titles[i] + " in " + rows, rows.contains(titles[i]));
                fixed++;
            }
        }
        // If any entry is a list, expansion must add rows. With types {PLAYLIST, FILE}, fixed is 1
        // and at least 2 rows are needed. With no list entries, matching titles is enough.
        assertTrue("expanded entries in " + rows, rows.size() > fixed || fixed == types.length);
    }

    @Test
    public void playShowsTrackTitleAndElapsedTime() {
        row(0).performClick();
        pump();
        // Stopping and then pressing play checks that play starts again from the stopped state.
        click(R.id.stop);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(item(0).title, text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // Samples 25 × 100 ms, which is 2.5 s of playback. The time view must never hide, and
        // afterwards it must have moved past 0:00.
        for (int i = 0; i < 25; i++) {
            idle(100);
            assertEquals("time steady while playing", View.VISIBLE, view(R.id.time_current).getVisibility());
        }
        assertNotEquals("0:00", text(R.id.time_current));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void pauseBlinksTheTimeAndStopResets() {
        row(0).performClick();
        pump();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        boolean hidden = false;
        // Over 12 × 100 ms of pause, at least one sample must find the time hidden.
        for (int i = 0; i < 12; i++) {
            idle(100);
            hidden |= view(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        assertTrue("time blinks while paused", hidden);
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        Assume.assumeTrue(list().getAdapter().getItemCount() > 1);
        row(0).performClick();
        pump();
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(item(1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(item(0).title, text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicators() {
        row(0).performClick();
        pump();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        // After the menu steps, shuffle is SEQUENTIAL and repeat is OFF. The indicators then move
        // shuffle to SHUFFLE and back, and repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, each with
        // its own toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // The indicators toggle and cycle from the current mode.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoOfLiveStreamShowsItsStatus() {
        int live = indexOf(AudioItem.TrackType.LIVE_STREAM);
        Assume.assumeTrue(live >= 0);
        Dialog info = trackInfo(live);
        // The title view starts with the item's title and a line break. The status must include
        // the bitrate and listener limit the local server announces.
        assertTrue(text(info.findViewById(R.id.title_text)).startsWith(item(live).title + "\n"));
        String status = text(info.findViewById(R.id.shoutcast_text));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, LocalRadioServer.BITRATE)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners,
                LocalRadioServer.MAX_LISTENERS)));
    }

    @Test
    public void trackInfoOfFileShowsItsTags() {
        int file = indexOf(AudioItem.TrackType.FILE);
        Assume.assumeTrue(file >= 0);
        String uri = item(file).uri;
        // Registers tags for this URI with the metadata retriever shadow, so the info dialog has
        // values to show.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local Radio");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Dialog info = trackInfo(file);
        assertTrue(text(info.findViewById(R.id.title_text)).startsWith(item(file).title));
        assertEquals(item(file).description, text(info.findViewById(R.id.description_text)));
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        int[] tags = {R.id.artist_text, R.id.album_text, R.id.year_text};
        String[] values = {"Local Radio", "Stub", "2018"};
        for (int i = 0; i < tags.length; i++) { // screens that show tags show these
            TextView tag = info.findViewById(tags[i]);
            if (tag.getVisibility() == View.VISIBLE) {
                assertEquals(values[i], text(tag));
            }
        }
    }

    @Test
    public void trackInfoWithoutStatusPageShowsNoStatus() {
        int live = indexOf(AudioItem.TrackType.LIVE_STREAM);
        Assume.assumeTrue(live >= 0);
        // Stops the server so no status page can be fetched, and clears the field so stopServer
        // skips it.
        server.stop();
        server = null;
        contextMenu(live, R.string.audio_context_menu_track_info);
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        // Either the dialog shows with its status hidden, or a toast appears in its place.
        if (info != null && info.isShowing() && info.findViewById(R.id.shoutcast_text) != null) {
            assertNotEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        } else {
            assertNotNull("a toast instead of the info", ShadowToast.getLatestToast());
        }
    }

    @Test
    public void shareFromMenuNamesThePlayingTrack() {
        row(0).performClick();
        pump();
        menu(R.id.share);
        // The shared text is the listening_to string with the title, then a space and the URI.
        assertEquals(app.getString(R.string.listening_to, item(0).title) + " " + item(0).uri, shared());
    }

    @Test
    public void shareFromRowPutsTagsAfterTheTitle() {
        AudioItem item = item(0);
        String title = app.getString(R.string.listening_to, item.title);
        assertEquals(title + " " + item.uri, shareRow());
        // Artist and year are appended as "(Artist, 2001)". Once an album is added, either order
        // of artist and album is accepted, with the year last.
        item.artist = "Artist";
        item.year = "2001";
        assertEquals(app.getString(R.string.listening_to, item.title + " (Artist, 2001)") + " " + item.uri,
                shareRow());
        item.album = "Album";
        String text = shareRow();
        assertTrue(text, text.equals(app.getString(R.string.listening_to, item.title + " (Artist, Album, 2001)")
                + " " + item.uri) || text.equals(app.getString(R.string.listening_to,
                item.title + " (Album, Artist, 2001)") + " " + item.uri));
    }

    @Test
    public void refreshExpandsThroughTheManagerWithSpinner() {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Screens without a PLAYLIST type must not offer refresh at all.
        if (!Arrays.asList(array("types")).contains("PLAYLIST")) {
            assertNull("refresh only for expandable lists", refresh);
            return;
        }
        activity.onOptionsItemSelected(refresh);
        assertTrue("spinner", refresh.isActionViewExpanded());
        // peekNextStartedService leaves the intent queued, so the following pump still runs the
        // manager's EXPAND request and the spinner can stop.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(PACKAGE + station + "_PlaylistManager", expand.getComponent().getClassName());
        assertTrue(expand.getAction().endsWith(".action.EXPAND"));
        pump();
        assertTrue("spinner stops", !refresh.isActionViewExpanded());
        assertTrue(list().getAdapter().getItemCount() > 0);
    }

    @Test
    public void gotoCurrentTrackAndStopFromMenu() {
        row(0).performClick();
        pump();
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Stopping from the menu must reset the time to 0:00 and bring back the play button.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void reopeningFromNotificationShowsThePlayingTrack() {
        // 1 % count picks row 1, or row 0 when the list has a single row.
        row(1 % list().getAdapter().getItemCount()).performClick();
        pump();
        AudioItem playing = service.getCurrentItem();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must reopen this screen, flagged fromNotification. The
        // screen is destroyed and reopened from that intent, and the service must still be playing
        // the same item.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PACKAGE + station, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        controller.pause().stop().destroy();
        pump();
        open(reopen);
        assertTrue(service.isPlaying());
        assertTrue(AudioItem.areSame(playing, service.getCurrentItem()));
        assertEquals(playing.title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void reopeningFromTheLauncherKeepsThePlayingTrack() {
        int index = 1 % list().getAdapter().getItemCount();
        row(index).performClick();
        pump();
        controller.pause().stop().destroy();
        pump();
        // Reopening with a plain intent must leave the playing index unchanged.
        open(new Intent(app, activity.getClass()));
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void stoppingBeforeTheServiceConnectsUnbindsAndStartBindsAgain() {
        controller.pause().stop().destroy();
        pump();
        // The first screen is destroyed first. The new screen is stopped before any pump, so it
        // must hold no binding; after start and resume it must hold exactly one.
        controller = Robolectric.buildActivity(activity.getClass(), new Intent(app, activity.getClass()));
        controller.create().start().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.start().resume();
        pump();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    // ---------------------------------------------------------------------------------------

    private void open(Intent intent) {
        // classOf turns the intent's component into the screen class that buildActivity needs, and
        // setup takes the screen through its start-up steps up to resume.
        controller = Robolectric.buildActivity(StationTest.<Activity>classOf(intent), intent).setup();
        activity = controller.get();
        pump();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void pump() {
        runServices(app, service);
    }

    /**
     * Incremented on every command so each onStartCommand call gets a new start id. It is static,
     * so the count carries across test instances.
     */
    private static int startId;

    /** Runs the main looper and every service command the app starts until all is quiet, as the host would. */
    @SuppressWarnings("unchecked")
    static void runServices(Application app, AudioService service) {
        // Runs at most 100 rounds. Each round idles the looper for 20 ms and then takes one queued
        // service start. Intents for other services are taken from the queue and ignored, and an
        // empty queue ends the loop.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, ++startId);
            } else if (name.endsWith("_PlaylistManager")) {
                // Each manager intent gets a newly built IntentService that handles it on this
                // thread and is then destroyed.
                Robolectric.buildIntentService(StationTest.<IntentService>classOf(next), next).create()
                        .handleIntent().destroy();
            }
        }
        fail("the screen keeps starting services");
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private String[] array(String kind) {
        // Looks up a resource by name, such as Radio172894_track_types for kind "types".
        int id = activity.getResources().getIdentifier(station + "_track_" + kind, "array", activity.getPackageName());
        return activity.getResources().getStringArray(id);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** The item a row shows. */
    private AudioItem item(int index) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(index);
    }

    private int indexOf(AudioItem.TrackType type) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    private View row(int index) {
        RecyclerView list = list();
        // Scrolling, then measuring and laying out at a fixed 480 × 800, binds a holder for the
        // position. Without a layout pass, findViewHolderForAdapterPosition would find nothing.
        list.scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        assertNotNull("row " + index, holder);
        return holder.itemView;
    }

    private View view(int id) {
        View view = activity.findViewById(id);
        // The failure message names the missing view's resource entry.
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    private String text(int id) {
        return text(view(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        pump();
    }

    /** The menu in the action bar, as the screen filled it. */
    private Menu optionsMenu() {
        // The action bar menu is read from the first Toolbar in the window's view tree.
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        assertNotNull("action bar", toolbar);
        return toolbar.getMenu();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match, or
     * null when none is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void menu(int id) {
        MenuItem item = optionsMenu().findItem(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), item);
        activity.onOptionsItemSelected(item);
        pump();
    }

    /** Long-presses a row and picks the entry with that title from its context menu. */
    private void contextMenu(int row, int title) {
        // Builds the menu the row would show on a long press, then selects the entry whose title
        // equals the given string resource.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no context entry " + app.getString(title));
    }

    private Dialog trackInfo(int row) {
        contextMenu(row, R.string.audio_context_menu_track_info);
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        // The latest dialog counts only if it is showing and contains the title_text view.
        assertTrue("info dialog", info != null && info.isShowing() && info.findViewById(R.id.title_text) != null);
        return info;
    }

    private String shareRow() {
        contextMenu(0, R.string.audio_context_menu_share);
        return shared();
    }

    private String shared() {
        // getNextStartedActivity removes the intent from the queue, so each share reads its own
        // ACTION_SEND intent.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
