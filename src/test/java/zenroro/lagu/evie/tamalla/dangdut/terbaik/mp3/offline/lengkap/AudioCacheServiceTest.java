/*
 * Exercises AudioCacheService end to end under Robolectric, with a loopback HTTP server serving
 * one fixed 40000-byte track. Each test sends the cache's command intents and then builds and runs
 * the helper services the cache asked to start: FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater. Robolectric only records those start requests, so nothing runs until a
 * test builds the service. Every local broadcast from the cache is collected in heard, and the
 * assertions poll it and the cache's state while pumping the main looper. tearDown releases any
 * held response and empties the static in-memory maps, so no test sees another's state.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The offline cache driven through AudioCacheService's intents, with tracks served over HTTP here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.";
    /**
     * Filled in setUp; it is longer than the 1000-byte first chunk, so a download that stops after
     * that chunk fails the byte comparison.
     */
    private static final byte[] TRACK = new byte[40000];

    /**
     * Holds the /slow.mp3 response after its first 1000 bytes until a test or tearDown counts it
     * down; the handler waits at most 10 s.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Every cache broadcast in arrival order; entries appear only after the main looper is idled,
     * because the receiver runs there.
     */
    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // The cast wraps modulo 256, so for example i = 40 gives 280, stored as 24; the
        // non-constant pattern makes shifted or truncated files fail assertArrayEquals.
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) (i * 7);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool rather than the default executor, so a slow handler blocked on the latch does not
        // hold up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", true));
        // Same bytes as /track.mp3 but labelled as HTML; the failure loop expects the resulting
        // error message to contain "text/html".
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", false));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // Created here so every test starts with a fresh service instance; the reload test calls
        // this again to stand for a new process.
        startCacheService();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        AppHarness.forgetReceivers();
        // Lets a still-blocked slow handler finish before the server stops, instead of waiting out
        // its 10 s.
        releaseSlow.countDown();
        server.stop(0);
        // the maps in memory are static: none is left to the next test
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio520868_cache.dat", null);
    }

    private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared up front, so the client expects 40000 bytes even while the
        // slow body is held midway.
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(TRACK, 0, 1000);
            out.flush();
            // The await result is ignored: after 10 s without a countdown the rest of the track is
            // sent anyway.
            if (slow) releaseSlow.await(10, TimeUnit.SECONDS);
            out.write(TRACK, 1000, TRACK.length - 1000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCacheService() {
        // create() runs only onCreate; every command reaches the service through send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    private Intent intent(String action, String extra, String value) {
        // Action and extra names are the package prefix in P plus "AudioCache.action." or
        // "extra."; the explicit component routes the intent to AudioCacheService.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    private void send(Intent intent) {
        // Every command uses start id 1. Idling the main looper afterwards delivers broadcasts the
        // service posted, so heard is current before the next assertion.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the next intent the cache started for a service of that type (the others are dropped)
    private Intent next(Class<? extends Service> type) {
        Intent intent;
        do {
            // Taking an intent removes it from Robolectric's queue, so skipped intents of other
            // types are lost; an empty queue fails the test instead of looping.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("not started: " + type.getSimpleName(), intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    // runs the next service of that type the cache started, as the system would
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        // Builds the service with the recorded intent and delivers it once, in place of the system
        // starting it.
        return Robolectric.buildService(type, next(type)).create().startCommand(0, 1);
    }

    private Intent last(String action) {
        for (int i = heard.size() - 1; i >= 0; i--)
            if (heard.get(i).getAction().equals(P + action)) return heard.get(i);
        return null;
    }

    private void await(String what, Callable<Boolean> done) throws Exception {
        // 10 s deadline. The condition is checked before any sleep, so one that is already true
        // returns at once; otherwise each pass sleeps 10 ms and idles the main looper so results
        // posted from background threads are processed.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The await is satisfied by any DOWNLOADED heard so far, so this only identifies the new
     * download's path when no earlier DOWNLOADED is in heard.
     */
    private String download(String uri) throws Exception {
        send(intent("DOWNLOAD", "FROM_URI", uri));
        run(FileDownloader.class);
        await("DOWNLOADED " + uri, () -> last("AudioCache.broadcast.DOWNLOADED") != null);
        return last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadIsCachedOnceThenDeleted() throws Exception {
        String uri = url("/track.mp3");
        // AUTOPLAY carries a PendingIntent broadcasting "test.PLAY"; the check against the app's
        // global broadcasts below shows it fires once the download ends.
        Intent download = intent("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        send(download);
        // The cache runs in the foreground while a download is pending and leaves the foreground
        // once it ends.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        run(FileDownloader.class);
        await("DOWNLOADED", () -> last("AudioCache.broadcast.DOWNLOADED") != null);
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(path, path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URI is answered at once with the same path, starts no
        // downloader and leaves the foreground state unchanged.
        send(intent("DOWNLOAD", "FROM_URI", uri));
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Deletion ends on another thread, hence the wait for DELETED.
        send(intent("DELETE", "FROM_URI", uri));
        await("DELETED", () -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneIsStillRecorded() throws Exception {
        String uri = url("/track.mp3");
        // Selecting audio_cache.dat makes the deletion land in the map that getCache returns under
        // that name after the service is gone.
        cache.switchFile("audio_cache.dat");
        String path = download(uri);
        assertTrue(cache.deleteCachedFile(uri));
        // Destroyed as soon as deleteCachedFile returns true and before DELETED is heard; the
        // deletion must still reach both the disk and the static map.
        controller.destroy();
        await("DELETED", () -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isCached(uri));
    }

    // the next save the cache started, done on this thread as the saver's worker would do it
    private void save() {
        // Direct calls to onHandleIntent run the save synchronously on the test thread, so its
        // SAVED broadcast stays queued on the main looper until the test idles it.
        Intent intent = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextOne() throws Exception {
        String uri = url("/track.mp3");
        cache.switchFile("audio_cache.dat");
        cache.setStatus(uri, CacheItem.Status.PAUSED);
        send(intent("SAVE_CACHE", "FILENAME", "audio_cache.dat"));
        save(); // its SAVED waits on the main thread while the track is marked again
        // READY is set after the first save has written PAUSED but before its SAVED is processed,
        // so that SAVED must not mark the newer change as saved.
        Thread.sleep(10);
        cache.setStatus(uri, CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty FILENAME with ONLY_IF_CHANGED must still save the current file; the final check
        // reads audio_cache.dat from disk, not the memory map.
        send(intent("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        save();
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(app, "audio_cache.dat").getItem(uri).status);
    }

    @Test
    public void cancelledFailedAndOfflineDownloadsLeaveNothing() throws Exception {
        String slow = url("/slow.mp3");
        send(intent("DOWNLOAD", "FROM_URI", slow));
        // The slow response stalls after 1000 bytes, so the download stays DOWNLOADING until
        // releaseSlow is counted down.
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await("DOWNLOADING", () -> cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(slow);
        // cancelDownload starts a new downloader intent; it is delivered to the running downloader
        // as start id 2 before the server is released, so the cancel is seen mid-transfer.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        releaseSlow.countDown();
        await("CANCELLED", () -> cache.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A cancelled download leaves neither the final file nor its ".part" file.
        assertFalse(new File(cache.getPath(slow)).exists());
        assertFalse(new File(cache.getPath(slow) + ".part").exists());

        // Each pair is a path and text its ERROR message must contain; /missing.mp3 has no
        // context, so the server answers 404.
        for (String[] failure : new String[][]{{"/missing.mp3", "HTTP 404"}, {"/page.mp3", "text/html"}}) {
            String uri = url(failure[0]);
            send(intent("DOWNLOAD", "FROM_URI", uri));
            // A new download puts the cache back into the foreground before the failure ends it.
            assertFalse(shadowOf(cache).isForegroundStopped());
            run(FileDownloader.class);
            await(failure[0], () -> cache.getItem(uri).status == CacheItem.Status.ERROR);
            assertTrue(shadowOf(cache).isForegroundStopped());
            assertFalse(new File(cache.getPath(uri)).exists());
            assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(failure[1]));
        }

        // With no active network the DOWNLOAD is refused: no downloader is started, the URI is not
        // available and the foreground ends.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = url("/track.mp3");
        send(intent("DOWNLOAD", "FROM_URI", offline));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.isAvailable(offline));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsInNewServiceAndUpdaterRecordsLateDownloads() throws Exception {
        String uri = url("/track.mp3");
        String path = download(uri);
        send(intent("SAVE_CACHE", "FILENAME", "audio_cache.dat"));
        assertNotNull(shadowOf(run(AudioCacheSaver.class).get()).getLastForegroundNotification());
        await("SAVED", () -> last("AudioCache.broadcast.SAVED") != null);

        // a new process: a new service and no map in memory
        controller.destroy();
        // Without the map in memory, the new service can learn of the track only from the saved
        // file.
        AudioCacheService.putCache("audio_cache.dat", null);
        startCacheService();
        send(intent("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        // bound meanwhile, the activity selects the file and marks the track while it loads
        cache.switchFile("audio_cache.dat");
        cache.setStatus(uri, CacheItem.Status.PAUSED);
        assertFalse(cache.isCached(uri));
        run(AudioCacheLoader.class);
        await("LOADED", () -> last("AudioCache.broadcast.LOADED") != null);
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(uri).status);

        // a download queued for audio_cache.dat ends after the switch to another file
        String late = url("/track.mp3?late");
        send(intent("DOWNLOAD", "FROM_URI", late));
        // The downloader's intent is held back so it finishes only after the switch.
        Intent queued = shadowOf(app).getNextStartedService();
        // The switch starts a saver for audio_cache.dat and a loader for the new file, run below;
        // heard is cleared so the earlier SAVED cannot satisfy the wait.
        cache.switchFile("Audio520868_cache.dat");
        heard.clear();
        run(AudioCacheSaver.class);
        await("SAVED", () -> last("AudioCache.broadcast.SAVED") != null);
        run(AudioCacheLoader.class); // Audio520868_cache.dat is not found
        Robolectric.buildService(FileDownloader.class, queued).create().startCommand(0, 1);
        // peekNextStartedService leaves the intent queued for run to take; it appears once the
        // late download asks for an updater.
        await("updater", () -> shadowOf(app).peekNextStartedService() != null);
        assertNotNull(shadowOf(run(AudioCacheUpdater.class).get()).getLastForegroundNotification());
        await("DOWNLOADED", () -> last("AudioCache.broadcast.DOWNLOADED") != null);
        assertFalse(cache.isAvailable(late));
        // The late track is absent from the current map but written into audio_cache.dat on disk.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(late));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
