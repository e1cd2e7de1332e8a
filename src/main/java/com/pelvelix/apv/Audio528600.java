/*
 * Shows one audio playlist with play, pause, seek, shuffle and repeat controls, and per-track
 * context actions: ringtone, notification or alarm sound, share, caching and track info. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by the
 * playlist manager service, whose result broadcasts replace the `playlist` field. `onStart` binds
 * `AudioService` and registers three local broadcast receivers, and `onStop` undoes both, so all
 * service-driven UI updates happen only between those two calls. The bound service and this
 * activity share one `Playlist` object when `isSameAs` says they match. `isServicePlayingPlaylist`
 * gates every control that depends on the service.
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity.
 */
public class Audio528600 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;

	/**
	 * One static checker shared by every instance, queried by `isParentReachable` with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only when `onToolbarSwatchReady` receives a background color other than -1; it is then
	 * painted behind the music controls.
	 */
	private int toolbarColor; // Toolbar background color
	/**
	 * Starting color only; `applyThemeColors` overwrites both colors in `onCreate` and again when
	 * the toolbar swatch is ready, and then derives the inactive color from the active one.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Dialog ids for the managed-dialog calls. `onCreateDialog` builds each dialog once and
	 * `onPrepareDialog` fills it on every show; preparing `DIALOG_PROGRESS` is what starts a
	 * metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	// Intent actions
	private static final String ACTION_START = "com.pelvelix.apv.audio.action.START";
	/**
	 * Used only for the auto-play `PendingIntent` in the "cache item and auto-play" context
	 * action, which targets `AudioService` directly instead of asking the bound service for its
	 * action.
	 */
	private static final String ACTION_PLAY = "com.pelvelix.apv.audio.action.PLAY";

	// Extras
	private static final String EXTRA_TRACK_INDEX = "com.pelvelix.apv.extra.TRACK_INDEX";
	/**
	 * Every intent in this class that carries this extra puts 0.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.pelvelix.apv.extra.PLAYER_TYPE";

	// Broadcasts sent by the service
	private static final String BROADCAST_STATE_CHANGED = "com.pelvelix.apv.broadcast.STATE_CHANGED";
	/**
	 * These four actions and `BROADCAST_STATE_CHANGED` form the filter registered in `onStart`;
	 * `AudioServiceReceiver` handles them.
	 */
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelvelix.apv.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.pelvelix.apv.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.pelvelix.apv.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.pelvelix.apv.broadcast.ERROR";

	/**
	 * Extras read by `AudioServiceReceiver`: the error text, a `PlayerState` enum name, a seek
	 * position in milliseconds and the now-playing title.
	 */
	private static final String EXTRA_ERROR_MESSAGE = "com.pelvelix.apv.extra.ERROR_MESSAGE";
	private static final String EXTRA_STATE = "com.pelvelix.apv.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.pelvelix.apv.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.pelvelix.apv.extra.NOW_PLAYING_TEXT";
	// Choose to play the track if caching it is successful
	private static final String EXTRA_AUTOPLAY = "com.pelvelix.apv.extra.AUTOPLAY";

	/**
	 * `progressUpdater` reposts itself at this period for as long as the service reports that it
	 * is playing.
	 */
	private static final long UPDATE_INTERVAL_MILLISECS = 1000; // 1 sec
	/**
	 * Passed to the playlist manager as the maximum age.
	 */
	private static final long DEFAULT_MAX_CACHE_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * These three codes are also the values kept in `pendingPermissionType` and the request codes
	 * passed to `requestPermissions`, so `onRequestPermissionsResult` can map each one back to a
	 * `RingtoneManager` type.
	 */
	private static final int PERMISSION_REQUEST_DEFAULT_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_DEFAULT_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_DEFAULT_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; its answer arrives in `onActivityResult`.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means not resolved yet; `onCreate` fills it, and the share actions pass it to
	 * `ColorUtils.getColorName` when no track text is available.
	 */
	int defaultNameRes = -1; // Brand name to display in summary messages

	/**
	 * Mirrors the text last put in the title view, so it can be saved across rotation and compared
	 * with the `no_track` placeholder.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * `serviceBinding` is set when `bindService` is called and `serviceBound` once the connection
	 * arrives; `onStart` binds only when both are false, and `onStop` unbinds if either is true.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Filled only by `cacheServiceConnection`. Every cache action checks it for null and otherwise
	 * sends an intent to `AudioCacheService`.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
	 * expanded playlist, and when the service already holds a matching one.
	 */
	private Playlist playlist;
	private AudioCacheManager cacheManager;
	/**
	 * Non-null exactly while registered with `localBroadcastManager`, between `onStart` and
	 * `onStop`.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means no pending request. These hold a ringtone-type request across the write-settings
	 * screen and the storage permission prompt, and every exit path resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Gate both the context menu entries in `onCreateContextMenu` and their handling in
	 * `onContextItemSelected`.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private boolean shareMenuEnabled = true; // Enable option to share link in menu

	/**
	 * Reloaded from `PodcastPreferences` on every `onStart`.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton, pauseButton;
	private TextView titleView;
	private TextView currentTimeView, totalTimeView;
	private SeekBar seekBar;
	/**
	 * Created lazily by `showToast` and reused, so a new message replaces the one on screen.
	 */
	private Toast toast = null;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Cancelled and cleared in `onStop`.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track-info dialog state, saved in `onSaveInstanceState` and restored in `onCreate` so an
	 * open dialog survives rotation with its scroll position.
	 */
	boolean trackInfoShowing;
	/**
	 * Empty or null values hide the matching section of the track-info dialog; a missing title
	 * shows the `track_has_no_title` string instead.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is non-null only between choosing the track-info
	 * action and `showTrackInfo`, a failure or a cancel.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and `onDestroy` can cancel
	 * it.
	 */
	MetadataTask metadataLoader;
	/**
	 * The last live-stream URI whose info HTML failed. isNewUrl skips fetching it again, and
	 * it survives rotation.
	 */
	volatile String lastBadUrl; // Save name of URI so we don't fetch the HTML repeatedly

	private boolean blinkVisible = false; // true to make current time view visible when blinking
	/**
	 * Each tick toggles the current-time view between visible and invisible, which makes it blink
	 * while paused. `stopBlinking` stops the timer and leaves the view visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity, so runnables posted from `showTrackInfo` and
	 * `onPrepareDialog` run there and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Captured in `onCreateOptionsMenu` only while the refresh action is offered; it stays null
	 * until the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAvailable; // Show refresh action in menu
	/**
	 * Records a request to show the refresh spinner made before `refreshMenuItem` existed;
	 * `onCreateOptionsMenu` honours it and it is saved across rotation.
	 */
	private boolean refreshSpinning; // Show progress icon instead of refresh icon
	/**
	 * Set true in `onRetainCustomNonConfigurationInstance` and reset in `onPause`.
	 */
	private boolean retainingInstance;

	/**
	 * Rotation read from the default display in `onCreate`; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * True when the track resource arrays pass `Playlist.matchesResources`; such playlists go
	 * through the manager service instead of being built directly.
	 */
	private boolean playlistExpandable; // True if track list can be expanded or refreshed
	/**
	 * Set false in `onCreate` and cleared again once consumed; a true value makes the next service
	 * connection or `refreshAdapter` play track 0.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1; // Index of track to play once the service is connected

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio528600_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		return "audio_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The ordered parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
		// Asks the shared checker whether a parent is reachable under the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen. If writing is now allowed, the stored request
		// moves on to the storage-permission step; otherwise it is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setAsTypeWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches the music control buttons by view id. Play, pause and stop do nothing until
		// the service is bound.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Start playback at the current track in playlist
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					// The playlist's current index, or 0 when there is no playlist.
					int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;
					// The action and target class both come from the bound service, and
					// `startService` delivers the command even though the service is already
					// bound.
					startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
							.putExtra(EXTRA_TRACK_INDEX, trackIndex)
							.putExtra(EXTRA_PLAYER_TYPE, 0));
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist the service changes track; otherwise only
				// the local cursor moves and the list is redrawn to show the new selection.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AddReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// The toggle reads the saved preference, not the playlist field, so it always
					// flips whatever mode was last persisted.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat mode
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				switch (repeatMode) {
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Track context menu items carry the track position as their id and the action in their
		// group id (see onCreateContextMenu). An id of -1 goes to the superclass.
		if (id != -1) {
			// Invoked by item in track list
			int groupId = item.getGroupId();
			// Group 6 is the track-info entry; groups 1 to 4 are the entries `onCreateContextMenu`
			// adds, and 11 to 19 are other track actions handled here.
			if (groupId != 6) {
				Intent intent = null;
				switch (groupId) {
					// Two permissions are needed in order: write-settings first, then storage.
					// Without write-settings the user is sent to the settings screen and the
					// request continues in `onActivityResult`.
					case 1: // Ringtone
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								setAsTypeWithPermission(PERMISSION_REQUEST_DEFAULT_RINGTONE, id);
							} else {
								requestWriteSettingsPermission(PERMISSION_REQUEST_DEFAULT_RINGTONE, id);
							}
						}
						break;
					case 2: // Notification sound
						if (notificationAllowed) {
							if (canWriteSettings()) {
								setAsTypeWithPermission(PERMISSION_REQUEST_DEFAULT_NOTIFICATION_SOUND, id);
							} else {
								requestWriteSettingsPermission(PERMISSION_REQUEST_DEFAULT_NOTIFICATION_SOUND, id);
							}
						}
						break;
					case 3: // Alarm sound
						if (alarmAllowed) {
							if (canWriteSettings()) {
								setAsTypeWithPermission(PERMISSION_REQUEST_DEFAULT_ALARM_SOUND, id);
							} else {
								requestWriteSettingsPermission(PERMISSION_REQUEST_DEFAULT_ALARM_SOUND, id);
							}
						}
						break;
					case 4: { // Share
						if (shareAllowed) {
							if (playlist != null) {
								AudioItem selectedItem = playlist.getItem(id);
								if (selectedItem != null) {
									String text = buildNowPlayingText(selectedItem);
									// `buildNowPlayingText` returns an empty string for an item
									// with neither title nor URL, so the generic "listening to"
									// text is used instead.
									if (text.length() == 0) {
										// Make text a bit more descriptive
										text = getString(R.string.listening_to,
												ColorUtils.getColorName(this, defaultNameRes));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					}
					// Downloads a non-live, cacheable track and hands the cache service a
					// `PendingIntent` that plays it through `ACTION_PLAY` with the playlist id,
					// manager key prefix, title and a reload intent.
					case 11: // Cache item and auto-play
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
								// A fresh request code keeps this `PendingIntent` distinct from
								// earlier ones, because `PendingIntent` matching ignores extras
								// and would otherwise reuse an older intent with stale extras.
								int requestCode = IdGenerator.next();
								Playlist trackPlaylist = playlist;
								String trackTitle = selectedItem.title;
								Intent audioIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
								audioIntent.putExtra(EXTRA_TRACK_INDEX, id);
								audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
								if (trackPlaylist != null) {
									audioIntent.putExtra("com.pelvelix.apv.extra.PLAYLIST_ID", trackPlaylist.id);
								}
								audioIntent.putExtra("com.pelvelix.apv.extra.PLAYLIST_MANAGER_PREFIX",
										Audio528600_PlaylistManager.getKeyPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									audioIntent.putExtra("com.pelvelix.apv.extra.TITLE", trackTitle);
								}

								// Intent to reload the current playlist
								Intent loadPlaylistIntent = Audio528600_PlaylistManager.createLoadIntent(this,
										"Audio528600_playlist.json");
								// Lets the receiver reload "Audio528600_playlist.json" through the
								// manager before it plays, using its own request code.
								audioIntent.putExtra("com.pelvelix.apv.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

								// Intent to auto-play the newly downloaded track
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
								// With the bound cache service the download starts directly;
								// otherwise the same `PendingIntent` travels inside a DOWNLOAD
								// intent with `EXTRA_AUTOPLAY` set to true.
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(selectedItem.url, false, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.pelvelix.apv.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", selectedItem.url);
										downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
										downloadIntent.putExtra("com.pelvelix.apv.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Same eligibility checks as case 11, but the download does not auto-play.
					case 12: // Cache item
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(selectedItem.url);
								} else {
									Intent downloadIntent = new Intent("com.pelvelix.apv.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", selectedItem.url);
									downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
									startService(downloadIntent);
								}
							}
						}
						break;
					// Needs the bound cache service; there is no intent fallback for cancelling.
					case 13: // Cancel download
						if (playlist != null && audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.url);
							}
						}
						break;
					// Play and download-and-play share `playTrack`.
					case 14: // Play
					case 15: // Download and play
						playTrack(id);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					// Acts only when the item is the current track of the playlist the service is
					// playing; for any other track the selection does nothing.
					case 16: // Pause
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.trackIndex = 0;
							audioService.setPlayOnLoad(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					case 17: // Stop
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.trackIndex = 0;
							audioService.setPlayOnLoad(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					// For the playing track the service seeks to 0 and the cached progress is
					// zeroed; for any other track only the cached progress is zeroed, which needs
					// the bound cache service.
					case 18: // Reset progress
						if (audioService != null && playlist != null) {
							boolean changed = false;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
								// Playing requested track
								audioService.trackIndex = 0;
								audioService.setPlayOnLoad(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.updateProgress(playlist.getItemUrl(id), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getItemUrl(id), 0);
								changed = true;
							}
							// The list is redrawn only when a progress value was actually reset.
							if (changed) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached file, either directly or through a DELETE intent.
					case 19: // Delete file
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(selectedItem.url);
								} else {
									Intent deleteIntent = new Intent("com.pelvelix.apv.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", selectedItem.url);
									startService(deleteIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) { // Track info
				// Only records the item and shows the progress dialog; the fetch itself starts in
				// `onPrepareDialog`.
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			// Every track item reports handled, including an unknown index that matched no case.
			return true;
		}
		// Invoked by toolbar options menu
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// `super.onCreate` must run first so the layout exists before the `findViewById` calls
		// below.
		super.onCreate(savedInstanceState);
		// Needed before `onStart`, which registers the receivers with this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio528600_activity_title);

		// Inflates the music controls into the stub. If inflation returns null, the stub is
		// hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// Keeps the id that the inflated layout declares for its root.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				// Layout could not be inflated
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause buttons are cached in fields because `updatePlayControls` toggles them;
		// the other buttons are only wired to `onClick`.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true); // Size of RecyclerView will not change

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks not yet set.
		if (defaultNameRes == -1) {
			defaultNameRes = ColorUtils.getDefaultNameRes(this);
		}

		// True when the track-info dialog was open or its fetch was in progress before recreation;
		// either case changes the max cache age used below.
		boolean trackInfoPending = false; // Also true when track info was being fetched
		// The keys match those written in `onSaveInstanceState`.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted, so it counts as pending even if
			// the dialog was not showing.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the saved title back into the view and keeps `statusText` in step.
				setTrackTitle(statusText);
			}
			// Menu flags come back from saved state, so `onCreateOptionsMenu` can show the refresh
			// action and spinner right away.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Handle intent
		Intent intent = getIntent();
		// "AutoPlayTrack" holds a track index to play once the service connects; -1 means none.
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Auto-play of track 0 is never requested at creation.
		autoPlayPending = false;

		// When the manager is idle, the playlist is either loaded asynchronously or built here.
		// When it is already busy, its result broadcast will bring the playlist, so nothing is
		// loaded.
		if (!Audio528600_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.matchesResources(this, R.array.Audio528600_track_types, R.array.Audio528600_track_files);
			// An expandable playlist is loaded from its saved file. The maximum age is one day
			// (86,400,000 ms) normally, and 0 when the track-info dialog is being restored.
			if (playlistExpandable) {
				// Read playlist from file and update when it is loaded
				refreshAvailable = true;
				loadPlaylist(!trackInfoShowing && !trackInfoPending
						? DEFAULT_MAX_CACHE_AGE_MILLISECS
						: 0L);
			} else {
				// The non-expandable path builds the playlist synchronously from four resource
				// arrays with the saved modes. Its id is the class name, the same id
				// `expandPlaylist` uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio528600/playlist_969076_739462_528600";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio528600_track_files,
						R.array.Audio528600_track_titles, R.array.Audio528600_track_descriptions,
						R.array.Audio528600_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				// This id is the same for every build made by this activity.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags are computed from resources; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				refreshAvailable = playlistExpandable = Playlist.matchesResources(this, R.array.Audio528600_track_types, R.array.Audio528600_track_files);
			}
			// Shows the spinner while the manager is still expanding.
			if (Audio528600_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Stores the current rotation; it stays -1 if no display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks `applyThemeColors` to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once; later shows reuse it, so per-show content is set in
		// `onPrepareDialog`.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so `onPrepareDialog` can fill it and `onSaveInstanceState` can
				// read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both OK and cancel clear `trackInfoShowing`, so the dialog is not
							// reopened after recreation.
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS: // Getting info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch, forgets the pending item and removes the dialog, so
				// the next show builds it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// When the fetch has already finished, `metadataLoader` is null and
						// cancelling does nothing more.
						if (metadataLoader != null) {
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the toolbar with its icon when enabled, and removed from the menu
		// otherwise.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only while refresh is offered; otherwise it is removed and the
		// reference is cleared.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner request made before the menu existed is applied now.
			if (refreshSpinning) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finished by the superclass's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch so its callback does not outlive the activity, and drops the
		// service reference.
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// Repeat items are handled only with a playlist; the shuffle items never set `handled`, so
		// the superclass also sees them.
		if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.share) {
			// Builds share text from the service's current track, then from the playlist's current
			// item, and otherwise falls back to the generic text.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				// The `no_track` placeholder is not shared as a title.
				if (title != null && (title.length() > 0 && !title.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				// Example: title "Song" with a shown URL "u" gives the `listening_to` text for
				// "Song", a space, then "u".
				if (audioItem != null && audioItem.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				text = buildNowPlayingText(playlist.currentItem());
			}
			if (text.length() == 0) {
				// Make text a bit more descriptive
				text = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultNameRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		// Anything not handled above goes to the superclass.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and playlist state whenever the activity leaves the
		// foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Fills each section from the saved fields. A section with an empty value has its
				// heading, divider and text set to GONE; for example, an empty artist hides all
				// three artist views.
				if (trackInfoShowing && trackInfoView != null) {
					TextView tv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View heading;
					View line;
					TextView text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog is laid out;
								// scrolling earlier would leave the view at the top.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS: {
				// Chooses the fetch by source: live streams fetch HTML, assets read the file's
				// metadata, and other URLs use a remote metadata task. Each task reports back
				// through a listener that ends in `showTrackInfo` or a fallback.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.source.isLive()) {
						// A live URL that failed last time is not fetched again; the dialog opens
						// at once with empty metadata.
						if (isNewUrl(trackItem.url)) {
							AudioSourceListenerB listener = new AudioSourceListenerB(this, trackItem);
							HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
							metadataLoader = htmlFetchTask;
							htmlFetchTask.execute(new String[]{trackItem.url});
						} else {
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					} else {
						// One callback serves both the asset and the remote task.
						TrackInfoCallbackB callback = new TrackInfoCallbackB(this, trackItem);
						if (trackItem.isAsset()) {
							// Getting info from asset resource
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
							metadataLoader = assetMetadataTask;
							try {
								String uri = trackItem.url;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder. Folder "music"
								// with URL "a.mp3" opens "music/a.mp3"; a null or empty folder
								// opens "a.mp3".
								String path = folder != null && !("".equals(folder)) ? folder + "/" + uri : uri;
								assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								// When the asset cannot be opened the fetch state is cleared and a
								// fallback runnable is posted.
								metadataLoader = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new TrackInfoFallbackB(this, trackItem));
								}
							}
						} else { // Try to get metadata from remote URI
							RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
							metadataLoader = remoteMetadataTask;
							remoteMetadataTask.execute(new String[]{trackItem.url});
						}
					}
				} else if (handler != null) {
					// With no pending item an error toast is posted instead of starting a fetch.
					handler.post(new TrackInfoErrorToastB(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the checkmark next to the current shuffle mode
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				// Anything other than SEQUENTIAL checks the "on" item.
				int id = (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleModeSubMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Set the checkmark next to the current repeat mode
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				// OFF is the default for any mode without its own item.
				int id = R.id.repeat_mode_off;
				switch (savedRepeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatModeSubMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_DEFAULT_RINGTONE:
				// Grants are applied to the track stored in `pendingTrackIndex`. A denial does
				// nothing, and the pending request is cleared in every case below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_DEFAULT_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_DEFAULT_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including codes handled by the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists resync when the activity returns. An EXPANDED status expands
		// again and SAVED reloads with a one-day maximum age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refreshIfNeeded();
			PlaylistStatus status = Audio528600_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_CACHE_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Called before onStart or onResume if instance state is restored.
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; `onPause` resets it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is pending, so `onCreate` knows to treat track
		// info as still pending.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live view so the dialog reopens at the same place.
		if (trackInfoShowing && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Restored in `onCreate` through `setTrackTitle`.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reloaded on each start so a change made elsewhere takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Get the current player state from the service
		if (!serviceBound && !serviceBinding) {
			// Marked before `bindService`, so a second `onStart` before connection does not bind
			// twice; `BIND_AUTO_CREATE` creates the service if it is not running.
			serviceBinding = true;
			Intent intent;
			intent = new Intent(ACTION_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// Bind service to activity to get info about current player state
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receiver to get state change notifications
		if (audioServiceReceiver == null) {
			// Local broadcasts stay inside the app process; the receiver exists only until
			// `onStop`.
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// `new` never returns null, so the registration below always runs.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Register with Support Library broadcast manager instead of system
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Ringtone results from `SetRingtoneService`.
			IntentFilter intentFilter = new IntentFilter("com.pelvelix.apv.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelvelix.apv.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				// Register with Support Library broadcast manager instead of system
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Manager results. The load, expand and error actions drive the playlist and the
			// refresh spinner.
			IntentFilter intentFilter = new IntentFilter("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				// Register with Support Library broadcast manager instead of system
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update UI in case anything changed
		refreshPlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist on stop unless the manager is already saving or expanding,
		// which would write the file anyway.
		if (playlistExpandable && !Audio528600_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stops any running cache sync so it cannot write after the activity stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared, so the next `onStart` binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Each receiver is unregistered and nulled, matching the null checks in `onStart`.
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

		// Cleared so the next use looks the views up again.
		titleView = null;
		seekBar = null;

		// Hides the spinner and drops any pending spinner request.
		collapseRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
		// Make controls background match toolbar
		if (backgroundColor != -1) {
			// -1 means the swatch gave no background color, in which case the controls keep their
			// current background.
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Set the accent color
		applyThemeColors(tintColor);
	}

	/**
	 * Deliberately empty override of the user-leave callback.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The superclass calls this to set the activity's layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shares playlist state with the bound service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// serviceReference.get() can return null, so every later use of audioService checks for null
			// first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Updates controls before any playlist exchange, so they reflect the service's state
			// at once.
			serviceBound = true;
			refreshPlaybackControls();
			// A paused service on this playlist starts the blink at once.
			if (audioService != null && isServicePlayingPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				// Blink the current time while paused
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Share playlist with the service
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty playlist that `isSameAs` ours, the
				// activity adopts the service's object so both see one shared instance; a
				// different playlist is left alone.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						// Use the service's playlist
						playlist = svcPlaylist;
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// A service without a playlist, or with an empty one, receives the activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				// A pending auto-play request is served now that the service exists; an explicit
				// index wins over track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the saved preferences, not the playlist fields.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the next `onStart` decides whether to bind again.
			serviceBound = false;
		}
	};

	/**
	 * Takes the bound cache service, points it at "audio_cache.dat" and merges in the per-activity
	 * cache file, which is then deleted.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio528600_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clears the cache flag and drops `cacheManager`.
			cacheBound = false;
			cacheManager = null;
		}
	};

	/**
	 * Records `statusText` along with the view text so the title survives rotation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a `RingtoneManager` type to its label for error toasts; any other type throws.
	 */
	private String getSoundTypeLabel(int type) {
		int labelResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelResId);
	}

	/**
	 * -1 takes the active color from the toolbar theme when one resolves. The inactive color
	 * equals the active one unless the theme lets `ThemeUtils.adjustColor` derive it.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int globalThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (globalThemeId != 0) {
				activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, globalThemeId));
			}
		} else {
			activeColor = accentColor;
		}

		// Shuffle and repeat start in the inactive color; `updateShuffleIcon` and
		// `updateRepeatIcon` repaint them later.
		inactiveColor = activeColor;
		int globalThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (globalThemeId != 0) {
			inactiveColor = ThemeUtils.adjustColor(ThemeUtils.getThemedContext(this, globalThemeId), activeColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * True only when the service is bound and its playlist `isSameAs` the one shown. Controls,
	 * seek bar and receiver updates depend on it.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void refreshPlaybackControls() {
		// Looked up on every call because `onStop` clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled only while the service plays this playlist; otherwise every control is reset
			// to the "no track" state.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is applied only when no title is shown yet or the
					// placeholder is showing, so other text set by broadcasts stays.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String timeText = "0:00";
					// A position of -1 leaves the bar at 0 and the time at "0:00"; 75000 ms would
					// show TimeFormat's text for 75000 and set the bar to 75000.
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					}
					setTotalTimeText(timeText);
					// Starts the one-second progress loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL_MILLISECS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh; it seeks only for user drags and only
				// while the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayControls(audioService.isPlaying());
			} else {
				// No service, or a different playlist: the bar is disabled, times are zeroed,
				// blinking stops and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Only acts once the current-time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service is
	 * on this playlist.
	 */
	private void updatePlayControls(boolean isPlaying) {
		isPlaying = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the position each second and reposts itself while the service plays; once playback
	 * stops the loop ends until `refreshPlaybackControls` starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String timeText = "0:00";
					// The time text stays "0:00" when the position is -1.
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(position);
					}
					setCurrentTimeText(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, UPDATE_INTERVAL_MILLISECS);
					}
				}
			}
		}
	};

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Updates the activity playlist and the service playlist, repaints the icon, saves the mode
	 * under "PLAYLIST_MODE" as the enum name, and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Only switching to SHUFFLE reorders the list; SEQUENTIAL just changes the flag.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				refreshAdapter();
			}
		}

		// The service playlist also gets the mode. It is shuffled separately only when it does not
		// `match` the activity's playlist.
		Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Shuffle service playlist unless it is the same as the activity's playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = playlist == null || !servicePlaylist.matches(playlist);
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// `commit` writes synchronously, so `getSavedShuffleMode` sees the new value at
				// once.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the drawable and use the inactive color; SHUFFLE keeps
	 * the current drawable and uses the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			Drawable drawable;
			int color = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageView.setImageDrawable(drawable);
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageView.setImageDrawable(drawable);
					color = inactiveColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Tells the service, sets the playlist field, repaints the icon and persists the mode under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
	 * active color; OFF and any other mode use the plain drawable in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			Drawable drawable;
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					color = inactiveColor;
					break;
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					color = activeColor;
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					color = inactiveColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Title "Song", artist "A", year "1999", no album and url "s.mp3" give "Song (A, 1999) s.mp3",
	 * which is then wrapped in R.string.listening_to. Without a title only the url is used. A null
	 * item, or one with neither, gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String text = item.title, artist = item.artist,
					album = item.album, year = item.year;
			if (text != null && text.length() > 0) {
				result = text;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses hold only the non-empty fields in the order artist, album, year;
				// album "B" alone gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				// The URL is appended only for items that report `showsUrl`.
				if (item.showsUrl()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.url;
				}
			} else {
				// Without a title only a non-empty URL is used.
				text = item.url;
				if (text != null && text.length() > 0) {
					result = item.url;
				}
			}
		}
		// Empty input stays empty, so callers can supply their own fallback.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Points the service at the given playlist, keeping its current track where possible.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// Called with the field already set to `newPlaylist`. If the service holds a
				// playlist that does not `match` and is not the same playlist either, the method
				// returns and the service is left unchanged.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// See if the service's track is still in the playlist and select it
					int newIndex = servicePlaylist.currentIndex();
					// Keeps the service's index if it still points at the service's current item;
					// otherwise the item is searched in the new playlist by identity and then by
					// URL, and it stays -1 if not found.
					if (newIndex == -1
							|| !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index not found or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new playlist takes the service's player state before the service receives
				// it.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Reconciles cached-file states with the playlist and the player in the background. `activity`
	 * must be assigned before `execute`, because `doInBackground` reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio528600 activity;

		/**
		 * Returns true when any cache entry changed, which tells `onPostExecute` to redraw the
		 * list. Nothing happens without a playlist or a bound cache service.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// Synchronize cache states with the playlist
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Preferences read once per run: whether caching is on, and whether queued items
				// may download.
				boolean useCache = CachePreferences.isEnabled();
				boolean autoDownloadEnabled = CachePreferences.downloadQueued();

				if (activity.audioService != null) {
					// Get current track
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in, so no
					// track counts as current.
					AudioItem currentItem;
					if (isSamePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					// The loop stops early once the task is cancelled.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							// Only items the cache service already knows are reconciled.
							if (activity.audioCacheService.isLoaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								// A pinned flag is dropped when caching is off or the file is
								// missing. A DOWNLOADED state without the flag gets the flag back
								// if the file exists; otherwise it drops to NONE.
								if (cacheItem.pinned) {
									// A pinned entry stays pinned only while caching is on and its
									// file path is non-empty and exists on disk.
									boolean valid = useCache
											&& (activity.audioCacheService != null)
											&& (cacheItem.filePath != null)
											&& cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!valid) {
										activity.audioCacheService.setDownloaded(key, false);
										result = true;
									}
								} else {
									// Example: an unpinned DOWNLOADED entry whose file exists
									// becomes pinned; if the file is missing it drops to NONE.
									// Either way the run reports a change.
									if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
										boolean valid = useCache
												&& (activity.audioCacheService != null)
												&& (cacheItem.filePath != null)
												&& cacheItem.filePath.length() > 0
												&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
										if (valid) {
											activity.audioCacheService.setDownloaded(key, true);
										} else {
											activity.audioCacheService.updateStatus(key, CacheItem.CacheItemState.NONE);
										}
										result = true;
									}
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on,
								// and never for live or non-cacheable items.
								if (autoDownloadEnabled && state == CacheItem.CacheItemState.QUEUED) {
									// Queued item; start download
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if (state == CacheItem.CacheItemState.PLAYING
										|| state == CacheItem.CacheItemState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the
									// current one becomes STOPPED.
									if (!isSamePlaylist || !isCurrentItem) {
										// Track is not in current playlist or not current track
										activity.audioCacheService.updateStatus(key, CacheItem.CacheItemState.STOPPED);
										result = true;
									}
								}
							}
							// Update status of current track in playlist
							if (isSamePlaylist && isCurrentItem) {
								// The current track is marked STREAMING, PLAYING or PAUSED from
								// the service; a stopped player writes nothing.
								boolean saveState = false;
								CacheItem.CacheItemState newState = CacheItem.CacheItemState.NONE;
								if (activity.audioService.isPlaying()) {
									saveState = true;
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheItemState.STREAMING;
									} else {
										newState = CacheItem.CacheItemState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									saveState = true;
									newState = CacheItem.CacheItemState.PAUSED;
								}
								if (saveState) {
									activity.audioCacheService.updateStatus(key, newState);
									result = true;
								}
							}
						}
					}
				} else {
					// Update status of all tracks in playlist
					int n = activity.playlist.size();
					// Without the service, only the pinned and downloaded checks run.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (activity.audioCacheService.isLoaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									boolean valid = useCache
											&& (activity.audioCacheService != null)
											&& (cacheItem.filePath != null)
											&& cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!valid) {
										activity.audioCacheService.setDownloaded(key, false);
										result = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
										boolean valid = useCache
												&& (activity.audioCacheService != null)
												&& (cacheItem.filePath != null)
												&& cacheItem.filePath.length() > 0
												&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
										if (valid) {
											activity.audioCacheService.setDownloaded(key, true);
										} else {
											activity.audioCacheService.updateStatus(key, CacheItem.CacheItemState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed to a `Boolean` as the task result.
			return result;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Redraws the list only for a finished, uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the `which` argument; the
	 * cancel listener handles back and outside taps.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Asks the manager to read the playlist file. Its answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.pelvelix.apv.Audio528600.PlaylistManager.action.LOAD", null, this,
				Audio528600_PlaylistManager.class);
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME", "Audio528600_playlist.json");
		// The manager receives the maximum age as given.
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pelvelix.apv.Audio528600.PlaylistManager.action.SAVE", null, this,
				Audio528600_PlaylistManager.class);
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME", "Audio528600_playlist.json");
		// Hand the current playlist to the manager so it does not have to load it
		Audio528600_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist is handed over through the manager's static setter before the service
		// starts, so the SAVE action finds it there.
		startService(intent);
	}

	/**
	 * Rebuilds the playlist through the manager from the four resource arrays, saving afterwards.
	 * The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner shows until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelvelix.apv.Audio528600.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio528600_PlaylistManager.class);
		// Only the playlist's name, source, modes and id are set here; the manager fills in the
		// tracks from the arrays passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio528600/playlist_969076_739462_528600";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();
		Audio528600_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528600_track_files);
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528600_track_titles);
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528600_track_descriptions);
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528600_track_types);
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME", "Audio528600_playlist.json");
		intent.putExtra("com.pelvelix.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is, as "listIndex", which
			// `refreshAdapter` scrolls back to.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Also stores the player state name and current index whenever a playlist
						// exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist, then restores the saved
	 * scroll row and serves any pending auto-play.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}

		// Create an adapter
		if (playlistView.getAdapter() == null) {
			// The activity is the click and context-menu listener for every row.
			playlistView.setAdapter(new PlaylistAdapter(
					this, // Context
					this, // ItemClickListener
					this, // ContextMenuListener
					playlist,
					R.layout.audio_list_row_audio528600)); // Layout
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by `savePlaybackState`, or row 0 if none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play fires only while the service is active, or paused on another playlist.
			// The request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track, hands the playlist to the service and sends the play command. Nothing is
	 * sent until the adapter has an item at that index and the service is bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the selected item from playlist
		AudioItem item = null;
		// The item is read through the adapter, so an index the adapter does not know plays
		// nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			// Forces the next `setTrackTitle` to look the view up again.
			titleView = null;
			// If the service is not bound yet, the play intent is also used to bind, and the
			// connection callback refreshes the controls.
			if (!serviceBound) {
				// Bind the service to the activity
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Refresh the UI with the new selection.
				refreshPlaybackControls();
			}
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Holds the shuffle and repeat modes; the scroll position lives in the separate file from
	 * `getPreferences`.
	 */
	private SharedPreferences getSharedPrefs() {
		return getSharedPreferences("com.pelvelix.apv.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * `valueOf` never returns null, so the fallbacks below run only when no preferences object is
	 * returned; a stored name that is not an enum constant throws.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences prefs = getSharedPrefs();
		if (prefs != null) {
			savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// If getSharedPrefs() returned null, get repeat mode from playlist or service
		if (savedRepeatMode == null) {
			// Falls back to the playlist, then the service, then OFF.
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				// Use default value
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedRepeatMode;
	}

	/**
	 * Same rules as `getSavedRepeatMode`, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = null;
		SharedPreferences prefs = getSharedPrefs();
		if (prefs != null) {
			savedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// If getSharedPrefs() returned null, get shuffle mode from playlist or service
		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			} else {
				// Use default value
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedShuffleMode;
	}

	/**
	 * Stores the request, then asks the user to open the write-settings screen for this package;
	 * the answer comes back in `onActivityResult`.
	 */
	private void requestWriteSettingsPermission(int permissionRequestId, int trackIndex) {
		pendingPermissionType = permissionRequestId;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pelvelix.apv"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							// Declining or dismissing the dialog drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * If the menu item exists the spinner expands now; otherwise the request is remembered until
	 * `onCreateOptionsMenu`.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears the pending spinner request, even before the menu exists.
	 */
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Second permission step. Without storage permission it either explains first or asks directly
	 * and returns; the result then arrives in `onRequestPermissionsResult` with this id as the
	 * request code.
	 */
	private void setAsTypeWithPermission(int permissionRequestId, int trackIndex) {
		pendingPermissionType = permissionRequestId;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation before requesting the permission
				String message = getString(R.string.file_save_permission_request);
				// The positive button requests the permission with the stored type as the request
				// code.
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission
										ActivityCompat.requestPermissions(Audio528600.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No explanation needed; the result arrives in onRequestPermissionsResult
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequestId);
			// Returns with the pending request kept, since the permission result still needs it.
			return;
		}
		// Permission has already been granted
		switch (permissionRequestId) {
			// With permission held, the request is applied at once and the pending values are
			// cleared.
			case PERMISSION_REQUEST_DEFAULT_RINGTONE:
				setAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_DEFAULT_NOTIFICATION_SOUND:
				setAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_DEFAULT_ALARM_SOUND:
				setAsType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Treats a missing telephony service as having a phone; only a reported phone type of NONE
	 * counts as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each item's id is the track position and its group id is the action, which
	 * `onContextItemSelected` decodes.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			int id = position;
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the item exists.
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				// Ringtone is offered only on devices with telephony.
				if (hasTelephony()) {
					menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Requires mounted external storage, a valid item, a non-live source and, for ringtones,
	 * telephony; each failure shows a toast. A passing item is sent to `SetRingtoneService`.
	 */
	private void setAsType(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Can't save a live stream as a ringtone
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Can't set a ringtone on a device without phone
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Start a service that will save the item
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The service gets the item, the playlist folder and the `RingtoneManager`
					// type.
					intent.putExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelvelix.apv.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isNewUrl(String url) {
		// False for a null URI or for the URI that failed last.
		return (url != null && !(url.equals(lastBadUrl)));
	}

	/**
	 * Callback from the metadata listeners. Fetch state is cleared at once, while the dialog work
	 * is posted to `handler` so it runs on its thread.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
		metadataLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio528600.this.removeDialog(DIALOG_PROGRESS);
					String description = "";
					// Identity with `TrackMetadata.empty()` marks "no metadata", which leaves the
					// listener statistics blank.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = trackItem.title;
						description = metadata.getDescription();
						if (description.length() > 0) {
							// A non-empty metadata description is added to the title after a blank
							// line.
							trackInfoTitle += newline + newline + description;
						}
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						StringBuilder shoutcastStringBuilder = new StringBuilder();
						shoutcastStringBuilder.append(Audio528600.this.getString(
								metadata.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline));
						shoutcastStringBuilder.append(newline);
						shoutcastStringBuilder.append(getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners));
						shoutcastStringBuilder.append(newline);
						shoutcastStringBuilder.append(getString(R.string.metadata_peak_listeners,
								metadata.peakListeners));
						shoutcastStringBuilder.append(newline);
						shoutcastStringBuilder.append(getString(R.string.metadata_max_listeners,
								metadata.maxListeners));
						shoutcastStringBuilder.append(newline);
						shoutcastStringBuilder.append(getString(R.string.metadata_bitrate,
								metadata.bitrate));
						trackInfoShoutcast = shoutcastStringBuilder.toString();
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Empty values hide the other fields
					trackInfoArtist = "";
					// Artist, album and year are always cleared here, which hides those sections.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					// Set before `showDialog`, so `onPrepareDialog` fills the fields.
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Clears the fetch state, so a later save does not record a pending fetch.
	 */
	void clearPendingFetch() {
		metadataLoader = null;
		pendingTrackItem = null;
	}

	/**
	 * Makes the next dialog show start at the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void showTrackInfoUiRunnable() {
	}

	/**
	 * Applies playlist manager results to the activity and to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced; comparing afterwards would test the
				// service against the new object.
				boolean serviceIsPlayingPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The loaded playlist is taken from the manager's static holder and gets the saved
				// modes, overriding any stored in the file.
				Playlist loadedPlaylist = Audio528600_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Make service use the new playlist
					updateServicePlaylist(playlist);
					// Redraws the list, then repaints the mode icons.
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Writes the loaded playlist back through the manager.
					savePlaylist();
					// A service that had no playlist or this playlist is switched to the new
					// object.
					if (serviceIsPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackControls();
					// Update blinking indicator if in pause mode
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file, so it is built from resources.
				expandPlaylist(); // No downloaded playlist; expand this one
			} else if ("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, but the result is not saved again here, because
				// `expandPlaylist` asked the manager to save after expanding.
				boolean serviceIsPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio528600_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (serviceIsPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				collapseRefreshAction();
			} else if ("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.pelvelix.apv.Audio528600.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.pelvelix.apv.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status string must be a `PlaylistStatus` name; only an expanding error
					// hides the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for ringtone-set and error broadcasts, but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	/**
	 * Updates controls from service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist.
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				// Update active track and play controls based on player state
				String value = intent.getStringExtra(EXTRA_STATE);
				// The state extra must be a `PlayerState` name.
				switch (AudioService.PlayerState.valueOf(value)) {
					// While preparing, the pause button shows and the time resets, so a second
					// play press is not offered.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						// Make sure play button is invisible until playing
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopping zeroes the bar and time and clears a real title, leaving the
					// placeholder as it is.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// A full refresh restarts the progress loop and title.
					case Playing:
						refreshPlaybackControls();
						updatePlayControls(true);
						stopBlinking();
						break;
					// Pausing shows play and starts blinking the current time.
					case Paused:
						updatePlayControls(false);
						// Start blinking
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Update icon
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Rows are redrawn after each state change.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) { // Update the seek bar time shown
				if (seekBar != null) {
					// Position defaults to 0 when the extra is missing.
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) { // Update the track title
				String trackInfo = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty text shows the placeholder; while stopped, a non-empty text is shown as
				// an empty title if a real title is on screen.
				if (trackInfo == null || trackInfo.length() == 0) {
					trackInfo = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackInfo = "";
				}
				setTrackTitle(trackInfo);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Nothing to do
			} else if (BROADCAST_ERROR.equals(action)) {
				// Error trying to play
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// Errors replace the title only when a message is present.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
