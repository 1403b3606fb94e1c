/*
 * Start intents and bound screens both drive playback, and most play paths end in
 * playCurrentTrack. It builds a fresh MediaPlayer for each track and prepares it asynchronously,
 * and onPrepared then starts it. Each MediaPlayer callback first checks that it came from the
 * current player, so events from a released player are dropped. Every state change goes through
 * setState, which copies the state into the playlist and broadcasts it. When a playlist must first
 * be loaded, play records a waiting track and id, and the static onPlaylistLoaded later consumes
 * them on the main thread through runningService.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays the current track of its playlist with a MediaPlayer:
 * asset tracks from the playlist's folder, URLs and live streams by uri. It answers the play,
 * pause, stop, next and previous actions, moves on at the end of a track as the repeat and
 * shuffle modes say, and reports its state in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setState and setPlaylist copy this state into playlist.playerState, and setState sends its
     * name as EXTRA_STATE.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name below is built from this prefix, so senders and
     * receivers must use these same constants.
     */
    private static final String PREFIX = "com.example.dev.Canto.Juriti.Gemedeira.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The service now running, for the playlist managers' static calls; touched on the main thread. */
    private static AudioService runningService;

    /** Position to start the next track at, used when resuming from a position is asked for. */
    public int startPosition;
    /**
     * Set through setResumeFromPosition and cleared in onCompletion, so a track reached by
     * advancing starts from zero.
     */
    private boolean resumeFromPosition;
    private Playlist playlist;
    /**
     * Used only while there is no playlist; setRepeatMode writes both this and the playlist's
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; it guards every player call that
     * needs a prepared player.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Track to play once a playlist with this id is loaded (-1: none waiting). */
    private int pendingTrackIndex = -1;
    /**
     * A null id accepts whichever playlist loads next.
     */
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only while it still points here, so a newer instance is never
        // cleared by an older one.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the command does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The track is replaced only when the playlist reports that it moved; on false the
            // current player is left as it is.
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                playCurrentTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                playCurrentTrack();
            }
        }
        // A killed service is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY: resumes the paused track, or plays TRACK_INDEX (else the current or first track). With
     * no matching playlist and a PLAYLIST_LOAD_INTENT, the load is started and the track waits
     * for {@link #onPlaylistLoaded}.
     */
    private void play(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is needed when there is no playlist, or when an id is given and it differs from
        // the current list; a null id with a list present plays from that list.
        if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            // Clamping marks a waiting track with a value of 0 or more: a missing index (-1) waits
            // for track 0.
            pendingTrackIndex = Math.max(trackIndex, 0);
            pendingPlaylistId = playlistId;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                // The playlist arrives later through onPlaylistLoaded, which plays the waiting
                // track.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // With the load not started, clearing the index keeps a later load from starting
                // playback.
                pendingTrackIndex = -1;
                broadcastError(e.toString());
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_nothing_to_play));
            return;
        }
        // Resume only keeps the same prepared player: paused on index 3, PLAY with no index or
        // with index 3 resumes, unless that slot now holds another item; PLAY with index 5 falls
        // through and prepares track 5.
        if (state == PlayerState.Paused && prepared
                && (trackIndex < 0 || (playlist.isCurrentIndex(trackIndex) && AudioItem.areSame(currentItem, playlist.getCurrentItem())))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.moveNext(Playlist.AdvanceReason.MANUAL);
        }
        playCurrentTrack();
    }

    private void pause() {
        if (state == PlayerState.Playing && prepared) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    /**
     * Stops playing; the service ends once no screen is bound to it.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    /**
     * Starts preparing the playlist's current track; it plays once prepared.
     */
    private void playCurrentTrack() {
        // The old player is released first, so at most one MediaPlayer exists, and callbacks from
        // the old one fail the identity checks.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // A null or empty folder uses the uri alone; folder "songs" with uri "a.mp3" opens
                // "songs/a.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // setDataSource leaves the descriptor to the caller, who may close it once the
                    // call returns.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            currentItem = null;
            setState(PlayerState.Stopped);
            broadcastError(e.toString());
            return;
        }
        // Listeners get Preparing, the text and TRACK_CHANGED before prepareAsync, and Playing
        // only later from onPrepared.
        setState(PlayerState.Preparing);
        // An empty or null title falls back to the uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        // The seek is issued before start so that playback begins at the saved position.
        if (resumeFromPosition && startPosition > 0) {
            player.seekTo(startPosition);
        }
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * At the end of a track the list moves on as its repeat and shuffle modes say, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        resumeFromPosition = false;
        // When moveNext returns false, stop ends playback and the service.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is read before currentItem is cleared for the message.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        broadcastError(title + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Reports where playback landed, but only for the current, prepared player.
        if (mediaPlayer == player && prepared) {
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so getCurrentPosition and getDuration return -1
        // afterwards.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendLocal(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocal(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendLocal(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT, because an intent matches only filters
        // that list all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A playlist manager loaded a list (called on its worker thread): a running service waiting
     * for that list takes it and plays the waiting track; one without a list takes it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The work is posted to the main thread, and runningService is read when it runs, so a
        // service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service == null || loaded == null) {
                    return;
                }
                // The waiting track is taken when the ids match or none was given; an out-of-range
                // index keeps the list's own current index, and the index is reset before playback
                // starts.
                if (service.pendingTrackIndex >= 0
                        && (service.pendingPlaylistId == null || service.pendingPlaylistId.equals(loaded.id))) {
                    service.setPlaylist(loaded);
                    if (loaded.isValidIndex(service.pendingTrackIndex)) {
                        loaded.setCurrentIndex(service.pendingTrackIndex);
                    }
                    service.pendingTrackIndex = -1;
                    service.playCurrentTrack();
                } else if (service.playlist == null) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a list into this new one, under the same id. A running service
     * on that list takes the new one, with its track, position and state written into it.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service == null || expanded == null || !expanded.matches(service.playlist)) {
                    return;
                }
                // State is written into the new list before the swap, so it resumes on the same
                // track and position.
                service.writeStateTo(expanded);
                service.setPlaylist(expanded);
            }
        });
    }

    /**
     * Writes the running service's track, position and state into its own playlist.
     */
    static void syncPlaylistState() {
        AudioService service = runningService;
        if (service != null && service.playlist != null) {
            service.writeStateTo(service.playlist);
        }
    }

    private void writeStateTo(Playlist target) {
        target.playerState = state;
        if (currentItem != null) {
            // Searching by item finds the track even if it moved; an item that is not in the list
            // (-1) leaves the index unchanged.
            int index = target.indexOfItem(currentItem);
            if (index != -1) {
                target.setCurrentIndex(index);
            }
            // An unprepared player reports -1, which is stored as 0.
            target.currentPosition = Math.max(getCurrentPosition(), 0);
        }
    }

    public void setResumeFromPosition(boolean resume) {
        resumeFromPosition = resume;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new list takes the service's current state.
            newPlaylist.playerState = state;
        }
    }

    /** @return the position in the current track in ms, -1 when not known */
    public int getCurrentPosition() {
        // Returns -1 while Preparing or Stopped, because the player is not prepared then.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the length of the current track in ms, -1 when not known */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** @return true when the current track plays from a URL rather than from a file */
    public boolean isStreaming() {
        // A stopped service never counts as streaming, even while an item is kept.
        return currentItem != null && currentItem.hasUrl() && state != PlayerState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist this reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        } else {
            // Before prepare the position is only stored, and onPrepared uses it only when
            // resumeFromPosition is set.
            startPosition = millis;
        }
    }

    /**
     * These getters hand callers the action strings for building their own start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
