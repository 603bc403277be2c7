/*
 * Runs every ScreenTests check as well, and builds the manager's broadcast prefix from the screen
 * class name, e.g. Audio366231 gives
 * "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.". Both added tests expect four rows
 * in the list.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import java.util.List;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The jobs of a screen whose playlist holds a podcast feed: opening it expands the feed through
 * its PlaylistManager and saves the result, reopening loads that, refresh expands again.
 */
abstract class ExpandableScreenTests<A extends AppCompatActivity> extends ScreenTests<A> {

    private final Class<A> type;
    private final String broadcast;

    ExpandableScreenTests(Class<A> type, String title, int remoteRow, String remoteUrl, String... rows) {
        super(type, title, remoteRow, remoteUrl, rows);
        this.type = type;
        broadcast = "com.wellemex.soyluna." + type.getSimpleName() + ".PlaylistManager.broadcast.";
    }

    @Test
    public void reopeningLoadsTheSavedPlaylist() throws Exception {
        // With the server closed, only the playlist saved when the screen was first opened can
        // supply the four rows.
        screen.server.close();
        List<Intent> results = TestServices.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED");
        A reopened = screen.open(type);
        assertEquals(broadcast + "PLAYLIST_LOADED", results.get(0).getAction());
        // Exactly one result: the saved file is loaded and the feed is not expanded again.
        assertEquals(1, results.size());
        assertEquals(4, ((RecyclerView) reopened.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        List<Intent> expanded = TestServices.record(broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED");
        // A refresh has to expand the feed and save it again, which gives two broadcasts, with the
        // same four rows afterwards.
        screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        screen.settle();
        assertEquals(2, expanded.size());
        assertEquals(4, screen.list().getAdapter().getItemCount());
    }
}
