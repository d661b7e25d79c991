/*
 * Runs the same scenarios against each of twenty Radio<n>_PlaylistManager intent services, one
 * parameter run per station number. setUp finds the manager's static playlist getter, setter,
 * status reader and boolean flag methods by signature. It also registers a receiver that appends
 * every manager broadcast to a list, and it installs a freshly built playlist as the current one.
 * Tests send intents through run or call onHandleIntent directly, then assertBroadcast walks the
 * recorded broadcasts in arrival order using the checked cursor. The current playlist lives in
 * static manager state, so setUp's setter call is what gives each test a known start.
 */
package com.renmelin.muzicadepetrecere2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelin.muzicadepetrecere2018.stubs.LocalRadioServer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives each of the 20 playlist managers through the intents the station screens send: LOAD,
 * EXPAND (from the station arrays, whose lists the local radio server on port 8000 serves), SAVE
 * and CANCEL. Each manager names its static getter, setter and status reader its own way, so they
 * are found by signature.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.renmelin.muzicadepetrecere2018.";
    /**
     * Extra keys carry no station number, while actions and broadcasts use prefix, which does.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Every intent() names this file, so SAVE and LOAD meet on the same file.
     */
    private static final String FILE = "test_playlist.json";
    /**
     * One day in milliseconds, used as MAX_AGE and, doubled, to backdate a file.
     */
    private static final long DAY = 86400000L;

    /**
     * The name pattern labels each run with its station number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each number needs a Radio<n>_PlaylistManager class, because setUp loads it by name.
        for (String n : "172696 172893 172894 172895 172897 172898 172899 172900 172901 172902 172903 172905 172906 172908 172909 172910 172911 172913 172914 172915".split(" ")) {
            list.add(new Object[] {n});
        }
        return list;
    }

    private final String station;
    /**
     * For example "com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.", followed by
     * "action." or "broadcast." and the name.
     */
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<? extends IntentService> manager;
    /**
     * setUp fills these from the manager's static methods, and a slot no method fits stays null
     * and fails at first use.
     */
    private Method getter;
    private Method setter;
    private Method reader;
    /**
     * Every static boolean method taking a ContextWrapper, whatever its name.
     */
    private final List<Method> flags = new ArrayList<>();
    private LocalRadioServer radio;
    private Playlist source;
    /**
     * Index of the next broadcast that assertBroadcast will check.
     */
    private int checked;
    /**
     * Broadcasts are kept in arrival order. Local broadcasts are delivered on the main looper,
     * which is why every send is followed by an idle.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String station) {
        this.station = station;
        this.prefix = PKG + "Radio" + station + ".PlaylistManager.";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        manager = (Class<? extends IntentService>) Class.forName(PKG + "Radio" + station + "_PlaylistManager");
        // getDeclaredMethods has no fixed order, so matching depends on each signature fitting one
        // slot, and if two methods fit the same slot the last one seen wins.
        for (Method m : manager.getDeclaredMethods()) {
            List<Class<?>> params = Arrays.asList(m.getParameterTypes());
            if (!Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            m.setAccessible(true);
            // Getter: returns Playlist and has no parameters. Setter: exactly one Playlist
            // parameter. Reader: any return of PlaylistStatus whatever its parameters, which
            // status() then calls with the application.
            if (m.getReturnType() == Playlist.class && params.isEmpty()) {
                getter = m;
            } else if (params.equals(Arrays.asList(Playlist.class))) {
                setter = m;
            } else if (m.getReturnType() == PlaylistStatus.class) {
                reader = m;
            } else if (m.getReturnType() == boolean.class && params.equals(Arrays.asList(ContextWrapper.class))) {
                flags.add(m);
            }
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every run builds its playlist from Radio172895's arrays and names it after its own
        // station. Folder, shuffle and repeat are set so that EXPAND can be checked to keep them.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(PKG + "Radio" + station, "Radio" + station + "/list");
        builder.folder = "jingles";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        source = builder.addTracks(app, array("172895", "files"), array("172895", "titles"), array("172895", "descriptions"),
                array("172895", "types")).build();
        // The static setter makes source the manager's current playlist before each test.
        setter.invoke(null, source);
    }

    @After
    public void tearDown() {
        // This keeps a later parameter run from receiving these broadcasts or finding port 8000
        // still bound.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (radio != null) {
            radio.stop();
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReturnsIt() throws Exception {
        run(intent("SAVE"));
        assertBroadcast("PLAYLIST_SAVED", null);
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist proves that LOAD restores it from the file rather than
        // keeping it.
        setter.invoke(null, (Playlist) null);
        // The file was written moments earlier, so it is well within the one-day limit.
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals(source.id, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(current().matches(source));
    }

    @Test
    public void loadOfAnOldOrMissingFileReportsStaleOrNotFound() throws Exception {
        // The file is written directly and backdated two days, so a one-day MAX_AGE rejects it as
        // STALE.
        new Playlist.PlaylistLoader(source).save(app, FILE);
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * DAY));
        setter.invoke(null, (Playlist) null);

        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // The second LOAD names a file that does not exist, and NOT_FOUND then stays as the status
        // with no current playlist.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertNull(current());
    }

    @Test
    public void loadOfAnUnreadableFileEndsTheLoading() throws Exception {
        // Text that is not a playlist makes LOAD fail while reading the file.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(intent("LOAD"));
        // Whatever status the failure leaves must not be LOADING, must match the broadcast's
        // STATUS extra, and must leave every flag false.
        assertNotEquals(PlaylistStatus.LOADING, status());
        assertEquals(status().name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFlags(false);
    }

    @Test
    public void expandReplacesTheStationListByItsStreams() throws Exception {
        radio = LocalRadioServer.start(8000);
        run(expandIntent());

        assertBroadcast("PLAYLIST_EXPANDED", null);
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist expanded = current();
        assertEquals(source.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Expansion replaces the tracks but must keep id, name, folder and both modes from source.
        assertEquals(Arrays.asList(source.id, source.name, "jingles", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(expanded.id, expanded.name, expanded.folder, expanded.shuffleMode, expanded.repeatMode));
        assertEquals(4, expanded.size());
        assertEquals("http://localhost:8000/station" + listStation() + "/stream2", expanded.getUri(1));
        assertSame(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(1).type);
    }

    @Test
    public void expandWithSaveAfterExpandingWritesTheFileALaterLoadReads() throws Exception {
        radio = LocalRadioServer.start(8000);
        // With SAVE_AFTER_EXPANDING one intent broadcasts EXPANDED and then SAVED.
        run(expandIntent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertBroadcast("PLAYLIST_EXPANDED", null);
        assertBroadcast("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();

        setter.invoke(null, (Playlist) null);
        run(intent("LOAD"));
        assertBroadcast("PLAYLIST_LOADED", null);
        assertTrue(current().matches(expanded));
    }

    @Test
    public void cancelStopsARunningExpandAndTheReadersFollowTheStatus() throws Exception {
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            silent.setSoTimeout(10000);
            silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8000));
            // Robolectric creates the service, but onHandleIntent runs on its own thread so that
            // the test thread stays free to send CANCEL.
            IntentService service = Robolectric.buildIntentService(manager, expandIntent()).create().get();
            Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, expandIntent());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            worker.start();
            // A radio server that takes the list request and never answers it.
            try (Socket request = silent.accept()) {
                // Reading the request line proves the worker has reached the fetch before the
                // status and flags are checked.
                assertTrue(new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().startsWith("GET"));
                assertEquals(PlaylistStatus.EXPANDING, status());
                assertFlags(true);

                service.onStartCommand(intent("CANCEL"), 0, 2);
                // join runs before the request socket closes, so the worker has to end from the
                // cancel alone, within 20 s.
                worker.join(20000);
            }
        }
        // Broadcasts sent from the worker reach the receiver only once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFlags(false);
        assertSame(source, current());
    }

    @Test
    public void expandAfterACancelIsReportedOnce() throws Exception {
        IntentService service = Robolectric.buildIntentService(manager, expandIntent()).create().get();
        // CANCEL arrives before any EXPAND has run, and the later expand must then send exactly
        // one broadcast: an ERROR whose STATUS matches the reader.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertBroadcast("ERROR", status());
    }

    @Test
    public void expandOfAListThatCannotBeFetchedReportsAnError() throws Exception {
        // This test starts no local server, so fetching the list fails and source stays the
        // current playlist.
        run(expandIntent());
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertEquals(source.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertSame(source, current());
    }

    private Intent intent(String action) {
        // FILENAME defaults to FILE, and the NOT_FOUND case overrides it by putting the same key
        // again.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** EXPAND as the screens send it: the station's own arrays if they hold a list, else Radio172894's. */
    private Intent expandIntent() {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Each *_RES_ID extra holds an array resource id: FILES→files, TITLES→titles,
            // DESCRIPTIONS→descriptions, and TRACK_TYPES→types once "track_" is dropped.
            intent.putExtra(EXTRA + kind + "_RES_ID", array(listStation(), kind.toLowerCase().replace("track_", "")));
        }
        return intent;
    }

    private String listStation() {
        int types = array(station, "types");
        // getIdentifier gives 0 for a missing array, so a station with no types array, or one
        // whose arrays isExpandable rejects, falls back to 172894.
        return types != 0 && Playlist.isExpandable(app, types, array(station, "files")) ? station : "172894";
    }

    private int array(String n, String kind) {
        // For example array("172895", "files") looks up the array resource
        // Radio172895_track_files, and gives 0 if it does not exist.
        return app.getResources().getIdentifier("Radio" + n + "_track_" + kind, "array", app.getPackageName());
    }

    private void run(Intent intent) {
        // Each call builds a fresh service, handles the one intent synchronously on the test
        // thread, destroys the service, then idles the looper so its broadcasts arrive.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next unchecked broadcast is {@code name}, with {@code status} in its STATUS extra when given. */
    private void assertBroadcast(String name, PlaylistStatus status) {
        // Broadcasts are checked strictly in arrival order, and with a null status only the action
        // is compared.
        Intent b = broadcasts.get(checked++);
        assertEquals(prefix + "broadcast." + name, b.getAction());
        if (status != null) {
            assertEquals(status.name(), b.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private void assertFlags(boolean expected) throws Exception {
        // Requiring at least three keeps the loop from passing on an empty list if the signature
        // scan found no flags.
        assertTrue(flags.size() >= 3);
        for (Method flag : flags) {
            // The flag's method name is the assertion message, so a failure shows which reader
            // disagreed.
            assertEquals(flag.getName(), expected, flag.invoke(null, app));
        }
    }

    private PlaylistStatus status() throws Exception {
        // The reader is called with the application as its only argument.
        return (PlaylistStatus) reader.invoke(null, app);
    }

    private Playlist current() throws Exception {
        return (Playlist) getter.invoke(null);
    }
}
