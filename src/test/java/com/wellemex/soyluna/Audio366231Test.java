package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio366231Test extends ScreenTests<Audio366231> {

    public Audio366231Test() {
        super(Audio366231.class, "Audio 2", 2, "http://localhost:8089/episode1.mp3",
                "Song 1", "Song 2", "Episode 1", "Episode 2");
    }

    @Test
    public void reopeningLoadsTheSavedPlaylist() throws Exception {
        screen.server.close();
        String broadcast = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.";
        List<android.content.Intent> results = TestServices.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED");
        Audio366231 reopened = screen.open(Audio366231.class);
        assertEquals(broadcast + "PLAYLIST_LOADED", results.get(0).getAction());
        assertEquals(1, results.size());
        assertEquals(4, ((RecyclerView) reopened.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        List<android.content.Intent> expanded = TestServices.record(
                "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        screen.settle();
        assertEquals(1, expanded.size());
        assertEquals(PlaylistStatus.SAVED, Audio366231_PlaylistManager.readStatus(screen.activity));
        assertEquals("Episode 2", screen.rowTitle(3));
    }

    @Test
    public void trackInfoForARemoteTrack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8089/episode1.mp3",
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Podcaster");
        assertEquals("Episode 1", infoTitle(2));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Podcaster", ScreenDriver.text(dialog, R.id.artist_text));
    }

    @Test
    public void noSoundIsSetWithoutExternalStorage() throws Exception {
        allowSettingSounds();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.contextMenu(0, 2);
        assertEquals("Can't set the notification sound: external storage is not available.",
                ShadowToast.getTextOfLatestToast());
    }
}
