/*
 * Shows one station's playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring its state in the play, pause and stop buttons, the time text and the title line. The
 * track list is either built at once from resource arrays or loaded and expanded by
 * Radio172895_PlaylistManager, whose results arrive as local broadcasts that replace the playlist
 * field. onStart binds the service and registers the receivers that onStop unregisters and
 * unbinds. Media-sound actions pass a write-settings check and a storage permission check before
 * SetRingtoneService starts, and track info dialogs are filled by background tasks that post back
 * through handler.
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
 * Acts as its own click, item-click and context-menu listener: the control buttons,
 * PlaylistAdapter row taps and long presses all call back into this activity, so every user action
 * works on the same playlist and audioService fields.
 */
public class Radio172895 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * -1 marks the station id as unset; onCreate replaces it with StationNames.getDefaultId, and
     * the share actions use it for the fallback text when no track text can be built.
     */
    int stationNameId = -1;
    private int toolbarColor;
    /**
     * Starting colors for text and icons; applyThemeColors overwrites textColor from the toolbar
     * theme or the swatch, and iconColor from the theme accent.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Obtained in onCreate. The three receiver fields below double as registration flags: onStart
     * registers a receiver only while its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop, so a cache sync does not keep running after the activity
     * stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Remember which media action (the ringtone, notification or alarm request code) and which
     * track are waiting for a permission, across the settings screen and the permission dialogs.
     * -1 in either means nothing is pending; every result, refusal and cancel path sets both back
     * to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind. onStop unbinds when this
     * or serviceBindRequested is true.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart or playTrack does not bind again while the
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service, syncs the UI, then settles which playlist the service plays and
        // whether to auto-start a track. syncPlaybackState and the blink check run before the
        // playlist handoff below, so they see whatever playlist the service held at bind time.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This cast is the only place the field receives a service; every later use of
            // audioService is null-checked.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Sync up with the service
            syncPlaybackState();

            // Runs after syncPlaybackState. If the service is paused on this playlist, the time
            // text starts blinking.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Three outcomes: a service with no or an empty playlist gets ours; a service already
            // holding a matching playlist keeps its own instance and this activity adopts it, so
            // the adapter shows the service's current track; any other service playlist is left
            // alone, so playback of another list is not interrupted.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Set the service playlist to ours
                    audioService.setPlaylist(playlist);
                    // The same player type value and autoplay-off setting are applied wherever
                    // this activity hands the service a playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioServicePlaylist)) {
                    // Take ownership of the existing playlist
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // recyclerView is assigned in onCreate, which runs before onStart binds the
                    // service, so it is set by the time this callback arrives.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // && binds tighter than ||, so auto-play is allowed when the service is stopped,
                // or paused on a different playlist. Example: paused on this same playlist gives
                // false, so reopening the screen does not restart the track; stopped gives true
                // whatever the playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track from the launch intent wins over the generic first-track
                // auto-play. Both flags are cleared after one attempt, played or not, so a later
                // reconnect does not auto-play again. When playlist is still null here the flags
                // stay set, and refreshTrackList applies the same rules once the list arrives.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // autoPlayPending is true only for a fresh launch that did not come from a
                    // notification, so this plays the first track on a plain launch.
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Read from the default display in onCreate; getRotation returns one of the Surface rotation
     * constants.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent's AUTO_PLAY_TRACK extra; -1 means none. Consumed
     * once, by onServiceConnected or by refreshTrackList.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onCreate for a fresh launch not started from a notification; cleared after the first
     * auto-play attempt.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    private boolean cacheBound;
    /**
     * On connection the cache service is switched to the shared audio_cache.dat file, and the
     * older per-activity cache file is merged in and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");

            // Merge the old track cache file with the new single global file
            audioCacheService.mergeAndDelete("Radio172895_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheHandle is dropped with the connection; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            audioCacheHandle = null;
        }
    };

    /**
     * Feature switches for the track context menu. onTrackContextMenu only adds the entries whose
     * switch is on, and onContextItemSelected checks the same switch again before acting; with
     * these values only Share and Track info appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * True when the track list is produced by Radio172895_PlaylistManager rather than built in
     * onCreate. It decides whether onStop saves the playlist and whether onRestart reloads it, and
     * it is kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it. Saved in the bundle so a rotation during expansion keeps the
     * spinner.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; when false the item is removed and
     * refreshMenuItem stays null, which turns startRefreshAnimation into a deferred request.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the fixed string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created once by showToast and reused, so each new message goes through the same toast.
     */
    private Toast toast = null;

    /**
     * State of the track info dialog. onSaveInstanceState writes these to the bundle and onCreate
     * reads them back, so the dialog can be refilled with the same text and scroll position after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while the progress dialog is up. It is
     * parcelled into the bundle and restored in onCreate, where it also selects a playlist load
     * age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * URI of the last item whose info came back null. For live streams onPrepareDialog skips the
     * network fetch for this URI and shows empty info instead. Kept in the bundle.
     */
    volatile String lastBadHtml;
    private static boolean firstRun = true;
    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Replaced wholesale in several places: by the service's own instance on connection, by the
     * manager's loaded playlist in PlaylistManagerReceiver, and by the builder in onCreate.
     */
    private Playlist playlist;
    private PlaylistLoader audioCacheHandle;

    /**
     * Looked up lazily with findViewById, in onCreate and again in updatePlayPauseButtons if still
     * null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * seekBar and trackTitleView are nulled in onStop. progressRunnable and the POSITION_CHANGED
     * branch handle a null seekBar by updating only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; it is saved to the
     * bundle and compared against the no_track string when the player stops.
     */
    private String statusText;

    private boolean shareMenuVisible = true;

    private boolean titleBlinkVisible = false;
    /**
     * The runnable flips the time text's visibility on each tick, making it blink while paused.
     * Every path that stops the blink also forces the view VISIBLE, since stopping could otherwise
     * leave it hidden mid-cycle.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after applying: starting from false the ticks go INVISIBLE,
                // VISIBLE, INVISIBLE and so on.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself only when isPlaying is
     * true, so the loop ends by itself on the first tick after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position to report; the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on whichever view exists, the seek bar or the time text.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so runnables posted from the info task
     * callbacks run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title followed by any of album, artist and year in
     * parentheses, then the URI for remote items, or just the URI when there is no title. Example:
     * title Song, album Live, year 1999 on a remote item gives Song (Live, 1999), a space and the
     * URI, all wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem current) {
        String text = "";
        if (current != null) {
            String title = current.title;
            if (title != null && title.length() > 0) {
                String album = current.album;
                String artist = current.artist;
                String year = current.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts are joined with commas in the order album, artist, year, and the
                // parentheses appear only if at least one is non-empty; artist alone gives Song
                // (Artist), nothing extra gives just Song.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // Add the stream URL
                if (current.isRemote()) {
                    // The space is only added when a title part precedes the URI.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            } else {
                // Just use the url
                String url = current.uri;
                // Untitled items fall back to the bare URI; with no URI either, the text stays
                // empty.
                if (url != null && url.length() > 0) {
                    text = current.uri;
                }
            }
        }

        // A null item, or one with neither title nor url, gives an empty string rather than the
        // listening_to format with an empty argument.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172895_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The possible parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * audio_main holds the music_controls stub that onCreate inflates with the radio controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A fullColor of -1 means no swatch color: the control bar keeps its background, but the text
     * colors are still reapplied, and applyThemeColors reads the toolbar theme when correctedColor
     * is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int fullColor, int correctedColor) {
        if (fullColor != -1) {
            toolbarColor = fullColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(correctedColor);
    }

    /**
     * Play hands this activity's playlist to the service, replacing whatever it held, and starts
     * the playlist's current index. Pause and stop act on the service whatever it plays. Previous
     * and next go through the service only when it holds this playlist; otherwise they just move
     * the playlist's cursor and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the audio service playlist to ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start our track
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the player
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop the player
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // Skip to the previous track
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // Skip to the next track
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
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getShuffleMode, so a saved preference decides the current state
                // even if the playlist's own mode differs.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or
                // repeat mode counts as the default from getRepeatModeOff, which is OFF, so the
                // first tap then selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeOff()) {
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
    }

    /**
     * Row taps arrive with the adapter position; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        // Play the selected track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row index as its item id and an
     * action as its group id, which is how onContextItemSelected later knows both the track and
     * the action. The ringtone entry also requires hasPhoneRadio to return true.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem trackOrPodcast = playlist.getItem(itemIndex);

                if (trackOrPodcast != null) {
                    menu.setHeaderTitle(trackOrPodcast.title);

                    menu.add(AUDIO_TRACK_INFO_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    boolean cellPhone = hasPhoneRadio();
                    if (cellPhone) {
                        menu.add(AUDIO_RINGTONE_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(AUDIO_NOTIFICATION_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(AUDIO_ALARM_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(AUDIO_SHARE_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id and takes the track index from the item id. Items with id -1 and
     * unknown groups go to the superclass. A known group that does nothing, for example a disabled
     * feature or a missing service, breaks out of the switch and still reaches the final return
     * true, so the item counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int index = item.getItemId();
        if (index != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case AUDIO_TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem trackOrPodcast = playlist.getItem(index);
                        if (trackOrPodcast != null) {
                            trackOrPodcast.type.isLiveStream();

                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to choose and start the info task.
                            pendingTrack = trackOrPodcast;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;
                case AUDIO_RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; without it the user is sent to
                        // the system screen, and onActivityResult continues with the storage step
                        // using the saved request code and index.
                        if (canWriteSettings()) {
                            requestStorageAndSetMedia(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSetMedia(PERMISSION_REQUEST_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case AUDIO_NOTIFICATION_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetMedia(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsAndSetMedia(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        }
                        return true;
                    }
                    break;
                case AUDIO_ALARM_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetMedia(PERMISSION_REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsAndSetMedia(PERMISSION_REQUEST_ALARM_SOUND, index);
                        }
                        return true;
                    }
                    break;
                case AUDIO_SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem trackOrPodcast = playlist.getItem(index);
                            if (trackOrPodcast != null) {
                                String text = buildNowPlayingText(trackOrPodcast);
                                // buildNowPlayingText returns an empty string for items with
                                // neither title nor URI, so the station name is used instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case PLAYLIST_ITEM:
                case PLAYLIST_ITEM_AUDIO_SERVICE:
                    // Plays the chosen row through the same path as a tap.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case PLAYLIST_ITEM_PAUSE:
                    // Pause and stop only act when the service holds a matching playlist and the
                    // row is its current track; otherwise the action is consumed with no effect.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                // Pause the player
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case PLAYLIST_ITEM_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                // Stop the player
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Resetting the current track releases the player as well as zeroing its saved
                // progress; for any other row only the cache progress is zeroed, which needs the
                // cache service bound. The list is redrawn so the row's state changes.
                case PLAYLIST_ITEM_RESET_STATE:
                    if (audioService != null && playlist != null) {
                        boolean resetAudioService = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Stop the player
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if (audioCacheService != null) {
                                String url = playlist.getUri(index);
                                audioCacheService.setProgress(url, 0);
                            }

                            resetAudioService = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getUri(index);
                            audioCacheService.setProgress(url, 0);

                            resetAudioService = true;
                        }

                        if (resetAudioService) {
                            // Update the adapter
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case PLAYLIST_ITEM_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem trackOrPodcast = playlist.getItem(index);
                        if (trackOrPodcast != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // the same request goes to AudioCacheService as a DELETE intent
                            // carrying the URI.
                            if (audioCacheService != null) {
                                String url = trackOrPodcast.uri;
                                audioCacheService.deleteCachedFile(url);
                                return true;
                            } else {
                                String url = trackOrPodcast.uri;
                                intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", url);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case PLAYLIST_ITEM_QUEUE:
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem trackOrPodcast = playlist.getItem(index);
                        // Live streams and non-downloadable items cannot be queued; the action
                        // then falls through and does nothing.
                        if (trackOrPodcast != null && trackOrPodcast.isDownloadable() && !trackOrPodcast.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                String url = trackOrPodcast.uri;
                                audioCacheService.download(url);
                                return true;
                            } else {
                                String url = trackOrPodcast.uri;
                                intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", url);
                                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Chains three steps: the cache download receives confirmationIntent, that
                // PendingIntent starts AudioService playing this index with the playlist id, title
                // and manager prefix, and the play intent carries a nested LOAD PendingIntent. The
                // two PendingIntents get separate request codes from PendingIdGenerator, so the
                // system keeps them distinct instead of treating them as the same PendingIntent.
                case PLAYLIST_ITEM_QUEUE_AUTOPLAY:
                    // Download the track and start it when done
                    if (playlist != null) {
                        AudioItem trackOrPodcast = playlist.getItem(index);
                        if (trackOrPodcast != null && trackOrPodcast.isDownloadable() && !trackOrPodcast.type.isLiveStream()) {
                            int uniqueId = PendingIdGenerator.next();

                            // Set up a pending intent that asks the service to start the track
                            Playlist thisPlaylist = playlist;

                            String cachedPodcastTitle = trackOrPodcast.title;

                            Intent serviceIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", thisPlaylist.id);
                            }

                            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX", Radio172895_PlaylistManager.getActionPrefix());

                            if (cachedPodcastTitle != null && !cachedPodcastTitle.isEmpty()) {
                                serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", cachedPodcastTitle);
                            }

                            // Lets the service reload the playlist before playing
                            Intent loadIntent = Radio172895_PlaylistManager.createLoadIntent(this, "Radio172895_playlist.json");
                            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

                            // A null PendingIntent aborts with an error toast; otherwise the
                            // download starts through the bound cache service or, if unbound,
                            // through a DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                            // attached.
                            PendingIntent confirmationIntent = PendingIntent.getService(this, uniqueId, serviceIntent, 0);
                            if (confirmationIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackOrPodcast.uri, false, true, confirmationIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", trackOrPodcast.uri);
                                    downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", confirmationIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case PLAYLIST_ITEM_AUDIO_SERVICE_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackOrPodcast = playlist.getItem(index);
                        if (trackOrPodcast != null) {
                            String url = trackOrPodcast.uri;
                            audioCacheService.cancelDownload(url);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls and the list, restores the dialog and title state, reads the auto-play
     * request from the intent, then obtains the playlist: synchronously from resource arrays when
     * it is not expandable, or through the playlist manager otherwise. No service is bound yet;
     * that happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio172895_activity_title);

        // Init the UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the music_controls stub with the radio_controls layout; if inflation returns
        // nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after inflation, so ids from the inflated controls can be found.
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

        // Get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The layout must contain R.id.recycler, since this line dereferences the lookup.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        // Restore the saved state
        boolean getTrackInfo = false;
        // getTrackInfo becomes true when the dialog was showing or an info fetch was in progress;
        // it later picks a playlist load age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Restores the title text before any service state is known; syncPlaybackState may
                // overwrite it later.
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Check for an auto-play track
        Intent intent = getIntent();
        // started becomes true when the launch intent carries FROM_NOTIFICATION.
        boolean started = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            started = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Auto-play is wanted only on a fresh launch. Examples: opened from the launcher gives
        // true; recreated after rotation, with saved state present, gives false; opened from the
        // notification gives false.
        autoPlayPending = savedInstanceState == null && !started;

        // Load the track list
        if (!Radio172895_PlaylistManager.isLoading(this)) {
            // When the manager is not already loading, this decides whether the list must be
            // expanded. An expandable list is loaded from the saved JSON file with a maximum age
            // of 0 while track info is involved and 86400000 ms (24 hours) otherwise; the answer
            // arrives in PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio172895_track_types, R.array.Radio172895_track_files);
            if (playlistExpandable) {
                // Unpack the playlist async
                needRefreshAction = true;
                if (showingTrackInfo || getTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // A non-expandable list is built here from the resource arrays, with repeat OFF,
                // shuffle from getShuffleMode and the class name as its id, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio172895/radio_playlist_616155_389039_172895";
                builder = builder.addTracks(this, R.array.Radio172895_track_files, R.array.Radio172895_track_titles, R.array.Radio172895_track_descriptions, R.array.Radio172895_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // A load is already running. On a fresh launch the flags are recomputed; on recreation
            // the restored values stand. If the manager is expanding, the spinner is requested and
            // appears once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio172895_track_types, R.array.Radio172895_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio172895_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window service's default display may be null, in which case displayRotation keeps
        // -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the initial theme colors (which will be overridden after loading the swatch colors)
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each is created once per id and reused, while onPrepareDialog refills it
     * before every show; removeDialog discards one so the next showDialog builds it again. The
     * info dialog clears showingTrackInfo when closed by OK or by cancelling, so the saved state
     * no longer marks it as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the track,
                // then removes the dialog so the next request starts from a new one. With no task
                // set, cancelling only dismisses it.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, each field block (heading, separator line, text) is shown only when its
     * text is non-empty and hidden as a whole otherwise. For the progress dialog, preparing it is
     * what starts the info fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is restored in a post so it runs after the new text has
                            // been laid out; trackInfoScrollY is 0 for a freshly fetched dialog
                            // and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem trackOrPodcast = pendingTrack;
                if (trackOrPodcast != null) {
                    // Live streams are queried with StreamInfoTask unless this URI is the last one
                    // that returned no info, in which case empty info is shown at once. Other
                    // items use AssetInfoTask for bundled assets and StreamMetadataTask for
                    // everything else; each task reports back through showTrackInfo.
                    if (trackOrPodcast.type.isLiveStream()) {
                        if (isNewBadHtml(trackOrPodcast.uri)) {
                            pendingTrack = trackOrPodcast;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(trackOrPodcast, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackOrPodcast.uri});
                        } else {
                            showTrackInfo(trackOrPodcast, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = trackOrPodcast;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(trackOrPodcast, info);
                            }
                        };
                        if (trackOrPodcast.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String url = trackOrPodcast.uri;
                                // Assets are opened under the playlist's folder when it has one.
                                // Example: folder music and URI a.mp3 open music/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            setTrackInfo(trackOrPodcast, null);
                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                            pendingTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{trackOrPodcast.uri});
                        }
                    }
                } else {
                    // With no track to fetch, the progress dialog is removed in a post rather than
                    // left spinning.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set; it is stored so the animation
     * helpers can reach it, and a request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; shuffle items and unknown ids leave handled false and also
     * go to the superclass. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The jump-to-current entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                    String text = "";
                    // Share text comes from the service while it is active, from the playlist's
                    // current item otherwise, and falls back to the station name. From the
                    // service, the now-playing text is skipped when it equals the no_track string,
                    // and remote items append their URI.
                    if (audioService != null && audioService.isActive()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0) {
                            String noTrack = getString(R.string.no_track);
                            if (!title.equals(noTrack)) {
                                text = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            if (current.isRemote()) {
                                if (text.length() > 0) {
                                    text += " ";
                                }
                                text += current.uri;
                            }
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        text = buildNowPlayingText(current);
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                    }

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    startActivity(intent);

                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop the player
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll position is saved first, then the list is expanded again; the new list
            // arrives as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                    // Save the index
                    saveListIndex();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Only one permission is requested at a time, so the first result decides. Whatever the
     * outcome or the request code, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;

        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setTrackAsMedia(permissionItemIndex, AUDIO_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setTrackAsMedia(permissionItemIndex, AUDIO_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setTrackAsMedia(permissionItemIndex, AUDIO_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The decision re-reads canWriteSettings rather than using resultCode. If access is now
        // granted and a request is pending, the storage step runs; otherwise the pending request
        // is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestStorageAndSetMedia(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Refreshes the player type, binds AudioService once, registers the three receivers and syncs
     * the UI. The final syncPlaybackState runs before the new connection is up, using whatever
     * audioService reference is left from an earlier connection; onServiceConnected syncs again
     * once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; the START action and player type ride
        // along in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Local broadcasts from AudioService about state, title text, position, track and
            // errors; AudioServiceReceiver drops them unless the service plays this playlist.
            IntentFilter audioServiceFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Broadcasts from Radio172895_PlaylistManager; loads, expansions and errors change the
            // list and the refresh spinner.
            IntentFilter playlistFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Sync UI state
        syncPlaybackState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Acts only for an expandable list on return from the stopped state: the manager's stored
     * status decides whether to expand again (EXPANDED) or reload the saved file with a 24-hour
     * age (SAVED); other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // Get the playlist status
            PlaylistStatus status = Radio172895_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload our playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores. The dialog's scroll offset is read from the view only while
     * the dialog is showing; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Persists the list position and current track each time the activity leaves the foreground;
     * refreshTrackList reads the position back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless a save is already running, the cache
     * sync is cancelled, the service is unbound and the receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio172895_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled sync
        // does not redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clean up the audio service connection
        if (serviceBound || serviceBindRequested) {
            // Unbinds whenever a bind was requested, even if the connection never arrived, which
            // also drops a bind that is still pending.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        // Clean up the broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next syncPlaybackState write the title again, since it
        // only sets the title while this reference is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Stops any running info fetch and drops the service reference; the service was already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With correctedColor -1, the text color comes from the toolbar theme when that attribute
     * resolves and otherwise keeps its current value; any other value is used as is. The icon
     * color is the theme's accent, with textColor passed along. The control buttons and the title
     * and time texts are tinted with textColor.
     */
    private void applyThemeColors(int correctedColor) {
        // Without a corrected color, derive the text color from the toolbar theme
        if (correctedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = correctedColor;
        }

        iconColor = textColor;

        // Find the icon color
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // Apply the colors we've chosen
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // region Service connection

    private void syncPlaybackState() {
        // Acts only when the service holds this playlist. While it is active, the title is written
        // only if trackTitleView is null, the time text shows the position or 0:00, and
        // progressRunnable starts one second later if it plays; the buttons are updated in both
        // cases.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // Update UI text
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows.
     * Exactly one of the two is made visible on each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a playlist that matches this one. Broadcasts and button states
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and player state.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list. When the service already has a
        // playlist, the loaded one inherits its current track and player state before being handed
        // over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // A service playlist that is a different object must match the loaded list, or the
                // handoff is skipped entirely. The track index is then taken from the service
                // playlist if that entry is the service's current item, and otherwise searched in
                // the loaded list by item and then by URI. Example: the service plays X, which
                // sits at index 6 in the loaded list, so 6 becomes current.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Look for the current track in the loaded playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that isValidIndex rejects leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            // Also runs when the service had no playlist, so the loaded list is handed over then
            // without any index or state transfer.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service holds this
     * playlist; broadcasts for another playlist are dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for a different playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);

                // The STATE extra names an AudioService.PlayerState constant. Preparing and
                // Playing show pause and stop the blink; Paused shows play and starts the blink;
                // Stopped resets seek bar and time, shows play and clears the title.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            // Update title text
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Begin progress updates (including the title)
                        syncPlaybackState();

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // Update seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Update title text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A stop clears the title unless it already shows the no_track text.
                            setTrackTitle("");
                        }
                        break;
                }

                // The list is redrawn after every state change so the row states follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing; with no seek bar only the time
                    // text moves.
                    int newPosition = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the current text
                String newStatus = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while stopped shows a blank title
                // unless the current title is already no_track, matching the Stopped branch above.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newStatus = "";
                        }
                    }
                }
                setTrackTitle(newStatus);
            } else if (!"com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action)) {
                // Set title text to error message
                String status = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the list shown until now: true when the service has none or is on the same list.
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Each load resets repeat to OFF; shuffle comes from getShuffleMode.
                Playlist.RepeatMode serviceRepeatMode = getRepeatModeOff();
                // Read before the field changes, so a missing shuffle preference falls back to the
                // previous playlist's mode.
                Playlist.ShuffleMode serviceShuffleMode = getShuffleMode();
                Playlist serviceLoadedPlaylist = Radio172895_PlaylistManager.getLoadedPlaylist();
                if (serviceLoadedPlaylist != null) {
                    playlist = serviceLoadedPlaylist;

                    // Restore the playback mode
                    playlist.repeatMode = serviceRepeatMode;
                    playlist.shuffleMode = serviceShuffleMode;

                    // The service handoff comes first, then the adapter shows the new list, then
                    // it is saved; the service receives the list again below only if it was idle
                    // or on the same list.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    savePlaylist();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync UI state with the audio service
                    syncPlaybackState();
                    // Same rule as on connection: a paused service starts the time blink.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A PLAYLIST_NOT_LOADED answer starts an expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without a save, because the expand request
                // already carries SAVE_AFTER_EXPANDING; the spinner stops even if no list came
                // back.
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode serviceRepeatMode = getRepeatModeOff();
                Playlist.ShuffleMode serviceShuffleMode = getShuffleMode();
                Playlist serviceLoadedPlaylist = Radio172895_PlaylistManager.getLoadedPlaylist();
                if (serviceLoadedPlaylist != null) {
                    playlist = serviceLoadedPlaylist;

                    // Restore the playback mode
                    playlist.repeatMode = serviceRepeatMode;
                    playlist.shuffleMode = serviceShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // handling here, to stop the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URI records with the files on disk and with what the
     * audio service plays, off the UI thread, and redraws the list if any record changed. The
     * activity field must be set before execute, since doInBackground reads every field through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio172895 activity;

        /**
         * Returns true when at least one cache record was changed; the outer branch splits on
         * whether an audio service is known.
         */
        @Override
        protected final Object doInBackground(Object[] objs) {
            boolean updated = false;

            // Without a playlist or a bound cache service there is nothing to check and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAllEnabled = CacheSettings.isEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingStartupPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, tracks are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlayingStartupPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Setup cache status for all tracks
                    int tracks = activity.playlist.size();
                    // The loop checks isCancelled on every track, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);

                            // Check for cached state
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A file is confirmed only when cache-all is enabled and a file
                                // name is recorded; otherwise available stays false. Example:
                                // cache-all off and cached true clear the cached flag and mark the
                                // list updated.
                                if (cacheItem.cached) {
                                    // Check for existence if we can
                                    boolean available = false;
                                    if (cacheAllEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            available = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for existence if we can
                                    boolean available = false;
                                    if (cacheAllEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            available = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    // A finished download not yet flagged as cached gets the flag
                                    // if its file exists, or is reset to NONE if not; either way
                                    // the list is redrawn.
                                    if (available) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Make sure no track is left in a stale state
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a track left QUEUED starts its download
                                // again, unless it is a live stream or not downloadable.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start up the download
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on any track but the service's
                                    // current one becomes STOPPED.
                                    if (!isPlayingStartupPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Mirror the service state on the current track
                            if (isPlayingStartupPlaylist && isCurrentItem) {
                                // The current track mirrors the service: STREAMING or PLAYING
                                // while it plays, PAUSED while paused; in any other service state
                                // the loop moves on without changing the record.
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying()) {
                                    currentState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, currentState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Setup cache status for all tracks
                    int tracks = activity.playlist.size();
                    // Without an audio service only the file checks run; no state is mirrored or
                    // reset.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;

                            // Check for cached state
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Check for existence if we can
                                    boolean available = false;
                                    if (cacheAllEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            available = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for existence if we can
                                    boolean available = false;
                                    if (cacheAllEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            available = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (available) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so it can pass through the raw AsyncTask result type to onPostExecute.
            return new Boolean(updated);
        }

        /**
         * Runs on the UI thread; redraws only when a record changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object updatedObj) {
            boolean updated = (Boolean) updatedObj;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // endregion

    private void setTimeText(String timeText) {
        // The time view is found lazily; when the layout has none the call does nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view can be found, so the bundle and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            String titleText = title;
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Moves the playlist cursor to index first, then plays it if the adapter yields an item and
     * the service is known; the cursor moves even when playback cannot start. Clearing
     * trackTitleView makes the following sync rewrite the title.
     */
    private void playTrack(int index) {
        // Read the item
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // Start playback
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Play the selected track
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Force UI updates
            trackTitleView = null;

            // When not bound, binding with the play intent defers the UI sync to
            // onServiceConnected; otherwise it happens now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Attaches the adapter on first use or swaps its playlist, scrolls to the position saved by
     * saveListIndex, then applies the pending auto-play. Without a playlist or service the
     * auto-play flags are kept for the connection callback.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172895));
        } else { // the adapter has been set before. Just update the track list
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position from this activity's private preferences, 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as on connection: play when stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no auto-play pending the method returns before the flag reset below; the
                // flag is already false then.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Places a playlist with only name, source, modes and id in the manager's static slot, then
     * starts the manager's EXPAND action with the resource array ids, the JSON file name and the
     * save flag. The result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with
     * ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist() {
        // Start the service
        Intent expandIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio172895_PlaylistManager.class);

        Playlist.PlaylistExpander loaderBuilder = new Playlist.PlaylistExpander(this);
        loaderBuilder.name = "Radio172895/radio_playlist_616155_389039_172895";
        loaderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        loaderBuilder.shuffleMode = getShuffleMode();
        loaderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        loaderBuilder.id = getClass().getName();
        Radio172895_PlaylistManager.setLoadedPlaylist(loaderBuilder.build());

        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172895_track_files);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172895_track_titles);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172895_track_descriptions);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172895_track_types);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172895_playlist.json");

        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Show the progress spinner
        startRefreshAnimation();
    }

    /**
     * Without the menu item yet, progressActive records the request so onCreateOptionsMenu can
     * start the animation later; with it, the animation starts now and the request is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressActive = false;
        } else {
            // Show the refresh progress indicator once the menu is ready
            this.progressActive = true;
        }
    }

    /**
     * progressActive is cleared as well, so a stopped spinner is not replayed when the menu is
     * rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and current index in this activity's private preferences; commit writes
     * synchronously.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(KEY_LIST_INDEX, index);

                    if (playlist != null) {
                        edit.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns PREF_REPEAT_MODE_DEFAULT, or OFF if it is null; the playlist receivers reset each
     * loaded list to this mode.
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        Playlist.RepeatMode mode = Radio172895.PREF_REPEAT_MODE_DEFAULT;
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Returns the shuffle mode to use for this playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence: the saved preference, then the current playlist's mode, then the service's,
        // then SEQUENTIAL. Example: no preference, no playlist and a service in SHUFFLE give
        // SHUFFLE. The saved string must be a ShuffleMode constant name, as setShuffleMode writes
        // it with name().
        SharedPreferences prefs = getAudioPrefs();
        String saved = prefs != null ? prefs.getString(Radio172895.PREF_SHUFFLE_MODE, null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Radio172895.PREF_SHUFFLE_MODE_DEFAULT;
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, persists it under PREF_REPEAT_MODE and
     * toasts the message if one is given; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the preference
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Radio172895.PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which may be the same object
     * after adoption, then persists it; getShuffleMode reads this preference first from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the preference
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Radio172895.PREF_SHUFFLE_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist is handed over through the manager's static slot, the same slot expandPlaylist
     * fills and the receivers read back, before the SAVE request starts.
     */
    private void savePlaylist() {
        // Start the service
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.action.SAVE", null, this, Radio172895_PlaylistManager.class);

        // Save the current playlist
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172895_playlist.json");

        // Tell the service what to save
        Radio172895_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge is passed on in milliseconds; onCreate and onRestart use 86400000 (24 hours), and
     * onCreate uses 0 when track info is involved. The manager's answer is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Start the service
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172895.PlaylistManager.action.LOAD", null, this, Radio172895_PlaylistManager.class);

        // Load the saved playlist file
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172895_playlist.json");

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a phone radio; only an explicit
        // PHONE_TYPE_NONE returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API level M there is no runtime write-settings check, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Remembers the request, asks for confirmation, and on OK opens the system write-settings
     * screen for this package with PERMISSION_REQUEST_WRITE_SETTINGS so onActivityResult can
     * resume. The negative button, any other button value and dismissal all clear the pending
     * request.
     */
    private void requestWriteSettingsAndSetMedia(int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * If storage access is already granted the media is set at once and the request cleared.
     * Otherwise the system permission dialog is shown, after a confirmation dialog when a
     * rationale is due, and onRequestPermissionsResult finishes the job under the same request
     * code.
     */
    private void requestStorageAndSetMedia(int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio172895.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // An unknown request code sets nothing but still clears the pending state.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsMedia(itemIndex, AUDIO_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackAsMedia(itemIndex, AUDIO_TYPE_NOTIFICATION_SOUND);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackAsMedia(itemIndex, AUDIO_TYPE_ALARM_SOUND);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a phone radio; each failure shows a toast. The service then receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsMedia(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Don't launch the IntentService for unacceptable media
                    if (item.type.isLiveStream()) {
                        String typeLabel = getMediaTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && type == AUDIO_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // Tell the IntentService what to do
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getMediaTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getMediaTypeLabel(int type) {
        switch (type) {
            case AUDIO_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case AUDIO_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case AUDIO_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from the info task callbacks. The pending state is cleared at once, and the dialog
     * swap runs through handler on the UI thread: the progress dialog goes, the info fields are
     * filled and scrolled to the top, and the info dialog opens. Null metadata records the URI in
     * lastBadHtml, so a live stream with this URI skips the fetch next time.
     */
    void showTrackInfo(final AudioItem trackOrPodcast, final TrackInfo2 trackMetaData) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio172895.this.removeDialog(GETTING_TRACK_INFO_DIALOG);

                    setTrackInfo(trackOrPodcast, trackMetaData);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    if (trackMetaData == null) {
                        lastBadHtml = trackOrPodcast.uri;
                    }
                }
            });
        }
    }

    /**
     * Only the title, the listener block and the description come from here; artist, album and
     * year are set empty, so onPrepareDialog hides those sections. Example: item title Station and
     * song title Hit give Station, two line separators, then Hit.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // This is an identity comparison. Only the exact object returned by empty()
        // is treated as empty; any other info object, even one with blank fields, goes through the
        // full branch.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero status reads as online. The block lists current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URI returns false, so such a live stream goes straight to the empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Start toasting a message.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing and creates no toast.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // region Shuffle preferences

    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Used by getShuffleMode when no mode is saved and there is no playlist or service.
     */
    private static final Playlist.ShuffleMode PREF_SHUFFLE_MODE_DEFAULT = Playlist.ShuffleMode.SEQUENTIAL;

    // endregion

    // region Repeat preferences

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Repeat default returned by getRepeatModeOff.
     */
    private static final Playlist.RepeatMode PREF_REPEAT_MODE_DEFAULT = Playlist.RepeatMode.OFF;

    // endregion

    // region Track index preferences

    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Keys in this activity's private preferences, written by saveListIndex; refreshTrackList
     * reads the list index back.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    // endregion

    // region Menu groups

    private static final int PLAYLIST_ITEM_QUEUE_AUTOPLAY = 11;
    private static final int PLAYLIST_ITEM_QUEUE = 12;
    private static final int PLAYLIST_ITEM_AUDIO_SERVICE_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_ITEM = 14;
    private static final int PLAYLIST_ITEM_AUDIO_SERVICE = 15;
    private static final int PLAYLIST_ITEM_PAUSE = 16;
    private static final int PLAYLIST_ITEM_STOP = 17;
    private static final int PLAYLIST_ITEM_RESET_STATE = 18;
    private static final int PLAYLIST_ITEM_DELETE_FILE = 19;

    /**
     * Context menu group ids. onContextItemSelected switches on them, so every group value must
     * differ from the others; these use 1 to 6 and the playlist item groups 11 to 19.
     */
    private static final int AUDIO_RINGTONE_MENU_GROUP = 1;
    private static final int AUDIO_NOTIFICATION_MENU_GROUP = 2;
    private static final int AUDIO_ALARM_MENU_GROUP = 3;
    private static final int AUDIO_SHARE_MENU_GROUP = 4;
    private static final int AUDIO_TRACK_INFO_MENU_GROUP = 6;

    // endregion

    // region Intent extras

    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Intent extra marking a launch from the notification; such launches do not auto-play.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    // endregion

    // region Bundle keys

    private static final String STATUS_TEXT = "StatusText";
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back after
     * recreation.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // endregion

    // region Permission request codes

    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The three media codes double as permission request codes and as the pending action in
     * permissionRequestCode; 50 identifies the write-settings screen's activity result.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // endregion

    // region Dialog IDs

    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // endregion

    // region Media types

    private static final int AUDIO_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    /**
     * RingtoneManager type values passed to SetRingtoneService and switched on by
     * getMediaTypeLabel.
     */
    private static final int AUDIO_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int AUDIO_TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

    // endregion
}
