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
		Audio504963.access$5300(this.outer);
		Audio504963.access$5500(this.outer);
		// Same fields as the null-info case in Audio504963$17: title and description come from the
		// item, and the rest are emptied.
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		Audio504963.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
