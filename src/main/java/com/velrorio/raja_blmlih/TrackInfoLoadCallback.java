/*
 * Callback that fills the activity's track info once a lookup finishes: title and description come
 * from the item, artist, album and year from the result, and shoutcast is cleared.
 */
package com.velrorio.raja_blmlih;

final class TrackInfoLoadCallback implements
	com.velrorio.raja_blmlih.TrackInfoCallback
{
	final Audio504971 activity;
	final com.velrorio.raja_blmlih.AudioItem item;
	
	TrackInfoLoadCallback(
		Audio504971 audio504971,
		com.velrorio.raja_blmlih.AudioItem item)
	{
		super();
		activity = audio504971;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(com.velrorio.raja_blmlih.TrackInfo trackInfo)
	{
        activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = ""; 
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		// Called after the fields are assigned here, whereas TrackInfoDirectRunnable calls it
		// before assigning them.
		activity.resetTrackInfoState();
        	activity.showDialog(2);		
	}
}
