/*
 * Shows one radio playlist in a RecyclerView, hands playback to a bound AudioService, and mirrors
 * that service's state through local broadcasts. The playlist is either built directly from
 * resource arrays or, when expandable, loaded, expanded and saved by the
 * Radio172898_PlaylistManager service, whose broadcasts install it here. onCreate builds or
 * requests the list, onStart binds the service and registers the receivers, onServiceConnected
 * reconciles the service's playlist with the local one, and onStop saves, unbinds and unregisters.
 * Context-menu actions cover track info dialogs filled by background tasks, sharing, cache
 * downloads and setting a sound; that last one chains a write-settings check, then a storage
 * permission check, with the pending request kept in fields between the steps.
 */
package com.renmelin.muzicadepetrecere2018;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Activity for the Radio172898 station list. It acts as its own click, item-click and context-menu
 * listener for the play controls and the PlaylistAdapter rows.
 */
public class Radio172898 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Title reported to analytics, read from the activity's string resource.
	 */
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio172898_activity_title);
	}

	/**
	 * Fixed activity type label reported to analytics.
	 */
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Runs the base delayed ad load, then fills contentAdLayout. onCreate also loads an ad into
	 * the same layout.
	 */
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	protected boolean getHandleCustomWindowColor() { return false; }
	protected boolean isToolbarEnabled() { return true; }
	protected boolean isDetailActivity() { return false; }
	/**
	 * Reachability is delegated to the shared static ParentChecker, using the key "material".
	 */
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Parent class names come from an array resource rather than from code.
	 */
	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means unresolved. onCreate replaces it with the StationNames default id, and that id
	 * gives the station name used as fallback share text.
	 */
	int themeId = -1;
	private static boolean defaultEnabled = true;
	/**
	 * Primary colour from the toolbar swatch, applied as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * True while the track info dialog (id 2) is meant to be on screen. It is cleared by that
	 * dialog's OK or cancel and kept across recreation through the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * Track info text written by showTrackInfo and read by onPrepareDialog when it fills dialog 2.
	 * All six are saved and restored with the instance state.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is in progress, and it is saved so
	 * a recreated activity knows one was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background task fetching track info. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of the track info dialog. It is captured on save and restored after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Uri of the last live stream whose info fetch returned null. isNewHtml refuses to fetch it
	 * again, so that stream then gets empty info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * Text last put in the track title view. It is saved and restored, and compared with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * True when the playlist comes through the playlist manager service (load, expand, save)
	 * rather than being built in place.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;
	/**
	 * Track index requested by the launching intent. -1 means none, and it is reset to -1 once an
	 * auto-play attempt has been made.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set only for a fresh launch not opened from a notification. Track 0 then plays at most once,
	 * in setupList or onServiceConnected, whichever has both playlist and service first.
	 */
	private boolean autoPlayFirst;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action of the options menu. It is null until the menu exists or when the refresh
	 * item was removed, and startRefreshSpinner uses that null to defer the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a spinner request made before the menu existed. needRefresh
	 * decides whether the refresh item stays in the menu.
	 */
	private boolean progressWhenReady, needRefresh;

	/**
	 * Pending sound request: the code (1 to 3) chooses ringtone, notification or alarm, and the
	 * mode carries the playlist position. -1 in both means nothing is pending. They survive the
	 * trip to the system settings screen and the permission dialog.
	 */
	private int permissionRequestCode = -1, permissionRequestMode = -1;

	/**
	 * Layout inflated by the base activity's setup.
	 */
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the radio controls, wires the buttons and list, restores dialog and status state,
	 * then obtains a playlist: it builds one in place when the arrays are not expandable, or asks
	 * the manager to load one otherwise.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers all three receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio172898_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub under music_controls is swapped to the radio control layout before
			// inflation.
			stub.setLayoutResource(R.layout.radio_controls);
			View inflated = null;

			// With -1 (View.NO_ID) as the inflated id, the inflated root keeps whatever id its own
			// layout gives it.
			stub.setInflatedId(-1);
			inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are looked up only if not yet cached; updatePlayPauseButtons repeats the
		// same lazy lookup for play and pause.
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

		// The list view must exist in audio_main; the calls below dereference it without a check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the saved state held an in-progress track info fetch.
		boolean showTrackInfo = false;
		if (themeId == -1)
			themeId = StationNames.getDefaultId(this);

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The lastBadHtml value is restored under the same key that onSaveInstanceState
			// writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending fetch item is restored so the playlist reload below can be requested with
			// a zero max age.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showTrackInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text back into the title view and into statusText.
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launching intent carries no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

        // For a launcher start this is true. A rotation has saved state, and a notification tap
        // sets fromNotification, so either makes it false and nothing auto-plays on its own.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

		// Only when the manager is idle does this activity decide how to obtain the playlist;
		// otherwise an ongoing load will broadcast its result.
		if (!Radio172898_PlaylistManager.isLoading(this))
		{
			// Whether the track types and files describe an expandable playlist, which decides
			// between asking the manager and building the list here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio172898_track_types, R.array.Radio172898_track_files);

			if (playlistExpandable)
			{
				// An expandable playlist can be refreshed, so the refresh menu item is kept.
				needRefresh = true;

				long maxAgeMillisecs = 86400000; // 24 hours
				// While the track info dialog is showing or being fetched, the load is requested
				// with a maximum age of zero instead of a day.
				if (showingTrackInfo || showTrackInfo)
					maxAgeMillisecs = 0;

				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays, under the same name and id that expandPlaylist uses, so setupList can
				// run at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio172898/radio_playlist_616155_389039_172898";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio172898_track_files, R.array.Radio172898_track_titles, R.array.Radio172898_track_descriptions, R.array.Radio172898_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle comes from saved preferences; repeat always starts OFF.
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();

				setupList();
			}
		}
		else
		{
			// The manager is already busy. A fresh start recomputes the flags, while a recreation
			// keeps the values restored above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio172898_track_types, R.array.Radio172898_track_files);
				needRefresh = playlistExpandable;
			}

			// If the manager is expanding, the spinner is requested; with no menu yet, it starts
			// later in onCreateOptionsMenu.
			if (Radio172898_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means no swatch colour, so the colours come from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the upcoming recreation as a configuration change; onPause sets the flag back to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the radio menu, promotes or removes the share item, and keeps the refresh item only
	 * when needRefresh is set.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, share is always shown as an action with the share icon.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);
		}

		// The refresh item is cached here. A spinner request made before the menu existed
		// (progressWhenReady) is started now that the item is available.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands off to the base overload with the already-inflated menu and false as its third
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles shuffle, repeat, refresh, share, stop and go-to-current entries. The shuffle cases
	 * apply the mode but leave handled false, so the item still reaches the superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes count as handled only when a playlist exists; otherwise the item
				// goes to the superclass.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// The list position and player state are stored before the expand request starts the
			// spinner.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Share text priority: the service's now-playing text (skipped if it equals no_track)
			// followed by the remote item's uri; otherwise the playlist's current track via
			// describeTrack; otherwise "listening to" with the station name.
			case R.id.share:
				String text = "";
				// Only an active service supplies now-playing text; an idle one falls through to
				// the local playlist.
				if (audioService != null && audioService.isActive())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + audioItem.uri;
					}
				}
				else
				{
					// A current index of -1 means no track is selected, so no description is
					// attempted.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						text = describeTrack(audioItem);
					}
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, themeId));

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);

				handled = true;
				break;
			// The stop request goes through startService with the service's own stop action. The
			// item counts as handled even when no service is bound.
			case R.id.stop:
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (handled)
		{
			return true;
		}
		else
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return false;
	}

	/**
	 * Negative positions come from rows without a valid adapter position and are ignored.
	 */
	@Override public void onItemClick(int position)
	{
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry encodes its action in the group id and the track position in the item id;
	 * onContextItemSelected decodes both. Ringtone appears only when enabled and the device has
	 * telephony.
	 */
	@Override public void onTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the track position from the item id and dispatches on the group id: 6 info, 1 to 3
	 * sound types, 4 share, and 11 to 19 playback and cache actions. Unknown groups, and items
	 * with id -1, go to the superclass. A known group that did nothing after its break still
	 * returns true.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 6: // track info
					if (playlist != null)
					{
						AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null)
						{
							trackInfoItem = trackInfo;
							// Dialog 3 is the progress dialog; preparing it starts the fetch for
							// trackInfoItem.
							showDialog(3); // Getting track info etc.
						}
					}
					break;
				case 1: // ringtone
					if (!ringtoneEnabled) break;

					// Lacking write-settings permission, the user is sent to the settings screen
					// first, and onActivityResult resumes with the storage step. With it, the
					// storage step runs directly.
					if (canWriteSettings())
					{
						requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
					break;
				case 2: // notification sound
					if (!notificationEnabled) break;

					if (canWriteSettings())
					{
						requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					break;
				case 3: // alarm sound
					if (!alarmEnabled) break;

					if (canWriteSettings())
					{
						requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					}
					break;
				case 4: // share
					if (!shareEnabled) break;

					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// An empty description falls back to the station name, so the share
							// text is never empty.
							String text = describeTrack(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getName(this, themeId));

					        intent = new Intent(Intent.ACTION_SEND);
					        intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
		                }
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
					break;
				// Groups 14 and 15 both start playback of the chosen row.
				case 14: // play
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: // pause
					// Pause takes effect only when the service is on this playlist and the row is
					// its current track; other rows fall through to the trailing return true.
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(svcIntent);
							return true;
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(svcIntent);
							return true;
						}
					}
					break;
				// Reset releases the player when the row is the service's current track, then
				// zeroes the cached progress. Either way the list is redrawn only if something was
				// reset and an adapter exists.
				case 18: // reset
					if (audioService != null && playlist != null)
					{
						boolean showReset = false;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(position), 0);
							showReset = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
								showReset = true;
							}
						}

						if (showReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Download-then-play: only downloadable, non-live tracks qualify. The play request
				// is wrapped in a PendingIntent that the cache fires after the download.
				case 11: // download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// PendingIntents that differ only in extras would be treated as
								// the same; separate request codes from PendingIdGenerator keep
								// this play intent and the load intent distinct.
								int id = PendingIdGenerator.next();

								Playlist currentPlaylist = playlist;
								String trackTitle = audioItem.title;

								Intent playIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

								if (currentPlaylist != null)
								{
									String playlistId = currentPlaylist.id;
									playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", playlistId);
								}

								String prefix = Radio172898_PlaylistManager.getActionPrefix();
								playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX", prefix);

								if (trackTitle != null && !trackTitle.isEmpty())
									playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", trackTitle);

								// The nested load PendingIntent lets the audio service reload this
								// playlist file before playing, given the manager prefix and
								// playlist id.
								Intent loadIntent = Radio172898_PlaylistManager.createLoadIntent(this, "Radio172898_playlist.json");
								int loadIntentId = PendingIdGenerator.next();
								PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
								playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service downloads directly; otherwise an
									// explicit DOWNLOAD intent carries the uri, the autoplay flag
									// and the play PendingIntent.
									if (cacheService != null)
									{
										cacheService.download(audioItem.uri, false, true, pendingIntent);
									}
									else
									{
										Intent svcIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										svcIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
										svcIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
										svcIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(svcIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					break;
				// Delete goes to the bound cache service when available, or else to an explicit
				// DELETE intent for the track's uri.
				case 19: // delete
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent svcIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
								startService(svcIntent);
							}
							return true;
						}
					}
					break;
				// Plain download with autoplay false; live streams and non-downloadable items are
				// skipped.
				case 12: // download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri);
									return true;
								}
								else
								{
									Intent svcIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									svcIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
									svcIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
									startService(svcIntent);
									return true;
								}
							}
						}
					}
					break;
				// Cancelling requires a bound cache service, since no intent fallback exists for
				// it.
				case 13: // cancel
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

    /**
     * Builds the "listening to" share text. The title is followed by whichever of album, artist
     * and year are present, comma-separated in parentheses. "Song", "Album", "", "1999" gives
     * "Song (Album, 1999)"; with only an artist it gives "Song (Artist)". Detailed items get the
     * uri appended after a space. Without a title, the uri stands alone; with neither, the result
     * is an empty string.
     */
    private String describeTrack(AudioItem item)
	{
		String name = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// add artist and album if present
				if (hasAlbum || hasArtist || hasYear)
				{
					name = title + " (";

					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
							name += ", " + artist;
						if (hasYear)
							name += ", " + year;
					}
					else if (hasArtist)
					{
						name += artist;
						if (hasYear)
							name += ", " + year;
					}
					else if (hasYear)
					{
						name += year;
					}

					name += ")";
				}
				else
				{
					name = title;
				}

				if (item.isRemote())
				{
					if (name.length() > 0)
						name = name + " ";
					name = name + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					name = item.uri;
				}
			}
		}

		// A non-empty name is wrapped in the listening_to format string. Callers test for the
		// empty result and substitute the station name.
		return (name.length() > 0) ? getString(R.string.listening_to, name) : "";
	}

	/**
	 * colorPrimary -1 means the swatch gave no primary colour; the controls background then stays
	 * as it was.
	 */
	@Override protected void onToolbarSwatchReady(int colorPrimary, int swatchBackground)
	{
		if (colorPrimary != -1)
		{
			toolbarColor = colorPrimary;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}

		// The swatch background colour, possibly -1, decides the icon and text colour.
		applyToolbarColor(swatchBackground);
	}

	private int iconColor = -1 * 0x20000001; // not yet defined
	private int iconTint = -1 * 0x20000001; // not yet defined

	/**
	 * Resolves one colour and applies it to the play, pause and stop icons and the title and time
	 * text. SRC_IN keeps each icon's shape (alpha) but fills it with that colour.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1) // no color from swatch
		{
			// Without a swatch colour, the toolbar theme's text colour is used; if the theme
			// attribute is missing, iconColor keeps its previous value.
			int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (attrId != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
			}
		}
		else
		{
			iconColor = color;
		}

		iconTint = iconColor;
		if (true)
		{
			int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (attrId != 0)
			{
				iconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), iconColor);
			}
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(iconColor);

		button = (ImageView) findViewById(R.id.stop);
		if (button != null)
		{
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * These request codes double as selectors for the RingtoneManager type and as permission
	 * request codes; 0 matches none of them.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Records the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package under request 50; cancel, back or any other button clear the pending state.
	 */
	@SuppressLint("NewApi")
	private void requestWriteSettingsPermission(int requestCode, final int requestMode)
	{
		permissionRequestCode = requestCode;
		permissionRequestMode = requestMode;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestMode = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this app's own package uri.
								intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
								startActivityForResult(intent, 50);
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestMode = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestMode = -1;
					}
				});
	}

	/**
	 * Request 50 returns from the write-settings screen. The permission is checked again rather
	 * than relying on resultCode; if granted and a request is pending, the storage step follows,
	 * otherwise the pending state is cleared.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestMode != -1)
					requestStoragePermission(permissionRequestCode, permissionRequestMode);
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestMode = -1;
			}
		}

		// Every result, including 50, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pending request and makes sure storage can be written. If permission is already
	 * granted, the sound is set at once and the pending state cleared. Otherwise a rationale
	 * dialog or a direct system request follows, and onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermission(int requestCode, final int requestMode)
	{
		permissionRequestCode = requestCode;
		permissionRequestMode = requestMode;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field rather than a parameter; it still holds the
									// code stored when this method began.
									ActivityCompat.requestPermissions(Radio172898.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRequestMode = -1;
									break;
								default:
									permissionRequestCode = -1;
									permissionRequestMode = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRequestMode = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Maps the request code to a RingtoneManager type; an unknown code stays 0 and sets
			// nothing.
			int ringtoneType = 0;

			switch (requestCode)
			{
				case PERMISSION_REQUEST_SET_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;
				case PERMISSION_REQUEST_SET_ALARM_SOUND:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;
			}

			if (ringtoneType != 0)
				setRingtoneFromItem(requestMode, ringtoneType);

			permissionRequestCode = -1;
			permissionRequestMode = -1;
		}
	}

	/**
	 * The first grant result decides. The position comes from permissionRequestMode, because the
	 * system callback carries only the request code. Pending state is cleared for every code,
	 * including ones passed to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(permissionRequestMode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(permissionRequestMode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(permissionRequestMode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionRequestMode = -1;
	}

	/**
	 * Sets a playlist track as a system sound through SetRingtoneService. It needs mounted
	 * external storage, a playlist and a valid index. Live streams are refused, and so is a
	 * ringtone on a device without telephony. Each failure shows a toast naming the sound type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

		        if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist's asset folder and the type;
						// its result comes back as RINGTONE_SET or ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name for a sound type. Any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int nameId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	/**
	 * Runs before each display of a managed dialog. For 2 it fills the track info view and hides
	 * each optional section whose text is empty. For 3 it starts the background fetch whose result
	 * later opens dialog 2.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// trackInfoView comes from onCreateDialog; without it, or when the dialog is no longer
			// wanted, the views are left untouched.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv;
				View viewHeading, viewLine;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if (trackTitle != null && trackTitle.length() > 0)
						tv.setText(trackTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				viewHeading = trackInfoView.findViewById(R.id.artist_heading);
				viewLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider and text are shown or hidden together, so an empty artist
				// leaves no gap in the layout.
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				viewHeading = trackInfoView.findViewById(R.id.album_heading);
				viewLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				viewHeading = trackInfoView.findViewById(R.id.year_heading);
				viewLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				viewHeading = trackInfoView.findViewById(R.id.description_heading);
				viewLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);

						// post defers the scroll until the scroll view has laid out the new
						// description, so the restored offset has content to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Fetches info for the requested item. For a live stream: a uri other than lastBadHtml
			// starts a StreamInfoTask, and lastBadHtml itself gets empty info at once. Other items
			// use an AssetInfoTask for bundled assets and a StreamMetadataTask otherwise.
			final AudioItem trackInfo = trackInfoItem;
			if (trackInfo != null)
			{
				if (trackInfo.type.isLiveStream())
				{
					if (isNewHtml(trackInfo.uri))
					{
						trackInfoItem = trackInfo;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							public void onTrackInfo(final TrackInfo2 info) // called by thread
							{
								showTrackInfo(trackInfo, info);
							}

							public String getTitlesPrefix() { return ""; }
							public String getTitlesSuffix() { return ""; }
						};
						trackInfoTask = new StreamInfoTask(listener);
						trackInfoTask.execute(trackInfo.uri);
					}
					else
					{
						showTrackInfo(trackInfo, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = trackInfo;
					final AudioItem info2 = trackInfo;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						public void onTrackInfo(final TrackInfo2 info2) // called by thread
						{
							showTrackInfo(trackInfo, info2);
						}

						public String getTitlesPrefix() { return ""; }
						public String getTitlesSuffix() { return ""; }
					};

					boolean isAsset = info2.isAsset();
					if (isAsset)
					{
						String uri = info2.uri;

						trackInfoTask = new AssetInfoTask(listener);
						try
						{
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist's folder; for example folder "music"
							// and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;

							AssetFileDescriptor afd = getAssets().openFd(uri);
							trackInfoTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run() // called on UI thread
									{
										removeDialog(3);
										Toast.makeText(Radio172898.this, getString(R.string.error_loading_track_info, info2.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						trackInfoTask = new StreamMetadataTask(listener);
						trackInfoTask.execute(info2.uri);
					}
				}
			}
			else
			{
				// Without an item there is nothing to fetch; an error toast with an empty title is
				// posted.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run() // called on UI thread
						{
							Toast.makeText(Radio172898.this, getString(R.string.error_loading_track_info, ""), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Receives the fetch result on the task's thread. The task references are cleared at once, and
	 * the dialog fields are filled inside a runnable posted to the UI thread, which then swaps the
	 * progress dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) // called by thread
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run() // called on UI thread
				{
					removeDialog(3); // "Getting track info"

					String shoutcast = "";
					// Identity comparison against the shared empty instance: for empty or null
					// info only the item title is shown and the stream status section stays blank.
					if (info != null && info != TrackInfo2.empty())
					{
						String nl = System.getProperty("line.separator");

						// For example, item title "Station" with song title "Tune" gives
						// "Station", two line separators, then "Tune"; an empty song title leaves
						// just "Station".
						trackTitle = item.title;
						if (info.getSongTitle().length() > 0)
							trackTitle += nl + nl + info.getSongTitle();

						// A nonzero status value selects the online text. Every listener line ends
						// with the line separator; bitrate comes last, without one.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackTitle = item.title;
					}

					trackShoutcast = shoutcast;
					// This path has no artist, album or year, so those dialog sections are hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// A null result marks this uri as bad, so the next request for it shows empty
					// info without fetching.
					if (info == null) lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. Dialog 3 is removed
	 * after each fetch, so it is rebuilt for the next one. Dialog 2 inflates trackInfoView, which
	 * onPrepareDialog and onSaveInstanceState read later.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2: // track info dialog
				Context context = this;
				LayoutInflater inflater = LayoutInflater.from(context);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// Both OK and cancel clear the flag, so the dialog is not reopened after
					// recreation.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

			case 3: // Getting track info etc
	            ProgressDialog pd = new ProgressDialog(this);
	            pd.setMessage(getString(R.string.getting_track_info));
	            pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog interrupts the task and removes the
						// dialog so that a fresh one is created next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
	            break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * False for a null uri and for the uri whose last fetch returned null; true otherwise.
	 */
	private boolean isNewHtml(String uri)
	{
		if (uri == null) return false;
		if (uri.equals(lastBadHtml)) return false;
		return true;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Bound cache service; null when not bound, in which case cache actions fall back to explicit
	 * intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; a null value turns most playback
	 * commands into no-ops.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Playlist shown in the list. It is replaced by loaded or expanded playlists and by the
	 * service's matching playlist on connection.
	 */
	private Playlist playlist;
	private PlaylistLoader audioCacheHandle;
	private SeekBar seekBar;
	private Toast toast = null;

	/**
	 * Player type read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * serviceBinding marks a bind in flight and serviceBound a connected one; together they stop
	 * onStart from binding twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean cacheBound;
	/**
	 * Switches for the context-menu entries; each is also rechecked when its entry is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio172898.CacheSyncTask cacheTask;

	/**
	 * Current phase of the blinking time display, flipped on each blinker tick.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Binds to AudioService with a START intent and player type 3 unless already bound or binding,
	 * then registers the audio, ringtone and playlist receivers. Each receiver is null-checked and
	 * nulled again in onStop, so each visible period registers it exactly once.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// Bind to Service
			Intent serviceIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

			this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Create and register broadcast receiver for communication with Service
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the connection callback arrives, audioService may still be null and this does
		// nothing.
		syncPlayerState();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing a maximum age. Success arrives as
	 * PLAYLIST_LOADED; PLAYLIST_NOT_LOADED triggers an expand instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
    	Intent loadIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.action.LOAD", null, this, Radio172898_PlaylistManager.class);
    	loadIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172898_playlist.json");
    	loadIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    	startService(loadIntent);
	}

	/**
	 * Binds the playlist to the list, creating the adapter on first use and swapping its playlist
	 * afterwards, restores the saved scroll row, and performs any pending auto-play once the
	 * service is bound.
	 */
	private void setupList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172898));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Row saved by savePlaybackState; 0 when nothing has been saved.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
		
				// Auto-play only interrupts nothing: it plays when the service is stopped, or
				// paused on a different playlist. Paused on this playlist, or playing anything, it
				// leaves the service alone.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
	
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
	
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}

			// Cleared whenever a playlist and a service exist, whether or not anything played.
			autoPlayFirst = false;
		}
	}

	/**
	 * Settings file shared by the shuffle and repeat preferences.
	 */
	private SharedPreferences getSettingsPrefs()
	{
		return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins; otherwise the local playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getSettingsPrefs();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to both the local and the service playlist so they stay consistent, then
	 * persists it with a synchronous commit. A null or empty message skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getSettingsPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * The service, the local playlist and the preferences all receive the mode. The playlist
	 * receivers reset every newly loaded playlist to OFF regardless of the saved value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getSettingsPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Reuses one Toast, so repeated toggles replace its text instead of queuing separate toasts.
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
	 * The manager takes the playlist from its static current-playlist slot, so that slot is set
	 * before the SAVE request starts.
	 */
	private void savePlaylist()
	{
        Intent saveIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.action.SAVE", null, this, Radio172898_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172898_playlist.json");
        Radio172898_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}

	/**
	 * Places an empty playlist with the shared name and id in the manager's slot, asks it to
	 * expand the resource arrays into it and save the result, and starts the spinner.
	 * PLAYLIST_EXPANDED or an ERROR broadcast stops it.
	 */
	private void expandPlaylist()
	{
    	Intent expandIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio172898_PlaylistManager.class);

    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.name = "Radio172898/radio_playlist_616155_389039_172898";
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
    	expander.id = getClass().getName();
        Radio172898_PlaylistManager.setCurrentPlaylist(expander.build());

    	expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172898_track_files);
    	expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172898_track_titles);
    	expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172898_track_descriptions);
    	expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172898_track_types);
    	expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172898_playlist.json");
    	expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    	startService(expandIntent);

    	startRefreshSpinner();
	}

	/**
	 * False when unbound or without a playlist; the receivers and syncPlayerState rely on this to
	 * ignore the service while it plays something else.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			return playlist.matches(audioService.getPlaylist());
		}

		return false;
	}

	// Aligns the service's playlist position and state with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				// Playlist.prepare runs before the comparisons below.
				Playlist.prepare();
				if (!svcPlaylist.isSame(playlist))
				{
					if (!svcPlaylist.matches(newPlaylist))
						return;

					int index = svcPlaylist.getCurrentIndex();
					// The service's own index is reused only when it still points at the item
					// being played; otherwise the item is searched for in the new list, and -1
					// leaves the new list's index unchanged.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the service resolves.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Below API 23 (M) the write-settings permission is granted at install, so the check passes
	 * without asking the system.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE, as on
	 * wifi-only devices, counts as none.
	 */
	private boolean hasTelephony()
	{
	    boolean hasTelephony = true;

	    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    if (tm != null)
	    {
	        int phoneType = tm.getPhoneType();
	        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
	            hasTelephony = false;
	    }

	    return hasTelephony;
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads. The scroll offset is read live from the dialog view so
	 * an open info dialog reopens where it was.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onPause()
	{
		super.onPause();
		// Saves the list position on every pause, and clears the retain flag set for a
		// configuration change.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is fully visible, as listIndex for
	 * setupList, together with the playlist's player state name and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) first = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed according to the
	 * manager's status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any
	 * other status does nothing.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio172898_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillisecs = 86400000; // 24 hours
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds, unregisters the receivers and stops the spinner.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio172898_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds a completed or pending bind; serviceBinding is reset so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next lookups find the views afresh.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Cancels any running track info fetch before the activity goes away; the task's late result
	 * would otherwise post into a destroyed activity.
	 */
	@Override protected void onDestroy()
	{
	    if (trackInfoTask != null)
	    {
	    	trackInfoTask.cancel(true);
	    	trackInfoTask = null;
	    }
	    trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * With no menu item yet, the request is recorded in progressWhenReady for onCreateOptionsMenu;
	 * otherwise the item's action view is expanded at once.
	 */
	private void startRefreshSpinner()
	{
		progressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Collapses the action view if present and drops any deferred request.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Accepts the ringtone service's result broadcasts; neither outcome changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing
			}
			else if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action))
			{
				// nothing
			}
		}

	};

	/**
	 * Applies manager results. LOADED and EXPANDED install the new playlist, reset repeat to OFF,
	 * reapply the saved shuffle mode, align the service and rebuild the list. NOT_LOADED falls
	 * back to expanding. ERROR stops the spinner only for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service against the
				// old list: true when the service has no playlist or its playlist matches the one
				// shown until now.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio172898_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupList();

					// The loaded playlist is saved again with the modes just applied to it.
					savePlaylist();
					
					// When the service was on the old list, it is handed the new object directly
					// so both share one instance.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerState();

					// A paused service on this playlist starts the blinking time display, as
					// onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as LOADED, but without saving, because the expand request already
				// asked the manager to save afterwards.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio172898_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupList();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// ignore
			}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172898.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant; valueOf throws on any other
				// string.
				String statusString = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	};

	/**
	 * Receiver with no behaviour; nothing in this class registers it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Play hands the shown playlist to the service and plays its current index, or 0 without a
	 * playlist. For previous and next, the service moves when it is playing this playlist;
	 * otherwise only the local cursor moves and the list is redrawn.
	 */
	@Override public void onClick(View listView)
	{
		if (listView == null) return;

		int id = listView.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svcIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				svcIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
				startService(svcIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each with
			// its own toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or null
			// mode counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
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
			}
		}
	}

	/**
	 * Selects the row and, if the adapter returns an item and the service is bound, hands the
	 * playlist to the service and sends PLAY with the index. It binds if not yet bound and
	 * otherwise refreshes the display. The cached title view is dropped so the next title update
	 * looks it up again.
	 */
	private void playTrack(int position)
    {
		AudioItem item = null;

		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(position);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", position);
				startService(intent);

				trackTitleView = null;
			    if (!serviceBound)
			    {
			        serviceBinding = true;
		    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			    }
			    else
			    {
			    	syncPlayerState();
			    }
			}
		}
    }

	/**
	 * Handles the binding to AudioService, whose binder holds a reference to the service object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Takes the service from the binder and syncs the display. A non-empty service playlist
		// matching ours replaces the local one, so its current index and state show; otherwise our
		// playlist is pushed to the service. Any auto-play request is then resolved once.
		@Override public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
			serviceBound = true;

			syncPlayerState();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (titleBlinker != null)
					titleBlinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (playlist.matches(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Evaluated after the playlists are reconciled: the service must be stopped, or
				// paused on a playlist that does not match.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Points the cache at the shared audio_cache.dat and merges this station's own cache file
		// into it.
		@Override public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
			cacheBound = true;

			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Radio172898_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Drops the loader handle together with the binding.
			audioCacheHandle = null;
		}
	};

	/**
	 * Reconciles the cache records with the playlist off the UI thread. Cached flags are cleared
	 * when caching is off or the file is gone, finished downloads are marked cached or reset,
	 * queued items may start downloading, and play states follow the service. It returns whether
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio172898 activity;

		@Override protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
	
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepCached = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
	
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// With a different playlist the current track is the empty item, so isSameAs matches
					// no track.
					AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each track so a cancel from onStop ends it
					// early.
					for (int i=0; i<trackCount && isCancelled() == false; i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String trackUri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
	
							if (activity.cacheService.isAvailable(trackUri))
							{
								CacheItem item = activity.cacheService.getItem(trackUri);
								if (item.cached)
								{
									// With caching disabled, keepCached forces fileExists to
									// false, so every cached flag is cleared.
									boolean fileExists = keepCached && activity.cachedFileExists(item.fileName);
									if (!fileExists)
									{
										activity.cacheService.setCachedFlag(trackUri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = keepCached && activity.cachedFileExists(item.fileName);
									if (fileExists)
									{
										activity.cacheService.setCachedFlag(trackUri, true);
									}
									else
									{
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued items download only when auto-download is on and the
								// track is downloadable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.cacheService.download(track.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// not same playlist
									if (!samePlaylist || !isCurrentTrack)
									{
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
	
							// The current track is set to STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its state as it is.
							if (samePlaylist && isCurrentTrack) // service is playing this track
							{
								CacheItem.CacheState newState = null;
	
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
	
								if (newState != null)
								{
									activity.cacheService.setStatus(trackUri, newState);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; play states are left alone.
					int trackCount = activity.playlist.size();
					for (int i=0; i<trackCount && isCancelled() == false; i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String trackUri = track.uri;
	
							if (activity.cacheService.isAvailable(trackUri))
							{
								CacheItem item = activity.cacheService.getItem(trackUri);
	
								if (item.cached)
								{
									boolean fileExists = keepCached && activity.cachedFileExists(item.fileName);
									if (!fileExists)
									{
										activity.cacheService.setCachedFlag(trackUri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = keepCached && activity.cachedFileExists(item.fileName);
									if (fileExists)
									{
										activity.cacheService.setCachedFlag(trackUri, true);
									}
									else
									{
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService aCache = activity.cacheService;
			}

			return new Boolean(changed);
		}

		/**
		 * Redraws the list only when the task finished uncancelled and reported a change.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override protected final void onCancelled()
		{
		}
	};

	// Broadcasts from service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Drops every broadcast unless the service is playing this playlist, so another playlist's
		 * events never touch these controls.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
				intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState constant; valueOf throws
				// otherwise.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state)
				{
					// Preparing shows the now-playing text and the pause button, stops the
					// blinking and resets the progress to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

				        if (titleBlinker != null && currentTimeView != null)
				        {
				            titleBlinker.stop();
				            currentTimeView.setVisibility(View.VISIBLE);
				        }

				        if (seekBar != null)
				        	seekBar.setProgress(0);
				        setCurrentTimeText("0:00");

			            break;
					case Playing:
						// Playing reschedules the one-second progress updater through
						// syncPlayerState.
						syncPlayerState();
						updatePlayPauseButtons(true);

				        if (titleBlinker != null && currentTimeView != null)
				        {
				            titleBlinker.stop();
				            currentTimeView.setVisibility(View.VISIBLE);
				        }
						break;
					// Paused shows the play button and makes the time display blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					// Stopped resets the progress and blanks the title, unless the title already
					// says no_track.
					case Stopped:
						if (seekBar == null)
					        seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

				        if (titleBlinker != null && currentTimeView != null)
				        {
				            titleBlinker.stop();
				            currentTimeView.setVisibility(View.VISIBLE);
				        }

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position updates the seek bar when one is cached; the time text is updated
				// either way.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and the current title is something other than no_track; so "Song"
				// arriving after a stop with the title "Song" left in place shows empty.
				String text = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					boolean shouldHide = audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track));
					if (shouldHide)
						text = "";
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
			{
				// Service errors replace the title text; a missing message leaves the title as it
				// was.
				String errorMsg = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	};

	/**
	 * Refreshes the title, elapsed time and buttons from the service, but only for this playlist.
	 * The title is set only when the title view is not yet cached, and a playing service starts
	 * the progress updater after one second.
	 */
	private void syncPlayerState()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
		
				int pos = audioService.getPosition();
				// -1 means the service has no position, and it shows as 0:00.
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
		
	            if (audioService.isPlaying() && currentTimeView != null)
	            {
	                currentTimeView.postDelayed(progressUpdater, 1000);
	            }
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still survives
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Play and pause swap visibility. Pause shows only when playing was requested and the service
	 * is on this playlist; otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean play)
	{
		boolean isPlaying = play && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Each tick flips the time view between visible and invisible. It starts when playback pauses,
	 * and it is stopped, with the view made visible again, on prepare, play and stop.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created with the activity on the UI thread, so runnables posted from task threads run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and time once, then reposts itself every second while the service is
	 * playing, through the seek bar if present and otherwise through the time view. It stops once
	 * playback stops or the service reference is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Looks the time view up once and caches it; onStop does not clear it.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Always returns "radio_event"; the callers here discard the value.
	 */
	private static String getEventName()
	{
		String nameString = "Radio";
		nameString = nameString.toLowerCase();
		return nameString + "_event";
	}

	/**
	 * Overridden without calling super, so a user-initiated leave does nothing here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
}
