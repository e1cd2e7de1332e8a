/*
 * Drives the Audio528604 radio screen against a local host that serves a news feed and a stream
 * status page, and checks auto-play, the track info dialog, reloading of the saved list and
 * rotation. settle() is the pump that nearly every step ends with. It advances the main looper in
 * 20 ms steps, forwards AudioService commands to the bound player and runs each playlist manager
 * start's onHandleIntent on this thread, until no start is left. JINGLE, STREAM and INTERVIEW are
 * row positions in the four-entry list. tearDown closes the screen and host and undoes the
 * DataSource and AsyncTask executor overrides.
 */
package com.pelvelix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The Radio screen where it differs from Audio528593 (whose test runs the jobs the screens share):
 * its expandable list of a news feed, a jingle, a live stream and a remote track comes through its
 * playlist manager, AutoPlayTrack waits for it, and its track info runs through its own callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio528604Test {
	/**
	 * One feed item; after expansion the list holds four rows, as
	 * comingBackReloadsTheSavedListAndFollowsThePlayer asserts.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
			+ "<item><title>Headlines</title><description>Today's news</description>"
			+ "<enclosure url=\"http://media.example.com:18080/news/today.ogg\" type=\"audio/ogg\"/></item>"
			+ "</channel></rss>";
	/**
	 * Adapter positions of rows in the expanded list, used both for row views and for
	 * AutoPlayTrack.
	 */
	private static final int JINGLE = 1, STREAM = 2, INTERVIEW = 3;

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> player;
	private ActivityController<Audio528604> screen;
	private LocalHttpServer dataHost;
	private int startId;

	@Before
	public void setUp() throws IOException {
		// Every source reports a 90000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		player = ScreenSteps.bindAudioService();
		// The status page gives listeners 12, status online, peak 40, max 100, unique 9, bitrate
		// 128 and "Band - Song", as trackInfoShowsTheStreamsStatusPage asserts.
		dataHost = new LocalHttpServer(LocalHttpServer.DATA_PORT)
				.serve("/feeds/news.xml", "application/rss+xml", FEED)
				.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
	}

	@After
	public void tearDown() {
		// Closed, the screen leaves the shared LocalBroadcastManager: its receivers would otherwise
		// go on answering the players of later tests.
		if (screen != null) screen.close();
		dataHost.close();
		DataSource.reset();
		// A test may replace the AsyncTask executor with a no-op; passing null restores normal
		// execution for later tests.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Opens the screen as the launcher does and lets it load its list. */
	private Audio528604 open() {
		// setup() runs create, start and resume; settle() then loads the list through the playlist
		// manager.
		screen = Robolectric.buildActivity(Audio528604.class).setup();
		settle();
		return screen.get();
	}

	/**
	 * Runs the main looper and hands each service start the screen made to its service, as Android
	 * would (the playlist manager's work on the caller's thread), until none is left.
	 */
	private void settle() {
		while (true) {
			// idleFor also advances the clock, so delayed posts within the 20 ms also run, unlike
			// a plain idle.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) return;
			String service = intent.getComponent().getClassName();
			// ACTION_START only records the screen's bind, so forwarding it would deliver a start
			// the screen never made.
			if (service.equals(AudioService.class.getName()) && !AudioService.ACTION_START.equals(intent.getAction())) {
				player.withIntent(intent).startCommand(0, ++startId);
			} else if (service.equals(Audio528604_PlaylistManager.class.getName())) {
				// onHandleIntent is called directly on this thread rather than on the worker, so
				// its results are in place before the next pass reads the queue.
				Robolectric.buildService(Audio528604_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	/** Waits for the track info fetch the screen started, then lets it answer. */
	private void awaitTrackInfo() throws Exception {
		// metadataTask is null when the screen started no fetch; get waits up to 10 s, and
		// settle() delivers the result.
		MetadataTask<?, ?> task = screen.get().metadataTask;
		if (task != null) task.get(10, TimeUnit.SECONDS);
		settle();
	}

	private View row(int position) {
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		// Scrolling and a short idle let the RecyclerView bind the row, otherwise
		// findViewHolderForAdapterPosition would return null.
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the context menu entry with the given title. */
	private void contextMenu(int position, int title) {
		// The entry is matched by its localized title, so the string resource is resolved first.
		ScreenSteps.pick(row(position), app.getString(title));
	}

	/** Presses a button of the dialog on screen. */
	private void press(int button) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// A button click can start services, for example a dismissed fetch, so settle() runs them.
		settle();
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden fields read as null, so assertNull checks that a field is hidden, not that it is
		// empty.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void autoPlayTrackStartsOnceTheListIsIn() {
		// The AutoPlayTrack extra names INTERVIEW; the player can start it only once settle() has
		// loaded the list.
		screen = Robolectric.buildActivity(Audio528604.class,
				new Intent(app, Audio528604.class).putExtra("AutoPlayTrack", INTERVIEW)).setup();
		settle();
		assertEquals("Interview", player.get().getTrackTitle());
		assertEquals("Interview", text(R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheStreamsStatusPage() throws Exception {
		open();
		contextMenu(STREAM, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		awaitTrackInfo();
		// Lines here are joined with the platform separator, not with a literal newline.
		String lb = System.lineSeparator();
		assertEquals("Example FM" + lb + lb + "Band - Song", dialogText(R.id.title_text));
		assertEquals("Status: online" + lb + "Listeners: 12 (9 unique)" + lb + "Peak listeners: 40" + lb
				+ "Max listeners: 100" + lb + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
		assertEquals("Live music", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.artist_text));
	}

	@Test
	public void unreachableStatusPageIsNotAskedAgainAndCancellingTheWaitDropsTheFetch() throws Exception {
		open();
		// The status fetch now fails, so the dialog shows only the station name and hides the
		// status field.
		dataHost.close();
		contextMenu(STREAM, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		assertEquals("Example FM", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));

		// A working page is back, but the screen must not ask again; press() first dismisses the
		// open dialog.
		dataHost = new LocalHttpServer(LocalHttpServer.DATA_PORT).serve("/7.html", "text/html", "12,1,40,100,9,128,Song");
		press(DialogInterface.BUTTON_POSITIVE);
		contextMenu(STREAM, R.string.audio_context_menu_track_info);
		// No task is started for the stream again, and the dialog shows at once.
		assertNull(screen.get().metadataTask);
		settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		press(DialogInterface.BUTTON_POSITIVE);
		// The no-op executor never runs the next AsyncTask, so the wait dialog stays up until it
		// is cancelled.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(INTERVIEW, R.string.audio_context_menu_track_info);
		MetadataTask<?, ?> fetch = screen.get().metadataTask;
		Dialog waiting = ShadowDialog.getLatestDialog();
		waiting.cancel();
		settle();
		// Cancelling the wait dialog must cancel the fetch, clear pendingItem and close the
		// dialog.
		assertTrue(fetch.isCancelled());
		assertNull(screen.get().pendingItem);
		assertFalse(waiting.isShowing());
	}

	@Test
	public void comingBackReloadsTheSavedListAndFollowsThePlayer() {
		open();
		// Plays the jingle, so the saved playlist records it as current.
		row(JINGLE).performClick();
		settle();
		screen.pause().stop();
		settle();
		assertEquals(PlaylistStatus.SAVED, Audio528604_PlaylistManager.getStatus(app));

		// The reloaded playlist is the very object the player holds, its current index is still
		// JINGLE, and the pause button shows that playback continues.
		screen.restart().start().resume();
		settle();
		Playlist reloaded = Audio528604_PlaylistManager.getCurrentPlaylist();
		assertSame(reloaded, player.get().getPlaylist());
		assertEquals(JINGLE, reloaded.currentIndex());
		assertEquals(4, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Station Jingle", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void rotationKeepsTheAssetsTagsDialogAndThePlayingTrack() throws Exception {
		ScreenSteps.tagAsset("Audio528604/jingle.ogg", "The Station", "2024");
		open();
		row(JINGLE).performClick();
		settle();
		contextMenu(JINGLE, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		assertEquals("The Station", dialogText(R.id.artist_text));

		// After recreation the dialog comes back with the tags read before, and the album, which
		// was never tagged, stays hidden.
		screen.recreate();
		settle();
		assertEquals("Station Jingle", dialogText(R.id.title_text));
		assertEquals("The Station", dialogText(R.id.artist_text));
		assertEquals("2024", dialogText(R.id.year_text));
		assertNull(dialogText(R.id.album_text));
		assertEquals("Station Jingle", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void rotationWhileAnAssetsTagsLoadShowsItsTitleAndDescription() {
		open();
		// The tags read waits, so the screen turns while dialog 3 shows
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(JINGLE, R.string.audio_context_menu_track_info);
		// The tags read never completes, so the recreated dialog can only show the title and
		// description from the track data, with the artist hidden.
		screen.recreate();
		settle();
		assertEquals("Station Jingle", dialogText(R.id.title_text));
		assertEquals("The station jingle", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.artist_text));
	}
}
