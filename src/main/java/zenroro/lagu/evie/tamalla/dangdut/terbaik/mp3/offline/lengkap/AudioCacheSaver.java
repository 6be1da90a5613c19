/*
 * Runs one save per queued intent on a worker thread, writing the map registered with
 * AudioCacheService under that file name.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) to the cache file FILENAME and broadcasts
 * SAVED; or CANCELLED (the service was stopped first) or ERROR. Each reply carries FILENAME.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, with this service's own notification
        // id.
        startSaving(R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stays the result when no map is registered under the name.
        String result = "ERROR";
        // A stop before the work begins skips the save even if a map exists.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        reply(reply);
    }
}
