package com.velrorio.raja_blmlih;

final class Audio504970$18 implements Runnable {
	
	final Audio504970 this$0;
	final AudioItem val$a;
	
	Audio504970$18(Audio504970 audio504970, AudioItem audioitem)
	{
		this$0 = audio504970;
		val$a = audioitem;
	}
	
	/**
	 * Fallback that shows only the item's title and description. The other fields are blanked so
	 * an earlier track's details do not remain.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.hideForTrackInfo();
        
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
