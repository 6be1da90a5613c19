package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

// Shows the track info dialog without fetched track info.

final class Audio520871$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outerInstance.removeDialog(3);
        Audio520871.stopBlinking(outerInstance);
        // The spinner starts before the fields are filled. Every fetched field is cleared so the
        // dialog shows nothing left from an earlier track.
        Audio520871.startRefreshSpinner(outerInstance);
        outerInstance.trackInfoTitle = item.title;
        outerInstance.trackInfoArtist = "";
        outerInstance.trackInfoAlbum = "";
        outerInstance.trackInfoYear = "";
        outerInstance.trackInfoShoutcast = "";
        outerInstance.trackInfoDescription = item.description;
        outerInstance.refreshPlaylistView();
        outerInstance.showingTrackInfo = true;
        outerInstance.showDialog(2);
    }

    final Audio520871 outerInstance;
    final AudioItem item;

    Audio520871$18(Audio520871 audio520871, AudioItem audioItem)
    {
        super();
        outerInstance = audio520871;
        item = audioItem;
    }
}
