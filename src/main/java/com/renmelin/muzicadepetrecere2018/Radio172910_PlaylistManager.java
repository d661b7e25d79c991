/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records a PlaylistStatus both in a field and in a
 * private SharedPreferences file. The static helpers read that stored status, so callers can ask
 * whether work is in progress without a service instance. The loaded or expanded playlist lives in
 * a static field that callers reach through the static accessors, and an expand request works on
 * whatever playlist is there, so a load normally comes first. Cancel requests are caught in
 * onStartCommand on the main thread and set flags that the worker checks after each long step.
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

public class Radio172910_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are all built on this prefix; getActionPrefix exposes it so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX =
            "com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.";

    /**
     * Private preferences file holding the last written status under STATUS_KEY; readStatus and
     * writeStatus must use the same name.
     */
    private static final String PREF_FILE =
            "com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager";

    /**
     * Requests handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts go only through the LocalBroadcastManager, so they stay inside this app's
     * process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent by sendError on every failure or cancel, with EXTRA_STATUS holding the status written
     * just before.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /**
     * Maximum playlist file age in milliseconds; zero or less turns the staleness check off, and a
     * missing extra means 24 hours.
     */
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Resource IDs of the four string arrays that an expand request turns into tracks.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * When true, the expanded playlist is saved to EXTRA_FILENAME right after the EXPANDED
     * broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences key whose value is a PlaylistStatus constant name.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every instance and by callers through the static accessors; replaced after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written; sendError and the NOT_LOADED broadcast report it,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by a cancel request on the main thread and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader in use for the current load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio172910_PlaylistManager() {
        super("Radio172910_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A maximum age of 0 means the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio172910_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS_KEY)))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio172910_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio172910_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves action null, so no branch matches and nothing happens.
        String action = null;
        if (intent != null) action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the read, so isLoadingOrExpanding reports it at once.
            writeStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);
            Playlist playlist = null;
            if ((filename != null) && (!"".equals(filename))) {
                playlist = loadPlaylist(filename, maxAge);
                // Checked before the result because a cancelled loader makes loadPlaylist return
                // null without writing a status; this branch supplies CANCELLED_LOADING instead of
                // a NOT_LOADED broadcast.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // already see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Example: an empty filename ends here with ERROR_LOADING and an ERROR broadcast
                // carrying the empty name; a missing filename extra gives a broadcast with no
                // EXTRA_FILENAME.
                writeStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a concurrent setCurrentPlaylist does not change the input
            // partway through.
            final Playlist unexpandedPlaylist = currentPlaylist;
            String playlistIdInUse = null;
            Playlist expandedPlaylist = null;
            if (unexpandedPlaylist != null) {
                playlistIdInUse = unexpandedPlaylist.id;
                // A missing ID extra gives 0; Resources.getStringArray throws
                // Resources.NotFoundException for an unknown ID, so callers are expected to set
                // all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" with the flag true gives false; a null filename with the
                // flag true gives true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false));
                // Cancel before any resource work returns straight away, so neither EXPANDED nor
                // ERROR_EXPANDING follows.
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, unexpandedPlaylist.id);
                    return;
                } else if ((unexpandedPlaylist != null) && (getResources() != null)) {
                    final Resources resources = getResources();
                    // Kept in the field so onStartCommand and onDestroy can cancel it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                            unexpandedPlaylist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Carries these settings over from the unexpanded playlist to the expander
                        // before it builds the result.
                        expander.folder = unexpandedPlaylist.folder;
                        expander.source = unexpandedPlaylist.source;
                        expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                        expander.repeatMode = unexpandedPlaylist.repeatMode;
                        expandedPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
                // Checked after building because onStartCommand() or onDestroy() may cancel the
                // expander while expand() runs.
                if ((expander != null) && expander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistIdInUse);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is persisted and AudioService told before the broadcast and before
                    // any save, which then replaces the status with SAVING and SAVED or
                    // ERROR_SAVING.
                    writeStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistIdInUse);
                }
            } else {
                // With no current playlist, expansion cannot start, so the ERROR broadcast carries
                // neither a file name nor a playlist ID.
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is written even when savePlaylist then finds its inputs missing and
            // overwrites it with ERROR_SAVING.
            writeStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Handles cancel requests right away, before the intent is queued for the worker thread.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so a cancel reaches a load or expand the
        // worker is busy with; the cancel intent is still passed on and queued, where
        // onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during SAVING, since the field then holds the one writing the
        // file; only a pending or running load is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error. Cancel
     * returns without writing a status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus loadingErrorStatus = PlaylistStatus.UNKNOWN;
        // Stored in the field before load so a cancel from the main thread can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so load time does not count toward the age.
                // Example: with maxAge 86,400,000 and a file modified 25 h earlier, fileAge is
                // 90,000,000, which is STALE. A timestamp in the future gives a negative age,
                // which is also STALE.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) return playlist;
                if (loader.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                final long fileAge = startTime - loader.timestamp;
                // A maximum age of zero or less skips the staleness check.
                if ((maxAge > 0L) && ((fileAge < 0) || (fileAge > maxAge))) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    // FRESH is written and AudioService notified before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    playlist = loader.getPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException notFound) {
                // FileNotFoundException extends IOException, so this catch must come first for a
                // missing file to report NOT_FOUND rather than ERROR_LOADING.
                loadingErrorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                loadingErrorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception; the status written here is what the NOT_LOADED
            // broadcast carries.
            writeStatus(loadingErrorStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before the loader field is replaced, so invalid input leaves any existing loader
        // in place.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // Replacing the field with the saving loader, together with the SAVING status, keeps
        // onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is written before the broadcast so receivers that call readStatus see it.
            writeStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * the static readers see the new value once this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Must follow writeStatus, since EXTRA_STATUS comes from the status field; file name and
     * playlist ID are added only when non-null.
     */
    private void sendError(String filename, String playlistIdInUse) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistIdInUse != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistIdInUse);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
