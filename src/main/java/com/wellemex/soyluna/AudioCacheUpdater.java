/*
 * Marks one downloaded track as cached in a named cache file. It uses the map registered under
 * that name if there is one; otherwise it reads the file, or starts an empty map when the file
 * does not exist. It then records the path, the cached flag and the DOWNLOADED state for KEY and
 * writes the whole map back. The result broadcast copies every extra of the request, so the
 * receiver can tell which download it concerns.
 */
package com.wellemex.soyluna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED) and
 * reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra("com.wellemex.soyluna.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.wellemex.soyluna.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A map read or created here is not registered with AudioCacheService, so later
                // lookups by name still find none.
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            }
            // Path, then flag, then state: setStatus notifies the map's observer last, when the
            // entry is already complete.
            map.setPath(key, intent.getStringExtra("com.wellemex.soyluna.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read or write reports ERROR; the request's extras are still returned.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.wellemex.soyluna.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
