/*
 * Tests SetRingtoneService by running it for real against a recording media store and a local
 * broadcast receiver. setUp registers the provider and the receiver. setSound starts the service
 * with the menu's extras and polls until the receiver has stored a result. One test checks that a
 * bundled track is copied, inserted as a notification sound and made the default; the other checks
 * that a remote track that cannot be fetched leads to the error broadcast.
 */
package com.pelvelix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** The device's media store, the host's part: keeps the last row it was given since it was set up. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; the tests read the row through
		 * the class.
		 */
		static ContentValues inserted;

		@Override
		public boolean onCreate() {
			// Each setUp creates a new provider, so clearing here drops a row left by an earlier
			// test.
			inserted = null;
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * JUnit makes a new instance for each test, so result starts as null in every test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private Intent result;

	@Before
	public void setUp() {
		// All MediaStore inserts the service makes now reach this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// Lets broadcasts that carry the default category still match, since every category of an
		// intent must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the last broadcast is kept.
				result = intent;
			}
		}, filter);
	}

	/** Starts the service with the extras the screens' set-sound menu sends, waits for its answer. */
	private void setSound(AudioItem item, int type) throws InterruptedException {
		Intent intent = new Intent(context, SetRingtoneService.class);
		// The keys are spelled out as the screens send them, so renaming a key in the service
		// breaks these tests.
		intent.putExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_FOLDER", "Audio528593");
		intent.putExtra("com.pelvelix.apv.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Polls for at most about 5 s (500 × 10 ms); with no answer, result stays null and the
		// assertions fail.
		for (int i = 0; i < 500 && result == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void bundledTrackBecomesTheDefaultNotificationSound() throws Exception {
		setSound(new AudioItem("welcome.ogg", "Welcome", "", AudioSource.ASSET), RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
		// The DATA column holds the path of the copy the service wrote.
		File copy = new File(MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
		// Compares the copy's size with the byte count the asset stream reports as available.
		assertEquals(context.getAssets().open("Audio528593/welcome.ogg").available(), copy.length());
		assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals("content://media/external/audio/media/7",
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	@Test
	public void remoteTrackThatCannotBeFetchedBroadcastsError() throws Exception {
		// Nothing is served at /gone.mp3, so the fetch cannot succeed; the server is closed only
		// after setSound has waited for the answer.
		try (LocalHttpServer server = new LocalHttpServer()) {
			setSound(new AudioItem(server.url("/gone.mp3"), "Gone", "", AudioSource.REMOTE), RingtoneManager.TYPE_RINGTONE);
		}

		assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
	}
}
