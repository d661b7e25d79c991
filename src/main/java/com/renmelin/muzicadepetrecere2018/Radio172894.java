/*
 * Runs a radio station screen. It shows the station's track list, keeps inline play, pause and
 * stop controls in step with a bound AudioService, and offers per-track actions: share, track
 * info, download, and setting a ringtone, notification or alarm sound. The playlist is either
 * built at once from resource arrays, or loaded and expanded by Radio172894_PlaylistManager; that
 * manager's local broadcasts reach PlaylistManagerReceiver, which takes the result from the static
 * getCurrentPlaylist slot. onStart binds the audio service and registers the receivers, and onStop
 * reverses both and saves. Service broadcasts update the controls only while the service is
 * playing this screen's playlist.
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

/**
 * Acts as its own click, item-click and context-menu listener, so the control buttons and the
 * PlaylistAdapter call straight back into onClick, onItemClick and onTrackContextMenu on this
 * instance.
 */
public class Radio172894
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Background color for the music controls, stored by onToolbarSwatchReady whenever it receives
     * a value other than -1.
     */
    private int toolbarColor;

    /**
     * -1 means no station has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultId, and both share paths use it to name the station when a track
     * yields no text of its own.
     */
    int stationId = -1;

    /**
     * Last text passed to setTrackTitle. It is saved under StatusText so a recreated screen shows
     * it again, and it is compared with R.string.no_track to decide whether a stop or a new
     * now-playing text should blank the title.
     */
    private String statusText;

    /**
     * A value of -1 indicates that no permission request is pending.
     */
    private int permissionRequestCode = -1;

    /**
     * The track index belonging to the last permission request.
     */
    private int permissionRequestType = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayerType on each onStart; the intents built here
     * carry the player type 3 as a literal.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the binder in audioConnection. It stays null until the service connects and is
     * set back to null in onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    /**
     * Non-null while registered; onStart creates and registers it only when it is null, and onStop
     * unregisters and clears it, so each start gets exactly one registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection. When it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Local broadcast bus set in onCreate; all three receivers register on it, so they hear only
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Like audioServiceReceiver, these two are created in onStart only when null and are
     * unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and color of the title and time text;
     * applyToolbarColors replaces this starting value with a palette or theme color.
     */
    private int iconColor = -536870913;
    /**
     * Derived in applyToolbarColors from the toolbar theme's accent, and left equal to iconColor
     * when the theme attribute does not resolve.
     */
    private int toolbarTextColor = -536870913;

    /**
     * serviceStarting is set when bindService is called and serviceBound when onServiceConnected
     * runs. onStop unbinds when either is set, so a bind that has not connected yet is still
     * released, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags gate both the context-menu entries and their handlers; ringtone, notification
     * and alarm start false, so those groups are neither added nor acted on unless a flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with an icon; when false
     * it removes the item from the menu.
     */
    private boolean shareMenuEnabled = true;

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Toggled by the blinker runnable after each use, so successive ticks set the time view to
     * INVISIBLE, VISIBLE, INVISIBLE and so on.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Looked up from R.id.seekbar when a Stopped state arrives and cleared in onStop; while it is
     * null, progress ticks and position broadcasts update the time text alone.
     */
    private SeekBar progressBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker and the progress loop use it directly
     * once it is set.
     */
    private TextView currentTimeView;

    /**
     * Cached track title view. playTrack and onStop set it to null, and syncPlayerUi treats null
     * as the sign that the title must be fetched again from the service.
     */
    private TextView titleView;
    /**
     * Looked up lazily with findViewById; updatePlayPauseButtons makes exactly one of play and
     * pause visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Flashes the time text while this playlist is paused: it is started on Paused, and on
     * Preparing, Stopped and Playing it is stopped and the text is made visible again.
     */
    private BlinkController blinker;

    /**
     * Created with the activity on the thread that constructs it; task callbacks post dialog work
     * through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * One-second tick that refreshes the position and reposts itself while the service reports
     * isPlaying, so the loop ends on the first tick after playback stops.
     */
    private Runnable progressUpdater;

    /**
     * Display rotation read once in onCreate from the default display.
     */
    private int rotation = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;

    /**
     * Set up in onCreate; the layout manager's first fully visible position is saved as listIndex
     * by savePlaylistState and restored by refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * This screen's track list. Once onServiceConnected finds a matching service playlist, both
     * refer to the same object, so index changes made here are seen by the service.
     */
    private Playlist playlist;
    /**
     * Receives the AudioService binder; built in the constructor so it is ready for the bind in
     * onStart or playTrack.
     */
    private ServiceConnection audioConnection;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader audioCacheHandle;
    /**
     * Receives the AudioCacheService binder and points the cache service at its data files on
     * connect.
     */
    private ServiceConnection cacheConnection;

    /**
     * The running fetch behind progress dialog 3; cleared by showTrackInfo, by that dialog's
     * cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved under GettingTrackInfo, and a restored value
     * makes onCreate treat track info as being restored.
     */
    AudioItem pendingTrack;
    /**
     * Content view inflated for dialog 2; onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * These texts feed the track info dialog; showTrackInfo fills them and they are saved and
     * restored with the instance state so the dialog can be rebuilt with the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the description area, captured on save while the dialog shows and reapplied
     * by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Uri of the last live stream whose info fetch returned null; isNewHtml compares against it so
     * that stream is not fetched again, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the AutoPlayTrack extra, or -1. It is consumed once by whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * True for a fresh launch that did not come from a notification; asks for track 0 to be played
     * once a playlist and the service are both present.
     */
    private boolean autoPlayPending;

    /**
     * Whether the tracks must go through the playlist manager. It decides between loading and
     * building in onCreate, and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    /**
     * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is found.
     */
    private boolean progressActive;
    /**
     * Refresh item from the inflated menu, or null when the menu was not built yet or has no
     * refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * Builds the service connections and runnables up front; the anonymous classes read the
     * activity's fields when they run, not when they are created.
     */
    public Radio172894()
    {
        audioConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                // The binder carries a reference to the service; its get() result is checked for
                // null below before any use.
                audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
                serviceBound = true;

                // Refreshes the inline controls from the service before the playlist handoff
                // below.
                syncPlayerUi();

                if(audioService != null)
                {
                    // A service already paused on this playlist starts the blinker, so the
                    // flashing time shows the paused state as soon as the screen connects.
                    if(isPlayingThisPlaylist()
                       && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }

                    // Without a playlist yet, the handoff and autoplay wait for
                    // refreshPlaylistView after the playlist arrives.
                    if(playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        // An empty or absent service playlist takes this one with autoplay
                        // switched off, so connecting alone does not start playback.
                        if((servicePlaylist == null) || (servicePlaylist.size() == 0))
                        {
                            //Send the current playlist to the service.
                            audioService.setPlaylist(playlist);

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        else if(playlist.matches(servicePlaylist))
                        {
                            // When the lists match, the activity adopts the service's instance so
                            // both share the current index and state, and the adapter is pointed
                            // at that same object.
                            playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                            if(adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }

                        // Autoplay never interrupts the user's playback: it is allowed when the
                        // service is stopped, or paused on a different playlist. For example,
                        // paused on this very playlist gives false, so the paused track is kept.
                        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                        // An explicit track from the launch intent wins over the default track 0;
                        // either request is cleared whether or not it played, so it fires at most
                        // once.
                        if(autoPlayTrack >= 0)
                        {
                            if(canAutoPlay)
                            {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if(autoPlayPending)
                        {
                            if(canAutoPlay)
                            {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                // Only the flag is cleared; audioService keeps its reference until onDestroy sets
                // it to null.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                // The service instance comes from the binder's reference, as in audioConnection.
                audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();

                cacheBound = true;
                // Switches the cache service to audio_cache.dat before passing
                // Radio172894_cache.dat to mergeAndDelete.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio172894_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                // Marks the cache service as gone; audioCacheService itself keeps its reference.
                cacheBound = false;
                // Dropping audioCacheHandle on disconnect keeps a later bind from reusing the old
                // one.
                audioCacheHandle = null;
            }
        };

        // Each tick shows or hides the time text depending on titleBlinkVisible, then flips it;
        // nothing happens before the time view has been looked up.
        blinker = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

        progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                // Without a service the tick does nothing and does not repost itself.
                if(audioService != null)
                {
                    if(progressBar != null)
                    {
                        int currentPosition = audioService.getPosition();

                        // A position of -1 means none is available: the bar is still given the
                        // value, but the text falls back to 0:00.
                        if(currentPosition != -1)
                        {
                            progressBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            progressBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }

                        // Reposts only while playing, so a pause or stop ends the loop after one
                        // more tick.
                        if(audioService.isPlaying())
                        {
                            progressBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else
                    {
                        // Without a seek bar the same tick updates only the time text and reposts
                        // itself through the time view.
                        int currentPosition = audioService.getPosition();

                        if(currentPosition != -1)
                        {
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            setCurrentTimeText("0:00");
                        }

                        if(audioService.isPlaying())
                        {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track as "title (artist, album, year)", leaving out empty parts,
     * then appends the uri when the item has a link. For example, title "Song", artist "A" and
     * year "2001" with no album give "Song (A, 2001)". With no title, the uri alone is used. The
     * result is wrapped in R.string.listening_to, except that an item with neither title nor uri
     * gives an empty string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Stays empty when the item is null or has neither title nor uri, which makes the method
        // return an empty string.
        String trackDescription = "";

        if(audioItem != null)
        {
            String name = audioItem.title;

            if((name != null) && (name.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, and the comma separators go only between present parts; album "B" with
                // year "1999" and no artist gives "Song (B, 1999)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    name = name + " (";

                    if(hasArtist)
                    {
                        name = name + artist;
                        if(hasAlbum)
                        {
                            name = name + ", " + album;
                        }
                        if(hasYear)
                        {
                            name = name + ", " + year;
                        }
                    }
                    else
                    {
                        if(hasAlbum)
                        {
                            name = name + album;
                            if(hasYear)
                            {
                                name = name + ", " + year;
                            }
                        }
                        else
                        {
                            if(hasYear)
                            {
                                name = name + year;
                            }
                        }
                    }

                    name = name + ")";
                }

                // Remote items get their uri appended after a space, for example "Song (A) "
                // followed by the uri.
                if(audioItem.isRemote())
                {
                    if(name.length() > 0)
                    {
                        name = name + " ";
                    }

                    name = name + audioItem.uri;
                }

                trackDescription = name;
            }
            else
            {
                // Without a title the uri alone is used, with no parentheses or extra text.
                String url = audioItem.uri;

                if((url != null) && (url.length() > 0))
                {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Records the request first so the dialog callbacks and onRequestPermissionsResult know which
     * action and track to resume. ringtoneType is the menu group 1, 2 or 3 and doubles as the
     * permission request code. A granted permission acts at once; otherwise a rationale dialog or
     * the system prompt comes first.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex)
    {
        permissionRequestCode = ringtoneType;
        permissionRequestType = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Maps groups 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
            // value does nothing but still clears the record below.
            switch(ringtoneType)
            {
                case 1:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared because the action already ran and no permission result will follow.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // The rationale case shows a confirm dialog; the permission is requested only if the
            // user taps OK, and Cancel or back clears the record.
            String message = getString(R.string.file_save_permission_request);

            showConfirmDialog(message, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int response)
                {
                    switch(response)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Uses the stored code, which still holds the ringtone type the dialog
                            // was shown for, as the request code so onRequestPermissionsResult can
                            // pick the type.
                            ActivityCompat.requestPermissions(Radio172894.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;

                            break;
                        }
                        default:
                        {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
            });
        }
        else
        {
            // Asks directly; the grant result arrives in onRequestPermissionsResult with the
            // ringtone type as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing, on a background thread, then asks the adapter to redraw when anything
     * changed. activity must be set before execute, as doInBackground reads its fields.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
       Radio172894 activity;

       @Override
       protected final Object doInBackground(Object[] params)
       {
           // Set by any record update, and returned to onPostExecute to decide whether the list
           // redraws.
           boolean changed = false;

           if((activity.playlist != null) && (activity.audioCacheService != null))
           {
               // When CacheSettings.isEnabled() is false, no file is checked. Every cached item
               // is then treated as missing: its cached flag is cleared, and a DOWNLOADED status
               // is reset to NONE.
               boolean available = CacheSettings.isEnabled();
               // Gates restarting QUEUED downloads below.
               boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

               // With a service the loop also reconciles play states; without one only the file
               // checks in the other branch run.
               if(activity.audioService != null)
               {
                    // When the service is on another playlist, the current track is
                    // AudioItem.empty(), so each item is compared against an empty item instead of
                    // the service's track.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once, so the loop runs over the count seen at start.
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount; i++)
                    {
                        // Checking cancellation per item lets the cancel issued in onStop end the
                        // scan early.
                        if(isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null)
                        {
                            String fromFilePath = playlistItem.uri;
                            // Computed before the cache checks because the play-state update at
                            // the end of the loop runs even for items without a cache record.
                            boolean isPlayingThisTrack = playlistItem.isSameAs(currentTrack);

                            // Items without a cache record skip the file and status checks but can
                            // still be marked as playing or paused below.
                            if(activity.audioCacheService.isAvailable(fromFilePath))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getItem(fromFilePath);

                                // A cached item keeps its flag only when it has a non-empty file
                                // name that resolves to an existing file; with caching disabled
                                // the flag is cleared.
                                if(cachedItem.cached)
                                {
                                    String fullPathToTargetFile = null;

                                    if(available)
                                    {
                                        if((cachedItem.fileName != null) && (cachedItem.fileName.length() > 0))
                                        {
                                            fullPathToTargetFile = activity.audioCacheService.getFilePath(cachedItem.fileName);

                                            File fileToTest = new File(fullPathToTargetFile);
                                            if(!fileToTest.exists())
                                            {
                                                fullPathToTargetFile = null;
                                            }
                                        }
                                    }

                                    if(fullPathToTargetFile == null)
                                    {
                                        //Clear the cached flag, but still allow the other status flags to be updated, if necessary.
                                        activity.audioCacheService.setCachedFlag(fromFilePath, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A non-cached DOWNLOADED record gets its flag back when its
                                    // file exists, and otherwise drops to NONE; changed is set
                                    // either way so the row redraws.
                                    if(cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        String fullPathToTargetFile = null;

                                        if(available)
                                        {
                                            if((cachedItem.fileName != null) && (cachedItem.fileName.length() > 0))
                                            {
                                                fullPathToTargetFile = activity.audioCacheService.getFilePath(cachedItem.fileName);

                                                File fileToTest = new File(fullPathToTargetFile);
                                                if(fileToTest.exists())
                                                {
                                                    activity.audioCacheService.setCachedFlag(fromFilePath, true);
                                                }
                                                else
                                                {
                                                    fullPathToTargetFile = null;
                                                }
                                            }
                                        }

                                        if(fullPathToTargetFile == null)
                                        {
                                            activity.audioCacheService.setStatus(fromFilePath, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // State is read from cachedItem, the record fetched before the
                                // updates above.
                                CacheItem.CacheState cacheState = cachedItem.state;

                                // Queued downloads are restarted only when
                                // CacheSettings.isAutoDownloadEnabled() allows it. Live streams are never
                                // written to disk.
                                if(downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Only downloadable items that are not live streams are queued
                                    // for download again.
                                    if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING status left on a track the service is
                                    // not playing from this list is turned into STOPPED.
                                    if(!playingThisPlaylist || !isPlayingThisTrack)
                                    {
                                        activity.audioCacheService.setStatus(fromFilePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service is on receives STREAMING or PLAYING while
                            // playing, or PAUSED while paused; other states leave its status as it
                            // is.
                            if(playingThisPlaylist && isPlayingThisTrack)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(fromFilePath, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(fromFilePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                   // Same file checks as the branch above, without any play-state updates.
                   int trackCount = activity.playlist.size();
                   for(int i = 0; i < trackCount; i++)
                   {
                       if(isCancelled())
                       {
                           break;
                       }

                       AudioItem playlistItem = activity.playlist.getItem(i);
                       if(playlistItem != null)
                       {
                            String fromFilePath = playlistItem.uri;
                            if(activity.audioCacheService.isAvailable(fromFilePath))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getItem(fromFilePath);

                                if(cachedItem.cached)
                                {
                                    String fullPathToTargetFile = null;

                                    if(available)
                                    {
                                        if((cachedItem.fileName != null) && (cachedItem.fileName.length() > 0))
                                        {
                                            fullPathToTargetFile = activity.audioCacheService.getFilePath(cachedItem.fileName);

                                            File fileToTest = new File(fullPathToTargetFile);
                                            if(!fileToTest.exists())
                                            {
                                                fullPathToTargetFile = null;
                                            }
                                        }
                                    }

                                    if(fullPathToTargetFile == null)
                                    {
                                        //Clear the cached flag, but still allow the other status flags to be updated, if necessary.
                                        activity.audioCacheService.setCachedFlag(fromFilePath, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if(cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        String fullPathToTargetFile = null;

                                        if(available)
                                        {
                                            if((cachedItem.fileName != null) && (cachedItem.fileName.length() > 0))
                                            {
                                                fullPathToTargetFile = activity.audioCacheService.getFilePath(cachedItem.fileName);

                                                File fileToTest = new File(fullPathToTargetFile);
                                                if(fileToTest.exists())
                                                {
                                                    activity.audioCacheService.setCachedFlag(fromFilePath, true);
                                                }
                                                else
                                                {
                                                    fullPathToTargetFile = null;
                                                }
                                            }
                                        }

                                        if(fullPathToTargetFile == null)
                                        {
                                            activity.audioCacheService.setStatus(fromFilePath, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
           }
           else
           {
               if(activity.playlist != null)
               {
                   AudioCacheService cacheService = activity.audioCacheService;
               }
           }

           // Boxed for the generic Object result type; onPostExecute unboxes it again.
           return Boolean.valueOf(changed);
       }

       /**
        * Runs on the main thread. It does nothing when the task was cancelled or nothing changed;
        * otherwise it redraws the whole list, since changes are not tracked per row.
        */
       @Override
       protected final void onPostExecute(Object result)
       {
           Boolean changed = (Boolean)result;
           if(!isCancelled() && changed && (activity.recyclerView != null))
           {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

               if(adapter != null)
               {
                   adapter.notifyDataSetChanged();
               }
           }
       }

       @Override
       protected final void onCancelled()
       {
       }
    }

    /**
     * Asks the playlist manager service to read Radio172894_playlist.json, passing
     * maxAgeMilliseconds as the MAX_AGE_MILLISECS extra. Callers pass 86400000, which is 24 hours,
     * or 0 while track info is shown or being restored. The answer arrives in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.action.LOAD", null, this, Radio172894_PlaylistManager.class);
        loadIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172894_playlist.json");
        loadIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state at once, then posts the UI work to handler: it removes progress
     * dialog 3, stores the texts for the info dialog and shows dialog 2, which onPrepareDialog
     * fills.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing rather than dismissing drops the managed dialog, so the next fetch
                    // gets a freshly created progress dialog.
                    removeDialog(3);

                    // Stream details are shown only for a real result. empty() is
                    // compared by identity, so the shared empty instance counts as no data.
                    if((result != null) && (result != TrackInfo2.empty()))
                    {
                        // Separator between the item title and the stream's song title, taken from
                        // the platform line separator.
                        String newline = System.getProperty("line.separator");

                        // With a song title from the stream, the dialog title becomes the item
                        // title, two line separators, then the song; without one it is the item
                        // title alone.
                        if(result.getSongTitle().length() > 0)
                        {
                            trackTitle = audioItem.title + newline + newline + result.getSongTitle();
                        }
                        else
                        {
                            trackTitle = audioItem.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate. A status of 0
                        // reads as offline, any other value as online.
                        trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = audioItem.description;

                    // A new dialog starts scrolled to the top; a saved offset is used only when
                    // the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object, then stores it under PLAYLIST_MODE so getPlaylistMode returns it next time. A
     * null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored by enum name; getPlaylistMode reads it back with ShuffleMode.valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service first, then this playlist,
     * then REPEAT_MODE in the shared audio preferences, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * For context menu items, the item id carries the track index and the group id picks the
     * action. onTrackContextMenu adds groups 1 to 4 and 6; the other groups are handled the
     * same way when they arrive. An id of -1 has no track and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index given to menu.add in onTrackContextMenu.
        int trackId = item.getItemId();
        if(trackId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Each group number here must match the group used by onTrackContextMenu for the same
        // action.
        switch(item.getGroupId())
        {
            case 1:
            {
                // On Android M and later writing system settings needs its own grant from the
                // settings screen; the storage permission is requested afterwards through
                // onActivityResult.
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(1, trackId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackId);
                    }
                }

                break;
            }
            case 2:
            {
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(2, trackId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackId);
                    }
                }

                break;
            }
            case 3:
            {
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(3, trackId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackId);
                    }
                }

                break;
            }
            case 4:
            {
                // Shares describeTrack's text, or the station name when the track gives none; a
                // missing playlist or item shows an error toast instead.
                if(shareEnabled)
                {
                    Intent intent = null;

                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackId);

                        if(audioItem != null)
                        {
                            String trackDescription = describeTrack(audioItem);
                            if(trackDescription.length() == 0)
                            {
                                trackDescription = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }
            case 6:
            {
                // Stores the track and shows progress dialog 3; onPrepareDialog for that dialog
                // reads pendingTrack and starts the fetch.
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackId);

                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }
            case 11:
            {
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackId);

                    //Don't download live streams to disk.
                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Downloads the track and plays it when the download completes. The PLAY
                        // intent is wrapped in a PendingIntent for the cache service to fire
                        // later. Each PendingIntent gets its own PendingIdGenerator.next() request code, so
                        // two downloads do not share, and so overwrite, one PendingIntent.
                        int downloadRequestId = PendingIdGenerator.next();

                        // The PLAY intent below names the track, player type, playlist id and
                        // manager prefix, so the service can find the playlist when the
                        // PendingIntent fires.
                        Playlist audioPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", trackId);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

                        if(audioPlaylist != null)
                        {
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", audioPlaylist.id);
                        }

                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX", Radio172894_PlaylistManager.getActionPrefix());

                        if((title != null) && !title.isEmpty())
                        {
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
                        }

                        // A separate load intent for the playlist manager travels inside the PLAY
                        // intent as a PendingIntent, with its own request code so it cannot match
                        // the autoplay PendingIntent.
                        Intent loadIntent = Radio172894_PlaylistManager.createLoadIntent(this, "Radio172894_playlist.json");
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, downloadRequestId, intent, 0);

                        // A null PendingIntent ends the action here with a toast, and the menu
                        // item still counts as handled.
                        if(autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent carries the same uri, autoplay flag and PendingIntent
                        // and starts the service.
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            case 12:
            {
                //Don't download live streams to disk.
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackId);

                    // Plain download with autoplay off, limited like group 11 to downloadable
                    // items that are not live streams.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 13:
            {
                // Cancelling works only through a bound cache service; with none, nothing happens.
                if((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem audioItem = this.playlist.getItem(trackId);

                    if(audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
            {
                playTrack(trackId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause acts only when the track is the service's current track on this playlist;
                // any other track is ignored.
                if((this.audioService != null) && (this.playlist != null))
                {
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackId))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }
            case 17:
            {
                if((this.audioService != null) && (this.playlist != null))
                {
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackId))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }
            case 18:
            {
                // Resets the track's saved progress to 0; when the track is the one loaded in the
                // service, the player is released first.
                if((this.audioService != null) && (this.playlist != null))
                {
                    boolean redraw = false;

                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackId))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        this.audioService.releasePlayer();

                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackId), 0);
                        }

                        redraw = true;
                    }
                    else if(this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.getUri(trackId), 0);

                        redraw = true;
                    }

                    if(redraw)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19:
            {
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackId);

                    if(audioItem != null)
                    {
                        // With a bound cache service the file is deleted directly; otherwise a
                        // DELETE intent asks the service to do it.
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            default:
            {
                // Unknown groups go to the base class, which decides the return value.
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, even when a guard skipped the action.
        return true;
    }

    /**
     * Handles the inline buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent = null;

        if(view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                {
                    if(audioService != null)
                    {
                        // Play first hands this playlist to the service, replacing whatever it
                        // held, then starts it at the playlist's current index.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Without a playlist, track 0 is requested.
                        int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }
                case R.id.pause:
                {
                    if(audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                }
                case R.id.stop:
                {
                    if(audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                }
                case R.id.prev:
                {
                    // While the service plays this playlist the service moves back; otherwise only
                    // the playlist's current index moves and the list redraws, and the next play
                    // starts there.
                    if(isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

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

                    break;
                }
                case R.id.next:
                {
                    if(isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if(playlist != null)
                    {
                        // MANUAL advance here only moves the index; nothing is played until play
                        // is pressed.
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

                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between the two modes based on the stored mode, falling back as
                    // getPlaylistMode does.
                    if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // mode counts as OFF, so the first tap gives ONE_TRACK.
                    switch(((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Called when the user clicks a track in the list.  The track is played.
     *
     * @param position the index of the item within the adapter.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when the user long-presses a track in the list.
     *
     * @param menu the context menu.
     * @param index the index of the position that was clicked, in the adapter.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index)
    {
        if(playlist != null)
        {
            // An invalid index leaves the menu empty.
            if(playlist.isValidIndex(index))
            {
                AudioItem audioItem = playlist.getItem(index);
                if(audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the item exists; the entry ids carry the
                    // track index for onContextItemSelected.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, checked with isPhoneCapable;
                // notification and alarm do not.
                if(ringtoneEnabled && isPhoneCapable())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing is true and the service is on this playlist; for example,
        // playback of another playlist still shows play here.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from the last one that failed; a null uri is never new.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio172894_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist descriptor, hands it to the manager through setCurrentPlaylist, then asks
     * the manager to fill it from the four resource arrays and save it to the JSON file. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio172894_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio172894/radio_playlist_616155_389039_172894";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name as id matches the playlist built directly in onCreate.
        builder.id = getClass().getName();
        // The descriptor must be in the manager's slot before the EXPAND intent below is handled.
        Radio172894_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource array ids rather than their contents are sent, so the manager reads the arrays
        // itself.
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172894_track_files);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172894_track_titles);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172894_track_descriptions);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172894_track_types);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172894_playlist.json");
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and rebinds it later, restores the saved scroll
     * position, then consumes any autoplay request once both playlist and service exist.
     * onServiceConnected does the same, so whichever runs second performs the autoplay.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172894));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from this activity's own preferences, written by savePlaylistState; 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if((playlist != null) && (audioService != null))
        {
            // Same rule as onServiceConnected: play only when the service is stopped, or paused on
            // another playlist.
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending request it returns before clearing anything.
                if(!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            // Reached after either request was handled, so a default autoplay cannot follow an
            // explicit one.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // This file is named after AudioActivity, not this class, so shuffle and repeat settings
        // live under that shared name.
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the stored PLAYLIST_MODE, then this playlist's mode, then the service's, then
     * SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException for a stored name that is
     * not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
     * Records the pending action, then offers the system screen for this package's write-settings
     * grant, opened with request code 50. onActivityResult continues with the storage permission
     * if the grant was given.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        permissionRequestCode = ringtoneType;
        permissionRequestType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int response)
            {
                switch(response)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app whose
                        // grant is shown.
                        intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                        Radio172894.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;

                        break;
                    }
                    default:
                    {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * Ignores resultCode and rechecks the grant with canWriteSettings. A stored request then
     * continues through requestStoragePermission, and a refusal clears the record.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                if(canWriteSettings())
                {
                    if((permissionRequestCode != -1) && (permissionRequestType != -1))
                    {
                        requestStoragePermission(permissionRequestCode, permissionRequestType);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Empty or null text shows nothing; otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no palette color: the toolbar theme's text color is used if the theme attribute
     * resolves, otherwise iconColor keeps its old value. Icons are tinted with SRC_IN, which keeps
     * their shape and replaces their color.
     */
    private void applyToolbarColors(int paletteColor)
    {
        if(paletteColor == -1)
        {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                paletteColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = paletteColor;
            }
        }
        else
        {
            iconColor = paletteColor;
        }

        // The text color starts as the icon color and becomes the theme accent computed from it
        // when the toolbar theme resolves.
        toolbarTextColor = iconColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
        {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView)findViewById(R.id.pause);
        if(playImage != null)
        {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(iconColor);
        }

        playImage = (ImageView)findViewById(R.id.stop);
        if(playImage != null)
        {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * for TYPE_RINGTONE a phone-capable device. Each failure shows its own toast; success hands
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if(mediaAvailable)
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;

                if(playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if(audioItem != null)
                {
                    if(!audioItem.type.isLiveStream())
                    {
                        // Notification and alarm sounds may be set without telephony; only a
                        // ringtone needs it.
                        if(isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel), Toast.LENGTH_LONG).show();
                    }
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
        }
        else
        {
            String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use; text is dropped while the view cannot be found.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the specified track within the currently active playlist.
     *
     * @param trackIndex the zero-based index of the track to play.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            // The current index changes even when no service is bound, so the selection moves
            // although nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the recycler must have an adapter for anything to
        // play.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The PLAY intent is started first; when not yet bound, the same intent is also used
            // to bind, and onServiceConnected then syncs the UI.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing titleView makes syncPlayerUi fetch the now-playing text again.
            titleView = null;
            if(!serviceBound)
            {
                serviceStarting = true;

                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved with the
     * instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String ringtoneTypeLabel = null;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return ringtoneTypeLabel;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, works out autoplay
     * from the intent, then loads, builds or waits for the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio172894_activity_title);

        // Inflates radio_controls into the stub; setInflatedId(-1), the value of View.NO_ID, keeps
        // whatever id the inflated layout declares.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, as the list setup below dereferences it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a station id set before onCreate and fills in the default otherwise.
        if(stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null)
        {
            // Keys read here must match the ones written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as restoring track info even when the dialog flag was
            // false, which selects max age 0 for the load below.
            if(pendingTrack != null)
            {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null)
        {
            // -1 when the intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // Autoplay of track 0 is wanted only on a fresh launch not coming from a notification;
        // recreation or a notification tap does not request it.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is made; its coming
        // broadcast delivers the playlist.
        if(!Radio172894_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio172894_track_types, R.array.Radio172894_track_files);

            if(playlistExpandable)
            {
                needRefresh = true;
                // Loads the saved JSON with a 24-hour max age, or with max age 0 while track info
                // is shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable tracks are built straight from the resource arrays, and the list
                // is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio172894/radio_playlist_616155_389039_172894";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio172894_track_files, R.array.Radio172894_track_titles, R.array.Radio172894_track_descriptions, R.array.Radio172894_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flags are computed here; after recreation they come
            // from the saved state.
            if(savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio172894_track_types, R.array.Radio172894_track_files);
            }

            // Restarts the refresh animation for an expansion already in progress.
            if(Radio172894_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Assumes the window service is present; a null display leaves rotation at -1.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks for theme colors until onToolbarSwatchReady delivers a palette.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the progress while it is fetched. Managed dialogs are
     * created once and reused, and onPrepareDialog fills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case 2:
            {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int response)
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
                    })
                    .create();
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back during a fetch cancels the task and removes the dialog, so the next fetch
                // gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the stored texts; dialog 3 instead starts the fetch for
        // pendingTrack.
        if(id == 2)
        {
            // Each optional section shows heading, divider and text only for a non-empty value;
            // otherwise all three are set to GONE.
            if(this.showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats below for album, year, stream details and
                // description.
                if((trackArtist != null) && (trackArtist.length() > 0))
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
                        artistText.setText(trackArtist);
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
                if((trackAlbum != null) && (trackAlbum.length() > 0))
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
                        albumText.setText(trackAlbum);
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
                if((trackYear != null) && (trackYear.length() > 0))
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
                        yearText.setText(trackYear);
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
                if((trackShoutcast != null) && (trackShoutcast.length() > 0))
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
                        shoutcastText.setText(trackShoutcast);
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
                if((trackDescription != null) && (trackDescription.length() > 0))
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
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        //Restore the saved scroll position once the dialog is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after posting the scroll; nothing else remains for this dialog.
                        return;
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
        }
        else if(id == 3)
        {
            // Picks how track info is fetched. Live streams get a stream metadata fetch unless
            // their uri already failed once. Assets are read through an AssetFileDescriptor.
            // Anything else goes to StreamMetadataTask. All paths end in showTrackInfo, which swaps this
            // dialog for the info dialog.
            final AudioItem track = this.pendingTrack;

            // With no pending track there is nothing to fetch, and the progress dialog is removed
            // below.
            if(track != null)
            {
                // Live streams use StreamInfoTask, unless their uri failed before.
                if(track.type.isLiveStream())
                {
                    if(isNewHtml(track.uri))
                    {
                        this.pendingTrack = track;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 result)
                            {
                                // A null result marks the uri as failed, so later requests for it
                                // skip the fetch and show only the item's own details.
                                if(result == null)
                                {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, result);
                            }
                        };

                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{track.uri});
                        return;
                    }

                    // A uri that failed before goes straight to showTrackInfo with the empty
                    // result.
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }

                this.pendingTrack = track;

                TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo2 result)
                    {
                        showTrackInfo(track, result);
                    }
                };

                // Assets are read through an AssetFileDescriptor; other tracks go to
                // StreamMetadataTask with their uri.
                if(track.isAsset())
                {
                    AssetInfoTask infoTask = new AssetInfoTask(callback);
                    trackInfoTask = infoTask;

                    try
                    {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // otherwise the uri alone; folder "music" with "a.mp3" gives
                        // "music/a.mp3".
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the package.
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch(IOException exception)
                    {
                        // On failure the fetch state is cleared and the dialog is shown with the
                        // empty result.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;

                        if(handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(track, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamMetadataTask infoTask = new StreamMetadataTask(callback);
                trackInfoTask = infoTask;
                infoTask.execute(new String[]{track.uri});
                return;
            }

            // Removal is posted, so it happens after this prepare call returns.
            if(handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is looked up before being pinned and given its icon; a menu without it is
        // left as is.
        if(shareMenuEnabled)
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

        // Refresh appears only when needRefresh is set; a refresh requested before the menu
        // existed starts now that the item is known.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressActive)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The overload with the inflater and false is a method of the base class.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. The current index is
     * carried over from the service's playlist: its own index if that still points at the playing
     * item, otherwise the playing item's position in the new list, found by item and then by uri.
     */
    private void attachPlaylist(Playlist newPlaylist)
    {
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist livePlaylist = audioService.getPlaylist();
            if(livePlaylist != null)
            {
                Playlist.prepare();

                // At both call sites the activity's playlist field already holds newPlaylist, so
                // this compares the service's list with the new one; the same list skips the index
                // transfer.
                if(!livePlaylist.isSame(playlist))
                {
                    // A different list that does not match leaves the service's playlist unchanged
                    // and returns.
                    if(!livePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    //Put the new playlist entry back where the old one was, unless it's invalid.
                    int trackIndex = livePlaylist.getCurrentIndex();
                    // Recomputed when the index is -1 or its item differs from the service's
                    // current item.
                    if((trackIndex == -1) || !AudioItem.areSame(livePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem trackToTest = audioService.getCurrentItem();
                        if(trackToTest != null)
                        {
                            trackIndex = newPlaylist.indexOf(trackToTest);

                            if(trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(trackToTest.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index not valid in the new list leaves that list's current index alone.
                    if(newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's player state into the new playlist before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }

            //Send the current playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's broadcasts for load, failed load, save, expansion and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its list matches the old one.
                boolean autoplay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // Each load resets repeat to OFF, while shuffle comes from the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the result over through its static slot, not the intent; null
                // leaves everything as it was.
                Playlist restoredPlaylist = Radio172894_PlaylistManager.getCurrentPlaylist();

                if(restoredPlaylist != null)
                {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    //Attach the list adapter to the current playlist.
                    refreshPlaylistView();
                    // Saved right after loading, through the same static slot.
                    savePlaylist();

                    if(autoplay)
                    {
                        //Send the current playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    if(audioService != null)
                    {
                        if(isPlayingThisPlaylist()
                           && (audioService.getState() == AudioService.PlayerState.Paused))
                        {
                            if(blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the tracks are expanded from resources instead.
                expandPlaylist();
            }
            else if("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoplay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist restoredPlaylist = Radio172894_PlaylistManager.getCurrentPlaylist();

                if(restoredPlaylist != null)
                {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    //Attach the list adapter to the current playlist.
                    refreshPlaylistView();

                    if(autoplay)
                    {
                        //Send the current playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");

                if(error != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch(PlaylistStatus.valueOf(error))
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action);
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
     * Drops every broadcast while the service plays another playlist, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action))
            {
                String sState = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);
                // Throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);

                switch(state)
                {
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if(blinker != null)
                        {
                            if(currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        if(progressBar == null)
                        {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(blinker != null)
                        {
                            if(currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stop blanks the title unless it is already showing the no-track text.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        syncPlayerUi();
                        updatePlayPauseButtons(true);

                        if(blinker != null)
                        {
                            if(currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }
                }

                // Every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts update the bar when it exists and the time text either way.
                if(progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");

                if((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    // Non-empty text is blanked while the service is stopped unless the title
                    // already reads no-track; empty or null text becomes the no-track string.
                    if((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                       && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; a broadcast without it changes nothing.
                String errorMessage = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service if no bind is active or pending, registers the three receivers, then
     * syncs the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind before the first connection arrives.
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");

            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");

            // CATEGORY_DEFAULT in the filter means broadcasts must match it to be delivered to
            // this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        //Update the player UI.
        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the service, unregisters the
     * receivers and drops view references that later lookups restore.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes of the file are
        // not started at once.
        if(playlistExpandable && !Radio172894_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding matches the bind made in onStart or playTrack; both flags are cleared so the
        // next onStart binds again.
        if(serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        progressBar = null;

        // Collapses the refresh item and clears progressActive, so an animation does not resume
        // later on its own.
        stopRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist slot, not the intent,
     * so the slot is set before the SAVE service starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172894.PlaylistManager.action.SAVE", null, this, Radio172894_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172894_playlist.json");

        Radio172894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch keeps its callback from running against a destroyed screen.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; pendingTrack is written only when a fetch is in
     * progress.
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

        // The scroll offset is read live from the dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if(this.showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, resumes from the manager's last recorded status: EXPANDED starts
     * a new expansion, SAVED reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio172894_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * With no menu item yet, the request is remembered in progressActive and onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private void startRefreshAnimation()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Clears progressActive even without a menu item, cancelling a remembered request.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Items this method handles return true; others, including the shuffle items, fall through to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean optionHandled = false;
        String str;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch(item.getItemId())
        {
            case R.id.refresh:
            {
                // Saves scroll position and player state before expanding, so refreshPlaylistView
                // can scroll back when the new list arrives.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                optionHandled = true;
                break;
            }
            case R.id.share:
            {
                str = "";
                // While the service is active, shares its now-playing text and a remote uri;
                // otherwise describes this playlist's current track; as a last resort names the
                // station.
                if((audioService != null) && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();

                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        str = getString(R.string.listening_to, title);
                    }

                    // A remote current item adds its uri after a space, or alone when there was no
                    // title text.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if((currentItem != null) && currentItem.isRemote())
                    {
                        if(str.length() > 0)
                        {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    str = describeTrack(audioItem);
                }

                // Empty text at this point means neither the service nor the playlist gave
                // anything to share.
                if(str.length() == 0)
                {
                    str = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(shareIntent);
                optionHandled = true;
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                optionHandled = true;
                break;
            }
            // The shuffle items update mode and preferences but leave optionHandled false, so the
            // base class is also called for them.
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                //Update the service or playlist and the settings store.
                this.setPlaylistMode(shuffleMode, null);

                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                //Update the service or playlist and the settings store.
                this.setPlaylistMode(shuffleMode, null);

                break;
            }
            // The repeat items act only when a playlist exists; otherwise the base class receives
            // them.
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    this.setRepeatMode(repeatMode, null);
                    optionHandled = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    this.setRepeatMode(repeatMode, null);
                    optionHandled = true;
                }

                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    optionHandled = true;
                }

                break;
            }
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                optionHandled = true;
                break;
            }
        }

        if(!optionHandled)
        {
            return super.onOptionsItemSelected(item);
        }

        return optionHandled;
    }

    /**
     * Writes listIndex, and with a playlist its player state name and current index, to this
     * activity's preferences. A -1 from the layout manager, as when no row is fully visible, is
     * stored as 0.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int bestPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(bestPosition == -1)
            {
                bestPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", bestPosition);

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

    private void syncPlayerUi()
    {
        //There must be a service connection for something to be displayed in the inline controls.
        if(audioService != null)
        {
            // Controls change only while the service is on this playlist.
            if(isPlayingThisPlaylist())
            {
                if(audioService.isActive())
                {
                    // The title is fetched only after titleView was cleared, so a title set by a
                    // broadcast is kept.
                    if(titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    setCurrentTimeText((progress != -1) ? TimeFormatter.format(progress) : "0:00");

                    // Starts the one-second progress loop while playing and the time view exists.
                    if(audioService.isPlaying() && (currentTimeView != null))
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                // Runs for active and idle services alike, so play and pause match the current
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Both must exist and the service's list must match this playlist; most play-state updates on
     * this screen check it first.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M writing settings needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Request codes 1 to 3 are the ringtone types chosen in requestStoragePermission; the stored
     * track index tells which track to use, and a denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1: //Ringtone
            {
                boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if(permissionGranted)
                {
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: //Notification sound
            {
                boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if(permissionGranted)
                {
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: //Alarm sound
            {
                boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if(permissionGranted)
                {
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The record is cleared after every result, including codes handled by the base class.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * A missing TelephonyManager counts as capable; a device reporting PHONE_TYPE_NONE does not.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Called when the toolbar color is ready.
     *
     * @param primaryDarkColor the background color for the music controls, or -1.
     * @param paletteColor the color for the control icons and texts, or -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int paletteColor)
    {
        // -1 means no background color, and the controls keep their current background.
        if(primaryDarkColor != -1)
        {
            toolbarColor = primaryDarkColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Icon and text colors are applied either way, with -1 leading to theme colors.
        applyToolbarColors(paletteColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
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

        // Saving on every pause keeps the list position for refresh and recreation.
        savePlaylistState();
        retained = false;
    }
}
