/*
 * Wraps AudioManager focus calls for one AudioService and drives that service when focus changes.
 * There are two request styles: the AudioFocusRequest overloads pass a prepared request, while the
 * stream-type overloads register this object as the listener with the service's gain type. The
 * pausedByFocus flag links a transient loss to the later gain, so playback resumes only if it was
 * running when focus was lost.
 */
package com.wellemex.soyluna;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and follows focus changes: a loss pauses,
 * a transient loss pauses until focus returns, a duckable loss lowers the volume.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * True only between a transient loss that found playback running and the next gain or
     * permanent loss.
     */
    private boolean pausedByFocus;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, service.getFocusGain()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss clears the flag, so a later gain never restarts playback by itself.
            pausedByFocus = false;
            service.pause(false);
            service.focusState = AudioService.FocusState.NO_FOCUS;
        } else if (change == service.getFocusTransientLoss()) {
            // Read before the pause call, so it records whether playback was running when focus
            // was lost.
            pausedByFocus = service.isPlaying();
            service.pause(false);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking keeps playback going at 20% volume; the gain branch always restores full
            // volume.
            service.player.setVolume(0.2f);
            service.focusState = AudioService.FocusState.DUCKED;
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            service.player.setVolume(1f);
            service.focusState = AudioService.FocusState.FOCUSED;
            // Both must hold: playback was running at the transient loss, and the service is still
            // paused now.
            if (pausedByFocus && service.isPaused()) {
                service.resume();
            }
            pausedByFocus = false;
        }
    }
}
