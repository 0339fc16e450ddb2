package com.velrorio.raja_blmlih;

final class Audio504963_TitleOnlyRunnable implements Runnable {
	final Audio504963 outer;
	private final AudioItem item;
	Audio504963_TitleOnlyRunnable(Audio504963 obj, AudioItem audioItem) {
		this.outer = obj;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoState();
		this.outer.prepareTrackInfoDialog();
		// Same fields as the null-info case in Audio504963_TagsCallback: title and description come from the
		// item, and the rest are emptied.
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
