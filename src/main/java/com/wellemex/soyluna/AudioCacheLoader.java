/*
 * Runs on the intent service's worker thread. It takes a cache file name from the request and, if
 * that file exists in the app's files directory, reads it as an AudioCacheMap and registers it
 * with AudioCacheService under that name. The outcome is sent as a local broadcast whose action
 * ends in the result word. The broadcast carries the file name and the request's MERGE_AND_DELETE
 * flag back unchanged for the receiver.
 */
package com.wellemex.soyluna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the audio cache map saved under FILENAME, registers it with AudioCacheService and reports
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
        String result = "LOADED";
        // A missing file is reported as FILE_NOT_FOUND rather than ERROR, and nothing is
        // registered.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
            } catch (IOException e) {
                e.printStackTrace();
                // On a read or parse failure nothing is registered either.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.wellemex.soyluna.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.wellemex.soyluna.extra.FILENAME", fileName);
        broadcast.putExtra("com.wellemex.soyluna.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.wellemex.soyluna.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
