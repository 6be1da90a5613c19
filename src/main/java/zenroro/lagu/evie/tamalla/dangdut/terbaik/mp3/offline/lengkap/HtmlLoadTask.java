/*
 * One task serves two listener types. The constructors store either one as an Object, and
 * onPostExecute picks the callback by instanceof. doInBackground resolves the status page, reads a
 * bounded amount of text and hands it to parse. On any failure fail records a code in failureCode
 * and returns null, which onPostExecute turns into the failure callback.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a SHOUTcast-style live stream, "/7.html" at the stream server's root,
 * and reports it as a DownloadResult. execute takes the stream's own URL. The page body is one line
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle", where the
 * song title may hold commas; a missing or malformed page is a failure. The listener is called on
 * the main thread; a cancelled task reports nothing.
 */
final class HtmlLoadTask extends AsyncTask<String, Void, DownloadResult> implements PendingTask {

    /** Failure codes for SourceListener.onFailure, which also gets the stream URL. */
    static final int MALFORMED_PAGE = -1; // the server answered, but not with a status line
    static final int NO_CONNECTION = -2;  // the server could not be reached or read (may pass)
    static final int MISSING_PAGE = -3;   // the server has no status page

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int MAX_PAGE_LENGTH = 8192; // a status page is one short line

    interface SourceListener {
        void onResult(DownloadResult result);

        void onFailure(String url, int code);
    }

    private final Object listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders these two calls, so no
     * locking is needed.
     */
    private String url;
    private int failureCode;

    HtmlLoadTask(DownloadResultCallback listener) {
        this.listener = listener;
    }

    HtmlLoadTask(SourceListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // The absolute path replaces the stream URL's whole path: a stream on port 8000 with
            // path /live gives /7.html on the same host and port. A malformed URL raises an
            // IOException and reports NO_CONNECTION.
            URL page = new URL(new URL(url), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers give the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any non-200 answer is reported as MISSING_PAGE.
            if (code != HttpURLConnection.HTTP_OK)
                return fail(MISSING_PAGE);

            char[] buffer = new char[MAX_PAGE_LENGTH];
            int length = 0, count;
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            // Stops at end of stream or when the buffer is full, so a longer page is cut at 8192
            // chars and may then fail to parse.
            while (length < buffer.length && (count = reader.read(buffer, length, buffer.length - length)) > 0)
                length += count;
            reader.close();
            String text = new String(buffer, 0, length);
            DownloadResult result = parse(text);
            return result != null ? result : fail(MALFORMED_PAGE);
        } catch (IOException e) {
            return fail(NO_CONNECTION);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private DownloadResult fail(int code) {
        failureCode = code;
        return null;
    }

    /** The result of a status page, or null when the page holds no status line. */
    static DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // Takes the body's text when a body tag is present (up to its close or the end), else the
        // whole page. The limit of 7 keeps later commas in the title: "12,1,40,100,30,128,A, B"
        // gives 12 current, status 1, peak 40, max 100, unique 30, bitrate 128 and title "A, B".
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (fields.length < 7)
            return null;
        // A non-numeric count in any of the first six fields makes the whole page malformed rather
        // than producing a partial result.
        try {
            DownloadResult result = new DownloadResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // Only SourceListener learns the URL and the code that fail recorded;
        // DownloadResultCallback gets a bare onFailure.
        if (listener instanceof DownloadResultCallback) {
            if (result != null)
                ((DownloadResultCallback) listener).onSuccess(result);
            else
                ((DownloadResultCallback) listener).onFailure();
        } else if (result != null) {
            ((SourceListener) listener).onResult(result);
        } else {
            ((SourceListener) listener).onFailure(url, failureCode);
        }
    }
}
