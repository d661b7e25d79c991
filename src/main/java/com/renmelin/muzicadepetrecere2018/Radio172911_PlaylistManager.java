/*
 * Runs playlist load, expand and save requests on the IntentService worker thread one at a time,
 * reports each outcome as a local broadcast, and writes the latest PlaylistStatus to private
 * shared preferences so other components can poll it through the static status checks. A load
 * reads a file through Playlist.PlaylistLoader, rejects it as stale when it is older than the
 * requested age, and publishes it as the static shared playlist. An expand builds a new playlist
 * from that shared one plus four string-array resources and can save it afterwards, and a save
 * writes the shared playlist to a file, so both need a prior load or setSharedPlaylist. Cancel
 * requests skip the queue in onStartCommand and flag the loader and expander that a running
 * request checks.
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

/**
 * An {@link IntentService} subclass for handling playlist-related requests
 * in a background thread, one at a time.
 */
public class Radio172911_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.renmelin.muzicadepetrecere2018.Radio172911.PlaylistManager.";
	/**
	 * Outgoing broadcast actions add a "broadcast." segment, which keeps them apart from the
	 * command actions this service accepts.
	 */
	private static final String ACTION_PREFIX1 = ACTION_PREFIX + "broadcast.";

	public static final String EXTRA_PREFIX = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.";

	// Keys for saved preferences
	private static final String PREFS_NAME = "com.renmelin.muzicadepetrecere2018.Radio172911.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name and parsed back by readStatus with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	// Keys for extras
	public static final String EXTRA_FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS_KEY = EXTRA_PREFIX + "STATUS";

	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX1 + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX1 + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX1 + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX1 + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX1 + "ERROR";

	// Private fields
	private static Playlist sharedPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing clears it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
	 * report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load or save so that onDestroy and a cancel request can reach the current
	 * one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Create a load intent
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Radio172911_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_KEY, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}

	// Load a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the loader is cancelled or failed, leaving the status at LOADING for
		// the caller to resolve, and also when the file is stale, missing or unreadable, after
		// setting STALE, NOT_FOUND or ERROR_LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the age. For example, with maxAgeMillis 86400000 and a timestamp 25 hours before
				// now, age is 90000000 and the result is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Make sure we don't read a stale cache
					long age = now - loader.timestamp;
					// A negative age means the cached timestamp lies in the future, and it is
					// treated as stale as well.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads, before the caller
						// broadcasts ACTION_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Read the status from the shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been written yet; a stored string that is not a
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, status.name()));
		}
		return status;
	}

	// Getters and setters
	public static String
	getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE work on, without a load.
	 */
	static void
	setSharedPlaylist(Playlist sharedPlaylist) {
		Radio172911_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	// Save a playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// saved stays false for a null playlist, a null or empty filename, or an IOException, and
		// each of these ends in ERROR_SAVING and an ACTION_ERROR broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME_KEY, filename);
				broadcastManager.sendBroadcast(intent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Set the status
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(STATUS_KEY, status.name());
				ed.commit();
			}
		}
	}

	// Broadcast an error
	private void broadcastError(String filename, String playlistId) {
		// The broadcast carries the current status, so callers set the failure status before
		// calling this; filename and playlist id are added only when non-null.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS_KEY, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Getters and setters
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	// Status checks
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted value, so they reflect the last status written, not whether
	 * a service instance is running right now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Radio172911_PlaylistManager() {
		super("Radio172911_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every branch of onHandleIntent broadcasts
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader if it's still running, unless we are saving
		if ((status != PlaylistStatus.SAVING) && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel the expander if it's still running
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first so that isLoadingOrExpanding reports it for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS_KEY, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and wins even when a playlist
					// was read.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast the new playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers that
							// call getSharedPlaylist get the new one.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A status other than LOADING (STALE, NOT_FOUND, ERROR_LOADING) is kept,
						// and receivers see it in the extra.
						if (status == PlaylistStatus.LOADING) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getSharedPlaylist();
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// Each resource id defaults to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID_KEY, 0);
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID_KEY, 0);
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
					final String filename = intent.getStringExtra(
						EXTRA_FILENAME_KEY);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, and the later savePlaylist call then
					// rejects it with ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
					}

					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion began ends the request here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);

								// Reading the volatile field once means the same expander is
								// configured and run even if a cancel runs meanwhile.
								Playlist.PlaylistExpander currentExpander = expander;
								// Expansion keeps the base playlist's settings and adds the
								// resource arrays.
								currentExpander.folder = basePlaylist.folder;
								currentExpander.source = basePlaylist.source;
								currentExpander.shuffleMode = basePlaylist.shuffleMode;
								currentExpander.repeatMode = basePlaylist.repeatMode;

								expandedPlaylist = currentExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// A cancel during expansion yields CANCELLED_EXPANDING even if a playlist was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before the shared reference is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast the new playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY,
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs only after the expanded broadcast, and a failed save
						// reports its own ERROR_SAVING broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a shared playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because queued intents wait for the current one; the intent is
		// still passed to super and queued, but onHandleIntent has no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Handled here, since onHandleIntent() runs one intent at a time
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() without a start id stops the service regardless of queued requests, which
			// leads to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
