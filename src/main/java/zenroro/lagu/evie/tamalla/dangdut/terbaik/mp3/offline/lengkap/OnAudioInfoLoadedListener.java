package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/** Tags read by an AssetInfoTask or OnlineInfoTask; all null when the file could not be read. */
interface OnAudioInfoLoadedListener {
    void onAudioInfoLoaded(String title, String album, String artist);
}
