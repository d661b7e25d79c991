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
 * An {@link android.app.IntentService} subclass for loading and saving playlists.
 */

public class Radio172899_PlaylistManager extends IntentService {
    // constants
    private static final String PREFIX = "com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager";
	/**
	 * Actions are private and distinct from the broadcast actions below, so outgoing intents never
	 * match an incoming request.
	 */
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	/**
	 * Results go out as local broadcasts with category DEFAULT. Every error outcome shares
	 * BROADCAST_PLAYLIST_ERROR, with the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + ".broadcast.ERROR";

	/** Intent extra parameters */
	private static final String EXTRA_PREFIX = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra";
	// for loading/saving
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	// for expanding
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	// for loading
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	// for broadcasts
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	/**
	 * Mirrors the status persisted by setStatus. broadcastError and onDestroy read this copy,
	 * while other components read the persisted one through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// the current playlist
	private static Playlist currentPlaylist;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared, so every later load or expand
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Creates an intent that makes this service load the playlist from the given file.
	 * If the service is already performing a task, this action will run after the current task completes.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio172899_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
		// 86400000 ms default applies.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio172899_PlaylistManager() {
		super("Radio172899_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load but not a save, so a playlist file being written is not cut off when
	 * the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// safely stop loading the playlist
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// safely stop expanding the playlist
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, in the order they were
		// started.
		if (intent != null) {
			String action = intent.getAction();
			// load playlist from file
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 86400000 ms, which is 24 * 60 * 60 * 1000, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            Radio172899_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
					}
				} else {
					// A null or empty file name is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else
				// expand playlist
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on the static currentPlaylist, so an expand needs a prior successful load
				// or setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured up front so error broadcasts after expansion still carry the source
					// playlist id.
					final String playlistId = playlist.id;
					// get ids of resources with file names and titles of files to expand playlist with
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// parameters for saving expanded playlist
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING instead of writing.
					final boolean shouldSave = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// if the task has been cancelled while intent was in queue
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// perform expanding
						final Resources res = getResources();
						if (res != null) {
							// create playlist expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// pass file names and titles from resources into expander
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// get playlist folder and source
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								// get shuffle mode
								expander.shuffleMode = playlist.shuffleMode;
								// get repeat mode
								expander.repeatMode = playlist.repeatMode;

								// expand playlist
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// expanding may have been cancelled meanwhile
					if (cancelled
							|| (expander != null && expander.isCancelled())) {
						// cancel() can arrive from the main thread during expand or build. A
						// cancelled expander discards the result even if build returned one.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// expanding finished
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
	                        if (expanded != null) {
	                            final Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            Radio172899_PlaylistManager.currentPlaylist = expanded;
	                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                            broadcastManager.sendBroadcast(broadcastIntent);
	                        }
							// save to file after expanding if requested
							if (shouldSave) {
								// Saving runs after the EXPANDED broadcast, so receivers may see
								// the expanded playlist before its file is written.
								savePlaylist(expanded, fileName);
							}
						} else {
							// expanding playlist failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// there is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				// save playlist to file
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist. With none set, this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else
				// cancelling is handled in onStartCommand
				if (ACTION_CANCEL.equals(action)) {
					// onStartCommand has already acted on the cancel before this intent was
					// queued.
					;
				}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while onHandleIntent is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			// safely stop loading the playlist
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// safely stop expanding the playlist
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

/** parameter methods */

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Expansion counts as loading.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Expansion also counts as saving, since it may save its result afterwards.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it works without a service instance. Returns UNKNOWN when
	 * nothing is stored. valueOf throws IllegalArgumentException for a name that is not a
	 * PlaylistStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		// Unlike PREFIX itself, the result ends with a dot.
		return PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

/** Helper methods */

	private void setStatus(final PlaylistStatus status) {
		// The field is updated first so a following broadcastError reads the new status.
		this.status = status;
		// save status
		final SharedPreferences prefs = this.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus sees the new status before any
				// broadcast sent after this call.
				editor.commit();
			}
		}
	}

	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// Missing input reports ERROR_SAVING with whatever file name was given, possibly null.
		if (playlist == null
				|| fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// do saving
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				// This saving loader replaces any loading one. onDestroy skips cancelling it while
				// the status is SAVING.
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Tries to load the playlist from file.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		// results
		Playlist playlist = null;

		// A new loader per call, so isCancelled in onHandleIntent reflects only this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// get time when loading started
				final long startTime = System.currentTimeMillis();
				// load playlist
				loader.load(this, fileName);

				// On cancel, the status stays LOADING and null is returned.
				if (loader.isCancelled()) {
					;								// task was cancelled
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// playlist was loaded, check its age
					// get file's age compared to the start of the loading
					final long fileAge = startTime - loader.timestamp;

					// if file age is outside its max age limits
					if (maxAgeMillis > 0
							&& (fileAge < 0
							|| fileAge > maxAgeMillis)
							) {
						// Age is measured from the start of loading. With 86400000 ms, a timestamp
						// 25 hours earlier gives 90000000 ms and is STALE. A future timestamp
						// gives a negative age and is STALE too.
						setStatus(PlaylistStatus.STALE);
					} else {
						// continue current process by getting the loaded playlist
						playlist = loader.getPlaylist(this);
						// FRESH is set and AudioService is notified before onHandleIntent checks
						// for cancellation, so both happen even for a load later reported as
						// cancelled.
						setStatus(PlaylistStatus.FRESH);
						// pass the freshly loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which FileNotFoundException is a subclass. A
				// missing file is NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at call time, so callers set the error status first. The file
		// name and playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
