package com.renmelin.muzicadepetrecere2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of one {@link Playlist} with a MediaPlayer.
 * Screens bind to it (action START) and send commands with startService (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT); it reports through local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service {

    /** Player states; names are sent as extra.STATE. */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.renmelin.muzicadepetrecere2018.audio.action.";
    private static final String EXTRA = "com.renmelin.muzicadepetrecere2018.extra.";
    private static final String BROADCAST = "com.renmelin.muzicadepetrecere2018.broadcast.";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service (main thread only), for the managers' static hooks. */
    private static AudioService instance;

    /** Player type the screens set (always 3); echoed as extra.PLAYER_TYPE. */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private boolean autoPlay;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;

    /** A PLAY for a list the service does not hold waits for this id (null = no wait). */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver pendingReceiver;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                send(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final PlayerListener playerListener = new PlayerListener();

    /**
     * Called by a playlist manager (worker thread) after a FRESH load. If the service waits for a
     * list with this id, it takes the list on the main thread and plays the waiting track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    service.endWait();
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager after an EXPAND with the expanded list. That list also reaches
     * the service through the screen's setPlaylist, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        endWait();

        if (action.equals(getPlayAction())) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"),
                        (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            releasePlayer();
            stopSelf();
        } else if (action.equals(getPrevAction())) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack();
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        endWait();
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        if (autoPlay && p != null && p.isValidIndex(p.getCurrentIndex())) {
            play(p.getCurrentIndex());
        }
    }

    /** Whether setPlaylist starts playing at the list's current index. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track plays from a remote uri, not from an asset. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** There is a current track (state is not Stopped). */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /** Title of the current track, "" when none. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /** Playback position in ms, -1 when no track is prepared. */
    public int getPosition() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Releases the MediaPlayer of the current track: position back to 0, state Stopped. */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * Plays the track at index of the held list (an invalid index means the list's current track,
     * else the first). A paused current track resumes; a current track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (player != null && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Starts preparing the playlist's current track in a new MediaPlayer. */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (player != null) {
            player.release();
        }
        player = null;
        currentItem = item;
        if (item == null) {
            releasePlayer();
            return;
        }
        send(newBroadcast("TRACK_CHANGED"));
        Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                String path = playlist.folder == null || playlist.folder.isEmpty()
                        ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item, e.getMessage());
        }
    }

    /** A track failed: playback stops and ERROR carries the message. */
    private void fail(AudioItem item, String reason) {
        releasePlayer();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", reason != null ? item.title + ": " + reason : item.title);
        send(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);

        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            positionUpdater.run();
        } else if (newState == PlayerState.Paused) {
            stopForeground(false);
        } else if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
    }

    /** The playing notification; a tap opens the screen named by playlist.id. */
    private Notification buildNotification() {
        String channel = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id);
            open.putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    /**
     * Sends the manager's load intent and waits for onPlaylistLoaded with playlistId; a
     * PLAYLIST_NOT_LOADED or ERROR broadcast of that manager ends the wait.
     */
    private void waitForPlaylist(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        if (loadIntent == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (managerPrefix != null) {
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    endWait();
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(pendingReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endWait();
        }
    }

    private void endWait() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** MediaPlayer callbacks; those of a replaced player are ignored. */
    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp == player) {
                mp.start();
                setState(PlayerState.Playing);
            }
        }

        /** Track end: the playlist's repeat/shuffle modes pick the next track; -1 ends playback. */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
            }
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                startTrack();
            } else {
                releasePlayer();
                stopSelf();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail(currentItem, "MediaPlayer error " + what + "/" + extra);
            }
            return true;
        }
    }
}
