package com.wellemex.soyluna;

final class Audio366233_ShoutcastInfoListener implements ShoutcastInfoTask.Listener {
     final Audio366233 inner;
    final AudioItem coverArtTaskAudioItem;

     Audio366233_ShoutcastInfoListener(final Audio366233 audio366233, final AudioItem audioItem) {
        this.inner = audio366233;
        this.coverArtTaskAudioItem = audioItem;
    }
    
    @Override
    public final void onTrackResult(final TrackInfo2 tir) {
        // Hands the result to the activity together with the item this listener was created for.
        this.inner.showTrackInfo( this.coverArtTaskAudioItem, tir);
    }
    
    @Override
    public final void onStatus(final String url, final int errorCode) {
        // Only codes -1 and -3 record the URL. Other codes are ignored.
        switch (errorCode) {
            case -1:
            case -3: {
            	inner.lastBadUrl = url;
                break;
            }
        }
    }
}
