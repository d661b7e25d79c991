package com.renmelin.muzicadepetrecere2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTCAST status page {@code scheme://host:port/7.html} of a stream.
 * {@code execute(String uri)}. The page body is
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
 * (the song title is the rest and may hold commas).
 */
public class StreamInfoTask extends TrackInfoTask {

    /**
     * Receives the status, or an error code: -1 = the page could not be fetched, -3 = the page
     * holds no valid status line. After an error, {@code onResult(null)} follows.
     */
    public interface Callback {
        void onResult(TrackInfo2 info);

        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final TrackInfoTask.Listener listener;
    private final Callback callback;
    private volatile String uri;

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public StreamInfoTask(Callback callback) {
        this.listener = null;
        this.callback = callback;
    }

    /**
     * @return a {@link TrackInfo2}, or an Integer error code.
     */
    @Override
    protected Object doInBackground(Object... params) {
        uri = (String) params[0];
        String page;
        try {
            page = fetch(uri);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        TrackInfo2 info = parse(page);
        if (info == null) {
            return -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        TrackInfo2 info = result instanceof TrackInfo2 ? (TrackInfo2) result : null;
        if (listener != null) {
            listener.onTrackInfo(info);
        }
        if (callback != null) {
            if (info == null) {
                callback.onError(uri, (Integer) result);
            }
            callback.onResult(info);
        }
    }

    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            // SHOUTCAST serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the status held by the page's body, or null when it holds no valid status line.
     */
    private static TrackInfo2 parse(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            if (start < 0) {
                return null;
            }
            int end = lower.indexOf("</body", start);
            text = page.substring(start + 1, end >= 0 ? end : page.length());
        }
        String[] parts = text.trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = parts[6];
        return info;
    }
}
