/*
 * Ends a failed lookup: dialog 3 closes and the user sees a long toast. It leaves the pending
 * task, item and info fields untouched.
 */
package com.wellemex.soyluna;

import android.widget.Toast;

  /**
   * Closes dialog 3 and shows a long toast saying track info is unavailable.
   */
  final class Audio366231_ResetTrackInfoRunnable
    implements Runnable
  {
    final Audio366231 activity;

    Audio366231_ResetTrackInfoRunnable(Audio366231 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
