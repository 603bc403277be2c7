package com.wellemex.soyluna;

final class Audio366233$18 implements Runnable {
     final Audio366233 inner;
    final AudioItem item;

     Audio366233$18(final Audio366233 inner, final AudioItem item) {
        this.inner = inner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        inner.removeDialog(3);
        Audio366233.resetTrackInfoLookup(inner);
        // Unlike the callback path, prepareTrackInfo runs before the fields are set. Only title
        // and description come from the item; the rest are cleared.
        Audio366233.prepareTrackInfo(inner);
        inner.trackInfoTitle = this.item.title;
        final Audio366233 audio366233 = inner;
        final String trackInfoArtist = "";
        audio366233.trackInfoAlbum = trackInfoArtist ;
        inner.trackInfoArtist = trackInfoArtist;
        inner.trackInfoYear = trackInfoArtist; 
        inner.trackInfoShoutcast = "";
        inner.trackInfoDescription = this.item.description;
        Audio366233.updateTrackInfoViews(inner);
        inner.showingTrackInfo = true;
        inner.showDialog(2);
    }
}
