/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to private SharedPreferences, so the static helpers such as isExpanding can read it
 * from other components without holding this instance. A loaded or expanded playlist is kept in
 * the static sharedPlaylist, which a later EXPAND or SAVE intent works from. A load must therefore
 * come before an expand or save, or setSharedPlaylist must be called first. CANCEL intents are
 * caught in onStartCommand on the main thread, which flags and cancels the worker's current loader
 * and expander.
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

public class Radio172897_PlaylistManager extends IntentService{

    private static final String	ACTION_PREFIX = "com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.";

    private static final String	ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    private static final String	ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String	ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String	ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

    private static final String	EXTRA_PREFIX = "com.renmelin.muzicadepetrecere2018.PlaylistManager.";

    private static final String	EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    private static final String	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String	EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String	EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    private static final String	EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    private static final String	PREFERENCES_NAME = "com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager";
    private static final String	PREFERENCES_KEY_STATUS = "STATUS";

    private static final String	BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String	BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    /**
     * Shared by every instance; set after a successful load or expand and read by EXPAND and SAVE,
     * so it outlives the service instance that filled it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later intent handled
     * by the same instance sees it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy cancel them on the
     * main thread while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader	loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit intent for this service with a maximum age of 0, which loadPlaylist
     * treats as no age limit, so a saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio172897_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads and is young enough; every other outcome
     * returns null and leaves the reason in status (NOT_FOUND, ERROR_LOADING or STALE) for
     * onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null){
            try{
                long loadStartTimeStamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel sets no status; the caller checks the cancel flags and otherwise reports
                // the null result.
                if (loader.isCancelled()){
                    //cancelled
                }else if (loader.isFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }else{
                    // Age is the gap between the start of this load and the loader's timestamp; a
                    // negative gap is never accepted unless the age limit is off.
                    long loadDelay = loadStartTimeStamp - loader.timestamp;
                    // Any limit of 0 or less disables the check; otherwise, with the one-day
                    // default of 86400000 and a gap of 5000, the playlist is FRESH, while a gap of
                    // 90000000 makes it STALE.
                    if ((maxAgeMilliseconds <= 0) || ((loadDelay >= 0) && (loadDelay <= maxAgeMilliseconds))){
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // sharedPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }catch (FileNotFoundException fileNotFound){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException ioError){
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * These static checks read the persisted status rather than the instance field, so they work
     * from any component and return UNKNOWN-based false before the first setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been written yet; the stored value is the enum name
     * written by setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null){
            if (preferences.contains(PREFERENCES_KEY_STATUS)){
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Radio172897_PlaylistManager(){
        super("Radio172897_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code provide the playlist that a following EXPAND or SAVE intent will use.
     */
    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio172897_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast, before any file work starts.
     */
    private void savePlaylist(Playlist playlistToSave, String filename){
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null){
            return;
        }
        try{
            loader.save(this, filename);
            // SAVED is set only after save returns without an IOException, and the SAVED broadcast
            // carries the filename so receivers can match it to their request.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        }catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the next step runs and the
     * static readers see each state in order.
     */
    private void setStatus(PlaylistStatus state) {
        status = state;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, state.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so one error action covers bad input, failed
     * loads or saves, and cancels; the filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so its file is not cut short; a load is cancelled by
        // marking the loader's state.
        if (status != PlaylistStatus.SAVING) {
            //cancel the loader
            if (loader != null) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        //cancel the expander
        if (expander != null){
            // The expander is cancelled whatever the status, so an expand never runs on after the
            // service stops.
            if ((expander.isPending()) || (expander.isRunning())){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)){
                // LOADING is written before the filename check, so the persisted status moves on
                // even when the request is rejected at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }else{
                    Playlist workPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING through the error broadcast rather than as NOT_LOADED.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if (workPlaylist == null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing loaded, for example STALE or NOT_FOUND, as
                        // set inside loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so a receiver can fetch it
                        // at once through getSharedPlaylist.
                        Radio172897_PlaylistManager.sharedPlaylist = workPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, workPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = Radio172897_PlaylistManager.sharedPlaylist;
                if (sourcePlaylist != null){
                    // The id is taken now so that the error broadcasts below can name the source
                    // playlist.
                    String id = sourcePlaylist.id;

                    // Resource ids of the four string arrays passed together to expand.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here; in that case savePlaylist later
                    // rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    Playlist workPlaylist = null;
                    // A CANCEL received earlier by this instance stops the expand before any
                    // resources are read.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }else{
                        Resources resources = getResources();
                        if (resources != null){
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null){
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Carries over the source settings so the expanded playlist
                                // keeps shuffle, repeat, folder and source.
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.folder = sourcePlaylist.folder;
                                expander.source = sourcePlaylist.source;
                                workPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is caught here, even if a playlist
                    // was built.
                    if ((expander != null) && (expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }else if (workPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(workPlaylist);
                        if (workPlaylist != null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in sharedPlaylist, so a
                            // later SAVE or EXPAND works on the expanded version.
                            Radio172897_PlaylistManager.sharedPlaylist = workPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, workPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread right after the EXPANDED
                        // broadcast, so its SAVED or error broadcast always comes second.
                        if (saveAfterExpanding){
                            savePlaylist(workPlaylist, filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if (ACTION_SAVE.equals(action)){
                // SAVING is written here and again inside savePlaylist once the input is checked;
                // with a missing playlist or filename, ERROR_SAVING replaces it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio172897_PlaylistManager.sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }else{
                // cancellation itself is handled in onStartCommand
                boolean cancel = ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before the IntentService queues it, so a
     * cancel reaches the loader or expander that is running now. Other intents go on to the queue
     * unchanged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued, but by then the flag and
                // cancel calls have already done the work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
