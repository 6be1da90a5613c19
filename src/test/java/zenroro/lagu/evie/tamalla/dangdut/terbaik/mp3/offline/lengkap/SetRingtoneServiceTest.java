/*
 * Tests SetRingtoneService by building the intent its callers send and calling onHandleIntent
 * directly on a created service. It then captures the single local broadcast the service answers
 * with, either RINGTONE_SET or ERROR. A recording provider registered under MediaStore.AUTHORITY
 * keeps every row the service inserts. Each test follows the default sound URI that
 * RingtoneManager returns back to its row by id. From that row it checks the copied file, its
 * bytes, its title and its type flags.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Action and extra names are this prefix plus a suffix. They must match the service's
     * constants exactly, or the broadcast filter and the extras stop matching.
     */
    private static final String P = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.";

    /** The device's MediaStore: keeps the inserted rows and tells their MIME type. */
    public static class Media extends ContentProvider {
        /**
         * Row i holds the values inserted with id i + 1, because insert() appends and then uses
         * the new list size as the id. The first insert therefore gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Answers with the MIME type stored in the inserted row, so a caller asking for a new
            // URI's type gets what the service wrote. An id that was never inserted throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Delete, query and update do nothing here: they return 0 or null.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private Media media;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the service's media inserts into this
        // provider rather than the platform's.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Every category on an intent must also be on the filter. Adding the default category lets
        // broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, filter);
    }

    /** Sends the intent the activities send and returns the broadcast that answers it. */
    private Intent set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work synchronously on the test thread instead
        // of on the service's worker.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through the main looper, so the receiver only
        // runs after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is expected per request. Removing it leaves the list empty for the
        // next call in a loop.
        assertEquals(1, received.size());
        return received.remove(0);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] tone;
        try (InputStream in = context.getAssets().open("tone_a.wav")) {
            tone = new byte[in.available()];
            in.read(tone);
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Runs once per sound type. For example, at i = 1 the copy must land in the public
        // notifications directory as tone_a.wav, with the asset's bytes and title, and only
        // IS_NOTIFICATION set to true.
        for (int i = 0; i < 3; i++) {
            assertEquals(P + "RINGTONE_SET", set(new AudioItem("Tone A", "tone_a.wav", "", AudioItem.TrackType.ASSET), types[i]).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The row is found from the id at the end of the default URI, minus one, matching how
            // insert() numbered it.
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_a.wav"), copy);
            assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
            assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < 3; j++) {
                // getAsBoolean returns a Boolean. A flag the service did not write is null and
                // fails this comparison, so every flag must be written explicitly.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
        }
    }

    @Test
    public void aTrackThatCannotBeReadSendsError() {
        // missing.wav is not among the assets. The service must answer ERROR, leave the alarm
        // default unset, and insert no media row.
        Intent error = set(new AudioItem("Gone", "missing.wav", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", error.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }
}
