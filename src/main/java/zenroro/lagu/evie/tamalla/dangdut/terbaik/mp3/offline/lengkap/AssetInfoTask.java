/*
 * Extracts album, artist and year from an asset on a worker thread and hands the result, or null,
 * to whichever callback it was built with.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags (album, artist, year) of an asset through the AssetFileDescriptor given to
 * execute, and closes it. Reports as OnlineInfoTask does, on the main thread; a cancelled task
 * reports nothing.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements PendingTask {

    /**
     * Either callback type; OnlineInfoTask.deliver receives it as is.
     */
    private final Object listener;

    AssetInfoTask(DownloadResultCallback listener) {
        this.listener = listener;
    }

    AssetInfoTask(InfoCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length bound the track within the file the descriptor opens, since
            // one descriptor can cover a region of a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return OnlineInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            OnlineInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        OnlineInfoTask.deliver(listener, info);
    }
}
