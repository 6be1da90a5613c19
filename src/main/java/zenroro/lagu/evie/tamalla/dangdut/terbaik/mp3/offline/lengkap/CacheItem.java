/*
 * A plain value holder whose fields are public and mutable; outside this package one can be
 * obtained only through empty(), since the constructor is package-private.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * What the offline cache knows of one track: a copy of an AudioCacheMap entry, so reading it
 * never races with the cache.
 */
public class CacheItem {

    /** Download and playback states of a cached track. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The file this entry stands for, its key in the cache; getPath(fileName) gives its local copy. */
    public String fileName;
    /** True when the local copy is complete and can be played. */
    public boolean complete;
    /**
     * Download and playback states share this one field, so an item reports only one of them at a
     * time.
     */
    public Status status;

    /**
     * Stores the values as given; nothing ties complete to status.
     */
    CacheItem(String fileName, boolean complete, Status status) {
        this.fileName = fileName;
        this.complete = complete;
        this.status = status;
    }

    // an item for a file the cache does not know
    public static CacheItem empty() {
        return new CacheItem("", false, Status.NONE);
    }
}
