package com.wellemex.soyluna;

/**
 * Playback service of the screens.
 */
public class AudioService {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
