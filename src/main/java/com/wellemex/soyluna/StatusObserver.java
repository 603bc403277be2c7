/*
 * Callback receiving a cache entry's key together with its new CacheItem state.
 */
package com.wellemex.soyluna;

/**
 * Told of each status change of an audio cache entry.
 */
public interface StatusObserver {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
