/*
 * Handles only ACTION_SET_DOWNLOADED; other actions are dropped without a broadcast. It prefers
 * the map registered for the filename, so its users see the change. Otherwise it reads the file,
 * or starts empty when there is no file. It then sets the path, the pinned flag and the DOWNLOADED
 * state and writes the whole map back. The SAVED broadcast carries the path and forwards
 * FileDownloader's autoplay flag and intent; ERROR carries only the key.
 */
package com.pelvelix.apv;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: takes
 * that file's map from the registry or from the file, marks the URI downloaded at its path and
 * saves the map, as a foreground IntentService, then reports by local broadcast.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.pelvelix.apv.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BCAST_SAVED = "com.pelvelix.apv.AudioCacheUpdater.broadcast.SAVED";
    static final String BCAST_ERROR = "com.pelvelix.apv.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.pelvelix.apv.extra.KEY";
    static final String EXTRA_PATH = "com.pelvelix.apv.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once, on the channel
     * AudioCacheService creates.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // The broadcast starts as ERROR and becomes SAVED only after the write succeeds, so a
        // failed read or write sends no path or autoplay extras.
        Intent bcast = new Intent(BCAST_ERROR);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            // An unregistered file gets a fresh listener-free map, which is replaced by the file's
            // contents if the file exists.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    try {
                        cacheMap = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                }
            }
            // The path and pinned flag are set before updateStatus, so a status listener on a
            // registered map can already read the path when it sees DOWNLOADED.
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.updateStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                cacheMap.write(out);
            } finally {
                out.close();
            }
            bcast.setAction(BCAST_SAVED);
            bcast.putExtra(EXTRA_PATH, path);
            bcast.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
            // The cast selects the Parcelable overload of putExtra. A missing autoplay intent is
            // forwarded as null.
            bcast.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            // reported as ERROR
        }
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
