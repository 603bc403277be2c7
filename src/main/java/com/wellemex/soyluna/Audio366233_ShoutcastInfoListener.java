/*
 * Adapts stream-lookup callbacks to one activity and one item. Results are forwarded for display,
 * and certain failure statuses record the URL on the activity in lastBadUrl.
 */
package com.wellemex.soyluna;

final class Audio366233_ShoutcastInfoListener implements ShoutcastInfoTask.Listener {
     final Audio366233 activity;
    final AudioItem item;

     Audio366233_ShoutcastInfoListener(final Audio366233 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackResult(final ShoutcastInfo info) {
        // Hands the result to the activity together with the item this listener was created for.
        this.activity.showTrackInfo( this.item, info);
    }
    
    @Override
    public final void onStatus(final String url, final int errorCode) {
        // Only codes -1 and -3 record the URL. Other codes are ignored.
        switch (errorCode) {
            case -1:
            case -3: {
            	// A later qualifying status overwrites the previous URL.
            	activity.lastBadUrl = url;
                break;
            }
        }
    }
}
