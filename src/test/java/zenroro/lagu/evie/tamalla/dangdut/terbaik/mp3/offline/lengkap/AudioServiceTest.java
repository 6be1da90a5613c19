/*
 * Drives AudioService as the app's activities do: bound once with a START intent, then commanded
 * through started intents handed straight to onStartCommand. ShadowMediaPlayer stands in for real
 * playback, with a media info provider that gives every source a one-second track, except an
 * unregistered missing file and a stream that fails halfway. State broadcasts are collected in
 * states, and now-playing texts and error messages in texts, so each test asserts the exact
 * sequence of transitions. Time moves only when a test idles the main looper, and that alone
 * advances playback and fires track ends and scheduled errors.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService as the activities do: bound with START, commanded with started intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.";
    private static final String ID = "Audio520868/playlist_960384_730153_520868";
    /**
     * The provider returns null for this source, so the shadow player has nothing registered for
     * it.
     */
    private static final DataSource MISSING_FILE = DataSource.toDataSource("/sdcard/missing.mp3");
    /**
     * Scheduled to fail 500 ms into playback.
     */
    private static final DataSource BROKEN_STREAM = DataSource.toDataSource("http://stream.invalid/live");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    /** Now-playing texts and error messages, in order. */
    private final List<String> texts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bind() {
        // Every track lasts a second, except a missing file (unregistered) and a stream that breaks
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (source.equals(MISSING_FILE)) {
                return null;
            }
            // A 1000 ms duration with no preparation delay, so preparing completes as soon as the
            // looper runs.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (source.equals(BROKEN_STREAM)) {
                // At 500 ms the shadow player reports an error with what 1 and extra 0.
                info.scheduleErrorAtOffset(500, 1, 0);
            }
            return info;
        });
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // State changes go to states. Everything else goes to texts, taking ERROR_MESSAGE
                // when the intent has it and NOW_PLAYING_TEXT otherwise.
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else {
                    texts.add(intent.getStringExtra(EXTRA + (intent.hasExtra(EXTRA + "ERROR_MESSAGE")
                            ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT")));
                }
            }
        }, filter);

        Intent start = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.audio.action.START", null, app,
                AudioService.class);
        start.putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder exposes the service object through ServiceBinder.serviceRef; the tests then
        // call its methods directly.
        IBinder binder = controller.get().onBind(start);
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private static Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = ID;
        builder.repeatMode = repeat;
        // The notification's content intent opens this class, as the first test checks.
        builder.ownerClassName = Activity.class.getName();
        // Tracks come from the four resource arrays; the repeat tests show they hold three tracks,
        // with "Tone A" first and "Tone C" second.
        return builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio520868_track_files,
                R.array.Audio520868_track_titles, R.array.Audio520868_track_descriptions,
                R.array.Audio520868_track_types).build();
    }

    /** Hands over the playlist as playTrack does. */
    private void give(Playlist playlist) {
        service.setPlaylist(playlist);
        // Position 0 with play-when-ready off, so nothing plays until a PLAY command arrives.
        service.startPosition = 0;
        service.setPlayWhenReady(false);
    }

    /** Starts the service with an action as the activities do, and lets it run. */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        deliver(intent);
    }

    private void deliver(Intent intent) {
        // startService only records the intent; it is taken back off the queue and handed to the
        // already-bound service, then idle(0) runs posted work without moving the clock.
        app.startService(intent);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // Advancing the fake clock moves the shadow player's position and fires its completion and
        // scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseResumeNextPreviousAndStop() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        give(playlist);
        command(service.getPlayAction(), 0);
        // The first play goes through Preparing to Playing, and the title of index 0 is broadcast
        // once.
        assertEquals(asList("Preparing", "Playing"), states);
        assertEquals(asList("Tone A"), texts);
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // 400 ms of playback before pausing ensures the saved position is above zero.
        idle(400);
        command(service.getPauseAction(), 0);
        int position = service.getCurrentPosition();
        assertTrue(position > 0);
        idle(400);
        // Playing the current index after a further 400 ms paused resumes at the same position
        // rather than restarting.
        command(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(position, service.getCurrentPosition());

        command(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        command(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Tone A", service.getNowPlayingText());

        // Stop reports position -1 and leaves the foreground.
        command(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * States are cleared after starting, so only what follows the 1000 ms track end is compared.
     */
    private void assertTrackEnd(Playlist.RepeatMode mode, int from, int to, String... statesAfter) {
        Playlist playlist = playlist(mode);
        give(playlist);
        command(service.getPlayAction(), from);
        states.clear();
        idle(1000);
        assertEquals(to, playlist.getCurrentIndex());
        assertEquals(asList(statesAfter), states);
    }

    @Test
    public void aTracksEndMovesOnByTheRepeatMode() {
        // OFF from 0 moves to 1 and plays on; ONE_TRACK replays 1; ALL_TRACKS wraps from the last
        // index 2 to 0; OFF at 2 stops there.
        assertTrackEnd(Playlist.RepeatMode.OFF, 0, 1, "Preparing", "Playing");
        assertTrackEnd(Playlist.RepeatMode.ONE_TRACK, 1, 1, "Preparing", "Playing");
        assertTrackEnd(Playlist.RepeatMode.ALL_TRACKS, 2, 0, "Preparing", "Playing");
        assertTrackEnd(Playlist.RepeatMode.OFF, 2, 2, "Stopped");
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        // Two tracks: the unregistered file at index 0 and the failing stream at index 1.
        give(new Playlist.PlaylistExpander(ID, "name").expand(
                new String[]{"/sdcard/missing.mp3", "http://stream.invalid/live"}, new String[]{"Missing", "Live"},
                new String[]{"", ""}, new String[]{"file", "stream"}).build());
        // The missing file stops without ever Preparing; its title is broadcast and then "Unable
        // to play Missing".
        command(service.getPlayAction(), 0);
        assertEquals(asList("Stopped"), states);
        assertEquals(asList("Missing", "Unable to play Missing"), texts);

        command(service.getPlayAction(), 1);
        // The stream plays until its error at 500 ms, then stops with its error text, with no
        // track loaded and index 1 kept.
        idle(500);
        assertEquals(asList("Stopped", "Preparing", "Playing", "Stopped"), states);
        assertEquals("Unable to play Live", texts.get(texts.size() - 1));
        assertFalse(service.isTrackLoaded());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    /** Runs the playlist manager on the intent the service started, as its worker would. */
    private static void runManager(Intent intent) throws Exception {
        // onHandleIntent is called on the test thread, as the worker thread would, then idle(0)
        // delivers what it broadcast.
        Audio520868_PlaylistManager manager =
                Robolectric.buildService(Audio520868_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        idle(0);
    }

    @Test
    public void aPlayForAPlaylistItLacksLoadsItThroughItsManager() throws Exception {
        // What the download-then-play menu item sends once the track is downloaded
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", ID);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio520868_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "Tone C");
        // Request code 1 wraps the manager's load intent for the saved playlist file; the service
        // fires it when it lacks the playlist named in PLAYLIST_ID.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio520868_PlaylistManager.createLoadIntent(app, "Audio520868_playlist.json"), 0));
        deliver(play);
        // Only the TITLE extra is broadcast at first; no state changes until the playlist arrives.
        assertEquals(asList("Tone C"), texts);

        // No saved playlist yet; an activity then expands and saves it, and the service asks again
        runManager(shadowOf(app).getNextStartedService());
        assertTrue(states.isEmpty());
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(app);
        base.name = ID;
        // The expand works on the shared playlist set here, an empty one carrying the same ID.
        Audio520868_PlaylistManager.setSharedPlaylist(base.build());
        Intent expand = new Intent(Audio520868_PlaylistManager.ACTION_EXPAND, null, app, Audio520868_PlaylistManager.class);
        expand.putExtra(Audio520868_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio520868_track_files);
        expand.putExtra(Audio520868_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio520868_track_titles);
        expand.putExtra(Audio520868_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio520868_track_descriptions);
        expand.putExtra(Audio520868_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio520868_track_types);
        expand.putExtra(Audio520868_PlaylistManager.EXTRA_FILENAME, "Audio520868_playlist.json");
        expand.putExtra(Audio520868_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        runManager(expand);
        // Runs the next intent started after the expand and save; it ends with the service playing
        // index 1 of the loaded playlist.
        runManager(shadowOf(app).getNextStartedService());

        assertEquals(asList("Preparing", "Playing"), states);
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone C", service.getNowPlayingText());
    }
}
