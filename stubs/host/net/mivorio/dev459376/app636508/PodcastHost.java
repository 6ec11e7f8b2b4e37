/*
 * Stand-in for the podcast's web host, for tests and runs only (not built into the app). It serves,
 * on 127.0.0.1, the podcast's RSS feed with three episodes, small audio files for them and a
 * Shoutcast 7.html. The app keeps its shipped addresses: start() points the JVM's http proxy
 * setting (http.proxyHost / http.proxyPort) at this server, which answers for every host name.
 */
package net.mivorio.dev459376.app636508;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PodcastHost {
    public static final String BASE = "http://podcast23871.example.com";
    public static final int AUDIO_BYTES = 40000;

    /** What /feed.xml answers; a test may put another document here. */
    public volatile String feed = feed();
    /** Milliseconds /feed.xml waits between chunks of it; 0 sends it at once. */
    public volatile int feedDelayMillis;
    private HttpServer server;

    public static String feed() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>The Test Podcast</title><link>" + BASE + "/</link>"
                + "<description>A podcast of three short episodes.</description>"
                + "<itunes:author>Ann Host</itunes:author>"
                + "<image><url>" + BASE + "/cover.png</url></image>");
        for (int i = 1; i <= 3; i++) {
            rss.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Notes for episode ").append(i).append("</description>")
                    .append("<itunes:summary>Summary of episode ").append(i).append("</itunes:summary>")
                    .append("<pubDate>").append(new String[] {"Mon", "Tue", "Wed"}[i - 1]).append(", 0").append(i)
                    .append(" Jun 2026 10:00:00 +0000</pubDate>")
                    .append("<itunes:duration>0:0").append(i).append(":30</itunes:duration>")
                    .append("<itunes:author>Ann Host</itunes:author>")
                    .append("<enclosure url=\"").append(BASE).append("/audio/episode").append(i)
                    .append(".mp3\" length=\"").append(AUDIO_BYTES).append("\" type=\"audio/mpeg\"/></item>");
        }
        // An entry without an enclosure is not an episode.
        rss.append("<item><title>Announcement</title></item></channel></rss>");
        return rss.toString();
    }

    /** The bytes of an audio file: the same for the same name. */
    public static byte[] audio(String name) {
        byte[] bytes = new byte[AUDIO_BYTES];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (name.hashCode() * 31 + i);
        }
        return bytes;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // A slow answer still being sent does not hold up the next request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/feed.xml")) {
            sendSlowly(exchange, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8), feedDelayMillis);
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", ("<html><body>12,1,30,100,8,128,Live Song</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/audio/")) {
            send(exchange, 200, "audio/mpeg", audio(name));
        } else if (path.startsWith("/html/")) {
            send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/slow/")) {
            sendSlowly(exchange, "audio/mpeg", audio(name), 50);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends the body in chunks of 500 bytes, delayMillis apart. */
    private static void sendSlowly(HttpExchange exchange, String type, byte[] body, int delayMillis) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < body.length; i += 500) {
                out.write(body, i, Math.min(500, body.length - i));
                out.flush();
                Thread.sleep(delayMillis);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away.
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
