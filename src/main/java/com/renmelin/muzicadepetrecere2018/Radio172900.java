/*
 * Runs a radio screen that lists tracks in a RecyclerView, sends transport commands to
 * AudioService and mirrors the player's state in its controls. The playlist is built at once from
 * resource arrays or, when expandable, loaded from a JSON file by a playlist manager service that
 * answers through local broadcasts; a failed load leads to an expansion from resources.
 * AudioService is bound from onStart and unbound in onStop, and its broadcasts drive the buttons,
 * the seek bar and a time label that blinks while paused, but only while the service holds this
 * screen's playlist. Context-menu actions share, fetch track info in background tasks, manage
 * cached downloads or set a sound after permission steps whose choice is carried in
 * pendingPermissionRequest and pendingItemIndex.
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

public class Radio172900 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the style
     * string "material" whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted behind the music controls;
     * it stays 0 until a swatch color other than -1 arrives.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It goes into the saved instance state, is shown again by
     * onCreate after recreation, and the Stopped and now-playing handling compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; every use checks
     * for null because clicks, broadcasts and list refreshes can arrive before the connection
     * exists.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are registered in onStart and unregistered in onStop; null means
     * not registered, which is what both methods test to avoid a double registration or a double
     * unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection when the cache service connects and cleared when it
     * disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * Used for direct cache calls; when it is null the download, queue and delete actions fall
     * back to starting AudioCacheService with an intent instead, and cancelling does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records with files and player state; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and they pass through the saved instance state so a recreated
     * screen can show the same dialog with the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running; non-null means the progress dialog is up. It is parcelled
     * into the saved state, and a restored non-null value makes onCreate treat the screen as
     * fetching info when choosing the load age.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the screen is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned null; isDifferentBadHtml uses it to skip a
     * repeated lookup of that same stream. Declared volatile so a write made on any thread is
     * visible to later readers.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist; it decides between file loading
     * and building from resources in onCreate, and whether onStop saves and onRestart reloads the
     * playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * Play the first track once both the playlist and the service are ready; set only on a fresh
     * launch that did not come from a notification, and cleared after the first attempt whether or
     * not playback started.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when the framework retains a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, non-null only after onCreateOptionsMenu kept it; refresh progress is
     * shown by expanding its action view and hidden by collapsing it.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start it
     * later; it is also saved with the instance state so the request survives recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; it becomes true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * saved with the instance state and used by onCreate to shorten the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance when the two
     * match, so that both sides then share one current index and player state.
     */
    private Playlist playlist;
    private PlaylistLoader audioCacheHandle;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Id passed to StationNames.getName for the fallback share text; -1 means unset and onCreate
     * replaces it with StationNames.getDefaultId.
     */
    int themeColor = -1;
    /**
     * Action code 1, 2 or 3 and the row of a sound request waiting on a permission result; -1 in
     * both means nothing is pending. Every outcome of the permission flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, created on first use, so new messages update the same toast
     * rather than creating another.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts, replaced in applyToolbarColors; secondaryControlColor
     * starts with the same value and is later set to the theme's accent color.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBound is true while connected; bindingAudioService is true from a bindService
     * call until onStop resets it, so onStart does not bind twice and onStop also undoes a bind
     * that has not connected yet.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * Gate the matching context-menu entries in onTrackContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    /**
     * When true the share action is forced into the toolbar with its icon; when false the item is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted here run on the main thread;
     * showTrackInfo and the asset failure path rely on that to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Row to play once ready, read from the AutoPlayTrack intent extra; -1 means none. It takes
     * precedence over autoPlayFirst and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection the controls are synced first, then the playlists are reconciled: an empty
        // service playlist receives this one, and a matching one is adopted here together with the
        // adapter so both sides share one instance. A service holding a different playlist is left
        // alone. Pending auto-play runs last, after that reconciliation.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference gives the service; the
            // result can still be null, which the checks that follow allow for.
            Radio172900.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio172900.this.audioServiceBound = true;
            Radio172900.this.syncPlayerUi();
            // A service that is already paused on this playlist gets the blinking time label at
            // once, matching what a Paused broadcast would do.
            if (Radio172900.this.audioService != null && Radio172900.this.isPlayingThisPlaylist() && Radio172900.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio172900.this.startBlinking();
            }
            if (Radio172900.this.playlist != null && Radio172900.this.audioService != null) {
                Playlist mediaPlayerPlaylist = Radio172900.this.audioService.getPlaylist();
                if (mediaPlayerPlaylist == null || mediaPlayerPlaylist.size() == 0) {
                    Radio172900.this.audioService.setPlaylist(Radio172900.this.playlist);
                    Radio172900.this.audioService.playerType = 3;
                    Radio172900.this.audioService.setAutoPlay(false);
                } else if (Radio172900.this.playlist.matches(mediaPlayerPlaylist)) {
                    Radio172900.this.playlist = mediaPlayerPlaylist;
                    Radio172900.this.audioService.playerType = 3;
                    Radio172900.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio172900.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mediaPlayerPlaylist);
                    }
                }
                // Auto-play is allowed only if the service is stopped, or paused on some other
                // playlist. Example: the service is playing another station, so it is neither
                // stopped nor paused, canAutoPlay is false and nothing is interrupted. The flags
                // are cleared either way, so auto-play is tried once.
                boolean canAutoPlay = Radio172900.this.audioService.isStopped() || (Radio172900.this.audioService.isPaused() && !Radio172900.this.playlist.matches(Radio172900.this.audioService.getPlaylist()));
                if (Radio172900.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio172900.this.playTrack(Radio172900.this.autoPlayTrack);
                    }
                    Radio172900.this.autoPlayTrack = -1;
                    Radio172900.this.autoPlayFirst = false;
                } else if (Radio172900.this.autoPlayFirst) {
                    if (canAutoPlay) {
                        Radio172900.this.playTrack(0);
                    }
                    Radio172900.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio172900.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio172900.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio172900.this.cacheServiceBound = true;
            // The shared audio_cache.dat is made current before this screen's own cache file is
            // merged into it and deleted.
            Radio172900.this.audioCacheService.switchTo("audio_cache.dat");
            Radio172900.this.audioCacheService.mergeAndDelete("Radio172900_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio172900.this.cacheServiceBound = false;
            // The handle depends on the cache connection, so it is dropped with it.
            Radio172900.this.audioCacheHandle = null;
        }
    };
    /**
     * Each tick flips the time label: starting from blinkVisible false, the first tick hides the
     * label and sets the flag, the next shows it again and clears it. stopBlinking stops the ticks
     * and forces the label visible, so a stop leaves it shown.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio172900.this.timeText != null) {
                TextView view;
                int visibility;
                if (Radio172900.this.blinkVisible) {
                    view = Radio172900.this.timeText;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio172900.this.timeText;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio172900.this.blinkVisible = !Radio172900.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes seek bar and time once a second. It reposts itself only while the service reports
     * playing, so it ends by itself after a pause or stop, and syncPlayerUi starts it again.
     * Without a seek bar only the time label is updated, and the repost then goes through the
     * label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio172900.this.audioService != null) {
                if (Radio172900.this.seekBar != null) {
                    int startPosition = Radio172900.this.audioService.getPosition();
                    // -1 from getPosition means no position is known, and the time shows
                    // 0:00.
                    if (startPosition != -1) {
                        Radio172900.this.seekBar.setProgress(startPosition);
                        Radio172900.this.setTimeText(TimeFormatter.format(startPosition));
                    } else {
                        Radio172900.this.seekBar.setProgress(startPosition);
                        Radio172900.this.setTimeText("0:00");
                    }
                    if (Radio172900.this.audioService.isPlaying()) {
                        Radio172900.this.seekBar.postDelayed(Radio172900.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                int position = Radio172900.this.audioService.getPosition();
                if (position != -1) {
                    Radio172900.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio172900.this.setTimeText("0:00");
                }
                if (Radio172900.this.audioService.isPlaying()) {
                    Radio172900.this.timeText.postDelayed(Radio172900.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title "T", no artist, album "B", year "Y" gives
     * "T (B, Y)". A remote item then gets " " and its uri appended. With no title, the uri alone
     * is used. A null item, or one with neither title nor uri, yields an empty string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are listed as artist, then album, then year, each after ", ". Example:
                // title "T", artist "A", album "B", no year gives "T (A, B)"; with none of the
                // three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text stays empty so callers
        // can substitute the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * action is the context-menu action (1 ringtone, 2 notification, 3 alarm), position the row.
     * They are stored first so the permission result, which carries only the request code, can
     * find the row again.
     */
    private void checkPermissionAndSetSound(int action, int position) {
        this.pendingPermissionRequest = action;
        this.pendingItemIndex = position;
        // Without the grant, the request is asked for using the action code as
        // the request code, which onRequestPermissionsResult maps back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the system asks for an explanation, typically
            // after an earlier refusal; only its OK button goes on to the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system request. Any other
                        // outcome forgets the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio172900.this.pendingPermissionRequest = -1;
                                Radio172900.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored action (1, 2 or 3) becomes the request code, which
                                // onRequestPermissionsResult switches on to pick the sound type.
                                ActivityCompat.requestPermissions(Radio172900.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio172900.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio172900.this.pendingPermissionRequest = -1;
                                Radio172900.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio172900.this.pendingPermissionRequest = -1;
                        Radio172900.this.pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
                return;
            }
        } else if (action == 1) {
            setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
        } else if (action == 2) {
            setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
        } else if (action == 3) {
            setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
        }
        // Cleared here only on the immediate path; the asynchronous paths keep the pending values
        // until their dialog or permission callbacks clear them.
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age passed to the playlist manager. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion from resources.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.action.LOAD", null, this, Radio172900_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download load intent,
        // so load, save and expand all act on one JSON file.
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172900_playlist.json");
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the info task callbacks and the asset failure path. It clears the in-flight task
     * and item, then posts to the main-thread handler to swap the progress dialog for the info
     * dialog. Artist, album and year are always blanked, so only title, stream status and
     * description sections can appear. Example: item title "R" with song title "S" gives "R", two
     * line separators, then "S"; an empty song title leaves just "R".
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio172900.this.removeDialog(3);
                    // Null or the empty TrackInfo2 shows only the item title, with no stream block.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Radio172900.this.trackInfoTitle = audioItem.title;
                        Radio172900.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio172900.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
                        // Stream status block, one fact per line: online when status is non-zero
                        // and offline otherwise, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        Radio172900.this.trackInfoShoutcast = new StringBuilder().append(Radio172900.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(Radio172900.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator).append(Radio172900.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator).append(Radio172900.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator).append(Radio172900.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
                    }
                    Radio172900.this.trackInfoArtist = "";
                    Radio172900.this.trackInfoAlbum = "";
                    Radio172900.this.trackInfoYear = "";
                    Radio172900.this.trackInfoDescription = audioItem.description;
                    Radio172900.this.trackInfoScrollY = 0;
                    Radio172900.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set above, so
                    // they must be filled before this call.
                    Radio172900.this.showDialog(2);
                    Radio172900.this.isDifferentBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the local and the service playlist and persists its name under
     * PLAYLIST_MODE, which getPlaylistMode reads before anything else. A null or empty message
     * shows no toast. commit writes synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode and the local playlist by field; the name
     * goes under REPEAT_MODE in the same preferences file as the shuffle mode. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; back
     * presses and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist; in
     * every other case play shows. The buttons are looked up first if they are not cached yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound, the name is null or empty, or no file exists at
     * the path the cache service returns for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. Example: after "u1" failed, "u1"
     * gives false and "u2" gives true; a null url always gives false.
     */
    private boolean isDifferentBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending action first, then offers the system write-settings screen for this
     * package under request code 50; onActivityResult continues from there. The negative button,
     * any other button or a cancel forget the pending action.
     */
    private void requestWriteSettingsPermission(final int action, final int position) {
        this.pendingPermissionRequest = action;
        this.pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio172900.this.pendingPermissionRequest = -1;
                        Radio172900.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                        Radio172900.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio172900.this.pendingPermissionRequest = -1;
                        Radio172900.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio172900.this.pendingPermissionRequest = -1;
                Radio172900.this.pendingItemIndex = -1;
            }
        });
    }

    // Keeps the service's playlist in step with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the same as the local one but matches the new
                // one, the service's current track is carried into the new playlist.
                if (!servicePlaylist.isSame(this.playlist)) {
                    // A new playlist that does not match the service's leaves the service
                    // untouched: this return skips the setPlaylist call below.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is still the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri. Example: the item is in neither, index
                    // ends -1 and the new playlist keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no playlist or the checks above passed; from here the
            // service holds newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast shows the text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means derive the tint from the toolbar theme's text color; if the theme attribute
     * is absent, controlColor keeps its previous value. secondaryControlColor becomes the theme's
     * accent color, falling back to controlColor. The tint goes to the play, pause and stop icons
     * and to the title and time texts.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.secondaryControlColor = this.controlColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType is 1, 2 or 4. The checks run in order: external storage mounted, a
     * playlist exists, the row is valid, the item is not a live stream, and for type 1 the device
     * has telephony. Only then is SetRingtoneService started with the item and the playlist
     * folder.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up when it is not cached yet; a missing label makes the call do nothing.
     */
    private void setTimeText(String text) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter; with no item or no service
     * nothing more happens, though the cursor has moved. Otherwise the service gets this playlist
     * with auto-play off and a play intent carrying TRACK_INDEX. trackTitleText is nulled so
     * syncPlayerUi, which sets the title only when that field is null, fetches the new now-playing
     * text.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleText = null;
            if (this.audioServiceBound) {
                syncPlayerUi();
            } else {
                this.bindingAudioService = true;
                // Not connected yet: the play intent doubles as the bind intent, and
                // onServiceConnected syncs the controls once the connection arrives.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText keeps the text for the saved state even when the title label cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Only the three RingtoneManager types have names; setRingtoneFromItem, the only caller,
     * passes just those, and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The lower-cased prefix plus the suffix gives "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist shell is handed to the manager through setCurrentPlaylist before the service
     * starts, together with the resource array ids to expand from. The manager saves the result to
     * the shared JSON file and answers PLAYLIST_EXPANDED or ERROR, which stop the refresh progress
     * started here. Repeat starts OFF and shuffle comes from getPlaylistMode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio172900_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio172900/radio_playlist_616155_389039_172900";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio172900_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172900_track_files);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172900_track_titles);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172900_track_descriptions);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172900_track_types);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172900_playlist.json");
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the new playlist, then scrolls to the
     * saved listIndex. Auto-play runs only when service and playlist both exist; if the service is
     * not connected yet, the flags stay set and onServiceConnected handles them.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            PlaylistAdapter playlistAdapter;
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio172900));
            } else {
                playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Same rule as in onServiceConnected: play only if the service is stopped, or
                    // paused on another playlist. autoPlayTrack is cleared even when nothing
                    // starts.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Shared file for shuffle and repeat modes, separate from getPreferences, which holds this
     * screen's list position, player state and current track.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sources in order: the stored PLAYLIST_MODE name, then the local playlist, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String saved = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when no row is fully visible, plus the
     * player state name and current index when a playlist exists. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whether it is playing, paused or stopped;
     * false if either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime grant for system settings, so writing them
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE means a
        // device without telephony, which cannot take a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenActionReady = false;
            return;
        }
        this.startProgressWhenActionReady = true;
    }

    /**
     * Also clears a deferred request, so a later menu creation does not start the progress again.
     */
    void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    private void stopBlinking() {
        if (this.blinkController != null && this.timeText != null) {
            this.blinkController.stop();
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop dropped it, and resets the time label to
     * 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service holds this playlist. An active service sets the title only when
     * trackTitleText is null, shows its position or 0:00 for -1, and starts the once-a-second
     * updater while playing; an inactive one shows 0:00. The buttons follow isPlaying in both
     * cases.
     */
    private void syncPlayerUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleText == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Registers the current playlist with the manager before starting the SAVE service, which
     * writes it to the shared JSON file and answers PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.action.SAVE", null, this, Radio172900_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172900_playlist.json");
        Radio172900_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row starts playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group is the action and its item id is the row, which onContextItemSelected
     * reads back. Track info is offered only for a non-null item, and the ringtone entry also
     * needs phone service.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShareTrack) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172900_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and an action is pending, the storage check resumes with it; if
     * writing is still not allowed, the pending values are dropped. The base class is called in
     * every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionRequest == -1 || this.pendingItemIndex == -1)) {
                    checkPermissionAndSetSound(this.pendingPermissionRequest, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and starts at its current index, or 0 with no playlist.
     * Previous and next go to the service when it holds this playlist; otherwise they only move
     * the local cursor and repaint the list. Shuffle toggles the persisted mode and repeat cycles
     * through its three values.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from getPlaylistMode, so a stored preference decides even when
                // the local playlist holds another mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS and the repeating-all
                // toast appears.
                Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row. Every listed group returns true
     * whether or not anything was done; an item id of -1 or an unlisted group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.canSetRingtone) {
                        if (canWriteSettings()) {
                            // With write-settings allowed, the storage check comes next; otherwise
                            // the settings screen is requested first and onActivityResult
                            // continues. Both paths record the pending action and row.
                            checkPermissionAndSetSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.canShareTrack) {
                        String shareText;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                String text = buildShareText(shareItem);
                                // An item that yields no share text falls back to the station name
                                // for themeColor, so the share intent always carries some text.
                                shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.themeColor)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // Storing the item before showDialog(3) matters: onPrepareDialog for
                            // the progress dialog reads it to choose and start the lookup task.
                            this.gettingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemId);
                        // Download then play, only for downloadable items that are not live
                        // streams. A PendingIntent is built that plays this row through
                        // AudioService, carrying playlist id, manager prefix, title and a second
                        // PendingIntent that reloads the playlist file. Each PendingIntent gets
                        // its own request code from PendingIdGenerator. The cache service receives
                        // it to fire after the download, directly when bound or through a DOWNLOAD
                        // intent.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            int requestCode = PendingIdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX", Radio172900_PlaylistManager.getActionPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio172900_PlaylistManager.createLoadIntent(this, "Radio172900_playlist.json");
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(downloadItem.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent means the play request cannot be handed
                                // over, so the download is not started at all.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem queueItem = this.playlist.getItem(itemId);
                        // Queues a download without auto-play, under the same downloadable and
                        // non-live checks as the download-then-play action.
                        if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(queueItem.uri);
                            } else {
                                intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", queueItem.uri);
                                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback here.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                // Both groups simply play the row and record the analytics names.
                case 15:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the stored progress of a row. For the service's current track the
                    // player is released first; any other row is reset only when the cache service
                    // is bound. The list repaints only if something was reset.
                    boolean cleared = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.releasePlayer();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            cleared = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        // Deletes the row's cached file, directly when the cache service is bound
                        // or through a DELETE intent otherwise.
                        AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", deleteItem.uri);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores dialog and menu state,
     * reads the launch extras, then obtains the playlist and finally sets volume stream, ad,
     * rotation and colors. The playlist comes from one of three paths: no new request while the
     * manager is still loading or expanding, a file load for expandable playlists, or a direct
     * build from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean fromNotification;
        boolean gettingInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio172900_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id set on the root of radio_controls instead of
            // overwriting it. onToolbarSwatchReady later finds that root by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingInfo;
            // This key must match the one written in onSaveInstanceState exactly, spelling
            // included, or the value is lost on recreation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-flight lookup counts as getting info, which shortens the playlist load
            // age below.
            if (this.gettingTrackInfoItem != null) {
                gettingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }
        intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a rotation brings a saved state, so autoPlayFirst is false; a fresh launch from
        // a notification also leaves it false, and only a plain fresh launch sets it.
        this.autoPlayFirst = savedInstanceState == null && !fromNotification;
        // While the manager is busy no second request is sent. Only a fresh start recomputes
        // expandability, and the refresh progress is shown only when the manager is expanding.
        if (Radio172900_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio172900_track_types, R.array.Radio172900_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Radio172900_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio172900_track_types, R.array.Radio172900_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day, passed as the file's maximum age; 0 is passed while the
                // info dialog is showing or being fetched.
                loadPlaylistFromFile((!this.showingTrackInfo && !gettingInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio172900/radio_playlist_616155_389039_172900";
                // Non-expandable: the playlist is built on the spot from the four resource arrays,
                // with repeat OFF and the stored shuffle mode, and shown at once.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio172900_track_files, R.array.Radio172900_track_titles, R.array.Radio172900_track_descriptions, R.array.Radio172900_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // With the music stream, the hardware volume keys adjust playback volume while this
        // screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 builds the info dialog and keeps its view in trackInfoView for onPrepareDialog; OK and
     * cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops a
     * running lookup and removes the dialog, so the next showDialog(3) builds and prepares it
     * afresh. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio172900.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio172900.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio172900.this.trackInfoTask != null) {
                            Radio172900.this.trackInfoTask.cancel(true);
                            Radio172900.this.trackInfoTask = null;
                            Radio172900.this.gettingTrackInfoItem = null;
                            Radio172900.this.removeDialog(3);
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
     * The share item, when kept, is forced into the toolbar with its icon. The refresh item is
     * kept only when needRefreshAction is true, and a progress request made before the menu
     * existed starts now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves list position and state before expanding again. Shuffle items apply the mode
     * but leave handled false, so the base class sees them too; repeat items fall through to it
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false passes the item on to the base class as well.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Share text: with an active service, its now-playing text unless that equals
                // no_track, then a remote item's uri. Example: "Song" with uri u gives
                // listening_to of "Song", a space, then u. Otherwise the playlist's current item
                // is used, and empty text falls back to the station name.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, this.themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields, hiding each section's heading, divider
     * and text when its value is null or empty. Id 3 starts the lookup for gettingTrackInfoItem:
     * live streams use StreamInfoTask, asset items AssetInfoTask on the opened asset file,
     * anything else StreamMetadataTask; with no item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View lineView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead of hiding the
                    // section.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers the scroll until after layout, so the restored offset is
                        // applied to measured content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio172900.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last lookup returned null is not queried again; it gets the
                    // title-only dialog right away.
                    if (isDifferentBadHtml(audioItem.uri)) {
                        this.gettingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    // A null result marks this uri as failed for
                                    // isDifferentBadHtml; the dialog still opens, with the title
                                    // only.
                                    Radio172900.this.lastBadHtml = audioItem.uri;
                                }
                                Radio172900.this.showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = audioItem;
                TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        Radio172900.this.showTrackInfo(audioItem, trackInfo);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens "a.mp3" at the asset root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio172900.this.removeDialog(3);
                                    Radio172900.this.showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataCallback);
                this.trackInfoTask = streamMetadataTask;
                streamMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to look up: the progress dialog is removed through the handler rather than
            // left spinning.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio172900.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the action codes set by checkPermissionAndSetSound and map to
     * ringtone, notification and alarm types. A grant uses the stored row; a denial does nothing.
     * The pending values are cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists the ad state is reset and the playlist is refreshed by manager
     * status: EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio172900_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live info dialog
     * only while it is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds AudioService unless already bound or binding, registers each of
     * the three receivers once, then syncs the controls. onStop undoes the binding and the
     * registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // bindingAudioService prevents a second bindService while one is already pending.
        // BIND_AUTO_CREATE starts the service if needed.
        if (!this.audioServiceBound && !this.bindingAudioService) {
            this.bindingAudioService = true;
            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The audio receiver hears state, now-playing, position, track-change and error
            // broadcasts from the player, all in the DEFAULT category.
            IntentFilter audioServiceFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (this.playlistIsExpandable && !Radio172900_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that has not connected yet is also undone, since bindingAudioService stays true
        // until this point.
        if (this.audioServiceBound || this.bindingAudioService) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingAudioService = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again on return; a null trackTitleText
        // also lets syncPlayerUi set the title afresh.
        this.trackTitleText = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // color is the controls background and -1 means none. textColor goes to applyToolbarColors,
        // where -1 means derive from the theme.
        if (color != -1) {
            this.controlsBackgroundColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies player broadcasts to the controls and ignores all of them while the service holds
     * another playlist. STATE_CHANGED switches buttons, blinking, progress and title by state and
     * repaints the list; POSITION_CHANGED moves seek bar and time; NOW_PLAYING_TEXT_CHANGED sets
     * the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio172900.this.isPlayingThisPlaylist()) {
                int position;
                if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
                    intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);
                    // Preparing already shows the pause button and a zeroed position, before any
                    // audio plays.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing:
                            if (Radio172900.this.audioService != null) {
                                Radio172900.this.setTrackTitle(Radio172900.this.audioService.getNowPlayingText());
                            }
                            Radio172900.this.updatePlayPauseButtons(true);
                            Radio172900.this.stopBlinking();
                            if (Radio172900.this.seekBar != null) {
                                Radio172900.this.seekBar.setProgress(0);
                            }
                            Radio172900.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio172900.this.resetProgress();
                            Radio172900.this.updatePlayPauseButtons(false);
                            Radio172900.this.stopBlinking();
                            // Stopped blanks the title unless it currently shows the no_track
                            // text.
                            if (Radio172900.this.statusText != null && !Radio172900.this.statusText.equals(Radio172900.this.getString(R.string.no_track))) {
                                Radio172900.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio172900.this.syncPlayerUi();
                            Radio172900.this.updatePlayPauseButtons(true);
                            Radio172900.this.stopBlinking();
                            break;
                        case Paused:
                            Radio172900.this.updatePlayPauseButtons(false);
                            Radio172900.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change repaints the list so the rows reflect the new state.
                    RecyclerView.Adapter adapter = Radio172900.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio172900.this.seekBar != null) {
                        position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                        Radio172900.this.seekBar.setProgress(position);
                        Radio172900.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    Radio172900.this.setTimeText(TimeFormatter.format(position));
                } else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text while the service is
                    // stopped is blanked unless the title shows no_track. Example: stopped, title
                    // "Song", new text "Next": the title becomes empty.
                    if (text == null || text.length() == 0) {
                        text = Radio172900.this.getString(R.string.no_track);
                    } else if (Radio172900.this.audioService != null && Radio172900.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio172900.this.statusText != null && !Radio172900.this.statusText.equals(Radio172900.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Radio172900.this.setTrackTitle(text);
                } else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio172900.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED adopts the manager's playlist with the stored shuffle mode and repeat OFF, syncs the
     * service, refreshes the list, saves it back and syncs the controls. NOT_LOADED starts an
     * expansion. EXPANDED adopts the result the same way without saving, and ends the refresh
     * progress even if no playlist came back. ERROR ends the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceFollows;
            Playlist.ShuffleMode playlistMode;
            Playlist loaded;
            if ("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, because it compares the
                // service's playlist with the old local one.
                serviceFollows = Radio172900.this.audioService != null && (Radio172900.this.audioService.getPlaylist() == null || Radio172900.this.audioService.getPlaylist().matches(Radio172900.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                playlistMode = Radio172900.this.getPlaylistMode();
                loaded = Radio172900_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio172900.this.playlist = loaded;
                    Radio172900.this.playlist.repeatMode = repeatMode;
                    Radio172900.this.playlist.shuffleMode = playlistMode;
                    Radio172900.this.syncServicePlaylist(Radio172900.this.playlist);
                    Radio172900.this.refreshList();
                    Radio172900.this.savePlaylist();
                    if (serviceFollows) {
                        Radio172900.this.audioService.setPlaylist(Radio172900.this.playlist);
                        Radio172900.this.audioService.playerType = 3;
                    }
                    Radio172900.this.syncPlayerUi();
                    if (Radio172900.this.audioService != null && Radio172900.this.isPlayingThisPlaylist() && Radio172900.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio172900.this.startBlinking();
                    }
                }
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio172900.this.expandPlaylist();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, taken before the expanded playlist replaces the local
                // one.
                serviceFollows = Radio172900.this.audioService != null && (Radio172900.this.audioService.getPlaylist() == null || Radio172900.this.audioService.getPlaylist().matches(Radio172900.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                playlistMode = Radio172900.this.getPlaylistMode();
                loaded = Radio172900_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio172900.this.playlist = loaded;
                    Radio172900.this.playlist.repeatMode = repeatMode;
                    Radio172900.this.playlist.shuffleMode = playlistMode;
                    Radio172900.this.syncServicePlaylist(Radio172900.this.playlist);
                    Radio172900.this.refreshList();
                    if (serviceFollows) {
                        Radio172900.this.audioService.setPlaylist(Radio172900.this.playlist);
                        Radio172900.this.audioService.playerType = 3;
                    }
                }
                Radio172900.this.stopRefreshProgress();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.renmelin.muzicadepetrecere2018.Radio172900.PlaylistManager.broadcast.ERROR".equals(action)) {
                    action = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
                    if (action != null) {
                        switch (PlaylistStatus.valueOf(action)) {
                            case ERROR_EXPANDING:
                                Radio172900.this.stopRefreshProgress();
                                break;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and the player
     * state, off the main thread. With a service connected it also starts queued downloads when
     * auto-download is on, turns stale PLAYING or STREAMING marks into STOPPED and marks the
     * current item. The returned Boolean tells whether anything changed, and onPostExecute
     * repaints the list then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list this task reads from its background thread.
         */
        Radio172900 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is an empty item
                    // so that no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag survives only if caching is enabled and the
                                    // file exists; a DOWNLOADED record without the flag becomes
                                    // cached when the file is there and NONE otherwise.
                                    if (!(cachingEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on; a
                                // PLAYING or STREAMING mark on anything but the service's current
                                // item becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused, and unchanged when
                                // neither.
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with the same rules as in the
                    // loop above.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list repaints only for a task that finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
