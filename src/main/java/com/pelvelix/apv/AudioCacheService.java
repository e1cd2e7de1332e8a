/*
 * Runs an Android service that owns the active audio cache map, tracks downloads into it, and
 * starts separate loader, saver, downloader and updater services whose results come back as local
 * broadcasts. Requests arrive through onStartCommand or the public methods. Download results flow
 * through FileDownloaderReceiver, and load and save results through their own receivers; each
 * outcome updates the map, the pending set and the active download count, and is then rebroadcast
 * as an AudioCache broadcast. Maps are shared with other code through a static registry keyed by
 * cache file name. A status change stamps lastChangeTime, and once the active download count falls
 * to zero the map is saved if it changed and the foreground notification is removed.
 */
package com.pelvelix.apv;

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

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Static registry from cache file name to map, reached by name through getCache. It is created
     * lazily on the first registration, so it stays null until something is registered.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Registers cacheMap under filename, or removes the entry when cacheMap is null; a null or
     * empty filename is ignored. Registering the same name again replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Time of the last status change, load or merge; hasChanges compares it with lastSaveTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Moved only when a save is confirmed, and then to that save's start time rather than to the
     * time of the confirmation.
     */
    private long lastSaveTime;
    /**
     * When the running save started. A confirmed save covers the changes made before it.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the active map belongs to, empty until a file is chosen. It is also
     * passed to the downloader, so download results can be matched back to the file that was
     * current when they started.
     */
    private String currentFile = "";
    /**
     * File a save is running for, or empty. startSaving skips a second save of the same file, and
     * the saver receiver reacts only to results for this name.
     */
    private String savingFile;
    /**
     * File a load is running for, or empty. loadFile will not start a second load of the same
     * name, and loader results for other names are ignored outside the merge path.
     */
    private String loadingFile;
    /**
     * File to load once the running save finishes; the saver receiver loads it on any save
     * outcome.
     */
    private String nextFile = "";
    /**
     * Source URIs whose downloads this service counts in activeDownloads. It is null rather than
     * empty, so each removal site resets it to null when it empties and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. Each release site clamps it at zero
     * and, on reaching zero, saves changes and leaves the foreground state.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheManager.StatusListener externalListener;

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts. A broadcast is
     * applied to the active map when it names the current cache file or when the map already holds
     * the URI, while releasing an active download slot depends on whether it names the current
     * file or the URI is pending here. The action checks are separate ifs, and only the branch
     * matching the action runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String mapFilename = intent.getStringExtra("com.pelvelix.apv.extra.AUDIO_CACHE_FILENAME");
            // download sends currentFile to the downloader, and the broadcast carries that name
            // back here; a result for a download started before a file switch carries the old name
            // and makes this false.
            final boolean mapIsCurrentFile = mapFilename != null && mapFilename.equals(currentFile);
            if ("com.pelvelix.apv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uriFrom = intent.getStringExtra("com.pelvelix.apv.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0 &&
                        (mapIsCurrentFile || cacheMap.isLoaded(uriFrom))) {
                    final String pathTo = intent.getStringExtra("com.pelvelix.apv.extra.TO_PATH");
                    cacheMap.updateStatus(uriFrom, CacheItem.CacheItemState.DOWNLOADING);
                    // Re-adding a URI that download already marked pending changes nothing, since
                    // the set holds each URI once.
                    addPending(uriFrom);
                    broadcastDownloading(uriFrom, pathTo);
                }
            }
            if ("com.pelvelix.apv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uriFrom = intent.getStringExtra("com.pelvelix.apv.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (mapIsCurrentFile || cacheMap.isLoaded(uriFrom)) {
                        final String pathTo = intent.getStringExtra("com.pelvelix.apv.extra.TO_PATH");
                        cacheMap.setDownloaded(uriFrom, true);
                        cacheMap.updateStatus(uriFrom, CacheItem.CacheItemState.DOWNLOADED);
                        // Autoplay is requested by the caller of download and travels through the
                        // downloader; a cancelled PendingIntent is ignored, so playback simply
                        // does not start.
                        final boolean autoplay = intent.getBooleanExtra("com.pelvelix.apv.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.pelvelix.apv.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decided before the URI is removed from the pending set; removing it
                        // first would make isPending false and the slot of a download started for
                        // an earlier file would never be released.
                        boolean decreaseActiveDownloads = mapIsCurrentFile || isPending(uriFrom);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uriFrom, pathTo);
                        if (decreaseActiveDownloads) {
                            // Example: with two downloads running the count is 2; the first
                            // completion leaves 1 and the notification stays, the second reaches
                            // 0, starts a save if the map changed and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file is handed to AudioCacheUpdater with the file
                    // name, key and path as extras, and its outcome returns through
                    // AudioCacheUpdaterReceiver. This also runs when the active map held the URI,
                    // so such a result updates both the active map and the other file.
                    if (!mapIsCurrentFile) {
                        final String pathTo = intent.getStringExtra("com.pelvelix.apv.extra.TO_PATH");
                        if (mapFilename == null || mapFilename.isEmpty() ||
                                uriFrom == null || uriFrom.isEmpty() ||
                                pathTo == null || pathTo.isEmpty()) {
                            // Returning ends onReceive; no later branch could match a DOWNLOADED
                            // action anyway.
                            return;
                        }
                        Intent updateIntent = new Intent(
                                "com.pelvelix.apv.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras, including the autoplay ones, are copied first,
                        // and the three named extras are then set on top of them.
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.pelvelix.apv.extra.AUDIO_CACHE_FILENAME", mapFilename);
                        updateIntent.putExtra("com.pelvelix.apv.extra.KEY", uriFrom);
                        updateIntent.putExtra("com.pelvelix.apv.extra.PATH", pathTo);
                        // On Android O and later startForegroundService lets the start succeed
                        // while the app is in the background.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("com.pelvelix.apv.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uriFrom = intent.getStringExtra("com.pelvelix.apv.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0 &&
                        (mapIsCurrentFile || cacheMap.isLoaded(uriFrom))) {
                    // Missing byte counts default to 0; both are passed to setProgress as int.
                    final long progressBytes = intent.getLongExtra("com.pelvelix.apv.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.pelvelix.apv.extra.TOTAL_BYTES", 0);
                    final String pathTo = intent.getStringExtra("com.pelvelix.apv.extra.TO_PATH");
                    // Only the last path segment is shown, splitting on '/' first and on '\\' only
                    // when there is no '/'; for example /cache/audio/track.mp3 gives track.mp3, a
                    // path with neither separator is shown whole, and a missing path shows an
                    // empty text.
                    String filename = "";
                    if (pathTo != null) {
                        int index = pathTo.lastIndexOf('/');
                        if (index < 0)
                            index = pathTo.lastIndexOf('\\');
                        if (index >= 0) {
                            filename = pathTo.substring(index + 1);
                        } else {
                            filename = pathTo;
                        }
                    }
                    // The shared builder is reused, so the text and progress set here stay on it
                    // until they are set again.
                    final Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Notifying under the same id that download passes to startForeground updates
                    // the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.pelvelix.apv.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uriFrom = intent.getStringExtra("com.pelvelix.apv.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (mapIsCurrentFile || cacheMap.isLoaded(uriFrom)) {
                        // The status is recorded even for a download started for an earlier file,
                        // as long as the active map holds the URI.
                        cacheMap.updateStatus(uriFrom, CacheItem.CacheItemState.CANCELLED);
                    }
                    // Only downloads counted in activeDownloads release a slot here, also after
                    // the user switched files.
                    if (mapIsCurrentFile || isPending(uriFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriFrom);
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
            if ("com.pelvelix.apv.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uriFrom = intent.getStringExtra("com.pelvelix.apv.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    // With a message from the downloader, the AudioCache error broadcast carries
                    // it in the FILE extra; without one, broadcastError sends an error whose FILE
                    // extra is empty.
                    if (mapIsCurrentFile || cacheMap.isLoaded(uriFrom)) {
                        cacheMap.updateStatus(uriFrom, CacheItem.CacheItemState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.pelvelix.apv.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pelvelix.apv.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pelvelix.apv.extra.FILE", errorMessage);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                    // Same release rule as for a cancellation: the slot is freed only for the
                    // current file or a URI still pending here.
                    if (mapIsCurrentFile || isPending(uriFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriFrom);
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

    /**
     * Declared before cacheMap because field initializers run in order, so the map created below
     * gets a non-null delete listener. On a failed delete, the error message names the file path
     * through a string resource.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String filename, String filePath, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(filename, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(filename,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Package-private and replaced on every file switch and merge, then set to null in onDestroy,
     * which is why the public accessors below check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, marking the map unsaved, before broadcasting it.
     * It is attached to maps in onCreate, switchToFile and the merge path, since it is declared
     * after cacheMap and cannot be handed to the map's constructor.
     */
    private AudioCacheManager.StatusListener statusChangeListener =
            new AudioCacheManager.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheItemState state) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(key, state);
                    if (externalListener != null) {
                        externalListener.onStatusChanged(key, state);
                    }
                }
            };

    /**
     * Handles loader results. With MERGE_AND_DELETE, a loaded file is folded into the active map
     * and then removed from disk; without it, only a result for the file that is current is
     * applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvelix.apv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete =
                            intent.getBooleanExtra("com.pelvelix.apv.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean done = false;
                        // Merging the current file into itself is skipped, and nothing is
                        // broadcast then.
                        if (!filename.equals(currentFile)) {
                            // The merge needs a map registered under filename; if there is none,
                            // nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                done = true;
                                // The loaded map takes over this service's listeners before it
                                // replaces the active map, so its later status changes and deletes
                                // are reported here.
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusChangeListener;
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    // Items of the active map are merged into the loaded one,
                                    // which then becomes the active map and is registered under
                                    // the current file's name.
                                    loadedCache.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedCache;
                                AudioCacheService.registerCache(currentFile, cacheMap);
                                // The merged file lives in app-private storage under filename; the
                                // result of its background deletion is ignored.
                                File filePath = getFileStreamPath(filename);
                                final String path = filePath.getAbsolutePath();
                                if (filePath.exists()) {
                                    FileDeleteTask task =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean succeeded) {
                                                }
                                            });
                                    task.execute(path);
                                }
                                // Marking the name not found makes later mergeAndDelete calls for
                                // it do nothing, and dropping it from the registry releases the
                                // merged name.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        if (done) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // loadingFile still holds filename here, so if no map is registered under
                        // it, switchToFile creates an empty map without starting another load.
                        // Items gathered in the active map are merged into the loaded one.
                        switchToFile(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after the broadcast, so a later request may load the same
                        // file again.
                        loadingFile = "";
                    }
                }
            } else if ("com.pelvelix.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
                // A missing merge source is remembered, so it is not requested again.
                if (intent.getBooleanExtra("com.pelvelix.apv.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.pelvelix.apv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.pelvelix.apv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.pelvelix.apv.extra.MERGE_AND_DELETE", false);
                // Errors of a merge load are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the file in savingFile; results for other names are ignored. Each
     * outcome clears savingFile so the same file may be saved again, and loads a queued next file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvelix.apv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // lastSaveTime moves only on a confirmed save, to the time that save
                        // started, so changes made while it ran are saved next. After a cancelled
                        // or failed save, hasChanges stays true so the next saveIfChanged retries.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFile = "";
                        // A queued file is loaded only once the save outcome arrives, and the same
                        // happens after a cancelled or failed save below.
                        if (nextFile != null && nextFile.length() > 0) {
                            loadFile(nextFile);
                            nextFile = "";
                        }
                    }
                }
            } else if ("com.pelvelix.apv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";
                        if (nextFile != null && nextFile.length() > 0) {
                            loadFile(nextFile);
                            nextFile = "";
                        }
                    }
                }
            } else if ("com.pelvelix.apv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if (nextFile != null && nextFile.length() > 0) {
                            loadFile(nextFile);
                            nextFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of AudioCacheUpdater, which records downloads finished for a cache file
     * other than the current one. The active download slot is released only for URIs still pending
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvelix.apv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.pelvelix.apv.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.pelvelix.apv.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.pelvelix.apv.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.pelvelix.apv.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // isPending is true only when pendingDownloads is non-null, so the removal
                    // cannot hit a null set.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // Listeners hear of the download whether or not it was pending here; only
                        // the slot release differs.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pelvelix.apv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.pelvelix.apv.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelvelix.apv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.pelvelix.apv.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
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

    /**
     * Saves the current file from the active map only when a status change, load or merge happened
     * after the start of the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private AudioCacheService preferences that filename has no cache to merge,
     * under the key notfound_ followed by the name; mergeAndDelete reads the same key. apply
     * writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns without effect for an empty name, a null map, or a file whose save is already
     * running. A save of another file replaces savingFile, so only the newest save's outcome is
     * matched. The intent carries just the name, so the map is registered under it first, and
     * saveStartTime is taken before the start so changes made during the save stay newer than it.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 ||
                cacheMap == null || filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cacheMap);
        intent.putExtra("com.pelvelix.apv.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A map already registered under filename is adopted, taking over the listeners and, when
     * merge is set, absorbing the items of the active map. Otherwise a fresh empty map is
     * registered and a load of the file is started. The old map is not saved here; setCurrentFile
     * does that first.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            AudioCacheService.registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFile = filename;
    }

    /**
     * Example: a save starts at 100 and is confirmed, so lastSaveTime is 100; a change at 150
     * makes this true until a save started after 150 is confirmed. With no change and no save yet,
     * both are 0 and this is false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. The audio_cache channel it names is created in onCreate on Android O
     * and later; NotificationCompat ignores the channel id on older versions.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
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
     * Saves even when nothing changed; startSaving still skips a file whose save is already
     * running.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Creates the set on first use, since it is reset to null whenever it empties.
     */
    private void addPending(String uriFrom) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uriFrom);
    }

    /**
     * Set in onCreate; every broadcast method and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O: low importance, with badges, lights and vibration
        // off and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A fresh map replaces a null one or the shared AudioCacheMap.emptyCache instance, so the
        // listener below is never attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyCache) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;
        // Each receiver is registered at most once per instance, guarded by its field. Adding
        // CATEGORY_DEFAULT lets the filter match broadcasts that carry that category as well as
        // those with none.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.pelvelix.apv.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelvelix.apv.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelvelix.apv.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pelvelix.apv.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelvelix.apv.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pelvelix.apv.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelvelix.apv.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelvelix.apv.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // savingFile starts empty, so no save outcome is matched until startSaving sets
                // it.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pelvelix.apv.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelvelix.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pelvelix.apv.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelvelix.apv.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFile starts empty, so the first loadFile for any name goes through.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pelvelix.apv.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pelvelix.apv.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pelvelix.apv.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already gone, so this instance never hears the outcome of the save
        // started here; it must still come before cacheMap is cleared, since startSaving needs the
        // map and registers it by name.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners keeps the map, which may stay reachable through the
            // registry, from calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with an action. Each request type is checked in turn, and the return
        // value keeps a killed service from being recreated without a new start request.
        final String action = intent.getAction();
        if (action.equals("com.pelvelix.apv.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // ONLY_IF_CHANGED makes the save depend on hasChanges; otherwise the file is saved
            // even with nothing new. A missing name falls back to the current file.
            final boolean saveOnlyIfChanged =
                    intent.getBooleanExtra("com.pelvelix.apv.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || hasChanges()) {
                saveFile(filename);
            }
        }
        if (action.equals("com.pelvelix.apv.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelvelix.apv.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Falls back to the current file the same way; loadFile ignores the request when no
            // name results or that file is already loading.
            loadFile(filename);
        }
        if (action.equals("com.pelvelix.apv.AudioCache.action.DOWNLOAD")) {
            final String uriFrom = intent.getStringExtra("com.pelvelix.apv.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.pelvelix.apv.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pelvelix.apv.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.pelvelix.apv.extra.AUTOPLAY_INTENT");
            // The downloader result arrives later as a broadcast; the boolean returned here is
            // dropped.
            download(uriFrom, overwrite, autoplay, autoplayIntent);
        }
        if (action.equals("com.pelvelix.apv.AudioCache.action.DELETE")) {
            final String uriFrom = intent.getStringExtra("com.pelvelix.apv.extra.FROM_URI");
            deleteCachedFile(uriFrom);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts the loader for filename unless it is empty or already loading. loadingFile is set
     * before the start, and clearing a matching nextFile keeps the saver receiver from loading it
     * a second time.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelvelix.apv.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Sends the LOADED broadcast with the file name; the merge path sends it with the name of the
     * merged file rather than the current one.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when the saver confirms the file in savingFile.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvelix.apv.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for a completed download, from either the downloader or the updater path, with the
     * source URI and target path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvelix.apv.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvelix.apv.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the file already on disk and skips the downloader.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvelix.apv.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The state travels by its enum name under STATUS, and the URI under FILE.
     */
    final void broadcastStatusChange(String uriFrom, CacheItem.CacheItemState state) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.STATUS", state.name());
        intent.putExtra("com.pelvelix.apv.extra.FILE", uriFrom);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error with a message; FILE holds the URI or file name it concerns.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pelvelix.apv.extra.FILE", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error without details; FILE is set to an empty string rather than left out.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled loads and saves, with the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvelix.apv.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvelix.apv.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    boolean isPending(String uriFrom) {
        return pendingDownloads != null && uriFrom != null && pendingDownloads.contains(uriFrom);
    }

    /**
     * filename must not be null, and the same name is a no-op. With no current file yet, the
     * switch merges the active map into a registered map for filename, keeping items gathered
     * before a file was chosen. Otherwise the old map is registered and saved under the old name,
     * then replaced without merging. Example: from a to b, a save of a starts and b's registered
     * map is adopted, or an empty map is made and b is loaded. With no active map the switch
     * happens directly.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                AudioCacheService.registerCache(currentFile, cacheMap);
                // The old file is saved whether or not it changed.
                saveFile(currentFile);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public boolean downloadFile(String uriFrom) {
        return download(uriFrom, false, false, null);
    }

    /**
     * Returns true when the download is queued, already pending, or already on disk, and false
     * when there is no map, no URI, or caching is disabled. A slot in activeDownloads is taken and
     * the foreground notification shown before any check, so each path that does not start the
     * downloader gives the slot back. overwrite only decides whether a file already on disk ends
     * the request early.
     */
    public boolean download(String uriFrom, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // A URI already pending is neither counted again nor restarted.
        if (isPending(uriFrom)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && uriFrom != null && uriFrom.length() > 0) {
            // A file is reused only when the map lists it as cached and it still exists on disk; a
            // cached entry whose file was removed falls through to a new download.
            if (!overwrite && cacheMap.isCached(uriFrom)) {
                String pathTo = cacheMap.getFilePath(uriFrom);
                File fileTo = new File(pathTo);
                if (fileTo.exists()) {
                    cacheMap.updateStatus(uriFrom, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(uriFrom, pathTo);
                    // nothing to download, so release the foreground slot taken above
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (CachePreferences.isEnabled()) {
                cacheMap.updateStatus(uriFrom, CacheItem.CacheItemState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The item's path is set to the temporary path before TO_PATH is read back from
                // the map below.
                final String filePath = cacheMap.getTempPath(uriFrom);
                cacheMap.setPath(uriFrom, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelvelix.apv.extra.FROM_URI", uriFrom);
                intent.putExtra("com.pelvelix.apv.extra.TO_PATH", cacheMap.getFilePath(uriFrom));
                intent.putExtra("com.pelvelix.apv.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelvelix.apv.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, which is how FileDownloaderReceiver tells
                // results for the current file from those of an earlier one.
                intent.putExtra("com.pelvelix.apv.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.pelvelix.apv.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pelvelix.apv.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.pelvelix.apv.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelvelix.apv.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                // Marked pending after the start; the final DOWNLOADED, CANCELLED or ERROR
                // broadcast releases it.
                addPending(uriFrom);
                return true;
            }
        }
        // No map, no URI, or caching disabled: the slot taken above is returned.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Asks the downloader to cancel only while the item is QUEUED or DOWNLOADING; the slot is
     * released later, when the CANCELLED broadcast arrives, not here.
     */
    public void cancelDownload(String uriFrom) {
        if (cacheMap != null && uriFrom != null && uriFrom.length() > 0) {
            CacheItem.CacheItemState status = cacheMap.getStatus(uriFrom);
            if (status == CacheItem.CacheItemState.QUEUED ||
                    status == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.pelvelix.apv.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pelvelix.apv.extra.FROM_URI", uriFrom);
                intent.putExtra("com.pelvelix.apv.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pelvelix.apv.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the URI is cached, even if it has no path. When
     * the file is already gone, the item is marked not downloaded right away. Otherwise the change
     * waits for the background delete, and the callback updates the map that held the file, even
     * after a switch to another file or after the service is destroyed.
     */
    public boolean deleteCachedFile(final String uriFrom) {
        final AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null && uriFrom != null && uriFrom.length() > 0 &&
                CachePreferences.isEnabled() && cacheMap.isCached(uriFrom)) {
            final String filePath = cacheMap.getFilePath(uriFrom);
            // An item without a path is left unchanged, yet the call still reports true.
            if (filePath != null && filePath.length() > 0) {
                File fileTo = new File(filePath);
                if (fileTo.exists()) {
                    FileDeleteTask task =
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean succeeded) {
                                    if (succeeded) {
                                        cacheMap.setDownloaded(uriFrom, false);
                                        cacheMap.updateStatus(uriFrom, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(uriFrom, filePath);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(uriFrom,
                                                AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                    task.execute(filePath);
                    return true;
                } else {
                    // The file is already gone, so the item is updated right away and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(uriFrom, false);
                    cacheMap.updateStatus(uriFrom, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy cleared the map, an empty item is returned rather than null.
     */
    public CacheItem getCacheItem(String uriFrom) {
        if (cacheMap != null) {
            return cacheMap.getItem(uriFrom);
        }
        return CacheItem.empty();
    }

    /**
     * Like the other accessors below, this does nothing when the map has been cleared.
     */
    public void updateStatus(String uriFrom, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.updateStatus(uriFrom, status);
        }
    }

    /**
     * Reports false once the map has been cleared; isCached does the same and getFilePath returns
     * an empty string.
     */
    public boolean isLoaded(String uriFrom) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isLoaded(uriFrom);
        }
        return result;
    }

    public void updateProgress(String uriFrom, int progress) {
        if (cacheMap != null) {
            cacheMap.updateProgress(uriFrom, progress);
        }
    }

    public boolean isCached(String uriFrom) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(uriFrom);
        }
        return result;
    }

    public String getFilePath(String uriFrom) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(uriFrom);
        }
        return result;
    }

    public void setDownloaded(String uriFrom, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uriFrom, downloaded);
        }
    }

    /**
     * Asks the loader to read filename for merging into the active map and deletion; the outcome
     * is handled in the merge branch of AudioCacheLoaderReceiver. Skipped for the current file and
     * for names marked by markNotFound. filename must not be null.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                if (prefs.getBoolean("notfound_" + filename, false)) {
                    isNotFound = true;
                }
            }
            if (!isNotFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelvelix.apv.extra.FILENAME", filename);
                intent.putExtra("com.pelvelix.apv.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
