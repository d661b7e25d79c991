package com.renmelin.muzicadepetrecere2018;

/**
 * Empty marker: {@link AudioCacheService} implements it, and the screens type their cache handle
 * with it.
 */
public interface PlaylistLoader {
}
