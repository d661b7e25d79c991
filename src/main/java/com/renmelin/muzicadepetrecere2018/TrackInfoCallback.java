package com.renmelin.muzicadepetrecere2018;

/**
 * Receives the tags read by {@link AssetInfoTask} or {@link StreamMetadataTask}.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags, never null ("" for missing tags or on failure).
     */
    void onTrackInfo(TrackInfo info);
}
