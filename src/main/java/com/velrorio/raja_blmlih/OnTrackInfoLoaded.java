/*
 * Fills the track-info fields on Audio504965 once track info arrives, then shows dialog 2 after
 * removing dialog 3. Title and description always come from the AudioItem, and the shoutcast field
 * is always blank.
 */
package com.velrorio.raja_blmlih;

final class OnTrackInfoLoaded implements TrackInfoCallback {
	final AudioItem item;
	final Audio504965 audio;

	OnTrackInfoLoaded(Audio504965 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if(trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoView();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfo();
		this.audio.showDialog(2);
	}
}
