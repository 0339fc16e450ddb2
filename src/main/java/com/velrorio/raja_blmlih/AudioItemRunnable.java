/*
 * Closes dialog 3, clears the player details and fills the owner's track fields from the item
 * alone, leaving artist, album, year and shoutcast empty. It then sends a track notification and
 * shows dialog 2.
 */
package com.velrorio.raja_blmlih;

final
class AudioItemRunnable implements Runnable {
final com.velrorio.raja_blmlih.Audio504959 owner;
final com.velrorio.raja_blmlih.AudioItem item;

AudioItemRunnable(com.velrorio.raja_blmlih.Audio504959 owner,
                  com.velrorio.raja_blmlih.AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void run() {
    owner.removeDialog(3);
    owner.sendPlayerHeartbeat();
    owner.clearPlayerDetails();
    owner.trackTitle =  item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.sendTrackNotification();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}
}
