package com.velrorio.raja_blmlih;

/**
 * Shows the track-info dialog with only the item's title and description. The metadata fields are
 * blanked.
 */
final class Audio504956_TitleOnlyRunnable implements Runnable {
	final Audio504956 audio;
	final AudioItem item;
	
	Audio504956_TitleOnlyRunnable(Audio504956 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		
		audio.resetTrackInfoState();
		audio.prepareTrackInfoDialog();
		
		// This uses the same field order as the callback path, but resetTrackInfoState runs first here.
		audio.trackInfoTitle = this.item.title;
		
		// reset track-metadata
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        
        audio.trackInfoDescription = this.item.description;
		
		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
