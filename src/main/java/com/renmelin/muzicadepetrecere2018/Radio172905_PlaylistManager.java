/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and keeps the result in a static current playlist that other code reads and writes
 * through getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can query progress through
 * readStatus and the is* helpers without binding to the service. Outcomes go out as local
 * broadcasts whose actions start with ACTION_PREFIX. Cancel requests are caught in onStartCommand
 * on the main thread, so they can flag the loader or expander while onHandleIntent is still busy.
 * An expand request needs a current playlist, set by an earlier load or by setCurrentPlaylist.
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

public class Radio172905_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast below can
	 * use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared with callers and outlives this service instance while the process
	 * lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save, so a cancel from the main thread reaches whichever one is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Radio172905_PlaylistManager() {
		super("Radio172905_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0. Without this extra, onHandleIntent would use MAX_AGE_DEFAULT.
	 */
	static Intent createLoadIntent(Context context, String playlistBinFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio172905_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistBinFileName);
		intent.putExtra(EXTRA_MAX_AGE, 0l);		
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. The status it
	 * sets tells the caller why. A cancelled load leaves the status at LOADING, and onHandleIntent
	 * then replaces it with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String playlistBinFileName, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus loadingStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from the start of the load. Example:
				// timestamp 10:00, now 10:30, max age one day gives an age of 30 minutes, which is
				// fresh. A timestamp later than now gives a negative age, which counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, playlistBinFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				loadingStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e) {
				e.printStackTrace();
				loadingStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(loadingStatus);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN until setStatus has written a value. Because the value lives in preferences,
	 * any in-process component can read it with only a ContextWrapper.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			String name = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistBinFileName) {
		if (playlist == null || playlistBinFileName == null || "".equals(playlistBinFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistBinFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader lets onStartCommand cancel this save, while onDestroy leaves it alone
		// because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistBinFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistBinFileName);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistBinFileName, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is on disk before the broadcast that
	 * follows can reach a receiver that calls readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;		
		// Update the status in the preferences
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {			
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(KEY_STATUS, status.name());				
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String playlistBinFileName, String playlistId) {		
		Intent intent = new Intent();		
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistBinFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistBinFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Radio172905_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio172905_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio172905_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted by destruction. A running or pending expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Receive request to load the playlist in the background
			if (ACTION_LOAD.equals(action)) {				
				// LOADING is stored first, so a failed check below overwrites it with an error
				// status.
				setStatus(PlaylistStatus.LOADING);
				final String playlistBinFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_DEFAULT);
				if (playlistBinFileName == null || "".equals(playlistBinFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistBinFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistBinFileName, maxAgeMillis);
				// Checked after the load because a cancel can arrive while loading. An expander
				// left over from an earlier expand in this same instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// If the service has been cancelled or the loading was cancelled				
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistBinFileName, null);
					return;
				}
				if (playlist != null) {
					// currentPlaylist is replaced only after a successful load.
					currentPlaylist = playlist;
					if (playlist != null) {
						// Broadcast that the playlist has been successfully loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistBinFileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Broadcast that the playlist could not be loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, which tells
					// receivers why the load failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistBinFileName);
					broadcaster.sendBroadcast(broadcastIntent);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				// A snapshot, so a concurrent setCurrentPlaylist cannot change the source in the
				// middle of an expand.
				final Playlist sharePlaylist = currentPlaylist;
				if (sharePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				final String currentPlaylistId = sharePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
				final String playlistBinFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves after expanding only when the flag is set and the name is not empty. A
				// null name with the flag set still reaches savePlaylist, which reports
				// ERROR_SAVING.
				final boolean saved = "".equals(playlistBinFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
				if (cancelled) {	
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sharePlaylist.id);
					return;
				}
				else if (sharePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes id and name, then folder, source, shuffle and repeat
						// modes from the source, so the built playlist keeps those settings.
						expander = new Playlist.PlaylistExpander(sharePlaylist.id, sharePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							expander.folder = sharePlaylist.folder;
							expander.source = sharePlaylist.source;
							expander.shuffleMode = sharePlaylist.shuffleMode;
							expander.repeatMode = sharePlaylist.repeatMode;
							Playlist.PlaylistExpander playlistBuilder = expander.expand(files, titles, descriptions, types);							 
							playlist = playlistBuilder.build();
						}
					}
				}
				// Catches a cancel that arrived through onStartCommand while expand was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This is passed the expanded playlist; currentPlaylist is
					// only replaced further down.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast that the playlist has been successfully expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);						
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saved) {
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, playlistBinFileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; the intent supplies only the file name.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String playlistBinFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistBinFileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Shared by actions and broadcasts. getActionPrefix exposes it so receivers can build matching
	 * filters.
	 */
	private static final String ACTION_PREFIX = "com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.";

	private static final String PREFERENCES_NAME = "com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	/**
	 * Extras use a different prefix from actions, so keys must be built from these constants, not
	 * from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	 */
	private static final long MAX_AGE_DEFAULT = 1000l * 60 * 60 * 24;
}
