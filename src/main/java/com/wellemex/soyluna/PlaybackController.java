/*
 * Holds one MediaPlayer for the current track of its AudioService and turns the service's commands
 * into player calls. prepare releases any earlier player, builds a new one and prepares it
 * asynchronously. The player's prepared, completion and error callbacks come to this class, which
 * starts playback once prepared and forwards each event to the service. Until a track is prepared,
 * seek, play, pause and stop do nothing, and position and duration read -1.
 */
package com.wellemex.soyluna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Wraps the MediaPlayer of an AudioService for one track at a time. It starts playback itself once
 * the track is prepared, then tells the service.
 */
class PlaybackController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    enum MediaCommand { PLAY, PAUSE, STOP, SEEK_TO }

    private final AudioService service;
    private MediaPlayer mediaPlayer;
    private AudioItem item;
    private boolean prepared;

    PlaybackController(AudioService service) {
        this.service = service;
    }

    /**
     * Asset tracks open from the playlist folder; remote files play from their cached copy when
     * the cache has one, else from their URL, as streams do.
     */
    void prepare(AudioItem item, String folder) throws IOException {
        // Releasing first keeps at most one MediaPlayer alive and clears prepared, so commands are
        // ignored until the new track is ready.
        release();
        this.item = item;
        mediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback with the screen off.
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        if (item.isAsset()) {
            // The asset path is folder + "/" + uri. try-with-resources closes the descriptor once
            // setDataSource returns.
            try (AssetFileDescriptor fd = service.getAssets().openFd(folder + "/" + item.uri)) {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            // A cached copy known to AudioCacheMap is played in place of the URL.
            String cached = AudioCacheMap.cachedFile(item.uri);
            mediaPlayer.setDataSource(cached != null ? cached : item.uri);
        }
        // Returns at once; onPrepared follows on success, and onError on failure.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        service.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        service.onTrackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        service.onPlayerError("Playback error " + what);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    boolean supportsCommand(MediaCommand command) {
        // SEEK_TO is refused only for a stream item; with no item loaded, every command is
        // allowed.
        return command != MediaCommand.SEEK_TO || item == null || !item.source.isStream();
    }

    void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        }
    }

    void play() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    void pause() {
        // Checks isPlaying first so that a player that is not playing is never paused.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void stop() {
        if (prepared) {
            mediaPlayer.stop();
        }
    }

    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        item = null;
    }

    void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }
}
