/*
 * Holds one application context in a static volatile field, so any thread reads the latest value
 * set.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;

/**
 * The application context, recorded by AudioCacheService when it is created, for the static
 * helpers that take no Context: ConnectivityHelper and AudioCacheMap.
 */
final class AppContext {

    private static volatile Context context;

    private AppContext() {
    }

    static void set(Context any) {
        context = any.getApplicationContext();
    }

    /**
     * Null until set has run.
     */
    static Context get() {
        return context;
    }
}
