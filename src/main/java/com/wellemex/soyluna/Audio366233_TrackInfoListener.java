package com.wellemex.soyluna;

final class Audio366233_TrackInfoListener implements InfoListener {
     final Audio366233 inner;
    final AudioItem item;

     Audio366233_TrackInfoListener(final Audio366233 inner, final AudioItem item) {
        this.inner = inner;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo tia) {
        inner.removeDialog(3);
        inner.trackInfoTask = null;
        inner.gettingTrackItem = null;
        inner.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, with artist, album and year blanked rather
        // than left over from the previous track.
        if (tia != null) {
            inner.trackInfoArtist = tia.artist;
            inner.trackInfoAlbum = tia.album;
            inner.trackInfoYear = tia.year;
        }
        else {
            final Audio366233 audio366233 = inner;
            final String trackInfoArtist = "";
            audio366233.trackInfoAlbum = trackInfoArtist ;
            inner.trackInfoArtist = trackInfoArtist;
            inner.trackInfoYear = trackInfoArtist;
        }
        // Always cleared on this path.
        inner.trackInfoShoutcast = "";
        inner.trackInfoDescription = this.item.description;
        inner.trackInfoScrollY = 0;
        inner.showingTrackInfo = true;
        // Runs after the fields are filled and the flag is set, just before the dialog is shown.
        inner.showDialog(2);
    }
}
