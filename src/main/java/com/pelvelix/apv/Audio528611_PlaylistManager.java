/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to SharedPreferences, and results go out as local broadcasts. A
 * load reads a playlist file and turns it down as stale when it is older than a maximum age; a
 * null result is broadcast as not loaded, so the caller can ask for an expand instead. An expand
 * takes the static currentPlaylist as a shell, fills it from four string-array resources, hands it
 * to AudioService, swaps it into currentPlaylist and may then save it. A cancel request is caught
 * on the main thread in onStartCommand, which flags the running loader or builder. Static helpers
 * read the saved status so other components can check progress.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio528611_PlaylistManager extends IntentService {

    /**
     * Request actions that onHandleIntent dispatches on. CANCEL is acted on in onStartCommand
     * before it is queued.
     */
    private static final String ACTION_LOAD = "com.pelvelix.apv.Audio528611.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pelvelix.apv.Audio528611.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pelvelix.apv.Audio528611.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pelvelix.apv.Audio528611.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent through the local broadcaster with CATEGORY_DEFAULT, so receivers
     * must match on these strings.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.pelvelix.apv.Audio528611.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.pelvelix.apv.Audio528611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.pelvelix.apv.Audio528611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.pelvelix.apv.Audio528611.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.pelvelix.apv.Audio528611.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request and result intents. The four resource-id extras name the string
     * arrays that an expand reads.
     */
    private static final String EXTRA_FILENAME = "com.pelvelix.apv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvelix.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pelvelix.apv.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pelvelix.apv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pelvelix.apv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelvelix.apv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelvelix.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelvelix.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelvelix.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file in which setStatus keeps the last status under PREF_STATUS, so the
     * static queries can read it without a service instance.
     */
    private static final String PREFERENCE_NAME = "com.pelvelix.apv.Audio528611.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * status, loader and builder are set on the worker thread and read on the main thread
     * (onStartCommand, onDestroy). cancelled is set on the main thread and read on the worker
     * thread. That is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by every caller through the static accessors. It is the input to EXPAND and SAVE and
     * is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super becomes the name of the worker thread that runs onHandleIntent.
     */
    public Audio528611_PlaylistManager() {
        super("Audio528611_PlaylistManager");
    }

    /**
     * The caller must still start the service with this intent; nothing here starts it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio528611_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the header is fresh and fully read, and only then is
     * AudioService notified. A null result leaves status STALE, NOT_FOUND or ERROR_LOADING. It
     * stays LOADING if load ended cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAgeMilliSecs at 86,400,000 and a header timestamp
                    // 90,000,000 ms before now, the age is over the limit and the result is STALE.
                    // A timestamp in the future gives a negative age, which also counts as stale.
                    long ageMilliSecs = now - loader.timestamp;
                    if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        // Stale playlist. Return null and the playlist will then be expanded.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The whole playlist is read only after the header passes the age check.
                    // AudioService gets it before onHandleIntent stores it in currentPlaylist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been saved yet. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getPreferenceName() {
        return PREFERENCE_NAME;
    }

    /**
     * Lets callers set the shell that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is non-null and the filename is non-empty. Otherwise, or if
     * save throws IOException, it falls through to ERROR_SAVING and an error broadcast carrying
     * the filename, which may be null. Success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with this saving loader means onDestroy sees it, but that
            // method skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast success
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcast error
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory field and the saved copy. commit writes synchronously, so the
     * static queries see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so a receiver can tell which phase failed, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the saved status, not the instance field, so they report the last
     * setStatus even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }



// Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any queued intent is handled, because every broadcast path depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running or pending loader as cancelled unless a save is in progress, so a save
        // is not cut off. A builder is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // if we are loading a playlist, then cancel the loader
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // if we are expanding a playlist, then cancel the builder
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Saved before loading so isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 h = 86,400,000 ms. This applies only when the extra is absent;
                // createLoadIntent always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ( (filename != null) && !"".equals(filename) ) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        // The load operation was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast error
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        // Broadcast file loaded
                        Intent intentLoad = new Intent();
                        intentLoad.setAction(ACTION_PLAYLIST_LOADED);
                        intentLoad.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist; //update currentPlaylist first.
                        intentLoad.putExtra(EXTRA_FILENAME, filename);
                        intentLoad.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(intentLoad);
                    } else {
                        // broadcast playlist needs expanding which is also a not loaded condition
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader failed without an exception.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast error
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static field, so a later setCurrentPlaylist does not
                // change the shell during this expand.
                final Playlist shellPlaylist = currentPlaylist;
                if (shellPlaylist != null) {
                    String playlistId = shellPlaylist.id;
                    Playlist playlist = null;
                    // A missing resource-id extra defaults to 0.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDesc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag to be true and the filename to be non-empty. A null
                    // filename passes this test, but savePlaylist then turns it down with
                    // ERROR_SAVING.
                    final boolean save =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before the resources are read, so a cancel that has already arrived
                    // skips all of the expansion work.
                    if (cancelled) {
                        // no point loading the resources as we have been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast error
                        broadcastError(null, shellPlaylist.id);
                        return;
                    } else {
                        // Expand the shell playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(shellPlaylist.id,
                                            shellPlaylist.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(resIdFiles);
                                final String[] titles = resources.getStringArray(resIdTitles);
                                final String[] descriptions = resources.getStringArray(resIdDesc);
                                final String[] trackTypes = resources.getStringArray(resIdTypes);
                                // Copy the shell playlist's settings to the expander
                                builder.title = shellPlaylist.title;
                                builder.description = shellPlaylist.description;
                                builder.options = shellPlaylist.options;
                                builder.author = shellPlaylist.author;
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder's own cancel flag is checked first, so a cancel during expand is
                    // reported as CANCELLED_EXPANDING rather than as a result.
                    if ((builder != null) && builder.isCancelled()) {
                        // The expand operation was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast error
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // swapped for it.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast playlist expanded
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist; //update currentPlaylist first.
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intentExpanded);
                        // The save runs after the EXPANDED broadcast, so receivers learn of the
                        // new playlist before its SAVED or error broadcast.
                        if (save) {
                            // save new playlist to filename
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast error
                        broadcastError(null, playlistId);
                    }
                } else {
                    // current playlist null - Nothing to extend.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast error
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so a save request shows as SAVING even when savePlaylist goes on to
                // turn down its arguments.
                setStatus(PlaylistStatus.SAVING);
                // save playlist to filename
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

}
