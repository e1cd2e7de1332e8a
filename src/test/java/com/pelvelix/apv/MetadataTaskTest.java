/*
 * Runs the metadata tasks for real on their background thread and checks what reaches their
 * listeners: a locally served status page parsed into stream numbers, error codes for an
 * unreachable host and for a page with no status line, tags read from an asset through the shadow
 * metadata retriever, and a remote track with no tags. One Calls recorder implements both listener
 * interfaces and keeps the last value each delivered.
 */
package com.pelvelix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	/** Records what the tasks report to their listeners. */
	static class Calls implements HtmlFetchTask.Listener, TrackInfoListener {
		final List<String> errors = new ArrayList<>();
		TrackMetadata metadata;
		/**
		 * Starts non-null, so null after a run shows onTrackInfo was called with null.
		 */
		TrackInfo info = new TrackInfo();

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			this.metadata = metadata;
		}

		@Override
		public void onError(String url, int errorCode) {
			// Fails the test if an error arrives after metadata has already been delivered.
			assertNull("onError comes before onMetadataLoaded", metadata);
			errors.add(errorCode + " " + url);
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			this.info = info;
		}
	}

	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		// execute runs the work in the background and get waits up to 10 s for it; idling the main
		// looper then delivers what the task posted to the main thread, such as its listener
		// callback.
		task.execute(params);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageParsedIntoItsFields() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer()) {
			server.serve("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
					+ "<body>12,1,40,100,9,128,Band - Song, Live &amp; Loud</body></html>");
			Calls calls = new Calls();
			// The task gets the stream URL but only /7.html is served, so the fields arrive only
			// if the task requests that page from the same host.
			run(new HtmlFetchTask(calls), server.url("/;stream.mp3"));

			assertEquals(0, calls.errors.size());
			TrackMetadata metadata = calls.metadata;
			// The body maps as 12 current, 1 online, 40 peak, 100 max, 9 unique, 128 bitrate;
			// everything after the sixth comma is the description, its commas kept and &amp;
			// decoded.
			assertEquals(1, metadata.online);
			assertEquals(12, metadata.currentListeners);
			assertEquals(9, metadata.uniqueListeners);
			assertEquals(40, metadata.peakListeners);
			assertEquals(100, metadata.maxListeners);
			assertEquals(128, metadata.bitrate);
			assertEquals("Band - Song, Live & Loud", metadata.getDescription());
		}
	}

	@Test
	public void offlineServerOrPageWithoutStatusGivesErrorCode() throws Exception {
		// Opened and closed at once so the URL names a local port with nothing listening.
		LocalHttpServer offline = new LocalHttpServer();
		String offlineUrl = offline.url("/");
		offline.close();
		Calls calls = new Calls();
		run(new HtmlFetchTask(calls), offlineUrl);
		// A connection failure reports -1 with the URL, and the listener still gets the shared
		// empty metadata.
		assertEquals("[-1 " + offlineUrl + "]", calls.errors.toString());
		assertSame(TrackMetadata.empty(), calls.metadata);

		try (LocalHttpServer server = new LocalHttpServer()) {
			server.serve("/7.html", "text/html", "<html><body>Stream is down</body></html>");
			calls = new Calls();
			run(new HtmlFetchTask(calls), server.url("/live"));
			// A page without the comma list reports -3 with the URL the task was given, not the
			// page's URL.
			assertEquals("[-3 " + server.url("/live") + "]", calls.errors.toString());
			assertSame(TrackMetadata.empty(), calls.metadata);
		}
	}

	@Test
	public void assetTagsRead() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio528593/chime.ogg");
		// Tags are keyed by descriptor, offset and length, so the task finds them only if it opens
		// the asset with these same values.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Calls calls = new Calls();
		run(new AssetMetadataTask(calls), file);

		assertEquals("The Band", calls.info.artist);
		assertEquals("First Album", calls.info.album);
		assertEquals("1999", calls.info.year);
	}

	@Test
	public void trackWithNoTagsGivesNull() throws Exception {
		Calls calls = new Calls();
		// No tags are registered for this URL.
		run(new RemoteMetadataTask(calls), "http://media.example.com:18080/untagged.mp3");
		assertNull(calls.info);
	}
}
