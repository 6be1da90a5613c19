/*
 * Runs an HTTP server on the loopback address at a free port. "/7.html" returns the
 * comma-separated status line built from the volatile fields the setters change, the overriding
 * text, or a 404. Every other path goes to serveStream, which answers 404 unless the path is
 * exactly "/". For "/" it writes a WAV header and then 100 ms tone blocks until stop() clears
 * running. Each exchange runs on its own daemon thread, and stop() also shuts down the pool, which
 * interrupts open streams.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast-style live-stream server, run on this machine (127.0.0.1, a free port)
 * by the tests that need one. "/7.html" is the status page, built from this server's state:
 * {@code <html><body>currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>}.
 * "/" is the live stream: an endless 440 Hz tone (WAV, 8 kHz, 16-bit mono) with ICY headers.
 * For failure cases the page can be replaced by other text or taken away (404).
 */
public final class LiveStreamServer {

    private static final int SAMPLE_RATE = 8000;

    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    private volatile String title = "";
    private volatile boolean online = true;
    private volatile int currentListeners, uniqueListeners, peakListeners, maxListeners = 32;
    private volatile int bitrate = 128;
    private volatile String statusPage;      // replaces the built page when set
    private volatile boolean statusPageMissing;

    public LiveStreamServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStatusPage(exchange);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStream(exchange);
            }
        });
        // one thread per client, so that a listener of the stream does not hold up the status page
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "LiveStreamServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        running = true;
        server.start();
        return this;
    }

    /** The stream's URL, e.g. "http://127.0.0.1:41234/"; its status page is url() + "7.html". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public LiveStreamServer setTitle(String title) {
        this.title = title;
        return this;
    }

    public LiveStreamServer setOnline(boolean online) {
        this.online = online;
        return this;
    }

    public LiveStreamServer setListeners(int current, int unique, int peak, int max) {
        currentListeners = current;
        uniqueListeners = unique;
        peakListeners = peak;
        maxListeners = max;
        return this;
    }

    public LiveStreamServer setBitrate(int kbps) {
        bitrate = kbps;
        return this;
    }

    /** Serves this text as the page body instead of the status line; null goes back to the status line. */
    public LiveStreamServer setStatusPage(String body) {
        statusPage = body;
        return this;
    }

    /** With true, "/7.html" answers 404 Not Found. */
    public LiveStreamServer setStatusPageMissing(boolean missing) {
        statusPageMissing = missing;
        return this;
    }

    public void stop() {
        running = false;
        if (server != null)
            server.stop(0);
        if (executor != null)
            executor.shutdownNow();
    }

    private void serveStatusPage(HttpExchange exchange) throws IOException {
        if (statusPageMissing) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = statusPage != null ? statusPage
                : currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners + "," + bitrate + "," + title;
        byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        out.close();
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "LiveStreamServer");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0); // chunked: a live stream has no end
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(wavHeader());
            byte[] block = new byte[SAMPLE_RATE / 10 * 2]; // 100 ms
            long sample = 0;
            while (running) {
                for (int i = 0; i < block.length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                    block[i] = (byte) value;
                    block[i + 1] = (byte) (value >> 8);
                }
                out.write(block);
                out.flush();
                Thread.sleep(100); // real time
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stopped
        } finally {
            exchange.close();
        }
    }

    /** A WAV header whose sizes say "as long as it goes" (0xFFFFFFFF), as for a stream. */
    private static byte[] wavHeader() {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);                 // fmt chunk size
        putInt(h, 20, 1 | (1 << 16));      // PCM, mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);    // bytes per second
        putInt(h, 32, 2 | (16 << 16));     // block align 2, 16 bits per sample
        put(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++)
            b[at + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >> (8 * i));
    }
}
