/*
 * Saves one cache map per intent. The map that AudioCacheService holds under EXTRA_FILENAME is
 * written with AudioCacheMap.write to the file of that name in private storage, and a SAVED or
 * ERROR broadcast carrying the filename follows. When no map is registered under that name,
 * nothing is written and ERROR is sent. foregroundNotification is shared with AudioCacheUpdater,
 * so both show the same sync notification.
 */
package com.pelvelix.apv;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered with AudioCacheService under a filename to that file in
 * the app's files folder, as a foreground IntentService, and reports by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    static final String BCAST_SAVED = "com.pelvelix.apv.AudioCacheSaver.broadcast.SAVED";
    static final String BCAST_ERROR = "com.pelvelix.apv.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once, on the channel
     * AudioCacheService creates.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    /** The notification the saver and the updater show while they work. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // ERROR is the starting value, so a missing map also reports ERROR.
        String action = BCAST_ERROR;
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap != null) {
            try {
                // MODE_PRIVATE replaces any existing content of the file.
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    cacheMap.write(out);
                } finally {
                    // Closed in finally so that the descriptor is released even when write throws.
                    out.close();
                }
                action = BCAST_SAVED;
            } catch (IOException e) {
                action = BCAST_ERROR;
            }
        }
        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
