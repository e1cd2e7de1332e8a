/*
 * Starts the four screens' playlist manager services with intents built as the screens build them
 * and follows the results through local broadcasts, recorded in order by one receiver. Each
 * manager's current playlist is static state set before a command and read after it; saved
 * playlists go to the app's files directory and a load status to shared preferences. Managers work
 * off the main thread, so tests idle the main looper until an exact number of broadcasts has
 * arrived. Feed URLs use port 18080, where a test puts a local server, nothing, or a socket that
 * never answers.
 */
package com.pelvelix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra name, the same for all managers, while action names carry the screen's
	 * name.
	 */
	private static final String EXTRA = "com.pelvelix.apv.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, 24 × 3600 × 1000, sent as MAX_AGE_MILLISECS.
	 */
	private static final String DAY = "86400000";
	/**
	 * Of three items only Episode 2 and Episode 1 have an enclosure; the show notes item is
	 * expected to be left out and feed order kept.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Weekly</title>"
			+ "<item><title>Episode 2</title><description>Second</description>"
			+ "<enclosure url=\"http://media.example.com:18080/ep2.ogg\" type=\"audio/ogg\"/></item>"
			+ "<item><title>Show notes</title><description>No audio</description></item>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://media.example.com:18080/ep1.ogg\" type=\"audio/ogg\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// One filter for every broadcast of every screen, so any manager's result lands in the
		// list.
		for (String screen : new String[] {"Audio528593", "Audio528600", "Audio528604", "Audio528611"}) {
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction("com.pelvelix.apv." + screen + ".PlaylistManager.broadcast." + b);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** An intent as the screens build it: action of the screen's manager plus extras given as name, value pairs. */
	private Intent intent(Class<? extends Service> manager, String action, String... extras) {
		// For example Audio528600_PlaylistManager gives
		// com.pelvelix.apv.Audio528600.PlaylistManager.action.LOAD, aimed explicitly at that
		// service class.
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		Intent intent = new Intent("com.pelvelix.apv." + screen + ".PlaylistManager.action." + action, null, app, manager);
		for (int i = 0; i < extras.length; i += 2) {
			String value = extras[i + 1];
			// RES_ID names resolve an array resource name to its integer ID (0 if none exists),
			// MAX_AGE_MILLISECS goes as a long, SAVE_AFTER_EXPANDING is always true whatever value
			// is given, and the rest go as strings.
			if (extras[i].endsWith("RES_ID")) intent.putExtra(EXTRA + extras[i], app.getResources().getIdentifier(value, "array", app.getPackageName()));
			else if (extras[i].equals("MAX_AGE_MILLISECS")) intent.putExtra(EXTRA + extras[i], Long.parseLong(value));
			else if (extras[i].equals("SAVE_AFTER_EXPANDING")) intent.putExtra(EXTRA + extras[i], true);
			else intent.putExtra(EXTRA + extras[i], value);
		}
		return intent;
	}

	private Intent expandIntent(Class<? extends Service> manager, String screen) {
		return intent(manager, "EXPAND", "FILES_RES_ID", screen + "_track_files", "TITLES_RES_ID", screen + "_track_titles",
				"DESCRIPTIONS_RES_ID", screen + "_track_descriptions", "TRACK_TYPES_RES_ID", screen + "_track_types",
				"FILENAME", screen + "_playlist.json", "SAVE_AFTER_EXPANDING", "true");
	}

	/** The empty playlist a screen hands its manager before EXPAND. */
	private static Playlist seed(String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		// For Audio528600 this gives Audio528600/playlist_969076_739462_528600; the id is what
		// PLAYLIST_ID broadcasts are compared against.
		builder.name = screen + "/playlist_969076_739462_" + screen.substring(5);
		builder.id = "com.pelvelix.apv." + screen;
		return builder.build();
	}

	private <T extends Service> ServiceController<T> start(Class<T> manager, Intent intent) {
		// Each call builds a new service instance and delivers one start command with start id 1.
		return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
	}

	/** Runs posted broadcasts until count have arrived (the manager works on its own thread). */
	private void awaitBroadcasts(int count) throws InterruptedException {
		// At most 2000 rounds of 10 ms, about 20 s; the check then wants exactly count, so an
		// extra broadcast fails too.
		for (int i = 0; i < 2000 && broadcasts.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, broadcasts.size());
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static String action(Intent broadcast) {
		// The part after the last dot, e.g. PLAYLIST_LOADED.
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	@Test
	public void missingFileIsExpandedFromFeedSavedAndLoadedNextTime() throws Exception {
		// No file has been saved yet, so LOAD reports NOT_FOUND.
		start(Audio528600_PlaylistManager.class, intent(Audio528600_PlaylistManager.class, "LOAD",
				"FILENAME", "Audio528600_playlist.json", "MAX_AGE_MILLISECS", DAY));
		awaitBroadcasts(1);
		assertEquals("PLAYLIST_NOT_LOADED", action(last()));
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

		// The server is closed before the second LOAD, which therefore has to work from the saved
		// file.
		try (LocalHttpServer server = new LocalHttpServer(LocalHttpServer.DATA_PORT)) {
			server.serve("/feeds/weekly.xml", "application/rss+xml", FEED);
			Audio528600_PlaylistManager.setCurrentPlaylist(seed("Audio528600"));
			start(Audio528600_PlaylistManager.class, expandIntent(Audio528600_PlaylistManager.class, "Audio528600"));
			// Three in all: the earlier NOT_LOADED, then PLAYLIST_EXPANDED and PLAYLIST_SAVED.
			awaitBroadcasts(3);
		}
		assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(1)));
		assertEquals("com.pelvelix.apv.Audio528600", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED", action(last()));
		Playlist expanded = Audio528600_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio528600", expanded.folder);
		// The two feed episodes come first, in feed order, followed by three more entries.
		String[] urls = {"http://media.example.com:18080/ep2.ogg", "http://media.example.com:18080/ep1.ogg",
				"intro.ogg", "http://radio.example.com:18080/talk", "http://media.example.com:18080/audio/bonus.ogg"};
		assertEquals(urls.length, expanded.size());
		for (int i = 0; i < urls.length; i++) assertEquals(urls[i], expanded.getItemUrl(i));
		assertEquals("Episode 1", expanded.getItem(1).title);
		assertEquals("First", expanded.getItem(1).description);
		assertSame(AudioSource.REMOTE, expanded.getItem(1).source);
		assertSame(AudioSource.LIVE, expanded.getItem(3).source);

		start(Audio528600_PlaylistManager.class, intent(Audio528600_PlaylistManager.class, "LOAD",
				"FILENAME", "Audio528600_playlist.json", "MAX_AGE_MILLISECS", DAY));
		awaitBroadcasts(4);
		assertEquals("PLAYLIST_LOADED", action(last()));
		assertEquals("com.pelvelix.apv.Audio528600", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio528600_PlaylistManager.getCurrentPlaylist();
		// LOAD replaces the current playlist with a new object read from the file, with sources
		// restored, e.g. the asset at index 2.
		assertNotSame(expanded, loaded);
		assertEquals("Audio528600", loaded.folder);
		for (int i = 0; i < urls.length; i++) assertEquals(urls[i], loaded.getItemUrl(i));
		assertSame(AudioSource.ASSET, loaded.getItem(2).source);
		assertEquals(PlaylistStatus.FRESH, Audio528600_PlaylistManager.readStatus(app));
	}

	@Test
	public void unreachableFeedAddsNoItemsAndTheOthersStay() throws Exception {
		// Nothing listens on the data port, so the feed fetch fails; expansion is still expected
		// to finish and save with the other three entries.
		Audio528604_PlaylistManager.setCurrentPlaylist(seed("Audio528604"));
		start(Audio528604_PlaylistManager.class, expandIntent(Audio528604_PlaylistManager.class, "Audio528604"));
		awaitBroadcasts(2);
		assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
		assertEquals("PLAYLIST_SAVED", action(last()));
		Playlist expanded = Audio528604_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("jingle.ogg", expanded.getItemUrl(0));
		assertEquals(0, expanded.currentIndex());
	}

	@Test
	public void savedListLoadsUntilOlderThanMaxAge() throws Exception {
		// Both managers go through the same steps; broadcasts are cleared each round so counts
		// restart at 1, and the second round overwrites saved.json.
		for (Class<? extends Service> manager : new Class[] {Audio528593_PlaylistManager.class, Audio528611_PlaylistManager.class}) {
			broadcasts.clear();
			Playlist playlist = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio528593_track_files,
					R.array.Audio528593_track_titles, R.array.Audio528593_track_descriptions, R.array.Audio528593_track_types).build();
			// Index 2, shuffle and ALL_TRACKS are set so the round trip through the file can be
			// checked.
			playlist.setCurrentIndex(2);
			playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			// Both managers get the same playlist, so whichever one is being exercised saves it.
			Audio528593_PlaylistManager.setCurrentPlaylist(playlist);
			Audio528611_PlaylistManager.setCurrentPlaylist(playlist);
			start(manager, intent(manager, "SAVE", "FILENAME", "saved.json"));
			awaitBroadcasts(1);
			assertEquals("PLAYLIST_SAVED", action(last()));

			start(manager, intent(manager, "LOAD", "FILENAME", "saved.json", "MAX_AGE_MILLISECS", DAY));
			awaitBroadcasts(2);
			assertEquals("PLAYLIST_LOADED", action(last()));

			File file = app.getFileStreamPath("saved.json");
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// Back-dates the saved timestamp by 25 hours, one past DAY, so the next LOAD reports
			// STALE.
			json.put("timestamp", System.currentTimeMillis() - 25L * 3600 * 1000);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			start(manager, intent(manager, "LOAD", "FILENAME", "saved.json", "MAX_AGE_MILLISECS", DAY));
			awaitBroadcasts(3);
			assertEquals("PLAYLIST_NOT_LOADED", action(last()));
			assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

			// The same 25-hour-old file loads with a max age of 0, so 0 is expected to turn the
			// age check off.
			start(manager, intent(manager, "LOAD", "FILENAME", "saved.json", "MAX_AGE_MILLISECS", "0"));
			awaitBroadcasts(4);
			assertEquals("PLAYLIST_LOADED", action(last()));
			Playlist loaded = manager == Audio528593_PlaylistManager.class
					? Audio528593_PlaylistManager.getCurrentPlaylist() : Audio528611_PlaylistManager.getCurrentPlaylist();
			assertNotSame(playlist, loaded);
			assertSame(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
			assertSame(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		}
		assertEquals(2, Audio528611_PlaylistManager.getCurrentPlaylist().currentIndex());
		// The manager records its last load status under STATUS in its own shared preferences.
		assertEquals("FRESH", app.getSharedPreferences(Audio528611_PlaylistManager.getPreferenceName(), Context.MODE_PRIVATE)
				.getString("STATUS", null));
		assertEquals(4, Audio528593_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void cancelStopsTheRunningExpansionAndTheQueuedLoad() throws Exception {
		Playlist seed = seed("Audio528600");
		Audio528600_PlaylistManager.setCurrentPlaylist(seed);
		// A bare socket on the data port accepts the feed connection but never answers, so the
		// expansion stays blocked in its fetch.
		try (ServerSocket feedHost = new ServerSocket(LocalHttpServer.DATA_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
			ServiceController<Audio528600_PlaylistManager> controller =
					start(Audio528600_PlaylistManager.class, expandIntent(Audio528600_PlaylistManager.class, "Audio528600"));
			// accept returns only once the manager has connected, so the expansion is surely
			// running before LOAD and CANCEL are sent.
			try (Socket fetching = feedHost.accept()) {
				// Queued behind the expansion with start id 2; CANCEL follows with start id 3
				// while the fetch still hangs.
				controller.withIntent(intent(Audio528600_PlaylistManager.class, "LOAD", "FILENAME", "Audio528600_playlist.json")).startCommand(0, 2);
				controller.withIntent(intent(Audio528600_PlaylistManager.class, "CANCEL")).startCommand(0, 3);
			}
		}
		// Closing the sockets ends the hung fetch; exactly two broadcasts are expected, one per
		// cancelled job.
		awaitBroadcasts(2);
		assertEquals("ERROR", action(broadcasts.get(0)));
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
		// A cancelled expansion leaves the seed as the current playlist.
		assertSame(seed, Audio528600_PlaylistManager.getCurrentPlaylist());
	}
}
