/*
 * Declares the AsyncTask cancel signature, so an AsyncTask subclass satisfies it without extra
 * code.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * A running track-info task (HtmlLoadTask, AssetInfoTask, OnlineInfoTask). The activities keep it
 * so that the progress dialog and onDestroy can stop it; a cancelled task reports nothing.
 */
interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
