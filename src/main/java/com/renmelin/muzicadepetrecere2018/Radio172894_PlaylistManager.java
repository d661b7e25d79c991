/*
 * Runs playlist work as an IntentService, handling LOAD, EXPAND and SAVE intents one at a time on
 * its worker thread and reporting each outcome as a local broadcast. CANCEL is caught in
 * onStartCommand on the main thread, so it can reach work already running through the volatile
 * cancelled flag, loader and expander. Every step writes its status both to a field and to
 * SharedPreferences, so the static readStatus and is* helpers can query it from any context.
 * EXPAND and SAVE act on the static currentPlaylist, which only a successful LOAD or EXPAND sets
 * inside this class, so EXPAND fails unless a playlist is already current.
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

public class Radio172894_PlaylistManager  extends IntentService {
	
	private static final String 
		ACTION_PREFIX = "com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.";
	
	private static final String 
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	private static final String
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",			
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",			
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String 
		EXTRA_PREFIX = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
    	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String 
		PREF_ID = "com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager",
		PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives any one service instance between queued intents and can be
	 * shared through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns the loaded playlist only when the load succeeds and is fresh enough; every other
	 * outcome returns null with the reason left in status, except a cancelled load, which leaves
	 * status for the caller to set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) 
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try 
			{
				// The time is taken before loading, so age is measured from the request.
				long now = System.currentTimeMillis();
			
				loader.load(this, filename);
				
				if (loader.isCancelled())
				{
					return playlist;
				}
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Example: with maxAgeMillisecs 86400000 and a loader.timestamp one hour before
				// now, age is 3600000 and the playlist is FRESH. A timestamp later than now gives
				// a negative age and STALE, and a max age of 0 or less accepts any age.
				long age = now - loader.timestamp;
				
				if ((maxAgeMillisecs <= 0) || 
					((age >= 0) && (age <= maxAgeMillisecs)))
				{
					playlist = loader.getPlaylist(this);
				
					setStatus(PlaylistStatus.FRESH);
				
				    // AudioService is told before onHandleIntent sets currentPlaylist and
				    // broadcasts.
				    AudioService.onPlaylistLoaded(playlist);
				} 
				else 
				{
					setStatus(PlaylistStatus.STALE);
				}
			} 
			catch (FileNotFoundException exc) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc) 
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an error broadcast
	 * without any write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) 
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);	
		} 
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a CANCEL arriving during the save targets this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
			    loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(intent);  				
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);	
			}			
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus value) 
	{
		status = value;
		
		SharedPreferences prefs = getSharedPreferences(PREF_ID, MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		
    	prefsEditor.putString(PREF_KEY_STATUS, value.name());
    	prefsEditor.commit();				
	}
	
	/**
	 * The current status is added as EXTRA_STATUS so receivers can tell which step failed;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) 
	{
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());

    	if (filename != null)
    	{    	
    	    intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null)
    	{
    	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
    	}
        
        broadcastManager.sendBroadcast(intent);
	}

	public Radio172894_PlaylistManager() 
	{
		// The name is given to the IntentService worker thread.
		super("Radio172894_PlaylistManager");
	}
	
	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; the stored string must be an enum name, as setStatus
	 * writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) 
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = c.getSharedPreferences(PREF_ID, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}	
	
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename) 
	{
		Intent ret =  new Intent(ACTION_LOAD, null, c, Radio172894_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper c) 
	{
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) 
	{
		PlaylistStatus status = readStatus(c);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) 
	{
		PlaylistStatus status = readStatus(c);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
    	// This runs on the main thread even while onHandleIntent is busy, which is why cancelling
    	// is done here rather than in the queue.
    	if ((intent != null) && 
    		(ACTION_CANCEL.equals(intent.getAction()))) 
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

		// The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() 
	{
		// The loader is not cancelled while a save is in progress.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isRunning() || loader.isPending()))
		{
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();	
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist playlist;
		
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			    broadcastError(filename,null);	
			    return;
			}
			
			// A cancel may arrive during the load, so all three cancel sources are checked
			// afterwards.
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			if (cancelled ||
				((loader != null) && (loader.isCancelled())) ||
				((expander != null) && (expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);	
			    return;
			}
			
			if (playlist != null) 
			{
	            if (playlist != null)
	            {
	            	Intent loadedIntent = new Intent();
	            	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// currentPlaylist is set before the broadcast so receivers that call
	            	// getCurrentPlaylist see the new playlist.
	            	currentPlaylist = playlist;
	            	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	            	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                
	                broadcastManager.sendBroadcast(loadedIntent);  
	            }
	            
	            return;
			}
			else 
			{
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Gives the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(broadcastIntent);  
			}
		} 
		else if (ACTION_EXPAND.equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist made current by an earlier LOAD or EXPAND.
			final Playlist sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			
			String  playlistId = sourcePlaylist.id;
			
			// Each id defaults to 0 and is later passed to getStringArray, so the intent must name
			// four string-array resources.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String savePlaylistFilename =  intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a missing filename with the save flag set still reaches
			// savePlaylist, which then reports ERROR_SAVING.
			boolean savePlaylistAfterExpanding = 
					(("".equals(savePlaylistFilename)) == false) && 
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null,sourcePlaylist.id);
            	playlist = null;
            	return;
			} 
			else 
			{
				Resources res = getResources();
				if (res != null) 
				{
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					
					if (expander != null)
    				{
        				final String[] files = res.getStringArray(filesResId);
        				final String[] titles = res.getStringArray(titlesResId);
        				final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
        				
        		    	// Copies folder, source and the shuffle and repeat modes, so the expanded
        		    	// playlist keeps the source's settings.
        		    	expander.folder = sourcePlaylist.folder;
        		    	expander.source = sourcePlaylist.source;
        		    	expander.shuffleMode = sourcePlaylist.shuffleMode;
        		    	expander.repeatMode = sourcePlaylist.repeatMode;
        		    		
    				    playlist = 
        				expander.expand(files,titles,descriptions,trackTypes).build();
    				} 
    				else 
    				{
    					playlist = null;
    				}
				}
				else
				{
					playlist = null;
				}
			}
			// The expander can be cancelled from onStartCommand while expand runs, so this check
			// follows it.
			if ((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);	
			    return;
			}
			if (playlist != null) 
			{
				setStatus(PlaylistStatus.EXPANDED);
				
                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                
	            if (playlist != null)
	            {
	            	Intent loadedIntent = new Intent();
	            	loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// currentPlaylist is replaced before the optional save below, so savePlaylist
	            	// writes the expanded playlist and status moves on to SAVING and then SAVED or
	            	// ERROR_SAVING.
	            	currentPlaylist = playlist;
	            	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                
	                broadcastManager.sendBroadcast(loadedIntent);  
	            }
	            
	            if (savePlaylistAfterExpanding)
	            {
	            	savePlaylist(playlist,savePlaylistFilename);	
	            }
			}
			else 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null,playlistId);	
			}
			
			return;
		}
		else if (ACTION_SAVE.equals(action)) 
		{
			// Saves whatever playlist is current; if there is none, savePlaylist turns this into
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlist = currentPlaylist;
			
			String filename =  intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist,filename);	
			
			return;
		}		
		else if (ACTION_CANCEL.equals(action)) 
		{
			// cancelling is handled in onStartCommand
		}
	}
}
