/*
 * Tag-lookup callback for one Audio504956 item: it removes dialog 3, calls resetTrackInfoState,
 * fills the six trackInfo fields from the item and the TrackInfo, refreshes the views, sets
 * showingTrackInfo, then prepares and shows dialog 2.
 */
package com.velrorio.raja_blmlih;

final class Audio504956_TagsCallback implements TrackInfoCallback {
	final Audio504956 audio;
	final AudioItem item;
	
	Audio504956_TagsCallback(Audio504956 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		
		audio.resetTrackInfoState();
		
		audio.trackInfoTitle = this.item.title;
		
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
        audio.trackInfoShoutcast = "";
        
        audio.trackInfoDescription = this.item.description;
		
		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		
		audio.prepareTrackInfoDialog();
		
		audio.showDialog(2);
	}
}
