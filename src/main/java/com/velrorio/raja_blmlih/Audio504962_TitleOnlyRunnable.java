/*
 * Shows dialog 2 for the bound item with only its title and description, emptying the other
 * fields, after removing dialog 3.
 */
package com.velrorio.raja_blmlih;

final class Audio504962_TitleOnlyRunnable implements Runnable {
	final Audio504962 audio;
	final AudioItem item;

	Audio504962_TitleOnlyRunnable(Audio504962 εaudio, AudioItem εitem) {
		audio = εaudio;
		item = εitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();
		// prepareTrackInfoDialog comes before the field assignments here, the opposite order from
		// Audio504962_TagsCallback.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
