/*
 * Keeps one CacheItem per URI in insertion order, guarded by the map's own lock. The setters
 * create a missing entry. The getters return defaults (NONE, an empty path, CacheItem.empty()) or
 * copies, so callers never hold a live entry. write and read form a pair: a count, then for each
 * entry the URI, pinned flag, path, state name and progress. read builds a listener-free map,
 * which AudioCacheService registers and mergeFrom can fold into another map.
 */
package com.pelvelix.apv;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by URI, safe to use from several threads. It reads and writes its own
 * file format but touches no cached file itself.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting a cached file.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean succeeded);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(null);

    /**
     * LinkedHashMap keeps insertion order, so write stores entries in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    volatile DeleteListener deleteListener;
    volatile AudioCacheManager.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Cached means pinned through setDownloaded, whatever the entry's state.
        return item != null && item.pinned;
    }

    /**
     * Creates the entry if needed, then tells the status listener.
     */
    public void updateStatus(String key, CacheItem.CacheItemState state) {
        // Only the state change is locked. The listener runs after the lock is released, so it can
        // call back into this map without holding up other threads that use it.
        synchronized (this) {
            entry(key).state = state;
        }
        // The volatile field is read once into a local, so the null check and the call see the
        // same listener even if the field changes meanwhile.
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).pinned = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).filePath = path;
    }

    public synchronized void updateProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Never null: an empty string when the entry has no file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * The folder of the cached files: the process's temporary folder, which Android points at the
     * app's cache folder.
     */
    public String getDirectory() {
        return System.getProperty("java.io.tmpdir") + "/audio_cache";
    }

    /**
     * The file the URI is downloaded to: always the same for one URI, named after it and keeping
     * its extension.
     */
    public String getTempPath(String key) {
        // getFileExtensionFromUrl gives an empty string when the URI has no usable extension, and
        // the name then gets no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A name-based UUID built from the UTF-8 bytes gives one URI the same 36-character name on
        // every run. A URI ending in .mp3 gives audio_cache/<uuid>.mp3.
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        return getDirectory() + "/" + name + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Copies every entry of the other map into this one; on the same URI the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock and put under this lock in a separate
        // step, so the two locks are never held at once. Because they are copies, later changes to
        // the other map do not reach this one.
        Map<String, CacheItem> merged = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                merged.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(merged);
        }
    }

    public void write(OutputStream out) throws IOException {
        // The stream is not closed here, so the caller's stream stays open. The flush at the end
        // pushes the buffered bytes into it.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        synchronized (this) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeBoolean(item.pinned);
                data.writeUTF(item.filePath);
                // The state is stored by enum name, so read needs a CacheItemState constant with
                // that exact name.
                data.writeUTF(item.state.name());
                data.writeInt(item.progress);
            }
        }
        data.flush();
    }

    /**
     * Reads what write wrote into a new map without listeners.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less reads no entries. A count of 2 reads exactly two records in
        // write's field order.
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.pinned = data.readBoolean();
            item.filePath = data.readUTF();
            item.state = CacheItem.CacheItemState.valueOf(data.readUTF());
            item.progress = data.readInt();
            // Puts straight into items without locking, because the new map is not yet visible to
            // any other thread.
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.pinned = item.pinned;
        copy.filePath = item.filePath;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
