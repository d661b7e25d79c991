/*
 * Tests the stream status and tag fetch tasks and several small UI helpers under Robolectric. The
 * status tests run against local HTTP servers, and the tag tests use a shadowed metadata
 * retriever. Each async task is awaited with get, and then the main looper is idled, so that
 * callbacks posted to the main thread have run before the assertions read the collected results.
 */
package com.renmelin.muzicadepetrecere2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.renmelin.muzicadepetrecere2018.stubs.LocalRadioServer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track-info fetches and the small UI classes. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** A screen whose parent names and hook calls the tests set and read. */
    public static class Screen extends AndromoActivity {
        /**
         * Empty by default. Tests replace it to control which parent class names the parent
         * checker sees.
         */
        String[] parents = new String[0];
        /**
         * Records hook calls in the order they happen. The setup test compares its toString
         * against an exact expected sequence, so each hook must run once.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void setContentView() {
            calls.add("setContentView");
            // A bare View, so the screen needs no layout resource.
            setContentView(new View(this));
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            // Fixed to true whatever the parent names are. The up-arrow assertion relies on this
            // screen reporting a reachable parent.
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            // The expected "swatch -1,-1" is the int value of opaque white (0xFFFFFFFF) for both
            // colours.
            calls.add("swatch " + color + "," + textColor);
        }

        @Override
        public void onDelayedAdLoad() {
            calls.add("ad");
        }
    }

    @Test
    public void streamInfoTaskReadsStatusLineOfTheStreamsServer() throws Exception {
        LocalRadioServer radio = LocalRadioServer.start(0);
        try {
            String uri = "http://localhost:" + radio.getPort() + "/station1/stream";
            List<TrackInfo2> infos = new ArrayList<>();
            // The server cycles through titles by counting /7.html requests. The first fetch gets
            // index 0 and the second gets index 1, "Quiet, Still and Calm", so the second result
            // shows whether the commas inside the title are kept.
            for (int i = 0; i < 2; i++) { // the server's second song title holds commas
                new StreamInfoTask(infos::add).execute(uri).get(10, TimeUnit.SECONDS);
                // get only waits for the background work. Idling delivers the result callback that
                // was posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle();
            }
            TrackInfo2 info = infos.get(1);
            assertEquals("Quiet, Still and Calm", info.getSongTitle());
            // The server always writes 1 as the second field. MAX_LISTENERS is 100 and BITRATE is
            // 128.
            assertEquals(1, info.status);
            assertEquals(100, info.maxListeners);
            assertEquals(128, info.bitrate);
        } finally {
            radio.stop();
        }
    }

    @Test
    public void streamInfoTaskReportsBadPageAndFailedFetch() throws Exception {
        // LocalRadioServer always serves a valid status line: a page without one needs its own server
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] body = "<html><body>Server is down</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The path differs from /7.html, yet the handler on /7.html is what the task reaches.
        String badPage = "http://localhost:" + server.getAddress().getPort() + "/stream";
        LocalRadioServer radio = LocalRadioServer.start(0);
        // This is the port of a server that has just been stopped, so the fetch has nothing to
        // connect to.
        String noServer = "http://localhost:" + radio.getPort() + "/station1/stream";
        radio.stop();
        try {
            // A page without a status line gives code -3 and a refused connection gives -1. In
            // both cases onError runs first and is followed by onResult(null), which produces two
            // events per fetch.
            assertEquals("[error " + badPage + " -3, result null]", fetchWithCallback(badPage));
            assertEquals("[error " + noServer + " -1, result null]", fetchWithCallback(noServer));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Records both callback kinds, in order, as text such as "[error <uri> -1, result null]". This
     * lets one assertion check which callbacks fired and in what sequence.
     */
    private static String fetchWithCallback(String uri) throws Exception {
        final List<String> events = new ArrayList<>();
        new StreamInfoTask(new StreamInfoTask.Callback() {
            @Override
            public void onResult(TrackInfo2 info) {
                events.add("result " + info);
            }

            @Override
            public void onError(String uri, int code) {
                events.add("error " + uri + " " + code);
            }
        }).execute(uri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void fileTasksReadTagsAndGiveEmptyTagsWhenTheyCannot() throws Exception {
        String uri = "http://localhost:8000/files/song.mp3";
        // The shadow returns these tags for this URI, so nothing needs to listen on port 8000.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local Radio");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // Registered for this URI with an empty header map, which makes the retriever throw when
        // the task sets that source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/none", new HashMap<>()),
                new IllegalArgumentException("no such file"));
        List<TrackInfo> tags = new ArrayList<>();
        List<TrackInfo2> infos = new ArrayList<>();
        TrackInfoCallback callback = tags::add;
        TrackInfoTask.Listener listener = infos::add;
        new StreamMetadataTask(callback).execute(uri).get(10, TimeUnit.SECONDS);
        new StreamMetadataTask(callback).execute("http://localhost:8000/none").get(10, TimeUnit.SECONDS);
        new StreamMetadataTask(listener).execute(uri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Title and album have no metadata and come back as empty strings, not null; otherwise the
        // joined text would contain "null".
        assertEquals("Local Radio|||2018", tags.get(0).artist + "|" + tags.get(0).title + "|" + tags.get(0).album + "|"
                + tags.get(0).year);
        // When the retriever throws, every field is empty rather than the task failing.
        assertEquals("|||", tags.get(1).artist + "|" + tags.get(1).title + "|" + tags.get(1).album + "|"
                + tags.get(1).year);
        // The listener form receives the shared empty instance itself, which is checked by
        // identity and not by equality.
        assertTrue(infos.get(0) == TrackInfo2.empty());
    }

    @Test
    public void timeFormatter() {
        // Input is in milliseconds. Negative input clamps to zero, and partial seconds are
        // dropped, so 65999 ms is 65 s, which shows as "1:05".
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // Hours appear only from 3600 s upward. Then the minutes are zero-padded, so 3607000 ms
        // becomes "1:00:07".
        assertEquals("1:00:07", TimeFormatter.format(3607000));
    }

    @Test
    public void blinkControllerRunsOneChainUntilStopped() {
        final int[] ticks = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start while running must not add a second chain, or the tick count after one
        // second would double.
        blinker.start();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
        blinker.stop();
        // After stop, two more seconds of looper time add no ticks.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }

    @Test
    public void parentCheckerNeedsAnAndromoActivityWithALoadableParent() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        Screen screen = Robolectric.buildActivity(Screen.class).get();
        screen.parents = new String[] {"com.renmelin.muzicadepetrecere2018.NoSuchScreen"};
        // A parent name that cannot be loaded counts as unreachable.
        assertFalse(checker.isReachable(screen, "material"));
        screen.parents = new String[] {"com.renmelin.muzicadepetrecere2018.NoSuchScreen", MainActivity.class.getName()};
        // One loadable parent among the names is enough.
        assertTrue(checker.isReachable(screen, "material"));
        // An activity that is not an AndromoActivity is never reachable.
        assertFalse(checker.isReachable(Robolectric.buildActivity(Activity.class).get(), "material"));
    }

    @Test
    public void andromoActivitySetsContentAndUpArrowAndCallsHooksOnce() {
        // setup drives the activity through create, start and resume. Idling then runs any work
        // the base class posted.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[setContentView, swatch -1,-1, ad]", screen.calls.toString());
        ActionBar bar = screen.getSupportActionBar();
        // Checks only the home-as-up bit, because other display flags may be set too.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void themeUtilsReadsColoursOfTheToolbarTheme() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Returns the resource id that the toolbar_theme attribute points at in the activity
        // theme.
        int toolbarTheme = ThemeUtils.resolveAttribute(screen, R.attr.toolbar_theme);
        assertEquals("ThemeOverlay.AppCompat.Dark.ActionBar", screen.getResources().getResourceEntryName(toolbarTheme));
        Context themed = ThemeUtils.getThemedContext(screen, toolbarTheme);
        // The text colour is read from the themed context, so the dark overlay's white is
        // expected.
        assertEquals(Color.WHITE, ThemeUtils.getTextColor(themed));
        assertEquals(screen.getResources().getColor(R.color.colorAccent), ThemeUtils.getAccentColor(themed, 0));
    }

    @Test
    public void playlistAdapterMarksCurrentRowWhilePlayingAndClicksThrough() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Parallel arrays, one entry per track. The second title is empty, which exercises the
        // no-title placeholder.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3"}, new String[] {"Song A", ""},
                new String[] {"", ""}, new String[] {"FILE", "FILE"}).build();
        playlist.setCurrentIndex(1);
        final List<Integer> clicked = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked.add(position);
            }
        }, null, playlist, R.layout.audio_list_row_radio172894);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);

        playlist.playerState = AudioService.PlayerState.Playing;
        layout(recycler);
        TextView row0 = (TextView) recycler.getChildAt(0);
        TextView row1 = (TextView) recycler.getChildAt(1);
        assertEquals("Song A", row0.getText().toString());
        // An empty title is shown as the track_has_no_title string.
        assertEquals(activity.getString(R.string.track_has_no_title), row1.getText().toString());
        assertFalse(row0.isSelected());
        // Only the current index (1) is marked, and only while the player state is Playing.
        assertTrue(row1.isSelected());
        row1.performClick();
        // The click reports the adapter position of the row.
        assertEquals("[1]", clicked.toString());

        playlist.playerState = AudioService.PlayerState.Stopped;
        // Setting the playlist again makes the adapter pick up the changed player state on the
        // next layout.
        adapter.setPlaylist(playlist);
        layout(recycler);
        // When playback is stopped, even the current row is not marked.
        assertFalse(recycler.getChildAt(1).isSelected());
    }

    private static void layout(View view) {
        // Measures and lays out at a fixed 360×640 without a window. This makes RecyclerView
        // create and bind its rows, and both rows fit on screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 640);
    }
}
