/*
 * Gets the app's label, either through its string resource id or, when there is none, from the
 * package manager.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;

/**
 * The app's name as its source, for the share texts.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** The resource id of the application's label, 0 when the label is not a resource. */
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of sourceId; without one, the application's label as it stands. */
    public static String getSourceName(Context context, int sourceId) {
        if( sourceId != 0 )
            return context.getString(sourceId);
        // Used when labelRes is 0, that is, when the manifest gives the label as a literal string
        // rather than a resource.
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
