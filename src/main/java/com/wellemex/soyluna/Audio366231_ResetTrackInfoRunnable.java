package com.wellemex.soyluna;

import android.widget.Toast;

  /**
   * Closes dialog 3 and shows a long toast saying track info is unavailable.
   */
  final class Audio366231_ResetTrackInfoRunnable
    implements Runnable
  {
    final Audio366231 this$0;

    Audio366231_ResetTrackInfoRunnable(Audio366231 paramAudio366231)
    {
      this.this$0 = paramAudio366231;
    }

    @Override
    public final void run()
    {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
  }
