/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and blanking
 * artist, album, year and shoutcast. Unlike OnTrackInfoLoaded, prepareTrackInfo runs before the
 * fields are set, not after updateTrackInfoView.
 */
package com.velrorio.raja_blmlih;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio504965 audio;

	ShowTrackInfoRunnable(Audio504965 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.prepareTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoView();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
