/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps a status both in a field and in shared preferences, so static helpers such as
 * isLoadingOrExpanding can query it from other components. LOAD reads a file through
 * PlaylistLoader and rejects it when it is older than the maximum age. EXPAND builds a new
 * playlist from the current one plus four string-array resources through PlaylistExpander, and
 * SAVE writes the current playlist. Results go out as local broadcasts, and the loaded or expanded
 * playlist is kept in a static field. CANCEL is acted on in onStartCommand on the main thread, so
 * it can reach work that is already running.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelin.muzicadepetrecere2018.Playlist.PlaylistExpander;
import com.renmelin.muzicadepetrecere2018.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio172696_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. This field holds the last status passed to setStatus, and that status is
	 * what broadcasts report.
	 */
	private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance within the process; LOAD and EXPAND replace
	 * it, SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio172696_PlaylistManager() {
		super("Radio172696_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio172696_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. Cancelled
	 * loads leave the status at LOADING. Example: with maxAgeMillis 86400000, a
	 * playlist 90000000 ms old gives STALE. A timestamp in the future gives a negative age, which
	 * also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			// Taken before load runs, so the time spent loading does not add to the playlist's
			// age.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled load returns without changing the status; onHandleIntent then reports it
			// as CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				return result;
			}
			long loadTime = loader.timestamp;
			long age = currentTime - loadTime;
			// a non-positive maximum age accepts a playlist of any age
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only on the fresh path; stale or failed loads never reach
				// it.
				AudioService.onPlaylistLoaded(result);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		// With no key stored, UNKNOWN is returned. The stored string always comes from
		// status.name() in setStatus, so valueOf maps it back to a constant.
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusString = prefs.getString(PREFS_KEY_STATUS,
					status.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.renmelin.muzicadepetrecere2018.Radio172696.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio172696_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + BROADCAST_PREFIX
						+ "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load or expand is cancelled
		// when the service is destroyed.
		if (playlistStatus != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker handles one intent at
			// a time and would see the cancel only after the current job. The intent is still
			// passed to super below, so it is queued and later reaches onHandleIntent, which does
			// nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		Intent broadcast = null;
		if (ACTION_LOAD.equals(action)) {
			// Persisted first, so isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel takes precedence over the load result, even when a playlist was returned.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + BROADCAST_PREFIX
							+ "PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + BROADCAST_PREFIX
						+ "PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, playlistStatus.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever LOAD, EXPAND or setCurrentPlaylist last stored; without one
			// it reports ERROR_EXPANDING with neither filename nor id.
			Playlist playlist = currentPlaylist;
			int filesResId = 0;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING instead of
			// writing.
			boolean savePlaylist = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					expander = new PlaylistExpander(playlist.id,
							playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// Folder, source, shuffle and repeat modes carry over from the source
						// playlist into the expanded one.
						expander.folder = playlist.folder;
						expander.source = playlist.source;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expandedPlaylist = expander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expand is reported even when build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast goes out and before any save starts.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + BROADCAST_PREFIX
							+ "PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later SAVE writes the
					// expanded version.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (savePlaylist) {
					// When saving, the status moves on from EXPANDED to SAVING and then to SAVED
					// or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the static current playlist; a null playlist makes savePlaylist report
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	private void setStatus(PlaylistStatus status) {
		playlistStatus = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so getStatus called right afterwards, from another
				// component, sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra always carries the reason, for example CANCELLED_LOADING or
		// ERROR_EXPANDING; filename and playlist id are added only when known.
		broadcast.putExtra(EXTRA_STATUS, playlistStatus.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return Radio172696_PlaylistManager.currentPlaylist;
	}

	/**
	 * getActionPrefix is a method, so these constants can call it even though it is declared above
	 * them. Example: ACTION_LOAD is the prefix followed by "action.LOAD".
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys use a prefix without "Radio172696", unlike the action and broadcast names.
	 */
	public static final String EXTRA_FILENAME =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS";
	// for expanding a playlist
	public static final String EXTRA_FILES_RES_ID =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// boolean: save the playlist right after expanding.
	public static final String EXTRA_SAVE_PLAYLIST =
			"com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name of the shared preferences file that stores the status.
	 */
	public static final String SHARED_PREFS_FILENAME =
			"com.renmelin.muzicadepetrecere2018.Radio172696.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Inserted between the action prefix and the event name, such as PLAYLIST_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "broadcast.";

}
