/*
 * Keeps per-key download state in a HashMap guarded by the map's own monitor, creates entries on
 * the first write, and persists the whole map as one JSON object. Writers that can discard a local
 * copy (setPath, mergeFrom) work out what was replaced under the lock and delete the file
 * afterwards, reporting to entryRemovedListener; setStatus reports changes to statusCallback the
 * same way. load builds a fresh map from a file, and save writes through a temporary file renamed
 * over the target.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The offline cache of one cache file: for each key (the URI a track is downloaded from) its
 * status, its "complete" flag, the path of its local copy and a progress value.
 * <p>
 * The map is read and changed from the main thread and from the cache services' worker threads,
 * so every access holds its lock; the callbacks are called without it.
 */
public class AudioCacheMap {

    public interface EntryRemovedListener {
        // removedFromCache is false when the local copy could not be deleted
        void onEntryRemoved(String key, String path, boolean removedFromCache);
    }

    /** Shared placeholder for "no cache"; never changed. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read once into a local before use, so it can be set or cleared from another thread between
     * the check and the call.
     */
    PlaylistConnection.StatusCallback statusCallback;
    EntryRemovedListener entryRemovedListener;

    private static final class Entry {
        boolean complete;
        CacheItem.Status status = CacheItem.Status.NONE;
        String path = "";
        int progress;

        /**
         * mergeFrom takes these snapshots, so no Entry object is ever shared between two maps.
         */
        Entry copy() {
            Entry entry = new Entry();
            entry.complete = complete;
            entry.status = status;
            entry.path = path;
            entry.progress = progress;
            return entry;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    public AudioCacheMap(EntryRemovedListener listener) {
        entryRemovedListener = listener;
    }

    /**
     * Callers must hold the lock; an unknown key gets a default entry (NONE, not complete, empty
     * path, progress 0), so setters on a new key always succeed.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    // true if the key is known in the map
    public synchronized boolean isAvailable(String key) {
        return entries.containsKey(key);
    }

    // true if the key has a complete local copy
    public synchronized boolean isCached(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.complete;
    }

    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        return (entry != null) ? new CacheItem(key, entry.complete, entry.status) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        Entry entry = entries.get(key);
        return (entry != null) ? entry.status : CacheItem.Status.NONE;
    }

    // the path of the key's local copy, "" if it has none
    public synchronized String getPath(String key) {
        Entry entry = entries.get(key);
        return (entry != null) ? entry.path : "";
    }

    public synchronized void setFlag(String key, boolean complete) {
        entry(key).complete = complete;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    // sets the status and tells the status callback when it changed
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            Entry entry = entry(key);
            // Compared before the write, so setting the same status twice reports only once.
            changed = entry.status != status;
            entry.status = status;
        }
        PlaylistConnection.StatusCallback callback = statusCallback;
        if (changed && callback != null) callback.onStatusChanged(key, status);
    }

    // sets the path of the key's local copy; a copy at another path is deleted
    public void setPath(String key, String path) {
        String replaced;
        synchronized (this) {
            Entry entry = entry(key);
            replaced = entry.path;
            entry.path = path;
        }
        // An equal path keeps the file; on the first set the old path is the empty default, which
        // release ignores.
        if (!replaced.equals(path)) release(key, replaced);
    }

    // deletes a local copy the map no longer points to and tells the listener
    private void release(String key, String path) {
        File file = new File(path);
        // With no path, or no file at it, nothing is deleted and the listener is not told.
        if (path.length() == 0 || !file.exists()) return;
        // A failed delete is still reported, with removedFromCache false, while the map already
        // points elsewhere.
        boolean deleted = file.delete();
        EntryRemovedListener listener = entryRemovedListener;
        if (listener != null) listener.onEntryRemoved(key, path, deleted);
    }

    // the folder of the local copies, in the app's cache folder
    public String getDirectory() {
        // AppContext must have been set before any path is made, since the folder sits under its
        // cache directory.
        return new File(AppContext.get().getCacheDir(), "audio").getPath();
    }

    /**
     * A new path for a local copy of the key: the hash of the key and its last segment. A number
     * is added while a file or another key already has that path, so a copy is never written
     * over another.
     */
    public synchronized String generatePath(String key) {
        // Example for key a/b/song.mp3?x=1: the query is cut, leaving a/b/song.mp3; the last
        // segment song.mp3 is kept, and characters other than letters, digits, dot, underscore and
        // dash become underscores.
        String name = key.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Long names keep their last 64 characters, so the extension survives.
        if (name.length() > 64) name = name.substring(name.length() - 64);
        // The hex hash of the whole key, say h, tells apart keys with the same file name:
        // h_song.mp3.
        name = Integer.toHexString(key.hashCode()) + "_" + name;
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Then h_song-1.mp3, h_song-2.mp3 and so on, until a name is free on disk and unclaimed by
        // other keys; the key's own path is not taken in the map, though an existing file there
        // still counts.
        for (int n = 1; file.exists() || isUsedByOther(key, file.getPath()); n++)
            file = new File(getDirectory(), stem + "-" + n + extension);
        return file.getPath();
    }

    private boolean isUsedByOther(String key, String path) {
        for (Map.Entry<String, Entry> entry : entries.entrySet())
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path)) return true;
        return false;
    }

