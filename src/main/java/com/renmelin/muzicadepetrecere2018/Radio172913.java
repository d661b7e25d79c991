/*
 * Shows a radio playlist and controls its playback through a bound AudioService, while a separate
 * playlist manager service loads, expands and saves the playlist as a JSON file. onCreate either
 * builds the playlist from resource arrays or asks the manager for it. onStart binds the player
 * and registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Manager broadcasts swap in a new Playlist and refresh the RecyclerView. Player
 * broadcasts drive the title, the time text, the seek bar and the play/pause buttons. Ringtone
 * requests pass through write-settings and storage permission steps, carrying pendingRequestCode
 * and pendingRingtoneId across dialogs and system callbacks.
 */
package com.renmelin.muzicadepetrecere2018;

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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the control-bar buttons, and as both the row-click and the
 * context-menu listener for the PlaylistAdapter built in refreshList.
 */
public class Radio172913 extends AndromoActivity
					implements
						View.OnClickListener,
						PlaylistAdapter.ItemClickListener,
						PlaylistAdapter.ContextMenuListener
{

	private static boolean enabled = true;

	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistLoader audioCacheHandle;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	/**
	 * A single Toast is created lazily in showToast and reused, so a new message replaces the text
	 * already on screen instead of queueing another toast behind it.
	 */
	private Toast toast = null;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Both colours start as white with alpha DF and keep that value until applyToolbarColors sets
	 * baseColor from the theme or from a toolbar swatch.
	 */
	private int baseColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int swatchColor;
	private String statusText;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either one is true,
	 * so each start/stop cycle binds exactly once.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * These flags decide which context-menu entries onTrackContextMenu adds and whether
	 * onContextItemSelected acts on them. In the code shown only the share flags start true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every blink tick. Because it starts false, the first tick hides the time text.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Holds the uri of the last live stream whose lookup returned no info. isNewHtml compares
	 * against it, so that stream gets an empty info dialog instead of a second query. The value is
	 * kept across recreation through the instance-state bundle.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info dialog is being prepared. It is saved as a Parcelable, and when it is
	 * present in onCreate it counts as an info request still in progress.
	 */
	AudioItem pendingTrack;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Text for the track-info dialog, kept in fields so onPrepareDialog can fill the dialog again
	 * after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	 * restored with a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Set when refresh progress was requested before the refresh menu item existed.
	 * onCreateOptionsMenu checks it and shows the progress once the item is available.
	 */
	private boolean refreshVisible;
	/**
	 * Decides whether the refresh item stays in the options menu. It is saved and restored with
	 * the instance state.
	 */
	private boolean needsRefresh;
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to play once, on a fresh launch. Whichever of onServiceConnected
	 * and refreshList first finds both a playlist and a service performs the play and clears the
	 * flag.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Both pending fields use -1 for "no ringtone request in progress". The request code is 1, 2
	 * or 3, matching the context-menu groups for ringtone, notification sound and alarm.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * When set, it takes priority over autoPlayPending and plays that track instead of track 0.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Left empty, so this activity adds no behaviour when the user leaves it for another app.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	private MenuItem refreshItem;

	/**
	 * Items handled here return true. Anything unmatched, and the shuffle items, which leave
	 * handled false, also go to the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The scroll position is saved before expanding so refreshList can scroll back to the
			// same row when the expanded playlist arrives.
			case R.id.refresh:
			{
				savePosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat changes count as handled only when a playlist exists. Without one, the
				// item falls through to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// Share text prefers what the service is playing (its now-playing text plus the uri
			// for remote items). Otherwise it uses the current playlist item, and as a last resort
			// the station name.
			case R.id.share:
			{
				String title = "";

				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();

					// The placeholder "no track" text from the service is skipped so it never ends
					// up inside the shared message.
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, nowPlaying);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (title.length() > 0)
						 title += " ";

						title += audioItem.uri;
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1)
					title = describeTrack(playlist.getCurrentItem());

				if (title.length() == 0)
				 title = getString(R.string.listening_to, StationNames.getName(this, swatchIndex));

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(i);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// The stop is sent as a started-service intent aimed at the service's own
					// class, using the action string the service reports.
					Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;
			}
		}

		if (handled)
		{
		}
		else
		if (super.onOptionsItemSelected(item))
		 handled = true;

		return handled;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio172913_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shared helper used by isParentReachable to decide if the parent screen can be reached under
	 * the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Playlist position of the track waiting to become a ringtone, or -1 when no request is in
	 * progress.
	 */
	private int pendingRingtoneId = -1;

	/**
	 * Asks the playlist manager to load this activity's saved playlist file, passing loadTimeout
	 * as the maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long loadTimeout)
	{
		Intent i = new Intent("com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.action.LOAD", null, this, Radio172913_PlaylistManager.class);
		i.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172913_playlist.json");
		i.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", loadTimeout);
		startService(i);
	}

	/**
	 * The intent carries only the file name, so the playlist object itself is handed to the
	 * manager through its static setLoadedPlaylist before the service is started.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.action.SAVE", null, this, Radio172913_PlaylistManager.class);
		i.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172913_playlist.json");
		Radio172913_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}

	/**
	 * Runs when bindService from onStart or playTrack completes. It captures the service,
	 * reconciles the service's playlist with this one, and performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The binder holds the service through a reference whose get() may return null, which
			// is why audioService is null-checked below.
			Radio172913.this.audioService = (AudioService)serviceBinder.serviceReference.get();
			Radio172913.this.serviceBound = true;
			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlayerState.Paused)
			 startBlink();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service has no playlist yet, it receives this one, with player type 3
				// and auto-play turned off, so it knows which list to play from.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter musicAdapter = (PlaylistAdapter)Radio172913.this.recyclerView.getAdapter();
					if (musicAdapter != null)
						musicAdapter.setPlaylist(servicePlaylist);
				}

				// Auto-play only starts when the service is stopped, or paused on some other
				// playlist. It never interrupts a paused track of this playlist or anything that
				// is playing.
				boolean canAutoPlay = audioService.isStopped()
					|| audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// Both auto-play flags are cleared whether or not playback started, so a later
				// reconnection does not replay the track.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					 playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				if (autoPlayPending)
				{
					if (canAutoPlay)
					 playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it switches to the shared audio_cache.dat file and merges
	 * this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			Radio172913.this.cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Radio172913_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			Radio172913.this.audioCacheHandle = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Equality is checked with Playlist.matches, not identity, so a reloaded copy of the same
	 * playlist still counts as playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Shows pause while this playlist is playing and play otherwise. Another playlist that is
	 * playing still shows play here. The buttons are looked up lazily because the view fields can
	 * be null.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Lazily resolves the time view, so the call is harmless while the control bar has not been
	 * inflated.
	 */
	private void setTimeText(String text)
	{
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		 timeView.setText(text);
	}
	/**
	 * Puts the seek bar back to 0 and the time text back to 0:00. Used when the player reports
	 * Stopped.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		 seekBar.setProgress(0);

		setTimeText("0:00");
	}
	// toggles the time display on every tick while blinking
	private BlinkController blinker = new BlinkController
	(
	 new Runnable()
	 	{
	 		@Override
	 		public void run()
	 		{
	 			// The tick does nothing until timeView has been looked up. The visibility is set
	 			// before the flag flips, so ticks alternate hide, show, hide.
	 			if (timeView != null)
	 			{
					timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
 			}
  	}
	);
	/**
	 * Blinking marks a paused track. It starts on the Paused broadcast and when the service is
	 * found paused on this playlist.
	 */
	private void startBlink()
	{
		if (blinker != null)
		 blinker.start();
	}
	/**
	 * The time text is forced visible on stop, so a blink cycle can never leave it hidden.
	 */
	private void stopBlink()
	{
		if (blinker != null && timeView != null)
		{
 			blinker.stop();
 			timeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Refreshes the position once and then re-posts itself one second later only while the service
	 * is playing. Pausing or stopping therefore ends the loop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means the service has none, and the time text falls back to
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// With no seek bar, only the time text is updated, and the next tick is posted
					// on the time view.
					int position = audioService.getPosition();

					if (position != -1)
					{
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty. For example "Song",
	 * "Hits", "", "1999" gives "Song (Hits, 1999)", and a year alone gives "Song (1999)". The uri
	 * follows after a space when the item has a link. Without a title the uri alone is used. A
	 * non-empty result passes through the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String itemTitle = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String result = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear)
				{
					result += " (";
					if (haveAlbum)
					{
						result += album;
						if (haveArtist)
							result += ", " + artist;
						if (haveYear)
							result += ", " + year;
					}
					else
					if (haveArtist)
					{
						result += artist;
						if (haveYear)
							result += ", " + year;
					}
					else
					if (haveYear)
					{
						result += year;
					}
					result += ")";
				}
				itemTitle = result;

				if (item.isRemote())
				{
					if (itemTitle.length() > 0)
					 itemTitle += " ";
					itemTitle += item.uri;
				}
			}
			else
			{
				title = item.uri;
				if (title != null && title.length() > 0)
				 itemTitle = item.uri;
			}
		}

		return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
	}

	/**
	 * Null or empty messages are ignored, so callers can pass an optional message straight
	 * through.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
	    if (toast == null)
	     toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
		    toast.show();
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, because it is saved into the bundle
	 * and compared against the "no track" text by the audio receiver.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
	  if (titleView == null)
	    titleView = (TextView)findViewById(R.id.track_title);
	  if (titleView != null)
	    titleView.setText(text);
	}

	/**
	 * Returns true only for a non-null uri that differs from the last stream that gave no info. A
	 * null uri therefore reads as not new.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String eventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The mode is applied to both the activity's playlist and the service's playlist, which may be
	 * different objects. It is then saved under PLAYLIST_MODE in the app preferences, where
	 * currentShuffleMode reads it back first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		 playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		 servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		 showToast(message);
	}

	/**
	 * The repeat mode goes to the service through its setter and to the local playlist directly,
	 * and is saved under REPEAT_MODE. Loaded and expanded playlists are still reset to OFF in
	 * PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		 audioService.setRepeatMode(mode);

		if (playlist != null)
		 playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		 showToast(message);
	}

	/**
	 * Builds an empty playlist skeleton (name, shuffle mode, repeat OFF, class name as id) and
	 * hands it to the manager statically. The manager fills it from the four resource arrays and
	 * saves it to the JSON file. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio172913_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio172913/radio_playlist_616155_389039_172913";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio172913_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172913_track_files);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172913_track_titles);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172913_track_descriptions);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172913_track_types);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172913_playlist.json");
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise refreshVisible
	 * records the request so onCreateOptionsMenu can show it once the menu is built.
	 */
	private void showRefreshProgress()
	{
		boolean startRefresh;
		if (refreshItem != null)
		{
			startRefresh = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
		else
		{
			startRefresh = true;
		}
		refreshVisible = startRefresh;
	}

	/**
	 * Collapses the action view if there is one and always clears the pending flag, so a later
	 * menu rebuild does not show stale progress.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		 MenuItemCompat.collapseActionView(refreshItem);
		refreshVisible = false;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps the playlist into it. It then
	 * scrolls to the row stored by savePosition and runs the same one-time auto-play rule as
	 * onServiceConnected.
	 */
	private void refreshList()
	{
	  if (recyclerView == null)
	  	return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter
			(
			 new PlaylistAdapter
			 	(
			 	 this, this, this, playlist, R.layout.audio_list_row_radio172913
			 	)
			);
		}
		else
		{
		 PlaylistAdapter musicAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		 if (musicAdapter != null)
			musicAdapter.setPlaylist(playlist);
		}

		// This reads the activity-private preferences written by savePosition, not the app-wide
		// file returned by getAppPreferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			String AUDIO_LIST_INDEX_PREFERENCE = "listIndex";
			int listIndex = prefs.getInt(AUDIO_LIST_INDEX_PREFERENCE, 0);

			if (layoutManager != null)
       layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean serviceHasThisPlaylist = playlist.matches(servicePlaylist);

				// Same rule as in onServiceConnected: start only when the service is stopped, or
				// paused on a different playlist.
				if (audioService.isStopped()
					|| audioService.isPaused() && !serviceHasThisPlaylist)
				 playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else
			if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean serviceHasThisPlaylist = playlist.matches(servicePlaylist);

				if (audioService.isStopped()
					|| audioService.isPaused() && !serviceHasThisPlaylist)
				 playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Priority order is the saved preference, then the local playlist's mode, then the service's
	 * mode, then SEQUENTIAL. A saved name that is not an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
			SharedPreferences prefs = getAppPreferences();
			String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
			Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
			if (mode == null)
			{
				if (playlist != null)
				 mode = playlist.shuffleMode;
				else
				if (audioService != null)
				 mode = audioService.getShuffleMode();
				else
				 mode = Playlist.ShuffleMode.SEQUENTIAL;
			}

			return mode;
	}

	/**
	 * When the service is playing an equal playlist held in a different object, this copies its
	 * current track and player state into destSync, then gives destSync to the service. If the
	 * service has no playlist, destSync is handed over without syncing.
	 */
	private void syncPlaylist(Playlist destSync)
	{
		if (audioService == null || destSync == null)
			return;

		Playlist source = audioService.getPlaylist();
		if (source != null)
		{
			Playlist.prepare();

			// When the service already holds the activity's own playlist object, no index needs
			// copying and only the state is taken.
			if (!source.isSame(playlist))
			{
				// A service playlist with different content is left alone: destSync is not handed
				// over in that case.
				if (!source.matches(destSync))
					return;

				int sourceIndex = source.getCurrentIndex();
				// If the service playlist's current index does not point at the item actually
				// playing, the item is looked up in destSync, first as an item and then by uri.
				// When both lookups fail the index becomes -1.
				if (sourceIndex == -1
					|| !AudioItem.areSame(source.getItem(sourceIndex), audioService.getCurrentItem()))
				{
					int destinationIndex = -1;
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						destinationIndex = destSync.indexOf(serviceItem);
						if (destinationIndex == -1)
							destinationIndex = destSync.indexOfUri(serviceItem.uri);
					}

					sourceIndex = destinationIndex;
				}

				// An invalid index, -1 included, leaves destSync's current position unchanged.
				boolean recordSeek = destSync.isValidIndex(sourceIndex);

				if (recordSeek)
				 destSync.setCurrentIndex(sourceIndex);
			}

			destSync.playerState = audioService.getState();
		}

		audioService.setPlaylist(destSync);
		audioService.playerType = 3;
	}

	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything but NONE.
	 * Only a device reporting no phone radio yields false, which hides and blocks the ringtone
	 * option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null
			|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Station id used for the fallback share text. It stays -1 until onCreate sets the default
	 * from StationNames.
	 */
	int swatchIndex = -1;
	/**
	 * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys, separate from this
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getAppPreferences()
	{
		return
			getSharedPreferences
	     ("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Does nothing unless the service is playing this playlist. When the service is active, it
	 * refreshes the time and, if playing, schedules the one-second progress loop. It always syncs
	 * the play/pause buttons in that case.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
	  		// The title is written only while titleView is unresolved, which happens after onStop
	  		// or playTrack clear it. setTitleText then resolves the view.
	  		if (titleView == null)
	  		 setTitleText(audioService.getNowPlayingText());

				int position = audioService.getPosition();

				if (position != -1)
				{
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeView != null)
					timeView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playlist's player
	 * state name and its current track index in the activity preferences. refreshList reads back
	 * the row index.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) // empty list for example
			 index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
	
				if (ed != null)
				{
					String AUDIO_LIST_INDEX_PREFERENCE = "listIndex";
					ed.putInt(AUDIO_LIST_INDEX_PREFERENCE, index);

					if (playlist != null)
					{
						String AUDIO_PLAYERSTATE_PREFERENCE = "playerState";
						ed.putString(AUDIO_PLAYERSTATE_PREFERENCE, playlist.playerState.name());
						
						String AUDIO_TRACK_PREFERENCE = "currentTrack";
						int current = playlist.getCurrentIndex();
						ed.putInt(AUDIO_TRACK_PREFERENCE, current);
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Saves the dialog state and the track-info text so the info dialog and its progress dialog
	 * can be rebuilt after recreation. The scroll offset is read from the live view only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingTrack != null)
		 state.putParcelable(GETTING_TRACK_INFO_BUNDLE, pendingTrack);
		state.putString(LAST_BAD_HTML_BUNDLE, lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO_BUNDLE, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
	  	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	  	if (scrollView != null)
	    {
	    	trackInfoScrollY = scrollView.getScrollY();
	    	state.putInt(TRACK_INFO_SCROLL_Y_BUNDLE, trackInfoScrollY);
	    }
	  }

	  state.putString(TRACK_INFO_TITLE_BUNDLE, trackInfoTitle);
	  state.putString(TRACK_INFO_ALBUM_BUNDLE, trackInfoAlbum);
	  state.putString(TRACK_INFO_ARTIST_BUNDLE, trackInfoArtist);
	  state.putString(TRACK_INFO_YEAR_BUNDLE, trackInfoYear);
	  state.putString(TRACK_INFO_SHOUTCAST_BUNDLE, trackInfoShoutcast);
	  state.putString(TRACK_INFO_DESCRIPTION_BUNDLE, trackInfoDescription);
		state.putBoolean(START_PROGRESS_BUNDLE, refreshVisible);
		state.putBoolean(REFRESH_ACTION_BUNDLE, needsRefresh);
		state.putBoolean(IS_EXPANDABLE_BUNDLE, playlistExpandable);
		state.putString(STATUS_TEXT_BUNDLE, statusText);
	}

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

	/**
	 * Set while the instance is being retained across a configuration change, and cleared again in
	 * onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The list position is saved on every pause so refreshList can restore it later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For expandable playlists this re-checks the manager's saved status on return. After an
	 * expansion the playlist is expanded again; after a save it is reloaded, accepting a file up
	 * to a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio172913_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				// one day
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service when
	 * needed. The receivers are registered only when their fields are null, and onStop nulls them,
	 * so each start registers each receiver once. localBroadcast must already be set by onCreate.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			 localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			 localBroadcast.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			 localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
	 * cache sync, unbinds the player and unregisters the three receivers. It then drops the cached
	 * title and seek-bar views so they are looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio172913_PlaylistManager.isSavingOrExpanding(this))
		 savePlaylist();

		// Cancelling with true also interrupts the background thread, and isCancelled stops the
		// loops in CacheSyncTask.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels any running track-info lookup so its listener does not try to show a dialog on a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
	 * permission is now granted, the saved request moves on to the storage-permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneId != -1)
				 ensureStoragePermission(pendingRequestCode, pendingRingtoneId);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone, notification and alarm actions that
	 * ensureStoragePermission used as permission request codes. The pending request is cleared
	 * after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				 setAsRingtone(pendingRingtoneId, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				 setAsRingtone(pendingRingtoneId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				 setAsRingtone(pendingRingtoneId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneId = -1;
	}

	/**
	 * The same listener serves both buttons, so callers must check which button was pressed.
	 * Dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

  /**
   * Records the pending request, then either shows a rationale dialog, requests the storage
   * permission directly, or, when it is already granted, sets the sound at once and clears the
   * pending state. In the asynchronous paths the outcome arrives in onRequestPermissionsResult.
   */
  private void ensureStoragePermission(int which, int trackId)
  {
		pendingRequestCode = which;
		pendingRingtoneId = trackId;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog
				(
				 getString(R.string.file_save_permission_request),
				 new DialogInterface.OnClickListener()
				 {
				 	@Override
				 	public void onClick(DialogInterface dialog, int button)
				 	{
				 		if (button == DialogInterface.BUTTON_POSITIVE)
				 		{
				 			// The pending request code is reused as the permission request code,
				 			// so onRequestPermissionsResult can tell which sound type to set.
				 			ActivityCompat.requestPermissions
				 			(
				 			 Radio172913.this,
				 			 new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
				 			 pendingRequestCode
				 			);
				 		}
				 		else
				 		{
				 			pendingRequestCode = -1;
				 			pendingRingtoneId = -1;
				 		}
				 	}
				 },
				 new DialogInterface.OnCancelListener()
				 {
				 	@Override
				 	public void onCancel(DialogInterface dialog)
				 	{
				 		pendingRequestCode = -1;
				 		pendingRingtoneId = -1;
				 	}
				 }
				);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, which);
			return;
		}

		switch (which)
		{
			case 1:
				setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneId = -1;
	}

	/**
	 * Opens the system screen for granting this package permission to modify settings. The answer
	 * comes back through onActivityResult with request code 50, using the pending fields saved
	 * here.
	 */
	private void requestWriteSettings(int which, int trackId)
	{
		pendingRequestCode = which;
		pendingRingtoneId = trackId;

		showConfirmDialog
		(
		 getString(R.string.write_settings_permission_request),
		 new DialogInterface.OnClickListener()
		 {
		 	@Override
		 	public void onClick(DialogInterface dialog, int button)
		 	{
		 		if (button == DialogInterface.BUTTON_POSITIVE)
		 		{
		 			Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		 			intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
		 			startActivityForResult(intent, 50);
		 		}
		 		else
		 		{
		 			pendingRequestCode = -1;
		 			pendingRingtoneId = -1;
		 		}
		 	}
		 },
		 new DialogInterface.OnCancelListener()
		 {
		 	@Override
		 	public void onCancel(DialogInterface dialog)
		 	{
		 		pendingRequestCode = -1;
		 		pendingRingtoneId = -1;
		 	}
		 }
		);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and, for ringtones only, that the device has telephony. Each
	 * failure shows a toast and stops. On success the item, folder and type go to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

		if (trackItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (trackItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", trackItem);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * The group id selects the action and the item id carries the playlist position, as set in
	 * onTrackContextMenu. Unknown groups and item id -1 go to super. Every other case returns true
	 * even when it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		boolean trackEvent = false;

		switch (groupId)
		{
			// Only stores the track and opens the progress dialog. The lookup itself starts in
			// onPrepareDialog for that dialog.
			case 6: // track info
			{
				if (playlist != null)
        {
					AudioItem trackItem = playlist.getItem(itemId);
		      if (trackItem != null)
		      {
		      	trackItem.type.isLiveStream();
						pendingTrack = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
		      }
		    }

				break;
			}

			case 1: // ringtone
			{
				// Each sound type needs the system write-settings permission first and the storage
				// permission second. requestWriteSettings continues to ensureStoragePermission
				// through onActivityResult.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					 ensureStoragePermission(1, itemId);
					else
					 requestWriteSettings(1, itemId);
				}
				break;
			}

			case 2: // notification sound
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
	 				 ensureStoragePermission(2, itemId);
	 				else
	 				 requestWriteSettings(2, itemId);
				}
				break;
			}

			case 3: // alarm sound
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
	 				 ensureStoragePermission(3, itemId);
	 				else
	 				 requestWriteSettings(3, itemId);
				}
				break;
			}

			case 4: // share
			{
				if (shareAllowed)
				{
					Intent sendIntent = null;
					String msg = "";
					int errorId = 0;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							msg = describeTrack(trackItem);
							if (msg.length() == 0)
								 msg = getString(R.string.listening_to, StationNames.getName(this, swatchIndex));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							errorId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this,errorId,Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						errorId = R.string.error_no_playlist;
						Toast toast = Toast.makeText(this,errorId,Toast.LENGTH_LONG);
						toast.show();
					}
	
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}

				break;
			}

			// Builds a PendingIntent for the audio service's PLAY action on this track. A nested
			// PendingIntent that loads this playlist's JSON file goes inside it. Both are then
			// handed to the cache service for the download.
			case 11: // download and play
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable()
						&& !trackItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from PendingIdGenerator.
						// With flags 0, two PendingIntents that share a code and an equal intent
						// would be the same object, so distinct codes keep earlier ones from being
						// replaced.
						int playIntentId = PendingIdGenerator.next();
						Playlist currentPlaylist = playlist;
						String audioIntentTitle = trackItem.title;

						Intent playIntent =
							new Intent
							(
							 "com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null,
							 this, AudioService.class
							);

						playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						 playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra
						(
						 "com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
						 Radio172913_PlaylistManager.getActionPrefix()
						);

						if (audioIntentTitle != null && !audioIntentTitle.isEmpty())
						 playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", audioIntentTitle);

	  				Intent playlistLoadIntent =
	  				 Radio172913_PlaylistManager.createLoadIntent
	  					(this, "Radio172913_playlist.json");

	  				playIntent.putExtra
	  				(
	  				 "com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
	  				 PendingIntent.getService
	  					(
	  					 this, PendingIdGenerator.next(),
	  					 playlistLoadIntent, 0
	  					)
	  				);

						PendingIntent playIntentC =
							PendingIntent.getService
							(
							 this, playIntentId,
							 playIntent, 0
							);

						if (playIntentC == null)
						{
							int errorId = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this,errorId,Toast.LENGTH_LONG).show();
							break;
						}

						// Calls the bound cache service directly when one is available, and
						// otherwise falls back to a DOWNLOAD start intent carrying the same uri
						// and auto-play data.
						if (cacheService != null)
						{
							cacheService.download(trackItem.uri, false, true, playIntentC);
						}
						else
						{
							Intent cacheIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", trackItem.uri);
							cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", playIntentC);
							startService(cacheIntent);
						}

						trackEvent = true;
					}
				}
				break;
			}
        
			case 12: // download
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable()
						&& !trackItem.type.isLiveStream())
					{
						if (cacheService != null)
						 cacheService.download(trackItem.uri);
						else
						{
							Intent cacheIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", trackItem.uri);
							cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
        
			case 13: // clear cache entry
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}

			// Groups 14 and 15 both start playback of the chosen row.
			case 14:
			case 15: // play
			{
				playTrack(itemId);
				trackEvent = true;
				break;
			}

			case 16: // pause
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the chosen row is the current track of this
					// playlist inside the service. Otherwise they are ignored but still return
					// true.
					boolean playingThisTrack =
						playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);

					if (playingThisTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
        
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
			}

			case 17: // stop
			{
				if (audioService != null && playlist != null)
				{
					boolean playingThisTrack =
						playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);

					if (playingThisTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
        
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
			}

			case 18: // reset progress
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					boolean playingThisTrack =
						playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);

					// For the track that is playing, the player is released before its stored
					// progress is set to 0. For any other row only the stored progress is reset,
					// which needs the cache service.
					if (playingThisTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();

						if (cacheService != null)
						 cacheService.setProgress(playlist.getUri(itemId), 0);

						changed = true;
					}
					else
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter musicAdapter = recyclerView.getAdapter();
						if (musicAdapter != null)
							musicAdapter.notifyDataSetChanged();
					}
				}

				break;
			}

			case 19: // delete from cache
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						if (cacheService != null)
						 cacheService.deleteCachedFile(trackItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Analytics names are computed for play actions only.
		if (trackEvent)
		{
			eventName();
			getActivityTitleForAnalytics();
		}
    return true;
	}

	private int displayRotation = -1;

	/**
	 * Prepares the controls and the list, restores saved dialog and refresh state, then either
	 * builds the playlist from resources, asks the manager to load it, or waits on a load or
	 * expansion already in progress. It also fixes the volume stream, loads the ad and applies
	 * toolbar colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio172913_activity_title);

	  // The control-bar stub is filled with radio_controls. NO_ID keeps the inflated view's own
	  // id, so findViewById(R.id.music_controls) later finds the bar itself.
	  ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

	  if (controlStub != null)
	  {
	  	controlStub.setLayoutResource(R.layout.radio_controls);
	    controlStub.setInflatedId(View.NO_ID);
	    View contentView = controlStub.inflate();

	    if (contentView == null)
	     controlStub.setVisibility(View.GONE);
	  }

	  if (playButton == null)
	 		playButton = (ImageButton)findViewById(R.id.play);
	  if (playButton != null)
	 		playButton.setOnClickListener(this);
	  if (pauseButton == null)
	 		pauseButton = (ImageButton)findViewById(R.id.pause);
	  if (pauseButton != null)
	 		pauseButton.setOnClickListener(this);
	  if (stopButton == null)
	 		stopButton = (ImageButton)findViewById(R.id.stop);
	  if (stopButton != null)
	 		stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

	  if (swatchIndex == -1)
			swatchIndex = StationNames.getDefaultId(this);

		boolean infoPending;

		if (savedInstanceState != null)
	 	{
    	infoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE);
    	showingTrackInfo = infoPending;
    	lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE);
			pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE);
			
			// A saved pending track means a lookup was interrupted, which also forces an immediate
			// reload below.
			if (pendingTrack != null)
				infoPending = true;
 	  	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE);
 	  	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE);
 	  	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE);
 	  	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE);
 	  	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE);
 	  	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE);
 	  	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE, 0);
 	  	statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE);
 	  	if (statusText != null)
 	  	 setTitleText(statusText);
 	  	refreshVisible = savedInstanceState.getBoolean(START_PROGRESS_BUNDLE);
 	  	needsRefresh = savedInstanceState.getBoolean(REFRESH_ACTION_BUNDLE);
 	  	playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_BUNDLE);
 		}
 		else
 		{
 			infoPending = false;
 		}

	  Intent intent = getIntent();
	  boolean fromNotification = false;

	  if (intent != null)
	  {
	  	autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
	  	fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is armed only on a first launch that did not come from the notification.
		// Recreation and notification taps leave the current playback alone.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its file. A
		// non-expandable one is built directly from the four resource arrays and shown at once.
		if (!Radio172913_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio172913_track_types, R.array.Radio172913_track_files);

			if (playlistExpandable)
			{
				needsRefresh = true;

				// reload immediately while track info is being shown, otherwise accept a playlist up to a day old
				loadPlaylist
				(
				 !showingTrackInfo && !infoPending
						? 86400000L
						: 0L
				);
			}
			else
			{
				// Non-expandable playlists never touch the manager. The list is filled
				// synchronously and refreshList can auto-play straight away if the service is
				// already bound.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio172913/radio_playlist_616155_389039_172913";
				Playlist.PlaylistExpander resBuilder =
					builder.addTracks
					 (
					 	this,
					 	R.array.Radio172913_track_files,
						R.array.Radio172913_track_titles,
						R.array.Radio172913_track_descriptions,
						R.array.Radio172913_track_types
					 );
				resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resBuilder.shuffleMode = currentShuffleMode();
				resBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resBuilder.id = getClass().getName();
				playlist = resBuilder.build();
				refreshList();
			}
  	}
  	else
  	{
  		// The manager is already loading or expanding, and its broadcast will deliver the
  		// playlist. Only the refresh flags are computed on a fresh start, and progress is shown
  		// when an expansion is running.
  		if (savedInstanceState == null)
  		 needsRefresh = playlistExpandable =
  		 Playlist.isExpandable(this, R.array.Radio172913_track_types, R.array.Radio172913_track_files);

  		if (Radio172913_PlaylistManager.isExpanding(this))
  		 showRefreshProgress();
  	}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the text colour from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Ids for the managed dialogs: the finished info dialog, and the progress dialog shown while
	 * the lookup runs.
	 */
	private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String
		SHOWING_TRACK_INFO_BUNDLE = "ShowingTrackInfo",
		GETTING_TRACK_INFO_BUNDLE = "GettingTrackInfo",
		LAST_BAD_HTML_BUNDLE = "LastBad7Html",
		TRACK_INFO_TITLE_BUNDLE = "TrackInfoTitle",
		TRACK_INFO_ALBUM_BUNDLE = "TrackInfoAlbum",
		TRACK_INFO_ARTIST_BUNDLE = "TrackInfoArtist",
		TRACK_INFO_YEAR_BUNDLE = "TrackInfoYear",
		TRACK_INFO_SHOUTCAST_BUNDLE = "TrackInfoShoutcast",
		TRACK_INFO_DESCRIPTION_BUNDLE = "TrackInfoDescription",
		TRACK_INFO_SCROLL_Y_BUNDLE = "TrackInfoScrollY",
		START_PROGRESS_BUNDLE = "StartProgressWhenActionReady",
		REFRESH_ACTION_BUNDLE = "NeedRefreshAction",
		IS_EXPANDABLE_BUNDLE = "PlaylistIsExpandable",
		STATUS_TEXT_BUNDLE = "StatusText";

	private static final String
		AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Share is pinned to the toolbar when visible. The refresh item is kept only when a refresh
	 * can be needed, and a progress request made before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menuArg)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menuArg);

		if (shareVisible)
		{
			MenuItem shareItem = menuArg.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menuArg.removeItem(R.id.share);
		}


		if (needsRefresh)
		{
			refreshItem = menuArg.findItem(R.id.refresh);

			if (refreshVisible)
			 showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menuArg.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menuArg, false);
	}

 	/**
 	 * Called from a lookup listener, or with null after an asset read failure. The task and
 	 * pending track are cleared at once, and the dialog swap is posted to the handler created with
 	 * the activity, so it runs on that handler's thread.
 	 */
 	void showTrackInfo(AudioItem trackItem, TrackInfo2 info)
 	{
		trackInfoTask = null;
 		pendingTrack = null;

    if (handler != null)
		{
      final AudioItem item = trackItem;
      final TrackInfo2 meta = info;

      handler.post
   		 (
      	new Runnable()
      		{
	      		@Override
	      		public void run()
	      		{
			      	removeDialog(DIALOG_GETTING_TRACK_INFO);
	 					populateTrackInfo(item, meta);

	 					trackInfoScrollY = 0;
	 					showingTrackInfo = true;
	 					showDialog(DIALOG_TRACK_INFO);
						isNewHtml(item.uri);
		      	}
	      	}
		    );
    }
	}

  /**
   * The info dialog inflates a view that is kept in trackInfoView so onPrepareDialog can fill it.
   * OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the running
   * lookup and removes that dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
  	Dialog dlg = null;

  	switch (id)
  	{
    	case DIALOG_TRACK_INFO:
    	{
    		trackInfoView =
    		 LayoutInflater
    		 	.from(this)
	    		 	.inflate
	    		 		(
	    		 		 R.layout.audio_track_info, null
	    		 		);

		  	AlertDialog.Builder builder =
			  	new AlertDialog.Builder(this)
			  		.setTitle(R.string.track_info_dialog_title)
			  		.setView(trackInfoView)
			    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			        {
			         @Override
			         public void onClick(DialogInterface dialog, int id)
			         {
			         	showingTrackInfo = false;
			         }

			        }
			      )
		    	.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		         @Override
		         public void onCancel(DialogInterface dialog)
		         {
		         	showingTrackInfo = false;
		         }

		        }
		      );
		    dlg = builder.create();
	  		break;
			}

    	case DIALOG_GETTING_TRACK_INFO:
    	{
     	ProgressDialog pdlg = new ProgressDialog(this);
     	pdlg.setMessage(getString(R.string.getting_track_info));
     	pdlg.setIndeterminate(true);
     	pdlg.setOnCancelListener
     	(
     	  new DialogInterface.OnCancelListener()
     	  	{
     	  		@Override
     	  		public void onCancel(DialogInterface dialog)
     	  		{
     	  			if (trackInfoTask != null)
     	  			{
		        		trackInfoTask.cancel(true);
					 			trackInfoTask = null;
		       		pendingTrack = null;
		 					removeDialog(DIALOG_GETTING_TRACK_INFO);
     	  			}
     	  		}
     	  	}
     	);

     	dlg = pdlg;
     	break;
    }

    default:
    	dlg = super.onCreateDialog(id);
  	}

    return dlg;
  }

  /**
   * Fills the info dialog on every show. Each of the artist, album, year, shoutcast and
   * description sections is hidden when its text is null or empty, and the title falls back to a
   * "no title" string.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
  	super.onPrepareDialog(id, dialog);

  	switch (id)
  	{
    	case DIALOG_TRACK_INFO:
    	{
    		// Returns early when the dialog is not marked as showing, leaving the previous
    		// contents in place.
    		if (!showingTrackInfo || trackInfoView == null)
    		 return;

    		TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

    		if (title != null)
    			title.setText
    				(
    				 trackInfoTitle == null || trackInfoTitle.length() == 0
	    				 ? getString(R.string.track_has_no_title)
	    				 : trackInfoTitle
	    			);

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
    		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

    		if (trackInfoArtist == null || trackInfoArtist.length() == 0)
    		{
    			if (artistHeading != null)
    			 artistHeading.setVisibility(View.GONE);
    			if (artistLine != null)
    			 artistLine.setVisibility(View.GONE);
    			if (artistText != null)
    			 artistText.setVisibility(View.GONE);
      	}
      	else
    		{
    			if (artistHeading != null)
    			 artistHeading.setVisibility(View.VISIBLE);
    			if (artistLine != null)
    			 artistLine.setVisibility(View.VISIBLE);

    			if (artistText != null)
    			{
    				artistText.setText(trackInfoArtist);
    				artistText.setVisibility(View.VISIBLE);
    			}
    		}

    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    		View albumLine = trackInfoView.findViewById(R.id.album_line);
    		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

    		if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
    		{
    			if (albumHeading != null)
    			 albumHeading.setVisibility(View.GONE);
    			if (albumLine != null)
    			 albumLine.setVisibility(View.GONE);
    			if (albumText != null)
    			 albumText.setVisibility(View.GONE);
    		}
    		else
    		{
    			if (albumHeading != null)
    			 albumHeading.setVisibility(View.VISIBLE);
    			if (albumLine != null)
    			 albumLine.setVisibility(View.VISIBLE);
    			if (albumText != null)
    			{
    				albumText.setText(trackInfoAlbum);
    				albumText.setVisibility(View.VISIBLE);
    			}
    		}

    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    		View yearLine = trackInfoView.findViewById(R.id.year_line);
    		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

    		if (trackInfoYear == null || trackInfoYear.length() == 0)
    		{
    			if (yearHeading != null)
    			 yearHeading.setVisibility(View.GONE);
    			if (yearLine != null)
    			 yearLine.setVisibility(View.GONE);
    			if (yearText != null)
    			 yearText.setVisibility(View.GONE);
    		}
    		else
    		{
    			if (yearHeading != null)
    			 yearHeading.setVisibility(View.VISIBLE);
    			if (yearLine != null)
    			 yearLine.setVisibility(View.VISIBLE);
    			if (yearText != null)
    			{
    				yearText.setText(trackInfoYear);
    				yearText.setVisibility(View.VISIBLE);
    			}
    		}

    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

    		if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
    		{
    			if (shoutcastHeading != null)
    			 shoutcastHeading.setVisibility(View.GONE);
    			if (shoutcastLine != null)
    			 shoutcastLine.setVisibility(View.GONE);
    			if (shoutcastText != null)
    			 shoutcastText.setVisibility(View.GONE);
    		}
    		else
    		{
    			if (shoutcastHeading != null)
    			 shoutcastHeading.setVisibility(View.VISIBLE);
    			if (shoutcastLine != null)
    			 shoutcastLine.setVisibility(View.VISIBLE);
    			if (shoutcastText != null)
    			{
    				shoutcastText.setText(trackInfoShoutcast);
    				shoutcastText.setVisibility(View.VISIBLE);
    			}
    		}

    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

    		if (trackInfoDescription == null || trackInfoDescription.length() == 0)
    		{
    			if (descriptionHeading != null)
    			 descriptionHeading.setVisibility(View.GONE);
    			if (descriptionLine != null)
    			 descriptionLine.setVisibility(View.GONE);
    			if (descriptionText != null)
    			 descriptionText.setVisibility(View.GONE);
    		}
    		else
    		{
    			if (descriptionHeading != null)
    			 descriptionHeading.setVisibility(View.VISIBLE);
    			if (descriptionLine != null)
    			 descriptionLine.setVisibility(View.VISIBLE);
    			if (descriptionText != null)
    			{
    				descriptionText.setText(trackInfoDescription);
    				descriptionText.setVisibility(View.VISIBLE);

    				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				  	if (scrollView != null)
				    {
						  // The scroll is posted so it runs after the dialog has been laid out;
						  // scrolling earlier would have no content height to move within.
						  scrollView.post
						  (
							 new Runnable()
							 {
							 	@Override
							 	public void run()
							 	{
							  	scrollView.scrollTo(0, trackInfoScrollY);
						  	}
					  	}
					  );
				    }
    			}
    		}

    		break;
    	}

    	// Starts the lookup that matches the pending track. Live streams use StreamInfoTask unless
    	// the uri is the stream that last gave nothing. Assets use AssetInfoTask on an asset file
    	// descriptor, and anything else uses StreamMetadataTask on the uri.
    	case DIALOG_GETTING_TRACK_INFO:
    	{
    		final AudioItem track = pendingTrack;

    		if (track != null)
    		{
     	  	if (track.type.isLiveStream())
     	  	{
     	  		String ytPath = track.uri;
						if (!isNewHtml(ytPath))
						{
	            // A stream known to return nothing gets an empty info object immediately instead
	            // of a network query.
	            showTrackInfo(track, TrackInfo2.empty());
	            break;
	          }

						pendingTrack = track;
	     			TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
	     			{
	     				@Override
	     				public void onTrackInfo(TrackInfo2 info)
	     				{
	     					// remember streams that gave no info so they are not queried again
	     					if (info == null)
	     					 lastBadHtml = track.uri;
	     					showTrackInfo(track, info);
	     				}
	     			};

	     			StreamInfoTask streamTask = new StreamInfoTask(streamListener);
	     			trackInfoTask = streamTask;
		     		streamTask.execute(new String[] { ytPath });
		     		break;
    	  	}

	     		pendingTrack = track;
	     		TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
	     		{
	     			@Override
	     			public void onTrackInfo(TrackInfo2 info)
	     			{
	     				showTrackInfo(track, info);
	     			}
	     		};

					if (track.isAsset())
					{
		     		AssetInfoTask assetTask = new AssetInfoTask(fileListener);
		     		trackInfoTask = assetTask;
		     		try
		     		{
		     			String localPath = track.uri;
		     			String resourceFolder = playlist != null ? playlist.folder : null;
		     			// Asset uris are relative to the playlist's folder when it has one. For
		     			// example, folder "a" and uri "b.mp3" open "a/b.mp3".
		     			if (resourceFolder != null && !"".equals(resourceFolder))
		     			 localPath = resourceFolder + "/" + localPath;

		     			assetTask.execute
		     			(
		     				new AssetFileDescriptor[] { getAssets().openFd(localPath) }
		     			);
		     		}
		     		catch (IOException e)
		     		{
		     			e.printStackTrace();
	     				trackInfoTask = null;
				     	pendingTrack = null;
	            if (handler != null)
	             handler.post
	             (
	             	new Runnable()
	             	{
	             		@Override
	             		public void run()
	             		{
	             			showTrackInfo(track, null);
	             		}
	             	}
	             );
		     		}

						break;
					}

	     		StreamMetadataTask metadataTask = new StreamMetadataTask(fileListener);
	     		trackInfoTask = metadataTask;
		     	metadataTask.execute(new String[] { track.uri });
		     	break;
      	}

	      // No pending track means nothing to look up. The removal is posted so it happens after
	      // the dialog finishes preparing.
	      if (handler != null)
	      {
	      	handler.post
	      	(
	      		new Runnable()
	      		{
	      			@Override
	      			public void run()
	      			{
	      				removeDialog(DIALOG_GETTING_TRACK_INFO);
	      			}
	      		}
	      	);
      	}
      	break;
   		}
  	}
  }

  /**
   * Without data, or with the shared empty instance, only the item title is used and the shoutcast
   * section stays empty. Otherwise the song title follows after a blank line: "Station" and "Tune"
   * give "Station", two line separators, "Tune". A five-line block then lists status, listeners,
   * peak, maximum and bitrate.
   */
  private void populateTrackInfo(AudioItem trackItem, TrackInfo2 trackData)
  {
  	if (trackData == null || trackData == TrackInfo2.empty())
  	{
  		trackInfoTitle = trackItem.title;
  		trackInfoShoutcast = "";
  	}
  	else
  	{
			String sep = System.getProperty("line.separator");

			trackInfoTitle = trackData.getSongTitle().length() > 0
				? trackItem.title + sep + sep + trackData.getSongTitle()
				: trackItem.title;

	  	trackInfoShoutcast =
				getString(trackData.status != 0
						? R.string.metadata_status_online
						: R.string.metadata_status_offline
					)
				+ sep
				+ getString(R.string.metadata_current_listeners,
						   trackData.currentListeners, trackData.uniqueListeners
					  )
				+ sep
				+ getString(R.string.metadata_peak_listeners,
						  trackData.peakListeners
					  )
				+ sep
				+ getString(R.string.metadata_max_listeners,
						  trackData.maxListeners
					  )
				+ sep
				+ getString(R.string.metadata_bitrate,
						   trackData.bitrate
					  );
  	}

  	// These are always blank here, so onPrepareDialog hides the artist, album and year sections.
  	trackInfoArtist = "";
  	trackInfoAlbum = "";
  	trackInfoYear = "";
  	trackInfoDescription = trackItem.description;
  }

	/**
	 * Moves the playlist cursor first, then reads the item back through the adapter, so
	 * recyclerView must already hold an adapter for anything to play. The service gets this
	 * playlist and a PLAY intent with the index. If it is not yet bound, the same intent is used
	 * to bind.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

	  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem trackItem = adapter != null
			? adapter.getItem(trackIndex)
			: null;

		if (trackItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent =
      		new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", trackIndex);

				startService(intent);
				// Clearing the cached title view lets updateNowPlaying write the new track's
				// title.
				titleView = null;
				if (!serviceBound)
	 			{
		      serviceStarting = true;
		      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		    }
		    else
		     updateNowPlaying();
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Play starts the service at the playlist's current index, or 0 without a playlist. Prev and
	 * next go to the service only while it is playing this playlist; otherwise they move the local
	 * cursor and redraw. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
	  if (v == null)
	  	return;

	  Intent intent = null;
	  int id = v.getId();

	 	if (id == R.id.play)
	 	{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

      	intent =
      		new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		  	intent.putExtra
        (
         "com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
         playlist != null ? playlist.getCurrentIndex() : 0
        );
		  	intent.putExtra
        (
         "com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3
        );
        startService(intent);
				eventName();
				getActivityTitleForAnalytics();
      }
	  }
	 	else
	 	if (id == R.id.pause)
	 	{
			if (audioService != null)
			{
      	intent =
      		new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
	 	else
	 	if (id == R.id.stop)
	 	{
			if (audioService != null)
			{
		  	intent =
      		new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      	startService(intent);
      }
    }
		else
	  if (id == R.id.prev)
	  {
	  	if (isPlayingThisPlaylist())
	  	{
        intent =
      		new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
	    }
	  	else
	  	if (playlist != null)
	  	{
	  		playlist.previous();
	    	RecyclerView.Adapter musicAdapter = recyclerView.getAdapter();
	  		if (musicAdapter != null)
	  			musicAdapter.notifyDataSetChanged();
	  	}
	  	else
	  	{
  	  	int errorId = R.string.error_no_playlist;
	      Toast.makeText(this,errorId,Toast.LENGTH_LONG).show();
	  	}
    }
		else
	  if (id == R.id.next)
	  {
	  	if (isPlayingThisPlaylist())
	  	{
        intent =
      		new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
	    }
	  	else
	  	if (playlist != null)
	  	{
	  		playlist.advance(Playlist.AdvanceMode.MANUAL);
	    	RecyclerView.Adapter musicAdapter = recyclerView.getAdapter();
	  		if (musicAdapter != null)
	  			musicAdapter.notifyDataSetChanged();
	  	}
	  	else
	  	{
  	  	int errorId = R.string.error_no_playlist;
	      Toast.makeText(this,errorId,Toast.LENGTH_LONG).show();
	  	}
    }
		else
	  if (id == R.id.indicator_shuffle)
	  {
	  	Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
			 setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	  }
		else
	  if (id == R.id.indicator_repeat)
	  {
	  	Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

	  	switch (repeatMode)
	  	{
	 			case OFF:
	      {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
        }
        case ONE_TRACK:
	      {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
        }
        case ALL_TRACKS:
	      {
	    		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
        }
        default:
        	break;
      }
	  }
	}

  /**
   * Handles player broadcasts only while the service is playing this playlist, so events from
   * another playlist never touch this screen. After a state change the list is redrawn so row
   * indicators follow the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
	{
    @Override
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
      	return;

      if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action))
      {
				String stateString = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
				intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",0);
				// valueOf throws when the state extra is missing or not a known constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

	  		switch (state)
	  		{
	    		case Preparing:
	    		{
	    			if (audioService != null)
	        		setTitleText(audioService.getNowPlayingText());
		  			updatePlayButtons(true);
		    		stopBlink();
	        	if (seekBar != null)
						 seekBar.setProgress(0);
						setTimeText("0:00");
		  			break;
		  		}
	    		case Stopped:
	    		{
	        	resetProgress();
	  				updatePlayButtons(false);
	  				stopBlink();
	        	// On stop the title is cleared unless it already shows the "no track" text.
	        	if (statusText != null
	        	 	&& !statusText.equals
	        	 		(
	           	 	 getString(R.string.no_track)
	        	 		)
	        	 )
	        	{
							setTitleText("");
	        	}
		  			break;
		  	  }
	    		case Playing:
	    		{
	        	updateNowPlaying();
		  			updatePlayButtons(true);
		    		stopBlink();
		  			break;
		  		}
	    		case Paused:
	    		{
		  			updatePlayButtons(false);
						startBlink();
		  			break;
		  		}
	    		default:
	    			break;
				}

        RecyclerView.Adapter musicAdapter = recyclerView.getAdapter();
        if (musicAdapter != null)
        {
	      	musicAdapter.notifyDataSetChanged();
				}
      }
      else
      if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
      {
	      if (seekBar != null)
	      {
	        int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION",0);
      	  seekBar.setProgress(position);
	        String timeString = TimeFormatter.format(position);
	      	setTimeText(timeString);
	      }
	      else
	      {
          int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION",0);
	        String timeString = TimeFormatter.format(position);
	        setTimeText(timeString);
	      }
      }
      else
      if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      	String nowPlayingText =
      	 intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
      	// An empty now-playing text becomes "no track". While the player is stopped, any other
      	// status text makes the title blank, so a stale track name does not linger after stopping.
      	if (nowPlayingText == null || nowPlayingText.length() == 0)
      	 nowPlayingText = getString(R.string.no_track);
        else
        if (audioService != null
        	&& audioService.getState()
        				 == AudioService.PlayerState.Stopped
          && statusText != null
          && !statusText.equals
          		(
            	 getString(R.string.no_track)
         		))
        {
					nowPlayingText = "";
        }
				setTitleText(nowPlayingText);
      }
      else
      if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else
      if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
      {
      	String errorMessage =
      	 intent
      	 	.getStringExtra
      	 		(
      	 		 "com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE"
      	 		);
      	if (errorMessage != null)
       	setTitleText(errorMessage);
      }
    }
  }

	/**
	 * Negative positions come from rows without a valid adapter position and are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id encodes the row, which onContextItemSelected decodes. The ringtone
	 * entry also requires telephony.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position)
	{
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem trackItem = playlist.getItem(position);

      if (trackItem != null)
      {
        menu.setHeaderTitle(trackItem.title);
        menu.add
					(
					 6, position, 0, R.string.audio_context_menu_track_info
					);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony())
      {
				menu.add
					(
					 1, position, 0, R.string.audio_context_menu_ringtone
					);
			}
      if (notificationAllowed)
      {
				menu.add
					(
					 2, position, 0, R.string.audio_context_menu_notification_sound
					);
			}
      if (alarmAllowed)
      {
				menu.add
					(
					 3, position, 0, R.string.audio_context_menu_alarm_sound
					);
			}
      if (shareAllowed)
      {
				menu.add
					(
					 4, position, 0, R.string.audio_context_menu_share
					);
			}
    }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	  @Override
	  public void onReceive (Context context, Intent intent)
	  {
	    String action = intent.getAction();

	    if (!"com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action))
	    {
	      "com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action);
	    }
	  }
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
    int resId;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
      	break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
      	break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
      	break;
      default:
      	throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    }

    return getString(resId);
	}

	/**
	 * Before API 23 no runtime write-settings permission exists, so it always counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	  	return Settings.System.canWrite(this);
	  else
    	return true;
	}

  /**
   * Applies results from the playlist manager. A loaded or expanded playlist replaces the current
   * one with repeat OFF and the saved shuffle mode, is synced with the service, and redraws the
   * list. A failed load falls back to expanding from resources, and an expansion error hides the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
	{

	  @Override
	  public void onReceive (Context context, Intent intent)
	  {
	    String action = intent.getAction();

	    if
	    (
	      "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
	    )
	    {
	 		  // Computed before the playlist is replaced, so it compares the service against the
	 		  // old playlist. When the service had none, or had the old one, it is given the new
	 		  // one below.
	 		  boolean serviceMatchesPlaylist =
	 				audioService != null
	 					&& (
	 								audioService.getPlaylist() == null
	 								|| audioService.getPlaylist()
	 							      .matches(playlist)
	 						 );
	 			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	 			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio172913_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
		 			playlist = newPlaylist;
		 			playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	 				syncPlaylist(playlist);

				  refreshList();
				  // A loaded playlist is written back straight away. An expanded one is not,
				  // because expandPlaylist already asks the manager to save after expanding.
				  savePlaylist();

		 			if (serviceMatchesPlaylist)
		 			{
		 				audioService.setPlaylist(playlist);
		 				audioService.playerType = 3;
		 			}

	        updateNowPlaying();

					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused)
					 startBlink();
				}
	    }
	    else
	    if
	    (
	      "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		  {
	     	expandPlaylist();
		  }
	    else
	    if
	    (
	      "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)
	    )
	    {
	 		  boolean serviceMatchesPlaylist =
	 				audioService != null
	 					&& (
	 								audioService.getPlaylist() == null
	 								|| audioService.getPlaylist()
	 							      .matches(playlist)
	 						 );
	 			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	 			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio172913_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
		 			playlist = newPlaylist;
		 			playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	 				syncPlaylist(playlist);

				  refreshList();

		 			if (serviceMatchesPlaylist)
		 			{
		 				audioService.setPlaylist(playlist);
		 				audioService.playerType = 3;
		 			}
				}

	      hideRefreshProgress();
	    }
	    else
	    if
	    (
	      "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	    )
	    {
	    }
	    else
	    if
	    (
	      "com.renmelin.muzicadepetrecere2018.Radio172913.PlaylistManager.broadcast.ERROR".equals(action)
	    )
	    {
      	String statusValue =
      	 intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");

				if (statusValue != null)
        {
      		// valueOf throws if the status string is not a PlaylistStatus constant.
      		PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status)
					{
  					case ERROR_LOADING:
	    			case ERROR_SAVING:
	    			break;

	    			case ERROR_EXPANDING:
  					{
      				hideRefreshProgress();
	  					break;
		  			}

		  			default:
		  				break;
					}
        }
	    }
	  }
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files actually on disk. The activity field must be set before execute. The task returns
	 * whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio172913 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null
				&& activity.cacheService != null)
			{
				boolean cachingAllowed = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
      		// When another playlist is playing, the empty item stands in as the current one, so no
      		// row of this playlist counts as current.
      		boolean playingThisPlaylist =
      			activity.playlist.matches(activity.audioService.getPlaylist());
      		AudioItem currentItem =
      			playingThisPlaylist
      			 ? activity.audioService.getCurrentItem()
      			 : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

	  					if (activity.cacheService.isAvailable(itemUri))
	  					{
								CacheItem cacheInfo = activity.cacheService.getItem(itemUri);

		  					// verify cached flags against existence of files in the cache
		  					if (cacheInfo.cached)
		  					{
		              // A record marked cached whose file is missing, or whose caching is turned
		              // off, loses the cached flag.
		              boolean exists =
		               cachingAllowed && activity.isCachedFile(cacheInfo.fileName);
									if (!exists)
									{
		              	activity.cacheService.setCachedFlag(itemUri, false);
		              	changed = true;
									}
		  					}
		  					else
		  					if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
		  					{
		              // A DOWNLOADED record not yet flagged is flagged when its file exists and
		              // otherwise reset to NONE.
		              boolean exists =
		               cachingAllowed && activity.isCachedFile(cacheInfo.fileName);
									if (exists)
		     					 activity.cacheService.setCachedFlag(itemUri, true);
									else
    			         activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
		  						changed = true;
  							}

		  					CacheItem.CacheState state = cacheInfo.state;

								// Queued items start downloading only when auto-download is on and
								// the item is downloadable and not a live stream. Rows left in a
								// PLAYING or STREAMING state that are not the current track are
								// marked STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
	                   activity.cacheService.download(item.uri);
								}
								else
								if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrentItem))
								{
             			activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
		  	  				changed = true;
		            }
							}

		  	  		// The current item's record is updated to what the service is doing: STREAMING
		  	  		// or PLAYING while playing, PAUSED while paused.
		  	  		if (playingThisPlaylist && isCurrentItem)
		  	  		{
			          if (activity.audioService.isPlaying())
			          {
				          CacheItem.CacheState playState =
						       (activity.audioService.isStreaming()
				  				 	? CacheItem.CacheState.STREAMING
				  					: CacheItem.CacheState.PLAYING);

					    		activity.cacheService.setStatus(itemUri, playState);
					  		  changed = true;
		            }
			          else
			          if (activity.audioService.isPaused())
			          {
						    	activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
						  	  changed = true;
                }
		          }
						}
					}
				}
				else
				{
					// With no player service, only the cached-flag and DOWNLOADED-state checks
					// run. Rows already consistent are skipped with continue, and every other
					// available row counts as changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String itemUri = item.uri;

							if (activity.cacheService.isAvailable(itemUri))
							{
								CacheItem cacheInfo = activity.cacheService.getItem(itemUri);

				  			if (cacheInfo.cached)
				  			{
		              if (cachingAllowed && activity.isCachedFile(cacheInfo.fileName))
		              	continue;

		  						activity.cacheService.setCachedFlag(itemUri, false);
								}
								else
								{
									if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
										continue;

		              boolean exists =
		               cachingAllowed && activity.isCachedFile(cacheInfo.fileName);
								  if (exists)
				   					activity.cacheService.setCachedFlag(itemUri, true);
								  else
    							 activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
		  				 	}

								changed = true;
							}
						}
					}
				}
			}
			else
			if (activity.playlist != null)
			{
			 AudioCacheService cache = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// Results from a cancelled task are discarded, so a pass that stopped partway never
			// triggers a redraw.
			if (!isCancelled() && changed && activity.recyclerView != null)
  		{
				RecyclerView.Adapter musicAdapter = activity.recyclerView.getAdapter();

		    if (musicAdapter != null)
		    {
		    	musicAdapter.notifyDataSetChanged();
				}
	  	}
		}
	}

  /**
   * Returns true only when a cache service is bound, the name is non-empty and the file at the
   * cache service's path exists. The for loop runs once and exists only so break can leave early.
   */
  private boolean isCachedFile(String filename)
  {
  	boolean exists = false;
  	if (cacheService != null)
    for (;;) {
      if (filename == null || filename.length() <= 0)
      	break;

      File file = new File(cacheService.getFilePath(filename));

			exists = file.exists();

      break;
    }

    return exists;
  }

	/**
	 * A swatch of -1 means none was found, and the control-bar background is left as it is.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int innerSwatch)
	{
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			 layout.setBackgroundColor(swatchColor);
		}
		applyToolbarColors(innerSwatch);
	}

	/**
	 * Picks baseColor from the given swatch, or for -1 from the toolbar theme's text colour, then
	 * tints the control icons and texts with it. SRC_IN keeps each icon's shape while replacing
	 * its colour.
	 */
	private void applyToolbarColors(int innerSwatch)
	{
		if (innerSwatch == -1)
		{
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				innerSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				baseColor = innerSwatch;
			}
		}
		else
		{
			baseColor = innerSwatch;
		}

		tintColor = baseColor;
		// tintColor is the theme accent colour when the toolbar theme attribute resolves, and
		// baseColor otherwise.
		int setting = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (setting != 0)
	   tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, setting), baseColor);

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
      playButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
      pauseButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
      titleText.setTextColor(baseColor);

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
      timeText.setTextColor(baseColor);

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
      stopButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
