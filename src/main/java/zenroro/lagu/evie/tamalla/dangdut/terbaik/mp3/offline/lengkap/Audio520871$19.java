package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that the track info could not be obtained.
 */
final class Audio520871$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // Only dialog 3 is dismissed. The track info fields and showingTrackInfo stay unchanged.
        outerInstance.removeDialog(3);
        Toast.makeText(outerInstance, R.string.unable_to_get_track_info, 1) // 1 = Toast.LENGTH_LONG
            .show();
    }

    final Audio520871 outerInstance;

    Audio520871$19(Audio520871 audio520871)
    {
        super();
        outerInstance = audio520871;
    }
}
