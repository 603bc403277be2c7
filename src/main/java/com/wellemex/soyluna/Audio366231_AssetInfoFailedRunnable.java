/*
 * When no tags could be read, fills the activity's track-info fields from the item alone and
 * blanks artist, album, year and the stream field. The pending task and item are cleared first, so
 * a later request starts with nothing outstanding.
 */
package com.wellemex.soyluna;

  /**
   * Shows dialog 2 with only the item's title and description.
   */
  final class Audio366231_AssetInfoFailedRunnable
    implements Runnable
  {
    final Audio366231 activity;
    final AudioItem item;

    Audio366231_AssetInfoFailedRunnable(Audio366231 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
      this.activity.removeDialog(3);
      this.activity.pendingTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Resets the scroll position so the new info opens at the top.
      this.activity.trackInfoScrollY = 0;
      // The flag is set before dialog 2 is requested.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
