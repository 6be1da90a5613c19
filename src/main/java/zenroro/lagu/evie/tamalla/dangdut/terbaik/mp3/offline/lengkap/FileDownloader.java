/*
 * Each start intent takes one of two paths: a cancel only updates the cancels map, and everything
 * else queues for onHandleIntent, which handles requests one at a time on a worker thread. A
 * request passes checks for missing extras, an earlier cancel and an existing file. It then goes
 * through an HTTP GET, a content-type filter and a copy loop into the part file, and ends with
 * exactly one terminal broadcast.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then one of DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). Every reply carries the extras of its request, so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back with it.
 * <p>
 * The data goes to TO_PATH + ".part" first and is renamed when complete, so a file at TO_PATH is
 * always whole. action.CANCEL stops the downloads of FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // the time of the latest cancel of each URI
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, on the main thread, so it reaches the running download instead
        // of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without TIMESTAMP uses the current time, so it covers every request stamped
            // up to now.
            if (from != null)
                cancels.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        // cancels is concurrent because the main thread writes it while the worker reads it
        // mid-copy; entries are never removed, so a later request needs a newer TIMESTAMP to
        // escape an old cancel.
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP reads as 0, so any cancel of its URI stops it. Example: a
        // cancel at 1000 stops requests stamped 900 or 1000, but not one stamped 1100.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        if (from == null || to == null) {
            reply("ERROR", intent, "Nothing to download");
            return;
        }
        // This check comes before the existing-file test, so a cancelled request reports CANCELLED
        // even when TO_PATH already holds the file.
        if (isCancelled(intent)) {
            reply("CANCELLED", intent, null);
            return;
        }
        File target = new File(to);
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            // a file at TO_PATH is a whole earlier download
            reply("DOWNLOADED", intent, null);
            return;
        }
        reply("DOWNLOADING", intent, null);
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                reply("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so refused entries must be written in lowercase to match.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                reply("ERROR", intent, "Unacceptable content type " + type + ": " + from);
                return;
            }
            // This is -1 when the length is unknown or above Integer.MAX_VALUE. That value skips
            // the completeness check below and is what PROGRESS sends as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            File folder = part.getParentFile();
            if (folder != null) folder.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Tested after every read, so a cancel takes hold within one buffer or one
                    // read timeout; the partial file is handled after the loop.
                    if (isCancelled(intent)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // reported starts at 0, so the first chunk always reports. After that there is
                    // at most one PROGRESS per 500 ms, and the final bytes may go unreported
                    // before the terminal broadcast.
                    if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        send(progress, intent);
                    }
                }
            }
            if (isCancelled(intent)) {
                part.delete();
                reply("CANCELLED", intent, null);
            } else if (total >= 0 && done != total) {
                part.delete();
                reply("ERROR", intent, "Received " + done + " of " + total + " bytes: " + from);
            } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                reply("ERROR", intent, "Unable to write " + to);
            } else {
                reply("DOWNLOADED", intent, null);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a URI whose connection is not HTTP, which
            // fails the cast, still ends as ERROR with the exception text.
            part.delete();
            reply("ERROR", intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void reply(String broadcast, Intent request, String errorMessage) {
        Intent intent = new Intent(BROADCAST + broadcast);
        if (errorMessage != null) intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        send(intent, request);
    }

    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra onto the reply, so FROM_URI, TO_PATH and any caller extras
        // identify which download a broadcast concerns.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
