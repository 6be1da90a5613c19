package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * The listener is bound to one item, and a result is forwarded to fetchTrackInfo for that item.
 */
final class Audio520870$16
    implements HtmlLoadTask.SourceListener
{

    final Audio520870 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(DownloadResult trackresult)
    {
        Audio520870.fetchTrackInfo(this$0, val$item, trackresult);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep the failing text in lastBadHtml. Other failures are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audio520870$16(Audio520870 audio520870, AudioItem item)
    {
        this$0 = audio520870;
        val$item = item;
    }
}
