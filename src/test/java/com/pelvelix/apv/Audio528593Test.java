/*
 * Each test drives the screen through its views, menus and dialogs on the Robolectric main looper.
 * startedServices stands in for Android by handing each AudioService command to the bound
 * ServiceController, so the screen and service really talk through intents and broadcasts.
 * Background tag and status fetches run on their own threads, and infoDialog polls until their
 * results reach the looper. Shared state such as Robolectric's started-service queue, the latest
 * dialog and toast, and the preference files carries between steps within a test, so step order
 * matters.
 */
package com.pelvelix.apv;

import static com.pelvelix.apv.ScreenSteps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio528593's jobs, run as a user does on the screen Android starts, with AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio528593Test {

	/**
	 * The URL of the third row ("Morning Walk"). Its exact string keys the retriever's fake tags
	 * and appears at the end of that track's share text.
	 */
	private static final String REMOTE = "http://media.example.com:18080/audio/morning-walk.ogg";
	/**
	 * From the assertions below, the fields read as current listeners 12, online 1, peak 40, max
	 * 100, unique 9, bitrate 128, then the song.
	 */
	private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> player;
	private ActivityController<Audio528593> controller;
	private Audio528593 activity;

	@Before
	public void setUp() {
		// Every source reports a 60000 ms duration and no preparation delay, which is why
		// time_total reads "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		player = ScreenSteps.bindAudioService();
		open();
	}

	@After
	public void tearDown() {
		// Closed, the screen leaves the shared LocalBroadcastManager and answers no later test's player.
		controller.close();
	}

	private void open() {
		// setup runs create, start, resume and makes the window visible, so the rows are laid out
		// and can be clicked.
		controller = Robolectric.buildActivity(Audio528593.class).setup();
		activity = controller.get();
		idle();
	}

	private void idle() {
		// Runs the tasks already posted to the main looper without moving the clock; timed updates
		// need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the AudioService commands the screen started, as Android would; returns every started intent. */
	private List<Intent> startedServices() {
		List<Intent> started = new ArrayList<>();
		// getNextStartedService removes each intent it returns, so one call drains only the starts
		// since the last call.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// Robolectric lists the bind intent too; binding runs no command.
			if (AudioService.ACTION_START.equals(intent.getAction())) continue;
			started.add(intent);
			// Only AudioService intents are run. Others, such as the SetRingtoneService intent,
			// are only returned so the test can inspect them.
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				// Flags 0 and start id 1: each command is delivered as a plain first start.
				player.withIntent(intent).startCommand(0, 1);
			}
		}
		idle();
		return started;
	}

	private View row(int position) {
		// A child index equals the adapter position only while the list is unscrolled; the h1000dp
		// qualifier gives room for all four rows.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	private void tapRow(int position) {
		row(position).performClick();
		startedServices();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		startedServices();
	}

	private List<Intent> menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		return startedServices();
	}

	/** Long-presses the row and picks the choice from the context menu Android shows. */
	private List<Intent> contextMenu(int position, String choice) {
		ScreenSteps.pick(row(position), choice);
		return startedServices();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for the background fetch to end in the track info dialog. */
	private Dialog infoDialog() throws InterruptedException {
		// Up to 500 polls of 10 ms, about 5 s. The sleep lets the fetch thread work, and idle
		// delivers the result it posted.
		for (int i = 0; i < 500; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The progress dialog shown during the fetch has no title_text, so it is skipped until
			// the info dialog replaces it.
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) return dialog;
			Thread.sleep(10);
			idle();
		}
		throw new AssertionError("no track info dialog");
	}

	private void rotate() {
		// Adding the landscape qualifier makes recreate act as a configuration change, destroying
		// the old instance and building a new one.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		activity = controller.get();
		idle();
	}

	@Test
	public void listShowsTheShippedTracks() {
		assertEquals("Audio", activity.getTitle().toString());
		// All four shipped tracks are laid out as rows.
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
		assertEquals("Welcome", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Example Radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappedRowPlaysThroughTheServiceAndTheControlsFollowIt() {
		tapRow(1);
		assertEquals("Chime", player.get().getTrackTitle());
		assertEquals("Chime", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(row(1).isActivated());

		// Advancing the clock by 2 s lets the screen's timed progress updates run: 2000 ms reads
		// as "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Dividing by 1000 lets the check pass whatever sub-second part the position has.
		assertEquals(2, seekBar.getProgress() / 1000);
		assertEquals("0:02", text(R.id.time_current));
		// Dragged by the user: the service seeks and its broadcast moves the bar.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30, player.get().getPosition() / 1000);
		assertEquals(30000, seekBar.getProgress());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(player.get().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(30, player.get().getPosition() / 1000);
		// Next from Chime gives Morning Walk. The two prevs then step back through Chime to
		// Welcome.
		click(R.id.next);
		assertEquals("Morning Walk", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Welcome", player.get().getTrackTitle());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		tapRow(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
		// Turning shuffle on keeps the track that was playing.
		assertEquals("Welcome", player.get().getPlaylist().currentItem().title);
		// The rows show the shuffled order: each plays the track it names.
		List<String> rows = new ArrayList<>();
		// The titles are read before any tap, so each later tap is checked against the order the
		// rows showed.
		for (int i = 0; i < 4; i++) rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		for (int i = 0; i < 4; i++) {
			tapRow(i);
			assertEquals(rows.get(i), player.get().getTrackTitle());
		}
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// The repeat button cycles: the first press repeats one song, and the second moves to
		// ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
		// The modes are kept by enum name in this preference file, so the strings must match the
		// constant names.
		SharedPreferences prefs = app.getSharedPreferences("com.pelvelix.apv.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetAndOfARemoteTrack() throws Exception {
		// The asset path is the playlist folder plus the track file, the same form
		// SetRingtoneService builds.
		ScreenSteps.tagAsset("Audio528593/chime.ogg", "The Band", "1999");
		contextMenu(1, "Track info");
		Dialog dialog = infoDialog();
		assertEquals("Chime", field(dialog, R.id.title_text));
		assertEquals("The Band", field(dialog, R.id.artist_text));
		assertEquals("1999", field(dialog, R.id.year_text));
		assertEquals("A door chime", field(dialog, R.id.description_text));
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Only the album is tagged, so the missing artist must show as "".
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Outdoors");
		contextMenu(2, "Track info");
		dialog = infoDialog();
		assertEquals("Morning Walk", field(dialog, R.id.title_text));
		assertEquals("Outdoors", field(dialog, R.id.album_text));
		assertEquals("", field(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStreamFromItsStatusPage() throws Exception {
		// try-with-resources stops the server after the test, so the port is free for later tests.
		try (LocalHttpServer server = new LocalHttpServer(LocalHttpServer.DATA_PORT).serve("/7.html", "text/html", STATUS_PAGE)) {
			contextMenu(3, "Track info");
			Dialog dialog = infoDialog();
			// The stream's name and the song from the status page are joined with a blank line.
			assertEquals("Example Radio\n\nBand - Song", field(dialog, R.id.title_text));
			assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
					field(dialog, R.id.shoutcast_text));
		}
	}

	@Test
	public void shareFromTheRowMenuAndFromTheActionBar() {
		contextMenu(1, "Share");
		// getNextStartedActivity removes the intent, so each share below is checked against its
		// own start.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The asset track's text has no URL, while the remote track's text ends with REMOTE.
		assertEquals("Listening to Chime", send.getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(2, "Share");
		assertEquals("Listening to Morning Walk " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// The action bar share uses the playing track, set here by tapping row 2.
		tapRow(2);
		menu(R.id.share);
		assertEquals("Listening to Morning Walk " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneThroughThePermissionStepsThenAsNotificationAndAlarm() {
		// Without mounted external storage the ringtone steps would not start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies write-settings access, so the screen must first send the user to the
		// system screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as ringtone");

		// First the system's write settings screen, then the storage permission.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is opened for this app through a package: URI.
		assertEquals("package:com.pelvelix.apv", settings.intent.getDataString());
		// Access is granted before the result arrives, as the system screen would do, so the
		// screen moves on to the storage permission.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result is delivered by hand because Robolectric only records the permission request.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

		// This is the SetRingtoneService intent, returned unrun because startedServices runs only
		// AudioService commands.
		Intent set = startedServices().get(0);
		assertEquals("Welcome", ((AudioItem) set.getParcelableExtra("com.pelvelix.apv.SetRingtoneService.AUDIO_ITEM")).title);
		// A fake media store is registered under MediaStore.AUTHORITY so the service's insert
		// returns a row URI.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		// handleIntent runs onHandleIntent on the test thread, so its results can be checked right
		// after.
		Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
		assertTrue(SetRingtoneServiceTest.MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals("content://media/external/audio/media/7",
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());

		// With access already granted, the choice starts the service at once, and the type arrives
		// in the RINGTONE_TYPE extra.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				contextMenu(1, "Set as notification sound").get(0).getIntExtra("com.pelvelix.apv.SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals(RingtoneManager.TYPE_ALARM,
				contextMenu(2, "Set as alarm sound").get(0).getIntExtra("com.pelvelix.apv.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void stopAndGoToCurrentTrackFromTheMenu() {
		tapRow(2);
		menu(R.id.stop);
		// A stopped player shows the play button and resets the current time to "0:00".
		assertEquals(AudioService.PlayerState.Stopped, player.get().getPlayerState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		menu(R.id.goto_current_track);
		// With the player stopped there is no current track to jump to.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAndComingBackShowsTheServicesTrack() {
		tapRow(1);
		// Destroying the screen unbinds its one connection, while the service keeps playing.
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		open();
		// The new screen takes the current track and play state from the running service.
		assertTrue(row(1).isActivated());
		assertEquals("Chime", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void waitAndInfoDialogsSurviveRotation() throws Exception {
		ScreenSteps.tagAsset("Audio528593/welcome.ogg", "The Band", "1999");
		contextMenu(0, "Track info");
		// Rotated while the tags are read: the new screen reads them again.
		rotate();
		Dialog dialog = infoDialog();
		assertEquals("The Band", field(dialog, R.id.artist_text));

		rotate();
		dialog = ShadowDialog.getLatestDialog();
		// After the second rotation the restored dialog is the info dialog, not the waiting
		// dialog.
		assertFalse(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals("Welcome", field(dialog, R.id.title_text));
		assertEquals("The Band", field(dialog, R.id.artist_text));
	}

	@Test
	public void withoutAPlaylistButtonsAndShareSaySo() {
		// A load the manager never finished (its process was killed) leaves the screen without a playlist.
		controller.pause().stop().destroy();
		// commit writes synchronously, so the reopened screen reads STATUS as LOADING and gets no
		// playlist.
		app.getSharedPreferences("com.pelvelix.apv.Audio528593.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		open();
		assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
		click(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
		menu(R.id.share);
		// Without a playlist the share text uses the app's name in place of a track.
		assertEquals("Listening to APV Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void permissionAnsweredAfterARotationFindsNoItem() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This leaves a storage permission request pending for the item picked on this screen
		// instance.
		contextMenu(1, "Set as alarm sound");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		rotate();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// The rotated screen has no record of the picked item, so granting starts nothing.
		assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
		assertTrue(startedServices().isEmpty());
	}

	@Test
	public void liveStreamIsNotSetAsRingtone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The live stream row starts no service and only shows a toast.
		assertTrue(contextMenu(3, "Set as ringtone").isEmpty());
		assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedStatusFetchShowsTheStreamAloneAndIsNotRetried() throws Exception {
		// The stream's server has no status page (404) the first time.
		try (LocalHttpServer server = new LocalHttpServer(LocalHttpServer.DATA_PORT)) {
			contextMenu(3, "Track info");
			Dialog dialog = infoDialog();
			assertEquals("Example Radio", field(dialog, R.id.title_text));
			assertEquals("", field(dialog, R.id.shoutcast_text));
			((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			server.serve("/7.html", "text/html", STATUS_PAGE);
			contextMenu(3, "Track info");
			// The page now exists, yet the field stays empty: the first failure is kept and no
			// second fetch is made.
			assertEquals("", field(infoDialog(), R.id.shoutcast_text));
		}
	}
}
