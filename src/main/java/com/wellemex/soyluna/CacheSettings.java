/*
 * Reads the cache settings from a private SharedPreferences file, using the context stored by
 * init; every method except isCacheAvailable needs init to have run. The cache directory is
 * audio_cache under the external music files folder, or under the internal files folder when
 * external storage is unavailable.
 */
package com.wellemex.soyluna;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Settings of the audio cache: where it keeps its files and whether it keeps and fetches them.
 */
public final class CacheSettings {

    private static Context context;

    private CacheSettings() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Creates the directory on first use. Returns false when init has not run or the directory
     * cannot be made.
     */
    static boolean isCacheAvailable() {
        if (context == null) {
            return false;
        }
        File directory = new File(getDirectory());
        return directory.isDirectory() || directory.mkdirs();
    }

    static boolean isKeepFiles() {
        // Defaults apply when a key was never written: KEEP_FILES is true and AUTO_DOWNLOAD is
        // false.
        return context.getSharedPreferences("com.wellemex.soyluna.CacheSettings", Context.MODE_PRIVATE)
                .getBoolean("KEEP_FILES", true);
    }

    static boolean isAutoDownload() {
        return context.getSharedPreferences("com.wellemex.soyluna.CacheSettings", Context.MODE_PRIVATE)
                .getBoolean("AUTO_DOWNLOAD", false);
    }

    static String getDirectory() {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }
}
