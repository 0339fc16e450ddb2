package com.velrorio.raja_blmlih;

final class Audio504962$17 implements TrackInfoCallback {
	final Audio504962 audio;
	final AudioItem item;

	Audio504962$17(Audio504962 εaudio, AudioItem εitem) {
		audio = εaudio;
		item = εitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and the request cleared before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		// The text is built before showDialog so dialog 2 opens with this track's info.
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
