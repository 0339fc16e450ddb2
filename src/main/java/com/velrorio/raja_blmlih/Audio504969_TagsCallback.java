/*
 * Fills the Audio504969 track-info fields from a tag lookup for one item, then shows the
 * track-info dialog.
 */
package com.velrorio.raja_blmlih;

final class Audio504969_TagsCallback implements TrackInfoCallback {
  final Audio504969 screen;
  final AudioItem item;

  Audio504969_TagsCallback(Audio504969 audio, AudioItem item) {
    this.screen = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.screen.removeDialog(3);
    this.screen.resetTrackInfoState();
    this.screen.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with empty artist, album and year; title and
    // description always come from the item.
    if (info != null) {
      this.screen.trackInfoArtist = info.artist;
      this.screen.trackInfoAlbum = info.album;
      this.screen.trackInfoYear = info.year;
    } else {
      this.screen.trackInfoArtist = "";
      this.screen.trackInfoAlbum = "";
      this.screen.trackInfoYear = "";
    } 
    this.screen.trackInfoShoutcast = "";
    this.screen.trackInfoDescription = this.item.description;
    // Refreshed only once all the fields are set.
    this.screen.refreshTrackInfoViews();
    this.screen.showingTrackInfo = true;
    this.screen.prepareTrackInfoDialog();
    this.screen.showDialog(2);
  }
}
