/*
 * Both checks are static, null-guarded chains starting from the application context. A missing
 * context, service, network or folder therefore yields false instead of an exception.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Tells whether the offline cache can be used and whether downloads can run now, from the
 * device's state. The calls take no Context, so they use the application context that
 * AudioCacheService records (AppContext); before that they answer false.
 */
public final class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    // True when the device has a connected network, so downloads can run now.
    public static boolean isOnline() {
        Context context = AppContext.get();
        ConnectivityManager manager = (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        // getActiveNetworkInfo returns null when no network is active, and the next line treats
        // that as offline.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    // True when the app's cache folder can hold downloaded tracks. It does not depend on the
    // network: cached tracks stay playable offline.
    public static boolean isCacheUsable() {
        Context context = AppContext.get();
        File folder = (context != null) ? context.getCacheDir() : null;
        // All three must hold: the folder exists, is a directory and is writable. A read-only
        // folder fails.
        return folder != null && folder.isDirectory() && folder.canWrite();
    }
}
