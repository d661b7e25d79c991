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

/**
 * An {@link IntentService} subclass for managing {@link Playlist}s asynchronously, in the background
 */

public class Radio172902_PlaylistManager extends IntentService
{
	
	/**
	 * Every action and broadcast name starts with this prefix. The extra names use EXTRA_PREFIX
	 * instead, which lacks the Radio172902 segment.
	 */
	private static final String ACTION_PREFIX =
			"com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager";
	
	/**
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread, so these fields are volatile to make cross-thread writes visible.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by ACTION_CANCEL and never reset, so every later intent handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The preferences file name is the action prefix, so readStatus and setStatus share one file.
	 */
	private static final String PREFERENCES_KEY = ACTION_PREFIX;
	
	/**
	 * Static, so it is shared by every service instance and outlives onDestroy within the process.
	 */
	private static Playlist currentPlaylist;
	
	/*
	 * Possible actions.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	/*
	 * Broadcasts that can be sent.
	 */
	private static final String ACTION_BROADCAST_ERROR =
			ACTION_PREFIX + ".broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED
			= ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED
			= ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED
			= ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	
	/*
	 * Extra params.
	 */
	private static final String EXTRA_PREFIX = "com.renmelin.muzicadepetrecere2018.PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/*
	 * Preferences keys.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * The trailing dot lets receivers prefix-match both ".action." and ".broadcast." names.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Convenience method to create a load intent
	 *
	 * @param ctx
	 * 		- a {@link Context}
	 * @param filename
	 * 		- the filename of the {@link Playlist} to be loaded
	 * @return - the load {@link Intent}
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
				Radio172902_PlaylistManager.class);
		
		// Add extras
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadPlaylist, so intents built here accept
		// a file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Lets callers seed the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Convenience method to read {@link #status} from {@link android.content.SharedPreferences}
	 *
	 * @param ctx
	 * 		- a {@link Context}
	 *
	 * @return - the {@link #status}
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		// Reads the persisted value, not the instance field, so callers outside the service see
		// the last status written by setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_KEY,
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
			else
			{
				status = PlaylistStatus.UNKNOWN;
			}
		}
		
		return status;
	}
	
	/**
	 * Convenience method for testing whether the {@link #currentPlaylist} is expanding
	 *
	 * @param ctx
	 * 		- a {@link Context}
	 *
	 * @return - {@code true} if the {@link #currentPlaylist} is expanding,
	 *         {@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method for testing whether the {@link #currentPlaylist} is loading or expanding
	 *
	 * @param ctx
	 * 		- a {@link Context}
	 * @return - {@code true} if the {@link #currentPlaylist} is loading or expanding,
	 *         {@code false} otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method for testing whether the {@link #currentPlaylist} is saving or expanding
	 *
	 * @param ctx
	 * 		- a {@link Context}
	 * @return - {@code true} if the {@link #currentPlaylist} is saving or expanding,
	 *         {@code false} otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Radio172902_PlaylistManager()
	{
		super("Radio172902_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save uses playlistLoader, so the loader is left alone while SAVING and the
		// save can finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Method to be invoked asynchronously if another thread calls
	 * {@link android.content.Context#startService(Intent)}
	 * with an {@link Intent} whose action is {@link #ACTION_LOAD} or {@link #ACTION_EXPAND}
	 * or {@link #ACTION_SAVE}
	 *
	 * @param intent
	 * 		- the {@code Intent}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Playlist not expired is considered to be valid for 24 hours
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename))
				{
					// Filename parameter is required
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The default age of 1000 * 60 * 60 * 24 = 86,400,000 ms applies only when the
				// extra is absent. It still fits in an int.
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after the load, so a playlist that loaded is still
				// dropped if a cancel arrived meanwhile.
				if (!cancelled &&
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why loading failed, e.g. STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on an uncancelled, successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist srcPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String srcPlaylistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				
				if (srcPlaylist != null)
				{
					srcPlaylistId = srcPlaylist.id;
					// All four resource ids are needed. The default 0 is no valid id, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the flag; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}
				else
				{
					if (srcPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id,
									srcPlaylist.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.folder = srcPlaylist.folder;
								playlistExpander.source = srcPlaylist.source;
								playlistExpander.shuffleMode = srcPlaylist.shuffleMode;
								playlistExpander.repeatMode = srcPlaylist.repeatMode;
								
								newPlaylist = playlistExpander.expand(files, titles,
										descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				if (playlistExpander == null || !playlistExpander.isCancelled())
				{
					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						// Broadcast ERROR_EXPANDING
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylist.id);
					}
				}
				else
				{
					// Broadcast CANCELLED_EXPANDING
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time. A queued cancel would only run after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a {@link Playlist} from the specified file, unless it's expired.
	 *
	 * @param filename
	 * 		- the file to load from
	 * @param maxAge
	 * 		- the maximum age of the file < {@code maxAge} milliseconds, for it to be valid
	 *
	 * @return - a {@link Playlist}, or {@code null} if there was an error,
	 *         or the file was expired
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				long millisFromNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// The time is captured before loading, so load time is not counted. Example:
					// now 10,000, timestamp 4,000 gives an age of 6,000, which is STALE with
					// maxAge 5,000. A timestamp in the future gives a negative age, which is also
					// STALE.
					long maxAgeMillis = millisFromNow - playlistLoader.timestamp;
					
					// If the file is too old and reloading is enabled, return null
					if (maxAge > 0 && (maxAgeMillis < 0 || maxAgeMillis > maxAge))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else
				{
					playlist = null;
					if (playlistLoader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException fnfEx)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves a {@link Playlist} to a file
	 *
	 * @param playlist
	 * 		- the {@code Playlist} to save
	 * @param filename
	 * 		- the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load-mode loader, so a later cancel or onDestroy acts on the
			// saving one.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,
						filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
			}
		}
		// Broadcast STATUS_ERROR_SAVING
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * Sets the current status and saves it to {@link #PREFERENCES_KEY}
	 *
	 * @param newStatus
	 * 		- the new status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// Write the new status to shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY,
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus sees the value as soon as this
				// returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends an error {@link Intent} broadcast
	 *
	 * @param filename
	 * 		- the filename associated with the error
	 * @param playlistId
	 * 		- the {@link Playlist} associated with the error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
