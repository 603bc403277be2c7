/*
 * Keeps one in-memory AudioCacheMap as the current cache, and hands loading, saving, downloading
 * and cross-file updates to separate services started by intent. Their results come back as local
 * broadcasts to the four inner receivers, which update the current map and re-announce outcomes as
 * AudioCache broadcasts. Maps are passed between these steps through the static caches registry,
 * keyed by cache file name. Each download started raises activeDownloads and keeps the service in
 * the foreground. Each download that finishes, is cancelled or fails lowers it, and at zero the
 * map is saved if any status changed after the last confirmed save.
 */
package com.wellemex.soyluna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service loads and saves transient audio cache maps for easy reference
 * and re-use.
 *
 */
public class AudioCacheService extends Service implements AudioCacheObserver {

    /**
     * Assigned only in onCreate, and every send and register in this class goes through it, so the
     * broadcasting methods need onCreate to have run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Raised once per download started by download() and lowered by the receivers on a finish,
     * cancel or error. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys with a download in flight; download() checks it to skip repeat requests. Receivers
     * reset it to null once the last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * An empty name marks the unnamed "Global" cache, which selectFile merges into the next file
     * instead of saving.
     */
    private String currentFileName = "";
    /**
     * A file whose load is held back; the save receivers start its load once the current save
     * ends, and startLoad clears it.
     */
    private String pendingFileName = "";
    /**
     * Stamped only when the saver confirms SAVED for the file being saved; hasChangedSinceSave
     * compares lastChangeTime against it.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and after a loaded map is adopted, so a later
     * saveIfChanged writes the map.
     */
    private long lastChangeTime;
    /**
     * Name of the file with a save in flight, or empty. startSave refuses a second save of the
     * same name until a saver result clears it.
     */
    private String savingFileName;
    /**
     * Name of the file with a plain load in flight, or empty. startLoad skips a repeat load of it,
     * and the loader receiver accepts plain results only for this name.
     */
    private String loadingFileName;
    /**
     * An optional second observer that is told about each status change after the broadcast has
     * been sent.
     */
    private StatusObserver statusListener;

