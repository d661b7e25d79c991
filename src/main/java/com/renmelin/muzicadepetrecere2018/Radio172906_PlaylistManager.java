/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND adds tracks from resource arrays to the last playlist through
 * Playlist.PlaylistExpander, and SAVE writes the last playlist to a file. Results reach the rest
 * of the package as local broadcasts. The static lastPlaylist carries a loaded or expanded
 * playlist from one request to the next, so EXPAND and SAVE need an earlier LOAD, EXPAND or
 * setLastPlaylist. setStatus records each step in shared preferences, where the static isLoading,
 * isExpanding, isSaving and readStatus helpers read it from any context. CANCEL takes effect at
 * once in onStartCommand by flagging the running loader or expander.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio172906_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name starts with this prefix, so receivers must match the full
	 * string.
	 */
	public static String getActionPrefix() { return "com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager."; }
	/**
	 * Creates an Intent for starting loading a given playlist file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(Actions.LOAD, null, context, Radio172906_PlaylistManager.class);
		i.putExtra(Extras.FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads; without this extra, onHandleIntent falls back to 24 hours.
		i.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static final class Actions {
		static final String LOAD = getActionPrefix() + "action.LOAD";
		static final String CANCEL = getActionPrefix() + "action.CANCEL";
		static final String SAVE = getActionPrefix()  + "action.SAVE";
		/**
		 * Action to expand the first loaded playlist with tracks
		 * from a pre-defined list of tracks.
		 */
		static final String EXPAND = getActionPrefix() + "action.EXPAND";
		
	}
	
	public static final class Broadcasts {
		public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
		
	}
	
	// Extra keys do not contain the "Radio172906." part of the action prefix
	public static final class Extras {
		static final String FILENAME = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME";
		static final String STATUS = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS";
		static final String MAX_AGE_MILLISECS = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String FILES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String PLAYLIST_ID = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.PLAYLIST_ID";
		static final String SAVE_AFTER_EXPANDING = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel the loader or expander while onHandleIntent uses it on the worker thread; during SAVE
	 * this field holds the loader that writes the file.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist survives between service instances; it is set when a load or
	 * expansion is broadcast and read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Only CANCEL sets this, and nothing clears it within this instance, so any later LOAD in the
	 * queue ends in CANCELLED_LOADING and any later EXPAND exits early.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio172906_PlaylistManager() {
		super("Radio172906_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// We use the Local Broadcast Manager to send any
		// broadcasts, so that they don't leave the package
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// During SAVING this loader is the one writing the file, because savePlaylist reuses the
		// field, so a save is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// The 24-hour default applies only when the extra is missing; createLoadIntent
				// always sets 0.
				final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000); // 24 hrs
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist plist = loadPlaylist(filename, maxAgeMillis);
					// Results are broadcast only if nothing was cancelled meanwhile: no CANCEL was
					// seen, the loader was not cancelled and no expander was cancelled.
					// Otherwise an error with CANCELLED_LOADING goes out, even if a playlist was
					// read.
					if ((!cancelled) && ((loader == null) || (! loader.isCancelled()) ) && ((expander == null) || (! expander.isCancelled()))) {
						if (plist != null) {
							broadcastPlaylistLoaded(plist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

			}
			else if (Actions.EXPAND.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist expanded;
				boolean continueWithSave = false;
				final Playlist toExpand = lastPlaylist;
				String expandName = null;
				if (toExpand != null) {
					expandName = toExpand.id;
					// Resource ids default to 0, which is never a valid resource id, so
					// getStringArray throws Resources.NotFoundException unless the caller supplies
					// all four arrays.
					final int filesId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Extras.FILENAME);
					// A null filename also passes this test; savePlaylist then reports
					// ERROR_SAVING instead of writing.
					continueWithSave = (! "".equals(filename)) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);


					String[] filesToAdd = null, tracksToAdd = null, descriptionsToAdd = null, trackTypesToAdd = null;
					// A CANCEL seen before expansion starts ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandName);
						return;
					} else if (toExpand == null) {
						expanded = null;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								filesToAdd = res.getStringArray(filesId);
								tracksToAdd = res.getStringArray(titlesId);
								descriptionsToAdd = res.getStringArray(descriptionsId);
								trackTypesToAdd = res.getStringArray(trackTypesId);
									// The new expander inherits the source playlist's folder,
									// source, shuffle mode and repeat mode.
									expander.folder = toExpand.folder;
									expander.source = toExpand.source;
									expander.shuffleMode = toExpand.shuffleMode;
									expander.repeatMode = toExpand.repeatMode;

								expanded = expander.expand(filesToAdd, tracksToAdd, descriptionsToAdd, trackTypesToAdd).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					}

					// A cancel during expansion wins over a built result, so a playlist finished
					// just as CANCEL arrived is dropped and never stored in lastPlaylist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandName);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This passes the expanded playlist.
						// broadcastPlaylistExpanded then replaces lastPlaylist with the expanded
						// one.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcastPlaylistExpanded(expanded, expandName);
						}
						// The save runs on the same worker thread right after the expanded
						// broadcast, by which time lastPlaylist already holds the expanded list.
						if (continueWithSave) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandName);
					}
				} else {
					// With no prior playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds now; if nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist list = lastPlaylist;
				String filename = intent.getStringExtra(Extras.FILENAME);
				savePlaylist(list, filename);
			} 
			else if (Actions.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one at a time, so a CANCEL handled in
		// onHandleIntent would wait behind the load or expansion it is meant to stop; here it acts
		// at once on the main thread.
		if (intent != null) {
			String action = intent.getAction();
			if (Actions.CANCEL.equals(action)) {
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
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it
		// when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, has failed, is stale or its file is missing.
	 * Status records which of these happened, except for cancelled.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			Playlist plist = null;
			try {
				final long timeToProcess = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load returns null without changing status, which stays LOADING until
				// onHandleIntent sets CANCELLED_LOADING.
				if ((loader.isCancelled()) || (loader.isFailed())) {
					return plist;
				}
				final long startTime = loader.timestamp;
				// Example: if the clock read 10,000 before loading and loader.timestamp is 4,000,
				// age is 6,000; with maxAgeMillis 5,000 the result is STALE, and with 0 the check
				// is skipped. A timestamp later than the clock gives a negative age, which also
				// counts as stale.
				final long age = timeToProcess - startTime;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return plist;
				}
				plist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent decides whether to broadcast,
				// so it hears of the playlist even if a cancel then turns the result into an
				// error.
				AudioService.onPlaylistLoaded(plist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return plist;
		}
		return null;
	}
	
	private void savePlaylist(Playlist list, String filename) {
		if ((list == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save goes through a loader built around the playlist and stored in the shared field,
		// so onDestroy sees status SAVING and leaves it alone.
		loader = new Playlist.PlaylistLoader(list);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}



	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		i.putExtra(Extras.STATUS, status.name());
		i.putExtra(Extras.FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(Playlist plist, String filename) {
		if (plist == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction(Broadcasts.PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// lastPlaylist is set before sending, so receivers that call getLastPlaylist get this
		// playlist.
		lastPlaylist = plist;
		i.putExtra(Extras.FILENAME, filename);
		i.putExtra(Extras.PLAYLIST_ID, plist.id);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Broadcasts.PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist plist, String playlistId) {
		if (plist == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction(Broadcasts.PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Likewise replaces lastPlaylist before receivers run; the intent carries only the
		// expanded playlist's own id.
		lastPlaylist = plist;
		i.putExtra(Extras.PLAYLIST_ID, plist.id);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Broadcasts.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always attached, but filename and playlist id only when non-null, so
		// receivers must handle missing extras.
		i.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			i.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status goes to a private preferences file as well as the field, so other components
		// can query it through readStatus; commit writes it synchronously on the calling thread.
		SharedPreferences sp = getSharedPreferences("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	static void setLastPlaylist(Playlist plist) {
		lastPlaylist = plist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here, and isSaving counts it as saving too, since an
		// expansion may end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// The status is UNKNOWN when nothing was stored; a stored name that is not a
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

}
