/*
 * An intent service that saves one registered cache map. Each request first promotes the service
 * to the foreground with a download-icon notification on the "audio_cache" channel. It then writes
 * the map named by FILENAME through AudioCacheMap.write, announces SAVED or ERROR with the file
 * name as a local broadcast, and leaves the foreground. AudioCacheUpdater reuses the same
 * foreground step.
 */
package com.wellemex.soyluna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file, as a foreground service, and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    static void startForeground(IntentService service) {
        // The notification id comes from a resource, so the saver and the updater share one
        // notification slot.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // A name with no registered map counts as a failure. Nothing is written, so any
            // earlier file is left as it was.
            if (map == null) {
                result = "ERROR";
            } else {
                map.write(this, fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.wellemex.soyluna.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.wellemex.soyluna.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Runs after the broadcast is sent; passing true also removes the notification.
        stopForeground(true);
    }
}
