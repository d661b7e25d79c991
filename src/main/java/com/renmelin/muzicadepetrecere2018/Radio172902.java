/*
 * Shows a radio playlist in a list and drives an audio service that plays it, keeping the play and
 * pause buttons, elapsed time and track title in step with the service's broadcasts. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded from a file or
 * expanded by a playlist manager service; the results come back as local broadcasts and each new
 * list goes through applyServicePlaylist to the service. onStart binds the audio service and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * broadcasts only reach the screen between those two calls. Row context menus share a track,
 * control downloads and playback, open a track info dialog filled by background metadata tasks, or
 * assign a sound after a write-settings step and then a storage-permission step. State such as
 * playlist, audioService and the pending permission pair is shared across these paths.
 */
package com.renmelin.muzicadepetrecere2018;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own button clicks, row clicks from PlaylistAdapter and the adapter's request to
 * build a row's context menu, so a single activity instance is the listener for all three.
 */
public class Radio172902 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean traceEnabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it, with the key "material",
	 * whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//////////////////////////////////////////////////
	// DECLARATIONS
	
	// Toolbar and swatch
	@Override
	protected boolean isDetailActivity()  {  return false;  }
	@Override
	protected boolean getHandleCustomWindowColor()  {  return false;  }
	@Override
	protected boolean isToolbarEnabled()  {  return true;  }
	/**
	 * Body color from the toolbar swatch, set in onToolbarSwatchReady and painted behind the
	 * playback controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultId, and the value
	 * picks the station name used when share text would otherwise be empty.
	 */
	int themeIndex = -1;

	// General Activity state values
	private static final String STATE_VISIBLE_ROW         = "listIndex";
	/**
	 * Keys in the activity-private preferences written by savePlaybackState; STATE_VISIBLE_ROW is
	 * read back by refreshPlaylistView to scroll the list to the saved row.
	 */
	private static final String STATE_PLAYER_STATE        = "playerState";
	private static final String STATE_PLAYING_TRACK       = "currentTrack";

	// Permissions requests values
	// If we need to ask for a permission, we save the request type and track index as pending,
	// so we can resume once permission is granted
	private int pendingPermissionRequest = -1;
	/**
	 * -1 in either field means nothing pending; both are set together before a permission step and
	 * reset together once it ends, whether granted, denied or cancelled.
	 */
	private int pendingTrackIndex = -1;
	
	// Player type (internal media player or external)
	private PlayerType playerMode = PlayerType.STREAM;


	// Receiver for playlist loading and expansion
	private PlaylistManagerReceiver playlistManagerReceiver;
	// Receiver for radio audio service messages
	private AudioServiceReceiver audioServiceReceiver;
	// Receiver for ringtone assignment messages
	private SetRingtoneReceiver setRingtoneReceiver;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Whether playback should start once the playlist is ready, and which track
	private boolean shouldAutoPlay;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service uses it
	 * and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean instanceRetained;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service; it
	 * switches on the refresh action, the save in onStop and the reload in onRestart, and survives
	 * recreation through the instance state.
	 */
	private boolean playlistExpandable;

	private PlaylistLoader audioCacheHandle;

	// Playlist manager intent results are received by this BroadcastReceiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles four manager outcomes: a loaded list, no saved list (which starts an expansion),
		 * an expanded list, and an error status; PLAYLIST_SAVED is received but changes nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// Must be decided before playlist is replaced, because the service's list is compared
			// with the old list.
			boolean wasPlayingPlaylist = false;

			if("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service counts as playing this screen's list when it has no list yet or its
				// list matches the current one; in both cases the new list is pushed to it below.
				if(audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
					wasPlayingPlaylist = true;

				// Repeat is reset to OFF on every load, while shuffle comes from the saved
				// preference through getShuffleMode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Radio172902_PlaylistManager.getCurrentPlaylist();
				if(loaded != null)
				{
					playlist = loaded;
					
					// Repeat and shuffle settings are kept separate from the loaded playlist
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Runs before the adapter is refreshed, so a current track carried over from
					// the service's matching list is already set when the rows are drawn.
					applyServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is written back through the manager right away.
					savePlaylist();
					if(wasPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Resyncs buttons and clock with the service now that the list it is compared
					// against has changed.
					updatePlaybackUi();

					// If we are paused, start the title blinking
					if(audioService != null && isPlayingPlaylist() && 
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						// A paused service makes the time view blink, the same signal the state
						// broadcasts and onServiceConnected give.
						startTitleBlink();
					}
				}
				return;
			}
			if("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand it
				expandPlaylist();
				return;
			}
			// Same steps as a load except no save here, since the expansion request already asked
			// the manager to save after expanding.
			if("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
					wasPlayingPlaylist = true;

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist expanded = Radio172902_PlaylistManager.getCurrentPlaylist();
				if(expanded != null)
				{
					playlist = expanded;
					
					// Repeat and shuffle settings are kept separate from the expanded playlist
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyServicePlaylist(playlist);
					refreshPlaylistView();
					if(wasPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when no expanded list is available, so the refresh spinner started by
				// expandPlaylist ends in every case.
				stopRefreshAnimation();
				return;
			}
			// The condition holds only for the ERROR action; PLAYLIST_SAVED and any other action
			// fall through without effect.
			if(!"com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
					// Only ERROR_EXPANDING has a visible effect, stopping the spinner; load and
					// save errors and other statuses are ignored.
					switch(loadStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	// Save state of this Activity so we can restore it later
	private void savePlaybackState()
	{
		// Nothing is saved before onCreate has created the layout manager.
		if(layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example in an empty list,
			// and is stored as row 0 so refreshPlaylistView scrolls to the top.
			if(pos == RecyclerView.NO_POSITION)  pos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if(ed != null)
				{
					ed.putInt(STATE_VISIBLE_ROW, pos);
					if(playlist != null)
					{
						// Player state and current index are only written when a playlist exists;
						// the visible row is written either way.
						ed.putString(STATE_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(STATE_PLAYING_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}

	// Start a refresh cycle if needed
	private void startRefreshAnimation()
	{
		// If we have a menu item, start the animation now. If we don't, then
		// start as soon as we get one.
		boolean deferred = true;
		// Expanding the refresh item's action view shows the progress indicator; without a menu
		// item yet, the flag makes onCreateOptionsMenu start it once the item exists.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			deferred = false;
		}
		startProgressWhenReady = deferred;
	}
	
	// Stop a refresh cycle if needed
	private void stopRefreshAnimation()
	{
		// Also cancels a pending start when no menu item is available yet
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing the flag also cancels a start that was deferred until the menu is built.
		startProgressWhenReady = false;
	}

	
	/**
	 * Created in onCreate; several methods call playlistView.getAdapter() without a null check and
	 * so must only run after onCreate.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null before the menu is built and whenever needRefreshAction is false, because the refresh
	 * item is then removed from the menu.
	 */
	private MenuItem refreshMenuItem;

	// Due to the UI lifecycle, we may need to record that we need to start a
	// refresh cycle, etc. so we can start when the menu items are created.
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
	 * item.
	 */
	private boolean needRefreshAction;

	// Which sound assignment entries the context menu offers
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	/**
	 * Each flag gates both the context menu entry in onTrackContextMenu and its handling in
	 * onContextItemSelected; all three start out false.
	 */
	private boolean alarmMenuEnabled = false;

	// Provide context menu on tracks for sharing, and a share action
	private boolean shareMenuEnabled = true;
	/**
	 * Read by onCreateOptionsMenu to keep the share item always in the toolbar or to remove it.
	 */
	private boolean shareActionVisible = true;

	/**
	 * One Toast is kept and reused by showToast, so a new message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;

	// Current color scheme
	private int contentColor = 0xDfffffff;
	/**
	 * Both start as translucent white and are replaced by applyToolbarTheme from the toolbar theme
	 * or the swatch.
	 */
	private int accentColor = 0xDfffffff;


	// This handler lets other threads post back to the main thread
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// Status is normally no track, but may come from other sources
	private String statusText;

	// Audio service binding
	private AudioService audioService;
	/**
	 * serviceBound is set on connection, while serviceStarted marks that a bind was requested;
	 * onStop unbinds when either is set, so a bind still waiting for its connection is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Receives the bound audio service and reconciles it with the screen's playlist, then performs
	 * any auto-play that waited for the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands out the service through a `serviceReference` field, which may yield null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// The bound flag is set even when the reference came back null; later code checks
			// audioService for null separately.
			serviceBound = true;
			updatePlaybackUi();

			// If we are paused, start the title blinking
			if(audioService != null && isPlayingPlaylist() && 
				audioService.getState() == AudioService.PlayerState.Paused)
			{
				startTitleBlink();
			}
			
			if(playlist != null && audioService != null)   {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty list that matches, the screen adopts
				// the service's list object, so both share one instance and its current index.
				if(servicePlaylist != null && servicePlaylist.size() != 0)   {
					if(playlist.matches(servicePlaylist))   {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if(adapter != null)   adapter.setPlaylist(servicePlaylist);
					}
				}
				else   {
					// A service with no list, or an empty one, is handed this screen's list
					// without playing it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play is allowed when the service is stopped, or paused on a different list.
				// Example: paused on a matching list gives false, so the user's paused track is
				// not restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track takes precedence over playing from the top; both flags are
				// cleared either way, so refreshPlaylistView will not start it again.
				if(autoPlayTrack >= 0)  {
					if(canAutoPlay)   playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldAutoPlay = false;
					return;
				}
				if(shouldAutoPlay)   {
					if(canAutoPlay)   playTrack(0);
					shouldAutoPlay = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference is kept until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)   {  serviceBound = false;  }
	};
	
	
	// Audio cache service binding
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Takes the cache service from the binder, then switches it to audio_cache.dat before
			// merging in and deleting Radio172902_cache.dat.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio172902_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			audioCacheHandle = null;
		}	
	};

	
	/**
	 * Views are looked up lazily on first use; onStop clears trackTitleView and seekBar so they
	 * are found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	// Showing and hiding the time view provides blinking
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the time view; titleBlinkVisible starts false, so the first tick
			// hides the time and the second shows it again.
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : 
					View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	// Tell the UI to update itself according to current service state
	private void updatePlaybackUi()
	{
		// Nothing changes unless the service is playing a list that matches this screen's.
		if(audioService != null && isPlayingPlaylist())
		{
			if(audioService.isActive())
			{
				// The title is only filled when no title view is cached; playTrack clears the
				// cache so the next call here shows the new track text.
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
			
				int pos = audioService.getPosition();
				// -1 from getPosition means no position is known and shows as "0:00".
				setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
				
				// Starts the once-a-second progress loop, which keeps rescheduling itself only
				// while the service plays.
				if(audioService.isPlaying() && currentTimeView != null)  
				    currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	// Update position and the state signal
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs on the main thread every 1000 ms and reposts itself while the service plays, so
			// pausing or stopping ends the loop at its next tick.
			if(audioService != null)
			{
				if(seekBar != null) {
					int pos = audioService.getPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// The loop is reposted on whichever view exists, the seek bar or the time
					// view.
					if(audioService.isPlaying())  // Stay running while playing, stop when pausing or stopping
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int pos = audioService.getPosition();
					if(pos != -1)
						setCurrentTimeText(TimeFormatter.format(pos));
					else
						setCurrentTimeText("0:00");
					if(audioService.isPlaying())  // Stay running while playing, stop when pausing or stopping
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	
	// Receives the results of ringtone/notification assignments
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	
	/**
	 * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
	 * them, keeping these broadcasts inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// AudioServiceReceiver listens for various broadcasts from the audio service to update
	// the UI and respond to errors.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Translates service broadcasts into UI updates: state changes, seek positions,
			// now-playing text and error messages.
			String action = intent.getAction();
			
			// Broadcasts are only relevant while the service plays our playlist
			if(!isPlayingPlaylist())  return;

			if("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action))
			{
				// A missing STATE extra passes null to valueOf, which throws; the extra is
				// expected in every STATE_CHANGED broadcast.
				String status_string = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
				intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlayerState.valueOf(status_string))
				{
					case Preparing:
					{
						// While preparing, the new track's text is shown, the clock is reset to
						// 0:00 and blinking stops.
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Keep the pause button available for preparing phase
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar != null)  
							seekBar.setProgress(0);  
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// Reset seek bar and clock
						resetProgress();
						// A stop resets the clock and shows the play button; the title is blanked
						// unless it already shows the no_track text.
						updatePlayPauseButtons(false);  
						stopTitleBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					// Playing refreshes time and title through updatePlaybackUi, which also
					// restarts the progress loop.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// A pause shows the play button and makes the time view blink until the next
					// state change.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// Every state change redraws all rows, so per-row state follows the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position updates the seek bar when one exists and the time text in
				// either case.
				if(seekBar != null)
				{
					int pos = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track; while the service is stopped, new text is
				// blanked unless the title is already no_track, so a stopped screen keeps an empty
				// title.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// Don't show new text while stopped
					text = "";   
				}
				setTrackTitle(text);
			}
			else if("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
			{
				// Error text replaces the title; a broadcast without a message changes nothing.
				String error_message = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
				if(error_message != null)
					setTrackTitle(error_message);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		// Set first because the receivers registered in onStart depend on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio172902_activity_title);

        // The controls layout is inflated into the music_controls stub; NO_ID keeps the inflated
        // root's own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	if(inflated == null)
        		stub.setVisibility(View.GONE);
        }

		// Audio controls
		if(playButton == null)  playButton = (ImageButton)findViewById(R.id.play);  
		if(playButton != null)  playButton.setOnClickListener(this);  
		if(pauseButton == null)  pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)  pauseButton.setOnClickListener(this);  
		if(stopButton == null)  stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)  stopButton.setOnClickListener(this);

		// Set up the playlist view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip re-measuring itself
        // on item changes.
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);


		// Only the default station is used when no theme index was set yet.
		if(themeIndex == -1)  themeIndex = StationNames.getDefaultId(this); 

	    boolean restoringTrackInfo;

		// Restores the track info dialog fields, the title and the menu flags that
		// onSaveInstanceState wrote.
		if(savedState != null)
	    {
		    // Restore the info dialog
			restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			// A fetch in progress at recreation counts as restoring, so the later load uses a
			// maximum age of 0.
			pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			// The saved title is shown at once rather than waiting for a broadcast.
			if(statusText != null)
			  setTrackTitle(statusText);
			
			// Pending background task state
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
        else
        {
        	restoringTrackInfo = false;
		}

		// If we have an intent, see if we have a autoplay track index in it
		Intent intent = getIntent();
		boolean fromNotification = false;
        if(intent != null)
        {
        	// The "AutoPlayTrack" extra defaults to -1, meaning no explicit track.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Playing from the top happens only on a fresh launch that is not from the notification,
        // so rotation or returning from the notification does not restart playback.
        shouldAutoPlay = savedState == null && !fromNotification;

        // Playlist setup
		if(!Radio172902_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle, the resource arrays decide whether to load through the
			// manager or build the list here.
			playlistExpandable = Playlist.isExpandable(this, 
    			R.array.Radio172902_track_types, R.array.Radio172902_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// The saved list is accepted if at most 86400000 ms (24 hours) old; with the track
				// info dialog shown or being restored the age passed is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from the title, description and
				// type arrays; the service gets the list later in onServiceConnected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio172902/radio_playlist_616155_389039_172902";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Radio172902_track_files, 
    				  R.array.Radio172902_track_titles,
    				  R.array.Radio172902_track_descriptions,
    				  R.array.Radio172902_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is already busy, the flags are recomputed only on a fresh start;
			// after recreation they come from the saved state.
			if(savedState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
	    			R.array.Radio172902_track_types, R.array.Radio172902_track_files);
			}

			// An expansion already running keeps the refresh indicator on, deferred until the menu
			// exists if needed.
			if(Radio172902_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); 

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display can be null, in which case displayRotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// Apply the colors from the toolbar theme
		applyToolbarTheme(-1);
	}
	
	// Update UI for theme based colors from toolbar. If passed -1, then
	// we get the color from the theme attr.
	private void applyToolbarTheme(int color)  {
		// -1 asks for the color from the toolbar_theme attribute; opaque white, 0xFFFFFFFF, is
		// also -1 as an int and takes the same path. If the attribute is missing, contentColor
		// keeps its previous value.
		if(color == -1)   {
			int resID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(resID != 0)   {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resID));
				contentColor = color;
			}
		}
		else   {
			contentColor = color;
		}
		// Accent starts equal to the content color and is replaced only when the toolbar theme
		// resolves.
		accentColor = contentColor;
		int resID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		
		if(resID != 0)   {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resID), contentColor);
		}
        
        // Buttons in inflated layout
		ImageView view = (ImageView)findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and alpha and replaces its color with contentColor;
		// missing views are skipped.
		if(view != null)
			view.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if(view != null)
			view.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		TextView tView = (TextView)findViewById(R.id.track_title);
		if(tView != null)
			tView.setTextColor(contentColor);
		tView = (TextView)findViewById(R.id.time_current);
		if(tView != null)
			tView.setTextColor(contentColor);
		view = (ImageView)findViewById(R.id.stop);
		if(view != null)
			view.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
	}
	
	// Toolbar calls this when the swatch is ready
	@Override
	protected void onToolbarSwatchReady(int body, int title)   {
		// -1 means no body swatch, leaving the controls background unchanged; the title color is
		// applied in either case, and -1 there falls back to the theme color.
		if(body != -1)   {	
			toolbarSwatchColor = body;
	        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
        	if(layout != null)  layout.setBackgroundColor(toolbarSwatchColor);  
	    }
	    // Change the text and buttons to match the title swatch
		applyToolbarTheme(title);
	}


	
	//////////////////////////////////////////////////
	// MISC BEHAVIORS
		
	@Override
	protected String getActivityTypeForAnalytics()  {  return "Radio";  }
	@Override
	protected String getActivityTitleForAnalytics()  {  return getString(R.string.Radio172902_activity_title);  }
	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEvent()  {  return "Radio".toLowerCase() + "_event";  }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad after the delayed ad load into the same layout used by onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Name of the sound type, for messages
	private String getMediaTypeName(int mediaType)
	{
		// Maps a RingtoneManager type to a readable name for toast messages.
		return getString(getMediaTypeNameId(mediaType));
	}
	
	/**
	 * Only ringtone, notification and alarm types map to a name; any other value throws
	 * IllegalArgumentException, so callers pass one of those three.
	 */
	private int getMediaTypeNameId(int mediaType)
	{
		int id;
		switch(mediaType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + mediaType);
		}
		return id;
	}

	
	//////////////////////////////////////////////////
	// PLAYLIST LOADING, EXPANSION AND SAVING
	
	// Ask the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAgeMillis)
	{
		// The result arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
		// the latter starts expandPlaylist.
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.action.LOAD",
				null, this, Radio172902_PlaylistManager.class);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
				"Radio172902_playlist.json");
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Call the expansion service
	private void expandPlaylist()
	{
		// The application context is used for the intent, so it does not hold on to this activity.
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio172902_PlaylistManager.class);
		// An empty list carrying only name, source, modes and id is set as the manager's current
		// playlist before the service starts, and the manager fills in the tracks from the
		// resource ids passed below.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio172902/radio_playlist_616155_389039_172902";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio172902_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio172902_track_files);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio172902_track_titles);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio172902_track_descriptions);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio172902_track_types);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
				"Radio172902_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// save again.
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

	  	// The spinner is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
	  	startRefreshAnimation();
	}

	// Ask the playlist manager to save the current playlist
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.action.SAVE",
				null, this, Radio172902_PlaylistManager.class);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
				"Radio172902_playlist.json");
		// The list to save is handed over through the manager's static current playlist, which
		// must be set before the service starts.
		Radio172902_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// CONTROLS FOR LIST                                                            //
	// onItemClick                  Play the clicked item                           //
	// onTrackContextMenu           Set up the context menu                         //
	/////////////////////////////////////////////////////////////////////////////////

	private Playlist playlist;

	@Override
	public final void onItemClick(int position)   {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0)   return;

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {  // We set the item ID to the index
	    // Invalid indexes produce an empty menu without a header.
	    if(playlist != null && playlist.isValidIndex(position))   {
		    AudioItem audioItem = playlist.getItem(position);

	        if(audioItem != null)   {
		        menu.setHeaderTitle(audioItem.title);
			    // Track info (group 6) is offered only when the row has an item.
			    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		    }
			else   {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

		    // The ringtone entry also needs telephony, since setAsMedia refuses ringtones without
		    // it.
		    if(ringtoneMenuEnabled && hasTelephony())
		    	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		    if(notificationMenuEnabled)
		    	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		    if(alarmMenuEnabled)
		    	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		    if(shareMenuEnabled)
		    	menu.add(4, position, 0, R.string.audio_context_menu_share);
	    }
	}
	
	// A context menu item was selected. The item ID is the playlist index and the
	// group ID is the action.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;

		// Group ids 6, 1 to 3, 4 and 11 to 19 map to actions; an item id of -1 is not a row index
		// and goes to the superclass.
		int index = item.getItemId();
		if(index == -1)
			return super.onContextItemSelected(item);

	    switch(item.getGroupId())
	    {
		    case 6:
		    	if(playlist != null)   {
			    	AudioItem audioItem = playlist.getItem(index);
			    	if(audioItem != null)   {
			    		audioItem.type.isLiveStream();
		    			pendingTrackInfoItem = audioItem;
		    			// Shows the progress dialog 3; onPrepareDialog then starts the fetch for
		    			// pendingTrackInfoItem.
		    			showDialog(3);
					}
		    	}
		    	return true;

	        // Groups 1, 2 and 3 are ringtone, notification and alarm: write-settings permission
	        // comes first, then storage permission, and the type number doubles as the permission
	        // request code.
	        case 1:
	        	if(ringtoneMenuEnabled)   {
		        	if(canWriteSettings())   {
		            	checkStoragePermissionAndSet(1, index);
		            	return true;
		            }
					requestWriteSettingsPermission(1, index);
					return true;
		    	}
		    	return true;

	        case 2:
	        	if(notificationMenuEnabled)   {
		        	if(canWriteSettings())   {
		            	checkStoragePermissionAndSet(2, index);
		            	return true;
		            }
					requestWriteSettingsPermission(2, index);
					return true;
		    	}
		    	return true;

	        case 3:
	        	if(alarmMenuEnabled)   {
		        	if(canWriteSettings())   {
		            	checkStoragePermissionAndSet(3, index);
		            	return true;
		            }
					requestWriteSettingsPermission(3, index);
					return true;
		    	}
		    	return true;

	        case 4:
	        	if(shareMenuEnabled)   {
		    		if(playlist != null)   {
				    	AudioItem audioItem = playlist.getItem(index);
		    			if(audioItem != null)   {
		    				// describeTrack returns "" when the item has neither title nor URI,
		    				// and then the station name is used instead.
		    				String deeplink = describeTrack(audioItem);
		    				// If the deeplink is empty, fill in the station name
				    		if(deeplink.length() == 0)   deeplink = getString(R.string.listening_to, 
				    			StationNames.getName(this, themeIndex));
				            // A plain-text ACTION_SEND lets the user choose where to share.
				            intent = new Intent(Intent.ACTION_SEND);
				            intent.setType("text/plain");
				            intent.putExtra(Intent.EXTRA_TEXT, deeplink);
		    			}
		    			else
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, 
			    				Toast.LENGTH_LONG).show();
		    		}
		    		else   {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}

		    		if(intent != null)   {
						startActivity(intent);
						return true;
		    		}
		    	}
		    	return true;
		        
        	// Group 11 downloads a track and plays it afterwards: the cache service fires
        	// playPending when the download completes.
        	case 11:
 		    	if(playlist != null)  {
			    	AudioItem audioItem = playlist.getItem(index);
			    	if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())  {
		    			// A fresh request code keeps this PendingIntent from replacing one created
		    			// for another track.
		    			int requestId = PendingIdGenerator.next();
		
		    			// Create the play intent that plays this item once it has been downloaded
		    			Playlist playlist = this.playlist;
		    			String title = audioItem.title;
		    			Intent playIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null,
		        			    this, AudioService.class);
		    			playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
		    			playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
		    	        if(playlist != null)  
		    	        	playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", playlist.id);
		    	        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
		    	        		Radio172902_PlaylistManager.getActionPrefix());
		    			if(title != null && !title.isEmpty())  
		    				playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
		    			// The play intent carries a way to reload the saved playlist file, so the
		    			// service can play the track without this screen.
		    			Intent loadIntent = Radio172902_PlaylistManager.createLoadIntent(this, "Radio172902_playlist.json");
		    			playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
		    					PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
		    			PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);
		    			if(playPending != null)
		    			{
	        				// A bound cache service takes the request directly; otherwise a
	        				// DOWNLOAD intent with the same URI and autoplay intent starts the
	        				// service.
	        				if(audioCacheService != null)   {
		    					audioCacheService.download(audioItem.uri, false, true, playPending);
	        				}
	        				else   {
				    			intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
				    				null, getApplicationContext(), AudioCacheService.class);
				    			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
				    			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
				    			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", playPending);
				    			startService(intent);
	        				}
	        				// Leaving the switch reaches the analytics calls at the end.
	        				break;
		    			}
	        			Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
	        				Toast.LENGTH_LONG).show();
	        			return true;
		    		} 
			    }
				return true;

        	// Group 12 downloads without autoplay; live streams and items that are not
        	// downloadable are skipped.
        	case 12:
 		    	if(playlist != null)  {
			    	AudioItem audioListItem = playlist.getItem(index);
 		    		
			    	if(audioListItem != null && audioListItem.isDownloadable() && !audioListItem.type.isLiveStream())   {
		    			if(audioCacheService != null)   {
	        				audioCacheService.download(audioListItem.uri);
	        				return true;
		    			}
		    			intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null,
		    				getApplicationContext(), AudioCacheService.class);
		    			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioListItem.uri);
		    			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
		    			startService(intent);
		    			return true;
			    	}
				}
				return true;

     		// Group 13 cancels a download and needs the bound cache service; without it nothing
     		// happens.
     		case 13:
 		    	if(playlist != null && audioCacheService != null)  {
			    	AudioItem audioListItem = playlist.getItem(index);
			    	if(audioListItem != null)
			    	{
        				audioCacheService.cancelDownload(audioListItem.uri);
        				return true;
			    	}
				}
				return true;

        	// Groups 14 and 15 both play the row.
        	case 14:
        	case 15:
        		playTrack(index);
				break;
				
         	case 16:  // pause
 		    	// Pause applies only when the service plays this list and the row is its current
 		    	// track.
 		    	if(audioService != null && playlist != null &&
 		    			playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))   {
			  		audioService.playerType = 3;
		  			audioService.setAutoPlay(false);
		    		intent = new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass());
		    		startService(intent);
			    	return true;
 		    	}
 				return true;
        	
         	case 17:  // stop
 		    	if(audioService != null && playlist != null &&
 		    			playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))   {
		    		audioService.playerType = 3;
		  			audioService.setAutoPlay(false);
		    		intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
		    		startService(intent);
				    return true;
 				}
 				return true;

        	// Group 18 rewinds: for the current track the player is released and its saved
        	// progress reset to 0; for any other row only the cached progress is reset, which
        	// needs the cache service.
        	case 18:  // seek to start
 		    	if(audioService != null && playlist != null)  {
 		    		boolean changed = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			    		audioService.playerType = 3;
			  			audioService.setAutoPlay(false);
				   		audioService.releasePlayer();

						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
				   		changed = true;
			    	}
			    	else if(audioCacheService != null)
				   	{
						audioCacheService.setProgress(playlist.getUri(index), 0);
					   	changed = true;
				   	}
				    
				    // Rows are redrawn only when a reset happened.
				    if(changed)   {
			    		RecyclerView.Adapter adapter = playlistView.getAdapter();
			    		if(adapter != null)   {
					        adapter.notifyDataSetChanged();
					        return true;
				    	}
				    }
	    		}
	    		return true;

        	// Group 19 removes the cached file, directly through the bound service or with a
        	// DELETE intent.
        	case 19:  // delete the cached file
 		    	if(playlist != null)  {
			    	AudioItem audioListItem = playlist.getItem(index);
 		    		
			    	if(audioListItem != null)   {
		    			if(audioCacheService != null)   {
	        				audioCacheService.deleteCachedFile(audioListItem.uri);
	        				return true;
		    			}
		    			intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null,
		    				getApplicationContext(), AudioCacheService.class);
		    			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioListItem.uri);
		    			startService(intent);
				    	return true;
			    	}
				}
				return true;

			default:
	            return super.onContextItemSelected(item);
        }

		// Reached only by cases 11, 14 and 15, which break out of the switch.
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		return true;
	}
	

	// Hand the playlist to the audio service, keeping its current track if it plays the same list
	private void applyServicePlaylist(Playlist playlist) {
	  	// Hands `playlist` to the service. If the service already holds a list, its player state
	  	// is always copied over. If that list is not this.playlist itself but matches its content,
	  	// the service's current track is carried into the new list. A service list that does not
	  	// match returns early and is left untouched.
	  	if(audioService != null && playlist != null)   {
			Playlist sp = audioService.getPlaylist();
			if(sp != null)   {
				Playlist.prepare();
				if(!sp.isSame(this.playlist))   {
			  		if(!sp.matches(playlist))
			  			return;

		  			// Example: the service list's index is 4 but that item differs from the
		  			// service's current item; the item is then looked up in the new list, first as
		  			// an item and then by URI, and its index there (say 7) becomes current.
		  			int service_index = sp.getCurrentIndex();
		  			if(service_index == -1 || !AudioItem.areSame(sp.getItem(service_index), audioService.getCurrentItem()))  {
			  			AudioItem serviceItem = audioService.getCurrentItem();
			  			if(serviceItem != null)  {
			  				service_index = playlist.indexOf(serviceItem);
				  			if(service_index == -1)
				  				service_index = playlist.indexOfUri(serviceItem.uri);
			  			}
			  			else  {
			  				service_index = -1;
			  			}
					}
			  		// A track not found leaves the new list's current index unchanged.
			  		if(playlist.isValidIndex(service_index))
			  			playlist.setCurrentIndex(service_index);
				}
				
				playlist.playerState = audioService.getState();
		  	}
		
		  	// Reached when the service has no list, when its list is this.playlist, or when it
		  	// matches; in each case the service takes the new list.
		  	audioService.setPlaylist(playlist);
		  	audioService.playerType = 3;
	  	}
	}

	// Refresh the list view with the current playlist
	private void refreshPlaylistView()
	{
		// Does nothing before onCreate has found the list view.
		if(playlistView == null)
		{
			return;
		}

		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if(playlistView.getAdapter() == null)   {
    		playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172902));
		}
		else   {
    		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    		if(adapter != null)   adapter.setPlaylist(playlist);
		}
		

		// Scrolls back to the row stored by savePlaybackState, row 0 when none was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)   {
   			int pos = prefs.getInt(STATE_VISIBLE_ROW, 0);
			if(layoutManager != null)   layoutManager.scrollToPosition(pos);
   		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				// Auto-play starts when the service is stopped, or paused on a list that does not
				// match ours.
				boolean serviceChanged = playlist.matches(audioService.getPlaylist());
				// Example: service paused on a list that does not match gives true, so the
				// requested track starts.
				if(audioService.isStopped() || (audioService.isPaused() && !serviceChanged))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if(shouldAutoPlay)
			{
				boolean serviceChanged = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !serviceChanged))
					playTrack(0);
			}
			// Cleared only when a service exists; otherwise onServiceConnected still sees the
			// flags and decides.
			shouldAutoPlay = false;
		}
	}

	// Start playback of the given track
	private void playTrack(int index)
	{
		// The index is set even when playback cannot start, so the row selection still moves.
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		// Playback needs a row item and a connected service; otherwise only the index changed.
		if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updatePlaybackUi write the new track's text.
			trackTitleView = null;
			// When not bound yet, the same play intent is used to bind; the UI is then refreshed
			// in onServiceConnected instead of here.
			if(!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}


    //////////////////////////////////////////////////////////////////////////////////////
    // SET RINGTONE AND NOTIFICATION HELPERS                                            //
	// checkStoragePermissionAndSet Get storage permission, then set the sound          //
	// showToast                    Display toast                                       //  
	// setAsMedia                   Start service to set ringtone or notification       //
	/////////////////////////////////////////////////////////////////////////////////////

	// Request codes 1, 2 and 3 stand for ringtone, notification and alarm
	private void checkStoragePermissionAndSet(int requestType, int index)
	{
		// Stored first so the asynchronous permission results can resume this request.
		this.pendingPermissionRequest = requestType;
		this.pendingTrackIndex = index;

		// First, check if need to ask for permission
		if(ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
            	Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	// The rationale dialog's OK asks for the permission with the pending type as
            	// request code; cancel or back clears the pending pair.
            	showConfirmDialog(getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener()
            		{
            			@Override
						public final void onClick(DialogInterface dialog, int which) 
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The result arrives in onRequestPermissionsResult
									ActivityCompat.requestPermissions(Radio172902.this,
    						      		    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            						        pendingPermissionRequest);
									break;
								}
								
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// No permission or cancel 
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
        			            }
            				}
            			}
            		},
					new DialogInterface.OnCancelListener()
            		{
            			@Override
            			public final void onCancel(DialogInterface dlg_iface)
            			{
            				// No permission or cancel 
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
            			}
        			});
            	// The permission result continues in onRequestPermissionsResult.
            	return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    requestType);
            // requestType is the request code, which onRequestPermissionsResult maps back to the
            // sound type.
            return;
		}

		// We already have permission, so start the service
		switch(requestType)
		{
			// With storage permission already granted, the sound is set now and the pending pair
			// cleared.
			case 1:
				setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsMedia(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
    	}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
    }

	// Ask the user to allow writing system settings; the result arrives in onActivityResult
	private void requestWriteSettingsPermission(int requestType, int index)
	{
		// Kept pending across the settings screen, which returns through onActivityResult with
		// request code 50.
		this.pendingPermissionRequest = requestType;
		this.pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
            	@Override
				public final void onClick(DialogInterface dialog, int which) 
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
	        		    	// Open the settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        		    // Opens the write-settings page for this app's package.
		        		    intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
    	    	    		startActivityForResult(intent, 50);
							break;
						}
								
						case DialogInterface.BUTTON_NEGATIVE:
						default:
		        			// No permission or cancel 
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
        			   }
        			}
        		},
				new DialogInterface.OnCancelListener()
        		{
        			@Override
        			public final void onCancel(DialogInterface dlg_iface)
        			{
        				// No permission or cancel 
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
        			}
       			});
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Check for permission to write settings
	    switch (requestCode)
	    {
	    	// After returning from settings, a granted permission resumes the pending request at
	    	// the storage-permission step; a refusal drops it.
	    	case 50:
	    	{
	    		if(canWriteSettings())
	    		{
					if(pendingPermissionRequest != -1 && pendingTrackIndex != -1)
	    			{
						checkStoragePermissionAndSet(pendingPermissionRequest, 
							pendingTrackIndex);
					}
	    		}
				else
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
	    	}
	    	
	    	default:
	    		break;
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the sound types passed by checkStoragePermissionAndSet;
		// other codes go to the superclass.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared on every result, granted or not.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	// Permissions dialog
	private void showConfirmDialog(String message, DialogInterface.OnClickListener 
		buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setMessage(message)
				// We use the same listener for positive and negative
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Call the service to set the item as the ringtone, notification or alarm sound
	private void setAsMedia(int itemIndex, int mediaType)
	{
		// Sounds can only be set while external storage is mounted; the toast names the sound
		// type.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
				getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist != null)   {
			AudioItem audioItem; 
			// Out-of-range indexes count as a missing item and show the error toast.
			if(playlist.isValidIndex(itemIndex))   audioItem = playlist.getItem(itemIndex);
			else                                   audioItem = null;
			if(audioItem != null)   {
				// Live streams cannot be assigned as a sound.
				if(audioItem.type.isLiveStream())   {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
						getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
					return;
				}
				
				// Make sure we have telephony before setting ringtone
				if(!hasTelephony() && mediaType == RingtoneManager.TYPE_RINGTONE)  {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				// SetRingtoneService receives the item, the playlist folder and the sound type,
				// and reports with RINGTONE_SET or ERROR broadcasts.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", mediaType);
				startService(intent);
			}
			else   {
            	Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                	Toast.LENGTH_LONG).show();
			}
		}
		else   {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	
	//////////////////////////////////////////////////////////////////////////////////////
	// UI HELPERS                                                                       //
	/////////////////////////////////////////////////////////////////////////////////////
	
	// Describe the track for the share screen.
	// Minimum description is the track title. Extra info (artist, album, and/or year)
	// is appended in parentheses if present.
	private String describeTrack(AudioItem audioItem)   {
		// "Song" with artist "A", album "B" and year "S" gives "Song (A, B, S)". With album
		// only it gives "Song (B)". Remote items get " " plus the URI appended, and a non-empty
		// result is wrapped in the listening_to string.
		String deeplink = "";

		if(audioItem != null)   {
	    	String track = audioItem.title;
	    	// Without a title the URI alone is used and no remote URI is appended; an item with
	    	// neither gives "".
	    	if(track != null && track.length() > 0)   {
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				// This flag is set from the year field.
				boolean hasStation = audioItem.year != null && audioItem.year.length() > 0;
    		
				if(hasArtist || hasAlbum || hasStation)   {
					String details = track + " (";
					if(hasArtist)  {
						details += audioItem.artist;
						if(hasAlbum)
							details += ", " + audioItem.album;
						if(hasStation)
							details += ", " + audioItem.year;
					}
					else if(!hasAlbum)  {
						// With only a year the result is "Song (S)".
						if(hasStation)
							details += audioItem.year;
					}
					else  {
						// With album but no artist the album comes first, as in "Song (B, S)".
						details += audioItem.album;
						if(hasStation)
							details += ", " + audioItem.year;
					}
            	
					track = details + ")";
				}
				deeplink = track;

    			// Append the URI for remote items
    			if(audioItem.isRemote())  {
    				if(deeplink.length() > 0)   deeplink += " ";
    				deeplink += audioItem.uri;
    			}
    		}
    		else  {
    			// Use the URI if the title is missing
    			if(audioItem.uri != null && audioItem.uri.length() > 0)
    				deeplink = audioItem.uri;
    		}
    	}
    	
		// A non-empty result is wrapped by the listening_to string.
		return (deeplink.length() > 0) ? getString(R.string.listening_to, deeplink) : "";
	}
	

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if(message == null || message.length() == 0)
			return;

		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	// Show or hide the play and pause buttons
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Play shows unless the service is playing this screen's list; a playing service on
		// another list still shows play.
		boolean playing = isPlaying && isPlayingPlaylist();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void setCurrentTimeText(String text)
	{
		// The time view is looked up once and cached.
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startTitleBlink()
	{
		if(titleBlinker != null)
			titleBlinker.start();
	}

	private void stopTitleBlink()
	{
		// Stopping needs the time view, and it is made visible so it does not stay hidden after a
		// blink tick.
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	
	//////////////////////////////////////////////////////////////////////////////////////
	// UI FLOW CONTROL                                                                  //
	// setTrackTitle                All text changes to the title                       //
	// setRepeatMode                Updates service and playlist repeat mode            //
	// setShuffleMode               Updates service and playlist shuffle mode           //
	/////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onRestart()
	{	
		super.onRestart();
	
		// Only expandable lists are refreshed here: an EXPANDED status expands again, and SAVED
		// reloads with the 24-hour maximum age.
		if(playlistExpandable)
		{
			// AdManager state is reset before the playlist is refreshed.
			AdManager.reset();
			PlaylistStatus status = Radio172902_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle inState)
    {
		super.onSaveInstanceState(inState);
		// Saves the keys onCreate reads back, including the track info dialog fields and the menu
		// flags.
		if(pendingTrackInfoItem != null)
			inState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		inState.putString("LastBad7Html", lastBadHtml);
		inState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the open dialog's scroll view, so the restored dialog
		// reopens at the same spot.
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				inState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		inState.putString("TrackInfoTitle", trackInfoTitle);
		inState.putString("TrackInfoAlbum", trackInfoAlbum);
		inState.putString("TrackInfoArtist", trackInfoArtist);
		inState.putString("TrackInfoYear", trackInfoYear);
		inState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		inState.putString("TrackInfoDescription", trackInfoDescription);
		inState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		inState.putBoolean("NeedRefreshAction", needRefreshAction);
		inState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		inState.putString("StatusText", statusText);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	// Sets current track title
	private void setTrackTitle(String text)
	{
		// statusText keeps the title for recreation and for the no_track comparisons in
		// AudioServiceReceiver.
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		// Updates the service and the list, then saves REPEAT_MODE; loads in this screen reset
		// repeat to OFF regardless.
		if(audioService != null)
    		audioService.setRepeatMode(newMode);
		if(playlist != null)
    		playlist.repeatMode = newMode;
    	// Save the setting as a preference
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)   {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)   {
            	ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
	{
  		// Applied to this screen's list and to the service's list, then saved as PLAYLIST_MODE,
  		// which getShuffleMode reads back.
  		if(playlist != null)  playlist.shuffleMode = newMode;
  		Playlist serviceList;
		if(audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
    	if(serviceList != null)  
    		serviceList.shuffleMode = newMode;
        // Save the setting as a preference
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)   {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)   {
            	ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }
        
		if(message != null && message.length() > 0)
			showToast(message);
	}

	// App preferences file
    private SharedPreferences getAppPreferences()
    {
		// A named preferences file, separate from the activity-private preferences used by
		// savePlaybackState.
		return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Order: saved preference, then the list's mode, then the service's, and SEQUENTIAL last.
		// Example: no preference and no list but a service in SHUFFLE gives SHUFFLE.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)   {
			String name = prefs.getString("PLAYLIST_MODE", null);
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			if(name != null)   mode = Playlist.ShuffleMode.valueOf(name);
		}
		
		if(mode == null)   {
  			if(playlist != null)   return playlist.shuffleMode;
  			if(audioService != null)   return audioService.getShuffleMode();
  			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// Figure out if the audio service is currently playing our playlist
	private boolean isPlayingPlaylist()
	{
		// True only with both a service and a list, and the service's list matching this one.
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}
	
	// Check if we can write settings (required to set sounds)
	private boolean canWriteSettings()
    {
        // Before API 23 (M) writing settings needs no runtime grant and counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

	private boolean hasTelephony()   {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	

	//////////////////////////////////////////////////
	// TRACK INFO DIALOGS
	// Dialog 2 shows the track info, dialog 3 shows progress while it is fetched

	// Store the fetched stream details for the track info dialog
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;
		// TrackInfo2.empty() is compared by reference, and that empty value gets the plain item
		// title and no stream details.
		if(info != null && info != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			// With a song title the result is the item title, two line separators, then the song
			// title.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// Builds the stream details from status (online when non-zero), current and unique
			// listeners, peak and maximum listeners, and bitrate, one per line.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream details have no artist, album or year, so those sections are hidden by
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Replace the progress dialog with the track info dialog
	void onTrackInfoReady(final AudioItem item, final TrackInfo2 info)
	{
		// May be called from a task's background thread; the fields are cleared at once and the
		// dialog work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A null result records the stream URI, so the next request for it skips the
					// fetch and shows the empty info.
					if(info == null)  lastBadHtml = item.uri;
				}
			});
		}
	}

	private boolean differsFromLastBadHtml(String url)
	{
		// Null URLs return false and are treated like the last failed one, so no fetch starts.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
				// Dialog 2's view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						// Cancelling the progress dialog cancels a running fetch so its callback
						// does not open the info dialog.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields: each section shows with its text or hides
		// heading, line and text together when empty.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)  artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)  artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)  artistHeading.setVisibility(View.GONE);
					if(artistLine != null)  artistLine.setVisibility(View.GONE);
					if(artistText != null)  artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)  albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)  albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)  albumHeading.setVisibility(View.GONE);
					if(albumLine != null)  albumLine.setVisibility(View.GONE);
					if(albumText != null)  albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)  yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)  yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)  yearHeading.setVisibility(View.GONE);
					if(yearLine != null)  yearLine.setVisibility(View.GONE);
					if(yearText != null)  yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)  shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)  shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)  shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)  shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)  shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)  descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)  descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Scrolling is posted so it runs after the text has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if(descriptionHeading != null)  descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)  descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)  descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if(id == 3)
		{
			// Preparing dialog 3 starts the fetch for the pending item; with no pending item the
			// progress dialog is removed.
			final AudioItem item = pendingTrackInfoItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// Live streams are queried by StreamInfoTask unless their URI is the last one
					// that failed.
					if(differsFromLastBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								onTrackInfoReady(item, info);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					onTrackInfoReady(item, TrackInfo2.empty());
					return;
				}
				pendingTrackInfoItem = item;
				// Asset and remote tracks share one listener that fills the fields from the
				// metadata on the main thread.
				TrackInfoCallback metadataListener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									// An empty metadata title falls back to the item's own title.
									trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
									trackInfoAlbum = info.album;
									trackInfoArtist = info.artist;
									trackInfoYear = info.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if(item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened from the playlist folder joined with the URI, or from
						// the URI alone when no folder is set.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor; the handler below then shows the item's own info.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if(handler != null)
						{
							// Show the info we already have
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Other items are treated as remote and read with StreamMetadataTask.
				StreamMetadataTask remoteTask = new StreamMetadataTask(metadataListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll row, player state and current index are saved whenever the screen leaves the
		// foreground.
		savePlaybackState();
		
		instanceRetained = false;
	}

	@Override
	protected void onResume()
	{	
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


    @Override
	protected void onDestroy()
    {
		// A running fetch is cancelled so its callback does not post dialog work after
		// destruction.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
    }

	
	//////////////////////////////////////////////////////////////////////////////////
    // AUDIO SERVICE AND LIFECYCLE HANDLING                                         //
	// onStart                Bind receivers and service                            //
 	// onStop                 Save playlist, unbind receivers and service           //
	//////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onUserLeaveHint()   {
	}
    
	@Override
	protected void setContentView()   {
		// Content layout used by the superclass when it sets up the screen.
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	 	return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds only once per start; serviceStarted blocks a second bind until onStop releases it.
		if(!serviceBound && !serviceStarted)   {
			serviceStarted = true;
			Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Attach to the audio service status updates
        if(audioServiceReceiver == null)  {
            // The receivers are registered only when absent, so starts without a matching stop do
            // not add duplicates.
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
 			if(audioServiceReceiver != null)   {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            } 
 		}
        if(setRingtoneReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
 			if(setRingtoneReceiver != null)   {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            } 
 		}
        
		// Playlist manager results
		if(playlistManagerReceiver == null)   {
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172902.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)   {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        } 
		}
		 
		// Brings the controls up to date with a service that may already be bound.
		updatePlaybackUi();	
	}
    
	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable lists are saved unless the manager is still saving or expanding.
		if(playlistExpandable && !Radio172902_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Stops a cache sync still in progress.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

        if(serviceBound || serviceStarted)   {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
        }

    	// Detach from broadcasts
        if(audioServiceReceiver != null)  {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)  {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)  {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
		
		// Cached views are dropped and the refresh spinner stopped, which also cancels a deferred
		// start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	
	//////////////////////////////////////////////////
	// OPTIONS MENU HANDLERS
	// onCreateOptionsMenu          Options show up in toolbar   
	// onOptionsItemSelected        Handles option events 
	/////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		MenuItem addMenuItem;

		// The share item is pinned to the toolbar or removed depending on shareActionVisible.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(shareActionVisible)   {
			addMenuItem = menu.findItem(R.id.share);
        	if(addMenuItem != null)   {
        		addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
        		if(addMenuItem != null)   {
	        	    addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					addMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else   {
			menu.removeItem(R.id.share);
		}
		// A refresh item is kept only for expandable lists, and a spinner deferred before the menu
		// existed starts here.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				startRefreshAnimation();
		}
		else  {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch(item.getItemId())
		{
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat items are handled only when a playlist exists; otherwise the superclass gets
			// them.
			case R.id.repeat_mode_all:
				if(playlist != null)   {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)   {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)   {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				String deeplink = "";
				// An active service's now-playing text is used unless it is no_track, plus the URI
				// for a remote item; without one, the list's current item is described; the
				// station name is the last fallback.
				if(audioService != null && audioService.isActive())   {
		    		String track = audioService.getNowPlayingText();
		    		if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))   {
			    		deeplink = getString(R.string.listening_to, track);
			    	}
		    			        	
		        	// Append the URI for remote items
		        	AudioItem audioItem = audioService.getCurrentItem();
		        	if(audioItem != null && audioItem.isRemote())  {
		        		if(deeplink.length() > 0)   deeplink += " ";
		        		deeplink += audioItem.uri;
		        	}
		    	}
				else if(playlist != null && playlist.getCurrentIndex() != -1)  {
	    			deeplink = describeTrack(playlist.getCurrentItem());
				}
				
	    		// If the deeplink is empty, fill in the station name
	    		if(deeplink.length() == 0)   deeplink = getString(R.string.listening_to, 
	    			StationNames.getName(this, themeIndex));
	    		
	            Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, deeplink);
	    		startActivity(intent);
	    		handled = true;
				break;
			}

			// Shuffle items change the mode but report unhandled, so the superclass also receives
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if(audioService != null)  {
					Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
		    		startService(intent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

    	// Unhandled items go to the superclass.
    	return handled ? true : super.onOptionsItemSelected(item);
	}
	
	
	//////////////////////////////////////////////////
	// BUTTON HANDLERS
	
	@Override
	public void onClick(View button)
	{
		Intent intent;

		if(button != null) {
			int id = button.getId();
			if(id == R.id.play)   {
				if(audioService != null)   {
					// Play hands the list to the service and starts the list's current index, or
					// track 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
					intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
		    		startService(intent);
		    		getAnalyticsEvent();
		    		getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)   {
				if(audioService != null)  {
		    		intent = new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass());
		    		startService(intent);
				}
			}
			else if(id == R.id.stop)   {
				if(audioService != null)  {
		    		intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
		    		startService(intent);
				}
			}
			else if(id == R.id.prev)   {
				// When the service is not on this list, previous and next only move the list's
				// current index and redraw the rows.
				if(isPlayingPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, 
						this, audioService.getClass());
					startService(intent);
				}
				else   {
					if(playlist != null)   {
					    playlist.previous();
					    RecyclerView.Adapter adapter = playlistView.getAdapter();
						if(adapter != null)   adapter.notifyDataSetChanged();
					}
					else   {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            }
			else if(id == R.id.next)   {
				if(isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, 
						this, audioService.getClass());
					startService(intent);
				}
				else   {
					if(playlist != null)   {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
					    RecyclerView.Adapter adapter = playlistView.getAdapter();
						if(adapter != null)   adapter.notifyDataSetChanged();
					}
					else   {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)   {
		   	    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
		   	    // naming the new mode.
		   	    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)   setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        else                                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)   {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
				// mode counts as OFF.
				switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
            }
		}
	}


	/////////////////////////////////////////////////////////
	// MEDIA CONTROL STATE 
	/////////////////////////////////////////////////////////
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Found lazily from the inflated controls and given this activity as click listener.
	 */
	private ImageButton stopButton;
	
	private CacheSyncTask cacheTask;
	
	/**
	 * Next visibility the blink runnable applies to the time view.
	 */
	private boolean titleBlinkVisible = false;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * volatile so a value written on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Dialog text fields, written before showDialog(2) and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	
	/**
	 * The item whose info is being fetched; set before showDialog(3) and cleared when a result
	 * arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * Running metadata task, cancelled from the progress dialog or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;  // Metadata task

	// Checks whether a cached file for the given path is present
	private boolean cacheFileExists(String path)
	{
		// Needs the cache service to turn the cached name into a path; null or empty names count
		// as absent.
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getFilePath(path)).exists();
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist, services and list view the task reads and updates.
		 */
		Radio172902 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and returns whether any cache entry changed, so
			// onPostExecute knows whether to redraw.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if(playlist != null && activity.audioCacheService != null)
			{
				// Cache files count as present only while caching is enabled; queued items are
				// downloaded only with auto-download on.
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					// Items of a list the service is not playing are compared against
					// AudioItem.empty() rather than the service's current item.
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each item, so a cancel from onStop stops it
					// between items.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if(activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached)
								{
									// A cached flag is cleared when storage is off or its file is
									// gone.
									if(!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry without the flag gets it when the file
									// exists, else its state goes back to NONE.
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setCachedFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								// The state was read before the updates above, so a change made in
								// this pass is not seen here.
								CacheItem.CacheState status = cacheItem.state;
								if(canDownload && status == CacheItem.CacheState.QUEUED)
								{
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.download(audioItem.uri);
								}
								else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrent))
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current track is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if(playingPlaylist && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
										continue;
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the cached flags and DOWNLOADED states are reconciled
					// with the files.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							if(activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached)
								{
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setCachedFlag(uri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setCachedFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The result is boxed as a Boolean for onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Runs on the main thread and redraws all rows only when something changed and the
			// task was not cancelled.
			if(!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
