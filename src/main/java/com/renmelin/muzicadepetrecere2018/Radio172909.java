/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService.
 * Commands go out as intents, and the service's state, position and title broadcasts drive the
 * buttons, time and title. The playlist is either built directly from four resource arrays or,
 * when expandable, loaded, expanded and saved by Radio172909_PlaylistManager, whose broadcasts
 * replace `playlist` and sync it into the service. A track's context menu fetches metadata in
 * background tasks for a dialog, shares a description, or sets a system sound after a permission
 * chain. onStart binds and registers receivers; onStop reverses both.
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
 * Acts as its own click listener for the player buttons, and as item-click and context-menu
 * listener for PlaylistAdapter. refreshAdapter passes this activity to the adapter in all three
 * roles.
 */
public class Radio172909 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for managed dialogs shown with showDialog. onCreateDialog builds each dialog, and
     * onPrepareDialog fills the info view or starts the metadata fetch every time it is shown.
     * These ids are separate from the context menu group ids, so the shared value 2 does not
     * clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_METADATA_PROGRESS = 3;

    // Context menu groups; groups 1 to 3 double as permission request codes.
    private static final int RINGTONE_CONTEXT = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT = 2;
    private static final int ALARM_SOUND_CONTEXT = 3;
    private static final int SHARE_CONTEXT = 4;
    private static final int TRACK_INFO_CONTEXT = 6;
    /**
     * Groups from 11 up select playback and cache actions in onContextItemSelected, where
     * PLAY_CONTEXT and PLAY_SELECTION_CONTEXT share one branch.
     */
    private static final int PLAY_NOW_CONTEXT = 11;
    private static final int DOWNLOAD_CONTEXT = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT = 13;
    private static final int PLAY_CONTEXT = 14;
    private static final int PLAY_SELECTION_CONTEXT = 15;
    private static final int PAUSE_ITEM_CONTEXT = 16;
    private static final int STOP_ITEM_CONTEXT = 17;
    private static final int RESET_ITEM_CONTEXT = 18;
    private static final int DELETE_FILE_CONTEXT = 19;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each key must stay
     * identical in both places, because a mismatch silently yields null, false or 0 on restore.
     * STATE_BAD_HTML holds lastBadHtml, and STATE_GETTING_TRACK_INFO holds the parcelable
     * pendingItem.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_NOW_PLAYING = "StatusText";
    private static final String STATE_PROGRESS_ACTION_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shared by all instances; isParentReachable asks it about reachability for the theme name
     * "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it can still hold
     * the last service after onStop unbinds. Callers guard it with null checks rather than with
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBindRequested is true from any bindService call until onStop. onStart checks both, so
     * only one bind is issued per start. onStop unbinds when either is set, which also releases a
     * bind still waiting for its connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Filled only by cacheConnection. While it is null, the download, play-now and delete menu
     * actions fall back to starting AudioCacheService with intents, and cancel and reset skip
     * their cache step.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaylistLoader audioCacheHandle;
    /**
     * Background pass that reconciles cache entries with files and playback state; onStop cancels
     * it with interruption and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    /**
     * The playlist this screen shows. onCreate builds it from resource arrays, each
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it, and onServiceConnected swaps in
     * the service's own instance when the two match. As a result the activity and the service can
     * share one object.
     */
    private Playlist playlist;
    /**
     * Station slot used for the share text fallback; it stays -1 until onCreate asks StationNames
     * for the default id.
     */
    int stationIndex = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshNeeded keeps the refresh menu entry, and playlistExpandable selects the manager-based
     * load, save and restart path; both survive recreation through the saved state.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. It is consumed,
     * together with autoPlayTrack, by whichever of refreshAdapter or onServiceConnected first runs
     * with both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Gate both the entries added in onTrackContextMenu and the matching branches of
     * onContextItemSelected, so an entry and its action are switched together.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it from the menu.
     */
    private boolean shareMenuEnabled = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1 when absent. It takes priority over
     * autoPlayPending, which would start track 0.
     */
    private int autoPlayTrack = -1;
    /**
     * Carry a sound request across the permission dialogs, the system settings screen and the
     * permission result. pendingRequestCode holds the context group (1 to 3) and pendingTrackIndex
     * holds the track. -1 in either means no request, and the chain's exit points reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private TextView currentTimeView;
    /**
     * Last title passed to setTrackTitle, kept even while the title view is missing so
     * onSaveInstanceState can store it. AudioServiceReceiver compares it with the no_track string
     * to decide whether to clear the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Toggled by the blinker Runnable. It starts false, so the first run hides the time text and
     * the next one shows it again.
     */
    private boolean blinkOn = false;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast; each message resets its text and shows it again.
     */
    private Toast toast = null;

    /**
     * swatchColor holds the last value other than -1 from onToolbarSwatchReady; applyToolbarTheme
     * recomputes iconColor and accentColor.
     */
    private int swatchColor;
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * The refresh entry whose action view is expanded while the playlist is being expanded. It is
     * null when the menu is not yet created or has no refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * True when startRefreshAnimation ran before the menu existed. onCreateOptionsMenu then starts
     * the animation, and the flag is saved across recreation.
     */
    private boolean progressPending;

    private static boolean enabled = true;

    private int lastRotation = -1;

    /**
     * Created during construction on the main thread, so Runnables posted to it from task
     * callbacks run on the UI thread, where dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset of the track info dialog. setTrackInfo sets them, and they are saved
     * and restored across recreation so the dialog can be filled again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose metadata is being fetched and infoTask is the running fetch;
     * both are cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose fetch returned null info. Through isNewHtml, the next info
     * request for that uri shows empty info at once instead of fetching again. It is written
     * inside the Runnable posted by showTrackInfo.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel listeners clear
     * it. When restored as true, onCreate keeps the playlist load's maxAge at 0.
     */
    boolean showingTrackInfo;

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, then appends the uri
     * for web items. For example, title "Song", no artist, album "Hits", year "1999" gives "Song
     * (Hits, 1999)". With no title, the uri alone is used. The result passes through
     * R.string.listening_to, except that an empty description gives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesised part lists whichever of artist, album and year are present,
                // comma-separated and in that order. For example, only artist "Ann" and year
                // "2001" give "Song (Ann, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // Remote items get their uri after a single space, so a bare title "Song" becomes
                // "Song", a space, then the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackDescription = title;
            } else {
                // Without a title the uri alone is used, whether or not the item is remote; a null
                // or empty uri leaves the description empty.
                String location = item.uri;
                if (location != null) {
                    if (location.length() > 0) {
                        trackDescription = item.uri;
                    }
                }
            }
        }

        return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeName(int soundType) {
        int typeNameId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeNameId);
    }

    /**
     * Assumes telephony when the TelephonyManager service is unavailable. Only a reported phone
     * type of PHONE_TYPE_NONE gives false, which hides the ringtone entry and makes
     * setTrackAsSound refuse a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Null or empty messages are ignored; the Toast is created on first use and reused afterwards.
     */
    private void showToast(String messageText) {
        if ((messageText != null) && (messageText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Devices below Build.VERSION_CODES.M have no runtime grant for writing system settings, so
     * they count as allowed. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing with back or an outside touch goes to the cancel listener instead, so callers
     * must reset their state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the sound chain. The pending fields are set first, because the dialog and the
     * permission result arrive later and read them. If WRITE_EXTERNAL_STORAGE is already granted,
     * the sound is applied at once and the pending fields are cleared. Otherwise the request goes
     * out with the context group as request code, preceded by an explanation dialog when the
     * platform asks for a rationale.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // Passes pendingRequestCode, so onRequestPermissionsResult
                                    // receives the context group as its request code.
                                    ActivityCompat.requestPermissions(Radio172909.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than the three sound groups apply nothing here but still clear the
            // pending request.
            switch (requestCode) {
                case RINGTONE_CONTEXT:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_CONTEXT:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_CONTEXT:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the sound chain when writing system settings is not yet allowed. After
     * confirmation it opens the system page that manages this app's write-settings access. On
     * return, onActivityResult picks up request code 50 and continues with the storage step.
     * Declining or cancelling the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renmelin.muzicadepetrecere2018"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and telephony when a ringtone is wanted. Each failure shows a long toast describing the
     * problem. On success, SetRingtoneService receives the item, the playlist folder and the sound
     * type as extras.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then consumes
     * the pending auto-play request under the same conditions as onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172909));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first fully visible row that savePlaybackState stored under listIndex,
            // or row 0 when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // For example, a fresh launch carrying AutoPlayTrack 3 while the service is
                // stopped plays track 3; without the extra it plays track 0.
                if (autoPlayTrack >= 0) {
                    boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()||(audioService.isPaused()&&!isOurPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()||(audioService.isPaused()&&!isOurPlaylist)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Finds the time view on first use and caches it; when the layout has no such view the text is
     * dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Runnable given to BlinkController, whose start and stop are called for the paused state.
     * Each run flips the time view between visible and invisible, and nothing is toggled while
     * that view has not been looked up yet.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Records statusText before touching the view, so the text is kept for saved state even when
     * the title view is missing. playTrack and onStop clear the view reference, and it is looked
     * up again here.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service is on this playlist;
     * every other case shows play. For example, isPlaying true while the service plays another
     * screen's playlist still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean ourPlaylist = false;
        if (isPlaying) {
            ourPlaylist = isPlayingOurPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (ourPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (ourPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // A navigation color of -1 means the color comes from the toolbar theme.
    private void applyToolbarTheme(int navigationColor) {
        if (navigationColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = navigationColor;
        }

        // The accent starts as the icon color and is replaced by the toolbar theme's accent when
        // that attribute resolves.
        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colors with iconColor, so the play,
        // pause and stop controls follow the toolbar or swatch color.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks Radio172909_PlaylistManager to load the saved JSON playlist, passing maxAge through.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.action.LOAD",
                null, this, Radio172909_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172909_playlist.json");
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The intent carries only the action and the file name, so the playlist itself goes through
     * the manager's static current playlist before the service starts. onStop saves this way, and
     * so does each PLAYLIST_LOADED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.action.SAVE",
                null, this, Radio172909_PlaylistManager.class);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172909_playlist.json");
        Radio172909_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing unless the service's playlist matches this one. A null title view means the
     * title must be fetched from the service, since playTrack and onStop clear it. The time shows
     * the position, or 0:00 when the position is -1 or the service is inactive.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingOurPlaylist()) {
            boolean showProgress = false;

            if (audioService.isActive()) {
                showProgress = true;
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int seekPos = audioService.getPosition();
                String progressText = "0:00";
                if (seekPos != -1) {
                    progressText = TimeFormatter.format(seekPos);
                }

                setTimeText(progressText);

                // The first progress update is scheduled one second ahead on the time view;
                // progressUpdater then keeps reposting itself while playback lasts.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

            if (!showProgress) {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Called from a fetch task's listener or from the failure path in onPrepareDialog. The fields
     * are cleared at once, so saved state no longer records an open fetch. The dialog work is
     * posted to uiHandler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_METADATA_PROGRESS);

                    setTrackInfo(item, info);

                    // A newly shown info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A null result marks this uri, so isNewHtml skips fetching it again for a
                    // live stream. The sentinel from TrackInfo2.empty() does not mark it.
                    if (info == null) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the fetched info. With real info, the title gains
     * the song title after two line separators: item "Station" and song "Tune" give "Station", a
     * blank line, then "Tune". The stream text lists status, current and unique listeners, peak,
     * max and bitrate, one per line. Artist, album and year are always emptied, so onPrepareDialog
     * hides their rows.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String trackInfoShoutCast;
        // The sentinel is compared by reference, so only the instance returned by
        // TrackInfo2.empty() counts as empty.
        if ((info != null) && (info != TrackInfo2.empty())) {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online.
            String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListenersText = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitRateText = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutCast = statusText + newline;
            trackInfoShoutCast += currentListenersText + newline;
            trackInfoShoutCast += peakListenersText + newline;
            trackInfoShoutCast += maxListenersText + newline;
            trackInfoShoutCast += bitRateText;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutCast = "";
        }

        trackInfoShoutcast = trackInfoShoutCast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Gives true for any non-null uri other than the one recorded in lastBadHtml. A null uri gives
     * false, so that live item shows empty info at once.
     */
    private boolean isNewHtml(String resourceName) {
        return (resourceName != null) && (!resourceName.equals(lastBadHtml));
    }

    /**
     * On connection it refreshes the UI, starts blinking for a service paused on this playlist,
     * and reconciles the two playlists before consuming auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlayingOurPlaylist()) {
                AudioService.PlayerState playerState = audioService.getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service already holding a non-empty playlist that matches ours keeps it. The
                // activity adopts the service's instance and hands it to the adapter, so both see
                // the same current index and state. A service with no playlist, or an empty one,
                // receives ours; a non-matching one is left untouched.
                if ((oldPlaylist != null) && (oldPlaylist.size() != 0)) {
                    boolean isOurPlaylist = playlist.matches(oldPlaylist);
                    if (isOurPlaylist) {
                        playlist = oldPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate, which runs before onStart issues the
                        // bind.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in refreshAdapter, auto-play here starts only a stopped service, or one paused
                // on another playlist. An explicit track from the intent wins over the default first
                // track. Both requests are consumed either way.
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()||(audioService.isPaused()&&!isOurPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()||(audioService.isPaused()&&!isOurPlaylist)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache service at the shared audio_cache.dat file and passes this
     * screen's own Radio172909_cache.dat to mergeAndDelete. A disconnect clears the flag and the
     * playlist loader handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio172909_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheHandle = null;
        }
    };

    /**
     * False whenever the service or the playlist is missing; otherwise Playlist.matches decides
     * against the playlist the service currently holds.
     */
    private boolean isPlayingOurPlaylist() {
        boolean isOurPlaylist = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            isOurPlaylist = playlist.matches(oldPlaylist);
        }

        return isOurPlaylist;
    }

    /**
     * The index is stored on the playlist before the playlist is handed over, so the service
     * receives it already pointing at the chosen track. The item is looked up through the adapter.
     * Nothing is sent when the adapter has no item there or no service reference exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play intent names the track index. The same intent is reused for binding when
            // the connection is down, and onServiceConnected then refreshes the UI instead of this
            // method.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the title view makes the next refreshPlaybackUi read the new title from the
            // service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in this activity's private
     * preferences. It also stores the playlist's player state name and current index. commit
     * writes synchronously, so the values are persisted before the pause or refresh continues.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        String playerStateName = playlist.playerState.name();
                        editor.putString("playerState", playerStateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences file shared under the AudioActivity name, separate from getPreferences, which is
     * private to this activity class. It holds the REPEAT_MODE and PLAYLIST_MODE entries.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renmelin.muzicadepetrecere2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Loaded playlists always start with repeat off.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Resolution order is the saved PLAYLIST_MODE name, then the current playlist's mode, then the
     * service's, and SEQUENTIAL last. A saved name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Applies the mode to the service and to this playlist, persists its name under REPEAT_MODE,
     * and shows the message when it is non-empty. Menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist object, which may be the same
     * instance, then persists it under PLAYLIST_MODE. getShuffleMode reads that entry first the
     * next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();

                // Unless isSame reports the service's playlist and this one alike, a non-matching
                // service playlist ends the method. The service then keeps its own list and
                // receives nothing.
                if (!oldPlaylist.isSame(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is searched in the new playlist by identity, then
                    // by uri. For example, a service index of -1 with a current item whose uri
                    // sits at position 2 of the new list selects 2. No current item gives -1, and
                    // an invalid index leaves the selection unchanged.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so updates stop on pause or stop. With a seek bar the progress is set as well,
     * including -1 when no position is known; without one it reposts through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String timeText = TimeFormatter.format(seekPos);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        String timeText = TimeFormatter.format(seekPos);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without a menu item yet, the request is remembered in progressPending and started later by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean updateNow = refreshItem != null;
        if (updateNow) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = !updateNow;
    }

    /**
     * Also drops any remembered request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. Its
     * result code is ignored and the permission is checked again. When writing is allowed and a
     * request is pending, the storage step runs; otherwise the pending request is dropped. Every
     * code also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                // Play resumes at this playlist's current index (0 without a playlist) after
                // handing the playlist to the service. Nothing happens before a service reference
                // exists.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they just move the playlist's selection and redraw the list, without starting
                // playback.
                case R.id.prev:
                    if (isPlayingOurPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingOurPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so a saved
                // preference decides the starting point.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                    // repeat mode counts as OFF, so the first press then selects ONE_TRACK.
                    switch (((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172909_activity_title);
    }

    /**
     * Returns "radio_event": the lower-cased activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty template playlist with this screen's name, id and modes and leaves it in the
     * manager's static slot. It then asks the manager to expand the template from the four
     * parallel track arrays and save the result under the playlist file name. The answer arrives
     * as PLAYLIST_EXPANDED or as an ERROR broadcast with ERROR_EXPANDING status; both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio172909_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio172909/radio_playlist_616155_389039_172909";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity class name, the same id given to the playlist built directly in
        // onCreate.
        expander.id = getClass().getName();
        Playlist template = expander.build();
        Radio172909_PlaylistManager.setCurrentPlaylist(template);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio172909_track_files);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio172909_track_titles);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio172909_track_descriptions);
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio172909_track_types);

        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.FILENAME", "Radio172909_playlist.json");
        intent.putExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The order of steps matters. The controls stub must be inflated before the buttons are looked
     * up, and the recycler and its layout manager must exist before refreshAdapter runs. Saved
     * state is restored before the playlist path is chosen, because showingTrackInfo and
     * partialRefresh decide maxAge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean partialRefresh = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio172909_activity_title);

        ViewStub radioControls = (ViewStub)findViewById(R.id.music_controls);
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            radioControls.setInflatedId(-1);
            View controlsView = radioControls.inflate();
            if (controlsView == null) {
                radioControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        // A restored pendingItem marks a fetch that was running; partialRefresh then keeps the
        // playlist load's maxAge at 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                partialRefresh =  true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_NOW_PLAYING);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_ACTION_PENDING);

            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // AutoPlayTrack picks a track to start, or -1 when absent; fromNotification suppresses the
        // default auto-play below.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch not opened from a notification; recreation and
        // notification launches leave current playback as it is.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded asynchronously, with maxAge 0
        // when the info dialog was open or a fetch was pending and 86,400,000 ms (24 hours)
        // otherwise. A non-expandable playlist is built right here. When the manager is busy, its
        // broadcast will deliver the playlist, so only the flags and the refresh animation are set
        // up.
        if (!Radio172909_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio172909_track_types, R.array.Radio172909_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge = 0;
                if (!showingTrackInfo) {
                    if (!partialRefresh) {
                        maxAge = 86400000L;
                    }
                }
                loadPlaylist(maxAge);
            } else {
                // The expander collects the four parallel resource arrays as tracks, and build
                // returns a finished playlist that refreshAdapter shows at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio172909/radio_playlist_616155_389039_172909";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio172909_track_files,
                        R.array.Radio172909_track_titles,
                        R.array.Radio172909_track_descriptions,
                        R.array.Radio172909_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation these flags come from the saved state instead.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio172909_track_types, R.array.Radio172909_track_files);
            }

            if (Radio172909_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same load.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. Both the OK button and a cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            // Cancelling the progress dialog aborts a running fetch with interruption and removes
            // the dialog, so the next showDialog builds a new one. With no fetch running,
            // cancelling only dismisses it.
            case DIALOG_TRACK_METADATA_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_METADATA_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share entry is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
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

        // The refresh entry stays only when the playlist can be refreshed, and a refresh requested
        // before the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the long-press menu for one track; an invalid index or a missing playlist adds
     * nothing. The track info entry needs an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem selectedItem = playlist.getItem(index);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(TRACK_INFO_CONTEXT, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(RINGTONE_CONTEXT, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_CONTEXT, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_SOUND_CONTEXT, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_CONTEXT, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Loads the content ad again into the same layout after the base class's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running fetch with interruption, then drops the pending item and the service
     * reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // When the service is active, share text comes from it: its now-playing text in the
        // listening_to format, unless that text is empty or the no_track string, plus the uri of a
        // remote current item. Otherwise describeTrack describes the playlist's current item. An
        // empty result falls back to the station name.
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                    if ((audioService != null) && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                                !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                shareText = describeTrack(currentItem);
                            }
                        }
                    }

                if (shareText.length() == 0) {
                    shareText = StationNames.getName(this, stationIndex);
                    shareText = getString(R.string.listening_to, shareText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode switch the base class
            // also receives the item and its answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            // Repeat entries are handled here only with a playlist; without one the item goes to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            // Saves the scroll position and playback state, then re-expands the playlist from the
            // resources.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Returns true when the item was handled here or by the base class, and false otherwise.
        if (!handled) {
            boolean baseHandled = super.onOptionsItemSelected(item);
            if (baseHandled) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items store the track index as the item id and the action as the group; see
        // onTrackContextMenu.
        int selectedIndex = item.getItemId();

        // An id of -1 carries no track, so the base class handles the item.
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem = null;
        switch (item.getGroupId()) {
            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch for pendingItem.
            case TRACK_INFO_CONTEXT:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_METADATA_PROGRESS);
                    }
                }
                break;
            // Each sound entry goes through the write-settings step when writing is not yet
            // allowed, and otherwise straight to the storage permission step, with the group as
            // request code.
            case RINGTONE_CONTEXT:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_CONTEXT, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_CONTEXT, selectedIndex);
                    }
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND_CONTEXT, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_CONTEXT, selectedIndex);
                    }
                }
                break;
            case ALARM_SOUND_CONTEXT:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND_CONTEXT, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_CONTEXT, selectedIndex);
                    }
                }
                break;
            // Shares describeTrack's text for the selected item, falling back to the station name.
            // A missing item or playlist shows an error toast and nothing is shared.
            case SHARE_CONTEXT:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case PLAY_CONTEXT:
            case PLAY_SELECTION_CONTEXT:
                playTrack(selectedIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Only downloadable, non-live items are queued. With the cache service bound the call
            // is direct; otherwise a DOWNLOAD intent without auto-play is sent.
            case DOWNLOAD_CONTEXT:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads the track and plays it afterwards. The play intent names the track, player
            // type, playlist id, manager action prefix and title. It also carries a PendingIntent
            // that reloads the saved playlist.
            case PLAY_NOW_CONTEXT:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each of the two PendingIntents built here takes its own request code
                        // from PendingIdGenerator.next().
                        int requestCode = PendingIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio172909_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.TITLE", title);
                        }

                        // The reload intent targets the same playlist file this screen loads and
                        // saves.
                        Intent playlistLoadIntent =
                                Radio172909_PlaylistManager.newLoadIntent(this, "Radio172909_playlist.json");
                        playIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        // The download runs through the bound cache service, or through a DOWNLOAD
                        // intent with AUTOPLAY set when none is bound. A null PendingIntent shows
                        // an error toast instead.
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renmelin.muzicadepetrecere2018.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_CONTEXT:
                if ((playlist != null) && (cacheService != null)) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case PAUSE_ITEM_CONTEXT:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_ITEM_CONTEXT:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset releases the player when the row is this playlist's current track on the
            // service. It sets the row's cached progress to 0 whenever the cache service is bound,
            // and the list redraws only if one of these steps ran.
            case RESET_ITEM_CONTEXT:
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case DELETE_FILE_CONTEXT:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.FROM_URI", selectedItem.uri);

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

    /**
     * Saves the scroll position and playback state on every pause and clears the flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the info view each time the dialog is shown, and the title falls back to
            // track_has_no_title. Artist, album, year, stream text and description each show their
            // heading, divider and text only when the value is non-empty, and hide all three
            // otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView dialogTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitle != null) {
                        String trackTitle = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null) {
                            if (trackInfoTitle.length() > 0) {
                                trackTitle = trackInfoTitle;
                            }
                        }
                        dialogTitle.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted Runnable, after the
                            // new text has been laid out; only the description branch restores it.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch for pendingItem each time the progress dialog is shown. Live
            // streams use StreamInfoTask, unless their uri is recorded in lastBadHtml, in which
            // case empty info is shown at once. Asset items read an AssetFileDescriptor, and all
            // other items use StreamMetadataTask on the uri. Each task's listener ends in
            // showTrackInfo.
            case DIALOG_TRACK_METADATA_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // pendingItem stays set while the fetch runs, so onSaveInstanceState
                            // stores it.
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;

                        try {
                            String audioSrc = item.uri;
                            // The asset path is prefixed with the playlist folder when one is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                audioSrc = folder + "/" + audioSrc;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(audioSrc);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and shows the
                            // dialog with empty info. That step is posted, so it runs after this
                            // prepare call returns.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        infoTask = streamMetadataTask;

                        streamMetadataTask.execute(new String[]{item.uri});
                    }
                } else if (uiHandler != null) {
                    // With no pending item the progress dialog is removed, posted so the removal
                    // happens after this prepare call returns.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_METADATA_PROGRESS);
                        }
                    });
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Final step of the sound chain for request codes 1 to 3. A granted first result applies the
     * sound to pendingTrackIndex, while a denial or an empty result array does nothing. Other
     * codes go to the base class. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CONTEXT:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case ALARM_SOUND_CONTEXT:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status. EXPANDED expands again, and SAVED reloads with a maxAge of
     * 86,400,000 ms. Any other status leaves the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio172909_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only while a fetch runs, so onCreate sees it only then. The scroll
     * offset is read from the live view only while the dialog shows; otherwise the key is absent
     * and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(STATE_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE,trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_PROGRESS_ACTION_PENDING, progressPending);
        savedInstanceState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);

        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_NOW_PLAYING, statusText);
    }

    /**
     * Binds once per start with a START intent whose player type 3 matches the value this screen
     * sets on every play path. The three local receivers are registered only when their fields are
     * null; onStop unregisters them and clears the fields. The closing refreshPlaybackUi uses
     * whatever service reference is already held, and the bind callback refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.renmelin.muzicadepetrecere2018.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 3);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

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
            IntentFilter intentFilter = new IntentFilter("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Unbinding
     * resets both bind flags, so the next onStart binds again. The cached title and seek bar views
     * are dropped and looked up later, and the refresh animation and its pending request are
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio172909_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The icon colors are reapplied
     * either way, and a navigation color of -1 selects the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int navigationColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout radioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (radioControls != null) {
                radioControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(navigationColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout must provide the music_controls stub, recycler and contentAdLayout ids
     * that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Registered in onStart for the service's state, title, position, track and error broadcasts.
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isOurPlaylist = isPlayingOurPlaylist();

            if (!isOurPlaylist) {
                return;
            }

            if ("com.renmelin.muzicadepetrecere2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.NOW_PLAYING_TEXT");

                // An empty title becomes the no_track text. A title that arrives while the service
                // is stopped clears a real title already shown, so a stopped player does not show
                // the old track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.STATE");
                intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.PLAYER_TYPE", 0);

                // The state name must match an AudioService.PlayerState constant; valueOf throws
                // on any other name and on a missing extra.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Playing and Preparing show pause, stop blinking and make the time visible.
                    // Paused shows play and starts blinking. Stopped zeroes the seek bar and time,
                    // shows play and clears a real title. Preparing also resets the time and takes
                    // its title from the service.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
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

                        updatePlayButtons(false);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                String trackTitle = "";
                                setTrackTitle(trackTitle);
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state broadcast redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. A known seek bar follows it, and the time text
                // is formatted either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.renmelin.muzicadepetrecere2018.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                }
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renmelin.muzicadepetrecere2018.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * the player state. It returns a Boolean telling onPostExecute whether to redraw the list.
     * activity must be set before execution, and the pass reads its fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio172909 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheModified = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With local copies disabled no file counts as valid, so cached flags are cleared
                // and DOWNLOADED entries fall back to NONE.
                boolean useLocalCopies = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off this playlist, AudioItem.empty() is compared instead of a service item,
                    // and the current-track branch below is skipped.
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isAvailable(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                // A cached entry whose file is missing loses its cached flag. A
                                // DOWNLOADED entry is promoted to cached when its file exists and
                                // reset to NONE otherwise, and it counts as a change in both
                                // cases.
                                if (cacheItem.cached) {
                                    boolean validCacheFile = false;
                                    if (useLocalCopies &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                        validCacheFile = new File(fileName).exists();
                                    }

                                    if (!validCacheFile) {
                                        activity.cacheService.setCachedFlag(location, false);

                                        cacheModified = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCacheFile = false;
                                    if (useLocalCopies &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                        validCacheFile = new File(fileName).exists();
                                    }

                                    if (validCacheFile) {
                                        activity.cacheService.setCachedFlag(location, true);
                                    } else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    cacheModified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. PLAYING or
                                // STREAMING entries that are not the current track of this
                                // playlist become STOPPED.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean canDownload = false;
                                    if (item.isDownloadable()) {
                                        boolean online = item.type.isLiveStream();
                                        if (!online) {
                                            canDownload = true;
                                        }
                                    }

                                    if (canDownload) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isOurPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);

                                        cacheModified = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, each counted as a change. A
                            // stopped service changes nothing here.
                            if (isOurPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback state is
                    // touched.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean validCacheFile = false;
                                    if (useLocalCopies &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                        validCacheFile = new File(fileName).exists();
                                    }

                                    if (!validCacheFile) {
                                        activity.cacheService.setCachedFlag(url, false);

                                        cacheModified = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCacheFile = false;
                                    if (useLocalCopies &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                        validCacheFile = new File(fileName).exists();
                                    }

                                    if (validCacheFile) {
                                        activity.cacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheModified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.cacheService != null) {
                    }
                }
            }

            return new Boolean(cacheModified);
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            boolean cacheModified = (Boolean)result;
            if (!isCancelled()) {
                if (cacheModified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the manager's answers. For LOADED and EXPANDED it first decides whether the service
     * counts as ours, meaning it has no playlist or one matching the current one. It then replaces
     * the playlist with the manager's, applies repeat OFF and the saved shuffle mode, syncs it
     * into the service and refreshes the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isOurPlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // Checked before the replacement, so it compares the service against the
                    // playlist shown until now.
                    isOurPlaylist = ((oldPlaylist == null) || oldPlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio172909_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // A loaded playlist is saved again right after loading. An expanded one is
                    // not, because expandPlaylist already asked for saving after expansion.
                    savePlaylist();

                    if (isOurPlaylist) {
                        // isOurPlaylist can only be true with a service, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingOurPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded playlist, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isOurPlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    isOurPlaylist = ((oldPlaylist == null) || oldPlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio172909_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when no new playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renmelin.muzicadepetrecere2018.Radio172909.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renmelin.muzicadepetrecere2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws. Only
                    // ERROR_EXPANDING has an effect: it stops the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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
}
