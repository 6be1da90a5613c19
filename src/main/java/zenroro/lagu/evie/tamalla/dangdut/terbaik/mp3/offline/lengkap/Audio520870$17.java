package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

final class Audio520870$17
    implements InfoCallback
{

    final Audio520870 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio520870.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio520870.bindTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        // The view is refreshed only after the fields are bound and showingTrackInfo is true.
        Audio520870.updateTrackInfoView(this$0);
        this$0.showDialog(2);
    }

    Audio520870$17(Audio520870 audio520870, AudioItem item)
    {
        this$0 = audio520870;
        val$item = item;
    }
}
