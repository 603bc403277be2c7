/*
 * Reports a failed track-info lookup to the user as a long toast. It does not touch the pending
 * task, item or info fields.
 */
package com.wellemex.soyluna;

import android.widget.Toast;

final class Audio366233_ResetTrackInfoRunnable implements Runnable {
     final Audio366233 activity;

     Audio366233_ResetTrackInfoRunnable(final Audio366233 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3, as the other lookup outcomes do, then shows the failure toast.
        activity.removeDialog(3);
        Toast.makeText(
        		activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
        	.show();
    }
    
}
