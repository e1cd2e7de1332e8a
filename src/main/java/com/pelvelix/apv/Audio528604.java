/*
 * An Android screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, which it drives with intents and watches through local broadcasts. onCreate either
 * builds the playlist straight from array resources or asks the playlist manager service to load a
 * saved copy, and the manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then replace the
 * playlist and pass it to the service through syncServicePlaylist. onStart binds the service and
 * registers three local receivers, and onStop unbinds, unregisters them and saves the playlist.
 * Controls and receivers check isPlayingPlaylist, so they follow the service only while it holds a
 * list equivalent to this screen's. Shuffle and repeat modes are kept in shared preferences and
 * copied onto both playlists. Context menu actions set ringtones after permission checks, share a
 * track, fetch track info, and start, cancel or delete cache downloads.
 */
package com.pelvelix.apv;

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

import com.pelvelix.apv.AudioService.PlayerState;
import com.pelvelix.apv.CacheItem.CacheItemState;
import com.pelvelix.apv.Playlist.AddReason;
import com.pelvelix.apv.Playlist.PlaylistBuilder;
import com.pelvelix.apv.Playlist.PlaylistSource;
import com.pelvelix.apv.Playlist.RepeatMode;
import com.pelvelix.apv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the row click and context menu
 * listener for PlaylistAdapter, and both paths end in playTrack or in intents sent to the audio
 * service.
 */
