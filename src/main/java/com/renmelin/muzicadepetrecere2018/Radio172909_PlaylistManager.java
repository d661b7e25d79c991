/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a saved playlist file,
 * optionally rejecting it by age, and stores it in the static currentPlaylist. An EXPAND builds a
 * new playlist from that current one plus four string-array resources and may then save it, while
 * a SAVE writes currentPlaylist to a file. Each step records its PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll progress through readStatus
 * and the is* helpers. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander before the queued work checks it.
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

public class Radio172909_PlaylistManager extends IntentService {
	/**
	 * Actions accepted by this service; CANCEL takes effect in onStartCommand and reaches the
	 * empty branch of onHandleIntent without further effect.
	 */
	public static final String ACTION_LOAD = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.action.SAVE";

	/**
	 * Extras read from incoming intents; the four *_RES_ID values are string-array resource ids
	 * used only by EXPAND, and a missing one reads as 0.
	 */
	public static final String EXTRA_FILENAME = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent a LOAD uses one day; zero or a negative value switches off the age
	 * check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Outcome broadcasts, each sent through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extras set on outgoing broadcasts; EXTRA_STATUS holds a PlaylistStatus constant name.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus stores the latest status name in the PREFS_NAME preferences file.
	 */
	public static final String PREF_STATUS = "STATUS";

	private static final String PREFS_NAME = "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager";

	/**
	 * Read on the main thread by onDestroy while the worker thread writes it, and copied into
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL and never cleared, so every later LOAD or EXPAND handled by this
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the object
	 * the worker thread is running; volatile makes each newly created one visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Every result broadcast goes through this, so it must be set in onCreate before any intent is
	 * handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio172909_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Radio172909_PlaylistManager");
	}

	/*
	 * Generates an intent to load the playlist saved in the given file, whatever its age.
	 * 
	 * @param filename Path to load.
	 * 
	 * @return Intent
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// Explicit intent, so it can only start this service class.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio172909_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero switches the staleness check off, unlike the one-day default used when the extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/*
	 * Loads the playlist saved in the given file.
	 * 
	 * @param filename Path to load.
	 * @param maxAge When positive, playlists older than this many milliseconds are rejected as stale.
	 * 
	 * @return The loaded playlist, or null if it could not be used.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		// Stored in the field so a CANCEL or onDestroy can mark this load as cancelled while it
		// runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return ret;
		}

		try {
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			// A failure sets ERROR_LOADING, but a cancel leaves the status at LOADING;
			// onHandleIntent then sees playlistLoader.isCancelled() and sets CANCELLED_LOADING.
			if (playlistLoader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				return ret;

			// Age runs from when loading began. For example, with maxAge 86400000 and timestamp 25
			// hours earlier, age is 90000000, which is over the limit, so the result is STALE.
			final long age = now - playlistLoader.timestamp;

			// A negative age means timestamp lies after now, so it is also treated as stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// Returning null makes onHandleIntent send BROADCAST_PLAYLIST_NOT_LOADED carrying
				// STALE.
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			ret = playlistLoader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			// AudioService is told first; currentPlaylist and the loaded broadcast are set
			// afterwards by onHandleIntent.
			AudioService.onPlaylistLoaded(ret);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return ret;
	}

	/**
	 * Reads the status last stored by setStatus from any component's context, giving UNKNOWN when
	 * nothing has been stored; valueOf throws IllegalArgumentException if the stored name matches
	 * no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return ret;
	}

	/**
	 * Leading part shared by every ACTION_* and BROADCAST_* string, but not by the EXTRA_* keys.
	 */
	public static String getActionPrefix() {
		return "com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.";
	}

	/*
	 * Currently loaded playlist.
	 * 
	 * @param playlist Value to set property to.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio172909_PlaylistManager.currentPlaylist = playlist;
	}

	/*
	 * Currently loaded playlist.
	 * 
	 * @return Currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Whether the ContextWrapper is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Goes by the persisted status, so the answer reflects the last setStatus call even after
		// the service instance has ended.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Whether the ContextWrapper is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Whether the ContextWrapper is currently expanding or saving a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish the write; only a running or pending load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/*
	 * @param intent Intent with data needed to load, expand or save the current playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns with no status change and no broadcast.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding turns true
			// at once.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;

			// A null or empty filename skips loadPlaylist and goes straight to ERROR_LOADING plus
			// an error broadcast.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Checked after the load returns, so a fully loaded playlist is still dropped if a
			// CANCEL arrived meanwhile; a cancelled expander left from an earlier EXPAND in this
			// instance also counts.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {

				if (playlist != null) {
					Intent onload = new Intent();
					onload.setAction(BROADCAST_PLAYLIST_LOADED);
					onload.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on success, so a failed or stale load keeps the
					// previous playlist.
					currentPlaylist = playlist;
					onload.putExtra(EXTRA_FILENAME, filename);
					onload.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(onload);
				}
			} else {
				Intent onfail = new Intent();
				onfail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				onfail.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				onfail.putExtra(EXTRA_STATUS, status.name());
				onfail.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(onfail);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once, so the expansion works on one playlist even if setCurrentPlaylist runs
			// meanwhile.
			final Playlist playlist = currentPlaylist;
			boolean ready = playlist != null;

			if (ready) {
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this test, and savePlaylist then ends in ERROR_SAVING.
				final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;

				// A CANCEL received before this point stops the work before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copies the source playlist's settings so the expanded playlist keeps
							// its folder, source, shuffle and repeat modes.
							playlistExpander.folder = playlist.folder;
							playlistExpander.source = playlist.source;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expand overrides whatever expand returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// As with loading, AudioService hears of the new playlist before
					// currentPlaylist is replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent onload = new Intent();
						onload.setAction(BROADCAST_PLAYLIST_EXPANDED);
						onload.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						onload.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(onload);
					}

					// Saving runs in the same request after the expanded broadcast, moving the
					// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (shouldSave)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is null
			// or the filename is null or empty.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {}
	}

	/**
	 * Writes the playlist through a PlaylistLoader built from it, then broadcasts
	 * BROADCAST_PLAYLIST_SAVED; an invalid argument or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This loader replaces playlistLoader, which is why onDestroy does not cancel the
			// loader while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				// This return keeps the success path from reaching the error handling below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name; commit() writes synchronously, so readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Called on the main thread for each start request before the intent is queued, so a CANCEL
	 * acts at once instead of waiting behind queued work; the intent still passes to super and
	 * later reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service leads to onDestroy, which cancels the expander again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status name, so callers set the failure status
	 * first; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static, so it outlives each service instance: an EXPAND or SAVE in a later instance works on
	 * what an earlier LOAD or EXPAND stored.
	 */
	private static Playlist currentPlaylist;

}
