/*
 * Holds one cache entry as public mutable fields with no checks, so its users can set any state,
 * path or progress directly.
 */
package com.pelvelix.apv;

/**
 * One entry of the audio cache: whether its file is kept, where the file is, the download or
 * playback state and a progress value.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    /**
     * An empty string means no file.
     */
    public String filePath = "";
    public CacheItemState state = CacheItemState.NONE;
    public int progress;

    /**
     * A new item that is not cached, has no file and is in state NONE.
     */
    public static CacheItem empty() {
        // Each call gives a separate instance, so callers can change it freely.
        return new CacheItem();
    }
}
