package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, album, artist, year) of a remote audio file; execute takes its URL. The
 * listener is called on the main thread; a cancelled task reports nothing. Listeners that take a
 * DownloadResult get DownloadResult.empty(), as a file has no stream status.
 */
final class OnlineInfoTask extends AsyncTask<String, Void, String[]> implements PendingTask {

    interface LoadListener {
        void onError(String errorMessage);

        void onResult(DownloadResult result);
    }

    private final Object listener;
    private String errorMessage;

    OnlineInfoTask(AsyncOps0 listener) {
        this.listener = listener;
    }

    OnlineInfoTask(OnAudioInfoLoadedListener listener) {
        this.listener = listener;
    }

    OnlineInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    OnlineInfoTask(InfoCallback listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            errorMessage = urls[0] + ": " + e;
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags, errorMessage);
    }

    /** {title, album, artist, year}; a missing tag is null. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Gives the tags (null: the file could not be read) to whichever listener a task holds. */
    static void deliver(Object listener, String[] tags, String errorMessage) {
        if (listener instanceof AsyncOps0) {
            if (tags != null)
                ((AsyncOps0) listener).onSuccess(DownloadResult.empty());
            else
                ((AsyncOps0) listener).onFailure();
        } else if (listener instanceof OnAudioInfoLoadedListener) {
            if (tags != null)
                ((OnAudioInfoLoadedListener) listener).onAudioInfoLoaded(tags[0], tags[1], tags[2]);
            else
                ((OnAudioInfoLoadedListener) listener).onAudioInfoLoaded(null, null, null);
        } else if (listener instanceof LoadListener) {
            if (tags != null)
                ((LoadListener) listener).onResult(DownloadResult.empty());
            else
                ((LoadListener) listener).onError(errorMessage);
        } else {
            ((InfoCallback) listener).onTrackInfo(tags != null ? new TrackInfo(tags[2], tags[1], tags[3]) : null);
        }
    }
}
