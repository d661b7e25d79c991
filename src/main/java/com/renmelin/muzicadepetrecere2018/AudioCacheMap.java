package com.renmelin.muzicadepetrecere2018;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache in memory: source uri to {@link CacheItem}. All maps share one cache directory.
 * The methods are synchronized, as the helper services read and write maps on their worker threads.
 */
public class AudioCacheMap {

    public interface Listener {
        /**
         * The map deleted a file it no longer references.
         *
         * @param fromUri the source uri of the entry
         * @param toPath  the deleted file
         * @param result  whether the delete succeeded
         */
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY = "Android/data/com.renmelin.muzicadepetrecere2018/files/audio_cache";

    public Listener listener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the entry, or a new {@link CacheItem#empty()} when there is none
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the entry exists, is cached and has a file name.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && item.fileName.length() > 0;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * A file name for uri that no entry uses and no file in the directory has. It is made of
     * the last path segment of uri, numbered when taken, and keeps its extension.
     */
    public synchronized String newFileName(String uri) {
        String name = uri == null ? "" : uri;
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            int pos = name.indexOf(c);
            if (pos >= 0 && pos < end) {
                end = pos;
            }
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }

        File directory = new File(getDirectory());
        String candidate = name + extension;
        for (int n = 1; isFileNameUsed(candidate) || new File(directory, candidate).exists(); n++) {
            candidate = name + "_" + n + extension;
        }
        return candidate;
    }

    /**
     * Creates or updates the entry. A new name means the entry is not cached until its file is
     * stored; the older file, if any, is deleted and the listener told.
     */
    public void setFileName(String uri, String fileName) {
        String oldFileName;
        synchronized (this) {
            CacheItem item = obtain(uri);
            oldFileName = item.fileName;
            if (oldFileName.equals(fileName)) {
                return;
            }
            item.fileName = fileName;
            item.cached = false;
        }
        deleteUnreferenced(uri, oldFileName);
    }

    /**
     * @return the full path of the entry's file, "" without an entry or file name
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state (creating the entry) and tells the status listener.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Copies the entries this map lacks from other. For a uri both hold, this map's entry stays
     * unless only the other one is in the cache; the cached file of the entry left out is deleted
     * when this map does not use it.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<String[]> dropped = new ArrayList<>();
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem their = e.getValue();
                if (mine == null) {
                    items.put(e.getKey(), their);
                    continue;
                }
                CacheItem left = their;
                if (!isInCache(e.getKey()) && their.cached && their.fileName.length() > 0) {
                    items.put(e.getKey(), their);
                    left = mine;
                }
                if (left.cached) {
                    dropped.add(new String[] {e.getKey(), left.fileName});
                }
            }
        }
        for (String[] d : dropped) {
            deleteUnreferenced(d[0], d[1]);
        }
    }

    /**
     * The map in the saved format: {"items": [{uri, fileName, cached, state, progress}, ...]}.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("uri", e.getKey());
            o.put("fileName", item.fileName);
            o.put("cached", item.cached);
            o.put("state", item.state.name());
            o.put("progress", item.progress);
            array.put(o);
        }
        return new JSONObject().put("items", array);
    }

    /**
     * A map read from the saved format of {@link #toJson()}.
     */
    public static AudioCacheMap fromJson(JSONObject json, Listener listener) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(listener);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.obtain(o.getString("uri"));
            item.fileName = o.getString("fileName");
            item.cached = o.getBoolean("cached");
            item.progress = o.getInt("progress");
            try {
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown state " + o.getString("state"));
            }
        }
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the file when it exists and no entry uses its name, then tells the listener.
     */
    private void deleteUnreferenced(String uri, String fileName) {
        if (fileName == null || fileName.length() == 0 || isFileNameUsed(fileName)) {
            return;
        }
        File file = new File(getDirectory(), fileName);
        if (file.exists()) {
            boolean result = file.delete();
            Listener l = listener;
            if (l != null) {
                l.onFileDeleted(uri, file.getAbsolutePath(), result);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.cached = item.cached;
        c.fileName = item.fileName;
        c.state = item.state;
        c.progress = item.progress;
        return c;
    }
}
