/*
 * Tests AudioService and SoundboardService through their intent actions, on a fresh five-track
 * sample playlist from PlaylistTest: Song 1, Song 2, Song 3, a remote song and a live stream.
 * ShadowMediaPlayer gives every source a 2000 ms duration and no preparation delay, so playback is
 * reached as soon as the main looper is idle. Each test calls start first, then sends actions and
 * idles the looper after each one. Completion is simulated by running the looper past the 2000 ms
 * end. The tests check playback state, titles, repeat modes, the notification actions, audio focus
 * and the playlist manager's load, expand and save path.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.wellemex.soyluna.audio.action.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A wildcard type, because the tests start either AudioService or SoundboardService.
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A new playlist for every test, so current index and player state never carry over
        // between tests.
        playlist = PlaylistTest.sample();
    }

    @After
    public void tearDown() {
        // controller is set only in start, so every test must call start first.
        controller.destroy();
    }

    private void start(Class<? extends AudioService> type) {
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        // The service gets the playlist before any action, so track indexes in the intents refer
        // to it.
        service.setPlaylist(playlist);
    }

    /**
     * Both the track index and the URL go with every action, whichever of them it reads; idling
     * afterwards runs the work the action posted.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra("com.wellemex.soyluna.extra.TRACK_INDEX", index)
                .putExtra("com.wellemex.soyluna.extra.URL", "http://localhost:8089/remote1.mp3"), 0, 1);
        TestServices.idle();
    }

    private void complete() {
        // 2100 ms passes the 2000 ms duration set in setUp, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void playsATrackByIntentAndReportsIt() {
        start(AudioService.class);
        List<Intent> broadcasts = TestServices.record("com.wellemex.soyluna.broadcast.STATE_CHANGED",
                "com.wellemex.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
        send(ACTION + "PLAY", 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song 2", service.getTrackTitle());
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // The first state broadcast is Preparing, and the last text broadcast shows the title with
        // the state in brackets.
        assertEquals("Preparing", broadcasts.get(0).getStringExtra("com.wellemex.soyluna.extra.STATE"));
        assertEquals("Song 2 (Playing)", broadcasts.get(broadcasts.size() - 1).getStringExtra("com.wellemex.soyluna.extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pausesResumesSkipsAndRewinds() {
        start(AudioService.class);
        send(ACTION + "PLAY", 0);
        send(ACTION + "PAUSE", 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(ACTION + "PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send(ACTION + "SKIP", 0);
        assertEquals("Song 2", service.getTrackTitle());
        // Two rewinds from Song 2 go to Song 1 and then wrap to index 4, the live stream.
        send(ACTION + "REWIND", 0);
        send(ACTION + "REWIND", 0);
        assertEquals("Live stream", service.getTrackTitle());
        assertTrue(service.isStreaming());
        send(ACTION + "STOP", 0);
        assertTrue(service.isStopped());
        // After STOP the service reports no track, so the title is empty rather than null.
        assertEquals("", service.getTrackTitle());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        start(AudioService.class);
        // Index 4 is the last track and the default repeat mode does not wrap, so completion stops
        // playback.
        send(ACTION + "PLAY", 4);
        complete();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(ACTION + "PLAY", 2);
        complete();
        // With ONE_TRACK, completion plays index 2 again instead of moving on.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.hasTrack());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(ACTION + "PLAY", 4);
        complete();
        // With ALL_TRACKS, completion on index 4 wraps to index 0; the extra idle lets that next
        // track start before its title is read.
        TestServices.idle();
        assertEquals("Song 1", service.getTrackTitle());
    }

    @Test
    public void notificationControlsSendTheServiceActions() {
        start(AudioService.class);
        send(ACTION + "PLAY", 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Four controls: index 1 sends PAUSE and index 3 sends STOP, each fed back through
        // onStartCommand with a new start id.
        assertEquals(4, notification.actions.length);
        Intent pause = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(ACTION + "PAUSE", pause.getAction());
        service.onStartCommand(pause, 0, 2);
        assertTrue(service.isPaused());
        Intent stop = shadowOf(notification.actions[3].actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 3);
        assertTrue(service.isStopped());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void focusLossPausesUntilFocusReturns() {
        start(AudioService.class);
        send(ACTION + "PLAY", 0);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        // A transient loss pauses and the later gain resumes; after a permanent loss the test only
        // checks that playback pauses.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardActionsPlayPauseAndStopClips() {
        start(SoundboardService.class);
        // The soundboard service uses its own action prefix, including conditional
        // PAUSE_IF_PLAYING and PLAY_IF_PAUSED.
        String action = "com.wellemex.soyluna.soundboard.action.";
        send(action + "PLAY", 0);
        assertTrue(service.isPlaying());
        send(action + "PAUSE_IF_PLAYING", 0);
        assertTrue(service.isPaused());
        send(action + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());
        send(action + "PAUSE", 0);
        assertTrue(service.isPaused());
        send(action + "SKIP", 0);
        assertEquals("Song 2", service.getTrackTitle());
        send(action + "REWIND", 0);
        assertEquals("Song 1", service.getTrackTitle());
        send(action + "URL", 0);
        // URL plays the URL extra itself, and with no title the service reports the URL as the
        // title.
        assertEquals("http://localhost:8089/remote1.mp3", service.getTrackTitle());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        send(action + "STOP", 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void playlistManagerLoadsExpandsAndSaves() throws Exception {
        start(AudioService.class);
        String broadcast = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.";
        // Broadcast order in this test: NOT_LOADED, then EXPANDED and SAVED, then LOADED, at
        // indexes 0 to 3.
        List<Intent> broadcasts = TestServices.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED");
        context.startService(Audio366231_PlaylistManager.createLoadIntent(context, "Audio366231_playlist.json"));
        TestServices.runStarted();
        // No playlist file exists yet, so the first load fails with status NOT_FOUND.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra("com.wellemex.soyluna.PlaylistManager.extra.STATUS"));

        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio366231/playlist_832988_702461_366231";
        // The current playlist has only a path and no tracks; EXPAND fills it from the four
        // resource arrays.
        Audio366231_PlaylistManager.setCurrentPlaylist(builder.build());
        // The feed URLs use port 8089, so the server runs on that port, and it runs only during
        // expansion; the later load works from the saved file alone.
        try (SampleServer server = new SampleServer(8089)) {
            context.startService(new Intent("com.wellemex.soyluna.Audio366231.PlaylistManager.action.EXPAND", null,
                    context, Audio366231_PlaylistManager.class)
                    .putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366231_track_files)
                    .putExtra("com.wellemex.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366231_track_titles)
                    .putExtra("com.wellemex.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366231_track_descriptions)
                    .putExtra("com.wellemex.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366231_track_types)
                    .putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", "Audio366231_playlist.json")
                    .putExtra("com.wellemex.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
            TestServices.runStarted();
        }
        assertEquals(broadcast + "PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals(broadcast + "PLAYLIST_SAVED", broadcasts.get(2).getAction());
        // SAVE_AFTER_EXPANDING makes the manager save right after expanding and record the SAVED
        // status.
        assertEquals(PlaylistStatus.SAVED, Audio366231_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertTrue(new File(context.getFilesDir(), "Audio366231_playlist.json").exists());
        assertEquals(4, Audio366231_PlaylistManager.getCurrentPlaylist().size());

        // Clearing the current playlist makes the next load rebuild it from the file, with
        // "Episode 1" at index 2.
        Audio366231_PlaylistManager.setCurrentPlaylist(null);
        context.startService(Audio366231_PlaylistManager.createLoadIntent(context, "Audio366231_playlist.json"));
        TestServices.runStarted();
        assertEquals(broadcast + "PLAYLIST_LOADED", broadcasts.get(3).getAction());
        assertNotNull(Audio366231_PlaylistManager.getCurrentPlaylist());
        assertEquals("Episode 1", Audio366231_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }
}
