/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService from it. onCreate either builds the playlist from resource arrays at once or
 * asks the Radio172914_PlaylistManager service to load or expand it; the manager's broadcasts
 * reach PlaylistManagerReceiver, which installs the list through adoptPlaylist and refreshAdapter.
 * onStart binds the audio service and registers three local receivers that onStop removes again,
 * and player state then flows back through playerConnection and AudioServiceReceiver into the
 * title, time text, seek bar, buttons and the paused blink. The adapter's context menu callback
 * builds a menu whose groups lead to a track info fetch (progress dialog 3, then dialog 2),
 * permission steps before SetRingtoneService, sharing, and cache actions. Shuffle and repeat
 * choices are written to the activity's playlist, to the service and to a shared preferences file.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's item click and context
 * menu listener, so list taps, menu choices and control taps all land in this class.
 */
public class Radio172914
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;

    /**
     * Static, so one checker serves every instance of this activity; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /** Background color of the music controls, from the toolbar swatch. */
    private int toolbarColor;

    /** Last text shown as track title. */
    private String statusText;

    /** Active instance of {@code AudioService} or {@code null}. */
    private AudioService audioService;

    /**
     * Non-null only while registered: onStart creates and registers it when it is null, and onStop
     * unregisters it and sets it back to null, so each start registers it once.
     */
    private Radio172914.AudioServiceReceiver audioServiceReceiver;

    /** This activity is bound to {@code AudioCacheService}. */
    private boolean cacheBound;

    /** Active instance of {@code AudioCacheService} or {@code null}. */
    private AudioCacheService audioCacheService;

    /**
     * Follows the same lifecycle as audioServiceReceiver: created and registered in onStart,
     * unregistered and nulled in onStop.
     */
    private Radio172914.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Also registered in onStart and removed in onStop; it is the only path by which loaded or
     * expanded playlists reach this activity.
     */
    private Radio172914.PlaylistManagerReceiver playlistManagerReceiver;

    /** Shared broadcast manager for the receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /** Task that syncs the cache states with the list. */
    private CacheSyncTask cacheTask;

    /** Displays track Song Title, Artist, Album, Year, Shoutcast, and Description metadata. */
    private View trackInfoView;

    /** Scroll position for description. */
    int trackInfoScrollY;

    /** Track info fields to display in dialog. */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Track whose info is being fetched. */
    AudioItem pendingTrack;

    /** Running metadata task. */
    TrackInfoTask pendingTask;

    /** Stream url of last stream with a failure getting metadata. */
    volatile String lastBadHtml;

    /** {@code true} if the playlist can be expanded. */
    private boolean playlistExpandable;

    /** {@code true} if the first track is to be played once the playlist is ready. */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it to false.
     */
    private boolean retainingConfig;

    /** {@code RecyclerView} to display the items. */
    protected RecyclerView recyclerView;

    /** Layout manager of {@link #recyclerView}. */
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when needRefresh is set, and null otherwise; while it is
     * null, startRefreshSpinner can only remember the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;

    /** {@code true} if the refresh spinner is to be started when the menu item exists. */
    private boolean refreshSpinning;

    /**
     * Decides whether the options menu keeps the refresh item; it is set when the playlist is
     * expandable and carried across recreation in the saved instance state.
     */
    private boolean needRefresh;

    /** {@code true} while the track info dialog is showing. */
    boolean showingTrackInfo;

    /** Playlist. */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader audioCacheHandle;

    /** {@code SeekBar} that allows user to seek within a track. */
    private SeekBar seekBar;

    /** Displays track progress. */
    private TextView timeCurrentView;

    /** Displays text status. */
    private TextView trackTitleView;

    /**
     * The three control buttons are looked up lazily with findViewById and may remain null if the
     * inflated controls lack them, so each use checks for null first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** Station used for the share text. */
    int shareSourceId = -1;

    /** Sound type requested while waiting for a permission. */
    private int permissionRequestCode = -1;

    /** Track index requested while waiting for a permission. */
    private int permissionTrackIndex = -1;

    /** Player type. */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * One Toast instance reused by showToast; its text is replaced before each show instead of
     * building a new Toast per message.
     */
    private Toast toast = null;

    /** Color for the control buttons and text. */
    private int colorOverride = 0xDFFFFFFF;

    /** Color resolved against the toolbar theme. */
    private int resolvedColor = 0xDFFFFFFF;

    /** This activity is bound to {@code AudioService}. */
    private boolean serviceBound = false;

    /** A request to bind {@code AudioService} is pending. */
    private boolean serviceStarting = false;

    /** Allow user to set ringtone from a file. */
    private boolean ringtoneEnabled = false;

    /** Allow user to set notification sound from a file. */
    private boolean notificationEnabled = false;

    /** Allow user to set alarm sound from a file. */
    private boolean alarmEnabled = false;

    /** Allow user to share a track. */
    private boolean shareEnabled = true;

    /** Whether Share menu item is to be enabled. */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick; when true the tick makes the time text visible, when false it
     * hides it.
     */
    private boolean blinkState = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it from task
     * callbacks run on that thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;

    /** Track to play when started with one, else -1. */
    private int autoPlayTrack = -1;

    /**
     * Player ready to receive function calls, setup the views that need it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Order matters here: the service reference and serviceBound are set first so
        // syncPlayerState and isPlayingThisPlaylist can see the service, then the playlist is
        // reconciled with the service's, and only then does any pending auto-play run.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder wraps a reference to the service; the checks below test audioService for
            // null before using it, so an empty reference leaves the activity without a player.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so it changes the controls only if the
            // service already plays a list matching this one.
            syncPlayerState();

            // Shows a paused player as blinking right after binding, the same way the Paused
            // broadcast does later.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused))
            {
                startBlinker();
            }

            if ((playlist != null) && (audioService != null))
            {
                // Three cases follow: the service holds a matching non-empty list, which this
                // activity then shares; it holds a different non-empty list, which is left alone;
                // or it holds none or an empty one, which is replaced by this activity's list.
                Playlist currentList = audioService.getPlaylist();

                if ((currentList != null) && (currentList.size() != 0))
                {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.matches(currentList))
                    {
                        // From here the activity and the service use the same Playlist object, so
                        // index and mode changes made through either one are seen by both.
                        playlist = currentList;
                        // Player type 3 is the same value this activity puts in the PLAYER_TYPE
                        // extras of the intents it sends to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else
                {
                    // The service has no playlist, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when nothing would be interrupted. Example: a stopped
                // service gives true; a service paused on another station's list gives true;
                // paused on this list, or playing anything, gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index from the launching intent wins over starting from the top; both
                // requests are consumed whether or not playback starts, so a later reconnect does
                // not replay them.
                if (autoPlayTrack >= 0)
                {
                    // Play the requested track
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    // Start playlist from the top
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its last value, so later calls still go
        // to that reference until onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service is ready to receive function calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio172914_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioCacheService keeps its last value here; only the bound flag and the loader
            // handle are cleared.
            cacheBound = false;
            audioCacheHandle = null;
        }
    };

    /** Blinks the track title while paused. */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Each tick flips the visibility of timeCurrentView; stopBlinker sets it back to VISIBLE,
        // so stopping in the middle of a cycle does not leave the time hidden.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkState)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /** Updates the progress display once a second while playing. */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms while the service reports playing and stops as soon as
        // it does not; syncPlayerState and the Playing broadcast start it again. A position of -1
        // is shown as 0:00. With a seek bar the next run is posted on the seek bar, otherwise on
        // the time view.
        @Override
        public final void run()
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
                        seekBar.postDelayed(Radio172914.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated.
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
                    timeCurrentView.postDelayed(Radio172914.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Song", artist "Band", year "1999", no
     * album and URL "u" give listening_to("Song (Band, 1999) u"). With no title the URL alone is
     * used. With neither, the result is an empty string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Stays empty when there is no item, or the item has neither a title nor a URI; the method
        // then returns an empty string and its callers fall back to the station name.
        String description = "";
        if (audioItem != null)
        {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                // We have a title
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Details are appended in album, artist, year order with comma separators.
                // Example: album "LP" and year "1999" without an artist give "Song (LP, 1999)"; an
                // artist alone gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    // We have something other than title
                    String details = title + " (";

                    if (hasAlbum)
                    {
                        details += album;

                        if (hasArtist)
                        {
                            details += ", " + artist;
                        }

                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        details += artist;

                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }

                // Only remote items carry their URI in the text; local files are described by
                // their title and details alone.
                if (audioItem.isRemote())
                {
                    // Append the URL
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    description = title + audioItem.uri;
                }
                else
                {
                    description = title;
                }
            }
            else
            {
                String desc = audioItem.uri;

                if ((desc != null) && (desc.length() > 0))
                {
                    // No title, use the URL
                    description = audioItem.uri;
                }
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Set sound of the specified type on the specified track index.
     *
     * @param soundType  1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param trackIndex  The track index.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        // Make note of requested action
        permissionRequestCode = soundType;
        // Both fields are kept until the permission result arrives, because
        // onRequestPermissionsResult reads the track index from permissionTrackIndex rather than
        // from the request itself.
        permissionTrackIndex = trackIndex;

        // Storage write permission is checked here; the write-settings check happens before this
        // call, in onContextItemSelected and onActivityResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests a rationale, the request waits for the user's OK in a
            // confirm dialog; Cancel, back or a tap outside the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Present the request to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio172914.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            default:
                                // Reset request code
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    // The "cancel" listener (back button or outside the dialog box)
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Reset request code
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
                return;
            }

            // No rationale is needed, so the request goes out at once, again with the sound type
            // as the request code.
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            return;
        }

        // We already have permission, set it immediately
        switch (soundType)
        {
        // Maps the sound type codes 1, 2 and 3 to the ringtone, notification and alarm types of
        // RingtoneManager; any other code sets nothing.
        case 1:
            setSoundAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setSoundAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setSoundAsType(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // Reset request code
        permissionRequestCode = -1;
        // Resetting both fields means a later onActivityResult with code 50 does not repeat this
        // request, since it runs only when both are not -1.
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver installs the loaded list or falls back to expandPlaylist. maxAge
        // travels in milliseconds; onRestart passes one day.
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.LOAD",
                null, this, Radio172914_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
                "Radio172914_playlist.json");
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asynchronously shows the Track Info dialog box.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // Cleared first, so cancelling the progress dialog from this point on finds no task to
        // cancel.
        pendingTask = null;
        pendingTrack = null;

        // Posted to handler because the task listener may be called off the main thread; the
        // dialog work then runs on the activity's own thread.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove progress dialog
                    removeDialog(3);

                    // Show dialog
                    applyTrackInfo(item, trackInfo);
                    // A newly shown dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that yields no info has its URI stored, so a later request for
                    // it skips the fetch in onPrepareDialog and shows the item's own data at once.
                    if (((trackInfo == null) || (trackInfo == TrackInfo2.empty())) && item.type.isLiveStream())
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Writes the mode to the activity's list and to the service's list, which may be the same
     * object, then saves its enum name under PLAYLIST_MODE, where resolvePlaybackOrder looks
     * first. Menu callers pass null and get no toast; the shuffle button passes a message.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for the repeat mode: the service, the activity's list, the
     * REPEAT_MODE key, then an optional toast. A playlist installed later by
     * PlaylistManagerReceiver is given RepeatMode.OFF regardless.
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

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Applies the Track Info to the dialog box fields.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
    {
        // Without stream info only the item title is shown and the status block is blank, so its
        // rows are hidden in onPrepareDialog. Only the object returned by empty() counts as empty,
        // since == compares references.
        if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
        {
            // No info from stream, just display what we have
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String nl = System.getProperty("line.separator");

            // Example: item title "Radio A" and song title "Tune" give "Radio A", two line
            // separators, then "Tune"; an empty song title leaves just "Radio A".
            if (trackInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + nl + nl + trackInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // A status other than 0 reads as online. The five strings are joined one per line:
            // status, current and unique listeners, peak, maximum, then bit rate.
            String onlineString = getString((trackInfo.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);

            String currentListenersString =
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners);

            String peakListenersString =
                    getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners);

            String maxListenersString =
                    getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners);

            String bitRateString =
                    getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);

            trackInfoShoutcast =
                onlineString + nl +
                currentListenersString + nl +
                peakListenersString + nl +
                maxListenersString + nl +
                bitRateString;
        }

        // Artist, album and year are cleared on every call, so those dialog rows stay hidden after
        // a fetch; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument
     * (BUTTON_POSITIVE versus anything else); the cancel listener covers back and taps outside,
     * which press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows the pause button while playing this playlist, else the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // When both buttons exist, exactly one of them is visible. Example: playing is true but
        // the service plays another list, so the play button shows, because pause is offered only
        // for this list.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a connected cache service or with a null or empty argument; otherwise true
     * only if a file exists at the path getFilePath gives for that argument.
     */
    private boolean hasCachedFile(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns {@code true} if the URI does not match the last URI that failed.
     *
     * @param uri  URI to test.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        // A null URI gives false, so a live stream without a URI is treated like one that failed
        // and no fetch starts. Example: lastBadHtml "u1" and uri "u2" give true; "u1" and "u1"
        // give false.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user for permission to write system settings.
     *
     * @param actionId  Requested sound type.
     * @param trackIndex  Track index.
     */
    private void requestWriteSettingsPermission(int actionId, int trackIndex)
    {
        // Make note of the request code
        permissionRequestCode = actionId;
        // Both fields are read back in onActivityResult for request code 50, which continues with
        // setSoundWithPermission if the user granted the setting.
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for this package's write-settings
                            // permission; the result comes back to onActivityResult with request
                            // code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            // Reset request code
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                // The "cancel" listener (back button or outside the dialog box)
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Reset request code
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping its current track.
     */
    private void adoptPlaylist(Playlist loaded)
    {
        // Gives the service a newly loaded playlist while keeping the track it is on. If the
        // service holds a list that is neither this playlist nor matches the loaded one, nothing is
        // handed over. Otherwise the current index is kept if it still points at the service's
        // current item; if not, the loaded list is searched by item, then by URL. Example: an item
        // at index 4 in the old list that sits at 6 in the loaded one becomes index 6. An index
        // the loaded list rejects leaves its own index unchanged.
        if ((audioService != null) && (loaded != null))
        {
            Playlist currentList = audioService.getPlaylist();

            if (currentList != null)
            {
                Playlist.prepare();

                if (!currentList.isSame(playlist))
                {
                    if (!currentList.matches(loaded))
                    {
                        return;
                    }

                    int index = currentList.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, the loaded list takes over the service's player
                // state, including when that list was this activity's own.
                loaded.playerState = audioService.getState();
            }
            // Also reached when the service held no list, or held this activity's list; in both
            // cases the loaded list replaces it with its own index unchanged.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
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
     * Applies the control color to the buttons and texts.
     *
     * @param color  Color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color)
    {
        // -1 asks for the toolbar theme's text color; if the theme attribute does not resolve,
        // colorOverride keeps its current value (0xDFFFFFFF at first). Because -1 is also
        // 0xFFFFFFFF, an opaque white argument takes this path too.
        if (color == -1)
        {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeAttr != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                colorOverride = color;
            }
        }
        else
        {
            colorOverride = color;
        }
        // resolvedColor starts equal to the control color and becomes the theme's accent for it
        // when the toolbar theme resolves.
        resolvedColor = colorOverride;

        int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (themeAttr != 0)
        {
            resolvedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), colorOverride);
        }

        // SRC_IN paints each icon's opaque pixels in the control color, so the play, pause and
        // stop icons take its hue; the title and time texts get the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(colorOverride);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(colorOverride);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null)
        {
            imageView.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets sound as a specific sound type, then toasts the result.
     *
     * @param trackIndex  Index of track to set as the sound.
     * @param soundType  Type of the sound being set.
     */
    private void setSoundAsType(int trackIndex, int soundType)
    {
        // Checks run in this order, each ending with a long toast on failure: external storage
        // mounted, a playlist, a valid index with an item, not a live stream, and a phone for
        // ringtones. Only after all of them is SetRingtoneService started, and its result
        // broadcasts go to SetRingtoneReceiver.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;

                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    // Can set sound from only a file, not from a stream
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Can't set ringtone on a device without phone
                    if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist's folder and the RingtoneManager type travel to the
                    // service as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // No external storage
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Set and display the current playing time in the TextView.
     */
    private void setTimeText(String timeString)
    {
        // Lazy lookup; this cached view survives onStop, unlike trackTitleView and seekBar, which
        // onStop sets to null.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Play the given track.
     *
     * @param trackIndex  Index of the track.
     */
    private void playTrack(int trackIndex)
    {
        // Set the current track index
        if (playlist != null)
        {
            // The item is then read through the adapter, so an index the adapter cannot resolve
            // ends the call with only the list's current index changed.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // Without a connected service nothing is started; only the current index of the list has
        // moved.
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play request goes through startService with the track index, which keeps the
            // service running apart from the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the following syncPlayerState, here or from
            // onServiceConnected, refresh the title from the service.
            trackTitleView = null;

            // Bind the service if not bound yet
            if (!serviceBound)
            {
                // serviceStarting keeps onStart from binding a second time before the connection
                // arrives; onServiceConnected then runs syncPlayerState.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlayerState();
        }
    }

    /**
     * Set and display the track title.
     */
    private void setTrackTitle(String message)
    {
        // statusText is saved in onSaveInstanceState and reapplied in onCreate, and the Stopped
        // and now-playing handlers compare it with the no_track string.
        statusText = message;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    private String soundTypeName(int ringtoneType)
    {
        int stringId;

        // Only the three RingtoneManager types used by setSoundAsType are valid; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private static String buildEventName()
    {
        // Lowercases the activity type name and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist()
    {
        // Uses the application context for the intent. The result comes back as a
        // PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status ERROR_EXPANDING; both
        // stop the spinner started at the end of this method.
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio172914_PlaylistManager.class);

        // A template with name, order, repeat mode and id, with no tracks added here, is handed to
        // the manager through the static setCurrentPlaylist before the intent is sent; the tracks
        // come from the four resource arrays in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio172914/radio_playlist_616155_389039_172914";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle order follows resolvePlaybackOrder, so a saved choice survives a refresh; repeat
        // starts OFF.
        expander.shuffleMode = resolvePlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio172914_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio172914_track_files);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio172914_track_titles);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio172914_track_descriptions);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio172914_track_types);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
                "Radio172914_playlist.json");
        // Asks the manager to save the expanded list under the same file name that loadPlaylist
        // and savePlaylist use.
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Sets the playlist on the list adapter and starts any pending auto-play.
     */
    void refreshAdapter()
    {
        // The adapter is created once and later only given the new playlist. The list position
        // comes from "listIndex" written by saveListPosition. Auto-play starts only if the service
        // is stopped, or paused on a different list, so playback already running is never
        // interrupted. Without a playlist or a connected service both flags stay set for
        // onServiceConnected.
        if (recyclerView == null)
        {
            // Nothing happens before onCreate has found the RecyclerView.
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter receives this activity as its context and as both listeners, so item
            // clicks and context menus come back here.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio172914));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null)
        {
            // Defaults to the top of the list when no position was saved.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    // autoPlayTrack is consumed here even when playback does not start.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }

            // Reached after either branch, so a requested track also cancels the play-from-top
            // request.
            autoPlayPending = false;
        }
    }

    /**
     * Get the preferences file for the audio activities.
     */
    private SharedPreferences getAppPreferences()
    {
        // A named private file separate from the activity-private getPreferences(0), which holds
        // the list position and player state; this one holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode for the playback queue.
     */
    private Playlist.ShuffleMode resolvePlaybackOrder()
    {
        // Priority: the saved PLAYLIST_MODE name, then the activity's list, then the service, then
        // SEQUENTIAL. Example: a saved "SHUFFLE" wins even when the current list is sequential. A
        // saved name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAppPreferences();
        String modeName = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;

        if (modeName != null)
        {
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Saves the current list position and player state.
     */
    void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no item is fully visible, for example with an empty list, and is stored as
            // 0.
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Also save player state
                    if (playlist != null)
                    {
                        // Player state and current index go into the same activity-private file as
                        // the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // The gate for showing service state: receiver broadcasts, the pause button,
        // syncPlayerState and prev/next routing all depend on the service holding a list that
        // matches this one.
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stop blinking the time text.
     */
    private void stopBlinker()
    {
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 writing system settings needs no runtime grant, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService()
    {
        // Only a TelephonyManager reporting PHONE_TYPE_NONE gives false; the ringtone menu entry
        // and setSoundAsType rely on this.
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Allow if we aren't sure
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshSpinner()
    {
        boolean pending;

        // When the options menu has not been built yet, refreshSpinning stays true and
        // onCreateOptionsMenu calls this method again once the refresh item exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // Start it once the menu item exists
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Clear the progress bar controls.
     */
    private void resetProgress()
    {
        // seekBar is set to null in onStop, so it is looked up again here.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    void stopRefreshSpinner()
    {
        // Also clears refreshSpinning so a later onCreateOptionsMenu does not restart the spinner;
        // onStop calls this as well.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Updates the title, time and buttons from the player state.
     */
    private void syncPlayerState()
    {
        // Does nothing unless the service holds a list matching this one, so playback of another
        // station's list leaves these controls alone.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is taken from the service only when the cached view is null, which
                // holds after playTrack, after onStop, or before the first lookup; otherwise
                // broadcasts keep it current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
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
     * Persists the current playlist.
     */
    private void savePlaylist()
    {
        // The list object goes through the static setCurrentPlaylist handoff; the intent carries
        // only the action and file name. onStop calls this when the list is expandable and the
        // manager is not already saving or expanding, and PlaylistManagerReceiver calls it after
        // each load.
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.action.SAVE",
                null, this, Radio172914_PlaylistManager.class);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
                "Radio172914_playlist.json");
        Radio172914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Start blinking the time text.
     */
    private void startBlinker()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * List item was clicked.
     *
     * @param trackIndex Index of the track item clicked.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu of a list item.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // The group id names the action and the item id carries the track index, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // Groups 1 to 3 equal the sound type codes of setSoundWithPermission. An invalid index
        // leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item there is no info entry, but the sound and share entries can
                // still be added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio172914_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Code 50 is the return from the write-settings screen opened by
            // requestWriteSettingsPermission. If the setting is now granted, the saved request
            // continues into the storage permission step; if not, it is dropped. super runs for
            // every code.
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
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
    public void onClick(View view)
    {
        Intent intent = null;

        if (view != null)
        {
            int id = view.getId();

            switch (id)
            {
            case R.id.play:
                // Play needs a connected service; it gets this list and the list's current index,
                // or 0 without a list, with player type 3.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // Pause and stop go to the service whichever list it is playing.
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this list, moving back is the service's job; otherwise
                // only the local list's current item moves and the rows redraw, with no playback
                // started.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // This playlist is inactive, move here
                    playlist.previous();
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
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // This playlist is inactive, move here
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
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
                break;

            // Anything other than SEQUENTIAL, as returned by resolvePlaybackOrder, counts as on,
            // so the toggle turns it off.
            case R.id.indicator_shuffle:
                // Toggle the shuffle mode
                if (resolvePlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
            {
                // Step to the next repeat mode
                String toastMessage;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, reading the current mode from
                // the activity's list. Example: with no list the mode counts as OFF, so a tap sets
                // ONE_TRACK on the service and in preferences. Any other enum value returns
                // without change.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
                }
                setRepeatMode(repeatMode, toastMessage);
            }
            break;

            default:
                break;
            }
        }
    }

    /**
     * Handles context menu actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item ID is the track index
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track, so the item goes to super.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        case 6:
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // Only the track is stored here; showDialog(3) leads to onPrepareDialog, which
                    // starts the fetch, and showTrackInfo later replaces the progress dialog with
                    // dialog 2.
                    pendingTrack = audioItem;

                    // Show the progress dialog, it starts the task
                    showDialog(3);
                }
            }
            return true;

        case 1:
            // The write-settings check comes first; when it fails, the user is sent to the system
            // screen and onActivityResult resumes with the same sound type and track. Groups 2 and
            // 3 follow the same steps.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(1, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
            return true;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(2, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
            return true;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(3, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
            return true;

        case 4:
            // Share track
            if (shareEnabled)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        String description = describeTrack(audioItem);

                        // An empty description, from an item with no title and no URI, falls back
                        // to the name of the station in shareSourceId.
                        if (description.length() == 0)
                        {
                            description = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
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
                }
            }
            return true;

        case 11:
            // Download and play
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if ((audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                {
                    // Download and play: a play intent carrying this track, player type 3, the
                    // list id, the manager prefix and the title is wrapped in a PendingIntent and
                    // handed to the download request as its auto-play intent. Each PendingIntent
                    // gets a fresh request code from PendingIdGenerator, so requests whose intents
                    // differ only in extras are not merged by the system.
                    int autoPlayId = PendingIdGenerator.next();
                    Playlist targetPlaylist = playlist;
                    String title = audioItem.title;

                    Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null,
                            this, AudioService.class);

                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

                    if (targetPlaylist != null)
                    {
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", targetPlaylist.id);
                    }

                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio172914_PlaylistManager.prefix());

                    if ((title != null) && !title.isEmpty())
                    {
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
                    }

                    Intent loadIntent =
                            Radio172914_PlaylistManager.createLoadIntent(this, "Radio172914_playlist.json");

                    // A second PendingIntent wraps the manager's load intent for the playlist file
                    // and is carried as an extra of the play intent.
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

                    PendingIntent queuedIntent =
                            PendingIntent.getService(this, autoPlayId, intent, 0);

                    if (queuedIntent != null)
                    {
                        // With a connected cache service the call is direct; otherwise a DOWNLOAD
                        // intent with the same URI and auto-play intent is started.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, queuedIntent);
                        }
                        else
                        {
                            // Send the download request
                            Intent downloadIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", queuedIntent);

                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;

        case 12:
            // Queue the download
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if ((audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                {
                    // Queueing uses the same two routes as download-and-play, without an auto-play
                    // intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri);
                    }
                    else
                    {
                        // Send the download request
                        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            return true;

        // Cancelling needs a connected cache service; without one nothing happens.
        case 13:
            // Cancel the download
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;

        case 14:
        case 15:
            // Play the track
            playTrack(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause from the menu, like stop below, applies only when the service plays this list and
        // the chosen track is its current one.
        case 16:
            // Pause the track
            if ((audioService != null) && (playlist != null) &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        case 17:
            // Stop the track
            if ((audioService != null) && (playlist != null) &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        case 18:
            // Reset the track's progress
            if ((audioService != null) && (playlist != null))
            {
                boolean changed = false;

                // For the current track the player is released before the stored progress goes to
                // 0; for any other track only the stored progress is reset, which needs the cache
                // service. The rows redraw only if something changed.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.releasePlayer();

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case 19:
            // Delete the cached file
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    // Deleting uses the same two routes: a direct call to a connected cache
                    // service, or a DELETE intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        // Send the delete request
                        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before anything else, because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio172914_activity_title);

        // Show the control bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout is expected to contain R.id.recycler; the calls below use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1)
        {
            // Station used for share fallbacks, taken from StationNames unless already set.
            shareSourceId = StationNames.getDefaultId(this);
        }

        // Set if track info was showing or being fetched
        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // trackInfoPending also becomes true when a fetch was running (a saved
            // GettingTrackInfo track), which makes the playlist reload below use a max age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                trackInfoPending = true;
            }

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
                setTrackTitle(statusText);
            }

            // Refresh flags survive recreation so the menu keeps the refresh item and restarts its
            // spinner if one was running.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();

        if (intent != null)
        {
            // Track index from the launching intent; -1 means none was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // No auto-play after a configuration change or from a notification
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // There are three starts. With the manager idle and expandable resources, a load is
        // requested; a missing file then leads to expansion. With the manager idle otherwise, the
        // list is built from the resources at once. While it is busy, the refresh flags are
        // recomputed on a fresh start, and the spinner shows if an expansion is already running.
        if (!Radio172914_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio172914_track_types, R.array.Radio172914_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // Reload at once when track info was showing, else allow a day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Create the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio172914/radio_playlist_616155_389039_172914";

                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Radio172914_track_files, R.array.Radio172914_track_titles,
                        R.array.Radio172914_track_descriptions, R.array.Radio172914_track_types);

                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = resolvePlaybackOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                // Built synchronously from the resources, and needRefresh is not set on this path.
                // No service is bound yet, so refreshAdapter leaves the auto-play flags set and
                // onServiceConnected acts on them.
                playlist = withTracks.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation the saved flags are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio172914_track_types, R.array.Radio172914_track_files);
            }

            if (Radio172914_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Theme colors are applied now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Create and return the specified dialog.
     *
     * @param id  2 for the track info dialog, 3 for the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both end showingTrackInfo, which onPrepareDialog and
                            // onSaveInstanceState check.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);

            // Cancel the running task with the dialog
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Only a running task is cancelled; the dialog is then removed so the next
                    // showDialog(3) builds it afresh.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        Radio172914.this.removeDialog(3);
                    }
                }
            });

            return dialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the app bar with its icon, or removed when disabled.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set; a spinner requested before the
        // menu existed is started here.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancel the metadata task (if any)
        if (pendingTask != null)
        {
            // A running track info fetch is cancelled with interruption allowed, and the service
            // reference is dropped; the binding itself was released in onStop.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This menu item only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before expanding so refreshAdapter can scroll back to it
            // after the new list arrives.
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // The repeat items need a list; without one handled stays false and the item falls
            // through to super.
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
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

        case R.id.share:
        {
            // Share text priority: the service's now-playing text plus the URI of a remote current
            // item; else the current item of this list through describeTrack; else the station
            // name. Example: now playing "Song" with remote URI "u" gives listening_to("Song")
            // followed by " u".
            String text = "";

            if ((audioService != null) && audioService.isActive())
            {
                String nowPlaying = audioService.getNowPlayingText();

                // A now-playing text equal to the no_track string counts as empty.
                if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if ((audioItem != null) && audioItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaybackOrder(shuffleMode, null);
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaybackOrder(shuffleMode, null);
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Note position in list for later refresh
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Called before the dialog is displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        // Rows are filled only while showingTrackInfo is set. Each of artist, album, year, stream
        // status and description shows its heading, divider and text when the value is non-empty,
        // and hides all three otherwise.
        case 2:
            // Track info dialog
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistViewLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistViewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistViewLabel != null)
                    {
                        artistViewLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistViewLine != null)
                    {
                        artistViewLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistViewLabel != null)
                    {
                        artistViewLabel.setVisibility(View.GONE);
                    }

                    if (artistViewLine != null)
                    {
                        artistViewLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumViewLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumViewLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumViewLabel != null)
                    {
                        albumViewLabel.setVisibility(View.VISIBLE);
                    }

                    if (albumViewLine != null)
                    {
                        albumViewLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumViewLabel != null)
                    {
                        albumViewLabel.setVisibility(View.GONE);
                    }

                    if (albumViewLine != null)
                    {
                        albumViewLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionViewLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionViewLabel != null)
                    {
                        descriptionViewLabel.setVisibility(View.VISIBLE);
                    }

                    if (descriptionViewLine != null)
                    {
                        descriptionViewLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once laid out
                        final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionViewLabel != null)
                    {
                        descriptionViewLabel.setVisibility(View.GONE);
                    }

                    if (descriptionViewLine != null)
                    {
                        descriptionViewLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
        {
            // Progress dialog: start getting the track info
            final AudioItem audioItem = pendingTrack;

            // Four routes: a live stream whose URI differs from lastBadHtml is fetched by
            // StreamInfoTask; a live stream that failed before gets empty info at once; an asset
            // is read by AssetInfoTask from an opened file descriptor; any other item goes to
            // StreamMetadataTask with its URI. Each route ends in showTrackInfo.
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // Skip streams that failed last time
                    if (isDifferentFromLastHtml(audioItem.uri))
                    {
                        pendingTrack = audioItem;

                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        pendingTask = task;
                        task.execute(new String[] { audioItem.uri });
                        return;
                    }

                    // No fetch; the dialog opens with the item's own title and description.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                pendingTrack = audioItem;

                TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo)
                    {
                        showTrackInfo(audioItem, trackInfo);
                    }
                };

                if (audioItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(fileCallback);
                    pendingTask = task;

                    try
                    {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String subPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened; the catch
                        // below then shows the dialog with empty info.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(subPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingTrack = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamMetadataTask task = new StreamMetadataTask(fileCallback);
                pendingTask = task;
                task.execute(new String[] { audioItem.uri });
                return;
            }

            // With no pending track the progress dialog is just removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            break;
        }

        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] results)
    {
        // Request codes 1 to 3 are the sound types from setSoundWithPermission; the track index
        // comes from permissionTrackIndex. An empty results array, which the platform gives for a
        // cancelled request, counts as denied.
        switch (requestCode)
        {
        case 1:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
            {
                setSoundAsType(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
            {
                setSoundAsType(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
            {
                setSoundAsType(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        // The pending request is cleared for every code, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is refreshed: status EXPANDED triggers a new expansion, SAVED a
        // load with a one-day max age, and other statuses nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio172914_PlaylistManager.getStatus(this);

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
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The track being fetched is saved so onCreate counts the fetch as pending.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember scroll position if we're showing the dialog
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // Read from the live view so the dialog reopens at the same place; when the dialog
                // is not showing no key is written and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // serviceStarting guards against a second bind while one is pending; onStop unbinds in
        // either state and clears both flags.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            // Start and bind the audio service
            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
            // Binding does not pass this intent to onStartCommand; the service sees it in onBind,
            // and onServiceConnected does the rest.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
                // app reach them.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set the UI state based on the player state
        syncPlayerState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio172914_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // Cancelling lets the CacheSyncTask loops end early, since they check isCancelled
            // before each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            // unbindService is called while a bind is still pending too; both flags reset so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next syncPlayerState refresh the title and resetProgress
        // look up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorAccent)
    {
        // -1 means no swatch color: the control bar keeps its background, but colors are still
        // reapplied with colorAccent, where -1 again selects the theme's text color.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(colorAccent);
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

    /** Receives {@code SetRingtoneService} results. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Results are not shown
            if (!"com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives playlist manager results. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous list. Example: a bound service with no list gives true; no service
                // gives false.
                boolean isSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaybackOrder();

                // The list arrives through the manager's static handoff, not in the intent; a null
                // list leaves everything unchanged.
                Playlist loaded = Radio172914_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    // A loaded list starts with repeat OFF and the shuffle order from
                    // resolvePlaybackOrder.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist keeps the service's current track, refreshAdapter shows the
                    // list and runs any pending auto-play, and savePlaylist writes it back through
                    // the manager.
                    adoptPlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (isSame)
                    {
                        // When the service was on the previous list or had none, it is pointed at
                        // the new object again.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startBlinker();
                    }
                }
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is built from the resources instead.
                expandPlaylist();
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaybackOrder();

                Playlist loaded = Radio172914_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshAdapter();

                    if (isSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even if no list arrived.
                stopRefreshSpinner();
                return;
            }

            if (!"com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmelin.muzicadepetrecere2018.Radio172914.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; loading and saving errors are
                    // ignored. The status must name a PlaylistStatus constant or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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
    }

    /** Receives {@code AudioCacheService} events. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /** Receives player state messages. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // Not playing this playlist, nothing to show
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; valueOf throws for other
                // names, and for a missing extra as well.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                case Preparing:
                    // Preparing shows the new title, the pause button and zeroed progress, and
                    // stops any blink.
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinker();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                // Stopped resets progress, shows the play button and stops the blink. The title is
                // cleared unless statusText is null or equals the no_track string.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinker();

                    // Keep the title if it shows an error message
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing reuses syncPlayerState, which also restarts the once-a-second
                    // progress updates.
                    syncPlayerState();
                    updatePlayPauseButtons(true);
                    stopBlinker();
                    break;

                // Paused shows the play button and blinks the time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinker();
                    break;

                default:
                    break;
                }

                // Tell the list to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");

                // Null or empty text becomes the no_track string. Non-empty text is blanked when
                // the service is stopped and the title shows something other than no_track.
                // Example: stopped with title "Song" and new text "Next" leaves an empty title.
                if ((title != null) && (title.length() != 0))
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }

            if (!"com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
            {
                // Player errors replace the title; a broadcast without a message leaves it as is.
                String errorMessage = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Task to sync the cache states of the list items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /** The activity that needs changes. */
        Radio172914 activity;

        /**
         * Updates the cache states to reflect the content of the cache folder and the player.
         *
         * @return {@code true} if the view needs to be refreshed due to changes.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Runs on a worker thread and reads the activity's playlist and services directly
            // through the activity field, which must be set before execute.
            Playlist playlist = activity.playlist;
            boolean needUpdate = false;

            // With a cache service, each item whose URI the cache knows is reconciled; without a
            // player only the file checks run.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean useCache = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentlyPlaying = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops before the next item once the task is cancelled.
                    for (int i = 0, size = activity.playlist.size(); (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentlyPlaying);

                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached flag is cleared when caching is off or the file is
                                // gone. Example: with caching disabled, every flagged item loses
                                // its flag and the rows redraw.
                                if (cacheItem.cached)
                                {
                                    if (!(useCache && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        // The cached file is gone
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download without the flag gets it if caching is
                                    // on and its file exists; otherwise its state returns to NONE.
                                    if (useCache && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState cacheItemStatus = cacheItem.state;

                                // With auto-download on, queued downloadable files start
                                // downloading; live streams are skipped.
                                if (autoDownload && (cacheItemStatus == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheItemStatus == CacheItem.CacheState.PLAYING) ||
                                            (cacheItemStatus == CacheItem.CacheState.STREAMING)) &&
                                        (!playingThisPlaylist || !isPlaying))
                                {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // the service plays on this list becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track always gets the player's state
                            if (playingThisPlaylist && isPlaying)
                            {
                                // Playing streams get STREAMING, other playing items PLAYING and a
                                // paused item PAUSED; a stopped current item keeps its state.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No player: only the cached-flag and downloaded-file checks run.
                    for (int i = 0, size = activity.playlist.size(); (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (!(useCache && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        // The cached file is gone
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (useCache && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(needUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needUpdate = (Boolean) result;

            // Rows redraw only when a change was made and the task was not cancelled.
            if (!isCancelled() && needUpdate && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
