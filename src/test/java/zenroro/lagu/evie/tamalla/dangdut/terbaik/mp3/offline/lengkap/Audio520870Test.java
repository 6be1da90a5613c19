/*
 * Robolectric tests drive the Audio520870 screen through AppHarness, which opens activities, lets
 * queued work finish and exposes the audio service. The tests check list building, playback
 * controls, menus, sharing, track info and setting sounds. Each test calls open() first, which
 * stores the controller and activity in fields that every helper here reads. Files in the external
 * Music folder, or a playlist JSON written by savedList, must be in place before open(), because
 * the screen builds its list when it is created. endTest stops any LiveStreamServer a test started
 * and clears receivers registered during the test.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.LiveStreamServer;

/** The second playlist screen, run as a user runs it: its list holds two assets and the Music folder. */
@RunWith(RobolectricTestRunner.class)
public class Audio520870Test {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own harness.
     */
    private final AppHarness harness = new AppHarness();
    /**
     * The folder whose files the screen adds as rows after its two asset tracks; musicFile creates
     * it only when a test needs it.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
    /**
     * Set by open(); tests use it to pause, stop, destroy or recreate the screen.
     */
    private ActivityController<Audio520870> controller;
    /**
     * Read by titles, markedRow, text, tap, menu, sharedText and trackInfo, so open() must run
     * before any of them.
     */
    private Audio520870 screen;
    /**
     * Stays null unless a test needs a live stream; endTest stops it only when it is set.
     */
    private LiveStreamServer server;

    @After
    public void endTest() throws Exception {
        if (server != null)
            server.stop();
        AppHarness.forgetReceivers();
    }

    private Audio520870 open() {
        // Keeping the controller lets a test run the rest of the lifecycle and then open the
        // screen again on the same app.
        controller = harness.open(Audio520870.class);
        return screen = controller.get();
    }

    private void musicFile(String name) throws Exception {
        music.mkdirs();
        // createNewFile returns false when the file already exists, so this assertion fails if a
        // test reuses a name.
        assertTrue(new File(music, name).createNewFile());
    }

    /** A saved playlist, as the manager keeps it, of tracks given as uri, title, type. */
    private void savedList(String... tracks) throws Exception {
        // Four parallel arrays of uri, title, description and type, one slot per complete triple;
        // integer division drops a trailing partial triple. Example: six arguments give two
        // tracks, and seven still give two.
        String[][] arrays = new String[4][tracks.length / 3];
        for (int i = 0; i < tracks.length / 3; i++) {
            arrays[0][i] = tracks[3 * i];
            arrays[1][i] = tracks[3 * i + 1];
            // The description is derived from the title, so a track titled "Remote tone" gets
            // "About Remote tone", which trackInfoOfARemoteFile expects.
            arrays[2][i] = "About " + tracks[3 * i + 1];
            arrays[3][i] = tracks[3 * i + 2];
        }
        Playlist list = new Playlist.PlaylistExpander("Audio520870/playlist_960384_730153_520870", "Second")
                .expand(arrays[0], arrays[1], arrays[2], arrays[3]).build();
        // Written under the file name that the launcher test finds after a first open, so it must
        // be written before open() for the screen to read it.
        new Playlist.PlaylistLoader(list).write(harness.app, "Audio520870_playlist.json");
    }

    private List<String> titles() {
        // The cast assumes the recycler's adapter is a PlaylistAdapter; any other adapter throws
        // ClassCastException.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(((PlaylistAdapter) adapter).getItem(i).title);
        return titles;
    }

