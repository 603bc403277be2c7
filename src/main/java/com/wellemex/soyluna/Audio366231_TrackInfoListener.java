package com.wellemex.soyluna;

  /**
   * Closes dialog 3, fills the track info fields for val$item, then opens dialog 2.
   */
  final class Audio366231_TrackInfoListener
    implements InfoListener
  {
    final Audio366231 this$0;
    final AudioItem val$item;

    Audio366231_TrackInfoListener(Audio366231 paramAudio366231, AudioItem paramAudioItem)
    {
      this.this$0 = paramAudio366231;
      this.val$item = paramAudioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo paramTrackInfo)
    {
      this.this$0.removeDialog(3);
      this.this$0.pendingTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      if (paramTrackInfo != null)
      {
        this.this$0.trackInfoArtist = paramTrackInfo.artist;
        this.this$0.trackInfoAlbum = paramTrackInfo.album;
        this.this$0.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
        // A null result still shows the dialog, with artist, album and year blank rather than
        // null.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      // trackInfoReady is set after setTrackInfoView and before the notice and dialog 2 show.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
