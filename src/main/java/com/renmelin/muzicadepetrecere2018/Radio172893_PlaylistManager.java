/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step is recorded as a PlaylistStatus held in memory and persisted to shared
 * preferences, and is announced through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and publishes the result in the static currentPlaylist.
 * An expand builds a new playlist from currentPlaylist and four string-array resources, and can
 * then save it; a save writes currentPlaylist. Cancel is handled on the main thread in
 * onStartCommand by flagging the service and marking the live loader or expander cancelled, which
 * the worker checks once its step returns.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio172893_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on PREFS_NAME, while extras are built on PREFIX, so
     * senders and receivers must use these constants rather than retyped strings. PREF_STATUS is
     * the key the status is stored under in the PREFS_NAME preferences file.
     */
    private static final String PREFIX =
            "com.renmelin.muzicadepetrecere2018.PlaylistManager", PREFS_NAME =
            "com.renmelin.muzicadepetrecere2018.Radio172893.PlaylistManager", PREF_STATUS =
            "STATUS", BROADCAST_LOADED =
            PREFS_NAME + ".broadcast.PLAYLIST_LOADED", BROADCAST_NOT_LOADED =
            PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED", BROADCAST_EXPANDED =
            PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED", BROADCAST_SAVED =
            PREFS_NAME + ".broadcast.PLAYLIST_SAVED", BROADCAST_ERROR =
            PREFS_NAME + ".broadcast.ERROR", EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID", EXTRA_FILENAME =
            PREFIX + ".extra.FILENAME", EXTRA_STATUS =
            PREFIX + ".extra.STATUS", EXTRA_SAVE_AFTER_EXPANDING =
            PREFIX + ".extra.SAVE_AFTER_EXPANDING", EXTRA_MAX_AGE_IN_MILLISECS =
            PREFIX + ".extra.MAX_AGE_MILLISECS", EXTRA_FILES_RES_ID =
            PREFIX + ".extra.FILES_RES_ID", EXTRA_TITLES_RES_ID =
            PREFIX + ".extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID =
            PREFIX + ".extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID =
            PREFIX + ".extra.TRACK_TYPES_RES_ID", ACTION_LOAD =
            PREFS_NAME + ".action.LOAD", ACTION_EXPAND =
            PREFS_NAME + ".action.EXPAND", ACTION_SAVE =
            PREFS_NAME + ".action.SAVE", ACTION_CANCEL =
            PREFS_NAME + ".action.CANCEL";

    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist; load
     * and expand replace it, and save writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status; it is the value that broadcasts report in
     * EXTRA_STATUS, and onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile so that a cancel arriving on the main thread sees the instance the worker thread
     * has just created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio172893_PlaylistManager() {
        super("Radio172893_PlaylistManager");
    }

    /**
     * Creates an intent for this service that loads the playlist stored in the
     * given file, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 takes the maxAgeInMillis <= 0 branch in loadPlaylist, which accepts any
        // timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio172893_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * This is the prefix of the action and broadcast names only; extras use the shorter PREFIX.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These status helpers read the persisted value, so they work from any context even when the
     * service is not running, and they report the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus
                .valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus made right afterwards sees the new value;
        // the blocking write happens on the worker thread.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when cancelled, failed, stale, not found or unreadable. A cancelled
     * read sets no status, so it stays LOADING. Example: with a one-day limit (86,400,000 ms), a
     * file stamped two hours before start has age 7,200,000 and is accepted. A timestamp after
     * start gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so the time the read takes does not
                // count toward the playlist's age.
                final long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = startMillis - loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeInMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeInMillis) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the playlist is returned and broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        return loadedPlaylist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                } else {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return loadedPlaylist;
            } catch (IOException e) {
                e.printStackTrace();
                // Falls through to return null with status ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so that a cancel or onDestroy can reach it; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the ERROR_SAVING path below, which only an IOException
                    // or rejected input reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent depends on this being set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish; a pending or running
        // load is marked cancelled instead.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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
                // A missing max-age extra defaults to one day, 86,400,000 ms.
                final long maxAgeInMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, AlarmManager.INTERVAL_DAY);

                if (filename != null && !"".equals(filename)) {
                    // get the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Cancellation takes precedence over a result. If the cancel flag was set
                    // after loadPlaylist returned a playlist, that playlist is discarded and
                    // reported as CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // broadcast
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            // notify that no playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without any load
                    // attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a later setCurrentPlaylist does not change
                // the playlist in the middle of an expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistIdToExpand = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // These resource id extras default to 0, which is not a valid resource id, so
                    // callers must supply all four string-array ids.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the save flag true, savePlaylist then
                    // rejects it. For example, filename null and flag true gives EXPANDED followed
                    // by ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel that arrived before expansion started stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                String[] files = null, titles = null, descriptions =
                                    null, tracksTypes = null;

                                // The expander is assigned to the field before expand runs, so a
                                // cancel can reach it mid-expansion. It carries over the id, name,
                                // folder, source, shuffle mode and repeat mode of the source
                                // playlist.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                                if (expander != null) {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    tracksTypes = res.getStringArray(trackTypesResId);

                                    expander.folder = playlistToExpand.folder;
                                    expander.source = playlistToExpand.source;
                                    expander.shuffleMode = playlistToExpand.shuffleMode;
                                    expander.repeatMode = playlistToExpand.repeatMode;
                                    expandedPlaylist =
                                        expander.expand(files, titles, descriptions, tracksTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander wins even if a playlist was built, and the id reported
                    // is that of the source playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    } else {
                        if (expandedPlaylist != null) {
                            // The status becomes EXPANDED and AudioService is notified before
                            // currentPlaylist is replaced and the broadcast is sent. An optional
                            // save then moves the status on to SAVING and SAVED, or to
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistIdToExpand);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist was published last by a load or an expand.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent is still queued by super, and onHandleIntent ignores it
     * because no action branch matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // process the intent
        if (intent != null) {
            String action = intent.getAction();

            // cancel the operation
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // stop the loader
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // stop the expander
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then repeats the cancel for
                // anything still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * EXTRA_STATUS carries the in-memory status, so each caller sets the status immediately before
     * calling this. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
