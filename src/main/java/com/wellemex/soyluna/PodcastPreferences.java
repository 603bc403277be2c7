/*
 * Lookup of playback preferences; getPlayerType always answers PlayerType.STREAM and never reads
 * the context it is given.
 */
package com.wellemex.soyluna;

import android.content.Context;

/**
 * Playback preferences of the screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
