/*
 * Shared screen tests. Each concrete subclass passes its activity class, its action-bar title, the
 * index and URL of a remote row, and the row titles. Every test method runs against a fresh
 * ScreenDriver, built in setUp and closed in tearDown. Tests act only through the driver's touches
 * and context menus, then read state back from the bound AudioService and AudioCacheService, the
 * views, shared preferences, toasts, dialogs and started intents. Row 0 is taken to be an asset
 * track, and rows[remoteRow] the track served from remoteUrl.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every screen does, run through the screen as the manifest starts it. Each screen's
 * test names its sample rows: an asset track (the first row), a remote file and the row count.
 */
abstract class ScreenTests<A extends AppCompatActivity> {

    private final Class<A> type;
    private final String title;
    /**
     * Row titles in list order, so indexes into this array are row positions. The next/previous
     * and share tests need at least two rows.
     */
    private final String[] rows;
    private final int remoteRow;
    private final String remoteUrl;
    ScreenDriver<A> screen;

    ScreenTests(Class<A> type, String title, int remoteRow, String remoteUrl, String... rows) {
        this.type = type;
        this.title = title;
        this.remoteRow = remoteRow;
        this.remoteUrl = remoteUrl;
        this.rows = rows;
    }

    @Before
    public void setUp() throws Exception {
        screen = new ScreenDriver<>(type);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(title, screen.activity.getSupportActionBar().getTitle().toString());
        assertEquals(rows.length, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], screen.rowTitle(i));
        }
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        screen.tapRow(remoteRow);
        assertTrue(screen.audioService().isPlaying());
        // The track title gains " (Playing)" while the track plays. The total time is the 125000
        // ms that ScreenDriver gives every source, shown as 2:05.
        assertEquals(rows[remoteRow] + " (Playing)", screen.text(R.id.track_title));
        assertEquals("2:05", screen.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.visibility(R.id.pause));
        assertEquals(View.VISIBLE, screen.list().getChildAt(remoteRow).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void pauseAndResume() throws Exception {
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertTrue(screen.audioService().isPaused());
        assertEquals(View.VISIBLE, screen.visibility(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.audioService().isPlaying());
        assertEquals(rows[0], screen.audioService().getTrackTitle());
    }

    @Test
    public void nextAndPrevious() throws Exception {
        screen.tapRow(0);
        screen.click(R.id.next);
        assertEquals(rows[1] + " (Playing)", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        // From row 0, next goes to row 1, one previous goes back to row 0, and a second previous
        // wraps to the last row. With three rows the sequence is 0, 1, 0, 2.
        assertEquals(rows[rows.length - 1], screen.audioService().getTrackTitle());
    }

    @Test
    public void seekMovesThePlayback() throws Exception {
        screen.tapRow(0);
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag. 61000 ms is 61 seconds, shown as
        // 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        assertEquals(61000, screen.audioService().getPosition());
        assertEquals("1:01", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
        screen.click(R.id.indicator_shuffle);
        screen.click(R.id.indicator_repeat);
        // Shuffle is tapped once and repeat twice. The asserted ALL_TRACKS value and toast are
        // where two taps leave repeat.
        screen.click(R.id.indicator_repeat);
        android.content.SharedPreferences prefs = screen.activity.getSharedPreferences("com.wellemex.soyluna.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks the context entry of group 6 on the row and reads the title from the newest dialog, so
     * that entry must open a dialog holding title_text.
     */
    String infoTitle(int row) throws Exception {
        screen.contextMenu(row, 6);
        return ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text);
    }

    @Test
    public void trackInfoForAnAsset() throws Exception {
        assertEquals(rows[0], infoTitle(0));
    }

    @Test
    public void trackInfoForARemoteTrack() throws Exception {
        // The artist is registered for a data source made of the remote URL and an empty header
        // map. It is found only if the screen sets the retriever's source to that same URL and
        // those same headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remoteUrl, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Podcaster");
        assertEquals(rows[remoteRow], infoTitle(remoteRow));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Podcaster", ScreenDriver.text(dialog, R.id.artist_text));
    }

    /**
     * Mounts external storage and allows the write-settings operation for this app's uid and
     * package, so that only the storage permission answer varies between the two ringtone tests.
     */
    void allowSettingSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private void answerStoragePermission(int result) throws Exception {
        allowSettingSounds();
        screen.contextMenu(0, 1);
        // After the row 0 entry of group 1 is picked, the permission answer is delivered by hand
        // with request code 1, as the system would deliver it after its prompt. settle() then runs
        // whatever that answer started.
        screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {result});
        screen.settle();
    }

    @Test
    public void setAsRingtoneWithThePermissionGranted() throws Exception {
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
        assertEquals("Set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneWithThePermissionRefused() throws Exception {
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        // With storage refused, no default ringtone gets set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareTextNamesTheTrack() throws Exception {
        screen.contextMenu(1, 4);
        // The next started activity must itself carry ACTION_SEND, so the share intent is expected
        // without a chooser wrapped around it.
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + rows[1], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayARemoteTrack() throws Exception {
        screen.contextMenu(remoteRow, 11);
        // Group 11 is expected both to cache the remote file from the sample server and to start
        // playing it.
        assertTrue(screen.cacheService().isItemCached(remoteUrl));
        assertTrue(screen.audioService().isPlaying());
        assertEquals(rows[remoteRow], screen.audioService().getTrackTitle());
    }

    @Test
    public void downloadARemoteTrackAndDeleteIt() throws Exception {
        screen.contextMenu(remoteRow, 12);
        AudioCacheService cache = screen.cacheService();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(remoteUrl).state);
        File file = new File(cache.getItemPath(remoteUrl));
        assertTrue(file.exists());
        // Group 12 downloads without any assertion about playback. Group 19 must then remove both
        // the file and the cache entry.
        screen.contextMenu(remoteRow, 19);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(remoteUrl));
    }
}
