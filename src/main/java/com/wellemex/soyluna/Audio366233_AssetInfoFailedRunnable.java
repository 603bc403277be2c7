/*
 * Runs when an item's tags could not be read. It closes dialog 3, clears the activity's pending
 * lookup task and item, fills the info fields from the item alone, resets the scroll position and
 * shows dialog 2.
 */
package com.wellemex.soyluna;

final class Audio366233_AssetInfoFailedRunnable implements Runnable {
     final Audio366233 activity;
    final AudioItem item;

     Audio366233_AssetInfoFailedRunnable(final Audio366233 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing trackInfoTask and gettingTrackItem marks the lookup as finished, so a new
        // request is not blocked by it.
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        // Only title and description come from the item; the rest are cleared.
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Resets the scroll so the info opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
