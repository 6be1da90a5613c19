package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * Shows the track info dialog once track info has been fetched, with empty fields if there is none.
 */
final class Audio520871$17
    implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outerInstance.removeDialog(3);
        Audio520871.stopBlinking(outerInstance);
        outerInstance.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year become empty so no values
        // remain from an earlier track.
        if(trackinfo != null)
        {
            outerInstance.trackInfoArtist = trackinfo.artist;
            outerInstance.trackInfoAlbum = trackinfo.album;
            outerInstance.trackInfoYear = trackinfo.year;
        } else
        {
            outerInstance.trackInfoArtist = "";
            outerInstance.trackInfoAlbum = "";
            outerInstance.trackInfoYear = "";
        }
        // Always cleared, even when track info was found.
        outerInstance.trackInfoShoutcast = "";
        outerInstance.trackInfoDescription = item.description;
        outerInstance.refreshPlaylistView();
        outerInstance.showingTrackInfo = true;
        Audio520871.startRefreshSpinner(outerInstance);
        outerInstance.showDialog(2);
    }

    final Audio520871 outerInstance;
    final AudioItem item;

    Audio520871$17(Audio520871 audio520871, AudioItem audioItem)
    {
        super();
        outerInstance = audio520871;
        item = audioItem;
    }
}
