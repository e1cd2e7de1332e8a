/*
 * Runs playlist loading, expansion and saving as queued jobs on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. A job's progress is written
 * both to a volatile field and to a private SharedPreferences entry, so other components can query
 * it through the static status helpers without a service instance. A static current playlist
 * carries results between jobs: a load sets it, an expansion reads it and replaces it, and a save
 * writes it out. Cancel requests skip the queue and are handled in onStartCommand on the main
 * thread, where they stop the loader or expander that is running.
 */
package com.pelvelix.apv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelvelix.apv.Playlist.PlaylistExpander;
import com.pelvelix.apv.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528600_PlaylistManager extends IntentService {
    private static final String PLAYLIST_MANAGER_KEY_PREFIX = "com.pelvelix.apv.Audio528600.PlaylistManager.";
    private static final String EXTRA_KEY_PREFIX = "com.pelvelix.apv.PlaylistManager.";
    /**
     * Actions and broadcast names use the first prefix, while every extra key uses the second one.
     */
    static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_KEY_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_KEY_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_KEY_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PLAYLIST_MANAGER_KEY_PREFIX + "action.CANCEL";
    static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String BCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BCAST_ERROR = PLAYLIST_MANAGER_KEY_PREFIX + "broadcast.ERROR";
    /**
     * The persisted status lives in its own preferences file under one key and holds a
     * PlaylistStatus constant name.
     */
    private static final String STATUS_PREF_NAME = "com.pelvelix.apv.Audio528600.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so it is shared by every instance and outlives each service instance for as long as
     * the process lives.
     */
    private static Playlist currentPlaylist = null;

    public static String getKeyPrefix() {
        return PLAYLIST_MANAGER_KEY_PREFIX;
    }

    /**
     * Other classes can read this without binding to the service, and it reflects the last
     * successful load or expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio528600_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero accepts the saved file regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each status helper reads the persisted value, not an instance field, so it answers even when
     * no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS_PREF_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Audio528600_PlaylistManager() {
        super("Audio528600_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the last status is SAVING, the loader was created by savePlaylist, so it is left
        // alone and the save is not marked cancelled; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.loadState = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day, so only intents built by
                // createLoadIntent skip the age check.
                long maxFileAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxFileAgeMs);

                    // The loader and expander are checked as well as the flag, because
                    // onStartCommand or onDestroy may set their cancelled state while loadPlaylist
                    // is running.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist newPlaylist = null;
                    // The id is captured before expanding so that error broadcasts can still name
                    // the playlist being expanded.
                    String playlistId = playlist.id;
                    String[] files = null, titles = null, descriptions = null, trackTypes = null;
                    Resources res = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename does not disable saving: "".equals(null) is false, so the
                    // flag alone decides, and savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(saveFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started ends it before any resources
                    // are read.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // A zero id, which is the default when an extra is missing, names
                                // no resource, so getStringArray throws
                                // Resources.NotFoundException and that exception is not caught
                                // here.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.options = playlist.options;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built while a
                    // cancel was arriving is discarded and not broadcast.
                    if ((expander != null) && (expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist changes and before
                        // receivers hear of the expansion.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(bcast);

                        // Saving runs on this same worker thread after the broadcast, so the
                        // status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveFilename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is persisted before the argument check, so a null playlist or filename
                // still moves the status on to ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier job is still running; the intent is then passed to super, queued
        // and ignored by onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.loadState = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxFileAgeMs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMs = (now - loader.timestamp);

                    // A positive max age rejects files older than it and files with a timestamp in
                    // the future. Example: with max 86,400,000 ms and a file written two days ago,
                    // the age is 172,800,000 ms, which is greater than the max, so the result is
                    // STALE and null is returned.
                    if ((maxFileAgeMs > 0L) && ((fileAgeMs < 0L) || (fileAgeMs > maxFileAgeMs))) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch returns a playlist, and it saves FRESH and notifies
                        // AudioService before the caller broadcasts.
                        playlist = loader.readPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            saveStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a saving loader, which is why onDestroy leaves the
            // loader alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);

                    Intent bcast = new Intent();
                    bcast.setAction(BCAST_PLAYLIST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcast);

                    // The early return on success is what keeps the shared failure path below from
                    // running.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every failure ends here: a null playlist, a null or empty filename, or an IOException
        // during save.
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();

        bcast.setAction(BCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the instance field, which the caller has just set through saveStatus,
        // so receivers see why the job ended.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }

    private void saveStatus(PlaylistStatus newStatus) {
        // The in-memory field is set first so broadcastError can read it even when no preferences
        // can be obtained.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this method returns.
                editor.commit();
            }
        }
    }
}
