/*
 * Runs playlist work on the IntentService worker thread, one request at a time. LOAD reads a saved
 * playlist and checks its age, EXPAND builds a new playlist from four string-array resources using
 * the current playlist's settings, and SAVE writes the current playlist to a file. Every step
 * records a PlaylistStatus through setStatus, which keeps it in a volatile field and commits it to
 * shared preferences, so static helpers such as readStatus and isExpanding can query it from other
 * components. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The loaded or expanded playlist sits in a static field shared with the rest of the
 * app, and EXPAND needs it set first; CANCEL is handled in onStartCommand on the main thread,
 * marking the loader, the expander and a flag that the worker checks after each long step.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelin.muzicadepetrecere2018.Playlist.PlaylistExpander;
import com.renmelin.muzicadepetrecere2018.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the {@code Playlist}: loads, expands and saves it on the
 * {@code IntentService} worker thread.
 */
public class Radio172903_PlaylistManager extends IntentService {

    /**
     * Receivers match the public BROADCAST_ names below, all built on this prefix, to tell a
     * loaded, unloaded, expanded or saved playlist from an error.
     */
    private static final String BROADCAST_PREFIX_PLAYLIST_MANAGER =
            "com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX_PLAYLIST_MANAGER +
            "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX_PLAYLIST_MANAGER +
            "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX_PLAYLIST_MANAGER +
            "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX_PLAYLIST_MANAGER +
            "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for cancelled and failed requests alike; the EXTRA_STATUS value tells them apart, for
     * example CANCELLED_LOADING versus ERROR_LOADING.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX_PLAYLIST_MANAGER +
            "broadcast.ERROR";

    private static final String ACTION_PREFIX_PLAYLIST_MANAGER =
            "com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.";

    /**
     * These actions are private, so request intents are built inside this class, as
     * createLoadIntent does.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX_PLAYLIST_MANAGER + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_PLAYLIST_MANAGER + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_PLAYLIST_MANAGER + "action.CANCEL";

    private static final String EXTRA_PREFIX_PLAYLIST_MANAGER =
            "com.renmelin.muzicadepetrecere2018.PlaylistManager.";

    /**
     * Extra keys serve both incoming requests and outgoing broadcasts; for example EXTRA_FILENAME
     * names the file to load or save and is echoed back in the result broadcast.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER +
            "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER +
            "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER +
            "extra.DESCRIPTIONS_RES_ID";


    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER +
            "extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only together with a non-empty EXTRA_FILENAME; the expanded playlist is then saved
     * to that file right after it is broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PLAYLIST_MANAGER +
            "extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PLAYLIST_MANAGER +
            "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PLAYLIST_MANAGER +
            "extra.PLAYLIST_ID";

    /**
     * Shared-preferences file whose only key written here is PREFS_KEY_STATUS, so the status
     * outlives this service instance.
     */
    private static final String PREFS_NAME =
            "com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    // current playlist
    private static Playlist currentPlaylist;

    // playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // loader
    private volatile PlaylistLoader storage;

    // expander
    private volatile PlaylistExpander expander;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    // cancel indicated
    private volatile boolean cancelled;

