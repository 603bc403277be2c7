/*
 * Tests Playlist on its own: indexes and identity, next and previous under each repeat mode,
 * shuffle order, saving and loading through PlaylistLoader, and feed expansion through
 * PlaylistExpander. sample() builds the five-track Audio366228 playlist from resource arrays and
 * is also used by AudioServiceTest. The expander test runs a local SampleServer that serves a
 * two-episode feed and answers 404 for a missing file.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the five Audio366228 tracks: three assets, a remote file at index 3 and a live stream
     * at index 4.
     */
    static Playlist sample() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio366228/playlist_832988_702461_366228";
        return builder.addTracks(context, R.array.Audio366228_track_files, R.array.Audio366228_track_titles,
                R.array.Audio366228_track_descriptions, R.array.Audio366228_track_types).build();
    }

    @Test
    public void indexesAndIdentity() {
        Playlist playlist = sample();
        assertEquals(5, playlist.size());
        // A new playlist has no current track, so the index is -1 and getCurrentItem is null.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertNull(playlist.getItem(5));
        assertNull(playlist.getItem(-1));
        assertTrue(playlist.getItem(3).isCacheable());
        assertTrue(playlist.getItem(4).source.isStream());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals(3, playlist.indexOfUri("http://localhost:8089/remote1.mp3"));
        assertFalse(playlist.matches(null));
        // Two playlists built separately from the same arrays match; null never matches.
        assertTrue(playlist.matches(sample()));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        // Only the Audio366231 arrays count as expandable; the Audio366228 arrays do not.
        assertFalse(Playlist.isExpandable(context, R.array.Audio366228_track_types, R.array.Audio366228_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio366231_track_types, R.array.Audio366231_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = sample();
        playlist.setCurrentIndex(4);
        // With the default repeat mode, completing the last track returns null and clears the
        // current index to -1.
        assertNull(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(4);
        // A manual advance from index 4 wraps to Song 1, and going back from there wraps to the
        // live stream at 4.
        assertEquals("Song 1", playlist.advance(Playlist.AdvanceReason.MANUAL).title);
        assertEquals("Live stream", playlist.playPrevious().title);

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 4 on completion, while a manual advance still moves on and wraps
        // to 0.
        assertEquals(4, playlist.indexOf(playlist.advance(Playlist.AdvanceReason.COMPLETED)));
        assertEquals(0, playlist.indexOf(playlist.advance(Playlist.AdvanceReason.MANUAL)));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(4);
        // ALL_TRACKS wraps a completion on the last track back to index 0.
        assertEquals(0, playlist.indexOf(playlist.advance(Playlist.AdvanceReason.COMPLETED)));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrack() {
        Playlist playlist = sample();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffling keeps the current track where it is, so index 2 stays current.
        playlist.shuffle();
        assertEquals(2, playlist.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            seen.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        // Five completions visit all five tracks once each, and after the last one the playlist
        // ends at -1 because repeat is off.
        assertEquals(5, seen.size());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist playlist = sample();
        playlist.title = "Sample";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Title, modes and current index are set before saving, so loading back has to restore
        // each of them.
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        // load only reads the file; read builds the Playlist from what was read.
        assertTrue(loader.isFinished());
        Playlist loaded = loader.read(context);
        assertEquals(playlist.id, loaded.id);
        assertEquals("Sample", loaded.title);
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(5, loaded.size());
        assertTrue(loaded.getItem(4).source.isStream());
        assertEquals("Song 2", loaded.getItem(1).title);
    }

    @Test
    public void loaderReportsMissingAndOldFiles() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        new Playlist.PlaylistLoader(sample()).save(context, "old.json");
        File file = context.getFileStreamPath("old.json");
        // 25 * 3600 * 1000 = 90,000,000 ms, a little over a day back; the old file still loads and
        // its timestamp is kept as it is.
        long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        file.setLastModified(dayAgo);
        loader.load(context, "old.json");
        assertEquals(file.lastModified(), loader.timestamp);
    }

    @Test
    public void expanderTurnsFeedsIntoTracksAndKeepsOtherEntries() throws Exception {
        try (SampleServer server = new SampleServer(0)) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
            // The asset entry is kept as it is, and the feed entry is replaced by its two
            // episodes, giving three tracks.
            Playlist playlist = expander.setTracks(new String[] {"song1.mp3", server.url("feed.xml")},
                    new String[] {"Song 1", "Podcast"}, new String[] {"", ""},
                    new String[] {"asset", "podcast"}).build();
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Episode 2", playlist.getItem(2).title);
            assertEquals("The second episode", playlist.getItem(2).description);
            assertEquals("http://localhost:8089/episode2.mp3", playlist.getItem(2).uri);
            assertTrue(playlist.getItem(1).isCacheable());
            // The folder comes from the id given to the expander.
            assertEquals("id", playlist.folder);

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "Title");
            // A feed that can't be fetched makes build return null instead of a partial playlist.
            assertNull(failing.setTracks(new String[] {server.url("missing.xml")}, new String[] {"P"},
                    new String[] {""}, new String[] {"podcast"}).build());
        }
    }
}
