package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

final class Audio520870$18
    implements Runnable
{

    final Audio520870 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // This matches the null-trackinfo path, except that updateTrackInfoView runs right after
        // reset, before the fields are set and before showingTrackInfo is true.
        this$0.removeDialog(3);
        Audio520870.resetTrackInfo(this$0);
        Audio520870.updateTrackInfoView(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio520870.bindTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio520870$18(Audio520870 audio520870, AudioItem item)
    {
        this$0 = audio520870;
        val$item = item;
    }
}
