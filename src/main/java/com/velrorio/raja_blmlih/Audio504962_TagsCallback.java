/*
 * Fills Audio504962's track info fields from a tag lookup for the bound item and shows dialog 2,
 * after removing dialog 3 and calling clearTrackInfoRequest.
 */
package com.velrorio.raja_blmlih;

final class Audio504962_TagsCallback implements TrackInfoCallback {
	final Audio504962 audio;
	final AudioItem item;

	Audio504962_TagsCallback(Audio504962 εaudio, AudioItem εitem) {
		audio = εaudio;
		item = εitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings rather than null.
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
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
