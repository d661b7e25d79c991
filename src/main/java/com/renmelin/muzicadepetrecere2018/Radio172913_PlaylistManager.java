/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Every step records a status both in a
 * volatile field and in private shared preferences, so other components can query it through
 * readStatus and its helpers without binding. The current playlist lives in a static field: a load
 * or an expand replaces it and a save reads it, so an expand needs an earlier load or a call to
 * setLoadedPlaylist. Cancel intents are acted on in onStartCommand, on the main thread, so they
 * can flag the running loader or expander while the worker is busy. onDestroy also cancels
 * unfinished work, except a save.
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

public class Radio172913_PlaylistManager extends IntentService 
{
	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.action.CANCEL";
	/**
	 * Replies sent through the local broadcast manager, all with CATEGORY_DEFAULT; NOT_LOADED and
	 * ERROR also carry the status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.ERROR";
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
	 * Private preferences file whose PREF_STATUS key holds the PlaylistStatus name last written by
	 * updateStatus.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both are replaced by the worker and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Nothing here resets it, so for the rest of this instance loads and expands end as cancelled;
	 * saves ignore it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives a single service instance and can be read through the static accessors
	 * below.
	 */
	private static Playlist loadedPlaylist;
	
	public static String getActionPrefix()
	{
		// Matches the start of every action and broadcast string above, so a receiver can test an
		// action by prefix; the extra keys use a different prefix.
		return "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.";
	}
	
	public Radio172913_PlaylistManager()
	{
		super("Radio172913_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Lets a caller supply the base playlist for an expand without loading one.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the stored status rather than the field, so a status left at LOADING or EXPANDING by
	 * an interrupted run still counts until the next update.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Radio172913_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check; an intent without this extra gets
		// 86,400,000 ms (24 hours) in onHandleIntent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the playlist, or null with the status saying why: ERROR_LOADING, STALE or NOT_FOUND.
	 * A cancelled load returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				Playlist playlist = null;				
				// Taken before loading, so time spent reading the file does not add to its age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
					return playlist;
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age exceeds the limit and the result is STALE. A timestamp in the future
				// gives a negative age, which is also STALE.
				long fileAge = now - playlistLoader.timestamp;
				// a non-positive max age accepts a file of any age
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
				{
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);				
				// AudioService hears about the playlist here, before onHandleIntent stores it in
				// loadedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);	
				return playlist;
			}
			catch (FileNotFoundException e) { updateStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)
			{
				// FileNotFoundException is a subclass and is caught first as NOT_FOUND; any other
				// IOException becomes ERROR_LOADING.
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Stored first, so isLoadingOrExpanding reports true for the whole load.
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null filename gives an error broadcast without a filename extra, because
			// broadcastError skips null values.
			if (filename == null || "".equals(filename))	{ updateStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return; }
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);					
			// A cancel that arrives during the load wins even when loadPlaylist returned a
			// playlist, and the result is discarded.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{ updateStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null);}
			else if (playlist != null)
			{				
				if (playlist != null)
				{
					Intent complete = new Intent();
					complete.setAction(ACTION_PLAYLIST_LOADED);
					complete.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver calling getLoadedPlaylist sees the new
					// playlist.
					loadedPlaylist = playlist;
					complete.putExtra(EXTRA_FILENAME, filename);
					complete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(complete);
				}
			}
			else
			{
				Intent complete = new Intent();
				complete.setAction(ACTION_PLAYLIST_NOT_LOADED);
				complete.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
				complete.putExtra(EXTRA_STATUS, status.name());
				complete.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(complete);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);
			// The expansion builds on whatever the last load or setLoadedPlaylist left.
			Playlist basePlaylist = loadedPlaylist;
			if (basePlaylist == null) { updateStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return;}
			String playlistId = basePlaylist.id;
			// All four ids must name string arrays; the default 0 is not a valid id, so
			// getStringArray would throw.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// A cancel already received stops the expand before any resources are read.
			if (cancelled) { updateStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, basePlaylist.id); return; }
			else
			if (basePlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The expander takes the base id and name, and then its folder, source,
					// shuffle and repeat modes, so the expanded playlist keeps the base id.
					playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if (playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.folder = basePlaylist.folder;
						playlistExpander.source = basePlaylist.source;
						playlistExpander.shuffleMode = basePlaylist.shuffleMode;
						playlistExpander.repeatMode = basePlaylist.repeatMode;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the expand is reported with the base playlist id, and loadedPlaylist
			// is left unchanged.
			if (playlistExpander != null && playlistExpander.isCancelled())
				{ updateStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId);}
			else if (expandedPlaylist != null)
			{			
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before loadedPlaylist is replaced and the broadcast is
				// sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);	
				if (expandedPlaylist != null)
				{
					Intent complete = new Intent();
					complete.setAction(ACTION_PLAYLIST_EXPANDED);
					complete.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					complete.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(complete);
				}
				if (saveAfterExpanding)
				{
					// Runs on the same worker call after the EXPANDED broadcast, moving the status
					// on to SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds at this moment; if it is null, the save ends as
			// ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is done in onStartCommand
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))	{ updateStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
		updateStatus(PlaylistStatus.SAVING);
		// playlistLoader now refers to this saver, so a cancel intent sets its state, while
		// onDestroy leaves it alone because the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;			
		try
		{
			playlistLoader.save(this, filename);
			// SAVED is reached only when save returns without throwing.
			updateStatus(PlaylistStatus.SAVED);
			Intent complete = new Intent();
			complete.setAction(ACTION_PLAYLIST_SAVED);
			complete.addCategory(Intent.CATEGORY_DEFAULT);
			complete.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(complete);
		}
		catch (IOException e) { e.printStackTrace(); updateStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onHandleIntent needs this for every broadcast, and the service framework calls onCreate
		// before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a cancel takes effect while
		// onHandleIntent is still busy on the worker.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks for the service to be destroyed, which leads to onDestroy below.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is cancelled only while running or pending and not saving, so a save in
		// progress is not abandoned; an unfinished expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(ACTION_PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so every caller sets the status with updateStatus before
		// calling this.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}
	
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				edit.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
}
