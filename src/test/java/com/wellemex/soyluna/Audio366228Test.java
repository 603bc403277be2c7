/*
 * Runs the shared screen checks against Audio366228, with five rows, where row 3 is the remote
 * file at the given URL. It adds two checks for the live stream in row 4: its info dialog shows
 * the stream's listener figures, and it is refused as a ringtone.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio366228Test extends ScreenTests<Audio366228> {

    public Audio366228Test() {
        super(Audio366228.class, "Audio 1", 3, "http://localhost:8089/remote1.mp3",
                "Song 1", "Song 2", "Song 3", "Remote song", "Live stream");
    }

    @Test
    public void trackInfoForTheStream() throws Exception {
        // Row 4 is the live stream, so its info dialog also carries the listener counts read from
        // the stream.
        assertTrue(infoTitle(4).contains("Sample Artist - Song, Live"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ScreenDriver.text(dialog, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
    }

    @Test
    public void streamCannotBeARingtone() throws Exception {
        allowSettingSounds();
        // The storage permission is granted first, so the toast can only come from the stream
        // check, not from a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.contextMenu(4, 1);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
