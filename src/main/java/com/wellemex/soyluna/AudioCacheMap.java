/*
 * Keeps a map from track URL to CacheItem. Entries are created on the first write, and reads of
 * unknown keys return defaults: NONE state, not cached, or an empty item. Every access to the map
 * takes this object's lock. setStatus releases the lock before notifying the observer, so the
 * observer runs without it. read and write store the map as one JSON object keyed by URL, each
 * value holding state, flagged, fileName and progress; JSON or enum-name errors surface as
 * IOException. createPath and getPath place files under the CacheSettings directory.
 */
package com.wellemex.soyluna;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One cache entry per remote track URL: its state, cached flag, resume position and file path.
 * Synchronized, because the screens' cache sync task calls it off the main thread. Saved and
 * loaded as a JSON file in the app's files directory.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A single shared empty map with no delete callback; it is mutable, so anything added to it is
     * seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so an observer set on one thread is seen by setStatus on another; setStatus reads
     * it once into a local.
     */
    public volatile StatusObserver statusObserver;
    public volatile DeleteCallback deleteCallback;
    /**
     * Guarded by this object's lock; merge also holds the other map's lock while reading its
     * entries.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Copies the other map's entries in; on a key in both, the flagged entry wins, else this one.
     */
    synchronized void merge(AudioCacheMap other) {
        // The other map is locked too, so its entries cannot change during the copy.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map holds an unflagged entry for a URL and the other holds a
                // flagged one, the other's entry replaces it. If both or neither are flagged, this
                // map's entry stays. Entry objects are shared, not copied.
                if (mine == null || (!mine.flagged && entry.getValue().flagged)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Called under the lock, or in read on a map not yet shared. It creates a default CacheItem so
     * setters never meet null.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        // Only the map update is locked. The observer is read once and called outside the lock, so
        // a concurrent clear of the field cannot null it between the check and the call.
        synchronized (this) {
            entry(key).state = state;
        }
        StatusObserver observer = statusObserver;
        if (observer != null) {
            observer.onStatusChanged(key, state);
        }
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    synchronized void setCached(String key, boolean cached) {
        entry(key).flagged = cached;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() instead of null, and no entry is created.
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * A key gives its stored path; any other argument is a file name, itself if absolute, else in
     * the cache directory.
     */
    synchronized String getPath(String keyOrFile) {
        CacheItem item = items.get(keyOrFile);
        // A key with an entry returns its stored fileName even when that is null, with no fallback
        // to treating the key as a file name.
        if (item != null) {
            return item.fileName;
        }
        File file = new File(keyOrFile);
        // Example: "a.mp3" becomes a.mp3 inside getDirectory(), while "/x/a.mp3" is returned
        // unchanged.
        return file.isAbsolute() ? keyOrFile : new File(getDirectory(), keyOrFile).getPath();
    }

    /**
     * A file path in the cache directory named from the URL's hash, with the URL's extension.
     */
    String createPath(String key) {
        // Takes the last path segment; with no slash, lastIndexOf gives -1 and the whole key is
        // used. A query string stays in this segment.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // A negative hashCode prints as eight hex digits in two's complement, for example
        // "ffffffff" for -1, so the name never carries a minus sign.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + extension).getPath();
    }

    /**
     * The cached copy of a remote track in the screens' shared cache, or null when there is none.
     */
    static String cachedFile(String uri) {
        // The null check below covers the case where no map is registered under the shared file
        // name.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
        // A flagged entry whose file no longer exists still yields null.
        return path != null && new File(path).exists() ? path : null;
    }

    String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * Every field is required. A missing field, a wrong type or a state name not in CacheState
     * ends the whole read with an IOException; no partial map is returned.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            JSONObject json = new JSONObject(Playlist.readAll(in));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = map.entry(key);
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // wraps it.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.flagged = o.getBoolean("flagged");
                item.fileName = o.getString("fileName");
                item.progress = o.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Holds the lock for the whole write, so setters wait until the file is complete. Private mode
     * replaces any earlier file of that name.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("flagged", item.flagged).put("fileName", item.fileName).put("progress", item.progress));
            }
            // The whole JSON text is written at once as UTF-8 bytes.
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
