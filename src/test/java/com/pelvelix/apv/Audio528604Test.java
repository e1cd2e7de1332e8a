package com.pelvelix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The Radio screen's jobs, run as a user runs them: its expandable list of a news feed, a jingle,
 * a live stream and a remote track comes through its playlist manager, it plays through
 * AudioService, and its track info fetches the live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio528604Test {
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
			+ "<item><title>Headlines</title><description>Today's news</description>"
			+ "<enclosure url=\"http://media.example.com:18080/news/today.ogg\" type=\"audio/ogg\"/></item>"
			+ "</channel></rss>";
	private static final int HEADLINES = 0, JINGLE = 1, STREAM = 2, INTERVIEW = 3;

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> player;
	private ActivityController<Audio528604> screen;
	private LocalHttpServer dataHost;
	private int startId;

	@Before
	public void setUp() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		Intent bind = new Intent(AudioService.ACTION_START);
		player = Robolectric.buildService(AudioService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.get().onBind(bind));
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
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Opens the screen as the launcher does and lets it load its list. */
	private Audio528604 open() {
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
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) return;
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName()) && !AudioService.ACTION_START.equals(intent.getAction())) {
				player.withIntent(intent).startCommand(0, ++startId);
			} else if (service.equals(Audio528604_PlaylistManager.class.getName())) {
				Robolectric.buildService(Audio528604_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	/** Waits for the track info fetch the screen started, then lets it answer. */
	private void awaitTrackInfo() throws Exception {
		MetadataTask<?, ?> task = screen.get().metadataTask;
		if (task != null) task.get(10, TimeUnit.SECONDS);
		settle();
	}

	private View row(int position) {
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	private void tap(int id) {
		screen.get().findViewById(id).performClick();
		settle();
	}

	/** Long-presses a row and picks the context menu entry with the given title. */
	private void contextMenu(int position, int title) {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (entries.getAdapter().getItem(i).toString().equals(app.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no entry " + app.getString(title));
	}

	/** Presses a button of the dialog on screen. */
	private void press(int button) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		settle();
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void menu(int id) {
		((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void listIsExpandedFromItsFeedAndRefreshedFromTheMenu() {
		Audio528604 activity = open();
		assertEquals("Radio", activity.getTitle().toString());
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Headlines", rowTitle(HEADLINES));
		assertEquals("Station Jingle", rowTitle(JINGLE));
		assertEquals("Interview", rowTitle(INTERVIEW));
		assertEquals(PlaylistStatus.SAVED, Audio528604_PlaylistManager.getStatus(app));

		menu(R.id.refresh);
		assertTrue(MenuItemCompat.isActionViewExpanded(menuItem(R.id.refresh)));
		settle();
		assertFalse(MenuItemCompat.isActionViewExpanded(menuItem(R.id.refresh)));
		assertEquals(PlaylistStatus.SAVED, Audio528604_PlaylistManager.getStatus(app));
	}

	@Test
	public void rowTapPlaysAndTheControlsDriveThePlayer() {
		Audio528604 activity = open();
		row(JINGLE).performClick();
		settle();
		AudioService service = player.get();
		assertSame(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals("Station Jingle", text(R.id.track_title));
		assertEquals("1:30", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", text(R.id.time_current));
		settle();
		assertEquals(30, service.getPosition() / 1000);

		tap(R.id.pause);
		assertSame(AudioService.PlayerState.Paused, service.getPlayerState());
		assertTrue(shown(R.id.play));
		tap(R.id.next);
		assertEquals("Example FM", service.getTrackTitle());
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Headlines", text(R.id.track_title));
		assertSame(AudioService.PlayerState.Playing, service.getPlayerState());
	}

	@Test
	public void autoPlayTrackStartsOnceTheListIsIn() {
		screen = Robolectric.buildActivity(Audio528604.class,
				new Intent(app, Audio528604.class).putExtra("AutoPlayTrack", INTERVIEW)).setup();
		settle();
		assertEquals("Interview", player.get().getTrackTitle());
		assertEquals("Interview", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheirIconsAndTheMenu() {
		open();
		row(INTERVIEW).performClick();
		settle();
		Playlist playing = player.get().getPlaylist();
		SharedPreferences prefs = app.getSharedPreferences("com.pelvelix.apv.AudioActivity", 0);

		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertSame(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
		assertEquals("Interview", playing.currentItem().title);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		tap(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertSame(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
		tap(R.id.indicator_repeat);
		assertSame(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertSame(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
		assertSame(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoShowsTheStreamsStatusPage() throws Exception {
		open();
		contextMenu(STREAM, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		awaitTrackInfo();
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
		dataHost.close();
		contextMenu(STREAM, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		assertEquals("Example FM", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));

		dataHost = new LocalHttpServer(LocalHttpServer.DATA_PORT).serve("/7.html", "text/html", "12,1,40,100,9,128,Song");
		press(DialogInterface.BUTTON_POSITIVE);
		contextMenu(STREAM, R.string.audio_context_menu_track_info);
		assertNull(screen.get().metadataTask);
		settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		press(DialogInterface.BUTTON_POSITIVE);
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(INTERVIEW, R.string.audio_context_menu_track_info);
		MetadataTask<?, ?> fetch = screen.get().metadataTask;
		Dialog waiting = ShadowDialog.getLatestDialog();
		waiting.cancel();
		settle();
		assertTrue(fetch.isCancelled());
		assertNull(screen.get().pendingItem);
		assertFalse(waiting.isShowing());
	}

	@Test
	public void shareSendsTheRowsTrackOrThePlayingOne() {
		Audio528604 activity = open();
		contextMenu(INTERVIEW, R.string.audio_context_menu_share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Interview http://media.example.com:18080/audio/interview.ogg",
				send.getStringExtra(Intent.EXTRA_TEXT));

		row(STREAM).performClick();
		settle();
		menu(R.id.share);
		assertEquals("Listening to Example FM http://radio.example.com:18080/stream",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void jingleBecomesTheNotificationSoundAfterBothPermissions() throws Exception {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio528604 activity = open();

		contextMenu(JINGLE, R.string.audio_context_menu_notification_sound);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.pelvelix.apv", settings.getDataString());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent setSound = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SetRingtoneService.class, setSound).create().get().onHandleIntent(setSound);
		assertEquals("content://media/external/audio/media/7",
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	@Test
	public void stopEndsPlaybackAndGoToCurrentOnlyTells() {
		open();
		row(INTERVIEW).performClick();
		settle();
		menu(R.id.stop);
		settle();
		assertSame(AudioService.PlayerState.Stopped, player.get().getPlayerState());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));

		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void comingBackReloadsTheSavedListAndFollowsThePlayer() {
		open();
		row(JINGLE).performClick();
		settle();
		screen.pause().stop();
		settle();
		assertEquals(PlaylistStatus.SAVED, Audio528604_PlaylistManager.getStatus(app));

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
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor jingle = app.getAssets().openFd("Audio528604/jingle.ogg");
		DataSource source = DataSource.toDataSource(jingle.getFileDescriptor(), jingle.getStartOffset(), jingle.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();
		row(JINGLE).performClick();
		settle();
		contextMenu(JINGLE, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		assertEquals("The Station", dialogText(R.id.artist_text));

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
		screen.recreate();
		settle();
		assertEquals("Station Jingle", dialogText(R.id.title_text));
		assertEquals("The station jingle", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.artist_text));
	}
}
