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
import android.content.res.AssetManager;
import android.graphics.Color;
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

public class Radio172906 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * A single checker is shared by every instance; isParentReachable is its only user here,
     * passing "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume a pending set-as request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Holds a StationNames index, not a color. It stays -1 until onCreate asks
     * StationNames.getDefaultId, and it picks the station name used in share text.
     */
    int themeColor = -1;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers with
     * it, so they only see broadcasts sent through this app's local manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Found in onCreateOptionsMenu only when refreshNeeded and null otherwise, in which case
     * startRefreshAnim records the request in refreshAnimating instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu entry is kept; it follows playlistExpandable and is saved as
     * NeedRefreshAction so a recreated activity rebuilds the same menu.
     */
    private boolean refreshNeeded;
    /**
     * Set when an animation was asked for before the menu item existed; onCreateOptionsMenu then
     * starts it, and startRefreshAnim clears the flag. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * True when the track arrays describe a playlist that the playlist manager must expand rather
     * than one built directly; it decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * One-shot request to play track 0 once both the service and the playlist are present;
     * whichever of onServiceConnected and refreshList sees both first consumes it.
     */
    private boolean autoPlayPending;
    /**
     * shareEnabled and shareInMenu start true; the ringtone, notification and alarm flags below
     * start false, so while they stay false those context menu entries are not added and their
     * groups are ignored in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * 1 means ringtone, 2 notification sound, 3 alarm sound and -1 nothing pending; together with
     * pendingTrackIndex it carries a set-as request across permission dialogs and the
     * write-settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Row to play once the service is bound, taken from the AutoPlayTrack intent extra; -1 when
     * absent. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; nearly every command
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences; the intents sent to the service pass player
     * type 3 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private PlaylistLoader audioCacheHandle;
    private boolean cacheBound;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Last swatch color received, used as the background of the music controls.
     */
    private int swatchColor;
    /**
     * Color.WHITE masked down to alpha 0xdf, a slightly translucent white, kept until
     * applyToolbarColor resolves a theme color.
     */
    private int toolbarColor = Color.WHITE & 0xdfffffff;
    private int toolbarTint = Color.WHITE & 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Toggles the time text on and off while playback is paused; started on the Paused state and
     * stopped on the others.
     */
    private BlinkController progressBlinker;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * The trackInfo fields hold what the track info dialog shows; onSaveInstanceState writes them
     * and onCreate reads them back under the same keys, so a rotation keeps an open dialog's
     * content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info is being looked up; set before the progress dialog is shown, cleared by
     * showTrackInfo and on cancel, and saved as a Parcelable so a lookup in progress is known
     * after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoLoader;
    /**
     * Restored from saved state and compared by isNewHtml with a live stream URI to decide whether
     * stream info is fetched again.
     */
    volatile String lastHtml;
    /**
     * Last text given to setTrackTitle; saved as StatusText, reapplied in onCreate, and compared
     * with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * The blinker is built here because its runnable reads and writes this activity's fields.
     */
    public Radio172906() {
        progressBlinker = new BlinkController(new Runnable() {

            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // Each tick shows the time text when blinkVisible is true and hides it
                    // otherwise, then flips the flag, so successive ticks alternate visible and
                    // invisible.
                    timeCurrentView.setVisibility(blinkVisible
                            ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Handles the binding made in onStart or playTrack; on connect it reconciles the service's
     * playlist with this one and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service; audioService is checked for null
            // before any further use below.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons before the playlist reconciliation, so it only
            // takes effect when the service already holds a matching playlist.
            updatePlayback();
            // A service already paused on this playlist restarts the blinking time display, which
            // a newly created activity would not otherwise show.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // A non-empty matching service playlist replaces the local object so both sides share
            // one current index and state; a null or empty one gets the local playlist pushed; a
            // non-empty one that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {

                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay only replaces what the service is doing when it is stopped, or paused
                // on a different playlist. For example, a service paused on this same list keeps
                // its paused track, while one paused on another list is taken over.
                boolean autoPlayAllowed = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.matches(audioService.getPlaylist()));
                // An explicit track takes precedence over the generic pending start; both are
                // cleared whether or not playback started, so autoplay is tried once.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (autoPlayAllowed) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * True only when the service holds a playlist that matches this one. Previous and
     * next, the play and pause buttons, and the broadcast handling act on the service only then.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * On connect, switches the cache service to the shared audio_cache.dat file name, then merges
     * this activity's own Radio172906_cache.dat and deletes it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio172906_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheHandle is dropped together with the binding flag.
            cacheBound = false;
            audioCacheHandle = null;
        }
    };

    /**
     * Builds share text for an item. With a title, any known artist, album and year follow in
     * parentheses; for example, title "Song", artist "Band" and year "1999" give "Song (Band,
     * 1999)". A URL is appended after a space when isRemote is true. With no title only the URI is
     * used. A non-empty result is passed through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is known;
                // hasArtistAlbum decides whether a comma goes before the next part. For example,
                // title "Song", album "Live" and year "2001" without an artist give "Song (Live,
                // 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(title).append(" (");
                    boolean hasArtistAlbum = false;
                    if (hasArtist) {
                        builder.append(artist);
                        hasArtistAlbum = true;
                    }
                    if (hasAlbum) {
                        if (hasArtistAlbum) {
                            builder.append(", ");
                        }
                        builder.append(album);
                        hasArtistAlbum = true;
                    }
                    if (hasYear) {
                        if (hasArtistAlbum) {
                            builder.append(", ");
                        }
                        builder.append(year);
                    }
                    builder.append(")");
                }
                else {
                    builder.append(title);
                }
                // The URI is appended only for titled items whose isRemote is true; an untitled
                // item falls to the else branch, which uses the URI alone.
                if (item.isRemote()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(item.uri);
                }
            }
            else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    builder.append(item.uri);
                }
            }
        }
        String descriptionString = builder.toString();
        // An empty result stays empty instead of being wrapped, so callers can tell nothing was
        // known and fall back to the station name.
        return descriptionString.length() > 0 ? getString(R.string.listening_to, descriptionString) : "";
    }

    /**
     * Dispatches the control buttons and indicators by view id. Play, pause and stop go to the
     * service whenever it is bound, while previous and next reach the service only when it holds
     * this playlist and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, so pressing play takes the
                    // service over even when it was playing another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The current row of this playlist, or 0 when there is no playlist, goes in
                    // TRACK_INDEX together with player type 3.
                    int index = playlist != null ? playlist.getCurrentIndex(): 0;
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
                            index);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on another list, previous only moves this list's selection and
                // redraws the rows; nothing is played.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Mirrors previous: the service steps only when it is on this playlist, otherwise
                // the local list advances in MANUAL mode and the rows redraw.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; the current value comes from
                // getPlaylistMode, so the saved preference wins over the playlist's own field.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF; a missing playlist or a null mode counts as OFF, so the first tap then
                // gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, decides on autoplay and starts getting
     * the playlist: either built at once from resources, or loaded or expanded by the playlist
     * manager, whose answer arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Radio172906_activity_title);
        // The radio_controls layout is inflated in place of the stub; View.NO_ID keeps the
        // inflated root's own id from that layout instead of assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutResId = R.layout.radio_controls;
            stub.setLayoutResource(layoutResId);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not yet cached and gets this activity as click
        // listener; onClick tells them apart by id.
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

        // The RecyclerView and its layout manager must exist before refreshList runs further down,
        // since that method sets the adapter and scroll position on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        // Becomes true when a lookup was in progress at save time; together with showingTrackInfo
        // it makes the playlist load below use a maximum age of 0.
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {

            // Keys match those written in onSaveInstanceState; renaming one side loses that value
            // on recreation.
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString(
                            "TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString(
                            "TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString(
                            "TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt(
                            "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            // Puts the previous status text back into the track title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the notification sets autoPlay, which keeps autoPlayPending false
            // below.
            autoPlay =
                    intent.
                            getBooleanExtra(
                                    "fromNotification", false);
        }
        // Autoplay is queued only for a fresh start that did not come from the notification. A
        // launcher start gives true; a recreation with saved state or a notification launch gives
        // false.
        autoPlayPending = savedInstanceState == null && !autoPlay;
        // When the manager is not already loading, the activity starts the work itself.
        if (!Radio172906_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio172906_track_types,
                    R.array.Radio172906_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age passed to the manager: 0 while a track info lookup or dialog is
                // being restored, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgePref =
                        restoredShowingTrackInfo || showingTrackInfo
                                 ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgePref);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately, without involving the manager.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.name =
                        "Radio172906/radio_playlist_616155_389039_172906";
                Playlist.PlaylistExpander loaded = expander.addTracks(
                        this,
                        R.array.Radio172906_track_files,
                        R.array.Radio172906_track_titles,
                        R.array.Radio172906_track_descriptions,
                        R.array.Radio172906_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference, and repeat always starts OFF.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode =
                        Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; expandPlaylist sets the same id.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // The manager is already loading, so its result will arrive by broadcast;
            // expandability is recomputed only on a fresh start, because after recreation it came
            // back from saved state.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.
                                isExpandable(this,
                                        R.array.Radio172906_track_types,
                                        R.array.Radio172906_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is in the expanding step the refresh animation is shown; with no menu
            // item yet this only sets refreshAnimating.
            if (Radio172906_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Reloads the content ad into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(
                R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1, 2 and 3 are those set by requestSetAs and map to the ringtone, notification
     * and alarm types; a grant resumes the set-as for pendingTrackIndex, and any other code goes
     * to super. Afterwards the pending request is cleared in every case, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                    String[] permissions,
                                    int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array counts as denied.
                if (grantResults.length > 0 &&

                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&

                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&

                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Records the request, then either acts at once when storage write permission is already
     * granted or asks for it. When a rationale is due, a confirm dialog comes first and its OK
     * button requests the permission with the recorded code; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestSetAs(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1: {
                    startSetRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                    startSetRingtone(trackIndex,
                            RingtoneManager.
                                    TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex,
                            RingtoneManager.
                                    TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // After a direct call the pending request is cleared here, since no permission result
            // will follow.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field rather than the argument, so the code must
                                    // still be set when OK is tapped; Cancel, back or any other
                                    // button clears the pending request.
                                    ActivityCompat.requestPermissions(
                                            Radio172906.this,
                                            new String[]{Manifest.permission.
                                                    WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives;
     * dismissing by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirm(String message,
                             DialogInterface.OnClickListener clickListener,
                             DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system write-settings screen, a pending request is retried through
        // requestSetAs, which then checks storage permission; without write access the request is
        // dropped. Only canWriteSettings is consulted, not resultCode.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAs(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);

        }
        return canWrite;
    }

    /**
     * Records the request and asks for confirmation; OK opens the system screen for this package
     * with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult continues from there.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirm(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.renmelin.muzicadepetrecere2018"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid row,
     * that the item is not a live stream, and phone capability when the type is ringtone, with a
     * toast for the first check that fails. A passing item goes to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!(item.type.isLiveStream())) {
                        // A device without a phone radio may still set notification and alarm
                        // sounds, but not a ringtone.
                        if (hasPhoneService() ||
                                type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorMessage =
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeName(type));
                        Toast.makeText(this, errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorMessage =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeName(type));
            Toast.makeText(this, errorMessage,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for error messages; any type other than the three RingtoneManager
     * constants throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSetTypeName(int type) {
        int resId;
        switch (type) {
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
     * Private preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes the mode to both the local playlist and the service's playlist, since they may be
     * different objects, persists its name, and toasts only for a non-empty message; menu entries
     * pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, before the toast is shown.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter and the local playlist through its field;
     * the name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Sources in order: saved preference, the local playlist, the service, then SEQUENTIAL. A
     * saved name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException,
     * and a null shuffleMode on the playlist is returned as is.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;

    }

    /**
     * Saves the first fully visible row, or 0 when none is (NO_POSITION), plus the playlist's
     * player state and current row, to the activity's own preferences; refreshList reads listIndex
     * back to scroll.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created on the first call and afterwards only given the new playlist, so rows
     * and listeners stay in place. The saved scroll position is reapplied, then pending autoplay
     * runs under the same rules as in onServiceConnected, because either the playlist or the
     * service may become available first.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172906));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing listIndex reads as 0, the top of the list; a saved 12 starts the list at
            // row 12.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Records the text in statusText, which survives recreation, and writes it to the title view,
     * looked up lazily because the controls come from a stub.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean activePlaying = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is fetched only when the
     * title view is not cached, as after onStop or playTrack cleared it; otherwise broadcasts keep
     * it current.
     */
    private void updatePlayback() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeCurrent = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value goes through TimeFormatter.
                if (timeCurrent != -1) {
                    setTimeText(TimeFormatter.format(timeCurrent));
                }
                else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress polling while the service plays.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so the loop ends by itself when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Selects the row locally, then takes the item from the adapter; without an adapter item or a
     * service nothing is sent. Otherwise the service gets this playlist and a play intent with the
     * row, and the title view cache is dropped so updatePlayback refetches the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(index): null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 3 and autoplay off are set on every hand-over, as in onClick and
            // onServiceConnected.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // An activity not yet bound binds with the same play intent; otherwise the display is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayback();
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    // Checks that the cached file for this name exists on disk.
    private boolean isCacheFilePresent(String fileName) {
        // False without a bound cache service or for a null or empty name; otherwise the file at
        // the path the cache service gives for the name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the current track selected.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service still holds this activity's previous playlist object, the
                // loaded list replaces it as is. When the service holds another object that does
                // not match the loaded list, the service is left untouched.
                if (!current.isSame(playlist)) {
                    if (!current.matches(loaded)) {
                        return;
                    }
                    // Recovers the row: current's index is kept when the item there is the
                    // service's current item; otherwise that item is searched in the loaded list,
                    // first as an item then by URI, and -1 results when the service has no current
                    // item. For example, current's index -1 and the service's item at row 2 of the
                    // loaded list selects row 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own selection
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's player state both when the service held this
                // activity's object and when it held a matching one; with no service playlist it
                // is pushed without this.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * The share entry is pinned to the action bar with the share icon, or removed when shareInMenu
     * is false. The refresh entry is kept only when refreshNeeded, and an animation requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (shareInMenu) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnim();
            }
        }
        else {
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
     * True also when no TelephonyManager is available; false only when it reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172906_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative rows, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int row) {
        if (row < 0) {
            return;
        }
        playTrack(row);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int row) {
        onRowContextMenuAction(menu, row);
    }

    /**
     * Each entry's group id encodes the action and its item id the row; onContextItemSelected
     * decodes the pair. Groups added here are 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share; an invalid row or missing playlist adds nothing.
     */
    private void onRowContextMenuAction(ContextMenu menu,
                                        int rowIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(rowIndex)) {
                AudioItem item = playlist.getItem(rowIndex);
                // Track info is offered only when the row has an item; otherwise only a generic
                // header is set.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            rowIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs phone capability, matching the check in
                // startSetRingtone.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1,
                            rowIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2,
                            rowIndex, 0, R.string.
                                    audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3,
                            rowIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            rowIndex, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    /**
     * Share builds its text from the service's now-playing text when the service is active,
     * appending the URI of a remote item; else from describeTrack on the local current item;
     * finally from the station name selected by themeColor. For example, nothing playing and no
     * current row gives listening_to with the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean handled = false;
        switch (id) {

            case R.id.share:
                handled = true;
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            // Saves the scroll position before asking the manager to expand, so refreshList can
            // restore it when the new list arrives.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle entries leave handled false, so after the mode changes the item is also
            // passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat entries count as handled only when a playlist exists; otherwise the item
            // goes to super.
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
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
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
     * rowIndex is the menu item id set by onRowContextMenuAction. Every case that breaks out of
     * the switch reaches the final return true, so any known group counts as consumed even when it
     * did nothing; only unknown groups and rowIndex -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int groupId = item.getGroupId();
        int rowIndex = item.getItemId();
        if (rowIndex != -1) {
            Intent intent;
            switch (groupId) {
                // Set-as groups need write-settings access first: with it requestSetAs goes on to
                // the storage permission, without it the confirm dialog leads to the system screen
                // and onActivityResult resumes. For example, with ringtoneEnabled true on API 23
                // or later and no access, group 1 opens that dialog.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(1, rowIndex);
                            return true;
                        }
                        requestWriteSettings(1, rowIndex);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(3, rowIndex);
                            return true;
                        }
                        requestWriteSettings(3, rowIndex);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(2, rowIndex);
                            return true;
                        }
                        requestWriteSettings(2, rowIndex);
                        return true;
                    }
                    break;
                // Row share text comes from describeTrack, falling back to the station name when
                // the item yields no text.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(rowIndex);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.
                                                    getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_ASSET_INFO);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(rowIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Download then play: builds a PendingIntent for the AudioService PLAY action
                // carrying the row, player type, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the saved playlist file, and gives it to the cache
                // service's download, or sends a DOWNLOAD intent with AUTOPLAY extras when the
                // cache service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(rowIndex);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // PendingIdGenerator; with flags 0 Android returns an existing
                            // PendingIntent whose intent and request code match, so distinct codes
                            // keep them apart.
                            int downloadRequestCode =
                                    PendingIdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.renmelin.muzicadepetrecere2018.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra(
                                    "com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
                                    rowIndex);
                            playIntent.putExtra(
                                    "com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",
                                    3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio172906_PlaylistManager.getActionPrefix());
                            // The title extra is added only for a non-empty title.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
                            }
                            // The reload intent names the same playlist file that savePlaylist and
                            // loadPlaylist use.
                            Intent loadIntent =
                                    Radio172906_PlaylistManager.
                                            createLoadIntent(this,
                                                    "Radio172906_playlist.json");
                            playIntent.putExtra(
                                    "com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",

                                    PendingIntent.getService(this,
                                            PendingIdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this,
                                            downloadRequestCode,
                                            playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.
                                            download(audioItem.uri,
                                                    false, true,
                                                    playPendingIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent(
                                            "com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.renmelin.muzicadepetrecere2018.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra(
                                            "com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                            "com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                // Download only: the same download without an autoplay intent, sent with AUTOPLAY
                // false when the cache service is not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                                return true;
                            }
                            else {
                                boolean playStartup = false;
                                Intent serviceIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", playStartup);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            cacheService.
                                    cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Pause here and stop in group 17 act only on the row the service is currently on
                // within this playlist.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean activePlaylist =
                                playlist.matches(audioService.getPlaylist());
                        boolean active = activePlaylist &&
                                playlist.isCurrentIndex(rowIndex);
                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean activePlaylist =
                                playlist.matches(audioService.getPlaylist());
                        boolean active = activePlaylist &&
                                playlist.isCurrentIndex(rowIndex);
                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Releases the player when the row is the active one, resets that URI's stored
                // progress to 0 when the cache service is bound, then redraws the list.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean activePlaylist =
                                playlist.matches(audioService.getPlaylist());
                        boolean active = activePlaylist &&
                                playlist.isCurrentIndex(rowIndex);
                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.
                                        setProgress(playlist.getUri(rowIndex),
                                                0);
                            }
                            active= true;
                        }
                        else if (cacheService != null) {
                            cacheService.
                                    setProgress(playlist.getUri(rowIndex),
                                            0);
                            active= true;
                        }
                        if (active) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.
                                            getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.
                                        deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else {
                                Intent serviceIntent =
                                        new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                                return true;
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
     * A swatch of -1 leaves the controls background unchanged; the text color always goes on to
     * applyToolbarColor, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout root = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (root != null) {
                root.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Picks the controls color from the argument or, for -1, from the toolbar theme's text color;
     * when the theme attribute does not resolve either, the previous toolbarColor stays. SRC_IN
     * recolors the icons while keeping their shapes, and the same color goes to the title and time
     * text.
     */
    private void applyToolbarColor(int color) {
        int newColor = color;
        if (newColor == -1) {
            int toolbarThemeResId = ThemeUtils.
                    resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarThemeResId));
                toolbarColor = newColor;
            }
        }
        else {
            toolbarColor = newColor;
        }
        // toolbarTint starts as toolbarColor and becomes ThemeUtils.getAccentColor of the toolbar
        // theme, given toolbarColor, when that theme resolves.
        toolbarTint = toolbarColor;
        int toolbarThemeResId =
                ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
                    toolbarThemeResId), toolbarColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView =
                (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView =
                (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView =
                (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the service unless bound or already binding, registers each receiver that onStop
     * cleared, then refreshes the display; the START intent carries player type 3.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before binding and only onStop clears it, so a second onStart
        // during a pending bind does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayback();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters the receivers and drops cached views so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio172906_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the list is not
            // redrawn from it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            // Both flags are cleared after unbinding so the next onStart binds afresh.
            serviceBound = false;
            serviceBinding = false;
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
        // Clearing trackTitleView makes the next updatePlayback fetch the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnim();
    }

    /**
     * The playlist itself reaches the manager through the static setLastPlaylist; the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.action.SAVE",
                null, this, Radio172906_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
                "Radio172906_playlist.json");
        Radio172906_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.action.LOAD",
                null, this, Radio172906_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
                "Radio172906_playlist.json");
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Asks the manager, through an application-context intent, to build the playlist from the
     * resource arrays; the refresh animation started at the end stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio172906_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name =
                "Radio172906/radio_playlist_616155_389039_172906";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode =
                Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The skeleton playlist (name, id, source and modes) goes over through setLastPlaylist.
        // The track data goes as resource array ids in the intent.
        Radio172906_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio172906_track_files);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio172906_track_titles);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio172906_track_descriptions);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio172906_track_types);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
                "Radio172906_playlist.json");
        // Unlike the LOADED branch, the EXPANDED branch of PlaylistManagerReceiver does not call
        // savePlaylist.
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnim();
    }

    /**
     * Also clears any deferred request, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnim() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * With the item available the animation starts now; otherwise the request waits in
     * refreshAnimating, which onCreateOptionsMenu checks and onSaveInstanceState keeps.
     */
    private void startRefreshAnim() {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * The list position is saved on every pause, so returning to the screen scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist the manager's stored status decides: EXPANDED expands again,
     * SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio172906_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The lookup task is cancelled and the service reference dropped; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no
     * TrackInfoScrollY is written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction",
                refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_ASSET_INFO = 3;

    /**
     * DIALOG_TRACK_INFO inflates the info layout into trackInfoView, and OK and cancel both clear
     * showingTrackInfo. DIALOG_ASSET_INFO is an indeterminate progress dialog whose cancel stops a
     * running lookup and removes the dialog so it is built afresh next time. Other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void
                                    onClick(DialogInterface dialog, int whichButton) {

                                        showingTrackInfo = false;

                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;

                            }
                        })
                        .create();
                break;
            }
            case DIALOG_ASSET_INFO: {

                ProgressDialog infoDialog = new ProgressDialog(this);

                infoDialog.setMessage(
                        getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);

                infoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // With no lookup running, cancelling only closes the dialog.
                                if (infoLoader != null) {
                                    infoLoader.cancel(true);

                                    infoLoader = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_ASSET_INFO);
                                }
                            }
                        });
                result = infoDialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the view from the trackInfo fields, hiding the heading, divider
     * line and text of each empty section. For DIALOG_ASSET_INFO, starts the lookup for
     * trackInfoItem, choosing the task by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.
                                findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView)trackInfoView.
                                findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);

                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView)trackInfoView.
                                findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.
                                        findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restored offset is applied through post, so the scroll runs
                            // after the dialog content has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ASSET_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is fetched with StreamInfoTask only when isNewHtml finds its URI
                // differs from lastHtml; otherwise showTrackInfo runs at once with empty info.
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio172906_TrackInfoDialogListener callback =
                                new Radio172906_TrackInfoDialogListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoLoader = task;
                        task.execute(item.uri);
                    }
                    else {
                        TrackInfo2 info = TrackInfo2.empty();
                        showTrackInfo(item, info);
                    }
                }
                else {

                    trackInfoItem = item;
                    Radio172906_TrackInfoLoadedCallback callback =
                            new Radio172906_TrackInfoLoadedCallback(this, item);
                    // Bundled assets are opened as a file descriptor for AssetInfoTask, while
                    // other items are read by StreamMetadataTask from their URI. A failed open
                    // clears the lookup state and shows the dialog with empty info, posted to the
                    // handler.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoLoader = task;
                        try {
                            AssetManager assetManager = getAssets();
                            String filePath = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                // The playlist folder prefixes the asset path; for example folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                filePath = dir + "/" + filePath;
                            }
                            AssetFileDescriptor afd = assetManager.openFd(filePath);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamMetadataTask task =
                                new StreamMetadataTask(callback);
                        infoLoader = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no item the progress dialog is removed and a toast shown, posted so it runs
                // after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ASSET_INFO);
                        Toast.makeText(Radio172906.this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state, then on the UI thread fills the trackInfo fields and shows the info
     * dialog in place of the progress dialog. A null result, or one that is the same object as
     * TrackInfo2.empty(), leaves only the item title and description.
     */
    void showTrackInfo(final AudioItem item, TrackInfo2 trackInfo) {

        infoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            final TrackInfo2 result = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ASSET_INFO);
                    String shoutcastInfo;
                    String statusString;
                    String locationString;
                    if (result != null && result != TrackInfo2.empty()) {
                        locationString = System.
                                getProperty("line.separator");
                        // A song title goes two line separators below the item title: "Station", a
                        // blank line, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    locationString + locationString + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status counts as online.
                        int resId = result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        statusString = getString(resId);
                        // The status line is followed by current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        shoutcastInfo = statusString + locationString +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                locationString +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + locationString +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + locationString +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    else {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription
                            = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastHtml; with lastHtml null, any non-null URI
     * counts as new.
     */
    private boolean isNewHtml(final String html) {

        return html != null && !html.equals(lastHtml);
    }

    /**
     * One day in milliseconds, 86,400,000, which fits in an int; onRestart passes it as the
     * maximum playlist age.
     */
    private final static int MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

    /**
     * Handles the playlist manager's answers: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh animation
     * when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, because afterwards matches would compare
                // the service list with the newly loaded one. A service that has no playlist yet
                // also counts as active, so the loaded list is pushed to it.
                boolean activeList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Repeat resets to OFF and shuffle comes from getPlaylistMode, overriding whatever
                // the stored playlist carried.
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                Playlist loaded = Radio172906_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // The new list reaches the service through syncServicePlaylist, then the
                    // adapter; LOADED also saves it, and an active service is given it again
                    // afterwards.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (activeList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayback();
                    // As in onServiceConnected, a service paused on this list restarts the
                    // blinking time.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() ==
                                AudioService.PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                expandPlaylist();
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same active check as for LOADED, worked out before playlist is replaced.
                boolean activeList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                Playlist loaded = Radio172906_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (activeList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnim();
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172906.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String loadStatusString =
                        intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
                if (loadStatusString != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(loadStatusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String loadStatusString;

            // Everything is ignored while the service is on another playlist, so playback of
            // another list does not change these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) {

                loadStatusString = intent.getStringExtra(
                        "com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra(
                        "com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",
                        0);
                // valueOf needs the STATE extra to name a PlayerState constant.
                AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(loadStatusString);
                // Preparing shows the title and the pause button and resets the time; Playing
                // restarts polling; Paused shows play and starts blinking; Stopped resets the seek
                // bar and time and blanks the title. After any state change the list redraws so
                // row indicators follow.
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null &&
                                timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayback();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null &&
                                timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null &&
                                timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra(
                            "com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra(
                            "com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stationName = intent.getStringExtra(
                        "com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and the title is not
                // no_track, the text is blanked so a stopped player keeps an empty title.
                if (stationName == null || stationName.length() == 0) {
                    stationName = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    stationName = "";
                }
                setTrackTitle(stationName);
            }
            else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title, and statusText with it.
                loadStatusString = intent.getStringExtra(
                        "com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                if (loadStatusString != null) {

                    setTrackTitle(loadStatusString);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the service is
     * playing, returning true when any record changed. It holds the activity and reads its fields
     * from the background thread, checking for cancellation before each row.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio172906 activity;

        CacheSyncTask(Radio172906 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean hasCache = CacheSettings.isEnabled();
                boolean startCaching = CacheSettings.isAutoDownloadEnabled();
                // With the service present this branch also tracks playback state per row; the
                // else branch below only reconciles cached flags.
                if (activity.audioService != null) {
                    boolean activePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist each row is compared with
                    // AudioItem.empty(), and isCurrent has no effect since activePlaylist is
                    // false.
                    AudioItem curAudioItem =
                            activePlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int numAudioItems = activity.playlist.size();
                    for (int i = 0; i < numAudioItems && !isCancelled(); i++) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrent = item.isSameAs(curAudioItem);
                            if (activity.cacheService.isAvailable(filePath)) {
                                CacheItem file =
                                        activity.cacheService.getItem(filePath);
                                // A flagged entry whose file is missing, or any flagged entry
                                // while caching is disabled, loses the flag. An unflagged
                                // DOWNLOADED entry gets the flag when its file is present, and
                                // otherwise drops back to NONE.
                                if (file.cached) {
                                    if (!(hasCache && activity.isCacheFilePresent(file.fileName))) {
                                        activity.cacheService.setCachedFlag(filePath, false);
                                        result = true;
                                    }
                                }
                                else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasCache && activity.isCacheFilePresent(file.fileName)) {
                                        activity.cacheService.setCachedFlag(filePath, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = file.state;

                                // With auto download on, a QUEUED row that is downloadable and not
                                // a live stream starts downloading.
                                if (startCaching && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED to match
                            // the player; a stopped player leaves it unchanged.
                            if (activePlaylist && isCurrent) {
                                CacheItem.CacheState s;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        s = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        s = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setStatus(filePath, s);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int numAudioItems = activity.playlist.size();
                    for (int i = 0; i < numAudioItems && !isCancelled(); i++) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.cacheService.isAvailable(filePath)) {
                                CacheItem file =
                                        activity.cacheService.getItem(filePath);
                                if (file.cached) {
                                    if (hasCache && activity.isCacheFilePresent(file.fileName)) {
                                        // Entries already consistent are skipped with continue so
                                        // they do not set result.
                                        continue;
                                    }
                                    activity.cacheService.setCachedFlag(filePath, false);
                                }
                                else {
                                    if (file.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasCache && activity.isCacheFilePresent(file.fileName)) {
                                        activity.cacheService.setCachedFlag(filePath, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a change was written.
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needUpdate) {
            // The list is redrawn only when the task finished without cancellation and changed
            // something.
            if (!isCancelled() && needUpdate) {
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
