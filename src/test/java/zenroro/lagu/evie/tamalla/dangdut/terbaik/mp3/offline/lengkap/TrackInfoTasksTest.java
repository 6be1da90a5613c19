package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.LiveStreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private LiveStreamServer server;
    private final List<Object> reports = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /** Waits for the background part, then runs what the task posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The failure code and URL that a SourceListener (the $16 pieces) gets, or the result. */
    private Object sourceReport(String url) throws Exception {
        HtmlLoadTask task = new HtmlLoadTask(new HtmlLoadTask.SourceListener() {
            @Override public void onResult(DownloadResult result) { reports.add(result); }
            @Override public void onFailure(String s, int code) { reports.add(code + " " + s); }
        });
        task.execute(url);
        finish(task);
        return reports.remove(0);
    }

    private final InfoCallback infoCallback = new InfoCallback() {
        @Override public void onTrackInfo(TrackInfo info) { reports.add(String.valueOf(info)); }
    };

    @Test
    public void statusPageOfTheServerBecomesTheResult() throws Exception {
        server = new LiveStreamServer().start().setTitle("Tone, 440 Hz - Live")
                .setListeners(3, 2, 7, 50).setBitrate(64);
        DownloadResult result = (DownloadResult) sourceReport(server.url());
        assertEquals("Tone, 440 Hz - Live", result.getStreamTitle());
        assertEquals(1, result.status);
        assertEquals(3, result.currentListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(7, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(64, result.bitrate);
    }

    @Test
    public void badOrMissingPageIsAFailure() throws Exception {
        server = new LiveStreamServer().start();
        String url = server.url();

        server.setStatusPage("<h1>Icecast status</h1>");
        assertEquals(HtmlLoadTask.MALFORMED_PAGE + " " + url, sourceReport(url));
        server.setStatusPage("3,1,x,50,2,64,Title");
        assertEquals(HtmlLoadTask.MALFORMED_PAGE + " " + url, sourceReport(url));

        server.setStatusPage(null).setStatusPageMissing(true);
        assertEquals(HtmlLoadTask.MISSING_PAGE + " " + url, sourceReport(url));

        // 868's listener gets its onFailure
        server.stop();
        HtmlLoadTask task = new HtmlLoadTask(new AsyncOps0() {
            @Override public void onSuccess(Object result) { reports.add(result); }
            @Override public void onFailure() { reports.add("failure"); }
        });
        task.execute(url);
        finish(task);
        assertEquals("failure", reports.remove(0));
        // an unreachable server is not a bad page, so the pieces do not remember it
        assertEquals(HtmlLoadTask.NO_CONNECTION + " " + url, sourceReport(url));
    }

    @Test
    public void assetTags() throws Exception {
        File file = File.createTempFile("tone", ".wav");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");

        AssetInfoTask task = new AssetInfoTask(new InfoCallback() {
            @Override public void onTrackInfo(TrackInfo info) { reports.add(info.artist + "|" + info.album + "|" + info.year); }
        });
        task.execute(asset);
        finish(task);
        assertEquals("Oscillator|Tones|null", reports.get(0));
    }

    @Test
    public void remoteFileTags() throws Exception {
        String url = "https://example.com/tone.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        OnlineInfoTask task = new OnlineInfoTask(new InfoCallback() {
            @Override public void onTrackInfo(TrackInfo info) { reports.add(info); }
        });
        task.execute(url);
        finish(task);
        TrackInfo info = (TrackInfo) reports.remove(0);
        assertEquals("Oscillator", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2024", info.year);

        // 868's listener takes no tags: a read file gives the empty result, an unreadable one null
        OnlineInfoTask tagless = new OnlineInfoTask(new AsyncOps0() {
            @Override public void onSuccess(Object result) { reports.add(result); }
            @Override public void onFailure() { reports.add("failure"); }
        });
        tagless.execute(url);
        finish(tagless);
        assertSame(DownloadResult.empty(), reports.remove(0));
        String broken = "https://example.com/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, null),
                new IllegalArgumentException("unreadable"));
        task = new OnlineInfoTask(infoCallback);
        task.execute(broken);
        finish(task);
        assertEquals("null", reports.remove(0));
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        server = new LiveStreamServer().start();
        HtmlLoadTask html = new HtmlLoadTask(new AsyncOps0() {
            @Override public void onSuccess(Object result) { reports.add(result); }
            @Override public void onFailure() { reports.add("failure"); }
        });
        OnlineInfoTask online = new OnlineInfoTask(infoCallback);
        html.execute(server.url());
        online.execute("https://example.com/tone.mp3");
        html.get(20, TimeUnit.SECONDS);
        online.get(20, TimeUnit.SECONDS);
        // the progress dialog is cancelled after the work is done but before its result is shown
        PendingTask[] running = {html, online};
        for (PendingTask task : running)
            task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reports.isEmpty());
    }
}
