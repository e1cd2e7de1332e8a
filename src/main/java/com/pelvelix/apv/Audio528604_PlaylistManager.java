/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. A load reads a playlist file, optionally rejects it as stale,
 * and publishes it as the shared current playlist. An expand builds a new playlist from the
 * current one plus four string-array resources, and can chain a save. Progress is written both to
 * a volatile field and to private SharedPreferences, so other components can poll it through the
 * static is/get helpers. A cancel request is handled in onStartCommand on the main thread,
 * flagging the work that the worker thread is running.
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

public class Audio528604_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.pelvelix.apv.Audio528604.PlaylistManager.";
	/**
	 * Preferences file that holds the persisted status, read by the static helpers without a
	 * service instance.
	 */
	private static final String SP_FILE = "com.pelvelix.apv.Audio528604.PlaylistManager";
	private static final String SP_STATUS_KEY = "STATUS";

    /** 
     * Actions
     */

	private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";	
	private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    /** 
     * Broadcast actions
     */

	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Every error broadcast carries EXTRA_STATUS with the status name at send time, plus the
	 * filename and/or playlist id when known.
	 */
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** 
     * Intent extra keys
     */

	public static final String EXTRA_PREFIX = "com.pelvelix.apv.PlaylistManager.extra.";
	
	/**
	 * The four resource-id extras are only read by an expand request; each must name a
	 * string-array resource because getStringArray is called on all four.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * A positive value enables the staleness check in loadPlaylist; zero or below disables it. A
	 * load intent without this extra defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only after a successful expansion, and only when EXTRA_FILENAME is not the empty
	 * string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Static so it outlives the service instance: load and expand replace it, save reads it, and
     * other classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; both the load and expand paths check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Audio528604_PlaylistManager() {
        super("Audio528604_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file without an age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio528604_PlaylistManager.class);
        intent.putExtra(Audio528604_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero here turns off the age limit, so this intent loads the file however old it is.
        intent.putExtra(Audio528604_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the read playlist, or null on cancellation, loader failure, staleness, a missing
     * file or an I/O error. Each outcome except cancellation and loader failure also sets a
     * distinct status, which the not-loaded broadcast later reports; in those two cases the status
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Taken before loading so the age is measured against when the load began, not
                // when it ended.
                final long time = System.currentTimeMillis();
                
                playlistIo.load(this, filename);
                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                    return playlist;
                }
                
                // Example: started at 10,000 with a file timestamp of 4,000 gives age 6,000; with
                // a limit of 5,000 the playlist is stale.
                final long age = time - playlistIo.timestamp;
                
                // A negative age, meaning a timestamp later than the load start, is treated as
                // stale as well.
                if ((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is told about the playlist here, before onHandleIntent stores it as
                // currentPlaylist and broadcasts it.
                playlist = playlistIo.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        	catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e) {
        		e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, falling back to UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(SP_STATUS_KEY)) {
        	s = PlaylistStatus.valueOf(sharedPreferences.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio528604_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Succeeds only with a non-null playlist and a non-empty filename; success broadcasts
     * PLAYLIST_SAVED and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
        	playlistIo = new Playlist.PlaylistLoader(playlist);
        	if (playlistIo == null) {
        		return;
        	}
	        try {
	        	playlistIo.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(broadcastIntent);
		    	return;
	        }
	    	catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
        // Reached for invalid arguments or an IOException from save; the status is set first so
        // the error broadcast reports ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field and the preferences together so in-process readers and the static helpers
     * agree.
     */
    private void setStatus(PlaylistStatus statusIn) {
    	status = statusIn;
        final SharedPreferences sharedPreferences = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE); 
        if (sharedPreferences != null) {
        	final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        	if (sharedPreferencesEditor != null) {
        		sharedPreferencesEditor.putString(SP_STATUS_KEY, statusIn.name());
        		// commit writes synchronously, so the stored status is on disk before any
        		// broadcast that follows is sent.
        		sharedPreferencesEditor.commit();
        	}
       	}
    }
    
    /**
     * Callers pass null for whichever identifier they lack; the load and save paths send the
     * filename, the expand paths the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts as loading here and also as saving in isSaving, so both checks report busy
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running or pending load is cancelled on shutdown, but not while status is SAVING, so a
        // save in progress is left alone.
        if ((status != PlaylistStatus.SAVING) && (playlistIo != null) && (playlistIo.isRunning() || playlistIo.isPending())) {
    		playlistIo.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;  //cancel loading or saving
        }

    	// An active expansion is cancelled too, so work does not continue after the service is
    	// destroyed.
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();  //cancel expanding
    	}

    	super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
            	//actual work begins here
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a one-day age limit applies; see createLoadIntent for the
                // no-limit variant.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
	                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	                // Cancellation is checked before the result, so a cancelled load reports
	                // CANCELLED_LOADING even if a playlist was read.
	                if (cancelled || ((playlistIo != null) && playlistIo.isCancelled()) ||
	                		((expander != null) && expander.isCancelled())) {  //call to cancel()
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
                	else if (playlist != null) {
	                    final Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Stored before the broadcast is sent, so receivers that call
	                    // getCurrentPlaylist see the new playlist.
	                    currentPlaylist = playlist;
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	broadcastManager.sendBroadcast(broadcastIntent);
                	}
                	else {
	                    // The playlist is null here; EXTRA_STATUS tells receivers why, for example
	                    // STALE, NOT_FOUND or ERROR_LOADING.
	                    final Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
                else {
                	// A null or empty filename is reported as a load error without touching the
                	// file system.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
                else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                        //actual work begins here
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever load or setCurrentPlaylist last stored; with
                // none, it fails with ERROR_EXPANDING and no identifiers.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured before playlist is replaced by the expanded result, so cancel and
                    // error broadcasts name the source playlist.
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not excluded here; savePlaylist then rejects it and
                    // reports ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel received before expansion begins stops the request without reading
                    // any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are passed together to expand, which combines
                                // them with the source playlist's metadata copied just below.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.options = playlist.options;
                                // A null result from build leads to ERROR_EXPANDING below.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else playlist = null;
                        }
                        else playlist = null;
                    }
                    // Checked after expansion returns, so a cancel that arrives mid-expansion
                    // discards the result instead of publishing it.
                    if ((expander != null) && expander.isCancelled()) {  //call to cancel()
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success the order is status, AudioService, currentPlaylist, broadcast,
                    // then the optional save, which sets SAVING and then SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_PLAYLIST_SAVE.equals(action)) {
            	//actual work begins here
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist, so a save requested before any load or
                // expansion fails with ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because this runs on the main thread,
            // while the worker thread may be busy with the request being cancelled.
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistIo != null) {
            		playlistIo.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stops the service once the flags are set; onDestroy then cancels any loader or
            	// expander that is still active.
            	stopSelf();
            }
        }
    	// The cancel intent is still passed to the superclass and queued, but onHandleIntent does
    	// nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
