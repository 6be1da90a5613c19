package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.widget.Toast;

final class Audio520870$19
    implements Runnable
{

    final Audio520870 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the message. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio520870$19(Audio520870 audio520870)
    {
        this$0 = audio520870;
    }
}
