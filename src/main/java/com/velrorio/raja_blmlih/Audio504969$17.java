package com.velrorio.raja_blmlih;

final class Audio504969$17 implements TrackInfoCallback {
  final Audio504969 this$0;
  final AudioItem val$item;

  Audio504969$17(Audio504969 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info clears artist, album and year to empty strings rather than leaving values from
    // an earlier item.
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    // All track-info fields are filled before showDialog(2).
    this.this$0.showDialog(2);
  }
}
