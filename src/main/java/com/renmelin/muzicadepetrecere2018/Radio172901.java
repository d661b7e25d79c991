/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService. A playlist is either built right away from resource arrays in onCreate or, when it
 * is expandable, loaded or expanded by Radio172901_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver; that receiver installs the playlist, lines it up with the service and
 * refreshes the adapter. Playback commands go to the service as intents carrying its action
 * strings, and state comes back through the service connection and AudioServiceReceiver
 * broadcasts, which update the buttons, title, time text and blinker. Context menu actions set a
 * system sound after a write-settings step and then a storage-permission step, share a track,
 * manage cached downloads, or fill the track-info dialog from background tasks. onStart binds the
 * service and registers the receivers, and onStop undoes both.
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
 * The activity listens for clicks on its own control buttons and, through the two PlaylistAdapter
 * interfaces, for row clicks and row context-menu creation. Rows are addressed by adapter
 * position, and that position is also the playlist index used elsewhere.
 */
public class Radio172901 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when it gets a background other than -1, and then painted
	 * onto the music controls.
	 */
	private	int					toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText", and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoDescription hold what dialog 2 displays. showTrackInfo
	 * fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
	 * across recreation so a reopened dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. A non-null value is saved as
	 * "GettingTrackInfo" so that onCreate can tell a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentLoader;
	/**
	 * URI of the last live stream whose info fetch returned null. isNewBadHtml compares against
	 * it, so asking again for that same stream skips the fetch and shows empty info.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. Either the service
	 * connection or refreshPlaylistAdapter consumes it, whichever finds both a playlist and a
	 * service first.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts it once the item is available.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
	 * it.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * Stays -1 until onCreate fills in StationNames.getDefaultId; share text uses it to name the
	 * station when no track text exists.
	 */
	int appThemeId = -1;
	/**
	 * The next two fields carry a sound request across the asynchronous permission steps; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private Playlist playlist;
	private PlaylistLoader audioCacheHandle;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int colorValue = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * audioStarted records that a bind was requested before the connection arrives. onStart checks
	 * both flags to avoid binding twice, and onStop unbinds when either is set.
	 */
	private boolean audioBound = false;
	private boolean audioStarted = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int screenRotation = -1;
	/**
	 * Row to start playing, from the "AutoPlayTrack" intent extra; -1 means none. It takes
	 * priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when the bind from onStart or playTrackAt completes. It reconciles which playlist
	 * object the activity and the service use, then performs any autoplay requested at launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			// The service instance is read from the binder's serviceReference; every later call in
			// this class goes through this field.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			updatePlaybackUi();

			// A paused service reports no ticks, so the time display blinks to show the pause, but
			// only when this activity's playlist is the one loaded in the service.
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlayerState.Paused)
				{
				if (blinker != null)
					{
					blinker.start();
					}
				}

			// Three outcomes: a matching service playlist replaces ours, so both hold one object
			// with one current index; an empty or missing one is given ours; a non-empty,
			// non-matching one is left alone, and the activity keeps its own.
			if (playlist != null && audioService != null)
				{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
					if (playlist.matches(servicePlaylist))
						{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							{
							adapter.setPlaylist(servicePlaylist);
							}
						}
					}
				else
					{
					// The service had nothing loaded, so this activity's playlist becomes the
					// service's, with autoplay turned off so that nothing starts until asked.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					}

				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. A service paused on this same playlist is
				// left paused.
				if (autoPlayTrack >= 0)
					{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						{
						playTrackAt(autoPlayTrack);
						}

					// Both autoplay flags are cleared here so that refreshPlaylistAdapter, which
					// checks them too, does not start playback a second time.
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
					}

				if (autoPlayPending)
					{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						{
						playTrackAt(0);
						}

					autoPlayPending = false;
					}
				}
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			audioBound = false;
			}
		};

	/**
	 * On every connect the cache service is switched to "audio_cache.dat" and then merges and
	 * deletes this activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio172901_cache.dat");
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			cacheBound = false;
			// audioCacheService keeps its reference here; only the bound flag and audioCacheHandle
			// are reset.
			audioCacheHandle = null;
			}
		};

	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
		{
		@Override
		public final void run()
			{
			// Each tick flips blinkVisible after applying it, so the view alternates between
			// visible and invisible on every run the BlinkController makes.
			if (timeCurrentView != null)
				{
				if (blinkVisible)
					{
					timeCurrentView.setVisibility(View.VISIBLE);
					}
				else
					{
					timeCurrentView.setVisibility(View.INVISIBLE);
					}

				blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					// A position of -1 means no position is known; the seek bar still gets -1 but
					// the text falls back to "0:00".
					int position = audioService.getPosition();

					if (position != -1)
						{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
						}
					else
						{
						seekBar.setProgress(position);
						setTimeText("0:00");
						}

					// The next tick is posted on the seek bar when one is present, and on the time
					// view in the branch below.
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(Radio172901.this.progressUpdater, 1000L);
						}

					return;
					}

				// Same update without a seek bar: only the time text changes.
				int position = audioService.getPosition();

				if (position != -1)
					{
					setTimeText(TimeFormatter.format(position));
					}
				else
					{
					setTimeText("0:00");
					}

				if (audioService.isPlaying())
					{
					timeCurrentView.postDelayed(Radio172901.this.progressUpdater, 1000L);
					}
				}
			}
		};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", album "B" gives "Song
	 * (A, B)". A shareable URI is added after one space, and a non-empty result is wrapped in the
	 * listening_to string; an empty one is returned as is.
	 */
	private String getTrackDescription(AudioItem item)
		{
		String trackDescription = "";

		if (item != null)
			{
			if (item.title != null && item.title.length() > 0)
				{
				String name = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				// Only the fields that are present are joined with ", ". For example, with no
				// artist, album "B" and year "1999", the title "Song" becomes "Song (B, 1999)".
				if (showArtist || showAlbum || showYear)
					{
					name += " (";

					if (showArtist)
						{
						name += artist;

						if (showAlbum)
							{
							name += ", " + album;
							}

						if (showYear)
							{
							name += ", " + year;
							}
						}
					else if (showAlbum)
						{
						name += album;

						if (showYear)
							{
							name += ", " + year;
							}
						}
					else if (showYear)
						{
						name += year;
						}

					name += ")";
					}

				if (item.isRemote())
					{
					if (name.length() > 0)
						{
						name += " ";
						}

					name += item.uri;
					}

				trackDescription = name;
				}
			else
				{
				// An item without a title falls back to its URI alone. A null item or an empty URI
				// leaves the description empty.
				String url = item.uri;

				if (url != null && url.length() > 0)
					{
					trackDescription = item.uri;
					}
				}
			}

		// The listening_to format wraps the description; an empty description returns "" so
		// callers can fall back to the station name.
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
		}

	/**
	 * Last step before a sound is set. With the permission already granted it sets the sound at
	 * once; otherwise the system result arrives later in onRequestPermissionsResult, which reads
	 * the pending fields stored here. Request codes 1, 2 and 3 mean ringtone, notification and
	 * alarm.
	 */
	private void requestStoragePermissionForSound(int requestCode, int itemIndex)
		{
		// Stored before any request, because the permission result carries only the request code
		// and not the row index.
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			// When a rationale is due, a confirm dialog comes first: OK goes on to the system
			// request with the stored code, while Cancel, back or any other button clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				// Show explanation for need for permissions and then request them.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
							{
							public void onClick(DialogInterface dialog, int which)
								{
								switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio172901.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							},
						new DialogInterface.OnCancelListener()
							{
							public void onCancel(DialogInterface dialog)
								{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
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
			// Permission already granted, set the sound now.
			switch (requestCode)
				{
				case 1:
					setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

			// Cleared here because no permission callback will follow on this path.
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
			}
		}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing the file name and the
	 * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
		{
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.LOAD",
				null, this, Radio172901_PlaylistManager.class);

		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
				"Radio172901_playlist.json");
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
		}

	/**
	 * Called from the fetch callbacks in onPrepareDialog. It clears the loader and the pending
	 * item at once, so a cancel on the progress dialog finds no loader, then posts the UI work to
	 * the main handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
		{
		currentLoader = null;
		pendingItem = null;

		if (mainHandler != null)
			{
			// Posted work removes progress dialog 3, fills the track-info fields and shows dialog
			// 2, whose onPrepareDialog reads those fields.
			mainHandler.post(new Runnable()
				{
				public void run()
					{
					removeDialog(3);

					String trackShoutcastInfo = "";

					// The comparison is by reference: only a result other than the
					// TrackInfo2.empty() instance adds the stream details.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
						{
						String lineSeparator = System.getProperty("line.separator");

						// When the stream reports a song title, the dialog title becomes the item
						// title, a blank line, then the song. For example, item "Radio X" and song
						// "Y" give "Radio X", an empty line and "Y".
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
								item.title + lineSeparator +
										lineSeparator + trackInfo.getSongTitle() : item.title;
						trackShoutcastInfo =
								getString(trackInfo.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
										lineSeparator +
										getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners) +
										lineSeparator +
										getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
										lineSeparator +
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
										lineSeparator +
										getString(R.string.metadata_bitrate,
												trackInfo.bitrate);
						}
					else
						{
						trackInfoTitle = item.title;
						}

					trackInfoShoutcast = trackShoutcastInfo;
					// Artist, album and year are always blanked on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
					}
				});
			}
		}

	/**
	 * The mode goes onto both the activity's playlist and the service's, which can be different
	 * objects. It is saved as "PLAYLIST_MODE", which getPlaylistMode reads back by enum name. Null
	 * or empty messages show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = shuffleMode;
			}

		Playlist audioPlaylist = null;

		if (audioService != null)
			{
			audioPlaylist = audioService.getPlaylist();
			}

		if (audioPlaylist != null)
			{
			audioPlaylist.shuffleMode = shuffleMode;
			}

		SharedPreferences preferences = this.getAudioPreferences();

		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
				{
				// Stored by enum constant name; getPlaylistMode turns it back with valueOf, so
				// renaming a ShuffleMode constant changes what saved values map to.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * Like setShuffleMode, but the service is told through setRepeatMode and the mode is saved
	 * under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		if (audioService != null)
			{
			audioService.setRepeatMode(repeatMode);
			}

		if (playlist != null)
			{
			playlist.repeatMode = repeatMode;
			}

		SharedPreferences preferences = this.getAudioPreferences();

		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * One listener serves both buttons, so callers switch on the button code they receive; back or
	 * touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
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
	 * Exactly one of play and pause is made visible when both views exist. With false, play shows
	 * and pause is hidden. With true, pause shows whenever this activity's playlist is loaded in
	 * the service, whatever the service's actual playing state.
	 */
	private void updatePlayButtons(boolean specifyPlayState)
		{
		boolean isPlaying = false;

		// isPlaylistPlaying compares playlists and does not ask whether audio is running; callers
		// pass audioService.isPlaying() to decide whether to ask at all.
		if (specifyPlayState)
			{
			isPlaying = isPlaylistPlaying();
			}

		// Set Play button visibility based on playback state
		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}

		if (playButton != null)
			{
			if (isPlaying == false)
				{
				playButton.setVisibility(View.VISIBLE);
				}
			else
				{
				playButton.setVisibility(View.GONE);
				}
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}

		if (pauseButton != null)
			{
			if (isPlaying == true)
				{
				pauseButton.setVisibility(View.VISIBLE);
				}
			else
				{
				pauseButton.setVisibility(View.GONE);
				}
			}
		}

	/**
	 * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String pageText)
		{
		return pageText != null && !pageText.equals(lastBadHtml);
		}

	/**
	 * The runtime check exists only from API 23 (M); older versions always report true here.
	 */
	private boolean canWriteSettings()
		{
		boolean canWrite = true;

		// Settings.System.canWrite is an API 23 method, so the version check has to come before
		// the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			canWrite = Settings.System.canWrite(this);
			}

		return canWrite;
		}

	/**
	 * Needed on API 23 and later before a sound can be set. It explains the request, then opens
	 * the system screen with request code 50; onActivityResult resumes with the pending code and
	 * index stored here.
	 */
	private void requestWriteSettingsForSound(int requestCode, final int itemIndex)
		{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		// Show explanation for need for permissions and then request them.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int which)
					{
					switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
							// The package URI opens the settings page for this app only.
							Intent intent = new Intent(Settings
									.ACTION_MANAGE_WRITE_SETTINGS);

							intent.setData(
									Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
							startActivityForResult(intent, 50);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
			new DialogInterface.OnCancelListener()
				{
				public void onCancel(DialogInterface dialog)
					{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					}
				});
		}

	// Keeps the service playlist position in step with a newly loaded playlist
	private void adjustForService(Playlist playlist)
		{
		// Returns early, leaving the service untouched, when the service holds a playlist that
		// matches neither the current nor the new one. Otherwise it hands the new playlist to the
		// service.
		if (this.audioService != null && playlist != null)
			{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
				{
				// Playlist.prepare runs before the comparisons below on every call that reaches
				// them.
				Playlist.prepare();

				// Only when the service holds some other object that matches the new list does the
				// play position carry over. The service's own index is used if it still points at
				// the service's current item; otherwise the item is looked up in the new list,
				// first by item and then by URI.
				if (!servicePlaylist.isSame(this.playlist))
					{
					if (!servicePlaylist.matches(playlist))
						{
						return;
						}

					// Example: the service index is 4 but its current item is now at 2 in the new
					// list; the areSame check fails, indexOf finds 2, and the new playlist's
					// current index becomes 2.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem()))
						{
						AudioItem item = this.audioService.getCurrentItem();

						if (item != null)
							{
							index = playlist.indexOf(item);

							if (index == -1)
								{
								index = playlist.indexOfUri(item.uri);
								}
							}
						else
							{
							index = -1;
							}
						}

					// An index of -1, or one outside the new list, leaves the new playlist's
					// current index as it was.
					if (playlist.isValidIndex(index))
						{
						playlist.setCurrentIndex(index);
						}
					}

				// Copies the player state so a saved list state records what the service is doing.
				playlist.playerState = this.audioService.getState();
				}

			// The service gets the new playlist here whenever the early return above was not
			// taken, including when the service had no playlist at all.
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
			}
		}

	/**
	 * Reuses one Toast, so a new message replaces the text of one still showing instead of
	 * queueing behind it; null or empty text is ignored.
	 */
	private void showToast(String toastText)
		{
		if (toastText != null && toastText.length() > 0)
			{
			// Created once with empty text; setText below supplies each message.
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

			if (toast != null)
				{
				toast.setText(toastText);
				toast.show();
				}
			}
		}

	/**
	 * A value of -1 means no colour was given. The colour then comes from the toolbar theme's text
	 * colour if that attribute resolves; if it does not, the previous colorValue stays.
	 */
	private void applyToolbarTheme(int toolbarColor)
		{
		// onCreate always passes -1; onToolbarSwatchReady passes the title text colour it
		// receives, which may also be -1.
		if (toolbarColor == -1)
			{
			int toolbarTheme = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);

			if (toolbarTheme != 0)
				{
				int playButtonColor = toolbarTheme != 0 ?
						ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : 0;

				this.colorValue = playButtonColor;
				}
			}
		else
			{
			this.colorValue = toolbarColor;
			}

		// toolbarTextColor starts as colorValue and is replaced by the theme's accent colour, with
		// colorValue passed as the second argument, only when a toolbar theme resolves.
		this.toolbarTextColor = this.colorValue;

		int toolbarTheme = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);

		if (toolbarTheme != 0)
			{
			this.toolbarTextColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					this.colorValue);
			}

		ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null)
			{
			playButton.setColorFilter(this.colorValue, PorterDuff.Mode.SRC_IN);
			}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if (pauseButton != null)
			{
			pauseButton.setColorFilter(this.colorValue, PorterDuff.Mode.SRC_IN);
			}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			{
			trackTitleView.setTextColor(this.colorValue);
			}

		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			{
			timeCurrentView.setTextColor(this.colorValue);
			}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);

		if (stopButton != null)
			{
			stopButton.setColorFilter(this.colorValue, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item, and that the item is not a live stream, with a toast for each failure. Then
	 * it starts SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setSoundFromTrack(final int itemIndex, final int soundType)
		{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
			{
			if (playlist != null)
				{
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex))
					{
					item = playlist.getItem(itemIndex);
					}

				if (item != null)
					{
					// A live stream has no file to copy, so it cannot become a system sound.
					boolean cannotSetSound = item.type.isLiveStream();

					if (cannotSetSound)
						{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();

						return;
						}

					// Ringtones are sent only when the device has telephony. Notification and
					// alarm sounds are sent either way, and a ringtone without telephony gets the
					// wifi message instead.
					if (hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
						{
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
						}
					else
						{
						if (soundType != RingtoneManager.TYPE_RINGTONE)
							{
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
							}
						else
							{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();

							return;
							}
						}
					}
				else
					{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * Looks up the view lazily and does nothing when the layout has no time view.
	 */
	private void setTimeText(String text)
		{
		if (timeCurrentView == null)
			{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
			}

		if (timeCurrentView != null)
			{
			timeCurrentView.setText(text);
			}
		}

	/**
	 * Sets the playlist's current index first, so the playlist handed to the service already
	 * points at the chosen row. Nothing plays when the adapter has no item at that position or the
	 * service is not connected.
	 */
	private void playTrackAt(int position)
		{
		if (playlist != null)
			{
			// The item is taken from the adapter at the same position, so adapter order must match
			// playlist order.
			playlist.setCurrentIndex(position);
			}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

		if (adapter != null)
			{
			audioItem = adapter.getItem(position);
			}

		if (audioItem != null)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached view makes updatePlaybackUi, which sets the title only when
				// this is null, take the new title from the service.
				trackTitleView = null;

				// Binding is only needed when not already bound; while bound, the UI is refreshed
				// at once.
				if (!audioBound)
					{
					audioStarted = true;
					bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
					}
				else
					{
					updatePlaybackUi();
					}
				}
			}
		}

	/**
	 * Stores the text even when no title view exists, so onSaveInstanceState and the stop handling
	 * still see it.
	 */
	private void setTrackTitle(String title)
		{
		statusText = title;

		if (trackTitleView == null)
			{
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}

		if (trackTitleView != null)
			{
			trackTitleView.setText(title);
			}
		}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
		{
		int resourceId;

		switch (soundType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}

		return this.getString(resourceId);
		}

	private static String getEventName()
		{
		return "Radio".toLowerCase() + "_event";
		}

	/**
	 * Hands the manager a playlist shell with name, modes and id but no tracks, plus the resource
	 * arrays to expand from, and asks it to save afterwards. The spinner runs until a
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
		{
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio172901_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Radio172901/radio_playlist_616155_389039_172901";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// The shell goes through a static setter and not through the intent; the intent carries
		// only resource ids and flags.
		Playlist playlist = expander.build();

		Radio172901_PlaylistManager.setLoadedPlaylist(playlist);

		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio172901_track_files);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio172901_track_titles);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio172901_track_descriptions);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio172901_track_types);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
				"Radio172901_playlist.json");
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
		}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
	 * "listIndex" position saved by saveListState, which defaults to 0.
	 */
	private void refreshPlaylistAdapter()
		{
		if (this.recyclerView == null)
			{
			return;
			}

		if (this.recyclerView.getAdapter() == null)
			{
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio172901));
			}
		else
			{
			PlaylistAdapter adapter =
					(PlaylistAdapter)this.recyclerView.getAdapter();

			if (adapter != null)
				{
				adapter.setPlaylist(this.playlist);
				}
			}

		// getPreferences is private to this activity, unlike the named file returned by
		// getAudioPreferences.
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
			{
			int firstVisibleItemPosition = preferences.getInt("listIndex", 0);

			if (this.layoutManager != null)
				{
				this.layoutManager.scrollToPosition(firstVisibleItemPosition);
				}
			}

		// Same autoplay rule as in the service connection, so whichever of the two runs once both
		// the playlist and the service exist does the autoplay. With neither flag set it returns
		// before touching autoPlayPending.
		if (this.playlist != null && this.audioService != null)
			{
			if (autoPlayTrack >= 0)
				{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					{
					playTrackAt(this.autoPlayTrack);
					}

				this.autoPlayTrack = -1;
				}
			else if (this.autoPlayPending)
				{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					{
					playTrackAt(0);
					}
				}
			else
				{
				return;
				}

			this.autoPlayPending = false;
			}
		}

	/**
	 * A named preference file holds the shuffle and repeat modes; the list position goes to the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getAudioPreferences()
		{
		SharedPreferences preferences =
				this.getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity",
						android.content.Context.MODE_PRIVATE);

		return preferences;
		}

	/**
	 * Order of precedence: the saved preference, then the activity's playlist, then the service,
	 * and otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
		{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = this.getAudioPreferences();

		if (preferences != null)
			{
			String modeName = preferences.getString("PLAYLIST_MODE", null);

			if (modeName != null)
				{
				// valueOf throws IllegalArgumentException when the stored name is not a
				// ShuffleMode constant.
				shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
				}
			}

		// The fallbacks are used only when nothing was saved yet, that is, before setShuffleMode
		// has ever run.
		if (shuffleMode == null)
			{
			if (this.playlist != null)
				{
				shuffleMode = this.playlist.shuffleMode;
				}
			else if (this.audioService != null)
				{
				shuffleMode = this.audioService.getShuffleMode();
				}
			else
				{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}

		return shuffleMode;
		}

	/**
	 * Saves the first fully visible row, along with the player state and current index when a
	 * playlist exists. Nothing is saved before the layout manager exists.
	 */
	private void saveListState()
		{
		if (this.layoutManager != null)
			{
			int recyclerViewFirstVisibleItemIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION, for example on an empty list, is stored as 0 so restoring scrolls to
			// the top.
			if (recyclerViewFirstVisibleItemIndex == RecyclerView.NO_POSITION)
				{
				recyclerViewFirstVisibleItemIndex = 0;
				}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
				{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
					{
					editor.putInt("listIndex", recyclerViewFirstVisibleItemIndex);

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
	 * True whenever the service is connected and holds a playlist matching this one, even when
	 * paused or stopped; most UI updates and every incoming service broadcast are gated on it.
	 */
	private boolean isPlaylistPlaying()
		{
		boolean playlistPlaying = false;
		playlistPlaying = this.audioService != null && this.playlist != null &&
				this.playlist.matches(this.audioService.getPlaylist());

		return playlistPlaying;
		}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony()
		{
		boolean telephonyFound;
		TelephonyManager telephonyManager =
				(TelephonyManager)this.getSystemService(android.content.
						Context.TELEPHONY_SERVICE);

		telephonyFound = telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return telephonyFound;
		}

	/**
	 * With the menu item present, its action view is expanded now. Otherwise refreshSpinning is
	 * set so that onCreateOptionsMenu starts it once the menu is built.
	 */
	private void startRefreshSpinner()
		{
		boolean spinWhenReady;

		if (this.refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			spinWhenReady = false;
			}
		else
			{
			spinWhenReady = true;
			}

		this.refreshSpinning = spinWhenReady;
		}

	private void stopRefreshSpinner()
		{
		if (this.refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
			}

		this.refreshSpinning = false;
		}

	/**
	 * Does nothing unless this activity's playlist is the service's. While the service is active
	 * it sets the time and, if playing, starts the one-second progress loop; otherwise the time
	 * shows "0:00".
	 */
	private void updatePlaybackUi()
		{
		if (this.audioService != null && isPlaylistPlaying())
			{
			if (this.audioService.isActive())
				{
				if (this.trackTitleView == null)
					{
					setTrackTitle(this.audioService.getNowPlayingText());
					}

				int position = this.audioService.getPosition();

				// -1 from getPosition means no position and is shown as "0:00"; any other value
				// goes through TimeFormatter.
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (this.audioService.isPlaying() && this.timeCurrentView != null)
					{
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
					}
				}
			else
				{
				setTimeText("0:00");
				}

			updatePlayButtons(this.audioService.isPlaying());
			}
		}

	/**
	 * The playlist to save goes through the manager's static setter, which is set before the SAVE
	 * request is started.
	 */
	private void savePlaylist()
		{
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.action.SAVE",
				null, this, Radio172901_PlaylistManager.class);

		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
				"Radio172901_playlist.json");
		Radio172901_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
		}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
		{
		if (position < 0)
			{
			return;
			}

		this.playTrackAt(position);

		getEventName();
		this.getActivityTitleForAnalytics();
		}

	/**
	 * Each entry uses its group id as the action code and its item id as the row position;
	 * onContextItemSelected decodes both. Group 6 is track info, added only for a real item, and
	 * groups 1 to 4 are ringtone, notification, alarm and share, each behind its enabled flag.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu contextMenu, int position)
		{
		if (this.playlist == null || !playlist.isValidIndex(position))
			{
			return;
			}

		AudioItem item = this.playlist.getItem(position);

		if (item != null)
			{
			contextMenu.setHeaderTitle(item.title);
			// The order argument is 0 for every entry, so entries keep the order in which they are
			// added.
			contextMenu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			}
		else
			{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

		if (this.ringtoneEnabled && hasTelephony())
			{
			contextMenu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}

		if (this.notificationEnabled)
			{
			contextMenu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}

		if (this.alarmEnabled)
			{
			contextMenu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}

		if (this.shareEnabled)
			{
			contextMenu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Radio172901_activity_title);
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Radio";
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		return this.getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		return themeChecker.isReachable(this, "material");
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	/**
	 * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
	 * request is pending, the storage-permission step continues with the stored values; otherwise
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if (requestCode == 50)
			{
			boolean canWrite = canWriteSettings();

			if (canWrite == true)
				{
				if (this.pendingRequestCode != -1 &&
						this.pendingItemIndex != -1)
					{
					requestStoragePermissionForSound(this.pendingRequestCode,
							this.pendingItemIndex);
					}
				}
			else
				{
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	public void onBackPressed()
		{
		super.onBackPressed();
		}

	/**
	 * Play hands the activity's playlist to the service and asks it to play the current index, or
	 * 0 without a playlist. Pause and stop just send the service's action. Previous and next go
	 * through the service while it plays this playlist, and otherwise only move the local cursor
	 * and redraw the rows.
	 */
	public void onClick(View view)
		{
		if (view == null)
			{
			return;
			}

		int id = view.getId();

		if (id == R.id.play)
			{
			if (this.audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(this.audioService.getPlayAction(),
						null, this, audioService.getClass());

				// The index is read from the activity's playlist, which was just given to the
				// service, so both agree on the track.
				intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
				this.startService(intent);

				getEventName();
				this.getActivityTitleForAnalytics();
				}
			}
		else if (id == R.id.pause)
			{
			if (this.audioService != null)
				{
				this.startService(new
						Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
		else if (id == R.id.stop)
			{
			if (this.audioService != null)
				{
				this.startService(new
						Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		else if (id == R.id.prev)
			{
			if (this.isPlaylistPlaying())
				{
				this.startService(new
						Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
			else if (this.playlist != null)
				{
				// Without playback the cursor moves locally; the service learns the new index only
				// when play is pressed.
				this.playlist.previous();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			else
				{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		else if (id == R.id.next)
			{
			if (this.isPlaylistPlaying())
				{
				this.startService(new
						Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
			else if (this.playlist != null)
				{
				this.playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			else
				{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		else if (id == R.id.indicator_shuffle)
			{
			// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
				}
			else
				{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
				}
			}
		else if (id == R.id.indicator_repeat)
			{
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode counts as OFF,
			// so the first press selects ONE_TRACK.
			switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// The item id is the row position set in onTrackContextMenu; -1 marks an item without
		// one.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			{
			return super.onContextItemSelected(item);
			}

		int groupId = item.getGroupId();

		// Groups 1 to 3 pass through the write-settings check and then the storage permission
		// before a sound is set. Group 4 shares, group 6 fetches track info, and 11 to 19 play,
		// download, cancel, pause, stop, reset or delete a track.
		switch (groupId)
			{
			// When writing settings is already allowed, the settings screen is skipped and the
			// storage-permission step runs directly with request code 1.
			case 1:
				if (ringtoneEnabled)
					{
					if (canWriteSettings())
						{
						requestStoragePermissionForSound(1, trackIndex);
						}
					else
						{
						requestWriteSettingsForSound(1, trackIndex);
						}
					}

				break;

			case 2:
				if (this.notificationEnabled)
					{
					if (canWriteSettings())
						{
						requestStoragePermissionForSound(2, trackIndex);
						}
					else
						{
						requestWriteSettingsForSound(2, trackIndex);
						}
					}

				break;

			case 3:
				if (this.alarmEnabled)
					{
					if (canWriteSettings())
						{
						requestStoragePermissionForSound(3, trackIndex);
						}
					else
						{
						requestWriteSettingsForSound(3, trackIndex);
						}
					}

				break;

			// Uses the item's description, or "listening to" plus the station name when the item
			// gives no text; a missing playlist or item shows an error and shares nothing.
			case 4:
				if (this.shareEnabled)
					{
					Intent sharingIntent = null;

					if (playlist != null)
						{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
							{
							String message = getTrackDescription(audioItem);

							if (message.length() == 0)
								{
								message = this.getString(R.string.listening_to,
										StationNames.getName(this, appThemeId));
								}

							sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
						else
							{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
					else
						{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

					if (sharingIntent != null)
						{
						startActivity(sharingIntent);
						}
					}

				break;

			// Only records the item and opens progress dialog 3; onPrepareDialog for id 3 starts
			// the fetch that fills the info dialog.
			case 6:
				if (this.playlist != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
						{
						audioItem.type.isLiveStream();
						this.pendingItem = audioItem;
						showDialog(3);
						}
					}

				break;

			// Builds a play intent for this track with its playlist id, the manager prefix and a
			// pending load intent for the saved playlist file. The intent is wrapped in a
			// PendingIntent and started as autoplay when the download finishes; live streams and
			// items that cannot be downloaded are skipped.
			case 11:
				// Download the track and play it when the download completes
				if (this.playlist != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
						// Each PendingIntent gets a fresh request code from PendingIdGenerator, so
						// it is not reused for an earlier intent that compares equal.
						int requestCode = PendingIdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
							{
							playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}

						playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
								Radio172901_PlaylistManager.getPackagePrefix());

						if (title != null && !title.isEmpty())
							{
							playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
							}

						Intent loadIntent = Radio172901_PlaylistManager.createLoadIntent(this,
								"Radio172901_playlist.json");

						// The load intent is nested as a PendingIntent, which lets the service
						// reload this playlist from its file.
						playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent == null)
							{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();

							return true;
							}

						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent carries the same URI and autoplay intent.
						if (this.audioCacheService != null)
							{
							this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
						else
							{
							Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							this.startService(intent);
							}

						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
						}
					}

				break;

			// Same download as group 11 but without autoplay.
			case 12:
				if (this.playlist != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
						if (this.audioCacheService != null)
							{
							this.audioCacheService.download(audioItem.uri);
							}
						else
							{
							Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
							this.startService(intent);
							}
						}
					}

				break;

			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13:
				if (this.playlist != null && this.audioCacheService != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
						{
						this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}

				break;

			// Both group ids simply play the chosen row.
			case 14:
			case 15:
				this.playTrackAt(trackIndex);

				getEventName();
				this.getActivityTitleForAnalytics();
				return true;

			// Pause and stop, groups 16 and 17, act only when the row is the current track of the
			// playlist the service is playing; otherwise they are silently ignored.
			case 16:
				if (this.audioService != null && this.playlist != null)
					{
					boolean playlistPlaying = this.playlist.matches(this.audioService.getPlaylist());

					playlistPlaying = playlistPlaying && this.playlist.isCurrentIndex(trackIndex);

					if (playlistPlaying)
						{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);

						Intent intent = new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass());

						this.startService(intent);
						}
					}

				break;

			case 17:
				if (this.audioService != null && this.playlist != null)
					{
					boolean playlistPlaying = this.playlist.matches(this.audioService.getPlaylist());

					playlistPlaying = playlistPlaying && this.playlist.isCurrentIndex(trackIndex);

					if (playlistPlaying)
						{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);

						Intent intent = new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass());

						this.startService(intent);
						}
					}

				break;

			// Resets the cached progress of the row to 0. If the row is the one playing, the
			// player is released first; the list is redrawn only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null)
					{
					boolean refreshNeeded = false;
					boolean playlistPlaying = this.playlist.matches(this.audioService.getPlaylist());

					playlistPlaying = playlistPlaying && this.playlist.isCurrentIndex(trackIndex);

					if (playlistPlaying)
						{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.releasePlayer();

						if (this.audioCacheService != null)
							{
							this.audioCacheService.setProgress(this.
									playlist.getUri(trackIndex), 0);
							}

						refreshNeeded = true;
						}
					else if (this.audioCacheService != null)
						{
						this.audioCacheService.setProgress(this.
								playlist.getUri(trackIndex), 0);
						refreshNeeded = true;
						}

					if (refreshNeeded)
						{
						RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();

						if (adapter2 != null)
							{
							adapter2.notifyDataSetChanged();
							}
						}
					}

				break;

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// unbound.
			case 19:
				if (this.playlist != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
						{
						if (this.audioCacheService != null)
							{
							this.audioCacheService.deleteCachedFile(audioItem.uri);
							}
						else
							{
							Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
							}
						}
					}

				break;

			default:
				return super.onContextItemSelected(item);
			}

		return true;
		}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, and the saved
	 * state is restored before choosing how to load the playlist, because the track-info flags
	 * change the load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio172901_activity_title);

		// The stub receives the radio controls layout; setting NO_ID as the inflated id means the
		// inflated view does not take an id from the stub.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);

		if (stub != null)
			{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();

			if (view == null)
				{
				stub.setVisibility(View.GONE);
				}
			}

		// Clicks on the three control buttons all go to onClick, which tells them apart by view
		// id.
		this.playButton = (ImageButton)findViewById(R.id.play);

		if (this.playButton != null)
			{
			this.playButton.setOnClickListener(this);
			}

		this.pauseButton = (ImageButton)findViewById(R.id.pause);

		if (this.pauseButton != null)
			{
			this.pauseButton.setOnClickListener(this);
			}

		this.stopButton = (ImageButton)findViewById(R.id.stop);

		if (this.stopButton != null)
			{
			this.stopButton.setOnClickListener(this);
			}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager =
				new LinearLayoutManager(this);

		this.recyclerView.setLayoutManager(this.layoutManager);

		int themeId = appThemeId;

		if (themeId == -1)
			{
			appThemeId = StationNames.getDefaultId(this);
			}

		boolean showingGettingTrackInfo = false;

		// Restores the dialog fields, status text and refresh flags saved by onSaveInstanceState;
		// the keys must match the ones written there.
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingGettingTrackInfo = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				{
				setTrackTitle(statusText);
				}

			this.refreshSpinning = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.
					getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		// Check intent for play now
		Intent intent = getIntent();
		boolean intentFromNotification = false;

		if (intent != null)
			{
			// -1 when the extra is absent, which leaves autoplay to autoPlayPending.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			if (intent.getBooleanExtra("fromNotification", false) == true)
				{
				intentFromNotification = true;
				}
			}

		// A launch from a notification, or a recreation, starts no autoplay; only a fresh, normal
		// launch does.
		this.autoPlayPending = savedInstanceState == null && !intentFromNotification;

		// If the manager is already loading, its broadcast will deliver the playlist, so only the
		// flags are set. Otherwise an expandable playlist is loaded from file, and a fixed one is
		// built from the resource arrays right away.
		if (Radio172901_PlaylistManager.isLoading(this) == false)
			{
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio172901_track_types,
					R.array.Radio172901_track_files);

			if (this.playlistExpandable == true)
				{
				this.refreshNeeded = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; a track-info dialog that was open
				// on recreation lowers the age to 0.
				long maxAge = 86400000L;

				if (showingTrackInfo != false || showingGettingTrackInfo != false)
					{
					// Bit of recovery for configuration change
					maxAge = 0;
					}

				this.loadPlaylist(maxAge);
				}
			else
				{
				// A fixed playlist skips the manager service: the adapter is filled synchronously
				// from the four parallel resource arrays.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.name = "Radio172901/radio_playlist_616155_389039_172901";
				expander = expander.addTracks(this,
						R.array.Radio172901_track_files,
						R.array.Radio172901_track_titles,
						R.array.Radio172901_track_descriptions,
						R.array.Radio172901_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistAdapter();
				}
			}
		else
			{
			// On a recreation the saved flags are kept; only a fresh start recomputes whether the
			// playlist can expand.
			if (savedInstanceState == null)
				{
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio172901_track_types,
						R.array.Radio172901_track_files);
				this.refreshNeeded = this.playlistExpandable;
				}

			// Expanding is already in progress, so just keep showing spinner
			if (Radio172901_PlaylistManager.isExpanding(this))
				{
				startRefreshSpinner();
				}
			}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parent = (LinearLayout)this.findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, parent);

		// The display rotation is captured once at creation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
			{
			this.screenRotation = display.getRotation();
			}

		// -1 tells applyToolbarTheme to take its colour from the toolbar theme.
		int toolbarColor = -1;
		this.applyToolbarTheme(toolbarColor);
		}

	/**
	 * Dialog 2 is the track-info view and dialog 3 the progress shown while info loads;
	 * onPrepareDialog fills both each time they are shown.
	 */
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog = null;

		switch (id)
			{
			// The inflated view is kept in trackInfoView because onPrepareDialog and
			// onSaveInstanceState look up its children; OK or cancel clears showingTrackInfo so
			// the dialog is not reopened after recreation.
			case 2:
				{
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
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
							});

				dialog = builder.create();
				}
				break;

			// Cancelling cancels the running loader and clears it, so a late result finds no
			// loader; when no loader is set, cancelling does nothing here.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						if (currentLoader != null)
							{
							currentLoader.cancel(true);
							currentLoader = null;
							pendingItem = null;

							removeDialog(3);
							}
						}
					});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
			}

		return dialog;
		}

	/**
	 * Share is kept when shareMenuEnabled is set and forced into the action bar. Refresh is kept
	 * only when refreshNeeded is set, and its item is stored so that the spinner can start or stop
	 * on it.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuEnabled)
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

		// A spinner requested before the menu existed starts here.
		if (refreshNeeded)
			{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.refreshSpinning)
				{
				startRefreshSpinner();
				}
			}
		else
			{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();

		LinearLayout parent = (LinearLayout)this.findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, parent);
		}

	/**
	 * Cancels any running info fetch and drops the pending item and service reference before the
	 * base class destroys the activity.
	 */
	@Override
	protected void onDestroy()
		{
		if (this.currentLoader != null)
			{
			this.currentLoader.cancel(true);
			this.currentLoader = null;
			}

		pendingItem = null;

		this.audioService = null;
		super.onDestroy();
		}

	/**
	 * Items that are not handled here, including the two shuffle items, which leave handled false,
	 * also go to the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			// The list position is saved first so that refreshPlaylistAdapter can scroll back to
			// it after the expanded playlist arrives.
			case R.id.refresh:
				// Save current list position before refreshing
				saveListState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;

			// handled stays false for both shuffle items, so they also reach the base class's
			// handler.
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null)
					{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					}

				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
					{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					}

				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
					{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					}

				break;

			case R.id.stop:
				if (audioService != null)
					{
					this.startService(new
							Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

				handled = true;
				break;

			// Share text comes from the service's now-playing text while the service is active,
			// ignoring the no_track text, with the stream URI appended for remote items. Otherwise
			// it comes from the playlist's current item, and the final fallback names the station.
			case R.id.share:
				{
				String trackDescription = "";

				// This branch uses whatever the service is playing, even when that is a playlist
				// from another screen.
				if (this.audioService != null && this.audioService.isActive())
					{
					String name = this.audioService.getNowPlayingText();

					if (name != null && name.length() > 0 &&
							!name.equals(this.getString(R.string.no_track)))
						{
						String message = getString(R.string.listening_to,
								name);

						trackDescription = message;
						}

					AudioItem audioItem = this.audioService.getCurrentItem();

					if (audioItem != null)
						{
						if (audioItem.isRemote())
							{
							if (trackDescription.length() > 0)
								{
								trackDescription += " ";
								}

							trackDescription += audioItem.uri;
							}
						}
					}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					{
					// getTrackDescription already wraps its text in listening_to, or returns "" so
					// the fallback below applies.
					trackDescription =
							getTrackDescription(this.playlist.getCurrentItem());
					}

				if (trackDescription.length() == 0)
					{
					trackDescription = this.getString(R.string.listening_to,
							StationNames.getName(this, appThemeId));
					}

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
				this.startActivity(sharingIntent);
				handled = true;
				break;
				}

			default:
				break;
			}

		// A handled item returns true; everything else returns the base class's answer.
		return handled == true ? handled :
				super.onOptionsItemSelected(item) ? true : false;
		}

	/**
	 * The list position is saved on each pause so that refreshPlaylistAdapter restores it.
	 */
	protected void onPause()
		{
		super.onPause();

		saveListState();
		this.retainingConfig = false;
		}

	/**
	 * Dialog 2 shows each section only when its field has text. Dialog 3 starts the background
	 * fetch for pendingItem, and the fetch's result reaches showTrackInfo.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		// Each section below has a heading, a divider and a text view, all shown or all hidden
		// together.
		if (id == 2)
			{
			if (this.showingTrackInfo)
				{
				if (this.trackInfoView != null)
					{
					TextView titleText =
							(TextView)this.trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
						{
						titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
								this.trackInfoTitle : this.getString(R.string.track_has_no_title));
						}

					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					TextView infoText =
							(TextView)this.trackInfoView.findViewById(R.id.artist_text);

					// showTrackInfo always blanks artist, album and year, so on that path these
					// three sections are hidden.
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}

						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}

						if (infoText != null)
							{
							infoText.setText(this.trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}

						if (line != null)
							{
							line.setVisibility(View.GONE);
							}

						if (infoText != null)
							{
							infoText.setVisibility(View.GONE);
							}
						}

					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					infoText =
							(TextView)this.trackInfoView.findViewById(R.id.album_text);

					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}

						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}

						if (infoText != null)
							{
							infoText.setText(this.trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}

						if (line != null)
							{
							line.setVisibility(View.GONE);
							}

						if (infoText != null)
							{
							infoText.setVisibility(View.GONE);
							}
						}

					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					infoText =
							(TextView)this.trackInfoView.findViewById(R.id.year_text);

					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}

						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}

						if (infoText != null)
							{
							infoText.setText(this.trackInfoYear);
							infoText.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}

						if (line != null)
							{
							line.setVisibility(View.GONE);
							}

						if (infoText != null)
							{
							infoText.setVisibility(View.GONE);
							}
						}

					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					infoText =
							(TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}

						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}

						if (infoText != null)
							{
							infoText.setText(this.trackInfoShoutcast);
							infoText.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}

						if (line != null)
							{
							line.setVisibility(View.GONE);
							}

						if (infoText != null)
							{
							infoText.setVisibility(View.GONE);
							}
						}

					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					infoText =
							(TextView)this.trackInfoView.findViewById(R.id.description_text);

					// Reaching the scroll restore below needs a non-empty description and a
					// description view.
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
						{
						if (heading != null)
							{
							heading.setVisibility(View.VISIBLE);
							}

						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}

						if (infoText != null)
							{
							infoText.setText(this.trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);
							}
						else
							{
							return;
							}
						}
					else
						{
						if (heading != null)
							{
							heading.setVisibility(View.GONE);
							}

						if (line != null)
							{
							line.setVisibility(View.GONE);
							}

						if (infoText != null)
							{
							infoText.setVisibility(View.GONE);
							}

						// With no description, the saved scroll offset is not reapplied.
						return;
						}

					// scrollTo is posted so that it runs after the dialog lays out its content;
					// before layout the scroll view cannot reach the saved offset.
					final ScrollView scrollView = this.trackInfoView == null ?
							null : (ScrollView)this.trackInfoView.
							findViewById(R.id.scrollview);

					if (scrollView != null)
						{
						scrollView.post(new Runnable()
							{
							public void run()
								{
								scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}

		else if (id == 3)
			{
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// on the next main-loop pass.
			if (this.pendingItem != null)
				{
				if (this.pendingItem.type.isLiveStream())
					{
					// A live stream is fetched only when its URI is not the last one that failed;
					// a repeat of a failed URI goes straight to empty info.
					if (this.isNewBadHtml(this.pendingItem.uri) == true)
						{
						final AudioItem pendingItem = this.pendingItem;
						this.pendingItem = pendingItem;

						TrackInfoTask.Listener callback =
								new TrackInfoTask.Listener()
									{
									public void onTrackInfo(TrackInfo2 result)
										{
										// A null result marks this URI as bad, so a later request
										// for the same stream skips the network.
										if (result == null) lastBadHtml = pendingItem.uri;
										showTrackInfo(pendingItem, result);
										}
									};

						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						this.currentLoader = streamInfoTask;
						streamInfoTask.execute(pendingItem.uri);
						}
					else
						{
						this.showTrackInfo(this.pendingItem,
								TrackInfo2.empty());
						}
					}
				else
					{
					// Files and assets use a callback that ignores the fetched result and shows
					// empty info, so their dialog shows only the item's title and description.
					final AudioItem pendingItem = this.pendingItem;
					this.pendingItem = pendingItem;

					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
						public void onTrackInfo(TrackInfo2 result)
							{
							showTrackInfo(pendingItem, TrackInfo2.empty());
							}
						};

					// Non-asset items are read from their URI with StreamMetadataTask; assets are
					// opened through the AssetManager below.
					if (!pendingItem.isAsset())
						{
						StreamMetadataTask mt = new StreamMetadataTask(callback);
						this.currentLoader = mt;
						mt.execute(pendingItem.uri);
						return;
						}

					AssetInfoTask assetMetadataTask = new AssetInfoTask(callback);
					this.currentLoader = assetMetadataTask;

					try
						{
						// Asset path: folder "/" file when the playlist has a non-empty folder,
						// else the bare URI. For example, folder "music" and URI "a.mp3" open
						// "music/a.mp3".
						String assetFilename = pendingItem.uri;
						String assetFolderName = playlist != null ? playlist.folder : null;
						String assetFilePath = null;

						if (assetFolderName != null && !"".equals(assetFolderName))
							{
							assetFilePath = assetFolderName + "/" + assetFilename;
							}
						else
							{
							assetFilePath = assetFilename;
							}

						AssetFileDescriptor assetFd = this.getAssets().openFd(assetFilePath);

						assetMetadataTask.execute(assetFd);
						}
					catch (IOException e)
						{
						// On a failed open the fetch is abandoned and the dialog still appears
						// with the item's own fields.
						e.printStackTrace();

						this.currentLoader = null;
						this.pendingItem = null;

						final AudioItem audioItem = pendingItem;

						if (mainHandler != null)
							{
							mainHandler.post(new Runnable()
								{
								public void run()
									{
									showTrackInfo(audioItem, TrackInfo2.empty());
									}
								});
							}
						}
					}
				}
			else
				{
				// Posted, so the removal runs after this prepare call returns.
				if (mainHandler != null)
					{
					mainHandler.post(new Runnable()
						{
						public void run()
							{
							removeDialog(3);
							}
						});
					}
				}
			}
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		return super.onPrepareOptionsMenu(menu);
		}

	/**
	 * Codes 1 to 3 set the matching sound for the stored row when the first result is granted; a
	 * denial does nothing. Other codes go to the base class.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
		{
		switch (requestCode)
			{
			case 1:
				{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
					this.setSoundFromTrack(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}

				break;

			case 2:
				{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
					this.setSoundFromTrack(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}

				break;

			case 3:
				{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
					this.setSoundFromTrack(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
					}
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		// Just reset this in common
		this.pendingRequestCode = -1;
		// The pending request is cleared after every result, granted or not.
		this.pendingItemIndex = -1;
		}

	/**
	 * Only expandable playlists react: an EXPANDED status expands again, and a SAVED status
	 * reloads the file, accepting one day of age.
	 */
	protected void onRestart()
		{
		super.onRestart();

		if (this.playlistExpandable == true)
			{
			AdManager.reset();

			PlaylistStatus status = Radio172901_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				{
				this.expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				loadPlaylist(86400000L);
				}
			}
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	protected void onResume()
		{
		super.onResume();
		}

	/**
	 * Set when the system retains state for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Writes every key that onCreate reads back; the track-info scroll position is taken from the
	 * live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
			{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
			}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// trackInfoScrollY is updated first, so a later save without a showing dialog keeps the
		// last known value in the field.
		if (showingTrackInfo == true && trackInfoView != null)
			{
			final View scrollView = trackInfoView == null ?
					null : trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
				{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction",
				this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
		}

	/**
	 * Binds the service, registers three local receivers and then refreshes the playback UI;
	 * onStop undoes each step.
	 */
	protected void onStart()
		{
		super.onStart();

		this.streamType = PodcastPreferences.getPlayerType(this);

		// audioStarted is set before bindService so that a second start before the connection
		// arrives does not bind again.
		if (!audioBound && !audioStarted)
			{
			audioStarted = true;
			Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}

		// Each receiver is created and registered only while its field is null; onStop nulls the
		// fields after unregistering, so every start registers exactly once.
		if (audioServiceReceiver == null)
			{
			IntentFilter audioServiceFilter =
					new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");

			audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");

			audioServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
				{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
						audioServiceFilter);
				}
			}

		if (setRingtoneReceiver == null)
			{
			IntentFilter setRingtoneFilter =
					new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");

			setRingtoneFilter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");

			setRingtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
				{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
				}
			}

		if (playlistManagerReceiver == null)
			{
			IntentFilter playlistManagerFilter =
					new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerFilter.addAction(
					"com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.ERROR");

			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null)
				{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
				}
			}

		this.updatePlaybackUi();
		}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds, unregisters all receivers and clears the cached views and the spinner.
	 */
	protected void onStop()
		{
		super.onStop();

		if (this.playlistExpandable == true)
			{
			// Skipped while the manager is already saving, so stops in quick succession do not
			// queue duplicate saves.
			boolean isSaving = Radio172901_PlaylistManager.isSaving(this);

			if (isSaving == false)
				{
				this.savePlaylist();
				}
			}

		if (this.cacheTask != null)
			{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
			}

		// Unbinds when a bind was requested, even if it never connected, then clears both flags so
		// that onStart binds again.
		if (audioBound || audioStarted)
			{
			unbindService(audioConnection);

			audioBound = false;
			audioStarted = false;
			}

		if (audioServiceReceiver != null)
			{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
			}

		if (setRingtoneReceiver != null)
			{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
			}

		if (playlistManagerReceiver != null)
			{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
			}

		// Clearing the title view makes updatePlaybackUi, on the next start, take the title from
		// the service again.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshSpinner();
		}

	/**
	 * A background of -1 leaves the controls as they are; the title colour is passed to
	 * applyToolbarTheme, where -1 means use the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultBackground, int titleTextColor)
		{
		if (defaultBackground != -1)
			{
			this.toolbarColor = defaultBackground;

			LinearLayout controls =
					(LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
				{
				controls.setBackgroundColor(this.toolbarColor);
				}
			}

		this.applyToolbarTheme(titleTextColor);
		}

	protected void onUserLeaveHint()
		{
		}

	/**
	 * Uses the shared audio_main layout, which holds the stub, list and ad container that onCreate
	 * looks up.
	 */
	protected void setContentView()
		{
		int contentViewId = R.layout.audio_main;

		this.setContentView(contentViewId);
		}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
		{

		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if (!"com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				"com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action);
				}
			}
		}

	/**
	 * LOADED and EXPANDED install the manager's playlist the same way, except that only LOADED
	 * saves it again and only EXPANDED stops the spinner. NOT_LOADED starts an expansion, and
	 * ERROR parses the status, acting only on ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{

		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
				{
				// Computed before the playlist is replaced, because it compares the service's
				// playlist with the old activity playlist; a service with no playlist also counts.
				boolean serviceWillBePlaying = false;

				if (Radio172901.this.audioService != null)
					{
					serviceWillBePlaying = Radio172901.this.audioService.getPlaylist() == null
							|| Radio172901.this.audioService.getPlaylist().matches(Radio172901.this.playlist);
					}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio172901.this.getPlaylistMode();

				Playlist loadedPlaylist =
						Radio172901_PlaylistManager.getLoadedPlaylist();

				// A null loaded playlist leaves everything as it was; repeat always resets to OFF,
				// and shuffle comes from getPlaylistMode.
				if (loadedPlaylist != null)
					{
					Radio172901.this.playlist = loadedPlaylist;
					Radio172901.this.playlist.repeatMode = repeatMode;
					Radio172901.this.playlist.shuffleMode = shuffleMode;

					Radio172901.this.adjustForService(Radio172901.this.playlist);

					Radio172901.this.refreshPlaylistAdapter();
					Radio172901.this.savePlaylist();

					if (serviceWillBePlaying)
						{
						Radio172901.this.audioService.setPlaylist(Radio172901.this.playlist);
						Radio172901.this.audioService.playerType = 3;
						}

					Radio172901.this.updatePlaybackUi();

					if (audioService != null && isPlaylistPlaying())
						{
						if (audioService.getState() ==
								AudioService.PlayerState.Paused)
							{
							if (blinker != null)
								{
								blinker.start();
								}
							}
						}
					}
				}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
				{
				// The saved file could not be used, so the playlist is rebuilt from the resource
				// arrays.
				Radio172901.this.expandPlaylist();
				}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
				{
				// Same steps as PLAYLIST_LOADED without the extra save, since the expansion
				// request already asked the manager to save.
				boolean serviceWillBePlaying = false;

				if (Radio172901.this.audioService != null)
					{
					serviceWillBePlaying = Radio172901.this.audioService.getPlaylist() == null
							|| Radio172901.this.audioService.getPlaylist().matches(Radio172901.this.playlist);
					}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio172901.this.getPlaylistMode();

				Playlist loadedPlaylist =
						Radio172901_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
					{
					Radio172901.this.playlist = loadedPlaylist;
					Radio172901.this.playlist.repeatMode = repeatMode;
					Radio172901.this.playlist.shuffleMode = shuffleMode;

					Radio172901.this.adjustForService(Radio172901.this.playlist);
					Radio172901.this.refreshPlaylistAdapter();

					if (serviceWillBePlaying)
						{
						Radio172901.this.audioService.setPlaylist(Radio172901.this.playlist);
						Radio172901.this.audioService.playerType = 3;
						}
					}

				Radio172901.this.stopRefreshSpinner();
				}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
				{
				// Nothing to do
				}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172901.PlaylistManager.broadcast.ERROR"
					.equals(action))
				{
				String playlistStatusString = intent.
						getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");

				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				PlaylistStatus status = playlistStatusString != null ?
						PlaylistStatus.valueOf(playlistStatusString) :
								null;

				if (status != null)
					{
					switch (status)
						{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Clear any progress spinner
							Radio172901.this.stopRefreshSpinner();
							break;

						default:
							break;
						}
					}
				}
			}
		}

	/**
	 * Reconciles the cache service's record for each playlist track with the files on disk and
	 * with the player state, off the main thread. The activity field must be set before execute,
	 * because doInBackground reads the playlist and services through it; onPostExecute redraws the
	 * list only when a record changed.
	 */
	final class CacheSyncTask extends AsyncTask
		{
		/**
		 * Every access in the task goes through this reference.
		 */
		Radio172901 activity;

		@Override
		protected final Object doInBackground(Object[] params)
			{
			boolean changesMade = false;

			// Both the playlist and the bound cache service are needed; with either missing the
			// task reports no changes.
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
				{
				boolean cachingAllowed = CacheSettings.isEnabled();
				boolean foregroundDownloadingEnabled = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null)
					{
					boolean playlistPlaying = this.activity.playlist.matches(
							this.activity.audioService.getPlaylist());
					// With the service playing another playlist, the empty item stands in for the
					// current track, so no track here counts as current.
					AudioItem item = playlistPlaying ? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int size = this.activity.playlist.size();

					for (int i = 0; i < size && !this.isCancelled(); i++)
						{
						AudioItem track = this.activity.playlist.getItem(i);

						if (track != null)
							{
							String uri = track.uri;
							// A track marked current is the one whose record is set to PLAYING,
							// STREAMING or PAUSED further down.
							boolean isCurrentItem =
									track.isSameAs(item);

							if (this.activity.audioCacheService.isAvailable(uri))
								{
								CacheItem cacheItem =
										this.activity.audioCacheService.getItem(uri);

								// With caching disabled, fileExists stays false and the cached
								// flag is cleared without touching the disk. Otherwise the flag is
								// cleared only when the file is gone.
								if (cacheItem.cached)
									{
									// Check affected files just in case
									boolean fileExists = cachingAllowed &&
											cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0;

									if (fileExists)
										{
										String path =
												this.activity.audioCacheService.getFilePath(
														cacheItem.fileName);
										File file = new File(path);
										fileExists = file.exists();
										}

									if (!fileExists)
										{
										boolean cacheFlag = false;
										this.activity.audioCacheService.
												setCachedFlag(uri, cacheFlag);
										changesMade = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									// Check affected files
									boolean fileExists = cachingAllowed &&
											cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0;

									// A DOWNLOADED record is marked cached when its file exists
									// and reset to NONE otherwise; either way the row changes.
									if (fileExists)
										{
										String path =
												this.activity.audioCacheService.getFilePath(
														cacheItem.fileName);
										File file = new File(path);
										fileExists = file.exists();
										}

									// See if it is still cached
									if (fileExists)
										{
										this.activity.audioCacheService.setCachedFlag(uri, true);
										}
									else
										{
										this.activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
										}

									changesMade = true;
									}

								// The state read at the top of the loop is used here, even if the
								// branches above just changed it.
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items download only when foreground auto-downloading is
								// on, and never for live streams or items that cannot be
								// downloaded.
								if (foregroundDownloadingEnabled &&
										cacheState == CacheItem.CacheState.QUEUED)
									{
									if (track.isDownloadable() && !track.type.isLiveStream())
										{
										this.activity.audioCacheService.download(track.uri);
										}
									}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING))
									{
									// A PLAYING or STREAMING record that is not the service's
									// current track is left over from earlier playback and is set
									// to STOPPED.
									if (!playlistPlaying || !isCurrentItem)
										{
										this.activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);

										changesMade = true;
										}
									}
								}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and untouched when stopped.
							if (playlistPlaying && isCurrentItem)
								{
								if (this.activity.audioService.isPlaying())
									{
									if (this.activity.audioService.isStreaming())
										{
										this.activity.audioCacheService.
												setStatus(uri, CacheItem.CacheState.STREAMING);
										changesMade = true;
										}
									else
										{
										this.activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										changesMade = true;
										}
									}
								else if (this.activity.audioService.isPaused())
									{
									this.activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									changesMade = true;
									}
								}
							}
						}
					}
				else
					{
					// Without a connected audio service only the file checks run; player states
					// are left untouched.
					int size = this.activity.playlist.size();

					for (int i = 0; i < size && !this.isCancelled(); i++)
						{
						AudioItem track = this.activity.playlist.getItem(i);

						if (track != null)
							{
							String uri = track.uri;

							if (this.activity.audioCacheService.isAvailable(uri))
								{
								CacheItem cacheItem =
										this.activity.audioCacheService.getItem(uri);

								if (cacheItem.cached)
									{
									// Check affected files just in case
									boolean fileExists = cachingAllowed &&
											cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0;

									if (fileExists)
										{
										String path =
												this.activity.audioCacheService.getFilePath(
														cacheItem.fileName);
										File file = new File(path);
										fileExists = file.exists();
										}

									if (!fileExists)
										{
										boolean cacheFlag = false;
										this.activity.audioCacheService.
												setCachedFlag(uri, cacheFlag);
										changesMade = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									// Check affected files
									boolean fileExists = cachingAllowed &&
											cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0;

									if (fileExists)
										{
										String path =
												this.activity.audioCacheService.getFilePath(
														cacheItem.fileName);
										File file = new File(path);
										fileExists = file.exists();
										}

									// See if it is still cached
									if (fileExists)
										{
										this.activity.audioCacheService.setCachedFlag(uri, true);
										}
									else
										{
										this.activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
										}

									changesMade = true;
									}
								}
							}
						}
					}
				}
			else if (this.activity.playlist != null)
				{
				AudioCacheService service = this.activity.audioCacheService;
				}

			// The result is boxed, because the raw AsyncTask passes an Object to onPostExecute.
			return new Boolean(changesMade);
			}

		@Override
		protected final void onCancelled()
			{
			}

		/**
		 * A cancelled task never redraws, even if it changed records before it stopped.
		 */
		@Override
		protected final void onPostExecute(Object result)
			{
			boolean changesMade = ((Boolean)result).booleanValue();

			if (!this.isCancelled() && changesMade && this.activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{

		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * Handles the service's state, position, now-playing text, track and error broadcasts, but
	 * only while this activity's playlist is the one in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{

		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			// Broadcasts about another screen's playlist are dropped here, so this screen's
			// controls do not change.
			if (!isPlaylistPlaying())
				{
				return;
				}

			if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action))
				{
				final String stateName = intent.
						getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
				final int playerType = intent.
						getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);

				// The state extra is turned back into the enum by name.
				AudioService.PlayerState state =
						AudioService.PlayerState.valueOf(stateName);

				switch (state)
					{
					case Preparing:
						if (audioService != null)
							{
							setTrackTitle(audioService.getNowPlayingText());
							}

						updatePlayButtons(true);

						if (blinker != null && timeCurrentView != null)
							{
							blinker.stop();

							timeCurrentView.setVisibility(View.VISIBLE);
							}

						if (Radio172901.this.seekBar != null)
							{
							Radio172901.this.seekBar.setProgress(0);
							}

						Radio172901.this.setTimeText("0:00");
						break;

					case Playing:
						Radio172901.this.updatePlaybackUi();
						updatePlayButtons(true);

						if (blinker != null && timeCurrentView != null)
							{
							blinker.stop();

							timeCurrentView.setVisibility(View.VISIBLE);
							}

						break;

					// Play shows, pause hides, and the time starts blinking until the next
					// Preparing, Playing or Stopped state stops it.
					case Paused:
						updatePlayButtons(false);

						if (blinker != null)
							{
							blinker.start();
							}

						break;

					// The seek bar is looked up lazily here, since onStop clears it.
					case Stopped:
						if (Radio172901.this.seekBar == null)
							{
							Radio172901.this.seekBar = (SeekBar)Radio172901.this.
									findViewById(R.id.seekbar);
							}

						if (Radio172901.this.seekBar != null)
							{
							Radio172901.this.seekBar.setProgress(0);
							}

						Radio172901.this.setTimeText("0:00");
						updatePlayButtons(false);

						if (blinker != null && timeCurrentView != null)
							{
							blinker.stop();

							timeCurrentView.setVisibility(View.VISIBLE);
							}

						// A title other than the no_track text is blanked on stop; the no_track
						// text itself stays shown.
						if (Radio172901.this.statusText != null &&
								!Radio172901.this.statusText.equals(
										Radio172901.this.getString(R.string.no_track)))
							{
							Radio172901.this.setTrackTitle("");
							}

						break;

					default:
						break;
					}

				// Every state change redraws the rows, since they reflect the player state.
				RecyclerView.Adapter adapter = Radio172901.this.recyclerView.getAdapter();

				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
				{
				// The position extra defaults to 0 when absent; both branches set the time text,
				// and only the first also moves the seek bar.
				if (Radio172901.this.seekBar != null)
					{
					int currentPosition = intent.
							getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);

					Radio172901.this.seekBar.setProgress(currentPosition);

					Radio172901.this.setTimeText(TimeFormatter.format(currentPosition));
					}
				else
					{
					int currentPosition = intent.
							getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);

					Radio172901.this.setTimeText(TimeFormatter.format(currentPosition));
					}
				}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String text = intent.
						getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. Non-empty text is replaced by "" while the service is
				// stopped and the current title is something other than no_track.
				if (text == null || text.length() == 0)
					{
					text = Radio172901.this.getString(R.string.no_track);
					}
				else if (Radio172901.this.audioService != null)
					{
					if (Radio172901.this.audioService.getState() ==
							AudioService.PlayerState.Stopped)
						{
						if (Radio172901.this.statusText != null &&
								!Radio172901.this.statusText.equals(Radio172901.this.
										getString(R.string.no_track)))
							{
							text = "";
							}
						}
					}

				Radio172901.this.setTrackTitle(text);
				}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action))
				{
				// Nothing to do
				}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
				{
				// The error message replaces the track title; a broadcast without a message
				// changes nothing.
				String errorMessage = intent.
						getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					{
					setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
