/*
 * Shows a radio playlist screen and controls playback through a bound AudioService. The playlist
 * comes either from a saved file or from the track resource arrays, and the
 * Radio172910_PlaylistManager service loads or expands it; the activity reads the result back from
 * that class's getCurrentPlaylist holder when a result broadcast arrives. Commands go to the
 * service as intents. State changes come back as local broadcasts that update the title, time
 * text, seek bar, play/pause buttons and blinking. Context-menu actions start ringtone, share,
 * track-info, download and cache work. A ringtone request stores its type and row in
 * pendingPermissionRequest and pendingPermissionItem until the permission answer arrives. onStart
 * binds the service and registers the receivers, and onStop saves the list, unbinds and
 * unregisters them.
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

public class Radio172910 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the audio service's local broadcasts once onStart has registered it. The action
	 * name picks the branch, and the extras carry the new state, position, now-playing text or
	 * error message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;             // ignore broadcasts while this activity's playlist is not playing
			}

			if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
				intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not one of the PlayerState
				// constant names, so the service must always send a valid name.
				switch (AudioService.PlayerState.valueOf(state)) {
					// A new track is loading. The title is taken from the service, pause is shown,
					// and the position is reset to zero before any POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// The title is cleared unless it currently shows the no_track text, so that
					// placeholder stays visible after a stop.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updatePlaybackUi restarts the once-per-second progress loop for the track
					// now playing.
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					// The time text keeps blinking until a Preparing, Stopped or Playing state
					// calls stopBlinking.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Every state change rebinds all rows, so the list reflects the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches update the time text from the int position. Only the first moves
				// the seek bar, because that field may not have been looked up yet.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track. A non-empty text is blanked while the
				// service is stopped, unless the title already shows no_track, which matches the
				// Stopped branch above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}

			else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here yet
			}

			else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the current title unchanged.
				String message = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs in the background over the playlist and reconciles each item's cache record with the
	 * files on disk and with the audio service's state. It returns Boolean.TRUE when any record
	 * changed, so onPostExecute can redraw the list. The activity field must be set before
	 * execute, because doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Owning activity. The background thread reads its playlist and both service references.
		 */
		Radio172910 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Set by any flag or status change below. It becomes the task's only result.
			boolean activeItemChanged = false;
			AudioItem playingItem = null;
			boolean isPlayingPlaylist = false;

			Playlist activityPlaylist = activity.playlist;
			if ((activityPlaylist != null) && (activity.audioCacheService != null)) {
				boolean enabled = CacheSettings.isEnabled();
				boolean advanceDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// With the service bound, each row is compared with the service's current
					// item. For a different playlist, AudioItem.empty() is used for the comparison
					// instead.
					isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					if (isPlayingPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked once per item, so cancel(true) from onStop ends
						// the loop at the next row.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean itemIsPlaying = item.isSameAs(playingItem);

						// Only uris the cache service knows about are reconciled here. Every item
						// still reaches the playing-state update below.
						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.cached) {      // This indicates we have an external file.
								// When caching is disabled the file counts as missing, so the
								// cached flag is cleared even if the file is still on disk.
								boolean fileExists = enabled && activity.cachedFileExists(cacheItem.fileName);
								if (!fileExists) {          // The external file no longer is there.
									activity.audioCacheService.setCachedFlag(uri, false);
									activeItemChanged = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download is marked cached only if its file is found;
								// otherwise its state drops back to NONE. Either way the row is
								// reported as changed.
								boolean fileExists = enabled && activity.cachedFileExists(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setCachedFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								activeItemChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items start downloading here when auto-download is on. Items
							// that are not downloadable, and live streams, are skipped.
							if (advanceDownload && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								// A PLAYING or STREAMING mark left on a row that the service is no
								// longer playing is reset to STOPPED.
								if (!isPlayingPlaylist || !itemIsPlaying) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									activeItemChanged = true;
								}
							}
						}

						// The row the service is on gets STREAMING or PLAYING while playing and
						// PAUSED while paused. A stopped service leaves the row's status
						// untouched.
						if (isPlayingPlaylist && itemIsPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								activeItemChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								activeItemChanged = true;
							}
						}
					}
				}

				else {
					// Audio service not bound

					int count = activity.playlist.size();
					// Without the audio service only the file-existence checks run, and play
					// states are left as they are.
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.cached) {
								boolean fileExists = enabled && activity.cachedFileExists(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setCachedFlag(uri, false);
									activeItemChanged = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = enabled && activity.cachedFileExists(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setCachedFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								activeItemChanged = true;
							}
						}
					}
				}
			}

			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// The result is boxed because the untyped AsyncTask passes it to onPostExecute as an
			// Object.
			return new Boolean(activeItemChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object args)
		{
			// The cast holds because the only return in doInBackground is a Boolean. A false
			// result skips the redraw.
			if (!isCancelled()) {
				Boolean changed = (Boolean) args;
				if (changed.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView recycler = (RecyclerView) activity.recyclerView;
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * activity's list, a failed load triggers a rebuild from resources, and an expansion error
	 * stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the swap. The service counts as playing this screen's
				// list when it has no list or its list matches the old one, so it can be handed
				// the new object below.
				boolean playingPlaylist = false;
				if (audioService != null) {
					playingPlaylist = (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist));
				}
				// Repeat always restarts at OFF after a load, while shuffle keeps the saved
				// preference read by getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager service passes its result through this holder rather than through
				// the broadcast's extras.
				Playlist newPlaylist = Radio172910_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters here. syncServicePlaylist first copies the service's current
					// index and player state into the new list, and only then are the rows and the
					// saved file refreshed from it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// audioService cannot be null here, because playingPlaylist can only be true
					// after the null check above.
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								startBlinking();
							}
						}
					}
				}
			}

			else if ("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}

			else if ("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This repeats the PLAYLIST_LOADED swap without sending a save, because
				// expandPlaylist already asks the manager to save after expanding. The refresh
				// indicator is hidden even when no playlist arrived.
				boolean playingPlaylist = false;
				if (audioService != null) {
					playingPlaylist = (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist));
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio172910_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}

			else if ("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing for this activity to do here yet
			}

			else if ("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if STATUS is not a PlaylistStatus name. Of the three errors, only
				// a failed expansion changes the screen, by stopping the refresh indicator.
				String status = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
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
			if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			else if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Builds the share text. For example, title T with album A, artist B and year Y gives "T (A,
	 * B, Y)". Artist and year alone give "T (B, Y)". A remote item then gets " " plus its uri.
	 * With no title only the uri is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackDescription = "";

		if (item != null) {
			String title = item.title;
			// An item with no title but a non-empty uri is described by the uri alone. An item
			// with neither, or a null item, gives an empty string, and callers then use the
			// station name instead.
			if ((title != null) && (title.length() > 0)) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;

				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					String metadata = title + " (";
					if (hasAlbum) {
						metadata += trackAlbum;
						if (hasArtist) {
							metadata += ", " + trackArtist;
						}
						if (hasYear) {
							metadata += ", " + trackYear;
						}
					} else if (hasArtist) {
						metadata += trackArtist;
						if (hasYear) {
							metadata += ", " + trackYear;
						}
					} else if (hasYear) {
						metadata += trackYear;
					}
					title = metadata + ")";
				}

				// Remote items also get their uri appended.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackDescription = title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}

		// An empty description returns "" rather than a bare listening_to string, so callers can
		// detect that case.
		return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
	}

	private void setRingtoneWithPermission(int ringtoneType, int itemIndex)
	{
		// ringtoneType 1, 2 and 3 mean ringtone, notification and alarm, and the same number is
		// used as the permission request code. The pair is stored first so the dialog callbacks
		// and onRequestPermissionsResult know which row to act on.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionItem = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the app's own dialog asks first. OK
			// requests the permission, while Cancel or dismissing the dialog clears the pending
			// pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog
					(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio172910.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						}
					});
			} else {
				// The request code is ringtoneType, which onRequestPermissionsResult matches in
				// its cases 1 to 3.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		} else {
			// Permission has been granted. Continue
			switch (ringtoneType) {
				// Maps the menu group numbers to RingtoneManager types. Any other value does
				// nothing.
				case 1:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The pair is cleared after the direct path so a later permission result cannot act on
			// an old row.
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	private void loadPlaylist(long maxAgeInMillis)
	{
		// Asks the manager service to read PLAYLIST_FILENAME; it replies with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. maxAgeInMillis limits how old the saved copy may be: callers pass
		// 24*60*60*1000 = 86,400,000 ms, or 0 from onCreate while track info is showing or being
		// fetched.
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.action.LOAD", null, this, Radio172910_PlaylistManager.class);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The task and pending item are cleared at once. The dialog work is posted through
		// handler, which belongs to the thread that created the activity.
		metadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removing the progress dialog, rather than dismissing it, means the next
					// showDialog builds a new one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					// The scroll is reset so a new track's info starts at the top; onPrepareDialog
					// applies trackInfoScrollY.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					// With no info at all, the uri is remembered in lastHtml. isNewHtml then
					// rejects it, so asking again for the same stream shows the item without
					// another fetch.
					if (info == null) {
						lastHtml = item.uri;
					}
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The mode is applied to the activity's list and to the service's list, then its name is
		// saved under PLAYLIST_MODE, which getShuffleMode reads back with valueOf.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service is told through setRepeatMode and the activity's list through its field. The
		// name is saved under REPEAT_MODE, but lists built or loaded in this class are given OFF.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String text;
		// Real stream info produces five lines: status, listener counts, peak, max and bitrate.
		// Null, or the very object that TrackInfo2.empty() returns, gives only the item title,
		// because this is a reference comparison. item must not be null.
		if ((info != null) && (info != TrackInfo2.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// When the stream reports its own song title, it goes under the item title after a
			// blank line, for example "Title", empty line, "Song".
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + info.getSongTitle()
				: item.title;
			text = new StringBuilder()
				.append(getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
		// every track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, and callers tell them apart by the which argument.
		// cancelListener handles a dismissal by back press or an outside touch.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only when the service is playing this screen's list; otherwise play shows.
		// When both views exist, exactly one of them is visible after this call.
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cachedFileExists(String path)
	{
		// Returns false without a cache service or with a null or empty name. Otherwise the name
		// is turned into a full path by the cache service before the existence test.
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean isNewHtml(String html)
	{
		// True for any non-null value that differs from the remembered one. A null uri is never
		// new, so onPrepareDialog then shows the item without a fetch.
		return (html != null) && !html.equals(lastHtml);
	}

	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
	{
		// Used when Settings.System.canWrite is false. OK opens the system write-settings screen
		// for this package, and the answer comes back through onActivityResult with
		// SETTINGS_REQUEST, which retries using the stored pending pair.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionItem = itemIndex;
		showPermissionDialog
			(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
							startActivityForResult(intent, SETTINGS_REQUEST);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			});
	}

	// Keeps the audio service's playlist position in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a connected service or a new list.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If servicePlaylist.isSame(playlist) holds, the index copy is skipped and only
				// the player state is copied. A service list that does not match the new one
				// returns early and is left in place.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// reports as current. Otherwise the new list is searched, first by item and
					// then by uri. Example: an index of -1 with the current item at position 4 of
					// the new list gives 4.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves that list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so that savePlaybackState stores what the service is
				// actually doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message)
	{
		// One Toast is reused, so quick successive messages replace each other instead of queuing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int textColor)
	{
		// -1 means no color was given, so the text color is read from the toolbar theme. If that
		// attribute does not resolve, toolbarTextColor keeps its previous value.
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}
		// The accent starts as the text color and is replaced by the theme's accent when the theme
		// resolves.
		toolbarAccentColor = toolbarTextColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
		}

		// Each control icon and text is tinted only if its view exists in the inflated controls.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarTextColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarTextColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
	{
		// The checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and for ringtones a phone radio. Each failure shows a long toast and stops. On
		// success, SetRingtoneService does the work and replies through the ringtone broadcasts.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without telephony cannot take a ringtone, but notification and alarm
					// sounds are still allowed.
					if (!hasPhoneHardware() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text)
	{
		// The view is found on first use and cached. When it is absent, this call does nothing.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void playTrack(int index)
	{
		// The index is set on the list before the list is handed to the service. Nothing is sent
		// if the adapter has no item at that index or audioService is null.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play intent carries the track index. Starting the service this way also keeps it
			// running independently of the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
			// again, because it sets the title only when this field is null.
			trackTitleView = null;
			// If the service is not bound yet, binding starts and the UI refresh waits for
			// onServiceConnected.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText keeps the text even when the view is absent; onSaveInstanceState saves it and
		// onCreate restores it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value
		// throws IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void expandPlaylist()
	{
		// Rebuilds the list from the four resource arrays in the manager service. An expander
		// carrying only the name, id and modes is published through setCurrentPlaylist before the
		// service starts. The manager later broadcasts PLAYLIST_EXPANDED and, because
		// SAVE_AFTER_EXPANDING is true, also writes PLAYLIST_FILENAME.
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio172910_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio172910/radio_playlist_616155_389039_172910";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this class's name, so lists built here and in onCreate carry the same id.
		expander.id = getClass().getName();
		Radio172910_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio172910_track_files);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio172910_track_titles);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio172910_track_descriptions);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio172910_track_types);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh action shows progress now, or once the options menu exists.
		showRefreshAction();
	}

	private void refreshPlaylistView()
	{
		// Binds the list to the RecyclerView, restores the saved scroll position and may start
		// auto-play.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later loads reuse it through setPlaylist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio172910));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is the first fully visible row saved by savePlaybackState; 0 scrolls to
			// the top.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// A requested AutoPlayTrack takes priority. It plays only when the service is stopped,
			// or paused on a different playlist (&& binds tighter than ||), and the request is
			// consumed either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a requested track, the first track plays only on a fresh launch that did
				// not come from the notification, and only once.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void savePlaybackState()
	{
		// Saves the scroll row, plus the list's player state name and current index, in the
		// activity's private preferences. Nothing is stored without a layout manager. A row of -1,
		// meaning no fully visible item, is saved as 0.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the connected service's list matches this screen's list; the receivers
		// and button states depend on this check.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// The time view is forced visible because the blinker may have stopped during its hidden
		// phase.
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void showRefreshAction()
	{
		// During onCreate the menu item may not exist yet; startProgressWhenReady then lets
		// onCreateOptionsMenu expand it later.
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideRefreshAction()
	{
		// The deferred flag is also cleared, so a later menu creation does not restart the
		// progress display.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		// Acts only while the service plays this screen's list. While the service is active, the
		// time shows its position, or 0:00 when it reports -1.
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				// The title is refreshed only after the cached view was cleared, which playTrack
				// and onStop do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					// Starts progressRunnable, which reposts itself every second while the service
					// is playing.
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The list is published through setCurrentPlaylist before the SAVE intent, so the manager
		// saves this list to PLAYLIST_FILENAME.
		Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.action.SAVE",
			null, this, Radio172910_PlaylistManager.class);
		intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio172910_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id is the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
		// track info) and its item id is the row position. onContextItemSelected reads both back.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both its flag and telephony hardware. The ringtone,
			// notification and alarm flags start false and share starts true, and nothing here
			// changes them.
			if (ringtoneEnabled && hasPhoneHardware()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio172910_activity_title);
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
		// A resource array lists the possible parent activity class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen, a granted permission continues the stored
		// request into the storage-permission step. Otherwise the pending pair is dropped.
		if (requestCode == SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			Intent intent;

			// Play always hands the activity's list to the service and starts at its current
			// index, or at 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause) {
				// Pause and stop go straight to the service's actions, whichever list it is
				// playing.
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev) {
				// While the service plays this list, prev and next go to the service; otherwise
				// only the current row of the local list moves.
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, which
				// prefers the saved preference over the list's field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or
				// mode is read as OFF.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handledHere = false;

		// The item id is the row position set in onTrackContextMenu. An id of -1, or an unknown
		// group, goes to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 first check write-settings permission (needed only on Android M
				// and later), then storage permission, before setting the sound. The item counts
				// as handled even when its feature flag is off.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					handledHere = true;
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					handledHere = true;
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					handledHere = true;
					break;

				case 4:
					if (shareEnabled) {
						// An item with nothing to describe is shared as listening_to plus the
						// station name chosen by themeColor.
						int msg = -1;
						String text = "";
						Intent intent = null;

						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null) {
								text = describeTrack(shareItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								msg = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							}
						} else {
							msg = R.string.error_no_playlist;
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handledHere = true;
					break;

				// Stores the item in pendingTrack and shows the progress dialog; onPrepareDialog
				// for that dialog starts the metadata task.
				case 6:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(position);
						if (infoItem != null) {
							infoItem.type.isLiveStream();
							pendingTrack = infoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handledHere = true;
					break;

				// Group 11 downloads and plays. A PLAY intent for this row, with the playlist id
				// and a PendingIntent that reloads the saved list, is wrapped in a PendingIntent
				// and given to the cache service as its autoplay intent.
				case 11:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							// Each PendingIntent gets a new request code from PendingIdGenerator,
							// so intents for different rows are not merged by the system.
							int requestCode = PendingIdGenerator.next();
							Playlist plist = playlist;
							String title = cacheItem.title;
							Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY",
								null, this, AudioService.class);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", position);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

							if (plist != null) {
								intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", plist.id);
							}
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
								Radio172910_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
							}
							Intent loadIntent;
							loadIntent = Radio172910_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, PendingIdGenerator.next(),
								loadIntent, 0));

							PendingIntent mainIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (mainIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent to AudioCacheService carries the same uri and autoplay
								// intent.
								if (audioCacheService != null) {
									audioCacheService.download(cacheItem.uri, false, true, mainIntent);
								} else {
									intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", cacheItem.uri);
									intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
									intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", mainIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					handledHere = true;
					break;

				// Group 12 downloads without playing, skipping live streams and items that are not
				// downloadable.
				case 12:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", cacheItem.uri);
								cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handledHere = true;
					break;

				// Group 13 does nothing unless the cache service is bound.
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					handledHere = true;
					break;

				// Groups 14 and 15 both just play the row.
				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handledHere = true;
					break;

				case 16:        // Pause play
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist())) {         // Make sure we are playing the correct playlist
							// Only the current row is acted on; pause requests for other rows are
							// ignored.
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handledHere = true;
					break;

				case 17:        // Stop play
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist())) {         // Make sure we are playing the correct playlist
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handledHere = true;
					break;

				case 18:            // Delete
					if ((audioService != null) && (playlist != null)) {
						boolean needsUpdate = false;
						// Resets the row's saved progress to 0. If the row is playing, the
						// service's player is released first. A row that is not playing changes
						// nothing when there is no cache service.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// The track is being played, so stop it first.
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							needsUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							needsUpdate = true;
						}
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handledHere = true;
					break;

				// Group 19 deletes the cached file, either through the bound service or by sending
				// a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(cacheItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", cacheItem.uri);
								startService(cacheIntent);
							}
						}
					}
					handledHere = true;
					break;

				default:
					break;
			}
		}

		// Unhandled items fall through to the superclass; handled ones return true.
		if (!handledHere) {
			return super.onContextItemSelected(item);
		}

		return handledHere;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio172910_activity_title);
		// The controls stub is inflated with radio_controls. NO_ID keeps the inflated layout's own
		// id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Later code uses recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// themeColor selects the station name used in share texts when no track text is available.
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultId(this);
		}

		boolean gettingInfo = false;
		boolean startPlaying = false;

		// Restores the dialog and title state after recreation. An open info dialog, or a pending
		// track, counts as an info fetch in progress and forces maxAge 0 below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			gettingInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString(STATE_LAST_B7_HTML);
			pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				gettingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean startRequested = false;
		if (intent != null) {
			// AutoPlayTrack names a row to start, with -1 for none. A true fromNotification
			// suppresses auto-play of the first row.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startRequested = intent.getBooleanExtra("fromNotification", false);
		}
		// startPlaying is always false here. So a first launch without the notification extra
		// gives true, and any recreation gives false.
		autoPlayPending = startPlaying || ((savedInstanceState == null) && !startRequested);

		// When the manager is idle, an expandable list is loaded from its saved file and any other
		// list is built directly from the four resource arrays. When the manager is busy, its
		// result broadcast supplies the list later.
		if (!Radio172910_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio172910_track_types, R.array.Radio172910_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 24L * 60L * 60L * 1000L;
				if (showingTrackInfo || gettingInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio172910/radio_playlist_616155_389039_172910";

				expander = expander.addTracks(this,
					R.array.Radio172910_track_files,
					R.array.Radio172910_track_titles,
					R.array.Radio172910_track_descriptions,
					R.array.Radio172910_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these flags; after recreation the saved values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio172910_track_types, R.array.Radio172910_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio172910_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors read its colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// The info view is inflated once per dialog instance, and onPrepareDialog fills it each
		// time it is shown. Closing it with OK or cancel clears showingTrackInfo, so a recreation
		// does not reopen it.
		switch (id) {
			case DIALOG_TRACKINFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;

			// Cancelling the progress dialog cancels the running metadata task and removes the
			// dialog. With no task running, the dialog simply closes.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, share is always shown as an action with its icon; otherwise it is removed
		// from the menu.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the refresh action is needed. A progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch still running for the info dialog before the activity goes
		// away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
			// This entry only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Refresh saves the scroll and player state first, then rebuilds the list from
			// resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			// Share prefers the service's now-playing text, plus the uri of a remote item. While
			// the service is idle it describes the list's current item, and with nothing found it
			// names the station.
			case R.id.share:
			{
				String text = "";
				if ((audioService != null) && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += audioItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = describeTrack(audioItem);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;

				break;
			}

			// Repeat items are handled only when a list exists. Shuffle items always apply but
			// leave handled false, so the superclass also sees them.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll and player state are saved every time the screen leaves the foreground.
		savePlaybackState();
		retainedForConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Artist, album, year, stream info and description each show their heading, divider and
		// text only when non-empty; otherwise all three are hidden. An empty title shows
		// track_has_no_title instead.
		if (id == DIALOG_TRACKINFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = getString(R.string.track_has_no_title);
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						text = trackInfoTitle;
					}
					textView.setText(text);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				View v = trackInfoView.findViewById(R.id.artist_text);
				TextView info = (TextView) v;
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (info != null) {
						info.setText(trackInfoArtist);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				v = trackInfoView.findViewById(R.id.album_text);
				info = (TextView) v;
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (info != null) {
						info.setText(trackInfoAlbum);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				v = trackInfoView.findViewById(R.id.year_text);
				info = (TextView) v;
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (info != null) {
						info.setText(trackInfoYear);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				v = trackInfoView.findViewById(R.id.shoutcast_text);
				info = (TextView) v;
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (info != null) {
						info.setText(trackInfoShoutcast);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				v = trackInfoView.findViewById(R.id.description_text);
				info = (TextView) v;
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (info != null) {
						info.setText(trackInfoDescription);
						info.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a posted Runnable, because the text's
						// height is not known until layout.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The metadata fetch starts here, so each showing of the progress dialog starts a
			// request for pendingTrack. Without a track, a posted call removes the dialog.
			final AudioItem item = pendingTrack;

			if (item == null) {
				if (handler != null) {
					handler.post(
						new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
				return;
			}

			// A stream was requested
			if (item.type.isLiveStream()) {
				// A live stream is queried with StreamInfoTask unless its uri equals lastHtml.
				if (isNewHtml(item.uri)) {
					pendingTrack = item;
					TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 info)
						{
							showTrackInfo(item, info);
						}
					};
					StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
					metadataTask = streamInfoTask;
					streamInfoTask.execute(new String[] {item.uri});
				}
				// It's the same HTML as before so show the item without stream info
				else {
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
			}

			else {
				pendingTrack = item;
				TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(TrackInfo2 info)
					{
						showTrackInfo(item, info);
					}
				};

				// An asset was requested
				if (item.isAsset()) {
					final AudioItem finalItem = item;

					AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
					metadataTask = assetInfoTask;
					try {
						// Asset paths are prefixed with the playlist folder when it has one.
						String filePath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if ((folder != null) && !"".equals(folder)) {
							filePath = folder + "/" + filePath;
						}
						// openFd throws IOException for a missing or compressed asset. The catch
						// then shows the item without metadata.
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
					} catch (IOException exc) {
						exc.printStackTrace();
						metadataTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(finalItem, TrackInfo2.empty());
									}
								});
						}
					}
				}

				// Otherwise read the metadata from the item's uri
				else {
					// Items that are neither live streams nor assets have their metadata read from
					// the uri.
					StreamMetadataTask streamMetadataTask = new StreamMetadataTask(fileListener);
					metadataTask = streamMetadataTask;
					streamMetadataTask.execute(new String[] {item.uri});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone types from setRingtoneWithPermission. A denial, or an
		// empty result from an interrupted request, does nothing. The pending pair is cleared for
		// every code.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen, an expandable list is re-synced from the manager's last status:
		// EXPANDED re-expands, SAVED reloads, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio172910_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				// Load a saved playlist that is less than twenty four hours old.

				long maxAge = 24L * 60L * 60L * 1000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change; onPause resets the
		// flag.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingTrack is saved only when set, and the scroll only while the info dialog shows;
		// onCreate reads both back.
		if (pendingTrack != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(STATE_LAST_B7_HTML, lastHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting prevents a second bind request before onStop resets it.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Receivers go through the local broadcast manager, so only broadcasts sent inside this
		// process reach them. Each is created once per start and cleared in onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172910.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until the service has connected at least once, because audioService is null
		// before that.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved unless the manager is already saving or expanding, and an expansion
		// saves anyway.
		if (playlistExpandable && !Radio172910_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that is still in progress. Both flags are reset so the next
		// onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 leaves the controls background unchanged. The text color is passed on,
		// where -1 again means the theme's color.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	private static boolean defaultEnabled = true;
	/**
	 * One checker is shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static String getAnalyticsEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE. It is a separate file from the activity's own
	 * getPreferences store, which keeps the scroll and player state.
	 */
	private SharedPreferences getAudioPreferences() { return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", Context.MODE_PRIVATE); }
	/**
	 * A saved PLAYLIST_MODE wins; without one, the list's mode, then the service's mode, then
	 * SEQUENTIAL is used. A saved string that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		String saved = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
	 * telephony.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M (API 23), writing system settings needs no runtime grant, so the method
	 * returns true.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Bundle keys for the info dialog state, written in onSaveInstanceState and read in onCreate.
	 */
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String STATE_LAST_B7_HTML = "LastBad7Html";
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	/**
	 * File name that the playlist manager reads and writes for this screen.
	 */
	private final static String PLAYLIST_FILENAME = "Radio172910_playlist.json";

	/**
	 * Request code matched in onActivityResult for the write-settings screen. It stays distinct
	 * from the permission codes 1 to 3.
	 */
	private static final int SETTINGS_REQUEST = 50;
	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Stays -1 until onCreate fills in the default station id.
	 */
	int themeColor = -1;

	/**
	 * On connect, the activity adopts the service's list when it matches its own, or gives its
	 * list to the service when the service has none or an empty one. It then runs any pending
	 * auto-play under the same rule as refreshPlaylistView.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// audioService may end up null here, and the checks below allow for that.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Adopting the service's object puts the activity and the service on one list,
					// so the current index and player state show in the rows.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Evaluates as stopped, or paused on another list. In the stopped case the list
				// match is not checked.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag drops; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// After binding, the cache service is pointed at audio_cache.dat and mergeAndDelete is
			// called with this screen's cache file name.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio172910_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			audioCacheHandle = null;
		}
	};

	// Blinks the current time text
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the time view between visible and invisible. The timing comes from
			// BlinkController.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// While the service is playing, it reads the position once per second and shows -1 as
			// 0:00. It reposts on the seek bar when one exists, otherwise on the time view.
			if (audioService != null) {
				int position;

				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}

				else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated info dialog content; null until onCreateDialog runs.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info text, kept across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Running metadata fetch. It is cleared when the fetch reports, is cancelled, or fails to open
	 * its asset.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Item whose info is being fetched. It is saved across recreation so a restored progress
	 * dialog can start the fetch again.
	 */
	AudioItem pendingTrack;
	/**
	 * Last stream uri recorded by showTrackInfo when no info came back; isNewHtml compares against
	 * it.
	 */
	volatile String lastHtml;

	private CacheSyncTask cacheTask;

	/**
	 * Set in onCreate and cleared once auto-play has been tried after the service connects or the
	 * list is shown.
	 */
	private boolean autoPlayPending;
	/**
	 * Result of Playlist.isExpandable on the track arrays. It selects the load/expand path and
	 * gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainedForConfig;
	/**
	 * Set when progress was requested before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * List currently shown. It can be replaced by a loaded or expanded list, or by the service's
	 * matching object.
	 */
	private Playlist playlist;
	private PlaylistLoader audioCacheHandle;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Ringtone type (1 to 3) and row waiting on a permission answer; both are -1 when nothing is
	 * pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	private int toolbarColor;
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private int toolbarTextColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean titleBlinkOn = false;

	/**
	 * Created during construction on the activity's thread, so posted Runnables run on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Row requested by the launching intent; -1 when there is none or once it has been used.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	boolean showingTrackInfo;

	/**
	 * serviceBound is set on connect. serviceStarting marks a requested bind. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Set in onServiceConnected, kept across a disconnect, and cleared in onDestroy.
	 */
	private AudioService audioService;

	private boolean cacheBound;
	/**
	 * When this is null, CacheSyncTask skips the reconciliation and the cache menu actions send
	 * intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
}
