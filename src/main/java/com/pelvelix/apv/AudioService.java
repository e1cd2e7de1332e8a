/*
 * Plays one playlist at a time through a single MediaPlayer. PLAY either plays an index of the
 * held playlist or, for another playlist id, stores the request, fires the load intent and
 * finishes in onPlaylistLoaded. PREVIOUS and NEXT move the playlist's cursor and prepare again.
 * prepareCurrent replaces the player and prepares it asynchronously. onPrepared starts it,
 * onCompletion follows the repeat mode, and errors or stop release the player and stop the
 * service. Every state change goes through setPlayerState, which mirrors the state into the
 * playlist, manages the notification and broadcasts the state.
 */
package com.pelvelix.apv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Playback service of the audio screens. They bind to it, hand it their playlist and start it
 * with play, pause, stop, previous and next actions; it plays the playlist's tracks with one
 * MediaPlayer, keeps a notification while it plays and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * In Stopped there is no player and in Preparing prepareAsync is pending. Only Playing and
     * Paused have a prepared player, which getPosition, getDuration and seekTo rely on.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.pelvelix.apv.audio.action.START";
    public static final String ACTION_PLAY = "com.pelvelix.apv.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.pelvelix.apv.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.pelvelix.apv.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.pelvelix.apv.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.pelvelix.apv.audio.action.NEXT";

    public static final String EXTRA_PLAYER_TYPE = "com.pelvelix.apv.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.pelvelix.apv.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.pelvelix.apv.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.pelvelix.apv.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pelvelix.apv.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.pelvelix.apv.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.pelvelix.apv.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.pelvelix.apv.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelvelix.apv.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.pelvelix.apv.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.pelvelix.apv.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelvelix.apv.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.pelvelix.apv.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.pelvelix.apv.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, for the playlist managers' static calls; null when none runs.
     */
    private static AudioService instance;

    /**
     * Written by the screens, not read here: the track to play travels in TRACK_INDEX.
     */
    public int trackIndex;

    /**
     * Shared with the screens through getPlaylist and setPlaylist. The service writes its
     * playerState, and its repeatMode through setRepeatMode.
     */
    private Playlist playlist;
    /**
     * The item the player was built for. It stays fixed while the playlist's cursor moves, so play
     * can tell whether a paused player still matches the current track.
     */
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * Taken from each start intent that carries EXTRA_PLAYER_TYPE, otherwise kept, and sent with
     * every state broadcast.
     */
    private int playerType;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private LocalBroadcastManager localBroadcast;

    /**
     * A play request for a playlist the service does not hold yet waits here until its playlist
     * manager reports it loaded.
     */
    private boolean playOnLoad;
    private String pendingPlaylistId;
    /**
     * -1 asks play for the playlist's current track.
     */
    private int pendingTrackIndex = -1;

    /**
     * Called by a playlist manager on its worker thread once it has read a saved playlist. A play
     * request that waits for this playlist plays it on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The static is read once, so a concurrent onDestroy clearing it cannot change it between
        // the check and the use. The work is posted to the handler created in onCreate, so the
        // service's fields are touched on that thread.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any other load is ignored: playOnLoad must still be set and the id must
                    // equal the pending one. With "x.Y" pending, a loaded "x.Z" does nothing.
                    if (service.playOnLoad && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.playOnLoad = false;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread after an expansion, with the expanded
     * playlist. The screens hand the expanded playlist to the service themselves, so nothing
     * changes here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, since onCreate runs on the main thread; onPlaylistLoaded posts
        // through it.
        handler = new Handler();
        instance = this;
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android 8 on. IMPORTANCE_LOW shows the playback notification
        // without sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Keeps the previous player type when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A different playlist id, or any id while no playlist is held, goes through
            // requestPlaylist; no id, or the held id, plays directly. With "a" held, a PLAY for
            // "b" with index 3 waits for "b" to load, then plays its track 3.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // prepareCurrent rebuilds the player for whatever track the cursor now points at, even
            // when playback was paused.
            if (playlist != null) {
                playlist.previous();
                prepareCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AddReason.MANUAL);
                prepareCurrent();
            }
        }
        // With START_NOT_STICKY, the service is not recreated after its process is killed until it
        // is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The static is cleared only while it still points at this instance, so a newer service
        // that has already set it stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the playlist manager for a playlist this service does not hold; playback starts on
     * onPlaylistLoaded.
     */
    private void requestPlaylist(String playlistId, int index, Intent intent) {
        // A later PLAY for yet another playlist overwrites these fields, so only the latest
        // request plays on load.
        playOnLoad = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // Lets the screens show the title while the playlist loads.
            sendNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                // Fires the load; playback waits until the manager calls onPlaylistLoaded. Without
                // a load intent, the request just waits.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the request and reports that there is no playlist.
                playOnLoad = false;
                sendError(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * Plays the track at index, -1 meaning the playlist's current track (the first if none). The
     * paused current track resumes where it stopped.
     */
    private void play(int index) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = playlist.currentIndex();
        }
        // Any index that isValidIndex rejects, such as 7 in a five-track playlist, becomes 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resumes only when the paused player was built for this very track, meaning the same
        // index and the same URL. If the playlist changed under a paused player, the track is
        // prepared afresh instead of resuming another file.
        if (playerState == PlayerState.Paused && mediaPlayer != null && index == playlist.currentIndex()
                && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            mediaPlayer.start();
            setPlayerState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    /**
     * Prepares the playlist's current track: a bundled asset from the playlist's asset folder,
     * anything else from its URL. Playback starts in onPrepared.
     */
    private void prepareCurrent() {
        // The old player is released first, so at most one MediaPlayer exists and its listeners
        // cannot fire for the new track.
        releasePlayer();
        currentItem = playlist != null ? playlist.currentItem() : null;
        if (currentItem == null) {
            // With no playlist or no current item, playback ends and the service stops.
            stop();
            return;
        }
        mediaPlayer = new MediaPlayer();
        // STREAM_MUSIC ties playback to the media volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset urls are relative to the playlist's folder: folder "tracks" with url
                // "a.mp3" opens tracks/a.mp3. The offset and length pick the asset out of its
                // descriptor.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                mediaPlayer.setDataSource(currentItem.url);
            }
            // prepareAsync returns at once. onPrepared or onError follows later, and the state
            // stays Preparing until then.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // The title is read before fail runs stop, which clears currentItem. No track-change
            // broadcast is sent for a track that could not be opened.
            fail(getString(R.string.unable_to_play_track, getTrackTitle()));
            return;
        }
        // Sent only after the source is set, so receivers hear of a track change only for a track
        // that is being prepared.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText(getTrackTitle());
        setPlayerState(PlayerState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    /**
     * At a track's end ONE_TRACK plays it again, ALL_TRACKS goes on and wraps after the last
     * track, OFF goes on and stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        // ONE_TRACK rewinds and restarts the same prepared player without preparing it again.
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (playlist != null
                && (mode == Playlist.RepeatMode.ALL_TRACKS || playlist.currentIndex() < playlist.size() - 1)) {
            playlist.advance(Playlist.AddReason.MANUAL);
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before stop clears currentItem. Returning true marks the error as
        // handled, so MediaPlayer does not also call onCompletion.
        fail(getString(R.string.unable_to_play_track, getTrackTitle()));
        return true;
    }

    private void fail(String message) {
        stop();
        sendError(message);
    }

    private void pause() {
        // A pause in any other state is ignored. A pause during Preparing therefore has no effect,
        // and playback starts once the track is prepared.
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setPlayerState(PlayerState.Stopped);
        // stopSelf ends the started service, but while screens are bound it keeps running until
        // they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Broadcasts the new state and keeps the notification: in the foreground while a track
     * prepares or plays, left in place while paused, removed when stopped.
     */
    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // Mirrored into the playlist, so a screen holding the same playlist object sees the
            // state.
            playlist.playerState = state;
        }
        if (state == PlayerState.Preparing || state == PlayerState.Playing) {
            // Calling startForeground on every Preparing and Playing change also refreshes the
            // notification's title for the new track.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped removes the
            // notification.
            stopForeground(state == PlayerState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /**
     * A tap on the notification opens the screen that plays: the playlist's id is its class name.
     */
    private Notification buildNotification() {
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .setContentTitle(getTrackTitle())
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers in this process.
        localBroadcast.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playing track goes on; previous, next and the track end then follow this playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Milliseconds into the track, -1 while nothing is prepared.
     */
    public int getPosition() {
        // The state is checked first, so the player is asked for its position only while it is
        // prepared; in Stopped and Preparing it may be null or not ready.
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused
                ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, -1 while nothing is prepared.
     */
    public int getDuration() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused
                ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek is dropped unless a prepared player exists.
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        // Preparing counts, so a track that is still being prepared already reports as playing.
        return playerState == PlayerState.Playing || playerState == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    /**
     * True unless paused: an idle service counts as active, so the screens' auto-play starts it.
     */
    public boolean isActive() {
        return playerState != PlayerState.Paused;
    }

    public boolean isStreaming() {
        // Depends on the current item, so it is false once stop clears currentItem.
        return currentItem != null && currentItem.source.isLive();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
