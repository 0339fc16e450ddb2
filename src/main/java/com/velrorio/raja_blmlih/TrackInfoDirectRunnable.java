/*
 * Fills the activity's track info from the item alone: title and description are copied, the other
 * four fields are set to empty strings, the display is refreshed, and dialog 2 opens.
 */
package com.velrorio.raja_blmlih;

final class TrackInfoDirectRunnable implements Runnable
{
	final Audio504971 activity;
	final com.velrorio.raja_blmlih.AudioItem item;
	
	TrackInfoDirectRunnable(
		Audio504971 audio504971,
		com.velrorio.raja_blmlih.AudioItem item)
	{
		super();
		activity = audio504971;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		activity.stopBlinking();
		// resetTrackInfoState runs before the fields are assigned here, whereas
		// TrackInfoLoadCallback calls it after assigning them.
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist=
		activity.trackInfoAlbum=
		activity.trackInfoYear=
		activity.trackInfoShoutcast="";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
        	activity.showDialog(2);
    }	
}
