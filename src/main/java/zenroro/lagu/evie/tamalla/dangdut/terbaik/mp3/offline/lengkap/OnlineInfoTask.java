/*
 * Fetches the artist, album and year of an audio file at a URL off the main thread and hands them
 * to one of two callback kinds. doInBackground opens a MediaMetadataRetriever on the URL, readTags
 * pulls the three tags, and release frees the retriever whatever happened. onPostExecute then
 * passes the tags, or null on failure, to deliver, which picks the callback by its runtime type.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (album, artist, year) of a remote audio file; execute takes its URL. The
 * listener is called on the main thread; a cancelled task reports nothing. A DownloadResultCallback gets
 * DownloadResult.empty(), as a file has no stream status.
 */
final class OnlineInfoTask extends AsyncTask<String, Void, TrackInfo> implements PendingTask {

    /**
     * Either a DownloadResultCallback or an InfoCallback, depending on the constructor used;
     * deliver tells them apart with instanceof.
     */
    private final Object listener;

    OnlineInfoTask(DownloadResultCallback listener) {
        this.listener = listener;
    }

    OnlineInfoTask(InfoCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; a bad or unreachable URL makes setDataSource throw a
            // RuntimeException, which becomes the null result below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is freed before the result
            // leaves this thread.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask calls onCancelled instead of this method once the task is cancelled, and
        // onCancelled is not overridden here.
        deliver(listener, info);
    }

    /** The file's tags; a missing tag is null. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * An IOException from release is printed and swallowed, so the finally block in doInBackground
     * cannot replace the result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Gives the tags (null: the file could not be read) to whichever listener a task holds. */
    static void deliver(Object listener, TrackInfo info) {
        if (listener instanceof DownloadResultCallback) {
            if (info != null)
                ((DownloadResultCallback) listener).onSuccess(DownloadResult.empty());
            else
                ((DownloadResultCallback) listener).onFailure();
        } else {
            ((InfoCallback) listener).onTrackInfo(info);
        }
    }
}
