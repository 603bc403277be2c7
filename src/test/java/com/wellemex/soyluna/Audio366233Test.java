package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio366233Test extends ScreenTests<Audio366233> {

    private static final String BROADCAST = "com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.";

    public Audio366233Test() {
        super(Audio366233.class, "Audio 3", 1, "http://localhost:8089/episode1.mp3",
                "Song 1", "Episode 1", "Episode 2", "Live stream");
    }

    @Test
    public void reopeningLoadsTheSavedPlaylist() throws Exception {
        screen.server.close();
        List<Intent> results = TestServices.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_EXPANDED");
        Audio366233 reopened = screen.open(Audio366233.class);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", results.get(0).getAction());
        assertEquals(1, results.size());
        assertEquals(4, ((RecyclerView) reopened.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        List<Intent> expanded = TestServices.record(BROADCAST + "PLAYLIST_EXPANDED");
        screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        screen.settle();
        assertEquals(1, expanded.size());
        assertEquals("Live stream", screen.rowTitle(3));
    }

    @Test
    public void trackInfoForARemoteTrack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8089/episode2.mp3",
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        assertEquals("Episode 2", infoTitle(2));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Season 1", ScreenDriver.text(dialog, R.id.album_text));
    }

    @Test
    public void trackInfoForTheStream() throws Exception {
        assertTrue(infoTitle(3).contains("Sample Artist - Song, Live"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ScreenDriver.text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void goToCurrentTrackWithNothingPlaying() throws Exception {
        screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }
}
