/*
 * Takes looked-up track details, closes dialog 3 and fills the owner's track fields from the
 * item's title and description and the result's artist, album and year, using empty strings when
 * the result is null. It then sends a track notification and shows dialog 2.
 */
package com.velrorio.raja_blmlih;

final
class AudioItemDialogCallback implements com.velrorio.raja_blmlih.TrackInfoCallback {
final com.velrorio.raja_blmlih.Audio504959 owner;
final com.velrorio.raja_blmlih.AudioItem item;

AudioItemDialogCallback(com.velrorio.raja_blmlih.Audio504959 owner,
                        com.velrorio.raja_blmlih.AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo result) {
    owner.removeDialog(3);
    owner.sendPlayerHeartbeat();
    owner.trackTitle =  item.title;
    if (null != result) {
        owner.trackArtist = result.artist;
        owner.trackAlbum = result.album;
        owner.trackYear = result.year;
    } else {
        owner.trackArtist =
        owner.trackAlbum =
        owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.sendTrackNotification();
    owner.showingTrackInfo = true;
    owner.clearPlayerDetails();
    owner.showDialog(2);
}
}
