/*
 * The counts are package-private and are filled in one by one by HtmlLoadTask.parse after
 * construction. Only the title is fixed at construction, and it is never null.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * What a live stream's status page tells: online status, listener counts, bitrate (kbit/s) and
 * the title now playing. empty() is one shared instance that callers compare by identity to mean
 * "no metadata".
 */
final class DownloadResult {
    /**
     * Built with every count at zero, so its status reads as offline; a caller must compare
     * identity, not fields, to tell it from a real result.
     */
    private static final DownloadResult EMPTY = new DownloadResult("");

    int status;             // 0 = source offline, otherwise online
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    DownloadResult(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    static DownloadResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
