/*
 * Runs HtmlLoadTask and OnlineInfoTask as real AsyncTasks. The tests wait on the background part
 * and then idle the main looper so the listener callbacks fire. Every callback outcome is appended
 * to reports and removed in order. HtmlLoadTask fetches from a local LiveStreamServer whose status
 * page is overridden, or which has been stopped. OnlineInfoTask reads tags through Robolectric's
 * ShadowMediaMetadataRetriever, which is given metadata or an exception for each URL.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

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
        // The tag test starts no server, so server can still be null here.
        if (server != null)
            server.stop();
    }

    /** Waits for the background part, then runs what the task posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() covers only the background work and fails the test after 20 seconds with a
        // TimeoutException. The listener runs only after the following idle.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The failure code and URL that a SourceListener gets, or the result. */
    private Object sourceReport(String url) throws Exception {
        // SourceListener receives the failure code together with the URL. The report string is
        // "<code> <url>", which makes the two comparable in a single assertEquals.
        HtmlLoadTask task = new HtmlLoadTask(new HtmlLoadTask.SourceListener() {
            @Override public void onResult(DownloadResult result) { reports.add(result); }
            @Override public void onFailure(String url, int code) { reports.add(code + " " + url); }
        });
        task.execute(url);
        finish(task);
        return reports.remove(0);
    }

    /** 868's listener, which takes the result or the bare failure. */
    private final DownloadResultCallback resultCallback = new DownloadResultCallback() {
        @Override public void onSuccess(Object result) { reports.add(result); }
        @Override public void onFailure() { reports.add("failure"); }
    };

    @Test
    public void aNonNumericFieldIsABadPageAnd868sListenerGetsItsFailure() throws Exception {
        server = new LiveStreamServer().start();
        String url = server.url();
        // The third field, which the server's status line puts as peak listeners, is "x". The only
        // visible difference from a good page is that non-numeric field, and the task reports
        // MALFORMED_PAGE with the URL.
        server.setStatusPage("3,1,x,50,2,64,Title");
        assertEquals(HtmlLoadTask.MALFORMED_PAGE + " " + url, sourceReport(url));

        // With the server stopped, nothing answers at the URL. DownloadResultCallback's onFailure
        // carries no code, so only "failure" is recorded.
        server.stop();
        HtmlLoadTask task = new HtmlLoadTask(resultCallback);
        task.execute(url);
        finish(task);
        assertEquals("failure", reports.remove(0));
    }

    @Test
    public void remoteFileTagsFor868AndAnUnreadableFile() throws Exception {
        // 868's listener takes no tags: a read file gives the empty result, an unreadable one null
        String url = "https://example.com/tone.mp3";
        // The URL has an artist tag, yet this listener gets the very DownloadResult.empty()
        // instance, as assertSame requires.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        OnlineInfoTask tagless = new OnlineInfoTask(resultCallback);
        tagless.execute(url);
        finish(tagless);
        assertSame(DownloadResult.empty(), reports.remove(0));
        String broken = "https://example.com/broken.mp3";
        // Registers an exception for the broken URL's data source. The InfoCallback then receives
        // null, and String.valueOf on a null object gives "null".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, null),
                new IllegalArgumentException("unreadable"));
        OnlineInfoTask task = new OnlineInfoTask(new InfoCallback() {
            @Override public void onTrackInfo(TrackInfo info) { reports.add(String.valueOf(info)); }
        });
        task.execute(broken);
        finish(task);
        assertEquals("null", reports.remove(0));
    }
}
