/*
 * Runs on the service's worker thread once per queued intent, turning one cache file into a
 * registered AudioCacheMap and telling the requester the outcome by broadcast.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService.putCache and broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED (the service was
 * stopped while reading) or ERROR. Each reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply.
        if (intent == null) return;
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked after the read, so a stop during it discards the map instead of registering
            // it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // registered before LOADED is sent, so the receiver finds it
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        reply(reply);
    }
}
