/*
 * Holds the listener counts, bitrate, status and title parsed from a SHOUTcast status page.
 */
package com.wellemex.soyluna;

/**
 * Figures of a SHOUTcast v1 stream from its /7.html status line.
 */
public class ShoutcastInfo {

    /**
     * Every number is 0 and the title is "". Since this one instance is shared, callers must not
     * modify it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /**
     * Non-zero when the stream is up.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private so that ShoutcastInfoTask can fill it in.
     */
    String streamTitle = "";

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The one shared empty result.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }
}
