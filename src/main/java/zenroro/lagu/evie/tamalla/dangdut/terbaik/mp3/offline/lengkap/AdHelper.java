/*
 * Gives screens one static place to fill an ad area and to refresh it; both bodies are empty, so
 * the LinearLayout passed in keeps its contents and a refresh changes nothing.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which is not rebuilt here: it shows no ad, so the ad area
 * stays empty, and a refresh does nothing.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Loads the screen's ad into adLayout; here the layout is left empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Refreshes the ad when the screen comes back; here there is none. */
    public static void refresh() {
    }
}
