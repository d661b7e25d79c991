/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest playlist in a static field and reports each outcome as a local broadcast. A
 * load reads a file through PlaylistLoader, checks its age and stores the result. An expand builds
 * a fuller playlist from four string-array resources with PlaylistExpander and can save it
 * afterward. A save writes the stored playlist through a new PlaylistLoader. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * read it from other components; expand and save rely on an earlier load having set the static
 * playlist.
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
import com.renmelin.muzicadepetrecere2018.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the playlist on its worker thread
 * and reports the outcome through local broadcasts. The current status is also kept in
 * shared preferences so that other components can query it.
 */
public class Radio172895_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the status key; setStatus writes it and readStatus reads
     * it.
     */
    private static final String PREFS = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager";
    /**
     * Every action string in this class starts with this prefix, and getActionPrefix exposes it so
     * receivers can match these events.
     */
    private static final String EVENT_PREFIX = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.";

    private static final String PK_STATUS = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOAD_PLAYLIST = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.ERROR";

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
     * Max age used only when a load intent carries no max-age extra; createLoadIntent always sets
     * 0, so only intents built elsewhere get this default.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and by each save, so during SAVING it holds the loader doing the
     * write.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** set when a cancel request arrives, so that loading or expansion in progress is abandoned **/
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives single intents and service instances; load and expand write
     * it, expand and save read it, as do the static accessors.
     */
    private static Playlist loadedPlaylist;

    public Radio172895_PlaylistManager() {
        super("Radio172895_PlaylistManager");
    }

    public static String getActionPrefix() {
        return EVENT_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running or queued loader as cancelled on teardown, except during SAVING, when
        // the loader field holds the one doing the write and is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
            // waits its turn in the queue, so a cancel can reach a load or expansion already
            // running on the worker thread; the intent still goes to super and later reaches the
            // empty cancel branch of onHandleIntent.
            if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio172895_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts a stored playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the stored status, not the field, so any component can call it; true only for LOADING
     * or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.LOADING ||
               curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as SAVING; an expansion can end in a save when its intent
     * sets the save-after-expanding extra.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.SAVING ||
               curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // Falls back to UNKNOWN when no status was ever stored; the stored text goes through
        // Enum.valueOf, which throws IllegalArgumentException for a name PlaylistStatus lacks.
        if (sharedPrefs != null && sharedPrefs.contains(PK_STATUS)) {
            String strStatus = sharedPrefs.getString(PK_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist components) {
        loadedPlaylist = components;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING through an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: the cancel flag, a cancelled loader or a
                    // cancelled expander each report CANCELLED_LOADING, even when loadPlaylist
                    // returned a playlist, and the static playlist is then left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null) {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getLoadedPlaylist on this event sees the new playlist.
                            Radio172895_PlaylistManager.loadedPlaylist = result;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes the playlist stored by an earlier load or expand; with none, the else
                // branch reports ERROR_EXPANDING with neither filename nor id.
                Playlist components = loadedPlaylist;
                Playlist result = null;
                String filename = null;
                if (components != null) {
                    // Missing resource-id extras default to 0, which names no resource, so all
                    // four must be supplied for the getStringArray calls in expandPlaylist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is off for an empty filename; a null filename keeps the extra's
                    // value, and savePlaylist then reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started ends the request here, before
                    // anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, components.id);
                        return;
                    }
                    else {
                        result = expandPlaylist(components, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // After expansion only the expander's own flag is checked; onStartCommand or
                    // onDestroy sets it while expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, components.id);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before the broadcast and
                        // before any save, so a failed save does not keep it from playback.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio172895_PlaylistManager.loadedPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs after EXPANDED is set and broadcast, so a save failure ends in
                        // ERROR_SAVING without undoing the expansion.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, components.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist load or expand last stored; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action)) {
            }
        }
    }

    /**
     * The file is loaded first so its age can be checked before the playlist is taken. For example,
     * with a max age of 86,400,000 and a file modified 90,000,000 ms ago, the result is STALE and
     * no playlist is returned. A modification time in the future also counts as stale when the max
     * age is positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A fresh loader per load lets onStartCommand cancel this exact run through the volatile
        // field.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimeMillisecs = System.currentTimeMillis();
                // The clock is read before load, so the time spent reading is not counted in the
                // file's age.
                loader.load(this, filename);

                // A cancel may arrive during load. The result then stays null and status
                // stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // a max age that is not positive accepts a stored playlist of any age
                    long age = currentTimeMillisecs - loader.timestamp;
                    boolean stale = maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs);
                    if (!stale) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private Playlist expandPlaylist(Playlist components, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        Resources res = getResources();
        if (res != null) {
            // The expander takes the loaded playlist's id and name, and the folder, shuffle,
            // source and repeat settings are copied onto it, so the expanded playlist keeps them.
            expander = new PlaylistExpander(components.id, components.name);
            if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.folder = components.folder;
                expander.shuffleMode = components.shuffleMode;
                expander.source = components.source;
                expander.repeatMode = components.repeatMode;
                // A cancel during expand does not stop this call from returning; onHandleIntent
                // checks isCancelled afterward and discards the result.
                result = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return result;
    }

    private void savePlaylist(Playlist components, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (components != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field is what makes onDestroy check for SAVING before flagging
            // the loader cancelled.
            loader = new PlaylistLoader(components);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // success is set only after save returns, so an IOException also lands here with
        // ERROR_SAVING and an error broadcast carrying the filename, which may be null.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PK_STATUS, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns; broadcasts read the field copy.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller in this class calls setStatus just before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when given: load and save errors pass the filename,
        // expansion errors pass the id or nothing.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
