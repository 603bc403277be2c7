/*
 * Keeps the ad hooks callable without ever showing an ad: loading only hides the given container,
 * and a restart does nothing.
 */
package com.wellemex.soyluna;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this program has no ad service, so nothing is ever loaded and the
 * ad container stays hidden.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        // A null container is skipped, so a failed layout lookup does no harm.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onRestart() {
    }
}
