/*
 * Fills Audio504960's track info fields from a tag lookup for the bound item, then binds them,
 * marks the info as showing, and prepares and shows dialog 2 after first removing dialog 3.
 */
package com.velrorio.raja_blmlih;

// Shows the track info dialog with the track info received for an item
final class Audio504960_TagsCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio504960 audio;

    Audio504960_TagsCallback(Audio504960 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no result, artist, album and year become empty strings; title and description come
        // from the item either way.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.bindTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
