/*
 * Runs a radio station screen: it lists the stations of one playlist in a RecyclerView, drives
 * playback through a bound AudioService, and keeps per-track cache records in a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved by Radio172905_PlaylistManager, whose results come back as local broadcasts. onCreate
 * builds or requests the playlist. onStart binds the player and registers three receivers.
 * playerConnection then hands the playlist to the service and may auto-play. The receivers keep
 * the title, time, buttons and list rows in step with the player. onStop saves, unbinds and
 * unregisters, so bindings and receivers live only between onStart and onStop. Context menu
 * choices lead to ringtone setting behind two permission steps, sharing, a two-stage track info
 * dialog (ids 3 then 2) and cache actions.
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
 * Activity for one radio playlist. It is the click listener for the player control buttons and the
 * row-click and context-menu listener for PlaylistAdapter, so all user input on the screen ends up
 * in this class.
 */
public class Radio172905 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Style
    int defaultArtIndex = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a background other than -1, and then
     * painted on the music_controls bar.
     */
    private int toolbarColor;
    /**
     * ARGB value with alpha 0xDF over white; applyToolbarColors replaces it with the theme text
     * color or with a swatch foreground color.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Starts equal to iconColor and is recomputed by applyToolbarColors as the toolbar theme's
     * accent color, with iconColor as the fallback.
     */
    private int tintColor = 0xDFFFFFFF;

    // Playlist
    private PlaylistLoader audioCacheHandle;
    /**
     * The list the adapter shows. onServiceConnected may swap in the service's own Playlist object
     * when the tracks match, and the playlist manager receiver replaces it after a load or expand,
     * so other code must not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * These four flags decide which context menu entries onTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared against the no_track string by the receivers.
     */
    private String statusText;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

    // AudioService and player controls
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarting turns true when bindService
     * is called. onStop unbinds when either is set, so a binding still in progress is also
     * released.
     */
    private boolean serviceBound = false, serviceStarting = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Both views are looked up lazily by setTitleText and setTimeText. titleView is cleared in
     * onStop and playTrack, so the next lookup finds the current view again.
     */
    private TextView titleView, timeView;
    /**
     * Stays null until resetProgress looks it up and is cleared in onStop. progressUpdater and the
     * POSITION_CHANGED handler branch on whether it is set.
     */
    private SeekBar seekBar;

    // PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;

    // Android Intent Receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered; onStart registers when null and
     * onStop unregisters and nulls, which prevents double registration across start and stop
     * cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Caching
    private AudioCacheService cacheService;
    /**
     * Flag set when the cache service connects and cleared on disconnect; cacheService itself is
     * what the rest of the code tests before calling the cache.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference so it cannot
     * outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and setupAdapter first has both a playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. When set it takes priority
     * over autoPlayPending, and it is reset to -1 after one attempt whether or not the track
     * played.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the sound type code (1 ringtone, 2 notification, 3 alarm), which also serves as the
     * runtime permission request code; pendingPermissionType holds the playlist position. Both are
     * -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Set when the activity is handing over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved in onSaveInstanceState and re-applied
     * after the dialog lays out its description.
     */
    int trackInfoScrollY;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * These strings are what dialog 2 displays. showTrackInfo writes them and the instance state
     * bundle carries them across recreation; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for dialog 3. It is saved as a parcelable so a
     * recreated activity knows a fetch was under way, and it is cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * URL of the last live stream whose metadata fetch failed; isNewUrl compares against it so the
     * same failing stream is not fetched again. Marked volatile so a write from any thread is seen
     * by later reads.
     */
    volatile String lastFailedUrl;

    /**
     * True when the playlist's resource arrays need expanding by the playlist manager instead of
     * being built directly. It decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Non-null only while the options menu contains the refresh item, so the spinner methods can
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and survives recreation.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag.
     */
    private boolean progressWhenReady;

    /**
     * Default before onStart overwrites it from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reused Toast, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the thread that constructs it, and used to post dialog changes
     * from info task callbacks back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, -1 when the display could not be obtained.
     */
    private int rotation = -1;

    /**
     * Holds a reference to the currently-running task to obtain track or stream metadata.
     */
    TrackInfoTask infoTask;

    /**
     * Reconciles the cache service's record for each playlist track with files on disk and with
     * the player state, off the UI thread. It returns a Boolean telling whether any record
     * changed, and onPostExecute refreshes the list only then. Every read goes through the
     * activity field, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back reference through which the task reads playlist, audioService and cacheService.
         */
        Radio172905 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on any record change; a track whose state already matches leaves it
            // false, so an unchanged list is not redrawn.
            boolean changed = false;

            if(activity.playlist != null && activity.cacheService != null) {
                // wifiOnly holds CacheSettings.isEnabled(). When it is false, every cached flag is
                // cleared and every DOWNLOADED record is reset to NONE in the loops below.
                boolean wifiOnly = CacheSettings.isEnabled();
                boolean cacheNewTracks = CacheSettings.isAutoDownloadEnabled();

                // With a player available the loop also updates queued, playing and now-playing
                // states; without one (the else branch) it fixes only the file-related flags.
                if(activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // now-playing item, so no track here is treated as the one playing.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on every pass, so cancel(true) from onStop ends
                    // it between tracks.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlaying);

                        // Tracks the cache service has no record for skip straight to the
                        // now-playing check below.
                        if(activity.cacheService.isAvailable(path)) {
                            CacheItem cached = activity.cacheService.getItem(path);

                            // A track flagged cached loses the flag when caching is off or its
                            // file is gone, so a later play will not look for a missing file.
                            if(cached.cached) {
                                // Check that the file exists
                                if(!wifiOnly || !isFileCached(cached.fileName)) {
                                    activity.cacheService.setCachedFlag(path, false);
                                    changed = true;
                                }
                            }
                            else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check that the file exists
                                if(wifiOnly && isFileCached(cached.fileName)) {
                                    activity.cacheService.setCachedFlag(path, true);
                                }
                                else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cached.state;

                            // Queued tracks start downloading only when auto-download is on, and
                            // never for live streams or items that are not downloadable.
                            if(cacheNewTracks && state == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // If it's no longer now-playing, set it to STOPPED
                                if(!samePlaylist || !isNowPlaying) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The now-playing track's record copies the player: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. In any other player state the loop
                        // moves on without touching the record or the changed flag.
                        if(samePlaylist && isNowPlaying) {
                            // Set the now-playing item's state to match the player
                            CacheItem.CacheState newState;

                            if(activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if(activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.cacheService.setStatus(path, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // No player to compare with, so only the cached flag and DOWNLOADED records
                    // are checked, with the same rules as the branch above.
                    int count = activity.playlist.size();

                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item == null) {
                            continue;
                        }

                        String path = item.uri;

                        if(activity.cacheService.isAvailable(path)) {
                            CacheItem cached = activity.cacheService.getItem(path);

                            if(cached.cached) {
                                if(!wifiOnly || !isFileCached(cached.fileName)) {
                                    activity.cacheService.setCachedFlag(path, false);
                                    changed = true;
                                }
                            }
                            else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check that the file exists
                                if(wifiOnly && isFileCached(cached.fileName)) {
                                    activity.cacheService.setCachedFlag(path, true);
                                }
                                else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so the untyped AsyncTask can hand it to onPostExecute, which casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        /**
         * False when the service is missing or the name is null or empty; otherwise true only if a
         * file exists at the path the cache service builds from the stored name.
         */
        private boolean isFileCached(String cachePath) {
            return activity.cacheService != null && cachePath != null && cachePath.length() > 0 && new File(activity.cacheService.getFilePath(cachePath)).exists();
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bChanged = (Boolean)result;

            // Skips the redraw when the task was cancelled, nothing changed, or the list view is
            // gone.
            if(!isCancelled() && bChanged.booleanValue() && activity.listView != null) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference; get() can yield null, which
            // is why the code after this checks audioService before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so the buttons and time text reflect the
            // service's state as soon as the binding is made.
            syncPlayerState();

            // A player paused on this playlist makes the time text blink, the same as a Paused
            // broadcast does.
            if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            Playlist servicePlaylist;

            if(playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist with the same tracks replaces this activity's
                // playlist object, so both share the current index and player state; a different
                // one is left alone here.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The playlists have the same tracks
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // The player type is set to 3, the same value sent as the PLAYER_TYPE
                        // extra when binding, and auto play is turned off so the service does not
                        // start by itself.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // There was no playlist in the service yet, so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto play needs a stopped player, or one paused on a different playlist. With &&
                // binding tighter than ||, a player paused on this same playlist gives false, so
                // reopening the screen does not restart or replace a paused station.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track wins over the fresh-launch default of track 0, and both flags
                // are cleared after this single attempt even when auto play was refused.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // switchTo runs first, so the merge of Radio172905_cache.dat, which mergeAndDelete
            // removes afterwards, happens with audio_cache.dat already selected.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio172905_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The handle is dropped with the binding so nothing keeps using it after the service
            // goes away.
            audioCacheHandle = null;
        }
    };

    private boolean isNewUrl(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastFailedUrl);
    }

    /**
     * Builds the share text for one item. With a title and any of artist, album or year, those
     * follow in parentheses. For example, title "Song", artist "Band", no album and year "1999"
     * give "Song (Band, 1999)". A shareable URL is appended after a space. Without a title the URL
     * alone is used, shareable or not. The result is wrapped in the listening_to format, or empty.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";

        if(item != null) {
            String itemTitle = item.title;
            if(itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                StringBuilder postfix = new StringBuilder();
                if(hasArtist || hasAlbum || hasYear) {
                    // Prepend the track title
                    postfix.append(itemTitle);

                    // The separators keep the parenthesised part tidy for every mix of fields:
                    // album "Best" with year "2001" and no artist gives "Song (Best, 2001)", and
                    // artist alone gives "Song (Band)".
                    postfix.append(" (");
                    if(hasArtist) {
                        postfix.append(artist);
                        if(hasAlbum) {
                            postfix.append(", ");
                            postfix.append(album);
                            if(hasYear) {
                                postfix.append(", ");
                            }
                        }
                        else if(hasYear) {
                            postfix.append(", ");
                        }
                    }
                    else if(hasAlbum) {
                        postfix.append(album);
                        if(hasYear) {
                            postfix.append(", ");
                        }
                    }

                    if(hasYear) {
                        postfix.append(year);
                    }
                    postfix.append(")");

                    itemTitle = postfix.toString();
                }

                trackTitle = itemTitle;
                // Only remote items get their URI appended; a local asset's path is left out of
                // text that is meant to be shared.
                if(item.isRemote()) {
                    // Append the url with a space
                    if(trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            }
            else {
                String trackUrl = item.uri;
                if(trackUrl != null && trackUrl.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? this.getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Stores the type and position first, so whichever callback finishes the request (the dialog,
     * onRequestPermissionsResult or this method itself) knows what to set. The type (1 ringtone, 2
     * notification, 3 alarm) is also the request code passed to requestPermissions, which is how
     * onRequestPermissionsResult picks the sound type.
     */
    private void checkPermissionThenSetRingtone(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;

        // With storage permission already granted the sound is set at once, and the pending values
        // are cleared because no permission result will follow.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch(type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Even though we didn't call the permission dialog, we did do the requested action, so clear these
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
        else {
            // When Android says a rationale should be shown, a confirm dialog comes first and the
            // system request is made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio172905.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                // Pending permission request and type are preserved until the permission result method is called
                                break;
                            default:
                                // Cancel: clear member fields so we have normal behavior for the next call
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No rationale needed, so the system permission dialog is requested directly and
                // its result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
            }
        }
    }

    /**
     * On OK the system screen for changing system settings opens for this package with request
     * code 50. onActivityResult later re-enters checkPermissionThenSetRingtone, which may then ask
     * for storage permission as the second step.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Initiate the permission request
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                        startActivityForResult(settingsIntent, 50);

                        // Pending permission request and type are preserved until the activity result method is called
                        break;
                    default:
                        // Cancel: clear member fields so we have normal behavior for the next call
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside touch goes to cancelListener instead, so the caller has to clear
     * pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Each run flips timeView between visible and invisible, starting with invisible because state
     * begins false; BlinkController decides when the runs happen.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        private boolean state = false;

        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                state = !state;
            }
        }
    });

    /**
     * Stops the blinking and leaves the time text visible. It is called on Preparing, Playing and
     * Stopped so that a blink left from Paused does not hide the time.
     */
    private void startTimeBlink() {
        if (blinker != null && timeView != null) {
            blinker.stop();

            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist goes to the manager through its static setter, not in the intent, and is set
     * before startService so the save works on the current list. The intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.action.SAVE", null, this, Radio172905_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172905_playlist.json");
        Radio172905_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Pushes a newly loaded playlist to the player while keeping the track the player is on. It
     * does nothing without a service or a new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        Playlist servicePlaylist;

        if(audioService == null) {
            return;
        }

        if(newPlaylist == null) {
            return;
        }

        servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.prepare();

            // When the service already holds the activity's playlist object there is no index to
            // carry over; otherwise a service playlist with different tracks is left untouched by
            // the early return below.
            if(!servicePlaylist.isSame(playlist)) {
                // The loaded playlist might replace the player's playlist, so keep the player's current track
                if(!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                // The service's own index is used when it still points at the item being played;
                // otherwise the item is searched in the new list, by item and then by URI. For
                // example, if the service is on index 4 and that item is current, the new list is
                // set to index 4.
                int serviceIndex = servicePlaylist.getCurrentIndex();
                if(serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null) {
                        serviceIndex = newPlaylist.indexOf(item);

                        if(serviceIndex == -1) {
                            // Try matching the path
                            serviceIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        serviceIndex = -1;
                    }
                }

                // Update the current track index of the loaded playlist
                if(newPlaylist.isValidIndex(serviceIndex)) {
                    newPlaylist.setCurrentIndex(serviceIndex);
                }
            }

            // The new playlist takes over the player state, so the adapter and savePlaybackState
            // see the real state.
            newPlaylist.playerState = audioService.getState();
        }

        // Copy the loaded playlist to the service
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172905_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in order: player controls are inflated before the buttons are looked up, saved
        // state is restored before the playlist decision uses the track info flags, and the
        // playlist is built or requested last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio172905_activity_title);

        // Inflate the auto-inserted player controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with whatever id the radio_controls
        // layout gives it. A null inflation hides the stub.
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if(inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the listView and the layout manager
        listView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if(defaultArtIndex == -1) {
            defaultArtIndex = StationNames.getDefaultId(this);
        }

        // Track info
        boolean restoringTrackInfo;
        // Restores the track info fields, the status text and the refresh menu flags so a rotation
        // keeps the dialog and spinner state.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was under way, which counts as restoring
            // track info and lifts the age limit on the playlist load below.
            if(pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        boolean togglePlaybackMode = false;
        Intent startIntent = getIntent();
        if(startIntent != null) {
            // -1 when the extra is absent. The notification flag is read only to suppress auto
            // play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            togglePlaybackMode = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto play only on a fresh creation not started from the notification. For example, a
        // rotation (savedInstanceState present) or a tap on the notification sets it to false.
        autoPlayPending = savedInstanceState == null && !togglePlaybackMode;

        // Do we have a saved playlist?
        if(!Radio172905_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio172905_track_types, R.array.Radio172905_track_files);

            if(playlistExpandable) {
                needRefresh = true;

                // Limit updates to once per 24 hours unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that does not need expanding is built at once from the four resource
                // arrays, with repeat off and the saved shuffle mode, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio172905/radio_playlist_616155_389039_172905";
                expander = expander.addTracks(
                    this,
                    R.array.Radio172905_track_files,
                    R.array.Radio172905_track_titles,
                    R.array.Radio172905_track_descriptions,
                    R.array.Radio172905_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, which is also what the PLAYLIST_ID extra
                // for cached play carries.
                expander.id = getClass().getName();

                playlist = expander.build();

                setupAdapter();
            }
        }
        else {
            // Only a fresh launch recomputes the flags; after recreation they come from the saved
            // bundle.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio172905_track_types, R.array.Radio172905_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion still running when the activity is recreated keeps the spinner going.
            if(Radio172905_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set volume control stream type to STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is read once here for later use.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being kept for a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. A manager status of EXPANDED runs a new expansion,
        // SAVED reloads the saved file with a 24 hour age limit, and any other status leaves the
        // list as it is.
        if(playlistExpandable) {
            boolean expand = false;

            AdManager.reset();

            PlaylistStatus status = Radio172905_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expand = true;
            }
            else if(status == PlaylistStatus.SAVED) {
                expand = false;
            }
            else {
                return;
            }

            if(expand) {
                expandPlaylist();
            }
            else {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on each start, so a change made on another screen
        // takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(!serviceBound && !serviceStarting) {
            // serviceStarting guards against a second bindService while the first is pending;
            // onStop releases the binding even if it never connected.
            serviceStarting = true;

            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null, this, AudioService.class);
            // The PLAYER_TYPE extra carries 3, the same value the code writes to
            // audioService.playerType.
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running, and playerConnection
            // receives it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver
        if(audioReceiver == null) {
            // All five player broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service is on this playlist.
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register the ringtone receiver
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver
        if(playlistReceiver == null) {
            // Load, expand, save and error results from the playlist manager arrive here for as
            // long as the screen is started.
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync seek bar and player state if we're already running and bound
        syncPlayerState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position and player state are written on every pause, so they survive the
        // activity being killed in the background.
        super.onPause();

        // Record the list position and playlist state
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, which prevents two writes of the
        // same file at once.
        if (playlistExpandable) {
            // Save the playlist
            if(!Radio172905_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the task; its onPostExecute is then skipped and the list is
        // not touched after stop.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next lookups find fresh views; the receivers that
        // would write to them are unregistered above.
        titleView = null;
        seekBar = null;

        // The spinner is stopped because the receiver that would stop it is no longer registered.
        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved so onCreate can treat the recreation as restoring track
        // info.
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if(showingTrackInfo && trackInfoView != null) {
            // Also save the scroll position of the textview
            View textView = trackInfoView.findViewById(R.id.scrollview);
            if(textView != null) {
                trackInfoScrollY = textView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item always shows on the toolbar with its icon; otherwise
        // it is removed from the menu.
        if(shareMenuEnabled) {
            // Show the share item on the Toolbar
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and its reference is stored so
        // the spinner methods can reach it.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed left progressWhenReady set, so the
            // spinner starts now that the item is available.
            if(progressWhenReady) {
                // The menu didn't exist yet when the refresh started, so run the progress spinner now
                startRefreshSpinner();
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

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info and dialog 3 is the indeterminate progress shown
        // while it is fetched. Both are managed dialogs opened with showDialog and refilled by
        // onPrepareDialog.
        switch(id) {
            case 2:
                // Inflated without a parent and kept in trackInfoView so onPrepareDialog can fill
                // it and onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag keeps a later rotation from reopening the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and discards the
                        // dialog with removeDialog, so the next showDialog(3) builds a fresh one.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return pdialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: {
                // Fills the info view from the trackInfo fields each time the dialog is shown; it
                // needs both the flag and an inflated view.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View artistHeading;
                    TextView artistLabel;
                    View artistLine;

                    View albumHeading;
                    TextView albumLabel;
                    View albumLine;

                    View yearHeading;
                    TextView yearLabel;
                    View yearLine;

                    View shoutHeading;
                    TextView shoutLabel;
                    View shoutLine;

                    View descriptionHeading;
                    TextView descriptionLabel;
                    View descriptionLine;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        // An empty title falls back to the track_has_no_title text.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream status and description each have a heading, a
                    // line and a label. All three are shown when the text is non-empty and set to
                    // GONE otherwise. showTrackInfo writes artist, album and year as empty
                    // strings, so those three sections are hidden after a fetch.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // Unhide the heading elements
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistLabel != null) {
                            artistLabel.setText(trackInfoArtist);
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Hide the heading elements
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumLabel = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // Unhide the heading elements
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumLabel != null) {
                            albumLabel.setText(trackInfoAlbum);
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Hide the heading elements
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearLabel = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        // Unhide the heading elements
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearLabel != null) {
                            yearLabel.setText(trackInfoYear);
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Hide the heading elements
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                    }

                    shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // Unhide the heading elements
                        if(shoutHeading != null) {
                            shoutHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutLine != null) {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutLabel != null) {
                            shoutLabel.setText(trackInfoShoutcast);
                            shoutLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Hide the heading elements
                        if(shoutHeading != null) {
                            shoutHeading.setVisibility(View.GONE);
                        }
                        if(shoutLine != null) {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if(shoutLabel != null) {
                            shoutLabel.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionLabel = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // Unhide the heading elements
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLabel != null) {
                            descriptionLabel.setText(trackInfoDescription);
                            descriptionLabel.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted Runnable so it runs after
                            // the dialog has laid out the description; scrolling earlier would
                            // have no content height to scroll into.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Hide the heading elements
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the metadata fetch for pendingItem when it is shown. With no
                // pending item the dialog is removed in a posted Runnable, after showDialog has
                // returned.
                if(pendingItem != null) {
                    final AudioItem newItem = pendingItem;

                    // A live stream is fetched only if its URL is not the last one that failed; a
                    // repeat of a failing URL goes straight to an empty info dialog.
                    if(newItem.type.isLiveStream()) {
                        if(isNewUrl(newItem.uri)) {
                            pendingItem = newItem;

                            TrackInfoTask.Listener resultCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // A result of null or TrackInfo2.empty() counts as a failure
                                    // and remembers the URL; any real result clears it, so that
                                    // stream is tried again next time.
                                    if(info != null && info != TrackInfo2.empty()) {
                                        lastFailedUrl = null;
                                    }
                                    else {
                                        lastFailedUrl = newItem.uri;
                                        info = TrackInfo2.empty();
                                    }

                                    showTrackInfo(newItem, info);
                                }

                                public void setError(int errorCode) {
                                    lastFailedUrl = newItem.uri;

                                    showTrackInfo(newItem, TrackInfo2.empty());
                                }
                            };

                            // Track info hasn't been retrieved for this URL, so get it
                            StreamInfoTask streamTask = new StreamInfoTask(resultCallback);
                            // infoTask is kept so cancelling the progress dialog or destroying the
                            // activity can cancel the fetch.
                            infoTask = streamTask;
                            streamTask.execute(new String[] { newItem.uri });
                        }
                        else {
                            showTrackInfo(newItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = newItem;

                        TrackInfoTask.Listener resultCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(newItem, info);
                            }

                            public void setError(int errorCode) {
                                showTrackInfo(newItem, TrackInfo2.empty());
                            }
                        };

                        // Assets are read through a file descriptor; other items go to
                        // StreamMetadataTask in the else branch.
                        if(newItem.isAsset()) {
                            // Get track metadata

                            AssetInfoTask assetTask = new AssetInfoTask(resultCallback);
                            infoTask = assetTask;

                            try {
                                String assetPath = newItem.uri;

                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
                                if(assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }

                                // openFd throws IOException when the asset is missing or
                                // compressed; the catch clears the fetch state and removes the
                                // progress dialog, and no info dialog follows.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch(IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Get stream metadata

                            StreamMetadataTask metadataTask = new StreamMetadataTask(resultCallback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] { newItem.uri });
                        }
                    }
                }
                else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not post dialogs for a destroyed
        // activity.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // The service reference is dropped here; the binding itself was already released in
        // onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;

        boolean handled = false;
        switch(item.getItemId()) {
            // The shuffle cases leave handled false, so the item is also passed to the base class
            // after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The repeat cases count as handled only when a playlist exists; otherwise the base
            // class gets the item.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            // Stop goes to the service as its stop action; without a service nothing happens, yet
            // the item still counts as handled.
            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            // This screen answers with the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The list position is saved before the expansion replaces the playlist, so
            // setupAdapter can scroll back to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // The share text comes from the first source that yields something: the player's
            // now-playing text plus a remote URI while the service is active, then the selected
            // track described by describeTrack, then the default station name.
            case R.id.share: {
                String title = "";

                if(audioService != null && audioService.isActive()) {
                    String description = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is left out and only
                    // the URI may follow.
                    if(description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, description);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(title.length() > 0) {
                            title += " ";
                        }

                        title += audioItem.uri;
                    }
                }
                else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        // No track is playing, so show the selected track instead
                        title = describeTrack(playlist.getCurrentItem());
                    }
                }

                if(title.length() == 0) {
                    String stationName = StationNames.getName(this, defaultArtIndex);

                    title = getString(R.string.listening_to, stationName);
                }

                // Create a new Intent to send a message with the current track
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            default:
                break;
        }

        // Items not handled here return whatever the base class's onOptionsItemSelected returns.
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved preference wins, then the current playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name has to match a ShuffleMode constant for valueOf to accept it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if(result == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }

            if(audioService != null) {
                return audioService.getShuffleMode();
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Writes the first fully visible row, plus the player state and current track when there is a
     * playlist, into the activity-private preferences; setupAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        int top;
        String playerState;

        if(layoutManager == null) {
            return;
        }

        // NO_POSITION, returned when no row is fully visible, is stored as 0 so the restore scroll
        // stays in range.
        top = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(top == RecyclerView.NO_POSITION) {
            top = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if(prefEditor != null) {
                prefEditor.putInt("listIndex", top);

                if(playlist != null) {
                    playerState = playlist.playerState.name();
                    int currentTrack = playlist.getCurrentIndex();

                    prefEditor.putString("playerState", playerState);
                    prefEditor.putInt("currentTrack", currentTrack);
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                prefEditor.commit();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        switch(view.getId()) {
            case R.id.play: {
                if(audioService != null) {
                    // Play always hands this screen's playlist to the service first and then
                    // starts it at the selected index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start playing the current track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }

            case R.id.pause: {
                if(audioService != null) {
                    // Pause
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.stop: {
                if(audioService != null) {
                    // Stop the player
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // While the service holds this playlist the service moves to the previous track;
            // otherwise only the local selection moves and the list is redrawn.
            case R.id.prev: {
                if(isPlaylistPlaying()) {
                    // Go to the previous item of the playing playlist
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances in MANUAL mode.
            case R.id.next: {
                if(isPlaylistPlaying()) {
                    // Go to the next item of the playing playlist
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio172905.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle: {
                // Toggles between the two shuffle modes based on the saved or current mode and
                // shows the new state in a toast.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat: {
                // A missing playlist or null repeat mode counts as OFF, so the cycle OFF,
                // ONE_TRACK, ALL_TRACKS, OFF begins at ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode) {
                    case OFF: {
                        // Next state
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        // Next state
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist and the REPEAT_MODE preference; a null or
     * empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode is written to both the local playlist and the service's playlist object, which may
     * be the same object, and saved as PLAYLIST_MODE for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Change the mode of the player service's playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty messages are ignored. The Toast is created once and then only its text is replaced.
     */
    private void showToast(String message) {
        if(message == null || message.length() <= 0) {
            return;
        }

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True when the service's playlist matches this one, whether it is playing, paused or stopped;
     * the receivers and controls use it to ignore a player that is busy with another list.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there was no runtime check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE is treated as lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only acts when the service holds this playlist. An active player updates the time text (-1
     * shows "0:00") and, while playing, schedules progressUpdater one second ahead; the buttons
     * always follow isPlaying.
     */
    private void syncPlayerState() {
        if(audioService == null) {
            return;
        }
        
        if(isPlaylistPlaying()) {
            if(audioService.isActive()) {
                // The title is written only when titleView has not been looked up yet, which is
                // the case after onStop or playTrack cleared it.
                if(titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                // Update the time
                if(currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                // Keep updating once a second while playing
                if(audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The play button shows unless the service is playing this playlist, and the pause button
     * shows only then. For example, playing=true while the service is on another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playlistPlaying = playing && isPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(playlistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if(timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }

        if(timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays and stops once it no longer does. It
     * updates the seek bar too when one has been looked up.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null) {
                if(seekBar == null) {
                    // Seek bar was hidden
                    int currentPosition = audioService.getPosition();

                    // Update the time
                    if(currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Keep updating once a second while playing
                    if(audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Seek bar is showing
                    int currentPosition = audioService.getPosition();

                    // Update the seek bar progress and time
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Keep updating once a second while playing
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is stored even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTitleText(String text) {
        statusText = text;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(text);
        }
    }
    
    /**
     * Selects the index first, so even if no service is bound the row becomes current. Without an
     * adapter item or a service it stops there; otherwise the playlist goes to the service and a
     * play intent for that index starts it.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Restart the service with the new playlist track
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
        startService(intent);

        // Forget the cached title view
        titleView = null;
        
        // The play intent doubles as the bind intent when no binding exists; onServiceConnected
        // then syncs the controls.
        if(!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncPlayerState();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without an item and are ignored.
        if(position < 0) {
            return;
        }

        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * maxAge is in milliseconds; the manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * the latter triggering an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.action.LOAD", null, this, Radio172905_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172905_playlist.json");

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager an empty template playlist through its static setter and the four resource
     * array ids in the intent, and asks it to save after expanding. The spinner runs until an
     * EXPANDED or ERROR_EXPANDING broadcast or onStop stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio172905_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio172905/radio_playlist_616155_389039_172905";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio172905_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio172905_track_files);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio172905_track_titles);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio172905_track_descriptions);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio172905_track_types);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172905_playlist.json");
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, then scrolls to
     * the saved row. Auto play is handled the same way as in onServiceConnected, but only once
     * both a playlist and a service exist.
     */
    private void setupAdapter() {
        if(listView == null) {
            return;
        }

        if(listView.getAdapter() == null) {
            // Create the adapter and set it to the listView
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172905);

            listView.setAdapter(adapter);
        }
        else {
            // Replace its playlist
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Restore the listView index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // The row saved by savePlaybackState, 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playlistsAreEqual = playlist.matches(audioService.getPlaylist());
                // Same rule as onServiceConnected: a stopped player, or one paused on a different
                // playlist. A player paused on this playlist is left alone.
                if(audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if(autoPlayPending) {
                boolean playlistsAreEqual = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) {
                    playTrack(0);
                }
            }

            // Cleared only inside this branch, so a call made before the service connects keeps
            // the pending auto play for onServiceConnected.
            autoPlayPending = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode ==  50 /* Request code from our WRITE_SETTINGS permission intent */ ) {
            // When the user granted the settings access, the pending sound request continues with
            // the storage permission check; when not, it is dropped.
            if(canWriteSettings())  {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    // The user allowed the system to write sound and ringtone settings; we can now call the ringtone manager
                    checkPermissionThenSetRingtone(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                // Clear the pending permission request and type
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from checkPermissionThenSetRingtone, and the position
        // waits in pendingPermissionType. For example, code 2 with a grant sets track
        // pendingPermissionType as the notification sound.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, granted or not, so a later request
        // starts fresh.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int selected) {
        // The group id encodes the action (Menu.FIRST is 1, so ringtone 1, notification 2, alarm
        // 3, share 4, track info 6) and the item id carries the row position, which
        // onContextItemSelected reads back.
        if(playlist != null && playlist.isValidIndex(selected)) {
            AudioItem item = playlist.getItem(selected);
            if(item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; a missing item falls back
                // to the generic menu title.
                menu.add(Menu.FIRST + 5, selected, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check setRingtone makes
            // again.
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(Menu.FIRST, selected, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(Menu.FIRST + 1, selected, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(Menu.FIRST + 2, selected, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(Menu.FIRST + 3, selected, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position added by onTrackContextMenu; -1 marks items that
        // are not row actions.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent share;

        switch(item.getGroupId()) {
            case Menu.FIRST: {
                // Sound entries check the settings permission first; without it the settings
                // dialog comes first, and onActivityResult continues to the storage permission and
                // then to setRingtone.
                if(ringtoneAllowed) {
                    if(canWriteSettings())  {
                        checkPermissionThenSetRingtone(1, position);
                    }
                    else {
                        // Present a confirmation dialog saying we need the WRITE_SETTINGS permission
                        requestWriteSettingsPermission(1, position);
                    }
                }

                return true;
            }

            case Menu.FIRST + 1: {
                if(notificationAllowed) {
                    if(canWriteSettings())  {
                        checkPermissionThenSetRingtone(2, position);
                    }
                    else {
                        // Present a confirmation dialog saying we need the WRITE_SETTINGS permission
                        requestWriteSettingsPermission(2, position);
                    }
                }

                return true;
            }

            case Menu.FIRST + 2: {
                if(alarmAllowed) {
                    if(canWriteSettings())  {
                        checkPermissionThenSetRingtone(3, position);
                    }
                    else {
                        // Present a confirmation dialog saying we need the WRITE_SETTINGS permission
                        requestWriteSettingsPermission(3, position);
                    }
                }

                return true;
            }

            case Menu.FIRST + 3: {
                share = null;
                // Shares the described track, or the default station name when describeTrack
                // yields nothing; a missing item or playlist shows an error toast instead.
                if(shareAllowed) {
                    AudioItem selectedItem;

                    if(playlist != null) {
                        selectedItem = playlist.getItem(position);

                        if(selectedItem != null) {
                            String title = describeTrack(selectedItem);
                            if(title.length() == 0) {
                                String stationName = StationNames.getName(this, defaultArtIndex);

                                title = getString(R.string.listening_to, stationName);
                            }

                            // Create a new Intent to send a message with the selected track
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(share != null) {
                        startActivity(share);
                    }
                }

                return true;
            }

            case Menu.FIRST + 5: {
                // Track info
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }

                return true;
            }

            // Downloads the track and then plays it. The play intent carries index, player type,
            // playlist id, the manager's action prefix, the title and a PendingIntent that reloads
            // the saved playlist file. That intent is itself wrapped in a PendingIntent the cache
            // runs after the download. Each PendingIntent gets its own request code from
            // PendingIdGenerator, so neither replaces the other.
            case 11: {
                // Cache the track, then play it
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int pendingCacheIntentId = PendingIdGenerator.next();
                        Playlist playlistEdit = playlist;
                        String stringOption = selectedItem.title;

                        Intent playIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", position);

                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

                        if(playlistEdit != null) {
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", playlistEdit.id);
                        }

                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX", Radio172905_PlaylistManager.getActionPrefix());

                        if(stringOption != null && !stringOption.isEmpty()) {
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", stringOption);
                        }

                        Intent loadIntent = Radio172905_PlaylistManager.createLoadIntent(this, "Radio172905_playlist.json");
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingCacheIntentId, playIntent, 0);
                        // A bound cache service downloads directly with auto play; otherwise a
                        // DOWNLOAD intent with the same auto play data starts the service.
                        if(pendingIntent != null) {
                            if(cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            }

            case 12: {
                // Cache the track without playing it
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Download without playing, through the bound service when there is one and a
                    // DOWNLOAD intent otherwise; live streams and items that cannot be downloaded
                    // are skipped.
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(selectedItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }

                return true;
            }

            case 13: {
                // Cancel caching
                if(playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }

                return true;
            }

            case 14:
            case 15: {
                // Both groups play the selected row through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // Pauses only when the service holds this playlist and the row is its current
                // track; other rows leave the player alone.
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Pause the player
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                return true;
            }

            case 17: {
                // Same conditions as pause, but sends the stop action.
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Stop the player
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                return true;
            }

            case 18: {
                if(audioService == null || playlist == null) {
                    return true;
                }

                boolean reloadHighlight = false;
                // Resets the saved playback progress of the row to 0. When that row is the one
                // loaded in the player, the player is released first. The list is redrawn when a
                // reset happened.
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.releasePlayer();

                    if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    reloadHighlight = true;
                }
                else if(cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    reloadHighlight = true;
                }

                if(reloadHighlight) {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }

                return true;
            }

            case 19: {
                // Delete the cached file
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void applyToolbarColors(int color) {
        // -1 takes the text color of the toolbar theme; if the theme attribute is missing,
        // iconColor keeps its previous value. Any other value is used as is.
        if(color == -1) {
            // Get the configured toolbar text color attribute set in the app theme
            int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(resid != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));

                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }

        tintColor = iconColor;

        int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(resid != 0) {
            // The accent color of the themed context, with iconColor as fallback, becomes
            // tintColor.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), iconColor);
        }

        ImageView imageView;
        TextView textView;

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time texts take the same color.
        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 is ignored, but the foreground still goes to applyToolbarColors,
        // which treats -1 as "use the theme color".
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    // Track info
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);

                    if(info != null && info != TrackInfo2.empty()) {
                        String property = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // A song title from the stream is added after a blank line. For example,
                        // item "Radio X" and song "Hit" give "Radio X", two line separators, then
                        // "Hit".
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle += property + property + info.getSongTitle();
                        }

                        String formatString;

                        StringBuilder shoutcastInfo = new StringBuilder();

                        // A status of 0 shows offline, and anything else shows online. The
                        // block has five lines: status, current and unique listeners, peak,
                        // maximum, and bitrate.
                        formatString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo.append(formatString).append(property);

                        formatString = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo.append(formatString).append(property);

                        formatString = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo.append(formatString).append(property);

                        formatString = getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo.append(formatString).append(property);

                        formatString = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo.append(formatString);

                        trackInfoShoutcast = shoutcastInfo.toString();
                    }
                    else {
                        // Without usable info only the item title is shown and the stream status
                        // section is hidden by its empty string.
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A freshly shown dialog starts at the top; only a restore after recreation
                    // uses a saved scroll.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which copies the fields into the
                    // view.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void startRefreshSpinner() {
        // With the refresh item present its action view is expanded now; without it the request is
        // recorded so onCreateOptionsMenu starts the spinner later.
        boolean deferred;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        }
        else {
            deferred = true;
        }

        progressWhenReady = deferred;
    }

    private void resetProgress() {
        // Looking up the seek bar here makes progressUpdater and the position receiver update it
        // from then on.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private void stopRefreshSpinner() {
        // Collapses the spinner if the item exists and drops any deferred start.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void setRingtone(int position, int type) {
        // Needs mounted external storage, a valid row, an item that is not a live stream, and
        // telephony when setting a ringtone. Each failure shows its own toast; otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        String ringtoneName = ringtoneTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio172905.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                    setRingtoneIntent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(Radio172905.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio172905.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneName = ringtoneTypeName(type);

            Toast.makeText(Radio172905.this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int labelResource;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResource = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResource = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                labelResource = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(labelResource);
    }

    // Receives SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives results from Radio172905_PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // update is computed before playlist is replaced, so it compares the service's list
            // with the old local list. The loaded list gets repeat OFF and the saved shuffle mode,
            // goes to the service with its current track kept, is shown, and is saved again.
            if("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                Playlist.RepeatMode repeat;
                Playlist.ShuffleMode shuffle;

                boolean update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeat = Playlist.RepeatMode.OFF;
                shuffle = getPlaylistMode();

                loadedPlaylist = Radio172905_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    setupAdapter();

                    savePlaylist();

                    // When the service had no playlist or was on the old one, it is given the new
                    // list outright.
                    if(update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    // A player paused on the new list makes the time blink, as after binding.
                    if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist wasn't loaded, so expand it again
                expandPlaylist();
            }
            else if("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the manager already saved the list because of
                // SAVE_AFTER_EXPANDING and the controls are not re-synced. The spinner stops even
                // when no playlist came back.
                Playlist loadedPlaylist;
                boolean update;
                Playlist.RepeatMode repeat;
                Playlist.ShuffleMode shuffle;

                update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeat = Playlist.RepeatMode.OFF;
                shuffle = getPlaylistMode();

                loadedPlaylist = Radio172905_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    setupAdapter();

                    if(update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was just saved
            }
            else if("com.renmelin.muzicadepetrecere2018.Radio172905.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING acts, by
                // stopping the spinner that expandPlaylist started.
                String errorCode = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
                boolean error = errorCode != null;

                if(error) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
    
    // Receives AudioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String state;
            int position;
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if(!isPlaylistPlaying()) {
                return;
            }

            if("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player state and change icons accordingly
                state = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);

                // The STATE extra has to be a PlayerState name for valueOf to accept it.
                switch(AudioService.PlayerState.valueOf(state)) {
                    // While preparing, the pause button shows, the blink stops and the progress
                    // restarts from "0:00".
                    case Preparing: {
                        if(audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        syncPlayerState();

                        // Set the play/pause button states
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    }

                    // Paused shows the play button and starts the time blink; Playing and Stopped
                    // stop it again.
                    case Paused: {
                        // Set the play/pause button states
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // Stopped resets the progress and clears the title, except when it is empty or
                    // already the no_track placeholder.
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if(statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }

                        setTitleText("");
                        break;
                    }

                    default:
                        break;
                }

                // Redrawn after each state change so the row highlight follows the player.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar when one has been looked up; the time text is
                // updated either way.
                if(seekBar != null) {
                    position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0 /* default value */ );
                    
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0 /* default value */ );
                    
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text is shown as the no_track placeholder.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't overwrite the current status while stopped
                    nowPlaying = "";
                }
                
                setTitleText(nowPlaying);
            }
            else if("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action)) {
                // Error messages from the player replace the title text and are stored in
                // statusText like any other title.
                String message = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTitleText(message);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
