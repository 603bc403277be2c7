package com.wellemex.soyluna;

/**
 * Marks a class that observes the audio cache.
 */
public interface AudioCacheObserver {
}
