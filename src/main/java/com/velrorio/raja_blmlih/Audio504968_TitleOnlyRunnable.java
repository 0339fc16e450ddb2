package com.velrorio.raja_blmlih;

// Runnable
final class Audio504968_TitleOnlyRunnable implements Runnable
{
	// fields
	final AudioItem item;
	
	// enclosing scope
	final Audio504968 owner;

	// constructors
	Audio504968_TitleOnlyRunnable(final Audio504968 owner, final AudioItem item)
	{
		// everything happens in the enclosing instance!
		this.owner = owner;
		this.item = item;
	}

	// own methods
	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		
		// fill in the blanks with what we've got
		owner.clearTrackInfo();
		// This refresh runs before the fields below are set, so it sees the cleared values.
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.fillTrackInfoViews();

		// push it to the screen
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
