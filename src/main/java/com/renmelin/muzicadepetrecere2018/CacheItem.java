package com.renmelin.muzicadepetrecere2018;

/**
 * One entry of an {@link AudioCacheMap}: the cached file of one source uri and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The file is stored in the cache. */
    public boolean cached;
    /** File name inside the cache directory ("" = none). */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Stored play/download progress. */
    public int progress;

    /**
     * A new item for "no map": state NONE, not cached, no file name.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
