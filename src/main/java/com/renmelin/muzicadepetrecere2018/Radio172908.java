/*
 * Runs a radio playlist screen: it builds the playlist from bundled track arrays or gets it from
 * Radio172908_PlaylistManager, lists it in a RecyclerView, and turns button, row and menu actions
 * into start intents for a bound AudioService. onStart binds the service and registers three local
 * broadcast receivers, and onStop undoes each of these. In between, service broadcasts drive the
 * title, time label, seek bar and play/pause buttons. Manager results arrive as PLAYLIST_*
 * broadcasts, with the playlist itself passed through the manager's static current-playlist slot.
 * Ringtone and track-info requests carry their state across dialogs, permission results and
 * restarts in paired fields.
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
 * Is its own click listener for the control buttons, and receives row clicks and row context-menu
 * requests from PlaylistAdapter.
 */
public class Radio172908 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids passed to showDialog and removeDialog. The progress dialog starts the
     * info fetch in onPrepareDialog, and the info dialog shows what showTrackInfo stored.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts to no other code.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Pending ringtone action types. The same numbers are reused as runtime-permission request
     * codes, so onRequestPermissionsResult can switch on them to know which sound type to set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Context-menu group ids. onTrackContextMenu adds each entry with a group naming the action
     * and the row position as the item id, and onContextItemSelected switches on the group.
     */
    private static final int MENU_NONE = 0;
    private static final int MENU_RINGTONE_GROUPID = 1;
    private static final int MENU_NOTIFICATION_SOUND_GROUPID = 2;
    private static final int MENU_ALARM_SOUND_GROUPID = 3;
    private static final int MENU_SHARE_GROUPID = 4;
    private static final int MENU_TRACK_INFO_GROUPID = 6;
    /**
     * Player type written into audioService.playerType and the PLAYER_TYPE extra on the play, bind
     * and download-and-play paths.
     */
    private static final int PLAYER_THEN_CACHE = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the age limit when loading the saved
     * playlist.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    private static boolean DEBUG = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set when playerConnection connects and cleared in onDestroy. Nearly every method tests it
     * for null, because the activity can run unbound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection. The context-menu download and delete cases fall back to start
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track-info layout, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved on state save and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, written by showTrackInfo or by the asset-failure path and
     * carried through the saved-state bundle under the TrackInfo* keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo" so a recreated activity
     * knows a fetch was pending, and it is cleared when the result arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose info fetch returned null. isNewBadHtml compares against it
     * so that stream is not fetched again. Written from a handler post and saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the bundled track arrays need expanding by the playlist manager; onRestart and
     * onStop talk to the manager only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play request for a fresh launch that did not come from the notification. Whichever of
     * the service connection or updatePlaylistAdapter first sees both a playlist and the service
     * consumes it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * -1 means no station theme has been chosen yet. onCreate then stores
     * StationNames.getDefaultId, and the share fallbacks pass the value to StationNames.getName.
     */
    int themeResId = -1;
    /**
     * The menu's refresh item. It is null before the menu exists or when the entry was removed,
     * and while it is null showRefreshProgress defers through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when the two
     * match, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader audioCacheHandle;
    /**
     * Cached view lookups. onStop nulls seekBar and titleView so they are found again, and
     * playTrack nulls titleView so updatePlayerUi refreshes the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", reapplied in onCreate, and
     * compared with R.string.no_track by the service receiver.
     */
    private String statusText;
    /**
     * Ringtone action waiting on a permission: a PERMISSION_REQUEST_* type and a playlist
     * position, with -1 meaning none. The request paths set both and the completion paths reset
     * both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast and created on first use, so each message is set on the same
     * object.
     */
    private Toast toast = null;
    /**
     * Default text and icon colours, used until applyToolbarColors reads the toolbar theme or a
     * swatch.
     */
    private int textColor = 0xdfffffff;
    /**
     * Background colour from the toolbar swatch, applied to the controls layout.
     */
    private int swatchColor;
    private int iconColor = 0xdfffffff;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and whether selecting them does
     * anything; as initialised, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility for the blinking time label; the blink runnable flips it each tick.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Asks onCreateOptionsMenu to show refresh progress once the refresh item exists; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Created along with the activity, so it uses the main thread's looper, and runnables posted
     * to it, such as showTrackInfo's, run there.
     */
    private final Handler uihandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to play on start, from the "AutoPlayTrack" intent extra, with -1 meaning none. It
     * takes priority over shouldAutoPlay and is cleared after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding to AudioService. On connect it takes the service from the binder, refreshes the
     * player UI, works out which playlist the service should hold, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname,
                IBinder binder) {
            // The service comes from the binder's reference and may be null, which is why the
            // following steps test audioService.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so it updates the UI only if the service
            // already holds a matching playlist.
            updatePlayerUi();
            if (audioService != null) {
                // Reattaching to a paused service that is playing this playlist restarts the time
                // blink, as the Paused broadcast would.
                if (isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Check to see if we're actually the playlist that's being managed
                // by the AudioService. Or the AudioService might not have loaded
                // its playlist yet.
                Playlist otherPlaylist = null;
                otherPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // with auto-play off.
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_THEN_CACHE;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays a matching playlist, the activity adopts the
                    // service's instance and points the adapter at it, so the current index and
                    // state stay shared. A playlist that does not match is left in place.
                    if (playlist.matches(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.playerType = PLAYER_THEN_CACHE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                // Computed after the reconciliation, so a playlist that was just handed over
                // counts as the same one.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist. Example: paused on this playlist gives false, so the paused track is
                // not restarted; stopped gives true whatever the playlist.
                boolean startPlayback =
                    audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track from the launch intent takes priority over the default of
                // track 0. Both flags are cleared even when playback was not started, so auto-play
                // is tried once per launch.
                if (autoPlayTrack >= 0) {
                    if (startPlayback) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (startPlayback) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the bound flag is dropped; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it points the service at audio_cache.dat and hands
     * it the per-activity cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname,
            IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            // The switch runs before mergeAndDelete, so the merge call is made with
            // audio_cache.dat already selected.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio172908_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            // The playlist-loader handle is dropped along with the binding.
            audioCacheHandle = null;
        }
    };

    // Toggles the current time display on and off while paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick applies blinkVisible and then flips it. Starting from false, the label is
        // hidden on the first tick, shown on the second, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. With title "Song", album "A", artist "B" and year "1999",
     * the text is "Song (A, B, 1999)". Missing parts are skipped, so title "Song" with only year
     * "1999" gives "Song (1999)". If the item has a share URL, a space and the filename are
     * appended. With no title, the filename alone is used. The result is wrapped in
     * R.string.listening_to, except that it is empty when neither is present or the item is null.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * True for a non-null uri other than lastBadHtml. Example: once a stream's fetch returned
     * null, lastBadHtml equals its uri, so the next info request for it gets false and shows empty
     * info without fetching.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on storage and,
     * when the service is bound, with what is playing. doInBackground returns whether any record
     * was rewritten, and onPostExecute redraws the list rows when it was.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Radio172908 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... args) {
            // Set whenever a record is rewritten; it makes onPostExecute redraw the rows.
            boolean changes = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so each item is judged by the same values.
                boolean alwaysUseSDCard = CacheSettings.isEnabled();
                boolean cacheAllTracks = CacheSettings.isAutoDownloadEnabled();
                String filename;
                boolean isCurrentSong;
                boolean isPlayingNow;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                boolean ok;
                File cachedFile;
                // With a bound service, the pass also writes playback states for the current
                // track; without one, only the file checks run.
                if (activity.audioService != null) {
                    // False when the service holds another playlist, which sends each PLAYING or
                    // STREAMING record of ours to STOPPED below.
                    isPlayingNow = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingNow) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder, so isSameAs is given an item when another playlist is
                        // playing.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) in onStop ends the
                    // pass between items.
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            filename = item.uri;
                            isCurrentSong = item.isSameAs(currentItem);
                            // Items the cache service has no record for skip the file checks but
                            // can still get a playback state below.
                            if (activity.audioCacheService.isAvailable(filename)) {
                                cacheItem = activity.audioCacheService.getItem(filename);
                                // A cached flag survives only when the SD-card setting is on, the
                                // record names a file and that file exists. Example: with the
                                // setting off, ok is false and the flag is cleared even if the
                                // file is there.
                                if (cacheItem.cached) {
                                    ok = alwaysUseSDCard &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (ok) {
                                        cachedFile = new File(activity.audioCacheService.
                                            getFilePath(cacheItem.fileName));
                                        ok = cachedFile.exists();
                                    }
                                    if (!ok) {
                                        activity.audioCacheService.setCachedFlag(filename, false);
                                        changes = true;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    // A finished download not yet flagged is promoted to cached
                                    // when its file passes the same test, and reset to NONE
                                    // otherwise; either way the record changed.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        ok = alwaysUseSDCard &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (ok) {
                                            cachedFile = new File(activity.audioCacheService.
                                                getFilePath(cacheItem.fileName));
                                            ok = cachedFile.exists();
                                        }
                                        if (!ok) {
                                            activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setCachedFlag(filename, true);
                                        }
                                        changes = true;
                                    }
                                }
                                // state is read again from the same cacheItem object fetched
                                // above.
                                state = cacheItem.state;
                                // With auto-download on, a queued track starts downloading if it
                                // is downloadable and not a live stream.
                                if (cacheAllTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    // If we were playing this one, but it's not the
                                    // track that's playing
                                    if (!isPlayingNow || !isCurrentSong) {
                                        // A PLAYING or STREAMING record for a track that is not
                                        // the one now playing from this playlist is marked
                                        // STOPPED.
                                        activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. changes is set even when the state was
                            // already right, so the rows are redrawn on each run during playback.
                            if (isPlayingNow && isCurrentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename,
                                        CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service so no need to check current item.
                    int count = activity.playlist.size();
                    // Same file checks as above, written with continue. A record that passes is
                    // left alone, and any other record that reaches the end counts as a change.
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            filename = item.uri;
                            if (activity.audioCacheService.isAvailable(filename)) {
                                cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    ok = alwaysUseSDCard &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (ok) {
                                        cachedFile = new File(activity.audioCacheService.
                                            getFilePath(cacheItem.fileName));
                                        ok = cachedFile.exists();
                                    }
                                    if (ok) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(filename, false);
                                } else {
                                    state = cacheItem.state;
                                    if (state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    ok = alwaysUseSDCard &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (ok) {
                                        cachedFile = new File(activity.audioCacheService.
                                            getFilePath(cacheItem.fileName));
                                        ok = cachedFile.exists();
                                    }
                                    if (!ok) {
                                        activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setCachedFlag(filename, true);
                                    }
                                }
                                // Reached after either branch rewrote a record; the passing cases
                                // left through continue.
                                changes = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the task is a raw AsyncTask working with Object.
            return new Boolean(changes);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateUI = (Boolean)result;
            // A cancelled run, or one with no changes, leaves the list alone.
            if (!isCancelled() && updateUI.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Asks the playlist manager to load the saved playlist.
    private void loadPlaylist(long maxAgeMs) {
        // Sends LOAD for the saved JSON playlist with maxAgeMs as the age limit. onCreate passes
        // one day, or 0 when track info is showing or pending, and onRestart passes one day. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.action.LOAD",
            null, this, Radio172908_PlaylistManager.class);
        loadIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
            "Radio172908_playlist.json");
        loadIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMs);
        startService(loadIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type that the base class reports for analytics.
        return getString(R.string.Radio172908_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Receives an info-fetch result, from a TrackInfoTask listener or directly from
     * onPrepareDialog, and shows it in the track-info dialog. The task and pending item are
     * cleared first, so a state save after this point no longer records a pending fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        metadataTask = null;
        pendingItem = null;
        if (uihandler != null) {
            // The dialog work is posted to uihandler, so it runs on the main thread that owns the
            // dialogs.
            uihandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String properties = "";
                    // null and the shared TrackInfo2.empty() instance both give a title-only
                    // dialog; only a real result adds the song title and server properties.
                    if (result != null && result != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackTitle = item.title;
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator +
                                result.getSongTitle();
                        }
                        // Five lines joined by the line separator: online or offline according to
                        // status != 0, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        properties = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + lineSeparator + getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners) + lineSeparator + getString(
                                R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = properties;
                    // Artist, album and year are blanked, so those dialog sections are hidden and
                    // only the title, server properties and description show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog goes through onCreateDialog once per id and through
                    // onPrepareDialog on every show, where the fields set above are copied in.
                    showDialog(DIALOG_TRACK_INFO);
                    // Only a null result marks the stream as bad; an empty result leaves
                    // lastBadHtml unchanged.
                    if (result == null) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // These are used to handle runtime permissions.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener
        clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share clickListener, which tells them apart by its which argument;
        // cancelListener covers back presses and taps outside the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Stores the action, then runs it at once if storage permission is held. Otherwise it shows a
     * rationale dialog first when Android asks for one, or requests the permission directly with
     * the type as request code, and onRequestPermissionsResult finishes the job.
     */
    private void requestPermissionThenSet(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED) {
            // Maps the type to its RingtoneManager constant; an unknown type does nothing here but
            // is still cleared below.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action ran synchronously, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // pendingPermissionType equals type here, so the request code
                                    // again names the sound type.
                                    ActivityCompat.requestPermissions(Radio172908.this,
                                        new String[]{permission}, pendingPermissionType);
                                    break;

                                default:
                                    // Any button other than OK drops the pending action.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the permission is requested directly.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        }
    }

    /**
     * Before Android M there is no runtime check for WRITE_SETTINGS, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Ringtones need telephony. A null TelephonyManager is treated as telephony present; otherwise
     * any phone type other than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tele = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        if (tele == null) {
            result = true;
        } else {
            result = tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Request codes 1 to 3 match the PERMISSION_REQUEST_* types. An empty grantResults
     * array counts as denied. The pending action is cleared afterwards on every path, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // The track comes from pendingPermissionTrack, which was stored when the request
                // was made.
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. If the
     * setting is granted, onActivityResult resumes with the stored type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri makes the settings screen open for this app rather
                            // than showing a list of apps.
                            intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        default:
                            // Any button other than OK drops the pending action.
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    // This handles broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // This handles broadcasts from the service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist is false while unbound, so all broadcasts are ignored until the
            // service connects and holds a matching playlist.
            if (!isPlayingPlaylist()) {
                // Ignore broadcasts about another playlist.
                return;
            }
            if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlayerState name; Enum.valueOf throws on null or on an
                // unknown name.
                String statevalue = intent.getStringExtra(
                    "com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(statevalue)) {
                    // A new track is loading: the title is taken from the service, pause is shown,
                    // the blink stops with the time visible, and progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up only here, so it is cached only after a
                        // Stopped broadcast. Until then, POSITION_CHANGED and progressUpdater
                        // write to the time label alone.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared unless it is null or already shows the no-track
                        // text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerUi restarts the once-a-second progress updates and may set
                        // the title.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn on every state change, so their per-track indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is absent, and it is shown
                // through TimeFormatter whether or not the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                        "com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or absent text becomes the no-track string. A non-empty text is blanked
                // when the service is stopped and the current title is something other than the
                // no-track string.
                String trackName = intent.getStringExtra(
                    "com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");
                if (trackName != null && trackName.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                trackName = "";
                            }
                        }
                    }
                } else {
                    trackName = getString(R.string.no_track);
                }
                setTrackTitle(trackName);
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore this, not used for audio
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a null message is ignored.
                String error = intent.getStringExtra(
                    "com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // This handles broadcasts from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // This handles broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, because it compares against the old
                // playlist. It is true when the bound service has no playlist or one that matches
                // the playlist shown until now.
                boolean sameAsAudioService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Loaded playlists get repeat OFF and the saved or current shuffle mode, replacing
                // whatever modes they were stored with.
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // The manager passes the loaded playlist through its static slot, not through the
                // broadcast; a null slot leaves everything as it was.
                Playlist otherPlaylist = Radio172908_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncWithService copies the service's current index and state
                    // into the new playlist before the adapter and the saved copy see it.
                    syncWithService(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();
                    // When the service was on the old playlist, it is switched to the loaded one.
                    if (sameAsAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_THEN_CACHE;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        // A paused service on this playlist restarts the blink, as on connect.
                        if (isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so one is built from the bundled arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except nothing is saved here, since the EXPAND intent
                // carried SAVE_AFTER_EXPANDING. Refresh progress is hidden even when no playlist
                // came back.
                boolean sameAsAudioService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist otherPlaylist = Radio172908_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    updatePlaylistAdapter();
                    if (sameAsAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_THEN_CACHE;
                    }
                }
                hideRefreshProgress();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String msg = intent.getStringExtra(
                    "com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    // The STATUS extra must name a PlaylistStatus. Only ERROR_EXPANDING changes
                    // the UI, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the current track of a newly loaded playlist in step with the
    // playlist the audio service is playing, then hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist
        // other than the one shown now, the new playlist is handed over only if it matches, and
        // its current index then follows the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When servicePlaylist.isSame(playlist) is true, the index copy is skipped and
                // only the player state is taken.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service on a playlist that does not match keeps it; the new playlist
                        // is not handed over.
                        return;
                    }
                    // The service's own index is used unless it is -1 or points at an item other
                    // than the service's current item. In that case the current item is looked up
                    // in the new playlist, first as an item and then by uri. Example: service
                    // index 3 while its current item sits at 5 in the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the rows show
                // the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then gets the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_THEN_CACHE;
        }
    }

    private void updatePlaylistAdapter() {
        // There is nothing to fill before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls swap the playlist into the existing
        // adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio172908);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Get the last used list scroll position
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Restores the scroll row saved by savePlaybackState in this activity's own
            // preferences, or 0 when none was saved.
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rule as the service connection, so whichever of the two runs first with
        // both a playlist and a service present starts playback once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean startPlayback =
                    audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (startPlayback) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean startPlayback =
                    audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (startPlayback) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Preferences file shared by name, unlike getPreferences, which is tied to this activity; it
     * holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private void expandPlaylist() {
        // The manager is started with the application context; its results come back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio172908_PlaylistManager.class);
        // No tracks are added here. The built playlist carries only name, source, modes and id,
        // and the resource ids of the track arrays travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio172908/radio_playlist_616155_389039_172908";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        // The class name serves as the playlist id, as in onCreate's non-expandable branch.
        expander.id = getClass().getName();
        // Stash the playlist so the service can get to it
        Radio172908_PlaylistManager.setCurrentPlaylist(expander.build());
        // Then tell the PlaylistManager to expand the copy it has.
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio172908_track_files);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio172908_track_titles);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio172908_track_descriptions);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio172908_track_types);
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
            "Radio172908_playlist.json");
        // The manager saves to the JSON file after expanding, which is why the EXPANDED handler
        // does not save.
        expandIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);
        // Refresh progress stays up until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop hides it.
        showRefreshProgress();
    }

    // Loaded playlists always start with repeat off.
    private Playlist.RepeatMode getRepeatModeForLoad() {
        return Playlist.RepeatMode.OFF;
    }

    // Shuffle mode applied to new and loaded playlists.
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        // Order of precedence: the saved PLAYLIST_MODE, then the current playlist's mode, then the
        // service's, then SEQUENTIAL. A saved name must be a ShuffleMode constant or valueOf
        // throws.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void savePlaybackState() {
        // Saves only when the list layout exists; the player state and current index are added
        // when there is a playlist.
        if (layoutManager != null) {
            // This is the first fully visible row; when no row is fully visible the call gives -1,
            // which is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // Remember what region the list is scrolled to
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            // The local and service playlists may be the same object; both are set so they agree
            // either way.
            playlist.shuffleMode = mode;
        }
        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only the shuffle indicator shows a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            // The service is told through setRepeatMode, while the local playlist field is set
            // directly; the choice is stored as REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only with a bound service whose playlist matches this one. It gates the service
        // broadcasts, prev/next forwarding and the pause button.
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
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
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view id picks the action.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts the play action at the playlist's
            // current index, or 0 when there is no playlist. Nothing happens while unbound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_THEN_CACHE;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int playlistIndex = 0;
                if (playlist != null) {
                    playlistIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", PLAYER_THEN_CACHE);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go through it. Otherwise only
            // the local cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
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
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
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
            Playlist.ShuffleMode mode;
            mode = getPlaylistShuffleMode();
            // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
            // switches to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode and display name in a toast
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or a null repeat
            // mode the cycle starts from OFF.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private void startSetRingtone(int position, int type) {
        // Preconditions are checked in order, each failing with its own toast: external storage
        // mounted, a playlist, an item at the position, not a live stream, and for TYPE_RINGTONE a
        // device with telephony. Notification and alarm sounds skip the telephony check.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a ringtone.
                        String mediaTypeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, mediaTypeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type, and reports back with RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra(
                                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            setRingtoneIntent.putExtra(
                                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(setRingtoneIntent);
                        } else {
                            // Tell the user they can't set the ringtone on a device
                            // without telephony.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaTypeName =
                getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, mediaTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout; the radio controls are inflated into its stub in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    private String getRingtoneTypeName(int type) {
        int resid;
        // Only the three RingtoneManager types are valid; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast receivers are registered through this manager in onStart and
        // unregistered through it in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio172908_activity_title);
        // Set a controls xml file for the activity to use.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own
            // layout instead of taking the stub's.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            // If inflation gives no view, the stub is hidden.
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Hook up the main controls
        if (playButton == null) {
            // Buttons are looked up only when not already cached, and each one found sends its
            // clicks to onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; it is used without a null check here and in later
        // methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // This local also becomes true when a track-info fetch was pending,
        // so a restore reopens the progress path.
        boolean restoringTrackInfo = false;
        if (themeResId == -1) {
            themeResId = StationNames.getDefaultId(this);
        }
        // The keys read here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.
                getString("LastBad7Html");
            // A saved pending item marks a fetch that was in flight when the state was saved.
            pendingItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.
                getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.
                getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.
                getString("TrackInfoArtist");
            trackYear = savedInstanceState.
                getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.
                getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.
                getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.
                getString("StatusText");
            // Restores the title before the service reconnects and sends its own.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read again on every create, including recreation, from the intent that started the
            // activity.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play to track 0 happens only on a fresh launch, not after recreation and not when
        // launched from the notification.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, its broadcast will deliver the playlist, so no second
        // request is made.
        if (!Radio172908_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio172908_track_types,
                R.array.Radio172908_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day normally and 0 when the track-info dialog is showing or
                // a fetch is pending. Example: rotating with the dialog open restores
                // ShowingTrackInfo as true, so 0L is passed.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? MILLISECS_PER_DAY : 0L);
            } else {
                // Build the playlist from the bundled track arrays.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // In the non-expandable case the playlist is built here from the four bundled
                // arrays, with the same name, source, modes and id that expandPlaylist uses, and
                // shown at once.
                playlistExpander.name = "Radio172908/radio_playlist_616155_389039_172908";
                Playlist.PlaylistExpander withTracks = playlistExpander.addTracks(this,
                        R.array.Radio172908_track_files, R.array.Radio172908_track_titles,
                        R.array.Radio172908_track_descriptions,
                        R.array.Radio172908_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                updatePlaylistAdapter();
            }
        } else {
            // During a running load, the flags are recomputed only on a fresh start; after
            // recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio172908_track_types,
                    R.array.Radio172908_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in flight shows refresh progress, deferred until the menu exists.
            if (Radio172908_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors read the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int textColor) {
        // -1 means take the text colour from the toolbar theme, so a swatch text colour of -1
        // (0xFFFFFFFF as an ARGB int) also takes the theme route.
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor
                    = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.textColor = textColor;
        }
        // Icons start with the text colour and switch to the theme accent when a toolbar theme
        // exists.
        this.iconColor = this.textColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor
                = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
                    this.textColor);
        }
        // Play, pause and stop are tinted with textColor using SRC_IN, and the title and time
        // label get it as their text colour.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.textColor,
                PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.textColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView)findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(this.textColor);
        }
        tview = (TextView)findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(this.textColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.textColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgcolor, int textcolor) {
        // bgcolor -1 means no swatch and leaves the controls background as it is; the text colour
        // goes to applyToolbarColors either way.
        if (bgcolor != -1) {
            swatchColor = bgcolor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textcolor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is read again on each start, so preference changes made elsewhere apply.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is in flight or already done. The START intent carrying
        // PLAYER_THEN_CACHE doubles as the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service.
            Intent startIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", PLAYER_THEN_CACHE);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already present, matching onStop, which
        // unregisters it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.muzicadepetrecere2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver, filter);
            }
        }
        // This changes nothing until the service is bound and holds this playlist.
        updatePlayerUi();
    }

    private void updatePlayerUi() {
        // Runs only when the bound service plays this playlist.
        if (audioService != null && isPlayingPlaylist()) {
            boolean playing = audioService.isActive();
            if (playing) {
                // The title is taken from the service only when titleView is not cached, which is
                // after onStop or playTrack nulled it.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the once-a-second updater, which reschedules itself while playing.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // isPlaying, not isActive, picks the button, so an active but paused service shows
            // play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll, player state and current index each time the activity pauses.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from stopped, an expandable playlist is refreshed according to the manager's
        // status. EXPANDED expands again from the arrays, SAVED reloads the file with the one-day
        // limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio172908_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio172908_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is included so that a bind still in flight is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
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
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // Update the refresh action
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);
        // The pending item is saved only while a fetch is in flight; onCreate treats its presence
        // as a pending fetch.
        if (pendingItem != null) {
            inState.putParcelable("GettingTrackInfo", pendingItem);
        }
        inState.putString("LastBad7Html", lastBadHtml);
        inState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll is read only when the dialog is showing and its scroll view exists;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    inState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        inState.putString("TrackInfoTitle", trackTitle);
        inState.putString("TrackInfoAlbum", trackAlbum);
        inState.putString("TrackInfoArtist", trackArtist);
        inState.putString("TrackInfoYear", trackYear);
        inState.putString("TrackInfoShoutcast", trackShoutcast);
        inState.putString("TrackInfoDescription", trackDescription);
        inState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        inState.putBoolean("NeedRefreshAction", needRefreshAction);
        inState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        inState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the pending item and the service reference before
        // the base class is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled. The result code is ignored and
        // canWriteSettings is checked again: if granted, the stored action goes on to the
        // storage-permission step, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestPermissionThenSet(pendingPermissionType,
                        pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is pinned to the toolbar with the share icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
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
        // The refresh entry is kept only when needRefreshAction is set, and any progress requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes building the menu.
        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false passes the item on to the base class; the shuffle entries do that after
        // acting.
        boolean handled = true;
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Refresh saves the scroll position and expands the playlist from the arrays again.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.goto_current_track) {
            // Not supported for this activity
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            String sharePlayback = "";
            // While the service is active, the share text is its now-playing text in
            // R.string.listening_to, plus a space and the uri for a remote current item. Otherwise
            // it is describeItem of the playlist's current item, and if still empty, the station
            // name. Example: now-playing "Song" on a remote item gives the formatted "Song", a
            // space, then the item's uri.
            if (audioService != null &&
                audioService.isActive()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {
                    sharePlayback = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (sharePlayback.length() > 0) {
                        sharePlayback += " ";
                    }
                    sharePlayback += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                sharePlayback = describeItem(currentItem);
            }
            if (sharePlayback.length() == 0) {
                sharePlayback = getString(R.string.listening_to, StationNames.getName(this, themeResId));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharePlayback);
            startActivity(sendIntent);
        } else {
            handled = false;
        }
        // Returns false only when neither this method nor the base class handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    private void savePlaylist() {
        // The playlist is put in the manager's static slot before SAVE is sent, since the SAVE
        // intent carries only the file name.
        Intent saveIntent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172908.PlaylistManager.action.SAVE",
                null, this, Radio172908_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME",
                "Radio172908_playlist.json");
        Radio172908_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshProgress() {
        boolean startOnReady = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            startOnReady = true;
        }
        startProgressWhenReady = startOnReady;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears any deferred request as well, so a later menu creation shows no progress.
        startProgressWhenReady = false;
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position; each entry's item id is the position and
        // its group is the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs an item; without one, the header falls back to the generic
                // title.
                menu.add(MENU_TRACK_INFO_GROUPID, position, MENU_NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry also requires telephony, the same rule that startSetRingtone
                // enforces.
                if (hasTelephony()) {
                    menu.add(MENU_RINGTONE_GROUPID, position, MENU_NONE,
                        R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND_GROUPID, position, MENU_NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND_GROUPID, position, MENU_NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(MENU_SHARE_GROUPID, position, MENU_NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int index = aItem.getItemId();
        // Items without a position id go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(aItem);
        }
        switch (aItem.getGroupId()) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog starts the
            // fetch for pendingItem.
            case MENU_TRACK_INFO_GROUPID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        boolean isStream = item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case MENU_RINGTONE_GROUPID:
                if (ringtoneEnabled) {
                    // Each sound action needs WRITE_SETTINGS first and storage permission second.
                    // Without WRITE_SETTINGS, the system settings screen is shown and
                    // onActivityResult continues from there.
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;

            case MENU_NOTIFICATION_SOUND_GROUPID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case MENU_ALARM_SOUND_GROUPID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;

            case MENU_SHARE_GROUPID:
                // The share text comes from describeItem, falling back to the station name when
                // the item gives nothing.
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String sharePlayback = describeItem(item);
                            if (sharePlayback.length() == 0) {
                                sharePlayback = getString(R.string.listening_to,
                                    StationNames.getName(this, themeResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sharePlayback);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download then play. A play intent with this track, the playlist id, the manager
            // prefix, the title and a pending reload of the saved playlist is wrapped in a
            // PendingIntent and given to the cache as the download's autoplay intent.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Separate request codes from PendingIdGenerator keep the play and load
                        // PendingIntents distinct.
                        int requestCode = PendingIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE",
                            PLAYER_THEN_CACHE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio172908_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio172908_PlaylistManager.createLoadIntent(this,
                            "Radio172908_playlist.json");
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows an error toast instead; both outcomes count
                        // as handled.
                        if (service != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD start
                            // intent carries the uri and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI",
                                    item.uri);
                                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT",
                                    service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download only, never for live streams. It goes through the bound cache
                        // service if present, otherwise through a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                            "com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI",
                            item.uri);
                        downloadIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY",
                            false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Plays with no checks beyond those inside playTrack.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Pause acts only on the track the service is on in this playlist, and turns
                    // auto-play off first.
                    audioService.playerType = PLAYER_THEN_CACHE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Stop follows the same rule as pause.
                    audioService.playerType = PLAYER_THEN_CACHE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Remove the track from the cache, stopping it first if it's playing
                if (audioService != null && playlist != null) {
                    // Resets the cache progress for the track to 0, releasing the player first if
                    // it is the track playing. The rows are redrawn when anything was reset.
                    boolean removed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_THEN_CACHE;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // The file is deleted through the bound cache service, or through a DELETE
                        // start intent when unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                            "com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI",
                            item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(aItem);
        }
        // Cases that break out count as handled, even when they did nothing.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            // The playlist's current index is set even without a service, so a later Play starts
            // here.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter; without an adapter nothing is played.
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_THEN_CACHE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", position);
            startService(intent);
            // Force the title view to be re-found
            titleView = null;
            // If the connection is gone, the play intent doubles as the bind intent and the
            // connection callback refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
            public void run() {
                // Reschedules itself every second only while the service is playing, so a pause or
                // stop ends the loop. A position of -1 puts -1 on the seek bar and shows 0:00.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Without a seek bar, the updater is posted on the time label, which
                            // setCurrentTime has just looked up.
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    private void setCurrentTime(String tstring) {
        // Looks the label up lazily and does nothing if the layout has none.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(tstring);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when there is no view, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and reused for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing, with the service bound and holding this playlist; in
        // every other case play shows. Exactly one of the two is visible.
        boolean showPause = playing && audioService != null && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Managed dialogs: each is created once per id and reused until removeDialog, after which the
     * next showDialog creates a new one. onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress =
                    new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one; with no task running, nothing is removed.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                };
                progress.setOnCancelListener(listener);
                dialog = progress;
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater =
                    LayoutInflater.from(this);
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // Both OK and cancel clear showingTrackInfo, so a later save no longer
                           // records the dialog as open.
                           showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                       @Override
                       public void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                       }

                    });
                dialog = builder.create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each show of a managed dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of the five sections shows its heading, underline and text when its string
                // is non-empty, and hides all three otherwise. The title falls back to
                // R.string.track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.
                            title_text);
                        if (titleText != null) {
                            String text;
                            if (trackTitle != null && trackTitle.length() > 0) {
                                text = trackTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(text);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View underline = trackInfoView.findViewById(R.id.artist_line);
                        TextView field = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackArtist);
                                field.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        underline = trackInfoView.findViewById(R.id.album_line);
                        field = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackAlbum);
                                field.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        underline = trackInfoView.findViewById(R.id.year_line);
                        field = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackYear);
                                field.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        underline = trackInfoView.findViewById(R.id.shoutcast_line);
                        field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackShoutcast);
                                field.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        underline = trackInfoView.findViewById(R.id.description_line);
                        field = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackDescription);
                                field.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position once laid out.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.
                                    scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog is laid
                                    // out; it is restored only when there is a description.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                // The fetch starts when the progress dialog is prepared, for whatever pendingItem
                // holds.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // A live stream is fetched with StreamInfoTask unless its uri was the last
                        // to fail; in that case empty info is shown right away.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                public void onTrackInfo(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // Assets are opened from the playlist folder when one is set. Example:
                        // folder "music" and uri "a.mp3" give "music/a.mp3". The descriptor goes
                        // to AssetInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String location = item.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    location = dir + "/" + location;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(
                                        location);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // An asset that cannot be opened shows the info dialog with the
                                // title alone, posted to run after the current dialog call.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uihandler != null) {
                                    uihandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showingTrackInfo = true;
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = "";
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items get StreamMetadataTask with their uri.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed by a post, which runs
                    // after the current show returns.
                    if (uihandler != null) {
                        uihandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }

        }
    }

}
