/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * action intent at a time. onHandleIntent routes LOAD through loadPlaylist and SAVE through
 * savePlaylist. EXPAND builds a larger playlist from four string-array resources, starting from
 * the one held in the static loadedPlaylist, and can save it afterwards. Every status change goes
 * through setStatus, which also writes the status to private SharedPreferences so the static
 * getStatus and is* helpers can read it from elsewhere. Results go out as local broadcasts. CANCEL
 * is handled in onStartCommand on the main thread so it can stop a job that is already running.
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

public class Radio172901_PlaylistManager extends IntentService
{
  /**
   * The last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
   * it, so a status must be set before those are sent. It is volatile because onDestroy reads it
   * on the main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Static, so the playlist outlives this service instance. Successful LOAD and EXPAND jobs set
   * it, and EXPAND and SAVE read it as their input.
   */
  private static Playlist loadedPlaylist;

  /**
   * Only CANCEL in onStartCommand sets this, and nothing here resets it. Once set, it marks every
   * later LOAD or EXPAND in this instance as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Holds the current load or save job so that onStartCommand and onDestroy, running on the main
   * thread, can cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Radio172901_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Radio172901_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent with a max age of 0. This overrides onHandleIntent's one-day
   * default, and loadPlaylist treats 0 as no age limit, so the stored playlist is accepted
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String resourceName)
  {
    Intent intent = null;
    intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.LOAD", null, context, Radio172901_PlaylistManager.class);
    intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", resourceName);
    intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only for FRESH and null otherwise. If the loader is cancelled, the
   * status is left at LOADING.
   */
  private Playlist loadPlaylist(String resourceName, long maxAgeMilliseconds)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {

      try
      {
        // The time is taken before loading, so age is measured from the start of this call.
        long current = System.currentTimeMillis();
        loader.load(this, resourceName);
        if (!loader.isCancelled() && (!loader.isFailed()))
        {
          // Example: with a max age of 86400000 and a timestamp three days old, age is 259200000,
          // which is above the limit, so the status is STALE and null is returned. A negative age
          // means the timestamp lies in the future and is also treated as STALE. A max age of 0 or
          // less skips the check.
          long age = current - loader.timestamp;
          if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // AudioService receives the playlist before onHandleIntent broadcasts it.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus last stored, so other components see the worker's progress. It
   * returns UNKNOWN if nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * The action and broadcast strings in this class start with this prefix; the extra keys use a
   * different one.
   */
  public static String getPackagePrefix()
  {
    return "com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist)
  {
      Radio172901_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  /**
   * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast that
   * carries the name, if any. Otherwise the playlist is wrapped in a new loader, saved, and
   * reported as SAVED with a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String resourceName)
  {
    if ((playlist == null) || (resourceName == null) || ("".equals(resourceName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(resourceName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field means onStartCommand and onDestroy act on the save loader, not on an
      // earlier load loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, resourceName);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", resourceName);
          broadcastManager.sendBroadcast(broadcast);

        }
        catch (IOException ex)
        {
          ex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(resourceName, null);
        }
      }
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a getStatus call made after this returns already sees
        // the new value.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is always the current status field. The filename and playlist id extras are
   * added only when they are not null.
   */
  private void broadcastError(String filename, String key)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
    }
    if (key != null)
    {
      broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", key);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.EXPANDING) ? true : false);
  }
  /**
   * EXPANDING counts as loading, and also as saving in isSaving, so both checks report busy during
   * an expansion.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true : false);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true : false);
  }

  @Override
  public void onCreate()
  {
      super.onCreate();
      // IntentService calls onCreate before onHandleIntent, so broadcastManager is set before any
      // job broadcasts.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while the status is SAVING, so a save that is under way is left to
    // run. An expander is cancelled whenever it is pending or running.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || (expander.isRunning())))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoading reports true for the whole job.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms (one day) applies only when the extra is missing.
        final long maxAgeMillisecs = intent.getLongExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any of three signals counts as cancellation: the flag, the loader, or the expander
          // field left from an EXPAND job. Cancellation wins even if a playlist was returned.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast, so a receiver that calls
                // getLoadedPlaylist gets the new one.
                setLoadedPlaylist(playlist);
                broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else
            {
              // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
              Intent broadcast = new Intent();
              broadcast.setAction("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcast);
              
            }
          }
        }
      }
      else if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND needs a playlist from an earlier LOAD or EXPAND; without one it ends in
        // ERROR_EXPANDING with an error broadcast that has no extras.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist unexpanded = Radio172901_PlaylistManager.getLoadedPlaylist();
        if (unexpanded != null)
        {
          String playlistId = unexpanded.id;
          // Each id must name a string-array resource; an absent extra defaults to 0.
          int resIdFiles = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", 0);
          int resIdTitles = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", 0);
          int resIdDescriptions = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int resIdTrackTypes = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME");
          // A null filename still passes this check, and savePlaylist then reports ERROR_SAVING.
          boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist playlist = null;
          // A cancel that arrives before expansion stops the job without reading any resources.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpanded.id);
            return;
          }
          else if (unexpanded != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(resIdFiles);
                String[] titles = resources.getStringArray(resIdTitles);
                String[] descriptions = resources.getStringArray(resIdDescriptions);
                String[] trackTypes = resources.getStringArray(resIdTrackTypes); 
                // Copied from the loaded playlist so the expanded one keeps the same folder,
                // source, shuffle and repeat modes.
                expander.folder = unexpanded.folder;
                expander.source = unexpanded.source;
                expander.shuffleMode = unexpanded.shuffleMode;
                expander.repeatMode = unexpanded.repeatMode;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion overrides a playlist that was already built.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            // The order is: AudioService, then the stored playlist, then the EXPANDED broadcast,
            // then an optional save. With saving, the status moves EXPANDED, SAVING, then SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setLoadedPlaylist(playlist);
              broadcast.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            if (save)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.SAVE".equals(action))
      {
        // If no playlist is loaded, savePlaylist turns this SAVING status into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(Radio172901_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * This runs on the main thread as soon as the intent arrives, so CANCEL reaches a job that is
   * already running instead of waiting in the queue. super still queues the intent, which
   * onHandleIntent then ignores.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
