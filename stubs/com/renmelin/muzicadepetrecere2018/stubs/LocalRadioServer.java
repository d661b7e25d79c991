package com.renmelin.muzicadepetrecere2018.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small local radio server standing in for the stations' internet radio servers (SHOUTCAST
 * style), for tests and manual runs. Listens on 127.0.0.1 only. Serves:
 * /stationN/stream[M] (paced silent MP3 for {@link #STREAM_SECONDS} s, counted as a listener),
 * /files/NAME.mp3 (finite silent MP3 with an ID3v1 tag), /7.html (status from this server's
 * own state), /stationN.pls and /stationN.m3u (two streams of this server); all else 404.
 */
public class LocalRadioServer {

    public static final int STREAM_SECONDS = 20;
    public static final int MAX_LISTENERS = 100;
    public static final int BITRATE = 128;
    static final String[] SONG_TITLES = {"Silence - Intro", "Quiet, Still and Calm", "Nothing At All"};

    private static final Pattern STREAM = Pattern.compile("/station(\\d+)/stream\\d*");
    private static final Pattern LIST = Pattern.compile("/station(\\d+)\\.(pls|m3u)");
    private static final Pattern FILE = Pattern.compile("/files/([\\w.-]+)\\.mp3");
    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz (417 bytes, about 26 ms). */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "LocalRadioServer");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    private LocalRadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on {@code port} (0 = any free port). */
    public static LocalRadioServer start(int port) throws IOException {
        return new LocalRadioServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("radio.port", "8000"));
        LocalRadioServer radio = start(port);
        System.out.println("Local radio server on http://127.0.0.1:" + radio.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = "http://localhost:" + getPort();
        Matcher m;
        try {
            if ((m = STREAM.matcher(path)).matches()) {
                stream(ex);
            } else if ((m = FILE.matcher(path)).matches()) {
                byte[] body = new byte[FRAME.length * 100 + 128];
                for (int i = 0; i < 100; i++) {
                    System.arraycopy(FRAME, 0, body, i * FRAME.length, FRAME.length);
                }
                byte[] tag = ("TAG" + pad(m.group(1), 30) + pad("Local Radio", 30) + pad("Stub", 30) + "2018")
                        .getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(tag, 0, body, body.length - 128, tag.length);
                send(ex, 200, "audio/mpeg", body);
            } else if (path.equals("/7.html")) {
                // The fields follow the order of a SHOUTCAST 7.html page, but the stream-status
                // field is always 1 and the song title cycles with each status request. A real
                // server reports whether a source is connected and gives the title currently
                // playing.
                String title = SONG_TITLES[(statusRequests.getAndIncrement() & 0xffff) % SONG_TITLES.length];
                send(ex, 200, "text/html", ("<html><body>" + listeners.get() + ",1," + peak.get() + ","
                        + MAX_LISTENERS + "," + clients.size() + "," + BITRATE + "," + title
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if ((m = LIST.matcher(path)).matches()) {
                String n = m.group(1);
                String[] urls = {base + "/station" + n + "/stream", base + "/station" + n + "/stream2"};
                String[] titles = {"Station " + n + " (main)", "Station " + n + " (backup)"};
                StringBuilder s = new StringBuilder(m.group(2).equals("pls")
                        ? "[playlist]\nNumberOfEntries=2\n" : "#EXTM3U\n");
                for (int i = 0; i < 2; i++) {
                    if (m.group(2).equals("pls")) {
                        s.append("File").append(i + 1).append('=').append(urls[i]).append('\n')
                                .append("Title").append(i + 1).append('=').append(titles[i]).append('\n')
                                .append("Length").append(i + 1).append("=-1\n");
                    } else {
                        s.append("#EXTINF:-1,").append(titles[i]).append('\n').append(urls[i]).append('\n');
                    }
                }
                send(ex, 200, m.group(2).equals("pls") ? "audio/x-scpls" : "audio/x-mpegurl",
                        s.append(m.group(2).equals("pls") ? "Version=2\n" : "").toString()
                                .getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** Sends silent frames at about the stream's bit rate until the time is up or the client leaves. */
    private void stream(HttpExchange ex) throws IOException {
        clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // Each stream ends after STREAM_SECONDS. A live SHOUTCAST stream runs for as long as
            // its source is connected and, when the client asks for it with Icy-MetaData,
            // interleaves titles; this stub ignores that header.
            long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < 4; i++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(104);
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server stopped
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String pad(String s, int n) {
        StringBuilder b = new StringBuilder(s.length() > n ? s.substring(0, n) : s);
        while (b.length() < n) {
            b.append('\0');
        }
        return b.toString();
    }
}
