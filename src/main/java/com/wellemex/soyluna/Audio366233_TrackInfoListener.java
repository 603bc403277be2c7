/*
 * Turns the tag-reading result for one item into the activity's info-dialog state. It closes
 * dialog 3, clears the pending task and item, fills title and description from the item and the
 * tags from the result when present, then opens dialog 2.
 */
package com.wellemex.soyluna;

final class Audio366233_TrackInfoListener implements InfoListener {
     final Audio366233 activity;
    final AudioItem item;

     Audio366233_TrackInfoListener(final Audio366233 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo info) {
        activity.removeDialog(3);
        // Clearing trackInfoTask and gettingTrackItem marks the lookup as finished before the
        // dialog opens.
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, with artist, album and year blanked rather
        // than left over from the previous track.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
        }
        // Always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Resets the scroll so the new info opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Runs after the fields are filled and the flag is set, just before the dialog is shown.
        activity.showDialog(2);
    }
}
