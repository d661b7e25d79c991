package com.renmelin.muzicadepetrecere2018;

/**
 * Tags of an audio file; "" for a missing tag.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
