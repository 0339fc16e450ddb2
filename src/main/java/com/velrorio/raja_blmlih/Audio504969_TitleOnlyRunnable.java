/*
 * Shows the Audio504969 track-info dialog with only the item's title and description, leaving the
 * other fields empty.
 */
package com.velrorio.raja_blmlih;

final class Audio504969_TitleOnlyRunnable implements Runnable {
  final Audio504969 screen;
  final AudioItem item;

  Audio504969_TitleOnlyRunnable(Audio504969 audio, AudioItem item) {
    this.screen = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.screen.removeDialog(3);
    this.screen.resetTrackInfoState();
    this.screen.prepareTrackInfoDialog();
    this.screen.trackInfoTitle = this.item.title;
    this.screen.trackInfoArtist = "";
    this.screen.trackInfoAlbum = "";
    this.screen.trackInfoYear = "";
    this.screen.trackInfoShoutcast = "";
    this.screen.trackInfoDescription = this.item.description;
    // The views are refreshed after all six fields are set, and showingTrackInfo is raised before
    // the dialog is shown.
    this.screen.refreshTrackInfoViews();
    this.screen.showingTrackInfo = true;
    this.screen.showDialog(2);
  }
}