public class Audio528604 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * The item whose track info is being fetched. Context group 6 sets it before showDialog(3),
	 * onPrepareDialog reads it to start the fetch, and showTrackInfo, clearPendingFetch, the
	 * cancel listener and onDestroy set it back to null. It is saved as a parcelable, so a fetch
	 * under way when the screen is recreated is started again.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set to null as soon as a result arrives.
	 */
	MetadataTask metadataTask;
	/**
	 * True while the track info dialog (id 2) is open. The dialog's OK and cancel handlers clear
	 * it. It is saved in the bundle, and in onCreate a true value changes the age limit passed to
	 * loadPlaylist from one day to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * URL that isNewUrl compares against: a live item with this URL skips the HTML fetch and shows
	 * empty metadata. Being volatile, a write made on any thread is visible to the UI thread that
	 * reads it. The value is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastRejectedUrl;

	private View trackInfoView;

	private AudioCacheManager cacheBinding;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * The six trackInfo strings fill the rows of dialog 2. A null or empty value hides that row's
	 * heading, divider and text, except the title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll of the track info description. It is captured from the live dialog in
	 * onSaveInstanceState and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The last text passed to setTrackTitle. It is kept even when no title view exists yet, so it
	 * survives recreation through the bundle. Several places compare it with the no_track string
	 * to decide whether to blank or replace the title.
	 */
	private String statusText;

	private AudioCacheService cacheService;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * This screen's playlist. onServiceConnected may swap it for the service's own equivalent
	 * list, and the playlist manager broadcasts replace it with the list that was loaded or
	 * expanded.
	 */
	private Playlist playlist;

	/**
	 * Looked up again in each updatePlayerControls call and set to null in onStop, so code that
	 * runs while the screen is stopped finds it null.
	 */
	private SeekBar seekBar;

	/**
	 * The current-time text view. It is found lazily by setCurrentTime and is also the view the
	 * blinker hides and shows while playback is paused.
	 */
	private TextView blinkView;
	private TextView trackTitleView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean cacheBound;
	/**
	 * 1 means ringtone, 2 notification sound, 3 alarm sound, and -1 means nothing is pending. The
	 * same value is used as the runtime permission request code, which is why
	 * onRequestPermissionsResult switches on 1 to 3.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Row index of the track waiting for a permission result. It is cleared together with
	 * pendingPermissionType on every path that finishes or abandons the request.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * serviceBound is set when the connection arrives. serviceBinding is set before bindService,
	 * so a second onStart before the callback doesn't bind twice. onStop unbinds if either is set
	 * and clears both.
	 */
	private boolean serviceBound = false;

	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	private boolean serviceBinding = false;

	/**
	 * Whether the refresh item stays in the options menu. It is set only for a playlist that can
	 * be expanded, and it is saved across recreation.
	 */
	private boolean needsRefresh;
	private static boolean enabledFlag = true;

	/**
	 * The refresh menu item, or null before the menu exists or when refresh is removed.
	 * refreshPending records an animation requested while it was null, and onCreateOptionsMenu
	 * replays that request once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;

	private CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so quick toggles replace the shown text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyThemeColors, which onCreate calls and
	 * onToolbarSwatchReady calls again; the icon updaters tint with them.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * String resource id for the fallback share label. It is -1 until onCreate fills it from
	 * ColorUtils.
	 */
	int defaultNameRes = -1;

	/**
	 * True when the track resources describe a list that the playlist manager loads or expands
	 * instead of one built locally. It decides whether onStop saves, onRestart reloads, and
	 * refresh is offered.
	 */
	private boolean playlistExpandable;

	/**
	 * These flags choose which context menu items onCreateContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean shareOnToolbar = true;

	private boolean blinkState = false;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * A no-argument Handler is bound to the looper of the thread that constructs the activity.
	 * Track info results are posted through it so their dialog work runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Autoplay requests are consumed by whichever runs first with both a playlist and a service:
	 * onServiceConnected or refreshPlaylistView. autoPlayTrack comes from the "AutoPlayTrack"
	 * intent extra and wins over autoPlayPending, which plays track 0. Both are reset once used.
	 */
	private boolean autoPlayPending;

	private int autoPlayTrack = -1;

	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Local broadcast manager, fetched first in onCreate because onStart and onStop use it to
	 * register and unregister the receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Polls the service position once a second. It reschedules itself through seekBar.postDelayed
	 * only while isPlaying() is true, so the polling stops by itself on pause or stop. A position
	 * of -1 means none: progress is set to -1 and the time reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Bridges the bound AudioService to this screen. The connection callback reconciles the two
	 * playlists, runs any pending autoplay and refreshes the mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference whose get() result may be null, so each use below
			// checks audioService before touching it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so controls that depend on
			// isPlayingPlaylist may only show the right state after a later update or broadcast.
			updatePlayerControls();
			if (audioService != null && isPlayingPlaylist()) {
				PlayerState state = audioService.getPlayerState();
				if (state == PlayerState.Paused) {
					if (blinker != null) blinker.start();
				}
			}

			// Reconciles the lists. An empty service list receives ours without starting playback.
			// An equivalent list replaces ours so both sides and the adapter share one object. A
			// different list is left alone, and isPlayingPlaylist then stays false so the controls
			// remain idle.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
				} else if (playlist.isSameAs(serviceList)) {
					// The service already holds an equivalent playlist, so use it
					playlist = serviceList;
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				// A specific track index from the launch intent wins over a plain autoplay flag,
				// which starts track 0. Both are cleared so a reconnection doesn't play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons come from the stored preferences, not from the service, because the
			// getters read preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference, and the null checks
			// elsewhere do not catch a disconnected service.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache service at the shared file name and merges this screen's older
			// per-screen cache file into it. mergeAndDelete names the old file to fold in and
			// remove.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio528604_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio528604_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns a fixed event name. Its callers do not use the returned value.
	 */
	private static String getAnalyticsEventName() {
		return "audio_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static ParentChecker with the "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to an adapter slot, are ignored.
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu. The group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected reads back. For example, a long press on row 3 with
	 * every flag on and telephony present adds (6,3), (1,3), (2,3), (3,3) and (4,3). The track
	 * info item appears only when the row has an item, and the ringtone item only when the device
	 * has a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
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
	}

	private boolean isNewUrl(String url) {
		// A null URL returns false, so a live item without a URL goes straight to empty metadata
		// instead of a fetch.
		return url != null && !url.equals(lastRejectedUrl);
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();

		// Play hands this screen's playlist to the service and starts it at the playlist's current
		// index, or index 0 when there is no playlist. Player type 0 matches the type used in
		// onStart and in context group 11.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.currentIndex() : 0;
				playIntent.putExtra("com.pelvelix.apv.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.pelvelix.apv.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, the service is asked to step. Otherwise only this
			// list's cursor moves and the rows are redrawn, without starting playback. With no
			// list at all, a toast is shown.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(AddReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes. Any mode other than SEQUENTIAL counts as on,
			// so the next tap turns it off.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows
			// its own toast.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built, and -1 goes straight to the
		// superclass. A case that breaks out still returns true at the end, so only unknown groups
		// and id -1 reach the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// On API 23 and later, writing a system sound first needs the write-settings
					// grant, so that request runs first. setRingtoneWithPermission then handles
					// the storage permission as a second stage.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns empty only for an item with neither
							// title nor URL. The share then falls back to listening_to wrapped
							// around the label from defaultNameRes.
							if (shareText.length() == 0) {
								String label = ColorUtils.getColorName(this, defaultNameRes);
								shareText = getString(R.string.listening_to, label);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Storing the item and then calling showDialog(3) makes onPrepareDialog
						// start the matching fetch task for it.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Group 12 queues a download without playing it. Live and non-cacheable items are
			// skipped and fall to the final return true. With no cache service reference, the same
			// request goes out as a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.url);
						} else {
							Intent downloadIntent = new Intent("com.pelvelix.apv.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.pelvelix.apv.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Group 13 cancels a download. It needs a cache service reference, because no
				// intent fallback exists here.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent deleteIntent = new Intent("com.pelvelix.apv.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			// Groups 14 and 15 both just play the row.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Group 11 downloads and then plays. It wraps a PLAY intent for this row in a
			// PendingIntent for the cache service to fire when the download completes. A second
			// PendingIntent that reloads the saved playlist file travels inside it. Each gets its
			// own IdGenerator request code, so neither replaces an earlier pending intent with the
			// same action.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist currentList = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.pelvelix.apv.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.pelvelix.apv.extra.TRACK_INDEX", position);
						intent.putExtra("com.pelvelix.apv.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							intent.putExtra("com.pelvelix.apv.extra.PLAYLIST_ID", currentList.id);
						}
						intent.putExtra("com.pelvelix.apv.extra.PLAYLIST_MANAGER_PREFIX",
								Audio528604_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.pelvelix.apv.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio528604_PlaylistManager.createLoadIntent(this,
								"Audio528604_playlist.json");
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
								IdGenerator.next(), playlistLoadIntent, 0);
						intent.putExtra("com.pelvelix.apv.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.pelvelix.apv.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pelvelix.apv.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.pelvelix.apv.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pelvelix.apv.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 16:
				// Groups 16 and 17 pause or stop, but only when the row is the current track of
				// the list the service is playing. For other rows nothing is sent and the method
				// still returns true.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
			case 18:
				// Group 18 restarts. On the playing row it seeks the service to 0 and resets the
				// stored cache progress. On any other row it only resets the stored progress when
				// a cache service reference exists. The rows are redrawn so progress markers
				// update.
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getItemUrl(position), 0);
						}
						restarted = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getItemUrl(position), 0);
						restarted = true;
					}
					if (restarted) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up controls and the list, restores saved UI state, then either builds the playlist
	 * locally or asks the playlist manager to load it. Binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio528604_activity_title);
		// The control bar is inflated from a stub. Setting NO_ID keeps the inflated layout's own
		// id, so later lookups of music_controls and the button ids still find their views.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View inflatedStub=viewStub.inflate();

			if (inflatedStub == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when adapter contents change, since row
		// changes don't resize the list itself.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultNameRes == -1) {
			defaultNameRes = ColorUtils.getDefaultNameRes(this);
		}
		boolean trackInfoPending = false;
		// Restores state. Track info counts as pending either when its dialog was open or when a
		// fetch item was saved, and that switches the load below to the 0 age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastRejectedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// When the manager is not already loading, a list that can be expanded is loaded from its
		// saved file, and its result arrives later as a LOADED or NOT_LOADED broadcast. The age
		// limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, unless track info is showing or
		// pending, when 0 is passed.
		if (!Audio528604_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.matchesResources(this,
					R.array.Audio528604_track_types, R.array.Audio528604_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Load the saved playlist; no age limit while track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {
				// Build the playlist directly from the array resources
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// This name must match the one in expandPlaylist so that both paths describe the
				// same playlist.
				builder.name = "Audio528604/playlist_969076_739462_528604";
				// Builds the list from four parallel arrays: files, titles, descriptions and
				// types. The shuffle and repeat modes come from preferences, so a fresh list
				// starts in the user's last modes.
				builder = builder.withResources(this, 
					R.array.Audio528604_track_files,
					R.array.Audio528604_track_titles,
					R.array.Audio528604_track_descriptions,
					R.array.Audio528604_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Playlist manager is already loading; only determine whether the playlist is expandable
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.matchesResources(this,
						R.array.Audio528604_track_types, R.array.Audio528604_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio528604_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate fetch progress. Cancelling the
	 * progress dialog cancels the task and removes dialog 3, so the next showDialog(3) creates it
	 * again and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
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
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is either forced onto the toolbar with a share icon or removed from the menu
		// entirely.
		if (shareOnToolbar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh is kept only when needsRefresh is set. An animation requested before the menu
		// existed is replayed now that the item can be found.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the system write-settings screen. The result code is
		// ignored and the grant is checked again. When granted, the saved request moves on to the
		// storage permission stage, and when refused it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Second stage of setting a sound. Without storage permission it either shows a rationale
	 * dialog or asks directly, using the type as the request code so onRequestPermissionsResult
	 * resumes it. With permission granted it maps 1, 2 and 3 to the RingtoneManager constants, and
	 * any other type only clears the pending state.
	 */
	private void setRingtoneWithPermission(final int type, int trackIndex) {
		// Remember the request so it can be completed once permission is granted
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(
								Audio528604.this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								pendingPermissionType);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, positiveListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			return;
		}
		// Reached only with storage permission already granted. The pending request is cleared
		// afterwards, because it has been carried out.
		switch (type) {
		case 1:
			setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * SEQUENTIAL is drawn with inactiveColor and SHUFFLE with normalColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = normalColor;
			switch (shuffleMode) {
			// SHUFFLE keeps whatever drawable the button already has and only changes its tint.
			// Enum values other than the two named ones get the plain icon in the inactive tint
			// and return early.
			case SHUFFLE:
				color = normalColor;
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the mode on this screen's list and on the service's list, reshuffling as needed, then
	 * updates the icon, persists the mode and optionally shows a toast. This screen's list is
	 * reshuffled every time SHUFFLE is set, even if it was already on.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				refreshPlaylistView();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service list gets the new mode in every case. It is shuffled here only when it
		// doesn't match this screen's list or there is none, and a matching list is left to the
		// shuffle done just above.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean reset = false;
			if (playlist != null) {
				if (!servicePlaylist.matches(playlist)) {
					reset = true;
				}
			} else {
				reset = true;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE && reset) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Persisted by enum name. getShuffleMode later reads it back with valueOf, so
				// renaming a constant would break stored values.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = normalColor;
			// OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon.
			// OFF is tinted with the inactive color, and the other two end with the normal color
			// from the final setColorFilter.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = normalColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, which has its own setter, and to this screen's list, then
	 * refreshes the icon, persists the mode by name and optionally shows a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any fetch so its result doesn't post a dialog into a destroyed screen. The
		// service reference is dropped without unbinding here, because onStop already unbinds.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle items leave handled false, so the superclass also receives the selection
		// after the mode is set.
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		// Repeat items act only when a playlist exists. Without one they are passed to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		// Share text prefers the service's current track. Its title, unless it is the no_track
		// text, is wrapped in listening_to, and the item's URL is appended after a space when
		// showsUrl allows. Without a track it falls back to this list's current item, and finally
		// to the label from defaultNameRes. Example: title "Song" with a URL to show gives
		// listening_to("Song") + " " + URL.
		case R.id.share: {
			String message = "";
			if (audioService != null &&audioService.hasTrack()) {
				String currentlyPlayingTrackTitle = audioService.getTrackTitle();
				if (currentlyPlayingTrackTitle != null && currentlyPlayingTrackTitle.length() > 0) {
					if (!currentlyPlayingTrackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, currentlyPlayingTrackTitle);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.showsUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.url;
					}
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				message = buildNowPlayingText(playlist.currentItem());
			}
			if (message.length() == 0) {
				String label = ColorUtils.getColorName(this, defaultNameRes);
				message = getString(R.string.listening_to, label);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// Refresh saves the list position first, then asks the manager to rebuild the list from
		// resources.
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position and player state are written whenever the screen loses focus, so
		// refreshPlaylistView can scroll back to it later.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Id 2 fills the track info dialog from the trackInfo fields. Id 3 starts the metadata fetch
	 * each time the progress dialog is prepared. Every path of id 3 removes dialog 3 and then shows
	 * dialog 2, or a toast when no item is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View heading;
		View line;
		ScrollView scrollView;
		switch (id) {
		case 2:
			// Every optional row below follows one rule: with text, its heading, divider and text
			// become visible, and with null or empty text all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll position is applied in a posted runnable, because scrollTo
						// before the new text is laid out would be clamped to the old content
						// height.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView finalScrollView = scrollView;
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									finalScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Chooses a fetch by item kind. Live streams fetch a status page unless their URL is
			// the last rejected one. Assets read tags from an opened file descriptor. Anything
			// else is fetched by URL. Each branch stores its task in metadataTask so cancellation
			// can reach it.
			final AudioItem currentItem = pendingItem;
			if (currentItem != null) {
				if (currentItem.source.isLive()) {
					// Live streams: fetch the station's status page
					if (isNewUrl(currentItem.url)) {
						AudioSourceListenerC htmlCallback = new AudioSourceListenerC(this, currentItem);
						HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
						metadataTask = htmlTask;
						htmlTask.execute(new String[] { currentItem.url });
						return;
					}
					// A live URL equal to the last rejected one shows the dialog at once with
					// empty metadata instead of fetching again.
					showTrackInfo(currentItem, TrackMetadata.empty());
					return;
				}
				TrackInfoCallbackC callback = new TrackInfoCallbackC(this, currentItem);
				if (currentItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					metadataTask = assetTask;
					try {
						String trackName = currentItem.url;
						String folder = playlist != null ? playlist.folder : null;
						// Asset names are relative to the playlist's folder. For example, folder
						// "music" and url "a.mp3" open "music/a.mp3", while an empty or null
						// folder opens "a.mp3".
						if (folder != null && !"".equals(folder)) {
							// Asset path relative to the playlist folder
							trackName = folder + "/" + trackName;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackName) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new TrackInfoFallbackC(this, currentItem));
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
				metadataTask = remoteTask;
				remoteTask.execute(new String[] { currentItem.url });
				return;
			}
			if (handler != null) {
				// No pending item can be found
				handler.post(new TrackInfoErrorToastC(this));
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				menuItem = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}
				menuItem = submenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is the pending type, 1 to 3, set by setRingtoneWithPermission. A
		// refusal or an empty result array does nothing, and the pending request is cleared on
		// every path.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to the screen refreshes an expandable list according to the manager's status.
	 * EXPANDED rebuilds it from resources, and SAVED reloads the file with the one-day limit. Any
	 * other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshIfNeeded();
			PlaylistStatus playlistStatus = Audio528604_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// The same limit used in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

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
		// The marker is set just before a configuration change recreates the screen, and onPause
		// clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastRejectedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog only while it is showing. Otherwise the last
		// stored value is not written to the bundle, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio service unless bound or binding, registers the three
	 * local receivers when absent, then syncs the controls. Broadcasts sent while the screen was
	 * stopped are missed, so this final update catches up.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action is carried on the bind intent. BIND_AUTO_CREATE creates the service
			// if needed for the binding.
			Intent intent = new Intent("com.pelvelix.apv.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvelix.apv.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null. onStop unregisters it and sets the
		// field back to null, so each is registered once per start.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelvelix.apv.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelvelix.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelvelix.apv.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelvelix.apv.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelvelix.apv.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelvelix.apv.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelvelix.apv.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlayerControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels cache syncing,
	 * unbinds, and unregisters the receivers. The cached seek bar and title view are cleared, so
	 * the next start looks them up again from the layout.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio528604_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A primary color of -1 means no toolbar color was found, so the control bar keeps its
		// background. The accent color is passed on either way, with -1 again meaning the theme
		// color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager service to rebuild the list from the four resource arrays and save it to
	 * the playlist file. The empty builder list set as the manager's current playlist carries the
	 * name, source, modes and id the result should keep. The spinner runs until the EXPANDED
	 * broadcast or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.pelvelix.apv.Audio528604.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio528604_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Audio528604/playlist_969076_739462_528604";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio528604_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio528604_track_files);
		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio528604_track_titles);
		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio528604_track_descriptions);
		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio528604_track_types);
		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME",
				"Audio528604_playlist.json");
		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the position saved by savePlaybackState, which is 0 when none is stored. Pending autoplay
	 * starts only when the service is active, or paused on a different list. A service paused on
	 * this same list is not restarted, though the autoplay request is still cleared.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio528604));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the manager to read the playlist file. maxAgeMillis travels as an extra, and how a
	 * saved file's age is judged is up to the manager.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistManagerIntent = new Intent("com.pelvelix.apv.Audio528604.PlaylistManager.action.LOAD",
				null, this, Audio528604_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME",
			"Audio528604_playlist.json");
		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistManagerIntent);
	}

	private boolean canWriteSettings() {
		// Before API 23 no write-settings grant exists, so this reports true.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * First stage of setting a sound. It saves the request, then on OK opens the system
	 * write-settings page for this package with request code 50, which onActivityResult handles.
	 * Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex) {
		// Remember the request so it can be completed once the write settings permission is granted
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.pelvelix.apv"));
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, positiveListener, cancelListener);
	}

	/**
	 * The same listener is attached to both buttons, and it tells them apart by the which
	 * argument. Dismissing the dialog calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then reused, so a new message replaces
			// the one being shown instead of queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * setCurrentTime and setTotalTime look up their view lazily and do nothing when the layout
	 * lacks it.
	 */
	private void setCurrentTime(String time) {
		if (blinkView == null) {
			blinkView = (TextView)findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so the text is remembered even when the
		// title view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. It runs only when
	 * the layout has a seek bar. The bar is enabled only while the service plays this screen's
	 * list, and otherwise every control resets to the idle state and blinking stops.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// text is stored, or the text is no_track. playTrack clears the cached view to
					// force this, while a text set by the NOW_PLAYING broadcast is otherwise kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentPosition = audioService.getPosition();
					String timeText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeText = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTime(timeText);
					// Starts the once-a-second polling only while playing. progressUpdater stops
					// rescheduling itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it plays this list, but the time label
				// always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { /* no action */ }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { /* no action */ }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing this screen's list. Exactly one of the two buttons is
		// visible at a time, as the two branches set opposite visibilities.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves this list's cursor, then, when both the adapter item and the service exist, gives the
	 * list to the service and sends PLAY for the index. Without a service nothing plays, and
	 * without an adapter item nothing happens beyond the cursor move.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.pelvelix.apv.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing the cached title view makes the next updatePlayerControls take the new
			// track's title from the service.
			trackTitleView = null;

			// When not bound yet, the play intent itself is used to bind, and the connection
			// callback updates the controls once the service arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// A named preference file holds the playback modes. List position uses getPreferences,
		// which is specific to this activity.
		return getSharedPreferences("com.pelvelix.apv.AudioActivity", MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getAppPreferences();
		String name = null;
		if (settings != null) {
			// The stored name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for
			// a name that is not a constant and never returns null, so the fallback chain below is
			// reached only when the preferences object is null.
			name = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getAppPreferences();
		String name = null;
		if (settings != null) {
			// Same lookup as getShuffleMode, with OFF as the stored default and a fallback chain
			// reached only without preferences.
			name = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Expands the refresh action view as a spinner. With no menu item yet, it records
	 * refreshPending so onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation() {
		refreshPending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot, the same
	 * slot expandPlaylist and the receivers use, before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		// Hand the current playlist to the playlist manager to be saved
		Intent playlistManagerIntent = new Intent("com.pelvelix.apv.Audio528604.PlaylistManager.action.SAVE",
				null, this, Audio528604_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.pelvelix.apv.PlaylistManager.extra.FILENAME",
			"Audio528604_playlist.json");
		Audio528604_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, with NO_POSITION stored as 0, together with the
			// list's player state name and current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Artist
	 * and year alone give "Song (B, 1999)". When showsUrl is true, " " plus the URL is appended.
	 * Without a title only the URL is used, and with neither the text is empty. A non-empty result
	 * is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				description = title;
				if (item.showsUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.url;
				}
			} else {
				// Without a title, the URL alone is used and the album, artist and year are
				// ignored.
				String url = item.url;
				if (url != null && url.length() > 0) {
						description = item.url;
				}
			}
		}
		if (description.length() > 0) description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread removes the progress dialog and
	 * fills the dialog fields. Real metadata is compared with TrackMetadata.empty() by identity.
	 * It adds its description below the title, separated by a blank line, and fills the status row
	 * with online state, listener counts and bitrate. Album, artist and year are always blanked,
	 * so those rows hide, and the scroll starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lb = System.getProperty("line.separator");
						if (metadata.getDescription().length() > 0) {
							trackInfoTitle = item.title + lb + lb
								+ metadata.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero online value counts as online. Each status entry is a separate
						// line joined with the platform line separator.
						trackInfoShoutcast = getString(metadata.online != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + lb
							+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + lb
							+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + lb
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lb
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Ends the finished fetch, as the first lines of showTrackInfo do.
	 */
	void clearPendingFetch() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * A new track info dialog starts scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track info helpers before dialog 2 opens; this screen has nothing to do there.
	 */
	void showTrackInfoUiRunnable() {
	}

	// Hands the restored playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist restoredPlaylist) {
		// When the service's list doesn't match this screen's old list, it is replaced only if it
		// is the same list as the restored one. Any other list is left untouched. Before replacing
		// it, the restored list's cursor is moved to the track the service is playing.
		if (audioService != null && restoredPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureLoaded();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(restoredPlaylist)) {
						return;
					}
					// The old index is kept if it still points at the playing item. Otherwise the
					// playing item is searched for in the restored list, first as an item and then
					// by URL. Example: old index 4 no longer holds the playing track, which sits
					// at 7 in the restored list, so the cursor becomes 7. When nothing is found,
					// the cursor is left as it was.
					int previousIndex = oldPlaylist.currentIndex();
					if (previousIndex == -1
							|| !AudioItem.areSameTrack(oldPlaylist.getItem(previousIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							previousIndex = restoredPlaylist.indexOf(item);
							if (previousIndex == -1) {
								previousIndex = restoredPlaylist.indexOfUrl(item.url);
							}
						} else {
							previousIndex = -1;
						}
					}
					if (restoredPlaylist.isValidIndex(previousIndex)) {
						restoredPlaylist.setCurrentIndex(previousIndex);
					}
				}
				// The restored list takes the service's player state, so its rows show playing or
				// paused correctly.
				restoredPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(restoredPlaylist);
			audioService.trackIndex = 0;
		}
	}

	private boolean isPlayingPlaylist() {
		// The gate for almost every control and broadcast: the service exists and its list counts
		// as the same as this screen's under isSameAs.
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		// Only a reported PHONE_TYPE_NONE counts as having no phone. A null manager is treated as
		// having one.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Background pass that brings cache item states in line with files on disk and with the
	 * service's playback. It returns whether anything changed, and onPostExecute then redraws the
	 * rows. It reads the activity's fields through the activity reference, and it checks for
	 * cancellation before each item.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio528604 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isCacheEnabled = CachePreferences.isEnabled();
				boolean cacheQueuedDownloads = CachePreferences.downloadQueued();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, size = activity.playlist.size(); i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isSameTrack = item.isSameTrack(currentItem);
							// Only items the cache service already knows are checked. A pinned
							// item whose file is gone loses its downloaded mark. A DOWNLOADED item
							// is confirmed when its file exists, and reset to NONE when it
							// doesn't.
							if (activity.cacheService.isLoaded(url)) {
								// If file is cached, check if we need to update status, pinned, playing, etc.
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean fileExists = cachedFileExists(cacheItem, isCacheEnabled);
									if (!fileExists) {
										activity.cacheService.setDownloaded(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItemState.DOWNLOADED) {
									boolean fileExists = cachedFileExists(cacheItem, isCacheEnabled);
									if (fileExists) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.updateStatus(url, CacheItemState.NONE);
									}
									updated = true;
								}
								CacheItemState state = cacheItem.state;
								// When queued downloads are started, a queued item is downloaded again, but
								// only if it is a non-live stream.
								if (cacheQueuedDownloads && state == CacheItemState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.downloadFile(item.url);
									}
								} else if (state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) {
									if (!isSamePlaylist || !isSameTrack) {
										// This item is no longer the one being played
										activity.cacheService.updateStatus(url, CacheItemState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player. When the player is in none of those states, the
							// item is skipped without marking a change.
							if (isSamePlaylist && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.updateStatus(url, CacheItemState.STREAMING);
									} else {
										activity.cacheService.updateStatus(url, CacheItemState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.updateStatus(url, CacheItemState.PAUSED);
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				} else {
					// No audio service: only check that downloaded files still exist
					for (int i = 0, size = activity.playlist.size(); i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isLoaded(url)) {
								// If file is cached, check if we need to update status.
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Without a service, only file existence is checked. Pinned items
								// whose file still exists and items in other states are skipped,
								// so updated is set only for an actual status write.
								if (cacheItem.pinned) {
									boolean fileExists = cachedFileExists(cacheItem, isCacheEnabled);
									if (!fileExists) {
										activity.cacheService.setDownloaded(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItemState.DOWNLOADED) {
									boolean fileExists = cachedFileExists(cacheItem, isCacheEnabled);
									if (fileExists) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.updateStatus(url, CacheItemState.NONE);
									}
								} else {
									continue;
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
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// Redraws only when the pass was not cancelled and changed something.
			if (!isCancelled() && updated && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		private boolean cachedFileExists(CacheItem cacheItem, boolean isCacheEnabled) {
			// A disabled cache, an empty path or a missing file all count as absent. With the
			// cache disabled, pinned items therefore lose their downloaded mark.
			return isCacheEnabled && activity.cacheService != null
					&& cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(
						activity.cacheService.getFilePath(cacheItem.filePath)).exists();
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, and the
	 * item is not live. On a device without telephony only the ringtone type is refused, while
	 * notification and alarm sounds go ahead. Each failed check shows its own toast.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex)
					? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							} else {
								setRingtone(item, ringtoneType);
							}
						} else {
							setRingtone(item, ringtoneType);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setRingtone(AudioItem item, int ringtoneType) {
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_ITEM", item);
		// The playlist folder is sent along with the item so the service can resolve asset paths
		// the same way onPrepareDialog does.
		setRingtoneIntent.putExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.pelvelix.apv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(setRingtoneIntent);
	}

	/**
	 * Maps a RingtoneManager type to its label. Any type other than alarm, notification or
	 * ringtone throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId = R.string.ringtone;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isSamePlaylist is decided before the list is replaced. A service with no list, or
			// with a list equal to the old one, counts as same and is then handed the new object.
			// After the swap the list is saved again, and the controls and paused blinking are
			// refreshed.
			if ("com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Before we reset playlist, find out if we are playing the current loaded list or not
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist restoredPlaylist = Audio528604_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingPlaylist()) {
						PlayerState state = audioService.getPlayerState();
						if (state == PlayerState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			} else if ("com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so it is rebuilt from resources, which also saves it.
				expandPlaylist();
			} else if ("com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as with loading the playlist
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist restoredPlaylist = Audio528604_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.pelvelix.apv.Audio528604.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is read with valueOf, so it must name a PlaylistStatus
				// constant. Only an expanding error stops the spinner, and load and save errors
				// are ignored.
				String statusName = intent.getStringExtra("com.pelvelix.apv.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing is done for either result
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's list, so
			// another screen's playback can't change these controls.
			if (!isPlayingPlaylist()) return;
			if ("com.pelvelix.apv.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pelvelix.apv.extra.STATE");

				// Enum.valueOf throws when the STATE extra is missing or not a PlayerState name.
				// Each state sets the buttons and blinking, and every state ends with a row
				// redraw.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Stopped resets the seek bar and the time. The title is blanked unless it already
				// reads no_track, which keeps the idle text in place.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.pelvelix.apv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pelvelix.apv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.pelvelix.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.pelvelix.apv.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and the current title
				// is not no_track, the text is blanked, matching the Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == PlayerState.Stopped) {
					// Blank the text when stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pelvelix.apv.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelvelix.apv.extra.ERROR_MESSAGE");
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

	/**
	 * Each run flips the current-time view between visible and invisible, which makes it blink
	 * while playback is paused. It does nothing until blinkView has been looked up.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (blinkView != null) {
				blinkView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private int displayRotation = -1;

	/**
	 * Stopping also forces the time view back to visible, so it can't stay hidden on the off half
	 * of a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && blinkView != null) {
			blinker.stop();
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A value of -1 means the colors are taken from the toolbar theme. Play, pause, prev, next and
	 * the texts use normalColor, while the shuffle and repeat indicators use inactiveColor.
	 */
	private void applyThemeColors(int controlColor) {
		if (controlColor == -1) {
			int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				this.normalColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, themeAttrId));
			}
		} else {
			this.normalColor = controlColor;
		}
		// The inactive tint is derived from the normal color in the toolbar's themed context.
		// Without a toolbar theme attribute both tints are equal, so the shuffle and repeat
		// indicators look the same as the other controls.
		inactiveColor = normalColor;
		int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0) {
			inactiveColor = ThemeUtils.adjustColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId), normalColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

}
