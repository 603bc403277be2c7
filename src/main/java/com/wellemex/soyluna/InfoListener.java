/*
 * Single-method callback that hands a track's loaded TrackInfo tags to a caller.
 */
package com.wellemex.soyluna;

/**
 * Receives the tags of a track, or null when it has none, on the main thread.
 */
public interface InfoListener {
    void onInfoLoaded(TrackInfo info);
}
