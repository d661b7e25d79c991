/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports their outcomes through local broadcasts whose actions start with ACTION_PREFIX. Each job
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so
 * the static isLoading, isExpanding and isSaving checks can read progress from any ContextWrapper.
 * The loaded or expanded Playlist is kept in a static field that outlives the service and is the
 * input for EXPAND and SAVE, so a successful LOAD or a setCurrentPlaylist call must come before
 * them. A CANCEL intent is acted on in onStartCommand as soon as it arrives, by flagging the
 * running loader or expander, because queued intents reach onHandleIntent only after the current
 * job ends.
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

public class Radio172898_PlaylistManager extends IntentService {
    /**
     * Initialised by a method call, so it is not a compile-time constant and must stay declared
     * above the action strings that concatenate it; otherwise they would read null during class
     * initialisation.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Default max age for a LOAD intent that lacks the max-age extra; 86400000 ms is 24 hours.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    private static final String EXTRA_FILENAME = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast names are sent with ACTION_PREFIX in front, so receivers must register for, e.g.,
     * ACTION_PREFIX + "broadcast.ERROR" with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile fields for one thread to read data from another thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * cancelled is only ever set to true, in onStartCommand, and then stays true for every later
     * intent this service instance handles.
     */
    private volatile boolean cancelled = false;
    /**
     * loader is used for both loading and saving; onDestroy checks status to tell which of the two
     * it is running.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * The broadcaster
     */
    private LocalBroadcastManager broadcaster = null;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Radio172898_PlaylistManager() {
        super("Radio172898_PlaylistManager");
    }

    /**
     * Public so other classes can build the prefixed broadcast action names they register for.
     */
    public static String getActionPrefix() {
        return "com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.";
    }


    /**
     * Static, so the playlist survives the service being destroyed; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pls) {
        currentPlaylist = pls;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expansion can end in a save; with
     * status EXPANDING, isLoading, isExpanding and isSaving are all true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; a
     * LOAD intent built without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio172898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. In the
     * cancelled case the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pls = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                // Read the playlist file
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // Example: maxAge 86400000 and a file stamped two days before now gives age
                    // 172800000, which fails the check and yields STALE; a timestamp later than
                    // now gives a negative age, also STALE unless maxAge is 0 or less.
                    long age = now - loader.timestamp;
                    if(maxAge<=0 || (age>=0 && age<=maxAge)) {
                        pls = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(pls);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.isFailed()) {
                    // A cancelled loader matches neither branch, so the status is left unchanged
                    // and null is returned; onHandleIntent then records the cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, so receivers of the not-loaded broadcast can
                // tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pls;
    }

    /**
     * A null playlist or a null or empty filename is rejected before any writing, with
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pls, String filename) {
        if(pls == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces the field while status is SAVING, which keeps onDestroy from
        // cancelling it.
        loader = new Playlist.PlaylistLoader(pls);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // The status is stored before the broadcast, so a receiver that calls readStatus
            // already sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            Intent bintent = new Intent();
            bintent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            bintent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(bintent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The preferences file is named by ACTION_PREFIX without its trailing dot. Returns UNKNOWN
     * when no status has been stored yet; a stored value must be a PlaylistStatus name, since
     * valueOf throws for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if(preferences!=null && preferences.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the status is stored before the caller goes on to broadcast,
     * and readStatus called from another component sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The reason sent is the current status field; the filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent bintent = new Intent();
        bintent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) {
            bintent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlist_id!=null) {
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(bintent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is cancelled, by
        // setting the loader state directly.
        if(status!=PlaylistStatus.SAVING) {
            // Cancel loader if it is still working
            if(loader!=null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier job is still running in onHandleIntent.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander!=null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // CANCEL intents are still queued and later reach onHandleIntent, which does nothing with
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading stays true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pls = loadPlaylist(filename, maxAge);
                    // Any of three signals marks the load as cancelled: the service flag, the
                    // loader state or the expander field reporting cancelled. Each one ends in
                    // CANCELLED_LOADING and an error broadcast, which replaces the LOADING status
                    // that loadPlaylist left unchanged.
                    if (!cancelled) {
                        if ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                            // The broadcast carries the status: NOT_FOUND, STALE or ERROR_LOADING.
                            if (pls == null) {
                                Intent bintent = new Intent();
                                bintent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                bintent.putExtra(EXTRA_STATUS, status.name());
                                bintent.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(bintent);
                            } else {
                                if (pls != null) {
                                    Intent bintent = new Intent();
                                    bintent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Only a fresh, successfully loaded playlist replaces the
                                    // shared current playlist.
                                    currentPlaylist = pls;
                                    bintent.putExtra(EXTRA_FILENAME, filename);
                                    bintent.putExtra(EXTRA_PLAYLIST_ID, pls.id);
                                    broadcaster.sendBroadcast(bintent);
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the shared current playlist; if none is set, the job ends in
                // ERROR_EXPANDING and an error broadcast with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                if(original != null) {
                    String playlist_id = original.id;
                    Playlist expanded = null;
                    // The four ids must name string-array resources; 0 is not a valid resource id,
                    // so getStringArray throws when one of these extras is missing.
                    int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding = false;
                    // An empty filename turns off saving after expansion, whatever the extra says.
                    if(!"".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL that arrived before the expansion started ends the job here, before
                    // anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        expanded = null;
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_id);
                                String[] titles = resources.getStringArray(titles_id);
                                String[] descriptions = resources.getStringArray(descriptions_id);
                                String[] track_types = resources.getStringArray(track_types_id);
                                // Copy the settings from the current playlist
                                expander.folder = original.folder;
                                expander.source = original.source;
                                expander.shuffleMode = original.shuffleMode;
                                expander.repeatMode = original.repeatMode;
                                // The built playlist takes the original id and name given to the
                                // expander's constructor, together with the four resource arrays.
                                expanded = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancellation during expand takes priority over a result: even a built
                    // playlist is dropped, with CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        // Broadcast the newly expanded playlist
                        if(expanded != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expanded;
                            broadcaster.sendBroadcast(bintent);
                        }
                        if(save_after_expanding) {
                            // The status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, and a second broadcast is sent.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a missing current playlist or filename
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
