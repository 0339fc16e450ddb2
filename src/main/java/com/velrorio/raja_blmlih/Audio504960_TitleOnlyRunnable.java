/*
 * Shows dialog 2 for the bound item with just its title and description, setting artist, album,
 * year and shoutcast text to empty strings after removing dialog 3.
 */
package com.velrorio.raja_blmlih;

// Shows the track info dialog with only the item's own title and description
final class Audio504960_TitleOnlyRunnable implements Runnable {
    final AudioItem item;
    final Audio504960 audio;

    Audio504960_TitleOnlyRunnable(Audio504960 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.resetTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are set, while
        // Audio504960_TagsCallback calls it after binding them.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.bindTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
