package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio366228Test {

    private ScreenDriver<Audio366228> screen;

    @Before
    public void setUp() throws Exception {
        screen = new ScreenDriver<>(Audio366228.class);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void listShowsTheSampleTracks() {
        assertEquals(5, screen.list().getAdapter().getItemCount());
        assertEquals("Song 1", screen.rowTitle(0));
        assertEquals("Live stream", screen.rowTitle(4));
        assertEquals("Audio 1", screen.activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        screen.tapRow(1);
        assertTrue(screen.audioService().isPlaying());
        assertEquals("Song 2 (Playing)", screen.text(R.id.track_title));
        assertEquals("2:05", screen.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.visibility(R.id.pause));
        assertEquals(View.VISIBLE, screen.list().getChildAt(1).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void pauseAndResume() throws Exception {
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertTrue(screen.audioService().isPaused());
        assertEquals(View.VISIBLE, screen.visibility(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.audioService().isPlaying());
        assertEquals("Song 1", screen.audioService().getTrackTitle());
    }

    @Test
    public void nextAndPrevious() throws Exception {
        screen.tapRow(0);
        screen.click(R.id.next);
        assertEquals("Song 2 (Playing)", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("Live stream", screen.audioService().getTrackTitle());
    }

    @Test
    public void seekMovesThePlayback() throws Exception {
        screen.tapRow(0);
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        assertEquals(61000, screen.audioService().getPosition());
        assertEquals("1:01", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
        screen.click(R.id.indicator_shuffle);
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        android.content.SharedPreferences prefs = screen.activity.getSharedPreferences("com.wellemex.soyluna.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAnAsset() throws Exception {
        screen.contextMenu(0, 6);
        assertEquals("Song 1", ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void trackInfoForTheStream() throws Exception {
        screen.contextMenu(4, 6);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ScreenDriver.text(dialog, R.id.title_text).contains("Sample Artist - Song, Live"));
        assertTrue(ScreenDriver.text(dialog, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
    }

    private void allowSettingSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.app.AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void setAsRingtoneWithThePermissionGranted() throws Exception {
        allowSettingSounds();
        screen.contextMenu(0, 1);
        screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
        assertEquals("Set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneWithThePermissionRefused() throws Exception {
        allowSettingSounds();
        screen.contextMenu(0, 1);
        screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void streamCannotBeARingtone() throws Exception {
        allowSettingSounds();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.contextMenu(4, 1);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTextNamesTheTrack() throws Exception {
        screen.contextMenu(1, 4);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadARemoteTrackAndDeleteIt() throws Exception {
        screen.contextMenu(3, 12);
        AudioCacheService cache = screen.cacheService();
        String url = "http://localhost:8089/remote1.mp3";
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());
        screen.contextMenu(3, 19);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
    }
}
