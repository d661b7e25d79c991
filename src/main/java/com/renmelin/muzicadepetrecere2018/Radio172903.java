/*
 * Runs a radio screen that lists stream tracks and drives playback through a bound AudioService.
 * onCreate builds the views and either asks Radio172903_PlaylistManager to load or expand the
 * playlist, or builds the playlist from resource arrays. PlaylistManagerReceiver installs each
 * loaded or expanded playlist, pushes it to the service and repaints the RecyclerView. onStart
 * binds the player service and registers three local broadcast receivers, and onStop saves the
 * playlist, cancels the cache task, unbinds and unregisters them. The fields playlist and
 * audioService are shared by the click, menu, receiver and connection callbacks, so most paths
 * null-check both and call isPlayingCurrentPlaylist before touching playback UI.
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
 * Plays internet radio streams from a playlist.
 *
 * Playback is delegated to AudioService by binding to it, so that operations
 * such as play, pause, stop and seek run in the service.
 */
public class Radio172903 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One file name is passed to the load, expand and save intents and to createLoadIntent in the
     * autoplay download path. All of them must use the same name, or a load would not find what
     * the last save or expansion wrote.
     */
    private static final String PLAYLIST_FILENAME_172903 = "Radio172903_playlist.json";

    // player type handed to the audio service
    private static final int PLAYER_TYPE_RADIO = 3;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GETTING_TRACK_INFO shows a progress dialog, and its onPrepareDialog starts the info
     * fetch. DIALOG_TRACK_INFO then shows the fetched result. Both ids go through the legacy
     * showDialog/removeDialog mechanism.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // permission request codes
    private static final int RINGTONE_REQUEST = 1;
    /**
     * These codes are sent to ActivityCompat.requestPermissions and kept in pendingRequestCode.
     * onRequestPermissionsResult and requestSoundPermission switch on them, so the three values
     * must stay distinct.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * onActivityResult matches on this code to resume a sound request after the system
     * write-settings screen closes.
     */
    private static final int SETTINGS_CODE_WRITE_PERMISSION = 50;

    // context menu groups
    private static final int IDM_RINGTONE = 1;
    private static final int IDM_NOTIFICATION = 2;
    private static final int IDM_ALARM = 3;
    private static final int IDM_SHARE = 4;
    /**
     * Each IDM value is used as a context-menu group id, while the item id carries the playlist
     * position. onTrackContextMenu adds only the track info, ringtone, notification, alarm and
     * share groups. onContextItemSelected handles the rest as well.
     */
    private static final int IDM_TRACK_INFO = 6;
    /**
     * The download, playback and cache group ids below have handlers in onContextItemSelected, but
     * no menu entry for them is added in this class.
     */
    private static final int IDM_DOWNLOAD_AUTOPLAY = 11;
    private static final int IDM_DOWNLOAD_CACHE = 12;
    private static final int IDM_CANCEL_DOWNLOAD = 13;
    private static final int IDM_PLAY_IN_LIST = 14;
    private static final int IDM_RESUME = 15;
    private static final int IDM_PAUSE = 16;
    private static final int IDM_STOP = 17;
    private static final int IDM_RESTART = 18;
    private static final int IDM_REMOVE_FROM_CACHE = 19;

    private static boolean firstRun = true;
    /**
     * The static helper is shared by every instance of this activity and is queried in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * The local broadcast manager is obtained in onCreate and used to register and unregister all
     * three receivers in onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels and clears this task, so a pending cache check does not outlive the visible
     * screen.
     */
    private Radio172903.PlaylistCacheTask cacheSyncTask;
    private AudioService audioService;
    /**
     * cacheBound and audioCacheService are set by cacheConnection. Most cache actions fall back to
     * sending an intent to AudioCacheService when the service is not bound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * This flag is true when the track type and file resources need expansion. It decides between
     * loading and building the list in onCreate, whether onRestart reloads, and whether onStop
     * saves. It is also kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. onServiceConnected or
     * refreshPlaylistView consumes it once and then clears it, so playback starts at most one
     * time.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that a refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem is found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist can
     * be expanded.
     */
    private boolean refreshEnabled;
    private PlaylistLoader audioCacheHandle;
    /**
     * Together with pendingSoundType, this holds a sound request while the user is in the settings
     * screen or a permission dialog. A value of -1 means nothing is pending, and every end path
     * resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * setActiveColor overwrites this initial value once the toolbar theme or swatch supplies a
     * color.
     */
    private int themeColor = -536870913; // use setActiveColor() to set this
    private int activeColor = -536870913; // use setActiveColor() to set this
    /**
     * The value -1 is replaced in onCreate by StationNames.getDefaultId. It is then passed to
     * StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * With these initial values, onTrackContextMenu offers only the track info and share entries.
     * The ringtone, notification and alarm entries stay hidden, and their handlers do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shuffleAllowed = true;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra, where -1 means no track was
     * requested. Whoever sees it first, onServiceConnected or refreshPlaylistView, tries one play
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it survives recreation through onSaveInstanceState.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Holds the item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) and cleared by showTrackInfo or on cancel. It is saved
     * as a parcelable, so a recreated activity reopens the progress dialog and fetches again.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose info was shown with a null track. isNewTrackInfo
     * compares against it to skip a repeat stream fetch. It is volatile because it is written from
     * a handler post and read during dialog preparation.
     */
    volatile String lastHtml;
    /**
     * Records the description scroll offset, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo or restored from the bundle, and
     * onPrepareDialog reads them. An empty or null value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Mirrors the text last put in the title view, so onCreate can restore it and the receivers
     * can test whether it is the no-track string.
     */
    private String statusText;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item. The start and stop animation
     * methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView titleView;

    protected RecyclerView recyclerView;

    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * Flipped on each blink tick, which alternates the time text between visible and invisible.
     */
    private boolean blinkVisible = false;

    // binding
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The Handler is created with the activity, so it posts to the main thread's looper.
     * showTrackInfo and the info tasks use it to touch dialogs from callbacks.
     */
    private final Handler handler = new Handler();

    // Private utilities
    //
    private SharedPreferences getPrefs() {
        // This named preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
        // getPreferences(MODE_PRIVATE), which savePlaylistState uses for the list position, player
        // state and current track.
        return getSharedPreferences(
                "com.renmelin.muzicadepetrecere2018.AudioActivity", Context.MODE_PRIVATE);
    }

    // Set track title text in the UI (and also save it for when we restore from a configuration change)
    private void setTrackTitle(String text) {
        // statusText is stored before any view lookup, so the text is kept for saved state even
        // when the title view is missing.
        statusText = text;
        // The view is looked up lazily because onStop and playTrack null this field. The next call
        // then finds the view again in the current layout.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Set the current play-position text in the UI
    private void setCurrentTimeText(String text) {
        // The lookup is lazy, and the text is silently dropped if the layout has no time_current
        // view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Apply new playlist to service if service already has a playlist loaded
     */
    private void applyPlaylistToService(Playlist playlist) {
        // Keeps the player on the same track when a reloaded list replaces the service's list. The
        // isSame test compares with the field this.playlist, not the parameter. A service list
        // that fails matches(playlist) leaves the service untouched. Example: the service is on
        // index 2, and its item 2 is the player's current item, so the new list gets index 2. If
        // the index is -1 or the items differ, the player's item is looked up in the new list,
        // first by equality and then by uri.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // This branch handles a service index that is unset or no longer points at
                    // what the player is actually playing. In that case the player's current item
                    // decides the index.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // no current track specified, try to match the current player track with track in new playlist
                        AudioItem playerTrack = audioService.getCurrentItem();
                        if (playerTrack != null) {
                            trackIndex = playlist.indexOf(playerTrack);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(playerTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is not applied, so the new list
                    // keeps its own current index.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The live player state is copied into the new list, so savePlaylistState later
                // stores the state the player was really in.
                playlist.playerState = audioService.getState();
            }

            // Use the new playlist
            audioService.setPlaylist(playlist);
            // This runs when the service had no list, or after the index carry-over above. The new
            // list replaces the service's list, and the player type is set to radio.
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * A color of -1 means the text color is taken from the toolbar theme. If that attribute does
     * not resolve, themeColor keeps its previous value. activeColor is then derived from the
     * theme's accent with themeColor as fallback. Only themeColor is applied below, to the play,
     * pause and stop icons and to the title and time texts. onCreate calls this with -1, and
     * onToolbarSwatchReady passes the swatch's secondary color.
     */
    private void setActiveColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        activeColor = themeColor;

        // The toolbar theme attribute is resolved again, because the color branch above skips the
        // first lookup.
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        // Each control is looked up and tinted separately, and missing views are skipped, because
        // the controls come from a ViewStub layout that may not contain all of them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns true only when a service and a local list both exist and the local list matches the
     * service's. Receivers and the UI updaters use this as a gate, so events from playback of some
     * other list do not change this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service reports playing
     * and the playing list is this screen's list. In every other case, including playback of
     * another list, play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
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

    /**
     * Does nothing unless this screen's list is the one in the service. When the player is active,
     * a position of -1 shows "0:00", and while playing the progress runnable is scheduled one
     * second later. The play/pause buttons are set last from isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            int position = 0;
            if (audioService.isActive()) {
                // titleView is null right after onStop or playTrack, and this is the point where
                // the now-playing text is written back into the refreshed view.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                String positionTXT = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(positionTXT);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Updates the seek bar and time text from the service position. It reposts itself every 1000
     * ms for as long as isPlaying is true, so the chain ends by itself after pause or stop. A
     * position of -1 shows "0:00" and is also written to the seek bar as progress -1.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // controller for blinking play-position text when stream is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick toggles the time text between visible and invisible, which makes the paused
        // position blink. The tick rate is set by BlinkController.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called when the player enters Paused, whether from the connection callback, the playlist
     * loaded handler or a STATE_CHANGED broadcast.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * After stopping the timer, the time text is forced visible, so it is never left hidden on an
     * invisible tick. Nothing happens if the time view was never found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // player and cache service connections
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and it is dereferenced here. If the
            // service is already gone, audioService becomes null and the null checks below skip
            // the rest.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // update the UI to reflect the current track state
            updatePlaybackUi();

            // start blinking play position text if player is currently paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Reconciles the two lists. An empty service list gets the local list with autoplay
            // off. A matching service list replaces the local one, so both share one instance with
            // its index and state, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Player has no playlist so apply the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Because && binds tighter than ||, this reads as "stopped, or paused on a
                // different list". Example: paused on this same list gives false, so a reconnect
                // does not override the user's pause.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // A requested track wins over start autoplay. Both flags are cleared after this
                // one attempt, whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {

            final ServiceBinder binder = (ServiceBinder) service;
            // Receives the cache service from its binder. The two calls below then act on the
            // cache files.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The service is switched to the shared "audio_cache.dat" first. Then mergeAndDelete
            // is called with this activity's own cache file name.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio172903_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache handle is dropped together with the bound flag.
            audioCacheHandle = null;
        }
    };

    // Utilities for detecting or creating each type of playlist
    //
    private void createLoadIntentForPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
        // through. onCreate passes 0 when a track info dialog is being restored, and otherwise
        // 86,400,000 (24 hours), as onRestart does. The answer arrives at PlaylistManagerReceiver
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.action.LOAD", null,
                this, Radio172903_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_172903);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio172903_PlaylistManager.class);
        // Builds an empty playlist shell with the name, source, current shuffle preference, repeat
        // OFF and the class name as id, the same id onCreate gives a resource-built list.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Radio172903/radio_playlist_616155_389039_172903";

        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        Playlist playlist = playlistBuilder.build();
        // The shell is stored with the manager before the EXPAND intent is sent. The resource
        // array ids that follow tell the manager which files, titles, descriptions and types to
        // expand.
        Radio172903_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172903_track_files);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172903_track_titles);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172903_track_descriptions);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172903_track_types);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_172903);
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same file that
        // later loads read.
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The current list is handed to the manager through its static setter, and the SAVE action
     * then writes it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.action.SAVE", null,
                this, Radio172903_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_172903);
        Radio172903_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or else swaps its list. It then scrolls to the listIndex
     * saved by savePlaylistState, defaulting to 0. Finally it runs the same one-time autoplay
     * logic as onServiceConnected, but only once the service is already bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio172903));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                // Precedence is the same as in onServiceConnected: the track plays when the player
                // is stopped, or when it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a start autoplay request there is nothing to do. autoPlayOnStart is
                // already false on this path, so skipping the reset below changes nothing.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(0);
                }
            }
            // The flag is cleared after one attempt, so later refreshes of the view do not start
            // playback again.
            autoPlayOnStart = false;
        }
    }

    /**
     * Resolves the shuffle mode in this order: the saved PLAYLIST_MODE preference, the local
     * list's mode, the service's mode, and finally SEQUENTIAL. Example: a saved "SHUFFLE" returns
     * SHUFFLE whatever the list says. An unknown saved name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to the audio service's local broadcasts, which onStart registers and onStop
     * unregisters.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every action is ignored while the service is playing another list.
            if (!isPlayingCurrentPlaylist()) {
                return; // all playback events are for player, not this activity
            }

            if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateCode);
                switch (state) {
                    // On Playing, the UI is refreshed and the progress chain starts, pause shows,
                    // and any paused blinking stops.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // On Stopped, the seek bar and time are reset. The title is blanked unless it
                    // already shows the no-track string, so that message stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the now-playing text is shown and the pause button is made
                    // visible before audio actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The rows are repainted after every state change, so per-row play, pause and stop
                // indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action)) {
                // Uses the SEEK_POSITION extra, defaulting to 0. The seek bar is updated only if
                // it was found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. When the player is stopped
                // and the title is not already that string, the text is blanked instead, as the
                // Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update when the track changes
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. An error without a message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService results, but both actions are received without any effect on
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Handles the playlist manager's results: install a loaded or expanded list, start an
     * expansion when nothing is saved, and stop the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is evaluated before the playlist field is replaced, so matches compares the
                // service list with the previous local list.
                boolean doAutoStart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Use default values, these would be the origin values (i.e. reset to default)
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded list always gets repeat OFF and the saved shuffle preference, whatever
                // was stored in the file.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newlyLoaded = Radio172903_PlaylistManager.getCurrentPlaylist();
                if (newlyLoaded != null) {
                    playlist = newlyLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The list is applied to the service, then the view is rebuilt (which may
                    // autoplay), then the list is saved back through the manager.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // When the service had no list or had the previous local list, it is pointed
                    // at the new instance even if applyPlaylistToService returned early.
                    if (doAutoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();

                    // start blinking play position text if player is currently paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        // The paused-position blink restarts, because a newly loaded list may be
                        // the one the player paused on.
                        startBlinking();
                    }
                }
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist is saved, start expanding the playlist
                expandPlaylist();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // On PLAYLIST_EXPANDED the list is installed like a loaded one but not saved here,
                // because the expand request itself carried SAVE_AFTER_EXPANDING.
                boolean doAutoStart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Use default values, these would be the origin values (i.e. reset to default)
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newlyLoaded = Radio172903_PlaylistManager.getCurrentPlaylist();
                if (newlyLoaded != null) {
                    playlist = newlyLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (doAutoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // The spinner is stopped even when no expanded list was available.
                stopRefreshAnimation();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; load and save errors are ignored. A
                // status name unknown to PlaylistStatus makes valueOf throw.
                String status = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Checks the cache state of every playlist item against the files and the player
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * This must be set before execute, because doInBackground reads the activity's playlist
         * and services through it.
         */
        Radio172903 activity;

        /**
         * Walks the list on a background thread and reconciles each item's cache record with the
         * files on disk and with the player. It returns whether any record changed, so
         * onPostExecute knows whether to repaint. The loop stops early once the task is cancelled.
         */
        @Override protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked without a list and a bound cache service, and the result is then
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player is not on this list, AudioItem.empty() is compared against
                    // each item, so no row counts as the playing track.
                    AudioItem playerItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        boolean isPlayingTrack = item.isSameAs(playerItem);
                        // Only items that have a cache record are reconciled against disk.
                        if (activity.audioCacheService.isAvailable(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // A cached record stays valid only if caching is on, the record names
                            // a file, and that file exists. Otherwise the cached flag is cleared.
                            // Example: caching disabled means every cached record is cleared.
                            if (cacheItem.cached) {
                                boolean isValid = false;
                                if (cacheEnabled) {
                                    boolean pathExists = false;
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        pathExists = new File(fullPath).exists();
                                    }
                                    isValid = pathExists;
                                }
                                if (!isValid) {
                                    // the cached file is gone, so clear the flag
                                    activity.audioCacheService.setCachedFlag(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record is promoted to cached when its file exists
                                // with caching on, and reset to NONE otherwise. Either way it
                                // counts as a change.
                                boolean isValid = false;
                                if (cacheEnabled) {
                                    boolean pathExists = false;
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        pathExists = new File(fullPath).exists();
                                    }
                                    isValid = pathExists;
                                }
                                if (isValid) {
                                    activity.audioCacheService.setCachedFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The status comes from the record fetched before the updates above,
                            // so the setCachedFlag or setStatus calls just made do not affect this
                            // test.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are downloaded only when auto download is on, and never
                            // for live streams or items that are not downloadable.
                            if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // if the item is listed as playing or streaming check if it actually is
                                boolean isActuallyPlaying = isPlayingPlaylist && isPlayingTrack;
                                // A record that claims PLAYING or STREAMING is set to STOPPED
                                // unless it is the current track of this list.
                                if (!isActuallyPlaying) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // check if player state may have changed
                        if (!isPlayingPlaylist || !isPlayingTrack) {
                            continue;
                        }
                        // For the current track of this list, the record gets STREAMING, PLAYING
                        // or PAUSED from the live player. A stopped player leaves the record as it
                        // is.
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.audioCacheService.setStatus(fileName, state);
                        changed = true;
                    }
                } else {
                    // Without a bound player there is no playing track to check, so only the
                    // cached and downloaded records are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        if (activity.audioCacheService.isAvailable(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            if (cacheItem.cached) {
                                boolean isValid = false;
                                if (cacheEnabled) {
                                    boolean pathExists = false;
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        pathExists = new File(fullPath).exists();
                                    }
                                    isValid = pathExists;
                                }
                                if (isValid) {
                                    // A valid cached record needs no write, so it does not count
                                    // as a change.
                                    continue;
                                }
                                // the cached file is gone, so clear the flag
                                activity.audioCacheService.setCachedFlag(fileName, false);
                            } else {
                                // Records that are neither cached nor DOWNLOADED are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean isValid = false;
                                if (cacheEnabled) {
                                    boolean pathExists = false;
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        pathExists = new File(fullPath).exists();
                                    }
                                    isValid = pathExists;
                                }
                                if (isValid) {
                                    activity.audioCacheService.setCachedFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            // Any record that reaches this point was written to, whether flag
                            // cleared, promoted or reset.
                            changed = true;
                        }
                    }
                }
            }
            // The flag is boxed as a Boolean, because the raw AsyncTask passes its result as
            // Object.
            return new Boolean(changed);
        }

        @Override protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task repaints nothing. Otherwise the adapter is refreshed only when a
            // record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    // let the playlist adapter update what to display
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the result of an asset or stream metadata fetch and passes it with the item to
     * showTrackInfo.
     */
    private class FileInfoListener implements TrackInfoTask.Listener {

        protected Radio172903 activity;
        protected AudioItem item;

        protected FileInfoListener(Radio172903 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            if (activity != null) {
                activity.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Posted when an asset file cannot be opened. It closes the progress dialog and shows the item
     * with TrackInfo2.empty(), which takes the title-only path in showTrackInfo.
     */
    private class TrackInfoDefaultsTask implements Runnable {

        private Radio172903 activity;
        private AudioItem item;

        protected TrackInfoDefaultsTask(Radio172903 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.showTrackInfo(item, TrackInfo2.empty());
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item. It only closes the
     * progress dialog.
     */
    private class TrackInfoErrorTask implements Runnable {

        private Radio172903 activity;

        protected TrackInfoErrorTask(Radio172903 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Receives a live stream status fetch and forwards it to showTrackInfo, like FileInfoListener.
     */
    private class StreamStatusListener implements TrackInfoTask.Listener {

        protected Radio172903 activity;
        protected AudioItem item;

        protected StreamStatusListener(Radio172903 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            if (activity != null) {
                activity.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null value is never new. Example: with lastHtml equal to a stream's uri, asking again for
     * that uri returns false, and the cached empty info is shown instead of fetching.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastHtml);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 track) {
        // The task and pending item are cleared first, so a save from here on no longer reopens
        // the progress dialog.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, because this is called from
            // task listeners as well as from onPrepareDialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // == compares references, so only the exact object empty()
                    // returns takes the title-only path. Any other object builds the listener
                    // lines below.
                    if (track == null || track == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune". An empty song title leaves just the item
                        // title.
                        trackInfoTitle = track.getSongTitle().length() > 0 ? item.title + eol + eol + track.getSongTitle() : item.title;
                        // Five lines: online or offline (status non-zero means online),
                        // current and total listeners, peak, maximum, and bitrate.
                        shoutcastText =
                                getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, track.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, track.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows. Only the title, listener status and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description is scrolled back to the top for each newly shown track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The stream's uri is remembered only when no track data came back, which is
                    // what isNewTrackInfo checks against.
                    if (track == null) lastHtml = item.uri;
                }
            });
        }
    }

    /**
     * Example: title Song, album Live, year 1999 and no artist give "Song (Live, 1999)". For a
     * remote item the uri follows after a space. Without a title only the uri is used, and with
     * neither the result is an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String stationDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Null and empty values are treated alike. Only fields with text go into the
                // parenthesis, separated by ", ".
                boolean realAlbum = album != null && album.length() > 0;
                boolean realArtist = artist != null && artist.length() > 0;
                boolean realYear = year != null && year.length() > 0;

                if (realAlbum || realArtist || realYear) {
                    String extraText = title + " (";
                    if (realAlbum) {
                        extraText += album;
                        if (realArtist) {
                            extraText += ", ";
                            extraText += artist;
                        }
                        if (realYear) {
                            extraText += ", ";
                            extraText += year;
                        }
                    } else if (realArtist) {
                        extraText += artist;
                        if (realYear) {
                            extraText += ", ";
                            extraText += year;
                        }
                    } else if (realYear) {
                        extraText += year;
                    }
                    title = extraText + ")";
                }
                // The title is non-empty on this branch, so a space always separates it from the
                // uri.
                if (item.isRemote()) {
                    stationDescription = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    stationDescription = title;
                }
            } else {
                // Without a title, the uri alone is the description, if it has text.
                String linkText = item.uri;
                if (linkText != null && linkText.length() > 0) {
                    stationDescription = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string. The empty result lets callers
        // substitute the station name.
        return stationDescription.length() > 0 ? getString(R.string.listening_to, stationDescription) : "";
    }

    /**
     * Set the repeat mode in the player, in this variable (for save/restore) and in the preferences
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the player, the local list and the REPEAT_MODE preference. commit
        // writes synchronously. A toast appears only when a message is given, and the options menu
        // passes null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the shuffle mode in the playlists (for save/restore) and in the preferences
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both the local list and the service's list are updated, because they can be different
        // instances. The PLAYLIST_MODE preference written here is what getPlaylistMode reads
        // first, so the shuffle toggle follows it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so quick successive toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Show a dialog with the specified prompt and OK/Cancel buttons
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and switches on which. The cancel listener covers
        // back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ask the user for the permission to write system settings
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedIndex) {
        // The request and the item index are stored before prompting. A positive answer opens the
        // system write-settings page for this package, and onActivityResult resumes on code 50. A
        // negative answer or a cancel clears both fields.
        pendingRequestCode = requestCode;
        pendingSoundType = selectedIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                                startActivityForResult(intent, SETTINGS_CODE_WRITE_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Ask the user for the storage permission if needed, then set the item at
     * "selectedIndex" as the sound for the type in "requestCode"
     */
    private void requestSoundPermission(int requestCode, int selectedIndex) {
        // With storage permission already granted, the sound is set at once and the pending fields
        // are cleared. Otherwise, when the platform suggests a rationale, a confirm dialog comes
        // first, and if not the permission is requested directly. The final answer arrives in
        // onRequestPermissionsResult, which reads pendingSoundType.
        pendingRequestCode = requestCode;
        pendingSoundType = selectedIndex;
        boolean havePermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field pendingRequestCode is read at click time,
                                        // which is the code stored when this method began.
                                        ActivityCompat.requestPermissions(
                                                    Radio172903.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. Example: RINGTONE_REQUEST 1 becomes
            // TYPE_RINGTONE. Any other code sets nothing, but the pending fields are still
            // cleared.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setItemAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setItemAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setItemAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int msgId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(msgId);
    }

    /**
     * Set the media item at "selectedIndex" as the sound for the type in "requestCode"
     */
    private void setItemAsSound(int selectedIndex, int requestCode) {
        // The requestCode parameter receives a RingtoneManager type constant, as every caller
        // passes one. External storage must be mounted. An invalid index, a live stream, or a
        // ringtone on a device without a phone radio ends in a toast instead of a service call.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedIndex) ?
                        playlist.getItem(selectedIndex) : null;
                if (item != null) {
                    // Live streams are refused with a message that names the sound type, for
                    // example the ringtone label.
                    if (item.type.isLiveStream()) {
                        String name = getSoundTypeName(requestCode);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(Radio172903.this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && requestCode == RingtoneManager.TYPE_RINGTONE) {
                        int msgId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(Radio172903.this, msgId, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type. Its result broadcasts reach SetRingtoneReceiver.
                        Intent service = new Intent(Radio172903.this, SetRingtoneService.class);
                        service.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", requestCode);
                        startService(service);
                    }
                } else {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Radio172903.this, msgId, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio172903.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // storage isn't ready so you can't save a file yet
            // getSoundTypeName runs here as well, so an unexpected type throws before the storage
            // toast appears.
            String name = getSoundTypeName(requestCode);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(Radio172903.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularPhone() {
        // A missing TelephonyManager is counted as having a phone. Only an explicit
        // PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings grant, so writing is assumed
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, together with the list's
     * player state and current index. Nothing is written before the layout manager exists.
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                // Play pushes the local list to the service and starts it at the list's current
                // index, or 0 without a list. The analytics getters are called here.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
                                playlist == null ? 0 :
                                        playlist.getCurrentIndex());
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",
                                PLAYER_TYPE_RADIO);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // While the service plays this list, the service moves to the previous track.
                // Otherwise only the local list's index moves and the rows are repainted, without
                // starting playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Next mirrors prev, advancing the local list in MANUAL mode when the service is
                // not playing it.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggle shuffle mode between SEQUENTIAL/SHUFFLE
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Step the repeat mode from OFF to ONE_TRACK to ALL_TRACKS
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Example: with repeat OFF, a tap sets ONE_TRACK, the next sets ALL_TRACKS,
                    // and a third returns to OFF. Each step shows a toast.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Returns the activity type label for analytics. getActivityTitleForAnalytics returns the
        // localized activity title.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172903_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks, through the shared static helper, whether a parent screen is reachable, with
        // "material" as the argument.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // All screens of this kind use the audio_main layout, and onCreate inflates this class's
        // own controls into its ViewStub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Apply the colors taken from the toolbar to the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int primaryIn, int secondaryIn) {
        // A primary color of -1 leaves the control bar background unchanged. The secondary color
        // goes to setActiveColor, where -1 again means the color is taken from the theme.
        if (primaryIn != -1) {
            toolbarColor = primaryIn;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        int targetColor = secondaryIn;
        setActiveColor(targetColor);
    }

    // Implement Activity methods, build the UI and prepare the cache service
    // ----------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 and unknown groups are left to the superclass.
        int itemId = item.getItemId();
        // The item id is the playlist position given in onTrackContextMenu, and the group id
        // names the action. An id of -1 is left to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // pendingTrack must be set before showDialog, because onPrepareDialog reads it to
            // choose and start the fetch.
            if (groupId == IDM_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            switch (groupId) {
                case IDM_RINGTONE:
                    if (ringtoneAllowed) {
                        // Without the system write-settings grant, that grant is requested first,
                        // and onActivityResult then continues with requestSoundPermission.
                        if (canWriteSettings()) {
                            requestSoundPermission(RINGTONE_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                case IDM_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(NOTIFICATION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                case IDM_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(ALARM_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                case IDM_SHARE:
                    if (shareAllowed) {
                        Intent chooseIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String announcement = buildTrackDescription(audioItem);
                                // If the item yields no description, the share text falls back to
                                // the station name.
                                if (announcement.length() == 0) {
                                    announcement = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }

                                Intent directIntent = new Intent(Intent.ACTION_SEND);
                                directIntent.setType("text/plain");
                                directIntent.putExtra(Intent.EXTRA_TEXT, announcement);
                                chooseIntent = directIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (chooseIntent != null) {
                            startActivity(chooseIntent);
                            return true;
                        }
                    }
                    break;
                case IDM_DOWNLOAD_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // PendingIdGenerator, so the play intent and the reload intent do not
                            // replace one another.
                            int requestCode = PendingIdGenerator.next();
                            Playlist owner = playlist;
                            String title = audioItem.title;
                            Intent service = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null,
                                    this, AudioService.class);
                            service.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", itemId);
                            service.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",
                                    PLAYER_TYPE_RADIO);
                            if (owner != null) {
                                service.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", owner.id);
                            }
                            service.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio172903_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                service.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
                            }
                            // A reload intent for this playlist file is wrapped as its own
                            // PendingIntent and sent along, with the playlist id and manager
                            // prefix, so the service can start the right track when the download
                            // finishes.
                            Intent loadIntent = Radio172903_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME_172903);
                            service.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, service, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly with autoplay.
                                // Otherwise the DOWNLOAD intent carries the uri, the AUTOPLAY flag
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheService = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheService.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                                    cacheService.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                                    cacheService.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheService);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // A null PendingIntent shows an error, yet the item still counts as
                            // handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case IDM_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Plain caching applies only to downloadable items that are not live
                        // streams. The bound service is used when available, and otherwise an
                        // intent with AUTOPLAY false is sent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent service = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
                            startService(service);
                            return true;
                        }
                    }
                    break;
                case IDM_CANCEL_DOWNLOAD:
                    // Cancelling a download needs the bound cache service, because there is no
                    // intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case IDM_PLAY_IN_LIST:
                case IDM_RESUME:
                    // Play and resume both restart playback at the row through playTrack.
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case IDM_PAUSE:
                    // Pause and stop act only on the row that is current in the list the service
                    // is playing.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case IDM_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case IDM_RESTART:
                    // On the playing row, the player is released and the row's saved progress is
                    // reset to 0. On any other row, only the progress is reset, and only when the
                    // cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case IDM_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent service = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                            startService(service);
                            return true;
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass. Every break above falls through to the
                    // return true below, so a known group is always reported as handled.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // Item id -1 goes straight to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses the position as its item id and the action as its group, which is how
        // onContextItemSelected decodes them. The ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(IDM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularPhone()) {
                contextMenu.add(IDM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(IDM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(IDM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(IDM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void startRefreshAnimation() {
        // If the menu exists, the refresh action view is expanded now. If not, refreshSpinning
        // defers the request, and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // the menu isn't built yet, so start spinning once it is
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        // refreshSpinning is cleared even without a menu item, so a later menu creation does not
        // start a stale animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void playTrack(int position) {
        // The local index moves even when no service is bound, so the row shows as current. The
        // item itself comes from the adapter at the same position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null; // force it to be set just in case receiver doesn't see the replay track action
            // If not bound yet, the play intent is also used to bind. onServiceConnected then
            // refreshes the UI, and bindRequested stops onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_CODE_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                // The sound request resumes only if both pending values survived. If the grant was
                // refused, the pending request is abandoned.
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestSoundPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1; // didn't get permission, stop waiting
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Playlist.PlaylistExpander playlistBuilder;

        // The broadcast manager is obtained first, because onStart registers the receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio172903_activity_title);

        // create views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio controls layout is inflated into the stub. NO_ID leaves the inflated root with
        // the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get click listeners here. onClick also handles other ids if a
        // layout wires them.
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

        // The list uses a vertical LinearLayoutManager, which savePlaylistState and
        // refreshPlaylistView also use for the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is resolved once to a default station id, which the share fallback passes to
        // StationNames.getName.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean showingDialog;
        String html;
        String title;
        String album;
        String artist;
        String year;
        String shoutcast;
        String commentary;
        String message;
        // Restores the track info dialog fields, the status text, and the refresh and
        // expandability flags from the saved bundle.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            html = savedInstanceState.getString("LastBad7Html");
            lastHtml = html;
            // A saved pending item means the progress dialog will reopen, so showingDialog is
            // forced true. That makes the playlist load below use a max age of 0.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingDialog = true;
            }
            title = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = title;
            album = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = album;
            artist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = artist;
            year = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = year;
            shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = shoutcast;
            commentary = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = commentary;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            message = savedInstanceState.getString("StatusText");
            statusText = message;
            if (message != null) {
                setTrackTitle(message);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        Intent intent = getIntent();
        boolean justReset = false;
        // The launch intent can request a track, and "fromNotification" marks a relaunch that must
        // not autoplay.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            justReset = intent.getBooleanExtra("fromNotification", false);
        }
        // Start autoplay applies only to a fresh launch that did not come from a notification.
        if (savedInstanceState == null && !justReset) {
            autoPlayOnStart = true;
        } else {
            autoPlayOnStart = false;
        }

        // When the manager is already loading or expanding, no second request is sent. Its
        // broadcast will deliver the list to the receiver registered in onStart.
        if (!Radio172903_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio172903_track_types,
                    R.array.Radio172903_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                long maxAgeMillis = 0;
                // Example: when nothing is being restored, the max age is 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. A restored dialog keeps it at 0.
                if (!showingTrackInfo && !showingDialog) {
                    maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                }
                createLoadIntentForPlaylist(maxAgeMillis);
            } else {
                // the playlist doesn't need expanding, so build it from the resources
                playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Radio172903/radio_playlist_616155_389039_172903";

                // Builds the list straight from the four resource arrays, with the same name, id
                // and modes as expandPlaylist, then shows it.
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio172903_track_files,
                        R.array.Radio172903_track_titles,
                        R.array.Radio172903_track_descriptions,
                        R.array.Radio172903_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, the saved expandable and refresh flags are kept rather than
            // recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio172903_track_types,
                        R.array.Radio172903_track_files);
                refreshEnabled = playlistExpandable;
            }
            // If an expansion is already running, the spinner starts (or is deferred until the
            // menu exists).
            if (Radio172903_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // media volume (as opposed to call or ringtone)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // prep the ad content
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into its layout. onDelayedAdLoad does the same later.
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation is stored in the rotation field.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        if (display != null) {
            // store rotation
            this.rotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a color.
        setActiveColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is indeterminate. Cancelling it stops a running fetch and
                // clears pendingTrack, so a restore does not restart the fetch.
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDlg;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;
        // The share item is shown as an action with its icon only when shuffleAllowed is true, and
        // is removed otherwise.
        if (shuffleAllowed) {
            shareItem = menu.findItem(R.id.share);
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

        // refreshMenuItem is captured only when refresh is enabled. A deferred spinner request is
        // replayed now that the item exists.
        if (refreshEnabled) {
            // start spinning if a refresh is in progress when the buttons are created
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload gets the inflater and menu to finish setting up
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {

        // Reloads the content ad after the superclass's delayed ad handling.
        super.onDelayedAdLoad();

        // prep the ad content
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {

        // The running info task is cancelled and the service reference dropped. Unbinding and
        // unregistering already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            // This always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before a manual refresh re-expands the playlist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // share the current track
                String announcement = "";
                // This checks only that the player is active, not which list it plays. Example:
                // now-playing "Song" on a remote item gives the listening_to text for "Song", a
                // space, then the item's uri.
                boolean isPlayingPlaylist = audioService != null &&
                        audioService.isActive();
                if (isPlayingPlaylist) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        announcement = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (announcement.length() > 0) {
                            announcement += " ";
                        }
                        announcement += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    announcement = buildTrackDescription(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the station from accentColor.
                if (announcement.length() == 0) {
                    announcement = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                Intent directIntent = new Intent(Intent.ACTION_SEND);
                directIntent.setType("text/plain");
                directIntent.putExtra(Intent.EXTRA_TEXT, announcement);
                startActivity(directIntent);
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a local list. Without one they are passed to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                // The shuffle items set handled to false after changing the mode, so the
                // superclass also receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent to the service whichever list it plays.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;

        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved each time the screen leaves the foreground.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View labelView;
        View commentaryView;
        TextView commentaryText;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Every time the dialog shows, it is refilled from the trackInfo fields. Each
                // section's heading, divider line and text are shown together when the value has
                // text and hidden together when it does not.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    commentaryView = trackInfoView.findViewById(R.id.artist_line);
                    commentaryText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (commentaryView != null) commentaryView.setVisibility(View.VISIBLE);
                        if (commentaryText != null) {
                            commentaryText.setText(trackInfoArtist);
                            commentaryText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (commentaryView != null) commentaryView.setVisibility(View.GONE);
                        if (commentaryText != null) commentaryText.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    commentaryView = trackInfoView.findViewById(R.id.album_line);
                    commentaryText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (commentaryView != null) commentaryView.setVisibility(View.VISIBLE);
                        if (commentaryText != null) {
                            commentaryText.setText(trackInfoAlbum);
                            commentaryText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (commentaryView != null) commentaryView.setVisibility(View.GONE);
                        if (commentaryText != null) commentaryText.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    commentaryView = trackInfoView.findViewById(R.id.year_line);
                    commentaryText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (commentaryView != null) commentaryView.setVisibility(View.VISIBLE);
                        if (commentaryText != null) {
                            commentaryText.setText(trackInfoYear);
                            commentaryText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (commentaryView != null) commentaryView.setVisibility(View.GONE);
                        if (commentaryText != null) commentaryText.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    commentaryView = trackInfoView.findViewById(R.id.shoutcast_line);
                    commentaryText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (commentaryView != null) commentaryView.setVisibility(View.VISIBLE);
                        if (commentaryText != null) {
                            commentaryText.setText(trackInfoShoutcast);
                            commentaryText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (commentaryView != null) commentaryView.setVisibility(View.GONE);
                        if (commentaryText != null) commentaryText.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    commentaryView = trackInfoView.findViewById(R.id.description_line);
                    commentaryText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (commentaryView != null) commentaryView.setVisibility(View.VISIBLE);
                        if (commentaryText != null) {
                            commentaryText.setText(trackInfoDescription);
                            commentaryText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has its full height and can reach trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (commentaryView != null) commentaryView.setVisibility(View.GONE);
                        if (commentaryText != null) commentaryText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:

                // Picks the fetch by item kind: a live stream status, asset file metadata, or
                // remote file metadata. The result returns through a listener to showTrackInfo.
                AudioItem item = pendingTrack;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        // A stream is fetched again only when its uri differs from lastHtml.
                        // Otherwise the title-only dialog is shown without a network call.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrack = item;
                            TrackInfoTask.Listener resultHandler = new StreamStatusListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    } else {
                        pendingTrack = item;
                        TrackInfoTask.Listener resultHandler = new FileInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" open the asset
                                // "audio/a.mp3". A null or empty folder uses the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoDefaultsTask(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(resultHandler);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(item.uri);
                        }
                        break;
                    }
                } else {
                    if (handler != null) {
                        // With no pending item, a posted task just closes the progress dialog.
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and the sound type comes from pendingSoundType.
        // The pending fields are cleared afterwards for every code, including codes passed to the
        // superclass.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1; // stop waiting for the permission result
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. EXPANDED re-expands, SAVED reloads with
        // a 24 hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio172903_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                createLoadIntentForPlaylist(24 * 60 * 60 * 1000);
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

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retention. onPause resets the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is in progress, which makes onCreate reopen
        // the progress dialog.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last value is saved only if it was put earlier.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // These flags let onCreate restore the spinner and refresh item without recomputing them.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type preference is read again on every start.
        playerSource = PodcastPreferences.getPlayerType(this);

        // bind to the playback service
        if (!serviceBound && !bindRequested) {
            // Binds with the START action and the radio player type. bindRequested blocks a second
            // bind until onStop.
            bindRequested = true;
            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",
                    PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so repeated starts
        // do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172903.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from the service. This does nothing until the service is bound
        // and plays this list.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio172903_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the player service
        if (serviceBound || bindRequested) {
            // Unbinds when bound or when a bind is still pending, then clears both flags so
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister the receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and its field set to null, which lets onStart recreate
            // it.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are found again after restart. With titleView null,
        // updatePlaybackUi rewrites the now-playing text.
        titleView = null;
        seekBar = null;

        // Stops the spinner and clears any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
