/*
 * Shows the Audio504970 track-info dialog with only the item's title and description; artist,
 * album, year and stream text are left empty.
 */
package com.velrorio.raja_blmlih;

final class Audio504970_TitleOnlyRunnable implements Runnable {
	
	final Audio504970 screen;
	final AudioItem item;
	
	Audio504970_TitleOnlyRunnable(Audio504970 audio504970, AudioItem audioitem)
	{
		screen = audio504970;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		screen.removeDialog(3);
        screen.stopBlinking();
        screen.hideForTrackInfo();
        
        screen.trackInfoTitle = item.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        // populateTrackInfo runs after all six fields are set, so it sees this item's values.
        screen.populateTrackInfo();
        screen.showingTrackInfo = true;
        screen.showDialog(2);
	}
}