    /**
     * Process-wide registry from cache file name to map. It is created on the first put and is a
     * ConcurrentHashMap. startSave registers a map here before starting the saver, and the loader
     * receiver looks loaded maps up here.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Names that are null or empty are ignored. A null cache removes the entry for that name
     * instead of storing it, so putCache("a", null) drops "a".
     */
    public static void putCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(file, cache);
                } else {
                    caches.remove(file);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String file) {
        AudioCacheMap result = null;
        if (file != null && file.length() > 0 && caches != null) {
            result = caches.get(file);
        }
        return result;
    }

    /**
     * Turns a map's deletion result into a DELETED broadcast on success, or an ERROR broadcast
     * naming the path on failure. It is attached to every map this service adopts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(final String key, final String path, final boolean success) {
            if (success) {
                AudioCacheService.this.sendDeletedBroadcast(key, path);
            } else {
                AudioCacheService.this.sendErrorBroadcastWithMessage(key,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map all item operations act on; setCurrentFile and the merge-load handler replace it.
     * onDestroy sets it to null, which is why the public methods check it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);

    /**
     * Each status change of the current map passes through here. Stamping lastChangeTime is what
     * makes hasChangedSinceSave true, so the change is written by the next saveIfChanged. It then
     * broadcasts STATUS_CHANGE with the state's enum name and the item key.
     */
    private StatusObserver cacheStatusCallback = new StatusObserver() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.wellemex.soyluna.extra.STATUS", status.name());
            statusIntent.putExtra("com.wellemex.soyluna.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves only when a status change came after the last confirmed save. startSave ignores an
     * empty name, so the Global cache is never saved this way.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFileName, currentCache);
        }
    }

    /**
     * Ignores empty names and a repeat of the load already running. loadingFileName is set before
     * the loader starts, so the loader's result can be matched to it. This load carries no
     * MERGE_AND_DELETE flag, so its LOADED result goes to the plain branch of the loader receiver.
     */
    final void startLoad(final String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0
            && !cacheFileName.equals(loadingFileName)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.wellemex.soyluna.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(loadIntent);
            if (cacheFileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Stores the boolean "notfound_" plus the file name in the "AudioCacheService" preferences.
     * loadCache reads this flag and skips the file from then on. apply() writes it asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences cachePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cachePrefs != null) {
                SharedPreferences.Editor cachePrefsEdit = cachePrefs.edit();
                if (cachePrefsEdit != null) {
                    cachePrefsEdit.putBoolean("notfound_" + filename, true);
                    cachePrefsEdit.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is first registered in caches under
     * that name. A second save of a name already being saved is dropped. The saver is started with
     * startForegroundService.
     */
    private void startSave(final String cacheFileName, final AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cache != null) {
            if (!cacheFileName.equals(savingFileName)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCache(cacheFileName, cache);
                saveIntent.putExtra("com.wellemex.soyluna.extra.FILENAME", cacheFileName);
                savingFileName = cacheFileName;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Starts a merge-and-delete load of another file into the current map. It is skipped when the
     * file is the current one or has already been flagged not found. The name must not be null,
     * since length() is called on it directly.
     */
    public final void loadCache(final String cacheFileName) {
        if (cacheFileName.length() > 0) {
            boolean tryLoad = true;
            if (cacheFileName.length() > 0) {
                final SharedPreferences cachePrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (cachePrefs != null) {
                    tryLoad = !cachePrefs.getBoolean("notfound_" + cacheFileName, false);
                }
            }
            if (!cacheFileName.equals(currentFileName) && tryLoad) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.wellemex.soyluna.extra.FILENAME", cacheFileName);
                loadIntent.putExtra("com.wellemex.soyluna.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Switches the current file. Selecting the current file again does nothing. Leaving the Global
     * cache merges its entries into the new file's map instead of saving them. Leaving a named
     * file registers and saves its map first, then switches without a merge. For example, Global
     * holding 3 entries and selectFile("a") with "a" not registered gives a fresh map holding
     * those 3 entries, and a load of "a" starts.
     */
    public final void selectFile(final String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (currentCache != null) {
                if (cacheFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // Don't save "Global" cache; merge it into the new one.
                    setCurrentFile(cacheFileName, true);
                    return;
                }
                putCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            setCurrentFile(cacheFileName, false);
        }
    }

    /**
     * Makes key the current file. If a map for key is already registered, it is adopted and gets
     * this service's callbacks. When newCache is true and the registered map differs from
     * currentCache, the outgoing entries are merged into it. Otherwise a fresh map is registered,
     * holding the outgoing entries when newCache is true, and a load from disk is started. When
     * that load reports LOADED, this method runs again with newCache true, so anything recorded in
     * the meantime is merged into the loaded map if the registered entry changed.
     */
    private void setCurrentFile(final String key, final boolean newCache) {
        AudioCacheMap newAudioCache = getCache(key);
        if (newAudioCache == null) {
            final AudioCacheMap outgoingCache = currentCache;
            currentCache = new AudioCacheMap(deleteCallback);
            if (newCache && outgoingCache != null) {
                currentCache.merge(outgoingCache);
            }
            currentCache.statusObserver = cacheStatusCallback;
            putCache(key, currentCache);
            startLoad(key);
        } else {
            newAudioCache.deleteCallback = deleteCallback;
            newAudioCache.statusObserver = cacheStatusCallback;
            if (newCache) {
                if (currentCache != null && newAudioCache != currentCache) {
                    newAudioCache.merge(currentCache);
                }
            }
            currentCache = newAudioCache;
        }
        // Set after the load has started; the plain LOADED handler adopts the loaded map only
        // while this still equals the loaded name.
        currentFileName = key;
    }

    /**
     * Plain download: an existing cached file is kept, and nothing plays when it finishes.
     */
    public final boolean downloadItem(final String key) {
        return download(key, false, false, null);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(final String key) {
        boolean result = false;
        if (pendingDownloads != null && key != null) {
            result = pendingDownloads.contains(key);
        }
        return result;
    }

    /**
     * The set is created on first use; adding a key that is already pending changes nothing.
     */
    private void trackPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Strictly greater: both times start at zero, so nothing counts as changed until the first
     * status change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. It asks FileDownloader to cancel, passing
     * the key, a timestamp and the current file name. The item's status changes only when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            final CacheItem.CacheState cacheState = currentCache.getStatus(key);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.wellemex.soyluna.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", key);
                final long now = System.currentTimeMillis();
                cancelIntent.putExtra("com.wellemex.soyluna.extra.TIMESTAMP", now);
                cancelIntent.putExtra("com.wellemex.soyluna.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delegates to the current map; it does nothing once onDestroy has cleared the map.
     */
    public final void setItemProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Delegates to the current map; the map's status observer stamps lastChangeTime and broadcasts
     * the change.
     */
    public final void setItemStatus(final String key, final CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sets the map's cached flag for the key; it does nothing after onDestroy.
     */
    public final void setItemFlag(final String key, final boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(key, flag);
        }
    }

    /**
     * Returns true whenever the entry is marked cached, even when its path is empty or its file is
     * already gone. An existing file is deleted asynchronously, and the entry is reset and DELETED
     * is sent in the task's callback. A missing file only resets the entry to not cached and
     * READY, with no broadcast. It returns false when storage is unavailable or the item is not
     * cached.
     */
    public final boolean deleteCached(final String key) {
        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            if (CacheSettings.isCacheAvailable()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback runs later, so it updates whatever currentCache holds
                            // at that time.
                            FileDeleteTask deleteTask = new FileDeleteTask((success) -> {
                                if (success) {
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                                    sendDeletedBroadcast(key, path);
                                } else {
                                    sendErrorBroadcastWithMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            currentCache.setCached(key, false);
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true at once if the key is already pending. A cached item whose file still exists is
     * only marked READY and announced with ALREADY_IN_CACHE, unless overrideIfCached is set.
     * Otherwise, when storage is available, it queues the item and starts FileDownloader. It
     * returns false for an empty key, after onDestroy, or when storage is unavailable.
     */
    public final boolean download(final String key, final boolean overrideIfCached, final boolean autoPlayOnDownload, final PendingIntent autoPlayIntent) {
        // If we've already initiated the download, return immediately
        if (isPendingDownload(key)) {
            return true;
        }

        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            if (!overrideIfCached && currentCache.isCached(key)) {
                String audioFilePath = currentCache.getPath(key);
                File audioFile = new File(audioFilePath);
                boolean exists = audioFile.exists();
                if (exists) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    Intent readyIntent = new Intent();
                    readyIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", key);
                    readyIntent.putExtra("com.wellemex.soyluna.extra.TO_PATH", audioFilePath);
                    broadcastManager.sendBroadcast(readyIntent);
                    result = true;
                    return result;
                }
            }
            if (CacheSettings.isCacheAvailable()) {
                // Marking QUEUED goes through the status observer, which also stamps
                // lastChangeTime.
                this.currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
                final File cacheDirectory = new File(this.currentCache.getDirectory());
                // Creates the cache directory tree if it is absent, before the downloader writes
                // into it.
                cacheDirectory.mkdirs();

                // The target path is generated, stored in the entry, and read back from the entry
                // for the intent.
                final String destPath = this.currentCache.createPath(key);
                this.currentCache.setPath(key, destPath);
                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", key);
                dlIntent.putExtra("com.wellemex.soyluna.extra.TO_PATH", this.currentCache.getPath(key));
                dlIntent.putExtra("com.wellemex.soyluna.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.wellemex.soyluna.extra.AUTOPLAY", autoPlayOnDownload);
                // Tags the download with the file that is current now, so results that arrive
                // after a file switch can be told apart.
                dlIntent.putExtra("com.wellemex.soyluna.extra.AUDIO_CACHE_FILENAME", currentFileName);
                final long now = System.currentTimeMillis();
                dlIntent.putExtra("com.wellemex.soyluna.extra.TIMESTAMP", now);
                if (autoPlayIntent != null) {
                    dlIntent.putExtra("com.wellemex.soyluna.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                dlIntent.putExtra("com.wellemex.soyluna.extra.OVERWRITE", false);
                // Lists text/html as a type the downloader is told not to accept for this
                // download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                dlIntent.putStringArrayListExtra("com.wellemex.soyluna.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
                // Create our progress notification
                final NotificationCompat.Builder builder = getNotificationBuilder();
                // Starts with empty text; PROGRESS broadcasts later fill in the file name and
                // progress on the same builder.
                final Notification notification = builder.setContentText("").build();
                // The count is raised before entering the foreground; every download reuses one
                // notification id, so each call replaces the single notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(dlIntent);
                // Tracked only after the downloader has started, so a later request for the same
                // key returns early.
                trackPendingDownload(key);
                result = true;
            }
        }
        return result;
    }

    /**
     * Announces a finished download with its source key and local path.
     */
    final void sendDownloadedBroadcast(final String key, final String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.wellemex.soyluna.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Used when no message is known; FILE is sent as an empty string.
     */
    final void sendErrorBroadcast() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.wellemex.soyluna.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sends ERROR with a readable message and the key or file it concerns.
     */
    final void sendErrorBroadcastWithMessage(final String key, final String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.wellemex.soyluna.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.wellemex.soyluna.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The file name is sent under the TO_PATH extra, next to the source key.
     */
    final void sendDeletedBroadcast(final String key, final String filename) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", key);
        deletedIntent.putExtra("com.wellemex.soyluna.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Carries the cache file name that finished loading or merging.
     */
    final void sendLoadedBroadcast(final String loadedCacheKey) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.wellemex.soyluna.extra.FILENAME", loadedCacheKey);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for cancelled saves and loads; it carries the cache file name, not an item key.
     */
    final void sendCancelledBroadcast(final String cacheKey) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.wellemex.soyluna.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * False when the current map has been cleared by onDestroy.
     */
    public final boolean isItemPresent(final String key) {
        boolean result = false;
        if (this.currentCache != null) {
            result = this.currentCache.contains(key);
        }
        return result;
    }

    /**
     * Reports the map's cached flag, not whether the file still exists on disk.
     */
    public final boolean isItemCached(final String key) {
        boolean result = false;
        if (this.currentCache != null) {
            result = this.currentCache.isCached(key);
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() after onDestroy, so callers never get null from this path.
     */
    public final CacheItem getCacheItem(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Empty string when there is no current map.
     */
    public final String getItemPath(final String key) {
        String result = "";
        if (this.currentCache != null) {
            result = this.currentCache.getPath(key);
        }
        return result;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // We allow clients to rebind.
        return true;
    }

    /**
     * Built once and reused for every download, so each build carries the content text and
     * progress last set on it. The "audio_cache" id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sets up the notification channel and the current map, then registers the four result
     * receivers. Each receiver is registered only when its field is null, so each is registered at
     * most once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. This one is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is swapped for a fresh map owned by this service before the status
        // observer is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteCallback);
        }
        currentCache.statusObserver = cacheStatusCallback;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.wellemex.soyluna.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.wellemex.soyluna.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.wellemex.soyluna.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.wellemex.soyluna.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.wellemex.soyluna.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.wellemex.soyluna.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.wellemex.soyluna.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.wellemex.soyluna.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared so that no stale name can block the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.wellemex.soyluna.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.wellemex.soyluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.wellemex.soyluna.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.wellemex.soyluna.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared so that no stale name can block the first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.wellemex.soyluna.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.wellemex.soyluna.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.wellemex.soyluna.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the current file
     * name when none is given. If the current file is Global as well, the name stays empty and
     * startSave or startLoad ignores it. START and SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.wellemex.soyluna.AudioCache.action.START")) {
            // Nothing to do for START.
        } else if (action.equals("com.wellemex.soyluna.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.wellemex.soyluna.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only if a status changed after the last
            // confirmed save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.wellemex.soyluna.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoad(filename);
        } else if (action.equals("com.wellemex.soyluna.AudioCache.action.DOWNLOAD")) {
            // Maps the intent extras to download(); AUTOPLAY_INTENT is a PendingIntent fired when
            // the download finishes.
            download(intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI"),
                intent.getBooleanExtra("com.wellemex.soyluna.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.wellemex.soyluna.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.wellemex.soyluna.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.wellemex.soyluna.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI"));
        } else if (action.equals("com.wellemex.soyluna.AudioCache.action.SET_ITEM")) {
            // Nothing to do for SET_ITEM.
        }
        // Not restarted by the system if killed.
        return START_NOT_STICKY;
    }

    /**
     * Registers and saves the current map under the given name, which need not be currentFileName.
     */
    private void saveCache(final String key) {
        startSave(key, currentCache);
    }

    /**
     * Receivers are unregistered before the final save, so this instance never receives that
     * save's result. Afterwards the current map loses its callbacks and the field is cleared. Maps
     * in the static caches registry stay registered.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusObserver = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Handles FileDownloader results. A result counts for this service when it is tagged with the
     * current file or when the current map holds its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String audioCacheFilename = intent.getStringExtra("com.wellemex.soyluna.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the file that is current now was
            // current.
            boolean isActiveCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));

            if ("com.wellemex.soyluna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String downloadFrom = intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    // Also marks the key pending, so its later DOWNLOADED, CANCELLED or ERROR
                    // lowers activeDownloads; that decrement is clamped at zero.
                    if (isActiveCache || currentCache.contains(downloadFrom)) {
                        final String downloadTo = intent.getStringExtra("com.wellemex.soyluna.extra.TO_PATH");
                        currentCache.setStatus(downloadFrom, CacheItem.CacheState.DOWNLOADING);
                        trackPendingDownload(downloadFrom);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", downloadFrom);
                        downloadingIntent.putExtra("com.wellemex.soyluna.extra.TO_PATH", downloadTo);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Trace: a download started under "a" finishes after a switch to "b". If b's map holds
            // the key, b's entry is marked cached and the pending count drops, but no DOWNLOADED
            // or autoplay happens here. If b does not hold it, only the forward to the updater
            // happens. An untagged download (started under Global) whose key is not in the current
            // map is dropped entirely.
            if ("com.wellemex.soyluna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadFrom = intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    final boolean isStillValid = (isActiveCache || currentCache.contains(downloadFrom));
                    final String downloadTo = intent.getStringExtra("com.wellemex.soyluna.extra.TO_PATH");
                    // A download for another cache file is recorded there by the updater below,
                    // and announced, and autoplayed, by AudioCacheUpdaterReceiver.
                    final boolean recordedByUpdater = !isActiveCache && audioCacheFilename != null && audioCacheFilename.length() > 0
                            && downloadTo != null && downloadTo.length() > 0;
                    if (isStillValid) {
                        currentCache.setCached(downloadFrom, true);
                        currentCache.setStatus(downloadFrom, CacheItem.CacheState.DOWNLOADED);
                        // Read before the key is removed from pendingDownloads a few lines below;
                        // reading it after the removal would leave activeDownloads raised.
                        boolean isPending = isActiveCache || isPendingDownload(downloadFrom);
                        final boolean autoPlayOrAlarmRing = intent.getBooleanExtra("com.wellemex.soyluna.extra.AUTOPLAY", false);
                        if (autoPlayOrAlarmRing && !recordedByUpdater) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.wellemex.soyluna.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (!recordedByUpdater) {
                            sendDownloadedBroadcast(downloadFrom, downloadTo);
                        }
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The last download has ended, so the map is saved if anything
                                // changed and the foreground notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (recordedByUpdater) {
                        // The forwarded intent carries all of the downloader's extras, including
                        // the autoplay ones, plus the target file, key and path.
                        Intent updaterIntent = new Intent("com.wellemex.soyluna.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.wellemex.soyluna.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.wellemex.soyluna.extra.KEY", downloadFrom);
                        updaterIntent.putExtra("com.wellemex.soyluna.extra.PATH", downloadTo);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                // Return here so the later action checks are skipped.
                return;
            }

            if ("com.wellemex.soyluna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String downloadFrom = intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    if (isActiveCache || currentCache.contains(downloadFrom)) {
                        final long currentProgress = intent.getLongExtra("com.wellemex.soyluna.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.wellemex.soyluna.extra.TOTAL_BYTES", 0);
                        final String downloadingTo = intent.getStringExtra("com.wellemex.soyluna.extra.TO_PATH");
                        String toFilename = "";
                        if (downloadingTo != null) {
                            // Keeps only the last path segment for the notification text:
                            // "/x/cache/song.mp3" gives "song.mp3". A path with neither separator
                            // is shown whole.
                            int lastSlash = downloadingTo.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = downloadingTo.lastIndexOf('\\');
                            }
                            toFilename = downloadingTo;
                            if (lastSlash >= 0) {
                                toFilename = downloadingTo.substring(lastSlash + 1);
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Posts under the foreground notification's id, so the download
                        // notification itself is updated rather than a second one added.
                        final Notification notification = builder.setContentText(toFilename)
                                .setProgress((int)totalBytes, (int)currentProgress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Marks the item CANCELLED. The pending entry and the download count are released only
            // for downloads this service counts as its own.
            if ("com.wellemex.soyluna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String downloadFrom = intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    if (isActiveCache || currentCache.contains(downloadFrom)) {
                        currentCache.setStatus(downloadFrom, CacheItem.CacheState.CANCELLED);
                        boolean isPending = isActiveCache || isPendingDownload(downloadFrom);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadFrom);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Marks the item ERROR and forwards the downloader's message when there is one.
            // Pending bookkeeping follows the same rule as for CANCELLED.
            if ("com.wellemex.soyluna.FileDownloader.broadcast.ERROR".equals(action)) {
                final String downloadFrom = intent.getStringExtra("com.wellemex.soyluna.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    if (isActiveCache || currentCache.contains(downloadFrom)) {
                        currentCache.setStatus(downloadFrom, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.wellemex.soyluna.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendErrorBroadcastWithMessage(downloadFrom, errorMessage);
                        } else {
                            sendErrorBroadcast();
                        }
                        boolean isPending = isActiveCache || isPendingDownload(downloadFrom);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadFrom);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts saver results only for the file in savingFileName. Each outcome clears that name and
     * starts any held-back load. Only SAVED stamps lastSaveTime, which keeps hasChangedSinceSave
     * false until the next status change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.wellemex.soyluna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFileName)) {
                    return;
                }
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.wellemex.soyluna.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.wellemex.soyluna.extra.FILENAME", cacheFilename);
                broadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // startLoad already clears a matching pendingFileName; the assignment after it
                    // also covers a load that startLoad skipped.
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.wellemex.soyluna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFileName)) {
                    return;
                }
                sendCancelledBroadcast(cacheFilename);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.wellemex.soyluna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFileName)) {
                    return;
                }
                sendErrorBroadcast();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader results. Merge-and-delete loads come from loadCache, and plain loads come
     * from startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.wellemex.soyluna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
                if (cacheFilename == null || cacheFilename.length() == 0) {
                    return;
                }
                final boolean mergeAndDelete = intent.getBooleanExtra("com.wellemex.soyluna.extra.MERGE_AND_DELETE", false);
                // loadCache does not set loadingFileName, so this branch has no in-flight name to
                // clear.
                if (mergeAndDelete) {
                    if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(currentFileName)) {
                        AudioCacheMap newAudioCache = getCache(cacheFilename);
                        if (newAudioCache != null) {
                            newAudioCache.deleteCallback = deleteCallback;
                            newAudioCache.statusObserver = cacheStatusCallback;
                            // The loaded map is adopted and takes in the current entries, then is
                            // registered under the current file name. Its disk file is deleted and
                            // flagged not found, and its own registry entry is dropped. Stamping
                            // lastChangeTime makes the next saveIfChanged write the merged map.
                            if (newAudioCache != currentCache) {
                                if (currentCache != null) {
                                    newAudioCache.merge(currentCache);
                                }
                            }
                            currentCache = newAudioCache;
                            putCache(currentFileName, currentCache);
                            // The merged file is no longer needed.
                            File cacheFile = getFileStreamPath(cacheFilename);
                            final String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask((success) -> {});
                                deleteTask.execute(path);
                            }
                            markNotFound(AudioCacheService.this, cacheFilename);
                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                if (caches != null) {
                                    caches.remove(cacheFilename);
                                }
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(cacheFilename);
                        }
                    }
                    return;
                } else {
                    // A plain load is adopted only if its file is still current; a stale result
                    // just clears loadingFileName and sends no broadcast.
                    if (cacheFilename.equals(currentFileName)) {
                        // With newCache true, entries recorded in memory while the load ran are
                        // merged into the loaded map if it is a different object.
                        setCurrentFile(cacheFilename, true);
                        if (cacheFilename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                    } else {
                        if (cacheFilename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                        return;
                    }
                }
                sendLoadedBroadcast(cacheFilename);
                loadingFileName = "";
            } else if ("com.wellemex.soyluna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(loadingFileName)) {
                    return;
                }
                sendCancelledBroadcast(cacheFilename);
                loadingFileName = "";
            } else if ("com.wellemex.soyluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.wellemex.soyluna.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, cacheFilename);
                } else {
                    if (cacheFilename == null || !cacheFilename.equals(loadingFileName)) {
                        return;
                    }
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            } else if ("com.wellemex.soyluna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.wellemex.soyluna.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.wellemex.soyluna.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (cacheFilename == null || !cacheFilename.equals(loadingFileName)) {
                        return;
                    }
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads that finished for a file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.wellemex.soyluna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.wellemex.soyluna.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.wellemex.soyluna.extra.PATH");

                final boolean autoPlayOrAlarm = intent.getBooleanExtra("com.wellemex.soyluna.extra.AUTOPLAY", false);
                if (autoPlayOrAlarm) {
                    final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.wellemex.soyluna.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }

                // If the DOWNLOADED handler already released this key because the current map held
                // it, the key is no longer pending here. Then only the broadcast is sent, and
                // activeDownloads is not lowered a second time.
                boolean isPending = isPendingDownload(key);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloadedBroadcast(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    sendDownloadedBroadcast(key, path);
                }
            } else if ("com.wellemex.soyluna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.wellemex.soyluna.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                boolean isPending = isPendingDownload(key);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.wellemex.soyluna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.wellemex.soyluna.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                boolean isPending = isPendingDownload(key);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
