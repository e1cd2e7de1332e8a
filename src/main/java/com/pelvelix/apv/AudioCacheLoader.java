/*
 * Loads one cache file per intent on the IntentService worker thread. The file named by
 * EXTRA_FILENAME is read with AudioCacheMap.read and registered with AudioCacheService. One local
 * broadcast then reports LOADED, FILE_NOT_FOUND or ERROR, carrying back the filename and the
 * MERGE_AND_DELETE flag so the receiver can act on them.
 */
package com.pelvelix.apv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved audio cache map from the app's files folder on the IntentService worker thread,
 * registers it with AudioCacheService under its filename and then reports by local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    static final String BCAST_LOADED = "com.pelvelix.apv.AudioCacheLoader.broadcast.LOADED";
    static final String BCAST_FILE_NOT_FOUND = "com.pelvelix.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BCAST_ERROR = "com.pelvelix.apv.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.pelvelix.apv.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.pelvelix.apv.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // The action stays LOADED unless the file is missing or reading fails. A failed read
        // registers nothing.
        String action = BCAST_LOADED;
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            action = BCAST_FILE_NOT_FOUND;
        } else {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    // registered first, so receivers of LOADED find the map
                    AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A truncated file makes read throw EOFException, which is an IOException, so it
                // is reported here.
                action = BCAST_ERROR;
            }
        }
        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        bcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
