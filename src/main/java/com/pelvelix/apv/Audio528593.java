/*
 * Plays a playlist defined by resource arrays through a bound AudioService and mirrors the
 * service's state in a seek bar, time texts, a title line and play/pause buttons. On creation the
 * playlist is either built directly from the arrays or requested from Audio528593_PlaylistManager,
 * which answers with local broadcasts and hands the result over through its static
 * current-playlist slot. onStart binds the player service and registers three local receivers, and
 * onStop unregisters them, unbinds and saves the playlist, so broadcasts are handled only between
 * those two calls. The context menu sets a track as ringtone, notification or alarm sound after a
 * settings and storage permission chain, shares text, shows a track-info dialog fed by background
 * fetch tasks and drives downloads through AudioCacheService. Shuffle and repeat modes are stored
 * in shared preferences and copied onto both the local and the service playlist whenever either
 * playlist changes.
 */
package com.pelvelix.apv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio playback activity.
 */
public class Audio528593 extends AndromoActivity
		  implements View.OnClickListener,
			 PlaylistAdapter.ItemClickListener,
			 PlaylistAdapter.ContextMenuListener {
	int defaultNameRes = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	// Bound to EXTERNAL_STORAGE
	private final static int PERMISSION_REQUEST_RINGTONE     = 1;
	/**
	 * Codes 1 to 3 also record which sound type is pending: checkStoragePermissionThenSet and
	 * onRequestPermissionsResult switch on them to choose the RingtoneManager type. They must stay
	 * distinct from each other and from PERMISSION_REQUEST_WRITE_SETTINGS.
	 */
	private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_ALARM        = 3;

	// Bound to WRITE_SETTINGS
	private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog: DIALOG_DELAY is the progress dialog whose preparation
	 * starts a metadata fetch, and DIALOG_TRACK shows the collected fields once the fetch reports
	 * back.
	 */
	private final static int DIALOG_TRACK = 2;
	private final static int DIALOG_DELAY = 3;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so quick toggles of shuffle or repeat replace the shown
	 * text instead of queueing one toast per tap.
	 */
	private Toast toast = null;

	// Use active color for playback controls and buttons
	private int activeColor = 0xDFFFFFFF;	// 87% white
	/**
	 * Recomputed by applyThemeColors; shuffle and repeat indicators take this color when their
	 * mode is off and activeColor when it is on.
	 */
	private int inactiveColor = 0xDFFFFFFF;	// 87% white

	/**
	 * Set when the refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu then starts it. Saved and restored with instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. Set to true only on the
	 * expandable-playlist paths of onCreate.
	 */
	private boolean needRefreshAction;
	/**
	 * The four menu flags gate both the items added in onCreateContextMenu and the matching
	 * branches of onContextItemSelected, so turning one off hides the item and ignores stale
	 * selections.
	 */
	private boolean ringtoneMenuEnabled     = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled      = true;
	private boolean shareMenuEnabled      = true;
	private boolean shareActionEnabled    = true;
	/**
	 * Flipped by the blinker on every tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * permissionRequestCode and pendingTrackIndex keep a sound request alive across the permission
	 * dialog and the system settings screen; -1 in both means nothing is pending.
	 */
	private int     permissionRequestCode = -1;
	private int     pendingTrackIndex = -1;
	/**
	 * True when Playlist.matchesResources accepts the track type and file arrays. It selects the
	 * manager path (load, expand, save) over building the playlist directly, and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	private int     toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * branches compare it with the no_track string to decide whether a real title may be
	 * overwritten.
	 */
	private String  statusText;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are present; each
	 * consumer clears it after one attempt.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Display rotation recorded when the activity is created.
	 */
	private int     lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both playlist and service plays it and
	 * resets it to -1.
	 */
	private int     autoPlayTrack = -1;

	/**
	 * Several methods call getAdapter() on this without a null check, so it must be found in
	 * onCreate before any receiver or service callback can run.
	 */
	protected RecyclerView    recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, or by the service's own instance when isSameAs matches on connection. Its isSameAs
	 * result against the service playlist decides whether the controls reflect the service.
	 */
	private Playlist playlist;

	/**
	 * Receives playback broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is dropped while the service holds another playlist, so this
			// screen keeps its own idle controls instead of showing another list's progress.
			if (!isPlayingThisPlaylist()) return;
			if ("com.pelvelix.apv.broadcast.STATE_CHANGED".equals(action)) {
				String state      = intent.getStringExtra("com.pelvelix.apv.extra.STATE");
				// valueOf needs the extra to hold an exact PlayerState constant name; a missing or
				// unknown name throws instead of being ignored.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Stopped:
						// onStop sets seekBar to null, so a broadcast arriving before the next
						// refresh looks the bar up again.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// Stopped blanks the title, but a title already showing the no_track text
						// is left alone so that message stays visible.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						// Playing rereads duration, position and title through refreshPlaybackUi,
						// which also schedules the once-a-second progress updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the blinker on the current-time text; the Stopped, Playing
						// and Preparing branches call resetBlink, which stops it and makes the
						// text visible again.
						if (blinker != null) blinker.start();
						break;

					case Preparing:
						// Preparing shows the new title and the pause button before the audio is
						// ready and resets the position to 0:00.
						if (audioService != null) setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
				}

				// The list is redrawn on every state change so row indicators for the playing
				// track follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.pelvelix.apv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same unit as getDuration, which refreshPlaybackUi
					// sets as the bar's maximum; a missing extra resets the bar to 0.
					int position = intent.getIntExtra("com.pelvelix.apv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.pelvelix.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String contentInfo = intent.getStringExtra("com.pelvelix.apv.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty text becomes "" when the
				// service is stopped and the title is not already no_track; for example, after a
				// stop the late text "Song" is not shown.
				if (contentInfo == null || contentInfo.length() == 0)
					contentInfo = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					contentInfo = "";
				setTrackTitle(contentInfo);
			}
			else if ("com.pelvelix.apv.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.pelvelix.apv.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.pelvelix.apv.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
    }
	}

	/**
	 * Receives the results of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvelix.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no-op
			}
			else if ("com.pelvelix.apv.SetRingtoneService.ERROR".equals(action)) {
				// no-op
			}
    }
	}

	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is found lazily by setCurrentTimeText, so ticks before that lookup
			// change nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped after being applied: it starts false, so the first tick
				// hides the time and the second shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Playlist manager receiver, which handles playlist changes
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match must be taken before the playlist field is replaced, because isSameAs()
				// compares against the playlist held until now. A service with no playlist counts
				// as a match and receives the loaded one.
				boolean match = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read from preferences before the swap because the manager's
				// playlist carries its own modes; copying them over keeps the user's last choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Static slot shared with expandPlaylist and savePlaylist. When it is empty the
				// broadcast changes nothing here.
				Playlist p = Audio528593_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may already give the service the new playlist with its
					// current index carried over; the match branch below then sets it again and
					// resets trackIndex.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist, now carrying the preference modes, is written back
					// through the manager.
					savePlaylist();
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackUi();
					// refreshPlaybackUi does not start the blinker, so a paused service must have
					// it restarted here after the list was swapped.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}
			else {
				PlaylistStatus status;
				String statusStr;

				if ("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// When the manager reports that no saved playlist could be loaded, the
					// playlist is built again from the resource arrays.
					expandPlaylist();
				}
				else if ("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					// Handled like PLAYLIST_LOADED, except that nothing is saved here because the
					// expand intent already asks the manager to save, and the blinker is not
					// restarted.
					boolean match = audioService != null
							&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist p = Audio528593_PlaylistManager.getCurrentPlaylist();
					if (p != null) {
						playlist = p;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshPlaylistView();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						if (match) {
							audioService.setPlaylist(playlist);
							audioService.trackIndex = 0;
						}
					}
					// The refresh animation stops even when the slot is empty, so a finished
					// expansion never leaves the spinner running.
					stopRefreshAnimation();
				}
				else if ("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				}
				else if ("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.ERROR".equals(action)) {
					statusStr = intent.getStringExtra("com.pelvelix.apv.PlaylistManager.extra.STATUS");
					if (statusStr != null) {
						// Only ERROR_EXPANDING stops the animation; other error statuses leave it
						// as it is. An unknown status name throws in valueOf.
						status = PlaylistStatus.valueOf(statusStr);
						if (status == PlaylistStatus.ERROR_EXPANDING) {
							stopRefreshAnimation();
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Filled in from the binder on connection and set to null only in onDestroy, so after onStop
	 * it can still refer to the previously bound service.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is true from bindService until onStop, serviceBound only after
	 * onServiceConnected. Together they stop onStart from binding twice and let onStop unbind even
	 * when the connection never completed.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's reference can yield null; the code below checks audioService before
			// use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	    serviceBound = true;
			// The controls are refreshed first so they show the service's state even when no local
			// playlist exists yet.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) blinker.start();
			}

			// See if the service already has a playlist loaded or needs ours
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives the local playlist without
				// starting playback.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				else if (playlist.isSameAs(svcPlaylist)) {
					// Same playlist
					playlist              = svcPlaylist;
					// Adopting the service's instance, both above and in the adapter, means the
					// local list and the service share one current index and player state.
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(svcPlaylist);
				}

				// Auto play a new trackindex?
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Indicators are redrawn because the modes come from preferences and the colors may
			// have changed since the last draw.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
	    // Only the flag is cleared; audioService keeps its old reference.
	    serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache file name is set first, then the activity-specific cache file is passed to
			// mergeAndDelete.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio528593_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache session is dropped together with the cache binding.
			cacheSession = null;
		}
	};

	private AudioCacheManager cacheSession;

	/**
	 * Inflated once by onCreateDialog(DIALOG_TRACK) and refilled by onPrepareDialog each time the
	 * dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Item whose metadata is being fetched. It must be set before showDialog(DIALOG_DELAY) because
	 * onPrepareDialog reads it, and it is cleared when the fetch ends or is cancelled.
	 */
	private AudioItem pendingItem;
	/**
	 * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	private MetadataTask pendingTask;

	/**
	 * These views are found lazily by their setters; seekBar and trackTitleView are set to null in
	 * onStop, and trackTitleView in playTrackAt, to force a fresh lookup.
	 */
	private SeekBar     seekBar;
	private TextView    currentTimeView;
	private TextView    totalTimeView;
	private TextView    trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each receiver field is non-null exactly while registered: onStart registers only when the
	 * field is null, and onStop unregisters and sets it to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheTask;

	/**
	 * Created on the main thread with the activity, so runnables posted by fetch callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second. It reposts itself only while the service is
	 * playing, so the chain ends by itself on pause or stop, and refreshPlaybackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is treated as the end of the track: the bar gets the value
					// unchanged and the time text resets to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						// End of song
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// ------------------------------------------------------------------------
	// Methods.
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every receiver registration in onStart and removal in onStop goes through this manager,
		// so it must be set before onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio528593_activity_title);

		// The controls stub may be missing from the layout; when present it is replaced by the
		// music_controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// Keep the inflated layout's own id
			stub.setInflatedId(ViewStub.NO_ID);

			// A null result from inflate hides the stub so no empty space stays in the layout.
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are null on a fresh instance; looking them up here also wires this
		// activity as their click listener.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Later code uses this view without null checks, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the list skip relayout when the adapter reports changes to its items.
		recyclerView.setHasFixedSize(true);

		// The same manager is used for scrolling to and reading back the saved list position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the name resource has not been read yet; it feeds the color name used in generic
		// share text.
		if (defaultNameRes == -1) {
			defaultNameRes = ColorUtils.getDefaultNameRes(this);
		}

		boolean trackInfoPending = false;
		// The keys restored here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Only the item is restored, which marks a track-info fetch as pending; no task is
			// started here.
			if (pendingItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A restored status line is shown at once, before the service connects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no "AutoPlayTrack" extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;
		// While the manager is loading, no second load is started; the playlist arrives through
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		if (!Audio528593_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.matchesResources(this, R.array.Audio528593_track_types, R.array.Audio528593_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to 24 hours old
				long staleMilliseconds = showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS;
				// While the track-info dialog is showing or a fetch was pending, the allowed age
				// is 0 instead of one day.
				loadPlaylist(staleMilliseconds);
			}
			else {
				// A playlist that does not match the resource check is built directly from four
				// resource arrays with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio528593/playlist_969076_739462_528593";
				builder = builder.withResources(this, R.array.Audio528593_track_files, R.array.Audio528593_track_titles, R.array.Audio528593_track_descriptions, R.array.Audio528593_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// expandPlaylist sets the same name, source and id on its builder, so playlists
				// from either path carry the same identity fields.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// Only a fresh start recomputes these flags here; a restored instance keeps the values
			// read from the bundle.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.matchesResources(this, R.array.Audio528593_track_types, R.array.Audio528593_track_files);
			// The menu may not exist yet, so startRefreshAnimation may only record the request in
			// startProgressWhenReady.
			if (Audio528593_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Ensure that volume control stream is set correctly.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads are loaded into the content layout on creation and again from onDelayedAdLoad.
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case lastRotation stays -1.
		if (disp != null) lastRotation = disp.getRotation();

		// Apply current theme
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read again on each start so a preference change made elsewhere is seen on return.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to service if necessary
		if (!serviceBound && !serviceBinding) {
			// Set before bindService, so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			Intent intent = new Intent("com.pelvelix.apv.audio.action.START", null, this, AudioService.class);
			// The player type extra is the literal 0, not the playerType field.
			intent.putExtra("com.pelvelix.apv.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvelix.apv.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvelix.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvelix.apv.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvelix.apv.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvelix.apv.broadcast.ERROR");
			// The default category is added to each filter here.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvelix.apv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvelix.apv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvelix.apv.Audio528593.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the binding completes; audioService may still hold the reference from an
		// earlier binding, otherwise the controls fall back to the idle no_track state.
		refreshPlaybackUi();
	}

	/**
	 * Exactly one of play and pause is visible. The requested state is ignored unless the service
	 * holds this playlist; for example, playing=true while the service plays another list still
	 * shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else         playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else         pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Refresh the playlist display
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		// Attach an adapter or hand the new playlist to the existing one
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528593));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// The scroll position comes from the activity's own preferences, written by
		// savePlaylistPosition, and defaults to the top.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex  = settings.getInt("listIndex", 0);

			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			// A requested track plays only when the service isActive, or when it is paused on a
			// different playlist. Example: paused on this same playlist, the request is dropped
			// and autoPlayTrack is still reset to -1.
			if (autoPlayTrack >= 0) {
				boolean match = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !match)) {
					// Play the track passed in
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without an intent track and without pendingAutoPlay there is nothing to start,
				// so pendingAutoPlay is not touched.
				if (!pendingAutoPlay) return;
				boolean match = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !match)) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private void playTrackAt(int index) {
		// The local current index changes before the item check, so the highlight moves even when
		// nothing can be played.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, which shows the same playlist; without an adapter or
		// item nothing is sent to the service.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item == null) return;

		if (audioService != null) {
			// A play command ALWAYS sets a new playlist
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setPlayOnLoad(false);
			// The play command is sent with startService, so playback keeps running after this
			// activity unbinds.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.pelvelix.apv.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Clear the title view so the next refresh shows the service's track title
			trackTitleView = null;
			// When not bound, the play intent is also used to bind, and the UI refresh happens in
			// onServiceConnected instead of here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the list's no-position value, are ignored.
		if (position < 0) return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid position leaves the menu empty. Each item's id is the track position and its
		// group id the action, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info (group 6) is offered only when the item exists.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone item appears only on devices that report a phone type.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is always shown as an action with its icon; otherwise the item is
		// removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// The refresh item is kept for the animation helpers, and a start request made before
			// the menu existed is carried out now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			// Clearing refreshItem makes startRefreshAnimation record the request instead of
			// touching a removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class overload takes the inflater, the menu and a flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK:
				// Inflated without a parent because the dialog provides its own container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						  .setCancelable(true)
						  .setView(trackInfoView)
						  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
								  // OK and cancel both clear showingTrackInfo, so
								  // onSaveInstanceState stops recording scroll offsets and
								  // onCreate uses the normal one-day playlist age again.
								  showingTrackInfo = false;
							  }
						  })
						  .setOnCancelListener(new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialog) {
								  showingTrackInfo = false;
							  }
						  })
						  .create();
			case DIALOG_DELAY: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the fetch and removes the managed dialog. With no task
				// pending, nothing is cleared and the dialog only closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_DELAY);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK) {
			// Nothing is filled unless showingTrackInfo is set, which happens in showTrackInfo
			// just before showDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null)
					trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							  trackInfoTitle : getString(R.string.track_has_no_title));

				// Each field's heading, separator line and value are shown or hidden together;
				// null and empty strings both hide the section.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line    = trackInfoView.findViewById(R.id.artist_line);
				TextView value = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line   .setVisibility(View.VISIBLE);
					if (value   != null) {
						value.setText(trackInfoArtist);
						value.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line   .setVisibility(View.GONE);
					if (value   != null) value  .setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line    = trackInfoView.findViewById(R.id.album_line);
				value   = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line   .setVisibility(View.VISIBLE);
					if (value   != null) {
						value.setText(trackInfoAlbum);
						value.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line   .setVisibility(View.GONE);
					if (value   != null) value  .setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line    = trackInfoView.findViewById(R.id.year_line);
				value   = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line   .setVisibility(View.VISIBLE);
					if (value   != null) {
						value.setText(trackInfoYear);
						value.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line   .setVisibility(View.GONE);
					if (value   != null) value  .setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line    = trackInfoView.findViewById(R.id.shoutcast_line);
				value   = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line   .setVisibility(View.VISIBLE);
					if (value   != null) {
						value.setText(trackInfoShoutcast);
						value.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line   .setVisibility(View.GONE);
					if (value   != null) value  .setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line    = trackInfoView.findViewById(R.id.description_line);
				value   = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line   .setVisibility(View.VISIBLE);
					if (value   != null) {
						value.setText(trackInfoDescription);
						value.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable so it runs after
						// the dialog has laid out its text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line   .setVisibility(View.GONE);
					if (value   != null) value  .setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_DELAY) {
			// Preparing the progress dialog is what starts the fetch, so showDialog(DIALOG_DELAY)
			// must follow setting pendingItem.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					// Only fetch stream metadata when the URL has changed
					if (isNewUrl(item.url)) {
						AudioSourceListener callback = new AudioSourceListener(this, item);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						pendingTask = task;
						// The listener receives the fetched page and is expected to call back into
						// this activity.
						task.execute(new String[]{item.url});
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				// Get the file's metadata in the background and then show the result
				TrackInfoCallback callback = new TrackInfoCallback(this, item);
				// Bundled assets are read through a file descriptor. The playlist folder is put in
				// front of the name, so "a.mp3" in folder "tracks" opens "tracks/a.mp3".
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					pendingTask = task;
					try {
						String fileName = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// Must add folder name
						if (folder != null && !"".equals(folder))
							fileName = folder + "/" + fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					}
					catch (IOException e) {
						e.printStackTrace();
						// When the asset cannot be opened, the pending fields are cleared and a
						// fallback runnable is posted instead of showing an error.
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new TrackInfoFallback(this, item));
						}
					}
					return;
				}

				// Any other item has its URL read by a remote metadata task.
				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				pendingTask = task;
				task.execute(new String[]{item.url});
			}
			else {
				// With no pending item, an error toast is posted.
				if (handler != null) handler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The pending fields are cleared on the calling thread, while the dialog work is posted to
		// the main-thread handler.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_DELAY);
					String nowPlaying = "";

					// The empty metadata is compared by identity, so only the shared
					// TrackMetadata.empty() object takes the plain-title branch.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");

						// With a description the title becomes the item title, two line breaks,
						// then that description.
						trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + newLine + newLine + metadata.getDescription() : item.title;

						// The five status lines show online state, current and unique listeners,
						// peak, maximum and bitrate, each formatted by its string resource.
						nowPlaying +=
							  getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							  getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
							  getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
							  getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
							  getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = nowPlaying;
					// Artist, album and year are blanked so values from a previously shown track
					// do not reappear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll offset is reset so a new dialog opens at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK);
				}
			});
		}
	}

	/**
	 * Ends the finished fetch, as the first lines of showTrackInfo do.
	 */
	void clearPendingFetch() {
		pendingTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void showTrackInfoUiRunnable() {
	}

	/**
	 * Builds the "listening to" text for an item from its title, details and URL.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Returns "" when the item is null or yields no text, which callers treat as a request for
		// the generic message.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details follow the title in parentheses: artist "A", album "B", year "1999" give
				// "Song (A, B, 1999)"; album and year only give "Song (B, 1999)"; year only gives
				// "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) details += ", " + album;
						if (hasYear) details += ", " + year;
					}
					else if (!hasAlbum) {
						if (hasYear) details += year;
					}
					else {
						details += album;
						if (hasYear) details += ", " + year;
					}
					title = details + ")";
				}
				// Playable items get their URL after a space, as "T (A) url". Items without a
				// title use the URL alone, and the result is wrapped in listening_to unless it is
				// empty.
				text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else {
				// A title-less item falls back to its URL alone.
				String url = item.url;
				if (url != null && url.length() > 0) text = item.url;
			}
		}
		// Non-empty text is wrapped in the listening_to format string.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateContextMenu; the invalid position goes
		// straight to the superclass.
		int index = item.getItemId();
		if (index == ListView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		// Handle the menu selection by group id, only.
		Intent intent = null;

		// Groups 1 to 4 and 6 match the items built in onCreateContextMenu; groups 11 to 19 are
		// also handled here.
		int gid = item.getGroupId();
		switch (gid) {
			case 1:
				// Set ringtone
				if (!ringtoneMenuEnabled) break;
				// Setting a sound takes up to three steps: the system write-settings permission,
				// then the storage permission, then setAudioAs.
				if (canWriteSettings()) {
					checkStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
				}
				break;

			case 2:
				// Set notification sound
				if (!notificationMenuEnabled) break;
				if (canWriteSettings()) {
					checkStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
				}
				break;

			case 3:
				// Set alarm sound
				if (!alarmMenuEnabled) break;
				if (canWriteSettings()) {
					checkStoragePermissionThenSet(PERMISSION_REQUEST_ALARM, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
				}
				break;

			case 4:
				if (!shareMenuEnabled) break;
				// Share audio title
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(index);
					if (pItem != null) {
						// An empty text from buildNowPlayingText becomes listening_to with the
						// name from defaultNameRes.
						String audioInfo = buildNowPlayingText(pItem);
						// If empty, compose a generic now playing message
						if (audioInfo.length() == 0)
							audioInfo = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultNameRes));
						Intent sendIntent = new Intent (Intent.ACTION_SEND);
						sendIntent.setType ("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, audioInfo);
						intent = sendIntent;
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) startActivity(intent);
				break;

			case 6:
				// Selecting track info stores the item and opens the progress dialog, whose
				// preparation starts the fetch.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						pendingItem = playlistItem;
						// Show the progress dialog; the metadata is fetched when it is prepared
						showDialog(DIALOG_DELAY);
					}
				}
				break;

			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					// Downloads are offered only for cacheable items that are not live streams.
					if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLive()) {
						// A fresh request code from IdGenerator keeps this PendingIntent from
						// being matched to an earlier one; the system ignores extras when
						// matching, so a reused code would reuse the old intent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = playlistItem.title;
						Intent playIntent = new Intent("com.pelvelix.apv.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pelvelix.apv.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.pelvelix.apv.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pelvelix.apv.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pelvelix.apv.extra.PLAYLIST_MANAGER_PREFIX",
								Audio528593_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pelvelix.apv.extra.TITLE", title);
						}
						// A PendingIntent for a manager LOAD of the playlist file is carried in
						// the play intent's extras.
						Intent loadIntent = Audio528593_PlaylistManager.createLoadIntent(this, "Audio528593_playlist.json");
						playIntent.putExtra("com.pelvelix.apv.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent shows an error; returning true still consumes the
						// menu selection.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the service is
						// started with the same URL and autoplay extras.
						if (cacheService != null) {
							cacheService.download(playlistItem.url, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.pelvelix.apv.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", playlistItem.url);
							downloadIntent.putExtra("com.pelvelix.apv.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pelvelix.apv.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					// Same checks as group 11, but the download starts without autoplay.
					if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(playlistItem.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.pelvelix.apv.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", playlistItem.url);
						downloadIntent.putExtra("com.pelvelix.apv.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; otherwise the selection only falls
				// through to the final return true.
				if (playlist != null && cacheService != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						cacheService.cancelDownload(playlistItem.url);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				// Groups 14 and 15 both play the selected track.
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only on the track that is current in this playlist while the
			// service holds it.
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 17:
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			// The current track of the service's playlist is sought back to 0 and its stored
			// progress cleared; any other track only has its stored progress cleared, which needs
			// a bound cache service.
			case 18:
				// Rewind the track to the start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getItemUrl(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.updateProgress(playlist.getItemUrl(index), 0);
						changed = true;
					}
					// The list is redrawn only when something changed.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					// Deleting uses the bound cache service when present, otherwise a DELETE
					// intent with the item URL.
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(playlistItem.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.pelvelix.apv.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", playlistItem.url);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			// Unknown groups go to the superclass; handled groups that break, including disabled
			// or missing items, return true.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		String result = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:     result = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM:        result = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Hands the playlist item to the ringtone service to set it as the given ringtone type.
	 */
	private void setAudioAs(int index, int ringtoneType) {
		// The checks run in order and the first failure shows its toast and returns: storage
		// mounted, playlist present, valid index, not a live stream, phone present for ringtones.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the playlist folder and the type go to SetRingtoneService, whose results come
		// back as broadcasts to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.pelvelix.apv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Check to see if we have permission to write to storage before we attempt to set the sound.
	 * @param requestCode
	 * @param trackIndex
	 */
	private void checkStoragePermissionThenSet(final int requestCode, final int trackIndex) {
		// The request is kept in fields so the permission and settings result callbacks can resume
		// it later. -1 in both fields means nothing is pending.
		permissionRequestCode = requestCode;
		// Cleared again when the user declines, cancels, or the sound is set directly.
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the storage permission, either the explanation is shown first or the permission
		// is requested at once; the outcome arrives in onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			// Check whether a rationale should be shown first
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses permissionRequestCode, which holds the same value as
								// requestCode unless another request replaced it while the dialog
								// was open.
								ActivityCompat.requestPermissions(Audio528593.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				// Show an explanation to the user; the permission is requested
				// once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// No need to request permission, we have it!
			switch (requestCode) {
				// The permission is already granted, so the sound is set now and the pending
				// fields are cleared.
				case PERMISSION_REQUEST_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Show a dialog asking for permission to edit settings.
	 * @param requestCode
	 * @param trackIndex
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Stored so onActivityResult can resume the request after the settings screen closes.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this application id,
						// so it must match the real package name.
						intent.setData(Uri.parse("package:com.pelvelix.apv"));
						// The result comes back to onActivityResult with
						// PERMISSION_REQUEST_WRITE_SETTINGS.
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 there is no runtime write-settings permission, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service, so the ringtone item stays
		// available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Create a dialog with both ok and cancel buttons.
	 * @param msg
	 * @param buttonListener
	 * @param cancelListener
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				  .setMessage(msg)
				  .setPositiveButton(android.R.string.ok, buttonListener)
				  .setNegativeButton(android.R.string.cancel, buttonListener)
				  .setOnCancelListener(cancelListener)
				  .create()
				  .show();
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
																				String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The track index comes from the field because this result arrives
					// asynchronously after the request.
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
    }

		// Reset values after calling set
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				// canWriteSettings is checked again rather than the result code, because the
				// settings screen does not report the grant through it.
				if (canWriteSettings()) {
					// Both pending fields must still be set; the chain then continues with the
					// storage permission step.
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						checkStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		// Ids without a case here are ignored.
		switch (v.getId()) {
			case R.id.play:
				// Play hands the local playlist to the service and starts at its current index, or
				// 0 without a playlist.
				if (audioService != null) {
					// A play command ALWAYS sets a new playlist
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent serviceIntent =
							new Intent(audioService.getPlayAction(),
									null, this, audioService.getClass());
					serviceIntent.putExtra("com.pelvelix.apv.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					serviceIntent.putExtra("com.pelvelix.apv.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.prev:
				// prev and next reach the service only when it plays this playlist; otherwise they
				// move the local current index without loading audio.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					// Just change the current track w/o loading it.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null){
					// Just change the current track w/o loading it.
					playlist.advance(Playlist.AddReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode mode = getShuffleMode();
				// The indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				Playlist.ShuffleMode newMode = mode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, getString(newMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				// Shuffle choices leave handled false, so after the mode is applied the item also
				// goes to the superclass.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices apply only when a playlist exists; otherwise the item is passed
				// to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share:
				String audioInfo = "";
				// Sharing prefers the service's title, skipping the no_track text, and adds the
				// item URL when showsUrl allows; for example "Song" and URL u give the
				// listening_to text for "Song" followed by " u".
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					audioInfo = getString(R.string.listening_to, trackTitle);

					// Add playback URL if it exists
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (audioInfo.length() > 0) audioInfo += " ";
						audioInfo += audioItem.url;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					// Without a service track, the local playlist's current item is used.
					audioInfo = buildNowPlayingText(playlist.currentItem());
				}
				// If empty, compose a generic now playing message
				if (audioInfo.length() == 0)
					audioInfo = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultNameRes));
				Intent sendIntent = new Intent (Intent.ACTION_SEND);
				sendIntent.setType ("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, audioInfo);
				startActivity (sendIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before the refresh so the rebuilt list can scroll
				// back to it.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				// This choice only shows a message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		else {
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Submenu check marks follow the stored modes, so they are correct even when a mode was
		// changed with the on-screen indicators.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated rather than finished; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending item is saved so onCreate can mark a track-info fetch as pending.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		// The keys written here are read back in onCreate, not in onRestoreInstanceState.
		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while the track dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and the playlist's player state and current index on every
		// pause.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-driven playlists are refreshed: a finished expansion is fetched again, and
		// a saved file is reloaded when at most one day old.
		if (playlistExpandable) {
			AdManager.refreshIfNeeded();
			PlaylistStatus status = Audio528593_PlaylistManager.readStatus(this);
			// If playlist finished expanding, get it
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			// Reload the saved playlist unless it is older than 24 hours
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so two saves of the same file do not
		// overlap.
		if (playlistExpandable && !Audio528593_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a binding that never connected, since bindService registers the
		// connection at once.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next lookups find the current views.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch keeps its callback from touching this activity after it is
		// destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	// ------------------------------------------------------------------------
	// AndromoActivity overrides.
	// ------------------------------------------------------------------------

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio528593_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
		// -1 means no toolbar color was extracted, and the controls keep their background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			// Use the toolbar color as the player background
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}

		// The tint color feeds applyThemeColors; -1 there makes it look up the theme color.
		applyThemeColors(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With -1 the color comes from the toolbar theme when that attribute resolves; otherwise
	 * activeColor keeps its last value. Buttons and texts use activeColor, shuffle and repeat use
	 * inactiveColor.
	 */
	private void applyThemeColors(int defaultColor) {
		// Use main theme color if available
		if (defaultColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = defaultColor;
			}
		}
		else {
			activeColor = defaultColor;
		}

		// Inactive starts equal to active and is adjusted only when a toolbar theme exists.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.adjustColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(activeColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
	}

	private void savePlaylistPosition() {
		if (layoutManager == null) return;

		// NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.currentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences for the modes, separate from getPreferences, whose file belongs to
		// this activity class and holds the list position.
		return getSharedPreferences("com.pelvelix.apv.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws on a stored name that is not a ShuffleMode; the playlist and service
		// fallbacks apply only when no preferences object is returned.
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private static String getEventName() {
		return "audio_event";
	}

	// STATUS LINE MANAGEMENT

	private void resetBlink() {
		// Stops the blink and makes the time visible; with no time view yet it does nothing.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state still holds the
		// latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
		// The single toast is created on first use and its text replaced on later calls; null or
		// empty messages are ignored.
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, stores the
	 * mode, and toasts only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The service playlist is shuffled too, unless matches reports it is the local
		// one just shuffled, so one list is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The list is rebuilt after shuffling so rows show the new order.
				refreshPlaylistView();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !svcPlaylist.matches(playlist))
					svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView =  (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// SEQUENTIAL and any other value restore the shuffle icon in the inactive color;
			// SHUFFLE only switches to the active color.
			switch (mode){
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)  {
		ImageView repeatView =  (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// ONE_TRACK is the only mode with its own icon; OFF and ALL_TRACKS share the plain
			// repeat icon and differ in color.
			switch (mode){
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True while the track dialog is meant to be visible; it is saved with instance state and
	 * makes onCreate request a playlist with age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * volatile so a write from any thread is seen when isNewUrl reads it.
	 */
	volatile String lastUrl;

	// Refresh action, animated while the playlist is expanding
	private MenuItem refreshItem;

	/**
	 * Contents of the track dialog, saved and restored with instance state so a recreated dialog
	 * shows the same fields.
	 */
	int        trackInfoScrollY;
	String     trackInfoTitle;
	String     trackInfoArtist;
	String     trackInfoAlbum;
	String     trackInfoYear;
	String     trackInfoShoutcast;
	String     trackInfoDescription;

	private boolean isNewUrl(String url) {
		// A null URL never counts as new.
		return url != null && !url.equals(lastUrl);
	}

	private boolean isPlayingThisPlaylist() {
		// The single test behind every decision on whether this screen mirrors the service.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void startRefreshAnimation() {
		// With the menu item present the animation starts now and the deferred request is cleared;
		// otherwise only the flag is set for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			// Start once the menu item is available
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clears any deferred start as well, so a late menu creation does not restart the
		// animation.
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		// An empty playlist carrying this screen's identity is placed in the manager's shared slot
		// before EXPAND starts; the manager fills it from the resource ids, saves it and answers
		// with PLAYLIST_EXPANDED.
		Intent expandIntent =
			  new Intent("com.pelvelix.apv.Audio528593.PlaylistManager.action.EXPAND",
										null,
										getApplicationContext(),
										Audio528593_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio528593/playlist_969076_739462_528593";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio528593_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528593_track_files);
		expandIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528593_track_titles);
		expandIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528593_track_descriptions);
		expandIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528593_track_types);
		expandIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME", "Audio528593_playlist.json");
		expandIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Load the saved playlist if it is not stale
	 * @param lifetimeMilliseconds
	 */
	private void loadPlaylist(long lifetimeMilliseconds) {
		Intent loadIntent =
				new Intent("com.pelvelix.apv.Audio528593.PlaylistManager.action.LOAD", null, this, Audio528593_PlaylistManager.class);
		loadIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME", "Audio528593_playlist.json");
		loadIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetimeMilliseconds);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent =
				new Intent("com.pelvelix.apv.Audio528593.PlaylistManager.action.SAVE", null, this, Audio528593_PlaylistManager.class);
		saveIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME", "Audio528593_playlist.json");
		// The intent carries only the file name, so the playlist must be placed in the shared slot
		// before the service starts.
		Audio528593_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the current track and
	 * player state when the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist.
		if (audioService == null || newPlaylist == null) return;

		Playlist svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			Playlist.ensureLoaded();
			// When the service playlist matches the current local one, no index lookup is done and
			// only the player state is copied.
			if (!svcPlaylist.matches(playlist)) {
				// A service playlist with a different identity is left untouched, and the method
				// returns before setPlaylist.
				if (!svcPlaylist.isSameAs(newPlaylist)) return;
				int index = svcPlaylist.currentIndex();
				// The service's index is kept when its item is the one playing; otherwise the
				// playing item is searched in the new list by identity, then by URL. Example:
				// service index 3 while the playing item sits at 5 in the new list gives index 5.
				if (index == -1 || !AudioItem.areSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) index = newPlaylist.indexOfUrl(currentItem.url);
					}
					else {
						index = -1;
					}
				}
				// An index of -1, or one outside the new list, leaves the new playlist's current
				// index unchanged.
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void refreshPlaybackUi() {
		// The bar is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so progress values from the service map
					// straight onto the bar.
					seekBar.setMax(audioService.getDuration());
					// The service title is shown only when no real title is present yet, so an
					// error or stream text already in the title view stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());

					// Ensure current time and total time reset
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
			 // The listener seeks only for user drags while this playlist is playing; the time
			 // text follows the drag either way.
			 seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				 @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					 if (fromUser && audioService != null) {
						 if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						 setCurrentTimeText(TimeFormat.format(progress));
					 }
				 }
				 @Override public void onStartTrackingTouch(SeekBar seekBar) {}
				 @Override public void onStopTrackingTouch(SeekBar seekBar) {}
			 });
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Idle state: bar disabled and reset, play button shown, times 0:00, title
				// no_track, blink stopped and list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the
	 * downloaded files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be assigned before execute; doInBackground reads it without a null check.
		 */
		Audio528593 owner;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean updated = false;

			// Works only with both a playlist and a cache service; otherwise it reports no update.
			if (ownerPlaylist != null && owner.cacheService != null) {
				boolean cacheOfflineDownloads = CachePreferences.isEnabled();
				boolean cacheQueuedDownloads = CachePreferences.downloadQueued();

				if (owner.audioService != null) {
					boolean isMatch = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For another playlist the empty item stands in as the current item, so no row
					// is treated as current.
					AudioItem currentItem = isMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem == null) continue;
						String url = playlistItem.url;
						boolean isCurrent = playlistItem.isSameTrack(currentItem);
						if (owner.cacheService.isLoaded(url)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							// A pinned item is unpinned when offline caching is off or its file is
							// missing.
							if (cacheItem.pinned) {
								boolean playOffline = cacheOfflineDownloads && owner.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
											 && new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
								// Unpin the item if its file is not kept offline
								if (!playOffline) {
									owner.cacheService.setDownloaded(url, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
								boolean playOffline = cacheOfflineDownloads && owner.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
											 && new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
								if (playOffline) {
									owner.cacheService.setDownloaded(url, true);
								}
								else {
									owner.cacheService.updateStatus(url, CacheItem.CacheItemState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheItemState state = cacheItem.state;
							// Queued downloads are restarted when that preference is on, again
							// only for cacheable items that are not live.
							if (cacheQueuedDownloads && state == CacheItem.CacheItemState.QUEUED) {
								if (playlistItem.isCacheable() && !playlistItem.source.isLive())
									owner.cacheService.downloadFile(playlistItem.url);
							}
							else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
								if (!isMatch || !isCurrent) {
									owner.cacheService.updateStatus(url, CacheItem.CacheItemState.STOPPED);
									updated = true;
								}
							}
						}
						// The current item takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and no change in any other state.
						if (!isMatch || !isCurrent) continue;
						CacheItem.CacheItemState state;
						if (owner.audioService.isPlaying()) {
							state = owner.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING;
						}
						else {
							if (!owner.audioService.isPaused()) continue;
							state = CacheItem.CacheItemState.PAUSED;
						}
						owner.cacheService.updateStatus(url, state);
						updated = true;
					}
				}
				else {
					// Without a service only the pin and download states are reconciled.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem == null) continue;
						String url = playlistItem.url;

						if (owner.cacheService.isLoaded(url)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							if (cacheItem.pinned) {
								boolean playOffline = cacheOfflineDownloads && owner.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
														&& new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
								// Unpin the item if its file is not kept offline
								if (!playOffline) {
									owner.cacheService.setDownloaded(url, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
								boolean playOffline = cacheOfflineDownloads && owner.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
														&& new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
								if (playOffline) {
									owner.cacheService.setDownloaded(url, true);
								}
								else {
									owner.cacheService.updateStatus(url, CacheItem.CacheItemState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// If the task has been canceled, no UI should be updated
			if (isCancelled()) return;

			// The list is redrawn only when some cache state changed.
			if (updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
