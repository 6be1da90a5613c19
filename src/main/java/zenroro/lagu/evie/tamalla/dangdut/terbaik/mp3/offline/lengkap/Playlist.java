/*
 * Holds a playlist's tracks and the index of the one playing, and steps through them either in
 * list order or in a shuffled order kept beside the list. Three helpers build one: PlaylistBuilder
 * from resource arrays on the calling thread, PlaylistExpander on a worker thread that also lists
 * folders on shared storage, and PlaylistLoader from a JSON file, which it also writes. The first
 * two share addEntries. next(), previous() and shuffle() work through the order array, while
 * positionOf and trackAt translate between a track's list index and its play position.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none), its repeat and shuffle modes and
 * the metadata the playlist managers carry over. The list keeps its order on screen; shuffling
 * changes only the order in which next() and previous() go through it.
 */
public class Playlist {

    public enum PlaylistSource { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** File name endings of the audio files a folder entry brings into the playlist. */
    private static final List<String> AUDIO_EXTENSIONS =
            Arrays.asList("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac", "mid", "amr");

    /**
     * One generator shared by every playlist's shuffle(); it is not seeded, so each run gives a
     * different order.
     */
    private static final Random random = new Random();

    /**
     * The identity that isSameAs compares; PlaylistBuilder sets it to the same string as name.
     */
    String id;
    String name;
    String description;
    PlaylistSource source;
    String category;
    String extras;
    String author;
    String artwork;
    String version;
    String language;
    /**
     * Carried through the managers and the JSON file; unlike PlaylistLoader.timestamp, write does
     * not set it.
     */
    long timestamp;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by PlaylistLoader, so a playlist read from a file starts as Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The asset folder of the asset tracks; null or "" for the top of the assets. */
    String folder;
    /** The activity that shows this playlist. */
    String ownerClassName;

    /**
     * The list passed to the constructor, kept as is; the length of order is fixed from its size
     * there.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order[k] is the index of the k-th track to play. */
    private int[] order;
    /**
     * Is -1 when no track is chosen; setCurrentIndex and fromJson accept any number, and getItem
     * turns an out-of-range index into null.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so a playlist switched to SHUFFLE plays in list order until
     * shuffle() runs.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * A barrier between threads: a playlist built on a manager's worker thread and handed over
     * through a static field is seen whole by the thread that calls this before reading it.
     */
    static synchronized void sync() {
    }

