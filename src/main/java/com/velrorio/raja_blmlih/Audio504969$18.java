package com.velrorio.raja_blmlih;

/**
 * Fills the track-info fields from the item alone, with artist, album, year and shoutcast empty,
 * then shows dialog 2.
 */
final class Audio504969$18 implements Runnable {
  final Audio504969 this$0;
  final AudioItem val$item;

  Audio504969$18(Audio504969 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