    public Radio172903_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio172903_PlaylistManager");
    }

    /**
     * Get action name prefix.
     *
     * @return action name prefix.
     */
    public static String getActionPrefix() {
        // Actions and broadcasts are built on the same prefix text, so this string also prefixes
        // every BROADCAST_ name.
        return ACTION_PREFIX_PLAYLIST_MANAGER;
    }

    /**
     * Creates an {@code Intent} that launches {@code Radio172903_PlaylistManager}
     * with the LOAD action set.
     *
     * @param context .
     * @param source Playlist source.
     * @return the {@code Intent} object.
     */
    static Intent createLoadIntent(Context context, String source) {

        // Explicit intent aimed at this service, with the LOAD action and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio172903_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, source);
        // A max age of 0 disables the staleness check, so a playlist saved at any time is
        // accepted; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Gets current status of the playlist manager from shared preferences.
     *
     * @param context The context.
     * @return The stored status, or {@code UNKNOWN} if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Stays UNKNOWN when no status has been stored yet, that is, before any request has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // valueOf needs the stored text to be a PlaylistStatus constant name; setStatus
                // stores name(), which meets that.
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Gets the current playlist.
     *
     * @return current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Set by a successful load or expand on the worker thread, or by setCurrentPlaylist from
        // any caller; null until one of these runs.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The new playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets whether an expanding operation is in progress.
     *
     * @return {@code true} if playlist expanding is in progress, else {@code false}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the instance field, so it works without a running
        // service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether a load or expanding operation is in progress.
     *
     * @return {@code true} if load or expanding is in progress, else {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets whether a save or expanding operation is in progress.
     *
     * @return {@code true} if save or expanding is in progress, else {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        // EXPANDING counts here too, because an expand may end with a save of its result.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast sent from the worker can
        // use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is left to finish; only a load that is pending or running is marked
        // cancelled, and the load branch then sees this through storage.isCancelled().
        if ((status != PlaylistStatus.SAVING) && (storage != null)) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An unfinished expander is cancelled; the expand branch checks isCancelled() afterwards
        // and reports CANCELLED_EXPANDING.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is skipped, with no status change and no broadcast.
        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is written before the file is read, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age is one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty filename skips the load and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {

                    // loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH itself, and
                    // leaves LOADING in place when the loader was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel that arrived during the load wins over its result: any loaded
                    // playlist is dropped and CANCELLED_LOADING goes out as an error.
                    if (!cancelled &&
                            ((storage == null) || !storage.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {

                        if (playlist != null) {

                            if (playlist != null) {

                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is replaced only by a successful,
                                // uncancelled load, so a later EXPAND works from it.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }

                        } else {

                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why: STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(i);
                        }

                    } else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Stays empty unless a current playlist is found; this is the id reported in error
                // broadcasts.
                String playlistId = "";

                int fileResId;
                int titleResId;
                int descResId;
                int trackTypeResId;

                // get the playlist resources
                Resources r;
                Playlist playlist = null;
                boolean savePlaylist;
                String playlistFile = "";

                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without
                // one it fails at once with ERROR_EXPANDING and no id.
                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.id;

                    // The four array ids default to 0 when absent, so callers must pass all four.
                    fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag set to true; a missing
                    // flag means no save.
                    savePlaylist = ((!"".equals(playlistFile)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel received before expanding starts stops the request here, before any
                    // resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else if (currentPlaylist != null) {

                        r = getResources();

                        if (r != null) {

                            expander = new PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);

                            if (expander != null) {

                                String[] files = r.getStringArray(fileResId);
                                String[] titles = r.getStringArray(titleResId);
                                String[] descriptions = r.getStringArray(descResId);
                                String[] trackTypes = r.getStringArray(trackTypeResId);

                                // The expanded list keeps the current playlist's settings.
                                expander.folder = currentPlaylist.folder;
                                expander.source = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;

                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancel during expand discards
                    // the result even when a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        // EXPANDED is stored before AudioService is told and the broadcast goes
                        // out; a following save then moves the status to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        if (savePlaylist) {
                            savePlaylist(playlist, playlistFile);
                        }

                    } else {

                        // Reached when no playlist came out of the resources and the expander.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVE writes whichever playlist is current; if there is none, or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the request is queued for
     * onHandleIntent, so a CANCEL takes effect while the worker is still busy with an earlier
     * request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag stops an EXPAND that has not yet started and makes a finishing LOAD
                // report CANCELLED_LOADING; the loader and expander are also marked, so
                // isCancelled() reports true in the worker's checks.
                cancelled = true;
                if (storage != null) {
                    storage.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, but onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the {@code playlist} in the file with the given {@code filename}.
     *
     * @param playlist The playlist to save.
     * @param filename The filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist, a missing or empty filename, or an IOException from save falls
        // through to ERROR_SAVING and an error broadcast; only success returns early.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            // Set again here because the expand path arrives with EXPANDED stored.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to be written and is kept in the storage field, where
            // a CANCEL can mark it.
            storage = new PlaylistLoader(playlist);

            if (storage != null) {

                try {

                    storage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);

                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Loads the 'local' playlist. A playlist older than {@code maxAgeMillis} is
     * reported as stale and not returned.
     *
     * @param filename The playlist filename.
     * @param maxAgeMillis The max acceptable age, in milliseconds, for the playlist.
     * @return the {@code Playlist}, if loaded, else {@code null}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // A new loader replaces any earlier one, so a cancel and onDestroy act on this load.
        storage = new PlaylistLoader();

        if (storage != null) {

            try {

                // The time is taken before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                // A cancelled load returns null and leaves status unchanged.
                if (!storage.isCancelled() && !storage.isFailed()) {

                    // check if the playlist is too old
                    long age = now - storage.timestamp;

                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age and is stale too, while a maxAgeMillis of 0 accepts any age.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Only a fresh playlist is built and handed to AudioService; a stale one
                        // stays null, so the caller broadcasts NOT_LOADED.
                        playlist = storage.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Updates shared preferences with the {@code status} of the playlist manager.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is set first, so broadcastError, which reads it, reports this status even if
        // the preferences cannot be opened.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast with error.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status last set, so callers must call setStatus before this to say what
        // failed.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }
}
