/*
 * Runs the expandable-screen checks against Audio366233, adds a bitrate check for the live stream
 * in row 3, and checks the toast shown when asked to go to the current track before anything has
 * played.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio366233Test extends ExpandableScreenTests<Audio366233> {

    public Audio366233Test() {
        super(Audio366233.class, "Audio 3", 1, "http://localhost:8089/episode1.mp3",
                "Song 1", "Episode 1", "Episode 2", "Live stream");
    }

    @Test
    public void trackInfoForTheStream() throws Exception {
        // Row 3 is the live stream; its dialog shows the stream bitrate rather than listener
        // counts.
        assertTrue(infoTitle(3).contains("Sample Artist - Song, Live"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ScreenDriver.text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void goToCurrentTrackWithNothingPlaying() throws Exception {
        // No track has been played in this test, so there is no current index to scroll to and
        // only the toast is shown.
        screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }
}
