/*
 * The one state shared across threads is the cancelled flag. onDestroy sets it on the main thread
 * while a job runs in onHandleIntent on the worker thread, so a subclass learns of the stop only
 * by reading that flag.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The services that load, save and update the offline cache's files: a job the service has not
 * done when it is destroyed ends as CANCELLED, and each answers through a local broadcast.
 */
abstract class CacheFileService extends IntentService {

    static final String PREFIX = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.";

    /**
     * Volatile so that the main-thread write in onDestroy is seen by the worker thread without
     * locking.
     */
    volatile boolean cancelled;

    CacheFileService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Enters the foreground, as a service started with startForegroundService must. */
    void startSaving(int notificationId) {
        // the channel is the one AudioCacheService, which starts this service, creates
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    void reply(Intent reply) {
        // Once the default category is added, a receiver gets the reply only if its filter also
        // lists that category.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
