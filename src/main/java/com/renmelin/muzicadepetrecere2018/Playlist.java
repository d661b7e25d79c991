package com.renmelin.muzicadepetrecere2018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station's list of tracks with the current position and the play modes.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Who moves to the next track: the user ({@code MANUAL}) or the player at track end. */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    public enum PlaylistSource {
        /** Built from the station's resource arrays. */
        AUTOMATIC
    }

    private static final Random RANDOM = new Random();

    /** Owner screen's class name. */
    public String id;
    /** Playlist key, e.g. "Radio172894/radio_playlist_616155_389039_172894". */
    public String name;
    /** Asset folder of ASSET items ("" = asset root). */
    public String folder = "";
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Hook the screens call before comparing lists; nothing to prepare. */
    public static void prepare() {
    }

    /** True when some {@code typesRes} entry is PLAYLIST with a non-empty {@code filesRes} entry. */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        String[] types = ctx.getResources().getStringArray(typesRes);
        String[] files = ctx.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i].trim()) == AudioItem.TrackType.PLAYLIST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Current index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Uri of the item at index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Moves to the previous item, from the first (or none) to the last. */
    public void previous() {
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * Moves to the next item. SHUFFLE picks a random other index; else the index goes up by one
     * and wraps to 0. At track end ({@code AUTOMATIC}) ONE_TRACK keeps the index and OFF ends
     * playback (index -1) after the last item.
     */
    public void advance(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!isValidIndex(currentIndex)) {
                currentIndex = RANDOM.nextInt(size);
            } else if (size > 1) {
                int next = RANDOM.nextInt(size - 1);
                currentIndex = next >= currentIndex ? next + 1 : next;
            }
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            currentIndex = (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) ? -1 : 0;
        }
    }

    /** First index whose item {@code isSameAs(item)}, -1 if none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** First index with that uri, -1 if none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same content: equal id and name, same size and the items pairwise the same track. */
    public boolean matches(Playlist other) {
        if (other == null || !equal(id, other.id) || !equal(name, other.name)
                || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same object. */
    public boolean isSame(Object other) {
        return this == other;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String entry(String[] array, int index) {
        return (array != null && index < array.length && array[index] != null) ? array[index] : "";
    }

    /**
     * Builds playlists: a screen adds its resource arrays with {@link #addTracks}; a playlist
     * manager calls the blocking {@link #expand} on its worker thread, which replaces each
     * PLAYLIST entry by the streams of its .pls/.m3u list.
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 15000;
        private static final int MAX_LIST_BYTES = 64 * 1024;

        public String id;
        public String name;
        public String folder = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /** Empty builder for a screen (the context is not kept; addTracks takes one). */
        public PlaylistExpander(Context context) {
        }

        /** Expander for a playlist manager. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry of the four parallel string arrays, without network. */
        public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            String[] files = ctx.getResources().getStringArray(filesRes);
            String[] titles = ctx.getResources().getStringArray(titlesRes);
            String[] descriptions = ctx.getResources().getStringArray(descriptionsRes);
            String[] types = ctx.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.valueOf(entry(types, i).trim())));
            }
            return this;
        }

        /**
         * Like addTracks, but each PLAYLIST entry is fetched and its entries are added as
         * LIVE_STREAM items (the list's title, else the array title; the array description).
         * Blocks; stops early after {@link #cancel()}. A list that cannot be fetched or has no
         * entries stops the expansion and makes {@link #build()} return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(entry(trackTypes, i).trim());
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(newItem(files[i], entry(titles, i), entry(descriptions, i), type));
                        continue;
                    }
                    List<String[]> entries;
                    try {
                        entries = parseList(new URL(files[i]), fetch(files[i]));
                    } catch (IOException e) {
                        if (!cancelled) {
                            failed = true;
                            e.printStackTrace();
                        }
                        return this;
                    }
                    for (String[] stream : entries) {
                        String title = stream[1].length() > 0 ? stream[1] : entry(titles, i);
                        items.add(newItem(stream[0], title, entry(descriptions, i),
                                AudioItem.TrackType.LIVE_STREAM));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** A new Playlist of the items added so far; null after a failed {@link #expand}. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Asks a running expand to stop; callable from any thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Constructed, expand not started yet. */
        public boolean isPending() {
            return !started;
        }

        private static AudioItem newItem(String uri, String title, String description,
                AudioItem.TrackType type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                if (cancelled) {
                    throw new InterruptedIOException("cancelled");
                }
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                return new String(readAll(c.getInputStream(), MAX_LIST_BYTES), "UTF-8");
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Entries {uri, title} of a .pls ("[playlist]" with FileN/TitleN) or .m3u (#EXTINF
         * titles) list; relative uris are resolved against the list's URL.
         */
        static List<String[]> parseList(URL base, String text) throws IOException {
            List<String[]> entries = new ArrayList<String[]>();
            String[] lines = text.split("\r\n|\r|\n");
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                Map<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase();
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (field < 0) {
                        continue;
                    }
                    int number;
                    try {
                        number = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String[] e = byNumber.get(number);
                    if (e == null) {
                        e = new String[] {"", ""};
                        byNumber.put(number, e);
                    }
                    e[field] = line.substring(eq + 1).trim();
                }
                for (String[] e : byNumber.values()) {
                    if (e[0].length() > 0) {
                        entries.add(new String[] {new URL(base, e[0]).toString(), e[1]});
                    }
                }
            } else {
                String title = "";
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? "" : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] {new URL(base, line).toString(), title});
                        title = "";
                    }
                }
            }
            if (entries.isEmpty()) {
                throw new IOException("no entries in " + base);
            }
            return entries;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file. {@link #state} may be set to
     * CANCELLED from another thread to stop a read or write.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Last-modified time (ms) of the file read by {@link #load}. */
        public long timestamp;

        private Playlist playlist;

        /** Loader for reading. */
        public PlaylistLoader() {
        }

        /** Loader for writing {@code playlist}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the private file. Throws FileNotFoundException when it is absent; content that
         * is no saved playlist sets FAILED without throwing.
         */
        public void load(Context ctx, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            String text;
            try {
                File file = ctx.getFileStreamPath(fileName);
                FileInputStream in = ctx.openFileInput(fileName);
                timestamp = file.lastModified();
                text = new String(readAll(in, Integer.MAX_VALUE), "UTF-8");
            } catch (IOException e) {
                // The exception tells the caller; FAILED is kept for unreadable content.
                finish(LoaderState.DONE);
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text));
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist read by {@link #load}, or null if none. */
        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor. A cancel before writing throws
         * InterruptedIOException and leaves the file as it was.
         */
        public void save(Context ctx, String fileName) throws IOException {
            if (!start()) {
                throw new InterruptedIOException("save cancelled");
            }
            try {
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                if (state == LoaderState.CANCELLED) {
                    throw new InterruptedIOException("save cancelled");
                }
                FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** A load or save is in progress. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Created, not started. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** Sets the end state unless a cancel came first. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("folder", p.folder);
            o.put("source", p.source == null ? null : p.source.name());
            o.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
            JSONArray a = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("type", item.type.name());
                a.put(i);
            }
            o.put("items", a);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray a = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int n = 0; n < a.length(); n++) {
                JSONObject i = a.getJSONObject(n);
                AudioItem item = new AudioItem();
                item.uri = i.getString("uri");
                item.title = i.optString("title");
                item.description = i.optString("description");
                item.artist = i.optString("artist");
                item.album = i.optString("album");
                item.year = i.optString("year");
                item.type = AudioItem.TrackType.valueOf(i.getString("type"));
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = o.has("id") ? o.getString("id") : null;
            p.name = o.has("name") ? o.getString("name") : null;
            p.folder = o.optString("folder");
            p.source = o.has("source") ? PlaylistSource.valueOf(o.getString("source")) : null;
            p.shuffleMode = o.has("shuffleMode") ? ShuffleMode.valueOf(o.getString("shuffleMode")) : null;
            p.repeatMode = o.has("repeatMode") ? RepeatMode.valueOf(o.getString("repeatMode")) : null;
            return p;
        }
    }

    /** Reads at most {@code max} bytes and closes the stream. */
    private static byte[] readAll(InputStream in, int max) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
