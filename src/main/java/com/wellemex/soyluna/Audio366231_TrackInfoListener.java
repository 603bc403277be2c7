/*
 * Turns the tag-reading result for one item into the activity's info-dialog state. The pending
 * task and item are cleared first. Title and description always come from the item, tags come from
 * the result when present, and the stream field is always blanked.
 */
package com.wellemex.soyluna;

  /**
   * Closes dialog 3, fills the track info fields for the item, then opens dialog 2.
   */
  final class Audio366231_TrackInfoListener
    implements InfoListener
  {
    final Audio366231 activity;
    final AudioItem item;

    Audio366231_TrackInfoListener(Audio366231 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
      this.activity.removeDialog(3);
      // Clearing pendingTask and pendingItem marks the lookup as finished before the dialog opens.
      this.activity.pendingTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      if (info != null)
      {
        // The three tag values are copied from the result as they are.
        this.activity.trackInfoArtist = info.artist;
        this.activity.trackInfoAlbum = info.album;
        this.activity.trackInfoYear = info.year;
      }
      else
      {
        // A null result still shows the dialog, with artist, album and year blank rather than
        // null.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Resets the dialog's scroll so the new info opens at the top.
      this.activity.trackInfoScrollY = 0;
      // showingTrackInfo is set just before dialog 2 shows.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