    /** True when the arrays hold a folder entry, which only the manager's EXPAND can list. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array, and an entry with an empty file name is not
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FOLDER && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps the "no track" value from ever counting as current.
        return index != -1 && index == currentIndex;
    }

    /** The key of the track in the offline cache, which is keyed by location. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches and returns the first hit, so among duplicate tracks
            // only the lowest index is found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null location are skipped, so a null uri argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps in another version: the same id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean contentEquals(Object other) {
        if (other == this) {
            return true;
        }
        // Checks the same id and the same size first, then compares track by track; the play
        // order, current index and modes are not compared.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Every index except the current one is shuffled; when currentIndex is -1 or out of range,
        // none is held back and all tracks are shuffled.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int k = 0;
        // Example: with three tracks and current 1, rest [0, 2] shuffled to [2, 0] gives order [1,
        // 2, 0].
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int index : rest) {
            order[k++] = index;
        }
    }

    public boolean sharesOrderWith(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves to the next track of the play order. When a track ends under ONE_TRACK it stays; at
     * the end of the order it wraps under ALL_TRACKS, and otherwise stays where it is.
     *
     * @return false when there is no next track to play
     */
    public boolean next(TrackAdvance reason) {
        // An empty list has no track to move to, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }
        // The index stays as it is and true tells the caller to play the same track again; a
        // manual skip goes past this check.
        if (reason == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example in SHUFFLE with order [2, 0, 1] and current track 0: positionOf gives 1, so the
        // next position is 2 and the new track is 1. With no current track, positionOf gives -1,
        // so the first track of the play order is chosen.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; at the start it wraps under ALL_TRACKS and
     * otherwise stays where it is.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From no current track (-1) the position becomes -2; under ALL_TRACKS that wraps to the
        // last position, and otherwise the method returns false.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int positionOf(int index) {
        // In list order a play position equals the track index; an invalid index maps to -1, so
        // next() starts at position 0.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        // A linear search of the shuffled order; it gives -1 when the index is not in it.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // position is always within 0..size-1 here, because next() and previous() wrap it or
        // return before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Adds one track per entry of the four parallel arrays; a folder entry adds the audio files of
     * that folder of the shared storage, sorted by name. Stops early once the expander is
     * cancelled.
     */
    private static void addEntries(List<AudioItem> items, String[] files, String[] titles,
                                   String[] descriptions, String[] types, PlaylistExpander expander) {
        // The cancel flag is checked only before each entry, so a folder already being listed is
        // finished first; a null expander never stops the loop.
        for (int i = 0; i < files.length && (expander == null || !expander.cancelled); i++) {
            // The title, description and type arrays may be shorter than files: missing titles and
            // descriptions become empty, and a missing type is parsed from null.
            String description = i < descriptions.length ? descriptions[i] : "";
            AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
            // Every type except FOLDER becomes one track, with the entry's file string as its
            // location.
            if (type != AudioItem.TrackType.FOLDER) {
                items.add(new AudioItem(i < titles.length ? titles[i] : "", files[i], description, type));
                continue;
            }
            // The folder path is taken relative to the external storage root; listFiles gives null
            // for a path that is not a readable directory, and that entry then adds nothing.
            File[] found = new File(Environment.getExternalStorageDirectory(), files[i]).listFiles();
            if (found == null) {
                continue;
            }
            // File sorts by path name, which within one folder means by file name.
            Arrays.sort(found);
            for (File file : found) {
                String fileName = file.getName();
                int dot = fileName.lastIndexOf('.');
                // dot > 0 rejects names with no dot and names whose last dot is the first
                // character, such as .mp3. The ending is matched case-insensitively, so Song.MP3
                // becomes a FILE track titled Song, with the folder entry's description.
                if (file.isFile() && dot > 0
                        && AUDIO_EXTENSIONS.contains(fileName.substring(dot + 1).toLowerCase(Locale.US))) {
                    items.add(new AudioItem(fileName.substring(0, dot), file.getAbsolutePath(), description,
                            AudioItem.TrackType.FILE));
                }
            }
        }
    }

    /** Builds a playlist in the activity from its four resource arrays. */
    public static class PlaylistBuilder {
        /** The playlist's identifier, "Audio5208xx/playlist_...". */
        String name;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used here; addTracks reads from the context it is given.
         */
        PlaylistBuilder(Context context) {
        }

        /**
         * Can be called repeatedly; each call appends its tracks after those added before.
         */
        PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                  int typesResId) {
            Resources resources = context.getResources();
            // No expander is passed, so folder entries are listed at once on this thread and
            // cannot be cancelled.
            addEntries(items, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), null);
            return this;
        }

        Playlist build() {
            // The name serves as the id too. The item list is copied so that later addTracks calls
            // do not change a playlist already built.
            Playlist playlist = new Playlist(name, name, new ArrayList<>(items));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // With no current track yet, shuffle() puts every track in random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands the four string arrays into a playlist on a manager's worker thread, listing the
     * folder entries; cancel() may come from the main thread.
     */
    public static class PlaylistExpander {
        String description;
        PlaylistSource source;
        String category;
        String extras;
        String author;
        String artwork;
        String version;
        String language;
        long timestamp;
        String ownerClassName;
        private final String id;
        private final String name;
        /**
         * The flags are volatile because expand runs on a worker thread while the state queries
         * and cancel are called from other threads.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Set only when expand finishes without a cancel; build() returns it.
         */
        private Playlist result;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set first so that isPending turns false and isRunning true for the whole expansion.
            started = true;
            List<AudioItem> items = new ArrayList<>();
            addEntries(items, files, titles, descriptions, types, this);
            // A cancel seen here drops the whole result, even if addEntries had already gone
            // through every entry.
            if (!cancelled) {
                Playlist playlist = new Playlist(id, name, items);
                playlist.description = description;
                playlist.source = source;
                playlist.category = category;
                playlist.extras = extras;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.version = version;
                playlist.language = language;
                playlist.timestamp = timestamp;
                playlist.ownerClassName = ownerClassName;
                result = playlist;
            }
            // Also set on the cancelled path, so isRunning ends false either way.
            finished = true;
            return this;
        }

        /** The expanded playlist, or null when the expansion was cancelled. */
        Playlist build() {
            return result;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
     * was written. A manager cancels a read from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a manager sets CANCELLED from the main thread while read or write runs
         * on another thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * CANCELLED is final: no later call moves the loader out of it, not even the RUNNING set
         * at the start of read or write.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A cancelled read, or a file
         * that is no playlist, returns normally with isCancelled() or hasFailed() true.
         */
        void read(Context context, String filename) throws IOException {
            finish(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            // An IOException from opening or reading propagates to the caller, and the reader is
            // closed either way.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    // Checked once per chunk of up to 4096 chars; returning here leaves the
                    // previous playlist and timestamp in place.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // This is the time the file was written, not the playlist's own timestamp inside
                // it. It is assigned before the playlist is parsed, so it changes even when
                // parsing then fails.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /**
         * The context is not used. The result is null until a read succeeds, unless the loader was
         * made with a playlist.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            finish(LoaderState.RUNNING);
            String text;
            try {
                // The write time is also kept in the loader, so the caller can read it after
                // write.
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist)).toString();
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(text);
            }
            finish(LoaderState.DONE);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value stores no key, so null fields are absent from
                // the file and optString reads them back as null.
                tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("type", item.trackType.name()));
            }
            // The play order is stored too, so a shuffled playlist comes back in the same order.
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("source", playlist.source != null ? playlist.source.name() : null)
                    .put("category", playlist.category).put("extras", playlist.extras)
                    .put("author", playlist.author).put("artwork", playlist.artwork)
                    .put("version", playlist.version).put("language", playlist.language)
                    .put("timestamp", playlist.timestamp).put("folder", playlist.folder)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("order", order).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required, and an unknown type name throws
                // IllegalArgumentException; the other track fields are optional.
                AudioItem item = new AudioItem(track.optString("title", null), track.getString("uri"),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // id, repeatMode, shuffleMode and currentIndex are required; a missing one throws
            // JSONException, and read then marks the loader FAILED.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
            playlist.description = json.optString("description", null);
            String source = json.optString("source", null);
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            playlist.category = json.optString("category", null);
            playlist.extras = json.optString("extras", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.version = json.optString("version", null);
            playlist.language = json.optString("language", null);
            // optLong gives 0 when the key is absent.
            playlist.timestamp = json.optLong("timestamp");
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Taken as stored, without a range check; getItem returns null for an index that does
            // not fit.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            // An order whose length differs from the track count is ignored and the constructor's
            // identity order stays; for example, 3 tracks with a stored order of 4 entries play in
            // list order.
            if (order.length() == items.size()) {
                for (int k = 0; k < order.length(); k++) {
                    playlist.order[k] = order.getInt(k);
                }
            }
            return playlist;
        }
    }
}
