/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step also records a status name in private
 * shared preferences, which the static getStatus and is... helpers read back from any component. A
 * load reads a file through Playlist.PlaylistLoader and, if it is fresh enough, makes it the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources, replaces currentPlaylist and can then save it, and a save writes
 * currentPlaylist to a file, so both need a playlist set first by a load or setCurrentPlaylist. A
 * cancel intent is acted on in onStartCommand rather than from the queue.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio172900_PlaylistManager extends IntentService {

    /**
     * Also used as the shared preferences file name (PREFS_NAME), and returned with a trailing dot
     * by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Extra keys use a prefix of their own, separate from the action and broadcast names, so
     * senders and receivers must both use these constants.
     */
    private static final String EXTRA_PREFIX = "com.renmelin.muzicadepetrecere2018.PlaylistManager";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that it outlives a service instance: an IntentService stops once its queue is
     * empty, and a later expand or save in a new instance reads the playlist from here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Never cleared in this class, so once a cancel arrives, any later load or expand handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status, used for broadcast extras and by onDestroy; the static helpers
     * read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio172900_PlaylistManager() {

        super("Radio172900_PlaylistManager");

    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts a file
     * of any age, whereas an intent without the extra gets the one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio172900_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds the file too old. A
     * cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from the start of the load against the loader's timestamp. For
                // example, with a max age of 86400000 and a timestamp 90000000 ms before the
                // start, the file is STALE and null is returned; a negative age also counts as
                // stale unless the check is off.
                long loadStartedAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = loadStartedAt - loader.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        // This is the only branch that returns a playlist, and AudioService hears
                        // of it before onHandleIntent broadcasts.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works whether or not the service is running; it returns
     * UNKNOWN when nothing is stored, and valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return currentStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, and an IOException from save ends the same way because failed is still true.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean failed = true;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a loader, which is then what onDestroy sees; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                failed = false;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        // commit() writes synchronously on the worker thread, so the new status is stored before
        // any broadcast that follows it, and a receiver that calls getStatus sees it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries whatever status is current, so callers set the status first; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // These helpers read the persisted status, not the instance field, so they answer from any
        // component.
        PlaylistStatus futureStatus = getStatus(context);
        return futureStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus futureStatus = getStatus(context);
        return futureStatus == PlaylistStatus.LOADING || futureStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus futureStatus = getStatus(context);
        return futureStatus == PlaylistStatus.SAVING || futureStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // While saving, a running or pending loader is not cancelled; otherwise it is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An absent or empty filename fails at once without touching the loader.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // This check must come first: a cancelled load also returns null, but it has
                    // to report CANCELLED_LOADING rather than a not-loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (newPlaylist == null) {

                        // The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);

                    } else {

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);

                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // Read once, so the whole expand works on one playlist even if setCurrentPlaylist
                // is called meanwhile.
                Playlist original = currentPlaylist;

                String playlistId = null;

                if (original != null) {

                    playlistId = original.id;

                    // All four ids must name string-array resources; the 0 default names none, and
                    // getStringArray then throws.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs both the flag and a filename other than ""; a missing filename
                    // still passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Returns early, skipping the status checks after the expand.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;

                    } else if (original != null) {

                        Resources res = this.getResources();

                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(original.id, original.name);

                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the original's folder, source,
                                // shuffle and repeat settings; only its tracks come from the
                                // resources.
                                expander.folder = original.folder;
                                expander.source = original.source;
                                expander.shuffleMode = original.shuffleMode;
                                expander.repeatMode = original.repeatMode;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }

                        }

                    }

                    // Checked before the null test, since a cancelled expand may also leave
                    // expanded null but must report CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told, and currentPlaylist is replaced, before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Runs on the same worker thread after the broadcast, so the status goes
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(expanded, filename);
                        }
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again only when its inputs are valid; otherwise the
                // status goes straight from here to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand

            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as soon as the intent arrives, whereas
        // onHandleIntent would queue the cancel behind the running work. super still queues the
        // intent, and its branch there does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels again any loader or expander
            // still running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
