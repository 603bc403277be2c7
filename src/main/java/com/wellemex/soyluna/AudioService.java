/*
 * Runs audio playback as an Android service that is both started and bound. Commands arrive as
 * intent actions in onStartCommand or as direct calls from a bound client, and each one moves the
 * current item through play, pause, resume, skip, rewind or stop. Playing an item asks
 * PlaybackController to prepare it asynchronously. The controller's prepared, completion and error
 * callbacks come back into onPrepared, onTrackCompleted and onPlayerError. Every state change goes
 * through setPlaybackState, which mirrors the state into the playlist, broadcasts STATE_CHANGED
 * locally and starts a once-a-second position ticker while playing; the foreground notification is
 * rebuilt after each change and removed by stop.
 */
package com.wellemex.soyluna;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through a PlaybackController, keeps a foreground notification
 * with the playback controls while it has a track, and reports its state as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * The constant names go out as the STATE extra through name(), so renaming one changes what
     * receivers see.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Lets requestFocus and releaseFocus skip the system call when focus is already held or
     * already given up.
     */
    enum FocusState { NO_FOCUS, FOCUSED, DUCKED }

    /**
     * Prefixes for the actions this service accepts, the extra keys it reads and writes, and the
     * local broadcasts it sends; for example, ACTION + "PLAY" is the play action.
     */
    private static final String ACTION = "com.wellemex.soyluna.audio.action.";
    private static final String EXTRA = "com.wellemex.soyluna.extra.";
    private static final String BROADCAST = "com.wellemex.soyluna.broadcast.";

    /**
     * Playlist a PlaylistManager loaded last, for a PLAY that waits for its PLAYLIST_LOAD_INTENT.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Index the service starts from when it plays a handed-over playlist by itself.
     */
    public int startIndex;
    /**
     * Off by default, and only setPlaylist reads it, so turning it on after a playlist is set
     * starts nothing until the next setPlaylist.
     */
    private boolean autoPlay;
    /**
     * Changed through setPlaybackState, which keeps the playlist's copy and the STATE_CHANGED
     * broadcast in step with it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackController player;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    private Playlist playlist;
    /**
     * Item being played: the playlist's current item, or a URL played on its own.
     */
    private AudioItem currentItem;
    /**
     * Kept here because refreshNotification rebuilds the whole notification on every call and
     * needs the last text.
     */
    private String notificationText = "";
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver playlistLoadedReceiver;
    /**
     * Created when the service object is constructed on the main thread, so the ticker runs on the
     * same thread as the player callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each run broadcasts POSITION_CHANGED, calls onTrackPosition and reposts itself one second
     * later. The first run after the state leaves Playing ends the chain, and stop also removes
     * any pending run.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                sendLocal("POSITION_CHANGED", EXTRA + "SEEK_POSITION", getPosition());
                onTrackPosition(currentItem.uri, getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * The stored playlist must be set before the PLAYLIST_LOADED broadcast arrives, because
     * waitForPlaylist's receiver reads this static field at that moment and ignores a playlist
     * with another id.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the expanded playlist. A service playing the source playlist keeps its track; it takes
     * the expanded list at the next setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        player = new PlaybackController(this);
        // Notification channels exist only from API 26. The id "audio_player" must match the one
        // refreshNotification passes to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // stop releases the player, gives up focus and leaves the foreground before the service
        // goes away.
        stop();
        // A playlist wait still in progress would otherwise leave its receiver registered with the
        // local broadcast manager after the service is gone.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            playUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // If the process is killed, the system does not recreate the service to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Adopts the playlist; with auto-play on, plays it from startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Both checks matter. With autoPlay on and startIndex 2, a three-item playlist plays item
        // 2 at once, while a two-item playlist is only adopted and waits for PLAY.
        if (autoPlay && playlist != null && playlist.isValidIndex(startIndex)) {
            playIndex(startIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPosition() {
        // -1 means there is no track, either because the service is stopped or because no item is
        // set.
        return hasTrack() ? player.getPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.source.isStream();
    }

    public boolean hasTrack() {
        // A preparing item counts as a track, since play sets currentItem before it prepares.
        return playbackState != PlaybackState.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return hasTrack() ? currentItem : null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // Falls back to the URI when the title is null or empty.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public void seekTo(int ms) {
        // For a stream item the controller refuses SEEK_TO, so nothing is sought and no
        // POSITION_CHANGED is sent.
        if (hasTrack() && player.supportsCommand(PlaybackController.MediaCommand.SEEK_TO)) {
            player.seekTo(ms);
            sendLocal("POSITION_CHANGED", EXTRA + "SEEK_POSITION", ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Writes straight into the shared playlist, so advance uses the new mode at the next
            // track end. With no playlist the call does nothing and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    int getFocusTransientLoss() {
        return AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * Built anew on each call. On API 26 and later both requestFocus and releaseFocus pass it to
     * the helper, with the helper as the change listener.
     */
    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
    }

    void requestFocus() {
        // Skips the request when focus is already FOCUSED. The state changes only if the helper
        // reports success, and play and resume carry on either way.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(buildFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void releaseFocus() {
        // Skips the call when no focus is held, and clears the state only when the helper reports
        // that focus was given up.
        if (focusState != FocusState.NO_FOCUS && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(buildFocusRequest()) : audioFocusHelper.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist, resuming it if it is the paused track. A PLAY for another
     * playlist (PLAYLIST_ID) first has that playlist loaded through PLAYLIST_LOAD_INTENT.
     */
    void startPlayback(Intent intent) {
        // -1 when the extra is absent, which isValidIndex rejects, so the fallback chain below
        // chooses the track.
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Waits only when the caller names a playlist other than the one held and also supplies
        // the load intent; otherwise the held playlist is used.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent, index);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            sendLocal("ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.error_no_playlist));
            return;
        }
        // The track is chosen in this order: the requested index, then the playlist's current
        // index, then startIndex. For example, a PLAY without TRACK_INDEX on a playlist whose
        // current index is 3 replays item 3.
        int track = playlist.isValidIndex(index) ? index
                : playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        // Resumes only when paused on that very item. Comparing with currentItem keeps a paused
        // URL from playUrl from being taken for the playlist's track.
        if (isPaused() && track == playlist.getCurrentIndex() && playlist.getItem(track).matches(currentItem)) {
            resume();
        } else {
            playIndex(track);
        }
    }

    private void waitForPlaylist(final String playlistId, String prefix, PendingIntent loadIntent, final int index) {
        // Only one wait exists at a time: a newer PLAY for another playlist replaces the earlier
        // receiver, so only the latest request can play.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is one-shot and unregisters itself on the first PLAYLIST_LOADED,
                // whatever that broadcast carries.
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                Playlist loaded = loadedPlaylist;
                // If the stored playlist has another id or lacks the index, the broadcast is used
                // up and nothing plays.
                if (loaded != null && playlistId.equals(loaded.id) && loaded.isValidIndex(index)) {
                    playlist = loaded;
                    playIndex(index);
                }
            }
        };
        // The action is built from the caller's prefix so that it matches the loader's broadcast
        // name.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is sent, so a quick reply cannot arrive before anyone
        // is listening.
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sendLocal("ERROR", EXTRA + "ERROR_MESSAGE", e.toString());
        }
    }

    void playIndex(int index) {
        // The index is set before play, so getCurrentItem, advance and the resume check in
        // startPlayback all see this track.
        playlist.setCurrentIndex(index);
        play(playlist.getItem(index));
    }

    private void play(AudioItem item) {
        // Set before preparing, so hasTrack and getTrackTitle describe the new item. If prepare
        // fails, onPlayerError's stop clears it again.
        currentItem = item;
        requestFocus();
        // Subclass hook that receives the raw URI before the player opens it.
        onDataSource(item.uri);
        try {
            // Asset items are opened relative to the playlist folder; a URL played on its own with
            // no playlist passes a null folder.
            player.prepare(item, playlist != null ? playlist.folder : null);
        } catch (IOException e) {
            onPlayerError(e.toString());
            return;
        }
        // Preparing is announced only after prepare returns without error. Playing comes later,
        // from onPrepared.
        setPlaybackState(PlaybackState.Preparing);
        sendLocal("TRACK_CHANGED", null, null);
        setNotificationText(getTrackTitle());
        refreshNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called by PlaybackController after it has already started the player, so this method
        // reports playback rather than starting it.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
        onStartPlayback();
    }

    void onTrackCompleted() {
        onCompletion();
        // Advances only when the finished item is still the playlist's current one, so a URL from
        // playUrl ends in stop. With COMPLETED, ONE_TRACK replays the item, ALL_TRACKS wraps to
        // the start, and OFF returns null after the last item.
        AudioItem next = playlist != null && currentItem.matches(playlist.getCurrentItem())
                ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : null;
        if (next != null) {
            // Uses play rather than playIndex because advance has already moved the current index.
            play(next);
        } else {
            stop();
        }
    }

    void onPlayerError(String message) {
        // Stops first, so listeners see the Stopped STATE_CHANGED before the ERROR message.
        stop();
        sendLocal("ERROR", EXTRA + "ERROR_MESSAGE", message);
    }

    void setPlaybackState(PlaybackState state) {
        // The playlist keeps its own copy so that code holding only the playlist can see the
        // state.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
        if (state == PlaybackState.Playing) {
            // Removing before posting keeps a single ticker chain, so a resume or a repeated
            // Playing does not double the reports.
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
        sendLocal("NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT", text);
    }

    /**
     * Posts the foreground notification: the now-playing text and previous, play or pause, next
     * and stop controls that send this service's actions.
     */
    void refreshNotification() {
        // The channel id must be the one created in onCreate. The notification is ongoing, so it
        // cannot be swiped away while the service is in the foreground.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous), control(getRewindAction()));
        // The middle button toggles: it shows pause while playing, and otherwise play, which sends
        // PLAY and goes through startPlayback.
        if (isPlaying()) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_context_menu_pause), control(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_context_menu_play), control(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next), control(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop), control(getStopAction()));
        // Each call replaces the notification under the same id and keeps the service in the
        // foreground; stop removes it.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private PendingIntent control(String action) {
        // Using the action's hashCode as the request code gives each action its own PendingIntent
        // instead of letting one overwrite another. getClass() sends the action to a subclass when
        // one is running.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Does nothing unless the state is Playing, for example while a track is still preparing.
     */
    void pause(boolean userRequested) {
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            refreshNotification();
        }
    }

    void resume() {
        // requestFocus does nothing if focus is still held.
        requestFocus();
        player.play();
        setPlaybackState(PlaybackState.Playing);
        refreshNotification();
    }

    void skip() {
        // A MANUAL advance always moves and wraps, so a skip on the last track goes to the first;
        // null comes back only for an empty playlist.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != null) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        // playPrevious wraps from the first item to the last.
        if (playlist != null && playlist.playPrevious() != null) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    void stop() {
        // The ticker is removed first, so no POSITION_CHANGED runs after the player is released.
        handler.removeCallbacks(positionTicker);
        player.stop();
        player.release();
        releaseFocus();
        onStopPlayback();
        currentItem = null;
        // Only a real change is broadcast, so a stop on an already stopped service, such as
        // onDestroy after STOP, sends no second STATE_CHANGED.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            setNotificationText("");
        }
        // true also removes the notification.
        stopForeground(true);
    }

    /**
     * Plays the URL extra on its own, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "URL");
        if (url != null) {
            // The URL serves as both URI and title, with an empty description and a REMOTE source.
            // The playlist's current index is left alone, so the end of this track leads to stop.
            play(new AudioItem(url, url, "", AudioItem.Source.REMOTE));
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // When nothing is paused, this falls back to a full PLAY using the same intent's extras.
        if (isPaused()) {
            resume();
        } else {
            startPlayback(intent);
        }
    }

    /**
     * Empty hooks for subclasses. Of them, the service calls onDataSource, onStartPlayback,
     * onStopPlayback, onCompletion and onTrackPosition at the points above.
     */
    protected void onBufferingUpdate() {
    }

    protected void onDataSource(String originalSource) {
    }

    protected void onStartPlayback() {
    }

    protected void onStopPlayback() {
    }

    protected void onCompletion() {
    }

    protected void onTrackPosition(String uuid, long position) {
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendLocal(String name, String extra, Object value) {
        Intent intent = broadcast(name);
        // Only Integer and String values are passed in. A null value adds no extra, as for
        // TRACK_CHANGED.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value != null) {
            intent.putExtra(extra, (String) value);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
