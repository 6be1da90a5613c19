/*
 * Records one finished download per intent: it takes the map held in memory, or else the file,
 * marks the key and writes the whole map back.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * action.SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME
 * (its map in memory if AudioCacheService holds one, else the file) and saves that file. Replies
 * SAVED, CANCELLED (the service was stopped first) or ERROR with the request's extras, so KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT come back. Started with startForegroundService, it runs in
 * the foreground.
 */
public class AudioCacheUpdater extends CacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSaving(R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or another action gets no reply at all.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                // Preferring the registered map keeps its unsaved changes and its callbacks; a
                // file that does not exist yet starts an empty map.
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // The path is set first, so a copy at another path is deleted before the entry is
                // marked complete and DOWNLOADED; only the status change reaches a status
                // callback, and a map read from the file has none.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.putExtras(intent);
        reply(reply);
    }
}
