/*
 * Drives the Audio528600 screen under Robolectric against a local HTTP host that serves its
 * podcast feed and a stream status page, and checks the playlist, the refresh spinner and the
 * track info dialog. Each test opens the screen through launch(), which then pumps every service
 * start. next() idles the main looper, forwards AudioService commands to the bound service
 * controller and returns starts of the playlist manager; runServices() runs each of those as an
 * IntentService until none remain. Controllers gather in screens and are closed in tearDown, along
 * with the host and the DataSource registrations, so no receiver or port carries over to the next
 * test.
 */
package com.pelvelix.apv;

import static com.pelvelix.apv.ScreenSteps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio528600 where it differs from Audio528593 (whose test runs the jobs the screens share): its
 * list comes from its playlist manager, expanded from the feed its track data names (served here
 * on 127.0.0.1), kept in a file and loaded from it; its track info runs through its own callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio528600Test {
	/**
	 * The feed has a single item, which becomes the first entry of TRACKS, ahead of the three
	 * tracks the screen's own track data adds.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Weekly</title>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://media.example.com:18080/ep1.ogg\" type=\"audio/ogg\"/></item>"
			+ "</channel></rss>";
	/**
	 * Compared with the toString of the title list that rows() builds, hence the bracketed,
	 * comma-separated form.
	 */
	private static final String TRACKS = "[Episode 1, Introduction, Talk Radio, Bonus Episode]";
	/**
	 * Metadata registered under this key in ShadowMediaMetadataRetriever is what the screen reads
	 * when it fetches tags for row 3.
	 */
	private static final String BONUS = "http://media.example.com:18080/audio/bonus.ogg";

	private final android.app.Application app = RuntimeEnvironment.getApplication();
	/** Closed after each test: the local broadcast manager outlives the test with their receivers. */
	private final List<ActivityController<Audio528600>> screens = new ArrayList<>();
	private ServiceController<AudioService> audio;
	private LocalHttpServer dataHost;
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Every source reports a 90000 ms duration and no preparation delay, so any track handed
		// to the service prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		// This controller receives the AudioService commands that next() forwards; startId numbers
		// them.
		audio = ScreenSteps.bindAudioService();
		// The screen fetches /feeds/weekly.xml from this fixed data port; tests that need another
		// feed close this host and open a new one on the same port.
		dataHost = new LocalHttpServer(LocalHttpServer.DATA_PORT).serve("/feeds/weekly.xml", "application/rss+xml", FEED);
	}

	@After
	public void tearDown() {
		for (ActivityController<Audio528600> screen : screens) screen.close();
		dataHost.close();
		// Clears data sources registered with the shadows so the next test starts without them.
		DataSource.reset();
	}

	private static void idle() {
		// Runs every task already posted to the main thread, including broadcast deliveries and
		// service callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands what the screen started to the playback service and returns the next start of the
	 * given service (null if none). A bind is recorded as a start too: the screen binds with START
	 * and never starts with it.
	 */
	private Intent next(Class<?> service) {
		// Each pass idles first, so callbacks from the command forwarded on the previous pass can
		// start more services before the queue is read again.
		for (Intent intent; ; ) {
			idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null) return null;
			String name = intent.getComponent().getClassName();
			if (name.equals(service.getName())) return intent;
			// ACTION_START entries are skipped because they only record the screen's bind; only
			// real commands reach the controller, each with a fresh start id.
			if (name.equals(AudioService.class.getName()) && !AudioService.ACTION_START.equals(intent.getAction())) {
				audio.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	/** Runs what the screen starts, and what that sends back, until nothing is left. */
	private void runServices() {
		// Each manager start runs synchronously (create, handle, destroy). Whatever it sends back
		// can make the screen start more services, and the next call to next() picks those up.
		for (Intent intent; (intent = next(Audio528600_PlaylistManager.class)) != null; ) {
			Robolectric.buildIntentService(Audio528600_PlaylistManager.class, intent).create().handleIntent().destroy();
		}
	}

	private ActivityController<Audio528600> launch() {
		// setup() takes the activity through create, start and resume; runServices() then loads
		// the list before the controller is returned.
		ActivityController<Audio528600> controller = Robolectric.buildActivity(Audio528600.class).setup();
		screens.add(controller);
		runServices();
		return controller;
	}

	private static String rows(Activity activity) {
		RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		// With no adapter the loop runs zero times and the result is "[]", which the polling loop
		// in screenRecreatedWhileTheFeedIsFetchedWaitsForThatExpansion relies on.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(((AudioItem) ((PlaylistAdapter) adapter).getItem(i)).title);
		}
		return titles.toString();
	}

	private static View row(Activity activity, int position) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, and this
		// would then throw; callers pass positions 1 to 3 only.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static MenuItem menuItem(Activity activity, int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/**
	 * performIdentifierAction fires the item as a tap would; idle() then runs what its handler
	 * posted.
	 */
	private static void chooseMenu(Activity activity, int id) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** Waits for the screen's track info fetch, then shows its result. */
	private static Dialog awaitInfo(Audio528600 activity) throws Exception {
		// metadataLoader is null when no fetch was started, for example after a status page has
		// failed; only the idle is needed then. The result is delivered through the main looper,
		// so idle() must run before the latest dialog is read.
		if (activity.metadataLoader != null) activity.metadataLoader.get(10, TimeUnit.SECONDS);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listIsExpandedFromTheFeedSavedAndLoadedFromTheFileNextTime() {
		// The first launch fetches the feed from the host, expands it and writes the playlist
		// file.
		ActivityController<Audio528600> first = launch();
		assertEquals(TRACKS, rows(first.get()));
		assertTrue(app.getFileStreamPath("Audio528600_playlist.json").exists());
		// With the host gone, any later list can only come from the saved file.
		dataHost.close();

		// Stopping the screen can start a manager job, so runServices() handles it before the
		// restart.
		first.pause().stop();
		runServices();
		first.restart();
		// The restart must ask the manager to load; next() returns that start without running it.
		Intent reload = next(Audio528600_PlaylistManager.class);
		assertEquals(Audio528600_PlaylistManager.ACTION_LOAD_PLAYLIST, reload.getAction());
		first.resume().pause().stop().destroy();

		ActivityController<Audio528600> second = launch();
		assertEquals(TRACKS, rows(second.get()));
		// The second launch, with no host, still shows the full list, and the status read from the
		// app stays SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio528600_PlaylistManager.readStatus(app));
	}

	@Test
	public void refreshSpinsUntilTheFeedIsExpandedAgain() throws Exception {
		Audio528600 activity = launch().get();
		dataHost.close();
		// Replacing the first "<item>" inserts an Episode 2 item ahead of Episode 1, so the
		// refreshed list begins with it.
		dataHost = new LocalHttpServer(LocalHttpServer.DATA_PORT).serve("/feeds/weekly.xml", "application/rss+xml",
				FEED.replace("<item>", "<item><title>Episode 2</title><enclosure url=\"http://media.example.com:18080/ep2.ogg\"/></item><item>"));

		// chooseMenu only idles, so the manager start is still pending here and the spinner should
		// show.
		chooseMenu(activity, R.id.refresh);
		MenuItem refresh = menuItem(activity, R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView() instanceof ProgressBar);

		// runServices() performs the fetch; when the expansion completes, the action view
		// collapses again.
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("[Episode 2, Episode 1, Introduction, Talk Radio, Bonus Episode]", rows(activity));
	}

	@Test
	public void screenRecreatedWhileTheFeedIsFetchedWaitsForThatExpansion() throws Exception {
		dataHost.close();
		// A bare socket on the data port lets the test hold the feed request open. The manager's
		// connection is accepted, but the reply is written only after the screen has been
		// recreated. Backlog 1 is enough for the one connection, and the 10 s timeout makes accept
		// fail instead of hanging.
		try (ServerSocket feedHost = new ServerSocket(LocalHttpServer.DATA_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
			feedHost.setSoTimeout(10000);
			ActivityController<Audio528600> controller = Robolectric.buildActivity(Audio528600.class).setup();
			screens.add(controller);
			// The first manager start is handled here directly. The second goes through
			// startCommand, which for an IntentService hands the work to its own worker thread, so
			// that thread blocks on the socket while this one goes on.
			Robolectric.buildIntentService(Audio528600_PlaylistManager.class, next(Audio528600_PlaylistManager.class))
					.create().handleIntent();
			Robolectric.buildService(Audio528600_PlaylistManager.class, next(Audio528600_PlaylistManager.class))
					.create().startCommand(0, 1);
			try (Socket fetching = feedHost.accept()) {
				controller.recreate();
				// The recreated screen must start no new manager job while the fetch is still
				// running, yet keep showing the spinner.
				assertNull(next(Audio528600_PlaylistManager.class));
				assertTrue(menuItem(controller.get(), R.id.refresh).isActionViewExpanded());
				OutputStream out = fetching.getOutputStream();
				// An HTTP/1.0 reply without Content-Length; closing the socket at the end of the
				// try block ends the body.
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n" + FEED).getBytes(StandardCharsets.UTF_8));
			}
			// Polls at most 500 times 10 ms, about 5 s, idling each time so the worker's result
			// can reach the screen.
			for (int i = 0; i < 500 && rows(controller.get()).equals("[]"); i++) {
				Thread.sleep(10);
				idle();
			}
			assertEquals(TRACKS, rows(controller.get()));
			assertFalse(menuItem(controller.get(), R.id.refresh).isActionViewExpanded());
		}
	}

	@Test
	public void trackInfoOfAssetAndRemoteTracksShowsTheirTags() throws Exception {
		ScreenSteps.tagAsset("Audio528600/intro.ogg", "The Host", "2024");
		// Only the album is set for the remote track, so its dialog shows an empty artist and
		// "Extras" as the album.
		ShadowMediaMetadataRetriever.addMetadata(BONUS, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Extras");
		Audio528600 activity = launch().get();

		ScreenSteps.pick(row(activity, 1), "Track info");
		Dialog dialog = awaitInfo(activity);
		assertEquals("Introduction", field(dialog, R.id.title_text));
		assertEquals("The Host", field(dialog, R.id.artist_text));
		// The tags given for the asset have no album, so the field is left empty.
		assertEquals("", field(dialog, R.id.album_text));
		assertEquals("2024", field(dialog, R.id.year_text));
		assertEquals("About this podcast", field(dialog, R.id.description_text));
		dialog.dismiss();

		ScreenSteps.pick(row(activity, 3), "Track info");
		dialog = awaitInfo(activity);
		assertEquals("Bonus Episode", field(dialog, R.id.title_text));
		assertEquals("", field(dialog, R.id.artist_text));
		assertEquals("Extras", field(dialog, R.id.album_text));
	}

	@Test
	public void liveInfoComesFromTheStatusPageAndAFailedPageIsNotAskedAgain() throws Exception {
		// As the assertions below show, the comma-separated fields map in order to listeners 12,
		// status online, peak 40, max 100, unique 9, bitrate 128 and the current title.
		dataHost.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Morning Talk</body></html>");
		Audio528600 activity = launch().get();

		ScreenSteps.pick(row(activity, 2), "Track info");
		Dialog dialog = awaitInfo(activity);
		// The dialog title joins the track title and the page's last field with a blank line.
		assertEquals("Talk Radio\n\nMorning Talk", field(dialog, R.id.title_text));
		assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				field(dialog, R.id.shoutcast_text));
		assertEquals("Live talk", field(dialog, R.id.description_text));
		dialog.dismiss();

		dataHost.close();
		// The new host serves nothing, so this status fetch fails and the dialog shows the title
		// alone.
		dataHost = new LocalHttpServer(LocalHttpServer.DATA_PORT);
		ScreenSteps.pick(row(activity, 2), "Track info");
		dialog = awaitInfo(activity);
		assertEquals("Talk Radio", field(dialog, R.id.title_text));
		assertEquals("", field(dialog, R.id.shoutcast_text));
		dialog.dismiss();

		// The page is served again, but the screen does not ask for it: no loader starts, and the
		// title stays bare.
		dataHost.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Morning Talk</body></html>");
		ScreenSteps.pick(row(activity, 2), "Track info");
		assertNull(activity.metadataLoader);
		dialog = awaitInfo(activity);
		assertEquals("Talk Radio", field(dialog, R.id.title_text));
	}

	@Test
	public void rotationWhileAssetInfoIsFetchedShowsItBeforeTheListIsBack() throws Exception {
		ActivityController<Audio528600> controller = launch();
		ScreenSteps.pick(row(controller.get(), 1), "Track info");
		// A ProgressDialog shows while the tags fetch is pending.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// The screen is recreated before runServices(); the dialog must already show the title and
		// description, while the list is reloaded only afterwards.
		controller.recreate();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Introduction", field(dialog, R.id.title_text));
		assertEquals("About this podcast", field(dialog, R.id.description_text));
		runServices();
		assertEquals(TRACKS, rows(controller.get()));
	}
}
