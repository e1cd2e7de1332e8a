/*
 * Drives AudioService under Robolectric the way the screens do: it builds and binds the service
 * with a start intent, hands over a three-track playlist, then sends play, pause, previous and
 * next as start commands and advances the main looper so the shadow media player runs. Every local
 * state or error broadcast is collected in arrival order, so tests check both the service's
 * getters and the sequence of states it announced. Each shadow track lasts 1000 ms, so idling 1000
 * ms ends one track.
 */
package com.pelvelix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The third track's URL; the shadow player takes its media info from the provider set in
	 * setUp, not from this address.
	 */
	private static final String REMOTE = "http://127.0.0.1:9/track.mp3";

	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// Every source gets a 1000 ms duration and no preparation delay, so a track prepares at
		// once and ends after playFor(1000).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// An IntentFilter matches only if it holds all of an intent's categories, so this lets
		// broadcasts carrying the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Bound as the screens bind it in onStart.
		Intent start = new Intent(AudioService.ACTION_START).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
	}

	/** The screens' three assets-and-remote playlist, handed over as a row tap does. */
	private Playlist handPlaylist() {
		Playlist playlist = new Playlist.PlaylistExpander(Audio528593.class.getName(), "Audio528593/test").expand(
				new String[] {"welcome.ogg", "chime.ogg", REMOTE}, new String[] {"Welcome", "Chime", "Remote"},
				new String[] {"", "", ""}, new String[] {"asset", "asset", "remote"}).build();
		service.setPlaylist(playlist);
		// Set directly so every test starts on the first track, with play-on-load off so playback
		// starts only from a sent command.
		service.trackIndex = 0;
		service.setPlayOnLoad(false);
		return playlist;
	}

	private void send(String action, int trackIndex) {
		// Pause, previous and next send -1, as they act on the current track.
		controller.withIntent(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex)
				.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0)).startCommand(0, 1);
		// Runs what the command posted to the main looper, such as preparation and the state
		// broadcasts, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playFor(int millis) {
		// Advances the looper clock that the shadow player also runs on, so playFor(400) leaves
		// the position at 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
		}
		return states;
	}

	@Test
	public void playsTheTappedTrackAndBroadcastsItsState() throws Exception {
		handPlaylist();
		send(service.getPlayAction(), 1);

		assertEquals("Chime", service.getTrackTitle());
		assertTrue(service.isPlaying());
		assertEquals(1000, service.getDuration());
		// Exactly these two states in this order; any further broadcast would change the string.
		assertEquals("[Preparing, Playing]", states().toString());
		// A tap on the notification opens the screen that plays.
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Audio528593.class.getName(), screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void buttonsPauseResumeAndStepThroughThePlaylist() {
		Playlist playlist = handPlaylist();
		send(service.getPlayAction(), 0);
		playFor(400);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertFalse(service.isActive());

		// The play button sends the current index: the paused track goes on where it was.
		send(service.getPlayAction(), playlist.currentIndex());
		assertEquals("Welcome", service.getTrackTitle());
		assertEquals(400, service.getPosition());

		send(service.getPrevAction(), -1);
		assertEquals("Remote", service.getTrackTitle());
		send(service.getNextAction(), -1);
		assertEquals("Welcome", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsRepeatModeAndShuffledOrder() {
		Playlist playlist = handPlaylist();
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Index 2 is the last track; with ALL_TRACKS its end after 1000 ms wraps to track 0.
		send(service.getPlayAction(), 2);
		playFor(1000);
		assertEquals("Welcome", service.getTrackTitle());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playFor(1000);
		assertEquals("Welcome", service.getTrackTitle());
		assertTrue(service.isPlaying());

		// Shuffled as the screens shuffle the service's playlist; OFF plays on in that order and
		// stops after the last track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// getItem(i) then gives the shuffled order the service is expected to follow.
		playlist.shuffle();
		send(service.getPlayAction(), 0);
		// Each pass checks the playing title, then lets that track end; after the third end OFF
		// has no next track.
		for (int i = 0; i < 3; i++) {
			assertEquals(playlist.getItem(i).title, service.getTrackTitle());
			playFor(1000);
		}
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertFalse(service.hasTrack());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void remoteTrackThatFailsBroadcastsError() {
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error fires 1 ms into playback, inside the 10 ms idled below.
		failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
		handPlaylist();
		send(service.getPlayAction(), 2);
		playFor(10);

		// The error is expected as the last broadcast, after the states announced while preparing.
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
		assertEquals("Unable to play Remote", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertNull(service.getCurrentItem());
	}
}
