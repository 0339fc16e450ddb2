/*
 * Fills Audio504963's track info fields from a tag lookup for the bound item, refreshes the views,
 * sets showingTrackInfo and shows dialog 2, once dialog 3 is removed.
 */
package com.velrorio.raja_blmlih;

final class Audio504963_TagsCallback implements TrackInfoCallback {
	final Audio504963 outer;
	private final AudioItem item;
	Audio504963_TagsCallback(Audio504963 obj, AudioItem audioItem) {
		this.outer = obj;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoState();
		this.outer.trackInfoTitle = this.item.title;
		// Without a result, artist, album and year are set to empty strings, so no value from an
		// earlier lookup stays.
		if(info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
