/*
 * An activity that shows one radio station's track list with play, pause and stop controls, and
 * drives a bound AudioService. The playlist is either built inline from resource arrays or
 * obtained from Radio172899_PlaylistManager, which is started as a service and answers with local
 * broadcasts that PlaylistManagerReceiver turns into applyPlaylist, refreshList and syncPlaybackUi
 * calls. onStart binds the audio service and registers the receivers and onStop undoes both, so
 * broadcast-driven UI updates happen only between those two calls. AudioServiceReceiver applies
 * playback state only while the service plays a list matching this station's, and progressRunnable
 * reposts itself each second to move the seek bar and elapsed time. Context menu actions share
 * text, fetch track info into a dialog, or set a track as ringtone, notification or alarm through
 * a permission flow that parks the request in pendingType and pendingPosition.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the play, pause and stop buttons, and as both the item-click and
 * context-menu listener that refreshList passes three times to the PlaylistAdapter.
 */
public class Radio172899
	extends AndromoActivity
	implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 until onCreate resolves it through StationNames.
	 */
	int stationId = -1;

	// Used to remember pending ringtone/alarm/etc operation so we can perform it if the user
	// grants the WRITE_EXTERNAL_STORAGE permission.
	private int pendingType = -1, pendingPosition = -1;

	/**
	 * Last text passed to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean firstRun = true;

	/**
	 * The station's playlist. onServiceConnected may replace it with the service's own matching
	 * object, after which the activity and the service share one list, including its current
	 * index.
	 */
	private Playlist currentPlaylist;

	/**
	 * One toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queuing another toast behind it.
	 */
	private Toast toast = null;
	
	/**
	 * iconColor and highlightColor keep this literal until applyToolbarColors derives them from
	 * the toolbar theme or the swatch callback; swatchColor is set only by onToolbarSwatchReady.
	 */
	private int iconColor = 0xdfffffff, highlightColor = 0xdfffffff, swatchColor;

	/**
	 * serviceBound and serviceBinding together keep onStart from binding twice and let onStop
	 * unbind a connection that is still pending. The can* flags decide which entries
	 * onTrackContextMenu adds and which groups onContextItemSelected acts on.
	 */
	private boolean serviceBound = false, serviceBinding = false,
		canSetRingtone = false, canSetNotification = false, canSetAlarm = false, canShare = true,
		showShareItem = true;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Clicks and broadcasts
	 * can arrive before binding completes, so each use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with the local broadcast manager, from onStart until
	 * onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Stores the request before checking permissions because the dialog and permission callbacks
	 * finish it later. The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission
	 * request code, so onRequestPermissionsResult can map the code straight back to a sound type.
	 */
	private void requestSetSound(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		// Without storage permission the method returns after asking; the work then completes in
		// onRequestPermissionsResult, or is dropped if the user refuses.
		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the explanation dialog runs first and only
			// its OK button triggers the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingType still equals the type passed in, so it serves as
									// the request code as well.
									ActivityCompat.requestPermissions(Radio172899.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Negative, or any other button, drops the parked request so a
									// later permission result cannot replay it.
									pendingType = -1;
									pendingPosition = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(final DialogInterface dialog)
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				// No rationale needed, so the system prompt is shown directly with the type as
				// request code.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			return;
		}
		// Permission already granted: maps the type to a RingtoneManager constant, for example 2
		// to TYPE_NOTIFICATION. Any other value does nothing.
		switch (type)
		{
			case 1:
			{
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// Cleared after completing so onActivityResult or a late permission result does not
		// perform the same request again.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * A color of -1 means take the toolbar theme's text color; if the theme attribute resolves to
	 * 0, iconColor keeps its previous value. highlightColor starts as iconColor and is replaced by
	 * the theme's accent color when the theme attribute resolves.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResourceId != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
			}
		}
		else
		{
			iconColor = color;
		}

		highlightColor = iconColor;

		int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResourceId != 0)
		{
			highlightColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, themeResourceId), iconColor);
		}

		// Tints with SRC_IN so each icon's shape is drawn in iconColor. Each view is checked
		// because the inflated controls layout may lack it.
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(iconColor);
		}

		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(iconColor);
		}

		ImageView stopButton = findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button value;
	 * dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * position indexes currentPlaylist and type is a RingtoneManager constant. The checks run in
	 * order: storage mounted, playlist present, valid index, not a live stream, and a telephony
	 * device when a ringtone is requested. Only when all pass does SetRingtoneService start; each
	 * failure shows a long toast instead.
	 */
	private void setAsSound(int position, int type)
	{
		// Check for a playlist and an external storage mount point. External storage is needed
		// to store the copy of the selected audio item.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (currentPlaylist != null)
			{
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(position))
				{
					item = currentPlaylist.getItem(position);
				}
				if (item != null)
				{
					// A live stream has no file to copy, so it cannot become a sound.
					if (item.type.isLiveStream())
					{
						// Unable to set live streaming source as ringtone
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// Start SetRingtoneService to do the work
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item travels as a Parcelable together with the playlist folder and
						// the RingtoneManager type.
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM",
							(Parcelable)item);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER",
							currentPlaylist.folder);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE",
							type);
						startService(intent);
					}
					else
					{
						// Reached only for TYPE_RINGTONE on a device without telephony;
						// notification and alarm sounds skip the phone check.
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Unable to set as ringtone without external storage
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the localized name used in the failure toasts. Any type other than the three
	 * RingtoneManager constants throws IllegalArgumentException, so callers must pass only those.
	 */
	private String getSoundTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resourceId);
	}

	/**
	 * Defaults to true when TelephonyManager is unavailable; returns false only when the phone
	 * type is PHONE_TYPE_NONE.
	 */
	private boolean isPhoneDevice()
	{
		boolean isPhone = true;

		TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhone;
	}

	/**
	 * Receives SetRingtoneService results; it is registered for RINGTONE_SET and ERROR between
	 * onStart and onStop.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Looks up the elapsed-time view once and caches it in timeCurrent; does nothing if the layout
	 * has no such view.
	 */
	private void setTimeText(String s)
	{
		if (timeCurrent == null)
		{
			timeCurrent = findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(s);
		}
	}

	/**
	 * Puts the seek bar back to 0 and the elapsed time to 0:00, looking the seek bar up again if
	 * onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * statusText is recorded even when the title view is missing, so the text can still be saved
	 * and restored.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	protected RecyclerView recyclerView; // The list view that displays the current playlist
	protected LinearLayoutManager layoutManager; // List view layout manager
	
	private PlaylistLoader audioCacheHandle;

	/**
	 * Bridges the bound AudioService to this activity; onStart and playTrack bind with it and
	 * onStop unbinds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object comes from the ServiceBinder's reference and can be null, which
			// is why the following steps test audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// The controls are synced from the service before any playlist reconciliation, so
			// title, time and buttons are right even if no playlist has loaded yet.
			syncPlaybackUi();

			// The service was already paused on this station, so the elapsed time starts blinking
			// the way a Paused broadcast would make it.
			if (audioService != null && isPlayingThisStation() &&
				audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			if (currentPlaylist != null && audioService != null)
			{
				// If the service holds a non-empty list matching the local one, its object is
				// adopted so both share state; if it holds nothing or an empty list, the local one
				// is pushed. A different non-empty list is left alone.
				Playlist playlist = audioService.getPlaylist(); // Get audio service's current playlist
				if (playlist != null && playlist.size() != 0)
				{
					// If the local playlist is the same as the audio service's
					// current playlist use the service's copy.
					if (currentPlaylist.matches(playlist))
					{
						currentPlaylist = playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Starting is allowed only when the service is stopped or paused on another list.
				// Example: service paused on this station's list gives mayStart false, so the
				// autoplay request is consumed without interrupting the pause.
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() &&
					!currentPlaylist.matches(audioService.getPlaylist()));
				// A track index from the launching intent takes precedence over plain autoplay of
				// track 0; both requests are cleared here so they fire at most once.
				if (autoPlayTrack >= 0)
				{
					if (mayStart)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay)
				{
					if (mayStart)
					{
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}
		
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Connection to the audio cache service, used by the cache update task and the download
	 * context actions.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Selects audio_cache.dat first, then passes this station's own cache file name to
			// mergeAndDelete.
			audioCacheService.switchTo("audio_cache.dat");

			audioCacheService.mergeAndDelete("Radio172899_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheHandle = null;
		}
	};

	/**
	 * Priority is the saved preference, then the current playlist's mode, then the service's mode,
	 * then SEQUENTIAL. valueOf throws if the stored string is not an enum constant name;
	 * setShuffleMode stores name(), so the round trip holds.
	 */
	private Playlist.ShuffleMode getDefaultShuffleMode()
	{
		SharedPreferences settings = getPrefs();
		String saved = settings != null ? settings.getString(Radio172899.ShuffleModeKey, null) : null;
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (mode != null)
		{
			return mode;
		}
		if (currentPlaylist != null)
		{
			return currentPlaylist.shuffleMode;
		}
		if (audioService != null)
		{
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	// Get preferences container for this activity
	private SharedPreferences getPrefs()
	{
		// Holds the shuffle and repeat modes. The list position and track state go to
		// getPreferences instead, a separate per-activity file.
		return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * False while unbound or before a playlist has loaded. Otherwise the local list and the
	 * service's list are compared with matches, not by identity.
	 */
	private boolean isPlayingThisStation()
	{
		return audioService != null && currentPlaylist != null &&
			currentPlaylist.matches(audioService.getPlaylist());
	}

	// Hands a loaded playlist to the audio service, keeping the current track if the service
	// is playing from the same list
	private void applyPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			// When the service has no playlist, the new one is simply handed over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The service is on another list object: if that list does not match the new one,
				// the method returns without touching the service, so playback of another station
				// is not replaced.
				if (!servicePlaylist.isSame(currentPlaylist))
				{
					if (!servicePlaylist.matches(playlist))
					{
						return;
					}
					// The service's index is trusted only if its item is the one actually playing;
					// otherwise the playing item is searched in the new list, first as an item and
					// then by uri. Example: the playing track sits at index 4 in the old list but
					// at 6 after reload, so 6 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							index = playlist.indexOf(playingItem);
							if (index == -1)
							{
								index = playlist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied onto the list before the list is handed
				// over.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	// An AsyncTask for background updating of the cache state for each audio item.
	final class CacheUpdateTask
		extends AsyncTask
	{
		/**
		 * The activity whose playlist and two services the task reads from its worker thread.
		 */
		Radio172899 radio;

		@Override
		protected final Object doInBackground(Object... params)
		{
			// Tells onPostExecute whether the list needs a redraw.
			boolean changed = false;

			Playlist playlist = radio.currentPlaylist;
			if (playlist != null && radio.audioCacheService != null)
			{
				// When file checks are disabled, fileExists stays false below, so each cached
				// entry loses its cached flag and each DOWNLOADED entry is reset to NONE.
				boolean checkFiles = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				String cache = "", filename;
				CacheItem cacheItem;

				if (radio.audioService != null)
				{
					// When the service plays another list, an empty item stands in, so isSameAs is
					// false for every item in the loop.
					boolean playingOurList = radio.currentPlaylist.matches(radio.audioService.getPlaylist());
					AudioItem playingItem =
						playingOurList ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = radio.currentPlaylist.size();
					// Cancellation is checked before each item so onStop's cancel ends the scan
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = radio.currentPlaylist.getItem(i);
						if (item != null)
						{
							// Cache entries are keyed by the item's uri.
							cache = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);

							if (radio.audioCacheService.isAvailable(cache))
							{
								cacheItem = radio.audioCacheService.getItem(cache);

								if (cacheItem.cached)
								{
									// Cached item whose filename points to an external file.
									// Make sure the file still exists, and update the state if not.
									boolean fileExists = false;
									if (checkFiles)
									{
										if (radio.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										{
											filename = radio.audioCacheService.getFilePath(cacheItem.fileName);
											fileExists = (new File(filename)).exists();
										}
									}

									if (!fileExists)
									{
										radio.audioCacheService.setCachedFlag(cache, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if (checkFiles)
									{
										if (radio.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										{
											String filePath =
												radio.audioCacheService.getFilePath(cacheItem.fileName);
											fileExists = (new File(filePath)).exists();
										}
									}
									if (fileExists)
									{
										// Set ready state for this item since the file still exists
										radio.audioCacheService.setCachedFlag(cache, true);
									}
									else
									{
										// Delete cache item and reset item cache settings since
										// the file no longer exists
										radio.audioCacheService.setStatus(cache,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// A QUEUED entry is downloaded when auto download is on and the
								// item is downloadable and not live; a PLAYING or STREAMING entry
								// that is no longer the service's current item is set to STOPPED.
								CacheItem.CacheState s = cacheItem.state;
								if (autoDownload && s == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										radio.audioCacheService.download(item.uri);
									}
								}
								else if (s == CacheItem.CacheState.PLAYING ||
									s == CacheItem.CacheState.STREAMING)
								{
									if (!playingOurList || !isPlayingItem)
									{
										// Set stopped state for this item since it doesn't
										// seem to be playing anymore
										radio.audioCacheService.setStatus(cache,
											CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// For the item the service is on, the cache status mirrors the player:
							// STREAMING or PLAYING while playing, PAUSED while paused. In any
							// other state continue skips the status write.
							if (playingOurList && isPlayingItem)
							{
								// Check if cache item seems to be playing here
								CacheItem.CacheState status = CacheItem.CacheState.NONE;
								if (radio.audioService.isPlaying())
								{
									status = radio.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								}
								else if (radio.audioService.isPaused())
								{
									status = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								radio.audioCacheService.setStatus(cache, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; play states and auto
					// downloads are left as they are.
					int count = radio.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = radio.currentPlaylist.getItem(i);
						if (item != null)
						{
							cache = item.uri;
							if (radio.audioCacheService.isAvailable(cache))
							{
								cacheItem = radio.audioCacheService.getItem(cache);

								if (cacheItem.cached)
								{
									// Cached item whose filename points to an external file.
									// Make sure the file still exists, and update the state if not.
									boolean fileExists = false;
									if (checkFiles)
									{
										if (radio.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										{
											filename = radio.audioCacheService.getFilePath(cacheItem.fileName);
											fileExists = (new File(filename)).exists();
										}
									}

									if (!fileExists)
									{
										radio.audioCacheService.setCachedFlag(cache, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if (checkFiles)
									{
										if (radio.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										{
											String filePath =
												radio.audioCacheService.getFilePath(cacheItem.fileName);
											fileExists = (new File(filePath)).exists();
										}
									}
									if (fileExists)
									{
										// Set ready state for this item since the file still exists
										radio.audioCacheService.setCachedFlag(cache, true);
									}
									else
									{
										// Delete cache item and reset item cache settings since
										// the file no longer exists
										radio.audioCacheService.setStatus(cache,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread, where redrawing the list is allowed; a cancelled or unchanged
			// run leaves the list as is.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Should receive messages from the audio play service regarding the audio playing state.
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this station's list, so another
			// station's playback never changes these controls.
			if (!isPlayingThisStation())
			{
				return;
			}
			if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) // Play state changed
			{
				// The STATE extra is a PlayerState name; valueOf throws if it is missing or not a
				// constant name.
				String stateValue = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
				intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
				switch (state)
				{
					// Preparing shows the now-playing title and the pause button, stops any
					// blinking and resets progress to 0 and 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing:
					{
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					// Stopped clears the title unless it already reads no_track, so that message
					// stays visible.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					}
				}
				// The list is redrawn after every state change so row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
			{
				// SEEK_POSITION defaults to 0; the same value sets the seek bar and, formatted,
				// the elapsed time.
				if (seekBar != null)
				{
					int artPosition = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(artPosition);
					setTimeText(TimeFormatter.format(artPosition));
				}
				else
				{
					int artPosition = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(artPosition));
				}
			}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) // Text changed
			{
				String nowPlaying = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text is blanked unless the
				// title already shows no_track; for example, stopped with title "Song" and new
				// text "Song" gives "".
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlayerState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTitleText(nowPlaying);
			}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)) // Track changed
			{
				// Nothing to update
			}
			else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title unchanged.
				String m = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
				if (m != null)
				{
					setTitleText(m);
				}
			}
		}
	}

	// Should receive messages from the playlist manager
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before currentPlaylist is replaced: true when the service has no list
				// or its list matches the old local one.
				boolean sync = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(currentPlaylist));
				// Repeat is reset to OFF on each load. Shuffle is read while currentPlaylist is
				// still the old list, so without a saved preference the old list's mode carries
				// over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

				// The loaded list is taken from a static on the manager, not from the broadcast
				// intent.
				Playlist loadedPlaylist = Radio172899_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					applyPlaylist(currentPlaylist);

					refreshList();

					// Written back after loading through the manager's SAVE action.
					savePlaylist();

					if (sync)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}

					// Once the new list is in place the controls are synced, and a pause on this
					// station restarts the blinking.
					syncPlaybackUi();

					if (audioService != null && isPlayingThisStation() &&
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand and save a new one
				expandPlaylist();
			}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No UI update
			}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED without the save, since expandPlaylist asks
				// the manager to save after expanding; the refresh progress stops even if no list
				// came back.
				boolean sync = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(currentPlaylist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				Playlist expandedPlaylist = Radio172899_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					currentPlaylist = expandedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					applyPlaylist(currentPlaylist);
					refreshList();
					if (sync)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING changes the UI,
				// by stopping the refresh progress.
				final String s = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
					}
				}
			}
		}
	}

	// Track info
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info text, saved in onSaveInstanceState and restored by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by applyTrackInfo and read by onPrepareDialog; a null or empty value hides that
	 * section of the dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;

	/**
	 * Inflated when the track info dialog is created, then reused by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * The item whose info fetch is pending; saved as a Parcelable so a recreated activity knows a
	 * fetch was under way.
	 */
	AudioItem trackForInfo;

	TrackInfoTask trackInfoTask;

	// Stream address compared against before fetching stream track info
	volatile String lastBadHtml;
	
	/**
	 * playlistExpandable marks a playlist owned by the manager instead of built inline.
	 * startProgressWhenReady holds a refresh-progress request made before the menu item existed,
	 * needRefreshAction keeps the refresh menu item, and configChanging is set on retain and reset
	 * in onPause.
	 */
	private boolean playlistExpandable, autoPlay, configChanging, startProgressWhenReady,
		needRefreshAction;
	/**
	 * Null until the options menu is built, and whenever the refresh action was removed.
	 */
	private MenuItem refreshItem;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Looked up lazily in onCreate and updatePlayPauseButtons.
	 */
	private ImageButton playButton, pauseButton, stopButton;

	// Blink controller for blinking the current time text while paused
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		public void run()
		{
			// Each run flips the elapsed-time view between visible and invisible; the pacing comes
			// from BlinkController.
			if (timeCurrent != null)
			{
				if (blinkOn)
				{
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity, so posts from task callbacks run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	// Seek bar and text for elapsed track play time
	private SeekBar seekBar;
	/**
	 * onStop nulls trackTitleView and the seek bar so they are looked up again after restart.
	 */
	private TextView trackTitleView, timeCurrent;
	
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on
	 * pause or stop; syncPlaybackUi starts it. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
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
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// Without a seek bar, only the time text is updated and the repost goes
					// through timeCurrent instead.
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
						timeCurrent.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	protected boolean isToolbarEnabled() { return true; }

	protected boolean isDetailActivity() { return false; }

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker
		activityHelper = new AndromoActivity.ParentChecker();

	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * The possible parent activities are listed in a string-array resource.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().
			getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics()
		{ return getString(R.string.Radio172899_activity_title); }

	protected String getActivityTypeForAnalytics()
		{ return "Radio"; }

	/**
	 * After the superclass's delayed load, a content ad is loaded into the contentAdLayout
	 * container.
	 */
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The list is handed over through the manager's static setter before the service starts, and
	 * the file name is the one loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.action.SAVE",
			null, this, Radio172899_PlaylistManager.class);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
			"Radio172899_playlist.json");
		Radio172899_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Returns from the system write-settings screen with request code 50. If writing is now
	 * allowed the parked request goes through requestSetSound, which may still ask for storage
	 * permission; otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingPosition != -1)
					{
						requestSetSound(pendingType, pendingPosition);
					}
				}
				else
				{
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the sound types from requestSetSound; a denial just drops the request. The
	 * pending state is cleared for every code, including those forwarded to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so it reports true; from M on it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Parks the request and explains before opening the system screen; the answer comes back
	 * through onActivityResult.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		final int requestCode = WRITE_SETTINGS_PERMISSION_REQUEST_CODE;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is aimed at this package through a package: uri.
							intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
							startActivityForResult(intent, requestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(final DialogInterface dialog)
				{
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}

	/**
	 * maxAgeMillis tells the manager how old a saved file may be. Example: 1000*60*60*24 =
	 * 86,400,000 ms, 24 hours, which still fits in an int.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.action.LOAD",
			null, this, Radio172899_PlaylistManager.class);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
			"Radio172899_playlist.json");
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * Only a manager-owned playlist is refreshed: status EXPANDED re-expands, SAVED reloads a file
	 * up to 24 hours old, and any other status does nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio172899_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24); // Load playlist up to 24 hrs old
			}
		}
	}

	/**
	 * Binding is skipped while already bound or binding, which prevents a second bind. The START
	 * intent carries player type 3.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null; onStop unregisters it and clears
		// the field, so a start and stop pair never registers twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the controls up to date with whatever service reference is currently held.
		syncPlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// The visible list position is saved on every pause so refreshList can restore it.
		super.onPause();
		savePosition();
		configChanging = false;
	}

	/**
	 * Saves a manager-owned playlist unless the manager is already saving, cancels the cache scan,
	 * unbinds, unregisters all three receivers, drops cached views and stops the refresh
	 * animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio172899_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// A pending info fetch is cancelled so its listener does not post into a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackForInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A swatch of -1 means none, so the controls background is colored only otherwise; the icon
	 * colors are reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbarIconColor)
	{
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbarIconColor);
	}

	/**
	 * Saves the first fully visible row, plus the current track index and player state when a
	 * playlist exists. commit writes synchronously before returning.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Save index 0 by default, so if the first item is only partially visible we'll
			// start at the first item the next time we reopen the list.
			int firstVisiblePos =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION)
			{
				firstVisiblePos = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(ListPositionKey, firstVisiblePos);
					if (currentPlaylist != null)
					{
						editor.putString(PlayStateKey, currentPlaylist.playerState.name());
						editor.putInt(TrackIndexKey, currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds an empty playlist shell (name, automatic source, current shuffle mode, repeat OFF,
	 * class name as id) and hands it over statically. The manager fills it from four resource
	 * arrays and saves it; its EXPANDED or ERROR broadcast stops the progress started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172899.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio172899_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio172899/radio_playlist_616155_389039_172899";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio172899_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio172899_track_files);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio172899_track_titles);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio172899_track_descriptions);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio172899_track_types);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
			"Radio172899_playlist.json");
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();

	}

	/**
	 * Applies the mode to the service and the local list and stores its name; a null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(Radio172899.RepeatModeKey, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The stored name makes getDefaultShuffleMode return this mode from now on, ahead of any
	 * playlist's own mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String msg)
	{
		// Set shuffle mode on both the local playlist and the service's playlist
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
		}
		Playlist service = audioService != null ? audioService.getPlaylist() : null;
		if (service != null)
		{
			service.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(Radio172899.ShuffleModeKey, shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * For the info dialog, each of artist, album, year, stream stats and description shows its
	 * heading, rule and text only when the value is non-empty and hides all three otherwise. The
	 * title falls back to track_has_no_title.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					// Variables for the dialog title, labels and text
					TextView textView;
					View lineView, headingView;

					// Title
					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					}

					// Artist
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(android.view.View.VISIBLE);
						if (lineView != null) lineView.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(android.view.View.GONE);
						if (lineView != null) lineView.setVisibility(android.view.View.GONE);
						if (textView != null) textView.setVisibility(android.view.View.GONE);
					}


					// Album
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(android.view.View.VISIBLE);
						if (lineView != null) lineView.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(android.view.View.GONE);
						if (lineView != null) lineView.setVisibility(android.view.View.GONE);
						if (textView != null) textView.setVisibility(android.view.View.GONE);
					}

					// Year
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(android.view.View.VISIBLE);
						if (lineView != null) lineView.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(android.view.View.GONE);
						if (lineView != null) lineView.setVisibility(android.view.View.GONE);
						if (textView != null) textView.setVisibility(android.view.View.GONE);
					}

					// Stream metadata (i.e. shoutcast stats)
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(android.view.View.VISIBLE);
						if (lineView != null) lineView.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(android.view.View.GONE);
						if (lineView != null) lineView.setVisibility(android.view.View.GONE);
						if (textView != null) textView.setVisibility(android.view.View.GONE);
					}

					// Description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(android.view.View.VISIBLE);
						if (lineView != null) lineView.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(android.view.View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() { public void run()
									{ scrollView.scrollTo(0, trackInfoScrollY); } });
							}
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(android.view.View.GONE);
						if (lineView != null) lineView.setVisibility(android.view.View.GONE);
						if (textView != null) textView.setVisibility(android.view.View.GONE);
					}

				}
				break;
			}
			// Preparing the progress dialog starts the fetch. A live stream with a new address
			// uses StreamInfoTask, one equal to lastBadHtml gets empty info at once, an asset uses
			// AssetInfoTask and anything else StreamMetadataTask; each result reaches
			// showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO:
			{
				if (trackForInfo != null)
				{
					final AudioItem itemForInfo = trackForInfo;
					if (trackForInfo.type.isLiveStream())
					{
						// Only request stream metadata if the stream address differs from the
						// last one stored.
						boolean doHttpRequest = isNewHtml(trackForInfo.uri);
						if (doHttpRequest)
						{
							final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
							{
								public void onTrackInfo(final TrackInfo2 trackInfo)
								{
									showTrackInfo(itemForInfo, trackInfo);
								}
							};
							trackInfoTask = new StreamInfoTask(infoListener);
							((StreamInfoTask)trackInfoTask).execute(itemForInfo.uri);
						}
						else // html unchanged, use static text
						{
							showTrackInfo(itemForInfo, TrackInfo2.empty());
						}
					}
					else // not streaming, use static data
					{
						final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
						{
							public void onTrackInfo(final TrackInfo2 trackInfo)
							{
								showTrackInfo(itemForInfo, trackInfo);
							}
						};
						if (itemForInfo.isAsset())
						{
							trackInfoTask = new AssetInfoTask(infoListener);
							try
							{
								String assetName = itemForInfo.uri;
								String path = currentPlaylist != null ? currentPlaylist.folder : null;
								// The playlist folder prefixes the asset name: folder music and
								// uri a.mp3 open music/a.mp3.
								if (path != null && !"".equals(path))
								{
									assetName = path + "/" + assetName;
								}
								AssetFileDescriptor f = getAssets().openFd(assetName);
								((AssetInfoTask)trackInfoTask).execute(f);
							}
							catch( IOException e )
							{
								// When the asset cannot be opened, state is cleared and the
								// progress dialog is removed on the handler; the fields get title
								// and description only, and the info dialog is not shown.
								e.printStackTrace();

								trackInfoTask = null;
								trackForInfo = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											applyTrackInfo(itemForInfo, 
												TrackInfo2.empty());
										}
									});
								}
							}
						}
						else // not an asset, probably a file
						{
							trackInfoTask = new StreamMetadataTask(infoListener);
							((StreamMetadataTask)trackInfoTask).execute(itemForInfo.uri);
						}
					}
				}
				else
				{
					// No item to fetch, so removing the progress dialog is posted to run after
					// this prepare call returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		String shoutcastInfo;
		// Compared by identity with the TrackInfo2.empty() instance.
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			// With real info, a non-empty song title is appended after a blank line, so item
			// "Station" with song "Tune" gives Station, empty line, Tune. The stats text has an
			// offline line when status is 0 and online otherwise, then listener, peak, maximum and
			// bitrate lines.
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
				(item.title + lineSeparator +
				lineSeparator + trackInfo.getSongTitle()) : item.title;
			shoutcastInfo = getString(trackInfo.status == 0 ?
				R.string.metadata_status_offline : R.string.metadata_status_online) +
				lineSeparator +
				getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
					trackInfo.uniqueListeners) +
				lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
				lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
				lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		// Artist, album and year are always emptied here, so those sections stay hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = shoutcastInfo;
		trackInfoDescription = item.description;
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml; a null url makes no request.
	 */
	private boolean isNewHtml(String url)
	{
		if (url != null)
		{
			String lastHtml = lastBadHtml;
			if (lastHtml == null || !lastHtml.equals(url))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Can be called from a task's listener, so the UI work is posted to the handler. Order
	 * matters: remove the progress dialog, fill the fields, reset the scroll, then show the info
	 * dialog.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		trackForInfo = null;
		if (handler != null)
		{
			final AudioItem finalItem = item;
			final TrackInfo2 finalInfo = trackInfo;
			handler.post(new Runnable() { public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				applyTrackInfo(finalItem, finalInfo);

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				// Null info records the stream address, so the next request for the same stream
				// skips the network and shows static text.
				if (finalInfo == null) lastBadHtml = finalItem.uri;
			}
			});
		}
	}

	/**
	 * Title "T" with artist "A" and year "Y" gives "T (A, Y)"; a URL item also appends its
	 * address. Without a title the file is used. The text is wrapped in the listening_to string,
	 * except that an item with neither title nor file gives an empty string.
	 */
	private String getListeningToText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0,
					hasAlbum = album != null && album.length() > 0,
					hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum) text += ", " + album;
						if (hasYear) text += ", " + year;
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear) text += ", " + year;
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * If the refresh menu item exists its action view expands now; otherwise
	 * startProgressWhenReady lets onCreateOptionsMenu start it once the item exists.
	 */
	private void startRefreshProgress()
	{
		boolean asap = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			asap = false;
		}
		startProgressWhenReady = asap;
	}

	/**
	 * Also clears any pending start request, so a menu built later does not start the progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The adapter is created once with this activity in all three listener roles and the station's
	 * row layout; later calls only swap the playlist. The saved list position is restored
	 * afterwards.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, currentPlaylist,
				R.layout.audio_list_row_radio172899));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// Restore vertical scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int firstVisiblePosition = settings.getInt(ListPositionKey, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}

		// Autoplay if configured, restart if already playing a different playlist
		if (currentPlaylist != null && audioService != null)
		{
			// Autoplay mirrors onServiceConnected: it fires only when the service is stopped or
			// paused on another list. Without a bound service the requests are kept for
			// onServiceConnected.
			if (autoPlayTrack >= 0)
			{
				boolean differentList =
					!currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlay)
			{
				boolean differentList =
					!currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentList))
				{
					playTrack(0);
				}
			}
			else
			{
				// Neither request is pending, so there is nothing to clear.
				return;
			}
			autoPlay = false;
		}
	}

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Forces the time back to visible so it is not left hidden in the middle of a blink.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && timeCurrent != null)
		{
			blinkController.stop();
			timeCurrent.setVisibility(android.view.View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		String event = getEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the list position; onContextItemSelected decodes both. The ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && isPhoneDevice())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				// Play pushes the local playlist to the service and starts its play action at the
				// list's current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					final Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra(
						"com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", currentPlaylist != null ?
						currentPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					String event = getEventName();
					String label = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent pauseIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this station the step goes to the service; otherwise only
				// the local current index moves and the list is redrawn.
				if (isPlayingThisStation())
				{
					final Intent prevIntent =
						new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisStation())
				{
					final Intent nextIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle starts from getDefaultShuffleMode, so a saved preference decides
				// which way it flips.
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// null mode counts as OFF.
				Playlist.RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ?
					currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	protected void onUserLeaveHint()
	{
	}

	/**
	 * The shared audio layout; onCreate fills its music_controls stub with the radio controls.
	 */
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio172899_activity_title);

		// Inflate the radio player controls into the stub
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep their own root id.
			stub.setInflatedId(View.NO_ID);
			android.view.View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Setup the recycler list view of tracks
		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the list skip measuring itself when its contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this); // Simple vertical list
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getDefaultId(this);
		}

		// Restore the track info state
		boolean gettingTrackInfo = false;
		// A showing info dialog or a pending fetch sets gettingTrackInfo, which later selects a
		// max age of 0 for loading.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;

			// The key must stay the same as the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackForInfo = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackForInfo != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Restore the scroll position for the track info text view
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// autoPlay below is true only for a fresh start that did not come from a notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay the first track if this is the first time this activity has been opened.
		autoPlay = savedInstanceState == null && !fromNotification;

		// Unless the manager is already loading a playlist
		if (!Radio172899_PlaylistManager.isLoading(this))
		{
			// Load (or restore) the track names and files into the track list
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio172899_track_types,
				R.array.Radio172899_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAgeMillis;
				// A normal start accepts a saved playlist up to 24 hours old; while a track info
				// dialog is being restored, 0 is passed instead.
				if (!showingTrackInfo && !gettingTrackInfo)
				{
					maxAgeMillis = 1000 * 60 * 60 * 24; // Load playlist up to 24 hrs old
				}
				else
				{
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Same name, source, modes and id as expandPlaylist, but tracks are added directly
				// from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio172899/radio_playlist_616155_389039_172899";
				expander = expander.addTracks(
					this,
					R.array.Radio172899_track_files,
					R.array.Radio172899_track_titles,
					R.array.Radio172899_track_descriptions,
					R.array.Radio172899_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getDefaultShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				currentPlaylist = expander.build();

				refreshList();
			}
		}
		else // The manager is loading; its broadcast delivers the playlist
		{
			// The manager is already loading and its broadcast will deliver the list. Only a first
			// creation recomputes the expandable flag; a running expansion shows the refresh
			// progress.
			if (savedInstanceState == null) // Initial load
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio172899_track_types,
					R.array.Radio172899_track_files);
			}

			if (Radio172899_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Set hardware volume controls to control stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show an ad in the content ad container
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout)); // May be null

		// Reads the current display rotation into lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes the icon colors come from the toolbar theme.
		applyToolbarColors(-1);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon, or removed when sharing is
		// hidden.
		if (showShareItem)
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

		// Now that the refresh item exists, a progress request made earlier is started.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			// Toolbar refresh
			case R.id.refresh:
			{
				// Refresh saves the list position before re-expanding, so refreshList scrolls back
				// to it.
				savePosition();
				expandPlaylist();
				String event = getEventName();
				String label = getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// Go to current track
			case R.id.goto_current_track:
			{
				// Shows the no_current_track toast regardless of playback state.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// Share current track
			case R.id.share:
			{
				String listeningToText = "";
				// Share text comes from the service's now-playing text when it is active (not when
				// it equals no_track), with a remote item's uri appended; otherwise from the
				// list's current item. The station name is the last fallback.
				if (audioService != null && audioService.isActive())
				{
					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && !s.equals(
						getString(R.string.no_track)))
					{
						listeningToText = getString(R.string.listening_to, s);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote())
					{
						if (listeningToText.length() > 0)
						{
							listeningToText += " ";
						}
						listeningToText += nowPlayingItem.uri;
					}
				}
				else
				{
					if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = currentPlaylist.getCurrentItem();
						listeningToText = getListeningToText(currentItem);
					}
				}
				if (listeningToText.length() == 0)
				{
					listeningToText =
						getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(sendIntent);
				result = true;
				break;
			}
			// Turn shuffle mode off
			case R.id.shuffle_mode_off:
			{
				// The shuffle items leave result false, so the superclass also receives them.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			// Turn shuffle mode on
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			// Turn repeat mode "off"
			case R.id.repeat_mode_off:
			{
				// Repeat items count as handled only when a playlist exists.
				if (currentPlaylist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			// Turn repeat mode "all tracks" on
			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			// Turn repeat mode "single track" on
			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			// Stop playing audio
			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			}
		}
		if (result == false)
		{
			if (super.onOptionsItemSelected(item))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Flags a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those onCreate reads. The scroll offset is written only when the info dialog
	 * is showing and its scroll view exists, otherwise onCreate falls back to 0.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackForInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", trackForInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position for the track info text view
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * itemId is the list position set in onTrackContextMenu; -1 means no position and goes to
	 * the superclass. Handled groups return true.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();

		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();

		switch (menuGroup)
		{
			// Show track info
			case 6:
			{
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null)
					{
						boolean isStreaming = audioItem.type.isLiveStream();
						trackForInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Set as ringtone
			case 1:
			{
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						requestSetSound(1, itemId);
					}
					else
					{
						requestWriteSettings(1, itemId);
					}
				}
				break;
			}
			// Set as notification sound
			case 2:
			{
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						requestSetSound(2, itemId);
					}
					else
					{
						requestWriteSettings(2, itemId);
					}
				}
				break;
			}
			// Set as alarm sound
			case 3:
			{
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						requestSetSound(3, itemId);
					}
					else
					{
						requestWriteSettings(3, itemId);
					}
				}
				break;
			}
			// Send URL of selected track
			case 4:
			{
				// Share uses getListeningToText for the chosen item, falling back to the station
				// name when that text is empty.
				if (canShare)
				{
					Intent sendIntent = null;
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(itemId);
						if (audioItem != null)
						{
							String listeningToText = getListeningToText(audioItem);
							if (listeningToText.length() == 0)
							{
								listeningToText =
									getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						}
						else
						{
							Toast.makeText(
								this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Start download and play track
			case 11:
			{
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								int requestId = PendingIdGenerator.next();
								Playlist playlist = currentPlaylist;
								String title = audioItem.title;
								Intent playIntent =
									new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null, this,
									AudioService.class);
								playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
								if (playlist != null)
								{
									playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID",
										playlist.id);
								}
								playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
									Radio172899_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
								}
								Intent loadIntent = Radio172899_PlaylistManager.createLoadIntent(this,
									"Radio172899_playlist.json");
								playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
								if (playPendingIntent != null)
								{
									// With the cache service bound the download starts directly,
									// otherwise a DOWNLOAD intent carries the uri and the autoplay
									// intent.
									if (audioCacheService != null)
									{
										// Directly download this item, autoplay if finished successfully
										audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
									}
									else
									{
										// Start download for this item via Intent to AudioCacheService
										Intent dlIntent = new Intent(
											"com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										dlIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI",
											audioItem.uri);
										dlIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
										dlIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT",
											playPendingIntent);
										startService(dlIntent);
									}
									String event = getEventName();
									String label = getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
			// Queue for download
			case 12:
			{
				// Queues the download without autoplay, directly or via the DOWNLOAD intent.
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									// Directly queue this item for download
									audioCacheService.download(audioItem.uri);
								}
								else
								{
									// Start download for this item via Intent to AudioCacheService
									Intent dlIntent = new Intent(
										"com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									dlIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI",
										audioItem.uri);
									dlIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
									startService(dlIntent);
								}
							}
						}
					}
				}
				break;
			}
			// Stop download
			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (currentPlaylist != null && audioCacheService != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Delete cached file
			case 19:
			{
				// Deletes directly when the cache service is bound, otherwise sends a DELETE
				// intent with the uri.
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent dlIntent = new Intent(
								"com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
							startService(dlIntent);
						}
					}
				}
				break;
			}
			// Restart playback
			case 18:
			{
				// Restart: if the item is the service's current track on this list, the player is
				// released and the saved progress reset to 0; for any other item only the progress
				// is reset, and only with a bound cache service. The list is redrawn when
				// something changed.
				if (audioService != null && currentPlaylist != null)
				{
					boolean modifiedList = false;
					final boolean differentList =
						!currentPlaylist.matches(audioService.getPlaylist());
					if (!differentList && currentPlaylist.isCurrentIndex(itemId))
					{
						modifiedList = true;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
								currentPlaylist.getUri(itemId), 0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(
							currentPlaylist.getUri(itemId), 0);
						modifiedList = true;
					}
					if (modifiedList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Play (resume)
			case 14:
			case 15:
			{
				String event = getEventName();
				String label = getActivityTitleForAnalytics();
				playTrack(itemId);
				break;
			}
			// Pause (also resume if paused)
			case 16:
			{
				// Pause and stop act only when the item is the current track of the list the
				// service is playing.
				if (audioService != null && currentPlaylist != null)
				{
					final boolean differentList =
						!currentPlaylist.matches(audioService.getPlaylist());
					if (!differentList && currentPlaylist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			// Stop the current track
			case 17:
			{
				if (audioService != null && currentPlaylist != null)
				{
					final boolean differentList =
						!currentPlaylist.matches(audioService.getPlaylist());
					if (!differentList && currentPlaylist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Every handled group lands here; unknown groups already returned through the superclass.
		return true;
	}

	/**
	 * The progress dialog is indeterminate. Cancelling it while a task runs cancels the task,
	 * clears the pending item and removes the dialog.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog =
					new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);

							trackInfoTask = null;
							trackForInfo = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				d = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept for onPrepareDialog and onSaveInstanceState. OK and
				// cancel clear showingTrackInfo so recreation does not reopen the dialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);
				builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog,
								final int id)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				d = builder.create();
				break;
			}
			default:
			{
				d = super.onCreateDialog(id);
				break;
			}
		}
		return d;
	}

	/**
	 * Null or empty messages are ignored; otherwise the single toast gets the new text.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the local current index first, then reads the item from the adapter, so nothing plays
	 * without an adapter or for an index it cannot resolve. The play action carries that index.
	 */
	private void playTrack(final int index)
	{
		// Get the selected AudioItem
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ?
			adapter.getItem(index) : null;
		if (item != null) // If item is non-null play it
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra(
					"com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Nulling the title view makes the next syncPlaybackUi rewrite the title, since it
				// sets the title only when the view is not cached.
				trackTitleView = null;
				// If not yet bound, binds with the play intent, and onServiceConnected later syncs
				// the UI; otherwise syncs now.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Acts only when the service plays this station. An active service gives the title (when not
	 * cached), the elapsed time and, while playing, a progress tick; an inactive one shows 0:00.
	 * The buttons follow isPlaying either way.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isPlayingThisStation())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String s = "0:00";
				if (position != -1)
				{
					s = TimeFormatter.format(position);
				}
				setTimeText(s);

				if (audioService.isPlaying())
				{
					if (timeCurrent != null)
					{
						timeCurrent.postDelayed(progressRunnable, 1000); // Milliseconds
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Returns radio_event.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The pause button shows and play hides only when show is true and the service plays this
	 * station; in every other case play shows.
	 */
	private void updatePlayPauseButtons(final boolean show)
	{
		final boolean visible = show && isPlayingThisStation();

		// PlayButton
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// PauseButton
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (visible)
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
	 * Repeat and shuffle keys live in getPrefs, while the list position, player state and track
	 * index keys live in getPreferences.
	 */
	private static final String RepeatModeKey = "REPEAT_MODE";
	private static final String ShuffleModeKey = "PLAYLIST_MODE";
	private static final String ListPositionKey = "listIndex";
	private static final String PlayStateKey = "playerState";
	private static final String TrackIndexKey = "currentTrack";
	/**
	 * Request code for the write-settings screen, apart from the permission codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
}
