package com.wellemex.soyluna;

final class Audio366233_AssetInfoFailedRunnable implements Runnable {
     final Audio366233 inner;
    final AudioItem item;

     Audio366233_AssetInfoFailedRunnable(final Audio366233 inner, final AudioItem item) {
        this.inner = inner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        inner.removeDialog(3);
        inner.trackInfoTask = null;
        inner.gettingTrackItem = null;
        // Unlike the callback path, prepareTrackInfo runs before the fields are set. Only title
        // and description come from the item; the rest are cleared.
        inner.trackInfoTitle = this.item.title;
        final Audio366233 audio366233 = inner;
        final String trackInfoArtist = "";
        audio366233.trackInfoAlbum = trackInfoArtist ;
        inner.trackInfoArtist = trackInfoArtist;
        inner.trackInfoYear = trackInfoArtist; 
        inner.trackInfoShoutcast = "";
        inner.trackInfoDescription = this.item.description;
        inner.trackInfoScrollY = 0;
        inner.showingTrackInfo = true;
        inner.showDialog(2);
    }
}
