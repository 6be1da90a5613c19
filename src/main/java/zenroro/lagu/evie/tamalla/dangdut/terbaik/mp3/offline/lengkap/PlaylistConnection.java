/*
 * Has no members of its own; its one nested callback hands a track key and the track's new cache
 * status to the listener.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * Marks a part that reports on the tracks of a playlist, such as the offline cache.
 */
public interface PlaylistConnection {

    /** Told each time the status of a track changes. */
    interface StatusCallback {
        void onStatusChanged(String item, CacheItem.Status newStatus);
    }
}
