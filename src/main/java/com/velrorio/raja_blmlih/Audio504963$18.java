package com.velrorio.raja_blmlih;

final class Audio504963$18 implements Runnable {
	final Audio504963 outer;
	private final AudioItem val$item;
	Audio504963$18(Audio504963 obj, AudioItem audioItem) {
		this.outer = obj;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoState();
		this.outer.prepareTrackInfoDialog();
		// Same fields as the null-info case in Audio504963$17: title and description come from the
		// item, and the rest are emptied.
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
