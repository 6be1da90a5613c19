/*
 * Robolectric tests drive the Audio520871 screen, whose list holds two assets followed by the
 * audio files of the external Podcasts folder. The tests cover list building and refresh, the
 * playback notification of both Audio520870 and this screen, playback controls, shuffle and repeat
 * indicators, sharing, track info for assets, remote files and live streams, and the permission
 * steps for setting sounds. Unlike the tests for Audio520870, the helpers take the screen as an
 * argument. Every LiveStreamServer goes through server() so that the @After method stops it, and
 * that method also resets Robolectric's data source setting.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.LiveStreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio520871Test {

    private final AppHarness harness = new AppHarness();
    /**
     * Created before each test with one mp3 and one text file; only the mp3 becomes a row.
     */
    private final File podcasts = new File(Environment.getExternalStorageDirectory(), "Podcasts");
    /**
     * Every server started in a test, whether or not it is already stopped; all are stopped after
     * the test.
     */
    private final List<LiveStreamServer> servers = new ArrayList<>();

    @Before
    public void podcastsFolder() throws IOException {
        // Runs before each test, so every screen opens with "Episode 1" in the folder.
        podcasts.mkdirs();
        new File(podcasts, "Episode 1.mp3").createNewFile();
        new File(podcasts, "notes.txt").createNewFile();
    }

    @After
    public void stopServersAndForgetAssets() throws Exception {
        for (LiveStreamServer server : servers)
            server.stop();
        // Robolectric keeps this setting from one test class to the next
        DataSource.reset();
        AppHarness.forgetReceivers();
    }

    private LiveStreamServer server() throws IOException {
        // Registering the server here is what makes the @After method stop it, even when the test
        // fails.
        LiveStreamServer server = new LiveStreamServer().start();
        servers.add(server);
        return server;
    }

    private Audio520871 open() {
        return harness.open(Audio520871.class).get();
    }

    /** A playlist the manager loads instead of expanding the arrays, as one saved less than a day ago. */
    private void savedPlaylist(AudioItem... tracks) throws IOException {
        // Built directly rather than expanded; the screen shows exactly these tracks in this
        // order.
        Playlist playlist = new Playlist("Audio520871/playlist_960384_730153_520871", "saved", Arrays.asList(tracks));
        new Playlist.PlaylistLoader(playlist).write(harness.app, "Audio520871_playlist.json");
    }

    private static List<String> rows(Activity screen) {
        // The cast assumes the recycler's adapter is a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Lets the work the click queued finish before the caller asserts.
        harness.run();
    }

    /** Track info from a row's context menu; returns the latest dialog once the load has ended. */
    private Dialog trackInfo(Audio520871 screen, int position) throws InterruptedException {
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // one: drop the info dialog so that it is made and prepared afresh
        screen.removeDialog(2);
        AppHarness.pickFromRowMenu(screen, position, "Track info");
        // Polls for up to 400 × 25 ms, about ten seconds, while a lookup is pending, idling the
        // main looper each time so the task's result can post back. If the task never clears, the
        // test goes on with whatever dialog is latest.
        for (int i = 0; i < 400 && screen.pendingTask != null; i++) {
            Thread.sleep(25);
            harness.idle();
        }
        harness.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensTheListTheManagerExpandsAndRefreshExpandsItAgain() throws IOException {
        Audio520871 screen = open();
        // The two assets come first, then the folder's audio file; notes.txt is left out.
        assertEquals(Arrays.asList("Tone C", "Tone A", "Episode 1"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio520871_PlaylistManager.getStatus(screen));
        assertNotNull(screen.findViewById(R.id.seekbar));

        new File(podcasts, "Episode 2.ogg").createNewFile();
        Menu menu = AppHarness.optionsMenu(screen);
        menu.performIdentifierAction(R.id.refresh, 0);
        // While the refresh is loading, the menu item shows an action view in place of the button.
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        harness.run();
        assertEquals(Arrays.asList("Tone C", "Tone A", "Episode 1", "Episode 2"), rows(screen));
        // Once the refresh finishes, the action view is removed and the list includes the new .ogg
        // file.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    /** Second and third screens, opened fresh and then again on their saved list. */
    @Test
    public void thePlaybackNotificationOpensTheScreenOfTheListPlaying() {
        // Each screen is opened twice: the first open is fresh, and the second reads the list
        // saved by the first. Both times the foreground notification's content intent must target
        // that screen class with fromNotification set.
        for (Class<? extends Activity> type : Arrays.asList(Audio520870.class, Audio520871.class)) {
            for (int opening = 0; opening < 2; opening++) {
                ActivityController<? extends Activity> controller = harness.open(type);
                AppHarness.tapRow(controller.get(), 1);
                harness.run();
                Intent intent = shadowOf(shadowOf(harness.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
                assertEquals(type.getName(), intent.getComponent().getClassName());
                assertTrue(intent.getBooleanExtra("fromNotification", false));
                // The full lifecycle ends so that the next open starts a new activity.
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void aFreshOpenLeavesAnotherListPlaying() throws Exception {
        AppHarness.tapRow(harness.open(Audio520868.class).get(), 1);
        harness.run();
        // A different saved list is written for this screen, but the track already playing, "Tone
        // C", must keep playing.
        savedPlaylist(new AudioItem("Tone G", "tone_g.wav", "", AudioItem.TrackType.ASSET));
        harness.openListFirst(Audio520871.class, Audio520871_PlaylistManager.class);
        assertEquals("Tone C", harness.audio.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio520871 screen = open();
        // Row 2 is the podcast file, placed after the two assets.
        AppHarness.tapRow(screen, 2);
        harness.run();
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
        assertEquals("Episode 1", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        harness.play(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(AppHarness.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pauseAndPlay() {
        Audio520871 screen = open();
        AppHarness.tapRow(screen, 1);
        harness.run();
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
        assertEquals("Tone A", text(screen, R.id.track_title));
    }

    @Test
    public void nextAndPreviousWhileAnotherListPlaysAndWhileThisOnePlays() {
        Audio520868 other = harness.open(Audio520868.class).get();
        AppHarness.tapRow(other, 0);
        harness.run();
        // Recorded so the test can check that moving this screen's cursor leaves the other list's
        // track playing.
        String otherTrack = harness.audio.getNowPlayingText();

        Audio520871 screen = open();
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.prev);
        click(screen, R.id.next);
        // only this list's cursor moved: the other list plays on
        assertEquals(otherTrack, harness.audio.getNowPlayingText());
        // Play starts this list at its cursor's track, which is "Tone A" after the moves above.
        click(screen, R.id.play);
        assertEquals("Tone A", text(screen, R.id.track_title));

        // Now this list is playing, so next and prev change the track that plays.
        click(screen, R.id.next);
        assertEquals("Episode 1", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio520871 screen = open();
        AppHarness.tapRow(screen, 0);
        harness.run();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // Only idles the looper after the seek; that is enough for the position and the time text.
        harness.idle();
        assertEquals(30000, harness.audio.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void stopInTheMenuStops() {
        Audio520871 screen = open();
        AppHarness.tapRow(screen, 0);
        harness.run();
        AppHarness.optionsMenu(screen).performIdentifierAction(R.id.stop, 0);
        harness.run();
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptWhenRecreated() {
        ActivityController<Audio520871> controller = harness.open(Audio520871.class);
        Audio520871 screen = controller.get();
        // Reads the indicator's tint colour so the off state can be compared after shuffle is
        // turned on and off.
        int off = tint(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        int on = tint(screen, R.id.indicator_shuffle);
        assertNotEquals(off, on);
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        Menu menu = AppHarness.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
        // The repeat indicator in all-tracks mode uses the same tint as shuffle when it is on.
        assertEquals(on, tint(screen, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getRepeatMode());

        // Recreating keeps the service state, so the menu checks, the tint and the icon must all
        // match it.
        screen = controller.recreate().get();
        harness.run();
        menu = AppHarness.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(on, tint(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        // Turning shuffle off from the menu brings back the tint that was read before shuffle was
        // first turned on.
        assertEquals(off, tint(screen, R.id.indicator_shuffle));
    }

    private static int icon(Activity screen, int id) {
        // The resource id the indicator's drawable was created from, so the test can tell the
        // repeat icons apart.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int tint(Activity screen, int id) {
        // The cast assumes the indicator carries a PorterDuffColorFilter; with no filter set, this
        // throws.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void shareInTheMenuAndInATrackMenuSendListeningTo() {
        Audio520871 screen = open();
        AppHarness.tapRow(screen, 2);
        harness.run();
        // The menu's share uses the playing track ("Episode 1"), while the row menu's share uses
        // the row that was picked.
        AppHarness.optionsMenu(screen).performIdentifierAction(R.id.share, 0);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 1", sent.getStringExtra(Intent.EXTRA_TEXT));

        AppHarness.pickFromRowMenu(screen, 1, "Share");
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Robolectric maps a retriever's file descriptor and offset to this string. The key built
        // below from the asset's start offset therefore matches the one the screen produces when
        // it reads "tone_c.wav", and the registered tags are found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource asset;
        try (AssetFileDescriptor file = harness.app.getAssets().openFd("tone_c.wav")) {
            asset = DataSource.toDataSource("asset at " + file.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio520871 screen = open();
        Menu menu = AppHarness.optionsMenu(screen);

        Dialog info = trackInfo(screen, 0);
        // The progress dialog is the second-to-last dialog shown, because trackInfo returns the
        // info dialog shown after it.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("Getting track info…", shadowOf(progress).getMessage());
        assertTrue(info.isShowing());
        assertEquals("Tone C", AppHarness.field(info, R.id.title_text));
        assertEquals("Oscillator", AppHarness.field(info, R.id.artist_text));
        // No album was registered for this asset, so that field stays empty.
        assertNull(AppHarness.field(info, R.id.album_text));
        assertEquals("2024", AppHarness.field(info, R.id.year_text));
        assertEquals("A tone of 523 Hz", AppHarness.field(info, R.id.description_text));
        assertNull(AppHarness.field(info, R.id.shoutcast_text));
        // nothing is loading, so Refresh stays a button
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    @Test
    public void trackInfoOfARemoteFileAndOfALiveStream() throws Exception {
        LiveStreamServer server = server().setTitle("Evening tones").setListeners(3, 2, 7, 50).setBitrate(64);
        // The file address is the server's url plus "tone.mp3", and tags are registered under that
        // exact string.
        String file = server.url() + "tone.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        savedPlaylist(new AudioItem("Remote tone", file, "", AudioItem.TrackType.REMOTE),
                new AudioItem("Live", server.url(), "On air", AudioItem.TrackType.STREAM));
        Audio520871 screen = open();

        Dialog info = trackInfo(screen, 0);
        assertEquals("Tones", AppHarness.field(info, R.id.album_text));
        assertEquals("1999", AppHarness.field(info, R.id.year_text));

        info = trackInfo(screen, 1);
        String newline = System.getProperty("line.separator");
        // The title and the status text are joined with the platform line separator.
        assertEquals("Live" + newline + newline + "Evening tones", AppHarness.field(info, R.id.title_text));
        assertEquals(String.join(newline, "The stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 7",
                "Most listeners allowed: 50", "Bitrate: 64 kbps"), AppHarness.field(info, R.id.shoutcast_text));
        assertEquals("On air", AppHarness.field(info, R.id.description_text));
    }

    @Test
    public void aStatusPageThatCannotBeHadGivesTheFailureMessage() throws Exception {
        // Three servers fail in different ways: one has no status page, one serves a page of
        // unrelated text, and the third is stopped before it is used.
        String missing = server().setStatusPageMissing(true).url();
        String bad = server().setStatusPage("It works!").url();
        String gone = server().url();
        servers.get(2).stop();
        savedPlaylist(new AudioItem("No page", missing, "", AudioItem.TrackType.STREAM),
                new AudioItem("Bad page", bad, "", AudioItem.TrackType.STREAM),
                new AudioItem("Gone", gone, "", AudioItem.TrackType.STREAM),
                new AudioItem("Lost asset", "lost.wav", "Not in the app", AudioItem.TrackType.ASSET));
        Audio520871 screen = open();

        // a missing page (-3) or a bad one (-1) gives the failure message, and then the dialog with
        // the title alone, without asking again; only the latest such stream is remembered
        failsWithMessage(screen, 0);
        showsTitleAlone(screen, 0, "No page");
        failsWithMessage(screen, 1);
        showsTitleAlone(screen, 1, "Bad page");
        // Row 1 is now the remembered stream, so row 0 is asked for again and fails again.
        failsWithMessage(screen, 0);
        // an unreachable server (-2) may come back, so it is asked again
        failsWithMessage(screen, 2);
        failsWithMessage(screen, 2);

        // an asset that cannot be opened still shows what the list knows of it
        Dialog info = trackInfo(screen, 3);
        assertEquals("Lost asset", AppHarness.field(info, R.id.title_text));
        assertEquals("Not in the app", AppHarness.field(info, R.id.description_text));
        assertNull(AppHarness.field(info, R.id.artist_text));
    }

    private void failsWithMessage(Audio520871 screen, int row) throws InterruptedException {
        // Clears earlier toasts so the latest toast can only come from this lookup.
        ShadowToast.reset();
        // On failure the progress dialog stays the latest dialog and no info dialog follows.
        assertTrue(trackInfo(screen, row) instanceof ProgressDialog);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    private void showsTitleAlone(Audio520871 screen, int row, String title) throws InterruptedException {
        Dialog info = trackInfo(screen, row);
        assertEquals(title, AppHarness.field(info, R.id.title_text));
        assertNull(AppHarness.field(info, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughBothPermissionsToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(harness.app.getSystemService(AppOpsManager.class));
        // With write-settings denied before the screen opens, the first pick shows a confirmation
        // dialog before anything else.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio520871 screen = open();
        AppHarness.pickFromRowMenu(screen, 1, "Set as notification sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent targets this app's package through a package: data uri.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // After the settings result, the storage permission is requested with request code 2, and
        // the grant below answers that code.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHarness.pickFromRowMenu(screen, 0, "Set as ringtone");
        // Both permissions are held now, so these picks start the service directly.
        AppHarness.pickFromRowMenu(screen, 2, "Set as alarm sound");

        List<String> set = new ArrayList<>();
        // Drains every started service in order and keeps only SetRingtoneService intents. Each is
        // recorded as title and ringtone type, so order and pairing are checked together.
        for (Intent intent; (intent = shadowOf(harness.app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                AudioItem item = intent.getParcelableExtra(AppHarness.P + "SetRingtoneService.AUDIO_ITEM");
                set.add(item.title + " " + intent.getIntExtra(AppHarness.P + "SetRingtoneService.RINGTONE_TYPE", 0));
            }
        }
        assertEquals(Arrays.asList("Tone A " + RingtoneManager.TYPE_NOTIFICATION, "Tone C " + RingtoneManager.TYPE_RINGTONE,
                "Episode 1 " + RingtoneManager.TYPE_ALARM), set);
    }

    @Test
    public void upReturnsToTheLauncher() {
        Audio520871 screen = open();
        ArrayList<View> up = new ArrayList<>();
        // Finds the toolbar's up button by its "Navigate up" content description and clicks it, as
        // a user would.
        screen.getWindow().getDecorView().findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
