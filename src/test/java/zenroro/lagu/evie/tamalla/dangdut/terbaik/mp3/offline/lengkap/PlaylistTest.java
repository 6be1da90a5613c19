/*
 * Checks Playlist navigation, shuffling, folder expansion and loading under Robolectric. Most
 * tests build a fresh playlist from the Audio520868 resource arrays with a chosen repeat mode,
 * then move its current index with previous() and next() and read back the result. The expander
 * test writes real files under Robolectric's external storage and expands a folder entry into file
 * tracks. The loader test writes a bad file into the app's private files directory. No playlist is
 * shared between tests.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application context, used both to read the track resource arrays and to write
     * private files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the builder's name and repeatMode fields before addTracks() and build(). The four
     * arrays are parallel, one entry per track. The assertions below depend on this set having
     * three tracks, with indices 0 to 2.
     */
    private Playlist build(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio520868/test";
        builder.repeatMode = repeat;
        return builder.addTracks(context, R.array.Audio520868_track_files, R.array.Audio520868_track_titles,
                R.array.Audio520868_track_descriptions, R.array.Audio520868_track_types).build();
    }

    @Test
    public void previousWrapsOnlyUnderAllTracksAndAManualNextLeavesARepeatedTrack() {
        // A freshly built playlist with repeat OFF refuses to step back, so previous() returns
        // false.
        assertFalse(build(Playlist.RepeatMode.OFF).previous());
        Playlist all = build(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, previous() from index 0 wraps to the last index, 2.
        all.setCurrentIndex(0);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = build(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK does not hold a MANUAL advance: next() still moves from index 1 to index 2.
        assertTrue(one.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = build(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // shuffleMode is a plain field and must be set before shuffle() for the shuffled order to
        // be used.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // AUTOMATIC next() walks the shuffled order and returns false at its end, because repeat
        // is OFF. A false from set.add would mean a track came twice. The size check of 3 means
        // the current track (index 1) was not replayed later.
        while (playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        int last = playlist.getCurrentIndex();
        // Stepping back and then forward with MANUAL returns to the last shuffled track. This
        // shows that both directions follow the shuffled order, not index order.
        assertTrue(playlist.previous());
        assertTrue(playlist.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void onlyPlaylistsWithAFolderEntryAreExpandable() {
        // isExpandable takes the types array and the files array. The 868 set has no folder entry;
        // the 870 set has one.
        assertFalse(Playlist.isExpandable(context, R.array.Audio520868_track_types, R.array.Audio520868_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio520870_track_types, R.array.Audio520870_track_files));
    }

    @Test
    public void expanderListsTheAudioFilesOfAFolderEntry() throws Exception {
        // The folder mixes an upper-case .MP3 file, an .ogg file, a .jpg file and a directory
        // named sub.mp3. The expected size of 3 (one asset plus two audio files) means the image
        // and the directory are skipped, and the extension match ignores case.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        assertTrue(new File(music, "b song.MP3").createNewFile());
        assertTrue(new File(music, "a song.ogg").createNewFile());
        assertTrue(new File(music, "cover.jpg").createNewFile());
        assertTrue(new File(music, "sub.mp3").mkdir());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // The arrays are files, titles, descriptions and types, in that order. The folder entry
        // expands in place after the asset entry.
        Playlist playlist = expander.expand(new String[]{"tone_a.wav", "Music"}, new String[]{"Tone A", "Music"},
                new String[]{"A", "From Music"}, new String[]{"asset", "folder"}).build();
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        // Expanded files come in name order ("a song" before "b song"). Each title is the file
        // name without its extension.
        assertEquals("a song", playlist.getItem(1).title);
        // An expanded track gets the file's absolute path as its uri, the FILE type, and the
        // folder entry's description.
        assertEquals(new File(music, "b song.MP3").getAbsolutePath(), playlist.getItem(2).uri);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).trackType);
        assertEquals("From Music", playlist.getItem(2).description);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        // cancel() before expand() makes build() return null.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[]{"Music"}, new String[]{""}, new String[]{""}, new String[]{"folder"}).build());
    }

    @Test
    public void loaderFailsOnAFileThatIsNotJson() throws Exception {
        // The file holds only "{". read() does not throw on it; the failure shows only through
        // hasFailed().
        context.openFileOutput("bad.json", Context.MODE_PRIVATE).write("{".getBytes());
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.read(context, "bad.json");
        assertTrue(bad.hasFailed());
    }
}
