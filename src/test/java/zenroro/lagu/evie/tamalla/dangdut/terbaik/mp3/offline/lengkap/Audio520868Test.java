/*
 * Drives the Audio520868 playlist screen end to end through AppHarness, checking both its views
 * and the shared AudioService. Each action is followed by harness.run or harness.play, so queued
 * service intents and due main-thread work finish before the assertions; the tap, tapRow and
 * choose helpers keep that act-then-run order. Time advances only through play, so each elapsed
 * position is the exact sum of the millis passed. endTest resets LocalBroadcastManager, so screens
 * left open hear no later test.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Audio520868Test {

    /**
     * Prefix of SetRingtoneService's extra keys.
     */
    private static final String RINGTONE = AppHarness.P + "SetRingtoneService.";

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh harness and
     * AudioService.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void endTest() throws Exception {
        AppHarness.forgetReceivers();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        harness.run();
    }

    private void tapRow(Activity screen, int position) {
        AppHarness.tapRow(screen, position);
        harness.run();
    }

    private void choose(Activity screen, int id) {
        AppHarness.optionsMenu(screen).performIdentifierAction(id, 0);
        harness.run();
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracksAndControls() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        assertEquals("First playlist", screen.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        // The list has three rows. Row 2 is the third, and it must be laid out before its holder
        // can be read.
        assertEquals(3, recycler.getAdapter().getItemCount());
        View row = recycler.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Tone E", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A tone of 659 Hz", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // Before anything plays, only play shows; pause is gone.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        AppHarness.tapRow(screen, 1);
        harness.run();
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
        assertEquals("Tone C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        harness.play(2000);
        // 2000 ms into the track reads 0:02. The total is TRACK_MILLIS, 60000 ms, shown as 1:00,
        // and the seek bar's max is that length in ms.
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(AppHarness.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void aTrackStartedByTheLaunchIntentPlaysOnWhenTheScreenTurns() {
        ActivityController<Audio520868> controller = Robolectric.buildActivity(Audio520868.class,
                new Intent(harness.app, Audio520868.class).putExtra("AutoPlayTrack", 1)).setup();
        harness.run();
        assertEquals("Tone C", harness.audio.getNowPlayingText());
        harness.play(5000);
        // The screen is recreated 5000 ms in; 1000 ms more gives 6000 ms, shown as 0:06, so
        // recreating neither restarted nor paused the track.
        controller.recreate();
        harness.play(1000);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
        assertEquals("0:06", text(controller.get(), R.id.time_current));
    }

    @Test
    public void pauseAndPlay() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        tapRow(screen, 0);
        harness.play(5000);
        // Pauses 5000 ms into Tone A.
        tap(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility()); // blinks
        harness.play(3000);
        // Three seconds later the text still reads 0:05, so the position did not advance while
        // paused.
        assertEquals("0:05", text(screen, R.id.time_current));
        tap(screen, R.id.play);
        harness.play(1500);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // 5000 + 1500 = 6500 ms, shown as 0:06 because partial seconds are dropped; resuming kept
        // both the position and the track.
        assertEquals("0:06", text(screen, R.id.time_current));
        assertEquals("Tone A", text(screen, R.id.track_title));
    }

    @Test
    public void nextAndPreviousWhileThisListPlays() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        tapRow(screen, 0);
        harness.play(3000);
        // Next is tapped 3000 ms into Tone A. 1500 ms later Tone C shows 0:01, so the next track
        // starts from zero.
        tap(screen, R.id.next);
        harness.play(1500);
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_current));
        // Prev goes back to Tone A, and playback continues.
        tap(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
    }

    @Test
    public void nextAndPreviousWhileAnotherListPlaysOnlyMoveTheMark() {
        Playlist other = new Playlist.PlaylistBuilder(harness.app).addTracks(harness.app, R.array.Audio520870_track_files,
                R.array.Audio520870_track_titles, R.array.Audio520870_track_descriptions, R.array.Audio520870_track_types).build();
        // A different id marks this list as not the screen's own.
        other.id = "another screen's list";
        harness.audio.setPlaylist(other);
        // Starts track 1 of the other list directly on the service, before the screen exists.
        harness.audio.onStartCommand(new Intent(harness.audio.getPlayAction()).putExtra(AppHarness.P + "extra.TRACK_INDEX", 1), 0, 1);
        Audio520868 screen = harness.open(Audio520868.class).get();
        // The screen shows no track, because what plays belongs to the other list.
        assertEquals("No track", text(screen, R.id.track_title));
        tap(screen, R.id.next);
        tap(screen, R.id.next);
        tap(screen, R.id.next);
        tap(screen, R.id.prev);
        // The other list's track keeps playing through the taps.
        assertEquals("Tone G", harness.audio.getNowPlayingText());
        tap(screen, R.id.play); // plays the marked track
        // The taps' net moves left the mark on the row whose track is Tone C.
        assertEquals("Tone C", text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        long t = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        // x is the middle of the track area between the paddings, halfway along the bar.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at one point, 10 ms apart, act as a tap at that spot.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        harness.run();
        // Halfway along a max of 60000 gives 30000 ms; the service's position and the 0:30 label
        // agree with it.
        assertEquals(30000, seekBar.getProgress());
        assertEquals(30000, harness.audio.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void stopInTheMenuStops() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        tapRow(screen, 0);
        harness.play(3000);
        choose(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop resets the time to 0:00 and clears the title to empty text, unlike the No track
        // shown before anything played.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKeptOnRecreation() {
        ActivityController<Audio520868> controller = harness.open(Audio520868.class);
        Audio520868 screen = controller.get();
        // Each indicator tap shows a toast naming the new mode.
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // On, the icon takes the accent tint of the play button
        assertEquals(((ImageButton) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The repeat button moves to single-track mode, which shows the repeat-one icon and is
        // checked in the menu.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = AppHarness.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        choose(screen, R.id.repeat_mode_all);
        choose(screen, R.id.shuffle_mode_off);
        // Menu choices set repeat-all and shuffle-off just before recreating, so the new screen
        // must read them back.
        controller.recreate();
        harness.run();
        screen = controller.get();
        menu = AppHarness.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // With shuffle off, its icon loses the accent tint; repeat-all uses the plain repeat icon
        // with the tint.
        assertNotEquals(((ImageButton) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(((ImageButton) screen.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getRepeatMode());
    }

    @Test
    public void withShuffleOnEveryTrackPlaysOnceFromTheOneTapped() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        // The first tap starts playback, so shuffle is turned on while a track plays; the second
        // tap makes Tone C the starting track.
        tapRow(screen, 0);
        tap(screen, R.id.indicator_shuffle);
        tapRow(screen, 1);
        assertEquals("Tone C", harness.audio.getNowPlayingText());
        Set<String> played = new HashSet<>();
        while (harness.audio.getPlayerState() == AudioService.PlayerState.Playing) {
            // add returns false for a track heard before, which fails the test on any repeat.
            assertTrue(played.add(harness.audio.getNowPlayingText()));
            // Advancing a full TRACK_MILLIS ends the current track.
            harness.play(AppHarness.TRACK_MILLIS);
        }
        // The loop ends when playback stops: three distinct tracks play, then the state is Stopped
        // instead of a fourth track.
        assertEquals(3, played.size());
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getPlayerState());
    }

    @Test
    public void shareInTheMenuAndInATracksMenu() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        // Share in the menu starts an ACTION_SEND activity whose text names what is playing.
        choose(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Audio", share.getStringExtra(Intent.EXTRA_TEXT)); // nothing played yet
        tapRow(screen, 1);
        choose(screen, R.id.share);
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The row menu shares that row's track, Tone E, even though Tone C is playing.
        AppHarness.pickFromRowMenu(screen, 2, "Share");
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsProgressThenTheTracksFields() throws Exception {
        Audio520868 screen = harness.open(Audio520868.class).get();
        AppHarness.pickFromRowMenu(screen, 1, "Track info");
        // Shown dialog 0 is the row menu and shown dialog 1 is the progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        // The loop sleeps in real time between idles, for up to 100 rounds of 20 ms, while the
        // screen still has the dialog with id 3, so work done off the main thread can post its
        // result.
        for (int i = 0; i < 100 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(20);
            harness.idle();
        }
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone C", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A tone of 523 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAsksForWriteSettingsThenStorage() {
        // Storage is mounted and the write-settings app op is errored, so the app lacks that right
        // before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) harness.app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = harness.app.getApplicationInfo().uid;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, harness.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio520868 screen = harness.open(Audio520868.class).get();

        AppHarness.pickFromRowMenu(screen, 1, "Set as ringtone");
        // OK on the explanation dialog leads to the system write-settings screen, which is started
        // for a result.
        pressOk();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user allows it on the settings screen and comes back
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, harness.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result returns to the screen, which then asks for storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        grantStorage(screen);
        Intent set = shadowOf(harness.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The service intent carries the type chosen by the menu entry and the tapped row's
        // AudioItem.
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Tone C", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);

        // Both rights held: straight on
        AppHarness.pickFromRowMenu(screen, 0, "Set as notification sound");
        // With both rights held, the notification entry starts the service at once with type 2,
        // and no dialog appears.
        assertEquals(2, shadowOf(harness.app).getNextStartedService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // Storage taken back: the reason is shown before asking again
        shadowOf(harness.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denied storage plus the rationale flag makes the screen show its reason dialog, which
        // pressOk dismisses before the request is made.
        shadowOf(harness.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        AppHarness.pickFromRowMenu(screen, 2, "Set as alarm sound");
        pressOk();
        grantStorage(screen);
        set = shadowOf(harness.app).getNextStartedService();
        // Type 4 and Tone E come from the alarm entry and row 2.
        assertEquals(4, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    private void pressOk() {
        // button1 is the dialog's positive button; idling runs what its click posted.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        harness.idle();
    }

    /** The system asks for the storage permission the screen requests, and the user allows it. */
    private void grantStorage(Activity screen) {
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(harness.app).grantPermissions(asked);
        // Dispatches the permission result the way the framework delivers a requestPermissions
        // answer, so the screen's result callback runs with the grant.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(screen).getLastRequestedPermission().requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void upReturnsToTheLauncher() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        Toolbar toolbar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Every ImageButton child of the toolbar is clicked; the screen must then start
        // MainActivity and be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the Up arrow
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
