/*
 * Downloads one URL to a file per queued intent on IntentService's single worker thread, so
 * downloads run one after another. Each request carries FROM_URI, TO_PATH and TIMESTAMP, with
 * optional OVERWRITE, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES. Every broadcast copies the
 * request's extras, so receivers can tell which download it concerns. CANCEL is handled in
 * onStartCommand on the main thread and recorded in a shared map that the worker checks between
 * buffer writes. Data goes to a .part file that is renamed to the target only when the download
 * finishes without a cancel.
 */
package com.wellemex.soyluna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel requests by URL: a download started at or before the time given is cancelled.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is recorded here on the calling thread, so that it reaches a download in progress;
     * the queued intent then does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a TIMESTAMP the current time is used, which cancels every download of that URL
        // started up to now.
        if (intent != null && "com.wellemex.soyluna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI"),
                    intent.getLongExtra("com.wellemex.soyluna.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent is still queued, and onHandleIntent skips it because it carries an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download counts as cancelled when the cancel time is at or after its start. For example, a
     * request stamped 1000 is cancelled by a cancel stamped 1000 or 1500, but not by one stamped
     * 900.
     */
    private static boolean isCancelled(String from, long startTime) {
        Long cancelTime = cancelTimes.get(from);
        return cancelTime != null && cancelTime >= startTime;
    }

    private void send(Intent request, String broadcast, String errorMessage) {
        Intent intent = new Intent("com.wellemex.soyluna.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.wellemex.soyluna.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; any intent with one, such as CANCEL, was already
        // handled in onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI");
        String to = intent.getStringExtra("com.wellemex.soyluna.extra.TO_PATH");
        // A missing TIMESTAMP reads as 0, so any cancel recorded for the URL applies to it.
        long startTime = intent.getLongExtra("com.wellemex.soyluna.extra.TIMESTAMP", 0L);
        if (isCancelled(from, startTime)) {
            send(intent, "CANCELLED", null);
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, an existing target is reported as downloaded at once, without a
        // network request.
        if (!intent.getBooleanExtra("com.wellemex.soyluna.extra.OVERWRITE", false) && target.exists()) {
            send(intent, "DOWNLOADED", null);
            return;
        }
        send(intent, "DOWNLOADING", null);
        // The .part name keeps a partial download from being taken for the finished file.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.wellemex.soyluna.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code becomes an ERROR with text such as "HTTP 404"
            // followed by the server's message.
            if (code != HttpURLConnection.HTTP_OK) {
                send(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.wellemex.soyluna.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Prefix matching means a listed "text/html" also rejects "text/html;
                    // charset=utf-8".
                    if (type.startsWith(mimeType)) {
                        send(intent, "ERROR", "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // -1 when the server sends no length, and passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            // Creates the target's folder. The .part file sits in the same folder, so renameTo
            // stays within one directory.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect within one 8 KB buffer.
                    if (isCancelled(from, startTime)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        // A copy, so the progress extras never reach the request used for the
                        // final broadcast.
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.wellemex.soyluna.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.wellemex.soyluna.extra.TOTAL_BYTES", total);
                        send(progress, "PROGRESS", null);
                    }
                }
            }
            // Checked again because the loop also ends on a cancel; in that case the partial file
            // is removed.
            if (isCancelled(from, startTime)) {
                part.delete();
                send(intent, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                send(intent, "DOWNLOADED", null);
            } else {
                send(intent, "ERROR", "Unable to write " + to);
            }
        } catch (IOException e) {
            // Any network or file error removes the partial file and reports the exception's text.
            part.delete();
            send(intent, "ERROR", e.toString());
        } finally {
            // Runs on every path, including the early returns after an ERROR.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
