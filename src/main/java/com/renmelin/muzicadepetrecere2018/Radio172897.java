/*
 * Runs a radio-station screen that lists a playlist of tracks, drives a bound AudioService through
 * intents, and keeps its play/pause/stop controls, title and elapsed-time text in step with the
 * service's local broadcasts. The playlist is either built straight from resource arrays or, when
 * it is expandable, loaded or expanded by Radio172897_PlaylistManager. The manager hands its
 * result back through a static shared slot and a broadcast that PlaylistManagerReceiver handles.
 * onStart binds the service and registers the three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the receivers only exist while the activity is started.
 * Context-menu actions set sounds through a permission chain that ends in SetRingtoneService,
 * share a track description, manage cached downloads, or fetch metadata into a progress dialog (id
 * 3) that is replaced by an info dialog (id 2) whose texts survive recreation through the saved
 * instance state.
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
 * Implements the list's click and context-menu callbacks itself, so refreshList passes this
 * activity to the adapter as both listeners; playback commands are sent as intents to the class of
 * the bound AudioService.
 */
public class Radio172897 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean flag = true;

	/**
	 * Static, so it is shared by every instance; isParentReachable asks it about the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 until onCreate resolves it from StationNames.
	 */
	int themeIndex = -1;

	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers
	 * below, and each receiver field is null while unregistered, which is what onStart checks to
	 * avoid registering twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound assignment
	 * waiting on a permission, both -1 when nothing is pending; they must outlive the settings
	 * screen and the permission prompt, because onActivityResult and onRequestPermissionsResult
	 * resume from them rather than from parameters.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermAction = -1;

	/**
	 * Set by cacheConnection; when audioCacheService is null, the download and delete menu actions
	 * fall back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private PlaylistLoader audioCacheHandle;

	/**
	 * Gate the context-menu entries: onTrackContextMenu adds an entry only when its flag is set,
	 * and onContextItemSelected checks the flag again before acting; shareMenuVisible decides
	 * whether the options menu keeps its share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private Playlist playlist;

	/**
	 * Last text passed to setTitleText, kept even when the view is missing, so it can be saved in
	 * onSaveInstanceState and compared with no_track when playback stops.
	 */
	private String statusText;

	/**
	 * Looked up lazily; playTrackAt and onStop set titleText to null so the next refreshPlaybackUi
	 * fetches the now-playing text again.
	 */
	private TextView titleText;
	private TextView timeText;

	private SeekBar seekBar;

	/**
	 * Flipped on each blinker tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkToggle = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Created during construction on the activity's thread; used to post dialog changes out of
	 * onPrepareDialog and out of task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * serviceBound is set when playerConnection connects; bindPending marks a bindService call
	 * that has not been undone yet, so onStart does not bind twice and onStop unbinds even if the
	 * connection never arrived.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Cancelled and dropped in onStop; the task's loops check isCancelled and stop early.
	 */
	private CacheSyncTask cacheTask;

	private int rotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;
	private int textColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;

	/**
	 * refreshMenuItem only exists after onCreateOptionsMenu; refreshSpinning records a spinner
	 * request made before that so the menu can start it later, and needRefresh decides whether the
	 * refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefresh;

	/**
	 * Set true when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * autoPlayIndex is the track from the AutoPlayTrack extra (-1 when absent) and autoPlayPending
	 * asks for track 0 on a fresh launch; refreshList and onServiceConnected each consume them
	 * once both a playlist and a service are present.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;

	/**
	 * True when the track resources describe a playlist that must go through the playlist manager;
	 * it also decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;


	/**
	 * True while the info dialog (id 2) should be on screen; it is saved so a recreated activity
	 * refills the dialog, and it makes onCreate load the playlist with age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track whose metadata dialog 3 is fetching; it is saved as a Parcelable so the fetch restarts
	 * after recreation, and cleared once results arrive or the dialog is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last live stream whose fetch produced null info; isNewHtml compares against it to
	 * avoid fetching that same URI again.
	 */
	volatile String lastBadHtml;

	// strings are saved to recreate the dialog when the activity is recreated
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog: captured in onSaveInstanceState, reapplied by
	 * onPrepareDialog after layout, and reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;


	/** Returns the "listening to" text describing the given item */
	private String describeTrack(AudioItem currentItem)
	{
		// Builds "title (album, artist, year)" and leaves out empty parts; for example title
		// "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)", while a title
		// alone stays "Song".
		String trackText = "";

		if(currentItem != null)
		{
			String title = currentItem.title;

			if(title != null && title.length() > 0)
			{
				String albumName = currentItem.album;
				String artistName = currentItem.artist;
				String yearText = currentItem.year;

				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;

				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if(hasAlbum)
					{
						title += albumName;

						if(hasArtist)
						{
							title += ", " + artistName;
						}

						if(hasYear)
						{
							title += ", " + yearText;
						}
					}
					else if(hasArtist)
					{
						title += artistName;

						if(hasYear)
						{
							title += ", " + yearText;
						}
					}
					else if(hasYear)
					{
						title += yearText;
					}

					title += ")";
				}

				trackText = title;

				// Remote items also get their URI after a space, so the shared text names the
				// stream as well as the track.
				if(currentItem.isRemote())
				{
					if(trackText.length() > 0)
					{
						trackText += " ";
					}

					trackText += currentItem.uri;
				}
			}
			else
			{
				String itemUri = currentItem.uri;

				// Without a title the URI is used

				if(itemUri != null && itemUri.length() > 0)
				{
					trackText = currentItem.uri;
				}
			}
		}

		// The result is wrapped in the listening_to string, or is empty when no text was found.
		return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
	}


	/**
	 * Second step of the sound-assignment chain, reached once system settings can be written. With
	 * storage permission already held it sets the sound at once; otherwise it asks for
	 * WRITE_EXTERNAL_STORAGE with requestCode, and onRequestPermissionsResult finishes the job
	 * using pendingPermAction. Codes 1, 2 and 3 map to ringtone, notification and alarm in both
	 * switches, so the two must stay in step.
	 */
	private void requestStorageAndSetSound(int requestCode, int itemId)
	{
		// Stored before any prompt, because the dialog callbacks and onRequestPermissionsResult
		// read these fields rather than the parameters.
		pendingPermRequest = requestCode;
		pendingPermAction = itemId;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted

			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation first, then request the permission if the user agrees

				showPermissionDialog(getString(R.string.file_save_permission_request),

					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// showPermissionDialog wires this one listener to both buttons, so the
							// button identifier decides between asking and giving up; any
							// non-positive outcome clears the pending request.
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Passes the stored code so the result comes back to the
									// matching case in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Radio172897.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermRequest = -1;
									pendingPermAction = -1;
									break;

								default:
									pendingPermRequest = -1;
									pendingPermAction = -1;
									break;
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermRequest = -1;
							pendingPermAction = -1;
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
			// Permission has already been granted

			switch(requestCode)
			{
				case 1:
					setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared here because no asynchronous result follows on this path.
			pendingPermRequest = -1;
			pendingPermAction = -1;
		}
	}


	/**
	 * Builds a two-button message dialog where both buttons share clickListener and cancelListener
	 * covers back-press or an outside tap, so callers must tell the buttons apart by their
	 * identifier.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Shows exactly one of play or pause: pause only when isPlaying is true and the service's
	 * playlist matches this screen's, so a service playing another screen's list still shows play
	 * here. The buttons are looked up lazily because the controls are inflated from a ViewStub in
	 * onCreate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPauseButton = isPlaying && isPlayingPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(showPauseButton)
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
	 * Resolves the file path through the cache service and checks that the file exists; it returns
	 * false when there is no cache service or the name is null or empty, which CacheSyncTask
	 * treats as a missing file.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns false for null and for the URI stored in lastBadHtml; for example, after stream u
	 * returned null info, asking for u again shows empty info at once instead of starting another
	 * fetch.
	 */
	private boolean isNewHtml(String html)
	{
		// If html != null then we're checking a new url, so we'll need to get new metadata
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step when the app cannot write system settings: it records the pending action, asks
	 * the user, and on confirmation opens the system write-settings screen for this app with
	 * request code 50. onActivityResult then checks the permission again and continues with
	 * requestStorageAndSetSound using the stored values.
	 */
	private void writeSettingsAndSetSound(int action, int itemId)
	{
		pendingPermRequest = action;
		pendingPermAction = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),

			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermRequest = -1;
							pendingPermAction = -1;
							break;

						default:
							pendingPermRequest = -1;
							pendingPermAction = -1;
							break;
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermRequest = -1;
					pendingPermAction = -1;
				}
			});
	}

	/** Brings the service's playlist in line with a newly loaded or expanded one. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's current track; when the
		// service holds a different playlist that does not match newPlaylist, it returns early and
		// leaves the service alone.
		if(audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if(serviceList != null)
			{
				Playlist.prepare();

				// The callers shown assign the playlist field to newPlaylist just before calling,
				// so this compares the service's list with the new one through isSame.
				if(!serviceList.isSame(playlist))
				{
					if(!serviceList.matches(newPlaylist))
					{
						return;
					}

					// Trusts the service list's index only if the item there is the item the
					// service reports as current, and otherwise searches newPlaylist by item, then
					// by URI; for example index 4 holding the current item stays 4, while a stale
					// index with the item found at 2 in newPlaylist gives 2.
					int currentTrackIndex = serviceList.getCurrentIndex();

					if(currentTrackIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(currentItem);

							if(currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if(newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// Copies the service's player state so the rows show the same playing or paused
				// state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	private Toast toast = null;

	/**
	 * Reuses one Toast and replaces its text, so quick successive messages update a single toast;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Takes a text color, or -1 to derive one from the toolbar theme attribute, and stores it in
	 * textColor. toolbarTint becomes the theme's accent color, with textColor as the fallback, and
	 * the playback icons and texts are painted with textColor. If -1 is passed and no toolbar
	 * theme resolves, the previous textColor stays in use.
	 */
	private void applyToolbarColors(int backgroundColor)
	{
		if(backgroundColor == -1)
		{
			int toolbarStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if(toolbarStyleId != 0)
			{
				int newTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
				textColor = newTextColor;
				backgroundColor = newTextColor;
			}
		}
		else
		{
			textColor = backgroundColor;
		}

		// Starts as the text color so it keeps that value when no toolbar theme resolves below.
		toolbarTint = textColor;

		int toolbarStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if(toolbarStyleId != 0)
		{
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyleId), textColor);
		}

		// Set toolbar content colors

		ImageView play = (ImageView) findViewById(R.id.play);

		if(play != null)
		{
			// SRC_IN replaces the icon's colors with textColor and keeps its shape.
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if(pause != null)
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);

		if(titleText != null)
		{
			titleText.setTextColor(textColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);

		if(timeText != null)
		{
			timeText.setTextColor(textColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);

		if(stop != null)
		{
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Applies the mode to both this screen's and the service's playlist so it takes effect during
	 * playback, then persists it under PLAYLIST_MODE, the key getPlaylistShuffle reads first, and
	 * shows msg only if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String msg)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = newMode;
		}

		// The audio service's playlist gets the new shuffle mode as well

		Playlist audioServicePlaylist = null;

		if(audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}

		if(audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = newMode;
		}

		// Save shuffle mode preference

		SharedPreferences prefs = getAppPreferences();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: the service first, then the local playlist, then
	 * the REPEAT_MODE preference and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save repeat mode preference

		SharedPreferences prefs = getAppPreferences();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}


	/**
	 * Last step of the sound-assignment chain. The checks run in this order: external storage
	 * mounted, playlist present, index valid, item not a live stream, and, for ringtones, a device
	 * with phone service. Only when all of them pass does it start SetRingtoneService with the
	 * item, the playlist folder and the sound type; each failure ends in a long toast.
	 */
	private void setSoundFromItem(int id, int soundType)
	{
		// Don't try this unless the sdcard has been mounted.

		if(Environment.MEDIA_MOUNTED.equals(Environment
			.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;

				if(playlist.isValidIndex(id))
				{
					item = playlist.getItem(id);
				}

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							soundTypeName(soundType)), Toast.LENGTH_LONG)
							.show();
					}
					else if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						// Start service to set selected sound

						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No sdcard is available.

			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the elapsed-time view lazily and does nothing if the layout has none.
	 */
	private void setTimeText(String text)
	{
		if(timeText == null)
		{
			timeText = (TextView)findViewById(R.id.time_current);
		}

		if(timeText != null)
		{
			timeText.setText(text);
		}
	}

	/**
	 * Selects index on the local playlist. Only if the adapter has an item there and the service
	 * is connected does it give the service this playlist and send its play action with that
	 * index; otherwise just the local current index moves.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem aitem = adapter != null ? adapter.getItem(index) : null;

		if(aitem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
			startService(intent);

			// Setting the view to null makes refreshPlaybackUi fetch the now-playing text again.
			titleText = null;

			// When not yet bound, binding with the same intent leads to onServiceConnected, which
			// refreshes the UI instead.
			if(serviceBound)
			{
				refreshPlaybackUi();
			}
			else
			{
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches the
	 * saved state.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if(titleText == null)
		{
			titleText = (TextView)findViewById(R.id.track_title);
		}

		if(titleText != null)
		{
			titleText.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String soundTypeName(int type)
	{
		int resId;

		switch(type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String eventName()
	{
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * Publishes a playlist built here without tracks (name, AUTOMATIC source, stored shuffle mode,
	 * repeat OFF, this class's name as id) through the manager's static shared slot, then starts
	 * the manager with the resource array ids to expand from. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR, and the receiver stops the spinner started here in the expanded
	 * case and on an expansion error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio172897_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Radio172897/radio_playlist_616155_389039_172897";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffle();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio172897_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172897_track_files);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172897_track_titles);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172897_track_descriptions);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172897_track_types);

		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172897_playlist.json");
		// Asks the manager to save the expanded result under the same file name that loadPlaylist
		// reads.
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		syncRefreshAction();
	}


	/**
	 * Attaches or updates the adapter, scrolls to the first row saved by savePlaybackState, then
	 * runs any pending auto-play once both a playlist and a service are available.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio172897));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Activity-private preferences, separate from the named file getAppPreferences opens;
		// listIndex defaults to 0, so a first run starts at the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if(prefs != null)
		{
			int prevIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(prevIndex);
			}
		}

		if(playlist != null && audioService != null)
		{
			// If the id != -1 a track was selected so we'll play that immediately

			if(autoPlayIndex >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean isPaused = audioService.isPaused();
				boolean isStopped = audioService.isStopped();

				// Auto play happens only while the service is stopped, or when it is paused on
				// another playlist. A service that is playing is never interrupted.
				if(isStopped || (isPaused && !samePlaylist))
				{
					playTrackAt(autoPlayIndex);
				}

				// Consumed even when playback was not started, so a later refresh never replays
				// the click.
				autoPlayIndex = -1;
			}
			else if(autoPlayPending)
			{
				// Without a clicked track, a fresh launch starts the first track under the same
				// conditions.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean isPaused = audioService.isPaused();

				if(audioService.isStopped() || (isPaused && !samePlaylist))
				{
					playTrackAt(0);
				}
			}

			// Cleared only when playlist and service were both present; otherwise the request
			// waits for onServiceConnected.
			autoPlayPending = false;
		}
	}


	/**
	 * A named preferences file, distinct from the activity's own getPreferences file; it holds
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences()
	{
		SharedPreferences prefs = getSharedPreferences(
			"com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Resolution order: the saved PLAYLIST_MODE, then the local playlist's mode, then the
	 * service's, then SEQUENTIAL; valueOf throws IllegalArgumentException if the stored text names
	 * no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistShuffle()
	{
		SharedPreferences prefs = getAppPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}

			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}


	/**
	 * Saves nothing unless the list has a layout manager. It stores the first fully visible row (0
	 * when no row is fully visible) plus the playlist's player state and current track.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(firstVisibleIndex == -1)
			{
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);

					if(playlist != null)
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
	 * True when the bound service's playlist matches this screen's, and false without a service or
	 * playlist; it checks only playlist identity, not whether audio is playing, and most handlers
	 * use it to ignore service activity that belongs to another screen.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean hasAudioService = audioService != null;

		if(!hasAudioService)
		{
			return false;
		}

		boolean hasPlaylist = playlist != null;

		if(!hasPlaylist)
		{
			return false;
		}

		return playlist.matches(audioService.getPlaylist());
	}


	/**
	 * Before API 23 there is no runtime approval for writing system settings, so it returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
	 * phone, which hides the ringtone menu entry and blocks ringtone assignment.
	 */
	private boolean hasPhoneService()
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Expands the refresh item's action view to show progress; if the menu is not built yet, it
	 * sets refreshSpinning so onCreateOptionsMenu does this later, and clears the flag when it can
	 * act now.
	 */
	private void syncRefreshAction()
	{
		refreshSpinning = refreshMenuItem == null;

		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Resets the refresh action.
	 */
	private void hideRefreshAction()
	{
		// Collapsing and clearing refreshSpinning together keeps a deferred spinner from starting
		// once the menu appears.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Sync the player controls with the service state.
	 */
	private void refreshPlaybackUi()
	{
		boolean hasAudioService = audioService != null;

		if(!hasAudioService)
		{
			return;
		}

		// Returns without touching the controls when the service is busy with another screen's
		// playlist.
		boolean isActive = isPlayingPlaylist();

		if(!isActive)
		{
			return;
		}

		// When the service reports isActive() false, only the time is reset to 0:00 before the
		// buttons are updated.
		boolean hasTrack = audioService.isActive();

		if(hasTrack)
		{
			if(titleText == null)
			{
				// If the UI isn't laid out yet (like if we're restoring the activity) make
				// sure we set the text so what's playing is visible

				setTitleText(audioService.getNowPlayingText());
			}

			int currentPosition = audioService.getPosition();

			String text;

			// -1 means the service has no position yet, which is shown as 0:00.
			if(currentPosition != -1)
			{
				text = TimeFormatter.format(currentPosition);
			}
			else
			{
				text = "0:00";
			}

			setTimeText(text);

			// Starts the once-per-second progressTicker only while playing; the ticker reposts
			// itself until playback stops.
			if(audioService.isPlaying())
			{
				if(timeText != null)
				{
					timeText.postDelayed(progressTicker, 1000);
				}
			}
		}
		else
		{
			String text = "0:00";
			setTimeText(text);
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}


	/**
	 * Hands the current playlist to the manager through its static shared slot before the SAVE
	 * action starts, so the slot must be set first; the reply arrives as PLAYLIST_SAVED, which the
	 * receiver ignores.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.action.SAVE",
			null, this, Radio172897_PlaylistManager.class);

		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172897_playlist.json");

		Radio172897_PlaylistManager.setSharedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Receives the service's local broadcasts while the activity is started and mirrors them onto
	 * the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore state changes, error messages, etc if this service is broadcasting
			// for other activities.

			if(!isPlayingPlaylist())
			{
				return;
			}

			int pos;

			if("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");

				intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlayerState.valueOf(stateName))
				{
					// Preparing shows pause at once, ends any blinking and resets the bar and
					// time, so the new track appears before its audio starts.
					case Preparing:

						if(audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if(blinker != null && timeText != null)
						{
							blinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// Stopped rewinds the controls, ends the paused blink and blanks the title
					// unless it already reads no_track.
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if(blinker != null && timeText != null)
						{
							blinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						if(statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;

					// Playing restarts the progress ticker through refreshPlaybackUi and ends any
					// blinking.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						if(blinker != null && timeText != null)
						{
							blinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						break;

					// Paused blinks the time text until a later state stops the blinker.
					case Paused:
						updatePlayPauseButtons(false);

						if(blinker != null)
						{
							blinker.start();
						}

						break;

					default:
						break;
				}

				// Rows show player state too, so the whole list is redrawn after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position moves the bar when one is attached and updates the time text
				// either way.
				if(seekBar != null)
				{
					pos = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					pos = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped unless the title already shows no_track, matching the Stopped case.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if(audioService != null)
				{
					AudioService.PlayerState audioServiceState = audioService.getState();

					if(audioServiceState == AudioService.PlayerState.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTitleText(text);
			}
			else if("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");

				if(text != null)
				{
					setTitleText(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's results; the new playlist is read from the manager's static
	 * shared slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Keep playing if this is our playlist

				boolean restartPlayback = false;

				// Decided before the playlist field is replaced, by comparing the service's list
				// with the old one; a service with no playlist, or one matching the old list,
				// receives the new list below.
				if(audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
				{
					restartPlayback = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffle();

				Playlist loadedPlaylist = Radio172897_PlaylistManager.getSharedPlaylist();

				if(loadedPlaylist != null)
				{
					// Use the one the playlist manager gave us

					playlist = loadedPlaylist;

					// Repeat is forced to OFF for a loaded playlist, while shuffle comes from
					// getPlaylistShuffle.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if(restartPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					boolean isPlaying = isPlayingPlaylist();

					// A paused state reached before this screen registered its receiver would
					// otherwise never start the blink.
					if(audioService != null && isPlaying &&
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing loaded, so now expand default playlist

				expandPlaylist();
			}
			else if("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Keep playing if this is our playlist

				boolean restartPlayback = false;

				if(audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
				{
					restartPlayback = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffle();

				Playlist loadedPlaylist = Radio172897_PlaylistManager.getSharedPlaylist();

				if(loadedPlaylist != null)
				{
					// Use the one the playlist manager gave us

					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if(restartPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Ends the spinner started by expandPlaylist whether or not a playlist came back.
				hideRefreshAction();
			}
			else if("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No-op
			}
			else if("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS is parsed with valueOf, so it must name a PlaylistStatus constant; only
				// an expansion error needs UI work, stopping the spinner.
				String stateName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");

				if(stateName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);

					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-URI records with the files on disk
	 * and, when the service is connected, with the player's state. It returns whether anything
	 * changed, and onPostExecute then redraws the list. It reads the activity's fields from the
	 * worker thread through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio172897 activity;

		@Override
		protected final Object doInBackground(Object[] x)
		{
			boolean changed = false;

			Playlist playlist = activity.playlist;

			if(playlist != null && activity.audioCacheService != null)
			{
				// Read once per run so every item is judged against the same settings.
				boolean useCache = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					// Synchronize cached status with the files and the player state

					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem;

					// On another playlist AudioItem.empty() is used, so isSameAs matches no row
					// and no row is treated as current.
					if(samePlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();

					// Stops early once cancelled, for example after onStop cancels the task.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if(activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A cached flag survives only if caching is on and the file
								// exists; otherwise it is cleared.
								if(cacheItem.cached)
								{
									if(!(useCache && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download without the flag gets the flag when the
									// file exists and drops back to NONE when it does not; for
									// example a deleted file turns DOWNLOADED into NONE.
									if(useCache && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setCachedFlag(uri, true);
									}
									else
									{
										// File doesn't exist - update status

										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// Read from the record fetched before the updates above.
								CacheItem.CacheState cacheItemState = cacheItem.state;

								// With auto-download on, queued entries that are downloadable and
								// not live streams are started again.
								if(autoDownload &&
									cacheItemState == CacheItem.CacheState.QUEUED)
								{
									// Restart entry if it was queued

									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if((cacheItemState == CacheItem.CacheState.PLAYING ||
									cacheItemState == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !isCurrent))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live player state.
							if(samePlaylist && isCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service - only sync cached status with the files

					int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;

							if(activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if(cacheItem.cached)
								{
									// Valid cached entries are left alone and do not count as a
									// change.
									if(useCache && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									activity.audioCacheService.setCachedFlag(uri, false);
								}
								else
								{
									// Only DOWNLOADED records need reconciling here; any other
									// state is skipped.
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if(useCache && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setCachedFlag(uri, true);
									}
									else
									{
										// File doesn't exist - update status

										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								// Reached only after one of the updates above.
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean returned by doInBackground; the redraw is skipped if the task was
			// cancelled.
			Boolean b = (Boolean)result;

			if(!isCancelled() && b && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binding callbacks for the audio service; onServiceConnected is where playlist adoption and
	 * deferred auto-play run.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its last reference.
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;

			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Refreshes first so the controls reflect a track that is already playing when the
			// screen returns.
			refreshPlaybackUi();

			boolean isPlaying = isPlayingPlaylist();

			if(audioService != null && isPlaying &&
				audioService.getState() == AudioService.PlayerState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			// If the service already has a matching playlist, use it instead of ours

			if(playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist is replaced by this screen's without
				// starting playback.
				if(audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// A matching service playlist replaces the local one, so both share the
					// current index and state.
					if(playlist.matches(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// Computed after adoption, so a service paused on this same playlist never
				// auto-plays; a stopped service plays, one paused on another list plays, and one
				// that is playing is left alone.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if(autoPlayIndex >= 0)
				{
					// The user clicked a list item

					if(canAutoPlay)
					{
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					if(canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	};

	/**
	 * Connection to the cache service; onServiceDisconnected clears cacheBound and
	 * audioCacheHandle but leaves audioCacheService set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheHandle = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;

			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// Consolidate cache and save changes

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio172897_cache.dat");
		}
	};


	/**
	 * Builds the controls from a ViewStub and restores dialog and refresh state. It then starts
	 * the manager, builds the playlist directly, or waits for a manager that is already busy.
	 * Binding to the service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio172897_activity_title);

		ViewStub auxControls = (ViewStub) findViewById(R.id.music_controls);

		if(auxControls != null)
		{
			// The stub inflates radio_controls, and NO_ID leaves the inflated root with the id
			// from its own layout.
			auxControls.setLayoutResource(R.layout.radio_controls);
			auxControls.setInflatedId(View.NO_ID);

			View merged = auxControls.inflate();

			if(merged == null)
			{
				auxControls.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if(this.playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(this.pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(this.stopButton == null)
		{
			this.stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if(this.stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Adapter changes do not resize the list itself.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if(themeIndex == -1)
		{
			themeIndex = StationNames.getDefaultId(this);
		}

		boolean trackLoading = false;

		// Restores what onSaveInstanceState wrote, using the same keys.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending track means a metadata fetch was under way; it restarts when dialog
			// 3 is prepared again.
			if(pendingTrack != null)
			{
				trackLoading = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
			{
				setTitleText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if(intent != null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is requested only on a fresh launch that did not come from a
		// notification; a clicked index from the extra takes priority in refreshList and
		// onServiceConnected.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so nothing is started a second time.
		if(!Radio172897_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio172897_track_types, R.array.Radio172897_track_files);

			if(playlistExpandable)
			{
				needRefresh = true;

				// Load the saved playlist; it may be up to a day old unless track info is being shown

				long age = 0;

				if(!showingTrackInfo && !trackLoading)
				{
					age = 86400000L;
				}

				loadPlaylist(age);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Radio172897/radio_playlist_616155_389039_172897";

				expander = expander.addTracks(this,
					R.array.Radio172897_track_files,
					R.array.Radio172897_track_titles,
					R.array.Radio172897_track_descriptions,
					R.array.Radio172897_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffle();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// After recreation the saved flags already hold these values.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio172897_track_types, R.array.Radio172897_track_files);

				needRefresh = playlistExpandable;
			}

			if(Radio172897_PlaylistManager.isExpanding(this))
			{
				syncRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad banner

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors derive colors from the toolbar theme until
		// onToolbarSwatchReady supplies others.
		applyToolbarColors(-1);
	}

	/**
	 * Each tick flips the time text between visible and invisible; the Paused state starts it, and
	 * Preparing, Playing and Stopped stop it and leave the text visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		public void run()
		{
			if(Radio172897.this.timeText != null)
			{
				if(blinkToggle)
				{
					timeText.setVisibility(View.VISIBLE);
				}
				else
				{
					timeText.setVisibility(View.INVISIBLE);
				}

				blinkToggle = !blinkToggle;
			}
		}
	});

	/**
	 * Reads the service position, updates the seek bar if present and the time text, and reposts
	 * itself after 1000 ms while the service is playing, giving once-per-second updates that end
	 * by themselves when playback stops; a position of -1 shows 0:00.
	 */
	private Runnable progressTicker = new Runnable()
	{
		public void run()
		{
			if(audioService != null)
			{
				int pos;

				if(seekBar != null)
				{
					pos = audioService.getPosition();

					String posString;

					if(pos != -1)
					{
						posString = TimeFormatter.format(pos);
						seekBar.setProgress(pos);
						setTimeText(posString);
					}
					else
					{
						seekBar.setProgress(pos);
						posString = "0:00";
						setTimeText(posString);
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else
				{
					pos = audioService.getPosition();

					String posString;

					if(pos != -1)
					{
						posString = TimeFormatter.format(pos);
						setTimeText(posString);
					}
					else
					{
						posString = "0:00";
						setTimeText(posString);
					}

					if(audioService.isPlaying())
					{
						timeText.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Radio172897.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio172897_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	/**
	 * Negative positions are ignored; any other position is played at once through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position < 0)
		{
			return;
		}

		playTrackAt(position);

		Radio172897.eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id to name the action and the track index as its item id, which is
	 * how onContextItemSelected recovers both; an invalid index adds nothing.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index)
	{
		if(playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);

		if(item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on devices with phone service, matching the check in
		// setSoundFromItem.
		if(ringtoneAllowed && hasPhoneService())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationAllowed)
		{
			menu.add(2, index, 0,
				R.string.audio_context_menu_notification_sound);
		}

		if(alarmAllowed)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareAllowed)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file within maxAge milliseconds; the answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
			"com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.action.LOAD",
			null, this, Radio172897_PlaylistManager.class);

		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172897_playlist.json");
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by writeSettingsAndSetSound; if
	 * the permission is now granted, the stored action continues to the storage check, and
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermRequest != -1 && pendingPermAction != -1)
				{
					requestStorageAndSetSound(pendingPermRequest, pendingPermAction);
				}
			}
			else
			{
				pendingPermRequest = -1;
				pendingPermAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}

		int id = view.getId();

		// Play resumes from the playlist's current index, or 0 without a playlist, after handing
		// this playlist to the service.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int index = 0;

				if(playlist != null)
				{
					index = playlist.getCurrentIndex();
				}

				intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
				intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

				startService(intent);

				Radio172897.eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// Previous and next go to the service only when it is on this playlist; otherwise only
			// the local cursor moves and the list is redrawn.
			if(isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles based on the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode
			// becomes SEQUENTIAL.
			if(getPlaylistShuffle() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode state = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, taking the current mode from
			// the playlist, or OFF when there is none.
			switch(state)
			{
				case OFF:
					String text = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);

					break;

				case ONE_TRACK:
					text = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);

					break;

				case ALL_TRACKS:
					text = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, text);

					break;

				default:
					return;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track index set by onTrackContextMenu.
	 * An item id of -1 and unknown groups go to the superclass, and every handled group returns
	 * true even if it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if(itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId())
		{
			// The sound groups choose where the permission chain starts: directly at the storage
			// check when settings are writable, otherwise at the write-settings prompt; the group
			// number doubles as the request code.
			case 1:
				// Ringtone
				if(ringtoneAllowed)
				{
					if(canWriteSettings())
					{
						requestStorageAndSetSound(1, itemId);
					}
					else
					{
						writeSettingsAndSetSound(1, itemId);
					}
				}

				break;

			case 2:
				// Notification
				if(notificationAllowed)
				{
					if(canWriteSettings())
					{
						requestStorageAndSetSound(2, itemId);
					}
					else
					{
						writeSettingsAndSetSound(2, itemId);
					}
				}

				break;

			case 3:
				// Alarm
				if(alarmAllowed)
				{
					if(canWriteSettings())
					{
						requestStorageAndSetSound(3, itemId);
					}
					else
					{
						writeSettingsAndSetSound(3, itemId);
					}
				}

				break;

			case 4:
				if(shareAllowed)
				{
					Intent shareIntent = null;

					if(playlist != null)
					{
						AudioItem currentItem = playlist.getItem(itemId);

						if(currentItem != null)
						{
							// Falls back to the station name when the track yields no text.
							String shareText = describeTrack(currentItem);

							if(shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				// Look up track info
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if(audioItem != null)
					{
						// Records the track for dialog 3, whose onPrepareDialog starts the
						// metadata fetch.
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						showDialog(3);
					}
				}

				break;

			case 11:
				// Download and Play
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(itemId);

					if(currentItem != null &&
						currentItem.isDownloadable() &&
						!currentItem.type.isLiveStream())
					{
						// Fresh request codes keep each PendingIntent distinct, so a new
						// download-and-play request does not get back an earlier one with its old
						// extras.
						int playRequestId = PendingIdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = currentItem.title;

						Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null, this, AudioService.class);

						intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

						if(currentPlaylist != null)
						{
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX", Radio172897_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty())
						{
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
						}

						// Also attaches a PendingIntent that starts the manager loading this
						// screen's playlist file.
						Intent loadIntent = Radio172897_PlaylistManager.createLoadIntent(this, "Radio172897_playlist.json");
						intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this, playRequestId, intent, 0);

						if(playIntent != null)
						{
							if(audioCacheService != null)
							{
								// playIntent goes with the download, either directly to the bound
								// cache service or as the AUTOPLAY_INTENT extra of a start intent.
								audioCacheService.download(currentItem.uri,
									false, true, playIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", currentItem.uri);
								downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", playIntent);

								startService(downloadIntent);
							}

							Radio172897.eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// If we can't play after download, don't bother starting download

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(itemId);

					if(currentItem != null &&
						currentItem.isDownloadable() &&
						!currentItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(currentItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}

				break;

			case 13:
				// Cancel download
				if(playlist != null && audioCacheService != null)
				{
					AudioItem currentItem = playlist.getItem(itemId);

					if(currentItem != null)
					{
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}

				break;

			case 14:
			case 15:
				playTrackAt(itemId);

				Radio172897.eventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				boolean canPlaylistBeChanged = false;

				// Pause
				if(audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// Pause and stop act only when the item is the current track of the playlist
					// the service is using; for example, pausing row 3 while row 5 plays does
					// nothing.
					boolean isValidIndex = samePlaylist && playlist.isCurrentIndex(itemId);

					canPlaylistBeChanged = samePlaylist && isValidIndex;
				}

				if(canPlaylistBeChanged)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case 17:
				canPlaylistBeChanged = false;

				// Stop
				if(audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					boolean isValidIndex = samePlaylist && playlist.isCurrentIndex(itemId);

					canPlaylistBeChanged = samePlaylist && isValidIndex;
				}

				if(canPlaylistBeChanged)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case 18:
				// Stop and clear progress

				if(audioService != null && playlist != null)
				{
					// On the current track of the service's list the player is released and the
					// saved progress set to 0; for any other track only the progress is reset,
					// which needs the cache service.
					boolean handled = false;

					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();

						if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}

						handled = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						handled = true;
					}

					if(handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case 19:
				// Delete
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(itemId);

					if(currentItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(currentItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", currentItem.uri);

							startService(intent);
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
	 * Keeps share pinned to the bar when shareMenuVisible and removes it otherwise. The refresh
	 * item is kept only when needRefresh, remembered for syncRefreshAction, and spun at once if a
	 * spinner was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);


		boolean done = true;

		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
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

		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(refreshSpinning)
			{
				syncRefreshAction();
			}

		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		if(done)
		{
			// The superclass call adds its own items, and its result becomes the return value.
			done = super.onCreateOptionsMenu(inflater, menu, false);
		}

		return done;
	}

	/**
	 * Items not handled here, and the shuffle items after they are applied, fall through to the
	 * superclass, whose answer becomes the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		switch(item.getItemId())
		{
			case R.id.repeat_mode_off:

				Playlist.RepeatMode repeatMode;

				// Without a playlist the repeat items do nothing and fall through.
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
					break;
				}

				consumed = false;
				break;

			case R.id.repeat_mode_single:

				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
					break;
				}

				consumed = false;
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
					break;
				}

				consumed = false;
				break;

			case R.id.shuffle_mode_on:

				Playlist.ShuffleMode shuffleMode;
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(shuffleMode, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_off:

				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);
				consumed = false;
				break;

			case R.id.goto_current_track:

				consumed = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			case R.id.stop:

				// Stop playback

				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			// Saves the scroll position first, because the expanded list is shown through
			// refreshList, which scrolls back to the saved row.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				Radio172897.eventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				String shareText = null;

				// Share text is built in this order: the service's now-playing text if the service
				// is active (blank when it is no_track) plus a remote URI; otherwise the
				// playlist's current track through describeTrack; the station name as a last
				// resort.
				if(audioService != null && audioService.isActive())
				{
					shareText = audioService.getNowPlayingText();

					if(shareText == null || shareText.length() <= 0 || shareText.equals(getString(R.string.no_track)))
					{
						shareText = "";
					}
					else
					{
						shareText = getString(R.string.listening_to, shareText);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if(currentItem != null && currentItem.isRemote())
					{
						if(shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();

					shareText = describeTrack(currentItem);
				}
				else
				{
					shareText = "";
				}

				if(shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;

			default:
				consumed = false;
				break;
		}

		// Let parent handle it if we didn't

		if(!consumed)
		{
			boolean parentConsumed = super.onOptionsItemSelected(item);

			if(parentConsumed)
			{
				consumed = true;
			}
			else
			{
				consumed = false;
			}
		}

		return consumed;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean consumed = true;

		if(consumed)
		{
			// call superclass to run the default behavior
			consumed = super.onPrepareOptionsMenu(menu);
		}

		return consumed;
	}

	/**
	 * Finishes a storage request that requestStorageAndSetSound started with the same code; a
	 * denial does nothing, and the pending values are cleared for every code, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingPermAction, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingPermAction, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingPermAction, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermRequest = -1;
		pendingPermAction = -1;
	}

	/**
	 * Writes the keys that onCreate reads back; the scroll offset is taken from the live dialog
	 * view only while it is showing, and otherwise the last stored offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	/**
	 * On return from the background, an expandable playlist is re-synced from the manager's last
	 * status: EXPANDED runs a new expansion, SAVED reloads the file within one day, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio172897_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * A color of -1 keeps the player area's background; textColor is passed on, and -1 there makes
	 * applyToolbarColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if(color != -1)
		{
			toolbarColor = color;

			// Set it for the now playing area

			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);

			if(playerLayout != null)
			{
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the scroll position and current track whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		this.retainingInstance = false;
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds the service with a START intent unless a bind is outstanding, registers each receiver
	 * once with CATEGORY_DEFAULT filters, then refreshes the controls from whatever service is
	 * already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent audioIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START",
				null, this, AudioService.class);

			audioIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");

			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172897.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache pass, and unbinds even if the connection never arrived. It
	 * unregisters the receivers so they are created again on the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable)
		{
			if(!Radio172897_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound || bindPending)
		{
			unbindService(playerConnection);

			serviceBound = false;
			bindPending = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next start look them up again and refetch the title.
		titleText = null;

		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Show ad banner if ad loaded after view was laid out

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dialog 2 is the track info alert built around trackInfoView, and dialog 3 is the
	 * indeterminate progress shown while metadata loads; both the OK button and cancel on dialog 2
	 * clear showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case 2:

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,

						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								showingTrackInfo = false;
							}
						})

					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})

					.create();

				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling while a task runs cancels it and removes dialog 3, so the next
					// request builds a fresh dialog.
					public void onCancel(DialogInterface dialog)
					{
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Dialog 2 is filled from the saved strings, hiding the heading, divider and text of each
	 * section whose string is empty; dialog 3 starts the fetch whose result replaces it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
				// Dialog was recreated after rotating

				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if(titleText != null)
					{
						// A missing title shows track_has_no_title instead.
						String text = trackInfoTitle;

						if(text == null || text.length() <= 0)
						{
							text = getString(R.string.track_has_no_title);
						}

						titleText.setText(text);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);

					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if(artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if(artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if(artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);

					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if(albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if(albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if(albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);

					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null &&
						trackInfoYear.length() > 0)
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if(yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if(yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if(yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if(shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);

					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if(descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scrolling is posted so it runs after the dialog has laid out its
							// text; the offset is restored only when a description is shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if(scrollView != null)
							{
								scrollView.post(
									new Runnable()
									{
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if(descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if(descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;

			case 3:
				final AudioItem track = pendingTrack;

				if(track != null)
				{
					// Live streams use StreamInfoTask unless this URI already failed; assets are
					// read from the app's assets through a file descriptor; all other tracks use
					// StreamMetadataTask.
					if(track.type.isLiveStream())
					{
						if(isNewHtml(track.uri))
						{
							pendingTrack = track;

							TrackInfoTask.Listener streamFinished = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 info)
								{
									showTrackInfo(track, info);
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(streamFinished);
							metadataTask = streamTask;
							streamTask.execute(new String[]{track.uri});
						}
						else
						{
							showTrackInfo(track, TrackInfo2.empty());
						}
					}
					else
					{
						pendingTrack = track;

						TrackInfoTask.Listener metadataFinished = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfo(track, info);
							}
						};

						if(track.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(metadataFinished);
							metadataTask = assetTask;

							try
							{
								String uri = track.uri;

								String file = uri;
								String folder = playlist != null ? playlist.folder : null;

								// Prefixes the playlist folder, so folder "music" and uri "a.mp3"
								// open "music/a.mp3".
								if(folder != null && "".equals(folder) == false)
								{
									file = folder + "/" + uri;
								}

								AssetFileDescriptor afd = Radio172897.this.getAssets().openFd(file);

								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch(IOException e)
							{
								// When the asset cannot be opened, the dialog still finishes and
								// shows empty info.
								e.printStackTrace();

								metadataTask = null;
								pendingTrack = null;

								if(handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(track, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataFinished);
							metadataTask = streamMetadataTask;
							streamMetadataTask.execute(new String[]{track.uri});
						}
					}
				}
				else
				{
					// Without a pending track there is nothing to fetch, so removal of the
					// progress dialog is posted to run after this call returns.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Called by the task listeners and the asset error path; it clears the task state at once,
	 * then on the handler's thread swaps dialog 3 for dialog 2 filled from item and info.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		metadataTask = null;
		pendingTrack = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					// info is compared by reference with TrackInfo2.empty(), so only a real result
					// builds the listener statistics text.
					if(info != null && info != TrackInfo2.empty())
					{
						String newline = System.getProperty("line.separator");

						// A non-empty song title is added after a blank line, so the title reads
						// the item title, an empty line, then the song.
						if(info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Shoutcast metadata

						String shoutcastData = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;

						// The statistics text has five lines: online or offline status, current
						// and unique listeners, peak, maximum, and bitrate.
						shoutcastData += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline;
						shoutcastData += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline;
						shoutcastData += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline;

						shoutcastData += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

						trackInfoShoutcast = shoutcastData;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					// A null info records the URI, so isNewHtml skips fetching it again next time.
					if(info == null)
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
}
