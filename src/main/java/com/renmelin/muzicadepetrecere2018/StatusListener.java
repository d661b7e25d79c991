package com.renmelin.muzicadepetrecere2018;

/**
 * Told when the state of a cache entry is set.
 */
public interface StatusListener {
    /**
     * @param key the entry's source uri
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
