/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a cached
 * playlist file, expanding the current playlist with track arrays read from resources and
 * optionally saving it, or saving the current playlist. The static currentPlaylist holds the
 * shared result; a successful load or expansion replaces it, and a save writes it out. Each step
 * records a PlaylistStatus both in the volatile status field and in private shared preferences, so
 * the static isLoading, isExpanding and isSaving checks can read it from any context. Outcomes go
 * out as local broadcasts, while a cancel intent is caught in onStartCommand on the main thread
 * and flags the running loader or expander.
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
 * <p>A service (IntentService) that is capable of:</p>
 * <ol>
 * <li>Loading a cached playlist from a file;</li>
 * <li>Expanding the current playlist with the track arrays provided as resources;</li>
 * <li>Saving a playlist to a file for caching</li>
 * </ol>
 * <p>It performs one action at a time. The current status is kept in the shared
 * preferences so it can be checked with this class's static methods
 * {@code isLoading()}, {@code isExpanding()} or {@code isSaving()}; results are
 * sent as local broadcasts.</p>
 */
public class Audio528593_PlaylistManager extends IntentService {
	
	/**
	 * Besides prefixing actions, this string minus its trailing dot names the shared-preferences
	 * file that setStatus writes and readStatus reads, so both must keep deriving that name the
	 * same way.
	 */
	private final static String ACTION_PREFIX = "com.pelvelix.apv.Audio528593.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.pelvelix.apv.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOADED_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; // means loaded from file
	static final String ACTION_NO_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // means error loading
	static final String ACTION_EXPANDED_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	static final String ACTION_SAVED_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; // means saved to file
	static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and flag them
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled; // set once a cancel action arrives
	private LocalBroadcastManager broadcastManager;

	public Audio528593_PlaylistManager() {
		super("Audio528593_PlaylistManager");
	}

	/** Returns an intent that loads the given playlist file. */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		// The explicit component routes the intent to this service, and passing 0 as the max age
		// differs from a load intent without that extra, which onHandleIntent treats as a one-day
		// limit.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio528593_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age check
		return intent;
	}

	/**
	 * Returns the playlist, or null when the loader was cancelled or failed, the file is too old
	 * or missing, or reading throws; the stale, missing and read-error cases set a status here,
	 * and only success sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load so the time spent reading the file does not add to the
				// computed age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, playlistFilename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return null;
				}
				// checks if the file is young enough
				final long age = now - this.loader.timestamp;
				// A max age of zero or less skips the check. Example: a limit of 86,400,000 ms
				// with a file stamped 90,000,000 ms ago gives STALE, and a timestamp later than
				// now gives a negative age, which is also STALE.
				if (maxAgeMillisecs > 0) {
					if ((age < 0) || (age > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// Reading happens only after the age test passes, so a stale file is not parsed.
				final Playlist result = this.loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (final FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioex) {
				ioex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Gives UNKNOWN until setStatus has stored something; stored values are enum names from
	 * status.name(), which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Returns the prefix used for this class actions so actions can be created outside of this class. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING and an error broadcast carrying the
	 * filename, which may be null. Otherwise a loader wrapping the playlist writes the file;
	 * success sets SAVED and broadcasts the filename, and an IOException sets ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, playlistFilename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent stored = new Intent();
				stored.setAction(ACTION_SAVED_PLAYLIST_BROADCAST);
				stored.addCategory(Intent.CATEGORY_DEFAULT);
				stored.putExtra(EXTRA_FILENAME, playlistFilename);
				this.broadcastManager.sendBroadcast(stored);
			} catch (final IOException ioex) {
				ioex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * The field is updated first, so a broadcast built right afterwards carries the new name, and
	 * then the value is persisted for readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		// no broadcasting operations being attempted here
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				edit.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must run before this call; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent();
		error.setAction(ACTION_ERROR_BROADCAST);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than an instance field, so they work without a
	 * reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING makes both isLoading and isSaving return true, so an expansion looks busy to
	 * either check.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, and every broadcast goes through this
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) { // a save in progress is left to finish
			// Only a loader that is still running or pending is flagged CANCELLED; a finished one
			// is left as it is.
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// loads the playlist from a file
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is one day; createLoadIntent passes 0 to turn
				// the check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested whatever the load returned, so a cancel during
					// loading yields CANCELLED_LOADING and an error broadcast instead of a loaded
					// or not-loaded one; a cancelled expander left over from an earlier expand
					// intent in this instance also counts.
					if (this.cancelled || 
							((this.loader != null) && (this.loader.isCancelled())) ||
							((this.expander != null) && (this.expander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						// announces that the loaded list is now the current one
						final Intent loadBroadcast = new Intent();
						loadBroadcast.setAction(ACTION_LOADED_PLAYLIST_BROADCAST);
						loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so
						// receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = loadedPlaylist;
						loadBroadcast.putExtra(EXTRA_FILENAME, filename);
						loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(loadBroadcast);
					} else {
						// not loaded
						final Intent noLoadBroadcast = new Intent();
						noLoadBroadcast.setAction(ACTION_NO_PLAYLIST_LOADED_BROADCAST);
						noLoadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
						// receivers why; it stays LOADING when the loader failed without throwing.
						noLoadBroadcast.putExtra(EXTRA_STATUS, this.status.name());
						noLoadBroadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(noLoadBroadcast);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expands the current playlist with the track arrays given as resources
				// and saves it (optional)
				this.setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist; when it is null the branch ends with
				// ERROR_EXPANDING and an error broadcast with no ids.
				final Playlist original = currentPlaylist;
				Playlist playlist = null;
				if (original != null) {
					String playlistId = original.id;
					// Missing ids default to 0, which is not a valid resource id for
					// getStringArray, so callers must supply all four arrays.
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test and then ends in savePlaylist with ERROR_SAVING.
					boolean savePlaylistAfterwards = (!"".equals(playlistFilename))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// The cancel flag is tested once here, before any arrays are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, original.id);
						return;
					} else {
						Resources res = this.getResources();
						if (res != null) {
							// The expander keeps the original id and name. Source, title,
							// description and options are copied below.
							this.expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesRes);
								final String[] titles = res.getStringArray(titlesRes);
								final String[] descriptions = res.getStringArray(descsRes);
								final String[] trackTypes = res.getStringArray(trackTypesRes);
								this.expander.source = original.source;
								this.expander.title = original.title;
								this.expander.description = original.description;
								this.expander.options = original.options;
								// expand takes the four arrays in matching order, and a null
								// result from build is reported below as ERROR_EXPANDING.
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during expand takes precedence, and any playlist that was
					// built is dropped.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(playlist);
							// the expanded playlist becomes the current one
							final Intent expansionBroadcast = new Intent();
							expansionBroadcast.setAction(ACTION_EXPANDED_PLAYLIST_BROADCAST);
							expansionBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expansionBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(expansionBroadcast);
							// The save runs after the expansion broadcast and moves the status
							// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (savePlaylistAfterwards) {
								savePlaylist(playlist, playlistFilename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
							return;
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// saves the current playlist to the given file
				this.setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself; a null currentPlaylist or a missing
				// filename ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// a cancel action stops the running work and the service; everything is passed down
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// onStartCommand runs on the main thread as soon as the intent arrives, whereas
			// onHandleIntent would see the cancel only after the current job ends, so the flags
			// are set here.
			this.cancelled = true;
			if (this.loader != null) {
				// cancels eventually the loading
				this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				// cancels eventually the expansion
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// running or pending.
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued, and it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
