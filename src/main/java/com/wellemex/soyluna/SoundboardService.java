/*
 * Plays soundboard sounds as a service built on AudioService, which supplies the inherited player,
 * playbackState, focusState and audioFocusHelper used here. Intents arriving in onStartCommand are
 * matched against action strings and routed to the inherited playback controls. Audio focus is
 * requested before play and abandoned on release, through a cached AudioFocusRequest on API 26 and
 * later or the legacy stream call before that. Most playback callbacks are left empty because the
 * soundboard tracks no progress of its own.
 */
package com.wellemex.soyluna;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Prepared AudioFocusRequest.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * Reports a permanent focus gain, even though the request built below asks only for transient
     * focus that may duck.
     */
    @Override
    final int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getFocusTransientLoss() {
        return AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
    }

    /**
     * The empty hooks below mean no buffering, source, start, stop, completion or position
     * bookkeeping happens for soundboard sounds.
     */
    @Override
    protected final void onBufferingUpdate() {
        // Do nothing
    }

    @Override
    protected final void onDataSource(String originalSource) {
        // Do nothing
    }

    @Override
    protected final void onStartPlayback() {
        // Do nothing
    }

    @Override
    protected final void onStopPlayback() {
        // Do nothing
    }

    @Override
    protected final void onCompletion() {
        // Do nothing
    }

    @Override
    protected final void onTrackPosition(String uuid, long position) {
        // Do nothing
    }

    /**
     * onStartCommand compares intents through these getters, so changing a string here also
     * changes which intents are accepted.
     */
    @Override
    public final String getSkipAction() {
        return "com.wellemex.soyluna.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.wellemex.soyluna.soundboard.action.REWIND";
    }

    @Override
    public final String getPlayAction() {
        return "com.wellemex.soyluna.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.wellemex.soyluna.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.wellemex.soyluna.soundboard.action.STOP";
    }

    /**
     * Builds the focus request once and reuses it.
     */
    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Building once and caching means the same object is passed when abandoning focus as when
        // requesting it.
        if (focusRequest == null) {
            // Accepting delayed gain lets the grant arrive later. Pause-when-ducked makes the
            // system notify the listener instead of lowering the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    /**
     * Abandons audio focus if it is held.
     */
    @Override
    final void releaseFocus() {
        // focusState drops to NO_FOCUS only when the abandon call reports success, so after a
        // failure it stays FOCUSED and the next release tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == AudioService.FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildFocusRequest())) {
                focusState = AudioService.FocusState.NO_FOCUS;
            }
        }
        else {
            if (focusState == AudioService.FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                focusState = AudioService.FocusState.NO_FOCUS;
            }
        }
    }

    /**
     * The service is being bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return a connection to the service
        return new ServiceBinder<>(this);
    }

    /**
     * The media player is ready for playback.
     *
     * @param mediaPlayer The Android media player object that reported prepares.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the player is ready. The notification reads as the title plus the localized
        // playing label in parentheses, e.g. "Song (" + label + ")".
        setPlaybackState(AudioService.PlaybackState.Playing);

        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Actions are matched by exact string. A null intent or an unknown action changes
            // nothing. Three actions use literal strings with no getter.
            if (getPlayAction().equals(action)) {
                // Play a sound
                startPlayback(intent);
            }
            else if (getPauseAction().equals(action)) {
                // User requested a pause
                pause(true);
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.wellemex.soyluna.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.wellemex.soyluna.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.wellemex.soyluna.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system will not recreate this service after killing it until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void startPlayback(Intent intent) {
        // Restart the sound if it is already playing
        if (playbackState == AudioService.PlaybackState.Playing) {
            // If a sound is already playing, a repeated play seeks to zero first so it restarts
            // from the beginning. Players that cannot seek go straight to the base start.
            if (player != null) {
                // If the player supports seeking, skip to the beginning
                if (player.supportsCommand(PlaybackController.MediaCommand.SEEK_TO)) {
                    player.seekTo(0);
                }
            }
        }

        super.startPlayback(intent);
    }

    /**
     * Requests audio focus if it is not held yet.
     */
    @Override
    final void requestFocus() {
        // Mirrors releaseFocus: FOCUSED is set only when the request succeeds, and no request is
        // made while focus is already held or no helper exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != AudioService.FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(buildFocusRequest())) {
                focusState = AudioService.FocusState.FOCUSED;
            }
        }
        else {
            if (focusState != AudioService.FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioService.FocusState.FOCUSED;
            }
        }
    }
}
