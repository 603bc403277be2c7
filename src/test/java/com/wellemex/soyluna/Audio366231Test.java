/*
 * Runs the expandable-screen checks against Audio366231, whose four rows end with two feed
 * episodes, and checks that the notification sound is refused when external storage is missing.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio366231Test extends ExpandableScreenTests<Audio366231> {

    public Audio366231Test() {
        super(Audio366231.class, "Audio 2", 2, "http://localhost:8089/episode1.mp3",
                "Song 1", "Song 2", "Episode 1", "Episode 2");
    }

    @Test
    public void noSoundIsSetWithoutExternalStorage() throws Exception {
        allowSettingSounds();
        // Storage is removed while the write permission is granted, so the missing storage is the
        // only reason left for context-menu item 2 on row 0 to fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.contextMenu(0, 2);
        assertEquals("Can't set the notification sound: external storage is not available.",
                ShadowToast.getTextOfLatestToast());
    }
}
