/*
 * Owns one MediaPlayer at a time and a state machine (Stopped, Preparing, Playing, Paused) kept in
 * state and mirrored into the current playlist. Commands arrive through onStartCommand or bound
 * calls; loadCurrentTrack replaces the player and prepares it asynchronously, and onPrepared,
 * onCompletion and onError drive the next step. A PLAY for an unknown playlist is parked in the
 * pending fields until a playlist manager reports the load through the static hooks, which hop to
 * the main thread through the handler. Every state change is broadcast locally and moves the
 * service in or out of the foreground.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. The activities bind with the START action to reach the
 * service, hand it their playlist and command it with the play, pause, stop, previous and next
 * actions; it tells them what happens through local broadcasts. While a track prepares or plays it
 * runs in the foreground with a notification that opens the playlist's activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Constant names travel as the STATE extra, so renaming one changes what receivers read.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String PACKAGE = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.";
    static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' hooks reach from their worker threads. */
    private static volatile AudioService instance;

    /** Where the next track starts, in milliseconds. */
    int startPosition;

    /**
     * Bound to the main looper, so the static hooks, called from worker threads, run their work on
     * the thread that owns the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; pause, seek and position calls
     * check it because MediaPlayer rejects them before preparation.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * Echoed in every STATE_CHANGED broadcast; a start intent without the extra keeps the last
     * value.
     */
    private int playerType;

    /**
     * Set by a PLAY for a playlist the service does not have: it plays pendingTrackIndex of the
     * playlist pendingPlaylistId once a manager has loaded it. An activity that hands over its own
     * playlist clears it.
     */
    private boolean playWhenReady;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after the broadcast manager exists, so a hook never finds an instance that
        // cannot send.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, then pending posts dropped, so no hook work runs against a destroyed
        // service.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // A track is loaded only when the playlist reports that its index moved.
                if (playlist != null && playlist.previous()) {
                    loadCurrentTrack();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                    loadCurrentTrack();
                }
            }
        }
        // START_NOT_STICKY: a killed service is not restarted with a null intent, though one is
        // still tolerated above.
        return START_NOT_STICKY;
    }

    /** A manager loaded this playlist; the running service takes it if it waits for it or plays it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, since onDestroy can clear instance on the main thread while a manager thread
        // is here.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * A manager expanded the playlist it was given (the argument, from before the expansion) and
     * is about to save the result. A service waiting for that playlist asks for it again: the load
     * is queued behind the save and so reads the expansion.
     */
    static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = instance;
        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Asked once only, so a playlist that cannot be saved does not loop
                    if (service.isWaitingFor(source) && service.pendingLoadIntent != null) {
                        PendingIntent loadIntent = service.pendingLoadIntent;
                        service.pendingLoadIntent = null;
                        service.send(loadIntent);
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that play, previous, next and a track's end go through. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlayerState getPlayerState() {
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

    /** True when the track comes from the network rather than from the device. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** True once the current track is prepared, so that its position and duration are known. */
    public boolean isTrackLoaded() {
        return player != null && prepared;
    }

    /** The track last started, which stays after it stops. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds; -1 when no track is loaded. */
    public int getCurrentPosition() {
        // -1 also covers Preparing, when MediaPlayer has no position yet.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when no track is loaded. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Before a track is prepared the call does nothing; startPosition is the way to start
        // mid-track.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            send(broadcast);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX of the playlist (its current track, or the first, for an index out of
     * range); a paused track resumes, and under SHUFFLE a track it starts begins a new play
     * order. A PLAY that names another playlist waits for it and sends the intent that has its
     * manager load it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id, or for the playlist already held, plays at once; otherwise
        // the request is parked.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            playWhenReady = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title shows right away, before the playlist arrives.
                setNowPlayingText(title);
            }
            if (pendingLoadIntent != null) {
                send(pendingLoadIntent);
            }
            // Without a load intent the request waits until onPlaylistLoaded delivers that
            // playlist.
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index 7 in a 5-track playlist falls back to the current index if valid,
            // else 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resume path: the same track while paused restarts the existing player instead of
        // reloading; one paused during preparation goes back to Preparing, and onPrepared starts
        // it.
        if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // shuffle is called only after the chosen track is made current.
            playlist.shuffle();
        }
        loadCurrentTrack();
    }

    /** Prepares the playlist's current track; onPrepared starts it. */
    private void loadCurrentTrack() {
        // The previous player is released before anything else, so prepared is false and only one
        // MediaPlayer exists.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // A track without a title shows its uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        send(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else {
                // A file on the device by its path; a remote file or a live stream by its URL
                player.setDataSource(item.uri);
            }
            // State is Preparing before prepareAsync, so onPrepared sees it unless a pause came in
            // between.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad path or a rejected source ends in fail, which stops and
            // reports an error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Paused while it prepared: it stays paused
        if (state == PlayerState.Preparing) {
            // startPosition applies to one track only and is reset here, so later tracks start at
            // 0.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            startPosition = 0;
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that ends advances automatically; when the playlist has no next track the
        // service stops itself.
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            loadCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** The track cannot be played: the player stops and the activities get the error. */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // After STATE_CHANGED, so that the activities show the message rather than clear it
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, nowPlayingText));
        send(broadcast);
    }

    private void pause() {
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            // Paused during preparation: there is nothing to pause yet, and onPrepared will not
            // start playback because the state is no longer Preparing.
            if (prepared) {
                player.pause();
            }
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Cleared so a playlist loaded after a stop does not start playing.
        playWhenReady = false;
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private boolean isWaitingFor(Playlist other) {
        // Waiting needs both playWhenReady and a matching id; a playlist without an id never
        // matches.
        return playWhenReady && other.id != null && other.id.equals(pendingPlaylistId);
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        if (isWaitingFor(loaded)) {
            playWhenReady = false;
            playlist = loaded;
            // A pendingTrackIndex out of range falls back as in playTrack.
            playTrack(pendingTrackIndex);
        } else if (loaded.isSameAs(playlist)) {
            // A newer copy of the playlist being played: it goes on with the same track
            int index = loaded.indexOf(currentItem);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            // The new copy gets the live state, as setState keeps it on the current playlist.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so code holding the playlist sees the state.
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            // Foreground with the notification while Preparing or Playing; Paused and Stopped
            // leave the foreground and remove the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(broadcast);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        // A receiver's filter must list CATEGORY_DEFAULT for these local broadcasts to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void send(PendingIntent intent) {
        try {
            // A cancelled PendingIntent is only logged; the parked request then waits with nothing
            // fetching its playlist.
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /** Shows the track playing; a tap opens the activity of its playlist. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created on every build from API level O on; creating one that exists
            // only updates its name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            try {
                // The owner activity is opened by class name with fromNotification set; an unknown
                // name leaves the notification without a tap action.
                Intent intent = new Intent(this, Class.forName(playlist.ownerClassName));
                intent.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return builder.build();
    }
}
