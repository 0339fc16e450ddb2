package com.velrorio.raja_blmlih;

// TrackInfoCallback
final class Audio504968_TagsCallback implements TrackInfoCallback
{
	// fields
	final AudioItem item;
	
	// enclosing scope
	final Audio504968 owner;

	// constructors
	Audio504968_TagsCallback(final Audio504968 owner, final AudioItem item)
	{
		// everything happens in the enclosing instance!
		this.owner = owner;
		this.item = item;
	}

	// own methods
	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		
		// remove anything that may have been showing, first...
		owner.clearTrackInfo();

		// now, we can proceed:
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.fillTrackInfoViews();

		// push it to the screen
		owner.showingTrackInfo = true;
		// Views are refreshed after being filled and before dialog 2 appears.
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
