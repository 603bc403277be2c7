package com.wellemex.soyluna;

  /**
   * Forwards track results for val$item to populateTrackInfo on this$0.
   */
  final class Audio366231_ShoutcastInfoListener
    implements ShoutcastInfoTask.Listener
  {
    final Audio366231 this$0;
    final AudioItem val$item;

    Audio366231_ShoutcastInfoListener(Audio366231 paramAudio366231, AudioItem paramAudioItem)
    {
      this.this$0 = paramAudio366231;
      this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackResult(TrackInfo2 paramTrackInfo2)
    {
      this.this$0.showTrackInfo(this.val$item, paramTrackInfo2);
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
      // Only status codes -3 and -1 store the string in lastFailedUrl. Every other code is
      // ignored.
      if ((paramInt != -3) && (paramInt != -1))
        return;
      this.this$0.lastFailedUrl = paramString;
    }
  }
