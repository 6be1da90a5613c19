package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * Passes the download result on to fetchTrackInfo and keeps the text reported with codes -3 and -1.
 */
final class Audio520871$16
    implements HtmlLoadTask.SourceListener
{

    final Audio520871 outerInstance;
    final AudioItem item;

    Audio520871$16(Audio520871 audio520871, AudioItem audioItem)
    {
        super();
        outerInstance = audio520871;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audio520871.fetchTrackInfo(outerInstance, item, downloadresult);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep their text. Any other code leaves lastBadHtml as it was, so it
        // holds the latest such text.
        if(i == -3 || i == -1)
        {
            outerInstance.lastBadHtml = s;
        }
    }
}
