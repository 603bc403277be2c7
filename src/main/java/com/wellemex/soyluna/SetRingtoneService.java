/*
 * Worker-thread service that makes a track the device's default ringtone, notification or alarm
 * sound. onHandleIntent reads the item, asset folder and sound type from extras. open picks the
 * track's source, and store copies it into the matching public folder and inserts a media store
 * row. The resulting URI becomes the default for that type. Success or failure is then reported as
 * a local broadcast and as a toast.
 */
package com.wellemex.soyluna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (from the assets, the cache or its URL) to the shared ringtones, notifications or
 * alarms folder, registers it with the media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA = "com.wellemex.soyluna.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        String folder = intent.getStringExtra(EXTRA + "AUDIO_FOLDER");
        // A missing type defaults to ringtone, and any value other than notification or alarm is
        // treated as ringtone, both here and for the target folder.
        int type = intent.getIntExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int typeName = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
        String result = "RINGTONE_SET";
        // try-with-resources closes the source stream whether or not the copy succeeds.
        try (InputStream in = open(item, folder)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the extra prefix plus RINGTONE_SET or ERROR. The default category is added
        // so receivers with a default-category filter match it.
        Intent broadcast = new Intent(EXTRA + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        final String message = getString(result.equals("ERROR") ? R.string.unable_to_set_sound : R.string.sound_set,
                getString(typeName));
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset items are stored as a path relative to the given folder inside the app's
            // assets.
            return getAssets().open(folder + "/" + item.uri);
        }
        String cached = AudioCacheMap.cachedFile(item.uri);
        // A cached local copy is preferred, and only without one is the URL downloaded.
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // The file name is the last segment of the item's URI path, so "…/songs/theme.mp3" becomes
        // "theme.mp3".
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        Uri uri;
        OutputStream out;
        // From Android Q on, the row is inserted with a relative path, and the media store
        // supplies the stream to write into. Earlier versions write the file directly to the
        // public directory and register its absolute path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the type's folder when it does not yet exist.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop. The 8 KB buffer is never
            // empty, so a 0 result never occurs.
            for (int n; (n = in.read(buffer)) > 0; ) {
                target.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
