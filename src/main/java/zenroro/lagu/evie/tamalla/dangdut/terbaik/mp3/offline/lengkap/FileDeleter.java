/*
 * execute(paths) runs the deletes in doInBackground. The combined flag then goes to onPostExecute,
 * which passes it on only when a callback was given.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False for an empty call. Because &= evaluates its right side every time, a null path or
        // failed delete still lets the remaining paths be deleted.
        boolean deleted = paths.length > 0;
        for (String path : paths)
            deleted &= path != null && new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onDeleted(deleted);
    }
}
