/*
 * Holds one MediaPlayer at a time and replaces it for each track: startTrack releases the old
 * player and prepares a new one asynchronously, and the prepared, completion and error callbacks
 * act only when they come from the current player. Commands arrive as start intents, while screens
 * also call the public getters and setters of the bound instance; every state change is mirrored
 * into the playlist object and broadcast. A PLAY for a playlist not yet held waits in the pending
 * fields until a playlist manager's static callback reaches the service through instance on the
 * main thread. Stopping remembers the track and position so a later PLAY can resume.
 */
package com.dralerio.lagureggaeindonesia;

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

/**
 * Started and bound service that plays a Playlist through MediaPlayer. The screens hand it their
 * playlist object and drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports
 * back through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR) and its getters. A finished track is followed by the next one of the
 * playlist's play order.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast by name in STATE_CHANGED and read back with valueOf.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * Actions, extras and broadcasts are matched by these full strings, so senders and receivers
     * must build identical names.
     */
    private static final String ACTION_PREFIX = "com.example.lagureggaeindonesia.audio.action.";
    private static final String EXTRA_PREFIX = "com.example.lagureggaeindonesia.extra.";
    private static final String BROADCAST_PREFIX = "com.example.lagureggaeindonesia.broadcast.";
    /**
     * A track that fails to open or play is tried this many more times before ERROR is sent.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The running instance, for the static callbacks of the playlist managers.
     */
    private static volatile AudioService instance;
    /**
     * Bound to the main looper, so update's work runs on the main thread whichever worker thread
     * calls the static callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Retries of the current track so far. The screens reset it to 0 whenever they hand over a
     * playlist.
     */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Only setState changes it, which keeps the playlist's copy and the broadcasts in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Whether the next PLAY of the track last stopped resumes where it stopped. Cleared by a
     * playlist hand-off, so a track chosen on a screen starts from the beginning; each PLAY sets
     * it again.
     */
    private boolean resumePosition = true;
    /**
     * Saved by stop() while a player was active; play() starts from stoppedPosition when the same
     * track comes back.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    /**
     * Milliseconds to seek to once the next prepared track starts; 0 starts from the beginning.
     */
    private int startPosition;
    /**
     * A PLAY for a playlist not held yet waits here until onPlaylistLoaded hands it over.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, as in play().
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only while it still points to this service, so a newer instance is
        // not erased.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no command, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY naming another playlist than the one held, or arriving while none is held,
            // waits for the load; a PLAY without PLAYLIST_ID plays from the playlist held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, trackIndex);
            } else {
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(true);
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        }
        // If the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * The playlist object last handed over, not a copy; null when there is none.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist. The track playing goes on until the next PLAY.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the current state at once, so it reports it correctly
            // before the next change.
            playlist.playbackState = state;
        }
    }

    public void setResumePosition(boolean resumePosition) {
        this.resumePosition = resumePosition;
    }

    /**
     * Position in the current track in milliseconds, -1 while none is known.
     */
    public int getPosition() {
        // The player is asked only while Playing or Paused, when it is prepared; Preparing and
        // Stopped give -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in milliseconds, -1 while it is unknown.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // In other states the seek is ignored and nothing is broadcast.
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the current track; null once playback has stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasCurrentTrack() {
        // A stopped track stays in currentItem, so the state check is what tells it apart.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept here as well, so the mode survives while no playlist is held; getRepeatMode prefers
        // the playlist's own value.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        update(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        update(playlist);
    }

    /**
     * On the main thread: a PLAY waiting for this playlist is played from it. Otherwise a service
     * holding another instance of the same playlist takes this one over, keeping its current
     * track selected. An empty playlist changes nothing.
     */
    private static void update(final Playlist loaded) {
        // A null result from a manager is dropped before anything is posted.
        if (loaded == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, since the service may have been destroyed after it was
                // posted.
                AudioService service = instance;
                if (service == null || loaded.size() == 0) {
                    return;
                }
                // The pending match comes first, and clearing pendingPlaylistId means a second
                // delivery of the same playlist does not restart playback.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                } else if (loaded.isSameAs(service.playlist) && !loaded.isIdentical(service.playlist)) {
                    // The current track is looked up by isSameAs first and then by uri alone, so
                    // it stays selected even if its title differs in the loaded copy; when neither
                    // finds it, the loaded playlist keeps its own current index.
                    int index = loaded.indexOf(service.currentItem);
                    if (index == -1 && service.currentItem != null) {
                        index = loaded.indexOfUri(service.currentItem.uri);
                    }
                    if (index != -1) {
                        loaded.setCurrentIndex(index);
                    }
                    // The track that is playing goes on; only the playlist object is swapped.
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Asks the playlist's manager to load it; the PLAY runs once onPlaylistLoaded delivers it.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int trackIndex) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        // The TITLE extra shows as now-playing text at once, before the playlist arrives.
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        // Without a load intent nothing requests the playlist, and the PLAY waits until some other
        // load delivers a playlist with this id.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent can never deliver, so the wait is dropped and ERROR sent.
                pendingPlaylistId = null;
                sendError(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * Plays the track at trackIndex; -1 means the playlist's current track, or its first. PLAY
     * for the paused track resumes it.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (trackIndex == -1) {
            // Example: with current index 3 in a five-track playlist, -1 plays track 3; with an
            // invalid current index it plays track 0.
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // A null item ends the PLAY with ERROR and leaves the current index unchanged.
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        // Resuming reuses the prepared player without preparing again; it needs both Paused and
        // the same track, otherwise the track is reopened.
        if (isPaused() && item.isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Example: stopped at 42000 ms in track A, a later PLAY of A starts at 42000 ms, while
            // a PLAY of B, or of A right after a playlist hand-off cleared resumePosition, starts
            // at 0.
            startPosition = resumePosition && item.isSameAs(stoppedItem) ? stoppedPosition : 0;
            startTrack(item);
        }
        // Set again after every PLAY, so clearing it affects only the next PLAY.
        resumePosition = true;
    }

    /**
     * Opens a track and plays it once prepared. Assets come from the app's assets, inside the
     * playlist's asset folder when it has one; everything else is a path or URL.
     */
    private void startTrack(AudioItem item) {
        // The old player goes first, so any late callback from it fails the mp == player checks.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        // TRACK_CHANGED and Preparing are broadcast before opening, so screens update even if
        // opening then fails.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.assetFolder : null;
                // Example: folder songs and uri a.mp3 open songs/a.mp3; a null or empty folder
                // uses the uri as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns, since MediaPlayer
                    // keeps its own reference.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; playback starts in onPrepared, and a failure arrives in onError.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open, a missing asset included, goes through the same retry path as a
            // playback error.
            failed(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced are ignored.
        if (mp == player) {
            // A successful prepare gives the next failing track its full number of retries.
            retryCount = 0;
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // Completion passes COMPLETED to Playlist.next, while NEXT passes MANUAL.
            advance(Playlist.AdvanceReason.COMPLETED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Retries the current track, or stops and sends ERROR once the retries are used up.
     */
    private void failed(String reason) {
        AudioItem item = currentItem;
        // Example: with MAX_RETRIES 2 a track is opened up to three times before ERROR; each retry
        // reuses startPosition, so a resumed track retries at the same point.
        if (retryCount < MAX_RETRIES && item != null) {
            retryCount++;
            startTrack(item);
            return;
        }
        releasePlayer();
        // Cleared without a broadcast, unlike in stop().
        nowPlayingText = null;
        setState(PlaybackState.Stopped);
        // The error text is formatted with the track's title and the reason.
        sendError(getString(R.string.error_playing_track, item != null ? item.title : "", reason));
    }

    private void pause() {
        // PAUSE in any state other than Playing is ignored.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is saved only while the player is prepared, so stopping while Preparing
        // keeps the position saved before.
        if (isPlaying() || isPaused()) {
            stoppedItem = currentItem;
            stoppedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Broadcasts NOW_PLAYING_TEXT_CHANGED with a null text.
        setNowPlayingText(null);
    }

    /**
     * NEXT and PREVIOUS move through the playlist and play the track they land on.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            advance(Playlist.AdvanceReason.MANUAL);
        } else {
            // Unlike NEXT, PREVIOUS never stops playback; the track previous() selects starts from
            // 0.
            playlist.previous();
            startPosition = 0;
            startTrack(playlist.getCurrentItem());
        }
    }

    /**
     * Plays the track that follows, or stops when the playlist has none.
     */
    private void advance(Playlist.AdvanceReason reason) {
        // Used by both completion and NEXT; when next returns false, playback stops and stop()
        // saves the track and position.
        if (playlist != null && playlist.next(reason)) {
            startPosition = 0;
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field lets releasePlayer be called again, and the state checks elsewhere
            // keep the player from being used before the next startTrack.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Always 0 from this service.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Lets receivers whose filters name the default category match the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
