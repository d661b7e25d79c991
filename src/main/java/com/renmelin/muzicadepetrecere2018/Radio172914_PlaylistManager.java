/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads and parses a playlist
 * file, an EXPAND intent builds a new playlist from the current one plus four string-array
 * resources, and a SAVE intent writes the current playlist to a file. Each outcome is sent as a
 * local broadcast and recorded in a status that is written both to a field and to shared
 * preferences, so the static getStatus, isExpanding and similar queries can read it from other
 * components. The loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE intents use. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which sets volatile flags and loader/expander state that the worker thread checks after each
 * step.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 *      PlaylistManager
 *
 *      IntentService that loads, expands and saves playlists.
 */
public class Radio172914_PlaylistManager extends IntentService
{
    /**
     * Static, so a playlist loaded by one service instance can still be expanded or saved by a
     * later instance started with a new intent.
     */
    private static Playlist         currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean        cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Both are volatile because onStartCommand and onDestroy read or cancel them on the main
     * thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio172914_PlaylistManager()
    {
        super("Radio172914_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; a LOAD intent with no max age extra
     * gets 86400000 ms (one day) instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.LOAD", null, context, Radio172914_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Attempts to load, check, and parse a playlist.
     *
     * @param filename          Name of playlist file.
     * @param maxAgeMillisecs   Maximum allowable age in milliseconds.
     *
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) return playlist;

        try
        {
            long t0 = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null without changing the status; onHandleIntent then looks at the loader
            // and the cancelled flag to decide what to broadcast.
            if (loader.isFailed() || loader.isCancelled()) return playlist;
            // Example: with a one-day limit of 86400000 ms, a timestamp 25 hours before t0 gives
            // elapsed 90000000, which is over the limit, and a timestamp after t0 gives a negative
            // value; both count as STALE.
            long elapsed = t0 - loader.timestamp;

            // A positive maximum age rejects playlists that are too old or dated in the future.
            if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Parse playlist into tracks.
            playlist = loader.getPlaylist(this);

            // FRESH is set before AudioService is notified, while currentPlaylist is only set
            // later, by onHandleIntent after this method returns.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e)
        {
            // A missing file is reported as its own status without a stack trace, unlike other
            // read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }// loadPlaylist

    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or null target is reported as a save error and broadcast at once, so a SAVE
        // intent without a filename still produces an answer.
        if (playlist == null || (filename == null) || filename.equals(""))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so from here on onDestroy and a CANCEL see the saving loader
        // instead of the earlier loading one.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent resultIntent = new Intent();
            resultIntent.setAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
            // On success only PLAYLIST_SAVED is broadcast; on failure the catch below sends an
            // ERROR broadcast carrying the ERROR_SAVING status.
            broadcastManager.sendBroadcast(resultIntent);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status that setStatus stored, so it also works from contexts that do not hold this
     * service instance; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            playlistStatus = PlaylistStatus.valueOf(status);
        }

        return playlistStatus;
    }

    /**
     * Prefix of the action strings only. Extra keys use
     * "com.renmelin.muzicadepetrecere2018.PlaylistManager." without "Radio172914.", so they
     * cannot be built from this.
     */
    public static String prefix() { return "com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager."; }

    /**
     * Lets other code supply the playlist that a following EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Stores the new status in memory and in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null)
            {
                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is already stored when the
                // broadcast that follows is sent.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     *
     * @param filename      Name of the playlist file, or null.
     * @param playlistId    Id of the playlist, or null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra holds whatever status was last set, so every caller sets the error
        // status before calling this.
        resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before any intent is handled, since every result broadcast goes through this
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled, so a write in progress can finish even while
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING &&  loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before the filename is checked, so readers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked first, so even a parsed playlist is dropped once a
                    // cancel came in; a failed loader is also reported as CANCELLED_LOADING here.
                    if (cancelled || (loader != null && loader.isFailed()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success; a failed or stale
                            // load keeps the earlier one.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
                            resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                    else
                    {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, each sent in the status extra
                        // as set by loadPlaylist.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist expandedPlayList = null;
                // Works on the playlist from the last successful load, expand or
                // setCurrentPlaylist; nothing is read from a file here.
                Playlist playlist = currentPlaylist;
                boolean saveAfter = false;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.id;

                // Each extra must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for the default 0, which names none.
                final int filesResID =
                        intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID =
                        intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID =
                        intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResID =
                        intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                        intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME");
                // A null filename with the save flag set still gives saveAfter true, and
                // savePlaylist then reports ERROR_SAVING.
                saveAfter = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // Kept in a field so that a CANCEL arriving during expand can reach it
                        // through onStartCommand.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResID);
                            String titles[] = resources.getStringArray(titlesResID);
                            String descriptions[] = resources.getStringArray(descriptionsResID);
                            String trackTypes[] = resources.getStringArray(trackTypesResID);

                            // Copies folder, source and the shuffle and repeat modes so the
                            // expanded playlist plays like the one it came from.
                            expander.folder = playlist.folder;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;

                            expandedPlayList =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

               // A cancel during expand wins over a built result; the built playlist is then
               // dropped and currentPlaylist keeps the old one.
               if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlayList != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService hears of the new playlist before currentPlaylist is replaced
                    // and before the PLAYLIST_EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlayList);

                    if (expandedPlayList != null)
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlayList;
                        resultIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlayList.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // Saving after a broadcast means receivers can see PLAYLIST_EXPANDED followed
                    // by PLAYLIST_SAVED or an ERROR for the same run.
                    if (saveAfter) savePlaylist(expandedPlayList, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.CANCEL".equals(action))
            {
                // No action is taken here -- see onStartCommand below.
            }
        }
    }

    /**
     * Handles a cancel request by stopping the loader and expander and then the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while a long load or expand is running on the worker thread.
            if ("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                // Stops the service once its queue is done; onDestroy then cancels any loader or
                // expander that is still running.
                stopSelf();
            }
        }

        // The parent call queues the intent for onHandleIntent, where CANCEL does nothing further.
        return super.onStartCommand(intent,flags,startId);
    }
}
