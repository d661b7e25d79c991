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

public class Radio172915 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; it is only consulted by
     * isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Null until playerConnection reports the service and again after onDestroy; nearly every use
     * checks it first, because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Reloaded from PodcastPreferences on each onStart; it is separate from the int playerType
     * field that this class writes on the service.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
     * Stopped and now-playing branches compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * The button and view fields below are looked up lazily with findViewById the first time they
     * are needed, so each use tolerates a null view.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared in playTrack and onStop; refreshPlaybackUi only rewrites the title when this is
     * null, so clearing it forces the next refresh to take the service's now-playing text.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Only looked up when a Stopped broadcast arrives, and cleared in onStop; while it is null the
     * position paths update just the time text.
     */
    private SeekBar seekBar;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set as soon as bindService
     * is issued so onStart does not bind twice before the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the toolbar swatch and painted onto the music controls background.
     */
    private int toolbarColor;
    /**
     * Default tint for the control icons and texts; applyIconColor keeps this value when the
     * toolbar theme attribute cannot be resolved.
     */
    private int iconColor = 0xdfffffff;
    private int highlightColor = 0xdfffffff;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and replaced by the service's own object in onServiceConnected when the two
     * match.
     */
    private Playlist playlist;
    /**
     * autoPlayPending asks for the first track to start; autoPlayTrack (from the "AutoPlayTrack"
     * extra, -1 for none) asks for a specific track and takes precedence. Both are cleared once
     * updateListView or onServiceConnected has had a playlist and a service to decide with.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Sound request code (1, 2 or 3) and track index remembered across permission dialogs, the
     * system permission prompt and the write-settings screen; -1 in either means no request is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate the context menu entries; with these initial values only the share entry is added, and
     * the ringtone entry also needs hasPhone.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShare = true;
    /**
     * True while the track info dialog is meant to be up. It survives rotation through the
     * instance state, and when true onCreate reloads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Refresh menu item whose action view is expanded to show progress; null when the menu has not
     * been built or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should be shown before the menu exists; onCreateOptionsMenu starts
     * it once refreshItem is found.
     */
    private boolean progressStartPending;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * playlistIsExpandable is derived from the track type and file arrays; when true, the playlist
     * is obtained through the manager and a refresh action is offered, which needRefreshAction
     * records.
     */
    private boolean playlistIsExpandable;
    private boolean needRefreshAction;
    private PlaylistLoader audioCacheHandle;
    private AudioCacheService audioCache;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on every blink tick so the time text alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * A Handler built without arguments binds to the Looper of the thread constructing the
     * activity, the main thread, so task callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 if no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text. Example: title "Song", album "A", year "1999" gives "Song (A, 1999)".
     * Artist "B" alone gives "Song (B)". With no title the URI is used as is, and with neither the
     * text is empty. A non-empty text is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String statusText;

        if (track != null)
        {
            //
            //  First see if the track's own title is defined.
            //
            final String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                statusText = trackTitle;
                //
                //  Check for other metadata and include that in the
                //  title if defined.
                //
                final String album = track.album;
                final String artist = track.artist;
                final String year = track.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    statusText += " (";
                    if (haveAlbum)
                    {
                        statusText += album;
                        if (haveArtist)
                        {
                            statusText += ", " + artist;
                        }

                        if (haveYear)
                        {
                            statusText += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            statusText += artist;
                            if (haveYear)
                            {
                                statusText += ", " + year;
                            }
                        }
                        else if (haveYear)
                        {
                            statusText += year;
                        }
                    }

                    statusText += ")";
                }

                //
                //  Append the track's URI when it is meant to be shared.
                //
                if (track.isRemote())
                {
                    if (statusText.length() > 0)
                        statusText += " ";
                    statusText += track.uri;
                }
            }
            else
            {
                // Without a title, the URI alone becomes the text, whether the track is remote or
                // not.
                final String uriText = track.uri;
                if (uriText != null && uriText.length() > 0)
                {
                    statusText = track.uri;
                }
                else
                {
                    statusText = "";
                }
            }
        }
        else
        {
            statusText = "";
        }

        // The listening_to format is applied only to non-empty text, so callers can test for ""
        // and fall back to the station name.
        return statusText.length() > 0 ? getString(R.string.listening_to, statusText) : "";
    }

    /**
     * Starts the track at index which through the service. The playlist index is moved first, then
     * the item is taken from the adapter; nothing is sent when the adapter has no item there or
     * the service is not yet known.
     */
    private void playTrack(int which)
    {
        if (playlist != null)
        {
            // Updated even when no item is found, so the row selection moves even if playback
            // cannot start.
            playlist.setCurrentIndex(which);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(which);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // The service receives this activity's playlist before the play intent so
                // TRACK_INDEX is resolved against this list and not whatever the service held
                // before.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startService.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", which);
                // Starting the service, not only binding it, keeps playback alive after this
                // screen unbinds in onStop.
                startService(startService);
                // Clearing the cached title view makes the next refreshPlaybackUi rewrite the
                // title from the service's now-playing text.
                trackTitleView = null;
                // audioService can be known while unbound after onServiceDisconnected; rebinding
                // here lets onServiceConnected refresh the controls once the connection returns.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the stored preferences, then
     * shows the announcement when one is given; menu choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement)
    {
        //
        //  Tell the audio service about the repeat mode if we have already bound to it.
        //
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        //
        //  And store it so we can restore it next time we create.
        //
        final SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                // Stored by enum name in the getPrefs file; commit writes synchronously before
                // returning.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0)
        {
            showToast(announcement);
        }
    }

    /**
     * Sets the shuffle mode on both the local playlist and the service's playlist, which may be
     * the same object after onServiceConnected adopted it, then persists it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement)
    {
        //
        //  Tell the playlist or service about the shuffle mode.
        //
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        //
        //  And store it so we can restore it next time we create.
        //
        final SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                // Stored under "PLAYLIST_MODE", the key currentShuffleMode reads first, so the
                // choice outranks whatever mode a later loaded playlist carries.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0)
        {
            showToast(announcement);
        }
    }

    /**
     * Resolves the shuffle mode by precedence: saved preference, then the local playlist, then the
     * service, then SEQUENTIAL. For example, once the user turns shuffle on, the stored "SHUFFLE"
     * wins even over a freshly expanded playlist.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        final SharedPreferences preferences = getPrefs();
        final String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf needs the stored string to be an exact ShuffleMode constant name, which
        // setShuffleMode guarantees by writing mode.name().
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Toast toast = null;

    /**
     * Reuses one Toast so a rapid series of messages replaces the shown text instead of queueing
     * several toasts; null or empty messages are ignored.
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
     * Tints the play, pause and stop icons and colors the title and time texts. A color of -1
     * means take the text color from the toolbar theme; if that theme attribute resolves to 0,
     * iconColor keeps its previous value.
     */
    private void applyIconColor(int color)
    {
        //
        //  -1 means take the color from the toolbar theme.
        //
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }

        highlightColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The highlight color is the theme accent, falling back to iconColor when no toolbar
            // theme resolves.
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(iconColor);

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(iconColor);

        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Receives the bound AudioService, refreshes the controls, reconciles the service's playlist
     * with this one and finally runs any deferred autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this playlist restarts the blinking time so the paused state
            // shows after a rebind.
            if (audioService != null && isCurrentPlayback())
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist so the play button and list taps have
                // something to act on.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the lists match, the activity adopts the service's object so index and
                    // state changes made by the service show in the list directly. A service
                    // holding some other playlist is left untouched.
                    if (playlist.matches(audioPlaylist))
                    {
                        //
                        //  Use the service's copy of the playlist.
                        //
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // The service is now bound, so the deferred autoplay can run. As in
                // updateListView, only a stopped service, or one paused on another playlist, is
                // taken over. autoPlayTrack wins over the plain "start at 0" request.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // starts. If the service is playing anything, or paused on this same list, nothing
                // starts but the request is still consumed.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference, so later calls
            // still reach that object.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; it records the service and the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCache = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The shared "audio_cache.dat" file is selected before the per-activity
            // "Radio172915_cache.dat" is passed to mergeAndDelete, so the merge happens after the
            // switch.
            audioCache.switchTo("audio_cache.dat");
            audioCache.mergeAndDelete("Radio172915_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping the handle on disconnect forces any later user to obtain a new one.
            audioCacheHandle = null;
        }
    };

    //
    //  Blinks the current time while playback is paused.
    //
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Started when playback pauses and stopped by the Playing, Preparing and Stopped
                // branches, each of which forces the view visible so the time never stays hidden.
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * -1 until onCreate asks StationNames for the default id; the name for this id is the fallback
     * text when sharing finds no track details.
     */
    int stationId = -1;

    /**
     * True only when both the service and the local playlist exist and the service's playlist
     * matches this one; receivers and controls use it to ignore playback of other lists.
     */
    private boolean isCurrentPlayback()
    {
        boolean current;
        if (audioService == null || playlist == null)
        {
            current = false;
        }
        else
        {
            current = playlist.matches(audioService.getPlaylist());
        }
        return current;
    }

    /**
     * Needs the cache service bound and a non-empty file name; the file path then comes from the
     * cache service and is checked on disk.
     */
    private boolean isCachedFileOnDisk(String fileName)
    {
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    /**
     * Registered in onStart for the five playback actions and unregistered in onStop; every
     * broadcast is dropped unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            //
            //  Ignore if the audio service is playing some other playlist.
            //
            if (!isCurrentPlayback())
            {
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant for valueOf to
                // succeed.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Playing: controls are refreshed, the pause button shown and blinking
                    // stopped.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Paused: the play button is shown and the time text starts blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                    }
                    break;

                    // Preparing: the title comes from the service, the pause button is shown and
                    // the seek bar and time are reset to zero before the new track has a position.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            // The seek bar is first looked up here, so later position broadcasts
                            // can move it.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A "no track" message is kept while stopped; any other title is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    default:
                        break;
                }

                // After every state change the list rows are redrawn so their per-track state
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0, which is shown as "0:00"; TimeFormatter turns
                    // the same value into the time text the seek bar matches.
                    final int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    final int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string so the title area never
                // goes blank on its own.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    //
                    //  While stopped, clear a title that is already set.
                    //
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the current title in place.
                final String errorMessage = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
     * the service is on this playlist; for example, while the service plays another list the play
     * button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isCurrentPlayback();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show)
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
     * Receives the playlist manager's results. Loaded and expanded lists replace the local
     * playlist, a missing or stale list starts an expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean enableShuffle = false;

            final String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // enableShuffle is computed before playlist is replaced, because matches must
                // compare the service's list with the old local list; after the replacement it
                // would compare against the new one.
                if (audioService != null)
                {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    enableShuffle = (audioPlaylist == null || audioPlaylist.matches(playlist));
                }

                // A loaded list always starts with repeat off, while shuffle keeps the user's
                // stored choice.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist newPlaylist = Radio172915_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylistToService(playlist);
                    updateListView();
                    // Saving right after loading rewrites the file, which also hands the merged
                    // playlist back to the manager through setCurrentPlaylist.
                    savePlaylistFile();
                    if (enableShuffle)
                    {
                        // enableShuffle can only be true inside the audioService check above, so
                        // the service is known here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts the paused blink after a reload, as onServiceConnected does after a
                    // bind.
                    if (audioService != null && isCurrentPlayback())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The load did not produce a list, for instance none was saved or it was older
                // than the allowed age, so the tracks are rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a loaded list but without saving here, since the expand
                // request already asked the manager to save after expanding; the progress shown by
                // expandPlaylist is stopped afterwards.
                if (audioService != null)
                {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    enableShuffle = (audioPlaylist == null || audioPlaylist.matches(playlist));
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist newPlaylist = Radio172915_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylistToService(playlist);
                    updateListView();
                    if (enableShuffle)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must be a PlaylistStatus name; only an expansion failure needs the
                // refresh progress stopped, loading and saving failures change nothing here.
                final String statusText = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping the track the service is on. If the
     * service holds a different, non-matching playlist it is left alone and nothing is set.
     */
    private void applyLoadedPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                // Callers assign playlist before this call, so the comparison is between the
                // service's list and the new local list.
                if (!oldPlaylist.isSame(playlist))
                {
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    //
                    //  Carry the service's selected track over to the new list.
                    //
                    int selectedTrack = oldPlaylist.getCurrentIndex();
                    if (selectedTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(selectedTrack),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            selectedTrack = newPlaylist.indexOf(currentTrack);
                            if (selectedTrack == -1)
                            {
                                selectedTrack = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end is not applied, leaving the
                    // new list's own index.
                    if (newPlaylist.isValidIndex(selectedTrack))
                    {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // The service's player state is copied into the new list so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so it receives the new list in that
            // case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to write the current playlist to "Radio172915_playlist.json". The intent
     * carries only the file name, so the list is handed over through setCurrentPlaylist, which
     * must happen before startService.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.action.SAVE",
                null,
                this,
                Radio172915_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172915_playlist.json");
        Radio172915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through the manager service, which
     * saves the result; the PLAYLIST_EXPANDED branch of the receiver then installs it.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent =
                new Intent("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio172915_PlaylistManager.class);

        // The builder only sets name, source, modes and id; the tracks are supplied by the manager
        // from the resource ids put on the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio172915/radio_playlist_616155_389039_172915";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio172915_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172915_track_files);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172915_track_titles);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172915_track_descriptions);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172915_track_types);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172915_playlist.json");
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Shows refresh progress, or marks it pending when the menu has not been built yet.
        startRefreshProgress();
    }

    /**
     * Puts the playlist into the list, restores the saved scroll position and then decides any
     * pending autoplay. Without a service both autoplay requests stay pending for
     * onServiceConnected.
     */
    private void updateListView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once and later given new playlists, so the list view keeps
            // its adapter across reloads.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio172915));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // "listIndex" is written by saveListPosition in the per-activity preferences; the
            // default of 0 scrolls to the top.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Only a stopped service, or one paused on another playlist, is taken over; a
                // service paused on this same list keeps its pause.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Nothing was requested, so both flags are left as they are.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            // Reached from both branches, so a consumed AutoPlayTrack also cancels the plain
            // start-at-0 request.
            autoPlayPending = false;
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, decides the
     * autoplay flags and starts or builds the playlist, then sets volume, ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio172915_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // A -1 inflated id is View.NO_ID, so the inflated controls keep the id their own
            // layout gives them.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list layout manager is created here but the adapter only in updateListView, once a
        // playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        // This local is also set when a track info request was in progress at save time, so either
        // a shown dialog or a pending lookup forces a fresh playlist load below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item lets the progress dialog restart its lookup when the system
            // re-creates dialog 3.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restores the last title immediately, before the service has reported anything.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification;
        final Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Autoplay is requested only on a fresh launch that did not come from the notification, so
        // rotation or a notification tap does not restart playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is made; the flags are
        // only recomputed on a fresh start and progress resumes if an expansion is running.
        if (!Radio172915_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio172915_track_types,
                    R.array.Radio172915_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
            }

            if (playlistIsExpandable)
            {
                long maxPlaylistAge = 86400000L;  //  1 day maximum playlist age
                if (showingTrackInfo || this.showingTrackInfo)
                {
                    // A track info dialog forces a maximum age of 0, so the saved list counts as
                    // too old and is rebuilt; otherwise a saved list up to one day old is reused.
                    maxPlaylistAge = 0;
                }

                //
                //  Try to load it.  If one does not exist or it is too old
                //  then we will get a not loaded broadcast in response and
                //  run the playlist expander.
                //
                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without a round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio172915/radio_playlist_616155_389039_172915";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Radio172915_track_files,
                        R.array.Radio172915_track_titles,
                        R.array.Radio172915_track_descriptions,
                        R.array.Radio172915_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();
                updateListView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio172915_track_types,
                        R.array.Radio172915_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio172915_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        //
        //  Initialize default colors.  They may be changed once the
        //  toolbar swatch is ready.
        //
        applyIconColor(-1);
    }

    /**
     * Pins or removes the share item and keeps the refresh item only when a refresh action is
     * needed; because refreshItem is only found here, any progress requested earlier is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles repeat, shuffle, go-to-current, refresh, share and stop. Anything left unhandled,
     * including both shuffle items which do not set handled, is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
            {
                // Repeat choices apply only when a playlist exists; otherwise they fall through to
                // the superclass.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track:
            {
                // This item only reports that there is no current track.
                Toast.makeText(Radio172915.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.refresh:
            {
                // The list position is saved first so updateListView can scroll back to it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.share:
            {
                // Share text precedence: the active service's now-playing text plus a remote
                // track's URI, then the playlist's current track described by describeTrack, then
                // the station name.
                String statusText = "";
                if (audioService != null && audioService.isActive())
                {
                    statusText = audioService.getNowPlayingText();
                    // An empty text or the no_track placeholder is treated as nothing to share.
                    if (statusText == null || statusText.length() == 0 || statusText.equals(getString(R.string.no_track)))
                    {
                        statusText = "";
                    }
                    else
                    {
                        statusText = getString(R.string.listening_to, statusText);
                    }
                    final AudioItem currentFile = audioService.getCurrentItem();
                    if (currentFile != null && currentFile.isRemote())
                    {
                        if (statusText.length() > 0)
                            statusText += " ";
                        statusText += currentFile.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    statusText = describeTrack(track);
                }

                // Example: with an idle service and no current index, the shared text is
                // listening_to wrapped around the station name.
                if (statusText.length() == 0)
                {
                    statusText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(send);
                handled = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop is sent to the service's own stop action; the item counts as
                    // handled even without a service.
                    Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startService);
                }
                handled = true;
            }
            break;

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio172915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls;
     * onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent startService = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the fields,
        // so a repeated onStart cannot register a receiver twice.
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        //
        //  Refresh display with the current service state.
        //
        refreshPlaybackUi();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed from the manager's last
     * status: an EXPANDED status triggers a new expansion, a SAVED one a load that accepts a list
     * up to one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio172915_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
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

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and player state are stored on every pause so they survive the
        // screen being killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the same keys onCreate reads back. The scroll position is read from the live dialog
     * view only while the dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistIsExpandable && !Radio172915_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService also accepts a connection whose bind is still in progress, so a pending
        // bind is cancelled as well.
        if (serviceBound || serviceBinding)
        {
            //
            //  Only unbinds; a started service keeps running.
            //
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and their fields nulled so the next onStart registers fresh
        // ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the screen returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The running track info lookup is cancelled so its callback does not post dialog changes
        // after the activity is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A color of -1 means no swatch color, leaving the controls background as it is; the text
     * color is passed to applyIconColor, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(textColor);
    }

    private static String analyticsEvent()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A preferences file named after AudioActivity holds the repeat and shuffle modes, while the
     * list position uses getPreferences, the file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * need the runtime check.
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
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * through back or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
     * when the file is missing or too old.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172915.PlaylistManager.action.LOAD",
                null,
                this,
                Radio172915_PlaylistManager.class);
        loadIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172915_playlist.json");
        loadIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a PHONE_TYPE_NONE device
     * counts as having no phone.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for type 1, that the device has a phone; then starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // soundTypeName gives the sound kind for the message, so type must be 1, 2
                        // or 4 here.
                        String text = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhone() && type == 1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    //
    //  Request codes 1, 2 and 3 set the ringtone, notification sound
    //  and alarm sound; the sound types passed on are 1, 2 and 4.
    //
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored before any dialog or request, so the asynchronous answers know which sound and
        // track were meant.
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the system prompt is only requested after the user
            // confirms; the stored type doubles as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio172915.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;

                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    setTrackAsSound(trackIndex, 1);
                }
                break;

                case 2:
                {
                    setTrackAsSound(trackIndex, 2);
                }
                break;

                case 3:
                {
                    setTrackAsSound(trackIndex, 4);
                }
                break;

                default:
                {
                }
                break;
            }

            // The request finished synchronously, so nothing stays pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes the storage permission request for codes 1, 2 and 3, mapping them to sound types
     * 1, 2 and 4. An empty grantResults array, which the platform sends when the request was
     * interrupted, is treated as denied.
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
                    setTrackAsSound(pendingTrackIndex, 1);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Pending values are cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings; OK opens the system screen for this package
     * with request code 50, and the result arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            //
            //  Returning from the settings screen doesn't mean the user
            //  granted permission, so check again before continuing.
            //
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    // Re-enters the normal path, which may still ask for the storage permission
                    // before setting the sound.
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Expands the refresh item's action view to show progress; when the item does not exist yet
     * the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item so a stale pending start is not replayed later.
        progressStartPending = false;
    }

    /**
     * Maps sound types 1, 4 and 2 to their names; setSoundWithPermission only produces these
     * three, and any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case 1:
            {
                name = getString(R.string.ringtone);
            }
            break;

            case 4:
            {
                name = getString(R.string.alarm_sound);
            }
            break;

            case 2:
            {
                name = getString(R.string.notification_sound);
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Updates title, time and buttons from the service, but only when it plays this playlist. A
     * position of -1 shows "0:00", and while playing the time updater is scheduled one second
     * later.
     */
    private void refreshPlaybackUi()
    {
        //
        //  Update the controls with the audio service state.
        //
        if (audioService != null && isCurrentPlayback())
        {
            if (audioService.isActive())
            {
                // The title is only rewritten when its view reference was cleared, by playTrack or
                // onStop, so a title set by a broadcast is not overwritten on each refresh.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                    setCurrentTime(TimeFormatter.format(currentPosition));
                else
                    setCurrentTime("0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000);
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view on first use and ignores the call if the layout has none.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Refreshes the time, and the seek bar once it is known, from the service every 1000 ms,
     * rescheduling itself only while the service reports playing, so it stops on its own after
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //
    //  onClick
    //
    //  One of the control buttons has been pressed.
    //
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The service is given this playlist and the current index, or 0 when
                        // there is no playlist, before the play intent is sent.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
                                playlist != null ? (playlist.getCurrentIndex()) : 0);
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startService);
                    }
                }
                break;

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startService);
                    }
                }
                break;

                case R.id.prev:
                {
                    if (isCurrentPlayback())
                    {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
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
                break;

                case R.id.next:
                {
                    if (isCurrentPlayback())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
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
                break;

                case R.id.indicator_shuffle:
                {
                    // The stored mode decides the toggle, so the first tap on a fresh install
                    // turns shuffle on.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(shuffleMode, message);
                    }
                    else
                    {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(shuffleMode, message);
                    }
                }
                break;

                case R.id.indicator_repeat:
                {
                    //
                    //  Toggle the repeat mode.
                    //
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                        }
                        break;

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                        }
                        break;

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                        }
                        break;

                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    //
    //  Single tap on an item in the list.
    //
    @Override
    public void onItemClick(int which)
    {
        if (which < 0)
            return;

        playTrack(which);

        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Contents of the track info dialog, filled by showTrackInfo, shown by onPrepareDialog and
     * kept across rotation through the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared when the lookup
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned null; volatile because it is read and
     * written from task callbacks as well as the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Example: after a lookup for stream U returned null, lastBadHtml is U, so U is no longer new
     * and its info is shown without another request. A null URI also counts as not new.
     */
    private boolean isNewSource(String stationPageSource)
    {
        boolean changed;
        if (stationPageSource == null)
        {
            changed = false;
        }
        else
        {
            changed = !stationPageSource.equals(lastBadHtml);
        }
        return changed;
    }

    //
    //  showTrackInfo
    //
    //  Passes the result of a track info request to the track info dialog
    //  on the UI thread.
    //
    void showTrackInfo(final AudioItem nextTrack, final TrackInfo2 result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so both
                    // never appear together.
                    removeDialog(3);

                    if (result == null || result == TrackInfo2.empty())
                    {
                        trackInfoTitle = nextTrack.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String EOL = System.getProperty("line.separator");
                        // Example: station title "Radio" and song "Y" give "Radio", a blank line,
                        // then "Y".
                        trackInfoTitle = nextTrack.title;
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += EOL + EOL + result.getSongTitle();
                        }

                        // status 0 is shown as offline, any other value as online, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online)
                                + EOL +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                EOL + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                EOL + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                EOL + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // These fields are emptied, so onPrepareDialog hides the artist, album and
                    // year sections after a lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = nextTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only a null result is remembered as bad; an empty() result leaves
                    // lastBadHtml unchanged.
                    if (result == null)
                    {
                        lastBadHtml = nextTrack.uri;
                    }
                }
            });
        }
    }

    //
    //  Long press on an item in the list.
    //
    @Override
    public void onTrackContextMenu(ContextMenu menu, int which)
    {
        if (playlist != null && playlist.isValidIndex(which))
        {
            AudioItem item = playlist.getItem(which);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, added only when the item exists.
                menu.add(6, which, Menu.NONE, R.string.audio_context_menu_track_info);

            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone())
            {
                menu.add(1, which, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, which, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, which, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, which, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the context menu by group id with the track index taken from the item id. Groups
     * that end with break still return true at the end; only unknown groups and an item id of -1
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        if (groupId == 6)
        {
            //
            //  Track info.
            //
            if (playlist != null)
            {
                AudioItem itemToInfo = playlist.getItem(trackIndex);
                if (itemToInfo != null)
                {
                    itemToInfo.type.isLiveStream();
                    // The item is stored before showDialog(3) because onPrepareDialog for dialog 3
                    // starts the lookup from pendingTrackItem.
                    pendingTrackItem = itemToInfo;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:     //  Ringtone
            {
                if (ringtoneAllowed)
                {
                    // With write-settings access the storage permission path runs now; otherwise
                    // the settings screen is requested first and the same path resumes from
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
            }
            break;

            case 2:     //  Notification sound
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
            }
            break;

            case 3:     //  Alarm sound
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
            }
            break;

            case 4:     //  Share
            {
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String statusText = describeTrack(track);

                            // Uses the same fallback to the station name as the share menu item.
                            if (statusText.length() == 0)
                            {
                                statusText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusText);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            break;

            case 11:    //  Download and play when done
            {
                if (playlist != null)
                {
                    final AudioItem itemToDownload = playlist.getItem(trackIndex);
                    if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from PendingIdGenerator.
                        // PendingIntents that share a request code and an equal intent are the
                        // same object, so one track's extras could overwrite another's.
                        int requestCode = PendingIdGenerator.next();
                        Playlist theCurrentPlaylist = playlist;
                        String title = itemToDownload.title;
                        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                        if (theCurrentPlaylist != null)
                        {
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", theCurrentPlaylist.id);
                        }
                        //
                        //  Give the service what it needs to reload this activity's playlist.
                        //
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX", Radio172915_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service reload this playlist from its
                        // file; it also gets its own request code.
                        Intent loadIntent = Radio172915_PlaylistManager.createLoadIntent(this, "Radio172915_playlist.json");
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent == null)
                        {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets the call directly; otherwise the DOWNLOAD
                        // action is sent to AudioCacheService with the source URI and the play
                        // intent to fire when done.
                        if (audioCache != null)
                        {
                            audioCache.download(itemToDownload.uri, false, true, playIntent);
                        }
                        else
                        {
                            Intent startService = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", itemToDownload.uri);
                            startService.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                            startService.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", playIntent);
                            startService(startService);
                        }
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            break;

            case 12:    //  Download
            {
                if (playlist != null)
                {
                    final AudioItem itemToDownload = playlist.getItem(trackIndex);
                    if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
                    {
                        // Download without autoplay, directly or through a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCache != null)
                        {
                            audioCache.download(itemToDownload.uri);
                            return true;
                        }
                        Intent startService = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startService.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", itemToDownload.uri);
                        startService.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
                        startService(startService);
                        return true;
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service; without it the item falls through and
                // is still reported handled.
                if (playlist != null && audioCache != null)
                {
                    AudioItem itemToCancel = playlist.getItem(trackIndex);
                    if (itemToCancel != null)
                    {
                        audioCache.cancelDownload(itemToCancel.uri);
                        return true;
                    }
                }
            }
            break;

            case 14:
            case 15:    //  Play
            {
                playTrack(trackIndex);
                analyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:    //  Pause
            {
                // Pause and stop only act when the service is on this playlist and the chosen
                // track is the current one.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent in = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(in);
                    return true;
                }
            }
            break;

            case 17:    //  Stop
            {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

            case 18:
            {
                boolean progressPending = false;
                if (audioService != null && playlist != null)
                {
                    // Resets the stored progress of the track to 0; when it is the service's
                    // current track the player is released first.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCache != null)
                        {
                            audioCache.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        progressPending = true;
                    }
                    else if (audioCache != null)
                    {
                        audioCache.setProgress(playlist.getUri(trackIndex), 0);
                        progressPending = true;
                    }
                    if (progressPending)
                    {
                        // The rows are redrawn so the reset progress shows.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            case 19:    //  Delete downloaded file
            {
                if (playlist != null)
                {
                    AudioItem itemToDelete = playlist.getItem(trackIndex);
                    if (itemToDelete != null)
                    {
                        // Deletes through the bound cache service, or sends a DELETE intent with
                        // the track URI when it is not bound.
                        if (audioCache != null)
                        {
                            audioCache.deleteCachedFile(itemToDelete.uri);
                            return true;
                        }
                        Intent startService = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        startService.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", itemToDelete.uri);
                        startService(startService);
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

    /**
     * Stores the scroll position and, when a playlist exists, its player state name and current
     * index in the per-activity preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            //
            //  Get the position of the first completely visible list entry.
            //  If this is -1 because nothing is displayed then use the first entry instead.
            //
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates dialog 2, track info, and dialog 3, progress. A dialog created here is reused by
     * later showDialog calls, so its content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:     //  Track info
            {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing by OK or by cancel clears the flag, so the dialog is
                                // not restored after rotation.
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
                        });
                return dialog.create();
            }

            case 3:     //  Getting track info
            {
                final ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling drops the task and removes the dialog, so the next
                        // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                        // lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo == false || trackInfoView == null)
                    return;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View itemView = trackInfoView.findViewById(R.id.artist_heading);
                View itemLine = trackInfoView.findViewById(R.id.artist_line);
                TextView itemTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) has a
                // heading, a line and a text, shown together when its text is non-empty and hidden
                // together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (itemTextView != null)
                    {
                        itemTextView.setText(trackInfoArtist);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (itemTextView != null)
                        itemTextView.setVisibility(View.GONE);
                }

                itemView = trackInfoView.findViewById(R.id.album_heading);
                itemLine = trackInfoView.findViewById(R.id.album_line);
                itemTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (itemTextView != null)
                    {
                        itemTextView.setText(trackInfoAlbum);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (itemTextView != null)
                        itemTextView.setVisibility(View.GONE);
                }

                itemView = trackInfoView.findViewById(R.id.year_heading);
                itemLine = trackInfoView.findViewById(R.id.year_line);
                itemTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (itemTextView != null)
                    {
                        itemTextView.setText(trackInfoYear);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (itemTextView != null)
                        itemTextView.setVisibility(View.GONE);
                }

                itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
                itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
                itemTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (itemTextView != null)
                    {
                        itemTextView.setText(trackInfoShoutcast);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (itemTextView != null)
                        itemTextView.setVisibility(View.GONE);
                }

                itemView = trackInfoView.findViewById(R.id.description_heading);
                itemLine = trackInfoView.findViewById(R.id.description_line);
                itemTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (itemTextView != null)
                    {
                        itemTextView.setText(trackInfoDescription);
                        itemTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier could be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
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
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (itemTextView != null)
                        itemTextView.setVisibility(View.GONE);
                }
            }
            break;

            case 3:
            {
                // The loader is picked by item kind: a live stream uses StreamInfoTask, an asset
                // uses AssetInfoTask and anything else uses StreamMetadataTask. Every path ends
                // in showTrackInfo or in a posted removeDialog(3), so the progress dialog always
                // closes.
                final AudioItem nextTrack = pendingTrackItem;
                if (nextTrack != null)
                {
                    if (nextTrack.type.isLiveStream())
                    {
                        String trackUri = nextTrack.uri;
                        // A stream already known to fail skips the request and shows only its
                        // title and description.
                        boolean isNewSource = isNewSource(trackUri);
                        if (!isNewSource)
                        {
                            showTrackInfo(nextTrack, TrackInfo2.empty());
                            return;
                        }

                        pendingTrackItem = nextTrack;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 result)
                            {
                                showTrackInfo(nextTrack, result);
                            }
                            public void onLoadCancelled()
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (Radio172915.this.handler != null)
                                {
                                    Radio172915.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        trackInfoTask = loader;
                        // The stream URI is the single argument to the loader.
                        loader.execute(new String[]{trackUri});
                        return;
                    }

                    pendingTrackItem = nextTrack;
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo2 result)
                        {
                            showTrackInfo(nextTrack, result);
                        }
                        public void onLoadCancelled()
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (Radio172915.this.handler != null)
                            {
                                Radio172915.this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    if (nextTrack.isAsset())
                    {
                        //
                        //  Use the asset loader.
                        //
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoTask = loader;
                        try
                        {
                            String trackUri = nextTrack.uri;
                            AssetFileDescriptor assetFile;

                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open the asset
                            // "music/a.mp3"; with no folder or an empty one the URI alone is
                            // opened.
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                            assetFile = getAssets().openFd(filePath);

                            loader.execute(new AssetFileDescriptor[]{assetFile});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    //
                    //  Use the stream info loader.
                    //
                    StreamMetadataTask loader = new StreamMetadataTask(callback);
                    trackInfoTask = loader;
                    loader.execute(new String[]{nextTrack.uri});
                    return;
                }

                // With no pending item nothing can be loaded, so the progress dialog is removed.
                if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Loads the content ad into the same layout onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * service's playback state on a background thread. The radio field must be set before execute,
     * since every step reads the activity through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio172915 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if (radio.playlist != null && radio.audioCache != null)
            {
                // Read once before the loop, so a settings change during the pass is not seen.
                boolean isOnline = CacheSettings.isEnabled();
                boolean downloadCacheQueue = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    boolean isServicePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // Outside the service's playlist the current item is the empty item, so no
                    // track counts as current.
                    AudioItem current = isServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = radio.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String trackUri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(current);
                            if (radio.audioCache.isAvailable(trackUri))
                            {
                                CacheItem cacheItem = radio.audioCache.getItem(trackUri);
                                if (cacheItem.cached)
                                {
                                    // The cached flag survives only when caching is enabled and the
                                    // file exists. Otherwise it is cleared.
                                    if (!(isOnline && radio.isCachedFileOnDisk(cacheItem.fileName)))
                                    {
                                        radio.audioCache.setCachedFlag(trackUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isOnline && radio.isCachedFileOnDisk(cacheItem.fileName))
                                    {
                                        radio.audioCache.setCachedFlag(trackUri, true);
                                    }
                                    else
                                    {
                                        radio.audioCache.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if (downloadCacheQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        radio.audioCache.download(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent))
                                {
                                    radio.audioCache.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record then takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isServicePlaylist && isCurrent)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCache.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCache.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCache.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = radio.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String trackUri = trackItem.uri;
                            if (radio.audioCache.isAvailable(trackUri))
                            {
                                CacheItem cacheItem = radio.audioCache.getItem(trackUri);
                                if (cacheItem.cached)
                                {
                                    if (isOnline && radio.isCachedFileOnDisk(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    radio.audioCache.setCachedFlag(trackUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (isOnline && radio.isCachedFileOnDisk(cacheItem.fileName))
                                    {
                                        radio.audioCache.setCachedFlag(trackUri, true);
                                    }
                                    else
                                    {
                                        radio.audioCache.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The result is true only when some record changed, which decides whether the list is
            // redrawn.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // Rows are redrawn only when the pass finished uncancelled and changed something.
            if (!isCancelled() && updated && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
