/*
 * Fills Audio504970's track-info fields from one item's tag lookup, populates the views and shows
 * the dialog.
 */
package com.velrorio.raja_blmlih;

final class Audio504970_TagsCallback implements TrackInfoCallback {

	final Audio504970 screen;
	final AudioItem item;
	
	Audio504970_TagsCallback(Audio504970 audio504970, AudioItem audioitem)
	{
		screen = audio504970;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		screen.removeDialog(3);
        screen.stopBlinking();
        
        screen.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty; the dialog is still shown.
        if (trackinfo != null)
        {
        	screen.trackInfoArtist = trackinfo.artist;
        	screen.trackInfoAlbum = trackinfo.album;
        	screen.trackInfoYear = trackinfo.year;
        } else
        {
        	screen.trackInfoArtist = "";
        	screen.trackInfoAlbum = "";
        	screen.trackInfoYear = "";
        }
        
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.populateTrackInfo();
        
        screen.showingTrackInfo = true;
        // hideForTrackInfo runs after populateTrackInfo here; the title-only runnable calls it
        // before setting the fields.
        screen.hideForTrackInfo();
        screen.showDialog(2);
	}
}
