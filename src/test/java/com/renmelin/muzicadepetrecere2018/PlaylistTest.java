/*
 * Unit tests for Playlist, its PlaylistExpander and its PlaylistLoader, run under Robolectric
 * against a LocalRadioServer that serves .pls and .m3u lists. The expansion tests pass parallel
 * arrays of files, titles, descriptions and types to an expander, which replaces each list entry
 * with the streams it names; build then returns the playlist. The other tests move the current
 * index, compare playlists and items, read tracks from resource arrays, and save and load
 * playlists as files in the app's private storage. The class starts the server once, and every
 * test that fetches lists builds its URLs from base.
 */
package com.renmelin.muzicadepetrecere2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.renmelin.muzicadepetrecere2018.stubs.LocalRadioServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Shared by every test in the class; startRadio starts it before the first test and stopRadio
     * stops it after the last.
     */
    private static LocalRadioServer radio;
    private static String base;

    @BeforeClass
    public static void startRadio() throws Exception {
        radio = LocalRadioServer.start(0);
        // Built from the port the server reports, not from the argument passed to start.
        base = "http://localhost:" + radio.getPort();
    }

    @AfterClass
    public static void stopRadio() {
        radio.stop();
    }

    /**
     * Entry i gets title "T" + i and description "D" + i, so an assertion can tell which input
     * entry an item came from: the third file gets T2 and D2.
     */
    private static Playlist.PlaylistExpander expander(String[] files, String... types) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
        }
        return new Playlist.PlaylistExpander("owner", "key").expand(files, titles, descriptions, types);
    }

    /**
     * Every entry is typed ASSET, so nothing needs expanding; the tests that only work with
     * indices and comparisons use this.
     */
    private static Playlist assets(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "ASSET");
        return expander(files, types).build();
    }

    @Test
    public void expandReplacesPlsAndM3uEntriesByTheirLiveStreams() {
        // The second type has a leading space, and the assertions show it is still treated as a
        // playlist.
        Playlist p = expander(new String[] {base + "/station1.pls", base + "/station2.m3u", base + "/files/a.mp3"},
                "PLAYLIST", " PLAYLIST", "FILE").build();

        // station1.pls becomes items 0 and 1, station2.m3u becomes items 2 and 3, and the mp3 file
        // becomes item 4. An expanded item takes its title from the list but keeps the description
        // of its source entry (D0). A plain file keeps its own title (T2).
        assertEquals(5, p.size());
        assertEquals(base + "/station1/stream", p.getUri(0));
        assertEquals(base + "/station1/stream2", p.getUri(1));
        assertEquals("Station 1 (backup)", p.getItem(1).title);
        assertEquals("D0", p.getItem(1).description);
        assertEquals(base + "/station2/stream", p.getUri(2));
        assertEquals("Station 2 (main)", p.getItem(2).title);
        assertTrue(p.getItem(3).type.isLiveStream());
        assertEquals("T2", p.getItem(4).title);
        assertTrue(p.getItem(4).isDownloadable());
        // Building selects nothing, so the current index starts at -1.
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void listEntriesKeepTheirOrderResolveRelativeUrisAndMayLackTitles() throws Exception {
        List<String[]> pls = Playlist.PlaylistExpander.parseList(new URL("http://h:1/l/x.pls"),
                "[playlist]\r\nFile2=http://h:1/b\r\nTitle1=One\r\nFile1=s1\r\n");
        assertEquals("http://h:1/l/s1", pls.get(0)[0]);
        assertEquals("One", pls.get(0)[1]);
        assertEquals("", pls.get(1)[1]);

        // station3.pls comes first, but nothing.pls cannot be fetched, so build returns null
        // instead of a shorter playlist.
        Playlist p = expander(new String[] {base + "/station3.pls", base + "/nothing.pls"}, "PLAYLIST", "PLAYLIST")
                .build();
        assertNull("a list that cannot be fetched fails the expansion (ERROR_EXPANDING)", p);
    }

    @Test
    public void cancelBeforeExpandAddsNothing() {
        // A new expander is pending. If it is cancelled before expand, expand adds nothing, and
        // build returns an empty playlist rather than null.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("owner", "key");
        assertTrue(e.isPending());
        e.cancel();
        e.expand(new String[] {base + "/station1.pls"}, new String[] {"t"}, new String[] {"d"},
                new String[] {"PLAYLIST"});

        assertTrue(e.isCancelled());
        assertFalse(e.isRunning());
        assertEquals(0, e.build().size());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes() {
        // previous from -1 wraps to the last index (2), and a MANUAL advance from 2 wraps back to
        // 0, under the repeat mode that build leaves in place.
        Playlist p = assets("a", "b", "c");
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // With ALL_TRACKS, an AUTOMATIC advance from the last index (2) wraps to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK holds the index on an AUTOMATIC advance, but a MANUAL advance still moves on
        // to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals("playback ends after the last track", -1, p.getCurrentIndex());

        // Repeat is still OFF and the loop starts from -1. Each of the 30 AUTOMATIC advances must
        // land on a valid index that differs from the one before.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 30; i++) {
            int before = p.getCurrentIndex();
            p.advance(Playlist.AdvanceMode.AUTOMATIC);
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            assertNotEquals(before, p.getCurrentIndex());
        }
    }

    @Test
    public void matchesComparesContentAndIsSameComparesIdentity() {
        // Two builds from the same input match by content but are different objects, so only a
        // playlist compared with itself is the same.
        Playlist p = assets("a", "b");
        Playlist q = assets("a", "b");
        assertTrue(p.matches(q));
        assertFalse(p.isSame(q));
        assertTrue(p.isSame(p));

        // Editing one title breaks the match, and so does a different length.
        q.getItem(1).title = "other";
        assertFalse(p.matches(q));
        assertFalse(p.matches(assets("a")));
        // indexOf compares by content: item "b" from another playlist is found at 1 in p. After
        // q's title edit, p's item 1 no longer occurs in q.
        assertEquals(1, p.indexOf(assets("x", "b").getItem(1)));
        assertEquals(-1, q.indexOf(p.getItem(1)));

        // Two empty items are not the same as each other, and null is never the same as an item.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, p.getItem(0)));
    }

    @Test
    public void resourceArraysGiveOneItemPerEntryAndExpandableStations() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Radio172894 has a PLAYLIST type (its item 0 is asserted below), so it is expandable;
        // Radio172895 is not.
        assertTrue(Playlist.isExpandable(ctx, R.array.Radio172894_track_types, R.array.Radio172894_track_files));
        assertFalse(Playlist.isExpandable(ctx, R.array.Radio172895_track_types, R.array.Radio172895_track_files));

        Playlist p = new Playlist.PlaylistExpander(ctx).addTracks(ctx, R.array.Radio172894_track_files,
                R.array.Radio172894_track_titles, R.array.Radio172894_track_descriptions,
                R.array.Radio172894_track_types).build();
        // addTracks gives exactly one item per resource entry, and the PLAYLIST entry stays
        // unexpanded as item 0.
        assertEquals(ctx.getResources().getStringArray(R.array.Radio172894_track_files).length, p.size());
        assertEquals(AudioItem.TrackType.PLAYLIST, p.getItem(0).type);
    }

    @Test
    public void loaderSavesAndLoadsWithTheFileTimestamp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("owner", "key");
        // The folder and shuffle mode set on the expander are carried into the built playlist and
        // must survive a save and load.
        e.folder = "music";
        e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = e.expand(new String[] {"a.mp3", base + "/s"}, new String[] {"A", "S"},
                new String[] {"", ""}, new String[] {"ASSET", "LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(saved).save(ctx, "list.json");
        File file = ctx.getFileStreamPath("list.json");
        // The file's modification time is set to a known value, and loader.timestamp must report
        // exactly that value.
        assertTrue(file.setLastModified(1500000000000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "list.json");

        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
        assertEquals(1500000000000L, loader.timestamp);
        Playlist loaded = loader.getPlaylist(ctx);
        assertTrue(loaded.matches(saved));
        assertEquals("music", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void loaderReportsBadContentMissingFileAndCancel() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FileOutputStream out = ctx.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // A stored item whose type the loader rejects makes loading fail, and getPlaylist then
        // returns null.
        out.write("{\"items\": [{\"uri\": \"a\", \"type\": \"VIDEO\"}]}".getBytes("UTF-8"));
        out.close();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.getPlaylist(ctx));

        // A file that does not exist makes load throw FileNotFoundException, rather than leaving
        // the loader in a failed state.
        try {
            new Playlist.PlaylistLoader().load(ctx, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND
        }

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader that is already CANCELLED stays cancelled after load.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(ctx, "bad.json");
        assertTrue(cancelled.isCancelled());
    }
}
