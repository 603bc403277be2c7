package com.wellemex.soyluna;

  /**
   * Shows dialog 2 with only the item's title and description. Unlike $17, showNotice runs before
   * the fields are filled.
   */
  final class Audio366228_AssetInfoFailedRunnable
    implements Runnable
  {
    final Audio366228 this$0;
    final AudioItem val$item;

    Audio366228_AssetInfoFailedRunnable(Audio366228 paramAudio366228, AudioItem paramAudioItem)
    {
      this.this$0 = paramAudio366228;
      this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
