/*
 * One method covers both outcomes, so an implementation must test trackInfo for null first.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * Tags read by an AssetInfoTask or OnlineInfoTask, called on the main thread; trackInfo is null
 * when the file could not be read.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
