/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * picking each job by an action string built from getActionPrefix(). Each job moves a status
 * through setStatus. setStatus keeps the status in a field and in shared preferences, so the
 * static getStatus helpers can read it from any context. Each job reports its outcome as a local
 * broadcast carrying the filename, the playlist ID or the status name. A loaded or expanded
 * playlist becomes the static current playlist that EXPAND and SAVE then work on, so one of those
 * must have run first. CANCEL is caught in onStartCommand on the main thread, which flags the
 * service, cancels the running loader or expander and then stops the service.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio172915_PlaylistManager extends IntentService
{
    /**
     * Last status given to setStatus. broadcastError and onDestroy read it, so it must be set
     * before either relies on it. It is volatile because it is written on the worker thread and
     * read on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread; once set it stays
     * set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the worker created last, for a load or for a save, so the main thread
     * can reach it to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field for the same reason as the loader: onStartCommand and onDestroy cancel it
     * from the main thread while the worker expands.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance and by other code through the static accessors. LOAD and EXPAND
     * replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio172915_PlaylistManager()
    {
        super("Radio172915_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted status keeps its old value
        // until setStatus first runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio172915_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio172915_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every result and error of this service is sent through this manager, so broadcasts stay
        // inside the app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If the service is destroyed while loading the playlist, cancel the load.
        // If the service is destroyed while saving the playlist, do nothing.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
        {
            // Only reached when not saving, because during a save the loader field holds the
            // saving loader, not a loading one.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If the service is destroyed while expanding the playlist, cancel the expansion.
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // This runs on the main thread before the intent is queued, so a CANCEL takes effect
            // while the worker is still busy with an earlier job rather than after it.
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
            {
                // onHandleIntent checks this flag after a load and before an expansion.
                this.cancelled = true;
                // Cancel loader.
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expander.
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // Stop service.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, CANCEL included, and returns the
        // restart mode it is configured with.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // LOAD reads the file named by the FILENAME extra. A missing MAX_AGE extra means one
            // day, and 0 turns the age check off.
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename;
                long maxPlaylistAge;
                Playlist playlist = null;

                filename = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME");
                maxPlaylistAge = intent.getLongExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An absent or empty filename skips loading and goes straight to ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename)))
                {
                    // Returns null for stale, missing, unreadable and cancelled files; the cancel
                    // test below separates out the cancelled case.
                    playlist = loadPlaylist(filename, maxPlaylistAge);
                    // If the load has been canceled, report the cancellation as an error.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        // Cancellation wins even when a playlist came back, so no PLAYLIST_LOADED
                        // is sent after a cancel.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // If a playlist found in file is returned, set the current playlist and broadcast PLAYLIST_LOADED with the playlist ID.
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent answer = new Intent();
                            answer.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist already sees the new playlist.
                            setCurrentPlaylist(playlist);
                            answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
                            answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(answer);
                        }
                    }
                    // If the loaded playlist is older than maxPlaylistAge, or missing/ corrupted, broadcast the status and the filename.
                    else
                    {
                        Intent answer = new Intent();
                        answer.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        answer.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS", status.name());
                        answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(answer);
                    }
                }
                else
                {
                    // Report the missing filename as a loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPAND builds a new playlist from the current one plus four parallel string
                // arrays named by resource ID extras.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist.
                final Playlist current = Radio172915_PlaylistManager.currentPlaylist;
                // Without a current playlist, that is with no earlier LOAD or EXPAND in this
                // process, it ends as ERROR_EXPANDING with no IDs.
                if (current != null)
                {
                    int filesResId;
                    int titlesResId;
                    boolean saveAfterExpanding;
                    String saveAfterExpandingFilename;
                    int descriptionsResId;
                    int trackTypesResId;

                    Playlist playlist = null;

                    // Kept so error broadcasts can still name the source playlist after the
                    // expansion.
                    final String currentId = current.id;

                    // Read the expansion arguments.
                    filesResId = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each ID must name a string array resource. The default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    titlesResId = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveAfterExpandingFilename = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME");
                    // Since "".equals(null) is false, a missing filename still lets the flag
                    // through; savePlaylist then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(saveAfterExpandingFilename)) && intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If the service has been canceled, report the cancellation instead of expanding.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // The new playlist takes its folder, source, shuffle and repeat
                                // settings from the current one.
                                expander.folder = current.folder;
                                expander.source = current.source;
                                expander.shuffleMode = current.shuffleMode;
                                expander.repeatMode = current.repeatMode;
                                // build() runs even when the expansion was cancelled; the cancel
                                // test below then returns without using the result.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the null test, so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        // If the expansion has been canceled, report the cancellation as an error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                    if (playlist != null)
                    {
                        // The status is EXPANDED before AudioService hears of the playlist and
                        // before the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // Set the expanded playlist as current and broadcast PLAYLIST_EXPANDED with its ID.
                        if (playlist != null)
                        {
                            Intent answer = new Intent();
                            answer.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, set before sending so receivers see the expanded
                            // playlist.
                            setCurrentPlaylist(playlist);
                            answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(answer);
                        }
                        if (saveAfterExpanding)
                        {
                            // Moves the status on to SAVING, then to SAVED or ERROR_SAVING, and
                            // sends its own broadcast.
                            savePlaylist(playlist, saveAfterExpandingFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                }
                else
                {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVE writes the current playlist. A null playlist or a null or empty filename
                // becomes ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                String filename;

                filename = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio172915_PlaylistManager.currentPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the stored playlist, or null when it is stale, missing, unreadable, cancelled or
     * aborted. On cancel the status is left as LOADING; on a failed load it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field so a CANCEL or onDestroy on the main thread can mark it cancelled
        // while it loads.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            long now;
            long lastModified;
            long age;

            try
            {
                // Taken before load, so the time spent opening does not count toward the age.
                now = System.currentTimeMillis();
                // The load can end in a cancelled or failed state without throwing, so those
                // states are checked before the timestamp is used.
                this.loader.load(this, filename);

                // Don't look for expiring if the loading has been aborted.
                if (this.loader.isCancelled() || this.loader.isFailed())
                {
                    if (this.loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                lastModified =  this.loader.timestamp;
                // Example: a max age of 86,400,000 ms (one day) and a timestamp 90,000,000 ms
                // before now give an age of 90,000,000, which is over the limit, so the file is
                // STALE. A max age of 0 or less skips the test entirely.
                age = now - lastModified;
                if (maxPlaylistAgeMillisecs > 0 && (age < 0 || age > maxPlaylistAgeMillisecs))
                {
                    // The stored playlist is older than maxPlaylistAge (or dated in the future).
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else
                {
                    // Only a file within the age limit is turned into a playlist, and AudioService
                    // is told only after the status is FRESH.
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // This catch sits before the IOException one, which Java requires because
                // FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename ends as ERROR_SAVING, with the filename, if
        // there is one, in the error broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, so during a save it holds this saving loader; onDestroy checks
        // for SAVING to leave it alone.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
        {
            return;
        }
        try
        {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast PLAYLIST_SAVED with the filename.
            Intent answer = new Intent();
            answer.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(answer);
            // Returning here means the error broadcast below only runs after an IOException.
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        broadcastError(filename, null);
    }

    /**
     * Writes the status to the field, for this instance, and to shared preferences, for getStatus
     * callers elsewhere. commit() writes synchronously, so the stored value is updated before the
     * next step or broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as STATUS, so callers must set the error status first.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent answer = new Intent();
        answer.setAction(getActionPrefix() + "broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            answer.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance; with no
     * stored value it returns UNKNOWN. valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            if (sharedPreferences.contains("STATUS"))
                {
                    status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
                }
        return status;
    }

    /**
     * This helper and the two below each read the persisted status once and compare it with fixed
     * values.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio172915_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio172915_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio172915_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check, so
     * a load started this way never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Radio172915_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio172915_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names with it to match.
     */
    public static String getActionPrefix()
    {
        return "com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.";
    }
}
