/*
 * HtmlLoadTask's first constructor takes this listener; its onFailure receives neither the stream
 * URL nor the failure code that SourceListener gets.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * Result of a track-info task. onSuccess gets a DownloadResult: the parsed status page of a live
 * stream, or DownloadResult.empty() for a file, whose tags this listener does not take.
 */
interface DownloadResultCallback {
    void onSuccess(Object result);

    void onFailure();
}
