/*
 * Fills the track info fields of an Audio504966 from the item alone, with artist, album, year and
 * shoutcast blanked, then swaps dialog 3 for dialog 2.
 */
package com.velrorio.raja_blmlih;

final class EmptyTrackInfoTask implements Runnable {
    final Audio504966 audio;
    final AudioItem item;
    EmptyTrackInfoTask(Audio504966 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.hideTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed after every field is set and before dialog 2 is shown, so the dialog
        // opens with the new values.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
