/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts and saving a status value in shared preferences that the static helpers
 * read back. LOAD reads a file through a loader and stores the result in the static current
 * playlist. EXPAND builds a new playlist from four resource string arrays plus the current
 * playlist's settings, and can then save it. SAVE writes the current playlist to a named file.
 * CANCEL is handled in onStartCommand on the main thread, so it reaches a load or expansion
 * already running. Expand and save both use the current playlist, so a load (or
 * setCurrentPlaylist) has to come first.
 */
package com.renmelin.muzicadepetrecere2018;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio172908_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by setStatus on the worker thread and read by onStartCommand and onDestroy on the
	 * main thread, which is why it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Holds the loader of the most recent load or save, so cancel and onDestroy can reach it;
	 * loadPlaylist and savePlaylist each replace it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action, and checked by the load and expand branches; once set it
	 * stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance: load stores its result here, expand reads it
	 * and replaces it, save writes it, and other classes reach it through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Builds a load request with a max age of 0, which turns off the age check in loadPlaylist, so
     * the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_PREFIX + ACTION_LOAD, null, context, Radio172908_PlaylistManager.class);
    	intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    private static final String ACTION_PREFIX = "com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.";
    // Cheile extra folosesc un prefix diferit de cel al acțiunilor
    private static final String EXTRA_PREFIX = "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.";
    private static final String SHARED_PREFERENCES_NAME = "com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager";

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
    
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    /**
     * Broadcast actions are built as ACTION_PREFIX + "broadcast." + name, so the error broadcast's
     * action ends in "PlaylistManager.broadcast.ERROR"; all extras use EXTRA_PREFIX instead.
     */
    private static final String ACTION_BROADCAST_PREFIX = "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "ERROR";
    private static final String EXTRA_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "FILENAME";
	private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    /**
     * When this extra is missing, the load uses a default of one day; a value of 0 or less
     * disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
    
    public Radio172908_PlaylistManager() {
        super("Radio172908_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        /* Trebuie să oprim orice task activ, astfel:
        1) Dacă trebuie scris playlistul pe disc, să terminăm
        2) Dacă încarcă fișierul, să oprim
        3) Dacă expandează elementele playlistului, să oprim */
        if ( (status != PlaylistStatus.SAVING) &&
        		(fileStore != null) &&
        		((fileStore.isRunning()) || (fileStore.isPending()))) {
        	fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (expander != null) &&
            ((expander.isRunning()) || (expander.isPending()))) {
        	expander.cancel();
        }
        super.onDestroy();
    }

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, while onHandleIntent waits for
    	// earlier intents to finish, so a cancel can interrupt work in progress. The cancel intent
    	// still goes to super and is queued, and onHandleIntent does nothing with it.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
    			cancelled = true;
        		if (fileStore != null) {
        			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + ACTION_LOAD).equals(action)) {
            	// Încărcăm playlistul din fișier
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A missing or empty name fails at once with ERROR_LOADING, and the error
                // broadcast carries that status.
                if ( (fileName == null) || ("".equals(fileName)) ) {
                	// Nu s-a încărcat nimic. Eroare.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName);
                	return;
                } 

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                if (cancelled) {
                    /* Dacă a terminat încărcarea dar a fost primită
                    acțiunea de anulare, oprește procesul */
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName);
                	return;
                } 
                // Cancellation is tested before the null result because a cancelled load also
                // returns null, which would otherwise be reported as NOT_LOADED; a cancelled
                // expander left from an earlier expansion has the same effect.
                if ( ((fileStore != null) && (fileStore.isCancelled())) || 
                	 ((expander != null) && (expander.isCancelled()))) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Încărcarea sau expandarea a fost anulată. Trimite o eroare.
                	broadcastError(fileName);
                } else if (playlist != null) {
                	if (playlist != null) {
                    	// Playlistul a fost încărcat. Trimite mesaj de reușită.
	                    Intent loadIntent = new Intent();
	                    loadIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + ACTION_BROADCAST_PLAYLIST_LOADED);
	                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The shared current playlist is replaced before the broadcast, so a
	                    // receiver that calls getCurrentPlaylist gets the new one.
	                    currentPlaylist = playlist;
	                    loadIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, fileName);
	                    loadIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, 
	                    		playlist.id);
	                    broadcastManager.sendBroadcast(loadIntent);
                	}                    
                } else {
                    // Nu s-a putut încărca playlistul. Trimite mesaj de eroare.
                    Intent errorIntent = new Intent();
                    // NOT_LOADED carries whatever status loadPlaylist left (NOT_FOUND, STALE or
                    // ERROR_LOADING), so receivers can tell why nothing was returned.
                    errorIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                errorIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action)) {
            	// Expand itemurile playlistului
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist left by a previous load or by
            	// setCurrentPlaylist; with none, it reports ERROR_EXPANDING with neither a file
            	// name nor an id.
            	final Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		// Nu există niciun playlist de expandat. Trimite mesaj de eroare.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            		return;
            	}
            	final String playlistId = playlist.id;
	            // All four resource ids go straight to getStringArray, so the caller must supply a
	            // valid string-array id for each.
	            final int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME); 
                // An empty name turns auto-save off, but a null name passes this test; if
                // SAVE_AFTER_EXPANDING is true, savePlaylist then ends in ERROR_SAVING.
                final boolean autoSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);
	            Playlist expandedPlaylist;
            	if (cancelled) {
                    // A fost primită acțiunea de anulare; oprește procesul
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	expandedPlaylist = null;
                	return;
            	} else {
	            	Resources resources = getResources();
	            	if (resources != null) {
		            	// The expander takes the current playlist's id and name, and the next
		            	// lines copy its folder, source, shuffle mode and repeat mode, so the
		            	// expanded playlist keeps those settings.
		            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		            	if (expander != null) {
			            	String[] files = resources.getStringArray(filesResId);
			            	String[] titles = resources.getStringArray(titlesResId);
			            	String[] descriptions = resources.getStringArray(descriptionsResId);
			            	String[] trackTypes = resources.getStringArray(trackTypesResId);
			            	expander.folder = playlist.folder;
			            	expander.source = playlist.source;
			            	expander.shuffleMode = playlist.shuffleMode;
			            	expander.repeatMode = playlist.repeatMode;
			            	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			            } else {
			            	expandedPlaylist = null;
			            }
	            	} else {
	            		expandedPlaylist = null;
	            	}
            	}
		        // Cancellation is checked before the null result, for the same reason as in the
		        // load branch.
		        if ( (expander != null) && (expander.isCancelled()) ) {
	               	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                // Expandarea a fost anulată.
	               	broadcastError(null, playlistId);
		        } else if (expandedPlaylist != null) {
		           	// AudioService is told about the expanded playlist before the broadcast and
		           	// before the shared current playlist is replaced.
		           	setStatus(PlaylistStatus.EXPANDED);
		           	AudioService.onPlaylistExpanded(expandedPlaylist);
		           	// Playlistul a fost expandat. Trimite mesaj de reușită.
	                if (expandedPlaylist != null) {
		                Intent loadIntent = new Intent();
		                loadIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + ACTION_BROADCAST_PLAYLIST_EXPANDED);
		                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Replacing the current playlist means a later SAVE action writes the
		                // expanded version, not the one first loaded.
		                currentPlaylist = expandedPlaylist;
		                loadIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, 
		                		expandedPlaylist.id);
		                broadcastManager.sendBroadcast(loadIntent);
	                }
	                if (autoSave) {
		                savePlaylist(expandedPlaylist, fileName);
	                }
		        } else {
		           	// Nu s-a putut expanda nimic. Trimite mesaj de eroare.
		           	setStatus(PlaylistStatus.ERROR_EXPANDING);
	               	broadcastError(null, playlistId);
		        }
            } else if ((ACTION_PREFIX + ACTION_SAVE).equals(action)) {
            	// Scrie playlistul pe disc
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE always writes the current playlist; the intent supplies only the target
            	// file name.
            	final Playlist playlistToSave = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
            	savePlaylist(playlistToSave, fileName);
            } else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
            	// Anularea este tratată în onStartCommand()
            }
        }
 	}
	
	/**
	 * Every status change goes through here. commit() writes synchronously, so readStatus in
	 * another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
		    }
	    }
	}
	
	/**
	 * Counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also returns true during EXPANDING, not only during SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
	 * turned back into a constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
					SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Returns a playlist only when the file loads and is recent enough; any other outcome returns
	 * null and leaves a status for the caller to broadcast. A cancelled load returns null without
	 * changing the status here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
	    Playlist playlist = null;
    	fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
        	try {
        		// Taken before load() so that the time spent opening does not count toward the
        		// age.
        		long now = System.currentTimeMillis();
	        	fileStore.load(this, fileName);
	            if ( (fileStore.isCancelled()) || (fileStore.isFailed()) ) {
	                /* Încărcarea a fost anulată sau întreruptă;
	                 * nu se returnează niciun playlist
	                 */
	                if (fileStore.isFailed()) {
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	                }
                } else {                   
		            // Example: with now 10,000, timestamp 4,000 and max age 5,000, the age is
		            // 6,000, which exceeds 5,000, so the result is STALE and null. A timestamp
		            // later than now gives a negative age and is also STALE; a max age of 0 skips
		            // both tests.
		            long lastModified = fileStore.timestamp;
	                long age = now - lastModified;
	                if ( (maxAgeMillisecs > 0) && ( (age < 0) || (age > maxAgeMillisecs) ) ) {
	                	// Playlistul este prea vechi sau are o dată invalidă
	                	setStatus(PlaylistStatus.STALE);
	                } else {
	                	playlist = fileStore.getPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
	                }
                }
       		} catch (FileNotFoundException exc) {
           		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
           		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * error stays true unless save returns normally, so a null playlist, a null or empty name, or
	 * an IOException all end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in fileStore lets cancel reach it; onDestroy leaves it
			// alone while the status is SAVING.
			fileStore = new Playlist.PlaylistLoader(playlist);
	        if (fileStore != null) {
                /* Scrie playlistul pe disc */
                try {
		        fileStore.save(this, fileName);
                error = false;
        		setStatus(PlaylistStatus.SAVED);
        		Intent loadIntent = new Intent();
        		loadIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + ACTION_BROADCAST_PLAYLIST_SAVED);
        		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		loadIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, fileName);
        		broadcastManager.sendBroadcast(loadIntent);
                } catch (IOException exc) {
                 exc.printStackTrace();                     
                }
		    }
        }
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName);
		}
	}
	
	private void broadcastError(String fileName) {
		broadcastError(fileName, null);
	}

	/**
	 * Always includes the current status name, so callers set the status before calling; the file
	 * name and playlist id are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);	
		}
        broadcastManager.sendBroadcast(errorIntent);
	}
}