    /** The row the list marks as the current track, -1 for none. */
    private int markedRow() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and a layout the recycler binds no rows, and
        // findViewHolderForAdapterPosition would return null. Every row must fit in the 1080 by
        // 1920 area, or the missing holder throws.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        int marked = -1;
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            Drawable background = recycler.findViewHolderForAdapterPosition(i).itemView.getBackground();
            // A row counts as marked only when its background is a plain colour equal to the
            // currentTrack colour. The last match wins, and -1 stays when no row matches.
            if (background instanceof ColorDrawable
                    && ((ColorDrawable) background).getColor() == screen.getResources().getColor(R.color.currentTrack))
                marked = i;
        }
        return marked;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // Lets the work queued by the click finish before the test asserts on the player or the
        // views.
        harness.run();
    }

    private void menu(int id) {
        AppHarness.optionsMenu(screen).performIdentifierAction(id, 0);
        harness.run();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so two shares in a row are read in
        // the order they were sent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Track info of a row: the progress dialog shows while the lookup runs, then what it found. */
    private Dialog trackInfo(int row) throws Exception {
        AppHarness.pickFromRowMenu(screen, row, "Track info");
        // A non-null task means a lookup is running in the background. Until it ends, the progress
        // dialog must be the latest dialog.
        PendingTask task = screen.trackInfoTask;
        if (task != null) {
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            ((AsyncTask<?, ?, ?>) task).get(20, TimeUnit.SECONDS);
        }
        // Runs what the finished task posted back, so the returned dialog is whichever dialog the
        // screen showed last.
        harness.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensItWithTheFolderExpandedFirstAndTheSavedListAfterThat() throws Exception {
        musicFile("Song one.mp3");
        open();
        assertEquals(Arrays.asList("Tone E", "Tone G", "Song one"), titles());
        // The first open saves its expanded list to this file.
        assertTrue(harness.app.getFileStreamPath("Audio520870_playlist.json").exists());

        musicFile("Song two.mp3");
        // The full lifecycle ends before the second open, so the reopened screen reads the saved
        // list. That is why "Song two", added in between, does not appear.
        controller.pause().stop().destroy();
        open();
        assertEquals(Arrays.asList("Tone E", "Tone G", "Song one"), titles());
    }

    @Test
    public void aFreshOpenLeavesAnotherListPlaying() throws Exception {
        // Starts row 1 of the Audio520868 list playing, which is "Tone C".
        AppHarness.tapRow(harness.open(Audio520868.class).get(), 1);
        harness.run();
        savedList("tone_e.wav", "Tone E", "asset");
        // Opens this screen with the saved list already loaded. The track started on the other
        // screen must keep playing.
        harness.openListFirst(Audio520870.class, Audio520870_PlaylistManager.class);
        assertEquals("Tone C", harness.audio.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
    }

    @Test
    public void refreshReExpandsAndPicksUpANewFile() throws Exception {
        musicFile("Song one.mp3");
        open();
        musicFile("Song two.mp3");
        // Refresh builds the list again from the assets and the folder, so the new file now
        // appears after the others.
        menu(R.id.refresh);
        assertEquals(Arrays.asList("Tone E", "Tone G", "Song one", "Song two"), titles());
    }

    @Test
    public void tappingATrackPlaysIt() {
        open();
        AppHarness.tapRow(screen, 1);
        harness.run();
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
        assertEquals("Tone G", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Advances playback by 2000 ms, so the elapsed time shows "0:02". The total shows the
        // harness track length, and the seek bar's maximum equals that length.
        harness.play(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(AppHarness.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pauseAndPlay() {
        open();
        AppHarness.tapRow(screen, 0);
        harness.run();
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousWhileThisListPlaysAndWhileItDoesNot() {
        // Another list plays "Tone A". On this screen, next and prev move only this list's marker
        // and leave "Tone A" playing.
        AppHarness.tapRow(harness.open(Audio520868.class).get(), 0);
        harness.run();
        open();
        tap(R.id.next);
        tap(R.id.next);
        assertEquals(1, markedRow());
        tap(R.id.prev);
        assertEquals(0, markedRow());
        assertEquals("Tone A", harness.audio.getCurrentItem().title);

        // Once this list plays, next and prev change the playing track itself.
        AppHarness.tapRow(screen, 0);
        harness.run();
        tap(R.id.next);
        assertEquals("Tone G", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. A progress of 30000 ms
        // seeks the player and shows "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        harness.run();
        assertEquals(30000, harness.audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void stopInTheMenuStops() {
        open();
        harness.play(5000);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getPlayerState());
        // Stopping resets the elapsed time to "0:00" and shows the play button again.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAfterRecreation() {
        open();
        // One tap turns shuffle on. One tap on repeat selects repeat-one, which sets the
        // repeat-one icon, and the menu then switches repeat to all tracks.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getRepeatMode());

        // Recreating the screen rebuilds the options menu, and its checked items must match the
        // player's shuffle and repeat modes.
        controller.recreate();
        screen = controller.get();
        harness.run();
        assertTrue(AppHarness.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(AppHarness.optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareInTheMenuAndInATracksContextMenu() {
        open();
        menu(R.id.share);
        // With nothing tapped yet, the menu's share uses the first row, "Tone E". The row menu
        // shares the row that was picked.
        assertEquals("Listening to Tone E", sharedText());
        AppHarness.pickFromRowMenu(screen, 1, "Share");
        assertEquals("Listening to Tone G", sharedText());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        open();
        Dialog info = trackInfo(1);
        assertEquals("Tone G", AppHarness.field(info, R.id.title_text));
        assertEquals("A tone of 784 Hz", AppHarness.field(info, R.id.description_text));
        // Asset tracks have no stream status, so that field is left empty.
        assertNull(AppHarness.field(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTagsWithTheYear() throws Exception {
        String url = "https://example.com/tone.mp3";
        // Tags are registered under the track's uri before the screen opens, so the lookup finds
        // them by that uri.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        savedList(url, "Remote tone", "remote");
        open();
        Dialog info = trackInfo(0);
        assertEquals("Remote tone", AppHarness.field(info, R.id.title_text));
        assertEquals("Oscillator", AppHarness.field(info, R.id.artist_text));
        assertEquals("Tones", AppHarness.field(info, R.id.album_text));
        assertEquals("2024", AppHarness.field(info, R.id.year_text));
        assertEquals("About Remote tone", AppHarness.field(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // Listener numbers are current, unique, peak and maximum, and each becomes its own line of
        // the status text. The title field joins the list title and the stream title with a blank
        // line.
        server = new LiveStreamServer().start().setTitle("Tone - Live").setListeners(3, 2, 7, 50).setBitrate(64);
        savedList(server.url(), "Live tone", "stream");
        open();
        Dialog info = trackInfo(0);
        assertEquals("Live tone\n\nTone - Live", AppHarness.field(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMost listeners allowed: 50\nBitrate: 64 kbps",
                AppHarness.field(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoFailureSaysSoAndOnlyAMissingOrBadStatusPageIsNotAskedForAgain() throws Exception {
        // The first server answers but has no status page. The second is stopped at once, so
        // nothing answers at its address.
        server = new LiveStreamServer().start().setStatusPageMissing(true);
        LiveStreamServer gone = new LiveStreamServer().start();
        gone.stop();
        savedList(server.url(), "Live tone", "stream", gone.url(), "Gone tone", "stream");
        open();
        // (Robolectric's removeDialog forgets the progress dialog without dismissing it)
        assertTrue(trackInfo(0) instanceof ProgressDialog);
        // A failed lookup shows a toast and leaves the progress dialog as the latest dialog.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        // After the page comes back, the dialog still shows no status. A stream whose page was
        // missing is not asked for again.
        server.setStatusPageMissing(false);
        Dialog info = trackInfo(0);
        assertEquals("Live tone", AppHarness.field(info, R.id.title_text));
        assertNull(AppHarness.field(info, R.id.shoutcast_text));
        info.dismiss();

        // a server that cannot be reached is asked again each time
        trackInfo(1);
        // The first failure made one toast, and each of these two lookups makes another, for three
        // in all.
        trackInfo(1);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmGoesThroughThePermissionStepsToTheService() {
        // Storage must read as mounted for the set-as-ringtone path to run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        AppOpsManager appOps = harness.app.getSystemService(AppOpsManager.class);
        // Write-settings access is denied, so the screen first shows a dialog. Its positive button
        // opens the system settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AppHarness.pickFromRowMenu(screen, 1, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is allowed before the result arrives, so the screen moves on to request external
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions granted, the next two picks go straight to the service without any
        // dialog.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHarness.pickFromRowMenu(screen, 0, "Set as notification sound");
        AppHarness.pickFromRowMenu(screen, 0, "Set as alarm sound");

        // Expected in order: ringtone for row 1 ("Tone G"), then notification and alarm for row 0
        // ("Tone E").
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] titles = {"Tone G", "Tone E", "Tone E"};
        for (int i = 0; i < 3; i++) {
            Intent set = shadowOf(harness.app).getNextStartedService();
            // Skips services other than SetRingtoneService, such as playback, that the app started
            // in between.
            while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName()))
                set = shadowOf(harness.app).getNextStartedService();
            assertEquals(types[i], set.getIntExtra(AppHarness.P + "SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals(titles[i], ((AudioItem) set.getParcelableExtra(AppHarness.P + "SetRingtoneService.AUDIO_ITEM")).title);
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        open();
        // The home item opens the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
