package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/** Result of an HtmlLoadTask; metadata is null when the status page could not be had. */
interface OnHtmlLoadedListener {
    void onHtmlLoaded(DownloadResult metadata);
}
