package com.renmelin.muzicadepetrecere2018;

/**
 * Status of a SHOUTCAST stream, as read from its /7.html page by {@link StreamInfoTask}.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** streamstatus: 0 = offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s. */
    public int bitrate;

    String songTitle = "";

    /**
     * @return the stream's song title, never null.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * @return the one shared "no stream details" instance; compare with {@code ==}.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
