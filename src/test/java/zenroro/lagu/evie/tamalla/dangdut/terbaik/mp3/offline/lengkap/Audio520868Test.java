package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio520868Test {

    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio520868 screen = harness.open(Audio520868.class).get();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        AppHarness.tapRow(screen, 1);
        harness.run();
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getPlayerState());
        assertEquals("Tone C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        harness.play(2000);
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }
}
