/*
 * Holds the mutable state of one cache entry: its CacheState, whether the file is cached, the
 * file's path and a resume position. All fields are public, and a new entry starts as NONE, false,
 * an empty path and zero.
 */
package com.wellemex.soyluna;

/**
 * State of one remote track in an audio cache map.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /**
     * The cached flag: the file is in the cache.
     */
    public boolean flagged;
    /**
     * Absolute path of the cached file.
     */
    public String fileName = "";
    /**
     * Resume position, ms.
     */
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
