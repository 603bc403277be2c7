package com.wellemex.soyluna;

/**
 * Figures of a SHOUTcast v1 stream from its /7.html status line.
 */
public class TrackInfo2 {

    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /**
     * Non-zero when the stream is up.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The one shared empty result.
     */
    static TrackInfo2 empty() {
        return EMPTY;
    }
}
