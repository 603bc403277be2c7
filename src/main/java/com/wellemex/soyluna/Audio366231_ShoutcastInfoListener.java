/*
 * Adapts stream-lookup callbacks to one activity and one item. A result goes to the activity's
 * showTrackInfo together with the item, while a status report can only record its URL in
 * lastFailedUrl.
 */
package com.wellemex.soyluna;

  /**
   * Forwards track results for the item to showTrackInfo on the activity.
   */
  final class Audio366231_ShoutcastInfoListener
    implements ShoutcastInfoTask.Listener
  {
    final Audio366231 activity;
    final AudioItem item;

    Audio366231_ShoutcastInfoListener(Audio366231 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackResult(ShoutcastInfo info)
    {
      // The item captured at construction is passed, so the result is shown for the track that
      // started this lookup.
      this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onStatus(String url, int code)
    {
      // Only status codes -3 and -1 store the string in lastFailedUrl. Every other code is
      // ignored.
      if ((code != -3) && (code != -1))
        return;
      // A later qualifying status overwrites the previous URL.
      this.activity.lastFailedUrl = url;
    }
  }
