/*
 * On track info, fills the Audio504966 fields from the item and the info, blanks shoutcast,
 * refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.velrorio.raja_blmlih;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio504966 audio;
    final AudioItem item;
    TrackInfoReadyCallback(Audio504966 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty, the same as EmptyTrackInfoTask, but
        // here the progress is hidden after the views refresh rather than before.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.hideTrackInfoProgress();
        audio.showDialog(2);
    }
}
