/*
 * Reads the stored player type by its enum name.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    /** The player type chosen in the settings; STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for any stored name that is not a PlayerType
        // constant, that is, anything but STREAM.
        return PlayerType.valueOf(name);
    }
}