    /**
     * Folds the entries of source into this map. The source's entry wins, except that an entry
     * without a complete copy only brings its status and progress to one with it. A complete copy
     * replaced by one at another path is deleted.
     */
    public void mergeFrom(AudioCacheMap source) {
        // The source is copied under its own lock and merged under this map's lock, so the two
        // locks are never held together.
        Map<String, Entry> incoming = new HashMap<>();
        synchronized (source) {
            for (Map.Entry<String, Entry> item : source.entries.entrySet())
                incoming.put(item.getKey(), item.getValue().copy());
        }
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> item : incoming.entrySet()) {
                Entry theirs = item.getValue();
                Entry mine = entries.get(item.getKey());
                // Example: mine complete at p1, theirs DOWNLOADING without a copy: mine keeps p1
                // and its flag and takes DOWNLOADING and the progress.
                if (mine != null && mine.complete && !theirs.complete) {
                    mine.status = theirs.status;
                    mine.progress = theirs.progress;
                    continue;
                }
                entries.put(item.getKey(), theirs);
                // Example: mine complete at p1, theirs complete at p2: the entry is replaced and
                // p1 is deleted after the lock is released.
                if (mine != null && mine.complete && !mine.path.equals(theirs.path))
                    replaced.add(new String[]{item.getKey(), mine.path});
            }
        }
        for (String[] entry : replaced) release(entry[0], entry[1]);
    }

    /**
     * Cache files: a JSON object in the app's private files, one member per key:
     * {"complete": boolean, "status": Status name, "path": String, "progress": int}.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        // openFileInput throws FileNotFoundException for a missing file, which callers handle
        // apart from other errors.
        try (Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) != -1; ) text.append(buffer, 0, n);
        }
        // The new map has no listener, so deletes it makes report to no one until one is set.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject item = json.getJSONObject(key);
                Entry entry = map.entry(key);
                entry.complete = item.optBoolean("complete");
                // Missing members take defaults: false, NONE, empty path, 0; a status name that is
                // not a Status constant throws IllegalArgumentException.
                entry.status = CacheItem.Status.valueOf(item.optString("status", "NONE"));
                entry.path = item.optString("path");
                entry.progress = item.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON and unknown status names both come out as IOException, so callers see
            // one failure type.
            throw new IOException("Bad cache file " + fileName, e);
        }
        return map;
    }

    // writes the map to the cache file; the file is replaced whole, so no reader sees half of it
    void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Only the snapshot into JSON holds the map's lock; the file write does not block
            // other users of the map.
            synchronized (this) {
                for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                    Entry value = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("complete", value.complete)
                            .put("status", value.status.name()).put("path", value.path)
                            .put("progress", value.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write " + fileName, e);
        }
        // One lock for all maps, since two maps saved under the same name would share the
        // temporary file.
        synchronized (AudioCacheMap.class) {
            String temporary = fileName + ".tmp";
            try (OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            // A failed rename is reported as IOException, with the temporary file left in place.
            if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(fileName)))
                throw new IOException("Unable to replace " + fileName);
        }
    }
}
