/*
 * Exercises AudioCacheService's download, cancel, delete, save and load jobs against a local HTTP
 * server, with java.io.tmpdir redirected to a temporary folder and every AudioCache broadcast
 * collected in received. The service is created and bound the way the screens bind it, then driven
 * either by start() commands or by direct calls on the bound instance. run() takes each
 * IntentService the service starts from the started-service queue and starts it on its own worker
 * thread. Because that work is asynchronous, tests wait with await(), which idles the main looper
 * and sleeps until a condition or broadcast appears.
 */
package com.pelvelix.apv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService's jobs, with the IntentServices it starts run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes for the service's actions and broadcasts; tests append names such as DOWNLOAD or
	 * DOWNLOADED.
	 */
	private static final String ACTION = "com.pelvelix.apv.AudioCache.action.";
	private static final String BROADCAST = "com.pelvelix.apv.AudioCache.broadcast.";
	private static final String FROM_URI = "com.pelvelix.apv.extra.FROM_URI";
	private static final String TO_PATH = "com.pelvelix.apv.extra.TO_PATH";
	/**
	 * 50000 bytes filled from Random seeded with 1, so each run serves the same content; downloads
	 * are compared byte for byte.
	 */
	private static final byte[] AUDIO = new byte[50000];

	static {
		new Random(1).nextBytes(AUDIO);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private String tmpdir;
	private LocalHttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	private int startId;

	@Before
	public void setUp() throws Exception {
		tmpdir = System.getProperty("java.io.tmpdir");
		// Whatever the service writes under the temp directory lands in the rule's folder, which
		// is removed after the test; tearDown restores the old value.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		IntentFilter filter = new IntentFilter();
		// The receiver registers every broadcast the tests wait on. The DEFAULT category is added
		// because an intent is not delivered if it carries a category the filter lacks.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"STATUS_CHANGE", "SAVED", "LOADED"}) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// /track.mp3 serves AUDIO as audio/mpeg; /page.mp3 serves HTML, which the downloader ends
		// in ERROR.
		server = new LocalHttpServer().serve("/track.mp3", 200, "audio/mpeg", AUDIO)
				.serve("/page.mp3", "text/html", "<html></html>");
		startCacheService();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.close();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private void startCacheService() {
		// The service is created but not started; bound instance and controller are kept so tests
		// can both call it and send it commands.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// bound as the screens bind it
		cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class)))
				.serviceReference.get();
	}

	private void start(Intent intent) {
		// setClass points any action intent at the cache service; each command gets a fresh start
		// id.
		controller.withIntent(intent.setClass(app, AudioCacheService.class)).startCommand(0, ++startId);
	}

	/**
	 * Takes the next service the app started, checks its class and starts it as Android does: the
	 * start command on this thread, the work on the service's own worker thread.
	 */
	private <T extends IntentService> T run(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Checks the class first, so a wrong start fails here and not with a later timeout.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T service = Robolectric.buildIntentService(type, intent).create().get();
		// For an IntentService, onStartCommand queues the intent for its worker thread and
		// returns, so the work runs concurrently with the test.
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 passes with 5 ms sleeps, about 5 s, before the final assert fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	private Intent await(String broadcast) throws InterruptedException {
		await(() -> last(broadcast) != null);
		return last(broadcast);
	}

	private Intent last(String broadcast) {
		// Searches from the end, so the most recent broadcast of that action is returned.
		for (int i = received.size() - 1; i >= 0; i--) {
			if ((BROADCAST + broadcast).equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		return null;
	}

	private File download(String path) throws Exception {
		// Clearing first ensures await sees this download's DOWNLOADED broadcast and not an
		// earlier one.
		received.clear();
		cache.download(server.url(path), false, false, null);
		run(FileDownloader.class);
		return new File(await("DOWNLOADED").getStringExtra(TO_PATH));
	}

	@Test
	public void downloadEndsCachedAndPlaysWithItsBroadcastsAndNotification() throws Exception {
		String url = server.url("/track.mp3");
		Intent play = new Intent("com.pelvelix.apv.audio.action.PLAY").setClassName(app, "com.pelvelix.apv.AudioService");
		// With AUTOPLAY, a finished download sends the given PendingIntent, so the PLAY start
		// shows up next in the queue.
		start(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url).putExtra("com.pelvelix.apv.extra.AUTOPLAY", true)
				.putExtra("com.pelvelix.apv.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)));
		// The service is in the foreground with the download notification while the job runs, and
		// leaves it when the job ends.
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		run(FileDownloader.class);

		File file = new File(await("DOWNLOADED").getStringExtra(TO_PATH));
		assertEquals(url, last("DOWNLOADING").getStringExtra(FROM_URI));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(url));
		assertEquals(file.getPath(), cache.getFilePath(url));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getCacheItem(url).state);
		assertEquals("com.pelvelix.apv.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A second request for a cached URL answers ALREADY_IN_CACHE and starts no downloader.
		cache.download(url, false, false, null);
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusedAndMissingDownloadsEndInErrorWithoutAFile() throws Exception {
		// One response of the wrong type and one path the server has no handler for; both must
		// leave the cache directory empty.
		for (String url : new String[] {server.url("/page.mp3"), server.url("/missing.mp3")}) {
			received.clear();
			start(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url));
			run(FileDownloader.class);
			await("ERROR");
			assertEquals(CacheItem.CacheItemState.ERROR, cache.getCacheItem(url).state);
			assertFalse(cache.isCached(url));
			assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
		}
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The user switches files while the download runs: its end still frees its slot.
		String url = server.url("/missing.mp3");
		cache.download(url, false, false, null);
		// Switching the cache file while the download runs must still clear the pending entry and
		// stop the foreground.
		cache.setCurrentFile("downloading_cache.dat");
		run(FileDownloader.class);
		await(() -> !cache.isPending(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// The handler sends the first 100 bytes and then blocks on the gate for up to 5 s, holding
		// the download mid-stream.
		server.serve("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, 100);
				out.flush();
				gate.await(5, TimeUnit.SECONDS);
				out.write(AUDIO, 100, AUDIO.length - 100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		String url = server.url("/slow.mp3");
		cache.download(url, false, false, null);
		FileDownloader downloader = run(FileDownloader.class);
		await("DOWNLOADING");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Progress rises above 0 once the first bytes arrive, and its maximum equals the
		// 50000-byte content length.
		await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
				.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals(AUDIO.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
				.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		cache.cancelDownload(url);
		// cancelDownload queues a further start; it is handed to the running downloader with start
		// id 2. Opening the gate then lets the blocked transfer move on so the cancel can take
		// effect.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		gate.countDown();
		await(() -> cache.getCacheItem(url).state == CacheItem.CacheItemState.CANCELLED);
		assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFileOrSaysItCannot() throws Exception {
		String url = server.url("/track.mp3");
		File file = download("/track.mp3");
		start(new Intent(ACTION + "DELETE").putExtra(FROM_URI, url));
		assertEquals(file.getPath(), await("DELETED").getStringExtra(TO_PATH));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));

		// The user switches files before the delete ends: the map that held the file is updated.
		download("/track.mp3");
		// The map is kept before the switch, to check that the delete updated it and not the new
		// current map.
		AudioCacheMap held = cache.cacheMap;
		assertTrue(cache.deleteCachedFile(url));
		cache.setCurrentFile("deleting_cache.dat");
		// Starts queued by the switch are dropped unrun; DELETED must arrive without them.
		shadowOf(app).clearStartedServices();
		await("DELETED");
		assertFalse(held.isCached(url));
		assertFalse(cache.isLoaded(url));

		download("/track.mp3");
		// A non-empty directory now stands at the file's path, so the delete fails, an ERROR
		// naming the path is sent and the entry stays cached.
		assertTrue(file.delete() && new File(file, "in_the_way").mkdirs());
		assertTrue(cache.deleteCachedFile(url));
		assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
				await("ERROR").getStringExtra("com.pelvelix.apv.extra.ERROR_MESSAGE"));
		assertTrue(cache.isCached(url));
	}

	@Test
	public void savedCacheLoadsBackInANewServiceAndMerges() throws Exception {
		String kept = server.url("/kept.mp3"), merged = server.url("/merged.mp3");
		// Loading a file that does not exist yet ends in ERROR.
		cache.setCurrentFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		await("ERROR"); // no file yet
		cache.setDownloaded(kept, true);
		cache.updateProgress(kept, 42);
		start(new Intent(ACTION + "SAVE_CACHE"));
		Thread.sleep(5);
		// a change while the save runs is saved by the next save of changes
		cache.updateStatus(kept, CacheItem.CacheItemState.READY);
		run(AudioCacheSaver.class);
		await("SAVED");
		received.clear();
		// A save with ONLY_IF_CHANGED still reports SAVED.
		start(new Intent(ACTION + "SAVE_CACHE").putExtra("com.pelvelix.apv.extra.ONLY_IF_CHANGED", true));
		run(AudioCacheSaver.class);
		await("SAVED");
		cache.updateStatus(merged, CacheItem.CacheItemState.ERROR);
		received.clear();
		// FILENAME saves to other_cache.dat, which alone records merged's ERROR state.
		start(new Intent(ACTION + "SAVE_CACHE").putExtra("com.pelvelix.apv.extra.FILENAME", "other_cache.dat"));
		run(AudioCacheSaver.class);
		await("SAVED");

		// a new process: nothing registered, the files remain
		controller.destroy();
		// The registrations are cleared, so the new service must read both files to know anything.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("other_cache.dat", null);
		shadowOf(app).clearStartedServices();
		startCacheService();
		cache.setCurrentFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		await("LOADED");
		CacheItem item = cache.getCacheItem(kept);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheItemState.READY, item.state);
		assertEquals(42, item.progress);
		// merged is only in other_cache.dat, so it is not loaded until the merge.
		assertFalse(cache.isLoaded(merged));

		// The merge loads other_cache.dat into the current map and then deletes the file; await
		// polls until it is gone.
		cache.mergeAndDelete("other_cache.dat");
		run(AudioCacheLoader.class);
		await(() -> !app.getFileStreamPath("other_cache.dat").exists());
		assertEquals(CacheItem.CacheItemState.ERROR, cache.getCacheItem(merged).state);
		assertTrue(cache.isCached(kept));
	}
}
