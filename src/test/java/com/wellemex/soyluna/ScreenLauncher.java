/*
 * Finds the named screen among this package's launcher activities by the ending of its class name
 * and opens it through ScreenDriver, with the same setup the tests use. It then prints the
 * screen's title, rows, current track, times and control states to standard output. A name with no
 * launcher entry throws instead of printing.
 */
package com.wellemex.soyluna;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's start command, not a test: starts the screen named by -Dscreen (Audio366228 by
 * default) from the manifest's launcher entries, as the launcher would, and prints what it shows.
 * Run it with: mvn -q test -Dtest=ScreenLauncher -Dscreen=Audio366231
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio366228");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching "." + name means that Audio366231 matches com.wellemex.soyluna.Audio366231
            // but not a class whose simple name merely ends in those letters. The first match
            // wins.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                try (ScreenDriver<?> driver = new ScreenDriver<>((Class<Activity>) Class.forName(entry.activityInfo.name))) {
                    show(driver);
                }
                return;
            }
        }
        throw new IllegalArgumentException("No launcher entry " + screen);
    }

    private static void show(ScreenDriver<?> driver) {
        System.out.println("Screen: " + driver.activity.getTitle());
        RecyclerView list = driver.list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are numbered from 1, and a row whose playing marker is visible is tagged as
            // current.
            System.out.println("  " + (i + 1) + ". " + ScreenDriver.text(row, R.id.row_title)
                    + (row.findViewById(R.id.row_playing).getVisibility() == View.VISIBLE ? "  (current)" : ""));
        }
        System.out.println("Now playing: " + driver.text(R.id.track_title) + "  " + driver.text(R.id.time_current)
                + " / " + driver.text(R.id.time_total));
        // Prints [Play] when the play button is visible and [Pause] otherwise, matching the tests,
        // where pause shows during playback and play shows after pausing.
        System.out.println("Controls: " + (driver.visibility(R.id.play) == View.VISIBLE ? "[Play]" : "[Pause]")
                + " [Previous] [Next] [Shuffle] [Repeat], seek bar "
                + (driver.activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));
    }
}
